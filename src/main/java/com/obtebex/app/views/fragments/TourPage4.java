/*
 * Runs one step of a device setup tour. It discovers devices over UDP, lists them, and when one is
 * picked it either opens the SetupMini activity or loads the device's first-installation page in a
 * WebView. It then polls the device through the XML helper until the device returns its
 * configuration, saves it, asks the device to restart and counts down before opening HomeActivity.
 * ConnectLoop drives this as a state machine on estBeginIns, posting one step to the UI thread
 * every 500 ms, while timerLoop counts the shared timer down once per second. reload(true) starts
 * the search and both threads; closeAll stops them, releases the helpers and resets every flag,
 * and initAPP recreates what closeAll released.
 */
package com.obtebex.app.views.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miratra.core.SaveAPI;
import com.miratra.core.UDP;
import com.miratra.core.XML;
import com.miratra.core.devices;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.obtebex.app.R;
import com.obtebex.app.utils.Keys;
import com.obtebex.app.adapters.DeviceAdapter;
import com.obtebex.app.components.RecycledViewOnClick;
import com.obtebex.app.models.Devicei;
import com.obtebex.app.views.init.TourActivity;
import com.obtebex.app.views.main.HomeActivity;
import com.obtebex.app.views.main.SetupMini;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class TourPage4 extends Fragment implements View.OnClickListener, AnimationListener {

    /**
     * Seconds, counted by timerLoop, that state TimeOutConnection + 1 waits for the "info" answer
     * before the request is sent again.
     */
    public static final int KTimeToAnswerINFOforNAme = 3;
    /**
     * Seconds the discovery wait in state 2 lasts, counted only while UDP reports it has started.
     */
    public static final int kMAXTimeToFINDGGG = 8;
    /**
     * State number of the restart step, not a duration; the 40-second countdown is set as a
     * literal in that state.
     */
    public static final int KTimeToRebooting = 40;
    /**
     * State number that sends the "info" request, not a time span; TimeOutConnection + 1 is the
     * state that waits for its answer.
     */
    public static final int TimeOutConnection = 20;
    private ViewGroup view;

    private Button noButton, yesButton;

    // Variables y clases para animaciones y feedback
    private boolean loop = false;
    /**
     * Flags for the GIF sequence in onAnimationCompleted: the loop flags record that the first
     * swap has happened and the fin flags that the last GIF is in place, so later completions
     * change nothing; reload and closeAll clear them.
     */
    private boolean loopError = false;
    private boolean finError = false;
    private boolean finDone = false;
    private boolean loopDone = false;

    private TextView searchingText;
    private Button tryagainButton, finishButton;
    private Button cancelButton;
    private RelativeLayout linearInquiry;
    private RelativeLayout lnok, lok, lbottom;
    private LinearLayout linearNoDevices;
    private LinearLayout ltop;
    private boolean bfinishpressed = false;
    private ImageView cerrarBusqueda, updateBusqueda, cerrarWebView;
    private RelativeLayout lBottomMain;
    // -- animation
    private GifImageView gifImageView, gifImageViewRestarting;
    private GifDrawable gifDrawable, gifDrawableRestarting;
    /**
     * Animation mode read by onAnimationCompleted and changeTexts: 0 intro and loop, 1 error, 2
     * done, 3 web page shown, where animation completions are ignored.
     */
    private int TIPO = -1;
    // -- Threads
    private ConnectLoop threadConnLoop = null;
    /**
     * Setup state stepped by ConnectLoop: 0 idle, 1 start search, 2 wait for discovery, 3 wait for
     * a pick, 10 open the device, 20 and 21 request and wait for info, 40 to 42 restart countdown,
     * and -1 after SetupMini starts, which matches no case.
     */
    private int estBeginIns = 0;
    private int bottonPulsado = -1;
    private RecyclerView recycledBusqueda;
    private DeviceAdapter deviceAdapter;
    private RecycledViewOnClick recyledViewOnClick;
    private WebView webView;
    private WebSettings webSettings;
    private LinearLayout contentWebView;
    private devices d = null;
    /**
     * Shared with both worker threads; setting it true ends ConnectLoop and the timerLoop thread.
     */
    volatile boolean exit = false;
    /**
     * Seconds remaining for the current wait; the timer thread lowers it by one per second and
     * stops at zero, while the loop states set and test it.
     */
    volatile int timer = 0;
    private UDP udp;
    private SaveAPI deviceList;
    private XML xml;
    private PowerManager pm;
    private PowerManager.WakeLock wl;
    private static final String TAG = "WebActivity";

    /**
     * Address, UDI and model of the chosen device, set by a list click or setStatus and cleared by
     * state 0; model "2" selects the SetupMini path.
     */
    private String sLocalIP = "";
    private String sLocalUDI = "";
    private String sLocalModel = "0";
    /**
     * Lets the loading dialog appear only once per initAPP cycle, so a page that navigates several
     * times does not reopen it.
     */
    private boolean disableLoadingWebDialog = false;

    private RelativeLayout restartingLayout;
    private TextView textRestarting;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The views below must exist before prepareInquiry and prepareWeb run, because both look
        // up children of this root.
        view = (ViewGroup) inflater.inflate(R.layout.activity_connection, container, false);

        lBottomMain = view.findViewById(R.id.lbottom_main);
        lBottomMain.setVisibility(View.GONE);

        cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);

        yesButton = view.findViewById(R.id.yes_button);
        yesButton.setOnClickListener(this);

        noButton = view.findViewById(R.id.no_button);
        noButton.setOnClickListener(this);

        ltop = view.findViewById(R.id.ltop);
        lbottom = view.findViewById(R.id.lbottom);
        lok = view.findViewById(R.id.lbottom_ok);
        lnok = view.findViewById(R.id.lbottom_nok);

        tryagainButton = view.findViewById(R.id.cancel_button_nok);
        finishButton = view.findViewById(R.id.cancel_button_ok);

        tryagainButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);

        restartingLayout = view.findViewById(R.id.restarting_layout);
        restartingLayout.setVisibility(View.GONE);
        textRestarting = view.findViewById(R.id.text_restarting);
        textRestarting.setText(getString(R.string.restarting_device));
        gifImageViewRestarting = view.findViewById(R.id.anim_gif_restarting);
        gifImageViewRestarting.setImageResource(R.mipmap.anim_init_loop_small);
        // The restart GIF is loaded now but started only in state KTimeToRebooting.
        gifDrawableRestarting = (GifDrawable) gifImageViewRestarting.getDrawable();

        // Intro mode, so the first animation completion swaps in the looping connection GIF.
        TIPO = 0;
        ltop.setVisibility(View.INVISIBLE);

        // No search is started here; estBeginIns is 0 and the loop thread does not run until
        // reload is called.
        prepareInquiry();
        prepareWeb();

        estBeginIns = 0;
        exit = false;
        timer = 0;
        initAPP();

        return view;
    }

    /**
     * Creates the UDP and XML helpers only if closeAll has not left them, restarts XML, takes a
     * partial wake lock and gets the saved-device store. It runs from onCreateView, reload and
     * onResume, so each step must be safe to repeat.
     */
    private void initAPP() {
        Log.v("setup", "-----------INIT TOUR4-------------");
        if (udp == null)
            udp = new UDP(getActivity());
        if (xml == null)
            xml = XML.createXML(getActivity());
        // Called on each run, whether the helper was just created or already existed.
        xml.startXML();

        // pm and wl are created together and are both set to null by closeAll, so this block
        // builds a new lock after each close.
        if (pm == null) {
            pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
        }
        if (wl != null) {
            // The lock times out after ten minutes even if closeAll never releases it; acquiring
            // only when it is not held avoids stacking timed acquisitions on repeat calls.
            if (!wl.isHeld())
                wl.acquire(10 * 60 * 1000L /*10 minutos*/);
        }

        // A fresh store is fetched and initialised on each call; states 21 and later add the
        // configured device to it.
        deviceList = SaveAPI.createSaveAPI();
        deviceList.initSaveAPI(requireActivity());
        // Lets onPageStarted show the loading dialog once more for the next page load.
        disableLoadingWebDialog = false;

        ((TourActivity) requireActivity()).setDoNotDisconnectAndDoNotChangeScreen(false);

        // Cleared here as well as in closeAll, so a finish press from an earlier run does not
        // carry over.
        bfinishpressed = false;
    }


    /*
     *   WEBVIEW
     */
    private void prepareWeb() {
        // Hidden until state 10 loads the device page; the close icon returns to tour page 2.
        cerrarWebView = view.findViewById(R.id.cerrar_webview);
        cerrarWebView.setOnClickListener(this);
        contentWebView = view.findViewById(R.id.content_webview);
        contentWebView.setVisibility(View.GONE);
        webView = view.findViewById(R.id.webview_conn);
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        webSettings = webView.getSettings();
        // JavaScript and file access are on because the device page is an interactive form that
        // can ask for images through ChromeClient.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webView.setWebViewClient(new Client());
        webView.setWebChromeClient(new ChromeClient());
        // Several settings and clears below repeat earlier calls; the last value set wins.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Posts a blank-page load so the view opens empty rather than showing an earlier page.
        clearWebView();
    }

    /**
     * Wires the discovery panel: refresh and close icons, a vertical device list and the handler
     * for a picked device.
     */
    private void prepareInquiry() {
        searchingText = (TextView) view.findViewById(R.id.searching_text_conn);

        updateBusqueda = (ImageView) view.findViewById(R.id.update_inquiry_conn);
        updateBusqueda.setOnClickListener(this);
        cerrarBusqueda = (ImageView) view.findViewById(R.id.cerrar_inquiry_conn);
        cerrarBusqueda.setOnClickListener(this);
        recycledBusqueda = (RecyclerView) view.findViewById(R.id.lista_inquiry_conn);
        LinearLayoutManager lManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recycledBusqueda.setLayoutManager(lManager);

        // One listener is shared by every adapter built in reload and showTableDeviceDiscovered.
        recyledViewOnClick = new RecycledViewOnClick() {
            @Override
            public void onClick(View v, Devicei dev) {
                sLocalIP = dev.getAddress();
                sLocalModel = dev.getModel();
                sLocalUDI = dev.getUdi();
                // State 10 makes the next loop tick open the chosen device, either SetupMini or
                // the web page.
                estBeginIns = 10;

                linearNoDevices.setVisibility(View.GONE);
                disableLoadingWebDialog = false;
            }
        };

        linearInquiry = view.findViewById(R.id.linear_inquiry_conn);

        linearNoDevices = (LinearLayout) view.findViewById(R.id.linear_no_devices_conn);

        // hide all
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both panels start hidden; reload shows the search panel.
                linearInquiry.setVisibility(View.GONE);
                linearNoDevices.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Hides the search panel, shows the bottom area and starts the connection GIF; this fragment
     * listens for its completions.
     */
    private void launchAnimation() {
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                linearInquiry.setVisibility(View.GONE);
                lBottomMain.setVisibility(View.VISIBLE);
            }
        });

        // Lookup and drawable swap run on the calling thread, after the UI update is only posted.
        gifImageView = view.findViewById(R.id.anim_gif);
        gifImageView.setImageResource(R.mipmap.anim_conn_small);
        gifDrawable = (GifDrawable) gifImageView.getDrawable();
        // Registering here makes onAnimationCompleted receive the end of each GIF pass.
        gifDrawable.addAnimationListener(this);
        gifDrawable.start();
    }

    /*
     *   Listeners
     */
    @Override
    public void onClick(View v) {
        // Yes and No only set the mode; the next GIF completion plays the matching done or error
        // sequence.
        if (v == noButton) {
            TIPO = 1;
        } else if (v == yesButton) {
            TIPO = 2;
        } else if (v == this.tryagainButton) {
            // Try again, cancel and close search all stop everything and return the pager to page
            // 2.
            this.closeAll();
            ((TourActivity) requireActivity()).setViewPagesTo(2);

        } else if (v == this.finishButton) {
            bfinishpressed = true;
        } else if (v == cancelButton) {
            this.closeAll();
            ((TourActivity) requireActivity()).setViewPagesTo(2);
        } else if (v == this.cerrarBusqueda) {
            this.closeAll();
            ((TourActivity) requireActivity()).setViewPagesTo(2);
        } else if (v == this.cerrarWebView) {
            // Unlike the other exits, closing the web page also restores the top bar hidden in
            // state 10.
            this.closeAll();
            ((TourActivity) requireActivity()).showTop();
            ((TourActivity) requireActivity()).setViewPagesTo(2);
        } else if (v == this.updateBusqueda) {
            // Restarts discovery from state 1 without creating a second loop thread.
            this.reload(true);
        }
    }

    @Override
    public void onAnimationCompleted(int loopNumber) {
        // Called at the end of each GIF pass, and chains the next GIF by mode.
        switch (TIPO) {
            case 0:    // INI
                // Only the first completion in mode 0 swaps to the looping GIF; later completions
                // of that loop change nothing.
                if (!loop) {
                    gifDrawable.stop();
                    loop = true;
                    gifImageView.setImageResource(R.mipmap.anim_conn_loop_small);
                    gifDrawable = (GifDrawable) gifImageView.getDrawable();
                    gifDrawable.addAnimationListener(this);
                    gifDrawable.start();
                }
                break;
            case 1:    // ERROR
                if (!finError) {
                    // First completion after Yes or No plays the one-shot error GIF; the
                    // completion after that installs the looping error GIF and reveals the error
                    // panel.
                    if (!loopError) {
                        gifDrawable.stop();
                        loopError = true;
                        gifImageView.setImageResource(R.mipmap.anim_conn_error_small);
                        gifDrawable = (GifDrawable) gifImageView.getDrawable();
                        gifDrawable.addAnimationListener(this);
                        gifDrawable.start();
                    } else {    // deberia ser el ultimo frame
                        // The one-shot GIF has ended, so the looping version replaces it and
                        // finError stops further swaps.
                        gifDrawable.stop();
                        gifImageView.setImageResource(R.mipmap.anim_conn_loop_error_small);
                        gifDrawable = (GifDrawable) gifImageView.getDrawable();
                        gifDrawable.addAnimationListener(this);
                        gifDrawable.start();

                        finError = true;
                        changeTexts();
                    }
                }
                break;
            case 2:    // DONE
                if (!finDone) {
                    if (!loopDone) {
                        gifDrawable.stop();
                        loopDone = true;
                        gifImageView.setImageResource(R.mipmap.anim_conn_done_small);
                        gifDrawable = (GifDrawable) gifImageView.getDrawable();
                        gifDrawable.addAnimationListener(this);
                        gifDrawable.start();
                    } else {    // deberia ser el ultimo frame
                        gifDrawable.stop();
                        gifImageView.setImageResource(R.mipmap.anim_conn_loop_done_small);
                        gifDrawable = (GifDrawable) gifImageView.getDrawable();
                        gifDrawable.addAnimationListener(this);
                        gifDrawable.start();

                        finDone = true;
                        changeTexts();
                    }
                }
                break;
            // While the web page shows, completions are ignored so the GIF does not cover the
            // page.
            case 3:    // webview

                break;
            default:
                break;
        }
    }

    private void changeTexts() {
        // Swaps the bottom area for the result panel; INVISIBLE keeps the bottom area's space in
        // the layout.
        switch (TIPO) {
            case 1:    // ERROR
                lbottom.setVisibility(View.INVISIBLE);
                lnok.setVisibility(View.VISIBLE);
                lok.setVisibility(View.GONE);
                break;

            case 2:    // DONE
                lbottom.setVisibility(View.INVISIBLE);
                lok.setVisibility(View.GONE);
                lok.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * Starts or restarts discovery on the UI thread: resets the animation flags, clears the list,
     * shows the spinning search panel, starts the loop and timer threads if none run, and
     * recreates the helpers through initAPP.
     */
    public void reload(boolean bbutton) {
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v("setup", "----tour4 reload called----");
                contentWebView.setVisibility(View.GONE);
                lbottom.setVisibility(View.VISIBLE);
                lnok.setVisibility(View.GONE);
                lok.setVisibility(View.GONE);

                // Same reset as closeAll, so a repeated search replays the intro animation
                // sequence.
                TIPO = 0;
                loop = false;
                loopError = false;
                finError = false;
                finDone = false;
                loopDone = false;

                // An empty adapter clears results from an earlier search until
                // showTableDeviceDiscovered fills a new one.
                ArrayList<Devicei> data = new ArrayList<>();
                deviceAdapter = new DeviceAdapter(data, recyledViewOnClick);
                recycledBusqueda.setAdapter(deviceAdapter);
                searchingText.setText(getString(R.string.searching));
                linearNoDevices.setVisibility(View.GONE);
                recycledBusqueda.setVisibility(View.GONE);
                animateSearchImage();
                linearInquiry.setVisibility(View.VISIBLE);
                // With false the state is kept, so a call with false alone does not start a new
                // search.
                if (bbutton)
                    estBeginIns = 1;

                exit = false;

                // Both threads are started together, and only when no loop exists, so repeated
                // reload calls do not add timer threads.
                if (threadConnLoop == null) {
                    threadConnLoop = new ConnectLoop();
                    threadConnLoop.start();
                    timerLoop();
                }
                // Recreates UDP, XML and the wake lock in case closeAll released them.
                initAPP();
            }
        });


    }

    /**
     * Selects a device from outside, with the same effect as a list click: the next loop tick in
     * state 10 opens it.
     */
    public void setStatus(String ip, String model, String udi) {
        estBeginIns = 10;
        sLocalIP = ip;
        sLocalModel = model;
        sLocalUDI = udi;

        // Guarded because this may run before onCreateView has set the view fields.
        if (linearNoDevices != null)
            linearNoDevices.setVisibility(View.GONE);

        disableLoadingWebDialog = false;
    }

    /**
     * Posted to the WebView so the blank load and clears run on its thread even when called from
     * elsewhere.
     */
    public void clearWebView() {
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("about:blank");
                    webView.clearHistory();
                    webView.clearCache(true);
                }
            });
        }
    }

    /*
     *   THREAD para controlar la animacion y la busqueda
     */
    private class ConnectLoop extends Thread {
        /**
         * Each tick posts one state step to the UI thread and then sleeps 500 ms, so states
         * advance at most twice a second; interrupt wakes the sleep and exit ends the loop.
         */
        public void run() {
            while (!exit) {
                // When the fragment is detached there is nowhere to post, so the loop stops by
                // setting exit, which also ends the timer thread.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.v("setup", "Connection loop running. Est:" + estBeginIns);
                            // Runs on the UI thread, so view changes below are allowed; timer is
                            // read here while the timer thread changes it.
                            switch (estBeginIns) {
                                case 0:        // reset of the selected device

                                    // Idle state: keeps the selection empty so state 10 cannot
                                    // start with stale values.
                                    sLocalIP = "";
                                    sLocalModel = "0";
                                    sLocalUDI = "";

                                    break;
                                case 1:        // Iniciamos busqueda

                                    // Loads eight seconds of discovery wait, then waits in state
                                    // 2.
                                    timer = kMAXTimeToFINDGGG;
                                    estBeginIns = 2;
                                    break;

                                case 2:        // esperamos resultado

                                    if (udp != null) {
                                        // Holds the wait at its full length until UDP has started,
                                        // so the countdown runs only while discovery is active.
                                        if (!udp.isStarted())
                                            timer = kMAXTimeToFINDGGG;

                                        // After about eight active seconds the state moves to 3
                                        // and the results list is shown.
                                        if (timer == 0) {
                                            estBeginIns++;
                                            // show table devices
                                            showTableDeviceDiscovered();

                                        }
                                    }
                                    break;

                                // Idle until a list click or setStatus sets state 10.
                                case 3:        //    check what have been clicked

                                    break;

                                case 10:    //    abrir web

                                    // Model "2" is set up in the SetupMini activity with the
                                    // device address, fixed login values, UDI and IP; every other
                                    // model uses the device web page.
                                    if (sLocalModel.equals("2")) {
                                        //iniciamos el miniSetup
                                        contentWebView.setVisibility(View.INVISIBLE);
                                        ((TourActivity) getActivity()).hideTop();
                                        Intent intent = new Intent(getActivity(), SetupMini.class);
                                        intent.putExtra("address", "http://" + sLocalIP);
                                        intent.putExtra("login", "admin");
                                        intent.putExtra("pass", "admin");
                                        intent.putExtra("model", "2");
                                        intent.putExtra("UDI", sLocalUDI);
                                        intent.putExtra("IP", sLocalIP);
                                        startActivity(intent);

                                        // -1 matches no case, so the loop keeps ticking without
                                        // further action.
                                        estBeginIns = -1;
                                    } else {
                                        // lanzamos webview
                                        TIPO = 3;
                                        // Mode 3 is set before showing the page, so GIF
                                        // completions no longer change the view.
                                        contentWebView.setVisibility(View.VISIBLE);

                                        ((TourActivity) getActivity()).hideTop();

                                        webView.clearCache(true);

                                        Log.v("setup", "Starting HTTP request to http://" + sLocalIP + "/first_installation.php?origen=APP");

                                        // Loads the device's first-installation page over plain
                                        // HTTP at the chosen IP.
                                        webView.loadUrl("http://" + sLocalIP + "/first_installation.php?origen=APP");

                                        // The next tick starts asking the device for its
                                        // configuration while the user works in the page.
                                        estBeginIns = TimeOutConnection;
                                    }
                                    break;

                                // Sends the "info" request with fixed credentials and gives it
                                // three seconds before a retry.
                                case TimeOutConnection: // Time to conecction
                                    //intentamos obtener el nombre del GGG
                                    xml.setCurrentLogin("admin");
                                    xml.setCurrentPass("admin");

                                    xml.getFastFirstInstallFromGGG(sLocalIP, "info");
                                    timer = KTimeToAnswerINFOforNAme;

                                    estBeginIns = TimeOutConnection + 1;
                                    break;

                                // Polls the answer on each 500 ms tick; once three seconds pass
                                // without success the request is sent again, and this repeats
                                // until the device answers.
                                case TimeOutConnection + 1: // Esperamos respuesta
                                    // obtenemos respuesta del GGG
                                    Map<String, String> _mapaData = xml.getAnswerFastFirstInstallFromGGG();
                                    boolean bSuccess = false;

                                    // The answer map must hold "error" and "onlyhomekit"; a
                                    // positive "error" value counts as success here.
                                    int error = Integer.parseInt(_mapaData.get("error"));

                                    // Example: error "1" with onlyhomekit "no" succeeds, while
                                    // error "0" or onlyhomekit "yes" keeps waiting.
                                    if (error > 0 && _mapaData.get("onlyhomekit").equals("no")) {
                                        bSuccess = true;
                                    }

                                    if (bSuccess) {
                                        // Si hay exito, el GGG nos ha devuelto informacion de configuracion.
                                        d = new devices();
                                        // Name, address, login and password come from the device's
                                        // answer; the model is the one picked from the list.
                                        d.gggName = _mapaData.get("name");
                                        d.gggID = _mapaData.get("address");
                                        d.gggLog = _mapaData.get("login");
                                        d.gggPass = _mapaData.get("pass");
                                        d.gggModel = sLocalModel;

                                        // Saved before the restart request, so the device is
                                        // stored even if the restart answer never arrives.
                                        deviceList.addNewDevice(d);

                                        // Mandamos reiniciar
                                        xml.setCurrentLogin("admin");
                                        xml.setCurrentPass("admin");
                                        // Sends the restart command; its answer is not read.
                                        xml.getFastFirstInstallFromGGG(sLocalIP, "restart");

                                        estBeginIns = KTimeToRebooting;
                                    } else {

                                        // Success resets nothing else, so only the expiry of the
                                        // three-second wait leads back to a new request.
                                        if (timer == 0)
                                            estBeginIns = TimeOutConnection;    // Time to conection but nok
                                    }
                                    break;

                                // Shows the restart panel, plays its GIF up to 100 loops, closes
                                // the Wi-Fi connections and starts a 40-second countdown.
                                case KTimeToRebooting: // Time to rebooting
                                {
                                    restartingLayout.setVisibility(View.VISIBLE);
                                    gifDrawableRestarting.setLoopCount(100);
                                    gifDrawableRestarting.start();

                                    ((TourActivity) getActivity()).closeWifiConnections();

                                    timer = 40;
                                    estBeginIns++;
                                }
                                break;
                                case KTimeToRebooting + 1: { // Esperamos rebooting
                                    // Example: with timer at 37 the label reads the restarting
                                    // text followed by " 37s".
                                    String sBack = " " + timer + "s";

                                    textRestarting.setText(getString(R.string.restarting_device) + sBack);

                                    // Uses <= so the move to HomeActivity also happens if the
                                    // timer is already zero.
                                    if (timer <= 0) {
                                        Intent intent = new Intent(getActivity(), HomeActivity.class);
                                        // NEW_TASK with CLEAR_TASK starts HomeActivity in a fresh
                                        // task, removing the tour from the back stack.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        requireActivity().startActivity(intent);
                                        requireActivity().overridePendingTransition(R.anim.left_in, R.anim.left_out);
                                        // Moving to state 42 before finishing stops later ticks
                                        // from starting HomeActivity again.
                                        estBeginIns++;
                                        ((TourActivity) getActivity()).dofinish();
                                    }
                                }
                                break;
                                // Final state; the loop keeps ticking until closeAll or detachment
                                // sets exit.
                                case KTimeToRebooting + 2:
                                    // do nothing
                                    break;
                            }
                        }
                    });                        // --------------- end UI-thread

                    // An interrupt from closeAll ends the sleep early; the next check of exit then
                    // ends the loop.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }

                } else {
                    // Only reached when the fragment is detached while the loop runs.
                    exit = true;
                    Log.v("setup", "Esto no tendria que pasar");
                }
            }
            // Logged once the loop has stopped.
            Log.v("setup", "Exit ConnectionLoop tour 4, exit:" + exit);
        }
    }

    /*
     *   WEB
     */
    public class Client extends WebViewClient {
        /**
         * mailto links go to an outside app; all other links load in this same WebView, and
         * returning true means the WebView does not handle them itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url.contains("mailto:")) {
                view.getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // requireActivity throws when the fragment is detached; the catch ignores that case so
            // no dialog is shown.
            try {
                // Shows the dialog only for pages whose URL contains Keys.AP_ADDRESS, and only
                // while the tour shows page 4.
                if (url.contains(Keys.AP_ADDRESS)) {
                    if (((TourActivity) requireActivity()).getCurrentPage() == 4) {
                        // Once shown, the flag holds until initAPP clears it, so later navigations
                        // in the same cycle load without the dialog.
                        if (!disableLoadingWebDialog) {
                            WaitDialog.show(getResources().getString(R.string.loading));
                            disableLoadingWebDialog = true;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Dismissed on each page finish and on each load error, whether or not this cycle
            // showed it.
            WaitDialog.dismiss();
            Log.v("setup", "Dialog dissmiss t4 1");
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            WaitDialog.dismiss();
            Log.v("setup", "Dialog dissmiss t4 2");
        }
    }

    public class ChromeClient extends WebChromeClient {
        /**
         * Answers the page's file input with a chooser offering the gallery and, if a camera app
         * exists, a photo saved to a new file; the result comes back through onActivityResult.
         */
        @Override
        public boolean onShowFileChooser(
                WebView webView,
                ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            ((TourActivity) getActivity()).setDoNotDisconnectAndDoNotChangeScreen(true);

            // A pending callback is answered with null first, because each WebView file request
            // must get exactly one answer.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            // Kept until onActivityResult answers it and sets it back to null.
            mFilePathCallback = filePathCallback;

            // The camera option is offered only when some app can take a picture.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    // Returns null on any failure, and fileUri is set only on success.
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (Exception ex) {
                    // Error occurred while creating the File
                    Log.e(TAG, "Unable to create Image File", ex);
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The file: path is what onActivityResult returns when the camera result has
                    // no data.
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(getActivity(),
                                    getActivity().getPackageName() + ".provider",
                                    photoFile));
                } else {
                    // Without a file to write into, the camera option is dropped and only the
                    // gallery remains.
                    takePictureIntent = null;
                }
            }


            // The gallery picker is the chooser's main choice, limited to images.
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            // The camera intent is added as an extra initial choice in the same chooser.
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            // Request code 1 routes the result to the file-callback branch of onActivityResult;
            // returning true tells the WebView a result will come.
            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
            return true;

        }
    }

    /**
     * Methods meant to be called from page JavaScript: a short toast and a photo picker.
     */
    class MyJavascriptInterface {

        Context mContext;

        MyJavascriptInterface(Context c) {
            mContext = c;
        }

        /**
         * Shows the page's text as a short toast in the stored context.
         */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public String choosePhoto() {
            // Starts a picker with request code 9 and returns "test" at once, before any choice;
            // code 9 reaches onActivityResult's fallback branch, which answers a pending file
            // callback with null.
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            TourPage4.this.startActivityForResult(i, 9);
            return "test";
        }

    }

    /* Stuff for animations and buttons */
    public void closeAll() {
        // Stops the worker threads, resets the views on the UI thread, releases the UDP and XML
        // helpers and the wake lock, and returns every state field to its start value.
        Log.v("setup", "TOUR4 close all called");
        // Set first so both worker threads stop at their next check, even if a later step throws.
        exit = true;

        // Posting fails when the fragment is detached; the catch skips the view reset in that
        // case.
        try {
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    lBottomMain.setVisibility(View.GONE);


                    contentWebView.setVisibility(View.GONE);
                    if (gifDrawable != null) {
                        gifDrawable.stop();
                        gifDrawable.removeAnimationListener(TourPage4.this);
                        gifImageView.setImageResource(0);
                    }
                    lbottom.setVisibility(View.VISIBLE);
                    lnok.setVisibility(View.GONE);
                    lok.setVisibility(View.GONE);

                    ((TourActivity) requireActivity()).showTop();

                    if (linearNoDevices != null)
                        linearNoDevices.setVisibility(View.GONE);

                    if (linearInquiry != null)
                        linearInquiry.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
        }

        // Interrupt wakes the 500 ms sleep; nulling the field lets reload start a new loop.
        try {
            if (threadConnLoop != null) {
                Log.v("setup", "cancelling threadConnLoop");
                threadConnLoop.interrupt();
                threadConnLoop = null;
            }
        } catch (Exception e) {
        }

        // Both helpers are stopped and nulled so initAPP builds or restarts them on the next run.
        if (xml != null) {
            xml.stopXML();
            xml = null;
        }
        if (udp != null) {
            udp.stop();
            udp = null;
        }

        // Returns to the start state: intro animation mode, idle state 0 and no pending countdown.
        TIPO = 0;
        loop = false;
        loopError = false;
        finError = false;
        finDone = false;
        loopDone = false;
        bfinishpressed = false;
        estBeginIns = 0;
        timer = 0;
        // Releases the lock only if held, then drops it and the PowerManager so initAPP creates a
        // new lock.
        if (wl != null) {
            if (wl.isHeld())
                wl.release();
            wl = null;
        }
        if (pm != null) {
            pm = null;
        }

        // Leaves the WebView on a blank page so the next visit does not show the device page.
        clearWebView();
    }    // all closed


    /**
     * Spins the refresh icon around its centre, one turn every two seconds, until
     * showTableDeviceDiscovered clears it.
     */
    private void animateSearchImage() {
        // From 350 to 0 degrees, so the icon turns counter-clockwise.
        RotateAnimation rotate = new RotateAnimation(350, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(2000);
        this.updateBusqueda.startAnimation(rotate);
    }

    /**
     * Called from state 2 when discovery ends; fills the list from UDP results or shows the
     * no-devices panel, then stops the spinner and resets the title.
     */
    private void showTableDeviceDiscovered() {
        ArrayList<Devicei> data = new ArrayList<>();

        // With no UDP helper the search is reported as finding nothing.
        if (udp == null) {
            linearNoDevices.setVisibility(View.VISIBLE);
            recycledBusqueda.setVisibility(View.GONE);
            this.updateBusqueda.setAnimation(null);
            linearInquiry.setVisibility(View.VISIBLE);
            searchingText.setText(getString(R.string.app_name));
            return;
        }

        // Zero detections show the no-devices panel; otherwise each index becomes one list row.
        if (udp.getNumberOfGGGDetected() == 0) {
            linearNoDevices.setVisibility(View.VISIBLE);
            recycledBusqueda.setVisibility(View.GONE);
        } else {
            for (int i = 0; i < udp.getNumberOfGGGDetected(); ++i) {
                udp.getGGGName(i);
                udp.getGGGIP(i);
                udp.getGGGID(i);
                udp.getGGGModel(i);

                // Each row holds the name, IP, ID and model at that index, in the order the
                // Devicei constructor receives them.
                data.add(new Devicei(udp.getGGGName(i), udp.getGGGIP(i), udp.getGGGID(i), udp.getGGGModel(i)));
            }

            deviceAdapter = new DeviceAdapter(data, recyledViewOnClick);
            recycledBusqueda.setAdapter(deviceAdapter);

            linearNoDevices.setVisibility(View.GONE);
            linearInquiry.setVisibility(View.VISIBLE);
            recycledBusqueda.setVisibility(View.VISIBLE);
        }

        // Clearing the animation stops the refresh icon's spin.
        this.updateBusqueda.setAnimation(null);
        searchingText.setText(getString(R.string.app_name));
    }

    /**
     * Starts a thread that lowers timer once per second while exit is false; reload starts it
     * together with ConnectLoop.
     */
    private void timerLoop() {
        Thread threadTimer = new Thread() {
            public void run() {
                while (!exit) {
                    // The floor at zero lets states test timer == 0 without it going negative.
                    if (timer > 0)
                        timer--;

                    Log.v("setup", " Tour page 4 timer --");

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        };
        threadTimer.start();
    }


    /**
     * @param requestCode int
     * @param resultCode  int
     * @param data        Intent
     */

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check that the response is a good one
        if (requestCode == INPUT_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Stays null when neither a camera path nor any data is present, and is still passed
            // to the callback.
            Uri[] results = null;
            // A camera shot written to EXTRA_OUTPUT returns no data, so the stored camera path is
            // the result.
            if (data == null || data.getData() == null) {
                // If there is not data, then we may have taken a photo
                if (mCameraPhotoPath != null) {
                    results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                }
            } else {
                // A gallery pick supplies a URI string; without one, the FileProvider URI of the
                // created image file is used.
                String dataString = data.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};

                } else {
                    results = new Uri[]{fileUri};
                }
            }
            // Answers the WebView file request once and clears it so another request can start.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
            return;
        }
        // Cancelled picks and other request codes answer a pending callback with null, so the page
        // can ask again.
        if (mFilePathCallback == null) {
            return;
        }
        mFilePathCallback.onReceiveValue(null);
        mFilePathCallback = null;
    }

    /**
     * Request code for the file chooser; onActivityResult matches it.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    private ValueCallback<Uri[]> mFilePathCallback;
    private String mCameraPhotoPath;
    private ValueCallback<Uri> mUploadMessage;
    private Uri fileUri;

    /**
     * Creates an empty .jpg in the app's pictures folder named "JPEG_" plus a yyyyMMdd_HHmmss
     * timestamp, with a random part from createTempFile, and keeps its FileProvider URI in
     * fileUri; on any failure it returns null.
     */
    @SuppressLint("SimpleDateFormat")
    public File createImageFile() {
        try {
            // Create an image file name
            String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
            File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
            fileUri =
                    FileProvider.getUriForFile(
                            getActivity(),
                            getActivity().getPackageName() + ".provider",
                            imageFile);
            return imageFile;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates a temp .jpg with the prefix and a timestamp in the shared public pictures folder;
     * failures are thrown rather than returned as null.
     */
    @SuppressLint("SimpleDateFormat")
    public File createImage() throws IOException {
        String prefix = "obtebex_";
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return File.createTempFile(prefix + timeStamp + "_", ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("setup", "+ ON RESUME +");
        // Recreates the helpers and wake lock after closeAll, and clears the stay-connected flag
        // that onShowFileChooser set before leaving for the picker.
        initAPP();
        ((TourActivity) requireActivity()).setDoNotDisconnectAndDoNotChangeScreen(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v("setup", "-- ON STOP --");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("setup", "- ON DESTROY -");
        // Stops the threads and releases the helpers and wake lock when the fragment is destroyed.
        this.closeAll();
    }

}
