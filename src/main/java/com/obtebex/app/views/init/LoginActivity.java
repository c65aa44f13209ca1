/*
 * Implements a login screen that adds a device to the saved list from a UDI, a login and a
 * password, with an optional UDP search that fills the UDI field. Two background threads drive it.
 * One counts the shared timer down once per second. ConnLoop posts a step to the UI thread every
 * 100 ms, and that step advances a state machine kept in estAdd while estAddGIF picks the
 * animation shown. A connection sends a fast-info request through XML, polls for the answer, saves
 * the device through SaveAPI on success and finishes with result 100. closeAll stops both threads,
 * UDP and XML, and onDestroy calls it so every exit path cleans up.
 */
package com.obtebex.app.views.init;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miratra.core.SaveAPI;
import com.miratra.core.UDP;
import com.miratra.core.XML;
import com.miratra.core.devices;
import com.google.android.material.textfield.TextInputLayout;
import com.obtebex.app.R;
import com.obtebex.app.adapters.DeviceAdapter;
import com.obtebex.app.components.RecycledViewOnClick;
import com.obtebex.app.models.Devicei;
import com.obtebex.app.utils.Utils;

import java.util.ArrayList;
import java.util.Map;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Acts as the click listener for its own buttons and as the listener for completed GIF animation
 * loops.
 */
public class LoginActivity extends Activity implements View.OnClickListener,  AnimationListener {

    /**
     * Length of the discovery countdown. State 1 loads it into timer, and the timer thread counts
     * it down.
     */
    public static final int kMAXTimeToFINDGGG = 8; // en segundos
    public static final int kMAXTimeToRestartGGG = 95*1000;

    /**
     * Not read by the methods shown. The search paths build local lists for the adapter instead.
     */
    private ArrayList<Devicei> devices = new ArrayList<>();

    private UDP udp;
    private SaveAPI deviceList;
    private devices d = null;
    private XML xml;
    /**
     * Reset to 0 by showWelcome.
     */
    private int estBeginIns = 0;
    private int bottonPulsado = -1;
    private String IPselected = "";
    private PowerManager pm;
    private PowerManager.WakeLock wl;
    private int estAdd = 0; // 0: idle -- 1: start search -- 2: searching -- 3: devices shown -- 10: connecting -- 20: waiting for answer
    /**
     * Animation state, using the same constants as estAdd. showGIFs reads it on every loop tick
     * and usually sets it back to 0 once it has acted.
     */
    private int estAddGIF = 0;


    private TextView doneButton;
    private ImageView buscarImage, updateBusqueda, cerrarBusqueda, flechaCloseButton;
    /**
     * Shared stop flag for the timer thread and ConnLoop. Only closeAll sets it to true.
     */
    private volatile boolean exit = false;
    private RelativeLayout linearInquiry, lbottomConnection;
    private LinearLayout linearNoDevices;
    private TextInputLayout udiWrapper, emailWrapper, passWrapper;
    private TextView searchingText, tituloTextConnection, descripcionTextConnection;
    private WebView webView;
    private RecyclerView recycledBusqueda;
    private RecycledViewOnClick recyledViewOnClick;
    private DeviceAdapter deviceAdapter;
    private Context context;
    private Button cancelButtonConnection;
    /**
     * Captured when Done is pressed. sUDI has its spaces removed later, in state
     * INIT_WITH_NO_MODEL.
     */
    private String sUDI = "", sLogin="", sPassword="", lastErrorConnection;
    private View formConnection;
    /**
     * Seconds left in the current wait. The timer thread decrements it, and UI-thread steps set
     * it. Volatile so each thread sees the other's writes.
     */
    private volatile int timer = 0;
    /**
     * Null means no loop is running. closeLoop and closeAll interrupt the thread and null this
     * field.
     */
    private ConnLoop threadConnLoop = null;
    private GifDrawable gifDrawableConnection ;
    private GifImageView gifImageViewConnection ;
    /**
     * Set by onAnimationCompleted and read by the follow-up (_n1) animation states, so the second
     * animation starts only after the first reports a completed loop.
     */
    private Boolean gifFinish = false;
    /**
     * State values shared by estAdd and estAddGIF. A value ending in _n1 is the follow-up state
     * that waits for the first animation to finish.
     */
    private final int DONE_SOMWI_n1 = 31, DONE_OBTEBEX_n1 = 41, DONE_SOMWI = 30, DONE_OBTEBEX = 40, ERROR = 20, INIT_WITH_NO_MODEL = 10, K_MAX_CONNECTING = 15;

    @Override
    public void onCreate(Bundle b){
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        recycledBusqueda = (RecyclerView) findViewById(R.id.lista_inquiry_login);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false);

        recycledBusqueda.setLayoutManager(layoutManager);

        // Tapping a found device copies its UDI into the form, returns to idle and closes the
        // search panel.
        recyledViewOnClick = new RecycledViewOnClick() {
            @Override
            public void onClick(View v, Devicei d) {
                udiWrapper.getEditText().setText(d.getUdi());
                estAdd = 0;
                estAddGIF = estAdd;
                linearInquiry.setVisibility(View.GONE);
                linearNoDevices.setVisibility(LinearLayout.GONE);
            }
        };
        linearInquiry = (RelativeLayout) findViewById(R.id.linear_inquiry_login);
        linearNoDevices = (LinearLayout) findViewById(R.id.linear_no_devices_login);
        linearInquiry.setVisibility(View.GONE);
        linearNoDevices.setVisibility(LinearLayout.GONE);

        udiWrapper = (TextInputLayout) findViewById(R.id.login_udi_wrapper);
        emailWrapper = (TextInputLayout) findViewById(R.id.login_email_wrapper);
        passWrapper = (TextInputLayout) findViewById(R.id.login_passwd_wrapper);
        searchingText = (TextView) findViewById(R.id.searching_text_login);
        buscarImage = (ImageView) findViewById(R.id.search_image);
        updateBusqueda = (ImageView) findViewById(R.id.update_inquiry_login);
        updateBusqueda.setOnClickListener(this);
        cerrarBusqueda = (ImageView) findViewById(R.id.cerrar_inquiry_login);
        cerrarBusqueda.setOnClickListener(this);
        flechaCloseButton = (ImageView) findViewById(R.id.flecha_close);
        doneButton = (TextView) findViewById(R.id.login_done_button);
        gifImageViewConnection = (GifImageView) findViewById(R.id.anim_gif);
        doneButton.setOnClickListener(this);
        flechaCloseButton.setOnClickListener(this);
        buscarImage.setOnClickListener(this);


        // Assigned here, so it is still null at the earlier LinearLayoutManager construction.
        context = this;
        initConnectionView();



        if (xml == null) {
            xml = XML.createXML(this);
        }
        // The XML instance is created once per activity and started before any request is made.
        xml.startXML();

        deviceList = SaveAPI.createSaveAPI();
        deviceList.initSaveAPI(this);

        estAdd = 0;
        estAddGIF = 0;
        gifFinish = false;
        exit  = false;
        timer  = 0;

        // UDP is created here, but ConnLoop is started only by Search or Done, so no polling
        // happens before the user acts.
        udp = new UDP(this);
        lastErrorConnection = "";
        // Starts the one-second countdown thread, which runs until closeAll sets exit.
        timerLoop();


    }

    /**
     * Backs the Retry button. Setting estAdd to 0 makes the loop re-enable the fields, which stay
     * disabled after an error because that path parks estAdd at -1.
     */
    private void showWelcome(){
        estAdd = 0;
        estAddGIF = estAdd;
        estBeginIns = 0;

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 500 ms later on the UI thread. It hides the connection panel and then
                // clears its animation.
                formConnection.setVisibility(View.GONE);
                reloadConn();
            }
        }, 500);


    }

    /**
     * Does nothing until a GIF has been loaded. Otherwise it stops the animation, detaches this
     * listener so old loops no longer call showGIFs, and clears the image.
     */
    public void reloadConn(){
        if(gifDrawableConnection != null) {
            gifDrawableConnection.stop();
            gifDrawableConnection.removeAnimationListener(this);

            gifImageViewConnection.setImageResource(0);
            // Re-reads whatever drawable the view now holds after it was cleared, so later stop
            // calls act on the current drawable.
            gifDrawableConnection = (GifDrawable) gifImageViewConnection.getDrawable();
            lbottomConnection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The cancel button is hidden at start and relabelled as a retry action. The error branch of
     * the loop makes it visible again.
     */
    public void initConnectionView(){
        TextView connectionTitle = (TextView) findViewById(R.id.titulo_connection_text);
        connectionTitle.setText(getString(R.string.joining_title));


        cancelButtonConnection = (Button) findViewById(R.id.cancel_button);
        cancelButtonConnection.setOnClickListener(this);
        cancelButtonConnection.setVisibility(Button.GONE);
        cancelButtonConnection.setText(getString(R.string.volver_a_intentar));
        tituloTextConnection = (TextView) findViewById(R.id.titulo_text);
        tituloTextConnection.setVisibility(View.INVISIBLE);

        descripcionTextConnection = (TextView) findViewById(R.id.descripcion_text);
        lbottomConnection = (RelativeLayout) findViewById(R.id.lbottom);
        formConnection = findViewById(R.id.form_connection);
    }


    @Override
    public void onClick(View view) {

        if (view == flechaCloseButton) {
            cerrar();
        } else if(view == doneButton) {

                // checkData marks every empty or too-short field. Nothing starts unless all three
                // pass.
                if (checkData()) {
                    hideKeyboard(true);
                    sUDI = udiWrapper.getEditText().getText().toString();
                    // The login is lowercased here, and again when it is saved.
                    sLogin = emailWrapper.getEditText().getText().toString().toLowerCase();
                    sPassword = passWrapper.getEditText().getText().toString();

                                // Reuses a running loop if one exists. Setting estAdd to
                                // INIT_WITH_NO_MODEL makes the next tick start the connection.
                                if (threadConnLoop == null) {
                                    exit = false;
                                    threadConnLoop = new ConnLoop();
                                    threadConnLoop.start();
                                }
                                estAdd = 10;
                                // Clearing the animation state lets the connection step choose the
                                // loading GIF itself.
                                estAddGIF = 0;
                }
        } else if(view == buscarImage) {
            hideKeyboard(false);
            // An empty adapter clears any results left from a previous search.
            final ArrayList<Devicei> devices = new ArrayList<>();
            deviceAdapter = new DeviceAdapter(devices, recyledViewOnClick);
            recycledBusqueda.setAdapter(deviceAdapter);
            searchingText.setText(getString(R.string.searching));
            linearNoDevices.setVisibility(LinearLayout.GONE);
            recycledBusqueda.setVisibility(View.GONE);
            animateSearchImage();
            linearInquiry.setVisibility(View.VISIBLE);

            // Interrupts any running loop and starts a new one, so the search begins on a fresh
            // thread. The next tick sees state 1.
            closeLoop();
            if(threadConnLoop == null) {
                exit = false;
                threadConnLoop = new ConnLoop();
                threadConnLoop.start();
            }
            estAdd = 1;

        } else if(view == updateBusqueda) {

            searchingText.setText(getString(R.string.searching));
            linearNoDevices.setVisibility(LinearLayout.GONE);
            recycledBusqueda.setVisibility(View.GONE);
            animateSearchImage();
            estAdd = 1;

        } else if(view == cerrarBusqueda) {
            // Returning to idle stops state 2 from later showing the results table over the closed
            // panel.
            estAdd = 0;
            linearInquiry.setVisibility(View.GONE);
            linearNoDevices.setVisibility(LinearLayout.GONE);
        }
        else if(view == cancelButtonConnection){
            // Retry after a failed connection.
            showWelcome();
        }
    }

    // The keyboard is hidden whenever a view has focus, regardless of bHide
    private void hideKeyboard(boolean bHide) {
        View view = getCurrentFocus();
        if (view != null) {

            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void animateSearchImage(){
        // Spins the refresh icon about its centre from 350 to 0 degrees, taking 2 s per turn and
        // repeating until showTableDeviceDiscovered removes the animation.
        RotateAnimation anim = new RotateAnimation(350f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(2000);

        // Start animating the image
        updateBusqueda.startAnimation(anim);
    }

    /**
     * Stops only the polling thread. exit, the timer thread, UDP and XML are left running.
     */
    private void closeLoop(){
        try{
            if (threadConnLoop != null) {
                threadConnLoop.interrupt();
                threadConnLoop = null;
            }
        } catch(Exception e){}
    }

    /**
     * Stops everything the screen started. Setting exit also ends the timer thread, and ConnLoop
     * ends either through the interrupt or by seeing exit.
     */
    private void closeAll(){
        try{
            if (threadConnLoop != null) {
                threadConnLoop.interrupt();
                threadConnLoop = null;
                exit  = true;
            } else {
                exit  = true;
            }
        } catch (Exception e){}

        if (udp != null) {
            udp.stop();
            udp = null;
        }
        estAdd = 0; // a loop step already posted must not read the stopped udp

        if (xml != null) {
            xml.reset();
        }
    }

    /**
     * Finishes with result 100 and a slide-out transition.
     */
    private void volver(){

        setResult(100);
        finish();
        overridePendingTransition( R.anim.right_in, R.anim.right_out );
    }


    /**
     * Closes the screen through the arrow button, stopping everything before reporting
     * RESULT_CANCELED.
     */
    private void cerrar(){
        closeAll();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Rebuilds the list from the UDP results by index, reading name, IP, ID and model for each
     * detected device. With zero detections it shows the "no devices" panel instead of the list.
     */
    private void showTableDeviceDiscovered() {
        final ArrayList<Devicei> devices = new ArrayList<>();

        if (udp.getNumberOfGGGDetected() == 0) {
            linearNoDevices.setVisibility(LinearLayout.VISIBLE);
            recycledBusqueda.setVisibility(View.GONE);
        } else {
            for (int i = 0; i < udp.getNumberOfGGGDetected(); i++) {
                devices.add(new Devicei(udp.getGGGName(i), udp.getGGGIP(i), udp.getGGGID(i), udp.getGGGModel(i)));
            }
            deviceAdapter = new DeviceAdapter(devices, recyledViewOnClick);
            recycledBusqueda.setAdapter(deviceAdapter);
            linearNoDevices.setVisibility(LinearLayout.GONE);
            recycledBusqueda.setVisibility(View.VISIBLE);
        }
        // Removes the spinning animation from the refresh icon, because the search for this round
        // is over.
        updateBusqueda.setAnimation(null);
        linearInquiry.setVisibility(View.VISIBLE);
        searchingText.setText("ObteBex Devices");
    }

    // Counts the timer down once per second until the activity exits
    private void timerLoop(){

        Thread t = new Thread() {

            @Override
            public void run(){
                while(!exit){

                    // Stops at 0, so the code waiting on the timer sees exactly 0 rather than a
                    // negative value.
                    if (timer > 0){
                        timer--;
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        t.start();
    }


    @Override
    public void onAnimationCompleted(int i) {
       // Reacts only while the connection panel is shown. Each reported loop sets gifFinish and
       // advances the animation state right away, without waiting for the next loop tick.
       if (formConnection.getVisibility() == View.VISIBLE) {
            gifFinish = true;
            showGIFs();
        }
    }

    private void disableInputField(){
        udiWrapper.setEnabled(false);
        emailWrapper.setEnabled(false);
        passWrapper.setEnabled(false);
    }

    private void enableInputField(){
        udiWrapper.setEnabled(true);
        emailWrapper.setEnabled(true);
        passWrapper.setEnabled(true);
    }

    /**
     * Called on every ConnLoop tick and on every completed animation loop. States 0, _n1 while
     * waiting, and unknown values do nothing but clear or keep the flag, so repeated calls are
     * cheap.
     */
    private void showGIFs() {

            switch (estAddGIF) {
                case 0:
                    gifFinish = false;
                    break;
                // The first success animation uses loop count 0, which the GIF library treats as
                // looping forever. The next completed loop moves it to the follow-up state.
                case DONE_OBTEBEX:
                    gifDrawableConnection.stop();
                    gifFinish = false;
                    gifImageViewConnection.setImageResource(R.mipmap.anim_conn_done_small);
                    gifDrawableConnection = (GifDrawable) gifImageViewConnection.getDrawable();
                    gifDrawableConnection.addAnimationListener(this);
                    gifDrawableConnection.setLoopCount(0);
                    gifDrawableConnection.start();
                    estAddGIF = DONE_OBTEBEX_n1;
                    break;
                // Swaps to the final animation, played once, then returns to state 0.
                case DONE_OBTEBEX_n1:
                    if (gifFinish) {
                    gifDrawableConnection.stop();
                    gifImageViewConnection.setImageResource(R.mipmap.anim_conn_loop_done_small);
                    gifDrawableConnection = (GifDrawable) gifImageViewConnection.getDrawable();
                    gifDrawableConnection.addAnimationListener(this);
                    gifDrawableConnection.setLoopCount(1);
                    gifDrawableConnection.start();
                    estAddGIF = 0;
            }
            break;
                case DONE_SOMWI:
                    gifDrawableConnection.stop();
                    gifFinish = false;
                    gifImageViewConnection.setImageResource(R.mipmap.anim_conn_done_small_somwi);
                    gifDrawableConnection = (GifDrawable) gifImageViewConnection.getDrawable();
                    gifDrawableConnection.addAnimationListener(this);
                    gifDrawableConnection.setLoopCount(0);
                    gifDrawableConnection.start();
                    estAddGIF = DONE_SOMWI_n1;
                    break;
                case DONE_SOMWI_n1:
                    if (gifFinish) {
                        gifDrawableConnection.stop();
                        gifImageViewConnection.setImageResource(R.mipmap.anim_conn_loop_done_small_somwi);
                        gifDrawableConnection = (GifDrawable) gifImageViewConnection.getDrawable();
                        gifDrawableConnection.addAnimationListener(this);
                        gifDrawableConnection.setLoopCount(1);
                        gifDrawableConnection.start();
                        estAddGIF = 0;
                        // On the SOMWI path the screen closes 2 s after the final animation
                        // starts. The OBTEBEX path's delayed close is scheduled by the loop's
                        // success branch instead.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        gifDrawableConnection.stop();
                                        closeAll();
                                        backToMain();
                                    }
                                });
                            }
                        }, 2000);
                    }
                    break;
                // Loads the looping "connecting" animation. Unlike the other states it does not
                // stop a previous drawable first.
                case INIT_WITH_NO_MODEL:
                    gifImageViewConnection.setImageResource(R.drawable.loading);
                    gifDrawableConnection = (GifDrawable) gifImageViewConnection.getDrawable();
                    gifDrawableConnection.addAnimationListener(this);
                    gifDrawableConnection.setLoopCount(0);
                    gifDrawableConnection.start();
                    estAddGIF = 0;
                    break;
                case ERROR:
                    gifDrawableConnection.stop();
                    gifImageViewConnection.setImageResource(R.mipmap.generic_error);
                    gifDrawableConnection = (GifDrawable) gifImageViewConnection.getDrawable();
                    gifDrawableConnection.addAnimationListener(this);
                    gifDrawableConnection.setLoopCount(1);
                    gifDrawableConnection.start();
                    estAddGIF = 0;
                    break;

        }
    }

    /**
     * Each pass posts one step to the UI thread and then sleeps 100 ms, so all view and state
     * changes happen on the UI thread. Only timer is written from the timer thread.
     */
    private class ConnLoop extends Thread {

        @Override
        public void run() {

            while (!exit) {

                runOnUiThread(new Runnable() {
                    public void run() {
                    Log.v("test", "LOOP CONNLOOP");
                        showGIFs();
                    switch (estAdd) {

                    case 0:
                       enableInputField();
                        break;
                    case 1:
                       enableInputField();
                        // State 1 arms the discovery countdown and moves to state 2 on the same
                        // tick.
                        timer = kMAXTimeToFINDGGG;
                        estAdd = 2;
                        break;
                    case 2:

                        enableInputField();
                        // Holds the countdown at its full value until UDP reports it has started,
                        // so the 8-second window counts from when discovery is running. For
                        // example, if UDP starts 3 s late, the table appears about 11 s after the
                        // tap.
                        if (!udp.isStarted())
                            timer = kMAXTimeToFINDGGG;
                        // Moving to state 3 before showing the table means the table is built only
                        // once. State 3 only keeps the fields enabled.
                        if (timer == 0) {
                            estAdd++;
                            showTableDeviceDiscovered();
                        }
                        break;
                    case 3:
                        enableInputField();
                        break;

                            case INIT_WITH_NO_MODEL:
                                cancelButtonConnection.setVisibility(Button.GONE);
                                formConnection.setVisibility(View.VISIBLE);
                                descripcionTextConnection.setText(getString(R.string.conn_text_title_connecting));
                                estAddGIF = INIT_WITH_NO_MODEL;
                                // Fields stay disabled until a later state 0–3 tick re-enables
                                // them.
                                disableInputField();
                                sUDI = sUDI.replace(" ","");
                                // An address from UDP discovery is used if it has at least 5
                                // characters. Otherwise the request goes over HTTPS to a host name
                                // built from the UDI, for example when no search was run.
                                final String auxAddress = udp.findIPForThisID(sUDI);
                                final String finalAuxAddress;
                                if (auxAddress != null && auxAddress.length() >= 5) {
                                    finalAuxAddress = "http://" + auxAddress;
                                } else {
                                    finalAuxAddress = "https://" + sUDI + ".obtebex.world";
                                }
                                final Handler handler = new Handler();
                                // Sends the request 2 s later, after resetting XML and loading the
                                // address and credentials. It then moves to state ERROR, which is
                                // the waiting state here, with a 15-second countdown, because the
                                // later timer assignment replaces the one taken from the request
                                // timeout.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        xml.reset();
                                        xml.setCurrentAddress(finalAuxAddress);
                                        xml.setCurrentLogin(sLogin);
                                        xml.setCurrentPass(sPassword);
                                        xml.getFastInfoFromGGGWithAddressAndSetModel();
                                        timer = xml.getkTimeoutRequest() / 1000;
                                        estAdd = ERROR;
                                        timer = K_MAX_CONNECTING;
                                        lastErrorConnection = "Unknown Error";
                                    }
                                }, 2000);
                                // No case matches -1, so the loop only refreshes animations until
                                // the delayed request sets the next state.
                                estAdd = -1;
                                break;
                            case ERROR:

                                int error = 0;
                                String name = "", errorcode = "", model = "";
                                // Polled on every tick while waiting. An "error" value of 0 with
                                // time left falls through both branches and keeps the state, so
                                // the next tick checks again.
                                Map<String, String> mapAll = xml.getAnswerFastInfoFromGGGwithAddress();
                                error = Integer.parseInt(mapAll.get("error"));
                                errorcode = mapAll.get("errorcode");
                                name = mapAll.get("name");
                                model = mapAll.get("model");
                                name = (name == null) ? "" : name;
                                // A missing or empty model is treated as "0".
                                model = (model == null || model.equals("") || model.isEmpty()) ? "0" : model;

                                // A positive error value means success. The device is saved with
                                // the entered credentials, and model "2" selects the SOMWI success
                                // animation while any other model selects the OBTEBEX one.
                                if (error > 0) {
                                    devices newDevice = new devices();
                                    newDevice.gggID = sUDI;
                                    newDevice.gggPass = sPassword;
                                    newDevice.gggName = name;
                                    newDevice.gggLog = sLogin.toLowerCase();
                                    newDevice.gggModel = model;
                                    deviceList.addNewDevice(newDevice);
                                    if (model.equals("2")) {
                                        estAddGIF = DONE_SOMWI;
                                        descripcionTextConnection.setText(getString(R.string.done_conexion_swl));
                                    } else if (model.equals("0")) {
                                        estAddGIF = DONE_OBTEBEX;
                                        descripcionTextConnection.setText(getString(R.string.done_conexion));
                                    } else {
                                        estAddGIF = DONE_OBTEBEX;
                                        descripcionTextConnection.setText(getString(R.string.done_conexion));
                                    }
                                    // A value of 2 still saves the device but notes restricted
                                    // access in the log. Both outcomes leave the waiting state so
                                    // this branch runs only once.
                                    if (error == 2) {
                                        Log.v("test", "Device saved.\\nThe access to this ObteBex is currently restricted.Try later");
                                        estAdd = 3;
                                    } else {
                                        Log.v("test", "Device SAVED");
                                        estAdd = 30;
                                    }
                                    // Closes the screen 2 s after success, with result 100, after
                                    // stopping everything.
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    gifDrawableConnection.stop();
                                                    closeAll();
                                                    backToMain();
                                                }
                                            });
                                        }
                                    }, 2000);
                                }
                                // When the 15-second countdown reaches 0, the step is forced into
                                // the failure branch with a timeout code.
                                if (timer == 0) {
                                    errorcode = "Request Timeout";
                                    error = -1;
                                }

                                // On failure it shows the error animation, the message built by
                                // Utils.handleNewError and the retry button, then parks the loop
                                // at -1 until Retry resets it.
                                if (error < 0) {
                                    estAddGIF = ERROR;
                                    Map<String, String> map = xml.getAnswerFastInfoFromGGGwithAddress();
                                    Log.v("test", "ERROR: " + Utils.handleNewError(errorcode, map, LoginActivity.this));
                                    descripcionTextConnection.setText((Utils.handleNewError(errorcode, map, LoginActivity.this)));
                                    cancelButtonConnection.setVisibility(Button.VISIBLE);
                                    estAdd = -1;
                                }
                                break;
                            // Reaching state 40 finishes the screen directly.
                            case DONE_OBTEBEX:
                                backToMain();
                                break;
                        }
                    }
                });

                // An interrupt during or before the sleep ends the thread. This is how closeLoop
                // stops it even when exit is still false.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return; // closeLoop or closeAll ends this loop
                }
            }
         }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        closeAll();
    }

    /**
     * Reports result 100. The cleanup runs in onDestroy after finish, and the success paths also
     * call closeAll first.
     */
    private void backToMain(){
        setResult(100);
        finish();
    }

    /**
     * Checks every field so all errors are shown at once. An empty field hides its hint and shows
     * its error text, and a valid field restores the hint.
     */
    public boolean checkData(){

        boolean ok = true;

        if (passWrapper.getEditText().getText().toString().length() == 0) ///////   PASSSS
        {
            passWrapper.setError(getString(R.string.pass_error));
            passWrapper.setHint("");
            ok = false;
        } else
        {
            passWrapper.setErrorEnabled(false);
            passWrapper.setHint(getString(R.string.pass_hint));
        }
        if (emailWrapper.getEditText().getText().toString().length() == 0) ///////   mail
        {
            emailWrapper.setHint("");
            emailWrapper.setError(getString(R.string.login_error));
            ok = false;
        } else
        {
            emailWrapper.setErrorEnabled(false);
            emailWrapper.setHint(getString(R.string.login_hint));
        }

        String s = udiWrapper.getEditText().getText().toString();

        if (s.length() == 0) ///////   UDI
        {
            udiWrapper.setHint("");
            udiWrapper.setError(getString(R.string.udi_error));
            ok = false;

        } else
        {
            udiWrapper.setErrorEnabled(false);
            udiWrapper.setHint(getString(R.string.udi_hint));

        }
        // Overrides the result of the non-empty check, so a UDI needs at least 10 characters.
        // Spaces count here, although they are removed before connecting: "AB CD EF GH" has 11
        // characters and passes, but connects as the 8-character "ABCDEFGH".
        if(s.length() < 10){
            udiWrapper.setHint("");
            udiWrapper.setError(getString(R.string.udi_error));
            ok = false;
        }else
        {
            udiWrapper.setErrorEnabled(false);
            udiWrapper.setHint(getString(R.string.udi_hint));
        }



        return ok;
    }
}
