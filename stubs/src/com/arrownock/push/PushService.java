// Stand-in for the Arrownock push SDK's PushService: a plain Service that connects to no push server.
package com.arrownock.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
