package com.miratra.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.GateDevice;

/**
 * The device client against the device stand-in on 127.0.0.4.
 */
@RunWith(RobolectricTestRunner.class)
public class XMLTest {

    private GateDevice device;
    private XML xml;

    @Before
    public void setUp() throws Exception {
        device = GateDevice.start("--address", "127.0.0.4", "--udp-port", "8013", "--model", "0",
                "--doors", "Garage,Gate:gate,Entry:front", "--events", "15", "--delay", "200");
        xml = XML.createXML(RuntimeEnvironment.getApplication());
        xml.startXML();
        xml.reset();
        xml.setCurrentAddress("http://127.0.0.4");
        xml.setCurrentLogin("admin");
        xml.setCurrentPass("admin");
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Polls every 20 ms for at most 15 s. If the condition never holds, the final assert fails
        // the test instead of letting it hang.
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(cond.getAsBoolean());
    }

    private Map<String, String> login() throws InterruptedException {
        xml.getFastInfoFromGGGWithAddressAndSetModel();
        // The "error" entry stays "0" while the answer is pending; the tests read a positive value
        // as accepted and a negative one as refused.
        waitFor(() -> !xml.getAnswerFastInfoFromGGGwithAddress().get("error").equals("0"));
        return xml.getAnswerFastInfoFromGGGwithAddress();
    }

    @Test
    public void logsInAndFillsTheDoors() throws Exception {
        Map<String, String> answer = login();
        assertTrue(Integer.parseInt(answer.get("error")) > 0);
        assertEquals("Home Gate", answer.get("name"));
        assertEquals("0", answer.get("model"));
        assertTrue(xml.isConnected());

        xml.getInfo();
        waitFor(() -> !xml.getInfoBusy());
        assertEquals("Garage", xml.getdoorName(0));
        assertTrue(xml.getdoorEnabled(0));
        assertTrue(xml.getdoorIsGate(1));
        assertEquals("front door", xml.getdoorModo(2));
        // Only three doors are configured, so the fourth slot reports disabled.
        assertFalse(xml.getdoorEnabled(3));
        assertEquals("closed", xml.getdoorStatus(0));

        // The watchdog drops the connection when no answer comes in time.
        xml.applyTimeout(xml.getkTimeoutRequest() + 100);
        assertFalse(xml.isConnected());
    }

    @Test
    public void refusedLoginAndUnreachableDevice() throws Exception {
        xml.setCurrentPass("wrong");
        Map<String, String> answer = login();
        assertTrue(Integer.parseInt(answer.get("error")) < 0);
        assertEquals("11", answer.get("errorcode"));
        assertFalse(xml.isConnected());

        xml.setCurrentAddress("http://127.0.0.5");
        answer = login();
        assertEquals("-1", answer.get("error"));
        assertEquals("-1000", answer.get("errorcode"));
    }

    @Test
    public void commandMovesTheDoorAndAddsAnEvent() throws Exception {
        login();
        int events = device.getDoorEvents(0);
        xml.sendGarageOnOffActivation("0");
        // The answer for door 0 stays 0 until the command returns; 1 means accepted.
        waitFor(() -> xml.getAnswerFromGarageOnOffActivation(0) != 0);
        assertEquals(1, xml.getAnswerFromGarageOnOffActivation(0));
        // Door state is polled by asking for info again every 100 ms until door 0 reads opened; an
        // interrupted sleep only counts as not yet.
        waitFor(() -> {
            xml.getInfo();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return false;
            }
            return xml.getdoorStatus(0).equals("opened");
        });
        assertEquals(events + 1, device.getDoorEvents(0));
    }

    @Test
    public void eventPagesAppend() throws Exception {
        login();
        xml.getEventDynamicInfo("0", 1, 10);
        waitFor(() -> xml.getNewEventDataReceived() != 0);
        assertEquals(10, xml.getListOfEventsDoor(0).size());
        assertEquals(15, xml.getgggDeviceDoorTotalEvents(0));

        // Pages share their boundary event, which is listed once.
        xml.getEventDynamicInfo("0", 10, 20);
        waitFor(() -> xml.getNewEventDataReceived() != 0);
        assertEquals(20, xml.getgggDeviceDoorLastDayAsk());
        // Worked example: the second request, 10 to 20, returns six events because only 15 exist.
        // With the shared event listed once, the list grows to 10 + 6 - 1 = 15.
        assertEquals(6, xml.getNumEventReceivedInLastResponse(0));
        assertEquals(15, xml.getListOfEventsDoor(0).size());
        assertEquals("1", xml.getListOfEventsDoor(0).get(14).get("id"));
    }

    @Test
    public void pushTokenReachesTheDevice() throws Exception {
        login();
        xml.sendNewPushRegister("token-123456", RuntimeEnvironment.getApplication());
        // sendPushregisterBusy turns false once the registration answer is in, and the server then
        // holds the token that was sent.
        waitFor(() -> !xml.sendPushregisterBusy());
        assertTrue(xml.isPushRegisteredOK());
        assertEquals("token-123456", device.getPushToken());
    }
}
