/*
 * Lists the .drs song files in a fixed folder on external storage and offers actions for each
 * song. refreshUI scans the folder, sorts the names case-insensitively and fills two parallel
 * collections: the adapter holds file names for display and adapterPathList holds full paths at
 * the same indices. Tapping a row opens LoadSongSDCardCopyDialogFragment, and each row's popup
 * menu can share, delete, rename or show info for the file. Rename, info and the copy dialog
 * receive paths looked up by row position, so deletion removes the entry from both collections to
 * keep their indices aligned.
 */
package net.raltenix.drumsequencer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LoadSongSDCardFragment extends Fragment {

    private MainActivity mActivity;
    private ViewGroup mRootView;

    private SongSDCardAdapter mAdapter;
    /**
     * Full paths that match the adapter's names index for index; every add or remove must change
     * both.
     */
    private List<String> adapterPathList;

    public static final String TAG = "load_song_sd_card_fragment";



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_load_song_sd_card, container, false);

        // setup the action bar
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.my_songs_sd_card);
            // The subtitle shows the title of the song currently loaded in the activity, when it
            // has one.
            String subtitle = mActivity.oSong.getDisplayTitle();
            if (subtitle != null) {
                actionBar.setSubtitle(subtitle);
            }
        }
        // Drops any adapter from an earlier view before refreshUI builds a new one.
        mAdapter = null;
        refreshUI();
        return mRootView;
    }

    /**
     * Rebuilds the list from disk on each call, replacing both the adapter and the path list
     * rather than updating them.
     */
    void refreshUI() {
        final ListView list = mRootView.findViewById(R.id.list);
        mAdapter = new SongSDCardAdapter(mActivity, R.layout.fragment_load_song_sd_card_item);
        adapterPathList = new ArrayList<>();
        final String root_sd_dir = Environment.getExternalStorageDirectory().toString();
        File sdDrsFolder = new File(root_sd_dir + "/" + getResources().getString(R.string.sd_card_save_folder));
        // A missing folder is reported to Crashlytics, along with whether external storage is
        // mounted, and shown to the user in a toast. The scan still continues below and ends with
        // an empty list.
        if (!sdDrsFolder.exists()) {
            String extStorageState = Environment.getExternalStorageState();
            boolean isSDPresent = extStorageState.equals(Environment.MEDIA_MOUNTED);
            FirebaseCrashlytics.getInstance().setCustomKey("isSDPresent", isSDPresent);
            FirebaseCrashlytics.getInstance().log("LoadSongSDCardFragment SD Card folder not exists");
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("LoadSongSDCardFragment SD Card folder not exists"));
            Toast.makeText(mActivity, "Folder " + sdDrsFolder.getPath() + " not found on SD Card", Toast.LENGTH_LONG).show();
        }
        // get files
        File[] folderFiles = sdDrsFolder.listFiles();
        // listFiles returns null when the folder does not exist or cannot be read; an empty array
        // keeps the sort and the loop below valid.
        if (folderFiles == null) {
            folderFiles = new File[0];
        }
        List<File> drsFilesInFolder = Arrays.asList(folderFiles);
        // Arrays.asList is backed by folderFiles, so the sort reorders that array in place;
        // because case is ignored, "Beat2.drs" sorts after "beat.drs" rather than before it.
        Collections.sort(drsFilesInFolder, new Comparator<File>(){
            public int compare(File f1, File f2)
            {
                return f1.getName().compareToIgnoreCase(f2.getName());
            }
        } );
        for (File aFile : drsFilesInFolder) {
            String sFilename = aFile.getName();
            // Keeps regular files whose name ends in lowercase ".drs": "beat.drs" has length 8 and
            // lastIndexOf 4, which equals 8 - 4, while "beat.drs.bak" gives 4 against 8 and is
            // skipped.
            if (aFile.isFile() && sFilename.contains(".drs") && sFilename.lastIndexOf(".drs") == sFilename.length() - 4) {
                mAdapter.add(sFilename);
                adapterPathList.add(aFile.getPath());
            }
        }

        list.setAdapter(mAdapter);
    }

    private class SongSDCardAdapter extends ArrayAdapter<String> {

        final LayoutInflater inflater;

        SongSDCardAdapter(Context context, int resource) {
            super(context, resource);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public String getItem(int position) {
            return super.getItem(position);
        }

        /**
         * Rows are recycled through convertView, so the listeners are set again on every bind;
         * this way they capture this row's position and name instead of those of the row that used
         * the view before.
         */
        @Override
        public View getView(final int fPosition, View convertView, final ViewGroup parent) {

            View localView = convertView;
            if (localView == null) {
                localView = inflater.inflate(R.layout.fragment_load_song_sd_card_item, parent, false);
            }

            final String filename = getItem(fPosition);
            LinearLayout mainlayout = localView.findViewById(R.id.mainLayout);

            mainlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                    // The full path comes from the parallel list at the same position as the
                    // displayed name.
                    LoadSongSDCardCopyDialogFragment dialogFragment = LoadSongSDCardCopyDialogFragment.newInstance(adapterPathList.get(fPosition));
                    dialogFragment.show(fragmentManager, LoadSongSDCardCopyDialogFragment.TAG);
                }
            });

            TextView song_name = localView.findViewById(R.id.name);
            song_name.setText(filename);

            ImageButton menuButton = localView.findViewById(R.id.song_menu_button);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu songMenuPopup = new PopupMenu(mActivity, view);
                    MenuInflater menuInflater = songMenuPopup.getMenuInflater();
                    menuInflater.inflate(R.menu.load_song_sd_card_song, songMenuPopup.getMenu());
                    songMenuPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            if (filename != null) {
                                switch (item.getItemId()) {
                                    case R.id.share:
                                        Intent intent = new Intent();
                                        // Sends the file as an attachment with an HTML body. The
                                        // content URI comes from the FileProvider registered under
                                        // the package name plus ".provider". getUriForFile throws
                                        // IllegalArgumentException if the file lies outside the
                                        // paths that provider exposes.
                                        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                        intent.setType("text/html");
                                        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.share_song_subject), filename));
                                        intent.putExtra(Intent.EXTRA_TEXT, fromHtml(getResources().getString(R.string.share_song_body)));

                                        final String root_sd_dir = Environment.getExternalStorageDirectory().toString();
                                        // The path is rebuilt here from the folder and the name,
                                        // not taken from adapterPathList as the other actions do.
                                        File drsFolder = new File(root_sd_dir + "/" + getResources().getString(R.string.sd_card_save_folder));
                                        File songFile = new File(drsFolder, filename);
                                        Uri fileUri = FileProvider.getUriForFile(mActivity, mActivity.getApplicationContext().getPackageName() + ".provider", songFile);
                                        ArrayList<Uri> uris = new ArrayList<>();
                                        uris.add(fileUri);
                                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                                        startActivity(Intent.createChooser(intent, "Send mail !"));

                                        break;
                                    case R.id.delete:
                                        confirmDeleteDialog(filename);
                                        break;
                                    case R.id.rename:
                                        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                                        RenameSongDialogFragment dialogFragment = RenameSongDialogFragment.newInstance(adapterPathList.get(fPosition));
                                        dialogFragment.show(fragmentManager, null);
                                        break;
                                    case R.id.info:
                                        FragmentManager infoFragmentManager = mActivity.getSupportFragmentManager();
                                        LoadSongInfoDialogFragment infoDialogFragment = LoadSongInfoDialogFragment.newInstance(adapterPathList.get(fPosition));
                                        infoDialogFragment.show(infoFragmentManager, "load_song_info_dialog_fragment");
                                        break;
                                }
                            }
                            return true;
                        }
                    });
                    songMenuPopup.show();
                }
            });

            return localView;
        }

    }

    /**
     * One listener serves both buttons; only the positive button leads to deletion, and No just
     * closes the dialog.
     */
    private void confirmDeleteDialog(final String _filename) {

        DialogInterface.OnClickListener confirmDeleteOCL = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (whichButton == AlertDialog.BUTTON_POSITIVE) {
                    deleteFile(_filename);
                }
            }
        };

        final AlertDialog builder = new AlertDialog.Builder(mActivity)
                .setMessage(R.string.alert_confirm_delete_song)
                .setPositiveButton(R.string.yes, confirmDeleteOCL)
                .setNegativeButton(R.string.no, confirmDeleteOCL)
                .show();
    }

    /**
     * Deletes the song from disk and then removes it from both lists. The entry leaves the list
     * even when the file could not be deleted; only the toast tells the user.
     */
    private void deleteFile(String filename) {
        // The row's own file on the SD card, found by its position in the adapter.
        File oFile = new File(adapterPathList.get(mAdapter.getPosition(filename)));
        boolean deleted = oFile.delete();
        if (deleted) {
            Toast.makeText(mActivity, R.string.message_song_deleted, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mActivity, R.string.message_song_not_deleted, Toast.LENGTH_SHORT).show();
        }
        // The path is removed first, while getPosition can still find the name; after
        // mAdapter.remove it would return -1.
        adapterPathList.remove(mAdapter.getPosition(filename));
        mAdapter.remove(filename);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Html.fromHtml(String) is deprecated from Android N on, so the overload with a mode flag is
     * used there and the old one on earlier versions.
     */
    @SuppressWarnings("deprecation")
    private static Spanned fromHtml(String html)
    {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        else
            result = Html.fromHtml(html);
        return result;
    }

}
