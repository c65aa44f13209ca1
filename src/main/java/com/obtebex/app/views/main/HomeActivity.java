/*
 * Shows up to ten door tiles for the selected device and connects to it over the local network or
 * remotely. It keeps door states and event lists current, sends open and close commands and offers
 * firmware updates. onResume resets state and starts four loops: a one-second countdown thread, a
 * 500 ms connection state machine and a 500 ms main pass (both run on the UI thread), and a 100 ms
 * request pacer on its own thread. They share the gates array, the exit flag, the timers and the
 * xml and udp objects. onPause, onStop and onDestroy call closeAll, which sets exit, interrupts
 * the threads and drops xml and udp.
 */
package com.obtebex.app.views.main;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.miratra.core.SaveAPI;
import com.miratra.core.UDP;
import com.miratra.core.XML;
import com.miratra.core.devices;
import com.google.firebase.iid.FirebaseInstanceId;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.util.TextInfo;
import com.obtebex.app.R;
import com.obtebex.app.components.ItemGate;
import com.obtebex.app.components.LockScrollListener;
import com.obtebex.app.components.LockableScrollView;
import com.obtebex.app.models.Event;
import com.obtebex.app.models.Gate;
import com.obtebex.app.utils.OnClickAuthListener;
import com.obtebex.app.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class HomeActivity extends AppCompatActivity implements AnimationListener, View.OnClickListener {
	/**
	 * Values for statusConnection's estado. statusConnection swaps the GIF only when the value
	 * changes, so onResume sets NOT_INIT to force the first CONNECTING call to load an animation.
	 */
	private static final int NOT_INIT 	= -1;
	private static final int CONNECTING = 0;
	private static final int CONNECTING_ERROR = 1 ;

	/**
	 * Countdown for a door command, in timerThread ticks of one second. States 10 and 20 give up
	 * and move to 12 or 22 when it reaches 0, about 110 seconds after the command.
	 */
	public static final int kTimeOutDoorToOpenClose = 110;
	/**
	 * Multipliers for InfoRequest's 100 ms ticks: 1000/100*2 = 20, so a new info request goes out
	 * after more than 20 ticks (about 2.1 s). Models "2" and "4" use 4, which gives more than 40
	 * ticks.
	 */
	public static final int K_TIME_ASK_INFO_OBTEBEX = 2;
	public static final int K_TIME_ASK_INFO_SOMWI = 4;

	/**
	 * Number of taps on the info icon needed before the model "2" firmware check asks the server
	 * for the beta list. The tap counter is cleared on each resume, pause, stop and destroy.
	 */
	private static final int K_COUNT_TO_ENABLE_BETA_FIRMWARE = 10;

	/**
	 * Tile heights in dp, converted through Utils.getSizeDp: 300 for a collapsed tile and 600 for
	 * an expanded one.
	 */
	public static final int SIZE_PLEGADO = 300;
	public static final int SIZE_DESPLEGADO = 600;
	private RelativeLayout loadingView, noDoorsLayout;
	private LockableScrollView contenidoView;
	private LockScrollListener lockScroll;
	
	private Context context;
	
	private SaveAPI deviceList;
	private devices currentD;
	private XML xml;
	private UDP udp;
	
	private ProgressDialog updateFirmwareProcess;

	private TextView loadingText;
	private TextView textNoDevices;
	private ImageView arrowImage;
	private ObjectAnimator arrowAnimator = null;
	private GifImageView gifImageView;
	private GifDrawable gifDrawable;
	private int statusForGifConnection;

	/**
	 * Filled in onCreate by looking up gate1..gate10 by name, so doorView[i] and doorsView[i]
	 * refer to the same layout tile. The command state machine reads the user's open and close
	 * wishes through doorView.
	 */
	private ItemGate doorView[] = new ItemGate[10];
	private ItemGate[] doorsView;
	private ItemGate doorView0;
	private ItemGate doorView1;
	private ItemGate doorView2;
	private ItemGate doorView3;
	private ItemGate doorView4;
	private ItemGate doorView5;
	private ItemGate doorView6;
	private ItemGate doorView7;
	private ItemGate doorView8;
	private ItemGate doorView9;

	/**
	 * onResume starts each loop only while its field is null. closeAll interrupts the loops and
	 * nulls these fields, so the next resume starts fresh threads.
	 */
	private LoopTimerTryConnect loopTimerTryConnect = null;
	private MainLoop mainLoop = null;
	private Thread timerThread = null;
    private InfoRequest inforequest = null;

	/**
	 * One door model per slot. It is read and written by the UI-thread passes, by timerThread's
	 * countdowns and by the tiles through setContent.
	 */
	private Gate[] gates = new Gate[10];

	/**
	 * Loop condition for all four background loops. initVars clears it on resume before the loops
	 * start; closeAll sets it before interrupting them.
	 */
	private boolean exit = false;
	
	private ImageView configImage;
    private ImageView userImage;
	private TextView headText;
	private ImageView tickHead;
	
	/**
	 * Seconds left for the fast-info answer. It is set in connection state 3 (and 50) to
	 * getkTimeoutRequest()/1000 and counted down by timerThread; state 4 gives up when it reaches
	 * 0.
	 */
	private int timerTryToConnect = 0;
	/**
	 * State of the connection machine: 0 init, 1 needs a stored device, 2 waits for Wi-Fi, 3 picks
	 * the address and asks, 4 waits for the answer, 40 local loop, 50 remote loop, 254 waits on
	 * the password dialog, 255 backs off until timerSleep is 0.
	 */
	private int EstTryToConnect = 0;
	/**
	 * Passes spent in connection state 2. After more than 4 passes (about 2.5 s at 500 ms each)
	 * the Wi-Fi path moves on even if discovery has found nothing.
	 */
	private int contEspera = 0;
	
	/**
	 * Whether the device was found on the LAN. currentAddress is the base the web pages are opened
	 * against.
	 */
	private boolean blocalIP = false;
	private String currentAddress = "";
	/**
	 * Seconds of back-off, counted down by timerThread. State 255 returns to 0 when it reaches 0;
	 * errors set it to 3.
	 */
	private int timerSleep = 0;
	private int totalDoors = 0;
	
	private Dialog pop;
	private OnClickAuthListener alertListener;

	private AlertDialog alert;

	/**
	 * Set once the model "0" firmware dialog has been shown, so the dialog is not rebuilt every
	 * 500 ms pass. initVars clears it on the next resume.
	 */
	private boolean alertFirmwareUpdate = false;

    /**
     * Set after the single-door height has been computed, so paintGates does not post the
     * measurement again each pass. It is cleared when more than one door shows and in initVars.
     */
    private boolean blockCalculateDisplayPerScrollEvent;

	private int contadorDoors;
    private int countToEnableBetaFirmwareMini = 0;
    /**
     * Passes to wait in firmware state 255. showFirmwareUpdate runs once per connected MainLoop
     * pass, so 2 is about 1 s and 20 is about 10 s.
     */
    private int estFirmMiniTimer;

	/**
	 * State of the model "2" firmware flow: 0 check, 10 wait for the list, 20 compare versions, 30
	 * send, 40 wait for the result, 255 delay, 300 done. 300 has no case, so the flow rests there
	 * until something resets it to 0.
	 */
	private int estFirmwareMini;

	private AlertDialog alertFWUpdate;
	/**
	 * Firmware id chosen in state 20 and sent by state 30.
	 */
	private String finalFirmwareid = "";

    /**
     * True while the model "0" update thread runs. MainLoop treats the device as disconnected, and
     * connection state 0 stays put showing "connecting".
     */
    private boolean upgrading;

	/**
	 * Binds the views, gives each tile its door number and listener, builds the header and scroll
	 * lock, and clears the firmware state. Connection work starts later, in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Log.v("doublelaunch","onCreate HomeActivity");
		context = this;
		
		noDoorsLayout = findViewById(R.id.nodoors_layout);
		noDoorsLayout.setVisibility(View.GONE);
		
		arrowImage = (ImageView) findViewById(R.id.arrow_image);
		textNoDevices = (TextView) findViewById(R.id.text_add_device);

		doorView0 = (ItemGate)findViewById(R.id.gate1);
		doorView1 = (ItemGate)findViewById(R.id.gate2);
		doorView2 = (ItemGate)findViewById(R.id.gate3);
		doorView3 = (ItemGate)findViewById(R.id.gate4);
		doorView4 = (ItemGate)findViewById(R.id.gate5);
		doorView5 = (ItemGate)findViewById(R.id.gate6);
		doorView6 = (ItemGate)findViewById(R.id.gate7);
		doorView7 = (ItemGate)findViewById(R.id.gate8);
		doorView8 = (ItemGate)findViewById(R.id.gate9);
		doorView9 = (ItemGate)findViewById(R.id.gate10);


		doorView0.setOnClickListener(this);
		doorView1.setOnClickListener(this);
		doorView2.setOnClickListener(this);
		doorView3.setOnClickListener(this);
		doorView4.setOnClickListener(this);
		doorView5.setOnClickListener(this);
		doorView6.setOnClickListener(this);
		doorView7.setOnClickListener(this);
		doorView8.setOnClickListener(this);
		doorView9.setOnClickListener(this);

		// The tiles in door order. paintGates, closeAllDoors and the event machine index this
		// array by slot.
		doorsView = new ItemGate[]{	doorView0,
									doorView1,
									doorView2,
									doorView3,
									doorView4,
									doorView5,
									doorView6,
									doorView7,
									doorView8,
									doorView9, };

		// Each slot gets a fresh Gate. setNumDoor gives tile i the index that manageDoor compares
		// with its gate's id; MainLoop sets that id to i once the door is enabled.
		for (int i = 0;i<10;i++){
			gates[i] = new Gate();
			doorView[i]= new ItemGate(this);
			String id ="gate"+(i+1);
			int resID = getResources().getIdentifier(id,"id",getPackageName());

			doorView[i] = (ItemGate)findViewById(resID);
			doorsView[i].setNumDoor(i);
		}
		for (int i = 0;i<10;i++){
			Log.v("events","doorsView["+i+"].numDoor="+doorView[i].getNumDoor());
		}
		

		gifImageView = (GifImageView)findViewById(R.id.anim_gif_loading);
		gifImageView.setVisibility(View.INVISIBLE);
		
		// NOT_INIT differs from both real states, so the first statusConnection call loads a GIF.
		statusForGifConnection = NOT_INIT; //Inicialmente para que se cargue siempre el loading mientras no se establece nada
		
		loadingText = (TextView)findViewById(R.id.text_loading);
		loadingText.setText(getString(R.string.loading));
		
		contenidoView = (LockableScrollView) findViewById(R.id.contenido);
		loadingView = (RelativeLayout) findViewById(R.id.loading_layout);
		
		createActionBar();

		// Handed to every tile through setContent. A tile calls onSwipe(false) to stop the outer
		// scroll view from scrolling, for example while a swipe inside the tile is in progress.
		lockScroll = new LockScrollListener() {
			int counter=0;
            @Override
            public void onSwipe(boolean isSwipe) {
                contenidoView.setScrollingEnabled(isSwipe);
                Log.v("scroll","Poniendo scroll a:"+isSwipe+"  counter:"+(counter++));
            }
        };

		estFirmwareMini = 0;
        countToEnableBetaFirmwareMini = 0;
        finalFirmwareid = "";
        upgrading = false;
		closeNoDoorsView();
        blockCalculateDisplayPerScrollEvent=false;
	}

	/**
	 * Time of the previous tile click. onClick treats two clicks less than 300 ms apart as a
	 * double click: clicks at 1000 and 1250 ms differ by 250, so the second toggles the tile.
	 */
	private long lastClickTime = 0;
	private static final long DOUBLE_CLICK_TIME_DELTA = 300;//milliseconds

	/**
	 * Finds the tapped tile by identity among the ten and toggles its size.
	 */
	private void onDoubleClick(View view){
		for (int i = 0;i<10;i++){
			if (view == doorView[i]) {
				manageDoor(doorView[i]);
			}
		}
	}

	/**
	 * Expands a collapsed tile to 600 dp, but only when its door number matches its gate's id,
	 * which MainLoop sets when the door is enabled. Tapping an expanded tile collapses every tile.
	 * The expanded flag drives the event machine, which loads events for the expanded door.
	 */
	private void manageDoor(final ItemGate tile){
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tile.getLayoutParams();

		if ((tile.getNumDoor() == tile.gate.getId()) && (!tile.isExpanded())){
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int height = size.y;
			tile.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getSizeDp(this,SIZE_DESPLEGADO)  ) );
			// closeAllDoors runs after the new height is set but before this tile is flagged as
			// expanded. This collapses the others and leaves this tile's new height in place.
			closeAllDoors();
			tile.setExpanded(true);


		}
		else
		{
			closeAllDoors();
		}
	}

	/**
	 * Shrinks every expanded tile of an enabled gate back to 300 dp and clears its flag. On the
	 * next pass MainLoop resets the event state of each collapsed tile to 0.
	 */
	private void closeAllDoors(){
		for (int i = 0; i < 10; i++) {
			if (gates[i].getIsGateEnabled()) {
				if (doorsView[i].isExpanded()) {
					doorsView[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getSizeDp(this,SIZE_PLEGADO)));
					doorsView[i].setExpanded(false);
				}
			}


		}
	}


	/**
	 * Returns the shared flags, timers and per-door state machines to their starting values.
	 * onResume calls it before starting the loops, since a loop that saw exit still true would end
	 * at once.
	 */
	private void initVars()
	{
		exit = false;

		timerTryToConnect = 0;
		EstTryToConnect = 0;
		contEspera = 0;
		blocalIP = false;
		currentAddress = "";
		timerSleep = 0;
		totalDoors = 0;
		alertFirmwareUpdate = false;
        estFirmwareMini = 0;
        finalFirmwareid = "";
        upgrading = false;
        blockCalculateDisplayPerScrollEvent=false;
        for (int i = 0; i < 10; i++) {
            gates[i].setEstadoMQ(0);
            gates[i].setTimeOut(0);
            gates[i].setEventMQ(0);
            gates[i].setTimeoutEventMQ(0);
        }
	}
	
	/**
	 * Shows the loading screen and hides the content and header icons. It runs on resume and stop,
	 * and on each MainLoop pass while the device is not connected.
	 */
	public void viewLoading()
	{
        loadingView.setVisibility(View.VISIBLE);
		contenidoView.setVisibility(View.INVISIBLE);
        userImage.setVisibility(View.INVISIBLE);
		configImage.setVisibility(View.INVISIBLE);
		headText.setText(getString(R.string.app_name));
	}

	/**
	 * Captures the door index so each task sets the image for its own door from xml.getVideoDoor.
	 * MainLoop calls runOnUiThread from the UI thread, so the task runs at once.
	 */
	private Runnable createRunnable(final int doorsIndex)
	{
		Runnable aRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				gates[doorsIndex].setImage(xml.getVideoDoor(doorsIndex));
			}
		};
		return aRunnable;
	}
	
	/**
	 * Order matters here. initVars clears exit before the loops start, and udp and xml are rebuilt
	 * because closeAll nulled them. The status screen and GIF are set, and then timerThread, the
	 * connection loop, MainLoop and InfoRequest start. The two UI-thread loops post their passes,
	 * so those passes run after this method returns.
	 */
	@Override
	public void onResume()
	{

		super.onResume();
		closeNoDoorsView();
		Log.v("doublelaunch","onResume HomeActivity");
        countToEnableBetaFirmwareMini=0;
		viewLoading();
		closeNoDoorsView();
		initVars();
		if (udp == null)
		{
			 // closeAll sets udp and xml to null, so after a pause they are created again here.
			 udp = new UDP(this);
		}
		if (xml == null)
		{
			xml = XML.createXML(this);
		}
		xml.startXML();
		
		// Reloads the stored devices and selects the current one. Its name and model feed the
		// status text and GIF.
		deviceList = SaveAPI.createSaveAPI();
		deviceList.initSaveAPI(this);
		currentD = deviceList.getDevice(deviceList.getCurrentDevice());

		
		// Clears the push-registered flag, so InfoRequest state 4 registers the token again after
		// each resume.
		xml.resetPushRegisterOK();

		statusForGifConnection = NOT_INIT;
		statusConnection(getString(R.string.connecting_to) + " " + currentD.getGggName(), CONNECTING, currentD.getGggModel());
		
		timerLoop();

		if (loopTimerTryConnect == null) {
			loopTimerTryConnect = new LoopTimerTryConnect();
			loopTimerTryConnect.start();
		}
		if (mainLoop == null) {
			mainLoop = new MainLoop();
			mainLoop.start();
		}
		if (inforequest == null)
		{
			inforequest  = new InfoRequest();
			inforequest.start();
		}
		for (int i = 0; i < 10; i++)
		{
			gates[i].reset();
		}


		// Closes a password dialog left over from before, so its listener cannot fire against the
		// new connection.
		dismissAuthDialog();
		if (alertListener == null) {
			// Cancel, or accept with empty text, puts the connection machine in 255 with 3 s of
			// back-off. Accepting text stores it as the password for this device and restarts at
			// 0; the connection loop reloads currentD on each pass, so state 3 uses the new
			// password.
			alertListener = new OnClickAuthListener() {

				@Override
				public void onCancel() {
					Log.v("text","cancel");
					EstTryToConnect = 255 ;
					timerSleep = 3;
				}

				@Override
				public void onAccept(String text) {
					Log.v("text","Ok with text:"+text);
					if(text.isEmpty()){
						EstTryToConnect = 255 ;
						timerSleep = 3;
					}else
					{
						EstTryToConnect = 0;
						deviceList.changePAsswordForThisUDI(currentD.getGggID(), text);
					}
				}
			};
		}
		// Stores the current push token before InfoRequest tries to register it.
		onTokenRefresh();

        //Cancelar de las notificaciones.
        NotificationManager notMan = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any notifications the app has posted now that its main screen is showing.
        if(notMan != null) {notMan.cancelAll();}

		estFirmwareMini = 0;
        finalFirmwareid = "";

		if (contenidoView!=null) {
			contenidoView.setScrollingEnabled(true);
			Log.v("scroll","Reactivando scroll en onResume()");
		}
	}

	private int getItemDoorHeight(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int statusBarHeight = 0;
		int height = dm.heightPixels-statusBarHeight-getSupportActionBar().getHeight();

		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
		{  statusBarHeight = getResources().getDimensionPixelSize(resourceId);  }
		return height-statusBarHeight;
	}

	/**
	 * Shows the enabled tiles and hides the rest, then sizes them. A single door fills the rest of
	 * the screen and scroll is locked; with more doors scroll and click listeners are restored.
	 * MainLoop calls this at the end of every connected pass.
	 */
	private void paintGates()
	{
		contadorDoors = 0;
		for(int i=0;i<10;i++)
		{	
			if(gates[i].getIsGateEnabled())
			{
				doorsView[i].setVisibility(View.VISIBLE);

                doorsView[i].setContent(gates[i], lockScroll);
                doorsView[i].setModel(currentD.getGggModel());

				contadorDoors++;
			}
			else
			{
				doorsView[i].setVisibility(View.GONE);
			}

		}
	
		// With no enabled door the loading and content views are left as they are; MainLoop has
		// already shown the no-doors view.
		if (contadorDoors == 0)
		{
			return;
		}

		if (contadorDoors == 1)
		{

			for(int i=0;i<10;i++)
			{
				if(gates[i].getIsGateEnabled() && !blockCalculateDisplayPerScrollEvent) {
                    final int ii = i;
                    // Posted so the tile has been laid out before getLocationOnScreen reads its
                    // top. The height is the screen height minus (top + status bar - 30). For a
                    // 2000 px screen, a top of 300 and a 72 px status bar: 300 + 42 = 342, so the
                    // tile gets 1658 px.
                    doorsView[ii].post(() -> {
                        // La única puerta ocupa el alto restante de la pantalla
                        int screenHeight = 0;
                        Resources res = Resources.getSystem();
                        DisplayMetrics dm = res.getDisplayMetrics();
                        screenHeight = dm.heightPixels;


                        int[] locations = new int[2];
                        doorsView[ii].getLocationOnScreen(locations);
                        int y = locations[1];
                        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
                        int result = 0;
                        if (resourceId > 0) {
                            result = context.getResources().getDimensionPixelSize(resourceId);
                        }

                        result = result - 30;
                        y = y + result;
                        int height = screenHeight - y;

                        doorsView[ii].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
                        blockCalculateDisplayPerScrollEvent=true;
                        doorsView[ii].setExpanded(true);
                        // The single tile loses its click listener, so a double click cannot
                        // collapse it.
                        doorsView[ii].setOnClickListener(null);
                    });
                }
			}
 			// Scrolling stays off while one tile fills the screen.
 			contenidoView.setScrollingEnabled(false);
			contenidoView.requestDisallowInterceptTouchEvent(true);
		}
		else
		{
            // The scroll locked while a single door showed is unlocked once more doors show.
            if (blockCalculateDisplayPerScrollEvent) contenidoView.setScrollingEnabled(true);
            blockCalculateDisplayPerScrollEvent=false;

			// Every enabled tile gets its listener back, the former single one too.
			for(int i=0;i<10;i++)	{ if (gates[i].getIsGateEnabled()){doorsView[i].setOnClickListener(this);} }

		}
		
		loadingView.setVisibility(View.GONE);
		contenidoView.setVisibility(View.VISIBLE);
		
		// Models "2" and "4" hide the user-management icon.
		if(currentD.gggModel.equals("2") || currentD.gggModel.equals("4"))
		{
			userImage.setVisibility(View.GONE);
		}else {
            userImage.setVisibility(View.VISIBLE);
        }

		configImage.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Puts the custom header into the action bar. The info icon shows the app version and counts
	 * taps, the header opens configuration, and the config icon stays hidden and inert until
	 * MainLoop sees a connection.
	 */
	private void createActionBar()
	{
		ActionBar actionBar;
		 
	    actionBar = getSupportActionBar();
	    actionBar.setDisplayShowHomeEnabled(false);
	    actionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater inflater = LayoutInflater.from(this);
		
	    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    
	    View customNav = inflater.inflate(R.layout.head_main, null); // layout which contains your button.
	    ImageView infoImage = customNav.findViewById(R.id.info_image);
	    infoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap adds one. From the tenth tap on, the dialog notes that beta firmware is
                // enabled and estFirmwareMini goes back to 0, so the model "2" check runs again
                // and asks for the beta list.
                countToEnableBetaFirmwareMini++;
                String versionC = "Not available";
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    versionC = pInfo.versionName;
                    if (countToEnableBetaFirmwareMini >= K_COUNT_TO_ENABLE_BETA_FIRMWARE) {
                        versionC = versionC + "\nBeta ObteBex Firmware enabled";
                        estFirmwareMini = 0;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }


                // Uses the version name from the package manager. If that lookup fails, "Not
                // available" is shown.
                MessageDialog.show("Info", "ObteBex App Version " + versionC).setTitleTextInfo(new TextInfo().setGravity(Gravity.CENTER)).setMessageTextInfo(new TextInfo().setGravity(Gravity.CENTER));
            }
        });

        configImage = customNav.findViewById(R.id.config_image);
        userImage = customNav.findViewById(R.id.user_image);
        tickHead = customNav.findViewById(R.id.tick_head);
        userImage.setOnClickListener(this);
		configImage.setOnClickListener(null);
		configImage.setVisibility(View.INVISIBLE);
		headText = customNav.findViewById(R.id.head_text);

		LinearLayout navHead = customNav.findViewById(R.id.lheader);
		int navHeight = navHead.getHeight();

		navHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfiguration();

            }
        });
	    
	    ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));
	    actionBar.setElevation(5);
	    actionBar.setCustomView(customNav,lp);
	    actionBar.setDisplayShowCustomEnabled(true);
	}

    /**
     * Opens the configuration screen, passing the header's current text as group_name, with
     * request code 10.
     */
    private void showConfiguration()
    {
        Intent intent = new Intent(HomeActivity.this, ConfigurationActivity.class);
        intent.putExtra("group_name", headText.getText().toString());
        startActivityForResult(intent, 10);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

	/**
	 * closeAll stops all loops and releases xml and udp; onResume rebuilds everything.
	 */
	@Override
	public void onPause() {
		closeAll();
        countToEnableBetaFirmwareMini=0;
		super.onPause();
		Log.v("hilos","onPause");
	}
	
	@Override
	public void onStop() {
		// The loading screen is shown first, so the door list is not visible when the activity
		// comes back.
		viewLoading();
		closeAll();
        countToEnableBetaFirmwareMini=0;
		super.onStop();
		Log.v("hilos","onStop");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		closeAll();
        countToEnableBetaFirmwareMini=0;
        // -1 has no case in the connection machine, so any pass still queued does nothing.
        EstTryToConnect=-1;
		udp = null;
	}
	
	/**
	 * Ticks about once a second and counts down timerTryToConnect, each gate's command and event
	 * timeouts, and timerSleep, clamping each at 0. For example, a command timeout of 110 reaches
	 * 0 after about 110 ticks.
	 */
	private void timerLoop()
	{
    	timerThread = new Thread(){
    		@Override
    		public void run() {
    			while(exit == false)
    			{
    				if (timerTryToConnect > 0)
    				{
    					timerTryToConnect--;
    				}
    				if (timerTryToConnect < 0)
    				{
    					timerTryToConnect = 0;
    				}

    				for (int i = 0;i<10;i++)
    				{
    					int timeOut ;
    					if (gates[i].getTimeOut()>0)
    					{
    						timeOut = gates[i].getTimeOut();
    						timeOut --;
    						gates[i].setTimeOut(timeOut);
    					}
    					if (gates[i].getTimeoutEventMQ()>0)
    					{
    						timeOut = gates[i].getTimeoutEventMQ();
    						timeOut --;
    						gates[i].setTimeoutEventMQ(timeOut);
    					}
    					if (gates[i].getTimeOut()<0)
    					{
    						gates[i].setTimeOut(0);
    					}
    					if (gates[i].getTimeoutEventMQ()<0)
    					{
    						gates[i].setTimeoutEventMQ(0);
    					}
    				}
    				if (timerSleep > 0)
    				{
    					timerSleep--;
    				}
    				if (timerSleep < 0)
    				{
    					timerSleep = 0;
    				}

    				// An interrupt from closeAll only cuts a sleep short. The loop ends because
    				// closeAll sets exit before interrupting.
    				try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

    			}
    		}
    	};
    	timerThread.start();
		
	}

	/**
	 * The text is updated on every call, but the GIF is reloaded only when estado changes, so
	 * repeated calls each 500 ms do not restart the animation. Model "2" gets its own connecting
	 * and error animations; every other model uses the default pair.
	 */
	private void statusConnection(String status, int estado, String model)
	{
		loadingText.setText(status);
		
		if (statusForGifConnection != estado)
		{
			statusForGifConnection = estado;
			//Stop
			if (gifDrawable != null)
			{
				gifDrawable.stop();
			}
			// cargar el gif corespondiente
			gifImageView.setVisibility(View.VISIBLE);

			if (statusForGifConnection == CONNECTING)
			{
				if(model.equals("0") || model.equals("4"))
				{
					gifImageView.setImageResource(R.mipmap.anim_init_loop_small);
				}
				else if(model.equals("2"))
				{
					gifImageView.setImageResource(R.mipmap.anim_init_loop_small_somwi);
				}
				else
				{
					gifImageView.setImageResource(R.mipmap.anim_init_loop_small);
				}
			}	else if (statusForGifConnection == CONNECTING_ERROR)
			{
				if(model.equals("0") || model.equals("4"))
				{
					gifImageView.setImageResource(R.mipmap.anim_conn_loop_error_small);
				}
				else if(model.equals("2"))
				{
					gifImageView.setImageResource(R.mipmap.anim_conn_loop_error_small_somwi);
				}
				else
				{
					gifImageView.setImageResource(R.mipmap.anim_conn_loop_error_small);
				}
			}
			// The previous drawable was stopped above. The new one gets this activity as its
			// animation listener and loops 100 times.
			gifDrawable = (GifDrawable) gifImageView.getDrawable();
			gifDrawable.addAnimationListener(this);
			gifDrawable.setLoopCount(100);
			gifDrawable.start();
			
		}
	}

	/**
	 * Recreates udp and xml when they are null, starting xml as well. Each pass of both UI-thread
	 * loops calls it before touching them.
	 */
	public void checkObjects(){
		if (udp == null)
		{
			udp = new UDP(this);
		}
		if (xml == null)
		{
			xml = XML.createXML(this);
			xml.startXML();

		}
	}

	private void dismissAuthDialog()
	{
		if (pop != null) {
			if (pop.isShowing()) {
				pop.dismiss();
			}
		}
	}

	/**
	 * Builds a full-screen password dialog whose buttons report to the listener. Accept does
	 * nothing while the field is empty, so the dialog stays open. The window size is applied after
	 * show, and the dialog is kept in pop so dismissAuthDialog can close it.
	 */
	private void showAuthDialog(Context ctx,String alertTitle,final OnClickAuthListener listener)
	{
		pop = new Dialog(ctx, R.style.theme_blanco);
		pop.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pop.setContentView(R.layout.popup_auth);
		pop.setCancelable(true);
		// Back or a tap outside counts as cancel.
		pop.setOnCancelListener(dialog -> listener.onCancel());

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(pop.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;

		TextView titlePopup = pop.findViewById(R.id.title_popup);
		final EditText editPopup = pop.findViewById(R.id.edit_popup);
		titlePopup.setText(alertTitle);

		Button btnCancelPopup = pop.findViewById(R.id.cancelar_button);
		Button btnAcceptPopup = pop.findViewById(R.id.aceptar_button);
		
		btnAcceptPopup.setText(R.string.accept);
		btnCancelPopup.setText(R.string.cancel);

		btnCancelPopup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onCancel();
				pop.dismiss();
			}
		});

		btnAcceptPopup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!editPopup.getText().toString().isEmpty()){
					listener.onAccept(editPopup.getText().toString());
					pop.dismiss();
					
				}
				

			}
		});


		pop.show();
		pop.getWindow().setAttributes(lp);
		
	}
	
	
	
	/**
	 * Error code "-1000" shows the generic connection error text. Any other code shows the name
	 * the device returned as the message.
	 */
	public String handleNewError(String errorcode, String name)
	{
		String ret = name;
		if (errorcode.equals("-1000"))
		{
			ret = getString(R.string.error_conexion);
		}
		
		return ret;
	}

    /**
     * Stores the push token and marks push as in use. InfoRequest sends it only when it is
     * non-null and longer than 5 characters.
     */
    public void onTokenRefresh() {
        // Recibe el token de Firebase
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        
        //Storing the Firebase token in the localstorage.
        deviceList.setRegID(refreshedToken);
        deviceList.setGoogleReg(true);
    }

    /**
     * Every 500 ms it posts one pass to the UI thread. When connected and not upgrading, the pass
     * syncs the device name, checks firmware, advances each door's event machine, rebuilds the
     * door list, advances each door's command machine and repaints. Otherwise it shows the loading
     * screen and drops the firmware dialog.
     */
    private class MainLoop extends Thread{
		@Override
		public void run() {
			while(exit == false)
			{
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						int numDoorsEnabled = 0;
						checkObjects();
						if(xml!= null && xml.isConnected() && !upgrading) //SI
						{

							configImage.setVisibility(View.VISIBLE);
							configImage.setOnClickListener(HomeActivity.this);
							showFirmwareUpdate();
							
							tickHead.setVisibility(View.VISIBLE);
							
							if (!xml.getgggName().isEmpty())
							{
								headText.setText(xml.getgggName());

								// When the device reports a different name from the stored one,
								// the stored name is updated.
								if (!xml.getgggName().equals(currentD.getGggName()))
								{
							      deviceList.changeNameForThisUDI(currentD.getGggID(), xml.getgggName());															
								}
							}
							
							
							xml.startVideo();
							
							for (int i = 0; i<10 ;i++)
							{
								// A collapsed tile's event machine is reset to 0 each pass, so
								// events are fetched only for the expanded tile.
								if (!doorsView[i].isExpanded())
								{
									gates[i].setEventMQ(0);
									doorsView[i].setExpanded(false);
									gates[i].setEventsInit(false);
									gates[i].setShowLoadingEvents(false);

								}else{
									gates[i].setEventsInit(true);
									gates[i].setShowLoadingEvents(true);
								}

								switch (gates[i].getEventMQ())
								{
								// When its tile is expanded a door moves to 1 and every other door
								// goes back to 0, so one door requests events at a time.
								case 0: //Sin pedir eventos
								{
									if (doorsView[i].isExpanded())
									{
										gates[i].setEventMQ(1); //Lanzando por primera vez.
										int index1;
										for(index1 = 0;index1<10;index1++)
										{
											if (i != index1)
											{
												gates[index1].setEventMQ(0);
											}
										}
									} 						
								}	
								break;

								// Stores the server's event count as the baseline for state 4,
								// then asks for the first range. Model "2" asks door "0" for 1..2,
								// model "4" asks door i for 1..2, and the others ask door i for
								// 1..10. It arms the request timeout and moves to 2.
								case 1: //Pedir los primeros eventos
								{
									if ((xml.getCurrentModel().equals("2")) || (xml.getCurrentModel().equals("4"))) {
										xml.getTodayEventsMini(i);
										gates[i].setNumEventServer(xml.getTodayEventsMini(i));
									} else {
										gates[i].setNumEventServer(xml.getdoorEvents(i));
									}
									gates[i].setShowLoadingEvents(true);
									doorsView[i].setExpanded(true);
									if (xml.getCurrentModel().equals("2")) {
										xml.getEventDynamicInfo("0", 1, 2);
									} else if (xml.getCurrentModel().equals("4")) {
										xml.getEventDynamicInfo(String.valueOf(i), 1, 2);
									} else {
										xml.getEventDynamicInfo(String.valueOf(i), 1, 10);
									}
									gates[i].setTimeoutEventMQ(xml.getkTimeoutRequest());
									gates[i].setEventMQ(2);
								}
								break;
									
								// A positive data flag moves to 3. A timeout reaching 0 or a
								// negative flag sends the door back to 1 to ask again; the second
								// check runs after the first, so it wins when both hold.
								case 2: //Esperando respuesta
									if (xml.getNewEventDataReceived() > 0){ gates[i].setEventMQ(3); }
									if ((gates[i].getTimeoutEventMQ() == 0) || (xml.getNewEventDataReceived() < 0)) {
										gates[i].setEventMQ(1);
										gates[i].setShowLoadingEvents(false);
										doorsView[i].setExpanded(true);
									}								   
									break;
									
								// The received list for this door is turned into dated,
								// newest-first rows by prepareEvents2 and stored in the gate, and
								// the door moves to 4.
								case 3: //Eventos recibidos
								{
									List<Map<String, String>> events = null;
									ArrayList<Event> listEvents = new ArrayList<Event>();

									events = xml.getListOfEventsDoor(i);
									Log.e("EVENTOS", "TODO OK");
									for (int idx = 0; idx < events.size(); idx++) {
										Map<String, String> entry = events.get(idx);
										Event newEvent = new Event();
										if (entry.size() > 0) {
											for (Map.Entry<String,String> resu : entry.entrySet()) {
												if (resu.getKey().equals("id")) {
													newEvent.setId(Float.parseFloat(resu.getValue().toString()));
												}
											}
										}
									}
									listEvents = prepareEvents2(events);

									gates[i].setEvents(listEvents);

									gates[i].setShowLoadingEvents(false);
									doorsView[i].setExpanded(true);
									gates[i].setEventsInit(true);

                                    gates[i].setEventMQ(4);
								}
									break;

                                // Polls the server's event count for this door. When it differs
                                // from the baseline stored in 1 or 5, the door returns to 1 and
                                // the list is loaded again.
                                case 4: //Comprobar si hay eventos nuevos en el servidor
                                    gates[i].setShowLoadingEvents(false);
                                    doorsView[i].setExpanded(true);
                                    if ((xml.getCurrentModel().equals("2")) || (xml.getCurrentModel().equals("4"))) {
                                        int todayEventsMini = xml.getTodayEventsMini(i);
                                        int numEventServer = gates[i].getNumEventServer();

										Log.v("events","getTodayEventsMini:"+todayEventsMini);
										Log.v("events","getNumEventServer:"+numEventServer);

                                        if ((xml.getTodayEventsMini(i) != gates[i].getNumEventServer())) {
                                            gates[i].setEventMQ(1);
                                        }
                                    } else {
                                        if (xml.getdoorEvents(i) != gates[i].getNumEventServer()) {
                                            gates[i].setEventMQ(1);
                                        }
                                    }
                                    break;

								// Refreshes the baseline, then pages further back using the last
								// range the device was asked for and the door's total event count.
								case 5: //Pedir más eventos
								{
									if ((xml.getCurrentModel().equals("2")) || (xml.getCurrentModel().equals("4"))) {
										gates[i].setNumEventServer(xml.getTodayEventsMini(i));
									} else {
										gates[i].setNumEventServer(xml.getdoorEvents(i));
									}
									gates[i].setShowLoadingEvents(true);
									doorsView[i].setExpanded(true);
									int totalEvents = xml.getgggDeviceDoorTotalEvents(i);
									if ((xml.getCurrentModel().equals("2")) || (xml.getCurrentModel().equals("4"))) {
										// The next range starts one step later (one for models "2"
										// and "4", ten for others). Paging stops and returns to
										// state 4 when the range passes the total (for others: when
										// the total is already asked) or the last reply was empty.
										int lastDayAsk = xml.getgggDeviceDoorLastDayAsk();
										int nextDayAsk = lastDayAsk + 1;
										int numReceived = xml.getNumEventReceivedInLastResponse(i);
										if ((nextDayAsk > totalEvents) || (numReceived == 0)) {
											Log.v("test", "No hay mas eventos");
											gates[i].setEventMQ(4);
											// continue moves on to the next door and skips the
											// timeout and the move to 2 below.
											continue;
										}
										if (xml.getCurrentModel().equals("2")) {
											xml.getEventDynamicInfo("0", lastDayAsk, nextDayAsk);
										}
										if (xml.getCurrentModel().equals("4")) {
											xml.getEventDynamicInfo(String.valueOf(i), lastDayAsk, nextDayAsk);
										}
									} else {
										// For example, with last ask 10 and total 25 this asks
										// 10..20. With last ask 30 (30 >= 25), or an empty last
										// reply, the door returns to 4.
										int lastDayAsk = xml.getgggDeviceDoorLastDayAsk();
										int nextDayAsk = lastDayAsk + 10;
										int numReceived = xml.getNumEventReceivedInLastResponse(i);
										if ((lastDayAsk >= totalEvents) || (numReceived == 0)) {
											Log.v("test", "No hay mas eventos");
											gates[i].setEventMQ(4);
											continue;
										}
										xml.getEventDynamicInfo(String.valueOf(i), lastDayAsk, nextDayAsk);
									}
									gates[i].setTimeoutEventMQ(xml.getkTimeoutRequest());
									gates[i].setShowLoadingEvents(true);
									gates[i].setEventMQ(2);
								}
								break;

								default:
									break;
								}

							}
							
							// A door is enabled when it has permission, a non-empty name and the
							// enabled flag. Its id is set to its slot, which lets manageDoor
							// expand it, and its open state, name, gate type, mode and image are
							// copied from xml.
							for(int i=0;i<10;i++) //Complete estados y nombres..
							{
								if (xml.getdoorPermision(i)) { //IF DOOR PERMISION
					        		if ((xml.getdoorName(i).length() > 0) && (xml.getdoorEnabled(i))) //IF DOOR NAME
					        		{
					        			gates[i].setGateEnabled(xml.getdoorEnabled(i));
					        			if (xml.getdoorStatus(i).equals( "closed" )){ gates[i].setOpened(false);} else { gates[i].setOpened(true); }
					        			gates[i].setId(i);
					        			
					        			gates[i].setName(xml.getdoorName(i));
					        			gates[i].setIsGate(xml.getdoorIsGate(i));
										gates[i].setModo(xml.getdoorModo(i));

					        			numDoorsEnabled++;
					        			
					        			runOnUiThread(createRunnable(i));
					        			
					        		} //IF DOOR NAME
					        		else
					        		{
					        			gates[i].setGateEnabled(false);
					        		}
					        		
								} //IF DOOR PERMISION
								else
								{
									gates[i].setGateEnabled(false);
								}
							}

							// With no enabled door the header falls back to the app name and the
							// no-doors view appears. Otherwise that view is hidden.
							if(numDoorsEnabled == 0)
							{
								headText.setText(getString(R.string.app_name));
								showNoDoorsView();
							}
							else
							{
								noDoorsLayout.setVisibility(View.GONE);
							}
							
							totalDoors = numDoorsEnabled;
							
							for (int i = 0; i < 10; i++) //IF TODOS LOS DOORENABLED
							{
								// Per-door command machine. 0 syncs the open state and waits in 9.
								// A close or open wish from the tile sends the activation and
								// waits in 10 or 20 for the status to change. Timeout or a failed
								// send goes to 12 or 22, and success goes to 11 or 21. Each of
								// those re-enables the button and returns to 0.
								switch (gates[i].getEstadoMQ())
								{
								case 0: //Estado inicial
									gates[i].setEstadoMQ(9);
									if (xml.getdoorStatus(i).equals( "opened" )) { gates[i].setOpened(true); } else { gates[i].setOpened(false); }
									break;

								case 9: //Esperando orden del usuario
	                				{
						        		if (xml.getdoorStatus(i).equals( "opened" )) 
										{ 
						        			gates[i].setOpened(true);
											if (doorView[i].getUserWantToClose()) //for sure
											{

												// A door in "front door" mode refuses to close: it
												// shows an alert, clears the wish and returns to 0
												// without sending anything.
												if(gates[i].getModo().equals("front door")){
													alertError(getResources().getString(R.string.no_close_front_door));
													gates[i].setEstadoMQ(0);
													gates[i].setTimeOut(0);
													gates[i].setWorking(false);
													gates[i].setBlocked(false);
													doorView[i].setDisableButton(false);
													doorView[i].setUserWantToClose(false);
												}
												else {
													// The button is disabled and the 110 s countdown
													// starts before the command goes out. The same
													// activation command is sent for open and close,
													// with the door index as text.
													gates[i].setTimeOut(kTimeOutDoorToOpenClose);
													gates[i].setEstadoMQ(10);
													doorView[i].setDisableButton(true);
													doorView[i].setUserWantToClose(false);
													String sendThisdoor = "" + i;
													xml.sendGarageOnOffActivation(sendThisdoor);
												}
												
											}
						        		}

				        				if ( xml.getdoorStatus(i).equals( "closed" ) ){ gates[i].setOpened(false); if (doorView[i].getUserWantToOpen()) //for sure
				        				{
											gates[i].setTimeOut(kTimeOutDoorToOpenClose);
											gates[i].setEstadoMQ(20);
											doorView[i].setDisableButton(true);
											doorView[i].setUserWantToOpen(false);
											String sendThisdoor = ""+i;
											xml.sendGarageOnOffActivation(sendThisdoor);
										} }

	                				}

									break;
									
								// The three checks run in order and a later one wins. A door that
								// reports closed on the same pass its timeout reaches 0 ends in
								// 12, not 11.
								case 10: //Esperando a que la puerta se cierre
									if ( xml.getdoorStatus(i).equals( "closed" ) ) 
									{
										gates[i].setEstadoMQ(11);
										Log.v("test", "En estado 10, nos vamos al 11 por closed");
									}
									
									if (gates[i].getTimeOut() == 0)
									{
										gates[i].setEstadoMQ(12); //timeout, no puede cerrar.
										Log.v("test", "En estado 10, nos vamos al 12 por timeout");
									}
									
									if (xml.getAnswerFromGarageOnOffActivation(i) < 0){ gates[i].setEstadoMQ(12); //porque no se ha podido ni mandar..
									// A failure text is shown as an alert only when it is longer
									// than 5 characters.
									if ((xml.getAnswerFromGarageOnOffActivationTXT(i).length()>5)) { alertError(xml.getAnswerFromGarageOnOffActivationTXT(i)); }
									Log.v("test","Command send failed..");}
									
									break;

								case 11: //cerrada
									doorView[i].setDisableButton(false);
									gates[i].setOpened(false);
									gates[i].setEstadoMQ(0);
									gates[i].setTimeOut(0);
									gates[i].setWorking(false);
									gates[i].setBlocked(false);
									break;
									
								case 12: //no se ha cerrado
									doorView[i].setDisableButton(false);
									gates[i].setEstadoMQ(0);
									gates[i].setTimeOut(0);
									// The close did not happen, so the door is shown as open
									// again.
									gates[i].setOpened(true);
									gates[i].setWorking(false);
									gates[i].setBlocked(false);
									break;

								case 20: //Esperando a que la puerta se abra
									if ( xml.getdoorStatus(i).equals( "opened" ) ) //we did the activation, comrobamos que la puerta ha cambiado ya...
									{
										gates[i].setEstadoMQ(21);
									}
									
									if (gates[i].getTimeOut() == 0)
									{
										gates[i].setEstadoMQ(22); //timeout, no puede abrir.
									}
									
									if (xml.getAnswerFromGarageOnOffActivation(i) < 0){ gates[i].setEstadoMQ(22); //porque no se ha podido ni mandar..
									Log.v("test","Command send failed..");
									if ((xml.getAnswerFromGarageOnOffActivationTXT(i).length()>5)) { alertError(xml.getAnswerFromGarageOnOffActivationTXT(i)); }
									}
									break;

								case 21: //abierta
									doorView[i].setDisableButton(false);
									gates[i].setOpened(true);
									gates[i].setWorking(false);
									gates[i].setBlocked(false);
									gates[i].setEstadoMQ(0);
									gates[i].setTimeOut(0);
									break;

								case 22: //no se ha abierto
									doorView[i].setDisableButton(false);
									// The open did not happen, so the door is shown as closed
									// again.
									gates[i].setOpened(false);
									gates[i].setWorking(false);
									gates[i].setBlocked(false);
									gates[i].setEstadoMQ(0);
									gates[i].setTimeOut(0);
									break;

								default:
									break;
					        		
								}
							} //Para 10 doors. END TODOS LOS DOORENABLED

							// Repaint after both machines so the tiles reflect this pass's states.
							paintGates();
						}
						else //NO
						{
							viewLoading();
							viewLoading();
							configImage.setOnClickListener(null);
							configImage.setVisibility(View.INVISIBLE);
							
							// The model "2" firmware dialog is dropped while disconnected.
							if (alertFWUpdate != null)
							{
								if (alertFWUpdate.isShowing())
								{
									alertFWUpdate.dismiss();
								}
								alertFWUpdate = null;
							}
						}


					}
				});
				
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}
		
	}
	/**
	 * Builds Events from "id", "txt" (HTML turned into plain text) and "date" (parsed with
	 * seconds), and skips empty maps. It sorts them by time, reverses to newest first and inserts
	 * a header Event with id -1 before the first event of each day. Events at 10:00 and 09:00 on
	 * one day and 18:00 the day before give: header, 10:00, 09:00, header, 18:00.
	 */
	private ArrayList<Event> prepareEvents2(List<Map<String, String>> events)
	{
		ArrayList<Event> pre = new ArrayList<Event>();
		for (int idx = 0; idx < events.size(); idx++) {
			Map<String, String> entry = events.get(idx);
			Event newEvent = new Event();
			if (entry.size() > 0) {
				for (Map.Entry<String,String> resu : entry.entrySet()) {
					if (resu.getKey().equals("id")) {
						newEvent.setId(Float.parseFloat(resu.getValue().toString()));
					}
					if (resu.getKey().equals("txt")) {
						newEvent.setName((Html.fromHtml(resu.getValue().toString())).toString());
					}
					if (resu.getKey().equals("date")) {
						String buff = resu.getValue();
						newEvent.setFecha(buff);
						newEvent.setFechal(Utils.processDate(buff, "yyyy-MM-dd' 'HH:mm:ss"));
					}
				}
				pre.add(newEvent);
			}
		}
		//Hasta aquí ya se han cargado todos los eventos recibidos.
		//ADEMAS todos llevan su debida fecha.

		//Ahora lo que hay que hacer es:
		//1.Ordenar los eventos..
		//2.Intercalar las fechas donde corresponda..

		Collections.sort(pre, new Comparator<Event>() {
			@Override
			public int compare(Event o1, Event o2) {
				if (o1.getFechal() < o2.getFechal())
					return -1;

				if (o1.getFechal() > o2.getFechal())
					return 1;

				return 0;
			}
		});

		Collections.reverse(pre);
		int total = pre.size();
		ArrayList<Event> finals = new ArrayList<Event>();
		long date = 0;
		String fechainicio = "";
		for(int ii = 0;ii<total; ii++)
		{
			Event ev = pre.get(ii);

			// For the first event, fechainicio is set before the parse check. If that date parses
			// to 0, the event is left out and the next event goes through the day-change branch
			// against date 0.
			if (fechainicio.isEmpty())
			{
				fechainicio = ev.getFecha();
				long dateComplex = Utils.processDate(fechainicio,"yyyy-MM-dd' 'HH:mm");
				if (dateComplex == 0){
					continue;
				}
				String dateToEvent = Utils.getDateToEvent(dateComplex);
				// The time of the current day's first event, used by sameDay to spot the next
				// change of day.
				date = ev.getFechal();
				finals.add(new Event(-1, dateToEvent,""));
			}
			else if(!Utils.sameDay(date, ev.getFechal()))
			{
				fechainicio = Utils.getDateToEvent(Utils.processDate(ev.getFecha(),"yyyy-MM-dd' 'HH:mm"));
				finals.add(new Event(-1, fechainicio,""));
				fechainicio = ev.getFecha();
				if(fechainicio == null)
				{
					fechainicio = "";
				}
				date = ev.getFechal();
			}

			finals.add(ev);
		}

		return finals;
	}


	private ArrayList<Event> prepareEvents(List<Map<String, String>> events)
	{
		ArrayList<Event> pre = new ArrayList<Event>();
		ArrayList<Event> finals = new ArrayList<Event>();
		for (int idx = 0; idx < events.size(); idx++) {
			Map<String, String> entry = events.get(idx);
			Event newEvent = new Event();
			if (entry.size() > 0) {
				for (Map.Entry<String,String> resu : entry.entrySet()) {
					if (resu.getKey().equals("id")) {
						newEvent.setId(Float.parseFloat(resu.getValue().toString()));
					}
					if (resu.getKey().equals("txt")) {
						newEvent.setName(resu.getValue());
					}
					if (resu.getKey().equals("date")) {
						String buff = resu.getValue();
						newEvent.setFecha(buff);
						newEvent.setFechal(Utils.processDate(buff, "yyyy-MM-dd' 'HH:mm"));
					}
				}
				pre.add(newEvent);
			}
		}
		//Hasta aquí ya se han cargado todos los eventos recibidos.
		//ADEMAS todos llevan su debida fecha.

		//Ahora lo que hay que hacer es:
		//1.Ordenar los eventos..
		//2.Intercalar las fechas donde corresponda..

		Collections.sort(pre, new Comparator<Event>() {
			@Override
			public int compare(Event o1, Event o2) {
				if (o1.getFechal() < o2.getFechal())
					return -1;

				if (o1.getFechal() > o2.getFechal())
					return 1;

				return 0;
			}
		});
		Collections.reverse(pre);


		int total = pre.size();

		long date = 0;
		String fechainicio = "";
		for(int ii = 0;ii<total; ii++)
		{
			Event ev = pre.get(ii);

			if (fechainicio.isEmpty())
			{
				fechainicio = ev.getFecha();
				String dateToEvent = Utils.getDateToEvent(Utils.processDate(fechainicio, "yyyy-MM-dd' 'HH:mm"));
				date = ev.getFechal();
				finals.add(new Event(-1, dateToEvent,""));
			}
			else if(!Utils.sameDay(date, ev.getFechal()))
			{
				fechainicio = Utils.getDateToEvent(Utils.processDate(ev.getFecha(), "yyyy-MM-dd' 'HH:mm"));
				finals.add(new Event(-1, fechainicio,""));
				fechainicio = ev.getFecha();
				if(fechainicio == null)
				{
					fechainicio = "";
				}
				date = ev.getFechal();
			}

			finals.add(ev);
		}

		return finals;
	}


	public double stringToDoubleGGG(String transform)
	{
		double ret;
		transform = transform.replace(",",".");
		transform = transform.replace("\u2212","-");
			try{
				String.format(Locale.ENGLISH, "%.1f", Double.parseDouble(transform));
				transform = transform.replace(",",".");
				transform = transform.replace("\u2212","-");
				ret = Double.parseDouble(transform);
			}catch (NumberFormatException e) {
				ret = -1000000;
			}

		return ret;
	}


	
	/**
	 * Every 500 ms it posts one pass of the connection machine to the UI thread. Each pass reloads
	 * the current device first, and an exception inside a pass is swallowed, so the next pass runs
	 * normally.
	 */
	private class LoopTimerTryConnect extends Thread{

		@Override
		public void run() {
			contEspera = 0;
			while(exit==false)
			{
				runOnUiThread(new Runnable() {
					String auxAddress = "";
					@Override
					public void run() {
						checkObjects();
						currentD = deviceList.getDevice(deviceList.getCurrentDevice());
				try {
						switch (EstTryToConnect) //FLUJO PRINCIPAL.
						{
						
						case 0: //INIT
						{
							// Tears down any previous session and moves on. During a model "0"
							// firmware upgrade it stays here and shows "connecting".
							if (!upgrading)
							{
								xml.reset();
								xml.stopXML();
								EstTryToConnect++;
							}
							else
							{
								statusConnection(getString(R.string.connecting_to) + " " + currentD.getGggName(), CONNECTING, currentD.getGggModel());
							}
						}
						break;

						case 1:																
							{
								// It moves on only when at least one device is stored; until then
								// xml is reset and stopped on each pass.
								if (deviceList.getCount() > 0)
								{
									EstTryToConnect++;
									statusConnection(getString(R.string.connecting_to) + " " + currentD.getGggName(), CONNECTING, currentD.getGggModel());
								}
								xml.reset();
								xml.stopXML();
								contEspera = 0;
								
							}
							break;
							
						case 2: //WAIT FOR WIFI!
			
							{			
								// With Wi-Fi on, it waits until discovery has started, the
								// device's LAN address is known, or more than 4 passes have gone
								// by. Without Wi-Fi it moves on at once, and state 3 then takes
								// the remote address.
								if (udp != null)
								{
									contEspera++;
										if ( udp.iswifiConnected() == true )
										{
											if ((udp.isStarted() == true ) || (contEspera > 4 ) || !TextUtils.isEmpty(udp.findIPForThisID(currentD.getGggID())))
											{
											//Si esta habilitado y hay Wifi REALMENTE seguir..
											EstTryToConnect++;	
											}
										}
										else
										{
											//Si no esta habilitado, seguir de todas maneras.
											EstTryToConnect++;
											
										}
								}	
							}
							break;
							
						case 3: //DEVICE SEARCH LOCAL OR WEBSITE.
						    if (udp != null)
						    {
							    String address = udp.findIPForThisID(currentD.getGggID());
							    blocalIP = false;
							    // A discovered LAN address of 5 or more characters is used over
							    // plain HTTP and sets blocalIP. Otherwise a remote HTTPS address
							    // built from the device id is used.
							    if (( address != null ) && (address.length() >= 5) ){
									blocalIP = true;
									address = "http://" + address;
									currentAddress = address;
								    
							    }else{
									currentAddress = "https://"+ currentD.getGggID() + ".remote-access.example";
									blocalIP = false;
							    }

								// Starts the answer timeout, sets up xml with the address,
								// lower-cased login, password, model and language, and sends the
								// fast-info request that state 4 waits for.
								timerTryToConnect = ( xml.getkTimeoutRequest()/1000 );
								Log.v("test","pasamos:" + currentAddress + " login:" + currentD.gggLog);
								
								xml.reset();
								xml.setCurrentAddress(currentAddress);
								xml.setCurrentLogin(currentD.getGggLog().toLowerCase());
								xml.setCurrentPass(currentD.getGggPass());
								xml.setCurrentModel(currentD.getGggModel());
								xml.setLanguage(Locale.getDefault().getLanguage());
								
								xml.getFastInfoFromGGGWithAddressAndSetModel(); //Get my model.
								EstTryToConnect++;	
							}						
	
							break;
							
						case 4: //WAIT FOR RESPONSE
							{
								// If the answer map has no parseable "error" yet, parseInt throws.
								// The catch around the switch ends the pass and state 4 is polled
								// again. An error of 0 means still waiting, until
								// timerTryToConnect reaches 0.
								Map<String, String> errorN = xml.getAnswerFastInfoFromGGGwithAddress();
											
								int error = Integer.parseInt(errorN.get("error"));
								String errorCode = errorN.get("errorcode");
								String name = errorN.get("name");
								
								if (error > 0) //HEMOS CONECTADO!!
								{
									// Success goes to the local loop 40 or the remote loop 50,
									// depending on how the address was found.
									if (blocalIP){
										Log.v("test","Inicialmente Conectado por Wi-Fi");
										EstTryToConnect = 40; //LocalIP
									}else{
										Log.v("test","inicialmente Conectado por Remote Access");
										EstTryToConnect = 50; //Remote IP
									}
									break;
								}
								else if(error < 0)
								{
									// Code "11" shows the error, asks for a new password and parks
									// the machine in 254. Any other negative result backs off for
									// 3 s in 255 and retries from 0.
									if (errorCode.equals("11")) //LoginError
									{
										statusConnection(currentD.getGggName() + ": " + handleNewError(errorCode,name), CONNECTING_ERROR, currentD.getGggModel());
										showAuthDialog(HomeActivity.this,getString(R.string.AlertTitle_1) + currentD.getGggLog() + " " + getString(R.string.AlertTitle_2) + currentD.getGggName() + getString(R.string.AlertTitle_3), alertListener);		
										// State 254 has no case, so the flow stays here until
										// alertListener sets 0 or 255. Closing the dialog with
										// back or a tap outside calls its onCancel.
										EstTryToConnect = 254; //Esto no existe
										timerSleep = 3;
										udp.clear();
										xml.reset();
										xml.stopXML();
									}
									else
									{
										timerSleep = 3;
										EstTryToConnect = 255;
										udp.clear();
										xml.reset();
										xml.stopXML();
										statusConnection(currentD.getGggName() + ": " + handleNewError(errorCode,name), CONNECTING_ERROR, currentD.getGggModel());
									}
									
									break;
								}
								else if (timerTryToConnect == 0)
								{
									timerSleep = 3;
									EstTryToConnect = 255;
									udp.clear();
									xml.reset();
									xml.stopXML();	
									statusConnection(getString(R.string.connection_failed) + " " + currentD.getGggName(), CONNECTING_ERROR, currentD.getGggModel());
									break;
								}

							} // END WAIT FOR RESPONSE.
							break;
							
						case 40: //LOCAL (Wi-Fi) LOOP
							{
								// The local session restarts from 0 when xml reports it is
								// disconnected or Wi-Fi is lost.
								if (udp!=null && xml!=null)
								{
									if (xml.isConnected() == false )
									{
										EstTryToConnect = 0; //INIT doTOP
									}
									
									if (!udp.iswifiConnected())
									{
										//Ir al INIT.
										EstTryToConnect = 0; //INIT.
										xml.reset();
										xml.stopXML();
										udp.clear();
									}
									
								}
							}
							break;
							
						case 50: //REMOTE ACCESS LOOP!
							{
								if (udp!=null && xml!=null)
								{
									if (xml.isConnected() == false )
									{
										EstTryToConnect = 0; //INIT doTOP
									}
									
									// While connected remotely, each pass checks whether the
									// device has appeared on the LAN. If so it switches xml to the
									// local address, sends a fresh fast-info request and moves to
									// the local loop 40.
									String addressL = udp.findIPForThisID(currentD.getGggID()); //Si aparece en la red local, pasar a conexión local.
									blocalIP = false;
									if (( addressL != null ) && (addressL.length() >= 5) ){
										blocalIP = true;
										currentAddress = "http://" + addressL;
										xml.setCurrentAddress(currentAddress);
										timerTryToConnect = ( xml.getkTimeoutRequest()/1000 );
										xml.getFastInfoFromGGGWithAddressAndSetModel();
										EstTryToConnect = 40;
									}
								}
							}
							break;
							
						case 255:
				            {

								// After the 3 s back-off the machine restarts from 0.
								if (timerSleep == 0)
								{
					                EstTryToConnect = 0;
									break;
				
								}
								
				            }
							break;
						
						default:
							break;
						}
				}catch (Exception e){
					
				}
				}});
				
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}		
		
		}
		
	}
	
	/**
	 * Called on each connected MainLoop pass. Model "0" offers an update once per resume to the
	 * "admin" login when the device says one is available. Model "2" runs the estFirmwareMini
	 * machine, one step per pass.
	 */
	private void showFirmwareUpdate()
	{
		if (xml==null) {
            return;
        }

		if (xml.getCurrentModel().equals("0"))
		{
		    
			if (xml.getgggFirmwareAvailable().equals("yes") && xml.getCurrentLogin().equals("admin"))
			{						
				if (!alertFirmwareUpdate)
				{
					alertFirmwareUpdate = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(context);

					builder.setMessage(getString(R.string.FIRMWARE_DESCRIPTION));
					builder.setCancelable(false);

					builder.setPositiveButton(
						getString(R.string.FIRMWARE_LATER_BUTTON),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

					builder.setNegativeButton(
						getString(R.string.FIRMWARE_UPGRADE_BUTTON),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, int id) {
								// 200 is kept when the version does not parse, so such devices
								// take the web update path below.
								int curFW = 200;

								try
								{
									curFW = Integer.parseInt(xml.getgggSWversion());
								}
								catch (NumberFormatException e)
								{

								}


								// Versions below 240 open the device's web update page. Newer ones
								// get the direct update command and a progress dialog, and the
								// connection machine restarts at 0.
								if (curFW < 240)
								{
									dialog.cancel();
									launchWebUpdate();
								} else {
									dialog.cancel();
									xml.sendUpdateFirmware();

									updateFirmwareProcess = new ProgressDialog(HomeActivity.this);
									updateFirmwareProcess.setCancelable(false);
									updateFirmwareProcess.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									updateFirmwareProcess.setMessage(getString(R.string.FIRMWARE_DIRECT_UPDATING));
									updateFirmwareProcess.setMax(100);
									updateFirmwareProcess.show();
									EstTryToConnect = 0;
									// Every 800 ms the bar gains 1 of 100, so the wait lasts at
									// most about 80 s. A negative answer before any positive one
									// aborts early. Once the answer is 1 a later negative no
									// longer aborts, and the wait runs until the bar is full.
									new Thread(new Runnable() {
										public void run() {

											try {
												upgrading = true;
												boolean firmwaretime = true;
												// Mientras no haya respuesta, un error aborta la actualización
												boolean waitingAnswer = true;
												while (firmwaretime) {
 													xml.resetTimeout();
													Thread.sleep(800);
													updateFirmwareProcess.incrementProgressBy(1);
													Log.v("progress", "Progress:" + updateFirmwareProcess.getProgress());

													xml.getAnswerFirmwareUpdate();
													if (xml.getAnswerFirmwareUpdate() < 0) {
														if (waitingAnswer) {
															xml.clearAnswerFirmwareUpdate();
															firmwaretime = false;
															waitingAnswer = false;
															upgrading = false;
															updateFirmwareProcess.dismiss();
														}
													}

													if (xml.getAnswerFirmwareUpdate() == 1) {
														if (waitingAnswer) {
															waitingAnswer = false;
														}

													}

													if (updateFirmwareProcess.getProgress() >= updateFirmwareProcess.getMax()) {
														xml.clearAnswerFirmwareUpdate();
														firmwaretime = false;
														upgrading = false;
														updateFirmwareProcess.dismiss();
													}

												}
												upgrading = false;
											} catch (Exception e) {
												e.printStackTrace();
												upgrading = false;
												if (updateFirmwareProcess!=null){
													if (updateFirmwareProcess.isShowing()) {
														updateFirmwareProcess.dismiss();
													}
												}

												if (xml!=null) {xml.clearAnswerFirmwareUpdate();}
											}

										}
									}).start();
								}

							}
						});

					alert = builder.create();
					alert.show();
				}

			}
		}
		else if (xml.getCurrentModel().equals("2"))
		{
            switch (estFirmwareMini)
            {
				case 0:
					// When an update is available it clears the old list and asks for firmwares,
					// including beta ones after 10 taps on the info icon. Otherwise it waits 2
					// passes and checks again.
					if (xml.getgggFirmwareAvailable().equals("yes") )
					{
						xml.cleanFirmwareListMiniReceived();
						//Solicitamos firmwares
                        if(countToEnableBetaFirmwareMini >= K_COUNT_TO_ENABLE_BETA_FIRMWARE) {
                            xml.getFirmwareListMiniServer(true );
                        } else {
                            xml.getFirmwareListMiniServer(false );
                        }

						estFirmwareMini = 10;
					}
					else
                    {
                        estFirmMiniTimer = 2;
                        estFirmwareMini = 255;
                    }
					break;

				case 10:
					//Esperando lista de firmwares asincrona
					if (xml.getFirmwareListMiniReceived() == true )
					{
						// A version and a non-empty list move on to 20. Otherwise the check waits
						// 20 passes and starts over.
						if (xml.getgggSWversion()!=null && xml.getgggSWversion()!=null && xml.getResponseFirmwareMiniList().length() != 0)
						{
                            estFirmwareMini = 20;
						}
                        else{
                            estFirmMiniTimer = 20;
                            estFirmwareMini = 255;
                        }
					}
					break;

				case 20:
				{
					//Explorar e identificar el firmware+version
					//Compararlo con el firmware+version actual
					//Si es mejor versión => Preguntar si quiere actualizar
                    String dfirmware = "";
                    // Index of the best entry found: among entries with a "firmware.id", the one
                    // with the highest integer version above the device's. With the device on 5
                    // and versions 6, 8 and 7, it is the entry with 8.
                    int resultado = -1;
					try {
                        int maxVer = -1;
                        String version = "";
                        List<String> list = new ArrayList<String>();
                        if (xml.getResponseFirmwareMiniList()!=null)
                        {
                            for (int i = 0; i<xml.getResponseFirmwareMiniList().length(); i++)
                            {
                                String commit = "";
                                String date = "";
                                JSONObject firmwareinfo = xml.getResponseFirmwareMiniList().getJSONObject(i);

                                if(firmwareinfo.isNull("commit")) {} else {commit = firmwareinfo.getString("commit");}
                                if(firmwareinfo.isNull("date")) {} else {date = firmwareinfo.getString("date");}
                                if(firmwareinfo.isNull("version")) {} else {version = firmwareinfo.getString("version");}
                                if(firmwareinfo.isNull("firmware.id")) {} else {dfirmware = firmwareinfo.getString("firmware.id");

                                //COMPARAMOS
                                int verFirm = Integer.parseInt(version);
                                    if ( verFirm > Integer.parseInt(xml.getgggSWversion()) ){
                                        if (verFirm > maxVer){ resultado = i; maxVer = verFirm;}}
                                }

                            }
                        }
					} catch (Exception e) {
						// A parse error in the list waits 20 passes and starts over.
						Log.v("test", "Error firmware update:"+e.toString());
                        estFirmMiniTimer = 20;
                        estFirmwareMini = 255;
					}

					try {
						if(resultado >= 0) {
							//Existe una versión superior, guardamos el firmware de esa versión...
							JSONObject firmwareinfo = xml.getResponseFirmwareMiniList().getJSONObject(resultado);
							if(firmwareinfo.isNull("version")) {} else { String newVersion = firmwareinfo.getString("version");}
							String finalFirm = !firmwareinfo.isNull("firmware.id") ? firmwareinfo.getString("firmware.id") : dfirmware;

							//Preguntamos si quiere realmente actualizar.
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setMessage(getString(R.string.FIRMWARE_DESCRIPTION));
							builder.setCancelable(true);

							builder.setPositiveButton(
									getString(R.string.FIRMWARE_LATER_BUTTON),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
                                            estFirmwareMini = 300;
										}
									});

							// The id is stored before the dialog shows, so state 30 can send it
							// when the user chooses upgrade.
							finalFirmwareid = finalFirm;

							builder.setNegativeButton(
									getString(R.string.FIRMWARE_UPGRADE_BUTTON),
									new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, int id) {
											dialog.cancel();
                                            estFirmwareMini = 30;
										}
									});

							alertFWUpdate = builder.create();
							alertFWUpdate.show();

                            // The flow rests in 300 while the dialog is open. Choosing upgrade
                            // moves it to 30, and "later" leaves it in 300.
                            estFirmwareMini = 300;
						}
						else
						{
							//No hay mejor versión
							//Salimos directamente..
							estFirmwareMini = 300;
						}

					} catch (Exception e) {
						Log.v("test", "Error2 firmware update:"+e.toString());
                        estFirmMiniTimer = 20;
                        estFirmwareMini = 255;
					}
				}
					break;

				case 30:
					// Sends the chosen id once and waits for the outcome in 40.
					xml.forceUpdateMini(finalFirmwareid);
					estFirmwareMini = 40;
					break;

				case 40:
					//Buscamos el resultado de la actualización..
					switch (xml.getAnswerFromForceUpdateMini())
                    {
                        case    0:
                            //ESPERANDO
                            break;
                        case    1:
                            //FINALMENTE, ACTUALIZACION CORRECTA...
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setMessage(getString(R.string.OKUpdateFirmMini));
								builder.setCancelable(true);
								builder.setPositiveButton(
										getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
												estFirmwareMini = 300;
											}
										});


								alertFWUpdate = builder.create();
								alertFWUpdate.show();

								estFirmwareMini = 300;
							}
                            break;
                        case    -1:
                            //ERROR DE ACTUALIZACION
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setMessage(getString(R.string.errorUpdateFirmMini));
								builder.setCancelable(true);
								builder.setPositiveButton(
										getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
												estFirmwareMini = 300;
											}
										});


								alertFWUpdate = builder.create();
								alertFWUpdate.show();

								estFirmwareMini = 300;
							}
                            break;
                    }
					break;

				case 255:
					//ESPERA DE X SEGUNDOS PARA RESETEAR PROCEDIMIENTO
					if (--estFirmMiniTimer <= 0)
					{
						estFirmwareMini = 0;
					}

					break;

				default:
					break;
            }


		}
	}
		
	
	/**
	 * Paces requests in 100 ms ticks, counting them in time. While xml is connected it requests
	 * info, waits for event data or about 5 s, registers the push token, then requests info about
	 * every 2 s (4 s for models "2" and "4"). When disconnected it returns to state 0, and an
	 * exception anywhere ends the loop.
	 */
	private class InfoRequest extends Thread {
		
		
		@Override
		public void run() 
		{
			try {
				
				
				int time = 0;
				// The first connected tick starts at 2, skipping the first info request. Any later
				// disconnect sends the flow back through 0.
				int estRequest = 2;
                int timeOutRequest = 100;
                boolean pushForce = false;
				
				while (exit == false)
				{
                    if (xml.isConnected())               {
                        xml.applyTimeout(timeOutRequest);

                    switch (estRequest)
                    {
                    case 0:
                    {
                        if (!xml.getInfoBusy())
                        {
                            xml.getInfo();
                            Log.v("test","-------------------------------------------");
                            Log.v("test","----- TRY ENVIO INFO-----------------------");
                            Log.v("test","-------------------------------------------");
                            estRequest++;
                            time = 0;
						}

                    }

                    break;

                    case 1:
                    {
                        if (!xml.getInfoBusy())
                        {
                            estRequest++;
                            time = 0;
                        }
                    }
                    break;

                    case 2:
                    {
                        Log.v("test","-------------------------------------------");
                        Log.v("test","----- TRY ENVIO EVENTS---------------------");
                        Log.v("test","-------------------------------------------");
                        estRequest++;
                        time = 0;
                    }
                    break;

                    case 3:
                    {

                        if(xml.getNewEventDataReceived() != 0)
                        {
                            estRequest++;
                        }

                        // 1000/100*5 = 50 ticks, about 5 s. After that it moves on without waiting
                        // further and forces the push step as done.
                        if (time > 1000/timeOutRequest*5 )
                        {
                            pushForce = true;
                            estRequest++;
                        }
                    }
                    break;
                    case 4:
                    {
                        // The token must be non-null, non-empty and longer than 5 characters, with
                        // no registration in flight and none confirmed. Otherwise it gives up
                        // after 50 ticks and moves on with pushForce set.
                        if( ( deviceList.getRegID() != null && (!deviceList.getRegID().equals(""))  ) &&  (  deviceList.getRegID().length() > 5 ) && !xml.sendPushregisterBusy() && !xml.isPushRegisteredOK() )
                        {
                            Log.v("test","-------------------------------------------");
                            Log.v("test","----- TRY ENVIO REGISTER-------------------");
                            Log.v("test","-------------------------------------------");
                            String firebaseToken = deviceList.getRegID();
                            xml.sendNewPushRegister(firebaseToken, HomeActivity.this);
                            estRequest++;
                            time = 0;
                        }
                        else{Log.v("test","register not redy to be sent");
                            if (time > 1000/timeOutRequest*5)
                            {
                                pushForce = true;
                                estRequest++;
                                time = 0;
                            }
                        }
                    }
                    break;

                    case 5:
					{
						// Once the info request and push registration have settled, or push was
						// forced, it waits more than 20 ticks (40 for models "2" and "4") and
						// moves to 6.
						if((!xml.getInfoBusy()&&(xml.isPushRegisteredOK()||!xml.sendPushregisterBusy()))||pushForce)
						{
							if(currentD.getGggModel().equals("2")||currentD.getGggModel().equals("4")) {
								if (time > 1000/timeOutRequest* K_TIME_ASK_INFO_SOMWI) {
									estRequest++;
									time = 0;
								}
							} else {
								if (time > 1000/timeOutRequest* K_TIME_ASK_INFO_OBTEBEX) {
									estRequest++;
									time = 0;
								}
							}
						}
					}
                    break;

                    case 6:
                    {
                        if (!xml.getInfoBusy()){
                            xml.getInfo();
                            Log.v("test","-------------------------------------------");
                            Log.v("test","----- TRY ENVIO INFO-----------------------");
                            Log.v("test","-------------------------------------------");
                            time = 0;
                            // After each info request the flow returns to 5, so 5 and 6 alternate
                            // for as long as the connection lasts.
                            estRequest = 5;}
                    }
                    break;

                    default:
                        Log.v("test","NUNCA tiene que aparecer esto estRequest=" + estRequest);
                        break;
                    }//End Switch


                }//End connected
				else
                {
					// A disconnect restarts the flow at 0, so it requests info first after
					// reconnecting.
					estRequest = 0; //EST INICIAL SI NO ESTA CONECTADO..
				}
							
				time++;
							
				try {
					Thread.sleep(timeOutRequest);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
			
			} catch (Exception e)
			{
				Log.v("test","Excepcion de la rutina de enviar requests INFO, EVENTS al deispositivo..");
			}

			
		}

	}
	
	/**
	 * Replaces any dialog in alert, including the model "0" firmware dialog, so only one shows
	 * at a time. It can be closed only with OK.
	 */
	private void alertError(String alertText){
		if (alert != null)
		{
			alert.dismiss();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(alertText);
		builder.setCancelable(false);
		builder.setPositiveButton(
				getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		alert = builder.create();
		alert.show();
	}

	/**
	 * Acts only while the view is hidden, so the 500 ms passes do not restart the animation. For
	 * the "admin" login the arrow pulses between normal and 1.5x size, 1.5 s each way, and the
	 * config icon shows. Other logins see the no-active-devices text with no arrow and no config
	 * icon.
	 */
	private void showNoDoorsView(){
		int visibility = noDoorsLayout.getVisibility();
		if (visibility == View.GONE) {
			System.out.println("View is currently GONE");
		} else if (visibility == View.VISIBLE) {
			System.out.println("View is currently VISIBLE");
		} else {
			System.out.println("View is currently INVISIBLE");
		}
		if (noDoorsLayout.getVisibility() == View.GONE) {
			if((currentD != null) && (currentD.getGggLog().equalsIgnoreCase("admin")))
            {
                arrowImage.setVisibility(View.VISIBLE);
                PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.5f);
                PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.5f);
                ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(arrowImage, pvhX, pvhY);
                anim.setRepeatCount(ObjectAnimator.INFINITE);
                anim.setRepeatMode(ObjectAnimator.REVERSE);
                anim.setDuration(1500);
                anim.start();
                arrowAnimator = anim;

                configImage.setVisibility(View.VISIBLE);

                textNoDevices = (TextView) findViewById(R.id.text_add_device);
            }
            else
            {
                textNoDevices.setText(getString(R.string.no_devices_active));
                arrowImage.setVisibility(View.GONE);

                configImage.setVisibility(View.INVISIBLE);
            }
			noDoorsLayout.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Acts only while the no-doors view is visible.
	 */
	private void closeNoDoorsView(){
		if (noDoorsLayout.getVisibility() == View.VISIBLE) {
			// The arrow's pulse stops with the view, back at its normal size.
			if (arrowAnimator != null) { arrowAnimator.cancel(); arrowImage.setScaleX(1f); arrowImage.setScaleY(1f); }
			arrowImage.setVisibility(View.GONE);
			noDoorsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * exit is set first, so every loop stops at its next check. Then tiles are collapsed, the
	 * password dialog closed and events cleared, and the threads are interrupted and nulled so
	 * onResume restarts them. After that xml and udp are stopped and nulled, the gate machines and
	 * dialogs are reset and scrolling is turned back on.
	 */
	private void closeAll()
	{
		
		exit = true;
        closeAllDoors();
        dismissAuthDialog();

		for (int i = 0;i<10;i++)
		{

			gates[i].setEventMQ(0);
			gates[i].setEventsInit(false);
			// Cleared so reopening a door reloads its events from state 0.
			gates[i].removeAllEvents();

		}

		try {
			if (loopTimerTryConnect != null) {
				loopTimerTryConnect.interrupt();
				loopTimerTryConnect = null;
			}
		}catch (Exception e){

		}

		try {
			if (mainLoop != null) {
				mainLoop.interrupt();
				mainLoop = null;
			}
		}catch (Exception e){

		}

		if (timerThread != null) {
			timerThread.interrupt();
			timerThread = null;
		}

		try {
			if (inforequest != null) {
				inforequest.interrupt();
				inforequest = null;
			}
		}catch (Exception e){

		}

		if(xml!= null){xml.stopXML();}

		for(int i=0;i<10;i++){
            doorsView[i].resetAll();
		}

		for (int i = 0;i<10;i++)
		{
			gates[i].setEstadoMQ(0);
			gates[i].setTimeOut(0);
			gates[i].setEventMQ(0);
			gates[i].setTimeoutEventMQ(0);
		}

		if (xml != null)
		{
			xml.stopXML();
			xml = null;
		}

		if (udp != null)
		{
			udp.stop();
			udp = null;
		}

		if (alert != null)
		{
			if (alert.isShowing())
			{
				alert.dismiss();
			}
			alert = null;
		}


		if (updateFirmwareProcess != null) {
			if (updateFirmwareProcess.isShowing()) {
				updateFirmwareProcess.dismiss();
			}
			updateFirmwareProcess = null;
		}
		if (alertFWUpdate != null) {
			if (alertFWUpdate.isShowing()) {
				alertFWUpdate.dismiss();
			}
			alertFWUpdate = null;
		}
		// Resets the model "2" firmware flow, so the next connection checks again.
		estFirmwareMini = 0;

		if (contenidoView != null)
		{
			contenidoView.setScrollingEnabled(true);
			Log.v("scroll","Reactivando scroll en onResume()");
		}
	}

	//------------------------------------------------------
	// CLICK LISTENERS
	//------------------------------------------------------

	@Override
	public void onClick(View view) {
		// The config icon opens the device's web configuration while connected and the app's
		// configuration screen otherwise. The user icon opens user management, and tile clicks
		// feed the double-click check. Exceptions, such as xml being null after closeAll, are
		// swallowed.
		try {
			if (view == configImage) {
					if (xml.isConnected()) {
						launchWebViewConfig();
					} else {
                        showConfiguration();
					}
			}
			else if (view == userImage) {
				launchWebViewUser();
			}
			else if(view instanceof ItemGate) {
				long clickTime = System.currentTimeMillis();

				if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
					onDoubleClick(view);
				}
				lastClickTime = clickTime;
			}
		}
		catch(Exception e)
		{
		}
	}


	/**
	 * Closes any open dialog first. Model "0" opens the device's user page at currentAddress with
	 * the login in the query. Models "2" and "4" show an "Under development" notice.
	 */
	private void launchWebViewUser()
	{
		if (alert != null)
		{
			if (alert.isShowing())
			{
				alert.dismiss();
			}
			alert = null;
		}
		if (alertFWUpdate != null) {
			if (alertFWUpdate.isShowing()) {
				alertFWUpdate.dismiss();
			}
			alertFWUpdate = null;
		}


		if (xml.getCurrentModel().equals("2")) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Info:");
			alertDialog.setCancelable(true);
			alertDialog.setMessage("Under development");
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			alertDialog.show();
		}else if (xml.getCurrentModel().equals("0")) {

			Intent intent = new Intent(HomeActivity.this, WebActivity.class);
			intent.putExtra("url", currentAddress+"/index.php?origen=APP&op=config&opc=users&loginAPP="+currentD.gggLog);
			startActivityForResult(intent, 10);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		} else if (xml.getCurrentModel().equals("4")) {

            int duration = 2000;
            WaitDialog.TYPE type = WaitDialog.TYPE.WARNING;
            TipDialog.show("Under development", type, duration);

        }
	}

	/**
	 * Closes any open dialog first. Model "2" opens the device's root page and model "0" its index
	 * page with the login. Model "4" shows a 2 s "Under development" notice.
	 */
	private void launchWebViewConfig()
	{
        if (alert != null)
        {
            if (alert.isShowing())
            {
                alert.dismiss();
            }
            alert = null;
        }
        if (alertFWUpdate != null) {
            if (alertFWUpdate.isShowing()) {
                alertFWUpdate.dismiss();
            }
            alertFWUpdate = null;
        }
        if (xml.getCurrentModel().equals("2"))	{
            Intent intent = new Intent(HomeActivity.this, WebActivity.class);
            intent.putExtra("url", currentAddress+"?origen=APP");
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (xml.getCurrentModel().equals("0") ) {
            Intent intent = new Intent(HomeActivity.this, WebActivity.class);
            intent.putExtra("url", currentAddress+"/index.php?origen=APP&loginAPP="+currentD.gggLog);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (xml.getCurrentModel().equals("4") ) {

            int duration = 2000;
            WaitDialog.TYPE type = WaitDialog.TYPE.WARNING;
            TipDialog.show("Under development", type, duration);

        }
    }
	
	/**
	 * Opens the device's device-info page at its update section. The model "0" dialog uses it for
	 * firmware below version 240.
	 */
	private void launchWebUpdate()
	{

        if (alert != null)
        {
            if (alert.isShowing())
            {
                alert.dismiss();
            }
            alert = null;
        }
        if (alertFWUpdate != null) {
            if (alertFWUpdate.isShowing()) {
                alertFWUpdate.dismiss();
            }
            alertFWUpdate = null;
        }
        Intent intent = new Intent(HomeActivity.this, WebActivity.class);
        intent.putExtra("url", currentAddress+"/index.php?origen=APP&loginAPP="+currentD.gggLog+"&op=config&opc=deviceinfo#new-update");
        startActivityForResult(intent, 10);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * Called by the connection GIF, which has this activity as its animation listener (see
	 * statusConnection); nothing is done on completion.
	 */
	@Override
	public void onAnimationCompleted(int i) {

	}

	public void requestMoreEvents(int i) {

	}

	private void requestEvents(final int i) {

	}


}
