/*
 * Checks UtilityPlugin's static calls: battery level and charge status follow
 * ACTION_BATTERY_CHANGED broadcasts only while the receiver is registered, memory figures come in
 * kilobytes, music volume is the current value over its maximum, the OK dialog reports its press
 * to Unity, and the loading spinner is added once, centred, and hidden on request.
 */
package jp.co.syvorix.utilityplugin;

import static jp.co.syvorix.UnityHost.sentToUnity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.Arrays;

import jp.co.syvorix.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UtilityPluginTest {

	/**
	 * The scale is always 200, so the plug-in's level is level over scale: 90 gives 90/200 = 0.45.
	 */
	private static void sendBattery(Context context, int level, int status) {
		context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 200)
				.putExtra(BatteryManager.EXTRA_STATUS, status));
		// Idling runs the registered receiver before the values are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void batteryFollowsBroadcastsUntilUnregistered() throws Exception {
		Activity activity = UnityHost.launch().get();
		UtilityPlugin.RegistBatteryReceiver();
		sendBattery(activity, 90, BatteryManager.BATTERY_STATUS_CHARGING);
		assertEquals(0.45f, UtilityPlugin.GetBatteryLevel(), 0.0001f);
		assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, UtilityPlugin.GetBatteryChargeStatus());

		// After unregistering, the broadcast of 20 (0.1) and discharging is not seen; the last
		// values, 0.45 and charging, stay.
		UtilityPlugin.UnregistBatteryReceiver();
		sendBattery(activity, 20, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals(0.45f, UtilityPlugin.GetBatteryLevel(), 0.0001f);
		assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, UtilityPlugin.GetBatteryChargeStatus());
	}

	@Test
	public void memoryIsGivenInKilobytes() {
		Runtime runtime = Runtime.getRuntime();
		// maxMemory is in bytes; integer division by 1024 gives kilobytes.
		assertEquals(runtime.maxMemory() / 1024, UtilityPlugin.GetMaxMemory());
		int dalvik = UtilityPlugin.GetUsedDalvikMemory();
		int total = UtilityPlugin.GetTotalMemory();
		assertTrue(total > 0 && total <= runtime.maxMemory() / 1024);
		assertTrue(dalvik > 0 && dalvik <= total);
		int free = UtilityPlugin.GetFreeMemory();
		assertTrue(free > 0 && free < total);
		// The heap moves between calls; a reading between two sums without a collection in between must fall inside them.
		boolean inside = false;
		// Up to ten tries; the check passes as soon as one reading falls between its two sums.
		for (int i = 0; i < 10 && !inside; i++) {
			int before = UtilityPlugin.GetUsedNativeMemory() + UtilityPlugin.GetUsedDalvikMemory();
			int used = UtilityPlugin.GetUsedMemory();
			inside = before <= used && used <= UtilityPlugin.GetUsedNativeMemory() + UtilityPlugin.GetUsedDalvikMemory();
		}
		assertTrue(inside);
	}

	@Test
	public void musicVolumeIsCurrentOverMax() throws Exception {
		Activity activity = UnityHost.launch().get();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

		// The volume is a fraction of the stream's maximum: with a maximum of 15, a volume of 5
		// gives 5/15, about 0.333.
		assertEquals(5f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), UtilityPlugin.GetMusicVolume(), 0.0001f);
	}

	@Test
	public void okDialogSendsTheCallbackWhenPressed() throws Exception {
		UnityHost.launch();
		// The first argument becomes the object the callback is sent to, here "Dialog", with
		// method CallbackDialog and argument "true".
		UtilityPlugin.ShowOkDialog("Dialog", "Saved.", "OK");

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Saved.", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posts before the log is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Dialog, CallbackDialog, true"), sentToUnity());
	}

	@Test
	public void indicatorIsOneCentredSpinnerShownAndHidden() throws Exception {
		Activity activity = UnityHost.launch().get();
		UtilityPlugin.ShowIndicator();
		// Called twice, yet the content must hold only the player and one spinner, so a second
		// call adds nothing.
		UtilityPlugin.ShowIndicator();

		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals(2, content.getChildCount());
		ProgressBar spinner = (ProgressBar) content.getChildAt(1);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertTrue(spinner.isIndeterminate());
		assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) spinner.getLayoutParams()).gravity);

		UtilityPlugin.HideIndicator();
		// Hiding sets the spinner to GONE and leaves it in the layout.
		assertEquals(View.GONE, spinner.getVisibility());
	}
}
