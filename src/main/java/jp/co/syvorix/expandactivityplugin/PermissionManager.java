/*
 * Checks and requests Android runtime permissions on Unity's current activity. request takes a
 * comma-separated list and asks only for those not yet granted, using request code 0, which
 * ExpandUnityPlayerNativeActivity reports back to Unity.
 */
package jp.co.syvorix.expandactivityplugin;

import android.content.pm.PackageManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {
	public static void request(String permissionList) {
		String[] permissionArray = permissionList.split(",");
		List<String> requestArray = new ArrayList<String>();

		for (int i = 0; i < permissionArray.length; i++) {
			if (isAuthorized(permissionArray[i]) == false) {
				requestArray.add(permissionArray[i]);
			}
		}

		// If every permission is already granted, no request is made, so no result callback
		// follows.
		if (requestArray.size() > 0) {
			UnityPlayer.currentActivity.requestPermissions(requestArray.toArray(new String[0]), 0);
		}
	}

	public static boolean isAuthorized(String permission) {
		// Below API 23, permissions are granted at install time, so each one counts as authorized.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)	return true;

		return UnityPlayer.currentActivity.getApplicationContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
