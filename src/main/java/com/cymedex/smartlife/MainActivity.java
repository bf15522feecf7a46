/*
 * Launcher activity that sets no layout and only starts BluetoothLeService when created; the
 * started service does not end with the activity.
 */
package com.cymedex.smartlife;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cymedex.smartlife.service.BluetoothLeService;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, BluetoothLeService.class));
    }
}
