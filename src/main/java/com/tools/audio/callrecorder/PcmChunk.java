/*
 * Pairs a public array of 16-bit samples with an integer count.
 */
package com.tools.audio.callrecorder;

public class PcmChunk{

    public short[] samples;
    public int count;
}
