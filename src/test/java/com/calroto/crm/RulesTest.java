package com.calroto.crm;

import android.content.DialogInterface;
import android.provider.CallLog;

import com.calroto.crm.stubs.PhoneStandIn;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on. */
public class RulesTest extends AppTestBase {
    @Test
    public void aNumberTooShortAfterNormalizingFailsTheCall() {
        MainActivity activity = startApp().get();
        bridge(activity).startCall("c1", "+86 123-456");
        assertEquals("window.crmNativeCallFailed(\"c1\",\"客户手机号格式不正确\")", page(activity).getLastEvaluatedJavascript());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(prefs("crm_call_state").getAll().isEmpty());
    }

    @Test
    public void theUploadKeepsItsResultOnAServerErrorAndClearsItOn422() throws Exception {
        crm.status = 500;
        MainActivity activity = startApp().get();
        bridge(activity).setAuthToken("token");
        bridge(activity).startCall("c2", "13800138000");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> crm.results.containsKey("c2"));
        crm.status = 422;
        crm.results.clear();
        // The next poll tick sends the kept result again.
        waitFor(() -> crm.results.containsKey("c2"));
        waitFor(() -> prefs("crm_call_result").getAll().isEmpty());
        waitFor(() -> "window.crmNativeCallSynced&&window.crmNativeCallSynced(\"c2\",0,false)"
                .equals(page(activity).getLastEvaluatedJavascript()));
    }

    @Test
    public void theFirstCallStateReportAfterARestartWaitsForACallOlderThanFiveSeconds() throws Exception {
        grantPhonePermissions();
        long startedAt = System.currentTimeMillis();
        prefs("crm_auth").edit().putString("auth_token", "token").commit();
        prefs("crm_call_state").edit().putString("call_id", "c3").putString("number", "13800138000")
                .putLong("started_at", startedAt).commit();
        PhoneStandIn.addCallLogEntry("13800138000", CallLog.Calls.OUTGOING_TYPE, startedAt, 42);
        startApp();
        runFor(5_000);
        assertTrue(crm.results.isEmpty());
        assertEquals("c3", prefs("crm_call_state").getString("call_id", null));
    }

    @Test
    public void aRefusedIncomingCallStaysQueuedAndRetryPendingSendsIt() throws Exception {
        grantPhonePermissions();
        crm.status = 500;
        MainActivity activity = startApp().get();
        bridge(activity).setAuthToken("token");
        PhoneStandIn.receiveCall(activity, "13900139000");
        waitFor(() -> crm.incomingCalls.size() == 1);
        runFor(500);
        assertEquals(1, new JSONArray(prefs("crm_incoming_calls").getString("queue", "[]")).length());

        crm.status = 200;
        PhoneStateReceiver.retryPending(activity);
        waitFor(() -> crm.incomingCalls.size() == 2);
        waitFor(() -> "[]".equals(prefs("crm_incoming_calls").getString("queue", "")));
        assertEquals("13900139000", crm.incomingCalls.get(1).optString("mobile"));
    }
}
