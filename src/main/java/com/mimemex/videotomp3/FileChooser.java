/*
 * Lets the user walk through folders starting at external storage and hand one of them to a
 * listener. The constructor builds the list and the dialog, then calls refresh, which is the only
 * place currentPath changes. Row taps call refresh again, and the positive button reads
 * currentPath at the moment it is pressed.
 */
package com.mimemex.videotomp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A dialog for picking a folder: it lists the current folder's subfolders, with ".." to go up; a
 * tap opens a subfolder, and Select hands the current folder to the listener.
 */
public class FileChooser {
    private static final String PARENT_DIR = "..";

    private final Activity activity;
    private final ListView list;
    private final AlertDialog dialog;
    private File currentPath;
    private FileSelectedListener fileListener;

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    public FileChooser setFileListener(FileSelectedListener fileListener) {
        this.fileListener = fileListener;
        return this;
    }

    public FileChooser(Activity activity) {
        this.activity = activity;
        list = new ListView(activity);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                String name = (String) list.getItemAtPosition(which);
                // Rows hold bare names, so a tapped name is resolved against the current folder,
                // while ".." moves to its parent.
                refresh(name.equals(PARENT_DIR) ? currentPath.getParentFile() : new File(currentPath, name));
            }
        });
        dialog = new AlertDialog.Builder(activity)
                .setView(list)
                .setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Reports the folder on show; tapping a row only opens that folder.
                        fileListener.fileSelected(currentPath);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Must follow create(), since refresh sets the dialog's title.
        refresh(Environment.getExternalStorageDirectory());
    }

    public void showDialog() {
        dialog.show();
    }

    private void refresh(File path) {
        currentPath = path;
        List<String> names = new ArrayList<String>();
        File[] dirs = path.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        // listFiles returns null for an unreadable path or one that is not a folder, which leaves
        // at most ".." in the list.
        if (dirs != null) {
            for (File dir : dirs) {
                names.add(dir.getName());
            }
        }
        // Sorting before ".." is inserted keeps it on top: a folder holding Music and DCIM shows
        // .., DCIM, Music.
        Collections.sort(names);
        // A root has no parent, so no row can lead above it.
        if (path.getParentFile() != null) {
            names.add(0, PARENT_DIR);
        }
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
        dialog.setTitle(path.getPath());
    }
}
