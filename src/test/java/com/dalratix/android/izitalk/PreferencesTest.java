/*
 * Tests the Preferences fragment that the drawer opens inside MainActivity. setUp registers an
 * account, stores an activation code, opens the main activity and clicks the drawer entry. It
 * idles the main looper so the fragment transaction commits before the fragment is looked up in
 * contentFrame. The tests then fire preference listeners directly and check both the shared
 * preferences and the widgets.
 */
package com.dalratix.android.izitalk;

import static com.dalratix.android.izitalk.AppTestSupport.ACCESS_NUMBER;
import static com.dalratix.android.izitalk.AppTestSupport.finishTasks;
import static com.dalratix.android.izitalk.AppTestSupport.nextStartedActivity;
import static com.dalratix.android.izitalk.AppTestSupport.number;
import static com.dalratix.android.izitalk.AppTestSupport.openMainActivity;
import static com.dalratix.android.izitalk.AppTestSupport.prefs;
import static com.dalratix.android.izitalk.AppTestSupport.registerAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private MainActivity activity;
    private Preferences preferences;

    @Before
    public void setUp() throws Exception {
        registerAccount(true);
        // Stored before the activity opens, so that the activationCode preference can show it as
        // its summary.
        prefs().edit().putString("activationCode", "1234567").commit();
        activity = openMainActivity();
        activity.findViewById(R.id.drawerPreferences).performClick();
        // Fragment transactions run on the main looper, so findFragmentById would find nothing
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        preferences = (Preferences) activity.getFragmentManager().findFragmentById(R.id.contentFrame);
    }

    /**
     * Calls the change listener as a user's choice would, without going through the dialog; the
     * getValue asserts show that the listener itself writes the new value to the ListPreference.
     */
    private void choose(String key, String value) {
        Preference preference = preferences.findPreference(key);
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @After
    public void tearDown() throws Exception {
        finishTasks();
    }

    @Test
    public void connectionModeChangesHowCallsAreRouted() throws Exception {
        ListPreference modes = (ListPreference) preferences.findPreference("modes");
        // Mode "1" is the starting value.
        assertEquals("1", modes.getValue());
        // Mode "0" turns allowDataConnection off, so callWebservice dials through the network
        // instead of the data connection.
        choose("modes", "0");
        assertFalse(prefs().getBoolean("allowDataConnection", true));
        assertEquals("0", modes.getValue());
        new Functions(activity).callWebservice("+4930123456");
        // The dial intent is "tel:" plus the access number, a comma, the destination, and "#"
        // encoded as %23, for example "tel:" + ACCESS_NUMBER + ",+4930123456%23".
        assertEquals("tel:" + ACCESS_NUMBER + ",+4930123456%23", nextStartedActivity().getDataString());

        // Switching back to "1" turns allowDataConnection on again.
        choose("modes", "1");
        assertTrue(prefs().getBoolean("allowDataConnection", false));
        assertEquals("1", modes.getValue());
    }

    @Test
    public void splashScreenChoiceIsReadAtStart() {
        ListPreference splash = (ListPreference) preferences.findPreference("splashScreen");
        // The list value "1" is stored as the boolean true under the same key, and "0" as false.
        choose("splashScreen", "1");
        assertTrue(prefs().getBoolean("splashScreen", false));
        assertEquals("1", splash.getValue());
        choose("splashScreen", "0");
        assertFalse(prefs().getBoolean("splashScreen", true));
        assertEquals("0", splash.getValue());
    }

    @Test
    public void accountDetailsAboutAndTermsAreShown() {
        // The summaries show the registered number, the stored activation code and the version
        // "1.0".
        assertEquals(number, preferences.findPreference("number").getSummary());
        assertEquals("1234567", preferences.findPreference("activationCode").getSummary());
        assertEquals("1.0", preferences.findPreference("version").getSummary());

        Preference about = preferences.findPreference("about");
        // The about click handler is called directly and must leave an alert dialog showing.
        about.getOnPreferenceClickListener().onPreferenceClick(about);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        Preference terms = preferences.findPreference("terms");
        terms.getOnPreferenceClickListener().onPreferenceClick(terms);
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        String text = ((TextView) eula.findViewById(R.id.eulaText)).getText().toString();
        // The EULA text has the version and the current year filled in.
        assertTrue(text.contains("1.0") && text.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        // The OK button dismisses the EULA dialog.
        eula.findViewById(R.id.okButton).performClick();
        assertFalse(eula.isShowing());
    }
}
