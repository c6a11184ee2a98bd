/*
 * Schedules, lists and cancels local notifications for a Unity game on Android. AlarmManager fires
 * LocalPushNotificationReceiver at a wall-clock time, and a SharedPreferences file remembers each
 * notification. Each notification id has three preference entries: a time key holding the trigger
 * time, plus title and message keys. The time entry carries the state: non-zero means still
 * pending, 0 means the receiver has shown it, and no entry means never registered or already
 * removed. The Get…Ids and Clear methods scan these entries, and the reset receiver reads them to
 * re-arm alarms after boot or an app update.
 */
package jp.co.syvorix.pushnotificationplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class LocalPushNotificationPlugin {
	
	/**
	 * Methods that use this need the Unity player to have a current activity;
	 * ResetRegistLocalPushNotification and the receivers take a Context instead.
	 */
	private static Activity getActivity() {
		return UnityPlayer.currentActivity;
	}
	
	// 各種ユーティリティ.................................
	
	 // ローカルプッシュ通知データ保存用のSharedPreferences
    public static final String REGISTERED_LOCAL_NOTIFICATIONS_PREF = "registered_local_notif_";
    /**
     * The file is named after this class's simple name, and the receivers open the same name, so
     * they see what the plugin writes.
     */
    public static SharedPreferences getPref(){
    	return getActivity().getApplicationContext().getSharedPreferences( LocalPushNotificationPlugin.class.getSimpleName(), Context.MODE_MULTI_PROCESS );
    }
    /**
     * The time key is the prefix plus the id, e.g. id 42 gives registered_local_notif_42; the
     * scans rely on this being the only key form that begins with the prefix.
     */
    public static String getTimePrefKey( int notificationId ){
    	return REGISTERED_LOCAL_NOTIFICATIONS_PREF + notificationId;
    }
    /**
     * Title and message keys start with an underscore, so the prefix sits at index 1, not 0; the
     * scans therefore skip them, never call getLong on a string entry, and always find a plain id
     * after the prefix.
     */
    public static String getTitlePrefKey( int notificationId ){
    	return "_" + REGISTERED_LOCAL_NOTIFICATIONS_PREF + notificationId + "_TITLE";
    }
    public static String getMessagePrefKey( int notificationId ){
    	return "_" + REGISTERED_LOCAL_NOTIFICATIONS_PREF + notificationId + "_MESSAGE";
    }
	
	/**
	 * ローカルプッシュ通知のセット
	 * @param notificationId  通知ID（通知の区別をするための通し番号）
	 * @param unixtime        unixtime
	 * @param title           通知のタイトル
	 * @param message         通知の本文
	 */
    public static void RegistLocalPushNotification( int notificationId, long unixtime, String title, String message ){
    	
    	// AlarmManager reads unixtime as milliseconds since the epoch, on the wall clock, and
    	// wakes the device for it.
    	Context appContext = getActivity().getApplicationContext();
    	
    	// インテント生成
        Intent intent = new Intent( appContext, LocalPushNotificationReceiver.class );
        // IDをインテントに保存
        intent.putExtra( "REGIST_ID", notificationId );
        intent.putExtra( "TITLE", title );
        // The request code is notificationId, so each id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT swaps in these extras when an id is reused, and setting an alarm
        // with an equal PendingIntent replaces the earlier alarm rather than adding a second.
        intent.putExtra( "MESSAGE", message );

        // 保留中のインテント生成
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
        		appContext,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

        // 通知をセットするのは AlarmManager
        AlarmManager alarmManager = (AlarmManager)appContext.getSystemService( Context.ALARM_SERVICE );
        // 通知条件の登録
        alarmManager.set( AlarmManager.RTC_WAKEUP, unixtime, pendingIntent );

        // 各種情報をプリファレンスに追加
        {
	        // Re-registering an id overwrites all three entries, which also turns a received 0
	        // back into a pending time.
	        SharedPreferences.Editor edit = getPref().edit();
	        edit.putLong( getTimePrefKey(notificationId), unixtime );
	        edit.putString( getTitlePrefKey(notificationId), title );
	        edit.putString( getMessagePrefKey(notificationId), message );
	        // commit writes synchronously, so the entries are stored before this method returns.
	        edit.commit();
        }
        
    }
    
	/**
	 * ローカルプッシュ通知のセット（LocalPushNotificationResetReceiverからの呼び出し用）
	 * @param notificationId  通知ID（通知の区別をするための通し番号）
	 * @param unixtime        unixtime
	 * @param title           通知のタイトル
	 * @param message         通知の本文
	 */
    public static void ResetRegistLocalPushNotification( Context appContext, int notificationId, long unixtime, String title, String message ){
    	
    	// インテント生成
        Intent intent = new Intent( appContext, LocalPushNotificationReceiver.class );
        // IDをインテントに保存
        intent.putExtra( "REGIST_ID", notificationId );
        // Same alarm setup as RegistLocalPushNotification, but it uses the caller's Context and
        // writes no preferences, because the entries it re-arms from are already stored.
        intent.putExtra( "TITLE", title );
        intent.putExtra( "MESSAGE", message );

        // 保留中のインテント生成
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
        		appContext,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

        // 通知をセットするのは AlarmManager
        AlarmManager alarmManager = (AlarmManager)appContext.getSystemService( Context.ALARM_SERVICE );
        // 通知条件の登録
        alarmManager.set( AlarmManager.RTC_WAKEUP, unixtime, pendingIntent );
        
    }
    
    /**
     * ローカルプッシュ通知が登録されているかを返す
     * @param  notificationId  通知ID
     * @return bool            登録されていればtrue
     */
    public static boolean IsRegisteredLocalPushNotification( int notificationId ){
    	
    	// Returns true only for a pending id: no time key gives false, and a time of 0 (already
    	// shown) gives false.
    	SharedPreferences pref = getPref();
    	String timekey = getTimePrefKey(notificationId);
    	if( pref.contains(timekey) == false ){
    		return false;
    	}
    	// 登録時刻が0なら受信済み
    	return pref.getLong( timekey, 0 ) != 0;
    	
    }
    
    /**
     * 登録されているローカルプッシュ通知のIDを取得する
     * @return string          IDリストの文字列
     */
    public static String GetRegisteredLocalPushNotificationIds(){
    	
    	// Builds a comma-separated id list, e.g. pending ids 42 and 7 give "42,7" or "7,42" in
    	// whatever order getAll yields the keys; with none pending the result is empty.
    	String list_str = "";
    	SharedPreferences pref = getPref();
    	Map<String, ?> keylist = pref.getAll();

    	// 登録された全てのIDを連結する
    	for( String key : keylist.keySet() ){
    		// Only time keys begin with the prefix at index 0, and only non-zero (pending) ones
    		// are kept.
    		if( key.indexOf(REGISTERED_LOCAL_NOTIFICATIONS_PREF) == 0 &&
    			(pref.getLong( key, 0 ) != 0) ){
    			if( list_str != "" ){
    				list_str += ",";
    			}
    			// The text after the prefix is the id in decimal.
    			String id = key.substring(REGISTERED_LOCAL_NOTIFICATIONS_PREF.length());
    			list_str += id;
    		}
    	}

    	return list_str;
    	
    }
    
    /**
     * ローカルプッシュ通知の登録を解除
     * @param notificationId  通知ID（通知の区別をするための通し番号）
     */
    public static void UnregistLocalPushNotification( int notificationId ){
    	
    	Context appContext = getActivity().getApplicationContext();
    	
        // プッシュ通知の登録を解除
        Intent intent = new Intent( appContext, LocalPushNotificationReceiver.class );

        // The intent has no extras, but PendingIntent matching ignores extras and uses the
        // component plus the request code, so this refers to the one made at registration.
        // FLAG_CANCEL_CURRENT drops that one and returns a fresh, equal one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
        		appContext,
                notificationId,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE );

        // cancel removes any alarm whose intent matches this one; the PendingIntent itself is
        // cancelled afterwards.
        AlarmManager alarmManager = (AlarmManager)appContext.getSystemService( Context.ALARM_SERVICE );
        // AlarmManager の登録を解除
        alarmManager.cancel( pendingIntent );

        // 保留中のインテントを解除
        pendingIntent.cancel();

        // プリファレンスも削除
        SharedPreferences.Editor edit = getPref().edit();
        // All three entries go, so the id reads as never registered whether it was pending or
        // received; an unknown id simply has nothing to remove.
        edit.remove(getTimePrefKey(notificationId));
        edit.remove(getTitlePrefKey(notificationId));
        edit.remove(getMessagePrefKey(notificationId));
        edit.commit();
        
    }
    
    /**
     * 受信済ローカルプッシュ通知のIDを取得する
     * @return string          IDリストの文字列
     */
    public static String GetReceivedLocalPushNotificationIds(){
    	
    	// Same scan as GetRegisteredLocalPushNotificationIds, but it keeps time entries equal to
    	// 0, i.e. ids the receiver has already shown.
    	String list_str = "";
    	SharedPreferences pref = getPref();
    	Map<String, ?> keylist = pref.getAll();

    	// 受信した全てのIDを連結する
    	for( String key : keylist.keySet() ){
    		if( key.indexOf(REGISTERED_LOCAL_NOTIFICATIONS_PREF) == 0 &&
    			(pref.getLong( key, 0 ) == 0) ){
    			if( list_str != "" ){
    				list_str += ",";
    			}
    			String id = key.substring(REGISTERED_LOCAL_NOTIFICATIONS_PREF.length());
    			list_str += id;
    		}
    	}

    	return list_str;
    	
    }
    
    /**
     * 受信済ローカルプッシュ通知の登録を削除
     */
    public static void ClearReceivedLocalPushNotification(){
    	
    	SharedPreferences pref = getPref();
    	Map<String, ?> keylist = pref.getAll();

    	// プリファレンスを削除
    	SharedPreferences.Editor edit = pref.edit();
    	boolean is_edit = false;
    	
    	// 受信済みの全てのIDの情報を削除する
    	for( String key : keylist.keySet() ){
    		if( key.indexOf(REGISTERED_LOCAL_NOTIFICATIONS_PREF) == 0 &&
    			(pref.getLong( key, 0 ) == 0) ){
    			String id_str = key.substring(REGISTERED_LOCAL_NOTIFICATIONS_PREF.length());
    			// The id is parsed back to an int to rebuild the other keys, e.g.
    			// registered_local_notif_7 gives 7, then _registered_local_notif_7_TITLE and
    			// _registered_local_notif_7_MESSAGE.
    			int id = Integer.parseInt(id_str);
    	        edit.remove(getTimePrefKey(id));
    	        edit.remove(getTitlePrefKey(id));
    	        edit.remove(getMessagePrefKey(id));
    			is_edit = true;
    		}
    	}
    	
    	// Commits only when at least one entry was staged, so a scan that finds nothing writes
    	// nothing.
    	if( is_edit ){
    		edit.commit();
    	}
    	
    }
	
	// Androidに必要なステータスバーの通知周り.................................
	
	// チャンネルID
    public static String GetChannelId( Context context ){
    	
    	// Reads the channel id from the app's manifest meta-data under the Firebase default
    	// channel key. Channel creation and the receiver both use it, so notifications land on the
    	// channel created here; any lookup failure is logged and yields an empty string.
    	ApplicationInfo applicationInfo;
    	try{
	        PackageManager packageManager = context.getPackageManager();
	    	applicationInfo = packageManager.getApplicationInfo(
	    			context.getPackageName(), PackageManager.GET_META_DATA );
    	}catch( Exception e ){
    		Log.e( "PushNotificationPlugin", "@@@" + e.toString() );
    		return "";
    	}
    	return applicationInfo.metaData.getString("com.google.firebase.messaging.default_notification_channel_id", "");
    	
    }

    // 通知を表示するためのチャンネル作成
    public static void CreateNotificationChannel(){

    	// Android 8.0未満は不要
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ){
    		// Channels exist only from API 26; on older versions NotificationCompat ignores the
    		// channel id.
    		return;
    	}
    	
    	Context appContext = getActivity().getApplicationContext();
    	
        NotificationManager manager = (NotificationManager)appContext.getSystemService( Context.NOTIFICATION_SERVICE );

        // Creating a channel whose id already exists updates it rather than adding a second, so
        // this can run on every launch.
        String channelId = GetChannelId(appContext);
        // Android 8.0
        NotificationChannel channel = new NotificationChannel( channelId, "通知を送る", NotificationManager.IMPORTANCE_DEFAULT );
        // ロック画面では通知の内容を隠す
        channel.setLockscreenVisibility( Notification.VISIBILITY_PRIVATE );

        manager.createNotificationChannel( channel );
        
    }

    public static class PrefSet {
    	public String message;
    	public String title;
    	public long unixtime;
    }
	
	//=========================================================================================
	
}
