/*
 * Drives one step of a device setup walkthrough that finds the device's Wi-Fi network or, on
 * request, listens for it over UDP. onCreateView reads the model code from the hosting
 * TourActivity and turns anything other than "0", "2" or "4" into "0". initTextandGifs then picks
 * the texts, image and GIF from that code and from whether the activity's new setup is enabled.
 * initFunctions, which needs an attached fragment, starts an automatic countdown that scans for
 * networks and hands a chosen SSID to the activity, or moves the pager on timeout. The next button
 * starts a second, manual countdown that polls the UDP listener, and closeAll, run from onPause,
 * onStop and onDestroy, cancels both countdowns and stops the listener.
 */
package com.obtebex.app.views.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.miratra.core.UDP;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.obtebex.app.R;
import com.obtebex.app.utils.WiFiUtils;
import com.obtebex.app.views.init.TourActivity;

import java.util.ArrayList;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Acts as its own GIF animation listener, so onAnimationCompleted can swap a finished one-shot GIF
 * for its looping one, and as the one click listener shared by the next and back buttons.
 */
public class TourPage3 extends Fragment implements AnimationListener, View.OnClickListener {

    /**
     * Drawable currently shown by gifImageView; loadGif and onAnimationCompleted replace it, and
     * it stays null until a GIF is loaded.
     */
    private GifDrawable gifDrawable;
    private GifImageView gifImageView;
    private WiFiUtils wutils;
    /**
     * False while the first GIF plays; set true once onAnimationCompleted has switched to the
     * looping resource, so later completions leave the animation alone.
     */
    private boolean loop = false;
    /**
     * Resource that onAnimationCompleted swaps in after the first play-through.
     */
    private int loopAnim;

    /**
     * Picker shown when more than one matching SSID is found; onResume and initFunctions dismiss
     * any that is still open.
     */
    private AlertDialog dialogListSSID;
    private TextView descripcionText;
    private TextView tituloText;
    /**
     * Model code, kept to "0", "2" or "4" by onCreateView; it selects the texts, which SSID list
     * is read, which page the timeout moves to and which setup call a UDP match makes.
     */
    private String currentmodel = "0";
    private ImageView wifiSearch;
    private WifiManager wifiManager;

    private LinearLayout nextButton;
    private LinearLayout backButton;
    /**
     * Created lazily by the next button and stopped either by closeAll or when the manual
     * countdown ends.
     */
    private UDP udp;

    private ViewGroup view;
    /**
     * Set when the automatic countdown runs out; onStop then steps the activity back once, and
     * onCreateView and onResume clear it.
     */
    private boolean skipback;

    /**
     * Automatic scan countdown. Only closeAll resets it to null, and cancelling it inside its own
     * tick does not, so initFunctions starts nothing new until closeAll has run.
     */
    private CountDownTimer cdTimer = null;
    /**
     * Manual UDP countdown started by the next button; a new press cancels any one still running.
     */
    private CountDownTimer manualConnectTimer = null;

    /**
     * Binds views, wires both buttons to onClick and reads the model. No countdown starts here;
     * that is left to initFunctions.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = (ViewGroup) inflater.inflate(R.layout.fragment_tour_page_3, container, false);

        wifiSearch = view.findViewById(R.id.wifi_search);
        gifImageView = view.findViewById(R.id.swl_tour3);
        descripcionText = view.findViewById(R.id.descripcion_text);
        tituloText = view.findViewById(R.id.titulo_text);

        nextButton = view.findViewById(R.id.next_button);
        backButton = view.findViewById(R.id.back_button); // Retroceder

        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // The activity's model code is normalised here, e.g. "3" or null both become "0", so each
        // later if/else chain over "0", "2" and "4" always has a branch that matches.
        currentmodel = ((TourActivity) requireActivity()).getCurrentModel();
        if (currentmodel != null) {
            if (!currentmodel.equals("2") && !currentmodel.equals("0") && !currentmodel.equals("4")) {
                currentmodel = "0";
            }
        } else {
            currentmodel = "0";
        }

        // Texts and images are set before any countdown runs; initFunctions calls this again,
        // which also replaces the countdown title with the plain one.
        initTextandGifs();
        // The countdown scans through this helper and reads its three per-model network lists.
        wutils = WiFiUtils.getInstance();

        skipback = false;

        return view;
    }

    /**
     * Chooses texts and artwork from the model and the setup mode. Models "0" and "4" use the same
     * resources, while "2" uses its own image and, in the old setup, its own title and description
     * with no GIF loaded.
     */
    private void initTextandGifs() {

        // With the new setup the loading GIF replaces the static image and the next button is
        // hidden, so the manual UDP search cannot be started from it; otherwise the static image
        // shows and the GIF view is hidden.
        if (((TourActivity) requireActivity()).isEnableNewSetup()) {

            if (currentmodel.equals("0")) {
                wifiSearch.setImageResource(R.drawable.tour3_image_sw);
                tituloText.setText(R.string.tour_text_title_2);
                descripcionText.setText(R.string.tour_text_description_2_SW);
                loadGif(R.drawable.loading, R.drawable.loading);

                nextButton.setVisibility(LinearLayout.INVISIBLE);
                wifiSearch.setVisibility(ImageView.GONE);
                gifImageView.setVisibility(View.VISIBLE);
            } else if (currentmodel.equals("2")) {
                wifiSearch.setImageResource(R.drawable.tour3_image_swl);
                tituloText.setText(R.string.tour_text_title_2);
                descripcionText.setText(R.string.tour_text_description_2_SWL);
                loadGif(R.drawable.loading, R.drawable.loading);

                nextButton.setVisibility(LinearLayout.INVISIBLE);
                wifiSearch.setVisibility(ImageView.GONE);
                gifImageView.setVisibility(View.VISIBLE);
            } else if (currentmodel.equals("4")) {
                wifiSearch.setImageResource(R.drawable.tour3_image_sw);
                tituloText.setText(R.string.tour_text_title_2);
                descripcionText.setText(R.string.tour_text_description_2_SW);
                loadGif(R.drawable.loading, R.drawable.loading);

                nextButton.setVisibility(LinearLayout.INVISIBLE);
                wifiSearch.setVisibility(ImageView.GONE);
                gifImageView.setVisibility(View.VISIBLE);
            }

        } else {

            if (currentmodel.equals("0")) {
                wifiSearch.setImageResource(R.drawable.tour3_image_sw);
                tituloText.setText(R.string.tour_text_title_2);
                descripcionText.setText(R.string.tour_text_description_2_SW);
                loadGif(R.drawable.loading, R.drawable.loading);

                wifiSearch.setVisibility(ImageView.VISIBLE);
                gifImageView.setVisibility(View.GONE);
            } else if (currentmodel.equals("2")) {
                wifiSearch.setImageResource(R.drawable.tour3_image_swl);

                tituloText.setText(R.string.tour_text_title_3_SWL);
                descripcionText.setText(R.string.tour_text_description_3_SWL);

                wifiSearch.setVisibility(ImageView.VISIBLE);
                gifImageView.setVisibility(View.GONE);
            } else if (currentmodel.equals("4")) {
                wifiSearch.setImageResource(R.drawable.tour3_image_sw);
                tituloText.setText(R.string.tour_text_title_2);
                descripcionText.setText(R.string.tour_text_description_2_SW);
                loadGif(R.drawable.loading, R.drawable.loading);

                wifiSearch.setVisibility(ImageView.VISIBLE);
                gifImageView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Closes any wait dialog or SSID picker left from an earlier connect attempt and clears
     * skipback, so coming back to this page does not step back again.
     */
    @Override
    public void onResume() {
        super.onResume();

        WaitDialog.dismiss();
        Log.v("setup", "Dialog dissmiss t3 1");

        if (dialogListSSID != null) {
            dialogListSSID.dismiss();
        }

        skipback = false;
    }

    /**
     * Cancels both countdowns and stops the UDP listener, nulling each one so repeated calls from
     * onPause, onStop and onDestroy do nothing more and a later initFunctions can create a fresh
     * scan countdown.
     */
    public void closeAll() {

        if (cdTimer != null) {
            Log.v("setup", "Tourpage3: Cancel timer for scan SSID");
            cdTimer.cancel();
            cdTimer = null;
        }

        if (manualConnectTimer != null) {
            manualConnectTimer.cancel();
            manualConnectTimer = null;
        }

        if (udp != null) {
            udp.stop();
            udp = null;
        }
    }

    /**
     * Timers and the listener stop whenever the page loses the foreground, and none of them is
     * restarted on resume.
     */
    @Override
    public void onPause() {
        super.onPause();

        closeAll();

        Log.v("setup", "-- ON PAUSE TOUR 3 ACTIVITY--");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        closeAll();

        Log.v("setup", "-- ON DESTROY TOUR 3 ACTIVITY--");
    }

    @Override
    public void onStop() {
        super.onStop();

        // Timers stop before the step back below, so no tick runs against a page that is leaving.
        closeAll();

        Log.v("setup", "-- ON STOP TOUR 3 ACTIVITY--");

        // Only the new setup steps back, and only after the automatic countdown has finished; the
        // flag is cleared first so a second onStop does not repeat the step.
        if (((TourActivity) requireActivity()).isEnableNewSetup()) {
            if (skipback) {
                skipback = false;
                ((TourActivity) requireActivity()).back();
            }
        }
    }

    /**
     * Starts the activity's Wi-Fi helper, resets texts and dialogs and, in the new setup, starts
     * the automatic scan countdown. It must run while the fragment is attached, since it uses
     * requireActivity and the context from getContext.
     */
    public void initFunctions() {
        ((TourActivity) requireActivity()).startInitWUtils();

        Log.v("Setup", "Init fuctions and Wi-Fi");

        initTextandGifs();

        final Context context = getContext();

        if (dialogListSSID != null) {
            dialogListSSID.dismiss();
        }

        WaitDialog.dismiss();
        Log.v("setup", "Dialog dissmiss t3 2");

        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        //Check if Wi-FI is enabled
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED || wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING) {
            // The warning only informs; the countdown below still starts while Wi-Fi is off.
            showAlertNoWIFI();
        }

        if (((TourActivity) requireActivity()).isEnableNewSetup()) {
            // Only one scan countdown exists at a time. The SSID list is cleared first so results
            // from an earlier scan cannot trigger a connection.
            if (cdTimer == null) {
                wutils.clearSSIDList();

                // Ticks once per second for the activity's automatic time limit; cont counts the
                // ticks from zero.
                cdTimer = new CountDownTimer(TourActivity.K_AUTOMATIC_TIME_TO_CONNECT_MS, 1000) {
                    Handler handler = null;
                    int cont = 0;


                    @Override
                    public void onTick(long millisUntilFinished) {

                        Log.v("setup", "Counter time:" + cont);

                        if (((TourActivity) requireActivity()).isEnableNewSetup()) {
                            // The shown count starts from 120 and falls by one per tick, e.g. on
                            // the sixth tick cont is 5 and the title ends in "( 115s... )".
                            String titulo = getString(R.string.tour_text_title_2) + " ( " + (120 - cont) + "s... )";
                            tituloText.setText(titulo);
                        }

                        // A scan is requested on the first tick and again on the sixty-first, so a
                        // device missed by the first scan gets a second chance.
                        if (cont == 0 || cont == 60) {
                            wutils.scanSSID(requireContext());
                        }

                        // All three model lists are read, so a network of any model ends the
                        // countdown, even when the evaluation below then finds none for the
                        // current model.
                        ArrayList<String> listObteBex = wutils.checkIfObteBexNetworkIsAvailable();
                        ArrayList<String> listObteBexLight = wutils.checkIfObteBexLightNetworkIsAvailable();
                        ArrayList<String> listObteBex32 = wutils.checkIfObteBex32NetworkIsAvailable();


                        if (listObteBex.size() != 0 || listObteBexLight.size() != 0 || listObteBex32.size() != 0) {
                            Log.v("setup", "No more SCAN, SSIDList complete");

                            // The handler is created only on the first tick that sees a network,
                            // so the evaluation is posted once per countdown.
                            if (handler == null) {

                                handler = new Handler(Looper.getMainLooper());

                                // After 2000 ms on the main thread the list for the current model
                                // alone is read again and decides what to connect to.
                                handler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {

                                        try {
                                            Log.v("setup", "Enter to evaluate SSIDs");

                                            // One matching SSID connects at once, more than one
                                            // opens a picker, and an empty list does nothing.
                                            if (currentmodel.equals("0")) {
                                                final ArrayList<String> listSSID = wutils.checkIfObteBexNetworkIsAvailable();

                                                if (listSSID.size() > 0) {
                                                    // Several candidates: the picker lists them with a
                                                    // red title, and a click connects to that SSID,
                                                    // cancels the countdown and closes the picker.
                                                    if (listSSID.size() > 1) {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                        @SuppressLint("InflateParams") View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_corporate, null);
                                                        builder.setView(dialogView);

                                                        TextView title = dialogView.findViewById(R.id.dialog_title);
                                                        title.setTextColor(Color.RED);
                                                        ListView listView = dialogView.findViewById(R.id.dialog_list);

                                                        dialogListSSID = builder.create();

                                                        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, listSSID);
                                                        listView.setAdapter(adapter);
                                                        // Set item click listener for ListView items
                                                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                            @Override
                                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                                // Handle the click event for the selected item
                                                                String selectedItem = listSSID.get(position);
                                                                Log.v("setup", "Launching forceToConnectToWiFi");
                                                                ((TourActivity) requireActivity()).forceToConnectToWiFi(selectedItem);
                                                                Log.v("setup", "cdTimer cancel 1");
                                                                // This cancel belongs to the enclosing countdown,
                                                                // because neither the click listener nor the
                                                                // runnable has a cancel method of its own.
                                                                cancel();
                                                                dialogListSSID.dismiss(); // Dismiss the dialog
                                                            }
                                                        });
                                                        dialogListSSID.show();

                                                    } else {
                                                        // Exactly one candidate connects without asking the
                                                        // user.
                                                        Log.v("setup", "Launching forceToConnectToWiFi");
                                                        ((TourActivity) requireActivity()).forceToConnectToWiFi(listSSID.get(0));
                                                        Log.v("setup", "cdTimer cancel 2");
                                                        cancel();
                                                    }
                                                }

                                            } else if (currentmodel.equals("2")) {
                                                // Same flow for model "2", reading the Light list.
                                                final ArrayList<String> listSSID = wutils.checkIfObteBexLightNetworkIsAvailable();

                                                if (listSSID.size() > 0) {
                                                    if (listSSID.size() > 1) {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                        @SuppressLint("InflateParams") View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_corporate, null);
                                                        builder.setView(dialogView);

                                                        TextView title = dialogView.findViewById(R.id.dialog_title);
                                                        title.setTextColor(Color.RED);
                                                        ListView listView = dialogView.findViewById(R.id.dialog_list);

                                                        dialogListSSID = builder.create();

                                                        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, listSSID);
                                                        listView.setAdapter(adapter);
                                                        // Set item click listener for ListView items
                                                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                            @Override
                                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                                // Handle the click event for the selected item
                                                                String selectedItem = listSSID.get(position);
                                                                Log.v("setup", "Launching forceToConnectToWiFi");
                                                                ((TourActivity) requireActivity()).forceToConnectToWiFi(selectedItem);
                                                                Log.v("setup", "cdTimer cancel 3");
                                                                cancel();
                                                                dialogListSSID.dismiss(); // Dismiss the dialog
                                                            }
                                                        });
                                                        dialogListSSID.show();

                                                    } else {
                                                        Log.v("setup", "Launching forceToConnectToWiFi");
                                                        ((TourActivity) requireActivity()).forceToConnectToWiFi(listSSID.get(0));
                                                        Log.v("setup", "cdTimer cancel 4");
                                                        cancel();
                                                    }
                                                }

                                            } else if (currentmodel.equals("4")) {
                                                // Same flow for model "4", reading the 32 list.
                                                final ArrayList<String> listSSID = wutils.checkIfObteBex32NetworkIsAvailable();

                                                if (listSSID.size() > 0) {
                                                    if (listSSID.size() > 1) {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                        @SuppressLint("InflateParams") View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_corporate, null);
                                                        builder.setView(dialogView);

                                                        TextView title = dialogView.findViewById(R.id.dialog_title);
                                                        title.setTextColor(Color.RED);
                                                        ListView listView = dialogView.findViewById(R.id.dialog_list);

                                                        dialogListSSID = builder.create();

                                                        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, listSSID);
                                                        listView.setAdapter(adapter);
                                                        // Set item click listener for ListView items
                                                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                            @Override
                                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                                // Handle the click event for the selected item
                                                                String selectedItem = listSSID.get(position);
                                                                Log.v("setup", "Launching forceToConnectToWiFi");
                                                                ((TourActivity) requireActivity()).forceToConnectToWiFi(selectedItem);
                                                                Log.v("setup", "cdTimer cancel 3");
                                                                cancel();
                                                                dialogListSSID.dismiss(); // Dismiss the dialog
                                                            }
                                                        });
                                                        dialogListSSID.show();

                                                    } else {
                                                        Log.v("setup", "Launching forceToConnectToWiFi");
                                                        ((TourActivity) requireActivity()).forceToConnectToWiFi(listSSID.get(0));
                                                        Log.v("setup", "cdTimer cancel 4");
                                                        cancel();
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            // Any failure while evaluating, e.g. requireActivity
                                            // throwing because the fragment has been detached, is
                                            // only logged and the page stays as it is.
                                            Log.v("setup", "Error to get checkIfObteBexLightNetworkIsAvailable");
                                        }
                                    }
                                }, 2000);
                            }

                            // Ending the countdown here stops further ticks, and because cancel
                            // does not run onFinish, the timeout navigation never happens; the
                            // delayed runnable still runs.
                            cancel();
                        }


                        cont++;
                    }

                    @Override
                    public void onFinish() {
                        // The target page is the no-access-point page: 5 for "0", 3 for "2" and 4
                        // for "4".
                        if (currentmodel.equals("0")) {
                            ((TourActivity) requireActivity()).setViewPagesTo(5);
                        } else if (currentmodel.equals("2")) {
                            ((TourActivity) requireActivity()).setViewPagesTo(3);
                        } else if (currentmodel.equals("4")) {
                            ((TourActivity) requireActivity()).setViewPagesTo(4);
                        }

                        // onStop reads this flag to step the activity back when the page leaves.
                        skipback = true;
                        Log.v("setup", "finish countdown");
                    }
                }.start();
            }
        }
    }

    /**
     * Shows res and keeps resAnim for onAnimationCompleted to swap in after the first play. The
     * view's drawable is cast to GifDrawable, so res must be a GIF resource. The previous drawable
     * is stopped first so it does not keep animating.
     */
    public void loadGif(int res, int resAnim) {
        if (gifDrawable != null) {
            gifDrawable.stop();
        }
        loop = false;
        loopAnim = resAnim;
        if (gifImageView != null) {
            gifImageView.setImageResource(res);
            gifDrawable = (GifDrawable) gifImageView.getDrawable();
            gifDrawable.addAnimationListener(this);
        }
    }

    /**
     * Reloads the loading GIF and starts it; gifDrawable is taken from gifImageView, so the view
     * must already be bound.
     */
    public void startGif() {
        loadGif(R.drawable.loading, R.drawable.loading);
        gifDrawable.start();
    }

    /**
     * Stops the animation and clears the view with resource 0, while the stopped drawable stays in
     * gifDrawable.
     */
    public void stopGif() {
        if (gifDrawable != null) {
            gifDrawable.stop();
            gifImageView.setImageResource(0);
        }
    }

    public void pause() {
        if (gifDrawable != null) {
            gifDrawable.pause();
        }
    }

    /**
     * Only on the first completion does this switch to loopAnim and play it with a loop count of
     * 1000. loop then stays true, so the looping drawable's own completions are ignored until
     * loadGif resets it.
     */
    @Override
    public void onAnimationCompleted(int loopNumber) {
        if (!loop) {
            gifDrawable.stop();
            loop = true;
            gifImageView.setImageResource(loopAnim);
            gifDrawable = (GifDrawable) gifImageView.getDrawable();
            gifDrawable.addAnimationListener(this);
            gifDrawable.setLoopCount(1000);
            gifDrawable.start();
        }
    }

    /**
     * Alert Messages.
     */

    private void showAlertNoWIFI() {
        // Non-cancelable error tip shown for 2000 ms asking the user to enable Wi-Fi.
        TipDialog.show(getString(R.string.WiFiNoEnableDescription), WaitDialog.TYPE.ERROR, 2000)
                .setCancelable(false);
    }

    /**
     * Shows a wait dialog with the connecting text, which dissmissAlertConnecting closes again.
     */
    @SuppressLint("StringFormatInvalid")
    public void showAlertConnecting() {
        WaitDialog.show(getResources().getString(R.string.conn_text_description_connecting));
    }

    public void dissmissAlertConnecting() {
        WaitDialog.dismiss();
        Log.v("setup", "Dialog dissmiss t3 3");
    }

    /**
     * Next creates a UDP listener if none exists and starts a manual countdown that polls it; back
     * returns through the activity.
     */
    @Override
    public void onClick(View v) {
        if (v == nextButton) {
            if (udp == null) {
                Log.v("setup", "Starting UDP in Tour 3");
                udp = new UDP(getActivity());
            }

            // 60000 ms in 1000 ms steps. Each tick rewrites the wait dialog with integer seconds,
            // e.g. 59998 ms left shows "59s". A countdown still running is cancelled first.
            if (manualConnectTimer != null) {
                manualConnectTimer.cancel();
            }
            // Uses the activity's manual time limit, ticking once per second.
            manualConnectTimer = new CountDownTimer(TourActivity.K_MANUAL_TIME_TO_CONNECT_MS, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    long secondsLeft = millisUntilFinished / 1000;
                    Log.v("setup", "manual conection:" + millisUntilFinished);

                    // The wait dialog is shown again on every tick so the seconds stay current.
                    WaitDialog.show(getString(R.string.searching) + " " + secondsLeft + "s").setCancelable(false);

                    if (udp != null) {
                        // Only the first detected device is checked, and its model must match this
                        // page's model before its ID is taken, e.g. a "2" device found on a "0"
                        // page is ignored on that tick.
                        if (udp.getNumberOfGGGDetected() != 0) {
                            String ID = null;
                            String model = null;

                            if (udp.getNumberOfGGGDetected() > 0) {
                                model = udp.getGGGModel(0);
                                if (model.equals(currentmodel)) {
                                    ID = udp.getGGGID(0);
                                }
                            }

                            if (ID != null) {
                                WaitDialog.dismiss();
                                Log.v("setup", "Dialog dissmiss t3 4");

                                String deviceText = " " + ID + " device";
                                TipDialog.show(getString(R.string.connecting_to) + deviceText, WaitDialog.TYPE.SUCCESS, 2000);

                                // Only models "2" and "4" cancel the countdown and finish the
                                // activity; for "0" the countdown keeps running after the setup
                                // call.
                                if (model.equals("0")) {
                                    ((TourActivity) requireActivity()).startSetupObteBex(ID);
                                } else if (model.equals("2")) {
                                    ((TourActivity) requireActivity()).startSetupObteBexLight(ID);
                                    cancel();
                                    requireActivity().finish();
                                } else if (model.equals("4")) {
                                    ((TourActivity) requireActivity()).startSetupObteBex32(ID);
                                    cancel();
                                    requireActivity().finish();
                                }

                            }
                        }
                    }
                }

                // Time ran out with no matching device: closes the wait dialog, shows an error tip
                // and stops the listener, so the next press creates a fresh one.
                @Override
                public void onFinish() {
                    WaitDialog.dismiss();
                    Log.v("setup", "Dialog dissmiss t3 5");
                    TipDialog.show(getString(R.string.errorTitleAPSWL), WaitDialog.TYPE.ERROR, 2000);

                    if (udp != null) {
                        Log.v("setup", "Finish UDP fuction, countdown click DONE");
                        udp.stop();
                        udp = null;
                    }
                }

            }.start();

        } else if (v == backButton) {
            ((TourActivity) requireActivity()).back();
        }
    }
}
