/*
 * Shows a confirmation dialog that summarizes a locally stored song and publishes that song file
 * to the catalog server when the user confirms. The file name travels from newInstance through the
 * arguments bundle to onCreate, which also caches the hosting MainActivity; onCreateDialog needs
 * both, loads the song through Tools.getSongFile and fills the inflated views from it. Playback is
 * stopped when the dialog is built and again on dismissal, where dismissal also waits a bounded
 * time for the player to finish stopping.
 */
package net.raltenix.drumsequencer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import net.raltenix.drumsequencer.project.Song;
import net.raltenix.drumsequencer.utils.CatalogUtils;
import net.raltenix.drumsequencer.utils.Tools;

public class CatalogPublishSongDialogFragment extends AppCompatDialogFragment {
    /**
     * Bundle key for the file name; newInstance and onCreate must use the same key.
     */
    private static final String FILENAME = "fileName";

    private MainActivity mActivity;
    private String fileName;

    /**
     * Passing the name through the arguments lets the framework recreate the fragment with the
     * same file name, for example after a configuration change.
     */
    public static CatalogPublishSongDialogFragment newInstance(String fileName) {
        CatalogPublishSongDialogFragment fragment = new CatalogPublishSongDialogFragment();
        Bundle args = new Bundle();
        args.putString(FILENAME, fileName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public CatalogPublishSongDialogFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, fileName stays null and is passed to Tools.getSongFile as is.
        if (getArguments() != null) {
            fileName = getArguments().getString(FILENAME);
        }
        // Assumes the host is a MainActivity; any other host throws ClassCastException here.
        mActivity = (MainActivity)getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mActivity.stop(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setIcon(R.drawable.icon_file_audio_o_424542);

        final View view = View.inflate(getActivity(), R.layout.dialog_fragment_catalog_publish_song, null);

        builder.setView(view);

        AlertDialog dialog = builder.create();

        dialog.setTitle(getResources().getString(R.string.publish));

        // The song is read synchronously while the dialog is built, and its fields fill every view
        // below.
        Song oSong = Tools.getSongFile(mActivity, fileName);

        ((TextView) view.findViewById(R.id.artistNameTextView)).setText(oSong.getArtistName());
        ((TextView) view.findViewById(R.id.songTitleTextView)).setText(oSong.getTitle());

        TextView songDescriptionTextView = view.findViewById(R.id.songDescriptionTextView);
        songDescriptionTextView.setText(oSong.getDescription());
        // A null or empty description hides its view, so no blank line is left in the summary.
        if (oSong.getDescription() == null || oSong.getDescription().length() <= 0) {
            songDescriptionTextView.setVisibility(View.GONE);
        }

        ((TextView) view.findViewById(R.id.songTempoTextView)).setText(String.format(getString(R.string.bpm_vith_value), oSong.getTempo()));

        // Duration is treated as whole seconds and split into minutes and remaining seconds, for
        // example 125 gives 2 and 5 for the two-integer format.
        int duration = oSong.getDuration();
        int min = duration / 60;
        int sec = duration % 60;
        ((TextView) view.findViewById(R.id.songDurationTextView)).setText(getString(R.string.integer2_colon_integer2, min, sec));

        ((TextView) view.findViewById(R.id.songSequencesCountTextView)).setText(getString(R.string.integers_slash_separator, oSong.getSequencer().getNbSequences(), oSong.getNbSequences()));

        // These buttons belong to the inflated layout, not to the AlertDialog's own buttons, so
        // each listener must call dismiss itself.
        view.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The endpoint is built from the catalog address string resource plus a fixed
                // path.
                String request = "http://" + getString(R.string.main_catalog_address) + "/drum-sequencer-catalog-apache/publishSong.php";
                // Publishing runs synchronously in the click handler, and its boolean result picks
                // the toast message, with the file name as the format argument.
                boolean published = CatalogUtils.publishSong(mActivity, request, fileName);
                Toast.makeText(mActivity, getString(published ? R.string.main_catalog_published : R.string.main_catalog_not_published, fileName), Toast.LENGTH_LONG).show();
                // Dismissal happens whatever the outcome, which leads to onDismiss.
                dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mActivity.stop(false);
        // Also turns off the player's WAV export mode whenever the dialog closes.
        mActivity.mPlayer.setExportWavMode(false);

        // Wait for Player to stop
        int sleepCpt = 0;
        // Polls mStopping every 50 ms and gives up after 3000 ms of counted sleep, which is 60
        // rounds, so dismissal is not held forever; an interrupted sleep is printed and the
        // counter still advances.
        while( mActivity.mPlayer.mStopping && (sleepCpt < 3000))
        {
            Log.d("LYDE", "LYDE Player::okButton::OnClickListener wait while player mStopping sleepCpt = " + sleepCpt);
            sleepCpt = sleepCpt + 50;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The superclass call comes last, so the fragment is dismissed only after the wait ends.
        super.onDismiss(dialog);
    }

}
