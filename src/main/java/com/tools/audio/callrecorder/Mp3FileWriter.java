package com.tools.audio.callrecorder;

import com.android.misoundrecorder.Lame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Encodes PCM to MP3 at 32 kbps through Lame. Order of use as for WaveFileWriter: startEncoding,
 * writeHeader, writeSamples, then finish, which flushes the encoder and closes the file.
 */
public class Mp3FileWriter implements PcmEncoder {

    FileOutputStream output = null;
    Lame lame = null;
    boolean finished = false;

    @Override
    public void startEncoding(short audioFormat, short numChannels, int sampleRate, short bitsPerSample, int dataLength, int bufferSize, String filePath) {
        lame = new Lame.Builder(sampleRate, numChannels, sampleRate, 32).create();
        try {
            // If opening fails, output stays null and later calls fail inside their catch blocks.
            output = new FileOutputStream(new File(filePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    // MP3 has no header to write before the samples.
    @Override
    public void writeHeader() {
    }

    @Override
    public void writeSamples(short[] samples, int count) {
        try {
            // LAME's worst case: 1.25 bytes per sample plus 7200.
            byte[] mp3buf = new byte[(int) (7200 + 1.25 * count)];
            int encoded = lame.encode(samples, samples, count, mp3buf);
            output.write(mp3buf, 0, encoded);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the frames the encoder still holds, then closes the encoder and the file.
     */
    @Override
    public void finish() {
        try {
            if (!finished) {
                // Set first so a second call, even after a failure, does nothing.
                finished = true;
                byte[] mp3buf = new byte[7200];
                int flushed = lame.flush(mp3buf);
                lame.close();
                output.write(mp3buf, 0, flushed);
                output.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
