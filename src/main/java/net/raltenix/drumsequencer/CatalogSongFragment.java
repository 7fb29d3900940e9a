/*
 * Displays one catalog song chosen by an integer id and lets the user play it. When the view is
 * created, a summary for that id is fetched as JSON from the catalog server and shown in the text
 * views. The play button fetches the full song data for the same id, turns it into a Song with
 * Gson, installs it as the activity's current song and starts the player. Both fetches go through
 * getJSONData to CatalogUtils, and any failure yields null, so the summary views keep their layout
 * defaults and play does nothing.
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
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;

import net.raltenix.drumsequencer.project.Song;
import net.raltenix.drumsequencer.utils.CatalogUtils;

public class CatalogSongFragment extends Fragment {
    private static final String ARG_SONG_ID = "songId";
    /**
     * Read from the arguments in onCreate and placed into both request query strings.
     */
    private int songId;
    private MainActivity mActivity;

    /**
     * The id goes in the arguments bundle. If the arguments are missing, songId stays 0.
     */
    public static CatalogSongFragment newInstance(int songId) {
        CatalogSongFragment fragment = new CatalogSongFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SONG_ID, songId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public CatalogSongFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The sequence_instrument menu is shown, but onOptionsItemSelected handles none of its
        // items.
        inflater.inflate(R.menu.sequence_instrument, menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            songId = getArguments().getInt(ARG_SONG_ID);
        }
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
        // Assumes the host is a MainActivity; any other host throws ClassCastException here.
        mActivity = (MainActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup rootView =  (ViewGroup) inflater.inflate(R.layout.fragment_catalog_song, container, false);

        // The summary is fetched synchronously, so the view is returned only after the request
        // completes or fails.
        GSONSong gsonSong = getGSONSong("http://" + getString(R.string.main_catalog_address) + "/drum-sequencer-catalog-apache/gson/songs.php?songId=" + songId);
        // Null means the fetch or parse failed; the text views then keep their layout defaults.
        if( gsonSong != null) {
            ((TextView) rootView.findViewById(R.id.songArtistTextView)).setText(gsonSong.getArtistName());
            ((TextView) rootView.findViewById(R.id.songTitleTextView)).setText(gsonSong.getTitle());
            ((TextView) rootView.findViewById(R.id.songTempoTextView)).setText(String.format(getString(R.string.bpm_vith_value), gsonSong.getTempo()));
            ((TextView) rootView.findViewById(R.id.songDurationTextView)).setText(gsonSong.getDurationString());
            ((TextView) rootView.findViewById(R.id.songDescriptionTextView)).setText(gsonSong.getDescription());
        }

        Button playButton = (Button) rootView.findViewById(R.id.playButton);
        playButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This endpoint returns the whole song rather than the summary, so it is fetched
                // again on each tap.
                String request = "http://" + getString(R.string.main_catalog_address) + "/drum-sequencer-catalog-apache/gson/songFile.php?songId=" + songId;
                Song oSong = getSongFromUrl(request);
                if( oSong != null) {
                    // Current playback is stopped before the song it plays is replaced.
                    mActivity.mPlayer.stop();
                    mActivity.oSong = oSong;
                    // Called on the new song right after it is installed, before the drumset is
                    // loaded or playback starts.
                    mActivity.oSong.checkObjectVersionNumber();
                    // The fetched song gets a fixed file path, since it comes from the server and
                    // not from a local file.
                    mActivity.oSong.setFilePath("test.drs");
                    // Loads the drumset stored in the new song so its sounds match the pattern.
                    mActivity.loadDrumset(oSong.getDrumset());
                    mActivity.setLoopSequence(false);

                    // The output channel count comes from the activity's private preferences and
                    // falls back to 1 when none is saved.
                    int channelsCount = mActivity.getPreferences(Context.MODE_PRIVATE).getInt(getString(R.string.shared_preferences_output_channels_count), 1);
                    mActivity.mPlayer.play(channelsCount, -1, -1, false);
                }
            }
        });

        return rootView;
    }

    /**
     * A null stream makes the InputStreamReader constructor throw NullPointerException; that and
     * any parse error are caught and printed, so the method returns null.
     */
    private GSONSong getGSONSong(String request) {

        GSONSong gsonSong = null;
        try {
            InputStream jsonDataInputStream = getJSONData(request);
            Gson gson = new Gson();
            gsonSong = gson.fromJson(new InputStreamReader(jsonDataInputStream), GSONSong.class);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return gsonSong;
    }

    /**
     * Same pattern as getGSONSong but reads the full Song; any exception yields null, which the
     * play button treats as nothing to play.
     */
    private Song getSongFromUrl(String request) {

        Song song = null;
        try {
            InputStream jsonDataInputStream = getJSONData(request);
            Gson gson = new Gson();
            song = gson.fromJson(new InputStreamReader(jsonDataInputStream), Song.class);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return song;
    }

    /**
     * Single point through which both requests reach CatalogUtils.
     */
    private InputStream getJSONData(String webServiceUrl) {
        return CatalogUtils.getJSONData(webServiceUrl);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false lets other handlers, such as the activity, process the selection.
        return false;
    }
}
