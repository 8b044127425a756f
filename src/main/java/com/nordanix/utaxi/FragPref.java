/*
 * Settings screen that keeps its preferences in the shared file that GLO's getters also read, and
 * adds behaviour to a few entries: back, log viewer, app version with a store link, server URL
 * summary and taximeter type. Choosing taximeter type 1 starts a Bluetooth flow instead of saving
 * directly. The change is refused, the user may be asked to enable Bluetooth, and then picks a
 * device in BtDeviceListActivity. onActivityResult finally stores the selection and the device
 * MAC, using indexInList to carry the chosen index from the change listener.
 */
package com.nordanix.utaxi;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.belrirex.glib.GLog;
import com.nordanix.utaxi.utils.BtDeviceListActivity;
import com.nordanix.utaxi.utils.BtHelper;
import com.nordanix.utaxi.utils.TaxiToast;

/**
 * Fragment sa podesavanjima aplikacije
 */
public class FragPref extends PreferenceFragment
{
    private static final String TAG = "FragPref";
    /**
     * Static, so the index chosen in the change listener is still available when onActivityResult
     * runs after the device picker returns.
     */
    private static int indexInList;
    private static final int REQUEST_CONNECT_DEVICE = 203;
    private static final int REQUEST_ENABLE_BT = 202;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        PreferenceManager pm = getPreferenceManager();
        // Name and multi-process mode must be set before addPreferencesFromResource. That way the
        // entries read and write the same file as GLO.getServerURL, GLO.getTaximeterType and
        // GLO.getBtDeviceAdress.
        pm.setSharedPreferencesName(GLO.SHARED_PREF_NAME);
        pm.setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);
        addPreferencesFromResource(R.xml.preferences);

        // The keys passed to findPreference must match those declared in R.xml.preferences.
        Preference btnNazad = findPreference("btnNazad");
        btnNazad.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                getActivity().finish(); // Zatvori aktivnost
                return false;
            }
        });
        Preference btnLog = findPreference("btnLog");
        btnLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent intLog = new Intent(getActivity(), ActLog.class);
                getActivity().startActivity(intLog);
                return false;
            }
        });
        // Updejtuje verziju, i kada se klikne na samu preferencu otvara google play stranicu aplikacije.
        final String appPackageName = getActivity().getPackageName();
        Preference versionPreference = findPreference("app_version");
        String version;

        PackageInfo packageInfo;
        try
        {
            // On NameNotFoundException the exception is only logged and the version summary is
            // left unset.
            packageInfo = getActivity().getPackageManager().getPackageInfo(appPackageName, 0);
            version = packageInfo.versionName;
            versionPreference.setSummary(version);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        versionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference arg0)
            {
                try
                {
                    // The market: scheme opens the app's page in a store app. If no app handles
                    // it, the exception is only logged.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appPackageName)));
                }
                catch (ActivityNotFoundException e)
                {
                    e.printStackTrace();
                }
                return false;
            }
        });


        final EditTextPreference urlPreference = (EditTextPreference) findPreference("pref_url");
        // Shows the stored URL at once. The listener below keeps the summary in step with each new
        // value.
        urlPreference.setSummary(urlPreference.getText());
        urlPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                preference.setSummary(newValue.toString());
                GLog.i(TAG, "Url changed in Preference");
                // Returning true lets the new URL be persisted.
                return true;
            }
        });
        
        final Preference typesPreference = findPreference("pref_taximeter_types");
        typesPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                ListPreference listPreference = (ListPreference) preference;
                // parsiraj string koji predstavlja vrednost da bi se dobio index liste za ListPreference sa TaximetarTyps
                try
                {
                    // List values are index strings, so "1" gives indexInList 1. An unparsable
                    // value keeps whatever index was set before.
                    indexInList = Integer.parseInt(newValue.toString());
                    GLog.i(TAG, " taximetar type selected : " + indexInList);
                }
                catch (NumberFormatException e)
                {
                    GLog.i(TAG, "cannot parse string to int");
                }
                // Type 1 takes the Bluetooth path. Every branch there returns false, so the value
                // is not saved here but later in onActivityResult.
                if (indexInList == 1)
                {
                    BtHelper helper = new BtHelper();
                    // A result of -1 aborts the change. A result of -2 asks the system to turn
                    // Bluetooth on, and the REQUEST_ENABLE_BT result then opens the device list.
                    if (helper.checkBtEnabled() == -1)
                        return false;
                    else if ( helper.checkBtEnabled() == -2)
                    {
                       Intent requestBt = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                       startActivityForResult(requestBt, REQUEST_ENABLE_BT);
                       return false;
                    }
                    else
                    {
                        Intent requesConnect = new Intent(getActivity(), BtDeviceListActivity.class);
                        startActivityForResult(requesConnect, REQUEST_CONNECT_DEVICE);
                        return false;
                    }
                }
                else
                {
                    // prikazi sledecu listu.
                    ListPreference connectionListPreference = (ListPreference)findPreference("pref_taximeter_connection_types");
                    // The same index selects the connection-type entry, so both lists must be
                    // ordered alike. For example, type 0 selects entry 0 in each.
                    listPreference.setSummary(listPreference.getEntries()[indexInList].toString());
                    connectionListPreference.setValueIndex(indexInList);

                }
                return true;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the two request codes this fragment starts are handled; any other code falls
        // through unchanged.
        switch (requestCode)
        {
            case REQUEST_CONNECT_DEVICE:
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    Bundle extras = data.getExtras();
                    String address = extras.getString(BtDeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    String name = extras.getString(BtDeviceListActivity.EXTRA_DEVICE_NAME);

                    // setuj se ussummary polja taximetar type
                    ListPreference listPreference = (ListPreference)findPreference("pref_taximeter_types");
                    // Stores the Bluetooth type now, because the change listener refused it while
                    // waiting for a device.
                    listPreference.setValueIndex(indexInList);
                    listPreference.setSummary(listPreference.getEntries()[indexInList].toString());

                    // setuj sumari polja connectin type
                    ListPreference connectionListPreference = (ListPreference)findPreference("pref_taximeter_connection_types");
                    connectionListPreference.setValueIndex(indexInList);
                    // The connection summary is the entry text followed by a space and the chosen
                    // device name.
                    connectionListPreference.setSummary(connectionListPreference.getEntries()[indexInList].toString() + " " + name);
                    // sacuvaj MAC adresu bluetooth uredjaja u podesavanjima
                    SharedPreferences prefs = getActivity().getSharedPreferences(GLO.SHARED_PREF_NAME, Context.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("pref_taximeter_bt_mac", address);
                    edit.apply();
                    TaxiToast.showShortToast(getActivity(), address);
                    
                }
                else
                    TaxiToast.showShortToast(getActivity(),R.string.msg_bt_err);
                
                break;
            }
            case REQUEST_ENABLE_BT:
            {
                // Opens the device list once the enable request returns, so the flow continues in
                // the REQUEST_CONNECT_DEVICE case above.
                Intent serverIntent = new Intent(getActivity(), BtDeviceListActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                break;
            }

        }
    }
}
