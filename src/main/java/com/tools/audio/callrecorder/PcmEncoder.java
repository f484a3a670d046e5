package com.tools.audio.callrecorder;

/**
 * Writes 16-bit PCM to a file. Order of use: startEncoding, then release (writes any header), then
 * writeSamples for each chunk, then finish.
 */
public interface PcmEncoder {

    void startEncoding(short audioFormat, short numChannels, int sampleRate, short bitsPerSample, int dataLength, int bufferSize, String filePath);

    void release();

    void writeSamples(short[] samples, int count);

    void finish();
}
