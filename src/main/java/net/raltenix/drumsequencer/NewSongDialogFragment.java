/*
 * Builds the new-song form: artist and first-sequence title prefilled from the activity's
 * preferences, a drumset spinner with one entry per instrument, a tempo field with step and
 * tap-tempo buttons, and root-note and scale spinners whose block is hidden unless melodic samples
 * are enabled. The tempo range is read from integer resources in onCreateDialog into fields that
 * every tempo listener shares, so those listeners rely on onCreateDialog having run first, and
 * onCreate must run before it to set mActivity. Nothing is saved while the user edits; only OK
 * reads the views, clamps the tempo and hands everything to MainActivity.confirmNewSongDialog,
 * then dismisses.
 */
package net.raltenix.drumsequencer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.ArrayList;
import java.util.List;

import net.raltenix.drumsequencer.enumeration.EnumNote;
import net.raltenix.drumsequencer.enumeration.EnumScale;
import net.raltenix.drumsequencer.project.Instruments;

public class NewSongDialogFragment extends AppCompatDialogFragment {
	public static final String TAG = "new_song_dialog_fragment";
	private MainActivity mActivity;
	private EditText EditTextTempo;
	/**
	 * Up to four recent gaps between taps, in milliseconds; TempoTapLastTime is the time of the
	 * previous tap, with 0 meaning no tap has happened yet.
	 */
	private List<Integer> TempoTapTimes = new ArrayList<>();
	private long TempoTapLastTime;
    /**
     * Tempo range, 0 until onCreateDialog reads the resources; the formatted strings let the
     * handlers write a bound back into the field, or parse the lower bound when the field is
     * empty.
     */
    private int mConfigBpmMin = 0, mConfigBpmMax = 0;
    private String mConfigBpmMinString = null, mConfigBpmMaxString = null;

	public static NewSongDialogFragment newInstance() {
		return new NewSongDialogFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast throws ClassCastException if the host activity is not a MainActivity, since
		// later code calls its methods directly.
		mActivity = (MainActivity) getActivity();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AppTheme_AlertDialog);

        final int initialBpm = this.getResources().getInteger(R.integer.bpm_default);
        mConfigBpmMin = this.getResources().getInteger(R.integer.bpm_min);
        mConfigBpmMax = this.getResources().getInteger(R.integer.bpm_max);
        mConfigBpmMinString = String.format(getString(R.string.display_number), mConfigBpmMin);
        mConfigBpmMaxString = String.format(getString(R.string.display_number), mConfigBpmMax);

        // Resetting here keeps taps from an earlier dialog instance from mixing into the first
        // average of this one.
        TempoTapTimes = new ArrayList<>();
		TempoTapLastTime = 0;

        // Missing preferences read as an empty string, so both fields then start blank.
        final SharedPreferences appPref = mActivity.getPreferences(Context.MODE_PRIVATE);
        final String StringDefaultArtist = appPref.getString(mActivity.getString(R.string.shared_preferences_new_song_default_artist_name), "");
        final String StringDefaultTitle = appPref.getString(mActivity.getString(R.string.shared_preferences_new_song_default_first_sequence_title), "");

        final boolean melodicSamplesEnabled = appPref.getBoolean(mActivity.getString(R.string.shared_preferences_melodic_samples_enabled), false);

        // Inflated without a parent because the AlertDialog supplies the container; the lint
        // annotation silences the warning about the null root.
        @SuppressLint("InflateParams") final View CustomView = View.inflate(getActivity(), R.layout.dialog_new_song, null);

        builder.setView(CustomView);
		final Dialog dialog = builder.create();
		dialog.setTitle(R.string.new_song);

		Button ButtonCancel = (Button) CustomView.findViewById(R.id.button_cancel);
		ButtonCancel.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dismiss();
					}
				}
		);

		final EditText InputSongArtist = (EditText) CustomView.findViewById(R.id.input_song_artist);
		InputSongArtist.setText(StringDefaultArtist);

		final EditText InputSongTitle = (EditText) CustomView.findViewById(R.id.input_song_title);

		final EditText InputFirstSequenceTitle = (EditText) CustomView.findViewById(R.id.input_first_sequence_title);
		InputFirstSequenceTitle.setText(StringDefaultTitle);

        // Each entry keeps the instrument's index, and OK reads that index from the selected item
        // rather than from the spinner position.
        final List<SpinnerDrumsetValueData> spinnerArraySpinnerTitle =  new ArrayList<>();
        for (int i = 0; i < Instruments.getInstance().getInstrumentCount(); i++) {
            spinnerArraySpinnerTitle.add(new SpinnerDrumsetValueData(i, Instruments.getInstance().getInstrument(i).getName()));
        }
        ArrayAdapter<SpinnerDrumsetValueData> adapter = new ArrayAdapter<>(mActivity, R.layout.spinner_flat_item, spinnerArraySpinnerTitle);
        final Spinner DrumsetSpinner = (Spinner) CustomView.findViewById(R.id.drumset_spinner);
        DrumsetSpinner.setAdapter(adapter);

		EditTextTempo = (EditText) CustomView.findViewById(R.id.input_tempo);
		EditTextTempo.setText(String.format(getString(R.string.display_number), initialBpm));
		EditTextTempo.setOnFocusChangeListener(
				new OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						// On focus loss the typed tempo is clamped into range. For example, with a
						// range of 40 to 250, typing 300 becomes 250, 12 becomes 40, and an empty
						// field becomes 40.
						if (!hasFocus) {
							if (EditTextTempo.getText().toString().length() > 0) {
								int ChkTempo = Integer.parseInt(EditTextTempo.getText().toString());
								if ((ChkTempo > mConfigBpmMax)) {
									EditTextTempo.setText(mConfigBpmMaxString);
								} else if ((ChkTempo < mConfigBpmMin)) {
									EditTextTempo.setText(mConfigBpmMinString);
								}
							} else {
								EditTextTempo.setText(mConfigBpmMinString);
							}
						}
					}
				}
		);
		EditTextTempo.addTextChangedListener(
				new TextWatcher() {
					public void afterTextChanged(Editable s) {
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					// Keeps at most three digits by dropping the leading one, so 1200 becomes 200.
					// The setText call triggers this watcher again, but the new value is below
					// 1000, so it does not recurse further.
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						if (EditTextTempo.getText().toString().length() > 0) {
							int ChkTempo = Integer.parseInt(EditTextTempo.getText().toString());
							if (ChkTempo > 999) {
								EditTextTempo.setText(String.format(getString(R.string.display_number), ChkTempo % 1000));
							}
						}
					}
				}
		);

        final ImageButton ButtonSequenceTempoMinus = (ImageButton) CustomView.findViewById(R.id.button_tempo_minus);
		ButtonSequenceTempoMinus.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
                        // An empty field counts as the minimum, and the result is clamped. With a
                        // minimum of 40, a field holding 41 gives 40, and an empty field gives 39,
                        // which is raised to 40.
                        int i = Integer.parseInt(EditTextTempo.length() > 0 ? EditTextTempo.getText().toString() : mConfigBpmMinString) - 1;
                        if (i <= mConfigBpmMin) {
                            i = mConfigBpmMin;
                        } else if (i > mConfigBpmMax) {
                            i = mConfigBpmMax;
                        }
						EditTextTempo.setText(String.format(getString(R.string.display_number), i));
					}
				}
		);
		ButtonSequenceTempoMinus.setOnLongClickListener(
				new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// A long press steps by 10 instead of 1. Returning true consumes the
						// press, so the click handler does not also subtract 1.
						int i = Integer.parseInt(EditTextTempo.length() > 0 ? EditTextTempo.getText().toString() : mConfigBpmMinString) - 10;
                        if (i <= mConfigBpmMin) {
                            i = mConfigBpmMin;
                        } else if (i > mConfigBpmMax) {
                            i = mConfigBpmMax;
                        }
                        EditTextTempo.setText(String.format(getString(R.string.display_number), i));

						return true;
					}
				}
		);

        final ImageButton ButtonSequenceTempoPlus = (ImageButton) CustomView.findViewById(R.id.button_tempo_plus);
		ButtonSequenceTempoPlus.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
                        // An empty field again counts as the minimum, so the first press shows
                        // minimum + 1; a typed value above the maximum is pulled back down to the
                        // maximum.
                        int i = Integer.parseInt(EditTextTempo.length() > 0 ? EditTextTempo.getText().toString() : mConfigBpmMinString) + 1;
                        if (i <= mConfigBpmMin) {
                            i = mConfigBpmMin;
                        } else if (i > mConfigBpmMax) {
                            i = mConfigBpmMax;
                        }
						EditTextTempo.setText(String.format(getString(R.string.display_number), i));
					}
				}
		);

		ButtonSequenceTempoPlus.setOnLongClickListener(
				new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// A long press adds 10, clamped the same way, and returning true stops the
						// single-step click from also firing.
						int i = Integer.parseInt(EditTextTempo.length() > 0 ? EditTextTempo.getText().toString() : mConfigBpmMinString) + 10;
                        if (i <= mConfigBpmMin) {
                            i = mConfigBpmMin;
                        } else if (i > mConfigBpmMax) {
                            i = mConfigBpmMax;
                        }
                        EditTextTempo.setText(String.format(getString(R.string.display_number), i));

						return true;
					}
				}
		);

		Button ButtonSequenceTempoTap = (Button) CustomView.findViewById(R.id.button_tempo_tap);
		ButtonSequenceTempoTap.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Dropping the oldest gap before adding the new one keeps at most four
						// gaps, so the average follows recent taps.
						if (TempoTapTimes.size() == 4) {
							TempoTapTimes.remove(0);
						}
						// The first tap, or one after a pause longer than two beats of the slowest
						// tempo, only starts the count.
						if (TempoTapLastTime != 0 && System.currentTimeMillis() - TempoTapLastTime <= 2 * 60000 / mConfigBpmMin) {
							TempoTapTimes.add((int) (System.currentTimeMillis() - TempoTapLastTime));
						} else {
							TempoTapTimes.clear();
						}
						// Three gaps, which means four taps in a row, are needed before a tempo is
						// shown.
						if (TempoTapTimes.size() >= 3) {
							// bpm from the average of the last three or four tap intervals
							int tapTimesSum = 0;
							for (int tap = 0; tap < TempoTapTimes.size(); tap++) {
								tapTimesSum += TempoTapTimes.get(tap);
							}
							int tapInterval = tapTimesSum / TempoTapTimes.size();
							// Gaps of 500, 520 and 480 ms average to 500, which gives 60000 / 500
							// = 120 bpm. The guard avoids dividing by zero when taps land in the
							// same millisecond. The value is not clamped here, but focus loss or
							// OK clamps it later.
							int calc_bpm = 60000 / (tapInterval <= 0 ? 1 : tapInterval);
							EditTextTempo.setText(String.format(getString(R.string.display_number), calc_bpm));
						}
						// Recorded even after a reset, so the next tap measures its gap from this
						// one.
						TempoTapLastTime = System.currentTimeMillis();
					}
				}
		);

        // Only the layout is hidden. The note and scale spinners are still filled below, and OK
        // still reads their selections.
        if (!melodicSamplesEnabled) {
            ViewGroup layout = (ViewGroup) CustomView.findViewById(R.id.scaleLayout);
            layout.setVisibility(View.GONE);
        }

        Spinner instrumentTonalMusicNoteSpinner = (Spinner) CustomView.findViewById(R.id.instrumentTonalSpinner);
        final List<String> noteTitles =  new ArrayList<>();
        // Titles follow EnumNote.values() order, so a spinner position equals the note's ordinal.
        for(int i = 0; i < EnumNote.values().length; i++) {
            noteTitles.add(EnumNote.values()[i].title);
        }
        ArrayAdapter<String> noteAdapter =
                new ArrayAdapter<>(mActivity, R.layout.spinner_flat_item, noteTitles);
        instrumentTonalMusicNoteSpinner.setAdapter(noteAdapter);
        // Selection changes need no handling; OK reads the current position directly.
        instrumentTonalMusicNoteSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

        Spinner instrumentScaleSpinner = (Spinner) CustomView.findViewById(R.id.instrumentScaleSpinner);
        final List<String> scaleTitles =  new ArrayList<>();
        // Chord entries get a prefix but keep their position, so OK can index EnumScale.values()
        // by spinner position.
        for(int i = 0; i < EnumScale.values().length; i++) {
            if (EnumScale.values()[i].isChord) {
                scaleTitles.add("Chord: " + EnumScale.values()[i].title);
            } else {
                scaleTitles.add(EnumScale.values()[i].title);
            }
        }
        ArrayAdapter<String> scaleAdapter =
                new ArrayAdapter<>(mActivity, R.layout.spinner_flat_item, scaleTitles);
        instrumentScaleSpinner.setAdapter(scaleAdapter);
        // The second scale is preselected rather than the first.
        instrumentScaleSpinner.setSelection(1);
        instrumentScaleSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                }
        );

		Button ButtonOk = (Button) CustomView.findViewById(R.id.button_ok);
		ButtonOk.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tempo is clamped once more, because the field may still hold an
						// out-of-range value when OK is pressed while it keeps focus or after a
						// tap tempo.
						int i = Integer.parseInt(EditTextTempo.length() > 0 ? EditTextTempo.getText().toString() : mConfigBpmMinString);
                        if (i < mConfigBpmMin) {
                            i = mConfigBpmMin;
                        } else if (i > mConfigBpmMax) {
                            i = mConfigBpmMax;
                        }

						// The note passed on is the spinner position plus three times the number
						// of notes. With twelve notes, the first entry gives 36 and the fifth
						// gives 40.
						mActivity.confirmNewSongDialog(InputSongArtist.getText().toString(),
                                InputSongTitle.getText().toString(),
                                i,
								InputFirstSequenceTitle.getText().toString(),
                                ((SpinnerDrumsetValueData) DrumsetSpinner.getSelectedItem()).getIntValue(),
                                instrumentTonalMusicNoteSpinner.getSelectedItemPosition() + (EnumNote.values().length * 3),
                                EnumScale.values()[instrumentScaleSpinner.getSelectedItemPosition()].intervals);

						dismiss();
					}
				}
		);
		return dialog;
	}

    /**
     * Pairs an instrument index with its name. toString returns the name because ArrayAdapter uses
     * it as the row text.
     */
    private class SpinnerDrumsetValueData {
        final String value;
        final String spinnerText;
        final int intValue;

        SpinnerDrumsetValueData(int intValue, String spinnerText) {
            this.value = "" + intValue;
            this.intValue = intValue;
            this.spinnerText = spinnerText;
        }

        public String getValue() {
            return value;
        }

        int getIntValue() {
            return intValue;
        }

        @Override
        public String toString() {
            return spinnerText;
        }
    }
}
