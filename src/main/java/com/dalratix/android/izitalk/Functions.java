/*
 * Helpers for the dialer that share one Context: classifying a number, checking roaming, routing a
 * call, rewriting the call log afterwards, checking connectivity and converting text to and from
 * Base64. Settings come from the same preferences file the Dialer uses (prefix, access_number,
 * allowDataConnection). callWebservice either hands the number to Webservice when data is allowed
 * and a network is up, or dials the access number followed by the target. ReadCallLog later
 * replaces the access number in the newest outgoing log entry with the number found by
 * DatabaseHandler.callExists, then clears the stored records.
 */
package com.dalratix.android.izitalk;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Functions {

    public static final String PREFS_NAME = "MyPrefsFile";
    /**
     * Static, so every instance uses the context passed to the most recent constructor call.
     */
    private static Context mContext;

    public Functions(Context context) {
        mContext = context;
    }

    public boolean validateNumber(final String phoneNumber) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String prefix = sharedPreferences.getString("prefix", null);
        String plusPrefix = "+" + prefix;
        String doubleZeroPrefix = "00" + prefix;
        // && binds tighter than ||. With prefix "31", "+4412345678" gives true ("+44" differs from
        // "+31"), while "+31612345678" and "0031612345678" give false; numbers shorter than 7
        // characters are always false.
        return phoneNumber.length() >= 7 && (phoneNumber.substring(0, 1).equals("+") && !phoneNumber.substring(0, plusPrefix.length()).equals(plusPrefix) || phoneNumber.substring(0, 2).equals("00") && !phoneNumber.substring(0, doubleZeroPrefix.length()).equals(doubleZeroPrefix));
    }

    // Check network roaming
    public boolean isNetworkRoaming() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Roaming counts only across countries; if the SIM and network ISO codes are equal, this
        // returns false even when the telephony service reports roaming.
        return tm.isNetworkRoaming() && !tm.getSimCountryIso().equals(tm.getNetworkCountryIso());
    }

    public void callWebservice(final String phoneNumber) {
        // Preferences
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults are data off and an empty access number, which would produce "tel:," followed
        // by the target.
        boolean allowDataConnection = settings.getBoolean("allowDataConnection", false);
        String access_number = settings.getString("access_number", "");
        if (allowDataConnection) {
            final ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            final NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // A device without a mobile radio has no mobile network info.
            if (mWifi.isConnected() || (mMobile != null && mMobile.isConnected())) {
                // send the number and connection type to the server
                new Webservice(mContext).execute(phoneNumber, mWifi.isConnected() ? mWifi.getTypeName() : mMobile.getTypeName());
            } else {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                // The context may not be an Activity, and starting an activity from such a context
                // needs a new task.
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The comma is a dial-string pause between the access number and the target; the
                // delimiter is URI-encoded so reserved characters such as '#' stay part of the
                // dial string.
                callIntent.setData(Uri.parse("tel:" + access_number + "," + phoneNumber + Uri.encode(mContext.getString(R.string.dtmf_delimiter))));
                mContext.startActivity(callIntent);
            }
        } else {
            // Data use not allowed: always dials through the access number, whatever the network
            // state.
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callIntent.setData(Uri.parse("tel:" + access_number + "," + phoneNumber + Uri.encode(mContext.getString(R.string.dtmf_delimiter))));
            mContext.startActivity(callIntent);
        }
    }

    public void ReadCallLog() {
        // wait before reading the call log
        try {
            // Waits 5 seconds, blocking the calling thread, before reading the call log.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        final SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final String access_number = sharedPreferences.getString("access_number", null);
        // With no access number stored, nothing is rewritten and the recorded calls are kept.
        if (access_number != null) {
            // read latest outgoing call
            final DatabaseHandler db = new DatabaseHandler(mContext);
            final ContentResolver cr = mContext.getContentResolver();
            final String strSelection = CallLog.Calls.NUMBER + " = ? AND " + CallLog.Calls.TYPE + " = " +
                    CallLog.Calls.OUTGOING_TYPE;
            final String[] strAccessNumber = {access_number};
            // LIMIT 1 is appended to the sort order, so the loop sees at most the newest outgoing
            // call to the access number.
            final String strOrder = CallLog.Calls.DATE + " DESC LIMIT 1";
            final Cursor cursor = cr.query(CallLog.Calls.CONTENT_URI, null, strSelection, strAccessNumber, strOrder);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // replace the logged number with the matched one
                    final int id = cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID));
                    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    // The call time is formatted to the second in the device's default time zone,
                    // and callExists compares it together with the number.
                    final String number = db.callExists(cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)), dateFormat.format(new Date(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)))));
                    if (number != null) {
                        final ContentValues values = new ContentValues();
                        values.put(CallLog.Calls.NUMBER, number);
                        // Updates the single entry by its _ID, replacing the access number with
                        // the number the user actually dialed.
                        cr.update(Uri.withAppendedPath(CallLog.Calls.CONTENT_URI, String.valueOf(id)), values, "", null);
                    }
                }
                cursor.close();
            }
            // Clears the recorded calls even when no log entry matched.
            db.deleteCalls();
        }
    }

    public boolean checkInternetConnection() {
        final ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        final NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Same test that callWebservice uses to decide whether data can be sent.
        return mWifi.isConnected() || (mMobile != null && mMobile.isConnected());
    }

    public String base64_encode(String text) {
        byte[] bytes = null;
        try {
            // UTF-8 support is required on every Java platform, so this catch is not reached in
            // practice.
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        assert bytes != null;
        // Base64.DEFAULT adds line breaks, including one at the end of the output.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public String base64_decode(String encoded) {
        // Android's Base64.decode throws IllegalArgumentException on malformed input, and this
        // method does not catch it.
        byte[] data = Base64.decode(encoded, Base64.DEFAULT);
        String text = null;
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text;
    }
}
