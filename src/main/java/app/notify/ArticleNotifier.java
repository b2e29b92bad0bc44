/*
 * Posts a notification for an article that opens the article screen through a navigation deep link
 * carrying the article id. show checks its inputs, builds the notification on the ADS channel and
 * posts it under an id derived from the article id. Posting the same article again therefore
 * replaces its earlier notification.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavDeepLinkBuilder;

import app.db.entity.Contact;
import app.util2.ContextHelper;
import app.util2.LogUtils;

import su.zenlebex.client54_deliveio.R;

public abstract class ArticleNotifier {
    private static int getAccentColor(@NonNull Context context) {
        return ContextCompat.getColor(context, R.color.lightNotificationBackground);
    }

    @NonNull
    private static Notification buildNotification(@NonNull Context context, @NonNull Contact article) {
        Bundle articleArgs = new Bundle();
        // getId returns an Integer that is unboxed here, so callers must reject a null id first,
        // as show does.
        articleArgs.putInt("articleId", article.getId());

        PendingIntent articlePendingIntent =
                new NavDeepLinkBuilder(context)
                        .setGraph(R.navigation.main)
                        .setDestination(R.id.articleFragment)
                        .setArguments(articleArgs)
                        .createPendingIntent();
        return NotificationHelper
                .newChannelBuilder(context, "ADS")
                .setSmallIcon(NotificationHelper.getSmallIconRes())
                .setColor(getAccentColor(context))
                .setAutoCancel(true)
                .setContentIntent(articlePendingIntent)
                .setContentInfo(context.getResources().getText(R.string.ads_header))
                .setContentTitle(ContextHelper.getThemeColor(context))
                .setContentText(article.name)
                .setTicker(article.name)
                .build();
    }

    /**
     * Does nothing for a null context, a null article or an article without an id.
     */
    public static void show(@Nullable Context context, @Nullable Contact article) {
        if (context == null || article == null) return;

        Integer articleId = article.getId();
        if (articleId == null) return;

        Notification notification = buildNotification(context, article);

        // one notification per article
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Group "1" maps ids into 1000 to 1999 as abs(id) % 1000 + 1000. Article 12345 gets 1345,
        // and so would article 345.
        notificationManager.notify(NotificationHelper.getNotificationId("1", article.getId()), notification);

        LogUtils.logWarning("ArticleNotifications", "show " + articleId);
    }
}
