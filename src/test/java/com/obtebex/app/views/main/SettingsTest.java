package com.obtebex.app.views.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miratra.core.SaveAPI;
import com.miratra.core.devices;
import com.obtebex.app.Host;
import com.obtebex.app.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

import standin.GateDevice;

/**
 * The settings of a model "2" device, opened from ConfigurationActivity (as HomeActivity
 * opens it) with the device stand-in on 127.0.0.2; then the checks they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String UDI = "sd00000002";
    /**
     * Default zone captured at construction, because two tests change it and tearDown puts it
     * back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private GateDevice device;
    private Host host;
    private SettingsActivity s;

    @After
    public void tearDown() {
        if (host != null) host.close();
        if (device != null) device.stop();
        TimeZone.setDefault(zone);
    }

    /** Starts the stand-in, saves the device with this login and opens its settings as the app does. */
    private void open(String login, String pass, String... options) throws Exception {
        // Every server gets the same address, model and UDI; the test's options are added after
        // them.
        List<String> args = new ArrayList<>(Arrays.asList("--address", "127.0.0.2", "--model", "2", "--udi", UDI));
        args.addAll(Arrays.asList(options));
        // Reuses a running server; calendarSplitsUtcDaysByLocalZone sets device to null to get a
        // fresh one for each zone.
        if (device == null) device = GateDevice.start(args.toArray(new String[0]));
        if (host != null) host.close();
        host = new Host();
        SaveAPI api = SaveAPI.createSaveAPI();
        api.initSaveAPI(RuntimeEnvironment.getApplication());
        // Each call saves the device under the given login, so a later open can switch user.
        api.addNewDevice(new devices(UDI, login, pass, "Home Gate", "2"));
        host.start(new Intent(RuntimeEnvironment.getApplication(), ConfigurationActivity.class).putExtra("group_name", "Home Gate"), 10);
        View root = host.top().getWindow().getDecorView();
        // Any visible text containing the device's IP shows that ConfigurationActivity has found
        // it.
        assertTrue(host.runUntil(() -> Host.texts(root).stream().anyMatch(t -> t.contains("IP:127.0.0.2")), 15000));
        host.top().findViewById(R.id.linfo).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof SettingsActivity, 5000));
        s = (SettingsActivity) host.top();
    }

    /**
     * Generic lookup, so the caller chooses the view type; a wrong type fails with
     * ClassCastException at the call site.
     */
    private <T extends View> T v(int id) {
        return s.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((TextView) v(id)).setText(text);
    }

    /** Clicks a view and waits for the panel to show. */
    private void panel(int click, int panel) {
        v(click).performClick();
        // ProgressDialog is an AlertDialog, so a showing progress dialog means the panel's data is
        // still loading.
        assertTrue(host.runUntil(() -> v(panel).getVisibility() == View.VISIBLE && !(dialog() instanceof ProgressDialog), 20000));
    }

    private static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when the latest AlertDialog is missing or already closed.
        return d != null && d.isShowing() ? d : null;
    }

    /** Waits for a message dialog and returns its message. */
    private String message() {
        // Skips progress dialogs, so only a message dialog is returned.
        assertTrue(host.runUntil(() -> dialog() != null && !(dialog() instanceof ProgressDialog), 20000));
        return shadowOf(dialog()).getMessage().toString();
    }

    /** Expects a dialog with this message and presses its positive button. */
    private void ok(int message) {
        ok(s.getString(message));
    }

    private void ok(String message) {
        assertEquals(message, message());
        AlertDialog d = dialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the dialog has closed, so a following ok cannot match the same dialog again.
        assertTrue(host.runUntil(() -> !d.isShowing(), 5000));
    }

    private void choose(EditText field, int item) {
        field.performClick();
        // The field opens a list dialog, and clickOnItem picks the entry by its zero-based index.
        shadowOf(dialog()).clickOnItem(item);
    }

    /** The rows of a list, each as its visible texts joined by "|". */
    private List<String> rows(int list) {
        RecyclerView rv = v(list);
        List<String> out = new ArrayList<>();
        // Only rows currently attached to the RecyclerView are read.
        for (int i = 0; i < rv.getChildCount(); i++) out.add(String.join("|", Host.texts(rv.getChildAt(i))));
        return out;
    }

    private View row(int list, String text) {
        RecyclerView rv = v(list);
        for (int i = 0; i < rv.getChildCount(); i++)
            if (Host.texts(rv.getChildAt(i)).contains(text)) return rv.getChildAt(i);
        throw new AssertionError(text + " not in " + rows(list));
    }

    private void waitRows(int list, List<String> expected) {
        // The wait's result is ignored, so the assertion that follows reports the actual rows on a
        // timeout.
        host.runUntil(() -> rows(list).equals(expected), 20000);
        assertEquals(expected, rows(list));
    }

    @Test
    public void deviceInformation() throws Exception {
        open("admin", "admin");
        panel(R.id.device_layout, R.id.device_view);
        assertEquals("Home Gate", text(R.id.isg_id_edit));
        assertEquals(UDI, text(R.id.isg_udi));
        // The remote address is built from the UDI.
        assertEquals("https://" + UDI + ".remote-portal.example", text(R.id.isg_url));
        assertEquals("Enabled", text(R.id.isg_remote_access));
        assertEquals("Disabled", text(R.id.isg_remote_support));
        assertEquals("1.3.0", text(R.id.isg_firmware));
        assertEquals("127.0.0.2", text(R.id.isg_ip_address));
        assertEquals("-61", text(R.id.isg_wifi_signal));
    }

    @Test
    public void renameAndRemoteAccess() throws Exception {
        open("admin", "admin");
        panel(R.id.device_layout, R.id.device_view);
        type(R.id.isg_id_edit, "Garage 1");
        ((CompoundButton) v(R.id.remote_acccess_switch)).setChecked(false);
        ((CompoundButton) v(R.id.remote_support_switch)).setChecked(true);
        // Name and both switches go in one submit; the server's name confirms the write.
        v(R.id.update_device_button).performClick();
        ok(R.string.settings_changes);
        assertEquals("Garage 1", device.getName());
        // Opening the panel again reads the values back from the server.
        panel(R.id.device_layout, R.id.device_view);
        assertEquals("Garage 1", text(R.id.isg_id_edit));
        assertEquals("Disabled", text(R.id.isg_remote_access));
        assertEquals("Enabled", text(R.id.isg_remote_support));
    }

    @Test
    public void wifiScanAndChange() throws Exception {
        open("admin", "admin");
        panel(R.id.wifi_layout, R.id.wifi_view);
        assertEquals("HomeWifi", text(R.id.isg_SSID_wifi_current_edit));
        assertEquals("-61", text(R.id.isg_wifi_signal_current));
        v(R.id.scan_button).performClick();
        // The scan results are listed in the server's order.
        waitRows(R.id.wifi_result_list, Arrays.asList("HomeWifi", "Office-2G", "Cafe Free"));
        row(R.id.wifi_result_list, "Office-2G").performClick();
        // Picking a network shows the password field for it.
        assertEquals(View.VISIBLE, v(R.id.linear_wifi_pass).getVisibility());
        type(R.id.wifi_pass, "office-pass");
        v(R.id.update_wifi_button).performClick();
        ok(R.string.settings_changes);
        panel(R.id.wifi_layout, R.id.wifi_view);
        assertEquals("Office-2G", text(R.id.isg_SSID_wifi_current_edit));
        // After the change, the current network's signal is reported for the new network.
        assertEquals("-74", text(R.id.isg_wifi_signal_current));
    }

    @Test
    public void doorNameTypeAndAlexa() throws Exception {
        open("admin", "admin");
        // Both fields are taken once before the panel opens; the same views are read again after
        // the reload.
        EditText mode = v(R.id.doors_mode), alexa = v(R.id.alexa_mode);
        panel(R.id.doors_layout, R.id.doors_view);
        assertEquals(Arrays.asList("Garage", "Garage", "Garage"), Arrays.asList(text(R.id.door_name_edit), mode.getText().toString(), alexa.getText().toString()));
        type(R.id.door_name_edit, "Back Gate");
        // Item 1 of each list reads back as "Gate" and "door lock".
        choose(mode, 1);
        choose(alexa, 1);
        v(R.id.update_doors_button).performClick();
        ok(R.string.settings_changes);
        panel(R.id.doors_layout, R.id.doors_view);
        assertEquals(Arrays.asList("Back Gate", "Gate", "door lock"), Arrays.asList(text(R.id.door_name_edit), mode.getText().toString(), alexa.getText().toString()));
    }

    @Test
    public void alertsListSwitchDelete() throws Exception {
        // A second user makes two alerts per channel; the first row of each channel section
        // carries the section header.
        open("admin", "admin", "--user", "maria:pw1");
        panel(R.id.alerts_layout, R.id.alerts_view);
        List<String> all = Arrays.asList("Alerts by e-mail|E-mail|Garage|admin|Open / close|Still open", "E-mail|Garage|maria|Open / close|Still open",
                "Alerts by phone|Device|Garage|admin|Open / close|Still open", "Device|Garage|maria|Open / close|Still open");
        waitRows(R.id.devices_list, all);
        // Bound again, as on scrolling back, each section keeps its header.
        ((RecyclerView) v(R.id.devices_list)).getAdapter().notifyDataSetChanged();
        host.run(500);
        assertEquals(all, rows(R.id.devices_list));
        // The still-open switch saves as soon as it changes, so the settings dialog follows with
        // no button pressed.
        CompoundButton still = alert(1).findViewById(R.id.still_open_switch);
        assertFalse(still.isChecked());
        still.setChecked(true);
        // The adapter is captured before the dialog; a different adapter afterwards shows that the
        // alerts were read again.
        Object before = ((RecyclerView) v(R.id.devices_list)).getAdapter();
        ok(R.string.settings_changes);
        // The alerts are read again from the device.
        assertTrue(host.runUntil(() -> ((RecyclerView) v(R.id.devices_list)).getAdapter() != before && rows(R.id.devices_list).equals(all)
                && ((CompoundButton) alert(1).findViewById(R.id.still_open_switch)).isChecked(), 20000));
        // Deleting asks for confirmation first, then reports the change, leaving the first three
        // rows.
        alert(3).findViewById(R.id.delete_image).performClick();
        ok(R.string.deleteItemAlert);
        ok(R.string.settings_changes);
        waitRows(R.id.devices_list, all.subList(0, 3));
        // A row recycled for another alert whose switch differs changes no alert.
        RecyclerView list = v(R.id.devices_list);
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(list.getChildViewHolder(alert(1)), 2);
        assertFalse(host.runUntil(() -> dialog() != null, 3000));
    }

    private View alert(int i) {
        // Index of the attached row, which matches the alert position while the list shows all its
        // rows.
        return ((RecyclerView) v(R.id.devices_list)).getChildAt(i);
    }

    @Test
    public void eventCalendar() throws Exception {
        // In UTC the server's day files and the calendar's local days fall on the same days.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        open("admin", "admin");
        // Someone opens the door now, so that today has a day file.
        new java.net.URL("http://127.0.0.2/index.php?op=activation&opc=0&loginAPP=admin&passAPP=admin").openStream().close();
        panel(R.id.events_layout, R.id.events_view);
        // The calendar marks exactly the days the server has files for.
        assertEquals(fileDays(), marked());
        // The code adds 1 to the CalendarDay month, so a month value of 2 and day 5 give "0305"
        // after the year.
        String today = CalendarDay.today().getYear() + String.format("%02d%02d", CalendarDay.today().getMonth() + 1, CalendarDay.today().getDay());
        assertTrue(fileDays().contains(today));
        waitEvents(today);
        // fileDays is sorted, so first() taps the earliest day with events.
        tap(fileDays().first());
    }

    @Test
    public void deleteAllEvents() throws Exception {
        open("admin", "admin");
        panel(R.id.events_layout, R.id.events_view);
        assertFalse(marked().isEmpty());
        v(R.id.delete_all_events).performClick();
        ok(R.string.deleteAllEvents);
        // Taken after the confirmation but before the done dialog, so a new adapter proves the
        // lists were reloaded.
        Object before = ((RecyclerView) v(R.id.calendar_events_list)).getAdapter();
        ok(R.string.done);
        // The day files are read again: none is left, and today has no data.
        assertTrue(host.runUntil(() -> ((RecyclerView) v(R.id.calendar_events_list)).getAdapter() != before
                && events().size() == 2 && events().get(1).equals(s.getString(R.string.NO_DATA)), 20000));
        // No day keeps its dot, and the server holds no events for door 0.
        assertTrue(marked().isEmpty());
        assertEquals(0, device.getDoorEvents(0));
    }

    @Test
    public void usersListAndDelete() throws Exception {
        open("admin", "admin", "--user", "maria:pw1", "--user", "john:pw2");
        panel(R.id.users_layout, R.id.main_users_view);
        // The rows are expected in alphabetical login order, and the count shows 3 of 100.
        waitRows(R.id.user_list, Arrays.asList("admin", "john", "maria"));
        assertEquals("Users: 3/100", text(R.id.count_Users));
        row(R.id.user_list, "john").findViewById(R.id.remove_user).performClick();
        // The confirmation names the user being deleted.
        ok("Delete the user john?");
        ok(R.string.settings_changes);
        waitRows(R.id.user_list, Arrays.asList("admin", "maria"));
        // The deleted user's old credentials no longer log in on the server.
        assertFalse(device.checkLogin("john", "pw2"));
    }

    @Test
    public void editUserAndOwnProfile() throws Exception {
        open("admin", "admin", "--user", "maria:pw1");
        panel(R.id.users_layout, R.id.main_users_view);
        waitRows(R.id.user_list, Arrays.asList("admin", "maria"));
        row(R.id.user_list, "maria").findViewById(R.id.edit_user).performClick();
        assertTrue(host.runUntil(() -> v(R.id.users_view).getVisibility() == View.VISIBLE && text(R.id.login_edit).equals("maria"), 20000));
        assertEquals("", text(R.id.email_edit));
        // A user with no pin shows the without-code text.
        assertEquals(s.getString(R.string.without_code), text(R.id.google_home_choose_pin));
        type(R.id.email_edit, "maria@example.org");
        choose(v(R.id.google_home_choose_pin), 0);
        type(R.id.google_home_edit, "4321");
        ((CompoundButton) v(R.id.force_change_pass)).setChecked(true);
        // An admin editing another user is not asked for that user's current password.
        assertEquals(View.GONE, v(R.id.text_currentpass_edit).getVisibility());
        type(R.id.pass_edit, "maria-2");
        type(R.id.pass2_edit, "maria-2");
        v(R.id.update_user_button).performClick();
        ok(R.string.settings_changes);
        waitRows(R.id.user_list, Arrays.asList("admin", "maria"));
        assertTrue(device.checkLogin("maria", "maria-2"));
        // Changing another user's password leaves the admin's saved password alone.
        assertEquals("admin", SaveAPI.createSaveAPI().getDeviceByUDI(UDI).getGggPass());
        // Maria logs in with her new password: her profile shows what the admin wrote.
        open("maria", "maria-2");
        // A user who is not the admin sees the edit-profile entry, and the panel goes straight to
        // the user form.
        assertEquals(s.getString(R.string.editprofile), text(R.id.menu_user_text));
        panel(R.id.users_layout, R.id.users_view);
        assertEquals(Arrays.asList("maria", "maria@example.org", "4321"),
                Arrays.asList(text(R.id.login_edit), text(R.id.email_edit), text(R.id.google_home_edit)));
        type(R.id.email_edit, "m@example.org");
        v(R.id.update_user_button).performClick();
        ok(R.string.settings_changes);
        panel(R.id.users_layout, R.id.users_view);
        assertEquals("m@example.org", text(R.id.email_edit));
        // Her own new password is saved once the device takes it, and the next reload uses it.
        ((CompoundButton) v(R.id.force_change_pass)).setChecked(true);
        // Changing one's own password requires the current one.
        type(R.id.currentpass_edit, "maria-2");
        type(R.id.pass_edit, "maria-3");
        type(R.id.pass2_edit, "maria-3");
        v(R.id.update_user_button).performClick();
        ok(R.string.settings_changes);
        // Clearing the field before the reload shows that the email shown afterwards comes from
        // the server.
        type(R.id.email_edit, "");
        panel(R.id.users_layout, R.id.users_view);
        assertEquals("m@example.org", text(R.id.email_edit));
        assertEquals("maria-3", SaveAPI.createSaveAPI().getDeviceByUDI(UDI).getGggPass());
    }

    @Test
    public void addUser() throws Exception {
        open("admin", "admin");
        panel(R.id.users_layout, R.id.main_users_view);
        v(R.id.add_user).performClick();
        assertTrue(host.runUntil(() -> v(R.id.users_view).getVisibility() == View.VISIBLE, 20000));
        // In add mode the submit button reads add.
        assertEquals(s.getString(R.string.add), text(R.id.update_user_button));
        fill("john");
        v(R.id.update_user_button).performClick();
        ok(R.string.settings_changes);
        waitRows(R.id.user_list, Arrays.asList("admin", "john"));
        // The password comes from fill: login plus "-pw1".
        assertTrue(device.checkLogin("john", "john-pw1"));
    }

    /** Fills the add form for this login. */
    private void fill(String login) {
        type(R.id.login_edit, login);
        type(R.id.email_edit, login + "@example.org");
        type(R.id.pass_edit, login + "-pw1");
        type(R.id.pass2_edit, login + "-pw1");
        // A four-digit pin passes the check that rejects "12" in checksRefuse.
        type(R.id.google_home_edit, "1234");
    }

    @Test
    public void logout() throws Exception {
        open("admin", "admin");
        v(R.id.logout_layout).performClick();
        // Logging out returns to ConfigurationActivity.
        assertTrue(host.runUntil(() -> host.top() instanceof ConfigurationActivity, 5000));
    }

    // ---------------------------------------------------------------- calendar helpers

    /** The UTC days of the stand-in's events: the device's day files. */
    private TreeSet<String> fileDays() {
        TreeSet<String> out = new TreeSet<>();
        // Each event time is formatted as a UTC yyyyMMdd day; the TreeSet removes duplicates and
        // keeps the days sorted.
        for (long t : device.getEventTimes(0)) out.add(DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneId.of("UTC")).format(Instant.ofEpochMilli(t)));
        return out;
    }

    private List<CheckedTextView> days(View view, List<CheckedTextView> out) {
        // Collects the visible day cells depth first, walking every child group.
        if (view instanceof CheckedTextView && view.getVisibility() == View.VISIBLE) out.add((CheckedTextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) days(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    private static String date(CheckedTextView day) {
        try {
            // The day cell's getDate is reached by reflection; any reflection failure is rethrown
            // unchecked.
            java.lang.reflect.Method m = day.getClass().getMethod("getDate");
            m.setAccessible(true);
            CalendarDay d = (CalendarDay) m.invoke(day);
            return d.getYear() + String.format("%02d%02d", d.getMonth() + 1, d.getDay());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The calendar days that carry the event dot. */
    private TreeSet<String> marked() {
        TreeSet<String> out = new TreeSet<>();
        for (CheckedTextView d : days(v(R.id.calendarView), new ArrayList<>()))
            if (d.getText() instanceof Spanned && ((Spanned) d.getText()).getSpans(0, d.getText().length(), DotSpan.class).length > 0) out.add(date(d));
        return out;
    }

    /** Taps a calendar day (yyyyMMdd) and checks the list of its events. */
    private void tap(String day) {
        for (CheckedTextView d : days(v(R.id.calendarView), new ArrayList<>()))
            if (date(d).equals(day)) {
                d.performClick();
                waitEvents(day);
                return;
            }
        // Fails when no visible cell has that date, i.e. the day is not on the shown month.
        throw new AssertionError(day + " not shown");
    }

    /**
     * Waits for the list of a local day: its header, then the times (shifted by the zone's offset
     * now, as the app does) of the events falling on that local day, newest first; "No data" when
     * there are none or the device has no file of that day.
     */
    private void waitEvents(String day) {
        List<String> expected = new ArrayList<>();
        expected.add(day.substring(0, 4) + "-" + day.substring(4, 6) + "-" + day.substring(6));
        // One fixed offset taken now stands for the zone, e.g. +09:00 in Tokyo, where an event at
        // 20:00 UTC falls at 05:00 on the next local day.
        ZoneId local = TimeZone.getDefault().toZoneId().getRules().getOffset(Instant.now());
        List<String> times = new ArrayList<>();
        // Only a day that has a server file lists events; any other day expects "No data".
        if (fileDays().contains(day))
            for (long t : device.getEventTimes(0)) {
                String at = DateTimeFormatter.ofPattern("yyyyMMddHH:mm:ss").withZone(local).format(Instant.ofEpochMilli(t));
                // Keeps the events that fall on this local day; substring(8) leaves HH:mm:ss.
                if (at.startsWith(day)) times.add(at.substring(8));
            }
        // A reversed string sort of HH:mm:ss values puts the newest first.
        times.sort(Collections.reverseOrder());
        expected.addAll(times.isEmpty() ? Collections.singletonList(s.getString(R.string.NO_DATA)) : times);
        host.runUntil(() -> events().equals(expected), 20000);
        assertEquals(expected, events());
    }

    /** The day list shown, each event row cut to its time. */
    private List<String> events() {
        List<String> out = new ArrayList<>();
        for (String row : rows(R.id.calendar_events_list)) {
            // Event rows are cut to their first 8 characters, the time; headers and "No data" stay
            // whole.
            if (row.endsWith("door by admin")) row = row.substring(0, 8);
            out.add(row);
        }
        return out;
    }

    // ---------------------------------------------------------------- checks

    /** The day split: each marked day lists the events of that local day, in two zones off UTC. */
    @Test
    public void calendarSplitsUtcDaysByLocalZone() throws Exception {
        // Tokyo is ahead of UTC and São Paulo behind it, so events move both forward and back
        // across day boundaries.
        for (String id : new String[]{"Asia/Tokyo", "America/Sao_Paulo"}) {
            TimeZone.setDefault(TimeZone.getTimeZone(id));
            open("admin", "admin");
            panel(R.id.events_layout, R.id.events_view);
            for (String day : fileDays()) tap(day);
            host.close();
            // Stopping the server and clearing the field makes the next open start a new one in
            // the next zone.
            device.stop();
            device = null;
        }
    }

    /** Every field check refuses its wrong entry with its message and sends nothing; then a write the device refuses. */
    @Test
    public void checksRefuse() throws Exception {
        open("admin", "admin", "--user", "maria:pw1");
        panel(R.id.device_layout, R.id.device_view);
        // '#' is refused in the device name; the back press returns to the menu before the next
        // panel.
        type(R.id.isg_id_edit, "Garage #1");
        v(R.id.update_device_button).performClick();
        ok(R.string.ErrorInDeviceName);
        s.onBackPressed();
        panel(R.id.wifi_layout, R.id.wifi_view);
        v(R.id.scan_button).performClick();
        waitRows(R.id.wifi_result_list, Arrays.asList("HomeWifi", "Office-2G", "Cafe Free"));
        row(R.id.wifi_result_list, "Cafe Free").performClick();
        // A password this short is refused.
        type(R.id.wifi_pass, "short");
        v(R.id.update_wifi_button).performClick();
        ok(R.string.ErrorInWiFiPass);
        s.onBackPressed();
        panel(R.id.doors_layout, R.id.doors_view);
        // A door name this long is refused.
        type(R.id.door_name_edit, "A door name far too long");
        v(R.id.update_doors_button).performClick();
        ok(R.string.ErrorDoorName);
        s.onBackPressed();
        panel(R.id.users_layout, R.id.main_users_view);
        v(R.id.add_user).performClick();
        assertTrue(host.runUntil(() -> v(R.id.users_view).getVisibility() == View.VISIBLE, 20000));
        // Each entry is the space-separated field ids, the value typed into them, and the expected
        // error's string name; the empty last entry is a valid form.
        String[][] wrong = {{"login_edit", "bad login", "ErrorInLogin"}, {"google_home_edit", "12", "errorPatternGoogleHome"},
                {"pass2_edit", "other-pw", "errorPasswordUser"}, {"pass_edit pass2_edit", "", "errorNewPassBlank"},
                {"pass_edit pass2_edit", "pass word", "errorPatternPasswordUser"}, {"email_edit", "nope", "erroremailUsers"}, {"", "", ""}};
        for (String[] w : wrong) {
            fill(w[2].isEmpty() ? "maria" : "john");
            // Field ids are resolved by name, so one entry can set several fields to the same
            // value.
            for (String field : w[0].split(" ")) if (!field.isEmpty()) type(s.getResources().getIdentifier(field, "id", s.getPackageName()), w[1]);
            v(R.id.update_user_button).performClick();
            // The last entry is right, but the device refuses the login that exists: its error -51 shows.
            ok(w[2].isEmpty() ? s.getString(R.string.error51) : s.getString(s.getResources().getIdentifier(w[2], "string", s.getPackageName())));
        }
        // After the last refusal the user list shows again with no dialog left.
        assertTrue(host.runUntil(() -> v(R.id.main_users_view).getVisibility() == View.VISIBLE && dialog() == null, 20000));
        v(R.id.edit_admin).performClick();
        assertTrue(host.runUntil(() -> text(R.id.login_edit).equals("admin"), 20000));
        ((CompoundButton) v(R.id.force_change_pass)).setChecked(true);
        // A wrong current password is refused even though the new pair matches.
        type(R.id.currentpass_edit, "wrong");
        type(R.id.pass_edit, "admin-2");
        type(R.id.pass2_edit, "admin-2");
        v(R.id.update_user_button).performClick();
        ok(R.string.errorPasswordUser1);
        // None of the refused writes reached the server: the name and both logins are unchanged,
        // and no new user exists.
        assertEquals("Home Gate", device.getName());
        assertTrue(device.checkLogin("admin", "admin") && device.checkLogin("maria", "pw1"));
        assertFalse(device.checkLogin("john", "john-pw1"));
    }
}
