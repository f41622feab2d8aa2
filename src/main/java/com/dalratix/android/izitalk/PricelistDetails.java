/*
 * Shows one country's price list: the countryId extra is posted as country_code to the web
 * service, and each entry of the returned "response" array becomes a row with destination, euro
 * price and a comma-joined prefix list. getPricelist shows a progress dialog while it runs, fills
 * mArrayList and binds it through a SimpleAdapter. Tapping a row toggles its prefix view, and the
 * action bar's home button closes the screen.
 */
package com.dalratix.android.izitalk;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PricelistDetails extends ListActivity
{
	private ProgressDialog mProgressDialog;
	/**
	 * Set from the launching intent's extras; without extras both stay null.
	 */
	public String countryName;
	public String countryId;
    /**
     * Filled only in onPostExecute; each map holds the keys destination, price and prefixes that
     * the adapter reads.
     */
    ArrayList<HashMap<String, String>> mArrayList = new ArrayList<HashMap<String, String>>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pricelistinfo);
        
        Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			countryName = extras.getString("countryName");
			countryId = extras.getString("countryId");
		}
		
		setTitle(countryName);
		
		// Started before the click listener is set; the listener only acts on rows, which exist
		// once the task has bound the adapter.
		new getPricelist().execute();

        ListView listView = getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Only GONE turns VISIBLE; any other visibility, including INVISIBLE, becomes
				// GONE.
				view.findViewById(R.id.prefixes).setVisibility((view.findViewById(R.id.prefixes).getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);
			}
		});

		// getActionBar is null when the theme has no action bar, so the up arrow is enabled only
		// when one exists.
		if(getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);
    }

	@Override 
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
			// The up arrow only finishes, returning to whichever screen started this one.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
        }
    }

    private class getPricelist extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			// Indeterminate, and on screen before doInBackground starts.
			mProgressDialog = ProgressDialog.show(PricelistDetails.this, getString(R.string.pricelistDialogTitle), getString(R.string.pricelistDialogMessage), true);
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... args)
		{
			try
			{
				SSLSocketFactory sslFactory = new SSLSocketFactory((KeyStore) null);
	        	
				HttpParams params = new BasicHttpParams();
		        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, "UTF-8");
				
				SchemeRegistry mSchemeRegistry = new SchemeRegistry();
				mSchemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				mSchemeRegistry.register(new Scheme("https", sslFactory, 443));
	
				ClientConnectionManager cm = new ThreadSafeClientConnManager(params, mSchemeRegistry);
	
				HttpClient httpclient = new DefaultHttpClient(cm, params);
				((AbstractHttpClient) httpclient).getCredentialsProvider().setCredentials(
						AuthScope.ANY,
						new UsernamePasswordCredentials(getString(R.string.http_username), getString(R.string.http_password)));
	
	        	HttpPost httppost = new HttpPost(getString(R.string.webservice_url));
        	
	        	try
	        	{
	        		// The request body is the single form field country_code.
	        		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	        		nameValuePairs.add(new BasicNameValuePair("country_code", countryId));
	        		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
	        		
	        		HttpResponse response = httpclient.execute(httppost);
	        		HttpEntity entity = response.getEntity();
	        		// The whole body is read as a string; the connection manager is shut down in
	        		// finally either way.
	        		return EntityUtils.toString(entity);
	        	} catch(IOException e) {e.getStackTrace();}
	        	finally {cm.shutdown();}
	        } catch(KeyManagementException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {e.getStackTrace();}

			// Null means failure; onPostExecute then says the server could not be reached and the
			// list stays empty.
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
					// An "error" member takes precedence over "response": its text is shown and no
					// rows are added.
					if(json.has("error"))
						Toast.makeText(PricelistDetails.this, json.getString("error"), Toast.LENGTH_SHORT).show();
					else if(json.has("response"))
					{
						JSONArray data = json.getJSONArray("response");

						// Each entry needs destination, price and a prefixes array; a missing key
						// throws JSONException, which ends the loop with the rows added so far and
						// leaves the list unbound.
						for(int i=0; i < data.length(); i++)
						{
							JSONObject jObject = data.getJSONObject(i);
							JSONArray prefixes = jObject.getJSONArray("prefixes");

							// Appends "+p, " for each prefix; for example, prefixes 44 and 4420
							// build "+44, +4420, " before the trim below.
							StringBuilder prefixText = new StringBuilder(100);
							for(int n = 0; n < prefixes.length(); n++)
								prefixText.append("+").append(prefixes.getString(n)).append(", ");

							HashMap<String, String> hashMap = new HashMap<String, String>();
							hashMap.put("destination", jObject.getString("destination"));
							// The price string gets the R.string.euro text appended after a space.
							hashMap.put("price", jObject.getString("price") + " " + getString(R.string.euro));
							// Drops the trailing ", ", which gives "+44, +4420"; an entry without
							// prefixes gets "".
							hashMap.put("prefixes", prefixText.substring(0, Math.max(prefixText.length()-2, 0)));
							mArrayList.add(hashMap);
						}

						ListView listView = getListView();
						// The key array maps in order onto the row's destination, price and
						// prefixes views.
						ListAdapter listAdapter = new SimpleAdapter(PricelistDetails.this, mArrayList, R.layout.pricelistinfo_row,
								new String[] {"destination", "price", "prefixes"},
								new int[] {R.id.destination, R.id.price, R.id.prefixes });
						listView.setAdapter(listAdapter);
					}
				} catch(JSONException e) {e.getStackTrace();}
			}
			else
				Toast.makeText(PricelistDetails.this, getString(R.string.internetConnectionRequired), Toast.LENGTH_SHORT).show();
        	// Runs after every branch, including error, failed parsing and no response, so the
        	// progress dialog closes whatever the result.
        	if(mProgressDialog.isShowing())
        		mProgressDialog.dismiss();
		}
	}
}
