/*
 * Listens for connectivity changes and, while the HTTP server runs, shows a short tip for the new
 * network type and refreshes the services.
 */
package com.gardatro.phonedisk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class AutoConnect {
    static final String TAG = AutoConnect.class.getSimpleName();

    /**
     * Ignores changes while HTTP is off. TYPE_MOBILE, TYPE_WIFI and TYPE_NONE each show a tip and
     * other types show none; the service is always refreshed.
     */
    public static class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Returning here skips both the tip and the service refresh.
            if (!Phonedisk.IsHttpRunning()) return;

            int networkType = Phonedisk.GetNetworkType();
            switch (networkType) {
                case Phonedisk.TYPE_MOBILE: {
                    Toast.makeText(context, context.getString(R.string.auto_connect_tips1), Toast.LENGTH_SHORT).show();
                    break;
                }
                case Phonedisk.TYPE_WIFI: {
                    Toast.makeText(context, context.getString(R.string.auto_connect_tips2), Toast.LENGTH_SHORT).show();
                    break;
                }
                case Phonedisk.TYPE_NONE: {
                    Toast.makeText(context, context.getString(R.string.auto_connect_tips3), Toast.LENGTH_SHORT).show();
                    break;
                }
            }

            // Refreshing after every change lets the services pick up the new network.
            PdService.updateAll();
        }
    }
}
