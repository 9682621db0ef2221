/*
 * Blocking error screen: back is swallowed, and it closes itself only when
 * "Notification_AtacServerTimeReceived" or "Notification_HideTimestampError" is broadcast. It
 * subscribes to both in onCreate and unsubscribes in onDestroy.
 */
package it.norrezo.android.ticketappy;

import app.activity.BaseAnalyticsActivity;

import android.os.Bundle;
import android.util.Log;

import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;

import java.util.HashMap;

public class TimestampErrorActivity extends BaseAnalyticsActivity implements BroadcasterObserver {

    @Override
    public void onBackPressed() {
        // Back only logs, so one of the two broadcasts is the only way this screen closes itself.
        Log.i("TimestampErrorActivity", "NO BACK ALLOWED");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timestamp_error);

        Broadcaster.INSTANCE.addObserver("Notification_AtacServerTimeReceived", this);
        Broadcaster.INSTANCE.addObserver("Notification_HideTimestampError", this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this observer so the broadcaster stops calling a destroyed activity.
        Broadcaster.INSTANCE.removeObserver(this);
    }

    @Override
    public void onReceiveBroadcast(String notificationName, HashMap data) {
        if (notificationName.equals("Notification_AtacServerTimeReceived") || notificationName.equals("Notification_HideTimestampError")) {
            Log.i("TimestampErrorActivity", "CAN REMOVE TIME STAMP ERROR");
            finish();
        }
    }
}
