/*
 * Copies a saved song from the app's internal files directory into a folder on external storage
 * and reports the outcome in a toast. It also deletes a file tree, formats a byte count as a size
 * string, and splits a file name at its last dot. The methods share no state; each works only from
 * its arguments and, for the copy, the activity's resources.
 */
package net.raltenix.drumsequencer.utils;

import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;

import net.raltenix.drumsequencer.MainActivity;
import net.raltenix.drumsequencer.R;

public class FilesUtils {
    /**
     * Copy a file to external storage (SD Card)
     */
    public static void saveSongToExternalStorage (MainActivity mainActivity, String sourceFilename, String destinationFilename) {

        // A null activity makes the call a no-op: nothing is copied and no toast is shown.
        if(mainActivity != null) {
            // The source is resolved inside the activity's private files directory, so
            // sourceFilename is a name relative to that directory.
            File source = new File(mainActivity.getFilesDir(), File.separator + sourceFilename);

            final String externalStorageDirectory = Environment.getExternalStorageDirectory().toString();
            File savefolder = new File (externalStorageDirectory
                    + "/" + mainActivity.getResources().getString(R.string.sd_card_save_folder));

            // the save folder is not created here: if it does not exist the copy fails with an IOException
            File destination = new File(savefolder, File.separator + destinationFilename);
            String destinationFullPath = destination.getPath();
            boolean success = false;
            try {
                // A missing source throws here, before any destination file is opened.
                // FileNotFoundException is an IOException, so the call ends in the error toast.
                FileChannel inChannel = new FileInputStream(source).getChannel();
                FileChannel outChannel = null;
                try
                {
                    // FileOutputStream creates or truncates the destination, so an existing file
                    // of the same name is overwritten.
                    outChannel = new FileOutputStream(destination).getChannel();
                    inChannel.transferTo(0, inChannel.size(), outChannel);
                }
                finally
                {
                    if (inChannel != null)
                        inChannel.close();
                    if (outChannel != null)
                        outChannel.close();
                }
                // Reached only when the transfer and both closes finish without an IOException.
                success = true;
            }
            catch (IOException e) { e.printStackTrace(); }

            if (success) {
                Toast.makeText(mainActivity, String.format(mainActivity.getResources().getString(R.string.file_save_in), destinationFullPath), Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(mainActivity, "error, file not saved", Toast.LENGTH_LONG).show();
            }
        }
    }

    private static boolean deleteFiles(String folderPath){
        return deleteFilesRec(folderPath);
    }

    /**
     * Children are deleted before their directory, since File.delete fails on a non-empty
     * directory. The results of the recursive calls are ignored, so the return value only tells
     * whether the top path itself was removed.
     */
    private static boolean deleteFilesRec(String folderPath) {

        File file = new File(folderPath);
        if(file.isDirectory()){
            File[] files = file.listFiles();
            if(files != null) {
                for (File f : files) {
                    deleteFilesRec(f.getPath());
                }
            }
        }
        return file.delete();
    }

    public static String getStringSizeLengthFile(long size) {

        DecimalFormat df = new DecimalFormat("0.00");

        float sizeKb = 1024.0f;
        float sizeMb = sizeKb * sizeKb;
        float sizeGb = sizeMb * sizeKb;
        float sizeTerra = sizeGb * sizeKb;

        // Units are multiples of 1024: 1536 gives 1536 / 1024 = 1.50 Ko, 3145728 gives 3.00 Mo,
        // and anything under 1024 is still shown in Ko, so 512 gives 0.50 Ko. DecimalFormat
        // follows the default locale, so the separator may be a comma.
        if(size < sizeMb)
            return df.format(size / sizeKb) + " Ko";
        else if(size < sizeGb)
            return df.format(size / sizeMb) + " Mo";
        else if(size < sizeTerra)
            return df.format(size / sizeGb) + " Go";

        // Reached only for sizes of 1024^4 bytes or more.
        return "";
    }

    /**
     * Takes the text after the last dot: "a.b.mid" gives "mid" and a trailing dot gives an empty
     * string. Null, a one-character name or a name with no dot gives null.
     */
    static String getExtension(String fileName) {
        String ext = null;
        if(fileName!=null && fileName.length()>1 && fileName.lastIndexOf(".")>=0) {
            ext = fileName.substring(fileName.lastIndexOf(".") + 1);
        }
        return ext;
    }

    /**
     * "song.mid" gives "song" and ".mid" gives an empty string. Input that fails the same checks
     * as getExtension comes back unchanged, null included.
     */
    static String removeExtension(String fileName) {
        if (fileName != null && fileName.length()>1 && fileName.lastIndexOf(".")>=0)
            return fileName.substring(0, fileName.lastIndexOf("."));
        else
            return fileName;
    }
}
