/*
 * Stores taxi stations (remote id, number, name, position, udaljeno flag) and reads them back as
 * JSON. getAllWithReons joins each station by its broj to the zone points in tb_rejoni and gives
 * one object per station with its ordered points. getAllWithoutReons gives only number and name.
 * getIme looks up a name by station number through GDBAdapter.getFirst.
 */
package com.nordanix.utaxi.db;

import android.database.Cursor;

import com.belrirex.glib.GDBAdapter;
import com.belrirex.glib.GLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TBStajalista extends GDBAdapter
{

    /**
     * The station's remote id; the join to zone points uses broj, not this column.
     */
    public static final String COL_ID_STA = "id";
    public static final String COL_BROJ = "broj";
    public static final String COL_IME = "ime";
    public static final String COL_LAT = "lat";
    public static final String COL_LNG = "lng";
    public static final String COL_UDALJENO = "udaljeno";


    public static final String TB_NAME = "tb_stajalista";
    public static final String CREATE_SQL =
            "create table " + TB_NAME + " (" +
                    "_id integer primary key autoincrement," +
                    COL_ID_STA + " integer not null," +
                    COL_BROJ + " integer not null," +
                    COL_IME + " text not null," +
                    COL_LAT + " real not null," +
                    COL_LNG + " real not null," +
                    COL_UDALJENO + " integer not null" +
                    " )"
            ;


    public TBStajalista(DBHelper dbhelper) throws IllegalArgumentException
    {
        super(TB_NAME, dbhelper);
    }

    public boolean replaceAll(JSONArray rows)
    {
        String[] columns = new String[]{COL_ID_STA, COL_BROJ, COL_IME, COL_LAT, COL_LNG, COL_UDALJENO};
        return replaceAll(rows, columns);
    }
    /**
     * Builds a filter object {broj: n} and takes the ime of the first match. A JSONException from
     * building or reading it yields an empty string.
     */
    public static String getIme(DBHelper dbhelper,int broj_stajalista)
    {
        TBStajalista tbStajalista = new TBStajalista(dbhelper);
        String ime_stajalista;
        JSONObject jso = new JSONObject();
        try
        {
            jso.put(COL_BROJ,broj_stajalista);
            JSONObject jso_ime_sta = tbStajalista.getFirst(jso,new String[]{COL_IME});
            ime_stajalista = jso_ime_sta.getString(COL_IME);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            ime_stajalista="";
        }
        return ime_stajalista;

    }

    /**
     * Returns one object per station, holding broj, ime and an array under the key tb_rejoni of
     * {lat,lng} string pairs in rbr order. Sorting by broj then rbr puts each station's points in
     * consecutive rows, so one pass can group them. A station with no zone points makes the whole
     * result an empty list.
     */
    public ArrayList<JSONObject> getAllWithReons() throws JSONException
    {

        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        openReadOnly();
        // missing zone points come back as -1000
        String qry = "SELECT a." + COL_BROJ + ", a." + COL_IME + ",b." + TBRejoni.COL_RBR + ","
                + " IFNULL(b." + TBRejoni.COL_LAT + ", -1000"
                + "), IFNULL(b." + TBRejoni.COL_LNG + ",-1000)"
                + " FROM " + TB_NAME + " AS a LEFT OUTER JOIN " + TBRejoni.TB_NAME + " AS b ON a.broj=b."
                + TBRejoni.COL_ID_REJONA + " ORDER BY a.broj,b." + TBRejoni.COL_RBR;

        Cursor c = _db.rawQuery(qry, null);

        JSONObject jsoStanica = new JSONObject();
        JSONArray jsaTacke = new JSONArray();

        // -100 means "no station seen yet"; this relies on no station having broj -100.
        int id_station_prev = -100;

        while (c.moveToNext())
        {

            //first - check if reon is valid
            if (c.getDouble(3) == -1000.0 || c.getDouble(4) == -1000.0)
            {
                GLog.e("SQL", "FATAL ERROR: Stajaliste (" + c.getInt(0) + ")" + c.getString(1) + " nema ispravno definisane sve tacke zone !!!");
                list.clear();
                c.close();
                close();
                return list; //empty list
            }

            // A new broj means the previous station is complete: it is stored and fresh containers
            // are started. The first row only records its broj.
            if (c.getInt(0) != id_station_prev)
            {//taxi station num changed
                if (id_station_prev != -100)
                {//not the first one
                    jsoStanica.put(TBRejoni.TB_NAME, jsaTacke);
                    list.add(jsoStanica);
                    jsaTacke = new JSONArray();
                    jsoStanica = new JSONObject();
                }
                id_station_prev = c.getInt(0);
            }

            // Rewritten on every row of the same station with the same values.
            jsoStanica.put(COL_BROJ, c.getInt(0));
            jsoStanica.put(COL_IME, c.getString(1));

            JSONObject jso = new JSONObject();
            // Coordinates are read with getString, so they are stored as strings, not numbers.
            jso.put(TBRejoni.COL_LAT, c.getString(3));
            jso.put(TBRejoni.COL_LNG, c.getString(4));
            jsaTacke.put(jso);
        }

        // Stores the last station, which no later broj change flushes. If the query returned no
        // rows, this adds one object holding only an empty tb_rejoni array. Example: rows (3,·,1),
        // (3,·,2), (5,·,1) give two objects with 2 and 1 points.
        jsoStanica.put(TBRejoni.TB_NAME, jsaTacke);
        list.add(jsoStanica);

        c.close();
        close();

        return list;
    }

    /**
     * Lists every station's broj and ime sorted by name, with no zone data; returns an empty list
     * when there are no stations.
     */
    public ArrayList<JSONObject> getAllWithoutReons() throws JSONException
    {

        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        openReadOnly();
        String qry = "SELECT " + COL_BROJ + ", " + COL_IME +
                " FROM " + TB_NAME + " ORDER BY " + COL_IME;

        Cursor c = _db.rawQuery(qry, null);
        JSONObject jsoStanica;

        while (c.moveToNext())
        {
            jsoStanica = new JSONObject();
            jsoStanica.put(COL_BROJ, c.getInt(0));
            jsoStanica.put(COL_IME, c.getString(1));
            list.add(jsoStanica);
        }

        c.close();
        close();

        return list;
    }
}
