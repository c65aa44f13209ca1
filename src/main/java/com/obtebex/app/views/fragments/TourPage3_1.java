/*
 * Shows the tour page used when no access point is found, with its title, description and animated
 * GIF chosen from the model reported by the hosting TourActivity. Any model other than "2" is
 * treated as "0", so only two variants exist. Each GIF plays once, then the animation listener
 * swaps in its loop resource and repeats it. Pause, stop and destroy all route through closeAll,
 * which may ask the activity to close its Wi-Fi connections. The back button hands navigation to
 * the activity's pager.
 */
package com.obtebex.app.views.fragments;

import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.obtebex.app.R;
import com.obtebex.app.views.init.TourActivity;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class TourPage3_1 extends Fragment implements AnimationListener,
        View.OnClickListener {

    @NonNull
    private ViewGroup                   view;
    @NonNull
    private LinearLayout backButton;
    @NonNull
    private LinearLayout nextButton;
    @NonNull
    private TextView tituloText;
    @NonNull
    private TextView descripcionText;
    @NonNull
    private GifImageView 	gifImageView;
    @Nullable
    private GifDrawable 	gifDrawable;
    /**
     * Stays false until the first play of the current GIF completes. It makes onAnimationCompleted
     * swap to the loop GIF exactly once per loadGif call.
     */
    private boolean 				loop = false;
    private int 				mPos;
    /**
     * Resource id shown after the first play ends. It is set by loadGif and read by
     * onAnimationCompleted.
     */
    private int 				loopAnim;
    @Nullable
    private WifiManager wifiManager;
    @Nullable
    private AlertDialog dialog;
    @Nullable
    private AlertDialog dialogListSSID;
    @NonNull
    private String currentmodel = "0";

    public void setPos(int pos) {
        mPos = pos;
    }

    public int getPos() {
        return mPos;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, // con esto inflo o cargo el fragment
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = (ViewGroup) inflater.inflate(R.layout.fragment_tour_page_3_1,
                container, false);

        tituloText = (TextView) view.findViewById(R.id.titulo_text_tour31);
        descripcionText = (TextView) view.findViewById(R.id.descripcion_text_tour31);
        gifImageView = (GifImageView) view.findViewById(R.id.swl_tour31);

        // The cast requires the fragment to be hosted by TourActivity; with any other host it
        // throws a ClassCastException.
        currentmodel = ((TourActivity)getActivity()).getCurrentModel();

        // Normalizes the model so only "0" and "2" remain. For example, "4" becomes "0", and null
        // is handled on the next line.
        if(currentmodel != null && !(currentmodel.equals("2"))
                && !(currentmodel.equals("0"))){
            currentmodel = "0";
        }
        if(currentmodel == null ){currentmodel = "0";}

        backButton = (LinearLayout) view.findViewById(R.id.back_button31);

        // Both variants share the title and differ only in description text and GIF.
        if (currentmodel.equals("0")) {
            tituloText.setText(R.string.errorTitleAPSWL);
            descripcionText.setText(R.string.errorAPSW);
            loadGif(R.mipmap.no_ap_found, R.mipmap.no_ap_found);
        } else {
            tituloText.setText(R.string.errorTitleAPSWL);
            descripcionText.setText(R.string.errorAPSWL);
            loadGif(R.mipmap.no_ap_found_swl, R.mipmap.no_ap_found_swl);
        }

        backButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Dismisses any dialog still held from before the fragment was resumed.
        if(dialog != null){dialog.dismiss();}
        if(dialogListSSID != null ){dialogListSSID.dismiss();}

    }

    public void closeAll(){
        // When the activity asks to keep the connection and screen, nothing is closed; nor once the
        // pager shows another page (menu visibility follows the current page), whose connections
        // these are.
        if(isMenuVisible() && !((TourActivity)getActivity()).getDoNotDisconnectAndDoNotChangeScreen()) {
            ((TourActivity) requireActivity()).closeWifiConnections();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        closeAll();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        closeAll();
    }

    @Override
    public void onStop(){
        super.onStop();
        closeAll();
    }

    /**
     * Stops the previous drawable and resets loop, so the next completion swaps in loopgifid. The
     * cast assumes the resource decodes to a GifDrawable. Without a view, nothing is loaded and
     * gifDrawable keeps its old value.
     */
    public void loadGif(int gifid, int loopgifid) {

        if (gifDrawable != null) {
            gifDrawable.stop();
        }
        loop = false;
        loopAnim = loopgifid;

        if (gifImageView != null) {
            gifImageView.setImageResource(gifid);
            gifDrawable = (GifDrawable) gifImageView.getDrawable();
            gifDrawable.addAnimationListener(this);
        }
    }

    /**
     * Reloads the model's GIF and starts it. This must run after onCreateView; otherwise
     * gifDrawable may still be null and start() throws.
     */
    public void startGif(){

        if(currentmodel.equals("0")){
            loadGif(R.mipmap.no_ap_found, R.mipmap.no_ap_found);
        }else {
            loadGif(R.mipmap.no_ap_found_swl, R.mipmap.no_ap_found_swl);
        }

        gifDrawable.start();
    }

    /**
     * Setting resource 0 clears the image, while the field still points at the stopped drawable.
     */
    public void stopGif(){

        if (gifDrawable != null){
            gifDrawable.stop();
            gifImageView.setImageResource(0);
        }

    }

    public void pause(){
        if(gifDrawable != null)gifDrawable.pause();
    }

    /**
     * Only the first completion acts, because setting loop to true turns later completions into
     * no-ops. The loop GIF then repeats up to 1000 times. Here both ids are equal, so the same GIF
     * simply restarts.
     */
    @Override
    public void onAnimationCompleted(int loopNumber) {
        if(!loop)
        {
            gifDrawable.stop();
            loop = true;
            gifImageView.setImageResource(loopAnim);
            gifDrawable = (GifDrawable) gifImageView.getDrawable();
            gifDrawable.addAnimationListener(this);
            gifDrawable.setLoopCount(1000);
            gifDrawable.start();
        }
    }

    @Override
    public void onClick(@NonNull View v) {
        // This page's connections are closed before the page change, so the page shown next keeps
        // the scan it opens. Model "0" goes to its scan page 3 ("4", collapsed to "0" above, to its
        // page 2); model "2" goes to page 1.
        closeAll();

        // Unlike closeAll, this call does not check menu visibility or the activity's
        // keep-connection flag.
        if(currentmodel.equals("0")) {
            ((TourActivity)getActivity()).closeWifiConnections();
            ((TourActivity)getActivity()).setViewPagesTo(((TourActivity)getActivity()).getCurrentModel().equals("4") ? 2 : 3);
        }
        else {
            ((TourActivity)getActivity()).setViewPagesTo(1);
        }

    }
}
