/*
 * Holds the topic names that incoming messages are matched against, plus helpers that subscribe
 * this device to Firebase Cloud Messaging topics. Topic strings are enum constant names, sometimes
 * prefixed with the signed-in user's uid. subscribeToInAppTopics blocks on each subscription task,
 * so subscribeInAppTopicsAsync runs it on a background executor. The single-topic helpers return
 * at once and only log the outcome when the task completes.
 */
package in.lanbemex.android.firebase;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

import app.util.SubscriptionManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import com.google.firebase.auth.FirebaseUser;

public class NotificationTopics {
    private static final String TAG = NotificationTopics.class.getSimpleName();

    /**
     * These names are used as topic strings, and LanbeMexFirebaseMessagingService compares
     * incoming topics against them ignoring case.
     */
    public enum TopicType {
        DEFAULT,
        PAYMENT,
        APPOINTMENT,
        REWARD,
        RECEPTION,
        PROMOTION
    }

    /**
     * subscribeToInAppTopics chooses among these from subscription state, and getPromoTopicNames
     * counts all three as promotional topics.
     */
    public enum InAppTopic {
        IN_APP_UNPAID,
        IN_APP_PREMIUM,
        IN_APP_RECEPTION
    }

    /**
     * Only registers the listener; the current FCM token arrives later through it.
     */
    public static void addTokenListener(OnCompleteListener<String> task) {
        FirebaseMessaging.getInstance()
                .getToken()
                .addOnCompleteListener(task);
    }

    /**
     * Builds a new list of four names on every call, so a caller's changes never affect other
     * callers. Matching against it with contains is case-sensitive.
     */
    public static ArrayList<String> getPromoTopicNames() {
        ArrayList<String> promoTopicNames = new ArrayList<>();
        promoTopicNames.add(TopicType.PROMOTION.name());
        promoTopicNames.add(InAppTopic.IN_APP_UNPAID.name());
        promoTopicNames.add(InAppTopic.IN_APP_PREMIUM.name());
        promoTopicNames.add(InAppTopic.IN_APP_RECEPTION.name());

        return promoTopicNames;
    }

    public static void subscribeInAppTopicsAsync() {
        // Runs on AsyncTask's shared executor because Tasks.await must not be called on the main
        // thread.
        AsyncTask.execute(NotificationTopics::subscribeToInAppTopics);
    }

    /**
     * Premium users are subscribed to IN_APP_PREMIUM and removed from IN_APP_UNPAID, and all
     * others the reverse. Within a pair the subscribe is awaited first, so when it throws the
     * unsubscribe is skipped. Reception access has its own try, so a failure in the first pair
     * still lets it run.
     */
    public static void subscribeToInAppTopics() {
        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
            String InAppPremiumTopic = InAppTopic.IN_APP_PREMIUM.name();
            String InAppUnpaidTopic = InAppTopic.IN_APP_UNPAID.name();
            String InAppReceptionTopic = InAppTopic.IN_APP_RECEPTION.name();

            try {
                if (subscriptionManager.isPremium()) {
                    Tasks.await(FirebaseMessaging.getInstance()
                            .subscribeToTopic(InAppPremiumTopic));

                    Tasks.await(FirebaseMessaging.getInstance()
                            .unsubscribeFromTopic(InAppUnpaidTopic));

                    Log.d(TAG, "subscribeToInAppTopic: Subscribed to " + InAppPremiumTopic);
                    Log.d(TAG, "subscribeToInAppTopic: Unsubscribed to " + InAppUnpaidTopic);
                } else {
                    Tasks.await(FirebaseMessaging.getInstance()
                            .subscribeToTopic(InAppUnpaidTopic));

                    Tasks.await(FirebaseMessaging.getInstance()
                            .unsubscribeFromTopic(InAppPremiumTopic));

                    Log.d(TAG, "subscribeToInAppTopic: Subscribed to " + InAppUnpaidTopic);
                    Log.d(TAG, "subscribeToInAppTopic: Unsubscribed to " + InAppPremiumTopic);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (subscriptionManager.hasReceptionAccess()) {
                    Tasks.await(FirebaseMessaging.getInstance()
                            .subscribeToTopic(InAppReceptionTopic));

                    Log.d(TAG, "subscribeToInAppTopic: Subscribed to " + InAppReceptionTopic);
                } else {
                    Tasks.await(FirebaseMessaging.getInstance()
                            .unsubscribeFromTopic(InAppReceptionTopic));

                    Log.d(TAG, "subscribeToInAppTopic: Unsubscribed to " + InAppReceptionTopic);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    public static void subscribeUserTopic(TopicType topicType) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (null == user) return;

        // For uid "abc" and PAYMENT the topic is "abc-PAYMENT".
        String topic = String.format("%s-%s", user.getUid(), topicType.name());

        FirebaseMessaging.getInstance()
                .subscribeToTopic(topic)
                .addOnCompleteListener(task -> logUserTopicResult(topic, task));
    }

    /**
     * The topic is the bare enum name, yet the method still returns without subscribing when no
     * user is signed in.
     */
    public static void subscribeTopic(TopicType topicType) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (null == user) return;

        String topic = String.format("%s", topicType.name());

        FirebaseMessaging.getInstance()
                .subscribeToTopic(topic)
                .addOnCompleteListener(task -> logTopicResult(topic, task));
    }

    /**
     * Logging only: a failed task is reported with the FAILED suffix, and its exception is not
     * read.
     */
    public static void logTopicResult(String topic, Task<Void> task) {
        String msg;

        if (task.isSuccessful()) {
            msg = String.format("Subscribed to topic [%s] SUCCESS", topic);
        } else {
            msg = String.format("Subscribed to topic [%s] FAILED", topic);
        }

        Log.d(TAG, msg);
    }

    /**
     * Same message format as logTopicResult; subscribeUserTopic uses it for uid-prefixed topics.
     */
    public static void logUserTopicResult(String topic, Task<Void> task) {
        String msg;

        if (task.isSuccessful()) {
            msg = String.format("Subscribed to topic [%s] SUCCESS", topic);
        } else {
            msg = String.format("Subscribed to topic [%s] FAILED", topic);
        }

        Log.d(TAG, msg);
    }
}
