/*
 * Drives the login screen's jobs end to end through ActLogin, with AppRun supplying the local
 * server, preferences, activity tracking, cursor counting and timed waits. Each test clicks views
 * or preferences, then idles the main looper or calls run.waitFor or run.pump so background
 * requests can finish. Only then does it assert on toasts, dialogs, preferences, database tables
 * or files on external storage. post and otherTablet let a test act as a second tablet against the
 * same server, creating the logins, events and stand queues the app must then report. setUp builds
 * a fresh AppRun for every test and tearDown stops it.
 */
package com.nordanix.utaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrirex.glib.GUtils;
import com.nordanix.utaxi.db.DBHelper;
import com.nordanix.utaxi.db.TBLog;
import com.nordanix.utaxi.db.TBStajalista;
import com.nordanix.utaxi.db.TBUlice;
import com.nordanix.utaxi.db.TBVozilaVozaci;
import com.nordanix.utaxi.signal_service.SignalService;
import com.nordanix.utaxi.utils.BtDeviceListActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;

/** J2–J7: the login screen's jobs, run through ActLogin against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActLoginJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppRun run;

    @Before public void setUp() throws Exception { run = new AppRun(); }
    @After public void tearDown() { run.stop(); }

    /**
     * Resolves string resources so assertions compare against the same text the app shows.
     */
    private String s(int id) { return app.getString(id); }
    /**
     * Runs every task already posted to the main looper, such as posted clicks and dialog results.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Another tablet's request straight to the stand-in (another car logs in, joins a queue, logs out). */
    private String post(String php, String form) throws Exception {
        // The endpoint is the server URL followed by "/uctaxi/api/", the script name and ".php".
        HttpURLConnection c = (HttpURLConnection) new URL(run.server.url() + "/uctaxi/api/" + php + ".php").openConnection();
        c.setDoOutput(true);
        // setDoOutput with a written body makes this a POST. The form is sent as UTF-8 bytes.
        try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
        // Reading the input stream completes the request, and the whole response is returned as
        // text.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private void otherTablet(int vozac, int vozilo, String sif) throws Exception {
        // The password goes out as its md5 from GUtils, and sync_ver=2 matches the sync version
        // the app holds after a sync, as asserted in the sync test.
        post("log_in", "sync_ver=2&id_vozaca=" + vozac + "&id_vozila=" + vozilo + "&sif=" + GUtils.md5(sif));
    }

    /**
     * Preferences have no view of their own to click, so this finds the preference's position in
     * the root adapter and clicks that list row, which runs the preference's normal click
     * handling.
     */
    private Preference click(PreferenceFragment f, String key) {
        Preference p = f.findPreference(key);
        ListView lv = (ListView) f.getView().findViewById(android.R.id.list);
        ListAdapter a = f.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i) == p) lv.performItemClick(null, i, a.getItemId(i));
        idle();
        return p;
    }

    /**
     * Clicks an item in an open ListPreference dialog, using the item's position as both position
     * and id.
     */
    private void pick(Preference list, int item) {
        ((AlertDialog) ((ListPreference) list).getDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    /**
     * The last matching dialog wins, so this returns the most recently shown one of the class, or
     * null if none was shown.
     */
    private <T extends Dialog> T lastShown(Class<T> cls) {
        T d = null;
        for (Dialog x : ShadowDialog.getShownDialogs()) if (cls.isInstance(x)) d = cls.cast(x);
        return d;
    }

    /** The next alert dialog that is not a request's progress dialog. */
    private AlertDialog answer() {
        // Request progress dialogs are AlertDialogs too, so they are skipped. The wait gives the
        // server's answer up to 20 seconds.
        run.waitFor("answer", 20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof DlgSyncProgress));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    @Test
    public void settingsAndLogViewer_emptyUrlIsReported() {
        // Without a server URL, opening login must show the err_no_server_url toast.
        run.prefs().edit().remove("pref_url").commit();
        // The connect permission is granted so the paired devices' names can be read.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice d1 = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01");
        BluetoothDevice d2 = ShadowBluetoothDevice.newInstance("00:11:22:33:44:02");
        shadowOf(d1).setName("MiniTax A");
        shadowOf(d2).setName("MiniTax B");
        ShadowBluetoothAdapter bt = shadowOf(BluetoothAdapter.getDefaultAdapter());
        bt.setBondedDevices(new LinkedHashSet<>(Arrays.asList(d1, d2)));
        // The adapter is off so that choosing the Bluetooth type goes through the enable request
        // first.
        bt.setEnabled(false);

        ActLogin login = run.openLogin();
        assertTrue(ShadowToast.showedToast(s(R.string.err_no_server_url)));
        login.findViewById(R.id.btnPodesvanja).performClick();
        // Robolectric only records started intents, so the settings activity is built by hand from
        // the recorded intent.
        ActPref pref = Robolectric.buildActivity(ActPref.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        FragPref frag = (FragPref) pref.getFragmentManager().findFragmentById(android.R.id.content);

        // Sets the URL through the preference's own dialog and OK button, then checks that both
        // the stored value and the summary show it.
        EditTextPreference url = (EditTextPreference) click(frag, "pref_url");
        url.getEditText().setText(run.server.url());
        ((AlertDialog) url.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(run.server.url(), run.prefs().getString("pref_url", ""));
        assertEquals(run.server.url(), url.getSummary());

        // Picking item 2 stores "2" in the type preference and also in the connection type
        // preference.
        pick(click(frag, "pref_taximeter_types"), 2);
        assertEquals("2", run.prefs().getString("pref_taximeter_types", ""));
        assertEquals("2", run.prefs().getString("pref_taximeter_connection_types", ""));

        // Bluetooth type with the adapter off: enable request, then the paired devices to pick from
        pick(click(frag, "pref_taximeter_types"), 1);
        ShadowActivity sp = shadowOf(pref);
        // The first result request must be the system's Bluetooth enable request.
        ShadowActivity.IntentForResult enable = sp.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // Feeding RESULT_OK back should make the settings screen go on to ask for a device.
        sp.receiveResult(enable.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult choose = sp.getNextStartedActivityForResult();
        BtDeviceListActivity devices = Robolectric.buildActivity(BtDeviceListActivity.class, choose.intent).setup().get();
        // The device list is the first child of the content view, with one row for each of the two
        // bonded devices.
        ListView lv = (ListView) ((ViewGroup) devices.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, lv.getCount());
        // The stored MAC is expected to be the part of the row after its first newline.
        String row = (String) lv.getItemAtPosition(1);
        lv.performItemClick(null, 1, 1);
        // Picking a row finishes the list activity, and its result is handed back to the settings
        // screen by hand.
        assertTrue(devices.isFinishing());
        sp.receiveResult(choose.intent, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
        idle();
        assertEquals("1", run.prefs().getString("pref_taximeter_types", ""));
        assertEquals(row.substring(row.indexOf('\n') + 1), run.prefs().getString("pref_taximeter_bt_mac", ""));

        while (shadowOf(app).getNextStartedActivity() != null) ;   // taken above as results
        // The version entry should start a market intent for this package.
        click(frag, "app_version");
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        // With activity checking on, Robolectric throws for intents that nothing resolves, so the
        // second click checks that the settings screen handles a missing app store.
        shadowOf(app).checkActivities(true);                 // no app store on the device: the settings stay
        click(frag, "app_version");
        // Turned off again so the later clicks start their activities unchecked.
        shadowOf(app).checkActivities(false);

        // J3: pages of tb_log, newest first; export without a USB stick reports the failure
        TBLog tbLog = new TBLog(new DBHelper(app));
        // Worked paging: 250 rows at 100 per page, newest first. The first page starts at 250, the
        // previous page runs from 150 down to 51, and next returns to 250.
        for (int i = 1; i <= 250; i++) tbLog.addRowAsync("red " + i);
        click(frag, "btnLog");
        ActLog log = Robolectric.buildActivity(ActLog.class, shadowOf(app).getNextStartedActivity()).setup().get();
        String[] page = text(log.getWindow().getDecorView(), R.id.txvLog).split("\n");
        assertEquals(100, page.length);
        assertTrue(page[0].endsWith(" - red 250"));
        log.findViewById(R.id.btnLogPrev).performClick();
        page = text(log.getWindow().getDecorView(), R.id.txvLog).split("\n");
        assertTrue(page[0].endsWith(" - red 150"));
        assertTrue(page[99].endsWith(" - red 51"));
        log.findViewById(R.id.btnLogNext).performClick();
        assertTrue(text(log.getWindow().getDecorView(), R.id.txvLog).split("\n")[0].endsWith(" - red 250"));
        assertEquals("paging closes its cursors", 0, AppRun.openCursors());
        // Cleared so the wait below sees only the export's toast.
        ShadowToast.reset();
        log.findViewById(R.id.btnExportLog).performClick();
        // The export reports asynchronously; the test waits up to 10 seconds for its toast.
        run.waitFor("export result", 10000, () -> ShadowToast.shownToastCount() > 0);
        assertEquals(s(R.string.err_ioSaveFileToUsb), ShadowToast.getTextOfLatestToast());
        log.findViewById(R.id.btnBack).performClick();
        assertTrue(log.isFinishing());

        // The back entry must close the settings activity.
        click(frag, "btnNazad");
        assertTrue(pref.isFinishing());
    }

    @Test
    public void syncTablesStreetsFileGroupsAndCancel_emptyUrlFails() throws Exception {
        run.prefs().edit().remove("pref_url").commit();
        ActLogin login = run.openLogin();
        // Syncing with no URL must fail with msg_sync_error.
        assertEquals(s(R.string.msg_sync_error), run.sync(login, false, false, false));
        run.prefs().edit().putString("pref_url", run.server.url()).commit();

        // a file where the sounds folder belongs: street sounds fail, route files still come
        File uctaxi = new File(Environment.getExternalStorageDirectory(), "uctaxi");
        // A plain file named "sounds" sits where the sounds folder belongs, so street sounds
        // cannot be saved while route files still arrive.
        File sounds = new File(uctaxi, "sounds");
        assertTrue(uctaxi.mkdirs() && sounds.createNewFile());
        // After this sync there should be 8 route files, two drivers in the spinner, and 3, 2 and
        // 5 rows in the three tables, with sync_verzija at 2.
        assertEquals(s(R.string.msg_sync_ok_snd_err), run.sync(login, true, false, true));
        assertEquals(8, new File(uctaxi, "routes/serbia-latest").list().length);
        assertEquals(2, ((Spinner) login.findViewById(R.id.spVozac)).getCount());
        DBHelper db = new DBHelper(app);
        assertEquals(3, new TBStajalista(db).getCount());
        assertEquals(2, new TBVozilaVozaci(db).getCount());
        assertEquals(5, new TBUlice(db).getCount());
        assertEquals(2, run.prefs().getInt("sync_verzija", 0));

        // With the blocking file gone, a sound sync can create the folder and save all five files.
        assertTrue(sounds.delete());
        assertEquals(s(R.string.msg_sync_ok_snd_ok), run.sync(login, true, true, false));
        for (String f : new String[]{"futoska.mp3", "bulevar_oslobodjenja.mp3", "br_1.mp3", "br_301.mp3", "br_h.mp3"})
            assertTrue(f, new File(sounds, f).isFile());

        // Odustani while the number sounds come down
        assertTrue(new File(sounds, "br_301.mp3").delete());
        // Cleared so the single-toast check after the cancel counts only this run.
        ShadowToast.reset();
        login.findViewById(R.id.btnSihronizacija).performClick();
        AlertDialog boxes = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.CheckBox) boxes.findViewById(R.id.chbSihSoundBrojevi)).setChecked(true);
        // The sync is started from the options dialog with the number sounds box checked.
        boxes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();                                                            // the click is posted: this sync's dialog opens
        // The click is posted, so the progress dialog looked up here belongs to this sync.
        DlgSyncProgress progress = lastShown(DlgSyncProgress.class);
        // A "br_" file name in the progress message means the number sounds are being downloaded.
        run.waitFor("number sounds", 20000, () -> text(progress.getWindow().getDecorView(), android.R.id.message).contains("br_"));
        // The neutral button cancels the running sync.
        progress.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(s(R.string.msg_sync_canceled), ShadowToast.getTextOfLatestToast());
        // Pumps for half a second so any late work could show another toast. The count must stay
        // at one, and the deleted file must not come back.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) run.pump();
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(new File(sounds, "br_301.mp3").exists());
    }

    private String loginError(ActLogin login, int vozac, String sif) {
        // Old alert dialogs are cleared so answer waits for the one this login attempt produces.
        ShadowAlertDialog.reset();
        run.tapLogin(login, vozac, 0, sif);
        return shadowOf(answer()).getMessage().toString();
    }

    @Test
    public void loginDriverThenVehicle_serverErrors_reopenSkipsLogin() throws Exception {
        ActLogin login = run.openLogin();
        // A sync fills the driver and vehicle lists the login spinners need.
        run.sync(login, false, false, false);
        Spinner spVozac = login.findViewById(R.id.spVozac), spVozilo = login.findViewById(R.id.spVozilo);
        String[] vozila = {"5", "6"};
        // Each driver has exactly one vehicle: index 0 gives "5" and index 1 gives "6".
        for (int k = 0; k < 2; k++) {
            spVozac.setSelection(k);
            // Pumping lets the selection callback refill the vehicle spinner before it is read.
            run.pump();
            assertEquals(1, spVozilo.getCount());
            assertEquals(vozila[k], ((JSONObject) spVozilo.getItemAtPosition(0)).getString("id"));
        }
        assertTrue(loginError(login, 1, "11111").endsWith(s(R.string.err_login_sifra)));
        // Driver 7 now holds vehicle 6, so the login for the driver at index 1, whose vehicle is
        // 6, gets the two-vehicle error.
        otherTablet(7, 6, "12345");
        assertTrue(loginError(login, 1, "54321").endsWith(s(R.string.err_login_2xvozilo)));
        post("add_event", "tip=20&id_vozila=6");
        // After the event for vehicle 6, driver 8 logs in on vehicle 5, so the next attempt gets
        // the driver error instead.
        otherTablet(8, 5, "54321");
        assertTrue(loginError(login, 1, "54321").endsWith(s(R.string.err_login_2xvozac)));
        post("add_event", "tip=20&id_vozila=5");
        // A penalty on vehicle 6 changes the answer again. The message is matched with the
        // placeholder "%1$s" replaced by a space, so the penalty's value is not compared.
        run.server.penalty(6, 10);
        assertTrue(loginError(login, 1, "54321").contains(s(R.string.err_login_kazna).replace("%1$s", " ")));

        // an older sync: the server answers 5 and the app syncs again
        run.prefs().edit().putInt("sync_verzija", 1).commit();
        // Cleared so the toast checks below see only this login's sync.
        ShadowToast.reset();
        // With a stored version of 1, the login answer should trigger a fresh sync. Both toasts
        // are expected, and the version goes back to 2.
        run.tapLogin(login, 0, 0, "12345");
        run.waitFor("sync after err 5", 20000, () -> ShadowToast.showedToast(s(R.string.msg_sync_ok)));
        assertTrue(ShadowToast.showedToast(s(R.string.err_sync_verzija)));
        assertEquals(2, run.prefs().getInt("sync_verzija", 0));

        // This attempt succeeds and the main screen opens, with vehicle "5" saved and the active
        // flag set.
        run.tapLogin(login, 0, 0, "12345");
        run.mainUp();
        assertEquals("5", run.prefs().getString("vozilo", ""));
        assertTrue(run.prefs().getBoolean("aktivan", false));

        // the app goes away while logged in and is opened again: no login screen, the service recovers
        run.activities.forEach(a -> { if (!a.get().isDestroyed()) a.pause().stop().destroy(); });
        // Every tracked activity is torn down and the service destroyed, as if the app had gone
        // away while logged in.
        run.activities.clear();
        run.service.destroy();
        run.service = null;
        // Old broadcasts are cleared so the wait below only sees ones sent after reopening.
        shadowOf(app).clearBroadcastIntents();
        ActLogin again = run.openLogin();
        // With a saved active login, the login screen does not stay open and ActMain is shown
        // instead.
        assertNull(again);
        ActMain main = run.top(ActMain.class);
        assertNotNull(main);
        // Waits up to 20 seconds for the service's recovery broadcast.
        run.waitFor("recovery", 20000, () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> i.getIntExtra(SignalService.BC_TYPE_KEY, 0) == SignalService.BCT_RECOVERY));
    }

    /**
     * Opens the change dialog, fills old, new and repeated passwords, presses OK and returns the
     * toast that follows.
     */
    private String changePassword(ActLogin login, String old, String nova, String ponovo) {
        ShadowToast.reset();
        login.findViewById(R.id.btnPromeniSif).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dlg.findViewById(R.id.txtSifra)).setText(old);
        ((EditText) dlg.findViewById(R.id.txtSifNova)).setText(nova);
        ((EditText) dlg.findViewById(R.id.txtSifNovaPonovo)).setText(ponovo);
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both local validation and the server's answer end in a toast, so the first one shown is
        // the result.
        run.waitFor("password answer", 20000, () -> ShadowToast.shownToastCount() > 0);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void changePassword_rulesAndServerAnswers() {
        // Marko's saved login from an earlier session: no password is asked for his car
        run.prefs().edit().putString("vozac", "8").putString("vozilo", "6").putString("sif", GUtils.md5("54321")).commit();
        // With a saved driver, vehicle and password hash, the password field is expected to be
        // hidden.
        ActLogin login = run.openLogin();
        run.sync(login, false, false, false);
        EditText sif = login.findViewById(R.id.txtSifra);
        assertEquals(View.GONE, sif.getVisibility());

        // Cases in order: too short, not digits, repeat does not match, wrong old password, then
        // success.
        assertEquals(s(R.string.err_sif_premala), changePassword(login, "54321", "123", "123"));
        assertEquals(s(R.string.err_sif_nisuBrojevi), changePassword(login, "54321", "12a45", "12a45"));
        assertEquals(s(R.string.err_sif_nova_ponovo), changePassword(login, "54321", "67890", "67809"));
        assertEquals(s(R.string.err_sif_promena_badsif), changePassword(login, "11111", "67890", "67890"));
        assertEquals(s(R.string.msg_sif_promenjena), changePassword(login, "54321", "67890", "67890"));
        // Success clears the saved password to an empty string. The "?" default would show if the
        // key had been removed instead.
        assertEquals("", run.prefs().getString("sif", "?"));
        assertEquals(View.VISIBLE, sif.getVisibility());

        // The new password must log in, and the saved driver becomes "8".
        run.tapLogin(login, 1, 0, "67890");
        run.waitFor("ActMain", 20000, () -> run.top(ActMain.class) != null);
        assertEquals("8", run.prefs().getString("vozac", ""));
    }

    /**
     * Clicks the button, takes the newest stand dialog and waits up to 20 seconds for the grid's
     * adapter, which is only set once the status answer arrives.
     */
    private GridView openStands(Activity act, int button) {
        act.findViewById(button).performClick();
        DlgStajalista dlg = lastShown(DlgStajalista.class);
        GridView grid = dlg.findViewById(R.id.lvStajalista);
        run.waitFor("stand status", 20000, () -> grid.getAdapter() != null);
        return grid;
    }

    @Test
    public void standStatus_totalsGridAndOneQueue() throws Exception {
        // Another tablet puts vehicle 6 in stand 1's queue before this app opens.
        otherTablet(8, 6, "54321");
        post("stajaliste_prijava", "id_vozila=6&broj_stajalista=1");
        ActLogin login = run.openLogin();
        run.sync(login, false, false, false);

        GridView grid = openStands(login, R.id.btnStatusStajalista);
        View dlg = grid.getRootView();
        // The totals reflect that one queued vehicle: 0, 1 and 1.
        assertEquals("0", text(dlg, R.id.txtUkZauzetihVozila));
        assertEquals("1", text(dlg, R.id.txtUkSlobodnih));
        assertEquals("1", text(dlg, R.id.txtUkupno));
        assertEquals(3, grid.getCount());
        String[] imena = {"Centar", "Futoska pijaca", "Dunavski park"};
        // The three stands come in this order, and only the first has a vehicle.
        for (int i = 0; i < 3; i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            assertEquals(imena[i], text(row, R.id.txtStajaliste));
            assertEquals(i == 0 ? "1" : "0", text(row, R.id.txtBroj));
        }
        // While not logged in, a stand click must not open any dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        grid.performItemClick(null, 0, 0);     // not logged in: no queue
        run.pump();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // After logging in, the free count shows 2 when the grid is opened from the main screen.
        run.tapLogin(login, 0, 0, "12345");
        grid = openStands(run.mainUp(), R.id.imgStaStajalista);
        assertEquals("2", text(grid.getRootView(), R.id.txtUkSlobodnih));
        shown = ShadowDialog.getShownDialogs().size();
        // An empty stand opens no queue dialog.
        grid.performItemClick(null, 1, 1);     // an empty stand: no queue
        run.pump();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // Cleared so answer waits for the queue dialog.
        ShadowAlertDialog.reset();
        grid.performItemClick(null, 0, 0);
        AlertDialog queue = answer();
        ListView lv = queue.findViewById(R.id.lvStajalisteInfo);
        // Stand 1's queue lists its single vehicle with internal number "102", and the title names
        // the stand.
        assertEquals(1, lv.getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("102", text(row, R.id.txtInterniBroj));
        assertTrue(text(queue.getWindow().getDecorView(), R.id.txtTitle).contains("Centar"));
    }
}
