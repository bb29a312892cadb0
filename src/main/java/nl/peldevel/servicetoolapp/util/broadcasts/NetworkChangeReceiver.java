/*
 * On every broadcast it receives, checks the application's internet connection and, only when one
 * is present, notifies the application that the connection is restored.
 */
package nl.peldevel.servicetoolapp.util.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nl.peldevel.servicetoolapp.MainApplication;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (MainApplication.getMainApplication().hasInternetConnection()) {
            MainApplication.getMainApplication().notifyConnectionRestored();
        }
    }
}
