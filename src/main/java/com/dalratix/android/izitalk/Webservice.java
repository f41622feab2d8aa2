/*
 * Places a data-mode call in two steps. The background step posts place_call with the stored
 * caller id, the destination and the connection type. The main-thread step reads the JSON reply:
 * an "error" is toasted, and a "response" fires ACTION_CALL to the stored access number. The
 * static post is also used by Saldo; each call to it builds its own HTTP client with basic
 * credentials from resources and shuts it down before returning.
 */
package com.dalratix.android.izitalk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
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

/**
 * Tells the server which number to connect over the data connection, then dials the access number
 * so the operator can put the call through.
 */
public class Webservice extends AsyncTask<String, String, String> {

    public static final String PREFS_NAME = "MyPrefsFile";
    private Context mContext;
    private SharedPreferences mSharedPreferences;

    public Webservice(Context context) {
        mContext = context;
        mSharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * params[0] is the destination number, params[1] the connection type name.
     */
    @Override
    protected String doInBackground(String... params) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("place_call", "true"));
        nameValuePairs.add(new BasicNameValuePair("caller_id_number", mSharedPreferences.getString("caller_id_number", null)));
        // The task must be executed with at least two parameters; with fewer, indexing throws on
        // the background thread.
        nameValuePairs.add(new BasicNameValuePair("destination_number", params[0]));
        nameValuePairs.add(new BasicNameValuePair("connection_type", params[1]));
        return post(mContext, nameValuePairs);
    }

    @Override
    protected void onPostExecute(String response) {
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                // "error" is tested before "response", so a reply with both shows the toast and
                // does not dial.
                if (json.has("error")) {
                    Toast.makeText(mContext, json.getString("error"), Toast.LENGTH_SHORT).show();
                } else if (json.has("response")) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    // Needed because mContext may not be an Activity.
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // With no stored access number the default "" yields the bare URI "tel:".
                    callIntent.setData(Uri.parse("tel:" + mSharedPreferences.getString("access_number", "")));
                    mContext.startActivity(callIntent);
                }
            } catch (JSONException e) {
                e.getMessage();
            }
        }
    }

    /**
     * Posts the form to the webservice and returns the reply body, or null on an IOException.
     */
    static String post(Context context, List<NameValuePair> nameValuePairs) {
        // Both schemes are registered, so the configured URL may be http on port 80 or https on
        // port 443.
        SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();

        HttpParams parameters = new BasicHttpParams();
        HttpProtocolParams.setVersion(parameters, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(parameters, "UTF-8");

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", sslFactory, 443));

        // The connection manager is created on every call and shut down in the finally block, so
        // no connection or client outlives one request.
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(parameters, registry);
        HttpClient httpclient = new DefaultHttpClient(ccm, parameters);
        ((AbstractHttpClient) httpclient).getCredentialsProvider().setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(context.getString(R.string.http_username), context.getString(R.string.http_password)));
        HttpPost httppost = new HttpPost(context.getString(R.string.webservice_url));

        try {
            // The form is encoded as UTF-8, matching the content charset set on the parameters.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            // The status code is not inspected: whatever body comes back is read in full before
            // the finally block shuts the manager down, and it is returned for the caller to
            // parse.
            return EntityUtils.toString(entity);
        } catch (IOException e) {
            e.getStackTrace();
        } finally {
            ccm.shutdown();
        }
        // This line is reached only after an IOException; other exceptions propagate to the
        // caller.
        return null;
    }
}
