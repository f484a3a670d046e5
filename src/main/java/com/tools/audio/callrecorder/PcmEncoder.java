package com.tools.audio.callrecorder;

/**
 * Writes 16-bit PCM to a file. Order of use: startEncoding, then writeHeader, then
 * writeSamples for each chunk, then finish.
 */
public interface PcmEncoder {

    void startEncoding(short audioFormat, short numChannels, int sampleRate, short bitsPerSample, int dataLength, int bufferSize, String filePath);

    void writeHeader();

    void writeSamples(short[] samples, int count);

    void finish();
}
