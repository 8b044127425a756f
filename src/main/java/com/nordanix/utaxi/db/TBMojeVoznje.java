/*
 * Stores rides received as JSON in a local SQLite table, where each row has its own autoincrement
 * _id and also carries the server-side ride id in the "id" column. getCvVoznje turns one JSON
 * object into ContentValues. insertOrReplaceRows and addMojaVoznja then look up the row by that
 * remote id and either update it in place or insert a new one, so a ride arriving twice stays a
 * single row. getVoznja reads one ride back as a JSON object, joined with tb_vozila for the
 * vehicle's interni_broj. The two nested Runnables wrap the batch upsert: one fills the table from
 * TBVoznje.getMojeVoznje for a given vehicle.
 */
package com.nordanix.utaxi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.belrirex.glib.GDBAdapter;
import com.belrirex.glib.GLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TBMojeVoznje extends GDBAdapter
{

    /**
     * Log tag, also used by the static nested Runnables, which have no instance of their own.
     */
    private static final String TAG = "TBMojeVoznje";

    /**
     * Holds the server's ride id, not the local primary key; every upsert and the remote-id branch
     * of getVoznja match rows on this column.
     */
    public static final String COL_REMOTEID = "id";
    public static final String COL_TIP = "tip_poziva";
    public static final String COL_VREME_POZ = "vreme_poziva";
    public static final String COL_STATUS = "status_voznje";
    public static final String COL_START_ADRESA = "adresa_start";
    public static final String COL_START_ULICA = "start_ulica_id";
    public static final String COL_START_BROJ = "start_ulica_broj";
    public static final String COL_START_LAT = "lat_start";
    public static final String COL_START_LNG = "lng_start";
    public static final String COL_ID_VOZACA = "id_vozaca";
    public static final String COL_ID_VOZILA = "id_vozila";
    public static final String COL_KRITERIJUM = "kriterijum";
    public static final String COL_LIC_VREME = "licitirano_vreme";
    public static final String COL_VERZIJA = "verzija";

    /**
     * The four flag columns are integers with default 0. getCvVoznje leaves out a flag that is
     * missing or null, so an insert gets 0 and an update keeps the flag's previous value.
     */
    public static final String COL_LJUBIMCI = "ljubimci";          //bool!
    public static final String COL_KARAVAN = "karavan";            //bool!
    public static final String COL_DOSTAVA = "dostava";            //bool!
    public static final String COL_POTVRDA = "potvrda";            //bool!


    public static final String TB_NAME = "tb_moje_voznje";
    /**
     * The not-null columns without a default must always be present in ContentValues. getCvVoznje
     * reads each of them with a throwing getter, so a JSON object that lacks one fails with
     * JSONException before any SQL runs.
     */
    public static final String CREATE_SQL =
            "create table " + TB_NAME + " (" +
                    "_id integer primary key autoincrement," +
                    COL_REMOTEID + " integer not null," +
                    COL_TIP + " integer not null," +
                    COL_VREME_POZ + " text not null," +
                    COL_STATUS + " integer not null," +
                    COL_START_ADRESA + " text not null," +
                    COL_START_ULICA + " integer not null," +
                    COL_START_BROJ + " text," +
                    COL_START_LAT + " real not null," +
                    COL_START_LNG + " real not null," +
                    COL_ID_VOZILA + " integer," +
                    COL_ID_VOZACA + " integer," +
                    COL_KRITERIJUM + " integer," +
                    COL_LJUBIMCI + " integer not null default 0," +
                    COL_DOSTAVA + " integer not null default 0," +
                    COL_KARAVAN + " integer not null default 0," +
                    COL_POTVRDA + " integer not null default 0," +
                    COL_LIC_VREME + " integer," +
                    COL_VERZIJA + " integer not null default 0)"
            ;

    /**
     * SQL MAX over an empty table yields a single NULL row, not zero.
     */
    public static final String SQL_LAST_VERZIJA =
            "SELECT MAX(" + COL_VERZIJA + ") FROM " + TB_NAME;

    public TBMojeVoznje(DBHelper dbhelper) throws IllegalArgumentException
    {
        super(TB_NAME, dbhelper);
    }


    /**
     * Upserts every element of the array in order; a null array returns before the database is
     * opened. No transaction wraps the loop, so if element 3 of 5 throws, elements 0–2 are already
     * written.
     */
    public void insertOrReplaceRows(JSONArray rows) throws JSONException, SQLException
    {
        if (rows == null)
            return;

        open();

        int n = rows.length();
        Cursor c;
        ContentValues cv = null;
        long id;


        for (int i = 0; i < n; i++)
        {

            cv = getCvVoznje(rows.getJSONObject(i));


            // The remote id is taken from cv as a Long, so only a numeric value is placed into the
            // WHERE text.
            c = _db.query(true, TB_NAME, new String[]{"_id"},
                          COL_REMOTEID + "=" + cv.getAsLong(COL_REMOTEID), null, null, null, null, null);
            // -1 marks "no local row yet"; a real _id from autoincrement is never negative.
            if (c != null && c.moveToFirst())
                id = c.getLong(0);
            else
                id = -1;
            c.close();


            if (id > -1)
            {
                // update only writes the columns present in cv, so flags and licitirano_vreme that
                // were omitted keep their stored values.
                _db.update(TB_NAME, cv, "_id=" + id, null);
            }
            else
            {
                // insertOrThrow raises SQLException on a constraint failure instead of returning
                // -1 as insert does.
                _db.insertOrThrow(TB_NAME, null, cv);
            }


        }

        close();
    }


    /**
     * Single-object version of the same upsert, returning the local _id: the existing one when the
     * remote id is already stored, otherwise the new row's id. getCvVoznje runs before open(), so
     * a malformed object throws without touching the database.
     */
    public long addMojaVoznja(JSONObject row) throws JSONException, SQLException
    {

        ContentValues cv = getCvVoznje(row);
        Cursor c;
        long id;

        open();
        // Unlike the batch method, the remote id is read from the JSON as a string here and placed
        // into the WHERE text as it is.
        c = _db.query(true, TB_NAME, new String[]{"_id"},
                      COL_REMOTEID + "=" + row.getString(COL_REMOTEID), null, null, null, null, null);
        if (c != null && c.moveToFirst())
            id = c.getLong(0);
        else
            id = -1;
        c.close();

        if (id > -1)
        {
            _db.update(TB_NAME, cv, "_id=" + id, null);
        }
        else
        {
            id = _db.insertOrThrow(TB_NAME, null, cv);
        }

        close();
        return id;
    }

    /**
     * Required keys use getLong/getInt/getString/getDouble, which throw JSONException when the key
     * is absent. isNull is true for both an absent key and JSON null. Nullable columns then get an
     * explicit SQL NULL, while flags and licitirano_vreme are simply left out. Example:
     * {"karavan":null} inserts karavan = 0 through the column default.
     */
    private ContentValues getCvVoznje(JSONObject jsonobj) throws JSONException
    {
        ContentValues cv = new ContentValues();

        cv.put(COL_REMOTEID, jsonobj.getLong(COL_REMOTEID));
        cv.put(COL_TIP, jsonobj.getInt(COL_TIP));
        cv.put(COL_VREME_POZ, jsonobj.getString(COL_VREME_POZ));
        cv.put(COL_STATUS, jsonobj.getInt(COL_STATUS));
        cv.put(COL_START_ADRESA, jsonobj.getString(COL_START_ADRESA));
        // Read as a string but stored in an integer column; SQLite's integer affinity stores
        // numeric text such as "42" as the integer 42.
        cv.put(COL_START_ULICA, jsonobj.getString(COL_START_ULICA));
        if (!jsonobj.isNull(COL_START_BROJ))
            cv.put(COL_START_BROJ, jsonobj.getString(COL_START_BROJ));
        else
            cv.putNull(COL_START_BROJ);
        cv.put(COL_START_LAT, jsonobj.getDouble(COL_START_LAT));
        cv.put(COL_START_LNG, jsonobj.getDouble(COL_START_LNG));
        if (!jsonobj.isNull(COL_ID_VOZACA))
            cv.put(COL_ID_VOZACA, jsonobj.getInt(COL_ID_VOZACA));
        else
            cv.putNull(COL_ID_VOZACA);

        if (!jsonobj.isNull(COL_KRITERIJUM))
            cv.put(COL_KRITERIJUM, jsonobj.getInt(COL_KRITERIJUM));
        else
            cv.putNull(COL_KRITERIJUM);

        if (!jsonobj.isNull(COL_ID_VOZILA))
            cv.put(COL_ID_VOZILA, jsonobj.getInt(COL_ID_VOZILA));
        else
            cv.putNull(COL_ID_VOZILA);

        // verzija is mandatory here, although the column has a default of 0.
        cv.put(COL_VERZIJA, jsonobj.getLong(COL_VERZIJA));


        if (!jsonobj.isNull(COL_KARAVAN))
            cv.put(COL_KARAVAN, jsonobj.getLong(COL_KARAVAN));

        if (!jsonobj.isNull(COL_LJUBIMCI))
            cv.put(COL_LJUBIMCI, jsonobj.getLong(COL_LJUBIMCI));

        if (!jsonobj.isNull(COL_DOSTAVA))
            cv.put(COL_DOSTAVA, jsonobj.getLong(COL_DOSTAVA));

        if (!jsonobj.isNull(COL_POTVRDA))
            cv.put(COL_POTVRDA, jsonobj.getLong(COL_POTVRDA));


        if (!jsonobj.isNull(COL_LIC_VREME))
            cv.put(COL_LIC_VREME, jsonobj.getInt(COL_LIC_VREME));

        return cv;

    }

    /**
     * is_lokalni_id chooses between matching on the local _id and on the remote id. The LEFT JOIN
     * keeps a ride that has no matching vehicle, with interni_broj NULL. Every value is read with
     * getString, so numbers come back as strings. On Android, putting a null value removes the
     * key, so NULL columns are absent from the result. Returns null when no row matches.
     */
    public JSONObject getVoznja(long id_voznje, boolean is_lokalni_id) throws JSONException
    {
        JSONObject jso = null;
        openReadOnly();
        String qry = is_lokalni_id ?
                "SELECT a.* , b.interni_broj FROM tb_moje_voznje AS a LEFT JOIN tb_vozila AS b ON (a.id_vozila = b.id)" +
                        " WHERE a._id=" + id_voznje :
                "SELECT a.* , b.interni_broj FROM tb_moje_voznje AS a LEFT JOIN tb_vozila AS b ON (a.id_vozila = b.id)" +
                        " WHERE a.id=" + id_voznje;
        Cursor c = _db.rawQuery(qry, null);

        // Only the first matching row is used.
        if (c.moveToNext())
        {
            jso = new JSONObject();
            for (int i = 0; i < c.getColumnCount(); i++)
            {
                jso.put(c.getColumnName(i), c.getString(i));
            }
        }

        c.close();
        close();
        return jso;

    }
    /**
     * run() is called directly, so the upsert finishes on the caller's thread before this returns.
     * Errors are logged and not rethrown.
     */
    public void addRowsAsync(JSONArray jsa)
    {
        new InsertRunnable(jsa,this).run();
    }

    /**
     * Also executes CopyRunnable.run() directly on the caller's thread.
     */
    public static void saveMojeVoznjeAsync(final Context ctx,final int id_vozila)
    {
        new CopyRunnable(ctx,id_vozila).run();
    }

    /**
     * Builds its own DBHelper and table adapters from the context, so it needs nothing from the
     * caller beyond the context and vehicle id.
     */
    private static class CopyRunnable implements Runnable{

        private final Context _ctx;
        private final int _id_vozila;

        public CopyRunnable(Context ctx,int id_vozila){
            _ctx=ctx;
            _id_vozila=id_vozila;
        }
        @Override
        public void run() {
            DBHelper dbhelper = new DBHelper(_ctx);
            TBLog tblog = new TBLog(dbhelper);
            TBVoznje tbvoz = new TBVoznje(dbhelper);
            TBMojeVoznje tbmoz = new TBMojeVoznje(dbhelper);
            JSONArray jsa;

            try
            {
                jsa = tbvoz.getMojeVoznje(_id_vozila);

                // An empty result skips the upsert and with it the open/close cycle.
                if (jsa.length()>0)
                    tbmoz.insertOrReplaceRows(jsa);

            }
            catch (SQLException e)
            {
                // Each failure goes both to GLog and, through TBLog, to a stored log row.
                GLog.e(TAG, "saveMojeVoznjeAsync " + e.getMessage());
                tblog.addRowAsync("Greska pri arhiviranju mojih voznji(SQLException) " + e.getMessage());

            }
            catch (JSONException e)
            {
                GLog.e(TAG, "saveMojeVoznjeAsync " + e.getMessage());
                tblog.addRowAsync("Greska pri arhiviranju mojih voznji(JSONException) " + e.getMessage());

            }
        }
    }


    /**
     * Carries the rows and the adapter instance so run() can call insertOrReplaceRows on it.
     */
    private static class InsertRunnable implements Runnable{

        private final JSONArray _jsa;
        private final TBMojeVoznje _tbMojeVoznje;

        public InsertRunnable(JSONArray jsa,TBMojeVoznje tbMojeVoznje){
            _tbMojeVoznje=tbMojeVoznje;
            _jsa=jsa;
        }
        @Override
        public void run() {

            try
            {
                _tbMojeVoznje.insertOrReplaceRows(_jsa);
            }
            catch (SQLException e)
            {
                // Failures are only logged; the caller cannot tell that rows were not stored.
                GLog.e(TAG, e.getMessage());

            }
            catch (JSONException e)
            {
                GLog.e(TAG, e.getMessage());

            }
        }
    }

}
