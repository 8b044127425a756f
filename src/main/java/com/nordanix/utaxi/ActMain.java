/*
 * Runs the main screen of a logged-in session: a _mainMapa panel and a _mainListaVoznji panel that
 * take turns on screen, a status bar, and a custom top bar with state icons. It never does the
 * work itself; it sends KEY_COMMAND intents to SignalService through startService. Results come
 * back two ways: low-priority broadcasts handled by _reciver, and high-priority data that reaches
 * onCreate or onNewIntent, is staged in _recivedData and is acted on in onResume. Rows in the
 * local tables behind _dbHelper feed both panels and are reloaded by loadVoznjeAsync. Dialog and
 * progress fields are kept so later broadcasts and the logout paths can replace or dismiss them.
 */
package com.nordanix.utaxi;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.SQLException;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrirex.glib.GHTTPResponse;
import com.belrirex.glib.GLog;
import com.belrirex.glib.GProgressDlg;
import com.belrirex.glib.GUtils;
import com.nordanix.utaxi.db.DBHelper;
import com.nordanix.utaxi.db.TBKriterijum;
import com.nordanix.utaxi.db.TBStaVozila;
import com.nordanix.utaxi.db.TBStaVoznje;
import com.nordanix.utaxi.db.TBStajalista;
import com.nordanix.utaxi.db.TBTipEventa;
import com.nordanix.utaxi.db.TBTipPoziva;
import com.nordanix.utaxi.db.TBUlice;
import com.nordanix.utaxi.db.TBUpozorenje;
import com.nordanix.utaxi.db.TBVozila;
import com.nordanix.utaxi.db.TBVoznje;
import com.nordanix.utaxi.flavors.FlavorFactory;
import com.nordanix.utaxi.signal_service.ServerMessage;
import com.nordanix.utaxi.signal_service.SignalService;
import com.nordanix.utaxi.utils.CitacUlica;
import com.nordanix.utaxi.utils.LoginData;
import com.nordanix.utaxi.utils.SoundNotifications;
import com.nordanix.utaxi.utils.TaxiToast;
import com.nordanix.utaxi.utils.Taximetar;
import com.nordanix.utaxi.utils.Voznja;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActMain extends Activity{
    public static final String TAG = "ActMain";
    public static final int ERR_SRV_BAD_RESPONSE 	= 4003;
    public static final int ERR_SQL				= 4004;
    public static final SparseArray<String> MSG 	= new SparseArray<String>();
    static {
    	MSG.put(ERR_SRV_BAD_RESPONSE, "Server response but recived data are garbage");
    	// The text ends with ", " because onPorukaFromServer appends the SQLException message
    	// straight after it.
    	MSG.put(ERR_SQL, "Internal DB error, ");
    }

    private DBHelper _dbHelper;
    private SoundNotifications _sounds;
    private TBVoznje _tbVoznje;
    /**
     * Replaced as a whole on each loadVoznjeAsync run, which treats element 0 as the newest row;
     * outside callers get copies through getListaVoznji.
     */
    List<JSONObject> _lsVoznje = new ArrayList<JSONObject>();
    private MainMapa _mainMapa = null;
    private MainListaVoznji _mainListaVoznji = null;
    private boolean _status_online = false;
    /**
     * Icon state used by changeGPSstatus: 1 means a usable fix, 0 means enabled but no usable fix,
     * and any other value means off. Because -2 matches none of the values the code reports, the
     * first report always updates the icon.
     */
    private int _status_gps_enabled = -2;
    /**
     * Remote id of the last row that had a sound played for it. onCreate seeds it from the table,
     * so rows stored before this instance existed do not sound again. procitajUlice and
     * procitajUliceWait advance it.
     */
    private long _last_voznja_id_sound_played = -1;
    private MainStatusBar _statusBar;
    private DrawerLayout mDrawerLayout;
    @SuppressWarnings("deprecation")
	private ActionBarDrawerToggle mDrawerToggle;
    /**
     * The dialogs are held so that broadcasts, recovery and logout can dismiss them. doOdjava,
     * onBtnRecoveryClick and the offline branches set them back to null.
     */
    private DlgPauza _dlgPauza = null;
    private DlgOffline _dlgOffline  = null;
    private DlgLicitacija _dlgLicitacija = null;
    Animation _blinkWarningIcon	= null;
    LinearLayout _warningIconLayout = null;
    /**
     * Two separate waiting dialogs. The first covers a time or bid answer sent by onLicVremeClick
     * and closes on the matching response broadcast; the second is driven by blockUI.
     */
    GProgressDlg _progLicVremeCekamOdgovor = null;
    GProgressDlg _progCekamOdgovor		   = null;
    private final LoginData 		     _loginData 		 = new LoginData();
    /**
     * Remote ids the user has opened a bid dialog for. Entries are only ever added, in
     * onVoznjaClicked, so a second tap on the same id is refused for the life of this activity
     * instance.
     */
    private final ArrayList<Long>  	     _listaLicVoznji     = new ArrayList<Long>();
    /**
     * Set from the status-changed broadcast when a row reaches SV_PRIHVACENA, or from recovery
     * data; -1 means none. showCurrVoznjaInfo does nothing while it is -1.
     */
    private long _currVoznjaRemoteID = -1;
    /**
     * Guard checked at the start of doCheckConnection, set when the check begins and cleared when
     * it ends.
     */
    private boolean _proveraConnInProgress = false;
    public final static String KEY_ACTION   	 = "act_action";
    public final static String ACTION_LOGIN = "acT_login";
    public final static String KEY_ACTRECREATED  = "act_recreated";
    public final static String KEY_SETINONCREATE = "act_setinoncreate";
    /**
     * Launch data staged by onCreate or onNewIntent and consumed once by onResume. It is set back
     * to null there so that plain resumes do nothing.
     */
    private Bundle _recivedData = null;
    /**
     * Stays false until the first batch of notice rows has been handled, so the backlog only
     * raises system notifications; from later batches on, each active notice also opens a dialog.
     */
    private boolean _stare_poruke_prikazane = false;
    //****************************************************************************
    public TBVoznje getTBVoznje(){ return _tbVoznje; }
    /**
     * Returns a new list each time, so MainListaVoznji and MainMapa can each keep theirs without
     * sharing _lsVoznje, which loadVoznjeAsync replaces.
     */
    public List<JSONObject> getListaVoznji() { return new ArrayList<JSONObject>(_lsVoznje); }
    public int getLogedVoziloID() {	return _loginData.getIDVozilaInt();}
    //********************************************************************************
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on and lets the activity appear over the lock screen, turning the
        // display on when it comes to the front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        		| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        		| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        		| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // Applied before setContentView so that the theme chosen in toggleAppTheme takes effect
        // when recreate() runs onCreate again.
        GLO.setActivityTheme(this);
        setContentView(R.layout.act_main);
        GLog.i(TAG,"ActMain onCreate() called ..");

        _statusBar = new MainStatusBar(this);

        _sounds = new SoundNotifications(this);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer exists only in layouts that contain drawer_layout. mDrawerToggle stays null
        // otherwise, which is why onPostCreate and onConfigurationChanged check mDrawerLayout
        // first.
        if(mDrawerLayout!=null){
        	mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_navigation_drawer, 
    				R.string.btnPrijava, R.string.app_name){
    			
    			@Override
    			public void onDrawerClosed(View v){
    				super.onDrawerClosed(v);
    			}
    			
    			@Override
    			public void onDrawerOpened(View v){
    				super.onDrawerOpened(v);
    			}
        	};
    		mDrawerLayout.setDrawerListener(mDrawerToggle); 

    		getActionBar().setDisplayHomeAsUpEnabled(true);
        	getActionBar().setHomeButtonEnabled(true);
    	}
        
        ((Button)findViewById(R.id.btnStart)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onStartBtnClick();
			}
		});

        ((Button)findViewById(R.id.btnStop)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onStopBtnClick("0");
			}
		});

        ((Button)findViewById(R.id.btnDebugOsvezi)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDebugOsveziClick();
			}
		});
        
        
        ((Button)findViewById(R.id.btnRecovery)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBtnRecoveryClick();
			}
		});
        
        
        // The panic button is shown and wired only when the build's application id equals
        // FlavorFactory.AS_TAXI_PACKAGE_NAME; otherwise it keeps its layout visibility.
        if(BuildConfig.APPLICATION_ID.contentEquals(FlavorFactory.AS_TAXI_PACKAGE_NAME)){
            Button btnPanik = ((Button)findViewById(R.id.btnPanik)); 
            btnPanik.setVisibility(View.VISIBLE);
            btnPanik.setOnClickListener(new View.OnClickListener() {
                		@Override
                		public void onClick(View v) {
                			onPanik();
                		}
                	});
        }
        
        LayoutInflater li = LayoutInflater.from(this);
        View customActionBar = li.inflate(R.layout.top_bar, null);
        getActionBar().setCustomView(customActionBar);
        getActionBar().setDisplayShowCustomEnabled(true); 

        ((ImageView)findViewById(R.id.imgLeftRight)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMainView();
			}
		});

        ((ImageView)findViewById(R.id.imgDayNight)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleAppTheme();
			}
		});

        ImageView imgZoneZavrsavanja = ((ImageView)findViewById(R.id.imgZonaZavrsavanja));
        imgZoneZavrsavanja.setVisibility(View.VISIBLE);
        imgZoneZavrsavanja.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onZonaZavrsavanjaClick();
			}
		});

        ((ImageView)findViewById(R.id.imgPauza)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPauzaClick();
			}
		});

        ((ImageView)findViewById(R.id.imgStatistic)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onStatistikaClick();
			}
		});


        ((ImageView)findViewById(R.id.imgPoruka)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPorukaDipeceru(TBTipEventa.TIP_PORUKA, 0.0, 0.0);
			}
		});

        ((ImageView)findViewById(R.id.imgStaStajalista)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onStatusStajalistaClick();
			}
		});

        ((ImageView)findViewById(R.id.imgIzlaz)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOdjavaClick();
			}
		});

        // The warning icons live in the custom top bar, so they are looked up on customActionBar.
        // The blink animation repeats without end and is restarted by onGPSChange and
        // changeOnlineStatus.
        _warningIconLayout = ((LinearLayout)customActionBar.findViewById(R.id.layWarningImages));
        _blinkWarningIcon = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinkgps);
        _blinkWarningIcon.setRepeatCount(Animation.INFINITE);
        
        // The database helper and TBVoznje must exist before the panels are built and before
        // _last_voznja_id_sound_played is seeded from the highest stored remote id.
        _dbHelper = new DBHelper(this);
        _tbVoznje = new TBVoznje(_dbHelper);
        _last_voznja_id_sound_played = _tbVoznje.getLastRemoteID();
        
        _mainMapa = new MainMapa(this, (ViewGroup)findViewById(R.id.layMapaRoot));
        _mainListaVoznji = new MainListaVoznji(this, (ViewGroup)findViewById(R.id.layListaVoznjiRoot));
       
        // Login data is loaded here so that onResume, setupMainActTitle and the options checks
        // have it before the first user action.
        _loginData.loadFromPref(this);
        
        IntentFilter filter1 = new IntentFilter();
    	filter1.addAction(SignalService.BC_LOW_PRIORITY);
    	// Registered for the activity's whole life, from onCreate until the unregister in
    	// onDestroy, so low-priority broadcasts are handled even while the activity is stopped.
    	registerReceiver(_reciver, filter1);
    	
    	// KEY_SETINONCREATE marks the data as coming from onCreate. onResume then treats it as a
    	// first start and asks SignalService for app recovery.
    	_recivedData = new Bundle();
        _recivedData.putBoolean(KEY_SETINONCREATE, true);
        _recivedData.putBoolean(KEY_ACTRECREATED, savedInstanceState != null);
        // Intent extras and action are copied only on a fresh start. After a recreate (rotation,
        // theme toggle) savedInstanceState is non-null, so the original login or high-priority
        // action is not replayed.
        if(savedInstanceState==null && getIntent()!=null){
        	if(getIntent().getExtras()!=null){
        		_recivedData.putAll(getIntent().getExtras());
        	}
        	if(getIntent().getAction()!=null){
        		_recivedData.putString(KEY_ACTION, getIntent().getAction());
        	}
        }
	}

    @Override
    public void onStop() {
    	super.onStop();
    }

    @Override
    protected void onDestroy() {
    	unregisterReceiver(_reciver);
    	super.onDestroy();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Starts a fresh bundle without KEY_SETINONCREATE, so onResume takes its second branch. An
    	// intent missing either its action or its extras leaves the bundle empty, and that resume
    	// then does nothing.
    	_recivedData = new Bundle();
    	GLog.i(TAG,"onNewIntent called "+( intent != null ? intent.toString() : "null") );
    	if(intent!=null && intent.getAction()!= null && intent.getExtras() != null){
    		_recivedData.putAll(intent.getExtras());
    		_recivedData.putString(KEY_ACTION, intent.getAction());
    	}
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	
    	if(_recivedData!=null){
    		GLog.i(TAG, "onResume with _recivedData!=null");
    		
    		// First resume after onCreate. A recreated activity skips the action handling but
    		// still sends CMD_APP_RECOVERY below.
    		if(_recivedData.getBoolean(KEY_SETINONCREATE, false)){
    			Intent serviceIntent = new Intent(this, SignalService.class);
    			if(!_recivedData.getBoolean(KEY_ACTRECREATED, false)){
    				String action = _recivedData.getString(KEY_ACTION);
    				if(action!=null){
    					GLog.w(TAG, "onResume, action "+action);
    					if(action.equals(ACTION_LOGIN)){
    						// A fresh login with "vec_logovan" unset goes through onUspesnaPrijava
    						// and returns before the recovery command. With the flag set, it falls
    						// through to recovery.
    						if(!_recivedData.getBoolean("vec_logovan", false)){
    							onUspesnaPrijava();
    							_recivedData = null;
								return;
    						}
    					}else if(action.equals(SignalService.BC_HIGH_PRIORITY)){
        					// The age of the high-priority message decides whether it is
        					// forwarded. Example: a timeStamp of 1000 ms ago gives a delay of
        					// 1000, which is under 1300, so the whole bundle goes to the service
        					// as "srv_msg_data". A missing timeStamp reads as 0, which gives a
        					// huge delay and the timeout log.
        					long delay = System.currentTimeMillis() - _recivedData.getLong("timeStamp", 0);
    	    				if(delay < 1300){
    	    					GLog.w(TAG, "onMainActivitiCreated, recovery from app crash by HIGH_PRIORITY msg from server..");
    	    					serviceIntent.putExtra("srv_msg_data", _recivedData);
    	    				}else{
    	    					GLog.w(TAG, "onMainActivitiCreated, app started by Android(user), intent is TIMEOUT = "+delay);
    	    				}
    					} else {
    						GLog.w(TAG, "onAppStarted, intent!=null, unsupported action = "+action);
    					}
    				}
    			}
				// Sent for every first resume that did not return early above, with the forwarded
				// message attached only in the recent high-priority case.
				serviceIntent.putExtra(SignalService.KEY_COMMAND, SignalService.CMD_APP_RECOVERY);
    			startService(serviceIntent);
    		}else{
    			String action = _recivedData.getString(KEY_ACTION);
    			if(action!=null){
    				// On a later intent, a high-priority action is handled directly in the
    				// activity, and the icon-click action only brings the screen forward. Other
    				// actions are ignored.
    				if(action.equals(SignalService.BC_HIGH_PRIORITY)){
    					onHighPriorityMsg(_recivedData);
    				}else if(action.equals("ucTaxi.show.app")){
    					//app ikonica kliknuta, nek app pride napred ..
    					GLog.i(TAG, "App icon clicked, main act bring to front.");
    				}
    			}
        	}
    	}
    	// Cleared on every path that reaches this line, so one intent is handled at most once.
    	_recivedData = null;
    }
    
    /**
     * Sets the title, switches to the list panel, then wipes the local ride and warning tables
     * before sending CMD_LOGGED_IN. The Runnable is executed directly with run() on the calling
     * thread, so the clearing finishes before the service command goes out.
     */
    private void onUspesnaPrijava(){
    	setupMainActTitle();
    	if(!_mainListaVoznji.isVisibile() )
    		toggleMainView();
    	
    	final Intent serviceIntent = new Intent(this, SignalService.class);
        serviceIntent.putExtra(SignalService.KEY_COMMAND, SignalService.CMD_LOGGED_IN);
        
    	Runnable r = new Runnable() {
			@Override
			public void run() {
		        GLog.i(TAG, "CLEAR tbVoznje i tbUpoz..");
		        _tbVoznje.clearAll();
		        new TBUpozorenje(_dbHelper).clearAll();
		        startService(serviceIntent);
			}
		};
		r.run();
    }
    
    /**
     * Dispatches on BC_TYPE_KEY (-1 when absent, which matches no branch). It is reached from
     * onResume and also replayed by doCrashRecoveryUIUpdate with a nested bundle. Branches that
     * log out end in doOdjava or odjaviOdmah.
     */
    private void onHighPriorityMsg(Bundle data){
		if(data!=null){
			int bc_type = data.getInt(SignalService.BC_TYPE_KEY, -1);
			GLog.i(TAG, "onHighPriorityMsg, BCT = "+bc_type+", bundle "+data.toString());
			
			if(bc_type == SignalService.BCT_PANIK){
    			updateUIAfterPingResponse(SignalService.SRT_NOVA_UPOZORENJA_PANIK, data);
			}else if(bc_type == SignalService.BCT_PORUKA_FROM_SERVER){
				if(data.containsKey("srv_msg_data")){
					onPorukaFromServer(data.getString("srv_msg_data"));
				}
			}else if(bc_type == SignalService.BCT_PAUZA_TIMEOUT){
				TaxiToast.showErrToast(this, getString(R.string.msg_pauza_timeout));
				doOdjava(true);
			}else if(bc_type == SignalService.BCT_VOZNJA_ZA_MENE){
				// The "moja_json" bundle's "kriterijum" picks the dialog: KRIT_LICITACIJA gives
				// the bid confirmation, any other value (including a missing one, read as -1)
				// gives the assigned-ride dialog. A missing bundle shows an error toast instead.
				long voznja_loc_id = data.getLong("moja_loc_id");
				Bundle jsoVoznja = data.getBundle("moja_json");
				if(jsoVoznja!=null){
					if(jsoVoznja.getInt("kriterijum", -1) == TBKriterijum.KRIT_LICITACIJA){
						showLicPotvrdaDialog(jsoVoznja, voznja_loc_id);
					}else{
						showMojaVoznjaDialog(jsoVoznja, voznja_loc_id);
					}
				}else{
    				GLog.i(TAG," onHighPriorityMsg, voznja bundle == null !");
    				TaxiToast.showErrToast(this, getString(R.string.err_int_novoznja_data));
				}
			}else if(bc_type == SignalService.BCT_TAXIMETAR_CONN_STATUS){
				onTaxmietarStatusChanged(data.getInt("tx_conn_status"));
			}else if(bc_type == SignalService.BCT_RECOVERY_ODJAVA){
				GLog.i(TAG, " Odjava, recovery get status odjavljen form server! ");
				_statusBar.setStatus(TBStaVozila.STA_ODJAVLJEN, "");
            	odjaviOdmah();
			}else if(bc_type == SignalService.BCT_OFFLINE_MOD_ON){
				// Any earlier offline dialog is dismissed before a new one replaces it, so at most
				// one is referenced at a time.
				if(_dlgOffline!=null){
					_dlgOffline.dismiss();
				}
				_dlgOffline = new DlgOffline(this);
				_dlgOffline.show();
			}else if(bc_type == SignalService.BCT_OFFLINE_TIMEOUT){
				if(_dlgOffline!=null){
					_dlgOffline.dismiss();
					_dlgOffline = null;
				}
				doOdjava(true);
			}else if(bc_type == SignalService.BCT_OFFLINE_MOD_OFF){
				// blockUI(true) dismisses the sync progress dialog if it is showing; it does not
				// show a new one.
				blockUI(true);
				if(_dlgOffline!=null){
					_dlgOffline.dismiss();
					_dlgOffline = null;
				}
				TaxiToast.showShortToast(this, R.string.msg_offline_mod_off);
			}else if(bc_type == SignalService.BCT_ZIVA_STARTOVANA){
				// Both conditions must hold: the ride status must be SV_STARTOVANA and the
				// criterion KRIT_ZIVA. Then the status bar switches to STA_STARTOVANA, the map
				// panel is brought forward and it zooms on the vehicle.
				if(data.getInt("status_voznje", -1) == TBStaVoznje.SV_STARTOVANA && data.getInt("kriterijum", -1) == TBKriterijum.KRIT_ZIVA ){
					_statusBar.setStatus(TBStaVozila.STA_STARTOVANA, TBStaVozila.getStatusOpis(TBStaVozila.STA_STARTOVANA));
					_statusBar.setAdresa(data.getString("adresa_start"));
					if(!_mainMapa.isVisibile())
						toggleMainView();
					_mainMapa.zoomOnMe();
				}
			}
		}else{
			GLog.w(TAG, "onHighPriorityMsg bunle = null, ovo ne bi smelo da se desi!");
		}
	}
    
    /**
     * The string is parsed by ServerMessage. Without an error, the response JSON is shown in a
     * dialog only when its "tip" equals TP_PORUKA. Other types are silently ignored, and JSON
     * errors are only logged.
     */
    private void onPorukaFromServer(String resp){
		ServerMessage smsg = new ServerMessage();
		smsg.setJSONStr(resp);
		if(!smsg.hasError()){
			try {
				JSONObject jsoRow =  new JSONObject(smsg.getResponse());
				if(jsoRow.has("tip")){
					int msgtype = jsoRow.getInt("tip");
					if(msgtype == ServerMessage.TP_PORUKA){
						showPoruka(jsoRow.getString("data"));
					}
				}
			} catch (JSONException e) {
				GLog.e(TAG, "onMessageFromServer, JSONException: "+e.getMessage());
			} catch (SQLException e){
				TaxiToast.showErrToast(this, MSG.get(ERR_SQL)+e.getMessage());
				GLog.e(TAG, "onMessageFromServer, SQLException: "+e.getMessage());
			}
		}else{
			// A socket-creation error is only logged; any other error code also raises a toast
			// with the code.
			if(smsg.getErrCode() == ServerMessage.ERR_SOCEKETCREATE){
				GLog.e(TAG, "onMessageFromServer, err code: "+smsg.getErrCode()+
						"\n za sad ovaj error ne utice na rad programa.");
			}else{
				TaxiToast.showErrToast(this, "ServerThread, err code: "+smsg.getErrCode());
				GLog.e(TAG, "onMessageFromServer, err code: "+smsg.getErrCode());
			}
		}
    }

    /**
     * Dismisses every held dialog and the bid progress dialog first, so no stale dialog stays over
     * the state the service is about to rebuild. Then it sends CMD_APP_RECOVERY with
     * "force_srv_rec" set.
     */
    protected void onBtnRecoveryClick() {
    	GLog.i(TAG, " onRecoveryClick ");
    	
    	if(_dlgPauza			!=null){ _dlgPauza.dismiss(); _dlgPauza = null;}
    	if(_dlgLicitacija		!=null){ _dlgLicitacija.dismiss(); _dlgLicitacija = null;}
    	if(_dlgOffline			!=null){ _dlgOffline.dismiss(); _dlgOffline = null;}
    	if(_progLicVremeCekamOdgovor!=null){ _progLicVremeCekamOdgovor.dismiss(); _progLicVremeCekamOdgovor = null;}

    	Intent serviceIntent = new Intent(this, SignalService.class);
    	serviceIntent.putExtra(SignalService.KEY_COMMAND, SignalService.CMD_APP_RECOVERY);
    	serviceIntent.putExtra("force_srv_rec", true);
    	startService(serviceIntent);
    }
    
    @SuppressWarnings("deprecation")
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if(mDrawerLayout!=null){
        	// Synced after state restoration so the drawer indicator matches whether the drawer is
        	// open.
        	mDrawerToggle.syncState();
        }
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        GLog.i(TAG,"onConfigurationChanged");
        if(mDrawerLayout!=null){
        	mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Asks the service for a snapshot. The answer arrives as the BCT_DEBUG_INFO broadcast and is
     * shown by showDebugInfo.
     */
    protected void onDebugOsveziClick(){
        Intent serviceIntent = new Intent(this, SignalService.class);
        serviceIntent.putExtra(SignalService.KEY_COMMAND, SignalService.CMD_REQ_DEBUG_INFO);
        startService(serviceIntent);
    }

    protected void showDebugInfo(Bundle showdebug){
        TextView txtDebugStatus = ((TextView)findViewById(R.id.txtDebugStatus));
        String result =" ********* debug info - "+Calendar.getInstance().getTime().toString()+"*******";
    	result+= "\nONLINE STATUS: "+(_status_online ? "online" : "offline");
    	// Missing keys in the snapshot print as empty strings; the online line comes from this
    	// activity's own _status_online.
    	result+= "\nLOGIN INFO: \n - "+showdebug.getString(LoginData.TAG,"");
    	result+= "\nTAXIMETAR INFO: \n - "+showdebug.getString("Taximetar","");
    	result+= "\nSTATUS VOZILA INFO: \n - "+showdebug.getString("StatusVozila","");
        txtDebugStatus.setText(result);
    }

    /**
     * Uses the list panel's visibility as the single source of truth. If the list is visible, it
     * slides out right and the map slides in; otherwise the map slides out left and the list
     * slides in. The animations are new on every call.
     */
    public void toggleMainView(){
    	LinearLayout layListaVoznji  = (LinearLayout)findViewById(R.id.layListaVoznjiRoot);
    	RelativeLayout layMapa  	 = (RelativeLayout)findViewById(R.id.layMapaRoot);
        Animation a_ls_left_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left);
        Animation a_ls_left_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_left);
        Animation a_ls_right_out  = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_right);
        Animation a_ls_right_in  = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right);
        if(_mainListaVoznji.isVisibile()){
        	layListaVoznji.setAnimation(a_ls_right_out);
	        layMapa.setAnimation(a_ls_right_in);
        	_mainListaVoznji.setVisibility(View.GONE);
        	_mainMapa.setVisibility(View.VISIBLE);
        }else{
	        layMapa.setAnimation(a_ls_left_out);
	        layListaVoznji.setAnimation(a_ls_left_in);
        	_mainMapa.setVisibility(View.GONE);
        	_mainListaVoznji.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Plays the message sound and then shows a dialog with an OK button that just cancels it; the
     * text is shown as received.
     */
    private void showPoruka(String porukaDataStr){
    	playSound(SoundNotifications.UCTAXI_SOUNDS.SND_PORUKA);
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	dialog.setTitle(getString(R.string.title_poruka_oddispecera))
    	    .setMessage(porukaDataStr)
    	    .setPositiveButton(getString(R.string.btnOK), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
               }
    	    });
    	dialog.create().show();
    }

    @SuppressWarnings("deprecation")
	protected void setupMainActTitle(){
    	ActionBar actionBar = getActionBar(); 
        View cactionBar = actionBar.getCustomView();
	    
    	if(_loginData.isLoged()){
    		if(!_loginData.hasInfo()){
    			try {
	    			TBVozila tbVozila = new TBVozila(_dbHelper);
		            JSONObject jsoFilterVozilo = new JSONObject();
		            jsoFilterVozilo.put("id", _loginData.getIDVozila());
		            JSONObject jsoVozilo = tbVozila.getFirst(jsoFilterVozilo, null);
		            _loginData.setInfo(jsoVozilo);
    			} catch (JSONException e) {
    				GLog.e(TAG, e.getMessage());
    			}
    		}
    		TextView txtTitle = ((TextView)cactionBar.findViewById(R.id.txtTitle));
    		txtTitle.setText(_loginData.getTitleStr());
    	}
    	
        actionBar.setCustomView(cactionBar);	
    }
    
    /**
     * Handles only BC_LOW_PRIORITY with a BC_TYPE_KEY extra. Each type maps to one branch; unknown
     * types fall through silently, and malformed intents are only logged.
     */
    private final BroadcastReceiver _reciver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent!=null){
				if(intent.getAction().equals(SignalService.BC_LOW_PRIORITY)){
					Bundle extras = intent.getExtras();
					if(extras!=null && extras.containsKey(SignalService.BC_TYPE_KEY)){ 
						int bc_tip = extras.getInt(SignalService.BC_TYPE_KEY, -1);
						GLog.i(TAG, "Broadcast recived, BC_TYPE_KEY = "+bc_tip+
								", bundle "+extras.toString());
						if(bc_tip == SignalService.BCT_PING){
							// The name for the ending-zone number is looked up in TBStajalista; a
							// missing key clears the zone shown on the status bar.
							if(extras.containsKey("zona_zavrsavanja")){
								_statusBar.setZonaZavrsavanja(
										TBStajalista.getIme(_dbHelper, extras.getInt("zona_zavrsavanja")));
							}else{
								_statusBar.setZonaZavrsavanja(null);
							}
							// A negative response type, including the -1 default, turns the top
							// bar to offline in changeOnlineStatus; any value of 0 or more turns
							// it online.
							int srv_resp_tip = intent.getIntExtra("srv_resp_tip", -1);
							updateUIAfterPingResponse(srv_resp_tip, extras);
							if(extras.containsKey("rbr")){
								_statusBar.setStajalisteRbr(extras.getInt("rbr"));
							}
							// The -1 default matches no taximeter state, so a ping without
							// "tx_conn_status" leaves the icon as it was.
							onTaxmietarStatusChanged(extras.getInt("tx_conn_status", -1));
						}else if(bc_tip == SignalService.BCT_LOCATION_CHANGE ||
								 bc_tip == SignalService.BCT_GPS_ENABLED_CHANGE ||
								 bc_tip == SignalService.BCT_GPS_STATUS_CHANGE 		){
							onGPSChange(extras, bc_tip);
						}else if(bc_tip == SignalService.BCT_POOLED_MSG){
							onPooledMsgRecived(extras);
						}else if(bc_tip == SignalService.BCT_TAXIMETAR_PAYMENT){
							onTaximetarPayment(extras);
						}else if(bc_tip == SignalService.BCT_TAXIMETAR_TARIFA_CHANGED){
							_statusBar.setTarifa(extras.getString("tx_tarifa"));
						}else if(bc_tip == SignalService.BCT_IZNOS_CHANGED){
							_statusBar.setIznos(extras.getDouble("tx_iznos"));
						}else if(bc_tip == SignalService.BCT_PAUZA_REQ){
							showPauzaAct(extras.getBoolean("more_pauza", false));
						}else if(bc_tip == SignalService.BCT_STAJALISTE_STATUS_CHANGED){
							_statusBar.onStajalisteStatusChanged(extras);
						}else if(bc_tip == SignalService.BCT_ZONA_CHANGED){
							_statusBar.onZoneStatusChanged(extras.getBundle("zone"));
						}else if(bc_tip == SignalService.BCT_ZONE_LIST_SHOW){
							_statusBar.onZoneListShow(extras.getBundle("zone"));
						}else if(bc_tip == SignalService.BCT_ZONE_LIST_HIDE){
							_statusBar.onZoneListHide();
						}else if(bc_tip == SignalService.BCT_STATUS_VOZILA_CHANGED){
							int status_vozila = extras.getInt("status_vozila");
							// Tariff and amount are refreshed only when entering STA_STARTOVANA,
							// and the zone list is hidden on STA_PRIHVACENA, before the status
							// itself is set.
							if(status_vozila==TBStaVozila.STA_STARTOVANA){
								_statusBar.setTarifa(extras.getString("tx_tarifa"));
								_statusBar.setIznos(extras.getDouble("tx_iznos"));
							}
							
							if(status_vozila==TBStaVozila.STA_PRIHVACENA){
								_statusBar.onZoneListHide();
							}
							
							_statusBar.setStatus(extras.getInt("status_vozila"), extras.getString("opis"));
						}else if(bc_tip == SignalService.BCT_LER_STATUS){
							onLerStatusChanged(extras.getString("ler"));
						}else if(bc_tip == SignalService.BCT_LER_TICK){
							onLerTimeTick(extras.getInt("ler"));
						}else if(bc_tip == SignalService.BCT_LER_TIMEOUT){
		    				onLerTimeOut();
						}else if(bc_tip == SignalService.BCT_VOZNJA_STATUS_CHANGED){
							int voz_status = extras.getInt("status_voznje", -1);
							// On SV_PRIHVACENA the ride id is remembered for showCurrVoznjaInfo, a
							// route is drawn from the vehicle position to the start point, and the
							// map panel is brought forward. Statuses at or above SV_ZAVRSENA
							// switch back to the list.
							if(voz_status == TBStaVoznje.SV_PRIHVACENA){
								_currVoznjaRemoteID = extras.getLong("id", -1);
								_statusBar.setAdresa(extras.getString("adresa_start"));
								if(_mainMapa != null){
				    				_mainMapa.drawRute(extras.getDouble("lat"), extras.getDouble("lng"), 
				    						extras.getDouble("lat_start"), extras.getDouble("lng_start")
				    						);
				    				if(!_mainMapa.isVisibile()){
				    					toggleMainView();
				    				}
								}
								showVoznjaPrihvacenaInfo(extras);
							}else if(voz_status == TBStaVoznje.SV_STARTOVANA){
								if(extras.getInt("kriterijum", -1)==TBKriterijum.KRIT_ZIVA){
									_statusBar.setAdresa(extras.getString("adresa_start"));
									if(!_mainMapa.isVisibile()){
										toggleMainView();
									}
									_mainMapa.zoomOnMe();
								}
							}else if(voz_status >= TBStaVoznje.SV_ZAVRSENA && !_mainListaVoznji.isVisibile() ){
								toggleMainView();
								
							}
						}else if(bc_tip == SignalService.BCT_VOZNJA_OTKAZANA){
							doVoznjOtkazana(extras);
						}else if(bc_tip == SignalService.BCT_DEBUG_INFO){
    						showDebugInfo(extras);
    					}else if(bc_tip == SignalService.BCT_REKLAMA_SHOW){
    						showReklama(extras);
    					}else if(bc_tip == SignalService.BCT_POVRATAK_TICK){
    						_statusBar.setPovratakTime(extras.getInt("preostalo_vreme", -1));
							_statusBar.updateDodatniInfo();
    					}else if(bc_tip == SignalService.BCT_POVRATAK_TIMEOUT){
    						doPovratakTimeout();
    					}else if(bc_tip == SignalService.BCT_POVRATAK_OK){
    						_statusBar.setPovratakTime(-1);
	    					doPovratakOK();
    					}else if(bc_tip == SignalService.BCT_SPEED_LIMIT){
    						showSpeedLimitAlert(extras);
    					}else if(bc_tip == SignalService.BCT_PAUZA_TICK){
							doPauzaTick(extras.getString("preostalo_vreme"));
						}else if(bc_tip == SignalService.BCT_PAUZA_KRAJ){
							doPauzaKraj(extras.getString("preostalo_vreme"));
						}else if(bc_tip == SignalService.BCT_RECOVERY){
							doCrashRecoveryUIUpdate(extras);
						}else if(bc_tip == SignalService.BCT_LICITACIJA_PRIHVACENA){
							doLicitacijaPrihvacena(extras.getBundle("srv_msg_data"));
						}else if(bc_tip == SignalService.BCT_VOZNJA_PRIHVATANJE_RESP){
							doVoznjaPrihvacena(extras.getBundle("srv_msg_data"));
						}else if(bc_tip == SignalService.BCT_LER_MOZE_POVRATAK){
    						showLerPovratakDlg(extras);
    					}else if(bc_tip == SignalService.BCT_ODJAVA_DONE){
            				doOdjavaFinished();
    					}else if(bc_tip == SignalService.BCT_TAXIMETAR_TARIFA_POGRESNA){ 
    						showPogresnaTarifa(extras.getString("tx_tarifa", ""));
    					}else if(bc_tip == SignalService.BCT_TAXIMETAR_TARIFA_POGRESNA_KAZNA){ 
    						showPogresnaTarifaTimeout(extras.getString("tx_tarifa", ""));
    					}else if(bc_tip == SignalService.BCT_BLOK_UI_OFF || 
    							 bc_tip == SignalService.BCT_BLOK_UI_ON	){
    						blockUI(bc_tip == SignalService.BCT_BLOK_UI_OFF);
    					}else if(bc_tip == SignalService.BCT_TAXIMETAR_CONN_STATUS){
    						onTaxmietarStatusChanged(extras.getInt("tx_conn_status"));
    					}
					}else{
						GLog.w(TAG, "Broadcast, bundle null ili nema BC_TYPE_KEY, ovo ne bi smelo da se desi! ");
					}
				}else{
					GLog.w(TAG, "Broadcast, action != BC_ACTION_LOW_PRIORITY, ovo ne bi smelo da se desi!");
				}
			}else{
				GLog.w(TAG, "Broadcast, intent = null, ovo ne bi smelo da se desi!");
			}
		}
	};
	
	/**
	 * Reduces the three GPS broadcast types to the 1/0/-1 state used by changeGPSstatus. Only a
	 * location update that passes every check moves or rotates the map.
	 */
	protected void onGPSChange(Bundle data, int bc_tip){
		if(bc_tip == SignalService.BCT_LOCATION_CHANGE){
			double lat = data.getDouble("lat", 0.0);
			double lng = data.getDouble("lng", 0.0);
			// A fix counts as good only if GPS is enabled, an accuracy is reported, and that
			// accuracy is at most GLO.GPS_GOOD_ACCURANCY. A missing "gps_acc" reads as 0.0 but is
			// reached only when "gps_has_acc" is true.
			if(data.getBoolean("gps_enabled", false) && data.getBoolean("gps_has_acc", false)
					&& data.getFloat("gps_acc") <= GLO.GPS_GOOD_ACCURANCY){
				changeGPSstatus(1);
				if(_mainMapa!=null){
					_mainMapa.OnLocationChanged(lat, lng, data.getInt("sta_broj", -1));
					// The map is turned opposite to the heading. For example, a "gps_angle" of 90
					// rotates it by -90.
					_mainMapa.rotirajMapu(data.getFloat("gps_angle") * -1.0f);
				}
			}else{
				changeGPSstatus(0);
			}
		}else if(bc_tip == SignalService.BCT_GPS_ENABLED_CHANGE){
			boolean gpsEnabled = data.getBoolean("gps_enabled", false);
			boolean gpsHasLocation = data.getBoolean("gps_has_location", false);
			if(!gpsEnabled){
				changeGPSstatus(-1);
			}else if(!gpsHasLocation){
				changeGPSstatus(0);
			}else{
				changeGPSstatus(1);
			}
			GLog.i(TAG, "GPS Enabled changed: "+(gpsEnabled ? "true" : "false"));
		}else if(bc_tip == SignalService.BCT_GPS_STATUS_CHANGE){
			boolean gpsHasLocation = data.getBoolean("gps_has_location", false);
			int gpsStatus = data.getInt("gps_status", -1);
			if(gpsHasLocation){
				if(gpsStatus == LocationProvider.AVAILABLE){
					changeGPSstatus(1);
				}else{
					changeGPSstatus(0);
				}
			}else if(_status_gps_enabled == 1){
				changeGPSstatus(0);
			}
			GLog.i(TAG, "GPS provider change ! \n Provider: "+data.getString("gps_provider")+", status: "+gpsStatus);
		}
		// The warning blink restarts on every GPS broadcast, whether or not the state changed.
		if(_warningIconLayout!=null)
			_warningIconLayout.startAnimation(_blinkWarningIcon);
	}
	
	/**
	 * Both branches dismiss a showing sync dialog. Only the blocking branch (unblock false) then
	 * creates and shows a fresh one. The receiver maps BCT_BLOK_UI_OFF to unblock true and
	 * BCT_BLOK_UI_ON to false.
	 */
	protected void blockUI(boolean unblock) {
		if(unblock){
			if(_progCekamOdgovor!=null && _progCekamOdgovor.isShowing()){
				_progCekamOdgovor.dismiss();
				_progCekamOdgovor = null;
			}
		}else{
			if(_progCekamOdgovor!=null && _progCekamOdgovor.isShowing()){
				_progCekamOdgovor.dismiss();
				_progCekamOdgovor = null;
			}
			
			_progCekamOdgovor = new GProgressDlg(this);
			_progCekamOdgovor.useSimpleMessageSystem(true);
			_progCekamOdgovor.setTitle(R.string.title_sync_progres);
			_progCekamOdgovor.setMessage(getString(R.string.msg_sync_progres));
			_progCekamOdgovor.show();
		}
	}

	/**
	 * Reuses the ride info layout: it hides every option checkbox and the call-type and time
	 * lines, fills address, description, criterion and bid time, and swaps the info buttons for
	 * the OK row. An empty "opis" hides the description line.
	 */
	protected void showVoznjaPrihvacenaInfo(Bundle data){
		View dlgView = LayoutInflater.from(this).inflate(R.layout.dlg_voznja_info, null);
		
		//sakrij opcije i statuse
		((CheckBox) dlgView.findViewById(R.id.chbLjubimci)		).setVisibility(View.GONE);
		((CheckBox) dlgView.findViewById(R.id.chbDostava)		).setVisibility(View.GONE);
		((CheckBox) dlgView.findViewById(R.id.chbKablovi)		).setVisibility(View.GONE);
		((CheckBox) dlgView.findViewById(R.id.chbPasos)			).setVisibility(View.GONE);
		((CheckBox) dlgView.findViewById(R.id.chbKaravan)		).setVisibility(View.GONE);
		((CheckBox) dlgView.findViewById(R.id.chbBicikli)		).setVisibility(View.GONE);
		((CheckBox) dlgView.findViewById(R.id.chbInvalidskaKolica)).setVisibility(View.GONE);
		((CheckBox) dlgView.findViewById(R.id.chbVisljeVozilo)	).setVisibility(View.GONE);
		((CheckBox) dlgView.findViewById(R.id.chb_edita)		).setVisibility(View.GONE);
		((CheckBox) dlgView.findViewById(R.id.chbNizeVozilo)	).setVisibility(View.GONE);
		((CheckBox) dlgView.findViewById(R.id.chb_trofej)		).setVisibility(View.GONE);
		((TextView) dlgView.findViewById(R.id.txtInfoPoziv)			).setVisibility(View.GONE);
		((TextView) dlgView.findViewById(R.id.txtInfoVreme)			).setVisibility(View.GONE);
		((TextView) dlgView.findViewById(R.id.txtInfoAdresa)	).setText("Adresa: "+data.getString("adresa_start",""));
		TextView txtInfoOpis = ((TextView) dlgView.findViewById(R.id.txtInfoOpis));
		if(!data.getString("opis").equals("")){
			txtInfoOpis.setText("Opis: "+data.getString("opis"));
		}else{
			txtInfoOpis.setVisibility(View.GONE);
		}
		((TextView) dlgView.findViewById(R.id.txtInfoVozilo)		).setVisibility(View.GONE);
		((TextView) dlgView.findViewById(R.id.txtInfoKrit)	).setText("Kriterijum: "+
				TBKriterijum.getKriterijumOpis(this, data.getInt("kriterijum", -1)));
		((TextView) dlgView.findViewById(R.id.txtInfoLicVreme)).setText("Licitirano vreme: "+data.getInt("licitirano_vreme", 0) +"min");
		
		TextView txtInfoStatus = ((TextView) dlgView.findViewById(R.id.txtInfoStatus));
		txtInfoStatus.setText(R.string.lab_voznja_info_status);
		LinearLayout.LayoutParams newLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// setMargins takes pixels, so the status line gets 30 px of top margin regardless of
		// screen density.
		newLayoutParams.setMargins(0, 30, 0, 0);
		txtInfoStatus.setLayoutParams(newLayoutParams);
		
		((TextView) dlgView.findViewById(R.id.txtTitle)).setText(R.string.dlg_title_voznja_prihvacena);
		
		((LinearLayout)dlgView.findViewById(R.id.layoutInfo)).setVisibility(View.GONE);
		((LinearLayout)dlgView.findViewById(R.id.layoutOK)).setVisibility(View.VISIBLE);
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setView(dlgView);
		final AlertDialog dlg = dialog.create();
		
		((Button) dlgView.findViewById(R.id.btnOk)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dlg.dismiss();				
			}
		});
		dlg.show();
	}
	    
    /**
     * Acts only on a real change. 0 shows the GPS icon, 1 hides it, and any other value shows it
     * and raises a "GPS off" toast, so the toast appears once per transition into that state.
     */
    private void changeGPSstatus(int newStatus){
    	if(_status_gps_enabled != newStatus){
    		_status_gps_enabled = newStatus;
    		ActionBar actionBar = getActionBar();
    		if(actionBar!=null){
    			View cactionBar = actionBar.getCustomView();
    			if(cactionBar!=null){
	    			ImageView imgGPS = (ImageView)cactionBar.findViewById(R.id.imgGPS);
	    			if(_status_gps_enabled==0){
		    			imgGPS.setVisibility(View.VISIBLE);
	    			}else if(_status_gps_enabled==1){
		    			imgGPS.setVisibility(View.GONE);
	    			}else{
	    				TaxiToast.showErrToast(this,R.string.lab_gps_off,"");
		    			imgGPS.setVisibility(View.VISIBLE);
	    			}
    			}
    			actionBar.setCustomView(cactionBar);
    		}
		}
    }
    
    protected void showPogresnaTarifa(String tarifa){
    	// A tariff of exactly "3" selects the out-of-town wrong-tariff text; every other value
    	// selects the city one. repeatToast is asked for 4 repeats.
    	String title = tarifa.equals("3") ? getString(R.string.err_tarifa_vangradska) : getString(R.string.err_tarifa_gradska);
    	TaxiToast.repeatToast(this, title, 4);
    }
    
    protected void showPogresnaTarifaTimeout(String tarifa){
		TaxiToast.showErrToast(this, getString(R.string.err_tarifa));
	}
    
    /**
     * A nested "srv_msg_data" bundle is replayed through onHighPriorityMsg first. The vehicle
     * status then selects the UI restore: at or below STA_ODJAVLJEN logs out at once,
     * STA_NASTAJALISTU updates the stand or zone view, and the range from STA_PRIHVACENA to
     * STA_STARTOVANA restores the ride. These ranges depend on the numeric order of the
     * TBStaVozila constants.
     */
    protected void doCrashRecoveryUIUpdate(Bundle msgData){
    	if(msgData.containsKey("srv_msg_data"))
    		onHighPriorityMsg(msgData.getBundle("srv_msg_data"));
			
    	int status_vozila = msgData.getInt("status_vozila");
    	if(status_vozila <= TBStaVozila.STA_ODJAVLJEN){
        	odjaviOdmah();
    	}else if(status_vozila == TBStaVozila.STA_NASTAJALISTU){
        	// The work mode decides which status-bar handler reads the same bundle: stand mode
        	// uses the stand handler, any other mode the zone handler.
        	if(GLO.NACIN_RADA == GLO.WORKTYPE.WT_STAJALISTA)
        		_statusBar.onStajalisteStatusChanged(msgData);
        	else
        		_statusBar.onZoneStatusChanged(msgData);
        }else if(status_vozila >= TBStaVozila.STA_PRIHVACENA && 
        		status_vozila <= TBStaVozila.STA_STARTOVANA 		){
        	int statusVoznje = msgData.getInt("status_voznje");
        	// The remembered id is replaced even when the bundle lacks "id", in which case it
        	// becomes -1 and showCurrVoznjaInfo stops working.
        	_currVoznjaRemoteID = msgData.getLong("id",-1);
        	if(statusVoznje >= TBStaVoznje.SV_PRIHVACENA && 
        	   statusVoznje <= TBStaVoznje.SV_NAADRESI 	  ){
        		if(_mainMapa!=null){
        			_mainMapa.updateLerUI(msgData.getString("ler"));
        		}
        		
        		if(statusVoznje == TBStaVoznje.SV_PRIHVACENA){
        			if(_mainMapa!=null){
        	        	_mainMapa.drawRute(msgData.getDouble("lat"), msgData.getDouble("lng"), 
        	        					msgData.getDouble("lat_start"), msgData.getDouble("lng_start"));
        			}
        		}
        		
				if(statusVoznje >= TBStaVoznje.SV_ZAVRSENA){
					if(!_mainListaVoznji.isVisibile())
						toggleMainView();
				}else{
					if(_mainMapa != null && !_mainMapa.isVisibile()){
						toggleMainView();
					}
				}
        	}
        	_statusBar.setAdresa(msgData.getString("adresa_start",""));
        }
    	// The status bar, title and both panels are refreshed for every recovered status,
    	// including after odjaviOdmah has already started ActLogin.
    	_statusBar.setStatus(status_vozila, msgData.getString("opis"));
    	
    	setupMainActTitle();
    	loadVoznjeAsync();
    }
    
    protected void showSpeedLimitAlert(Bundle msgData) {
        double speed = msgData.getDouble("speed");
		// The speed is formatted with two decimals before it is put into the message. For example,
		// 72.456 becomes "72.46".
		TaxiToast.showErrToast(this, String.format(getString(R.string.msg_speed_limit), 
				String.format("%.2f", speed)));
	}

    protected void doPovratakTimeout(){
    	TaxiToast.showErrToast(this, getString(R.string.msg_povratak_timeout));
    	// Setting -1 hides the countdown; updateDodatniInfo redraws the status bar's extra info
    	// line so the change shows.
    	_statusBar.setPovratakTime(-1); //da sakrije
    	_statusBar.updateDodatniInfo();
    }

	protected void doPovratakOK() {
		_statusBar.setPovratakTime(-1);
		_statusBar.updateDodatniInfo();
		TaxiToast.showShortToast(this, R.string.msg_povratak_ok);
	}

	protected void showReklama(Bundle msgData) {
		Intent iReklama = new Intent(this, ActReklame.class);
		iReklama.putExtra("url", msgData.getString("key_srv_url", ""));
		startActivity(iReklama);
	}

	/**
	 * Plays the alarm and closes any open bid dialog. After OK, a known stand number (0 or above)
	 * asks whether to return to that stand; -1 answers "no return" to the service at once.
	 */
	protected void doVoznjOtkazana(Bundle data) {
        playSound(SoundNotifications.UCTAXI_SOUNDS.SND_ALARM);
		if(_dlgLicitacija!=null && _dlgLicitacija.isShowing()){
            _dlgLicitacija.dismiss();
            _dlgLicitacija = null;
		}

    	final int staBroj = data.getInt("sta_broj", -1);
    	final String staIme = data.getString("sta_ime", "");
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	dialog.setTitle(R.string.dlg_title_voznja_otkazana).setMessage(R.string.dlg_msg_voznja_otkazana)
    	    .setPositiveButton(getString(R.string.btnOK), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   	if(staBroj>-1){
            	   		showPovratakDialog(staIme);
            	   	}else{
                		sendCommandOtkazPovratak(false);
            	   	}
                    dialog.dismiss();
               }
    	    });
    	dialog.create().show();
	}

	/**
	 * Both buttons send CMD_OTKAZ_POVRATAK, differing only in "ler_povratak"; dismissing by back
	 * sends nothing.
	 */
	protected void showPovratakDialog(String sta_ime) {
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	dialog.setTitle(getString(R.string.dlg_title_povratak_stajaliste));
    	dialog.setMessage(String.format(getString(R.string.dlg_msg_povratak_stajaliste), sta_ime));
    	dialog.setPositiveButton(R.string.btnDa, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which){
        		sendCommandOtkazPovratak(true);
				dialog.dismiss();
			}
		});
    	dialog.setNegativeButton(R.string.btnNe, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which){
        		sendCommandOtkazPovratak(false);
				dialog.dismiss();
			}
		});
        dialog.create().show();
	}

	/**
	 * Rows in SV_LICITACIJA that were not cancelled open a bid dialog after three checks: the
	 * status bar allows bidding, the vehicle supports the row's "opcije", and this id was not bid
	 * on before. Every other row opens a read-only info dialog. JSON errors in either path end in
	 * an error toast.
	 */
	public void onVoznjaClicked(final JSONObject jsoVoznja){
    	try {
			if(jsoVoznja.getInt("status_voznje") == TBStaVoznje.SV_LICITACIJA
				&& jsoVoznja.getInt("potvrda")!=Voznja.PT_OTKAZANA){
				if(_statusBar.checkMozeLicitacija()){
					if(_loginData.isVoziloSupportOpcije(jsoVoznja.getString("opcije"))){
						if(!voznjaVecLicitirana(jsoVoznja.getLong("id"))){
							// The id is recorded before the dialog opens, so cancelling the dialog
							// still counts as having bid.
							_listaLicVoznji.add(jsoVoznja.getLong("id"));
			    			showLicitacijaDialog(jsoVoznja);
						}else{
							TaxiToast.showShortToast(this, R.string.err_lic_drugi_put);
			    		}
					}else{
				        TaxiToast.showErrToast(this, getString(R.string.err_lic_opcije));
					}
				}else{
			        TaxiToast.showErrToast(this, getString(R.string.err_lic_prih_voznja));
				}
			}else{
		    	View dlgView = LayoutInflater.from(this).inflate(R.layout.dlg_voznja_info, null);
		
		    	CheckBox chbLjubimci = (CheckBox) dlgView.findViewById(R.id.chbLjubimci);
		    	// Each checkbox is hidden when its character in "opcije" is '0'. Indices 0 to 11
		    	// are read, so the string needs at least 12 characters.
		    	if(jsoVoznja.getString("opcije").charAt(1)=='0'){
		    		chbLjubimci.setVisibility(View.GONE);
		    	}
		    	CheckBox chbDostava = (CheckBox) dlgView.findViewById(R.id.chbDostava);
				if(jsoVoznja.getString("opcije").charAt(3)=='0'){
					chbDostava.setVisibility(View.GONE);
				}
				CheckBox chbKablovi = (CheckBox) dlgView.findViewById(R.id.chbKablovi);
				if(jsoVoznja.getString("opcije").charAt(2)=='0'){
					chbKablovi.setVisibility(View.GONE);
				}
				CheckBox chbPasos = (CheckBox) dlgView.findViewById(R.id.chbPasos);
				if(jsoVoznja.getString("opcije").charAt(5)=='0'){
					chbPasos.setVisibility(View.GONE);
				}
				CheckBox chbKaravan = (CheckBox) dlgView.findViewById(R.id.chbKaravan);
				if(jsoVoznja.getString("opcije").charAt(0)=='0'){
					chbKaravan.setVisibility(View.GONE);
				}
				CheckBox chbEdita = (CheckBox) dlgView.findViewById(R.id.chb_edita);
				if(jsoVoznja.getString("opcije").charAt(6)=='0'){
					chbEdita.setVisibility(View.GONE);
				}
				CheckBox chbTrofej = (CheckBox) dlgView.findViewById(R.id.chb_trofej);
				if(jsoVoznja.getString("opcije").charAt(11)=='0'){
					chbTrofej.setVisibility(View.GONE);
				}
				CheckBox chbVisljeVozilo = (CheckBox) dlgView.findViewById(R.id.chbVisljeVozilo);
				if(jsoVoznja.getString("opcije").charAt(9)=='0'){
					chbVisljeVozilo.setVisibility(View.GONE);
				}
				CheckBox chbBicikli = (CheckBox) dlgView.findViewById(R.id.chbBicikli);
				if(jsoVoznja.getString("opcije").charAt(7)=='0'){
					chbBicikli.setVisibility(View.GONE);
				}
				CheckBox chbInvalidskaKolica = (CheckBox) dlgView.findViewById(R.id.chbInvalidskaKolica);
				if(jsoVoznja.getString("opcije").charAt(8)=='0'){
					chbInvalidskaKolica.setVisibility(View.GONE);
				}
				CheckBox chbNizeVozilo = (CheckBox) dlgView.findViewById(R.id.chbNizeVozilo);
				if(jsoVoznja.getString("opcije").charAt(10)=='0'){
					chbNizeVozilo.setVisibility(View.GONE);
				}
				((TextView) dlgView.findViewById(R.id.txtInfoPoziv)).
					setText("Tip Poziva: "+TBTipPoziva.getOpis(jsoVoznja.getInt("tip_poziva")));
				((TextView) dlgView.findViewById(R.id.txtInfoVreme)).setText("Vreme: "+jsoVoznja.getString("vreme_poziva"));
				((TextView) dlgView.findViewById(R.id.txtInfoAdresa)).
					setText(!jsoVoznja.isNull("adresa_start") ? "Adresa: "+jsoVoznja.getString("adresa_start") : "Adresa: ");
				if(!jsoVoznja.getString("opis").equals("")){
					((TextView) dlgView.findViewById(R.id.txtInfoOpis)).setText("Opis: "+jsoVoznja.getString("opis"));
				}else{
					(dlgView.findViewById(R.id.txtInfoOpis)).setVisibility(View.GONE);					
				}
				if(jsoVoznja.getInt("kasnim") == 0){
					((TextView) dlgView.findViewById(R.id.txtInfoKasnim)).setText("Kasnjenje: "+ "-");
				}else{
					((TextView) dlgView.findViewById(R.id.txtInfoKasnim)).setText("Kasnjenje: "+jsoVoznja.getInt("kasnim")+" minuta");
				}
				((TextView) dlgView.findViewById(R.id.txtInfoVozilo)).
					setText(!jsoVoznja.isNull("interni_broj") ? "Dodeljena vozilu: "+jsoVoznja.getInt("interni_broj") : "Dodeljena vozilu: ");
				((TextView) dlgView.findViewById(R.id.txtInfoKrit)).
					setText(!jsoVoznja.isNull("kriterijum") ? "Kriterijum: "+TBKriterijum.getKriterijumOpis(this, jsoVoznja.getInt("kriterijum")) : "Kriterijum: ");
				String vremeStr = "";
				
				if(!jsoVoznja.isNull("licitirano_vreme")){
					vremeStr =  "Vreme dato(stvarno): "+jsoVoznja.getInt("licitirano_vreme") +"min";
				}else{
					vremeStr =  "Vreme dato(stvarno): ";
				}
				
				// The elapsed time is shown only when both timestamps are present and parse with
				// GLO.jsoDateFormat; otherwise only the bid time text remains.
				if(!jsoVoznja.isNull("vreme_prihvatanja") && !jsoVoznja.isNull("vreme_stizanja")){
					try{
						Date vremeStizanja = GLO.jsoDateFormat.parse(jsoVoznja.getString("vreme_stizanja"));
						Date vremePrihvatanja = GLO.jsoDateFormat.parse(jsoVoznja.getString("vreme_prihvatanja"));
						long protekloVreme = vremeStizanja.getTime()-vremePrihvatanja.getTime();
						// Prints minutes and seconds of arrival minus acceptance. For example,
						// 125000 ms gives 125000/60000 = 2 and 125 % 60 = 5, so the text is " (
						// 02:05 )".
						vremeStr += " ( "+ String.format("%02d", ((protekloVreme/(1000*60)) % 60)) +  ":" 
							    + String.format("%02d", ((protekloVreme/1000) % 60)) + " )";
					}catch(ParseException pe){
						GLog.w(TAG, "greska pri izracunavanju vremena stizanja: "+pe.getLocalizedMessage());
					}catch(JSONException je){
						GLog.w(TAG, "greska pri izracunavanju vremena stizanja: "+je.getLocalizedMessage());
					}
				}
				
				((TextView) dlgView.findViewById(R.id.txtInfoLicVreme)).setText(vremeStr);
				String statusVoznjeStr = "Status: "+TBStaVoznje.getStatusVoznjeOpis(jsoVoznja.getInt("status_voznje"));
				// A row cancelled by the dispatcher keeps its status text and gets a suffix saying
				// so.
				if (jsoVoznja.getInt("potvrda")==Voznja.PT_OTKAZANA){ 
					((TextView) dlgView.findViewById(R.id.txtInfoStatus)).setText(statusVoznjeStr+", otkazana od strane dispecera");
				}else{
					((TextView) dlgView.findViewById(R.id.txtInfoStatus)).setText(statusVoznjeStr);
				}
		    	
		    	// The start coordinates are read before the dialog is built so the map button can
		    	// capture them as finals.
		    	final double lat_start = jsoVoznja.getDouble("lat_start");
		    	final double lng_start = jsoVoznja.getDouble("lng_start");
		    	
		    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		    	dialog.setView(dlgView);
		    	final AlertDialog _dialog = dialog.create();
		    		 		    	
		    	((Button) dlgView.findViewById(R.id.btnOdustani)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						_dialog.dismiss();
					}
				});
		    	((Button) dlgView.findViewById(R.id.btnPrikaziNaMapi)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doPrikaziNaMapi(lat_start, lng_start);
						_dialog.dismiss();
					}
				});
		    	_dialog.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			TaxiToast.showErrToast(this, R.string.err_int_json, e.getMessage());
		}    	
    }

 	/**
 	 * Opens the same dialog as a list tap for the ride remembered in _currVoznjaRemoteID, read
 	 * fresh from the table by remote id.
 	 */
 	public void showCurrVoznjaInfo() {
		if(_currVoznjaRemoteID > -1){
			try {
				JSONObject jsoCurrVoznja = _tbVoznje.getVoznja(_currVoznjaRemoteID, false);
	    		onVoznjaClicked(jsoCurrVoznja);
			} catch (JSONException e) {
				GLog.e(TAG, ""+e.getLocalizedMessage());
			}
		}
	}

	private boolean voznjaVecLicitirana(long voznjaId){
		// Linear scan; each stored Long is unboxed for the comparison with the primitive id.
		for(Long lvid : _listaLicVoznji	){
    			if(lvid == voznjaId)
    				return true;
		}
		return false;
	}
	
	private void doPrikaziNaMapi(double lat, double lng) {
		// Centres the map on the point and brings the map panel forward if the list is showing.
		if(_mainMapa!=null){
			_mainMapa.prikaziNaMapi(lat,lng);
			if(!_mainMapa.isVisibile()){
    			toggleMainView();
    		}
		}
	}

//*****************************************************************************************************************************
//		licitacije
//*****************************************************************************************************************************
	protected void showLicitacijaDialog(JSONObject voznjaData) {
		// Copies the fields DlgLicitacija reads into a Bundle. Optional fields are added only when
		// they are not JSON null; "broj_stajalista", "udaljeno" and the others without checks
		// throw if missing. Any JSON failure is logged and shown as a toast instead of a dialog.
		GLog.i(TAG, "showLicitacijaDialog ");
		try{
	         long voznjaRemoteID = voznjaData.getLong("id");
	         Bundle lic_data = new Bundle();
	         lic_data.putString	("adresa_start"	,voznjaData.getString("adresa_start"));
	         lic_data.putString	("opis"			, TBTipPoziva.getOpis(voznjaData.getInt("tip_poziva")));
	         lic_data.putString	("vreme_poziva"	, voznjaData.getString("vreme_poziva"));
	         if(!voznjaData.isNull("ime_stajalista")){
	        	 lic_data.putString	("tb_rejoni"	,voznjaData.getString("ime_stajalista"));
	         }
	         lic_data.putBoolean("licitacija"	,true);
	         if(!voznjaData.isNull("licitirano_vreme")){
	        	 lic_data.putInt("licitirano_vreme",voznjaData.getInt("licitirano_vreme"));
	         }
	         lic_data.putLong	("id"			,voznjaRemoteID);
	         lic_data.putString	("opcije"		,voznjaData.getString("opcije"));
             if(!voznjaData.isNull("kriterijum")){
            	 lic_data.putInt("kriterijum",voznjaData.getInt("kriterijum"));
             }
             lic_data.putInt	("broj_stajalista",voznjaData.getInt("broj_stajalista"));
	         lic_data.putInt	("udaljeno"		, voznjaData.getInt("udaljeno"));
	         _dlgLicitacija = new DlgLicitacija(this, lic_data);
	         _dlgLicitacija.show();
		}catch(JSONException je){
			GLog.e(TAG, "Kriticna greska u podacima o voznji: "+je.getMessage());
			TaxiToast.showErrToast(this, getString(R.string.err_int_json)); 
		}
	}

	/**
	 * The street sounds for the row play first, whatever happens next. If the open dialog is
	 * already an assigned-ride dialog, the service is told this one was dropped and nothing new is
	 * shown; any other open dialog is replaced.
	 */
	protected void showMojaVoznjaDialog(final Bundle voznjaData, final long localID) {
    	GLog.i(TAG, "showMojaVoznjaDialog "+voznjaData.getLong("id",-1));
         
    	Runnable r = new Runnable() {
			@Override
			public void run() {
		    	ArrayList<JSONObject>  jsaUlice = _tbVoznje.getUlicaSound(localID);
                procitajUlice(jsaUlice);
			}
		};
		r.run();
		
		if(_dlgLicitacija!=null){
			if(_dlgLicitacija.isMojaVoznja()){
				onDialogAborted("moja voznja");
				return;
			}else{
						_dlgLicitacija.dismiss();
						_dlgLicitacija = null;
			}
		}
		
        // The "licitacija" flag is forced to false so DlgLicitacija treats this as an assigned
        // ride rather than a new bid.
        voznjaData.putBoolean("licitacija", false);
        _dlgLicitacija = new DlgLicitacija(this, voznjaData);
        _dlgLicitacija.show();
    }
    
    /**
     * Unlike showMojaVoznjaDialog, every check runs before any sound. A vehicle already in
     * STA_PRIHVACENA answers automatically with a -1 time and reports the dialog as dropped.
     */
    protected void showLicPotvrdaDialog(final Bundle voznjaData, final long localID){
    	final long remoteid = voznjaData.getLong("id", -1);
    	GLog.e(TAG, "showLicPotvrdaDialog "+remoteid);
    	if(_statusBar.getStatus() == TBStaVozila.STA_PRIHVACENA){
    		onLicVremeClick(-1, false, TBKriterijum.KRIT_LICITACIJA, remoteid, false, "00000000000000000000000000000000");
        	onDialogAborted("lic potvrda");
        	GLog.e(TAG, "Prihvacena "+remoteid);
        	return;
    	}
    	
    	if(_dlgLicitacija!=null){
			if(_dlgLicitacija.isMojaVoznja()){
				onDialogAborted("lic potvrda");
				GLog.e(TAG, "Moja voznja "+remoteid);
				return;
			}else if(_dlgLicitacija.isLicPotvrda()){
				// A confirmation for the same id while one is open is ignored silently. A
				// different id is reported as dropped, and the open dialog stays.
				if(remoteid != _dlgLicitacija.getId()){
					onDialogAborted("lic potvrda");
					GLog.e(TAG, "Liciticaija potvrda "+remoteid);
				}
				return;
			}else{
				_dlgLicitacija.dismiss();
				_dlgLicitacija = null;
			}
    	}
    	
		Runnable r = new Runnable() {
			@Override
			public void run() {
		    	ArrayList<JSONObject>  jsaUlice = _tbVoznje.getUlicaSound(localID);
                procitajUlice(jsaUlice);
			}
		};
		r.run();

        voznjaData.putBoolean("licitacija", false);
    	_dlgLicitacija = new DlgLicitacija(this, voznjaData);
        _dlgLicitacija.show();
    
    }

	/**
	 * Tells SignalService that a dialog was not shown because another one covered it; the string
	 * only names which case it was.
	 */
	public void onDialogAborted(String koji) {
		Intent serviceIntent = new Intent(this, SignalService.class);
		serviceIntent.putExtra(SignalService.KEY_COMMAND, SignalService.CMD_DIALOG_ABORT);
		serviceIntent.putExtra("prekriven_dlg_koji", koji);
		startService(serviceIntent);
	}
	
	/**
	 * Closes the bid wait dialog, then parses "resp". Only an error is shown, as a dialog with the
	 * server's message; success is silent.
	 */
	protected void doVoznjaPrihvacena(Bundle extras) {
		if(_progLicVremeCekamOdgovor!=null && _progLicVremeCekamOdgovor.isShowing()){
			_progLicVremeCekamOdgovor.dismiss();
			_progLicVremeCekamOdgovor = null;
		}
		GHTTPResponse rez = TaxiHTTP.parseResponse(extras.getString("resp"));
		if(rez.hasError()){
			TaxiToast.showErrDlg(this, getString(R.string.err_vreme_prihvaceno)+"\n\n"+rez.getErrMessage());
		}
	}

	/**
	 * Called with the user's answer. A bid with no positive time only closes the dialog; any other
	 * answer shows a wait dialog and sends either CMD_LICITACIJA_VREME or CMD_MOJA_VOZNJA_VREME
	 * with the same extras. The reply arrives as BCT_LICITACIJA_PRIHVACENA or
	 * BCT_VOZNJA_PRIHVATANJE_RESP, which closes the wait dialog.
	 */
	public void onLicVremeClick(int licVreme, boolean licitacija, int kriterijum, long remoteVoznjaID, boolean idemKalokaciji, String opcije) {
        if(_dlgLicitacija!=null){
            _dlgLicitacija.dismiss();
            _dlgLicitacija = null;
        }

        if(licitacija && licVreme<=0) return; 
        
		if(_progLicVremeCekamOdgovor!=null && _progLicVremeCekamOdgovor.isShowing()){
			_progLicVremeCekamOdgovor.dismiss();
			_progLicVremeCekamOdgovor = null;
		}
		_progLicVremeCekamOdgovor = new GProgressDlg(this);
		_progLicVremeCekamOdgovor.useSimpleMessageSystem(true);
		_progLicVremeCekamOdgovor.setTitle(R.string.title_sync_lic_vreme);
		_progLicVremeCekamOdgovor.setMessage(getString(R.string.msg_sync_lic_vreme));
		_progLicVremeCekamOdgovor.show();
		
		Intent serviceIntent = new Intent(this, SignalService.class);
		if(licitacija){
			 serviceIntent.putExtra(SignalService.KEY_COMMAND, SignalService.CMD_LICITACIJA_VREME);
			 if(idemKalokaciji){
				 serviceIntent.putExtra("lic_idem_kalokaciji", true);
			 }
		}else{
			 serviceIntent.putExtra(SignalService.KEY_COMMAND, SignalService.CMD_MOJA_VOZNJA_VREME);
		}
		serviceIntent.putExtra("kriterijum", kriterijum);
		serviceIntent.putExtra("remote_id", remoteVoznjaID);
		serviceIntent.putExtra("lic_vreme", licVreme);
		serviceIntent.putExtra("opcije", opcije);
		startService(serviceIntent);
	}

	protected void doLicitacijaPrihvacena(Bundle inBundle) {
        if(_progLicVremeCekamOdgovor!=null && _progLicVremeCekamOdgovor.isShowing()){
            _progLicVremeCekamOdgovor.dismiss();
            _progLicVremeCekamOdgovor = null;
        }
        // Unlike doVoznjaPrihvacena, success here also shows a short confirmation toast.
        GHTTPResponse rez = TaxiHTTP.parseResponse(inBundle.getString("resp"));
        if(!rez.hasError()){
        	TaxiToast.showShortToast(this, getString(R.string.msg_lic_prihvacena));
        }else{
        	TaxiToast.showErrDlg(this, getString(R.string.err_lic_prihvacena)+"\n"+rez.getErrMessage());
        }
	}

//*****************************************************************************************************************************
//		Auto operacije i statusiBar
//*****************************************************************************************************************************
	protected void sendCommandOtkazPovratak(boolean povratak) {
		// "ler_povratak" carries the driver's yes or no about returning to the stand after a
		// cancellation.
		Intent serviceIntent = new Intent(this, SignalService.class);
		serviceIntent.putExtra(SignalService.KEY_COMMAND, SignalService.CMD_OTKAZ_POVRATAK);
		serviceIntent.putExtra("ler_povratak", povratak);
		startService(serviceIntent);
	}
    
    /**
     * Either coordinate being exactly 0.0 counts as no data. For example, (44.8, 0.0) returns the
     * "no GPS data" text, while (44.8, 20.4) returns "44.8,20.4".
     */
    public String getLocationStr(double lat, double lng){
    	String result = getString(R.string.lab_gps_nodata);
    	if(!(lat==0.0 || lng==0.0)){
    		result = String.valueOf(lat)+","+String.valueOf(lng);
    	}
    	return result;
    }
    
    protected void updateUIAfterPingResponse(int status, Bundle data) {
    	// Every ping result updates the online icon before the type-specific work below.
    	changeOnlineStatus(status>=0);
    	
    	if(status == SignalService.SRT_NOVE_VOZNJE){
			loadVoznjeAsync();
		}else if(status == SignalService.SRT_NOVA_UPOZORENJA || status == SignalService.SRT_NOVA_UPOZORENJA_PANIK){
			TBUpozorenje tbUpz = new TBUpozorenje(_dbHelper);
			try
			{
				// Only rows newer than "vrezija_pre" are read (-1 when absent). Active panic rows
				// raised by this vehicle and every notice-for-all row are removed from the list,
				// and the rest are passed to the map as markers.
				ArrayList<JSONObject> jsaNoviMarkeri = tbUpz.getNewRows(data.getLong("vrezija_pre", -1));
				if(jsaNoviMarkeri.size()>0){
					boolean mojaPanika = false;
					// The list is walked backwards so that remove(i) does not shift rows that are
					// still to be visited.
					for(int i = jsaNoviMarkeri.size()-1 ; i>=0 ; i--){
						JSONObject jsoRow = jsaNoviMarkeri.get(i);
						if(jsoRow.getInt("tip") == TBTipEventa.TIP_PANIK
								 && jsoRow.getInt("aktivan") == 1
								 && jsoRow.getInt("vozilo_prijavilo") == _loginData.getIDVozilaInt()	){
							mojaPanika=true;
							jsaNoviMarkeri.remove(i);
						}else if(jsoRow.getInt("tip") == TBTipEventa.TIP_OBAVESTENJE_SVIMA	){
							GLog.i(TAG, "TIP_OBAVESTENJE_SVIMA: "+jsoRow.toString());
							if(jsoRow.getInt("aktivan") == 1){
								Intent intent = new Intent(this, NotificationActivity.class);
								Bundle b = new Bundle();
								b.putString("poruka", jsoRow.getString("opis"));
								b.putString("vreme",  jsoRow.getString("vreme"));
								intent.putExtras(b);
								// A distinct action per row id keeps the PendingIntents apart
								// despite the shared request code 0, so FLAG_UPDATE_CURRENT does
								// not overwrite one notice's extras with another's.
								intent.setAction("pourka"+jsoRow.getInt("id")+"");
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								PendingIntent pIntent = 
										PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
								
								NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Service ID")
									.setSmallIcon(R.drawable.ic_action_message)
									.setContentTitle(getString(R.string.title_obavestenje_svima))
									.setContentText(jsoRow.getString("opis"))
									.setContentIntent(pIntent);
									
								NotificationManager notificationManager = 
										(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
								// The row id is also the notification id, so the same row arriving
								// again replaces its notification instead of adding one.
								notificationManager.notify(jsoRow.getInt("id"), builder.build());
								
								playSound(SoundNotifications.UCTAXI_SOUNDS.SND_PORUKA);
								if(_stare_poruke_prikazane){
									showPoruka(jsoRow.getString("opis"));
								}
							}
							jsaNoviMarkeri.remove(i);
						}
					}
					
					// A panic ping raised by another vehicle brings the map forward; this
					// vehicle's own panic does not.
					if(!mojaPanika && status == SignalService.SRT_NOVA_UPOZORENJA_PANIK && !_mainMapa.isVisibile()){
						toggleMainView();
					}
					
					if(_mainMapa!=null){
						_mainMapa.osveziMarkere(jsaNoviMarkeri);
					}
					_stare_poruke_prikazane = true;
				}

			}catch(SQLException sqle){
				GLog.e(TAG, ""+sqle.getLocalizedMessage());
			}catch(JSONException je){
				GLog.e(TAG, ""+je.getLocalizedMessage());
			}
		}
	}
    
    /**
     * Despite the name, the Runnable is called directly and runs on the caller's thread. It
     * reloads all rows, hands each panel its own copy, and plays a sound or starts street reading
     * only while the status bar allows bidding.
     */
    protected void loadVoznjeAsync() {
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				_lsVoznje = _tbVoznje.getVoznje(-1);
                if(_mainListaVoznji!=null){
                    _mainListaVoznji.dodajNoveVoznje(getListaVoznji());
                }

                if(_mainMapa!=null){
                    _mainMapa.dodajNoveVoznje(getListaVoznji());
                }

				if(_lsVoznje.size()>0 && _statusBar.checkMozeLicitacija()){
					// Sound data is requested for rows after the last id that played, so rows
					// already read aloud are not repeated.
					ArrayList<JSONObject>  jsaUlice_sound = _tbVoznje.getUliceSndData(_last_voznja_id_sound_played); 
					int _last_voznja_status = -1;
					long _last_voznja_id = -1;
					try{
						// Element 0 stands in for the newest row. Its "id" is read with getInt and
						// widened to long; a JSON error leaves the status and id at -1, which
						// blocks the fallback sound.
						_last_voznja_status = _lsVoznje.get(0).getInt("status_voznje"); 
						_last_voznja_id = _lsVoznje.get(0).getInt("id"); 
					}catch(JSONException je){
						GLog.e(TAG, ""+je.getLocalizedMessage());
					}
					procitajUliceWait(jsaUlice_sound, _last_voznja_status, _last_voznja_id);
				}
			}
		};
		r.run();
	}
    
    private void hideReklamaForLicitacija() {
        //ukloni reklama ako radi
        Intent serviceIntent = new Intent(this, SignalService.class);
        serviceIntent.putExtra(SignalService.KEY_COMMAND, SignalService.CMD_SEND_REKLAMA_HIDE);
        startService(serviceIntent);
    }

    public void delayReklamaAfterUIInteraction(){
        Intent serviceIntent = new Intent(this, SignalService.class);
        serviceIntent.putExtra(SignalService.KEY_COMMAND, SignalService.CMD_SEND_REKLAMA_DELAY);
        startService(serviceIntent);
    }

    /**
     * Plays the street cue at once, then reads the streets after 1000 ms and records the first
     * row's id as the last one played. An empty list does nothing.
     */
    private void procitajUlice(final ArrayList<JSONObject> jsaUlice_sound) {
        GLog.i(TAG, "procitajUlice "+jsaUlice_sound);
        if(jsaUlice_sound.size()>0){
            _sounds.playSound(SoundNotifications.UCTAXI_SOUNDS.SND_ULICA);

            // The Handler binds to the calling thread's Looper, so these methods must be called
            // from a thread that has one, such as the UI thread they are reached from here.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CitacUlica citac = new CitacUlica(jsaUlice_sound);
                    citac.start();
                    try {
                        _last_voznja_id_sound_played = jsaUlice_sound.get(0).getInt("id");
                    } catch (JSONException je) {
                        GLog.e(TAG, ""+je.getLocalizedMessage());
                    }
                }
            }, 1000);
        }
    }

	
	
	/**
	 * With street data: hides the ad, plays the cue, brings this activity forward in the
	 * panic-button flavor, and reads the streets after 1000 ms. Without it, a newer bid row still
	 * gets the cue once.
	 */
	private void procitajUliceWait(final ArrayList<JSONObject> jsaUlice_sound, int _last_voznja_status, long _last_voznja_id){
		GLog.i(TAG, "procitajUlice "+jsaUlice_sound);
		if(jsaUlice_sound.size()>0){
			hideReklamaForLicitacija();
			_sounds.playSound(SoundNotifications.UCTAXI_SOUNDS.SND_ULICA);

			if(BuildConfig.APPLICATION_ID.contentEquals(FlavorFactory.AS_TAXI_PACKAGE_NAME)){
				startActivity(new Intent(this, ActMain.class));
			}
			
			new Handler().postDelayed(new Runnable(){
				public void run() {
					CitacUlica citac = new CitacUlica(jsaUlice_sound);
					citac.start();
					try {
						_last_voznja_id_sound_played = jsaUlice_sound.get(0).getInt("id");
					} catch (JSONException je) {
						GLog.e(TAG, ""+je.getLocalizedMessage());
					}
				}
			}, 1000);
		}else if(_last_voznja_id > _last_voznja_id_sound_played && _last_voznja_status == TBStaVoznje.SV_LICITACIJA){
			_sounds.playSound(SoundNotifications.UCTAXI_SOUNDS.SND_ULICA);
			_last_voznja_id_sound_played = _last_voznja_id;
		}
	}
    
    /**
     * The icon changes only on a transition; it is hidden when online and shown when offline.
     * Since the field starts false, an offline result before any online one leaves the icon as the
     * layout set it. The warning blink restarts on every call.
     */
    private void changeOnlineStatus(boolean newStatus){
    	if(_status_online!=newStatus){
    		_status_online = newStatus;
    		ActionBar actionBar = getActionBar();
    		View cactionBar = actionBar.getCustomView();
    		ImageView imgOnline = (ImageView)cactionBar.findViewById(R.id.imgOnline);
    		if(newStatus)
    			imgOnline.setVisibility(View.GONE);
    		else
    			imgOnline.setVisibility(View.VISIBLE);
    		actionBar.setCustomView(cactionBar);
    	}
    	if(_warningIconLayout!=null)
			_warningIconLayout.startAnimation(_blinkWarningIcon);
    }

    public void onTaxmietarStatusChanged(int taxiStatus) {
		ActionBar actionBar = getActionBar();
		View cactionBar = actionBar.getCustomView();
		ImageView imgTaksimetar = (ImageView) cactionBar.findViewById(R.id.imgTaksimetar);
		// A timeout logs out automatically only when a taximeter type is configured (non-zero) and
		// the build is the panic-button flavor; in every case the icon is shown. Values other than
		// the three handled leave it untouched.
		if (taxiStatus == Taximetar.TX_CONN_TIMEOUT) {
			if(GLO.getTaximeterType(this)!=0){
				if(BuildConfig.APPLICATION_ID.contentEquals(FlavorFactory.AS_TAXI_PACKAGE_NAME)){
					doOdjava(true);
				}
			}
			imgTaksimetar.setVisibility(View.VISIBLE);
		} else if (taxiStatus == Taximetar.TX_CONN_OK) {
			imgTaksimetar.setVisibility(View.GONE);
		} else if (taxiStatus == Taximetar.TX_CONN_WARNING) {
			imgTaksimetar.setVisibility(View.VISIBLE);
		}
	}
    
//******************************************************************************************************************************
//											 Izlaz, zavrsavanje  rada.
//******************************************************************************************************************************
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	GLog.i(TAG, "onActivityResult req_code="+requestCode+", rez_code="+resultCode+", intent= "+( data != null ? data.toString() : "null") );
	}

	/**
	 * Refused with a toast while the status bar forbids logout; otherwise it asks for confirmation
	 * before doOdjava(false).
	 */
	protected void onOdjavaClick(){
		if(!_statusBar.checkMozeOdjava()){
			TaxiToast.showErrToast(this,getString(R.string.err_odjava_nemoze));
			return;
		}
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.dlg_titl_odjava_potvrda).setMessage(R.string.dlg_msg_odjava_potvrda)
               .setPositiveButton(getString(R.string.btnDa), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   dialog.dismiss();
                	   doOdjava(false);
                   }
               })
               .setNegativeButton(getString(R.string.btnNe), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                   }
               });
        dialog.create().show();
	}

	/**
	 * Closes held dialogs, shows a dialog whose only button calls odjaviOdmah, then sends
	 * CMD_LOGGED_OUT at once without waiting for that button. The screen closes either through the
	 * button or when the BCT_ODJAVA_DONE broadcast reaches doOdjavaFinished.
	 */
	protected void doOdjava(boolean bAuto) {
		GLog.i(TAG, " doOdjava auto = "+String.valueOf(bAuto));
		if(_dlgPauza!=null){_dlgPauza.dismiss(); _dlgPauza = null;}
		if(_dlgLicitacija!=null){_dlgLicitacija.dismiss(); _dlgLicitacija = null;}
		if(_dlgOffline!=null){_dlgOffline.dismiss(); _dlgOffline = null;}
		if(_progLicVremeCekamOdgovor!=null && _progLicVremeCekamOdgovor.isShowing()){
			_progLicVremeCekamOdgovor.dismiss();
			_progLicVremeCekamOdgovor = null;
		}
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.title_odjava));
		dlg.setMessage(getString(R.string.msg_odjava));
		dlg.setPositiveButton(R.string.dlg_odjava_odmah, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				odjaviOdmah();
			}
		});
		dlg.show();

        Intent serviceIntent = new Intent(this, SignalService.class);
        serviceIntent.putExtra(SignalService.KEY_COMMAND, SignalService.CMD_LOGGED_OUT);
        // Automatic logouts (timeouts) and user logouts are reported with different event types.
        serviceIntent.putExtra("key_tip", bAuto ? TBTipEventa.TIP_AUTO_NEAKTIVAN : TBTipEventa.TIP_NEAKTIVAN);
        startService(serviceIntent);
        _statusBar.setStatus(TBStaVozila.STA_ODJAVLJEN, "");
	}

	/**
	 * Clears the stored login, tells the service to stop, then opens the login screen and finishes
	 * this activity.
	 */
	public void odjaviOdmah() {
		_loginData.setLogout(this);
		Intent serviceIntent = new Intent(this, SignalService.class);
		serviceIntent.putExtra(SignalService.KEY_COMMAND, SignalService.CMD_STOP_SERVICE);
		startService(serviceIntent);
		doOdjavaFinished();
	}

    protected void doOdjavaFinished() {
        // The login screen is started before finish() so the task is not left without an activity.
        startActivity(new Intent(this, ActLogin.class));
        finish();
    }

	public void onStatusStajalistaClick() {
		// The stand dialog opens only while no bid or assigned-ride dialog is held.
		if(_dlgLicitacija==null){
			Bundle bundle = new Bundle();
			bundle.putBoolean("logovan", true);
			DlgStajalista dlgSta = new DlgStajalista(this,bundle);
			dlgSta.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlgSta.show();
		}
	}
	
	/**
	 * One dialog serves plain messages and map-point reports; the event type only changes the
	 * title. The coordinates are passed through unchanged, so plain messages send 0.0, 0.0.
	 */
	public void onPorukaDipeceru(final int tipEventa, final double lat, final double lng){
		LayoutInflater li = LayoutInflater.from(this);
		View promptsView = li.inflate(R.layout.dlg_poruka, null);
		final EditText userinput = (EditText) promptsView.findViewById(R.id.txtPoruka);
	
		String title = getString(R.string.dlg_title_poruka);
		if(tipEventa == TBTipEventa.TIP_GUZVA){
			title = getString(R.string.dlg_title_guzva);
		}else if(tipEventa == TBTipEventa.TIP_POLICIJA){
			title = getString(R.string.dlg_title_policija);
		}

		AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
		aDialog.setView(promptsView)
			.setTitle(title)
		    .setPositiveButton(getString(R.string.btnPosalji), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	// Only an empty plain message is skipped; crowd and police reports may be sent
                	// with no text. The dialog closes either way.
                	if(tipEventa == TBTipEventa.TIP_PORUKA && userinput.getText().toString().isEmpty()){
                		return;
                	} else{
                		sendPorukaDispeceru(tipEventa ,userinput.getText().toString(), lat, lng);
                	}
                }
            }).setNegativeButton(getString(R.string.btnOdustani), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	dialog.cancel();
                }
            });
		AlertDialog alertDialog = aDialog.create();
		alertDialog.show();
	}
	
	protected void sendPorukaDispeceru(int tip, String poruka, double lat, double lng){
        // Single and double quotes are removed before sending. For example, Idem "brzo" becomes
        // Idem brzo.
        poruka = poruka.replaceAll("'","");
        poruka = poruka.replaceAll("\"","");
        Intent serviceIntent = new Intent(this, SignalService.class);
        serviceIntent.putExtra(SignalService.KEY_COMMAND, SignalService.CMD_SEND_MSG);
        serviceIntent.putExtra("key_tip", tip);
        serviceIntent.putExtra("key_poruka", poruka);
        serviceIntent.putExtra("lat", lat);
        serviceIntent.putExtra("lng", lng);
        startService(serviceIntent);
	}
	
	public void onPanik(){
		// A panic report carries no text and 0.0 coordinates.
		sendPorukaDispeceru(TBTipEventa.TIP_PANIK, "", 0.0, 0.0);
	}
	
	public void onMapMarkerClicked(final double lat, final double lng) {
		AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
		aDialog.setTitle(R.string.title_dialog_select_marker_action)
		    .setItems(R.array.markerActions, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The indices follow the order of R.array.markerActions: 0 route, 1 crowd, 2
					// police, 3 extra vehicle. The home marker's array starts at the crowd entry,
					// so its indices are shifted by one.
					if(which == 0){
						if(_mainMapa!=null){
							_mainMapa.drawRuteFromLastPosition(lat, lng);
							// Stores the picked point as the last street under a fixed label,
							// saving lat and lng as strings; apply() writes asynchronously.
							SharedPreferences pref = getSharedPreferences(GLO.SHARED_PREF_NAME, Context.MODE_MULTI_PROCESS);
					        SharedPreferences.Editor editor = pref.edit();
					        editor.putString("poslednja_ulica_naziv"	, "Ručno izabrana adresa");
					        editor.putString("poslednja_ulica_lat"		, String.valueOf(lat));
					        editor.putString("poslednja_ulica_lng"		, String.valueOf(lng));
					        editor.apply();
						}
					}else if(which == 1){
						onPorukaDipeceru(TBTipEventa.TIP_GUZVA, lat, lng);
					}else if(which == 2){
						onPorukaDipeceru(TBTipEventa.TIP_POLICIJA, lat, lng);
					}else if(which == 3){
						onDodatnoVoziloClick(lat, lng);
					}
				}
		    });
		AlertDialog alertDialog = aDialog.create();
		alertDialog.show();
	}
	
	public void onMapHomeMarkerClicked(final double lat, final double lng) {
		AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
		aDialog.setTitle(R.string.title_dialog_select_marker_action)
		    .setItems(R.array.markerHomeActions, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == 0){
						onPorukaDipeceru(TBTipEventa.TIP_GUZVA, lat, lng);
					}else if(which == 1){
						onPorukaDipeceru(TBTipEventa.TIP_POLICIJA, lat, lng);
					}else if(which == 2){
						onDodatnoVoziloClick(lat, lng);
					}
				}
		    });
		AlertDialog alertDialog = aDialog.create();
		alertDialog.show();
	}

	
	/**
	 * Launches an explicitly named activity in a separate app with ACTION_CALL and the point. Any
	 * failure, such as that app being absent, is caught and shown as a toast.
	 */
	protected void onDodatnoVoziloClick(double lat, double lng){
		try{
			Intent call_intent = new Intent();
			call_intent.setComponent(new ComponentName("com.nordanix.uctaxicall", "com.nordanix.uctaxicall.ActMain"));
			call_intent.setAction(Intent.ACTION_CALL);
			call_intent.putExtra("lat", lat);
			call_intent.putExtra("lng", lng);
			startActivity(call_intent);
		} catch(Exception e){
			TaxiToast.showErrToast(this, R.string.err_no_taxicall, e.getMessage());
			GLog.e(TAG, "TaxiCall nije instaliran ?! "+e.getMessage());
		}
	}

	
	protected void onPauzaClick() {
		// Only asks the service; whether a break dialog appears depends on the BCT_PAUZA_REQ
		// broadcast handled by showPauzaAct.
		Intent cmd_intent = new Intent(this, SignalService.class);
		cmd_intent.putExtra(SignalService.KEY_COMMAND, SignalService.CMD_PAUZA);
		startService(cmd_intent);
	}
	
	protected void showPauzaAct(boolean pauzaAktivna) {
		// A "more_pauza" of false is reported as an error toast; true replaces any held break
		// dialog with a new one.
		if(pauzaAktivna){
			if(_dlgPauza!=null){ _dlgPauza.dismiss();}
			_dlgPauza = new DlgPauza(this);
			_dlgPauza.requestWindowFeature(Window.FEATURE_NO_TITLE);
			_dlgPauza.show();
		}else{
			TaxiToast.showErrToast(this,R.string.err_pauza_status,"");
		}
	}
	
	protected void doPauzaTick(String vreme) {
		if(_dlgPauza!=null){
			_dlgPauza.showTick(vreme);
		}
	}

	/**
	 * The remaining time is ignored; the end of the break just closes the dialog.
	 */
	protected void doPauzaKraj(String vreme) {
		if(_dlgPauza!=null){
			_dlgPauza.dismiss();
			_dlgPauza = null;
		}
	}
	
	public void onLerBtnClick(int ler){
		Intent serviceIntent = new Intent(this, SignalService.class);
		serviceIntent.putExtra(SignalService.KEY_COMMAND, SignalService.CMD_SET_LER_STATUS);
		serviceIntent.putExtra("ler", ler);
		startService(serviceIntent);
	}

	protected void showLerPovratakDlg(final Bundle ldata) {
		final String sta_ime = ldata.getString("sta_ime", "");
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	dialog.setTitle(getString(R.string.dlg_title_povratak_stajaliste));
    	dialog.setMessage(String.format(getString(R.string.dlg_msg_povratak_stajaliste), sta_ime));
    	dialog.setPositiveButton(R.string.btnDa, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which){
        		sendLerCommand(true, ldata.getInt("ler"));
				dialog.dismiss();
			}
		});
    	dialog.setNegativeButton(R.string.btnNe, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which){
        		sendLerCommand(false, ldata.getInt("ler"));
				dialog.dismiss();
			}
		});
        dialog.create().show();
	}
	
	protected void sendLerCommand(boolean povratak, int ler) {
		Intent serviceIntent = new Intent(this, SignalService.class);
		serviceIntent.putExtra(SignalService.KEY_COMMAND, SignalService.CMD_LER_POVRATAK);
		serviceIntent.putExtra("ler_povratak", povratak);
		serviceIntent.putExtra("ler", ler);
		startService(serviceIntent);
	}
	
	/**
	 * Each Button in the dialog carries its minutes as a string tag. A tag over 0 sends
	 * CMD_KASNJENJE with that value, and any tapped button closes the dialog. A non-numeric tag
	 * throws NumberFormatException.
	 */
	public void onKasnimClick() {
		LayoutInflater li = LayoutInflater.from(this);
		View dlgView = li.inflate(R.layout.dlg_kasnim, null);

		ArrayList<View> lsBtn = new ArrayList<View>();
		AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
		aDialog.setView(dlgView);
		
		final AlertDialog dialog = aDialog.create();
		GUtils.getAllChilds((ViewGroup)dlgView, lsBtn);
		for(View v : lsBtn){
			if(v instanceof Button){
				final ActMain _act = this;
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Object objTag = v.getTag();
						if(objTag!=null){
							int minuti = Integer.parseInt((String)objTag);
							if(minuti>0){
								Intent iOtkaz = new Intent(_act, SignalService.class);
								iOtkaz.putExtra(SignalService.KEY_COMMAND, SignalService.CMD_KASNJENJE);
								iOtkaz.putExtra("lic_vreme", minuti);
								startService(iOtkaz);
							}
						}
						dialog.dismiss();
					}
				});
			}
		}
		dialog.show();
	}   

	public void onStopBtnClick(String Id_TRANSFERA) {
		// Sends a plain taximeter stop command.
		Intent serviceIntent = new Intent(this, SignalService.class);
		serviceIntent.putExtra(SignalService.KEY_COMMAND, SignalService.CMD_TAXIMETAR_STOP);
		startService(serviceIntent);
	}

	public void onStartBtnClick() {
		Intent serviceIntent = new Intent(this, SignalService.class);
		serviceIntent.putExtra(SignalService.KEY_COMMAND, SignalService.CMD_TAXIMETAR_START);
		startService(serviceIntent);
	}

	public void onLerStatusChanged(String ler) {
		_mainMapa.updateLerUI(ler);
	}

	public void onLerTimeTick(int vreme) {
		if(_mainMapa!=null)
			_mainMapa.doLerTick(vreme);
	}

	public void onLerTimeOut() {
		if(_mainMapa!=null)
			_mainMapa.doLerTimeOut();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only the drawer toggle consumes items here; everything else returns false.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

    private void toggleAppTheme(){
        // Flips between the two styles held in GLO.CURR_APP_THEME. recreate() reruns onCreate,
        // where GLO.setActivityTheme applies it, and onResume then sends CMD_APP_RECOVERY because
        // the activity counts as recreated.
        if(GLO.CURR_APP_THEME == R.style.uctAppStyleDark)
            GLO.CURR_APP_THEME = R.style.uctAppStyle;
        else
            GLO.CURR_APP_THEME = R.style.uctAppStyleDark;
        recreate();
    }

    private void onStatistikaClick() {
        // The statistics dialog is keyed by the driver id from the login data, not the vehicle id.
        Bundle data = new Bundle();
        data.putInt("id_vozaca", _loginData.getIDVozacaInt());
        DlgStatistika dlgStat = new DlgStatistika(this, data);
        dlgStat.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgStat.show();
    }

	/**
	 * Prikazuje dialog za izbor zone zavrsavanja.
	 */
	private void onZonaZavrsavanjaClick(){
		// Uses its own DBHelper instead of _dbHelper. If reading the stands fails, the dialog
		// still opens, with a null list.
		TBStajalista tbStajalista = new TBStajalista(new DBHelper(this));
		ArrayList<JSONObject> allStajalista = null;
		try {
			allStajalista = tbStajalista.getAllWithoutReons();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		DlgZonaZavrsavanja dlgZonaZavrsavanja = new DlgZonaZavrsavanja(this, allStajalista);
		dlgZonaZavrsavanja.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlgZonaZavrsavanja.show();
	}

    /**
     * Empty hooks for the pooled-message and payment broadcasts; they do nothing in this class.
     */
    protected void onPooledMsgRecived(Bundle extras) {}

    protected void onTaximetarPayment(Bundle extras) {}

	public void playSound(SoundNotifications.UCTAXI_SOUNDS signal){
		_sounds.playSound(signal);
	}

	public int getVoziloStatus(){
		return _statusBar.getStatus();
	}

	public ArrayList<TBUlice.UlicaInfo> getUlice(){
		return new TBUlice(_dbHelper).getUliceInfo();
	}

	/**
	 * Reports connection health in steps: Wi-Fi on, no active network, public host unreachable,
	 * server host unreachable, or OK. The Runnable runs directly on the caller's thread and waits
	 * for each ping process to exit.
	 */
	public void doCheckConnection() {
		if(_proveraConnInProgress){
			return;
		}
		final ActMain ctx = this;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				_proveraConnInProgress = true;
				
		        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		        // With Wi-Fi enabled, the check stops at a warning and nothing is pinged.
		        if (wifiManager.isWifiEnabled()){
		        	TaxiToast.showErrToast(ctx, R.string.conn_check_wifi_on,"");
		        }else{
			        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			        if(activeNetworkInfo!=null && activeNetworkInfo.isConnectedOrConnecting()){
			        	try{
				        	// A single ping to a public host comes first. Only if it exits with 0
				        	// is the host of GLO.getServerURL pinged. Any exception from exec or
				        	// waitFor is reported as a network problem.
				        	Process process = Runtime.getRuntime().exec("ping -c 1 www.google.com");
				        	int returnVal = process.waitFor();
				        	boolean reachable = (returnVal==0);
				        	if(reachable){ //radi google
				        		process = Runtime.getRuntime().exec("ping -c 1 "+android.net.Uri.parse(GLO.getServerURL(ctx)).getHost());
				            	returnVal = process.waitFor();
				            	reachable = (returnVal==0);
				            	if(reachable){ //i server radi
				            		TaxiToast.showErrToast(ctx, R.string.conn_check_ok,"");
				            	}else{
				            		TaxiToast.showErrToast(ctx, R.string.conn_check_server,"");
				            	}
				        	}else{
				        		TaxiToast.showErrToast(ctx, R.string.conn_check_google,"");
				        	}
			        	} catch (Exception e)
			        	{
			        	    e.printStackTrace();
			        		TaxiToast.showErrToast(ctx, R.string.conn_check_net,"");
			        	}
			        }else{
			        	TaxiToast.showErrToast(ctx, R.string.conn_check_net,"");
			        }
		        }
				// Cleared after every branch; an uncaught runtime error before this line would
				// leave the guard set.
				_proveraConnInProgress = false;
			}
		};
		r.run();
	}

}
