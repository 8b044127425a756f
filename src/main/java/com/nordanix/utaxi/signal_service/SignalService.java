/*
 * Runs in the background while a driver is logged in, connecting the phone to the dispatch server,
 * the location providers and a taximeter. It receives commands as intents with a KEY_COMMAND extra
 * and turns most of them into TaxiHTTP requests. The replies come back through the static
 * ServiceHandler as Messages to the handle* methods, which update the shared StatusVozila object
 * and local tables. Changes in _status call back into the listener methods here, which send
 * further requests and in-app broadcasts tagged with a BCT_ type under BC_TYPE_KEY.
 * startServiceThreads starts the ping thread, socket listener, taximeter link and location updates
 * on login or recovery, and stopServiceThreads stops them on logout or stop. After a restart,
 * state is rebuilt from the server through doServiceRecovery and handleRequestStatusResponse.
 */
package com.nordanix.utaxi.signal_service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;

import com.belrirex.glib.GDBAdapter;
import com.belrirex.glib.GHTTPResponse;
import com.belrirex.glib.GLog;
import com.nordanix.utaxi.ActMain;
import com.nordanix.utaxi.BuildConfig;
import com.nordanix.utaxi.GLO;
import com.nordanix.utaxi.R;
import com.nordanix.utaxi.TaxiHTTP;
import com.nordanix.utaxi.TaxiReciver;
import com.nordanix.utaxi.db.DBHelper;
import com.nordanix.utaxi.db.TBKriterijum;
import com.nordanix.utaxi.db.TBLog;
import com.nordanix.utaxi.db.TBReklame;
import com.nordanix.utaxi.db.TBStaVozila;
import com.nordanix.utaxi.db.TBStaVoznje;
import com.nordanix.utaxi.db.TBTipEventa;
import com.nordanix.utaxi.db.TBTipPoziva;
import com.nordanix.utaxi.db.TBUpozorenje;
import com.nordanix.utaxi.db.TBVozaci;
import com.nordanix.utaxi.db.TBVozila;
import com.nordanix.utaxi.db.TBVoznje;
import com.nordanix.utaxi.flavors.FlavorFactory;
import com.nordanix.utaxi.usb_accessory.USBAccessoryManager;
import com.nordanix.utaxi.utils.Ler;
import com.nordanix.utaxi.utils.LoginData;
import com.nordanix.utaxi.utils.Stajaliste;
import com.nordanix.utaxi.utils.StatusVozila;
import com.nordanix.utaxi.utils.TaxiToast;
import com.nordanix.utaxi.utils.Taximetar;
import com.nordanix.utaxi.utils.Voznja;
import com.nordanix.utaxi.utils.Zona;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;




/**
 * Acts as its own LocationListener, so provider callbacks arrive here directly. Acts as the
 * StatusVozila.StatusChangedListener of _status, so every state change in _status comes back
 * through the on* callbacks below, which send it to the server and broadcast it.
 */
public class SignalService extends Service implements LocationListener, StatusVozila.StatusChangedListener {

    public static final String TAG = "SignalService";

    /**
     * Action set on the notification's intent to ActMain, so tapping the foreground notification
     * can be told apart from a normal launch.
     */
    public static final String ACTION_SHOW_APP = "ucTaxi.show.app";
    /**
     * Both notification builders pass this id to startForeground, so a later call replaces the
     * earlier notification instead of adding one.
     */
    public static final int SERVICE_NOTIFICATION_ID = 1;

    /**
     * Extra read in onStartCommand. An intent that lacks it is accepted but does nothing, while a
     * null intent takes the restart branch.
     */
    public static final String KEY_COMMAND = "key_cmd";

    /**
     * Values for KEY_COMMAND. Each one is matched in the if/else chain of onStartCommand, so a new
     * command needs both a constant here and a branch there.
     */
    public static final int CMD_START_SERVICE = 1;
    public static final int CMD_STOP_SERVICE = 2;
    public static final int CMD_SEND_MSG = 3;
    public static final int CMD_SERVERURL_CHANGED = 4;
    public static final int CMD_LOGGED_IN = 5;
    public static final int CMD_LOGGED_OUT = 6;

    public static final int CMD_APP_RECOVERY = 11;
    public static final int CMD_PAUZA = 12;
    public static final int CMD_STAJALISTE_PRIJAVA = 13;
    public static final int CMD_STAJALISTE_ODJAVA = 14;
    public static final int CMD_LICITACIJA_VREME = 15;
    public static final int CMD_MOJA_VOZNJA_VREME = 16;
    public static final int CMD_SET_LER_STATUS = 17;
    public static final int CMD_TAXIMETAR_START = 18;
    public static final int CMD_TAXIMETAR_STOP = 19;
    public static final int CMD_REQ_DEBUG_INFO = 20;
    public static final int CMD_UPOZORENJE_REMOVE = 21;
    public static final int CMD_KASNJENJE = 22;
    public static final int CMD_OTKAZ_POVRATAK = 23;
    public static final int CMD_LER_POVRATAK = 24;
    public static final int CMD_DIALOG_ABORT = 25;

    public static final int CMD_SEND_ZONA_ZAVRSAVANJA = 26;
    public static final int CMD_SEND_REKLAMA_HIDE = 27;
    public static final int CMD_SEND_REKLAMA_DELAY = 28;

    /**
     * Extra keys shared by command intents and outgoing broadcasts. Some broadcasts use literal
     * keys such as "broj", "rbr" and "status_voznje" instead, so receivers must match those
     * strings exactly.
     */
    public static final String KEY_SRV_MSG_DATA = "srv_msg_data";
    public static final String KEY_SRV_RESP_TIP = "srv_resp_tip";
    public static final String KEY_MOJA_VOZNJA_BUNDLE = "moja_json";
    public static final String KEY_MOJA_VOZNJA_LOCID = "moja_loc_id";
    public static final String KEY_DLG_ABORT = "prekriven_dlg_koji";
    public static final String KEY_FORCE_SRV_RECOVERY = "force_srv_rec";
    public static final String KEY_SPEED = "speed";
    public static final String KEY_PAUZA_KRAJ = "pauza_kraj";
    public static final String KEY_PAUZA_MOZE_START = "more_pauza";
    public static final String KEY_TIP_EVENTA = "key_tip";
    public static final String KEY_ZONA_ZAVRSAVANJA = "zona_zavrsavanja";
    public static final String KEY_PORUKA = "key_poruka";
    public static final String KEY_LAT = "lat";
    public static final String KEY_LNG = "lng";
    public static final String KEY_SERVERURL = "key_srv_url";
    public static final String KEY_LIC_VREME = "lic_vreme";
    public static final String KEY_LIC_OPCIJE_VOZNJE = "opcije";
    public static final String KEY_LIC_IDEM_KA = "lic_idem_kalokaciji";
    public static final String KEY_VOZNJA_REMEOTE_ID = "remote_id";
    public static final String KEY_KRITERIJUM = "kriterijum";
    public static final String KEY_LER_POVRATAK_STA = "ler_povratak";
    public static final String KEY_LER = "ler";
    public static final String KEY_UPOZORENJE_ID = "upozorenje_id";
    public static final String KEY_VERZIJA_PRE_DODAVANJA = "vrezija_pre";

    public static final String KEY_STAJALISTE_BROJ = "sta_broj";
    public static final String KEY_STAJALISTE_IME = "sta_ime";

    /**
     * Values put under KEY_SRV_RESP_TIP in ping broadcasts. Zero or positive values come from a
     * parsed reply, and negative ones mark a failed or missing reply.
     */
    public static final int SRT_NOVE_VOZNJE = 1;
    public static final int SRT_NOVA_UPOZORENJA = 6;
    public static final int SRT_NOVA_UPOZORENJA_PANIK = 7;
    public static final int SRT_NORESPONSE = -1;
    public static final int SRT_ERROR = -2;
    public static final int SRT_OK = 0;

    /**
     * Every broadcast from this service carries one BCT_ value under this key. Most of them share
     * the action BC_LOW_PRIORITY, so receivers tell them apart by this value.
     */
    public static final String BC_TYPE_KEY = "bc_tip";
    public static final String KEY_GPS_ENABLED = "gps_enabled";
    public static final String KEY_GPS_HAS_ACC = "gps_has_acc";
    public static final String KEY_GPS_ACC = "gps_acc";
    public static final String KEY_GPS_HAS_LOCATION = "gps_has_location";
    public static final String KEY_GPS_BEARING = "gps_angle";
    public static final String KEY_GPS_STATUS = "gps_status";
    public static final String KEY_GPS_PROVIDER = "gps_provider";
    public static final String KEY_VOZILO_STATUS = "vozilo_status";
    public static final String KEY_TIME = "preostalo_vreme";
    public static final String KEY_TAXIM_TARIFA = "tx_tarifa";
    public static final String KEY_TAXIM_IZNOS = "tx_iznos";
    public static final String KEY_TAXIM_CONN_STATUS = "tx_conn_status";
    public static final String KEY_TAXIM_WHAT = "tx_what";


    /**
     * Broadcast types, grouped roughly by tens but not declared in numeric order. For example,
     * BCT_TAXIMETAR_PAYMENT (80) follows BCT_TAXIMETAR_CONN_STATUS (85), and BCT_POOLED_MSG (60)
     * sits among the 170s, so a new value must be checked against the whole list for clashes.
     */
    public static final int BCT_PING = 10;
    public static final int BCT_PANIK = 20;
    public static final int BCT_LOCATION_CHANGE = 30;
    public static final int BCT_GPS_STATUS_CHANGE = 40;
    public static final int BCT_GPS_ENABLED_CHANGE = 41;
    public static final int BCT_POTVRDA_VOZNJE = 70;
    public static final int BCT_TAXIMETAR_CONN_STATUS = 85;
    public static final int BCT_TAXIMETAR_PAYMENT = 80;
    public static final int BCT_TAXIMETAR_TARIFA_CHANGED = 81;
    public static final int BCT_TAXIMETAR_TARIFA_POGRESNA = 82;
    public static final int BCT_TAXIMETAR_TARIFA_POGRESNA_KAZNA = 83;

    public static final int BCT_STAJALISTE_STATUS_CHANGED = 130;
    public static final int BCT_STATUS_VOZILA_CHANGED = 140;
    public static final int BCT_PORUKA_FROM_SERVER = 150;
    public static final int BCT_VOZNJA_ZA_MENE = 170;
    public static final int BCT_POOLED_MSG = 60;
    public static final int BCT_LICITACIJA_PRIHVACENA = 180;
    public static final int BCT_VOZNJA_PRIHVATANJE_RESP = 190;
    public static final int BCT_VOZNJA_STATUS_CHANGED = 191;
    public static final int BCT_VOZNJA_OTKAZANA = 192;
    public static final int BCT_ZIVA_STARTOVANA = 193;

    public static final int BCT_ZONA_CHANGED = 135;
    public static final int BCT_ZONE_LIST_SHOW = 137;
    public static final int BCT_ZONE_LIST_HIDE = 138;

    public static final int BCT_LER_STATUS = 200;
    public static final int BCT_LER_TICK = 201;
    public static final int BCT_LER_TIMEOUT = 202;
    public static final int BCT_POVRATAK_TICK = 203;
    public static final int BCT_POVRATAK_TIMEOUT = 204;
    public static final int BCT_POVRATAK_OK = 205;
    public static final int BCT_LER_MOZE_POVRATAK = 206;
    public static final int BCT_IZNOS_CHANGED = 210;
    public static final int BCT_DEBUG_INFO = 220;
    public static final int BCT_REKLAMA_SHOW = 230;
    public static final int BCT_REKLAMA_HIDE = 231;

    public static final int BCT_SPEED_LIMIT = 240;

    public static final int BCT_RECOVERY = 250;
    public static final int BCT_RECOVERY_SYNC = 251;
    public static final int BCT_RECOVERY_ODJAVA = 252;
    public static final int BCT_ODJAVA_DONE = 270;

    public static final int BCT_OFFLINE_MOD_ON = 260;
    public static final int BCT_OFFLINE_TIMEOUT = 262;
    public static final int BCT_OFFLINE_MOD_OFF = 263;

    public static final int BCT_PAUZA_REQ = 100;
    public static final int BCT_PAUZA_TICK = 101;
    public static final int BCT_PAUZA_KRAJ = 102;
    public static final int BCT_PAUZA_TIMEOUT = 103;

    public static final int BCT_BLOK_UI_ON = 280;
    public static final int BCT_BLOK_UI_OFF = 281;

    /**
     * Intent actions. Offline mode on and off, offline timeout, recovery logout and the ziva start
     * use BC_HIGH_PRIORITY and name TaxiReciver as the target component; most other broadcasts use
     * BC_LOW_PRIORITY.
     */
    public static final String BC_HIGH_PRIORITY = "uctaxi_bc_high_priority";
    public static final String BC_LOW_PRIORITY = "uctaxi_bc_low_priority";
    public static final String BC_LOW_LICITACIJA = "uctaxi_bc_low_licitacija";

    /**
     * Static, so it outlives a single service instance. onCreate points an existing handler at the
     * new instance through setTarget, which lets requests that already hold this handler deliver
     * their replies to the current service.
     */
    public static ServiceHandler handler;
    /**
     * Kept and retargeted the same way as handler, and passed to USBAccessoryManager, so accessory
     * events reach whichever service instance is current.
     */
    private static AccessoryHandler accesoryHandler;

    /**
     * Used only for taximeter type 1. startTaximeterManager sets both fields, and
     * stopTaximeterManager stops the transfer.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothTransfer mBluetoothTransfer= null;

    private DBHelper _dbhelper;
    private PingThread _thPing = null;

    private TaxiHTTP _httpServer;
    private ServerThread _srvListener = null;

    private LocationManager _lm;
    private TBVoznje _tbVoznje;
    private TBUpozorenje _tbUpozorenja;
    private TBLog _tbLog;

    /**
     * Time of the last ping reply that parsed. Offline mode starts when failures continue for
     * longer than GLO.INTERVAL_WITHOUT_PING_TOSTART_OFFLINE_MOD after this time.
     */
    private long _lastnPingRespTimeWithoutError;
    /**
     * Time of the last failed ping. Offline mode ends only once no failure has occurred for
     * GLO.INTERVAL_WITH_PING_TOSTOP_OFFLINE_MOD.
     */
    private long _lastnPingRespTimeWithError;
    /**
     * Reloaded from preferences in startServiceThreads and doServiceRecovery. Every HTTP request
     * takes it, so it must be loaded before the first request of a session.
     */
    private final LoginData _loginData = new LoginData();
    private StatusVozila _status;
    /**
     * Remote ids of rides already delivered to the app. Both the socket path (TP_MOJAVOZNJA) and
     * the ping path check and add to it, so the same assignment is announced once even if it
     * arrives by both routes.
     */
    private final ListaDodeljenihVoznji _listaDodeljenihVoznji = new ListaDodeljenihVoznji();

    /**
     * Allows only one sendMojaVoznjaPrekoPinga request at a time. checkVoznje sets it, and
     * handleDodelaPrekoPingaOdgovor clears it whether or not the reply was an error.
     */
    private boolean _dobijena_preko_pinga_provera_u_toku = false;
    /**
     * Set by startOfflineMod and cleared by startOfflineModRecovery. Both methods broadcast only
     * when this value actually changes.
     */
    private boolean _OfflineModStarted = false;
    /**
     * Set through sendBlockUIBroadcast while a ride status change or a new ziva is waiting for the
     * server's reply. While it is true, handleTaximetarEvent drops taximeter messages.
     * startOfflineModRecovery also clears it.
     */
    private boolean _UIBLocked = false;
    /**
     * Number of the stop being registered. startStajalistePrijava sets it, and
     * handleStajalistePrijava reads it because the server's reply carries only the queue position.
     */
    private int _stajalisteBrojPokusajPrijave = -1;
    /**
     * True only for the duration of the teardown steps in stopServiceThreads. sendBroadcast drops
     * every broadcast while it is set, so callbacks fired during shutdown reach no receiver.
     */
    private boolean _serviceStoping = false;

    CountDownTimer _cdtOffline = null;

    /**
     * Bundle passed with CMD_APP_RECOVERY. It is attached to the next BCT_RECOVERY broadcast and
     * then cleared, so it is delivered at most once.
     */
    private Bundle _bDataFromServer = null;

    /**
     * Present only for taximeter types 2 and 3. stopTaximeterManager sets it back to null so a
     * later start creates a fresh manager.
     */
    protected USBAccessoryManager accessoryManager = null;

    public boolean isServiceStoping() {
        return _serviceStoping;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        GLog.i(TAG, "Service onCreate()");
        // The DB helper must exist before the tables and StatusVozila below, which all take it.
        _dbhelper = new DBHelper(this);

        _tbVoznje = new TBVoznje(_dbhelper);
        _tbUpozorenja = new TBUpozorenje(_dbhelper);
        _tbLog = new TBLog(_dbhelper);

        // The URL stored in preferences is used at creation. CMD_SERVERURL_CHANGED later updates
        // both the HTTP client and the ping thread.
        String serverUrl = GLO.getServerURL(this);
        GLog.i(TAG, "Server URL loaded from pref = " + serverUrl);
        _httpServer = new TaxiHTTP(serverUrl);

        if (handler != null)
            handler.setTarget(this);
        else
            handler = new ServiceHandler(this);

        if (accesoryHandler != null)
            accesoryHandler.setTarget(this);
        else
            accesoryHandler = new AccessoryHandler(this);

        // The listener is attached here. doServiceRecovery detaches it, and
        // handleRequestStatusResponse attaches it again.
        _status = new StatusVozila(this, _dbhelper);
        _status.setOnChangeListener(this);
    }

    @Override
    public void onDestroy() {
        GLog.w(TAG, "Service onDestroy()");
        // Only interrupts the ping thread; unlike stopPingThread, it neither waits for the thread
        // to end nor clears the field.
        if (_thPing != null) {
            _thPing.interrupt();
            GLog.w(TAG, "..Signal thread interrupt!");
        }
        if (_lm != null) {
            _lm.removeUpdates(this);
            GLog.i(TAG, "..locListener removed from LocationManager!");
        }
        stopSocketListener();

        if(accessoryManager != null)
            accessoryManager.disable(this);
    }

    /**
     * Dispatches one command per intent by its KEY_COMMAND value. Most branches start an HTTP
     * request whose reply comes back through handler to a handle* method, and some call _status or
     * send a broadcast straight away. A null intent means the system restarted the service, which
     * START_STICKY allows.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle data = intent.getExtras();
            if (data != null && data.containsKey(KEY_COMMAND)) {
                int cmd = data.getInt(KEY_COMMAND);
                GLog.i(TAG, "onStartCommand, command = " + cmd);
                // CMD_LOGGED_IN also runs _status.onLogedIn and the ad sync, while
                // CMD_START_SERVICE only starts the threads.
                if (cmd == CMD_LOGGED_IN || cmd == CMD_START_SERVICE)
                    startServiceThreads(cmd == CMD_LOGGED_IN);
                else if (cmd == CMD_STOP_SERVICE) {
                    // Stop without logout: the login is cleared locally and no request goes to the
                    // server. The service then leaves the foreground and stops.
                    stopServiceThreads(false, -1);
                    stopForeground(true);
                    stopSelf();
                } else if (cmd == CMD_LOGGED_OUT)
                    stopServiceThreads(true, data.getInt(KEY_TIP_EVENTA, TBTipEventa.TIP_AUTO_NEAKTIVAN));
                else if (cmd == CMD_SEND_MSG) {
                    int tipPoruke = data.getInt(KEY_TIP_EVENTA);
                    // TIP_GUZVA and TIP_POLICIJA use the coordinates carried in the intent. All
                    // other event types use the vehicle's current position.
                    if (tipPoruke == TBTipEventa.TIP_GUZVA || tipPoruke == TBTipEventa.TIP_POLICIJA)
                        _httpServer.sendEvent(tipPoruke, data.getString(KEY_PORUKA), data.getDouble(KEY_LAT), data.getDouble(KEY_LNG), _loginData);
                    else
                        _httpServer.sendEvent(tipPoruke, data.getString(KEY_PORUKA),
                                _status.getLat(), _status.getLng(), _loginData);
                } else if (cmd == CMD_SERVERURL_CHANGED) {
                    // The ping thread keeps its own copy of the URL, so both places must be
                    // updated.
                    String newURL = data.getString(KEY_SERVERURL);
                    _httpServer.setServerUrl(newURL);
                    if (_thPing != null)
                        _thPing.setSereverURL(newURL);
                } else if (cmd == CMD_APP_RECOVERY) {
                    // Kept for sendLocalRecoveryBroadCast, which attaches it once and then clears
                    // it.
                    _bDataFromServer = data.getBundle(KEY_SRV_MSG_DATA);
                    GLog.i(TAG, "onStartCommand CMD_APP_RECOVERY, status_vozila = " + _status.getStatus());
                    // The force flag always rebuilds state from the server. Without it, a status
                    // of 0 or more means this instance still holds its state in memory, so only a
                    // BCT_RECOVERY broadcast is sent; a negative status also goes to the server.
                    if (data.getBoolean(KEY_FORCE_SRV_RECOVERY, false))
                        doServiceRecovery();
                    else if (_status.getStatus() >= 0) {
                        GLog.w(TAG, "Application recovery from crash started, using data from SERVICE(memory)!");
                        sendLocalRecoveryBroadCast();
                    } else
                        doServiceRecovery();
                } else if (cmd == CMD_PAUZA) {
                    // The mere presence of KEY_PAUZA_KRAJ, whatever its value, ends the pause.
                    // Otherwise a new pause is requested only when mozePauza allows it, and if
                    // not, BCT_PAUZA_REQ is answered at once with KEY_PAUZA_MOZE_START false.
                    if (data.containsKey(KEY_PAUZA_KRAJ)) {
                        _httpServer.prijavaNaPauzu(true,
                                _status.getLat(), _status.getLng(), _loginData,
                                handler, ServiceHandler.MSG_PAUZA_KRAJ);
                    } else if (_status.mozePauza()) {
                        _httpServer.prijavaNaPauzu(false,
                                _status.getLat(), _status.getLng(), _loginData,
                                handler, ServiceHandler.MSG_PAUZA);
                    } else {
                        Intent pauzaResp = new Intent();
                        pauzaResp.setAction(BC_LOW_PRIORITY);
                        pauzaResp.putExtra(BC_TYPE_KEY, BCT_PAUZA_REQ);
                        pauzaResp.putExtra(KEY_PAUZA_MOZE_START, false);
                        sendBroadcast(pauzaResp);
                    }
                } else if (cmd == CMD_STAJALISTE_PRIJAVA) {
                    // The stop number comes from the literal extra "broj" and defaults to -1 if it
                    // is missing.
                    startStajalistePrijava(data.getInt("broj", -1), false);
                } else if (cmd == CMD_STAJALISTE_ODJAVA) {
                    _status.setStajalisteStatus(Stajaliste.ST_ODJAVA);
                } else if (cmd == CMD_LICITACIJA_VREME)
                    _httpServer.sendLicitacijaVoznje(_status.getLat(), _status.getLng(), _loginData,
                            data.getInt(KEY_LIC_VREME), data.getBoolean(KEY_LIC_IDEM_KA, false),
                            data.getLong(KEY_VOZNJA_REMEOTE_ID), handler, ServiceHandler.MSG_LICITACIJA);
                else if (cmd == CMD_MOJA_VOZNJA_VREME) {
                    _httpServer.sendPrihvatanjeVoznje(data.getInt(KEY_KRITERIJUM),
                            _status.getStajalisteBroj(), _status.getLat(), _status.getLng(),
                            _loginData, data.getInt(KEY_LIC_VREME), data.getLong(KEY_VOZNJA_REMEOTE_ID),
                            handler, ServiceHandler.MSG_VOZNJA_VREME, data.getString(KEY_LIC_OPCIJE_VOZNJE));
                }
                else if(cmd == CMD_OTKAZ_POVRATAK)
                {
                    // A true KEY_LER_POVRATAK_STA sets the return time to
                    // GLO.VREME_ZA_POVRATAK_NA_STAJALISTE, and false stores -1. In both cases the
                    // active Voznja is then marked PT_OTKAZANA.
                    boolean povratak = data.getBoolean(KEY_LER_POVRATAK_STA, false);
                    if (povratak)
                        _status.setVremeZaPovratak(GLO.VREME_ZA_POVRATAK_NA_STAJALISTE);
                    else
                        _status.setVremeZaPovratak(-1);
                    _status.setVoznjaPotvrdjena(Voznja.PT_OTKAZANA);
                }
                else if (cmd == CMD_SET_LER_STATUS)
                {
                    // In WT_STAJALISTA mode, when Ler.mozePovratak allows it and a return stop
                    // exists, the Ler status is not set here. BCT_LER_MOZE_POVRATAK is broadcast
                    // with the stop, and the status is applied later by CMD_LER_POVRATAK, which
                    // carries the choice.
                    if(GLO.NACIN_RADA == GLO.WORKTYPE.WT_STAJALISTA)
                    {
                        Stajaliste staZaPovratak = _status.getStajalisteZaPovratak();
                        int ler = data.getInt(KEY_LER);
                        if(Ler.mozePovratak(ler) && staZaPovratak != null)
                        {
                            Intent in = new Intent();
                            in.setAction(BC_LOW_PRIORITY);
                            in.putExtra(BC_TYPE_KEY, BCT_LER_MOZE_POVRATAK);
                            in.putExtra(KEY_STAJALISTE_BROJ, staZaPovratak.getBroj());
                            in.putExtra(KEY_STAJALISTE_IME, staZaPovratak.getIme());
                            in.putExtra(KEY_LER, ler);
                            sendBroadcast(in);
                        }
                        else
                            _status.setLerStatus(ler,0,0, false);
                    }
                    else
                    {
                        // In zone mode there is no prompt: with a return zone and mozePovratak,
                        // the return time is set to 30 before the Ler status, because the status
                        // change reads that time.
                        Zona povratak = _status.zone.getZonaZaPovratak();
                        int ler = data.getInt(KEY_LER);
                        if(Ler.mozePovratak(ler) && povratak != null)
                        {
                            _status.setVremeZaPovratak(30);
                            _status.setLerStatus(data.getInt(KEY_LER),0,0, false);
                        }
                        else
                            _status.setLerStatus(ler,0,0, false);
                    }
                }
                else if(cmd==CMD_LER_POVRATAK)
                {
                    // Completes the choice offered by BCT_LER_MOZE_POVRATAK. The return time is
                    // set before setLerStatus, which reads it.
                    boolean povratak = data.getBoolean(KEY_LER_POVRATAK_STA, false);
                    if(povratak)
                        _status.setVremeZaPovratak(GLO.VREME_ZA_POVRATAK_NA_STAJALISTE);
                    else
                        _status.setVremeZaPovratak(-1);
                    _status.setLerStatus(data.getInt(KEY_LER),0,0, false);
                }
                else if (cmd == CMD_TAXIMETAR_START) {
                    _status.taximetarStarted();
                } else if (cmd == CMD_TAXIMETAR_STOP) {
                    _status.taximetarStop(0);
                } else if (cmd == CMD_REQ_DEBUG_INFO) {
                    sendDebugBroadcast();
                } else if(cmd == CMD_UPOZORENJE_REMOVE){
                    _httpServer.sendUpozorenjeRemove(data.getLong(KEY_UPOZORENJE_ID), _loginData);
                } else if(cmd == CMD_KASNJENJE){
                    _httpServer.sendKasnjenje(data.getInt(KEY_LIC_VREME), _status.getVoznjaRemoteID(), _status.getLat(), _status.getLng(), _loginData);
                } else if(cmd == CMD_DIALOG_ABORT){
                    _httpServer.sendEvent(TBTipEventa.TIP_DIALOG_ABORT,data.getString(KEY_DLG_ABORT),0,0, _loginData);
                } else if(cmd == CMD_SEND_ZONA_ZAVRSAVANJA){
                    // Accepted only once the vehicle status is past STA_CEKANJE_DODELE; otherwise
                    // an error toast is shown. When there is no active Voznja, -1 is sent as the
                    // ride id.
                    if(_status.getStatus() > TBStaVozila.STA_CEKANJE_DODELE) {
                        long voznjaRemoteID = -1;
                        if(_status.getAktivnaVoznja() != null )
                            voznjaRemoteID = _status.getAktivnaVoznja().getRemoteID();
                        _httpServer.sendZonaZavrsavanja(data.getInt(KEY_ZONA_ZAVRSAVANJA), voznjaRemoteID, _loginData);
                    }
                    else
                    {
                        TaxiToast.showErrToast(this, getString(R.string.err_zona_zavrsavanja));
                    }
                } else if (cmd == CMD_SEND_REKLAMA_HIDE) {
                    _status.OnHideReklama();
                } else if (cmd == CMD_SEND_REKLAMA_DELAY) {
                    _status.delayReklame();
                }
            }
        }
        else {
            // Restart by the system: the "aktivan" preference decides between rebuilding state
            // from the server and stopping. It is read with MODE_MULTI_PROCESS, the same mode
            // handleRequestStatusResponse uses.
            SharedPreferences prefs = getSharedPreferences(GLO.SHARED_PREF_NAME, Context.MODE_MULTI_PROCESS);
            boolean aktivan = prefs.getBoolean("aktivan", false);
            GLog.w(TAG, "Servis restartovan by Android, korisnik logovan = " + (aktivan ? "true" : "false"));
            if(aktivan)
            {
                doServiceRecovery();
            }
            else
            {
                stopForeground(true);
                stopSelf();
            }
        }
        // START_STICKY makes the system restart the service after it is killed and deliver a null
        // intent, which the else branch above handles.
        return START_STICKY;
    }

    /**
     * Rebuilds state from the server. The listener is detached so that status changes made during
     * the sync send no requests or broadcasts. BCT_RECOVERY_SYNC tells receivers a sync has begun,
     * and the login is reloaded before the request because the request needs the vehicle id.
     * handleRequestStatusResponse handles the reply and reattaches the listener, except on its
     * logout path.
     */
    private void doServiceRecovery()
    {
        GLog.w(TAG, "Application recovery from crash started,using data from SERVER(net)");
        _status.setOnChangeListener(null);
        Intent intent = new Intent();
        intent.setAction(BC_LOW_PRIORITY);
        intent.putExtra(BC_TYPE_KEY, BCT_RECOVERY_SYNC);
        sendBroadcast(intent);

        _loginData.loadFromPref(this);
        _httpServer.recoveryRequestStatus(handler, ServiceHandler.MSG_RECOVERY_REQUEST, _loginData.getIDVozila());
    }

    /**
     * Packs the debug strings of LoginData, StatusVozila and Taximetar into one BCT_DEBUG_INFO
     * broadcast, in answer to CMD_REQ_DEBUG_INFO.
     */
    private void sendDebugBroadcast() {
        Intent debugIn = new Intent();
        debugIn.setAction(BC_LOW_PRIORITY);
        debugIn.putExtra(BC_TYPE_KEY, BCT_DEBUG_INFO);
        debugIn.putExtra(LoginData.TAG, _loginData.getDebugInfo());
        debugIn.putExtra("StatusVozila", _status.getDebugInfo());
        debugIn.putExtra("Taximetar", _status.taximetar.getDebugInfo());
        sendBroadcast(debugIn);
    }

    /**
     * Stops everything started by startServiceThreads. _serviceStoping suppresses broadcasts only
     * during the teardown steps, so the STA_ODJAVLJEN change below is still broadcast. With logout
     * true, the status is set and a server logout is sent, and handleOdjava finishes it. With
     * false, the login is only cleared locally.
     */
    private void stopServiceThreads(boolean logout, int tipLogout)
    {
        _serviceStoping = true;
        _httpServer.killInfinitePostThread();
        stopSocketListener();
        stopPingThread();
        stopTaximeterManager();
        stopLocationManager();
        _status.setPauza(false);
        _serviceStoping = false;

        if(logout)
        {
            _status.setStatusVozila(TBStaVozila.STA_ODJAVLJEN);
            _httpServer.logOutRequest(tipLogout,
                    _status.getLat(), _status.getLng(),
                    _loginData, handler, ServiceHandler.MSG_ODJAVA);
        }
        else
            _loginData.setLogout(this);
    }

    /**
     * Foreground notification for API levels below O, where no channel is needed. Its content
     * intent opens ActMain with ACTION_SHOW_APP.
     */
    private void createServiceNotification() {
        Intent backIntent = new Intent(getApplicationContext(), ActMain.class);
        backIntent.setAction(ACTION_SHOW_APP);
        PendingIntent backPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, backIntent, 0);
        Notification notification = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setTicker(getString(R.string.service_start_info)).setContentText(getString(R.string.service_detail_info))
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(backPendingIntent)
                .setOngoing(true).build();
        startForeground(SERVICE_NOTIFICATION_ID, notification);
    }

    /**
     * Does anything only on API O and above, where a notification needs a channel;
     * startServiceThreads calls it only there. Creating the "Service ID" channel again on a later
     * start does not add a second channel.
     */
    private void createServiceNotificationForAPI0() {
        NotificationCompat.Builder builder = null;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel("Service ID", "Background Service", importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            mNotificationManager.createNotificationChannel(notificationChannel);

            Intent backIntent = new Intent(getApplicationContext(), ActMain.class);
            backIntent.setAction(ACTION_SHOW_APP);
            PendingIntent backPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, backIntent, 0);
            builder = new NotificationCompat.Builder(this, "Service ID")
                    .setOngoing(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setTicker(getString(R.string.service_start_info)).setContentText(getString(R.string.service_detail_info))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(backPendingIntent)
                    .setOngoing(true);
            startForeground(SERVICE_NOTIFICATION_ID, builder.build());
        }
    }


    /**
     * Enters the foreground first, then loads the login before startPingThread, because PingThread
     * is built with _loginData. Each start step reuses a thread that is already running, so a
     * repeated start does not create a second ping or socket thread. startsync is true only for
     * CMD_LOGGED_IN, which adds onLogedIn and the ad sync.
     */
    private void startServiceThreads(boolean startsync)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createServiceNotificationForAPI0();
        else
            createServiceNotification();
        _loginData.loadFromPref(this);
        startPingThread();
        startSocketListener();
        startTaximeterManager();
        startLocationManager();
        if(startsync) {
            _status.onLogedIn();
            GLog.i(TAG, "Sihronizacija reklama zapoceta.. ");
            _httpServer.sihronizujReklame(_dbhelper, handler, ServiceHandler.MSG_REKLAME_SIHRONIZOVANE);
        }
    }

    /**
     * Every broadcast from this service passes through here. That is where _serviceStoping takes
     * effect, and where each broadcast is kept inside this app.
     */
    @Override
    public void sendBroadcast(Intent intent) {
        intent.setPackage(getPackageName());
        if(false == _serviceStoping)
        super.sendBroadcast(intent);
    }

    /**
     * Interrupts the thread and waits for it to end. An interrupt during the wait is ignored. The
     * field is then set to null, because a finished Thread cannot be started again, so the next
     * startPingThread builds a new one.
     */
    private void stopPingThread()
    {
        if (_thPing != null && _thPing.isAlive())
        {
            _thPing.interrupt();
            try {
                _thPing.join();
            } catch (InterruptedException e) {
            }
            _thPing = null;
            GLog.w(TAG, "..Ping thread stoped!");
        }
    }

    /**
     * A new thread takes the current server URL, the login, and the getLastVerzija values of the
     * TBVoznje and TBUpozorenje tables.
     */
    private void startPingThread()
    {
        if(_thPing == null)
        {
            _thPing = new PingThread(_httpServer.getServerUrl(),
                    _loginData,
                    _tbVoznje.getLastVerzija(),
                    _tbUpozorenja.getLastVerzija());
        }
        // The reset means the offline interval counts from this start. Without it, the first
        // failed ping after a long stop could start offline mode at once.
        _lastnPingRespTimeWithoutError = System.currentTimeMillis();
        if (!_thPing.isAlive())
        {
            try {
                _thPing.start();
                GLog.i(TAG, "Ping thread started!");
            } catch (IllegalThreadStateException e) {
                GLog.e(TAG, "Ping thread IllegalThreadStateException " + e.getMessage());
            }
        }
    }

    /**
     * Handles each ping reply. A plain integer is a queue position, and anything else is parsed as
     * JSON that may hold new rides, warnings, an end zone and a position; each part becomes its
     * own broadcast. Success or failure updates the timestamps that start or end offline mode.
     * Each call also checks the taximeter link and passes the current ride id to the ping thread.
     */
    public void handlePingResponse(Message msg)
    {
        // The taximeter link is checked on every ping. If it is not TX_CONN_OK and a USB accessory
        // manager exists, the manager is enabled again.
        int txStatus = _status.taximetar.checkTaximetarConnStatus();
        if(txStatus != Taximetar.TX_CONN_OK)
        {
            if(accessoryManager != null)
                accessoryManager.enable(this);
        }

        // A reply that arrives after stopPingThread has cleared the thread is dropped.
        if (_thPing == null)
            return;
        _thPing.setLastVoznjaID(_status.getVoznjaRemoteID());

        long milNow = System.currentTimeMillis();
        boolean responseOK = false;
        GHTTPResponse ghttpResponse = TaxiHTTP.parseResponse(msg.getData());
        if(!ghttpResponse.hasError()) {
            String resp = ghttpResponse.getResponse();
            try {
                // A reply such as "3" is broadcast as SRT_OK with 3 as the position. A reply of
                // "0" is still SRT_OK, but sendPingResponseBroadcast adds no "rbr" extra for it.
                int pingRespInt = Integer.parseInt(resp);
                sendPingResponseBroadcast(SRT_OK, -1, pingRespInt, txStatus, -1);
                _lastnPingRespTimeWithoutError = milNow;
                responseOK = true;
            }
            catch (NumberFormatException e) {
                // not a plain number, so the response is a JSON object with new data
                try {
                    JSONObject json = new JSONObject(resp);
                    // The rows are stored first. The broadcast carries the version that was
                    // current before them, so receivers can read the rows newer than it. Only then
                    // does the first element's "verzija" become the ping thread's last version.
                    if(!json.isNull("voznje")) {
                        JSONArray nova_json = json.getJSONArray("voznje");
                        if(nova_json.length() > 0)
                        {
                            JSONObject voznja = nova_json.getJSONObject(0);
                            _tbVoznje.insertOrReplaceRows(nova_json);
                            if (_thPing != null) {
                                sendPingResponseBroadcast(SRT_NOVE_VOZNJE, _thPing.getLastVerVoznje(), -1, txStatus, -1);
                                _thPing.setLastVerVoznje(voznja.getLong("verzija"));
                            }
                            // Runs after the rows are stored, because the ping path in
                            // handleDodelaPrekoPingaOdgovor reads the assigned ride back from
                            // TBVoznje.
                            checkVoznje(nova_json);
                        }
                    }

                    if(!json.isNull("upozorenja")) {
                        JSONArray jaUpozorenja = json.getJSONArray("upozorenja");
                        if(jaUpozorenja.length() > 0)
                        {
                            JSONObject prvoUpozorenje = jaUpozorenja.getJSONObject(0);

                            if (_thPing != null)
                            {
                                // insertReplace_hasPanik stores the warnings and reports whether
                                // any is a panic. A panic goes to TaxiReciver directly, and other
                                // warnings go out as an ordinary ping broadcast. Either way, the
                                // first element's version becomes the last warning version.
                                if(_tbUpozorenja.insertReplace_hasPanik(jaUpozorenja)) {
                                    sendPanikResponseBroadcast(SRT_NOVA_UPOZORENJA_PANIK, _thPing.getLastVerUpozorenja());
                                }
                                else
                                {
                                    sendPingResponseBroadcast(SRT_NOVA_UPOZORENJA, _thPing.getLastVerUpozorenja(), -1, txStatus, -1);
                                }

                                _thPing.setLastVerUpozorenja(prvoUpozorenje.getLong("verzija"));
                            }
                        }
                    }

                    // The end zone and the position each produce their own SRT_OK broadcast, so a
                    // single JSON reply can lead to several BCT_PING broadcasts.
                    if(!json.isNull("zona_zavrsavanja"))
                    {
                        sendPingResponseBroadcast(SRT_OK, -1, -1, txStatus, json.getInt("zona_zavrsavanja"));
                    }

                    if(!json.isNull("rbr")) {
                        sendPingResponseBroadcast(SRT_OK, -1, json.getInt("rbr"), txStatus, -1);
                    }

                    // Any reply that parses as JSON counts as a success, even if none of the known
                    // keys is present.
                    _lastnPingRespTimeWithoutError = milNow;
                    responseOK = true;
                } catch (JSONException ex) {
                    GLog.e(TAG, "Parsing ping response error: " + ex.getLocalizedMessage() + "\n" + ghttpResponse.getResponse());
                    _lastnPingRespTimeWithError = milNow;
                }
            }
        }

        // Failures are logged to TBLog and broadcast as SRT_NORESPONSE when no response arrived,
        // otherwise as SRT_ERROR. For example, with a start interval X and the last good reply at
        // time T, the first failure after T+X starts offline mode.
        if(!responseOK) {
            _lastnPingRespTimeWithError = milNow;
            GLog.e(TAG, "Ping, server error response: (" + ghttpResponse.getErrCode() + ")" + ghttpResponse.getErrMessage()+"\n"+ghttpResponse.getResponse());
            _tbLog.addRowAsync(ghttpResponse.getJSON().toString(), null);
            if(ghttpResponse.getErrCode() == GHTTPResponse.ERR_NoResponse)
                sendPingResponseBroadcast(SRT_NORESPONSE, -1, -1, txStatus, -1);
            else if(ghttpResponse.getErrCode() == GHTTPResponse.ERR_ConnectionTimeoutException || ghttpResponse.getErrCode() == GHTTPResponse.ERR_SocketTimeoutException)
                    sendPingResponseBroadcast(SRT_ERROR, -1, -1, txStatus, -1);
            else
                sendPingResponseBroadcast(SRT_ERROR, -1, -1, txStatus, -1);

            if((milNow - _lastnPingRespTimeWithoutError) > GLO.INTERVAL_WITHOUT_PING_TOSTART_OFFLINE_MOD)
                startOfflineMod();
        }
        else {
            // Leaving offline mode needs a run of good replies, since every failure resets
            // _lastnPingRespTimeWithError. With a stop interval Y and the last failure at time F,
            // the first good reply after F+Y triggers recovery.
            if (_OfflineModStarted) {
                if ((milNow - _lastnPingRespTimeWithError) > GLO.INTERVAL_WITH_PING_TOSTOP_OFFLINE_MOD)
                    startOfflineModRecovery();
            }
        }

    }


    /**
     * Builds one BCT_PING broadcast. -1 in verzijaPre means no new rows. "rbr" is added only when
     * it is above 0, and the end zone only when it is above -1, so zone 0 is still sent.
     */
    public void sendPingResponseBroadcast(int status, long verzijaPre, int stajalisteRBR, int txStatus, int zonaZavrsavanja)
    {
        Intent ping_response = new Intent();
        ping_response.setAction(BC_LOW_PRIORITY);
        ping_response.putExtra(BC_TYPE_KEY, BCT_PING);
        ping_response.putExtra(KEY_SRV_RESP_TIP, status);
        ping_response.putExtra(KEY_VERZIJA_PRE_DODAVANJA, verzijaPre);
        ping_response.putExtra(KEY_TAXIM_CONN_STATUS, txStatus);
        if (stajalisteRBR > 0)
            ping_response.putExtra("rbr", stajalisteRBR);
        if(zonaZavrsavanja > -1)
            ping_response.putExtra(KEY_ZONA_ZAVRSAVANJA, zonaZavrsavanja);
        sendBroadcast(ping_response);
    }

    /**
     * Addressed to TaxiReciver as an explicit component with no action. The response type is
     * always SRT_NOVA_UPOZORENJA_PANIK, and the extras carry the warning version from before the
     * insert.
     */
    public void sendPanikResponseBroadcast(int status, long verzijaPre)
    {
        Intent panikIn = new Intent(this, TaxiReciver.class);
        panikIn.putExtra(BC_TYPE_KEY, BCT_PANIK);
        panikIn.putExtra(KEY_VERZIJA_PRE_DODAVANJA, verzijaPre);
        panikIn.putExtra(KEY_SRV_RESP_TIP, SRT_NOVA_UPOZORENJA_PANIK);
        sendBroadcast(panikIn);
    }

    /**
     * Compares ping rows with the local state. With an active Voznja, only a row with its id and a
     * changed confirmation matters. Without one, rows assigned to this vehicle and not cancelled
     * may start an assignment check, or end the scan when they show a ride already under way.
     */
    public void checkVoznje(JSONArray jVoznje)
    {
        if(_status.hasAktivnaVoznja())
        {
            Voznja voznja = _status.getAktivnaVoznja();
            long remoteVoznjaID = voznja.getRemoteID();
            int count = jVoznje.length();
            for (int i = 0; i < count; i++) {
                try {
                    JSONObject json = jVoznje.getJSONObject(i);
                    if (json.getLong("id") == remoteVoznjaID && voznja.getPotvrdjena() != json.getInt("potvrda")) {
                        // A cancellation is not applied here. BCT_VOZNJA_OTKAZANA is broadcast
                        // with the return stop and kriterijum, and the PT_OTKAZANA state is set
                        // when CMD_OTKAZ_POVRATAK arrives. Any other confirmation value is stored
                        // at once.
                        if(json.getInt("potvrda") == Voznja.PT_OTKAZANA)
                        {
                            Stajaliste staZaPovratak = _status.getStajalisteZaPovratak();
                            Intent povratakIn = new Intent();
                            povratakIn.setAction(BC_LOW_PRIORITY);
                            povratakIn.putExtra(BC_TYPE_KEY, BCT_VOZNJA_OTKAZANA);
                            if(staZaPovratak != null)
                            {
                                povratakIn.putExtra(KEY_STAJALISTE_BROJ, staZaPovratak.getBroj());
                                povratakIn.putExtra(KEY_STAJALISTE_IME, staZaPovratak.getIme());
                            }
                            povratakIn.putExtra(KEY_KRITERIJUM, voznja.getKriterijum());
                            sendBroadcast(povratakIn);
                        }
                        else {
                            _status.setVoznjaPotvrdjena(json.getInt("potvrda"));
                        }
                    }
                } catch (JSONException e) {
                    GLog.e(TAG, "checkPotvrdaVoznje JSONException: " + e.getMessage());
                }
            }
        }
        else
        {
            int count = jVoznje.length();
            for (int i = 0; i < count; i++) {
                try {
                    JSONObject json = jVoznje.getJSONObject(i);
                    // A null id_vozila becomes -1 and is compared like any other id.
                    int tmpIDVozila = -1;
                    if(!json.isNull("id_vozila"))
                        tmpIDVozila = json.getInt("id_vozila");
                    int statusVoznje = json.getInt("status_voznje");
                    if(tmpIDVozila == _loginData.getIDVozilaInt() && json.getInt("potvrda") != Voznja.PT_OTKAZANA) {
                        // SV_DODELJNA rows trigger a server check unless the id is already in
                        // _listaDodeljenihVoznji. While one check is in flight, further assigned
                        // rows in this or later replies are skipped, not queued.
                        if(statusVoznje == TBStaVoznje.SV_DODELJNA)
                        {
                            if(_listaDodeljenihVoznji.has(json.getLong("id")))
                                GLog.i(TAG, "MOJAVOZNJA je vec dobijena direktno od servera");
                            else {
                                if(!_dobijena_preko_pinga_provera_u_toku) {
                                    _dobijena_preko_pinga_provera_u_toku = true;
                                    _httpServer.sendMojaVoznjaPrekoPinga(json.getLong("id"),
                                            json.getInt("kriterijum"),_loginData.getIDVozilaInt(),
                                            handler, ServiceHandler.MSG_DODELA_PREKO_PINGA);
                                }
                            }
                        } else if (statusVoznje >= TBStaVoznje.SV_PRIHVACENA && statusVoznje <= TBStaVoznje.SV_NAADRESI) {
                            GLog.w(TAG, "Nemam aktivnu voznju a ping mi kaze da imam voznju: " + json.getLong("id"));
                            return;
                        }
                    }
                } catch (JSONException e) {
                    GLog.e(TAG, "checkVoznje JSONException: " + e.getMessage());
                }
            }
        }
    }

    /**
     * The reply is a ride id. A value of 0 or less, or a reply that is not a number, means no
     * assignment. A new id is recorded, so the socket path does not announce it again, and is then
     * sent to the app from the local table.
     */
    public void handleDodelaPrekoPingaOdgovor(Message msg)
    {
        GLog.w(TAG, "Dodela preko pinga resp: " + msg.getData());
        // The flag is cleared before the reply is inspected, so an error reply still allows the
        // next check.
        _dobijena_preko_pinga_provera_u_toku = false;
        GHTTPResponse resp = TaxiHTTP.parseResponse(msg.getData().getString("resp"));

        if(!resp.hasError()) {
            GLog.i(TAG, "Dodela preko pinga resp: " + resp.getResponse());
            long tmpID = -1;
            try {
                tmpID = Long.parseLong(resp.getResponse());
            } catch (NumberFormatException e) {
                GLog.e(TAG, "Dodela preko pinga parse error: " + e.getMessage());
            }
            if(tmpID > 0) {
                if (_listaDodeljenihVoznji.has(tmpID))
                    GLog.w(TAG, "MOJAVOZNJA vec dobijena direktno od servera");
                else {
                    _listaDodeljenihVoznji.addVoznja(tmpID);
                    JSONObject json = null;
                    try {
                        // The ride is read from TBVoznje, where handlePingResponse stored it
                        // before checkVoznje ran. Its local "_id" becomes the locID in the
                        // broadcast.
                        json = _tbVoznje.getVoznja(tmpID, false);
                        sendMojaVoznjaToApp(json.getLong("_id"), json);
                    } catch (JSONException e) {
                        GLog.e(TAG, " " + e.getLocalizedMessage());
                    }
                }
            }
        }
        else {
            GLog.e(TAG,"Dodela preko pinga resp error("+resp.getErrCode()+"): "+resp.getErrMessage());
        }
    }
    /**
     * A locID of -1 or less sends nothing. Otherwise the ride goes to TaxiReciver as
     * BCT_VOZNJA_ZA_MENE, with the local id and a Bundle built by getBundleFromJSONVoznja.
     */
    public void sendMojaVoznjaToApp(long locID, JSONObject voznja)
    {
        if(locID > -1) {
            Intent intent = new Intent(this, TaxiReciver.class);
            intent.putExtra(BC_TYPE_KEY, BCT_VOZNJA_ZA_MENE);
            intent.putExtra(KEY_MOJA_VOZNJA_LOCID, locID);
            intent.putExtra(KEY_MOJA_VOZNJA_BUNDLE, getBundleFromJSONVoznja(voznja));
            sendBroadcast(intent);
        }
    }

    /**
     * Can be called repeatedly: only the first call since the last recovery sends
     * BCT_OFFLINE_MOD_ON, and later calls only set the flag again.
     */
    public void startOfflineMod()
    {
        GLog.i(TAG, "Starting offline mode _OfflineModOn = " + _OfflineModStarted);

        if(!_OfflineModStarted)
        {
            GLog.w(TAG, "handlePingOfflineTimeout, ping response timeout idemo u offline rezim rada !");
            Intent in = new Intent(this, TaxiReciver.class);
            in.setAction(SignalService.BC_HIGH_PRIORITY);
            in.putExtra(BC_TYPE_KEY, BCT_OFFLINE_MOD_ON);
            sendBroadcast(in);
        }
        _OfflineModStarted = true;
    }

    /**
     * Sends BCT_OFFLINE_TIMEOUT on the high-priority action to TaxiReciver. This class only builds
     * the intent.
     */
    protected void doOfflineModAutoLogOut()
    {
        Intent in = new Intent(this, TaxiReciver.class);
        in.setAction(SignalService.BC_HIGH_PRIORITY);
        in.putExtra(BC_TYPE_KEY, BCT_OFFLINE_TIMEOUT);
        sendBroadcast(in);
    }

    /**
     * On leaving offline mode, sends BCT_OFFLINE_MOD_OFF, clears _UIBLocked without broadcasting
     * BCT_BLOK_UI_OFF, and requests the server status. The reply runs the full
     * handleRequestStatusResponse path, which also restarts the service threads.
     */
    private void startOfflineModRecovery()
    {
        if(_OfflineModStarted)
        {
            GLog.w(TAG, "handlePingOnlineRecovery, povratak iz offline rezima rada !");
            Intent in = new Intent(this, TaxiReciver.class);
            in.setAction(SignalService.BC_HIGH_PRIORITY);
            in.putExtra(BC_TYPE_KEY, BCT_OFFLINE_MOD_OFF);
            sendBroadcast(in);
            _UIBLocked = false;
            _httpServer.recoveryRequestStatus(handler, ServiceHandler.MSG_RECOVERY_REQUEST, _loginData.getIDVozila());
        }
        _OfflineModStarted = false;
    }

    public void handlePooledPostResponse(Message msg)
    {
        Intent srv_msg = new Intent();
        srv_msg.setAction(BC_LOW_PRIORITY);
        // The message object is forwarded as text. String.valueOf turns a null object into the
        // string "null" instead of failing.
        srv_msg.putExtra(KEY_SRV_MSG_DATA, String.valueOf(msg.obj));
        srv_msg.putExtra(BC_TYPE_KEY, BCT_POOLED_MSG);
        sendBroadcast(srv_msg);
    }


    /**
     * Reuses a live listener thread. A stopped one has already been set to null by
     * stopSocketListener, so a new ServerThread is built.
     */
    private void startSocketListener()
    {
        if(_srvListener == null)
            _srvListener = new ServerThread(this);

        if (!_srvListener.isAlive())
        {
            try {
                _srvListener.start();
                GLog.i(TAG, "ServerThread started");
            } catch (IllegalThreadStateException e) {
                GLog.e(TAG, "ServerThread IllegalThreadStateException " + e.getMessage());
            }
        }
    }

    /**
     * stopServer runs before the interrupt and join, so a thread that is blocked on its socket can
     * end. The field is then set to null so that startSocketListener builds a new thread.
     */
    private void stopSocketListener()
    {
        if (_srvListener != null && _srvListener.isAlive())
        {
            _srvListener.stopServer();
            _srvListener.interrupt();
            try {
                _srvListener.join();
            } catch (InterruptedException e) {
            }
            _srvListener = null;
            GLog.w(TAG, "..ServerThread finished!");
        }
    }

    /**
     * Handles pushes from the socket listener. The payload is wrapped in ServerMessage, and its
     * "tip" selects a message, a new queue position, a ride assignment, a confirmation or a
     * penalty. Parse and socket errors are shown as toasts and also logged to TBLog for socket
     * errors.
     */
    public void handleDirectMessageFromServer(Message msg)
    {
        GLog.i(TAG, "handleRecieveFromServer - " + msg.toString());


        if(msg.what == ServiceHandler.MSG_FROM_SERVER )
        {

            String jsonData = (String)msg.obj;
            ServerMessage serverMsg = new ServerMessage();
            serverMsg.setJSONStr(jsonData);
            if(!serverMsg.hasError()) {
                try {
                    JSONObject json = new JSONObject(serverMsg.getResponse());
                    int tip = json.getInt("tip");

                    if(tip == ServerMessage.TP_PORUKA)
                    {
                        Intent srv_msg = new Intent(this, TaxiReciver.class);
                        srv_msg.putExtra(SignalService.BC_TYPE_KEY, SignalService.BCT_PORUKA_FROM_SERVER);
                        srv_msg.putExtra(SignalService.KEY_SRV_MSG_DATA, jsonData);

                        sendBroadcast(srv_msg);
                    }
                    else if(tip == ServerMessage.TP_RBRSTAJALISTE)
                    {
                        // The "data" field holds the new queue position, and StatusVozila applies
                        // it.
                        int rbrZone = json.getInt("data");
                        _status.setStajalisteRbr(rbrZone);
                    }
                    else if(tip == ServerMessage.TP_MOJAVOZNJA)
                    {
                        JSONObject newVoznjaJson = json.getJSONObject("data");
                        int kriterijum = newVoznjaJson.getInt("kriterijum");
                        // While a live ziva Voznja is started and the new ride is not
                        // KRIT_LICITACIJA, KRIT_DIREKTNA or KRIT_ZONA_ZAVRSAVANJA_U_ZONI, the
                        // server is told it was refused with GLO.RESULT_ODBIO_ZIVA_VOZNJA.
                        if(kriterijum != TBKriterijum.KRIT_LICITACIJA &&
                                kriterijum != TBKriterijum.KRIT_DIREKTNA &&
                                kriterijum != TBKriterijum.KRIT_ZONA_ZAVRSAVANJA_U_ZONI &&
                                _status.getStatus() == TBStaVozila.STA_STARTOVANA &&
                                _status.getAktivnaVoznja() != null &&
                                _status.getAktivnaVoznja().isZiva()) {
                            GLog.w(TAG, "ODBIJAM DOBIJENU VOZNJU JER SE VEC NALAZIM U VOZNJI");
                            _httpServer.sendPrihvatanjeVoznje(kriterijum,
                                    _status.getStajalisteBroj(), _status.getLat(), _status.getLng(),
                                    _loginData, GLO.RESULT_ODBIO_ZIVA_VOZNJA,
                                    newVoznjaJson.getLong("id"), handler,
                                    ServiceHandler.MSG_VOZNJA_VREME,
                                    newVoznjaJson.getString("opcije"));
                        }

                        // Duplicates are skipped except for KRIT_LICITACIJA. For example, if id 42
                        // arrived by ping first, a direct 42 is only logged, but a licitacija with
                        // id 42 is stored and sent again.
                        if(_listaDodeljenihVoznji.has(newVoznjaJson.getLong("id")) && kriterijum != TBKriterijum.KRIT_LICITACIJA)
                            GLog.w(TAG, "MOJAVOZNJA vec dobijena preko pinga");
                        else {
                            _listaDodeljenihVoznji.addVoznja(newVoznjaJson.getLong("id"));
                            try {
                                TBVoznje tbVoznja = new TBVoznje(_dbhelper);
                                // addMojaVoznja returns the local row id, which becomes the locID
                                // of the BCT_VOZNJA_ZA_MENE broadcast. JSON and SQL failures are
                                // logged to TBLog and shown as a database error toast.
                                long id = tbVoznja.addMojaVoznja(newVoznjaJson);
                                sendMojaVoznjaToApp(id, newVoznjaJson);
                            } catch (JSONException e) {
                                GLog.e(TAG, "MOJAVOZNJA JSONException " + e.getMessage());
                                _tbLog.addRowAsync("Greska pri snimanju moje voznje (JSON) " + e.getMessage());
                                TaxiToast.showErrToast(this, getString(R.string.err_int_fatal_db));
                            } catch (SQLException e) {
                                GLog.e(TAG, "MOJAVOZNJA SQLException " + e.getMessage());
                                _tbLog.addRowAsync("Greska pri snimanju moje voznje u lokalnu tabelu " + e.getMessage());
                                TaxiToast.showErrToast(this, getString(R.string.err_int_fatal_db));
                            }
                        }
                    }
                    else if(tip == ServerMessage.TP_MOJAVOZNJA_POTVRDA)
                    {
                        long idVoznje = json.getLong("id_voznje");
                        int potvrdjena = json.getInt("potvrdjena");
                        TaxiToast.showErrToast(this, "TODO - brza potvrda, id_voznje " + idVoznje + ", potvrda = " + potvrdjena);
                    }
                    else if(tip == ServerMessage.TP_KAZNA)
                    {
                        // A penalty message logs the driver out through the server with
                        // TIP_AUTO_NEAKTIVAN.
                        stopServiceThreads(true, TBTipEventa.TIP_AUTO_NEAKTIVAN);
                        TaxiToast.showErrToast(this, "Odlogovani ste zbog kazne!");
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    TaxiToast.showErrToast(this, getString(R.string.err_int_fatal_json)+"\n"+e.getLocalizedMessage());
                }
            }
            else {
                GLog.e(TAG, "handleRecieveFromServer error: " + serverMsg.getErrMessage());
                // Socket I/O and general socket errors get a fixed resource message. Any other
                // error shows the message from ServerMessage.
                if(serverMsg.getErrCode() == ServerMessage.ERR_SOCEKET_IO || serverMsg.getErrCode() == ServerMessage.ERR_SOCEKET_GENERAL)
                    TaxiToast.showErrToast(this, getString(R.string.err_int_fatal_socket_fail));
                else
                    TaxiToast.showErrToast(this, serverMsg.getErrMessage());
                _tbLog.addRowAsync("Greska u obradi poruke sa servera " + serverMsg.getErrMessage());
            }
        }
    }

    /**
     * Copies the fields shown to the driver into a Bundle. adresa_start, tip_poziva, vreme_poziva,
     * id and opcije are required, so a missing one stops the copy and the Bundle keeps only the
     * fields already put. Optional fields get defaults of -1 for broj_stajalista and 0 for
     * udaljeno.
     */
    public Bundle getBundleFromJSONVoznja(JSONObject json)
    {
        Bundle ret = new Bundle();

        try {
            ret.putString("adresa_start", json.getString("adresa_start"));
            ret.putString("opis", TBTipPoziva.getOpis(json.getInt("tip_poziva")));
            ret.putString("vreme_poziva", json.getString("vreme_poziva"));

            // licitirano_vreme is copied only when the key exists and is not null.
            if(json.has("licitirano_vreme"))
                if(!json.isNull("licitirano_vreme"))
                    ret.putInt("licitirano_vreme", json.getInt("licitirano_vreme"));

            ret.putLong("id", json.getLong("id"));
            ret.putString("opcije", json.getString("opcije"));

            if(!json.isNull("kriterijum"))
                ret.putInt("kriterijum", json.getInt("kriterijum"));

            if(!json.isNull("broj_stajalista")) {
                int tmpInt = json.getInt("broj_stajalista");
                ret.putInt("broj_stajalista", tmpInt);
                // The zone name for the stop number comes from _status.zone and is stored under
                // "tb_rejoni".
                ret.putString("tb_rejoni", _status.zone.getZonaIme(tmpInt));
            }
            else {
                ret.putInt("broj_stajalista", -1);
            }

            if(!json.isNull("udaljeno"))
                ret.putInt("udaljeno", json.getInt("udaljeno"));
            else
                ret.putInt("udaljeno", 0);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }



    /**
     * Type 1 is a Bluetooth taximeter. A running transfer is stopped before a new one replaces it.
     * It connects only when the adapter is on and a valid stored address exists, and the stored
     * "null" string means none. Types 2 and 3 use the USB accessory, created once.
     */
    private void startTaximeterManager(){
        int taxiType = GLO.getTaximeterType(this);
        GLog.i(TAG, "Starting taximeter manager for type " + String.valueOf(taxiType));
        if(taxiType == 1){
            String mBluetoothDevAddress = GLO.getBtDeviceAdress(this);
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothAdapter != null)
            {
                if(mBluetoothTransfer != null)
                    mBluetoothTransfer.stop();
                mBluetoothTransfer = new BluetoothTransfer(this, handler);
                // start() is called only when getState() reports 0.
                if(mBluetoothTransfer != null && mBluetoothTransfer.getState() == 0)
                    mBluetoothTransfer.start();

                if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && !"null".equals(mBluetoothDevAddress)) {
                    if(BluetoothAdapter.checkBluetoothAddress(mBluetoothDevAddress))
                    {
                        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mBluetoothDevAddress);
                        mBluetoothTransfer.connect(device);
                        GLog.i(TAG, "Device Info: " + device.getName() +" " +device.getAddress());
                    }
                    else
                        GLog.e(TAG,"Invalid bluetooth address : " + mBluetoothDevAddress);
                }
            }
            else {
                TaxiToast.showErrToast(this, getString(R.string.err_bluetooth_null));
                GLog.e(TAG,"getDefaultAdapter return NULL! Bluetooth nije ukljucen!");
            }
        }
        else if(taxiType == 2 || taxiType == 3)
        {
            if(accessoryManager == null) {
                // Events from the accessory go to the static accesoryHandler, which is retargeted
                // on each onCreate.
                accessoryManager = new USBAccessoryManager(accesoryHandler, 0, this);
                if(accessoryManager != null)
                    accessoryManager.enable(this);
                else
                    GLog.e(TAG, "accessoryManager == null after new USBAccessoryManager");
            }
            else
                GLog.w(TAG, "accessoryManager already exists!");
        }
    }



    /**
     * Reads the taximeter type from preferences again, so it stops the link that matches the
     * current setting.
     */
    private void stopTaximeterManager(){
        int taxiType = GLO.getTaximeterType(this);
        GLog.w(TAG, "..Stopping taximeter manager for type " + String.valueOf(taxiType));
        if(taxiType == 1){
            if(mBluetoothTransfer != null)
                mBluetoothTransfer.stop();
        }
        else if(taxiType == 2 || taxiType == 3)
        {
            if(accessoryManager != null)
            {
                accessoryManager.disable(this);
                accessoryManager = null;
            }
        }
    }


    /**
     * While _UIBLocked is set, between a ride status request and its reply, taximeter messages are
     * dropped rather than queued.
     */
    public void handleTaximetarEvent(int what, String tarifa, String iznos){

        if(_UIBLocked == false)
            _status.taximetar.onTaximetarMessage(what, tarifa, iznos);
    }

    /**
     * A null device name is ignored.
     */
    public void handleTaximetarNameChange(String name) {
        if(name == null)
            return;
        _status.taximetar.setDeviceName(name);
    }




    /**
     * Any earlier registration is removed first, so a repeated start does not register this
     * listener twice. Without either location permission it returns quietly, with no updates and
     * no GPS-enabled broadcast. Network and GPS updates are requested every 5000 ms with no
     * minimum distance. Exceptions such as a missing provider are logged, not thrown.
     */
    private void startLocationManager(){
        try {
            if (_lm != null)
                _lm.removeUpdates(this);
            _lm = (LocationManager) this.getSystemService(SignalService.LOCATION_SERVICE);

            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return;
            _lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, this);
            _lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, this);
            onGPSProviderEnabled();

            GLog.i(TAG, "Location manager started! ");
        } catch (Exception ex) {
            GLog.e(TAG, "LocationManager initialisation error: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Removes updates and sets the field to null, so the next start fetches the LocationManager
     * again.
     */
    private void stopLocationManager()
    {
        if (_lm != null) {
            _lm.removeUpdates(this);
            _lm = null;
            GLog.w(TAG, "..locListener removed from LocationManager!");
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        _status.setLocation(loc);
    }

    /**
     * Both enable and disable recompute the state from all providers instead of trusting the
     * single provider named in the callback.
     */
    @Override
    public void onProviderDisabled(String provider) {
        onGPSProviderEnabled();
    }

    @Override
    public void onProviderEnabled(String provider) {
        onGPSProviderEnabled();
    }

    /**
     * True when any provider is enabled, except when the only one is the passive provider. For
     * example, ["passive"] gives false and ["passive","network"] gives true. It needs _lm to be
     * set, which holds for calls from startLocationManager and from provider callbacks.
     */
    private boolean hasOneGPSProviderEnabled()
    {
        List<String> providers = _lm.getProviders(true);
        boolean ret = providers != null && providers.size() > 0;
        if (providers != null && providers.size() == 1 && providers.get(0).equals(LocationManager.PASSIVE_PROVIDER))
            ret = false;
        GLog.i(TAG, "hasOneGPSProviderEnabled = " + ret + "\n providers: " + (providers != null ? providers.toString() : "null"));
        return ret;
    }

    /**
     * Forwards the provider status and whether _status already has a position, as
     * BCT_GPS_STATUS_CHANGE.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Intent intent = new Intent();
        intent.setAction(BC_LOW_PRIORITY);
        intent.putExtra(BC_TYPE_KEY, BCT_GPS_STATUS_CHANGE);
        intent.putExtra(KEY_GPS_STATUS, status);
        intent.putExtra(KEY_GPS_PROVIDER, provider);
        intent.putExtra(KEY_GPS_HAS_LOCATION, _status.hasLocation());
        sendBroadcast(intent);
    }

    /**
     * Stores the result in _status before broadcasting, so receivers that ask _status see the new
     * value.
     */
    public void onGPSProviderEnabled()
    {
        boolean status = hasOneGPSProviderEnabled();
        _status.setGPSEnabled(status);
        Intent intent = new Intent();
        intent.setAction(BC_LOW_PRIORITY);
        intent.putExtra(BC_TYPE_KEY, BCT_GPS_ENABLED_CHANGE);
        intent.putExtra(KEY_GPS_ENABLED, status);
        intent.putExtra(KEY_GPS_HAS_LOCATION, _status.hasLocation());
        sendBroadcast(intent);
    }



    /**
     * Turns a ride status change into a server request. Up to SV_PRIHVACENA only the broadcast is
     * sent. Above it, the UI is locked with sendBlockUIBroadcast(false), and the request goes out
     * as a plain status, a Ler status with the return stop or zone, or a new ziva.
     * handleChangeStatusVoznje or handleNovaZivaVoznjaReponse unlocks the UI.
     */
    @Override
    public void onStatusVoznjeChanged(Voznja voznja) {
        int statusVoznje = voznja.getStatus();
        GLog.i(TAG, "onStatusVoznjeChanged " + (voznja != null ? voznja.getDebugInfo() : "null"));
        Intent vozIn = new Intent();
        vozIn.setAction(BC_LOW_PRIORITY);
        vozIn.putExtra(BC_TYPE_KEY, BCT_VOZNJA_STATUS_CHANGED);
        vozIn.putExtra(KEY_LAT, _status.getLat());
        vozIn.putExtra(KEY_LNG, _status.getLng());
        vozIn.putExtra("lat_start", voznja.getStartLat());
        vozIn.putExtra("lng_start", voznja.getStartLng());
        vozIn.putExtra("adresa_start", voznja.getStartAdresa());
        vozIn.putExtra("opis", voznja.getOpis());
        vozIn.putExtra("status_voznje", statusVoznje);
        vozIn.putExtra("kriterijum", voznja.getKriterijum());
        vozIn.putExtra("licitirano_vreme", voznja.getLicVreme());
        vozIn.putExtra("id", voznja.getRemoteID());
        if(statusVoznje > TBStaVoznje.SV_PRIHVACENA)
        {
            // For SV_ZAVRSENA the request also reports whether rides are waiting, and the ride
            // data is broadcast. Other statuses above SV_PRIHVACENA send no
            // BCT_VOZNJA_STATUS_CHANGED.
            if (statusVoznje == TBStaVoznje.SV_ZAVRSENA) {
                sendBlockUIBroadcast(false);
                _httpServer.sendStatusVoznje(voznja, _status.getLat(), _status.getLng(), false,
                        _status.imaVoznjeNaCekanju(), false, _loginData, handler, ServiceHandler.MSG_CHANGE_STATUS_VOZNJE);
                sendBroadcast(vozIn);
            }
            else if (statusVoznje == TBStaVoznje.SV_LER || statusVoznje == TBStaVoznje.SV_LER_PIJAN) {
                sendBlockUIBroadcast(false);
                // In WT_STAJALISTA mode, the return time and stop already stored in _status are
                // sent.
                if (GLO.NACIN_RADA == GLO.WORKTYPE.WT_STAJALISTA)
                    _httpServer.sendStatusVoznjeLer(_status.getVremeZaPovratak(), _status.getStaZaPovratakBroj(), voznja.getTarifa(),
                            voznja.getKriterijum(), statusVoznje, voznja.getRemoteID(), _status.getLat(), _status.getLng(), false, false,
                            voznja.getIznos(), _loginData, handler, ServiceHandler.MSG_CHANGE_STATUS_VOZNJE);
                else {
                    // Only the AS_TAXI package takes the current zone as the return zone before it
                    // is read.
                    if(BuildConfig.APPLICATION_ID.contentEquals(FlavorFactory.AS_TAXI_PACKAGE_NAME))
                        _status.zone.setCurrZoneAsPovratakZone(_status.getLat(), _status.getLng());


                    Zona zonaZaPovratak = _status.zone.getZonaZaPovratak();
                    GLog.i(TAG, "onStatusVoznjeChanged " + (zonaZaPovratak != null ? zonaZaPovratak.getBroj() : "null"));

                    // With a defined return zone, 60 and that zone's number are sent. Otherwise -1
                    // and -1 are sent.
                    if (zonaZaPovratak != null && zonaZaPovratak.isUndefined() == false)
                        _httpServer.sendStatusVoznjeLer(60, zonaZaPovratak.getBroj(), voznja.getTarifa(),
                                voznja.getKriterijum(), statusVoznje, voznja.getRemoteID(), _status.getLat(), _status.getLng(), false, false,
                                voznja.getIznos(), _loginData, handler, ServiceHandler.MSG_CHANGE_STATUS_VOZNJE);
                    else
                        _httpServer.sendStatusVoznjeLer(-1, -1, voznja.getTarifa(),
                                voznja.getKriterijum(), statusVoznje, voznja.getRemoteID(), _status.getLat(), _status.getLng(), false, false,
                                voznja.getIznos(), _loginData, handler, ServiceHandler.MSG_CHANGE_STATUS_VOZNJE);
                }
            } else if (voznja.getPotvrdjena() != Voznja.PT_OTKAZANA) {
                if (voznja.isZiva()) {
                    // A started ziva is created locally and on the server by doStartZiveVoznje.
                    // Other ziva statuses go out as an ordinary status update.
                    if (statusVoznje == TBStaVoznje.SV_STARTOVANA) {
                        doStartZiveVoznje(voznja);
                        sendBlockUIBroadcast(false);
                    }
                    else {

                        sendBlockUIBroadcast(false);



                        _httpServer.sendStatusVoznje(voznja, _status.getLat(), _status.getLng(), false,
                                false, false,_loginData, handler, ServiceHandler.MSG_CHANGE_STATUS_VOZNJE);
                    }
                }
                else {
                    sendBlockUIBroadcast(false);

                    // When arrival was detected automatically, the stored arrival coordinates are
                    // sent instead of the current position, with the flag set to true.
                    if(statusVoznje == TBStaVoznje.SV_NAADRESI && voznja.isStigoNaAdresuAutoCalculated()) {
                        _httpServer.sendStatusVoznje(voznja, voznja.getStigoNaAdrLat(), voznja.getStigoNaAdrLng(), true,
                                false, false,_loginData, handler, ServiceHandler.MSG_CHANGE_STATUS_VOZNJE);
                        GLog.i(TAG, "Servis rekao da je auto na adresi");
                    }
                    else {
                        _httpServer.sendStatusVoznje(voznja, _status.getLat(), _status.getLng(), false,
                                false, false,_loginData, handler, ServiceHandler.MSG_CHANGE_STATUS_VOZNJE);
                    }
                }
            }
        }
        else {
            sendBroadcast(vozIn);
        }
    }

    /**
     * Stores a local ziva row with id and verzija of -1, because the server id is not known yet.
     * handleNovaZivaVoznjaReponse later records the remote id through setZivaVoznjaRemoteID. The
     * server request and the BCT_ZIVA_STARTOVANA broadcast go out even if the local insert failed.
     */
    private void doStartZiveVoznje(Voznja voznja)
    {
        JSONObject jsonVoznja = new JSONObject();
        try {
            jsonVoznja.put("id", -1);
            jsonVoznja.put("tip_poziva", TBTipPoziva.TP_ZIVA);
            jsonVoznja.put("vreme_poziva", "");
            jsonVoznja.put("status_voznje", TBStaVoznje.SV_STARTOVANA);
            jsonVoznja.put("adresa_start", "");
            jsonVoznja.put("start_ulica_id", -1);
            jsonVoznja.put("lat_start", _status.getLat());
            jsonVoznja.put("lng_start", _status.getLng());
            jsonVoznja.put("id_vozila", _loginData.getIDVozilaInt());
            jsonVoznja.put("id_vozaca", _loginData.getIDVozaca());
            jsonVoznja.put("kriterijum", TBKriterijum.KRIT_ZIVA);
            jsonVoznja.put("verzija", -1);

            long nvid = _tbVoznje.addMojaVoznja(jsonVoznja);
            _status.setZivaVoznjaData(jsonVoznja, nvid);
        } catch (JSONException e ) {
            GLog.e(TAG, "Greska pri dodavanju zive voznje u lokalnu bazu " + e.getMessage());
        }
        _httpServer.sendNovaZivaVoznja(_status.getLat(), _status.getLng(), voznja.getIznos(), voznja.getTarifa(),
                _loginData, handler, ServiceHandler.MSG_NOVA_ZIVA_VOZNJA);

        Intent vozIn = new Intent(this, TaxiReciver.class);
        vozIn.setAction(SignalService.BC_HIGH_PRIORITY);
        vozIn.putExtra(SignalService.BC_TYPE_KEY, SignalService.BCT_ZIVA_STARTOVANA);
        vozIn.putExtra(KEY_LAT, _status.getLat());
        vozIn.putExtra(KEY_LNG, _status.getLng());
        vozIn.putExtra("lat_start", _status.getLat());
        vozIn.putExtra("lng_start", _status.getLng());
        vozIn.putExtra("adresa_start", voznja.getStartAdresa());
        vozIn.putExtra("opis", "");
        vozIn.putExtra("status_voznje", TBStaVoznje.SV_STARTOVANA);
        vozIn.putExtra("kriterijum", TBKriterijum.KRIT_ZIVA);
        sendBroadcast(vozIn);
    }

    /**
     * Sends the vehicle status with its description and the taximeter's current tarifa and iznos,
     * so one broadcast is enough to refresh the status display.
     */
    @Override
    public void onStatusVozilaChanged() {
        Intent intent = new Intent();
        intent.setAction(BC_LOW_PRIORITY);
        intent.putExtra(BC_TYPE_KEY, BCT_STATUS_VOZILA_CHANGED);
        intent.putExtra("status_vozila", _status.getStatus());
        intent.putExtra("opis", TBStaVozila.getStatusOpis(_status.getStatus()));
        intent.putExtra(KEY_TAXIM_TARIFA, _status.taximetar.getTarifa());
        intent.putExtra(KEY_TAXIM_IZNOS, _status.taximetar.getIznos());
        sendBroadcast(intent);
    }

    /**
     * Only ST_ODJAVA and ST_ODJAVA_TIMEOUT send a server request. Its flag is true when the
     * vehicle is STA_NASTAJALISTU or STA_STAJALISTE_POVRATAK, and its timeout flag marks
     * ST_ODJAVA_TIMEOUT. Every change is broadcast, and a null stop is sent as broj -1.
     */
    @Override
    public void onStajalisteStatusChanged(Stajaliste staZaPrijavu) {
        GLog.i(TAG, "onStajalisteStatusChanged " + (staZaPrijavu != null ? staZaPrijavu.getBroj() : "null"));
        if(staZaPrijavu != null) {
            int statusStajalista = staZaPrijavu.getStatus();
            if (statusStajalista == Stajaliste.ST_ODJAVA || statusStajalista == Stajaliste.ST_ODJAVA_TIMEOUT) {
                GLog.i(TAG, "Odjava sa stajalista " + staZaPrijavu.getBroj() + "(" + staZaPrijavu.getRbr() + "), tip odjave  " + statusStajalista);
                _httpServer.odjavaSaStajalista(staZaPrijavu.getBroj(),
                        _status.getStatus() == TBStaVozila.STA_NASTAJALISTU || _status.getStatus() == TBStaVozila.STA_STAJALISTE_POVRATAK,
                        _status.getLat(), _status.getLng(), _loginData, statusStajalista == Stajaliste.ST_ODJAVA_TIMEOUT, handler, ServiceHandler.MSG_STA_ODJAVA);
            }

            Intent intent = new Intent();
            intent.setAction(BC_LOW_PRIORITY);
            intent.putExtra(BC_TYPE_KEY, BCT_STAJALISTE_STATUS_CHANGED);
            intent.putExtra("broj", staZaPrijavu.getBroj());
            intent.putExtra("ime", staZaPrijavu.getIme());
            intent.putExtra("rbr", staZaPrijavu.getRbr());
            intent.putExtra("sta_status", statusStajalista);
            sendBroadcast(intent);
        }
        else
        {
            Intent intent = new Intent();
            intent.setAction(BC_LOW_PRIORITY);
            intent.putExtra(BC_TYPE_KEY, BCT_STAJALISTE_STATUS_CHANGED);
            intent.putExtra("broj", -1);
            sendBroadcast(intent);
        }
    }

    @Override
    public void onStajalistePovratakOK(Stajaliste forPovratak)
    {
        // Registers again at the return stop with povratak set to true.
        startStajalistePrijava(forPovratak.getBroj(), true);
    }


    @Override
    public void onZonaChanged(Zona zona){
        int statusZone = zona.getStatus();
        GLog.i(TAG, "onZoneStatusChanged zone[" + zona.getBroj() + "] " + zona.getIme() + ", status " + statusZone);
        // ST_ODJAVA is sent only for a defined zone, while ST_ODJAVA_TIMEOUT and ST_PRIJAVA are
        // sent for any zone. The zone is broadcast as a Bundle in every case.
        if(
            (zona.isUndefined() == false && statusZone == Stajaliste.ST_ODJAVA) ||
            statusZone == Stajaliste.ST_ODJAVA_TIMEOUT || statusZone == Stajaliste.ST_PRIJAVA) {

            GLog.i(TAG, "Prijava/Odjava iz zone[" + zona.getBroj() + "]" + zona.getIme() + "(" + zona.getRbr() + "), status:  " + statusZone);
            _httpServer.zonaChange(zona, _status.getLat(), _status.getLng(),
                    _loginData, handler, ServiceHandler.MSG_ZONA_CHANGE);
        }

        Intent intent = new Intent();
        intent.setAction(BC_LOW_PRIORITY);
        intent.putExtra(BC_TYPE_KEY, BCT_ZONA_CHANGED);
        intent.putExtra("zone", zona.getBundle());
        sendBroadcast(intent);
    }

    @Override
    public void onZoneListShow(Bundle zone){
        Intent intent = new Intent();
        intent.setAction(BC_LOW_PRIORITY);
        intent.putExtra(BC_TYPE_KEY, BCT_ZONE_LIST_SHOW);
        intent.putExtra("zone", zone);
        sendBroadcast(intent);
    }


    @Override
    public void onZoneListHide() {
        Intent intent = new Intent();
        intent.setAction(BC_LOW_PRIORITY);
        intent.putExtra(BC_TYPE_KEY, BCT_ZONE_LIST_HIDE);
        sendBroadcast(intent);
    }

    @Override
    public void onZonaPovratakOK(Zona zona) {
        // Sends the zone change directly, without checking its status as onZonaChanged does.
        _httpServer.zonaChange(zona, _status.getLat(), _status.getLng(), _loginData, handler, ServiceHandler.MSG_ZONA_CHANGE);
    }



    @Override
    public void onVoziloLocationChanged(Location loc){
        // The ping thread gets the position only while it is alive, so positions received before
        // start or after stop are not passed on.
        if(_thPing != null && _thPing.isAlive())
            _thPing.setLocationData(loc.getLatitude(),loc.getLongitude());
        Intent intent = new Intent();
        intent.setAction(BC_LOW_PRIORITY);
        intent.putExtra(BC_TYPE_KEY, BCT_LOCATION_CHANGE);
        intent.putExtra(KEY_LAT, loc.getLatitude());
        intent.putExtra(KEY_LNG, loc.getLongitude());
        intent.putExtra(KEY_GPS_ENABLED, _status.getGPSEnabled());
        intent.putExtra(KEY_GPS_ACC, loc.getAccuracy());
        intent.putExtra(KEY_GPS_HAS_ACC, loc.hasAccuracy());
        // The bearing is added only when a position exists and the bearing is 0 or more. The stop
        // number is added only for statuses from STA_NASTAJALISTU to STA_SLOBODAN.
        if(_status.hasLocation() && _status.getBearing() >= 0)
            intent.putExtra(KEY_GPS_BEARING, _status.getBearing());
        intent.putExtra(KEY_VOZILO_STATUS, _status.getStatus());
        if(_status.getStatus() >= TBStaVozila.STA_NASTAJALISTU && _status.getStatus() <= TBStaVozila.STA_SLOBODAN)
            intent.putExtra(KEY_STAJALISTE_BROJ, _status.getStajalisteBroj());
        sendBroadcast(intent);
    }

    @Override
    public void onVoziloSpeedTicket(double lat, double lng, double speed){
        // Reports the speed with the vehicle's current position and ride id, then broadcasts the
        // speed held by _status.
        _httpServer.sendPrekoracenjeBrzine(_status.getLat(), _status.getLng(), speed,
                _status.getVoznjaRemoteID(), _loginData);
        Intent intent = new Intent();
        intent.setAction(BC_LOW_PRIORITY);
        intent.putExtra(KEY_SPEED, _status.getSpeed());
        intent.putExtra(BC_TYPE_KEY, BCT_SPEED_LIMIT);
        sendBroadcast(intent);
    }

    @Override
    public void onVoznjaTarifaChanged(String tarifa) {

        // The new tarifa is broadcast first and then sent to the server with the current ride id.
        Intent intent = new Intent();
        intent.setAction(BC_LOW_PRIORITY);
        intent.putExtra(BC_TYPE_KEY, BCT_TAXIMETAR_TARIFA_CHANGED);
        intent.putExtra(KEY_TAXIM_TARIFA, tarifa);
        sendBroadcast(intent);

        _httpServer.sendTarifa(_status.getLat(), _status.getLng(), _status.getVoznjaRemoteID(), tarifa,
                _loginData);
    }

    @Override
    public void onVoznjaIznosChanged(double iznos) {
        Intent intent = new Intent();
        intent.setAction(BC_LOW_PRIORITY);
        intent.putExtra(BC_TYPE_KEY, BCT_IZNOS_CHANGED);
        intent.putExtra(KEY_TAXIM_IZNOS, iznos);
        sendBroadcast(intent);
    }

    /**
     * Stores the number for handleStajalistePrijava and sets ST_PRIJAVA before the request, so the
     * stop shows as pending. On a failed reply, handleStajalistePrijava falls back to ST_UZONI.
     */
    protected void startStajalistePrijava(int brojStajalista, boolean povratak)
    {
        _stajalisteBrojPokusajPrijave = brojStajalista;
        _status.setStajalisteStatus(Stajaliste.ST_PRIJAVA);
        _httpServer.prijavaNaStajaliste(brojStajalista, _status.getLat(), _status.getLng(), _loginData, handler, ServiceHandler.MSG_STA_PRIJAVA, povratak);
    }

    @Override
    public void onLerStatusChanged(Ler ler) {
        GLog.i(TAG, "onLerStatusChanged " + (ler != null ? ler.getDebugInfo() : "null)"));
        Intent intent = new Intent();
        intent.setAction(SignalService.BC_LOW_PRIORITY);
        intent.putExtra(SignalService.BC_TYPE_KEY, BCT_LER_STATUS);
        intent.putExtra(KEY_LER, ler.toJSONObject().toString());
        sendBroadcast(intent);

        int newLerStatus = ler.getStatus();
        if (newLerStatus == 50)
        {
            _httpServer.sendLerStatusEvent(TBTipEventa.TIP_PRAVIM_KRUG, _status.getLat(), _status.getLng(), _loginData, _status.getVoznjaRemoteID());
        }
        else if (newLerStatus == 30)
        {
            _httpServer.sendLerStatusEvent(TBTipEventa.TIP_NEMOGU_STATI, _status.getLat(), _status.getLng(), _loginData, _status.getVoznjaRemoteID());
        }
    }

    @Override
    public void onLerTimeTick(int preostaloSekundi) {
        Intent intent = new Intent();
        intent.setAction(BC_LOW_PRIORITY);
        intent.putExtra(BC_TYPE_KEY, BCT_LER_TICK);
        intent.putExtra(KEY_LER, preostaloSekundi);
        sendBroadcast(intent);
    }

    @Override
    public void onLerTimeOut() {
        Intent intent = new Intent();
        intent.setAction(BC_LOW_PRIORITY);
        intent.putExtra(BC_TYPE_KEY, BCT_LER_TIMEOUT);
        sendBroadcast(intent);


    }

    @Override
    public void onTaximetarConnChanged(int status) {
        if (status == Taximetar.TX_CONN_TIMEOUT)
            _httpServer.sendEvent(TBTipEventa.TIP_TAXIMETAR_TIMEOUT, "", _status.getLat(), _status.getLng(), _loginData);
        else if (status == Taximetar.TX_CONN_WARNING)
            TaxiToast.showErrToast(this, getString(R.string.msg_taximetar_otkacen_upozorenje));
        Intent intent = new Intent();
        intent.setAction(BC_LOW_PRIORITY);
        intent.putExtra(BC_TYPE_KEY, BCT_TAXIMETAR_CONN_STATUS);
        intent.putExtra(KEY_TAXIM_CONN_STATUS, status);
        sendBroadcast(intent);
    }

    @Override
    public void onPogresnaTarifa(String tarifa) {
        Intent intent = new Intent();
        intent.setAction(BC_LOW_PRIORITY);
        intent.putExtra(BC_TYPE_KEY, BCT_TAXIMETAR_TARIFA_POGRESNA);
        intent.putExtra(KEY_TAXIM_TARIFA, tarifa);
        sendBroadcast(intent);
    }

    @Override
    public void onPogresnaTarifaKazna(String tarifa) {
        _httpServer.sendPogresnaTarifa(_status.getLat(), _status.getLng(), tarifa, _status.getVoznjaRemoteID(), _loginData);
        Intent intent = new Intent();
        intent.setAction(BC_LOW_PRIORITY);
        intent.putExtra(BC_TYPE_KEY, BCT_TAXIMETAR_TARIFA_POGRESNA_KAZNA);
        intent.putExtra(KEY_TAXIM_TARIFA, tarifa);
        sendBroadcast(intent);
    }

    /**
     * The argument is inverted: false locks and true unlocks. sendBlockUIBroadcast(false) sets
     * _UIBLocked to true and broadcasts BCT_BLOK_UI_ON, and true clears it and broadcasts
     * BCT_BLOK_UI_OFF.
     */
    protected void sendBlockUIBroadcast(boolean unblock){
        _UIBLocked = !unblock;
        Intent uiBlockCmd = new Intent();
        uiBlockCmd.setAction(BC_LOW_PRIORITY);
        uiBlockCmd.putExtra(BC_TYPE_KEY, _UIBLocked ? BCT_BLOK_UI_ON : BCT_BLOK_UI_OFF);
        sendBroadcast(uiBlockCmd);
    }



    public void handleTaximetarConected(boolean con) {
    }

    /**
     * Forwards the whole reply Bundle unparsed as BCT_LICITACIJA_PRIHVACENA.
     */
    public void handleLicitiacija(Message msg)
    {
        Intent intent = new Intent();
        intent.setAction(BC_LOW_PRIORITY);
        intent.putExtra(BC_TYPE_KEY, BCT_LICITACIJA_PRIHVACENA);
        intent.putExtra(KEY_SRV_MSG_DATA, msg.getData());
        sendBroadcast(intent);
    }

    /**
     * The raw reply is broadcast first. Then, if "prihvacena" is 1, the ride is read from
     * TBVoznje, given the granted licitirano_vreme and SV_PRIHVACENA, and passed to
     * _status.onNovaVoznja. A refusal with "penal" 1 applies the new queue position from "rbr" and
     * shows a toast.
     */
    public void handlePrihvatanjeVoznje(Message msg)
    {
        Intent intent = new Intent();
        intent.setAction(BC_LOW_PRIORITY);
        intent.putExtra(BC_TYPE_KEY, BCT_VOZNJA_PRIHVATANJE_RESP);
        intent.putExtra(KEY_SRV_MSG_DATA, msg.getData());
        sendBroadcast(intent);
        GLog.i(TAG,"Response: " + msg.getData().getString("resp"));

        GHTTPResponse response = TaxiHTTP.parseResponse(msg.getData().getString("resp"));
        if(!response.hasError())
        {
            try {
                JSONObject json = new JSONObject(response.getResponse());
                int prihvacena = json.getInt("prihvacena");
                if(prihvacena == 1) {
                    TBVoznje vozDB = new TBVoznje(_dbhelper);
                    JSONObject voznja = vozDB.getVoznja(json.getLong("id_voznje"), false);
                    voznja.put("licitirano_vreme",json.getInt("licitirano_vreme"));
                    voznja.put("status_voznje", TBStaVoznje.SV_PRIHVACENA);
                    _status.onNovaVoznja(voznja, false);
                }
                else
                {
                    if(json.has("penal") && !json.isNull("penal") && json.getInt("penal") == 1)
                    {
                        _status.setStajalisteRbr(json.getInt("rbr"));
                        TaxiToast.showShortToast(this,getString(R.string.msg_odbijanjevoznje_penal));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else
        {
            GLog.e(TAG, "Greska u handlePrihvatanjeVoznje: " + response.getErrMessage());
        }
    }

    /**
     * The UI is unlocked first, whatever the result. The reply is the new vehicle status as an
     * integer. For STA_STAJALISTE_POVRATAK, stop mode starts the return timer only when a return
     * time of 0 or more is stored, and zone mode falls back to STA_SLOBODAN if no return zone can
     * start.
     */
    public void handleChangeStatusVoznje(Message msg)
    {
        GHTTPResponse response = TaxiHTTP.parseResponse(msg.getData().getString("resp"));
        sendBlockUIBroadcast(true);

        if (response.hasError())
        {
            TaxiToast.showShortToast(this, getString(R.string.err_int)+" ("+response.getErrCode()+")"+response.getErrMessage());
            GLog.e(TAG, "handleChangeStatusVoznje (" + response.getErrCode()+ ")"+response.getErrMessage());
        }
        else {
            try {
                int newStatus = Integer.parseInt(response.getResponse());

                GLog.i(TAG, "handleChangeStatusVoznje, novi status vozila:" + newStatus);
                _status.setStatusVozila(newStatus);
                if (newStatus == TBStaVozila.STA_STAJALISTE_POVRATAK) {
                    if(GLO.NACIN_RADA == GLO.WORKTYPE.WT_STAJALISTA)
                    {
                        if(_status.getVremeZaPovratak() > -1)
                            _status.startPovratakTimer();
                    }
                    else
                    {
                        if(_status.zone.startZonaPovratak(_status.getLat(), _status.getLng()) == false)
                        {
                            _status.zone.resetZonaZaPovratak();
                            _status.setStatusVozila(TBStaVozila.STA_SLOBODAN);
                        }
                    }
                }
            }
            catch (NumberFormatException e)
            {
                GLog.e(TAG, "handleChangeStatusVoznje parse error: " + e.getMessage() + "\n raw response: " + response.getResponse());
                TaxiToast.showShortToast(this, R.string.err_int_bad_server_response);
            }
        }
    }

    /**
     * The reply is the queue position at the stop stored in _stajalisteBrojPokusajPrijave. Success
     * returns early. A server error or a non-numeric reply shows a toast and resets the stop
     * status to ST_UZONI.
     */
    public void handleStajalistePrijava(Message msg)
    {
        GHTTPResponse response = TaxiHTTP.parseResponse(msg.getData().getString("resp"));
        if (!response.hasError())
        {
            try {
                int rbr = Integer.parseInt(response.getResponse());
                _status.prijaviNaStajaliste(_stajalisteBrojPokusajPrijave, rbr);
                return;
            }
            catch (NumberFormatException e)
            {
                GLog.e(TAG, "handleStajalistePrijava parse error: " + e.getMessage() + "\n raw response: " + response.getResponse());
                TaxiToast.showShortToast(this, getString(R.string.err_stajaliste_prijava) + "\n" + getString(R.string.err_int_bad_server_response));
            }
        }
        else {
            TaxiToast.showShortToast(this, getString(R.string.err_stajaliste_prijava)+"\n"+getString(R.string.err_int)+" ("+response.getErrCode()+") "+response.getErrMessage());
            GLog.e(TAG, "handleStajalistePrijava ("+response.getErrCode()+") "+response.getErrMessage());
        }
        _status.setStajalisteStatus(Stajaliste.ST_UZONI);
    }

    /**
     * The broadcast carries no "broj", so receivers get whatever default they use when reading it.
     */
    public void handleStajalisteOdjava()
    {
        GLog.i(TAG, "Odjava sa stajalista obavljena.");
        _status.odjaviRedosled();
        Intent intent = new Intent();
        intent.setAction(BC_LOW_PRIORITY);
        intent.putExtra(BC_TYPE_KEY, BCT_STAJALISTE_STATUS_CHANGED);
        sendBroadcast(intent);
    }

    /**
     * The reply is JSON with a "status". ST_PRIJAVA registers at the given stop and position
     * unless the vehicle is STA_STARTOVANA, and any other status calls odjaviRedosled.
     */
    public void handleZonaChange(Message msg)
    {
        Bundle bmsg = msg.getData();
        GLog.i(TAG,"handleZonaChange: "+ bmsg.toString());
        GHTTPResponse response = TaxiHTTP.parseResponse(bmsg);
        if (!response.hasError()) {
            try {
                JSONObject jReponse = new JSONObject(response.getResponse());
                int new_statuz_zone = jReponse.getInt("status");
                if (new_statuz_zone == Stajaliste.ST_PRIJAVA)
                {
                    int statusVozila = _status.getStatus();
                    if(statusVozila == TBStaVozila.STA_STARTOVANA)
                    {
                        GLog.e(TAG,"handleZonaChange HACK! prijava na stajliste ignorisana jer je status voznja " +
                                "startovana");
                    }
                    else {
                        _status.prijaviNaStajaliste(jReponse.getInt("broj"), jReponse.getInt("rbr"));
                    }
                }
                else
                {
                    _status.odjaviRedosled();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else
        {
            GLog.e(TAG, "handleZonaChange ("+response.getErrCode()+") "+response.getErrMessage());
        }
    }

    /**
     * The UI is unlocked first. The remote id is saved only if a ziva is still active, so a reply
     * that arrives after the ziva has ended is only logged.
     */
    public void handleNovaZivaVoznjaReponse(Message msg)
    {
        GHTTPResponse response = TaxiHTTP.parseResponse(msg.getData().getString("resp"));
        sendBlockUIBroadcast(true);
        if (!response.hasError()) {
            try {
                long remote_voznje_id = Long.parseLong(response.getResponse());

                if(_status.hasAktivnaZivaVoznja())
                    _status.setZivaVoznjaRemoteID(remote_voznje_id, _tbVoznje);
                GLog.i(TAG, "handleNovaZivaVoznjaReponse, remote ID: " + remote_voznje_id);
            }
            catch (NumberFormatException e)
            {
                GLog.e(TAG, "handleNovaZivaVoznjaReponse parse error: " + e.getMessage() + "\n raw response: " + response.getResponse());
                _tbLog.addRowAsync("Greska pri dodavanju zive voznje, parse err "+e.getMessage());
            }
        }
        else {
            GLog.e(TAG, "handleNovaZivaVoznjaReponse (" + response.getErrCode() + ") " + response.getErrMessage());
            TaxiToast.showShortToast(this, getString(R.string.err_int)+" ("+response.getErrCode()+")"+response.getErrMessage());
            _tbLog.addRowAsync("Greska pri dodavanju zive voznje, server err ("+response.getErrCode()+")"+response.getErrMessage());
        }
    }

    /**
     * Applies the server's vehicle status after a restart or offline recovery. A status at or
     * below STA_ODJAVLJEN sends BCT_RECOVERY_ODJAVA and stops the threads without a server logout,
     * leaving the listener as it was. Otherwise the stop, return or ride state is restored,
     * BCT_RECOVERY is sent, the listener is reattached and the threads are started again.
     */
    public void handleRequestStatusResponse(Message msg)
    {
        GHTTPResponse handlerResp = TaxiHTTP.parseResponse(msg.getData().getString("resp"));

        JSONObject jReponse;
        if (!handlerResp.hasError()) {
            String resp = handlerResp.getResponse();
            try {
                jReponse = new JSONObject(resp);
                GLog.i(TAG, "handleRequestStatusResponse resp: " + resp);


                int novi_status_vozila;
                novi_status_vozila = jReponse.getInt("status_vozila");

                if (novi_status_vozila <= TBStaVozila.STA_ODJAVLJEN) {
                    Intent clean = new Intent(this, TaxiReciver.class);
                    clean.setAction(BC_HIGH_PRIORITY);
                    clean.putExtra(BC_TYPE_KEY, BCT_RECOVERY_ODJAVA);
                    sendBroadcast(clean);
                    stopServiceThreads(false, TBTipEventa.TIP_AUTO_NEAKTIVAN);
                } else {
                    if (novi_status_vozila == TBStaVozila.STA_NASTAJALISTU) {
                        int sta_br = jReponse.getInt("broj_stajalista");
                        int rbr = jReponse.getInt("rbr");
                        _status.prijaviNaStajaliste(sta_br, rbr);
                    }
                    else if (novi_status_vozila == TBStaVozila.STA_STAJALISTE_POVRATAK) {
                        int sta_br = jReponse.getInt("broj_stajalista");
                        int rbr = jReponse.getInt("rbr");
                        _status.prijaviNaStajaliste(sta_br, rbr);
                        if (GLO.NACIN_RADA == GLO.WORKTYPE.WT_STAJALISTA) {
                            SharedPreferences pref = getSharedPreferences(GLO.SHARED_PREF_NAME, Context.MODE_MULTI_PROCESS);
                            // The return time comes from the "vreme_pov" preference and defaults
                            // to 1 if it is missing.
                            int vreme_za_povratak = pref.getInt("vreme_pov", 1);
                            _status.setVremeZaPovratak(vreme_za_povratak);
                            _status.startPovratakTimer();
                        }
                    }
                    else if(novi_status_vozila >= TBStaVozila.STA_PRIHVACENA && novi_status_vozila <= TBStaVozila.STA_STARTOVANA) {
                        try {
                            // The status object is kept, with its ads, position and timers; status 0
                            // drops its rides and stops its ads first. The listener is reattached
                            // below through setOnChangeListener(this).
                            _status.setOnChangeListener(null);
                            _status.setStatusVozila(TBStaVozila.STA_ODJAVLJEN);
                            _status.setStatusVozila(novi_status_vozila);

                            // The rides from the reply are stored and then resumed by
                            // nastaviVoznje. Without them, the vehicle keeps its ride status with
                            // no Voznja, and an error toast is shown.
                            if(!jReponse.isNull("voznje"))
                            {
                                JSONArray nova_json = jReponse.getJSONArray("voznje");
                                _tbVoznje.insertOrReplaceRows(nova_json);
                                _status.nastaviVoznje(nova_json);
                            }
                            else
                            {
                                GLog.e(TAG, "handleRequestStatusResponse od servera dobio vozilo u voznji ali nema voznje!");
                                TaxiToast.showErrToast(this, getString(R.string.err_recovery));
                            }
                        }
                        catch(Exception e)
                        {
                            GLog.e(TAG, "handleRequestStatusResponse general exception " + e.getMessage());
                            TaxiToast.showErrToast(this, getString(R.string.err_recovery));
                        }
                    }
                    else {
                        _status.setStatusVozila(novi_status_vozila);
                    }
                    // The broadcast goes out while the listener is still detached, so it reflects
                    // the final state. Only then are callbacks reattached.
                    // startServiceThreads(false) skips onLogedIn and the ad sync.
                    sendLocalRecoveryBroadCast();
                    _status.setOnChangeListener(this);

                    startServiceThreads(false);
                }
                // Runs for every reply that parsed, including the logout path.
                _status.setStatusRemote(novi_status_vozila);
            } catch (JSONException e) {
                GLog.e(TAG, "handleRequestStatusResponse response error JSONException " + e.getMessage() + "\nresp: " + resp);
                TaxiToast.showErrToast(this, getString(R.string.err_recovery));
            }
        }
        else
        {
            GLog.e(TAG,"handleRequestStatusResponse response error (" + handlerResp.getErrCode() + ") " + handlerResp.getErrMessage());
            TaxiToast.showErrToast(this, getString(R.string.err_recovery));
        }
    }

    /**
     * The extras depend on the vehicle status. On a stop or return, they carry the stop or zone,
     * or broj -1. During a ride, they carry the active Voznja and its Ler, the Ler only for
     * statuses from SV_PRIHVACENA to SV_NAADRESI. The status, tarifa and iznos are always added,
     * and the Bundle from CMD_APP_RECOVERY is attached once and then cleared.
     */
    private void sendLocalRecoveryBroadCast()
    {
        GLog.i(TAG, "Sending local recovery intent..");
        Intent recoveryIn = new Intent();
        recoveryIn.setAction(BC_LOW_PRIORITY);
        recoveryIn.putExtra(BC_TYPE_KEY, BCT_RECOVERY);
        int stat = _status.getStatus();
        if(stat == TBStaVozila.STA_NASTAJALISTU || stat == TBStaVozila.STA_STAJALISTE_POVRATAK)
        {
            if(GLO.NACIN_RADA == GLO.WORKTYPE.WT_STAJALISTA)
            {
                Stajaliste sta = _status.getStajaliste();
                if(sta != null) {
                    recoveryIn.putExtra("broj", sta.getBroj());
                    recoveryIn.putExtra("ime", sta.getIme());
                    recoveryIn.putExtra("rbr", sta.getRbr());
                    recoveryIn.putExtra("sta_status", sta.getStatus());
                }
                else
                    recoveryIn.putExtra("broj", -1);
            }
            else
            {
                if(_status.zone.currZona != null) {
                    recoveryIn.putExtra("broj", _status.zone.currZona.getBroj());
                    recoveryIn.putExtra("ime", _status.zone.currZona.getIme());
                    recoveryIn.putExtra("rbr", _status.zone.currZona.getRbr());
                    recoveryIn.putExtra("sta_status", _status.zone.currZona.getStatus());
                }
                else
                    recoveryIn.putExtra("broj", -1);
            }
        }
        else if(stat >= TBStaVozila.STA_PRIHVACENA && stat <= TBStaVozila.STA_STARTOVANA && _status.hasAktivnaVoznja())
        {
            Voznja v = _status.getAktivnaVoznja();
            if(v != null)
            {
                if(v.getStatus() >= TBStaVoznje.SV_PRIHVACENA && v.getStatus() <= TBStaVoznje.SV_NAADRESI)
                    recoveryIn.putExtra(KEY_LER, v.getLer().toJSONObject().toString());

                recoveryIn.putExtra(KEY_LAT, _status.getLat());
                recoveryIn.putExtra(KEY_LNG, _status.getLng());
                recoveryIn.putExtra("lat_start", v.getStartLat());
                recoveryIn.putExtra("lng_start", v.getStartLng());
                recoveryIn.putExtra("adresa_start", v.getStartAdresa());
                recoveryIn.putExtra("status_voznje", v.getStatus());
                recoveryIn.putExtra("kriterijum", v.getKriterijum());
                recoveryIn.putExtra("id", v.getRemoteID());
            }
        }

        recoveryIn.putExtra("status_vozila", stat);
        recoveryIn.putExtra("opis", TBStaVozila.getStatusOpis(stat));
        recoveryIn.putExtra(KEY_TAXIM_TARIFA, _status.taximetar.getTarifa());
        recoveryIn.putExtra(KEY_TAXIM_IZNOS, _status.taximetar.getIznos());
        if(_bDataFromServer != null)
            recoveryIn.putExtra(KEY_SRV_MSG_DATA, _bDataFromServer);
        sendBroadcast(recoveryIn);
        _bDataFromServer = null;
    }

    public void handlePauzaResponse(Message msg)
    {
        // MSG_PAUZA and MSG_PAUZA_KRAJ go to different StatusVozila handlers. Any other what value
        // is ignored.
        if(msg.what == ServiceHandler.MSG_PAUZA)
        {
            _status.handlePauzaRequests(msg);
        }
        else if(msg.what == ServiceHandler.MSG_PAUZA_KRAJ)
        {
            _status.handlePauzaKrajRequests(msg);
        }
    }

    /**
     * A non-empty array replaces the local ad table, and an empty array clears it. reLoadReklame
     * runs for every reply, receiving null when there was a server error, the reply was not a JSON
     * array, or the table adapter could not be created.
     */
    public void handleReklameSihronizovane(Message msg) {

        GHTTPResponse hResp = TaxiHTTP.parseResponse(msg.getData().getString("resp"));
        JSONArray reklame_array = null;
        if (!hResp.hasError()) {

            try {
                TBReklame tbRekl = new TBReklame(_dbhelper);

                reklame_array = new JSONArray(hResp.getResponse());
                if (reklame_array.length() > 0)
                    tbRekl.replaceAll(reklame_array);
                else
                    tbRekl.clearAll();
            } catch (JSONException e) {
                GLog.w(TAG, " Sihronizacija reklama - server response can't be convert to JSONArray..");
                _tbLog.addRowAsync("Sihronizacija(tb_reklame) -Greska u konvertovanju odgovora sa servera, "+e.getMessage());
            }
            catch (IllegalArgumentException e) {
                GLog.e(TAG, " Sihronizacija reklama - creating table adapter IllegalArgumentException: " + e.getMessage());
                _tbLog.addRowAsync("Sihronizacija(tb_reklame) -Interna greska DBHelper = null!");
            }
        }
        else
        {
            GLog.e(TAG, " Sihronizacija reklama - server error " + hResp.getErrMessage());
            _tbLog.addRowAsync("Sihronizacija(tb_reklame) -Greska u komunikaciji sa serverom: "+hResp.getErrMessage());
        }
        _status.reLoadReklame(reklame_array);

        GLog.i(TAG, "Sihronizacija reklama zavrsena. ");
    }


    /**
     * The login is cleared locally first, so the service stops even when the server logout failed.
     * The error is only logged.
     */
    public void handleOdjava(Message msg)
    {
        _loginData.setLogout(this);
        GHTTPResponse hResp = TaxiHTTP.parseResponse(msg.getData().getString("resp"));

        if(hResp.hasError())
        {
            GLog.e(TAG, "Odjava error(" + hResp.getErrCode() + ") " + hResp.getErrMessage());
            TBLog.log(this, hResp.getErrMessage(), Calendar.getInstance().getTime());
        }

        Intent intent = new Intent();
        intent.setAction(BC_LOW_PRIORITY);
        intent.putExtra(BC_TYPE_KEY, BCT_ODJAVA_DONE);
        sendBroadcast(intent);
        stopForeground(true);
        stopSelf();

    }

    /**
     * msg.what chooses between the TBVozaci and TBVozila tables. Any other value parses the array
     * but writes nothing. Server, parse and adapter errors are logged to TBLog.
     */
    public void handleAutoSync(Message msg)
    {
        GHTTPResponse hResp = TaxiHTTP.parseResponse(msg.getData().getString("resp"));

        if (!hResp.hasError())
        {
            GDBAdapter tb = null;
            try {
                JSONArray ja = new JSONArray(hResp.getResponse());

                if(msg.what == ServiceHandler.MSG_VOZACI_SYNC)
                    tb = new TBVozaci(_dbhelper);
                else if(msg.what == ServiceHandler.MSG_VOZILA_SYNC)
                    tb = new TBVozila(_dbhelper);

                if(tb != null)
                    tb.replaceAll(ja);
            }
            catch (JSONException e)
            {
                GLog.w(TAG, " Sihronizacija vozila i vozaca - server response can't be convert to JSONArray..");
                _tbLog.addRowAsync("Sihronizacija(msg.what=" + msg.what + ") -Greska u konvertovanju odgovora sa servera, "+e.getMessage());
            }
            catch (IllegalArgumentException e) {
                GLog.e(TAG, " Sihronizacija vozila i vozaca - creating table adapter IllegalArgumentException: " + e.getMessage());
                _tbLog.addRowAsync("Sihronizacija(msg.what=" + msg.what + ") -Interna greska DBHelper = null!");
            }
        }
        else {
            GLog.e(TAG, " Sihronizacija vozila i vozaca - server error " + hResp.getErrMessage());
            _tbLog.addRowAsync("Sihronizacija(msg.what=" + msg.what + ") -Greska u komunikaciji sa serverom: "+hResp.getErrMessage());
        }
    }

    /**
     * Binding is not supported. Callers talk to the service through start intents and receive its
     * broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
