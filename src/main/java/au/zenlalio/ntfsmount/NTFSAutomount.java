/*
 * Handles any broadcast it receives by only logging a fixed error-level message; the context and
 * intent are not read.
 */
package au.zenlalio.ntfsmount;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NTFSAutomount extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("NTFS", "GotIntent");
	}

}
