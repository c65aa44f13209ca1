/*
 * Renders one Gate as a list row: its name and image, a drag control that asks for the gate to
 * open or close, and a dropdown list of its events. setContent must run before any touch, scroll
 * or expand, because those paths dereference gate. setContent stores the gate and listener, then
 * prepareControls places the vertical slider when gate.isGate() is false or the horizontal one
 * when it is true, and listenForDrag attaches the touch handlers. A drag past its threshold
 * records userWantToOpen or userWantToClose for callers to read, blocks the gate and shows a
 * looping GIF overlay. While the button is being dragged the LockScrollListener gets
 * onSwipe(false), and on release it gets onSwipe(true).
 */
package com.obtebex.app.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtebex.app.R;
import com.obtebex.app.adapters.EventAdapter;
import com.obtebex.app.models.Event;
import com.obtebex.app.models.Gate;

import java.util.ArrayList;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ItemGate extends LinearLayout implements AnimationListener {

    /**
     * Vertical reference view: its Y places the inactive close symbol and the opening overlay.
     */
    private View auxView;
    private TextView tituloText,noEventsLabel;
    private ProgressBar progressBar;
    /**
     * Stays -1 until setNumDoor is called.
     */
    private int numDoor = -1;
    /**
     * Offset between the button position and the raw touch point, taken on ACTION_DOWN so the
     * button keeps the grab point during ACTION_MOVE.
     */
    float dX, dY;
    /**
     * Null until setContent; the touch handlers, the scroll listener, prepareControls and
     * setExpanded all read it.
     */
    public Gate gate;
    private ImageView mainImage,dropdownImage,button_open_close,inactiveImageVA;

    private LinearLayout viewAnimatedVA,viewAnimatedHA;
    private ImageView button_horizontal_open_close,inactiveImageHA;

    private LockScrollListener listenerScrollView;
    private Context contexto;
    /**
     * Record which state a drag started from; set on ACTION_DOWN, read and then cleared on
     * ACTION_UP, and shared by both touch handlers.
     */
    private boolean swiping_ini_is_open,swiping_ini_is_close;
    private RelativeLayout relativeEventos,background_button_open_close;
    private LinearLayout background_button_horizontal_open_close;
    private int avgEventY;
    private RecyclerView lista;
    private EventAdapter adapter;
    private String model;
    private LinearLayout controlView,controlHorizontalView;


    private GifDrawable gifDrawableVA,gifDrawableHA;
    private GifImageView gifImageViewVA,gifImageViewHA;
    private boolean expanded;
    /**
     * At most one of these two flags is true, because both setters below write both flags
     * together.
     */
    private boolean userWantToOpen = false;
    private boolean userWantToClose = false;
    private boolean disableButton = false;
    /**
     * Backing list handed to the adapter in init; filled from the gate on expand and emptied by
     * resetAll.
     */
    private ArrayList<Event> localEvents = new ArrayList<>();

    public ItemGate(Context context) {
        super(context);
        contexto = context;
        init();
    }

    public ItemGate(Context context, AttributeSet attrs) {
        super(context, attrs);
        contexto = context;
        init();
    }

    public ItemGate(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        contexto = context;
        init();
    }

    public ItemGate(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        contexto = context;
        init();
    }

    /**
     * Top slider stop, 5 px below the top of the vertical container, e.g. top 100 gives 105; it
     * reads 0-based layout values, so it means little before layout.
     */
    public int getPosOpen() {
            return background_button_open_close.getTop()+5;
    }

    /**
     * The inactive symbol sits 10 px to the right of the matching button stop, e.g. an open stop
     * of 210 gives 220.
     */
    public int getPosSymbolOpenHorizontal() {
        return getPosOpenHorizontal()+10;
    }

    public int getPosSymbolCloseHorizontal() {
        return getPosCloseHorizontal()+10;
    }

    /**
     * Right-hand stop: container width minus button width minus a 10 px margin, e.g. 300 - 80 - 10
     * = 210.
     */
    public int getPosOpenHorizontal() {
        return background_button_horizontal_open_close.getWidth()-button_horizontal_open_close.getWidth()-10;
    }

    /**
     * Left-hand stop is the container's left edge, so the closed symbol lands at 0 + 10 = 10.
     */
    public int getPosCloseHorizontal() {
        return 0;
    }

    /**
     * Bottom slider stop: container bottom minus button height minus 5, e.g. 400 - 80 - 5 = 315.
     */
    public int getPosClose() {
            return background_button_open_close.getBottom()-button_open_close.getHeight()-5;
    }



    /**
     * Passing true sets open and clears close; passing false clears both flags.
     */
    public void setUserWantToOpen(boolean user_want_to_open) {
        if (user_want_to_open) {
            userWantToOpen = true;
            userWantToClose = false;
        } else {
            userWantToOpen = false;
            userWantToClose = false;
        }
    }

    /**
     * Mirrors setUserWantToOpen: true sets close and clears open, false clears both.
     */
    public void setUserWantToClose(boolean user_want_to_close) {
        if (user_want_to_close) {
            userWantToOpen = false;
            userWantToClose = true;
        } else {
            userWantToOpen = false;
            userWantToClose = false;
        }
    }

    public boolean getDisableButton() {
        return disableButton;
    }

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    public void setDisableButton(boolean disableButton) {
        this.disableButton = disableButton;
    }

    public void setModel(String model) {
        this.model = model;
    }


    public boolean getUserWantToOpen() {
        return userWantToOpen;
    }

    public boolean getUserWantToClose() { return userWantToClose; }

    public void setNumDoor(int numDoor) {
        this.numDoor = numDoor;
    }




    /**
     * Called from every constructor; it inflates item_gate into this view and binds every child
     * before any other method can use them.
     */
    private void init() {
        inflate(contexto, R.layout.item_gate, this);


        controlView = (LinearLayout)findViewById(R.id.linear_control_vertical_alone);
        controlHorizontalView = (LinearLayout)findViewById(R.id.linear_control_horizontal_alone);

        relativeEventos = (RelativeLayout)findViewById(R.id.relative_eventos);

        background_button_open_close = (RelativeLayout)findViewById(R.id.relative_background_button);

        // Same view id as controlHorizontalView, so both fields refer to one container.
        background_button_horizontal_open_close = (LinearLayout)findViewById(R.id.linear_control_horizontal_alone);

        noEventsLabel = findViewById(R.id.no_events);

        // Hidden until setExpanded decides whether the event list is empty.
        noEventsLabel.setVisibility(GONE);

        auxView = findViewById(R.id.aux_view);

        button_open_close = (ImageView)findViewById(R.id.close_image_vertical_alone);
        inactiveImageVA = (ImageView)findViewById(R.id.open_image_vertical_alone);
        gifImageViewVA = (GifImageView)findViewById(R.id.anim_gif_working_vertical_alone);

        gifImageViewVA.setImageResource(R.drawable.working);
        // The cast relies on the working drawable being decoded as a GIF by GifImageView; this
        // view is registered below as its animation listener.
        gifDrawableVA = (GifDrawable) gifImageViewVA.getDrawable();
        viewAnimatedVA = findViewById(R.id.view_animation_vertical_alone);
        gifDrawableVA.addAnimationListener(this);
        // A loop count of 0 lets the GIF repeat without limit.
        gifDrawableVA.setLoopCount(0);

        // The overlay stays hidden until a drag commits an open or close.
        viewAnimatedVA.setVisibility(INVISIBLE);

        // valores que tengo que calcular para el modelo horizontal
        button_horizontal_open_close = (ImageView)findViewById(R.id.close_image_horizontal_alone);
        inactiveImageHA = (ImageView)findViewById(R.id.open_image_horizontal);

        viewAnimatedHA = findViewById(R.id.view_animation_horizontal_alone);
        gifImageViewHA = (GifImageView)findViewById(R.id.anim_gif_working_horizontal_alone);

        gifImageViewHA.setImageResource(R.drawable.working);
        gifDrawableHA = (GifDrawable) gifImageViewHA.getDrawable();
        viewAnimatedHA.setVisibility(INVISIBLE);
        gifDrawableHA.addAnimationListener(this);
        gifDrawableHA.setLoopCount(0);

        progressBar = (ProgressBar)findViewById(R.id.progress);
        tituloText = (TextView)findViewById(R.id.title_text);
        mainImage = (ImageView)findViewById(R.id.main_image);
        dropdownImage = (ImageView)findViewById(R.id.dropdown_image);

        lista = (RecyclerView)findViewById(R.id.lista);

         // usar esta linea para mejorar el rendimiento
         lista.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(contexto);

        lista.setLayoutManager(layoutManager);


        // When scrolling settles with the last item fully visible and the gate's event state is 4,
        // the state moves to 5. For example, with 10 items and last visible position 9, 9 + 1 >=
        // 10 holds. An empty list gives position -1 and a count of 0, which also passes.
        lista.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                LinearLayoutManager layoutManager=(LinearLayoutManager)recyclerView.getLayoutManager();
                int pos = layoutManager.findLastCompletelyVisibleItemPosition();
                int numItems = recyclerView.getAdapter().getItemCount();

                if (pos+1 >= numItems) {
                    // si estoy en proceso de carga
                    if (gate.getEventMQ()==4) {
                        // actualizo
                        Log.e("SOM", "1>> veo el ultimo: ");
                        gate.setEventMQ(5);
                    }

                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });


        // The adapter shares localEvents, so setExpanded and resetAll refresh rows by changing
        // that list and calling notifyDataSetChanged.
        adapter = new EventAdapter(localEvents);
        lista.setAdapter(adapter);

        setUserWantToOpen(false);
        setUserWantToClose(false);
        model = "0";
    }

    /**
     * setContent calls this each time, so the positions are rebuilt and the touch listeners
     * replaced for the new gate.
     */
    private void setupControls() {

        prepareControls();

        listenForDrag();
    }

    /**
     * Only the two non-working states reposition anything. While gate.isWorking() is true, neither
     * inner branch runs, the button keeps its current place and only the vertical or horizontal
     * container visibility is switched.
     */
    private void prepareControls() {

        mainImage.setImageDrawable(gate.getImage());

        if (!gate.isGate()) {

            if (gate.isOpened() && !gate.isWorking()) {
                button_open_close.setImageResource(R.mipmap.open_active_vertical);
                setButtonToOpened();
                button_open_close.setAlpha(1F);
                // Open state: the inactive close symbol sits just above auxView, at the lower end
                // of the track.
                inactiveImageVA.setY(auxView.getY()-10);
                inactiveImageVA.setVisibility(VISIBLE);
                inactiveImageVA.setImageResource(R.mipmap.close_inactive_vertical);
                stopGIFV();
                viewAnimatedVA.setVisibility(INVISIBLE);

            }
            if (!gate.isOpened() && !gate.isWorking()) {
                setButtonToClosed();
                // Closed state: the inactive open symbol goes back to the top of the track.
                inactiveImageVA.setY(0);
                button_open_close.setAlpha(1F);
                inactiveImageVA.setVisibility(VISIBLE);
                stopGIFV();
                viewAnimatedVA.setVisibility(INVISIBLE);

                inactiveImageVA.setImageResource(R.mipmap.open_inactive_vertical);
                button_open_close.setImageResource(R.mipmap.close_active_vertical);

            }

            controlHorizontalView.setVisibility(INVISIBLE);
            controlView.setVisibility(VISIBLE);
        } else {
            // opciones de puerta

            if (gate.isOpened() && !gate.isWorking()) {
                setButtonHorizontalToOpened();
                button_horizontal_open_close.setImageResource(R.mipmap.open_active_vertical);
                button_horizontal_open_close.setX(getPosOpenHorizontal());
                button_horizontal_open_close.setAlpha(1F);
                inactiveImageHA.setX(getPosSymbolCloseHorizontal());
                inactiveImageHA.setVisibility(VISIBLE);
                inactiveImageHA.setImageResource(R.mipmap.close_inactive_horizontal);
                viewAnimatedHA.setVisibility(INVISIBLE);

            }
            if (!gate.isOpened() && !gate.isWorking()) {
                setButtonHorizontalToClosed();
                button_horizontal_open_close.setX(getPosCloseHorizontal());
                inactiveImageHA.setX(getPosSymbolOpenHorizontal());
                inactiveImageHA.setVisibility(VISIBLE);
                button_horizontal_open_close.setAlpha(1F);
                viewAnimatedHA.setVisibility(INVISIBLE);

                inactiveImageHA.setImageResource(R.mipmap.open_inactive_horizontal);
                button_horizontal_open_close.setImageResource(R.mipmap.close_active_vertical);

            }

            controlHorizontalView.setVisibility(VISIBLE);
            controlView.setVisibility(INVISIBLE);

        }
    }

    /**
     * gate and listener are stored before setupControls runs, because that method reads both.
     */
    public void setContent(Gate gateInfo, LockScrollListener listener) {
        gate = gateInfo;
        tituloText.setText(gateInfo.getName());
        listenerScrollView = listener;
        setupControls();
    }

    /**
     * A zero-duration animate moves the button at once; stopping the GIF first removes any busy
     * overlay animation.
     */
    private void setButtonToClosed() {
        stopGIFV();
        float y = getPosClose();
        button_open_close.setAlpha(1F);
        button_open_close.animate().y(y).setDuration(0).start();
    }

    private void setButtonToOpened() {
        stopGIFV();
        float y = getPosOpen();
        button_open_close.setAlpha(1F);
        button_open_close.animate().y(y).setDuration(0).start();
    }

    /**
     * Also restores the open-side inactive symbol, which a committed drag hides.
     */
    private void setButtonHorizontalToClosed() {
        stopGIFH();
        inactiveImageHA.setVisibility(VISIBLE);
        float x = getPosCloseHorizontal();
        button_horizontal_open_close.setAlpha(1F);
        button_horizontal_open_close.animate().x(x).setDuration(0).start();

        viewAnimatedHA.setVisibility(INVISIBLE);

        inactiveImageHA.setImageResource(R.mipmap.open_inactive_horizontal);

        inactiveImageHA.setX(getPosSymbolOpenHorizontal());
    }

    private void setButtonHorizontalToOpened() {
        stopGIFH();
        inactiveImageHA.setVisibility(VISIBLE);
        float x = getPosOpenHorizontal();
        button_horizontal_open_close.setAlpha(1F);
        button_horizontal_open_close.animate().x(x).setDuration(0).start();

        viewAnimatedHA.setVisibility(INVISIBLE);

        inactiveImageHA.setImageResource(R.mipmap.close_inactive_horizontal);

        inactiveImageHA.setX(getPosSymbolCloseHorizontal());
    }

    /**
     * Stops playback, then hides the drawable; each step runs only when it is needed.
     */
    private void stopGIFH() {
        if (gifDrawableHA.isPlaying()){
            gifDrawableHA.stop();
        }
        if (gifDrawableHA.isVisible()) {
            gifDrawableHA.setVisible(false,true);
        }
    }

    /**
     * Visibility is restored only when playback actually starts; a drawable already playing is
     * left untouched.
     */
    private void startGIFH() {
        if (!gifDrawableHA.isPlaying()){
            gifDrawableHA.start();
            gifDrawableHA.setVisible(true,true);
        }
    }

    private void stopGIFV() {
        if (gifDrawableVA.isPlaying()){
            gifDrawableVA.stop();
        }
        if (gifDrawableVA.isVisible()) {
            gifDrawableVA.setVisible(false,true);
        }
    }

    private void startGIFV() {
        if (!gifDrawableVA.isPlaying()){
            gifDrawableVA.start();
            gifDrawableVA.setVisible(true,true);
        }
    }

    /**
     * Both handlers follow the same sequence: on DOWN they note the start state and the grab
     * offset, on MOVE they clamp the button to the track, and on UP they commit or snap back.
     */
    private void listenForDrag() {

        button_open_close.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Every event marks the gate working, even when it is blocked and the event is
                // ignored; ACTION_UP clears this only when nothing was committed.
                gate.setWorking(true);

                // A blocked gate consumes all touches without moving the button, so no second
                // command can be dragged while one is pending.
                if (!gate.isBlocked()) {

                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:

                            if (gate.isOpened()) {
                                swiping_ini_is_close = false;
                                swiping_ini_is_open = true;
                            } else {
                                swiping_ini_is_close = true;
                                swiping_ini_is_open = false;
                            }

                            // Example: button Y 300 and raw Y 700 give dY -400; a later raw Y of
                            // 650 then places the button at 250.
                            dY = button_open_close.getY() - event.getRawY();
                            // Both intent flags are cleared, so a new drag drops any earlier
                            // request.
                            setUserWantToClose(false);
                            setUserWantToOpen(false);

                            if (listenerScrollView!=null) listenerScrollView.onSwipe(false);

                            break;
                        case MotionEvent.ACTION_MOVE:
                            float y = event.getRawY() + dY;

                            // getBottom() - getHeight() is the button's layout top, so a Y below
                            // it pins the button at the closed stop, and a Y above the container
                            // top pins it at the open stop.
                            if (y > button_open_close.getBottom() - button_open_close.getHeight()) {
                                button_open_close.setY(getPosClose());
                                Log.v("test","No mouevo porque estoy cerrada");
                            } else if (y < background_button_open_close.getTop()) {
                                button_open_close.setY(getPosOpen());
                                Log.v("test","No mouevo porque estoy abierta");
                            } else {
                                button_open_close.animate().y(y).setDuration(0).start();
                            }

                            if (listenerScrollView!=null) listenerScrollView.onSwipe(false);

                            break;
                        case MotionEvent.ACTION_UP:

                            if (swiping_ini_is_open) {
                                // event.getY() is relative to the button. Closing commits when it
                                // exceeds the container height minus the button height minus 40,
                                // e.g. 400 - 80 - 40 = 280.
                                if (event.getY() > background_button_open_close.getHeight() - button_open_close.getHeight() - 40) {
                                    Log.v("test", "He llegado abajo");
                                    button_open_close.setY(getPosClose());

                                    viewAnimatedVA.setVisibility(VISIBLE);
                                    // The busy overlay is placed at the top of the track while
                                    // closing.
                                    viewAnimatedVA.setY(0);
                                    startGIFV();

                                    button_open_close.setAlpha(0.5f);
                                    inactiveImageVA.setVisibility(GONE);

                                    setUserWantToClose(true);
                                    // Blocking here makes the UP line below keep working set, and
                                    // it locks out further drags.
                                    gate.setBlocked(true);
                                } else {
                                    // he soltado muy pronto
                                    setButtonToOpened();
                                }
                            }

                            if (swiping_ini_is_close) {
                                // Opening commits when the release point is less than 40 px down
                                // inside the button.
                                if (event.getY() - 40f < 0) {
                                    Log.v("test", "He llegado arriba");
                                    button_open_close.setY(getPosOpen());

                                    setUserWantToOpen(true);
                                    gate.setBlocked(true);

                                    viewAnimatedVA.setVisibility(VISIBLE);
                                    // While opening, the overlay sits at auxView's Y, the lower
                                    // part of the track.
                                    viewAnimatedVA.setY(auxView.getY());
                                    startGIFV();

                                    inactiveImageVA.setVisibility(GONE);
                                    button_open_close.setAlpha(0.5f);
                                } else {
                                    // he soltado muy pronto
                                    setButtonToClosed();
                                }
                            }

                            swiping_ini_is_close = false;
                            swiping_ini_is_open = false;
                            if (!gate.isBlocked()) gate.setWorking(false); // nothing committed: the tile follows the door again

                            // Scrolling in the parent is allowed again only after release.
                            if (listenerScrollView!=null) listenerScrollView.onSwipe(true);

                            break;
                        // Cancel changes nothing: the start flags, the working state and the
                        // parent's scroll lock keep their current values.
                        case MotionEvent.ACTION_CANCEL:
                            break;

                    }
                }
                // Returning true keeps the rest of the gesture on this button.
                return true;
            }
        });


        // eventos horizontales


        button_horizontal_open_close.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                gate.setWorking(true);

                if (!gate.isBlocked()) {

                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:

                            if (gate.isOpened()) {
                                swiping_ini_is_close = false;
                                swiping_ini_is_open = true;
                            } else {
                                swiping_ini_is_close = true;
                                swiping_ini_is_open = false;
                            }

                            // Horizontal counterpart of dY, e.g. button X 50 and raw X 200 give
                            // -150.
                            dX = button_horizontal_open_close.getX() - event.getRawX();
                            setUserWantToClose(false);
                            setUserWantToOpen(false);

                            if (listenerScrollView!=null) listenerScrollView.onSwipe(false);

                            break;
                        case MotionEvent.ACTION_MOVE:
                            float vX = event.getRawX() + dX;
                            Log.v("test", "ACTION MOVE vX:" + vX);
                            // Clamps the button between the left stop 0 and
                            // getPosOpenHorizontal().
                            if (vX < getPosCloseHorizontal()) {
                                button_horizontal_open_close.setX(getPosCloseHorizontal());
                                Log.v("test","No mouevo porque estoy cerrada");
                            }else if (vX > getPosOpenHorizontal()) {
                                button_horizontal_open_close.setX(getPosOpenHorizontal());
                                Log.v("test","No mouevo porque estoy abierta");
                            } else {
                                button_horizontal_open_close.animate().x(vX).setDuration(0).start();
                            }

                            if (listenerScrollView!=null) listenerScrollView.onSwipe(false);

                            break;
                        case MotionEvent.ACTION_UP:

                            if (swiping_ini_is_open) {
                                // From open, the close is committed only if the release point is
                                // less than 40 px into the button.
                                if (event.getX()-40 < 0) {
                                    button_horizontal_open_close.setX(getPosCloseHorizontal());

                                    viewAnimatedHA.setVisibility(VISIBLE);
                                    // The closing overlay is placed 50 px past the open stop.
                                    viewAnimatedHA.setX(getPosOpenHorizontal()+50);

                                    inactiveImageHA.setVisibility(GONE);

                                    button_horizontal_open_close.setAlpha(0.5f);
                                    startGIFH();

                                    setUserWantToClose(true);
                                    gate.setBlocked(true);

                                } else {
                                    // he soltado muy pronto
                                    setButtonHorizontalToOpened();
                                }
                            }

                            if (swiping_ini_is_close) {
                                // From closed, the open commits when the release X exceeds the
                                // container width minus the button width minus 40, e.g. 300 - 80 -
                                // 40 = 180.
                                if (event.getX() > background_button_horizontal_open_close.getWidth() - button_horizontal_open_close.getWidth() - 40) {
                                    button_horizontal_open_close.setX(getPosOpenHorizontal());

                                    setUserWantToOpen(true);
                                    gate.setBlocked(true);

                                    viewAnimatedHA.setVisibility(VISIBLE);
                                    viewAnimatedHA.setX(getPosCloseHorizontal());

                                    inactiveImageHA.setVisibility(GONE);

                                    button_horizontal_open_close.setAlpha(0.5f);
                                    startGIFH();
                                } else {
                                    // he soltado muy pronto
                                    setButtonHorizontalToClosed();
                                }
                            }

                            swiping_ini_is_close = false;
                            swiping_ini_is_open = false;
                            if (!gate.isBlocked()) gate.setWorking(false); // nothing committed: the tile follows the door again

                            if (listenerScrollView!=null) listenerScrollView.onSwipe(true);

                            break;
                        case MotionEvent.ACTION_CANCEL:
                            break;

                    }
                }
                return true;
            }
        });
    }

    /**
     * Both drawables share this listener, so one callback resets both of them; a call with
     * loopNumber 0 does nothing.
     */
    @Override
    public void onAnimationCompleted(int loopNumber) {
        if (gifDrawableVA!=null && loopNumber>0) gifDrawableVA.reset();
        if (gifDrawableHA!=null && loopNumber>0) gifDrawableHA.reset();
    }

    /**
     * Each expand recopies the gate's events into localEvents. The spinner shows while loading is
     * flagged or the events are not yet initialised; otherwise the empty label shows only for 0
     * events. For example, loading false, initialised true and 0 events shows only the label.
     * Collapsing hides the section but keeps the copied list.
     */
    public void setExpanded(boolean state) {
        expanded = state;
        if (state) {
            dropdownImage.animate().rotation(180).start();

            localEvents.clear();
            localEvents.addAll(gate.getEvents());
            adapter.notifyDataSetChanged();

            relativeEventos.setVisibility(VISIBLE);
            if (!gate.getShowLoadingEvents()&&gate.getEventsInit()) {
                progressBar.setVisibility(GONE);
                if (localEvents.size() == 0) {
                    noEventsLabel.setVisibility(VISIBLE);
                } else {
                    noEventsLabel.setVisibility(GONE);
                }
            } else {
                progressBar.setVisibility(VISIBLE);
                noEventsLabel.setVisibility(GONE);
            }
        } else {
            dropdownImage.animate().rotation(0).start();
            relativeEventos.setVisibility(GONE);
        }
    }

    public boolean isExpanded() {
        return expanded;
    }


    public int getNumDoor() {
        return numDoor;
    }

    /**
     * Clears intents and events, hides only the vertical control and empties the main image; the
     * gate reference and horizontal control keep their state.
     */
    public void resetAll() {
        setUserWantToOpen(false);
        setUserWantToClose(false);
        localEvents.clear();
        adapter.notifyDataSetChanged();
        controlView.setVisibility(INVISIBLE);
        mainImage.setImageResource(0);
    }
}
