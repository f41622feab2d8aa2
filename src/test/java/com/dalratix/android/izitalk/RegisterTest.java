/*
 * Tests the Register screen with the stub OperatorService running and the SIM country set to "gb".
 * Registering a number checks the number, the prefix and the connection, confirms the number in a
 * dialog, requests an activation and opens RegisterConfirm. Logging in with an already received
 * code checks it locally, then on the server, and saves the account.
 */
package com.dalratix.android.izitalk;

import static com.dalratix.android.izitalk.AppTestSupport.activate;
import static com.dalratix.android.izitalk.AppTestSupport.app;
import static com.dalratix.android.izitalk.AppTestSupport.finishTasks;
import static com.dalratix.android.izitalk.AppTestSupport.nextStartedActivity;
import static com.dalratix.android.izitalk.AppTestSupport.prefs;
import static com.dalratix.android.izitalk.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.OperatorService;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private Register activity;

    @Before
    public void setUp() throws Exception {
        OperatorService.start(OperatorService.PORT);
        // The SIM country decides the prefix shown at start, here "+ 44".
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("gb");
        activity = Robolectric.buildActivity(Register.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        finishTasks();
    }

    @Test
    public void registeringANumberOpensConfirmation() throws Exception {
        TextView prefix = activity.findViewById(R.id.countryPrefix);
        assertEquals("+ 44", prefix.getText().toString());

        ((EditText) activity.findViewById(R.id.phoneNumber)).setText("07700900124");
        activity.findViewById(R.id.btnRegister).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog joins the prefix and the number as typed, with a line break after the
        // question.
        assertEquals("Is this your number?\n+ 44 07700900124", ((TextView) confirm.findViewById(R.id.phoneNumber)).getText().toString());
        confirm.findViewById(R.id.okButton).performClick();

        Intent intent = nextStartedActivity();
        assertEquals(RegisterConfirm.class.getName(), intent.getComponent().getClassName());
        // The leading 0 is dropped and the prefix is put in front: "07700900124" with 44 becomes
        // "447700900124".
        assertEquals("447700900124", intent.getStringExtra("phoneNumber"));
        // The stub now holds an activation code for that number, so the activation request reached
        // it.
        assertNotNull(OperatorService.activationCode("447700900124"));
    }

    @Test
    public void countryListSetsThePrefix() {
        activity.findViewById(R.id.countryPrefix).performClick();
        ListView countries = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.countryList);
        // In this country list, position 10 is the Netherlands, whose prefix is 31.
        int netherlands = 10;
        countries.performItemClick(countries.getAdapter().getView(netherlands, null, countries), netherlands, netherlands);
        assertEquals("+ 31", ((TextView) activity.findViewById(R.id.countryPrefix)).getText().toString());
    }

    @Test
    public void registerChecksNumberPrefixAndConnection() {
        ((EditText) activity.findViewById(R.id.phoneNumber)).setText("12345");
        activity.findViewById(R.id.btnRegister).performClick();
        // "12345" is rejected as a phone number.
        assertEquals(activity.getString(R.string.invalidPhoneNumber), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.phoneNumber)).setText("07700900124");
        ((TextView) activity.findViewById(R.id.countryPrefix)).setText("");
        activity.findViewById(R.id.btnRegister).performClick();
        // With an empty prefix, a valid number is still rejected.
        assertEquals(activity.getString(R.string.invalidPrefix), ShadowToast.getTextOfLatestToast());

        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, false));
        // The prefix is still empty here, yet the connection message appears, so the connection is
        // checked before the prefix.
        activity.findViewById(R.id.btnRegister).performClick();
        assertEquals(activity.getString(R.string.internetConnectionRequired), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginWithAReceivedCodeSavesTheAccount() throws Exception {
        EditText code = activity.findViewById(R.id.activationCode);
        code.setText("123456");
        activity.findViewById(R.id.btnValidate).performClick();
        // A six-character code is rejected locally with no server call, since the toast is set at
        // once with no wait.
        assertEquals(activity.getString(R.string.invalidActivationCode), ShadowToast.getTextOfLatestToast());

        code.setText(activate("447700900125"));
        activity.findViewById(R.id.btnValidate).performClick();
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(prefs().getBoolean("accountRegistered", false));
        assertEquals("447700900125", prefs().getString("caller_id_number", null));
        assertEquals("+44850000", prefs().getString("access_number", null));
        // Besides the number and the access number, the country prefix "44" is saved.
        assertEquals("44", prefs().getString("prefix", null));
    }

    @Test
    public void loginWithAnUnknownCodeShowsTheServersError() throws Exception {
        ((EditText) activity.findViewById(R.id.activationCode)).setText("abcdefg");
        // Seven characters pass the local check that rejected six, so the request reaches the
        // stub, whose error text is shown after the asynchronous reply.
        activity.findViewById(R.id.btnValidate).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unknown activation code", ShadowToast.getTextOfLatestToast());
    }
}
