/*
 * Lists the device's videos from the media store and sends the one tapped to VideoClipperActivity.
 * onCreate checks the storage permission. When it is granted, the single VideoFetcherTask runs at
 * once; otherwise it runs from onRequestPermissionsResult after the grant. The task builds a
 * CursorLoader on the UI thread and runs the query on a worker thread. When it finishes it stores
 * the cursor in videosCursor and hands it to the adapter, so list positions and cursor rows line
 * up for the click handler. The interstitial in adClass is also shown as soon as it loads.
 */
package com.mimemex.videotomp3;

import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.mimemex.videotomp3.helper.PermissionsManager;

public class FileChooserActivity extends AppCompatActivity {
    /**
     * Public music directory on external storage, read once when the class loads. FileList uses it
     * as the default output folder.
     */
    public static final String APP_DEFAULT_OUTPUT_FOLDER = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
            .toString();
    /**
     * Intent extra key for the chosen video's path; the click handler puts the same literal
     * "video_path".
     */
    public static final String EXTRA_FULL_VIDEO_PATH = "video_path";
    PermissionsManager permissionsManager ;
    private VideoFetcherTask fetcherTask;
    ListView videoList;
    private SwipeRefreshLayout refresher;
    private VideoAdapter videoAdapter;
    TextView emptyVideoList ;
    /**
     * Set only in onPostExecute. It is the same cursor the adapter shows, which is what lets a
     * list position index into it.
     */
    private Cursor videosCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_chooser);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"} ;
        permissionsManager = new PermissionsManager(this,permissions);
        // Request code 2 is handed back to PermissionsManager in onRequestPermissionsResult. The
        // video query below waits for the grant when access is not yet given.
        if(!permissionsManager.checkPermission())ActivityCompat.requestPermissions(this,permissions,PermissionsManager.REQUEST_CODE);

        adClass.setAdd(getApplicationContext());
        adClass.mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adClass.mInterstitialAd.show();
            }
        });

        emptyVideoList = (TextView) findViewById(R.id.video_list_empty_tv);
        videoList = (ListView) findViewById(R.id.video_list);
        // The adapter starts with no cursor; rows appear once the fetch task swaps one in.
        videoAdapter = new VideoAdapter(this, null);
        videoList.setAdapter(videoAdapter);
        videoList.setOnItemClickListener(onMediaItemClick());

        refresher = (SwipeRefreshLayout) findViewById(R.id.swipe_to_refresh_videos);
        if (refresher != null) {
            refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshVideoList();
                }
            });

            refresher.setColorSchemeResources(R.color.colorPrimaryDark, R.color.colorHyperLink, R.color.colorAccent);
        }

        fetcherTask = new VideoFetcherTask();
        // An AsyncTask can be executed only once, so this instance is started either here or in
        // onRequestPermissionsResult.
        if (permissionsManager.checkPermission()) fetcherTask.execute(1, 0);
    }

    @Override
    protected void onDestroy() {
        // changeCursor closes the cursor it replaces.
        videoAdapter.changeCursor(null);
        super.onDestroy();
    }

    private void refreshVideoList() {
        // Only clears the refresh spinner, posted to this thread's message queue; the video query
        // is not run again here.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                refresher.setRefreshing(false);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The result is passed to PermissionsManager before checkPermission is read again. The
        // PENDING check stops a second execute, which an AsyncTask rejects with
        // IllegalStateException.
        permissionsManager.fuckWithPermResult(requestCode,grantResults);
        if (permissionsManager.checkPermission() && fetcherTask.getStatus() == AsyncTask.Status.PENDING) fetcherTask.execute(1, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_file_chooser, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // Returning true marks the refresh and settings items as handled; other items go to the
        // default handling.
        boolean result ;
        switch (id) {
            case R.id.action_refresh:
                refreshVideoList();
                result = true ;
                break;
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private AdapterView.OnItemClickListener onMediaItemClick() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Moves the cursor to the tapped row. This relies on the adapter showing
                // videosCursor in the same row order.
                videosCursor.moveToPosition(position);
                // getColumnIndexOrThrow finds DATA because the task's projection includes it;
                // dropping it there would make this throw IllegalArgumentException.
                int column_index = videosCursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                String path = videosCursor.getString(column_index);
                Intent processorIntent = new Intent(FileChooserActivity.this, VideoClipperActivity.class);
                processorIntent.putExtra("video_path", path);
                startActivity(processorIntent);
                // Because this activity finishes, going back from the clipper does not return to
                // this list.
                finish();

            }
        };
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
     * so only the query itself leaves the UI thread.
     */
    public class VideoFetcherTask extends AsyncTask<Integer, Integer, Cursor> {
        private CursorLoader videoLoader;
        String[] projections = new
                String[]{
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.DISPLAY_NAME,
                MediaStore.Video.VideoColumns.SIZE
        };

        @Override
        protected void onPreExecute() {
            // Queries all external videos with no selection, sorted by display name in descending
            // order.
            videoLoader = new CursorLoader(FileChooserActivity.this,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projections, null,
                    null, MediaStore.Video.VideoColumns.DISPLAY_NAME + " DESC");
        }

        @Override
        public Cursor doInBackground(Integer... params) {
            return videoLoader.loadInBackground();
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            videosCursor = cursor ;
            // The empty-list text shows when the query returned null or no rows, and is hidden
            // otherwise.
            if(emptyVideoList!=null)emptyVideoList.setVisibility(cursor == null || cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
            videoAdapter.changeCursor(cursor);
            videoAdapter.notifyDataSetChanged();
        }
    }
}
