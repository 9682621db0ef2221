/*
 * Reacts to app-wide lifecycle callbacks and Broadcaster notifications. It tracks whether the app
 * went to the background, so it can send foreground, background and post-login notifications. It
 * opens a timestamp-error activity when that error is broadcast, and opens it only once until a
 * server-time notification arrives.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;

import java.util.HashMap;

public class AppLifecycleObserver implements DefaultLifecycleObserver, BroadcasterObserver {
	private final String tag = "ApplicationObserver";
	private Context context;
	protected Intent launchIntent;
	/**
	 * Set by onStop and consumed by onResume; it starts false, so the first resume after creation
	 * sends nothing.
	 */
	private boolean inBackground = false;

	/**
	 * Must run before a timestamp-error broadcast arrives, because onReceiveBroadcast starts the
	 * activity through this context.
	 */
	public void attach(Context context) {
		this.context = context;
		Broadcaster broadcaster = Broadcaster.INSTANCE;
		broadcaster.addObserver("Notification_AtacServerTimeReceived", this);
		broadcaster.addObserver("Notification_TimestampError", this);
	}

	@Override
	public void onReceiveBroadcast(String name, HashMap value) {
		if (name.equals("Notification_AtacServerTimeReceived")) {
			// Clearing the intent lets the next timestamp error open the error screen again.
			launchIntent = null;
		} else if (name.equals("Notification_TimestampError")) {
			// A non-null intent means the error screen was already launched, so repeated errors do
			// not stack it.
			if (launchIntent == null) {
				launchIntent = new Intent();
				// NEW_TASK lets a non-activity context start the activity; CLEAR_TOP with
				// SINGLE_TOP brings an existing instance forward instead of creating another.
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				launchIntent.setClassName("it.norrezo.android.ticketappy", "it.norrezo.android.ticketappy.TimestampErrorActivity");
				context.startActivity(launchIntent);
			}
		}
	}

	@Override
	public void onPause(@NonNull LifecycleOwner owner) {
		DefaultLifecycleObserver.super.onPause(owner);
	}

	@Override
	public void onResume(@NonNull LifecycleOwner owner) {
		Log.i(tag, "onForeground");
		// Only a return from the background triggers the foreground and post-login broadcasts.
		if (inBackground) {
			inBackground = false;
			Broadcaster.INSTANCE.send("Notification_ApplicationIsInForeground", null);
			Broadcaster.INSTANCE.send("Notification_PerformPostLogin", null);
		}
	}

	@Override
	public void onStart(@NonNull LifecycleOwner owner) {
		DefaultLifecycleObserver.super.onStart(owner);
	}

	@Override
	public void onStop(@NonNull LifecycleOwner owner) {
		Log.i(tag, "onBackground");
		inBackground = true;
		Broadcaster.INSTANCE.send("Notification_ApplicationIsInBackground", null);
	}
}
