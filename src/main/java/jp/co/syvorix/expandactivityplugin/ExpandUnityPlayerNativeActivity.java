/*
 * A Unity player activity that passes Android events to the Unity scene by sending messages to the
 * "Main Camera" object. A URL left pending by IntentReceiveActivity is delivered on resume, and
 * permission results for request code 0 are sent as one comma-joined string. New intents are
 * handed to Firebase's MessageForwardingService.
 */
package jp.co.syvorix.expandactivityplugin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class ExpandUnityPlayerNativeActivity extends UnityPlayerActivity {
	@Override
	protected void onResume()
	{
		super.onResume();
		// The static string is cleared after sending, so a later resume does not deliver the same
		// URL again.
		if(!TextUtils.isEmpty(IntentReceiveActivity.urlSchemeString))
		{
			UnityPlayer.UnitySendMessage("Main Camera", "TriggerOpenURL", IntentReceiveActivity.urlSchemeString);
			IntentReceiveActivity.urlSchemeString = "";
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 0 is the code PermissionManager.request uses; results for any other request code
		// are ignored.
		if (requestCode == 0) {
			String results = "";
			// The loop stops at the shorter array. For example, CAMERA granted and RECORD_AUDIO
			// denied give "android.permission.CAMERA:0,android.permission.RECORD_AUDIO:-1".
			for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
				if (i > 0) {
					results += ",";
				}
				results += permissions[i] + ":" + grantResults[i];
			}
			UnityPlayer.UnitySendMessage("Main Camera", "OnRequestPermissionResult", results);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Intent i = new Intent(this, MessageForwardingService.class);
		i.setAction("");
		i.putExtras(intent);
		startService(i);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		// Release any player left over before creating a new one
		if (mUnityPlayer != null) {
			mUnityPlayer.quit();
			mUnityPlayer = null;
		}

		super.onCreate(bundle);
	}
}
