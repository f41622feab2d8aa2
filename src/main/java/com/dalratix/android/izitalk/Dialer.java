/*
 * Shows a dial pad whose keys build a number in a text field, decides how each call is placed, and
 * keeps an account balance in the action bar. onActivityCreated wires the keys, loads the shared
 * preferences and starts the balance task, and the menu callbacks reuse those preferences and
 * restart the task on refresh. When Functions.validateNumber accepts a number, the call either
 * goes out directly with a suffix while roaming abroad, or is recorded in DatabaseHandler and
 * handed to Functions.callWebservice. Every other number is called directly. The balance task
 * posts to a web service and writes the returned value both to preferences and to the menu item.
 */
package com.dalratix.android.izitalk;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Dialer extends Fragment implements View.OnClickListener,
        View.OnLongClickListener {

    private View mRootView;
    /**
     * Same name as Functions.PREFS_NAME, so both classes share one preferences file holding keys
     * such as saldo, caller_id_number, prefix and access_number.
     */
    public static final String PREFS_NAME = "MyPrefsFile";
    SharedPreferences mSharedPreferences;
    EditText mDigits;
    /**
     * Kept so a refresh can cancel a task that is still pending or running before it starts a new
     * one.
     */
    private getSaldo mGetSaldo;
    /**
     * Null until onCreateOptionsMenu runs, which is why the balance task checks it before showing
     * or hiding progress.
     */
    private MenuItem refreshMenuItem;
    private MenuItem saldoMenuItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.dialpad, container, false);
        // Kept in a field because onActivityCreated finds every key and the text field through it.
        return mRootView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mDigits = mRootView.findViewById(R.id.digits);
        Bundle bundle = this.getArguments();
        // prefill the number passed in the arguments
        if (bundle != null) {
            mDigits.setText(bundle.getString("destination_number", null));
        }
        // get preferences
        mSharedPreferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // get saldo
        mGetSaldo = new getSaldo();
        // Started only after mSharedPreferences is set, because the background request reads
        // caller_id_number from it.
        mGetSaldo.execute();
        // add OnClickListener to buttons
        mRootView.findViewById(R.id.one).setOnClickListener(this);
        mRootView.findViewById(R.id.two).setOnClickListener(this);
        mRootView.findViewById(R.id.three).setOnClickListener(this);
        mRootView.findViewById(R.id.four).setOnClickListener(this);
        mRootView.findViewById(R.id.five).setOnClickListener(this);
        mRootView.findViewById(R.id.six).setOnClickListener(this);
        mRootView.findViewById(R.id.seven).setOnClickListener(this);
        mRootView.findViewById(R.id.eight).setOnClickListener(this);
        mRootView.findViewById(R.id.nine).setOnClickListener(this);
        mRootView.findViewById(R.id.star).setOnClickListener(this);
        mRootView.findViewById(R.id.zero).setOnClickListener(this);
        mRootView.findViewById(R.id.pound).setOnClickListener(this);
        mRootView.findViewById(R.id.dialButton).setOnClickListener(this);
        mRootView.findViewById(R.id.deleteButton).setOnClickListener(this);
        mRootView.findViewById(R.id.deleteButton).setOnLongClickListener(this);
        // Only zero and delete get long-press handling: zero for '+', delete for clearing the
        // field.
        mRootView.findViewById(R.id.zero).setOnLongClickListener(this);
        // Needed for onCreateOptionsMenu to be called, which fills the refresh and balance items.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.zero:
                mDigits.append("+");
                break;
            case R.id.deleteButton:
                mDigits.setText("");
                break;
        }

        // Returning true consumes the long press, so onClick does not also append a zero or delete
        // one character.
        return true;
    }

    @Override
    public void onClick(View view) {
        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        switch (view.getId()) {
            case R.id.zero:
            case R.id.one:
            case R.id.two:
            case R.id.three:
            case R.id.four:
            case R.id.five:
            case R.id.six:
            case R.id.seven:
            case R.id.eight:
            case R.id.nine:
            case R.id.star:
            case R.id.pound:
                // Appends the key's layout tag, so every key's tag must hold its character; a key
                // tagged "7" appends 7.
                mDigits.append(view.getTag().toString());
                v.vibrate(50);
                break;
            case R.id.deleteButton:
                v.vibrate(50);
                removeString();
                break;
            case R.id.dialButton:
                // Dialing gives no vibration, unlike the digit and delete keys.
                dialPhoneNumber();
                break;
        }
    }

    public void dialPhoneNumber() {
        try {
            if (mDigits.length() > 0) {
                String number = mDigits.getText().toString();
                // Accepts any run of '+' or '/' characters followed only by digits; "+4412345678"
                // passes, "12-34" fails.
                if (number.matches("^[/+/]*[0-9]*$")) {
                    Functions common = new Functions(getActivity());
                    // True only for numbers of at least 7 characters that start with '+' or "00"
                    // but not with the stored home prefix.
                    if (common.validateNumber(number)) {
                        if (common.isNetworkRoaming()) {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            // Roaming in a foreign country: dials the number directly with a
                            // string resource appended.
                            callIntent.setData(Uri.parse("tel:" + number + getString(R.string.random_string)));
                            startActivity(callIntent);
                        } else {
                            // Recorded before routing so that Functions.ReadCallLog can later
                            // match it through DatabaseHandler.callExists.
                            DatabaseHandler db = new DatabaseHandler(getActivity());
                            db.insertCall(number);
                            common.callWebservice(number);
                        }
                    } else {
                        // Numbers that validateNumber rejects, such as local ones or ones with the
                        // home prefix, are dialed as typed.
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + number));
                        startActivity(callIntent);
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.invalidPhoneNumber), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.pleaseEnterPhoneNumber), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any failure shows the invalid-number message, including a
            // StringIndexOutOfBoundsException from validateNumber when the stored prefix is longer
            // than the typed number.
            Toast.makeText(getActivity(), getString(R.string.invalidPhoneNumber), Toast.LENGTH_SHORT).show();
        }
    }

    public void removeString() {
        if (mDigits.getText().length() > 0) {
            try {
                // Removes only the last character; the length check above keeps the start index
                // from going negative.
                mDigits.getText().delete(mDigits.getText().length() - 1, mDigits.getText().length());
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        refreshMenuItem = menu.findItem(R.id.action_refresh).setVisible(true);
        // Shows the last stored balance, which is null until a fetch has saved one.
        saldoMenuItem = menu.findItem(R.id.action_saldo).setVisible(true).setTitle(mSharedPreferences.getString("saldo", null));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                retValue = true;
                // An AsyncTask instance can run only once, so a fresh one is created each time,
                // after any unfinished one is cancelled.
                if (mGetSaldo != null && mGetSaldo.getStatus() != AsyncTask.Status.FINISHED) {
                    mGetSaldo.cancel(true);
                    mGetSaldo = null;
                }
                mGetSaldo = new getSaldo();
                mGetSaldo.execute();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    /**
     * Fetches the balance off the main thread; onPreExecute and onPostExecute swap the refresh
     * item with a progress view and back.
     */
    public class getSaldo extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            if (refreshMenuItem != null) {
                // switch action bar items
                refreshMenuItem.setActionView(R.layout.progressbar);
                refreshMenuItem.expandActionView();
            }
        }

        @Override
        protected String doInBackground(final String... args) {
            SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
            // Uses browser-compatible hostname checking for the HTTPS connection.
            sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams parameters = new BasicHttpParams();
            HttpProtocolParams.setVersion(parameters, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(parameters, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sslFactory, 443));

            // A new connection manager is built for each request and shut down in the finally
            // block.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(parameters, registry);

            // create an HTTP client with the ThreadSafeClientConnManager
            HttpClient httpclient = new DefaultHttpClient(ccm, parameters);
            ((AbstractHttpClient) httpclient).getCredentialsProvider().setCredentials(
                    AuthScope.ANY,
                    new UsernamePasswordCredentials(getString(R.string.http_username), getString(R.string.http_password)));
            // The URL and the basic-auth credentials come from string resources; the credentials
            // are registered for AuthScope.ANY, so they answer any challenge.
            HttpPost httppost = new HttpPost(getString(R.string.webservice_url));

            try {
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("check_saldo", "true"));
                // The value is null if no caller id has been stored yet.
                nameValuePairs.add(new BasicNameValuePair("caller_id_number", mSharedPreferences.getString("caller_id_number", null)));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                // The body is read in full here, before the finally block shuts down the
                // connection manager.
                return EntityUtils.toString(entity);
            } catch (IOException e) {
                e.getStackTrace();
            } finally {
                ccm.shutdown();
            }
            // Null after an IOException; onPostExecute then only restores the refresh item.
            return null;
        }

        @Override
        protected void onPostExecute(final String response) {
            if (response != null) {
                try {
                    // A body that is not JSON throws JSONException, which the catch below
                    // swallows, leaving the stored balance unchanged.
                    JSONObject json = new JSONObject(response);
                    if (json.has("saldo")) {
                        SharedPreferences.Editor edit = mSharedPreferences.edit();
                        // Saved so that the next onCreateOptionsMenu shows this value.
                        edit.putString("saldo", json.getString("saldo"));
                        edit.apply();
                        // Before the menu is built, it takes the balance from preferences.
                        if (saldoMenuItem != null) {
                            saldoMenuItem.setTitle(json.getString("saldo"));
                        }
                    } else if (json.has("error") && getActivity() != null) {
                        Toast.makeText(getActivity(), json.getString("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.getMessage();
                }
            }
            // this is called on the main thread, so switch this action bar item back to normal.
            if (refreshMenuItem != null) {
                // Runs whether or not the fetch succeeded, so the progress view never stays
                // visible.
                refreshMenuItem.collapseActionView();
                refreshMenuItem.setActionView(null);
            }
        }

    }
}
