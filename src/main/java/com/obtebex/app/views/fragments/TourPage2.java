/*
 * Shows the second tour page with fixed texts and a two-stage animation: an intro GIF plays once,
 * then a looping GIF replaces it. loadGif installs the intro and clears the loop flag.
 * onAnimationCompleted then makes the single switch to the loop resource saved in loopAnim. Next
 * and back clicks are forwarded to the hosting TourActivity. Pause, stop, destroy and the back
 * click each call closeAll.
 */
package com.obtebex.app.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obtebex.app.R;
import com.obtebex.app.views.init.TourActivity;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class TourPage2 extends Fragment implements AnimationListener, View.OnClickListener {
    private TextView descripcionText, tituloText;
    private ViewGroup view;
    private LinearLayout nextButton, backButton;
    private GifImageView gifImageView;
    private GifDrawable gifDrawable;
    private boolean cancelPendingTopics = false;

    private boolean loop = false;

    private int mPos;
    private int loopAnim;
    private String currentmodel ="0";


    public void setPos(int pos){
        mPos = pos;
    }
    public int getPos(){ return mPos;}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = (ViewGroup) inflater.inflate(R.layout.fragment_tour_page_2, container, false);

        tituloText = view.findViewById(R.id.titulo_text_tour2);
        descripcionText = view.findViewById(R.id.descripcion_text_tour2);
        gifImageView = view.findViewById(R.id.anim_gif);
        currentmodel = ((TourActivity) getActivity()).getCurrentModel();

        // Null or any value other than "2" or "0" is normalised to "0", as on the first page.
        if (currentmodel == null || (!currentmodel.equals("2") && !currentmodel.equals("0"))) currentmodel = "0";

        nextButton = view.findViewById(R.id.next_button);
        backButton = view.findViewById(R.id.back_button);

        tituloText.setText(R.string.tour_text_title_2);
        descripcionText.setText(R.string.tour_text_description_2);
        loadGif(R.mipmap.anim_2_ismall,R.mipmap.anim_2_loop_ismall);

        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        closeAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeAll();
    }

    @Override
    public void onStop() {
        super.onStop();
        closeAll();
    }

    public void loadGif(int gifId, int loopGifId){
        if(gifDrawable != null){
            gifDrawable.stop();
        }
        loop = false;
        loopAnim = loopGifId;
        // Guarded so loadGif can be called before onCreateView has found the view; in that case
        // only loop and loopAnim change, and any earlier drawable stays stopped.
        if(gifImageView != null){
            gifImageView.setImageResource(gifId);
            gifDrawable = (GifDrawable) gifImageView.getDrawable();
            gifDrawable.addAnimationListener(this);
        }
    }

    public void startGif(){
        loadGif(R.mipmap.anim_2_ismall,R.mipmap.anim_2_loop_ismall);
        gifDrawable.start();
    }

    public void stopGif(){
        if(gifDrawable != null){
            gifDrawable.stop();
            // Resource 0 clears the image, so the view shows nothing until the next loadGif.
            gifImageView.setImageResource(0);
        }
    }

    public void pause(){
        if(gifDrawable != null)
            gifDrawable.pause();
    }

    @Override
    public void onAnimationCompleted(int loopNumber) {
        // The loop flag makes the switch happen once. The intro's completion swaps in loopAnim and
        // sets loop. The loop drawable also gets this listener, but its completions then do
        // nothing until loadGif resets the flag.
        if(!loop) {
            gifDrawable.stop();
            loop = true;
            gifImageView.setImageResource(loopAnim);
            gifDrawable = (GifDrawable) gifImageView.getDrawable();
            gifDrawable.addAnimationListener(this);
            // A count of 1000 limits the loop GIF to 1000 plays before it completes, rather than
            // repeating forever.
            gifDrawable.setLoopCount(1000);
            gifDrawable.start();
        }
    }

    @Override
    public void onClick(View v) {
        if(v == nextButton){
            ((TourActivity) getActivity()).next();
        }else if(v == backButton){
            ((TourActivity) getActivity()).back();
            closeAll();
        }
    }

    public void closeAll(){
    }
}
