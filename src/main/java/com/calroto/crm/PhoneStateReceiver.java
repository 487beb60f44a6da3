package com.calroto.crm;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports incoming and missed calls from the call log to the CRM. Entries wait in a queue in
 * preferences until the server accepts them, as MainActivity keeps its call result.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    private static final String PREFS = "crm_incoming_calls";
    private static final String KEY_QUEUE = "queue";
    private static final String KEY_LAST_SYNCED_DATE = "last_synced_date";
    /**
     * A single thread sends the queue, so two requests never overlap.
     */
    private static final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The call that just ended is synced once the phone is back to idle.
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
            syncLatestIncoming(context);
        }
    }

    public static void syncLatestIncoming(Context context) {
        queueIncomingCalls(context, 1);
        retryPending(context);
    }

    public static void syncRecentCalls(Context context) {
        queueIncomingCalls(context, 20);
        retryPending(context);
    }

    /**
     * Queues up to limit incoming or missed entries newer than the last one synced, newest first.
     * Without READ_CALL_LOG or a cursor nothing happens.
     */
    private static void queueIncomingCalls(Context context, int limit) {
        if (context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long lastSynced = preferences.getLong(KEY_LAST_SYNCED_DATE, 0L);
        String[] projection = new String[]{
                CallLog.Calls.NUMBER,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION
        };
        try (Cursor cursor = context.getContentResolver().query(
                CallLog.Calls.CONTENT_URI,
                projection,
                "(" + CallLog.Calls.TYPE + "=? OR " + CallLog.Calls.TYPE + "=?) AND " + CallLog.Calls.DATE + ">?",
                new String[]{String.valueOf(CallLog.Calls.INCOMING_TYPE),
                        String.valueOf(CallLog.Calls.MISSED_TYPE), String.valueOf(lastSynced)},
                CallLog.Calls.DATE + " DESC")) {
            if (cursor == null) return;
            synchronized (PhoneStateReceiver.class) {
                JSONArray queue = new JSONArray(preferences.getString(KEY_QUEUE, "[]"));
                long newest = lastSynced;
                int taken = 0;
                while (taken++ < limit && cursor.moveToNext()) {
                    long date = cursor.getLong(1);
                    long duration = Math.max(0, cursor.getLong(2));
                    queue.put(new JSONObject()
                            .put("mobile", cursor.getString(0))
                            .put("startedAt", date)
                            .put("durationSeconds", duration)
                            .put("answered", duration > 0));
                    newest = Math.max(newest, date);
                }
                preferences.edit()
                        .putString(KEY_QUEUE, queue.toString())
                        .putLong(KEY_LAST_SYNCED_DATE, newest)
                        .apply();
            }
        } catch (SecurityException | JSONException ignored) {
        }
    }

    /**
     * Sends the queue off the main thread. Without a token it stays queued.
     */
    public static void retryPending(Context context) {
        Context appContext = context.getApplicationContext();
        networkExecutor.execute(() -> sendQueue(appContext));
    }

    private static void sendQueue(Context context) {
        String token = context.getSharedPreferences("crm_auth", Context.MODE_PRIVATE).getString("auth_token", "");
        if (token == null || token.isEmpty()) return;
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONArray calls;
            synchronized (PhoneStateReceiver.class) {
                calls = new JSONArray(preferences.getString(KEY_QUEUE, "[]"));
            }
            if (calls.length() == 0) return;
            URL url = new URL(new URL(BuildConfig.CRM_URL), "api/device/incoming-calls");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("User-Agent", "AGuiCRMAndroid/" + BuildConfig.VERSION_NAME);
            connection.setDoOutput(true);
            byte[] body = new JSONObject().put("calls", calls).toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            // 2xx and 422 both count as done. Any other code or an exception keeps the entries for
            // the next retry.
            if (code >= 200 && code < 300 || code == 422) {
                synchronized (PhoneStateReceiver.class) {
                    // Entries are only appended meanwhile, so the sent ones are still the first.
                    JSONArray current = new JSONArray(preferences.getString(KEY_QUEUE, "[]"));
                    JSONArray rest = new JSONArray();
                    for (int i = calls.length(); i < current.length(); i++) rest.put(current.get(i));
                    preferences.edit().putString(KEY_QUEUE, rest.toString()).apply();
                }
            }
        } catch (Exception ignored) {
        }
    }
}
