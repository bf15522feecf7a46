/*
 * Runs the whole app under Robolectric. Each test resets App's statics, records the broadcasts and
 * launches through Start with a chosen saved MAC. It then steps the main looper while BleDevice
 * objects advertise, connect and reply on their own thread. Assertions read the broadcasts, the
 * BluetoothGatt objects recorded per MAC, the running LE scans, each device's received packets and
 * the L2s posted on the EventBus. Packet byte 8 is the command id and bytes 6 and 7 the sequence
 * id.
 */
package com.cymedex.smartlife;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.cymedex.smartlife.ble.Protocol;
import com.cymedex.smartlife.service.BleManager;
import com.cymedex.smartlife.service.ByteUtils;
import com.cymedex.smartlife.service.L2;

import de.greenrobot.event.EventBus;
import device.BleDevice;
import device.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each job, from the app's start, with the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private static final String MAC = "C0:FF:EE:00:00:01";

    /**
     * Can be filled from a thread other than the test's, hence the copy-on-write list.
     */
    private final List<L2> posted = new CopyOnWriteArrayList<>();

    private List<String> events;

    private BleManager ble;

    /**
     * EventBus finds this handler by its onEvent name and parameter type.
     */
    public void onEvent(L2 l2) {
        posted.add(l2);
    }

    @Before
    public void setUp() {
        // App's fields are static and can carry one test's sequence id and flags into the next.
        App.sequenceId = 0;
        App.isSecurityOn = false;
        App.bindMac = null;
        // The default EventBus is process-wide; tearDown unregisters so a finished test stops
        // collecting.
        EventBus.getDefault().register(this);
        // Registered before start so the broadcast sent during launch is recorded.
        events = Start.listen();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    private static List<BluetoothGatt> gatts(String mac) {
        // One entry per connectGatt call made to that MAC, so the size counts connection attempts.
        return shadowOf(adapter().getRemoteDevice(mac)).getBluetoothGatts();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreference", Context.MODE_PRIVATE);
    }

    private BleManager start(String savedMac) throws Exception {
        // Stored before launch, whose onStartCommand reads it; commit writes synchronously.
        prefs().edit().putString("binded_mac", savedMac).commit();
        ble = Start.bind(Start.launch());
        return ble;
    }

    private BleDevice connected() throws Exception {
        // The BleDevice must exist before connectDevice so its connection interceptor is in place;
        // it never advertises, as the connection goes by MAC.
        BleDevice device = new BleDevice(MAC, "", -50);
        start("").connectDevice(MAC);
        Start.runUntil(() -> events.contains("DEVICE_CONNECTED"), 30);
        assertTrue(events.contains("DEVICE_CONNECTED"));
        return device;
    }

    /** The packets the app wrote, acks left out. */
    private static List<byte[]> requests(BleDevice device) {
        List<byte[]> out = new ArrayList<>(device.received);
        // The app's acks to notifications would otherwise shift the requests' indexes.
        out.removeIf(ByteUtils::isAck);
        return out;
    }

    @Test
    public void startScans() throws Exception {
        start("");
        assertEquals(List.of("DEVICE_CONNECTING"), events);
        assertFalse(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void bindsTheStrongestDeviceOfItsNameOnly() throws Exception {
        BleDevice weak = new BleDevice("C0:FF:EE:00:00:02", "", -80);
        BleDevice strong = new BleDevice(MAC, "", -40);
        BleDevice other = new BleDevice("C0:FF:EE:00:00:03", "other", -10);
        start("");
        // Nine seconds of advertising bring no connection attempt to any device yet.
        Start.runUntil(() -> false, 9, weak, strong, other);
        assertTrue(gatts(MAC).isEmpty());
        // Within five more seconds the app picks -40 over -80 among the two devices sharing a
        // name, saves that MAC and ignores the louder device named other.
        Start.runUntil(() -> events.contains("DEVICE_CONNECTED"), 5, weak, strong, other);
        assertEquals(MAC, prefs().getString("binded_mac", ""));
        assertTrue(events.contains("DEVICE_CONNECTED"));
        assertTrue(gatts("C0:FF:EE:00:00:02").isEmpty());
        assertTrue(gatts("C0:FF:EE:00:00:03").isEmpty());
    }

    @Test
    public void findsTheBoundDevice() throws Exception {
        BleDevice device = new BleDevice(MAC, "", -50);
        start(MAC);
        Start.runUntil(() -> events.contains("DEVICE_CONNECTED"), 5, device);
        assertTrue(events.contains("DEVICE_CONNECTED"));
        // Finding the saved MAC stops the scan.
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void givesUpOnABoundDeviceThatNeverShows() throws Exception {
        BleDevice stranger = new BleDevice("C0:FF:EE:00:00:09", "", -50);
        start(MAC);
        // A null MAC is refused with false.
        assertFalse(ble.connectDevice(null));
        Start.runUntil(() -> false, 9, stranger);
        assertFalse(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
        // Within two more seconds the scan stops and DEVICE_DISCONNECTED goes out, without
        // touching the stranger.
        Start.runUntil(() -> events.contains("DEVICE_DISCONNECTED"), 2, stranger);
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
        assertTrue(events.contains("DEVICE_DISCONNECTED"));
        assertTrue(gatts("C0:FF:EE:00:00:09").isEmpty());
    }

    @Test
    public void handshakeThenNotificationsAndTimeSync() throws Exception {
        BleDevice device = connected();
        List<byte[]> sent = requests(device);
        // By DEVICE_CONNECTED the only writes are handshake then time sync; byte 10 of the latter
        // is the year offset.
        assertEquals(Protocol.CMD_HANDSHAKE, sent.get(0)[8]);
        assertEquals(Protocol.CMD_SYNC_TIME, sent.get(1)[8]);
        assertEquals((byte) (LocalDate.now().getYear() - 2000), sent.get(1)[10]);
        assertEquals(2, sent.size());
    }

    @Test
    public void discoveryFailureRestartsBluetooth() throws Exception {
        BleDevice device = new BleDevice(MAC, "", -50);
        device.failDiscovery = true;
        start("").connectDevice(MAC);
        // A discovery failure makes the app switch the adapter off and later on, never reporting a
        // connection.
        Start.runUntil(() -> !adapter().isEnabled(), 30);
        assertFalse(adapter().isEnabled());
        Start.runUntil(() -> adapter().isEnabled(), 30);
        assertTrue(adapter().isEnabled());
        assertFalse(events.contains("DEVICE_CONNECTED"));
    }

    @Test
    public void sendsCommandsInTurnWithTheNextSequenceId() throws Exception {
        BleDevice device = connected();
        // Only the middle command waits for a reply head; the device echoes all three, so three
        // L2s are posted.
        ble.appendCommand(new byte[]{5, 1}, true);
        ble.appendCommand(new byte[]{6, 2, 7}, new byte[]{6, 2});
        ble.appendCommand(new byte[]{7, 3}, true);
        Start.runUntil(() -> posted.size() == 3, 30);
        // Index 0 is the time sync; command ids then run 5, 6, 7, each sequence id one more than
        // the last.
        List<byte[]> sent = requests(device).subList(1, 5);
        for (int i = 1; i < 4; i++) {
            assertEquals(i + 4, sent.get(i)[8]);
            assertEquals(ByteUtils.toInt(sent.get(i - 1)[6], sent.get(i - 1)[7]) + 1,
                    ByteUtils.toInt(sent.get(i)[6], sent.get(i)[7]));
        }
    }

    @Test
    public void waitsForTheReplyWithItsHeadUntilTheTimeout() throws Exception {
        BleDevice device = connected();
        // The echo of 5, 1 never starts 9, 9, so the next command waits for the timeout.
        ble.appendCommand(new byte[]{5, 1}, new byte[]{9, 9});
        ble.appendCommand(new byte[]{6, 2}, true);
        Start.runUntil(() -> posted.size() == 1, 30);
        // A real second for the radio thread; the second command is still unsent.
        Thread.sleep(1000);
        assertEquals(1, posted.size());
        assertEquals(3, requests(device).size());
        Start.runUntil(() -> requests(device).size() == 4, 60);
        assertEquals(6, requests(device).get(3)[8]);
    }

    @Test
    public void joinsALongReplyAcksItAndMovesOn() throws Exception {
        BleDevice device = connected();
        // 30 bytes make the device send its echo as 20 and 10 bytes after the L1.
        byte[] request = new byte[30];
        for (int i = 0; i < request.length; i++) {
            request[i] = (byte) (i + 5);
        }
        ble.appendCommand(request, new byte[]{5, 6});
        ble.appendCommand(new byte[]{6, 2}, true);
        Start.runUntil(() -> posted.size() == 2, 30);
        assertEquals(2, posted.size());
        assertArrayEquals(request, posted.get(0).data);
        assertTrue(posted.get(0).crcOk);
        // The device numbers replies from 1 and this is its first, so the app's ack carries low
        // byte 1.
        assertTrue(device.received.stream().anyMatch(p -> ByteUtils.isAck(p) && p[7] == 1));
    }

    @Test
    public void writesDirectly() throws Exception {
        BleDevice device = connected();
        byte[] ack = Protocol.ack(new byte[]{0, 7});
        // true writes the ack unwrapped; false wraps 5, 1 in an L1, giving 8 + 2 bytes.
        ble.readOrWriteCharacteristic(ack, true);
        ble.readOrWriteCharacteristic(new byte[]{5, 1}, false);
        Start.runUntil(() -> posted.size() == 1, 30);
        List<byte[]> sent = requests(device);
        byte[] wrapped = sent.get(sent.size() - 1);
        assertEquals(10, wrapped.length);
        assertArrayEquals(new byte[]{5, 1}, new byte[]{wrapped[8], wrapped[9]});
        assertTrue(device.received.stream().anyMatch(p -> Arrays.equals(p, ack)));
    }

    @Test
    public void disconnectClosesAndStaysDown() throws Exception {
        connected();
        // Set so the test can see disConnect clear it.
        App.isSecurityOn = true;
        ble.disConnect();
        // A minute of looper time would show any reconnect or new scan.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(1, gatts(MAC).size());
        assertTrue(shadowOf(gatts(MAC).get(0)).isClosed());
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
        assertFalse(App.isSecurityOn);
        assertTrue(events.contains("DEVICE_DISCONNECTED"));
    }

    @Test
    public void reconnectsAfterLinkLoss() throws Exception {
        BleDevice device = connected();
        // Unreachable, the device gets a GATT per attempt but never connects.
        device.reachable = false;
        device.drop();
        // Link loss broadcasts DEVICE_DISCONNECTED and retries within a second; two more attempts
        // follow in 36 seconds.
        Start.runUntil(() -> events.contains("DEVICE_DISCONNECTED") && gatts(MAC).size() == 2, 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(36));
        assertEquals(4, gatts(MAC).size());
        device.reachable = true;
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        Start.runUntil(() -> Collections.frequency(events, "DEVICE_CONNECTED") == 2, 20);
        assertEquals(2, Collections.frequency(events, "DEVICE_CONNECTED"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Once reconnected on the fifth GATT, retries stop.
        assertEquals(5, gatts(MAC).size());
    }

    @Test
    public void reportsTheAdapterState() throws Exception {
        start("");
        assertTrue(ble.isBtOn());
        shadowOf(adapter()).setEnabled(false);
        // isBtOn follows the adapter's current state.
        assertFalse(ble.isBtOn());
    }
}
