/*
 * Runs a paged setup wizard whose page list depends on a model code from the launching intent
 * ("0", "2" or "4"; any other value falls back to "0"). On each page change it redraws the row of
 * indicator dots and starts or stops the animations of the tour fragments. Wi-Fi work is handed to
 * WiFiUtils: scanning is set up in onCreate, and forceToConnectToWiFi connects to a named network
 * and, on success, takes a ten-character serial from the SSID and either advances to a later page
 * or launches SetupMini. Page moves run on the UI thread through runOnUiThread and
 * secureSetCurrentItem, and next and back block their caller on a semaphore until that runnable
 * has run. The page index is stored in currentpage on pause and stop and restored in onResume,
 * while doNotDisconnectAndDoNotChangeScreen decides whether pausing and stopping close the Wi-Fi
 * receiver and, for model "0", whether restarting closes Wi-Fi and rewinds pages.
 */
package com.obtebex.app.views.init;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtebex.app.R;
import com.obtebex.app.utils.Keys;
import com.obtebex.app.utils.WiFiUtils;
import com.obtebex.app.views.fragments.LockableViewPager;
import com.obtebex.app.views.fragments.TourPage1;
import com.obtebex.app.views.fragments.TourPage2;
import com.obtebex.app.views.fragments.TourPage2_1;
import com.obtebex.app.views.fragments.TourPage3;
import com.obtebex.app.views.fragments.TourPage3_1;
import com.obtebex.app.views.fragments.TourPage4;
import com.obtebex.app.views.main.SetupMini;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.Semaphore;

public class TourActivity extends FragmentActivity {


    /**
     * Both timeouts are in milliseconds: 60 * 1000 = 60000 for the manual case and 120 * 1000 =
     * 120000 for the automatic one.
     */
    public static final int K_MANUAL_TIME_TO_CONNECT_MS = 60 * 1000; // 60 seconds // MANUAL: Time to connect before timeout
    public static final int K_AUTOMATIC_TIME_TO_CONNECT_MS = 120 * 1000; // AUTOMATIC: Time to connect before timeout

    private static final String K_GET_OWN_SSID_NO_PERMISIONS = "<unknown ssid>";  //  DEFAULT STRING RETURNED if permissions not accepted

    /**
     * The pager widget, which handles animation and allows swiping horizontally
     * to access previous and next wizard steps.
     */
    private LockableViewPager mViewPager;
    private LinearLayout lDots;
    private LinearLayout lTopTour;
    private TextView mainTitle;
    private boolean permisos;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;

    /**
     * Size of the fragments list, set once in onCreate after the list is built; it bounds the dot
     * loop in manageDots, the forward moves in next and next3, and the range check in
     * setViewPagesTo.
     */
    int numPages = 0;

    /**
     * All six fragments are held as fields because the page helpers call startGif, stopGif,
     * initFunctions and reload on them directly, not through the pager.
     */
    private TourPage1 tour1=null;
    private TourPage2 tour2=null;
    private TourPage2_1 tour21=null;
    private TourPage3 tour3=null;
    private TourPage3_1 tour31 =null;
    private TourPage4 tour4=null;

    /**
     * Ordered page list for the current model; the same list object is handed to PagerAdapter, so
     * the adapter's count always follows this list.
     */
    List<Fragment> fragments = new Vector<Fragment>();
    /**
     * Last pager index recorded by setCurrentPage; onResume moves the pager back to it when the
     * two differ.
     */
    private int currentpage=0;
    /**
     * While false, onPause and onStop unregister the Wi-Fi receiver, and onRestart for model "0"
     * closes Wi-Fi and rewinds pages.
     */
    private boolean doNotDisconnectAndDoNotChangeScreen=false;
    /**
     * Model code; after onCreate it holds only "0", "2" or "4", and every per-model branch in this
     * class tests these three values.
     */
    private String currentModelSelected="0";
    /**
     * Filled from the boolean extra "oldSetup"; a missing bundle or key leaves it false.
     */
    private boolean enableNewSetup=false;




    //Wifi Functionalities
    WiFiUtils wutils;

    /**
     * The order matters: the layout is set before the findViewById calls, the fragment list is
     * filled before numPages is read, the dots are drawn before any page event, and wutils is
     * created before startInitWUtils uses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must run before setContentView, since the window features can no longer be changed once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_tour);

        mainTitle=(TextView) findViewById(R.id.tour_main_title);


        // Keeps the display awake for as long as this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //GETTING BUNDLES
        Bundle bundle = getIntent().getExtras();
        // Is connection old style?
        if (bundle==null) {
            enableNewSetup=false;

        } else {
            if (bundle.containsKey("oldSetup")) {
                enableNewSetup=bundle.getBoolean("oldSetup");
            } else {
                enableNewSetup=false;
            }

        }

        if (currentModelSelected.equals("0") || currentModelSelected.equals("2") || currentModelSelected.equals("4") ) {

        } else {
            currentModelSelected="0";
        }

        //Model by Default
        if (bundle==null) {
            currentModelSelected="0";

        } else {
            if (bundle.containsKey("model")) {
                currentModelSelected = bundle.getString("model");
            }else {
                currentModelSelected="0";
            }
        }

        // Any value other than the three known codes, for example "3", becomes "0", so the later
        // branches only ever see "0", "2" or "4".
        if (currentModelSelected.equals("0") || currentModelSelected.equals("2") || currentModelSelected.equals("4") ) {

        } else {
            currentModelSelected="0";
        }



        // Prefixes the localized title with a label chosen by model code.
        String tourTitle=this.getString(R.string.tour_configuration);
        if (currentModelSelected.equals("0")) {
            tourTitle="ObteBex: " +tourTitle;
        } else {
            if (currentModelSelected.equals("2")) {
                tourTitle="ObteBex light: " +tourTitle;
            } else {
                if (currentModelSelected.equals("4")) {
                    tourTitle="ObteBex S2: " + tourTitle;
                } else {
                    tourTitle="ObteBex: " +tourTitle;
                }
            }
        }

        mainTitle.setText(tourTitle);


        // All six pages are created for every model, even though only some of them are added to
        // the pager below.
        tour1=new TourPage1();
        tour2=new TourPage2();
        tour21=new TourPage2_1();
        tour3=new TourPage3();
        tour31=new TourPage3_1();
        tour4=new TourPage4();

        // Instantiate a ViewPager and a PagerAdapter.
        mViewPager = (LockableViewPager) findViewById(R.id.tour_viewPager);
        lDots=(LinearLayout)findViewById(R.id.l_dots);
        lTopTour=(LinearLayout) findViewById(R.id.ltop_tour);

        // Page orders per model: "2" gets 4 pages (1, 3, 4, 3_1), "0" gets 6 (1, 2, 2_1, 3, 4,
        // 3_1) and "4" gets 5 (1, 2, 3, 4, 3_1). The same index therefore means a different
        // fragment per model; index 1, for example, is TourPage3 for "2" but TourPage2 for "0" and
        // "4", which is why each page helper branches on the model.
        if (currentModelSelected.equals("2")) {
            fragments.add(tour1);
            fragments.add(tour3);
            fragments.add(tour4);
            fragments.add(tour31);
        } else {
            if (currentModelSelected.equals("0")) {
                fragments.add(tour1);
                fragments.add(tour2);
                fragments.add(tour21);
                fragments.add(tour3);
                fragments.add(tour4);
                fragments.add(tour31);
            } else {
                if (currentModelSelected.equals("4")) {
                    fragments.add(tour1);
                    fragments.add(tour2);
                    fragments.add(tour3);
                    fragments.add(tour4);
                    fragments.add(tour31);
                }
            }
        }

        // For example, model "4" gives numPages = 5, so the dots and forward moves cover indices 0
        // to 4.
        numPages=fragments.size();


        // Draws the dots with the first one lit before the pager reports any selection.
        manageDots(0);

        mPagerAdapter= new PagerAdapter(super.getSupportFragmentManager(),fragments);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {

                try {
                    Log.v("setup", "Current Page:" + position);


                    manageDots(position);
                    if (position == 0) {
                        // Index 0 is tested on its own, so the else chain below handles only
                        // indices 1, 2 and 3.
                        startAndStopGifsPage1();
                    }

                    if (position == 1) {
                        startAndStopGifsPage2();
                    } else {
                        if (position == 2) {
                            startAndStopGifsPage3();
                        } else {
                            if (position == 3) {
                                startAndStopGifsPage4();
                            }
                        }

                    }

                    if (position == numPages) {
                        lDots.setVisibility(View.INVISIBLE);
                        tour4.reload(true);
                    }
                } catch (Exception e) {

                }


            }
            @Override
            public void onPageScrollStateChanged(int state) {
                Log.v("setup","onPageScrollStateChanged: " + state);

            }
        });

        // Starts with the flag false, so by default the lifecycle handlers close Wi-Fi.
        setDoNotDisconnectAndDoNotChangeScreen(false);

        wutils= WiFiUtils.init(this);

        startInitWUtils();



    }



    /**
     * Registers a scan callback with WiFiUtils that merges each result batch into the stored SSID
     * list, then empties that list so merging starts from nothing.
     */
    public void startInitWUtils() {

        wutils.initVarsScanWiFi(this,
                new WiFiUtils.ScanCallback() {
                    // When scan succeed
                    @Override
                    public void onScanSuccess(List<ScanResult> mScanResults) {
                        // Results are added to the list built up from earlier scans, so networks
                        // seen in any earlier batch stay listed.
                        List<ScanResult> ssidList = wutils.getSSIDList();

                        // Iterate on results
                        for (int i = 0; i < mScanResults.size(); i++) {
                            ScanResult scanRes = mScanResults.get(i);
                            // Avoid those that have been added already (a new scan brings new objects)
                            boolean added = false;
                            // A result counts as a duplicate when its SSID equals any stored SSID.
                            // Because ssidList also grows inside this loop, a second access point
                            // with the same SSID in the same batch is dropped as well. For
                            // example, results [A, B, A] on an empty list store only [A, B].
                            for (ScanResult r : ssidList) added |= scanRes.SSID.equals(r.SSID);
                            if (!added) {
                                ssidList.add(scanRes);
                            }
                        }
                        // The merged list is written back so later getSSIDList calls see it.
                        wutils.setSSIDList(ssidList);

                        Log.v("setup","Scan results:" + wutils.getSSIDList());
                    }

                    // When scan fails
                    @Override
                    public void onScanFailure() {
                        Log.v("setup", "Scan Failure");
                    }
                });



        wutils.clearSSIDList();
    }

    /**
     * Read by the delayed runnables and the Wi-Fi callbacks to pick between the two setup flows.
     */
    public boolean isEnableNewSetup() {
        return this.enableNewSetup;
    }

    /**
     * Index 0 is TourPage1 for every model. For "2" only tour3 and tour31 are stopped, because
     * tour2 and tour21 are not in that model's list.
     */
    private void startAndStopGifsPage1() {
        Log.v("setup", "startAndStopGifsPage1 executed");
        lDots.setVisibility(View.VISIBLE);
        if (currentModelSelected.equals("0")) {
            tour2.stopGif();
            tour21.stopGif();
            tour3.stopGif();
            tour31.stopGif();
            tour1.startGif();
        } else {
            if (currentModelSelected.equals("2")) {
                tour3.stopGif();
                tour31.stopGif();
                tour1.startGif();
            } else {
                if (currentModelSelected.equals("4")) {
                    tour2.stopGif();
                    tour3.stopGif();
                    tour31.stopGif();
                    tour1.startGif();

                }
            }
        }
    }

    /**
     * At index 1, models "0" and "4" show TourPage2, while model "2" shows TourPage3, so that
     * branch calls initFunctions before starting its animation and leaves the dots' visibility
     * unchanged.
     */
    private void startAndStopGifsPage2() {
        Log.v("setup","startAndStopGifsPage2 executed");
        if (currentModelSelected.equals("0")) {
            lDots.setVisibility(View.VISIBLE);
            tour1.stopGif();
            tour21.stopGif();
            tour3.stopGif();
            tour31.stopGif();
            tour2.startGif();
        } else {
            if (currentModelSelected.equals("2")) {
                tour3.initFunctions();
                tour3.startGif();
                tour1.stopGif();
                tour31.stopGif();
            } else {
                if (currentModelSelected.equals("4")) {
                    lDots.setVisibility(View.VISIBLE);
                    tour1.stopGif();
                    tour3.stopGif();
                    tour31.stopGif();
                    tour2.startGif();
                }
            }
        }
    }

    /**
     * At index 2, model "2" shows TourPage4 and only tour31 is started; model "4" shows TourPage3,
     * whose initFunctions runs here after startGif.
     */
    private void startAndStopGifsPage3() {
        Log.v("setup","startAndStopGifsPage3 executed");
        if (currentModelSelected.equals("0")) {
            lDots.setVisibility(View.VISIBLE);
            tour1.stopGif();
            tour2.stopGif();
            tour21.stopGif();
            tour3.startGif();
            tour31.startGif();
        } else {
            if (currentModelSelected.equals("2")) {
                tour3.stopGif();
                tour1.stopGif();
                tour31.startGif();
            } else {
                if (currentModelSelected.equals("4")) {
                    lDots.setVisibility(View.VISIBLE);
                    tour1.stopGif();
                    tour2.stopGif();
                    tour3.startGif();
                    tour31.stopGif();
                    tour3.initFunctions();
                }
            }
        }

    }

    /**
     * Index 3 changes no animation. Only when enableNewSetup is true does it act: models "0" and
     * "4" call tour3.initFunctions, and model "2" closes every Wi-Fi connection.
     */
    private void startAndStopGifsPage4() {
        Log.v("setup","startAndStopGifsPage4 executed");
        if (currentModelSelected.equals("0")) {
            if (enableNewSetup) {
                tour3.initFunctions();
            }
        } else {
            if (currentModelSelected.equals("2")) {
                if (enableNewSetup) {
                    Log.v("setup","Calling close from startAndStopGifsPage4");
                    wutils.closeWifiUtils(TourActivity.this); // Close ALL connections
                }
            } else {
                if (currentModelSelected.equals("4")) {
                    if (enableNewSetup) {
                        tour3.initFunctions();
                    }
                }
            }
        }

    }



    /**
     * Public so that other code holding this activity can close the Wi-Fi connections; it calls
     * closeWifiUtils, unlike closeAll, which only unregisters the receiver.
     */
    public void closeWifiConnections() {
        Log.v("setup","Calling close from closeWifiConnections");
        wutils.closeWifiUtils(TourActivity.this);
    }

    /**
     * A null serial or one that is not exactly 10 characters long is only logged and nothing else
     * happens. A valid serial removes tour4 from the fragment manager and launches SetupMini with
     * model "4". One second later, if enableNewSetup is true, back() is called.
     */
    public void startSetupObteBex32(String mSerialNumber) {

        if (mSerialNumber==null) {
            Log.v("setup", "Error en startSetupObteBex. UDI NULL");
        } else {
            if (mSerialNumber.length()!=10) {
                Log.v("setup", "Error en startSetupObteBex. UDI doesn't have 10 characters");
            } else {
                if (fragments!=null) {
                    if (tour4 != null) {
                        // commit() schedules the removal for later; the fragments list and the
                        // adapter still hold tour4.
                        getSupportFragmentManager().beginTransaction().remove(tour4).commit();
                    }
                }



                Intent intent = new Intent(TourActivity.this, SetupMini.class); // new SetupMini
                // set the new task and clear top flags
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("address", "http://" + Keys.AP_ADDRESS);
                intent.putExtra("login", "admin");
                intent.putExtra("pass", "admin");
                intent.putExtra("model","4");
                intent.putExtra("UDI",mSerialNumber);
                intent.putExtra("IP", Keys.AP_ADDRESS);
                TourActivity.this.startActivity(intent);


                // Handler() binds to the Looper of the thread running this method, and the
                // runnable is posted there to run after 1000 ms.
                final Handler handler=new Handler();
                Runnable r=new Runnable() {
                    public void run() {

                        if (isEnableNewSetup()) {
                            back();
                        }

                    }
                };handler.postDelayed(r, 1000);

            }

        }

    }




    /**
     * Same checks and launch as for model "4", but SetupMini receives model "2". With
     * enableNewSetup true, back() is called one second later.
     */
    public void startSetupObteBexLight(String mSerialNumber) {

        if (mSerialNumber==null) {
            Log.v("setup", "Error en startSetupObteBex. UDI NULL");
        } else {
            if (mSerialNumber.length()!=10) {
                Log.v("setup", "Error en startSetupObteBex. UDI doesn't have 10 characters");
            } else {
                if (fragments!=null) {
                    if (tour4 != null) {
                        getSupportFragmentManager().beginTransaction().remove(tour4).commit();
                    }
                }

                Intent intent = new Intent(TourActivity.this, SetupMini.class); // new SetupMini
                // set the new task and clear top flags
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("address", "http://" + Keys.AP_ADDRESS);
                intent.putExtra("login", "admin");
                intent.putExtra("pass", "admin");
                intent.putExtra("model","2");
                intent.putExtra("UDI",mSerialNumber);
                intent.putExtra("IP", Keys.AP_ADDRESS);
                TourActivity.this.startActivity(intent);


                final Handler handler=new Handler();
                Runnable r=new Runnable() {
                    public void run() {

                        if (isEnableNewSetup()) {
                            back();
                        }

                    }
                };handler.postDelayed(r, 1000);

            }

        }

    }

    /**
     * No length check here: tour4 receives the access-point address, model "0" and the serial,
     * reloads with false, and next() then blocks until the pager has been asked to move one page
     * forward.
     */
    public void startSetupObteBex(String mSerialNumber) {
        // 10.0.0.1

        tour4.setStatus(Keys.AP_ADDRESS,"0",mSerialNumber);
        tour4.reload(false);
        next();
    }


    /**
     * Asks WiFiUtils to join the named network and handles three outcomes: connected, failed and
     * unavailable.
     */
    public void forceToConnectToWiFi(final String SSIDWIFI) {
        wutils.forceToConnectToWiFiUtils(
                SSIDWIFI,
                this,
                // Callback: onConnected
                new WiFiUtils.WiFiConnectCallback() {
                    @Override
                    public void onWiFiConnected() {
                        Log.v("setup","requestNetwork answers onAVailable: connected");

                        // The connecting alert is dismissed only in the old flow, when
                        // enableNewSetup is false.
                        if (isEnableNewSetup()== false) {
                            tour3.dissmissAlertConnecting();
                        }

                        // The serial number is taken from the last 10 characters of the lower-cased SSID
                        String ssidLower = SSIDWIFI.toLowerCase();
                        // The SSID marker must match the selected model, so a network of another
                        // model leaves the wizard where it is. On an emulator any SSID passes, and
                        // the suffix "-0111222333" is appended so that the last 10 characters give
                        // that serial. For example, "test" becomes "test-0111222333", and the last
                        // 10 characters are "0111222333".
                        if ( ((ssidLower.contains("ObteBex light-".toLowerCase()) || WiFiUtils.isEmulator()) && currentModelSelected.equals("2"))) {
                            String mSerialNumber="0111222333";
                            String ssidName=ssidLower;
                            if (WiFiUtils.isEmulator()) {
                                ssidName=ssidLower + "-" + "0111222333";
                            }
                            // Only the last 10 characters of the lower-cased SSID become the
                            // serial. For example, "obtebex-abcdefghij" (17 characters) gives
                            // substring(7) = "abcdefghij". If the SSID has 10 characters or fewer,
                            // the default serial is kept.
                            if (ssidName.length()>10) {
                                mSerialNumber=ssidName.substring(ssidName.length()-10);
                            }
                            // Only this branch empties the scanned SSID list before handing off to
                            // SetupMini.
                            wutils.clearSSIDList();
                            startSetupObteBexLight(mSerialNumber);
                        } else {
                            // Model "0" stays inside this activity: startSetupObteBex fills tour4
                            // and moves one page forward instead of launching another activity.
                            if ( ((ssidLower.contains("ObteBex-".toLowerCase()) || WiFiUtils.isEmulator()) && currentModelSelected.equals("0"))) {
                                String mSerialNumber="0111222333";
                                String ssidName=ssidLower;
                                if (WiFiUtils.isEmulator()) {
                                    ssidName=ssidLower + "-" + "0111222333";
                                }
                                if (ssidName.length()>10) {
                                    mSerialNumber=ssidName.substring(ssidName.length()-10);
                                }
                                startSetupObteBex(mSerialNumber);
                            } else {
                                // Model "4" goes to SetupMini, like model "2", but keeps the SSID
                                // list.
                                if ((ssidLower.contains("ObteBex S2-".toLowerCase()) || WiFiUtils.isEmulator()) && currentModelSelected.equals("4")) {
                                    String mSerialNumber="0111222333";
                                    String ssidName=ssidLower;
                                    if (WiFiUtils.isEmulator()) {
                                        ssidName = ssidLower + "-" + "0111222333";
                                    }
                                    if (ssidName.length() > 10) {
                                        mSerialNumber = ssidName.substring(ssidName.length() - 10);
                                    }
                                    startSetupObteBex32(mSerialNumber);

                                }
                            }
                        }
                    }

                    @Override
                    public void onWiFiConnectionFailed() {
                        // After closing all connections, model "0" returns to index 2 only when
                        // index 3 is showing; models "2" and "4" always return to index 0.
                        Log.v("setup","not connected");
                        if (isEnableNewSetup()== false) {
                            tour3.dissmissAlertConnecting();
                        }
                        Log.v("setup","Calling close from onWiFiConnectionFailed");
                        wutils.closeWifiUtils(TourActivity.this);
                        if (currentModelSelected.equals("0")) {
                            if (getCurrentPage() == 3) {
                                setViewPagesTo(2);
                            }
                        } else {
                            setViewPagesTo(0);
                        }

                    }

                    @Override
                    public void onWiFiUnavailable() {
                        // Uses the same rewind rule as a failed connection, but leaves the
                        // connecting alert in place.
                        Log.v("setup","Calling close from onWiFiUnavailable");
                        wutils.closeWifiUtils(TourActivity.this); // Close ALL connections
                        if (currentModelSelected.equals("0")) {
                            if (getCurrentPage() == 3) {
                                setViewPagesTo(2);
                            }
                        } else {
                            setViewPagesTo(0);
                        }
                    }
                }
        );

    }



    public String getCurrentModel() {
        return currentModelSelected;
    }

    /**
     * Logs only when the flag is set to true.
     */
    public void setDoNotDisconnectAndDoNotChangeScreen(boolean flag) {
        this.doNotDisconnectAndDoNotChangeScreen=flag;
        if (flag==true) {
            Log.v("setup","doNotDisconnectAndDoNotChangeScreen to TRUE");
        }
    }

    public boolean getDoNotDisconnectAndDoNotChangeScreen() {
        return this.doNotDisconnectAndDoNotChangeScreen;
    }

    /**
     * INVISIBLE hides the header but keeps its space in the layout, so the pager does not shift.
     */
    public void hideTop() {
        lTopTour.setVisibility(View.INVISIBLE);
    }

    public void showTop() {
        lTopTour.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds every dot on each call instead of updating the old ones. Sizes and margins are raw
     * pixels: 20x20 dots with a 20-pixel left margin. For example, numPages = 6 and pos = 2 give
     * six dots with the third lit; a pos outside 0 to numPages-1 lights none.
     */
    private void manageDots(int pos) {
        // Crea los círculos
        lDots.removeAllViews();

        for (int i = 0; i < numPages; i++) {
            View nuevoDot = new View(this);
            nuevoDot.setBackgroundResource(R.drawable.dot_off);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);


            params.setMargins(20, 5, 0, 5);
            // Marcamos la pagina actual.
            if (i==pos) {
                nuevoDot.setBackgroundResource(R.drawable.dot_on);
            }
            lDots.addView(nuevoDot, params);
        }
    }



    /**
     * Changes the page only while the fragment manager has not saved its state, since fragment
     * transactions after onSaveInstanceState are refused. Otherwise it polls every 250 ms until the
     * state is no longer saved or the activity is destroyed. A caller that reads the page right
     * after this sees the old index when the move was deferred.
     */
    private void secureSetCurrentItem(final LockableViewPager view, final int item, final boolean smoothScroll)
    {

        if(!getSupportFragmentManager().isStateSaved())
        {
            view.setCurrentItem(item, smoothScroll);
        }
        else // the state is already saved: retry until it is not
        {
            // Every caller in this class runs this method inside runOnUiThread, so this Handler is
            // bound to the main Looper.
            final Handler delayHandler = new Handler();
            Runnable delayRunnable = new Runnable() {
                @Override
                public void run() {
                    if(!getSupportFragmentManager().isStateSaved())
                    {
                        view.setCurrentItem(item, smoothScroll);
                    }
                    else if (!isDestroyed())
                    {
                        // Re-posts this same runnable, so polling stops once the move has been
                        // made or the activity is destroyed.
                        delayHandler.postDelayed(this, 250);
                    }
                }
            };
            delayHandler.postDelayed(delayRunnable, 250);
        }
    }



    /**
     * back() finishes the activity only from index 0. Because this runs on the UI thread,
     * runOnUiThread runs its runnable at once and the semaphore is released before it is acquired.
     */
    @Override
    public void onBackPressed() {
        // Vuelve hacia atras en el view pager si puede
        // Si no, sale
        back();

    }

    public void dofinish() {
        finish();
    }

    /**
     * overridePendingTransition is called right after finish() so the closing uses the right-slide
     * animations.
     */
    private void volver() {
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * The semaphore starts with 0 permits, so acquire() blocks the caller until the UI runnable
     * releases it. Called from the UI thread, the runnable runs inline first, so the call does not
     * wait forever. If interrupted, the stack trace is printed and the method returns.
     */
    public void next() {

        final Semaphore mutex = new Semaphore(0);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The bound is numPages, not numPages - 1, so from the last index the request is
                // for index numPages.
                if (mViewPager.getCurrentItem() < numPages) {
                    getSupportFragmentManager().isStateSaved();
                    secureSetCurrentItem(mViewPager, (mViewPager.getCurrentItem() + 1), true);
                    setCurrentPage();
                }
                mutex.release();
            }
        });

        try {
            mutex.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }



    /**
     * Jumps straight to index 4 without animation, reloads tour4 with true and hides the dots. It
     * does not wait for the UI thread; for model "0", index 4 is TourPage4.
     */
    public void next2() {


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    secureSetCurrentItem(mViewPager, 4, false);
                    setCurrentPage();
                    tour4.reload(true);
                    lDots.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Same forward step as next, but the caller is not blocked waiting for the UI thread.
     */
    public void next3() {


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mViewPager.getCurrentItem() < numPages) {
                    secureSetCurrentItem(mViewPager, (mViewPager.getCurrentItem() + 1), true);
                    setCurrentPage();
                }
            }
        });
    }

    public int getCurrentPage() {
        return mViewPager.getCurrentItem();
    }

    /**
     * From index 4 it jumps back to index 2 without animation, skipping index 3; from any other
     * index above 0 it steps back one page with animation; at index 0 it finishes the activity.
     * The caller is blocked, as in next.
     */
    public void back() {

        final Semaphore mutex = new Semaphore(0);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mViewPager.getCurrentItem() == 4) {
                    secureSetCurrentItem(mViewPager,2,false);
                    setCurrentPage();
                }else {

                    if (mViewPager.getCurrentItem() > 0) {
                        secureSetCurrentItem(mViewPager, (mViewPager.getCurrentItem() - 1), true);
                        setCurrentPage();
                    } else {
                        volver();
                    }
                }
                mutex.release();
            }
        });

        try {
            mutex.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns before the move happens. A target below 0 or above numPages calls volver(), and the
     * move is still requested afterwards.
     */
    public void setViewPagesTo(final int numViewPage) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (numViewPage > numPages || numViewPage < 0) {
                    volver();
                }
                secureSetCurrentItem(mViewPager, (numViewPage), false);
                setCurrentPage();

            }
        });

    }



    /**
     * Only unregisters the WiFiUtils receiver; open connections are left to closeWifiUtils.
     */
    public void closeAll() {

        wutils.unregisterReceiver();

    }

    /**
     * Reads the pager, so after a deferred move it records the index shown before that move.
     */
    public void setCurrentPage() {
        currentpage=getCurrentPage();
    }

    /**
     * New flow: model "0" closes Wi-Fi and rewinds to index 2 from any later page, unless the flag
     * is set; model "2" always closes Wi-Fi and rewinds to 0 from beyond index 1; model "4" only
     * logs. Old flow: model "0" rewinds to 3 from beyond 3 unless the flag is set; model "2"
     * rewinds to 1; model "4" does nothing.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        boolean dontClose=getDoNotDisconnectAndDoNotChangeScreen();


        if (isEnableNewSetup()) {


            if (currentModelSelected.equals("0")) {
                if (dontClose==false) {
                    Log.v("setup","Calling closeWifiUtils from onRestart Toruactivity");
                    wutils.closeWifiUtils(TourActivity.this);
                    if (getCurrentPage()>2) {
                        setViewPagesTo(2);
                        setCurrentPage();
                    }
                }
            } else {
                if (currentModelSelected.equals("2")) {
                    Log.v("setup","Calling closeWifiUtils from onRestart Toruactivity");
                    wutils.closeWifiUtils(TourActivity.this);
                    if (getCurrentPage()>1) {
                        setViewPagesTo(0);
                        setCurrentPage();
                    }
                } else {
                    Log.v("setup","ERROR !!!!!!!!");
                    Log.v("setup","ERROR !!!!!!!!");
                    Log.v("setup","ERROR !!!!!!!!");
                    Log.v("setup","ERROR !!!!!!!!");
                    Log.v("setup","ERROR !!!!!!!!");
                }
            }
        } else {

            if (currentModelSelected.equals("0")) {


                if (dontClose==false) {
                    if (getCurrentPage() > 3) {
                        setViewPagesTo(3);
                        setCurrentPage();
                    }
                }
            } else {
                if (currentModelSelected.equals("2")) {
                    if (getCurrentPage() > 1) {
                        setViewPagesTo(1);
                        setCurrentPage();
                    }
                }
            }
        }



        Log.v("setup","onRestart: TourActivity");

    }

   /**
    * Restores the index saved in onPause or onStop. For example, if the pager was at 3 when paused
    * and shows 0 now, it moves back to 3.
    */
   @Override
    public void onResume() {
        super.onResume();


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mViewPager.getCurrentItem()!=currentpage){
                    secureSetCurrentItem(mViewPager,currentpage,true);
                    setCurrentPage();
                }
            }
        });


    }


    /**
     * The page is recorded before the receiver is closed, so onResume can return to it even if a
     * later rewind changes the pager.
     */
    @Override
    public void onPause() {
        super.onPause();
        setCurrentPage();
        boolean dontClose=getDoNotDisconnectAndDoNotChangeScreen();
        if (dontClose==false) {
            closeAll();
            Log.v("setup","- ON PAUSE Close execute-");
        }
        Log.v("setup","- ON PAUSE TOUR ACTIVITY-");
    }

    /**
     * With the flag false, closeAll runs again here after already running in onPause.
     */
    @Override
    public void onStop() {
        super.onStop();
        setCurrentPage();
        boolean dontClose=getDoNotDisconnectAndDoNotChangeScreen();
        if (dontClose==false) {
            closeAll();
            Log.v("setup","- ON STOP Close execute-");
        }
        Log.v("setup","-- ON STOP TOUR ACTIVITY--");
    }

    /**
     * Unregisters the receiver whatever the flag is set to.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        closeAll();
        Log.v("setup","-- ON DESTROY TOUR ACTIVITY--");

    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        Log.v("setup","-- onUserLeaveHint TOUR ACTIVITY-- . User is leaving the app");
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen reaches the resumed
     * state; the other created pages stop at started.
     */
    public class PagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;

        public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance already built in onCreate instead of creating one.
            // FragmentPagerAdapter calls this only for a position that has no fragment in the
            // manager yet. An index outside the list throws.
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

    }




}
