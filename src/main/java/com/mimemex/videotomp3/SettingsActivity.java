/*
 * Lets the user pick the folder that converted MP3s go to and toggle completion notifications,
 * storing both in the preferences file that ProcessorActivity reads. onCreate attaches the switch
 * listener before refreshUI sets the switch from preferences, so if that setChecked does fire the
 * listener, it only writes the stored value back. showMusicFolderChooserDialog takes the clicked
 * View, saves the chosen folder's absolute path and redraws the screen.
 */
package com.mimemex.videotomp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.mimemex.videotomp3.helper.PermissionsManager;

import java.io.File;

public class SettingsActivity extends AppCompatActivity {

    public static final String DEFAULT_MUSIC_FOLDER_NAME = "com.example.videotomp3";
    /**
     * ProcessorActivity builds this same key from its own constant, and it reads "show_noti" as a
     * literal, so renaming these values breaks that link.
     */
    public static final String DEFAULT_MUSIC_FOLDER_KEY = DEFAULT_MUSIC_FOLDER_NAME+".DEFAULT_MUSIC_FOLDER";
    public static final String SHOW_NOTIFICATION_PREF = "show_noti";
    SharedPreferences prefs;
    private PermissionsManager permissionsManager;
    private Switch showNotificationSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String[] myPerms = {"android.permission.WRITE_EXTERNAL_STORAGE"};

        permissionsManager = new PermissionsManager(SettingsActivity.this, myPerms);
        if (!permissionsManager.checkPermission()) {
            ActivityCompat.requestPermissions(SettingsActivity.this, myPerms, PermissionsManager.REQUEST_CODE);
        }
        showNotificationSwitch=(Switch)findViewById(R.id.notification_switch);
        prefs = getSharedPreferences(DEFAULT_MUSIC_FOLDER_NAME,MODE_PRIVATE);
        listenForSwitchChange();
        refreshUI();
        adClass.setAdd(getApplicationContext());
        adClass.mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adClass.mInterstitialAd.show();
            }
        });
    }

    private void listenForSwitchChange() {
        showNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so ProcessorActivity sees the new value immediately.
                prefs.edit().putBoolean(SHOW_NOTIFICATION_PREF,isChecked).apply();
            }
        });

    }

    public void showMusicFolderChooserDialog(View view) {

        FileChooser fileChooser =new FileChooser(SettingsActivity.this);
        fileChooser.setFileListener(new FileChooser.FileSelectedListener() {
            @Override
            public void fileSelected(File file) {
                // The path is stored without a trailing slash; ProcessorActivity appends "/" when
                // it builds the output path.
                prefs.edit().putString(DEFAULT_MUSIC_FOLDER_KEY,file.getAbsolutePath()).apply();
                Snackbar.make(findViewById(R.id.settings_activity_layout_root), "Default Music folder updated",
                        Snackbar.LENGTH_SHORT).show();
                refreshUI();
            }
        });

        fileChooser.showDialog();
    }

    private void refreshUI() {
        // Until a folder is chosen, the app default folder is shown, the same fallback
        // ProcessorActivity uses.
        String currentDefaultPath = prefs.getString(DEFAULT_MUSIC_FOLDER_KEY, FileChooserActivity.APP_DEFAULT_OUTPUT_FOLDER);
        TextView folderTV = (TextView) findViewById(R.id.settings_default_music_folder);
        folderTV.setText(currentDefaultPath);
        // The switch starts on when nothing is stored, matching ProcessorActivity's default.
        boolean showNoti = prefs.getBoolean(SHOW_NOTIFICATION_PREF,true);
        showNotificationSwitch.setChecked(showNoti);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionsManager.fuckWithPermResult(requestCode, grantResults);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
