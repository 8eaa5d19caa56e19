/*
 * Registers a broadcast receiver whose constructor and onReceive are both empty, so every
 * broadcast it receives is ignored.
 */
package com.RaldaRa.FaresKaram;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// This class doesn't do anything useful

public class AudioIntentReceiver extends BroadcastReceiver {
    public AudioIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
