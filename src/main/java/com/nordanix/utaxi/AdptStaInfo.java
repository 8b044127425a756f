/*
 * Turns a JSONArray of vehicles at a stand into list rows. Each row shows the order number,
 * internal number, info text, a status label and a priority icon. A null array is replaced by an
 * empty one, which gives no rows. Each row reads its object by position. If a field is missing or
 * of the wrong type, the error is logged and the row's remaining views keep whatever they held
 * before.
 */
package com.nordanix.utaxi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrirex.glib.GLog;
import com.nordanix.utaxi.db.TBStaVozila;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter za vozce koji je prijavljen za stajaliste
 */
public class AdptStaInfo extends BaseAdapter{
    private static final String TAG = "AdptStaInfo";

    private final Context _ctx;
    /**
     * Kept by reference as passed in, so the adapter reads from the same array the caller
     * supplied.
     */
    private final JSONArray _items; // json podaci sa servera

    public AdptStaInfo(Context ctx, JSONArray items) {
        _ctx = ctx;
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
            // An out-of-range position makes get throw JSONException, which becomes null, and
            // getView then leaves the view's contents as they were.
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
            view = inf.inflate(R.layout.list_item_sta_info, null);
        }

        final JSONObject jsObj= (JSONObject) getItem(position);
        if(jsObj != null){
            try {
                ((TextView)view.findViewById(R.id.txtRbr)).setText(jsObj.getString("rbr"));
                ((TextView)view.findViewById(R.id.txtInterniBroj)).setText(jsObj.getString("interni_broj"));
                ((TextView)view.findViewById(R.id.txtRegistracija)).setText(jsObj.getString("info"));
                TextView txtStatus = (TextView) view.findViewById(R.id.txtStatus);
                int status_vozila = jsObj.getInt("status_vozila");
                int pauza = jsObj.getInt("pauza");
                // Pause takes precedence: a row with pauza 1 shows "na pauzi" whatever
                // status_vozila is. Any status other than the two stand constants shows "odlazak".
                if(pauza == 1){
                    txtStatus.setText("na pauzi");
                }else if(status_vozila == TBStaVozila.STA_NASTAJALISTU){
                    txtStatus.setText("u zoni");
                }else if(status_vozila == TBStaVozila.STA_STAJALISTE_POVRATAK){
                    txtStatus.setText("povratak");
                }else{
                    txtStatus.setText("odlazak");
                }
                int ler = jsObj.getInt("ler");
                ImageView imgLer = (ImageView) view.findViewById(R.id.imgPrioritet);
                // When ler is 1 the priority icon shows; otherwise INVISIBLE hides it but keeps
                // its space, so rows line up either way.
                if(ler == 1){
                    imgLer.setVisibility(View.VISIBLE);
                }else{
                    imgLer.setVisibility(View.INVISIBLE);
                }

            } catch (JSONException e) {
                // Reached when a field is missing or not convertible; views set before the failing
                // field keep their new values.
                GLog.e(TAG, "Greska u JSONu za stajaliste info " + e.getMessage());
            }
        }
        return view;
    }
}
