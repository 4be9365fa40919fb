/*
 * Cancels the notification whose id arrives in its intent and finishes at once, without setting a
 * layout. getDismissIntent builds the PendingIntent that starts it.
 */
package com.mimemex.videotomp3;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;

public class NotificationActivity extends AppCompatActivity{
    public static final String NOTIFICATION_ID = "notification_id";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        adClass.setAdd(getApplicationContext());
        adClass.mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adClass.mInterstitialAd.show();




            }
        });

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing extra yields -1 as the id to cancel.
        notificationManager.cancel(getIntent().getIntExtra(NOTIFICATION_ID, -1));
        finish();


    }

    public static PendingIntent getDismissIntent(int noti_id, Context context) {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(NOTIFICATION_ID, noti_id);
        // The request code is always 0, so each call cancels the PendingIntent from the previous
        // call and replaces it with one carrying the new id.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
