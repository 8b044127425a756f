/*
 * A JUnit entry point, run under Robolectric, for starting the app by hand. It starts the dispatch
 * server on port 8080, or on a free port if 8080 is taken, and points pref_url and the
 * nominatim.url property at it. It then follows the launcher intent one activity at a time,
 * granting any permissions asked for, until ActLogin opens. Finally it prints the login screen's
 * visible texts, draws its window into target/start.png, and with start.keep set keeps the main
 * looper running for that many seconds so the printed operator URLs can drive the app.
 */
package com.nordanix.utaxi.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.nordanix.utaxi.ActLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import dalvik.system.CloseGuard;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import stubs.server.DispatchServer;

/**
 * Start command (not a test): mvn -q test-compile surefire:test -Dtest=StartApp [-Dstart.keep=SECONDS]
 * Starts the dispatch stand-in, runs the app from its launcher intent as Android would until the
 * login screen shows, prints the screen's texts and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        DispatchServer server;
        try {
            // Binding 8080 fails with IOException when the port is taken, and port 0 then picks
            // any free one.
            server = DispatchServer.start(8080);
        } catch (IOException e) {
            server = DispatchServer.start(0);
        }
        Application app = RuntimeEnvironment.getApplication();
        // Written before the first activity is built, so the URL is already in place when the app
        // starts.
        app.getSharedPreferences("uxtaxi_pref", Context.MODE_MULTI_PROCESS).edit()
                .putString("pref_url", server.url()).commit();
        System.setProperty("nominatim.url", server.url());
        System.out.println("Dispatch stand-in: " + server.url() + " (pushes to 127.0.0.1:5001)");

        CloseGuard.setEnabled(false); // quiet the leak reports of cursors the app leaves open

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity act;
        // Each pass builds the activity named by the current intent and runs it through setup. If
        // it asked for permissions, they are granted and the result array of zeros
        // (PERMISSION_GRANTED) is reported back. After idling the looper, the next started
        // activity becomes the intent for the following pass.
        do {
            act = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
            if (asked != null) {
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        new int[asked.requestedPermissions.length]);
            }
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedActivity();
        } while (!(act instanceof ActLogin));

        System.out.println("Screen: " + act.getClass().getSimpleName() + " \"" + act.getTitle() + "\"");
        View decor = act.getWindow().getDecorView();
        print(decor);
        // Sized from the decor view as laid out by setup. NATIVE graphics mode makes draw render
        // real pixels into the bitmap.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");

        long keep = Long.getLong("start.keep", 0);
        if (keep > 0) {
            System.out.println("Running " + keep + " s; stand-in " + server.url());
            System.out.println("Operator: /operator/ride?vozilo=5&ulica=1&broj=10  /operator/auction?ulica=2&sekundi=20"
                    + "  /operator/close?id=  /operator/cancel?id=  /operator/message?text=  /operator/warning?tip=9&lat=&lng="
                    + "  /operator/penalty?vozilo=5&minuta=10  /operator/state");
            // Each 100 ms of real sleep is matched by 100 ms of looper time, so the app's timers
            // run at about wall-clock speed while operator requests arrive.
            for (long end = System.currentTimeMillis() + keep * 1000; System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
        server.stop();
    }

    /**
     * Hidden views are skipped together with their children, and a Spinner prints only its
     * selection without descending. An empty EditText prints its hint in parentheses, so a hint of
     * "PIN" shows as "(PIN)". Other TextViews, buttons included, print their text unless it is
     * empty.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof Spinner) {
            Object sel = ((Spinner) v).getSelectedItem();
            System.out.println("  [Spinner] " + (sel == null ? "(empty)" : sel));
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().length() > 0 || !(v instanceof EditText) ? t.getText().toString() : "(" + t.getHint() + ")";
            if (text.length() > 0)
                System.out.println("  [" + v.getClass().getSimpleName() + "] " + text);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
