/*
 * Robolectric tests for the dashboard and everything it opens. They check the button layout scaled
 * to screen height, and the screens, store and share intents the buttons start. They also check
 * the more-apps screen shown on back, and the settings flow in which a folder picked in
 * FileChooser becomes the folder that FileList lists.
 */
package com.mimemex.videotomp3;

import static com.mimemex.videotomp3.Screens.next;
import static com.mimemex.videotomp3.Screens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Screens.fresh();
    }

    private static DashboardScreen dashboard() {
        return Robolectric.buildActivity(DashboardScreen.class).setup().get();
    }

    /**
     * Depth-first search of a view tree for the first ListView, used to reach the list FileChooser
     * puts inside its dialog; returns null when there is none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /**
     * Taps the row whose item equals name and fails the test if no row matches; FileChooser's rows
     * are plain strings, so this compares folder names.
     */
    private static void tap(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void launcherOpensTheDashboardWithFiveButtonsSizedFromTheScreenHeight() {
        // The package's launcher entry must be the dashboard.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(DashboardScreen.class.getName(), launch.getComponent().getClassName());
        DashboardScreen dashboard = Robolectric.buildActivity(DashboardScreen.class, launch).setup().get();
        for (int id : new int[]{R.id.VtoM, R.id.ConvertedAudio, R.id.txtRate, R.id.txtShare, R.id.txtSetting}) {
            assertTrue(dashboard.findViewById(id).isShown());
        }
        // Expected sizes scale with screen height in steps of 1/1280 using integer division. At a
        // height of 1280 the icon is 355 high and 430*355/350 = 436 wide, and the rate button is
        // 188 square.
        int height = app.getResources().getDisplayMetrics().heightPixels;
        RelativeLayout.LayoutParams icon = (RelativeLayout.LayoutParams) dashboard.findViewById(R.id.icon).getLayoutParams();
        assertEquals(355 * height / 1280, icon.height);
        assertEquals(430 * icon.height / 350, icon.width);
        RelativeLayout.LayoutParams convert = (RelativeLayout.LayoutParams) dashboard.findViewById(R.id.VtoM).getLayoutParams();
        // The inner division rounds the scaled height first: at 800 pixels, 141*800/1280 is 88, so
        // the width is 605*88/141 = 377, one less than 605*800/1280 = 378.
        assertEquals(605 * (141 * height / 1280) / 141, convert.width);
        assertEquals(20 * height / 1280, convert.topMargin);
        View rate = dashboard.findViewById(R.id.txtRate);
        assertEquals(188 * height / 1280, rate.getLayoutParams().width);
        assertEquals(rate.getLayoutParams().width, rate.getLayoutParams().height);
    }

    @Test
    public void buttonsOpenTheirScreensTheStorePageAndTheShareChooser() {
        DashboardScreen dashboard = dashboard();
        dashboard.findViewById(R.id.VtoM).performClick();
        next(dashboard, FileChooserActivity.class);
        dashboard.findViewById(R.id.ConvertedAudio).performClick();
        next(dashboard, FileList.class);
        dashboard.findViewById(R.id.txtSetting).performClick();
        next(dashboard, SettingsActivity.class);

        dashboard.findViewById(R.id.txtShare).performClick();
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share text is the app's store page, wrapped in a chooser.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        String page = "http://play.google.com/store/apps/details?id=com.mimemex.videotomp3";
        assertEquals(page, share.getStringExtra(Intent.EXTRA_TEXT));

        dashboard.findViewById(R.id.txtRate).performClick();
        assertEquals("market://details?id=com.mimemex.videotomp3", shadowOf(dashboard).getNextStartedActivity().getDataString());
        // Without a store app the same page opens on the web.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(page));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        dashboard.findViewById(R.id.txtRate).performClick();
        assertEquals(page, shadowOf(dashboard).getNextStartedActivity().getDataString());
    }

    @Test
    public void backOpensMoreAppsWhoseGridOpensStorePagesAndWhichOnlyExitOrCancelLeave() {
        DashboardScreen dashboard = dashboard();
        // Back finishes the dashboard and opens MoreApps instead of simply leaving.
        dashboard.onBackPressed();
        assertTrue(dashboard.isFinishing());
        MoreApps moreApps = next(dashboard, MoreApps.class);
        RecyclerView grid = (RecyclerView) moreApps.findViewById(R.id.rcMoreApps);
        // Three columns; the first cell shows the first configured app, and a tap opens its store
        // page.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        View cell = grid.getChildAt(0);
        assertEquals("Photo Editor Prizma", ((TextView) cell.findViewById(R.id.txtAppName)).getText().toString());
        cell.performClick();
        assertEquals("market://details?id=com.mimemex.PhotoEditorPrizma",
                shadowOf(moreApps).getNextStartedActivity().getDataString());

        // Back is ignored on MoreApps; only Cancel or Exit leave it.
        moreApps.onBackPressed();
        assertFalse(moreApps.isFinishing());
        moreApps.findViewById(R.id.txtCancel).performClick();
        assertTrue(moreApps.isFinishing());
        // Cancel finishes MoreApps and returns to a new dashboard, whose own back opens MoreApps
        // again for the Exit check.
        DashboardScreen again = next(moreApps, DashboardScreen.class);
        again.onBackPressed();
        MoreApps exit = next(again, MoreApps.class);
        exit.findViewById(R.id.txtExit).performClick();
        assertTrue(exit.isFinishing());
    }

    @Test
    public void folderChosenInSettingsIsTheOneFileListListsAndTheSwitchIsStored() throws Exception {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File podcasts = new File(music, "Podcasts");
        podcasts.mkdirs();
        new File(podcasts, "talk.mp3").createNewFile();
        DashboardScreen dashboard = dashboard();
        dashboard.findViewById(R.id.txtSetting).performClick();
        SettingsActivity settings = next(dashboard, SettingsActivity.class);
        // Settings starts with the public Music folder and notifications on; tapping the switch
        // stores false at once.
        assertTrue(shows(settings, music.getPath()));
        Switch noti = (Switch) settings.findViewById(R.id.notification_switch);
        assertTrue(noti.isChecked());
        noti.performClick();
        assertFalse(app.getSharedPreferences(SettingsActivity.DEFAULT_MUSIC_FOLDER_NAME, Context.MODE_PRIVATE)
                .getBoolean(SettingsActivity.SHOW_NOTIFICATION_PREF, true));

        settings.findViewById(R.id.settings_choose_folder).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The chooser starts at external storage. Going into Music, up with "..", and back in
        // again checks both directions before Podcasts is opened.
        ListView folders = listIn(dialog.getWindow().getDecorView());
        tap(folders, "Music");
        tap(folders, "..");
        tap(folders, "Music");
        tap(folders, "Podcasts");
        // The positive button hands the folder on show, Podcasts, to Settings, which shows the new
        // path and a confirmation once the main looper runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(settings, podcasts.getPath()));
        assertTrue(shows(settings, "Default Music folder updated"));

        dashboard.findViewById(R.id.ConvertedAudio).performClick();
        FileList list = next(dashboard, FileList.class);
        // FileList heads its list with the folder path plus a trailing slash, and talk.mp3 is its
        // single row.
        assertTrue(shows(list, podcasts.getPath() + "/"));
        ListView files = (ListView) list.findViewById(R.id.List);
        assertEquals(1, files.getCount());
        View row = files.getAdapter().getView(0, null, files);
        assertEquals("talk.mp3", ((TextView) row.findViewById(R.id.txtmesssage)).getText().toString());
        files.performItemClick(row, 0, 0);
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        assertEquals(Uri.fromFile(new File(podcasts, "talk.mp3")), play.getData());
    }

    @Test
    public void fileListOfAMissingFolderIsEmpty() {
        app.getSharedPreferences(SettingsActivity.DEFAULT_MUSIC_FOLDER_NAME, Context.MODE_PRIVATE).edit()
                .putString(SettingsActivity.DEFAULT_MUSIC_FOLDER_KEY, "/no/such/folder").commit();
        FileList list = Robolectric.buildActivity(FileList.class).setup().get();
        assertEquals(0, ((ListView) list.findViewById(R.id.List)).getCount());
    }
}
