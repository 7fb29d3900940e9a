/*
 * Shows a dialog for one song file on the SD card and copies it into the app's internal files
 * directory when asked. newInstance stores the source path in the fragment arguments, and onCreate
 * reads it back and caches the host MainActivity. onCreateDialog then shows the file's name, date
 * and size, and compares them with any internal copy of the same name. The Copy and Replace
 * buttons both run copyLocally and then fileCopied. fileCopied updates view fields that
 * onCreateDialog assigned, so those fields must be set before either button can be pressed.
 */
package net.raltenix.drumsequencer;

import android.app.Dialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Date;

public class LoadSongSDCardCopyDialogFragment extends AppCompatDialogFragment {

    /**
     * Host activity cast in onCreate; it supplies the dialog builder's context and getFilesDir for
     * the copy destination.
     */
    private MainActivity mActivity;
    static final String TAG = "load_song_sd_card_copy_dialog_fragment";

    private TextView mFileCopiedTextView;
    private TextView mFileExistsTextView;

    private static final String ARG_FILE_PATH = "filePath";
    private String mFilePath;

    private TextView mDateTextView = null;
    private TextView mDstDateTextView;
    private Button mCopyButton;
    private Button mReplaceButton;
    private View mDestinationLayout;

    public LoadSongSDCardCopyDialogFragment() {
    }

    /**
     * Passes the path through the arguments Bundle, so it comes back with the fragment when the
     * system recreates it, not only through a field.
     */
    public static LoadSongSDCardCopyDialogFragment newInstance(String filePath) {
        LoadSongSDCardCopyDialogFragment fragment = new LoadSongSDCardCopyDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FILE_PATH, filePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mFilePath = getArguments().getString(ARG_FILE_PATH);
        }
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than MainActivity.
        mActivity = (MainActivity) getActivity();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        View view = View.inflate(getActivity(), R.layout.dialog_fragment_load_song_sd_card_copy, null);
        builder.setView(view);
        Dialog dialog = builder.create();
        dialog.setTitle(getString(R.string.copy_locally));

        mCopyButton = view.findViewById(R.id.copyButton);
        mFileExistsTextView = view.findViewById(R.id.fileExistsTextView);
        mDstDateTextView = view.findViewById(R.id.dstDateTextView);
        mDestinationLayout = view.findViewById(R.id.destinationLayout);

        mFileCopiedTextView = view.findViewById(R.id.fileCopiedTextView);

        // With no path, or a path whose file no longer exists, only Cancel is wired up and the
        // layout's default visibilities are left as they are.
        if (mFilePath != null) {

            // source file on the SD card
            File file = new File(mFilePath);
            if (file.exists()) {
                ((TextView) view.findViewById(R.id.fileNameTextView)).setText(file.getName());

                // file date
                mDateTextView = view.findViewById(R.id.dateTextView);
                Date date = new Date(file.lastModified());
                CharSequence ft = DateFormat.format("yyyy-MM-dd HH:mm:ss", date);
                mDateTextView.setText(ft);

                // file size
                ((TextView) view.findViewById(R.id.weightTextView)).setText(readableFileSize(file.length()));
                mCopyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean success = copyLocally(mFilePath);
                        fileCopied(success);
                    }
                });

                mReplaceButton = view.findViewById(R.id.replaceButton);
                mReplaceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean success = copyLocally(mFilePath);
                        fileCopied(success);
                    }
                });
                // The target is a file of the same name directly in internal storage, which is the
                // same path copyLocally writes to, so this check matches what a copy would
                // overwrite.
                File destinationFile = new File(mActivity.getFilesDir(), file.getName());

                if (destinationFile.exists()) {

                    Date dstDate = new Date(destinationFile.lastModified());
                    CharSequence ftd = DateFormat.format("yyyy-MM-dd HH:mm:ss", dstDate);
                    mDstDateTextView.setText(ftd);
                    // An internal copy newer than the SD card file is shown in the danger colour
                    // and an older one in the success colour; equal timestamps keep the default
                    // colour.
                    if (dstDate.getTime() > date.getTime()) {
                        mDstDateTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.danger));
                    } else if (dstDate.getTime() < date.getTime()) {
                        mDstDateTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.text_success));
                    }

                    mCopyButton.setVisibility(View.GONE);
                    mReplaceButton.setVisibility(View.VISIBLE);
                    mFileExistsTextView.setVisibility(View.VISIBLE);
                    mDestinationLayout.setVisibility(View.VISIBLE);
                } else {
                    mCopyButton.setVisibility(View.VISIBLE);
                    mReplaceButton.setVisibility(View.GONE);
                    mFileExistsTextView.setVisibility(View.GONE);
                    mDstDateTextView.setVisibility(View.GONE);
                    mDestinationLayout.setVisibility(View.GONE);
                }
            }

        }

        ((Button) view.findViewById(R.id.button_cancel)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

        return dialog;
    }

    /**
     * Streams the source into getFilesDir() under the same name, overwriting any existing file
     * because FileOutputStream truncates on open. Returns true only when the whole read loop
     * finished. A failure while closing is only logged and leaves the result as it was, and a
     * missing source returns false without touching the destination.
     */
    private boolean copyLocally(String filePath) {
        File copyFile = new File(filePath);
        boolean success = false;
        if (copyFile.exists()) {
            // Shared DRS file exists
            File destination = new File(mActivity.getFilesDir(), copyFile.getName());

            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(copyFile);
                out = new FileOutputStream(destination);

                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 at end of stream, which ends the loop; each pass writes only the
                // bytes actually read, so the last partial buffer is not padded with stale data.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                success = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                // Both streams are closed here whatever happened above; the null checks cover a
                // failure while opening either one.
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return success;
    }

    /**
     * On failure only the confirmation text is hidden and the buttons stay visible, so the user
     * can press them again.
     */
    private void fileCopied(boolean success) {
        mFileCopiedTextView.setVisibility(success ? View.VISIBLE : View.GONE);
        if (success) {
            mCopyButton.setVisibility(View.GONE);
            mReplaceButton.setVisibility(View.GONE);
            mDestinationLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the 1024-based unit from a base-1024 logarithm: 1536 bytes gives
     * log10(1536)/log10(1024) ≈ 1.06, truncated to 1, and 1536/1024 = 1.5, formatted as "1.5 kB";
     * 500 bytes gives 0 and "500 B". Zero or negative sizes return "0" early, before log10 is
     * reached.
     */
    private static String readableFileSize(long size) {
        if(size <= 0) return "0";

        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };

        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

}
