/*
 * Plain stand-in for the phone under Robolectric, not a telephony stack: a call log behind
 * CallLog's authority, and calls that change the call state as a phone's do. A call placed through
 * TelecomManager is answered and ends after CALL_SECONDS, leaving an outgoing entry with that
 * duration; an incoming call rings, is answered and ends the same way. Each call goes off-hook and
 * back to idle, which the app's listener and its PHONE_STATE receiver hear.
 * Use it with @Config(shadows = PhoneStandIn.Telecom.class) and install() before the app starts.
 */
package com.calroto.crm.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public final class PhoneStandIn {
    public static final int CALL_SECONDS = 5;

    private PhoneStandIn() {
    }

    /** Registers the call log; call it before the app starts. */
    public static void install() {
        Robolectric.buildContentProvider(CallLogProvider.class).create(CallLog.AUTHORITY);
    }

    public static void addCallLogEntry(String number, int type, long date, long durationSeconds) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, durationSeconds);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    /** An incoming call from number rings on the app's phone, is answered and ends. */
    public static void receiveCall(Context context, String number) {
        setCallState(context, TelephonyManager.CALL_STATE_RINGING, number);
        setCallState(context, TelephonyManager.CALL_STATE_OFFHOOK, number);
        endCallLater(context, number, CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis());
    }

    private static void endCallLater(Context context, String number, int type, long startedAt) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            addCallLogEntry(number, type, startedAt, CALL_SECONDS);
            setCallState(context, TelephonyManager.CALL_STATE_IDLE, number);
        }, CALL_SECONDS * 1000L);
    }

    private static void setCallState(Context context, int state, String number) {
        System.out.println("[phone] " + number + (state == TelephonyManager.CALL_STATE_IDLE ? " ended" : " "
                + (state == TelephonyManager.CALL_STATE_RINGING ? "ringing" : "off-hook")));
        ShadowTelecomManager telecom = shadowOf(context.getSystemService(TelecomManager.class));
        telecom.setIsInCall(state != TelephonyManager.CALL_STATE_IDLE);
        shadowOf(context.getSystemService(TelephonyManager.class)).setCallState(state, number);
        String extra = state == TelephonyManager.CALL_STATE_IDLE ? TelephonyManager.EXTRA_STATE_IDLE
                : state == TelephonyManager.CALL_STATE_RINGING ? TelephonyManager.EXTRA_STATE_RINGING
                : TelephonyManager.EXTRA_STATE_OFFHOOK;
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extra)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /** Places calls on the stand-in phone; the permission check and the record stay Robolectric's. */
    @Implements(TelecomManager.class)
    public static class Telecom extends ShadowTelecomManager {
        @RealObject
        private TelecomManager realTelecomManager;

        @Implementation
        @Override
        protected void placeCall(Uri address, Bundle extras) {
            super.placeCall(address, extras);
            Context context = ReflectionHelpers.getField(realTelecomManager, "mContext");
            String number = address.getSchemeSpecificPart();
            setCallState(context, TelephonyManager.CALL_STATE_OFFHOOK, number);
            endCallLater(context, number, CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis());
        }
    }

    /** The call log: one table of CallLog.Calls columns in an in-memory database. */
    public static class CallLogProvider extends ContentProvider {
        private SQLiteDatabase database;

        @Override
        public boolean onCreate() {
            database = SQLiteDatabase.create(null);
            database.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER,"
                    + " date INTEGER, duration INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return database.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(database.insert("calls", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
