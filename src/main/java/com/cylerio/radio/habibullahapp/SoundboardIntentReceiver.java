package com.cylerio.radio.habibullahapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for soundboard intents; it currently ignores everything it receives.
 */
public class SoundboardIntentReceiver extends BroadcastReceiver
{
    /**
     * Does nothing with any intent it receives.
     */
    public void onReceive(Context context, Intent intent)
    {
    }
}
