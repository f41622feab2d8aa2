/*
 * Asks the webservice for the account's balance on a background thread, using the caller id stored
 * in prefs. The reply is parsed on the main thread: a "saldo" value is saved as a string, and an
 * "error" value is shown as a toast.
 */
package com.dalratix.android.izitalk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the balance after a call and keeps it in prefs "saldo", where the dial pad and the call
 * confirmation read it.
 */
public class Saldo extends AsyncTask<String, String, String> {

    public static final String PREFS_NAME = "MyPrefsFile";
    private Context mContext;
    private SharedPreferences mSharedPreferences;

    public Saldo(Context context) {
        mContext = context;
        mSharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    protected String doInBackground(String... params) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("check_saldo", "true"));
        // getString yields null when no caller id has been stored, and that null is what gets
        // posted.
        nameValuePairs.add(new BasicNameValuePair("caller_id_number", mSharedPreferences.getString("caller_id_number", null)));
        return Webservice.post(mContext, nameValuePairs);
    }

    @Override
    protected void onPostExecute(String response) {
        // A null response means post failed with an IOException; nothing is written, so the
        // previous "saldo" stays.
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                // "saldo" is checked first, so a reply carrying both keys stores the balance and
                // shows no error.
                if (json.has("saldo")) {
                    SharedPreferences.Editor edit = mSharedPreferences.edit();
                    edit.putString("saldo", json.getString("saldo"));
                    // apply updates the in-memory prefs immediately and writes to disk later, so
                    // main-thread readers see the new balance at once.
                    edit.apply();
                } else if (json.has("error")) {
                    Toast.makeText(mContext, json.getString("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.getMessage();
            }
        }
    }
}
