/*
 * Runs the login screen of the taxi app. It reads drivers and vehicles from the local SQLite
 * database into two spinners and restores the saved login from preferences. If that login is still
 * valid and vehicles exist, it skips straight to ActMain. Login, sync and password change each put
 * a request type under "tip_zahteva" in a Bundle, pass it to DlgSyncProgress.sendRequest with this
 * activity as listener, and handle the reply in onSyncFinished. Much of the behaviour forks on
 * whether the build's application id equals FlavorFactory.AS_TAXI_PACKAGE_NAME. In that flavor
 * vehicles are filtered by the selected driver and password changes are keyed by driver id;
 * otherwise they are keyed by vehicle id.
 */
package com.nordanix.utaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.SQLException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrirex.glib.GHTTPResponse;
import com.belrirex.glib.GLog;
import com.belrirex.glib.GUtils;
import com.nordanix.utaxi.db.DBHelper;
import com.nordanix.utaxi.db.TBVozaci;
import com.nordanix.utaxi.db.TBVozila;
import com.nordanix.utaxi.flavors.FlavorFactory;
import com.nordanix.utaxi.utils.LoginData;
import com.nordanix.utaxi.utils.TaxiToast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SyncFinishedListener so the activity itself can be passed as the callback of every
 * DlgSyncProgress request it starts.
 */
public class ActLogin extends Activity implements DlgSyncProgress.SyncFinishedListener
{
	private static final String TAG = "ActLogin";
	/**
	 * Both spinners share one item listener; a spinner whose tag equals this string is treated as
	 * the driver spinner, and any other spinner as the vehicle spinner.
	 */
	private static final String TAG_VOZAC = "vozac";
	private Spinner _spVozilo, _spVozac;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Boolean extra for ActMain: true when this screen was skipped because a saved login existed,
	 * false right after a fresh successful login.
	 */
	public static final String KEY_VEC_ULOGOVAN = "vec_logovan";
	/**
	 * Sent to the server as "app_package_name" with each login request; onCreate sets it to the
	 * application id in both flavors.
	 */
	public String _appPackageName = "";
	DBHelper _dbh = null;
	LinearLayout _asTaxiDrivers;
	/**
	 * Dispatches by the spinner's tag rather than by field identity, so the same instance can be
	 * attached to the driver spinner and to every new vehicle adapter.
	 */
	private AdapterView.OnItemSelectedListener _onItemSelChanged = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
			if(TAG_VOZAC.equals(parent.getTag()))
				onVozacSelected();
			else
				onVoziloSelected();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{}
	};

	/**
	 * Credentials shared by selection handling, login and reply handling. Loaded from preferences
	 * in onCreate and overwritten by OnPrijavaClick before the request is sent. It is saved only
	 * on a successful login; on any failure it is reloaded from preferences, which drops the
	 * values that were not saved.
	 */
	private final LoginData _loginData = new LoginData();

	@Override
	protected void onCreate(Bundle inst)
	{
		super.onCreate(inst);
		setContentView(R.layout.act_login);
		GLog.i(TAG, "ActLogin onCreate ..");
		// The database must be initialised before the helper is built, because fillSpinners and
		// onVozacSelected both query through _dbh.
		DBHelper.initSQLiteDB(this);
		_dbh =new DBHelper(this);

		// With readAgain false, the XML defaults are written only for keys that were never set, so
		// user changes are kept.
		PreferenceManager.setDefaultValues(this, GLO.SHARED_PREF_NAME, Context.MODE_MULTI_PROCESS, R.xml.preferences, false);
		_loginData.loadFromPref(this);
		// Order matters: fillSpinners assigns _spVozac, which onVozacSelected reads. In the AS
		// flavor onVozacSelected also builds the vehicle list, so spinnersNotFilled below sees the
		// driver-filtered vehicles.
		fillSpinners();
		onVozacSelected();

		// startMainActivity calls finish(), but the rest of onCreate still runs, so the drawer and
		// buttons are still wired up.
		if(_loginData.isLoged() && !spinnersNotFilled())
			startMainActivity(true);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// The layout may have no drawer; in that case mDrawerToggle stays null, and onPostCreate
		// and onConfigurationChanged check for this.
		if (mDrawerLayout != null)
		{
			mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
					R.drawable.ic_navigation_drawer, R.string.btnPrijava, R.string.app_name) {
				public void onDrawerClosed(View view) {
					super.onDrawerClosed(view);
				}
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
				}
			};

			// Set the drawer toggle as the DrawerListener
			mDrawerLayout.setDrawerListener(mDrawerToggle);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);

			// The drawer is opened as soon as the screen is created.
			mDrawerLayout.openDrawer(Gravity.START);

		}

		Button btnPrijava = (Button) findViewById(R.id.btnPrijava);
		btnPrijava.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				OnPrijavaClick();
			}
		});

		Button btnPodesavanja = (Button) findViewById(R.id.btnPodesvanja);
		btnPodesavanja.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				OnPodeshavanjaClick();
			}
		});

		Button btnSiht = (Button) findViewById(R.id.btnSihronizacija);
		btnSiht.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				OnSihronizacijaClick();
			}
		});

		Button btnStatusStaj = (Button) findViewById(R.id.btnStatusStajalista);
		btnStatusStaj.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				onStatusStajalistaClick();
			}
		});

		Button btnPromeniSif = (Button) findViewById(R.id.btnPromeniSif);
		btnPromeniSif.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onPromeniSifClick();
			}
		});

		_asTaxiDrivers = (LinearLayout) findViewById(R.id.asTaxi_drivers);
		// In the AS flavor this runs after onVozacSelected, so disabling the vehicle spinner here
		// overrides the enabled state set there until the next driver selection event.
		if (FlavorFactory.AS_TAXI_PACKAGE_NAME.contentEquals(BuildConfig.APPLICATION_ID)) {
			_asTaxiDrivers.setVisibility(View.VISIBLE);
			_appPackageName = BuildConfig.APPLICATION_ID;
			_spVozilo.setEnabled(false);
		} else {
			_asTaxiDrivers.setVisibility(View.GONE);
			_appPackageName = BuildConfig.APPLICATION_ID;
		}
	}


	/**
	 * Popunjava spinnere sa sifarnicima vozila i vozaca
	 */
	private void fillSpinners()
	{
		// In the AS flavor only the driver spinner is filled here; the vehicle list depends on the
		// chosen driver and is built in onVozacSelected. It is called again after each successful
		// sync to reload both lists. A JSON or SQL error shows a toast and can leave one spinner
		// filled and the other not.
		try
		{
			TBVozila dbVozila=new TBVozila(_dbh);
			TBVozaci dbVozaci=new TBVozaci(_dbh);
				
			_spVozilo = (Spinner) findViewById(R.id.spVozilo);
			if( !FlavorFactory.AS_TAXI_PACKAGE_NAME.contentEquals(BuildConfig.APPLICATION_ID) ) {
				AdptJSONSimple adptVozila = new AdptJSONSimple(dbVozila.getAllWithTitleForCityTaxi(), this, "titl");
				_spVozilo.setAdapter(adptVozila);
				_spVozilo.setOnItemSelectedListener(_onItemSelChanged);
				// Preselects the entry whose "id" matches the saved vehicle, so a returning user
				// sees the last choice.
				AdptJSONSimple.setSifSpinnerPosition(_spVozilo, "id", _loginData.getIDVozila());
			}
			
			_spVozac = (Spinner) findViewById(R.id.spVozac);
			AdptJSONSimple adptVozaci = new AdptJSONSimple(dbVozaci.getAllWithTitle(), this, "titl");
			_spVozac.setAdapter(adptVozaci);
			_spVozac.setOnItemSelectedListener(_onItemSelChanged);
			AdptJSONSimple.setSifSpinnerPosition(_spVozac, "id", _loginData.getIDVozaca());
		}
		catch(JSONException e)
		{
			GLog.e(TAG, "Greska pri popunjavanju spinera " + e.getMessage());
			TaxiToast.showErrToast(this, R.string.err_int_json, e.getLocalizedMessage());
		}
		catch(SQLException e)
		{
			GLog.e(TAG, "Greska pri popunjavanju spinera " + e.getMessage());
			TaxiToast.showErrToast(this, R.string.err_int_sql, e.getLocalizedMessage());
		}
	}

	/**
	 * Da li je spiner vozila prazan?
	 * @return true ako je prazan
	 */
	protected boolean spinnersNotFilled()
	{
		// Despite its name, only the vehicle spinner is checked; it returns true when that spinner
		// has no entries.
		return (_spVozilo.getCount() <= 0);
	}

	/**
	 * Does real work only in the AS flavor, where it rebuilds the vehicle spinner from the
	 * vehicles linked to the selected driver. In other builds it only logs.
	 */
	protected void onVozacSelected()
	{
	
		GLog.i(TAG, "onVozacSelected");
		TBVozila dbVozila=new TBVozila(_dbh);

		if(FlavorFactory.AS_TAXI_PACKAGE_NAME.contentEquals(BuildConfig.APPLICATION_ID) ) {

			if (_spVozac.getCount()>0){

				JSONObject selVozac = (JSONObject) _spVozac.getSelectedItem();
				if (selVozac != null) {
					int idVozaca = 0;
					try {
						idVozaca = selVozac.getInt("id");
						// The driver's numeric id is passed as a string; a driver with no linked
						// vehicles gives an empty adapter.
						AdptJSONSimple adptV = new AdptJSONSimple(dbVozila.getAllWithTitle(String.valueOf(idVozaca)), this, "titl");
						_spVozilo.setAdapter(adptV);
						_spVozilo.setOnItemSelectedListener(_onItemSelChanged);

						// An empty vehicle list disables the spinner and shows the "no linked
						// vehicles" toast, so the user cannot pick a vehicle.
						_spVozilo.setEnabled(_spVozilo.getCount()>0);
						if (_spVozilo.getCount() <= 0)
							TaxiToast.showShortToast(this, R.string.err_nema_vezanih_vozila);

					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Runs even after a JSON error, restoring the saved vehicle selection in
					// whichever adapter is now set.
					AdptJSONSimple.setSifSpinnerPosition(_spVozilo, "id", _loginData.getIDVozila());
				}
			}else{
				// Reached when the driver list is empty. If the server URL is empty, a toast asks
				// the user to set it first, and then a second toast says the database is empty.
				GLog.w(TAG, "bar jedan spiner je prazan, uradi sihronizaciju!");
				if (GLO.getServerURL(this).isEmpty()) {
					GLog.w(TAG, "Prvo podesi server URL!");
					TaxiToast.showShortToast(this, R.string.err_no_server_url);
				}
				TaxiToast.showShortToast(this, R.string.err_db_empty);
			}
		}
	}

	/**
	 * Decides whether the password field is needed. It stays visible unless a saved password
	 * exists and the selected vehicle and driver ids both equal the saved ones. Any exception
	 * while comparing is logged and leaves the field visible. OnPrijavaClick later reads this
	 * visibility to choose which credentials to send.
	 */
	protected void onVoziloSelected()
	{
		GLog.i(TAG, "selectionChanged");
		// With no vehicles there is nothing to log into, so the user is told to sync (and to set a
		// server URL if it is empty) and the field is left unchanged.
		if(spinnersNotFilled())
		{
			GLog.w(TAG, "bar jedan spiner je prazan, uradi sihronizaciju!");
			if (GLO.getServerURL(this).isEmpty()) {
				GLog.w(TAG, "Prvo podesi server URL!");
				TaxiToast.showShortToast(this, R.string.err_no_server_url);
			}
			TaxiToast.showShortToast(this, R.string.err_db_empty);
			return;
		}
		EditText txtSif = (EditText) findViewById(R.id.txtSifra);
		txtSif.setVisibility(View.VISIBLE);

		// ako je uneta sifra i vozilo je iz baze isto, onda za ovo
		// vozilo ne traze sifru
		try
		{
			if(!_loginData.getSifra().isEmpty())
			{
				if(((JSONObject)_spVozilo.getSelectedItem()).getString("id").equals(_loginData.getIDVozila())
						&& ((JSONObject)_spVozac.getSelectedItem()).getString("id").equals(_loginData.getIDVozaca()))
					txtSif.setVisibility(View.GONE);
			}
		}
		catch(Exception e)
		{
			GLog.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Builds the change-password dialog. In the AS flavor the title and the request id both come
	 * from the selected driver's "id". Otherwise the title shows the vehicle's "interni_broj" and
	 * the request uses its "id". With no selection, or a JSON error, an error toast is shown and
	 * no dialog opens.
	 */
	protected void onPromeniSifClick()
	{
		View dView = LayoutInflater.from(this).inflate(R.layout.dlg_sifra, null);
		final EditText txtSif = (EditText) dView.findViewById(R.id.txtSifra);
		final EditText txtSifNova = (EditText) dView.findViewById(R.id.txtSifNova);
		final EditText txtSifNovaPonovo = (EditText) dView.findViewById(R.id.txtSifNovaPonovo);
		
		String title = getString(R.string.dlg_sif_title) + " ";
		JSONObject joV = (JSONObject)_spVozilo.getSelectedItem();
		// Final so the positive-button listener can capture it; every path that leaves it
		// unassigned returns first.
		final int id;
		if (FlavorFactory.AS_TAXI_PACKAGE_NAME.contentEquals(BuildConfig.APPLICATION_ID) ) {
			joV = (JSONObject) _spVozac.getSelectedItem();
			if (joV == null) {
				TaxiToast.showErrToast(this, R.string.err_login_nema_vozilo, "");
				return;
			}
			else {
				try {
					title += joV.getInt("id");
					id = joV.getInt("id");
				} catch (JSONException e) {
					GLog.e(TAG, " " + e.getLocalizedMessage());
					TaxiToast.showErrToast(this, R.string.err_int_json, e.getMessage());
					return;
				}
			}
		}
		else {
			if (joV == null) {
				TaxiToast.showErrToast(this, R.string.err_login_nema_vozilo, "");
				return;
			}
			try {
				title += joV.getString("interni_broj");
				id = joV.getInt("id");
			} catch (JSONException e) {
				GLog.e(TAG, " " + e.getLocalizedMessage());
				TaxiToast.showErrToast(this, R.string.err_int_json, e.getMessage());
				return;
			}
		}
		
		// The three fields are read only when the user confirms, so their contents at that moment
		// are passed to doPromeniSifru.
		AlertDialog.Builder dlgBldr = new AlertDialog.Builder(this);
		dlgBldr.setView(dView)
			.setTitle(title)
			.setPositiveButton(getString(R.string.btnPromeniSif), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					doPromeniSifru(txtSif.getText().toString(), 
							txtSifNova.getText().toString(), 
							txtSifNovaPonovo.getText().toString(),
							id);
				}
			})
			.setNegativeButton(getString(R.string.btnOdustani), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});
		
		AlertDialog alDlg = dlgBldr.create();
		alDlg.show();
	}
	
	/**
	 * Checks run in this order: new password length between 5 and 10, then it must parse as a
	 * long, then the repeat must match. For example, "1234" fails on length, "12a45" fails
	 * parsing, and "12345" passes; a leading sign such as "-1234" also parses. The old password is
	 * not checked locally.
	 */
	protected void doPromeniSifru(String sifStara, String sifNova, String sifNovaPonovo, int id)
	{
		if(sifNova == null || sifNova.length() < 5 || sifNova.length() > 10)
		{
			TaxiToast.showErrToast(this, R.string.err_sif_premala, null);
			return;
		}
		
		try
		{
			Long.parseLong(sifNova);
		}
		catch(NumberFormatException ex)
		{
			TaxiToast.showErrToast(this, R.string.err_sif_nisuBrojevi, null);
			return;
		}
		
		if(!sifNova.equals(sifNovaPonovo))
		{
			TaxiToast.showErrToast(this, R.string.err_sif_nova_ponovo, null);
			return;
		}
		
		Bundle result = new Bundle();
		result.putInt("tip_zahteva", DlgSyncProgress.TZ_SIF_PROMENA);
		// The server is told which kind of id this is through the key name: driver in the AS
		// flavor, vehicle otherwise.
		if (FlavorFactory.AS_TAXI_PACKAGE_NAME.contentEquals(BuildConfig.APPLICATION_ID) )
			result.putString("id_vozaca", String.valueOf(id));
		else
			result.putString("id_vozila", String.valueOf(id));
		// Both old and new passwords go through GUtils.md5 before being sent, matching how the
		// login password is sent.
		result.putString("log_sif", GUtils.md5(sifStara));
		result.putString("sif_nova", GUtils.md5(sifNova));
		
		DlgSyncProgress.sendRequest(this, result, this);
	}

	/**
	 * Poziva se posle onCreate; sinhronizuje stanje drawer toggle-a
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		// Syncs the toggle after state restoration, so the drawer indicator matches whether the
		// drawer is open.
		super.onPostCreate(savedInstanceState);

		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (mDrawerLayout != null)
		{
			mDrawerToggle.syncState();
		}
	}

	/**
	 * Kad se promeni konfiguracija, prosledi to i u Toggle
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (mDrawerLayout != null)
		{
			// Pass any configuration change to the drawer toggles
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * Each checkbox maps to one optional part of the sync; confirming with "yes" passes their
	 * states to startujSihronizaciju.
	 */
	protected void OnSihronizacijaClick()
	{
		View dlgView = LayoutInflater.from(this).inflate(R.layout.dlg_sihronizacija, null);

		// pronadji kotrole za sinhronizaciju u dlgu
		final CheckBox chbSihUlice = (CheckBox) dlgView.findViewById(R.id.chbSihSoundUlice);
		final CheckBox chbSihBrojevi = (CheckBox) dlgView.findViewById(R.id.chbSihSoundBrojevi);
		final CheckBox chbSihRute = (CheckBox) dlgView.findViewById(R.id.chbSihRuteFile);

		AlertDialog.Builder dlgBldr = new AlertDialog.Builder(this);
		dlgBldr.setView(dlgView)
			.setTitle(getString(R.string.title_sih_dlg))
			.setPositiveButton(getString(R.string.btnDa), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					startujSihronizaciju(chbSihUlice.isChecked(), chbSihBrojevi.isChecked(), chbSihRute.isChecked());
				}
			})
			.setNegativeButton(getString(R.string.btnNe), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});

		AlertDialog alDlg = dlgBldr.create();
		alDlg.show();
	}

	/**
	 * Pokrece HTTP zahtev za sihronizaciju
	 * @param syncUlice da li se sinhronizuje sound ulica
	 * @param syncBrojevi da li se sinhronizuje sound brojeva
	 * @param syncRute da li se sinhronizuju fajlovi ruta
	 */
	protected void startujSihronizaciju(boolean syncUlice, boolean syncBrojevi, boolean syncRute)
	{
		// Also called from onSyncFinished with all flags false, when the server reports a sync
		// version mismatch during login.
		Bundle params = new Bundle();
		params.putInt("tip_zahteva", DlgSyncProgress.TZ_SIHRONIZACIJA);
		params.putBoolean("sync_snd", syncUlice);
		params.putBoolean("sync_snd_brojevi", syncBrojevi);
		params.putBoolean("sync_rute_files", syncRute);

		DlgSyncProgress.sendRequest(this, params, this);
	}

	/**
	 * Finishing this activity removes the login screen from the back stack, so Back from the main
	 * screen does not return here.
	 */
	protected void startMainActivity(boolean vecLogovan)
	{
		Intent showMain = new Intent(this, ActMain.class);
		showMain.setAction("acT_login");
		showMain.putExtra(KEY_VEC_ULOGOVAN, vecLogovan);
		startActivity(showMain);
		finish();
	}

	protected void OnPodeshavanjaClick()
	{
		Intent i = new Intent(this, ActPref.class);
		startActivity(i);
	}

	/**
	 * Salje zahtev serveru da vidi da li je OK da se vozilo
	 * uloguje. Ako jeste ok, korisnik se uloguje i server vraca 
	 * id vozaca tog vozila
	 */
	protected void OnPrijavaClick()
	{
		// da li je bar ista nadjeno u spinneru?
		if(_spVozilo.getSelectedItem() == null)
		{
			TaxiToast.showErrToast(this, R.string.err_no_vozilo, "");
			return;
		}
		if(_spVozac.getSelectedItem() == null)
		{
			TaxiToast.showErrToast(this, R.string.err_login_nema_vozilo, "");
			return;
		}

		JSONObject selVozilo = (JSONObject)_spVozilo.getSelectedItem();
		JSONObject selVozac = (JSONObject)_spVozac.getSelectedItem();
		String vozilo_id="", vozac_id="";
		// On a JSON error a toast is shown, but the login still goes ahead with empty ids.
		try {
			vozilo_id = selVozilo.getString("id");
			vozac_id = selVozac.getString("id");
		} catch (JSONException e1) {
			TaxiToast.showErrToast(this, R.string.err_int_json, e1.getMessage());

		}

		Bundle params = new Bundle();

		TextView txtSif = (TextView) findViewById(R.id.txtSifra);
		// Visible field: the typed password goes through md5, is stored in _loginData as a new
		// login for the selected vehicle, and is sent with the selected ids. Hidden field: the
		// saved credentials are sent. They equal the selected ids, because onVoziloSelected hides
		// the field only on a match.
		if(txtSif.getVisibility() == View.VISIBLE)
		{
			String sif = txtSif.getText().toString();
			sif = GUtils.md5(sif);
			_loginData.setNewLogin(vozilo_id, sif);
			params.putString("log_sif", sif);
			params.putString("id_vozila", vozilo_id);
			params.putString("id_vozaca", vozac_id);
		}
		else
		{
			// ubaci u params bundle sifru onu od svog vozila koja vec traje
			params.putString("id_vozila", _loginData.getIDVozila());
			params.putString("log_sif", _loginData.getSifra());
			params.putString("id_vozaca", _loginData.getIDVozaca());
		}

		// Stored before the reply arrives; if login fails, loading from preferences in
		// onSyncFinished replaces it.
		_loginData.setInfo(selVozilo);
		params.putString("app_package_name", _appPackageName);
		params.putString("ip_address", GLO.getIPAddress(true));
		params.putInt("tip_zahteva", DlgSyncProgress.TZ_LOGIN);
		// The client's sync version is sent so the server can reject a stale database (error code
		// 5 in onSyncFinished).
		params.putInt("sync_verzija", GLO.getSyncVerzija(this));


		DlgSyncProgress.sendRequest(this, params, this);
	}

	public void onStatusStajalistaClick()
	{
		Bundle args  = new Bundle();
		// Opens the stop status dialog in not-logged-in mode.
		args.putBoolean("logovan", false);

		DlgStajalista dlgStaj = new DlgStajalista(this, args);
		dlgStaj.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlgStaj.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Implementacija interfejsa SyncFinishedListener.onSyncFinished
	 */
	@Override
	public void onSyncFinished(int tipZahteva, Bundle result, int resCode)
	{

		// Only three success codes reload the spinners from the fresh database. Cancel shows its
		// own toast, and any other code shows a generic sync error.
		if(tipZahteva == DlgSyncProgress.TZ_SIHRONIZACIJA) // sinhronizacija
		{
			if(resCode == TaxiHTTP.SYNC_OK)
			{
				fillSpinners();
				TaxiToast.showShortToast(this, R.string.msg_sync_ok);
			}
			else if(resCode == TaxiHTTP.SYNC_OK_SND_OK)
			{
				fillSpinners();
				TaxiToast.showShortToast(this, R.string.msg_sync_ok_snd_ok);
			}
			else if(resCode == TaxiHTTP.SYNC_OK_SND_ERR)
			{
				fillSpinners();
				TaxiToast.showShortToast(this, R.string.msg_sync_ok_snd_err);
			}
			else if(resCode == TaxiHTTP.SYNC_CANCEL)
			{
				TaxiToast.showShortToast(this, R.string.msg_sync_canceled);
			}
			else
				TaxiToast.showErrToast(this, R.string.msg_sync_error, null);
		}
		else if(tipZahteva == DlgSyncProgress.TZ_SIF_PROMENA) // promena sifre
		{
			// A non-OK result code or a missing "resp" key falls through silently, with no message
			// to the user.
			if(resCode == Activity.RESULT_OK && result != null && result.containsKey("resp"))
			{
				GHTTPResponse resp = TaxiHTTP.parseResponse(result.getString("resp"));

				if(resp.hasError())
					TaxiToast.showErrToast(this, getString(R.string.err_sif_promena));
				else
				{
					try
					{
						// The reply is numeric: 0 means changed, -1 means a wrong old password,
						// and any other number is ignored. A reply that is not a number is only
						// logged.
						int iResp = Integer.parseInt(resp.getResponse());
						if(iResp == 0)
						{
							TaxiToast.showShortToast(this, R.string.msg_sif_promenjena);
							_loginData.resetLoginData(this);
							// Rechecks the password field against the reset login data, so the
							// next login asks for the password as needed.
							onVoziloSelected();
						}
						else if(iResp == -1)
							TaxiToast.showErrToast(this, getString(R.string.err_sif_promena_badsif));
					}
					catch(NumberFormatException ex)
					{
						GLog.i(TAG, ex.getMessage());
					}
				}
			}
		}
		else if(tipZahteva == DlgSyncProgress.TZ_LOGIN) // prijava
		{
			// Login succeeds only when the server reply has no error and its JSON has a missing or
			// null "err". Then the returned driver id is stored and saved.
			String resMsg = "";
			boolean uspanLogin = false;
			if(resCode == Activity.RESULT_OK && result != null && result.containsKey("resp"))
			{
				final GHTTPResponse resp = new GHTTPResponse();
				resp.setJSONStr(result.getString("resp"));

				if(resp.hasError())
				{
					resMsg = resp.getErrMessage() + "\n\n";
					resMsg += getString(R.string.err_login_noresp);
				}
				else
				{
					try
					{
						JSONObject jo = new JSONObject(resp.getResponse());
						// JSONObject.isNull is true both for a missing "err" key and for an
						// explicit JSON null.
						if(jo.isNull("err"))
						{
							_loginData.setIdVozaca(jo.getString("id_vozaca"));
							uspanLogin = true;
						}
						else
						{
							int kod = jo.getInt("err");
							if(kod == 1) // pogresna sifra
							{
								resMsg = getString(R.string.err_login_sifra);
								((EditText) findViewById(R.id.txtSifra)).setVisibility(View.VISIBLE);
							}
							else if(kod == 2) // vec logovan!
								resMsg = getString(R.string.err_login_2xvozilo);
							else if(kod == 3)
								resMsg = getString(R.string.err_login_2xvozac);
							else if(kod == 4)
							{
								// Fills the penalty range into the message. For example, od
								// "10:00" and do "12:00" give " 10:00-12:00".
								resMsg = String.format(getString(R.string.err_login_kazna)
										, " " + jo.getString("od") + "-"
										+ jo.getString("do"));
							}
							else if(kod == 5)
							{
								// A sync version mismatch reloads the saved login, starts a full
								// sync without sounds or route files, and returns before the error
								// dialog.
								_loginData.loadFromPref(this);
								TaxiToast.showShortToast(this, R.string.err_sync_verzija);
								GLog.w(TAG, "Greska pri logovanju, pogresna sync verzija ");
								startujSihronizaciju(false, false, false);
								return;							
							}
						}
					}
					catch(JSONException ex)
					{
						resMsg = ex.getMessage();
					}
				}
			}

			// An error code outside 1–5 leaves resMsg empty, so the error dialog shows only its
			// title text.
			if(uspanLogin)
			{
				_loginData.saveLogin(this);
				startMainActivity(false);
			}
			else
			{
				// Reloading from preferences drops the unsaved password and info set by
				// OnPrijavaClick.
				_loginData.loadFromPref(this);
				TaxiToast.showErrDlg(this, R.string.err_login, resMsg);
				GLog.e(TAG, "Greska pri logovanju: " + resMsg);
			}
		}
	}


}
