/*
 * Reports and requests the Android camera permission for Unity, returning a numeric state the game
 * can switch on. shouldShowRequestPermissionRationale is false both before the first request and
 * after a permanent denial. So this class keeps a boolean in its own preferences file recording
 * that a request has happened: checkedPreferences sets it, and getCameraAuthorizationState reads
 * it to tell those two cases apart.
 */
package jp.co.syvorix.qrcodeplugin;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class CameraPermissionManager {

    private static final String _CHECKED_PREF_KEY
        = "CAMERA_PERMISSION_CHECKED_PREF_KEY";

    // カメラの権限状態を取得
    // 0:許可されています
    // 1:拒否され、もう一度聞くことはできません
    // 2:まだ聞いていない、またはもう一度聞くことができます
    public static int getCameraAuthorizationState(){
    	if( _isAuthorizedCameraPermission( Manifest.permission.CAMERA ) ){
    		return 0;
    	} else {
            // Worked cases: never asked gives flag false, so 2; denied once gives rationale true,
            // so 2; denied with don't-ask-again gives flag true and rationale false, so 1.
            boolean is_checked = _getPreferences().getBoolean(_CHECKED_PREF_KEY, false );
            if( is_checked == false ){
            	return 2;
            }
    		return UnityPlayer.currentActivity.shouldShowRequestPermissionRationale( Manifest.permission.CAMERA ) == false ? 1 : 2;
    	}
    }
    
    // カメラの権限状態をリクエスト
    // 承認/拒否の結果はコールバックが返ってきます。
    public static void requestCameraPermission(){
    	// Requests only when not granted, so below API 23 requestPermissions, which those versions
    	// lack, is never reached; request code 0 identifies the answer in the activity's
    	// permission callback.
    	if( _isAuthorizedCameraPermission( Manifest.permission.CAMERA ) == false ){
            UnityPlayer.currentActivity.requestPermissions(
                new String[]{ Manifest.permission.CAMERA },
                0 );
    	}
    }
    
    // 権限要求をしたことの記録
    public static void checkedPreferences() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Android 6.0未満は権限振り分けが無いため、チェックなし
            return;
        }

        SharedPreferences prefs = _getPreferences();
        boolean is_checked = prefs.getBoolean(_CHECKED_PREF_KEY, false);
        // The flag is written once; later calls read true and return.
        if (is_checked) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(_CHECKED_PREF_KEY, true);
        editor.commit();
    }
    
    // カメラの権限許可結果を取得
    // 許可されていればtrue
    private static boolean _isAuthorizedCameraPermission( String permission ) {
        // Android 5以下なら許可されているものとして扱う
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 permissions are granted at install time, so this reports granted.
            return true;
        }
        return UnityPlayer.currentActivity.getApplicationContext().checkCallingOrSelfPermission( permission ) == PackageManager.PERMISSION_GRANTED;
    }

    private static SharedPreferences _getPreferences() {
        return UnityPlayer.currentActivity.getApplicationContext().getSharedPreferences( CameraPermissionManager.class.getSimpleName(), Context.MODE_PRIVATE);
    }
}
