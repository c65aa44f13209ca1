/*
 * Shows a question page of the tour with a title, a description and two text choices: "no" calls
 * the host's next3, "yes" calls next2, and the back button calls back. Unlike the other tour
 * pages, onCreateView loads no GIF; the drawable exists only after loadGif is called, and startGif
 * then starts it. As on the second page, onAnimationCompleted swaps the finished intro for the
 * loop resource once, guarded by the loop flag.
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

public class TourPage2_1 extends Fragment implements AnimationListener, View.OnClickListener {
    private TextView descripcionText, tituloText, textNo, textYes;
    private ViewGroup view;
    private LinearLayout backButton;
    private GifImageView gifImageView;
    private GifDrawable gifDrawable;

    private boolean loop = false;

    private int mPos;
    private int loopAnim;

    public void setPos(int pos){
        mPos = pos;
    }

    public int getPos(){ return mPos;}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = (ViewGroup) inflater.inflate(R.layout.fragment_tour_page_2_1, container, false);

        tituloText = view.findViewById(R.id.titulo_text);
        descripcionText = view.findViewById(R.id.descripcion_text);
        gifImageView = view.findViewById(R.id.anim_gif);

        tituloText.setText(R.string.tour_text_title_2_1);
        descripcionText.setText(R.string.tour_text_description_2_1);

        backButton = view.findViewById(R.id.back_button);
        textNo = (TextView) view.findViewById(R.id.text_no);
        textYes = (TextView) view.findViewById(R.id.text_yes);
        textNo.setOnClickListener(this);
        textYes.setOnClickListener(this);

        backButton.setOnClickListener(this);

        return view;
    }

    public void loadGif(int gifId, int loopGifId){
        if(gifDrawable != null){
            gifDrawable.stop();
        }
        loop = false;
        loopAnim = loopGifId;
        // Without a view yet, the call only records the loop state and leaves any earlier drawable
        // stopped.
        if(gifImageView != null){
            gifImageView.setImageResource(gifId);
            gifDrawable = (GifDrawable) gifImageView.getDrawable();
            gifDrawable.addAnimationListener(this);
        }
    }

    public void startGif(){
        // Requires an earlier loadGif, since onCreateView never creates gifDrawable.
        gifDrawable.start();
    }

    public void stopGif(){
        if(gifDrawable != null){
            gifDrawable.stop();
            gifImageView.setImageResource(0);
        }
    }

    public void pause(){
        if(gifDrawable != null)
            gifDrawable.pause();
    }

    @Override
    public void onAnimationCompleted(int loopNumber) {
        // Runs once per loadGif: the intro's end installs loopAnim with this listener and sets
        // loop, so the loop drawable's own completion falls through.
        if(!loop) {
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
    public void onClick(View v) {
        // text_no leads to next3 and text_yes to next2; back is checked only when the click was
        // not on text_yes.
        if(v == textNo){
            ((TourActivity) getActivity()).next3();
        }
        if(v == textYes){
            ((TourActivity) getActivity()).next2();
        } else if(v == backButton){
            ((TourActivity) getActivity()).back();
        }
    }
}
