/*
 * Dialog that ignores back and outside touches and offers two buttons handing off to ActMain:
 * odjaviOdmah and doCheckConnection. On creation it shows the dlg_offline_conn_prekid string
 * followed by the current time, formatted with GLO.ts_format.
 */
package com.nordanix.utaxi;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

public class DlgOffline extends Dialog {
	public static final String TAG = "DlgOffline";

	public DlgOffline(Context aContext) {
		super(aContext);
		// The owner is set only for an ActMain context; onCreate and both buttons use
		// getOwnerActivity, so the dialog needs an ActMain context.
		if (aContext instanceof ActMain)
			setOwnerActivity((ActMain)aContext);
		// Requested in the constructor so it comes before setContentView in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_offline);

		setCanceledOnTouchOutside(false);

		Button btnOdjavi = (Button)findViewById(R.id.btnOdjavi);
		btnOdjavi.setOnClickListener(new Button.OnClickListener() {
			@Override public void onClick(View arg0) {
				((ActMain)getOwnerActivity()).odjaviOdmah();
			}
		});
		Button btnProveriConn = (Button)findViewById(R.id.btnProveriConn);
		btnProveriConn.setOnClickListener(new Button.OnClickListener() {
			@Override public void onClick(View arg0) {
				((ActMain)getOwnerActivity()).doCheckConnection();
			}
		});
		((TextView)findViewById(R.id.txtConnPrekid)).setText(getOwnerActivity().getString(R.string.dlg_offline_conn_prekid) + " " + GLO.ts_format.format(Calendar.getInstance().getTime()));
	}

	@Override public void onBackPressed() {
		return;
	}

}
