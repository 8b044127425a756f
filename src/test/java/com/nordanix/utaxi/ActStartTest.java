/*
 * Tests ActStart's permission flow. The activity is launched through the package's launcher
 * intent, which must exist, and is expected to request the permissions. Each test then calls
 * onRequestPermissionsResult directly with chosen results and checks the toast, whether a new
 * request was made and whether login started. The first test sets the rationale flag so a denial
 * leads to another request; the second leaves it unset.
 */
package com.nordanix.utaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** J1: the launcher intent asks for the permissions; granted, login opens; denied, it asks again. */
@RunWith(RobolectricTestRunner.class)
public class ActStartTest {

    /**
     * The order matches the positions in the grant result arrays, where index 0, fine location, is
     * the one denied.
     */
    private static final String[] PERMS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION};

    private ActStart launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("ActStart is the launcher", launcher);
        // setup runs create, start and resume, during which the permission request is expected.
        ActivityController<ActStart> c = Robolectric.buildActivity(ActStart.class, launcher).setup();
        return c.get();
    }

    @Test
    public void grantedPermissionsOpenLogin_deniedAskAgain() {
        ActStart act = launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);

        // A true rationale means the system would still show the prompt, so a denial must lead to
        // a fresh request object.
        shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(PERMS[0], true);  // the system still asks
        // 0 is PackageManager.PERMISSION_GRANTED, so only fine location is denied here.
        act.onRequestPermissionsResult(asked.requestCode, PERMS, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
        assertEquals("Morate prihvatiti dozvole!", ShadowToast.getTextOfLatestToast());
        assertNotSame("asks again", asked, shadowOf(act).getLastRequestedPermission());

        Application app = RuntimeEnvironment.getApplication();
        // Granted in the shadow so any check the activity makes after the result passes too.
        shadowOf(app).grantPermissions(PERMS);
        act.onRequestPermissionsResult(asked.requestCode, PERMS, new int[]{0, 0, 0});
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActLogin.class.getName(), next.getComponent().getClassName());
        // The activity should finish after starting login.
        assertEquals(true, act.isFinishing());
    }

    /** Denied with "don't ask again": the system answers denied at once, so it is not asked in a loop. */
    @Test
    public void deniedForGood_notAskedAgain() {
        ActStart act = launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        // The rationale flag is left unset, so the same request must remain the latest and the
        // activity must not finish.
        act.onRequestPermissionsResult(asked.requestCode, PERMS, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
        assertEquals("Morate prihvatiti dozvole!", ShadowToast.getTextOfLatestToast());
        assertSame("not asked again", asked, shadowOf(act).getLastRequestedPermission());
        assertEquals("no login", false, act.isFinishing());
    }
}
