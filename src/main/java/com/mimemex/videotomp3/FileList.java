/*
 * Shows the names of the files in the audio output folder and opens a tapped file in an audio
 * player. onCreate reads the folder from the settings preferences and lists it once into the list
 * array and the myList names. It then binds messageadp, which renders myList by position. The
 * click handler uses that same position to pick the File from list.
 */
package com.mimemex.videotomp3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileList extends Activity {

	private List<String> myList;
	private File file;
	File[] list;
	ListView lstview;
	TextView txtPath;
	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycollection);

		lstview = (ListView) findViewById(R.id.List);
		txtPath = (TextView) findViewById(R.id.txtPath);

		try {

			myList = new ArrayList<String>();

			// If listFiles returns null, for example because the folder does not exist, the loop
			// throws. The catch then leaves the list with no adapter and the path text unset.
			prefs = getSharedPreferences(SettingsActivity.DEFAULT_MUSIC_FOLDER_NAME, Context.MODE_PRIVATE);
			String root_sd = getAudioOutputFolder();
			file = new File(root_sd);
			list = file.listFiles();

			for (int i = 0; i < list.length; i++) {
				myList.add(list[i].getName());
			}

			FileList.messageadp msgadapter = new FileList.messageadp(this);
			lstview.setAdapter(msgadapter);
			txtPath.setText(root_sd);
		} catch (Exception e) {
			e.printStackTrace();

		}

		lstview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									int position, long id) {

				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);

				// The position indexes list directly because myList was filled from list in the
				// same order.
				intent.setDataAndType(Uri.fromFile(list[position]), "audio/*");
				startActivity(intent);

			}
		});
	}

	/**
	 * Uses the folder saved under SettingsActivity.DEFAULT_MUSIC_FOLDER_KEY, falling back to the
	 * public music directory, and always appends a slash.
	 */
	private String getAudioOutputFolder() {
		String outputPath;
		if (prefs != null)
			outputPath = prefs.getString(SettingsActivity.DEFAULT_MUSIC_FOLDER_KEY, FileChooserActivity.APP_DEFAULT_OUTPUT_FOLDER);
		else
			outputPath = FileChooserActivity.APP_DEFAULT_OUTPUT_FOLDER;
		return (outputPath + "/");
	}

	public class messageadp extends BaseAdapter {
		private class ViewHolder {
			TextView txtMessage;
		}

		Context context;

		public messageadp(Context context) {

			this.context = context;
		}

		@Override
		public int getCount() {
			return myList.size();
		}

		@Override
		public Object getItem(int pos) {
			// Returns the position itself rather than a file name.
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			FileList.messageadp.ViewHolder holder;
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.videoitem, null);
				holder = new FileList.messageadp.ViewHolder();
				holder.txtMessage = (TextView) convertView
						.findViewById(R.id.txtmesssage);

				convertView.setTag(holder);
			} else {
				holder = (FileList.messageadp.ViewHolder) convertView.getTag();
			}
			holder.txtMessage.setText(myList.get(pos));
			return convertView;
		}
	}
}
