/*
 * Android service that owns one BleManager for its whole life. onCreate creates the manager. Each
 * start asks it to scanAndBind the MAC saved in shared preferences, but only while Bluetooth is
 * on. Bound components reach the manager through LocalBinder, and onConnected and onLostConnection
 * turn link changes into app-wide broadcasts.
 */
package com.cymedex.smartlife.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class BluetoothLeService extends Service {

    private BleManager mBleManager;

    public class LocalBinder extends Binder {
        public BleManager getBleManager() {
            return mBleManager;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBleManager = new BleManager(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mBleManager.isBtOn()) {
            mBleManager.scanAndBind(getSharedPreferences("sharedPreference", MODE_PRIVATE).getString("binded_mac", ""));
        }
        // START_STICKY asks Android to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public void onConnected() {
        sendBroadcast(new Intent("DEVICE_CONNECTED"));
    }

    public void onLostConnection() {
        sendBroadcast(new Intent("DEVICE_DISCONNECTED"));
    }
}
