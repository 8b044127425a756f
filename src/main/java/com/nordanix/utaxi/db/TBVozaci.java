/*
 * Holds the driver list, replaced in full from JSON and read back with a display title. replaceAll
 * passes the four stored column names to the base class's two-argument version. getAllWithTitle
 * returns only drivers with udruzenje 1, ordered by id, each with titl made of first name, a space
 * and surname.
 */
package com.nordanix.utaxi.db;

import com.belrirex.glib.GDBAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TBVozaci extends GDBAdapter {
    public static final String TAG = "TBVozaci";
    public static final String TB_NAME = "tb_vozaci";
    public static final String COL_IDVOZACA = "id";
    public static final String COL_TITLE = "titl";
    public static final String COL_IME = "ime";
    public static final String COL_PREZIME = "prezime";
    public static final String COL_UDRUZENJE = "udruzenje";

    public static final String CREATE_SQL = "create table " +TB_NAME+" (_id integer primary key autoincrement," +
            ""+COL_IDVOZACA+" integer not null,"+
            ""+COL_IME+" text not null,"+
            ""+COL_PREZIME+" text not null,"+
            ""+COL_UDRUZENJE+" integer not null)";

    public TBVozaci(DBHelper dbHelper) throws IllegalArgumentException{
        super(TB_NAME,dbHelper);
    }

    public ArrayList<JSONObject> getAllWithTitle() throws JSONException {
        // The space is written in double quotes, which SQLite reads as a string literal because no
        // column has that name. Example: ime Ana and prezime Ilic give titl "Ana Ilic".
        String sql = "SELECT id, ime, prezime, udruzenje, ime||\" \"||prezime as titl FROM " + TB_NAME + " WHERE "+COL_UDRUZENJE+"=1 ORDER BY "+COL_IDVOZACA;
        return getAllRaw(sql);
    }

    @Override
    public boolean replaceAll(JSONArray jsonArray) {
        return replaceAll(jsonArray,new String[]{COL_IDVOZACA,COL_IME,COL_PREZIME,COL_UDRUZENJE});
    }
}
