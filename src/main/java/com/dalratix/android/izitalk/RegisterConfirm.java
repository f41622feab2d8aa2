/*
 * Confirms a phone-number registration by waiting up to sixty seconds for an SMS from the
 * activation sender, copying the code from it into the code field, then posting phone number,
 * activation code and partner code to the web service. The countdown timer, the SMS receiver and
 * the three background tasks all share mProgressDialog and dismiss whichever dialog is current. If
 * the countdown runs out, a dialog offers a voice call or an SMS resend, and a successful resend
 * re-registers the receiver and restarts the same timer. On a JSON "response" object the confirm
 * task saves the account settings and opens MainActivity.
 */
package com.dalratix.android.izitalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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

public class RegisterConfirm extends Activity {

	/**
	 * Starts true because onCreate registers smsReceiver. It is cleared wherever the receiver is
	 * unregistered and set again when a resend registers it, so onDestroy only unregisters a
	 * receiver that is still registered.
	 */
	private boolean mBroadcastReceiverRegistered = true;
	/**
	 * Set after one successful resend, so the next timeout disables the SMS resend button and
	 * leaves only the voice option.
	 */
	private boolean mResendActivationCode = false;

	/**
	 * Read from the "phoneNumber" extra and left null when there are no extras; each request sends
	 * it as caller_id_number, and it is saved on success.
	 */
	private String mPhoneNumber;
	EditText mActivationCode;
	EditText mPartnerCode;
	/**
	 * Each task's onPreExecute and the countdown restart replace this reference, so a later
	 * dismiss always acts on the newest dialog.
	 */
	private ProgressDialog mProgressDialog;

	public static final String PREFS_NAME = "MyPrefsFile";
	SharedPreferences mSharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_confirm);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mPhoneNumber = extras.getString("phoneNumber");
		}

		// The confirm task later writes the account settings into this same file.
		mSharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		mActivationCode = findViewById(R.id.activationCode);
		mPartnerCode = findViewById(R.id.partnerCode);

		// Registered before the timer starts so that a code arriving at any point in the countdown
		// is caught.
		registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		// The message starts with 60 substituted; onTick then replaces it with the plural seconds
		// text.
		mProgressDialog = ProgressDialog.show(this, getString(R.string.activationProgressTitle),
				String.format(getString(R.string.activationProgressMessage), 60), true);
		mProgressDialog.show();
		mCountDownTimer.start();

		findViewById(R.id.confirmActivation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An AsyncTask instance can run only once, so each click creates a new task.
				new ConfirmRegistration().execute();
			}
		});

		// Hide keyboard when touching other views
		findViewById(R.id.mainLayout).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				// Returning false leaves the touch unconsumed, so normal touch handling still goes
				// on.
				return false;
			}
		});
	}

	// Hide the keyboard
	protected void hideKeyboard() {
		// Uses the window token of the focused view; when no view has focus there is nothing to
		// hide and the call is skipped.
		InputMethodManager inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusedView = this.getCurrentFocus();

		if (focusedView != null) {
			inputManager.hideSoftInputFromWindow(focusedView
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A countdown left running would end on this dead screen and unregister the receiver again.
		mCountDownTimer.cancel();
		if (mBroadcastReceiverRegistered) {
			unregisterReceiver(smsReceiver);
		}
	}

	/**
	 * Sixty seconds, ticking once a second. Its onFinish offers voice or SMS resend. A matching
	 * SMS or leaving the screen for good cancels it.
	 */
	private CountDownTimer mCountDownTimer = new CountDownTimer(60000L, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds left, truncated: 59400 ms gives 59.
			int count = (int) (millisUntilFinished / 1000);

			// Once the SMS receiver or another task has dismissed the dialog, the remaining ticks
			// leave it alone.
			if (mProgressDialog.isShowing()) {
				mProgressDialog.setMessage(String.format(getString(R.string
						.activationProgressMessage), getResources().getQuantityString(R.plurals
						.seconds_left, count, count)));
			}
		}

		@Override
		public void onFinish() {
			// Cleared before unregistering so that onDestroy does not unregister the receiver a
			// second time.
			mBroadcastReceiverRegistered = false;
			unregisterReceiver(smsReceiver);
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			AlertDialog.Builder mBuilder = new AlertDialog.Builder(RegisterConfirm.this);
			mBuilder.setTitle(getString(R.string.requestVoiceMailTitle)).setMessage(getString(R
					.string.requestVoiceMailMessage)).setCancelable(false)
					.setPositiveButton(getString(R.string.getVoiceMessage), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new requestVoiceMail().execute();
						}
					})
					.setNegativeButton(getString(R.string.resendSmsButtonKey), new DialogInterface
							.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							new resendActivationCode().execute();
						}
					});
			AlertDialog mAlertDialog = mBuilder.create();
			mAlertDialog.show();

			// getButton only returns the button after show(), so the resend button is disabled
			// after the dialog is displayed.
			if (mResendActivationCode) {
				mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
			}
		}
	};

	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Only the first PDU is decoded, so the body used below comes from the first part of
			// the message.
			final Object[] pdus = (Object[]) intent.getExtras().get("pdus");
			SmsMessage message = SmsMessage.createFromPdu((byte[]) pdus[0]);
			String content = message.getMessageBody();

			// Check if the msg is from the activation sender
			if (message.getOriginatingAddress().equals(context.getResources()
					.getString(R.string.msgid))) {
				mBroadcastReceiverRegistered = false;
				unregisterReceiver(smsReceiver);

				// Retrieve the activation code from the SMS and set it to the EditText
				String verificationCode = content.substring(content.length() - 7, content.length());
				mActivationCode.setText(verificationCode);
				// Cancelling stops onFinish from later showing the voice/resend dialog over a code
				// that has already arrived.
				mCountDownTimer.cancel();
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		}
	};

	/**
	 * Posts confirm_account with the phone number, the typed or SMS-filled activation code and the
	 * partner code; the server's JSON answer decides between saving the account and showing an
	 * error.
	 */
	public class ConfirmRegistration extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			// This blocking dialog replaces the countdown dialog reference; onPostExecute
			// dismisses it whatever the outcome.
			mProgressDialog = ProgressDialog.show(RegisterConfirm.this, getString(R.string
					.activationDialogTitle), getString(R.string.activationDialogMessage), true);
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {

				// Set up HTTP post
				// Use https
				SSLSocketFactory sslFactory = new SSLSocketFactory((KeyStore) null);

				// Set up http parameters to use
				HttpParams httpParams = new BasicHttpParams();
				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

				// Register http and https ports
				SchemeRegistry registry = new SchemeRegistry();
				// The URL's scheme selects the socket factory: http on port 80 uses plain sockets
				// and https on port 443 uses sslFactory.
				registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				registry.register(new Scheme("https", sslFactory, 443));

				// Create http connection manager
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);

				// Execute the Http POST request
				HttpClient httpClient = new DefaultHttpClient(ccm, httpParams);
				((AbstractHttpClient) httpClient).getCredentialsProvider()
						.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials
								(getString(R.string.http_username), getString(R.string.http_password)));
				HttpPost httppost = new HttpPost(getString(R.string.webservice_url));

				try {
					// format the data to send
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
					nameValuePairs.add(new BasicNameValuePair("confirm_account", "true"));
					nameValuePairs.add(new BasicNameValuePair("caller_id_number", mPhoneNumber));
					nameValuePairs.add(new BasicNameValuePair("activation_code", mActivationCode
							.getText().toString()));
					nameValuePairs.add(new BasicNameValuePair("partner_code", mPartnerCode
							.getText().toString()));

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

					// Send the data and get response
					HttpResponse response = httpClient.execute(httppost);

					HttpEntity entity = response.getEntity();
					// The whole body is read as a string on the background thread and passed to
					// onPostExecute on the UI thread.
					return EntityUtils.toString(entity);

				} catch (IOException e) {
					e.getStackTrace();
				} finally {
					ccm.shutdown();
				}
			} catch (KeyManagementException | UnrecoverableKeyException | NoSuchAlgorithmException |
					KeyStoreException e) {
				e.getStackTrace();
			}
			// Reached after an IOException or a failure setting up SSL, and the null makes
			// onPostExecute show the internet-connection message.
			return null;
		}

		@Override
		protected void onPostExecute(String response) {
			// A null response tells the user the server could not be reached.
			if (response != null) {
				try {
					// Convert the string to json
					JSONObject json = new JSONObject(response);
					// "response" means success and "error" carries a message to show; JSON with
					// neither key only dismisses the dialog, and a body that is not JSON ends in
					// the JSONException catch.
					if (json.has("response")) {
						final JSONObject results = json.getJSONObject("response");
						Toast.makeText(getApplicationContext(), getString(R.string
								.registeredSuccessfully), Toast.LENGTH_SHORT).show();
						// This Handler is created on the UI thread, so the delayed run() also runs
						// there, handler_wait_interval milliseconds after the success toast.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {

								try {
									TelephonyManager tMgr = (TelephonyManager) getApplicationContext()
											.getSystemService(Context.TELEPHONY_SERVICE);

									// Save all the settings please!
									SharedPreferences settings = getSharedPreferences(PREFS_NAME,
											MODE_PRIVATE);
									SharedPreferences.Editor editor = settings.edit();
									editor.putBoolean("accountRegistered", true);
									editor.putBoolean("allowDataConnection", true);
									editor.putString("caller_id_number", mPhoneNumber);
									// getString throws JSONException if access_number or prefix is
									// missing; apply() is then never reached, so nothing is saved
									// and MainActivity is not started.
									editor.putString("access_number", results.getString
											("access_number"));
									editor.putString("prefix", results.getString("prefix"));
									// Stores the SIM serial reported by TelephonyManager next to
									// the account settings.
									editor.putString("SimSerialNumber", tMgr
											.getSimSerialNumber());
									editor.putString("activationCode", mActivationCode.getText()
											.toString());
									editor.apply();

									Intent intent = new Intent(RegisterConfirm.this,
											MainActivity.class);
									// NEW_TASK together with CLEAR_TASK empties the task, so Back
									// from MainActivity cannot return to this registration screen.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
											Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
								} catch (JSONException e) {
									e.getStackTrace();
								}
							}
						}, getResources().getInteger(R.integer.handler_wait_interval));
					} else if (json.has("error")) {
						Toast.makeText(RegisterConfirm.this, json.getString("error"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.getMessage();
				}
			} else {
				Toast.makeText(RegisterConfirm.this, getString(R.string.internetConnectionRequired),
						Toast.LENGTH_SHORT).show();
			}
			// Runs for every outcome, including errors and unparseable bodies.
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}

	/**
	 * Asks the server to send the activation SMS again for mPhoneNumber; on success it sets the
	 * waiting state up again just as onCreate did.
	 */
	private class resendActivationCode extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(RegisterConfirm.this, getString(R.string
					.resendSMSDialogTitle), getString(R.string.resendSMSDialogMessage), true);
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Set up HTTP post
				// Use https
				SSLSocketFactory sslFactory = new SSLSocketFactory((KeyStore) null);

				// Set up http parameters to use
				HttpParams httpParams = new BasicHttpParams();
				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

				// Register http and https ports
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				registry.register(new Scheme("https", sslFactory, 443));

				// Create http connection manager
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);

				// Execute the Http POST request
				HttpClient httpClient = new DefaultHttpClient(ccm, httpParams);
				((AbstractHttpClient) httpClient).getCredentialsProvider()
						.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials
								(getString(R.string.http_username), getString(R.string.http_password)));
				HttpPost httppost = new HttpPost(getString(R.string.webservice_url));

				try {
					// format the data to send
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					// Only the resend flag and the phone number are sent.
					nameValuePairs.add(new BasicNameValuePair("resend_activation_code", "true"));
					nameValuePairs.add(new BasicNameValuePair("caller_id_number", mPhoneNumber));

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

					// Send the data and get response
					HttpResponse response = httpClient.execute(httppost);

					HttpEntity entity = response.getEntity();
					return EntityUtils.toString(entity);

				} catch (IOException e) {
					e.getStackTrace();
				} finally {
					ccm.shutdown();
				}
			} catch (KeyManagementException | UnrecoverableKeyException | NoSuchAlgorithmException |
					KeyStoreException e) {
				e.getStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String response) {
			// The dialog is dismissed first because a successful response below replaces
			// mProgressDialog with a new countdown dialog, which a later dismiss would close.
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (response != null) {
				try {
					// Convert the string to json
					JSONObject json = new JSONObject(response);
					// "error" is checked before "response", so a body with both shows the error
					// and does not restart the wait.
					if (json.has("error")) {
						Toast.makeText(RegisterConfirm.this, json.getString("error"),
								Toast.LENGTH_SHORT).show();
					} else if (json.has("response")) {
						// Both flags are set before registering: the receiver is registered again,
						// and the next timeout will disable the resend button.
						mBroadcastReceiverRegistered = true;
						mResendActivationCode = true;
						// Once again setup the countdown and wait for the SMS
						registerReceiver(smsReceiver, new
								IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
						mProgressDialog = ProgressDialog.show(RegisterConfirm.this, getString(R
										.string.activationProgressTitle), String.format(getString(R
										.string.activationProgressMessage), 60),
								true);
						mProgressDialog.show();
						// Restarting the same timer object counts down again from sixty seconds.
						mCountDownTimer.start();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(RegisterConfirm.this, getString(R.string.internetConnectionRequired),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Asks the server to deliver the code by voice call. It only shows a toast and does not
	 * re-register the receiver or restart the timer, so the user types the code and presses
	 * confirm.
	 */
	private class requestVoiceMail extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(RegisterConfirm.this, getString(R.string
					.requestVoiceDialogTitle), getString(R.string.requestVoiceDialogMessage), true);
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Set up HTTP post
				// Use https
				SSLSocketFactory sslFactory = new SSLSocketFactory((KeyStore) null);

				// Set up http parameters to use
				HttpParams httpParams = new BasicHttpParams();
				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

				// Register http and https ports
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				registry.register(new Scheme("https", sslFactory, 443));

				// Create http connection manager
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);

				// Execute the Http POST request
				HttpClient httpClient = new DefaultHttpClient(ccm, httpParams);
				((AbstractHttpClient) httpClient).getCredentialsProvider()
						.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials
								(getString(R.string.http_username), getString(R.string.http_password)));
				HttpPost httppost = new HttpPost(getString(R.string.webservice_url));

				try {
					// format the data to send
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					// voice_validate plus the phone number are the only fields sent.
					nameValuePairs.add(new BasicNameValuePair("voice_validate", "true"));
					nameValuePairs.add(new BasicNameValuePair("caller_id_number", mPhoneNumber));

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

					// Send the data and get response
					HttpResponse response = httpClient.execute(httppost);

					HttpEntity entity = response.getEntity();
					return EntityUtils.toString(entity);

				} catch (IOException e) {
					e.getStackTrace();
				} finally {
					ccm.shutdown();
				}
			} catch (KeyManagementException | UnrecoverableKeyException | NoSuchAlgorithmException |
					KeyStoreException e) {
				e.getStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String response) {
			// Responses are handled as in the resend task: a null response means no connection,
			// and an error message is shown before any success toast.
			if (response != null) {
				try {
					// Convert the string to json
					JSONObject json = new JSONObject(response);
					if (json.has("error")) {
						Toast.makeText(RegisterConfirm.this, json.getString("error"),
								Toast.LENGTH_SHORT).show();
					} else if (json.has("response")) {
						Toast.makeText(getApplicationContext(), getString(R.string
								.requestVoiceMailResponse), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(RegisterConfirm.this, getString(R.string.internetConnectionRequired),
						Toast.LENGTH_SHORT).show();
			}
			// The voice request dialog is dismissed after the toast for every outcome.
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}

}
