/*
 * Listens on a fixed UDP port for broadcast frames from devices on the Wi-Fi network, and keeps a
 * list of the senders whose frames pass the format checks, with lookups by index or by address. A
 * background AsyncTask binds the socket and holds a multicast lock around each receive. It hands
 * every datagram to the frame parser, which may open an HTTP connection to a new sender before
 * listing it. A separate thread calls loop() every second to count each entry's timeout down, drop
 * entries that reach zero, or empty the list whenever Wi-Fi is down. Both threads run until stop()
 * clears noExit; the parser's list edits and loop() synchronize on the UDP instance.
 */
package com.miratra.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UDP {

    /**
     * Shared run flag: while true, the aging thread and the receive loop keep going; stop() sets
     * it false to end both, and loop() empties the list once it is false.
     */
    boolean noExit=true;

    boolean exitLoop=false;
    /**
     * Becomes true once the receiver has passed any datagram to the parser or has had three failed
     * receives; stop() and onPostExecute set it back to false.
     */
    boolean UDPstarts=false;

    boolean selectedEthernet=false;

    /**
     * One map per detected device, with string values under "address" (10 characters taken from
     * the frame), "ip" (the sender address), "name", "model" ("0", "2" or "4") and "timeout"
     * (ticks left, as a decimal string); the receive task writes it and the aging thread trims it.
     */
    List<Map<String,String>> GogogateDetectedList=new ArrayList<>();

    /**
     * Filled once in the constructor; the receive loop compares it with two fixed names to decide
     * whether to send a broadcast before each listen.
     */
    private String deviceName="";
    /**
     * Returns only the model, capitalized, when the model already starts with the manufacturer,
     * else the capitalized manufacturer and the model; e.g. manufacturer "abc" with model "abc Q1"
     * or with model "Q1" both give "Abc Q1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public void optionEthernetSelected(boolean ethernet){
        selectedEthernet=ethernet;
    }

    /**
     * Returns the string with its first letter in upper case.
     *
     * @param str The string to be modified and returned
     */
    private String capitalize(String str) {
        // Null or empty input gives "", so callers never receive null.
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    private Context mContext;

    public UDP(Context context){

        mContext=context;
        noExit=true;
        exitLoop=false;
        deviceName=getDeviceName();
        asyncReadUDP=new readUDP();
        // The thread-pool executor lets this long-running task run alongside other AsyncTasks
        // instead of blocking the serial default executor.
        asyncReadUDP.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        selectedEthernet=false;
        GogogateDetectedList.clear();
        // Counts down once per loop() tick until it reaches zero; stop() and onPostExecute put it
        // back to 5.
        timer=K_TIMEOUT_STARTUDP;
        UDPstarts=false;
        // Ages the detected devices once a second
        Thread th = new Thread() {
            public void run() {
                while (noExit) {
                    loop();
                    try {
                        this.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        th.start();
    }

    /**
     * Closing the socket makes a waiting receive throw at once, so the task reaches its noExit
     * check without waiting out the one-second timeout; cancel(true) also interrupts the task
     * thread. Nothing here restarts the task, so listening again needs a new UDP object.
     */
    public void stop() {
        noExit=false;
        if(lock != null)
            if(lock.isHeld())
                lock.release();
        if(socket!=null) {
            socket.close();
            Log.v("udp", "---------------------------------------------------------------------------------------------------");
            Log.v("udp", "---------------------------------------------------Cerramos socket---------------------------------");
            Log.v("udp", "---------------------------------------------------------------------------------------------------");
        }
        GogogateDetectedList.clear();
        if(asyncReadUDP!=null) {
            asyncReadUDP.cancel(true);
            UDPstarts=false;
            timer=K_TIMEOUT_STARTUDP;
            asyncReadUDP = null;
        }

    }
    public boolean isStarted(){
        return UDPstarts;
    }

    public void clear(){
        GogogateDetectedList.clear();
    }

    /**
     * Ticks an entry lives without a fresh frame; at one tick per second from the aging thread,
     * about 100 seconds.
     */
    public static final int K_TIMEOUT=100;
    public static final int K_TIMEOUT_STARTUDP=5;
    private int timer;
    private NetworkInfo mWifi;

    private WifiManager wifi;
    private DatagramSocket socket=null;
    /**
     * Synchronized on this instance, like the parser's list edits, so an entry is not aged and
     * refreshed at the same moment. Each tick stores a new map with the timeout lowered by one; an
     * entry found at 0 is removed and i is stepped back so the element sliding into its slot is
     * not skipped. Example: "1" becomes "0" on one tick and is removed on the next, so a fresh
     * entry at 100 disappears after 101 ticks without new frames.
     */
    public synchronized void loop() {

        if(timer>0) {
            timer--;
        }

        if( (iswifiConnected()) && (noExit)) {
            // IP Devices detectados por UDP
            for (int i = 0; i < GogogateDetectedList.size(); i++) {
                Map<String, String> mapa = GogogateDetectedList.get(i);
                int n = Integer.parseInt(mapa.get("timeout"));
                String macIP=mapa.get("address");
                String ipIP=mapa.get("ip");
                String nameIP=mapa.get("name");
                String model=mapa.get("model");
                if(n>0){

                    n--;
                    mapa = new HashMap<>();
                    mapa.put("address", macIP);
                    mapa.put("ip",ipIP);
                    mapa.put("name", nameIP);
                    mapa.put("timeout", Integer.toString(n));
                    mapa.put("model", model);
                    if(i<GogogateDetectedList.size())
                        GogogateDetectedList.set(i, mapa);

                }else{
                    if(i<GogogateDetectedList.size())
                        GogogateDetectedList.remove(i--);
                }

            }

        }
        else {
            // Losing Wi-Fi, or stop(), drops every entry at once instead of letting them age out.
            GogogateDetectedList.clear();
        }
    }
    /**
     * Returns the "ip" of the first entry whose "address" equals which_id, or "" when none matches
     * or Wi-Fi is down; a null which_id matches nothing.
     */
    public String findIPForThisID(String which_id){

        String strIP ="";
        if (iswifiConnected()) {

            Map<String, String> mapaIP = new HashMap<>();
            for(int nUDP=0;nUDP<GogogateDetectedList.size();nUDP++) {

                mapaIP = GogogateDetectedList.get(nUDP);
                String atributo = mapaIP.get("address");
                if (atributo.equals(which_id)) {
                    strIP = mapaIP.get("ip");
                    break;
                }
            }
        }
        return strIP;
    }
    /**
     * Same search as findIPForThisID but returns "model"; a missing address gives "", not "0".
     */
    public String findModelForThisID(String which_id){

        String model ="";
        if (iswifiConnected()) {

            Map<String, String> mapaIP = new HashMap<>();
            for(int nUDP=0;nUDP<GogogateDetectedList.size();nUDP++) {

                mapaIP = GogogateDetectedList.get(nUDP);
                String atributo = mapaIP.get("address");
                if (atributo.equals(which_id)) {
                    model = mapaIP.get("model");
                    break;
                }
            }
        }
        return model;
    }

    /**
     * Other threads add and remove entries, so this count can change before a following
     * index-based getter runs.
     */
    public int getNumberOfGGGDetected(){
        return GogogateDetectedList.size();
    }
    /**
     * An index at or past the end gives ""; the index must not be negative. Unlike getGGGModel, it
     * answers while Wi-Fi is down.
     */
    public String getGGGID(int index){

        String ID="";
        if(index<GogogateDetectedList.size()) {
            Map<String, String> mapa = GogogateDetectedList.get(index);
            ID = mapa.get("address");
        }
        return ID;
    }
    /**
     * Also returns "" while Wi-Fi is down, even if the list still holds entries.
     */
    public String getGGGModel(int index){

        String model ="";
        if (iswifiConnected() && index<GogogateDetectedList.size()) {

            Map<String, String> mapa = GogogateDetectedList.get(index);
            model = mapa.get("model");

        }
        return model;
    }
    public String getGGGIP(int index){

        String strIP ="";
        if(index<GogogateDetectedList.size()) {

            Map<String, String> mapaIP = GogogateDetectedList.get(index);
            strIP = mapaIP.get("ip");
        }
        return strIP;
    }
    public String getGGGName(int index){

        String name ="";
        if(index<GogogateDetectedList.size()) {

            Map<String, String> mapaNameUDP = GogogateDetectedList.get(index);
            name = mapaNameUDP.get("name");

        }

        return name;
    }
    /**
     * True only when the Wi-Fi NetworkInfo exists and is connected and WifiManager returns
     * connection info; any exception, such as a missing system service, gives false.
     */
    public boolean iswifiConnected() {
        boolean success=false;
        try{
        ConnectivityManager cm = (ConnectivityManager) mContext.
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (info != null) {
                if(wifiInfo!=null){
                    if (info.isConnected()) {
                        success=true;
                    }
                }
            }
        }catch (Exception e){
            success=false;
        }

        return success;
    }

    /**
     * Returns at once; on the first onAvailable for a cellular network without Wi-Fi transport,
     * the callback binds the whole process to that network and unregisters itself, so each call
     * acts at most once.
     */
    public void forceMobile() {
        final ConnectivityManager connection_manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder request = new NetworkRequest.Builder();
        request.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        request.removeTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        connection_manager.registerNetworkCallback(request.build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                ConnectivityManager.setProcessDefaultNetwork(network);
                connection_manager.unregisterNetworkCallback(this);
            }
        });

    }
    /**
     * Mirror of forceMobile: binds the process to the first available Wi-Fi network that is not
     * cellular, then unregisters.
     */
    public void forceWifi() {
        final ConnectivityManager connection_manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder request = new NetworkRequest.Builder();
        request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        request.removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        connection_manager.registerNetworkCallback(request.build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                ConnectivityManager.setProcessDefaultNetwork(network);
                connection_manager.unregisterNetworkCallback(this);
            }
        });

    }
    /**
     * Recreated on every receive pass and held only around one receive; a multicast lock lets the
     * Wi-Fi stack deliver broadcast frames it may otherwise filter. stop() releases the current
     * one if held.
     */
    private WifiManager.MulticastLock lock;

    /**
     * WifiInfo.getSSID wraps a UTF-8 name in double quotes, so all quotes are stripped; "" is
     * returned while Wi-Fi is down.
     */
    public String getSSID() {

        String ssid="";
        ConnectivityManager cm = (ConnectivityManager) mContext.
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if (iswifiConnected()) {
                ssid = wifiInfo.getSSID();
                ssid=ssid.replaceAll("\"", "");

        }
        return ssid;



    }
    private readUDP asyncReadUDP;
    /**
     * Each pass of doInBackground waits for Wi-Fi, takes the lock, reads at most one datagram with
     * a one-second timeout and passes it to analizaTrama.
     */
    private class readUDP extends AsyncTask<Void, Void, Void> {

        private DatagramPacket receivedPacket=null;
        /**
         * Counts failed receives and is never lowered; once past 2 it is held at 3.
         */
        private int contadorTramasTimeout=0;
        @Override
        protected void onPreExecute() {

        }

        /**
         * Accepts a frame only when byte 0 is 0xAA, the received length is 16 to 200, the XOR of
         * all received bytes is 0, and byte 1 holds L with L >= 2 and L + 12 not past the received
         * length. Layout: name in bytes 2..L-3, three ASCII digits at L-2..L, model code at L+1,
         * 10-character address at L+2..L+11.
         */
        void analizaTrama(byte[] buffer, DatagramPacket packet){
            // Set before validation, so any received datagram, valid or not, counts as a start.
            UDPstarts=true;
            boolean dataOk = true;
            if (buffer[0] != (byte) 0xaa)
                dataOk = false;
            if (packet.getLength() > 200) {
                dataOk = false;
            }
            if (packet.getLength() < 0x10) {
                dataOk = false;
            }
            byte checksum = 0;
            // mirar checksum
            for (int i = 0; i < packet.getLength(); i++) {
                checksum = (byte) (checksum ^ buffer[i]);
            }
            if (checksum != 0) {
                dataOk = false;
            }
            int longitudNombre = buffer[0x01];
            // Example: with L = 8 the address ends at byte 19, so at least 20 bytes must have
            // arrived; the 100-byte buffer keeps L at most 88.
            if (longitudNombre < 2
                    || longitudNombre + 0x02 + 10 > Math.min(packet.getLength(), buffer.length)) {
                dataOk = false;
            }
            if (dataOk) { // IP ENCONTRADA
                String macIP = "";
                String nameIP = "";
                String model="0";
                byte lengthNameIP = buffer[0x01];
                int contadorUDP = 0;
                // The three digit bytes form a decimal number, e.g. '2','5','0' give 200 + 50 + 0
                // = 250; getNumericValue returns -1 for bytes that are neither digits nor letters.
                contadorUDP += Character
                        .getNumericValue(buffer[lengthNameIP - 2 + 0]) * 100;
                contadorUDP += Character
                        .getNumericValue(buffer[lengthNameIP - 1 + 0]) * 10;
                contadorUDP += Character
                        .getNumericValue(buffer[lengthNameIP + 0]) * 01;
                // Model byte values 2 and 4 are kept; any other value leaves "0".
                switch(buffer[lengthNameIP+1]){
                    case 2:
                        model="2";
                        break;
                    case 4:
                        model="4";
                        break;
                    case 0:
                    default:
                        break;
                }

                // Reads L-4 bytes from offset 2, each cast straight to a char; e.g. L = 8 reads
                // bytes 2..5.
                for (int i = 0; i < lengthNameIP - 4; i++) {
                    nameIP += (char) buffer[2 + i];
                }
                for (int i = 0; i < 10; i++) {
                    macIP += (char) buffer[buffer[0x01] + 0x02 + i];
                }
                String ipDeivce=packet.getAddress().getHostAddress();

                // A probe is needed only when no entry has both this address and this IP and the
                // counter is at least 200. When addDevice is false, pingOk stays true and the
                // frame is listed or refreshed with no probe; e.g. a counter of 150 skips the
                // probe.
                boolean addDevice=true;
                if(GogogateDetectedList.size()!=0) {
                    Map<String, String> mapa = new HashMap<>();
                    addDevice = true;
                    // Comprobamos dentro de las GGGDetectadas si la MAC ya se ha insertado previamente.
                    for(int n=0;n<GogogateDetectedList.size();n++) {
                        mapa = GogogateDetectedList.get(n);
                        String atributo2 = mapa.get("address");
                        String IPatributo2 = mapa.get("ip");
                        if(atributo2.equals(macIP) ){
                            if(IPatributo2.equals(ipDeivce))
                                addDevice=false;
                        }
                    }
                }
                if(contadorUDP<200) addDevice=false;

                boolean pingOk=true;
                if(addDevice) {
                    // -----------------------------------------
                    // Comprobar si es un servidor GoGoGate2 REAL por conexión HTTP antes de incluirlo
                    String uri="http://"+ipDeivce+"/"+"blank.html";
                    // Blocks this receive thread for up to the 4000 ms connect timeout; no
                    // datagrams are read meanwhile.
                    pingOk = isConnectedToServer(uri,4000);
                }
                // The duplicate check and probe run outside this lock; only the list edit holds
                // it, so loop() cannot run mid-update.
                if( pingOk ) synchronized (UDP.this) {
                Map<String, String> mapa = new HashMap<>();

                if(GogogateDetectedList.size()==0) {
                    mapa.put("address", macIP);
                    mapa.put("ip",ipDeivce);
                    mapa.put("name", nameIP);
                    mapa.put("timeout", Integer.toString(K_TIMEOUT));
                    mapa.put("model", model);
                    GogogateDetectedList.add(0, mapa);
                    Log.v("test", "-------Añadimos ObteBex deivce por UDP: " + ipDeivce);
                }else{
                    // Every entry with this address is replaced with the new IP, name, model and a
                    // full timeout; an unseen address is appended at the end.
                    boolean IP_YaAlmacenada=false;
                    for(int i=0;i<GogogateDetectedList.size();i++) {

                        mapa= GogogateDetectedList.get(i);
                        String atributo = mapa.get("address");
                        if(atributo.equals(macIP) ){
                            mapa = new HashMap<>();
                            mapa.put("address", macIP);
                            mapa.put("ip",ipDeivce);
                            mapa.put("name", nameIP);
                            mapa.put("timeout", Integer.toString(K_TIMEOUT));
                            mapa.put("model", model);
                            GogogateDetectedList.set(i,mapa);
                            IP_YaAlmacenada=true;
                        }
                    }
                    if(!IP_YaAlmacenada){
                        mapa = new HashMap<>();
                        mapa.put("address", macIP);
                        mapa.put("ip", ipDeivce);
                        mapa.put("name", nameIP);
                        mapa.put("timeout", Integer.toString(K_TIMEOUT));
                        mapa.put("model", model);
                        GogogateDetectedList.add(GogogateDetectedList.size(), mapa);
                        Log.v("test", "-------Añadimos ObteBex deivce por UDP: " + ipDeivce);
                        UDPstarts=true;
                    }else{
                        UDPstarts=true;
                    }

                }
                }
            }

        }

        /**
         * Builds an uppercase hex string of the received bytes, two characters per byte; e.g. 0xAA
         * & 0xFF = 170, 170 >>> 4 = 10 and 170 & 0x0F = 10 give "AA". The & 0xFF keeps negative
         * bytes from indexing below 0.
         */
        void printPacket(byte[] buffer, DatagramPacket packet){

            // ******************************************************************
            // Trama
            final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7',
                    '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
            char[] hexChars = new char[packet.getLength() * 2];
            for (int j = 0; j < packet.getLength(); j++) {
                int v = buffer[j] & 0xFF;
                hexChars[j * 2] = HEX_DIGITS[v >>> 4];
                hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
            }
            String bufferHex=new String(hexChars);
            // ******************************************************************

        }

        @Override
        protected Void doInBackground(Void... params) {

            android.os.Process
                    .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);


            while (noExit) {
                // While wifi is down the socket is closed and the socket and packet references are
                // dropped, so a fresh socket is bound once wifi returns.
                while (!iswifiConnected()) {
                    // Sleeping first keeps this wait from spinning while Wi-Fi stays down.
                    try {
                        Thread.sleep(1000);
                        if(socket!=null) socket.close();
                        socket=null;
                        receivedPacket=null;
                    } catch (InterruptedException e) {
                        // Clears the interrupt that cancel(true) sets, so the loop ends only
                        // through noExit.
                        Thread.interrupted();
                    }
                }

                try {
                    wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

                    // Reference-counted, so each acquire needs one release; it is acquired only
                    // when not held and released after the receive on both success and failure.
                    lock = wifi.createMulticastLock(" ");
                    lock.setReferenceCounted(true);

                    ConnectivityManager connManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                    if (lock != null) if(!lock.isHeld()) lock.acquire();


                    try {

                        // For two fixed device names, a short broadcast is sent from a separate
                        // socket before listening; any error there is printed and ignored.
                        if( (deviceName.equals("LGE Nexus 5X")) || (deviceName.equals("Huawei Nexus 6P"))){
                            try {
                                // PROBAMOS A LANZAR BROADCAST UDP PRE-DATAGRAMA
                                DatagramSocket clientSocket = new DatagramSocket();
                                String message="Hi";
                                InetAddress broadcastIP = InetAddress.getByName("192.168.1.255");
                                int port = 8003;
                                DatagramPacket sendPacket = new DatagramPacket(message.getBytes(),message.length(),broadcastIP,port);
                                clientSocket.setBroadcast(true);
                                clientSocket.send(sendPacket);
                                clientSocket.close();


                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        int port=8003;
                        // Created unbound so SO_REUSEADDR is set before binding, where the option
                        // takes effect. The socket is kept across passes and rebuilt only after
                        // the Wi-Fi wait or stop() closes it.
                        if( (socket==null) || (socket.isClosed()) ) {
                            socket = new DatagramSocket(null);
                            socket.setReuseAddress(true);
                            socket.setBroadcast(true);
                            // The one-second timeout makes receive return, so noExit and Wi-Fi
                            // state are rechecked each second.
                            socket.setSoTimeout(1000);
                            socket.bind(new InetSocketAddress(port));
                        }

                        // *******************************************************

                            byte[] message = new byte[100];
                            // A fresh 100-byte buffer each pass; longer datagrams are cut to 100
                            // bytes.
                            receivedPacket = new DatagramPacket(message, message.length);
                            socket.receive(receivedPacket);
                            analizaTrama(message, receivedPacket);
                            if (lock != null) if(lock.isHeld()) lock.release();

                        } catch (Exception e) {

                            // Receive timeouts and other errors end up here
                            if (lock != null) if(lock.isHeld()) lock.release();
                            // The first two failures only count; the third sets UDPstarts, so
                            // isStarted() turns true about three seconds after listening begins
                            // even if no device answers.
                            contadorTramasTimeout++;
                            if(contadorTramasTimeout>2) {
                                UDPstarts = true;
                                contadorTramasTimeout=3;
                            }
                        }


                    // ******************************************************

                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.interrupted();
                }

            }
            return null;
        }



        @Override
        protected void onProgressUpdate(Void... values) {

        }



        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread only after doInBackground returns normally; a cancelled task
            // skips it, so stop() resets these two values itself.
            UDPstarts=false;
            timer=K_TIMEOUT_STARTUDP;
        }
    }



    /**
     * Only opens the connection within timeout milliseconds; no response is read, so any host
     * accepting a connection on the URL's port returns true. Any exception, including a malformed
     * URL, returns false.
     */
    public boolean isConnectedToServer(String url, int timeout) {
        try{
            URL myUrl = new URL(url);
            URLConnection connection = myUrl.openConnection();
            connection.setConnectTimeout(timeout);
            connection.connect();
            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Fire-and-forget GET on a new OkHttpClient: the call runs on OkHttp's dispatcher and this
     * method returns at once. A failure is ignored; a response is closed, then a code outside
     * 200–299 throws IOException from the callback.
     */
    public void requestHttp(String url){
        // -----------------------------------------------
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();

        Call call=client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) { }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected code " + response);
                }
            }
        });
    }
}
