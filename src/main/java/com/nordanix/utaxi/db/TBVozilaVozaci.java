/*
 * Stores the links between drivers and vehicles that TBVozila joins on vozilo_id to filter
 * vehicles by driver. replaceAll passes both column names, driver first, to the base class's
 * two-argument version. The table has no key, so the schema does not reject duplicate pairs.
 */
package com.nordanix.utaxi.db;

import com.belrirex.glib.GDBAdapter;

import org.json.JSONArray;

public class TBVozilaVozaci extends GDBAdapter {
    public static final String TAG ="TBVozilaVozaci";
    public static final String TB_NAME = "tb_vozilo_vozac";
    public static final String COL_IDVOZILA = "vozilo_id";
    public static final String COL_IDVOZACA = "vozac_id";

    public static final String CREATE_SQL = "create table "+ TB_NAME +" ("+ COL_IDVOZACA +" integer not null,"+
            COL_IDVOZILA+" integer not null)";

    public TBVozilaVozaci(DBHelper dbHelper) throws IllegalArgumentException{
        super(TB_NAME,dbHelper);
    }

    @Override
    public boolean replaceAll(JSONArray jsonArray) {
        return replaceAll(jsonArray, new String[]{COL_IDVOZACA, COL_IDVOZILA});
    }
}
