/*
 * Keeps a local list of ads received as JSON: each has a remote id, a type, an optional time and
 * position, a url and an optional description. replaceAll and getAll pass this table's full column
 * list to GDBAdapter. getReklameFilesList reads only the url column.
 */
package com.nordanix.utaxi.db;

import android.database.Cursor;

import com.belrirex.glib.GDBAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TBReklame extends GDBAdapter
{

    public static final String COL_REMOTEID = "id";
    public static final String COL_TIP = "tip";
    public static final String COL_VREME = "vreme";
    public static final String COL_LAT = "lat";
    public static final String COL_LNG = "lng";
    public static final String COL_URL = "url";
    public static final String COL_VREME_PRIKAZ = "vreme_prikazivanja";
    public static final String COL_OPIS = "opis";


    public static final int TR_VREMENSKE = 1;
    public static final int TR_LOKACIJSKE = 2;

    public static final String TB_NAME = "tb_reklame";
    /**
     * vreme, lat and lng may be NULL, so a row can carry a time, a position or neither; url is
     * always required.
     */
    public static final String CREATE_SQL =
            "create table " + TB_NAME + " (" +
                    "_id integer primary key autoincrement," +
                    COL_REMOTEID + " integer not null," +
                    COL_TIP + " int not null," +
                    COL_VREME + " text," +
                    COL_LAT + " real," +
                    COL_LNG + " real," +
                    COL_URL + " text not null," +
                    COL_VREME_PRIKAZ + " text," +
                    COL_OPIS + " text" +
                    " )"
            ;

    public TBReklame(DBHelper dbhelper) throws IllegalArgumentException
    {
        super(TB_NAME, dbhelper);
    }

    public boolean replaceAll(JSONArray rows)
    {
        // The same column order is used for writing here and for reading in getAll.
        String[] columns = new String[]{COL_REMOTEID, COL_TIP, COL_VREME, COL_LAT, COL_LNG, COL_URL, COL_VREME_PRIKAZ, COL_OPIS};
        return replaceAll(rows, columns);
    }

    public List<JSONObject> getAll() throws JSONException
    {
        String[] columns = new String[]{COL_REMOTEID, COL_TIP, COL_VREME, COL_LAT, COL_LNG, COL_URL, COL_VREME_PRIKAZ, COL_OPIS};
        return getAll(columns, COL_REMOTEID);
    }

    /**
     * Returns the url of every row in the order the query yields them, duplicates included.
     * Returns an empty list when the table is empty.
     */
    public ArrayList<String> getReklameFilesList()
    {
        ArrayList<String> list = new ArrayList<String>();
        openReadOnly();
        Cursor c = _db.rawQuery("SELECT " + COL_URL + " FROM " + TB_NAME, null);
        while (c.moveToNext())
            list.add(c.getString(0));

        c.close();
        close();

        return list;

    }
}
