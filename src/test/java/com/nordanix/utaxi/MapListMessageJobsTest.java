package com.nordanix.utaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** J15 map, J16 ride list and info, J17 messages and warnings, run against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapListMessageJobsTest {
    private AppRun run;

    @Before public void setUp() throws Exception { run = new AppRun(); }
    @After public void tearDown() { run.stop(); }

    /** A GPS fix as the location manager hands it to the service. */
    private void fix(double lat, double lng) {
        later(5000);   // the service asked for a fix every 5 s
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) run.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        run.pump();
    }

    private static MapView map(Activity main) {
        FrameLayout holder = main.findViewById(R.id.map_container);
        return holder.getChildCount() > 0 ? (MapView) holder.getChildAt(0) : null;
    }

    private static <T extends Overlay> T overlay(MapView m, Class<T> cls) {
        for (Overlay o : m.getOverlays())
            if (cls.isInstance(o)) return cls.cast(o);
        return null;
    }

    private static int routePoints(MapView m) {
        Polyline p = overlay(m, Polyline.class);
        return p == null ? 0 : p.getActualPoints().size();
    }

    /** Lets frames and gesture timeouts run on the main looper. */
    private void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        run.pump();
    }

    private void touch(View v, int action, float x, float y, long down) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger on the map at the point (on a marker: just above it, its icon stands on the point): held or a tap. */
    private void press(MapView m, GeoPoint p, boolean hold) {
        Point px = m.getProjection().toPixels(p, null);
        px.y -= 10;
        long down = SystemClock.uptimeMillis();
        touch(m, MotionEvent.ACTION_DOWN, px.x, px.y, down);
        later(hold ? 1000 : 50);
        touch(m, MotionEvent.ACTION_UP, px.x, px.y, down);
        later(400);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private JSONArray serverList(String key) throws Exception {
        return run.server.state().getJSONArray(key);
    }

    private boolean hasEvent(int tip, String poruka) throws Exception {
        JSONArray d = serverList("dogadjaji");
        for (int i = 0; i < d.length(); i++)
            if (String.valueOf(tip).equals(d.getJSONObject(i).optString("tip"))
                    && (poruka == null || poruka.equals(d.getJSONObject(i).optString("poruka"))))
                return true;
        return false;
    }

    /** Address dialog: a street typed (picked from the list when pick) and a house number, then OK (Odustani when broj is null). */
    private void adresa(ActMain main, String ulica, boolean pick, String broj) {
        main.findViewById(R.id.btnGoToLocation).performClick();
        AlertDialog d = dialog();
        AutoCompleteTextView act = d.findViewById(R.id.AutoCompleteTextDialogStreetName);
        act.setText(ulica);
        if (pick) {
            run.waitFor("street list", 5000, () -> act.getAdapter().getCount() == 1);
            act.showDropDown();
            later(100);
            ListView list = ((ListPopupWindow) ReflectionHelpers.getField(act, "mPopup")).getListView();
            list.performItemClick(list.getChildAt(0), 0, 0);   // the driver taps the first street
        }
        ((EditText) d.findViewById(R.id.editTextHouseNumbers)).setText(broj);
        d.getButton(broj != null ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    /** J15: zones, car marker; zoom, follow, rotate; routes to a local street, a geocoded and the last address. */
    @Test
    public void mapDrawsZonesCarAndRoutes() throws Exception {
        ActMain main = run.loginFirstDriver(false, true);
        run.waitFor("map", 30000, () -> map(main) != null);
        MapView m = map(main);
        main.findViewById(R.id.imgLeftRight).performClick();
        later(100);
        run.waitFor("zone 1 drawn after the sign-in", 20000, () -> { fix(45.2545, 19.8425); return overlay(m, Polygon.class) != null; });
        assertEquals("car marker", 1, overlay(m, ItemizedIconOverlay.class).size());

        double zoom = m.getZoomLevelDouble();
        main.findViewById(R.id.btnZoomIn).performClick();
        later(1000);
        assertEquals(zoom + 1, m.getZoomLevelDouble(), 0.01);
        main.findViewById(R.id.btnZoomOut).performClick();
        later(1000);
        assertEquals(zoom, m.getZoomLevelDouble(), 0.01);

        main.findViewById(R.id.btnZoomToLocation).performClick();    // follow off: the map stays
        fix(45.2550, 19.8430);
        assertEquals(45.2545, m.getMapCenter().getLatitude(), 0.0002);
        main.findViewById(R.id.btnZoomToLocation).performClick();    // follow on: centred on the car
        fix(45.2545, 19.8425);
        assertEquals(45.2545, m.getMapCenter().getLatitude(), 0.0002);

        main.findViewById(R.id.btnToggleAutoMapRotate).performClick();   // rotation off: north up
        assertEquals(0f, m.getMapOrientation(), 0.01f);

        adresa(main, "Futo", true, "");                                   // a local street (tip 1)
        run.waitFor("route to Futoska", 20000, () -> routePoints(m) > 1);
        assertEquals("Futoska", run.prefs().getString("poslednja_ulica_naziv", ""));
        main.findViewById(R.id.btnGoToLocation).performClick();           // the same button clears it
        assertEquals(0, routePoints(m));
        adresa(main, "Futo", true, null);                                 // picked, then Odustani: not kept for the next address

        adresa(main, "Bulevar oslobodjenja", false, "12");                // geocoded by the stand-in
        run.waitFor("route to the geocoded address", 20000, () -> routePoints(m) > 1);
        assertEquals("Bulevar oslobodjenja", run.prefs().getString("poslednja_ulica_naziv", ""));
        main.findViewById(R.id.btnGoToLocation).performClick();

        main.findViewById(R.id.btnGoToLocation).performClick();           // the last address again
        dialog().findViewById(R.id.button_poslednja_lokacija).performClick();
        run.waitFor("route to the last address", 20000, () -> routePoints(m) > 1);
        main.findViewById(R.id.btnGoToLocation).performClick();

        ShadowToast.reset();
        adresa(main, "Nepostojeca", false, "3");                          // not found: said, no route
        run.waitFor("not found", 20000, () -> "Lokacija nije pronađena".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, routePoints(m));
    }

    /** Warning markers (ids as uid) on the map. */
    private static int warnings(MapView m) {
        int n = 0;
        for (Overlay o : m.getOverlays())
            if (o instanceof ItemizedIconOverlay)
                for (int i = 0; i < ((ItemizedIconOverlay<?>) o).size(); i++)
                    if (((OverlayItem) ((ItemizedIconOverlay<?>) o).getItem(i)).getUid() != null) n++;
        return n;
    }

    /** Sends the crowd / police report dialog that a menu item opened. */
    private void report(String title, String text) {
        AlertDialog d = dialog();
        assertEquals(title, shadowOf(d).getTitle().toString());
        ((EditText) d.findViewById(R.id.txtPoruka)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** J15: long-press and car marker menus; crowd, police and extra-vehicle reports; a warning marker removed. */
    @Test
    public void mapMenusReportAndRemoveWarnings() throws Exception {
        ActMain main = run.loginFirstDriver(false, true);
        run.waitFor("map", 30000, () -> map(main) != null);
        MapView m = map(main);
        main.findViewById(R.id.imgLeftRight).performClick();
        fix(45.2545, 19.8425);
        main.findViewById(R.id.btnToggleAutoMapRotate).performClick();
        for (int i = 0; i < 4; i++) {                                     // zoomed in to street level
            main.findViewById(R.id.btnZoomIn).performClick();
            later(500);
        }
        GeoPoint tacka = new GeoPoint(45.2560, 19.8440);

        press(m, tacka, true);                                            // long-press: route to the point
        assertEquals(4, shadowOf(dialog()).getItems().length);
        shadowOf(dialog()).clickOnItem(0);
        run.waitFor("route to the point", 20000, () -> routePoints(m) > 1);
        assertEquals("Ručno izabrana adresa", run.prefs().getString("poslednja_ulica_naziv", ""));
        main.findViewById(R.id.btnGoToLocation).performClick();

        press(m, tacka, true);                                            // crowd at the point
        shadowOf(dialog()).clickOnItem(1);
        report("Prijava gužve", "guzva na raskrsnici");
        press(m, new GeoPoint(45.2550, 19.8410), true);                   // police elsewhere
        shadowOf(dialog()).clickOnItem(2);
        report("Prijava policije", "radar");
        run.waitFor("two warning markers", 30000, () -> warnings(m) == 2);
        fix(45.2545, 19.8425);
        for (int i = 0; i < 2; i++) {
            main.findViewById(R.id.btnZoomOut).performClick();
            later(500);
        }
        assertTrue(hasEvent(7, "guzva na raskrsnici") && hasEvent(9, "radar"));
        JSONObject guzva = serverList("upozorenja").getJSONObject(0);
        assertEquals(45.2560, guzva.getDouble("lat"), 0.0003);

        GeoPoint druga = new GeoPoint(45.2552, 19.8435);
        press(m, druga, true);                                            // extra vehicle: TaxiCall's screen
        shadowOf(dialog()).clickOnItem(3);
        Intent poziv = shadowOf(run.app).getNextStartedActivity();
        assertEquals(new ComponentName("com.nordanix.uctaxicall", "com.nordanix.uctaxicall.ActMain"), poziv.getComponent());
        assertEquals(Intent.ACTION_CALL, poziv.getAction());
        assertEquals(45.2552, poziv.getDoubleExtra("lat", 0), 0.0003);
        shadowOf(run.app).checkActivities(true);                         // TaxiCall not installed: said
        press(m, druga, true);
        shadowOf(dialog()).clickOnItem(3);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Aplikacija TaxiCall nije instalirana!"));

        GeoPoint auto = new GeoPoint(45.2545, 19.8425);                   // the car marker's menu: crowd here
        assertNotNull("inside its zone", overlay(m, Polygon.class));
        press(m, auto, false);
        assertEquals(3, shadowOf(dialog()).getItems().length);
        shadowOf(dialog()).clickOnItem(0);
        report("Prijava gužve", "kod mene");
        run.waitFor("third warning marker", 30000, () -> warnings(m) == 3);

        press(m, new GeoPoint(45.2550, 19.8410), true);                   // police marker: removed on confirm
        assertEquals("Ukloniti obaveštenje sa mape?", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.waitFor("police marker gone", 30000, () -> warnings(m) == 2);
        assertEquals(0, serverList("upozorenja").getJSONObject(1).getInt("aktivan"));
    }

    private static final String NULE = "00000000000000000000000000000000";

    /** A horizontal swipe over the view, dx pixels long. */
    private void swipe(View v, float dx) {
        long down = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, 200, 50, down);
        touch(v, MotionEvent.ACTION_UP, 200 + dx, 50, down);
        later(100);
    }

    /** The stand-in's stored ride. */
    @SuppressWarnings("unchecked")
    private JSONObject stand(long id) {
        return ((java.util.Map<Long, JSONObject>) ReflectionHelpers.getField(run.server, "voznje")).get(id);
    }

    private static boolean listShown(ActMain main) {
        return main.findViewById(R.id.layListaVoznjiRoot).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.layMapaRoot).getVisibility() == View.GONE;
    }

    private int myReceivers() {
        int n = 0;
        for (android.content.BroadcastReceiver r : shadowOf(run.app).getReceiversForIntent(new Intent("uctaxi_bc_low_priority")))
            if (r.getClass().getName().startsWith(ActMain.class.getName())) n++;
        return n;
    }

    /** J16: rides listed, a ride's info and "show on map"; map/list by button and swipe; day/night theme. */
    @Test
    public void rideListInfoSwitchAndTheme() throws Exception {
        ActMain main = run.loginFirstDriver(false, true);
        run.waitFor("map", 30000, () -> map(main) != null);
        fix(45.2545, 19.8425);
        synchronized (run.server) {                         // car 6 is not logged in: neither ride goes to a car
            stand(run.server.offerRide(6, 1, "10", 1, NULE)).put("status_voznje", 5);            // started
            stand(run.server.offerRide(6, 4, "5", 2, NULE)).put("kriterijum", JSONObject.NULL);  // no criterion
        }
        GridView gv = main.findViewById(R.id.gvVoznje);
        run.waitFor("two rides listed", 20000, () -> gv.getAdapter() != null && gv.getAdapter().getCount() == 2);
        later(100);
        assertTrue(listShown(main));

        int zj = ((JSONObject) gv.getAdapter().getItem(0)).getString("adresa_start").startsWith("Zmaj") ? 0 : 1;
        gv.performItemClick(gv.getChildAt(zj), zj, gv.getAdapter().getItemId(zj));
        AlertDialog info = dialog();
        assertTrue(info.isShowing());
        assertEquals("Adresa: Zmaj Jovina 5", ((TextView) info.findViewById(R.id.txtInfoAdresa)).getText().toString());
        info.findViewById(R.id.btnPrikaziNaMapi).performClick();          // show on map: centred on the address
        assertTrue(!listShown(main) && !info.isShowing());
        later(100);
        MapView m = map(main);
        assertEquals(45.2540, m.getMapCenter().getLatitude(), 0.0001);
        assertEquals(19.8460, m.getMapCenter().getLongitude(), 0.0001);

        ListView lv = main.findViewById(R.id.lvVoznje);                   // the map's small list: the other ride
        assertEquals(2, lv.getAdapter().getCount());
        lv.performItemClick(null, 1 - zj, lv.getAdapter().getItemId(1 - zj));
        assertEquals("Adresa: Futoska 10", ((TextView) dialog().findViewById(R.id.txtInfoAdresa)).getText().toString());
        assertEquals("Status: Startovana", ((TextView) dialog().findViewById(R.id.txtInfoStatus)).getText().toString());
        dialog().findViewById(R.id.btnOdustani).performClick();

        main.findViewById(R.id.imgLeftRight).performClick();              // button: map -> list
        assertTrue(listShown(main));
        swipe(gv, -100);                                                  // too short a swipe: stays
        assertTrue(listShown(main));
        swipe(gv, -200);                                                  // swipe: list -> map
        assertTrue(!listShown(main));
        swipe(lv, 200);                                                   // and back over the small list
        assertTrue(listShown(main));

        assertEquals(1, myReceivers());
        main.findViewById(R.id.imgDayNight).performClick();               // night: the screen is made again
        run.waitFor("night map", 30000, () -> run.top(ActMain.class) != main && map(run.top(ActMain.class)) != null);
        ActMain noc = run.top(ActMain.class);
        assertEquals(R.style.uctAppStyleDark, GLO.CURR_APP_THEME);
        assertEquals(0.7f, map(noc).getAlpha(), 0.01f);
        assertEquals("the old screen's receiver is gone", 1, myReceivers());
        noc.findViewById(R.id.imgDayNight).performClick();                // and day again
        run.waitFor("day", 30000, () -> run.top(ActMain.class) != noc);
        assertEquals(R.style.uctAppStyle, GLO.CURR_APP_THEME);
        assertEquals(1, myReceivers());
    }

    /** Whether ActMain's sound pool played the raw sound. */
    private static boolean played(ActMain main, int raw) {
        Object zvuci = ReflectionHelpers.getField(main, "_sounds");
        return shadowOf((android.media.SoundPool) ReflectionHelpers.getField(zvuci, "_soundPool")).wasResourcePlayed(raw);
    }

    private String post(String php, String form) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(run.server.url() + "/uctaxi/api/" + php + ".php").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    /** J17: texts to the dispatcher (an empty one is not sent); his message; a notice to all; panic button and another car's panic. */
    @Test
    public void messagesWarningsAndPanic() throws Exception {
        ActMain main = run.loginFirstDriver(false, false);                                      // no route files: no map (G35)
        main.findViewById(R.id.imgPoruka).performClick();                 // empty: not sent
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(run.app).peekNextStartedService());
        main.findViewById(R.id.imgPoruka).performClick();
        ((EditText) dialog().findViewById(R.id.txtPoruka)).setText("Stizem za 5 minuta");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        main.findViewById(R.id.imgPoruka).performClick();
        ((EditText) dialog().findViewById(R.id.txtPoruka)).setText("Kod \"Merkatora\" gužva");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.waitFor("both texts at the server", 20000, () -> {
            try { return hasEvent(10, "Stizem za 5 minuta") && hasEvent(10, "Kod Merkatora gužva"); } catch (Exception e) { throw new AssertionError(e); }
        });
        assertTrue(!hasEvent(10, ""));

        assertEquals("0", run.server.message("Javite se centrali"));     // the dispatcher's message, pushed
        run.waitFor("message shown", 20000, () -> dialog().isShowing() && "Poruka od dispečera".equals(shadowOf(dialog()).getTitle().toString()));
        assertEquals("Javite se centrali", shadowOf(dialog()).getMessage().toString());
        assertTrue(played(run.top(ActMain.class), R.raw.regulus));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        NotificationManager nm = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        run.server.warning(34, 45.254, 19.8425, "Sutra sastanak u 10h");                 // notices to all drivers
        long id = run.server.warning(34, 45.254, 19.8425, "Futoska zatvorena do 14h");
        run.waitFor("notices posted", 20000, () -> shadowOf(nm).getNotification((int) id) != null);
        Notification n = shadowOf(nm).getNotification((int) id);
        assertNotNull("posted on a channel", n.getChannelId());
        assertNotNull("that exists", nm.getNotificationChannel(n.getChannelId()));
        Intent otvori = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), otvori.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, otvori.getFlags());
        DataSource zvuk = DataSource.toDataSource("android.resource://" + run.app.getPackageName() + "/" + R.raw.poruka_od_dispecera);
        ShadowMediaPlayer.addMediaInfo(zvuk, new ShadowMediaPlayer.MediaInfo(1000, 0));
        NotificationActivity na = Robolectric.buildActivity(NotificationActivity.class, otvori).setup().get();
        AlertDialog nd = dialog();
        assertEquals("Futoska zatvorena do 14h", shadowOf(nd).getMessage().toString());
        nd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(na.isFinishing());
        ShadowMediaPlayer.addException(zvuk, new java.io.IOException("no sound"));   // the sound fails: the notice still shows
        Robolectric.buildActivity(NotificationActivity.class, otvori).setup();
        assertEquals("Futoska zatvorena do 14h", shadowOf(dialog()).getMessage().toString());

        main = run.top(ActMain.class);
        fix(45.2545, 19.8425);
        main.findViewById(R.id.btnPanik).performClick();                  // own panic: sent from here, no alarm here
        run.waitFor("panic at the server", 20000, () -> {
            try { return hasEvent(8, null); } catch (Exception e) { throw new AssertionError(e); }
        });
        assertEquals(45.2545, serverList("upozorenja").getJSONObject(2).getDouble("lat"), 0.0001);
        assertTrue(post("log_in", "id_vozaca=8&id_vozila=6&sif=01cfcd4f6b8770febfb40cb906715822&sync_ver=2").contains("id_vozaca"));
        ShadowToast.reset();
        post("add_event", "id_vozaca=8&id_vozila=6&tip=8&lat=45.2541&lng=19.8450");   // car 6 (102) in trouble
        String alarm = "PANIK! Vozilo (102) NS-456-CD\n crna, Dacia, Logan";
        run.waitFor("alarm for car 102", 20000, () -> ShadowToast.showedToast(alarm));
        assertTrue(played(run.top(ActMain.class), R.raw.panik_alarm));
        run.waitFor("warnings stored with no cursor left open", 5000, () -> AppRun.openCursors() == 0);
        assertTrue("no alarm for one's own panic", !ShadowToast.showedToast(alarm.replace("(102) NS-456-CD\n crna, Dacia, Logan", "(101) NS-123-AB\n bela, Skoda, Octavia")));
    }
}
