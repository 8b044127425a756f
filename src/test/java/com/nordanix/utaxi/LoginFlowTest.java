package com.nordanix.utaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5: sync, then driver, vehicle and password log in; ActMain and the service take over. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    private AppRun run;

    @Before public void setUp() throws Exception { run = new AppRun(); }
    @After public void tearDown() { run.stop(); }

    @Test
    public void loginStartsMainAndService() {
        ActMain main = run.loginFirstDriver();
        assertNotNull(main);
        assertEquals("7", run.prefs().getString("vozac", ""));
    }
}
