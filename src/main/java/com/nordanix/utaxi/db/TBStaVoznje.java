/*
 * Holds integer ride status codes and their display labels. Codes 1–7 are single states, 11–16 are
 * end states, and 21–26 are paired with 11–16. getStatusVoznjeOpis gives each pair one shared
 * label.
 */
package com.nordanix.utaxi.db;

public class TBStaVoznje
{

    /**
     * Codes 1–5 and 6–7 each get their own label in getStatusVoznjeOpis.
     */
    public static final int SV_TRAZENJE = 1;
    public static final int SV_DODELJNA = 2;
    public static final int SV_PRIHVACENA = 3;
    public static final int SV_NAADRESI = 4;

    public static final int SV_STARTOVANA = 5;

    public static final int SV_LICITACIJA = 6;
    public static final int SV_LICITACIJA_ZAKLJUC = 7;

    /**
     * End states; each one from 11 to 16 has a partner ten higher in the 21–26 block.
     */
    public static final int SV_ZAVRSENA = 11;
    public static final int SV_PROPALA = 12;
    public static final int SV_LER = 13;
    public static final int SV_LER_KVAR = 14;
    public static final int SV_PREKID_KONEKCIJE = 15;
    public static final int SV_LER_PIJAN = 16;


    public static final int SV_EVIDENTIRANA = 21;// u statusu evidentirane i nije u toku izvodjenja
    public static final int SV_ARH_PROPALA = 22;
    public static final int SV_ARH_LER = 23;
    public static final int SV_ARH_NEPLANSKI_LER = 24;
    public static final int SV_ARH_PREKID_KONEKCIJE = 25;
    public static final int SV_ARH_LER_PIJAN = 26;


    /**
     * Returns the label for a code, with several codes sharing one label. 12 and 22 both give
     * "Propala"; 13, 16, 23 and 26 all give "Ler"; 14 and 24 give "Neplanski ler (kvar)"; 11 and
     * 21 give "Zavrsena". Any unlisted code, such as 8 or 17, gives an empty string.
     */
    public static String getStatusVoznjeOpis(int stanje_voznje)
    {
        String naziv_statusa;
        switch (stanje_voznje)
        {

            case SV_TRAZENJE:
                naziv_statusa = "Dodela u toku";
                break;
            case SV_DODELJNA:
                naziv_statusa = "Ponudjena vozilu";
                break;
            case SV_PRIHVACENA:
                naziv_statusa = "Vozilo prihvatilo voznju";
                break;
            case SV_NAADRESI:
                naziv_statusa = "Vozilo na adresi";
                break;
            case SV_STARTOVANA:
                naziv_statusa = "Startovana";
                break;

            case SV_LER_KVAR:
            case SV_ARH_NEPLANSKI_LER:

                naziv_statusa = "Neplanski ler (kvar)";
                break;

            case SV_LER_PIJAN:
            case SV_LER:
            case SV_ARH_LER:
            case SV_ARH_LER_PIJAN:

                naziv_statusa = "Ler";
                break;

            case SV_PROPALA:
            case SV_ARH_PROPALA:

                naziv_statusa = "Propala";
                break;

            case SV_PREKID_KONEKCIJE:
            case SV_ARH_PREKID_KONEKCIJE:
                naziv_statusa = "Prekid konekcije";
                break;

            case SV_LICITACIJA:
                naziv_statusa = "Licitacija";
                break;
            case SV_LICITACIJA_ZAKLJUC:
                naziv_statusa = "Licitacija, zakljucana";
                break;
            case SV_ZAVRSENA:
            case SV_EVIDENTIRANA:
                naziv_statusa = "Zavrsena";
                break;

            default:
                naziv_statusa = "";
        }

        return naziv_statusa;
    }


}
