/*
 * The start: runs MainActivity in Robolectric as the phone would, against the CRM stand-in and the
 * phone stand-in, for start.seconds (120 unless set) of real time, and prints what happens. It is
 * signed in as the CRM page is after sign-in. Not part of the default test run; see the README.
 */
package com.calroto.crm.stubs;

import android.Manifest;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calroto.crm.BuildConfig;
import com.calroto.crm.MainActivity;

import java.time.Duration;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneStandIn.Telecom.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        CrmServerStandIn crm = CrmServerStandIn.start(BuildConfig.CRM_URL);
        PhoneStandIn.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowWebView page = shadowOf((WebView) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0));
        ((MainActivity.CrmBridge) page.getJavascriptInterface("AndroidCRM")).setAuthToken("start-token");
        System.out.println("[app] loaded " + page.getLastLoadedUrl() + ", signed in. Queue a call with: curl -d "
                + "'{\"callId\":\"c1\",\"mobile\":\"13800138000\",\"customerName\":\"张三\"}' "
                + BuildConfig.CRM_URL + "stub/calls");
        String script = null;
        String toast = null;
        long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 120);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            if (!Objects.equals(toast, ShadowToast.getTextOfLatestToast())) {
                toast = ShadowToast.getTextOfLatestToast();
                System.out.println("[app] toast: " + toast);
            }
            if (!Objects.equals(script, page.getLastEvaluatedJavascript())) {
                script = page.getLastEvaluatedJavascript();
                System.out.println("[app] page: " + script);
            }
        }
        app.pause().stop().destroy();
        crm.stop();
    }
}
