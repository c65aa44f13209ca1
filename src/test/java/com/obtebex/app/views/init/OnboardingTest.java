/*
 * Drives the onboarding screens under Robolectric: WelcomeActivity's join form, LoginActivity
 * reached from ConfigurationActivity, and the LAN search list. The device side is played by
 * GateDevice processes started on loopback addresses. Each test gets a fresh Host in setUp, and
 * tearDown closes it and stops every GateDevice recorded in stand, so devices have to be started
 * through device() to be stopped. The form can only reach a device once the screen's UDP listener
 * has heard it, so tests poll heard() before pressing done, then read the outcome back through
 * SaveAPI. Reflection reads the private udp field and each thread's outer reference to check
 * listening and shutdown.
 */
package com.obtebex.app.views.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.miratra.core.SaveAPI;
import com.miratra.core.UDP;
import com.miratra.core.devices;
import com.obtebex.app.Host;
import com.obtebex.app.R;
import com.obtebex.app.views.main.ConfigurationActivity;
import com.obtebex.app.views.main.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.GateDevice;

/** The start, adding a device from WelcomeActivity and LoginActivity, the LAN search. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private Host host;
    /**
     * GateDevice instances started by device(); tearDown stops each one after the Host is closed.
     */
    private final List<GateDevice> stand = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
        stand.forEach(GateDevice::stop);
    }

    private void device(String address, String model, String name) throws Exception {
        stand.add(GateDevice.start("--address", address, "--model", model, "--name", name));
    }

    /**
     * Looks the id up on whatever activity is on top at call time, so after a screen change the
     * same id resolves in the new screen; a missing id gives null, and the caller's cast or call
     * then fails.
     */
    private View view(int id) {
        return host.top().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Only sets the text of the EditTexts inside the three TextInputLayouts; nothing is submitted
     * until done is clicked.
     */
    private void fill(String udi, String login, String pass) {
        ((TextInputLayout) view(R.id.login_udi_wrapper)).getEditText().setText(udi);
        ((TextInputLayout) view(R.id.login_email_wrapper)).getEditText().setText(login);
        ((TextInputLayout) view(R.id.login_passwd_wrapper)).getEditText().setText(pass);
    }

    /**
     * Null means the field shows no error, as asserted for the password once a valid one is
     * entered.
     */
    private CharSequence error(int id) {
        return ((TextInputLayout) view(id)).getError();
    }

    /** How many devices the screen's UDP listener has heard (a user would be typing meanwhile). */
    private int heard() {
        try {
            // getDeclaredField sees only the top activity's own class, not its superclasses, so
            // the top screen must declare udp itself; otherwise the ReflectiveOperationException
            // is rethrown as an IllegalStateException.
            Field f = host.top().getClass().getDeclaredField("udp");
            f.setAccessible(true);
            UDP udp = (UDP) f.get(host.top());
            // A listener that doesn't exist yet counts as nothing heard, so polling simply keeps
            // waiting.
            return udp == null ? 0 : udp.getNumberOfGGGDetected();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean shown(int id) {
        return view(id).isShown();
    }

    /** WelcomeActivity's "join" form filled in, once the device has been heard. */
    private void join(String udi, String login, String pass) {
        host.launch();
        view(R.id.join_button).performClick();
        fill(udi, login, pass);
        // Waits after filling the form, because a UDI the listener hasn't heard ends in the
        // connection error; the test fails unless exactly one device is heard within 30000 ms.
        assertTrue(host.runUntil(() -> heard() == 1, 30000));
    }

    /** LoginActivity, opened by "new" in ConfigurationActivity with one device saved. */
    private Activity openLogin() {
        devices first = new devices();
        // Seeds one saved device; initSaveAPI with the application comes before addNewDevice, so
        // the store is set up before it is written.
        first.gggID = "sd00000002"; first.gggName = "Home Gate"; first.gggLog = "admin"; first.gggPass = "admin"; first.gggModel = "0";
        SaveAPI.createSaveAPI().initSaveAPI(RuntimeEnvironment.getApplication());
        SaveAPI.createSaveAPI().addNewDevice(first);
        host.start(new Intent(RuntimeEnvironment.getApplication(), ConfigurationActivity.class)
                .putExtra("group_name", "Devices"), 10);
        // new_button on ConfigurationActivity leads to LoginActivity, awaited for up to 10000 ms.
        view(R.id.new_button).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof LoginActivity, 10000));
        return host.top();
    }

    /** How many live threads belong to these objects' inner classes (their loops and timers). */
    private static long threadsOf(Object... outers) {
        // Scans every live JVM thread and matches it by the synthetic this$0 field that a
        // non-static inner class keeps for its enclosing instance.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> {
            try {
                // getDeclaredField checks only the thread's own class, so threads that aren't
                // inner classes of these objects throw here and count as no match.
                Field f = t.getClass().getDeclaredField("this$0");
                f.setAccessible(true);
                // Example: a timer thread declared inside LoginActivity with this$0 equal to login
                // counts 1 while it runs, and 0 once it has ended and isn't alive.
                return t.isAlive() && Arrays.asList(outers).contains(f.get(t));
            } catch (ReflectiveOperationException e) {
                return false;
            }
        }).count();
    }

    @Test
    public void startShowsVersionAndButtons() {
        host.launch();
        assertTrue(host.top() instanceof WelcomeActivity);
        List<String> texts = Host.texts(host.top().getWindow().getDecorView());
        // The message lists every text found, so a failure shows what the screen had instead of
        // "1.0".
        assertTrue(texts.toString(), texts.contains("1.0"));
        assertTrue(texts.contains(host.top().getString(R.string.join_existing_button)));
        assertTrue(texts.contains(host.top().getString(R.string.start_config)));
    }

    @Test
    public void joinAddsDeviceAndOpensHome() throws Exception {
        device("127.0.0.2", "0", "Home Gate");
        // Login is typed as "Admin" with a capital A, while the checks below expect gggLog
        // "admin".
        join("sd00000002", "Admin", "admin");
        view(R.id.login_done_button).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 30000));
        // The form has no name or model field, so gggName and gggModel come from the device the
        // app talked to.
        devices d = SaveAPI.createSaveAPI().getDeviceByUDI("sd00000002");
        assertEquals("Home Gate", d.gggName);
        assertEquals("admin", d.gggLog);
        assertEquals("admin", d.gggPass);
        assertEquals("0", d.gggModel);
    }

    @Test
    public void joinErrorsAndRetry() throws Exception {
        device("127.0.0.2", "0", "Home Gate");
        host.launch();
        Activity welcome = host.top();
        view(R.id.join_button).performClick();
        // Done with all three fields empty sets an error on each of them.
        view(R.id.login_done_button).performClick();
        assertEquals(welcome.getString(R.string.udi_error), error(R.id.login_udi_wrapper));
        assertEquals(welcome.getString(R.string.login_error), error(R.id.login_email_wrapper));
        assertEquals(welcome.getString(R.string.pass_error), error(R.id.login_passwd_wrapper));
        // "sd0000002" has nine characters, one digit fewer than "sd00000002", and still gets the
        // UDI error; the valid password clears its own error, and no connection form appears.
        fill("sd0000002", "admin", "admin");
        view(R.id.login_done_button).performClick();
        assertEquals(welcome.getString(R.string.udi_error), error(R.id.login_udi_wrapper));
        assertEquals(null, error(R.id.login_passwd_wrapper));
        assertFalse(shown(R.id.form_connection));

        // A wrong password: the device's own error text, then "retry" brings the welcome back.
        fill("sd00000002", "admin", "wrong");
        assertTrue(host.runUntil(() -> heard() == 1, 30000));
        view(R.id.login_done_button).performClick();
        assertTrue(host.runUntil(() -> shown(R.id.cancel_button), 30000));
        assertEquals("Wrong user or password", text(R.id.descripcion_text));
        view(R.id.cancel_button).performClick();
        // Cancel hides the connection form, brings the login form back and re-enables the password
        // field for another try.
        assertTrue(host.runUntil(() -> !shown(R.id.form_connection) && shown(R.id.form_login), 10000));
        assertTrue(((TextInputLayout) view(R.id.login_passwd_wrapper)).getEditText().isEnabled());

        // A UDI that no device announces: the remote address is unknown, the connection error shows.
        fill("sd99999999", "admin", "admin");
        view(R.id.login_done_button).performClick();
        assertTrue(host.runUntil(() -> shown(R.id.cancel_button), 30000));
        assertEquals(welcome.getString(R.string.error_conexion), text(R.id.descripcion_text));
        // Neither failed attempt stores a device.
        assertEquals(0, SaveAPI.createSaveAPI().getCount());
    }

    @Test
    public void joinLeftWhileConnectingKeepsRunning() throws Exception {
        device("127.0.0.2", "0", "Home Gate");
        join("sd00000002", "admin", "admin");
        view(R.id.login_done_button).performClick();
        // One second in, the request is still pending when the next screen is started.
        host.run(1000);
        // The user leaves before the request goes out: another screen comes on top.
        host.start(new Intent(RuntimeEnvironment.getApplication(), PreTourActivity.class), -1);
        // Three more seconds let the pending work run out; PreTourActivity must stay on top and
        // nothing may be saved.
        host.run(3000);
        assertTrue(host.top() instanceof PreTourActivity);
        assertEquals(0, SaveAPI.createSaveAPI().getCount());
    }

    @Test
    public void searchListsDevicesAndFillsUdi() throws Exception {
        host.launch();
        view(R.id.join_button).performClick();
        view(R.id.search_image).performClick();
        // No device runs yet, so the first search must end on the empty view within 40000 ms.
        assertTrue(host.runUntil(() -> shown(R.id.linear_no_devices), 40000));

        device("127.0.0.2", "0", "Garage Gate");
        device("127.0.0.4", "2", "Shop Door");
        // Two devices of models "0" and "2" now answer, and update_inquiry repeats the search.
        view(R.id.update_inquiry).performClick();
        RecyclerView list = (RecyclerView) view(R.id.lista_inquiry);
        assertTrue(host.runUntil(() -> shown(R.id.lista_inquiry) && list.getChildCount() == 2, 40000));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            int icon = shadowOf(((ImageView) row.findViewById(R.id.device_image)).getDrawable()).getCreatedFromResId();
            // Each row becomes its texts plus a label chosen by the drawable its icon was created
            // from; any other icon gives "?".
            rows.add(Host.texts(row) + " " + (icon == R.drawable.mini_ico_somwi ? "somwi" : icon == R.drawable.mini_ico ? "obtebex" : "?"));
        }
        // The order of the two rows isn't fixed, so they are sorted in natural string order,
        // putting "[Garage" before "[Shop".
        rows.sort(null);
        assertEquals("[[Garage Gate, sd00000002] obtebex, [Shop Door, sd00000004] somwi]", rows.toString());
        // Picks the Shop Door row at whichever child position it landed.
        View shop = Host.texts(list.getChildAt(0)).contains("Shop Door") ? list.getChildAt(0) : list.getChildAt(1);
        shop.findViewById(R.id.container).performClick();
        // Tapping a row copies its UDI into the form and closes the search panel.
        assertEquals("sd00000004", ((TextInputLayout) view(R.id.login_udi_wrapper)).getEditText().getText().toString());
        assertFalse(shown(R.id.linear_inquiry));
    }

    @Test
    public void loginFromConfigurationAddsDeviceAndReturns100() throws Exception {
        device("127.0.0.4", "2", "Shop Door");
        Activity login = openLogin();
        fill("sd00000004", "admin", "admin");
        assertTrue(host.runUntil(() -> heard() == 1, 30000));
        view(R.id.login_done_button).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof ConfigurationActivity, 30000));
        // The shadow keeps the result code LoginActivity set before it finished, even though
        // ConfigurationActivity is now on top.
        assertEquals(100, shadowOf(login).getResultCode());
        assertEquals("2", SaveAPI.createSaveAPI().getDeviceByUDI("sd00000004").gggModel);
        // The returning ConfigurationActivity must list the new device by name within 5000 ms.
        assertTrue(host.runUntil(() -> Host.texts(view(R.id.view_container)).contains("Shop Door"), 5000));
    }

    @Test
    public void loginSearchedTwiceThenLeftWithBackEndsItsLoops() throws Exception {
        Activity login = openLogin();
        view(R.id.search_image).performClick();
        // Search is clicked twice; the count below expects a single search loop besides the timer.
        view(R.id.search_image).performClick();
        host.run(500);
        // The listener is read before leaving, so its own inner-class threads can still be checked
        // after the activity is destroyed.
        Field f = LoginActivity.class.getDeclaredField("udp");
        f.setAccessible(true);
        Object udp = f.get(login);
        assertEquals(2, threadsOf(login)); // the timer and one search loop

        login.onBackPressed();
        assertTrue(host.runUntil(() -> host.top() instanceof ConfigurationActivity && login.isDestroyed(), 10000));
        host.run(1500);
        // 1500 ms after destruction, no live thread may belong to either the activity or its
        // listener.
        assertEquals(0, threadsOf(login, udp));
    }
}
