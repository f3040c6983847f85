package notification;

import android.app.NotificationManager;
import android.content.Context;

import app.util.AppUtils;

/**
 * Creates the app's notification channels at start-up, one per AppUtils.NotificationChannelType.
 * A channel keeps the importance it is first created with, so each type gets the importance its
 * own notifications ask for.
 */
public class NotificationChannels {

    public static void createChannels(Context context) {
        for (AppUtils.NotificationChannelType type : AppUtils.NotificationChannelType.values()) {
            AppUtils.createNotificationChannel(context, type.channelId, type.channelName,
                    type.channelDescription, importanceOf(type));
        }
    }

    static int importanceOf(AppUtils.NotificationChannelType type) {
        switch (type) {
            case PAYMENT_NOTIFICATION:
            case APPOINTMENT:
            case REWARD:
            case PROMOTION:
            case RECEPTION:
                return NotificationManager.IMPORTANCE_MAX;
            case SMS_SCHEDULED:
            case DOWNLOAD:
                return NotificationManager.IMPORTANCE_LOW;
            case FOLLOWUP:
            case SUMMARY:
                return NotificationManager.IMPORTANCE_HIGH;
            case SYNC_DETAILS:
            case FIRESTORE_SYNC_COMPLETED:
                return NotificationManager.IMPORTANCE_DEFAULT;
            default:
                return NotificationManager.IMPORTANCE_DEFAULT;
        }
    }
}
