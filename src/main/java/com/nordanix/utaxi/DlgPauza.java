/*
 * Dialog whose button uses startService to send SignalService the CMD_PAUZA command with
 * "pauza_kraj" set to 1. It ignores back and outside touches and shows whatever text the caller
 * passes to showTick.
 */
package com.nordanix.utaxi;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nordanix.utaxi.signal_service.SignalService;

public class DlgPauza extends Dialog{
	 public static final String TAG = "DlgPauza";
	 private TextView _tvTimeout;

	public DlgPauza(Context context) {
		super(context);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.dlg_pauza);

		setCanceledOnTouchOutside(false);
	
		Button btnZavrsiPauzu = (Button)findViewById(R.id.btnZavrsiPauzu);
		btnZavrsiPauzu.setOnClickListener(new Button.OnClickListener() {
            @Override public void onClick(View arg0) {
                onZavrsioPauzu();
            }
        });


		_tvTimeout = (TextView)findViewById(R.id.txtPazuaTimeout);
	}
	
	/**
	 * Only sends the command; the dialog is not dismissed here.
	 */
	protected void onZavrsioPauzu() {
		Intent i = new Intent(getContext(), SignalService.class);
		i.putExtra(SignalService.KEY_COMMAND, SignalService.CMD_PAUZA);
		i.putExtra("pauza_kraj", 1);
		getContext().startService(i);
	}
	
	@Override public void onBackPressed() {
		return;
	}
	
	/**
	 * Writes into the view found in onCreate, so a call before the dialog is first created throws
	 * NullPointerException.
	 */
	public void showTick(String aTime) {
		_tvTimeout.setText(aTime);
 	}

}
