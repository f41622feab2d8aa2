/*
 * Tests RegisterConfirm, the screen that waits for the activation SMS. setUp asks the stub service
 * for an activation of NUMBER, keeps the code it returns, and builds the activity with that
 * number. smsPdu encodes a raw SMS, and receiveSms broadcasts it as SMS_RECEIVED and idles the
 * looper so the activity reacts. The tests cover an SMS filling in the code, a wrong code, the
 * timeout offering one resend and then only a voice call, and a countdown that stops when the
 * screen is left.
 */
package com.dalratix.android.izitalk;

import static com.dalratix.android.izitalk.AppTestSupport.activate;
import static com.dalratix.android.izitalk.AppTestSupport.app;
import static com.dalratix.android.izitalk.AppTestSupport.finishTasks;
import static com.dalratix.android.izitalk.AppTestSupport.nextStartedActivity;
import static com.dalratix.android.izitalk.AppTestSupport.prefs;
import static com.dalratix.android.izitalk.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.OperatorService;

@RunWith(RobolectricTestRunner.class)
public class RegisterConfirmTest {

    /**
     * Written without a "+", the same form in which the register screen passes phoneNumber on.
     */
    private static final String NUMBER = "447700900126";
    private String code;
    private ActivityController<RegisterConfirm> controller;
    private RegisterConfirm activity;

    @Before
    public void setUp() throws Exception {
        code = activate(NUMBER);
        controller = Robolectric.buildActivity(RegisterConfirm.class,
                new Intent(app(), RegisterConfirm.class).putExtra("phoneNumber", NUMBER)).setup();
        activity = controller.get();
    }

    /** A GSM SMS-DELIVER PDU from a numeric sender, with the text in the 7-bit default alphabet. */
    private static byte[] smsPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes.
        pdu.write(sender.length());
        pdu.write(0x81);
        // Digits are packed in pairs with their nibbles swapped, and an odd count is padded with
        // F; for example "1234" becomes the bytes 0x21 and 0x43.
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00); // protocol identifier
        pdu.write(0x00); // 7-bit default alphabet
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x71, 0x21, 0x43, 0x65, 0x00});
        // The user data length counts characters, which here are 7-bit septets, not bytes.
        pdu.write(text.length());
        // Each character's 7 bits are appended to carry at offset bits, and every full byte is
        // written out. For "Yo", 0x59 | 0x6F << 7 gives 0x37D9, so 0xD9 is written and 0x37
        // carries with 6 bits left over. This works for the letters, digits and spaces used here,
        // which have the same codes as in ASCII.
        int bits = 0;
        int carry = 0;
        for (char c : text.toCharArray()) {
            carry |= c << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(carry & 0xff);
                carry >>= 8;
                bits -= 8;
            }
        }
        // Leftover bits fill a final, partly used byte.
        if (bits > 0) {
            pdu.write(carry);
        }
        return pdu.toByteArray();
    }

    private void receiveSms(String sender, String text) {
        // The "pdus" extra holds one byte array per message part, and the idle lets the registered
        // receiver run before the test asserts.
        app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{smsPdu(sender, text)}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        finishTasks();
    }

    @Test
    public void smsFillsTheCodeAndConfirmSavesTheAccount() throws Exception {
        Dialog countdown = ShadowDialog.getLatestDialog();
        // A countdown dialog is showing as soon as the screen opens.
        assertTrue(countdown instanceof ProgressDialog && countdown.isShowing());
        EditText activationCode = activity.findViewById(R.id.activationCode);

        receiveSms("1234", "Your activation code is 7654321");
        // An SMS from any sender other than the stub's SMS_SENDER is ignored, even if it contains
        // a code.
        assertEquals("", activationCode.getText().toString());
        receiveSms(OperatorService.SMS_SENDER, "Your activation code is " + code);
        assertEquals(code, activationCode.getText().toString());
        // The matching SMS fills in the code and closes the countdown.
        assertFalse(countdown.isShowing());

        activity.findViewById(R.id.confirmActivation).performClick();
        waitFor(() -> activity.getString(R.string.registeredSuccessfully).equals(ShadowToast.getTextOfLatestToast()));
        // MainActivity is started only after a delay, so one second of main-looper time is
        // advanced before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(prefs().getBoolean("accountRegistered", false));
        assertEquals(NUMBER, prefs().getString("caller_id_number", null));
        // The access number and the other values come from the stub's reply to the confirmation.
        assertEquals("+44850000", prefs().getString("access_number", null));
        assertEquals(code, prefs().getString("activationCode", null));
    }

    @Test
    public void wrongCodeShowsTheServersError() throws Exception {
        ((EditText) activity.findViewById(R.id.activationCode)).setText("wrong00");
        activity.findViewById(R.id.confirmActivation).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong activation code", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("accountRegistered", false));
    }

    @Test
    public void noSmsInTimeOffersOneResendThenOnlyAVoiceCall() throws Exception {
        // Advancing 61 seconds lets the countdown run out and shows the offer dialog, where the
        // resend (negative) button is enabled the first time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog resending = ShadowDialog.getLatestDialog();
        // After a resend, a new countdown dialog shows, and the stub now holds a different code
        // for the number.
        waitFor(() -> ShadowDialog.getLatestDialog() != resending && ShadowDialog.getLatestDialog().isShowing());
        assertNotEquals(code, OperatorService.activationCode(NUMBER));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotEquals(offer, second);
        // At the second timeout the resend button is disabled, so only one resend is allowed, and
        // the positive button requests the voice call.
        assertFalse(second.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.requestVoiceMailResponse), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingDuringTheCountdownStopsIt() {
        AlertDialog countdown = ShadowAlertDialog.getLatestAlertDialog();
        // Once the activity is destroyed, running past the timeout must not open a new dialog, so
        // the latest alert stays the countdown.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(countdown, ShadowAlertDialog.getLatestAlertDialog());
    }
}
