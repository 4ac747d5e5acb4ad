/*
 * A notification builder that, on API 26 and later, creates its channel with low importance the
 * first time that id is seen, and otherwise works as NotificationCompat.Builder. attach adds a
 * delete intent that sends ACTION_CLOSE back to the given service.
 */
package in.jalnerex.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.norsanor.player.free.download.R;

/**
 * NotificationCompat.Builder that makes sure its channel exists: from API 26 a notification
 * posted to a channel that was never created is not shown.
 */
public class NotificationBuilder extends NotificationCompat.Builder {

	public NotificationBuilder(Context context, String channelId) {
		super(context, channelId);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// An existing channel is left as it is, so its name and importance, including any
			// change the user made, stay.
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Low importance: the playback notification never makes a sound.
			if (nm.getNotificationChannel(channelId) == null)
				nm.createNotificationChannel(new NotificationChannel(channelId, context.getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	/**
	 * Ties the notification to the service: clearing it sends the service ACTION_CLOSE, as the
	 * close action does.
	 */
	public void attach(Service service) {
		// The intent targets service.getClass(), so a subclass receives the action itself;
		// FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
		setDeleteIntent(PendingIntent.getService(service, 0, new Intent(service, service.getClass()).setAction("ACTION_CLOSE"), PendingIntent.FLAG_UPDATE_CURRENT));
	}
}
