/*
 * Tracks one taxi ride built from a server JSON object, holding its status, confirmation state,
 * fare amount, tariff, travelled distance, start and stop times, and its own Ler instance. Every
 * ride status change goes through setStatusVoznje, which logs and notifies the single
 * VoznjaChangedListener. Taximeter, ler and confirmation events all end up in that method. For
 * rides that are not live, the object registers itself as the Ler listener, forwards ler callbacks
 * and maps ler status codes to ride statuses. nastaviVoznju restores state from the stored JSON
 * and, for non-live rides still accepted or at the address, rebuilds the ler through nastaviLer.
 */
package com.nordanix.utaxi.utils;

import android.content.Context;

import com.belrirex.glib.GLog;
import com.nordanix.utaxi.GLO;
import com.nordanix.utaxi.R;
import com.nordanix.utaxi.db.TBStaVoznje;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Voznja implements Ler.LerStatusChangedListener {

	public static final String TAG = "Voznja";

	public static final int PT_NEPOTVRDJENA = 0;
	public static final int PT_POTVRDJENA = 1;
	public static final int PT_OTKAZANA = 2;

	/**
	 * Fixed at construction; it decides whether ler events are received and how the start address
	 * and restore behave.
	 */
	private final boolean _zivaVoznja;

	/**
	 * Source for most getters; when null, the JSON getters fall back to defaults (0, -1 or an
	 * empty string).
	 */
	private JSONObject _jsoVoznja = null;
	private long _localDBId = -1;

	/**
	 * Stays -1 until a status is set; the values are TBStaVoznje constants.
	 */
	private int _statusVoznje = -1;
	private int _potvrda = PT_NEPOTVRDJENA;

	private final Ler _ler = new Ler();

	private double _iznos = 0;
	private String _tarifa = "";

	private long _distanca = 0;
	private Date _vremePrihvatanja;
	private Date _vremeStart;
	private Date _vremeStop;

	public interface VoznjaChangedListener {
		void onStatusVoznjeChanged(int new_status);

		void onIznosChanged(double new_iznos);

		void onTarifaChanged(String new_tarifa);

		void onLerStatusChanged(Ler ler);

		void onLerTimeTick(int vreme);

		void onLerTimeOut();
	}

	protected VoznjaChangedListener _lsOnChange = null;

	public Voznja(Context ctx, JSONObject jsoVoznja, boolean zivaVoznja) {
		this._zivaVoznja = zivaVoznja;
		_jsoVoznja = jsoVoznja;
		// Only non-live rides receive ler callbacks. A live ride's ler has no listener, so
		// onLerStatusChanged and the tick and timeout forwards never fire for it.
		if (!_zivaVoznja)
			_ler.setOnChangeListener(this);
		else
			_ler.setOnChangeListener(null);

		_ctx = ctx;
	}

	public boolean isZiva() {
		return _zivaVoznja;
	}

	public int getStatus() {
		return _statusVoznje;
	}

	/**
	 * Ler status 10 is set before the ride becomes SV_PRIHVACENA; 10 has no branch in
	 * onLerStatusChanged, so the status set here is the one the listener sees last.
	 */
	public void startLer(int licVreme, Date pocetakLera, String adresaPocetka) {
		_ler.resetLer(licVreme, pocetakLera, adresaPocetka);
		_ler.setStatus(10);
		setStatusVoznje(TBStaVoznje.SV_PRIHVACENA);

	}

	/**
	 * Notifies on every call, even when the status is unchanged, unlike setTarifa.
	 */
	public void setStatusVoznje(int status) {
		_statusVoznje = status;
		GLog.i(TAG, "Voznja setStatus " + _statusVoznje);
		if (_lsOnChange != null)
			_lsOnChange.onStatusVoznjeChanged(_statusVoznje);
	}

	public void setOnChangeListener(VoznjaChangedListener lsn) {
		_lsOnChange = lsn;
	}

	public int getLicVreme() {
		int vreme = 0;
		try {
			if (_jsoVoznja != null)
				vreme = _jsoVoznja.getInt("licitirano_vreme");
		} catch (JSONException e) {
		}
		return vreme;
	}

	public String getOpis() {
		String opis = "";
		try {
			if (_jsoVoznja != null && !_jsoVoznja.isNull("opis"))
				opis = _jsoVoznja.getString("opis");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return opis;
	}

	public void taximetarStop(double iznos) {
		_iznos = iznos;
		_vremeStop = Calendar.getInstance().getTime();
		setStatusVoznje(TBStaVoznje.SV_ZAVRSENA); // isto notifikuje UI
	}

	public void taximetarStarted(String tarifa, double iznos) {
		_vremeStart = Calendar.getInstance().getTime();
		_tarifa = tarifa;
		_iznos = iznos;
		// Ler status 100 has no mapping in onLerStatusChanged, so the ride status comes only from
		// the following SV_STARTOVANA call.
		this.setLerStatus(100);
		setStatusVoznje(TBStaVoznje.SV_STARTOVANA);
	}

	public double getIznos() {
		return _iznos;
	}

	public Date getVremeStart() {
		return _vremeStart;
	}

	public Date getVremeStop() {
		return _vremeStop;
	}

	public long getRemoteID() {
		if (_jsoVoznja != null)
			try {
				return _jsoVoznja.getLong("id");
			} catch (JSONException e) {
			}

		return -1;
	}

	public void setLerStatus(int status) {
		_ler.setStatus(status);
	}

	/**
	 * Repeated values are ignored. A change to PT_OTKAZANA pushes ler status 101, which
	 * onLerStatusChanged turns into SV_LER for non-live rides.
	 */
	public void setPotvrdjena(int ptPotvrdjena) {
		if (!(_potvrda == ptPotvrdjena)) {
			_potvrda = ptPotvrdjena;

			if (_potvrda == PT_OTKAZANA)
				setLerStatus(101);
		}

	}

	public int getPotvrdjena() {
		return _potvrda;
	}

	public boolean nemaVremeStizanja() {
		// True when the ler has an empty arrival time string.
		return _ler.getVremeStizanja().isEmpty();
	}

	public String getTarifa() {
		return _tarifa;
	}

	public void setTarifa(String new_tarifa) {
		if (!_tarifa.equals(new_tarifa)) {
			_tarifa = new_tarifa;
			if (_lsOnChange != null)
				_lsOnChange.onTarifaChanged(_tarifa);
		}

	}

	public double getStartLat() {
		double lat = 0;
		if (_jsoVoznja != null && _jsoVoznja.isNull("lat_start") == false)
			try {
				lat = _jsoVoznja.getDouble("lat_start");
			} catch (JSONException e) {
				GLog.e(TAG, "" + e.getLocalizedMessage());
			}
		return lat;
	}

	public double getStartLng() {
		double lng = 0;
		if (_jsoVoznja != null && _jsoVoznja.isNull("lng_start") == false)
			try {
				lng = _jsoVoznja.getDouble("lng_start");
			} catch (JSONException e) {
				GLog.e(TAG, "" + e.getLocalizedMessage());
			}
		return lng;
	}

	public String getStartAdresa() {
		String adresa = "";
		if (_jsoVoznja != null && _jsoVoznja.isNull("adresa_start") == false)
			try {
				adresa = _jsoVoznja.getString("adresa_start");
			} catch (JSONException e) {
				GLog.e(TAG, "" + e.getLocalizedMessage());
			}

		// For a live ride the JSON address is ignored and a resource string is returned instead.
		return _zivaVoznja ? _ctx.getString(R.string.kritZiv) : adresa;
	}

	/**
	 * Unlike setTarifa, notifies even when the amount is the same.
	 */
	public void setIznos(double iznos) {
		_iznos = iznos;
		if (_lsOnChange != null)
			_lsOnChange.onIznosChanged(_iznos);
	}

	/** nastavlja voznju na osnovu sacuvanih podataka iz _jsoVoznja */
	public void nastaviVoznju() {

		GLog.i(TAG, "nastaviVoznju: " + getDebugInfo() + " \n jsoVoznja: " + _jsoVoznja);

		try {
			// Requires _jsoVoznja to be set. A missing status_voznje or potvrda key throws and
			// skips every later step, leaving only the fields read before it restored.
			int status_voznje = _jsoVoznja.getInt("status_voznje");
			setStatusVoznje(status_voznje);

			// iznos
			if (!_jsoVoznja.isNull("iznos"))
				_iznos = _jsoVoznja.getDouble("iznos");

			_potvrda = _jsoVoznja.getInt("potvrda");

			if (!_jsoVoznja.isNull("distanca"))
				_distanca = _jsoVoznja.getInt("distanca");

			// Non-live rides in any other status leave the ler untouched.
			if (!isZiva()) {
				// ukoliko je posrednicka voznja treba nastaviti ler
				if (status_voznje == TBStaVoznje.SV_PRIHVACENA || status_voznje == TBStaVoznje.SV_NAADRESI)
					nastaviLer(status_voznje);

			} else {
				// Defaults to now and is overwritten by vreme_stizanja when that value is present
				// and parses, so a parse failure keeps the current time.
				_vremeStart = Calendar.getInstance().getTime();
				if (!_jsoVoznja.isNull("vreme_stizanja")) {
					try {
						_vremeStart = GLO.jsoDateFormat.parse(_jsoVoznja.getString("vreme_stizanja"));
					} catch (Exception e) {
						GLog.e(TAG, "Ziva voznja, greska pri parsiranju COL_VREME_STIZANJA " + e.getMessage());
					}
				}
			}
		} catch (JSONException e) {
			GLog.e(TAG, "nastaviVoznju JSONException " + e.getMessage());
		}
	}

	private void nastaviLer(int status) {
		GLog.i(TAG, "nastaviLer status " + status);

		// Falls back to the current time when vreme_prihvatanja is missing or does not parse.
		Date pocetakLera = Calendar.getInstance().getTime();
		if (!_jsoVoznja.isNull("vreme_prihvatanja")) {
			try {
				pocetakLera = GLO.jsoDateFormat.parse(_jsoVoznja.getString("vreme_prihvatanja"));
			} catch (Exception e) {
				GLog.e(TAG, "greska pri parsiranju COL_VREME_PRIHVATANJA " + e.getMessage());
			}
		}
		// getStartAdresa returns the JSON address here, because nastaviLer runs only for non-live
		// rides.
		_ler.resetLer(getLicVreme(), pocetakLera, getStartAdresa());

		if (status == TBStaVoznje.SV_PRIHVACENA) {
			_ler.setStatus(10);

			// Repeats the status already set in nastaviVoznju, so the listener is told twice.
			setStatusVoznje(status);
		} else if (status == TBStaVoznje.SV_NAADRESI) {
			// pokrece se ler na osnovu vremena iz baze

			Date vremeStizanja = null;
			if (!_jsoVoznja.isNull("vreme_stizanja")) {
				try {
					vremeStizanja = GLO.ts_format.parse(_jsoVoznja.getString("vreme_stizanja"));
				} catch (Exception e) {
					GLog.e(TAG, "greska pri parsiranju COL_VREME_PRIHVATANJA " + e.getMessage());
				}
			}

			// Without a stored arrival time the ler goes straight to 20, which maps to
			// SV_NAADRESI. Otherwise the ler resumes counting from that time.
			if (vremeStizanja == null)
				_ler.setStatus(20);
			else
				_ler.nastaviLerCount(vremeStizanja);
		}

	}

	public String getDebugInfo() {
		String info = "- Status voznje " + _statusVoznje + ", potvrdjena " + _potvrda + ", iznos " + _iznos + ", tarifa " + _tarifa;

		if (_vremeStart != null)
			info += "\n     vreme start " + _vremeStart.toString() + ", predjena distanca " + getDistanca();
		if (_vremeStop != null)
			info += "\n     vreme stop " + _vremeStop.toString();

		if (isZiva())
			info += "\n     Ziva voznja, nema dodatnih informacija.";
		else {
			// Needs _jsoVoznja to be non-null for non-live rides.
			info += "\n     Nije ziva voznja, podaci sa servera : \n" + _jsoVoznja.toString();
			info += "\n   - Ler status: " + _ler.getDebugInfo();
		}

		return info;
	}

	/**
	 * Replaces the JSON as a whole; later getters and nastaviVoznju read from jobj.
	 */
	public void setZivaVoznjaData(JSONObject jobj, long localDBId) {
		_localDBId = localDBId;
		_jsoVoznja = jobj;
	}

	public long getLocalDBId() {
		return _localDBId;
	}

	public void setRemoteID(long remoteId) {
		if (_jsoVoznja != null)
			try {
				_jsoVoznja.put("id", remoteId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}

	public int getKriterijum() {
		int kriterijum = -1;
		if (_jsoVoznja != null)
			try {
				kriterijum = _jsoVoznja.getInt("kriterijum");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return kriterijum;
	}

	// LER

	private Context _ctx;

	public Ler getLer() {
		return _ler;
	}

	public void addToDistance(long distance) {
		// Distance accumulates only while the ride is SV_STARTOVANA. For example, two calls of 150
		// before the start and one of 200 after it leave 200.
		if (_statusVoznje == TBStaVoznje.SV_STARTOVANA) {
			_distanca += distance;
		}
	}

	public long getDistanca() {
		return _distanca;
	}

	public Date get_vremePrihvatanja() {
		return _vremePrihvatanja;
	}

	public void set_vremePrihvatanja(Date date) {
		_vremePrihvatanja = date;
	}

	@Override
	public void onLerStatusChanged(int newStatus) {
		// The listener gets the Ler itself before the ride status is derived. Codes 20, 101, 102
		// and 200 map to ride statuses, and any other code leaves the status as it is.
		if (_lsOnChange != null)
			_lsOnChange.onLerStatusChanged(_ler);

		// status lera odredjuje novi status voznje
		if (_ler.getStatus() == 20)
			setStatusVoznje(TBStaVoznje.SV_NAADRESI);
		else if (_ler.getStatus() == 101)
			setStatusVoznje(TBStaVoznje.SV_LER);
		else if (_ler.getStatus() == 102)
			setStatusVoznje(TBStaVoznje.SV_LER_PIJAN);
		else if (_ler.getStatus() == 200)
			setStatusVoznje(TBStaVoznje.SV_LER_KVAR);
	}

	// prosledjuje tick lera listeneru
	@Override
	public void onLerTimeTick(int second) {
		if (_lsOnChange != null)
			_lsOnChange.onLerTimeTick(second);
	}

	@Override
	public void onLerTimeOut() {
		if (_lsOnChange != null)
			_lsOnChange.onLerTimeOut();
	}

	private double _stigo_lat = 0;
	private double _stigo_lng = 0;
	private boolean _stigo_auto_calculated = false;

	/**
	 * Stores the arrival coordinates and whether they were computed automatically; nothing else in
	 * this class reads them.
	 */
	public void setStigoNaAdresuAutoCaluculated(double lat, double lng, boolean autoCalculated) {
		_stigo_lat = lat;
		_stigo_lng = lng;
		_stigo_auto_calculated = autoCalculated;
	}

	public boolean isStigoNaAdresuAutoCalculated() {
		return _stigo_auto_calculated;
	}

	public double getStigoNaAdrLat() {
		return _stigo_lat;
	}

	public double getStigoNaAdrLng() {
		return _stigo_lng;
	}

}
