/*
 * Runs the setup screen for a device reached at its own address. The screen shows a form whose
 * parts depend on the model code, scans nearby networks, can pair doors, checks the input and
 * writes the settings to the device through the XML helper. A LoopInfo thread posts one tick to
 * the UI thread every 500 ms, and each tick runs a switch on EstloopInfo, the shared state number
 * that clicks, dialogs and device replies move forward. A request is sent in one state, and the
 * next state polls it until its result code is nonzero. On a successful write the device is stored
 * in SaveAPI and the app moves to HomeActivity; closeAll stops the thread and the helper on any
 * pause, stop or back press.
 */
package com.obtebex.app.views.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miratra.core.SaveAPI;
import com.miratra.core.XML;
import com.miratra.core.devices;
import com.google.android.material.textfield.TextInputLayout;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialogx.util.TextInfo;
import com.obtebex.app.R;
import com.obtebex.app.utils.Keys;
import com.obtebex.app.adapters.DoorsAddListAdapter;
import com.obtebex.app.adapters.WifiAdapter;
import com.obtebex.app.models.DoorsItem;
import com.obtebex.app.models.WifiItem;
import com.obtebex.app.utils.WiFiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Every pause, stop, destroy or back press runs closeAll, and onResume closes the screen on any
 * resume after the first, so one instance serves one uninterrupted setup session.
 */
public class SetupMini extends FragmentActivity implements View.OnClickListener {

    /**
     * Set true by closeAll; LoopInfo checks it before each pass and stops once it is true,
     * including after the interrupt that wakes it from its sleep.
     */
    boolean exit;
    private XML xml;
    /**
     * The single polling thread; onCreate starts it only when none exists, and closeAll interrupts
     * it and clears the reference.
     */
    private LoopInfo loopInfo = null;
    /**
     * Current state of the machine run by each LoopInfo tick: 0 to 2 scan networks, 3 and -1 idle
     * until the user acts, 50 to 56 pair a door, 99 and 100 confirm and check the form, 1000 and
     * 1100 wait on the settings write, -100 is a timed pause. Values with no case, such as 11 or
     * 57, fall to default and idle as well.
     */
    private int EstloopInfo = 0;
    /**
     * Device record built when the form passes; it is added to deviceList only after the write
     * reply is OK, and it is set back to null on a failed write or when state 0 clears the form.
     */
    private devices iSGminiToSave;
    private EditText emailEdit, passwordEdit, password2Edit, udiEdit, deviceNameEdit, doorEdit, passwordWifiEdit, garageModeEdit, googleHomeEdit, chooseDeviceEdit, googleHomePinChoose;
    private Button updateButton;
    /**
     * Last AlertDialog created by a tick; each new error dialog overwrites it, so closeAll can
     * dismiss only the most recent one.
     */
    AlertDialog errorDialog;
    private CheckBox termsCheck;
    private ScrollView scrollView;
    String currentAddress;
    /**
     * Connection values from the intent extras; currentIP decides in state 0 whether the device is
     * still on Keys.AP_ADDRESS, and currentModel ("2" or "4") picks both the visible form parts
     * and the check branch in case 100.
     */
    private String currentUDI, currentLogin, currentPass, currentIP;
    private SaveAPI deviceList;
    private static final String K_LANG_EN = "en"; // English
    private static final String K_LANG_FR = "fr"; // French
    private static final String K_LANG_IT = "it"; // Italiano
    private static final String K_LANG_DE = "de"; // Deutsch
    private static final String K_LANG_ES = "es"; // Spanish
    private static final String K_LANG_NL = "nl"; // Netherlands
    /**
     * State codes used as EstloopInfo while a settings write is pending; 1100 is entered only from
     * the Matter path of model "4", 1000 from the other two paths.
     */
    public final static int K_WAIT_RESPONSE_WRITTING_SETTINGS = 1000;
    public final static int K_WAIT_RESPONSE_WRITTING_SETTINGS_MATTER = 1100;
    /**
     * Idle state used while a dialog is open or a request has been handed off; only a click, a
     * dialog button or a delayed handler moves the machine out of it.
     */
    public static final int K_EST_SETTINGS_WAITING = -1;
    /**
     * Idle state in which the form is shown and editable; form check failures and most pairing
     * endings return here.
     */
    public static final int K_EST_SETTINGS_RESTART = 3;
    /**
     * Timed pause: each tick waits until timeout reaches 0, then jumps to newEstToGo.
     */
    public static final int K_EST_WAITING_AND_RETURN = -100;
    private LinearLayout wifiPassLayout, wifiContentLayout, doorsContentLayout, addDoorLinearLayout;
    private WiFiUtils wutils;
    private EditText wifiPass;
    private ImageView addDoorImage;
    private RecyclerView wifiList, doorsList;
    private TextView titleWifi, warningGoogleHomeCode, textInfoFindDoor, titleDoorList;
    private WifiAdapter wifiAdapter;
    /**
     * Network tapped in the scan list; case 100 sends its SSID as the network name.
     */
    private WifiItem wifiSelected;
    private TextInputLayout typeDoorTextInputLayout, doorNameTextInputLayout, googleHomeTextInputLayout, googleHomePINTextInputLayout, chooseDeviceTextInputLayout;
    private DoorsAddListAdapter doorAdapter;
    /**
     * Animation currently playing, kept so it can be stopped before another one is loaded.
     */
    private GifDrawable gifDrawable;
    private GifImageView gifImageView;
    private Button buttonFindDoor;
    /**
     * Resource id of the GIF on screen, -1 before any is loaded; loadAndStartGif compares against
     * it so the 500 ms ticks do not restart the same animation.
     */
    private int currentGifResourceId = -1;
    private CheckBox matterEnabled;
    /**
     * Lets onResume tell the first resume after onCreate apart from any later one.
     */
    private boolean firstTime = true;
    /**
     * Counts status replies with a non-OK code in state 53; it is reset to 0 only when the
     * find-door start reply is OK in state 51.
     */
    private int retriesStatusBindUnbind = 0;
    /**
     * newEstToGo is the state entered when the -100 pause ends; timeout counts the remaining 500
     * ms passes, so a value of 6 lasts about three seconds.
     */
    private int newEstToGo = 0;
    private int timeout = 0;
    /**
     * Delays in milliseconds before leaving for HomeActivity after a successful write: 60 000 (one
     * minute) after the normal write, 4 000 after the Matter write.
     */
    private static final int K_WAITING_RESTARTING = 1000 * 60;
    private static final int K_WAITING_RESTARTING_MATTER = 1000 * 4;
    private static final int K_TIMEOUT_DIALOG_FIND_DOORS = 3000;
    private String currentModel;
    /**
     * True while the find-door controls are shown; each tap on addDoorImage flips it.
     */
    private boolean toggleFindDoor = false;
    /**
     * Number of doors listed in state 56; case 100 refuses both model "4" writes while it is 0.
     */
    private int doorListItems;
    /**
     * Door maps read from the device config; state 56 replaces the list with getDoorListFromConfig
     * and reads its first totalDoors entries.
     */
    private List<Map<String, String>> doorListObteBex32 = new ArrayList<Map<String, String>>();
    /**
     * DialogX message dialog on screen, either the Matter confirmation or the restart notice;
     * closeAll dismisses it if it is still showing.
     */
    private MessageDialog dialog;

    /**
     * Reads the connection extras, starts the XML helper and the polling thread, and builds the
     * view for the model. The thread's ticks are posted with runOnUiThread, so they queue on the
     * main thread behind onCreate and first run after prepareContent and the assignments below
     * have finished.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView; the platform throws if a window
        // feature is requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setup);
        Log.v("setup", "SETUP activity Starting");

        //keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Device store that receives the new device record after a successful write.
        deviceList = SaveAPI.createSaveAPI();
        deviceList.initSaveAPI(this);

        // The helper is created once and started before any of its setters or requests are used
        // below.
        if (xml == null)
            xml = XML.createXML(this);
        xml.startXML();

        // getExtras returns null when the intent carries no extras; the first containsKey below
        // then throws and the catch applies fixed fallback values.
        Bundle extras = getIntent().getExtras();

        try {

            // Each key falls back on its own when absent: empty strings for address, UDI, login
            // and password, model "2", and a default IP.
            if (extras.containsKey("address")) {
                currentAddress = extras.getString("address");
            } else {
                currentAddress = "";
            }
            if (extras.containsKey("UDI")) {
                currentUDI = extras.getString("UDI");

            } else {
                currentUDI = "";
            }
            if (extras.containsKey("login")) {
                currentLogin = extras.getString("login");

            } else {
                currentLogin = "";
            }
            if (extras.containsKey("pass")) {
                currentPass = extras.getString("pass");
            } else {
                currentPass = "";
            }

            if (extras.containsKey("model")) {
                currentModel = extras.getString("model");
            } else {
                currentModel = "2";//OBTEBEX 32
            }

            if (extras.containsKey("IP")) {
                currentIP = extras.getString("IP");
            } else {
                currentIP = "192.168.0.1";
            }


        } catch (Exception e) {
            // Reached mainly when the extras bundle is null; every connection field gets a fixed
            // value, so the setters and checks below never see null.
            Log.v("test", "Error e" + e.toString());
            currentAddress = "https://99d71e35d1.device.example";

            currentUDI = "99d71e35d1";
            currentLogin = "admin";
            currentPass = "admin";
            currentModel = "2";
            currentIP = "192.168.0.1";

        }

        // The helper gets the same values the screen uses; the login is lowercased first, so
        // "Admin" is stored as "admin".
        xml.setCurrentUDI(currentUDI);
        xml.setCurrentAddress(currentAddress);
        xml.setCurrentLogin(currentLogin.toLowerCase());
        xml.setCurrentPass(currentPass);
        xml.setCurrentModel(currentModel);

        // Starts the polling thread only once; closeAll sets the reference back to null.
        if (loopInfo == null) {
            loopInfo = new LoopInfo();
            loopInfo.start();
        }

        exit = false;

        // Needs currentModel, set above, to choose which parts of the form stay visible.
        prepareContent();

        // Placeholder selection with an empty SSID; if the user never taps a network, case 100
        // sends this empty name.
        wifiSelected = new WifiItem("", "", "-99");

        wutils = WiFiUtils.getInstance();
        firstTime = true;
        doorListObteBex32.clear();

    }


    final String[] langMode = new String[6];

    /**
     * Looks up every view, wires the click listeners to this activity and shows or hides form
     * parts by currentModel. Model "4" shows door pairing and the Matter checkbox and hides door
     * name, door type, PIN and network fields; model "2" keeps those and hides pairing. Any other
     * model keeps the visibility the layout declares.
     */
    private void prepareContent() {

        langMode[0] = K_LANG_EN;
        langMode[1] = K_LANG_DE;
        langMode[2] = K_LANG_FR;
        langMode[3] = K_LANG_IT;
        langMode[4] = K_LANG_ES;
        langMode[5] = K_LANG_NL;

        updateButton = (Button) findViewById(R.id.update_button);
        // Pressing update only sets EstloopInfo in onClick; the check and write run on the next
        // tick.
        updateButton.setOnClickListener(SetupMini.this);

        termsCheck = (CheckBox) findViewById(R.id.terms_check);
        passwordWifiEdit = (EditText) findViewById(R.id.pass_wifi_edit);
        passwordWifiEdit.setSingleLine(true);
        googleHomeEdit = (EditText) findViewById(R.id.google_home_edit);
        googleHomeEdit.setSingleLine(true);
        emailEdit = (EditText) findViewById(R.id.email_edit);
        emailEdit.setSingleLine(true);
        passwordEdit = (EditText) findViewById(R.id.pass_edit);
        passwordEdit.setSingleLine(true);
        password2Edit = (EditText) findViewById(R.id.pass2_edit);
        password2Edit.setSingleLine(true);
        udiEdit = (EditText) findViewById(R.id.udi_edit);
        deviceNameEdit = (EditText) findViewById(R.id.device_name_edit);
        deviceNameEdit.setSingleLine(true);
        doorEdit = (EditText) findViewById(R.id.name_door_edit);
        doorEdit.setSingleLine(true);
        scrollView = (ScrollView) findViewById(R.id.scroll);

        // garage options:
        garageModeEdit = (EditText) findViewById(R.id.garage_mode_edit);
        garageModeEdit.setOnClickListener(SetupMini.this);

        //Select device:
        chooseDeviceEdit = (EditText) findViewById(R.id.choose_device_edit);
        chooseDeviceEdit.setOnClickListener(SetupMini.this);
        // The first device type is preselected, so updateGifhelpUser has a GIF to show before the
        // user picks any type.
        chooseDeviceEdit.setText(this.getString(R.string.add_door_item1));

        // google home options:
        googleHomePinChoose = (EditText) findViewById(R.id.google_home_choose_pin);
        googleHomePinChoose.setOnClickListener(SetupMini.this);

        // The PIN warning starts hidden and empty; updateWarningGoogleHome fills and shows it once
        // one of the two PIN options is picked.
        warningGoogleHomeCode = (TextView) findViewById(R.id.warning_google_home);
        warningGoogleHomeCode.setText("");
        warningGoogleHomeCode.setVisibility(View.GONE);

        googleHomeEdit.setVisibility(View.GONE);

        termsCheck = (CheckBox) findViewById(R.id.terms_check);

        //wifi options:
        wifiContentLayout = (LinearLayout) findViewById(R.id.wifi_view);

        wifiList = (RecyclerView) findViewById(R.id.wifi_result_list);
        // DividerItemDecoration takes the LinearLayout orientation value directly; both classes
        // use 0 for horizontal and 1 for vertical, so the divider follows the container's
        // orientation.
        DividerItemDecoration itemDecorator = new DividerItemDecoration(this, wifiContentLayout.getOrientation());

        wifiList.addItemDecoration(itemDecorator);
        wifiPassLayout = (LinearLayout) findViewById(R.id.linear_wifi_pass);


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        wifiList.setLayoutManager(linearLayoutManager);

        //find doors options:
        doorsContentLayout = (LinearLayout) findViewById(R.id.doors_list_layout);

        doorsList = (RecyclerView) findViewById(R.id.doors_list);
        DividerItemDecoration itemDecoratorDoors = new DividerItemDecoration(this, doorsContentLayout.getOrientation());

        doorsList.addItemDecoration(itemDecoratorDoors);
        wifiPassLayout = (LinearLayout) findViewById(R.id.linear_wifi_pass);


        LinearLayoutManager linearLayoutManagerDoors = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        doorsList.setLayoutManager(linearLayoutManagerDoors);

        //image to show find door:
        addDoorImage = (ImageView) findViewById(R.id.add_door_image);

        addDoorImage.setOnClickListener(this);

        //type door
        typeDoorTextInputLayout = (TextInputLayout) findViewById(R.id.typeDoorTextLayout);
        //doorName
        doorNameTextInputLayout = (TextInputLayout) findViewById(R.id.doorNameTextLayout);

        googleHomeTextInputLayout = (TextInputLayout) findViewById(R.id.googleHomeTextlayout);
        googleHomePINTextInputLayout = (TextInputLayout) findViewById(R.id.googleHomePINTextlayout);

        chooseDeviceTextInputLayout = (TextInputLayout) findViewById(R.id.chooseDeviceTextLayout);

        gifImageView = (GifImageView) findViewById(R.id.gif_user_help);

        buttonFindDoor = (Button) findViewById(R.id.button_find_door);
        buttonFindDoor.setOnClickListener(this);

        textInfoFindDoor = (TextView) findViewById(R.id.text_info_find_door);
        // Pairing help text: two messages joined, a blank line, then two more.
        String complete =    getString(R.string.add_door_msg1) + getString(R.string.add_door_msg4) +"\n\n" +
                getString(R.string.add_door_msg2)  + getString(R.string.add_door_msg3);
        textInfoFindDoor.setText(complete);

        titleDoorList = (TextView) findViewById(R.id.title_door_list);

        // The door count title starts at 0; state 56 rewrites it with the count read from the
        // device.
        String stringTitle = getString(R.string.total_doors) + "0";
        titleDoorList.setText(stringTitle  );

        matterEnabled = (CheckBox) findViewById(R.id.matter_enabled);
        // Unchecked at start, so model "4" begins on the network path until the box is ticked;
        // checkIfUserSelectedMatter follows any change on the next tick.
        matterEnabled.setChecked(false);


        // titleWifi is looked up only in this branch, and checkIfUserSelectedMatter, the one
        // method that uses it, runs only when currentModel is "4". The network views hidden here
        // are shown again on the first tick while the Matter box is unchecked.
        if(currentModel.equals("4")){ //ObteBex+Matter

            doorNameTextInputLayout.setVisibility(View.GONE);
            typeDoorTextInputLayout.setVisibility(View.GONE);

            googleHomeTextInputLayout.setVisibility(View.GONE);
            googleHomePINTextInputLayout.setVisibility(View.GONE);
            warningGoogleHomeCode.setVisibility(View.GONE);
            wifiContentLayout.setVisibility(View.GONE);
            titleWifi = (TextView) findViewById(R.id.title_wifi);
            titleWifi.setVisibility(View.GONE);
            chooseDeviceTextInputLayout.setVisibility(View.GONE);
            gifImageView.setVisibility(View.GONE);
            buttonFindDoor.setVisibility(View.GONE);
            textInfoFindDoor.setVisibility(View.GONE);

            addDoorLinearLayout = (LinearLayout) findViewById(R.id.addDoorLayout);
            addDoorLinearLayout.setVisibility(View.VISIBLE);

            doorsContentLayout.setVisibility(View.VISIBLE);
            addDoorImage.setVisibility(View.VISIBLE);
            titleDoorList.setVisibility(View.VISIBLE);

            matterEnabled.setVisibility(View.VISIBLE);

        }else  if(currentModel.equals("2")){ //ObteBex32

            // Model "2" keeps the door name, door type, PIN and network fields and hides
            // everything tied to finding doors and to the Matter option.
            addDoorLinearLayout = (LinearLayout) findViewById(R.id.addDoorLayout);
            addDoorLinearLayout.setVisibility(View.GONE);
            doorsContentLayout.setVisibility(View.GONE);
            addDoorImage.setVisibility(View.GONE);
            chooseDeviceTextInputLayout.setVisibility(View.GONE);
            gifImageView.setVisibility(View.GONE);
            buttonFindDoor.setVisibility(View.GONE);
            textInfoFindDoor.setVisibility(View.GONE);

            titleDoorList.setVisibility(View.GONE);

            matterEnabled.setVisibility(View.GONE);

        }
    }

    /**
     * Shows a single-choice list and writes the picked option into editText; later code reads the
     * text back and compares it with the same resource strings. The view's id becomes the picked
     * index (0 for the first option); onClick compares views by reference, so later taps on the
     * field still reach the right branch.
     */
    private void showDialog(String[] options, EditText editText, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
        builder.setTitle(title);

        // Add the buttons
        builder.setItems(options, (dialog, which) -> {
            // The 'which' argument contains the index position of the selected item
            editText.setText(options[which]);
            editText.setId(which);
        });

        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Replaces the help animation only when resourceId differs from the one recorded. The drawable
     * is cast to GifDrawable, so resourceId must be a GIF resource; if gifImageView is null the id
     * is still recorded and nothing plays.
     */
    public void loadAndStartGif(int resourceId) {
        // Check if the new GIF is the same as the current one
        if (currentGifResourceId == resourceId) {
            return; // Do nothing if it's the same GIF
        }

        // Update the current GIF resource ID
        currentGifResourceId = resourceId;

        // Stop the current GIF if it's running
        if (gifDrawable != null && gifDrawable.isRunning()) {
            gifDrawable.stop();
        }

        // Load the new GIF into the ImageView
        if (gifImageView != null) {
            gifImageView.setImageResource(resourceId);
            // Get the GifDrawable from the ImageView
            gifDrawable = (GifDrawable) gifImageView.getDrawable();

            // Start the GIF
            gifDrawable.start();
        }
    }

    /**
     * Maps the device type shown in chooseDeviceEdit to its help GIF by comparing the text with
     * the eight option strings; text matching none leaves the current GIF. It runs on every model
     * "4" tick, and the id check in loadAndStartGif keeps the same animation from restarting each
     * time.
     */
    private void updateGifhelpUser(){
        String chooseDevice = chooseDeviceEdit.getText().toString();

        if(chooseDevice.equals(getString(R.string.add_door_item1))){

            loadAndStartGif(R.drawable.learn_button_1);

        }else if(chooseDevice.equals(this.getString(R.string.add_door_item2))){

            loadAndStartGif(R.drawable.learn_button_2);

        }else if(chooseDevice.equals(this.getString(R.string.add_door_item3))){

            loadAndStartGif(R.drawable.learn_button_3);

        }else if(chooseDevice.equals(this.getString(R.string.add_door_item4))){

            loadAndStartGif(R.drawable.learn_button_4);

        }else if(chooseDevice.equals(this.getString(R.string.add_door_item5))){

            loadAndStartGif(R.drawable.learn_button_5);

        }else if(chooseDevice.equals(this.getString(R.string.add_door_item6))){

            loadAndStartGif(R.drawable.learn_button_6);

        }else if(chooseDevice.equals(this.getString(R.string.add_door_item7))){

            loadAndStartGif(R.drawable.learn_button_7);

        }else if(chooseDevice.equals(this.getString(R.string.add_door_item8))){

            loadAndStartGif(R.drawable.learn_button_8);

        }
    }

    /**
     * Only the pickers and the find-door panel toggle act at once; update and find-door set
     * EstloopInfo, and the next LoopInfo tick, within about 500 ms, runs that state. The option
     * arrays are rebuilt from string resources on each click, the same resources that
     * updateWarningGoogleHome and case 100 compare the picked text against.
     */
    @Override
    public void onClick(View v) {

        String garageMode[] = {getString(R.string.GARAGE), getString(R.string.GATE)};
        String googlePin[] = {getString(R.string.with_code), getString(R.string.without_code)};
        String selectDevice[] = {this.getString(R.string.add_door_item1), this.getString(R.string.add_door_item2),this.getString(R.string.add_door_item3),
                this.getString(R.string.add_door_item4),this.getString(R.string.add_door_item5),this.getString(R.string.add_door_item6),
                this.getString(R.string.add_door_item7),this.getString(R.string.add_door_item8)};

        String titleDialog = this.getString(R.string.SELECT_OPTION);

        if (v == updateButton){

            // Model "4" with Matter ticked goes through the confirmation dialog in state 99 first;
            // every other case goes straight to the form check in state 100.
            if(matterEnabled.isChecked() && currentModel.equals("4")){
                EstloopInfo = 99; //ask the user to confirm the Matter setup first
            }else{
                EstloopInfo = 100; //validate the form and write the settings
            }

        }else  if(v == garageModeEdit){ // Create an AlertDialog
            showDialog(garageMode, garageModeEdit, titleDialog);
        }else if(v == googleHomePinChoose){
            showDialog(googlePin, googleHomePinChoose, titleDialog);
        }else if(v == chooseDeviceEdit){
            showDialog(selectDevice, chooseDeviceEdit, titleDialog);
        }else  if(v == addDoorImage){ //go to find door screen

            // Each tap flips the panel; toggleFindDoor records which way the next tap goes.
            if(!toggleFindDoor){
                showFindDoor(); //show all terms to find door
                toggleFindDoor = true;
            }else{
                hideFindDoor(); //hide all terms of find door
                toggleFindDoor = false;
            }

        }else if(v == buttonFindDoor){//send find door to device
            // State 50 sends the find command; its reply and the status polling follow in states
            // 51 to 53.
            EstloopInfo = 50;
        }
    }

    /**
     * Shows the device-type picker, help GIF, find button, help text and door list together.
     */
    private void showFindDoor(){
        chooseDeviceTextInputLayout.setVisibility(View.VISIBLE);
        gifImageView.setVisibility(View.VISIBLE);
        buttonFindDoor.setVisibility(View.VISIBLE);
        textInfoFindDoor.setVisibility(View.VISIBLE);
        doorsContentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the same five views that showFindDoor shows.
     */
    private void hideFindDoor(){
        chooseDeviceTextInputLayout.setVisibility(View.GONE);
        gifImageView.setVisibility(View.GONE);
        buttonFindDoor.setVisibility(View.GONE);
        textInfoFindDoor.setVisibility(View.GONE);
        doorsContentLayout.setVisibility(View.GONE);

    }

    //**************************************************************************************************************************************************************
    private void closeAll() {

        // Stops everything this screen started: the loop, the XML helper and any open dialog. It
        // runs from onPause, onStop, onDestroy and onBackPressed, often several times in a row,
        // and the null checks let later calls skip what is already gone.
        Log.v("setup", "Calling CLOSE ALL from Setup Activity");

        // exit must be set before the interrupt: the interrupt only ends the current sleep, and
        // the loop then stops because it finds exit true.
        exit = true;

        try {

            if (loopInfo != null) {
                loopInfo.interrupt();
                loopInfo = null;
            }
        } catch (Exception es) {

        }

        // The helper is reset, stopped and dropped; nothing in this class creates it again, so
        // after this no state can send a request.
        if (xml != null) {
            Log.v("test", "reset E");
            xml.reset();
            xml.stopXML();
            xml = null;
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
        }

        // WaitDialog is dismissed through its static method, so no reference to it is kept.
        WaitDialog.dismiss();
        if(dialog != null && dialog.isShow()){
            dialog.dismiss();
        }

        Log.v("setup", "POP UP dismiss closeall.");

        EstloopInfo = 0;
    }

    //************************************************************************************************************************************
    public static void hideKeyboard(Activity activity) {
        // Hides the soft keyboard with the window token of the focused view; when nothing has
        // focus, a new View that is not attached to any window supplies the token instead.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    //*******************************************************************************************************************
    @Override
    public void onBackPressed() {

        // Order matters: the network utilities and keyboard are released and closeAll stops the
        // loop before the activity finishes. Error dialogs and the success handlers also call this
        // to leave the screen.
        Log.v("setup", "Calling close from Setup mini back pressed");

        wutils.closeWifiUtils(this);

        hideKeyboard(SetupMini.this);

        closeAll();

        super.onBackPressed();

        finish();

    }


    /**
     * The first resume follows onCreate and is ignored. A later resume follows an onPause, which
     * already ran closeAll and dropped the loop and helper without rebuilding them, so the screen
     * closes itself instead of resuming.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (firstTime) {
            firstTime = false;
        } else {
            onBackPressed();
        }

    }

    /**
     * Runs on each model "4" tick: the update button label follows the Matter box, and the network
     * title and list are hidden while it is ticked, matching the Matter write in case 100, which
     * sends no network name or password.
     */
    private void checkIfUserSelectedMatter(){
        if(matterEnabled.isChecked() && currentModel.equals("4")){
            updateButton.setText(getString(R.string.matter_button_cont));
        }else {
            updateButton.setText(getString(R.string.update));
        }

        if (matterEnabled.isChecked()){
            titleWifi.setVisibility(View.GONE);
            wifiContentLayout.setVisibility(View.GONE);
        }else{
            titleWifi.setVisibility(View.VISIBLE);
            wifiContentLayout.setVisibility(View.VISIBLE);
        }
    }
    //*******************************************************************************************************************
    @Override
    public void onPause() {
        // Tears the loop down as soon as the screen leaves the foreground; onResume then closes
        // the screen when it returns.
        super.onPause();
        closeAll();
        Log.v("setup", "- ON PAUSE SETUP ACTIVITY-");
    }

    //*******************************************************************************************************************
    @Override
    public void onStop() {
        super.onStop();
        closeAll();
        Log.v("setup", "-- ON STOP SETUP ACTIVITY--");
    }

    //***************************************************************************************************************************************************************
    @Override
    public void onDestroy() {
        super.onDestroy();
        closeAll();
        Log.v("setup", "-- ON DESTROY SETUP ACTIVITY--");
    }

    //***************************************************************************************************************************************************************
    //********************HILO DE INFORMACION***********************************************************************************************************************************************************************************************************
    private class LoopInfo extends Thread {

        /**
         * Runs on every tick and returns the PIN choice as a number: 1 for the with-code option
         * (PIN field shown, black legend), -1 for without-code (field hidden, red warning), 0
         * while neither is picked, with the views left unchanged. Case 100 requires a 4 to 6 digit
         * PIN for 1 and 0 and sends "NO-PIN" only for -1.
         */
        public int updateWarningGoogleHome() {

            if (googleHomePinChoose.getText().toString().equals(getResources().getString(R.string.with_code))) {
                warningGoogleHomeCode.setText(R.string.legend_setup2);
                warningGoogleHomeCode.setTextColor(Color.BLACK);
                warningGoogleHomeCode.setVisibility(View.VISIBLE);
                googleHomeEdit.setVisibility(View.VISIBLE);
                return 1;
            } else if (googleHomePinChoose.getText().toString().equals(getResources().getString(R.string.without_code))) {
                warningGoogleHomeCode.setText(R.string.warning_no_pin_google_home);
                warningGoogleHomeCode.setVisibility(View.VISIBLE);
                warningGoogleHomeCode.setTextColor(Color.RED);
                googleHomeEdit.setVisibility(View.GONE);
                return -1;
            } else {
                return 0;
            }
        }

        /**
         * Each pass posts one Runnable to the UI thread, then counts timeout down by one and
         * sleeps 500 ms. All view and state work therefore happens on the UI thread; the thread
         * itself reads exit and changes only timeout.
         */
        public void run() {

            ArrayList<WifiItem> wifiListToShow = new ArrayList<WifiItem>();
            // Ends only when exit is true; an interrupt alone does not stop the loop.
            while (!exit) {

                // Posted, not run here: if the UI thread is busy, several ticks can wait in its
                // queue, and each reads EstloopInfo as it is when it finally runs.
                runOnUiThread(new Runnable() {

                    private String auxAddress = "";

                    public void run() {
                        String garageModeText;
                        try {

                            // For model "4" the GIF and the Matter-dependent views are refreshed
                            // on every tick, so they follow picker and checkbox changes within one
                            // tick.
                            if (currentModel.equals("4")) {
                                updateGifhelpUser();
                                checkIfUserSelectedMatter();
                            }

                            // Read before the switch so case 100 uses the PIN choice shown on this
                            // tick.
                            int googleHomePinChoice = updateWarningGoogleHome();

                            // PANTALLA DE SOLICITUD DE INFORMACION TRAS INTRODUCIR LA IP
                            Log.v("test", "EstloopInfo Setup:" + EstloopInfo);
                            // Each case does one step and then either stays for the next tick or
                            // sets the next state. Request states send once and advance; the
                            // following state polls until the result is nonzero, where 1 is OK and
                            // any other nonzero value is handled as a failure.
                            switch (EstloopInfo) {
                                // Clears every form field and the pending device record, then
                                // checks whether the device still answers on Keys.AP_ADDRESS.
                                case 0:

                                    udiEdit.setText(currentUDI);
                                    deviceNameEdit.setText("");
                                    password2Edit.setText("");
                                    passwordEdit.setText("");
                                    emailEdit.setText("");
                                    googleHomeEdit.setText("");
                                    doorEdit.setText("");
                                    passwordWifiEdit.setText("");
                                    passwordWifiEdit.setText("");
                                    termsCheck.setChecked(false);
                                    iSGminiToSave = null;
                                    // Any other IP is handled as a device that is already set up:
                                    // the dialog parks the machine at -1, and its OK button leaves
                                    // the screen.
                                    if (!currentIP.equals(Keys.AP_ADDRESS)) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                        builder.setMessage(R.string.alreadyConfigured).setCancelable(true);
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                EstloopInfo = 0;
                                                onBackPressed();
                                            }
                                        });
                                        errorDialog = builder.create();
                                        errorDialog.show();
                                        EstloopInfo = K_EST_SETTINGS_WAITING;
                                    } else {
                                        // On Keys.AP_ADDRESS the scan starts on the next tick.
                                        EstloopInfo++;
                                    }
                                    break;
                                case 1: //go to scanSSID
                                    Log.v("test", "Init sending info..");

                                    String txtText = getString(R.string.connecting_to) + " " + currentUDI;
                                    WaitDialog.show(txtText);

                                    hideKeyboard(SetupMini.this);

                                    // The old scan result is cleared before sending, so the
                                    // nonzero check in state 2 reacts only to the reply to this
                                    // request.
                                    xml.clearRequestScanSSID();
                                    xml.sendScanSSID();

                                    EstloopInfo++;
                                    break;

                                case 2:

                                    Log.v("test", "waiting info..");
                                    // 0 means no reply yet, so the state simply repeats on the
                                    // next tick.
                                    if (xml.getRequestScanSSID() != 0) {
                                        if (xml.getRequestScanSSID() == 1) {// OK
                                            xml.clearRequestScanSSID();
                                            Log.v("test", "SCAN OK");

                                            WaitDialog.dismiss();
                                            Log.v("setup", "POP UP dismiss 6.");

                                            // The whole reply is parsed first; a malformed body
                                            // throws here into the outer catch, which shows the
                                            // general error.
                                            JSONObject response = new JSONObject(xml.getResponseScanSSID().toString());

                                            try {
                                                // A "tipo" other than "5", including a missing one
                                                // that optString turns into an empty string, marks
                                                // the device as already set up; the break leaves the
                                                // switch, skipping the assignment after this branch,
                                                // so the machine stays at -1.
                                                String codigoRespuesta = response.getJSONObject("response").optString("tipo");
                                                if (!codigoRespuesta.equals("5")) {//si la respuesta no es 5 -> DISPOSITIVO YA CONFIGURADO

                                                    WaitDialog.dismiss();
                                                    Log.v("setup", "POP UP dismiss 5.");

                                                    AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                                    builder.setMessage(R.string.alreadyConfigured).setCancelable(true);
                                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.dismiss();
                                                            EstloopInfo = K_EST_SETTINGS_WAITING;
                                                            onBackPressed();
                                                        }
                                                    });
                                                    errorDialog = builder.create();
                                                    errorDialog.show();
                                                    EstloopInfo = K_EST_SETTINGS_WAITING;
                                                    break;
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            // Built fresh for each scan; entries with an empty
                                            // ssid are left out.
                                            ArrayList<WifiItem> wifiListToShow = new ArrayList<WifiItem>();

                                            //get info from SSID
                                            try {

                                                // If "result" is missing, the catch below leaves the
                                                // list as built so far, and the screen still moves
                                                // on, showing whatever was collected.
                                                JSONArray wifiArray = response.getJSONObject("response").getJSONArray("result");

                                                for (int i = 0; i < wifiArray.length(); i++) {
                                                    JSONObject wifiObject = wifiArray.getJSONObject(i);
                                                    String ssid = wifiObject.optString("ssid");
                                                    String RSSI = wifiObject.optString("RSSI");
                                                    String authmode = wifiObject.optString("authmode");

                                                    if (!ssid.isEmpty()) {
                                                        WifiItem wifi = new WifiItem(ssid, authmode, RSSI);
                                                        wifiListToShow.add(wifi);
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            // Tapping a network stores it in wifiSelected for case
                                            // 100, shows the password row and, once the row is
                                            // laid out, focuses the password field and opens the
                                            // keyboard.
                                            wifiAdapter = new WifiAdapter(wifiListToShow, (view, item) -> {
                                                wifiSelected = item;
                                                wifiPassLayout.setVisibility(View.VISIBLE);
                                                wifiPassLayout.post(() -> {
                                                    if (passwordWifiEdit != null) {
                                                        passwordWifiEdit.requestFocus();
                                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                        if (imm != null) imm.showSoftInput(passwordWifiEdit, InputMethodManager.SHOW_IMPLICIT);
                                                        // asegurar que el teclado ya esté visible y hacer un scroll extra
                                                        passwordWifiEdit.postDelayed(() -> {
                                                            if (scrollView != null) {
                                                                Rect r = new Rect();
                                                                passwordWifiEdit.getDrawingRect(r);
                                                                // Converts the field's rectangle into scrollView
                                                                // coordinates, so r.top becomes its distance from
                                                                // the top of the scroll content.
                                                                scrollView.offsetDescendantRectToMyCoords(passwordWifiEdit, r);
                                                                // The offset is 80 dp in pixels: at a density of
                                                                // 2.75 it is 220 px, so a field at r.top 1500
                                                                // scrolls to 1280. Math.max keeps the target at 0 or
                                                                // above for fields near the top.
                                                                int offset = Math.round((80 * getResources().getDisplayMetrics().density));
                                                                scrollView.smoothScrollTo(0, Math.max(0, r.top - offset));
                                                                passwordWifiEdit.requestRectangleOnScreen(new Rect(0, 0, passwordWifiEdit.getWidth(), passwordWifiEdit.getHeight()), true);
                                                            }
                                                        }, 140);
                                                    }
                                                });
                                            });

                                            wifiList.setAdapter(wifiAdapter);

                                            EstloopInfo++;
                                        } else {// KO
                                            xml.clearRequestScanSSID();
                                            Log.v("test", "SCAN KO");

                                            WaitDialog.dismiss();
                                            Log.v("setup", "POP UP dismiss 4.");

                                            AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                            builder.setMessage(R.string.error_conexion).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    EstloopInfo = 0;
                                                    onBackPressed();
                                                }
                                            });
                                            errorDialog = builder.create();
                                            errorDialog.show();
                                        }
                                        // Both the OK and KO paths end at K_EST_SETTINGS_RESTART,
                                        // where the form waits for the user; the increment on the
                                        // OK path already reached the same value, 3.
                                        EstloopInfo = K_EST_SETTINGS_RESTART;
                                    }
                                    break;

                                // Idle: the form is shown and the machine waits for update or
                                // find-door clicks.
                                case K_EST_SETTINGS_RESTART: //botones

                                    break;

                                // Idle while a dialog or a delayed handler decides the next state.
                                case K_EST_SETTINGS_WAITING://espere

                                    break;
                                // Waits for the Matter settings write. The record is added to
                                // deviceList only with reply code 1 and a built record; the state
                                // then goes to -1 at once, so later ticks do not add the record
                                // again while the 4 second handler waits.
                                case K_WAIT_RESPONSE_WRITTING_SETTINGS_MATTER://Espere
                                    if (xml.getRequestWriteSettings() != 0) {
                                        if (iSGminiToSave == null) {
                                            Log.v("test", "ERROR de dispositivo al gurdar");
                                        }
                                        if ((xml.getRequestWriteSettings() == 1) && (iSGminiToSave != null)) {

                                            deviceList.addNewDevice(iSGminiToSave);

                                            String message = SetupMini.this.getString(R.string.device_saved_waiting_matter);
                                            TipDialog.show(message, WaitDialog.TYPE.SUCCESS, K_WAITING_RESTARTING_MATTER);

                                            Log.v("test", "WRITE OK");

                                            // new Handler() binds to the looper of the calling
                                            // thread; this code runs inside the posted tick, so
                                            // the delayed Runnable also runs on the UI thread.
                                            new Handler().postDelayed(new Runnable() {
                                                public void run() {
                                                    TipDialog.dismiss();

                                                    Log.v("setup", "POP UP dismiss 3.");

                                                    Log.v("setup", "Setup Mini, ya configurado..");
                                                    wutils.closeWifiUtils(SetupMini.this);
                                                    WaitDialog.dismiss();
                                                    // onBackPressed runs closeAll and finish before
                                                    // HomeActivity starts; the new-task and clear-task
                                                    // flags make HomeActivity the only screen of the
                                                    // task it starts in.
                                                    onBackPressed();

                                                    Intent intent = new Intent(SetupMini.this, HomeActivity.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    startActivity(intent);

                                                }
                                            }, K_WAITING_RESTARTING_MATTER);

                                            EstloopInfo = K_EST_SETTINGS_WAITING;
                                        } else {
                                            iSGminiToSave = null;
                                            Log.v("test", "WRITE KO");
                                            WaitDialog.dismiss();
                                            Log.v("setup", "POP UP dismiss 2.");

                                            AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                            builder.setMessage(R.string.error_conexion).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    EstloopInfo = K_EST_SETTINGS_RESTART;
                                                }
                                            });
                                            errorDialog = builder.create();
                                            errorDialog.show();
                                            xml.clearRequestWriteSettings();
                                            EstloopInfo = K_EST_SETTINGS_WAITING;
                                        }
                                    }
                                    break;
                                // Same handling as the Matter wait, but success shows a restart
                                // notice and waits K_WAITING_RESTARTING, one minute, before
                                // closing and opening HomeActivity.
                                case K_WAIT_RESPONSE_WRITTING_SETTINGS:
                                    if (xml.getRequestWriteSettings() != 0) {
                                        if (iSGminiToSave == null) {
                                            Log.v("test", "ERROR de dispositivo al gurdar");
                                        }
                                        if ((xml.getRequestWriteSettings() == 1) && (iSGminiToSave != null)) {

                                            deviceList.addNewDevice(iSGminiToSave);

                                            Log.v("test", "WRITE OK");
                                            // In the restart notice below, each literal
                                            // backslash-n in the resource text is replaced with a
                                            // real line break.
                                            WaitDialog.dismiss();

                                            //Mensaje informando al usuario de que el dispositivo se reinicia para finalizar la configuracion.
                                            dialog = MessageDialog.build()
                                                    .setTitle(getString(R.string.restarting_swl_device))
                                                    .setTitleTextInfo(new TextInfo().setBold(true).setFontSize(18).setGravity(Gravity.CENTER))
                                                    .setMessage(getString(R.string.reboot_led_info).replace("\\n","\n"))
                                                    .setCancelable(true)
                                                    .setRadius(24)
                                                    .setBackgroundColor(Color.parseColor("#FAFAFA"))
                                                    .show();

                                            // The notice closes and the app moves to HomeActivity
                                            // only when the delay ends, whether or not the user
                                            // closed the notice earlier.
                                            new Handler().postDelayed(new Runnable() {
                                                public void run() {
                                                    WaitDialog.dismiss();
                                                    if(dialog != null) {
                                                        dialog.dismiss();
                                                    }

                                                    Log.v("setup", "POP UP dismiss 3.");
                                                    Log.v("setup", "Setup Mini, ya configurado..");

                                                    wutils.closeWifiUtils(SetupMini.this);

                                                    onBackPressed();

                                                    Intent intent = new Intent(SetupMini.this, HomeActivity.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    startActivity(intent);

                                                }
                                            }, K_WAITING_RESTARTING);

                                            EstloopInfo = K_EST_SETTINGS_WAITING;
                                        } else {
                                            iSGminiToSave = null;
                                            Log.v("test", "WRITE KO");
                                            WaitDialog.dismiss();
                                            Log.v("setup", "POP UP dismiss 2.");

                                            AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                            builder.setMessage(R.string.error_conexion).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    EstloopInfo = K_EST_SETTINGS_RESTART;
                                                }
                                            });
                                            errorDialog = builder.create();
                                            errorDialog.show();
                                            xml.clearRequestWriteSettings();
                                            EstloopInfo = K_EST_SETTINGS_WAITING;
                                        }
                                    }
                                    break;

                                // Sends the find-door command and moves to 51 to wait for its
                                // reply.
                                case 50: //send find door command...
                                    Log.v("test", "User Pressed FIND DOOR, starting.. ");


                                    String message = getString(R.string.scanning_doors);
                                    WaitDialog.show(message);

                                    hideKeyboard(SetupMini.this);
                                    xml.sendStartFindDoor();

                                    EstloopInfo++;

                                    break;

                                case 51://waiting for find door response...
                                    Log.v("test", "waiting answer from find door..");

                                    // Polls the start reply; on OK the retry counter is reset
                                    // before status polling begins in 52.
                                    if (xml.getResponseStartFindDoor() != 0) {

                                        if (xml.getResponseStartFindDoor() == 1) {// OK
                                            retriesStatusBindUnbind = 0;

                                            EstloopInfo++;

                                        } else {// KO

                                            // On failure, any search still running on the device
                                            // is cancelled with the clean command, the timeout
                                            // text stays up for 6 passes, about three seconds, and
                                            // the form returns.
                                            WaitDialog.show(getString(R.string.timeout));

                                            xml.sendCleanFindCommand(); //Clean if FIND is
                                            timeout = 6;
                                            newEstToGo = K_EST_SETTINGS_RESTART;
                                            EstloopInfo = K_EST_WAITING_AND_RETURN;
                                        }
                                    }
                                    break;

                                // Sends one status request; 53 waits for its reply, and most learn
                                // states loop back here, so 52 and 53 alternate, about one round
                                // per second, until a final state.
                                case 52://send status..
                                    Log.v("test", "send status..");

                                    hideKeyboard(SetupMini.this);

                                    xml.sendStatusBindUnbind();

                                    EstloopInfo++;

                                    break;

                                case 53://waiting for status bind unbind
                                    Log.v("test", "waiting answer from statusBindUnbind..");

                                    // Waits for the status answer, then decides on its own
                                    // result.
                                    if (xml.getRequestStatusBindUnbind() != 0) {

                                        try {
                                            if (xml.getRequestStatusBindUnbind() == 1) {// OK
                                                String responseStatus = xml.getResponseStatusBindUnbind().toString();

                                                JSONObject jsonObject = new JSONObject(responseStatus);
                                                JSONObject response = jsonObject.getJSONObject("response");
                                                String status = response.optString("Learn_state");

                                                Log.v("test", "Learn State=" + status);

                                                // Learn_state arrives as text; a missing or
                                                // non-numeric value makes parseInt throw
                                                // NumberFormatException, which the JSONException
                                                // catch below does not take, so it reaches the outer
                                                // catch and its general error dialog.
                                                int iStatus = Integer.parseInt(status);

                                                // States 10, 20 and 50 keep polling with a progress
                                                // message; 0, 41, 51 and any other value end the
                                                // search after a 6-pass message; 40 waits 6 passes
                                                // and then reads the door list from state 54 on.
                                                switch (iStatus) {
                                                    case 0://device not found

                                                        String deviceNf = getString(R.string.door_not_found);
                                                        WaitDialog.show(deviceNf);

                                                        timeout = 6;
                                                        newEstToGo = K_EST_SETTINGS_RESTART;
                                                        EstloopInfo = K_EST_WAITING_AND_RETURN;

                                                        break;

                                                    case 10: //searching or looking

                                                        String scanningDoor = getString(R.string.scanning_doors);
                                                        WaitDialog.show(scanningDoor);

                                                        EstloopInfo = 52;//send status again
                                                        break;

                                                    case 20: //doors finded (status change to this when it found PAIR, UNPAIR or SHARED button commands)

                                                        String doorFind = getString(R.string.door_found);
                                                        WaitDialog.show(doorFind);

                                                        EstloopInfo = 52; //send status again

                                                        break;

                                                    // Pairing is done; after the message the config is
                                                    // read so the new door shows in the list.
                                                    case 40: // paired

                                                        String doorFinalized = getString(R.string.door_added);
                                                        WaitDialog.show(doorFinalized);

                                                        timeout = 6;
                                                        newEstToGo = 54;
                                                        EstloopInfo = K_EST_WAITING_AND_RETURN;

                                                        break;

                                                    // Both failures cancel any search still running on
                                                    // the device before returning to the form, which
                                                    // state 0 above does not do.
                                                    case 41: // Fail in pair. Fail to get the ID from the gate
                                                    case 51: // Timeout

                                                        xml.sendCleanFindCommand(); //Clean if FIND is

                                                        String bindFailed = getString(R.string.bind_failed);
                                                        WaitDialog.show(bindFailed);

                                                        timeout = 6;
                                                        newEstToGo = K_EST_SETTINGS_RESTART;
                                                        EstloopInfo = K_EST_WAITING_AND_RETURN;

                                                        break;

                                                    case 50: //unpaired
                                                        String ok = getString(R.string.bind_ok);
                                                        WaitDialog.show(ok);

                                                        EstloopInfo = 52; //send status again

                                                        break;

                                                    default:

                                                        WaitDialog.show(getString(R.string.timeout));

                                                        xml.sendCleanFindCommand(); //Clean if FIND is
                                                        timeout = 6;
                                                        newEstToGo = K_EST_SETTINGS_RESTART;
                                                        EstloopInfo = K_EST_WAITING_AND_RETURN;

                                                        break;

                                                }

                                            } else {

                                                // A non-OK status reply is retried: replies 1 to 5
                                                // send the status request again, and the sixth
                                                // non-OK reply since the last reset in 51 reports
                                                // the door as not found.
                                                retriesStatusBindUnbind++;

                                                if (retriesStatusBindUnbind > 5) {
                                                    String deviceNf = getString(R.string.door_not_found);
                                                    WaitDialog.show(deviceNf);

                                                    timeout = 6;
                                                    newEstToGo = K_EST_SETTINGS_RESTART;
                                                    EstloopInfo = K_EST_WAITING_AND_RETURN;

                                                } else {
                                                    EstloopInfo = 52;
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // An answer without its response object ends the search
                                            // as an unknown learn state does.
                                            WaitDialog.show(getString(R.string.timeout));
                                            xml.sendCleanFindCommand();
                                            timeout = 6;
                                            newEstToGo = K_EST_SETTINGS_RESTART;
                                            EstloopInfo = K_EST_WAITING_AND_RETURN;
                                        }
                                    }
                                    break;

                                // After pairing, clears the old settings result and asks the
                                // device for its config, whose door list state 56 reads.
                                case 54:

                                    Log.v("test", "Door Added... ahora enviamos GET INFO CONFIG..");

                                    xml.clearRequestGetInfoSettings();
                                    xml.getInfoSettings();

                                    String connecting = getString(R.string.conn_text_description_connecting);
                                    WaitDialog.show(connecting);

                                    EstloopInfo++;

                                    break;

                                case 55://waiting for get info...

                                    Log.v("test", "waiting answer from GET INFO CONFIG/SETTINGS..");

                                    // On OK the wait dialog closes and 56 builds the list; any
                                    // other nonzero code times out like the find step.
                                    if (xml.getRequestGetInfoSettings() != 0) {
                                        if (xml.getRequestGetInfoSettings() == 1) {

                                            WaitDialog.dismiss();

                                            EstloopInfo++;

                                        } else {
                                            //TimeOut en la transmisión con el dispositivo OBTEBEX-LED
                                            WaitDialog.show(getString(R.string.timeout));

                                            xml.sendCleanFindCommand(); //Clean if FIND is finding doors.
                                            timeout = 6;
                                            newEstToGo = K_EST_SETTINGS_RESTART;
                                            EstloopInfo = K_EST_WAITING_AND_RETURN;
                                        }
                                    }
                                    break;

                                // Rebuilds the door list from the config just read. totalDoors
                                // comes from getDoorsEnabledFromConfig and the loop reads that
                                // many entries from getDoorListFromConfig, so the list must hold
                                // at least that many maps; with 0 the list stays empty and the
                                // title shows 0.
                                case 56: //show info in the list

                                    Log.v("test", "Enabling new door in the list...");

                                    ArrayList<DoorsItem> doorsListToShow = new ArrayList<>();

                                    int totalDoors = xml.getDoorsEnabledFromConfig();

                                    if (totalDoors > 0) {

                                        doorListObteBex32 = xml.getDoorListFromConfig();

                                        for (int x = 0; x < totalDoors; x++) {

                                            Map<String, String> info = doorListObteBex32.get(x);

                                            // Map.get returns null for a missing key, so a door
                                            // map without a key gives a DoorsItem with that field
                                            // null.
                                            String doorName = info.get("dname");
                                            String isGate = info.get("is_gate");
                                            String numDoor = info.get("num_door");
                                            String mode = info.get("mode");
                                            String enabled = info.get("enabled");
                                            String serialNumber = info.get("serial_number");

                                            DoorsItem doorsItem = new DoorsItem(doorName, serialNumber, mode, isGate, numDoor, enabled);
                                            doorsListToShow.add(doorsItem);

                                        }

                                    }
                                    // Stored for case 100, which blocks both model "4" writes
                                    // while no door is listed.
                                    doorListItems = doorsListToShow.size();


                                    // Tapping a door in this list does nothing.
                                    doorAdapter = new DoorsAddListAdapter(doorsListToShow, (position, doorItem) -> {

                                    });

                                    doorsList.setAdapter(doorAdapter);

                                    String stringTitle = getString(R.string.total_doors) + Integer.toString(totalDoors);
                                    titleDoorList.setText(stringTitle);

                                    // 57 has no case, so the machine idles in default until the
                                    // user acts.
                                    EstloopInfo++;

                                    break;

                                // Builds and shows the Matter confirmation once, then parks at -1
                                // so later ticks do not open it again. Cancel only closes it,
                                // leaving the machine at -1 until update is pressed again.
                                case 99:
                                    dialog = MessageDialog.build()
                                            .setTitle(SetupMini.this.getString(R.string.initSetup))
                                            .setMessage(SetupMini.this.getString(R.string.warning_user_choose_matter_setup))
                                            .setOkButton(SetupMini.this.getString(R.string.ok), new OnDialogButtonClickListener<MessageDialog>() {
                                                @Override
                                                public boolean onClick(MessageDialog dialog, View v) {

                                                    // OK only sets the state; the form check runs on the
                                                    // next tick.
                                                    EstloopInfo = 100;
                                                    dialog.dismiss();
                                                    return false;
                                                }
                                            }).setCancelButton(SetupMini.this.getString(R.string.cancel), new OnDialogButtonClickListener<MessageDialog>() {
                                                @Override
                                                public boolean onClick(MessageDialog dialog, View v) {
                                                    dialog.dismiss();
                                                    return false;
                                                }
                                            });
                                    dialog.show();
                                    EstloopInfo = K_EST_SETTINGS_WAITING;

                                    break;


                                // Checks the form for one of three paths and, if every check
                                // passes, builds the device record and sends the write. Every
                                // check runs even after an earlier one fails, so several error
                                // dialogs can open at once; each failure clears checkDevice and
                                // most set state 3. A model other than "2" or "4" matches no
                                // branch, and the state stays 100, rerunning this case each tick.
                                case 100: // Compruebo los datos del formulario segun el modelo y escribo la configuracion

                                    // Matter path: the write carries no network fields, so only
                                    // the device name, the passwords, the door count and the email
                                    // are checked.
                                    if (matterEnabled.isChecked() && currentModel.equals("4")) { //ObteBex+Matter

                                        // The language comes from the default locale; one of the
                                        // six supported codes is sent as it is and anything else
                                        // as "en": "es" stays "es", "pt" becomes "en".
                                        String stringLangSetup = Locale.getDefault().getLanguage().toString();
                                        stringLangSetup = stringLangSetup.toLowerCase();
                                        String idiom = "en";

                                        if (stringLangSetup != null) {
                                            if (stringLangSetup.equals(K_LANG_EN)) {
                                                idiom = K_LANG_EN;
                                            } else if (stringLangSetup.equals(K_LANG_ES)) {
                                                idiom = K_LANG_ES;
                                            } else if (stringLangSetup.equals(K_LANG_FR)) {
                                                idiom = K_LANG_FR;
                                            } else if (stringLangSetup.equals(K_LANG_DE)) {
                                                idiom = K_LANG_DE;
                                            } else if (stringLangSetup.equals(K_LANG_IT)) {
                                                idiom = K_LANG_IT;
                                            } else if (stringLangSetup.equals(K_LANG_NL)) {
                                                idiom = K_LANG_NL;
                                            } else {
                                                idiom = K_LANG_EN;
                                            }
                                        }

                                        boolean checkDevice = true;

                                        // Es un SWL-Wifi/Matter
                                        //Check Device name

                                        String deviceNameCheck = deviceNameEdit.getText().toString().trim();

                                        // Java's \p{Alnum} and \p{Space} match ASCII only unless
                                        // Unicode classes are turned on, so the trimmed name must
                                        // be 1 to 20 ASCII letters, digits or spaces: "Gate 2"
                                        // passes, while "Gate#2", any name with an accented letter
                                        // and any 21-character name fail.
                                        String patternCharsChk = "^[\\p{Alnum}\\p{Space}]{1,20}$"; // checks alphanumerics with spaces
                                        Pattern patternValidDeviceName = Pattern.compile(patternCharsChk);

                                        if (!patternValidDeviceName.matcher(deviceNameCheck).matches()) {
                                            Log.v("text", "error device name text not match...");

                                            checkDevice = false;
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                            builder.setTitle(R.string.titleError);
                                            builder.setMessage(R.string.ErrorInDeviceName).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });

                                            errorDialog = builder.create();
                                            errorDialog.show();
                                            // 11 has no case and idles; a later failing check in
                                            // this pass overwrites it with 3, and if only the name
                                            // fails the machine stays at 11 with the form still
                                            // editable.
                                            EstloopInfo = 11;
                                        }


                                        //Check user password

                                        patternCharsChk = "^[A-Za-z0-9!\"#$%&\\'()*+,\\-./:;<=>?@\\[\\]^_{|}~?]+$"; //letters, digits and most punctuation, no backslash.
                                        Pattern patternValidPassword = Pattern.compile(patternCharsChk);

                                        String userpass = passwordEdit.getText().toString().trim();
                                        String userpass2 = password2Edit.getText().toString().trim();

                                        // Both fields are trimmed before comparing, so "abc " and
                                        // "abc" count as equal.
                                        if (!userpass.equals(userpass2)) {
                                            checkDevice = false;
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                            builder.setTitle(R.string.titleError);
                                            builder.setMessage(R.string.errorPasswordUser).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });

                                            errorDialog = builder.create();
                                            errorDialog.show();
                                            EstloopInfo = K_EST_SETTINGS_RESTART;
                                        }
                                        // The pattern is tested on the repeat field only; with the
                                        // equality check above this covers both fields. An empty
                                        // value fails the pattern, which needs at least one
                                        // character, and when both fields are empty the
                                        // blank-password message is shown instead of the pattern
                                        // one.
                                        if (!patternValidPassword.matcher(userpass2).matches()) {

                                            checkDevice = false;

                                            if ((userpass.length() == 0) && (userpass2.length() == 0)) {

                                                AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                                builder.setTitle(R.string.titleError);
                                                builder.setMessage(R.string.errorNewPassBlank).setCancelable(true);
                                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                errorDialog = builder.create();
                                                errorDialog.show();
                                                EstloopInfo = K_EST_SETTINGS_RESTART;
                                            } else {

                                                AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                                builder.setTitle(R.string.titleError);
                                                builder.setMessage(R.string.errorPatternPasswordUser).setCancelable(true);
                                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                errorDialog = builder.create();
                                                errorDialog.show();
                                                EstloopInfo = K_EST_SETTINGS_RESTART;
                                            }
                                        }

                                        //check is device list is not empty

                                        if(doorListItems == 0){

                                            // The Matter path needs at least one door listed in
                                            // state 56.
                                            checkDevice = false;

                                            AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                            builder.setTitle(R.string.titleError);
                                            builder.setMessage(R.string.errorDoorSelected).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });

                                            errorDialog = builder.create();
                                            errorDialog.show();
                                            EstloopInfo = K_EST_SETTINGS_RESTART;

                                        }


                                        //check is mail is ok.

                                        String emailFinal = emailEdit.getText().toString().trim();

                                        // The trimmed address must be non-empty and match the
                                        // platform's EMAIL_ADDRESS pattern.
                                        if (emailFinal.isEmpty() || !android.util.Patterns.EMAIL_ADDRESS.matcher(emailFinal).matches()) {

                                            checkDevice = false; // mail not ok
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                            builder.setTitle(R.string.titleError);
                                            builder.setMessage(R.string.erroremailUsers).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });

                                            errorDialog = builder.create();
                                            errorDialog.show();

                                            EstloopInfo = K_EST_SETTINGS_RESTART;
                                        }

                                        // Runs only when every check passed: the record is built
                                        // before the write and stored by the 1100 wait state once
                                        // the device answers OK.
                                        if (checkDevice) { // Write Device Settings

                                            EstloopInfo = K_EST_SETTINGS_WAITING;//No response

                                            // The terms box is sent as "1" or "0"; none of the
                                            // checks above requires it to be ticked.
                                            String termsAccepted = termsCheck.isChecked() ? "1" : "0";

                                            iSGminiToSave = new devices();
                                            iSGminiToSave.gggName = deviceNameCheck;
                                            iSGminiToSave.gggID = currentUDI;
                                            iSGminiToSave.gggLog = "admin";
                                            iSGminiToSave.gggPass = userpass;
                                            iSGminiToSave.gggModel = "4"; //SLED + MATTER

                                            // The write arguments are positional, and their order
                                            // differs per path; here they are name, terms, user
                                            // password, email and language, with the rest null.
                                            xml.sendWriteSettingsMini("write-config-matter", //we dont send pin code google home at this time.
                                                    deviceNameCheck,
                                                    termsAccepted,
                                                    userpass,
                                                    emailFinal,
                                                    idiom,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null);

                                            String txtMessage = getString(R.string.saveSettings);
                                            WaitDialog.show(txtMessage);
                                            // Replaces the -1 set above, so the next tick starts
                                            // polling for the write reply.
                                            EstloopInfo = K_WAIT_RESPONSE_WRITTING_SETTINGS_MATTER;

                                            hideKeyboard(SetupMini.this);
                                        }

                                    } else if (currentModel.equals("4") && !matterEnabled.isChecked()){ //OBTEBEX + LED

                                        // Model "4" without Matter: the same name, password, email
                                        // and door-count checks as the Matter path, plus the
                                        // network password; the network name comes from the tapped
                                        // list entry.
                                        String stringLangSetup = Locale.getDefault().getLanguage().toString();
                                        stringLangSetup = stringLangSetup.toLowerCase();
                                        String idiom = "en";

                                        if (stringLangSetup != null) {
                                            if (stringLangSetup.equals(K_LANG_EN)) {
                                                idiom = K_LANG_EN;
                                            } else if (stringLangSetup.equals(K_LANG_ES)) {
                                                idiom = K_LANG_ES;
                                            } else if (stringLangSetup.equals(K_LANG_FR)) {
                                                idiom = K_LANG_FR;
                                            } else if (stringLangSetup.equals(K_LANG_DE)) {
                                                idiom = K_LANG_DE;
                                            } else if (stringLangSetup.equals(K_LANG_IT)) {
                                                idiom = K_LANG_IT;
                                            } else if (stringLangSetup.equals(K_LANG_NL)) {
                                                idiom = K_LANG_NL;
                                            } else {
                                                idiom = K_LANG_EN;
                                            }
                                        }

                                        boolean checkDevice = true;

                                        //Check Device name

                                        String deviceNameCheck = deviceNameEdit.getText().toString().trim();

                                        String patternCharsChk = "^[\\p{Alnum}\\p{Space}]{1,20}$"; // checks alphanumerics with spaces
                                        Pattern patternValidDeviceName = Pattern.compile(patternCharsChk);

                                        if (!patternValidDeviceName.matcher(deviceNameCheck).matches()) {
                                            Log.v("text", "error device name text not match...");

                                            checkDevice = false;
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                            builder.setTitle(R.string.titleError);
                                            builder.setMessage(R.string.ErrorInDeviceName).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });

                                            errorDialog = builder.create();
                                            errorDialog.show();
                                            EstloopInfo = 11;
                                        }


                                        //Check user password

                                        patternCharsChk = "^[A-Za-z0-9!\"#$%&\\'()*+,\\-./:;<=>?@\\[\\]^_{|}~?]+$"; //letters, digits and most punctuation, no backslash.
                                        Pattern patternValidPassword = Pattern.compile(patternCharsChk);

                                        String userpass = passwordEdit.getText().toString().trim();
                                        String userpass2 = password2Edit.getText().toString().trim();

                                        if (!userpass.equals(userpass2)) {
                                            checkDevice = false;
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                            builder.setTitle(R.string.titleError);
                                            builder.setMessage(R.string.errorPasswordUser).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });

                                            errorDialog = builder.create();
                                            errorDialog.show();
                                            EstloopInfo = K_EST_SETTINGS_RESTART;
                                        }
                                        if (!patternValidPassword.matcher(userpass2).matches()) {

                                            checkDevice = false;

                                            if ((userpass.length() == 0) && (userpass2.length() == 0)) {

                                                AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                                builder.setTitle(R.string.titleError);
                                                builder.setMessage(R.string.errorNewPassBlank).setCancelable(true);
                                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                errorDialog = builder.create();
                                                errorDialog.show();
                                                EstloopInfo = K_EST_SETTINGS_RESTART;
                                            } else {

                                                AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                                builder.setTitle(R.string.titleError);
                                                builder.setMessage(R.string.errorPatternPasswordUser).setCancelable(true);
                                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                errorDialog = builder.create();
                                                errorDialog.show();
                                                EstloopInfo = K_EST_SETTINGS_RESTART;
                                            }
                                        }

                                        //check is mail is ok.

                                        String emailFinal = emailEdit.getText().toString().trim();

                                        if (emailFinal.isEmpty() || !android.util.Patterns.EMAIL_ADDRESS.matcher(emailFinal).matches()) {

                                            checkDevice = false; // mail not ok
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                            builder.setTitle(R.string.titleError);
                                            builder.setMessage(R.string.erroremailUsers).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });

                                            errorDialog = builder.create();
                                            errorDialog.show();

                                            EstloopInfo = K_EST_SETTINGS_RESTART;
                                        }

                                        //check is device list is not empty

                                        if(doorListItems == 0){

                                            checkDevice = false;

                                            AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                            builder.setTitle(R.string.titleError);
                                            builder.setMessage(R.string.errorDoorSelected).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });

                                            errorDialog = builder.create();
                                            errorDialog.show();
                                            EstloopInfo = K_EST_SETTINGS_RESTART;

                                        }

                                        //Check wifi names and PW

                                        String wifiName = wifiSelected.getSsid();


                                        // wifiSelected still holds the empty SSID set in onCreate
                                        // if no network was tapped; the password is read without
                                        // trimming.
                                        String pass = passwordWifiEdit.getText().toString();

                                        // The network password must be 8 to 63 characters long: 7
                                        // fails, 63 passes, 64 fails.
                                        if (pass.length() < 8 || pass.length() >= 64 || pass.isEmpty()) {
                                            checkDevice = false;
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                            builder.setTitle(R.string.titleError);
                                            builder.setMessage(R.string.ErrorInWiFiPass).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });

                                            errorDialog = builder.create();
                                            errorDialog.show();
                                            EstloopInfo = K_EST_SETTINGS_RESTART;
                                        }

                                        if (checkDevice) { // Write Device Settings

                                            EstloopInfo = K_EST_SETTINGS_WAITING;//No response

                                            String termsAccepted = termsCheck.isChecked() ? "1" : "0";

                                            iSGminiToSave = new devices();
                                            iSGminiToSave.gggName = deviceNameCheck;
                                            iSGminiToSave.gggID = currentUDI;
                                            iSGminiToSave.gggLog = "admin";
                                            iSGminiToSave.gggPass = userpass;
                                            iSGminiToSave.gggModel = "2"; // 2 = SWL-LED

                                            // Argument order on this path: name, network name,
                                            // network password, terms, user password, email,
                                            // language, rest null.
                                            xml.sendWriteSettingsMini("write-config",
                                                    deviceNameCheck,
                                                    wifiName,
                                                    pass,
                                                    termsAccepted,
                                                    userpass,
                                                    emailFinal,
                                                    idiom,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null);

                                            String txtMessage = getString(R.string.saveSettings);
                                            WaitDialog.show(txtMessage);
                                            EstloopInfo = K_WAIT_RESPONSE_WRITTING_SETTINGS;

                                            hideKeyboard(SetupMini.this);
                                        }
                                    } else if (currentModel.equals("2")) {
                                        // Model "2": no door list; a door name, a garage or gate
                                        // choice and the PIN option are checked instead, and the
                                        // write also carries those values.
                                        String stringLangSetup = Locale.getDefault().getLanguage().toString();
                                        stringLangSetup = stringLangSetup.toLowerCase();
                                        String idiom = "en";

                                        if (stringLangSetup != null) {
                                            if (stringLangSetup.equals(K_LANG_EN)) {
                                                idiom = K_LANG_EN;
                                            } else if (stringLangSetup.equals(K_LANG_ES)) {
                                                idiom = K_LANG_ES;
                                            } else if (stringLangSetup.equals(K_LANG_FR)) {
                                                idiom = K_LANG_FR;
                                            } else if (stringLangSetup.equals(K_LANG_DE)) {
                                                idiom = K_LANG_DE;
                                            } else if (stringLangSetup.equals(K_LANG_IT)) {
                                                idiom = K_LANG_IT;
                                            } else if (stringLangSetup.equals(K_LANG_NL)) {
                                                idiom = K_LANG_NL;
                                            } else {
                                                idiom = K_LANG_EN;
                                            }
                                        }

                                        boolean checkDevice = true;

                                        // Es un SWL-Wifi32
                                        //Check Device name

                                        String deviceNameCheck = deviceNameEdit.getText().toString().trim();

                                        String patternCharsChk = "^[\\p{Alnum}\\p{Space}]{1,20}$"; // checks alphanumerics with spaces
                                        Pattern patternValidDeviceName = Pattern.compile(patternCharsChk);

                                        if (!patternValidDeviceName.matcher(deviceNameCheck).matches()) {
                                            Log.v("text", "error device name text not match...");

                                            checkDevice = false;
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                            builder.setTitle(R.string.titleError);
                                            builder.setMessage(R.string.ErrorInDeviceName).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });

                                            errorDialog = builder.create();
                                            errorDialog.show();
                                            EstloopInfo = 11;
                                        }

                                        //Check DoorName.
                                        patternCharsChk = "^[[^\\\\]\\p{Alnum}\\p{Punct}\\p{Space}]{1,20}$";//we allow allalphabet, numbers and some others.
                                        // The trimmed door name must have 1 to 20 characters; an
                                        // empty name fails.
                                        Pattern patternValidDoorName = Pattern.compile(patternCharsChk);

                                        String doorName = doorEdit.getText().toString().trim();

                                        if (!patternValidDoorName.matcher(doorName).matches()) {

                                            checkDevice = false;
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                            builder.setTitle(R.string.titleError);
                                            builder.setMessage(R.string.ErrorDoorName).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });

                                            errorDialog = builder.create();
                                            errorDialog.show();
                                            EstloopInfo = K_EST_SETTINGS_RESTART;
                                        }

                                        //Select Garage Mode
                                        garageModeText = "";
                                        String isGate = "0"; //valor de type por defecto

                                        // The picked text must equal one of the two option strings
                                        // offered in onClick; a field never picked stays empty and
                                        // fails. Garage sends "0", gate "1".
                                        garageModeText = garageModeEdit.getText().toString().trim();
                                        if (garageModeText.equals(getString(R.string.GARAGE)) || garageModeText.equals(getString(R.string.GATE))) {
                                            //Ok
                                            if (garageModeText.equals(getString(R.string.GARAGE))) {
                                                isGate = "0";//garaje
                                            } else {
                                                isGate = "1";//puerta
                                            }

                                        } else {
                                            checkDevice = false;
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                            builder.setTitle(R.string.titleError);
                                            builder.setMessage(R.string.errorSetupDoorMode).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });

                                            errorDialog = builder.create();
                                            errorDialog.show();
                                            EstloopInfo = K_EST_SETTINGS_RESTART;
                                            garageModeText = "";

                                        }

                                        //Check user password

                                        patternCharsChk = "^[A-Za-z0-9!\"#$%&\\'()*+,\\-./:;<=>?@\\[\\]^_{|}~?]+$"; //letters, digits and most punctuation, no backslash.
                                        Pattern patternValidPassword = Pattern.compile(patternCharsChk);

                                        String userpass = passwordEdit.getText().toString().trim();
                                        String userpass2 = password2Edit.getText().toString().trim();

                                        if (!userpass.equals(userpass2)) {
                                            checkDevice = false;
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                            builder.setTitle(R.string.titleError);
                                            builder.setMessage(R.string.errorPasswordUser).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });

                                            errorDialog = builder.create();
                                            errorDialog.show();
                                            EstloopInfo = K_EST_SETTINGS_RESTART;
                                        }
                                        if (!patternValidPassword.matcher(userpass2).matches()) {

                                            checkDevice = false;

                                            if ((userpass.length() == 0) && (userpass2.length() == 0)) {

                                                AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                                builder.setTitle(R.string.titleError);
                                                builder.setMessage(R.string.errorNewPassBlank).setCancelable(true);
                                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                errorDialog = builder.create();
                                                errorDialog.show();
                                                EstloopInfo = K_EST_SETTINGS_RESTART;
                                            } else {

                                                AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                                builder.setTitle(R.string.titleError);
                                                builder.setMessage(R.string.errorPatternPasswordUser).setCancelable(true);
                                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                errorDialog = builder.create();
                                                errorDialog.show();
                                                EstloopInfo = K_EST_SETTINGS_RESTART;
                                            }
                                        }


                                        //Check google home settings, if needed


                                        String googleHomeSend;

                                        // A PIN of 4 to 6 digits is required for the with-code
                                        // option and also while neither option is picked (choice
                                        // 0): "1234" and "123456" pass, "123" and "12a4" fail.
                                        // Only the without-code option sends "NO-PIN".
                                        if(googleHomePinChoice == 1 || googleHomePinChoice == 0){
                                            String patternPIN = "^[0-9]{4,6}$"; //only digits.
                                            Pattern patternPin = Pattern.compile(patternPIN);

                                            googleHomeSend = googleHomeEdit.getText().toString().trim();
                                            if (!patternPin.matcher(googleHomeSend).matches()) {

                                                AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                                builder.setTitle(R.string.titleError);
                                                builder.setMessage(R.string.errorPatternGoogleHome).setCancelable(true);
                                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                errorDialog = builder.create();
                                                errorDialog.show();
                                                EstloopInfo = K_EST_SETTINGS_RESTART;

                                                checkDevice = false;
                                            }
                                        }else{
                                            googleHomeSend = "NO-PIN";
                                        }

                                        //check is mail is ok.

                                        String emailFinal = emailEdit.getText().toString().trim();

                                        if (emailFinal.isEmpty() || !android.util.Patterns.EMAIL_ADDRESS.matcher(emailFinal).matches()) {

                                            checkDevice = false; // mail not ok
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                            builder.setTitle(R.string.titleError);
                                            builder.setMessage(R.string.erroremailUsers).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });

                                            errorDialog = builder.create();
                                            errorDialog.show();

                                            EstloopInfo = K_EST_SETTINGS_RESTART;
                                        }

                                        //Check wifi names and PW

                                        String wifiName = wifiSelected.getSsid();


                                        String pass = passwordWifiEdit.getText().toString();

                                        if (pass.length() < 8 || pass.length() >= 64 || pass.isEmpty()) {
                                            checkDevice = false;
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                                            builder.setTitle(R.string.titleError);
                                            builder.setMessage(R.string.ErrorInWiFiPass).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });

                                            errorDialog = builder.create();
                                            errorDialog.show();
                                            EstloopInfo = K_EST_SETTINGS_RESTART;
                                        }

                                        if (checkDevice) { // Write Device Settings

                                            EstloopInfo = K_EST_SETTINGS_WAITING;//No response

                                            String termsAccepted = termsCheck.isChecked() ? "1" : "0";

                                            iSGminiToSave = new devices();
                                            iSGminiToSave.gggName = deviceNameCheck;
                                            iSGminiToSave.gggID = currentUDI;
                                            iSGminiToSave.gggLog = "admin";
                                            iSGminiToSave.gggPass = userpass;
                                            iSGminiToSave.gggModel = "2";

                                            // Argument order on this path: name, network name,
                                            // network password, terms, door name, gate flag, user
                                            // password, email, language, PIN value, rest null.
                                            xml.sendWriteSettingsMini("write-config",
                                                    deviceNameCheck,
                                                    wifiName,
                                                    pass,
                                                    termsAccepted,
                                                    doorName,
                                                    isGate,
                                                    userpass,
                                                    emailFinal,
                                                    idiom,
                                                    googleHomeSend,
                                                    null,
                                                    null,
                                                    null,
                                                    null);

                                            String txtMessage = getString(R.string.saveSettings);
                                            WaitDialog.show(txtMessage);
                                            EstloopInfo = K_WAIT_RESPONSE_WRITTING_SETTINGS;

                                            hideKeyboard(SetupMini.this);
                                        }

                                    } // end model
                                    break;

                                // Waits for the LoopInfo thread to count timeout down, one per 500
                                // ms pass; with timeout 6 the state changes about three seconds
                                // after the pause began.
                                case K_EST_WAITING_AND_RETURN: //wait until the timeout ends and go to newEstToGo

                                    if (timeout == 0) {
                                        EstloopInfo = newEstToGo;
                                        WaitDialog.dismiss();
                                    }

                                    break;

                                default:

                                    break;
                            }

                        } // TRY PRINCIPAL
                        catch (Exception es) {
                            // Any exception in a tick, such as a malformed reply or a door list
                            // shorter than its count, parks the machine at -1 with a general
                            // error; its OK button leaves the screen.
                            Log.e("ERR trytoconnect", "E." + es.toString());

                            WaitDialog.dismiss();
                            Log.v("setup", "POP UP dismiss 1.");

                            AlertDialog.Builder builder = new AlertDialog.Builder(SetupMini.this);
                            builder.setMessage(R.string.general_error).setCancelable(true);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    EstloopInfo = K_EST_SETTINGS_WAITING;
                                    onBackPressed();
                                }
                            });
                            errorDialog = builder.create();
                            errorDialog.show();

                            EstloopInfo = K_EST_SETTINGS_WAITING;
                        }

                    }
                });

                // The decrement follows the post, so a tick that saw timeout 1 finds 0 on its next
                // run; the check keeps timeout from going below 0.
                try {
                    if (timeout > 0) timeout--;
                    sleep(500);

                } catch (InterruptedException e) {
                    // closeAll's interrupt lands here; the loop then ends because exit was already
                    // set.
                    e.printStackTrace();
                }
            }
        }
    }
}
