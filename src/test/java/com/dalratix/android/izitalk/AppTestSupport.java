package com.dalratix.android.izitalk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.OperatorService;

/**
 * Shared set-up: the stand-in web service, accounts made at it, and waiting for AsyncTasks.
 */
final class AppTestSupport {

    /**
     * The home number in the United Kingdom of the last account made, as the app stores it
     * (calling code and number, no "+"); each test gets a new one, with its own balance and history.
     */
    static String number;
    private static int accounts;
    static final String ACCESS_NUMBER = "+44850000";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    }

    /** Asks the stand-in as the app's form post would, and returns its activation code for the number. */
    static String activate(String number) throws IOException {
        OperatorService.start(OperatorService.PORT);
        Map<String, String> form = new HashMap<>();
        form.put("activate_account", "true");
        form.put("caller_id_number", number);
        OperatorService.answer(form);
        return OperatorService.activationCode(number);
    }

    /** An account confirmed at the stand-in and saved to prefs as RegisterConfirm saves it. */
    static void registerAccount(boolean allowDataConnection) throws IOException {
        number = String.format(Locale.ROOT, "4477009%05d", ++accounts);
        Map<String, String> form = new HashMap<>();
        form.put("confirm_account", "true");
        form.put("caller_id_number", number);
        form.put("activation_code", activate(number));
        OperatorService.answer(form);
        prefs().edit().putBoolean("accountRegistered", true).putBoolean("allowDataConnection", allowDataConnection)
                .putBoolean("splashScreen", false).putString("caller_id_number", number)
                .putString("access_number", ACCESS_NUMBER).putString("prefix", "44").commit();
    }

    /** Runs the main looper until the condition holds, giving AsyncTasks time to reach the stand-in. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs the steps with the AsyncTasks they start held back, then lets them go: the action bar
     * builds its menu first, as on a device, where the first frame comes long before a reply.
     */
    static void withRepliesHeld(Runnable steps) {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        steps.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
    }

    /** The main screen of a registered user, with the dial pad shown. */
    static MainActivity openMainActivity() {
        MainActivity[] activity = new MainActivity[1];
        withRepliesHeld(() -> activity[0] = Robolectric.buildActivity(MainActivity.class).setup().get());
        return activity[0];
    }

    /** Waits for every AsyncTask still running and delivers its result, so none reaches the next test. */
    static void finishTasks() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, after waiting for it. */
    static Intent nextStartedActivity() throws InterruptedException {
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }
}
