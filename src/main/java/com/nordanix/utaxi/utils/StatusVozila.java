package com.nordanix.utaxi.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;

import com.belrirex.glib.GHTTPResponse;
import com.belrirex.glib.GLocation;
import com.belrirex.glib.GLog;
import com.nordanix.utaxi.GLO;
import com.nordanix.utaxi.R;
import com.nordanix.utaxi.TaxiHTTP;
import com.nordanix.utaxi.TaxiReciver;
import com.nordanix.utaxi.db.DBHelper;
import com.nordanix.utaxi.db.TBKriterijum;
import com.nordanix.utaxi.db.TBRejoni;
import com.nordanix.utaxi.db.TBStaVozila;
import com.nordanix.utaxi.db.TBStaVoznje;
import com.nordanix.utaxi.db.TBVoznje;
import com.nordanix.utaxi.signal_service.SignalService;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Objedinjeni podaci o statusu vozila i voznji
 */
public class StatusVozila implements Reklame.ReklamaListener {

	public static final String KEY_STATUS_OPIS = "opis";
	public static final String KEY_STATUS = "status_vozila";

	
	
	protected final GLocation _location;
	private int _pauza;
	private int _statusVozila; 
	private int _status_remote; 
	private final SignalService _service;
	private final DBHelper _dbHelper;
	
	public final Taximetar taximetar;
	public final Zone zone;
	private final Stajalista _listaStajalista;
	private final Reklame _reklame;
	
	private Voznja _aktivnaVoznja;			// vozac moze imati najvise jednu aktivnu voznju, ostale prihvacene voznje cekaju u listi
	private final Vector<Voznja> _lsMojeVoznje; 	// dodatne voznje na cekanju
	
	private Stajaliste _stajaliste;		// stajaliste na kome je vozilo
	private Stajaliste _stajalisteZaPovratak;
	
	protected StatusChangedListener _lsOnChange = null; 
	
	private CountDownTimer _cdtPovratak = null;
	private int _preostaloVremeZaPovratak = -1;
	
	public static final String TAG = "StatusVozila";
	private static final int REJON_GRADSKEZONE_ID = 666;

	private int _broj_uzastopnih_prekoracenja_brzine;
	private int _brojPozicijaIzvanZoneStajalista;
	
	PolygonTest _rejonGradskeTarife;					// rejon gradske zone
	private int _brPozSaPogresnomTarifom;	// broj uzastopnih gps pozicija na kojima tekuca tarifa ne odgovara gradskoj zoni
	
	public StatusVozila(SignalService service, DBHelper dbhelper)
	{
		_location = new GLocation();
		_service = service;
		_dbHelper = dbhelper;
		_pauza = 0;
		_aktivnaVoznja = null;
		_lsMojeVoznje = new Vector<Voznja>();

		_stajaliste = null;
		_stajalisteZaPovratak = null;
		// Both statuses start at -2, which counts as undefined; setStatusVozila treats any status
		// of zero or below as "no rides".
		_statusVozila = -2;
		_status_remote = -2;
		
		taximetar = new Taximetar();
		taximetar.setTaximetarStatusChangedListener(_taximetarListener);
		
		zone = new Zone(_dbHelper);
		zone.setZoneListener(new Zone.ZoneListener() {
			
			@Override
			public void onZonaChanged(Zona z) {
				if (_lsOnChange != null)
					_lsOnChange.onZonaChanged(z);
			}
			
			@Override
			public void onShowZoneList(Bundle b) {
				if (_lsOnChange == null)
					return;
	  
				// Prikazuj listu zona samo za status vozila od 10 do 20
				if (_statusVozila >= TBStaVozila.STA_NASTAJALISTU && _statusVozila <= TBStaVozila.STA_SLOBODAN)
					_lsOnChange.onZoneListShow(b);
			}
			
			@Override
			public void onHideZoneList() {
				if (_lsOnChange != null)
					_lsOnChange.onZoneListHide();
			}
			
			@Override
			public void onZonaPovratakOK(Zona z) {
				if (_lsOnChange != null)
					_lsOnChange.onZonaPovratakOK(z);
			}
		});
		_listaStajalista = new Stajalista(_dbHelper);
		
		TBRejoni rejoniTb = new TBRejoni(_dbHelper);
		
		try {
			LatLng[] points = rejoniTb.getRejonPoints(REJON_GRADSKEZONE_ID);
			// A polygon needs at least three points. If the region cannot be loaded,
			// _rejonGradskeTarife stays null, which turns off the speed and tariff checks.
			if (points != null && points.length > 2) {
				_rejonGradskeTarife = new PolygonTest(points);
			}
		} catch (SQLException e) {
			GLog.e(TAG, "Greska pri ucitavanju reona gradske zone " + e.getMessage());
		} catch (JSONException e) {
			GLog.e(TAG, "Greska pri ucitavanju reona gradske zone " + e.getMessage());
		}
		
		_reklame = new Reklame();
		_reklame.setReklamaListener(this);
	}
	
	/**
	 * Vraca stajaliste na koje vozilo treba da se vrati
	 * @return
	 */
	public Stajaliste getStajalisteZaPovratak() {
		return _stajalisteZaPovratak;
	}
	
	public static interface StatusChangedListener
	{
		public void onStatusVozilaChanged();
		public void onVoziloLocationChanged(Location loc); 
		public void onStajalisteStatusChanged(Stajaliste sta);
		public void onStajalistePovratakOK(Stajaliste sta);
		public void onStatusVoznjeChanged(Voznja v);
		public void onLerTimeTick(int preostanoSekundi);
		public void onLerTimeOut();
		public void onLerStatusChanged(Ler ler);
		public void onVoznjaTarifaChanged(String t);
		public void onVoznjaIznosChanged(double i);
		public void onTaximetarConnChanged(int newStatus);
		public void onZoneListShow(Bundle b);
		public void onZoneListHide();
		public void onZonaChanged(Zona z);
		public void onZonaPovratakOK(Zona z);
		public void onVoziloSpeedTicket(double lat, double lng, double speed);
		public void onPogresnaTarifa(String tarifa);
		public void onPogresnaTarifaKazna(String tarifa);
	}
	
	public void setOnChangeListener(StatusChangedListener l) {
		_lsOnChange = l;
	}
	
	/**
	 * Definise status vozila. <br>
	 * Za status 50 pokrecu se reklame, inace se zaustavljaju.
	 * @param status - status vozila
	 */
	public void setStatusVozila(int status){
		GLog.i(TAG, "usao u set statusa voizla " +  status);
		
		_statusVozila = status;

		// The remote status follows the local one only for statuses 40, 10 and 13; other local
		// changes leave the last remote value as it was.
		if ((_statusVozila == TBStaVozila.STA_PRIHVACENA) ||
				(_statusVozila == TBStaVozila.STA_NASTAJALISTU) ||
				(_statusVozila == TBStaVozila.STA_STAJALISTE_POVRATAK)) 
			_status_remote = status;
		
		// Advertisements run only while the status is 50; every other status stops them.
		if (_statusVozila == TBStaVozila.STA_STARTOVANA)
			_reklame.onVoznjaStartovana();
		else 
			_reklame.stop();
			
		if (_lsOnChange != null)
			_lsOnChange.onStatusVozilaChanged();
		
		// A status of zero or below means the vehicle has no defined status or is not logged in,
		// so the active ride and all waiting rides are dropped; the listener is detached first so
		// the old ride can no longer push status changes back into this object.
		if (_statusVozila <= TBStaVozila.STA_ODJAVLJEN) {
			// vozilo nema definisan status ili nije prijavljeno - brisu se sve voznje
			if (_aktivnaVoznja != null)
				_aktivnaVoznja.setOnChangeListener(null);
			_aktivnaVoznja = null;
			_lsMojeVoznje.clear();
		}
		
		GLog.i(TAG, "setStatusVozila " + _statusVozila + ","+ _status_remote);
	}
	
	/**
	 * Na prijavu vozila (log on) postavlja lokalni i remote status vozila na 20
	 */
	public void onLogedIn() {
		_status_remote = TBStaVozila.STA_SLOBODAN;
		setStatusVozila(TBStaVozila.STA_SLOBODAN);
	}

	/**
	 * Dohvati status vozila
	 * @return
	 */
	public int getStatus(){
		return _statusVozila;
	}
	
	/**
	 * Postavlja remote status vozila.
	 * @param status
	 */
	public void setStatusRemote(int status) {
		_status_remote = status;
		if (_lsOnChange != null)
			_lsOnChange.onStatusVozilaChanged();
		
		GLog.i(TAG, "setStatusRemote status = " + _statusVozila + ","+ _status_remote);
	}
	/**
	 * Vraca zadnji remote status vozila.
	 * @param status
	 * @return
	 */
	public int getStatusRemote(int status) {
		return _status_remote;
	}
	
	/**
	 * Postavlja novu lokaciju vozila.
	 * @param location
	 */ 
	public void setLocation(Location location) {
		if (location != null) {
			
			double lat = location.getLatitude();
			double lng = location.getLongitude();
				
			GLog.i(TAG, "setLocation " + lat + ", " + lng + " " + (location.hasAccuracy() ? (""+ location.getAccuracy()) : "NO_ACCURANCY") );

			// A fix is used only if neither coordinate is zero and it reports an accuracy under
			// 40; a fix that has no accuracy at all is dropped too, so distance, zones and speed
			// checks never see it.
			if (lat != 0 && lng != 0 && (location.hasAccuracy() && location.getAccuracy() < GLO.GPS_GOOD_ACCURANCY)) {

				_location.setLocation(location);

				// Distance is added only for accepted fixes, measured from the previous accepted
				// point.
				if (_aktivnaVoznja != null)
					_aktivnaVoznja.addToDistance(_location.getDistanceToPrevPoint());

				if (_lsOnChange != null)
					_lsOnChange.onVoziloLocationChanged(location);

				checkZone(lat, lng);

				// The speed check runs only when a city polygon was loaded and the point lies
				// inside it (PointIsWithinBounds returns 1).
				if (_rejonGradskeTarife != null && (_rejonGradskeTarife.PointIsWithinBounds(lat, lng) == 1)) {
					checkSpeed();
				}

				checkStigoNaAdresu(lat, lng);
			} else {
				GLog.i(TAG, "setLocation location ignored - bad Accuracy! ");
			}
		} else {
			GLog.i(TAG, "setLocation location=null! ");
		}
	}

	/**
	 * provera promena na stajalistu (trenutno stajaliste ako je aktivno)
	 */
	public void checkZonaStajalista() {
		
		GLog.i(TAG, "checkZonaStajalista - curr " + (_stajaliste != null ? _stajaliste.getIme() : "NULL"));
		
		if (_stajaliste != null) {
			// vozilo vec ima stajaliste, proveri da li je na njegovoj lokaciji ili povratak
			
			if (_statusVozila == TBStaVozila.STA_SLOBODAN) {

				if (!_stajaliste.locationIsWithinBounds(_location.getLatitude(), _location.getLongitude() )) {
					
					_stajaliste = null;
					
					if (_lsOnChange != null)
						_lsOnChange.onStajalisteStatusChanged(_stajaliste);
				}
				
			} else if (_statusVozila == TBStaVozila.STA_STAJALISTE_POVRATAK) {
				// vozilo ceka povratak na stajaliste, proveri da li je na njega stiglo 
				if (_stajaliste.locationIsWithinBounds(_location.getLatitude(), _location.getLongitude() ))
					doPovratakOK();
				
			} else if (_statusVozila == TBStaVozila.STA_NASTAJALISTU) {
				
				// ako je vozilo van stajalista vise od 8 uzastopnih pozicija, menja se status stajalista
				if (!_stajaliste.locationIsWithinBounds(_location.getLatitude(), _location.getLongitude() )) {

					_brojPozicijaIzvanZoneStajalista++;

					// The stop is marked 40 only on the ninth consecutive position outside it, and
					// the counter is then reset, so a few stray GPS points outside do not change
					// the stop status.
					if (_brojPozicijaIzvanZoneStajalista > GLO.MAX_BR_POZICIJA_IZVAN_ZONE_STAJALISTA) {
						_stajaliste.setStatus(Stajaliste.ST_ODJAVA);
						_brojPozicijaIzvanZoneStajalista = 0; 
					}

				} else {
					_brojPozicijaIzvanZoneStajalista = 0;
				}
			}
		} else {
			if (_statusVozila == TBStaVozila.STA_SLOBODAN) {
				// stajaliste nije definisano, pronadjimo ga
				Stajaliste s = _listaStajalista.findStajalisteByLocation(_location.getLatitude(), _location.getLongitude(), false);
				if (s != null) {
					_stajaliste = new Stajaliste(s);
					_stajaliste.setOnChangeListener(_stajalisteListener);
					_stajaliste.setStatus(Stajaliste.ST_UZONI);
				}
			}
		}
	}
	
	/**
	 * provera stajalista ili zone za novu lokaciju vozila, zavisno od nacina rada
	 */
	public void checkZone(double lat, double lng) {
		if (GLO.NACIN_RADA == GLO.WORKTYPE.WT_STAJALISTA)
			checkZonaStajalista();
		else
			zone.onLocChanged(lat, lng, _statusVozila);
	}
	
	/**
	 * Provera brzine vozila
	 */
	public void checkSpeed() {
		double speed = getSpeed();
		
		if (speed > GLO.MAX_DOZVLJENA_BRZINA) {

			// obavesti listener tek posle vise od 3 uzastopna prekoracenja
			_broj_uzastopnih_prekoracenja_brzine++;

			// The ticket is raised on the fourth consecutive reading above 70; any reading at or
			// below 70 resets the count, and so does raising the ticket.
			if (_broj_uzastopnih_prekoracenja_brzine > GLO.MAX_BR_UZASTOPNIH_PREKORACENJA_BRZINE) {

				if(_lsOnChange != null)
					_lsOnChange.onVoziloSpeedTicket(_location.getLatitude(), _location.getLongitude(), speed);

				_broj_uzastopnih_prekoracenja_brzine = 0;
			}

		} else {
			_broj_uzastopnih_prekoracenja_brzine = 0;
		}
	}

	
	/**
	 * Provera da li je vozilo stiglo na polaznu adresu voznje. Automatsko prebacivanje u status stigao na adresu
	 * @param lat
	 * @param lng
	 */
	public void checkStigoNaAdresu(double lat, double lng) {
		
		if ((_statusVozila == TBStaVozila.STA_PRIHVACENA) && hasAktivnaVoznja()){
			
			// Arrival is detected only while the status is 40 and a ride is active, within radius
			// 50 of the ride's start point; the LER status is then set to 20 and flagged as
			// auto-detected.
			if (GLO.locationInArea(lat, lng, _aktivnaVoznja.getStartLat(), _aktivnaVoznja.getStartLng(), GLO.DISTANCE_ZA_STIGO_NA_ADRESU)) {
				// vozilo je stiglo na polaznu adresu
				setLerStatus(20, lat, lng, true);
			}
		}
	}
	
	/**
	 * provera da li se trenutna tarifa slaze sa zonom gradske tarife <br>
	 * posle 5 uzastopnih pogresnih pozicija listener se obavestava o pogresnoj tarifi, a posle 15 o kazni
	 */
	public void checkTarifaGradska(double lat, double lng) {

		if (_rejonGradskeTarife != null && _lsOnChange != null) {
			
			String trenutnaTarifa = taximetar.getTarifa();

			// tarifa 3 je pogresna unutar gradske zone, ostale tarife van nje
			if (trenutnaTarifa.equals("3")) {
			
				if (_rejonGradskeTarife.PointIsWithinBounds(lat, lng) == 1)
					_brPozSaPogresnomTarifom++;
				else
					_brPozSaPogresnomTarifom = 0;
			}
			else {
				
				if (_rejonGradskeTarife.PointIsWithinBounds(lat, lng) != 1)
					_brPozSaPogresnomTarifom++;
				else
					_brPozSaPogresnomTarifom = 0;
			}
			

			// The checks use == so the warning (5) and the penalty (15) each fire once per run of
			// wrong positions; the counter keeps growing past 15 without firing again until a
			// correct position or a new ride resets it.
			if (_brPozSaPogresnomTarifom == GLO.BR_POZICIJA_SA_POGRESNOM_TARIFOM_KAZNA) {
				// kaznjavanje zbog pogresne upotrebe tarife
				_lsOnChange.onPogresnaTarifaKazna(taximetar.getTarifa());

			} else if (_brPozSaPogresnomTarifom == GLO.BR_POZICIJA_SA_POGRESNOM_TARIFOM_UPOZORENJE) {

				// upozorenje o pogresnoj tarifi
				_lsOnChange.onPogresnaTarifa(trenutnaTarifa);
			}
			

			if (_brPozSaPogresnomTarifom >= GLO.BR_POZICIJA_SA_POGRESNOM_TARIFOM_KAZNA) {
				
				GLog.e(TAG, "Provera gradske zone tarifa " + trenutnaTarifa + " pozicija " + lat + "," + lng + " br pogresnih = " + _brPozSaPogresnomTarifom);
				
			} else if (_brPozSaPogresnomTarifom >= GLO.BR_POZICIJA_SA_POGRESNOM_TARIFOM_UPOZORENJE) {
				
				GLog.w(TAG, "Provera gradske zone tarifa " + trenutnaTarifa + " pozicija " + lat + "," + lng + " br pogresnih = " + _brPozSaPogresnomTarifom);
			} else {
			
				GLog.i(TAG, "Provera gradske zone tarifa " + trenutnaTarifa + " pozicija " + lat + "," + lng + " br pogresnih = " + _brPozSaPogresnomTarifom);
			}
		} else {
			GLog.w(TAG, "checkTarifaGradska _rejonGradskeTarife=" + (_rejonGradskeTarife == null) + ", listener iskljucen " + (_lsOnChange == null));
		}
	}
	
	/**
	 * Da li vozilo ima svoju poziciju
	 * @return 
	 */
	public boolean hasLocation()
	{
		return _location.hasLocation();
	}
	
	/**
	 * Vraca poslednju vrednost vozilove latitude
	 * @return
	 */
	public double getLat()
	{
		return _location.getLatitude();
	}

	/**
	 * Vraca poslednju vrednost vozilove longitude
	 * @return
	 */
	public double getLng()
	{
		return _location.getLongitude();
	}

	/**
	 * Vraca ugao usmerenosti
	 * @return
	 */
	public float getBearing()
	{
		return _location.getBearing();
	}

	/**
	 * Vraca brzinu vozila, ili -1 ako vozilo nema poziciju
	 * @return
	 */
	public double getSpeed(){
		
		return (hasLocation()? _location.getSpeed() : -1);
	}
	
	/**
	 * Postavlja status GPS reciver-a na da ili ne
	 * @param enabled
	 */
	public void setGPSEnabled(boolean enabled) {
		_location.setGPSStatus(enabled);
	}
	
	public boolean getGPSEnabled() {
		return _location.getGPSStatus();
	}
	
	public Stajaliste getStajaliste(){
		return _stajaliste;
	}
	
	public String getStajalisteIme() {
		return (_stajaliste != null ? _stajaliste.getIme() : "");
	}
	
	public int getStajalisteRbr() {
		return (_stajaliste != null ? _stajaliste.getRbr() : -1);
	}
	
	
	public int getStajalisteBroj() {
		
		if (GLO.NACIN_RADA == GLO.WORKTYPE.WT_STAJALISTA) {
			return (_stajaliste != null ? _stajaliste.getBroj() : -1);
		} else if (zone.currZona.isUndefined() == false) {
			return zone.currZona.getBroj();
		} else {
			return -1;
		}
	}
	
	/**
	 * Prijavljuje vozilo na stajaliste ili u zonu, zavisno od nacina rada
	 * @param brojStajalista
	 * @param rbr
	 */
	public void prijaviNaStajaliste(int brojStajalista, int rbr) {
		
		if (GLO.NACIN_RADA == GLO.WORKTYPE.WT_STAJALISTA) {
			Stajaliste stajaliste = _listaStajalista.getStajaliste(brojStajalista);
			_stajaliste = new Stajaliste(stajaliste);
			_stajaliste.setRbr(rbr);
			_stajaliste.setOnChangeListener(_stajalisteListener);
			_stajaliste.setStatus(Stajaliste.ST_NA_STAJALISTU);
			setStatusVozila(TBStaVozila.STA_NASTAJALISTU);
		} else {
			zone.prijaviUZonu(brojStajalista, rbr);
			setStatusVozila(TBStaVozila.STA_NASTAJALISTU);
		}
	}
	
	/**
	 * Odjavljuje vozilo sa stajalista ili iz zone
	 */
	public void odjaviRedosled(){
		
		if (GLO.NACIN_RADA == GLO.WORKTYPE.WT_STAJALISTA) {
			_stajaliste = null;
			
			// Leaving the queue changes the vehicle status back to 20 only from 10 or 13.
			if (_statusVozila == TBStaVozila.STA_NASTAJALISTU || _statusVozila == TBStaVozila.STA_STAJALISTE_POVRATAK) {
				setStatusVozila(TBStaVozila.STA_SLOBODAN);
			}
		} else {

			zone.removeCurrZone();
			if (_statusVozila == TBStaVozila.STA_NASTAJALISTU || _statusVozila == TBStaVozila.STA_STAJALISTE_POVRATAK) {
				setStatusVozila(TBStaVozila.STA_SLOBODAN);
				
				// ponovo proveri zonu za trenutnu lokaciju
				if (_location.hasLocation())
					checkZone(_location.getLatitude(), _location.getLongitude()); 
			}
		}
	}
	
    /**
     * Postavlja redni broj na trenutnom stajalistu
     * @param rbr
     */
    public void setStajalisteRbr(int rbr){
    	
    	if (_stajaliste != null) {
    		
	    		_stajaliste.setRbr(rbr);
	    		
	    		if (_lsOnChange != null)
	    			_lsOnChange.onStajalisteStatusChanged(_stajaliste);
    	} else if (!zone.currZona.isUndefined()) {
    		zone.currZona.setRbr(rbr);
    		if (_lsOnChange != null) {
    			_lsOnChange.onZonaChanged(zone.currZona);
    			_lsOnChange.onStatusVozilaChanged();
    		}
    	}
    }
    
	/**
	 * Definise status stajalista vozila.
	 * @param status
	 */
	public void setStajalisteStatus(int status){
		
		if (_stajaliste != null)
			_stajaliste.setStatus(status);
	}
	
	/**
	 * Startuje odbrojavanje vremena za povratak na stajaliste
	 */
	public void startPovratakTimer()
	{
		// The return stop must already be set, or this call cannot proceed; the vehicle's stop
		// becomes status 33 while the return is pending.
		Stajaliste s = _listaStajalista.getStajaliste(_stajalisteZaPovratak.getBroj());
		_stajaliste = new Stajaliste(s);
		_stajaliste.setOnChangeListener(_stajalisteListener);
		_stajaliste.setStatus(Stajaliste.ST_POVRATAK);

		// ako je vozilo vec na stajalistu, povratak je uspeo
		if (_stajaliste.locationIsWithinBounds(_location.getLatitude(), _location.getLongitude()))
			doPovratakOK();
		else {
		
			if (_cdtPovratak != null) {
				_cdtPovratak.cancel();
				_cdtPovratak = null;
			}
	
			// The remaining time is stored in seconds, so 120 gives a 120000 ms countdown that
			// ticks once per second.
			_cdtPovratak = new CountDownTimer(_preostaloVremeZaPovratak*1000, 1000) {
	
				public void onTick(long millisUntilFinished) {
	
					Intent i = new Intent();
					i.setAction(SignalService.BC_LOW_PRIORITY);
					i.putExtra(SignalService.BC_TYPE_KEY, SignalService.BCT_POVRATAK_TICK);
					
					// The cast happens before the division, so 119600 ms left gives 119 seconds.
					int preostaloVremeSekunde = ((int)millisUntilFinished/1000);
					i.putExtra("preostalo_vreme", preostaloVremeSekunde);
					
					_service.sendBroadcast(i);
					
					
					// svakih 5 sekundi upisuje preostalo vreme povratka u SharedPref
					if ((preostaloVremeSekunde % 5) == 0) {
	
						SharedPreferences sharedPref = _service.getSharedPreferences(GLO.SHARED_PREF_NAME, Context.MODE_MULTI_PROCESS);

						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putInt("vreme_pov", preostaloVremeSekunde);
						editor.commit();
					}
				}
	
				public void onFinish() {
	
					// broadcast prestanak vremenskog odbrojavanja
					Intent i = new Intent();
					i.setAction(SignalService.BC_LOW_PRIORITY);
					i.putExtra(SignalService.BC_TYPE_KEY, SignalService.BCT_POVRATAK_TIMEOUT);
	
					_service.sendBroadcast(i);
	
					// When time runs out, the return target is cleared and the stop is marked 40.
					_preostaloVremeZaPovratak = -1;
					_stajalisteZaPovratak = null;
					
					if (_stajaliste != null)
						_stajaliste.setStatus(Stajaliste.ST_ODJAVA);
				}
			};
	
			_cdtPovratak.start();
		}
	}

    public int getStaZaPovratakBroj() {
    	return _stajalisteZaPovratak != null ? _stajalisteZaPovratak.getBroj() : -1;
    }
    
    /**
     * Po povratku na stajaliste
     */
    private void doPovratakOK(){
    	
    	if (_cdtPovratak != null) {
    		_cdtPovratak.cancel();
    		_cdtPovratak = null;
    	}
    	
    	_preostaloVremeZaPovratak = -1;

    	if (_lsOnChange != null)
    		_lsOnChange.onStajalistePovratakOK(_stajaliste);
    }
    
    /**
     * Vraca preostalo vreme  za povratak
     * @return
     */
    public int getVremeZaPovratak(){
    	return _preostaloVremeZaPovratak;
    }
    
    /**
     * Postavlja preostalo vreme  za povratak
     * @param t
     */
    public void setVremeZaPovratak(int t){
    	_preostaloVremeZaPovratak = t;
    }
    
	/**
	 * Dohvati RemoteID aktivne voznje
	 * @return
	 */
	public long getVoznjaRemoteID() {
		return (_aktivnaVoznja != null ? _aktivnaVoznja.getRemoteID() : -1);
	}
	
	public boolean imaVoznjeNaCekanju() {
		return (_lsMojeVoznje.size() > 0);
	}

	/**
	 * Metoda koja se poziva kada je prijavljena nova voznja. Ako nema aktivne voznje, nova voznja se startuje,
	 * inace se (ako nije ziva) dodaje u listu voznji na cekanju
	 * @param itemo
	 */
	public void onNovaVoznja(JSONObject itemo, boolean zivaVoznja) {

		Voznja novaVoznja = new Voznja(_service, itemo, zivaVoznja);
        
		novaVoznja.set_vremePrihvatanja(Calendar.getInstance().getTime());

		GLog.i(TAG, "onNovaVoznja, ziva voznja: " + zivaVoznja);
		
        // A new ride is started only when none is active. Otherwise a normal ride is queued, and a
        // live ride that arrives while one is active is not stored anywhere.
        if (_aktivnaVoznja == null) {
            // nema aktivne voznje, pokreni novu voznju
        	startujVoznju(novaVoznja);
        }
        else if (!zivaVoznja) {
            // stavi je u vektor...
            _lsMojeVoznje.add(novaVoznja);
        }
	}

	private void startujVoznju(Voznja newVoznja) {
		
		_stajalisteZaPovratak = null;
		_brPozSaPogresnomTarifom = 0;
		
		// This does nothing if a ride is still active, so callers must clear _aktivnaVoznja before
		// calling it.
		if (_aktivnaVoznja == null) {
			_aktivnaVoznja = newVoznja;

			GLog.i(TAG, "startujVoznju: " + newVoznja.getDebugInfo());
			
			_aktivnaVoznja.setOnChangeListener(_voznjaListener);
			
			if (!_aktivnaVoznja.isZiva()) {
				
				// Only rides with kriterijum 1 remember the current stop or zone, so the vehicle
				// can be sent back there later.
				if (_aktivnaVoznja.getKriterijum() == TBKriterijum.KRIT_RBR_STAJALISTE) {
					
					// zapamti stajaliste ili zonu za povratak
					if (GLO.NACIN_RADA == GLO.WORKTYPE.WT_STAJALISTA) {
						if (_stajaliste != null)
							_stajalisteZaPovratak = _listaStajalista.getStajaliste(_stajaliste.getBroj());
					} else {
						zone.saveZonaZaPovratak();
					}
				}
					
				_aktivnaVoznja.startLer(newVoznja.getLicVreme(), newVoznja.get_vremePrihvatanja(), newVoznja.getStartAdresa());
			}
		}
	}
	
	/**
	 * Nastavlja voznje dobijene sa servera
	 */
	public void nastaviVoznje(JSONArray nastavak) throws JSONException {
		Voznja lVoznjaNastavak = null;
		JSONObject itemo;
		
		// With two rides, the one whose kriterijum is 3 goes to the waiting list and the other
		// becomes the active ride; any length other than 1 or 2 restores nothing.
		if (nastavak.length()==2) {

			JSONObject prva = nastavak.getJSONObject(0);
			itemo = nastavak.getJSONObject(1);
	        
	        // jedna voznja ide na cekanje, druga postaje aktivna
	        if (prva.getInt("kriterijum") == TBKriterijum.KRIT_LICITACIJA)
	        	_lsMojeVoznje.add(new Voznja(_service, prva, prva.getInt("kriterijum") == TBKriterijum.KRIT_ZIVA));
	        else {
	        	_lsMojeVoznje.add(new Voznja(_service, itemo, itemo.getInt("kriterijum") == TBKriterijum.KRIT_ZIVA));
	        	itemo = prva;
	        }
		} else if (nastavak.length()==1)
			itemo = nastavak.getJSONObject(0);
		else
			itemo = null;
		
		if (itemo != null) {
			
			// A ride with kriterijum 5 is treated as live. If the restored ride is in status 5,
			// the taximeter is set to status 2.
			lVoznjaNastavak = _aktivnaVoznja = new Voznja(_service, itemo, itemo.getInt("kriterijum") == TBKriterijum.KRIT_ZIVA); 
			_aktivnaVoznja.nastaviVoznju();
			
			if (lVoznjaNastavak.getStatus() == TBStaVoznje.SV_STARTOVANA)
				taximetar.setStatus(Taximetar.TXM_OCCUPIED);
			_aktivnaVoznja.setOnChangeListener(_voznjaListener);
		}
	}
	
	/**
	 * Startuje prvu voznju sa liste voznji na cekanju, ako postoji
	 * @return true ako je startovana sledeca voznja
	 */
	private boolean startujSledecuVoznju()
	{
		boolean imaNovaVoznja = false;
		
		if (!_lsMojeVoznje.isEmpty()) {
			
			// The first waiting ride is started before it is removed; the current ride is detached
			// and cleared beforehand, because startujVoznju ignores the call while a ride is
			// active.
			Voznja novaVoznja = _lsMojeVoznje.get(0); // prva se startuje
			
			if (_aktivnaVoznja != null) {
				_aktivnaVoznja.setOnChangeListener(null);
				_aktivnaVoznja = null;
			}
			
			GLog.i(TAG, "startujSledecuVoznju iz liste voznji na cekanju, remoteid: " + novaVoznja.getRemoteID());
			
			startujVoznju(novaVoznja);
			_lsMojeVoznje.removeElementAt(0);
			imaNovaVoznja = true;
		}
		
		return imaNovaVoznja;
	}
	
	/**
	 * Promeni status lera trenutno aktivne voznje
	 * @param lerstatus
	 */
	public void setLerStatus(int lerstatus, double lat, double lng, boolean autoDetected){
		
		if (_aktivnaVoznja != null) {
			_aktivnaVoznja.setStigoNaAdresuAutoCaluculated(lat, lng, autoDetected);
			_aktivnaVoznja.setLerStatus(lerstatus);
		}
	}	
	
	/**
	 * Ima li vozilo aktivnu voznju
	 * @return
	 */
	public boolean hasAktivnaVoznja() {
		return (_aktivnaVoznja != null);
	}

	/**
	 * Ima li vozilo aktivnu zivu voznju
	 * @return
	 */
	public boolean hasAktivnaZivaVoznja() {
		return (_aktivnaVoznja != null && _aktivnaVoznja.isZiva());
	}
	
	/**
	 * Dohvata aktivnu voznju
	 * @return
	 */
	public Voznja getAktivnaVoznja() {
		return _aktivnaVoznja;
	}

	/**
	 * Postavlja polje potvrdjena u aktivnoj voznji.
	 */
	public void setVoznjaPotvrdjena(int status) {
		if (_aktivnaVoznja != null)
			_aktivnaVoznja.setPotvrdjena(status);
	}
	public int getVoznjaPotvrdjena() {
		if (_aktivnaVoznja != null)
			return _aktivnaVoznja.getPotvrdjena();
		else 
			return -1;
	}
	
	/**
	 * setuj json data i RemoteID aktivne voznje
	 */
	public void setZivaVoznjaData(JSONObject data, long remoteId) {
		
		if (_aktivnaVoznja != null)
			_aktivnaVoznja.setZivaVoznjaData(data, remoteId);
	}
	
	public void setZivaVoznjaRemoteID(long remoteID, TBVoznje tbVoznje) {
		
		if (_aktivnaVoznja != null && _aktivnaVoznja.isZiva()) {
			tbVoznje.setRemoteID(_aktivnaVoznja.getLocalDBId(), remoteID);
			_aktivnaVoznja.setRemoteID(remoteID);
		}
	}
	
	
	/// PAUZA
	public boolean getPauza() {
		return (_pauza == 1);
	}
	
	public void setPauza(boolean i)
	{
		_pauza = (i ? 1 : 0);
		if (!i && _cdPauza != null)
			_cdPauza.cancel();
	}
	
	Date zadnja_pauza = null;
	private CountDownTimer _cdPauza = null;
	
	public boolean mozePauza()
	{
		long ms;
		boolean imaPauza = false;
		
		ms = 0;
		
		if (zadnja_pauza != null)
			ms = Calendar.getInstance().getTime().getTime() - zadnja_pauza.getTime();
		
		// A break is allowed when none has been recorded yet or at least one hour (3600000 ms) has
		// passed. An elapsed time of exactly 0 is also treated as allowed.
		if ((ms < 3600000) && (ms != 0))
			imaPauza = false; 
		else
			imaPauza = true;
		
		// The break time is recorded whenever the one-hour rule passes, even if the vehicle status
		// then rules the break out.
		if (imaPauza)
			zadnja_pauza = Calendar.getInstance().getTime();
		else
			TaxiToast.showErrToast(_service, _service.getString(R.string.neMozePauza));
		
		// Only statuses 20 and 10 may take a break.
		return ((_statusVozila == TBStaVozila.STA_SLOBODAN || _statusVozila == TBStaVozila.STA_NASTAJALISTU) && imaPauza);
	}
	
	private void startPauza() {
		
		if (_cdPauza != null)
			_cdPauza.cancel();
		
		setPauza(true);
		// A break lasts 10 minutes, with a tick every second.
		_cdPauza = new CountDownTimer(GLO.PAUZA_TIMEOUT, 1000) {
			
			public void onTick(long remainingUntilFinished) {
				
				doPauzaTick(remainingUntilFinished/1000);
				
			}
			
			public void onFinish() {
				
				doPauzaTimeOut();
			}
		}; 
		
		_cdPauza.start();
	}
	
	protected void doPauzaTimeOut() {
		
		if (_cdPauza != null)
			_cdPauza.cancel();
		
		Intent i = new Intent(_service, TaxiReciver.class);
		i.putExtra(SignalService.BC_TYPE_KEY, SignalService.BCT_PAUZA_TIMEOUT);
		
		_service.sendBroadcast(i);
	}

	
	protected void doPauzaTick(long totalSeconds) {
		
		// The remaining seconds are shown as mm:ss, so 605 gives "10:05".
		String preostalo_vreme = String.format("%02d", totalSeconds / 60)+":"+String.format("%02d", totalSeconds % 60);

		Intent i = new Intent();
		i.setAction(SignalService.BC_LOW_PRIORITY);
		i.putExtra(SignalService.BC_TYPE_KEY, SignalService.BCT_PAUZA_TICK);
		i.putExtra("preostalo_vreme", preostalo_vreme);
		
		_service.sendBroadcast(i);
	}

	
	public void handlePauzaRequests(Message m) {
		GHTTPResponse resp;
		Bundle bundle = m.getData();
		
		resp = TaxiHTTP.parseResponse(bundle.getString("resp"));
		
		if (!resp.hasError() ) {

			// The break starts only when the server replies with "0"; any other reply that is not
			// an error does nothing.
			if (resp.getResponse().equals("0")) {
				
				Intent i = new Intent();
				i.setAction(SignalService.BC_LOW_PRIORITY);
				i.putExtra(SignalService.BC_TYPE_KEY, SignalService.BCT_PAUZA_REQ);
				i.putExtra("more_pauza", true);

				_service.sendBroadcast(i);

				startPauza();
			}
		} else {	// if (resp.hasError())
			TaxiToast.showErrToast(_service, resp.getErrMessage());
		}
	}
	
	public void handlePauzaKrajRequests(Message m) {
		GHTTPResponse resp;
		Bundle bundle = m.getData();

		resp = TaxiHTTP.parseResponse(bundle.getString("resp"));

		if (!resp.hasError() ) {

			if (resp.getResponse().equals("0")) {

				setPauza(false);
				if (_cdPauza != null)
					_cdPauza.cancel();

				Intent i = new Intent();
				i.setAction(SignalService.BC_LOW_PRIORITY);
				i.putExtra(SignalService.BC_TYPE_KEY, SignalService.BCT_PAUZA_KRAJ);
				i.putExtra("more_pauza", true);
				
				GLog.i(TAG, "broadcast pauza kraj intent " + i.toString());

				_service.sendBroadcast(i);
			}
		} else {	// if (resp.hasError())
			TaxiToast.showErrToast(_service, resp.getErrMessage());
		}
	}

	@Override
	public void OnShowReklama(String url) {
		// The previous ad is hidden before a new one is shown, so only one is displayed at a time.
		OnHideReklama();
		
		Intent i = new Intent();
		i.setAction(SignalService.BC_LOW_PRIORITY);
		i.putExtra(SignalService.BC_TYPE_KEY, SignalService.BCT_REKLAMA_SHOW);
		i.putExtra("key_srv_url", url);
		_service.sendBroadcast(i);
	}

	@Override
	public void OnHideReklama() {
		Intent i = new Intent();
		i.setAction(SignalService.BC_LOW_PRIORITY);
		i.putExtra(SignalService.BC_TYPE_KEY, SignalService.BCT_REKLAMA_HIDE);
		_service.sendBroadcast(i);
	}

	public void delayReklame() {
		_reklame.addReklamaDelay();
	}

	public void reLoadReklame(JSONArray jarray) {
		_reklame.reLoad(jarray);
	}
	
	/**
	 * Ako je status vozila od 10 do ispod 50, salje taksimetru poruku za start
	 */
	public void taximetarStarted() {

		// The start message is sent only for statuses from 10 up to, but not including, 50.
		if (_statusVozila >= TBStaVozila.STA_NASTAJALISTU && _statusVozila < TBStaVozila.STA_STARTOVANA)
			taximetar.onTaximetarMessage(Taximetar.TXM_OCCUPIED, "1", "0d");
	}
	
	/**
	 * Ako vozilo vozi klijenta (status 50), salje taksimetru poruke za stop i vracanje na tarifu 1
	 * @param iznos
	 */
	public void taximetarStop(double iznos) {
		// Stop is sent first and then the switch back to tariff 1, and only while the vehicle is
		// carrying a client (status 50).
		if (_statusVozila == TBStaVozila.STA_STARTOVANA) {
			taximetar.onTaximetarMessage(Taximetar.TXM_PAYMENT, "1", "0d");
			taximetar.onTaximetarMessage(Taximetar.TXM_FREE, "1", "0d");
		}
	}
	
	/**
	 * detekcija promene statusa taksimetra
	 */
	private Taximetar.TaximetarStatusChanged _taximetarListener = new Taximetar.TaximetarStatusChanged() {
		
		/**
		 * start taksimetra. ako nema aktivne voznje, kreira se nova ziva voznja
		 */
		@Override
		public void onStart(String tarifa, double cena) {
			// Starting the meter with no active ride creates and starts a live ride. Because no
			// ride is active at that point, onNovaVoznja starts it right away and _aktivnaVoznja
			// is set before the next line.
			if (_aktivnaVoznja == null)
				onNovaVoznja(null, true);
			_aktivnaVoznja.taximetarStarted(tarifa, cena);
		}

		/**
		 * zaustavi Taximetar
		 */
		@Override
		public void onStop(String tarifa, double cena) {
			if (_aktivnaVoznja != null)
				_aktivnaVoznja.taximetarStop(cena);
		}

		/**
		 * Klijent je platio
		 */
		@Override
		public void onPayment(String tarifa, double cena) {

			Intent i = new Intent();
			i.setAction(SignalService.BC_LOW_PRIORITY);
			i.putExtra(SignalService.BC_TYPE_KEY, SignalService.BCT_TAXIMETAR_PAYMENT);
			i.putExtra("tx_tarifa", tarifa);
			i.putExtra("tx_iznos", cena);
			_service.sendBroadcast(i);
		}

		/**
		 * status konekcije taksimetra
		 */
		@Override
		public void onConnStatusChanged(int status) {
			if (_lsOnChange != null)
				_lsOnChange.onTaximetarConnChanged(status);
		}

		@Override
		public void onTarifaChanged(String staraT, String novaT) {
			
			if (hasAktivnaVoznja()) {
				_aktivnaVoznja.setTarifa(novaT);
			}	
		}

		@Override
		public void onIznosChanged(double iznos) {
			if (hasAktivnaVoznja()) {
				_aktivnaVoznja.setIznos(iznos);
			}	
		}
	};
	
	
	
	/**
	 * detekcija promene statusa stajalista
	 */
	private Stajaliste.StajalisteListener _stajalisteListener = new Stajaliste.StajalisteListener() {

		@Override
		public void onStatusChanged() {
			
			if (_lsOnChange != null)
				_lsOnChange.onStajalisteStatusChanged(_stajaliste);
		}
	};
	
	
	/**
	 * detekcija promena aktivne voznje
	 */
	private Voznja.VoznjaChangedListener _voznjaListener = new Voznja.VoznjaChangedListener() {
		
		@Override
		public void onStatusVoznjeChanged(int newStatus) { 
			
			if (_lsOnChange != null)
				_lsOnChange.onStatusVoznjeChanged(_aktivnaVoznja);
			
			// Ride statuses map to vehicle statuses as follows: 3 becomes 40, 4 becomes 45, 5
			// becomes 50, and 11 or above means the ride has finished. For 3 and 5, a stop or zone
			// in status 30 or 33 is released to 40.
			if (newStatus == TBStaVoznje.SV_PRIHVACENA) {
				setStatusVozila(TBStaVozila.STA_PRIHVACENA);
				
				if (GLO.NACIN_RADA == GLO.WORKTYPE.WT_STAJALISTA) {
					if (_stajaliste != null && (_stajaliste.getStatus() == Stajaliste.ST_NA_STAJALISTU || _stajaliste.getStatus() == Stajaliste.ST_POVRATAK)) {
						_stajaliste.setStatus(Stajaliste.ST_ODJAVA);
					}
				} else {
					
					if (zone.prijavljenuZonu())
						zone.currZona.setStatus(Stajaliste.ST_ODJAVA);
				}
			} else if (newStatus == TBStaVoznje.SV_NAADRESI) {
				setStatusVozila(TBStaVozila.STA_NAADRESI);
				
			} else if (newStatus == TBStaVoznje.SV_STARTOVANA) {
				setStatusVozila(TBStaVozila.STA_STARTOVANA);

				if (GLO.NACIN_RADA == GLO.WORKTYPE.WT_STAJALISTA) {
					if (_stajaliste != null && (_stajaliste.getStatus() == Stajaliste.ST_NA_STAJALISTU || _stajaliste.getStatus() == Stajaliste.ST_POVRATAK)) {
						_stajaliste.setStatus(Stajaliste.ST_ODJAVA);
					}
				} else {

					if (zone.prijavljenuZonu())
						zone.currZona.setStatus(Stajaliste.ST_ODJAVA);
				}
			
			} else if (newStatus >= TBStaVoznje.SV_ZAVRSENA) {
				// voznja je zavrsena - startuj sledecu voznju na cekanju ako postoji
				if (startujSledecuVoznju())
					setStatusVozila(TBStaVozila.STA_PRIHVACENA);
					
				else if (_aktivnaVoznja != null) {
					_aktivnaVoznja.setOnChangeListener(null);
					_aktivnaVoznja = null;
				}
			}
		}

		@Override
		public void onLerTimeTick(int preostanoSekundi) {
			if (_lsOnChange != null)
				_lsOnChange.onLerTimeTick(preostanoSekundi);
		}

		@Override
		public void onLerTimeOut() {
			if (_lsOnChange != null)
				_lsOnChange.onLerTimeOut();
		}

		@Override
		public void onLerStatusChanged(Ler ler) {
			if (_lsOnChange != null)
				_lsOnChange.onLerStatusChanged(ler);
		}

		@Override
		public void onTarifaChanged(String t) {
			if (_lsOnChange != null)
				_lsOnChange.onVoznjaTarifaChanged(t);
		}

		@Override
		public void onIznosChanged(double i) {
			if (_lsOnChange != null)
				_lsOnChange.onVoznjaIznosChanged(i);
		}
	};
	
	
	/**
	 * Vraca informacije o statusu vozila, zoni, voznji
	 * @return String sa podacima o statusu vozila
	 */
	public String getDebugInfo(){
		
		String result = "Status vozila " + TBStaVozila.getStatusOpis(_statusVozila) + ", " + (_pauza == 1 ? "na pauzi" : "nije na pauzi");
		
		result += "\n   GPS: " + _location.getDebugInfo();
		
		if (_stajaliste != null)
			result += "\n   " + _stajaliste.getDebugInfo();

		if (_aktivnaVoznja != null)
			result += "\n   " + _aktivnaVoznja.getDebugInfo();
		else
			result += "\n   Vozilo nema aktivnu voznju.";
		
		if (imaVoznjeNaCekanju()) {
			
			result += "\n   Podaci o dodatnim prihvacenim voznjama:";
			
			for (int i=0; i<_lsMojeVoznje.size(); i++)
				result += _lsMojeVoznje.get(i).getDebugInfo();
		}
		
		return result;
	}

}
