/*
 * Re-arms pending local notifications when the device finishes booting or this app is replaced,
 * since AlarmManager alarms do not survive a reboot. It scans the plugin's preferences for time
 * keys and skips ids whose time is 0 (already shown). Each remaining id's time, title and message
 * go to LocalPushNotificationPlugin.ResetRegistLocalPushNotification with the broadcast's context.
 */
package jp.co.syvorix.pushnotificationplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Map;

public class LocalPushNotificationResetReceiver extends BroadcastReceiver {

	@Override
	public void onReceive( Context context, Intent intent ) {
		
		String action = intent.getAction();
		if( Intent.ACTION_BOOT_COMPLETED.equals(action) ||
			Intent.ACTION_MY_PACKAGE_REPLACED.equals(action) ){
			
			SharedPreferences pref = context.getSharedPreferences( LocalPushNotificationPlugin.class.getSimpleName(), Context.MODE_PRIVATE );
			Map<String, ?> keylist = pref.getAll();

			for( String key : keylist.keySet() ){
				// Title and message keys start with an underscore, so only time keys pass this
				// check.
				if( key.indexOf(LocalPushNotificationPlugin.REGISTERED_LOCAL_NOTIFICATIONS_PREF) == 0 ){
					String notif_id_str = key.substring(LocalPushNotificationPlugin.REGISTERED_LOCAL_NOTIFICATIONS_PREF.length());
					int notif_id = Integer.parseInt( notif_id_str );
					// A time already in the past is passed on unchanged; AlarmManager fires such
					// an alarm right away.
					long unixtime = pref.getLong( LocalPushNotificationPlugin.getTimePrefKey(notif_id), 0 );
					if( unixtime == 0 ){
						// 通知済みなので登録しない
						continue;
					}
					String title = pref.getString( LocalPushNotificationPlugin.getTitlePrefKey(notif_id), "" );
					String message = pref.getString( LocalPushNotificationPlugin.getMessagePrefKey(notif_id), "" );
					LocalPushNotificationPlugin.ResetRegistLocalPushNotification( context, notif_id, unixtime, title, message );
				}
			}
			
		}
	}
}
