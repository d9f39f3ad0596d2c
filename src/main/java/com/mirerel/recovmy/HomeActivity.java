/*
 * Runs the app's home screen. It wires a toolbar, a navigation drawer and buttons that lead to the
 * scan screen, store pages and a share intent, and it lists three fixed sibling apps through
 * AppInfoAdapter. On create it asks the consent SDK for the user's status and keeps the chosen
 * status in default shared preferences under ads_preference, which loadAds reads to choose between
 * personalized and non-personalized banner requests. Each resume may ask for storage read
 * permission and posts the package name to a remote alert service on an AsyncTask, whose JSON
 * reply may raise a dialog. Each resume also resets a two-step rating prompt whose state lives in
 * the yes button's tag and in the scanned and rated preferences.
 */
package com.mirerel.recovmy;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mirerel.recovmy.adapter.AppInfoAdapter;
import com.mirerel.recovmy.model.AppInfo;
import com.restore.deleted.pictures.video.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own navigation drawer listener. Most view fields are bound in onCreate, and the
 * rating prompt views in onResume, so they are null before those callbacks run.
 */
public class HomeActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    Button startButton;
    Button moreAppsButton;
    /**
     * Default shared preferences, assigned in onCreate. loadAds and the consent callbacks read and
     * write ads_preference through it.
     */
    SharedPreferences prefs;
    /**
     * The home banner, bound in loadAds and kept hidden until its listener reports a loaded ad.
     */
    AdView adView;
    RecyclerView ourAppsList;
    NavigationView navigationView;
    TextView versionText;
    /**
     * The rating prompt views are looked up again and given fresh listeners on every resume.
     */
    LinearLayout rateLayout;
    TextView rateMessage;
    Button rateYesButton;
    Button rateNoButton;
    private FirebaseAnalytics analytics;
    /**
     * Listeners reach the form through this field rather than through a local variable, because
     * the form is already assigned by the time its own onConsentFormLoaded callback calls show on
     * it.
     */
    private ConsentForm consentForm;

    /**
     * Returns true when read access to external storage is already held. Otherwise it starts the
     * system request with request code 1 and returns false at once, so false means the user has
     * been asked, not that access was denied. The user's answer arrives later in the given
     * activity's onRequestPermissionsResult.
     */
    public static boolean checkStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("kml_permission","Permission is granted 1");
                return true;
            } else {

                Log.v("kml_permission","Permission is revoked");
                // The request runs asynchronously. onResume does not wait for it, and the grant
                // result is not read anywhere in this class.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v("kml_permission","Permission is granted 2");
            return true;
        }


    }

    /**
     * Opens the consent form on demand from the drawer's privacy item. It builds a new form each
     * time and calls load, then shows the form only once onConsentFormLoaded reports that it is
     * ready. On close, the chosen status is stored in ads_preference. The banner is not reloaded
     * here, so the new choice applies the next time loadAds runs.
     */
    private void showPrivacyForm() {
        Log.v("kml_eu", "ok");
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("http://apps-policy.example/privacy-policy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        Log.v("kml_eu", "loaded");
                        consentForm.show();
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed.
                        Log.v("kml_eu", "closed " + consentStatus);
                        // Reads preferences again through the application context instead of the
                        // prefs field. Both name the same default store, so loadAds sees the value
                        // written here.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        // Concatenating with an empty string stores the enum's name, for example
                        // NON_PERSONALIZED, which is the exact text loadAds compares against.
                        prefs.edit().putString("ads_preference", "" + consentStatus).apply();
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                        Log.v("kml_eu", "error:" + errorDescription);
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was opened.
                        Log.v("kml_eu", "opened");
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        consentForm.load();
        Log.v("kml_eu", "show");

    }

    /**
     * Handles drawer items. Scan opens ScanActivity, apps and rate open store pages, share sends
     * an ACTION_SEND text intent, and the privacy item reopens the consent form. Every path,
     * including an unmatched id, closes the drawer and returns true to mark the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_scan) {
            Intent scan = new Intent(this, ScanActivity.class);
            startActivity(scan);
        } else if (id == R.id.nav_apps) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://play.google.com/store/apps/developer?id=SampleDeveloper"));
            startActivity(i);
        } else if (id == R.id.nav_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The package name is passed as the format argument of share_text, and share_subject
            // fills the subject extra.
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, getPackageName()));
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
            sendIntent.setType("text/plain");
            startActivity(sendIntent);

        } else if (id == R.id.nav_rate) {

            Intent i = new Intent(Intent.ACTION_VIEW);
            // The market scheme opens this package's listing in whichever store app handles that
            // scheme.
            i.setData(Uri.parse("market://details?id=" + getPackageName()));
            startActivity(i);

        } else if (id == R.id.eu_privacy) {
            showPrivacyForm();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Builds and loads the home banner request. It reads ads_preference from prefs, so it must run
     * after onCreate has assigned that field; it is called only from the consent callbacks in
     * onCreate. A stored NON_PERSONALIZED adds the npa extra set to 1 for the AdMob adapter. Any
     * other value, including the UNKNOWN written for users outside the EEA or a missing key read
     * as UNKNOWN, gives a plain request.
     */
    void loadAds() {
        adView = findViewById(R.id.adViewHome);
        AdRequest adRequest;
        if (prefs.getString("ads_preference", "UNKNOWN").equals("NON_PERSONALIZED")) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            Log.v("kml_eu", "npa");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        } else {
            adRequest = new AdRequest.Builder().build();
            Log.v("kml_eu", "pa");
        }

        adView.loadAd(adRequest);
        // Hidden right after the load starts so that no empty banner takes space. The listener
        // below shows it only when an ad arrives and hides it again on failure.
        adView.setVisibility(View.GONE);
        adView.setAdListener (new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.v("kml_ad", "loaded");
                adView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.v("kml_ad", "failed");
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });

    }

    /**
     * Back first closes an open drawer, and only leaves the screen when the drawer is already
     * shut.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sets up the screen in this order: layout and toolbar, an analytics event, the showAds flag,
     * the sibling-apps list, the two buttons, the drawer toggle, the version label, and finally
     * the consent query that eventually loads the banner. The toolbar must be installed as the
     * action bar before the drawer toggle is built with it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Logs one select_content event tagged Home per creation, so a recreated activity logs it
        // again.
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Home");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Writes 1 under showAds on every creation; nothing in this class reads it back.
        prefs.edit().putInt("showAds", 1).apply();

        //** Existing Apps  ***********************************
        ourAppsList = findViewById(R.id.ourApps);

        ourAppsList.setLayoutManager(new LinearLayoutManager(this));

        // The three entries are fixed, each with an icon, a display name and a package name.
        // AppInfoAdapter receives this list with this activity as its context.
        ArrayList<AppInfo> items = new ArrayList<>();
        AppInfo app1 = new AppInfo();
        app1.setIconResId(R.drawable.wabcleaner);
        app1.setName("Cleaner for WA Business");
        app1.setPackageName("com.mirerel.cleanerforwhatsapp.w4b");
        items.add(app1);

        AppInfo app2 = new AppInfo();
        app2.setIconResId(R.drawable.uninstaller);
        app2.setName("Quick Uninstaller");
        app2.setPackageName("com.mirerel.uninstallerpro");
        items.add(app2);

        AppInfo app3 = new AppInfo();
        app3.setIconResId(R.drawable.smartmom);
        app3.setName("Smart Mom - Baby care app");
        app3.setPackageName("com.sn.babyreport");
        items.add(app3);

        AppInfoAdapter adapter = new AppInfoAdapter(this, items);
        ourAppsList.setAdapter(adapter);



        startButton = findViewById(R.id.btnStart);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(HomeActivity.this, ScanActivity.class);
                startActivity(myIntent);
            }
        });


        // Opens the same developer store page as the drawer's apps item.
        moreAppsButton = findViewById(R.id.moreApps);
        moreAppsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://play.google.com/store/apps/developer?id=SampleDeveloper"));
                startActivity(i);
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle follows drawer slides, and syncState makes its icon match the drawer's
        // current open or closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The version label lives in the navigation view's first header, not in the activity
        // layout, so it is found through getHeaderView(0).
        versionText = navigationView.getHeaderView(0).findViewById(R.id.appVersion);


        try {
            // versionName is formatted into app_name_version. If the package lookup fails, the
            // label falls back to the plain app_name.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionText.setText(getString(R.string.app_name_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionText.setText(getString(R.string.app_name));
        }

        // AdMob publisher id
       String publisher= "pub-0000000000000000";


        // Asks the consent SDK for the user's current status for this publisher id. Inside the EEA
        // or an unknown region, an UNKNOWN status builds and shows the consent form, and closing
        // it stores the choice and loads ads; an earlier choice loads ads at once. Outside that
        // region it records UNKNOWN and loads a plain request. If the update fails, only a log
        // line is written and no banner load starts from this screen.
        ConsentInformation.getInstance(this).requestConsentInfoUpdate(new String[]{publisher}, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(final ConsentStatus consentStatus) {
                // User's consent status successfully updated.

                Log.v("kml_eu", "updated: " + consentStatus);

                if (ConsentInformation.getInstance(HomeActivity.this).isRequestLocationInEeaOrUnknown()) {

                    // Check whether the user has made a choice in their prior session that is still valid.
                    if (consentStatus == ConsentStatus.UNKNOWN) {
                        Log.v("kml_eu", "unknown");
                        URL privacyUrl = null;
                        try {
                            privacyUrl = new URL("http://apps-policy.example/privacy-policy.html");
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                        // Mirrors showPrivacyForm, except that its close handler also calls
                        // loadAds, so the first banner of this session waits for the user's
                        // choice.
                        consentForm = new ConsentForm.Builder(HomeActivity.this, privacyUrl)
                                .withListener(new ConsentFormListener() {
                                    @Override
                                    public void onConsentFormLoaded() {
                                        // Consent form loaded successfully.
                                        Log.v("kml_eu", "loaded");
                                        consentForm.show();
                                    }

                                    @Override
                                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                                        // Consent form was closed.
                                        Log.v("kml_eu", "closed " + consentStatus);
                                        // Uses the prefs field, assigned earlier in onCreate, to
                                        // store the enum name that loadAds reads right after.
                                        prefs.edit().putString("ads_preference", "" + consentStatus).apply();
                                        loadAds();
                                    }

                                    @Override
                                    public void onConsentFormError(String errorDescription) {
                                        // Consent form error.
                                        Log.v("kml_eu", "error:" + errorDescription);
                                    }

                                    @Override
                                    public void onConsentFormOpened() {
                                        // Consent form was opened.
                                        Log.v("kml_eu", "opened");
                                    }
                                })

                                .withPersonalizedAdsOption()
                                .withNonPersonalizedAdsOption()
                                .build();
                        consentForm.load();
                        Log.v("kml_eu", "show");


                    } else {
                        Log.v("kml_eu", "already chose");
                        loadAds();
                    }


                    // Runs in both EEA branches, so users whose consent is requested can reopen
                    // the form from the drawer.
                    navigationView.getMenu().findItem(R.id.eu_privacy).setVisible(true);
                } else {
                    Log.v("kml_eu", "outside EU");
                    // Overwrites any earlier choice with UNKNOWN, so loadAds builds a plain
                    // request. A status stored while the user counted as inside the EEA is not
                    // kept.
                    prefs.edit().putString("ads_preference", "" + ConsentStatus.UNKNOWN).apply();
                    navigationView.getMenu().findItem(R.id.eu_privacy).setVisible(false);

                    loadAds();
                }


            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                Log.v("kml_eu", "failed: " + errorDescription);

            }
        });
    }

    /**
     * Inflates the home menu, which supplies the share and rate actions handled below. Returning
     * true lets the menu be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    /**
     * Share and rate repeat the drawer's intents and report the click as consumed. Any other id
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, getPackageName()));
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
            return true;
        } else if (id == R.id.action_rate) {

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=" + getPackageName()));
            startActivity(i);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Set when the permission dialog answers, so that the resume which follows it does not ask
     * again at once.
     */
    private boolean permissionAnswered = false;

    /**
     * Only raises the flag. Neither requestCode nor grantResults is inspected, so a denial and a
     * grant are treated alike.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionAnswered = true;
    }

    /**
     * Runs each time the screen comes to the front. It asks for storage permission unless the
     * previous pause came from the permission dialog, starts the alert task, and resets the rating
     * prompt from preferences.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!permissionAnswered)
            checkStoragePermission(this);
        // Cleared after the check, so only the single resume right after a dialog answer is
        // skipped. Later resumes ask again while access is still missing.
        permissionAnswered = false;
        // This one-entry map becomes the JSON request body in AlertTask's constructor. execute
        // then runs fetchFromServer off the main thread with the URL as params[0], and afterwards
        // showAlert on the main thread with the reply.
        Map<String, String> params = new HashMap<>();
        params.put("pk", getPackageName());

        // The package name is posted as {"pk": name}. This runs on every resume, so the alert
        // dialog can appear each time the screen returns. The service's address is the
        // alert_url setting, by default the alert service's own.
        new AlertTask(params).execute(new String[]{prefs.getString("alert_url", "https://alerts-service.example/app_webservice/getAlertStat.php")});

        // Feedback layout
        rateLayout = findViewById(R.id.rate_layout);
        rateMessage = findViewById(R.id.rate_msg);
        rateYesButton = findViewById(R.id.rate_yes);
        rateNoButton = findViewById(R.id.rate_no);
        rateMessage.setText(R.string.enjoy_rate);
        rateYesButton.setText(R.string.yes_rate);
        rateNoButton.setText(R.string.no_rate);
        // The yes button's tag holds the prompt state. An empty tag is the opening question, store
        // means the user answered yes and is offered the store, and feedback means they answered
        // no and are offered email. Resetting it here restarts the prompt on every resume.
        rateYesButton.setTag("");

        // This local prefs shadows the field. Both hold the default store, and this final copy is
        // the one the click listeners capture.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean scanned = prefs.getBoolean("scanned", false);
        boolean rated = prefs.getBoolean("rated", false);
        // The prompt is shown only when a scan has been recorded and no rating has, that is
        // scanned true and rated false; any other combination hides it.
        if (scanned && !rated)
            rateLayout.setVisibility(View.VISIBLE);
        else
            rateLayout.setVisibility(View.GONE);
        // Yes in the empty state switches the texts to the store request. Yes in store opens the
        // store listing and records rated. Yes in feedback opens the mail composer and records
        // rated only if some app accepted the intent. In the store case, rated is saved without
        // hiding the layout, so the prompt stays visible until the next resume reads the flag.
        rateYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String state = rateYesButton.getTag().toString();
                if (state.equals("")) {
                    rateMessage.setText(R.string.playstore_rate);
                    rateYesButton.setText(R.string.ok_rate);
                    rateNoButton.setText(R.string.thanks_rate);
                    rateYesButton.setTag("store");
                } else if (state.equals("store")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(i);
                    rateYesButton.setTag("");
                    prefs.edit().putBoolean("rated", true).apply();
                }else if (state.equals("feedback")) {
                    Intent i = new Intent(Intent.ACTION_SENDTO);
                    i.setData(Uri.parse("mailto:feedback@mail.example?subject=Restore Deleted Pics Feedback"));
                    // If no mail app is installed, startActivity throws, the two lines after it
                    // are skipped, and the state stays feedback, so the user can still dismiss the
                    // prompt with the other button.
                    try {
                        startActivity(i);
                        rateYesButton.setTag("");
                        prefs.edit().putBoolean("rated", true).apply();
                    } catch (ActivityNotFoundException e) {
                    }
                }
            }
        });

        // state is read before the first branch changes the tag, so a first no only moves the
        // prompt to feedback. Hiding needs a second click, made while the tag already reads store
        // or feedback; that click hides the prompt and records rated without opening anything.
        rateNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String state = rateYesButton.getTag().toString();

                if (state.equals("")) {
                    rateMessage.setText(R.string.feedback_rate);
                    rateYesButton.setText(R.string.ok_rate);
                    rateNoButton.setText(R.string.thanks_rate);
                    rateYesButton.setTag("feedback");
                }
                if (state.equals("store") || state.equals("feedback")) {
                    rateLayout.setVisibility(View.GONE);
                    prefs.edit().putBoolean("rated", true).apply();
                }

            }
        });
    }

    /**
     * Posts a JSON body to the URL given as the first execute argument and turns the reply into an
     * optional dialog. The task is a raw AsyncTask, so doInBackground and onProgressUpdate cast
     * their Object arrays, and onPostExecute passes the String result to showAlert. As an inner
     * class it uses HomeActivity for its context, for startActivity and for finish.
     */
    public class AlertTask extends AsyncTask {

        private String note = "";
        JSONObject pop;

        /**
         * A null map leaves pop null, and the request is then sent without a body. Otherwise each
         * map entry, here pk mapped to the package name, becomes a field of the JSON object that
         * is written out.
         */
        public AlertTask(Map<String, String> pop) {
            super();
            note = "";
            if (pop != null) {
                this.pop = new JSONObject(pop);
            }

        }

        @Override
        protected void onPostExecute(Object o) {
            showAlert((String) o);
        }

        /**
         * Runs on the worker thread. It sends a POST with the JSON content type, writes pop as the
         * body when present, and reads the whole response only on status 200. Lines are joined
         * with their line breaks dropped. Every failure yields an empty string instead of an
         * exception, so showAlert's empty check covers all error paths.
         */
        protected String fetchFromServer(String... params) {
            // Progress codes only reach the log through reportProgress: 1 at start, 3 for a
            // non-200 status, 4 for an I/O error, 5 for any other exception, 0 after a successful
            // read, 2 for a read error, and 7 when the result is empty.
            publishProgress(new Integer[]{1});
            String result = "";
            InputStream in = null;
            int responseCode = -1;
            try {
                URL url = new URL(params[0]);
                Log.v("zed", "url==>" + url);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                // Output has to be enabled before getOutputStream can carry the request body.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod("POST");
                if (pop != null) {
                    OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                    wr.write(this.pop.toString());
                    wr.flush();
                    Log.v("zed", "pop>>>" + this.pop.toString());
                }

                // getResponseCode completes the exchange, so the body written above is sent before
                // the status is read.
                responseCode = connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    in = new BufferedInputStream(connection.getInputStream());
                } else {
                    publishProgress(new Integer[]{3});
                    Log.v("zed", "Status code is not 200");
                }
            } catch (IOException e) {
                Log.v("zed", String.valueOf(e.getLocalizedMessage()));
                publishProgress(new Integer[]{4});
            } catch (Exception e) {
                Log.v("zed", String.valueOf(e.getLocalizedMessage()));
                publishProgress(new Integer[]{5});
            }
            // The body is only read when the request succeeded
            if (in != null) {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }

                    in.close();
                    result = sb.toString();
                    publishProgress(new Integer[]{0});
                } catch (Exception e) {
                    publishProgress(new Integer[]{2});
                    Log.e("zed", "Error converting result " + e.toString());
                }
            }

            // A 200 reply with an empty body reports 7 right after the 0 published above.
            if (result.length() == 0) publishProgress(new Integer[]{7});

            return result;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The varargs arrive as the String array passed to execute, so the cast holds and
            // params[0] is the URL.
            return fetchFromServer((String[]) objects);
        }

        @Override
        protected void onProgressUpdate(Object[] objects) {
            reportProgress((Integer[]) objects);
        }

        /**
         * Logs only the first code of each update; every call above passes exactly one code.
         */
        protected void reportProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            Log.v("zed", "prgress: " + progress[0]);

        }

        /**
         * Runs on the main thread and ignores an empty or [] reply. Otherwise it reads only the
         * first array element, which must carry actif, lien, message_dialog, yes_btn, no_btn and
         * all_user. A missing field or malformed JSON ends in the catch, and no dialog is shown.
         */
        protected void showAlert(String result) {

            super.onPostExecute(result);
            Log.v("zedddd", result + "___" + !(result.equals("") || result.equals("[]")));
            if (!(result.equals("") || result.equals("[]"))) {
                try {
                    final JSONArray jsonArray = new JSONArray(result);
                    final Context context = HomeActivity.this;
                    int isActive = ((JSONObject) jsonArray.get(0)).getInt("actif");
                    final String link = ((JSONObject) jsonArray.get(0)).getString("lien");
                    final String msg = ((JSONObject) jsonArray.get(0)).getString("message_dialog");
                    final String yesBtn = ((JSONObject) jsonArray.get(0)).getString("yes_btn");
                    final String noBtn = ((JSONObject) jsonArray.get(0)).getString("no_btn");
                    int showAll = ((JSONObject) jsonArray.get(0)).getInt("all_user");

                    // Install time
                    long firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
                    // Both calendars are cut to local midnight so that only dates are compared.
                    // For example, an install today at 09:10 and a check today at 15:30 both
                    // become today at 00:00 and match, while an install yesterday gives a value
                    // one day smaller.
                    Calendar installCalendar = Calendar.getInstance();
                    installCalendar.setTimeInMillis(firstInstallTime);
                    installCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    installCalendar.set(Calendar.MINUTE, 0);
                    installCalendar.set(Calendar.SECOND, 0);
                    installCalendar.set(Calendar.MILLISECOND, 0);

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);


                    Log.v("kml_date", showAll + " -- " + installCalendar.getTimeInMillis() + "==" + calendar.getTimeInMillis());
                    // The dialog shows when actif is 1 and all_user is either 1, or 0 with an
                    // install day of today. Any other all_user value, such as 2, never shows it.
                    if (isActive == 1 && ((showAll == 1) || (showAll == 0 && installCalendar.getTimeInMillis() == calendar.getTimeInMillis()))) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(msg);
                        // The dialog cannot be cancelled, so back presses and outside taps do not
                        // dismiss it; the user must pick one of the two buttons.
                        builder.setCancelable(false);
                        builder.setPositiveButton(yesBtn, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                // lien is opened with ACTION_VIEW exactly as received, so its
                                // scheme decides which app handles it.
                                i.setData(Uri.parse(link));
                                startActivity(i);
                            }
                        });
                        // The negative button closes the activity only when its label reads exit
                        // in any letter case, for example Exit or EXIT. Any other label just
                        // dismisses the dialog.
                        builder.setNegativeButton(noBtn, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                                if (noBtn.toLowerCase().equals("exit"))
                                    finish();
                            }
                        });
                        builder.create().show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
