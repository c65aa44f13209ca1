/*
 * Checks ConfigurationActivity's list of saved devices: tapping a row makes that device current
 * and returns to HomeActivity, the remove icon deletes a device after a DialogX confirmation, and
 * new opens LoginActivity. Devices are written into SaveAPI before any screen starts, so the
 * screens only read them. Each test builds its own Host, and tearDown closes whatever the test
 * created.
 */
package com.obtebex.app.views.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kongzue.dialogx.interfaces.BaseDialog;
import com.miratra.core.SaveAPI;
import com.miratra.core.devices;
import com.obtebex.app.Host;
import com.obtebex.app.R;
import com.obtebex.app.views.init.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GateDevice;

/**
 * The saved devices in ConfigurationActivity, opened from HomeActivity's header, with two
 * stand-ins on 127.0.0.2 and 127.0.0.5.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    private Host host;
    /**
     * Only North and South have a running device; the saved East (sd00000006) has none.
     */
    private GateDevice north, south;

    @After
    public void tearDown() {
        // The null checks are needed because host and the devices are created inside the tests, so
        // a test that fails early leaves some of them unset.
        if (host != null) host.close();
        if (north != null) north.stop();
        if (south != null) south.stop();
    }

    /**
     * Depth-first search for the exact full text with no visibility check; returns the first match
     * in child order, or null.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private boolean headIs(HomeActivity home, String name) {
        // Home counts as showing a device only when contenido is visible and the action bar's
        // custom head_text equals the name, so polling waits until loading is done.
        return home.findViewById(R.id.contenido).getVisibility() == View.VISIBLE && ((TextView) home.getSupportActionBar()
                .getCustomView().findViewById(R.id.head_text)).getText().toString().equals(name);
    }

    private RecyclerView openList(HomeActivity home) {
        // The header in the action bar's custom view opens ConfigurationActivity.
        home.getSupportActionBar().getCustomView().findViewById(R.id.lheader).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof ConfigurationActivity, 5000));
        RecyclerView list = host.top().findViewById(R.id.view_container);
        // Waits until every adapter item has a child view, so that row() finds a view holder at
        // each position.
        assertTrue(host.runUntil(() -> list.getChildCount() == list.getAdapter().getItemCount(), 5000));
        return list;
    }

    private static View row(RecyclerView list, int pos, int id) {
        // findViewHolderForAdapterPosition gives null for an unbound position, and this line then
        // throws; callers wait in openList or runUntil first.
        return list.findViewHolderForAdapterPosition(pos).itemView.findViewById(id);
    }

    @Test
    public void switchesAndRemovesSavedDevices() throws Exception {
        north = GateDevice.start("--address", "127.0.0.2", "--name", "North", "--doors", "Garage");
        south = GateDevice.start("--address", "127.0.0.5", "--name", "South", "--doors", "Barn");
        host = new Host();
        SaveAPI saved = SaveAPI.createSaveAPI();
        saved.initSaveAPI(RuntimeEnvironment.getApplication());
        saved.addNewDevice(new devices("sd00000002", "admin", "admin", "North", "0"));
        saved.addNewDevice(new devices("sd00000006", "admin", "admin", "East", "0"));
        saved.addNewDevice(new devices("sd00000005", "admin", "admin", "South", "0"));
        // Index 0 is North, the first device added, so Home opens on it.
        saved.saveCurrentDevice(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        // NEW_TASK with CLEAR_TASK starts Home as the only activity of a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        HomeActivity home = (HomeActivity) host.start(intent, -1);
        assertTrue(host.runUntil(() -> headIs(home, "North"), 30000));

        // The list shows them all, the current one selected; a row makes it current.
        RecyclerView list = openList(home);
        assertEquals("North", ((TextView) host.top().findViewById(R.id.head_text)).getText().toString());
        assertEquals(3, list.getAdapter().getItemCount());
        // Only the current device's row shows selected_image; row 2 is South.
        assertEquals(View.VISIBLE, row(list, 0, R.id.selected_image).getVisibility());
        assertEquals(View.GONE, row(list, 2, R.id.selected_image).getVisibility());
        assertTrue(Host.texts(row(list, 2, R.id.lcontenedor)).contains("South"));
        row(list, 2, R.id.lcontenedor).performClick();
        assertTrue(host.runUntil(() -> host.top() == home && headIs(home, "South"), 30000));

        // Remove the middle one after confirmation; the last one stays current.
        list = openList(home);
        // Row 1 is East, the middle entry.
        row(list, 1, R.id.remove_image).performClick();
        String yes = home.getString(R.string.yes);
        assertTrue(host.runUntil(() -> !BaseDialog.getRunningDialogList().isEmpty(), 5000));
        BaseDialog ask = BaseDialog.getRunningDialogList().get(0);
        withText(ask.getDialogView(), yes).performClick();
        // list was reassigned above, so it isn't effectively final and a lambda can't capture it;
        // this copy can be captured.
        RecyclerView shown = list;
        assertTrue(host.runUntil(() -> shown.getAdapter().getItemCount() == 2 && shown.getChildCount() == 2, 5000));
        // After the removal, the current index still points to South, which has moved to position
        // 1.
        assertEquals("sd00000005", saved.getDevice(saved.getCurrentDevice()).gggID);
        assertEquals(View.VISIBLE, row(shown, 1, R.id.selected_image).getVisibility());
        // lcerrar closes the list, and Home must still show South.
        host.top().findViewById(R.id.lcerrar).performClick();
        assertTrue(host.runUntil(() -> host.top() == home && headIs(home, "South"), 30000));
        // Reopens the list to reach new_button.
        openList(home);

        // Adding another device goes through LoginActivity.
        host.top().findViewById(R.id.new_button).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof LoginActivity, 5000));
    }

    // Removing the last saved device leaves an empty list.
    @Test
    public void removesTheLastDevice() throws Exception {
        host = new Host();
        SaveAPI saved = SaveAPI.createSaveAPI();
        saved.initSaveAPI(RuntimeEnvironment.getApplication());
        saved.addNewDevice(new devices("sd00000002", "admin", "admin", "North", "0"));
        // Started directly, without HomeActivity, with one saved device.
        host.start(new Intent(RuntimeEnvironment.getApplication(), ConfigurationActivity.class), -1);
        RecyclerView list = host.top().findViewById(R.id.view_container);
        assertTrue(host.runUntil(() -> list.getChildCount() == 1, 5000));
        row(list, 0, R.id.remove_image).performClick();
        assertTrue(host.runUntil(() -> !BaseDialog.getRunningDialogList().isEmpty(), 5000));
        withText(BaseDialog.getRunningDialogList().get(0).getDialogView(), host.top().getString(R.string.yes)).performClick();
        // Both the adapter and the SaveAPI store must end up empty.
        assertTrue(host.runUntil(() -> list.getAdapter().getItemCount() == 0, 5000));
        assertEquals(0, saved.getCount());
    }
}
