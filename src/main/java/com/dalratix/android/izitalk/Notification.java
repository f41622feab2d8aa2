/*
 * Intercepts an outgoing call that the receiver has diverted. Depending on roaming, registration
 * and SIM state, it either redials the number at once with the R.string.random_string suffix, or
 * asks the web service for the call's price, destination and balance and shows a yes/no dialog.
 * The getMaxDuration task posts the number and the stored caller ID, fills mPrice, mDestination
 * and mSaldo in onPostExecute, then calls displayNotificationDialog. mRestartActivity is shared
 * state: each path that places a call or passes it on clears it, and while it stays true onStop
 * reopens this screen so the choice cannot be skipped by leaving.
 */
package com.dalratix.android.izitalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification extends Activity
{
	/**
	 * Stays true until a call is dialled or handed on by the dialog; onStop reads it to decide
	 * whether to relaunch this screen.
	 */
	private Boolean mRestartActivity = true;
	private SharedPreferences mSharedPreferences;
	private String mPhoneNumber;
	/**
	 * These three stay "" until the web service answers; displayNotificationDialog treats "" as no
	 * data, falls back to the stored "saldo" and leaves the destination line as the layout has it.
	 */
	private String mPrice = "";
	private String mDestination = "";
	private String mSaldo = "";
	private AlertDialog mAlertDialog;
	private static final String PREFS_NAME = "MyPrefsFile";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The number comes from OutgoingCallReceiver or from onStop's relaunch; without extras
		// mPhoneNumber stays null.
		Bundle extras = getIntent().getExtras();
		if(extras != null)
			mPhoneNumber = extras.getString("phoneNumber");

		mSharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		// check if device is in roaming and if the SIM card provider is different than the network provider of the
		// current network, if yes then dial directly (insert random string at the end so we don't get to this step again)
		if(tm.isNetworkRoaming() && !tm.getSimCountryIso().equals(tm.getNetworkCountryIso()))
		{
			Intent intent = new Intent(Intent.ACTION_CALL);
			// OutgoingCallReceiver recognises the trailing suffix, strips it back off and lets the
			// call go to the real number.
			intent.setData(Uri.parse("tel:"+mPhoneNumber+getString(R.string.random_string)));
			startActivity(intent);
			mRestartActivity = false;
		}
		
		// if the account is not registered yet, dial directly
		if(mRestartActivity && !mSharedPreferences.getBoolean("accountRegistered", false))
		{
			// A check runs only while no earlier one has dialled, which clears mRestartActivity,
			// so one call at most is started; the request at the end still runs.
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:"+mPhoneNumber+getString(R.string.random_string)));
			startActivity(intent);
			mRestartActivity = false;
		}
		
		// check if SIM card serial ID is different than the one stored in the preferences
		String simSerialNumber = mSharedPreferences.getString("SimSerialNumber", "");
		// An empty stored serial means none was saved, so the check is skipped; only a saved
		// serial that differs from the current SIM's triggers it.
		if(mRestartActivity && !simSerialNumber.equals("") && !simSerialNumber.equals(tm.getSimSerialNumber()))
		{
				// hideToast defaults to true, so the warning shows once; it is then set to false
				// and the account marked unregistered, so the registration check above dials
				// directly on later calls.
				if(mSharedPreferences.getBoolean("hideToast", true))
				{
					Toast.makeText(this,
						getString(R.string.simCardChanged),
						Toast.LENGTH_LONG).show();
					SharedPreferences.Editor edit = mSharedPreferences.edit();
					edit.putBoolean("hideToast", false);
					edit.putBoolean("accountRegistered", false);
					edit.apply();
				}
				
				// dial directly
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:"+mPhoneNumber+getString(R.string.random_string)));
				startActivity(intent);
				mRestartActivity = false;
		}
		
		// The result reaches the dialog only if the activity is not finishing by then, and onPause
		// finishes it whenever it loses the foreground.
		new getMaxDuration().execute();
	}

	/**
	 * Posts get_max_duration=true with the stored caller_id_number and mPhoneNumber and returns
	 * the raw response body, or null when an I/O or SSL setup exception was caught.
	 */
	public class getMaxDuration extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... args)
		{           
	        try
	        {
				SSLSocketFactory sslFactory = new SSLSocketFactory((KeyStore) null);
	        	
				HttpParams params = new BasicHttpParams();
		        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, "UTF-8");
				// Connect and read timeouts both use the same resource value, in milliseconds.
				HttpConnectionParams.setConnectionTimeout(params, getResources().getInteger(R.integer.webservice_timeout_time));
				HttpConnectionParams.setSoTimeout(params, getResources().getInteger(R.integer.webservice_timeout_time));
				
				SchemeRegistry mSchemeRegistry = new SchemeRegistry();
				mSchemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				mSchemeRegistry.register(new Scheme("https", sslFactory, 443));
	
				// This manager is shut down in the finally block below whether or not the request
				// succeeds.
				ClientConnectionManager cm = new ThreadSafeClientConnManager(params, mSchemeRegistry);
	
				// Basic credentials are offered for any host, port and realm.
				HttpClient httpclient = new DefaultHttpClient(cm, params);
				((AbstractHttpClient) httpclient).getCredentialsProvider().setCredentials(
						AuthScope.ANY,
						new UsernamePasswordCredentials(getString(R.string.http_username), getString(R.string.http_password)));
	
	        	HttpPost httppost = new HttpPost(getString(R.string.webservice_url));
        	
	        	try
	        	{
	        		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
	        		nameValuePairs.add(new BasicNameValuePair("get_max_duration", "true"));
	        		nameValuePairs.add(new BasicNameValuePair("caller_id_number", mSharedPreferences.getString("caller_id_number", null)));
	        		nameValuePairs.add(new BasicNameValuePair("destination_number", mPhoneNumber));
	        		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
	        		
	        		HttpResponse response = httpclient.execute(httppost);
	        		HttpEntity entity = response.getEntity();
	        		return EntityUtils.toString(entity);
	        	} catch(IOException e) {e.getStackTrace();}
	        	finally {cm.shutdown();}
	        } catch(KeyManagementException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {e.getStackTrace();}

			// Reached only after a caught exception; null makes onPostExecute skip parsing and
			// show the dialog with the fallback values.
			return null;
		}

		@Override
		protected void onPostExecute(String jsonRootObject)
		{
			if(jsonRootObject != null)
			{
				try
				{
					JSONObject json = new JSONObject(jsonRootObject);
					if(json.has("response"))
					{
						// The "response" member is read as a string and parsed a second time into
						// its own object.
						JSONObject data = new JSONObject(json.getString("response"));
		        		
						// A missing key throws JSONException, so fields read before it keep their
						// values and the rest stay ""; for example, without "destination" only
						// mPrice is set.
						mPrice = data.getString("end_customer_price");
						mDestination = data.getString("destination");
						mSaldo = data.getString("saldo");
					}
				} catch(JSONException e) {e.getStackTrace();}
			}
			
			// Keeps a dialog from being built for an activity that onPause has already finished.
			if(!isFinishing())
				displayNotificationDialog();
		}
	}
	
	/**
	 * Fills the notification layout from mPhoneNumber and the fetched values, then shows a dialog
	 * whose two buttons decide how the call is placed.
	 */
	public void displayNotificationDialog()
	{
		// inflate dialog layout
		View dialogView = getLayoutInflater().inflate(R.layout.notification, null);
		((TextView) dialogView.findViewById(R.id.dialNotification)).setText(Html.fromHtml(String.format(getString(R.string.dialNotification),
				mPhoneNumber,
				getString(R.string.app_name) )));
		
		((TextView) dialogView.findViewById(R.id.currentBalance)).setText(Html.fromHtml(String.format(getString(R.string.currentBalance),
				(!mSaldo.equals("") ? mSaldo : mSharedPreferences.getString("saldo", null))) ));
		
		if(!mDestination.equals(""))
		{
			dialogView.findViewById(R.id.callDestination).setVisibility(View.VISIBLE);
			((TextView) dialogView.findViewById(R.id.callDestination)).setText(Html.fromHtml(String.format(getString(R.string.callDestination),
					mDestination,
					mPrice)));
		}
		
		// build the dialog
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
		
		// dialog title
		mBuilder.setTitle(R.string.app_name);
		mBuilder.setIcon(R.drawable.ic_dialog_logo);

		// Not cancelable, so back cannot dismiss it; the user must pick a button or leave the
		// screen.
		mBuilder.setView(dialogView).setCancelable(false);
		
		mBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Yes records the number in the local database and passes it to
				// Functions.callWebservice instead of dialling here.
				DatabaseHandler db = new DatabaseHandler(Notification.this);
				db.insertCall(mPhoneNumber);
				mRestartActivity = false;
				Functions common = new Functions(Notification.this);
				common.callWebservice(mPhoneNumber);
			}
		}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// No dials at once with the suffix, so the receiver lets this call through.
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:"+mPhoneNumber+getString(R.string.random_string)));
				startActivity(intent);
				mRestartActivity = false;
			}
		}).create();

		// The buttons exist only once the dialog is shown, which is why they are tinted after this
		// call.
		mAlertDialog = mBuilder.show();
		
		// positive button
		Button positiveButton = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// MULTIPLY tints the existing button background instead of replacing it.
		positiveButton.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
		
		// negative button
		Button negativeButton = mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		negativeButton.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if(mAlertDialog != null)
			mAlertDialog.dismiss();
		// Finishing here means the screen never survives losing the foreground; any relaunch comes
		// from onStop.
		finish();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Still true means the user left without choosing, so the same number is offered again;
		// CLEAR_TOP clears activities above an existing instance in the task.
		if(mRestartActivity)
		{
			Intent intent = new Intent(this, Notification.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("phoneNumber", mPhoneNumber);
			startActivity(intent);
		}
	}
}
