/*
 * Runs the app's home menu. onCreate sizes the artwork and buttons from the screen height, routes
 * every button to onClick, and starts loading the banner, the shared interstitial in adClass and a
 * rewarded video. Each button click first goes through LoadAdd, which shows the interstitial if
 * one is ready and calls adClass.setAdd, and then opens the chosen screen. The rewarded video is
 * requested again whenever one closes. The back button shows that video when it is loaded;
 * otherwise it hands over to MoreApps and finishes.
 */
package com.mimemex.videotomp3;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Acts as the click listener for all five buttons and as the rewarded-video listener, so both sets
 * of callbacks share the fields below.
 */
public class DashboardScreen extends AppCompatActivity implements View.OnClickListener ,RewardedVideoAdListener{

    ImageView VtoM, ConvertedAudio, txtRate, txtShare, txtSetting;
    AdView adView;
    private RewardedVideoAd mRewardedVideoAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dashboardscrren);
        txtRate = (ImageView) findViewById(R.id.txtRate);
        txtShare = (ImageView) findViewById(R.id.txtShare);
        txtSetting = (ImageView) findViewById(R.id.txtSetting);
        VtoM = (ImageView) findViewById(R.id.VtoM);
        ConvertedAudio = (ImageView) findViewById(R.id.ConvertedAudio);
        ConvertedAudio.setOnClickListener(this);
        VtoM.setOnClickListener(this);
        txtRate.setOnClickListener(this);
        txtShare.setOnClickListener(this);
        txtSetting.setOnClickListener(this);
        // Must run after the findViewById calls above, since it resizes VtoM, ConvertedAudio and
        // the three small icons through their layout params.
        setScreenRes();

        adClass.setAdd(getApplicationContext());
        // With this listener the interstitial is shown as soon as it finishes loading, not only
        // when a button is pressed.
        adClass.mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adClass.mInterstitialAd.show();



            }
        });



        MobileAds.initialize(this, getResources().getString(R.string.appid));

        // Use an activity context to get the rewarded video instance.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        // The listener is set before loadRewardedVideoAd so that the load and close callbacks of
        // the first request reach this activity.
        mRewardedVideoAd.setRewardedVideoAdListener(this);

        loadRewardedVideoAd();

        adView = (AdView) findViewById(R.id.ads);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void setScreenRes() {
        int ScreenHeight = getResources().getDisplayMetrics().heightPixels;
        // Every size is the screen height times a fixed share out of 1280. Each cast requires the
        // view's parent to be the layout type named, or a ClassCastException is thrown. On a
        // 1920-pixel screen the icon gets th = 355*1920/1280 = 532 and tw = 430*532/350 = 653.
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) findViewById(R.id.icon).getLayoutParams();

        int th = (355 * ScreenHeight) / 1280;
        int tw = (430 * th) / 350;
        // Changing the params object in place is enough here because this runs in onCreate, before
        // the views are first measured.
        rlp.width = tw;
        rlp.height = th;

        rlp = (RelativeLayout.LayoutParams) VtoM.getLayoutParams();
        // Keeps the button's 605:141 shape. At 1920 pixels th = 211, tw = 605*211/141 = 905, and
        // the 20/1280 margin becomes 30.
        th = (141 * ScreenHeight) / 1280;
        tw = (605 * th) / 141;
        rlp.width = tw;
        rlp.height = th;
        rlp.topMargin = (20 * ScreenHeight) / 1280;

        rlp = (RelativeLayout.LayoutParams) ConvertedAudio.getLayoutParams();
        th = (141 * ScreenHeight) / 1280;
        tw = (605 * th) / 141;
        rlp.width = tw;
        rlp.height = th;
        rlp.topMargin = (20 * ScreenHeight) / 1280;
        rlp.bottomMargin = (20 * ScreenHeight) / 1280;

        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) txtRate.getLayoutParams();
        // The three small icons are square, each side 188/1280 of the screen height, which is 282
        // pixels on a 1920-pixel screen.
        th = (188 * ScreenHeight) / 1280;
        tw = (188 * th) / 188;
        llp.width = tw;
        llp.height = th;

        llp = (LinearLayout.LayoutParams) txtShare.getLayoutParams();
        th = (188 * ScreenHeight) / 1280;
        tw = (188 * th) / 188;
        llp.width = tw;
        llp.height = th;

        llp = (LinearLayout.LayoutParams) txtSetting.getLayoutParams();
        th = (188 * ScreenHeight) / 1280;
        tw = (188 * th) / 188;
        llp.width = tw;
        llp.height = th;
    }

    @Override
    public void onClick(View v) {
        // Every branch calls LoadAdd before starting its screen, so a ready interstitial is shown
        // first.
        switch (v.getId()) {
            case R.id.VtoM:
                LoadAdd();
                startActivity(new Intent(this, FileChooserActivity.class));
                break;
            case R.id.ConvertedAudio:
                LoadAdd();
                startActivity(new Intent(this, FileList.class));
                break;

            case R.id.txtRate:
                LoadAdd();
                // Tries the store app through the market scheme first. If no app handles that
                // scheme, startActivity throws ActivityNotFoundException and the catch opens the
                // same package page over http instead.
                Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store page out of the back stack, and NEW_DOCUMENT with
                // MULTIPLE_TASK opens it as a task of its own.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));

                }
                break;
            case R.id.txtShare:
                LoadAdd();
                // Shares the store link for this package as plain text through the system chooser.
                ShareCompat.IntentBuilder.from(this)
                        .setText("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())
                        .setType("text/plain")
                        .setChooserTitle("Video To Mp3 Converter")
                        .startChooser();
                break;
            case R.id.txtSetting:
                LoadAdd();
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }
    }

    /**
     * Both branches end in adClass.setAdd; they differ only in whether a loaded interstitial is
     * shown first.
     */
    public void LoadAdd() {
        if (adClass.mInterstitialAd != null && adClass.mInterstitialAd.isLoaded()) {
            adClass.mInterstitialAd.show();
            adClass.setAdd(getApplicationContext());
        } else {
            adClass.setAdd(getApplicationContext());
        }
    }




    /**
     * Does nothing when no rewarded video has loaded yet.
     */
    private void showRewardedVideo() {
        if (mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes the activity's resume and pause on to the rewarded-video instance, which was
        // obtained with this activity as its context.
        mRewardedVideoAd.resume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mRewardedVideoAd.pause(this);
    }

    @Override
    protected void onDestroy() {
        // Released before the activity itself is torn down.
        mRewardedVideoAd.destroy(this);
        super.onDestroy();
    }



    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    /**
     * The next video is requested when one closes, so a video can be ready for the next back
     * press.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        loadRewardedVideoAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    private void loadRewardedVideoAd() {
        // Skips the request when a video is already loaded, so the calls from onCreate and
        // onRewardedVideoAdClosed do not load a second one on top of it.
        if (!mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.loadAd(getResources().getString(R.string.rewardid),
                    new AdRequest.Builder().build());
        }
    }

    @Override
    public void onBackPressed() {

        // A back press shows a loaded interstitial first, then chooses between the rewarded video
        // and leaving.
        if (adClass.mInterstitialAd != null && adClass.mInterstitialAd.isLoaded()) {

            adClass.mInterstitialAd.show();

            adClass.setAdd(getApplicationContext());
        } else {
            adClass.setAdd(getApplicationContext());
        }

        // When a rewarded video is ready, the activity stays open behind it. Only when none is
        // loaded does back open MoreApps and finish this screen.
        if(mRewardedVideoAd.isLoaded())
        {
            showRewardedVideo();
        }
        else
        {
            startActivity(new Intent(this,MoreApps.class));
            finish();
        }
    }
}
