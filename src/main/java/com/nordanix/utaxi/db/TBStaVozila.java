/*
 * Maps integer vehicle status codes to the display text shown for them. The positive codes rise
 * from 0 to 50, and two negative codes sit outside that range.
 */
package com.nordanix.utaxi.db;

public class TBStaVozila
{
    public static final String COL_BROJ_STATUSA = "broj_statusa";
    public static final String COL_OPIS = "opis";

    /**
     * -2 and -10 are the only negative codes; getStatusOpis maps -2 to the same text as 0.
     */
    public static final int STA_AUTO_ODJAVLJEN = -2;
    public static final int STA_NEAKTIVAN = -10;

    public static final int STA_ODJAVLJEN = 0;
    public static final int STA_NASTAJALISTU = 10;
    public static final int STA_STAJALISTE_POVRATAK = 13;
    public static final int STA_SLOBODAN = 20;
    public static final int STA_CEKANJE_DODELE = 30;
    public static final int STA_PRIHVACENA = 40;
    public static final int STA_NAADRESI = 45;
    public static final int STA_STARTOVANA = 50;

    /**
     * Turns a status code into its label. Both -2 and 0 give "Odjavljen", 13 gives "Povratak u
     * zonu", and any code not listed, for example 25, gives an empty string rather than null.
     */
    public static String getStatusOpis(int brojStatusa)
    {
        String opis;
        switch (brojStatusa)
        {

            case STA_AUTO_ODJAVLJEN:
            case STA_ODJAVLJEN:

                opis = "Odjavljen";
                break;

            case STA_NASTAJALISTU:
                opis = "U zoni";
                break;

            case STA_STAJALISTE_POVRATAK:
                opis="Povratak u zonu";
                break;
            case STA_SLOBODAN:
                opis = "Slobodan";
                break;

            case STA_CEKANJE_DODELE:
                opis = "\u010cekanje odgovora";
                break;

            case STA_PRIHVACENA:
                opis = "Prihvacena voznja";
                break;

            case STA_NAADRESI:
                opis = "Na adresi";
                break;

            case STA_STARTOVANA:
                opis = "Voznja u toku";
                break;

            case STA_NEAKTIVAN:
                opis = "Neaktivan";
                break;

            default:

                opis = "";
        }

        return opis;
    }

}
