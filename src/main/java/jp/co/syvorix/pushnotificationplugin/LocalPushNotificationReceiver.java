/*
 * Shows a scheduled local notification when its alarm fires and marks it as received. It reads the
 * id, title and message that the plugin put in the alarm's intent. It then builds a notification
 * on the manifest-configured channel that opens the app's launch activity when tapped, and posts
 * it under that id. Finally it sets the stored time entry to 0, so the plugin's queries treat the
 * id as received.
 */
package jp.co.syvorix.pushnotificationplugin;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

/** 通知受信 **/
public class LocalPushNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive( Context context, Intent intent ) {
		 // 登録時に保存したIDを取り出す
		int registId = intent.getIntExtra( "REGIST_ID", 0 ); 
		// If the REGIST_ID extra is absent, registId falls back to 0.
		String title = intent.getStringExtra( "TITLE" );
		String message = intent.getStringExtra( "MESSAGE" );

		// 保留中のインテントを生成（タスクを起動）
	    Intent start_intent = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
	    // Every notification uses request code 0 and the same launch intent, so all share one
	    // PendingIntent, and tapping any of them starts the launcher activity.
	    PendingIntent pendingIntent = 
	    		PendingIntent.getActivity(
	    				context,
	     	            0,  // リクエストコード：任意
		                start_intent,
		                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

		 // 通知のインスタンス作成
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context,
				LocalPushNotificationPlugin.GetChannelId( context )
		).setSmallIcon(
				context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName())
		).setContentTitle( title
		).setContentText( message 
		).setTicker(message 
		).setAutoCancel( true
		);
		// インテントをセット
		builder.setContentIntent( pendingIntent );

		// 通知を発行
		NotificationManager manager =
				(NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );

		// The id is the notification id, so a later alarm with the same id replaces the one on
		// screen.
		manager.notify(
				registId,
				builder.build()
		);

		// 受信済みとして登録時刻を0にする
		{
	        // Opens the same file as LocalPushNotificationPlugin.getPref, by that class's simple
	        // name, since this runs without the Unity activity.
	        SharedPreferences pref = context.getSharedPreferences( LocalPushNotificationPlugin.class.getSimpleName(), Context.MODE_MULTI_PROCESS );
	        String timekey = LocalPushNotificationPlugin.getTimePrefKey( registId );
	    	// Only an existing entry is set to 0, so an id with no stored entry is not recreated
	    	// as received.
	    	if( pref.contains(timekey) ){
		        SharedPreferences.Editor edit = pref.edit();
		        edit.putLong( timekey, 0 );
		        edit.commit();
	    	}
		}
		
	}
}
