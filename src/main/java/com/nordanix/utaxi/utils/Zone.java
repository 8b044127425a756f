/*
 * Tracks which stored zone a vehicle's location falls in and drives that zone's status from
 * successive location fixes. The constructor loads the zones once through ZoneList. After that,
 * onLocChanged matches each fix against them: it sets currZona while the vehicle is STA_SLOBODAN,
 * and while it is STA_NASTAJALISTU it counts fixes outside currZona before setting ST_ODJAVA. A
 * separate _zonaZaPovratak is saved or picked by location and later checked by startZonaPovratak.
 * Results reach the caller only through ZoneListener, so setZoneListener must be called before
 * events are wanted.
 */
package com.nordanix.utaxi.utils;

import android.os.Bundle;

import com.belrirex.glib.GLog;
import com.nordanix.utaxi.db.DBHelper;
import com.nordanix.utaxi.db.TBStaVozila;
import com.nordanix.utaxi.db.TBStajalista;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Zone {
    public final String TAG = "Zone";

    public static final String KEY_ZONE = "zone";
    public static final String KEY_ZONE_BR = "zone_broj";
    public static final String KEY_ZONE_IME = "zone_ime";
    /**
     * Reset to BR_TACAKA_IZVAN_ZONE_PRE_ODJAVE whenever a zone is entered, so the initial 3 only
     * applies to fixes that arrive before the first such reset.
     */
    private int _countDownzaOdjavuIzZone = 3;
    private final int BR_TACAKA_IZVAN_ZONE_PRE_ODJAVE = 2;
    /**
     * Starts as an undefined Zona rather than null, and the shown code only ever replaces it with
     * another Zona, so callers test isUndefined instead of null.
     */
    public Zona currZona = new Zona();
    private Zona _zonaZaPovratak = null;
    /**
     * Zones matched by the latest fix other than currZona, sent to the listener through getBundle
     * when more than one zone matched.
     */
    private ArrayList<Zona> _currZoneList = new ArrayList<>();
    private ZoneList _zoneList;

    protected ZoneListener _lsOnChange = null;

    public Zone(DBHelper mDB){
        TBStajalista tbStajalista = new TBStajalista(mDB);
        try {
            _zoneList = new ZoneList(null);
            ArrayList<JSONObject> jso = tbStajalista.getAllWithReons();
            _zoneList = new ZoneList(jso);
        } catch (JSONException e) {
            // On a parse failure _zoneList stays the empty list made first, so no location is in
            // a zone.
            e.printStackTrace();
        }
    }

    public void setZoneListener(ZoneListener l){
        _lsOnChange = l;
    }

    public  void onLocChanged(double lat, double lon, int statusVozila){
        GLog.i(TAG, " onLocChanged "+lat+","+lon+" statusVozila: "+statusVozila);

        // Fixes in any other vehicle status are ignored entirely, including the zone-list check at
        // the end.
        if(statusVozila == TBStaVozila.STA_SLOBODAN || statusVozila == TBStaVozila.STA_NASTAJALISTU) {
            ArrayList<Zona> tmpZoneList = _zoneList.getZonesForLoc(lat, lon);
            GLog.i(TAG, " tmpZoneList size = " + tmpZoneList.size());

            if (tmpZoneList.size() > 0) {

                if (statusVozila == TBStaVozila.STA_SLOBODAN) {
                    // With overlapping zones the first match wins, so the order of the loaded list
                    // decides which zone becomes current.
                    currZona = new Zona(tmpZoneList.get(0));
                    GLog.i(TAG, " lokacija u zoni (" + currZona.getBroj() + ")" + currZona.getIme());
                    // The callback reads the currZona field when it fires, so it reports whichever
                    // zone is current at that moment.
                    currZona.setOnZonaChangedListener(new Zona.ZonaChangedListener() {
                        @Override
                        public void onZonaChanged() {
                            if (_lsOnChange != null)
                                _lsOnChange.onZonaChanged(currZona);
                        }
                    });
                    currZona.setStatus(Stajaliste.ST_PRIJAVA);
                    _countDownzaOdjavuIzZone = BR_TACAKA_IZVAN_ZONE_PRE_ODJAVE;
                } else if (statusVozila == TBStaVozila.STA_NASTAJALISTU) {
                    if (!currZona.locationIsWithinBounds(lat, lon)) {  //ako sam napustio zonu prijave, pocinje odbrojavanje za odjavu
                        // After entry the count is 2: the first outside fix gives 1 and the second
                        // gives 0, which sets ST_ODJAVA. Any inside fix in between resets it to 2.
                        // Further outside fixes keep lowering it and repeat setStatus.
                        _countDownzaOdjavuIzZone--;
                        GLog.i(TAG, " lokacija izvan trenutne zone (" + currZona.getBroj() + ")" + currZona.getIme() + ", cdt: " + _countDownzaOdjavuIzZone);
                        if (_countDownzaOdjavuIzZone <= 0) {
                            currZona.setStatus(Stajaliste.ST_ODJAVA);
                        }
                    }else{
                        _countDownzaOdjavuIzZone = BR_TACAKA_IZVAN_ZONE_PRE_ODJAVE; //	dok je unutar zone, cdt se resetuje
                    }
                }

            } else {
                GLog.i(TAG, "Nije pronadjena nijedna zona sa zadatim koordinatama!, currZona " + currZona.getIme());
                // With no zone matched, the countdown runs in either accepted status, but only
                // when a zone is current.
                if (!currZona.isUndefined()) {
                    _countDownzaOdjavuIzZone--;
                    GLog.i(TAG, " lokacija izvan trenutne zone (" + currZona.getBroj() + ")" + currZona.getIme() + ", cdt: " + _countDownzaOdjavuIzZone);
                    if (_countDownzaOdjavuIzZone <= 0) {
                        currZona.setStatus(Stajaliste.ST_ODJAVA);
                    }
                }
            }
            checkMultipleZones(tmpZoneList);
        }
    }

    /**
     * With more than one match, it drops the entry equal to currZona from the passed list itself,
     * keeps the rest and asks the listener to show them. With zero or one match the list is
     * replaced and hidden, except when the stored list holds one zone other than currZona. For
     * example, if the list is [5] and currZona is 3, a fix matching only 3 leaves [5] shown.
     */
    private void checkMultipleZones(ArrayList<Zona> zoneList){
        if(zoneList.size() > 1) {
            for(int i= 0;i<zoneList.size();i++){
                if(zoneList.get(i).getBroj() == currZona.getBroj()){
                    // The break right after remove prevents the loop from reading past the shifted
                    // indexes.
                    zoneList.remove(i);
                    break;
                }
            }


            _currZoneList = zoneList;
            if(_lsOnChange!=null)_lsOnChange.onShowZoneList(getBundle());
        }else{
            if(_currZoneList.size() == 1){
                if(currZona.getBroj() == _currZoneList.get(0).getBroj()){
                    _currZoneList = zoneList;
                    if(_lsOnChange!=null)_lsOnChange.onHideZoneList();
                }
            }else{
                _currZoneList = zoneList;
                if(_lsOnChange!=null)_lsOnChange.onHideZoneList();
            }
        }
    }

    /**
     * Combines currZona's own entries, if it is defined, with a KEY_ZONE_IME list of "broj ime"
     * strings; for broj 4 and ime "A" the entry is "4 A".
     */
    public Bundle getBundle(){
        Bundle b = new Bundle();
        if(currZona != null && !currZona.isUndefined()) {
            b.putAll(currZona.getBundle());
        }
        if(_currZoneList != null && _currZoneList.size()>0){
            ArrayList<String> zImena = new ArrayList<>();
            int len = _currZoneList.size();
            for(int i=0;i<len;i++){
                zImena.add(_currZoneList.get(i).getBroj() +" "+ _currZoneList.get(i).getIme());
            }
            b.putStringArrayList(KEY_ZONE_IME, zImena);
        }

        return  b;
    }

    public void removeCurrZone(){
        GLog.i(TAG, "removeCurrZone");

        // The new undefined Zona has no change callback, so the listener is told directly.
        currZona = new Zona();
        if(_lsOnChange!=null) _lsOnChange.onZonaChanged(currZona);
    }

    public void prijaviUZonu(int broj, int rbr){
        GLog.i(TAG, "prijaviUZonu "+broj+","+rbr);
        // Returns null when broj is not among the loaded zones.
        Zona tmpZ = _zoneList.getByBroj(broj);
        currZona = new Zona(tmpZ);
        currZona.setOnZonaChangedListener(new Zona.ZonaChangedListener() {
            @Override
            public void onZonaChanged() {
                if(_lsOnChange != null){
                    _lsOnChange.onZonaChanged(currZona);
                }
            }
        });
        // The callback and rbr are set before setStatus, so the zone is fully set up by the time
        // its status changes.
        currZona.setRbr(rbr);
        currZona.setStatus(Stajaliste.ST_NA_STAJALISTU);
    }

    public void saveZonaZaPovratak(){
        GLog.i(TAG, "saveZonaZaPovratak");
        // A snapshot of currZona as it is at call time; later changes to currZona do not reach it.
        _zonaZaPovratak = new Zona(currZona);
    }

    public void setCurrZoneAsPovratakZone(double lat, double lon){
        GLog.i(TAG, "setCurrZoneAsPovratakZone");
        // If no zone matches, any previously saved zone is kept.
        ArrayList<Zona> tmpZoneList = _zoneList.getZonesForLoc(lat,lon);
        if(tmpZoneList.size() > 0) {
            _zonaZaPovratak = new Zona(tmpZoneList.get(0));
        }else{
            GLog.w(TAG, "setCurrZoneAsPovratakZone - Vozilo nije ni u jednoj zoni za povratak!");
        }
    }

    public boolean startZonaPovratak(double lat, double lon){
        // Returns true only when a defined saved zone contains the location, after marking it with
        // setLer and ST_PRIJAVA.
        if(_zonaZaPovratak != null && !_zonaZaPovratak.isUndefined()) {
            GLog.i(TAG, "startZonaPovratak (" + _zonaZaPovratak.getBroj() + ")" + _zonaZaPovratak.getIme());
            if (_zonaZaPovratak.locationIsWithinBounds(lat, lon)) {
                _zonaZaPovratak.setLer(true);
                _zonaZaPovratak.setStatus(Stajaliste.ST_PRIJAVA);
                if(null != _lsOnChange) {
                    _lsOnChange.onZonaPovratakOK(_zonaZaPovratak);
                    // The saved zone is cleared only when a listener received it; without one it
                    // stays, and a later call can succeed again.
                    _zonaZaPovratak = null;
                }
                return true;
            }else{
                GLog.w(TAG, "startZonaPovratak - Vozilo nije u zoni za povratak!");
                return false;
            }
        }
        return false;
    }

    public Zona getZonaZaPovratak(){
        return _zonaZaPovratak;
    }

    public void  resetZonaZaPovratak(){
        _zonaZaPovratak = null;
    }

    public boolean prijavljenuZonu(){
        // ST_PRIJAVA, which onLocChanged sets, does not count here; only ST_NA_STAJALISTU or
        // ST_POVRATAK on a defined zone do.
        return !currZona.isUndefined() && (currZona.getStatus() == Stajaliste.ST_NA_STAJALISTU || currZona.getStatus() == Stajaliste.ST_POVRATAK);
    }

    public String getZonaIme(int broj){
        Zona z = _zoneList.getByBroj(broj);
        if(null != z){
            return z.getIme();
        }else{
            // An unknown broj yields an empty name rather than null.
            return "";
        }
    }

    /****  INTERFACE  ****/
    public interface ZoneListener {
        void onZonaPovratakOK(Zona z);
        void onZonaChanged(Zona z);
        /**
         * Receives the result of getBundle, including the KEY_ZONE_IME list.
         */
        void onShowZoneList(Bundle b);
        void onHideZoneList();
    }

    /****  OBJEKTI KLASE  ****/

    class ZoneList {
        /**
         * Keeps the order of the loaded rows, which decides which overlapping zone wins.
         */
        private final ArrayList<Zona> _zone = new ArrayList<>();

        public ZoneList(ArrayList<JSONObject> jso) throws JSONException {
            if(jso != null){
                int len = jso.size();
                for(int i=0;i<len; i++){
                    _zone.add(new Zona(jso.get(i)));
                }
            }
        }

        /**
         * A linear scan that returns a new list on each call, so callers may change it, as
         * checkMultipleZones does.
         */
        public ArrayList<Zona> getZonesForLoc(double lat, double lon){
            ArrayList<Zona> tmpList = new ArrayList<>();
            int len = _zone.size();
            for(int i=0; i<len; i++){
                Zona tmpZ = _zone.get(i);
                if(tmpZ.locationIsWithinBounds(lat, lon)){
                    tmpList.add(tmpZ);
                }
            }
            return tmpList;
        }

        public Zona getByBroj(int broj){
            if(_zone != null) {
                for (Zona z : _zone) {
                    // If two zones share a broj, only the first is ever returned.
                    if (z.getBroj() == broj) {
                        return z;
                    }
                }
            }
            return null;
        }
    }
}
