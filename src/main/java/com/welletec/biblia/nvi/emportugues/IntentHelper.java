/*
 * A single static factory that wraps new Intent(context, class) to build an explicit intent for
 * one of the app's activities.
 */
package com.welletec.biblia.nvi.emportugues;

import android.content.Context;
import android.content.Intent;

/**
 * Builds intents for the app's own screens.
 */
public class IntentHelper {

    /**
     * @return An intent that opens the given activity class.
     */
    public static Intent createIntent(Context context, Class<?> activityClass) {
        return new Intent(context, activityClass);
    }
}
