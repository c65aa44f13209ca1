/*
 * Shows a settings screen for one saved device, chosen by the UDI extra, with sections for device
 * info, Wi-Fi, doors, alerts, users and events. A click or list callback only sets action,
 * subaction and the state number EstloopInfo. The LoopInfo thread posts one step of a state
 * machine to the UI thread every 500 ms; that step sends a request through the XML object, polls
 * its result flag until it leaves 0, then fills and shows the section. Every write goes through
 * sendWriteSettingsMini and the shared wait state K_WAIT_RESPONSE_WRITTING_SETTINGS. closeAll
 * stops the thread and the XML object, and onResume rebuilds both.
 */
package com.obtebex.app.views.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miratra.core.SaveAPI;
import com.miratra.core.XML;
import com.miratra.core.devices;
import com.google.android.material.textfield.TextInputLayout;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;
import com.obtebex.app.R;
import com.obtebex.app.adapters.AlertsAdapter;
import com.obtebex.app.adapters.EventAdapterMiniSettings;
import com.obtebex.app.adapters.UsersAdapter;
import com.obtebex.app.adapters.WifiAdapter;
import com.obtebex.app.components.RecycledViewListener;
import com.obtebex.app.models.Event;
import com.obtebex.app.models.SettingAlertItem;
import com.obtebex.app.models.UsersItem;
import com.obtebex.app.models.WifiItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.AnimationListener;

/**
 * Settings Activity
 */
public class SettingsActivity extends Activity implements View.OnClickListener, AnimationListener {

    /**
     * Request and result holder for the device link. It is made in onCreate or onResume and set to
     * null by closeAll, so the state steps rely on onResume having run again after any pause
     * before the loop restarts.
     */
    private XML	xml;
    /**
     * One progress dialog shared by every request; each state that sends something sets its title,
     * message and cancelable flag again before showing it, so a step never depends on what an
     * earlier step left in it.
     */
    ProgressDialog	progress;
    /**
     * Holds only the most recently created dialog, so closeAll, popUpNeedToUpdateFirmware and the
     * info button can dismiss it; a dialog shown earlier in the same step is replaced here and no
     * longer reachable through this field.
     */
    AlertDialog errorDialog;
    private String	currentModel;
    /**
     * Device name from the "name" extra, used only in the connecting message of the progress
     * dialog; it is "Not Found" when the extra is absent.
     */
    private String	currentName;
    private String	currentPass;
    /**
     * Store of saved devices. Lookups by currentUDI give the login and password handed to xml and
     * the reference password for the current-password check, and a successful own-user write
     * stores the new password back into it.
     */
    private SaveAPI deviceList;
    private String	currentAddress;
    /**
     * Login from the "login" extra. Compared case-insensitively with "admin" to choose between the
     * full menu and the edit-profile menu, and between the users list and the self-edit path on
     * the users row.
     */
    private String	currentLogin;
    private String firmwareVersion;
    private String timeZone;
    /**
     * Loop guard for LoopInfo: false while the screen is active, set true by closeAll so the
     * thread leaves its while loop at the next check, which comes right after its sleep ends or is
     * interrupted.
     */
    private boolean exit = false;
    private ImageView addUser;
    private EditText wifiPass;
    /**
     * User that state 800 asks about and that the delete confirmation acts on. It is set by the
     * users list callback, or its fields are overwritten in place for the admin edit and the
     * self-edit paths.
     */
    private UsersItem userSelected;
    private LinearLayout logoutLayout;
    private ImageView	imageInfoAlexa;
    /**
     * Key of the saved device record; onCreate, onResume, state 500 and the write result all look
     * the device up with it.
     */
    private String	currentUDI;
    // The new password of a write of one's own account, saved once the device accepts it.
    private String	ownNewPass = "";
    private EditText currentPassEdit;
    private EditText emailEdit;
    private RecyclerView alertList;
    private SwitchCompat remoteSupportSwitch;
    private SwitchCompat remoteAcccessSwitch;
    private ProgressBar progressRemoteAccess;
    private AlertsAdapter alertsAdapter;
    /**
     * Backing list of the alerts adapter. State 2 clears it on every waiting tick, state 3 appends
     * the sorted items, and the alert row callbacks replace one entry by position before asking
     * state 400 to send it.
     */
    ArrayList<SettingAlertItem> alertElements = new ArrayList<>();
    /**
     * Handle of the polling thread; non-null means a loop is running. closeAll interrupts it and
     * sets it to null, so onCreate and onResume start at most one thread each.
     */
    private LoopInfo loopInfo = null;

    /**
     * Current state of the LoopInfo machine. Clicks, dialog buttons and callbacks write it; each
     * tick reads it once. 0 resets the form, -1 idles, 1, 2, 3 and 10 load and show a section, 100
     * to 950 validate and send, 10000 waits for any write result.
     */
    private int	EstloopInfo = K_EST_SETTINGS_INI;
    /**
     * Index in alertElements of the alert to write or delete; -1 means none, which state 400
     * rejects with an error dialog instead of sending.
     */
    private int	positionAlertsChanged = -1;
    /**
     * True while a section layout stands in place of the menu; onBackPressed uses it to return to
     * the menu instead of leaving the activity.
     */
    private boolean	menuIsHide;
    /**
     * Apicode taken from the alerts response; write-alerts and delete-alerts send it in place of
     * the settings apicode, so it is valid only after state 3 for alerts has succeeded.
     */
    private String apiCodeAlerts;
    private TextView menuUserText;
    /**
     * Allows the remote-access switch to show its terms dialog. It stays false while state 3 sets
     * the switch from device data and becomes true only at state 10 for the device section, so
     * loading an enabled value opens no dialog; state 0 and closeAll reset it.
     */
    private boolean enableConditionsRA;
    private MaterialCalendarView calendarView;
    private TextView noUsersFound;
    private CheckBox	changePassword;
    private TextView countUsers;
    private EditText loginEdit;
    private EditText passwordEdit;
    private EditText password2Edit;
    private TextInputLayout textPassEdit;
    private TextInputLayout textPass2Edit;
    /**
     * yyyyMMdd of the calendar day whose events are requested by state 700 and used as the header
     * by analysisEventOneDay; empty when the tapped day has no listed file.
     */
    private String fileSelected;
    /**
     * yyyyMMdd strings of the days whose file entry has show "1". Filled in state 3 for events and
     * searched by the calendar listener and by state 10 for today.
     */
    private List<String> listAvailableDaysEvents;
    private RecyclerView userList;
    private View sepDevice;
    private View sepWifi;
    private View sepDoors;
    private View sepAlerts;
    private View sepUsers;
    private View sepEvents;
    private TextView noDevicesAlerts;
    private EventAdapterMiniSettings eventAdapter;
    /**
     * Section chosen from the menu. States 1, 2, 3 and 10 branch on it, and the write result
     * dialogs use it to decide between reloading, going back or staying.
     */
    private String	action = "";
    /**
     * Mode inside the users section: K_ADDUSER while the add form is open, K_MAINEDITUSER while
     * editing or deleting. The update button and onBackPressed read it to pick the create or edit
     * check and where back leads.
     */
    private String	subaction = "";
    private RecyclerView calendarEventsList;
    private LinearLayout wifiPassLayout;
    private TextInputLayout textCurrentpassEdit;
    /**
     * JSON from the last user-info request. State 500 reads response.user.login and
     * response.user.apicode from it to choose the write command and its apicode; state 0 replaces
     * it with an empty object.
     */
    private JSONObject infoUserReceived;
    private ScrollView menuScroll;
    final private static String K_LANG_EN = "en";
    final private static String K_LANG_DE = "de";
    final private static String K_LANG_ES = "es";
    final private static String K_LANG_FR = "fr";
    final private static String K_LANG_IT = "it";
    final private static String K_LANG_NL = "nl";
    /**
     * Only used as the denominator of the users count text, e.g. 3 users shows ": 3/100" after the
     * users label; nothing here limits how many users are listed.
     */
    private static final int MAX_USERS = 100;
    private Button	updateUsersButton;
    private LinearLayout	doorsContentLayout;
    private LinearLayout	alertsContentLayout;
    private LinearLayout wifiContentLayout;
    private LinearLayout mainUsersContentLayout;
    private EditText	googleHomeEdit;
    private LinearLayout	deviceLayout, alertsLayout, doorsLayout, usersLayout, wifiLayout, alexaLayout, eventsLayout;
    private LinearLayout deviceContentLayout, eventsContentLayout;
    private LinearLayout usersContentLayout;   // --> Layout para editar un usuario
    private UsersAdapter userAdapter;
    private RecyclerView wifiList;
    private WifiAdapter wifiAdapter;
    private ImageView editAdmin;
    private TextView adminPassTxt;
    private TextView titleEditAdminUser;
    private EditText doorsModeEdit;
    private EditText doorNameEdit;
    private EditText alexaModeEdit;
    private Button	updateDoorsButton;
    private EditText googleHomePinChooseUser;
    private ImageView deleteAllEvents;
    private EditText isgIdEdit;
    private EditText isgUdiEdit;
    private EditText isgURLEdit;
    private EditText isgRemoteAccessEdit;
    private EditText isgRemoteSupportEdit;
    private EditText isgFirmwareEdit;
    private EditText isgIpAddressEdit;
    private EditText isgWifiEdit;
    private WifiItem wifiSelected;
    private EditText isgCurrentSSIDWiFi;
    private EditText isgCurrentWiFiSignal;
    private Button wifiButton, updateWifiButton;
    private Button	updateDeviceButton;
    /**
     * Two labels for the doors mode picker, index 0 GARAGE and index 1 GATE; state 300 sends "1"
     * when the chosen text equals the GATE label.
     */
    final String[] doorsMode = new String[2];
    /**
     * Two labels for the mode picker in alexaModeEdit; state 300 compares the chosen text with the
     * door-lock label to set the enable flag it sends.
     */
    final String[] alexaMode = new String[2];
    /**
     * Set by showDialog when the PIN option changes: both cleared for the code option, and
     * pinToSave becomes "NO-PIN" for the option without code.
     */
    private String pinToShow = "";
    private String pinToSave = "1234";
    private TextInputLayout pinTextInputLayoutUser;
    private TextView warningGoogleHomeCodeTextView;
    private ImageView isgimageDevicesWifiSignal;
    private ImageView isgimageScanWifiSignal;

    // Estados del loop infinito
    public static final int K_EST_SETTINGS_INI = 0;
    /**
     * Idle state: every tick returns at once until a click, dialog button or callback sets another
     * value.
     */
    public static final int K_EST_SETTINGS_WAITING = -1;
    /**
     * Action names. K_GETINFO, K_GETWIFISCAN, K_GETDOORS and K_GETINFOUSERS share one
     * getInfoSettings request and differ only in which fields state 3 reads and which layout state
     * 10 shows.
     */
    public static final String K_GETINFO			= "GETINFO";
    public static final String K_GETWIFISCAN			= "GETWIFISCAN";
    public static final String K_GETINFOUSERS		= "GETINFOUSERS";
    public static final String K_GETINFOALERTS		= "GETINFOALERTS";
    public static final String K_GETDOORS			= "GETINFODOORS";
    public static final String K_ADDUSER			= "ADDUSER";
    public static final String K_GETINFOEVENTS		= "GETINFOEVENTS";
    public static final String K_MAINEDITUSER		= "MAINEDITUSER";
    /**
     * A state number, not a duration: every write parks here until getRequestWriteSettings leaves
     * 0, however long that takes.
     */
    public static final int K_WAIT_RESPONSE_WRITTING_SETTINGS  	= 10000;



    /**
     * Binds the views, hides every section layout so only the menu shows, reads the device extras,
     * sets up xml with the saved login and password for currentUDI and starts LoopInfo. The steps
     * LoopInfo posts with runOnUiThread run on the UI thread, so none of them runs before onCreate
     * returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or Android rejects it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings);
        exit = false;
        // Loads the saved devices; the getDeviceByUDI call below reads from this store.
        deviceList = SaveAPI.createSaveAPI();
        deviceList.initSaveAPI(this);

        // Index 0 and 1 of these arrays are the choices the pickers show; the text chosen is later
        // compared with the same resource strings in state 300.
        doorsMode[0] = getString(R.string.GARAGE);
        doorsMode[1] = getString(R.string.GATE);

        alexaMode[0] = getString(R.string.GARAGE);
        alexaMode[1] = getString(R.string.alexa_door_lock);

        // Obtener el ScrollView
        menuScroll = findViewById(R.id.menu_scroll); // ID del ScrollView en el XML

        // DEVICES
        isgIdEdit = (EditText)findViewById(R.id.isg_id_edit);
        isgIdEdit.setSingleLine(true);
        changePassword  = (CheckBox) findViewById(R.id.force_change_pass);

        isgUdiEdit = (EditText)findViewById(R.id.isg_udi);

        isgURLEdit = (EditText)findViewById(R.id.isg_url);

        isgRemoteAccessEdit = (EditText)findViewById(R.id.isg_remote_access);

        isgRemoteSupportEdit = (EditText)findViewById(R.id.isg_remote_support);

        isgFirmwareEdit = (EditText)findViewById(R.id.isg_firmware);

        isgIpAddressEdit = (EditText)findViewById(R.id.isg_ip_address);

        isgWifiEdit = (EditText)findViewById(R.id.isg_wifi_signal);


        // WiFi scan current value
        isgCurrentSSIDWiFi = (EditText)findViewById(R.id.isg_SSID_wifi_current_edit);


        isgCurrentWiFiSignal = (EditText)findViewById(R.id.isg_wifi_signal_current);

        isgimageDevicesWifiSignal = (ImageView) findViewById(R.id.imageWifiSignal);
        isgimageScanWifiSignal = (ImageView) findViewById(R.id.scanImageWifiSignal);

        updateDeviceButton = (Button)findViewById(R.id.update_device_button);
        // The update button on the device section hands over to state 100, which validates the
        // name and sends write-device.
        updateDeviceButton.setOnClickListener(this);
        deviceLayout = (LinearLayout)findViewById(R.id.device_layout);
        deviceLayout.setOnClickListener(this);

        deviceContentLayout = (LinearLayout)findViewById(R.id.device_view);
        // Every section layout starts hidden; the menu scroll view stays the only visible part
        // until state 10, 801 or 900 swaps them.
        deviceContentLayout.setVisibility(View.GONE);

        // Their change listeners are installed by LoopInfo.run, which only mirrors the value into
        // the text fields; the values are sent by state 100.
        remoteAcccessSwitch = (SwitchCompat)findViewById(R.id.remote_acccess_switch);
        remoteSupportSwitch = (SwitchCompat)findViewById(R.id.remote_support_switch);

        // USERS
        updateUsersButton = (Button)findViewById(R.id.update_user_button);
        // Pressed in the users form; onClick sends it to state 950 in add mode and to state 500
        // otherwise, and the label switches between update and add.
        updateUsersButton.setOnClickListener(this);
        updateUsersButton.setText(R.string.update);

        usersLayout = (LinearLayout)findViewById(R.id.users_layout);
        usersLayout.setOnClickListener(this);
        usersContentLayout= (LinearLayout)findViewById(R.id.users_view);

        imageInfoAlexa  = (ImageView) findViewById(R.id.button_info_alexa);
        imageInfoAlexa.setOnClickListener(this);
        imageInfoAlexa.setVisibility(View.VISIBLE);

        googleHomeEdit = (EditText)findViewById(R.id.google_home_edit);
        googleHomeEdit.setSingleLine(true);

        loginEdit = (EditText)findViewById(R.id.login_edit);
        loginEdit.setSingleLine(true);

        emailEdit = (EditText)findViewById(R.id.email_edit);
        emailEdit.setSingleLine(true);

        passwordEdit = (EditText)findViewById(R.id.pass_edit);
        passwordEdit.setSingleLine(true);

        password2Edit = (EditText)findViewById(R.id.pass2_edit);
        password2Edit.setSingleLine(true);

        // Capturar TextInputLayout
        textPassEdit = findViewById(R.id.text_pass_edit);
        textPass2Edit = findViewById(R.id.text_pass2_edit);
        textCurrentpassEdit = findViewById(R.id.text_currentpass_edit);

        currentPassEdit = (EditText)findViewById(R.id.currentpass_edit);
        currentPassEdit.setSingleLine(true);

        // WIFI
        wifiLayout = (LinearLayout)findViewById(R.id.wifi_layout);
        wifiLayout.setOnClickListener(this);

        wifiContentLayout = (LinearLayout)findViewById(R.id.wifi_view);
        mainUsersContentLayout = (LinearLayout)findViewById(R.id.main_users_view);

        wifiList = (RecyclerView)findViewById(R.id.wifi_result_list);
        // DividerItemDecoration shares the HORIZONTAL and VERTICAL constants of LinearLayout, so
        // the parent layout's orientation can be passed as is.
        DividerItemDecoration wifiListDivider = new DividerItemDecoration(this, wifiContentLayout.getOrientation());
        wifiList.addItemDecoration(wifiListDivider);

        userList = (RecyclerView)findViewById(R.id.user_list);
        DividerItemDecoration userListDivider = new DividerItemDecoration(this, usersContentLayout.getOrientation());
        userList.addItemDecoration(userListDivider);

        eventsContentLayout  = (LinearLayout)findViewById(R.id.events_view);
        calendarEventsList = (RecyclerView)findViewById(R.id.calendar_events_list);
        DividerItemDecoration eventsListDivider = new DividerItemDecoration(this, eventsContentLayout.getOrientation());
        calendarEventsList.addItemDecoration(eventsListDivider);

        wifiPassLayout = (LinearLayout)findViewById(R.id.linear_wifi_pass);
        // The Wi-Fi password row appears only after a network is picked in the scan list, so state
        // 210 always has a picked network when the row is used.
        wifiPassLayout.setVisibility(View.GONE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        wifiList.setLayoutManager(layoutManager);

        LinearLayoutManager layoutManagerUser = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        userList.setLayoutManager(layoutManagerUser);

        // EVENTS
        LinearLayoutManager layoutManagerCalendar = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        calendarEventsList.setLayoutManager(layoutManagerCalendar);
        // Starts empty; state 3 for events fills it and the calendar listener and state 10 search
        // it.
        listAvailableDaysEvents = new ArrayList<String>();

        wifiButton = (Button)findViewById(R.id.scan_button);
        wifiButton.setOnClickListener(this);
        updateWifiButton = (Button)findViewById(R.id.update_wifi_button);
        // Scan starts state 200, save starts state 210.
        updateWifiButton.setOnClickListener(this);
        wifiPass = (EditText)findViewById(R.id.wifi_pass);
        wifiPass.setSingleLine(true);

        alexaLayout = (LinearLayout)findViewById(R.id.layout_alexa);
        // Made visible or gone by state 3 for doors according to whether the device reports the
        // link.
        alexaLayout.setVisibility(View.INVISIBLE);

        eventsLayout = (LinearLayout)findViewById(R.id.events_layout);
        eventsLayout.setOnClickListener(this);

        updateDoorsButton = (Button)findViewById(R.id.update_doors_button);
        updateDoorsButton.setOnClickListener(this);
        doorsLayout = (LinearLayout)findViewById(R.id.doors_layout);
        doorsLayout.setOnClickListener(this);

        doorsModeEdit = (EditText)findViewById(R.id.doors_mode);
        doorNameEdit = (EditText) findViewById(R.id.door_name_edit);
        doorNameEdit.setSingleLine(true);
        // Tapping the mode field opens the two-choice picker through onClick and showmyDialog
        // instead of the keyboard.
        doorsModeEdit.setOnClickListener(this);

        alexaModeEdit = (EditText)findViewById(R.id.alexa_mode);
        // Same picker pattern with the alexaMode labels.
        alexaModeEdit.setOnClickListener(this);

        alertsLayout = (LinearLayout)findViewById(R.id.alerts_layout);
        alertsLayout.setOnClickListener(this);
        logoutLayout = (LinearLayout)findViewById(R.id.logout_layout);
        // The logout row runs closeAll and then back, which leaves the activity from the menu.
        logoutLayout.setOnClickListener(this);
        alertsContentLayout = (LinearLayout)findViewById(R.id.alerts_view);

        alertList = (RecyclerView)findViewById(R.id.devices_list);
        noDevicesAlerts = (TextView)findViewById(R.id.no_devices_in_alerts);
        noDevicesAlerts.setVisibility(View.GONE);
        DividerItemDecoration alertListDivider = new DividerItemDecoration(this, wifiContentLayout.getOrientation());
        alertList.addItemDecoration(alertListDivider);
        LinearLayoutManager layoutManagerCircuitsAlerts = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        alertList.setLayoutManager(layoutManagerCircuitsAlerts);

        deleteAllEvents = (ImageView)findViewById(R.id.delete_all_events);
        // The confirmation is shown by state 710 on the next tick, not here.
        deleteAllEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State 710 asks before anything is deleted.
                EstloopInfo = 710;
            }
        });

        editAdmin = (ImageView)findViewById(R.id.edit_admin);
        // Edits the admin account: userSelected is marked as an edit of "admin", subaction
        // K_MAINEDITUSER makes back return to the users list, and state 800 requests that user's
        // details.
        editAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("test","EDIT ADMIN!!!");
                action = K_GETINFOUSERS;
                subaction = K_MAINEDITUSER;
                // userSelected always exists, since onCreate sets a placeholder before any click
                // can arrive.
                userSelected.setAction("edit");
                userSelected.setName("admin");
                userSelected.setType(UsersItem.UNLIMITED);
                EstloopInfo = 800;
            }
        });

        addUser = (ImageView)findViewById(R.id.add_user);
        // Opens the add form: K_ADDUSER makes the update button go to state 950, and state 900
        // clears and shows the form.
        addUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("test","ADD USER!!!");
                subaction = K_ADDUSER;
                EstloopInfo = 900;
            }
        });

        doorsContentLayout= (LinearLayout)findViewById(R.id.doors_view);
        // Tapping the doors form outside a field hides the keyboard through onClick.
        doorsContentLayout.setOnClickListener(this);

        deviceContentLayout.setVisibility(View.GONE);
        doorsContentLayout.setVisibility(View.GONE);
        alertsContentLayout.setVisibility(View.GONE);
        wifiContentLayout.setVisibility(View.GONE);
        mainUsersContentLayout.setVisibility(View.GONE);
        eventsContentLayout.setVisibility(View.GONE);

        menuScroll.setVisibility(View.VISIBLE);


        countUsers = (TextView)findViewById(R.id.count_Users);
        // Starts the count at 0 until state 3 for users writes the real number.
        String text = getText(R.string.users) + ": 0/" + MAX_USERS;
        countUsers.setText(text);

        noUsersFound = (TextView)findViewById(R.id.no_users);
        noUsersFound.setVisibility(View.GONE);


        // Placeholders so callbacks can read or set fields before any list item is picked; "-99"
        // is the same fallback signal value used when a signal text does not parse.
        wifiSelected = new WifiItem("","","-99");
        userSelected = new UsersItem(UsersItem.UNLIMITED,"");

        googleHomePinChooseUser = (EditText)findViewById(R.id.google_home_choose_pin);
        // Opens showDialog with the code and no-code choices.
        googleHomePinChooseUser.setOnClickListener(this);
        pinTextInputLayoutUser = (TextInputLayout)findViewById(R.id.pinTextInputLayout);
        warningGoogleHomeCodeTextView = (TextView)findViewById(R.id.warningGoogleHomeCodeUser);

        // Get info from device
        Bundle extras = getIntent().getExtras();
        // Missing keys fall back to empty strings; firmware, name and timezone have their own
        // fallbacks below.
        if(extras.containsKey("address")) currentAddress = extras.getString("address"); else currentAddress = "";
        if(extras.containsKey("UDI")) currentUDI = extras.getString("UDI"); else currentUDI = "";
        if(extras.containsKey("login")) currentLogin = extras.getString("login"); else currentLogin = "";
        // Kept in firmwareVersion; the firmware shown in the device section comes from the device
        // response instead.
        if(extras.containsKey("firmware")) firmwareVersion = extras.getString("firmware");
        else firmwareVersion = "130";
        if(extras.containsKey("pass")) currentPass = extras.getString("pass"); else currentPass = "";
        if(extras.containsKey("model")) currentModel = extras.getString("model"); else currentModel = "";
        if(extras.containsKey("name")) currentName = extras.getString("name"); else
            currentName = "Not Found";

        // timeZone feeds xml, the adjacent-day choice and the hour shift of events; without the
        // extra it is the phone's default zone ID.
        if(extras.containsKey("timezone")) timeZone = extras.getString("timezone"); else
            timeZone = TimeZone.getDefault().getID();

        // No day selected until the calendar or state 10 picks one.
        fileSelected = "";

        // Device connection
        if(xml == null) {
            // onCreate and onResume both run this setup; the null checks keep onResume, which
            // follows onCreate, from making a second XML object or a second thread.
            xml = XML.createXML(this);
        }
        xml.startXML();
        xml.setCurrentUDI(currentUDI);
        // Login and password come from the saved device record, not from the login and pass
        // extras, and the login is lowercased before use.
        devices currentDevice = deviceList.getDeviceByUDI(currentUDI);
        xml.setCurrentAddress(currentAddress);
        xml.setCurrentLogin(currentDevice.getGggLog().toLowerCase());
        xml.setCurrentPass(currentDevice.getGggPass());
        xml.setCurrentModel("2");

        // The zone reaches xml too, for requests that need it.
        xml.setTimeZoneReal(timeZone);

        // One polling thread per activity instance; closeAll nulls the handle so onResume can
        // start a fresh one after a pause.
        if(loopInfo == null){
            loopInfo = new LoopInfo();
            loopInfo.start();
        }

        // Created once and reused by every step; closeAll dismisses it.
        progress = new ProgressDialog(this);
        // Stays false until the device section has loaded, see the field.
        enableConditionsRA = false;

        menuScroll.setVisibility(View.VISIBLE);
        deviceContentLayout.setVisibility(View.GONE);
        wifiContentLayout.setVisibility(View.GONE);
        mainUsersContentLayout.setVisibility(View.GONE);
        doorsContentLayout.setVisibility(View.GONE);
        alertsContentLayout.setVisibility(View.GONE);
        usersContentLayout.setVisibility(View.GONE);
        eventsContentLayout.setVisibility(View.GONE);

        // Bound after the thread starts; the tick that uses it is posted to the UI thread and runs
        // after onCreate returns.
        calendarView = (MaterialCalendarView)findViewById(R.id.calendarView);
        // Runs on a tap in the calendar. It clears the event list first, then either hands a day
        // that has a listed file to state 700, or shows that day with the no-data text.
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView calendarView, CalendarDay date, boolean selected) {
                // An empty adapter first, so events of the previously shown day disappear at once
                // while the new request runs.
                ArrayList<String> events = new ArrayList<String>();
                eventAdapter = new EventAdapterMiniSettings(events);
                runOnUiThread(new Runnable() {
                    public void run() {
                        calendarEventsList.setAdapter(eventAdapter);
                    }
                });

                int year = date.getYear();
                int month = date.getMonth() + 1; // CalendarDay months are 0-11, file months 1-12
                int day = date.getDay();

                Log.v("cal", "Calendar day selected:"+date);

                // Compares the tapped day with the days that have a shown file. The first match
                // selects that file and hands over to state 700. File months are compared with the
                // CalendarDay month plus one.
                for(int i = 0; i<listAvailableDaysEvents.size();i++) {
                    // Entries are yyyyMMdd: characters 0 to 3 are the year, 4 to 5 the month and 6
                    // to 7 the day.
                    String dateEv = listAvailableDaysEvents.get(i);
                    // parseInt drops leading zeros, so "03" compares equal to the month 3 computed
                    // above.
                    int  yearEvent = Integer.parseInt(dateEv.substring(0, 4));
                    int	 monthEvent = Integer.parseInt(dateEv.substring(4, 6));
                    int  dayEvent = Integer.parseInt(dateEv.substring(6, 8));
                    if( (yearEvent == year) && (monthEvent==month) && (dayEvent == day) ) {
                        fileSelected = dateEv;
                        EstloopInfo = 700;
                        return;
                    }
                }

                // No listed file for this day, so nothing is requested.
                fileSelected = "";
                try {
                    String idDate = String.valueOf(year)+String.valueOf(month)+String.valueOf(day);
                }
                catch (Exception e) {}


                // Zero-pads month and day, e.g. month index 2 and day 5 give "-03-05"; the first
                // row is the date header and the second the no-data text.
                ArrayList<String> listEvents = new ArrayList<String>();
                String monthString = String.valueOf(date.getMonth() + 1);
                if(monthString.length()==1) { monthString = "0" + monthString; }
                String dayString = String.valueOf(date.getDay());
                if(dayString.length()==1) { dayString = "0" + dayString; }

                // Same yyyy-MM-dd header form as analysisEventOneDay produces, so both cases look
                // alike in the list.
                listEvents.add(date.getYear()+"-"+monthString+"-"+dayString);
                listEvents.add(getString(R.string.NO_DATA));

                eventAdapter = new EventAdapterMiniSettings(listEvents);
                runOnUiThread(new Runnable() {
                    public void run() {
                        calendarEventsList.setAdapter(eventAdapter);
                    }
                });
            }
        });

        // Empty until state 801 loads a user.
        infoUserReceived = new JSONObject();
        adminPassTxt = (TextView)findViewById(R.id.admin_pass_txt);
        titleEditAdminUser = (TextView)findViewById(R.id.title_edit_admin_user);
        menuUserText = (TextView)findViewById(R.id.menu_user_text);
        sepDevice = (View)findViewById(R.id.separador_device);
        sepWifi = (View)findViewById(R.id.separador_wifi);
        sepDoors = (View)findViewById(R.id.separador_doors);
        sepAlerts = (View)findViewById(R.id.separador_alerts);
        sepUsers = (View)findViewById(R.id.separador_users);
        sepEvents = (View)findViewById(R.id.separador_events);

        menuUserText.setText(R.string.users);
        titleEditAdminUser.setText(R.string.preChangePass);
        adminPassTxt.setText(R.string.preChangePass);
        changePassword.setText(R.string.changePass);

        // Only the admin login sees the device, Wi-Fi, doors and events rows with their
        // separators; every other login sees users and alerts, with the users row labelled as
        // profile editing.
        if(currentLogin.toLowerCase().equals("admin") )	{
            menuUserText.setText(R.string.users);
            deviceLayout.setVisibility(View.VISIBLE);
            wifiLayout.setVisibility(View.VISIBLE);
            doorsLayout.setVisibility(View.VISIBLE);
            eventsLayout.setVisibility(View.VISIBLE);

            sepDevice.setVisibility(View.VISIBLE);
            sepWifi.setVisibility(View.VISIBLE);
            sepDoors.setVisibility(View.VISIBLE);
            sepEvents.setVisibility(View.VISIBLE);

            titleEditAdminUser.setText(R.string.title_edit_user);
        }
        else {
            // Non-admin logins get the edit-profile label, and the users row then goes straight to
            // their own account.
            menuUserText.setText(R.string.editprofile);
            deviceLayout.setVisibility(View.GONE);
            wifiLayout.setVisibility(View.GONE);
            doorsLayout.setVisibility(View.GONE);
            eventsLayout.setVisibility(View.GONE);

            sepDevice.setVisibility(View.GONE);
            sepWifi.setVisibility(View.GONE);
            sepDoors.setVisibility(View.GONE);
            sepEvents.setVisibility(View.GONE);

            titleEditAdminUser.setText(R.string.title_edit_admin);
        }
    }


    /**
     * Returns the day names, without ".json", to request for one calendar day. The day itself
     * always comes first. Then, if it is among the keys of fileList, comes the previous day for
     * zones ahead of GMT or the next day for zones behind GMT. A local day ahead of GMT starts
     * during the previous GMT day, and one behind GMT ends in the next. Only the day itself is
     * returned when the date is null, not 8 characters, not a valid yyyyMMdd date, or the zone ID
     * is unknown.
     */
    private List<String> calculateDaysBeforeAndAfterForOneDay(String date, String TimeZoneUser, JSONObject fileList)
    {

        // The list is built in call order: the day itself first, then at most the one adjacent day
        // found among the file keys.
        List<String> result = new ArrayList<String>();
        result.clear();

        // Added before any check, so every early return below still yields a one-item list.
        result.add(date);

        // Null input returns a list holding one null entry.
        if(date==null) {
            return(result);
        }

        String timeUTCStirng="";

        // Anything but exactly 8 characters is returned as is, without checking the zone or the
        // files.
        if(date.length()!=8) {
            return(result);
        }

        // Linear scan over all zone IDs known to the runtime; an exact, case-sensitive match is
        // required, so a null zone never matches.
        String[] tZones =  TimeZone.getAvailableIDs();
        boolean isValid = false;

        for (int i = 0; i < tZones.length; i++ )
        {
            // The scan continues after a match; only the final flag matters.
            if (tZones[i].equals(TimeZoneUser))
                isValid = true;
        }

        // Only known time zones are handled
        if(!isValid) {
            return(result);
        }

        // ****************************************************
        // Calculate before and after data to be obtained
        // ****************************************************
        SimpleDateFormat dateFormatBefore = new SimpleDateFormat("yyyyMMdd");
        // A parse failure of the yyyyMMdd text returns the one-item list.
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(dateFormatBefore.parse(date));
        } catch (Exception ee) {
            return(result);
        }
        // Get next day in string
        SimpleDateFormat sdfAfter = new SimpleDateFormat("yyyyMMdd");
        Calendar calAfter = Calendar.getInstance();
        try {
            calAfter.setTime(sdfAfter.parse(date));
        } catch (Exception ee) {
            return(result);
        }
        // Calendar.add carries over month and year ends, e.g. the last day of a month gives the
        // 1st of the next.
        calAfter.add(Calendar.DATE, 1);
        // Formatted back to yyyyMMdd so it can be compared with file keys stripped of ".json".
        String dateNextDay = sdfAfter.format(calAfter.getTime());

        // Get previous day in string
        SimpleDateFormat sdfBefore = new SimpleDateFormat("yyyyMMdd");
        Calendar calBefore = Calendar.getInstance();
        try {
            calBefore.setTime(sdfBefore.parse(date));
        } catch (Exception ee) {
            return(result);
        }
        // Likewise the 1st of a month gives the last day of the previous month.
        calBefore.add(Calendar.DATE, -1);
        String dateBeforeDay = sdfBefore.format(calBefore.getTime());

        // Add one day since the timezone can pass the day
        if(TimeZoneUser!=null){
            // Time Zone Calculate time difference with the GMT
            long milliseconds = System.currentTimeMillis();
            // Whole hours of difference at the current instant; integer division truncates toward
            // zero, so a +5:30 zone gives 5, a -3:30 zone gives -3 and a +0:30 zone gives 0, in
            // which case no adjacent day is added.
            int	hours = (TimeZone.getTimeZone(TimeZoneUser).getOffset( milliseconds  ) -TimeZone.getTimeZone("GMT").getOffset( milliseconds ))/(1000*60*60);
            timeUTCStirng = hours+" hours";

            // Look for the adjacent day among the available files
            Iterator<String> componentReference = fileList.keys();
            // Every key is checked; with distinct keys at most one equals the wanted neighbour, so
            // the list normally holds one or two names.
            while ( componentReference.hasNext()) {

                String dataAllJson = componentReference.next();

                // replace removes every ".json" occurrence, so "x.json" and "x" compare the same.
                dataAllJson = dataAllJson.replace(".json","");

                try {
                    // Zones ahead of GMT want the previous GMT day, zones behind want the next
                    // one.
                    if(hours>0) {
                        if(dataAllJson.equals(dateBeforeDay)) {
                            result.add(dataAllJson);
                        }
                    }
                    // hours is never both positive and negative, so only one of the two checks can
                    // add a name.
                    if(hours<0) {
                        if(dataAllJson.equals(dateNextDay)) {
                            result.add(dataAllJson);
                        }
                    }
                }
                catch (Exception e) {
                    Log.v("Error", "e:"+e);
                    return(result);
                }
            }
        }
        // The caller passes this list to getEventsForADaySettingsFromGGG in state 700.
        return(result);

    }

    /**
     * Rebuilds what closeAll removed during onPause: a new XML object set up from the saved login
     * and password, and a new LoopInfo when the handle is null.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Cleared before the thread starts, otherwise the new loop would exit at once.
        exit = false;
        // Device connection
        if(xml == null) {
            xml = XML.createXML(this);
        }
        xml.startXML();
        xml.setCurrentUDI(currentUDI);
        devices currentDevice = deviceList.getDeviceByUDI(currentUDI);
        xml.setCurrentAddress(currentAddress);
        xml.setCurrentLogin(currentDevice.getGggLog().toLowerCase());
        xml.setCurrentPass(currentDevice.getGggPass());
        xml.setCurrentModel("2");

        // After onCreate the thread already exists and this block is skipped; after a pause
        // closeAll has nulled it and a new one starts.
        if(loopInfo == null){
            loopInfo = new LoopInfo();
            loopInfo.start();
        }
        // Get all devices
        deviceList = SaveAPI.createSaveAPI();
        deviceList.initSaveAPI(this);
    }

    /**
     * closeAll runs on pause, stop and destroy; its null checks let the later calls skip the
     * thread and xml that are already gone.
     */
    @Override
    public void onPause() {
        // Runs before super so the loop and link stop while the activity is still in a known
        // state.
        closeAll();
        super.onPause();
        Log.v("hilos", "onPause");
    }

    /**
     * Usually a repeat of the pause call, which finds nothing left to stop.
     */
    @Override
    public void onStop() {
        closeAll();
        super.onStop();
        Log.v("hilos", "onStop");
    }

    /**
     * Same cleanup as pause and stop, for the case the others were skipped.
     */
    @Override
    public void onDestroy() {
        closeAll();
        super.onDestroy();
    }


    /**
     * Thread
     */
    private class LoopInfo extends Thread  {	// Polls the settings state machine every 500 ms

        /**
         * No setup; run installs listeners and adapters on first start.
         */
        public LoopInfo() {}

        /**
         * Installs the checkbox, switch and alert listeners and empty adapters, then loops until
         * exit. Each pass posts one state step to the UI thread and sleeps 500 ms. Adapters are
         * built on this thread and only their setAdapter calls are posted to the UI thread.
         */
        @Override
        public void run() {

            // Password force change control
            changePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // Checking shows the password fields that fit the case worked out by
                // setHiddenPassEditUser; unchecking hides all six.
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        setHiddenPassEditUser(false);
                    } else {
                        setHiddenPassEditUser(true);
                    }
                }
            });



            // Alerts control
            RecycledViewListener listenerAlerts = new RecycledViewListener() {

                // Alert row callbacks. Toggles rebuild the row's item with one flag changed, store
                // it at the same position and set state 400 to send it; delete only records the
                // position and goes to the confirm state 410.
                @Override
                public void openClose(int position, boolean b) {
                    // The open/close flag becomes "1" when the toggle is on and "0" when off; the
                    // still-open flag is copied unchanged from the stored item.
                    String openclose = "0";
                    String user  = alertElements.get(position).getUser();
                    String notify_open_close  = alertElements.get(position).getNotifyOpenClose();
                    String name  = alertElements.get(position).getName();
                    String notify_still  = alertElements.get(position).getNotifyStill();
                    String id  = alertElements.get(position).getID();
                    String type  = alertElements.get(position).getTipo();
                    if(b) openclose = "1";
                    SettingAlertItem item = new SettingAlertItem(user,openclose,name,notify_still,id,type);
                    alertElements.set(position, item);
                    // State 400 reads the item back from this position, so it sends exactly the
                    // flags set here.
                    positionAlertsChanged = position;
                    EstloopInfo = 400; // --> Indicar que se cambia el estado
                }

                // Mirror of openClose for the still-open flag; the open/close flag is kept as
                // stored.
                @Override
                public void stillOpen(int position, boolean b) {
                    // "1" when on, "0" when off, same as the other flag.
                    String stillopen = "0";
                    String user  = alertElements.get(position).getUser();
                    String notify_open_close  = alertElements.get(position).getNotifyOpenClose();
                    String name  = alertElements.get(position).getName();
                    String notify_still  = alertElements.get(position).getNotifyStill();
                    String id  = alertElements.get(position).getID();
                    String type  = alertElements.get(position).getTipo();
                    if(b) stillopen = "1";
                    SettingAlertItem item = new SettingAlertItem(user,notify_open_close,name,stillopen,id,type);
                    alertElements.set(position, item);
                    positionAlertsChanged = position;
                    EstloopInfo = 400; // --> Indicar que se cambia el estado
                }

                // Deletion waits for confirmation in state 410.
                @Override
                public void deleteAlert(int position) {
                    // Kept so state 411 knows which alert id to delete once OK is pressed.
                    positionAlertsChanged = position;
                    EstloopInfo = 410;
                }
            };


            // Listeners Admin Remote
            remoteSupportSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // Only mirrors the switch into the read-only text; the value is read from the
                // switch and sent later by state 100.
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // The toggle is enabled
                        isgRemoteSupportEdit.setText(getString(R.string.enabled));
                    } else {
                        // The toggle is disabled
                        isgRemoteSupportEdit.setText(getString(R.string.disabled));
                    }
                }

            });
            remoteAcccessSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning on remote access updates the text and, once enableConditionsRA is
                    // true, asks the user about the terms.
                    if (isChecked) {
                        // The toggle is enabled
                        isgRemoteAccessEdit.setText(getString(R.string.enabled));
                        // False during state 3 loading, so setting the switch from device data
                        // opens no dialog.
                        if(enableConditionsRA){
                            // Closes any progress first so the terms dialog is not covered by it.
                            if(progress!=null) {
                                progress.dismiss();
                                progress.cancel();
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                            builder.setMessage(R.string.setup_text_TermsConditions).setCancelable(true);
                            // The positive button carries the cancel label and turns the switch
                            // back off, which runs this listener again into the disabled branch.
                            builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    remoteAcccessSwitch.setChecked(false);
                                }
                            });

                            // The negative button carries the accept label and only closes the
                            // dialog, leaving the switch on for state 100 to send.
                            builder.setNegativeButton(R.string.accept, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                            // Stored so closeAll can dismiss it if the screen goes away.
                            errorDialog = builder.create();
                            errorDialog.show();
                        }
                    } else {
                        // The toggle is disabled
                        isgRemoteAccessEdit.setText(getString(R.string.disabled));
                    }
                }
            });


            // Empty adapters until data arrives
            wifiAdapter = new WifiAdapter(new ArrayList<>(), (view, item) -> {
                // Picking a network remembers it for state 210 and reveals the password row.
                wifiSelected = item;   // --> Poner en una variable accesible por el thread principal
                wifiPassLayout.setVisibility(View.VISIBLE);
            });

            // setAdapter must run on the UI thread, since RecyclerView is a view.
            runOnUiThread(new Runnable() {
                public void run() {
                    wifiList.setAdapter(wifiAdapter);
                }
            });

            // No-op row callback; state 3 for users replaces this adapter with one that handles
            // edit and delete.
            userAdapter = new UsersAdapter(new ArrayList<>(), (view, item) -> {
            });

            runOnUiThread(new Runnable() {
                public void run() {
                    userList.setAdapter(userAdapter);
                }
            });


            // Events calendar (none event)
            ArrayList<String> listEvents = new ArrayList<String>();
            // An empty list until a day is chosen or state 10 looks up today.
            eventAdapter = new EventAdapterMiniSettings(listEvents);
            runOnUiThread(new Runnable() {
                public void run() {
                    calendarEventsList.setAdapter(eventAdapter);
                }
            });

            // Ends after closeAll sets exit; an interrupt during sleep is caught below, and this
            // check then stops the loop.
            while(!exit) {

                // The sleep below can throw InterruptedException, which this try catches.
                try {
                    // Every step runs on the UI thread so it may touch views. Each branch returns
                    // after handling its state, so one tick handles one state, and a state set by
                    // a branch is acted on the next tick.
                    runOnUiThread(new Runnable() {
                        public void run() {

                            // Covers the whole step, so one failing branch cannot end the thread.
                            try{
                                Log.v("test","EstloopInfo:"+EstloopInfo);
                                // State 0 resets the form, the Wi-Fi list, the calendar marks and
                                // the user list. It runs again on every tick while the state stays
                                // 0; since it only clears and hides, each run gives the same
                                // result.
                                if(EstloopInfo == K_EST_SETTINGS_INI){		// Reset views
                                    // Forgets any alert picked before, so state 400 cannot send a
                                    // stale position.
                                    positionAlertsChanged = -1;
                                    menuIsHide = false;
                                    setHiddenPassEditUser(true);
                                    changePassword.setChecked(false);
                                    changePassword.setVisibility(View.VISIBLE);
                                    loginEdit.setText("");
                                    // The login field is read-only except in the add form, which
                                    // state 900 unlocks.
                                    loginEdit.setEnabled(false);
                                    loginEdit.setClickable(false);
                                    loginEdit.setFocusable(false);
                                    loginEdit.setFocusableInTouchMode(false);
                                    emailEdit.setText("");
                                    passwordEdit.setText("");
                                    password2Edit.setText("");
                                    currentPassEdit.setText("");
                                    wifiPass.setText("");
                                    // The password row hides again until a network is picked in a
                                    // new scan.
                                    wifiPassLayout.setVisibility(View.GONE);

                                    if(wifiAdapter!=null){
                                        wifiAdapter.clear();
                                    }
                                    if(wifiList.getAdapter()!=null) {
                                        wifiList.getAdapter().notifyDataSetChanged();
                                    }
                                    // Remote-access terms stay silent until the device section
                                    // loads again.
                                    enableConditionsRA = false;
                                    // Drops the selection, the calendar state and the day marks
                                    // that state 3 added.
                                    calendarView.clearSelection();
                                    calendarView.newState();
                                    calendarView.removeDecorators();
                                    if(userAdapter!=null){
                                        userAdapter.clear();
                                    }
                                    // Forgets the last user info, so state 500 falls back to the
                                    // local login and an empty apicode until state 801 loads a
                                    // user.
                                    infoUserReceived = new JSONObject();   // --> Initialze
                                    setHiddenPassEditUser(true);
                                    updateUsersButton.setText(R.string.update);

                                    // Returns so nothing else runs in this tick.
                                    return;
                                }

                                // State 1 shows progress, sends the request that fits action and
                                // moves to 2.
                                if(EstloopInfo == 1){		// Init sending request
                                    Log.v("test","Init sending info..");
                                    progress.setTitle(getString(R.string.app_name));
                                    progress.setMessage(getString(R.string.connecting_to)+" "+currentName);
                                    progress.setCancelable(false);
                                    progress.show();

                                    // One shared settings request serves device, Wi-Fi, doors and
                                    // users; state 3 reads different fields of its answer.
                                    if(action.equals(K_GETINFO) ||  action.equals(K_GETWIFISCAN) || action.equals(K_GETDOORS) || action.equals(K_GETINFOUSERS) )	{
                                        xml.clearRequestGetInfoSettings(); // Reset
                                        xml.getInfoSettings();
                                    }

                                    // Alerts have their own request and flag.
                                    if(action.equals(K_GETINFOALERTS) )	{
                                        xml.clearRequestGetInfoAlertsSettings(); // Reset
                                        xml.getInfoAlertsSettings();
                                    }

                                    // Events use the event list request and start the list empty,
                                    // so the previous day is not shown while loading.
                                    if(action.equals(K_GETINFOEVENTS) )	{
                                        xml.clearEventListSettings();
                                        xml.getEventListSettings();
                                        // The adapter is replaced before the posted setAdapter
                                        // runs.
                                        ArrayList<String> listEvents = new ArrayList<String>();
                                        eventAdapter = new EventAdapterMiniSettings(listEvents);
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                calendarEventsList.setAdapter(eventAdapter);
                                            }
                                        });
                                    }
                                    // Moves to 2 whatever the action; state 2 then waits on the
                                    // flag for that action.
                                    EstloopInfo++;

                                    return;
                                }

                                // State 2 polls the request flag once per tick and moves to 3 when
                                // it leaves 0; this state has no timeout.
                                if(EstloopInfo == 2){		// Wait info
                                    Log.v("test","waiting info..");

                                    if( action.equals(K_GETINFO) ||  action.equals(K_GETWIFISCAN) || action.equals(K_GETDOORS) || action.equals(K_GETINFOUSERS) )	{
                                        // Any non-zero value moves on; state 3 then tells success,
                                        // 1, from failure.
                                        if(xml.getRequestGetInfoSettings() != 0) EstloopInfo++;
                                    }
                                    if( action.equals(K_GETINFOALERTS) )	{
                                        // Cleared on every waiting tick, so state 3 appends to an
                                        // empty list.
                                        alertElements.clear();
                                        if(xml.getRequestGetInfoAlertsSettings() != 0) EstloopInfo++;
                                    }
                                    if( action.equals(K_GETINFOEVENTS) )	{
                                        if(xml.getRequestGetEventListSettings() != 0) EstloopInfo++;
                                    }
                                    return;
                                }

                                // State 3 acts on the result: flag 1 fills the section and moves
                                // to 10, any other value closes the progress, shows the connection
                                // error and goes back to 0.
                                if(EstloopInfo == 3){		// Info arrives

                                    Log.v("test","Info arrives..");
                                    // Hides the password fields and unchecks the box before any
                                    // form may be shown.
                                    setHiddenPassEditUser(true); // Open status
                                    changePassword.setChecked(false); // Open status

                                    // Each action has its own block; only the one matching action
                                    // runs.
                                    if(action.equals(K_GETINFOUSERS)) {
                                        // Flag 1 is success; the flag is cleared right after so
                                        // the next request starts fresh.
                                        if(xml.getRequestGetInfoSettings() == 1) {
                                            progress.dismiss();
                                            xml.clearRequestGetInfoSettings();

                                            // Get Json Users Lists
                                            ArrayList<UsersItem> usersList = new ArrayList<UsersItem>();

                                            // Keys of the users JSON are the logins; they are
                                            // sorted with natural String order, which puts upper
                                            // case before lower case, e.g. "Zb" before "ab".
                                            JSONObject userListJSON = xml.getUsersList();
                                            Iterator<String> componentReferenceUsers = userListJSON.keys();

                                            // Keys are copied to a list because JSONObject gives
                                            // them in no set order.
                                            List<String> aux_user_list = new ArrayList<>();
                                            while ( componentReferenceUsers.hasNext()) {
                                                String userKey = componentReferenceUsers.next();
                                                aux_user_list.add(userKey);
                                            }
                                            // Sorting here gives the list its display order.
                                            Collections.sort(aux_user_list);

                                            for (int i = 0; i < aux_user_list.size(); i++) {     // iterate json objects
                                                String user = aux_user_list.get(i);  // i-item

                                                // Every user needs a type; all are listed as type 1
                                                String type = userListJSON.getJSONObject(user).getString("type");

                                                usersList.add( new UsersItem(UsersItem.UNLIMITED,user) );
                                            }

                                            // Count text, e.g. 3 users gives "<users label>:
                                            // 3/100".
                                            String users_text = String.valueOf(usersList.size());
                                            String allText = getText(R.string.users) +": "+users_text + "/" + MAX_USERS;
                                            countUsers.setText(allText);

                                            // An empty list shows the no-users text instead.
                                            if(usersList.size()==0){
                                                noUsersFound.setVisibility(View.VISIBLE);
                                            }
                                            else {
                                                noUsersFound.setVisibility(View.GONE);
                                            }

                                            // Row callback: item.getAction() decides between the
                                            // delete confirmation and the edit path.
                                            userAdapter = new UsersAdapter(usersList, (view, item) -> {
                                                userSelected = item;   // --> Poner en una variable accesible por el thread principal

                                                // Deleting asks first; cancel only closes the dialog
                                                // and changes no state.
                                                if(userSelected.getAction().equals("delete")) {
                                                    Log.v("test", "delete");

                                                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                                    builder.setMessage( getText(R.string.deleteuser1) + userSelected.getName() + getText(R.string.deleteuser2) ).setCancelable(true);
                                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.dismiss();
                                                            // Deletes by login with the settings apicode, then
                                                            // waits in state 10000.
                                                            xml.sendWriteSettingsMini("delete-user", xml.getSettingsMiniApiCode(), userSelected.getName(), null, null,null,null,null, null, null, null, null, null, null, null);
                                                            progress.setTitle(getString(R.string.app_name));
                                                            progress.setMessage(getString(R.string.saveSettings));
                                                            progress.setCancelable(false);
                                                            progress.show();
                                                            // K_MAINEDITUSER makes the back step after a
                                                            // successful delete return to a reloaded users list.
                                                            subaction = K_MAINEDITUSER;
                                                            EstloopInfo = K_WAIT_RESPONSE_WRITTING_SETTINGS; // Waiting response writting settings
                                                        }
                                                    });

                                                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                    errorDialog = builder.create();
                                                    errorDialog.show();
                                                }

                                                // Editing hands over to state 800, which requests
                                                // the picked user's details.
                                                if(userSelected.getAction().equals("edit")) {
                                                    Log.v("test", "edit");
                                                    EstloopInfo = 800; // --> Give Information User
                                                    subaction = K_MAINEDITUSER;
                                                }

                                            });



                                            // Posted, since setAdapter must run on the UI thread;
                                            // the step itself already runs there, so it simply
                                            // runs later in the queue.
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    userList.setAdapter(userAdapter);
                                                }
                                            });
                                            // State 10 then shows the users list.
                                            EstloopInfo = 10;
                                        }
                                        else {
                                            // Failure path, shared by every section: close
                                            // progress, clear the flag, show the connection error,
                                            // go back to 0.
                                            progress.dismiss();
                                            xml.clearRequestGetInfoSettings();
                                            Log.v("test","Get Info ERROR...");
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                            builder.setMessage(R.string.error_conexion).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            errorDialog = builder.create();
                                            errorDialog.show();
                                            // Back to the reset state, and so to the menu view.
                                            EstloopInfo = K_EST_SETTINGS_INI;
                                        }

                                    }

                                    // Alerts use their own flag and response.
                                    if(action.equals(K_GETINFOALERTS)) {
                                        if(xml.getRequestGetInfoAlertsSettings() == 1) {
                                            progress.dismiss();
                                            xml.clearRequestGetInfoAlertsSettings();
                                            // Copies the response through its string form; apicode
                                            // is read before the devices array, so a response
                                            // without it throws out of this step.
                                            JSONObject infoServer = new JSONObject(xml.getInfoAlertSettings().toString());
                                            // Saved for write-alerts and delete-alerts, which send
                                            // this code instead of the settings apicode.
                                            apiCodeAlerts = infoServer.getJSONObject("response").getString("apicode");
                                            List<SettingAlertItem> allAlerts = new ArrayList<SettingAlertItem>();
                                            try {
                                                // optString gives empty strings for missing fields;
                                                // a malformed array only stops the loop, and the
                                                // items parsed so far stay.
                                                JSONArray jsonArray = infoServer.getJSONObject("response").getJSONArray("devices");
                                                for (int i=0; i < jsonArray.length(); i++){
                                                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                                                    String user = jsonObject.optString("user");
                                                    String notify_open_close = jsonObject.optString("notify_open_close");
                                                    String name = jsonObject.optString("name");
                                                    String notify_still = jsonObject.optString("notify_still");
                                                    String id = jsonObject.optString("id");
                                                    String type = jsonObject.optString("type");
                                                    allAlerts.add(new SettingAlertItem(user,notify_open_close,name,notify_still,id,type));
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            // Order along name
                                            Collections.sort(allAlerts, new Comparator<SettingAlertItem>() {
                                                @Override
                                                public int compare(SettingAlertItem item1, SettingAlertItem item2) {
                                                    // Lowercasing both names makes the order ignore
                                                    // case, e.g. "b" sorts before "C".
                                                    return item1.getName().toLowerCase().compareTo(item2.getName().toLowerCase());
                                                }
                                            });

                                            // The mechanical items first
                                            List<SettingAlertItem> allAlertsMechanics = new ArrayList<SettingAlertItem>();
                                            // Type "m" items come first and "i" or "a" items
                                            // second, each keeping the name order, e.g. A(m),
                                            // b(i), c(m) become A, c, b; items of any other type
                                            // are left out.
                                            for (int i = 0; i < allAlerts.size(); i++) {
                                                if(allAlerts.get(i).getTipo().equals("m")) allAlertsMechanics.add(allAlerts.get(i));
                                            }
                                            // Then the IOT items
                                            List<SettingAlertItem> allAlertsIOT = new ArrayList<SettingAlertItem>();
                                            // Both "i" and "a" items share the second group.
                                            for (int i = 0; i < allAlerts.size(); i++) {
                                                if(allAlerts.get(i).getTipo().equals("i") || allAlerts.get(i).getTipo().equals("a") ) {
                                                    allAlertsIOT.add(allAlerts.get(i));
                                                }
                                            }



                                            // Appended to the list cleared in state 2, so it holds
                                            // exactly this response's items.
                                            alertElements.addAll(allAlertsMechanics);
                                            alertElements.addAll(allAlertsIOT);
                                            // Row positions from the listener index alertElements,
                                            // so the adapter must be given this same list in this
                                            // order.
                                            alertsAdapter = new AlertsAdapter(alertElements,listenerAlerts,SettingsActivity.this) ;
                                            runOnUiThread(new Runnable() {
                                                public void run()  {
                                                    alertList.setAdapter(alertsAdapter);
                                                }
                                            });
                                            // An empty result shows the no-devices text in the
                                            // alerts view.
                                            if(alertElements.size()==0) {
                                                noDevicesAlerts.setVisibility(View.VISIBLE);
                                            }
                                            else {
                                                noDevicesAlerts.setVisibility(View.GONE);
                                            }
                                            EstloopInfo = 10; }
                                        else {
                                            progress.dismiss();
                                            xml.clearRequestGetInfoAlertsSettings();
                                            Log.v("test","Get Info ERROR...");
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                            builder.setMessage(R.string.error_conexion).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            errorDialog = builder.create();
                                            errorDialog.show();
                                            EstloopInfo = K_EST_SETTINGS_INI;
                                        }

                                    }

                                    // Doors read their values from the shared settings response.
                                    if(action.equals(K_GETDOORS)) {
                                        if(xml.getRequestGetInfoSettings() == 1) {
                                            progress.dismiss();
                                            xml.clearRequestGetInfoSettings();
                                            // Set before the fields are filled; the updates below
                                            // still run in this tick, and state 10 acts on the
                                            // next one.
                                            EstloopInfo = 10;

                                            // "1" from the device shows the GATE label, any other
                                            // value GARAGE.
                                            if(xml.getSettingsMiniIsGate().equals("1")) {
                                                doorsModeEdit.setText(getString(R.string.GATE));
                                            }
                                            else {
                                                doorsModeEdit.setText(getString(R.string.GARAGE));
                                            }

                                            // The mode row shows only when the device reports the
                                            // link.
                                            if(xml.getSettingsMiniAlexaLinked()) {
                                                alexaLayout.setVisibility(View.VISIBLE);
                                            }
                                            else {
                                                alexaLayout.setVisibility(View.GONE);
                                            }

                                            // The door-lock label is shown only when the mode is
                                            // "1" and the link is present; otherwise GARAGE.
                                            if(xml.getSettingsMiniAlexaMode().equals("1") && xml.getSettingsMiniAlexaLinked()) {
                                                alexaModeEdit.setText(getString(R.string.alexa_door_lock));
                                            }
                                            else {
                                                alexaModeEdit.setText(getString(R.string.GARAGE));
                                            }

                                            // Name as stored on the device; state 300 sends
                                            // whatever the field holds on save.
                                            doorNameEdit.setText(xml.getSettingsMinidname());
                                        }
                                        else {
                                            progress.dismiss();
                                            xml.clearRequestGetInfoSettings();
                                            Log.v("test","Get Info ERROR...");
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                            builder.setMessage(R.string.error_conexion).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            errorDialog = builder.create();
                                            errorDialog.show();
                                            EstloopInfo = K_EST_SETTINGS_INI;
                                        }

                                    }

                                    // Wi-Fi shows the network the device is on now; the list of
                                    // found networks comes from the separate scan in states 200
                                    // and 201.
                                    if(action.equals(K_GETWIFISCAN)) {
                                        if(xml.getRequestGetInfoSettings() == 1) {
                                            progress.dismiss();
                                            xml.clearRequestGetInfoSettings();
                                            // SSID and signal text are shown as the device reports
                                            // them.
                                            isgCurrentSSIDWiFi.setText(xml.getSettingsMiniSSID());
                                            isgCurrentWiFiSignal.setText(xml.getSettingsMiniSignal());
                                            // Signal icon from the dBm value
                                            String currentSignalString = xml.getSettingsMiniSignal();
                                            // Spaces and the unit are stripped before parsing,
                                            // e.g. "-70 dBm" becomes -70.
                                            currentSignalString = currentSignalString.replace(" ","");
                                            currentSignalString = currentSignalString.replace("dBm","");
                                            // Text that still fails to parse keeps -99, which
                                            // falls into the lowest band.
                                            int currentSignalInt = -99;
                                            try {
                                                currentSignalInt = Integer.parseInt(currentSignalString);

                                            } catch (NumberFormatException e) {
                                                System.out.println("NumberFormatException: " + e.getMessage());
                                            }


                                            // Five bands with strict comparisons: above -55 is 5
                                            // bars, above -66 is 4, above -77 is 3, above -89 is
                                            // 2, else 1. So -70 gives 3 and exactly -55 gives 4.
                                            if(currentSignalInt>-55) {
                                                isgimageScanWifiSignal.setImageResource(R.drawable.signal_wifi_5);
                                            }
                                            else {
                                                if(currentSignalInt>-66) {
                                                    isgimageScanWifiSignal.setImageResource(R.drawable.signal_wifi_4);
                                                }
                                                else {
                                                    if(currentSignalInt>-77) {
                                                        isgimageScanWifiSignal.setImageResource(R.drawable.signal_wifi_3);
                                                    }
                                                    else {
                                                        if(currentSignalInt>-89) {
                                                            isgimageScanWifiSignal.setImageResource(R.drawable.signal_wifi_2);
                                                        }
                                                        else {
                                                            isgimageScanWifiSignal.setImageResource(R.drawable.signal_wifi_1);
                                                        }
                                                    }
                                                }
                                            }
                                            EstloopInfo = 10;
                                        }
                                        else {
                                            progress.dismiss();
                                            xml.clearRequestGetInfoSettings();
                                            Log.v("test","Get Info ERROR...");
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                            builder.setMessage(R.string.error_conexion).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            errorDialog = builder.create();
                                            errorDialog.show();
                                            EstloopInfo = K_EST_SETTINGS_INI;
                                        }
                                    }

                                    // The device section fills name, UDI, URL, both switches,
                                    // firmware, IP and signal.
                                    if(action.equals(K_GETINFO)) {
                                        if(xml.getRequestGetInfoSettings() == 1) {
                                            progress.dismiss();
                                            xml.clearRequestGetInfoSettings();
                                            Log.v("test","Waiting for sending info");
                                            // Device name as reported by the device; state 100
                                            // validates whatever the field holds before sending.
                                            isgIdEdit.setText(xml.getSettingsMiniDeviceName());
                                            String udiCurrent = xml.getSettingsMiniUDI();
                                            isgUdiEdit.setText(udiCurrent);
                                            // Built from the UDI the device reports, not from
                                            // currentUDI.
                                            isgURLEdit.setText("https://"+udiCurrent+".remote-portal.example");
                                            if(xml.getSettingsMiniRemoteAccess().equals("1")) {
                                                isgRemoteAccessEdit.setText(getString(R.string.enabled));
                                                // setChecked fires the switch listener;
                                                // enableConditionsRA is still false at this point,
                                                // so loading opens no terms dialog.
                                                remoteAcccessSwitch.setChecked(true);
                                            }
                                            else {
                                                isgRemoteAccessEdit.setText(getString(R.string.disabled));
                                                remoteAcccessSwitch.setChecked(false);
                                            }
                                            // "1" means on for both remote switches; any other
                                            // value means off.
                                            if(xml.getSettingsMiniSupportAccess().equals("1")) {
                                                isgRemoteSupportEdit.setText(getString(R.string.enabled));
                                                remoteSupportSwitch.setChecked(true);
                                            }
                                            else {
                                                isgRemoteSupportEdit.setText(getString(R.string.disabled));
                                                remoteSupportSwitch.setChecked(false);
                                            }
                                            String currentVersionFirmware = xml.getSettingsMiniFirmwareVersion();
                                            // A three-character version is shown with dots, e.g.
                                            // "123" becomes "1.2.3"; any other length shows Not
                                            // Available.
                                            if(currentVersionFirmware.length() == 3) {
                                                currentVersionFirmware = currentVersionFirmware.charAt(0)+ "." + currentVersionFirmware.charAt (1) + "." + currentVersionFirmware.charAt (2) ;
                                            }
                                            else {
                                                currentVersionFirmware = "Not Available";
                                            }
                                            isgFirmwareEdit.setText(currentVersionFirmware);
                                            isgIpAddressEdit.setText(xml.getSettingsMiniIP());

                                            // Raw signal text, followed by the same icon bands as
                                            // the Wi-Fi view.
                                            isgWifiEdit.setText(xml.getSettingsMiniSignal());

                                            // Signal icon from the dBm value
                                            String currentSignalString = xml.getSettingsMiniSignal();
                                            // Same stripping as in the Wi-Fi branch, e.g. "
                                            // -80dBm" becomes -80.
                                            currentSignalString = currentSignalString.replace(" ","");
                                            currentSignalString = currentSignalString.replace("dBm","");
                                            int currentSignalInt = -99;
                                            try {
                                                currentSignalInt = Integer.parseInt(currentSignalString);

                                            } catch (NumberFormatException e) {
                                                System.out.println("NumberFormatException: " + e.getMessage());
                                            }


                                            // Same thresholds as the Wi-Fi view, applied to the
                                            // device section icon; -80 gives 2 bars.
                                            if(currentSignalInt>-55) {
                                                isgimageDevicesWifiSignal.setImageResource(R.drawable.signal_wifi_5);
                                            }
                                            else {
                                                if(currentSignalInt>-66) {
                                                    isgimageDevicesWifiSignal.setImageResource(R.drawable.signal_wifi_4);
                                                }
                                                else {
                                                    if(currentSignalInt>-77) {
                                                        isgimageDevicesWifiSignal.setImageResource(R.drawable.signal_wifi_3);
                                                    }
                                                    else {
                                                        if(currentSignalInt>-89) {
                                                            isgimageDevicesWifiSignal.setImageResource(R.drawable.signal_wifi_2);
                                                        }
                                                        else {
                                                            isgimageDevicesWifiSignal.setImageResource(R.drawable.signal_wifi_1);
                                                        }
                                                    }
                                                }
                                            }

                                            EstloopInfo = 10;
                                        }
                                        else {
                                            progress.dismiss();
                                            xml.clearRequestGetInfoSettings();
                                            Log.v("test","Get Info ERROR...");
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                            builder.setMessage(R.string.error_conexion).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            errorDialog = builder.create();
                                            errorDialog.show();
                                            EstloopInfo = K_EST_SETTINGS_INI;
                                        }
                                    }

                                    // Events use the event list flag, which is checked on its own.
                                    if(action.equals(K_GETINFOEVENTS)) {

                                        // Flag 1 builds the day marks from the file list and
                                        // selects today.
                                        if(xml.getRequestGetEventListSettings() == 1) {
                                            progress.dismiss();
                                            // Cleared now; the list itself stays available to
                                            // state 700 through getEventList.
                                            xml.clearEventListSettings();
                                            // Set before the loop; the early return below keeps
                                            // the later checks of this step from running.
                                            EstloopInfo = 10;
                                            // Keys are day file names of the form yyyyMMdd with an
                                            // optional ".json" suffix; a shorter key makes
                                            // substring throw and ends the step through the outer
                                            // catch.
                                            JSONObject fileListJSON = xml.getEventList();
                                            Iterator<String> componentReferencesFiles = fileListJSON.keys();  // Get keys
                                            calendarView.clearSelection();

                                            // Cleared first so days from an earlier load do not
                                            // remain.
                                            listAvailableDaysEvents.clear();

                                            List<CalendarDay> dates = new ArrayList<>();
                                            while ( componentReferencesFiles.hasNext() ) {
                                                String fileId1 = componentReferencesFiles.next();
                                                // The suffix is removed before slicing, so
                                                // characters 0 to 7 are the date.
                                                String fileId = fileId1.replace(".json","");
                                                String year= fileId.substring(0, 4);
                                                String month= fileId.substring(4, 6);
                                                String day= fileId.substring(6, 8);

                                                // Only days whose entry has show "1" are listed and
                                                // marked.
                                                String showsignal = fileListJSON.getJSONObject(fileId1).getString("show");
                                                if(showsignal!=null){
                                                    if(showsignal.equals("1")){
                                                        listAvailableDaysEvents.add(year + month + day);
                                                        // CalendarDay.from takes a month from 0 to 11, hence
                                                        // month - 1, e.g. "03" becomes 2.
                                                        dates.add(CalendarDay.from(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day)));
                                                    }
                                                }
                                            }

                                            // Marks every listed day in black through
                                            // EventDecorator.
                                            calendarView.addDecorators(
                                                    new EventDecorator(Color.BLACK,dates)
                                            );

                                            // Selects today in the calendar; state 10 then looks
                                            // up today's file itself.
                                            calendarView.setDateSelected(CalendarDay.today(), true);

                                            // Returns early; the state is already 10 from above.
                                            return;
                                        }
                                        else {
                                            // Failure closes progress, clears the selection and
                                            // shows the connection error before going back to 0.
                                            progress.dismiss();
                                            xml.clearRequestGetInfoSettings();
                                            calendarView.clearSelection();

                                            Log.v("test","Get events ERROR...");
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                            builder.setMessage(R.string.error_conexion).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            errorDialog = builder.create();
                                            errorDialog.show();
                                            EstloopInfo = K_EST_SETTINGS_INI;
                                            return;
                                        }

                                    }
                                    return;
                                }

                                // Open all needed views after obtain the data
                                if(EstloopInfo == 10) {

                                    // State 10 swaps the menu for the section of action; most
                                    // branches then park in -1, while events may move on to 700.
                                    if(action.equals(K_GETINFOEVENTS)) {
                                        menuScroll.setVisibility(View.GONE);
                                        menuIsHide = true;;
                                        alertsContentLayout.setVisibility(View.GONE);
                                        doorsContentLayout.setVisibility(View.GONE);
                                        deviceContentLayout.setVisibility(View.GONE);
                                        wifiContentLayout.setVisibility(View.GONE);
                                        usersContentLayout.setVisibility(View.GONE);
                                        mainUsersContentLayout.setVisibility(View.GONE);
                                        eventsContentLayout.setVisibility(View.VISIBLE);
                                        // Looks for a listed file for today's date; a match goes
                                        // straight to state 700 to load it.
                                        boolean fileFound = false;


                                        // Same yyyyMMdd slicing as the calendar listener, compared
                                        // with today's CalendarDay month plus one.
                                        for(int i = 0; i<listAvailableDaysEvents.size();i++){
                                            String dateEv = listAvailableDaysEvents.get(i);
                                            int yearEvent = Integer.parseInt(dateEv.substring(0, 4));
                                            int	monthEvent = Integer.parseInt(dateEv.substring(4, 6));
                                            int dayEvent = Integer.parseInt(dateEv.substring(6, 8));
                                            int yearReal = CalendarDay.today().getYear();
                                            int monthReal= CalendarDay.today().getMonth() + 1;
                                            int dayReal = CalendarDay.today().getDay();

                                            // All three parts must match; the first match wins.
                                            if(    (yearEvent== CalendarDay.today().getYear() )
                                                    &&  (monthEvent==CalendarDay.today().getMonth() + 1)
                                                    &&  (dayEvent==CalendarDay.today().getDay()) ) {
                                                fileSelected = dateEv;
                                                // State 700 then requests today's events, and
                                                // breaking out stops the search.
                                                EstloopInfo = 700;
                                                fileFound = true;
                                                break;
                                            }
                                        }
                                        // With no file for today the list shows today's date
                                        // header and the no-data row, then idles.
                                        if(!fileFound)	{
                                            ArrayList<String> listEvents = new ArrayList<String>();
                                            String monthString2 = String.valueOf(CalendarDay.today().getMonth() + 1);
                                            if(monthString2.length()==1) { monthString2 = "0" + monthString2; }
                                            String dayString2 = String.valueOf(CalendarDay.today().getDay());

                                            if(dayString2.length()==1) { dayString2 = "0" + dayString2; }
                                            // Header in yyyy-MM-dd form, e.g. month index 0 and
                                            // day 9 give "-01-09".
                                            listEvents.add(CalendarDay.today().getYear()+"-"+monthString2+"-"+dayString2);
                                            listEvents.add(getString(R.string.NO_DATA));
                                            eventAdapter = new EventAdapterMiniSettings(listEvents);

                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    calendarEventsList.setAdapter(eventAdapter);
                                                }
                                            });
                                            // Idle; a tap on a marked day starts the next request.
                                            EstloopInfo = K_EST_SETTINGS_WAITING;
                                        }

                                    }

                                    // Alerts, doors, device, Wi-Fi and users each show their own
                                    // layout and then idle.
                                    if(action.equals(K_GETINFOALERTS)) {
                                        menuScroll.setVisibility(View.GONE);
                                        menuIsHide = true;;
                                        alertsContentLayout.setVisibility(View.VISIBLE);
                                        doorsContentLayout.setVisibility(View.GONE);
                                        deviceContentLayout.setVisibility(View.GONE);
                                        wifiContentLayout.setVisibility(View.GONE);
                                        usersContentLayout.setVisibility(View.GONE);
                                        eventsContentLayout.setVisibility(View.GONE);
                                        mainUsersContentLayout.setVisibility(View.GONE);
                                        // Toggles on the alert rows set 400 or 410 from here.
                                        EstloopInfo = K_EST_SETTINGS_WAITING;
                                    }

                                    if(action.equals(K_GETDOORS)) {
                                        menuScroll.setVisibility(View.GONE);
                                        menuIsHide = true;;
                                        doorsContentLayout.setVisibility(View.VISIBLE);
                                        deviceContentLayout.setVisibility(View.GONE);
                                        alertsContentLayout.setVisibility(View.GONE);
                                        wifiContentLayout.setVisibility(View.GONE);
                                        usersContentLayout.setVisibility(View.GONE);
                                        eventsContentLayout.setVisibility(View.GONE);
                                        mainUsersContentLayout.setVisibility(View.GONE);
                                        EstloopInfo = K_EST_SETTINGS_WAITING;
                                    }
                                    if(action.equals(K_GETINFO)) {
                                        menuScroll.setVisibility(View.GONE);
                                        menuIsHide = true;;
                                        doorsContentLayout.setVisibility(View.GONE);
                                        deviceContentLayout.setVisibility(View.VISIBLE);
                                        alertsContentLayout.setVisibility(View.GONE);
                                        wifiContentLayout.setVisibility(View.GONE);
                                        usersContentLayout.setVisibility(View.GONE);
                                        eventsContentLayout.setVisibility(View.GONE);
                                        mainUsersContentLayout.setVisibility(View.GONE);
                                        // From now on, turning remote access on opens the terms
                                        // dialog.
                                        enableConditionsRA = true;
                                        EstloopInfo = K_EST_SETTINGS_WAITING;
                                    }
                                    if(action.equals(K_GETWIFISCAN) ) {
                                        menuScroll.setVisibility(View.GONE);
                                        menuIsHide = true;;
                                        doorsContentLayout.setVisibility(View.GONE);
                                        deviceContentLayout.setVisibility(View.GONE);
                                        alertsContentLayout.setVisibility(View.GONE);
                                        usersContentLayout.setVisibility(View.GONE);
                                        wifiContentLayout.setVisibility(View.VISIBLE);
                                        eventsContentLayout.setVisibility(View.GONE);
                                        mainUsersContentLayout.setVisibility(View.GONE);
                                        EstloopInfo = K_EST_SETTINGS_WAITING;
                                    }
                                    // The users list view; the single-user form stays hidden until
                                    // 801 or 900.
                                    if(action.equals(K_GETINFOUSERS) )  {
                                        menuScroll.setVisibility(View.GONE);
                                        menuIsHide = true;;
                                        alertsContentLayout.setVisibility(View.GONE);
                                        usersContentLayout.setVisibility(View.GONE);
                                        doorsContentLayout.setVisibility(View.GONE);
                                        deviceContentLayout.setVisibility(View.GONE);
                                        wifiContentLayout.setVisibility(View.GONE);
                                        eventsContentLayout.setVisibility(View.GONE);
                                        mainUsersContentLayout.setVisibility(View.VISIBLE);

                                        // Set code as default:
                                        googleHomePinChooseUser.setText(getResources().getString(R.string.with_code));
                                        // Legend and PIN field match the code option set just
                                        // above.
                                        warningGoogleHomeCodeTextView.setText(R.string.legend_setup2);
                                        warningGoogleHomeCodeTextView.setTextColor(Color.BLACK);
                                        warningGoogleHomeCodeTextView.setVisibility(View.VISIBLE);
                                        pinTextInputLayoutUser.setVisibility(View.VISIBLE);

                                        // Row taps set 800 or start the delete confirmation from
                                        // here.
                                        EstloopInfo = K_EST_SETTINGS_WAITING;
                                    }
                                    // Returns so the write states below are not checked in this
                                    // tick.
                                    return;
                                }

                                // --> Write data
                                if(EstloopInfo == 100) {
                                    // State 100 validates the device name and sends write-device
                                    // with the values of both switches.
                                    hideKeyboard(SettingsActivity.this);

                                    // Check device name
                                    String idName =isgIdEdit.getText().toString().trim();
                                    // 1 to 20 ASCII letters, digits or whitespace after trim, e.g.
                                    // "Garage 2" passes, while "Garage-2" fails on the hyphen and
                                    // an accented letter fails as non-ASCII.
                                    Pattern patternName = Pattern.compile("^[\\p{Alnum}\\p{Space}]{1,20}$");
                                    Matcher matcherName = patternName.matcher(idName);
                                    if(!matcherName.matches() ) {
                                        Log.v("text","error device name text not match...");
                                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                        builder.setTitle(R.string.titleError);
                                        builder.setMessage( R.string.ErrorInDeviceName  ).setCancelable(true);
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                        errorDialog = builder.create();
                                        errorDialog.show();
                                        // State 11 matches no branch, so the loop idles like -1
                                        // until the next click.
                                        EstloopInfo = 11;
                                    }
                                    else {
                                        // Remote access and Remote support
                                        String remoteAccess = "0";
                                        // Switch values become "1" for on and "0" for off.
                                        if(remoteAcccessSwitch.isChecked()) remoteAccess = "1";
                                        String remoteSupport = "0";
                                        if(remoteSupportSwitch.isChecked()) remoteSupport = "1";

                                        // Arguments are positional; the unused trailing slots are
                                        // null.
                                        xml.sendWriteSettingsMini("write-device",xml.getSettingsMiniApiCode(), idName,remoteAccess,remoteSupport,null,null,null, null, null, null, null, null, null, null);
                                        progress.setTitle(getString(R.string.app_name));
                                        progress.setMessage(getString(R.string.saveSettings));
                                        progress.setCancelable(false);
                                        progress.show();
                                        EstloopInfo = K_WAIT_RESPONSE_WRITTING_SETTINGS; // Waiting response writting settings
                                    }
                                    // Either path returns here; the next tick acts on the new
                                    // state.
                                    return;
                                }

                                // State 210 sends the picked network's SSID with the typed
                                // password.
                                if(EstloopInfo == 210) {
                                    String ssidSelected =wifiSelected.getSsid();
                                    String pass =wifiPass.getText().toString();

                                    // Length must be 8 to 63 characters, e.g. 7 or 64 characters
                                    // are refused.
                                    if(pass.length()<8 || pass.length()>=64  || pass.isEmpty() ) {
                                        Log.v("text","error password wifi not valid");
                                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                        builder.setTitle(R.string.titleError);
                                        builder.setMessage( R.string.ErrorInWiFiPass ).setCancelable(true);
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                        errorDialog = builder.create();
                                        errorDialog.show();
                                        // State 202 has no branch, so the loop idles until the
                                        // next click.
                                        EstloopInfo = 202;
                                    }
                                    else {
                                        Log.v("test","WiFi SSID:"+wifiSelected.getSsid());
                                        // The SSID comes from wifiSelected, set by the list
                                        // callback.
                                        xml.sendWriteSettingsMini("write-wifi",xml.getSettingsMiniApiCode(), ssidSelected, pass,null,null, null, null, null, null, null, null, null, null, null);
                                        progress.setTitle(getString(R.string.app_name));
                                        progress.setMessage(getString(R.string.saveSettings));
                                        progress.setCancelable(false);
                                        progress.show();
                                        EstloopInfo = K_WAIT_RESPONSE_WRITTING_SETTINGS; // Waiting response writting settings
                                    }
                                    return;
                                }

                                // --> Write doors
                                if(EstloopInfo == 300) {
                                    // State 300 reads the doors form, checks the name and sends
                                    // write-door.
                                    hideKeyboard(SettingsActivity.this);
                                    // Picker texts are compared with localized labels, so they
                                    // must equal the resource strings exactly.
                                    String doorsMode = doorsModeEdit.getText().toString().trim();
                                    String alexamode = alexaModeEdit.getText().toString().trim().toLowerCase();
                                    String doorName = doorNameEdit.getText().toString().trim();
                                    String doorsModeGarage = getString(R.string.GARAGE);
                                    String doorsModeGate = getString(R.string.alexa_door_lock);

                                    String alexaEnable = "0";
                                    // alexaEnable is "1" only when the lowercased picker text
                                    // equals the door-lock label as stored and differs from the
                                    // GARAGE label.
                                    if( !alexamode.toLowerCase().equals(doorsModeGarage) &&  alexamode.toLowerCase().equals(doorsModeGate) ) {
                                        alexaEnable = "1";
                                    }

                                    // Name pattern, 1 to 20 characters of the listed classes; the
                                    // field is trimmed first.
                                    Pattern patternDeviceName = Pattern.compile("^[[^\\\\]\\p{Alnum}\\p{Punct}\\p{Space}]{1,20}$");
                                    Pattern patternPin = Pattern.compile("^[\\p{XDigit}]{4}$");


                                    Matcher matcherDeviceName = patternDeviceName.matcher(doorName);

                                    // A name that does not match, including an empty one, is
                                    // refused and nothing is sent.
                                    if(!matcherDeviceName.matches()) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                        builder.setTitle(R.string.titleError);
                                        builder.setMessage( R.string.ErrorDoorName  ).setCancelable(true);
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                        errorDialog = builder.create();
                                        errorDialog.show();
                                        // Idles with the form still open for correction.
                                        EstloopInfo = K_EST_SETTINGS_WAITING;
                                        return;
                                    }

                                    // Doors mode
                                    String doorsModeValue = "0";
                                    // "1" when the picker shows the GATE label, otherwise "0".
                                    if(doorsMode.equals(getString(R.string.GATE))) doorsModeValue = "1";
                                    // Order of values: name, doors mode, enable flag.
                                    xml.sendWriteSettingsMini("write-door", xml.getSettingsMiniApiCode(), doorName,doorsModeValue,alexaEnable,null,null,null,null, null, null, null, null, null, null);
                                    progress.setTitle(getString(R.string.app_name));
                                    progress.setMessage(getString(R.string.saveSettings));
                                    progress.setCancelable(false);
                                    progress.show();
                                    EstloopInfo = K_WAIT_RESPONSE_WRITTING_SETTINGS; // Waiting response writting settings
                                    return;
                                }

                                // State 400 sends the changed alert's id and both flags with the
                                // alerts apicode.
                                if(EstloopInfo == 400) {
                                    hideKeyboard(SettingsActivity.this);

                                    // Check an alert was changed
                                    if(positionAlertsChanged==-1) {
                                        // Reached only if state 400 is set without a row callback
                                        // having stored a position.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                        builder.setTitle(R.string.titleError);
                                        builder.setMessage( R.string.ErrorGeneralAlerts  ).setCancelable(true);
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                        errorDialog = builder.create();
                                        errorDialog.show();
                                        EstloopInfo = K_EST_SETTINGS_WAITING;
                                        return;
                                    }
                                    // Reads the item the callback stored, so the flags sent are
                                    // the ones just toggled.
                                    String user = alertElements.get(positionAlertsChanged).getUser();
                                    String notify_open_close = alertElements.get(positionAlertsChanged).getNotifyOpenClose();
                                    String name = alertElements.get(positionAlertsChanged).getName();
                                    String notify_still = alertElements.get(positionAlertsChanged).getNotifyStill();
                                    String id = alertElements.get(positionAlertsChanged).getID();

                                    // The user and name read above are not part of this write;
                                    // only id and the two flags are sent.
                                    xml.sendWriteSettingsMini("write-alerts",apiCodeAlerts,id, notify_open_close,notify_still,null,null,null, null, null, null, null, null, null, null);
                                    progress.setTitle(getString(R.string.app_name));
                                    progress.setMessage(getString(R.string.saveSettings));
                                    progress.setCancelable(false);
                                    progress.show();
                                    EstloopInfo = K_WAIT_RESPONSE_WRITTING_SETTINGS; // Waiting response writting settings
                                    return;
                                }

                                // --> EDIT USER

                                if(EstloopInfo == 500) {
                                    // State 500 runs every check in turn, each showing its own
                                    // error dialog, and sends only when PIN, password and email
                                    // all pass.
                                    hideKeyboard(SettingsActivity.this);
                                    // PIN of 4 to 6 ASCII digits, e.g. "1234" passes while "123"
                                    // and "12a4" fail.
                                    Pattern patternPin = Pattern.compile("^[0-9]{4,6}$");
                                    // New password of one or more ASCII letters, digits or listed
                                    // symbols; spaces, backslash, backtick and non-ASCII
                                    // characters fail, e.g. "ab cd" fails.
                                    Pattern patternTxt = Pattern.compile("^[A-Za-z0-9!\"#$%&\\'()*+,\\-./:;<=>?@\\[\\]^_{|}~?]+$");

                                    // PIN GOOGLE HOME
                                    String googleHomePin = googleHomeEdit.getText().toString();
                                    // Stays false only when the code option is chosen and the PIN
                                    // fails the pattern.
                                    boolean correctGoogleHomePIN = false;
                                    // Ends up as the value sent: the typed PIN when valid, or
                                    // "NO-PIN" for the option without code.
                                    String optionWithOrWithOutPIN = googleHomePinChooseUser.getText().toString();

                                    // The option is known by comparing the field text with the
                                    // localized code label.
                                    if(googleHomePinChooseUser.getText().toString().equals(getResources().getString(R.string.with_code))) {
                                        Matcher matcherPinGoogleHome = patternPin.matcher(googleHomePin);
                                        correctGoogleHomePIN  = matcherPinGoogleHome.matches();
                                        if(!correctGoogleHomePIN) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                            builder.setTitle(R.string.titleError);
                                            builder.setMessage( R.string.errorPatternGoogleHome  ).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            errorDialog = builder.create();
                                            errorDialog.show();
                                            // The other checks below still run and may add dialogs
                                            // of their own.
                                            EstloopInfo = K_EST_SETTINGS_WAITING;
                                        }
                                        else {
                                            // A valid PIN replaces the option label as the value
                                            // to send.
                                            optionWithOrWithOutPIN = googleHomePin;
                                        }

                                    }
                                    else {
                                        // The option without code sends the fixed "NO-PIN" text.
                                        optionWithOrWithOutPIN = "NO-PIN";
                                        correctGoogleHomePIN = true;
                                    }



                                    // LOCAL PASSWORD
                                    boolean correctPass 	= true;

                                    // Check change pass
                                    if(changePassword.isChecked() ) {
                                        // Check current pass
                                        String currentPassTextV = currentPassEdit.getText().toString();
                                        // Check pass equal password 2
                                        String pass1 = passwordEdit.getText().toString().trim();
                                        // Check equal to password2
                                        String pass2 = password2Edit.getText().toString().trim();

                                        // The saved password for this device is the reference for
                                        // the current-password check.
                                        devices currentDevice = deviceList.getDeviceByUDI(currentUDI);
                                        String tempPass = currentDevice.getGggPass();

                                        // Admin writing admin or user writing himself: current pass is required
                                        if( adminWantsToWriteAdmin() || userWantsToWriteHimself() ) {
                                            // Compared exactly, without trim or case folding.
                                            if( !currentPassTextV.equals(tempPass) ) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                                builder.setTitle(R.string.titleError);
                                                builder.setMessage( R.string.errorPasswordUser1  ).setCancelable(true);
                                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                errorDialog = builder.create();
                                                errorDialog.show();
                                                EstloopInfo = K_EST_SETTINGS_WAITING;
                                                // Only the flag matters for sending; the remaining
                                                // checks still run.
                                                correctPass = false;
                                            }
                                        }

                                        // User wants to write new pass: pass = pass2
                                        if( !pass1.equals(pass2) ) {
                                            // Both entries are trimmed before this comparison.
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                            builder.setTitle(R.string.titleError);
                                            builder.setMessage( R.string.errorPasswordUser).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            errorDialog = builder.create();
                                            errorDialog.show();
                                            EstloopInfo = K_EST_SETTINGS_WAITING;
                                            correctPass = false;
                                        }

                                        // User wants to write: New pass valid
                                        Matcher matcherPass = patternTxt.matcher(passwordEdit.getText().toString());
                                        // An empty new password fails the pattern and gets the
                                        // blank message; any other mismatch gets the pattern
                                        // message.
                                        if( !matcherPass.matches() ) {
                                            // cannot be blank :-)
                                            if( (pass1.length()==0) && (pass2.length()==0) )  {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                                builder.setTitle(R.string.titleError);
                                                builder.setMessage( R.string.errorNewPassBlank  ).setCancelable(true);
                                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                errorDialog = builder.create();
                                                errorDialog.show();
                                                EstloopInfo = K_EST_SETTINGS_WAITING;
                                            }
                                            else {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                                builder.setTitle(R.string.titleError);
                                                builder.setMessage( R.string.errorPatternPasswordUser  ).setCancelable(true);
                                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                errorDialog = builder.create();
                                                errorDialog.show();
                                                EstloopInfo = K_EST_SETTINGS_WAITING;
                                            }
                                            // Any pattern failure blocks the write.
                                            correctPass = false;
                                        }
                                    }
                                    else {
                                        // With the box unchecked no password check applies.
                                        correctPass = true;
                                    }
                                    // Device language from the phone locale: fr, es, de and it
                                    // pass through, nl maps as noted, and anything else is en,
                                    // e.g. "pt" gives "en".
                                    String currentDeviceLang = "en";
                                    String languageToLoadAdd  = Locale.getDefault().getLanguage().toString().toLowerCase();
                                    if (languageToLoadAdd.equals(K_LANG_FR))  currentDeviceLang = K_LANG_FR;
                                    else if (languageToLoadAdd.equals(K_LANG_ES)) 	 currentDeviceLang = K_LANG_ES;
                                    else if (languageToLoadAdd.equals(K_LANG_DE)) 	 currentDeviceLang = K_LANG_DE;
                                    else if (languageToLoadAdd.equals(K_LANG_IT)) 	 currentDeviceLang = K_LANG_IT;
                                    else if (languageToLoadAdd.equals(K_LANG_NL)) 	 currentDeviceLang = K_LANG_FR;	// Dutch uses the French device language
                                    else  currentDeviceLang = K_LANG_EN;

                                    // Email address
                                    String emailTxt = emailEdit.getText().toString().trim();
                                    boolean validFormatEmail = false;
                                    // Patterns.EMAIL_ADDRESS decides the format; an empty field
                                    // always fails, so every edit needs an email.
                                    if(!emailTxt.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(emailTxt).matches()) {      // 1. Comprobar que no esta vacio y tiene formato email
                                        validFormatEmail = true;
                                    }
                                    else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                        builder.setTitle(R.string.titleError);
                                        builder.setMessage( R.string.erroremailUsers).setCancelable(true);
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                        errorDialog = builder.create();
                                        errorDialog.show();
                                        EstloopInfo = K_EST_SETTINGS_WAITING;
                                        validFormatEmail = false;
                                    }


                                    // All three flags must be true to send; otherwise the state
                                    // goes to -1 with the dialogs open.
                                    if(correctPass && validFormatEmail && correctGoogleHomePIN) {
                                        // An empty password is sent when the change box is
                                        // unchecked.
                                        String passW = "";
                                        if(changePassword.isChecked() ) {
                                            passW = passwordEdit.getText().toString();
                                        }


                                        String localLogin = deviceList.getDeviceByUDI(currentUDI).getGggLog().toLowerCase(); // --> Id Device, local login
                                        // Falls back to the local login when no user info has been
                                        // loaded.
                                        String loginTxt = localLogin;
                                        try {
                                            loginTxt = infoUserReceived.getJSONObject("response").getJSONObject("user").getString("login");
                                        } catch (Exception e) {
                                            // Path does not exist
                                        }
                                        // Stays empty when the loaded info has no apicode.
                                        String apicodeUser = "";
                                        try {apicodeUser = infoUserReceived.getJSONObject("response").getJSONObject("user").getString("apicode");} catch (Exception e) {}

                                        // The admin writes himself with its own apicode
                                        String apicodeWriter = apicodeUser;
                                        // For an admin login the settings apicode replaces the
                                        // user's apicode in the self-write path.
                                        if(localLogin.toLowerCase().equals("admin")) apicodeWriter = xml.getSettingsMiniApiCode(); // --> apicode admin

                                        // Editing the account this device logs in with sends
                                        // write-user; the comparison ignores the case of the
                                        // loaded login.
                                        if(loginTxt.toLowerCase().equals(localLogin)) {
                                            Log.v("test", "soy yo mismo");
                                            // Remembered so state 10000 can save the new password
                                            // to the device store if the write succeeds.
                                            ownNewPass = passW;
                                            xml.sendWriteSettingsMini("write-user",apicodeWriter,passW,emailTxt,currentDeviceLang,optionWithOrWithOutPIN, null, null, null,null, null, null, null, null, null);
                                        }
                                        else {
                                            // Soy admin, que quiero escribir a otro
                                            if(localLogin.equals("admin")) {
                                                // write-user2 carries the target login in its own
                                                // slot, with the edited user's apicode.
                                                xml.sendWriteSettingsMini("write-user2",apicodeUser,loginTxt,passW,emailTxt,currentDeviceLang,optionWithOrWithOutPIN, null, null, null,null, null, null, null, null);
                                            }
                                            else {
                                                Log.v("test", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                                                Log.v("test", "usuario intenta escribir a otro...");
                                                Log.v("test", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                                                EstloopInfo = K_EST_SETTINGS_INI;
                                            }
                                        }

                                        progress.setTitle(getString(R.string.app_name));
                                        progress.setMessage(getString(R.string.saveSettings));
                                        progress.setCancelable(false);
                                        progress.show();
                                        // Both write paths then wait for the result in state
                                        // 10000.
                                        EstloopInfo = K_WAIT_RESPONSE_WRITTING_SETTINGS; // Waiting response writting settings
                                    }
                                    else {
                                        // Validation failed; the form stays open.
                                        EstloopInfo = K_EST_SETTINGS_WAITING;
                                    }
                                    return;
                                }


                                // --> PREPARE ADD USER VIEW

                                if(EstloopInfo == 900) {
                                    // State 900 clears the users form and shows it in add mode:
                                    // login editable, change-password box and current password
                                    // hidden, button labelled add.
                                    loginEdit.setText("");
                                    titleEditAdminUser.setText(R.string.add_user);
                                    adminPassTxt.setVisibility(View.GONE);
                                    textPassEdit.setHint(getString(R.string.pass_hint));
                                    textPass2Edit.setHint(getString(R.string.pass_hint2));
                                    emailEdit.setText("");
                                    changePassword.setChecked(false);
                                    // Hidden because a new user always gets a password, so the box
                                    // has no use here.
                                    changePassword.setVisibility(View.GONE);
                                    currentPassEdit.setVisibility(View.GONE);
                                    passwordEdit.setText("");
                                    password2Edit.setText("");
                                    googleHomeEdit.setText("");

                                    // The single-user form replaces the menu and every other
                                    // section.
                                    menuScroll.setVisibility(View.GONE);
                                    menuIsHide = true;
                                    alertsContentLayout.setVisibility(View.GONE);
                                    usersContentLayout.setVisibility(View.VISIBLE);
                                    doorsContentLayout.setVisibility(View.GONE);
                                    deviceContentLayout.setVisibility(View.GONE);
                                    wifiContentLayout.setVisibility(View.GONE);
                                    eventsContentLayout.setVisibility(View.GONE);
                                    mainUsersContentLayout.setVisibility(View.GONE);

                                    passwordEdit.setVisibility(View.VISIBLE);
                                    password2Edit.setVisibility(View.VISIBLE);
                                    textPassEdit.setVisibility(View.VISIBLE);
                                    textPass2Edit.setVisibility(View.VISIBLE);
                                    currentPassEdit.setVisibility(View.GONE);
                                    textCurrentpassEdit.setVisibility(View.GONE);

                                    // The only place the login field is made editable; states 0
                                    // and 801 lock it again.
                                    loginEdit.setEnabled(true);
                                    loginEdit.setClickable(true);
                                    loginEdit.setFocusable(true);
                                    loginEdit.setFocusableInTouchMode(true);

                                    // The label shows which check the button will run; onClick
                                    // picks 950 from subaction.
                                    updateUsersButton.setText(R.string.add);
                                    // Waits for the add button, which sets state 950.
                                    EstloopInfo = K_EST_SETTINGS_WAITING;
                                    return;
                                }


                                // --> ADD USER

                                if(EstloopInfo == 950) {
                                    // State 950 checks login, PIN, password match, password
                                    // pattern and email; each failure shows its own dialog and
                                    // only an all-valid form sends create-user.
                                    hideKeyboard(SettingsActivity.this);
                                    Pattern patternPin = Pattern.compile("^[0-9]{4,6}$");
                                    Pattern patternTxt = Pattern.compile("^[A-Za-z0-9!\"#$%&\\'()*+,\\-./:;<=>?@\\[\\]^_{|}~?]+$");

                                    // LOGIN
                                    String login2Test = loginEdit.getText().toString();
                                    // Login of 1 to 10 ASCII letters, digits, underscore or
                                    // hyphen, e.g. "door_1" passes, "door.1" fails on the dot and
                                    // an 11-character login fails on length.
                                    Pattern patternLogin = Pattern.compile("^[a-zA-Z0-9_-]+$");
                                    Matcher matcherLogin = patternLogin.matcher(login2Test);
                                    boolean correctLogin = false;
                                    // The pattern already refuses an empty login; the length test
                                    // adds the upper bound of 10.
                                    if( !matcherLogin.matches() ||  login2Test.length()==0 || login2Test.length()>10 ) {
                                        Log.v("text","error login name");
                                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                        builder.setTitle(R.string.titleError);
                                        builder.setMessage( R.string.ErrorInLogin ).setCancelable(true);
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                        errorDialog = builder.create();
                                        errorDialog.show();
                                        EstloopInfo = K_EST_SETTINGS_WAITING;
                                    }
                                    else {
                                        // Valido
                                        correctLogin = true;
                                    }

                                    // PIN GOOGLE HOME
                                    String googleHomePin = googleHomeEdit.getText().toString();
                                    boolean correctGoogleHomePIN = false;
                                    // Same PIN rule as state 500: 4 to 6 digits when the code
                                    // option is chosen.
                                    if(googleHomePinChooseUser.getText().toString().equals(getResources().getString(R.string.with_code))) {
                                        Matcher matcherPinGoogleHome = patternPin.matcher(googleHomePin);
                                        correctGoogleHomePIN  = matcherPinGoogleHome.matches();
                                        if(!correctGoogleHomePIN) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                            builder.setTitle(R.string.titleError);
                                            builder.setMessage( R.string.errorPatternGoogleHome  ).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            errorDialog = builder.create();
                                            errorDialog.show();
                                            EstloopInfo = K_EST_SETTINGS_WAITING;
                                        }
                                        else {
                                            correctGoogleHomePIN = true;
                                        }
                                    }
                                    else {
                                        // The option without code sends "NO-PIN" in place of a
                                        // PIN.
                                        googleHomePin = "NO-PIN";
                                        correctGoogleHomePIN = true;
                                    }


                                    // LOCAL PASSWORD
                                    // Check pass equal password 2
                                    String pass1 = passwordEdit.getText().toString().trim();
                                    // Check equal to password2
                                    String pass2 = password2Edit.getText().toString().trim();

                                    deviceList.getDeviceByUDI(currentUDI);

                                    // A new password is always required here, unlike the edit
                                    // check.
                                    boolean samePass = true;

                                    // User wants to write: Same password 1 & 2
                                    if( !pass1.equals(pass2) ) {
                                        // Both entries are trimmed before comparison.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                        builder.setTitle(R.string.titleError);
                                        builder.setMessage( R.string.errorPasswordUser ).setCancelable(true);
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                        errorDialog = builder.create();
                                        errorDialog.show();
                                        EstloopInfo = K_EST_SETTINGS_WAITING;
                                        samePass = false;
                                    }

                                    // User wants to write: New password valid
                                    Matcher matcherPass = patternTxt.matcher(passwordEdit.getText().toString());
                                    // Set only by the pattern check below.
                                    boolean patternpass = false;

                                    // Same blank and pattern messages as the edit check.
                                    if( !matcherPass.matches() ) {
                                        // cannot be blank :-)
                                        if( (pass1.length()==0) && (pass2.length()==0) )  {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                            builder.setTitle(R.string.titleError);
                                            builder.setMessage( R.string.errorNewPassBlank ).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            errorDialog = builder.create();
                                            errorDialog.show();
                                            EstloopInfo = K_EST_SETTINGS_WAITING;
                                        }
                                        else {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                            builder.setTitle(R.string.titleError);
                                            builder.setMessage( R.string.errorPatternPasswordUser  ).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            errorDialog = builder.create();
                                            errorDialog.show();
                                            EstloopInfo = K_EST_SETTINGS_WAITING;
                                        }
                                        patternpass = false;
                                    }
                                    else {
                                        patternpass = true;
                                    }

                                    // Same mapping as state 500 but without the nl line, so "nl"
                                    // gives "en" here.
                                    String currentDeviceLang = "en";
                                    String languageToLoadAdd  = Locale.getDefault().getLanguage().toString().toLowerCase();
                                    if (languageToLoadAdd.equals(K_LANG_FR))  currentDeviceLang = K_LANG_FR;
                                    else if (languageToLoadAdd.equals(K_LANG_ES)) 	 currentDeviceLang = K_LANG_ES;
                                    else if (languageToLoadAdd.equals(K_LANG_DE)) 	 currentDeviceLang = K_LANG_DE;
                                    else if (languageToLoadAdd.equals(K_LANG_IT)) 	 currentDeviceLang = K_LANG_IT;
                                    else  currentDeviceLang = K_LANG_EN;


                                    // Email address
                                    String emailTxt = emailEdit.getText().toString().trim();
                                    boolean validFormatEmail = false;
                                    // An email is required for a new user.
                                    if(!emailTxt.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(emailTxt).matches()) {      // 1. Comprobar que no esta vacio y tiene formato email
                                        validFormatEmail = true;
                                    }
                                    else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                        builder.setTitle(R.string.titleError);
                                        builder.setMessage( R.string.erroremailUsers).setCancelable(true);
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                        errorDialog = builder.create();
                                        errorDialog.show();
                                        EstloopInfo = K_EST_SETTINGS_WAITING;
                                    }


                                    // All five checks must pass; otherwise the form stays open for
                                    // correction.
                                    if(correctLogin && correctGoogleHomePIN && samePass && patternpass && validFormatEmail) {

                                        // create-user,apicode,login,password,email,lang,pin
                                        String	password = passwordEdit.getText().toString();
                                        // The untrimmed password text is sent.
                                        xml.sendWriteSettingsMini("create-user",xml.getSettingsMiniApiCode(),login2Test,password,emailTxt,currentDeviceLang,googleHomePin, null, null,null, null, null, null, null, null);
                                        progress.setTitle(getString(R.string.app_name));
                                        progress.setMessage(getString(R.string.saveSettings));
                                        progress.setCancelable(false);
                                        progress.show();
                                        EstloopInfo = K_WAIT_RESPONSE_WRITTING_SETTINGS; // Waiting response writting settings
                                    }
                                    else {
                                        // Leaves the add form open with the error dialogs.
                                        EstloopInfo = K_EST_SETTINGS_WAITING;
                                    }
                                    return;
                                }


                                // State 10000 waits for any write. On a result it saves ownNewPass
                                // when the flag is 1, clears it, shows the outcome, clears the
                                // flag and idles at -1; the dialog button then picks the next
                                // state.
                                if(EstloopInfo == K_WAIT_RESPONSE_WRITTING_SETTINGS) {
                                    // 0 means no result yet, so this state polls again next tick.
                                    if(xml.getRequestWriteSettings() != 0) {
                                        // The stored password changes only on flag 1, so a failed
                                        // own-password write keeps the old one.
                                        if(xml.getRequestWriteSettings() == 1) deviceList.changePassForThisUDI(currentUDI, ownNewPass);
                                        // Cleared after every result, so a value applies to one
                                        // write only.
                                        ownNewPass = "";
                                        if(xml.getRequestWriteSettings() == 1) {

                                            Log.v("test","WRITE OK");
                                            // Closes progress before the result dialog appears.
                                            if (progress!= null ) progress.cancel();

                                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                            builder.setMessage( R.string.settings_changes ).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();

                                                    // Alerts reload their list through state 1 and stay
                                                    // in the alerts section.
                                                    if(action.equals(K_GETINFOALERTS)) {
                                                        EstloopInfo = 1;
                                                    }
                                                    else {
                                                        if(action.equals(K_GETINFOUSERS)) {
                                                            // After a user write the stored password may have
                                                            // changed, so xml gets the login and password again
                                                            // before going back.
                                                            devices currentDevice = deviceList.getDeviceByUDI(currentUDI);
                                                            xml.setCurrentAddress(currentAddress);
                                                            xml.setCurrentLogin(currentDevice.getGggLog().toLowerCase());
                                                            xml.setCurrentPass(currentDevice.getGggPass());
                                                            xml.setCurrentModel("2");
                                                            EstloopInfo = K_EST_SETTINGS_INI;
                                                            // onBackPressed here returns to the reloaded users
                                                            // list when subaction is K_MAINEDITUSER or
                                                            // K_ADDUSER, otherwise to the menu.
                                                            onBackPressed();
                                                        }
                                                        else {
                                                            // Other sections reset to 0 and go back to the menu.
                                                            EstloopInfo = K_EST_SETTINGS_INI;
                                                            onBackPressed();
                                                        }
                                                    }
                                                }
                                            });
                                            errorDialog = builder.create();
                                            errorDialog.show();
                                        }
                                        else {
                                            Log.v("test","WRITE KO");
                                            if (progress!= null ) progress.cancel();

                                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                            // The message is worked out before
                                            // clearRequestWriteSettings below resets the flag.
                                            String errorString = handleErrors(xml.getRequestWriteSettings());
                                            builder.setMessage( errorString ).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    // Entrada via alertas
                                                    if(action.equals(K_GETINFOALERTS)) {
                                                        // Alerts reload so the list shows the values the
                                                        // device still holds.
                                                        EstloopInfo = 1;
                                                    }
                                                    else {
                                                        // A failed add leaves the form through back to the
                                                        // users list; a failed edit keeps the form open for
                                                        // another try.
                                                        if(subaction.equals(K_ADDUSER)) {
                                                            EstloopInfo = K_EST_SETTINGS_INI;
                                                            onBackPressed();
                                                        }
                                                        else {
                                                            // Edit forms stay as they are for correction.
                                                            EstloopInfo = K_EST_SETTINGS_WAITING;
                                                        }
                                                    }
                                                }
                                            });
                                            errorDialog = builder.create();
                                            errorDialog.show();
                                        }
                                        // Cleared so the next write starts from a pending flag.
                                        xml.clearRequestWriteSettings();
                                        // Idles while the dialog is open; the button handler sets
                                        // the next state.
                                        EstloopInfo = K_EST_SETTINGS_WAITING;
                                    }
                                    // Also returns while the flag is still 0.
                                    return;
                                }

                                // State 200 starts a network scan with progress shown, then polls
                                // it in 201.
                                if(EstloopInfo == 200) {
                                    hideKeyboard(SettingsActivity.this);
                                    // Clears a password typed for the previous list.
                                    wifiPass.setText("");
                                    // Start the scan
                                    xml.clearRequestScanSSID();
                                    // The scan uses its own request and flag.
                                    xml.sendScanSSID();
                                    progress.setTitle(getString(R.string.app_name));
                                    progress.setMessage(getString(R.string.scanning));
                                    progress.setCancelable(false);
                                    progress.show();
                                    // Moves to 201 on the next tick.
                                    EstloopInfo++;
                                    return;
                                }


                                // State 201 polls the scan flag until it leaves 0.
                                if(EstloopInfo == 201) {
                                    // 1 fills the list; any other non-zero value shows the
                                    // connection error.
                                    if(xml.getRequestScanSSID() != 0) {
                                        if(xml.getRequestScanSSID() == 1) {

                                            Log.v("test","SCAN OK");
                                            if (progress != null) progress.cancel();

                                            Log.v("test",xml.getResponseScanSSID().toString());
                                            // The response is copied through its string form
                                            // before reading response.result.
                                            JSONObject infoServer = new JSONObject(xml.getResponseScanSSID().toString());
                                            ArrayList<WifiItem> listWifiItems = new ArrayList<WifiItem>();
                                            try {
                                                JSONArray jsonArray = infoServer.getJSONObject("response").getJSONArray("result");
                                                for (int i=0; i < jsonArray.length(); i++){
                                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                                    // authmode goes in the item's second field and RSSI
                                                    // in the third.
                                                    String ssid = jsonObject.optString("ssid");
                                                    String pass = jsonObject.optString("authmode");
                                                    String signaldBm = jsonObject.optString("RSSI");
                                                    // Networks without an SSID are skipped.
                                                    if(!ssid.isEmpty()) listWifiItems.add(new WifiItem(ssid,pass,signaldBm));
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            // Hides the password row until a network from the new
                                            // list is picked.
                                            wifiPassLayout.setVisibility(View.GONE);

                                            // Same callback as the empty adapter installed at
                                            // thread start.
                                            wifiAdapter = new WifiAdapter(listWifiItems, (view, item) -> {
                                                wifiSelected = item;
                                                wifiPassLayout.setVisibility(View.VISIBLE);
                                            });


                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    wifiList.setAdapter(wifiAdapter);
                                                }
                                            });


                                        }
                                        else {
                                            // A failed scan leaves the old list in place.
                                            Log.v("test","SCAN KO");
                                            if (progress!= null ) progress.cancel();

                                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                            builder.setMessage( R.string.error_conexion).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    // State 11 matches no branch, so the loop idles
                                                    // until the next click.
                                                    EstloopInfo = 11;
                                                }
                                            });
                                            errorDialog = builder.create();
                                            errorDialog.show();
                                        }
                                        // Set right away on any result; the dialog button may
                                        // change it later.
                                        EstloopInfo = K_EST_SETTINGS_WAITING;
                                    }
                                    // Returns while the scan is still pending too.
                                    return;
                                }

                                if(EstloopInfo == K_EST_SETTINGS_WAITING) {
                                    // Nothing to do
                                    return;
                                }

                                // Delete item Alerts
                                if(EstloopInfo ==	410)	{

                                    // State 410 asks for confirmation and idles; OK moves to 411,
                                    // cancel leaves it idle.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                    builder.setMessage(R.string.deleteItemAlert).setCancelable(true);
                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            // The stored position is kept from deleteAlert, so 411
                                            // deletes the row the user chose.
                                            EstloopInfo = 411;
                                        }
                                    });

                                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                                    errorDialog = builder.create();
                                    errorDialog.show();
                                    // Idles while the dialog is open.
                                    EstloopInfo = K_EST_SETTINGS_WAITING;
                                    return;
                                }

                                // Accept Erase
                                if(EstloopInfo ==	411)	{


                                    // The id at that position is sent with delete-alerts and the
                                    // alerts apicode; the other values read here are not sent.
                                    String user = alertElements.get(positionAlertsChanged).getUser();
                                    String notify_open_close = alertElements.get(positionAlertsChanged).getNotifyOpenClose();
                                    String name = alertElements.get(positionAlertsChanged).getName();
                                    String notify_still = alertElements.get(positionAlertsChanged).getNotifyStill();
                                    String id = alertElements.get(positionAlertsChanged).getID();

                                    // Waits in 10000, whose OK reloads the alerts list through
                                    // state 1.
                                    xml.sendWriteSettingsMini("delete-alerts",apiCodeAlerts,id, null,null,null,null,null, null, null, null, null, null, null, null);
                                    progress.setTitle(getString(R.string.app_name));
                                    progress.setMessage(getString(R.string.saveSettings));
                                    progress.setCancelable(false);
                                    progress.show();
                                    EstloopInfo = K_WAIT_RESPONSE_WRITTING_SETTINGS; // Waiting response writting settings
                                    return;
                                }


                                // --> REQUEST EVENT
                                if(EstloopInfo == 700) {
                                    // State 700 requests the selected day and, depending on the
                                    // zone offset, the neighbouring day file, since a local day
                                    // can cross a GMT day boundary.
                                    JSONObject fileListJSONT = xml.getEventList();
                                    // With a zone ahead of GMT and a listed previous day, the list
                                    // holds both names, so events moved into this day by the zone
                                    // shift are fetched too.
                                    List<String> setDateFile = calculateDaysBeforeAndAfterForOneDay(fileSelected,timeZone,fileListJSONT);
                                    // The request uses the names without ".json".
                                    xml.getEventsForADaySettingsFromGGG(setDateFile);
                                    progress.setTitle(getString(R.string.app_name));
                                    progress.setMessage(getString(R.string.conn_text_title_connecting));
                                    progress.setCancelable(false);
                                    progress.show();
                                    // Moves to 701 on the next tick.
                                    EstloopInfo++;	// Waiting events delivered from server
                                    return;
                                }

                                // --> RESOLVE EVENT
                                if(EstloopInfo == 701) {
                                    // State 701 polls until the one-day flag leaves 0.
                                    if(xml.getReponseEventsOneDay() != 0) {
                                        // 1 turns the returned events into list rows; other values
                                        // show the connection error.
                                        if(xml.getReponseEventsOneDay() == 1) {

                                            if (progress!= null) progress.cancel();

                                            JSONObject eventListResult = xml.getListEventsOneDayResult();
                                            // analysisEventOneDay keeps only events that fall on
                                            // fileSelected after the zone shift.
                                            eventAdapter = new EventAdapterMiniSettings(analysisEventOneDay(eventListResult,fileSelected));

                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    calendarEventsList.setAdapter(eventAdapter);
                                                }
                                            });


                                        }
                                        else {
                                            // On failure the event list keeps what it showed
                                            // before.
                                            Log.v("test","One day events KO");
                                            if (progress!= null) progress.cancel();

                                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                            builder.setMessage( R.string.error_conexion ).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            errorDialog = builder.create();
                                            errorDialog.show();
                                        }
                                        EstloopInfo = K_EST_SETTINGS_WAITING;	// View general events
                                    }
                                    return;
                                }

                                // HANDLE DELETE ALL EVENTS
                                if(EstloopInfo ==	710)	{
                                    // State 710 confirms first; OK clears the old result, sends
                                    // the delete and moves to 711.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                    builder.setMessage(R.string.deleteAllEvents).setCancelable(true);
                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();

                                            // Cleared before the request so 711 waits for this
                                            // delete's result.
                                            xml.clearResultDeleteAllEvents();  // --> Clear before request
                                            xml.deleteEventsSettingsFromGGG();
                                            progress.setTitle(getString(R.string.app_name));
                                            progress.setMessage(getString(R.string.conn_text_title_connecting));
                                            progress.setCancelable(false);
                                            progress.show();
                                            // Set by the dialog button, after the -1 below.
                                            EstloopInfo = 711;
                                        }
                                    });

                                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                                    errorDialog = builder.create();
                                    errorDialog.show();
                                    // Idles while the dialog is open; cancel leaves it idle.
                                    EstloopInfo = K_EST_SETTINGS_WAITING;
                                    return;
                                }

                                // Waiting delete all events
                                if(EstloopInfo == 711) {
                                    // State 711 polls the delete result until it leaves 0.
                                    if( xml.getResultDeleteAllEvents()  != 0)	{
                                        if(xml.getResultDeleteAllEvents()  == 1) {

                                            if (progress!= null) progress.cancel();

                                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                            builder.setMessage( R.string.done ).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    // Removes the selection, state and day marks of the
                                                    // events now gone.
                                                    calendarView.clearSelection();
                                                    calendarView.newState();
                                                    calendarView.removeDecorators();
                                                    // action is still the events one, so state 1 reloads
                                                    // the file list.
                                                    EstloopInfo = 1;  // --> Reload the events
                                                }
                                            });

                                            errorDialog = builder.create();
                                            errorDialog.show();
                                        }
                                        else {
                                            Log.v("test","One day events KO");
                                            if (progress!= null) progress.cancel();

                                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                            builder.setMessage( R.string.error_conexion ).setCancelable(true);
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            errorDialog = builder.create();
                                            errorDialog.show();
                                        }
                                        // Idles until the user closes the result dialog.
                                        EstloopInfo = K_EST_SETTINGS_WAITING;	// View general events
                                    }
                                    return;
                                }

                                // State 800 requests the details of userSelected by name and moves
                                // to 801.
                                if(EstloopInfo == 800) {
                                    progress.setTitle(getString(R.string.app_name));
                                    progress.setMessage(getString(R.string.connecting_to)+" "+currentName);
                                    progress.setCancelable(false);
                                    progress.show();
                                    // Works the same for the admin, a row pick and a self-edit,
                                    // since all three set userSelected's name.
                                    xml.getSettingsMiniInfoUsersFromGGG(userSelected.getName());   // --> Pedir la informacion al server
                                    // The reply is polled in 801.
                                    EstloopInfo = 801;
                                    return;
                                }

                                // State 801 resets the password part of the form on every tick,
                                // then acts only when the user-info flag is 1 or -1; with 0 it
                                // stays in 801 and checks again next tick.
                                if(EstloopInfo == 801) {
                                    changePassword.setChecked(false); // Open status
                                    changePassword.setVisibility(View.VISIBLE);
                                    setHiddenPassEditUser(true);

                                    // The login is shown read-only while editing.
                                    loginEdit.setEnabled(false);
                                    loginEdit.setClickable(false);
                                    loginEdit.setFocusable(false);
                                    loginEdit.setFocusableInTouchMode(false);

                                    // Hints switch to the new-password texts for editing.
                                    textPassEdit.setHint(getString(R.string.new_pass));
                                    textPass2Edit.setHint(getString(R.string.new_pass2));

                                    passwordEdit.setText("");
                                    password2Edit.setText("");

                                    // 1 fills the form and shows it.
                                    if(xml.getRequestInfoUser() == 1) {
                                        // Titles and texts differ for the admin account and for
                                        // other users.
                                        if(userSelected.getName().toLowerCase().equals("admin")) {
                                            titleEditAdminUser.setText(R.string.title_edit_admin);
                                            updateUsersButton.setText(R.string.update);
                                            adminPassTxt.setText(R.string.preChangePass);
                                            changePassword.setText(R.string.changePass);
                                        }
                                        else {
                                            titleEditAdminUser.setText(R.string.title_edit_user);
                                            updateUsersButton.setText(R.string.update);
                                            adminPassTxt.setText(R.string.preChangePassUser);
                                            changePassword.setText(R.string.changePassUser);
                                        }

                                        // Progress closes once the data is here.
                                        progress.dismiss();
                                        // Kept for state 500, which reads login and apicode from
                                        // it.
                                        infoUserReceived = xml.getInfoUser();
                                        // Cleared so a later request starts from a fresh result.
                                        xml.clearInfoUser();

                                        // Missing fields leave these placeholder texts in the
                                        // form.
                                        String userEmail = "error_em";
                                        try { userEmail = infoUserReceived.getJSONObject("response").getJSONObject("user").getString("email"); } catch (Exception e) {}

                                        String userLogin = "error_lg";
                                        try { userLogin = infoUserReceived.getJSONObject("response").getJSONObject("user").getString("login"); } catch (Exception e) {}

                                        // "NO-PIN" selects the option without code, hides the PIN
                                        // field, shows the red warning and leaves the PIN empty;
                                        // any other value is shown as the PIN with the code
                                        // option.
                                        String pin = "1234";
                                        try {
                                            // A missing pin throws to the catch, which shows the
                                            // code option with the default PIN.
                                            if(infoUserReceived.getJSONObject("response").getJSONObject("user").getString("pin").equals("NO-PIN")) {
                                                googleHomePinChooseUser.setText(getResources().getString(R.string.without_code));
                                            }
                                            else {
                                                googleHomePinChooseUser.setText(getResources().getString(R.string.with_code));
                                            }
                                            pin = infoUserReceived.getJSONObject("response").getJSONObject("user").getString("pin");
                                            // The value decides the legend, its colour and whether
                                            // the PIN field is shown.
                                            if(pin.equals("NO-PIN")) {
                                                googleHomePinChooseUser.setText(getResources().getString(R.string.without_code));
                                                warningGoogleHomeCodeTextView.setText(R.string.warning_no_pin_google_home);
                                                warningGoogleHomeCodeTextView.setVisibility(View.VISIBLE);
                                                warningGoogleHomeCodeTextView.setTextColor(Color.RED);
                                                pinTextInputLayoutUser.setVisibility(View.GONE);
                                                // Empty so the hidden field holds no PIN.
                                                pin = "";
                                            }
                                            else {

                                                googleHomePinChooseUser.setText(getResources().getString(R.string.with_code));
                                                warningGoogleHomeCodeTextView.setText(R.string.legend_setup2);
                                                warningGoogleHomeCodeTextView.setTextColor(Color.BLACK);
                                                warningGoogleHomeCodeTextView.setVisibility(View.VISIBLE);
                                                pinTextInputLayoutUser.setVisibility(View.VISIBLE);
                                            }
                                        } catch (Exception e) {
                                            // Fallback when the pin field is missing: code option
                                            // and default PIN "1234" in the field.
                                            googleHomePinChooseUser.setText(getResources().getString(R.string.with_code));
                                            warningGoogleHomeCodeTextView.setText(R.string.legend_setup2);
                                            warningGoogleHomeCodeTextView.setTextColor(Color.BLACK);
                                            warningGoogleHomeCodeTextView.setVisibility(View.VISIBLE);
                                            pinTextInputLayoutUser.setVisibility(View.VISIBLE);
                                            // Default PIN
                                            pin = "1234";
                                        }

                                        // Read but not used by the form; state 500 picks the
                                        // language from the phone locale.
                                        String lang2use = "en";
                                        try { lang2use = infoUserReceived.getJSONObject("response").getJSONObject("user").getString("lang"); } catch (Exception e) {}

                                        String apicodeuser = "";
                                        try { apicodeuser = infoUserReceived.getJSONObject("response").getJSONObject("user").getString("apicode"); } catch (Exception e) {}

                                        // The login field feeds the admin and self checks used by
                                        // setHiddenPassEditUser and state 500.
                                        loginEdit.setText(userLogin);
                                        emailEdit.setText(userEmail);
                                        googleHomeEdit.setText(pin);

                                        // The single-user form replaces the menu and the list.
                                        menuScroll.setVisibility(View.GONE);
                                        menuIsHide = true;;
                                        alertsContentLayout.setVisibility(View.GONE);
                                        usersContentLayout.setVisibility(View.VISIBLE);
                                        doorsContentLayout.setVisibility(View.GONE);
                                        deviceContentLayout.setVisibility(View.GONE);
                                        wifiContentLayout.setVisibility(View.GONE);
                                        eventsContentLayout.setVisibility(View.GONE);
                                        mainUsersContentLayout.setVisibility(View.GONE);
                                        // Waits for the update button.
                                        EstloopInfo = K_EST_SETTINGS_WAITING;
                                    }
                                    // -1 shows the connection error and resets; values other than
                                    // 1 and -1 leave the state at 801.
                                    if(xml.getRequestInfoUser() == -1) {
                                        progress.dismiss();
                                        xml.clearInfoUser();
                                        Log.v("test","Get Info ERROR...");
                                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                        builder.setMessage(R.string.error_conexion).setCancelable(true);
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                        errorDialog = builder.create();
                                        errorDialog.show();
                                        // Back to 0 and the menu view.
                                        EstloopInfo = K_EST_SETTINGS_INI;
                                    }
                                    // Returns for every flag value.
                                    return;
                                }



                            }
                            catch(Exception e){
                                // Any exception ends only this tick; the state is unchanged, so
                                // the same step runs again 500 ms later.
                                Log.v("test","--------------------------------");
                                Log.v("test","ERR Settings Activity: " + e.toString());
                                Log.v("test","--------------------------------");
                            }
                        }
                    });
                    // Sleeping after posting sets the pace: one state step about every 500 ms,
                    // plus the time the UI thread needs to run it.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // closeAll interrupts the sleep; exit is already true then, so the loop ends
                    // at its next check.
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Marks calendar days that have a listed event file: every day in the set gets a dot of radius
     * 5, bold text and the given colour.
     */
    public class EventDecorator implements DayViewDecorator {

        /**
         * One colour for the dot and the text.
         */
        private final int color;
        /**
         * Lookup set of the days to mark.
         */
        private final HashSet<CalendarDay> dates;

        /**
         * The days are copied into the set once; later changes to the passed collection do not
         * reach it.
         */
        public EventDecorator(int color, Collection<CalendarDay> dates) {
            this.color = color;
            // A HashSet makes shouldDecorate a hash lookup per visible day, relying on CalendarDay
            // equality.
            this.dates = new HashSet<>(dates);
        }

        /**
         * Called by the calendar for each day it lays out; true only for days in the set.
         */
        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return dates.contains(day);
        }

        /**
         * Spans added to each marked day.
         */
        @Override
        public void decorate(DayViewFacade view) {
            // Bold text for marked days.
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            // Dot of radius 5 under the day in the same colour.
            view.addSpan(new DotSpan(5, color));

            view.addSpan(boldSpan);

            // The day number itself takes the colour too.
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
            view.addSpan(foregroundColorSpan);
        }
    }





    /**
     * True when the settings login held by xml is admin and the form's login field is admin, both
     * compared ignoring case; state 500 then requires the current password.
     */
    private boolean adminWantsToWriteAdmin() {
        if( 		xml.getSettingsMiniLogin().toLowerCase().equals("admin") &&
                (loginEdit.getText().toString().toLowerCase().equals("admin")) ) {
            return(true);
        }
        return(false);
    }

    /**
     * True when the form's login equals the login xml connects with, ignoring case; an empty field
     * matches only an empty current login.
     */
    private boolean userWantsToWriteHimself() {
        String curr = xml.getCurrentLogin().toLowerCase();
        String wanttowrite = loginEdit.getText().toString().toLowerCase();
        if( curr.equals(wanttowrite) )
            return(true);
        else
            return(false);
    }

    /**
     * True when the settings login is admin and the form shows a non-empty login other than admin;
     * only the new-password fields are shown then.
     */
    private boolean adminWantsToWriteUser() {
        if( 	(xml.getSettingsMiniLogin().toLowerCase().equals("admin")) &&
                (!loginEdit.getText().toString().toLowerCase().equals("admin")) &&
                (loginEdit.getText().toString().length() > 0) )
            return(true);
        else
            return(false);
    }

    /**
     * Maps the write result flag to a message: -51 and -52 have their own texts, and every other
     * value falls back to the connection error.
     */
    private String handleErrors(int error) {

        // Only these two values get specific messages.
        if(error == -51) {
            return(getResources().getString(R.string.error51));
        }

        if(error == -52) {
            return(getResources().getString(R.string.error52));
        }
        // Default for any other failure value.
        return(getResources().getString(R.string.error_conexion));
    }

    /**
     * false shows the fields for the case at hand: current and new passwords for own or
     * admin-on-admin edits, only new passwords for an admin editing another user; when neither
     * applies, visibility stays as it was. true hides all six views.
     */
    private void setHiddenPassEditUser(boolean conditionHidden) {
        if(!conditionHidden) {

            // The current password is asked only when the account edited is the one logged in or
            // the admin itself.
            if( adminWantsToWriteAdmin() || userWantsToWriteHimself() ) {
                passwordEdit.setVisibility(View.VISIBLE);
                password2Edit.setVisibility(View.VISIBLE);
                textPassEdit.setVisibility(View.VISIBLE);
                textPass2Edit.setVisibility(View.VISIBLE);
                currentPassEdit.setVisibility(View.VISIBLE);
                textCurrentpassEdit.setVisibility(View.VISIBLE);
                return;
            }


            // An admin editing someone else sets a password without knowing the old one.
            if(adminWantsToWriteUser()) {
                passwordEdit.setVisibility(View.VISIBLE);
                password2Edit.setVisibility(View.VISIBLE);
                textPassEdit.setVisibility(View.VISIBLE);
                textPass2Edit.setVisibility(View.VISIBLE);

                currentPassEdit.setVisibility(View.GONE);
                textCurrentpassEdit.setVisibility(View.GONE);
                return;
            }
        }
        else {
            // Hiding all six keeps the form to login, email and PIN.
            passwordEdit.setVisibility(View.GONE);
            password2Edit.setVisibility(View.GONE);
            textPassEdit.setVisibility(View.GONE);
            textPass2Edit.setVisibility(View.GONE);
            currentPassEdit.setVisibility(View.GONE);
            textCurrentpassEdit.setVisibility(View.GONE);
        }

    }

    /**
     * Inserts ch before index position, e.g. "123456" with ':' at 2 gives "12:3456"; position must
     * be 0 to str.length().
     */
    public String addChar(String str, char ch, int position) {
        return str.substring(0, position) + ch + str.substring(position);
    }

    /**
     * Turns the one-day response into list rows: a yyyy-MM-dd header, then one "HH:mm:ss   text"
     * row per event that falls on fileSelected after the shift to the user's zone, newest first,
     * or the no-data row when none does. Keys are timestamps and each value's "t" holds a text
     * with placeholder tokens.
     */
    private ArrayList<String> analysisEventOneDay(JSONObject eventListResult, String fileSelected) {

        // Keys are collected first, then handled one by one.
        Iterator<String> componentReferencesEvents = eventListResult.keys();
        ArrayList<String> timeStamps  = new ArrayList<String>();
        ArrayList<Event> eventListItems =  new ArrayList<Event>();
        timeStamps.clear();
        while ( componentReferencesEvents.hasNext()) {
            String dataAllJson = componentReferencesEvents.next();
            timeStamps.add(dataAllJson);
        }
        // One Event per key, whatever its date; the day filter comes after sorting.
        for (int i = 0; i < timeStamps.size(); i++) {
            // Get time stamp with time zone
            String timeStampMs = timeStamps.get(i);
            // Drops the last three characters, e.g. a 17-character key leaves the 14-character
            // yyyyMMddHHmmss form.
            String timeStamp = timeStampMs.substring(0, timeStampMs.length() - 3);

            // A zone ID unknown to the runtime gives GMT from TimeZone.getTimeZone.
            TimeZone timeZoneUser = TimeZone.getTimeZone(timeZone);
            // Shifted to the user's zone so the day test below compares local dates.
            String timeStampONLYDATE = convertUTCtoTimeZoneThisDate(timeStamp, timeZoneUser);

            // Resolve events
            String currentLanguageTemp  = Locale.getDefault().getLanguage().toString().toLowerCase();
            // The locale is read for each event; de, en, es, fr and it are kept, anything else is
            // treated as en.
            String currentLanguage = K_LANG_EN;
            if (currentLanguageTemp.equals(K_LANG_DE)) {
                currentLanguage = K_LANG_DE;
            }
            else {
                if (currentLanguageTemp.equals(K_LANG_EN)) {
                    currentLanguage = K_LANG_EN;
                }
                else {
                    if (currentLanguageTemp.equals(K_LANG_ES)) {
                        currentLanguage = K_LANG_ES;
                    }
                    else {
                        if (currentLanguageTemp.equals(K_LANG_FR)) {
                            currentLanguage = K_LANG_FR;
                        }
                        else{
                            if (currentLanguageTemp.equals(K_LANG_IT)) {
                                currentLanguage = K_LANG_IT;
                            }
                        }
                    }
                }
            }


            // Default text, kept when "t" is missing or the value is not an object.
            String event = "Error in Event";
            try {
                // Each token is replaced with the phrase for the language; text outside the tokens
                // is kept as sent.
                event  = eventListResult.getJSONObject(timeStamps.get(i)).getString("t");

                // One language block runs per event; English is the final fallback.
                if(currentLanguage.equals(K_LANG_DE)) {
                    event = event.replace("__S__","Das ObteBex Light-Gerät hat gestartet");
                    event = event.replace("__D_O__","Tor öffnen");
                    event = event.replace("__D_C__","Tor schließen");
                    event = event.replace("__DO__","tor ist offen");
                    event = event.replace("__DC__","tor ist geschlossen");
                    event = event.replace("__BY__","durch");
                }
                else {
                    if(currentLanguage.equals(K_LANG_ES)) {
                        event = event.replace("__S__","El dispositivo ObteBex Light se ha iniciado");
                        event = event.replace("__D_O__","Abriendo puerta");
                        event = event.replace("__D_C__","Cerrando puerta");
                        event = event.replace("__DO__","puerta abierta");
                        event = event.replace("__DC__","puerta cerrada");
                        event = event.replace("__BY__","por");
                    }
                    else {
                        if(currentLanguage.equals(K_LANG_FR)) {
                            event = event.replace("__S__","L’appareil ObteBex Light a démarré");
                            event = event.replace("__D_O__","Porte s’ouvre");
                            event = event.replace("__D_C__","Porte se ferme");
                            event = event.replace("__DO__","la porte est ouverte");
                            event = event.replace("__DC__","la porte est fermée");
                            event = event.replace("__BY__","par");
                        }
                        else {
                            if(currentLanguage.equals(K_LANG_IT)) {
                                event = event.replace("__S__","Il dispositivo ObteBex Light è stato avviato");
                                event = event.replace("__D_O__","Aprendo porta");
                                event = event.replace("__D_C__","Chiudendo porta");
                                event = event.replace("__DO__","a porta è aperta");
                                event = event.replace("__DC__","la porta è chiusa");
                                event = event.replace("__BY__","da");
                            }
                            else {
                                event = event.replace("__S__","The ObteBex Light device has started");
                                event = event.replace("__D_O__","Opening door");
                                event = event.replace("__D_C__","Closing door");
                                event = event.replace("__DO__","door is open");
                                event = event.replace("__DC__","door is closed");
                                event = event.replace("__BY__","by");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while reading or replacing shows the error text for that event.
                event = "Error in Event";
            }

            // The converted stamp becomes the event's date field, used for sorting and the day
            // test.
            Event eventItem = new Event();
            eventItem.setName(event);
            eventItem.setFecha(timeStampONLYDATE);
            eventListItems.add(eventItem);
        }

        // Time to sort
        Collections.sort(eventListItems, new Comparator<Event>() {
            // Comparator for newest first.
            @Override
            public int compare(Event event1, Event event2) {
                // Descending string order; for equal-length yyyyMMddHHmmss texts that is newest
                // first.
                return event2.getFecha().compareToIgnoreCase(event1.getFecha());
            }
        });
        // fileSelected is the requested yyyyMMdd day.
        String dateParsed = fileSelected;
        // yyyyMMdd becomes yyyy-MM-dd by inserting at 4 and then at 7, the second index counting
        // the first dash.
        String dateToShowParsed = addChar(dateParsed, '-', 4);
        dateToShowParsed =  addChar(dateToShowParsed, '-', 7);
        ArrayList<String> sortedArray  = new ArrayList<String>();
        // The header is always the first row.
        sortedArray.add(dateToShowParsed);

        // Goes through the sorted events, so the rows keep newest-first order.
        for(int i=0;i<eventListItems.size();i++) {
            String timeStampTemp = eventListItems.get(i).getFecha();
            Date date = null;
            // Only 14-character stamps are used; a key of another length is skipped.
            if(timeStampTemp.length()==14) {
                // HHmmss becomes HH:mm:ss, e.g. "093015" gives "09:30:15".
                String hhCurrent = timeStampTemp.substring(8);
                hhCurrent = addChar(hhCurrent, ':', 2);
                hhCurrent = addChar(hhCurrent, ':', 5);

                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                try {

                    // Parsing the requested day gives the year, month and day to compare with.
                    date = format.parse(dateParsed);
                    String dateStringTest = format.format(date);


                    Calendar c = new GregorianCalendar();
                    c.setTime(date);
                    // Both dates go through Calendar in the same default zone, so the fields
                    // compare as written.
                    int dayRequested = c.get(Calendar.DAY_OF_MONTH);
                    int monthRequested = c.get(Calendar.MONTH); //Note: zero based!
                    int yearRequested = c.get(Calendar.YEAR);


                    // The shifted stamp is parsed with the full pattern.
                    SimpleDateFormat formatAll = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date dateAll = formatAll.parse(timeStampTemp);

                    Calendar cAll = new GregorianCalendar();
                    cAll.setTime(dateAll);
                    int dayCurrent = cAll.get(Calendar.DAY_OF_MONTH);
                    int monthCurrent= cAll.get(Calendar.MONTH); //Note: zero based!
                    int yearCurrent= cAll.get(Calendar.YEAR);

                    // Events the zone shift moved onto a neighbouring day are left out, and ones
                    // from the neighbouring day file that land on this day are kept.
                    if( (dayRequested == dayCurrent) && (monthRequested == monthCurrent) && (yearRequested == yearCurrent) ) {
                        String eventName = hhCurrent + "   " + eventListItems.get(i).getName();
                        sortedArray.add(eventName);
                    }
                } catch (Exception e) {}
            }
        }
        // Only the header row means no event matched, so the no-data row is added.
        if(sortedArray.size() == 1) {
            sortedArray.add(getString(R.string.NO_DATA));
        }

        return(sortedArray);
    }

    /**
     * Shifts a yyyyMMddHHmmss text by the zone's offset from GMT at the current instant. Parse and
     * format use the same default zone, so only the offset moves the text, e.g. 23:00:00 with a +2
     * h offset becomes 01:00:00 on the next day.
     */
    private String convertUTCtoTimeZoneThisDate(String gmtTime, TimeZone destinationTimeZone) {

        try {
            // Time Zone Calculate time difference with the GMT
            long milliseconds = System.currentTimeMillis();
            // Offset in milliseconds; the GMT offset is 0, so this is the zone's own offset at
            // this moment.
            int	offset = destinationTimeZone.getOffset( milliseconds ) - TimeZone.getTimeZone("GMT").getOffset( milliseconds );
            String timeUTCStirng = offset/(1000*60*60) + " hours";

            // Destination format
            String format = "yyyyMMddHHmmss";
            // Same pattern for parse and format, so the output has the input's form.
            SimpleDateFormat dateFormatUTC = new SimpleDateFormat(format);

            // A text that does not match the pattern throws to the catch.
            Date date = dateFormatUTC.parse(gmtTime);

            // The same offset is used for every timestamp, whatever its own date.
            date.setTime(date.getTime() + offset);
            return(dateFormatUTC.format(date));

        } catch (Exception exeption) {
            exeption.printStackTrace();
            // Unparseable input comes back unchanged, and analysisEventOneDay then skips it unless
            // it has 14 characters.
            return(gmtTime);
        }
    }

    /**
     * Hides the soft keyboard of the activity's window and clears focus from the view used for the
     * token.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();

        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            // A fresh view has no window token; the call below then has no window to act on.
            view = new View(activity);
        }

        // Flag 0 hides the keyboard whether it was opened by the user or by the system.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // Removes the cursor from the field that had it.
        view.clearFocus();
    }

    /**
     * Replaces the current dialog with the firmware-too-old message.
     */
    private void popUpNeedToUpdateFirmware() {
        // Dismissed first so only one dialog is open.
        if(errorDialog!=null) errorDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setMessage( R.string.firmwareold ).setCancelable(true);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

            }
        });
        errorDialog = builder.create();
        errorDialog.show();
    }


    /**
     * Steps back one level: from the add or edit user form to a reloaded users list, from any
     * section to the menu with state 0, and from the menu out of the activity after closeAll.
     */
    @Override
    public void onBackPressed() {
        // The keyboard is hidden on every back step.
        hideKeyboard(this);

        // Add mode becomes edit mode so the check below returns to the list.
        if(subaction.equals(K_ADDUSER)) {
            subaction = K_MAINEDITUSER;
        }

        // Close user dialog
        if(action.equals(K_GETINFOUSERS) && subaction.equals(K_MAINEDITUSER) ) {
            // From the single-user form, the list is shown and every other layout hidden.
            deviceContentLayout.setVisibility(View.GONE);
            alertsContentLayout.setVisibility(View.GONE);
            doorsContentLayout.setVisibility(View.GONE);
            wifiContentLayout.setVisibility(View.GONE);
            usersContentLayout.setVisibility(View.GONE);
            eventsContentLayout.setVisibility(View.GONE);
            mainUsersContentLayout.setVisibility(View.VISIBLE);
            menuScroll.setVisibility(View.GONE);
            menuIsHide = true;
            // State 1 reloads the users list, so changes or deletions appear.
            EstloopInfo = 1;
            // Cleared so a second back press goes to the menu.
            subaction ="";
            return;
        }


        // Any other section returns to the menu and resets through state 0.
        if(menuIsHide) {
            deviceContentLayout.setVisibility(View.GONE);
            alertsContentLayout.setVisibility(View.GONE);
            doorsContentLayout.setVisibility(View.GONE);
            wifiContentLayout.setVisibility(View.GONE);
            usersContentLayout.setVisibility(View.GONE);
            eventsContentLayout.setVisibility(View.GONE);
            mainUsersContentLayout.setVisibility(View.GONE);
            menuScroll.setVisibility(View.VISIBLE);
            menuIsHide = false;
            // State 0 clears the forms on the next tick.
            EstloopInfo = K_EST_SETTINGS_INI;
            return;
        }

        // closeAll ends the loop and the link before the activity finishes.
        closeAll();
        super.onBackPressed();
    }

    /**
     * Handles clicks of the views registered with this. Menu rows set action and state 1, buttons
     * set the state of their step. Some branches return at once and the others fall through the
     * remaining checks, which match no other view.
     */
    @Override
    public void onClick(View v) {

        // Labels for the PIN option picker, read each click so they follow the current locale.
        String WithCODE = getString(R.string.with_code);
        String WithoutCode = getString(R.string.without_code);
        String[] itemsGoogleHOme = {WithCODE,WithoutCode};

        // Only explains the mode option; no state changes.
        if(v == imageInfoAlexa) {
            if(errorDialog!=null) errorDialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setMessage( R.string.alexa_warning ).setCancelable(true);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            errorDialog = builder.create();
            errorDialog.show();
        }


        // Each menu row picks the action that states 1 to 10 load and show.
        if(v == deviceLayout) {
            EstloopInfo = 1;
            action = K_GETINFO;
            return;
        }

        if(v == wifiLayout) {
            EstloopInfo = 1;
            action = K_GETWIFISCAN;
            return;
        }

        if(v == doorsLayout) {
            EstloopInfo = 1;
            action = K_GETDOORS;
            return;
        }

        if(v == alertsLayout) {
            EstloopInfo = 1;
            action = K_GETINFOALERTS;
            return;
        }

        if(v == eventsLayout) {
            EstloopInfo = 1;
            action = K_GETINFOEVENTS;
            return;
        }

        // closeAll sets menuIsHide false, so unless the users-form check in onBackPressed applies,
        // back then leaves the activity.
        if(v == logoutLayout ) {
            closeAll();
            onBackPressed();
            return;
        }

        // The users row depends on who is logged in.
        if(v == usersLayout ) {

            // The admin gets the users list; any other login jumps to state 800 to edit its own
            // account, with the login lowercased.
            if(currentLogin.toLowerCase().equals("admin") ) {
                EstloopInfo = 1;
                action = K_GETINFOUSERS;
            }
            else {
                Log.v("test","EDIT USER HIMSELF!!!");
                action = K_GETINFOUSERS;
                userSelected.setAction("edit");
                userSelected.setName(currentLogin.toLowerCase());
                userSelected.setType(UsersItem.UNLIMITED);
                EstloopInfo = 800;
            }
            return;
        }

        // The same button serves add and edit.
        if(v == updateUsersButton) {
            // K_ADDUSER sends the form to the create check in 950, otherwise to the edit check in
            // 500.
            if(subaction.equals(K_ADDUSER) ) {
                EstloopInfo = 950;
            }
            else {
                EstloopInfo = 500;
            }
        }

        // Pickers write the chosen label into the field and its index as the tag.
        if(v == doorsModeEdit) {
            showmyDialog(doorsMode,doorsModeEdit,getString(R.string.SELECT_OPTION));
        }

        if(v == alexaModeEdit) {
            showmyDialog(alexaMode,alexaModeEdit,getString(R.string.SELECT_OPTION));
        }

        // Scan starts state 200.
        if(v == wifiButton) {
            EstloopInfo = 200;
        }

        // Saving the picked network starts state 210.
        if(v == updateWifiButton) {
            EstloopInfo = 210;
        }

        // Saving the doors form starts state 300.
        if(v == updateDoorsButton) {
            EstloopInfo = 300;
        }
        // Saving the device form starts state 100.
        if(v == updateDeviceButton) {
            EstloopInfo = 100;
            return;
        }


        // Tapping the doors form background only hides the keyboard.
        if(v == doorsContentLayout) {
            hideKeyboard(this);
        }

        // PIN option picker for the users form.
        if(v == googleHomePinChooseUser) {
            showDialog(itemsGoogleHOme,googleHomePinChooseUser,getString(R.string.SELECT_OPTION));
        }

    }

    /**
     * PIN option picker: besides writing the choice into editT, it shows the black legend and the
     * PIN field for the code option, or the red warning and hides the field for the option without
     * code.
     */
    private void showDialog(final String[] items, EditText editT, String sDialogTitle) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(sDialogTitle);
        adb.setItems(items, (dialog, which) -> {
            // The choice is known by comparing with the localized labels.
            if(items[which].equals(getResources().getString(R.string.with_code))) {
                warningGoogleHomeCodeTextView.setText(R.string.legend_setup2);
                warningGoogleHomeCodeTextView.setTextColor(Color.BLACK);
                warningGoogleHomeCodeTextView.setVisibility(View.VISIBLE);
                pinTextInputLayoutUser.setVisibility(View.VISIBLE);
                // The code option clears both stored PIN values.
                pinToShow = "";
                pinToSave = "";
            }
            else {
                // The option without code stores "NO-PIN" to save.
                if(items[which].equals(getResources().getString(R.string.without_code))) {
                    warningGoogleHomeCodeTextView.setText(R.string.warning_no_pin_google_home);
                    warningGoogleHomeCodeTextView.setVisibility(View.VISIBLE);
                    warningGoogleHomeCodeTextView.setTextColor(Color.RED);
                    pinTextInputLayoutUser.setVisibility(View.GONE);
                    pinToShow = "";
                    pinToSave = "NO-PIN";
                }
            }
            // The text written here is what states 500 and 950 compare with the code label.
            editT.setText(items[which]);
            editT.setTag(which);
        });
        adb.show();
    }

    /**
     * Plain picker: writes items[which] into editT and which as its tag.
     */
    private void showmyDialog(final String[] items, EditText editT, String sDialogTitle) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(sDialogTitle);
        adb.setItems(items, (dialog, which) -> {
            editT.setText(items[which]);
            editT.setTag(which);
        });
        adb.show();
    }


    /**
     * Shows a cancelable progress for one second, then hides the menu and shows the layout for
     * selectedItem 1, 3, 4, 5 or 6; other values leave the section layouts as they are.
     */
    private void showLoading(int selectedItem) {
        // Create a ProgressDialog instance
        ProgressDialog dialog = new ProgressDialog(this);

        // Set the title, message, and other properties
        dialog.setTitle(getString(R.string.app_name));
        dialog.setMessage(getString(R.string.connecting_to) + " "+currentName);
        dialog.setCancelable(true);

        // Show the ProgressDialog
        dialog.show();

        // Delay in milliseconds before the swap.
        int delay = 1000; // 1 second delay

        // Create a Handler to dismiss the ProgressDialog after the delay
        Handler handler = new Handler();
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the UI thread.
        handler.postDelayed(() -> {
            // Dismiss the ProgressDialog
            dialog.dismiss();
            // The menu is hidden for any selectedItem, and menuIsHide lets back return to it.
            menuScroll.setVisibility(View.GONE);
            menuIsHide = true;

            // Each case shows one layout and hides the other five it lists.
            switch (selectedItem) {
                case 1:
                    deviceContentLayout.setVisibility(View.VISIBLE);
                    wifiContentLayout.setVisibility(View.GONE);
                    mainUsersContentLayout.setVisibility(View.GONE);
                    alertsContentLayout.setVisibility(View.GONE);
                    doorsContentLayout.setVisibility(View.GONE);
                    usersContentLayout.setVisibility(View.GONE);
                    break;
                case 3:
                    wifiContentLayout.setVisibility(View.VISIBLE);
                    deviceContentLayout.setVisibility(View.GONE);
                    mainUsersContentLayout.setVisibility(View.GONE);
                    alertsContentLayout.setVisibility(View.GONE);
                    doorsContentLayout.setVisibility(View.GONE);
                    usersContentLayout.setVisibility(View.GONE);
                    break;
                case 4:
                    doorsContentLayout.setVisibility(View.VISIBLE);
                    alertsContentLayout.setVisibility(View.GONE);
                    deviceContentLayout.setVisibility(View.GONE);
                    wifiContentLayout.setVisibility(View.GONE);
                    mainUsersContentLayout.setVisibility(View.GONE);
                    usersContentLayout.setVisibility(View.GONE);
                    break;
                case 5:
                    alertsContentLayout.setVisibility(View.VISIBLE);
                    doorsContentLayout.setVisibility(View.GONE);
                    deviceContentLayout.setVisibility(View.GONE);
                    wifiContentLayout.setVisibility(View.GONE);
                    mainUsersContentLayout.setVisibility(View.GONE);
                    usersContentLayout.setVisibility(View.GONE);
                    break;
                case 6:
                    usersContentLayout.setVisibility(View.VISIBLE);
                    alertsContentLayout.setVisibility(View.GONE);
                    doorsContentLayout.setVisibility(View.GONE);
                    deviceContentLayout.setVisibility(View.GONE);
                    wifiContentLayout.setVisibility(View.GONE);
                    mainUsersContentLayout.setVisibility(View.GONE);
                    break;
            }
        }, delay);
    }



    /**
     * Stops the loop and the device link and resets the screen to the menu in state 0. It can run
     * more than once: the null checks skip the thread and xml when they are already gone.
     */
    private void closeAll() {
        Log.v("test","Calling CLOSE ALL");
        // Set before the interrupt so the thread sees exit once its sleep is cut short.
        exit = true;
        try {
            // Nulling the handle lets onResume start a new thread.
            if (loopInfo != null) {
                loopInfo.interrupt();
                loopInfo = null;
            }
        } catch (Exception e) {
        }

        // reset and stopXML run before the null, so later lifecycle calls skip this block;
        // onResume makes a new XML object.
        if (xml != null) {
            Log.v("test", "reset D");
            xml.reset();
            xml.stopXML();
            xml = null;
        }

        // Closes whatever dialog or progress is open so none outlives the screen.
        if(errorDialog!=null) errorDialog.dismiss();
        if(progress!=null) progress.dismiss();

        // The listed section layouts are hidden and the menu shown.
        deviceContentLayout.setVisibility(View.GONE);
        alertsContentLayout.setVisibility(View.GONE);
        doorsContentLayout.setVisibility(View.GONE);
        wifiContentLayout.setVisibility(View.GONE);
        mainUsersContentLayout.setVisibility(View.GONE);
        usersContentLayout.setVisibility(View.GONE);
        menuScroll.setVisibility(View.VISIBLE);
        menuIsHide = false;
        // Back to 0, but the loop is stopped, so the reset step runs only after onResume starts a
        // new loop.
        EstloopInfo = K_EST_SETTINGS_INI;
        enableConditionsRA = false;
    }

    /**
     * Returns the text unchanged.
     */
    private String convertDateToShow(String dateParsed) {
        return(dateParsed);
    }

    /**
     * Required by AnimationListener; this screen does nothing when an animation loop completes.
     */
    @Override
    public void onAnimationCompleted(int loopNumber) {
        // Called after the animation completes
    }
}
