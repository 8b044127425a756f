/*
 * Shows a driver's statistics as list rows from a JSONArray. Each row shows a criterion, a
 * description, the ride count, the distance and the amount. A null array gives an empty list. Rows
 * are inflated once and reused, and a missing or mistyped field logs the error and stops filling
 * that row.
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

/**
 * Adapter koji prikazuje statistike vozaca
 */
public class AdptVozacStatistika extends BaseAdapter{
    private static final String TAG = "AdptVozacStatistika";

    private final Context _ctx;
    /**
     * Keys read from each statistics object in getView.
     */
    public static final String KEY_KRIT = "kriterijum";
    public static final String KEY_OPIS = "opis";
    public static final String KEY_BR_VOZNJI = "br_voznji";
    public static final String KEY_DISTANCA = "distanca";
    public static final String KEY_IZNOS = "iznos";
    private final JSONArray _items; // json podaci sa servera

    public AdptVozacStatistika(Context ctx, JSONArray items) {
        _ctx = ctx;
        // A null array becomes an empty one, so getCount returns 0 and no rows are drawn.
        if(items != null)
            _items = items;
        else
            _items = new JSONArray();
    }
    
    @Override
    public int getCount() {
        return _items.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            return _items.get(position);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if(view == null){
            final LayoutInflater inf = LayoutInflater.from(_ctx);
            view = inf.inflate(R.layout.list_item_vozac_sta, null);
        }

        // A null object comes from an out-of-range position in getItem; the row is then returned
        // unchanged.
        final JSONObject jsObj= (JSONObject) getItem(position);
        if(jsObj != null){
            TextView txtKriterijum = ((TextView)view.findViewById(R.id.txtKriterijum));
            try {
                txtKriterijum.setText(jsObj.getString(KEY_KRIT));
                ((TextView)view.findViewById(R.id.txtOpis)).setText(jsObj.getString(KEY_OPIS));
                ((TextView)view.findViewById(R.id.txtBrVoznji)).setText(""+jsObj.getLong(KEY_BR_VOZNJI));
                ((TextView)view.findViewById(R.id.txtDistanca)).setText(""+jsObj.getLong(KEY_DISTANCA));
                ((TextView)view.findViewById(R.id.txtIznos)).setText(""+jsObj.getDouble(KEY_IZNOS));

            } catch (JSONException e) {
                // Reached when a field is missing or not numeric; fields set before the failure
                // keep their new text.
                GLog.e(TAG, "Greska u JSONu vozac statistika " + e.getMessage());
            }
        }
        return view;
    }
}
