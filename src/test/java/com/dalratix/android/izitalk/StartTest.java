/*
 * Tests what MainActivity does at start and in its navigation drawer. An unregistered user is sent
 * to Register. A registered user sees a splash screen first, after which the dial pad fills
 * contentFrame. The drawer entries swap fragments, and the price-list entry opens a country dialog
 * that starts PricelistDetails.
 */
package com.dalratix.android.izitalk;

import static com.dalratix.android.izitalk.AppTestSupport.finishTasks;
import static com.dalratix.android.izitalk.AppTestSupport.nextStartedActivity;
import static com.dalratix.android.izitalk.AppTestSupport.openMainActivity;
import static com.dalratix.android.izitalk.AppTestSupport.prefs;
import static com.dalratix.android.izitalk.AppTestSupport.registerAccount;
import static com.dalratix.android.izitalk.AppTestSupport.withRepliesHeld;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() throws Exception {
        finishTasks();
    }

    @Test
    public void unregisteredUserIsSentToRegister() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no account, Register is started and the main activity finishes.
        assertEquals(Register.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registeredUserSeesSplashThenDialPad() throws Exception {
        registerAccount(true);
        // Removing the splashScreen preference lets the default apply, and the splash screen
        // shows.
        prefs().edit().remove("splashScreen").commit();
        MainActivity activity = openMainActivity();
        // While the splash screen shows, the content frame is not in the layout.
        assertNull(activity.findViewById(R.id.contentFrame));
        // Advancing 1.5 seconds of main-looper time ends the splash; it runs inside
        // withRepliesHeld.
        withRepliesHeld(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.contentFrame) instanceof Dialer);
        // The dial pad sets the title to R.string.keyboard.
        assertEquals(activity.getString(R.string.keyboard), activity.getTitle().toString());
    }

    @Test
    public void navigationOpensEachScreenAndACountrysPriceList() throws Exception {
        registerAccount(true);
        MainActivity activity = openMainActivity();
        // Here splashScreen is not removed, and the dial pad is there as soon as the activity
        // opens.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.contentFrame) instanceof Dialer);

        activity.findViewById(R.id.drawerHistory).performClick();
        // Each drawer click commits a fragment transaction, and idling the looper applies it
        // before the fragment is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.contentFrame) instanceof Calls);

        activity.findViewById(R.id.drawerPreferences).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.contentFrame) instanceof Preferences);

        activity.findViewById(R.id.drawerPricelist).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView countries = dialog.findViewById(R.id.countryList);
        // In this country list, position 6 is Germany.
        int germany = 6;
        countries.performItemClick(countries.getAdapter().getView(germany, null, countries), germany, germany);
        Intent intent = nextStartedActivity();
        assertEquals(PricelistDetails.class.getName(), intent.getComponent().getClassName());
        assertEquals("Germany", intent.getStringExtra("countryName"));
        // The chosen country is passed to PricelistDetails as its name and its calling code, "49".
        assertEquals("49", intent.getStringExtra("countryId"));
    }
}
