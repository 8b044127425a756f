/*
 * Lists stands from a JSONArray; each row shows the name, the vehicle count and the count of those
 * finishing. The row layout depends on the build's application id and is chosen only when a new
 * row is inflated. A null array gives an empty list, and a bad field only logs an error.
 */
package com.nordanix.utaxi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrirex.glib.GLog;
import com.nordanix.utaxi.flavors.FlavorFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter za stajalista
 */
public class AdptStajalista extends BaseAdapter{
    private static final String TAG = "AdptStajalista";

    private final Context _ctx;
    /**
     * Keys read from each stand object in getView.
     */
    public static final String KEY_IME = "ime";
    public static final String KEY_BROJ_STAJALISTA = "broj";
    public static final String KEY_BROJ_VOZILA = "broj_vozila";
    public static final String KEY_BROJ_ZAVRSAVANJA = "zavrsavaju";
    private final JSONArray _items; // json podaci sa servera

    public AdptStajalista(Context ctx, JSONArray items) {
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
            // The layout is picked by comparing the application id with the AS package name.
            // Because that id is the same for a whole build, recycled rows always have the
            // matching layout.
            if(BuildConfig.APPLICATION_ID.contentEquals(FlavorFactory.AS_TAXI_PACKAGE_NAME)){
                view = inf.inflate(R.layout.list_item_stajaliste_as, null);
            }else{
                view = inf.inflate(R.layout.list_item_stajaliste, null);
            }
        }

        final JSONObject jsObj= (JSONObject) getItem(position);
        // A null object comes from an out-of-range position in getItem; the row is then returned
        // unchanged.
        if(jsObj != null){
            TextView txtStajaliste = ((TextView)view.findViewById(R.id.txtStajaliste));
            try {
                // Counts are read as ints and turned into text by concatenation with "". A
                // non-numeric value throws, and the catch below logs it.
                txtStajaliste.setText(jsObj.getString(KEY_IME));
                ((TextView)view.findViewById(R.id.txtBroj)).setText(""+jsObj.getInt(KEY_BROJ_VOZILA));
                ((TextView)view.findViewById(R.id.txtBrojZavrsavanju)).setText(""+jsObj.getInt(KEY_BROJ_ZAVRSAVANJA));
            } catch (JSONException e) {
                GLog.e(TAG, "Gre\ufffdka u JSONu za status zone " + e.getMessage());
            }
        }
        return view;
    }
}
