/*
 * Keeps a local table of streets with coordinates, type and an optional sound file name, filled
 * from JSON arrays and read back as lists. Each public method opens the connection of the
 * GDBAdapter base, works through the inherited _db handle and closes it before returning.
 * getLastVerzija reports the highest stored verzija. The file_ver and file_old_ver pair marks
 * sound files still to fetch: getNewSndFilesList lists them, and setSndFileUpdated clears one by
 * copying file_ver into file_old_ver.
 */
package com.nordanix.utaxi.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Pair;

import com.belrirex.glib.GDBAdapter;
import com.belrirex.glib.GLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TBUlice extends GDBAdapter{
    public static final String TAG = "TBUlice";
    public static final String TB_NAME = "tb_ulice";
    public static final String COL_ID = "id";
    public static final String COL_IME = "ime";
    public static final String COL_ALTNAZIV = "alt_naziv";
    public static final String COL_OPIS = "opis";
    public static final String COL_LAT = "lat";
    public static final String COL_LNG = "lng";
    public static final String COL_TIP = "tip";
    public static final String COL_FILE_VER = "file_ver";
    public static final String COL_FILE_OLD_VER = "file_old_ver";
    public static final String COL_VERZIJA = "verzija";
    public static final String COL_FILENAME = "file_name";

    /**
     * id is the street's own id from the JSON and is the primary key, so insertOrReplaceRows can
     * match on it directly. Both file version columns default to -1, so a row given any other
     * file_ver counts as pending until it is marked updated.
     */
    public static final String CREATE_SQL = "create table "+TB_NAME+" ("+
            COL_ID + " integer primary key,"+
            COL_IME + " text not null,"+
            COL_ALTNAZIV + " text,"+
            COL_OPIS+" text,"+
            COL_LAT+" double not null,"+
            COL_LNG+" double not null,"+
            COL_TIP+" integer not null,"+
            COL_FILE_VER+" integer not null default -1,"+
            COL_FILE_OLD_VER+" integer not null default -1,"+
            COL_VERZIJA+" integer not null,"+
            COL_FILENAME+" text "+
            ")";

    public TBUlice(DBHelper dbHelper) throws IllegalArgumentException{
        super(TB_NAME,dbHelper);
    }

    /**
     * id, ime, lat, lng, tip, file_ver and verzija are required, and a missing one throws
     * JSONException. alt_naziv, opis and file_name become SQL NULL when absent or JSON null.
     * file_old_ver is never set here, so an insert takes its -1 default and an update keeps the
     * stored value.
     */
    private ContentValues getCvUlice(JSONObject jsonObject) throws JSONException {
        ContentValues cv = new ContentValues();
        cv.put(COL_ID, jsonObject.getInt(COL_ID));
        cv.put(COL_IME, jsonObject.getString(COL_IME));

        if(!jsonObject.isNull(COL_ALTNAZIV)) cv.put(COL_ALTNAZIV, jsonObject.getString(COL_ALTNAZIV));
        else cv.putNull(COL_ALTNAZIV);

        if(!jsonObject.isNull(COL_OPIS)) cv.put(COL_OPIS, jsonObject.getString(COL_OPIS));
        else cv.putNull(COL_OPIS);

        if(!jsonObject.isNull(COL_FILENAME)) cv.put(COL_FILENAME, jsonObject.getString(COL_FILENAME));
        else cv.putNull(COL_FILENAME);

        cv.put(COL_LAT, jsonObject.getDouble(COL_LAT));
        cv.put(COL_LNG, jsonObject.getDouble(COL_LNG));
        cv.put(COL_TIP, jsonObject.getInt(COL_TIP));
        cv.put(COL_FILE_VER, jsonObject.getInt(COL_FILE_VER));
        cv.put(COL_VERZIJA, jsonObject.getLong(COL_VERZIJA));
        return cv;
    }

    /**
     * Dodaje nove i uradjuje update postojanih (onih sa istim ID-ijem).
     */
    public void insertOrReplaceRows(JSONArray ulice) throws JSONException,SQLException{
        if(ulice==null) return;

        open();
        int n = ulice.length();
        for(int i=0;i<n;i++){
            JSONObject jsonUlica = ulice.getJSONObject(i);
            ContentValues cv = getCvUlice(jsonUlica);
            // Da li postoji tekuća ulica...
            Cursor cursor = _db.query(true, TB_NAME, new String[]{COL_ID},COL_ID+"="+cv.getAsInteger(COL_ID),null,null,null,null,null);
            long tekuciID = -1;
            if(cursor!=null && cursor.moveToFirst()){
                tekuciID = cursor.getLong(0);
            }
            cursor.close();
            // Overwriting in place leaves file_old_ver as it was, so a changed file_ver makes that
            // row's sound file pending again.
            if (tekuciID>-1) _db.update(TB_NAME, cv, COL_ID+"="+tekuciID,null);
            else _db.insertOrThrow(TB_NAME, null, cv);
        }
        close();
    }

    /**
     * Ubacuje ulice u bazu, znaci bez provere da li one vec postoje u bazi.
     */
    public void insert(JSONArray ulice) throws JSONException,SQLException{
        if(ulice==null) return;
        open();
        int n = ulice.length();
        for(int i=0;i<n;i++){
            JSONObject jsonUlica = ulice.getJSONObject(i);
            ContentValues cv = getCvUlice(jsonUlica);
            _db.insertOrThrow(TB_NAME, null, cv);
        }
        close();
    }

    public long getLastVerzija(){
        openReadOnly();
        Cursor cursor = _db.rawQuery("SELECT MAX("+COL_VERZIJA+") FROM "+TB_NAME, null);
        // On an empty table MAX returns one row holding NULL, and getLong reads that as 0, so 0
        // comes back rather than -1.
        long l = -1;
        if(cursor.moveToNext()) l = cursor.getLong(0);
        cursor.close();
        close();
        return l;
    }

    public ArrayList<Pair<Integer,String>> getNewSndFilesList(){
        ArrayList<Pair<Integer,String>> ret = new ArrayList<Pair<Integer,String>>();
        openReadOnly();
        // A NULL file_name fails the != '' test in SQL, so rows with no name are skipped as well
        // as those with an empty one. Example: file_ver 3, file_old_ver -1 and a name means
        // listed; after setSndFileUpdated both are 3 and the row drops out.
        Cursor cursor = _db.rawQuery("SELECT "+COL_ID+","+COL_FILENAME+" FROM "+TB_NAME+" WHERE "+COL_FILE_VER+"!="+COL_FILE_OLD_VER+" AND "+COL_FILENAME+"!=''",null);
        while(cursor.moveToNext()) ret.add(new Pair<Integer,String>(cursor.getInt(0),cursor.getString(1)));
        cursor.close();
        close();
        return ret;
    }

    public void setSndFileUpdated(Integer fileID){
        open();
        try {
            // Copying the column inside SQL means the caller needs only the id, not the current
            // file version. An SQL error is logged rather than thrown, and close still runs.
            String sql = "UPDATE " + TB_NAME + " SET " + COL_FILE_OLD_VER + " = " + COL_FILE_VER + " WHERE " + COL_ID + " = " + fileID;
            _db.execSQL(sql);
        } catch (SQLException e) {
            GLog.e(TAG," setSndFileUpdated "+e.getMessage());
        }
        close();
    }

    /**
     * Vraca naziv i lokaciju ulice
     */
    public ArrayList<UlicaInfo> getUliceInfo(){
        ArrayList<UlicaInfo> ret = new ArrayList<UlicaInfo>();
        openReadOnly();
        // Rows come back sorted by ime, and each becomes one UlicaInfo holding name, position and
        // type.
        Cursor cursor = _db.rawQuery("SELECT "+COL_IME+","+COL_LAT+","+COL_LNG+","+COL_TIP+" FROM "+TB_NAME+" ORDER BY "+COL_IME,null);
        while(cursor.moveToNext()) ret.add(new UlicaInfo(cursor.getString(0),cursor.getDouble(1),cursor.getDouble(2),cursor.getInt(3)));
        cursor.close();
        close();
        return ret;
    }

    /**
     * Immutable holder for one street. toString returns only the name, so code that prints the
     * object shows just the street name.
     */
    public static class UlicaInfo{
        public final String naziv;
        public final double lat,lng;
        public final int tip;
        public UlicaInfo(String naziv,double lat,double lng,int tip){
            this.naziv = naziv;
            this.lat = lat;
            this.lng = lng;
            this.tip = tip;
        }

        @Override
        public String toString() {
            return naziv;
        }
    }
}
