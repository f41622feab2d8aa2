/*
 * Robolectric tests of the call history screen. Each test registers a new account and places one
 * call at OperatorService, so the history has a known row. It then opens the main activity and
 * switches to history with AsyncTasks held back, so the menu is built before any reply arrives.
 * The tests check the listed destination, date filtering through the calendar menu item, and the
 * long-press menu's dial and edit actions.
 */
package com.dalratix.android.izitalk;

import static com.dalratix.android.izitalk.AppTestSupport.ACCESS_NUMBER;
import static com.dalratix.android.izitalk.AppTestSupport.finishTasks;
import static com.dalratix.android.izitalk.AppTestSupport.nextStartedActivity;
import static com.dalratix.android.izitalk.AppTestSupport.number;
import static com.dalratix.android.izitalk.AppTestSupport.openMainActivity;
import static com.dalratix.android.izitalk.AppTestSupport.registerAccount;
import static com.dalratix.android.izitalk.AppTestSupport.waitFor;
import static com.dalratix.android.izitalk.AppTestSupport.withRepliesHeld;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubs.OperatorService;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private MainActivity activity;
    private ListView history;

    @Before
    public void setUp() throws Exception {
        registerAccount(true);
        Map<String, String> form = new HashMap<>();
        form.put("place_call", "true");
        form.put("caller_id_number", number);
        form.put("destination_number", "+4930123456");
        // No connection_type is sent; the call is posted straight to OperatorService rather than
        // through the app, only so that the history request has a row to return.
        OperatorService.answer(form);
        activity = openMainActivity();
        // Holding the history screen's request until after the idle lets the action bar build its
        // menu first, as the first frame comes before a reply on a device.
        withRepliesHeld(() -> {
            activity.findViewById(R.id.drawerHistory).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        });
        history = activity.findViewById(R.id.historyListView);
        // Setup is done only once the list has an adapter and the latest dialog is no longer
        // showing.
        waitFor(() -> history.getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Months are zero-based in DatePickerDialog, so (2020, 0, 1) is 1 January 2020. The adapter is
     * cleared before the click so that the wait below sees the adapter the filter sets, not the
     * one already there.
     */
    private void pickDate(int year, int month, int day, int button) throws Exception {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_calendar));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        history.setAdapter(null);
        picker.getButton(button).performClick();
        waitFor(() -> history.getAdapter() != null);
    }

    @After
    public void tearDown() throws Exception {
        // Draining every AsyncTask here keeps a late reply from this test from being delivered
        // inside the next one.
        finishTasks();
    }

    @Test
    public void historyListsCallsAndFiltersByDate() throws Exception {
        int calls = history.getAdapter().getCount();
        assertTrue(calls > 0);
        // Idling lets the ListView lay out its rows; getChildAt only returns rows that have views,
        // so the last row must fit on screen.
        shadowOf(Looper.getMainLooper()).idle();
        TextView destination = history.getChildAt(calls - 1).findViewById(R.id.destinationNumber);
        assertEquals("+4930123456", destination.getText().toString());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_calendar).isVisible());

        // The positive button filters to a day on which the new account made no calls, so the list
        // is expected to be empty.
        pickDate(2020, 0, 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, history.getAdapter().getCount());
        // The negative button clears the filter, and the count returns to the one read before
        // filtering.
        pickDate(2020, 0, 1, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(calls, history.getAdapter().getCount());
    }

    @Test
    public void longPressedRowCanBeDialledOrEdited() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The long press registers row 0 for the context menu; onMenuItemSelected with
        // FEATURE_CONTEXT_MENU then acts as if that menu item had been chosen.
        history.getChildAt(0).performLongClick();
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.dial));
        // The account allows the data connection, so dialling from history is expected to go to
        // the access number.
        assertEquals("tel:" + ACCESS_NUMBER, nextStartedActivity().getDataString());

        // Edit switches to the dial pad, which sends requests of its own; holding them lets the
        // menu build first, after which the row's number fills the digits and the title reads
        // keyboard.
        withRepliesHeld(() -> {
            activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.edit));
            shadowOf(Looper.getMainLooper()).idle();
        });
        assertEquals("+4930123456", ((TextView) activity.findViewById(R.id.digits)).getText().toString());
        assertEquals(activity.getString(R.string.keyboard), activity.getTitle().toString());
    }
}
