/*
 * Tests how outgoing calls are handled: a dialed number goes through an ordered
 * ACTION_NEW_OUTGOING_CALL broadcast, and a final receiver reads back the result data the app's
 * receiver left. The first test checks which numbers go on with a suffix stripped, which go on
 * unchanged, and which are cancelled in favour of the Notification screen. The second test drives
 * the phone state from off-hook to idle, then checks the rewritten call-log row and the refreshed
 * balance. setUp registers an account and sets the static OutgoingCallReceiver.noCallListenerYet
 * back to true, because a static field keeps its value from one test to the next.
 */
package com.dalratix.android.izitalk;

import static com.dalratix.android.izitalk.AppTestSupport.ACCESS_NUMBER;
import static com.dalratix.android.izitalk.AppTestSupport.app;
import static com.dalratix.android.izitalk.AppTestSupport.finishTasks;
import static com.dalratix.android.izitalk.AppTestSupport.nextStartedActivity;
import static com.dalratix.android.izitalk.AppTestSupport.number;
import static com.dalratix.android.izitalk.AppTestSupport.prefs;
import static com.dalratix.android.izitalk.AppTestSupport.registerAccount;
import static com.dalratix.android.izitalk.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.CallLogProvider;
import stubs.OperatorService;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {

    private TelephonyManager telephony;

    @Before
    public void setUp() throws Exception {
        registerAccount(true);
        OutgoingCallReceiver.noCallListenerYet = true;
        telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The number the call goes on with after the app's receiver, as the phone's dialer sends it. */
    private String dialFromThePhone(String number) {
        // A one-element array is used because the anonymous final receiver can only write through
        // an effectively final local; the slot stays null when the app cancels the call by
        // clearing the result data.
        String[] result = new String[1];
        // The initial result data is the number itself, so a receiver that leaves it alone passes
        // it on unchanged; the final receiver runs after every other receiver of the ordered
        // broadcast.
        app().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        result[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        // Idling the main looper delivers the broadcast before result[0] is read; without it the
        // method would return null.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @After
    public void tearDown() throws Exception {
        finishTasks();
    }

    @Test
    public void phoneDialerCallsAreMarkedCancelledOrPassed() throws Exception {
        // "+4930123456" followed by R.string.random_string comes back as plain "+4930123456": the
        // receiver strips the suffix and lets the call go on.
        assertEquals("+4930123456", dialFromThePhone("+4930123456" + app().getString(R.string.random_string)));
        assertTrue(shadowOf(telephony).getListener() instanceof PhoneCallListener);
        // A number with no suffix goes on unchanged, and no screen is opened for it.
        assertEquals("+447700900999", dialFromThePhone("+447700900999"));
        assertNull(shadowOf(app()).getNextStartedActivity());

        // "004930123456" yields null result data, meaning the call is cancelled, and the
        // Notification activity is started with that number in its phoneNumber extra.
        assertNull(dialFromThePhone("004930123456"));
        Intent notification = nextStartedActivity();
        assertEquals(Notification.class.getName(), notification.getComponent().getClassName());
        assertEquals("004930123456", notification.getStringExtra("phoneNumber"));
    }

    /** Runs in Arabic (Egypt), whose digits are not Latin: the stored and logged call times must still match. */
    @Test
    @Config(qualifiers = "ar-rEG")
    public void finishedCallIsRewrittenInTheCallLogAndTheBalanceRefreshed() throws Exception {
        // Routes call-log queries to the stub provider, so the test can insert and read rows.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        // The app records the destination, and the phone logs an outgoing call to the access
        // number at the current time; the listener later matches these two by access number and
        // time.
        new DatabaseHandler(app()).insertCall("+4930123456");
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, ACCESS_NUMBER);
        call.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        call.put(CallLog.Calls.DATE, System.currentTimeMillis());
        Uri row = app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);

        dialFromThePhone("+4930123456" + app().getString(R.string.random_string));
        // Off-hook followed by idle stands for a call starting and ending; the listener does its
        // work on the move to idle.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        try (Cursor cursor = app().getContentResolver().query(row, null, CallLog.Calls._ID + " = ?",
                new String[]{row.getLastPathSegment()}, null)) {
            assertTrue(cursor.moveToFirst());
            // The logged access number has been replaced by the real destination taken from the
            // app's database.
            assertEquals("+4930123456", cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)));
        }
        // The balance refresh is asynchronous, so the test polls until the stored "saldo" equals
        // what the stub service answers for the same request form.
        waitFor(() -> prefs().getString("saldo", "").equals(OperatorService.answer(balanceRequest()).get("saldo")));
    }

    /**
     * Builds the form of a balance query: check_saldo set to "true", plus the registered caller id
     * number.
     */
    private static Map<String, String> balanceRequest() {
        Map<String, String> form = new HashMap<>();
        form.put("check_saldo", "true");
        form.put("caller_id_number", number);
        return form;
    }
}
