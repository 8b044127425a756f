/*
 * Keeps the driver's login state in memory as a JSON object and copies it to the app's shared
 * preferences, opened in multi-process mode, so it outlasts a restart. loadFromPref rebuilds the
 * in-memory object from the stored keys. setNewLogin and setIdVozaca change only memory, and
 * saveLogin then writes the values back and marks the session active. resetLoginData and setLogout
 * clear the state again. setInfo stores the vehicle record; its "opcije" string of '0'/'1' flags
 * feeds the option getters and isVoziloSupportOpcije.
 */
package com.nordanix.utaxi.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordanix.utaxi.GLO;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginData {
    public static String TAG = "LoginData";
    private JSONObject _jsoData = new JSONObject();
    /**
     * One character per option flag, all off by default. setInfo may replace it with a string of
     * any length, and isVoziloSupportOpcije only matches a request of exactly this length.
     */
    private String _opcije = "00000000000000000000000000000000";

    public static String KEY_SIFRA = "sifra";
    public static String KEY_IDVOZILA = "id_vozila";
    public static String KEY_IDVOZACA = "id_vozaca";
    public static String KEY_INFO = "info";

    /**
     * Each option getter returns the character's code, not a digit, so '0' gives 48 and '1' gives
     * 49. The positions are 1, 2, 4, 3 and 6, not in getter order. A shorter string from setInfo
     * makes charAt throw.
     */
    public int getKaravan(){
        return _opcije.charAt(1);
    }
    public int getLjubimci(){
        return _opcije.charAt(2);
    }
    public int getDostava(){
        return _opcije.charAt(4);
    }
    public int getKablovi(){
        return _opcije.charAt(3);
    }
    public int getPasos(){
        return _opcije.charAt(6);
    }



    /**
     * Holds the value of the "aktivan" preference: loadFromPref reads it, saveLogin sets it, and
     * resetLoginData and setLogout clear it.
     */
    private boolean _loged = false;

    public LoginData(){

    }

    /**
     * Sets both ids to "-1" and the password to "" in memory and in preferences, and clears the
     * active flag. KEY_INFO and _opcije are left as they were. apply writes the preferences in the
     * background.
     */
    public void resetLoginData(Context context) {
        try {
            _jsoData.put(KEY_IDVOZACA, "-1");
            _jsoData.put(KEY_IDVOZILA, "-1");
            _jsoData.put(KEY_SIFRA, "");
            SharedPreferences prefs = context.getSharedPreferences(GLO.SHARED_PREF_NAME,
                    Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("vozac", "-1");
            editor.putString("vozilo", "-1");
            editor.putString("sif", "");
            editor.putBoolean("aktivan", false);

            _loged = false;

            editor.apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Clears only the active flag; the ids and password stay stored, so a later loadFromPref still
     * finds them. commit writes synchronously, unlike the apply calls elsewhere.
     */
    public void setLogout(Context context){
        SharedPreferences prefs =  context.getSharedPreferences(GLO.SHARED_PREF_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("aktivan", false);
        editor.commit();
        _loged = false;
    }
    public boolean isLoged() {
        return _loged;

    }
    public void setInfo(JSONObject info) {
        try {
            _jsoData.put(KEY_INFO, info);
            // Throws JSONException if info has no "opcije". In that case KEY_INFO is already
            // stored but _opcije keeps its previous value. A null info (no such vehicle row)
            // removes KEY_INFO and also keeps _opcije.
            if (info != null)
                this._opcije = info.getString("opcije");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * isNull is true both when the key is missing and when it holds JSON null, so a null info from
     * setInfo counts as no info.
     */
    public boolean hasInfo() {
        return (!_jsoData.isNull(KEY_INFO));
    }
    public String getTitleStr() {
        String title = "";
        try {
            // The title needs both a login and a vehicle record; a record without "interni_broj"
            // throws, which is caught, and the title stays empty.
            if (isLoged() && !_jsoData.isNull(KEY_INFO))
                title = "Vozilo broj " + _jsoData.getJSONObject(KEY_INFO).getInt("interni_broj");
            else
                title = "";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return title;
    }
    /**
     * Replaces the whole object, so any info stored by setInfo is dropped and hasInfo turns false
     * until setInfo runs again. Missing preferences load as "" ids.
     */
    public void loadFromPref(Context context) {
        this._jsoData = new JSONObject();
        SharedPreferences prefs = context.getSharedPreferences(GLO.SHARED_PREF_NAME, Context.MODE_MULTI_PROCESS);
        try {
            _jsoData.put(KEY_IDVOZACA, prefs.getString("vozac", ""));
            _jsoData.put(KEY_IDVOZILA, prefs.getString("vozilo", ""));
            _jsoData.put(KEY_SIFRA, prefs.getString("sif", ""));
            this._loged = prefs.getBoolean("aktivan", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getIDVozaca(){
        if (_jsoData.has(KEY_IDVOZACA))
            try {
                return _jsoData.getString(KEY_IDVOZACA);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return "";
    }
    /**
     * getInt parses a stored numeric string, so "-1" gives -1 and "12" gives 12. The "" that
     * loadFromPref stores for an absent key fails to parse, the exception is caught, and -1 is
     * returned.
     */
    public int getIDVozacaInt(){
        if (_jsoData.has(KEY_IDVOZACA))
            try {
                return _jsoData.getInt(KEY_IDVOZACA);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return -1;
    }
    public String getIDVozila(){
        if (_jsoData.has(KEY_IDVOZILA))
            try {
                return _jsoData.getString(KEY_IDVOZILA);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return "";
    }
    public int getIDVozilaInt(){
        if (_jsoData.has(KEY_IDVOZILA))
            try {
                return _jsoData.getInt(KEY_IDVOZILA);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return -1;
    }
    /**
     * Unlike the id getters, this checks isNull, so a key holding JSON null also yields "".
     */
    public String getSifra(){
        if(!_jsoData.isNull(KEY_SIFRA))
            try {
                return _jsoData.getString(KEY_SIFRA);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return "";
    }

    /**
     * Changes memory only; the new values reach preferences when saveLogin runs.
     */
    public void setNewLogin(String idVozila, String sifra) {
        try {
            _jsoData.put(KEY_IDVOZILA,idVozila);
            _jsoData.put(KEY_SIFRA,sifra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setIdVozaca(String idVozaca) {
        try {
            _jsoData.put(KEY_IDVOZACA,idVozaca);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void saveLogin(Context context){
        this._loged = true;
        try {
            SharedPreferences prefs = context.getSharedPreferences(GLO.SHARED_PREF_NAME,
                    Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = prefs.edit();
            // A password or driver id never put reads as empty, so the active flag is written
            // in any case.
            if(!getSifra().isEmpty()){
                // optString yields "" for a missing driver id without throwing. getString throws
                // when no vehicle id is present, and the catch then skips apply, so nothing from
                // this call is written.
                editor.putString("vozac", _jsoData.optString(KEY_IDVOZACA));
                editor.putString("vozilo", _jsoData.getString(KEY_IDVOZILA));
                editor.putString("sif", _jsoData.getString(KEY_SIFRA));
            }
            editor.putBoolean("aktivan", this._loged);
            // Epoch milliseconds, read back by getLastLoginTime.
            editor.putLong("login_time", Calendar.getInstance().getTimeInMillis());
            editor.apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * A vehicle id that getInt cannot parse leaves the default "not logged in" text.
     */
    public String getDebugInfo(){
        String s = "Vozilo nije ulogovano";
        if(this._loged){
            try {
                if(_jsoData != null)
                    s = ("Logovan kao vozilo id: " + _jsoData.getInt(KEY_IDVOZILA));
            } catch (JSONException e) {
            }
        }
        return s;
    }
    /**
     * Vraca datum poslednjeg logovanja.
     * @return vraca -1 ako nikad nije logovan, ili datum u Long formatu
     */
    public static Long getLastLoginTime(Context context){
        SharedPreferences prefs = context.getSharedPreferences(GLO.SHARED_PREF_NAME,
                Context.MODE_MULTI_PROCESS);
        // -1 until saveLogin has written a login time at least once.
        return prefs.getLong("login_time", -1);
    }

    /**
     * A request passes when every '1' in it lines up with a non-'0' flag. For example, with flags
     * "0110…", the request "0100…" passes, but "1000…" fails at position 0. Any length mismatch
     * returns false.
     */
    public boolean isVoziloSupportOpcije(String s) {
        boolean res = false;
        //string moraju biti iste duzine
        if(_opcije.length() == s.length()){
            res = true;
            //provera svakog karaktera pojedinacno
            for(int i = 0; i < s.length(); i++){
                if(s.charAt(i) == '1')
                    if(_opcije.charAt(i) == '0')
                        res = false;
            }
        }
        return res;
    }
}
