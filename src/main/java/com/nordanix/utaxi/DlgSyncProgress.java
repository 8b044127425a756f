/*
 * Runs one server request per progress-dialog instance and reports its end to a
 * SyncFinishedListener. sendRequest reads the request type from KEY_TIP_ZAHTEVA, creates a
 * TaxiHTTP client for GLO.getServerURL and passes it a static SyncResultHandler. That handler
 * points at the newest dialog through a WeakReference. It routes progress texts to the dialog
 * message, a sync version value to shared preferences, and every other message to
 * onServerResponse, which closes the dialog and calls the listener with the request type as mode.
 * An unknown type, a null bundle or a cancelled sync finish at once with result 0.
 */
package com.nordanix.utaxi;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belrirex.glib.GLog;
import com.belrirex.glib.GProgressDlg;
import com.nordanix.utaxi.db.DBHelper;

import java.lang.ref.WeakReference;

public class DlgSyncProgress extends GProgressDlg {

	public static final String KEY_APPLICATION_PACKAGE_NAME = "app_package_name";
	public static final String KEY_ATOKEN = "atoken";
	public static final String KEY_DEVICE_IP_ADDRESS = "ip_address";

	/**
	 * mode is the request type. data is the message bundle, or null for sync and early exits.
	 * result is Activity.RESULT_OK for server replies, msg.arg1 for sync, or 0.
	 */
	public interface SyncFinishedListener
    {
    	public void onSyncFinished( int mode, Bundle data, int result);
    }

	/**
	 * The same codes are passed to TaxiHTTP with each call and compared with msg.what in the
	 * handler; TZ_SIH_UPDATE_UI and TZ_SYNC_VERZIJA are only checked as message codes.
	 */
	public static final int TZ_SIHRONIZACIJA = 102;
	public static final int TZ_SIH_UPDATE_UI = 105;
	public static final int TZ_LOGIN = 103; 
	public static final int TZ_SIF_PROMENA = 107; 	
	public static final int TZ_VOZAC_STATISTIKA = 108;	
	public static final int TZ_SYNC_VERZIJA = 109;
	
	public static final String KEY_SIF_NOVA = "sif_nova";
	public static final String KEY_TIP_ZAHTEVA = "tip_zahteva";
	
//PARAM
	public static final String KEY_SYNC_RUTE_FILES = "sync_rute_files";
	public static final String KEY_SYNC_SND_BROJEVI = "sync_snd_brojevi";
	public static final String KEY_SYNC_SND_ULICE = "sync_snd";
	public static final String KEY_SYNC_REKLAME_FILES = "sync_reklame_files";
	public static final String KEY_LOGIN_DATA = "login_data";
	public static final String KEY_SRV_URL = "srv_url";
	public static final String KEY_LOGIN_SIF = "log_sif";

	// RESULT
	public static final String KEY_IMA_VOZNJENACEKANJU="ima_voznje"; 		// ako je na serveru postoji neka/e voznja/e za ovo vozilo
	public static final String KEY_ID_VOZILA = "id_vozila";

	public static final String KEY_ID_VOZNJE="id_voznje";
	public static final String KEY_STATUS_VOZNJE = "st_voz";
	public static final String KEY_ID_VOZACA = "id_vozaca";
	
	public static final String KEY_STAJALISTE_BROJ = "broj_sta";
	
	public static final String KEY_PERIOD_OD = "preiod_od";
	public static final String KEY_PERIOD_DO = "preiod_do";
	
	public static final int TZ_STATUS_STAJALISTA = 101;
	public static final int TZ_STAJALISTE_INFO = 106;
	
	public static final String KEY_LAT = "lat";		//Geografska sirina (latitude)
	public static final String KEY_LNG = "lng";		//Geografska duzina (longitude)
	
	private static final String TAG = "DlgSyncProgress";
	
	protected SyncFinishedListener _lsOnFinish = null;
	private TaxiHTTP _taxiHTTP = null;
	/**
	 * Shared by all instances; each sendRequest retargets it, so any message arriving later goes
	 * to the dialog that made the most recent request.
	 */
	private static SyncResultHandler _handler;
	/**
	 * Stays -1 until sendRequest receives a bundle; it becomes the mode passed to the listener.
	 */
	private int _tipZahteva = -1;
	private final Context _ctx;
	
	public DlgSyncProgress(Context context) {
    	super(context);
    	
    	_ctx=context;
    }

    public void setOnFinishedListener(SyncFinishedListener lsOnFinish)
    {
    	_lsOnFinish = lsOnFinish;
    }
    
    public static DlgSyncProgress sendRequest( Context ctx, Bundle data, SyncFinishedListener listener)
    {
    	DlgSyncProgress dlg = new DlgSyncProgress(ctx);
    	dlg.setOnFinishedListener(listener);
    	dlg.sendRequest( data);
    	return dlg;
    }
    
    public void sendRequest( Bundle data)
    {
    	if(data != null)
    	{
    		// A missing key reads as 0, which matches no type and ends in the early doOnFinish
    		// further down.
    		_tipZahteva = data.getInt(KEY_TIP_ZAHTEVA);
    	
    		String srvUrl = GLO.getServerURL(_ctx);
    		
    		if(_handler != null)
    			_handler.setTarget(this);
    		else
    			_handler = new SyncResultHandler(this);
    		
    		this.useSimpleMessageSystem(true);
    		
    		setTitle(R.string.title_sync_progres);
    		_taxiHTTP = new TaxiHTTP(srvUrl);
    		
    		if(_tipZahteva == TZ_STATUS_STAJALISTA)
				_taxiHTTP.requestStatusStajalista(_handler, TZ_STATUS_STAJALISTA);
    		else if(_tipZahteva == TZ_STAJALISTE_INFO)
    			_taxiHTTP.requestStajalisteInfo(_handler, data.getInt(KEY_STAJALISTE_BROJ, -1), TZ_STAJALISTE_INFO);
    		else if(_tipZahteva == TZ_LOGIN){
    			try {
					_taxiHTTP.loginRequest(
							_handler, 
							TZ_LOGIN, 
							data.getString(KEY_LOGIN_SIF), 
							"",  			// Pin
							data.getString(KEY_ID_VOZILA, "-1"), 	// IDVozila
							data.getString(KEY_ID_VOZACA, "-1"), 	// IdVozaca
							_ctx.getPackageManager().getPackageInfo(_ctx.getPackageName(), 0).versionName,
							data.getInt("sync_verzija"),
							data.getString(KEY_APPLICATION_PACKAGE_NAME, ""),
							data.getString(KEY_DEVICE_IP_ADDRESS, "")
							);
				} catch (PackageManager.NameNotFoundException e) {
					GLog.e(TAG, "Nije pronadjena verzija programa?!? " + e.getLocalizedMessage());
				}
    		}
    		else if(_tipZahteva == TZ_SIF_PROMENA){
    			_taxiHTTP.promeniShifru(_handler, 
    					TZ_SIF_PROMENA, 
    					data.getString(KEY_ID_VOZILA, "-1"), 
    					data.getString(KEY_LOGIN_SIF, ""), 
    					data.getString(KEY_SIF_NOVA, ""),
    					data.getString(KEY_ID_VOZACA, "-1")
    					);
    		}
    		else if(_tipZahteva == TZ_SIHRONIZACIJA)
    		{
    			_taxiHTTP.sihronizuj(_handler, TZ_SIHRONIZACIJA, new DBHelper(_ctx),
    					data.getBoolean(KEY_SYNC_SND_ULICE), 
    					data.getBoolean(KEY_SYNC_SND_BROJEVI), 
    					data.getBoolean(KEY_SYNC_RUTE_FILES));
    			
    			// Only the sync request turns this off, and only sync gets a neutral cancel
    			// button.
    			this.useSimpleMessageSystem(false);
    			
    			this.setButton(DlgSyncProgress.BUTTON_NEUTRAL, _ctx.getString(R.string.btnOdustani), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					onSihronizacijaCancel();
    				}
    			});
    			
    		}
    		else if(_tipZahteva == TZ_VOZAC_STATISTIKA)
    		{
    			_taxiHTTP.requesVozacStatistika(data.getInt(KEY_ID_VOZACA, -1), 
    							data.getString(DlgSyncProgress.KEY_PERIOD_OD, ""), 
    							data.getString(DlgSyncProgress.KEY_PERIOD_DO, ""), 
    							_handler, TZ_VOZAC_STATISTIKA);
    		}
    		else
    		{
    			// An unknown type reports result 0 at once and never shows the dialog.
    			doOnFinish(null, 0);
    			return;
    		}
    		
			setMessage( _ctx.getString(R.string.msg_sync_progres) ); 
			show();
    	}
    	else
    	{
    		GLog.e("DlgSyncProgress", "Sync activity called without param's! ");
    		doOnFinish(null, 0);
		}
    }
    
    protected void handleProgressMsg(String progr_msg) {
    	setMessage(progr_msg);
    }
    
    /**
     * The message argument is ignored; only the sync version is stored, later read as
     * "sync_verzija" for login.
     */
    public void handleSyncVerzijaMsg(String message, int syncVerzija){
    	SharedPreferences.Editor ed = _ctx.getSharedPreferences(GLO.SHARED_PREF_NAME, Context.MODE_MULTI_PROCESS).edit();
		ed.putInt("sync_verzija", syncVerzija);
		ed.apply();
    }
    
    /**
     * Passes _tipZahteva rather than the message code, so the listener sees the type of the
     * request this instance sent.
     */
    protected void doOnFinish(Bundle data, int result)
	{
		if(_lsOnFinish != null)
			_lsOnFinish.onSyncFinished(_tipZahteva, data, result);
		dismiss();
	}

    protected void onServerResponse( Message msg) 
    {
    	// Dismisses before notifying; doOnFinish dismisses again after the listener returns.
    	dismiss();
    	GLog.i(TAG, "onServerResponse msg" + msg.toString() );
    	// Replies hand over their bundle with RESULT_OK, while sync passes no bundle and its
    	// result from msg.arg1. A code matching none of these only closes the dialog.
    	if(msg.what == TZ_STATUS_STAJALISTA)
    		doOnFinish(msg.getData(), Activity.RESULT_OK);
    	else if(msg.what == TZ_STAJALISTE_INFO)
    		doOnFinish(msg.getData(), Activity.RESULT_OK);
    	else if(msg.what == TZ_SIHRONIZACIJA)
    		doOnFinish( null, msg.arg1 );
    	else if(msg.what == TZ_LOGIN)
    		doOnFinish( msg.getData(), Activity.RESULT_OK );
    	else if(msg.what == TZ_SIF_PROMENA)
    		doOnFinish( msg.getData(), Activity.RESULT_OK );
    	
    	if(msg.what == TZ_VOZAC_STATISTIKA)
    		doOnFinish( msg.getData(), Activity.RESULT_OK );
    	
    }
    
	
	private static class SyncResultHandler extends Handler {
		
		private WeakReference<DlgSyncProgress> _targetDialog;

		
		SyncResultHandler( DlgSyncProgress dlg){
			_targetDialog = new WeakReference<DlgSyncProgress>(dlg);
		}
		
		public void setTarget(DlgSyncProgress dlg) {
            _targetDialog = new WeakReference<DlgSyncProgress>(dlg);
        }
		
		@Override
		public void handleMessage( Message msg)
		{
			// Messages for a dialog that has already been garbage-collected are dropped.
			DlgSyncProgress dlg = _targetDialog.get();
			if (dlg != null)
			{
				// Handle update UI
				if(msg.what == TZ_SIH_UPDATE_UI)
					dlg.handleProgressMsg( (String) msg.obj);
				else if(msg.what == TZ_SYNC_VERZIJA)
					dlg.handleSyncVerzijaMsg( (String) msg.obj, msg.arg1);
				else
					dlg.onServerResponse(msg);
			}
		}
	}

	/**
	 * Stops the sync in TaxiHTTP if a client exists, then reports result 0 with no data.
	 */
	protected void onSihronizacijaCancel() {
		if(_taxiHTTP != null)
			_taxiHTTP.cancelSihronizacija();
		doOnFinish(null, 0);
	}
}
