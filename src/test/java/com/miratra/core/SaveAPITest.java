/*
 * Checks SaveAPI's device table on Robolectric's application context: adding, updating by UDI,
 * removing, the stored current index and the blank results for unknown UDIs. setUp builds and
 * initialises one SaveAPI, so each test works through a single instance.
 */
package com.miratra.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Saved devices in SQLite through SaveAPI and MySQLiteHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveAPITest {

    private SaveAPI saved;

    @Before
    public void setUp() {
        saved = SaveAPI.createSaveAPI();
        saved.initSaveAPI(RuntimeEnvironment.getApplication());
    }

    @Test
    public void addsUpdatesAndRemovesDevices() {
        saved.addNewDevice(new devices("aaaaaaaaaa", "admin", "one", "North", "0"));
        saved.addNewDevice(new devices("bbbbbbbbbb", "maria", "two", "South", "2"));
        assertEquals(2, saved.getCount());
        // Adding a new device makes it current, so the second add leaves index 1.
        assertEquals(1, saved.getCurrentDevice());

        // A known UDI is updated in place and becomes current again.
        saved.addNewDevice(new devices("aaaaaaaaaa", "admin", "three", "North gate", "0"));
        assertEquals(2, saved.getCount());
        assertEquals(0, saved.getCurrentDevice());
        assertEquals("three", saved.getDeviceByUDI("aaaaaaaaaa").getGggPass());
        assertEquals("North gate", saved.getDevice(0).getGggName());

        saved.removeDevice(saved.getDeviceByUDI("aaaaaaaaaa"));
        assertEquals(1, saved.getCount());
        // After a removal the rows close up, so the remaining device moves from index 1 to 0, and
        // the removed UDI now yields a blank device.
        assertEquals("bbbbbbbbbb", saved.getDevice(0).gggID);
        assertEquals("", saved.getDeviceByUDI("aaaaaaaaaa").gggID);
    }

    @Test
    public void storedIndexOutOfRangeFallsBackToTheFirst() {
        saved.addNewDevice(new devices("aaaaaaaaaa", "admin", "one", "North", "0"));
        saved.addNewDevice(new devices("bbbbbbbbbb", "maria", "two", "South", "2"));
        saved.removeDevice(saved.getDeviceByUDI("bbbbbbbbbb"));
        // The stored index is still 1, which no longer exists with one row left, so 0 is reported.
        assertEquals(0, saved.getCurrentDevice());
        assertEquals("North", saved.getDevice(saved.getCurrentDevice()).gggName);
    }

    @Test
    public void anEmptyTableAndAnUnknownIdChangeNothing() {
        saved.addNewDevice(new devices("aaaaaaaaaa", "admin", "one", "North", "0"));
        assertFalse(saved.changePAsswordForThisUDI("bbbbbbbbbb", "two"));
        saved.removeDevice(saved.getDeviceByUDI("aaaaaaaaaa"));
        // Saving index 0 into an empty table must not fail.
        saved.saveCurrentDevice(0);
        assertEquals(0, saved.getDevices().size());
        assertEquals("", saved.getDeviceByUDI("aaaaaaaaaa").gggID);
        // All three change methods return false when no row has the UDI.
        assertFalse(saved.changePassForThisUDI("aaaaaaaaaa", "two"));
        assertFalse(saved.changeNameForThisUDI("aaaaaaaaaa", "South"));
        assertFalse(saved.changePAsswordForThisUDI("aaaaaaaaaa", "two"));
    }
}
