/*
 * Converts a chosen video to an MP3 with the bundled FFmpeg binary, optionally cut to a clip and
 * tagged with ID3 fields, then offers to open the result. onCreate reads the video path, clip
 * bounds and tag values from the launching intent, builds the output path from the saved music
 * folder preference, loads the binary and wires the run button. A click builds the argument array
 * for execFFmpegCommand, whose callbacks drive the progress dialog. On success they tag the file,
 * ask the media scanner to index it, and show a snackbar plus, unless turned off in settings, a
 * notification. mp3Path is set once in initData and reused by all of these steps.
 */
package com.mimemex.videotomp3;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.ads.AdListener;
import com.mimemex.videotomp3.helper.PermissionsManager;

import java.io.File;
import java.text.DecimalFormat;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.datatype.Artwork;

public class ProcessorActivity extends AppCompatActivity {

    private static final String TAG = ProcessorActivity.class.getSimpleName();
    /**
     * The same string names the preferences file and prefixes the folder key, matching
     * SettingsActivity's constants, so both activities share one store.
     */
    public static final String DEFAULT_MUSIC_FOLDER_NAME = "com.example.videotomp3";

    String selectedVideoPath;
    TextView selectedVideoPathTV, videoDurationTV;
    TextView outputTV, runningCommandTV;

    private ProgressDialog progressDialog;
    FFmpeg ffmpeg;

    private String clipperStartPoint, clipperEndPoint;
    /**
     * When the intent carries no tags, these fields stay empty and setMetaTags writes blanks,
     * while trackTitle stays null, which also makes initData name the file after the video.
     */
    private String trackTitle, albumTitle = "", artistName = "", trackNumber = "", trackGenre = "", albumYear = "", coverArtPath = "";
    private String mp3Path;
    private PermissionsManager permissionsManager;

    private SharedPreferences prefs;
    String appName;
    //param to use for FFmpeg binary.
    String runningCommand;

    private Button runButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_processor);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        adClass.setAdd(getApplicationContext());
        // The interstitial is shown as soon as its listener reports it has loaded.
        adClass.mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adClass.mInterstitialAd.show();
            }
        });



        appName = getString(R.string.app_name);


        String[] myPerms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        permissionsManager = new PermissionsManager(ProcessorActivity.this, myPerms);
        // The request does not block; the rest of onCreate runs at once and the answer arrives in
        // onRequestPermissionsResult.
        if (!permissionsManager.checkPermission()) {
            ActivityCompat.requestPermissions(ProcessorActivity.this, myPerms, PermissionsManager.REQUEST_CODE);
        }

        prefs = getSharedPreferences(DEFAULT_MUSIC_FOLDER_NAME, MODE_PRIVATE);
        ffmpeg = FFmpeg.getInstance(this);

        // On recreation the clip bounds and tags are read again from the launching intent, which
        // the activity keeps, and the path is restored from the saved state.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            getDataFromExtras(extras);
        } else {
            getDataFromExtras(getIntent().getExtras());
            selectedVideoPath = (String) savedInstanceState.getSerializable("video_path");
        }

        // initData needs the path, clip bounds and title read above, and it must also run before
        // listenForConvertButtonClick because it looks up runButton.
        initData();

        // Loading reports failure either by throwing or through the handler callback, and both
        // routes end in the same toast.
        loadFFmpegBinary();
        listenForConvertButtonClick();
        initUI();

        LoadAdd();
        // The listener is attached again after LoadAdd, which calls setAdd once more.
        adClass.mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adClass.mInterstitialAd.show();
            }
        });
        setButtonListener();
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back with getSerializable; a String is Serializable, so the cast
        // there holds.
        outState.putString("video_path", selectedVideoPath);
    }

    /**
     * Shows the interstitial only if one exists and has loaded; setAdd is called on both branches.
     */
    public void LoadAdd(){
        if (adClass.mInterstitialAd != null && adClass.mInterstitialAd.isLoaded()) {
            adClass.mInterstitialAd.show();
            adClass.setAdd(getApplicationContext());
        } else {
            adClass.setAdd(getApplicationContext());
        }
    }

    private void initData() {
        outputTV = (TextView) findViewById(R.id.ffmpeg_operation_output);
        selectedVideoPathTV = (TextView) findViewById(R.id.selected_video_path);
        runningCommandTV = (TextView) findViewById(R.id.running_command);
        videoDurationTV = (TextView) findViewById(R.id.selected_video_duration);
        runButton = (Button) findViewById(R.id.run_button);
        String actualVideoName;

        // Keeps only the part after the last slash; if there is no slash, lastIndexOf gives -1 and
        // the whole path is kept.
        actualVideoName = selectedVideoPath.substring(selectedVideoPath.lastIndexOf("/") + 1);
        // The video's extension, whatever it is, becomes ".mp3", so "clip.mkv" gives "clip.mp3".
        // A title from extras is used instead when present.
        String fileName = (trackTitle == null) ? (actualVideoName.replaceFirst("\\.[^.]*$", "") + ".mp3") : trackTitle + ".mp3";


        String outputPath = getAudioOutputFolder();

        // With folder "/sdcard/Music/" and video "/x/clip.mkv", mp3Path becomes
        // "/sdcard/Music/clip.mp3".
        mp3Path = outputPath + fileName;

        runningCommand = "-i " + '"' + selectedVideoPath + '"' + "  -ss " + clipperStartPoint +
                " -t " + clipperEndPoint + " -ab 128k " + '"' + mp3Path + '"';
    }

    /**
     * Broadcasts a scan request for the new file so the media library lists it; it runs after
     * tagging so the indexed entry carries the tags.
     */
    private void forceRescan() {
        Uri contentUri = Uri.fromFile(new File(mp3Path));
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
        sendBroadcast(mediaScanIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionsManager.fuckWithPermResult(requestCode, grantResults);
    }

    private String getAudioOutputFolder() {
        // The key equals SettingsActivity.DEFAULT_MUSIC_FOLDER_KEY, and both an unset key and null
        // prefs fall back to the app default folder.
        String outputPath = (prefs != null) ? prefs.getString(ProcessorActivity.DEFAULT_MUSIC_FOLDER_NAME + ".DEFAULT_MUSIC_FOLDER"
                , FileChooserActivity.APP_DEFAULT_OUTPUT_FOLDER) : FileChooserActivity.APP_DEFAULT_OUTPUT_FOLDER;

        // The stored folder has no trailing slash, so one is added before the file name is
        // appended.
        return outputPath + "/";
    }

    private void listenForConvertButtonClick() {
        runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each argument is its own array element, so paths with spaces need no quoting.
                // Without clip bounds (the clipper was skipped) the whole video is converted.
                String[] cmdArgs = (clipperStartPoint == null || clipperEndPoint == null) ? new String[]{
                        "-i", String.valueOf(selectedVideoPath),
                        "-ab", "128k",
                        String.valueOf(mp3Path)
                } : new String[]{
                        "-i", String.valueOf(selectedVideoPath),
                        "-ss", String.valueOf(clipperStartPoint),
                        "-t", String.valueOf(clipperEndPoint),
                        "-ab", "128k",
                        String.valueOf(mp3Path)
                };
                //Hide the button
                runButton.setVisibility(View.INVISIBLE);
                // After this, the button is shown again only by onFailure or by the
                // already-running exception, so after a success it stays hidden.
                execFFmpegCommand(cmdArgs);

            }
        });
    }

    private void getDataFromExtras(Bundle extras) {
        // Without extras the path is null, yet initData and initUI both need it, so the launching
        // intent must carry a "video_path" extra.
        if (extras == null) {
            selectedVideoPath = null;
        } else {
            selectedVideoPath = extras.getString("video_path");
            clipperStartPoint = extras.getString("video_start");
            clipperEndPoint = extras.getString("video_end");

            // getBoolean defaults to false, so an intent without "has_tags" leaves trackTitle null
            // and the other tags empty.
            if (extras.getBoolean("has_tags")) {
                trackTitle = extras.getString("track_title");
                albumTitle = extras.getString("album_title");
                artistName = extras.getString("artist_name");
                albumYear = extras.getString("album_year");
                trackNumber = extras.getString("track_number");
                trackGenre = extras.getString("genre");
                coverArtPath = extras.getString("cover_art_path");
            }
        }
    }

    private void initUI() {

        File vid = new File(selectedVideoPath);
        // If the file is missing, length() gives 0 and the text reads "0 MB".
        long fileSizeInBytes = vid.length();
        double fileSizeInMB = fileSizeInBytes / (1024.0 * 1024);
        DecimalFormat df = new DecimalFormat("#.##");
        // For example, 1,500,000 bytes / 1,048,576 is about 1.4305, which "#.##" formats as
        // "1.43"; an exact 5.0 prints as "5".
        String fileSizeStringMB = df.format(fileSizeInMB);
        selectedVideoPathTV.setText(selectedVideoPath);
        fileSizeStringMB += " MB";
        videoDurationTV.setText(fileSizeStringMB);


        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Conversion in progress...");
        // Since the dialog cannot be cancelled, it stays up from onStart until onFinish dismisses
        // it.
        progressDialog.setCancelable(false);
    }

    private void loadFFmpegBinary() {
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onFailure() {
                    reportUnsupportedException();
                }
            });
        } catch (FFmpegNotSupportedException e) {
            reportUnsupportedException();
        }
    }


    private void execFFmpegCommand(final String[] command) {
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                @Override
                public void onSuccess(String message) {
                    // Tags are written before the rescan so the media scanner indexes the tagged
                    // file.
                    setMetaTags(mp3Path);
                    forceRescan();
                    Snackbar.make(findViewById(R.id.processor_activity_parent), "Conversion complete",
                            Snackbar.LENGTH_INDEFINITE).setAction("OPEN",
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    File file = new File(mp3Path);
                                    Intent intent = new Intent();
                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(file), "audio/*");
                                    startActivityForResult(intent, 10);

                                }
                            }).setActionTextColor(Color.CYAN).show();

                    boolean showNotifications = true;
                    // The preference defaults to true when it is absent, and also when prefs is
                    // null; SettingsActivity's switch writes it.
                    if (prefs != null) {
                        showNotifications = prefs.getBoolean("show_noti", true);

                    }

                    if (showNotifications) {
                        notifyCompletion(null);
                    }

                }

                @Override
                public void onProgress(String message) {

                    // Each progress message from ffmpeg replaces the previous one, so only the
                    // latest is shown.
                    progressDialog.setMessage("Progress: " + message);
                }

                @Override
                public void onStart() {
                    progressDialog.setMessage("Processing...");
                    progressDialog.show();
                }

                @Override
                public void onFinish() {

                    progressDialog.dismiss();

                }

                @Override
                public void onFailure(String message) {
                    // The button returns so the user can retry the same conversion.
                    runButton.setVisibility(View.VISIBLE);
                    Snackbar.make(findViewById(R.id.processor_activity_parent), "Conversion Failed",
                            Snackbar.LENGTH_SHORT).show();
                }


            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Execution was refused because a command is already running, so the button is
            // restored.
            runButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the MP3, overwrites each tag field, attaches the cover and commits. Any exception
     * along the way skips the commit and is swallowed, so the file stays untagged while the
     * success snackbar and notification still appear.
     */
    private void setMetaTags(String fullMp3Path) {
        AudioFile audioFile;
        Tag metaTag;
        try {
            audioFile = AudioFileIO.read(new File(fullMp3Path));
            metaTag = audioFile.getTag();
            metaTag.setField(FieldKey.ARTIST, artistName);
            metaTag.setField(FieldKey.TITLE, trackTitle);
            // An empty track number is left out, as jaudiotagger can't parse it as a number.
            if (!trackNumber.equals("")) metaTag.setField(FieldKey.TRACK, trackNumber);
            metaTag.setField(FieldKey.ALBUM, albumTitle);
            metaTag.setField(FieldKey.GENRE, trackGenre);
            metaTag.setField(FieldKey.YEAR, albumYear);
            setAlbumImage(metaTag);
            audioFile.commit();
        } catch (Exception e) {
        }
    }

    /**
     * A cover is added only when coverArtPath is non-null. Exceptions from reading the image
     * propagate to setMetaTags, which then skips the commit.
     */
    private void setAlbumImage(Tag metaTag) throws Exception {
        if (coverArtPath != null) {
            Artwork artwork;
            artwork = Artwork.createArtworkFromFile(new File(coverArtPath));
            metaTag.addField(artwork);
            metaTag.setField(artwork);
        }
    }


    private void reportUnsupportedException() {
        Toast.makeText(getApplicationContext(), "Operation not supported", Toast.LENGTH_SHORT).show();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's up arrow simply closes this activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds a notification whose tap and "Open" action both play mp3Path, with a "Dismiss" action
     * built for the same ID.
     */
    public void notifyCompletion(View view) {
        File file = new File(mp3Path);
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "audio/*");
        // Because the ID is fixed, a later completion replaces the earlier notification instead of
        // adding a second one.
        int notificationID = 100;
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code and
        // intent match, so the Open action always carries the current file URI.
        PendingIntent pendingIntent = PendingIntent.getActivity(ProcessorActivity.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        PendingIntent dismissIntent = NotificationActivity.getDismissIntent(notificationID, ProcessorActivity.this);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder
                .setContentTitle(appName)
                .setContentText("Conversion complete")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.appicon)
                .addAction(R.drawable.ic_play_circle_filled_white_18dp, "Open", pendingIntent)
                .addAction(R.drawable.ic_close_white_18dp, "Dismiss", dismissIntent)
                .setAutoCancel(true);


        Notification noti = builder.build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // hide the notification after its selected; repeat its alert until it is handled
        noti.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;

        notificationManager.notify(notificationID, noti);

    }

    /**
     * Sets up a promotion area: the frame is hidden when the promoted package is installed,
     * button2 pulses, and all three buttons open its store page. Each step has its own try block,
     * so one missing or mistyped view does not stop the others.
     */
    private void setButtonListener(){

        LinearLayout adFrame=(LinearLayout)this.findViewById(R.id.myadframe);
        Button button1=null,button2=null;
        ImageButton button3=null;

        try{
            button1=(Button)findViewById(R.id.button1);
            button2=(Button)findViewById(R.id.button2);
            button3=(ImageButton)findViewById(R.id.button3);
        }catch(Exception e){e.printStackTrace();}

        String PACKAGE_NAME="com.mimemex.PhotoEditorPrizma";
        // The frame is hidden only when the package is found on the device.
        if(appInstalledOrNot(PACKAGE_NAME)){  adFrame.setVisibility(View.GONE);
        }

        ScaleAnimation pulse=null;

        try{
            // The button scales between 95% and 110% around its centre. Each pass takes 500 ms,
            // and an infinite repeat count with REVERSE makes it pulse without end.
            pulse =new ScaleAnimation(0.95f, 1.1f, 0.95f, 1.1f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            pulse.setDuration(500);
            pulse.setFillAfter(true);
            pulse.setRepeatMode(Animation.REVERSE);

            pulse.setRepeatCount(Animation.INFINITE);
        }catch(Exception e){e.printStackTrace();}

        // If the ScaleAnimation could not be built, pulse is still null here; any exception is
        // caught so the click listeners below are still set.
        try{  button2.startAnimation(pulse);
        }catch(Exception e){e.printStackTrace();}

        try{
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {  gotoPhotoEditor();
                }   });
        }catch(Exception e){e.printStackTrace();}

        try{
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {  gotoPhotoEditor();
                }  });  }catch(Exception e){e.printStackTrace();}

        try{
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {  gotoPhotoEditor();
                }  });   }catch(Exception e){e.printStackTrace();}

    }

    private void gotoPhotoEditor(){

        final String appPackageName = "com.mimemex.PhotoEditorPrizma";

        // The market: scheme opens a store app; if no activity handles it, the web page for the
        // same package is opened instead.
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store page off the back stack, while NEW_DOCUMENT with
        // MULTIPLE_TASK opens it in a task of its own.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which yields false.
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
}
