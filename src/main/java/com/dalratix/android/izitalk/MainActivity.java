/*
 * Routes each launch by the "accountRegistered" flag in prefs. Without it, control passes to
 * Register and this activity ends. With it, the splash layout shows for a configured delay (unless
 * "splashScreen" is false) and then the main layout opens on the dial pad. The four drawer buttons
 * share one click handler. Three of them swap a fresh fragment into contentFrame and set the
 * title; the price list button opens a country picker whose choice launches PricelistDetails.
 */
package com.dalratix.android.izitalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Launcher. An unregistered user goes to Register; a registered one sees the splash screen (when
 * enabled) and then the dial pad, with buttons that switch between the app's screens.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Saldo and Webservice open a prefs file of the same name, so flags and values written in one
     * place are read in the others.
     */
    public static final String PREFS_NAME = "MyPrefsFile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences mSharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // the registration flow is the only way in, and it comes back here
        if (!mSharedPreferences.getBoolean("accountRegistered", false)) {
            startActivity(new Intent(this, Register.class));
            // Finishing removes the launcher from the back stack, so leaving Register does not
            // return to a blank screen; the return stops onCreate before any layout is set.
            finish();
            return;
        }

        // The flag defaults to true, so a fresh install shows the splash. Tests store false so
        // that the dial pad exists as soon as setup returns.
        if (mSharedPreferences.getBoolean("splashScreen", true)) {
            setContentView(R.layout.splash_screen);
            // The Handler is bound to the main looper, so showMainLayout runs on the UI thread
            // once the resource's number of milliseconds has passed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showMainLayout();
                }
            }, getResources().getInteger(R.integer.splash_screen_display_length));
        } else {
            showMainLayout();
        }
    }

    private void showMainLayout() {
        // The listeners must be attached after setContentView, because the drawer ids exist only
        // in activity_main and not in the splash layout.
        setContentView(R.layout.activity_main);
        findViewById(R.id.drawerDialer).setOnClickListener(this);
        findViewById(R.id.drawerHistory).setOnClickListener(this);
        findViewById(R.id.drawerPricelist).setOnClickListener(this);
        findViewById(R.id.drawerPreferences).setOnClickListener(this);
        showFragment(new Dialer(), R.string.keyboard);
    }

    private void showFragment(Fragment fragment, int titleResId) {
        // Replace drops whatever fragment contentFrame held, so each switch builds a new instance.
        // The commit runs later on the main thread, while the title changes at once.
        getFragmentManager().beginTransaction().replace(R.id.contentFrame, fragment).commit();
        setTitle(getString(titleResId));
    }

    @Override
    public void onClick(View v) {
        // Ids outside these four cases fall through and are ignored; the price list case leaves
        // the current fragment and title in place.
        switch (v.getId()) {
            case R.id.drawerDialer:
                showFragment(new Dialer(), R.string.keyboard);
                break;
            case R.id.drawerHistory:
                showFragment(new Calls(), R.string.history);
                break;
            case R.id.drawerPreferences:
                showFragment(new Preferences(), R.string.preferences);
                break;
            case R.id.drawerPricelist:
                showCountryDialog();
                break;
        }
    }

    /**
     * The chosen country's price list opens in PricelistDetails.
     */
    private void showCountryDialog() {
        View mView = getLayoutInflater().inflate(R.layout.dialog_country, null);
        ListView mListView = mView.findViewById(R.id.countryList);
        mListView.setAdapter(new CountriesCustomAdapter(this, R.layout.country_list_item));
        // The dialog is kept in a final local so that the item listener below can dismiss it after
        // starting the details screen.
        final AlertDialog mAlertDialog = new AlertDialog.Builder(this).setTitle(R.string.pricelist).setView(mView).show();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes DATA directly, so the adapter must list the
                // countries in DATA's order; otherwise the wrong country's prices open.
                CountryCallingCode country = CountriesCustomAdapter.DATA.get(position);
                Intent intent = new Intent(MainActivity.this, PricelistDetails.class);
                intent.putExtra("countryName", getString(country.getNameResId()));
                // The calling code travels as a string extra, not an int.
                intent.putExtra("countryId", String.valueOf(country.getCode()));
                startActivity(intent);
                mAlertDialog.dismiss();
            }
        });
    }

    /**
     * The items stay hidden until a fragment shows the ones it uses.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
