package com.calroto.crm;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calroto.crm.stubs.CrmServerStandIn;
import com.calroto.crm.stubs.PhoneStandIn;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app as the start does: the CRM stand-in on CRM_URL's port, the phone stand-in installed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneStandIn.Telecom.class)
public abstract class AppTestBase {
    protected CrmServerStandIn crm;

    @Before
    public void startStandIns() throws Exception {
        crm = CrmServerStandIn.start(BuildConfig.CRM_URL);
        PhoneStandIn.install();
    }

    @After
    public void stopCrm() {
        crm.stop();
    }

    protected static final String[] PHONE_PERMISSIONS = {Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG};

    protected static void grantPhonePermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE_PERMISSIONS);
    }

    protected static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    protected static ActivityController<MainActivity> startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    protected static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected static ShadowWebView page(MainActivity activity) {
        return shadowOf(webView(activity));
    }

    protected static MainActivity.CrmBridge bridge(MainActivity activity) {
        return (MainActivity.CrmBridge) page(activity).getJavascriptInterface("AndroidCRM");
    }

    /** Keeps the main looper running, its clock ahead of real time, for the given looper time. */
    protected static void runFor(long millis) throws InterruptedException {
        for (long run = 0; run < millis; run += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) runFor(100);
        assertTrue(condition.getAsBoolean());
    }
}
