package com.tools.audio.callrecorder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * Order of use: startEncoding, then writeHeader to write the 44-byte header, then writeSamples, then
 * finish, which patches the sizes at header offsets 4 and 40.
 */
public class WaveFileWriter implements PcmEncoder {

    /**
     * Format
     */

    private short audioFormat;

    private int sampleRate;

    /**
     * Number of channels in the audio data.
     */
    private short numChannels;

    /**
     * Number of bits per sample.
     */
    private short bitsPerSample;

    /**
     * The number of bytes in the data section.
     */
    private int dataLength;


    String filePath= null;
    private int bytesWritten = 0;
    byte[] buffer = null;
    FileOutputStream output = null;
    RandomAccessFile randomAccessFile = null;
    boolean finished = false;


    /**
     * OutputStream.write keeps only the low 8 bits, so this emits little-endian bytes; 0x12345678
     * becomes 78 56 34 12.
     */
    private static void writeIntLE(OutputStream out, int val) throws IOException {
        out.write(val >> 0);
        out.write(val >> 8);
        out.write(val >> 16);
        out.write(val >> 24);
    }

    private static void writeAscii(OutputStream out, String s) throws IOException {
        for (int i = 0; i < s.length(); i++) out.write(s.charAt(i));
    }

    private static void writeShortLE(OutputStream out, short val) throws IOException {
        out.write(val >> 0);
        out.write(val >> 8);
    }

    private void reset() {

    }

    @Override
    public void writeSamples(short[] samples, int count) {
        try {
            buffer = convertSamples(buffer, samples, false, count);
            // The buffer must hold at least count * 2 bytes; otherwise the exception is logged and
            // bytesWritten stays unchanged.
            output.write(buffer, 0, count * 2);
            bytesWritten += count * 2;

        } catch (Exception e) {
            e.printStackTrace();
            reset();
        }
    }

    /**
     * Closes the stream and patches the RIFF and data chunk sizes with the number of bytes written.
     */
    @Override
    public void finish() {
        try {
            if (!finished) {
                // Set before closing so a second call, even after a failure, does nothing.
                finished = true;
                output.close();

                randomAccessFile = new RandomAccessFile(filePath, "rw");
                randomAccessFile.seek(4);
                // RandomAccessFile writes big-endian, hence reverseBytes. RIFF size is file size
                // minus 8: 1000 data bytes give 36 + 1000 = 1036.
                randomAccessFile.writeInt(Integer.reverseBytes(36+bytesWritten));

                randomAccessFile.seek(40);
                randomAccessFile.writeInt(Integer.reverseBytes(bytesWritten));

                randomAccessFile.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startEncoding(short audioFormat, short numChannels, int sampleRate, short bitsPerSample, int dataLength, int bufferSize, String filePath) {
        this.audioFormat = audioFormat;
        this.sampleRate = sampleRate;
        this.numChannels = numChannels;
        this.bitsPerSample = bitsPerSample;
        // Used only for the header and toString; finish overwrites the header sizes with the real
        // byte count.
        this.dataLength = dataLength;
        buffer = new byte[bufferSize];
        this.filePath = filePath;
        try {
            // If opening fails, output stays null and later calls fail inside their catch blocks.
            output = new FileOutputStream(new File(this.filePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits each sample into two bytes; the flag selects high byte first, otherwise low byte first.
     */
    byte[] convertSamples(byte[] buf, short[] samples, boolean bigEndian, int count) {
        for (int i = 0; i < count; i++) {
            byte lo = (byte) (samples[i] & 0xFF);
            byte hi = (byte) ((samples[i] >> 8) & 0xFF);

            if (bigEndian) {
                buf[i * 2] = hi;
                buf[i * 2 + 1] = lo;
            } else {
                // WAV PCM data is little-endian, so writeSamples passes false; 0x1234 is stored as
                // 34 12.
                buf[i * 2] = lo;
                buf[i * 2 + 1] = hi;
            }
        }
        return buf;
    }

    /**
     * Writes the 44-byte WAV header to the output stream.
     */
    @Override
    public void writeHeader() {
        try {
            writeAscii(output, "RIFF");
            writeIntLE(output, dataLength + 36);
            writeAscii(output, "WAVE");
            writeAscii(output, "fmt ");
            writeIntLE(output, 16); // Sub-chunk size, 16 for PCM
            writeShortLE(output, audioFormat); // AudioFormat, 1 for PCM
            writeShortLE(output, numChannels);// Number of channels, 1 for mono, 2 for stereo
            writeIntLE(output, sampleRate); // Sample rate
            // For 44100 Hz stereo 16-bit: 44100 * 2 * 16 / 8 = 176400.
            writeIntLE(output, sampleRate * numChannels * bitsPerSample / 8); // Byte rate, SampleRate * NumberOfChannels * BitsPerSample/8
            writeShortLE(output, (short) (numChannels * bitsPerSample / 8)); // Block align, NumberOfChannels * BitsPerSample/8
            writeShortLE(output, bitsPerSample); // Bits per sample
            writeAscii(output, "data");
            writeIntLE(output, dataLength);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "WaveHeader format=%d numChannels=%d sampleRate=%d bitsPerSample=%d numBytes=%d", audioFormat, numChannels, sampleRate, bitsPerSample, dataLength);
    }

}
