/*
 * Stores warnings received as JSON in a table keyed by its own autoincrement _id, with the
 * server's id kept in a separate column used for matching. insertReplace_hasPanik upserts a batch
 * and reports whether any element is an active panic. getLastVerzija returns the highest stored
 * verzija, and getNewRows returns rows above a given verzija. getLastVerzija and
 * insertReplace_hasPanik each open and close the base adapter's connection themselves.
 */
package com.nordanix.utaxi.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.belrirex.glib.GDBAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upozorenja koja prijavljuju vozila.
 */
public class TBUpozorenje extends GDBAdapter {
    /**
     * The server's id, not the row key; several local _id values are not prevented by the schema,
     * but the upsert matches on this column.
     */
    static public final String COL_REMOTEID = "id";
    static public final String COL_LAT = "lat";
    static public final String COL_LNG = "lng";
    static public final String COL_AKTIVAN = "aktivan";
    static public final String COL_TIP = "tip";
    static public final String COL_VREME = "vreme";
    static public final String COL_OPIS = "opis";
    static public final String COL_VOZILO_PRIJAVILO = "vozilo_prijavilo";
    static public final String COL_VERZIJA = "verzija";

    static public final String TB_NAME = "tb_upozorenje";
    public static final String SQL_LAST_VERZIJA = "SELECT MAX("+ COL_VERZIJA +") FROM "+TB_NAME;
    public static final String CREATE_SQL = "create table " +TB_NAME+" (_id integer primary key autoincrement," +
            ""+COL_REMOTEID+" integer not null,"+
            ""+COL_LAT+" real not null,"+
            ""+COL_LNG+" real not null,"+
            ""+COL_AKTIVAN+" int not null,"+
            ""+COL_TIP+" int not null,"+
            ""+COL_VREME+" text,"+
            ""+COL_OPIS+" text,"+
            ""+ COL_VOZILO_PRIJAVILO +" int not null,"+
            ""+ COL_VERZIJA +" int not null"+
            ")";

    public TBUpozorenje(DBHelper dbHelper) throws IllegalArgumentException{
        super(TB_NAME, dbHelper);
    }

    public long getLastVerzija(){
        openReadOnly();
        Cursor cursor = _db.rawQuery(SQL_LAST_VERZIJA, null);
        // Starts at 0, and MAX over an empty table yields NULL, which getLong reads as 0, so an
        // empty table gives 0.
        long last = 0;
        if(cursor.moveToNext()) last = cursor.getLong(0);
        cursor.close();
        close();
        return last;
    }

    /**
     * Every field is required, and any missing key throws JSONException before anything is written
     * for that element.
     */
    private ContentValues getCvUpozorenja(JSONObject jsonObject) throws JSONException {
        ContentValues cv = new ContentValues();
        cv.put(COL_REMOTEID,jsonObject.getLong(COL_REMOTEID));
        cv.put(COL_LAT,jsonObject.getDouble(COL_LAT));
        cv.put(COL_LNG,jsonObject.getDouble(COL_LNG));
        cv.put(COL_AKTIVAN,jsonObject.getInt(COL_AKTIVAN));
        cv.put(COL_TIP,jsonObject.getInt(COL_TIP));
        cv.put(COL_VREME,jsonObject.getString(COL_VREME));
        cv.put(COL_OPIS,jsonObject.getString(COL_OPIS));
        cv.put(COL_VOZILO_PRIJAVILO,jsonObject.getInt(COL_VOZILO_PRIJAVILO));
        cv.put(COL_VERZIJA,jsonObject.getLong(COL_VERZIJA));
        return cv;
    }

    /**
     * Upsert keyed on the server id: a match is updated through its local _id, otherwise a new row
     * is inserted. True is returned if any element, new or updated, is an active panic. A null
     * array returns false without opening the database.
     */
    public boolean insertReplace_hasPanik(JSONArray jsonArray) throws JSONException,SQLException{
        if(jsonArray==null) return false;
        boolean hasPanik = false;
        open();
        int n = jsonArray.length();
        for(int i=0;i<n;i++){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            ContentValues cv = getCvUpozorenja(jsonObject);
            // Da li postoji tekuća stavka...
            // Matches on the server id and returns the local _id to update.
            Cursor cursor = _db.query(true, TB_NAME, new String[]{"_id"},COL_REMOTEID+"="+cv.getAsLong(COL_REMOTEID),null,null,null,null,null);
            long tekuciID = -1;
            if(cursor!=null && cursor.moveToFirst()){
                tekuciID = cursor.getLong(0);
            }
            cursor.close();
            if (tekuciID>-1) _db.update(TB_NAME, cv, "_id="+tekuciID,null);
            else _db.insertOrThrow(TB_NAME, null, cv);

            // tip 8 je aktivna panika
            if(cv.getAsInteger(COL_TIP).intValue()==TBTipEventa.TIP_PANIK && cv.getAsInteger(COL_AKTIVAN).intValue()==1) hasPanik = true;
        }
        close();
        return hasPanik;
    }

    /**
     * The comparison is strict. Example: stored verzija 5 and 7 with argument 5 returns only the
     * row with 7.
     */
    public ArrayList<JSONObject> getNewRows(long verzija) throws SQLException,JSONException{
        return getAllRaw("SELECT * FROM "+TB_NAME+" WHERE "+COL_VERZIJA+">"+verzija);
    }
}
