/*
 * Builds URL-encoded form posts for a server API under /uctaxi/api/ and sends them through the
 * inherited GHTTP methods in four ways: inline and blocking, on fire-and-forget retry threads, on
 * retry threads that report one Message to a Handler, or on a repeating thread that posts until it
 * gets a reply. Two fields hold the only long-lived threads: _thInfinitePost, which is stopped
 * with killInfinitePostThread, and _syncThread, which is stopped with cancelSihronizacija.
 * SyncThread empties three local tables, then loads reference tables from server JSON arrays in a
 * fixed order, stopping at the first failure. If all of them succeed, it may also download sound
 * and route files, and it reports a SYNC_* code in arg1 of one final message. parseResponse wraps
 * a response string or Bundle in a GHTTPResponse and marks it as a server error when the JSON has
 * a non-empty "err" value.
 */
package com.nordanix.utaxi;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.util.SparseArray;

import com.belrirex.glib.GDBAdapter;
import com.belrirex.glib.GHTTP;
import com.belrirex.glib.GHTTPResponse;
import com.belrirex.glib.GLog;
import com.belrirex.glib.GUtils;
import com.nordanix.utaxi.db.DBHelper;
import com.nordanix.utaxi.db.TBLog;
import com.nordanix.utaxi.db.TBMsgPool;
import com.nordanix.utaxi.db.TBRejoni;
import com.nordanix.utaxi.db.TBReklame;
import com.nordanix.utaxi.db.TBStaVozila;
import com.nordanix.utaxi.db.TBStajalista;
import com.nordanix.utaxi.db.TBTipEventa;
import com.nordanix.utaxi.db.TBUlice;
import com.nordanix.utaxi.db.TBUpozorenje;
import com.nordanix.utaxi.db.TBVozaci;
import com.nordanix.utaxi.db.TBVozila;
import com.nordanix.utaxi.db.TBVozilaVozaci;
import com.nordanix.utaxi.db.TBVoznje;
import com.nordanix.utaxi.flavors.FlavorFactory;
import com.nordanix.utaxi.signal_service.ServiceHandler;
import com.nordanix.utaxi.utils.LoginData;
import com.nordanix.utaxi.utils.Voznja;
import com.nordanix.utaxi.utils.Zona;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxiHTTP extends GHTTP {
	public final static String TAG = "TaxiHTTP";
	/**
	 * Error texts keyed by the ERR_* codes below and filled in the static block. parseResponse
	 * uses the ERR_SRV_ERROR text as a prefix, and AdvSyncPostThread uses the ERR_THREAD_INTERUPT
	 * text as its err_msg.
	 */
	public final static SparseArray<String> MSG			= new SparseArray<String>();
	public final static int ERR_THREAD_INTERUPT			= 4001;
	public final static int ERR_SRV_ERROR				= 4002;
	/**
	 * JSON key that both parseResponse overloads read the server's error text from.
	 */
	public final static String SRV_ERR_KEY				= "err";
	public final static String SRV_ERR_OK				= "0";

	/**
	 * Codes that SyncThread.run writes into arg1 of its final message. SYNC_ERR is the preset
	 * value, SYNC_OK means the tables succeeded, and the two SND codes replace SYNC_OK once any
	 * enabled file group finishes without being interrupted.
	 */
	public final static int SYNC_ERR 					= -1;
	public final static int SYNC_CANCEL 				= 0;
	public final static int SYNC_OK 						= 1;
	public final static int SYNC_OK_SND_ERR 				= -2;
	public final static int SYNC_OK_SND_OK 				= 2;
	
	// url section
	public final static String _url_login						=	"/uctaxi/api/log_in.php";
	public final static String _url_get_vozila					=	"/uctaxi/api/get_vozila.php";
	public final static String _url_get_vozaci					=	"/uctaxi/api/get_vozaci.php";
	public final static String _url_get_rejoni					=	"/uctaxi/api/get_rejoni.php";
	public final static String _url_get_stajalista				=	"/uctaxi/api/get_stajalista.php";
	public final static String _url_prihvati_voznju  			=	"/uctaxi/api/prihvati_voznju.php";
	public final static String _url_prihvati_voznju_preko_pinga=	"/uctaxi/api/prihvati_voznju_preko_pinga.php";
	public final static String _url_change_status_voznje  		=	"/uctaxi/api/change_status_voznje.php";
	public final static String _url_get_sync_verzija			=	"/uctaxi/api/get_sync_verzija.php";
	public final static String _url_add_event					=	"/uctaxi/api/add_event.php";
	public final static String _url_prihvati_licitaciju  		=	"/uctaxi/api/prihvati_licitaciju.php";
	public final static String _url_get_status_vozila			=	"/uctaxi/api/get_status_vozila.php";
	public final static String _url_get_statusi_vozila			=	"/uctaxi/api/get_statusi_vozila.php";
	public final static String _url_get_ulice					=	"/uctaxi/api/get_ulice2.php";
	public final static String _url_get_status_sta				=	"/uctaxi/api/get_status_sta.php";
	public final static String _url_stajaliste_prijava			=	"/uctaxi/api/stajaliste_prijava.php";
	public final static String _url_stajaliste_odjava			=	"/uctaxi/api/stajaliste_odjava.php";
	public final static String _url_change_sif					=	"/uctaxi/api/change_sif.php";
	public final static String _url_zona_change					=	"/uctaxi/api/zona_change.php";
	public final static String _url_add_ziva_voznja  			=	"/uctaxi/api/add_ziva_voznja.php";
	public final static String _url_get_stajaliste_info		=	"/uctaxi/api/get_stajaliste_info.php";
	public final static String _url_upozorenje_remove			=	"/uctaxi/api/upozorenje_remove.php";
	public final static String _url_get_vozac_vozilo			=	"/uctaxi/api/get_vozac_vozilo.php";
	/**
	 * Directory suffixes without a .php script. SyncThread appends them to getServerUrl() and then
	 * adds a file name to build each download URL.
	 */
	public final static String	_url_snd_file_dir				=	"/uctaxi/api/sounds/";
	public final static String	_url_kasnjenje					=	"/uctaxi/api/prijavi_kasnjenje.php";
	public final static String _url_send_zona_zavrsavanja		=	"/uctaxi/api/update_zona_zavrsanja.php";
	public final static String _url_poruka_primljena			=	"/uctaxi/api/poruka_primljena.php";
	public final static String	_url_rute_file_dir				=	"/uctaxi/api/routes/";
	public final static String _url_get_tip_poziva				=	"/uctaxi/api/get_tip_poziva.php";
	public final static String _url_change_tarifa				=	"/uctaxi/api/change_tarifa.php";
	public final static String _url_vozac_statistika			=	"/uctaxi/api/vozac_statistika.php";
	public final static String _url_get_reklame				=	"/uctaxi/api/get_reklame.php";
	public final static String	_url_reklame_file_dir			=	"/uctaxi/api/reklame/";

	/**
	 * The one repeating poster this instance keeps a reference to. odjavaSaStajalista and
	 * zonaChange replace it with a new thread, while prijavaNaStajaliste and
	 * killInfinitePostThread only stop it.
	 */
	private ThreadInfinitePost _thInfinitePost= null;
	/**
	 * Current full-sync thread. sihronizuj creates it after cancelSihronizacija has waited for the
	 * previous one to finish.
	 */
	private SyncThread _syncThread	 		= null;
	
	/**
	 * Initialize static message holders
	 */
	static{
		MSG.put(ERR_THREAD_INTERUPT, "Thread interupted!");
		MSG.put(ERR_SRV_ERROR, 		 "Server side error!");
	}
	
	public TaxiHTTP(String serverUrl){
		super(serverUrl);
	}

	/**
	 * This is the only sender here that runs on the caller's thread. It blocks on sendHttpPost
	 * with 4000/4000, which are the same argument positions AdvSyncPostThread fills with its
	 * connect and socket timeouts, and it returns that result directly. For example, typePing 2
	 * sends only keys x, a, b, e and f. typePing 1 with signalStrength 0 adds c and d but not g.
	 */
	public GHTTPResponse sendPing(int typePing, double lat, double lng, long battery_level, 
									long battery_status, long signalStrength, LoginData ld){
		{
			List<NameValuePair> nameValuePairs = new ArrayList<>();
			nameValuePairs.add(new BasicNameValuePair("x", String.valueOf(typePing)));
			nameValuePairs.add(new BasicNameValuePair("a", String.valueOf(battery_level)));
			nameValuePairs.add(new BasicNameValuePair("b", String.valueOf(battery_status)));
			nameValuePairs.add(new BasicNameValuePair("e", ld.getIDVozaca()));
			nameValuePairs.add(new BasicNameValuePair("f", ld.getIDVozila()));
			// GPS ping also carries position and signal strength
			if(typePing == 1){
				nameValuePairs.add(new BasicNameValuePair("c", String.valueOf(lat)));
				nameValuePairs.add(new BasicNameValuePair("d", String.valueOf(lng)));
				if(signalStrength > 0) {
					nameValuePairs.add(new BasicNameValuePair("g", String.valueOf(signalStrength)));
				}
			}
			return sendHttpPost(nameValuePairs, _url_add_event, 4000, 4000);
		}
	}
	
	/**
	 * All event types post to add_event without waiting for a result. poruka is attached only for
	 * the four listed types, and because of the +"" concatenation a null poruka goes out as the
	 * text "null". TIP_PANIK is retried up to 24 times and every other type up to 3 times, with a
	 * 1000 ms sleep after each failed attempt.
	 */
	public void sendEvent(int tip, String poruka, double lat, double lng, LoginData ld){
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(lat)));
		nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(lng)));
		nameValuePairs.add(new BasicNameValuePair("tip", String.valueOf(tip)));
		nameValuePairs.add(new BasicNameValuePair("id_vozaca", ld.getIDVozaca()));
		nameValuePairs.add(new BasicNameValuePair("id_vozila", ld.getIDVozila()));
		if((tip == TBTipEventa.TIP_PORUKA) || (tip == TBTipEventa.TIP_GUZVA)
			|| (tip == TBTipEventa.TIP_POLICIJA) || (tip == TBTipEventa.TIP_DIALOG_ABORT) ){
			nameValuePairs.add(new BasicNameValuePair("poruka", poruka+""));

		}
		if(tip == TBTipEventa.TIP_PANIK){
			sendAdvancedAsyncPost(_url_add_event, nameValuePairs, 1000, 24);
		}else {
			sendAdvancedAsyncPost(_url_add_event, nameValuePairs, 1000, 3);
		}
	}
	
	/**
	 * numAttempts is 1, so one failed post is dropped without a retry and without any report to
	 * the caller.
	 */
	public void sendZonaZavrsavanja(int zonaZavrsavanja, long idVoznje, LoginData ld){
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("zona_zavrsavanja", String.valueOf(zonaZavrsavanja)));
		nameValuePairs.add(new BasicNameValuePair("id_vozila", ld.getIDVozila()));
		nameValuePairs.add(new BasicNameValuePair("voznja_id", String.valueOf(idVoznje)));
		sendAdvancedAsyncPost(_url_send_zona_zavrsavanja, nameValuePairs, 2000, 1);
	}
	
	/**
	 * This uses the shared add_event endpoint with a fixed tip. Up to 5 attempts are made 2 s
	 * apart, and nothing is returned to the caller.
	 */
	public void sendPrekoracenjeBrzine(double lat, double lng, double brzina, long idVoznje, LoginData ld){
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(lat)));
		nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(lng)));
		nameValuePairs.add(new BasicNameValuePair("brzina", String.valueOf(brzina)));
		nameValuePairs.add(new BasicNameValuePair("tip", String.valueOf(TBTipEventa.TIP_PREKORACENJE_BRZINE)));
		nameValuePairs.add(new BasicNameValuePair("id_vozaca", ld.getIDVozaca()));
		nameValuePairs.add(new BasicNameValuePair("id_vozila", ld.getIDVozila()));
		nameValuePairs.add(new BasicNameValuePair("id_voznje", String.valueOf(idVoznje)));
		sendAdvancedAsyncPost(_url_add_event, nameValuePairs, 2000, 5);
	}
	
	/**poslato utaxi backend-u kada je ukucana pogresna tarifa
	 */
	public void sendPogresnaTarifa(double lat, double lng, String tarifa, long voznjaId, LoginData ld){
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(lat)));
		nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(lng)));
		nameValuePairs.add(new BasicNameValuePair("tarifa", tarifa));
		nameValuePairs.add(new BasicNameValuePair("tip", String.valueOf(TBTipEventa.TIP_POGRESNA_TARIFA)));
		nameValuePairs.add(new BasicNameValuePair("id_vozaca", ld.getIDVozaca()));
		nameValuePairs.add(new BasicNameValuePair("id_vozila", ld.getIDVozila()));
		nameValuePairs.add(new BasicNameValuePair("id_voznje", String.valueOf(voznjaId)));
		// Fire-and-forget, with up to 5 attempts spaced by 2000 ms sleeps.
		sendAdvancedAsyncPost(_url_add_event, nameValuePairs, 2000, 5);
	}

	/**
	 * poslato utaxi backend-u sa LER statusom kao tipom dogadjaja.
	 */
	public void sendLerStatusEvent(int status, double lat, double lng, LoginData ld, long idVoznje){
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(lat)));
		nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(lng)));
		nameValuePairs.add(new BasicNameValuePair("tip", String.valueOf(status)));
		nameValuePairs.add(new BasicNameValuePair("id_vozaca", ld.getIDVozaca()));
		nameValuePairs.add(new BasicNameValuePair("id_vozila", ld.getIDVozila()));
		nameValuePairs.add(new BasicNameValuePair("id_voznje", String.valueOf(idVoznje)));
		// The caller's status value is sent as tip, so this reuses add_event for any status
		// number. Up to 3 attempts are made, 2 s apart.
		sendAdvancedAsyncPost(_url_add_event, nameValuePairs, 2000, 3);
	}

	/**poslato utaxi backend-u pri promeni tarife
	 */
	public void sendTarifa(double lat, double lng, long idVoznje, String tarifa, LoginData ld){
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(lat)));
		nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(lng)));
		nameValuePairs.add(new BasicNameValuePair("tip", String.valueOf(TBTipEventa.TIP_TARIFA_PROMENJENA)));
		nameValuePairs.add(new BasicNameValuePair("id_vozaca", ld.getIDVozaca()));
		nameValuePairs.add(new BasicNameValuePair("id_vozila", ld.getIDVozila()));
		nameValuePairs.add(new BasicNameValuePair("id_voznje", String.valueOf(idVoznje)));
		nameValuePairs.add(new BasicNameValuePair("tarifa", tarifa));
		// This carries an event tip but posts to change_tarifa, not add_event. It is retried up to
		// 5 times.
		sendAdvancedAsyncPost(_url_change_tarifa, nameValuePairs, 2000, 5);
	}
	
	/**
	 * brojStajalista of -1 or lower leaves out the broj_stajalista key entirely, and every other
	 * key is always sent. The result goes through sendSyncHttpPost with hndl and msgWhat, using
	 * 5000/4000 in place of that method's shorter overload.
	 */
	public void sendPrihvatanjeVoznje(int kriterijum, int brojStajalista, double lat, double lng, LoginData ld, 
					int licitiranoVreme, long idVoznje, Handler hndl, int msgWhat, String opcije){
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		if(brojStajalista > -1)
			nameValuePairs.add(new BasicNameValuePair("broj_stajalista", String.valueOf(brojStajalista)));
		nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(lat)));
		nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(lng)));
		nameValuePairs.add(new BasicNameValuePair("tip", String.valueOf(TBTipEventa.TIP_VOZNJA_PRIHVATANJE)));
		nameValuePairs.add(new BasicNameValuePair("id_vozaca", ld.getIDVozaca()));
		nameValuePairs.add(new BasicNameValuePair("id_vozila", ld.getIDVozila()));
		nameValuePairs.add(new BasicNameValuePair("licitirano_vreme", String.valueOf(licitiranoVreme)));
		nameValuePairs.add(new BasicNameValuePair("id_voznje", String.valueOf(idVoznje)));
		nameValuePairs.add(new BasicNameValuePair("kriterijum", String.valueOf(kriterijum)));
		nameValuePairs.add(new BasicNameValuePair("opcije", opcije));
		sendSyncHttpPost(_url_prihvati_voznju, nameValuePairs, hndl, msgWhat, 
				5000, 4000);
	}

	/**
	 * Unlike the other ride calls, the vehicle id here is an int argument and is not taken from
	 * LoginData. No driver id or position is sent.
	 */
	public void sendMojaVoznjaPrekoPinga(long idVoznje, int kriterijum, int idVozila, Handler hndl, int msgWhat){
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("id_voznje", String.valueOf(idVoznje)));
		nameValuePairs.add(new BasicNameValuePair("id_vozila", String.valueOf(idVozila)));
		nameValuePairs.add(new BasicNameValuePair("kriterijum", String.valueOf(kriterijum)));
		sendSyncHttpPost(_url_prihvati_voznju_preko_pinga, nameValuePairs, hndl, msgWhat,
							3000, 2000);
	}

	/**
	 * F-ja se poziva da bi se licitirala voznja.
	 */
	public void sendLicitacijaVoznje(double lat, double lng, LoginData ld,
									 int licitiranoVreme, boolean idemKancelariji, long idVoznje, Handler hndl, int msgWhat){
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(lat)));
		nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(lng)));
		nameValuePairs.add(new BasicNameValuePair("tip", String.valueOf(TBTipEventa.TIP_LICITACIJA)));
		nameValuePairs.add(new BasicNameValuePair("id_vozaca", ld.getIDVozaca()));
		nameValuePairs.add(new BasicNameValuePair("id_vozila", ld.getIDVozila()));
		nameValuePairs.add(new BasicNameValuePair("licitirano_vreme", String.valueOf(licitiranoVreme)));
		nameValuePairs.add(new BasicNameValuePair("id_voznje", String.valueOf(idVoznje)));
		// The idem_ka key is present only when idemKancelariji is true, and it is then always "1".
		// The four-argument sendSyncHttpPost overload is used, so no timeouts are given here.
		if(idemKancelariji)
			nameValuePairs.add(new BasicNameValuePair("idem_ka", "1"));
		sendSyncHttpPost(_url_prihvati_licitaciju, nameValuePairs, hndl, msgWhat);
	}
	
	public void requestStatusStajalista(Handler hndl, int msgWhat){
		// A null parameter list is passed because this request carries no form fields.
		sendSyncHttpPost(_url_get_status_sta, null, hndl, msgWhat);
	}
	
	public void requestStajalisteInfo(Handler hndl, int brStajalista, int msgWhat){
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("broj_stajalista", String.valueOf(brStajalista)));
		sendSyncHttpPost(_url_get_stajaliste_info, nameValuePairs, hndl, msgWhat);
	}
	
	/**
	 * request za automatsko recovery statusa vozila.
	 */
	public void recoveryRequestStatus(Handler hndl, int msgWhat, String idVozila){
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("id_vozila", idVozila));
		// Three attempts 500 ms apart with 3500/5000 timeouts. hndl receives one message with the
		// last attempt's JSON under "resp".
		sendAdvancedSyncHttpPost(_url_get_status_vozila, nameValuePairs, hndl, msgWhat, 
				500, 3, 3500, 5000);
	}
	
	/**
	 * An empty sif selects token login: "atoken" is sent instead of "sif", and the other six keys
	 * are the same in both branches. sif must not be null, because isEmpty is called on it. Both
	 * branches use 10000/10000, the longest timeouts in this class.
	 */
	public void loginRequest(Handler hndl, int msgWhat, String sif, String authTokenStr, String idVozila, String idVozaca,
							String versionName, int syncVerzija, String appPackageName, String ipAddress){
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		if (!sif.isEmpty()){
			nameValuePairs.add(new BasicNameValuePair("sif", sif));
			nameValuePairs.add(new BasicNameValuePair("id_vozaca", idVozaca));
			nameValuePairs.add(new BasicNameValuePair("id_vozila", idVozila));
			nameValuePairs.add(new BasicNameValuePair("verzija", versionName));
			nameValuePairs.add(new BasicNameValuePair("sync_ver", syncVerzija+""));
			nameValuePairs.add(new BasicNameValuePair("app_package_name", appPackageName));
			nameValuePairs.add(new BasicNameValuePair("ip_address", ipAddress));
		}
		else{
			nameValuePairs.add(new BasicNameValuePair("atoken", authTokenStr));
			nameValuePairs.add(new BasicNameValuePair("id_vozaca", idVozaca));
			nameValuePairs.add(new BasicNameValuePair("id_vozila", idVozila));
			nameValuePairs.add(new BasicNameValuePair("verzija", versionName));
			nameValuePairs.add(new BasicNameValuePair("sync_ver", syncVerzija+""));
			nameValuePairs.add(new BasicNameValuePair("app_package_name", appPackageName));
			nameValuePairs.add(new BasicNameValuePair("ip_address", ipAddress));

		}
		sendSyncHttpPost(_url_login, nameValuePairs, hndl, msgWhat, 10000, 10000);
	}
	
	public void logOutRequest(int tip, double lat, double lng, LoginData loginData, Handler hndl, int msgWhat){
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("tip", String.valueOf(tip)));
		nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(lat)));
		nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(lng)));
		// The ids come from the Int getters and are converted back to text, unlike the string
		// getters used by the other senders.
		nameValuePairs.add(new BasicNameValuePair("id_vozaca", String.valueOf(loginData.getIDVozacaInt())));
		nameValuePairs.add(new BasicNameValuePair("id_vozila", String.valueOf(loginData.getIDVozilaInt())));
		sendAdvancedSyncHttpPost(_url_add_event, nameValuePairs, hndl, msgWhat, 3000, 3, 
									4000, 5000);
		// This log runs as soon as the retry thread has started, before any server reply.
		GLog.i(TAG, "logOutRequest tipa " + tip + " poslat serveru..");
	}
	
	public void promeniShifru(Handler hndl, int msgWhat, String idVozila, String sifraTrenutna, String sifraNova, String idVozaca){
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("sif", sifraTrenutna));
		nameValuePairs.add(new BasicNameValuePair("id_vozila", idVozila));
		nameValuePairs.add(new BasicNameValuePair("sif_nova", sifraNova));
		nameValuePairs.add(new BasicNameValuePair("id_vozaca", idVozaca));
		sendSyncHttpPost(_url_change_sif, nameValuePairs, hndl, msgWhat);
	}

	/**
	 * Each of the three boolean flags adds its key with value "1" only when true, so a false flag
	 * means the key is absent, not "0". Ride fields come from the Voznja getters, and id_voznje is
	 * its remote id. Up to 5 attempts are made 2 s apart, and one result message goes to hndl.
	 */
	public void sendStatusVoznje(Voznja voznja, double lat, double lng, boolean stigoNaAdresu, boolean imaVoznjeNaCekanju, boolean nemaVremeStizanja,
			LoginData loginData, Handler hndl, int msgWhat){
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(lat)));
		nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(lng)));
		nameValuePairs.add(new BasicNameValuePair("status_voznje", String.valueOf(voznja.getStatus())));
		nameValuePairs.add(new BasicNameValuePair("id_vozaca", loginData.getIDVozaca()));
		nameValuePairs.add(new BasicNameValuePair("id_vozila", loginData.getIDVozila()));
		nameValuePairs.add(new BasicNameValuePair("id_voznje", String.valueOf(voznja.getRemoteID())));
		if(imaVoznjeNaCekanju)
			nameValuePairs.add(new BasicNameValuePair("ima_voznje_nacekanju", String.valueOf(1)));
		if(nemaVremeStizanja)
			nameValuePairs.add(new BasicNameValuePair("nema_vreme_stizanja", String.valueOf(1)));
		if(stigoNaAdresu)
			nameValuePairs.add(new BasicNameValuePair("stigo_naadresu_je_auto", String.valueOf(1)));
		nameValuePairs.add(new BasicNameValuePair("iznos", String.valueOf(voznja.getIznos())));
		nameValuePairs.add(new BasicNameValuePair("kriterijum", String.valueOf(voznja.getKriterijum())));
		nameValuePairs.add(new BasicNameValuePair("tarifa", voznja.getTarifa()));
		nameValuePairs.add(new BasicNameValuePair("distanca", String.valueOf(voznja.getDistanca())));
		sendAdvancedSyncHttpPost(_url_change_status_voznje, nameValuePairs, hndl, msgWhat, 
				2000, 5, 4000, 5000);
	}
	
	public void sendStatusVoznjeLer(int povratak, int brojStajalista, String tarifa, int kriterijum, int statusVoznje,
									long voznjaServerId, double lat, double lng, boolean imaVoznjeNaCekanju, boolean nemaVremeStizanja,
									double iznos, LoginData loginData, Handler hndl, int msgWhat){
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(lat)));
		nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(lng)));
		nameValuePairs.add(new BasicNameValuePair("status_voznje", String.valueOf(statusVoznje)));
		nameValuePairs.add(new BasicNameValuePair("id_vozaca", loginData.getIDVozaca()));
		nameValuePairs.add(new BasicNameValuePair("id_vozila", loginData.getIDVozila()));
		nameValuePairs.add(new BasicNameValuePair("id_voznje", String.valueOf(voznjaServerId)));

		if(imaVoznjeNaCekanju)
			nameValuePairs.add(new BasicNameValuePair("ima_voznje_nacekanju", String.valueOf(1)));
		if(nemaVremeStizanja)
			nameValuePairs.add(new BasicNameValuePair("nema_vreme_stizanja", String.valueOf(1)));
		nameValuePairs.add(new BasicNameValuePair("iznos", String.valueOf(iznos)));
		nameValuePairs.add(new BasicNameValuePair("kriterijum", String.valueOf(kriterijum)));
		nameValuePairs.add(new BasicNameValuePair("tarifa", tarifa));
		// Only the sign of povratak matters: any value from 0 up sends povratak "1" together with
		// broj_stajalista. For example, povratak 0 and brojStajalista 7 send "1" and "7". With
		// povratak -1 neither key is sent.
		if(povratak > -1){
			nameValuePairs.add(new BasicNameValuePair("povratak", "1"));
			nameValuePairs.add(new BasicNameValuePair("broj_stajalista", String.valueOf(brojStajalista)));
		}

		// Logs the full parameter list, including ids and position, before the request starts.
		GLog.i(TAG, "sendStatusVoznjeLer " + nameValuePairs.toString());

		sendAdvancedSyncHttpPost(_url_change_status_voznje, nameValuePairs, hndl, msgWhat,
				2000, 5, 4000, 5000);
	}

	public void sendNovaZivaVoznja(double lat, double lng, double iznos, String tarifa, LoginData loginData, Handler hndl, int msgWhat){
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(lat)));
		nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(lng)));
		nameValuePairs.add(new BasicNameValuePair("id_vozaca", loginData.getIDVozaca()));
		nameValuePairs.add(new BasicNameValuePair("id_vozila", loginData.getIDVozila()));
		nameValuePairs.add(new BasicNameValuePair("iznos", String.valueOf(iznos)));
		nameValuePairs.add(new BasicNameValuePair("tarifa", tarifa));
		// Five attempts 2 s apart. The socket timeout is 4000 here, while the status senders above
		// use 5000.
		sendAdvancedSyncHttpPost(_url_add_ziva_voznja, nameValuePairs, hndl, msgWhat, 
				2000, 5, 4000, 4000);
	}

	public void prijavaNaStajaliste(int brojStajalista, double lat, double lng, LoginData loginData,
									Handler hndl, int msgWhat, boolean prijaviMeZaLerStajaliste){
		// Stops a pending odjava or zona post before this one. Otherwise that thread would keep
		// re-posting until it succeeded and could arrive after this prijava.
		killInfinitePostThread();
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(lat)));
		nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(lng)));
		nameValuePairs.add(new BasicNameValuePair("broj_stajalista", String.valueOf(brojStajalista)));
		nameValuePairs.add(new BasicNameValuePair("id_vozaca", loginData.getIDVozaca()));
		nameValuePairs.add(new BasicNameValuePair("id_vozila", loginData.getIDVozila()));
		nameValuePairs.add(new BasicNameValuePair("ler", prijaviMeZaLerStajaliste ? "1" : "0"));
		sendAdvancedSyncHttpPost(_url_stajaliste_prijava, nameValuePairs, hndl, msgWhat, 500,
									3, 5000, 5000);
	}
	
	/**
	 * SetStatusVozila kao param omogucava da se nekad apdejtuje i status vozila.
	 */
	public void odjavaSaStajalista(int brojStajalista, boolean setStatusVozila, double lat, double lng, LoginData loginData,
									boolean automatskaOdjava, Handler hndl, int msgWhat){
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(lat)));
		nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(lng)));
		nameValuePairs.add(new BasicNameValuePair("broj_stajalista", String.valueOf(brojStajalista)));
		if(setStatusVozila)
			nameValuePairs.add(new BasicNameValuePair("status_vozila", String.valueOf(TBStaVozila.STA_SLOBODAN)));
		if(automatskaOdjava)
			nameValuePairs.add(new BasicNameValuePair("auto_odjava", "1"));
		nameValuePairs.add(new BasicNameValuePair("id_vozaca", loginData.getIDVozaca()));
		nameValuePairs.add(new BasicNameValuePair("id_vozila", loginData.getIDVozila()));
		// The field holds only one thread. The old one is stopped first, or it would keep posting
		// with no reference left to stop it.
		killInfinitePostThread();
		_thInfinitePost = new ThreadInfinitePost(hndl, msgWhat, nameValuePairs, _url_stajaliste_odjava);
		_thInfinitePost.start();
	}
	
	/**
	 * Interrupts the tracked thread and then joins it, so the caller blocks until the thread's
	 * current sendHttpPost returns, which can be up to its 4000/3000 timeouts. The field is
	 * cleared only when the thread was still alive. A finished thread stays referenced but fails
	 * the isAlive check next time.
	 */
	public void killInfinitePostThread(){
		if((_thInfinitePost != null) && (_thInfinitePost.isAlive())){
			_thInfinitePost.interrupt();
			try {
				_thInfinitePost.join();
			} catch (InterruptedException e) {
//				InterruptedException can occurs on join, but it don't matter in this case
			}
			_thInfinitePost = null;
		}
	}
	
	/**
	 * ServiceHandler is passed where ThreadInfinitePost expects a Handler. The post repeats every
	 * 1.5 s until one reply is delivered to hndl or the thread is stopped.
	 */
	public void zonaChange(Zona zona, double lat, double lng, LoginData loginData, ServiceHandler hndl, int msgWhat){
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(lat)));
		nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(lng)));
		nameValuePairs.add(new BasicNameValuePair("broj", String.valueOf(zona.getBroj())));
		nameValuePairs.add(new BasicNameValuePair("status", String.valueOf(zona.getStatus())));
		nameValuePairs.add(new BasicNameValuePair("id_vozaca", loginData.getIDVozaca()));
		nameValuePairs.add(new BasicNameValuePair("id_vozila", loginData.getIDVozila()));
		// ler is sent as "1" only when the zone's getLer is true and is otherwise left out.
		if(zona.getLer())
			nameValuePairs.add(new BasicNameValuePair("ler", "1"));
		killInfinitePostThread();
		_thInfinitePost = new ThreadInfinitePost(hndl, msgWhat, nameValuePairs, _url_zona_change);
		_thInfinitePost.start();
	}
	
	public void prijavaNaPauzu(boolean krajPauze, double lat, double lng, LoginData loginData,
								Handler hndl, int msgWhat){
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		// Event type 28 means coming back from a break and 27 means going on break.
		nameValuePairs.add(new BasicNameValuePair("tip", String.valueOf((krajPauze) ?
							TBTipEventa.TIP_PAUZA_KRAJ : TBTipEventa.TIP_PAUZA_START)));
		nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(lat)));
		nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(lng)));
		nameValuePairs.add(new BasicNameValuePair("id_vozaca", loginData.getIDVozaca()));
		nameValuePairs.add(new BasicNameValuePair("id_vozila", loginData.getIDVozila()));
		sendSyncHttpPost(_url_add_event, nameValuePairs, hndl, msgWhat);
	}
	
	public void sendUpozorenjeRemove(long idUpozorenja, LoginData loginData){
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("id_vozaca", loginData.getIDVozaca()));
		nameValuePairs.add(new BasicNameValuePair("id_vozila", loginData.getIDVozila()));
		nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(idUpozorenja)));
		// Fire-and-forget with 3 attempts 3 s apart. The caller gets no confirmation that the
		// removal reached the server.
		sendAdvancedAsyncPost(_url_upozorenje_remove, nameValuePairs, 3000, 3);
	}
	
	public void sendKasnjenje(int vremeKasnjenja, long idVoznje, double lat, double lng, LoginData loginData){
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("id_vozaca", loginData.getIDVozaca()));
		nameValuePairs.add(new BasicNameValuePair("id_vozila", loginData.getIDVozila()));
		nameValuePairs.add(new BasicNameValuePair("kasnjenje", String.valueOf(vremeKasnjenja)));
		nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(lat)));
		nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(lng)));
		nameValuePairs.add(new BasicNameValuePair("id_voznje", String.valueOf(idVoznje)));
		// Five attempts 2 s apart with no result reported back.
		sendAdvancedAsyncPost(_url_kasnjenje, nameValuePairs, 2000, 5);
	}
	
	/**
	 * Starts three independent requests with the same hndl but different what codes: msgWhat for
	 * get_reklame, then MSG_VOZILA_SYNC and MSG_VOZACI_SYNC. Only the vozila request carries
	 * app_ver.
	 */
	public void sihronizujReklame(DBHelper dbHelper, Handler hndl, int msgWhat){
		sendSyncHttpPost(_url_get_reklame, null, hndl, msgWhat);

		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("app_ver", String.valueOf(GLO.APPLICATION_VERSION)));
		sendSyncHttpPost(_url_get_vozila, nameValuePairs, hndl, ServiceHandler.MSG_VOZILA_SYNC);

		sendSyncHttpPost(_url_get_vozaci, null, hndl, ServiceHandler.MSG_VOZACI_SYNC);

	}
	
	/**
	 * vozacId is an explicit int here, not read from LoginData. The period strings are passed as
	 * given.
	 */
	public void requesVozacStatistika(int vozacId, String periodOd, String periodDo, Handler handler, int msgWhat){
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("id_vozaca", String.valueOf(vozacId)));
		nameValuePairs.add(new BasicNameValuePair("period_od", periodOd));
		nameValuePairs.add(new BasicNameValuePair("period_do", periodDo));
		sendSyncHttpPost(_url_vozac_statistika, nameValuePairs, handler, msgWhat);
	}
	
	public void sihronizuj(Handler hndl, int msgWhat, DBHelper dbHelper, 
							boolean sincSounds, boolean sncBrojeve, boolean sncRuteFile){
		// cancelSihronizacija joins the old thread, so this call can block until that thread
		// notices its interrupt.
		cancelSihronizacija();	//just in case, previous threads can be active
		_syncThread = new SyncThread(hndl, msgWhat, dbHelper, sincSounds, sncBrojeve, sncRuteFile);
		try{
			_syncThread.start();
		} catch(IllegalThreadStateException e){
			GLog.e(TAG, "IllegalThreadStateException while sync with remote database");
		}
	}
	
	/**
	 * Interrupts and waits for the running sync. SyncThread checks interrupted() only between
	 * steps, so a table or file already in progress finishes before the thread exits. The
	 * reference is kept, and after join isAlive is false.
	 */
	public void cancelSihronizacija(){
		if((_syncThread != null) && (_syncThread.isAlive())){
			_syncThread.interrupt();
			try {
				_syncThread.join();
			} catch (InterruptedException e) {
				GLog.w(TAG, "InterruptedException while sync with remote database");
			}
		}
	}
	
	/**
	 * Handler message contains resp string with err_code, err_msg keys
	 */
	private void sendAdvancedSyncHttpPost(String url, List<NameValuePair> nameValuePairs, Handler hndl, int msgWhat,
			int resendDelay, int numAttempts, int connectTimeout, int sockTimeout){
		// A new untracked thread is created for every call, so these retries cannot be cancelled
		// through this class.
		AdvSyncPostThread advSht = new AdvSyncPostThread(url, nameValuePairs, hndl, msgWhat,
										resendDelay, numAttempts, connectTimeout, sockTimeout);
		try{
			advSht.start();
		} catch(IllegalThreadStateException e){
			GLog.e(TAG, "IllegalThreadStateException sendAdvancedHttpPost, thread start");
		}
	}
	
	private void sendAdvancedAsyncPost(String url, List<NameValuePair> nameValuePairs, int resendDelay, int numAttempts){
		// Results are dropped, so the only trace of a failure is whatever sendHttpPost itself
		// records.
		AdvAsyncPostThread advAsync= new AdvAsyncPostThread(url, nameValuePairs, resendDelay, numAttempts);
		try{
			advAsync.start();
		} catch(IllegalThreadStateException e){
			GLog.e(TAG, "IllegalThreadStateException sendAdvancedHttpPost, thread start");
		}
	}
	
	/**
	 * @param strJson json object created from get response string
	 */
	public static GHTTPResponse parseResponse(String strJson){
		GHTTPResponse ghttpResponse = new GHTTPResponse();
		ghttpResponse.setJSONStr(strJson);
		// Transport errors already set in ghttpResponse are kept as they are. The server "err"
		// field is inspected only when there is none.
		if(!ghttpResponse.hasError()){
			String resString = ghttpResponse.getResponse();
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(resString);
				// getString throws when the body is not a JSON object or lacks "err", and the
				// empty catch then leaves the response without an error. For example, {"err":""}
				// stays successful, while {"err":"x"} gets code 4002 with message "Server side
				// error!\nx".
				String err = jsonObj.getString(SRV_ERR_KEY);
				if(!err.isEmpty())
					ghttpResponse.setError(ERR_SRV_ERROR, MSG.get(ERR_SRV_ERROR)+"\n"+err);
			} catch (JSONException e) {
			}
		}
		return ghttpResponse;
	}

	public static GHTTPResponse parseResponse(Bundle bundle){
		GHTTPResponse ghttpResponse = new GHTTPResponse();
		// Same check as the String overload, but the data comes from a Bundle delivered by a
		// Handler message.
		ghttpResponse.setBundle(bundle);
		if(!ghttpResponse.hasError()){
			String resString = ghttpResponse.getResponse();
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(resString);
				String err = jsonObj.getString(SRV_ERR_KEY);
				if(!err.isEmpty())
					ghttpResponse.setError(ERR_SRV_ERROR, MSG.get(ERR_SRV_ERROR)+"\n"+err);
			} catch (JSONException e) {
			}
		}
		return ghttpResponse;
	}
	
	/**
	 * Blocking resend of a pooled request, selected by its TBMsgPool type. Only TIP_STATUS_VOZNJE
	 * is sent, to change_status_voznje with default timeouts. Any other type returns null without
	 * sending, so callers must check for null.
	 */
	public GHTTPResponse sendPooledPost(List<NameValuePair> nameValuePairs, int msgWhat){
		switch(msgWhat){
			case TBMsgPool.TIP_STATUS_VOZNJE:
				return sendHttpPost(nameValuePairs, _url_change_status_voznje);
			default:
				break;
		}
		
		return null;
	}
		
	/*---------------------------------------------------------------------
	 -----------------------------THREADS----------------------------------
	 ---------------------------------------------------------------------*/
	
	public class ThreadInfinitePost extends Thread{
		private final Handler _handler; 
		private final int _msgWhat;
		/**
		 * A reference to the caller's list, the same list object every retry posts.
		 */
		private final List<NameValuePair> _nameValuePairs; //url encoded form data
		private final String _url; //suffix url
		
		public ThreadInfinitePost(Handler hndl, int msgWhat, List<NameValuePair> nameValuePairs, String suffixUrl){
			_handler = hndl;
			_msgWhat = msgWhat;
			_nameValuePairs = nameValuePairs;
			_url = suffixUrl;
		}
		
		/**
		 * Posts every 1500 ms until one successful reply is handed to _handler or the thread is
		 * interrupted. An interrupt during sleep ends it through the catch, and one during
		 * sendHttpPost is seen by interrupted() at the next loop check. For example, two failures
		 * followed by a success make 3 posts, 2 sleeps and 1 message.
		 */
		@Override
		public void run() {
			while(!interrupted()){
				GHTTPResponse ghttpResponse = sendHttpPost(_nameValuePairs, _url, 4000, 3000);
				if(ghttpResponse.hasError()){
					GLog.e(TAG, "ThreadInfinitePost error("+ghttpResponse.getErrCode()+") "+ghttpResponse.getErrMessage());
				} else{
					if(_handler != null){
						Message hndlMsg = _handler.obtainMessage(_msgWhat);
						// The handler gets the response Bundle as message data.
						hndlMsg.setData(ghttpResponse.getBundle());
						hndlMsg.sendToTarget();
						break;
					}
				}
				try {
					sleep(1500);
				} catch (InterruptedException e) {
					GLog.w(TAG, "ThreadInfinitePost interupted while in sleep ..");
					break;
				}
			}
		}
	}
		
	/**
	 * Makes up to _NUM_ATTEMPTS posts, stopping at the first success, and then sends exactly one
	 * Message with what _msgWhat to _hndl. _hndl must not be null, because sendMessage is called
	 * on it without a check.
	 */
	private class AdvSyncPostThread extends Thread{
		private final String _url; //suffix url
		private final List<NameValuePair> _params; //url encoded form data
		private final Handler _hndl; 
		private final int _msgWhat;
		private final int _RESEND_DELAY;
		private final int _NUM_ATTEMPTS;
		private final int _CONN_TIMEOUT;
		private final int _SOCK_TIMEOUT;
		
		public AdvSyncPostThread(String url, List<NameValuePair> nameValuePairs, Handler hndl, int msgWhat,
				int resendDelay, int numAttempts, int connTimeout, int sockTimeout){
			_url = url;
			_params = nameValuePairs;
			_hndl = hndl;
			_msgWhat = msgWhat;
			_RESEND_DELAY = resendDelay;
			_NUM_ATTEMPTS = numAttempts;
			_CONN_TIMEOUT = connTimeout;
			_SOCK_TIMEOUT = sockTimeout;
		}
		
		/**
		 * Result json string is sent under bundle key resp
		 */
		@Override
		public void run() {
			Message msg= Message.obtain();
			Bundle bundle = new Bundle();
			msg.what = _msgWhat;
			// Prebuilt error JSON with code 4001 and the MSG text. It replaces the last attempt's
			// result when a sleep between attempts is interrupted.
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("err_code", ERR_THREAD_INTERUPT);
				jsonObj.put("err_msg", MSG.get(ERR_THREAD_INTERUPT));
			} catch (JSONException e) {
			}
			bundle.putString("resp", jsonObj.toString());
			
			// With 3 attempts that all fail, the loop posts 3 times and sleeps after each one,
			// including the last, before sending.
			for(int i = 0; (!interrupted()) && (i < _NUM_ATTEMPTS); ++i)
			{
				GHTTPResponse response;
				// A timeout of 0 or below in either slot selects the sendHttpPost overload without
				// timeouts.
				if((_CONN_TIMEOUT > 0) && (_SOCK_TIMEOUT > 0)){
					response = sendHttpPost(_params, _url, _CONN_TIMEOUT, _SOCK_TIMEOUT);
				} else {
					response = sendHttpPost(_params, _url);
				}
				// Each attempt overwrites "resp", so the message carries the last response JSON,
				// either the first success or the final failure.
				bundle.putString("resp", response.getJSON().toString());
				msg.setData(bundle);
				if(!response.hasError())
					break;
				try {
					sleep(_RESEND_DELAY);
				} catch (InterruptedException e) {
					bundle.putString("resp", jsonObj.toString());
					break;
				}
			}
			_hndl.sendMessage(msg);
		}
	}
	
	/**
	 * Same retry loop as AdvSyncPostThread but with no handler. Success ends the loop early, and
	 * failures and interrupts are silent.
	 */
	private class AdvAsyncPostThread extends Thread{
		private final String _url; //suffix url
		private final List<NameValuePair> _params; //url encoded form data
		private final int _RESEND_DELAY;
		private final int _NUM_ATTEMPTS;
		
		public AdvAsyncPostThread(String url, List<NameValuePair> nameValuePairs, int resendDelay, int numAttempts){
			_url = url;
			_params = nameValuePairs;
			_RESEND_DELAY = resendDelay;
			_NUM_ATTEMPTS = numAttempts;
		}
		
		@Override
		public void run() {
			for(int i = 0; (!interrupted()) && (i < _NUM_ATTEMPTS); ++i)
			{
				if(!sendHttpPost(_params, _url).hasError()){
					break;
				}
				try {
					sleep(_RESEND_DELAY);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}
	
	/**
	 * Runs the whole database and file sync off the caller's thread. Progress text goes to
	 * _handler as TZ_SIH_UPDATE_UI messages, with the version in a TZ_SYNC_VERZIJA message, and
	 * one final result message is sent with what _msgWhat.
	 */
	private class SyncThread extends Thread{
		private final Handler  		_handler;
		private final int			_msgWhat;
		private final DBHelper 		_dbHelper;
		private final boolean 		_syncSoundUlice;
		private final boolean 		_syncSoundBrojevi;
		private final boolean		_syncRuteFiles;
		/**
		 * Shared log table for failure rows. Some file methods create their own TBLog instead.
		 */
		private final TBLog			_tbLog;
		
		public SyncThread(Handler hndl, int msgWhat,  DBHelper dbHelper, 
						boolean syncSoundUlice, boolean syncSoundBrojevi, boolean syncRuteFiles){
			_handler = hndl;
			_msgWhat = msgWhat;
			_dbHelper = dbHelper;
			_syncSoundUlice = syncSoundUlice;
			_syncSoundBrojevi = syncSoundBrojevi;
			_syncRuteFiles = syncRuteFiles;
			_tbLog = new TBLog(dbHelper);
		}
		
		/**
		 * Posts app_ver to url and replaces the whole local table with the returned array, mapping
		 * tableName to an index and then to an adapter. A new table therefore needs a case in both
		 * switches. The method returns true only when replaceAll succeeds. An unknown name, an
		 * empty array, an error response or a parse failure all leave errorFlag true and post the
		 * failure text.
		 */
		private boolean sihronizujTabelu(String tableName, String url, DBHelper dc){
			GLog.i(TAG, "Sihronizacija " + tableName + " zapoceta..");
			_handler.sendMessage(_handler.obtainMessage(DlgSyncProgress.TZ_SIH_UPDATE_UI, "Sihronizacija " + tableName + " zapoceta..")); 
			List<NameValuePair> nameValuePairs = new ArrayList<>();
			nameValuePairs.add(new BasicNameValuePair("app_ver", String.valueOf(GLO.APPLICATION_VERSION)));
			boolean errorFlag = true;
			GHTTPResponse ghttpResponse = sendHttpPost(nameValuePairs, url);
			if(!ghttpResponse.hasError()){
				JSONArray jsonArray;
				try {
					jsonArray = new JSONArray(ghttpResponse.getResponse());
					if(jsonArray.length() > 0){
						GDBAdapter gAdapter = null;
						int tip = -1;
						switch(tableName){
							case "tb_vozaci":
								tip = 0;
							break;
							case "tb_vozila":
								tip = 1;
							break;
							case "tb_stajalista":
								tip = 2;
							break;
							case "tb_rejoni":
								tip = 3;
							break;
							case "tb_vozilo_vozac":
								tip = 4;
							break;
							default:
							break;
						}
						if(tip != -1){
							switch(tip){
								case 0:
									gAdapter = new TBVozaci(dc);
								break;
								case 1:
									gAdapter = new TBVozila(dc);
								break;
								case 2:
									gAdapter = new TBStajalista(dc);
								break;
								case 3:
									gAdapter = new TBRejoni(dc);
								break;
								case 4:
									gAdapter = new TBVozilaVozaci(dc);
								break;
								default:
								break;
							}
							if(gAdapter != null){
								// replaceAll is given the whole array. Its boolean result decides
								// success; on false only the "NIJE" message below is posted.
								errorFlag = !gAdapter.replaceAll(jsonArray);
								if(!errorFlag)
									_handler.sendMessage(_handler.obtainMessage(DlgSyncProgress.TZ_SIH_UPDATE_UI, 
																	"Sihronizacija " + tableName + " .. uspesno zavrsena.")); 
							}
						}
					}
				} catch (JSONException e) {
					// The body was not a JSON array. The failure is logged and also written to
					// tb_log without a stop.
					GLog.w(TAG, " sihronizuj - server response can't be convert to JSONArray..");
					_tbLog.addRowAsync("Sihronizacija(" + tableName + ") -Greska u konvertovanju odgovora sa servera, " + e.getMessage());
				} catch (IllegalArgumentException e){
					GLog.e(TAG, " sihronizuj - creating table adapter IllegalArgumentException: "+e.getMessage());
					_tbLog.addRowAsync("Sihronizacija(" + tableName + ") -Interna greska DBHelper = null!");
				}
			} else{
				GLog.e(TAG, " sihronizuj - server error "+ghttpResponse.getErrMessage());
				_tbLog.addRowAsync("Sihronizacija(" + tableName + ") -Greska u komunikaciji sa serverom: " + ghttpResponse.getErrMessage());
			}
			if(errorFlag)
				_handler.sendMessage(_handler.obtainMessage(DlgSyncProgress.TZ_SIH_UPDATE_UI, 
															"Sihronizacija " + tableName + " .. NIJE uspesno zavrsena!")); 
			return !errorFlag;
		}
		
		/**
		 * The response body must be a bare integer. Integer.parseInt throws NumberFormatException,
		 * which is a subclass of IllegalArgumentException and is caught. For example, a body of
		 * "42" sends TZ_SYNC_VERZIJA with arg1 42. A body of "42\n" fails and is reported as
		 * unsuccessful.
		 */
		private boolean sihronizujVerziju(){
			GLog.i(TAG, "Sihronizacija verzije zapoceta..");
			_handler.sendMessage(_handler.obtainMessage(DlgSyncProgress.TZ_SIH_UPDATE_UI, 
														"Sihronizacija verzije zapoceta..")); 
			boolean errorFlag = true;
			GHTTPResponse  ghttpResponse = sendHttpPost(null, _url_get_sync_verzija);
			if(!ghttpResponse.hasError()){
				try {
					int sync_verzija = Integer.parseInt(ghttpResponse.getResponse());
					_handler.sendMessage(_handler.obtainMessage(DlgSyncProgress.TZ_SYNC_VERZIJA, 
																sync_verzija,
																0,
																"Sihronizacija verzije .. uspesno zavrsena.")); 
					errorFlag = false;
				}catch (IllegalArgumentException e) {
					GLog.e(TAG, " sihronizuj - verzija: "+e.getMessage());
					_tbLog.addRowAsync("Sihronizacija verzija - number format error");
				}
			} else{
				GLog.e(TAG, " sihronizuj - server error "+ghttpResponse.getErrMessage());
				_tbLog.addRowAsync("Sihronizacija verzija -Greska u komunikaciji sa serverom: " + ghttpResponse.getErrMessage());
			}
			if(errorFlag)
				_handler.sendMessage(_handler.obtainMessage(DlgSyncProgress.TZ_SIH_UPDATE_UI, 
															"Sihronizacija verzija .. NIJE uspesno zavrsena!")); 
			return !errorFlag;
		}
		
		/**
		 * Sends the last local verzija so the server can return only newer rows. Returns 1 on
		 * success, 0 on failure and -1 when interrupted after the request or after parsing, in
		 * which case no result text is posted. An empty array still counts as success here, unlike
		 * in sihronizujTabelu.
		 */
		private int sihronizujUlice(){
			GLog.i(TAG, "Sihronizacija tb_ulice zapoceta..");
			_handler.sendMessage(_handler.obtainMessage(DlgSyncProgress.TZ_SIH_UPDATE_UI, "Sihronizacija tb_ulice zapoceta..")); 
			TBUlice tblUlice = new TBUlice(_dbHelper);
			List<NameValuePair> nameValuePairs = new ArrayList<>();
			nameValuePairs.add(new BasicNameValuePair("verzija", String.valueOf(tblUlice.getLastVerzija())));
			int resultFlag = 0;
			GHTTPResponse ghttpResponse = sendHttpPost(nameValuePairs, _url_get_ulice);
			if(interrupted()) return -1;
			if(!ghttpResponse.hasError()){
				JSONArray jsonArray;
				try {
					jsonArray = new JSONArray(ghttpResponse.getResponse());
					if(interrupted()) return -1;
					if(jsonArray.length() > 0){
						// An empty table takes a plain insert of all rows, and a filled one takes
						// insert-or-replace so existing rows are updated.
						if(tblUlice.getCount() == 0)
							tblUlice.insert(jsonArray);
						else
							tblUlice.insertOrReplaceRows(jsonArray);
					}
					resultFlag = 1;
				} catch (JSONException e) {
					GLog.w(TAG, " sihronizuj - server response can't be convert to JSONArray..");
					_tbLog.addRowAsync("Sihronizacija(tb_ulice) -Greska u konvertovanju odgovora sa servera, " + e.getMessage());
				}
			} else{
				GLog.e(TAG, " sihronizuj - server error "+ghttpResponse.getErrMessage());
				_tbLog.addRowAsync("Sihronizacija(tb_ulice) -Greska u komunikaciji sa serverom: " + ghttpResponse.getErrMessage());
			}
			if(resultFlag == 1)
				_handler.sendMessage(_handler.obtainMessage(DlgSyncProgress.TZ_SIH_UPDATE_UI, 
								"Sihronizacija tb_ulice .. uspesno zavrsena.")); 
			else  if(resultFlag == 0)
				_handler.sendMessage(_handler.obtainMessage(DlgSyncProgress.TZ_SIH_UPDATE_UI, 
															"Sihronizacija tb_ulice .. NIJE uspesno zavrsena!")); 
			return  resultFlag;
		}
		
		/**
		 * Downloads each sound file listed by getNewSndFilesList. Each pair holds the row id to
		 * mark as updated, used as first, and the file name, used as second. Returns 1 when the
		 * list is empty or every file succeeds, 0 when any file fails, and -1 on interrupt.
		 */
		private int sihronizujSndFiles(){
			TBUlice tblUlice = new TBUlice(_dbHelper);
			TBLog tbLog = new TBLog(_dbHelper);
			ArrayList<Pair<Integer, String>> filesToSync = tblUlice.getNewSndFilesList();
			int resultFlag = 1;
			Iterator<Pair<Integer, String>> iter;
			int listSize = filesToSync.size();
			if(listSize <= 0){
				_handler.sendMessage(_handler.obtainMessage(DlgSyncProgress.TZ_SIH_UPDATE_UI, 
							"*** Svi zvuchni fajlovi vec imaju nanjnovije verzije.")); 
				return resultFlag; 
			}
			_handler.sendMessage(_handler.obtainMessage(DlgSyncProgress.TZ_SIH_UPDATE_UI, 
													"*** Zapoceta sihronizacija " + listSize + " zvucnih fajlova:")); 
			
			GUtils.createDirIfNotExists("/uctaxi/sounds");
			String destinationLocalDir = Environment.getExternalStorageDirectory() + "/uctaxi/sounds/";
			String urlFileDir = getServerUrl() + _url_snd_file_dir;
			iter = filesToSync.iterator();
			while(iter.hasNext()){
				Pair<Integer, String> nextElem = iter.next();
				String destinationFile = destinationLocalDir + nextElem.second;
				// The canonical-path check runs before the download. A name such as "../x.mp3"
				// resolves outside the sounds directory, is never fetched and counts as a failure.
				if(isInsideDir(destinationLocalDir, destinationFile)
						&& downloadFile(urlFileDir + nextElem.second, destinationFile)){
					_handler.sendMessage(_handler.obtainMessage(DlgSyncProgress.TZ_SIH_UPDATE_UI, "  - File " + nextElem.second + " preuzet uspesno.")); 
					// Marks only successful files, so failed ones stay in the list for the next
					// sync.
					tblUlice.setSndFileUpdated(nextElem.first);
				} else {
					resultFlag = 0;
					_handler.sendMessage(_handler.obtainMessage(DlgSyncProgress.TZ_SIH_UPDATE_UI, "  - File " + nextElem.second + " NIJE USPESNO preuzet!")); 						
					tbLog.addRowAsync("Sihronizacija  - File " + nextElem.second + " NIJE USPESNO preuzet!");
				}
				if(interrupted()){
					return -1;
				}
			}
			return resultFlag;
		}

		private int sihronizujSndFilesBrojevi(){
			TBLog tbLog = new TBLog(_dbHelper);
			int resultFlag = 1;
			_handler.sendMessage(_handler.obtainMessage(DlgSyncProgress.TZ_SIH_UPDATE_UI, 
					"*** Zapoceta sihronizacija 301 zvucnih fajlova(Brojevi):")); 
			GUtils.createDirIfNotExists("/uctaxi/sounds");
			String destinationLocalDir = Environment.getExternalStorageDirectory() + "/uctaxi/sounds/";
			String urlFileDir = getServerUrl() + _url_snd_file_dir;
			// This always requests br_1.mp3 through br_301.mp3 and then br_a through br_h, with no
			// version check. An interrupt in either loop sets -1 and ends the download.
			for(int i = 1; i <= 301; ++i){
				String fileName = "br_" + i + ".mp3";
				// A failed file does not stop the loop. resultFlag stays 0 for the rest of the run
				// unless an interrupt sets it to -1.
				if(downloadFile(urlFileDir + fileName, destinationLocalDir + fileName)){
					_handler.sendMessage(_handler.obtainMessage(DlgSyncProgress.TZ_SIH_UPDATE_UI, "  - File " + fileName + " preuzet uspesno.")); 
				} else {
					_handler.sendMessage(_handler.obtainMessage(DlgSyncProgress.TZ_SIH_UPDATE_UI, "  - File " + fileName + " NIJE USPESNO preuzet!"));
					tbLog.addRowAsync("Sihronizacija  - File " + fileName + " NIJE USPESNO preuzet!");
					resultFlag = 0;
				}
				if(interrupted()){
					resultFlag = -1;
					break;
				}
			}
			// interrupted() has already cleared the flag, so the letter loop checks for -1.
			String[] brSlova = { "a", "b", "c", "d", "e", "f", "g", "h"};
			for(int br = 0; resultFlag != -1 && br < brSlova.length; ++br){
				String fileName = "br_" + brSlova[br] + ".mp3";
				if(downloadFile(urlFileDir + fileName, destinationLocalDir + fileName)){
					_handler.sendMessage(_handler.obtainMessage(DlgSyncProgress.TZ_SIH_UPDATE_UI, "  - File " + fileName + " preuzet uspesno.")); 
				} else {
					_handler.sendMessage(_handler.obtainMessage(DlgSyncProgress.TZ_SIH_UPDATE_UI, "  - File " + fileName + " NIJE USPESNO preuzet!"));
					tbLog.addRowAsync("Sihronizacija  - File " + fileName + " NIJE USPESNO preuzet!");
					resultFlag = 0;
				}
				if(interrupted()){
					resultFlag = -1;
					break;
				}
			}
			return resultFlag;
		}

		/**
		 * Fetches a fixed set of eight route files into routes/serbia-latest on each call, with no
		 * version check. Failures are shown only as progress text and are not written to tb_log.
		 */
		private int syncRuteFiles(){
			int resultFlag = 1;
			_handler.sendMessage(_handler.obtainMessage(DlgSyncProgress.TZ_SIH_UPDATE_UI, 
					"*** Zapoceta sihronizacija MAPA fajlova:")); 
			GUtils.createDirIfNotExists("/uctaxi/routes/serbia-latest");
			String destinationLocalDir = Environment.getExternalStorageDirectory() + "/uctaxi/routes/serbia-latest/";
			String urlFileDir = getServerUrl()+_url_rute_file_dir+"serbia-latest/";
			String[] fileNames = new String[]{"edges", "geometry", "names", "nodes", "properties",
											"shortcuts_shortest_car", "nodes_ch_shortest_car", "location_index"};
			for(int i = 0; i < fileNames.length; ++i){
				if(downloadFile(urlFileDir+fileNames[i], destinationLocalDir+fileNames[i])){
					_handler.sendMessage(_handler.obtainMessage(DlgSyncProgress.TZ_SIH_UPDATE_UI, "  - File " + fileNames[i] + " preuzet uspesno.")); 
				} else {
					resultFlag = 0;
					_handler.sendMessage(_handler.obtainMessage(DlgSyncProgress.TZ_SIH_UPDATE_UI, "  - File " + fileNames[i] + " NIJE USPESNO preuzet!")); 
				}
				if(interrupted()){
					resultFlag = -1;
					break;
				}
			}
			return resultFlag;
		}

		/**
		 * Downloads image files listed by getReklameFilesList into /uctaxi/reklame, using only the
		 * last path segment as both the server and local name. Files that already exist locally
		 * are skipped without checking their content. Returns 1, 0 or -1 in the same way as the
		 * sound methods.
		 */
		public int syncReklameFiles(){
			TBReklame tbrekalme = new TBReklame(_dbHelper);
			TBLog tbLog = new TBLog(_dbHelper);

			ArrayList<String> filesToSync = tbrekalme.getReklameFilesList();
			int resultFlag = 1;
			int listSize = filesToSync.size();
			if(listSize > 0) {
				_handler.sendMessage(_handler.obtainMessage(DlgSyncProgress.TZ_SIH_UPDATE_UI,
						"*** Zapoceta sihronizacija " + listSize + " zvucnih fajlova:"));
				GUtils.createDirIfNotExists("/uctaxi/reklame");
				String destinationLocalDir = Environment.getExternalStorageDirectory() + "/uctaxi/reklame/";
				String urlFileDir = getServerUrl() + _url_reklame_file_dir;
				String[] deloviPutanje;
				for (int i = 0; i < filesToSync.size(); i++) {
					deloviPutanje = filesToSync.get(i).split("/");
					// The last segment must contain a dot, because index 1 of its split is read.
					// For example, "x/promo.html" gives "html" and is skipped, while "x/b.jpg"
					// gives "jpg" and is downloaded to reklame/b.jpg.
					if("html".equals(deloviPutanje[deloviPutanje.length - 1].split("\\.")[1])){
						//znači ako je html!
						continue;
					}
					if (new File(destinationLocalDir+deloviPutanje[deloviPutanje.length-1]).exists()){
						continue;
					}
					if (downloadFile(urlFileDir + deloviPutanje[deloviPutanje.length-1], destinationLocalDir + deloviPutanje[deloviPutanje.length-1])) {
						_handler.sendMessage(_handler.obtainMessage(DlgSyncProgress.TZ_SIH_UPDATE_UI, "  - File " + deloviPutanje[deloviPutanje.length-1] + " preuzet uspesno."));
					} else {
						_handler.sendMessage(_handler.obtainMessage(DlgSyncProgress.TZ_SIH_UPDATE_UI, "  - File " + deloviPutanje[deloviPutanje.length-1] + " NIJE USPESNO preuzet!"));
						tbLog.addRowAsync("Sihronizacija  - File " + deloviPutanje[deloviPutanje.length-1] + " NIJE USPESNO preuzet!");
						resultFlag = 0;
					}
					if (interrupted()) {
						resultFlag = -1;
						break;
					}
				}
				return resultFlag;
			} else {
				_handler.sendMessage(_handler.obtainMessage(DlgSyncProgress.TZ_SIH_UPDATE_UI, "*** Nema reklama."));
				return resultFlag;
			}
		}

		/**
		 * Resolves both paths canonically, following ".." and symbolic links, and requires the
		 * target to start with the base plus a separator. For example, ".../sounds2/a" does not
		 * match base ".../sounds". An IOException while resolving returns false.
		 */
		private boolean isInsideDir(String baseDir, String filePath) {
			try {
				String base = new File(baseDir).getCanonicalPath();
				String target = new File(filePath).getCanonicalPath();
				return target.startsWith(base + File.separator);
			} catch (IOException e) {
				return false;
			}
		}

		/**
		 * Streams the URL into destinationFilePath in 4 KB chunks, using the inherited
		 * DEF_CONN_TIMEOUT and DEF_SOCKET_TIMEOUT. A non-200 status returns false before any local
		 * file is opened. Any exception is logged and yields false. The finally block closes both
		 * streams and disconnects, including on the early return.
		 */
		private boolean downloadFile(String urlString, String destinationFilePath) {
			InputStream in = null;
			OutputStream out = null;
			HttpURLConnection conn = null;
			boolean result = false;

			try {
				URL url = new URL(urlString);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(DEF_CONN_TIMEOUT);
				conn.setReadTimeout(DEF_SOCKET_TIMEOUT);
				conn.connect();
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK){
					return false;
				}

				in = conn.getInputStream();
				out = new FileOutputStream(destinationFilePath);
				byte[] buffer = new byte[4096];
				int len;

				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}

				result = true;

			} catch (Exception e) {
				GLog.e(TAG, "File download error: " + e.getMessage());
			} finally {
				try {
					if (out != null) out.close();
					if (in != null) in.close();
				} catch (IOException ignored) {}

				if (conn != null){
					conn.disconnect();
				}
			}

			return result;
		}

		/**
		 * First empties TBVoznje, TBUpozorenje and TBMsgPool, before any network call, so they
		 * stay empty even if the sync fails. Tables then load in a fixed order. An interrupt seen
		 * between steps returns with no final message, so the receiver gets no result for a
		 * cancelled sync.
		 */
		@Override
		public void run() {
			GLog.i(TAG, "Sihronizacija sa serverom zapoceta.");
			boolean status =true;
			Message hndlMsg = new Message();
			hndlMsg.what = _msgWhat;
			// Stays SYNC_ERR unless every table step succeeds, and a table failure still falls
			// through to send this message.
			hndlMsg.arg1 = SYNC_ERR;	//default value
			
			GLog.i(TAG, "Clear TBVoznje..");
			new TBVoznje(_dbHelper).clearAll(); 
			GLog.i(TAG, "Clear TBUpozorenje..");
			new TBUpozorenje(_dbHelper).clearAll();
			GLog.i(TAG, "Clear TBMsgPool..");
			new TBMsgPool(_dbHelper).clearAll();
			
			status = sihronizujTabelu("tb_vozaci", _url_get_vozaci, _dbHelper);
			if(status){
				if(interrupted())
					return;
				status = sihronizujTabelu("tb_vozila", _url_get_vozila, _dbHelper);
				if(status){
					if(interrupted())
						return;
					status = sihronizujTabelu("tb_rejoni", _url_get_rejoni, _dbHelper);
					if(status){
						if(interrupted())
							return;
						status = sihronizujTabelu("tb_stajalista", _url_get_stajalista, _dbHelper);
						if(status){
							// tb_vozilo_vozac is synced only when the build's application id
							// matches the FlavorFactory constant. In any other build, status keeps
							// the stajalista result.
							if(FlavorFactory.AS_TAXI_PACKAGE_NAME.contentEquals(BuildConfig.APPLICATION_ID)){
								status = sihronizujTabelu("tb_vozilo_vozac", _url_get_vozac_vozilo, _dbHelper);
							}
							if(status){
								status = sihronizujVerziju();
								if(status){
									if(interrupted())
										return;
									int uliceStatus = sihronizujUlice();
									// A -1 means interrupted, so the thread exits without the
									// final message, just as for the other interrupt checks.
									if(uliceStatus == -1)
										return;
									status = uliceStatus == 1;
								}
							}
						}
					}
				}
			}
			
			if (status){
				_handler.sendMessage(_handler.obtainMessage(DlgSyncProgress.TZ_SIH_UPDATE_UI, 
						"==== DB uspesno sihronizovana ====")); 
				hndlMsg.arg1 = SYNC_OK;
				// The three file downloads run one after another; an error in any group is kept
				// as SYNC_OK_SND_ERR. A -1 from any group ends the run without a message.
				if(_syncSoundUlice){
					// For example, sounds returning 1 set SYNC_OK_SND_OK (2), numbers returning 0
					// set SYNC_OK_SND_ERR (-2), and routes returning 1 then leave -2 in place.
					switch(sihronizujSndFiles()){
						case 1:
							hndlMsg.arg1 = SYNC_OK_SND_OK;
						break;
						case 0:
							hndlMsg.arg1 = SYNC_OK_SND_ERR;
						break;
						case -1:
							return;
					}
				}
				if(_syncSoundBrojevi){
					switch(sihronizujSndFilesBrojevi()){
						case 1:
							if(hndlMsg.arg1 != SYNC_OK_SND_ERR) hndlMsg.arg1 = SYNC_OK_SND_OK;
						break;
						case 0:
							hndlMsg.arg1 = SYNC_OK_SND_ERR;
						break;
						case -1:
							return;
					}
				}
				if(_syncRuteFiles) {
					switch(syncRuteFiles()){
						case 1:
							if(hndlMsg.arg1 != SYNC_OK_SND_ERR) hndlMsg.arg1 = SYNC_OK_SND_OK;
						break;
						case 0:
							hndlMsg.arg1 = SYNC_OK_SND_ERR;
						break;
						case -1:
							return;
					}
				}
			}
				
		
			GLog.i(TAG, "Sihronizacija sa serverom zavrsena.");
			// Sent once on every path that is not interrupted, with arg1 SYNC_ERR, SYNC_OK or one
			// of the SND codes.
			_handler.sendMessage(hndlMsg);
		}
		
	}
	
}
