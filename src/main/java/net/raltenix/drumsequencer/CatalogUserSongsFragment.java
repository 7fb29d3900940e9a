/*
 * Shows the user's catalog songs as a list of titles. When the view is created, search asks the
 * userSongs endpoint for a JSON array, turns each element into an id-and-title item and binds the
 * resulting adapter to the list. Control runs from onCreateView through search and getGSONSongs to
 * getJSONData; a failed fetch or parse gives null and leaves the list empty. Each row's click
 * passes that row's id to CatalogFragment.showCatalogSongFragment.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;

import net.raltenix.drumsequencer.utils.CatalogUtils;

/**
 * Lists the user's catalog songs by title. Tapping an entry opens that song's page.
 */
public class CatalogUserSongsFragment extends Fragment {

    /**
     * Set in onCreate; used for the action bar and for the row clicks that open a song.
     */
    private MainActivity mActivity;
    /**
     * Kept so that search can find the list view inside the inflated layout.
     */
    private ViewGroup rootView;
    private SongAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is enabled, but onCreateOptionsMenu adds no items of its own.
        setHasOptionsMenu(true);
        mActivity = (MainActivity)getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_catalog_user_songs, container, false);

        ActionBar actionBar = mActivity.getSupportActionBar();
        // getSupportActionBar returns null when the activity has no action bar, so the title and
        // subtitle are set only if one exists.
        if (actionBar != null) {
            actionBar.setTitle(R.string.catalog);
            actionBar.setSubtitle(R.string.my_songs);
        }

        // Cleared before search builds a new adapter for this view.
        adapter = null;
        // The search runs synchronously, so the view is returned only after the request completes
        // or fails.
        search();

        return rootView;
    }

    private void search() {
        ListView listView = (ListView) rootView.findViewById(R.id.list);

        // A new adapter on each call means a repeated search replaces the rows instead of adding
        // to them.
        adapter = new SongAdapter(getActivity());

        GSONSong[] gsonSongs = getGSONSongs();
        // Null means the fetch or parse failed; the list is still bound, with no rows.
        if (gsonSongs != null) {
            for (GSONSong gsonSong : gsonSongs) {
                // Only the id and title are carried into the row model.
                SongAdapterItem item = new SongAdapterItem(gsonSong.getId(), gsonSong.getTitle());
                adapter.add(item);
            }
        }

        listView.setAdapter(adapter);
    }

    private GSONSong[] getGSONSongs() {

        GSONSong[] gsonSongs = null;
        try {
            InputStream jsonDataInputstream = getJSONData();
            // A null stream is skipped here, and any other failure is caught below; both leave the
            // result null.
            if( jsonDataInputstream != null) {
                Gson gson = new Gson();
                gsonSongs = gson.fromJson(new InputStreamReader(jsonDataInputstream), GSONSong[].class);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return gsonSongs;
    }

    private InputStream getJSONData() {
        return CatalogUtils.getJSONData("http://" + getString(R.string.main_catalog_address) + "/drum-sequencer-catalog-apache/gson/userSongs.php");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }


    /**
     * Row model; SongAdapter reads its fields directly because both are nested in the same outer
     * class.
     */
    class SongAdapterItem {
        private final int id;
        private final String title;

        SongAdapterItem(int id, String title) {
            this.id = id;
            this.title = title;
        }

    }

    private class SongAdapter extends ArrayAdapter<SongAdapterItem> {
        final LayoutInflater inflater;

        SongAdapter(Context context) {
            super(context, R.layout.fragment_load_song_item);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public SongAdapterItem getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and a row is inflated only when none is offered.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.fragment_catalog_item, parent, false);
            }
            final SongAdapterItem item = getItem(position);

            // A null item leaves the view as inflated or recycled, with nothing bound.
            if (item != null) {
                // Copied into finals so the click listener captures this row's own id; rebinding
                // the listener on each call keeps a recycled row from opening the song it showed
                // before.
                final int songId = item.id;
                final String songTitle = item.title;

                LinearLayout mainLayout = (LinearLayout) convertView.findViewById(R.id.mainLayout);
                mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CatalogFragment.showCatalogSongFragment(mActivity, songId);
                    }
                });

                TextView name = (TextView) convertView.findViewById(R.id.name);
                name.setText(songTitle);

            }
            return convertView;
        }
    }

    /**
     * Gson target for one element of the userSongs array, of which only id and title are read.
     */
    private class GSONSong {
        private final int id;
        private final String title;

        GSONSong() {
            id = -1;
            title = null;
        }

        int getId() {
            return id;
        }

        String getTitle() {
            return title;
        }
    }
}
