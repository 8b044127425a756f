package com.nordanix.utaxi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.nordanix.utaxi.signal_service.ServerThread;
import com.nordanix.utaxi.signal_service.SignalService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.DispatchServer;

/**
 * Runs the app against the dispatch stand-in the way Android joins its parts: started activities are
 * built (ActMain, singleTask, gets onNewIntent), started services reach the one SignalService, and the
 * main looper runs while background threads answer.
 */
public class AppRun {

    public final Application app = RuntimeEnvironment.getApplication();
    public final DispatchServer server;
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public ServiceController<SignalService> service;

    public AppRun() throws Exception {
        server = DispatchServer.start(0);
        prefs().edit().putString("pref_url", server.url()).commit();
        System.setProperty("nominatim.url", server.url());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public SharedPreferences prefs() {
        return app.getSharedPreferences("uxtaxi_pref", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Ends the app and the stand-in. The app's requests still under way finish first and their replies
     * are dropped, so that none reaches a later test's service through the service's static handler.
     */
    public void stop() {
        if (service != null) service.destroy();
        for (ActivityController<? extends Activity> a : activities)
            if (!a.get().isDestroyed()) a.pause().stop().destroy();
        for (Thread t : Thread.getAllStackTraces().keySet())     // a push listener still up here would hold port 5001 for the next test
            if (t instanceof ServerThread) { ((ServerThread) t).stopServer(); t.interrupt(); }
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getClassLoader()
                == AppRun.class.getClassLoader() && t.getClass().getSimpleName().matches("\\w*(Post|Sync|Ping|Socket)Thread")))
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        if (SignalService.handler != null) SignalService.handler.removeCallbacksAndMessages(null);
        server.stop();
    }

    /** Idles the main looper, then hands started services and activities on; once. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(SignalService.class, i).create();
            service.withIntent(i).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        List<Intent> started = new ArrayList<>();
        while ((i = shadowOf(app).getNextStartedActivity()) != null) started.add(0, i); // newest comes first
        for (Intent s : started) open(s);
    }

    private void open(Intent i) {
        if (i.getComponent() == null) return; // another app's screen (market, Bluetooth request)
        String cls = i.getComponent().getClassName();
        for (ActivityController<? extends Activity> a : activities)
            if (cls.equals(ActMain.class.getName()) && a.get() instanceof ActMain && !a.get().isFinishing()
                    && !a.get().isDestroyed()) {
                a.newIntent(i).pause().resume();
                return;
            }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(cls);
            activities.add(Robolectric.buildActivity(c, i).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Pumps until the condition holds, or fails after the given milliseconds. */
    public void waitFor(String what, long ms, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            pump();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Cursors opened and not closed in this test (Robolectric's CloseGuard keeps them). */
    public static long openCursors() {
        return ShadowCloseGuard.getErrors().stream().filter(e -> e.getMessage().contains("AbstractCursor")).count();
    }

    /** The newest live activity of that class. */
    public <T extends Activity> T top(Class<T> cls) {
        for (int k = activities.size() - 1; k >= 0; k--) {
            Activity a = activities.get(k).get();
            if (cls.isInstance(a) && !a.isFinishing() && !a.isDestroyed()) return cls.cast(a);
        }
        return null;
    }

    public ActLogin openLogin() {
        open(new Intent(app, ActLogin.class));
        pump();
        return top(ActLogin.class);
    }

    /** Sihronizacija with the given boxes ticked; returns the toast that reports the result. */
    public String sync(ActLogin login, boolean ulice, boolean brojevi, boolean rute) {
        ShadowToast.reset();
        login.findViewById(R.id.btnSihronizacija).performClick();
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((CheckBox) dlg.findViewById(R.id.chbSihSoundUlice)).setChecked(ulice);
        ((CheckBox) dlg.findViewById(R.id.chbSihSoundBrojevi)).setChecked(brojevi);
        ((CheckBox) dlg.findViewById(R.id.chbSihRuteFile)).setChecked(rute);
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("sync result", 60000, () -> ShadowToast.shownToastCount() > 0);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Picks the driver and then one of that driver's vehicles, types the password, taps Prijava. */
    public void tapLogin(ActLogin login, int vozac, int vozilo, String sifra) {
        Spinner spVozac = login.findViewById(R.id.spVozac);
        spVozac.setSelection(vozac);
        pump();
        Spinner spVozilo = login.findViewById(R.id.spVozilo);
        spVozilo.setSelection(vozilo);
        pump();
        EditText txtSif = login.findViewById(R.id.txtSifra);
        if (sifra != null && txtSif.getVisibility() == View.VISIBLE) txtSif.setText(sifra);
        login.findViewById(R.id.btnPrijava).performClick();
    }

    /** Syncs, logs the first driver in with his first vehicle, and waits for ActMain and the service. */
    public ActMain loginFirstDriver() {
        return loginFirstDriver(false, false);
    }

    /** The same, with street sounds and route files synced as asked. */
    public ActMain loginFirstDriver(boolean ulice, boolean rute) {
        ActLogin login = openLogin();
        sync(login, ulice, false, rute);
        tapLogin(login, 0, 0, "12345");
        return mainUp();
    }

    /** Waits for ActMain and the service after a login. */
    public ActMain mainUp() {
        waitFor("ActMain and SignalService", 20000, () -> top(ActMain.class) != null && service != null);
        return top(ActMain.class);
    }
}
