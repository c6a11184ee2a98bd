package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Firebase Unity SDK's service that forwards an opened message to the game. Not
 * served by any registry: it can be started with an intent, and does nothing more.
 */
public class MessageForwardingService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
