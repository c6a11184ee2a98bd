/*
 * Checks the camera state code of CameraPermissionManager: 2 before asking, 1 once asked and
 * recorded by checkedPreferences with no rationale due, 2 again when a rationale should be shown,
 * and 0 once granted; nothing is asked for when the camera is already granted.
 */
package jp.co.syvorix.qrcodeplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import jp.co.syvorix.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CameraPermissionManagerTest {

	@Test
	public void stateFollowsAskingAndTheUsersAnswers() throws Exception {
		Activity activity = UnityHost.launch().get();
		assertEquals(2, CameraPermissionManager.getCameraAuthorizationState());

		CameraPermissionManager.requestCameraPermission();
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.CAMERA }, asked.requestedPermissions);
		assertEquals(0, asked.requestCode);
		// The state is read only after both the request and checkedPreferences, and then reads 1.
		CameraPermissionManager.checkedPreferences();
		assertEquals(1, CameraPermissionManager.getCameraAuthorizationState());

		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		// With a rationale due and the permission still not granted, the state goes back to 2.
		assertEquals(2, CameraPermissionManager.getCameraAuthorizationState());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Once granted the state is 0, whatever the rationale flag says.
		assertEquals(0, CameraPermissionManager.getCameraAuthorizationState());
	}

	@Test
	public void grantedCameraIsNotAskedFor() throws Exception {
		Activity activity = UnityHost.launch().get();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

		CameraPermissionManager.requestCameraPermission();
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}
}
