package com.calroto.crm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.calroto.crm.stubs.PhoneStandIn;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test for each job the app offers, through MainActivity as Robolectric starts it. */
public class JobsTest extends AppTestBase {
    @Test
    public void opensCrmRestoresHistoryAndGoesBack() {
        ActivityController<MainActivity> app = startApp();
        ShadowWebView page = page(app.get());
        assertEquals(BuildConfig.CRM_URL, page.getLastLoadedUrl());
        assertTrue(page.getJavascriptInterface("AndroidCRM") instanceof MainActivity.CrmBridge);
        WebSettings settings = webView(app.get()).getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertTrue(settings.getUserAgentString().endsWith(" AGuiCRMAndroid/" + BuildConfig.VERSION_NAME));
        page.pushEntryToHistory(BuildConfig.CRM_URL);
        page.pushEntryToHistory(BuildConfig.CRM_URL + "customers");

        app.recreate();
        ShadowWebView restored = page(app.get());
        assertEquals(BuildConfig.CRM_URL + "customers", restored.getLastLoadedUrl());
        app.get().onBackPressed();
        assertEquals(1, restored.getGoBackInvocations());
        assertFalse(app.get().isFinishing());
        app.get().onBackPressed();
        assertTrue(app.get().isFinishing());
    }

    @Test
    public void followsLinks() {
        MainActivity activity = startApp().get();
        WebViewClient client = page(activity).getWebViewClient();
        ShadowActivity shadowActivity = shadowOf(activity);
        String host = BuildConfig.CRM_HOST;

        assertTrue(client.shouldOverrideUrlLoading(webView(activity), request("tel:13800138000")));
        assertEquals(Intent.ACTION_DIAL, shadowActivity.getNextStartedActivity().getAction());
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), request("https://" + host + "/a")));
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), request("http://" + host + "/a?q=1")));
        assertEquals("https://" + host + "/a?q=1", page(activity).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), request("https://elsewhere.example/")));
        Intent outside = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://elsewhere.example/", outside.getDataString());
        // A scheme that no installed app handles is dropped instead of crashing the app.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), request("weixin://dl/chat")));
    }

    @Test
    public void sendsAWaitingResultOnSignInAndStopsOnSignOut() throws Exception {
        MainActivity activity = startApp().get();
        bridge(activity).startCall("c3", "13800138000");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runFor(3_000);
        assertTrue(crm.results.isEmpty() && crm.polls.isEmpty());

        bridge(activity).setAuthToken("token");
        waitFor(() -> crm.results.containsKey("c3"));
        assertEquals("{\"durationSeconds\":0,\"answered\":false}", crm.results.get("c3").toString());
        waitFor(() -> !crm.polls.isEmpty());

        bridge(activity).setAuthToken(null);
        runFor(3_000);
        int polls = crm.polls.size();
        runFor(6_000);
        assertEquals(polls, crm.polls.size());
    }

    @Test
    public void asksForPermissionsThenPlacesTheCall() throws Exception {
        MainActivity activity = startApp().get();
        bridge(activity).startCall("c4", "+86 138-0013-8000");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_explanation), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(100);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PHONE_PERMISSIONS, request.requestedPermissions);

        grantPhonePermissions();
        activity.onRequestPermissionsResult(request.requestCode, PHONE_PERMISSIONS, new int[]{0, 0, 0});
        assertEquals(Uri.parse("tel:13800138000"), telecom(activity).getOnlyOutgoingCall().address);
    }

    @Test
    public void placesACallStartedOnTheWeb() throws Exception {
        grantPhonePermissions();
        MainActivity activity = startApp().get();
        bridge(activity).setAuthToken("token");
        crm.queueCall("c5", "13800138000", "张三");
        waitFor(() -> !telecom(activity).getAllOutgoingCalls().isEmpty());
        assertEquals(Uri.parse("tel:13800138000"), telecom(activity).getOnlyOutgoingCall().address);
        assertEquals("网页端发起拨号：张三", ShadowToast.getTextOfLatestToast());
        assertTrue(crm.polls.get(0).getString("deviceId").matches("android_[0-9a-f]{32}"));
    }

    @Test
    public void reportsTheOutcome() throws Exception {
        grantPhonePermissions();
        MainActivity activity = startApp().get();
        bridge(activity).setAuthToken("token");
        bridge(activity).startCall("c6", "13800138000");
        waitFor(() -> crm.results.containsKey("c6"));
        assertEquals("{\"durationSeconds\":" + PhoneStandIn.CALL_SECONDS + ",\"answered\":true}", crm.results.get("c6").toString());
        waitFor(() -> ("window.crmNativeCallSynced&&window.crmNativeCallSynced(\"c6\","
                + PhoneStandIn.CALL_SECONDS + ",true)").equals(page(activity).getLastEvaluatedJavascript()));
        assertEquals("", prefs("crm_call_result").getString("call_id", ""));
    }

    @Test
    public void reportsACallLeftPendingByAnEarlierProcess() throws Exception {
        grantPhonePermissions();
        long startedAt = System.currentTimeMillis() - 60_000;
        prefs("crm_auth").edit().putString("auth_token", "token").commit();
        prefs("crm_call_state").edit().putString("call_id", "c7").putString("number", "13800138000")
                .putLong("started_at", startedAt).commit();
        // Closed while its reconcile waits for the log entry: that retry must not run on the closed app.
        startApp().pause().stop().destroy();
        PhoneStandIn.addCallLogEntry("008613800138000", CallLog.Calls.OUTGOING_TYPE, startedAt + 2_000, 42);
        runFor(3_000);
        startApp();
        waitFor(() -> crm.results.containsKey("c7"));
        assertEquals("{\"durationSeconds\":42,\"answered\":true}", crm.results.get("c7").toString());
        assertFalse(prefs("crm_call_state").contains("call_id"));
    }

    @Test
    public void syncsAnIncomingCallWhenItEnds() throws Exception {
        grantPhonePermissions();
        MainActivity activity = startApp().get();
        bridge(activity).setAuthToken("token");
        PhoneStandIn.receiveCall(activity, "13900139000");
        waitFor(() -> !crm.incomingCalls.isEmpty());
        JSONObject call = crm.incomingCalls.get(0);
        assertEquals("13900139000", call.getString("mobile"));
        assertEquals(PhoneStandIn.CALL_SECONDS, call.getInt("durationSeconds"));
        assertTrue(call.getBoolean("answered") && call.getLong("startedAt") > 0);
    }

    private static ShadowTelecomManager telecom(MainActivity activity) {
        return shadowOf(activity.getSystemService(android.telecom.TelecomManager.class));
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
