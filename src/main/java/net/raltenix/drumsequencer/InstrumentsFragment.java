/*
 * Shows two switchable lists and loads the tapped entry into the song. One list holds the built-in
 * instruments, the other the drumset files saved in the app's private files folder. onCreateView
 * sets the action bar, then loadListButtons wires the two tab buttons and loadInstrumentViews
 * fills both lists. A built-in entry sets the song's instrument index, while a user file is parsed
 * from JSON into an Instrument and becomes the song's drumset. Either way the activity reloads the
 * drumset and both lists are rebuilt.
 */
package net.raltenix.drumsequencer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import net.raltenix.drumsequencer.project.Instrument;
import net.raltenix.drumsequencer.project.Instruments;

public class InstrumentsFragment extends Fragment {
	public static final String TAG = "instruments_fragment";
	
	private MainActivity mActivity;
	private ViewGroup mRootView;

	private LinearLayout mAppDrumsetListView;
	private Button mAppInstrumentsButton;
	private Button mUserDrumsetButton;
	private LinearLayout mUserDrumsetListView;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment InstrumentsFragment.
	 */
	public static InstrumentsFragment newInstance() {
		InstrumentsFragment fragment = new InstrumentsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws unless the host is a MainActivity, and the song and drumset loading are
		// reached through this reference.
		mActivity = (MainActivity) getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ActionBar actionBar = mActivity.getSupportActionBar();
		if (actionBar != null){
			// The drum kits title is set only when the song has a display title, and the subtitle
			// falls back to the no_title string for a null or empty title.
			if(mActivity.oSong.getDisplayTitle() != null)
				actionBar.setTitle(R.string.drum_kits);

			String songTitle = mActivity.oSong.getTitle();
			if(songTitle == null || songTitle.length() == 0){
				songTitle = getResources().getString(R.string.no_title);
			}
			actionBar.setSubtitle(songTitle);
		}

		// Inflate the layout for this fragment
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_instruments, container, false);

        mAppDrumsetListView = (LinearLayout)mRootView.findViewById(R.id.appDrumsetLinearLayout);
        mAppInstrumentsButton = (Button)mRootView.findViewById(R.id.appInstrumentsButton);
		mUserDrumsetListView = (LinearLayout)mRootView.findViewById(R.id.userDrumsetsLinearLayout);
		mUserDrumsetButton = (Button)mRootView.findViewById(R.id.userDrumsetsButton);

		loadListButtons();
		loadInstrumentViews();
		
		return mRootView;
	}
	
	private void loadListButtons(){

		// The built-in tab starts selected. Each tab button flips both selection states, shows its
		// own list, hides the other and slides the shown list in.
		mAppInstrumentsButton.setSelected(true);
        mAppInstrumentsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAppInstrumentsButton.setSelected(true);
				mUserDrumsetButton.setSelected(false);
				mAppDrumsetListView.setVisibility(View.VISIBLE);
				mUserDrumsetListView.setVisibility(View.GONE);
				Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
				mAppDrumsetListView.startAnimation(in);
			}
		});
		
		mUserDrumsetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAppInstrumentsButton.setSelected(false);
				mUserDrumsetButton.setSelected(true);
				mAppDrumsetListView.setVisibility(View.GONE);
				mUserDrumsetListView.setVisibility(View.VISIBLE);
				Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
				mUserDrumsetListView.startAnimation(in);
			}
		});

	}
	
	
	private void loadInstrumentViews() {
		ListView drumCustomListView = (ListView)mRootView.findViewById(R.id.userDrumsetsListView);

		UserDrumsetAdapter userDrumsetAdapter = new UserDrumsetAdapter(getActivity());
		// Only regular files in the app's private files folder are considered, so directories are
		// skipped.
		File[] userInstrumentFiles = mActivity.getFilesDir().listFiles();
		
		for(File item : userInstrumentFiles) {
			if(item.isFile()){
				// keep only files ending with the drumset extension
				if ((item.getName().contains(".drsds")) && (item.getName().lastIndexOf(".drsds") == item.getName().length()-6)) {
					// ".drsds" is six characters, so its last occurrence must start six from the
					// end: "rock.drsds" is kept, "rock.drsds.bak" is not.
					userDrumsetAdapter.add(item.getName());
				} 
			}
		}
		// A new adapter is built on every call, which is how the click handlers below refresh the
		// lists.
		drumCustomListView.setAdapter(userDrumsetAdapter);

		ListView appInstrumentListView = (ListView)mRootView.findViewById(R.id.appDrumsetListView);
        InstrumentAdapter instrumentAdapter = new InstrumentAdapter(getActivity());

        // Built-in entries are added in index order, so a row's position equals the instrument
        // index that InstrumentAdapter compares and sets.
        int totalItemCount = Instruments.getInstance().getInstrumentCount();
        for(int i=0;i<totalItemCount;i++){
            Instrument instrument = Instruments.getInstance().getInstrument(i);
            instrumentAdapter.add(instrument.getName());
        }
        appInstrumentListView.setAdapter(instrumentAdapter);
	}
	
	/**
	 * Rows hold saved file names. Each row's button shows the name without the extension and loads
	 * that file when tapped.
	 */
	private class UserDrumsetAdapter extends ArrayAdapter<String> {
		final LayoutInflater inflater;

		UserDrumsetAdapter(Context context) {
			super(context, R.layout.fragment_instrument_item);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.fragment_instrument_item, parent, false);
			}

			final String filename = getItem(position);
            String title = "";
            if(filename != null) {
				// replace removes every ".drsds" in the name, not only the trailing one.
				title = filename.replace(".drsds", "");
			}

			Button buttonInstrument = (Button) convertView.findViewById(R.id.name);

			buttonInstrument.setText(title);
			buttonInstrument.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Instrument instrument = getDrumsetFromFile(filename);
					// A missing, unreadable or unparsable file yields null, and the tap then does
					// nothing.
					if (instrument == null) {
						return;
					}

					// The parsed drumset replaces the song's drumset, is tagged with its file
					// name, and is passed to the activity before the lists are rebuilt.
					mActivity.oSong.setDrumset(instrument);
					mActivity.oSong.getDrumset().setFileName(filename);

					mActivity.loadDrumset(mActivity.oSong.getDrumset());

					loadInstrumentViews();
				}
			});

			return convertView;
		}
	}

    private class InstrumentAdapter extends ArrayAdapter<String> {
        final LayoutInflater inflater;

        InstrumentAdapter(Context context) {
            super(context, R.layout.fragment_instrument_item);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.fragment_instrument_item, parent, false);
            }
            final String title = getItem(position);
            Button buttonInstrument = (Button) convertView.findViewById(R.id.name);
            buttonInstrument.setText(title);
            // Pressed state is set in both branches because convertView may be recycled from
            // another row and would otherwise keep that row's state.
            if(mActivity.oSong.getInstrumentIndex() == position)
                buttonInstrument.setPressed(true);
            else
                buttonInstrument.setPressed(false);
            buttonInstrument.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is final and captured, so each row's listener sets its own index.
                    mActivity.oSong.setInstrumentIndex(position);

                    // After the index changes, the activity reloads the song's drumset and the
                    // lists are rebuilt so the pressed row follows the new index.
                    mActivity.loadDrumset(mActivity.oSong.getDrumset());

                    loadInstrumentViews();
                }
            });

            return convertView;
        }
    }

	/**
	 * Reads the whole file from the app's private storage as UTF-8, 128 chars per read, and parses
	 * it with Gson into an Instrument. It returns null when the file is missing (with no log),
	 * when reading fails, or when parsing throws.
	 */
	private Instrument getDrumsetFromFile(String filename){
		Instrument drumSet = null;
		StringBuilder jsonBuilder = new StringBuilder();

		try {
			final int BUFFERSIZE = 128;
			FileInputStream stream = mActivity.openFileInput(filename);

			final char[] buffer = new char[BUFFERSIZE];
			Reader in = new InputStreamReader(stream, Charset.forName("UTF-8"));
			int bytesRead = 0;
			while (true) {
				bytesRead = in.read(buffer, 0, buffer.length);
				// read returns -1 at the end of the stream, and otherwise only the chars actually
				// read are appended.
				if (bytesRead < 0) {
					break;
				} else {
					jsonBuilder.append(buffer, 0, bytesRead);
				}
			}

			Gson gson = new Gson();

			try {
				drumSet = gson.fromJson(jsonBuilder.toString(), Instrument.class);
			} catch(Exception e) {
				e.printStackTrace();
			}

			stream.close();
		} 
		catch (FileNotFoundException e) {
		} 
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		return drumSet;
	}

}
