/*
 * Maps the integer call-type codes stored in a tip column to short display labels; getOpis is a
 * plain static switch and touches no database.
 */
package com.nordanix.utaxi.db;

public class TBTipPoziva {
    public static final String COL_TIP = "tip";
    public static final String COL_OPIS = "opis";

    public static final int TP_TELEFON = 1;
    public static final int TP_SMS = 2;
    public static final int TP_APPLICATION = 3;
    public static final int TP_DODATNO = 4;
    public static final int TP_PROSLEDJENA = 5;
    public static final int TP_ZIVA = 6;
    public static final int TP_LER_KVAR = 7;

    public static String getOpis(int tip){
        // Any code outside 1 to 7 matches no case and returns this empty string, never null.
        String s = "";
        switch(tip){
            case TP_TELEFON:    s="Telefon";break;
            case TP_SMS:        s="Sms";break;
            case TP_APPLICATION:s = "Aplikacija";break;
            case TP_DODATNO:    s = "Dodatno vozilo";break;
            case TP_PROSLEDJENA:s = "Prosle\ufffdena vo\ufffdnja";break;
            case TP_ZIVA:       s = "\ufffdiva vo\ufffdnja";break;
            case TP_LER_KVAR:   s = "Neplanski ler";break;
        }
        return s;
    }
}
