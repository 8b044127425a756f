package com.nordanix.utaxi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter za spinnere, radi sa podacima u json-u
 */
public class AdptJSONSimple extends BaseAdapter{



    /**
     * Spinner adapter for a list of JSON objects; each row shows the string in _fieldName.
     */
    private Context _ctx;
    private final LayoutInflater _layInflater;

    private final String _fieldName;// naziv polja iz json-a u koji hoce da prikazati

    // Instance fields
    private final List<JSONObject> _items; // json podaci sa servera

    /**
     *
     * @param items json podaci koji se prikazuju
     * @param ctx context
     * @param fieldName naziv polja koje hoce da prikaze u spineru
     */
    public AdptJSONSimple(List<JSONObject> items, Context ctx, String fieldName) {
        this._ctx = ctx;
        this._fieldName = fieldName;

        // A null list becomes an empty one, so getCount is never called on null.
        if(items == null)
            this._items = new ArrayList<>();
        else
            this._items = items;

        this._layInflater = (LayoutInflater) this._ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public JSONObject getItem(int position) {
        // An out-of-range position returns null instead of throwing.
        try {
            return _items.get(position);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TextView txtVal;
        if(view == null) {
            view = _layInflater.inflate(R.layout.spiner_item, null); // custom dropdown elements
            txtVal = (TextView) view.findViewById(R.id.spinnerText); // custom dropdown elements
        }else
            txtVal = (TextView) view.findViewById(R.id.spinnerText); // custom dropdown elements

        JSONObject obj = null;
        txtVal.setText("");
        // obj is null only for an invalid position, and then getString throws a
        // NullPointerException that is not caught here. A missing field leaves the text empty.
        obj = getItem(position);
        try {
            String name =  obj.getString(_fieldName);
            txtVal.setText(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Odredjuje indeks elementa cije se vrednosti poklapaju sa subJSon po mapi findMap
     * @param subJSon sa informacijama koje se uporedjuju (serverResponse.response.stajalista[rowNum])
     * @param findMap koje hoces da uporedis
     * @return -1 ako ne pronadje
     */
    public int findItemPosition(JSONObject subJSon, JSONObject findMap){
        // Matches when, for every key k in findMap, item[k] equals subJSon[findMap[k]]. For
        // example, with findMap {"id":"sta_id"}, an item matches if its "id" equals subJSon's
        // "sta_id". An empty findMap matches index 0. A missing key anywhere aborts the whole
        // search and returns -1.
        try {
            for(int i = 0; i < _items.size(); i++){
                JSONObject item = _items.get(i);
                boolean equals = true;
                Iterator<String> keys = findMap.keys();
                while(keys.hasNext()){
                    String key = keys.next();
                    String newKey = findMap.getString(key);
                    String itemVal = subJSon.getString(newKey);
                    equals = equals && item.getString(key).equals(itemVal);
                }
                if(equals)
                    return i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     *
     * @param fieldName polje u json-u
     * @param val vrednost koju hoce da pronadje
     * @return -1 ako ne pronadje
     */
    public int findItemPosition(String fieldName, String val){
        try {
            // Returns the first match only. An item without fieldName throws, which ends the
            // search with -1 even if a later item would match.
            for(int i = 0; i < _items.size(); i++){
                JSONObject item = _items.get(i);
                if(item.getString(fieldName).equals(val)){
                    return  i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Same search as findItemPosition(String, String), but returns the object, or null.
     */
    public JSONObject getItem(String fieldName, String val){
        try {
            for(int i = 0; i < _items.size(); i++){
                JSONObject item = _items.get(i);
                if(item.getString(fieldName).equals(val)){
                    return  item;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     *
     * @param spinner u koji poziciju hoce da postavi
     * @param jsonField Polje u json objektu
     * @param val vrednost
     */
    public static void setSifSpinnerPosition(Spinner spinner, String jsonField, String val){
        if(val != null && jsonField != null){
            // The spinner's adapter must be an AdptJSONSimple, or the cast throws.
            AdptJSONSimple adpt = (AdptJSONSimple) spinner.getAdapter();
            int pos = adpt.findItemPosition(jsonField, val);
            // When nothing matches, the current selection is left unchanged.
            if(pos >= 0)
                spinner.setSelection(pos, true);
        }
    }
}
