/*
 * Collects tag values and an optional cover image for the audio that the next screen produces,
 * then forwards them with the video path and clip bounds to ProcessorActivity. The video path and
 * clip bounds arrive as intent extras, survive recreation through onSaveInstanceState, and are
 * passed on unchanged under the same keys. initUI prefills the title from the video file name, and
 * the image chooser's result sets coverArtPath. Either of two button handlers ends the screen: one
 * sends every field with has_tags true, the other sends only a title with has_tags false.
 */
package com.mimemex.videotomp3;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.mimemex.videotomp3.helper.PermissionsManager;

import java.io.File;

public class TagsEditorActivity extends AppCompatActivity {
    /**
     * Boolean extra that tells the next screen which launch path was taken;
     * launchNextActivityWithTags sets it true and launchNextActivityWithoutTags sets it false.
     */
    public static final String EXTRA_ACTIVITY_HAS_TAGS = "has_tags";

    public static final String EXTRA_TAG_TRACK_TITLE = "track_title";
    public static final String EXTRA_TAG_TRACK_NUMBER = "track_number";

    public static final String EXTRA_TAG_ARTIST_NAME = "artist_name";
    public static final String EXTRA_TAG_ALBUM_TITLE = "album_title";
    public static final String EXTRA_TAG_ALBUM_YEAR = "album_year";

    public static final String EXTRA_TAG_GENRE = "genre";

    /**
     * Carries a file path, not a URI, and its value may be null when no cover was picked or when
     * the picked URI had no DATA column.
     */
    public static final String EXTRA_TAG_COVER_ART_PATH = "cover_art_path";

    /**
     * Request code passed to the image chooser; onActivityResult matches it to recognise the
     * chooser's result.
     */
    private static final int SELECT_COVER_ART = 1;

    private FloatingActionButton coverArtChooser;
    private ImageView coverArtView;

    private EditText trackTitleET;
    private EditText albumTitleET;
    private EditText artistNameET;
    private EditText trackNumberET;
    private EditText albumYearET;
    private EditText genreET;

    /**
     * File path of the source video, which initUI and both launch methods read; it stays null when
     * the screen was started without extras.
     */
    private String selectedVideoPath;
    /**
     * Start and end bounds arrive as already formatted strings from the clipping screen and are
     * forwarded as they are.
     */
    private String clipStartPoint;
    private String clipEndPoint;
    private PermissionsManager permissionsManager;

    /**
     * Set by onActivityResult and restored from saved state, so initUI can reload the preview
     * after recreation.
     */
    private String coverArtPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags_editor);

        // The up arrow this enables is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        permissionsManager = new PermissionsManager(this, permissions);

        // Storage write permission is requested only when it is not already held; the answer
        // arrives in onRequestPermissionsResult.
        if (!permissionsManager.checkPermission())
            ActivityCompat.requestPermissions(TagsEditorActivity.this,
                    permissions,
                    PermissionsManager.REQUEST_CODE);


        adClass.setAdd(getApplicationContext());
        // The listener shows the interstitial as soon as it finishes loading, so no further call
        // is needed to display it.
        adClass.mInterstitialAd.setAdListener(new AdListener() {
            public void onAdLoaded() {
                super.onAdLoaded();
                adClass.mInterstitialAd.show();
            }
        });
        coverArtChooser = (FloatingActionButton) findViewById(R.id.meta_cover_art_chooser);
        coverArtView = (ImageView) findViewById(R.id.meta_cover_art);

        trackTitleET = (EditText) findViewById(R.id.meta_track_title);
        albumTitleET = (EditText) findViewById(R.id.meta_album_title);
        artistNameET = (EditText) findViewById(R.id.meta_artist_name);
        trackNumberET = (EditText) findViewById(R.id.meta_track_number);
        albumYearET = (EditText) findViewById(R.id.meta_album_year);
        genreET = (EditText) findViewById(R.id.meta_genre);



        // On a fresh start the path and clip bounds come from the launching intent. After
        // recreation they are read back from the saved state under the same keys, with the picked
        // cover art path. The bounds stay null when the timing step was skipped, because that path
        // sends only the video path.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                selectedVideoPath = null;
            } else {
                selectedVideoPath = extras.getString("video_path");
                clipStartPoint = extras.getString(VideoClipperActivity.EXTRA_VIDEO_START_POINT);
                clipEndPoint = extras.getString(VideoClipperActivity.EXTRA_VIDEO_END_POINT);
            }
        } else {
            selectedVideoPath = (String) savedInstanceState.getSerializable("video_path");
            clipStartPoint = (String) savedInstanceState.getSerializable(VideoClipperActivity.EXTRA_VIDEO_START_POINT);
            clipEndPoint = (String) savedInstanceState.getSerializable(VideoClipperActivity.EXTRA_VIDEO_END_POINT);
            coverArtPath = (String) savedInstanceState.getSerializable(EXTRA_TAG_COVER_ART_PATH);
        }

        // Runs after the fields are restored, because it reads selectedVideoPath and coverArtPath.
        initUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same keys the launching intent uses, so onCreate reads both sources the
        // same way.
        outState.putString("video_path", selectedVideoPath);
        outState.putString(VideoClipperActivity.EXTRA_VIDEO_START_POINT, clipStartPoint);
        outState.putString(VideoClipperActivity.EXTRA_VIDEO_END_POINT, clipEndPoint);
        outState.putString(EXTRA_TAG_COVER_ART_PATH, coverArtPath);
    }

    private void initUI() {
        if (selectedVideoPath != null) {
            // Takes the text after the last slash and removes every ".mp4" in it, e.g.
            // "/sdcard/Movies/clip.mp4" gives "clip"; a name such as "clip.mkv" keeps its
            // extension.
            String mp3File = selectedVideoPath.substring(selectedVideoPath.lastIndexOf("/") + 1).replace(".mp4", "");
            trackTitleET.setText(mp3File);
        }

        // After recreation the preview is rebuilt from the saved file path, because the chooser's
        // URI is not kept.
        if (coverArtPath != null) coverArtView.setImageURI(Uri.fromFile(new File(coverArtPath)));

        CoverArtChooserListener chooserListener = new CoverArtChooserListener();
        // The button and the image open the same chooser.
        coverArtChooser.setOnClickListener(chooserListener);
        coverArtView.setOnClickListener(chooserListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick leaves the earlier cover and path as they were.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_COVER_ART) {
                Uri selectedImageUri = data.getData();

                // The path is kept for the next screen, while the preview uses the URI directly,
                // so the image can still show when the path resolves to null.
                coverArtPath = getPathFromUri(selectedImageUri);
                coverArtView.setImageURI(selectedImageUri);
            }
        }
    }

    /**
     * Resolves a content URI to a file path through the DATA column. Returns null when the query
     * yields no cursor, no DATA column or no row.
     */
    private String getPathFromUri(Uri contentUri) {
        String res = null;
        String[] projections = { MediaStore.Images.Media.DATA };
        Cursor imagesCursor = getContentResolver().query(contentUri, projections, null, null, null);
        if (imagesCursor == null) {
            return null;
        }
        int columnIndex = imagesCursor.getColumnIndex(MediaStore.Images.Media.DATA);
        // getColumnIndex gives -1 when the provider has no DATA column, and moveToFirst is false
        // on an empty cursor; only the first row is read.
        if (columnIndex >= 0 && imagesCursor.moveToFirst()) {
            res = imagesCursor.getString(columnIndex);
        }
        // The cursor is closed before returning, whether or not a row was found.
        imagesCursor.close();

        return res;
    }

    private class CoverArtChooserListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, SELECT_COVER_ART);
        }
    }

    public void launchNextActivityWithoutTags(View view) {
        String trackTitle;

        // An empty title falls back to the video path with every "mp4" replaced by "mp3", e.g.
        // "/sdcard/a.mp4" becomes "/sdcard/a.mp3", which is a full path rather than a bare name.
        if (trackTitleET.getText().toString().equals(""))
            trackTitle = selectedVideoPath.replace("mp4", "mp3");
        else
            trackTitle = trackTitleET.getText().toString();

        Intent intent = new Intent(this, ProcessorActivity.class);
        // Only the title and the source extras are sent; the other tag extras are left out of this
        // intent.
        intent.putExtra(EXTRA_ACTIVITY_HAS_TAGS, false);
        intent.putExtra(EXTRA_TAG_TRACK_TITLE, trackTitle);

        intent.putExtra("video_path", selectedVideoPath);
        intent.putExtra(VideoClipperActivity.EXTRA_VIDEO_START_POINT, clipStartPoint);
        intent.putExtra(VideoClipperActivity.EXTRA_VIDEO_END_POINT, clipEndPoint);

        startActivity(intent);
        // Finishing here takes this screen off the back stack, so Back from the next screen skips
        // it.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The up arrow closes this screen instead of navigating to a parent.
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * An empty title is rejected with a toast and the screen stays open; the other fields may be
     * empty and are sent as empty strings.
     */
    public void launchNextActivityWithTags(View view) {
        String trackTitle = trackTitleET.getText().toString();
        String albumTitle = albumTitleET.getText().toString();
        String albumYear = albumYearET.getText().toString();
        String artistName = artistNameET.getText().toString();
        String trackNumber = trackNumberET.getText().toString();
        String genre = genreET.getText().toString();

        if (trackTitle.equals("")) {
            Toast.makeText(this, getString(R.string.title_is_empty_notify), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, ProcessorActivity.class);
            intent.putExtra(EXTRA_ACTIVITY_HAS_TAGS, true);

            intent.putExtra(EXTRA_TAG_TRACK_TITLE, trackTitle);

            intent.putExtra(EXTRA_TAG_ARTIST_NAME, artistName);
            intent.putExtra(EXTRA_TAG_ALBUM_TITLE, albumTitle);
            intent.putExtra(EXTRA_TAG_ALBUM_YEAR, albumYear);
            intent.putExtra(EXTRA_TAG_TRACK_NUMBER, trackNumber);

            intent.putExtra(EXTRA_TAG_GENRE, genre);

            // Null when no cover was picked or its path could not be resolved.
            intent.putExtra(EXTRA_TAG_COVER_ART_PATH, coverArtPath);

            intent.putExtra("video_path", selectedVideoPath);
            intent.putExtra(VideoClipperActivity.EXTRA_VIDEO_START_POINT, clipStartPoint);
            intent.putExtra(VideoClipperActivity.EXTRA_VIDEO_END_POINT, clipEndPoint);

            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes the request code and results to the PermissionsManager built in onCreate.
        permissionsManager.fuckWithPermResult(requestCode, grantResults);
    }

}
