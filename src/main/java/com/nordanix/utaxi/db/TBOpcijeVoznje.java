package com.nordanix.utaxi.db;

/**
 * Ride option codes. The values must match the option ids used by the server.
 */
public class TBOpcijeVoznje
{

//		IDKOLONEOPCIJE		OPISOPCIJE
//  		1					KARAVAN
//  		2					LJUBIMCI
//  		3					KABLOVI
//  		4					DOSTAVA
//  		5					SLEPANJE
//  		6					PASOS
//  		7					EDITA
//  		8					BICIKLI
//  		9					INVALIDSKA KOLICA
//  		10					VISLJE VOZILO
//  		11					NIZE VOZILO
//  		12					TROFEJ

    public static final int KARAVAN = 1;
    public static final int LJUBIMCI = 2;
    public static final int KABLOVI = 3;
    public static final int DOSTAVA = 4;
    public static final int SLEPANJE = 5;
    public static final int PASOS = 6;
    public static final int EDITA = 7;
    public static final int BICIKLI = 8;
    public static final int INVALIDSKA_KOLICA = 9;
    public static final int VISLJE_VOZILO = 10;
    public static final int NIZE_VOZILO = 11;
    public static final int TROFEJ = 12;

}
