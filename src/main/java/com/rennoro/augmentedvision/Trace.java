package com.rennoro.augmentedvision;

import android.util.Log;

// The plug-in's log call, written to Android's log.
public class Trace {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
