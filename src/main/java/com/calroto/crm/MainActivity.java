package com.calroto.crm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Hosts the CRM page in a WebView and lets it start direct phone calls. The pending call is kept
 * in preferences, so a call that outlives this activity can still be matched to its call log entry
 * on the next start. The outcome waits in a single queued slot until the server accepts it.
 */
public class MainActivity extends Activity {
    private static final int REQUEST_CALL_PERMISSIONS = 701;
    private static final String CRM_URL = BuildConfig.CRM_URL;
    private static final String CRM_HOST = BuildConfig.CRM_HOST;
    private static final String PREFS = "crm_call_state";
    private static final String KEY_CALL_ID = "call_id";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_STARTED_AT = "started_at";
    private static final String DEVICE_PREFS = "crm_device";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String RESULT_PREFS = "crm_call_result";
    private static final String KEY_RESULT_CALL_ID = "call_id";
    private static final String KEY_RESULT_DURATION = "duration";
    private static final String KEY_RESULT_ANSWERED = "answered";

    /**
     * Call state, the in-flight flags and the poll loop are all driven from runnables posted to
     * the main looper. Only the network thread's clearing of the flags runs elsewhere, so they
     * are volatile.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs both the command poll and the result upload, so two requests never
     * overlap.
     */
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    private WebView webView;
    private String pendingCallId;
    private String pendingNumber;
    private long pendingStartedAt;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    /**
     * -1 means no call state has been reported yet. The listener treats the first report
     * differently.
     */
    private int previousCallState = -1;
    private boolean initialResumeCompleted = false;
    private volatile boolean devicePollInFlight = false;
    private volatile boolean resultUploadInFlight = false;
    private boolean devicePollingEnabled = false;
    /**
     * Reposts itself every 3000 ms. onPause and onDestroy remove it and clear the flag, so a run
     * already dequeued stops at the check below.
     */
    private final Runnable devicePollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!devicePollingEnabled) return;
            submitPendingCallResult();
            pollRemoteCallCommand();
            handler.postDelayed(this, 3000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restore before the listener is registered, so the first state report already sees a call
        // left pending by an earlier process.
        restorePendingCall();
        configureWebView();
        PhoneStateReceiver.retryPending(this);
        PhoneStateReceiver.syncLatestIncoming(this);
        listenForCallState();
        // On a fresh start the CRM page is loaded. After recreation, restoreState brings back the
        // WebView history instead.
        if (savedInstanceState == null) {
            webView.loadUrl(CRM_URL);
        } else {
            webView.restoreState(savedInstanceState);
        }
    }

    private void configureWebView() {
        if (BuildConfig.DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setTextZoom(100);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        // The suffix lets the page tell it is running inside this app.
        settings.setUserAgentString(settings.getUserAgentString() + " AGuiCRMAndroid/" + BuildConfig.VERSION_NAME);
        // Page scripts call the bridge under the name "AndroidCRM", so the name must stay in step
        // with the page.
        webView.addJavascriptInterface(new CrmBridge(), "AndroidCRM");
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Plain tel links open the dialer for the user to confirm. Direct calls go only
                // through the bridge.
                if ("tel".equalsIgnoreCase(url.getScheme())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_DIAL, url));
                    } catch (ActivityNotFoundException ignored) {
                    }
                    return true;
                }
                // Only https pages on CRM_HOST stay in the WebView. The host is compared
                // case-insensitively.
                if ("https".equalsIgnoreCase(url.getScheme())
                        && CRM_HOST.equalsIgnoreCase(url.getHost())) {
                    return false;
                }
                // http links to the CRM host are reloaded as https with the same path and query.
                if ("http".equalsIgnoreCase(url.getScheme())
                        && CRM_HOST.equalsIgnoreCase(url.getHost())) {
                    view.loadUrl(url.buildUpon().scheme("https").build().toString());
                    return true;
                }
                // Any other host or scheme is handed to an external app. A link that no app
                // handles is dropped.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, url));
                } catch (ActivityNotFoundException ignored) {
                }
                return true;
            }
        });

        setContentView(webView);
    }

    /**
     * Bridge methods run on a WebView background thread. startCall and the upload after a new
     * token move to the UI thread before they touch call state.
     */
    public final class CrmBridge {
        @JavascriptInterface
        public void setAuthToken(String token) {
            // A null token is stored as "", which the poll and the upload treat as signed out.
            getSharedPreferences("crm_auth", MODE_PRIVATE)
                    .edit()
                    .putString("auth_token", token == null ? "" : token)
                    .apply();
            // A result queued while signed out is sent as soon as a token arrives.
            runOnUiThread(MainActivity.this::submitPendingCallResult);
        }

        @JavascriptInterface
        public void startCall(final String callId, final String number) {
            runOnUiThread(() -> requestCall(callId, number));
        }
    }

    private void requestCall(final String callId, String rawNumber) {
        String number = normalizeNumber(rawNumber);
        // Needs a call id and at least 7 characters after normalizing. For example, "+86
        // 138-0013-8000" becomes "13800138000" (11).
        if (callId == null || callId.isEmpty() || number.length() < 7) {
            notifyCallFailed(callId, "客户手机号格式不正确");
            return;
        }
        // Persisted before dialing so the call can be reconciled after a restart.
        pendingCallId = callId;
        pendingNumber = number;
        pendingStartedAt = System.currentTimeMillis();
        persistPendingCall();

        if (hasCallPermissions()) {
            placeDirectCall();
        } else {
            // Cancel fails and clears the call. Continue asks for all three permissions, and the
            // answer arrives in onRequestPermissionsResult.
            new AlertDialog.Builder(this)
                    .setTitle("需要电话权限")
                    .setMessage(getString(R.string.permission_explanation))
                    .setNegativeButton("取消", (dialog, which) -> failAndClear("未获得电话权限，无法拨号并记录时长"))
                    .setPositiveButton("继续", (dialog, which) -> requestPermissions(new String[]{
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.READ_CALL_LOG
                    }, REQUEST_CALL_PERMISSIONS))
                    .show();
        }
    }

    /**
     * Generated once and then reused: "android_" plus 32 hex characters, the UUID without its 4
     * hyphens.
     */
    private String getCrmDeviceId() {
        SharedPreferences preferences = getSharedPreferences(DEVICE_PREFS, MODE_PRIVATE);
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = "android_" + UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Skips while a poll is still running, a call is pending, or there is no token.
     */
    private void pollRemoteCallCommand() {
        if (devicePollInFlight || pendingCallId != null) return;
        String token = getSharedPreferences("crm_auth", MODE_PRIVATE).getString("auth_token", "");
        if (token == null || token.isEmpty()) return;
        devicePollInFlight = true;
        networkExecutor.execute(() -> {
            try {
                // Resolved against CRM_URL. Its trailing slash keeps the base path, and without it
                // the last path segment would be replaced.
                URL url = new URL(new URL(CRM_URL), "api/device/call-poll");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("User-Agent", "AGuiCRMAndroid/" + BuildConfig.VERSION_NAME);
                connection.setDoOutput(true);
                byte[] body = new JSONObject()
                        .put("deviceId", getCrmDeviceId())
                        .put("label", Build.MANUFACTURER + " " + Build.MODEL)
                        .toString()
                        .getBytes(StandardCharsets.UTF_8);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }

                // Other status codes are ignored, and the next tick polls again.
                if (connection.getResponseCode() == 200) {
                    StringBuilder response = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) response.append(line);
                    }
                    JSONObject payload = new JSONObject(response.toString());
                    JSONObject command = payload.optJSONObject("command");
                    if (command != null) {
                        String callId = command.optString("callId");
                        String mobile = command.optString("mobile");
                        // requestCall runs on the main thread. pendingCallId is checked again
                        // because a call may have started meanwhile. A missing callId or mobile
                        // arrives as "", which requestCall rejects.
                        handler.post(() -> {
                            if (pendingCallId == null) {
                                Toast.makeText(MainActivity.this, "网页端发起拨号：" + command.optString("customerName"), Toast.LENGTH_SHORT).show();
                                requestCall(callId, mobile);
                            }
                        });
                    }
                }
                connection.disconnect();
            } catch (Exception ignored) {
            } finally {
                // Always cleared, even after an exception, so the loop can poll again.
                devicePollInFlight = false;
            }
        });
    }

    private boolean hasCallPermissions() {
        return checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CALL_PERMISSIONS) return;
        // All three permissions are checked again rather than trusting grantResults. If any is
        // missing, the call fails.
        if (hasCallPermissions()) {
            placeDirectCall();
        } else {
            failAndClear("电话或通话记录权限未全部允许，无法记录实际通话时长");
        }
    }

    private void placeDirectCall() {
        try {
            Uri uri = Uri.parse("tel:" + pendingNumber);
            TelecomManager telecomManager = (TelecomManager) getSystemService(TELECOM_SERVICE);
            if (telecomManager != null) {
                // placeCall dials without showing the dialer. ACTION_CALL is the fallback.
                telecomManager.placeCall(uri, new Bundle());
            } else {
                startActivity(new Intent(Intent.ACTION_CALL, uri));
            }
        } catch (SecurityException error) {
            failAndClear("系统拒绝了拨号权限，请在手机设置中允许电话和通话记录权限");
        } catch (Exception error) {
            failAndClear("无法打开手机拨号功能：" + error.getMessage());
        }
    }

    private void listenForCallState() {
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String ignoredIncomingNumber) {
                // previousCallState is updated before the pending check, so transitions are
                // tracked even with no call pending.
                int lastState = previousCallState;
                previousCallState = state;
                if (pendingCallId == null) return;
                // A direct call has ended when the phone returns from a
                // non-idle state to idle. On the first report (no previous
                // state known) an idle phone counts as ended once the call
                // is older than five seconds.
                if (state == TelephonyManager.CALL_STATE_IDLE
                        && lastState != -1
                        && lastState != TelephonyManager.CALL_STATE_IDLE) {
                    reconcileCallLog(0);
                } else if (state == TelephonyManager.CALL_STATE_IDLE
                        && lastState == -1
                        && System.currentTimeMillis() - pendingStartedAt > 5_000) {
                    reconcileCallLog(0);
                }
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * May be started more than once, by the listener and by onResume. The pendingCallId check
     * makes every chain after the first one to finish return. While a call is active it rechecks
     * every 1500 ms with the attempt count reset. Otherwise it retries up to 8 times 1200 ms
     * apart, about 9.6 s, waiting for a log entry with a duration.
     */
    private void reconcileCallLog(final int attempt) {
        if (pendingCallId == null || !hasCallPermissions()) return;
        if (isPhoneInCall()) {
            handler.postDelayed(() -> reconcileCallLog(0), 1_500);
            return;
        }
        CallResult result = findLatestOutgoingCall();
        // A duration above zero counts as answered.
        if (result != null && result.durationSeconds > 0) {
            String callId = pendingCallId;
            clearPendingCall();
            notifyCallCompleted(callId, result.durationSeconds, true);
        } else if (attempt < 8) {
            handler.postDelayed(() -> reconcileCallLog(attempt + 1), 1_200);
        } else if (result != null) {
            String callId = pendingCallId;
            clearPendingCall();
            notifyCallCompleted(callId, 0, false);
        } else {
            failAndClear("未能读取本次通话记录，请确认已允许“通话记录”权限");
        }
    }

    private boolean isPhoneInCall() {
        try {
            TelecomManager telecomManager = (TelecomManager) getSystemService(TELECOM_SERVICE);
            return telecomManager != null && telecomManager.isInCall();
        } catch (SecurityException error) {
            return false;
        }
    }

    /**
     * Looks through at most 20 outgoing entries, newest first. A match needs the same number and a
     * date no more than 5 s before pendingStartedAt. Returns null if the query gives no cursor or
     * READ_CALL_LOG is missing.
     */
    private CallResult findLatestOutgoingCall() {
        String[] projection = new String[]{
                CallLog.Calls.NUMBER,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION,
                CallLog.Calls.TYPE
        };
        try (Cursor cursor = getContentResolver().query(
                CallLog.Calls.CONTENT_URI,
                projection,
                CallLog.Calls.TYPE + "=?",
                new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE)},
                CallLog.Calls.DATE + " DESC")) {
            if (cursor == null) return null;
            int checked = 0;
            while (cursor.moveToNext() && checked++ < 20) {
                String number = normalizeNumber(cursor.getString(0));
                long date = cursor.getLong(1);
                long duration = cursor.getLong(2);
                if (date >= pendingStartedAt - 5_000 && samePhoneNumber(number, pendingNumber)) {
                    return new CallResult(Math.max(0, duration));
                }
            }
        } catch (SecurityException error) {
            return null;
        }
        return null;
    }

    /**
     * Numbers longer than 11 characters are compared by their last 11. For example,
     * "008613800138000" matches "13800138000".
     */
    private boolean samePhoneNumber(String first, String second) {
        if (first.equals(second)) return true;
        String a = first.length() > 11 ? first.substring(first.length() - 11) : first;
        String b = second.length() > 11 ? second.substring(second.length() - 11) : second;
        return a.equals(b);
    }

    /**
     * Keeps digits and '+', then drops one leading "+86". A null number gives "".
     */
    private String normalizeNumber(String number) {
        if (number == null) return "";
        String value = number.replaceAll("[^0-9+]", "");
        return value.replaceFirst("^\\+86", "");
    }

    private void notifyCallCompleted(String callId, long durationSeconds, boolean answered) {
        // Queued first so the result outlives a failed upload.
        queueCallResult(callId, durationSeconds, answered);
        submitPendingCallResult();
    }

    private void notifyCallFailed(String callId, String message) {
        // Both arguments are JSON-quoted so they form valid JavaScript string literals. A null id
        // is sent as "".
        String jsid = JSONObject.quote(callId == null ? "" : callId);
        webView.evaluateJavascript("window.crmNativeCallFailed(" + jsid + "," + JSONObject.quote(message) + ")", null);
    }

    private void failAndClear(String message) {
        // The id is taken before clearing. A real call id is also queued as a 0-second unanswered
        // result, so the server records the attempt.
        String callId = pendingCallId;
        clearPendingCall();
        if (callId != null && !callId.isEmpty()) {
            queueCallResult(callId, 0, false);
            submitPendingCallResult();
        }
        notifyCallFailed(callId, message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private static final class CallResult {
        final long durationSeconds;

        CallResult(long durationSeconds) {
            this.durationSeconds = durationSeconds;
        }
    }

    /**
     * There is a single slot, and a newer result overwrites any unsent one.
     */
    private void queueCallResult(String callId, long durationSeconds, boolean answered) {
        getSharedPreferences(RESULT_PREFS, MODE_PRIVATE).edit()
                .putString(KEY_RESULT_CALL_ID, callId)
                .putLong(KEY_RESULT_DURATION, durationSeconds)
                .putBoolean(KEY_RESULT_ANSWERED, answered)
                .apply();
    }

    /**
     * Allows at most one upload at a time. It needs both a queued id and a token. The values are
     * read before the request, so they match what is sent.
     */
    private void submitPendingCallResult() {
        if (resultUploadInFlight) return;
        SharedPreferences resultPrefs = getSharedPreferences(RESULT_PREFS, MODE_PRIVATE);
        String callId = resultPrefs.getString(KEY_RESULT_CALL_ID, "");
        if (callId == null || callId.isEmpty()) return;
        String token = getSharedPreferences("crm_auth", MODE_PRIVATE).getString("auth_token", "");
        if (token == null || token.isEmpty()) return;
        long durationSeconds = resultPrefs.getLong(KEY_RESULT_DURATION, 0);
        boolean answered = resultPrefs.getBoolean(KEY_RESULT_ANSWERED, false);
        resultUploadInFlight = true;

        networkExecutor.execute(() -> {
            boolean ok = false;
            try {
                URL url = new URL(new URL(CRM_URL), "api/calls/" + callId + "/device-result");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("User-Agent", "AGuiCRMAndroid/" + BuildConfig.VERSION_NAME);
                connection.setDoOutput(true);
                byte[] body = new JSONObject()
                        .put("durationSeconds", durationSeconds)
                        .put("answered", answered)
                        .toString()
                        .getBytes(StandardCharsets.UTF_8);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
                int code = connection.getResponseCode();
                // 2xx and 422 both count as done. Any other code or an exception keeps the result
                // for the next resume, poll tick or token.
                ok = code >= 200 && code < 300 || code == 422;
                connection.disconnect();
            } catch (Exception ignored) {
            } finally {
                if (ok) {
                    // Only clear the exact result that was uploaded. A newer
                    // call may have replaced these values while the request was
                    // in flight.
                    String currentCallId = resultPrefs.getString(KEY_RESULT_CALL_ID, "");
                    if (callId.equals(currentCallId)) resultPrefs.edit().clear().apply();
                    // The page callback is optional, so it is called only if defined.
                    handler.post(() -> webView.evaluateJavascript(String.format(Locale.US,
                            "window.crmNativeCallSynced&&window.crmNativeCallSynced(%s,%d,%s)",
                            JSONObject.quote(callId), durationSeconds, answered ? "true" : "false"), null));
                }
                resultUploadInFlight = false;
            }
        });
    }

    private void persistPendingCall() {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(KEY_CALL_ID, pendingCallId)
                .putString(KEY_NUMBER, pendingNumber)
                .putLong(KEY_STARTED_AT, pendingStartedAt)
                .apply();
    }

    private void restorePendingCall() {
        SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        pendingCallId = preferences.getString(KEY_CALL_ID, null);
        pendingNumber = preferences.getString(KEY_NUMBER, null);
        // Missing keys give null and 0. A start time of 0 makes onResume skip reconciling.
        pendingStartedAt = preferences.getLong(KEY_STARTED_AT, 0L);
    }

    private void clearPendingCall() {
        pendingCallId = null;
        pendingNumber = null;
        pendingStartedAt = 0L;
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PhoneStateReceiver.syncRecentCalls(this);
        submitPendingCallResult();
        devicePollingEnabled = true;
        // Removing first keeps exactly one poll loop running.
        handler.removeCallbacks(devicePollRunnable);
        handler.post(devicePollRunnable);
        // On the first resume after creation, reconcile waits 2 s, and later resumes wait 1 s.
        // Either way it runs only for a call started more than 3 s ago.
        if (!initialResumeCompleted) {
            initialResumeCompleted = true;
            if (pendingCallId != null && pendingStartedAt > 0 && System.currentTimeMillis() - pendingStartedAt > 3_000) {
                handler.postDelayed(() -> reconcileCallLog(0), 2_000);
            }
            return;
        }
        if (pendingCallId != null && pendingStartedAt > 0 && System.currentTimeMillis() - pendingStartedAt > 3_000) {
            handler.postDelayed(() -> reconcileCallLog(0), 1_000);
        }
    }

    @Override
    protected void onPause() {
        devicePollingEnabled = false;
        handler.removeCallbacks(devicePollRunnable);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the history that onCreate restores.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        devicePollingEnabled = false;
        // Drops the poll loop and any queued reconcile, which would reach the executor shut down
        // below.
        handler.removeCallbacksAndMessages(null);
        // Interrupts any running request. The listener is removed so it stops reporting to this
        // activity.
        networkExecutor.shutdownNow();
        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }
}
