/*
 * Lets the user pick a start and end second of a video on a range bar, preview around the edge
 * they moved, and pass the choice to TagsEditorActivity as "HH:MM:SS" strings. initUI reads the
 * video's duration and sets the bar to one tick per second from zero to that length. The range-bar
 * listener records the pin indices and which pin moved, and playVideo uses that to pick one of two
 * preview modes. Both modes share one Handler that repeatedly checks the position and pauses
 * playback. The screen also hides an ad frame when a given package is installed and wires three
 * buttons to a store page.
 */
package com.mimemex.videotomp3;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.appyvet.rangebar.IRangeBarFormatter;
import com.appyvet.rangebar.RangeBar;
import com.google.android.gms.ads.AdListener;
import com.mimemex.videotomp3.helper.PermissionsManager;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VideoClipperActivity extends AppCompatActivity {

    /**
     * TagsEditorActivity reads and forwards these same keys.
     */
    public static final String EXTRA_VIDEO_START_POINT = "video_start";
    public static final String EXTRA_VIDEO_END_POINT = "video_end";

    VideoView videoView;
    ImageButton playButton;
    Button nextButton, skipButton;
    RangeBar rangeBar;
    String selectedVideoPath;

    /**
     * Only the range-bar listener sets the pin values, so they stay null until a pin is moved;
     * launchNextActivityWithTiming uses this to tell whether a range was chosen.
     */
    private String rangeBarLeftPinValue, rangeBarRightPinValue;
    /**
     * Indices equal seconds from the start of the video, because the bar starts at 0 with a
     * one-second interval.
     */
    private int rangeBarLeftPinIndex, rangeBarRightPinIndex;
    /**
     * Boxed so the listener can compare them with equals against the new indices; they hold the
     * positions from the previous callback.
     */
    private Integer currentLeftPinIndex, currentRightPinIndex;
    PermissionsManager permissionsManager;
    /**
     * The three values mostRecentlyChanged can take besides empty.
     */
    private static String RANGE_START = "start";
    private static String RANGE_END = "end";
    private static String RANGE_BOTH = "both";

    /**
     * The last-moved pin of this screen. It decides what playVideo previews, and an empty value
     * means plain playback.
     */
    private String mostRecentlyChanged = "";

    /**
     * Runs the preview checks; each play and the screen's end drop the checks still queued.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_clipper);

        String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        permissionsManager = new PermissionsManager(this, permissions);

        if (!permissionsManager.checkPermission())
            ActivityCompat.requestPermissions(VideoClipperActivity.this,
                    permissions,
                    PermissionsManager.REQUEST_CODE);


        adClass.setAdd(getApplicationContext());
        adClass.mInterstitialAd.setAdListener(new AdListener() {
            public void onAdLoaded() {
                super.onAdLoaded();
                adClass.mInterstitialAd.show();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On a fresh start the path comes from the launching intent; after recreation it is read
        // back from the saved state under the same key.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                selectedVideoPath = null;
            } else {
                selectedVideoPath = extras.getString("video_path");
            }
        } else {
            selectedVideoPath = (String) savedInstanceState.getSerializable("video_path");
        }

        videoView = (VideoView) findViewById(R.id.selectedVideoThumbNail);
        playButton = (ImageButton) findViewById(R.id.video_preview_button);
        nextButton = (Button) findViewById(R.id.next_button);
        skipButton = (Button) findViewById(R.id.skip_button);
        rangeBar = (RangeBar) findViewById(R.id.rangebar);

        initUI();
        setButtonListener();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("video_path", selectedVideoPath);
    }

    @Override
    protected void onDestroy() {
        // Drops any queued preview check, so the self-reposting runnable stops with the screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Returns true when the package manager finds the package; NameNotFoundException means it is
     * not installed.
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager packageManager = getPackageManager();
        boolean app_installed = false;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    private void setButtonListener() {

        LinearLayout adFrame = (LinearLayout) findViewById(R.id.myadframe);
        // Each lookup and each later step sits in its own try block, so a missing view or failed
        // cast is printed and the remaining steps still run.
        Button b1 = null, b2 = null;
        ImageButton b3 = null;
        try {
            b1 = (Button) findViewById(R.id.button1);
            b2 = (Button) findViewById(R.id.button2);
            b3 = (ImageButton) findViewById(R.id.button3);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String app1 = "com.mimemex.PhotoEditorPrizma";
        // The ad frame is hidden only when that package is installed.
        if (appInstalledOrNot(app1)) {
            adFrame.setVisibility(View.GONE);
        }

        ScaleAnimation pulse = null;
        try {
            // Scales between 95% and 110% around the view's centre over 500 ms, reversing without
            // end; setFillAfter keeps the last scale applied.
            pulse = new ScaleAnimation(0.95f, 1.1f, 0.95f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            pulse.setDuration(500);
            pulse.setFillAfter(true);
            pulse.setRepeatMode(Animation.REVERSE);
            pulse.setRepeatCount(Animation.INFINITE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            b2.startAnimation(pulse);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            b1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    gotoPhotoEditor();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            b2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    gotoPhotoEditor();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            b3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    gotoPhotoEditor();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void gotoPhotoEditor() {


        Uri uri = Uri.parse("market://details?id=com.mimemex.PhotoEditorPrizma");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store page out of the history stack, and NEW_DOCUMENT with
        // MULTIPLE_TASK opens it in a task of its own.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.mimemex.PhotoEditorPrizma")));
        }

    }

    private void initUI() {
        videoView.setVideoPath(selectedVideoPath);

        // The full-screen thumbnail is set as the view's background so a frame shows before
        // playback starts.
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(selectedVideoPath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), thumbnail);
        videoView.setBackground(bitmapDrawable);

        MediaMetadataRetriever ret = new MediaMetadataRetriever();
        ret.setDataSource(this, Uri.fromFile(new File(selectedVideoPath)));

        // The duration comes back as a string of milliseconds.
        String time = ret.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            ret.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Integer division drops the part second, e.g. 125900 ms gives 125 s, so the bar ends at
        // the last whole second.
        Long timeInSeconds = Long.parseLong(time) / 1000;

        float selectionStart = 0;
        float selectionEnd = timeInSeconds;

        // Pins start at both ends, so the first change callback can tell which side moved.
        currentLeftPinIndex = 0;
        currentRightPinIndex = (int) selectionEnd;

        rangeBarRightPinIndex = (int) selectionEnd;
        rangeBarLeftPinIndex = (int) selectionStart;

        rangeBar.setTickStart(selectionStart);
        rangeBar.setTickEnd(selectionEnd);
        // A one-second interval makes each tick index a number of seconds.
        rangeBar.setTickInterval(1f);

        formatRangeBarString();
        listenForRangeBarChange();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionsManager.fuckWithPermResult(requestCode, grantResults);
    }

    private void formatRangeBarString() {
        rangeBar.setFormatter(new IRangeBarFormatter() {
            public String format(String value) {
                // Tick values are seconds; e.g. "125" gives 125000 ms, which is 2 minutes and 125
                // - 120 = 5 seconds, so the label reads "2 min, 5 sec". Locale.UK fixes how the
                // digits are written.
                Long milli = Long.parseLong(value) * 1000;
                return String.format(Locale.UK, "%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(milli),
                        TimeUnit.MILLISECONDS.toSeconds(milli) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milli)));
            }
        });
    }

    private void listenForRangeBarChange() {
        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                                              int rightPinIndex, String leftPinValue, String rightPinValue) {

                // When neither index changed or both did, both are marked; when only one changed,
                // that side is marked. E.g. previous (0, 125) and new (10, 125) marks the start.
                if (currentLeftPinIndex.equals(leftPinIndex) && currentRightPinIndex.equals(rightPinIndex)) {
                    mostRecentlyChanged = RANGE_BOTH;
                } else if (!currentLeftPinIndex.equals(leftPinIndex) && currentRightPinIndex.equals(rightPinIndex)) {
                    mostRecentlyChanged = RANGE_START;
                } else if (currentLeftPinIndex.equals(leftPinIndex) && !currentRightPinIndex.equals(rightPinIndex)) {
                    mostRecentlyChanged = RANGE_END;
                } else {
                    mostRecentlyChanged = RANGE_BOTH;
                }

                rangeBarLeftPinValue = leftPinValue;
                rangeBarRightPinValue = rightPinValue;

                rangeBarLeftPinIndex = leftPinIndex;
                rangeBarRightPinIndex = rightPinIndex;

                // The stored indices are updated last, so the next callback compares against this
                // one.
                currentLeftPinIndex = rangeBarLeftPinIndex;
                currentRightPinIndex = rangeBarRightPinIndex;
            }
        });
    }

    public void launchNextActivityWithTiming(View view) {
        long startAt, endAt;

        // When no pin was moved, the whole video is used: start 0 and the VideoView's duration in
        // whole seconds.
        if (rangeBarLeftPinValue != null && rangeBarRightPinValue != null) {
            startAt = rangeBarLeftPinIndex;
            endAt = rangeBarRightPinIndex;
            // The second value becomes a length, not an end time: pins at 10 and 70 give start 10
            // and length 60.
            endAt = endAt - startAt;
        } else {
            startAt = 0;
            endAt = videoView.getDuration() / 1000;
        }

        // Splits seconds into hours, minutes and seconds, e.g. 3725 gives 1 hour, (3725 % 3600) /
        // 60 = 2 minutes and 3725 % 60 = 5 seconds, formatted below as "01:02:05".
        int enHours = (int)(endAt / 3600);
        int enMinutes = (int) ((endAt % 3600) / 60);
        int enSeconds = (int) (endAt % 60);

        int stHours = (int)(startAt / 3600);
        int stMinutes = (int) ((startAt % 3600) / 60);
        int stSeconds = (int) (startAt % 60);
        String ss = String.format(Locale.UK, "%02d:%02d:%02d", stHours, stMinutes, stSeconds);
        String t = String.format(Locale.UK, "%02d:%02d:%02d", enHours, enMinutes, enSeconds);

        Intent intent = new Intent(this, TagsEditorActivity.class);
        intent.putExtra(EXTRA_VIDEO_START_POINT, ss);
        intent.putExtra(EXTRA_VIDEO_END_POINT, t);

        intent.putExtra("video_path", selectedVideoPath);

        startActivity(intent);
        finish();
    }

    /**
     * Only the path is sent, so the tags screen reads null clip bounds.
     */
    public void launchNextActivityWithoutTiming(View view) {
        Intent intent = new Intent(this, TagsEditorActivity.class);

        intent.putExtra("video_path", selectedVideoPath);

        startActivity(intent);
        finish();
    }


    /**
     * Each preview plays a 2000 ms window; queued checks are cleared first so an earlier preview's
     * check cannot pause the new playback.
     */
    public void playVideo(View view) {
        long playDuration = 2000;
        handler.removeCallbacksAndMessages(null);

        if (mostRecentlyChanged.equals(RANGE_START)) {
            playVideoFromStart(playDuration);
        } else if (mostRecentlyChanged.equals(RANGE_END)) {
            playVideoToEnd(playDuration);
        } else {
            // When both pins moved, or none has yet, playback simply resumes from the current
            // position.
            videoView.start();
        }
    }

    /**
     * The pin index is in seconds and seekTo takes milliseconds. The check runs once a second, so
     * the pause can land up to about a second past 2 s. The runnable reposts itself on every run.
     */
    public void playVideoFromStart(final long playDuration) {
        videoView.seekTo(rangeBarLeftPinIndex * 1000);

        videoView.start();

        handler.post(new Runnable() {
            @Override
            public void run() {
                int currentPosition = videoView.getCurrentPosition();

                long timeElapsed = currentPosition - (rangeBarLeftPinIndex * 1000);
                if (videoView.isPlaying() && timeElapsed >= playDuration) {
                    videoView.pause();
                }
                handler.postDelayed(this, 1000);
            }
        });
    }

    /**
     * Seeks to two seconds before the right pin and plays until it, e.g. pin 30 gives endPt 30000
     * ms and a start of 28000 ms.
     */
    public void playVideoToEnd(long playDuration) {
        final long endPt = rangeBarRightPinIndex * 1000L;
        int startAt = (int) (endPt - playDuration);

        videoView.seekTo(startAt);
        videoView.start();

        handler.post(new Runnable() {
            @Override
            public void run() {
                int currentPosition = videoView.getCurrentPosition();
                // The position is checked once a second, so the pause can land up to about a
                // second past the pin; the runnable reposts itself on every run until the handler
                // is cleared.
                if (videoView.isPlaying() && currentPosition >= endPt) {
                    videoView.pause();
                }
                handler.postDelayed(this, 1000);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen instead of navigating to a parent.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

}
