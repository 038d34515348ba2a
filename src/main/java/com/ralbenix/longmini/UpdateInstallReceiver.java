/*
 * Builds the expected action from the running package name plus .UPDATE_RESULT and passes only
 * matching broadcasts to NativeUpdateManager.installResult; all others are ignored.
 */
package com.ralbenix.longmini;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Forwards this app's update install results to the updater. */
public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String expectedAction = context.getPackageName() + ".UPDATE_RESULT";
        if (expectedAction.equals(intent.getAction())) {
            NativeUpdateManager.installResult(context, intent);
        }
    }
}
