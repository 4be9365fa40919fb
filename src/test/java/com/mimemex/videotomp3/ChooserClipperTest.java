/*
 * Robolectric tests for the video chooser and the clipper screen. Each test starts from
 * Screens.fresh() and uses the Screens helpers to create video files, open screens and follow the
 * next started activity. They check the chooser's ordering, thumbnails, refresh and permission
 * handling. They also check how the clipper's range bar becomes the start and length extras handed
 * to the tags editor, along with preview playback, the promo frame and the state kept across
 * recreation.
 */
package com.mimemex.videotomp3;

import static com.mimemex.videotomp3.Screens.chooser;
import static com.mimemex.videotomp3.Screens.clipper;
import static com.mimemex.videotomp3.Screens.drag;
import static com.mimemex.videotomp3.Screens.next;
import static com.mimemex.videotomp3.Screens.video;
import static com.mimemex.videotomp3.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.appyvet.rangebar.IRangeBarFormatter;
import com.appyvet.rangebar.RangeBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import host.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class ChooserClipperTest {
    /**
     * The application returned by Screens.fresh(), used here to change permissions and installed
     * packages.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Screens.fresh();
    }

    /**
     * Builds a fresh row view for the position and reads its display name, so the check does not
     * depend on rows being laid out.
     */
    private static String row(ListView list, int position) {
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(R.id.video_display_name)).getText().toString();
    }

    @Test
    public void chooserListsVideosByNameDescendingAndOpensTheTappedOneInTheClipper() throws Exception {
        File a = video("a.mp4", 1);
        video("b.mp4", 1);
        FileChooserActivity chooser = chooser();
        ListView list = (ListView) chooser.findViewById(R.id.video_list);
        assertEquals(2, list.getCount());
        // Descending order puts b.mp4 above a.mp4.
        assertEquals("b.mp4", row(list, 0));
        assertEquals("a.mp4", row(list, 1));
        ImageView thumbnail = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.video_thumbnail);
        Bitmap frame = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        // Each row's thumbnail is a bitmap of 160 by 120 pixels.
        assertEquals(160, frame.getWidth());
        assertEquals(120, frame.getHeight());

        // Position 1 is a.mp4, so its path must come back as the video_path extra, and the chooser
        // must finish.
        list.performItemClick(null, 1, 0);
        Intent intent = shadowOf(chooser).getNextStartedActivity();
        assertEquals(VideoClipperActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(a.getPath(), intent.getStringExtra("video_path"));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void chooserWithNoVideosIsEmpty() throws Exception {
        // No videos were created, so the list is empty.
        assertEquals(0, ((ListView) chooser().findViewById(R.id.video_list)).getCount());
    }

    @Test
    public void chooserRefreshAndSwipeStopTheSpinnerAndSettingsOpensSettings() throws Exception {
        FileChooserActivity chooser = chooser();
        SwipeRefreshLayout refresher = (SwipeRefreshLayout) chooser.findViewById(R.id.swipe_to_refresh_videos);
        // Turning the spinner on first lets the test see that both the menu refresh and the swipe
        // listener turn it off once queued main-looper work runs.
        refresher.setRefreshing(true);
        chooser.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(refresher.isRefreshing());

        refresher.setRefreshing(true);
        // The listener is read from the layout's private field and called directly, so the swipe
        // path runs without a touch gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresher, "mListener").onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(refresher.isRefreshing());

        chooser.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        next(chooser, SettingsActivity.class);
    }

    @Test
    public void chooserAsksForStorageTellsARefusalAndListsOnceGranted() throws Exception {
        // With storage refused, starting the chooser must request it with code 2, the same code
        // that PermissionsManager answers.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class).setup().get();
        assertEquals(2, shadowOf(chooser).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        chooser.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.storage_permission_needed), ShadowToast.getTextOfLatestToast());

        // The video is made before the grant, so the list loaded after the grant holds exactly one
        // entry; loading is not immediate, hence waitFor.
        video("later.mp4", 1);
        shadowOf(app).grantPermissions(storage);
        chooser.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        final ListView list = (ListView) chooser.findViewById(R.id.video_list);
        waitFor(() -> list.getCount() == 1);
    }

    @Test
    public void clipperBarHasOneTickPerSecondAndNextSendsStartAndLength() throws Exception {
        VideoClipperActivity clipper = clipper("five.mp4", 5);
        RangeBar bar = (RangeBar) clipper.findViewById(R.id.rangebar);
        IRangeBarFormatter formatter = ReflectionHelpers.getField(bar, "formatter");
        // 125 seconds is 2 minutes and 5 seconds, so the bar's values are seconds labelled as
        // minutes and seconds.
        assertEquals("2 min, 5 sec", formatter.format("125"));

        // On a five-second bar the pins end at 1 and 4 seconds, so Next sends start 00:00:01 and a
        // length of 3 seconds in the video_end extra.
        drag(bar, 0, 1, 5);
        drag(bar, 5, 4, 5);
        clipper.findViewById(R.id.next_button).performClick();
        Intent intent = shadowOf(clipper).getNextStartedActivity();
        assertEquals(TagsEditorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("00:00:01", intent.getStringExtra("video_start"));
        assertEquals("00:00:03", intent.getStringExtra("video_end"));
        assertTrue(intent.getStringExtra("video_path").endsWith("five.mp4"));
        assertTrue(clipper.isFinishing());
    }

    @Test
    public void clipperSkipSendsOnlyThePathAndUntouchedNextTakesTheWholeVideo() throws Exception {
        VideoClipperActivity clipper = clipper("three.mp4", 3);
        // Skip leaves out the time extras and hands on only the path.
        clipper.findViewById(R.id.skip_button).performClick();
        Intent skipped = shadowOf(clipper).getNextStartedActivity();
        assertTrue(skipped.getStringExtra("video_path").endsWith("three.mp4"));
        assertFalse(skipped.hasExtra("video_start"));
        assertTrue(clipper.isFinishing());

        // The clipper is built from the same intent. The VideoView shadow is given the file's real
        // duration so that Next without any dragging can read the length: a 3-second video gives
        // 00:00:00 and 00:00:03.
        VideoClipperActivity again = Robolectric.buildActivity(VideoClipperActivity.class, clipper.getIntent()).setup().get();
        VideoView videoView = (VideoView) again.findViewById(R.id.selectedVideoThumbNail);
        shadowOf(videoView).setDuration(MediaStoreProvider.durationMs(new File(skipped.getStringExtra("video_path"))));
        again.findViewById(R.id.next_button).performClick();
        Intent whole = shadowOf(again).getNextStartedActivity();
        assertEquals("00:00:00", whole.getStringExtra("video_start"));
        assertEquals("00:00:03", whole.getStringExtra("video_end"));
    }

    @Test
    public void clipperPlayPreviewsFromTheMovedPinAndStopsCheckingWhenLeft() throws Exception {
        ActivityController<VideoClipperActivity> controller =
                Robolectric.buildActivity(VideoClipperActivity.class, clipper("six.mp4", 6).getIntent()).setup();
        VideoClipperActivity clipper = controller.get();
        RangeBar bar = (RangeBar) clipper.findViewById(R.id.rangebar);
        VideoView videoView = (VideoView) clipper.findViewById(R.id.selectedVideoThumbNail);
        drag(bar, 0, 1, 6);
        clipper.findViewById(R.id.video_preview_button).performClick();
        // Previewing after moving the left pin seeks to that pin, 1 second, and plays.
        assertEquals(1000, videoView.getCurrentPosition());
        assertTrue(videoView.isPlaying());

        drag(bar, 6, 5, 6);
        clipper.findViewById(R.id.video_preview_button).performClick();
        // Previewing the right pin at 5 seconds starts at 3000 ms, two seconds before the pin.
        assertEquals(3000, videoView.getCurrentPosition());
        // Only the end preview's check runs now, and it waits for the end pin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(videoView.isPlaying());

        // This controller is separate from the one clipper() built, so its lifecycle can be driven
        // all the way to destroy.
        controller.pause().stop().destroy();
        // Leaving the screen leaves no check queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A next scheduled time of zero means the main looper holds no pending task.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void clipperPromoOpensTheStorePageAndHidesWhenTheAppIsInstalled() throws Exception {
        VideoClipperActivity clipper = clipper("promo.mp4", 1);
        clipper.findViewById(R.id.button3).performClick();
        // The promo button opens the store page of the promoted package.
        assertEquals("market://details?id=com.mimemex.PhotoEditorPrizma",
                shadowOf(clipper).getNextStartedActivity().getDataString());
        assertEquals(View.VISIBLE, clipper.findViewById(R.id.myadframe).getVisibility());

        PackageInfo info = new PackageInfo();
        info.packageName = "com.mimemex.PhotoEditorPrizma";
        // Once that package is installed, a newly built clipper hides the promo frame.
        shadowOf(app.getPackageManager()).installPackage(info);
        VideoClipperActivity again = Robolectric.buildActivity(VideoClipperActivity.class, clipper.getIntent()).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.myadframe).getVisibility());
    }

    @Test
    public void clipperKeepsItsVideoWhenRotatedAndUpFinishes() throws Exception {
        VideoClipperActivity clipper = clipper("turn.mp4", 2);
        ActivityController<VideoClipperActivity> controller =
                Robolectric.buildActivity(VideoClipperActivity.class, clipper.getIntent()).setup();
        // Removing the extra before recreating shows that the path is restored from saved state
        // rather than read again from the intent.
        controller.get().getIntent().removeExtra("video_path");
        VideoClipperActivity turned = controller.recreate().get();
        turned.findViewById(R.id.skip_button).performClick();
        assertTrue(shadowOf(turned).getNextStartedActivity().getStringExtra("video_path").endsWith("turn.mp4"));

        // The home (up) item finishes the screen.
        turned.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(turned.isFinishing());
    }
}
