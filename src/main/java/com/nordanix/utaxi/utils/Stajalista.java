/*
 * Builds an in-memory table of Stajaliste objects from the database, keyed by "broj". Each one
 * gets its region points from the rejoni table. A lookup works either by number or by location,
 * returning the first entry whose region contains the point; debug mode instead returns an entry
 * picked at random.
 */
package com.nordanix.utaxi.utils;

import android.util.SparseArray;

import com.belrirex.glib.GLog;
import com.nordanix.utaxi.db.DBHelper;
import com.nordanix.utaxi.db.TBRejoni;
import com.nordanix.utaxi.db.TBStajalista;

import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Stajalista {
    public static final String TAG = "Stajalista";
    private SparseArray<Stajaliste> _stajalista = new SparseArray<>();
    public Stajalista(DBHelper dbh) {
        try {
            TBStajalista tbs = new TBStajalista(dbh);
            TBRejoni tbr = new TBRejoni(dbh);
            int br;
            JSONObject job;
            // Rows come sorted by "broj", so the keys are appended in increasing order, and the
            // location search tests lower numbers first.
            List lst =  tbs.getAll(new String[]{"broj", "ime",
                    "lat", "lng", "udaljeno"},
                    "broj");
            for(int i = 0, f=lst.size(); i < f; i++){
                job = (JSONObject) lst.get(i);
                br = job.getInt("broj");
                Stajaliste s = new Stajaliste(br, job.getString("ime"),
                        job.getDouble("lat"), job.getDouble("lng"),
                        job.getInt("udaljeno"),
                        tbr.getRejonPoints(br), null);
                // Only the entry numbered STAJALISTE_INSTITUT_BROJ is rebuilt with a second point
                // set, taken from region STAJALISTE_INSTITUT_REZ_REJON_ID; the others pass null
                // there.
                if(job.getInt("broj") == Stajaliste.STAJALISTE_INSTITUT_BROJ)
                    s = new Stajaliste(br, job.getString("ime"),
                            job.getDouble("lat"), job.getDouble("lng"),
                            job.getInt("udaljeno"),
                            tbr.getRejonPoints(br), tbr.getRejonPoints(Stajaliste.STAJALISTE_INSTITUT_REZ_REJON_ID));

                _stajalista.append(job.getInt("broj"), s);
            }
        } catch (JSONException e) {
            // A bad row ends loading; entries read before it stay in the table.
            e.printStackTrace();
        }
    }

    /**
     * Brojac poziva u debug rezimu; svaki cetvrti poziv vraca nasumicno stajaliste.
     */
    static int debugLocChangeNum = 0;
    /**
     * DEBUG kod
     */
    Random r = new Random();
    /**
     * Returns the first entry, in key order, whose region contains the point, or null when none
     * does.
     */
    public Stajaliste findStajalisteByLocation(double lat, double lng, boolean debug) {
        GLog.i(TAG,"findStajalisteByLocation");
        Stajaliste rez_stajaliste = null;
        if(!debug) {
            for (int i = 0, f = _stajalista.size(); i < f; i++) {
                if (_stajalista.valueAt(i).locationIsWithinBounds(lat, lng)) {
                    rez_stajaliste = _stajalista.valueAt(i);
                    break;
                }
            }
        }
        else{
            // The counter is static, so calls from every instance count toward the fourth. A
            // number from the list that was not loaded yields null.
            debugLocChangeNum++;
            if(debugLocChangeNum%4==0) {
                int[] loces = new int[]{12,14,15,23,27,13};
                rez_stajaliste = _stajalista.get(loces[r.nextInt(loces.length-1)]);

            }
        }
        if(rez_stajaliste != null)
            GLog.i(TAG,"Pronadjeno stajaliste("
                    + rez_stajaliste.getBroj() + ")" + rez_stajaliste.getIme() + " koje odgovara trenutnoj lokaciji.");
        return rez_stajaliste;
    }

    /**
     * Returns null for an unknown number.
     */
    public Stajaliste getStajaliste(int broj) {
        return _stajalista.get(broj);
    }
}
