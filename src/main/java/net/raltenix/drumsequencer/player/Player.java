/*
 * Plays and exports a drum song by rendering 16-bit PCM on two threads. A producer thread walks
 * the song's sequencer entries, bars and dots. At each dot it restarts the in-memory sample
 * streams that the dot triggers, then mixes every sounding stream into one of a small ring of
 * buffers and puts it on a bounded queue. A consumer thread takes those buffers and writes them to
 * an AudioTrack, or in export mode to a raw temporary file that it turns into a WAV or Ogg file at
 * the end. loadDrumset must fill the per-track, per-note streams before playback. UI calls post
 * position requests as flags that the producer applies at the top of its next pass. play, pause
 * and stop create and tear down each producer and consumer pair, coordinating through the queue,
 * the mDotsInfo ring and the stopped, paused and stopping flags.
 */
package net.raltenix.drumsequencer.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ideaheap.io.VorbisFileOutputStream;
import com.ideaheap.io.VorbisInfo;
import com.leff.midi.event.NoteOn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;

import net.raltenix.drumsequencer.DrumPadsFragment;
import net.raltenix.drumsequencer.ExportSongOggDialogFragment;
import net.raltenix.drumsequencer.ExportSongWavDialogFragment;
import net.raltenix.drumsequencer.LiveFragment;
import net.raltenix.drumsequencer.MainActivity;
import net.raltenix.drumsequencer.R;
import net.raltenix.drumsequencer.SequenceChordsFragment;
import net.raltenix.drumsequencer.SequenceFragment;
import net.raltenix.drumsequencer.SequenceInstrumentFragment;
import net.raltenix.drumsequencer.SequenceVolumesFragment;
import net.raltenix.drumsequencer.SequencerFragment;
import net.raltenix.drumsequencer.TrainingFragment;
import net.raltenix.drumsequencer.enumeration.EnumMidi;
import net.raltenix.drumsequencer.enumeration.EnumNote;
import net.raltenix.drumsequencer.enumeration.EnumSample;
import net.raltenix.drumsequencer.project.BeatDot;
import net.raltenix.drumsequencer.project.Instrument;
import net.raltenix.drumsequencer.project.Measure;
import net.raltenix.drumsequencer.project.Sample;
import net.raltenix.drumsequencer.project.Sequence;
import net.raltenix.drumsequencer.project.SongSequencerSequence;
import net.raltenix.drumsequencer.utils.Tools;
import net.raltenix.drumsequencer.utils.WavUtils;
import net.raltenix.drumsequencer.utils.WavUtilsInfo;

/**
 * The context given to the constructor is cast to MainActivity, and all song data is read from
 * that activity's oSong. Any other context type fails the cast at construction.
 */
public class Player
{
    /**
     * Bits per output sample. It feeds bitRate in the producer; with 16-bit samples each one takes
     * two bytes in every buffer.
     */
    private static final int WORD_LENGTH = 16;  // 16 bit PCM
    /**
     * Size of a canonical WAV header. Each decoded sample stream begins with this many placeholder
     * bytes, which are skipped after every reset, and the export skips this many bytes of the raw
     * file.
     */
    private static final int HEADER_SIZE = 44;
    /**
     * Capacity of the queue between the threads. The producer rotates NB_BUFFERS + 2 buffers: up
     * to four can wait in the queue and one can be in the consumer's hands, so the one being
     * filled is never still in use.
     */
    private static final int NB_BUFFERS = 4;

    /**
     * Every decoded sample is first brought to this rate, and only then converted to
     * OutputSampleRate if that differs.
     */
    public static final int DEFAULT_SAMPLE_RATE = 44100;
    public static final int DEFAULT_BUFFER_SIZE = 256;

    private ProducerRunnable m_producer;
    private ConsumerRunnable m_consumer;

    /**
     * put blocks once NB_BUFFERS buffers are waiting, which paces the producer to the speed at
     * which the consumer writes. A fresh queue is made on each play, and stop and pause set it to
     * null.
     */
    private ArrayBlockingQueue<byte[]> m_bufferQueues;
    private Thread producerThread;
    private Thread consumerThread;
    /**
     * Set by play only when the value is 1 or 2. The mixed buffers hold nbChannels interleaved
     * 16-bit channels.
     */
    private int nbChannels;

    /**
     * Byte size passed to the AudioTrack. The consumer reloads it from preferences and doubles it
     * for stereo.
     */
    private int minBufferSize;
    private int OutputSampleRate;
    /**
     * Byte length of one mono track buffer in the producer. A mixed buffer holds BufferSize *
     * nbChannels bytes.
     */
    private int BufferSize;

    private static final int DEFAULT_BIT_PER_SAMPLE = 16;

    /**
     * Tracks are indexed by MIDI note number, so arrays are sized END_AUDIO_TRACKS and only
     * indexes 32 to 133 are loaded, mixed or given volumes.
     */
    private static final int START_AUDIO_TRACKS = 32;
    private static final int END_AUDIO_TRACKS = 134;

    /**
     * inputStreams[track][note] holds decoded PCM preceded by HEADER_SIZE placeholder bytes,
     * marked at position 0. Playing a note is done by reset, skip of the header, and then reading
     * forward each buffer.
     */
    private InputStream inputStreams[][];
    /**
     * True once loadDrumsetSample has built streams for the track. Producer loops use it to skip
     * empty tracks.
     */
    private boolean samplesExists[] = new boolean[END_AUDIO_TRACKS];
    /**
     * Tracks 100 and above are treated as melodic: they keep one stream per note across their
     * range. Lower tracks keep only the SAMPLES_RAW_MIDI_NOTE slot.
     */
    private boolean samplesAreMultiNotes[] = new boolean[END_AUDIO_TRACKS];

    private static final int MULTI_NOTES_START = 12; // DO 3
    // For 61 notes
    private static final int MULTI_NOTES_END = 60; // DO 8

    /**
     * Slot that holds the unpitched sample of a drum track. Melodic beats are stored as semitone
     * offsets from this slot, so note 36 is offset 0.
     */
    private static final int SAMPLES_RAW_MIDI_NOTE = 36; // DO 4

    /**
     * Inclusive first and last note slot of each track. Every producer loop walks exactly this
     * range.
     */
    private int[][] samplesAllowedNotesRange = new int[END_AUDIO_TRACKS][2];
    /**
     * Marks which streams are mixed into the current buffer. It is set when a stream is reset to
     * start and cleared when it ends or is cut.
     */
    private boolean[][] melodicSamplesNotesPlaying = new boolean[END_AUDIO_TRACKS][MULTI_NOTES_END + 1];
    /**
     * Deferred stop. A stream that runs out during a buffer still contributes that buffer's last
     * bytes; the flag is applied, and cleared, at the start of the next buffer.
     */
    private boolean[][] DisablePlayingSamples = new boolean[END_AUDIO_TRACKS][MULTI_NOTES_END + 1];

    private AudioTrack mAudioTrack;
    private Context mContext;
    private MainActivity mActivity;

    /**
     * True only while stop() is waiting for both threads to end. play refuses to start during that
     * time.
     */
    public boolean mStopping = false;

    /**
     * Set true by stop() and by the consumer when it finishes, unless that consumer ended for a
     * pause.
     */
    public boolean mStopped;
    private boolean mLoading;
    private boolean mLoaded;

    /**
     * Position that pause() saves from the producer. The next play starts there; stop() sets it
     * back to 0.
     */
    public int mPauseSequencerSequenceIndex = 0;
    private int mPauseDotIndex = 0;
    private int mPauseBarIndex = 0;

    public boolean enableMetronome = false;
    /**
     * When true, nextDot replays the current sequence, or moves to mLoopSequenceNextSequenceIndex,
     * instead of advancing through the sequencer.
     */
    private boolean mLoopSequence = false;
    private boolean mLoopSong = true;
    private boolean MelodicSamplesEnabled;
    private float mSpeedPercent = 100.0f;
    /**
     * Sequence to loop on, or -1. play and the constructor pass it to each new producer when
     * looping is on.
     */
    private int mLoopSequenceIndex = -1;
    private boolean mResettingInputStreams = false;
    /**
     * Sequence that a looping producer switches to at the next sequence end. A value of -1 keeps
     * the current one.
     */
    private int mLoopSequenceNextSequenceIndex;
    /**
     * Sequencer indexes that bound song looping. When mLoopStart is 0 or more, a play from stopped
     * begins there; -1 disables each bound.
     */
    private int mLoopStart = -1;
    private int mLoopEnd = -1;
    /**
     * Master gain applied to every mixed and count-in sample after its fixed division by 2.5.
     */
    private float mMixVolume = 1.0f;
    /**
     * Per-track gain. setDot recomputes it for each beat of a dot from the sample's volume range,
     * the dot volume, mute and solo.
     */
    private float[] mMixTracksVolumes;
    /**
     * Per-track left and right gains, both 1.0 for centre. setMixTracksPanning derives them, and
     * they are used only for stereo output.
     */
    private float[][] mMixTracksPanning;
    /**
     * Ring of NB_BUFFERS + 2 positions. The producer records one entry for each buffer it queues
     * and the consumer reads them in the same order, so playingDotInfo describes what is heard
     * rather than what is being rendered.
     */
    private ArrayList<DotInfo> mDotsInfo;
    private int mDotsInfoProducerCpt = 0;
    private int mDotsInfoConsumerCpt = 0;
    private boolean ExportWavMode;
    private boolean ExportOggMode;
    private String ExportWavModeFileName = "";
    private String ExportWavModeFilePath = null;
    private String ExportOggModeFileName = "";
    private String ExportOggModeFilePath = null;
    private boolean mPaused;
    /**
     * Dot being rendered. setDot sets it, and the start and dot-change steps of the producer read
     * which tracks and notes it triggers.
     */
    private BeatDot mProducerBeatDot;

    /**
     * Bytes of silence still owed before a swung sample starts, per track and note slot. setDot
     * sets it and fillBuffer uses it up.
     */
    private int[][] swingsTimesLeftInBytes = new int[256][128];

    private int QueueCount;

    /**
     * Reads the melodic flag, output rate and buffer size from preferences, loads the current
     * song's drumset, and builds an idle producer and consumer so that getters and stop() work
     * before the first play.
     */
    public Player(Context _context)
    {
        Log.d("Volcano", "****************** Player ******************");

        mContext = _context;

        mActivity = (MainActivity) mContext;

        // Preferences of the activity, private mode. The same keys are read again by the consumer
        // for minBufferSize.
        SharedPreferences settings = mActivity.getPreferences(Context.MODE_PRIVATE);
        MelodicSamplesEnabled = settings.getBoolean(mActivity.getString(R.string.shared_preferences_melodic_samples_enabled), false);
        OutputSampleRate = settings.getInt(mActivity.getString(R.string.shared_preferences_native_output_sample_rate), DEFAULT_BUFFER_SIZE);
        BufferSize = settings.getInt(mActivity.getString(R.string.shared_preferences_output_min_buffer_size), DEFAULT_BUFFER_SIZE);

        // The stored minimum buffer size is split over NB_BUFFERS and then doubled. For example
        // 1024 / 4 = 256, then 512 bytes per track buffer.
        BufferSize /= NB_BUFFERS;
        BufferSize*= 2;

        ExportWavMode = false;
        ExportOggMode = false;

        mLoaded = false;
        mLoading = false;
        mStopped = true;
        mPaused = false;

        mDotsInfo = new ArrayList<DotInfo>();
        // Six entries, one for each buffer in the producer's rotation, all at position 0 until
        // play resets them.
        for (int i = 0 ; i < NB_BUFFERS + 2 ; i++)
        {
            mDotsInfo.add(new DotInfo(0,0,0));
        }
        mLoopSequenceNextSequenceIndex = -1;

        mMixTracksVolumes = new float[END_AUDIO_TRACKS];
        for (int tIndex = START_AUDIO_TRACKS ; tIndex < END_AUDIO_TRACKS ; tIndex++)
        {
            mMixTracksVolumes[tIndex] = 1.0f;
        }

        mMixTracksPanning = new float[END_AUDIO_TRACKS][2];
        for (int tIndex = START_AUDIO_TRACKS ; tIndex < END_AUDIO_TRACKS ; tIndex++)
        {
            // Center
            mMixTracksPanning[tIndex][0] = 1.0f;
            mMixTracksPanning[tIndex][1] = 1.0f;

        }

        Log.d("Volcano", "Volcano ******* Player Info **********");
        Log.d("Volcano", "Volcano DEFAULT_SAMPLE_RATE = " + DEFAULT_SAMPLE_RATE);
        Log.d("Volcano", "Volcano NB_BUFFERS          = " + NB_BUFFERS);
        Log.d("Volcano", "Volcano WORD_LENGTH         = " + WORD_LENGTH);
        Log.d("Volcano", "Volcano DEFAULT_BUFFER_SIZE = " + DEFAULT_BUFFER_SIZE);
        Log.d("Volcano", "Volcano nbChannels          = " + nbChannels);
        Log.d("Volcano", "Volcano OutputSampleRate    = " + OutputSampleRate);
        Log.d("Volcano", "Volcano BufferSize          = " + BufferSize);
        Log.d("Volcano", "Volcano ");

        // The consumer creates the AudioTrack on its first run; until then it stays null.
        mAudioTrack = null;

        // Load drumset
        loadDrumset(mActivity.oSong.getDrumset());

        // These objects are never started here. They only give the getters and stop() non-null
        // targets until play() replaces both.
        m_consumer = new ConsumerRunnable();
        m_producer = new ProducerRunnable(this, 0,0,0, 0);
        if (mLoopSequence)
        {
            m_producer.setProducerSequenceIndex(mLoopSequenceIndex);
        }
        Log.d("Volcano", "************************************");
    }

    public boolean getLoopSequence()
    {
        return mLoopSequence;
    }
    public void setLoopSequence(boolean _loopSequence)
    {
        mLoopSequence = _loopSequence;
    }
    public boolean getLoopSong()
    {
        return mLoopSong;
    }
    public void setLoopSong(boolean _loopSong)
    {
        mLoopSong = _loopSong;
    }
    public float getSpeedPercent()
    {
        return mSpeedPercent;
    }
    public void setSpeedPercent(float _percent)
    {
        mSpeedPercent = _percent;
    }
    /**
     * Returns the producer's sequencer position, which is ahead of the audio by the queued
     * buffers. It returns 0 when there is no producer.
     */
    public int getSequencerSequenceIndex()
    {
        if (m_producer != null)
        {
            return m_producer.sequencerSequenceIndex;
        }
        return 0;
    }
    /**
     * Only posts a request; the producer applies it at the top of its next loop pass. A repeat
     * value above 0 replaces the current repeat count at once.
     */
    public void setSequencerSequenceIndex(int _sequence, boolean _resetBar, boolean _resetDot, int _resetSequenceRepeat)
    {
        if (m_producer != null)
        {
            m_producer.setProducerSequencerSequenceIndex(_sequence, _resetBar, _resetDot, _resetSequenceRepeat);
        }
    }
    /**
     * While playing, returns the position of the buffer the consumer took last, or -1 before the
     * first one. Otherwise it returns the producer's own index.
     */
    public int getSequenceIndex(boolean isPlaying)
    {
        if (isPlaying)
        {
            return (m_consumer.playingDotInfo != null ? m_consumer.playingDotInfo.sequenceIndex : -1);
        }
        else
        {
            return m_producer.sequenceIndex;
        }
    }

    /**
     * Also stored in mLoopSequenceIndex so that every later play() requests this sequence again
     * when looping is on.
     */
    public void setSequenceIndex(int _sequence)
    {
        mLoopSequenceIndex = _sequence;
        if (m_producer != null)
        {
            m_producer.setProducerSequenceIndex(mLoopSequenceIndex);
        }
    }
    public int getBarIndex(boolean isPlaying)
    {
        if (isPlaying)
        {
            return (m_consumer.playingDotInfo != null ? m_consumer.playingDotInfo.barIndex : -1);
        }
        else
        {
            return m_producer.barIndex;
        }
    }
    /**
     * Posts a bar change, and a move to dot 0 when _resetDot is set, for the producer's next pass.
     */
    public void setBarIndex(int _barIndex, boolean _resetDot)
    {
        if (m_producer != null)
        {
            m_producer.setProducerBarIndex(_barIndex, _resetDot);
        }
    }
    public int getDotIndex(boolean isPlaying)
    {
        if (isPlaying)
        {
            return (m_consumer.playingDotInfo != null ? m_consumer.playingDotInfo.dotIndex : -1);
        }
        else
        {
            return m_producer.dotIndex;
        }
    }
    /**
     * Posts a dot change. When applied, the producer recomputes the dot timing and rewinds the
     * drum tracks that hit on that dot.
     */
    public void setDotIndex(int dotIndex)
    {
        if (m_producer != null)
        {
            m_producer.setProducerDot(dotIndex);
        }
    }
    public int getNbChannels()
    {
        return nbChannels;
    }
    public void setNbChannels(int _channels)
    {
        nbChannels = _channels;
    }
    public void setLoopSequenceNextSequenceIndex(int _sequenceIndex)
    {
        mLoopSequenceNextSequenceIndex = _sequenceIndex;
    }
    public int getLoopStart()
    {
        return mLoopStart;
    }
    public void setLoopStart(int _loopStart)
    {
        mLoopStart = _loopStart;
    }
    public int getLoopEnd()
    {
        return mLoopEnd;
    }
    public void setLoopEnd(int _loopEnd)
    {
        mLoopEnd = _loopEnd;
    }
    /**
     * Reloading is needed because loadDrumsetSample skips tracks 100 and above while melodic
     * samples are disabled.
     */
    public void setMelodicSamplesEnabled(boolean _enabled, Instrument _drumset)
    {
        MelodicSamplesEnabled = _enabled;
        loadDrumset(_drumset);
    }
    /**
     * Entering export mode moves the player to the first sequence with no sequence looping, so the
     * export renders the song from its start.
     */
    public void setExportWavMode(boolean _exportMode)
    {
        ExportWavMode = _exportMode;
        if (ExportWavMode)
        {
            setLoopSequence(false);
            setSequenceIndex(0);
            mPauseSequencerSequenceIndex = 0;
        }
    }
    public void setExportWavModeFileName(String _fileName)
    {
        ExportWavModeFileName = _fileName;
    }

    public void setExportOggMode(boolean _exportOggMode)
    {
        ExportOggMode = _exportOggMode;
        if (ExportOggMode)
        {
            setLoopSequence(false);
            setSequenceIndex(0);
            mPauseSequencerSequenceIndex = 0;
        }
    }
    public void setExportOggModeFileName(String _fileName)
    {
        ExportOggModeFileName = _fileName;
    }
    /**
     * Maps each sample's panning, centred at 64, to left and right gains that always sum to 2. For
     * example 32 gives R 0.5 and L 1.5, 96 gives R 1.5 and L 0.5, and 0 gives R 0 and L 2. Samples
     * with no MIDI mapping are skipped.
     */
    public void setMixTracksPanning(Instrument _drumset)
    {
        for (int i = 0 ; i < _drumset.getSamplesCount() ; i++)
        {
            Sample _sample = _drumset.getSample(i);
            if (_sample != null && _sample.midiEnum != null)
            {
                int _midiNote = _sample.midiEnum.midiNote;
                int _value = _sample.getPanning();
                float _valueL = 0.0f;
                float _valueR = 0.0f;
                // Below centre the right gain scales linearly from 0 up to 1, and the left gain
                // takes the remainder of 2.
                if (_value < 64)
                {
                    _valueR = _value / 64.0f;
                    _valueL = 2.0f - _valueR;
                }
                else if (_value > 64)
                {
                    _valueR = 1.0f + (_value - 64.0f) / 64.0f;
                    _valueL = 2.0f - _valueR;
                }
                else
                {
                    _valueR = 1.0f;
                    _valueL = 1.0f;
                }
                mMixTracksPanning[_midiNote][0] = _valueL;
                mMixTracksPanning[_midiNote][1] = _valueR;
            }
        }
    }

    /**
     * Sequence, bar and dot of one rendered buffer, reused in place through set() so that the ring
     * never reallocates.
     */
    private class DotInfo
    {
        int sequenceIndex;
        int barIndex;
        int dotIndex;

        DotInfo(int _sequenceIndex, int _barIndex, int _dotIndex)
        {
            sequenceIndex = _sequenceIndex;
            barIndex = _barIndex;
            dotIndex = _dotIndex;
        }
        void set(int _sequenceIndex, int _barIndex, int _dotIndex)
        {
            sequenceIndex = _sequenceIndex;
            barIndex = _barIndex;
            dotIndex = _dotIndex;
        }
    }

    /**
     * Starts only when not loading or stopping, and the player is stopped or paused. The start
     * position is chosen in this order: the loop start when coming from a full stop, then _start
     * if it is 0 or more, then the paused position. _startDot is passed as the producer's
     * sequence-index argument; a negative value makes the producer take its sequence from the
     * sequencer entry.
     */
    public void play(int _channels, int _start, int _startDot, boolean _startMetronome)
    {
        if (_channels >= 1 && _channels <= 2)
        {
            nbChannels = _channels;
        }
        // m_consumer.stopping is checked as well, so a consumer still draining from the last stop
        // blocks a new start.
        if (!mLoading && !mStopping && (mStopped || mPaused) && !m_consumer.stopping)
        {
            boolean wasStopped = mStopped;
            mStopped = false;
            mPaused = false;
            // A new queue each play. The old consumer was woken and dropped by stop or pause, so
            // no thread still waits on the old queue.
            m_bufferQueues = new ArrayBlockingQueue<byte[]>(NB_BUFFERS);
            for (int i = 0 ; i < mDotsInfo.size() ; i++)
            {
                mDotsInfo.get(i).set(0,0,0);
            }
            mDotsInfoProducerCpt = 0;
            mDotsInfoConsumerCpt = 0;
            // The consumer starts first and polls until the producer has queued a buffer. It also
            // waits on mLoading before opening the AudioTrack.
            m_consumer = new ConsumerRunnable();
            consumerThread = new Thread(m_consumer);
            consumerThread.start();

            // Loop start wins only from a full stop. A resumed pause keeps its saved position.
            if (mLoopStart >= 0 && wasStopped)
            {
                // Start on loop start
                mPauseSequencerSequenceIndex = mLoopStart;
            }
            else
            // Play from sequencer sequence index _start if >= 0
            if (_start >= 0)
            {
                mPauseSequencerSequenceIndex = _start;
            }

            // The paused bar and dot are passed through, so a resume continues mid-sequence. After
            // stop() they are 0.
            m_producer = new ProducerRunnable(this, mPauseSequencerSequenceIndex, _startDot,mPauseBarIndex, mPauseDotIndex);
            m_producer.setStartMetronome(_startMetronome);
            if (mLoopSequence)
            {
                m_producer.setProducerSequenceIndex(mLoopSequenceIndex);
            }
            producerThread = new Thread(m_producer);
            producerThread.start();

            // Posted to the UI thread because fragments may only be touched there. It reads the
            // new producer's indexes.
            mActivity.runOnUiThread(updateSequenceUI);
        }
    }

    /**
     * Returns false when nothing was playing or a stop was already under way. In that case, as
     * after a real stop, the saved pause position is cleared so the next play starts from the
     * beginning.
     */
    public boolean stop()
    {
        Log.d("Volcano", "Volcano ************ Player Stop ************");
        if (m_consumer == null)
        {
            Log.d("Volcano", "Volcano Player::stop m_consumer is NULL");
            return false;
        }
        if (m_producer == null)
        {
            Log.d("Volcano", "Volcano Player::stop m_producer is NULL");
            return false;
        }
        Log.d("Volcano", "Volcano Player::stop mStopped = " + mStopped + ", m_consumer.stopping = " + m_consumer.stopping + ", m_producer.stopping = " + m_producer.stopping);
        boolean stopped = true;
        // The guard lets only one stop run; repeated calls while threads are still winding down do
        // nothing.
        if (!mStopped && !mStopping && !m_consumer.stopping && !m_producer.stopping)
        {
            mStopping = true;
            mPaused = false;
            m_consumer.stop();
            m_producer.stop(true);
            int sleepCpt = 0;
            // Waits in 50 ms steps, up to 3000 ms in total, while the consumer still has buffers
            // to drain or the producer loop has not exited.
            while (((m_consumer.stopping && m_bufferQueues.size() > 0) || m_producer.stopping) && sleepCpt < 3000)
            {
                if (sleepCpt % 250 == 0)
                {
                    Log.d("Volcano", "Volcano Player::stop ... wait while consumer stopping m_consumer.stopping = " + m_consumer.stopping + ", m_bufferQueues.size = " + m_bufferQueues.size() + ", m_producer.stopping = " + m_producer.stopping + ", cpt = " + sleepCpt);
                }
                sleepCpt+=50;
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            // A consumer left waiting in take() by a producer that ended without queuing one more
            // buffer gets an empty one, so it sees it must stop and, when exporting, writes the file.
            // It ends by releasing the AudioTrack and setting mStopped, so it must be done before a
            // next play starts, else it would mark that play stopped. After a pause there is none.
            endConsumer();
            // Cleared so that the next play() check on m_consumer.stopping does not block even if
            // the consumer timed out in join.
            m_consumer.stopping = false;
            consumerThread = null;
            producerThread = null;
            mStopping = false;
            mStopped = true;
            m_bufferQueues = null;
            // Requests sequencer entry 0, bar 0 and dot 0 from the stopped producer. A value of -1
            // leaves its repeat count unchanged.
            setSequencerSequenceIndex(0, true, true, -1);
        }
        else
        {
            stopped = false;
        }
        Log.d("Volcano", "Volcano ");
        // Done in both branches, so a stop request while paused still discards the paused
        // position.
        mPauseSequencerSequenceIndex = 0;
        mPauseBarIndex = 0;
        mPauseDotIndex = 0;
        return stopped;
    }

    /**
     * Gives a consumer left waiting in take() an empty buffer, so that it sees it must stop, and
     * waits for it to end.
     */
    private void endConsumer()
    {
        if (consumerThread != null)
        {
            // offer does not block when the queue is full. A non-null empty array passes the
            // consumer's null check and writes zero bytes.
            m_bufferQueues.offer(new byte[0]);
            try
            {
                // Waits at most 3000 ms, so a consumer stuck inside AudioTrack or file I/O cannot
                // hang the caller forever.
                consumerThread.join(3000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the producer's position, then stops both threads while keeping that position. mPaused
     * stays true, so the finishing consumer does not mark the player stopped and play() can
     * resume.
     */
    public boolean pause()
    {
        Log.d("Volcano", "Volcano Player::pause");
        boolean paused = true;
        // Refused while already paused or while any side is stopping. It returns false in those
        // cases.
        if (!mPaused && !mStopping && !m_consumer.stopping && !m_producer.stopping)
        {
            mPaused = true;
            // Read before stopping, because producer.stop(false) leaves the indexes alone but
            // later requests could change them.
            mPauseSequencerSequenceIndex = m_producer.sequencerSequenceIndex;
            mPauseBarIndex = m_producer.barIndex;
            mPauseDotIndex = m_producer.dotIndex;

            m_consumer.stop();
            m_producer.stop(false);
            int sleepCpt = 0;
            while (((m_consumer.stopping && m_bufferQueues.size() > 0) || m_producer.stopping) && sleepCpt < 3000)
            {
                if (sleepCpt % 250 == 0)
                {
                    Log.d("Volcano", "Volcano Player::pause wait consumer.stopping = " + m_consumer.stopping + ", producer.stopping = " + m_producer.stopping + ", sleepCpt = " + sleepCpt);
                }
                sleepCpt+=50;
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            // As in stop, a consumer left waiting in take() is woken and waited for, so that it
            // releases its AudioTrack before the play that resumes creates the next one.
            endConsumer();

            m_consumer.stopping = false;
            consumerThread = null;
            producerThread = null;
            m_bufferQueues = null;
        }
        else
        {
            paused = false;
        }

        Log.d("Volcano", "Volcano Player::pause end");
        return paused;
    }

    /**
     * Forwards a live note to the producer, which starts it at its next buffer regardless of the
     * sequencer position.
     */
    void playNow(NoteOn _noteOn)
    {
        m_producer.playNow(_noteOn);
    }

    /**
     * First waits up to 3000 ms for any stop or pause in progress. It then stops a playing player,
     * waits again for its consumer, and releases the shared AudioTrack.
     */
    public void release()
    {
        Log.d("Volcano", "Volcano Player::release");
        int sleepCpt = 0;
        while ((m_consumer.stopping || m_producer.stopping)
            && sleepCpt < 3000)
        {
            if (sleepCpt % 1000 == 0)
            {
                Log.d("Volcano", "Volcano Player::release wait while m_consumer.stopping " + m_consumer.stopping + ", m_producer.stopping  = " + m_producer.stopping + ", sleepCpt = " + sleepCpt);
            }
            sleepCpt += 50;
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        // A paused or already stopped player skips stop(), because its threads have already ended.
        if (!mPaused && !mStopped && !mStopping)
        {
            stop();
            int stopSleepCpt = 0;
            while (m_consumer.stopping && stopSleepCpt < 3000)
            {
                Log.d("Volcano", "Volcano Player::release wait while m_consumer.stopping " + m_consumer.stopping + ", sleepCpt = " + stopSleepCpt);
                stopSleepCpt += 50;
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Released here as well as by the consumer, for a track that outlived its consumer.
        if (mAudioTrack != null)
        {
            mAudioTrack.release();
            mAudioTrack = null;
        }
        m_bufferQueues = null;

        Log.d("Volcano", "Volcano Player::release end");
    }

    /**
     * Renders the song into mixed buffers, one per loop pass. Position requests from other threads
     * arrive through the Set* flags and are applied only at the top of a pass, so a pass never
     * sees the position change midway.
     */
    private class ProducerRunnable implements Runnable
    {
        Player player;
        /**
         * Position in the song's sequencer list. A value of -1 marks the end of a song that does
         * not loop.
         */
        private int sequencerSequenceIndex;
        /**
         * Index into the song's sequence list. sequenceId names the same sequence by id; both are
         * updated together wherever the sequence changes.
         */
        private int sequenceIndex = 0;
        private int sequenceId = 0;
        private int barIndex;
        private int dotIndex;
        float bitRate = 0;
        float byteRate = 0;
        float bufferTime = 0;
        int nextBuffersIndex = 0;
        boolean playing = false;
        boolean stopping = false;
        /**
         * buffers[track][note][ring][byte]. Only existing MIDI tracks are allocated, and only the
         * raw slot, or every slot for tracks 100 and above, gets byte arrays.
         */
        private byte buffers[][][][];
        /**
         * Interleaved output ring of NB_BUFFERS + 2 buffers. One of them is queued per pass at
         * nextBuffersIndex.
         */
        private byte[][] mixedBuffers;
        /**
         * Silent buffers still to queue before real audio. Set to the ring size at start, it gives
         * a short lead-in that the export later trims.
         */
        int silentBuffersLeft = 0;
        /**
         * Set by nextDot when a non-looping song ends. Later passes start no new samples but still
         * queue what remains.
         */
        boolean endOfSong = false;
        /**
         * Filled by playNow from another thread and drained by run; both take the list's lock.
         */
        ArrayList<NoteOn> notesToPlayNow = new ArrayList<NoteOn>(NB_BUFFERS);
        // metronome variables
        private boolean startMetronome;
        /**
         * Count-in clock in milliseconds, advanced by one buffer's duration per pass.
         */
        private float startMetronomeTimeCountMilli;
        private int startMetronomeNumber;
        private float startMetronomeBpm;
        private float startMetronomeNextBeatTime;

        /**
         * Dots per beat of the current bar, refreshed by nextDot. The metronome hits when dotIndex
         * is a multiple of it.
         */
        private int barPrecision = 1;
        private int sequenceDotIndex = 0;
        /**
         * Seconds per dot, set by setDot. dotTimeLeft counts down by bufferTime to find where the
         * next dot begins inside a buffer.
         */
        private float dotTime = 0;
        private float dotTimeLeft;

        /**
         * Request flag and value pairs written by UI calls and consumed at the top of the next run
         * pass. The value is stored before the flag is raised.
         */
        private boolean SetSequence = false;
        private int SequenceToSetIndex = -1;

        private boolean SetSequencerSequence = false;
        private int SequencerSequenceToSetIndex = -1;

        private boolean SetBar = false;
        private int BarToSetIndex = -1;

        private boolean SetDot = false;
        private int DotToSet = -1;

        /**
         * Remaining plays of the current sequencer entry. nextDot decrements it at each sequence
         * end and reloads it from the next entry.
         */
        private int currentSequenceRepeat = 1;

        /**
         * With _sequenceIndex at 0 or more, the sequence is taken by list index. Otherwise it
         * comes from the sequencer entry. setDot then loads the starting dot so that run can
         * trigger it at once.
         */
        ProducerRunnable(Player _player, int _sequencerSequenceIndex, int _sequenceIndex, int _bar, int _dotIndex)
        {
            player = _player;
            sequencerSequenceIndex = _sequencerSequenceIndex;
            // A negative value means the sequence is looked up from the sequencer entry instead of
            // by list index.
            if (_sequenceIndex >= 0)
            {
                sequenceIndex = _sequenceIndex;
                Sequence _sequence = mActivity.oSong.getSequence(sequenceIndex);
                if (_sequence != null)
                {
                    sequenceId = _sequence.getId();
                }
            }
            else
            {
                sequenceId = mActivity.oSong.getSequencer().getSequenceId(sequencerSequenceIndex);
            }
            barIndex = _bar;
            dotIndex = _dotIndex;
            startMetronome = false;
            startMetronomeNumber = 4;
            startMetronomeBpm = 0;
            startMetronomeNextBeatTime = 0;
            // Also sets mProducerBeatDot and dotTime, which run reads before its first pass.
            setDot(dotIndex);
            dotTimeLeft = dotTime;

            // The repeat count comes from the sequencer entry even when the sequence was chosen by
            // list index.
            SongSequencerSequence currentSequence = mActivity.oSong.getSequencer().getSequence(sequencerSequenceIndex);
            if (currentSequence != null)
            {
                currentSequenceRepeat = currentSequence.getRepeat();
            }
        }

        @Override
        public void run()
        {
            Sequence currentS = mActivity.oSong.getSequenceById(sequenceId);
            if (currentS == null)
            {
                currentS = mActivity.oSong.getSequence(0);
                if (currentS != null)
                {
                    sequenceId = currentS.getId();
                }
            }
            // Count-in length and tempo come from the starting sequence: one click per beat of its
            // bar at its tempo.
            startMetronomeNumber = mActivity.oSong.getSequenceById(sequenceId).getNbBeats();
            startMetronomeTimeCountMilli = 0;
            startMetronomeNextBeatTime = 0;
            startMetronomeBpm = mActivity.oSong.getSequenceById(sequenceId).getTempo();
            // Allocated per run because the ring size and BufferSize can differ between plays.
            buffers = new byte[END_AUDIO_TRACKS][][][];
            for (int i = 0 ; i < END_AUDIO_TRACKS ; i++)
            {
                // Build buffer only if instrument midi note exists
                if (EnumMidi.getEnumMidiByMidiNote(i) != null)
                {
                    buffers[i] = new byte[MULTI_NOTES_END + 1][][];
                    for (int j = 0; j < buffers[i].length; j++)
                    {
                        // Drum tracks only use the raw slot, so their other slots stay null. The
                        // mixer checks for null before reading.
                        if (j == SAMPLES_RAW_MIDI_NOTE || i >= 100)
                        {
                            buffers[i][j] = new byte[NB_BUFFERS + 2][];
                            for (int b = 0; b < buffers[i][j].length; b++)
                            {
                                buffers[i][j][b] = new byte[BufferSize];
                            }
                        }
                    }
                }
            }

            // Producer buffers init
            for (int tIndex = 0; tIndex < END_AUDIO_TRACKS; tIndex++)
            {
                if (samplesExists[tIndex])
                {
                    for (int note = samplesAllowedNotesRange[tIndex][0] ; note <= samplesAllowedNotesRange[tIndex][1] ; note++)
                    {
                        for (int i = 0; i < NB_BUFFERS + 2; i++)
                        {
                            Arrays.fill(buffers[tIndex][note][i], (byte) 0);
                        }
                    }
                }
            }

            // The mixed buffer holds nbChannels interleaved copies of each track sample.
            mixedBuffers = new byte[NB_BUFFERS + 2][BufferSize * nbChannels];

            // Example: 44100 Hz at 16 bits in stereo gives 1411200 bits and 176400 bytes per
            // second.
            bitRate = OutputSampleRate * WORD_LENGTH * nbChannels;
            byteRate = bitRate / 8;

            // Duration of one mono track buffer. For example 512 / 176400 * 2 = 0.0058 s in
            // stereo, and the same value in mono, since byteRate halves too.
            bufferTime = (((BufferSize * 1.0f) / byteRate) * nbChannels);

            playing = true;

            // Six passes of silence are queued before any sample is mixed.
            silentBuffersLeft = mixedBuffers.length;
            nextBuffersIndex = 0;

            sequenceDotIndex = 0;

            Log.d("Volcano", "Volcano ******* Producer Run **********");
            Log.d("Volcano", "Volcano nbChannels             = " + nbChannels);
            Log.d("Volcano", "Volcano minBufferSize          = " + minBufferSize);
            Log.d("Volcano", "Volcano BufferSize             = " + BufferSize);
            Log.d("Volcano", "Volcano bitRate                = " + bitRate);
            Log.d("Volcano", "Volcano byteRate               = " + byteRate);
            Log.d("Volcano", "Volcano bufferTime             = " + bufferTime);
            Log.d("Volcano", "Volcano sequencerSequenceIndex = " + sequencerSequenceIndex);
            Log.d("Volcano", "Volcano barIndex               = " + barIndex);
            Log.d("Volcano", "Volcano dotIndex               = " + dotIndex);
            Log.d("Volcano", "Volcano ");

            // Posted once so the UI shows the starting dot before the first nextDot call.
            mActivity.runOnUiThread(updateDotUI);

            dotTimeLeft = dotTime;

            int tIndex, note, startDot, i;

            for (tIndex = START_AUDIO_TRACKS ; tIndex < END_AUDIO_TRACKS ; tIndex++)
            {
                if (samplesExists[tIndex])
                {
                    for (note = samplesAllowedNotesRange[tIndex][0] ; note <= samplesAllowedNotesRange[tIndex][1]; note++)
                    {
                        // Move the stream to its end so nothing plays until it is reset
                        if (inputStreams[tIndex][note] != null)
                        {
                            try
                            {
                                inputStreams[tIndex][note].skip(inputStreams[tIndex][note].available());
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Triggers the starting dot: the metronome on a beat dot, and every stream the dot
            // hits by beat or melodic offset. A stream that is null is never started.
            for (tIndex = START_AUDIO_TRACKS ; tIndex < END_AUDIO_TRACKS ; tIndex++)
            {
                if (samplesExists[tIndex])
                {
                    for (note = samplesAllowedNotesRange[tIndex][0] ; note <= samplesAllowedNotesRange[tIndex][1]; note++)
                    {
                        boolean playSample = false;
                        // Track 33 carries the metronome. It clicks when the dot starts a beat of
                        // the bar.
                        if (enableMetronome && tIndex == 33 && dotIndex % barPrecision == 0)
                        {
                            playSample = true;
                        }
                        // Melodic tracks test the note's semitone offset from the raw slot; drum
                        // tracks test only whether the track has a beat.
                        if (!playSample && mProducerBeatDot != null && (samplesAreMultiNotes[tIndex] ? mProducerBeatDot.hasMelodicBeat(tIndex, (note - SAMPLES_RAW_MIDI_NOTE)) : mProducerBeatDot.hasBeat(tIndex)))
                        {
                            playSample = true;
                        }
                        if (inputStreams[tIndex][note] == null)
                        {
                            playSample = false;
                        }
                        if (playSample)
                        {
                            try
                            {
                                inputStreams[tIndex][note].reset();
                                inputStreams[tIndex][note].skip(HEADER_SIZE);
                                melodicSamplesNotesPlaying[tIndex][note] = true;
                                DisablePlayingSamples[tIndex][note] = false;
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Each pass applies pending requests and fills mixedBuffers[nextBuffersIndex] with
            // silence, the count-in, or the mix. It then records the position and queues the
            // buffer.
            while(playing)
            {
                if (stopping)
                {
                    Log.d("Volcano", "Volcano Player::Producer::run this.sequenceIndex = " + sequenceIndex + ", this.sequenceId = " + sequenceId);
                }
                // An index with no sequence falls back to sequence 0.
                if (SetSequence)
                {
                    SetSequence = false;
                    sequenceIndex = SequenceToSetIndex;
                    if (mActivity.oSong.getSequence(sequenceIndex) == null)
                    {
                        sequenceIndex = 0;
                    }
                    Sequence _sequence = mActivity.oSong.getSequence(sequenceIndex);
                    if (_sequence != null)
                    {
                        sequenceId = _sequence.getId();
                    }
                    Log.d("Volcano", "Volcano Player::Producer::run SetSequence this.sequenceIndex = " + sequenceIndex + ", this.sequenceId = " + sequenceId);
                }
                // A sequencer jump sets both sequence fields from the entry and refreshes the
                // sequencer UI.
                if (SetSequencerSequence)
                {
                    SetSequencerSequence = false;
                    sequencerSequenceIndex = SequencerSequenceToSetIndex;
                    sequenceId = mActivity.oSong.getSequencer().getSequenceId(sequencerSequenceIndex);
                    sequenceIndex = mActivity.oSong.getSequenceIndex(sequenceId);
                    Log.d("Volcano", "Volcano Player::Producer::run SetSequencerSequence this.sequencerSequenceIndex = " + sequencerSequenceIndex + ", this.sequenceId = " + sequenceId);
                    mActivity.runOnUiThread(updateSequenceUI);
                }
                if (SetBar)
                {
                    SetBar = false;
                    barIndex = BarToSetIndex;
                    Log.d("Volcano", "Volcano Player::Producer::run SetBar this.barIndex = " + barIndex);

                }
                // The dot change recomputes timing and volumes through setDot, then rewinds drum
                // tracks that hit on the new dot. Other streams keep playing.
                if (SetDot)
                {
                    SetDot = false;
                    dotIndex = DotToSet;
                    setDot(dotIndex);
                    
                    // Only tracks that exist and have a raw stream are checked, because
                    // mProducerBeatDot is read for each one.
                    for (tIndex = START_AUDIO_TRACKS ; tIndex < END_AUDIO_TRACKS ; tIndex++)
                    {
                        if (inputStreams[tIndex] != null && inputStreams[tIndex][SAMPLES_RAW_MIDI_NOTE] != null && mProducerBeatDot.hasBeat(tIndex))
                        {
                            try
                            {
                                // Reset sample beat (SAMPLES_RAW_MIDI_NOTE)
                                inputStreams[tIndex][SAMPLES_RAW_MIDI_NOTE].reset();
                                inputStreams[tIndex][SAMPLES_RAW_MIDI_NOTE].skip((long) HEADER_SIZE);
                            }
                            catch (IOException e)
                            {
                                Log.e("Volcano", "Volcano Player::Producer::run Error resetting sample " + SAMPLES_RAW_MIDI_NOTE + " for instrument " + tIndex);
                                e.printStackTrace();
                            }
                        }
                    }

                    Log.d("Volcano", "Volcano Player::Producer::run SetDot this.dotIndex = " + dotIndex);
                }
                // Silence takes priority: the count-in and the mixing wait until the lead-in
                // buffers are queued.
                if (silentBuffersLeft > 0)
                {
                    Arrays.fill(mixedBuffers[nextBuffersIndex], (byte)0);
                    silentBuffersLeft--;
                }
                else
                {
                    // During the count-in only track 33 is rendered, straight into the output with
                    // no other track. For example 120 bpm gives a click every 500 ms; four beats
                    // end the count-in after 2000 ms.
                    if (startMetronome)
                    {
                        int sampleNote = SAMPLES_RAW_MIDI_NOTE;
                        // Beat length is truncated to whole milliseconds. For example 60000 / 140
                        // gives 428.
                        int timeBetweenTwoBeatsMillis = (int) (60 * 1000 / startMetronomeBpm);

                        // A click starts whenever the count-in clock has reached the next beat
                        // time, which then moves on by one beat.
                        if (startMetronomeTimeCountMilli >= startMetronomeNextBeatTime)
                        {
                            try
                            {
                                inputStreams[33][sampleNote].reset();
                                inputStreams[33][sampleNote].skip((long) HEADER_SIZE);
                                melodicSamplesNotesPlaying[33][sampleNote] = true;
                                DisablePlayingSamples[33][sampleNote] = false;
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }

                            startMetronomeNextBeatTime += timeBetweenTwoBeatsMillis;
                        }

                        // Override Buffer
                        int read = fillBuffer(buffers[33][sampleNote][nextBuffersIndex], 33, sampleNote);
                        // The loop below zeroes the tail after the bytes read, then scales each
                        // 16-bit little-endian sample.
                        if (melodicSamplesNotesPlaying[33][sampleNote])
                        {
                            // Remove noise (should never be happend)
                            int start = read < 0 ? 0 : read;
                            for (i = start; i < buffers[33][sampleNote][nextBuffersIndex].length; i++)
                            {
                                buffers[33][sampleNote][nextBuffersIndex][i] = 0x00;
                            }

                            int noteLVal = 0;
                            int noteHVal = 0;
                            short noteLVal16 = 0;
                            short noteHVal16 = 0;
                            short noteVal16 = 0;

                            // Each pair of bytes is joined into a signed 16-bit value, with the
                            // low byte masked to avoid sign extension.
                            for (i = 0; i < buffers[33][sampleNote][nextBuffersIndex].length; i += 2)
                            {
                                noteLVal = buffers[33][sampleNote][nextBuffersIndex][i] & 255;
                                noteHVal = (buffers[33][sampleNote][nextBuffersIndex][i + 1] & 255) << 8;

                                noteHVal16 = (short) noteHVal;
                                noteLVal16 = (short) noteLVal;

                                noteVal16 = (short) (noteLVal16 | noteHVal16);

                                // Fixed attenuation by 2.5 times the master volume. For example
                                // 10000 becomes 4000 at volume 1.
                                noteVal16 = (short) (noteVal16 / 2.5f * mMixVolume);

                                buffers[33][sampleNote][nextBuffersIndex][i] = (byte) noteVal16;
                                buffers[33][sampleNote][nextBuffersIndex][i + 1] = (byte) (noteVal16>>8);
                            }

                            // Sample ended
                            if (read <= 0)
                            {
                                melodicSamplesNotesPlaying[33][sampleNote] = false;
                            }
                        }

                        // c steps one output frame and a steps one mono sample. In stereo the
                        // sample is written to both channels, without panning.
                        for (int c = 0, a = 0; c < mixedBuffers[nextBuffersIndex].length; c += 2*nbChannels, a += 2)
                        {
                            mixedBuffers[nextBuffersIndex][c] = buffers[33][sampleNote][nextBuffersIndex][a];
                            mixedBuffers[nextBuffersIndex][c + 1] = buffers[33][sampleNote][nextBuffersIndex][a + 1];
                            if (nbChannels == 2)
                            {
                                mixedBuffers[nextBuffersIndex][c + 2] = buffers[33][sampleNote][nextBuffersIndex][a];
                                mixedBuffers[nextBuffersIndex][c + 3] = buffers[33][sampleNote][nextBuffersIndex][a + 1];
                            }
                            // Cleared after copying so the next fill of this ring slot starts from
                            // silence.
                            buffers[33][sampleNote][nextBuffersIndex][a] = 0;
                            buffers[33][sampleNote][nextBuffersIndex][a + 1] = 0;
                        }

                        // bufferTime is in seconds; the clock counts milliseconds.
                        startMetronomeTimeCountMilli += (bufferTime * 1000);
                        // The count-in ends after startMetronomeNumber beats. The next pass mixes
                        // the song.
                        if (startMetronomeTimeCountMilli >= startMetronomeNumber * timeBetweenTwoBeatsMillis)
                        {
                            startMetronome = false;
                        }
                    }
                    else
                    {
                        // Release samples flagged as finished during the previous buffer
                        for (tIndex = START_AUDIO_TRACKS; tIndex < END_AUDIO_TRACKS; tIndex++)
                        {
                            // Stops applied here were deferred from the pass before, so each ended
                            // sample was mixed for its whole final buffer.
                            for (note = samplesAllowedNotesRange[tIndex][0]; note <= samplesAllowedNotesRange[tIndex][1]; note++)
                            {
                                if (DisablePlayingSamples[tIndex][note])
                                {
                                    melodicSamplesNotesPlaying[tIndex][note] = false;
                                    DisablePlayingSamples[tIndex][note] = false;
                                }
                            }
                        }


                        // Continue filling the samples already playing
                        for (tIndex = START_AUDIO_TRACKS; tIndex < END_AUDIO_TRACKS; tIndex++)
                        {
                            // Streams already sounding are read across the whole buffer from byte
                            // 0. Streams started at a new dot below overwrite from that dot's
                            // offset.
                            if (samplesExists[tIndex])
                            {
                                for (note = samplesAllowedNotesRange[tIndex][0]; note <= samplesAllowedNotesRange[tIndex][1]; note++)
                                {
                                    if (inputStreams[tIndex][note] != null && melodicSamplesNotesPlaying[tIndex][note])
                                    {
                                        // A result of 0 or less means the stream had nothing left;
                                        // it is stopped at the start of the next pass.
                                        if (fillBuffer(buffers[tIndex][note][nextBuffersIndex], tIndex, note) <= 0)
                                        {
                                            // Stop playing if readbuffer <= 0 (even if DisablePlayingSamples stop the sample from play at the end of current buffer)
                                            DisablePlayingSamples[tIndex][note] = true;
                                        }
                                    }
                                }
                            }
                        }

                        // The loop runs once for each dot that begins inside this buffer. A dot
                        // shorter than a buffer can run it more than once.
                        dotTimeLeft -= bufferTime;
                        while (dotTimeLeft <= 0)
                        {
                            // Bytes of the current buffer played before the new dot starts
                            int dotTimeToFill = (int) (((bufferTime + dotTimeLeft) * byteRate) / 2 );
                            // Stereo trace: with bufferTime 0.0058 and dotTimeLeft -0.002, (0.0038
                            // * 176400) / 2 = 335 bytes, so 512 - 335 = 177 bytes belong to the
                            // new dot.
                            int _BufferSize = BufferSize - dotTimeToFill;

                            // Advances the position and, through setDot, reloads mProducerBeatDot
                            // and dotTime before dotTimeLeft is topped up.
                            nextDot();
                            dotTimeLeft += dotTime;

                            // Part of the buffer filled with the new dot, aligned on 128 bytes
                            int dotTimeFill = _BufferSize - (_BufferSize % 128);
                            // Continuing the trace, 177 rounds down to 128. Anything under 128
                            // still gets 128, so new samples always start within the buffer.
                            if (dotTimeFill <= 0)
                            {
                                dotTimeFill = 128;
                            }
                            // Byte where the new dot's samples begin, for example 512 - 128 = 384.
                            startDot = BufferSize - dotTimeFill;

                            // Once the song has ended without looping, no new dot starts samples;
                            // those already sounding finish out.
                            if (!endOfSong)
                            {
                                // Override buffers here with the new dot
                                for (tIndex = START_AUDIO_TRACKS; tIndex < END_AUDIO_TRACKS; tIndex++)
                                {
                                    if (samplesExists[tIndex])
                                    {
                                        for (note = samplesAllowedNotesRange[tIndex][0]; note <= samplesAllowedNotesRange[tIndex][1]; note++)
                                        {
                                            // For drum tracks the only slot is
                                            // SAMPLES_RAW_MIDI_NOTE, so the beat check is at
                                            // offset 0. The metronome track is also started on
                                            // beat dots.
                                            if (inputStreams[tIndex][note] != null && (mProducerBeatDot.hasMelodicBeat(tIndex, (note - SAMPLES_RAW_MIDI_NOTE)) && (!samplesAreMultiNotes[tIndex] || mProducerBeatDot.hasMelodicBeat(tIndex, (note - SAMPLES_RAW_MIDI_NOTE))) || (enableMetronome && tIndex == 33 && dotIndex % barPrecision == 0)))
                                            {
                                                if (mResettingInputStreams)
                                                {
                                                    Log.d("Volcano", "Volcano Player::Producer::run mResettingInputStreams !!!!!!!");
                                                }

                                                try
                                                {
                                                    // Restarting a stream that was already sounding cuts
                                                    // its old tail at startDot. Bytes before startDot
                                                    // keep what the earlier fill wrote this pass.
                                                    inputStreams[tIndex][note].reset();
                                                    inputStreams[tIndex][note].skip((long) HEADER_SIZE);
                                                    melodicSamplesNotesPlaying[tIndex][note] = true;
                                                    DisablePlayingSamples[tIndex][note] = false;

                                                    // Closed hi-hat cuts the open hi-hat
                                                    if (tIndex == 42 && note == SAMPLES_RAW_MIDI_NOTE)
                                                    {
                                                        melodicSamplesNotesPlaying[46][SAMPLES_RAW_MIDI_NOTE] = false;
                                                        DisablePlayingSamples[46][SAMPLES_RAW_MIDI_NOTE] = true;
                                                    }
                                                }
                                                catch (IOException e)
                                                {
                                                    e.printStackTrace();
                                                }
                                                // Reads the restarted stream from startDot to the
                                                // end of the buffer, after any swing silence.
                                                if (fillBuffer(buffers[tIndex][note][nextBuffersIndex], tIndex, startDot, dotTimeFill, note) <= 0)
                                                {
                                                    // Stop playing if readbuffer <= 0 (even if DisablePlayingSamples stop the sample from play at the end of current buffer)
                                                    DisablePlayingSamples[tIndex][note] = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Play note not on the beat. playNow adds to the list from another
                        // thread, so both hold its lock while they use it.
                        synchronized (notesToPlayNow)
                        {
                            // Live notes start at the top of the next buffer. Their bytes from the
                            // earlier fill are replaced only on the following pass.
                            if (notesToPlayNow.size() > 0)
                            {
                                for (i = 0 ; i < notesToPlayNow.size() ; i++)
                                {
                                    // Channel 9, the General MIDI percussion channel, maps the
                                    // note to a track and its raw slot. Other channels map to
                                    // track 0 with the note as slot; loadDrumset leaves
                                    // inputStreams[0] null, so the checks below skip them.
                                    int _trackIndex = (notesToPlayNow.get(i).getChannel() == 9 ? notesToPlayNow.get(i).getNoteValue() : 0);
                                    int _noteIndex = (notesToPlayNow.get(i).getChannel() == 9 ? SAMPLES_RAW_MIDI_NOTE : notesToPlayNow.get(i).getNoteValue());
                                    if (inputStreams[_trackIndex] != null && _noteIndex < inputStreams[_trackIndex].length && inputStreams[_trackIndex][_noteIndex] != null)
                                    {
                                        try
                                        {
                                            // Reset sample beat
                                            inputStreams[_trackIndex][_noteIndex].reset();
                                            inputStreams[_trackIndex][_noteIndex].skip((long) HEADER_SIZE);
                                            melodicSamplesNotesPlaying[_trackIndex][_noteIndex] = true;
                                            DisablePlayingSamples[_trackIndex][_noteIndex] = false;
                                        }
                                        catch (IOException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // Cleared under the same lock, so a note added by playNow during
                                // this block cannot be lost between processing and clearing.
                                notesToPlayNow.clear();
                            }
                        }

                        // Mix buffers
                        for (i = 0; i < mixedBuffers[nextBuffersIndex].length; i += (2 * nbChannels))
                        {
                            // Summed as ints so that many tracks can exceed the 16-bit range
                            // before adjustClipping bounds them.
                            int noteVal16L = 0;
                            int noteVal16R = 0;

                            for (tIndex = START_AUDIO_TRACKS; tIndex < END_AUDIO_TRACKS; tIndex++)
                            {
                                if (samplesExists[tIndex])
                                {
                                    for (note = samplesAllowedNotesRange[tIndex][0]; note <= samplesAllowedNotesRange[tIndex][1]; note++)
                                    {
                                        if (buffers[tIndex][note] != null && inputStreams[tIndex][note] != null && melodicSamplesNotesPlaying[tIndex][note])
                                        {
                                            // i / nbChannels maps the output byte to the mono
                                            // track byte. For example stereo frame byte 8 reads
                                            // track byte 4.
                                            byte noteLVal = buffers[tIndex][note][nextBuffersIndex][(i/nbChannels)];
                                            int noteHVal = (buffers[tIndex][note][nextBuffersIndex][(i/nbChannels) + 1] & 255) << 8;

                                            short noteHVal16 = (short) noteHVal;
                                            short noteLVal16 = (short) (noteLVal & 255);

                                            // The low byte was masked to 0..255, so OR with the
                                            // shifted high byte rebuilds the signed sample.
                                            short noteVal16 = (short) (noteLVal16 | noteHVal16);

                                            // Example: 10000 / 2.5 * 1.0 * 0.8 = 3200. In stereo,
                                            // a left gain of 1.5 then adds 4800 to the left sum.
                                            noteVal16 = (short) (noteVal16 / 2.5f * mMixVolume * mMixTracksVolumes[tIndex]);


                                            // Mono ignores panning and sums into the left
                                            // accumulator only.
                                            if (nbChannels == 2)
                                            {
                                                // Left Volumes
                                                noteVal16L += (noteVal16 * mMixTracksPanning[tIndex][0]);
                                                // Righ Volumes
                                                noteVal16R += (noteVal16 * mMixTracksPanning[tIndex][1]);
                                            }
                                            else
                                            {
                                                noteVal16L += noteVal16;
                                            }

                                            // Each track byte is cleared once mixed, so the ring
                                            // slot is silent the next time it comes round.
                                            buffers[tIndex][note][nextBuffersIndex][(i / nbChannels)] = 0;
                                            buffers[tIndex][note][nextBuffersIndex][(i / nbChannels) + 1] = 0;

                                        }
                                    }
                                }
                            }
                            // Adjust normalization
                            noteVal16L = adjustClipping(noteVal16L);
                            // Written little-endian, low byte first, as AudioTrack PCM 16-bit and
                            // the WAV data expect.
                            mixedBuffers[nextBuffersIndex][i] = (byte) noteVal16L;
                            mixedBuffers[nextBuffersIndex][(i + 1)] = (byte) (noteVal16L >> 8);

                            if (nbChannels == 2)
                            {
                                // Adjust normalization
                                noteVal16R = adjustClipping(noteVal16R);
                                mixedBuffers[nextBuffersIndex][i + 2] = (byte) noteVal16R;
                                mixedBuffers[nextBuffersIndex][(i + 3)] = (byte) (noteVal16R >> 8);
                            }
                        }
                    }
                }

                // After stop() clears playing, the last buffer of this pass is queued only at the
                // end of a song, so an export keeps the tail.
                if (playing || endOfSong)
                {
                    try
                    {
                        // The entry is written before put, so the consumer finds it in place once
                        // take returns this buffer.
                        mDotsInfo.get(mDotsInfoProducerCpt).set(sequenceIndex, barIndex, dotIndex);
                        mDotsInfoProducerCpt = (mDotsInfoProducerCpt + 1) % mDotsInfo.size();
                        if (m_bufferQueues != null)
                        {
                            // The queue is null after stop or pause. The buffer is then dropped
                            // and the loop ends on playing being false.
                            m_bufferQueues.put(mixedBuffers[nextBuffersIndex]);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        Log.d("Volcano", "Volcano Player::Producer::run error put buffer track");
                        e.printStackTrace();
                    }
                }
                // Advances even when nothing was queued, so the next pass never reuses a buffer
                // the consumer may hold.
                nextBuffersIndex = (nextBuffersIndex + 1) % (NB_BUFFERS + 2);
            }
            // stop(), pause() and loadDrumset poll this flag to know that the loop has exited.
            stopping = false;
            Log.d("Volcano", "Volcano Player::Producer::run end");
        }

        /**
         * adjustClipping is applied to each mixed sample, summed as an int, before it is written
         * out as 16 bits: a sum past the short range is clipped to its nearest end.
         */
        private short adjustClipping(int _value)
        {
            // Example: three tracks at 15000 each sum to 45000, which is written as 32767.
            if (_value > Short.MAX_VALUE)
            { // overflow
                Log.d("Volcano", "Volcano Player::Producer::adjustClipping _value = " + _value);
                return Short.MAX_VALUE;
            }
            else if (_value <= Short.MIN_VALUE)
            { // underflow
                Log.d("Volcano", "Volcano Player::Producer::adjustClipping _value = " + _value);
                return Short.MIN_VALUE;
            }
            return (short) _value;
        }

        /**
         * Ends the run loop after its current pass. With _stopSequence set, it also rewinds to the
         * first sequencer entry and posts a move to dot 0.
         */
        public void stop(boolean _stopSequence)
        {
            Log.d("Volcano", "Volcano Player::Producer::stop");
            if (playing)
            {
                playing = false;
                stopping = true;
            }
            // Pause passes false, keeping the position it saved from these fields.
            if (_stopSequence)
            {
                sequencerSequenceIndex = 0;
                sequenceId = mActivity.oSong.getSequencer().getSequenceId(sequencerSequenceIndex);
                barIndex = 0;
                dotIndex = 0;

                setProducerDot(dotIndex);
            }
        }

        /**
         * Called from outside the producer thread. A note for which contains is true is not queued
         * a second time.
         */
        void playNow(NoteOn _noteOn)
        {
            synchronized (notesToPlayNow)
            {
                if (!notesToPlayNow.contains(_noteOn))
                {
                    notesToPlayNow.add(_noteOn);
                }
            }
        }

        /**
         * The run loop reads SequenceToSetIndex only after seeing SetSequence.
         */
        void setProducerSequenceIndex(int _sequenceIndex)
        {
            SequenceToSetIndex = _sequenceIndex;
            SetSequence = true;
        }

        /**
         * The bar and dot resets are posted as requests together with the sequencer change, so one
         * pass applies all of them.
         */
        void setProducerSequencerSequenceIndex(int _sequencerSequenceIndex, boolean _resetBar, boolean _resetDot, int _resetSequenceRepeat)
        {
            SequencerSequenceToSetIndex = _sequencerSequenceIndex;
            SetSequencerSequence = true;
            if (_resetBar)
            {
                BarToSetIndex = 0;
                SetBar = true;
            }
            if (_resetDot)
            {
                DotToSet = 0;
                SetDot = true;
            }
            // Applied at once, not deferred, so it counts for the sequence end that follows.
            if (_resetSequenceRepeat > 0)
            {
                currentSequenceRepeat = _resetSequenceRepeat;
            }
        }

        /**
         * Posts a bar change. The dot reset, if asked for, is posted alongside it.
         */
        private void setProducerBarIndex(int _barIndex, boolean _resetDot)
        {
            BarToSetIndex = _barIndex;
            SetBar = true;
            if (_resetDot)
            {
                DotToSet = 0;
                SetDot = true;
            }
        }
        /**
         * Posts a dot change for the producer's next pass, which calls setDot with it.
         */
        private void setProducerDot(int _dotIndex)
        {
            DotToSet = _dotIndex;
            SetDot = true;
        }

        /**
         * Loads the dot at _dot of the current bar. It computes dotTime, cuts melodic notes on
         * tracks that hit again, draws per-beat volumes and swing delays, sets the metronome
         * level, and refreshes the beat UI on the first dot of a beat. A missing sequence, bar or
         * dot only logs.
         */
        private void setDot(int _dot)
        {
            // One Random per call; it drives both the volume spread and the swing delays.
            Random rand = new Random();

            Sequence sequence = mActivity.oSong.getSequenceById(sequenceId);
            Measure bar;
            if (sequence != null)
            {
                bar = sequence.getMeasure(barIndex);
                if (bar != null)
                {
                    // Seconds per dot: (100 / speed) * 60 / tempo / dots per beat. For example
                    // tempo 120, precision 4 and speed 100 give 0.125 s; speed 50 doubles it to
                    // 0.25 s.
                    dotTime = (100.0f / mSpeedPercent) * 60.0f / sequence.getTempo() / sequence.getTempoPrecision();
                    // Number of bytes per beat at 44100 Hz, 16 bit
                    float currentDotSize = (dotTime * sequence.getTempoPrecision()) * (DEFAULT_SAMPLE_RATE * 2.0f);
                    // mProducerBeatDot is what the run loop reads to know which streams this dot
                    // starts.
                    mProducerBeatDot = bar.getBeatDot(_dot);
                    if (mProducerBeatDot != null)
                    {
                        Instrument _drumset = mActivity.oSong.getDrumset();

                        // Melodic tracks with a new beat stop their playing notes
                        for (int tIndex = 101 ; tIndex < END_AUDIO_TRACKS ; tIndex++)
                        {
                            // Every sounding note of such a track is silenced, so a new melodic
                            // beat replaces the old chord.
                            if (mProducerBeatDot.hasBeat(tIndex))
                            {
                                for (int i = 0 ; i < melodicSamplesNotesPlaying[tIndex].length ; i++)
                                {
                                    if (melodicSamplesNotesPlaying[tIndex][i])
                                    {
                                        melodicSamplesNotesPlaying[tIndex][i] = false;
                                    }
                                }
                            }
                        }

                        // Raised while volumes are being changed; the run loop only logs if it
                        // sees it set.
                        mResettingInputStreams = true;

                        // Each beat's MIDI number indexes the streams and volume arrays directly.
                        // Numbers outside the arrays or with no streams are ignored.
                        for (int i = 0 ; i < mProducerBeatDot.getNbBeats() ; i++)
                        {
                            // Get array index to access input streams and volumes
                            int _beat = mProducerBeatDot.getBeatMidiNumber(i);
                            // The bounds check keeps a bad MIDI number from indexing outside the
                            // arrays.
                            if (_beat >= 0 && _beat < inputStreams.length && inputStreams[_beat] != null)
                            {
                                Sample sample = _drumset.getSampleByMidiNumber(_beat);
                                if (sample != null)
                                {
                                    // Gain is drawn uniformly between the sample's left volume
                                    // minimum and maximum, then scaled by the dot volume. It
                                    // becomes 0 if the sample is muted, or if a single instrument
                                    // is soloed and this beat is another one.
                                    mMixTracksVolumes[_beat] = (((rand.nextFloat() * (sample.getLeftVolumeMax() - sample.getLeftVolumeMin())) + sample.getLeftVolumeMin()) * mProducerBeatDot.getVolume() * (sample.getMuted() ? 0 : 1) * (( _drumset.getSingleInstrumentMidiNote() > 0 && _drumset.getSingleInstrumentMidiNote() != _beat) ? 0 : 1));

                                    // A value of -9999 means no semitone shift was recorded for
                                    // this beat. It becomes 0 only when swing is used.
                                    int _semitoneShift = -9999;
                                    if (i < mProducerBeatDot.beatsRatesSemitones.size())
                                    {
                                        _semitoneShift = mProducerBeatDot.beatsRatesSemitones.get(i);
                                    }

                                    // Swing draws a random delay for this hit that fillBuffer
                                    // turns into leading silence.
                                    if (sample.getSwing() > 0)
                                    {
                                        // Example: swing 64 with a 44100-byte beat gives (0.5 *
                                        // 44100) / 4 = 5512 bytes at most.
                                        int _maxSwingBytes = (int) ((sample.getSwing() / 128.0f) * currentDotSize) / 4;
                                        if (_semitoneShift == -9999)
                                        {
                                            _semitoneShift = 0;
                                        }
                                        if (_maxSwingBytes > 0)
                                        {
                                            // nextInt(5512) gives 0 to 5511, and / 2 * 2 rounds
                                            // down to an even count so the delay stays on 16-bit
                                            // sample bounds.
                                            swingsTimesLeftInBytes[_beat][SAMPLES_RAW_MIDI_NOTE + _semitoneShift] = rand.nextInt(_maxSwingBytes) / 2 * 2;
                                        }
                                        else
                                        {
                                            swingsTimesLeftInBytes[_beat][SAMPLES_RAW_MIDI_NOTE + _semitoneShift] = 0;
                                        }
                                    }
                                }
                            }
                        }
                        // The first dot of the first bar clicks at 2.0; every other metronome
                        // click is at 0.5.
                        if (enableMetronome)
                        {
                            if (dotIndex == 0 && barIndex == 0)
                            {
                                mMixTracksVolumes[33] = 2.0f;
                            }
                            else
                            {
                                mMixTracksVolumes[33] = 0.5f;
                            }
                        }

                        mResettingInputStreams = false;
                    }
                    else
                    {
                        Log.d("Volcano", "Volcano Player::setDot beatDot is NULL !!!!!!!!!!!!!!!!!!!!!");
                    }
                    // The beat number shown is bar * beats + dot / precision. For example bar 1, 4
                    // beats and dot 8 at precision 4 give 6.
                    if ((dotIndex % bar.getTempoPrecision()) == 0)
                    {
                        final int sequenceNumberOfBeats = sequence.getNbBeats();
                        final int barTempoPrecision = bar.getTempoPrecision();
                        // The posted Runnable reads barIndex and dotIndex when it runs, which may
                        // be after the producer has moved on.
                        mActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mActivity.refreshBeatsLayout((barIndex * sequenceNumberOfBeats) + (dotIndex / barTempoPrecision));
                            }
                        });
                    }
                }
                else
                {
                    Log.d("Volcano", "Volcano Player::setDot bar is NULL !!!!!!!!!!!!!!!!!!!!!");
                }
            }
            else
            {
                Log.d("Volcano", "Volcano Player::setDot sequence having id " + sequenceId + " is NULL !!!!!!!!!!!!!!!!!!!!!");
            }
        }

        /**
         * Advances one dot, rolling over to the next bar and then to the end-of-sequence logic.
         * That logic counts repeats, moves to the next sequencer entry up to mLoopEnd, wraps to
         * mLoopStart or 0 when song looping, or ends the song. Missing sequences or bars fall back
         * to index 0.
         */
        private void nextDot()
        {
            // A sequence removed during playback falls back to the first sequencer entry.
            Sequence sequence = mActivity.oSong.getSequenceById(sequenceId);
            if (sequence == null)
            {
                Log.d("Volcano", "Volcano Player::nextDot sequence is null !!!!!!!!!!!!!!!! try get first one");
                sequencerSequenceIndex = 0;
                sequenceId = mActivity.oSong.getSequencer().getSequenceId(sequencerSequenceIndex);
                sequenceIndex = mActivity.oSong.getSequenceIndex(sequenceId);
                sequence = mActivity.oSong.getSequenceById(sequenceId);
            }
            if (sequence != null)
            {
                Measure bar = sequence.getMeasure(barIndex);
                if (bar == null)
                {
                    Log.d("Volcano", "Volcano Player::nextDot bar is null !!!!!!!!!!!!!!!! try get first one");
                    barIndex = 0;
                    bar = sequence.getMeasure(barIndex);
                }
                if (bar != null)
                {
                    // Refreshed every dot so that the metronome test in run uses the current bar's
                    // precision.
                    barPrecision = bar.getTempoPrecision();

                    // Counts dots since the sequence start, for the sequence fragment's cursor. It
                    // is reset to 0 when the sequence ends.
                    sequenceDotIndex++;

                    // Next dot in the bar, otherwise end of bar reached
                    if (dotIndex < (bar.getNbDots() - 1))
                    {
                        dotIndex++;
                    }
                    else
                    {
                        // Barindex
                        if (barIndex < (sequence.getNbMeasures() - 1))
                        {
                            // The dot is set back to 0 below, after the bar rolls over.
                            barIndex++;
                        }
                        else
                                // If end of sequence reached
                        {
                            // Not LoopSequence
                            if (!mLoopSequence)
                            {
                                // A sequence played the set number of times moves on only when its
                                // count reaches 0.
                                currentSequenceRepeat--;
                                if (currentSequenceRepeat <= 0)
                                {
                                    // If is not last sequence of song
                                    // or
                                    // Reach loopsong end
                                    if ((sequencerSequenceIndex < mActivity.oSong.getSequencer().getNbSequences() - 1
                                            && ((mLoopEnd >= 0 && sequencerSequenceIndex < mLoopEnd) || mLoopEnd < 0))
                                    )
                                    {
                                        // Example: with three entries and mLoopEnd 1, entry 0
                                        // advances to 1, while entry 1 fails the test and wraps.
                                        sequencerSequenceIndex++;
                                        currentSequenceRepeat = mActivity.oSong.getSequencer().getSequence(sequencerSequenceIndex).getRepeat();
                                    }
                                    // Loop song
                                    else if (mLoopSong)
                                    {
                                        // Restart to loopstart index if >=0 otherwise to sequence 0
                                        if (mLoopStart >= 0)
                                        {
                                            // Wrapping honours the loop start; without one the
                                            // song restarts from the first entry.
                                            sequencerSequenceIndex = mLoopStart;
                                        }
                                        else
                                        {
                                            sequencerSequenceIndex = 0;
                                        }
                                        SongSequencerSequence sequencerSequence = mActivity.oSong.getSequencer().getSequence(sequencerSequenceIndex);
                                        if (sequencerSequence != null)
                                        {
                                            currentSequenceRepeat = sequencerSequence.getRepeat();
                                        }
                                    }
                                    // Not loop song
                                    else
                                    {
                                        // A value of -1 marks the end. updateSequenceUI shows it
                                        // as 0.
                                        sequencerSequenceIndex = -1;

                                        endOfSong = true;

                                        // stop() polls until this producer clears stopping, which
                                        // only happens after run returns. Calling it on this
                                        // thread would block until the 3 s timeout, so another
                                        // thread makes the call.
                                        new Thread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                player.stop();
                                                mActivity.runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        mActivity.stop(true);
                                                    }
                                                });
                                            }
                                        }).start();
                                    }
                                    // Refreshed for whichever entry was chosen above.
                                    sequenceId = mActivity.oSong.getSequencer().getSequenceId(sequencerSequenceIndex);
                                    sequenceIndex = mActivity.oSong.getSequenceIndex(sequenceId);
                                }
                            }
                            // Loop sequence
                            else
                            {
                                // Go To next sequence
                                if (mLoopSequenceNextSequenceIndex >= 0)
                                {
                                    // The queued next sequence takes effect at this boundary. An
                                    // index with no sequence falls back to sequence 0.
                                    sequenceIndex = mLoopSequenceNextSequenceIndex;
                                    Sequence _sequence;
                                    if (mActivity.oSong.getSequence(sequenceIndex) != null)
                                    {
                                        _sequence = mActivity.oSong.getSequence(sequenceIndex);
                                    }
                                    else
                                    {
                                        _sequence = mActivity.oSong.getSequence(0);
                                    }
                                    if (_sequence != null)
                                    {
                                        sequenceId = _sequence.getId();
                                    }
                                }
                            }
                            // Every sequence end restarts at bar 0, including a looped sequence
                            // with no next one set.
                            barIndex = 0;
                            sequenceDotIndex = 0;
                            mActivity.runOnUiThread(updateSequenceUI);
                        }
                        // Set for both a bar and a sequence rollover, before setDot loads the new
                        // dot.
                        dotIndex = 0;
                    }
                    // Loads the new dot's beats, timing and volumes. The caller then starts its
                    // samples.
                    setDot(dotIndex);
                    mActivity.runOnUiThread(updateDotUI);
                }
                else
                {
                    Log.d("Volcano", "Volcano Player::nextDot bar is null !!!!!!!!!!!!!!!!");
                    barIndex = 0;
                }
            }
            else
            {
                Log.d("Volcano", "Volcano Player::nextDot sequence is null !!!!!!!!!!!!!!!!");
                sequencerSequenceIndex = 0;
                sequenceId = mActivity.oSong.getSequencer().getSequenceId(sequencerSequenceIndex);
            }
        }

        /**
         * Makes the next run play the count-in before the song.
         */
        void setStartMetronome(boolean _startMetronome)
        {
            startMetronome = _startMetronome;
        }
    }

    /**
     * Takes buffers from the queue, in the order the producer put them, and sends each to the
     * AudioTrack or the export file. It drains what is left after stop and, when exporting, builds
     * the final file before marking the player stopped.
     */
    private class ConsumerRunnable implements Runnable
    {
        /**
         * Cleared by stop() or by a failed AudioTrack setup. The loop then drains the queue and
         * exits.
         */
        boolean running = false;
        boolean stopping = false;
        /**
         * The first non-null buffer starts the AudioTrack instead of being written. That buffer is
         * one of the producer's silent lead-in buffers.
         */
        boolean started = false;
        /**
         * Position of the buffer last taken, read by the Player getters while playing.
         */
        DotInfo playingDotInfo;

        ConsumerRunnable()
        {
        }

        /**
         * Opens the export file if needed, waits for the drumset to load and for a first buffer,
         * and creates the AudioTrack with up to ten tries. It then loops on take, and finally
         * releases the track, finishes any export and updates the stopped flags.
         */
        @Override
        public void run()
        {
            // Load minBufferSize from preferences
            SharedPreferences settings = mActivity.getPreferences(Context.MODE_PRIVATE);
            // Re-read on each run, so a changed preference applies at the next play.
            minBufferSize = settings.getInt(mActivity.getString(R.string.shared_preferences_output_min_buffer_size), DEFAULT_BUFFER_SIZE);
            // 2 channels
            if (nbChannels == 2)
            {
                // Stereo frames are twice as large, so the AudioTrack buffer doubles.
                minBufferSize = minBufferSize * 2;
            }

            running = true;
            stopping = false;
            playingDotInfo = new DotInfo(0,0,0);

            // Stays null if the raw file could not be opened; the write loop then only reports
            // once.
            FileOutputStream fileOutputStream = null;

            boolean rawOutputCreated = false;
            boolean rawOutputCreationTried = false;

            // Raw and exported files go to the app's folder under external storage.
            File sdCardSaveFolder = new File(Environment.getExternalStorageDirectory() + "/" + mActivity.getResources().getString(R.string.sd_card_save_folder));

            // A missing folder is only reported. Opening the raw file below then decides whether
            // the export can go on.
            if (ExportWavMode || ExportOggMode)
            {
                if (!sdCardSaveFolder.exists())
                {
                    String mode = "";
                    if (ExportWavMode)
                    {
                        mode = "Wav";
                    }
                    else
                    {
                        mode = "Ogg";
                    }
                    FirebaseCrashlytics.getInstance().setCustomKey("mode", mode);
                    FirebaseCrashlytics.getInstance().log("Player Export Mode SD Card folder not exists");
                    FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Export Mode SD Card folder not exists"));
                }

                try
                {
                    // Both flags are sent with the report written when a buffer finds no output
                    // stream.
                    rawOutputCreationTried = true;
                    File rawInputFile = new File(sdCardSaveFolder, "raw.tmp");
                    fileOutputStream = new FileOutputStream(rawInputFile);
                    rawOutputCreated = true;
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                    // Nothing can be exported: the user is told and playback stops, as when the
                    // AudioTrack cannot be created.
                    mActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(mActivity, "Cannot export song...\n" + e.getMessage(), Toast.LENGTH_LONG).show();
                            mActivity.stop(true);
                        }
                    });
                }
            }

            //Blocking while loading tracks
            int sleepCpt = 0;
            // Waits up to 3000 ms in 50 ms steps, so the AudioTrack is not created while
            // loadDrumset is rebuilding the streams.
            while ((mLoading || !mLoaded) && sleepCpt < 3000)
            {
                Log.d("Volcano", "Volcano Player::Consumer::run wait while mLoading sleepCpt = " + sleepCpt);
                sleepCpt+=50;
                try
                {
                    Thread.sleep(50);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            // Wait for the first buffer, m_bufferQueues may be null until the producer queue is created
            while ((m_bufferQueues == null || m_bufferQueues.size() <= 0) && running)
            {
                // This wait has no time limit: it ends on the first queued buffer, or on stop()
                // clearing running.
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            // Channel layout follows nbChannels as set by play before this thread started.
            int channelConfig = (nbChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO);
            int cpt = 0;
            // Up to ten tries, 100 ms apart, until the track reports STATE_INITIALIZED.
            while ((mAudioTrack == null || mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) && cpt < 10)
            {
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, OutputSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
                cpt++;
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            // After ten failed tries the user is told, playback is stopped from the UI thread, and
            // the loop below only drains.
            if (mAudioTrack == null || mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED)
            {
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(mActivity, "Audio track not well initialized", Toast.LENGTH_SHORT).show();
                        mActivity.stop(true);
                    }
                });
                running = false;
            }

            // Bytes written to the raw file. The WAV header is built from this count.
            long cptBytes = 0;
            boolean cptBytesError = false;

            // Keeps taking after running is cleared while buffers remain, so the queued tail is
            // played or exported.
            while (running || (m_bufferQueues != null && m_bufferQueues.size() > 0))
            {
                byte[] buffer;

                if (m_bufferQueues != null)
                {
                    try
                    {
                        // Blocks while the queue is empty. endConsumer's empty buffer is what
                        // wakes it after a stop.
                        buffer = m_bufferQueues.take();

                        // One ring entry is read per buffer taken, matching the producer's one per
                        // buffer queued.
                        if (mDotsInfo.size() > 0)
                        {
                            playingDotInfo = mDotsInfo.get(mDotsInfoConsumerCpt);
                            mDotsInfoConsumerCpt = (mDotsInfoConsumerCpt + 1) % mDotsInfo.size();
                        }
                        if (buffer != null)
                        {
                            // Export mode and playback share this first step; the buffer that
                            // starts the track is neither played nor written.
                            if (!started && mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                            {
                                mAudioTrack.play();
                                started = true;
                            }
                            else if (ExportWavMode || ExportOggMode)
                            {
                                try
                                {
                                    // Export writes only to the file, so nothing is heard while
                                    // exporting.
                                    if (fileOutputStream != null)
                                    {
                                        fileOutputStream.write(buffer);
                                        cptBytes+=buffer.length;
                                    }
                                    else if (!cptBytesError)
                                    {
                                        FirebaseCrashlytics.getInstance().setCustomKey("rawOutputCreationTried", rawOutputCreationTried);
                                        FirebaseCrashlytics.getInstance().setCustomKey("rawOutputCreated", rawOutputCreated);
                                        FirebaseCrashlytics.getInstance().log("Player rawOutput.write rawOutput is null");
                                        FirebaseCrashlytics.getInstance().recordException(new RuntimeException("rawOutput.write rawOutput is null"));
                                        cptBytesError = true;
                                    }
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            else if (mAudioTrack != null)
                            {
                                // Writes only while the track is not stopped. write blocks on a
                                // full track, which paces the whole chain.
                                if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
                                {
                                    mAudioTrack.write(buffer, 0, buffer.length);
                                }
                            }
                        }
                        else
                        {
                            Log.d("Volcano", "Volcano Player::Consumer::run take buffer is NULL !!!!!!!!!!!!");
                        }
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    Log.d("Volcano", "Volcano Player::Consumer::run m_bufferQueues is NULL !!!!!!!!!!!!");
                }
            }

            // Stop and release the audio track once the queue is drained
            if (mAudioTrack != null && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
            {
                // Stops before release so that the track ends cleanly.
                if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
                {
                    mAudioTrack.stop();
                }
                if (mAudioTrack != null)
                {
                    mAudioTrack.release();
                }
            }

            // raw.tmp holds headerless PCM. Its first HEADER_SIZE bytes fall in the silent lead-in
            // and are skipped, so the header counts only the bytes kept.
            if (ExportWavMode && fileOutputStream != null)
            {
                // Copies raw.tmp into the WAV file behind a header built from the byte count,
                // deletes the raw file and reports the new path to the UI.
                try
                {
                    fileOutputStream.close();

                    File rawInputFile = new File(sdCardSaveFolder, "raw.tmp");

                    FileInputStream rawInputStream = new FileInputStream(rawInputFile);
                    // Skips the first HEADER_SIZE bytes of lead-in silence, so the header counts
                    // cptBytes - HEADER_SIZE.
                    rawInputStream.skip(HEADER_SIZE);

                    File audioOutputFile = new File(sdCardSaveFolder, ExportWavModeFileName + ".wav");

                    FileOutputStream audioOutputStream = new FileOutputStream(audioOutputFile,false);
                    // Example: 1000044 raw bytes give a data size of 1000000 in the header.
                    byte[] header = Tools.getWavHeader(mActivity, cptBytes - HEADER_SIZE, nbChannels, OutputSampleRate);
                    audioOutputStream.write(header, 0, HEADER_SIZE);
                    byte[] rawBuffer = new byte[4096];
                    int readBytes = 0;
                    // Copied in 4096-byte chunks, so the file is never held whole in memory.
                    while ((readBytes = rawInputStream.read(rawBuffer)) != -1)
                    {
                        audioOutputStream.write( rawBuffer, 0, readBytes );
                    }

                    rawInputStream.close();
                    if (!rawInputFile.delete())
                    {
                        Log.d("Volcano", "Volcano Player::run rawInputFile not deleted");
                    }
                    audioOutputStream.close();
                    // Export mode ends with the file, so the next play goes to the speaker again.
                    ExportWavMode = false;
                    ExportWavModeFilePath = audioOutputFile.getPath();
                    mActivity.runOnUiThread(updateExportFinishedUI);
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                Log.d("Volcano", "Volcano Player::Consumer::run stopping ExportWavMode = " + ExportWavMode);
            }
            else if (ExportOggMode && fileOutputStream != null)
            {
                try
                {
                    fileOutputStream.close();

                    File rawInputFile = new File(sdCardSaveFolder, "raw.tmp");

                    FileInputStream rawInputStream = new FileInputStream(rawInputFile);
                    rawInputStream.skip(HEADER_SIZE);

                    // The Ogg path is stored before encoding; updateExportFinishedUI passes it to
                    // the dialog.
                    ExportOggModeFilePath = sdCardSaveFolder.getPath() + File.separator + ExportOggModeFileName + ".ogg";
                    VorbisInfo vorbisInfo = new VorbisInfo();
                    vorbisInfo.channels = nbChannels;
                    vorbisInfo.sampleRate = OutputSampleRate;
                    // Vorbis quality 0.5, with the same channel count and rate as the rendered
                    // audio.
                    vorbisInfo.quality = 0.5f;
                    VorbisFileOutputStream vorbisOut = new VorbisFileOutputStream(ExportOggModeFilePath, vorbisInfo);

                    // setup buffers
                    int bufferSize = 1024;
                    byte[] bcache = new byte[bufferSize];

                    // Progress is reported per 1024-byte chunk as a percentage of the chunks in
                    // the file, a last shorter one included.
                    int bufferCount = (rawInputStream.available() + bufferSize - 1) / bufferSize;

                    // Compress each buffer with the VorbisFileOutputStream
                    int i = 0;
                    int count;
                    // Each chunk of up to 1024 bytes becomes 512 little-endian 16-bit samples.
                    // Only count / 2 of them are encoded, so a short last chunk adds no stale
                    // data.
                    while ((count = rawInputStream.read(bcache)) != -1)
                    {
                        // Transform the 8 bit buffer in to 16 bit so we can work with it.
                        short[] buffer = new short[bcache.length / 2];
                        // The whole cache is converted, including any bytes left from the chunk
                        // before. The write below limits what is used.
                        ByteBuffer.wrap(bcache).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(buffer);
                        // Example: with 2500 chunks, chunk 1250 reports 50 percent. The first
                        // chunk reports 0.
                        int percent = i * 100 / bufferCount;

                        // Each call encodes whole samples only, since the byte count is halved.
                        vorbisOut.write(buffer, 0, count / 2);

                        mActivity.runOnUiThread(new CompressionUIRunnable(percent));
                        i++;
                    }

                    // Closing the encoder completes the Ogg file before the raw file is deleted.
                    vorbisOut.close();
                    rawInputStream.close();

                    if (!rawInputFile.delete())
                    {
                        Log.d("Volcano", "Volcano Player::run rawInputFile not deleted");
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                // Cleared even if encoding failed, so export mode never carries into the next
                // play.
                ExportOggMode = false;

                mActivity.runOnUiThread(updateExportFinishedUI);
            }
            // mStopped is set here as well, once the consumer has fully finished, unless it ended
            // for a pause, which play() resumes from the paused position.
            stopping = false;
            if (!mPaused)
            {
                mStopped = true;
            }
            Log.d("Volcano", "Volcano Player::Consumer::run is now stopped");
        }

        /**
         * Lets the loop drain what is queued. stopping stays true until run reaches its end.
         */
        public void stop()
        {
            Log.d("Volcano", "Volcano Player::Consumer::stop");
            if (running)
            {
                running = false;
                stopping = true;
            }
        }

    }

    /**
     * Ensures a metronome sample, pauses a playing player, and rebuilds every track's note range
     * and streams from the drumset. It then sets panning and resumes play if it was playing. A
     * call while another load runs returns after the metronome check.
     */
    public void loadDrumset(Instrument _drumset)
    {
        // Add the default metronome click if the drumset has none
        if (_drumset.getSampleByMidiNumber(EnumMidi._33.midiNote) == null)
        {
            _drumset.addSample(new Sample(EnumSample._default_metronom_click.ResourceName));
        }
        // The metronome sample is added before this check, so a reload that is refused still gets
        // it.
        if (mLoading)
        {
            return ;
        }
        mLoaded = false;
        mLoading = true;

        // Only a real playback is paused and resumed; a stopped or paused player stays as it is.
        boolean playing = (!mPaused && !mStopped);
        if (playing)
        {
            pause();
        }

        //Blocking while pause after changing drumset
        int sleepCpt = 0;
        // Waits up to 3000 ms for the paused producer's loop to exit before its streams are
        // replaced.
        while (m_producer != null && m_producer.stopping && sleepCpt < 3000)
        {
            if (sleepCpt % 1000 == 0)
            {
                Log.d("Volcano", "Volcano Player::loadDrumset wait while m_consumer stopping sleepCpt = " + sleepCpt);
            }
            sleepCpt+=50;
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        Log.d("Volcano", "Volcano ********* Player loadDrumset ********");

        // Reinit samples to be loaded in the drumset
        inputStreams = new InputStream[END_AUDIO_TRACKS][MULTI_NOTES_END + 1];
        // Init ranges for every tracks
        for (int i = START_AUDIO_TRACKS ; i < END_AUDIO_TRACKS ; i++)
        {
            // Defaults used for a track with no sample. Melodic tracks with a sample take their
            // range from its octaves.
            int rangeStart = MULTI_NOTES_START;
            int rangeEnd = MULTI_NOTES_END;

            // Melodic samples cover their octaves, other samples only the raw note
            Sample sample = _drumset.getSampleByMidiNumber(i);
            if (sample != null)
            {
                // Range starts at octave start times the number of EnumNote values and ends one
                // octave past octave end.
                rangeStart = ((int)sample.midiEnum.OctaveStart * EnumNote.values().length);
                rangeEnd = ((int)sample.midiEnum.OctaveEnd * EnumNote.values().length) + EnumNote.values().length;
            }

            // Clears every note slot, so no flag from the old drumset survives.
            for (int x = 0 ; x <= MULTI_NOTES_END ; x++)
            {
                melodicSamplesNotesPlaying[i][x] = false;
                DisablePlayingSamples[i][x] = false;
            }

            // Tracks 100 and above use their full range; all others use the raw slot alone.
            samplesAreMultiNotes[i] = i >= 100;
            samplesAllowedNotesRange[i][0] = (samplesAreMultiNotes[i] ? rangeStart : SAMPLES_RAW_MIDI_NOTE);
            samplesAllowedNotesRange[i][1] = (samplesAreMultiNotes[i] ? rangeEnd : SAMPLES_RAW_MIDI_NOTE);
        }

        // The old track was released by its consumer. The next consumer creates a new one.
        mAudioTrack = null;

        // Reset samples anbd only data samples
        for (int i = START_AUDIO_TRACKS ; i < END_AUDIO_TRACKS; i++)
        {
            // Fresh arrays, so streams of a sample removed from the drumset cannot linger.
            inputStreams[i] = new InputStream[MULTI_NOTES_END + 1];
            for (int j = 0 ; j <= MULTI_NOTES_END; j++)
            {
                inputStreams[i][j] = null;
            }
            samplesExists[i] = false;
        }

        for (int pIndex = 0 ; pIndex < _drumset.getSamplesCount() ; pIndex++)
        {
            Sample sample = _drumset.getSample(pIndex);
            // Each sample is loaded at its own MIDI note, which is also its track index.
            loadDrumsetSample(sample, sample.midiEnum.midiNote);
        }

        // Panning is rebuilt from the new samples.
        setMixTracksPanning(_drumset);

        mLoading = false;
        mLoaded = true;
        // Resumes from the position pause() saved, with no count-in.
        if (playing)
        {
            play(nbChannels, -1, -1, false);
        }
    }

    /**
     * Decodes one sample into a stream for each note slot of its track. It reads the WAV data,
     * mixes it to mono, reduces it to 16 bits, brings it to 44100 Hz, and pitches or speeds it for
     * the output rate. The streams are then marked at 0 and moved to their end so that nothing
     * sounds until the producer resets one.
     */
    public void loadDrumsetSample(Sample _sample, int _midiNote)
    {
        // A null sample clears every slot of the track and marks it as having no sample.
        if (_sample == null)
        {
            for (int note = 0; note < inputStreams[_midiNote].length ; note++)
            {
                inputStreams[_midiNote][note] = null;
                samplesExists[_midiNote] = false;
            }

            return ;
        }
        if (_sample.midiEnum == null)
        {
            return ;
        }
        // Melodic tracks load only while melodic samples are enabled.
        if (_sample.midiEnum.midiNote >= 100 && !MelodicSamplesEnabled)
        {
            return ;
        }

        String initResourceName = _sample.getResourceName();
        {
            String initExternalFilePath = _sample.getExternalFilePath();
            // Each slot gets the closest resource for that note plus the note it was recorded at;
            // the pitch shift below covers the difference.
            for (int i = samplesAllowedNotesRange[_midiNote][0] ; i <= samplesAllowedNotesRange[_midiNote][1]; i++)
            {
                String sampleResourceName = EnumSample.getSampleBestResourceName(initResourceName, i);

                int noteFromResId = EnumSample.getSampleResourceMidiNote(initResourceName, sampleResourceName);

                int resId = 0;
                if (sampleResourceName != null)
                {
                    resId = mContext.getResources().getIdentifier(sampleResourceName, "raw", mContext.getPackageName());
                }

                InputStream masterRawInputStream = null;
                InputStream rawInputStream = null;
                File externalFile = null;
                long externalFileLength = 0;
                // An external file takes priority over the bundled resource, and it is used for
                // every note slot.
                if (_sample.getExternalFilePath() != null)
                {
                    externalFile = new File(initExternalFilePath);
                    if (externalFile.exists())
                    {
                        try
                        {
                            rawInputStream = new FileInputStream(externalFile);
                            // Two streams are opened: masterRawInputStream for header parsing and
                            // rawInputStream for the data.
                            masterRawInputStream = new FileInputStream(externalFile);

                            externalFileLength = externalFile.length();
                        }
                        catch (FileNotFoundException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                // The raw resource is used only when no external file was opened and a resource
                // was found.
                if (rawInputStream == null && resId != 0)
                {
                    rawInputStream = mContext.getResources().openRawResource(resId);
                    masterRawInputStream = mContext.getResources().openRawResource(resId);
                }

                WavUtilsInfo.WavInfo headerInfo = null;

                if (rawInputStream != null)
                {
                    // The file length is passed for external files; for resources it stays 0.
                    headerInfo = WavUtilsInfo.getWavInfo(masterRawInputStream, externalFileLength);
                    if (headerInfo == null)
                    {
                        Log.d("Volcano", "Volcano Player::loadDrumset NO headerInfo for " + _midiNote);
                    }

                    // Without header info pcmData stays empty, and the slot gets an empty stream.
                    ByteArrayOutputStream pcmData = new ByteArrayOutputStream();

                    if (headerInfo != null)
                    {
                        // Data is copied 8000 bytes at a time.
                        byte data[] = new byte[8000];

                        try
                        {
                            // Reserve an empty 44 byte header
                            byte[] headerBytes = new byte[HEADER_SIZE];
                            // Placeholder header bytes that the producer skips after every reset.
                            pcmData.write(headerBytes, 0, headerBytes.length);
                            rawInputStream.skip(headerInfo.DataOffset);
                            int left = headerInfo.DataChunkSize;
                            // The data length is trimmed to whole samples. For example 1001 bytes
                            // at 16 bits leaves 1000.
                            int left2 = headerInfo.DataChunkSize % (headerInfo.BitPerSample / 8);
                            if (left2 > 0)
                            {
                                left -= (headerInfo.DataChunkSize % (headerInfo.BitPerSample / 8));
                                Log.d("Volcano", "Volcano Player::loadDrumset midiNote: " + _midiNote + ", incompatible byte to read: " + left + " with bit per sample: " + (headerInfo.BitPerSample / 8) + ", left: " + left2);
                            }
                            // First read size: the smaller of the data left and the 8000-byte
                            // chunk.
                            int read = (left <= data.length ? left : data.length);
                            int readCpt = 0;
                            if (read > 0)
                            {
                                while (left > 0)
                                {
                                    // A short stream ends the copy early, keeping what was read.
                                    if ((readCpt = rawInputStream.read(data, 0, read)) != -1)
                                    {
                                        pcmData.write(data, 0, readCpt);
                                        left -= readCpt;
                                        read = (left <= data.length ? left : data.length);
                                    }
                                    else
                                    {
                                        break;
                                    }
                                }
                            }
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // The header and the data have been read: both streams are closed.
                    try
                    {
                        // Both streams are closed whether or not decoding worked.
                        rawInputStream.close();
                        if (masterRawInputStream != null)
                        {
                            masterRawInputStream.close();
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    // Mix multi channel samples down to mono
                    if (headerInfo != null && headerInfo.Channels > 1)
                    {
                        // Multi-channel data is mixed down to mono, passing the placeholder header
                        // length, so every later step sees one channel.
                        pcmData = WavUtils.mixChannels(new ByteArrayInputStream(pcmData.toByteArray()), HEADER_SIZE, headerInfo.Channels, headerInfo.BitPerSample);
                    }

                    // Keep the 2 last bytes of 24 and 32 bit frames
                    if (headerInfo != null && headerInfo.BitPerSample != 16 && headerInfo.BitPerSample > 0)
                    {
                        // For 24 and 32-bit data each frame is cut to its last two bytes, the most
                        // significant of a little-endian WAV frame. For example a 24-bit frame b0
                        // b1 b2 keeps b1 b2.
                        int frameNumberOfBytes = (headerInfo.BitPerSample / 8);

                        InputStream input = new ByteArrayInputStream(pcmData.toByteArray());

                        byte[] buffer = new byte[frameNumberOfBytes];

                        pcmData = new ByteArrayOutputStream();

                        try
                        {
                            // The placeholder header is copied first, unchanged.
                            byte[] headerBytes = new byte[HEADER_SIZE];
                            int bytesRead = input.read(headerBytes);
                            if (bytesRead > 0)
                            {
                                pcmData.write(headerBytes, 0, bytesRead);
                            }

                            while ((bytesRead = input.read(buffer)) > 0)
                            {
                                // A partial frame at the end is kept as it is and logged.
                                if ((frameNumberOfBytes == 3 && bytesRead == 3) || (frameNumberOfBytes == 4 && bytesRead == 4))
                                {
                                    byte[] copiedArray = new byte[2];
                                    System.arraycopy(buffer, buffer.length - copiedArray.length, copiedArray, 0, copiedArray.length);
                                    pcmData.write(copiedArray, 0, copiedArray.length);
                                }
                                else
                                {
                                    Log.d("Volcano", "Volcano Player::loadDrumset midiNote: " + _midiNote + " error frameNumberOfBytes: " + frameNumberOfBytes + ", bytesRead: " + bytesRead);
                                    pcmData.write(buffer, 0, bytesRead);
                                }
                            }
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    byte[] pcmByteArray;

                    // resampling
                    //Need to Resample the sample to the rate defined (44100)
                    if (headerInfo != null && headerInfo.SampleRate != DEFAULT_SAMPLE_RATE && headerInfo.SampleRate > 0)
                    {
                        // Converts to 44100 Hz by dropping or repeating whole 16-bit samples; the
                        // header placeholder passes through the same steps.
                        InputStream input = new ByteArrayInputStream(pcmData.toByteArray());

                        // the rate is regarding the desired frequency (DEFAULT_SAMPLE_RATE)
                        float sampleFreq = DEFAULT_SAMPLE_RATE;
                        // Source rate over 44100. For example 48000 gives 1.088 and 22050 gives
                        // 0.5.
                        float rate = headerInfo.SampleRate / sampleFreq;

                        float missingRate = rate - 1;

                        // For slower sources the fraction counts extra copies: 22050 gives 1 / 0.5
                        // - 1 = 1, one extra copy per sample.
                        if (rate < 1)
                        {
                            // < 1, sample freq < reference freq sampleFreq (DEFAULT_SAMPLE_RATE)
                            // keep writting sample
                            // 1 / x rate
                            missingRate = (1.0f / rate) - 1;
                        }
                        float missingFrame = 0;
                        // Starts at 1 so that the first fraction added already pushes it past 1 at
                        // a 22050 Hz source.
                        float repeatFrame = 1;

                        byte[] bufferH = new byte[2];
                        byte[] bufferG = new byte[2];

                        ByteArrayOutputStream pcmBAO = new ByteArrayOutputStream();

                        try
                        {
                            int readBytes;
                            while ((readBytes = input.read(bufferH)) != -1)
                            {
                                // Higher rate: frames to skip
                                if (rate > 1)
                                {
                                    // At 48000 Hz this adds 0.088 per sample. About one sample in
                                    // eleven pushes the total past 1 and is skipped.
                                    missingFrame += ((readBytes / 2) * missingRate);
                                }
                                // Lower rate: frames to repeat
                                if (rate < 1)
                                {
                                    repeatFrame += ((readBytes / 2) * missingRate);
                                }

                                // Skipped samples are read past and never written.
                                while (missingFrame > 1)
                                {
                                    input.read(bufferG);
                                    missingFrame -= 1;
                                }

                                pcmBAO.write(bufferH, 0, readBytes);

                                // At 22050 Hz each sample is written twice, doubling the length to
                                // match 44100 Hz.
                                while (repeatFrame > 1)
                                {
                                    pcmBAO.write(bufferH.clone(), 0, readBytes);
                                    repeatFrame -= 1;
                                }
                            }
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }

                        pcmByteArray = pcmBAO.toByteArray();
                    }
                    else
                    {
                        pcmByteArray = pcmData.toByteArray();
                    }

                    //Resample with the audio library
                    PlayerResampler resamp = new PlayerResampler();
                    // Used only when a rate conversion is made; otherwise pcmByteArray is stored
                    // as is.
                    byte resampledSample[] = null;

                    // Calculate the musical rate depending on the midi note
                    double ratePitch = Math.pow(2, ((i - noteFromResId) * 1.0) / 12.0);

                    // Drum tracks ignore the note pitch and use the sample's minimum rate factor.
                    // Melodic tracks use the semitone ratio.
                    if (_sample.midiEnum.midiNote < 100)
                    {
                        // A factor of 0 leaves the sample at its 44100 Hz data.
                        double minRateFactor = _sample.getMinRateFactor();
                        if (minRateFactor != 0)
                        {
                            // Output rates other than 44100 are converted first, so the target
                            // rate below is relative to OutputSampleRate.
                            if (OutputSampleRate != DEFAULT_SAMPLE_RATE)
                            {
                                // Resample always in 16 bits
                                pcmByteArray = resamp.reSample(pcmByteArray, DEFAULT_BIT_PER_SAMPLE, DEFAULT_SAMPLE_RATE, OutputSampleRate);
                            }
                            // Resample always in 16 bits
                            resampledSample = resamp.reSample(pcmByteArray, DEFAULT_BIT_PER_SAMPLE, OutputSampleRate, (int)(OutputSampleRate / minRateFactor));

                            // The target rate is OutputSampleRate divided by the factor; for
                            // example 44100 / 2 = 22050.
                            inputStreams[_midiNote][i] = new ByteArrayInputStream(resampledSample);
                        }
                        else
                        {
                            inputStreams[_midiNote][i] = new ByteArrayInputStream(pcmByteArray);
                        }
                    }
                    else
                    {
                        // The ratio is 2 raised to (slot - recorded note) / 12. For example 7
                        // semitones up gives 1.498, and a target of 44100 / 1.498 = 29439.
                        if (ratePitch != 0)
                        {
                            if (OutputSampleRate != DEFAULT_SAMPLE_RATE)
                            {
                                // Resample always in 16 bits
                                pcmByteArray = resamp.reSample(pcmByteArray, DEFAULT_BIT_PER_SAMPLE, DEFAULT_SAMPLE_RATE, OutputSampleRate);
                            }
                            // Resample always in 16 bits
                            resampledSample = resamp.reSample(pcmByteArray, DEFAULT_BIT_PER_SAMPLE, OutputSampleRate, (int)(OutputSampleRate / ratePitch));

                            inputStreams[_midiNote][i] = new ByteArrayInputStream(resampledSample);
                        }
                        else
                        {
                            inputStreams[_midiNote][i] = new ByteArrayInputStream(pcmByteArray);
                        }
                    }
                    // On a ByteArrayInputStream, mark(0) marks the current position, which is 0
                    // here, and ignores the limit, so every reset returns to the header.
                    inputStreams[_midiNote][i].mark(0);
                }
            }
            // Set even if some slots in the range had no resource; those stay null and are skipped
            // wherever they are read.
            samplesExists[_midiNote] = true;
        }

        // Moving each stream to its end makes the next read return nothing, so the slot stays
        // silent until it is reset.
        try
        {
            for (int i = samplesAllowedNotesRange[_midiNote][0] ; i <= samplesAllowedNotesRange[_midiNote][1]; i++)
            {
                if (inputStreams[_midiNote][i] != null)
                {
                    // Move the stream to its end so nothing plays until it is reset
                    inputStreams[_midiNote][i].skip(inputStreams[_midiNote][i].available());
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fills the whole buffer from byte 0. It returns the bytes read, or -1 at the end of the
     * stream.
     */
    private int fillBuffer(byte[] buffer, int _trackIndex, int _noteIndex)
    {
        return fillBuffer(buffer, _trackIndex, 0, buffer.length, _noteIndex);
    }

    // Returns the number of bytes read
    private int fillBuffer(byte[] buffer, int _trackIndex, int _byteOffset, int _byteCount, int _noteIndex)
    {
        // Stays -1 if nothing is delayed and nothing is read.
        int read = -1;
        // Index at which stream data starts: the offset, moved on past any swing silence.
        int swingRead = _byteOffset;
        // Space from the offset to the end of the buffer. This, not _byteCount, sets how much is
        // read.
        int readLeft = buffer.length - _byteOffset;

        // Delay the sample by its swing time with silence
        if (swingsTimesLeftInBytes[_trackIndex][_noteIndex] > 0)
        {
            // Example: 300 bytes owed at offset 384 of 512 fills 384 to 512 with zeros, leaving
            // 172 owed and nothing to read.
            if (swingsTimesLeftInBytes[_trackIndex][_noteIndex] > readLeft)
            {
                Arrays.fill(buffer, _byteOffset, buffer.length, (byte)0);

                swingsTimesLeftInBytes[_trackIndex][_noteIndex] -= readLeft;
                readLeft = 0;
            }
            else
            {
                // On the next buffer at offset 0, bytes 0 to 172 are zeroed and the stream is read
                // into 172 to 512.
                Arrays.fill(buffer, _byteOffset, (_byteOffset + swingsTimesLeftInBytes[_trackIndex][_noteIndex]), (byte)0);

                readLeft -= swingsTimesLeftInBytes[_trackIndex][_noteIndex];
                swingsTimesLeftInBytes[_trackIndex][_noteIndex] = 0;
            }
            swingRead = buffer.length - readLeft;
            // A sample still in its swing delay reports _byteCount, so callers do not take it as
            // ended.
            read = _byteCount;
        }
        // Read the rest after the swing in the buffer
        if (readLeft > 0)
        {
            // A start outside the buffer, or a read past its end, is reported and clamped so the
            // read stays inside the array.
            if (swingRead < 0 || (readLeft > buffer.length - swingRead))
            {
                FirebaseCrashlytics.getInstance().setCustomKey("_buffer length", buffer.length);
                FirebaseCrashlytics.getInstance().setCustomKey("_audioTrackIndex", _trackIndex);
                FirebaseCrashlytics.getInstance().setCustomKey("_byteOffset", _byteOffset);
                FirebaseCrashlytics.getInstance().setCustomKey("_byteCount", _byteCount);
                FirebaseCrashlytics.getInstance().setCustomKey("_midiNote", _noteIndex);
                FirebaseCrashlytics.getInstance().setCustomKey("readBytesCount", read);
                FirebaseCrashlytics.getInstance().setCustomKey("swingReadBytesCount", swingRead);
                FirebaseCrashlytics.getInstance().setCustomKey("bytesLeft", readLeft);
                FirebaseCrashlytics.getInstance().setCustomKey("swingsTimesLeftInBytes[_audioTrackIndex][_midiNote]", swingsTimesLeftInBytes[_trackIndex][_noteIndex]);
                FirebaseCrashlytics.getInstance().log("Player::fillBuffer read input stream error");
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("read input stream error"));

                // A negative start is moved to 0, and the read length is cut to fit the buffer.
                swingRead = (swingRead < 0 ? 0 : swingRead);
                // be sure to don't overflow

                if (swingRead + readLeft > buffer.length)
                {
                    readLeft = buffer.length - swingRead;
                }
            }

            try
            {
                // Reads from the stream's current position after the last reset. At the end of the
                // data it returns -1.
                read = inputStreams[_trackIndex][_noteIndex].read(buffer, swingRead, readLeft);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // The stream read result when data was read, or the swing count when the whole space went
        // to silence.
        return read;
    }

    /**
     * Carries one progress value to the Ogg export dialog on the UI thread, if that dialog is
     * showing.
     */
    private class CompressionUIRunnable implements Runnable
    {
        int Percent;

        CompressionUIRunnable(int _percent)
        {
            Percent = _percent;
        }
        @Override
        public void run()
        {
            // Fragments are looked up by tag; any that is not showing is skipped.
            ExportSongOggDialogFragment oExportSongOggDialogFragment = (ExportSongOggDialogFragment)mActivity.getSupportFragmentManager().findFragmentByTag("export_song_ogg_dialog_fragment");
            if (oExportSongOggDialogFragment != null)
            {
                oExportSongOggDialogFragment.refreshCompressionLayout(Percent);
            }

        }
    }

    /**
     * Shows QueueCount in the activity when posted to the UI thread.
     */
    private Runnable updatePlayerQueueCountUI = new Runnable()
    {
        @Override
        public void run()
        {
            mActivity.refreshPlayerQueueCount(QueueCount);
        }
    };

    // Update Sequencer Activity
    private Runnable updateSequenceUI = new Runnable()
    {
        // Pushes the producer's sequence position to each sequence-aware fragment that is showing,
        // including both export dialogs' progress.
        @Override
        public void run()
        {
            SequencerFragment oSequencerFragment = (SequencerFragment)mActivity.getSupportFragmentManager().findFragmentByTag("sequencer_fragment");
            if (oSequencerFragment != null)
            {
                int sequencerSequenceIndex = m_producer.sequencerSequenceIndex;
                // After a song ends without looping the index is -1, shown as 0.
                if (sequencerSequenceIndex < 0)
                {
                    sequencerSequenceIndex = 0;
                }
                oSequencerFragment.setCurrentPlayingSequenceIndex(sequencerSequenceIndex, "Player::updateSequenceUI::run");
            }
            LiveFragment oLiveFragment = (LiveFragment)mActivity.getSupportFragmentManager().findFragmentByTag("live_fragment");
            if (oLiveFragment != null)
            {
                // The live fragment gets the sequence list index, not the sequencer index.
                oLiveFragment.setCurrentPlayingSequenceIndex(m_producer.sequenceIndex, false);
            }
            DrumPadsFragment oDrumPadsFragment = (DrumPadsFragment)mActivity.getSupportFragmentManager().findFragmentByTag("drum_pads_fragment");
            if (oDrumPadsFragment != null)
            {
                if (mActivity.oSong.getSequence(m_producer.sequenceIndex) != null)
                {
                    Sequence playingSequence = mActivity.oSong.getSequence(m_producer.sequenceIndex);
                    if (playingSequence != null)
                    {
                        oDrumPadsFragment.setCurrentPlayingSequenceId(playingSequence.getId());
                    }
                }
            }

            // Export dialogs get the sequence index, with -1 shown as 0, alongside the sequencer
            // index.
            ExportSongWavDialogFragment oExportSongWavDialogFragment = (ExportSongWavDialogFragment)mActivity.getSupportFragmentManager().findFragmentByTag("export_song_wav_dialog_fragment");
            if (oExportSongWavDialogFragment != null)
            {
                oExportSongWavDialogFragment.refreshSequenceCpt(
                    (m_producer.sequenceIndex >= 0 ? m_producer.sequenceIndex : 0)
                        , m_producer.sequencerSequenceIndex
                );
            }
            ExportSongOggDialogFragment oExportSongOggDialogFragment = (ExportSongOggDialogFragment)mActivity.getSupportFragmentManager().findFragmentByTag("export_song_ogg_dialog_fragment");
            if (oExportSongOggDialogFragment != null)
            {
                oExportSongOggDialogFragment.refreshSequenceCpt(
                        (m_producer.sequenceIndex >= 0 ? m_producer.sequenceIndex : 0)
                        , m_producer.sequencerSequenceIndex
                );
            }
        }
    };

    /**
     * Pushes the producer's bar and dot to each editor fragment that is showing. It reads the
     * producer fields when it runs, so the values may be a buffer or more ahead of the audio.
     */
    private Runnable updateDotUI = new Runnable() {
        @Override
        public void run()
        {
            SequenceFragment oSequenceFragment = (SequenceFragment)mActivity.getSupportFragmentManager().findFragmentByTag("sequence_fragment");
            if (oSequenceFragment != null)
            {
                // The sequence fragment follows the dot count since the sequence start rather than
                // bar and dot.
                oSequenceFragment.setCurrentPlayingDot(m_producer.sequenceIndex, m_producer.sequenceDotIndex);
            }
            DrumPadsFragment oDrumPadsFragment = (DrumPadsFragment)mActivity.getSupportFragmentManager().findFragmentByTag("drum_pads_fragment");
            if (oDrumPadsFragment != null)
            {
                oDrumPadsFragment.setCurrentPlayingDot(m_producer.sequenceIndex, m_producer.barIndex, m_producer.dotIndex);
            }
            SequenceVolumesFragment oSequenceVolumesFragment = (SequenceVolumesFragment)mActivity.getSupportFragmentManager().findFragmentByTag("sequence_volumes_fragment");
            if (oSequenceVolumesFragment != null)
            {
                oSequenceVolumesFragment.setCurrentPlayingDot(m_producer.sequenceId, m_producer.barIndex, m_producer.dotIndex);
            }
            SequenceChordsFragment oSequenceChordsFragment = (SequenceChordsFragment)mActivity.getSupportFragmentManager().findFragmentByTag("sequence_chords_fragment");
            if (oSequenceChordsFragment != null)
            {
                oSequenceChordsFragment.setCurrentPlayingDot(m_producer.sequenceId, m_producer.barIndex, m_producer.dotIndex);
            }
            SequenceInstrumentFragment oSequenceInstrumentFragment = (SequenceInstrumentFragment)mActivity.getSupportFragmentManager().findFragmentByTag("sequence_instrument_fragment");
            if (oSequenceInstrumentFragment != null)
            {
                oSequenceInstrumentFragment.setCurrentPlayingDot(m_producer.sequenceId, m_producer.barIndex, m_producer.dotIndex);
            }
            TrainingFragment oTrainingFragment = (TrainingFragment)mActivity.getSupportFragmentManager().findFragmentByTag("training_fragment");
            if (oTrainingFragment != null)
            {
                // The training fragment is the only one given all four position values.
                oTrainingFragment.setCurrentPlayingDot(m_producer.sequenceIndex, m_producer.sequencerSequenceIndex, m_producer.barIndex, m_producer.dotIndex);
            }
        }
    };

    /**
     * Tells whichever export dialog is showing that its export is done, with the path set by the
     * consumer.
     */
    private Runnable updateExportFinishedUI = new Runnable()
    {
        @Override
        public void run()
        {
            // The WAV dialog gets ExportWavModeFilePath. It is still null if the WAV copy failed
            // before setting it.
            ExportSongWavDialogFragment oExportSongWavDialogFragment = (ExportSongWavDialogFragment)mActivity.getSupportFragmentManager().findFragmentByTag("export_song_wav_dialog_fragment");
            if (oExportSongWavDialogFragment != null)
            {
                oExportSongWavDialogFragment.exportFinished(ExportWavModeFilePath);
            }
            ExportSongOggDialogFragment oExportSongOggDialogFragment = (ExportSongOggDialogFragment)mActivity.getSupportFragmentManager().findFragmentByTag("export_song_ogg_dialog_fragment");
            if (oExportSongOggDialogFragment != null)
            {
                oExportSongOggDialogFragment.exportFinished(ExportOggModeFilePath);
            }
        }
    };
}
