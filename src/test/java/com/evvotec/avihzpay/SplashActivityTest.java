/*
 * Robolectric tests that start SplashActivity, run the main looper for two seconds and check which
 * activity it opens next. Both tests share startAndWait. Without a saved token the splash must
 * open LandingActivity, finish itself and leave the app name and frontend URL in the Crashlytics
 * keys. With token "abc" stored under "token" in the "Pref" preferences, it must open
 * MainActivity.
 */
package com.evvotec.avihzpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private SplashActivity startAndWait() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs only main-looper tasks due within 2000 ms of start; anything the splash posts for
        // later never runs here, so getNextStartedActivity would return null and the getComponent
        // call in each test would throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return splash;
    }

    @Test
    public void withoutTokenOpensLanding() {
        SplashActivity splash = startAndWait();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The keys are read straight from the map in the Crashlytics stub and compared as exact
        // strings, so the frontend URL must keep its trailing slash.
        assertEquals("AvihzPay", FirebaseCrashlytics.getInstance().keys.get("app_name"));
        assertEquals("http://localhost:8089/", FirebaseCrashlytics.getInstance().keys.get("frontend_url"));
    }

    @Test
    public void withSavedTokenOpensPortal() {
        Context context = RuntimeEnvironment.getApplication();
        // commit() rather than apply() so the token is written before startAndWait builds the
        // activity.
        context.getSharedPreferences("Pref", 0).edit().putString("token", "abc").commit();
        SplashActivity splash = startAndWait();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
