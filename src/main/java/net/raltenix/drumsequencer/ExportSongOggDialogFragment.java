/*
 * Lets the user name an OGG export of the current song, warns when a file with that name already
 * exists, then starts the export and shows its progress and result. onCreateDialog builds the
 * views, fills in a name from the song's artist and title, and watches edits so slashes are
 * replaced and the existence check reruns. OK and Replace both go through saveFile, which hides
 * the inputs, stops the player, switches it into export mode and starts playback from sequence 0.
 * The public methods refreshSequenceCpt, refreshCompressionLayout and exportFinished update the
 * progress row, the compression percentage and the final success view. The copy, share and open
 * handlers read the filePath field that saveFile sets, and onDismiss turns export mode off again.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;

import java.io.File;
import java.util.ArrayList;

import net.raltenix.drumsequencer.project.Sequence;

public class ExportSongOggDialogFragment extends AppCompatDialogFragment {
    public static final String TAG = "export_song_ogg_dialog_fragment";

    private EditText exportNameEditText;
    private Button cancelButton, okButton, replaceButton;
    private ScrollView inputsScrollView;
    /**
     * Set in onCreate by casting the host activity; every later method dereferences it, so the
     * host must be a MainActivity or the cast throws ClassCastException.
     */
    private MainActivity mActivity;
    private View rootView;
    private TextView fileExistsTextView;
    private TextView exportStateTextView;
    private TextView mSuccessTextView;
    private TextView mSuccessFilePathTextView;
    private LinearLayout sequencesDotsLayout;
    /**
     * Starts as "" and is set only in saveFile to the full target path; the clipboard, share and
     * open handlers all build their File from it.
     */
    private String filePath;

    public static ExportSongOggDialogFragment newInstance() {
        return new ExportSongOggDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (MainActivity)getActivity();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Playback is stopped before the dialog is shown, so the user is not editing the name
        // while the song plays.
        mActivity.stop(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setIcon(R.drawable.icon_file_audio_o_424542);
        rootView = View.inflate(getActivity(), R.layout.dialog_fragment_export_song_ogg, null);
        builder.setView(rootView);

        final AlertDialog dialog = builder.create();
        dialog.setTitle(R.string.export_ogg);

        inputsScrollView = rootView.findViewById(R.id.inputsScrollView);

        // Sequences dots
        sequencesDotsLayout = rootView.findViewById(R.id.sequencesDotsLayout);
        // Adds one plain Button per sequence to serve as a progress dot; refreshSequenceCpt marks
        // them selected by child index, so child i stands for the i-th exported sequence.
        for(int i = 0; i < mActivity.oSong.getSequencer().getNbSequences(); i++) {
            Button b = new Button(getActivity());

            // LinearLayout.LayoutParams requires a height and a weight to set width size.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 20, 1);
            sequencesDotsLayout.addView(b, layoutParams);
        }

        exportNameEditText = rootView.findViewById(R.id.exportNameEditText);
        // Choice order: artist and title both non-empty gives the dash-separated pair, artist
        // alone gives the artist, otherwise the title is used even when it is empty; if both are
        // null the field stays as inflated.
        if( mActivity.oSong.getArtistName() != null && mActivity.oSong.getArtistName().length() > 0
                && mActivity.oSong.getTitle() != null && mActivity.oSong.getTitle().length() > 0 ) {
            exportNameEditText.setText(getString(R.string.strings_dash_separator, mActivity.oSong.getArtistName(), mActivity.oSong.getTitle()));
        }
        else if(mActivity.oSong.getArtistName() != null && mActivity.oSong.getArtistName().length() > 0 )
        {
            exportNameEditText.setText(mActivity.oSong.getArtistName());
        }
        else if( mActivity.oSong.getTitle() != null )
        {
            exportNameEditText.setText(mActivity.oSong.getTitle());
        }
        // Runs before the watcher is attached, so "AC/DC" quietly becomes "AC DC" with no toast
        // and no existence check; checkFileNameExists is called explicitly at the end instead.
        exportNameEditText.setText(exportNameEditText.getText().toString().replaceAll("[/\\\\]"," "));
        exportNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The pattern matches a forward slash or a backslash anywhere in the text.
                if(s.toString().matches(".*[/\\\\].*") ) {
                    String unauthorized_character = ExportSongOggDialogFragment.this.getResources().getString(R.string.unauthorized_character);
                    Toast t = Toast.makeText(ExportSongOggDialogFragment.this.getActivity(), unauthorized_character,  Toast.LENGTH_SHORT);
                    t.show();

                    // Each forbidden character becomes exactly one space, so the length is
                    // unchanged and the saved cursor position is still in range for setSelection.
                    String exportName = s.toString().replaceAll("[/\\\\]"," ");
                    int cursorPos = exportNameEditText.getSelectionEnd();
                    // setText fires onTextChanged again with the cleaned text, which takes the
                    // else branch and runs the existence check.
                    exportNameEditText.setText(exportName);
                    exportNameEditText.setSelection(cursorPos, cursorPos);
                }
                else
                    checkFileNameExists();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        exportStateTextView = rootView.findViewById(R.id.exportStateTextView);
        mSuccessTextView = rootView.findViewById(R.id.successTextView);
        fileExistsTextView = rootView.findViewById(R.id.fileExistsTextView);
        filePath = "";
        mSuccessFilePathTextView = rootView.findViewById(R.id.successFilePathTextView);
        mSuccessFilePathTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.content.ClipboardManager clipboard =
                        (android.content.ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);

                // filePath stays "" until saveFile runs. The toast shows even when no clipboard
                // service is returned.
                if( clipboard != null ) {
                    ClipData clip = ClipData.newPlainText("exported file", filePath);
                    clipboard.setPrimaryClip(clip);
                }

                String textToast ="path copied to clipboard";
                Toast toast = Toast.makeText(mActivity, textToast, Toast.LENGTH_LONG);
                toast.show();
            }
        });

        final Button shareFileButton = rootView.findViewById(R.id.shareFileButton);
        shareFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SEND_MULTIPLE is used with a one-element list; the file is exposed as a
                // content Uri through the FileProvider with authority packageName + ".provider".
                File mFile = new File(filePath);
                Intent intentShareFile = new Intent();
                intentShareFile.setAction(Intent.ACTION_SEND_MULTIPLE);
                intentShareFile.setType("text/html");
                intentShareFile.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_file_subject, mFile.getName()));
                intentShareFile.putExtra(Intent.EXTRA_TEXT, fromHtml(getString(R.string.share_file_body)));

                Uri attachedUri = FileProvider.getUriForFile(mActivity,
                        mActivity.getApplicationContext().getPackageName()
                                + ".provider", mFile);

                ArrayList<Uri> files = new ArrayList<>();
                files.add(attachedUri);
                intentShareFile.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                startActivity(Intent.createChooser(intentShareFile, getString(R.string.share)));
            }
        });
        final Button openFileButton = rootView.findViewById(R.id.openFileButton);
        openFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File mFile = new File(filePath);
                String packageName = requireContext().getPackageName();
                String authority = packageName + ".provider";
                Context context = requireContext();
                // FileProvider.getUriForFile throws IllegalArgumentException when the path is not
                // under one of the provider's configured roots.
                Uri attachedUri = FileProvider.getUriForFile(context, authority, mFile);
                Intent openFileIntent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                openFileIntent.setDataAndType(attachedUri, "audio/ogg");
                Intent chooser = Intent.createChooser(openFileIntent, "Choose an application to open with:");
                startActivity(chooser);
            }
        });
        final Button openFileFolderButton = rootView.findViewById(R.id.openFileFolderButton);
        openFileFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File mFile = new File(filePath);
                String packageName = requireContext().getPackageName();
                String authority = packageName + ".provider";
                Context context = requireContext();
                // Targets the parent directory of the exported file and requests an app able to
                // handle the "resource/folder" type.
                Uri attachedUri = FileProvider.getUriForFile(context, authority, mFile.getParentFile());
                Intent openFileIntent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                openFileIntent.setDataAndType(attachedUri, "resource/folder");
                Intent chooser = Intent.createChooser(openFileIntent, getString(R.string.choose_app_to_open_folder));
                startActivity(chooser);
            }
        });

        // Buttons
        cancelButton = rootView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        okButton = rootView.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK and Replace both call saveFile.
                saveFile();
            }
        });

        replaceButton = rootView.findViewById(R.id.replaceButton);
        replaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFile();
            }
        });

        // The name was set while no watcher was attached, so this first check sets the OK, Replace
        // and warning state; it must stay after those three views are looked up or it would hit
        // null fields.
        checkFileNameExists();

        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Export mode is turned off on every dismiss, including a cancel during export.
        mActivity.stop(false);
        mActivity.mPlayer.setExportOggMode(false);
        // Polls mStopping every 50 ms for at most 3000 ms, that is at most 60 sleeps, on the
        // thread that delivers the dismiss; an interrupt is only logged and the loop keeps going.
        int sleepCpt = 0, sleepDelay = 50, sleepEnd = 3000;
        while ( mActivity.mPlayer.mStopping && sleepCpt < sleepEnd )
        {
            Log.d("LYDE", "LYDE Player::okButton::OnClickListener wait while player mStopping sleepCpt = " + sleepCpt);
            sleepCpt += sleepDelay;
            try {
                Thread.sleep(sleepDelay);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        super.onDismiss(dialog);
    }

    /**
     * Builds the same path as saveFile; keep the two in sync or the "file exists" warning checks a
     * different file than the one written. An empty name gives a file named only by the dot_ogg
     * suffix.
     */
    private void checkFileNameExists()
    {
        String exportFileName = exportNameEditText.getText().toString();
        String externalStorageDirectoryPath = Environment.getExternalStorageDirectory().toString();
        File lydeDirectory = new File(externalStorageDirectoryPath + "/" + this.getResources().getString(R.string.sd_card_save_folder));

        // File(parent, child) joins the child under lydeDirectory even with the leading separator,
        // so "Beat" becomes lydeDirectory/Beat followed by the dot_ogg suffix.
        File checkFile = new File(lydeDirectory, File.separator + exportFileName + getString(R.string.dot_ogg));
        // When the file exists OK stays visible but disabled, and Replace and the warning appear;
        // the else branch also makes OK visible again.
        if (checkFile.exists()) {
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
     * pSequenceExportIndex picks the sequence whose title is shown, while pSequenceRefreshIndex
     * drives the 1-based counter and the dots. For example refresh index 1 of 5 sequences gives
     * "2/5 " plus the title. Nothing happens when the song returns no sequence.
     */
    public void refreshSequenceCpt(int pSequenceExportIndex, int pSequenceRefreshIndex)
    {
        Sequence oSequence = mActivity.oSong.getSequence(pSequenceExportIndex);
        if ( oSequence != null )
        {
            String exportedSequenceNb = (pSequenceRefreshIndex + 1) + "/" + mActivity.oSong.getSequencer().getNbSequences();
            String messageExported = exportedSequenceNb + " " + oSequence.getDisplayTitle();
            String exportedFormatString = this.getResources().getString(R.string.exporting);
            exportStateTextView.setText(String.format(exportedFormatString, messageExported));

            // The bounds check keeps getChildAt from returning null; dots 0 through the index are
            // selected and none are ever cleared here.
            if(pSequenceRefreshIndex >= 0 && pSequenceRefreshIndex < sequencesDotsLayout.getChildCount())
            {
                for(int i = 0; i <= pSequenceRefreshIndex; i++) {
                    sequencesDotsLayout.getChildAt(i).setSelected(true);
                }
            }
        }
    }
    
    public void exportFinished(String pFilePath)
    {
        // Cancel is hidden by saveFile, so showing it again gives the user the way to close the
        // dialog once the export ends.
        cancelButton.setVisibility(View.VISIBLE);
        sequencesDotsLayout.setVisibility(View.GONE);
        exportStateTextView.setVisibility(View.GONE);

        // The compression row is hidden here because refreshCompressionLayout may have shown it
        // during the export.
        rootView.findViewById(R.id.compressionLayout).setVisibility(View.GONE);

        // One Animation instance is started on both the success text and the links layout, so they
        // fade in together.
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);

        mSuccessTextView.setVisibility(View.VISIBLE);
        mSuccessTextView.startAnimation(anim);

        // The displayed path comes from the caller's argument, while the share and open buttons
        // use the filePath field set in saveFile.
        mSuccessFilePathTextView.setText(pFilePath);
        mSuccessFilePathTextView.setVisibility(View.VISIBLE);

        LinearLayout intentsLinksLayout = rootView.findViewById(R.id.intentsLinksLayout);
        intentsLinksLayout.setVisibility(View.VISIBLE);
        intentsLinksLayout.startAnimation(anim);
    }
    
    public void refreshCompressionLayout(int percentage)
    {
        View compressionLayout = rootView.findViewById(R.id.compressionLayout);
        // The compression row is shown on the first update only; later calls just rewrite the
        // text, e.g. 42 formatted through percent_with_number.
        if(compressionLayout.getVisibility() == View.GONE) {
            compressionLayout.setVisibility(View.VISIBLE);
        }
        TextView compressionTextView = rootView.findViewById(R.id.compressionTextView);
        String compressionMessage = String.format(getString(R.string.percent_with_number), percentage);
        compressionTextView.setText(compressionMessage);
    }

    /**
     * Hides the inputs and shows progress, stops playback and waits up to 3000 ms for mStopping to
     * clear, then turns export mode on before play() so playback runs as an export. filePath is
     * set here because the copy, share and open handlers read it.
     */
    private void saveFile()
    {

        // Hiding the inputs and buttons keeps the name and the Replace choice from changing while
        // an export is running.
        cancelButton.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        replaceButton.setVisibility(View.GONE);
        inputsScrollView.setVisibility(View.GONE);
        fileExistsTextView.setVisibility(View.GONE);
        exportStateTextView.setVisibility(View.VISIBLE);
        sequencesDotsLayout.setVisibility(View.VISIBLE);

        mActivity.stop(false);
        // Same bounded wait as in onDismiss; export mode is set only after this loop so it does
        // not apply to the playback that is stopping.
        int sleepCpt = 0, sleepDelay = 50, sleepEnd = 3000;
        while (mActivity.mPlayer.mStopping && sleepCpt < sleepEnd) {
            Log.d("LYDE", "LYDE Player::okButton::OnClickListener wait while player mStopping sleepCpt = " + sleepCpt);
            sleepCpt += sleepDelay;
            try {
                Thread.sleep(sleepDelay);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        mActivity.mPlayer.setExportOggMode(true);

        String exportFileName = exportNameEditText.getText().toString();
        String externalStorageDirectoryPath = Environment.getExternalStorageDirectory().toString();
        File lydeDirectory = new File(externalStorageDirectoryPath + "/" + ExportSongOggDialogFragment.this.getResources().getString(R.string.sd_card_save_folder));
        // Must match the path built in checkFileNameExists so the existence warning refers to the
        // file written here.
        File path = new File(lydeDirectory, File.separator + exportFileName + getString(R.string.dot_ogg));
        filePath = path.getPath();

        // The player receives only the typed name, without the folder or the dot_ogg suffix.
        mActivity.mPlayer.setExportOggModeFileName(exportFileName);

        // Editing starts from sequence index 0 before play so the export begins at the first
        // sequence; song looping is switched off right after playback starts.
        mActivity.setCurrentSequencerSequenceEditIndex(0);
        mActivity.play(false);
        mActivity.mPlayer.setLoopSong(false);

        // An interstitial ad is only requested here, and only when the install is not a promo
        // install and the interstitial object exists.
        if (!mActivity.isPromoInstall() && mActivity.mInterstitial != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mActivity.mInterstitial.loadAd(adRequest);
        }
    }

    /**
     * API 24 and later use the mode-flag overload; older versions need the one-argument form,
     * which is deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    private static Spanned fromHtml(String html) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

}
