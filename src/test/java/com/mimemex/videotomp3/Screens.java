/*
 * Test helpers that drive the app through its screens on Robolectric, the way a user would tap
 * through them. fresh() wipes storage, the media store, permissions and the snackbar queue, so it
 * must run first in a test: its wipe would delete a clip that video() already made with the host's
 * ffmpeg. chooser() and clipper() start at the dashboard, click through and use next() to build
 * whichever activity was started. waitFor() runs the main looper until a slow result arrives, and
 * shows() and drag() read and work the views on screen.
 */
package com.mimemex.videotomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import host.MediaStoreProvider;

/** Helpers that walk the screens as a user would. */
final class Screens {
    private Screens() {
    }

    /**
     * A fresh phone for a test: empty storage with its media store, storage access granted, and
     * no snackbar of an earlier test's screens still queued in the support library's manager.
     */
    static Application fresh() throws Exception {
        // Deletes target/sdcard and recreates it empty, so any video made before this call is
        // lost.
        MediaStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the app's storage permission checks pass with no prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Class.forName throws if the support design library is missing, so the test fails here
        // rather than later.
        ReflectionHelpers.setStaticField(Class.forName("android.support.design.widget.SnackbarManager"),
                "sSnackbarManager", null);
        return app;
    }

    /** A small video with sound, made with ffmpeg under the emulated storage's Movies folder. */
    static File video(String name, int seconds) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name);
        file.getParentFile().mkdirs();
        // Two generated inputs, a test pattern and a 440 Hz tone, are cut to `seconds`. inheritIO
        // sends ffmpeg's errors to the test output.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i", "sine=frequency=440", "-t",
                String.valueOf(seconds), "-c:v", "mpeg4", "-c:a", "aac", file.getPath()).inheritIO().start();
        // A nonzero exit from ffmpeg fails the test before any screen tries to read the file.
        assertEquals(0, p.waitFor());
        return file;
    }

    /** The activity that `from` started last, checked to be a `type`, created and shown. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the recorded intent and gives null when none was
        // started, which fails on getComponent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out before the caller uses them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The video chooser, opened from a new dashboard's "Video to MP3" button, with its list loaded. */
    static FileChooserActivity chooser() throws Exception {
        DashboardScreen dashboard = Robolectric.buildActivity(DashboardScreen.class).setup().get();
        dashboard.findViewById(R.id.VtoM).performClick();
        final FileChooserActivity chooser = next(dashboard, FileChooserActivity.class);
        // The adapter has no cursor until the chooser's list has loaded, so this waits instead of
        // reading an empty list.
        waitFor(() -> ((CursorAdapter) ((ListView) chooser.findViewById(R.id.video_list)).getAdapter()).getCursor() != null);
        return chooser;
    }

    /** The clipper for a new video of `seconds`, tapped in the chooser as its only row. */
    static VideoClipperActivity clipper(String name, int seconds) throws Exception {
        video(name, seconds);
        FileChooserActivity chooser = chooser();
        ((ListView) chooser.findViewById(R.id.video_list)).performItemClick(null, 0, 0);
        return next(chooser, VideoClipperActivity.class);
    }

    /** Runs the main looper and its clock (animations too) until `done` holds, for at most a minute. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Wall-clock deadline of 60 s; every pass of the loop checks it before doing more work.
        long end = System.currentTimeMillis() + 60000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor moves the paused main looper's clock on by 20 ms and runs whatever falls
            // due. The sleep gives real background threads, such as an ffmpeg process, actual time
            // to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** True when a text view under `view` shows `text`. */
    static boolean shows(View view, String text) {
        // An exact text match counts only if isShown() is true, meaning the view and all its
        // ancestors are visible. A hidden match gives false for that branch.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /** Drags on the range bar from tick `from` to tick `to` of `last` ticks. */
    static void drag(RangeBar bar, int from, int to, int last) {
        // Matches the range bar's inset of a quarter of its height when it has no padding. For
        // example, with width 400, height 40 and last 10: pad is 10 and step is 38, so tick 3 is
        // at x = 124.
        float pad = bar.getHeight() / 4f;
        float step = (bar.getWidth() - 2 * pad) / last;
        float y = bar.getHeight() / 2f;
        // DOWN picks the pin nearer to tick `from`, then MOVE and UP carry that pin to tick `to`.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pad + from * step, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, pad + to * step, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pad + to * step, y, 0));
    }
}
