/*
 * Drives the app's main activity under Robolectric against a local DispatchServer and checks ride
 * offers, auctions, a ride from pickup to finish, and rides started from the taximeter. Each test
 * logs a driver in through AppRun, makes the server act (offerRide, auction, closeAuction,
 * cancel), taps dialogs and buttons, then polls srv.state() and the screen until the expected
 * values appear. The helpers read the server's JSON arrays "voznje", "auta" and "dogadjaji", and
 * inspect views, dialogs, toasts, broadcasts and the sound pool. Two clocks are used: pumpFor and
 * run.waitFor wait in real time for pings and HTTP answers, while idleFor advances only the main
 * looper's simulated time for countdowns.
 */
package com.nordanix.utaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.nordanix.utaxi.signal_service.SignalService;
import com.nordanix.utaxi.utils.SoundNotifications;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.server.DispatchServer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** J10–J13: ride offers, auctions, a ride in progress and live rides, against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RideJobsTest {
    private static final String NULE = "00000000000000000000000000000000";
    private AppRun run;
    private DispatchServer srv;

    /**
     * Each test gets a fresh AppRun, and srv points at its server unless the test replaces it.
     */
    @Before public void setUp() throws Exception { run = new AppRun(); srv = run.server; }
    /**
     * The reference check means a server a test started itself, as rideOffer_throughPing does, is
     * stopped here, while the one held by run is left to run.stop().
     */
    @After public void tearDown() { run.stop(); if (srv != run.server) srv.stop(); }

    /** J10: offers by push (one also reaches the ping, and is offered once); minutes, decline, timeout. */
    @Test
    public void rideOffer_acceptDeclineTimeout_offeredOnce() throws Exception {
        // Collects every DataSource the app asks media info for, so the spoken street file can be
        // checked later.
        List<DataSource> procitano = new CopyOnWriteArrayList<>();
        // Each media file reports a 10 ms duration and no preparation delay, so playback finishes
        // almost at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { procitano.add(ds); return new ShadowMediaPlayer.MediaInfo(10, 0); });
        ActMain main = run.loginFirstDriver(true, true);
        uZoni(main);

        // The returned id is the server's ride id, which voznja() uses to look the ride up.
        long a = srv.offerRide(5, 1, "10", 1, NULE);
        DlgLicitacija dlg = ponuda(1);
        assertEquals("Futoska 10", text(dlg, R.id.txtAdresaPoziva));
        assertEquals("VAŠA VOŽNJA", text(dlg, R.id.txtLicitacijaTitle));
        // the ping brings the same ride: the list shows it, and it is not offered a second time
        run.waitFor("ride in the list", 15000, () -> listaVoznji(main) > 0);
        // Real time, not looper time, so at least one more ping round trip completes before the
        // dialog count is checked again.
        pumpFor(3500);   // one more ping
        assertEquals(1, broj(DlgLicitacija.class));
        // dogadjaj matches the quoted type exactly, so this checks that no event of type 36 was
        // recorded.
        assertFalse("no event 36 (offer over an open offer)", dogadjaj("36"));

        // Simulated time: with a 7 s answer window, 3 s later 4 s remain, when the tick and the
        // street sounds are expected.
        idleFor(3);   // 4 s left: ticking, and the street was read aloud
        assertTrue(played(main, R.raw.tick));
        assertTrue(played(main, R.raw.sound_ulica));
        // The spoken street is a per-street mp3 under the external storage directory; the data
        // source must equal the one built from this path.
        String futoska = Environment.getExternalStorageDirectory() + "/uctaxi/sounds/futoska.mp3";
        assertTrue(procitano.contains(DataSource.toDataSource(futoska)));

        // btn5 bids 5 minutes, which the server stores as licitirano_vreme 5.
        dlg.findViewById(R.id.btn5).performClick();
        run.waitFor("LER panel", 10000, () -> vidljiv(main, R.id.layLer));
        assertEquals(3, voznja(a).optInt("status_voznje"));
        assertEquals(5, voznja(a).optInt("licitirano_vreme"));
        assertEquals(40, auto().optInt("status"));
        assertEquals(40, main.getVoziloStatus());
        assertEquals("Futoska 10", text(main, R.id.txtLerStatus));
        // More than one point means a polyline with an actual segment has been drawn on the map.
        run.waitFor("route to the pickup", 15000, () -> ruta(main) > 1);

        // a second ride: declined
        long b = srv.offerRide(5, 2, "3", 1, NULE);
        // ponuda(2) means a second offer dialog; the count includes the first one, already closed.
        ponuda(2).findViewById(R.id.btnOdustani).performClick();
        run.waitFor("declined at the server", 10000, () -> voznja(b).optInt("status_voznje") == 1);
        // a third ride: no answer in 7 s
        long c = srv.offerRide(5, 4, "1", 1, NULE);
        ponuda(3);
        // Eight simulated seconds pass the 7 s answer window, so the app reports the offer as
        // unanswered.
        idleFor(8);
        run.waitFor("timed out at the server", 10000, () -> voznja(c).optInt("status_voznje") == 1);
        // Declining and timing out later offers must leave the accepted ride and the car's status
        // unchanged.
        assertEquals(3, voznja(a).optInt("status_voznje"));
        assertEquals(40, auto().optInt("status"));
    }

    /** J10: a ride whose push does not get through reaches the car through the ping. */
    @Test
    public void rideOffer_throughPing() throws Exception {
        // A separate server whose pushes cannot be delivered, so the only way the offer reaches
        // the car is the ping.
        srv = DispatchServer.start(0, new File("stubs/server"), 9);   // its pushes go to a closed port
        // commit() writes synchronously, so the login below already uses this server's URL.
        run.prefs().edit().putString("pref_url", srv.url()).commit();
        ActMain main = run.loginFirstDriver(false, false);
        long a = srv.offerRide(5, 3, "12", 1, NULE);
        // The server logged a "greska" event for the push it could not deliver.
        assertTrue(srv.state().getJSONArray("dogadjaji").toString().contains("greska"));
        DlgLicitacija dlg = ponuda(1);
        assertEquals("Bulevar oslobodjenja 12", text(dlg, R.id.txtAdresaPoziva));
        dlg.findViewById(R.id.btn3).performClick();
        run.waitFor("LER panel", 10000, () -> vidljiv(main, R.id.layLer));
        assertEquals(3, voznja(a).optInt("status_voznje"));
        assertEquals(40, auto().optInt("status"));
    }

    /** J11: two auctions from the ride list; a second bid is refused; one won auction declined, one confirmed. */
    @Test
    public void auction_bidTwiceRefused_wonDeclinedAndConfirmed() throws Exception {
        ActMain main = run.loginFirstDriver(false, false);
        // Two open auctions are created before the list is checked, so both must appear together.
        long a = srv.auction(2, "5", NULE, 0);   // Jevrejska, zone 1 Centar
        long b = srv.auction(1, "7", NULE, 0);   // Futoska, zone 2 Futoska pijaca
        run.waitFor("both auctions in the list", 15000, () -> listaVoznji(main) == 2);

        klikNaVoznju(main, a);
        DlgLicitacija dlg = ponuda(1);
        assertEquals("LICITACIJA", text(dlg, R.id.txtLicitacijaTitle));
        assertEquals("Centar", text(dlg, R.id.txtImeZone));
        dlg.findViewById(R.id.btn6).performClick();
        // The toast text is the only sign the bid was accepted.
        run.waitFor("bid accepted", 10000, () -> "Licitacija je prihvaćena".equals(ShadowToast.getTextOfLatestToast()));
        klikNaVoznju(main, b);
        DlgLicitacija dlgB = ponuda(2);
        assertEquals("Futoska pijaca", text(dlgB, R.id.txtImeZone));
        // Counting toasts before the click lets the wait notice any new toast, whatever its text.
        int tostova = ShadowToast.shownToastCount();
        dlgB.findViewById(R.id.btn8).performClick();
        run.waitFor("second bid accepted", 10000, () -> ShadowToast.shownToastCount() > tostova);
        // A second tap on the same ride shows a refusal toast and opens no dialog, so the count
        // stays at 2.
        klikNaVoznju(main, a);   // a second bid on the same ride
        assertEquals("Već ste licitirali za ovu vožnju!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, broj(DlgLicitacija.class));

        // Closing b makes the server offer the won auction, which opens a third dialog.
        assertEquals(5, srv.closeAuction(b));
        DlgLicitacija dobijena = ponuda(3);
        // The 8 min in the text is the bid made with btn8.
        assertEquals("Dobili ste vožnju sa licitacije! Vaše vreme: 8 min", text(dobijena, R.id.txtLabVoznjaNaLicitaciji));
        dobijena.findViewById(R.id.btnLicVoznjaOdbijanje).performClick();
        run.waitFor("won auction declined", 10000, () -> voznja(b).optInt("status_voznje") == 1);

        assertEquals(5, srv.closeAuction(a));
        ponuda(4).findViewById(R.id.btnLicVoznjaPrihvatanje).performClick();
        run.waitFor("won auction confirmed", 10000, () -> vidljiv(main, R.id.layLer));
        assertEquals(3, voznja(a).optInt("status_voznje"));
        // The confirmed ride keeps the 6 minutes bid with btn6.
        assertEquals(6, voznja(a).optInt("licitirano_vreme"));
        assertEquals(40, auto().optInt("status"));
        assertEquals("Jevrejska 5", text(main, R.id.txtLerStatus));
    }

    /**
     * J12: one ride to its ler and the return to the zone; then two rides (the second waits), a
     * drunk passenger, Stop before Start, the taximeter; then a ride cancelled by the dispatcher.
     */
    @Test
    public void rideInProgress_lerReturn_twoRides_taximeter_cancel() throws Exception {
        ActMain main = run.loginFirstDriver(false, false);
        uZoni(main);

        long a = srv.offerRide(5, 1, "10", 1, NULE);
        ponuda(1).findViewById(R.id.btn2).performClick();
        run.waitFor("LER panel", 10000, () -> vidljiv(main, R.id.layLer));
        // Before arrival only "arrived" and "late" are offered; the drunk-passenger button appears
        // only after arrival.
        assertTrue(vidljiv(main, R.id.btnLerStigo) && vidljiv(main, R.id.btnKasnim) && !vidljiv(main, R.id.btnLerPijan));
        main.findViewById(R.id.btnKasnim).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getWindow().getDecorView().findViewWithTag("5").performClick();
        run.waitFor("lateness at the server", 10000, () -> voznja(a).optInt("kasnim") == 5);

        main.findViewById(R.id.btnLerStigo).performClick();
        run.waitFor("arrived", 10000, () -> voznja(a).optInt("status_voznje") == 4 && main.getVoziloStatus() == 45);
        assertEquals(45, auto().optInt("status"));
        assertTrue(vidljiv(main, R.id.btnLerNemoguStati) && vidljiv(main, R.id.btnLerPijan) && !vidljiv(main, R.id.btnKasnim));
        idleFor(1);
        // One simulated second after arrival the countdown reads 04:5x, so it started near five
        // minutes; the message shows the actual text on failure.
        assertTrue(text(main, R.id.txtVremeCekanja), text(main, R.id.txtVremeCekanja).matches("04:5\\d"));
        main.findViewById(R.id.btnLerPravimKrug).performClick();
        run.waitFor("event 24 (circling)", 10000, () -> dogadjaj("24"));
        assertFalse(vidljiv(main, R.id.btnLer));
        // 300 simulated seconds use up the five-minute wait: the ler button appears and the
        // countdown hides.
        idleFor(300);   // the wait is over
        assertTrue(vidljiv(main, R.id.btnLer));
        assertFalse(vidljiv(main, R.id.txtVremeCekanja));
        main.findViewById(R.id.btnLerNemoguStati).performClick();
        run.waitFor("event 25 (can't stop)", 10000, () -> dogadjaj("25"));
        main.findViewById(R.id.btnLer).performClick();
        // Returning sets the car back to status 10 in its zone with the server's ler flag set, and
        // the ride to status 13.
        run.waitFor("back in zone 1 first", 10000, () -> main.getVoziloStatus() == 10 && auto().optBoolean("ler"));
        assertEquals(13, voznja(a).optInt("status_voznje"));
        assertEquals(1, auto().optInt("zona"));
        assertFalse(vidljiv(main, R.id.layLer));

        // two rides: the second waits for the first
        long b = srv.offerRide(5, 2, "3", 1, NULE);
        ponuda(2).findViewById(R.id.btn3).performClick();
        run.waitFor("B accepted", 10000, () -> vidljiv(main, R.id.layLer));
        long c = srv.offerRide(5, 5, "8", 1, NULE);
        ponuda(3).findViewById(R.id.btn4).performClick();
        // C is accepted while B is still current, so the server marks C as 3 but the panel keeps
        // showing B.
        run.waitFor("C accepted, waiting", 10000, () -> voznja(c).optInt("status_voznje") == 3);
        run.pump();
        assertEquals("Jevrejska 3", text(main, R.id.txtLerStatus));
        main.findViewById(R.id.btnLerStigo).performClick();
        run.waitFor("B arrived", 10000, () -> voznja(b).optInt("status_voznje") == 4);
        // Marking B's passenger drunk ends B with status 16 and moves the panel to the waiting
        // ride C.
        main.findViewById(R.id.btnLerPijan).performClick();
        run.waitFor("B drunk, C started", 10000, () -> voznja(b).optInt("status_voznje") == 16
                && "Njegoseva 8".equals(text(main, R.id.txtLerStatus)) && main.getVoziloStatus() == 40);
        assertEquals(40, auto().optInt("status"));

        // Stop while not driving must change nothing; the pump lets any queued work run before
        // continuing.
        main.findViewById(R.id.btnStop).performClick();   // Stop before Start: nothing happens
        run.pump();
        // Counting recovery broadcasts before the tap lets the wait see a new one after recovery.
        int oporavaka = broadcasts(SignalService.BCT_RECOVERY);
        main.findViewById(R.id.btnRecovery).performClick();
        run.waitFor("recovered", 10000, () -> broadcasts(SignalService.BCT_RECOVERY) > oporavaka);
        assertTrue(vidljiv(main, R.id.layLer));
        main.findViewById(R.id.btnStart).performClick();
        run.waitFor("C driving", 10000, () -> voznja(c).optInt("status_voznje") == 5 && main.getVoziloStatus() == 50);
        assertEquals(50, auto().optInt("status"));
        assertFalse(vidljiv(main, R.id.layLer));
        // The text is captured so a still-running wait countdown would show up as a change after 3
        // s.
        String cekanje = text(main, R.id.txtVremeCekanja);
        idleFor(3);
        assertEquals("no wait countdown runs any more", cekanje, text(main, R.id.txtVremeCekanja));
        main.findViewById(R.id.btnStop).performClick();
        // Stop finishes C (11 at the server) and frees the car (20).
        run.waitFor("C finished, car free", 10000, () -> voznja(c).optInt("status_voznje") == 11 && main.getVoziloStatus() == 20);
        assertEquals(20, auto().optInt("status"));

        // a ride cancelled by the dispatcher
        uZoni(main);
        long d = srv.offerRide(5, 1, "2", 1, NULE);
        ponuda(4).findViewById(R.id.btn1).performClick();
        run.waitFor("D accepted", 10000, () -> voznja(d).optInt("status_voznje") == 3 && vidljiv(main, R.id.layLer));
        srv.cancel(d);
        // The wait matches the dialog title, so an earlier alert dialog is not mistaken for the
        // cancel notice.
        run.waitFor("cancel dialog", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Vožnja otkazana".equals(naslov(ShadowAlertDialog.getLatestAlertDialog())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the cancel returns the car to zone 1 with status 10, as the ler return does.
        run.waitFor("D ended, back in zone 1", 10000, () -> voznja(d).optInt("status_voznje") == 13 && main.getVoziloStatus() == 10);
        assertEquals(1, auto().optInt("zona"));
    }

    /** J13: taximeter start with no ride makes a live ride (twice); a second Start during it is ignored. */
    @Test
    public void liveRide_twice_startTwiceIgnored() throws Exception {
        ActMain main = run.loginFirstDriver(false, true);
        uZoni(main);
        // The map view can take a while to be added to its container, hence the longer wait.
        run.waitFor("map", 20000, () -> mapa(main) != null);
        assertEquals(12.0, mapa(main).getZoomLevelDouble(), 0.01);

        main.findViewById(R.id.btnStart).performClick();
        run.waitFor("live ride at the server", 10000, () -> zive().length() == 1 && main.getVoziloStatus() == 50);
        JSONObject prva = zive().getJSONObject(0);
        assertEquals(5, prva.getInt("status_voznje"));
        assertEquals(50, auto().optInt("status"));
        // A short simulated frame lets the newly shown map lay out; the zoom and centre are
        // checked only after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // a frame: the shown map is laid out
        assertEquals(17.0, mapa(main).getZoomLevelDouble(), 0.01);
        // The centre matches the fix sent by uZoni.
        assertEquals(45.2540, mapa(main).getMapCenter().getLatitude(), 1e-4);
        assertEquals(19.8425, mapa(main).getMapCenter().getLongitude(), 1e-4);
        // The local ride table must hold a row under the id the server gave the live ride.
        run.waitFor("local row has the server's id", 10000,
                () -> jeLokalna(main, prva.optLong("id")));

        // Start during a running live ride must not create another one, so one live ride remains
        // after a second of real time.
        main.findViewById(R.id.btnStart).performClick();   // Start again during the ride
        pumpFor(1000);
        assertEquals(1, zive().length());

        main.findViewById(R.id.btnStop).performClick();
        run.waitFor("first live ride finished", 10000, () -> zive().optJSONObject(0).optInt("status_voznje") == 11
                && main.getVoziloStatus() == 20);
        main.findViewById(R.id.btnStart).performClick();
        // The second live ride is a new server row, appended after the finished first.
        run.waitFor("second live ride", 10000, () -> zive().length() == 2 && main.getVoziloStatus() == 50);
        main.findViewById(R.id.btnStop).performClick();
        run.waitFor("second finished", 10000, () -> zive().optJSONObject(1).optInt("status_voznje") == 11);
        assertEquals(20, auto().optInt("status"));
    }

    // ------------------------------------------------------------------ helpers

    /** A GPS fix in zone 1 (Centar); the car signs in there. */
    private void uZoni(ActMain main) {
        // Accuracy, wall time and elapsed realtime are all set, so the app treats the fix as
        // current and precise.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(45.2540);
        l.setLongitude(19.8425);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) run.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Done only when the server has the car in zone 1 and the app shows status 10.
        run.waitFor("in zone 1", 10000, () -> auto().optInt("zona") == 1 && main.getVoziloStatus() == 10);
    }

    /** Lets the app run for that long in real time (pings, HTTP answers). */
    private void pumpFor(long ms) {
        // The wait timeout is the pause plus 5 s, so waitFor's own limit never runs out before the
        // deadline.
        long end = System.currentTimeMillis() + ms;
        run.waitFor("time", ms + 5000, () -> System.currentTimeMillis() >= end);
    }

    /** Waits until the n-th offer dialog is showing. */
    private DlgLicitacija ponuda(int n) {
        // Both the count and isShowing are checked, so a dialog counted but already dismissed does
        // not end the wait.
        run.waitFor("offer " + n, 10000, () -> broj(DlgLicitacija.class) == n && ShadowDialog.getLatestDialog().isShowing());
        return (DlgLicitacija) ShadowDialog.getLatestDialog();
    }

    /**
     * Counts every dialog of the class shown since the test started, dismissed ones included, so
     * offer numbers grow across a test.
     */
    private static int broj(Class<? extends Dialog> cls) {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (cls.isInstance(d)) n++;
        return n;
    }

    /**
     * Moves only the main looper's simulated clock; no real time passes, unlike pumpFor.
     */
    private static void idleFor(int s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    /**
     * The view must be a TextView, or the cast throws.
     */
    private static String text(Dialog d, int id) { return ((TextView) d.findViewById(id)).getText().toString(); }
    private static String text(ActMain m, int id) { return ((TextView) m.findViewById(id)).getText().toString(); }

    private static int listaVoznji(ActMain main) {
        GridView gv = main.findViewById(R.id.gvVoznje);
        // Before the list gets an adapter there are no rides, so 0 is returned.
        return gv.getAdapter() == null ? 0 : gv.getAdapter().getCount();
    }

    /** Points of the route drawn on the map. */
    private static int ruta(ActMain main) {
        // Counts the points of the first Polyline overlay only; no map or no polyline gives 0.
        if (mapa(main) == null) return 0;
        for (Overlay o : mapa(main).getOverlays())
            if (o instanceof Polyline) return ((Polyline) o).getActualPoints().size();
        return 0;
    }

    /** The ride as the server holds it. */
    private JSONObject voznja(long id) {
        try {
            JSONArray v = srv.state().getJSONArray("voznje");
            // Linear search by server id; null when no ride has that id.
            for (int i = 0; i < v.length(); i++) if (v.getJSONObject(i).getLong("id") == id) return v.getJSONObject(i);
            return null;
        } catch (JSONException e) { throw new AssertionError(e); }
    }

    /** Vehicle 5 as the server holds it. */
    private JSONObject auto() {
        try {
            // Takes the first car in the server's list, vehicle 5 per the comment above.
            return srv.state().getJSONArray("auta").getJSONObject(0);
        } catch (JSONException e) { throw new AssertionError(e); }
    }

    /** Live rides (kriterijum 5) at the server, oldest first. */
    private JSONArray zive() {
        JSONArray r = new JSONArray();
        try {
            JSONArray v = srv.state().getJSONArray("voznje");
            // Keeps the server's array order and only rows with kriterijum 5.
            for (int i = 0; i < v.length(); i++) if (v.getJSONObject(i).getInt("kriterijum") == 5) r.put(v.getJSONObject(i));
        } catch (JSONException e) { throw new AssertionError(e); }
        return r;
    }

    private static boolean jeLokalna(ActMain main, long id) {
        try {
            // A JSONException while reading the local row fails the test instead of counting as
            // absent.
            return main.getTBVoznje().getVoznja(id, false) != null;
        } catch (JSONException e) { throw new AssertionError(e); }
    }

    /** How many broadcasts of that type the service has sent. */
    private int broadcasts(int tip) {
        int n = 0;
        // Intents without the type extra read as -1, so they never match a real type.
        for (Intent i : shadowOf(run.app).getBroadcastIntents()) if (i.getIntExtra(SignalService.BC_TYPE_KEY, -1) == tip) n++;
        return n;
    }

    /** Whether the server recorded an event of that type. */
    private boolean dogadjaj(String tip) {
        try {
            // Substring search on the serialized events; the closing quote keeps type "24" from
            // matching "240".
            return srv.state().getJSONArray("dogadjaji").toString().contains("\"tip\":\"" + tip + "\"");
        } catch (JSONException e) { throw new AssertionError(e); }
    }

    private static boolean vidljiv(ActMain main, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String naslov(AlertDialog d) {
        // String.valueOf turns a missing title into "null" rather than throwing.
        return String.valueOf(shadowOf(d).getTitle());
    }

    private static MapView mapa(ActMain main) {
        ViewGroup holder = main.findViewById(R.id.map_container);
        // Returns the container's first child only if it is a MapView, otherwise null.
        return holder.getChildCount() > 0 && holder.getChildAt(0) instanceof MapView ? (MapView) holder.getChildAt(0) : null;
    }

    /** Taps the ride with that server id in the ride list. */
    private static void klikNaVoznju(ActMain main, long id) {
        // Finds the row whose JSON id equals the server id and clicks it by position; a missing
        // ride fails the test.
        GridView gv = main.findViewById(R.id.gvVoznje);
        for (int i = 0; i < gv.getAdapter().getCount(); i++)
            if (((JSONObject) gv.getAdapter().getItem(i)).optLong("id") == id) {
                shadowOf(gv).performItemClick(i);
                return;
            }
        throw new AssertionError("ride " + id + " not in the list");
    }

    /** Whether ActMain's sound pool played the raw sound. */
    private static boolean played(ActMain main, int raw) throws Exception {
        // Reads ActMain's private _sounds and then its private _soundPool by reflection, so the
        // shadow can report which raw sounds were played.
        Field f = ActMain.class.getDeclaredField("_sounds");
        f.setAccessible(true);
        Field p = SoundNotifications.class.getDeclaredField("_soundPool");
        p.setAccessible(true);
        return shadowOf((SoundPool) p.get(f.get(main))).wasResourcePlayed(raw);
    }
}
