/*
 * Encodes half a second of a 440 Hz sine tone (22050 mono samples at 44.1 kHz, amplitude 8000)
 * through Lame in one encode call and one flush. It then checks that the output starts with an
 * MPEG audio frame header.
 */
package com.bradador.call_autocallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.misoundrecorder.Lame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

/**
 * Lame (the native "wav" library) turns PCM into an MP3 stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Mp3EncodeTest {

    @Test
    public void toneEncodesToMp3Frames() {
        short[] pcm = new short[22050];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100));
        }
        Lame lame = new Lame.Builder(44100, 1, 44100, 32).create();
        // 7200 + 1.25 × 22050 = 34762.5, cast down to 34762 bytes. The buffer is reused for the
        // flush, which is fine because the encoded bytes are copied into the stream first.
        byte[] buf = new byte[(int) (7200 + 1.25 * pcm.length)];
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        mp3.write(buf, 0, lame.encode(pcm, pcm, pcm.length, buf));
        mp3.write(buf, 0, lame.flush(buf));
        lame.close();

        byte[] bytes = mp3.toByteArray();
        assertTrue(bytes.length > 0);
        // With the next mask, these check that the first 11 bits are all set, the frame sync of an
        // MPEG audio header.
        assertEquals(0xFF, bytes[0] & 0xFF);
        assertEquals(0xE0, bytes[1] & 0xE0);
        // the Builder's 32 kbps at 44.1 kHz, mono
        assertEquals(0x10, bytes[2] & 0xFC);
        // The top two bits of the fourth byte are the channel mode, and both being set means mono.
        assertEquals(0xC0, bytes[3] & 0xC0);
    }
}
