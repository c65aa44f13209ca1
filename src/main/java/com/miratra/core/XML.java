/*
 * Serves as the app's client for the gate controller: each public request method sets its status
 * field to 0, then calls get or send with a failure action and an Answer, and returns at once.
 * send builds the query from the current address, login, password and language, queues it on the
 * shared OkHttpClient, and runs the Answer on OkHttp's callback thread only if reset() has not run
 * since the request was sent. XML answers go through xml, text, error and readInfo into the doors
 * array; JSON answers go through json, code and object into fields that callers poll. The address
 * and login setters must run before a request, because send reads them when the request is built.
 */
package com.miratra.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's HTTP client for the gate controller. Every request is a void trigger that returns at
 * once and runs on OkHttp's threads. Callers poll its status (0 pending, 1 or above OK, anything
 * else failed) and then read the data, which is always stored before the status changes.
 * Requests go to address + "/index.php?origen=APP&op=...&loginAPP=...&passAPP=...&lang=...".
 * The device status, doors, events, activation, firmware and push answer in XML, and the Mini
 * settings answer in JSON, both with a "response" root.
 */
public class XML {

    /**
     * The shared instance; createXML replaces it whenever the application context differs.
     */
    private static XML SXML = null;

    /**
     * Request timeout in milliseconds. It is also the limit of the connection watchdog.
     */
    private static final int K_TIMEOUT_REQUEST = 10000;

    /**
     * Form fields of each write, in the order of sendWriteSettingsMini's p1..p14. Model "4" sends
     * "write-config" with the shorter layout of the second row.
     */
    private static final String[][] WRITE_FIELDS = {
            {"write-config-matter", "name", "terms", "password", "email", "lang"},
            {"write-config 4", "name", "ssid", "wifipass", "terms", "password", "email", "lang"},
            {"write-config", "name", "ssid", "wifipass", "terms", "dname", "is_gate", "password", "email", "lang", "pin"},
            {"write-device", "apicode", "name", "remote_access", "support_access"},
            {"write-wifi", "apicode", "ssid", "wifipass"},
            {"write-door", "apicode", "dname", "is_gate", "alexa_mode"},
            {"write-alerts", "apicode", "id", "notify_open_close", "notify_still"},
            {"delete-alerts", "apicode", "id"},
            {"write-user", "apicode", "password", "email", "lang", "pin"},
            {"write-user2", "apicode", "login", "password", "email", "lang", "pin"},
            {"create-user", "apicode", "login", "password", "email", "lang", "pin"},
            {"delete-user", "apicode", "login"}};

    /**
     * Reads a successful HTTP answer. It stores the data first and sets the status last.
     */
    private interface Answer {
        /**
         * Any exception thrown here is caught in send's onResponse and runs the request's fail
         * action instead, so a malformed body ends in the failure status.
         */
        void read(byte[] body) throws Exception;
    }

    /**
     * The application context, compared in createXML and used for the doors and for the
     * BitmapDrawables built by image().
     */
    private final Context mContext;
    /**
     * Connect, read and whole-call limits all use K_TIMEOUT_REQUEST, so a call that hangs reaches
     * onFailure, and then its fail action, after about ten seconds.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(K_TIMEOUT_REQUEST, TimeUnit.MILLISECONDS)
            .readTimeout(K_TIMEOUT_REQUEST, TimeUnit.MILLISECONDS)
            .callTimeout(K_TIMEOUT_REQUEST, TimeUnit.MILLISECONDS)
            .build();

    /**
     * Index i is the door number the callers use and the opc sent to the device; it holds
     * setDoorID(i+1).
     */
    private final doorXML[] doors = new doorXML[doorXML.MAX_DEVICE];
    /**
     * The "total" of the door's last successful events answer, or 0 when that tag is missing or
     * not a number.
     */
    private final int[] totalEvents = new int[doorXML.MAX_DEVICE];
    /**
     * True while a picture request for the door is in flight, so startVideo skips the door; the
     * answer, the failure and reset() clear it.
     */
    private final boolean[] imageBusy = new boolean[doorXML.MAX_DEVICE];
    /**
     * True once a camera snapshot has decoded; a body that does not decode sets it back to false,
     * so getVideoDoor falls back.
     */
    private final boolean[] videoLoaded = new boolean[doorXML.MAX_DEVICE];
    /**
     * The number of finished custom picture requests (0, 1 or 2), counting failures too: 0 asks
     * the opened picture next, 1 the closed one, and 2 asks nothing more.
     */
    private final int[] customLoaded = new int[doorXML.MAX_DEVICE];

    /**
     * Raised by reset(), so that answers to requests sent before it are dropped.
     */
    private volatile int generation = 0;

    /**
     * Base URL that "/index.php" is appended to. While it is empty, HttpUrl.get throws, so every
     * index.php request fails at once on the caller's thread.
     */
    private volatile String currentAddress = "";
    private volatile String currentLogin = "";
    private volatile String currentPass = "";
    /**
     * Chooses the write-config layout ("4" uses the shorter one); readInfo overwrites it when an
     * info answer carries a non-empty model.
     */
    private volatile String currentModel = "0";
    private volatile String currentUDI = "";
    /**
     * Sent as the lang parameter of every request; it defaults to the device locale's language
     * code.
     */
    private volatile String language = Locale.getDefault().getLanguage();
    private volatile String timeZoneReal = "";

    /**
     * Set true only by a successful fast info answer; stopXML, reset and applyTimeout clear it.
     */
    private volatile boolean connected = false;
    /**
     * Milliseconds since the last good answer, summed by applyTimeout and zeroed by successful
     * info answers and resetTimeout.
     */
    private volatile int timeoutCount = 0;

    /**
     * Each answer replaces the whole map rather than changing it, so a reader sees either the
     * previous map or a complete new one.
     */
    private volatile Map<String, String> answerFastInfo;
    private volatile Map<String, String> answerFastFirstInstall;

    /**
     * Device name, software version and firmware flag from the last successful info answer.
     */
    private volatile String gggName = "";
    private volatile String gggSWversion = "";
    private volatile String gggFirmwareAvailable = "no";
    private volatile boolean infoBusy = false;

    /**
     * 0 while pending, 1 when a page was merged, otherwise the failure or the device's error code.
     */
    private volatile int newEventDataReceived = 0;
    /**
     * The "to" of the last events request, recorded when the request is sent, not when it is
     * answered.
     */
    private volatile int lastDayAsk = 0;

    private volatile int answerFirmwareUpdate = 0;
    private volatile boolean firmwareListMiniReceived = false;
    private volatile JSONArray firmwareMiniList = new JSONArray();
    private volatile int answerForceUpdateMini = 0;

    private volatile boolean pushBusy = false;
    private volatile boolean pushRegisteredOK = false;

    /**
     * Each status below is paired with the object after it; every Answer stores the object first
     * and the status last.
     */
    private volatile int requestGetInfoSettings = 0;
    private volatile JSONObject settings = new JSONObject();
    private volatile int requestGetInfoAlertsSettings = 0;
    private volatile JSONObject infoAlertSettings = new JSONObject();
    private volatile int requestGetEventListSettings = 0;
    private volatile JSONObject eventList = new JSONObject();
    private volatile int reponseEventsOneDay = 0;
    private volatile JSONObject eventsOneDay = new JSONObject();
    private volatile int resultDeleteAllEvents = 0;
    private volatile int requestInfoUser = 0;
    private volatile JSONObject infoUser = new JSONObject();
    private volatile int requestWriteSettings = 0;
    private volatile int requestScanSSID = 0;
    private volatile JSONObject responseScanSSID = new JSONObject();
    private volatile int responseStartFindDoor = 0;
    private volatile int requestStatusBindUnbind = 0;
    private volatile JSONObject responseStatusBindUnbind = new JSONObject();

    /**
     * There is one shared instance, like SaveAPI. A new application (as in each Robolectric test)
     * gets a new one, because the doors keep its context for their pictures.
     */
    public static synchronized XML createXML(Context ctx) {
        // The application context is kept rather than the caller's, and comparing it with the
        // stored one detects a new Application.
        Context app = ctx.getApplicationContext();
        // Replacing the instance drops the old state; requests still in flight on the old instance
        // write only to the old instance.
        if (SXML == null || SXML.mContext != app)
            SXML = new XML(app);
        return SXML;
    }

    private XML(Context context) {
        mContext = context;
        for (int i = 0; i < doorXML.MAX_DEVICE; i++) {
            doors[i] = new doorXML(mContext);
            // Door i carries id i+1, while its array index i is what goes out as opc.
            doors[i].setDoorID(i + 1);
        }
        // Error "0" is the pending state that callers wait on.
        answerFastInfo = answer("0", "0", "");
        answerFastFirstInstall = answer("0", "0", "");
    }

    /**
     * Requests run on OkHttp's own threads, so there is nothing to start; repeats do no harm.
     */
    public void startXML() {
    }

    /**
     * Drops the connection. Later requests still work without a new startXML().
     */
    public void stopXML() {
        connected = false;
        timeoutCount = 0;
    }

    /**
     * Forgets the connection, every answer and status and the doors. The address, login, password
     * and model stay until the setters change them.
     */
    public void reset() {
        // Raised before anything else is cleared, so callbacks that check generation from now on
        // drop their answers.
        generation++;
        stopXML();
        answerFastInfo = answer("0", "0", "");
        answerFastFirstInstall = answer("0", "0", "");
        gggName = "";
        gggSWversion = "";
        gggFirmwareAvailable = "no";
        infoBusy = false;
        pushBusy = false;
        pushRegisteredOK = false;
        for (int i = 0; i < doorXML.MAX_DEVICE; i++) {
            // The same lock that the events merge and getListOfEventsDoor take, so the list is not
            // reset while a page is being merged or copied.
            synchronized (doors[i].getListOfEvents()) {
                doors[i].resetDoor();
            }
            // Sets the id again so that door i still carries i+1 after resetDoor.
            doors[i].setDoorID(i + 1);
            totalEvents[i] = 0;
            imageBusy[i] = false;
            videoLoaded[i] = false;
            customLoaded[i] = 0;
        }
        newEventDataReceived = 0;
        lastDayAsk = 0;
        answerFirmwareUpdate = 0;
        firmwareListMiniReceived = false;
        firmwareMiniList = new JSONArray();
        answerForceUpdateMini = 0;
        requestGetInfoSettings = 0;
        settings = new JSONObject();
        // Only the statuses of these requests are zeroed; their stored JSON objects keep the last
        // answer until a new answer replaces them.
        requestGetInfoAlertsSettings = 0;
        requestGetEventListSettings = 0;
        reponseEventsOneDay = 0;
        resultDeleteAllEvents = 0;
        requestInfoUser = 0;
        requestWriteSettings = 0;
        requestScanSSID = 0;
        responseStartFindDoor = 0;
        requestStatusBindUnbind = 0;
    }

    public void setCurrentAddress(String baseUrl) {
        currentAddress = baseUrl;
    }

    public void setCurrentLogin(String login) {
        currentLogin = login;
    }

    public String getCurrentLogin() {
        return currentLogin;
    }

    public void setCurrentPass(String pass) {
        currentPass = pass;
    }

    public void setCurrentModel(String model) {
        currentModel = model;
    }

    public String getCurrentModel() {
        return currentModel;
    }

    public void setCurrentUDI(String udi) {
        currentUDI = udi;
    }

    public void setLanguage(String lang) {
        language = lang;
    }

    public void setTimeZoneReal(String tzId) {
        timeZoneReal = tzId;
    }

    public int getkTimeoutRequest() {
        return K_TIMEOUT_REQUEST;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Advances the watchdog. With no good answer for longer than K_TIMEOUT_REQUEST the connection
     * counts as lost.
     */
    public void applyTimeout(int ms) {
        // Example: three calls of applyTimeout(4000) sum to 12000, which exceeds 10000 and drops
        // the connection; a sum of exactly 10000 keeps it.
        timeoutCount += ms;
        if (timeoutCount > K_TIMEOUT_REQUEST)
            connected = false;
    }

    public void resetTimeout() {
        timeoutCount = 0;
    }

    // ---------------------------------------------------------------- log in ("fast info")

    /**
     * Asks op=info with the current login. The answer map gets error, errorcode, name and model;
     * a transport failure gives error -1 with errorcode -1000. Success also fills the doors.
     */
    public void getFastInfoFromGGGWithAddressAndSetModel() {
        // Pending is set before sending, so a poll can't read the previous answer as this one's
        // result.
        answerFastInfo = answer("0", "0", "");
        get(() -> answerFastInfo = answer("-1", "-1000", ""), b -> {
            Element r = xml(b);
            int error = error(r);
            // The error is stored as text; "model" is added even on failure, as "" when the tag is
            // missing.
            Map<String, String> map = answer("" + error, text(r, "errorcode"), text(r, "name"));
            map.put("model", text(r, "model"));
            // Only a positive error counts as success, because error() turns 0 into -1. The doors
            // and connected are updated before the map is published.
            if (error > 0) {
                readInfo(r);
                timeoutCount = 0;
                connected = true;
            }
            // Published last, so a caller that sees a non-zero error also sees the doors and
            // connected already updated.
            answerFastInfo = map;
        }, "info");
    }

    public Map<String, String> getAnswerFastInfoFromGGGwithAddress() {
        return answerFastInfo;
    }

    /**
     * Sends op ("info" or "restart") to http://ip/first_installation.php.
     */
    public void getFastFirstInstallFromGGG(String ip, String op) {
        answerFastFirstInstall = answer("0", "0", "");
        // The device is addressed directly by its IP rather than currentAddress, but send still
        // adds origen, op and the current login, password and language.
        send("http://" + ip + "/first_installation.php", null, () -> answerFastFirstInstall = answer("-1", "-1000", ""), b -> {
            Element r = xml(b);
            // The extra keys are filled whatever the error is, as "" for missing tags.
            Map<String, String> map = answer("" + error(r), text(r, "errorcode"), text(r, "name"));
            for (String key : new String[]{"onlyhomekit", "address", "login", "pass"})
                map.put(key, text(r, key));
            answerFastFirstInstall = map;
        }, op);
    }

    public Map<String, String> getAnswerFastFirstInstallFromGGG() {
        return answerFastFirstInstall;
    }

    // ---------------------------------------------------------------- device and doors

    public void getInfo() {
        // Set before sending and cleared on both paths. Unlike fast info, this request never sets
        // connected.
        infoBusy = true;
        get(() -> infoBusy = false, b -> {
            Element r = xml(b);
            // A failure or an error answer keeps the previous device and door values.
            if (error(r) > 0) {
                readInfo(r);
                timeoutCount = 0;
            }
            infoBusy = false;
        }, "info");
    }

    public boolean getInfoBusy() {
        return infoBusy;
    }

    public String getgggName() {
        return gggName;
    }

    public String getgggSWversion() {
        return gggSWversion;
    }

    public String getgggFirmwareAvailable() {
        return gggFirmwareAvailable;
    }

    public boolean getdoorPermision(int i) {
        return doors[i].getPermission().equals("yes");
    }

    public boolean getdoorEnabled(int i) {
        return doors[i].getEnabled().equals("yes");
    }

    public String getdoorName(int i) {
        return doors[i].getName();
    }

    public String getdoorStatus(int i) {
        return doors[i].getStatus();
    }

    public boolean getdoorIsGate(int i) {
        return doors[i].getGate().equals("yes");
    }

    public String getdoorModo(int i) {
        return doors[i].getModo();
    }

    /**
     * The camera snapshot once one has loaded, else the custom pictures once both have loaded,
     * else the default picture for the door's modo, gate and status.
     */
    public Drawable getVideoDoor(int i) {
        doorXML d = doors[i];
        // The door's status decides between the open and closed variants of the custom and default
        // pictures.
        boolean open = d.getStatus().equals("opened");
        // A camera door shows its snapshot ahead of any custom picture.
        if (d.getCamera().equals("yes") && videoLoaded[i])
            return d.getVideo();
        if (d.getCustomImage().equals("yes") && customLoaded[i] >= 2)
            return open ? d.getCustomImageOpen() : d.getCustomImageClose();
        return d.getDefaultImage(open ? "oepened" : "closed");
    }

    /**
     * For each enabled door with no picture request in flight: asks a new camera snapshot
     * (op=video), or each custom picture once (op=customimage, status opened then closed). A
     * custom picture that fails to load stays the default one.
     */
    public void startVideo() {
        for (int i = 0; i < doorXML.MAX_DEVICE; i++) {
            final int n = i;
            final doorXML d = doors[i];
            // Skipping busy doors keeps at most one picture request per door in flight; disabled
            // doors get none.
            if (imageBusy[i] || !d.getEnabled().equals("yes"))
                continue;
            if (d.getCamera().equals("yes")) {
                // Set before queueing. If send fails at once, as with an invalid address, the fail
                // action clears it again.
                imageBusy[i] = true;
                get(() -> imageBusy[n] = false, b -> {
                    Drawable video = image(b);
                    d.setVideo(video);
                    // A body that does not decode stores null and clears videoLoaded, so
                    // getVideoDoor uses the other pictures instead.
                    videoLoaded[n] = video != null;
                    imageBusy[n] = false;
                }, "video", "opc", "" + i);
            } else if (d.getCustomImage().equals("yes") && customLoaded[i] < 2) {
                // One custom picture per call: the first call asks opened (0 to 1), the second
                // asks closed (1 to 2), and later calls ask nothing for this door.
                final boolean open = customLoaded[i] == 0;
                imageBusy[i] = true;
                get(() -> setCustomImage(n, open, null), b -> setCustomImage(n, open, image(b)),
                        "customimage", "opc", "" + i, "status", open ? "opened" : "closed");
            }
        }
    }

    // ---------------------------------------------------------------- open / close

    /**
     * door is the index as text ("0".."9"). Its answer goes back to pending (0) at once.
     */
    public void sendGarageOnOffActivation(String door) {
        // door must be a decimal index below MAX_DEVICE; otherwise parseInt or the array access
        // throws on the caller's thread.
        final doorXML d = doors[Integer.parseInt(door)];
        // Answers are stored as error, then "__@__", then name: pending is "0", a transport
        // failure "-1", and error 1 with name X gives "1__@__X".
        d.setAnswerActivation("0__@__ ");
        get(() -> d.setAnswerActivation("-1__@__ "), b -> {
            Element r = xml(b);
            // error() maps 0 to -1, so a finished answer never reads as pending.
            d.setAnswerActivation(error(r) + "__@__" + text(r, "name"));
        }, "activation", "opc", door, "apicode", d.getApiCode());
    }

    public int getAnswerFromGarageOnOffActivation(int i) {
        return doors[i].getAnswerActivation();
    }

    public String getAnswerFromGarageOnOffActivationTXT(int i) {
        return doors[i].getAnswerActivationTxt();
    }

    // ---------------------------------------------------------------- events of a door

    /**
     * Asks the events from..to of the door (1-based, newest first). from == 1 replaces the door's
     * list; later pages are appended, leaving out ids already listed.
     */
    public void getEventDynamicInfo(String door, final int from, int to) {
        final int i = Integer.parseInt(door);
        final doorXML d = doors[i];
        // Cleared when the request is sent; lastDayAsk records the requested end of the page.
        newEventDataReceived = 0;
        lastDayAsk = to;
        get(() -> newEventDataReceived = -1, b -> {
            Element r = xml(b);
            int error = error(r);
            // Only a positive error merges events; any other value is published unchanged as the
            // status.
            if (error > 0) {
                NodeList list = r.getElementsByTagName("event");
                List<Map<String, String>> events = d.getListOfEvents();
                // Taken on the door's own list so getListOfEventsDoor and reset() can't see it
                // half rebuilt.
                synchronized (events) {
                    // A first page replaces the list; later pages add to it.
                    if (from == 1)
                        d.cleanListEvents();
                    for (int n = 0; n < list.getLength(); n++) {
                        Element e = (Element) list.item(n);
                        Map<String, String> event = new HashMap<>();
                        event.put("id", text(e, "id"));
                        event.put("txt", text(e, "txt"));
                        event.put("date", text(e, "date"));
                        // Deduplicates by id against the door's list. Example: with ids 5 and 4
                        // listed and a page holding 4 and 3, only the event with id 3 goes to
                        // addEvent.
                        boolean known = false;
                        for (Map<String, String> old : events)
                            known |= event.get("id").equals(old.get("id"));
                        if (!known)
                            d.addEvent(event);
                    }
                }
                // Counts every event in the answer, duplicates included.
                d.setTotalEventsRx(list.getLength());
                totalEvents[i] = number(text(r, "total"));
                // Any positive code is normalised to 1, so callers can test for exactly 1.
                error = 1;
            }
            // Set after the list and the totals, so a caller that sees 1 reads the merged data.
            newEventDataReceived = error;
        }, "events", "opc", door, "from", "" + from, "to", "" + to);
    }

    public int getNewEventDataReceived() {
        return newEventDataReceived;
    }

    /**
     * A copy, so the network thread can change the door's list meanwhile.
     */
    public List<Map<String, String>> getListOfEventsDoor(int i) {
        List<Map<String, String>> events = doors[i].getListOfEvents();
        synchronized (events) {
            // Copied under the lock that the merge takes, so the caller gets a consistent
            // snapshot.
            return new ArrayList<>(events);
        }
    }

    public int getdoorEvents(int i) {
        // number() gives 0 for a missing or non-numeric count.
        return number(doors[i].getEvents());
    }

    public int getTodayEventsMini(int i) {
        return doors[i].getTodayEventMini();
    }

    public int getgggDeviceDoorTotalEvents(int i) {
        return totalEvents[i];
    }

    public int getgggDeviceDoorLastDayAsk() {
        return lastDayAsk;
    }

    public int getNumEventReceivedInLastResponse(int i) {
        return doors[i].getTotalEventsRx();
    }

    // ---------------------------------------------------------------- firmware

    public void sendUpdateFirmware() {
        answerFirmwareUpdate = 0;
        get(() -> answerFirmwareUpdate = -1, b -> answerFirmwareUpdate = error(xml(b)), "updatefirmware");
    }

    public int getAnswerFirmwareUpdate() {
        return answerFirmwareUpdate;
    }

    public void clearAnswerFirmwareUpdate() {
        answerFirmwareUpdate = 0;
    }

    public void cleanFirmwareListMiniReceived() {
        firmwareListMiniReceived = false;
    }

    /**
     * Received turns true when the request ends; on failure the list stays empty.
     */
    public void getFirmwareListMiniServer(boolean beta) {
        // Cleared before sending, so a poll made during the request sees an empty list.
        firmwareListMiniReceived = false;
        firmwareMiniList = new JSONArray();
        get(() -> firmwareListMiniReceived = true, b -> {
            // A body with no "response" object throws, so fail runs: received still turns true and
            // the list stays empty.
            JSONArray list = json(b).getJSONObject("response").optJSONArray("result");
            // A missing or non-array result keeps the empty list.
            if (list != null)
                firmwareMiniList = list;
            firmwareListMiniReceived = true;
        }, "firmwarelist", "beta", beta ? "1" : "0");
    }

    public boolean getFirmwareListMiniReceived() {
        return firmwareListMiniReceived;
    }

    public JSONArray getResponseFirmwareMiniList() {
        return firmwareMiniList;
    }

    public void forceUpdateMini(String firmwareId) {
        answerForceUpdateMini = 0;
        get(() -> answerForceUpdateMini = -1, b -> answerForceUpdateMini = code(json(b)) == 1 ? 1 : -1,
                "forceupdate", "id", firmwareId);
    }

    /**
     * Exactly 0 (waiting), 1 (OK) or -1 (error).
     */
    public int getAnswerFromForceUpdateMini() {
        return answerForceUpdateMini;
    }

    // ---------------------------------------------------------------- push

    public void resetPushRegisterOK() {
        pushRegisteredOK = false;
    }

    /**
     * True while a registration is in flight.
     */
    public boolean sendPushregisterBusy() {
        return pushBusy;
    }

    public boolean isPushRegisteredOK() {
        return pushRegisteredOK;
    }

    public void sendNewPushRegister(String token, Context ctx) {
        // A transport failure only clears busy and leaves pushRegisteredOK at its previous value;
        // resetPushRegisterOK clears it.
        pushBusy = true;
        get(() -> pushBusy = false, b -> {
            // Set before busy clears, so a caller that sees busy false reads this answer's result.
            pushRegisteredOK = error(xml(b)) > 0;
            pushBusy = false;
        }, "pushregister", "token", token);
    }

    // ---------------------------------------------------------------- Mini settings

    /**
     * Keeps the "response" object of op=getinfosettings for the getters below.
     */
    public void getInfoSettings() {
        requestGetInfoSettings = 0;
        get(() -> requestGetInfoSettings = -1, b -> {
            // If "response" is missing, getJSONObject throws before anything changes, and fail
            // sets -1.
            JSONObject body = json(b);
            settings = body.getJSONObject("response");
            requestGetInfoSettings = code(body);
        }, "getinfosettings");
    }

    public int getRequestGetInfoSettings() {
        return requestGetInfoSettings;
    }

    public void clearRequestGetInfoSettings() {
        requestGetInfoSettings = 0;
    }

    public String getSettingsMiniApiCode() {
        // optString returns "" for a missing key, so these getters give "" until settings have
        // loaded.
        return settings.optString("apicode");
    }

    public String getSettingsMiniLogin() {
        return settings.optString("login");
    }

    public String getSettingsMiniDeviceName() {
        return settings.optString("name");
    }

    public String getSettingsMiniUDI() {
        return settings.optString("udi");
    }

    public String getSettingsMiniRemoteAccess() {
        return settings.optString("remote_access");
    }

    public String getSettingsMiniSupportAccess() {
        return settings.optString("support_access");
    }

    public String getSettingsMiniFirmwareVersion() {
        return settings.optString("firmware");
    }

    public String getSettingsMiniIP() {
        return settings.optString("ip");
    }

    public String getSettingsMiniSignal() {
        return settings.optString("RSSI");
    }

    public String getSettingsMiniSSID() {
        return settings.optString("ssid");
    }

    public String getSettingsMiniIsGate() {
        // Only the first entry of "doors" is read; without one the result is "".
        return firstDoor().optString("is_gate");
    }

    public boolean getSettingsMiniAlexaLinked() {
        // Only the text "1" counts as linked; a missing key reads as false.
        return settings.optString("alexa_linked").equals("1");
    }

    public String getSettingsMiniAlexaMode() {
        return settings.optString("alexa_mode");
    }

    public String getSettingsMinidname() {
        return firstDoor().optString("dname");
    }

    /**
     * Keys are logins; each value holds at least "type".
     */
    public JSONObject getUsersList() {
        // object() gives an empty object when "users" is missing or not an object.
        return object(settings, "users");
    }

    public int getDoorsEnabledFromConfig() {
        // optInt gives 0 for a missing or non-numeric value.
        return settings.optInt("doors_enabled");
    }

    public List<Map<String, String>> getDoorListFromConfig() {
        List<Map<String, String>> list = new ArrayList<>();
        JSONArray array = settings.optJSONArray("doors");
        // Entries that are not objects are skipped. Every value becomes its string form, so a
        // nested object or array arrives as JSON text.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject door = array.optJSONObject(i);
            if (door == null)
                continue;
            Map<String, String> map = new HashMap<>();
            for (Iterator<String> keys = door.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, door.optString(key));
            }
            list.add(map);
        }
        return list;
    }

    public void getInfoAlertsSettings() {
        requestGetInfoAlertsSettings = 0;
        get(() -> requestGetInfoAlertsSettings = -1, b -> {
            // The whole body is kept, not only its "response".
            infoAlertSettings = json(b);
            requestGetInfoAlertsSettings = code(infoAlertSettings);
        }, "getinfoalertssettings");
    }

    public int getRequestGetInfoAlertsSettings() {
        return requestGetInfoAlertsSettings;
    }

    public void clearRequestGetInfoAlertsSettings() {
        requestGetInfoAlertsSettings = 0;
    }

    /**
     * The whole answer: {"response":{"apicode":..., "devices":[...]}}.
     */
    public JSONObject getInfoAlertSettings() {
        return infoAlertSettings;
    }

    public void getEventListSettings() {
        requestGetEventListSettings = 0;
        get(() -> requestGetEventListSettings = -1, b -> {
            JSONObject body = json(b);
            // The "result" object, or an empty one when it is missing.
            eventList = object(body.getJSONObject("response"), "result");
            requestGetEventListSettings = code(body);
        }, "geteventlistsettings");
    }

    public int getRequestGetEventListSettings() {
        return requestGetEventListSettings;
    }

    public void clearEventListSettings() {
        requestGetEventListSettings = 0;
    }

    /**
     * Keys "yyyyMMdd.json", each value {"show":"1"}.
     */
    public JSONObject getEventList() {
        return eventList;
    }

    /**
     * Fetches the day files ("yyyyMMdd") one after the other and merges their results.
     */
    public void getEventsForADaySettingsFromGGG(List<String> days) {
        reponseEventsOneDay = 0;
        // The list is copied so that later changes by the caller can't affect the chain. An empty
        // list finishes at once on the caller's thread with status 1 and an empty result.
        readDay(new ArrayList<>(days), 0, new JSONObject());
    }

    public int getReponseEventsOneDay() {
        return reponseEventsOneDay;
    }

    public JSONObject getListEventsOneDayResult() {
        return eventsOneDay;
    }

    public void deleteEventsSettingsFromGGG() {
        resultDeleteAllEvents = 0;
        get(() -> resultDeleteAllEvents = -1, b -> resultDeleteAllEvents = code(json(b)), "deleteevents");
    }

    public int getResultDeleteAllEvents() {
        return resultDeleteAllEvents;
    }

    public void clearResultDeleteAllEvents() {
        resultDeleteAllEvents = 0;
    }

    public void getSettingsMiniInfoUsersFromGGG(String login) {
        requestInfoUser = 0;
        get(() -> requestInfoUser = -1, b -> {
            infoUser = json(b);
            // Anything but code 1 becomes -1, so this status holds only 0, 1 or -1.
            requestInfoUser = code(infoUser) == 1 ? 1 : -1;
        }, "getinfouser", "login", login);
    }

    /**
     * Exactly 0 (waiting), 1 (OK) or -1 (error).
     */
    public int getRequestInfoUser() {
        return requestInfoUser;
    }

    /**
     * The whole answer: {"response":{"user":{...}}}.
     */
    public JSONObject getInfoUser() {
        return infoUser;
    }

    public void clearInfoUser() {
        requestInfoUser = 0;
    }

    /**
     * POSTs the positional values under the names of WRITE_FIELDS; the unused ones are null.
     */
    public void sendWriteSettingsMini(String op, String p1, String p2, String p3, String p4, String p5, String p6,
                                      String p7, String p8, String p9, String p10, String p11, String p12,
                                      String p13, String p14) {
        requestWriteSettings = 0;
        // values[k-1] goes under field k of the chosen row. Example: "write-wifi" sends p1 as
        // apicode, p2 as ssid and p3 as wifipass, and ignores p4 to p14.
        String[] values = {p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13, p14};
        // With model "4", write-config uses the second row: p1 name, p2 ssid, p3 wifipass, p4
        // terms, p5 password, p6 email, p7 lang. The op query parameter stays "write-config".
        String layout = op.equals("write-config") && currentModel.equals("4") ? "write-config 4" : op;
        FormBody.Builder form = new FormBody.Builder();
        // An op with no row adds no fields, and an empty form is still POSTed; null values are
        // left out.
        for (String[] fields : WRITE_FIELDS)
            if (fields[0].equals(layout))
                for (int k = 1; k < fields.length; k++)
                    if (values[k - 1] != null)
                        form.add(fields[k], values[k - 1]);
        // The form goes in the body, while origen, op and the login fields still go in the query.
        send(currentAddress + "/index.php", form.build(), () -> requestWriteSettings = -1,
                b -> requestWriteSettings = code(json(b)), op);
    }

    /**
     * 0 pending, 1 OK, -51 and -52 as the device says, anything else an error.
     */
    public int getRequestWriteSettings() {
        return requestWriteSettings;
    }

    public void clearRequestWriteSettings() {
        requestWriteSettings = 0;
    }

    public void sendScanSSID() {
        requestScanSSID = 0;
        get(() -> requestScanSSID = -1, b -> {
            responseScanSSID = json(b);
            // Stored whole before the status, like the bind status answer below.
            requestScanSSID = code(responseScanSSID);
        }, "scanssid");
    }

    public int getRequestScanSSID() {
        return requestScanSSID;
    }

    /**
     * The whole answer: {"response":{"tipo":..., "result":[{"ssid","RSSI","authmode"}]}}.
     */
    public JSONObject getResponseScanSSID() {
        return responseScanSSID;
    }

    public void clearRequestScanSSID() {
        requestScanSSID = 0;
    }

    public void sendStartFindDoor() {
        responseStartFindDoor = 0;
        get(() -> responseStartFindDoor = -1, b -> responseStartFindDoor = code(json(b)), "startfinddoor");
    }

    /**
     * A status despite the name: 0 pending, 1 OK, anything else an error.
     */
    public int getResponseStartFindDoor() {
        return responseStartFindDoor;
    }

    public void sendStatusBindUnbind() {
        requestStatusBindUnbind = 0;
        get(() -> requestStatusBindUnbind = -1, b -> {
            responseStatusBindUnbind = json(b);
            requestStatusBindUnbind = code(responseStatusBindUnbind);
        }, "statusbindunbind");
    }

    public int getRequestStatusBindUnbind() {
        return requestStatusBindUnbind;
    }

    /**
     * The whole answer: {"response":{"Learn_state":"<int>"}}.
     */
    public JSONObject getResponseStatusBindUnbind() {
        return responseStatusBindUnbind;
    }

    /**
     * The answer is not read.
     */
    public void sendCleanFindCommand() {
        get(() -> { }, b -> { }, "cleanfind");
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Reads the device name, firmware, model and each <door id="N"> of an op=info answer. A door
     * missing from the answer keeps its values.
     */
    private void readInfo(Element r) {
        // These three are overwritten on every successful answer, with "" when a tag is missing;
        // the model changes only when one is given.
        gggName = text(r, "name");
        gggSWversion = text(r, "swversion");
        gggFirmwareAvailable = text(r, "firmwareavailable");
        if (text(r, "model").length() > 0)
            currentModel = text(r, "model");
        // getElementsByTagName finds door elements at any depth, not only direct children.
        NodeList list = r.getElementsByTagName("door");
        for (int n = 0; n < list.getLength(); n++) {
            Element e = (Element) list.item(n);
            // The id is the 0-based array index. A missing or non-numeric id throws, which sends
            // the whole answer to its fail action after the device fields above have been written.
            int i = Integer.parseInt(e.getAttribute("id").trim());
            // Ids outside 0..MAX_DEVICE-1 are ignored.
            if (i < 0 || i >= doorXML.MAX_DEVICE)
                continue;
            doorXML d = doors[i];
            d.setEnabled(text(e, "enabled"));
            d.setPermission(text(e, "permission"));
            d.setApiCode(text(e, "apiCode"));
            d.setName(text(e, "name"));
            d.setModo(text(e, "modo"));
            d.setGate(text(e, "gate"));
            d.setStatus(text(e, "status"));
            d.setCamera(text(e, "camera"));
            d.setCustomImage(text(e, "customImage"));
            d.setEvents(text(e, "events"));
            d.setTodayEventMini(text(e, "todayEventMini"));
        }
    }

    /**
     * Runs on both success and failure with the decoded picture or null, and always advances the
     * counter, so a failed picture is not asked again until reset().
     */
    private void setCustomImage(int i, boolean open, Drawable image) {
        if (open)
            doors[i].setCustomImageOpen(image);
        else
            doors[i].setCustomImageClose(image);
        customLoaded[i]++;
        imageBusy[i] = false;
    }

    /**
     * Each day's request is sent from the previous day's answer, so the days are fetched one after
     * another. Example: for days A and B, k=0 asks A and merges it, k=1 asks B and merges it, and
     * k=2 publishes the result with status 1.
     */
    private void readDay(final List<String> days, final int k, final JSONObject merged) {
        if (k == days.size()) {
            eventsOneDay = merged;
            reponseEventsOneDay = 1;
            return;
        }
        get(() -> reponseEventsOneDay = -1, b -> {
            JSONObject body = json(b);
            // A code other than 1 stops the chain with that code and leaves eventsOneDay
            // unchanged, so no partial result is published.
            if (code(body) != 1) {
                reponseEventsOneDay = code(body);
                return;
            }
            JSONObject result = object(body.getJSONObject("response"), "result");
            for (Iterator<String> keys = result.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Keys already present are replaced, so a later day wins on duplicates.
                merged.put(key, result.get(key));
            }
            // After reset(), the generation check drops the next answer, so the chain stops there.
            readDay(days, k + 1, merged);
        }, "geteventsforaday", "file", days.get(k));
    }

    /**
     * Every index.php request goes through here as a GET; only sendWriteSettingsMini calls send
     * directly with a form.
     */
    private void get(Runnable fail, Answer ok, String op, String... params) {
        send(currentAddress + "/index.php", null, fail, ok, op, params);
    }

    /**
     * Sends url?origen=APP&op=op&loginAPP&passAPP&lang plus the name/value pairs in params, as a
     * POST when form is given. Any failure (no answer, HTTP error, unreadable body) runs fail.
     * Answers to requests sent before the last reset() are dropped.
     */
    private void send(String url, FormBody form, final Runnable fail, final Answer ok, final String op, String... params) {
        // The generation is captured when the request is built, so both callbacks can tell whether
        // reset() has run since.
        final int sent = generation;
        try {
            // An invalid URL makes HttpUrl.get throw; the catch below then runs fail at once on
            // the caller's thread.
            HttpUrl.Builder u = HttpUrl.get(url).newBuilder()
                    .addQueryParameter("origen", "APP")
                    .addQueryParameter("op", op)
                    .addQueryParameter("loginAPP", currentLogin)
                    .addQueryParameter("passAPP", currentPass)
                    .addQueryParameter("lang", language);
            // params are read as name/value pairs, and an odd trailing name is ignored. Example:
            // ("opc", "2", "from") adds only opc=2.
            for (int k = 0; k + 1 < params.length; k += 2)
                u.addQueryParameter(params[k], params[k + 1]);
            Request.Builder request = new Request.Builder().url(u.build());
            // Without a form the request is a GET.
            if (form != null)
                request.post(form);
            client.newCall(request.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.v("xml", op + ": " + e);
                    // Stale failures are dropped, so a request from before reset() can't overwrite
                    // the cleared status.
                    if (sent == generation)
                        fail.run();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Try-with-resources closes the response on every path.
                    try (Response res = response) {
                        // A non-2xx code is turned into an exception so that it reaches the same
                        // fail path as a transport error.
                        if (!res.isSuccessful())
                            throw new IOException("HTTP " + res.code());
                        byte[] body = res.body().bytes();
                        // The body is read before the stale check, and a stale answer is discarded
                        // without being parsed.
                        if (sent == generation)
                            ok.read(body);
                    } catch (Exception e) {
                        // Exceptions thrown by ok.read, such as parse errors, also end here, so a
                        // malformed answer gives the failure status.
                        Log.v("xml", op + ": " + e);
                        if (sent == generation)
                            fail.run();
                    }
                }
            });
        } catch (Exception e) {
            // This path runs fail without the generation check, because nothing has been queued.
            Log.v("xml", op + ": " + e);
            fail.run();
        }
    }

    private static Map<String, String> answer(String error, String errorcode, String name) {
        // A new mutable map every time, so callers can add keys such as "model" without touching
        // another answer.
        Map<String, String> map = new HashMap<>();
        map.put("error", error);
        map.put("errorcode", errorcode);
        map.put("name", name);
        return map;
    }

    private static Element xml(byte[] body) throws Exception {
        // Malformed XML throws, which send turns into the fail action.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body)).getDocumentElement();
    }

    /**
     * Trimmed text of the first child element named tag, or "" without one.
     */
    private static String text(Element e, String tag) {
        // Only direct children are searched. Example: for
        // <response><door><name>A</name></door><name>B</name></response>, the name is "B".
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeName().equals(tag))
                return n.getTextContent().trim();
        return "";
    }

    /**
     * The <error> of an XML answer. 0 would read as "pending", so it counts as -1.
     */
    private static int error(Element r) {
        // A missing <error> gives "", and parseInt throws, which fails the request. Example: 0
        // becomes -1 and 2 stays 2.
        int error = Integer.parseInt(text(r, "error"));
        return error == 0 ? -1 : error;
    }

    private static JSONObject json(byte[] body) throws JSONException {
        // The body is decoded as UTF-8 whatever charset the response declares.
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    /**
     * response.error of a JSON answer; a missing or 0 value counts as -1.
     */
    private static int code(JSONObject body) throws JSONException {
        // A missing "response" object throws, which fails the request; a missing error gives -1
        // through the default.
        int error = body.getJSONObject("response").optInt("error", -1);
        return error == 0 ? -1 : error;
    }

    private static JSONObject object(JSONObject parent, String key) {
        JSONObject o = parent.optJSONObject(key);
        // Gives an empty object instead of null, so callers can iterate or look up keys without
        // checks.
        return o == null ? new JSONObject() : o;
    }

    private JSONObject firstDoor() {
        JSONArray array = settings.optJSONArray("doors");
        JSONObject door = array == null ? null : array.optJSONObject(0);
        return door == null ? new JSONObject() : door;
    }

    private static int number(String s) {
        try {
            // Trims spaces, and returns 0 for null or non-numeric text. Example: " 12 " gives 12
            // and "abc" gives 0.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private Drawable image(byte[] body) {
        // decodeByteArray returns null for data it can't decode, and the null is passed on to the
        // caller.
        Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
        return bitmap == null ? null : new BitmapDrawable(mContext.getResources(), bitmap);
    }
}
