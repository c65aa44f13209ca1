/*
 * Drives the phone's Wi-Fi to find and join the access points that ObteBex devices open, through
 * one shared instance. A caller gets the instance from init, which first tears down any earlier
 * state, then calls initVarsScanWiFi to register the scan-results receiver and scanSSID to start a
 * scan. The system broadcast ends in scanSuccess or scanFailure, which hand the outcome to the
 * ScanCallback. The checkIf methods filter whatever list was last given to setSSIDList by SSID
 * prefix. forceToConnectToWiFiUtils requests one SSID through ConnectivityManager and binds the
 * process to it, and closeWifiUtils undoes the binding, the request and the receiver.
 */
package com.obtebex.app.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Silences lint's API-level warnings for the class; forceToConnectToWiFiUtils checks the running
 * version itself before it uses WifiNetworkSpecifier.
 */
@SuppressLint("NewApi")
public class WiFiUtils{
    public static final String K_SSID_OBTEBEX = "ObteBex-";//Inicio del nombre de la red cuando OBTEBEX genera un AP para que podamos entrar
    public static final String K_SSID_OBTEBEX32 = "ObteBex S2-";//Inicio del nombre de la red cuando OBTEBEX genera un AP para que podamos entrar
    public static final String K_SSID_SOMWEBLIGHT = "ObteBex light-";//Inicio del nombre de la red cuando OBTEBEX_LIGHT genera un AP para que podamos entrar


    /**
     * CALLBACK FOR SCAN WIFI
     */
    public interface ScanCallback {
        /**
         * Receives the manager's result list as it is, which can be empty when nothing was found.
         */
        void onScanSuccess(List<ScanResult> listSSIDFound);
        /**
         * Called when startScan is refused or when the broadcast reports no fresh results.
         */
        void onScanFailure();
    }

    /**
     * CALLBACK FOR FORCE WIFI
     */
    public interface WiFiConnectCallback {
        /**
         * Called only after the process has been bound to the requested network.
         */
        void onWiFiConnected();
        /**
         * Called when a network that was available is lost; the process has already been unbound
         * by then.
         */
        void onWiFiConnectionFailed();
        /**
         * Called when the system reports that the request cannot be met.
         */
        void onWiFiUnavailable();
    }


    /**
     * Holds the scan results the caller hands in through setSSIDList; the checkIf methods read
     * only this list, never the manager's results.
     */
    private List<ScanResult> ssidList;
    /**
     * Static, so every instance sees the same manager; initVarsScanWiFi sets it and closeWifiUtils
     * sets it to null, after which scanSSID, scanSuccess and the enable and disable methods do
     * nothing.
     */
    private static WifiManager wifiManager = null;
    private static WiFiUtils instance;
    /**
     * A non-null value means the receiver is registered on contextBroadcastScan until
     * unregisterReceiver clears it.
     */
    static BroadcastReceiver wifiScanReceiver = null;
    private ScanCallback scanCallback = null;
    /**
     * Guards against overlapping network requests. It is set when a request starts and cleared by
     * onLost, by onUnavailable, by a missing ConnectivityManager or by the delayed task in
     * closeWifiUtils; while it is set, further connect calls return without calling back.
     */
    private boolean tryToConenctToWiFiOnProcess = false;
    private ConnectivityManager.NetworkCallback mNetworkCallback = null;
    private WifiNetworkSpecifier wifiNetworkSpecifier = null;
    /**
     * Kept because a receiver has to be unregistered on the same context it was registered on.
     */
    private Context contextBroadcastScan = null;
    /**
     * Fetched by forceToConnectToWiFiUtils and null until the first connect request, so
     * closeWifiUtils skips unbinding before that.
     */
    ConnectivityManager cm;


    /**
     * provide singleton instance
     * @return
     */
    public static WiFiUtils getInstance() {
        // Creates the instance on first use without tearing anything down, unlike init.
        if (instance == null) {
            instance = new WiFiUtils();
        }
        return instance;
    }

    /**
     * Constructor
     */
    private WiFiUtils() {
        // Resets every field, including the two static ones, so a new instance starts with no
        // manager and no receiver reference.
        ssidList = new ArrayList<ScanResult>();
        wifiManager = null;
        wifiScanReceiver = null;
        scanCallback = null;
        tryToConenctToWiFiOnProcess = false;
        mNetworkCallback = null;
        wifiNetworkSpecifier = null;
        contextBroadcastScan = null;
        ssidList.clear();
    }

    /**
     * Provide singleton instance when connecting
     * @param ctx
     * @return
     */
    public static WiFiUtils init(Context ctx) {
        // Reusing the existing instance keeps references held by callers valid; closeWifiUtils
        // runs first so that the previous request, binding and receiver are released before new
        // setup.
        WiFiUtils instanceTemp;
        if(instance != null) {
            instance.closeWifiUtils(ctx);
            instanceTemp = instance;
        }else{
            instance = new WiFiUtils();
            instanceTemp = instance;
        }
        return instanceTemp;
    }


    /**
     * DISABLE WIFI
     */
    public void disableWifi(Context context){
        // Nothing happens when no manager is set, that is, before initVarsScanWiFi or after
        // closeWifiUtils.
        if(WiFiUtils.wifiManager != null) {
            WiFiUtils.wifiManager.setWifiEnabled(false);
        }
    }

    /**
     * ENABLE WIFI
     */
    public void enableWifi(Context context){
        if(WiFiUtils.wifiManager != null) {
            WiFiUtils.wifiManager.setWifiEnabled(true);
        }
    }



    public void closeWifiUtils(Context context){
        Log.v("setup", "------------------------");
        Log.v("setup", "Calling closeWifiUtils");
        Log.v("setup", "------------------------");
        // Becomes true only when a network callback was actually unregistered, meaning a forced
        // connection had been requested; that alone decides whether the delayed task below is
        // scheduled.
        boolean connectivityManagerBinded = false;
        try {
            if (this.cm != null) {
                /**
                 * Desvincular el proceso actual de cualquier red.
                 * Si se conectó mediante forceWiFi, esto libera la app del Wi-Fi forzado.
                 */
                this.cm.bindProcessToNetwork(null);

                // unregisterNetworkCallback throws IllegalArgumentException for a callback that is
                // not registered; the catch below absorbs that case.
                if (mNetworkCallback != null) {
                    this.cm.unregisterNetworkCallback(mNetworkCallback);
                    connectivityManagerBinded = true;
                }
            }
        } catch (IllegalArgumentException e) {
        }

        try {
            if(mNetworkCallback != null) {
                mNetworkCallback = null;
            }
        } catch (IllegalArgumentException e) {
        }

        try {
            if(wifiNetworkSpecifier != null) {
                wifiNetworkSpecifier = null;
            }
        } catch (IllegalArgumentException e) {
        }
        // The receiver is removed before the manager reference is dropped; from here on
        // initVarsScanWiFi must run again before the next scan.
        unregisterReceiver();
        Log.v("setup", "unregisterNetworkCallback mNetworkCallback Successful");
        WiFiUtils.wifiManager = null;

        if(connectivityManagerBinded){
            Log.v("setup", "Rebooting Wi-Fi Network");
            disableWifi(context);
            // new Handler() attaches to the calling thread's Looper, so this method must run on a
            // thread that has one, such as the main thread. The task clears the in-progress flag
            // 500 ms later, so a connect call made in that window returns without effect.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    enableWifi(context);
                    tryToConenctToWiFiOnProcess = false;
                }
            }, 500);
        }
        // Clears the stored list in place, so a list passed in through setSSIDList is emptied for
        // its other holders as well.
        this.ssidList.clear();
    }

    /**
     * FORCE TO CONNECT TO A WIFI WITH A CONCRETE SSID, ONLY ON ANDROID 13 AND UP
     * @param ssid ssid of the network to request
     * callback gives us a response of connection: connected, lost or unavailable
     */
    public void forceToConnectToWiFiUtils(String ssid, Context context, WiFiConnectCallback callback) {
        // Below API 33 the method returns without touching the flag or calling back, so the
        // callback never fires on those phones.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Log.v("setup", "-------------------------------------------------------------------------------");
            Log.v("setup", "Trying to enter to Force Connection with a phone lower than API33 (Android 13)");
            Log.v("setup", "-------------------------------------------------------------------------------");
            return;
        }
        // A request that is already pending wins; the new SSID is ignored and no callback runs.
        if (tryToConenctToWiFiOnProcess) {
            return;
        }
        Log.v("setup", "-------------------------------------------------------------------------------");
        Log.v("setup", "Enter to forceToConnectToWiFi wirh SSID:" + ssid + "Android 13 and up");
        Log.v("setup", "-------------------------------------------------------------------------------");
        tryToConenctToWiFiOnProcess = true;
        wifiNetworkSpecifier = null;
        WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
        // Matches the SSID exactly; no BSSID or passphrase is set, so the specifier describes an
        // open network with that name.
        builder.setSsid(ssid);
        wifiNetworkSpecifier = builder.build();

        NetworkRequest.Builder bu = new NetworkRequest.Builder();
        // Asks for a Wi-Fi transport limited to that specifier; the system normally asks the user
        // to approve such a request.
        bu.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        bu.setNetworkSpecifier(wifiNetworkSpecifier);
        NetworkRequest nr = bu.build();
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // A request left from an earlier call (its network lost, say) is released first.
            try {
                if (mNetworkCallback != null) cm.unregisterNetworkCallback(mNetworkCallback);
            } catch (IllegalArgumentException e) {
            }
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    super.onAvailable(network);
                    // Route the process traffic through the requested network
                    cm.bindProcessToNetwork(network);
                    // The in-progress flag stays set after success, so later connect calls are
                    // refused until the network is lost or closeWifiUtils runs.
                    if (callback != null) {
                        callback.onWiFiConnected();
                    }
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    Log.v("setup", "onLost appears");
                    Log.v("setup", "onUnavailable network, unbind with cm.bindProcessToNetwork(null);");
                    // Unbinding before telling the caller lets traffic fall back to the default
                    // network; clearing the flag lets a retry start.
                    cm.bindProcessToNetwork(null);
                    tryToConenctToWiFiOnProcess = false;
                    if (callback != null) {
                        callback.onWiFiConnectionFailed();
                    }
                }

                @Override
                public void onBlockedStatusChanged(Network network, boolean blocked) {
                    super.onBlockedStatusChanged(network, blocked);
                    if (blocked) {
                        Log.v("setup", "onBlockedStatusChanged:" + blocked);
                    } else {
                        Log.v("setup", "onBlockedStatusChanged:" + blocked);
                    }
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    // Clears the flag so a new request is allowed.
                    tryToConenctToWiFiOnProcess = false;
                    if (callback != null) {
                        callback.onWiFiUnavailable();
                    }
                }

            };
            // Results arrive asynchronously through the callback, not within this call; the
            // request stays active until the next connect call or closeWifiUtils unregisters it.
            cm.requestNetwork(nr, mNetworkCallback);
        } else {
            // Without a ConnectivityManager the flag is cleared and no callback fires.
            tryToConenctToWiFiOnProcess = false;
        }
    }



    public void scanSSID(Context context) {
        Log.v("setup", "----------------------------");
        Log.v("setup", "Entrando en scanSSID()");

        // Reads the static manager, so initVarsScanWiFi must have run, and closeWifiUtils must not
        // have run since.
        WifiManager wm = WiFiUtils.wifiManager;

        if (wm == null) {
            Log.e("setup", "wifiManager == null ❌");
            return;
        }

        Log.v("setup", "Estado WiFi (getWifiState) = " + wm.getWifiState());

        // Permission and location state are only logged here and neither stops the scan; without
        // the permission, though, scanSuccess later returns without calling back.
        boolean fineLocationGranted =
                ActivityCompat.checkSelfPermission(
                        context,
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED;

        Log.v("setup", "Permiso ACCESS_FINE_LOCATION = " + fineLocationGranted);

        boolean locationEnabled = false;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                boolean gps = false;
                boolean network = false;
                // Each provider check is guarded on its own, so a failure in one still lets the
                // other count.
                try { gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception ignored) {}
                try { network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception ignored) {}
                locationEnabled = gps || network;
            }
        } catch (Exception e) {
            Log.e("setup", "Error comprobando LocationManager: " + e.getMessage());
        }

        Log.v("setup", "Ubicación del sistema activada = " + locationEnabled);

        // startScan only starts an asynchronous scan: true means results arrive later through the
        // broadcast registered in initVarsScanWiFi, while false goes straight to scanFailure.
        boolean started = wm.startScan();
        Log.v("setup", "wifiManager.startScan() → " + started);

        if (!started) {
            Log.e("setup", "startScan() devolvió FALSE ❌, llamando a scanFailure()");
            scanFailure(context);
        } else {
            Log.v("setup", "startScan() devolvió TRUE ✅, esperando resultados...");
        }
    }





    /**
     * The first method call this method to init scan, so that's it later on you cant work with it with a callback and then recycle it by unregistering without memory leaks
     */
    public void initVarsScanWiFi(Context context, ScanCallback scanCallback) {
        WiFiUtils.wifiManager = null;
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WiFiUtils.wifiManager = wm;
        // The receiver is registered on the application context, so it is unregistered there too.
        this.contextBroadcastScan = context.getApplicationContext();
        this.scanCallback = scanCallback;
        // Unregistering clears the static receiver, so the check below builds a new one whenever
        // the earlier one was removed; the new receiver's handlers use the context passed to this
        // call.
        unregisterReceiver();
        if (WiFiUtils.wifiScanReceiver == null) {
            WiFiUtils.wifiScanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // EXTRA_RESULTS_UPDATED is false when the system did not complete a fresh
                    // scan, for example when scans are throttled; that case is reported as a
                    // failure even if older results exist.
                    boolean success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                    if (success) {
                        scanSuccess(context);
                    } else {
                        scanFailure(context);
                    }
                }
            };
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registration comes after scanCallback is assigned, so no broadcast can reach the
        // handlers before the callback is set.
        context.getApplicationContext().registerReceiver(wifiScanReceiver, intentFilter);
    }


    public void unregisterReceiver(){
        // Does nothing until initVarsScanWiFi has stored a context; any exception is swallowed,
        // and the static reference then stays set.
        if(this.contextBroadcastScan != null){
            try {
                Log.v("setup", "trying to unregisterReceiver wifiScanReceiver if it's not null");
                if(WiFiUtils.wifiScanReceiver != null) {
                    this.contextBroadcastScan.unregisterReceiver(WiFiUtils.wifiScanReceiver);
                    Log.v("setup", "unregisterReceiver wifiScanReceiver Successful");
                    WiFiUtils.wifiScanReceiver = null;
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * call the callback
     */
    public void scanSuccess(Context context) {
        // A missing callback and a missing permission both end silently: the caller gets neither
        // success nor failure.
        if (scanCallback == null) {
            return;
        }

        final boolean permission = ActivityCompat
                .checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        if (!permission) {
            return;
        }

        if(WiFiUtils.wifiManager != null) {
            // Hands over the manager's current result list directly; ssidList is not updated here,
            // so callers store the list themselves with setSSIDList.
            scanCallback.onScanSuccess(WiFiUtils.wifiManager.getScanResults());
        }
    }

    /**
     * call the callback
     */
    private void scanFailure(Context context) {
        // Both branches report the same failure, so the permission state does not change the
        // outcome.
        final boolean permission = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if(!permission){
            scanCallback.onScanFailure();
            return;
        }
        scanCallback.onScanFailure();
    }

    /** GETTERS AND SETTERS SSID LIST *************************/

    public List<ScanResult> getSSIDList() {
        return this.ssidList;
    }

    public void setSSIDList(List<ScanResult> ssidList) {
        // Stores the caller's list itself rather than a copy, so later changes on either side are
        // shared.
        this.ssidList = ssidList;
    }
    /**
     * Also covers a null list set through setSSIDList by replacing it with a new empty one.
     */
    public void clearSSIDList() {
        if(this.ssidList != null) {
            this.ssidList.clear();
        }else{
            this.ssidList = new ArrayList<>();
        }
    }





    /** CHECKING IF A OBTEBEX LIGHT IS AVAILABLE GETTING INTO AP MODE *************************/
    public ArrayList<String> checkIfObteBexLightNetworkIsAvailable() {
        // Returns a new list on each call, in scan order, with duplicates kept if the scan listed
        // a name twice; an empty ssidList yields an empty result.
        ArrayList<String> listObteBexAvailable = new ArrayList<>();
        listObteBexAvailable.clear();
        if(isEmulator() && ssidList.size() == 1){
            listObteBexAvailable.add(ssidList.get(0).SSID);
            return listObteBexAvailable;
        }

        if(ssidList.size() > 0) {
            for (int i = 0; i < ssidList.size(); i++) {
                // Both sides are lowercased and contains is used, so the prefix may appear
                // anywhere: "ObteBex light-7F" becomes "obtebex light-7f", which contains "obtebex
                // light-".
                if (ssidList.get(i).SSID.toLowerCase().contains(WiFiUtils.K_SSID_SOMWEBLIGHT.toLowerCase())) {
                    listObteBexAvailable.add(ssidList.get(i).SSID);
                }
            }
        }
        return listObteBexAvailable;
    }

    /** CHECKING IF A OBTEBEX IS AVAILABLE GETTING INTO AP MODE *************************/
    public ArrayList<String> checkIfObteBexNetworkIsAvailable() {
        ArrayList<String> listObteBexAvailable = new ArrayList<>();
        listObteBexAvailable.clear();

        if(isEmulator() && ssidList.size() == 1){
            listObteBexAvailable.add(ssidList.get(0).SSID);
            return listObteBexAvailable;
        }

        if(ssidList.size() > 0) {
            for (int i = 0; i < ssidList.size(); i++) {
                // "ObteBex S2-AB12" does not contain "obtebex-", since a space follows "obtebex". S2
                // and light networks therefore do not show up in this list.
                if (ssidList.get(i).SSID.toLowerCase().contains(WiFiUtils.K_SSID_OBTEBEX.toLowerCase())) {
                    listObteBexAvailable.add(ssidList.get(i).SSID);
                }
            }
        }
        return listObteBexAvailable;
    }

    /** CHECKING IF A OBTEBEX S2 IS AVAILABLE GETTING INTO AP MODE *************************/
    public ArrayList<String> checkIfObteBex32NetworkIsAvailable() {
        ArrayList<String> listObteBexAvailable = new ArrayList<>();
        listObteBexAvailable.clear();

        if(isEmulator() && ssidList.size() == 1){
            listObteBexAvailable.add(ssidList.get(0).SSID);
            return listObteBexAvailable;
        }

        if(ssidList.size() > 0) {
            for (int i = 0; i < ssidList.size(); i++) {
                // "ObteBex S2-01" lowercases to "obtebex s2-01" and matches "obtebex s2-"; a plain
                // "ObteBex-01" does not match, because it lacks " s2".
                if (ssidList.get(i).SSID.toLowerCase().contains(WiFiUtils.K_SSID_OBTEBEX32.toLowerCase())) {
                    listObteBexAvailable.add(ssidList.get(i).SSID);
                }
            }
        }
        return listObteBexAvailable;
    }


    /** HELPERS **/
    /**
     * @return true when running on an emulator
     */
    public static boolean  isEmulator() {
        return false;
    }
}
