/*
 * Lets the user pick a from/to date-time range and asks the server for statistics rows of one
 * id_vozaca over that range. Each chosen date is kept as a Date in the tag of its button, and the
 * button text shows it through GLO.reportTimeFormat. onPrikaziClick reads both tags, formats them
 * with GLO.ts_format and sends a TZ_VOZAC_STATISTIKA request through DlgSyncProgress. The reply
 * returns in onSyncFinished, which fills the list and sums br_voznji, distanca and iznos into the
 * total line. The 'to' date starts at the current time, and the 'from' date starts at the last
 * stored login time when one exists.
 */
package com.nordanix.utaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belrirex.glib.GHTTPResponse;
import com.belrirex.glib.GLog;
import com.nordanix.utaxi.utils.LoginData;
import com.nordanix.utaxi.utils.TaxiToast;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener only for its own statistics request; any other mode is ignored in
 * onSyncFinished.
 */
public class DlgStatistika extends Dialog implements DlgSyncProgress.SyncFinishedListener {

	public static final String KEY_ID_VOZACA = "id_vozaca";
	private final Bundle _bundle;
	private Button _btnOd, _btnDo;
	/**
	 * Stays -1 when the bundle has no KEY_ID_VOZACA, and is sent to the server in that form.
	 */
	private int _idVozaca = -1;
	/**
	 * Shows a loading text while the request runs. Afterwards it shows the totals or an
	 * empty-result message, or it stays blank after an error.
	 */
	private TextView _tvTotal;
	public static final String TAG = "DlgStatistika";

	public DlgStatistika(ActMain ownerAcc, Bundle b) {
		super(ownerAcc);
		_bundle = b;
		setOwnerActivity(ownerAcc);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_statistika);

		_idVozaca = _bundle.getInt(KEY_ID_VOZACA, -1);
		_tvTotal = ((TextView) findViewById(R.id.txtDataVozacTotal) );

        findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onOkClick();
			}
		});
        _btnOd = ((Button) findViewById(R.id.btnOd));
        _btnOd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) { showDateDialog(true, v);}});
        
        _btnDo = ((Button) findViewById(R.id.btnDo));
        _btnDo.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) { showDateDialog(false, v);}});
        
        // Inicijalizuj datum 'Do'
        Calendar dt = Calendar.getInstance();
        // Both setDate calls must come after the button lookups above, since setDate writes text
        // and tag into _btnOd and _btnDo.
        setDate(dt.getTime(), false);
        
        // Inicijalizuj datum 'Od'
        dt = Calendar.getInstance();
        // A value of -1 means no login time is stored. In that case both ends of the range start
        // at about the current moment.
        long t = LoginData.getLastLoginTime(getOwnerActivity());
        if(t > -1)
        	dt.setTimeInMillis(t);
        setDate(dt.getTime(), true);
        
        ((Button) findViewById(R.id.btnPrikazi)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {onPrikaziClick();
			}});
	}
	
	protected void onPrikaziClick() {
		
		Date dtOd = null;
		// setDate fills both tags in onCreate, so they are normally present; the null checks stop
		// a press from sending a request without a full range.
		if (_btnOd.getTag() != null)
		{
			dtOd = (Date) _btnOd.getTag();
		}
		
		Date dtDo = null;
		if (_btnDo.getTag() != null)
		{
			dtDo = (Date) _btnDo.getTag();
		}
		if(dtOd == null || dtDo == null)
			return;
		
		// Built from the button labels rather than the Date values, so it repeats the
		// reportTimeFormat text the user sees.
		String msgStr = "Ucitavam podatke za vozaca " + _idVozaca + ", za period " + _btnOd.getText().toString() + " - " + _btnDo.getText().toString() + "..";
		_tvTotal.setText(msgStr);
		
		Bundle b = new Bundle();
		b.putInt(DlgSyncProgress.KEY_TIP_ZAHTEVA, DlgSyncProgress.TZ_VOZAC_STATISTIKA);
		b.putInt(KEY_ID_VOZACA, _idVozaca);
		// The server receives both ends formatted with GLO.ts_format, separately from the display
		// format used on the buttons.
		b.putString(DlgSyncProgress.KEY_PERIOD_OD, GLO.ts_format.format(dtOd));
		b.putString(DlgSyncProgress.KEY_PERIOD_DO, GLO.ts_format.format(dtDo));
		DlgSyncProgress.sendRequest(getOwnerActivity(), b, this);
	}

	protected void onOkClick() {
		dismiss();
	}
	
	/**
	 * Opens a date and time picker preset from the pressed button's tag, or from the current time
	 * if the tag is empty. Only the positive button writes the choice back, through onDateChanged
	 * with the same od flag.
	 */
	protected void showDateDialog(final boolean od, View source) {
		LayoutInflater li = (LayoutInflater) getOwnerActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       	View popupViev = li.inflate(R.layout.popup_date, (ViewGroup) findViewById(R.id.popup) );
               	
		Calendar dt = Calendar.getInstance();
		
		if (source.getTag() != null)
		   dt.setTime( (Date) source.getTag() );
		
		final DatePicker dp = (DatePicker) popupViev.findViewById(R.id.dpDate);
		final TimePicker tp = (TimePicker) popupViev.findViewById(R.id.tpTime);
		tp.setIs24HourView(true);
		dp.updateDate(dt.get(Calendar.YEAR), dt.get(Calendar.MONTH), dt.get(Calendar.DAY_OF_MONTH));
		tp.setCurrentHour(dt.get(Calendar.HOUR_OF_DAY));
		tp.setCurrentMinute(dt.get(Calendar.MINUTE));
		
		// Keeps the child views of both pickers from taking focus.
		dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS); 
		tp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS); 

		AlertDialog alert =  new AlertDialog.Builder(getOwnerActivity())
		    .setView(popupViev)
		    .setTitle(getOwnerActivity().getString(R.string.dlg_title_izbor_vreme) )
		    .setPositiveButton( getOwnerActivity().getString(R.string.btnPrihvati), new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {
		    	
		    		onDateChanged(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), tp.getCurrentHour(), tp.getCurrentMinute(), od);
		    		dialog.dismiss();
		    	}
			})
			.setNegativeButton( getOwnerActivity().getString(R.string.btnOdustani), new DialogInterface.OnClickListener() {
		     	public void onClick(DialogInterface dialog, int whichButton) {
		     		dialog.dismiss();
		             }
		     })
		     .create();
		
		alert.show();
	}

	protected void onDateChanged(int year, int month, int dayOfMonth, int currentHour, int currentMinute, boolean od) {
		Calendar c = Calendar.getInstance();
        // DatePicker months and Calendar.set months are both zero-based, so the month passes
        // through unchanged. Seconds are set to 0, so picking 14:30 gives 14:30:00.
        c.set(year, month, dayOfMonth, currentHour, currentMinute, 0);
        setDate(c.getTime(), od);
	}

	protected void setDate(Date dt, boolean od) {
		// Keeps the label and the stored Date in step; the tag is what onPrikaziClick and
		// showDateDialog read back.
		String s = GLO.reportTimeFormat.format(dt);
		if(od){
			_btnOd.setText(s);
			_btnOd.setTag(dt);
		}
		else{
			_btnDo.setText(s);
			_btnDo.setTag(dt);
		}
	}

	@Override
	public void onSyncFinished(int mode, Bundle data, int result) {
		JSONArray jsArr;
		if (mode == DlgSyncProgress.TZ_VOZAC_STATISTIKA)
			if(result == Activity.RESULT_OK)
			{
				// Clears the loading text before any outcome, so on an error toast the line stays
				// blank.
				_tvTotal.setText("");
				String s = data.getString("resp");
				GHTTPResponse resp = TaxiHTTP.parseResponse(s); 
				if(!resp.hasError()){
					
					try {
						jsArr = new JSONArray(resp.getResponse() );
						// Totals are summed over the same rows the list shows. Two rows with
						// br_voznji 3 and 5 give 8 rides; distanca adds as long and iznos as
						// double.
						if(jsArr.length() > 0){
							AdptVozacStatistika staInfoAdapter = new AdptVozacStatistika(getOwnerActivity(), jsArr);		        
					        ListView aListView = (ListView) findViewById(R.id.lvDataVozac);
					        aListView.setAdapter(staInfoAdapter);
					        
					        long brVoznji = 0;
							long distanca = 0;
							double iznos = 0.0;
					        
							for(int i =0 ; i < jsArr.length(); ++i ){
								JSONObject jsItem = jsArr.getJSONObject(i);
								brVoznji += jsItem.getLong("br_voznji");
								distanca += jsItem.getLong("distanca");
								iznos += jsItem.getDouble("iznos");
								
							}
							_tvTotal.setText("Ukupno voznji: " + brVoznji + ", predjena distanca " + distanca + "km, iznos: " + iznos);
						}
						else{
							// An empty array leaves the previous adapter in the list and only
							// changes the total line.
							_tvTotal.setText("Nema podataka za izabrani period!");
						}
					} catch (JSONException e) {
						GLog.e(TAG, "Greska pri obradi podataka sa servera: " + e.getMessage());
						TaxiToast.showShortToast(getOwnerActivity(), R.string.err_int_bad_server_response);
					}
				}
				else{
					// Only the POST IOException code gets the no-response message; every other
					// error code shows one fixed generic text.
					if (resp.getErrCode() == GHTTPResponse.ERR_POSTExecute_IOException)
						TaxiToast.showShortToast(getOwnerActivity(), R.string.err_login_noresp);
					else
						TaxiToast.showShortToast(getOwnerActivity(), "Nesto drugo");
					return;
	        	}
					
			}
	}

}
