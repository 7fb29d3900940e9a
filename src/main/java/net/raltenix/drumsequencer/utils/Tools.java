package net.raltenix.drumsequencer.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Environment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StreamCorruptedException;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

import net.raltenix.drumsequencer.R;
import net.raltenix.drumsequencer.project.Song;

/**
 * Static helpers for loading saved songs, building WAV headers, and rating how capable the device
 * is.
 */
public class Tools {

    /**
     * Size of the header template. getWavHeader patches the total size at bytes 4-7, the format
     * at bytes 22-33 and the data size at bytes 40-43.
     */
    private static final int    HEADER_SIZE = 44;
    private static final int    DEFAULT_SAMPLE_RATE = 44100;
    private static final int    WORD_LENGTH = 16;

    /**
     * Tiers are ordered so that a lower value means a weaker device. getDevicePerformancesRate
     * relies on this order when it takes the minimum.
     */
    private static final int 	DEVICE_PERF_POOR = 0;
    private static final int    DEVICE_PERF_GOOD = 1;
    private static final int    DEVICE_PERF_EXCELLENT = 2;


    /**
     * Reads an app-private file as UTF-8 JSON into a Song. Returns null if the file is missing
     * (silently), unreadable, or not valid JSON for Song.
     */
    public static Song getSongFile(Context context, String filename) {
        Song song = null;
        try {
            FileInputStream fis = context.openFileInput(filename);
            char[] input = new char[128];
            int size;
            Reader reader = new InputStreamReader(fis, Charset.forName("UTF-8"));
            StringBuilder sb = new StringBuilder();
            while ((size = reader.read(input,0,input.length)) >= 0) {
                sb.append(input,0,size);
            }

            Gson gson = new Gson();
            try {
                song = gson.fromJson(sb.toString(), Song.class);
            } catch (Exception e) {
                e.printStackTrace();
            }

            fis.close();

        } catch (FileNotFoundException e) {
            // Special cases not considered as error
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return song;
    }

    /**
     * Get Song file object from Gson format
     */
    public static Song getSongFromSDCardFile(Context context, String filename) {

        // The filename must be a bare name: it is appended to the external storage root plus the
        // save folder name from resources.
        String path = Environment.getExternalStorageDirectory().toString()  + File.separator + context.getResources().getString(R.string.sd_card_save_folder) + File.separator;

        InputStreamReader in=null;
        try {
            in = new InputStreamReader(new FileInputStream(path + filename));
        } catch (FileNotFoundException e) { e.printStackTrace(); }

        Gson gson = new Gson();

        // in is null when the file could not be opened, and null is then returned.
        if (in != null) {
            try {
                return gson.fromJson(in, Song.class);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }


    /**
     * Returns a 44-byte 16-bit PCM header read from the header template, with the little-endian
     * format and size fields overwritten. bytesSize is the audio data length in bytes. Example:
     * 88200 gives a RIFF size of 88236 = 0x158AC, stored as AC 58 01 00.
     */
    public static byte[] getWavHeader(Context context, long bytesSize, int channels, int sampleRate) {
        byte[] header = new byte [HEADER_SIZE];

        // Get header file: the stereo template, whose format fields are set below for any channels
        InputStream is = context.getResources().openRawResource(R.raw.header_file_2);
        try {
            // One read of up to 44 bytes. Any byte not filled by it stays zero.
            is.read(header);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        long size =  bytesSize + HEADER_SIZE - 8 ; // -8: the RIFF size leaves out its own id and size
        header[4] = (byte) (size & 0xff);
        header[5] = (byte) ((size >> 8) & 0xff);
        header[6] = (byte) ((size >> 16) & 0xff);
        header[7] = (byte) ((size >> 24) & 0xff);

        // Channels at 22, sample rate at 24, byte rate at 28 and block align at 32, low byte first.
        int blockAlign = channels * WORD_LENGTH / 8;
        header[22] = (byte) channels;
        header[24] = (byte) (sampleRate & 0xff);
        header[25] = (byte) ((sampleRate >> 8) & 0xff);
        header[26] = (byte) ((sampleRate >> 16) & 0xff);
        header[27] = (byte) ((sampleRate >> 24) & 0xff);
        header[28] = (byte) ((sampleRate * blockAlign) & 0xff);
        header[29] = (byte) (((sampleRate * blockAlign) >> 8) & 0xff);
        header[30] = (byte) (((sampleRate * blockAlign) >> 16) & 0xff);
        header[31] = (byte) (((sampleRate * blockAlign) >> 24) & 0xff);
        header[32] = (byte) blockAlign;

        // Data size goes into bytes 40-43, low byte first. Only the low 32 bits of bytesSize are
        // kept.
        header[40] = (byte) (bytesSize & 0xff);
        header[41] = (byte) ((bytesSize >> 8) & 0xff);
        header[42] = (byte) ((bytesSize >> 16) & 0xff);
        header[43] = (byte) ((bytesSize >> 24) & 0xff);

        return header;
    }


    /**
     * Device Cores Number
     */
    public static int getDeviceNumberOfCores() {
        // API 17 and later uses the runtime processor count. Older versions count the cpuN entries
        // in sysfs.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Runtime.getRuntime().availableProcessors();
        } else {
            return getNumCoresOldPhones();
        }
    }


    /**
     * Counts entries named "cpu" plus digits, so cpu0 to cpu3 gives 4, while cpufreq or cpuidle do
     * not match. Any exception, including a null listing, returns 1.
     */
    private static int getNumCoresOldPhones() {
        //Private Class to display only CPU devices in the directory listing
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                //Check if filename is "cpu", followed by one or more digits
                if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }

        try {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());

            //Return the number of cores (virtual CPU devices)
            return files.length;
        } catch(Exception e) {
            //Default to return 1 core
            return 1;
        }
    }


    /**
     * Total Memory
     */
    public static long getDeviceTotalMemoryInMb() {

        // The first line of /proc/meminfo is read, e.g. "MemTotal: 2048000 kB". The second token
        // divided by 1024 gives 2000 MB. Returns -1 only on IOException.
        try {
            // Get memory info
            FileReader fstream = new FileReader("/proc/meminfo");
            BufferedReader in = new BufferedReader(fstream, 8192);
            String memInfoStr = in.readLine();
            memInfoStr = memInfoStr.split("\\s+")[1].trim();
            int cnt = Integer.valueOf(memInfoStr);
            cnt /= 1024;

            //Close the input stream
            in.close();

            return cnt;

        } catch(IOException e) {
        }

        return -1l;
    }


    /**
     * CPU Speed
     */
    public static long getDeviceCpuSpeedInMhz() {

        // Stays -1 if the stats file cannot be opened. Each line is "frequency time" with the
        // frequency in kHz. The highest frequency with nonzero time wins, e.g. "1200000 532" gives
        // 1200 MHz.
        long maxFreq = -1;

        try {
            String value = "";
            String content = "";
            String[] values;

            RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state", "r");

            while ((content = reader.readLine()) != null) {
                values = content.split("\\s+"); // Split by space

                // Get higher frequency value (time_in_state frequencies are not always sorted)
                if (Integer.parseInt(values[1]) > 0) { // Only if time spent greater than zero
                    value = values[0];
                    if (Long.parseLong(value) / 1000 > maxFreq) {
                        maxFreq = Long.parseLong(value) / 1000;
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return maxFreq;
    }

    /**
     * Lowest of all rates gives the device tier rate
     */
    public static int getDevicePerformancesRate() {

        // Cores
        int rate = Tools.getDeviceCpuCountPerformancesRate();

        // CPU Frequency
        int cpuSpeedRate = Tools.getDeviceCpuSpeedPerformancesRate();

        // RAM
        int memoryRate = Tools.getDeviceTotalMemoryPerformancesRate();

        // The overall tier is the lowest of the three. For example, cores EXCELLENT, speed GOOD
        // and memory POOR give POOR.
        if(cpuSpeedRate < rate){
            rate = cpuSpeedRate;
        }

        if(memoryRate < rate){
            return memoryRate;
        }else{
            return rate;
        }
    }

    /**
     * CPU Number of Cores Rate
     */
    public static int getDeviceCpuCountPerformancesRate(){
        // Only POOR or EXCELLENT come from here: fewer than 2 cores is POOR.
        if(Tools.getDeviceNumberOfCores() < 2){
            return DEVICE_PERF_POOR;
        } else {
            return DEVICE_PERF_EXCELLENT;
        }
    }

    /**
     * CPU Speed Rate
     */
    public static int getDeviceCpuSpeedPerformancesRate(){
        // 1000 MHz and above is EXCELLENT, 500-999 is GOOD, below 500 is POOR. The -1 returned for
        // an unknown speed gives POOR. The stats file is read once per check.
        int rate = DEVICE_PERF_EXCELLENT;

        // CPU Frequency
        if(Tools.getDeviceCpuSpeedInMhz() < 1000){
            rate = DEVICE_PERF_GOOD;
        }

        if(Tools.getDeviceCpuSpeedInMhz() < 500){
            rate = DEVICE_PERF_POOR;
        }

        return rate;
    }

    /**
     * RAM Rate
     */
    public static int getDeviceTotalMemoryPerformancesRate(){
        // 750 MB and above is EXCELLENT, 250-749 is GOOD, below 250 is POOR. The -1 returned when
        // meminfo cannot be read gives POOR.
        int rate = DEVICE_PERF_EXCELLENT;

        if(Tools.getDeviceTotalMemoryInMb() < 750){
            rate = DEVICE_PERF_GOOD;
        }

        if(Tools.getDeviceTotalMemoryInMb() < 250){
            rate = DEVICE_PERF_POOR;
        }

        return rate;
    }

    /**
     * Sample rates
     */
    public static int getNativeOutputSampleRate(AudioManager audioManager) {

        // Starts from AudioTrack's native rate for the system stream. On API 17 and later, the
        // AudioManager property replaces it when present and numeric. A non-numeric value is
        // reported to Crashlytics and the earlier rate is kept.
        int defaultSampleRate;

        // Get by classic way
        defaultSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM);


        // Then try by another method
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (audioManager != null) {
                String value = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                if (value != null) {
                    try{
                        defaultSampleRate = Integer.parseInt(value);
                    }catch (NumberFormatException e){
                        FirebaseCrashlytics.getInstance().setCustomKey("outputSampleRateString", value);
                        FirebaseCrashlytics.getInstance().log("Tools::getNativeOutputSampleRate invalid PROPERTY_OUTPUT_SAMPLE_RATE");
                        FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Tools::getNativeOutputSampleRate invalid PROPERTY_OUTPUT_SAMPLE_RATE"));
                    }

                }
            }
        }

        return defaultSampleRate;
    }

    /**
     * Buffer size in bytes
     */
    public static int getDeviceNativeMinBufferSize(AudioManager audioManager, int channelConfig){

        // Size in bytes is frames per buffer times bytes per 16-bit frame: 4 for stereo, 2
        // otherwise. For example, 256 frames in stereo gives 1024. On API 17 and later,
        // audioManager must be non-null and the property must parse as an integer, otherwise an
        // exception is thrown.
        int minBufferSize = 0;
        int deviceSampleRate;

        deviceSampleRate = getNativeOutputSampleRate(audioManager);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            String value = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            int framesPerBuffer = Integer.parseInt(value);

            if (channelConfig == AudioFormat.CHANNEL_OUT_STEREO) {
                minBufferSize = framesPerBuffer * 4;
            } else {
                minBufferSize = framesPerBuffer * 2;
            }
        } else {
            // Before API 17, the platform minimum for 16-bit PCM at the device rate is used.
            minBufferSize = AudioTrack.getMinBufferSize(deviceSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        }

        return minBufferSize;
    }


}
