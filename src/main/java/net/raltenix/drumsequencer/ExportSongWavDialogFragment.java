/*
 * Exports the song to a WAV file by putting the activity's player into export mode and playing it,
 * then offers ways to reach the result. onCreateDialog stops playback, builds one progress dot per
 * sequence, prefills and checks the file name, and wires the buttons. OK and Replace both lead to
 * saveFile, which switches the player into export mode and starts playback from the first
 * sequence. refreshSequenceCpt advances the progress text and dots, and exportFinished swaps in
 * the success views. The filePath field is set in saveFile and read by the copy, share and open
 * actions, and onDismiss takes the player back out of export mode.
 */
package net.raltenix.drumsequencer;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;

import java.io.File;
import java.util.ArrayList;

import net.raltenix.drumsequencer.project.Sequence;

public class ExportSongWavDialogFragment extends AppCompatDialogFragment {
    static final String TAG = "export_song_wav_dialog_fragment";

    private MainActivity mActivity;

    private View rootView;
    private Button cancelButton;
    private Button okButton;
    private Button replaceButton;
    private EditText exportNameEditText;
    private ScrollView inputsScrollView;
    private TextView exportStateTextView;
    private TextView mSuccessTextView;
    private TextView mSuccessFilePathTextView;

    private TextView fileExistsTextView;

    private LinearLayout sequencesDotsLayout;

    private String filePath;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ExportSongWavDialogFragment.
     */
    public static ExportSongWavDialogFragment newInstance() {
        return new ExportSongWavDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws unless the host is a MainActivity, and every later step reaches the song
        // and the player through this reference.
        mActivity = (MainActivity) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Playback is stopped before the dialog is built, so the song is not playing while the
        // user names the file.
        mActivity.stop(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AppTheme_AlertDialog);
        builder.setIcon(R.drawable.icon_file_audio_o_424542);

        rootView = View.inflate(getActivity(), R.layout.dialog_fragment_export_song_wav, null);
        builder.setView(rootView);
        Dialog dialog = builder.create();
        dialog.setTitle(R.string.export_wav);
        inputsScrollView = (ScrollView) rootView.findViewById(R.id.inputsScrollView);
        sequencesDotsLayout = (LinearLayout) rootView.findViewById(R.id.sequencesDotsLayout);

        // One blank button per sequence serves as a progress dot. refreshSequenceCpt selects the
        // dots by child index, so the child order follows sequence order.
        for(int i=0;i<mActivity.oSong.getSequencer().getNbSequences();i++){
            Button b = new Button(getActivity());
            // A width of 0 with weight 1 splits the row evenly between the dots, and the height of
            // 20 is in pixels.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 20, 1);
            sequencesDotsLayout.addView(b, params);
        }

        exportNameEditText = (EditText) rootView.findViewById(R.id.exportNameEditText);
        // Picks the default name. When artist and title are both non-empty, the dash-separated
        // pair is used. An artist alone gives the artist. Otherwise the title is used whenever it
        // is non-null, even if it is empty.
        if(mActivity.oSong.getArtistName() != null && mActivity.oSong.getArtistName().length() > 0 &&
                mActivity.oSong.getTitle() != null && mActivity.oSong.getTitle().length() > 0) {
            exportNameEditText.setText(getString(R.string.strings_dash_separator, mActivity.oSong.getArtistName(), mActivity.oSong.getTitle()));
        } else if(mActivity.oSong.getArtistName() != null && mActivity.oSong.getArtistName().length() > 0){
            exportNameEditText.setText(mActivity.oSong.getArtistName());
        } else if(mActivity.oSong.getTitle() != null){
            exportNameEditText.setText(mActivity.oSong.getTitle());
        }

        // Slashes and backslashes would add path segments to the .wav path, so each one becomes a
        // space: "Drums/Live" becomes "Drums Live".
        exportNameEditText.setText(exportNameEditText.getText().toString().replaceAll("[/\\\\]", " "));

        // The watcher is added after the prefill, so the setText calls above don't trigger it.
        // That is why checkFileNameExists is called explicitly at the end of this method.
        exportNameEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The setText below re-enters this callback with the cleaned text, which then
                // takes the else branch and rechecks whether the file exists.
                if(s.toString().matches(".*[/\\\\].*")){//checking whether the given file name contains a slash or backslash
                    String toastText = getResources().getString(R.string.unauthorized_character);
                    Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT).show();
                    String cleanString = s.toString().replaceAll("[/\\\\]", " ");
                    // Each bad character is replaced by exactly one space, so the length is
                    // unchanged and the saved cursor position stays valid for setSelection.
                    int position = exportNameEditText.getSelectionEnd();
                    exportNameEditText.setText(cleanString);
                    exportNameEditText.setSelection(position, position);

                }else{
                    checkFileNameExists();
                }
            }
        });
        exportStateTextView = (TextView) rootView.findViewById(R.id.exportStateTextView);
        mSuccessTextView = (TextView) rootView.findViewById(R.id.successTextView);
        fileExistsTextView = (TextView) rootView.findViewById(R.id.fileExistsTextView);

        // Empty until saveFile sets the export path; the copy, share and open actions all read it.
        filePath= "";
        mSuccessFilePathTextView = (TextView) rootView.findViewById(R.id.successFilePathTextView);
        mSuccessFilePathTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the shown path copies the export path, and the toast appears only when a
                // clipboard service is returned.
                ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText("exported file", filePath);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(mActivity, "path copied to clipboard", Toast.LENGTH_LONG).show();
                }
            }
        });
        Button shareFileButton = (Button)rootView.findViewById(R.id.shareFileButton);
        shareFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                File fileWithinMyDir = new File(filePath);

                Intent sendIntent = new Intent();
                // SEND_MULTIPLE with a one-item URI list attaches the WAV alongside the HTML
                // subject and body text.
                sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                sendIntent.setType("text/html");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_file_subject, fileWithinMyDir.getName()));
                sendIntent.putExtra(Intent.EXTRA_TEXT, fromHtml(getString(R.string.share_file_body)));

                // The file is exposed as a content URI from the FileProvider whose authority is
                // the package name plus ".provider". getUriForFile throws if the file lies outside
                // the paths that provider declares.
                Uri u = FileProvider.getUriForFile(
                        mActivity,
                        mActivity.getApplicationContext()
                                .getPackageName() + ".provider", fileWithinMyDir);
                ArrayList<Uri> uriList = new ArrayList<>();
                uriList.add(u);

                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
            }
        });

        Button openFileButton = (Button)rootView.findViewById(R.id.openFileButton);
        openFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                File fileWithinMyDir = new File(filePath);
                String mime="audio/wav";
                String applicationId = requireContext().getPackageName() + ".provider";
                Uri contentUri = FileProvider.getUriForFile(
                        requireContext(),
                        applicationId,
                        fileWithinMyDir);

                // The read grant lets whichever app is chosen read the content URI handed over
                // with the audio/wav type.
                Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION );
                intent.setDataAndType(contentUri, mime);
                String intentTitle = "Choose an application to open with:";
                Intent rqst = Intent.createChooser(intent, intentTitle);
                startActivity(rqst);
            }
        });

        Button openFileFolderButton = (Button)rootView.findViewById(R.id.openFileFolderButton);
        openFileFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                File fileWithinMyDir = new File(filePath);
                String applicationId = requireContext().getPackageName() + ".provider";

                // This uses the same provider, but the URI points at the export folder rather than
                // the file, and it is offered with the "resource/folder" type.
                Uri contentUri = FileProvider.getUriForFile(
                        requireContext(),
                        applicationId,
                        fileWithinMyDir.getParentFile());

                Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION );
                intent.setDataAndType(contentUri, "resource/folder");
                String intentTitle = getString(R.string.choose_app_to_open_folder);
                Intent rqst = Intent.createChooser(intent, intentTitle);
                startActivity(rqst);
            }
        });

        cancelButton = (Button)rootView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        okButton = (Button)rootView.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFile();
            }
        });

        replaceButton = (Button)rootView.findViewById(R.id.replaceButton);
        replaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replace runs exactly the same save as OK. It differs only in being shown when a
                // file with the typed name already exists.
                saveFile();
            }
        });

        // This call must come after okButton, replaceButton and fileExistsTextView are assigned,
        // since it toggles them to match the prefilled name.
        checkFileNameExists();

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Playback is stopped and export mode switched off on every dismissal, whether or not an
        // export ran or finished.
        mActivity.stop(false);
        mActivity.mPlayer.setExportWavMode(false);

        // Polls mStopping every 50 ms, for at most 3000 ms or 60 checks. If the flag is still set
        // after that, the dismissal goes on anyway.
        int sleepCpt = 0;
        while (mActivity.mPlayer.mStopping && sleepCpt < 3000) {
            Log.d("LYDE", "LYDE Player::okButton::OnClickListener wait while player mStopping sleepCpt = " + sleepCpt);
            sleepCpt += 50;
            try
            {
                Thread.sleep(50);
            }
            catch(InterruptedException ie)
            {
                ie.printStackTrace();
            }
        }

        super.onDismiss(dialog);
    }

    /**
     * Builds the same path as saveFile, the external storage root plus the sd_card_save_folder
     * string plus the name with ".wav", and switches the buttons to match. An existing file
     * disables OK and shows Replace with a warning; otherwise OK is shown and enabled and the
     * warning hidden. An empty name checks for a file named ".wav".
     */
    private void checkFileNameExists(){
        String name = exportNameEditText.getText().toString();

        String sd = Environment.getExternalStorageDirectory().toString();
        File mFolder = new File(sd + "/" + getResources().getString(R.string.sd_card_save_folder));
        File file = new File(mFolder, "" + File.separator + name + ".wav");

        if (file.exists()) {
            // OK stays visible but disabled, so only Replace can start an export over the existing
            // file.
            okButton.setEnabled(false);

            replaceButton.setVisibility(View.VISIBLE);
            fileExistsTextView.setVisibility(View.VISIBLE);
        } else {
            okButton.setVisibility(View.VISIBLE);
            okButton.setEnabled(true);
            replaceButton.setVisibility(View.GONE);
            fileExistsTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows progress as a 1-based count over the sequence total, followed by the sequence title.
     * For example, nbCpt 2 with 8 sequences and a sequence titled "Verse" gives "3/8 Verse" inside
     * the exporting string, and dots 0 to 2 become selected.
     */
    public void refreshSequenceCpt(int posSequence, int nbCpt){

        Sequence sequence = mActivity.oSong.getSequence(posSequence);
        String sequenceTitle = "";
        // A missing sequence leaves the title empty instead of failing.
        if(sequence != null){
            sequenceTitle = sequence.getDisplayTitle();
        }

        String sequenceCptText = (nbCpt+1)+"/"+(mActivity.oSong.getSequencer().getNbSequences())+" "+sequenceTitle;

        exportStateTextView.setText(String.format(getResources().getString(R.string.exporting), sequenceCptText));

        // Out-of-range counts, negative ones included, update only the text. Dots are only ever
        // set selected here, never cleared.
        if(nbCpt>=0 && nbCpt< sequencesDotsLayout.getChildCount()){
            for(int i=0;i<=nbCpt;i++){
                sequencesDotsLayout.getChildAt(i).setSelected(true);
            }
        }
    }

    /**
     * Swaps the progress views for the result. The path shown comes from the caller, while the
     * action buttons use the filePath field.
     */
    public void exportFinished(String filePath){
        // Cancel was hidden when the export started and is shown again so the dialog can be
        // closed.
        cancelButton.setVisibility(View.VISIBLE);
        sequencesDotsLayout.setVisibility(View.GONE);
        exportStateTextView.setVisibility(View.GONE);
        // One animation instance fades in both the success text and the action links.
        Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        mSuccessTextView.setVisibility(View.VISIBLE);
        mSuccessTextView.startAnimation(in);

        mSuccessFilePathTextView.setText(filePath);
        mSuccessFilePathTextView.setVisibility(View.VISIBLE);
        LinearLayout intentsLinksLayout = (LinearLayout)rootView.findViewById(R.id.intentsLinksLayout);
        intentsLinksLayout.setVisibility(View.VISIBLE);
        intentsLinksLayout.startAnimation(in);
    }

    /**
     * Hides the inputs and shows the progress views. It then waits for the player to stop, puts
     * the player into export mode with the typed name, and plays the song from the first sequence.
     */
    private void saveFile(){
        // Returns early when the fragment is no longer attached to an activity.
        if(getActivity() == null){
            return;
        }
        cancelButton.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        replaceButton.setVisibility(View.GONE);
        inputsScrollView.setVisibility(View.GONE);
        fileExistsTextView.setVisibility(View.GONE);

        exportStateTextView.setVisibility(View.VISIBLE);
        sequencesDotsLayout.setVisibility(View.VISIBLE);

        mActivity.stop(false);

        // This is the same bounded wait as in onDismiss, so export mode is switched on only after
        // the player has stopped or 3000 ms have passed.
        int sleepCpt = 0;
        while (mActivity.mPlayer.mStopping && sleepCpt < 3000) {
            Log.d("LYDE", "LYDE Player::okButton::OnClickListener wait while player mStopping sleepCpt = " + sleepCpt);
            sleepCpt += 50;
            try
            {
                Thread.sleep(50);
            }
            catch(InterruptedException ie)
            {
                ie.printStackTrace();
            }
        }

        mActivity.mPlayer.setExportWavMode(true);
        String name = exportNameEditText.getText().toString();

        String sd = Environment.getExternalStorageDirectory().toString();
        File mFolder = new File(sd + "/" + getResources().getString(R.string.sd_card_save_folder));
        File file = new File(mFolder, "" + File.separator + name + ".wav");
        // The player is given only the bare name, while filePath is built here from the same
        // folder and extension that checkFileNameExists uses.
        filePath = file.getPath();

        mActivity.mPlayer.setExportWavModeFileName(name);

        // The edit index is reset to sequence 0 before play, and looping is switched off right
        // after playback starts.
        mActivity.setCurrentSequencerSequenceEditIndex(0);
        mActivity.play(false);
        mActivity.mPlayer.setLoopSong(false);

        // An interstitial ad is requested only for non-promo installs and only when the activity
        // holds an interstitial object.
        if (!mActivity.isPromoInstall() && mActivity.mInterstitial != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mActivity.mInterstitial.loadAd(adRequest);
        }
    }

    @SuppressWarnings("deprecation")
    private static Spanned fromHtml(String html){
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

}
