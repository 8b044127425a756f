/*
 * Shows a JSONArray of objects as a list, one row per element, with the element's ime value as the
 * row text. getCount, getItem and getView all read the same array held from construction, and row
 * ids are simply positions.
 */
package com.nordanix.utaxi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrirex.glib.GLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdptZonaZavrsavanja extends BaseAdapter {
    private final static String TAG = "AdptZonaZavrsavanja";

    private final Context _context;
    private final JSONArray _items;

    public AdptZonaZavrsavanja(Context context, JSONArray items) {
        _context = context;
        // A null array becomes an empty one, so getCount returns 0 instead of failing.
        if (items != null)
            _items = items;
        else
            _items = new JSONArray();
    }

    //**********************************************************
    @Override public int getCount() {
        return _items.length();
    }

    //**********************************************************
    @Override public Object getItem(int position) {
        try {
            return _items.get(position);
        }
        catch (JSONException exc) {
            // JSONArray.get throws for an out-of-range position. Returning null here makes getView
            // skip filling the row.
            return null;
        }
    }

    //**********************************************************
    @Override public long getItemId(int position) {
        return position;
    }

    //**********************************************************
    @Override public View getView(int position, View curView, ViewGroup parent) {
        View v = curView;

        if (v == null)
            v = LayoutInflater.from(_context).inflate(R.layout.list_item_zona_zavsavanja, null);

        // The cast assumes each element is a JSONObject.
        JSONObject jObj = (JSONObject)this.getItem(position);

        if (jObj != null) {
            TextView txtZonaZavrsavanja = (TextView)v.findViewById(R.id.txtZonaZavrsavanja);

            try {
                txtZonaZavrsavanja.setText(jObj.getString("ime"));
            }
            catch (JSONException exc) {
                // A missing ime is only logged, and the row is still returned.
                GLog.e(TAG, "JSON error " + exc.getMessage());
            }
        }

        return v;
    }

}
