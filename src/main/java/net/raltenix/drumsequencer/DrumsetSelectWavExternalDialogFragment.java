/*
 * Lets the user browse device storage for a WAV file and assign it to one drumset MIDI note. The
 * browse starts in the last directory saved in the activity preferences. refreshUI rebuilds the
 * shared mItems list and a FilesAdapter over it, so the list shows a "../" entry, then
 * subdirectories, then WAV files. Row clicks come back to the adapter's onClick. A directory click
 * calls refreshUI again, and the preview button plays the file through MediaPlayer. A file click
 * checks its header with WavUtilsInfo. It then sets the path on the song's drumset sample, loads
 * it into the player, refreshes the other open drumset views and dismisses. onCreateDialog must
 * inflate mRootView before the first refreshUI call.
 */
package net.raltenix.drumsequencer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.raltenix.drumsequencer.enumeration.EnumMidi;
import net.raltenix.drumsequencer.project.Sample;
import net.raltenix.drumsequencer.utils.FilesUtils;
import net.raltenix.drumsequencer.utils.WavUtilsInfo;

/**
 * Choose a wav file from the device external storage
 */
public class DrumsetSelectWavExternalDialogFragment extends AppCompatDialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Replaced by each refreshUI call and wrapped by a new adapter on that same list; the
     * file-choice branch reads the chosen path back from it by row position.
     */
    private ArrayList<MyFile> mItems = null;
    /**
     * Lowercase extensions a plain file must have to be listed; onCreate fills it with "wav" only.
     */
    private List<String> mAllowedExtensions;

    private static final String MIDI_NOTE = "midiNote";

    /**
     * Read from the fragment arguments; stays 0 if there are no arguments.
     */
    private int mMidiNote;
    private View mRootView;
    private TextView mBreadcrumbsTextView;

    /**
     * Cast from the host activity, so the dialog must be shown from a MainActivity, whose song,
     * drumset and player it changes.
     */
    private MainActivity mActivity;

    public static final String TAG = "drumset_select_wav_dialog_fragment";

    /**
     * The note goes into the arguments bundle because Android restores fragment arguments when it
     * re-creates the fragment, while constructor parameters would be lost.
     */
    public static DrumsetSelectWavExternalDialogFragment newInstance(int midiNumber) {
        final DrumsetSelectWavExternalDialogFragment fragment = new DrumsetSelectWavExternalDialogFragment();
        final Bundle _args = new Bundle();
        _args.putInt(MIDI_NOTE, midiNumber);
        fragment.setArguments(_args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMidiNote = getArguments().getInt(MIDI_NOTE);
        }
        // Kept in a field because onCreateDialog and the row click handlers all need the
        // activity's song, player and fragment manager.
        mActivity = (MainActivity) getActivity();
        mAllowedExtensions = new ArrayList<>();
        mAllowedExtensions.add("wav");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AppTheme_AlertDialog);
        // The note's EnumMidi entry supplies the title icon and text of the dialog.
        EnumMidi oEnumMidi = EnumMidi.getEnumMidiByMidiNote(mMidiNote);

        mRootView = View.inflate(getActivity(), R.layout.dialog_fragment_drumset_select_wav_external, null);

        builder.setView(mRootView);
        final Dialog dialog = builder.create();

        final ImageView drumTitleImageView = (ImageView) mRootView.findViewById(R.id.titleIconImageView);
        drumTitleImageView.setImageResource(oEnumMidi.buttonIconResourceId);

        final TextView title = (TextView) mRootView.findViewById(R.id.dialogTitleTextView);
        title.setText(oEnumMidi.drumTitle);

        mBreadcrumbsTextView = (TextView) mRootView.findViewById(R.id.breadcrumbsTextView);

        // The root of external storage is only the fallback used when no directory has been saved
        // yet.
        String lastPath = Environment.getExternalStorageDirectory().getPath();
        final SharedPreferences oSharedPreferences = mActivity.getPreferences(Context.MODE_PRIVATE);
        lastPath = oSharedPreferences.getString(getString(R.string.prefs_last_import_midi_file_dir_path), lastPath);
        // Must run after mRootView and mBreadcrumbsTextView are set above, because refreshUI
        // writes into both.
        refreshUI(lastPath);

        return dialog;
    }

    /**
     * Rebuilds the listing for dirPath in this order: a "../" entry unless dirPath is "/", then
     * directories, then files with an allowed extension. Each group keeps the order that
     * Arrays.sort gives the File array. Every call also saves dirPath, so the next dialog reopens
     * here.
     */
    private void refreshUI(final String dirPath) {

        Log.d("Volcano", "Volcano DrumsetSelectWavExternalDialogFragment::getDir dirPath: " + dirPath);
        mItems = new ArrayList<>();
        mBreadcrumbsTextView.setText(dirPath);


        final File folder = new File(dirPath);
        // listFiles returns null when dirPath is not a readable directory; the listing then holds
        // at most the "../" entry.
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
        }
        // For "/storage/emulated/0" the parent entry points to "/storage/emulated"; at "/" there
        // is no parent, so no entry is added.
        if (!dirPath.equals("/")) {
            mItems.add(new MyFile(folder.getParent(), "../"));
        }

        if (files != null) {
            for (File oFile : files) {
                // Directories are added in a first pass so they always sit above the files.
                if (oFile.isDirectory()) {
                    mItems.add(new MyFile(oFile.getPath(), oFile.getName()));
                }
            }

            for (File oFile : files) {
                if (oFile.isFile()) {
                    // The extension is the text after the last dot: "Kick.01.WAV" splits into
                    // "Kick", "01" and "WAV", and "wav" after lowercasing is accepted. A name with
                    // no dot uses the whole name as its extension.
                    String[] aFileName = oFile.getName().split("\\.");
                    String fileExtension = aFileName[aFileName.length - 1];
                    if (mAllowedExtensions.contains(fileExtension.toLowerCase())) {
                        mItems.add(new MyFile(oFile.getPath(), oFile.getName()));
                    }
                }
            }
        }

        // A new adapter is needed because mItems was replaced by a new list above.
        final FilesAdapter itemsAdapter = new FilesAdapter(getActivity(), mItems);
        final ListView lstData = (ListView) mRootView.findViewById(R.id.filesListView);
        lstData.setAdapter(itemsAdapter);
        lstData.setOnItemClickListener(this);

        // save the current directory
        final SharedPreferences oSharedPreferences = mActivity.getPreferences(Context.MODE_PRIVATE);
        final SharedPreferences.Editor oSharedPreferencesEditor = oSharedPreferences.edit();
        oSharedPreferencesEditor.putString(getString(R.string.prefs_last_import_midi_file_dir_path), dirPath);
        // apply writes the preference in the background, so moving between folders does not wait
        // on storage.
        oSharedPreferencesEditor.apply();

    }

    /**
     * Clicks are handled by per-view listeners set in FilesAdapter.getView, so this list-level
     * callback only logs.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("Volcano", "Volcano DrumsetSelectWavExternalDialogFragment::onItemClick position: " + position + ", id: " + id);
    }

    /**
     * One listing row: Path is used to open, check and assign the file, and Title is the text
     * shown. Extension is the text after the last dot in Path, or "" when Path is null, empty or
     * has no dot; for example "/sdcard/a.wav" gives "wav".
     */
    class MyFile {
        final String Path;
        final String Title;
        final String Extension;

        MyFile(String dir, String name) {
            Path = dir;
            Title = name;

            if (dir != null && dir.length() > 0 && dir.lastIndexOf(".") >= 0)
                Extension = dir.substring(dir.lastIndexOf(".") + 1);
            else
                Extension = "";
        }
    }

    /**
     * Serves as the click listener for both the choose area and the preview button of every row;
     * getView stores the row position in each view's tag.
     */
    class FilesAdapter extends ArrayAdapter<MyFile> implements View.OnClickListener {
        FilesAdapter(Context context, ArrayList<MyFile> files) {
            super(context, 0, files);

        }

        @Override
        public void onClick(View oView) {
            // getView sets this tag again on every bind, so a recycled view always carries its
            // current position.
            int position = (Integer) oView.getTag();
            final MyFile oMyFile = getItem(position);
            if (oMyFile != null) {
                switch (oView.getId()) {
                    case R.id.chooseSampleView:
                        // A directory entry, "../" included, navigates; any other entry is checked
                        // and then assigned.
                        File f = new File(oMyFile.Path);

                        if (f.isDirectory()) {

                            // For an unreadable folder only an alert is shown, and the current
                            // listing stays in place.
                            if (f.canRead()) {
                                refreshUI(oMyFile.Path);
                            } else {
                                new AlertDialog.Builder(mActivity)
                                        .setIcon(R.drawable.icon_folder_open_ffffff)
                                        .setTitle("[" + f.getName() + "] folder can't be read!")
                                        .setPositiveButton("OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,
                                                                        int whichButton) {
                                                    }
                                                }).show();
                            }
                        } else {

                            // Each failed check appends its own line, so the alert lists every
                            // problem at once.
                            String error = "";
                            WavUtilsInfo.WavInfo wavInfo = WavUtilsInfo.getWavInfo(oMyFile.Path);
                            // A null result from getWavInfo counts as invalid with a single "Not
                            // detected as wav file" line.
                            boolean validWav = true;

                            if (wavInfo != null) {
                                String ChunkID = wavInfo.ChunkId;
                                int Channels = wavInfo.Channels;
                                int BitPerSample = wavInfo.BitPerSample;
                                int SampleRate = wavInfo.SampleRate;

                                // The four checks are independent: "RIFF" with 2 channels, 16 bits
                                // and 44100 Hz passes them all, while 0 channels adds one line and
                                // marks the file invalid.
                                if (!ChunkID.equals("RIFF")) {
                                    error = error + "Wrong chunk ID: " + ChunkID + "\n";

                                    validWav = false;
                                }

                                if (Channels < 1) {
                                    error = error + "Wrong number of channels: " + Channels + "\n";
                                    validWav = false;
                                }

                                if (BitPerSample < 1) {
                                    error = error + "Wrong bit per sample: " + BitPerSample + "\n";
                                    validWav = false;
                                }

                                if (SampleRate < 1) {
                                    error = error + "Wrong sample rate: " + SampleRate + "\n";
                                    validWav = false;
                                }
                            } else {
                                error += "Not detected as wav file\n";
                                validWav = false;
                            }

                            if (!validWav) {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                                // set title
                                alertDialogBuilder.setTitle("Invalid file");
                                alertDialogBuilder
                                        .setMessage(error)
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        });
                                alertDialogBuilder.create().show();
                            } else {

                                // The drumset may have no sample for this note yet, in which case
                                // a new Sample is created and added before the path is set.
                                Sample oSampleFound = mActivity.oSong.Drumset.getSampleByMidiNumber(mMidiNote);

                                // if no sample still assigned to current midinote then create it
                                if (oSampleFound == null) {
                                    oSampleFound = new Sample(null, mMidiNote);
                                    mActivity.oSong.Drumset.addSample(oSampleFound);
                                }

                                // mItems.get(position) is the same entry as oMyFile, since the
                                // adapter wraps mItems.
                                oSampleFound.setExternalFilePath(mItems.get(position).Path);

                                // Loading right away makes the player use the new file without
                                // reopening anything.
                                mActivity.mPlayer.loadDrumsetSample(oSampleFound, mMidiNote);

                                // The other drumset views are found by their fragment tags and
                                // refreshed only if they currently exist, so they show the new
                                // sample.
                                final DrumsetInstrumentDialogFragment currentDrumsetInstrumentDialogFragment = (DrumsetInstrumentDialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("drumset_instrument_dialog_fragment");
                                if (currentDrumsetInstrumentDialogFragment != null)
                                    currentDrumsetInstrumentDialogFragment.refreshUI();

                                final DrumsetFragment currentDrumsetFragment = (DrumsetFragment) mActivity.getSupportFragmentManager().findFragmentByTag("drumset_fragment");
                                if (currentDrumsetFragment != null)
                                    currentDrumsetFragment.refreshUI();

                                DrumsetSelectWavExternalDialogFragment.this.dismiss();
                            }
                        }

                        break;
                    case R.id.previewImageButton:

                        // Preview plays the file without assigning it to the note.
                        File oFilePath = new File(oMyFile.Path);

                        if (oFilePath.exists()) {

                            // MediaPlayer.create returns null when it cannot prepare the source,
                            // and in that case nothing plays.
                            MediaPlayer player = MediaPlayer.create(getActivity(), Uri.parse(oMyFile.Path));
                            if (player != null) {
                                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                // Each tap creates a new player, so it is released as soon as
                                // playback ends.
                                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    public void onCompletion(MediaPlayer mp) {
                                        mp.stop();
                                        if (mp != null) {
                                            mp.release();
                                        }
                                    }
                                });
                                player.start();
                            }
                        } else {
                            // Shown when the file was removed after the listing was built.
                            Toast.makeText(mActivity, oMyFile.Path + "\n" + "not exists", Toast.LENGTH_SHORT).show();
                        }
                        break;

                }
            }
        }

        /**
         * Uses the ViewHolder pattern. Listeners and position tags are set on every call because a
         * recycled row may have been bound to another position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            MyFile item = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            ViewHolder viewHolder; // view lookup cache stored in tag

            if (convertView == null) {

                // If there's no view to re-use, inflate a brand new view for row
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.dialog_fragment_drumset_select_wav_external_item, parent, false);
                viewHolder.iconImageButton = (ImageButton) convertView.findViewById(R.id.iconImageButton);
                viewHolder.chooseSampleView = convertView.findViewById(R.id.chooseSampleView);
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
                viewHolder.previewImageButton = (ImageButton) convertView.findViewById(R.id.previewImageButton);
                viewHolder.sizeTextView = (TextView) convertView.findViewById(R.id.sizeTextView);

                // Cache the viewHolder object inside the fresh view
                convertView.setTag(viewHolder);
            } else {
                // View is being recycled, retrieve the viewHolder object from tag
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Populate the data from the data object via the viewHolder object
            // into the template view.
            if (item != null && viewHolder != null) {

                File currentFile = new File(item.Path);

                viewHolder.titleTextView.setText(item.Title);

                String sizeText = "";
                // Files show the preview button and their size, with a danger tint if unreadable
                // and an accent tint otherwise. Directories, "../" included, hide both and get the
                // folder icon.
                if (!currentFile.isDirectory()) {
                    viewHolder.previewImageButton.setVisibility(View.VISIBLE);
                    viewHolder.sizeTextView.setVisibility(View.VISIBLE);
                    viewHolder.iconImageButton.setImageResource(R.drawable.icon_file_ffffff);
                    if (!currentFile.canRead())
                        viewHolder.iconImageButton.setColorFilter(ContextCompat.getColor(mActivity, R.color.danger));
                    else
                        viewHolder.iconImageButton.setColorFilter(ContextCompat.getColor(mActivity, R.color.accent));
                    // The byte length is turned into display text by FilesUtils.
                    sizeText = FilesUtils.getStringSizeLengthFile(currentFile.length());
                } else {
                    viewHolder.previewImageButton.setVisibility(View.GONE);
                    viewHolder.sizeTextView.setVisibility(View.GONE);
                    viewHolder.iconImageButton.setImageResource(R.drawable.icon_folder_ffffff);
                    if (!currentFile.canRead())
                        viewHolder.iconImageButton.setColorFilter(ContextCompat.getColor(mActivity, R.color.danger), PorterDuff.Mode.MULTIPLY);
                    else
                        viewHolder.iconImageButton.setColorFilter(ContextCompat.getColor(mActivity, R.color.folder));
                }
                // Directories get an empty size string.
                viewHolder.sizeTextView.setText(sizeText);
            }

            if (viewHolder != null) {
                viewHolder.chooseSampleView.setOnClickListener(this);
                viewHolder.previewImageButton.setOnClickListener(this);

                viewHolder.chooseSampleView.setTag(position);
                viewHolder.previewImageButton.setTag(position);
            }

            // Return the completed view to render on screen
            return convertView;
        }

        // View lookup cache
        private class ViewHolder {
            /**
             * The row's child views are looked up once when the row is inflated and then reused,
             * so recycling skips findViewById.
             */
            ImageButton iconImageButton;
            View chooseSampleView;
            TextView titleTextView;
            ImageButton previewImageButton;
            TextView sizeTextView;
        }
    }

}
