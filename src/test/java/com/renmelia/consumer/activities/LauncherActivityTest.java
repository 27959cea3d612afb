package com.renmelia.consumer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renmelia.consumer.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import apistub.ApiStubServer;

/** A1: the launcher opens the home screen and finishes. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void launchOpensHomeAndFinishes() throws Exception {
        ApiStubServer server = TestHost.startServer();
        try {
            TestHost.setLocation(TestHost.TOKYO_LAT, TestHost.TOKYO_LNG);
            ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
            Intent next = shadowOf(launcher.get()).getNextStartedActivity();
            assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(launcher.get().isFinishing());

            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
            TestHost.runUntil(() -> false, 3000);
            assertTrue(home.findViewById(com.renmelia.consumer.R.id.map_container) != null);
        } finally {
            server.stop();
        }
    }
}
