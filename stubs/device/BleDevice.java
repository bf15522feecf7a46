/*
 * Its constructor has Robolectric hand each connectGatt for its MAC to a new Link, which takes the
 * app's place as that GATT's callback. Every callback for the app is queued on the one daemon
 * radio thread, so the app gets them in order and off the test thread. Anything the app throws
 * there waits in a static field until check rethrows it. Whether notifications are on is read when
 * a write arrives, so writes before the CCCD is set get no ack or reply. Only the latest Link is
 * kept, and drop disconnects that one.
 */
package device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;

import com.cymedex.smartlife.ble.Protocol;
import com.cymedex.smartlife.service.BleManager;
import com.cymedex.smartlife.service.ByteUtils;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

/**
 * A plain stand-in for the Bluetooth LE device, not the device itself: it drives Robolectric's Bluetooth shadows.
 * It shows up in LE scans; on connectGatt it offers one service (a write characteristic, a notify characteristic
 * with its CCCD) and reports the connection from its own radio thread, as a device would; once notifications are on
 * it acks every non-ack packet it is sent and answers each request but the handshake and the time sync with an L2
 * that echoes the request's command id, key and value, in 20-byte notifications after its L1. It can drop the link.
 */
public class BleDevice {

    /** Every packet the app wrote to the device, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();

    /** Whether a connection attempt reaches the device. */
    public volatile boolean reachable = true;

    public volatile boolean failDiscovery = false;

    private final BluetoothAdapter adapter =
            RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();

    private final BluetoothDevice device;

    private final int rssi;

    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "device radio");
        thread.setDaemon(true);
        return thread;
    });

    private volatile Link link;

    private static volatile Throwable appCrash;

    private char seq = 0;

    public BleDevice(String mac, String name, int rssi) {
        device = adapter.getRemoteDevice(mac);
        this.rssi = rssi;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> link = new Link(gatt));
    }

    /** One advertisement: every LE scan running sees the device. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, rssi, new byte[0]);
        }
    }

    /** The link drops, as when the device goes out of range. */
    public void drop() {
        radio.execute(() -> link.gatt.disconnect());
    }

    /** Throws what the app threw in a callback from any device, as the phone would crash on it. */
    public static void check() {
        Throwable crash = appCrash;
        appCrash = null;
        if (crash != null) {
            throw new AssertionError("the app crashed in a Bluetooth callback", crash);
        }
    }

    private interface Step {
        void run() throws Exception;
    }

    private void deliver(Step step) {
        radio.execute(() -> {
            try {
                step.run();
            } catch (Throwable t) {
                appCrash = t;
            }
        });
    }

    /** One GATT connection; every callback of the app's passes through it. */
    private class Link extends BluetoothGattCallback {

        final BluetoothGatt gatt;

        final BluetoothGattCallback app;

        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleManager.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

        volatile boolean notifying = false;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            app = shadowOf(gatt).getGattCallback();
            BluetoothGattService service = new BluetoothGattService(BleManager.SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(BleManager.WRITE_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            notify.addDescriptor(new BluetoothGattDescriptor(BleManager.CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notify);
            shadowOf(gatt).setGattCallback(this);
            if (reachable) {
                deliver(() -> {
                    Thread.sleep(20); // connecting takes a while; connectGatt has returned by then
                    gatt.connect();
                });
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            deliver(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(() -> app.onServicesDiscovered(g, failDiscovery ? BluetoothGatt.GATT_FAILURE : status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            deliver(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] packet = characteristic.getValue().clone();
            received.add(packet);
            boolean heard = notifying;
            deliver(() -> {
                app.onCharacteristicWrite(g, characteristic, status);
                if (heard) {
                    answer(packet);
                }
            });
        }

        private void answer(byte[] p) throws InterruptedException {
            byte[] l2 = Arrays.copyOfRange(p, 8, p.length);
            boolean intact = l2.length == ByteUtils.toInt(p[2], p[3])
                    && Protocol.crc16(l2) == ByteUtils.toInt(p[4], p[5]);
            if ((p[1] & Protocol.FLAG_ACK) != 0 || !intact) {
                return;
            }
            Thread.sleep(10); // a connection interval
            send(new byte[]{Protocol.HEAD, Protocol.FLAG_ACK, 0, 0, 0, 0, p[6], p[7]});
            if (l2[0] == Protocol.CMD_HANDSHAKE || l2[0] == Protocol.CMD_SYNC_TIME) {
                return;
            }
            seq++;
            int crc = Protocol.crc16(l2);
            send(new byte[]{Protocol.HEAD, 0, (byte) (l2.length >> 8), (byte) l2.length, (byte) (crc >> 8), (byte) crc,
                    (byte) (seq >> 8), (byte) seq});
            for (int i = 0; i < l2.length; i += 20) {
                send(Arrays.copyOfRange(l2, i, Math.min(l2.length, i + 20)));
            }
        }

        private void send(byte[] notification) {
            notify.setValue(notification);
            app.onCharacteristicChanged(gatt, notify, notification);
        }
    }
}
