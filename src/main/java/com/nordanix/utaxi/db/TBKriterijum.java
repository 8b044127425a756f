/*
 * Maps a code for the way calls are distributed to a description taken from the app's string
 * resources. The eight codes run from 1 to 8, and getKriterijumOpis has one switch case for each.
 * Any other code, for example 0 or 9, falls to the default branch and gives an empty string.
 */
package com.nordanix.utaxi.db;

import android.content.Context;

import com.nordanix.utaxi.R;

public class TBKriterijum  {
    //definicije kriterija distribucije poziva (voznji)
    public static final int KRIT_RBR_STAJALISTE = 1;
    public static final int KRIT_SLOBODAN = 2;
    public static final int KRIT_LICITACIJA = 3;
    public static final int KRIT_DIREKTNA = 4;
    public static final int KRIT_ZIVA = 5;
    public static final int KRIT_SELEKTIVNA = 6;
    public static final int KRIT_ZONA_ZAVRSAVANJA_IZVAN_ZONE = 7;
    public static final int KRIT_ZONA_ZAVRSAVANJA_U_ZONI = 8;

    /**
     * The Context is used only to resolve strings, so the text follows the string resources the
     * device currently selects.
     */
    public static String getKriterijumOpis(Context context, int kriterijum){
    	String sKritOpis = "";
        switch (kriterijum) {
	        case TBKriterijum.KRIT_RBR_STAJALISTE:
	            sKritOpis = context.getString(R.string.kritRBR);
	            break;
	        case TBKriterijum.KRIT_SLOBODAN:
	            sKritOpis = context.getString(R.string.kritNaj);
	            break;
	        case TBKriterijum.KRIT_LICITACIJA:
	            sKritOpis = context.getString(R.string.kritLic);
	            break;
	        case TBKriterijum.KRIT_DIREKTNA:
	            sKritOpis = context.getString(R.string.kritDir);
	            break;
            case TBKriterijum.KRIT_ZIVA:
	            sKritOpis = context.getString(R.string.kritZiv);
	            break;
            case TBKriterijum.KRIT_SELEKTIVNA:
                sKritOpis = context.getString(R.string.kritSelektivna);
	            break;
            case TBKriterijum.KRIT_ZONA_ZAVRSAVANJA_IZVAN_ZONE:
                sKritOpis = context.getString(R.string.zona_zavrsavanja_izvan_zone);
	            break;
            case TBKriterijum.KRIT_ZONA_ZAVRSAVANJA_U_ZONI:
                sKritOpis = context.getString(R.string.zona_zavrsavanja_u_zoni);
	            break;
	        default:
	        	break;
        }
        return sKritOpis;
    }
}
