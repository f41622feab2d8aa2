/*
 * Shows the user's call history, fetched from a web service, as a list that can be filtered by a
 * date picked from the options menu, and lets a long-pressed row be redialed or opened in the
 * Dialer fragment. onActivityCreated sets up the list and starts a getCallHistory task. That task
 * shows a cancelable progress dialog, then posts the stored caller id and mCurrentDate with HTTP
 * basic authentication. Back on the UI thread it turns the JSON reply into mArrayList and binds it
 * with a SimpleAdapter. Picking or clearing a date sets mCurrentDate and starts a fresh task;
 * onCreateContextMenu stores the row's number in mPhoneNumber, which onContextItemSelected then
 * hands to dialPhoneNumber or switchTabSpecial, so the context menu must be built before an item
 * is chosen.
 */
package com.dalratix.android.izitalk;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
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

public class Calls extends Fragment {
	/**
	 * Same file name as DatabaseHandler.PREFS_NAME, so both classes read one preferences file:
	 * "caller_id_number" here and "access_number" there.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
	/**
	 * One map per history row, keyed datetime, caller_id_number, destination_number, duration,
	 * price and destination; list index equals the ListView position, which onCreateContextMenu
	 * relies on.
	 */
	ArrayList<HashMap<String, String>> mArrayList = new ArrayList<HashMap<String, String>>();
	private ProgressDialog mProgressDialog;
	/**
	 * The most recently started task; replaced on every reload and set to null when the progress
	 * dialog is cancelled.
	 */
	private getCallHistory mGetCallHistory;
	private ListView mHistoryList;
	/**
	 * Set from the long-pressed row in onCreateContextMenu and read by the dial and edit actions
	 * that follow.
	 */
	public String mPhoneNumber;
	/**
	 * pMonth is kept 1-based: Calendar.MONTH gives 0 for January, stored as 1, and is turned back
	 * to 0-based when passed to DatePickerDialog.
	 */
	private int pYear;
	private int pMonth;
	private int pDay;
    /**
     * Year, month and day joined by hyphens with no zero padding, so month 3 and day 5 appear as
     * "3" and "5"; null until a date is picked and "" after the filter is cleared.
     */
    private String mCurrentDate;
    SharedPreferences mSharedPreferences;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.calls, container, false);
    }

    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);

        // Must be set before the task starts, because doInBackground reads "caller_id_number" from
        // it.
        mSharedPreferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        mHistoryList = getActivity().findViewById(R.id.historyListView);
        // Registering this fragment makes a long press on a row call onCreateContextMenu; the
        // empty view shows while the adapter has no rows.
        mHistoryList.setOnCreateContextMenuListener(this);
        mHistoryList.setEmptyView(getActivity().findViewById(android.R.id.empty));

        // Presets the picker to today; mCurrentDate stays unset, so the first load sends no picked
        // date.
        final Calendar c = Calendar.getInstance();
        pYear = c.get(Calendar.YEAR);
        pMonth = c.get(Calendar.MONTH) + 1;
        pDay = c.get(Calendar.DAY_OF_MONTH);

        /* Get history entries. */
        mGetCallHistory = new getCallHistory();
        // An AsyncTask instance can run only once, so every reload, here and in the date
        // callbacks, builds a new getCallHistory.
        mGetCallHistory.execute();

        // Without this the framework would not call onCreateOptionsMenu and onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Chooses one of three paths from Functions: a number that validateNumber rejects is dialed as
     * given; an accepted number while roaming is dialed with R.string.random_string appended; an
     * accepted number otherwise is not dialed here but recorded locally and sent through
     * callWebservice. Any exception is caught and not rethrown, so a failed dial leaves the screen
     * as it is.
     */
    public void dialPhoneNumber(String number)
    {
        try {
            Functions common = new Functions(getActivity());
            if (common.validateNumber(number)) {
                if (common.isNetworkRoaming()) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + number + getString(R.string.random_string)));
                    startActivity(callIntent);
                }
                else {
                    // The row written by insertCall holds the stored access number, this number
                    // and the local time, which is what DatabaseHandler.callExists later matches
                    // on.
                    DatabaseHandler db = new DatabaseHandler(getActivity());
                    db.insertCall(number);
                    common.callWebservice(number);
                }
            }else{
            	Intent callIntent = new Intent(Intent.ACTION_CALL);
        		callIntent.setData(Uri.parse("tel:"+number));
        		startActivity(callIntent);
            }
        }catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Swaps the content frame to a Dialer fragment prefilled with mPhoneNumber under
     * "destination_number"; no back stack entry is added, so this list is replaced rather than
     * stacked.
     */
    private void switchTabSpecial() {
        Bundle args = new Bundle();
        args.putString("destination_number", mPhoneNumber);
        Dialer callFragment = new Dialer();
        callFragment.setArguments(args);
        FragmentManager callFragmentManager = getFragmentManager();
        callFragmentManager.beginTransaction()
                .replace(R.id.contentFrame, callFragment)
                .commit();
        getActivity().setTitle(getString(R.string.keyboard));
    }

    /**
     * Create the Options menu.
     *
     * @param menu The existing Menu object
     * @param inflater MenuInflater given by the Activity
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only reveals an item that must already be in the menu; findItem returns null if it is
        // absent.
        menu.findItem(R.id.action_calendar).setVisible(true);
    }

    /**
     * Handle item selections.
     *
     * @param item Selected MenuItem instance
     *
     * @return true if the event was handled, false otherwise
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_calendar: {
                // Opens on the last picked date, or today on the first use, since pMonth is
                // converted back to 0-based.
                final DatePickerDialog mDatePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The picker's month is 0-based, so choosing the third month gives
                        // monthOfYear 2 and pMonth 3.
                        pYear = year;
                        pMonth = monthOfYear + 1;
                        pDay = dayOfMonth;
                        mCurrentDate =  pYear + "-" + pMonth + "-" + pDay;
                        mGetCallHistory = new getCallHistory();
                        mGetCallHistory.execute();
                    }
                }, pYear, pMonth - 1, pDay);
                // The dialog is its own click listener; its positive button calls onDateSet above,
                // so relabelling it keeps the date-setting behaviour.
                mDatePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.setDate), mDatePickerDialog);
                // Clears the filter and reloads without touching pYear, pMonth or pDay, so the
                // picker reopens on the last chosen date.
                mDatePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.clearDate), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        mCurrentDate = "";
                        mGetCallHistory = new getCallHistory();
                        mGetCallHistory.execute();
                    }
                });
                mDatePickerDialog.show();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo rowInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Indexing mArrayList by position works only because the adapter was built from this same
        // list.
        mPhoneNumber = mArrayList.get(rowInfo.position).get("destination_number");
        menu.setHeaderTitle(mPhoneNumber);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.dial_context, menu);
    }

    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.dial:
                // mPhoneNumber was set when this context menu was created.
                dialPhoneNumber(mPhoneNumber);
                break;
            case R.id.edit:
                switchTabSpecial();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Returns the raw response body as a String, or null when the request fails; the params
     * argument is not read.
     */
    private class getCallHistory extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			// Indeterminate and cancelable, so the back key runs the cancel listener, which
			// cancels an unfinished task; a cancelled AsyncTask never reaches onPostExecute, so
			// the list keeps its old rows.
			mProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.historyProgressTitle), getString(R.string.historyProgressMessage), true, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if(mGetCallHistory != null) {
						if(mGetCallHistory.getStatus() != AsyncTask.Status.FINISHED) {
							mGetCallHistory.cancel(true);
							mGetCallHistory = null;
						}
					}
				}
			});
			// Touches outside the dialog do not cancel it; only the back key does.
			mProgressDialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(String... params) {
			// A new client with its own connection manager is built on each run, serving http on
			// port 80 and https on port 443.
			SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
			// Set up HTTP basic authentication.
			HttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", sslFactory, 443));
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
			HttpClient httpClient = new DefaultHttpClient(ccm, httpParams);
			((AbstractHttpClient) httpClient).getCredentialsProvider().setCredentials(
					new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
					new UsernamePasswordCredentials(getString(R.string.http_username), getString(R.string.http_password))
			);
			HttpPost httppost = new HttpPost(getString(R.string.webservice_url));
			try {
				// Form fields: get_calls=true, the caller id saved in preferences (null if never
				// saved) and the current date filter as it stands.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				nameValuePairs.add(new BasicNameValuePair("get_calls", "true"));
				nameValuePairs.add(new BasicNameValuePair("caller_id_number", mSharedPreferences.getString("caller_id_number", null)));
                nameValuePairs.add(new BasicNameValuePair("date", mCurrentDate));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				HttpResponse response=httpClient.execute(httppost);
				HttpEntity resEntity = response.getEntity();
				// The body is read fully here, before the finally block shuts the connection
				// manager down.
				return EntityUtils.toString(resEntity);
			} catch (IOException e) {
				e.getStackTrace();
			} finally {
				// Runs whether the request succeeds or throws, releasing this run's connections.
				ccm.shutdown();
			}
			// A null result, for example after an IOException, leaves the list unchanged, and
			// onPostExecute says the server could not be reached.
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			// A fragment that was left while loading, e.g. on rotation, has no activity to show it.
			if(s != null && getActivity() != null){
				try {
					JSONObject info = new JSONObject(s);
					// An "error" key shows its text as a toast; otherwise a "response" array
					// rebuilds the list; a reply with neither key changes nothing.
					if (info.has("error")) {
						String error = info.getString("error");
						Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
					}else if (info.has("response")){
						JSONArray json = info.getJSONArray("response");
						// Clearing first keeps rows from piling up across reloads; an empty
						// response array leaves the list empty, so the empty view shows.
						if (!mArrayList.isEmpty()) {
							mArrayList.clear();
						}
						for (int i=0; i<json.length(); i++) {
							JSONObject row = json.getJSONObject(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("datetime", row.getString("datetime"));
							map.put("caller_id_number", row.getString("caller_id_number"));
							map.put("destination_number", row.getString("destination_number"));
							map.put("duration", row.getString("duration"));
							map.put("price", row.getString("price"));
							map.put("destination", row.getString("destination"));
							mArrayList.add(map);
						}
						// Binds five of the six keys to row views in order; caller_id_number is
						// stored but not displayed.
						SimpleAdapter adapter = new SimpleAdapter(getActivity(), mArrayList, R.layout.calls_row, new String[] {"destination_number", "datetime", "duration", "price", "destination" }, new int[] {R.id.destinationNumber, R.id.dateTime, R.id.duration, R.id.price, R.id.destination });
						mHistoryList.setAdapter(adapter);
					}
				} catch (JSONException e) {
					e.getStackTrace();
				}
			} else if (getActivity() != null) {
				Toast.makeText(getActivity(), getString(R.string.internetConnectionRequired), Toast.LENGTH_SHORT).show();
			}
			// Reached on every path through onPostExecute, so the dialog closes whether the reply
			// was shown, refused or missing.
			if (mProgressDialog.isShowing())
				mProgressDialog.dismiss();
		}
	}
}
