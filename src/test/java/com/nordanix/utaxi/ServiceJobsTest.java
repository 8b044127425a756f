/*
 * Robolectric tests that run the app against a local dispatch server (run.server), with the app's
 * own HTTP traffic routed through Mreza, a relay the tests can switch off to cut the car off from
 * the server. The tests' own api calls and run.server helpers go straight to the server, so the
 * other side keeps working while the app is offline. Tests feed GPS fixes with fix, then poll with
 * run.waitFor on the status bar text (bar), the imgOnline icon, dialogs, toasts, the service's
 * broadcasts (bc) and the server's record of the car (auto). Each test gets a fresh AppRun and
 * relay, which tearDown stops and closes.
 */
package com.nordanix.utaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordanix.utaxi.db.DBHelper;
import com.nordanix.utaxi.db.TBReklame;
import com.nordanix.utaxi.db.TBStaVozila;
import com.nordanix.utaxi.db.TBStajalista;
import com.nordanix.utaxi.db.TBUpozorenje;
import com.nordanix.utaxi.db.TBVozaci;
import com.nordanix.utaxi.signal_service.SignalService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/**
 * J8 service session, J9 location and zones, J22 logout and recovery. SignalService is instrumented
 * so that its System.currentTimeMillis (the offline rule) follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.nordanix.utaxi.signal_service")
public class ServiceJobsTest {
    /**
     * Points as {latitude, longitude}. Going by the assertions, CENTAR lies in Centar only,
     * PREKLOP lies in both Centar and Futoska pijaca, and VAN lies outside every zone.
     */
    static final double[] CENTAR = {45.2545, 19.8430}, PREKLOP = {45.2530, 19.8405}, VAN = {45.2480, 19.8300};

    private AppRun run;
    private Mreza mreza;

    /**
     * The order matters: the relay needs the server's URL to learn its target port, and pref_url
     * can only be written once the relay has bound its own port.
     */
    @Before public void setUp() throws Exception {
        run = new AppRun();
        mreza = new Mreza(run.server.url());
        // The app reaches the server only through the relay's port, so setting mreza.down cuts the
        // app's pings while api() and run.server calls still get through.
        run.prefs().edit().putString("pref_url", "http://127.0.0.1:" + mreza.ss.getLocalPort()).commit();
    }

    /**
     * Closing ss makes the relay's blocked accept throw, which ends its thread.
     */
    @After public void tearDown() throws IOException {
        run.stop();
        mreza.ss.close();
    }

    /** The network between the car and the dispatch: passes connections through, or drops them when down. */
    static class Mreza extends Thread {
        /**
         * Port 0 lets the OS choose a free port, which setUp reads back with getLocalPort.
         */
        final ServerSocket ss = new ServerSocket(0);
        final int cilj;
        /**
         * Volatile because the test thread sets it while the relay thread reads it.
         */
        volatile boolean down;

        /**
         * The thread starts inside the constructor; as a daemon it cannot keep the JVM alive if
         * accept never returns.
         */
        Mreza(String url) throws IOException {
            cilj = new URL(url).getPort();
            setDaemon(true);
            start();
        }

        /**
         * Connections are accepted one by one. While down is set, each new connection is closed at
         * once, so the app sees a failed request. Connections that are already piped run on
         * unaffected.
         */
        @Override public void run() {
            try {
                while (true) {
                    Socket s = ss.accept();
                    if (down) { s.close(); continue; }
                    // If the server refuses the connection, this throws IOException, which leaves
                    // the loop and ends the relay for the rest of the test.
                    Socket t = new Socket("127.0.0.1", cilj);
                    // One copy thread per direction, so the request and the reply flow
                    // independently of each other.
                    cev(s.getInputStream(), t.getOutputStream());
                    cev(t.getInputStream(), s.getOutputStream());
                }
            } catch (IOException e) { /* closed */ }
        }

        /**
         * Copies in to out until in reaches end of stream, then closes out so the far side sees
         * the end too. An IOException from either side just ends that copy thread.
         */
        static void cev(InputStream in, OutputStream out) {
            Thread c = new Thread(() -> {
                try { in.transferTo(out); out.close(); } catch (IOException e) { /* peer gone */ }
            });
            c.setDaemon(true);
            c.start();
        }
    }

    /** Another party's request straight to the dispatch stand-in (another car, the dispatcher). */
    String api(String ime, String form) throws IOException {
        // Goes straight to the server, not through the relay. setDoOutput makes it a POST with
        // form as the body, and reading the reply throws IOException if the status is an HTTP
        // error.
        HttpURLConnection c = (HttpURLConnection) new URL(run.server.url() + "/uctaxi/api/" + ime + ".php").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * acc is in metres and speed in metres per second, as Location defines them.
     */
    void fix(double[] ll, float acc, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(ll[0]);
        l.setLongitude(ll[1]);
        l.setAccuracy(acc);
        l.setSpeed(speed);
        // The fix is stamped before the clock moves, so it arrives 5 s old, and successive fixes
        // are 5 s apart on both clocks.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        shadowOf((LocationManager) run.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        run.pump();
    }

    /**
     * Returns null when there is no dialog, when it was dismissed, or when it has no
     * android.R.id.message view.
     */
    static String poruka() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d != null && d.isShowing() ? d.findViewById(android.R.id.message) : null;
        return t != null ? t.getText().toString() : null;
    }

    /**
     * Status text and extra info joined by "|". With empty extra info the result ends in "|",
     * which the sign-out check in locationAndZones relies on.
     */
    static String bar(ActMain m) {
        return ((TextView) m.findViewById(R.id.txtSBStatus)).getText() + "|" + ((TextView) m.findViewById(R.id.txtSBDodatniInfo)).getText();
    }

    /** The service's broadcasts of that type so far. */
    List<Intent> bc(int tip) {
        // Covers every broadcast recorded since the app started, so counts only grow. Intents
        // without BC_TYPE_KEY read as 0, so tip 0 would match them as well.
        return shadowOf(run.app).getBroadcastIntents().stream()
                .filter(i -> i.getIntExtra(SignalService.BC_TYPE_KEY, 0) == tip).collect(Collectors.toList());
    }

    static boolean offline(ActMain m) {
        // True while imgOnline is visible. The tests wait for this after the relay goes down and
        // wait for its opposite once pings succeed again.
        return m.getActionBar().getCustomView().findViewById(R.id.imgOnline).getVisibility() == View.VISIBLE;
    }

    /** The dispatch's record of the car, or null while it is logged out there. */
    JSONObject auto(int vozilo) {
        // Returns the first entry in the server state's "auta" array whose vozilo matches.
        try {
            org.json.JSONArray a = run.server.state().getJSONArray("auta");
            for (int i = 0; i < a.length(); i++)
                if (a.getJSONObject(i).getInt("vozilo") == vozilo) return a.getJSONObject(i);
            return null;
        } catch (org.json.JSONException e) {
            // Rethrown unchecked so the method can be used inside waitFor lambdas.
            throw new AssertionError(e);
        }
    }

    /** J8: login starts the service; ping, pushes and a restart bring the server's state to the screen. */
    @Test
    public void serviceSession() throws Exception {
        // car 6 is already first in the Centar queue
        api("log_in", "id_vozaca=8&id_vozila=6&sif=01cfcd4f6b8770febfb40cb906715822&sync_ver=2");
        // Car 6 is logged in and placed in zone 1 at the server before the app logs in, so the
        // app's car takes the second place in Centar.
        api("zona_change", "id_vozila=6&id_vozaca=8&broj=1&status=20");

        ActLogin login = run.openLogin();
        run.sync(login, false, false, false);
        run.tapLogin(login, 0, 0, "12345");
        DBHelper db = new DBHelper(run.app);
        // Emptying the drivers table after login lets the wait below prove that the service
        // fetched the drivers again.
        new TBVozaci(db).clearAll();
        ActMain main = run.mainUp();

        SignalService srv = run.service.get();
        // The service runs in the foreground under its own notification id.
        assertEquals(SignalService.SERVICE_NOTIFICATION_ID, shadowOf(srv).getLastForegroundNotificationId());
        run.waitFor("ads and drivers fetched", 10000, () -> new TBReklame(db).getCount() == 2 && new TBVozaci(db).getCount() == 2);

        fix(CENTAR, 10, 0);
        run.waitFor("signed in second in Centar", 10000, () -> bar(main).endsWith("zona: Centar, rbr: 2"));
        // Changes the queue only at the server; the app learns of it solely through its next ping.
        api("add_event", "id_vozila=6&id_vozaca=8&tip=20");
        run.waitFor("the ping moves it up", 10000, () -> bar(main).endsWith("zona: Centar, rbr: 1"));

        long voznja = run.server.auction(2, "7", "00000000000000000000000000000000", 0);
        run.server.warning(9, 45.254, 19.8425, "policija");
        run.server.warning(34, 45.254, 19.8425, "Obavestenje svima");
        NotificationManager nm = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        run.waitFor("ride and warnings through the ping", 10000, () -> {
            boolean ima = false;
            // Uses |= instead of breaking, so every listed ride is checked for the auction's id.
            for (JSONObject v : main.getListaVoznji()) ima |= v.optLong("id") == voznja;
            return ima && new TBUpozorenje(db).getCount() == 2 && shadowOf(nm).getNotification(2) != null;
        });

        assertEquals("0", run.server.message("Dobar dan"));
        run.waitFor("the dispatcher's message shown", 5000, () -> "Dobar dan".equals(poruka()));
        assertEquals("2", run.server.push("dobar dan"));
        assertEquals("0", run.server.message("Prijatno"));
        run.waitFor("the next message shown", 5000, () -> "Prijatno".equals(poruka()));
        // a push from another address is not taken; the pushes' sockets leave the pool
        try (Socket s = new Socket()) {
            s.bind(new InetSocketAddress("127.0.0.2", 0));
            s.connect(new InetSocketAddress("127.0.0.1", 5001));
            s.getOutputStream().write("{\"tip\":1,\"data\":\"Tudja\"}".getBytes(StandardCharsets.UTF_8));
            // Ending the output gives the listener end of stream. A read that fails counts as no
            // reply, just like an empty one.
            s.shutdownOutput();
            String odgovor;
            try { odgovor = new String(s.getInputStream().readAllBytes()); } catch (IOException e) { odgovor = ""; }
            assertEquals("", odgovor);
        }
        // The listener and its _pool are private to the service, so reflection is used to read
        // them.
        Object slusalac = ReflectionHelpers.getField(srv, "_srvListener");
        run.waitFor("push sockets released", 5000, () -> ((SparseArray<?>) ReflectionHelpers.getField(slusalac, "_pool")).size() == 0);

        // a queue position pushed while the pings can't get through
        mreza.down = true;
        run.waitFor("pings fail", 10000, () -> offline(main));
        assertEquals("0", run.server.push("{\"tip\":2,\"data\":4}"));
        run.waitFor("pushed queue position shown", 5000, () -> bar(main).endsWith("zona: Centar, rbr: 4"));
        mreza.down = false;
        // The first good ping replaces the pushed 4 with the server's 1.
        run.waitFor("the ping corrects it", 10000, () -> bar(main).endsWith("zona: Centar, rbr: 1"));

        // Android restarts the killed sticky service: the new one asks the server
        run.service.destroy();
        run.service = Robolectric.buildService(SignalService.class).create();
        // A null intent is what Android delivers when it restarts a sticky service.
        run.service.get().onStartCommand(null, 0, 2);
        ((TextView) main.findViewById(R.id.txtSBDodatniInfo)).setText("");
        run.waitFor("state recovered", 10000, () -> bc(SignalService.BCT_RECOVERY).size() == 1);
        assertTrue(bar(main), bar(main).endsWith("zona: Centar, rbr: 1"));
        // Every broadcast carrying BC_TYPE_KEY must be addressed explicitly to the app's own
        // package.
        assertTrue("broadcasts stay in the app", shadowOf(run.app).getBroadcastIntents().stream()
                .filter(i -> i.hasExtra(SignalService.BC_TYPE_KEY)).allMatch(i -> run.app.getPackageName().equals(i.getPackage())));
    }

    /** J9: with no stops stored, fixes sign the car in nowhere and the service goes on. */
    @Test
    public void noStopsStored() throws Exception {
        ActLogin login = run.openLogin();
        run.sync(login, false, false, false);
        // The stops are cleared after the sync has stored them and before login, so the service
        // starts with none.
        new TBStajalista(new DBHelper(run.app)).clearAll();
        run.tapLogin(login, 0, 0, "12345");
        run.mainUp();
        fix(CENTAR, 10, 0);
        fix(CENTAR, 10, 0);
        // optInt returns 0 when the key is missing, so -1 has to be the value the server stored.
        assertEquals(-1, auto(5).optInt("zona"));
    }

    /** J8: a minute without a good ping brings the offline dialog; good pings 9 s after the last failure close it. */
    @Test
    public void offlineAndBack() {
        ActMain main = run.loginFirstDriver();
        run.waitFor("online", 10000, () -> !offline(main));
        // a short outage only
        mreza.down = true;
        run.waitFor("a ping fails", 10000, () -> offline(main));
        // 50 s stays under the one-minute limit, so no offline dialog may appear.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(50));
        mreza.down = false;
        run.waitFor("a good ping", 10000, () -> !offline(main));
        assertFalse(ShadowDialog.getLatestDialog() instanceof DlgOffline);

        mreza.down = true;
        run.waitFor("a ping fails", 10000, () -> offline(main));
        // 61 s goes past the minute without a good ping, so the dialog must appear.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        run.waitFor("offline dialog", 10000, () -> ShadowDialog.getLatestDialog() instanceof DlgOffline);
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        mreza.down = false;
        run.waitFor("a good ping", 10000, () -> !offline(main));
        // A good ping alone does not close the dialog.
        assertTrue(dlg.isShowing());
        // Ten more seconds passes the 9 s after the last failure, and the dialog closes with the
        // toast checked below.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        run.waitFor("dialog closed", 10000, () -> !dlg.isShowing());
        assertEquals(main.getString(R.string.msg_offline_mod_off), ShadowToast.getTextOfLatestToast());
    }

    /** J9: fixes sign the car in and out of zones, overlapping zones offer buttons, speeding warns, arrival is seen. */
    @Test
    public void locationAndZones() throws Exception {
        ActMain main = run.loginFirstDriver();
        // A fix with 100 m accuracy must not change the zone, while the 10 m fix that follows
        // does.
        fix(CENTAR, 100, 0);
        assertTrue("an inaccurate fix is ignored", bc(SignalService.BCT_ZONA_CHANGED).isEmpty());
        fix(CENTAR, 10, 0);
        run.waitFor("signed in to Centar", 10000, () -> bar(main).endsWith("zona: Centar, rbr: 1"));
        fix(VAN, 10, 0);
        fix(VAN, 10, 0);
        // Signing out keeps status 20 at the server and leaves the extra info empty.
        run.waitFor("signed out", 10000, () -> auto(5).optInt("zona") == -1 && auto(5).optInt("status") == 20
                && bar(main).equals(main.getString(R.string.lab_status) + " " + TBStaVozila.getStatusOpis(20) + "|"));

        fix(PREKLOP, 10, 0);
        LinearLayout zone = main.findViewById(R.id.layZone);
        run.waitFor("signed in to the first zone, the other offered", 10000,
                () -> bar(main).endsWith("zona: Centar, rbr: 1") && zone.getChildCount() == 1);
        Button futoska = (Button) zone.getChildAt(0);
        assertEquals("Futoska pijaca", futoska.getText().toString());
        futoska.performClick();
        run.waitFor("signed in to Futoska pijaca", 10000, () -> bar(main).endsWith("zona: Futoska pijaca, rbr: 1"));
        assertEquals(2, auto(5).optInt("zona"));

        // 25 m/s × 3.6 = 90 km/h, which matches the "90.00" in the expected toast.
        for (int i = 0; i < 4; i++)
            fix(PREKLOP, 10, 25);
        run.waitFor("speed warning", 5000, () -> main.getString(R.string.msg_speed_limit, "90.00").equals(ShadowToast.getTextOfLatestToast()));

        run.server.offerRide(5, 5, "3", 1, "00000000000000000000000000000000");
        run.waitFor("ride offered", 10000, () -> ShadowDialog.getLatestDialog() instanceof DlgLicitacija);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn5).performClick();
        // Tapping btn5 in the offer dialog accepts the ride, which shows as status 40.
        run.waitFor("ride accepted", 10000, () -> bar(main).contains(TBStaVozila.getStatusOpis(40)));
        fix(new double[]{45.2542, 19.8426}, 10, 0);
        // The fix taken near the pickup moves the car to status 45 both at the server and on
        // screen.
        run.waitFor("arrival at the pickup", 10000, () -> auto(5).optInt("status") == 45
                && bar(main).contains(TBStaVozila.getStatusOpis(45)));
    }

    /** J22: recovery and debug buttons; exit refused during a ride; confirmed exit logs out, "odjavi odmah" goes straight to login. */
    @Test
    public void exitAndRecovery() throws Exception {
        ActMain main = run.loginFirstDriver();
        String status = main.getString(R.string.lab_status) + " ";
        View izlaz = main.getActionBar().getCustomView().findViewById(R.id.imgIzlaz);
        main.findViewById(R.id.btnStart).performClick();
        // btnStart begins a ride, which the server records as status 50.
        run.waitFor("live ride", 10000, () -> auto(5).optInt("status") == 50);
        izlaz.performClick();
        assertEquals(main.getString(R.string.err_odjava_nemoze), ShadowToast.getTextOfLatestToast());

        ((TextView) main.findViewById(R.id.txtSBStatus)).setText("");
        main.findViewById(R.id.btnRecovery).performClick();
        run.waitFor("ride recovered from the server", 10000, () -> bc(SignalService.BCT_RECOVERY).size() == 1
                && bar(main).startsWith(status + TBStaVozila.getStatusOpis(50)));
        main.findViewById(R.id.btnDebugOsvezi).performClick();
        TextView debug = main.findViewById(R.id.txtDebugStatus);
        run.waitFor("debug info", 5000, () -> debug.getText().toString().contains("STATUS VOZILA INFO: \n - Status vozila "
                + TBStaVozila.getStatusOpis(50)));

        main.findViewById(R.id.btnStop).performClick();
        run.waitFor("ride over", 10000, () -> auto(5).optInt("status") == 20 && bar(main).startsWith(status + TBStaVozila.getStatusOpis(20)));
        // 25 s of main-looper time passes with the car free; no ad may be shown in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals("no ads once the ride is over", 0, bc(SignalService.BCT_REKLAMA_SHOW).size());

        // confirmed; "Odjavi odmah" is tapped before the service has even started the logout
        izlaz.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog odmah = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dlg_odjava_odmah), odmah.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        odmah.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping it finishes ActMain at once, while the server logout and the login screen follow
        // asynchronously.
        assertTrue(main.isFinishing());
        run.waitFor("logged out at the server, login open", 10000, () -> auto(5) == null && run.top(ActLogin.class) != null);
        // The default given is true, so this passes only if aktivan is stored as false.
        assertFalse(run.prefs().getBoolean("aktivan", true));
    }

    /** J22: a penalty pushed during a pause logs the car out; the pause's end, ten minutes on, brings nothing back. */
    @Test
    public void penaltyLogoutDuringPause() throws Exception {
        ActMain main = run.loginFirstDriver();
        main.getActionBar().getCustomView().findViewById(R.id.imgPauza).performClick();
        run.waitFor("pause", 10000, () -> ShadowDialog.getLatestDialog() instanceof DlgPauza && auto(5).optBoolean("pauza"));

        // A penalty of 10 for car 5, matching the ten minutes named in the test's description.
        assertEquals("0", run.server.penalty(5, 10));
        run.waitFor("logged out", 10000, () -> auto(5) == null && run.top(ActLogin.class) != null);
        assertEquals("Odlogovani ste zbog kazne!", ShadowToast.getTextOfLatestToast());
        assertFalse(run.prefs().getBoolean("aktivan", true));

        int otvorene = run.activities.size();
        // Eleven minutes is past the ten-minute mark, so any timer left over from the pause would
        // have fired by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        run.pump();
        assertEquals("nothing reopens", otvorene, run.activities.size());
    }
}
