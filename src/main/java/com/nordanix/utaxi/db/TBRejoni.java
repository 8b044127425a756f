/*
 * Stores the corner points of zones, one row per point, grouped by id_rejona and ordered by rbr.
 * replaceAll hands incoming JSON to GDBAdapter with this table's column list. getRejonPoints reads
 * one zone's points back in order as LatLng values.
 */
package com.nordanix.utaxi.db;

import android.database.SQLException;

import com.belrirex.glib.GDBAdapter;
import com.nordanix.utaxi.utils.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TBRejoni extends GDBAdapter
{

    /**
     * Groups the rows of one zone; TBStajalista joins its broj column against this one.
     */
    public static final String COL_ID_REJONA = "id_rejona";
    /**
     * Sequence number giving the order of points around the zone's outline.
     */
    public static final String COL_RBR = "rbr";
    public static final String COL_LAT = "lat";
    public static final String COL_LNG = "lng";

    public static final String TB_NAME = "tb_rejoni";
    public static final String CREATE_SQL =
            "create table " + TB_NAME + " (" +
                    "_id integer primary key autoincrement," +
                    COL_ID_REJONA + " integer key," +
                    COL_RBR + " integer not null," +
                    COL_LAT + " real not null," +
                    COL_LNG + " real not null" +
                    " )"
            ;

    public TBRejoni(DBHelper dbhelper) throws IllegalArgumentException
    {
        super(TB_NAME, dbhelper);
    }

    public boolean replaceAll(JSONArray rows)
    {
        String[] columns = new String[]{COL_ID_REJONA, COL_RBR, COL_LAT, COL_LNG};
        return replaceAll(rows, columns);
    }

    /**
     * Returns the zone's points sorted by rbr, for example rbr 1,2,3 giving points[0..2]. A zone
     * with no rows returns null, not an empty array, so callers must check for null.
     */
    public LatLng[] getRejonPoints(int id_rejona)
            throws SQLException, JSONException
    {
        LatLng[] points;

        // id_rejona is an int, so only digits go into the query text.
        String qry = "SELECT * FROM " + TB_NAME + " WHERE " + COL_ID_REJONA + " = "
                + id_rejona + " ORDER BY " + COL_RBR;

        ArrayList<JSONObject> jsa = getAllRaw(qry);

        if (jsa.size() > 0)
            points = new LatLng[jsa.size()];
        else
            points = null;

        JSONObject jso;
        for (int i = 0; i < jsa.size(); i++)
        {
            jso = jsa.get(i);
            points[i] = new LatLng(jso.getDouble(COL_LAT), jso.getDouble(COL_LNG));
        }

        return points;
    }
}
