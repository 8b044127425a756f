/*
 * Describes a named, numbered zone whose boundary polygon is built from the tb_rejoni lat/lng
 * points. It also holds a mutable status, an ordinal (rbr) and a ler flag. The no-argument
 * constructor creates an undefined zone marked by UNKNOW_ZONE_BR; such a zone is never inside
 * bounds, never changes status and never matches a list. Status changes notify a single
 * ZonaChangedListener.
 */
package com.nordanix.utaxi.utils;

import android.os.Bundle;

import com.belrirex.glib.GLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Zona {

	public static final String TAG = "Zona";

    /**
     * Sentinel number for an undefined zone, checked before any use of the polygon because that
     * zone has none.
     */
    private final static int UNKNOW_ZONE_BR = -1000;

	protected ZonaChangedListener _lsOnChange = null;
	public void setOnZonaChangedListener(ZonaChangedListener lsn) { _lsOnChange = lsn; }
	
	
	private final int _broj;

	
	private final String _ime;

    
    private int _status = -1;
    private int _rbr = -1;

	
	private final PolygonTest _polygonTest;

    private boolean _ler = false;

	public boolean locationIsWithinBounds(double pointLatitude, double pointLongitude) {
		// The sentinel check comes first, so the null polygon of an undefined zone is never
		// touched; only a result of 1 counts as inside.
		return _broj != UNKNOW_ZONE_BR && _polygonTest.PointIsWithinBounds(pointLatitude, pointLongitude) == 1;
	}

	public Zona() {
		_broj = UNKNOW_ZONE_BR;
		_ime = "undefined";
		_polygonTest = null;
	}

	/**
	 * Copies the number, the name and the same PolygonTest reference; status, rbr, the ler flag
	 * and the listener start at their defaults.
	 */
	public Zona(Zona z) {
		_broj = z.getBroj();
		_ime = z.getIme();
		_polygonTest = z.getPolygonTest();
	}

	public Zona(JSONObject jobj) throws JSONException {
		_broj = jobj.getInt("broj");
		_ime = jobj.getString("ime");

        // Points are taken in array order, and missing keys throw JSONException to the caller.
        JSONArray rejoni = jobj.getJSONArray("tb_rejoni");
        LatLng[] ll = new LatLng[rejoni.length()];
        for (int i = 0; i < ll.length; i++) {
            final JSONObject rejon = rejoni.getJSONObject(i);
            ll[i] = new LatLng(rejon.getDouble("lat"), rejon.getDouble("lng"));
        }
		_polygonTest = new PolygonTest(ll);
	}

	public int getBroj() {
		return _broj;
	}

    public String getIme() {
		return _ime;
	}
    public PolygonTest getPolygonTest() { return _polygonTest; }

    /**
     * postavlja sta_status za zonu
     */
    public void setStatus(int newStatus) {
        GLog.i(TAG, "setStatus " + _status + "->" + newStatus + " za zonu (" + _broj + ")" + _ime);

        // status neinicijalizovane zone se ne menja
        if (_broj != UNKNOW_ZONE_BR && _status != newStatus) {
            _status = newStatus;
            if (_lsOnChange != null)
                _lsOnChange.onZonaChanged();
        }
    }

    public int getStatus() {
        return _status;
    }

    public interface ZonaChangedListener {
        public void onZonaChanged();
    }

    /**
     * @param zone - lista zona u kojima se potencijalno nalazi konkretna zona
     */
    public boolean isInZoneList(ArrayList<Zona> zone) {
        if (_broj == UNKNOW_ZONE_BR)
            return false; // nepoznata zona nikad nije u listi odabranih
        // Matches by zone number only, so a copy counts as the same zone.
        for (Zona z : zone) {
            if (z.getBroj() == _broj)
                return true;
        }
        return false;
    }

    /**
     * true ukoliko zona nije inicijalizovana
     */
    public boolean isUndefined() {
        return _broj == UNKNOW_ZONE_BR;
    }

    public int getRbr() {
        return _rbr;
    }

    public void setRbr(int rbr) {
        _rbr = rbr;
    }

    /**
     * Keys follow the JSON names, with the status stored under sta_status; the polygon and the ler
     * flag are left out.
     */
    public Bundle getBundle() {
        Bundle b = new Bundle();
        b.putInt("broj", _broj);
        b.putString("ime", _ime);
        b.putInt("sta_status", _status);

        b.putInt("rbr", _rbr);

        return b;
    }

    public boolean getLer() {
        return _ler;
    }

    public void setLer(boolean ler) {
        _ler = ler;
    }
}
