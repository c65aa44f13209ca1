package com.obtebex.app.views.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kongzue.dialogx.dialogs.WaitDialog;
import com.miratra.core.SaveAPI;
import com.miratra.core.devices;
import com.obtebex.app.Host;
import com.obtebex.app.R;
import com.obtebex.app.views.init.TourActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.GateDevice;

/**
 * SetupMini, opened by the tour's hand-over, against a stand-in in access-point mode at 127.0.0.3
 * (the tests' access-point address).
 */
@RunWith(RobolectricTestRunner.class)
public class SetupMiniTest {

    private static final String UDI = "sd00000003";
    private Host host;
    private GateDevice device;

    @After
    public void tearDown() {
        if (host != null) host.close();
        if (device != null) device.stop();
        host = null;
        device = null;
    }

    /** The tour hands over to SetupMini for the model as it does after joining the access point. */
    private void open(String model, String udi) throws Exception {
        tearDown();
        device = GateDevice.start("--address", "127.0.0.3", "--model", model, "--ap", "--udi", udi);
        host = new Host();
        TourActivity tour = (TourActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), TourActivity.class)
                .putExtra("model", model), -1);
        if (model.equals("2")) tour.startSetupObteBexLight(udi); else tour.startSetupObteBex32(udi);
        assertTrue(host.runUntil(() -> host.top() instanceof SetupMini
                && items(R.id.wifi_result_list) == 3, 20000));
    }

    private int items(int list) {
        RecyclerView.Adapter<?> a = ((RecyclerView) host.top().findViewById(list)).getAdapter();
        return a == null ? -1 : a.getItemCount();
    }

    private void type(int id, String text) {
        ((EditText) host.top().findViewById(id)).setText(text);
    }

    /** Taps the chooser field and picks an option of its dialog. */
    private void choose(int id, int option) {
        host.top().findViewById(id).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    private void tapNetwork(int row) {
        RecyclerView list = host.top().findViewById(R.id.wifi_result_list);
        host.run(100);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.container_users).performClick();
    }

    /** The messages of the error dialogs shown within ms after pressing update. */
    private List<String> update(long ms) {
        ShadowDialog.reset();
        host.top().findViewById(R.id.update_button).performClick();
        host.runUntil(() -> !ShadowDialog.getShownDialogs().isEmpty(), ms);
        List<String> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog) out.add(shadowOf((AlertDialog) d).getMessage().toString());
        return out;
    }

    private String text(int id) {
        return host.top().getString(id);
    }

    /** Clicks the visible view (a DialogX button, say) that shows text. */
    private boolean click(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private devices saved(String udi) {
        SaveAPI api = SaveAPI.createSaveAPI();
        api.initSaveAPI(RuntimeEnvironment.getApplication());
        return api.getDeviceByUDI(udi);
    }

    private void form(String name, String pass, String email) {
        type(R.id.device_name_edit, name);
        type(R.id.pass_edit, pass);
        type(R.id.pass2_edit, pass);
        type(R.id.email_edit, email);
        ((CheckBox) host.top().findViewById(R.id.terms_check)).setChecked(true);
    }

    /** Model "2" set-up from the Wi-Fi scan to HomeActivity. */
    @Test
    public void model2SetUpWritesTheConfigurationAndOpensHome() throws Exception {
        open("2", UDI);
        tapNetwork(1);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.linear_wifi_pass).getVisibility());
        type(R.id.pass_wifi_edit, "office-pass");
        form("Garage 1", "Secr3t!", "me@example");
        type(R.id.name_door_edit, "Back door");
        choose(R.id.garage_mode_edit, 1);
        choose(R.id.google_home_choose_pin, 0);
        host.run(700);
        type(R.id.google_home_edit, "4321");
        assertEquals(Arrays.asList(text(R.string.erroremailUsers)), update(2000));
        assertTrue(device.isApMode());

        type(R.id.email_edit, "me@example.org");
        assertEquals(new ArrayList<String>(), update(2000));
        assertTrue(host.runUntil(() -> !device.isApMode() && saved(UDI).gggName.equals("Garage 1"), 15000));
        assertEquals("Garage 1", device.getName());
        devices d = saved(UDI);
        assertEquals("Secr3t!", d.gggPass);
        assertEquals("2", d.gggModel);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 10000));
    }

    /** Each field check of the model "2" form refuses its wrong entry with its own message, and nothing is written. */
    @Test
    public void model2FieldChecksRefuseWrongEntries() throws Exception {
        open("2", UDI);
        type(R.id.pass_wifi_edit, "short");
        form("Garage_1", "", "");
        type(R.id.pass2_edit, "a b");
        type(R.id.name_door_edit, "A door name far too long");
        assertEquals(new HashSet<>(Arrays.asList(text(R.string.ErrorInDeviceName), text(R.string.ErrorDoorName),
                text(R.string.errorSetupDoorMode), text(R.string.errorPasswordUser), text(R.string.errorPatternPasswordUser),
                text(R.string.errorPatternGoogleHome), text(R.string.erroremailUsers), text(R.string.ErrorInWiFiPass))),
                new HashSet<>(update(2000)));
        type(R.id.pass_edit, "");
        type(R.id.pass2_edit, "");
        assertTrue(update(2000).contains(text(R.string.errorNewPassBlank)));
        assertTrue(device.isApMode());
    }

    /** Finds a door remote and waits until its list shows the paired door. */
    private void pair() {
        host.top().findViewById(R.id.add_door_image).performClick();
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.button_find_door).getVisibility());
        host.top().findViewById(R.id.button_find_door).performClick();
        assertTrue(host.runUntil(() -> items(R.id.doors_list) == 2, 30000));
    }

    /** Model "4" learns a door remote; every paired door is listed by its own name. */
    @Test
    public void model4LearnsADoorAndListsThePairedDoors() throws Exception {
        open("4", UDI);
        pair();
        assertEquals(text(R.string.total_doors) + "2", ((TextView) host.top().findViewById(R.id.title_door_list)).getText().toString());
        List<String> names = Host.texts(host.top().findViewById(R.id.doors_list));
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Garage", "Door 2")));
    }

    /** A learning-state request that fails is retried, then ends in "door not found" (it was read as an answer). */
    @Test
    public void model4FailedLearnStateEndsTheSearch() throws Exception {
        open("4", UDI);
        host.top().findViewById(R.id.add_door_image).performClick();
        host.top().findViewById(R.id.button_find_door).performClick();
        assertTrue(host.runUntil(device::isLearning, 10000));
        Thread.sleep(300); // the find answer arrives; the main looper, and so the next state, waits
        device.stop();
        device = null;
        assertTrue(host.runUntil(() -> text(R.string.door_not_found).equals(String.valueOf(WaitDialog.getMessage())), 30000));
    }

    /**
     * Model "4" finished with Matter (saved as "4"); then a fresh device without Matter:
     * without a chosen network the device refuses the write and the error shows; with one it is
     * saved (as "2") and HomeActivity opens after the device's restart wait.
     */
    @Test
    public void model4FinishesWithAndWithoutMatter() throws Exception {
        open("4", UDI);
        form("Porch", "Secr3t!", "me@example.org");
        assertTrue(update(2000).contains(text(R.string.errorDoorSelected)));
        pair();
        ((CheckBox) host.top().findViewById(R.id.matter_enabled)).setChecked(true);
        host.run(700);
        assertEquals(View.GONE, host.top().findViewById(R.id.wifi_view).getVisibility());
        host.top().findViewById(R.id.update_button).performClick();
        View root = host.top().getWindow().getDecorView();
        assertTrue(host.runUntil(() -> click(root, text(R.string.ok)), 5000));
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 20000));
        assertEquals("4", saved(UDI).gggModel);
        assertEquals("Porch", device.getName());

        open("4", "sd00000004");
        pair();
        type(R.id.pass_wifi_edit, "home-pass");
        form("Shed", "Secr3t!", "me@example.org");
        assertEquals(Arrays.asList(text(R.string.error_conexion)), update(15000));
        assertTrue(device.isApMode());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOn(android.R.id.button1);
        tapNetwork(0);
        assertEquals(new ArrayList<String>(), update(2000));
        assertTrue(host.runUntil(() -> saved("sd00000004").gggName.equals("Shed"), 15000));
        assertEquals("2", saved("sd00000004").gggModel);
        assertFalse(device.isApMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 10000));
    }
}
