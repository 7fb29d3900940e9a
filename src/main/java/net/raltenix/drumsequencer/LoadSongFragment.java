/*
 * Lists the ".drs" song files from the app's internal files folder, sorted by name without regard
 * to case. Tapping a row asks for confirmation, then parses the file with Gson into
 * MainActivity.oSong, applies its drum set, turns loop-sequence mode off and opens the sequencer.
 * Each row's popup offers info, delete, rename, duplicate, share, and copy to external storage.
 * The options menu opens the external-storage loader and the export-all dialog. refreshUI fills
 * mSongAdapter and adapterPathList in parallel, so one position indexes both. deleteFile removes
 * from both to keep them aligned.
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
import android.view.Menu;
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
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.raltenix.drumsequencer.project.Song;
import net.raltenix.drumsequencer.utils.FilesUtils;
import net.raltenix.drumsequencer.utils.FragmentUtils;

public class LoadSongFragment extends Fragment
{
	public static final String TAG = "load_song_fragment";
	
	/**
	 * Full path of each listed song, at the same index as its name in mSongAdapter. The info
	 * action reads it by row position.
	 */
	private List<String> adapterPathList;
    private MainActivity mActivity;
    /**
     * Null until onCreateView runs, so refreshUI does nothing before the view exists.
     */
    private ViewGroup mRootView;
    private SongAdapter mSongAdapter;
	
	public LoadSongFragment()
	{
	}
	
	public static LoadSongFragment newInstance() 
	{
        LoadSongFragment f = new LoadSongFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called for this fragment.
		this.setHasOptionsMenu(true);
		/*get main activity*/
		mActivity = (MainActivity) getActivity();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.load_song, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case R.id.action_load_song_sd_card:
			{
				FragmentUtils.showLoadSongSDCardFragment(mActivity);
				break;
			}
			case R.id.action_export_all_sd_card:
			{
				FragmentUtils.showLoadSongExportAllDialogFragment(mActivity);
				break;
			}
			default:
			{
				break;
			}
		}
		// Returns false for every item, so a selection is never reported as consumed here.
		return false;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_load_song, container, false);

		/*get Action bar*/
		ActionBar actionBar = mActivity.getSupportActionBar();
		if(actionBar != null) 
		{
			/*set Action bar title*/
			actionBar.setTitle(R.string.my_songs);
			/*set Action bar sub title*/
			String subTitle = mActivity.oSong.getDisplayTitle();
			// The subtitle is left as it was when the current song has no display title.
			if (subTitle != null) 
			{
				actionBar.setSubtitle(subTitle);
			}
		}

        mSongAdapter = null;
        refreshUI();

        return mRootView;
    }

    void refreshUI() 
    {
        if (mRootView == null) 
        {
            return;
        }

        // Each call builds a fresh adapter and path list rather than updating the old ones, so a
        // rename or new file shows up after the next call.
        final ListView lv = (ListView) mRootView.findViewById(R.id.list);
        mSongAdapter = new SongAdapter(getActivity());
		adapterPathList = new ArrayList<>();
        // Arrays.asList wraps the array in a fixed-size list, which can still be sorted in place.
        // Case-insensitive order puts "ambient.drs" before "Beat.drs".
        List<File> files = Arrays.asList(mActivity.getFilesDir().listFiles());
		Collections.sort(files, new Comparator<File>(){
			public int compare(File file1, File file2) {
				return file1.getName().compareToIgnoreCase(file2.getName());
			}
		});
        for (File file : files) 
        {
            // Same ".drs" suffix test as the export-all dialog, so both handle the same set of
            // files.
            if (file.isFile() && file.getName().contains(".drs") && file.getName().lastIndexOf(".drs") == file.getName().length() - 4) 
            {
                // Name and path are added together, which keeps the parallel lists at equal
                // length.
                mSongAdapter.add(file.getName());
                adapterPathList.add(file.getPath());
            }
        }
        lv.setAdapter(mSongAdapter);
    }
    
    private class SongAdapter extends ArrayAdapter<String> 
    {
        final LayoutInflater inflater;

        SongAdapter(Context context) 
        {
            super(context, R.layout.fragment_load_song_item);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public String getItem(int position) 
        {
            return super.getItem(position);
        }

        @Override
        public View getView(final int fPosition, View view, ViewGroup parent)
        {
            // Recycled rows are reused, but the click listeners below are set again on every bind,
            // so they always carry this row's position and name.
            if (view == null) 
            {
                view = inflater.inflate(R.layout.fragment_load_song_item, parent, false);
            }
            
            final String filename = getItem(fPosition);
            
            /*Set on click load listener*/
            LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.mainLayout);
            mainLayout.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View arg0) 
				{
					// Only the position is passed. The file name is read from the adapter again
					// when the user confirms.
					confirmLoadSongDialog(fPosition);
				}
			});
            
            /*Set song name*/
            TextView filenameTextView = (TextView) view.findViewById(R.id.name);
            // The fallback text appears only when the adapter holds a null entry.
            filenameTextView.setText(filename == null ? "Not found": filename);

            /*Set More button*/
            ImageButton playMoreButton = (ImageButton) view.findViewById(R.id.song_menu_button);
            
            playMoreButton.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    PopupMenu popup = new PopupMenu(mActivity, v);
                    popup.getMenuInflater().inflate(R.menu.load_song_song, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() 
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            String filenameString;
                            // With no file name, every menu item is consumed without acting.
                            if (filename != null)
                            {
                                filenameString = filename;
                            }
                            else
                            {
                            	/*Ignore*/
                                return true;
                            }

                            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();

                            switch (item.getItemId())
                            {
                                case R.id.info:
                                {
                                    // Depends on adapterPathList staying aligned with the adapter
                                    // positions.
                                    LoadSongInfoDialogFragment infoDialogFragment = LoadSongInfoDialogFragment.newInstance(adapterPathList.get(fPosition));
                                    infoDialogFragment.show(fragmentManager,"load_song_info_dialog_fragment");
                                    break;
                                }
                                case R.id.delete:
                                {
                                    confirmDeleteDialog(filenameString);
                                    break;
                                }
                                case R.id.rename:
                                {
                                    RenameSongDialogFragment renameSongDialogFragment = RenameSongDialogFragment.newInstance(filenameString);
                                    renameSongDialogFragment.show(fragmentManager, null);
                                    break;
                                }
                                case R.id.duplicate:
                                {
                                    DuplicateSongDialogFragment duplicateSongDialogFragment = DuplicateSongDialogFragment.newInstance(filenameString);
                                    duplicateSongDialogFragment.show(fragmentManager, null);
                                    break;
                                }
                                case R.id.share:
                                {
                                    Intent emailIntent = new Intent();
                                    // A one-element Uri list with the multiple-send action. The
                                    // file is exposed through FileProvider, whose authority must
                                    // be the package name plus ".provider" as declared in the
                                    // manifest, or getUriForFile throws.
                                    emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                    emailIntent.setType("text/html");
                                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_song_subject,filenameString));
                                    emailIntent.putExtra(Intent.EXTRA_TEXT, fromHtml(getResources().getString(R.string.share_song_body)));
                                    
                                    final File file = new File(mActivity.getFilesDir(), filenameString);
                                    final Uri uri;
                                    {
                                    	uri = FileProvider.getUriForFile(mActivity, mActivity.getApplicationContext().getPackageName()+ ".provider", file);
                                    }
                                    
                                    ArrayList<Uri> uris = new ArrayList<Uri>();
									uris.add(uri);
                                    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                    LoadSongFragment.this.startActivity(Intent.createChooser(emailIntent, "Send mail !"));
									break;
								}
								case R.id.copy_to_sd_card:
								{
									/*init external file*/
									String path = Environment.getExternalStorageDirectory().toString();
									// Same external folder as the export-all dialog, built from
									// the sd_card_save_folder string.
									String subPath = "/" + getResources().getString(R.string.sd_card_save_folder);
									String fullPath = path + subPath;
									File externalFolder = new File(fullPath);

									/*exists ?*/
									if (!externalFolder.exists())
									{
										// The folder is never created here. Its absence is logged
										// to Crashlytics with the mount state, shown in a toast,
										// and the copy stops.
										String sdCardState = Environment.getExternalStorageState();
										boolean isSDPresent = sdCardState.equals(Environment.MEDIA_MOUNTED);
										FirebaseCrashlytics.getInstance().setCustomKey("isSDPresent", isSDPresent);
										FirebaseCrashlytics.getInstance().log("LoadSongFragment Copy to SD Card folder not exists");
										FirebaseCrashlytics.getInstance().recordException(new RuntimeException("LoadSongFragment Copy to SD Card folder not exists"));

										String okMessage = "Cannot export song...\n" + externalFolder.getPath() + " folder not exists on SD Card";
										Toast.makeText(LoadSongFragment.this.getActivity(), okMessage, Toast.LENGTH_LONG).show();
										break;
									}

									File fileExternal = new File(externalFolder, File.separator + filenameString);
									/*if song file already exist propose to overwrite else copy*/
									if (fileExternal.exists())
									{
										/*Propose to overwrite*/
										FragmentManager fm = mActivity.getSupportFragmentManager();
										LoadSongCopyToSDCardConfirmDialogFragment dialog = LoadSongCopyToSDCardConfirmDialogFragment.newInstance(filenameString);
										dialog.show(fm, "load_song_copy_to_sd_card_confirm_dialog_fragment");
									}
									else
									{
										FilesUtils.saveSongToExternalStorage(mActivity,filenameString, filenameString);
									}
									break;
								}
								default:
								{
									break;
								}
                            }

                            // Every handled item, including the ignored ones, reports the click as
                            // consumed.
                            return true;
                        }
                    });
                    
                    popup.show();
                }
            });
            
            return view;
        }
    }
    
    /* confirm load song dialog */
    private void confirmLoadSongDialog(final int position)
    {
		// One listener serves both buttons. Only the positive button loads anything.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
		{
		    @Override
		    public void onClick(DialogInterface dialog, int which) 
		    {
		        switch (which)
		        {
		        case DialogInterface.BUTTON_POSITIVE:
		        	if (mActivity != null)
		        	{
			        	// Read from the adapter when the user confirms, so it is the name shown at
			        	// that position at that moment.
			        	String myFilename = mSongAdapter.getItem(position);

	                	/* Read file */
	        			Song oSong = null;
	                	try 
	                	{
	        		        // openFileInput opens the name inside the app's private files folder,
	        		        // the same folder refreshUI lists.
	        		        FileInputStream fis 		= mActivity.openFileInput(myFilename);
	        		        Reader reader 				= null;
	        		        char[] myBuffer 			= new char[128];
        					reader 						= new InputStreamReader(fis,Charset.forName("UTF-8"));
			        		StringBuilder stringBuilder = new StringBuilder();
			        		// read in chunks of at most 128 chars
			        		int nRead = 0;
			        		// read returns -1 at end of stream. A 300-character file is read as
			        		// 128, 128 and 44 characters, then the loop ends.
			        		while ((nRead = reader.read(myBuffer, 0, myBuffer.length)) >= 0) 
			        		{ 
			        			stringBuilder.append(myBuffer, 0, nRead);
							} 
							Gson gson = new Gson();
			        		// A Gson failure is only printed and leaves oSong null, so the current
			        		// song stays loaded.
			        		try 
			        		{
			        			oSong = gson.fromJson(stringBuilder.toString(), Song.class);
			        		} 
			        		catch (Exception e)
			        		{
			        			e.printStackTrace();
			        		}
			    	        fis.close();
	        		     
	        		    } 
	                	catch (FileNotFoundException e) 
	                	{
		        		} 
	                	catch (IOException ee) 
	                	{
	        				ee.printStackTrace();
		        		}
	                	
	                	// The activity's song is replaced only after a successful parse. The
	                	// version check runs on the new object before its path and drum set are
	                	// used.
	                	if (oSong != null)
	                	{
        					mActivity.oSong = oSong;
        					mActivity.oSong.checkObjectVersionNumber();
							mActivity.oSong.setFilePath(myFilename);

        					/*load drum set and volumes*/
							mActivity.loadDrumset(oSong.getDrumset());

							/*Disable loop sequence mode*/
							mActivity.setLoopSequence(false);
	                	}
	                	
		            	// The subtitle and the switch to the sequencer happen even when loading
		            	// failed, showing whatever song the activity still holds.
		            	ActionBar actionBar = mActivity.getSupportActionBar();
		            	if(actionBar != null) 
		            	{
		            		/*set Action bar sub title*/
		            		actionBar.setSubtitle(mActivity.oSong.getDisplayTitle());
	                	}
	                	/*Refresh UI*/
						FragmentUtils.showSequencerFragment(mActivity);
					}
		            break;
		
		        case DialogInterface.BUTTON_NEGATIVE:
		        {
		        	/*do nothing*/
		            break;
		        }
		        }
		    }
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(R.string.alert_confirm_load_song).setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener).show();
    }
    
    /* confirm delete dialog */
    private void confirmDeleteDialog(final String filename)
    {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
		{
		    @Override
		    public void onClick(DialogInterface dialog, int which) 
		    {
		        switch (which)
		        {
		        case DialogInterface.BUTTON_POSITIVE:
		        	// Calls this class's own deleteFile, which also updates the list.
		        	deleteFile(filename);        	
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		        {
		        	/*do nothing*/
		            break;
		        }
		        }
		    }
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(R.string.alert_confirm_delete_song).setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener).show();
    }
    
  private void deleteFile(String filename) 
  {
    // Deletes by name from the app's internal files folder.
    File file = new File(mActivity.getFilesDir(), File.separator + filename);
    if (file.delete()) 
    {
        Toast.makeText(getActivity(),R.string.message_song_deleted, Toast.LENGTH_SHORT).show();
    } 
    else 
    {
        Toast.makeText(getActivity(), R.string.message_song_not_deleted, Toast.LENGTH_SHORT).show();
    }

      /* Delete from link, keeping the path list aligned with the adapter */
      int index = mSongAdapter.getPosition(filename);
      // getPosition returns -1 for a name not in the adapter, and then the path list is left as
      // is.
      if (index >= 0 && adapterPathList != null && index < adapterPathList.size())
      {
          adapterPathList.remove(index);
      }
      mSongAdapter.remove(filename);
      mSongAdapter.notifyDataSetChanged();
  }
  
  /**
   * Silences the deprecation warning for the one-argument Html.fromHtml, which is used only below
   * API 24.
   */
  @SuppressWarnings("deprecation")
  private static Spanned fromHtml(final String html) 
  {
      // From API 24, the flags overload is used. The legacy mode matches the older
      // single-argument call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
      {
          return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
      } 
      else 
      {
          return Html.fromHtml(html); 
      }
  }
}
