/*
 * Shows a catalog search screen. Pressing the search button fetches a JSON array of songs from the
 * catalog address, parses it with Gson and fills a list with one row per song. Tapping a row puts
 * the song's detail fragment in the main container and adds it to the back stack, so Back returns
 * here. Menu items open the publish and user-songs screens through FragmentUtils. mActivity is
 * cast in onCreate and used by later callbacks, so the host must be a MainActivity.
 */
package net.raltenix.drumsequencer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;

import net.raltenix.drumsequencer.utils.CatalogUtils;
import net.raltenix.drumsequencer.utils.FragmentUtils;

/**
 * Catalog search fragment
 */
public class CatalogFragment extends Fragment {

    private SongAdapter mAdapter;
	private ViewGroup mRootView;
    private MainActivity mActivity;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mActivity = (MainActivity)getActivity();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.catalog, menu);
	}

	/**
	 * Both handled items still return false, which reports the event as not consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.action_publish:
				FragmentUtils.showCatalogPublishFragment(mActivity);
                break;
            case R.id.action_user_songs:
                FragmentUtils.showCatalogUserSongsFragment(mActivity);
                break;
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_catalog, container, false);
		ActionBar actionBar = mActivity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.catalog);
			actionBar.setSubtitle(null);
		}
		// Cleared here so a recreated view has no results until search runs again.
		mAdapter = null;
		Button searchButton = (Button)mRootView.findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		return mRootView;
	}

	/**
	 * Each search builds a fresh adapter, so earlier results are replaced, not appended. When
	 * fetching or parsing fails, the list gets an empty adapter.
	 */
	private void search() {
		ListView fragmentListView = (ListView)mRootView.findViewById(R.id.list);
		mAdapter = new CatalogFragment.SongAdapter(getActivity());
		GSONSong songs[] = getGSONSongs();
		if (songs != null) {
			for (GSONSong song: songs) {
                SongAdapterItem item = new SongAdapterItem(song.getId(), song.getTitle(), song.getArtistName());
				mAdapter.add(item);
			}
		}
		fragmentListView.setAdapter(mAdapter);
	}

	private InputStream getJSONData() {
		// The host comes from the main_catalog_address string resource, and the path is fixed.
		return CatalogUtils.getJSONData("http://" + getString(R.string.main_catalog_address) + "/drum-sequencer-catalog-apache/gson/songs.php");
	}

	/**
	 * Returns null when the stream is null or any exception is thrown while parsing, and search
	 * treats that as no results.
	 */
	private GSONSong[] getGSONSongs() {
		try {
			Gson gson = new Gson();
			InputStream raw = getJSONData();
			if (raw != null) {
				return gson.fromJson(new InputStreamReader(raw), GSONSong[].class);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

    /**
     * Holds the catalog id used to open a song and the two strings that make up its row label.
     */
    class SongAdapterItem {
        private final int id;
        private final String title;
        private final String artistName;
        SongAdapterItem(int id, String title, String artistName) {
            this.id = id;
            this.title = title;
            this.artistName = artistName;
        }
    }

	private class SongAdapter extends ArrayAdapter<SongAdapterItem> {
		final LayoutInflater inflater;
		/**
		 * getView inflates fragment_catalog_item itself, so the layout passed to super here is not
		 * used for list rows.
		 */
		SongAdapter(Context context) {
			super(context, R.layout.fragment_load_song_item);
			this.inflater = LayoutInflater.from(context);
		}
		@Override
		public SongAdapterItem getItem(int position) {
			return super.getItem(position);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.fragment_catalog_item, parent, false);
			}
			final SongAdapterItem item = getItem(position);
			if (item != null) {
                final int id = item.id;
                final String title = item.title;
                final String artistName = item.artistName;
				LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.mainLayout);
				// A new listener is set each time a row is bound, so a recycled view opens the
				// song it now shows, not the one it showed before.
				linearLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showCatalogSongFragment(mActivity, id);
					}
				});
				TextView textView = (TextView) view.findViewById(R.id.name);
                String text;
                // Empty parts are left out of the label. Artist "" with title "Intro" gives
                // "Intro", artist "Drums" with title "" gives "Drums", and both set gives "Drums -
                // Intro".
                if (artistName.length() == 0) {
                    text = title;
                }
                else {
                    if (title.length() == 0) {
                        text = artistName;
                    } else {
                        text = artistName + " - " + title;
                    }
                }
				textView.setText(text);
			}
			return view;
		}
	}

    /**
     * Static and package-visible so it works with any MainActivity. The four animations are enter,
     * exit, and the pair played when the entry is popped from the back stack.
     */
    static void showCatalogSongFragment(MainActivity activity, int songId) {
        // Begin the transaction
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // Replace the contents of the container with the new fragment
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
                R.anim.fade_out_scale_out_slide_out_right);
        // The tag "catalog_song_fragment" lets the fragment be found later. addToBackStack below
        // makes Back return to the list it was opened from.
        transaction.replace(R.id.fragment_container, CatalogSongFragment.newInstance(songId), "catalog_song_fragment");
        // Add the transaction to the back stack so the user can navigate back
        transaction.addToBackStack(null);
        // Commit the transaction
        transaction.commit();
    }

}
