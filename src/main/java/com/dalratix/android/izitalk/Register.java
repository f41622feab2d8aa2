/*
 * Registers a phone number with a web service and then validates an activation code for it. On
 * creation it prefills the number and country prefix from the telephony service. The register
 * button checks connectivity and input, asks for confirmation, and then registerUser posts the
 * combined number; a reply with a "response" key opens RegisterConfirm. The validate button starts
 * Login, which posts the code and, on success, writes the account details into the shared
 * preferences file and replaces this screen with MainActivity. Both tasks use the one
 * mProgressDialog field, and registerUser fills fullPhoneNumber in the background before its
 * result handler reads it.
 */
package com.dalratix.android.izitalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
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

public class Register extends Activity implements View.OnClickListener{

    /**
     * Name of the private preferences file that Login writes the account state into; because it is
     * public, other classes can open the same file by this name.
     */
    public static final String PREFS_NAME = "MyPrefsFile";
    /**
     * The item-click handler writes "+ " followed by the dialling code, and registerUser drops the
     * first two characters to get the digits alone, so the text must keep that two-character lead.
     */
    TextView mCountryPrefix;
    EditText mPhoneNumber;
    EditText mActivationCode;
    /**
     * Each task's onPreExecute assigns this field and its onPostExecute dismisses whatever dialog
     * it holds at that point.
     */
    private ProgressDialog mProgressDialog;
    SharedPreferences mSharedPreferences;
    Functions mCommon;
    /**
     * Written by registerUser.doInBackground on the worker thread and read in its onPostExecute
     * for the RegisterConfirm extra; AsyncTask always runs doInBackground before onPostExecute.
     */
    private String fullPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        mCountryPrefix = findViewById(R.id.countryPrefix);
        mPhoneNumber = findViewById(R.id.phoneNumber);
        mActivationCode = findViewById(R.id.activationCode);

        // Must follow the findViewById calls above because it writes into mPhoneNumber and
        // mCountryPrefix; it does not use the preferences or mCommon, so running it before they
        // are set is fine.
        getPhoneNumber();

        mSharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        mCommon = new Functions(this);

        // Set up touch listener for non-text box views to hide keyboard.
        findViewById(R.id.mainLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                // Returning false leaves the touch unconsumed, so default handling of the event
                // still goes ahead after the keyboard is hidden.
                return false;
            }

        });
    }

    /**
     * Hides the soft keyboard using the focused view's window token; when no view has focus there
     * is no token to pass, so nothing happens.
     */
    protected void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focused = getCurrentFocus();
        if (focused != null) {
            inputManager.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Shows the country list in an alert dialog; tapping a row copies that row's dialling code
     * into the prefix field and closes the dialog.
     */
    private void showDialog(){

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(Register.this);
        View mView = getLayoutInflater().inflate(R.layout.dialog_country, null);
        final ListView mListView = mView.findViewById(R.id.countryList);
        CountriesCustomAdapter adapter = new CountriesCustomAdapter(this, R.layout.country_list_item);

        mListView.setAdapter(adapter);
        mBuilder.setView(mView);

        final AlertDialog mAlertDialog = mBuilder.create();
        mAlertDialog.show();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The lookup runs on the tapped row view, so this countryPrefix id resolves to the
                // TextView inside the list item layout, not to the activity field of the same id.
                mCountryPrefix.setText("+ " + ((TextView) view.findViewById(R.id.countryPrefix)).getText());
                // Clear any possible error(s).
                mCountryPrefix.setError(null);
                mAlertDialog.dismiss();
            }
        });

    }

    /**
     * Get phone number and country code
     */
    @SuppressWarnings("deprecation")
    public void getPhoneNumber() {
        // Any exception, such as a SecurityException when phone-state permission is not granted,
        // ends the method with both fields left as they were.
        try {

            TelephonyManager mTelephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);

            // get phone number
            String phoneNumber = mTelephonyManager.getLine1Number();
            // get simcountry iso
            String simCountryIsoCode = mTelephonyManager.getSimCountryIso();

            // check phone number
            if (!TextUtils.isEmpty(phoneNumber) && this.isValidPhoneNumber(phoneNumber)) {
                // A line number is prefilled only if it passes isValidPhoneNumber, so a number
                // that is empty, shorter than 7 characters or not phone-shaped leaves the box
                // blank.
                mPhoneNumber.setText(phoneNumber);
            }

            // check sim iso country
            if (TextUtils.isEmpty(simCountryIsoCode)) {
                // The SIM country is empty on some devices, so the country of the registered
                // network is tried as a second source.
                simCountryIsoCode = mTelephonyManager.getNetworkCountryIso();
            }

            if (TextUtils.isEmpty(simCountryIsoCode)) {
                // With no ISO code from either source the prefix stays empty, and onClick will
                // reject registration with invalidPrefix until a country is picked from the
                // dialog.
                return;
            }

            int dataSize = CountriesCustomAdapter.DATA.size();
            // if found the sim country, set the text
            for (int i = 0; i < dataSize; i++) {
                // The codes are compared case-sensitively against the telephony ISO code; the
                // first matching entry sets the prefix and the method returns, and no match leaves
                // the prefix empty.
                if (CountriesCustomAdapter.DATA.get(i).getIsoCode().equals(simCountryIsoCode)) {
                    mCountryPrefix.setText((getString(R.string.plus) + " " + CountriesCustomAdapter.DATA.get(i).getCode()));
                    return;
                }
            }

        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Check for valid phone number
     */
    private boolean isValidPhoneNumber(CharSequence phoneNumber) {
        // accept a string of at least 7 characters
        return phoneNumber.length() >= 7 && Patterns.PHONE.matcher(phoneNumber).matches();
    }

    /**
     * Dispatches on the clicked view's id; any other id falls through the switch with no effect.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnRegister:
                // hide keyboard
                hideKeyboard();
                // Checks run in order: connectivity, then a non-empty prefix, then a valid phone
                // number; the first one that fails shows its toast and nothing is sent.
                if (mCommon.checkInternetConnection()){
                    // check for valid country prefix
                    if (mCountryPrefix.getText().length() > 0) {
                        // check phone number
                        if (isValidPhoneNumber(mPhoneNumber.getText().toString())) {
                            // Registration goes through the confirmation dialog, which starts
                            // registerUser only when OK is pressed.
                            displayRegisterDialog();
                        } else {
                            Toast.makeText(this, getString(R.string.invalidPhoneNumber), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.invalidPrefix), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.internetConnectionRequired), Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.btnValidate:
                // hide keyboard
                hideKeyboard();
                if (mCommon.checkInternetConnection()){
                    // check for valid activation code
                    if (mActivationCode.getText().length() < 7) {
                        // The activation code must have at least 7 characters: a 6-character code
                        // shows this toast, while a 7-character one starts Login.
                        Toast.makeText(this, getString(R.string.invalidActivationCode), Toast.LENGTH_SHORT).show();
                    } else {
                        // make login request
                        new Login().execute();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.internetConnectionRequired), Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.countryPrefix:
                // The prefix view opens the country chooser, whose item handler writes the
                // selection back into this view.
                showDialog();
                break;
        }
    }

    /**
     * Display confirm dialog
     */
    public void displayRegisterDialog() {

        // Shows the full number for confirmation before registerUser is started; the format string
        // receives the prefix text and the number as typed.
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(Register.this);
        View mView = getLayoutInflater().inflate(R.layout.dialog_number, null);
        ((TextView)mView.findViewById(R.id.phoneNumber)).setText(Html.fromHtml(String.format(getString(R.string.confirmPhoneNumber),
                mCountryPrefix.getText().toString(), mPhoneNumber.getText().toString())));
        // Because it is not cancelable, back presses and outside touches cannot close the dialog,
        // so it ends only through the OK or Cancel button.
        mBuilder.setView(mView).setCancelable(false);
        final AlertDialog mAlertDialog = mBuilder.create();

        mView.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // execute runs onPreExecute on this thread right away, so the progress dialog is
                // already up when the confirmation dialog is dismissed.
                new registerUser().execute();

                mAlertDialog.dismiss();
            }
        });

        mView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide the dialog and set the focus to phone number box
                mPhoneNumber.requestFocus();
                // Cancel sends nothing and leaves the fields as typed so the number can be
                // corrected.
                mAlertDialog.dismiss();
            }
        });

        mAlertDialog.show();

    }

    /**
     * Background Async Task to Login
     */
    public class Login extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            // The final true makes the progress dialog indeterminate; it stays up until
            // onPostExecute dismisses it.
            mProgressDialog = ProgressDialog.show(Register.this, getString(R.string.loginDialogTitle), getString(R.string.loginDialogMessage), true);
            mProgressDialog.show();
        }

        @SuppressWarnings("deprecation")
        @Override
        protected String doInBackground(String... params) {

            // Initialize HTTPS connection. The certificate must chain to a trusted one and name the host.
            try {
                SSLSocketFactory sslSocketFactory = new SSLSocketFactory((KeyStore) null);
                sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                HttpParams httpParameters = new BasicHttpParams();
                HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
                // The request parameters use HTTP/1.1 with a UTF-8 content charset.
                HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");

                // Register the HTTP and HTTPS Protocols. For HTTPS, register our custom SSL Factory object.
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                // The scheme registry picks the socket factory by the URL's scheme, so the scheme
                // of webservice_url decides between a plain connection on port 80 and TLS on port
                // 443.
                schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

                // Create a new connection manager using the newly created registry and then create a new HTTP client using this connection manager
                ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);
                // Credentials set for AuthScope.ANY are offered to any host and realm that sends
                // an authentication challenge.
                HttpClient httpClient = new DefaultHttpClient(cm, httpParameters);
                ((AbstractHttpClient)httpClient).getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(getString(R.string.http_username),
                        getString(R.string.http_password)));

                // Create a new HttpPost object, define the URL, and add http post variables
                HttpPost httppost = new HttpPost(getString(R.string.webservice_url));
                try {
                    // Add your data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    // The form body sends validate_account=true together with the typed code,
                    // URL-encoded as UTF-8.
                    nameValuePairs.add(new BasicNameValuePair("validate_account", "true"));
                    nameValuePairs.add(new BasicNameValuePair("activation_code", mActivationCode.getText().toString()));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                    // Execute HTTP Post Request
                    HttpResponse response = httpClient.execute(httppost);
                    HttpEntity entity = response.getEntity();
                    // The whole body is read into a string before the finally block shuts the
                    // connection manager down; the finally block still runs after this return.
                    return EntityUtils.toString(entity);
                } catch (IOException e) {
                    e.getStackTrace();
                } finally {
                    // Each call builds its own connection manager, and shutting it down here
                    // closes that manager's connections whether the request succeeded or threw.
                    cm.shutdown();
                }
            } catch (KeyManagementException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
                e.getStackTrace();
            }
            // Null is returned for any I/O or TLS setup failure, and onPostExecute turns it into
            // the internet-connection toast.
            return null;
        }

        /**
         * Runs on the UI thread with the raw body, or with null if the request failed.
         */
        protected void onPostExecute(String response) {
            if (response != null) {
                try {
                    // Create JSON object from response
                    JSONObject json = new JSONObject(response);

                    // Check for error node in json
                    if (json.has("error")) {
                        // An "error" key takes priority: its message is shown and nothing is
                        // stored.
                        Toast.makeText(Register.this, json.getString("error"), Toast.LENGTH_SHORT).show();
                    } else {
                        // Get JSON Objects
                        JSONObject jsonResponse = json.getJSONObject("response");

                        TelephonyManager tMgr = (TelephonyManager)Register.this.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                        // Set JSON Values
                        SharedPreferences.Editor mSharedPreferenceEditor = mSharedPreferences.edit();
                        // These flags and values let later screens treat the account as
                        // registered; they are read from the same PREFS_NAME file.
                        mSharedPreferenceEditor.putBoolean("accountRegistered", true);
                        mSharedPreferenceEditor.putBoolean("allowDataConnection", true);
                        mSharedPreferenceEditor.putString("caller_id_number", jsonResponse.getString("number"));
                        mSharedPreferenceEditor.putString("activationCode", jsonResponse.getString("activation_code"));
                        mSharedPreferenceEditor.putString("access_number", jsonResponse.getString("access_number"));
                        mSharedPreferenceEditor.putString("prefix", jsonResponse.getString("prefix"));
                        // The SIM serial number is stored next to the account values from the
                        // reply.
                        mSharedPreferenceEditor.putString("SimSerialNumber", tMgr.getSimSerialNumber());
                        // apply updates the in-memory preferences at once and writes them to disk
                        // later, so MainActivity, started just below, already sees the new values.
                        mSharedPreferenceEditor.apply();

                        // Finish activity
                        finish();

                        // Open main activity
                        Intent intent = new Intent(Register.this, MainActivity.class);
                        // This screen calls finish before starting MainActivity, so Back from
                        // there does not return here.
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    // Invalid JSON or a missing key in "response" lands here, with no toast and no
                    // navigation; the progress dialog is still dismissed below.
                    e.getStackTrace();
                }
            } else {
                // A null body means the request failed, and it is reported as a connection
                // problem.
                Toast.makeText(Register.this, getString(R.string.internetConnectionRequired), Toast.LENGTH_SHORT).show();
            }
            // Dismissal comes after every branch, so the dialog closes on success, on a server
            // error and on a parse failure.
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Background Async Task to Register User
     */
    public class registerUser extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            // Shows the registration progress dialog; it stays up until onPostExecute dismisses
            // it.
            mProgressDialog = ProgressDialog.show(Register.this, getString(R.string.registerDialogTitle), getString(R.string.registerDialogMessage), true);
            mProgressDialog.show();
        }

        @SuppressWarnings("deprecation")
        @Override
        protected String doInBackground(String... params) {

            // remove leading zero from phone number
            String phone_number = mPhoneNumber.getText().toString();
            // onClick lets this task start only after isValidPhoneNumber has accepted at least 7
            // characters, so taking the first character cannot fail on an empty string.
            if (phone_number.substring(0, 1).equals("0")) {
                // Only one leading zero is removed: with prefix "+ 33" and number "0612345678" the
                // combined value becomes "33612345678", while "00…" keeps its second zero.
                phone_number = phone_number.substring(1);
            }
            // concatenate the country prefix and phone number
            fullPhoneNumber = mCountryPrefix.getText().toString().substring(2) + phone_number;

            // Initialize HTTPS connection. The certificate must chain to a trusted one and name the host.
            try {
                SSLSocketFactory sslSocketFactory = new SSLSocketFactory((KeyStore) null);
                sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                HttpParams httpParameters = new BasicHttpParams();
                HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");

                // Register the HTTP and HTTPS Protocols. For HTTPS, register our custom SSL Factory object.
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

                // Create a new connection manager using the newly created registry and then create a new HTTP client using this connection manager
                ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);
                HttpClient httpClient = new DefaultHttpClient(cm, httpParameters);
                ((AbstractHttpClient)httpClient).getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(getString(R.string.http_username),
                        getString(R.string.http_password)));

                // Create a new HttpPost object, define the URL, and add http post variables
                HttpPost httppost = new HttpPost(getString(R.string.webservice_url));
                try {
                    // Add your data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                    // The body carries activate_account=true, the combined number with no plus
                    // sign, and a fixed operating system value.
                    nameValuePairs.add(new BasicNameValuePair("activate_account", "true"));
                    nameValuePairs.add(new BasicNameValuePair("caller_id_number", fullPhoneNumber));
                    nameValuePairs.add(new BasicNameValuePair("operating_system", "Android"));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                    // Execute HTTP Post Request
                    HttpResponse response = httpClient.execute(httppost);
                    HttpEntity entity = response.getEntity();
                    // As in Login, the body is read fully before the finally block shuts the
                    // connection manager down.
                    return EntityUtils.toString(entity);
                } catch (IOException e) {
                    e.getStackTrace();
                } finally {
                    // This closes the connections of this request's own connection manager on both
                    // success and failure.
                    cm.shutdown();
                }
            } catch (KeyManagementException | UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException e) {
                e.getStackTrace();
            }
            // Null signals an I/O or TLS setup failure and becomes the connection toast in
            // onPostExecute.
            return null;
        }

        /**
         * Runs on the UI thread; a reply containing neither "error" nor "response" does nothing
         * beyond closing the progress dialog.
         */
        protected void onPostExecute(String response) {
            if (response != null) {
                try {
                    // Create JSON object from response
                    JSONObject json = new JSONObject(response);

                    // Check for error node in json
                    if (json.has("error")) {
                        Toast.makeText(Register.this, json.getString("error"), Toast.LENGTH_SHORT).show();
                    } else if (json.has("response")) {
                        // Unlike Login, this screen is not finished, so returning from
                        // RegisterConfirm shows this form again.
                        Intent intent = new Intent(Register.this, RegisterConfirm.class);
                        // The number passed on is the combined prefix and number built in
                        // doInBackground, without the plus sign.
                        intent.putExtra("phoneNumber", fullPhoneNumber);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    // Invalid JSON shows no message and leaves the user on this screen.
                    e.getStackTrace();
                }
            } else {
                Toast.makeText(Register.this, getString(R.string.internetConnectionRequired), Toast.LENGTH_SHORT).show();
            }
            // Runs after every branch, so the progress dialog closes whatever the outcome.
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }
}
