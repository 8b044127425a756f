/*
 * Holds the vehicle table, with position, status, numbers, appearance, capability flags and an
 * options string, and builds the lists and text shown for vehicles. Both title queries return
 * udruzenje 1 vehicles ordered by interni_broj, each with titl made of internal number, a space
 * and make. getAllWithTitle joins tb_vozilo_vozac to keep vehicles linked to drivers, while
 * getAllWithTitleForCityTaxi reads this table alone. getPanicInfo formats one vehicle's
 * description, and the static getInfoForPanic builds its own DBHelper and adapter so a caller with
 * only a Context can get that text.
 */
package com.nordanix.utaxi.db;

import android.content.Context;
import android.database.Cursor;

import com.belrirex.glib.GDBAdapter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TBVozila extends GDBAdapter {
    public static final String TAG = "TBVozila";

    public static final String TB_NAME = "tb_vozila";
    public static final String COL_IDVOZILA = "id";
    public static final String COL_IDVOZACA = "id_vozaca";
    public static final String COL_MARKA = "marka";
    public static final String COL_MODEL = "model";
    public static final String COL_STATUS = "status_vozila";
    public static final String COL_LAT = "lat";
    public static final String COL_LNG = "lng";
    public static final String COL_BROJ_STAJALISTA = "broj_stajalista";
    public static final String COL_GRADSKIBROJ = "gradski_broj";
    public static final String COL_INTERNI_BROJ = "interni_broj";
    public static final String COL_BOJA = "boja";
    public static final String COL_REGISTRACIJA = "registracija";
    public static final String COL_TIP_VOZILA = "tip_vozila";
    /** LJUBIMCI - Da li je vozilo prilagodjeno prevozu ljubimaca (0/1) */
    public static final String COL_LJUBIMCI = "ljubimci";
    /** DOSTAVA - Da li je vozilo prilagodjeno POSLU DOSTAVE (0/1) */
    public static final String COL_DOSTAVA = "dostava";
    /** KABLOVI - Da li je vozilo ima kablove za prekodnu sa vozilem na vozilo (0/1) */
    public static final String COL_KABLOVI = "kablovi";
    /** PASOS - Da li je vozilo ima potreban pasos */
    public static final String COL_PASOS = "pasos";
    public static final String COL_UDRUZENJE ="udruzenje";
    /** Niz znakova 1 ili 0, po jedan za svaku opciju redom; 1 znaci da vozilo ima opciju. */
    public static final String COL_OPCIJE_VOZNJE = "opcije";
    public static final String COL_TITLE = "titl";
    public static final String COL_PAUZA = "pauza";

    /**
     * opcije defaults to a string of zeros, meaning no options, and every other column except
     * model is not null, so inserted data must supply them.
     */
    public static final String CREATE_SQL = "create table " +TB_NAME+" (_id integer primary key autoincrement,"+
            ""+COL_IDVOZILA+" integer not null,"+
            ""+COL_IDVOZACA+" integer not null,"+
            ""+COL_MARKA+" text not null,"+
            ""+COL_MODEL+" text,"+
            ""+COL_STATUS+" integer not null,"+
            ""+COL_LAT+" real not null,"+
            ""+COL_LNG+" real not null,"+
            ""+COL_BROJ_STAJALISTA+" integer not null,"+
            ""+COL_GRADSKIBROJ+" integer not null,"+
            ""+COL_INTERNI_BROJ+" integer not null,"+
            ""+COL_BOJA+" text not null,"+
            ""+COL_REGISTRACIJA+" text not null,"+
            ""+COL_TIP_VOZILA+ " integer not null,"+
            ""+COL_LJUBIMCI+" integer not null,"+
            ""+COL_DOSTAVA+" integer not null,"+
            ""+COL_KABLOVI+" integer not null,"+
            ""+COL_PASOS+" integer not null,"+
            ""+COL_OPCIJE_VOZNJE + " text default '00000000000000000000000000000000',"+
            ""+COL_UDRUZENJE+ " integer not null"+
            ")";

    public TBVozila(DBHelper dbHelper) throws IllegalArgumentException{
        super(TB_NAME,dbHelper);
    }

    /**
     * A non-null operatorId keeps only vehicles linked to that driver. It is placed into the SQL
     * unquoted, so it must be a numeric id. With null, every udruzenje 1 vehicle having at least
     * one link is returned, and one with several links appears once per link because of the inner
     * join.
     */
    public List<JSONObject> getAllWithTitle(String operatorId) throws JSONException {
        String sql = null;
        if(operatorId!=null){
            // Columns need no table prefix because the link table's vozilo_id and vozac_id clash
            // with none of tb_vozila's names. Example: interni_broj 12 and marka Skoda give titl
            // "12 Skoda".
            sql = "SELECT " +
                    COL_IDVOZILA+ ", "+
                    COL_IDVOZACA+ ", "+
                    COL_MARKA+ ", "+
                    COL_MODEL+ ", "+
                    COL_STATUS+ ", "+
                    COL_LAT+ ", "+
                    COL_LNG+ ", "+
                    COL_BROJ_STAJALISTA+ ", "+
                    COL_GRADSKIBROJ+ ", "+
                    COL_INTERNI_BROJ+ ", "+
                    COL_BOJA+ ", "+
                    COL_REGISTRACIJA+", "+
                    COL_TIP_VOZILA+", "+
                    COL_LJUBIMCI+", "+
                    COL_DOSTAVA+", "+
                    COL_KABLOVI+", "+
                    COL_PASOS+", "+
                    COL_UDRUZENJE+", "+
                    COL_OPCIJE_VOZNJE+", "+
                    COL_INTERNI_BROJ+"||\" \"||"+COL_MARKA+" as "+COL_TITLE+" FROM "+TB_NAME+" INNER JOIN "+ TBVozilaVozaci.TB_NAME+" b ON ("+COL_IDVOZILA+"=b."+ TBVozilaVozaci.COL_IDVOZILA+") "+" WHERE "+COL_UDRUZENJE+"=1 AND b."+ TBVozilaVozaci.COL_IDVOZACA+"="+operatorId;
        }else{
            sql = "SELECT " +
                    COL_IDVOZILA+ ", "+
                    COL_IDVOZACA+ ", "+
                    COL_MARKA+ ", "+
                    COL_MODEL+ ", "+
                    COL_STATUS+ ", "+
                    COL_LAT+ ", "+
                    COL_LNG+ ", "+
                    COL_BROJ_STAJALISTA+ ", "+
                    COL_GRADSKIBROJ+ ", "+
                    COL_INTERNI_BROJ+ ", "+
                    COL_BOJA+ ", "+
                    COL_REGISTRACIJA+", "+
                    COL_TIP_VOZILA+", "+
                    COL_LJUBIMCI+", "+
                    COL_DOSTAVA+", "+
                    COL_KABLOVI+", "+
                    COL_PASOS+", "+
                    COL_UDRUZENJE+", "+
                    COL_OPCIJE_VOZNJE+", "+
                    COL_INTERNI_BROJ+"||\" \"||"+COL_MARKA+" as "+COL_TITLE+" FROM "+TB_NAME+" INNER JOIN "+ TBVozilaVozaci.TB_NAME+" b ON ("+COL_IDVOZILA+"=b."+ TBVozilaVozaci.COL_IDVOZILA+") "+" WHERE "+COL_UDRUZENJE+"=1";
        }

        // Neither branch has an ORDER BY, so the sort is appended once here, and the leading
        // spaces keep it apart from the WHERE clause.
        sql += "  ORDER BY "+COL_INTERNI_BROJ;

        return getAllRaw(sql);
    }

    /**
     * Same columns and title as getAllWithTitle but with no join, so vehicles without any driver
     * link are included and each appears once.
     */
    public List<JSONObject> getAllWithTitleForCityTaxi() throws JSONException{
        String sql = "SELECT " +
                COL_IDVOZILA+ ", "+
                COL_IDVOZACA+ ", "+
                COL_MARKA+ ", "+
                COL_MODEL+ ", "+
                COL_STATUS+ ", "+
                COL_LAT+ ", "+
                COL_LNG+ ", "+
                COL_BROJ_STAJALISTA+ ", "+
                COL_GRADSKIBROJ+ ", "+
                COL_INTERNI_BROJ+ ", "+
                COL_BOJA+ ", "+
                COL_REGISTRACIJA+", "+
                COL_TIP_VOZILA+", "+
                COL_LJUBIMCI+", "+
                COL_DOSTAVA+", "+
                COL_KABLOVI+", "+
				COL_PASOS+", "+
                COL_UDRUZENJE+", "+
                COL_OPCIJE_VOZNJE+", "+
                COL_INTERNI_BROJ+"||\" \"||"+COL_MARKA+" as "+COL_TITLE+" FROM "+TB_NAME+" WHERE "+COL_UDRUZENJE+"=1 ORDER BY "+COL_INTERNI_BROJ;
        return getAllRaw(sql);
    }

    /**
     * Looks up by the server id, as a warning names the car that reported it. Returns "(internal
     * number) registration", then colour, make and model on a new line; an unknown id gives an
     * empty string.
     */
    public String getPanicInfo(int idVozila){
        openReadOnly();
        Cursor cursor = _db.query(true, TB_NAME, new String[]{COL_INTERNI_BROJ,COL_REGISTRACIJA,COL_BOJA,COL_MARKA,COL_MODEL},COL_IDVOZILA+"="+idVozila, null, null, null, null, null);
        String ret = "";
        // With no matching id ret stays empty. If reading a column fails, the exception is printed
        // and whatever part of ret was already built is returned.
        if(cursor!=null && cursor.moveToFirst()){
            try{
                ret = "("+cursor.getInt(0)+") "+cursor.getString(1);
                // The second line begins with a space after the newline. Example: 12 and BG123
                // give "(12) BG123", then a newline and " white, Skoda, Octavia".
                ret += "\n "+cursor.getString(2)+", "+cursor.getString(3)+", "+cursor.getString(4);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        cursor.close();
        close();
        return ret;
    }
    /**
     * A new DBHelper is made from the context on each call, and getPanicInfo opens and closes the
     * connection itself.
     */
    public static String getInfoForPanic(Context context, int idVozila){
        DBHelper dbHelper = new DBHelper(context);
        TBVozila tbVozila = new TBVozila(dbHelper);
        return tbVozila.getPanicInfo(idVozila);
    }
}
