package com.bradador.call_autocallrecorder.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.bradador.call_autocallrecorder.CallRecorderPrefs;
import com.bradador.call_autocallrecorder.task.RecordingSaveTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Recording files, named "<number>_<yyyyMMddHHmmss>_<in|out>.<ext>" so that RecordingScanTask
 * reads the number and the direction back from the name.
 */
public class RecordFiles {
    private static final Random random = new Random();

    /**
     * The extension for the file-type setting (1 to 6, as in the file-type dialog).
     */
    private static String getExtension(Context context) {
        switch (CallRecorderPrefs.getFileExtension(context)) {
            case 1: return "3gp";
            case 2: return "mpg";
            case 3: return "amr";
            case 5: return "ogg";
            case 6: return "wav";
            default: return "mp3";
        }
    }

    /**
     * Creates an empty file in the save folder; null when it can't be made.
     */
    public static File createRecordFile(Context context, SharedPreferences prefs, String number, boolean incoming) {
        try {
            File folder = new File(CallRecorderPrefs.getSavePath(context));
            folder.mkdirs();
            String name = number.replaceAll("[/\\s]", "").replace('_', '-')
                    + "_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date())
                    + "_" + (incoming ? "in" : "out") + "." + getExtension(context);
            File file = new File(folder, name);
            file.createNewFile();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uniform in [min, max).
     */
    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min);
    }

    /**
     * A record file and its stored entry; RecordingSaveTask's constructor inserts the entry.
     */
    public static void saveRecordEntry(Context context, SharedPreferences prefs, String number, boolean incoming) {
        File file = createRecordFile(context, prefs, number, incoming);
        if (file != null) {
            new RecordingSaveTask(context, number, file.getAbsolutePath(), file.getName(), incoming);
        }
    }
}
