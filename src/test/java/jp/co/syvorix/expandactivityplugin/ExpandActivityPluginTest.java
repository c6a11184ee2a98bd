/*
 * Checks the plug-in's activities under Robolectric: the launcher intent opens
 * ExpandUnityPlayerNativeActivity with a UnityPlayer as its content, a view intent with the game's
 * URL scheme passes through IntentReceiveActivity to the player and reaches Unity once, permission
 * requests skip what is already granted and report answers given for request code 0, and a push
 * message opened in the running app starts MessageForwardingService. Tests start the app through
 * UnityHost and read Unity messages back with sentToUnity, which collects them from the "Unity"
 * log tag.
 */
package jp.co.syvorix.expandactivityplugin;

import static jp.co.syvorix.UnityHost.sentToUnity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import jp.co.syvorix.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ExpandActivityPluginTest {

	/**
	 * The content frame's first child is the view given to setContentView, so this returns what
	 * the activity shows; the tests expect a UnityPlayer there.
	 */
	private static Object shownView(Activity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The app's start: README runs this test alone. */
	@Test
	public void launcherIntentStartsTheUnityPlayer() throws Exception {
		Activity activity = UnityHost.launch().get();
		assertTrue(activity instanceof ExpandUnityPlayerNativeActivity);
		assertSame(activity, UnityPlayer.currentActivity);
		assertTrue(shownView(activity) instanceof UnityPlayer);
		System.out.println("Started " + activity.getClass().getName() + " from the launcher intent; Unity player up: " + shownView(activity));

		// Running onCreate again on the live activity must quit the first player, which logs
		// "quit", and put up a new UnityPlayer; comparing identity against the saved one tells the
		// two apart.
		Object firstPlayer = shownView(activity);
		((ExpandUnityPlayerNativeActivity) activity).onCreate(null);
		assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(item -> item.msg.equals("quit")));
		assertTrue(shownView(activity) instanceof UnityPlayer);
		assertFalse(shownView(activity) == firstPlayer);
	}

	@Test
	public void urlOfTheSchemeIsSentToUnityOnce() {
		Context context = RuntimeEnvironment.getApplication();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("gameapp://open?item=1"));
		// Resolving through the package manager proves that the manifest maps the "gameapp" scheme
		// to IntentReceiveActivity, not only that the class can be built.
		assertEquals(IntentReceiveActivity.class.getName(), context.getPackageManager().resolveActivity(view, 0).activityInfo.name);

		Activity receiver = Robolectric.buildActivity(IntentReceiveActivity.class, view).setup().get();
		// The receiver finishes right away and passes the intent on to the player activity.
		assertTrue(receiver.isFinishing());
		Intent started = shadowOf(receiver).getNextStartedActivity();
		assertEquals(ExpandUnityPlayerNativeActivity.class.getName(), started.getComponent().getClassName());

		ActivityController<ExpandUnityPlayerNativeActivity> main = Robolectric.buildActivity(ExpandUnityPlayerNativeActivity.class, started).setup();
		// The URL must appear once even after pause and resume; a second delivery on resume would
		// make the list two entries long.
		main.pause().resume();
		assertEquals(Arrays.asList("Main Camera, TriggerOpenURL, gameapp://open?item=1"), sentToUnity());
	}

	@Test
	public void viewWithoutDataSendsNothingAndBackIsBlocked() {
		// Only created, so the back press and the start of the player can be watched before
		// anything else runs.
		ActivityController<IntentReceiveActivity> receiver = Robolectric.buildActivity(IntentReceiveActivity.class, new Intent(Intent.ACTION_VIEW)).create();
		receiver.get().onBackPressed();
		assertFalse(receiver.get().isFinishing());

		// Advances the main looper's clock by 10 ms so tasks posted with a delay up to that run;
		// the player's start is expected among them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Intent started = shadowOf(receiver.get()).getNextStartedActivity();
		assertNotNull(started);
		Robolectric.buildActivity(ExpandUnityPlayerNativeActivity.class, started).setup();
		// The intent has no data, so no TriggerOpenURL message may be sent.
		assertEquals(Collections.emptyList(), sentToUnity());
	}

	@Test
	public void permissionsNotGrantedAreAskedAndTheAnswerSentToUnity() throws Exception {
		Activity activity = UnityHost.launch().get();
		// CAMERA is granted beforehand, so of the two permissions only READ_CONTACTS should be
		// asked for.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

		// Permissions are passed as one comma-separated string.
		PermissionManager.request(Manifest.permission.CAMERA + "," + Manifest.permission.READ_CONTACTS);
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.READ_CONTACTS }, asked.requestedPermissions);
		assertEquals(0, asked.requestCode);
		assertTrue(PermissionManager.isAuthorized(Manifest.permission.CAMERA));
		assertFalse(PermissionManager.isAuthorized(Manifest.permission.READ_CONTACTS));

		// Each name is paired with its result as "name:result" and the pairs are joined with
		// commas: p1 with 0 (granted) and p2 with -1 (denied) give "p1:0,p2:-1".
		activity.onRequestPermissionsResult(0, new String[] { "p1", "p2" }, new int[] { 0, -1 });
		assertEquals(Arrays.asList("Main Camera, OnRequestPermissionResult, p1:0,p2:-1"), sentToUnity());
	}

	@Test
	public void nothingIsAskedWhenAllIsGrantedAndOtherCodesAreNotSent() throws Exception {
		Activity activity = UnityHost.launch().get();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

		PermissionManager.request(Manifest.permission.CAMERA);
		// No request is recorded when every listed permission is already granted.
		assertNull(shadowOf(activity).getLastRequestedPermission());

		// Only request code 0 is reported; a result for code 1 sends nothing.
		activity.onRequestPermissionsResult(1, new String[] { "p1" }, new int[] { 0 });
		assertEquals(Collections.emptyList(), sentToUnity());
	}

	@Test
	public void openedPushMessageIsForwardedToTheService() throws Exception {
		ActivityController<? extends Activity> main = UnityHost.launch();
		// newIntent delivers to the running activity; the "google.message_id" extra is what marks
		// it as an opened push message.
		main.newIntent(new Intent().putExtra("google.message_id", "m1"));

		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MessageForwardingService.class.getName(), service.getComponent().getClassName());
		assertEquals("m1", service.getStringExtra("google.message_id"));
		// Resolving the service proves the manifest declares it, so the start would reach it on a
		// device.
		assertNotNull(main.get().getPackageManager().resolveService(service, 0));
	}
}
