/*
 * Process-wide static state; sequenceId is a char, so incrementing it past 0xFFFF wraps to 0.
 */
package com.cymedex.smartlife;

import android.app.Application;

public class App extends Application {

    /** 16-bit sequence id of the next packet sent to the device. */
    public static char sequenceId = 0;

    public static boolean isSecurityOn = false;

    public static String bindMac;
}
