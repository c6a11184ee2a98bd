package jp.co.syvorix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Plays Android's and the game's part: launches the app and reads what was sent to Unity. */
public final class UnityHost {
	private UnityHost() {
	}

	/** Starts the activity of the package's launcher intent, as the home screen does. */
	public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The messages sent to Unity so far, each as "object, method, argument". */
	public static List<String> sentToUnity() {
		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			if (item.msg.startsWith("UnitySendMessage(")) {
				sent.add(item.msg.substring("UnitySendMessage(".length(), item.msg.length() - 1));
			}
		}
		return sent;
	}
}
