/*
 * Connects the app's lifecycle events to a shared broadcaster. When the owner stops, it records
 * that the app went to the background and announces it. On the next resume it announces the
 * foreground and asks for a post-login. After attach, it also handles server-time and
 * timestamp-error notifications, using errorIntent as a latch so the error screen opens only once
 * until server time arrives again. attach must run before a timestamp error arrives, because
 * context starts the activity.
 */
package it.norrezo.android.ticketappy;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;

import java.util.HashMap;

public class ApplicationObserver implements DefaultLifecycleObserver, BroadcasterObserver {

    private Context context;
    private final String TAG = "ApplicationObserver";
    protected Intent errorIntent;
    /**
     * Starts false, so the first onResume after launch sends nothing; only a resume that follows
     * onStop triggers the broadcasts.
     */
    private boolean wasInBackground = false;

    public ApplicationObserver() {
    }

    /**
     * Stores the context and registers this observer for server time and timestamp error notifications.
     *
     * @param context Context
     */
    public void attach(Context context) {
        this.context = context;
        Broadcaster broadcaster = Broadcaster.INSTANCE;
        broadcaster.addObserver("Notification_AtacServerTimeReceived", this);
        broadcaster.addObserver("Notification_TimestampError", this);
    }

    /**
     * Clears the pending error intent when the server time arrives, or opens
     * the timestamp error screen once on a timestamp error.
     */
    @Override
    public void onReceiveBroadcast(@NonNull String notification, @Nullable HashMap<String,Object> map) {
        if (notification.equals("Notification_AtacServerTimeReceived")) {
            // Resetting the latch lets a later timestamp error open the screen again.
            errorIntent = null;
        } else if (notification.equals("Notification_TimestampError") && errorIntent == null ) {
                errorIntent = new Intent();
                // NEW_TASK lets the activity start from a non-activity context, while CLEAR_TOP
                // with SINGLE_TOP reuses an existing instance instead of stacking another.
                errorIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                errorIntent.setClassName("it.norrezo.android.ticketappy", "it.norrezo.android.ticketappy.TimestampErrorActivity");
                context.startActivity(errorIntent);
        }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        Log.i(TAG,"onForeground");
        if (wasInBackground) {
            // The flag is reset before sending, so each stop/resume pair broadcasts only once.
            wasInBackground = false;
            Broadcaster broadcaster = Broadcaster.INSTANCE;
            broadcaster.send("Notification_ApplicationIsInForeground", null);
            broadcaster.send("Notification_PerformPostLogin", null);
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        Log.i(TAG,"onBackground");
        wasInBackground = true;
        Broadcaster.INSTANCE.send("Notification_ApplicationIsInBackground", null);
    }
}
