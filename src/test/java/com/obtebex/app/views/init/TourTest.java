/*
 * Walks the device setup tour under Robolectric. PreTourActivity's device type and Wi-Fi mode open
 * TourActivity, whose fragment pages are stepped through until SetupMini is requested, an error
 * shows, or the device is saved and HomeActivity opens. The phone side is simulated through
 * Robolectric shadows: scan() posts Wi-Fi scan results and joined() reports the requested network
 * as available, while GateDevice processes on loopback addresses answer as devices. SetupMini is
 * never started; assertSetupMini only inspects the intent the tour asked for. Long timeouts are
 * reached by advancing the main looper's clock rather than by waiting in real time.
 */
package com.obtebex.app.views.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.miratra.core.SaveAPI;
import com.miratra.core.devices;
import com.obtebex.app.Host;
import com.obtebex.app.R;
import com.obtebex.app.views.fragments.TourPage2_1;
import com.obtebex.app.views.fragments.TourPage3;
import com.obtebex.app.views.fragments.TourPage3_1;
import com.obtebex.app.views.main.HomeActivity;
import com.obtebex.app.views.main.SetupMini;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.GateDevice;

@RunWith(RobolectricTestRunner.class)
public class TourTest {

    private Host host;
    /**
     * GateDevice processes started by a test; tearDown stops each one and clears the list, which
     * matters because the automatic-join test calls tearDown between its passes.
     */
    private final List<GateDevice> devices = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
        for (GateDevice d : devices) {
            d.stop();
        }
        devices.clear();
    }

    /** Clicks the visible view showing text on the top activity's window (dialogs included). */
    private boolean click(String text) {
        View v = find(host.top().getWindow().getDecorView(), text);
        // Returns false when no visible view shows the text or performClick finds no click
        // listener, so runUntil keeps retrying until the button appears.
        return v != null && v.performClick();
    }

    private static View find(View view, String text) {
        // A hidden or gone view cuts off its whole subtree, so text inside an invisible container
        // never matches.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches the exact full text; buttons are TextViews, so a button's label matches too, and
        // the first match in depth-first child order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** WelcomeActivity's "configure", then the device type and the Wi-Fi mode. */
    private TourActivity tour(int area, int mode) {
        // When an earlier pass has already backed out to PreTourActivity, the launch and the
        // start_conf_button click are skipped.
        if (!(host.top() instanceof PreTourActivity)) {
            host.launch().findViewById(R.id.start_conf_button).performClick();
            assertTrue(host.runUntil(() -> host.top() instanceof PreTourActivity, 20000));
        }
        host.top().findViewById(area).performClick();
        Activity pre = host.top();
        // area is the view id of the device type, and mode is a string resource whose label is
        // clicked once it shows up.
        assertTrue(host.runUntil(() -> click(pre.getString(mode)), 20000));
        assertTrue(host.runUntil(() -> host.top() instanceof TourActivity, 20000));
        return (TourActivity) host.top();
    }

    /** Clicks "next" (or "no" on the already-on-the-LAN page) until the given page shows. */
    private void walk(TourActivity tour, Class<?> page) {
        // There is no bound on the loop: a page that never appears keeps it clicking; each pass
        // lets 100 ms run so the page can change.
        while (!page.isInstance(tour.fragments.get(tour.getCurrentPage()))) {
            View view = tour.fragments.get(tour.getCurrentPage()).getView();
            View next = view.findViewById(R.id.next_button);
            (next != null ? next : view.findViewById(R.id.text_no)).performClick();
            host.run(100);
        }
    }

    /** The phone's Wi-Fi scan finds these access points. */
    private void scan(String... ssids) {
        // Each ScanResult has only its SSID set.
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult r = new ScanResult();
            r.SSID = ssid;
            results.add(r);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(results);
        // EXTRA_RESULTS_UPDATED is true, so receivers read the new results instead of treating the
        // scan as failed.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
    }

    /** Android joins the network the app asked for. */
    private void joined() {
        ShadowConnectivityManager cm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        // Waits until the app has registered a network callback, then hands the first one a shadow
        // network with id 7.
        assertTrue(host.runUntil(() -> !cm.getNetworkCallbacks().isEmpty(), 10000));
        cm.getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(7));
    }

    /**
     * Each SSID ends in a UDI; the tests expect sd00000013 for model "4", sd00000012 for model "2"
     * and sd00000011 for the model "0" device.
     */
    private static final String[] SSIDS = {"ObteBex-sd00000011", "ObteBex light-sd00000012", "ObteBex S2-sd00000013"};

    /** SetupMini (another screen) as the tour asks for it: real time passes, but it isn't started. */
    private void assertSetupMini(Activity tour, String model, String udi) throws InterruptedException {
        // Polls for at most 1000 rounds, each sleeping 20 ms of real time and idling 20 ms of
        // looper time, about 20 s; if nothing was requested, the intent stays null and the next
        // line throws.
        for (int i = 0; i < 1000 && shadowOf(tour).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        Intent intent = shadowOf(tour).peekNextStartedActivity();
        assertEquals(SetupMini.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://127.0.0.3/admin/admin/" + model + "/" + udi + "/127.0.0.3", intent.getStringExtra("address") + "/"
                + intent.getStringExtra("login") + "/" + intent.getStringExtra("pass") + "/" + intent.getStringExtra("model")
                + "/" + intent.getStringExtra("UDI") + "/" + intent.getStringExtra("IP"));
    }

    private static devices saved(String udi) {
        SaveAPI saved = SaveAPI.createSaveAPI();
        // With an empty store it returns a blank devices object instead of doing a lookup, so a
        // poll that runs before anything is saved just compares against an unset name.
        return saved.getCount() == 0 ? new devices() : saved.getDeviceByUDI(udi);
    }

    @Test
    public void automaticJoinFindsTheModelsAccessPointAndHandsOverToSetupMini() throws Exception {
        // Two models in one test; tearDown at the top of each pass stops the devices and closes
        // the host before the next tour.
        for (String[] m : new String[][]{{"4", "sd00000013"}, {"2", "sd00000012"}}) {
            tearDown();
            // Model "4" is chosen through areaObteBex32 and "2" through areaSOMwi, both in
            // automatic mode.
            TourActivity tour = tour(m[0].equals("4") ? R.id.areaObteBex32 : R.id.areaSOMwi, R.string.setupA13AUTO);
            walk(tour, TourPage3.class);
            scan(SSIDS);
            joined();
            assertSetupMini(tour, m[0], m[1]);
        }
    }

    @Test
    public void manualJoinWaitsForTheDeviceOverUdpAndHandsOver() throws Exception {
        // No scan or joined() here: in manual mode the tour waits to hear a model "2" device in AP
        // mode over UDP, and that device reports UDI sd00000003.
        devices.add(GateDevice.start("--address", "127.0.0.3", "--model", "2", "--ap"));
        TourActivity tour = tour(R.id.areaSOMwi, R.string.setupA13USUAL);
        walk(tour, TourPage3.class);
        tour.fragments.get(tour.getCurrentPage()).getView().findViewById(R.id.next_button).performClick();
        assertSetupMini(tour, "2", "sd00000003");
        // Handing over to SetupMini also finishes the tour.
        assertTrue(tour.isFinishing());
    }

    @Test
    public void manualJoinTimesOutAfter60sWithTheError() throws Exception {
        devices.add(GateDevice.start("--address", "127.0.0.3", "--model", "2", "--ap"));
        TourActivity tour = tour(R.id.areaObteBex32, R.string.setupA13USUAL);
        walk(tour, TourPage3.class);
        tour.fragments.get(tour.getCurrentPage()).getView().findViewById(R.id.next_button).performClick();
        long start = SystemClock.uptimeMillis();
        host.run(3000); // the model "2" device is heard, but a model "4" is awaited
        // Idles the looper so that 59000 ms have passed in all since next was pressed; for
        // example, if run took 3010 ms, 55990 ms are idled, and the error must not show yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(59000 - (SystemClock.uptimeMillis() - start)));
        assertEquals(null, find(tour.getWindow().getDecorView(), tour.getString(R.string.errorTitleAPSWL)));
        // Another 1500 ms takes the total past 60000 ms; the error title then shows on the tour,
        // which stays on top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(find(tour.getWindow().getDecorView(), tour.getString(R.string.errorTitleAPSWL)) != null);
        assertSame(tour, host.top());
    }

    @Test
    public void deviceAlreadyOnTheLanIsListedAndContinuesAtFirstInstallation() throws Exception {
        devices.add(GateDevice.start("--address", "127.0.0.2", "--model", "0"));
        TourActivity tour = tour(R.id.areaObteBex, R.string.setupA13USUAL);
        walk(tour, TourPage2_1.class);
        // "yes" takes the already-on-the-LAN branch, which lists the devices found on page 4.
        tour.fragments.get(tour.getCurrentPage()).getView().findViewById(R.id.text_yes).performClick();
        View page4 = tour.fragments.get(4).getView();
        RecyclerView list = page4.findViewById(R.id.lista_inquiry_conn);
        assertTrue(host.runUntil(() -> list.isShown() && list.getChildCount() == 1, 40000));
        assertTrue(Host.texts(list).contains("sd00000002"));
        list.getChildAt(0).findViewById(R.id.container).performClick();
        // Tapping the row saves the device; the name "Home Gate" comes from the device, since no
        // --name was given.
        assertTrue(host.runUntil(() -> "Home Gate".equals(saved("sd00000002").gggName), 20000));
        assertEquals("http://127.0.0.2/first_installation.php?origen=APP",
                shadowOf((WebView) page4.findViewById(R.id.webview_conn)).getLastLoadedUrl());
    }

    @Test
    public void firstInstallationSavesTheDeviceRestartsItAndOpensHome() throws Exception {
        // Starts in AP mode with UDI sd00000011, the first SSID's UDI, at the address SetupMini
        // would otherwise be given.
        GateDevice device = GateDevice.start("--address", "127.0.0.3", "--model", "0", "--ap", "--udi", "sd00000011");
        devices.add(device);
        TourActivity tour = tour(R.id.areaObteBex, R.string.setupA13AUTO);
        walk(tour, TourPage3.class);
        scan(SSIDS);
        joined();
        View page4 = tour.fragments.get(4).getView();
        // Waits until page 4 is current and the device reports that it has left AP mode.
        assertTrue(host.runUntil(() -> tour.getCurrentPage() == 4 && !device.isApMode(), 20000));
        assertEquals("http://127.0.0.3/first_installation.php?origen=APP",
                shadowOf((WebView) page4.findViewById(R.id.webview_conn)).getLastLoadedUrl());
        devices d = saved("sd00000011");
        // Name, login, password and model are joined with "/" for a single comparison.
        assertEquals("Home Gate/admin/admin/0", d.gggName + "/" + d.gggLog + "/" + d.gggPass + "/" + d.gggModel);
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 60000));
    }

    @Test
    public void noAccessPointShowsTheErrorPageAndBackReturnsToTheScan() throws Exception {
        TourActivity tour = tour(R.id.areaObteBex32, R.string.setupA13AUTO);
        walk(tour, TourPage3.class);
        // With no scan results, 121 s of looper time passes the 120 s countdown shown in the page
        // title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        Fragment page = tour.fragments.get(tour.getCurrentPage());
        assertTrue(page instanceof TourPage3_1);
        assertTrue(Host.texts(page.getView()).contains(tour.getString(R.string.errorTitleAPSWL)));
        // back_button31 returns to TourPage3, and the countdown starts over, so the title shows
        // the full 120 s again.
        page.getView().findViewById(R.id.back_button31).performClick();
        assertTrue(tour.fragments.get(tour.getCurrentPage()) instanceof TourPage3);
        String restarted = tour.getString(R.string.tour_text_title_2) + " ( 120s... )";
        assertTrue(host.runUntil(() -> Host.texts(tour.fragments.get(2).getView()).contains(restarted), 20000));
        scan(SSIDS);
        joined();
        // The scan still works after the restart: the model "4" tour picks sd00000013.
        assertSetupMini(tour, "4", "sd00000013");
    }

    @Test
    public void deviceTypeAndModeOpenTheTour() {
        int[][] choices = {{R.id.areaObteBex, R.string.setupA13AUTO}, {R.id.areaSOMwi, R.string.setupA13USUAL},
                {R.id.areaObteBex32, R.string.setupA13AUTO}};
        // Each expected value is "model oldSetup": automatic mode gives true, usual mode gives
        // false, and the area sets the model code.
        String[] expected = {"0 true", "2 false", "4 true"};
        for (int i = 0; i < 3; i++) {
            TourActivity tour = tour(choices[i][0], choices[i][1]);
            assertEquals(expected[i], tour.getIntent().getStringExtra("model") + " " + tour.getIntent().getBooleanExtra("oldSetup", false));
            // The tour's own getters must agree with the intent extras.
            assertEquals(expected[i], tour.getCurrentModel() + " " + tour.isEnableNewSetup());
            // Back returns to PreTourActivity, so the next pass's tour() reuses it without
            // relaunching.
            tour.onBackPressed();
            assertTrue(host.runUntil(() -> host.top() instanceof PreTourActivity, 20000));
        }
    }
}
