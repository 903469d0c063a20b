/*
 * Asks the user to rate the app on the market, either through a status-bar notification whose tap
 * opens the app's market page or through a dialog hosted by this activity. A static flag set by
 * callers and the presence of the notification's PendingIntent together decide whether
 * showDialogIfNeeded starts the activity. Once started, onCreate shows the dialog, and either
 * button finishes the activity; the positive one first opens the market page.
 */
package com.ixvirio.hotspot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.ixvirio.resourcecontentprovider.ResourceHelper;

public class HotspotRatingActivity extends Activity
{
    private static final String TAG = HotspotRatingActivity.class.getSimpleName(); 
    /**
     * Held only in memory, so it is false again after every process restart until a caller sets
     * it.
     */
    private static boolean mDialogSetToBeShown = false;
    private static AlertDialog mRatingDialog = null;

    private static void
    showDialog(Context ctx)
    {
        Intent ratingDialogIntent = new Intent(ctx, HotspotRatingActivity.class);
        // NEW_TASK lets a non-activity context such as a service start the activity; with
        // MULTIPLE_TASK a new task is always made, and EXCLUDE_FROM_RECENTS keeps the dialog out
        // of the recent-apps list.
        ratingDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        ctx.startActivity(ratingDialogIntent);
    }

    public static void
    showDialogIfNeeded(Context context)
    {
        // Setting the flag is not enough: the dialog opens only while the rating notification's
        // PendingIntent still exists.
        if (mDialogSetToBeShown && isNotificationVisible(context)) {
            showDialog(context);
        }
    }

    public static void
    setDialogToBeShown(boolean toBeShown)
    {
        mDialogSetToBeShown = toBeShown;
    }

    public static boolean
    isDialogSetToBeShown()
    {
        return mDialogSetToBeShown;
    }

    private static boolean
    isNotificationVisible(Context context)
    {
        Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW, marketUri);

        // FLAG_NO_CREATE makes getActivity return null instead of creating one, so this finds only
        // a PendingIntent made by showNotification with the same request code and an equal market
        // intent; the two methods must build that intent the same way.
        PendingIntent test = PendingIntent.getActivity(
                context, RATING_NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_NO_CREATE);
        return test != null;
    }

    /**
     * Serves as both the notification id and the PendingIntent request code, which lets
     * isNotificationVisible look the intent up again.
     */
    public static final int RATING_NOTIFICATION_ID = 12473;

    public static void
    showNotification(Context context)
    {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationMgr = (NotificationManager) context.getSystemService(ns);

        Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        PendingIntent pi = PendingIntent.getActivity(context, RATING_NOTIFICATION_ID, notificationIntent, 0);

        String title = ResourceHelper.getString(context, "rating_notification_title");
        String msg = ResourceHelper.getString(context, "rating_notification_message");

        Notification notification;

        // Notification.Builder with BigTextStyle and build() needs Jelly Bean or later; older
        // releases fill the notification fields directly, auto-cancel included.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = new Notification.Builder(context)
            .setContentTitle(title)
            .setContentText(msg)
            .setSmallIcon(android.R.drawable.star_big_on)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setStyle(new Notification.BigTextStyle().bigText(msg))
            .build();
         } else {
             notification = new Notification();
             notification.icon = android.R.drawable.star_big_on;
             notification.when = System.currentTimeMillis();
             notification.setLatestEventInfo(context, title, msg, pi);
             notification.flags |= Notification.FLAG_AUTO_CANCEL;
         }

         // Posting under a fixed id replaces any earlier rating notification instead of adding a
         // second one.
         mNotificationMgr.notify(RATING_NOTIFICATION_ID, notification);
    }

    @Override
    public void
    onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String title = ResourceHelper.getString(this, "rating_dialog_title");
        String msg = ResourceHelper.getString(this, "rating_dialog_message");
        int iconId = ResourceHelper.getId(this, "easywifi");

        AlertDialog mRatingDialog = new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(msg)
        .setIcon(iconId)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                launchMarket();
                // The activity exists only to host the dialog, so it finishes after either answer.
                finish();
            }
        })
        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        })
        .create();
        mRatingDialog.show();
    }

    private void
    launchMarket()
    {
        Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);

        try {
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app handles market: URIs; the activity still finishes
            // afterwards.
            Toast.makeText(this, "Could not launch market", Toast.LENGTH_LONG).show();
        }
    }
}
