/*
 * Holds the state of one door: text values that may carry XML entities, its drawables and a list
 * of event maps. Each string setter trims its input, removes carriage returns and line feeds, and
 * decodes entities through recoverSpecialStrings. Setters for flag-like fields keep only the
 * accepted words and store a fixed default for anything else. Getters return a fallback when a
 * field is null. The constructor and resetDoor set the same defaults, and the Context passed in is
 * kept to load drawables whenever a default image is needed.
 */
package com.miratra.core;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class doorXML {

    /**
     * Upper bound for doorID; setDoorID accepts 1 through this value and stores -1 for anything
     * else.
     */
    public static final int MAX_DEVICE = 10;

    /**
     * Kept for every drawable lookup, including those made by getters and setters long after
     * construction.
     */
    private Context mContext;

    private String enabled;
    private String permission;
    private String apiCode;
    private String name;
    private String modo;
    private String gate;
    private String status;
    private String camera;
    private String customImage;
    private String events;
    private Drawable video;
    private Drawable CustomImageClose;
    private Drawable CustomImageOpen;


    private int imageToUse;

    private List<Map<String, String>> listOfEvents;

    /**
     * Holds a numeric code and a text joined by the marker __@__, for example "0__@__ " after
     * construction; getAnswerActivation and getAnswerActivationTxt each split it.
     */
    String answerActivation;

    private int totalEventsRx;
    /**
     * Never negative when set through setTodayEventMini.
     */
    private int todayEventMini;

    /**
     * -1 means no valid id; see setDoorID.
     */
    private int doorID;



    /**
     * Starts with modo "notdefined", which matches neither branch of getDefaultImage, so default
     * images resolve to the empty drawable until setModo runs.
     */
    public doorXML(Context context) {
        mContext = context;
        enabled = "no";
        permission = "no";
        apiCode = "";
        name = "";
        modo = "notdefined";
        gate = "no";
        status = "closed";
        camera = "no";
        customImage = "no";
        events = "0";
        video = ContextCompat.getDrawable(mContext, R.drawable.download);
        CustomImageClose = ContextCompat.getDrawable(mContext, R.drawable.empty);
        CustomImageOpen = ContextCompat.getDrawable(mContext, R.drawable.empty);
        imageToUse = -1;
        listOfEvents = new ArrayList<Map<String, String>>();
        answerActivation = "0__@__ ";
        totalEventsRx = 0;
        todayEventMini = 0;
        doorID = -1;

    }

    /**
     * Restores the constructor defaults in place. The event list is cleared rather than replaced,
     * so a list obtained earlier from getListOfEvents becomes empty instead of stale.
     */
    public void resetDoor(){
        enabled = "no";
        permission = "no";
        apiCode = "";
        name = "";
        modo = "notdefined";
        gate = "no";
        status = "closed";
        camera = "no";
        customImage = "no";
        events = "0";
        video = ContextCompat.getDrawable(mContext, R.drawable.download);
        CustomImageClose = ContextCompat.getDrawable(mContext, R.drawable.empty);
        CustomImageOpen = ContextCompat.getDrawable(mContext, R.drawable.empty);
        imageToUse = -1;
        listOfEvents.clear();
        answerActivation = "0__@__ ";
        totalEventsRx = 0;
        todayEventMini = 0;
        doorID = -1;
    }

    public int getDoorID() {
        return doorID;
    }
    public int getTotalEventsRx() {
        return totalEventsRx;
    }
    public void setTotalEventsRx(int totalEventsRx) {
        this.totalEventsRx = totalEventsRx;
    }


    /**
     * Parses the text before the first __@__ as an integer, so "3__@__Opened" gives 3. A missing
     * marker, an empty prefix, or a prefix that is not a plain number (such as " 3") gives -1.
     */
    public int getAnswerActivation() {
        int temp;
        String codeActivation;
        if(answerActivation.contains("__@__")){
            int index = answerActivation.indexOf("__@__");
            codeActivation = answerActivation.substring(0, index);
            try {
                temp = Integer.valueOf(codeActivation);
            } catch (Exception e){
                return -1;
            }
            return temp;
        } else {
            return -1;
        }
    }

    /**
     * Returns everything after the first __@__; the 5 is the marker's length. "3__@__Opened" gives
     * "Opened", the initial "0__@__ " gives a single space, and a value without the marker gives
     * an empty string.
     */
    public String getAnswerActivationTxt() {
        String txtActivation;
        if(answerActivation.contains("__@__")){
            int index = answerActivation.indexOf("__@__");
            txtActivation = answerActivation.substring(index+5, answerActivation.length());
        } else {
            txtActivation = "";
        }
        return txtActivation;
    }

    /**
     * Returns the live list, so changes made through it change this door's events.
     */
    public List<Map<String, String>> getListOfEvents() {
        return listOfEvents;
    }

    public int getImageToUse() {
        return imageToUse;
    }

    /**
     * Falls back to the closed default for the current modo and gate only when the field is null.
     */
    public Drawable getCustomImageClose() {
        if(CustomImageClose == null) {
            return getDefaultImage("closed");
        }
        return CustomImageClose;
    }

    /**
     * Keyed with "oepened", the string getDefaultImage compares against to pick the open images.
     */
    public Drawable getCustomImageOpen() {
        if(CustomImageOpen == null) {
            return getDefaultImage("oepened");
        }
        return CustomImageOpen;
    }

    public Drawable getVideo() {
        if(video == null) {
            return ContextCompat.getDrawable(mContext, R.drawable.download);
        }
        return video;
    }

    /**
     * Each getter from here to getEvents substitutes a fixed value when its field is null. The
     * substitutes are not always the constructor defaults: getName gives "Garage X" and getModo
     * gives "garage".
     */
    public String getEnabled() {
        if(enabled == null) {
            return "no";
        }
        return enabled;
    }

    public String getPermission() {
        if(permission == null) {
            return "no";
        }
        return permission;
    }

    public String getApiCode() {
        if(apiCode == null) {
            return "";
        }
        return apiCode;
    }

    public String getName() {
        if(name == null) {
            return "Garage X";
        }
        return name;
    }

    public String getModo() {
        if(modo == null) {
            return "garage";
        }
        return modo;
    }

    public String getGate() {
        if(gate == null) {
            return "no";
        }
        return gate;
    }

    public String getStatus() {
        if(status == null) {
            return "closed";
        }
        return status;
    }

    public String getCamera() {
        if(camera == null) {
            return "no";
        }
        return camera;
    }

    public String getCustomImage() {
        if(customImage == null) {
            return "no";
        }
        return customImage;
    }

    public String getEvents() {
        if(events == null) {
            return "0";
        }
        return events;
    }


    public int getTodayEventMini() {
        return todayEventMini;
    }


    /**
     * For example, 10 is stored, while 0, -3 or 11 store -1.
     */
    public void setDoorID(int doorID) {
        if(doorID > 0 && doorID <= MAX_DEVICE) {
            this.doorID = doorID;
        } else {
            this.doorID = -1;
        }
    }

    /**
     * "7" stores 7. "-2", "abc", " 7" and null all store 0, because parse failures are caught and
     * negatives are rejected.
     */
    public void setTodayEventMini(String todayEventMini) {
        int temp;
        try {
           temp = Integer.parseInt(todayEventMini);
        } catch(Exception e) {
            this.todayEventMini = 0;
            return;
        }

        if(temp < 0) {
            this.todayEventMini = 0;
            return;
        }
        this.todayEventMini = temp;
    }

    public void setAnswerActivation(String answerActivation) {
        this.answerActivation = answerActivation;
    }

    public void setImageToUse(int imageToUse) {
        this.imageToUse = imageToUse;
    }



    /**
     * Picks the stock image from a status key and the current modo. For "front door" the gate
     * value is ignored; for "garage" the gate or garage image is chosen by whether gate is "yes".
     * Example: modo "garage", gate "yes", status "closed" gives gateclosed. Any other status key
     * or modo, such as the initial "notdefined", falls through to the empty drawable.
     */
    public Drawable getDefaultImage(String status) {

        if(status.equals("oepened")) {
            if(modo.equals("front door")) {
                return ContextCompat.getDrawable(mContext, R.drawable.frondooropened);
            } else if (modo.equals("garage")) {
                if(gate.equals("yes")) {
                    return ContextCompat.getDrawable(mContext, R.drawable.gateopened);
                } else {
                    return ContextCompat.getDrawable(mContext, R.drawable.garageopened);
                }
            }

        }

        else if(status.equals("closed")) {
            if(modo.equals("front door")) {
                return ContextCompat.getDrawable(mContext, R.drawable.frontdoorclosed);
            } else if(modo.equals("garage")) {
                if(gate.equals("yes")) {
                    return ContextCompat.getDrawable(mContext, R.drawable.gateclosed);
                } else{
                    return ContextCompat.getDrawable(mContext, R.drawable.garageclosed);
                }
            }
        }


        return ContextCompat.getDrawable(mContext, R.drawable.empty);
    }


    /**
     * A null argument stores the open default computed now from modo and gate; a later setModo or
     * setGate does not refresh it.
     */
    public void setCustomImageOpen(Drawable customImageOpen) {
        if(customImageOpen == null) {
            CustomImageOpen = getDefaultImage("oepened");
            return;
        }
        CustomImageOpen = customImageOpen;
    }

    /**
     * As in setCustomImageOpen, null stores the closed default computed from the current modo and
     * gate.
     */
    public void setCustomImageClose(Drawable customImageClose) {
        if(customImageClose == null) {
            CustomImageClose = getDefaultImage("closed");
            return;
        }
        CustomImageClose = customImageClose;
    }

    /**
     * Null stores the download drawable instead.
     */
    public void setVideo(Drawable video) {
        if(video == null) {
            this.video = ContextCompat.getDrawable(mContext, R.drawable.download);
            return;
        }
        this.video = video;
    }

    /**
     * Line breaks are removed anywhere in the text, not only at the ends, so " ye\ns " becomes
     * "yes" and is accepted. Anything else, including "Yes", stores "no". A null argument throws
     * NullPointerException at trim.
     */
    public void setEnabled(String enabled) {
        String clean = enabled.trim();
        clean = clean.replace("\n","").replace("\r","");
        if(clean.equals("no") || clean.equals("yes")){
            this.enabled = recoverSpecialStrings(clean);

        } else {
            this.enabled = "no";
        }

    }

    /**
     * Same whitelist and fallback as setEnabled.
     */
    public void setPermission(String permission) {
        String clean = permission.trim();
        clean = clean.replace("\n","").replace("\r","");
        if(clean.equals("no") || clean.equals("yes")) {
            this.permission = recoverSpecialStrings(clean);
        } else {
            this.permission = "no";
        }

    }

    /**
     * Not validated: any text is kept after trimming, line-break removal and entity decoding, so
     * "&lt;x&gt;" stores "<x>".
     */
    public void setApiCode(String apiCode) {
        String clean = apiCode.trim();
        clean = clean.replace("\n","").replace("\r","");
        this.apiCode = recoverSpecialStrings(clean);
    }

    public void setName(String name) {
        String clean = name.trim();
        clean = clean.replace("\n","").replace("\r","");
        this.name = recoverSpecialStrings(clean);
    }

    /**
     * Entities are decoded before the comparison. Any value other than "garage" or "front door",
     * including an empty one, stores "garage", not the constructor's "notdefined".
     */
    public void setModo(String modo) {
        String clean = modo.trim();
        clean = clean.replace("\n","").replace("\r","");
        clean = recoverSpecialStrings(clean);
        if(clean.equals("garage") || clean.equals("front door")) {
            this.modo = recoverSpecialStrings(clean);
        } else {
            this.modo = recoverSpecialStrings("garage");
        }

    }

    public void setGate(String gate) {
        String clean = gate.trim();
        clean = clean.replace("\n","").replace("\r","");
        if(clean.equals("no") || clean.equals("yes")) {
            this.gate = recoverSpecialStrings(clean);
        } else {
            this.gate = "no";
        }

    }

    /**
     * Accepts only "opened" or "closed"; anything else stores "closed".
     */
    public void setStatus(String status) {
        String clean = status.trim();
        clean = clean.replace("\n","").replace("\r","");
        if(clean.equals("opened") || clean.equals("closed")) {
            this.status = recoverSpecialStrings(clean);
        } else {
            this.status = "closed";
        }

    }

    public void setCamera(String camera) {
        String clean = camera.trim();
        clean = clean.replace("\n","").replace("\r","");
        if(clean.equals("no") || clean.equals("yes")) {
            this.camera = recoverSpecialStrings(clean);
        } else {
            this.camera = "no";
        }

    }

    public void setCustomImage(String customImage) {
        String clean = customImage.trim();
        clean = clean.replace("\n","").replace("\r","");
        if(clean.equals("no") || clean.equals("yes")) {
            this.customImage = recoverSpecialStrings(clean);
        } else {
            this.customImage = "no";
        }

    }

    /**
     * Kept as text with no numeric check, unlike setTodayEventMini.
     */
    public void setEvents(String events) {
        String clean = events.trim();
        clean = clean.replace("\n","").replace("\r","");
        this.events = recoverSpecialStrings(clean);
    }

    /**
     * Resets only the drawables and imageToUse to their constructor defaults; text fields and
     * events are kept.
     */
    public void cleanVideo(){
        video = ContextCompat.getDrawable(mContext, R.drawable.download);
        CustomImageClose = ContextCompat.getDrawable(mContext, R.drawable.empty);
        CustomImageOpen = ContextCompat.getDrawable(mContext, R.drawable.empty);
        imageToUse = -1;
    }

    public void cleanListEvents() {
        listOfEvents.clear();
    }

    public void addEvent(Map<String, String> event) {
        listOfEvents.add(event);
    }

    /**
     * Throws IndexOutOfBoundsException for a pos outside the list.
     */
    public Map<String, String> getEvent(int pos) {
        return listOfEvents.get(pos);
    }

    /**
     * Removes by index, shifting later events down by one.
     */
    public void removeEvent(int pos) {
        listOfEvents.remove(pos);
    }


    /**
     * Decodes the five predefined XML entities, e.g. "A &amp; B" becomes "A & B".
     */
    private String recoverSpecialStrings(String result) {
        // &amp; is decoded last, so "&amp;lt;" becomes the literal "&lt;" instead of "<".
        result = result.replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
        return result;
    }


}
