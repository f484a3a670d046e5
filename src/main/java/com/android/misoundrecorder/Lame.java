package com.android.misoundrecorder;

/**
 * Thin wrapper over the native "wav" library. All native methods are static, so every instance
 * shares one encoder state.
 */
public class Lame
{

    private final static String LAME_LIB = "wav";

    /**
     * Shared by loadLibrary() and the static block so the library is loaded at most once per class
     * loader.
     */
    static boolean libLoaded;

    /**
     * The bitrate, quality, input rate and channel values reach the native encoder, with a fixed
     * scale of 1.0F; the id3 fields and mOutSamplerate are kept only in the Builder.
     */
    private Lame(Builder builder)
    {
        initEncoder(builder.mOutBitrate, builder.mQuality, builder.mInSamplerate,
                builder.mOutChannel, 1.0F, 0);
    }

    public static native int closeEncoder();

    public native static int encode(short[] buffer_l, short[] buffer_r,
            int samples, byte[] mp3buf, int mp3buf_size);

    public native static int flushEncoder(byte[] mp3buf, int mp3buf_size);

    public native static int initEncoder(int bitrate, int quality,
            int sample_rate, int channels, float scale, int unused);

    public static void loadLibrary()
    {
        if (!libLoaded)
        {
            System.loadLibrary(LAME_LIB);
            libLoaded = true;
        }
    }

    /**
     * Closes the shared static encoder, which affects every Lame instance, not just this one.
     */
    public void close()
    {
        closeEncoder();
    }

    /**
     * The whole array length is passed as the output capacity, so mp3buf must be sized for the
     * encoded frames of `samples` input samples.
     */
    public int encode(short[] buffer_l, short[] buffer_r, int samples,
            byte[] mp3buf)
    {
        return encode(buffer_l, buffer_r, samples, mp3buf, mp3buf.length);
    }

    /**
     * Call after the last encode to drain the frames the encoder still holds. The return value is
     * the number of bytes written into mp3buf.
     */
    public int flush(byte[] mp3buf)
    {
        return flushEncoder(mp3buf, mp3buf.length);
    }

    static
    {
        if (!libLoaded)
        {
            System.loadLibrary(LAME_LIB);
            libLoaded = true;
        }
    }

    public static class Builder
    {

        /**
         * Default quality when quality() is not called.
         */
        private int mQuality = 7;

        private String mId3tagTitle = null;

        private String mId3tagArtist = null;

        private String mId3tagAlbum = null;

        private String mId3tagYear = null;

        private String mId3tagComment = null;

        private final int mInSamplerate;

        private final int mOutChannel;

        private final int mOutSamplerate;

        private final int mOutBitrate;

        public Builder(int inSamplerate, int outChannel, int outSamplerate,
                int outBitrate)
        {
            mInSamplerate = inSamplerate;
            mOutChannel = outChannel;
            mOutSamplerate = outSamplerate;
            mOutBitrate = outBitrate;
        }

        public Lame create()
        {
            return new Lame(this);
        }

        public Builder id3tagAlbum(String val)
        {
            mId3tagAlbum = val;
            return this;
        }

        public Builder id3tagArtist(String val)
        {
            mId3tagArtist = val;
            return this;
        }

        public Builder id3tagComment(String val)
        {
            mId3tagComment = val;
            return this;
        }

        public Builder id3tagTitle(String val)
        {
            mId3tagTitle = val;
            return this;
        }

        public Builder id3tagYear(String val)
        {
            mId3tagYear = val;
            return this;
        }

        public Builder quality(int val)
        {
            mQuality = val;
            return this;
        }
    }
}
