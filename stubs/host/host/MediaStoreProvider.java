/*
 * Stand-in for the phone's media store, which Robolectric lacks: a content provider for the
 * "media" authority that answers from the real files under the emulated external storage, serves
 * each row's file with its type, and registers each indexed video's duration (read with ffprobe),
 * size and middle frame (taken with ffmpeg) with Robolectric's MediaMetadataRetriever, as the
 * phone's metadata reader would find them.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private static final List<String> VIDEO_TYPES = Arrays.asList("mp4", "3gp", "mkv", "webm", "avi", "mov");
    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    /**
     * Lays out an empty emulated external storage (target/sdcard) with its public Music folder, and
     * registers this provider as the phone's media store. Returns the storage folder.
     */
    public static File install() {
        File storage = new File("target/sdcard").getAbsoluteFile();
        delete(storage);
        new File(storage, Environment.DIRECTORY_MUSIC).mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        return storage;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * The file's duration in milliseconds, read with ffprobe; 0 when it has none.
     */
    public static int durationMs(File file) {
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "csv=p=0", file.getPath()).redirectErrorStream(true).start();
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            process.waitFor();
            return (int) Math.round(Double.parseDouble(line.trim()) * 1000);
        } catch (IOException | InterruptedException | RuntimeException e) {
            return 0;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Answers external/video/media and external/images/media, optionally with a row id, with the
     * asked columns (_id, _data, _display_name, _size) in the asked order, sorted by
     * "column [ASC|DESC]". Ids number the files of a kind in path order, from 1.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // selection and selectionArgs are ignored, so every file of the asked kind comes back. The
        // phone's media store filters rows by them.
        List<String> segments = uri.getPathSegments();
        boolean video = segments.get(1).equals("video");
        List<File> files = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), video ? VIDEO_TYPES : IMAGE_TYPES, files);
        Collections.sort(files);
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            // Ids are positions in path order, so adding a file can renumber the others. The
            // phone's media store keeps each row's id fixed.
            long id = i + 1;
            if (segments.size() > 3 && Long.parseLong(segments.get(3)) != id) {
                continue;
            }
            if (video) {
                index(file);
            }
            rows.add(new Object[]{id, file.getPath(), file.getName(), file.length()});
        }
        if (sortOrder != null) {
            String[] order = sortOrder.trim().split("\\s+");
            final int column = column(order[0]);
            final int sign = order.length > 1 && order[1].equalsIgnoreCase("DESC") ? -1 : 1;
            Collections.sort(rows, new Comparator<Object[]>() {
                @SuppressWarnings("unchecked")
                @Override
                public int compare(Object[] a, Object[] b) {
                    return sign * ((Comparable<Object>) a[column]).compareTo(b[column]);
                }
            });
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : rows) {
            Object[] values = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                values[c] = row[column(projection[c])];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /**
     * Registers what the metadata reader finds in a video: its duration under its file URI, and
     * under its path, where thumbnails are made from, also its size and its middle frame.
     */
    private void index(File file) {
        int duration = durationMs(file);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(getContext(), Uri.fromFile(file)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        DataSource path = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        Bitmap frame = frame(file, duration / 2000.0);
        if (frame != null) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                    String.valueOf(frame.getWidth()));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                    String.valueOf(frame.getHeight()));
            ShadowMediaMetadataRetriever.addFrame(path, duration * 1000L / 2, frame);
        }
    }

    /** The video's frame at `seconds`, taken as a PNG with ffmpeg; null when it has none. */
    private static Bitmap frame(File file, double seconds) {
        try {
            Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", String.valueOf(seconds), "-i",
                    file.getPath(), "-frames:v", "1", "-f", "image2pipe", "-c:v", "png", "-")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            byte[] png;
            try (InputStream in = process.getInputStream()) {
                png = in.readAllBytes();
            }
            process.waitFor();
            return BitmapFactory.decodeByteArray(png, 0, png.length);
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    private static int column(String name) {
        int column = Arrays.asList(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE).indexOf(name);
        if (column < 0) {
            throw new IllegalArgumentException("Unknown column " + name);
        }
        return column;
    }

    private static void collect(File dir, List<String> types, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = child.getName();
            if (child.isDirectory()) {
                collect(child, types, files);
            } else if (types.contains(extension(name))) {
                files.add(child);
            }
        }
    }

    private static String extension(String name) {
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }

    /** The file of a row URI (one that ends in an id); null for a list URI or a missing row. */
    private File file(Uri uri) {
        if (uri.getPathSegments().size() <= 3) {
            return null;
        }
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            return cursor.moveToFirst() ? new File(cursor.getString(0)) : null;
        }
    }

    /** A row's MIME type, from its file's extension. */
    @Override
    public String getType(Uri uri) {
        File file = file(uri);
        return file == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension(file.getName()));
    }

    /** A row's file, opened read-only. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        if (file == null) {
            throw new FileNotFoundException("No row at " + uri);
        }
        // The file is always opened read-only, whatever `mode` asks for. The phone's media store
        // also opens rows for writing.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // No row is added and null is returned. The phone's media store inserts a row and returns
        // its URI.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted and 0 rows are reported. The phone's media store removes the matching
        // rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing changes and 0 rows are reported. The phone's media store updates the matching
        // rows.
        return 0;
    }
}
