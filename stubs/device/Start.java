/*
 * launch builds the activity named by the manifest's launch intent, then builds and starts the
 * service that activity asked for, and idles the main looper once. bind calls onBind directly
 * instead of binding through Android, and listen must be registered before launch to catch the
 * first broadcast. runUntil checks done before each step, gives the radio thread a real 10 ms, and
 * rethrows any crash BleDevice caught. In run, hex reads two digits per byte and drops a trailing
 * odd digit.
 */
package device;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.cymedex.smartlife.service.BleManager;
import com.cymedex.smartlife.service.BluetoothLeService;
import com.cymedex.smartlife.service.ByteUtils;
import com.cymedex.smartlife.service.L2;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command, a stand-in for the phone: it runs the app as Android would, with {@link BleDevice} as the device.
 * Android's part: Bluetooth on, the launcher activity resolved from the manifest and launched, the service that it
 * asked for started, the main looper run. Then a caller's part: bound to the service, it queues the commands of
 * -Dcommands (hex, each with ":" and the reply head to wait for, or alone to wait for an ack), prints each L2 that the
 * EventBus delivers, and disconnects. -Dmac is the saved MAC ("" binds the nearest device). `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Android's part of the start; returns the service that the launcher activity started. */
    public static BluetoothLeService launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        PackageManager pm = app.getPackageManager();
        Intent launcher = pm.getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class),
                launcher).setup();
        Intent started = shadowOf(app).getNextStartedService();
        String service = pm.resolveService(started, 0).serviceInfo.name;
        Service running = Robolectric.buildService(Class.forName(service).asSubclass(Service.class), started)
                .create().startCommand(0, 1).get();
        shadowOf(getMainLooper()).idle();
        return (BluetoothLeService) running;
    }

    /** What a component bound to the service gets. */
    public static BleManager bind(BluetoothLeService service) {
        return ((BluetoothLeService.LocalBinder) service.onBind(new Intent(service, BluetoothLeService.class)))
                .getBleManager();
    }

    /** The app's broadcasts, in the order that a registered receiver gets them. */
    public static List<String> listen() {
        List<String> seen = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter("DEVICE_CONNECTING");
        filter.addAction("DEVICE_CONNECTED");
        filter.addAction("DEVICE_DISCONNECTED");
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction());
            }
        }, filter, Context.RECEIVER_EXPORTED);
        return seen;
    }

    /**
     * Runs the main looper 100 ms a step, each step 10 ms of the device's time, the devices advertising, until done
     * holds or the seconds pass on the main looper's clock.
     */
    public static void runUntil(BooleanSupplier done, int seconds, BleDevice... devices) throws InterruptedException {
        for (int step = 0; step < seconds * 10 && !done.getAsBoolean(); step++) {
            for (BleDevice device : devices) {
                device.advertise();
                shadowOf(getMainLooper()).idle();
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            BleDevice.check();
        }
    }

    private final List<L2> replies = new CopyOnWriteArrayList<>();

    public void onEvent(L2 l2) {
        System.out.println("start: L2 " + ByteUtils.toHumanString(l2.data) + (l2.crcOk ? " (CRC ok)" : " (CRC wrong)"));
        replies.add(l2);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        BleDevice device = new BleDevice(System.getProperty("device", "C0:FF:EE:00:00:01"), "", -50);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("sharedPreference", Context.MODE_PRIVATE).edit()
                .putString("binded_mac", System.getProperty("mac", "")).commit();
        List<String> events = listen();
        BleManager ble = bind(launch());
        EventBus.getDefault().register(this);
        runUntil(() -> events.contains("DEVICE_CONNECTED"), 60, device);
        System.out.println("start: bound " + app.getSharedPreferences("sharedPreference", Context.MODE_PRIVATE)
                .getString("binded_mac", "") + ", " + events);
        String commands = System.getProperty("commands", "");
        String[] each = commands.isEmpty() ? new String[0] : commands.split(",");
        for (String command : each) {
            String[] parts = command.split(":");
            if (parts.length > 1) {
                ble.appendCommand(hex(parts[0]), hex(parts[1]));
            } else {
                ble.appendCommand(hex(parts[0]), true);
            }
        }
        runUntil(() -> replies.size() >= each.length, 60, device);
        ble.disConnect();
        shadowOf(getMainLooper()).idle();
        System.out.println("start: " + replies.size() + " of " + each.length + " answered, " + events);
        EventBus.getDefault().unregister(this);
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
