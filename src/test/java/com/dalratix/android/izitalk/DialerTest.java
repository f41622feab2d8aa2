/*
 * Robolectric tests of the dial pad shown by MainActivity. They cover key entry, the data-mode
 * path through Webservice and the server's error toast, and direct-dial routes chosen by the data
 * flag, roaming and destination. They also cover input checks and the balance item in the options
 * menu. Two tests replace the AsyncTask executor with the held list, so each request runs only
 * when the test chooses, while its reply waits on the main looper until idled.
 */
package com.dalratix.android.izitalk;

import static com.dalratix.android.izitalk.AppTestSupport.ACCESS_NUMBER;
import static com.dalratix.android.izitalk.AppTestSupport.app;
import static com.dalratix.android.izitalk.AppTestSupport.finishTasks;
import static com.dalratix.android.izitalk.AppTestSupport.nextStartedActivity;
import static com.dalratix.android.izitalk.AppTestSupport.number;
import static com.dalratix.android.izitalk.AppTestSupport.openMainActivity;
import static com.dalratix.android.izitalk.AppTestSupport.prefs;
import static com.dalratix.android.izitalk.AppTestSupport.registerAccount;
import static com.dalratix.android.izitalk.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.OperatorService;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {

    private MainActivity activity;
    private EditText digits;
    /**
     * Filled by overrideExecutor(held::add) in the tests that hold requests, and emptied by
     * answerHeldRequests.
     */
    private final List<Runnable> held = new ArrayList<>();

    private void openDialPad(boolean allowDataConnection) throws Exception {
        registerAccount(allowDataConnection);
        activity = openMainActivity();
        digits = activity.findViewById(R.id.digits);
    }

    /**
     * Each dial is expected to start exactly one ACTION_CALL; nextStartedActivity waits for it,
     * and the test reads the URI from its data.
     */
    private Intent dial(String number) throws Exception {
        digits.setText(number);
        activity.findViewById(R.id.dialButton).performClick();
        Intent call = nextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        return call;
    }

    @After
    public void tearDown() throws Exception {
        finishTasks();
    }

    @Test
    public void keysBuildTheNumber() throws Exception {
        openDialPad(true);
        // Pressing the keys in this order spells "123456789*0#"; a delete click then removes only
        // the last character, a long delete clears everything, and a long press on zero types "+".
        int[] keys = {R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine,
                R.id.star, R.id.zero, R.id.pound};
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
        assertEquals("123456789*0#", digits.getText().toString());
        activity.findViewById(R.id.deleteButton).performClick();
        assertEquals("123456789*0", digits.getText().toString());
        activity.findViewById(R.id.deleteButton).performLongClick();
        assertEquals("", digits.getText().toString());
        activity.findViewById(R.id.zero).performLongClick();
        assertEquals("+", digits.getText().toString());
    }

    @Test
    public void dataModeTellsTheServerThenDialsTheAccessNumberOrShowsItsError() throws Exception {
        openDialPad(true);
        // The timestamp is taken before dialling, so the call logged by the app falls at or after
        // it when callExists looks it up under the access number.
        String before = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        digits.setText("+99912345");
        activity.findViewById(R.id.dialButton).performClick();
        // The first number is refused by the server with "No price for this number", which reaches
        // the user only as a toast.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No price for this number", ShadowToast.getTextOfLatestToast());
        assertEquals("tel:" + ACCESS_NUMBER, dial("+4930123456").getDataString());
        assertEquals("+4930123456", new DatabaseHandler(activity).callExists(ACCESS_NUMBER, before));
        Map<String, String> form = new HashMap<>();
        form.put("get_calls", "true");
        form.put("caller_id_number", number);
        // The server's own call list is read back to check that the call dialled through the app
        // was recorded there last, with its destination.
        List<?> calls = (List<?>) OperatorService.answer(form).get("response");
        assertEquals("+4930123456", ((Map<?, ?>) calls.get(calls.size() - 1)).get("destination_number"));
    }

    @Test
    public void dialRoutesByModeRoamingAndDestination() throws Exception {
        openDialPad(false);
        // With data off, the URI is the access number, a comma (a dialling pause), the destination
        // and "%23", which is "#" percent-encoded in the URI.
        assertEquals("tel:" + ACCESS_NUMBER + ",+4930123456%23", dial("+4930123456").getDataString());
        // A number written with the 00 prefix is expected to go out unchanged, without the access
        // number.
        assertEquals("tel:00447700900999", dial("00447700900999").getDataString());

        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setIsNetworkRoaming(true);
        shadowOf(telephony).setSimCountryIso("gb");
        shadowOf(telephony).setNetworkCountryIso("gb");
        // Roaming while the network country still matches the SIM country ("gb") keeps the
        // access-number route.
        assertEquals("tel:" + ACCESS_NUMBER + ",+4930123456%23", dial("+4930123456").getDataString());
        shadowOf(telephony).setNetworkCountryIso("fr");
        // Once the network country differs from the SIM's, the number is dialled directly with the
        // random_string resource appended.
        assertEquals("tel:+4930123456" + activity.getString(R.string.random_string), dial("+4930123456").getDataString());
    }

    @Test
    public void dialRefusesEmptyAndBadNumbers() throws Exception {
        openDialPad(true);
        // An empty field gives the pleaseEnterPhoneNumber toast, and "030-123" gives
        // invalidPhoneNumber; neither starts an activity, as the final null check confirms.
        activity.findViewById(R.id.dialButton).performClick();
        assertEquals(activity.getString(R.string.pleaseEnterPhoneNumber), ShadowToast.getTextOfLatestToast());
        digits.setText("030-123");
        activity.findViewById(R.id.dialButton).performClick();
        assertEquals(activity.getString(R.string.invalidPhoneNumber), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void balanceIsShownKeptAndRefreshed() throws Exception {
        openDialPad(true);
        // Opening the dial pad starts a balance request; the test waits for Saldo's reply to land
        // in prefs before reading the menu.
        waitFor(() -> prefs().getString("saldo", null) != null);
        MenuItem saldo = shadowOf(activity).getOptionsMenu().findItem(R.id.action_saldo);
        assertTrue(saldo.isVisible());
        assertEquals("5.00", saldo.getTitle().toString());

        Map<String, String> form = new HashMap<>();
        form.put("place_call", "true");
        form.put("caller_id_number", number);
        form.put("destination_number", "+4930123456");
        // One call is placed at the server before refreshing: the balance is expected to drop from
        // 5.00 to 4.98, a difference of 0.02.
        OperatorService.answer(form);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_refresh));
        waitFor(() -> "4.98".equals(prefs().getString("saldo", null)));
        assertEquals("4.98", shadowOf(activity).getOptionsMenu().findItem(R.id.action_saldo).getTitle().toString());
    }

    /** Runs the requests held so far; their replies wait on the main thread's queue. */
    private void answerHeldRequests() {
        // Each held runnable runs doInBackground on the test thread, and the result is posted to
        // the main looper, where it waits until the looper is idled.
        held.forEach(Runnable::run);
        held.clear();
    }

    @Test
    public void balanceArrivingBeforeTheMenuIsShownOnceItIsBuilt() throws Exception {
        registerAccount(true);
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // Only create and start run here, so the options menu does not exist yet when the balance
        // reply is handled and stored.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        answerHeldRequests();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5.00", prefs().getString("saldo", null));
        // Resume and visible build the menu after the reply; the 100 ms idle lets that happen. The
        // title must still read 5.00, so it has to come from prefs rather than from the reply.
        activity = controller.postCreate(null).resume().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("5.00", shadowOf(activity).getOptionsMenu().findItem(R.id.action_saldo).getTitle().toString());
    }

    /** Switches screens once the shown one's request is answered, before its reply is handled. */
    private void leaveFor(int drawerButton) {
        // The shown screen's requests run first, and then the screen switches;
        // executePendingTransactions makes the replace take effect now, so the old fragment is
        // already gone when its reply is handled.
        answerHeldRequests();
        activity.findViewById(drawerButton).performClick();
        activity.getFragmentManager().executePendingTransactions();
    }

    @Test
    public void screensLeftBeforeTheirRepliesComeIgnoreThem() throws Exception {
        registerAccount(true);
        // The server does not know this caller id, so every request from these screens is answered
        // with "Unknown account".
        prefs().edit().putString("caller_id_number", "440000000000").commit();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        leaveFor(R.id.drawerHistory);
        leaveFor(R.id.drawerDialer);
        answerHeldRequests();
        shadowOf(Looper.getMainLooper()).idle();
        // Three screens each got their reply, but only one toast is expected: only the last dial
        // pad's reply, for the screen still shown, is shown to the user.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Unknown account", ShadowToast.getTextOfLatestToast());
    }
}
