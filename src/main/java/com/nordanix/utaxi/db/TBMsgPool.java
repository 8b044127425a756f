/*
 * Appends messages to a local table, each with an integer type, the JSON text of its payload and a
 * millisecond timestamp.
 */
package com.nordanix.utaxi.db;

import android.content.ContentValues;

import com.belrirex.glib.GDBAdapter;

import org.json.JSONObject;

public class TBMsgPool extends GDBAdapter
{

    public static final String TB_NAME = "tb_msgpool";

    public static final String COL_TIP = "tip";
    public static final String COL_DATA = "data";
    public static final String COL_VREME = "vreme";

    public static final String CREATE_SQL =
            "create table " + TB_NAME + " (" +
                    "_id integer primary key autoincrement," +
                    COL_TIP + " integer not null," +
                    COL_DATA + " text not null," +
                    COL_VREME + " text not null" +
                    " )"
            ;

    public static final int TIP_STATUS_VOZNJE=1;

    /**
     * Public static and shared by all instances: this amount in milliseconds is added to
     * System.currentTimeMillis() for every stored timestamp. At the default of 0 the device clock
     * is used as is.
     */
    public static long offset=0;

    public TBMsgPool(DBHelper dbhelper) throws IllegalArgumentException
    {
        super(TB_NAME, dbhelper);
    }

    /**
     * Opens, inserts one row and closes on each call; data must be non-null because toString() is
     * called on it.
     */
    public void add(int tip, JSONObject data) {
        open();
        ContentValues cv = new ContentValues();
        cv.put(COL_TIP,tip);
        cv.put(COL_DATA,data.toString());
        cv.put(COL_VREME,offset+System.currentTimeMillis());
        _db.insert(TB_NAME,null,cv);
        close();
    }



}
