/*
 * Receives Firebase Cloud Messaging data messages and turns each one into a device notification.
 * onMessageReceived drops every message while AppUtils.googleDriveAuthorized is false. Otherwise
 * it reads the topic and the keys for that topic into a Bundle and calls showNotification; payment
 * and appointment messages also start an asynchronous Firestore sync. showNotification chooses a
 * channel from the topic and builds a base notification with the app logo. It then picks one of
 * four shapes by topic and AppUtils.loggedIn: payment history, calendar, promotional with
 * downloaded images and action buttons, or a plain one that opens SplashActivity.
 */
package in.lanbemex.android.firebase;

import android.accounts.NetworkErrorException;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import androidx.core.content.ContextCompat;
import androidx.appcompat.content.res.AppCompatResources;

import app.util.AppUtils;

import in.lanbemex.android.CalendarActivity;
import in.lanbemex.android.OnlinePaymentHistoryActivity;
import in.lanbemex.android.R;
import in.lanbemex.android.SplashActivity;

import java.util.Map;
import java.util.Random;

public class LanbeMexFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = LanbeMexFirebaseMessagingService.class.getSimpleName();

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // While the flag is false the message is dropped before its payload is read, so neither a
        // notification nor a sync happens.
        if (!AppUtils.googleDriveAuthorized) {
            return;
        }

        // Each branch below reassigns these from the data map, where a missing key gives null.
        String topic = "";
        String title = "";
        String message = "";

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            Map<String, String> data = remoteMessage.getData();

             // A missing topic key gives null. equalsIgnoreCase(null) is false for every check, so
             // such a message takes the final branch.
             topic = data.get("topic");

             // Matching ignores case, so a topic of "payment" selects the PAYMENT branch.
             if (NotificationTopics.TopicType.DEFAULT.name().equalsIgnoreCase(topic)) {
                 title = data.get("title");
                 message = data.get("message");
                 String iconUrl = data.get("iconUrl");

                 Bundle bundle = new Bundle();
                 bundle.putString("iconUrl", iconUrl);

                 showNotification(title, message, topic, bundle);
             } else if (NotificationTopics.TopicType.PAYMENT.name().equalsIgnoreCase(topic)) {
                 title = data.get("title");
                 message = data.get("message");

                 String patientId = data.get("patientId");
                 String patientPaymentId = data.get("patientPaymentId");

                 Bundle bundle = new Bundle();
                 bundle.putString("patientId", patientId);
                 bundle.putString("patientPaymentId", patientPaymentId);

                 showNotification(title, message, topic, bundle);

                 // The sync starts after the notification is posted and is not awaited here.
                 SyncFirestoreJobService.runSyncAsync(getApplicationContext());
             } else if (NotificationTopics.TopicType.APPOINTMENT.name().equalsIgnoreCase(topic)) {

                 title = data.get("title");
                 message = data.get("message");

                 String eventId = data.get("eventId");
                 String patientUId = data.get("patientUId");

                 Bundle bundle = new Bundle();
                 bundle.putString("eventId", eventId);
                 bundle.putString("patientUId", patientUId);

                 showNotification(title, message, topic, bundle);

                 SyncFirestoreJobService.runSyncAsync(getApplicationContext());
             }  else {

                 title = data.get("title");
                 message = data.get("message");
                 String iconUrl = data.get("iconUrl");
                 String imageUrl = data.get("imageUrl");
                 String action1 = data.get("action1");
                 String action2 = data.get("action2");

                 Bundle bundle = new Bundle();
                 bundle.putString("imageUrl", imageUrl);
                 bundle.putString("action1", action1);
                 bundle.putString("action2", action2);
                 bundle.putString("iconUrl", iconUrl);

                 showNotification(title, message, topic, bundle);
             }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    /**
     * Called when a new FCM registration token is issued.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Hook for sending the registration token to a server; the token is not sent anywhere yet.
     *
     * @param token The new token.
     */
    public final void sendRegistrationToServer(String token) {
        // TODO: Implement this method to send token to your app server.
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param title FCM message title received.
     * @param message FCM message body received.
     */
    public final void showNotification(String title, String message, String topic, Bundle bundle) {
        // Stays DEFAULT when no case below matches. In that case, and on versions before O, this
        // method creates no channel.
        AppUtils.NotificationChannelType channelType = AppUtils.NotificationChannelType.DEFAULT;

        // Notification channels exist only on Android O and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (NotificationTopics.TopicType.DEFAULT.name().equalsIgnoreCase(topic)) {
                AppUtils.createNotificationChannel(getApplicationContext(), channelType.channelId, channelType.channelName, channelType.channelDescription, NotificationManager.IMPORTANCE_DEFAULT);
            } else if (NotificationTopics.TopicType.PAYMENT.name().equalsIgnoreCase(topic)) {
                channelType = AppUtils.NotificationChannelType.PAYMENT_NOTIFICATION;
                AppUtils.createNotificationChannel(getApplicationContext(), channelType.channelId, channelType.channelName, channelType.channelDescription, NotificationManager.IMPORTANCE_MAX);
            } else if (NotificationTopics.TopicType.REWARD.name().equalsIgnoreCase(topic)) {
                channelType = AppUtils.NotificationChannelType.REWARD;
                AppUtils.createNotificationChannel(getApplicationContext(), channelType.channelId, channelType.channelName, channelType.channelDescription, NotificationManager.IMPORTANCE_MAX);
            } else if (NotificationTopics.TopicType.APPOINTMENT.name().equalsIgnoreCase(topic)) {
                channelType = AppUtils.NotificationChannelType.APPOINTMENT;
                AppUtils.createNotificationChannel(getApplicationContext(), channelType.channelId, channelType.channelName, channelType.channelDescription, NotificationManager.IMPORTANCE_MAX);
            } else if (NotificationTopics.TopicType.RECEPTION.name().equalsIgnoreCase(topic)) {
                channelType = AppUtils.NotificationChannelType.RECEPTION;
                AppUtils.createNotificationChannel(getApplicationContext(), channelType.channelId, channelType.channelName, channelType.channelDescription, NotificationManager.IMPORTANCE_MAX);
            } else if (NotificationTopics.getPromoTopicNames().contains(topic)) {
                channelType = AppUtils.NotificationChannelType.PROMOTION;
                AppUtils.createNotificationChannel(getApplicationContext(), channelType.channelId, channelType.channelName, channelType.channelDescription, NotificationManager.IMPORTANCE_MAX);
            }
        }

        // setLargeIcon needs a Bitmap, so the logo drawable is drawn onto a canvas at its
        // intrinsic size. This bitmap stays the large icon unless a downloaded image replaces it.
        Drawable drawableNotificationIcon = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_logo_blue);
        Bitmap bmpNotificationIcon = Bitmap.createBitmap(drawableNotificationIcon.getIntrinsicWidth(), drawableNotificationIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasNotificationIcon = new Canvas(bmpNotificationIcon);
        drawableNotificationIcon.setBounds(0, 0, canvasNotificationIcon.getWidth(), canvasNotificationIcon.getHeight());
        drawableNotificationIcon.draw(canvasNotificationIcon);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // A priority of 1 is NotificationCompat.PRIORITY_HIGH, which applies before Android O;
        // from O on, the channel's importance governs instead.
        NotificationCompat.Builder notificationBuilder =
             new NotificationCompat.Builder(this, channelType.channelId)
                .setSmallIcon(R.drawable.ic_zip_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setLargeIcon(bmpNotificationIcon)
                .setSound(soundUri)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark))
                .setPriority(1);

        // Also used as the request code of the payment PendingIntent and as the NOTIFICATION_ID
        // extra of the promotional and plain intents.
        int notificationId = new Random().nextInt();
        NotificationTopics.TopicType topicTypePayment = NotificationTopics.TopicType.PAYMENT;

        TaskStackBuilder stackBuilder = null;
        Intent intent = null;
        PendingIntent resultPendingIntent = null;

        // Payment history opens only for a logged-in user. A PAYMENT message while logged out
        // falls through to the final else and opens SplashActivity.
        if (AppUtils.loggedIn && topicTypePayment.name().equalsIgnoreCase(topic)) {
            intent = new Intent(this, OnlinePaymentHistoryActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The topic joins the Bundle built in onMessageReceived, so the activity receives
            // patientId, patientPaymentId and topic as extras.
            bundle.putString("topic", topic);

            intent.putExtras(bundle);

            stackBuilder = TaskStackBuilder.create(getApplicationContext());
            // addNextIntentWithParentStack also adds the parent activities declared for the
            // target, so Back leads into the app rather than out of it.
            stackBuilder.addNextIntentWithParentStack(intent);

            // FLAG_IMMUTABLE exists only from API 23, so older versions pass FLAG_UPDATE_CURRENT
            // alone; the same split repeats for every PendingIntent below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The notification id is the request code, so each payment notification keeps its
                // own PendingIntent and extras.
                resultPendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, intent.getExtras());
            } else {
                resultPendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT, intent.getExtras());
            }

            notificationBuilder.setContentIntent(resultPendingIntent);
            // Payment notifications share one group key, so the system can bundle them together.
            notificationBuilder.setGroup(topicTypePayment.name());

            NotificationCompat.BigTextStyle bigText =
                new NotificationCompat.BigTextStyle()
                    .bigText(message)
                    .setBigContentTitle("New Payment Received");

            notificationBuilder.setStyle(bigText);
        } else if (AppUtils.loggedIn && NotificationTopics.TopicType.APPOINTMENT.name().equalsIgnoreCase(topic)) {
            // Logged-in APPOINTMENT messages open CalendarActivity with eventId, patientUId and
            // topic as extras.
            intent = new Intent(this, CalendarActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            bundle.putString("topic", topic);

            intent.putExtras(bundle);

            stackBuilder = TaskStackBuilder.create(getApplicationContext());
            stackBuilder.addNextIntentWithParentStack(intent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // This branch uses request code 0, not the random id that the payment branch uses.
                resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, intent.getExtras());
            } else {
                resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT, intent.getExtras());
            }

            notificationBuilder.setContentIntent(resultPendingIntent);
            notificationBuilder.setGroup(NotificationTopics.TopicType.APPOINTMENT.name());

            NotificationCompat.BigTextStyle bigText =
                new NotificationCompat.BigTextStyle()
                    .bigText(message)
                    .setBigContentTitle("New Appointment Scheduled");

            notificationBuilder.setStyle(bigText);
        } else {
            // Promotional shape for logged-in users on a promo topic or REWARD. The Bundle keys
            // read here are filled only by the final branch of onMessageReceived.
            if (AppUtils.loggedIn &&
                (NotificationTopics.getPromoTopicNames().contains(topic) ||
                    NotificationTopics.TopicType.REWARD.name().equalsIgnoreCase(topic))) {
                String sIconUrl = bundle.getString("iconUrl");
                String sImageUrl = bundle.getString("imageUrl");
                String sAction1 = bundle.getString("action1");
                String sAction2 = bundle.getString("action2");

                // These stay empty unless the matching action string splits into exactly a label
                // and a link.
                String action1Label = "", action1Link = "";
                String action2Label = "", action2Link = "";

                notificationBuilder.setGroup(NotificationTopics.TopicType.PROMOTION.name());

                Bitmap promoIcon = null;

                Log.d(TAG, "sendNotification: iconUrl: " + sIconUrl);

                // execute() blocks until the download ends; FirebaseMessagingService calls
                // onMessageReceived off the main thread. A failed request is only logged, and the
                // logo bitmap stays as the large icon.
                if (null != sIconUrl && sIconUrl.length() > 0) {
                    Response response = null;
                    try {
                        OkHttpClient okHttpClient = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(sIconUrl)
                                .get()
                                .build();

                        // The response is closed in the finally block below.
                        response = okHttpClient.newCall(request).execute();

                        if (null == response.body()) {
                            throw new NetworkErrorException("Body is null");
                        }

                        promoIcon = BitmapFactory.decodeStream(response.body().byteStream());
                        notificationBuilder.setLargeIcon(promoIcon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (null != response) {
                            response.close();
                        }
                    }
                }

                // With an image, the expanded view shows it as a big picture, and
                // bigLargeIcon(null) hides the large icon there. The collapsed view uses the image
                // as its large icon, replacing any downloaded icon. A failed image request, like
                // an absent image URL, falls back to a BigTextStyle of the message.
                if (null != sImageUrl && sImageUrl.length() > 0) {
                    Response response = null;
                    try {
                        OkHttpClient okHttpClient = new OkHttpClient();
                            Request request = new Request.Builder()
                                .url(sImageUrl)
                                .get()
                                .build();

                        response = okHttpClient.newCall(request).execute();

                        if (null == response.body()) {
                            throw new NetworkErrorException("Body is null");
                        }

                        Bitmap bmpPromoImage = BitmapFactory.decodeStream(response.body().byteStream());

                        NotificationCompat.BigPictureStyle bigPicture = null;
                        bigPicture = new NotificationCompat.BigPictureStyle()
                            .bigPicture(bmpPromoImage)
                            .bigLargeIcon(null)
                            .setBigContentTitle(title);

                        notificationBuilder.setStyle(bigPicture);
                        notificationBuilder.setLargeIcon(bmpPromoImage);
                    } catch (Exception e) {
                        e.printStackTrace();

                        NotificationCompat.BigTextStyle bigText =
                            new NotificationCompat.BigTextStyle()
                                .bigText(message);

                        notificationBuilder.setStyle(bigText);
                    } finally {
                        if (null != response) {
                            response.close();
                        }
                    }
                } else {
                    NotificationCompat.BigTextStyle bigText =
                        new NotificationCompat.BigTextStyle()
                            .bigText(message);

                    notificationBuilder.setStyle(bigText);
                }

                // An action string holds a label before a comma and a link after it, so "Rate,xyz"
                // gives the label Rate and the link xyz. A string with no comma, or with a second
                // comma, splits into a part count other than two and adds no button.
                if (null != sAction1 && sAction1.length() > 0) {
                    if (sAction1.contains(",")) {
                        String[] parts = sAction1.split(",");

                        if (parts.length == 2) {
                            action1Label = parts[0];
                            action1Link = parts[1];

                            if (action1Label.equals("Update App")) {
                                try {
                                    String action1Suffix = action1Link.substring(action1Link.length() - 3);
                                    int action1int = Integer.parseInt(action1Suffix);

                                    if (119 == action1int) {
                                        // Already on this version: skip the notification
                                        return;
                                    } else {
                                        action1Link = "market://details?id=in.lanbemex.android";
                                    }
                                } catch (NumberFormatException nfe) {
                                }
                            }

                            // ACTION_VIEW lets the system choose an app for the link. This intent
                            // is also the tap target of the whole notification.
                            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action1Link));
                            myIntent.putExtra("NOTIFICATION_ID", notificationId);
                            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(getApplicationContext());
                            taskStackBuilder.addNextIntentWithParentStack(myIntent);
                            PendingIntent li;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                li = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, myIntent.getExtras());
                            } else {
                                li = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT, myIntent.getExtras());
                            }

                            notificationBuilder.addAction(R.drawable.ic_action_open, action1Label, li);
                            notificationBuilder.setContentIntent(li);
                        }
                    }
                }

                // The second action only adds a button; it does not change what tapping the
                // notification does.
                if (null != sAction2 && sAction2.length() > 0) {
                    if (sAction2.contains(",")) {
                        String[] parts = sAction2.split(",");

                        if (parts.length == 2) {
                            action2Label = parts[0];
                            action2Link = parts[1];

                            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action2Link));
                            myIntent.putExtra("NOTIFICATION_ID", notificationId);
                            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(getApplicationContext());
                            taskStackBuilder.addNextIntentWithParentStack(myIntent);
                            PendingIntent li;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                li = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, myIntent.getExtras());
                            } else {
                                li = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT, myIntent.getExtras());
                            }

                            notificationBuilder.addAction(R.drawable.ic_action_open, action2Label, li);
                        }
                    }
                }
            } else {
                // Plain shape for every remaining case, including any topic while the user is
                // logged out. It has an optional downloaded icon, BigTextStyle text, and a tap
                // that opens SplashActivity.
                String sIconUrl = bundle.getString("iconUrl");

                Bitmap promoIcon = null;

                Log.d(TAG, "sendNotification: iconUrl: " + sIconUrl);

                if (null != sIconUrl && sIconUrl.length() > 0) {
                    Response response = null;
                    try {
                        OkHttpClient okHttpClient = new OkHttpClient();
                        Request request = new Request.Builder()
                            .url(sIconUrl)
                            .get()
                            .build();

                        response = okHttpClient.newCall(request).execute();

                        if (null == response.body()) {
                            throw new NetworkErrorException("Body is null");
                        }

                        promoIcon = BitmapFactory.decodeStream(response.body().byteStream());
                    } catch (Exception e) {
                        e.printStackTrace();

                        NotificationCompat.BigTextStyle bigText =
                            new NotificationCompat.BigTextStyle()
                                .bigText(message);

                        notificationBuilder.setStyle(bigText);
                    } finally {
                        if (null != response) {
                            response.close();
                        }
                    }
                }

                // Falls back to the logo bitmap when the icon URL is absent, the download fails or
                // decoding yields no bitmap.
                notificationBuilder.setLargeIcon(null != promoIcon ? promoIcon : bmpNotificationIcon);

                NotificationCompat.BigTextStyle bigText =
                    new NotificationCompat.BigTextStyle()
                        .bigText(message);

                notificationBuilder.setStyle(bigText);

                // NOTIFICATION_ID passes the random id to the launched activity as an extra.
                Intent myIntent = new Intent(getApplicationContext(), SplashActivity.class);
                myIntent.putExtra("NOTIFICATION_ID", notificationId);
                TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(getApplicationContext());
                taskStackBuilder.addNextIntentWithParentStack(myIntent);
                PendingIntent li;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    li = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, myIntent.getExtras());
                } else {
                    li = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT, myIntent.getExtras());
                }

                notificationBuilder.setContentIntent(li);
            }
        }

        notificationBuilder.setAutoCancel(true);

        // NotificationManagerCompat posts through the platform manager; nothing appears if the
        // user has turned off notifications for the app.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // Each notification gets its own random id so earlier ones are not replaced.
        notificationManager.notify(notificationId,
                notificationBuilder.build());
    }
}
