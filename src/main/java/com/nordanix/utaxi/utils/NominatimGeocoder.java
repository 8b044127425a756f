package com.nordanix.utaxi.utils;

import com.belrirex.glib.GLog;
import com.graphhopper.search.Geocoding;
import com.graphhopper.util.shapes.GHPlace;
import com.nordanix.utaxi.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds the coordinates of a typed address with a Nominatim search service:
 * GET <url>/search?q=<address>&format=json&limit=1. The service address is the system property
 * "nominatim.url", by default the public OpenStreetMap service. Blocking: call it off the UI thread.
 */
public class NominatimGeocoder implements Geocoding {

    public static final String TAG = "NominatimGeocoder";
    public static final String DEFAULT_URL = "https://nominatim.openstreetmap.org";

    private final String _url;

    public NominatimGeocoder() {
        // Read once here; a later change of the property affects only new instances.
        _url = System.getProperty("nominatim.url", DEFAULT_URL);
    }

    /**
     * Returns the place found for each given place's name, in order; places not found or failed
     * requests add nothing, so the list may be empty but is never null.
     */
    @Override
    public List<GHPlace> names2places(GHPlace... places) {
        List<GHPlace> rez = new ArrayList<GHPlace>();
        for (GHPlace place : places) {
            try {
                // URLEncoder writes a space as '+', which the query accepts: "Novi Sad" becomes
                // "Novi+Sad".
                String adresa = _url + "/search?q=" + URLEncoder.encode(place.getName(), "UTF-8")
                        + "&format=json&limit=1";
                GLog.i(TAG, "trazim " + adresa);
                HttpURLConnection conn = (HttpURLConnection) new URL(adresa).openConnection();
                // 10 s to connect and 10 s for each read, so one slow address can take 20 s or
                // more.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // Nominatim's usage policy asks every client to name itself.
                conn.setRequestProperty("User-Agent", BuildConfig.APPLICATION_ID);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    InputStream in = conn.getInputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    // read returns -1 at end of stream.
                    while ((n = in.read(buf)) > 0)
                        out.write(buf, 0, n);
                    in.close();
                } finally {
                    // Disconnects even when the read fails.
                    conn.disconnect();
                }
                // Nominatim answers with a JSON array; with limit=1 it holds one place, or none
                // when nothing was found.
                JSONArray jsa = new JSONArray(out.toString("UTF-8"));
                for (int i = 0; i < jsa.length(); i++) {
                    JSONObject jo = jsa.getJSONObject(i);
                    GHPlace p = new GHPlace(jo.getDouble("lat"), jo.getDouble("lon"));
                    p.setName(ulicaPrvo(jo.optString("display_name", "")));
                    rez.add(p);
                }
            } catch (Exception e) {
                GLog.e(TAG, "greska geokodiranja: " + e.getMessage());
            }
        }
        return rez;
    }

    /**
     * Nominatim names a house "12, Street, District, City, ..."; the caller keeps the part before
     * the first comma as the street, so the number is moved behind the street: "Street 12, ...".
     */
    private static String ulicaPrvo(String naziv) {
        // A limit of 3 keeps the rest whole: "12, Bulevar, Liman, Novi Sad" splits into "12",
        // "Bulevar", "Liman, Novi Sad" and becomes "Bulevar 12, Liman, Novi Sad". A name not
        // starting with a digit is left as it is.
        String[] delovi = naziv.split(", ", 3);
        if (delovi.length < 2 || delovi[0].isEmpty() || !Character.isDigit(delovi[0].charAt(0)))
            return naziv;
        return delovi[1] + " " + delovi[0] + (delovi.length > 2 ? ", " + delovi[2] : "");
    }
}
