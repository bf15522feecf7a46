/*
 * Drives one Bluetooth LE link to a device exposing the fff0 service. It scans for a device, opens
 * a GATT connection and runs a fixed setup chain before any queued command is sent: discovery, a
 * handshake write, enabling notifications through the CCCD, then a time-sync write. The device's
 * ack to the time-sync sequence id marks the link as connected and starts the dispatch thread.
 * Incoming notifications are split into 8-byte L1 headers and L2 payload fragments, then
 * reassembled, acked and posted on the EventBus. Queued commands go out one at a time, and a
 * disconnect not requested through disConnect triggers reconnect attempts.
 */
package com.cymedex.smartlife.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.cymedex.smartlife.App;
import com.cymedex.smartlife.Loger;
import com.cymedex.smartlife.MainActivity;
import com.cymedex.smartlife.ble.Protocol;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.cymedex.smartlife.service.ByteUtils.equalsStart;
import static com.cymedex.smartlife.service.ByteUtils.toHumanString;
import static com.cymedex.smartlife.service.ByteUtils.toInt;

public class BleManager {

    /**
     * The fff0 service holds the fff2 write characteristic and the fff1 notify characteristic;
     * 2902 is the standard Client Characteristic Configuration descriptor, written to turn
     * notifications on.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothLeService mContext;

    private final EventBus mEventBus;

    private final BluetoothAdapter mBluetoothAdapter;

    private BluetoothDevice mBluetoothDevice;

    private BluetoothGatt mGatt;

    /**
     * Checked when the link drops: true means reconnect, false means close the GATT client.
     * connectDevice sets it and disConnect clears it.
     */
    private boolean mRetryConnect = true;

    private int mRetryTime = 0;

    public BleManager(BluetoothLeService context) {
        mContext = context;

        mEventBus = EventBus.getDefault();

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a
        // reference to
        // BluetoothAdapter through
        // BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }


    /**
     * One queued request for the dispatch thread. finish() only sets the flag and logs; the thread
     * itself stops waiting when the latch is released or timeout milliseconds pass.
     */
    private class Command {
        public byte[] cmd;

        public byte[] waitL2;

        public boolean waitAck = false;

        public boolean finished = false;

        public Runnable callback;
        /**
         * Maximum wait in milliseconds for the reply before the dispatch thread moves on to the
         * next command.
         */
        public int timeout = 3000;

        public Command(byte[] cmd, boolean waitAck) {
            this.waitAck = waitAck;
            this.cmd = cmd;
        }

        /**
         * A command finished by an L2 reply rather than by an ack: onL2 finishes it when
         * equalsStart matches waitL2 against the reassembled payload.
         */
        public Command(byte[] cmd, byte[] waitForHead) {
            waitAck = false;
            this.cmd = cmd;
            this.waitL2 = waitForHead;
            // When equalsStart reports a match against an empty array, the wait is stretched from
            // 3 s to 120 s.
            if (equalsStart(waitForHead , new byte[]{})) {
                timeout = 120*1000;
            }
        }

        public void finish() {
            finished = true;
            Loger.e("finish :" + toHumanString(cmd));

        }
    }

    /**
     * 获取和蓝牙服务端保持一致的时间
     */

    private void syncTime() {

        // Records the current sequence id before the frame is built, so onL1 can recognise the ack
        // to this frame; the counter is not incremented here. Called from onDescriptorWrite as the
        // last setup step.
        syncTimeSeqId = App.sequenceId;
        byte[] cmd = Protocol.syncTime();
        writeCmd(Protocol.mergeL1L2(Protocol.createL1(cmd), cmd));
    }

    /**
     * Writes an already framed message straight to the write characteristic, bypassing the queue,
     * and does nothing if the service is not found. Used for the time sync and for acks to
     * received payloads.
     */
    private void writeCmd(byte[] cmd) {
        Loger.e(toHumanString(cmd) + " seq:" + (int) App.sequenceId);
        BluetoothGattService ser = mGatt.getService(SERVICE_UUID);
        if (ser != null) {
            BluetoothGattCharacteristic cha = ser
                    .getCharacteristic(WRITE_UUID);
            cha.setValue(cmd);
            mGatt.writeCharacteristic(cha);
        }
    }

    private void test() {
        ArrayList<byte[]> data = new ArrayList<byte[]>();
        data.add(new byte[]{});
        data.add(new byte[]{});
        data.add(new byte[]{});
        data.add(new byte[]{});
        data.add(new byte[]{});
        data.add(new byte[]{});
        for (byte[] row : data) {
            packageController.onRec(row);
        }
    }

    /**
     * Owns receive-side reassembly and the send-side dispatch thread. Its l1, l2, cmd and lock
     * fields are shared: the dispatch thread sets cmd and lock, while the GATT callback thread
     * reads them to complete commands.
     */
    private class PackageController {
        private boolean blocking = true;

        /**
         * A Thread can be started only once, so clear() swaps in a fresh instance, which the next
         * sync-time ack starts.
         */
        private DispatchThread thread = new DispatchThread();

        public PackageController() {
        }


        public void onRec(byte[] data) {
            // A frame is treated as an L1 header only when it is exactly 8 bytes long and starts
            // with Protocol.HEAD. Any other notification, including an 8-byte one with another
            // first byte, goes to L2 reassembly.
            if ((data.length == 8) && data[0] == Protocol.HEAD) {
                onL1(data);
            } else {
                onL2(data);
            }
        }

        public void unBlock() {
            blocking = false;
        }

        public void clear() {
            // Interrupting ends the dispatch loop through the InterruptedException from sleep,
            // take or await. Pending commands are dropped, so nothing queued for the old link is
            // sent on the next one.
            thread.interrupt();
            commandQueue.clear();
            thread = new DispatchThread();
        }

        public void onL1(byte[] data) {
            // The parsed header is kept because onL2 needs its loadLength, crc and seq for the
            // payload fragments that follow.
            l1 = L1.parse(data);

            int seq = toInt(l1.seq[0], l1.seq[1]);
            if (l1.isAck) {
                // An ack whose sequence equals the one saved by syncTime ends setup: the service
                // is told the link is up and the dispatch thread starts sending. For example, with
                // 7 saved, an ack carrying 7 takes this path and completes no queued command.
                if (seq == syncTimeSeqId) {
                    blocking = false;
                    mContext.onConnected();
                    thread.start();
                    return;
                }
                Loger.e("");
                // Any other ack releases the dispatch thread only if the command in flight waits
                // for an ack; commands waiting for an L2 reply keep waiting.
                if (lock != null && cmd.waitAck) {
                    cmd.finish();
                    lock.countDown();
                }
            } else {
                // A non-ack header announcing zero payload bytes has no fragments to follow, so
                // the blocking flag is cleared at once.
                if (l1.loadLength == 0) {
                    blocking = false;
                }
            }
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.setComponent(new ComponentName(mContext, MainActivity.class));
            intent.setClass(mContext, MainActivity.class);
        }

        private L1 l1;

        private L2 l2;

        /**
         * Fragments are appended to one L2 until their combined length equals loadLength from the
         * last L1 header. For example, a 30-byte load sent as 20 then 10 bytes completes on the
         * second fragment.
         */
        private void onL2(byte[] data) {
            if (l2 == null) {
                l2 = L2.parse(data);
            } else {
                l2.append(data);
            }
            if (l1.loadLength == l2.getLength()) {
                l2.complete = true;
            }

            if (l2.complete) {
                // The payload is checked with the header's crc, and the ack echoes the header's
                // seq so the device can match it.
                l2.crc(l1.crc);
                writeCmd(Protocol.ack(l1.seq));

                /////睡眠50ms等待发送结束，不太好，有时间应该改为等待下一次发送写入回调
                try {
                    // Gives the ack write time to go out before the payload is posted and the next
                    // queued command may be written to the same characteristic.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mEventBus.post(l2);
                data = l2.data;
                // Reset so the next header starts a new payload; data keeps the finished bytes for
                // the match below.
                l2 = null;

                // A completed payload finishes the in-flight command when equalsStart matches its
                // waitL2 against the payload bytes, so the dispatch thread can proceed before the
                // timeout.
                if (lock != null && equalsStart(cmd.waitL2, data)) {
                    cmd.finish();
                    lock.countDown();
                }
            }

        }

        private Command cmd;

        private CountDownLatch lock;

        /**
         * Sends queued commands strictly one at a time. Each pass pauses 200 ms and blocks on
         * take() until a command exists. It then increments the shared sequence id, frames the
         * command as L1 header plus payload, and waits on a fresh latch until onL1 or onL2 counts
         * it down or the timeout passes. A timeout is not treated as an error; the next command is
         * simply taken.
         */
        private class DispatchThread extends Thread {
            @Override
            public void run() {
                try {
                    while (true) {

                        Thread.sleep(200);

                        // 从队列中取出阻塞等待发送
                        cmd = commandQueue.take();
                        App.sequenceId++;
                        byte[] data = ByteUtils.concat(Protocol.createL1(cmd.cmd), cmd.cmd);
                        // The latch is created before the write, so a reply that arrives right
                        // after writeCmd still finds a latch to release.
                        lock = new CountDownLatch(1);
                        writeCmd(data);
                        lock.await(cmd.timeout, TimeUnit.MILLISECONDS);

                        // Cleared so that replies arriving between commands find no latch to
                        // release.
                        lock = null;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Filled by appendCommand from any thread and drained only by the dispatch thread.
     */
    private LinkedBlockingQueue<Command> commandQueue = new LinkedBlockingQueue<Command>();

    private int continueOnAckSeq = 0;

    PackageController packageController = new PackageController();

    public void disConnect() {
        // Cleared first so the disconnect callback does not reconnect. Pending commands are then
        // dropped, any active scan is stopped and the service is told the link is lost.
        mRetryConnect = false;
        Loger.e("disconect");

        packageController.clear();
        App.isSecurityOn = false;
        if (mGatt != null) {
            mGatt.close();
            mGatt.disconnect();
        }
        if (mScanCallback != null) {
            mBluetoothAdapter.stopLeScan(mScanCallback);
            mScanCallback = null;
        }
        mContext.onLostConnection();
    }

    /**
     * Queues a command that counts as done once the device acks it or after 3 s. It is sent only
     * after setup has finished and the dispatch thread is running.
     */
    public void appendCommand(byte[] cmd, boolean waitAck) {
        Loger.e("appendCommand: " + toHumanString(cmd) + waitAck);
        Command req = new Command(cmd, waitAck);
        commandQueue.add(req);
    }

    /**
     * Queues a command that counts as done once a reassembled reply matches waitL2 under
     * equalsStart, or after its timeout.
     */
    public void appendCommand(byte[] cmd, byte[] waitL2) {
        Loger.e("appendCommand: " + toHumanString(cmd) + " wait cmd " + toHumanString(waitL2));
        Command req = new Command(cmd, waitL2);
        commandQueue.add(req);
    }


    /**
     * Main-looper handler used to stop the scan, for the delayed connect and for the reconnect
     * loop.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());


    public boolean isBtOn() {
        return mBluetoothAdapter.isEnabled();
    }

    private ScanCallback mScanCallback;

    private String mBluetoothDeviceAddress;

    private String TAG = "BleManager";

    private String deviceName = "";

    /**
     * Broadcasts DEVICE_CONNECTING and starts an LE scan. An empty targetMac selects the strongest
     * device whose name matches the deviceName field; otherwise only that address is accepted.
     */
    public void scanAndBind(String targetMac) {
        Loger.e("start scaning" + targetMac);
        Intent intent = new Intent();
        intent.setAction("DEVICE_CONNECTING");
        mContext.sendBroadcast(intent);

        mScanCallback = new ScanCallback(targetMac);


        mBluetoothAdapter.startLeScan(mScanCallback);
    }

    private class ScanCallback implements BluetoothAdapter.LeScanCallback {

        private String targetMac;

        public ScanCallback(String targetMac) {
            this.targetMac = targetMac;
        }

        private int maxRssi = -1000;

        private String maxMac = "";

        /**
         * The 10 s scan window is measured from the creation of this callback and checked only
         * when a scan result arrives, so with no results the scan does not stop by itself.
         */
        private long startTime = System.currentTimeMillis();

        private void connect(final String addr) {
            // The connect runs 100 ms later on the main thread, after the stop that stopScan
            // posted just before it.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Loger.e("connecting to " + addr);

                    connectDevice(addr);
                }
            }, 100);
        }

        /**
         * Stopping is posted to the main thread and clears mScanCallback, so a later disConnect
         * does not stop the scan again.
         */
        private void stopScan() { mHandler.post(new Runnable() {
                @Override public void run() {
                    mBluetoothAdapter.stopLeScan(ScanCallback.this);
                    mScanCallback = null;
                }
            });

        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            String deviceName = device.getName();
            boolean timedOut = (System.currentTimeMillis() - startTime) > 10 * 1000;

            Loger.e("find device " + " name: " + deviceName + " mac:" + device.getAddress() + " rssi: " + rssi);

            if (TextUtils.isEmpty(targetMac)) {

                // Starting at -1000 lets the first matching result win. Because of >=, a later
                // result of equal strength replaces an earlier one. For example, matches at -70
                // then -55 leave maxMac at the -55 device.
                if (rssi >= maxRssi && BleManager.this.deviceName.equals(deviceName)) {
                    maxRssi = rssi;
                    maxMac = device.getAddress();
                }
                if (timedOut) {
                    stopScan();
                    if (!TextUtils.isEmpty(maxMac)) {
                        SharedPreferences pref = mContext.getSharedPreferences("sharedPreference", Context.MODE_PRIVATE);
                        // The chosen address is stored under binded_mac before connecting;
                        // commit() writes synchronously.
                        pref.edit().putString("binded_mac", maxMac).commit();
                        connect(maxMac);
                    }
                }
            } else {
                if (device.getAddress().equals(targetMac)) {
                    stopScan();
                    connect(targetMac);
                } else if (timedOut) {
                    stopScan();
                    disConnect();
                }
            }
        }

    }


    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The
     * connection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android .bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connectDevice(String address) {
        // Turns automatic reconnect back on, since disConnect may have turned it off.
        mRetryConnect = true;
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG,
                    "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        App.bindMac = address;

        mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
        if (mBluetoothDevice == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // Any previous GATT client is closed before a new one replaces it, so the old connection's
        // callbacks stop.
        if (mGatt != null) {
            mGatt.close();
        }
        // We want to directly connect to the device, so we are setting the
        // autoConnect parameter to false.
        mGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
        Log.d(TAG, "Trying to create a new connection.");

        mBluetoothDeviceAddress = address;
        return true;
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read
     * result is reported asynchronously through the
     * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mGatt.readCharacteristic(characteristic);
    }

    /**
     * Runs after the handshake write completes. Enabling notification locally is not enough: the
     * CCCD must also be written, and the callback for that descriptor write continues setup with
     * syncTime.
     */
    private void postHandShake() {
        //建立通道,接收通知
        BluetoothGattService notifyService = mGatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic notifycha = notifyService.getCharacteristic(NOTIFY_UUID);

        setCharacteristicNotification(notifycha, true);
        BluetoothGattDescriptor descriptor = notifycha.getDescriptor(CCCD_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        writeDescriptor(descriptor);
    }

    public void setCharacteristicNotification(
            BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mGatt.setCharacteristicNotification(characteristic, enabled);
    }

    /**
     * Bypasses the queue. Acks are written as given; other commands take the next sequence id and
     * are wrapped in an L1 header. For example, with the counter at 4, it moves to 5 before the
     * frame is built.
     */
    public void readOrWriteCharacteristic(byte[] cmd, boolean isAck) {
        if (mGatt != null) {
            BluetoothGattService writeService = mGatt.getService(SERVICE_UUID);
            if (writeService != null) {
                BluetoothGattCharacteristic writecha = writeService
                        .getCharacteristic(WRITE_UUID);

                byte[] tempcmd;
                if (isAck) {
                    tempcmd = cmd;
                } else {
                    App.sequenceId++;
                    tempcmd = Protocol.mergeL1L2(Protocol.createL1(cmd), cmd);
                }
                Loger.e(toHumanString(tempcmd) + " seq:" + (int) App.sequenceId);
                writecha.setValue(tempcmd);
                writeCharacteristic(writecha);
            }
        }
    }


    /**
     * Request a write on a given {@code BluetoothGattCharacteristic}. The write
     * result is reported asynchronously through the
     * {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to write to.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mGatt.writeCharacteristic(characteristic);
    }

    public void writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (mBluetoothAdapter == null || mGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mGatt.writeDescriptor(descriptor);
    }


    /**
     * First write after discovery. Unlike readOrWriteCharacteristic, it increments the counter
     * only after the frame is built and written, and returns the written frame.
     */
    public byte[] writeHandCharacteristic() {
        //蓝牙通信数据
        BluetoothGattService writeService = mGatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic writecha = writeService.getCharacteristic(WRITE_UUID);
        byte[] cmd = Protocol.mergeL1L2(Protocol.createL1(Protocol.handShake()), Protocol.handShake());

        writecha.setValue(cmd);

        writeCharacteristic(writecha);

        App.sequenceId++;

        return cmd;
    }


    /**
     * Set by syncTime; onL1 compares ack sequence numbers against it to detect the end of setup.
     */
    private int syncTimeSeqId = 0;

    // Implements callback methods for GATT events that the app cares about. For
    // example,connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Reschedules itself every 30 s before each attempt, so attempts repeat until a connected
        // state removes it.
        Runnable runnableReconnect = new Runnable() {

            @Override
            public void run() {
                mHandler.postDelayed(this, 30000);
                reConnectGatt();
            }
        };

        private void reConnectGatt() {

            // Needs the device from the last connectDevice. The old client is released before a
            // new connectGatt call with autoConnect false.
            if (mBluetoothDevice != null) {
                if (mGatt != null) {
                    mGatt.close();
                    mGatt.disconnect();
                    mGatt = null;
                }
                mGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
            } else {
                Log.e(TAG, "the bluetoothDevice is null, please reset the bluetoothDevice");
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            Loger.e("onConnectionStateChange " + newState);

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The result arrives in onServicesDiscovered; the reconnect loop is cancelled once
                // connected.
                boolean isStart = mGatt.discoverServices();
                Log.i(TAG, "Attempting to start service discovery:" + isStart);
                mHandler.removeCallbacks(runnableReconnect);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Each drop resets the controller, so setup must run again, and only the next
                // sync-time ack restarts the dispatch thread.
                mContext.onLostConnection();
                packageController.clear();
                if (mRetryConnect) {
                    Log.i(TAG, "Disconnected,retrying");
                    // One immediate attempt, then the 30 s loop starts after 5 s. removeCallbacks
                    // first ensures that only one loop is pending.
                    reConnectGatt();
                    mHandler.removeCallbacks(runnableReconnect);
                    mHandler.postDelayed(runnableReconnect, 5000);
                } else {
                    mGatt.close(); // 释放资源
                }
            }
        }

        // 已经连接服务 ------->>返回服务情况
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Loger.e("onServicesDiscovered " + status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // Failed discovery power-cycles the adapter: it is disabled now and re-enabled one
                // second later from a Timer thread.
                mBluetoothAdapter.disable();
                Timer singleTimer = new Timer();
                singleTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mBluetoothAdapter.enable();
                    }
                }, 1000);
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {


                Log.d(TAG, "写入握手信号");
                writeHandCharacteristic();

            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        /*
         * 用户可以设置characteristic中的notification，在设置后，如果
		 * characteristic中的数据发生改变，则会接收到回调函数：
		 * onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic
		 * characteristic)，用户可以进行读取操作，或者是显示到APP界面上。
		 */
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            byte[] data = characteristic.getValue();
            Loger.e("onCharacteristicChanged :" + toHumanString(data));

            // Every notification goes through the controller, which tells header from payload by
            // size and first byte.
            packageController.onRec(data);
        }


        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Loger.e("onDescriptorWrite " + status);
            super.onDescriptorWrite(gatt, descriptor, status);

            // Success means notifications are on, so the time sync can be sent and its ack will be
            // received.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Loger.e("开始同步时间");
                syncTime();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] data = characteristic.getValue();
                Loger.e("" + toHumanString(data) + " seq:" + (int) App.sequenceId);
                // After an ack has been written, waits 50 ms, then clears the controller's
                // blocking flag.
                if (ByteUtils.isAck(data)) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    packageController.unBlock();
                } else {
                    // The written frame's command key is read back; only a handshake write leads
                    // on to enabling notifications.
                    byte cmdKey = ByteUtils.getCmdKey(data);
                    switch (cmdKey) {
                        case Protocol.CMD_HANDSHAKE:
                            // 此处使用是否为握手信号不准确
                            postHandShake();
                            break;

                    }
                }
            } else {
                Loger.e("");
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Loger.e("onReadRemoteRssi " + status + " rssi :" + rssi);

            super.onReadRemoteRssi(gatt, rssi, status);
        }
    };

}
