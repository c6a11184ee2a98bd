/*
 * Gives the Unity game device readings and simple UI: battery level and charge status, memory
 * sizes in kilobytes, music volume, an OK dialog and a busy spinner. Battery values are not
 * queried on demand. A broadcast receiver caches them in static fields, so GetBatteryLevel and
 * GetBatteryChargeStatus return 0 and BATTERY_STATUS_UNKNOWN until RegistBatteryReceiver has run
 * and a battery broadcast has arrived. Dialog and spinner work is posted to the activity's UI
 * thread.
 */
package jp.co.syvorix.utilityplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Debug;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

public class UtilityPlugin {

	private static Activity getActivity() {
		return UnityPlayer.currentActivity;
	}
	
	/**
	 * バッテリーレベルを取得する
	 *
	 * @return 0.0 ～ 1.0 の値を返します
	 */
	public static float GetBatteryLevel() {
		return _batteryLevel;
	}
	private static float _batteryLevel = 0;
	/**
	 * 充電ステータスを取得する
	 *
	 * @return BatteryManager.BATTERY_STATUS_ の値のいずれかを返します
	 */
	public static int GetBatteryChargeStatus() {
		return _batteryChargeStatus;
	}
	private static int _batteryChargeStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;

	/**
	 * 全体のメモリサイズを取得する
	 * @return Kbyte
	 */
	public static int GetTotalMemory() {
		// Byte counts are divided by 1024 before the int cast, so every memory result is in whole
		// kilobytes.
		return (int)( Runtime.getRuntime().totalMemory() / 1024 );
	}
	/**
	 * 空き容量
	 * @return Kbyte
	 */
	public static int GetFreeMemory() {
		return (int)( Runtime.getRuntime().freeMemory() / 1024 );
	}
	/**
	 * 使用しているメモリサイズ
	 * @return Kbyte
	 */
	public static int GetUsedMemory() {
		// Native heap allocated plus Java heap in use, e.g. 30000 KB native plus 49152 KB Java
		// gives 79152 KB.
		return GetUsedNativeMemory() + GetUsedDalvikMemory();
	}
	/**
	 * 使用しているネイティブヒープのメモリサイズ
	 * @return Kbyte
	 */
	public static int GetUsedNativeMemory() {
		return (int)( Debug.getNativeHeapAllocatedSize() / 1024 );
	}
	/**
	 * 使用しているヒープのメモリサイズ
	 * @return Kbyte
	 */
	public static int GetUsedDalvikMemory() {
		// Java heap in use is total minus free, e.g. 65536 KB total with 16384 KB free gives 49152
		// KB.
		return (int)( ( Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() ) / 1024 );
	}
	/**
	 * 上限管理
	 * @return Kbyte
	 */
	public static int GetMaxMemory() {
		return (int)( Runtime.getRuntime().maxMemory() / 1024 );
	}
	
	// ミュージックのボリューム
	public static float GetMusicVolume(){
	    AudioManager audioManager = (AudioManager)getActivity().getSystemService( Context.AUDIO_SERVICE );
	    int current = audioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
	    int max = audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
	    // Current step over max step, e.g. 7 of 15 gives about 0.467; the float cast keeps this
	    // from being integer division to 0.
	    return (float)current / max;
	}
	
	// ダイアログ表示
	static public void ShowOkDialog( final String gameObjectName, final String message, final String label ) {
		final Activity activity = getActivity();
		activity.runOnUiThread( 
			new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder( activity );
					builder.setMessage(message);
					builder.setPositiveButton(
						label,
						new AlertDialog.OnClickListener() {
							public void onClick( DialogInterface dialog, int which ) {
								// Tapping the button sends the string "true" to the CallbackDialog
								// method of the named GameObject.
								UnityPlayer.UnitySendMessage( gameObjectName, "CallbackDialog", "true" );
							}
						}
					);
					builder.create().show();
				}
			}
		);
	}
	
	// 処理中です表示
	private static ProgressBar _indicator;
	static public void ShowIndicator(){
		final Activity activity = getActivity();
		activity.runOnUiThread( new Runnable(){
			public void run(){
				// The spinner is built and added to the content view, centered, only once, then
				// reused; both show and hide touch _indicator only on the UI thread.
				if (_indicator == null) {
					_indicator = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
					activity.addContentView(_indicator, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
				}
				_indicator.setVisibility(View.VISIBLE);
			}
		});
	}
	static public void HideIndicator(){
		getActivity().runOnUiThread(  new Runnable(){
			public void run(){
				// Hiding before any show does nothing.
				if( _indicator != null){
					_indicator.setVisibility(View.GONE);
				}
			}
		});
	}
	
	static public void RegistBatteryReceiver(){
		Activity activity = getActivity();
		IntentFilter filter = new IntentFilter();
		filter.addAction( Intent.ACTION_BATTERY_CHANGED );
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state
		// at once and the cached values fill in without waiting for a change.
		activity.registerReceiver( mBatteryBroadcastReceiver, filter );
	}
	static public void UnregistBatteryReceiver(){
		Activity activity = getActivity();
		// Must follow RegistBatteryReceiver on the same activity; unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered.
		activity.unregisterReceiver( mBatteryBroadcastReceiver );
	}

	/**
	 * バッテリー スキャン ブロードキャスト レシーバ
	 */
	private static BroadcastReceiver mBatteryBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive( Context context, Intent intent ) {
			if ( intent.getAction().equals( Intent.ACTION_BATTERY_CHANGED ) ) {

				int level = intent.getIntExtra( BatteryManager.EXTRA_LEVEL, 0 );
				int scale = intent.getIntExtra( BatteryManager.EXTRA_SCALE, 0 );
				int status = intent.getIntExtra( BatteryManager.EXTRA_STATUS, 0 );

				// Level over scale gives a 0.0–1.0 fraction, e.g. 45 of 100 gives 0.45.
				_batteryLevel = (float)level / scale;

				// 充電ステータスを更新
				_batteryChargeStatus = status;
			}
		}
	};

	//============================================================
	
}
