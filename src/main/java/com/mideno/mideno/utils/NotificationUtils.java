/*
 * Posts Android notifications for incoming chat messages and for server pushes. Chat messages are
 * tallied per publisher in a static map and a running count that live for the process, and every
 * chat message rebuilds one grouped notification under a single id that lists each chat's last
 * message once more than one is pending. Server pushes skip that map and replace their own
 * notification under a second id. removeNotifications shrinks the tally and rebuilds, or cancels
 * the chat notification when nothing is left.
 */
package com.mideno.mideno.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.mideno.mideno.R;
import com.mideno.mideno.model.Message;
import com.mideno.mideno.model.Notification;
import com.mideno.mideno.service.AssetSyncService;
import com.mideno.mideno.storage.persistent.SharedPreferencesManager;
import com.mideno.mideno.ui.activities.ContainerActivity;
import com.mideno.mideno.utils.phonenumber.AddressBookManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class NotificationUtils {
    private final static String GROUP_MIDENO = "mimechatgroup";

    /**
     * The two values serve both as notify ids and as PendingIntent request codes, so each kind
     * replaces its own previous notification.
     */
    private final static int PUB_NUB_NOTIFICATION = 1;
    private final static int SERVER_NOTIFICATION = 2;

    /**
     * Keyed by publisher id; each entry holds that chat's unread count and last message.
     */
    private static HashMap<Integer, Notification> sUnreadMessagesHashMap = new HashMap<>();
    /**
     * Sum of the per-chat counts; it drives the inbox style and the badge number.
     */
    private static int sPendingIntentNotificationsCount = 0;

    public static void createNotificationFromMessage(final Context context, final Message message) {
        if (message == null) {
            return;
        }
        if (message.getPublisherId() == null) {
            return;
        }
        final Message messageWithSender = AddressBookManager.setMessageSenderName(message, context);
        if (sUnreadMessagesHashMap.containsKey(messageWithSender.getPublisherId())) {
            Notification notification = sUnreadMessagesHashMap.get(messageWithSender.getPublisherId());
            // A message equal to the stored last one is a repeat and is dropped without counting
            // or re-notifying.
            if (!messageWithSender.equals(notification.getLastMessage())) {
                notification.setLastMessage(messageWithSender);
                notification.incCount();
                sPendingIntentNotificationsCount++;
                sUnreadMessagesHashMap.put(messageWithSender.getPublisherId(), notification);
                buildNotification(context, messageWithSender, true, null);
            }
        } else {
            sUnreadMessagesHashMap.put(messageWithSender.getPublisherId(), new Notification(1, messageWithSender));
            sPendingIntentNotificationsCount++;
            buildNotification(context, messageWithSender, true, null);
        }
    }

    /**
     * A "profile" screen starts the asset sync even when content push is off; the notification
     * itself depends on the setting and never touches the unread tally.
     */
    public static void createNotificationFromMessage(final Context context, final String summary, final String screenValue) {
        if ("profile".equals(screenValue)) {
            AssetSyncService.startService(context);
        }
        if (SharedPreferencesManager.getInstance(context).getContentPushEnabled()) {
            Message message = new Message();
            message.setSummary(summary);
            buildNotification(context, message, false, screenValue);
        }
    }

    private static void buildNotification(final Context context, Message message, boolean isPubNubNotification, String screenValue) {
        Intent chatFragmentIntent = new Intent(context, ContainerActivity.class);
        chatFragmentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Only removeNotifications passes null, and only after leaving at least one chat, so the
        // list is never empty; the last entry after sorting with Notification.sortByDate()
        // supplies the text.
        if (message == null) {
            List<Notification> unreadNotifications = new ArrayList<>(sUnreadMessagesHashMap.values());
            Collections.sort(unreadNotifications, Notification.sortByDate());
            message = unreadNotifications.get(unreadNotifications.size() - 1).getLastMessage();
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_stat_notify_mime);
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setTicker(message.getSummary());
        builder.setContentText(message.getSummary());
        builder.setAutoCancel(true);
        builder.setColor(context.getResources().getColor(R.color.color_primary));
        if (SharedPreferencesManager.getInstance(context).getNotificationVibrationEnabled()) {
            builder.setVibrate(new long[]{100, 250});
        }
        if (isPubNubNotification) {
            builder.setGroup(GROUP_MIDENO);
            builder.setGroupSummary(true);
        }

        // Example: chat A with 2 messages and chat B with 1 give a count of 3, a title of "3" plus
        // the new_messages string, and one line per chat.
        if (isPubNubNotification && sPendingIntentNotificationsCount > 1) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle()
                    .setBigContentTitle(sPendingIntentNotificationsCount + context.getString(R.string.new_messages))
                    .setSummaryText(context.getResources().getString(R.string.app_name));
            List<Notification> unreadNotifications = new ArrayList<>(sUnreadMessagesHashMap.values());
            Collections.sort(unreadNotifications, Notification.sortByDate());
            for (Notification unreadNotification : unreadNotifications) {
                inboxStyle.addLine(unreadNotification.getLastMessage().getSummary());
            }
            builder.setStyle(inboxStyle);
            builder.setNumber(sPendingIntentNotificationsCount);
        } else {
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.bigText(message.getSummary());
            builder.setStyle(bigStyle);
        }

        if (isPubNubNotification) {
            // With a single chat the tap opens that chat by user_id; with several the activity
            // gets no user id.
            if (sUnreadMessagesHashMap.size() == 1) {
                chatFragmentIntent.putExtra("user_id", message.getPublisherId());
            }
        } else {
            chatFragmentIntent.putExtra("screen", screenValue);
        }
        // FLAG_UPDATE_CURRENT makes a reused request code carry the extras from this build.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, isPubNubNotification ? PUB_NUB_NOTIFICATION : SERVER_NOTIFICATION, chatFragmentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        if (SharedPreferencesManager.getInstance(context).getNotificationSoundEnabled()) {
            builder.setDefaults(android.app.Notification.DEFAULT_SOUND);
        }

        builder.setLights(context.getResources().getColor(R.color.color_primary), 1000, 3000);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reposting under the same id updates the existing notification in place.
        notificationManager.notify(isPubNubNotification ? PUB_NUB_NOTIFICATION : SERVER_NOTIFICATION, builder.build());
    }

    /**
     * chatId is looked up as a publisher id; null clears all chat notifications, and an unknown id
     * does nothing.
     */
    public static void removeNotifications(final Context context, final Integer chatId) {
        if (chatId == null) {
            cancelNotifications(context);
        } else if (sUnreadMessagesHashMap.containsKey(chatId)) {
            if (sUnreadMessagesHashMap.size() == 1) {
                cancelNotifications(context);
            } else {
                // Example: A has 2 and B has 1, so removing A leaves a count of 1 and the rebuild
                // falls back to big text with B's user_id.
                sPendingIntentNotificationsCount -= sUnreadMessagesHashMap.get(chatId).getCount();
                sUnreadMessagesHashMap.remove(chatId);
                buildNotification(context, null, true, null);
            }
        }
    }

    /**
     * Only the chat notification is cancelled; a posted server notification stays.
     */
    private static void cancelNotifications(final Context context) {
        sPendingIntentNotificationsCount = 0;
        sUnreadMessagesHashMap.clear();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(PUB_NUB_NOTIFICATION);
    }
}
