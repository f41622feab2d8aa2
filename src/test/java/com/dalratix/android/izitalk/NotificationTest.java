/*
 * Robolectric tests of the Notification activity, opened with a "phoneNumber" extra. When
 * registered and at home, it shows a confirmation dialog with the destination, its per-minute
 * price and the balance. Yes there calls through the access number and logs the call, while No
 * dials the number directly with the random_string marker. Roaming abroad, an unregistered account
 * or a changed SIM serial instead lead to a direct dial; the SIM change also clears the
 * registration and shows one toast.
 */
package com.dalratix.android.izitalk;

import static com.dalratix.android.izitalk.AppTestSupport.ACCESS_NUMBER;
import static com.dalratix.android.izitalk.AppTestSupport.app;
import static com.dalratix.android.izitalk.AppTestSupport.finishTasks;
import static com.dalratix.android.izitalk.AppTestSupport.nextStartedActivity;
import static com.dalratix.android.izitalk.AppTestSupport.prefs;
import static com.dalratix.android.izitalk.AppTestSupport.registerAccount;
import static com.dalratix.android.izitalk.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private static final String DESTINATION = "+4930123456";
    private TelephonyManager telephony;

    @Before
    public void setUp() throws Exception {
        registerAccount(true);
        // The shadow of this service is used below to set roaming, the SIM and network countries,
        // and the SIM serial.
        telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** Opens the confirmation screen and waits for its price request to end in the dialog. */
    private Notification open() throws Exception {
        // The latest dialog is captured before the build, so the wait ends only when a different
        // AlertDialog has appeared; each call to open therefore expects a new dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Notification activity = Robolectric.buildActivity(Notification.class, new Intent(app(), Notification.class)
                .putExtra("phoneNumber", DESTINATION)).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return activity;
    }

    private AlertDialog confirmation() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @After
    public void tearDown() throws Exception {
        finishTasks();
    }

    @Test
    public void confirmationShowsThePriceAndYesCallsThroughTheApp() throws Exception {
        Notification activity = open();
        AlertDialog dialog = confirmation();
        assertTrue(text(dialog, R.id.dialNotification).contains(DESTINATION));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.callDestination).getVisibility());
        // The price line is expected in the form "country: price per minute", and the balance with
        // exactly two decimals.
        assertEquals("Germany: 0.02 per minute", text(dialog, R.id.callDestination));
        assertTrue(text(dialog, R.id.currentBalance).matches("Your balance: \\d+\\.\\d\\d"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("tel:" + ACCESS_NUMBER, nextStartedActivity().getDataString());
        // The app's database must have logged the call under the access number, with the
        // destination returned for that lookup.
        assertEquals(DESTINATION, new DatabaseHandler(activity).callExists(ACCESS_NUMBER,
                new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(new java.util.Date())));
    }

    @Test
    public void noDialsDirectlyWithTheMarker() throws Exception {
        open();
        confirmation().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining still places the call, but as a direct dial with the marker appended rather
        // than through the access number.
        assertEquals("tel:" + DESTINATION + app().getString(R.string.random_string), nextStartedActivity().getDataString());
    }

    @Test
    public void roamingNoAccountOrChangedSimDialDirectly() throws Exception {
        String direct = "tel:" + DESTINATION + app().getString(R.string.random_string);
        // The SIM country "gb" differs from the network country "fr", which the test expects to
        // bypass the confirmation and dial directly.
        shadowOf(telephony).setIsNetworkRoaming(true);
        shadowOf(telephony).setSimCountryIso("gb");
        shadowOf(telephony).setNetworkCountryIso("fr");
        open();
        assertEquals(direct, nextStartedActivity().getDataString());
        prefs().edit().putBoolean("accountRegistered", false).commit();
        open();
        assertEquals(direct, nextStartedActivity().getDataString());
        // After the unregistered open, exactly one activity was started, so no Register screen or
        // second call followed the direct dial.
        assertNull(shadowOf(app()).getNextStartedActivity());

        shadowOf(telephony).setIsNetworkRoaming(false);
        // Roaming is off, but the account is still unregistered, so the direct dial is still
        // expected.
        open();
        assertEquals(direct, nextStartedActivity().getDataString());

        // The stored serial differs from the one the phone now reports, so the check below expects
        // the simCardChanged toast, the registration flag cleared and a direct dial.
        prefs().edit().putBoolean("accountRegistered", true).putString("SimSerialNumber", "8944000000000000001").commit();
        shadowOf(telephony).setSimSerialNumber("8944000000000000002");
        open();
        assertEquals(app().getString(R.string.simCardChanged), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("accountRegistered", true));
        assertEquals(direct, nextStartedActivity().getDataString());
        ShadowToast.reset();
        // With the flag already false from the previous open, a further open is expected to show
        // no toast at all.
        open();
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
