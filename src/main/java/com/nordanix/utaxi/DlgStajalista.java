/*
 * Shows a dialog that asks the server for a status list as soon as it is created, then fills three
 * total fields and a grid from the JSON array that comes back through onSyncFinished. Element 0 of
 * that array holds the uk_zauzeti and uk_slobodni counts, and each later element becomes one grid
 * cell. Tapping a cell whose broj_vozila is positive sends a second request for that cell's broj,
 * but only when the constructor bundle marked the user as logged in. Its reply opens a separate
 * AlertDialog with the details. Both requests go through DlgSyncProgress, which calls back into
 * this dialog with the request type as mode.
 */
package com.nordanix.utaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrirex.glib.GHTTPResponse;
import com.belrirex.glib.GLog;
import com.nordanix.utaxi.flavors.FlavorFactory;
import com.nordanix.utaxi.utils.TaxiToast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the listener for both requests it starts, so onSyncFinished must tell the two
 * replies apart by mode.
 */
public class DlgStajalista extends Dialog implements DlgSyncProgress.SyncFinishedListener {

	/**
	 * KEY_LOGOVAN is read from the constructor bundle; the two KEY_UK_ keys name the count fields
	 * of the first element of the status reply.
	 */
	public static final String KEY_LOGOVAN = "logovan";
	public static final String KEY_UKUPNO = "ukupno";
	public static final String KEY_UK_SLOBODNI = "uk_slobodni";
	public static final String KEY_UK_ZAUZETI = "uk_zauzeti";
	
	private final Bundle _bundle;
	private static final String TAG = "DlgStajalista";
	/**
	 * Set on every grid tap, before the vehicle check, and later formatted into the title of the
	 * detail dialog.
	 */
	String _imeIzabranogStajalsta = "";
	/**
	 * Copied from the bundle in onCreate; while false, onStajalisteClick returns without sending
	 * anything.
	 */
	private boolean _logovan = false;

	public DlgStajalista(Activity ownerAcc, Bundle b) {
		super(ownerAcc);
		_bundle = b;
		setOwnerActivity(ownerAcc);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before any findViewById call, including the OK button lookup just
		// below.
		prepareView();

        findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onOkClick();
			}
		});
        
        // Defaults to false when the bundle lacks the key, so detail requests stay off unless the
        // caller sets it.
        _logovan = _bundle.getBoolean(KEY_LOGOVAN, false);
        
        // Zatrazim od servera status stajalista
        Bundle b = new Bundle();
		b.putInt(DlgSyncProgress.KEY_TIP_ZAHTEVA, DlgSyncProgress.TZ_STATUS_STAJALISTA);
		// The reply arrives later in onSyncFinished with mode TZ_STATUS_STAJALISTA; until then the
		// totals and the grid stay empty.
		DlgSyncProgress.sendRequest(getOwnerActivity(), b, this);
	}
			
	protected void onOkClick() {
		dismiss();
	}

	/**
	 * Builds a standalone AlertDialog on the owner activity rather than inside this dialog's
	 * layout, so it opens on top of it, and its own OK button closes only that AlertDialog.
	 */
	private void showStajalisteInfo(JSONArray respArray){
		
		AdptStaInfo staInfoAdapter = new AdptStaInfo(getOwnerActivity(), respArray);
		LayoutInflater li = LayoutInflater.from(getOwnerActivity());
        // The title below is formatted with the name saved at the most recent grid tap.
        View promptsView = li.inflate(R.layout.dlg_sta_info, null);
       	
        ((TextView) promptsView.findViewById(R.id.txtTitle) ).setText(
        		String.format( getOwnerActivity().getString(R.string.dlg_title_sta_info), _imeIzabranogStajalsta));
        
        ListView aListView = (ListView) promptsView.findViewById(R.id.lvStajalisteInfo);
        
        aListView.setAdapter(staInfoAdapter);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getOwnerActivity());
        alertDialogBuilder.setView(promptsView);
        final AlertDialog dlg = alertDialogBuilder.create();
        
        ((Button) promptsView.findViewById(R.id.btnOK)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
        
        dlg.show();
	}

	/**
	 * Prikazuje trenutni status stajalista na server (ukupan br. vozila u voznji, ukupan br. slobodnih vozila)
	 */
	private void showStajalista(JSONArray respArray)
	{
    	// The grand total is built from the two counts: with uk_zauzeti 4 and uk_slobodni 6 the
    	// three fields show 4, 6 and 10.
    	int ukVozila = 0;
    	try {
    		// Element 0 holds only the totals; an empty array throws here and ends in the error
    		// toast, while the grid below is still built, with no cells.
    		JSONObject jsData = respArray.getJSONObject(0);
    		
    		
    		TextView txtUkZauzetih = ((TextView) findViewById(R.id.txtUkZauzetihVozila));
    		ukVozila = jsData.getInt(DlgStajalista.KEY_UK_ZAUZETI);
    		String txtUkZauzetihStr = String.valueOf( jsData.getInt(DlgStajalista.KEY_UK_ZAUZETI) );
        	txtUkZauzetih.setText(txtUkZauzetihStr);
     
        	TextView txtUkSlobodnih = ((TextView) findViewById(R.id.txtUkSlobodnih));
        	ukVozila += jsData.getInt(DlgStajalista.KEY_UK_SLOBODNI);
        	String txtUkSlobodnihStr = String.valueOf( jsData.getInt(DlgStajalista.KEY_UK_SLOBODNI) );
        	txtUkSlobodnih.setText(txtUkSlobodnihStr);
        	
        	TextView txtUkupnoVozila = ((TextView) findViewById(R.id.txtUkupno));
        	String txtUkupnoVozilaStr = String.valueOf(ukVozila);
        	txtUkupnoVozila.setText(txtUkupnoVozilaStr);
        	
		} catch (JSONException e) {
			TaxiToast.showErrToast(getOwnerActivity(), R.string.err_int_json, null);
        	GLog.e(TAG, "Greska pri parsiranju odgovora za status svih vozila, " + e.getMessage() );
		}
    	
    	// Copies elements 1 onward so the totals object never becomes a grid cell; a three-element
    	// reply gives a two-cell grid.
    	JSONArray respArray1 = new JSONArray();
    	try {
    		for(int i = 1 ;i < respArray.length() ; ++i)
    			respArray1.put( respArray.get(i) );
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		AdptStajalista staAdapter = new AdptStajalista(getOwnerActivity(), respArray1);  
        
        GridView aListView = (GridView) findViewById(R.id.lvStajalista); 
        
        aListView.setAdapter(staAdapter);
        
        aListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			 
				int brojIzabranog = -1;
				// Items come from AdptStajalista as JSONObjects; if ime, broj_vozila or broj is
				// missing, the JSONException is printed and the tap has no further effect.
				JSONObject dataHolder = (JSONObject) parent.getAdapter().getItem(position);
				
				try {
					_imeIzabranogStajalsta = dataHolder.getString("ime");
					
					// Cells with zero vehicles only update the stored name and send no request.
					if( dataHolder.getInt("broj_vozila") > 0){
						brojIzabranog = dataHolder.getInt("broj");
						onStajalisteClick(brojIzabranog);
					}
						
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
		
	}
	
	/**
	 * Trazi od servera podatke o izabranom stajalistu (samo ako je vozac logovan)
	 */
	protected void onStajalisteClick(int staSiffra) 
	{	
		if(!_logovan)
			return;
		
		Bundle b = new Bundle();
		b.putInt(DlgSyncProgress.KEY_TIP_ZAHTEVA, DlgSyncProgress.TZ_STAJALISTE_INFO);
		// DlgSyncProgress reads this number with a default of -1 if the key is missing.
		b.putInt(DlgSyncProgress.KEY_STAJALISTE_BROJ, staSiffra);
		// This dialog is again the listener, so the reply returns to onSyncFinished with mode
		// TZ_STAJALISTE_INFO.
		DlgSyncProgress.sendRequest(getOwnerActivity(), b, this);
	}

	@Override
	public void onSyncFinished(int mode, Bundle data, int result) {
		JSONObject jsMsg;
		GHTTPResponse resp;
		
		// The status reply is decoded by hand: an outer object with err_code plus a resp string
		// that itself holds the JSON array. The detail reply below goes through
		// TaxiHTTP.parseResponse instead.
		if (mode == DlgSyncProgress.TZ_STATUS_STAJALISTA)
			if(result == Activity.RESULT_OK)
			{
				String s = data.getString("resp");
				try {
					jsMsg = new JSONObject(s);
					// Any err_code other than GHTTPResponse.ERR_OK shows the no-response toast and
					// leaves the totals and grid empty.
					if(jsMsg.getInt("err_code") != GHTTPResponse.ERR_OK){
						TaxiToast.showShortToast(getOwnerActivity(), R.string.err_login_noresp);
					}
					else
					{	
						try {
							JSONArray jsArr = new JSONArray(jsMsg.getString("resp") );
							showStajalista(jsArr);
						} catch (JSONException e) {
							GLog.e(TAG, "Greska pri obradi podataka sa servera: " + e.getMessage());
							TaxiToast.showShortToast(getOwnerActivity(), R.string.err_int_bad_server_response);
						}
							
					}
				} catch (JSONException e1) {
					// Reached when the outer text is not a JSON object or has no err_code; the
					// parser's message itself becomes the toast.
					TaxiToast.showShortToast(getOwnerActivity(), e1.getMessage() );
					return;
				}
			}
			
		// A result other than RESULT_OK skips both branches and shows nothing. For example, this
		// happens when DlgSyncProgress finishes early with result 0.
		if (mode == DlgSyncProgress.TZ_STAJALISTE_INFO)
			if(result == Activity.RESULT_OK)
			{
				String s = data.getString("resp");
				resp = TaxiHTTP.parseResponse(s); 
				if(!resp.hasError()){
					
					try {
						JSONArray jsArr = new JSONArray(resp.getResponse() );
						// An empty array opens no dialog and gives no message.
						if(jsArr.length() > 0)
							showStajalisteInfo(jsArr);
					} catch (JSONException e) {
						GLog.e(TAG, "Greska pri obradi podataka sa servera: " + e.getMessage());
						TaxiToast.showShortToast(getOwnerActivity(), R.string.err_int_bad_server_response);
					}
				}
				else{
					// The server error code appears in parentheses, followed by its message.
					TaxiToast.showShortToast(getOwnerActivity(), "("+resp.getErrCode()+")"+resp.getErrMessage());
					return;
				}	
			}
	}
	
	private void prepareView(){
		// The layout variant depends on the build. When the application ID equals
		// FlavorFactory.AS_TAXI_PACKAGE_NAME the _as layout is used, and both layouts need every
		// view id this class looks up.
		if (BuildConfig.APPLICATION_ID.contentEquals(FlavorFactory.AS_TAXI_PACKAGE_NAME))
			setContentView(R.layout.dlg_stajalista_as);
		else
			setContentView(R.layout.dlg_stajalista);
	}

	
}
