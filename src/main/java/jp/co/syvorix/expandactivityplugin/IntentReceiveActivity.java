/*
 * A short-lived activity that copies a VIEW intent's URI into the static urlSchemeString. After a
 * 10 ms delay it starts ExpandUnityPlayerNativeActivity and finishes itself, and that activity
 * reads and clears the string in onResume. The static _activity field passes the launching
 * instance from onCreate to the handler.
 */
package jp.co.syvorix.expandactivityplugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

// Only for receiving Intent (URL scheme)
public class IntentReceiveActivity extends Activity
{
	/**
	 * Empty means no URL is pending. The value is only ever overwritten, so a launch without a URI
	 * keeps any earlier unread value.
	 */
	public static String urlSchemeString = "";

	private static Activity _activity = null;

	// Delay(10ms) before switch to Unity Activity
	private static Handler _targetActivityHandler = new Handler()
	{
		@Override
		public void handleMessage( Message msg )
		{
			if( _activity != null )
			{
				Intent intent = new Intent(_activity.getApplication(), ExpandUnityPlayerNativeActivity.class);
				_activity.startActivity(intent);
				_activity.finish();
				// The field is reset to null, so a second queued message does nothing.
				_activity = null;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction()))
		{
			// The URL scheme comes in through intent.getData()
			Uri uri = intent.getData();
			if(uri != null)
			{
				urlSchemeString =uri.toString();
			}
		}
		
		_activity = this;
		_targetActivityHandler.sendEmptyMessageDelayed( 0, 10 );
	}

	@Override
	public void onBackPressed() {
		// Block the Back key.
	}
}
