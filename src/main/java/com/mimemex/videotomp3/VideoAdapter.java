/*
 * Binds each row of a video cursor to a list item that shows its display name and a thumbnail made
 * from the file in the DATA column. setData can swap in a new cursor later.
 */
package com.mimemex.videotomp3;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class VideoAdapter extends CursorAdapter {
    private Context mContext;
    private Cursor mCursor;

    public VideoAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
        mContext = context;
        mCursor = cursor;
    }

    public void setData(Cursor data) {
        // A null cursor is ignored, so the old rows stay on screen; changeCursor closes the cursor
        // it replaces.
        if (data != null) {
            changeCursor(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.video_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        TextView tvName = (TextView) view.findViewById(R.id.video_display_name);
        ImageView thumbnailView = (ImageView) view.findViewById(R.id.video_thumbnail);

        // getColumnIndexOrThrow throws IllegalArgumentException when the query did not include
        // DISPLAY_NAME or DATA.
        String displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME));
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
        // The thumbnail is decoded from the file on every bind, on the calling thread;
        // createVideoThumbnail returns null when the file cannot be read, which leaves the image
        // view empty.
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(cursor.getString(column_index), MediaStore.Video.Thumbnails.MINI_KIND);

        tvName.setText(displayName);
        thumbnailView.setContentDescription(displayName);
        thumbnailView.setImageBitmap(thumbnail);
    }

}
