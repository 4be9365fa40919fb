/*
 * Robolectric tests that run the whole path from clipper to tags editor to processor and convert
 * for real. They then read the resulting MP3 back with jaudiotagger and the host
 * MediaStoreProvider. The tests cover tags and cover art, and the notification with its Open and
 * Dismiss actions. They also cover the settings that turn notifications off or move the music
 * folder, the refusal of an empty title, and the state kept across recreation.
 */
package com.mimemex.videotomp3;

import static com.mimemex.videotomp3.Screens.clipper;
import static com.mimemex.videotomp3.Screens.drag;
import static com.mimemex.videotomp3.Screens.next;
import static com.mimemex.videotomp3.Screens.shows;
import static com.mimemex.videotomp3.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import host.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class ConvertTest {
    private Application app;
    /**
     * The public Music folder, where the tests look for converted files unless a test changes the
     * folder setting.
     */
    private File music;

    @Before
    public void setUp() throws Exception {
        app = Screens.fresh();
        music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    }

    /** The tags editor reached through the clipper's Skip. */
    private static TagsEditorActivity skippedToEditor(String name, int seconds) throws Exception {
        VideoClipperActivity clipper = clipper(name, seconds);
        clipper.findViewById(R.id.skip_button).performClick();
        return next(clipper, TagsEditorActivity.class);
    }

    /** Presses Convert and waits for the run's snackbar. */
    private static void convert(final ProcessorActivity processor) throws Exception {
        processor.findViewById(R.id.run_button).performClick();
        // Either snackbar ends the wait, so a failing run returns instead of hanging; callers then
        // assert which text appeared.
        waitFor(() -> shows(processor, "Conversion complete") || shows(processor, "Conversion Failed"));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Makes a 32x32 picture, then picks it in the gallery, which answers with its media store URI. */
    private File pickCover(TagsEditorActivity editor) throws Exception {
        File cover = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "cover.png");
        cover.getParentFile().mkdirs();
        // Writes a one-frame red PNG by running ffmpeg on the host, so ffmpeg must be on the PATH;
        // a non-zero exit fails the test here.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=red:size=32x32",
                "-frames:v", "1", cover.getPath()).inheritIO().start().waitFor());
        editor.findViewById(R.id.meta_cover_art_chooser).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The media store answers the pick: the first image row's id is appended to the images
        // URI, as a gallery result would carry it.
        Cursor images = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, null, null, null);
        images.moveToFirst();
        Uri picked = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images.getLong(0));
        images.close();
        // The editor receives a content URI, which the later assertions show it turns back into
        // the picture's file path for cover_art_path.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        return cover;
    }

    private static NotificationManager notifications() {
        // Read from the running application, so every test checks the same manager for
        // notification 100.
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void clipConvertedWithTagsAndCoverArtThenNotifiedAndDismissed() throws Exception {
        VideoClipperActivity clipper = clipper("holiday.mp4", 5);
        RangeBar bar = (RangeBar) clipper.findViewById(R.id.rangebar);
        // Pins at 1 and 4 seconds on a 5-second video make a 3-second clip, hence the 3000 ms
        // duration checked after conversion with 150 ms of slack.
        drag(bar, 0, 1, 5);
        drag(bar, 5, 4, 5);
        clipper.findViewById(R.id.next_button).performClick();
        TagsEditorActivity editor = next(clipper, TagsEditorActivity.class);
        // The title starts out as the file name without its extension.
        assertEquals("holiday", ((TextView) editor.findViewById(R.id.meta_track_title)).getText().toString());

        File cover = pickCover(editor);
        Drawable shown = ((ImageView) editor.findViewById(R.id.meta_cover_art)).getDrawable();
        // The chosen picture is shown at its 32 by 32 size.
        assertEquals(32, shown.getIntrinsicWidth());
        assertEquals(32, shown.getIntrinsicHeight());

        type(editor, R.id.meta_track_title, "Sea");
        type(editor, R.id.meta_artist_name, "Ann");
        type(editor, R.id.meta_album_title, "Summer");
        type(editor, R.id.meta_album_year, "2020");
        type(editor, R.id.meta_track_number, "7");
        type(editor, R.id.meta_genre, "Pop");
        editor.findViewById(R.id.with_tags_button).performClick();
        assertTrue(editor.isFinishing());
        ProcessorActivity processor = next(editor, ProcessorActivity.class);
        assertTrue(processor.getIntent().getBooleanExtra("has_tags", false));
        // The processor receives the cover as a file path, not the content URI the gallery
        // returned.
        assertEquals(cover.getPath(), processor.getIntent().getStringExtra("cover_art_path"));
        assertTrue(shows(processor, processor.getIntent().getStringExtra("video_path")));
        // The view with this id holds the file's size, ending in MB.
        assertTrue(((TextView) processor.findViewById(R.id.selected_video_duration)).getText().toString().endsWith(" MB"));

        convert(processor);
        File mp3 = new File(music, "Sea.mp3");
        assertTrue(shows(processor, "Conversion complete"));
        // The progress dialog used during conversion must be dismissed by the end.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3000, MediaStoreProvider.durationMs(mp3), 150);
        Tag tag = AudioFileIO.read(mp3).getTag();
        assertEquals("Sea", tag.getFirst(FieldKey.TITLE));
        assertEquals("Ann", tag.getFirst(FieldKey.ARTIST));
        assertEquals("Summer", tag.getFirst(FieldKey.ALBUM));
        assertEquals("2020", tag.getFirst(FieldKey.YEAR));
        assertEquals("7", tag.getFirst(FieldKey.TRACK));
        assertEquals("Pop", tag.getFirst(FieldKey.GENRE));
        assertNotNull(tag.getFirstArtwork());
        // The last broadcast asks the media scanner to index the new MP3.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(mp3), scan.getData());

        // The snackbar action opens the MP3 as audio through an activity started for a result.
        processor.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent open = shadowOf(processor).getNextStartedActivityForResult().intent;
        assertEquals("audio/*", open.getType());
        assertEquals(Uri.fromFile(mp3), open.getData());

        // Notification 100 carries Open first and Dismiss second. The Dismiss intent starts
        // NotificationActivity, which must cancel the notification and finish.
        Notification notification = shadowOf(notifications()).getNotification(100);
        assertEquals("Open", notification.actions[0].title.toString());
        assertEquals("Dismiss", notification.actions[1].title.toString());
        Intent dismiss = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        Activity dismissed = Robolectric.buildActivity(NotificationActivity.class, dismiss).setup().get();
        assertNull(shadowOf(notifications()).getNotification(100));
        assertTrue(dismissed.isFinishing());
    }

    @Test
    public void wholeOtherVideoConvertedAfterSkipToMp3WithoutTagsOrNotification() throws Exception {
        // Preferences live in the file named by DEFAULT_MUSIC_FOLDER_NAME; turning
        // SHOW_NOTIFICATION_PREF off must leave no notification after conversion.
        app.getSharedPreferences(SettingsActivity.DEFAULT_MUSIC_FOLDER_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(SettingsActivity.SHOW_NOTIFICATION_PREF, false).commit();
        // An MKV video also becomes an MP3 named after it, and Skip converts all 4 seconds.
        TagsEditorActivity editor = skippedToEditor("walk.mkv", 4);
        editor.findViewById(R.id.without_tags_button).performClick();
        assertTrue(editor.isFinishing());
        ProcessorActivity processor = next(editor, ProcessorActivity.class);
        // The default here is true, so the assertion passes only when has_tags is explicitly
        // false.
        assertFalse(processor.getIntent().getBooleanExtra("has_tags", true));

        convert(processor);
        assertTrue(shows(processor, "Conversion complete"));
        assertEquals(4000, MediaStoreProvider.durationMs(new File(music, "walk.mp3")), 150);
        assertNull(shadowOf(notifications()).getNotification(100));
    }

    @Test
    public void conversionIntoAMissingFolderFails() throws Exception {
        app.getSharedPreferences(SettingsActivity.DEFAULT_MUSIC_FOLDER_NAME, Context.MODE_PRIVATE).edit()
                .putString(SettingsActivity.DEFAULT_MUSIC_FOLDER_KEY, new File(music, "gone").getPath()).commit();
        TagsEditorActivity editor = skippedToEditor("lost.mp4", 1);
        editor.findViewById(R.id.without_tags_button).performClick();
        ProcessorActivity processor = next(editor, ProcessorActivity.class);
        convert(processor);
        assertTrue(shows(processor, "Conversion Failed"));
        assertNull(shadowOf(notifications()).getNotification(100));
    }

    @Test
    public void emptyTitleIsRefusedWithATipAndACoverWithNoMediaRowIsIgnored() throws Exception {
        TagsEditorActivity editor = skippedToEditor("blank.mp4", 1);
        type(editor, R.id.meta_track_title, "");
        editor.findViewById(R.id.with_tags_button).performClick();
        // A blank title shows a toast and starts nothing, and the editor stays open.
        assertEquals(app.getString(R.string.title_is_empty_notify), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertFalse(editor.isFinishing());

        // Tapping the cover image itself also opens the picker.
        editor.findViewById(R.id.meta_cover_art).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        // A URI with no media store row gives no file path; the editor ignores it and stays open.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://elsewhere/1")));
        assertFalse(editor.isFinishing());
    }

    @Test
    public void editorAndProcessorKeepTheirVideoAndTagsWhenRotatedAndProcessorPromoAndUpWork() throws Exception {
        VideoClipperActivity clipper = clipper("spin.mp4", 2);
        clipper.findViewById(R.id.next_button).performClick();
        Intent toEditor = shadowOf(clipper).getNextStartedActivity();
        // The editor is built straight from the clipper's intent so that its controller can
        // recreate it after the cover is picked.
        ActivityController<TagsEditorActivity> controller = Robolectric.buildActivity(TagsEditorActivity.class, toEditor).setup();
        File cover = pickCover(controller.get());
        TagsEditorActivity editor = controller.recreate().get();
        // The picked cover survives recreation.
        assertNotNull(((ImageView) editor.findViewById(R.id.meta_cover_art)).getDrawable());
        type(editor, R.id.meta_track_title, "Spun");
        editor.findViewById(R.id.with_tags_button).performClick();
        Intent toProcessor = shadowOf(editor).getNextStartedActivity();
        // The path and end time pass unchanged from the clipper's intent, through the editor, to
        // the processor.
        assertEquals(toEditor.getStringExtra("video_path"), toProcessor.getStringExtra("video_path"));
        assertEquals(toEditor.getStringExtra("video_end"), toProcessor.getStringExtra("video_end"));
        assertEquals(cover.getPath(), toProcessor.getStringExtra("cover_art_path"));

        // Recreated right after setup, to check that the processor still shows its video path and
        // can still convert.
        ProcessorActivity processor = Robolectric.buildActivity(ProcessorActivity.class, toProcessor).setup().recreate().get();
        assertTrue(shows(processor, toProcessor.getStringExtra("video_path")));
        convert(processor);
        // The cover picked before recreation still ends up embedded in the MP3.
        assertNotNull(AudioFileIO.read(new File(music, "Spun.mp3")).getTag().getFirstArtwork());
        processor.findViewById(R.id.button1).performClick();
        // button1 opens the same promoted store page as the clipper's promo.
        assertEquals("market://details?id=com.mimemex.PhotoEditorPrizma",
                shadowOf(processor).getNextStartedActivity().getDataString());
        processor.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(processor.isFinishing());
    }
}
