/*
 * Copies every internal song file whose name ends in ".drs" into a fixed folder on external
 * storage, under one of three replace modes picked in a spinner. onCreateDialog wires the views
 * and buttons. The export button runs export() once, on the UI thread. For each song, export()
 * decides whether to copy, copies it through FileChannels, and appends one result line to a detail
 * list that the detail button shows or hides. mActivity, set in onCreate, must be ready before
 * onCreateDialog and export use it.
 */
package net.raltenix.drumsequencer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class LoadSongExportAllDialogFragment extends AppCompatDialogFragment 
{
	public static final String TAG = "load_song_export_all_dialog_fragment";
	
	/**
	 * Set in onCreate by casting the host activity, so a host that is not a MainActivity throws
	 * ClassCastException there.
	 */
	private MainActivity mActivity;
	
	private Spinner ModeSpinner;
	private TextView SuccessTextView;
	private Button CloseButton;
	private Button DetailButton;
	private Button ExportButton;
	private ScrollView detailScrollView;
	private LinearLayout SongResumeLayout;
	
	public LoadSongExportAllDialogFragment()
	{
	}
	
	public static LoadSongExportAllDialogFragment newInstance() 
	{
		return new LoadSongExportAllDialogFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mActivity = (MainActivity) getActivity();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		/*create dialog builder*/
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity,R.style.AppTheme_AlertDialog);
		
		/*set Dialog icon*/
		builder.setIcon(R.drawable.icon_export_to_sd_card_424542);
		/*inflate custom layout*/
		View layout = View.inflate(getActivity(), R.layout.dialog_fragment_load_song_export_all, null);
		builder.setView(layout);
		/*layout object*/
		ModeSpinner = (Spinner) layout.findViewById(R.id.modeSpinner);
		SuccessTextView = (TextView) layout.findViewById(R.id.successTextView);
		CloseButton = (Button) layout.findViewById(R.id.closeButton);
		DetailButton = (Button) layout.findViewById(R.id.detailButton);
		ExportButton = (Button) layout.findViewById(R.id.exportButton);
		detailScrollView = (ScrollView) layout.findViewById(R.id.scrollView);
		SongResumeLayout = (LinearLayout) layout.findViewById(R.id.songResumeLayout);
		/*create dialog*/
	    final AlertDialog dialog = builder.create();
	    dialog.setTitle(R.string.export_all_to_external_storage);

		/*add mode to spinner*/
		ArrayList<String> listMode = new ArrayList<String>();
		// The spinner position is the mode number that export() tests: 0 replace all, 1 replace
		// none, 2 replace if newer. Reordering these lines changes what each mode does.
		listMode.add(getResources().getString(R.string.replace_all));
		listMode.add(getResources().getString(R.string.replace_none));
		listMode.add(getResources().getString(R.string.replace_if_newer));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_flat_item, listMode);
		ModeSpinner.setAdapter(adapter);
		// Replace-if-newer is the default choice.
		ModeSpinner.setSelection(2);
		
		/* Init Click on detail button */
		DetailButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (detailScrollView.getVisibility() == View.VISIBLE)
				{
					detailScrollView.setVisibility(View.GONE);
				}
				else
				{
					detailScrollView.setVisibility(View.VISIBLE);
				}
			}
		});

		/*init Click on cancel or close button*/
		CloseButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dismiss();
			}
		});

		/*init Click on export button*/
		ExportButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Hiding the button leaves no way to start a second export in this dialog, and the
				// disabled spinner keeps the shown mode equal to the one used.
				ExportButton.setVisibility(View.GONE);
				ModeSpinner.setEnabled(false);
				export();
			}
		});
		
		return dialog;
	}
	
	private void export()
	{
		/*get mode*/
		int mode = ModeSpinner.getSelectedItemPosition();
		
		/*init list internal files*/
		File[] internalFiles = mActivity.getFilesDir().listFiles();
		
		/*init external file*/
		String path = Environment.getExternalStorageDirectory().toString();
		String subPath = "/" + getResources().getString(R.string.sd_card_save_folder);
		String fullPath = path + subPath;
		File externalFolder = new File(fullPath);
		
		LayoutInflater inflater =  (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater == null)
		{
			return;
		}
		
		for (File fileInternal : internalFiles)
		{
			// Accepts only names that end in ".drs": "beat.drs" has length 8 and lastIndexOf 4 = 8
			// - 4. The contains test is needed because a three-letter name such as "abc" gives
			// lastIndexOf -1, which equals 3 - 4.
			if (fileInternal.isFile() && fileInternal.getName().contains(".drs") && fileInternal.getName().lastIndexOf(".drs") == fileInternal.getName().length() - 4)
			{
				File sourceFile			= new File(mActivity.getFilesDir(), File.separator + fileInternal.getName());
				File destinationFile	= new File(externalFolder, File.separator + fileInternal.getName());
				
				boolean destinationFileExist = destinationFile.exists();
				// lastModified returns 0 for a missing file, so a song never exported counts as
				// newer and is copied in mode 2.
				boolean sourceFileIsNewer = destinationFile.lastModified() < sourceFile.lastModified();
				boolean fileIsSameAge = destinationFile.lastModified() == sourceFile.lastModified();
				
				boolean doCopy = false;
				// Why the copy failed, or null.
				String copyError = null;
				if (mode == 0)/* Replace all mode*/
				{
					doCopy = true;
				}
				else if (mode == 1)/* Replace none mode*/
				{
					if (destinationFileExist == false)
					{
						doCopy = true;
					}
				}
				else if (mode == 2)/* Only if newer mode*/
				{
					if (sourceFileIsNewer == true)
					{
						doCopy = true;
					}
				}
				
				/*entire copy*/
				if (doCopy == true)
				{
					FileChannel sourceChannel = null;
					FileChannel dstChannel = null;

					try 
					{
						sourceChannel	= new FileInputStream(sourceFile).getChannel();
						try
						{
							// Opening the output creates or truncates the destination. If the
							// external folder is missing, this throws before dstChannel is set, so
							// nothing is deleted below.
							dstChannel		= new FileOutputStream(destinationFile).getChannel();
							sourceChannel.transferTo(0, sourceChannel.size(), dstChannel);
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
							copyError = ex.getMessage();
							// A partial copy goes, so that "if newer" copies the song again.
							if (dstChannel != null)
							{
								destinationFile.delete();
							}
						}
						finally
						{
							if (sourceChannel != null) 
							{
								sourceChannel.close();
							}
							if (dstChannel != null) 
							{
								dstChannel.close();
							}
							/*align the source file age with the destination file so both compare as same age*/
							if (sourceFile.exists() && copyError == null) 
							{
								if (sourceFile.setLastModified(destinationFile.lastModified()) == false) {
									Log.i("DrumSequencer", "Cannot setLastModified on file " + sourceFile.getName());
								}
							}
						}
					} 
					catch (IOException ex) 
					{
						ex.printStackTrace();
						copyError = ex.getMessage();
					}
				}

				// Each song gets one line. Copies and plain skips use the success style, but a
				// failed copy or a skip because the external file is newer uses the info style
				// with a reason.
				TextView textview = null;
				if (copyError != null)
				{
					textview = (TextView) inflater.inflate(R.layout.textview_info, SongResumeLayout, false);
					textview.setText(getString(R.string.file_not_replaced_with_status,fileInternal.getName(), copyError));
				}
				else if (doCopy == true) 
				{
					textview = (TextView) inflater.inflate(R.layout.textview_success, SongResumeLayout, false);
					if (destinationFileExist == true)
					{
						textview.setText(getString(R.string.file_replaced,fileInternal.getName()));
					}
					else
					{
						textview.setText(getString(R.string.file_created,fileInternal.getName()));
					}
				}
				else
				{
					// In mode 2 with no copy, equal times mean an earlier export aligned them. Any
					// other case means the external file is newer.
					if (mode == 2) 
					{
						if (fileIsSameAge == true)
						{
							textview = (TextView) inflater.inflate(R.layout.textview_success, SongResumeLayout, false);
							textview.setText(getString(R.string.file_not_replaced,fileInternal.getName()));
						}
						else
						{
							textview = (TextView) inflater.inflate(R.layout.textview_info, SongResumeLayout, false);
							textview.setText(getString(R.string.file_not_replaced_with_status,fileInternal.getName(), getString(R.string.external_file_newer)));
						}
					}
					else
					{
						textview = (TextView) inflater.inflate(R.layout.textview_success, SongResumeLayout, false);
						textview.setText(getString(R.string.file_not_replaced,fileInternal.getName()));
					}
				}
				SongResumeLayout.addView(textview);
			}
		}

		// The summary and detail toggle appear only once every song has been handled, and the
		// close button's label becomes "close".
		SuccessTextView.setVisibility(View.VISIBLE);
		DetailButton.setVisibility(View.VISIBLE);
		CloseButton.setText(getString(R.string.close));
	}
}
