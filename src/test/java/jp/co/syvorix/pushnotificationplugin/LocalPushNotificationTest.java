/*
 * Checks local notifications scheduled through LocalPushNotificationPlugin's static calls:
 * registering an id sets an RTC_WAKEUP alarm whose immutable PendingIntent carries the id, title
 * and message to LocalPushNotificationReceiver; firing it posts the notification and moves the id
 * from the registered list to the received list; and a boot broadcast sets again the alarms of ids
 * still registered. Each test first launches the app, so the plug-in runs with the player activity
 * up, and then inspects alarms through the AlarmManager shadow and posted notifications through
 * NotificationManager.
 */
package jp.co.syvorix.pushnotificationplugin;

import static jp.co.syvorix.pushnotificationplugin.LocalPushNotificationPlugin.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valvirio.dqmonsterparadejpn.resources.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import jp.co.syvorix.UnityHost;
import jp.co.syvorix.expandactivityplugin.ExpandUnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalPushNotificationTest {
	/**
	 * Fixed trigger times in milliseconds, 600,000 ms apart, so each alarm can be told apart by
	 * its time.
	 */
	private static final long TIME_3 = 1_900_000_000_000L;
	private static final long TIME_7 = 1_900_000_600_000L;

	/**
	 * Set anew before each test by launch.
	 */
	private Context context;
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void launch() throws Exception {
		UnityHost.launch();
		context = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Finds the alarm whose saved intent carries the id in its "REGIST_ID" extra; returns null
	 * when none does, which is how a cancelled alarm is detected.
	 */
	private ScheduledAlarm alarmFor(int id) {
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("REGIST_ID", -1) == id) {
				return alarm;
			}
		}
		return null;
	}

	/**
	 * Sending the PendingIntent only queues the broadcast; idling the main looper runs the
	 * receiver so its effects can be checked.
	 */
	private void fire(ScheduledAlarm alarm) throws Exception {
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Turns a comma-separated id list into a set so the order of ids does not matter: "7,3" and
	 * "3,7" compare equal.
	 */
	private static HashSet<String> ids(String list) {
		return new HashSet<String>(Arrays.asList(list.split(",")));
	}

	@Test
	public void registeredNotificationSetsAnAlarmUntilUnregistered() {
		RegistLocalPushNotification(3, TIME_3, "Title 3", "Message 3");
		RegistLocalPushNotification(7, TIME_7, "Title 7", "Message 7");

		ScheduledAlarm alarm = alarmFor(3);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(TIME_3, alarm.triggerAtTime);
		assertTrue(alarm.operation.isImmutable());
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(LocalPushNotificationReceiver.class.getName(), intent.getComponent().getClassName());
		assertEquals("Title 3", intent.getStringExtra("TITLE"));
		assertEquals("Message 3", intent.getStringExtra("MESSAGE"));
		assertTrue(IsRegisteredLocalPushNotification(3));
		assertEquals(ids("3,7"), ids(GetRegisteredLocalPushNotificationIds()));

		UnregistLocalPushNotification(3);
		// Unregistering cancels only id 3's alarm; id 7's stays with its own time.
		assertNull(alarmFor(3));
		assertEquals(TIME_7, alarmFor(7).triggerAtTime);
		assertFalse(IsRegisteredLocalPushNotification(3));
		// With a single id left the list is just "7", with no comma.
		assertEquals("7", GetRegisteredLocalPushNotificationIds());
	}

	@Test
	public void firedAlarmPostsTheNotificationAndMarksItReceived() throws Exception {
		RegistLocalPushNotification(3, TIME_3, "Title 3", "Message 3");
		RegistLocalPushNotification(7, TIME_7, "Title 7", "Message 7");
		fire(alarmFor(3));

		// Only the alarm for id 3 has fired, so there is exactly one active notification, posted
		// under the id 3.
		Notification posted = notifications.getActiveNotifications()[0].getNotification();
		assertEquals(3, notifications.getActiveNotifications()[0].getId());
		assertEquals("Title 3", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Message 3", posted.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.notification_icon, posted.getSmallIcon().getResId());
		assertEquals("default_channel", posted.getChannelId());
		// Tapping the notification opens the player activity through an immutable PendingIntent.
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertTrue(posted.contentIntent.isImmutable());
		assertEquals(ExpandUnityPlayerNativeActivity.class.getName(), tap.getComponent().getClassName());

		// Firing moves id 3 from the registered list to the received list, leaving 7 registered.
		assertEquals("3", GetReceivedLocalPushNotificationIds());
		assertFalse(IsRegisteredLocalPushNotification(3));
		assertEquals("7", GetRegisteredLocalPushNotificationIds());

		// Clearing empties the received list to "" and leaves registered ids alone.
		ClearReceivedLocalPushNotification();
		assertEquals("", GetReceivedLocalPushNotificationIds());
		assertEquals("7", GetRegisteredLocalPushNotificationIds());
	}

	@Test
	public void alarmOfAnUnregisteredIdIsNotMarkedReceived() throws Exception {
		RegistLocalPushNotification(3, TIME_3, "Title 3", "Message 3");
		// The intent is kept before unregistering so it can be sent afterwards, like an alarm
		// arriving after its id was removed.
		Intent late = shadowOf(alarmFor(3).operation).getSavedIntent();
		UnregistLocalPushNotification(3);
		context.sendBroadcast(late);
		shadowOf(Looper.getMainLooper()).idle();

		// The notification is still posted, but the id is not marked received because it is no
		// longer registered.
		assertEquals(1, notifications.getActiveNotifications().length);
		assertEquals("", GetReceivedLocalPushNotificationIds());
		assertEquals("", GetRegisteredLocalPushNotificationIds());
	}

	@Test
	public void channelIsCreatedFromTheManifestsId() {
		CreateNotificationChannel();

		// The channel id comes from the manifest, and the channel is created under that same id.
		assertEquals("default_channel", GetChannelId(context));
		NotificationChannel channel = notifications.getNotificationChannel("default_channel");
		assertEquals("通知を送る", channel.getName().toString());
		assertEquals(Notification.VISIBILITY_PRIVATE, channel.getLockscreenVisibility());
	}

	@Test
	public void rebootSetsAgainTheAlarmsNotYetReceived() throws Exception {
		RegistLocalPushNotification(3, TIME_3, "Title 3", "Message 3");
		RegistLocalPushNotification(7, TIME_7, "Title 7", "Message 7");
		fire(alarmFor(3));
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Every remaining alarm is cancelled so that only what the receivers set afterwards is
		// counted.
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			alarmManager.cancel(alarm.operation);
		}

		// TIME_SET aimed at the reset receiver is expected to set no alarm, so the count stays at
		// 0.
		context.sendBroadcast(new Intent("android.intent.action.TIME_SET").setClass(context, LocalPushNotificationResetReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, alarms.getScheduledAlarms().size());

		// BOOT_COMPLETED reaches the receiver declared for it; id 3 was already received, so only
		// id 7 is set again, with its time and title.
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		List<ScheduledAlarm> set = alarms.getScheduledAlarms();
		assertEquals(1, set.size());
		assertEquals(TIME_7, set.get(0).triggerAtTime);
		assertEquals("Title 7", shadowOf(set.get(0).operation).getSavedIntent().getStringExtra("TITLE"));
	}
}
