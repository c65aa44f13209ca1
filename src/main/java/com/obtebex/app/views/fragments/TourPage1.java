/*
 * Shows the first tour page: a title, a description and an intro GIF, with next and back buttons
 * that hand navigation to the hosting TourActivity. The host's current model string picks one of
 * two text and GIF sets. onCreateView resolves that string once, and startGif reuses it. The host
 * drives playback through startGif, pause, recontinue and stopGif, which all act on the single
 * gifDrawable that loadGif replaces. onAnimationCompleted, registered on every drawable loadGif
 * installs, stops each animation when it finishes.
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

public class TourPage1 extends Fragment implements AnimationListener, View.OnClickListener {
    private TextView descripcionText, tituloText;
    private ViewGroup view;
    private LinearLayout nextButton, backButton;
    private GifImageView gifImageView;
    private GifDrawable gifDrawable;

    private boolean loop = false;
    private boolean firstTime = true;

    private int mPos;
    private int loopAnim;
    private String currentmodel ="0";

    public void setPos(int pos){
        mPos = pos;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = (ViewGroup) inflater.inflate(R.layout.fragment_tour_page_1, container, false);
        // The cast requires this fragment to be hosted by TourActivity; any other host throws
        // ClassCastException here.
        currentmodel = ((TourActivity) getActivity()).getCurrentModel();
        // Null or any value other than "2" or "0" falls back to "0". For example, "1" becomes "0"
        // and gets the default texts, so the else branch below only ever sees "2".
        if (currentmodel == null || (!currentmodel.equals("2") && !currentmodel.equals("0"))) currentmodel = "0";

        tituloText = view.findViewById(R.id.titulo_text_tour1);
        descripcionText = view.findViewById(R.id.descripcion_text_tour1);
        gifImageView = view.findViewById(R.id.anim_gif);


        if(currentmodel.equals("0")){
            tituloText.setText(R.string.tour_text_title_1);
            descripcionText.setText(R.string.tour_text_description_1);
            loadGif(R.mipmap.intro_small,R.mipmap.intro_loop_small);
        }else{
            tituloText.setText(R.string.tour_text_title_1_SWL);
            descripcionText.setText(R.string.tour_text_description_1_SWL);
            loadGif(R.mipmap.tour1_swl,R.mipmap.tour1_swl);
        }

        nextButton = view.findViewById(R.id.next_button);
        backButton = view.findViewById(R.id.back_button);

        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        return view;
    }

    /**
     * Stops the previous drawable before replacing it, so two animations never run at once. gifId
     * must name a GIF so the drawable can be cast to GifDrawable.
     */
    public void loadGif(int gifId, int loopGifId){
        if(gifDrawable != null){
            gifDrawable.stop();
        }
        loop = false;
        loopAnim = loopGifId;
        gifImageView.setImageResource(gifId);
        gifDrawable = (GifDrawable) gifImageView.getDrawable();
        gifDrawable.addAnimationListener(this);
        // Cleared after a load, so getFirstTime reports true only until loadGif has run once,
        // which onCreateView already does.
        firstTime = false;
    }

    public boolean getFirstTime() {
        return firstTime;
    }

    public void pause(){
        if(gifDrawable != null){
            gifDrawable.pause();
        }
    }

    public void recontinue(){
        if(gifDrawable != null){
            gifDrawable.start();
        }
    }

    public void startGif(){
        // Reloads rather than just starting, so the animation plays from its first frame on a
        // fresh drawable; recontinue instead resumes the existing drawable where pause left it.
        if(currentmodel.equals("0")) {
            loadGif(R.mipmap.intro_small,R.mipmap.intro_loop_small);
        }else{
            loadGif(R.mipmap.tour1_swl,R.mipmap.tour1_swl);
        }
        gifDrawable.start();
    }

    public void stopGif(){
        if(gifDrawable != null){
            gifDrawable.stop();
        }
    }

    @Override
    public void onAnimationCompleted(int loopNumber) {
        gifDrawable.stop();
    }

    @Override
    public void onClick(View v) {
        if(v == nextButton){
            ((TourActivity) getActivity()).next();
        }else if(v == backButton){
            ((TourActivity) getActivity()).back();
        }
    }
}
