/*
 * Lists the song files saved in the app's private files directory and lets the user pick one to
 * publish, which opens CatalogPublishSongDialogFragment with its file name. deleteFile removes a
 * song file and its row, and saveSongToExternalStorage copies one to a folder on external storage.
 * Both report their result with a toast, and both use mActivity, so they need onCreate to have
 * run. deleteFile also needs the adapter built in onCreateView.
 */
package net.raltenix.drumsequencer;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import net.raltenix.drumsequencer.utils.FragmentUtils;

/**
 * Catalog publish fragment
 */
public class CatalogPublishFragment extends Fragment {

	private ViewGroup mRootView;
	private SongAdapter adapter;
    private MainActivity mActivity;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mActivity = (MainActivity)getActivity();
	}

	/**
	 * Only calls super, so this fragment adds no menu items of its own.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Returns false even for the handled item, which reports the event as not consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.action_load_song_sd_card:
				FragmentUtils.showLoadSongSDCardFragment(mActivity);
				break;
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_catalog_publish, container, false);
		ActionBar actionBar = mActivity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getResources().getString(R.string.catalog));
			actionBar.setSubtitle(getResources().getString(R.string.publish_song));
		}
		adapter = null;
		refreshUI();
		return mRootView;
	}

	/**
	 * Builds a new adapter from the current contents of getFilesDir and skips subdirectories.
	 */
	private void refreshUI() {
		ListView fragmentListView = (ListView)mRootView.findViewById(R.id.list);
		adapter = new SongAdapter(getActivity());
		File dir = mActivity.getFilesDir();
		// List only files ending with the song extension
		for (File file : dir.listFiles()) {
			// Keeps a name only when its last ".drs" is its final four characters. "beat.drs"
			// (length 8, last index 4) is listed, while "beat.drs.bak" (length 12, last index 4)
			// is not.
			if (file.isFile() && file.getName().contains(".drs") &&
					file.getName().lastIndexOf(".drs") == file.getName().length() - 4) {
				adapter.add(file.getName());
			}
		}
		fragmentListView.setAdapter(adapter);
	}

	/**
	 * Passes only the file name, and the dialog is shown with no tag.
	 */
	private void publishSongDialog(String songName) {
		FragmentManager fm = mActivity.getSupportFragmentManager();
		CatalogPublishSongDialogFragment catalogPublishSong = CatalogPublishSongDialogFragment.newInstance(songName);
		catalogPublishSong.show(fm, null);
	}

	public void deleteFile(String songName) {
		// A child name that starts with a separator still resolves inside getFilesDir.
		File file = new File(mActivity.getFilesDir(), File.separator + songName);
		if (file.delete()) {
			Toast.makeText(getActivity(), R.string.message_song_deleted, Toast.LENGTH_SHORT).show();
		}
		else {
			Toast.makeText(getActivity(), R.string.message_song_not_deleted, Toast.LENGTH_SHORT).show();
		}
		// The row is removed whatever delete returned; ArrayAdapter.remove drops only the first
		// row equal to songName.
		adapter.remove(songName);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Copies oldName from the private files directory to newName in the sd_card_save_folder folder
	 * under external storage. A file already there is overwritten, because FileOutputStream
	 * truncates it.
	 */
	public void saveSongToExternalStorage (String oldName, String newName) {
		File sourceLocation = new File(mActivity.getFilesDir(), File.separator + oldName);
		String sdCard = Environment.getExternalStorageDirectory().toString();
		File targetLocation = new File(sdCard + "/" + getResources().getString(R.string.sd_card_save_folder));
		// mkdirs also returns false when the folder already exists, so a false result is only
		// logged and the copy still runs.
		if (!targetLocation.mkdirs()) {
			Log.d("LYDE", "LYDE Copy to SD card, fail create dir " + targetLocation.getName());
		}
		File targetFile = new File(targetLocation, File.separator + newName);
		try (FileChannel in = new FileInputStream(sourceLocation).getChannel();
			 FileChannel out = new FileOutputStream(targetFile).getChannel()) {
			// Try-with-resources closes both channels whether or not transferTo throws, and a
			// missing source file also lands in the IOException branch.
			in.transferTo(0, in.size(), out);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "error, file not saved", Toast.LENGTH_LONG).show();
			return;
		}
		// The "saved" toast is shown only when the copy above succeeded.
		Toast.makeText(getActivity(), String.format(getResources().getString(R.string.file_save_in),
				targetFile.getPath()), Toast.LENGTH_LONG).show();
	}

	/**
	 * Rows hold bare file names, and the layout passed to super is not the one getView inflates.
	 */
	private class SongAdapter extends ArrayAdapter<String> {
		final LayoutInflater inflater;
		SongAdapter(Context context) {
			super(context, R.layout.fragment_load_song_item);
			this.inflater = LayoutInflater.from(context);
		}
		@Override
		public String getItem(int position) {
			return super.getItem(position);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.fragment_catalog_publish_item, parent, false);
			}
			final String filename = getItem(position);
			LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.mainLayout);
			// Set again on each bind, so a recycled row publishes the file it now shows.
			linearLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					publishSongDialog(filename);
				}
			});
			TextView textView = (TextView) view.findViewById(R.id.name);
			textView.setText(filename);
			return view;
		}
	}

}
