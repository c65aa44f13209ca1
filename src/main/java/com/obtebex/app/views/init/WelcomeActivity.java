/*
 * Runs a welcome screen where the user either picks a device from a list built from the udp
 * helper's results, or types a UDI, login and password, then connects, saves the device and opens
 * HomeActivity. Clicks only set the estAdd state code and start ConnLoop. That thread posts a step
 * of a state machine to the UI thread every 500 ms, while timerLoop counts the shared timer down
 * once per second to bound each wait. A second code, estAddGIF, picks which connection GIF
 * showGIFs plays, and each finished GIF loop moves it on. onResume builds the helpers and starts
 * the timer, and onPause and onStop tear them down through closeAll.
 */
package com.obtebex.app.views.init;

import android.animation.Animator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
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
import com.obtebex.app.views.main.HomeActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Implements AnimationListener so that every GIF started with addAnimationListener(this) calls
 * back into onAnimationCompleted. Implements OnClickListener so that every button in the layout
 * goes through the single onClick, which tells the buttons apart by object identity.
 */
public class WelcomeActivity extends Activity implements AnimationListener, View.OnClickListener {

    private PowerManager pm;
    private PowerManager.WakeLock wl;

    private static final String TAG = WelcomeActivity.class.getSimpleName();

    private TextInputLayout udiWrapper, emailWrapper, passWrapper;
    private Button cancelButtonConnection;
    private Context context;

    private LinearLayout linearNoDevices,contentWebView,lcontentWelcome;
    private RelativeLayout linearInquiry,lbottomConnection;

    private View formLogin,formConnection;
    private TextView searchingText,descripcionTextConnection,tituloTextConnection,versionText;
    private ImageView buscarImage,updateBusqueda,cerrarBusqueda,flechaCloseButton;
    private RecyclerView recycledBusqueda;
    private WebView webView;

    private GifImageView gifImageViewConnection;
    private GifDrawable gifDrawableConnection,gifDrawable;

    private RecycledViewOnClick recyledViewOnClick;
    private TextView joinButton, configButton,doneButton;

    private UDP udp;
    private DeviceAdapter deviceAdapter;


    private boolean loopW = false;
    /**
     * Seconds allowed for the connection reply. timerLoop lowers timer by one per second, so the
     * ERROR state reports a timeout about 15 seconds after the request is posted.
     */
    private static final int K_MAX_CONNECTING = 15;

    /**
     * Set true only when the login form's slide-up animation ends, and false when its slide-down
     * ends; onBackPressed uses it to decide whether back closes the form or the connection screen.
     */
    private boolean slideExistingOpen = false;
    /**
     * True while the connection screen is meant to be showing, so a back press returns to the
     * welcome view instead of leaving the activity.
     */
    private boolean pantallaConnecting = false;
    private boolean loop = false,loopError = false,finError = false,finDone = false,loopDone = false, gifFinish = false;


    /**
     * Codes shared by estAdd and estAddGIF. estAdd uses 0 to 3 for the search flow,
     * INIT_WITH_NO_MODEL to start a connection, ERROR to poll for the reply and DONE_SOMWI as a
     * resting value that ConnLoop has no case for. estAddGIF uses all six codes to choose
     * animations.
     */
    private static final int INIT_WITH_NO_MODEL             = 10;
    private static final int ERROR                          = 20;
    private static final int DONE_SOMWI                     = 30;
    private static final int DONE_SOMWI_n1                  = 31;
    private static final int DONE_OBTEBEX                    = 40;
    private static final int DONE_OBTEBEX_n1                 = 41;


    private ArrayList<Devicei> devices = new ArrayList<>();

    public static final int TimeOutConnection = 20;
    /**
     * Number of timer seconds that search state 2 waits, counted only once the udp helper reports
     * it has started, before the results table is shown.
     */
    public static final int kMAXTimeToFINDGGG = 8;
    public static final int kMAXTimeToRestartGGG = 95000;

    private devices d = null;
    private XML xml;

    private int     estBeginIns = 0;
    private int     bottonPulsado = -1;

    private String  IPselected = "";
    /**
     * estAdd drives ConnLoop and estAddGIF drives showGIFs. Both are written only on the UI
     * thread, from clicks or from runnables posted by ConnLoop, so the background thread never
     * changes them itself.
     */
    private int     estAdd = 0,estAddGIF = 0;


    /**
     * Volatile because the UI thread sets these flags while the background threads read them in
     * their loop conditions. exitCoonLoop ends ConnLoop and exitTimer ends the counting thread
     * inside timerLoop.
     */
    private volatile boolean exitCoonLoop = false;
    private volatile boolean exitTimer = false;
    private boolean exit = false;

    private String sUDI = "";
    private String  sLogin = "";
    private String  sPassword = "";

    /**
     * Lowered by the timerLoop thread and set or tested on the UI thread, hence volatile; 0 means
     * the current wait has run out.
     */
    private volatile int timer = 0;
    /**
     * Persistence helper; a successful connection adds the new device to it in the ERROR state.
     */
    private SaveAPI deviceList;

    /**
     * A null reference means no thread of that kind is running. The start code checks for null so
     * that only one of each exists, and closeAll sets them back to null.
     */
    private ConnLoop threadConnLoop = null;
    private timerLoop threadTimerLoop = null;

    /**
     * Inflates the layout, binds every view, installs the click listeners and sets up the embedded
     * WebView. No thread starts here; the helpers and the timer are created later in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome);

        context = this;
        versionText = findViewById(R.id.text_version);
        // Shows the installed version name; if the package lookup fails, the label is left empty
        // rather than stopping startup.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionText.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionText.setText("");
        }

        searchingText = (TextView)findViewById(R.id.searching_text);
        buscarImage = (ImageView)findViewById(R.id.search_image);
        updateBusqueda = (ImageView)findViewById(R.id.update_inquiry);
        updateBusqueda.setOnClickListener(this);
        cerrarBusqueda = (ImageView)findViewById(R.id.cerrar_inquiry);
        cerrarBusqueda.setOnClickListener(this);

        recycledBusqueda = (RecyclerView) findViewById(R.id.lista_inquiry);
        LinearLayoutManager llm = new LinearLayoutManager(context,LinearLayout.VERTICAL,false);
        recycledBusqueda.setLayoutManager(llm);

        // Choosing a listed device copies its UDI into the login field, stops the search loop and
        // hides the panel. The user still has to press done to connect.
        recyledViewOnClick = new RecycledViewOnClick() {
            @Override
            public void onClick(View v, Devicei dev) {
                udiWrapper.getEditText().setText(dev.getUdi());
                closeThreadConnLoop();
                estAdd = 0;
                estAddGIF = 0;
                linearInquiry.setVisibility(View.GONE);
                linearNoDevices.setVisibility(View.GONE);

            }
        };

        linearInquiry = (RelativeLayout)findViewById(R.id.linear_inquiry);
        linearNoDevices = (LinearLayout) findViewById(R.id.linear_no_devices);
        linearInquiry.setVisibility(View.GONE);
        linearNoDevices.setVisibility(View.GONE);

        contentWebView = findViewById(R.id.content_webview);
        contentWebView.setVisibility(View.GONE);
        webView = findViewById(R.id.webview_conn);

        gifImageViewConnection = findViewById(R.id.anim_gif);

        // Installs a VM policy built with no detections, replacing whatever policy was active, so
        // the file: Uris handed to camera apps by the file chooser code below are not flagged by
        // StrictMode.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // The WebView starts with an empty cache, history and form data; JavaScript and file
        // access are on, and Client and ChromeClient handle navigation and file picking.
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webView.setWebViewClient(new Client());
        webView.setWebChromeClient(new ChromeClient());
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        joinButton = (TextView) findViewById(R.id.join_button);
        configButton = (TextView) findViewById(R.id.start_conf_button);
        doneButton = findViewById(R.id.login_done_button);
        udiWrapper = findViewById(R.id.login_udi_wrapper);
        emailWrapper = findViewById(R.id.login_email_wrapper);
        passWrapper = findViewById(R.id.login_passwd_wrapper);

        buscarImage.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        joinButton.setOnClickListener(this);
        configButton.setOnClickListener(this);

        GifImageView gifWelcome = findViewById(R.id.anim_gif_welcome);
        gifWelcome.setVisibility(View.INVISIBLE);

        formLogin = findViewById(R.id.form_login);

        flechaCloseButton = (ImageView)findViewById(R.id.flecha_close);
        flechaCloseButton.setOnClickListener(this);

        lcontentWelcome = (LinearLayout)findViewById(R.id.lcontentWelcome);

        // Must run before any click or ConnLoop step, because those touch cancelButtonConnection,
        // formConnection and the connection texts that it binds.
        initConnectionView();
        gifFinish = false;
    }

    public void startThreadConnLoop()
    {
        // Clearing exitCoonLoop first matters because closeThreadConnLoop leaves it true, which
        // would make a freshly started thread exit on its first check.
        if(threadConnLoop == null)
        {

            exitCoonLoop = false;
            threadConnLoop = new ConnLoop();
            threadConnLoop.start();
        }
    }

    /**
     * Called from onResume. It resets both state codes and the timer, then creates or reuses the
     * helpers that closeAll released on the previous pause.
     */
    public void initApp()
    {
        estAdd = 0;
        estAddGIF = 0;
        exitCoonLoop = false;
        exitTimer = false;
        timer = 0;

        // closeAll nulls xml, so after a pause a new instance is created; otherwise the existing
        // one is started again.
        if(xml == null) xml = XML.createXML(this);
        xml.startXML();

        deviceList = SaveAPI.createSaveAPI();
        deviceList.initSaveAPI(this);

        if (udp == null) udp = new UDP(this);

        // The timer thread is only created when none exists; exitTimer was already cleared above,
        // so the new thread's loop keeps running.
        if (threadTimerLoop == null) {
            exitCoonLoop = false;
            threadTimerLoop = new timerLoop();
            threadTimerLoop.start();
        }
    }

    /**
     * Each branch ends with return, so at most one action runs per click. Views are matched by
     * reference against the stored fields.
     */
    @Override
    public void onClick(View v)
    {
        if(v == joinButton)         // PULSA EL BOTON DE UNIRME A UN DISPOSITIVO
        {
            hideKeyboard(false);
            // Slides the login form up from below the screen; the keyboard is hidden without the
            // slide-down.
            startSlideUpAnimation();
            return;
        }

        if(v == configButton)
        {
            startActivity(new Intent(context,PreTourActivity.class));
            return;
        }
        // Hides the keyboard and then slides the login form back down.
        if(v == flechaCloseButton){
            // cerrar pantalla login

            hideKeyboard(true);
            return;

        }

        if(v == doneButton) // Si pulsa el botón de done
        {
            // checkData flags every bad field at once; nothing else happens until all three pass.
            if(checkData()) // Comprobar los datos en cuanto a su tamaño
            {
                // Copied into fields because the INIT_WITH_NO_MODEL step of ConnLoop reads them
                // later, after the inputs have been disabled.
                sUDI = udiWrapper.getEditText().getText().toString();
                sLogin = emailWrapper.getEditText().getText().toString();
                sPassword = passWrapper.getEditText().getText().toString();

                hideKeyboard(true);

                // Setting estAdd after starting the thread still works: the thread's first step is
                // posted to the UI thread, so it runs after this click handler returns and already
                // sees INIT_WITH_NO_MODEL.
                startThreadConnLoop();
                estAdd = INIT_WITH_NO_MODEL;
                estAddGIF = 0;

            }
            return;
        }
        // A new empty adapter clears any earlier results before the panel opens with the spinner.
        // State 1 then makes ConnLoop arm the search wait.
        if(v == buscarImage) // Si pulsa el boton de "buscando"
        {
            hideKeyboard(false);
            ArrayList<Devicei> listaDevices = new ArrayList<>();
            deviceAdapter = new DeviceAdapter(listaDevices, recyledViewOnClick);
            recycledBusqueda.setAdapter(deviceAdapter);
            searchingText.setText(getString(R.string.searching));
            linearNoDevices.setVisibility(View.GONE);
            recycledBusqueda.setVisibility(View.GONE);
            animateSearchImage();

            linearInquiry.setVisibility(View.VISIBLE);
            startThreadConnLoop();
            estAdd = 1; estAddGIF = 0;
            return;
        }
        // Restarts the search wait from state 1 on the ConnLoop that is already running from the
        // first search.
        if(v == updateBusqueda) // Si actualiza la lista de somwis en la busqueda
        {
            searchingText.setText(getString(R.string.searching));
            linearNoDevices.setVisibility(View.GONE);
            recycledBusqueda.setVisibility(View.GONE);

            animateSearchImage();
            estAdd = 1; estAddGIF = 0;
            return;
        }
        // Resets to state 0 and stops ConnLoop; the timer thread keeps running.
        if(v == cerrarBusqueda) // Cierra el panel de búsqueda de dispositivos
        {
            estAdd = 0; estAddGIF = 0;
            linearInquiry.setVisibility(View.GONE);
            linearNoDevices.setVisibility(View.GONE);
            closeThreadConnLoop();
            return;
        }
        if(v == cancelButtonConnection) // Pulsa el botón de volver a intentar.
        {
            showWelcome();
            return;
        }

    }

    private void animateSearchImage()
    {
        // Spins the refresh icon about its own centre from 350 to 0 degrees, one turn every 2 s,
        // repeating until showTableDeviceDiscovered clears the animation.
        RotateAnimation rotate = new RotateAnimation(350, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(2000);
        updateBusqueda.startAnimation(rotate);
    }

    /**
     * With a focused view, the keyboard is hidden first and the slide-down is delayed 500 ms so
     * that the form moves after the keyboard has gone. Without focus there is no keyboard to wait
     * for, so the slide runs at once. animate false only hides the keyboard.
     */
    private void hideKeyboard(boolean animate) {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (animate) {
                        startSlideDownAnimation();
                    }
                }
            }, 500 );  // 500 ms (milliseconds).

        } else {
            if (animate) {
                startSlideDownAnimation();
            }
        }
    }

    /**
     * Leaves the connection screen: resets the state codes, stops ConnLoop, re-enables the fields
     * and slides the login form back up. After 500 ms it swaps the welcome content back in and
     * resets the GIF through reloadConn.
     */
    private void showWelcome()
    {
        estAdd = 0;
        estAddGIF = 0;
        estBeginIns = 0;
        closeThreadConnLoop();
        enableInputField();
        startSlideUpAnimation();
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        lcontentWelcome.setVisibility(View.VISIBLE);
                        formConnection.setVisibility(View.GONE);
                        reloadConn();
                    }
                }, 500 );  // 500 ms (milliseconds).
        pantallaConnecting = false;
    }



    /**
     * Does nothing until a connection GIF has been started. Otherwise it stops the GIF and
     * detaches this listener so that a late loop end no longer calls showGIFs, clears every
     * animation flag and empties the image view.
     */
    public void reloadConn()
    {
        if (gifDrawableConnection != null)
        {
            gifDrawableConnection.stop();
            gifDrawableConnection.removeAnimationListener(this);

            estAddGIF = 0;
            loop = false; loopError = false; finError = false; finDone = false; loopDone = false;

            gifImageViewConnection.setImageResource(0);

            gifDrawableConnection = (GifDrawable) gifImageViewConnection.getDrawable();

            lbottomConnection.setVisibility(View.VISIBLE);

        }
    }

    /**
     * The GIF library calls this at the end of each loop of a GIF that has this listener. Only
     * while the connection form is visible, it records the finished loop and lets showGIFs move a
     * *_n1 state on to its follow-up animation.
     */
    @Override
    public void onAnimationCompleted(int i) {
        if(formConnection.getVisibility() == View.VISIBLE)
        {
            gifFinish = true;
            showGIFs();
        }

    }

    /**
     * The form is hidden until the next layout pass gives it a real height. It is then placed one
     * height below its slot, made visible and animated up to translation 0 over 500 ms. The
     * listener removes itself so this runs once per call.
     */
    public void startSlideUpAnimation(){
        View slideView = findViewById(R.id.form_login);
        slideView.setVisibility(View.INVISIBLE);

        ViewTreeObserver vto = slideView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                slideView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int height = slideView.getHeight();
                slideView.setTranslationY(height);
                slideView.setVisibility(View.VISIBLE);

                slideView.animate()
                        .translationY(0)
                        .setDuration(500)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                slideView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                                slideExistingOpen = true;

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {}

                            @Override
                            public void onAnimationRepeat(Animator animation) {}
                        })
                        .start();
            }
        });
    }

    /**
     * Posted so that it runs after any pending layout. Moving down by the full screen height puts
     * the form off screen whatever its own height is. When the animation ends the form becomes
     * GONE, and the next slide-up resets the translation.
     */
    public void startSlideDownAnimation() {
        View formLogin = findViewById(R.id.form_login);
        formLogin.post(() -> {
            Log.d("DEBUG", "post ejecutado, altura: " + formLogin.getHeight());
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenHeight = displayMetrics.heightPixels;
            Log.d("DEBUG", "Altura de pantalla: " + screenHeight);

            formLogin.animate()
                    .translationY(screenHeight)
                    .setDuration(500)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            formLogin.setVisibility(View.GONE);

                            slideExistingOpen = false;

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    })
                    .start();
        });
    }

    /**
     * The exit flags are set before the interrupts, so each thread stops at its next loop check
     * even if the interrupt arrives outside a sleep. References are nulled so that initApp and
     * startThreadConnLoop create fresh objects later. Any exception is logged so that onPause and
     * onStop still finish. A second call only sets the flags and hides the panels.
     */
    private void closeAll()
    {
        try {

            exitCoonLoop    = true;
            exitTimer       = true;

            if(xml!= null) xml.stopXML();

            if(threadConnLoop != null)
            {
                threadConnLoop.interrupt();
                threadConnLoop = null;
            }
            if(threadTimerLoop != null)
            {
                threadTimerLoop.interrupt();
                threadTimerLoop = null;
            }

            if(xml != null) xml.stopXML();

            if(udp != null)
            {
                udp.stop();
                udp = null;
            }
            if(xml != null)
            {
                xml.stopXML();
                xml = null;
            }

            // The delayed connection request posted by ConnLoop checks xml for null, so a request
            // still pending after this point does nothing.
            estAdd = 0; estAddGIF = 0;

            linearInquiry.setVisibility(View.GONE);
            linearNoDevices.setVisibility(View.GONE);

        } catch (Exception e) { Log.e("ESC", "Ex: "+e.toString()); }
    }

    /**
     * Stops only the search and connect loop; the timer thread and the helpers stay alive for the
     * next search or connection.
     */
    private void closeThreadConnLoop()
    {

        try {

            if(threadConnLoop != null)
            {
                threadConnLoop.interrupt();
                threadConnLoop = null;
            }
            exitCoonLoop = true;

        } catch (Exception e) { Log.e("ESC", "Ex: "+e.toString()); }

        Log.v("ESC", "Closing threadConnLoop" );
    }


    /**
     * Binds the connection screen. The retry button stays hidden until the ERROR state reports a
     * failure, and the title starts invisible.
     */
    public void initConnectionView()
    {
        TextView tituloView = (TextView) findViewById(R.id.titulo_connection_text);
        tituloView.setText(getString(R.string.joining_title));

        cancelButtonConnection = (Button) findViewById(R.id.cancel_button);
        cancelButtonConnection.setOnClickListener(this);
        cancelButtonConnection.setVisibility(View.GONE);
        cancelButtonConnection.setText(getString(R.string.volver_a_intentar));

        tituloTextConnection = (TextView) findViewById(R.id.titulo_text);
        tituloTextConnection.setVisibility(View.INVISIBLE);

        descripcionTextConnection = (TextView) findViewById(R.id.descripcion_text);
        lbottomConnection = (RelativeLayout) findViewById(R.id.lbottom);

        formConnection = findViewById(R.id.form_connection);

    }

    /**
     * Switches from the welcome content to the connection form and starts the connection GIF 600
     * ms later through launchAnim.
     */
    private void launchAnimationConnection()
    {
        formConnection.setVisibility(View.VISIBLE);
        lcontentWelcome.setVisibility(View.GONE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                launchAnim();
            }
        }, 600);

        pantallaConnecting = true;
    }

    private void launchAnim()
    {
        // The GIF is re-read from the view after setting the resource so that this listener is
        // attached to the drawable actually shown.
        gifImageViewConnection = (GifImageView) findViewById(R.id.anim_gif);

        gifImageViewConnection.setImageResource(R.mipmap.anim_conn_small);
        gifDrawableConnection = (GifDrawable) gifImageViewConnection.getDrawable();

        gifDrawableConnection.addAnimationListener(this);

        gifDrawableConnection.start();
    }

    /**
     * Called when search state 2 runs out of time. It builds one Devicei per index reported by the
     * udp helper, or shows the no-devices view when the count is 0 or udp is null. It then stops
     * the spinner and replaces the searching text with the app name.
     */
    private void showTableDeviceDiscovered()
    {
        ArrayList<Devicei> listaDevices = new ArrayList<>();

        if(udp == null)
        {
            linearNoDevices.setVisibility(View.VISIBLE);
            recycledBusqueda.setVisibility(View.GONE);
            updateBusqueda.setAnimation(null);
            linearInquiry.setVisibility(View.VISIBLE);
            searchingText.setText(getString(R.string.app_name));
            return;
        }

        if(udp.getNumberOfGGGDetected() == 0)
        {
            linearNoDevices.setVisibility(View.VISIBLE);
            recycledBusqueda.setVisibility(View.GONE);
        }
        else
        {
            for(int i = 0; i< udp.getNumberOfGGGDetected(); i++) {
                listaDevices.add(new Devicei(udp.getGGGName(i),udp.getGGGIP(i),udp.getGGGID(i), udp.getGGGModel(i)));
            }
            deviceAdapter = new DeviceAdapter(listaDevices, recyledViewOnClick);
            recycledBusqueda.setAdapter(deviceAdapter);
            linearNoDevices.setVisibility(View.GONE);
            recycledBusqueda.setVisibility(View.VISIBLE);
        }

        updateBusqueda.setAnimation(null);
        linearInquiry.setVisibility(View.VISIBLE);
        searchingText.setText(getString(R.string.app_name));
    }

    /**
     * With the login form up, state 0 slides it down and the search states 1 to 3 only close the
     * search panel. Any other estAdd value, such as a connection in progress, ignores the press.
     * With the form down, back leaves the connection screen or finally falls back to the default
     * behaviour.
     */
    @Override
    public void onBackPressed() {
        if(slideExistingOpen)
        {
            if(estAdd == 0) hideKeyboard(true);

            if(estAdd >0 && estAdd <= 3)
            {
                estAdd = 0;
                linearInquiry.setVisibility(View.GONE);
                linearNoDevices.setVisibility(View.GONE);
                closeThreadConnLoop();
            }
        }
        else
        {
            if(pantallaConnecting) showWelcome();
            else super.onBackPressed();
        }
    }

    /**
     * Locks the three inputs while a connection attempt runs; showWelcome and ConnLoop states 0 to
     * 3 unlock them again.
     */
    private void disableInputField()
    {
        udiWrapper.setEnabled(false);
        emailWrapper.setEnabled(false);
        passWrapper.setEnabled(false);
    }

    private void enableInputField()
    {
        udiWrapper.setEnabled(true);
        emailWrapper.setEnabled(true);
        passWrapper.setEnabled(true);
    }

    /**
     * Runs on every ConnLoop tick and on every finished GIF loop. States that start a GIF reset
     * estAddGIF straight away, either to 0 or to a *_n1 state, so the same GIF is not restarted
     * each tick.
     */
    private void showGIFs()
    {
        switch (estAddGIF)
        {
            // Idle: only clears the loop-finished flag so that a stale completion cannot advance a
            // later *_n1 state.
            case 0: gifFinish = false; break;

            case INIT_WITH_NO_MODEL:               // GIF CONNECTING
                gifImageViewConnection.setImageResource(R.drawable.loading);

                gifDrawableConnection = (GifDrawable) gifImageViewConnection.getDrawable();
                gifDrawableConnection.addAnimationListener(this);
                // A loop count of 0 makes the GIF repeat without end until another state replaces
                // it.
                gifDrawableConnection.setLoopCount(0);
                gifDrawableConnection.start();
                gifFinish = false;
                estAddGIF = 0;
                break;

            // Plays the done GIF with no loop limit and moves to DONE_OBTEBEX_n1; the first loop
            // end sets gifFinish, and the next call swaps in the looping done animation.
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

            // Waits for gifFinish from onAnimationCompleted. Ticks that arrive before the first
            // loop has finished leave the state unchanged.
            case DONE_OBTEBEX_n1:
                if(gifFinish)
                {
                    gifDrawableConnection.stop();
                    gifImageViewConnection.setImageResource(R.mipmap.anim_conn_loop_done_small);

                    gifDrawableConnection = (GifDrawable) gifImageViewConnection.getDrawable();
                    gifDrawableConnection.addAnimationListener(this);
                    // Loop count 1 makes this follow-up animation play once and stop.
                    gifDrawableConnection.setLoopCount(1);
                    gifDrawableConnection.start();

                    gifFinish = false;
                    estAddGIF = 0;
                }
                break;

            // Same two-step sequence as DONE_OBTEBEX, using the animations chosen when the device
            // model reports as 2.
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

                if(gifFinish)
                {
                    gifDrawableConnection.stop();
                    gifImageViewConnection.setImageResource(R.mipmap.anim_conn_loop_done_small_somwi);

                    gifDrawableConnection = (GifDrawable) gifImageViewConnection.getDrawable();
                    gifDrawableConnection.addAnimationListener(this);
                    gifDrawableConnection.setLoopCount(1);
                    gifDrawableConnection.start();

                    estAddGIF = 0;
                    gifFinish = false;
                }
                break;

            // Plays the error GIF once and returns to idle; the retry button set up in ConnLoop is
            // the way out.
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
     * Checks every field even after a failure, so all errors show together. A bad field's hint is
     * cleared so that it does not overlap the error text, and a good field gets its error removed
     * and its hint restored.
     */
    public boolean checkData()
    {

        boolean done = true;

        if (passWrapper.getEditText().getText().toString().length() == 0) {
            passWrapper.setError(getString(R.string.pass_error));
            passWrapper.setHint("");
            done = false;
        }
        else
        {
            passWrapper.setErrorEnabled(false);
            passWrapper.setHint(getString(R.string.pass_hint));
        }

        if (emailWrapper.getEditText().getText().toString().length() == 0)
        {
            emailWrapper.setHint("");
            emailWrapper.setError(getString(R.string.login_error));
            done = false;
        }
        else
        {
            emailWrapper.setErrorEnabled(false);
            emailWrapper.setHint(getString(R.string.login_hint));
        }

        String udi = udiWrapper.getEditText().getText().toString();
        if (udi.length() == 0)
        {
            udiWrapper.setHint("");
            udiWrapper.setError(getString(R.string.udi_error));
            done = false;
        }
        else
        {
            udiWrapper.setErrorEnabled(false);
            udiWrapper.setHint(getString(R.string.udi_hint));
        }

        // A second UDI rule overrides the first: any UDI shorter than 10 characters is rejected.
        // For example, "ABC" passes the empty check and then fails here, while a 10-character UDI
        // passes both. Spaces count here even though ConnLoop strips them before use.
        if(udi.length() < 10)
        {
            udiWrapper.setHint("");
            udiWrapper.setError(getString(R.string.udi_error));
            done = false;
        }
        else
        {
            udiWrapper.setErrorEnabled(false);
            udiWrapper.setHint(getString(R.string.udi_hint));
        }

        return done;
    }

    /**
     * Each pass posts one step to the UI thread and sleeps 500 ms. An interrupt from closeAll or
     * closeThreadConnLoop ends the thread during its sleep, and exitCoonLoop ends it at the next
     * loop check.
     */
    private class ConnLoop extends Thread
    {
        @Override
        public void run()
        {
            while(!exitCoonLoop)
            {
                // The step runs on the UI thread because it changes views and the UI-side state
                // codes.
                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        showGIFs();

                        switch (estAdd)
                        {
                            case 0:
                                enableInputField();
                                Log.v("test", "estoy en 0");
                                break;
                            // Starts the search wait: the timer is armed to kMAXTimeToFINDGGG
                            // seconds and state 2 takes over on the next tick.
                            case 1:
                                enableInputField();
                                timer = kMAXTimeToFINDGGG;
                                estAdd = 2;
                                break;
                            case 2:  // esperando a que el UDP detecte dispositivos
                                enableInputField();
                                if (udp != null) {
                                    // While the helper is not started, the countdown is held at
                                    // its full value, so the wait only really begins once the
                                    // helper runs.
                                    if (!udp.isStarted()) {
                                        timer = kMAXTimeToFINDGGG;
                                        Log.v("test", "NOT STARTED");
                                    }

                                    // When the timer reaches 0 the state moves to 3, which is
                                    // idle, and the results table is shown once.
                                    if (timer == 0)
                                    {
                                        estAdd++;
                                        showTableDeviceDiscovered();
                                    }
                                }
                                break;
                            case 3:
                                enableInputField();
                                break;

                            // Shows the connection screen, starts the loading GIF on this same
                            // tick and locks the inputs, then posts the request 2 s later. If udp
                            // is null the state stays here and is retried every tick.
                            case INIT_WITH_NO_MODEL: // si se introducen los datos del dispositivo

                                cancelButtonConnection.setVisibility(View.GONE);

                                formConnection.setVisibility(View.VISIBLE);

                                // textos con descripción de conexión a Obtebex.
                                descripcionTextConnection.setText(getString(R.string.conn_text_title_connecting));

                                estAddGIF = INIT_WITH_NO_MODEL;

                                disableInputField();

                                if (udp != null)
                                {
                                    // Spaces are removed from the UDI before the lookup and before
                                    // the device is saved.
                                    sUDI = sUDI.replace(" ", "");
                                    final String ipAuxAddress = udp.findIPForThisID(sUDI);
                                    // Uses plain http to the IP the udp helper reports for this
                                    // UDI when that answer has at least 5 characters; otherwise it
                                    // uses https to a host name built from the UDI. For example, a
                                    // 4-character answer is treated the same as no answer.
                                    final String finalAuxAddress = (ipAuxAddress != null && ipAuxAddress.length() >= 5) ? "http://" + ipAuxAddress : "https://" + sUDI + ".obtebex.world";
                                    Handler myHandler = new Handler();

                                    myHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (xml == null) return; // closeAll has ended the connection
                                            xml.reset();
                                            xml.setCurrentAddress(finalAuxAddress);
                                            xml.setCurrentLogin(sLogin);
                                            xml.setCurrentPass(sPassword);
                                            xml.getFastInfoFromGGGWithAddressAndSetModel();
                                            timer = xml.getkTimeoutRequest()/1000;
                                            // ERROR here means waiting for the reply: every tick
                                            // from now on reads the answer. The timer gives it
                                            // K_MAX_CONNECTING seconds.
                                            estAdd = ERROR;

                                            timer = K_MAX_CONNECTING;

                                        }
                                    }, 2000);
                                    // -1 has no case, so the following ticks do nothing until the
                                    // delayed request sets ERROR.
                                    estAdd = -1;
                                }
                                break;

                            // Polled every 500 ms. An error value of 0 with time left means no
                            // answer yet, and nothing changes until the next tick.
                            case ERROR:

                                Map<String, String> answerFastInfoFromGGGwithAddress = xml.getAnswerFastInfoFromGGGwithAddress();
                                // The answer map must hold a numeric error entry on every tick; a
                                // missing or non-numeric one makes parseInt throw.
                                int error = Integer.parseInt(answerFastInfoFromGGGwithAddress.get("error"));
                                String errorCode = answerFastInfoFromGGGwithAddress.get("errorcode");
                                String dname = answerFastInfoFromGGGwithAddress.get("name");
                                String dmodel = answerFastInfoFromGGGwithAddress.get("model");
                                if(dname == null) dname = "";
                                // A missing or empty model is stored as "0".
                                if(dmodel == null||dmodel.equals("")||dmodel.isEmpty()) dmodel = "0";

                                // A positive error value counts as success: the device is saved
                                // with its login lowercased.
                                if (error > 0)
                                {
                                    Log.v("test","Device SAVED");
                                    devices device = new devices();
                                    device.gggID = sUDI; device.gggPass = sPassword; device.gggName = dname; device.gggLog = sLogin.toLowerCase(); device.gggModel = dmodel;
                                    deviceList.addNewDevice(device);

                                    // Model "2" selects the DONE_SOMWI animation and text; every
                                    // other model uses the DONE_OBTEBEX set.
                                    if(dmodel.equals("2")) { estAddGIF = DONE_SOMWI; descripcionTextConnection.setText(getString(R.string.done_conexion_swl)); }
                                    else if(dmodel.equals("0")) { estAddGIF = DONE_OBTEBEX; descripcionTextConnection.setText(getString(R.string.done_conexion)); }
                                    else { estAddGIF = DONE_OBTEBEX; descripcionTextConnection.setText(getString(R.string.done_conexion)); }

                                    // Both branches leave ERROR, 3 being idle and DONE_SOMWI
                                    // having no case, so the success path runs only once.
                                    if(error == 2)
                                    {
                                        Log.v("test","Device saved.\\nThe access to this ObteBex is currently restricted.Try later");
                                        estAdd = 3;
                                    }
                                    else
                                    {
                                        Log.v("test","Device SAVED");
                                        estAdd = DONE_SOMWI;
                                    }

                                    // Leaves 2 s for the done animation before stopping the GIF,
                                    // releasing threads and helpers, and opening HomeActivity as a
                                    // new task that replaces this one.
                                    new Handler().postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    if(gifDrawableConnection != null) gifDrawableConnection.stop();
                                                    Log.v("doublelaunch", "WelcomeActivity lanch2");

                                                    closeAll();
                                                    Intent intent = new Intent(WelcomeActivity.this,HomeActivity.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                            |Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            });
                                        }
                                    }, 2000);

                                }

                                // A timer of 0 turns any reply still missing into a failure with
                                // the code "Request Timeout".
                                if(timer == 0){errorCode = "Request Timeout";error = -1;}

                                // Failure shows the text that Utils.handleNewError builds from the
                                // code and the answer, plays the error GIF, reveals the retry
                                // button and parks the state at -1.
                                if(error < 0)
                                {
                                    estAddGIF = ERROR;
                                    answerFastInfoFromGGGwithAddress = xml.getAnswerFastInfoFromGGGwithAddress();
                                    Log.v("test","ERROR: "+ Utils.handleNewError(errorCode,answerFastInfoFromGGGwithAddress,WelcomeActivity.this));
                                    descripcionTextConnection.setText(Utils.handleNewError(errorCode,answerFastInfoFromGGGwithAddress,WelcomeActivity.this));
                                    cancelButtonConnection.setVisibility(View.VISIBLE);
                                    estAdd = -1;
                                }
                                break;
                            // Releases everything and opens HomeActivity as a new task; this
                            // branch does not call finish itself.
                            case DONE_OBTEBEX:

                                closeAll();
                                Log.v("doublelaunch", "WelcomeActivity lanch3");

                                Intent intent = new Intent(WelcomeActivity.this, HomeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        |Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                break;

                        }

                    }
                });

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }

            }
        }
    }

    /**
     * The outer thread only starts the counting thread and waits for it, so that interrupting the
     * outer thread reaches the inner one through the join handler.
     */
    private class timerLoop extends Thread {
        @Override
        public void run() {
            Thread myThread = new Thread() {
                @Override
                public void run() {
                    while(!exitTimer)
                    {
                        // The count stops at 0 and never goes negative; the UI thread rearms it by
                        // assigning a new value.
                        if(timer > 0) timer--;


                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            return;
                        }

                    }
                }
            };

            myThread.start();
            try {
                myThread.join();
            } catch (InterruptedException e) {
                myThread.interrupt(); // closeAll interrupts this thread: end the counting one too
            }
        }
    }



    //<editor-fold desc="LIFECYCLE">
    @Override
    public void onStart() {
        super.onStart();
        Log.v("ESC", "++ ON START ++");
    }

    /**
     * Each resume rebuilds the helpers and restarts the timer that the previous pause released.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.v("ESC", "+ ON RESUME +");
        initApp();
    }

    /**
     * Pausing stops both threads and releases the helpers, so no state step runs while the
     * activity is in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.v("ESC", "- ON PAUSE -");
        closeAll();
    }

    /**
     * Repeats the teardown; after onPause has run, only the flags and the panel visibility change.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.v("ESC", "-- ON STOP --");
        closeAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.v("ESC", "- ON DESTROY -");
    }

    //</editor-fold>

    //<editor-fold desc="WEBVIEW">

    private String mCameraPhotoPath;
    private Uri mCapturedImageURI = null, fileUri;

    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Both codes are 1, so results from choosers started with FILECHOOSER_RESULTCODE are caught by
     * the INPUT_FILE_REQUEST_CODE check in onActivityResult.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    private final static int FILECHOOSER_RESULTCODE = 1;

    public class Client extends WebViewClient
    {
        ProgressDialog progressDialog;

        /**
         * mailto links are passed to another app through ACTION_VIEW; every other URL is loaded
         * inside this WebView, and both cases return true.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.contains("mailto:")){
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return  true;
            }else{
                view.loadUrl(url);
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {

            // Only one progress dialog exists at a time; it is dismissed and dropped when the page
            // finishes, so the next page start can create a new one.
            if (progressDialog == null)
            {
                progressDialog = new ProgressDialog(WelcomeActivity.this);
                progressDialog.setMessage("Loading...");
                progressDialog.show();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {

            try
            {
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }

    }

    public class ChromeClient extends WebChromeClient {


        /**
         * Any callback still waiting is answered with null before the new one is stored, so each
         * callback gets exactly one reply. Returning true tells the WebView that the chooser is
         * handled and the answer will come through onActivityResult.
         */
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera option is added only if some app can take the picture and the target file
            // could be created; otherwise only the gallery picker is offered.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();

                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (Exception ex) {
                    // Error occurred while creating the File
                    Log.e(TAG, "Unable to create Image File", ex);
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // Kept so that onActivityResult can report the photo when the camera returns
                    // no data.
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                } else {
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            // The gallery picker is the main choice and the camera, if present, is added as an
            // extra initial choice.
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);

            return true;
        }



        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg,acceptType);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg,"");
        }

        /**
         * Every openFileChooser overload ends here. It stores the callback and aims the camera at
         * a new file named from the current milliseconds in a subfolder of the public pictures
         * directory, creating that folder first if needed.
         */
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
            mUploadMessage = valueCallback;

            File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AndroidExampleFolder");


            if (!imageStorageDir.exists()) {
                // Create AndroidExampleFolder in the public pictures directory
                imageStorageDir.mkdirs();
            }

            // Create camera captured image file path and name
            File file = new File(imageStorageDir + File.separator + "IMG_"+ String.valueOf(System.currentTimeMillis()) + ".jpg");

            mCapturedImageURI = Uri.fromFile(file); // save to the private variable

            final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");

            // Create file chooser intent
            Intent chooserIntent = Intent.createChooser(i, "Image Chooser");

            // Set camera intent to file chooser
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS
                    , new Parcelable[] { captureIntent });

            // On select image call onActivityResult method of activity
            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);

        }

    }

    class MyJavascriptInterface
    {
        Context mContext;

        /** Instantiate the interface and set the context */
        MyJavascriptInterface(Context context) {
            mContext = context;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        /**
         * Starts a gallery pick with request code 9. That code does not match
         * INPUT_FILE_REQUEST_CODE, so onActivityResult passes its result to the superclass. The
         * returned text does not depend on the pick.
         */
        @JavascriptInterface
        public String  choosePhoto() {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, 9);
            return "test";
        }
    }

    /**
     * A cancelled result answers null. With no data the camera path is used if one was saved;
     * otherwise the returned data string is used, and if that is null, the FileProvider Uri made
     * by createImageFile. The callback is cleared after it is answered so that the next chooser
     * can register.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
            Uri[] results;

            if (resultCode != Activity.RESULT_OK) {
                results = null;
            } else if (data == null) {
                // If there is not data, then we may have taken a photo
                if (mCameraPhotoPath != null) {
                    results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                } else {
                    results = null;
                }
            } else {
                String dataString = data.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
                else
                {
                    results = new Uri[]{fileUri};
                }
            }

            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Creates the photo file and its content Uri under the package's ".provider" authority. Any
     * failure returns null, which makes onShowFileChooser drop the camera option.
     */
    public File createImageFile()
    {
        // Create an image file name
        try {
            File photoFile = createImage();
            fileUri = FileProvider.getUriForFile(WelcomeActivity.this,
                    getPackageName() + ".provider", photoFile);
            return photoFile;
        } catch (Exception ignored) {

        }

        return null;
    }

    /**
     * createTempFile adds generated characters between the timestamped prefix and ".jpg", so two
     * photos taken in the same second still get different names in the public pictures directory.
     */
    public File createImage() throws IOException
    {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "obtebex_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    //</editor-fold>

}
