package com.obtebex.app.views.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.interfaces.BaseDialog;
import com.miratra.core.SaveAPI;
import com.miratra.core.XML;
import com.miratra.core.devices;
import com.obtebex.app.Host;
import com.obtebex.app.R;
import com.obtebex.app.components.ItemGate;
import com.obtebex.app.models.Event;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import standin.GateDevice;

/**
 * HomeActivity against the device stand-in on 127.0.0.2, opened as WelcomeActivity opens it on the
 * device saved through SaveAPI.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Key of the saved device, used both when storing it and when reading its password back after
     * the prompt test.
     */
    private static final String UDI = "sd00000002";
    /**
     * Both fields are replaced by each open; device stays null when open is given a null argument
     * array.
     */
    private Host host;
    private GateDevice device;
    private HomeActivity home;

    @After
    public void tearDown() {
        // Null checks cover a test that fails before open and a run where no server was started.
        if (host != null) host.close();
        if (device != null) device.stop();
    }

    /** Starts the stand-in (args), saves it with this password and opens HomeActivity. */
    private void open(String pass, String... args) throws Exception {
        // Releases the previous host and server first, so a second open in the same test starts
        // from scratch.
        tearDown();
        // A null array, as the connection test passes, starts no server, so the activity first
        // finds no device to reach.
        device = args == null ? null : GateDevice.start(args);
        host = new Host();
        SaveAPI saved = SaveAPI.createSaveAPI();
        saved.initSaveAPI(RuntimeEnvironment.getApplication());
        // The stored name "Home Gate" is what the action bar title is expected to show.
        saved.addNewDevice(new devices(UDI, "admin", pass, "Home Gate", "0"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        home = (HomeActivity) host.start(intent, -1);
    }

    private void connected() {
        // The content layout turning visible is taken as the sign of a connection; the assertion
        // fails if that takes longer than 30000 ms.
        assertTrue(host.runUntil(() -> home.findViewById(R.id.contenido).getVisibility() == View.VISIBLE, 30000));
    }

    private ItemGate tile(int i) {
        // Index 0 to 2 picks one of the three fixed tiles; any other index throws
        // ArrayIndexOutOfBoundsException.
        return home.findViewById(new int[]{R.id.gate1, R.id.gate2, R.id.gate3}[i]);
    }

    private View head(int id) {
        // The header icons and title live in the action bar's custom view, so they are looked up
        // there.
        return home.getSupportActionBar().getCustomView().findViewById(id);
    }

    private static XML xml() {
        // Gives access to the values the app has stored, such as the firmware answer and the
        // software version, read fresh on each call.
        return XML.createXML(RuntimeEnvironment.getApplication());
    }

    /**
     * A finger drags tile i's handle to its open or closed end and lifts: a door's handle past the
     * end of its track, a gate's across to the screen's edge. It presses the handle's middle and
     * moves in steps, the handle following it; at is where it lifts, as a share of that way.
     */
    private void drag(int i, boolean open, float at) {
        ItemGate tile = tile(i);
        // Gate tiles move a horizontal handle and door tiles a vertical one.
        View handle = tile.findViewById(tile.gate.isGate() ? R.id.close_image_horizontal_alone : R.id.close_image_vertical_alone);
        // Brings the handle on screen before its window position is read, so the press lands on
        // it.
        handle.requestRectangleOnScreen(new Rect(0, 0, handle.getWidth(), handle.getHeight()), true);
        int[] from = new int[2], track = new int[2];
        handle.getLocationInWindow(from);
        // The press starts at the handle's centre; the target starts equal to it, so the axis that
        // is not set below does not move.
        float x = from[0] + handle.getWidth() / 2f, y = from[1] + handle.getHeight() / 2f, toX = x, toY = y;
        View window = home.getWindow().getDecorView();
        if (tile.gate.isGate()) {
            // A gate opens towards the window's last pixel column and closes towards x 0.
            toX = open ? window.getWidth() - 1 : 0;
        } else {
            View background = tile.findViewById(R.id.relative_background_button);
            background.getLocationInWindow(track);
            // A door opens 20 px above the top of its track and closes 60 px below its bottom,
            // both past the ends.
            toY = open ? track[1] - 20 : track[1] + background.getHeight() + 60;
        }
        // Scales the path by at, e.g. x 100 to a target of 719 with at 0.5 gives a lift point at
        // 409.5.
        toX = x + (toX - x) * at;
        toY = y + (toY - y) * at;
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 20 ms apart, move k at k/10 of the path; idling the main looper after each
        // lets the handle's pending work run so it follows the finger.
        for (int k = 1; k <= 10; k++) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * k, MotionEvent.ACTION_MOVE, x + (toX - x) * k / 10, y + (toY - y) * k / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The lift comes 20 ms after the last move (t + 200), at the final point.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private void drag(int i, boolean open) {
        drag(i, open, 1);
    }

    /** A finger drags the list up past its end and lets go. */
    private static void scrollToEnd(RecyclerView list) {
        long t = SystemClock.uptimeMillis();
        // The short move to 250 starts the drag, and the jump to -5000 carries it far past the end
        // of the list before the finger lifts.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 250, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, -5000, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 50, -5000, 0));
    }

    private boolean settled(int i, boolean opened) {
        // A tile counts as settled once its open state matches, it is no longer working, and
        // getEstadoMQ returns 9.
        return tile(i).gate.isOpened() == opened && !tile(i).gate.isWorking() && tile(i).gate.getEstadoMQ() == 9;
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" when no dialog is showing, so the callers' contains checks fail and runUntil
        // keeps polling.
        return d != null && d.isShowing() ? String.join("|", Host.texts(d.getWindow().getDecorView())) : "";
    }

    private static MessageDialog messageDialog() {
        List<BaseDialog> running = BaseDialog.getRunningDialogList();
        // The newest DialogX dialog is last in the running list; null when none runs, and any
        // other dialog type there fails the cast.
        return running.isEmpty() ? null : (MessageDialog) running.get(running.size() - 1);
    }

    @Test
    public void showsTheDoorsOfTheCurrentDevice() throws Exception {
        // Two doors, the second marked as a gate, so the third tile must stay hidden.
        open("admin", "--doors", "Garage,Gate:gate");
        connected();
        assertTrue(Host.texts(tile(0)).contains("Garage"));
        assertTrue(Host.texts(tile(1)).contains("Gate"));
        assertNotNull(((ImageView) tile(0).findViewById(R.id.main_image)).getDrawable());
        // The door's handle is drawn fully opaque (alpha 255).
        assertEquals(255, ((ImageView) tile(0).findViewById(R.id.close_image_vertical_alone)).getImageAlpha());
        assertEquals(View.GONE, tile(2).getVisibility());
        assertEquals("Home Gate", ((android.widget.TextView) head(R.id.head_text)).getText().toString());

        // With zero doors the activity shows the empty layout in place of the tiles.
        open("admin", "--doors", "0");
        assertTrue(host.runUntil(() -> home.findViewById(R.id.nodoors_layout).getVisibility() == View.VISIBLE, 30000));
        assertEquals(View.GONE, tile(0).getVisibility());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void opensAndClosesADoorByDraggingItsHandle() throws Exception {
        open("admin", "--doors", "Garage,Front:front", "--delay", "1500");
        connected();
        drag(0, true);
        assertTrue(host.runUntil(() -> settled(0, true), 30000));
        // The server's own status proves the command reached it, not only that the tile moved.
        assertEquals("opened", device.getDoorStatus(0));

        // A front door opens but is not closed from the app.
        drag(1, true);
        assertTrue(host.runUntil(() -> settled(1, true), 30000));
        // The count taken before the closing drag shows that the refused close sent nothing to the
        // server.
        int events = device.getDoorEvents(1);
        drag(1, false);
        assertTrue(host.runUntil(() -> dialogText().contains(home.getString(R.string.no_close_front_door)), 10000));
        assertEquals(events, device.getDoorEvents(1));

        // A refused command shows the device's text and the tile stays as it was.
        device.setDoorEnabled(0, false);
        drag(0, false);
        assertTrue(host.runUntil(() -> dialogText().contains("Door not available"), 30000));
        // After the refusal the tile still reports the door as open.
        assertTrue(tile(0).gate.isOpened());

        // A gate's handle, let go halfway, commits nothing and the tile still follows the door when
        // it is opened from elsewhere; then it closes and opens by dragging.
        open("admin", "--doors", "Carport,Courtyard:gate");
        connected();
        View handle = tile(1).findViewById(R.id.close_image_horizontal_alone);
        // The handle is let go halfway along; after 1500 ms the server door is still closed.
        drag(1, true, 0.5f);
        host.run(1500);
        assertEquals("closed", device.getDoorStatus(1));
        // Opens the door with a plain HTTP request to the server, outside the app, so the tile
        // must pick up the change on its own.
        new java.net.URL("http://127.0.0.2/index.php?op=activation&opc=1&loginAPP=admin&passAPP=admin").openStream().close();
        // The handle must also move to the tile's open position, not only the state change.
        assertTrue(host.runUntil(() -> settled(1, true) && handle.getX() == tile(1).getPosOpenHorizontal(), 30000));
        drag(1, false);
        // Closing puts the horizontal handle back at x 0.
        assertTrue(host.runUntil(() -> settled(1, false) && handle.getX() == 0, 30000));
        assertEquals("closed", device.getDoorStatus(1));
        drag(1, true);
        assertTrue(host.runUntil(() -> settled(1, true), 30000));
        assertEquals("opened", device.getDoorStatus(1));
    }

    @Test
    public void doubleTapListsTheEventsAndScrollingAsksForMore() throws Exception {
        open("admin", "--doors", "Garage,Gate:gate", "--events", "15");
        connected();
        // Two clicks in a row make the double tap that opens the event list.
        tile(0).performClick();
        tile(0).performClick();
        // The list holds events plus day headers, so more than 10 entries are awaited, along with
        // getEventMQ returning 4.
        assertTrue(host.runUntil(() -> tile(0).gate.getEvents().size() > 10 && tile(0).gate.getEventMQ() == 4, 30000));
        List<Event> events = tile(0).gate.getEvents();
        // Entries with id -1 are day headers; the first entry must be one.
        assertEquals(-1, events.get(0).getId(), 0);
        // Starting from Float.MAX_VALUE lets the first event pass; every later id must be smaller,
        // so events run newest first.
        float last = Float.MAX_VALUE;
        int count = 0, days = 0;
        for (Event e : events) {
            if (e.getId() == -1) { days++; continue; }
            assertTrue(e.getId() < last);
            last = e.getId();
            count++;
        }
        // Of the 15 events, exactly 10 come in the first page, spread over more than one day.
        assertEquals(10, count);
        assertTrue(days > 1);

        RecyclerView list = tile(0).findViewById(R.id.lista);
        scrollToEnd(list);
        assertTrue(host.runUntil(() -> tile(0).gate.getEvents().size() > events.size() && tile(0).gate.getEventMQ() == 4, 30000));
        // After the scroll the list has grown and ends with id 1, the oldest of the 15.
        assertEquals(1, tile(0).gate.getEvents().get(tile(0).gate.getEvents().size() - 1).getId(), 0);

        // The end of the list: scrolling again asks for nothing more.
        int asked = xml().getgggDeviceDoorLastDayAsk();
        scrollToEnd(list);
        host.run(1500);
        assertEquals(4, tile(0).gate.getEventMQ());
        assertEquals(asked, xml().getgggDeviceDoorLastDayAsk());
    }

    @Test
    public void aRefusedPasswordIsAskedForAgain() throws Exception {
        // The stored password "old" does not match the server's, so the activity asks for it
        // again.
        open("old", "--doors", "Garage");
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 30000));
        Dialog prompt = ShadowDialog.getLatestDialog();
        // Accepting with an empty field leaves the prompt open.
        prompt.findViewById(R.id.aceptar_button).performClick();
        assertTrue(prompt.isShowing());
        ((EditText) prompt.findViewById(R.id.edit_popup)).setText("admin");
        prompt.findViewById(R.id.aceptar_button).performClick();
        assertFalse(prompt.isShowing());
        // The accepted password replaces the stored one.
        assertEquals("admin", SaveAPI.createSaveAPI().getDeviceByUDI(UDI).getGggPass());
        connected();
    }

    @Test
    public void offersAndInstallsNewFirmware() throws Exception {
        // Firmware 245 with an update on offer; after the negative button the stored answer
        // becomes 1 and the direct-update message follows.
        open("admin", "--firmware", "245", "--update");
        connected();
        assertTrue(host.runUntil(() -> dialogText().contains(home.getString(R.string.FIRMWARE_DESCRIPTION)), 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(host.runUntil(() -> xml().getAnswerFirmwareUpdate() == 1, 10000));
        assertTrue(host.runUntil(() -> dialogText().contains(home.getString(R.string.FIRMWARE_DIRECT_UPDATING)), 5000));

        // A model "2" device takes the other path, ending with version "131" stored.
        open("admin", "--model", "2", "--update");
        connected();
        assertTrue(host.runUntil(() -> dialogText().contains(home.getString(R.string.FIRMWARE_DESCRIPTION)), 20000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(host.runUntil(() -> dialogText().contains(home.getString(R.string.OKUpdateFirmMini)), 20000));
        assertTrue(host.runUntil(() -> xml().getgggSWversion().equals("131"), 10000));
    }

    @Test
    public void infoShowsTheVersionAndTenTapsSwitchToBetaFirmware() throws Exception {
        open("admin", "--model", "2", "--update");
        connected();
        assertTrue(host.runUntil(() -> dialogText().contains(home.getString(R.string.FIRMWARE_DESCRIPTION)), 20000));
        // Kept so the later wait can tell a newly shown firmware dialog from this one.
        Dialog first = ShadowDialog.getLatestDialog();
        head(R.id.info_image).performClick();
        String version = home.getPackageManager().getPackageInfo(home.getPackageName(), 0).versionName;
        // One tap shows the app version taken from the package manager.
        assertEquals("ObteBex App Version " + version, messageDialog().getMessage().toString());
        // Nine more taps make ten in all, after which the message gains the beta line.
        for (int k = 0; k < 9; k++) head(R.id.info_image).performClick();
        assertTrue(messageDialog().getMessage().toString().endsWith("\nBeta ObteBex Firmware enabled"));

        // The switch makes the activity offer firmware again in a new dialog; accepting it stores
        // version "132".
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != first
                && dialogText().contains(home.getString(R.string.FIRMWARE_DESCRIPTION)), 20000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(host.runUntil(() -> xml().getgggSWversion().equals("132"), 20000));
    }

    @Test
    public void registersThePushTokenWithTheDevice() throws Exception {
        open("admin", "--doors", "Garage");
        connected();
        // The server must end up holding the same token the app gets from FirebaseInstanceId.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertTrue(host.runUntil(() -> device.getPushToken().equals(token), 20000));
    }

    @Test
    public void opensTheDevicePagesInWebActivity() throws Exception {
        open("admin", "--doors", "Garage");
        connected();
        head(R.id.config_image).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof WebActivity, 5000));
        WebView web = host.top().findViewById(R.id.webview);
        // The robolectric shadow records the last URL the WebView was told to load.
        assertEquals("http://127.0.0.2/index.php?origen=APP&loginAPP=admin", shadowOf(web).getLastLoadedUrl());

        host.top().finish();
        // After the page is finished the home activity is back on top, and it is reconnected
        // before the next header click.
        assertTrue(host.runUntil(() -> host.top() == home, 5000));
        connected();
        head(R.id.user_image).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof WebActivity, 5000));
        web = host.top().findViewById(R.id.webview);
        assertEquals("http://127.0.0.2/index.php?origen=APP&op=config&opc=users&loginAPP=admin", shadowOf(web).getLastLoadedUrl());
    }

    // The connection's remote address and retry, and the web update page for old firmware.
    @Test
    public void connectionFallsBackAndRetriesAndOldFirmwareUpdatesOnTheWeb() throws Exception {
        // Not on the LAN: the remote address fails (no DNS here), the error shows and it retries;
        // once the device announces itself the retry connects locally.
        open("admin", (String[]) null);
        // Text the loading layout shows when the connection fails.
        String failed = home.getString(R.string.error_conexion);
        // Waits up to 40000 ms because the remote attempt has to fail before the error shows.
        assertTrue(host.runUntil(() -> Host.texts(home.findViewById(R.id.loading_layout)).toString().contains(failed), 40000));
        // Kept in the field so tearDown stops this server as well.
        device = GateDevice.start("--firmware", "230", "--update");
        connected();

        // Below version 240 the update opens the device's web update page.
        assertTrue(host.runUntil(() -> dialogText().contains(home.getString(R.string.FIRMWARE_DESCRIPTION)), 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof WebActivity, 5000));
        // Firmware 230 sends the update to the device's web page, opened at its new-update anchor.
        assertEquals("http://127.0.0.2/index.php?origen=APP&loginAPP=admin&op=config&opc=deviceinfo#new-update",
                shadowOf((WebView) host.top().findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
