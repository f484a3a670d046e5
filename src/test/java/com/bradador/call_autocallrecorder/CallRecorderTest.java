/*
 * Drives whole calls through Robolectric. setUp resets PhonecallReceiver's static call state,
 * feeds ShadowAudioRecord a half-second sine tone, and creates RegistReceiverService so its
 * receiver is registered. Tests send phone-state and outgoing-call broadcasts through send, which
 * idles the main looper so receivers run at once, and then read ShadowApplication's queues of
 * started and stopped service intents; an intent left over from one step would be seen by the next
 * check. record runs RecordMp3WavService until the tone is used up, hangs up, waits on AsyncTask's
 * serial executor for the save, and reads the entry back from the database.
 */
package com.bradador.call_autocallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.bradador.call_autocallrecorder.database.CallDatabaseHelper;
import com.bradador.call_autocallrecorder.listener.PhonecallReceiver;
import com.bradador.call_autocallrecorder.model.CallRecord;
import com.bradador.call_autocallrecorder.service.RecordService;
import com.bradador.call_autocallrecorder.service.RegistReceiverService;
import com.tools.audio.callrecorder.RecordMp3WavService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Calls seen as the system's broadcasts, through the receiver RegistReceiverService registers, to
 * the recorder service and the file and entry it leaves. AudioRecord is fed a known sine wave.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecorderTest {

    /**
     * Two distinct numbers, so incoming and outgoing entries can be told apart.
     */
    private static final String IN = "0123456789";
    private static final String OUT = "0987654321";
    private final Application app = RuntimeEnvironment.getApplication();
    /** Half a second of a 440 Hz tone at 44.1 kHz: everything the microphone gives. */
    private final short[] tone = new short[22050];
    /**
     * Count of tone samples handed to AudioRecord so far; it advances off the test thread while
     * record polls it, hence atomic, and is reset to 0 before each recording.
     */
    private final AtomicInteger fed = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Clears any leftover call state before the first broadcast of this test is sent.
        resetReceiver();
        for (int i = 0; i < tone.length; i++) {
            // Sample i of a 440 Hz sine at 44100 Hz with amplitude 8000, well inside the short
            // range; one cycle is about 100.2 samples, so i = 25 lies near the peak, at about
            // 8000.
            tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100));
        }
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Hands out at most what is left of the tone. With 22050 samples and reads of
                // 4096, five reads give 20480 and the sixth gives the remaining 1570.
                int n = Math.min(size, tone.length - fed.get());
                // Once the tone is used up, each read returns 0 after a short sleep, so a looping
                // reader waits instead of spinning and receives no further samples.
                if (n <= 0) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException ignored) {
                    }
                    return 0;
                }
                // Copies from the current offset, then advances the offset by the samples handed
                // out.
                System.arraycopy(tone, fed.get(), buffer, offset, n);
                fed.addAndGet(n);
                return n;
            }
        });
        // Creating the service registers the runtime PhonecallReceiver that phoneReceivers counts
        // alongside the manifest one.
        Robolectric.buildService(RegistReceiverService.class).create();
        // The empty body is intended: each call pops one queued start, so the loop drains
        // everything queued so far and a test's first getNextStartedService sees only its own
        // call.
        while (shadowOf(app).getNextStartedService() != null) {
        }
    }

    @After
    public void tearDown() {
        // Removes the tone source so a later test's AudioRecord does not read from it.
        ShadowAudioRecord.clearSource();
    }

    /** The receiver keeps the call's state in statics, which outlive a test. */
    static void resetReceiver() throws Exception {
        set("lastState", 0);
        set("incomingNumber", null);
        set("incomingCall", false);
    }

    private static void set(String name, Object value) throws Exception {
        // Reflection on the private static field; the target passed to set is null because the
        // field is static, and a renamed field throws NoSuchFieldException.
        Field field = PhonecallReceiver.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** PhonecallReceivers registered for both the phone-state and the outgoing-call broadcasts. */
    static int phoneReceivers() {
        // A receiver is counted only if its filter has both actions; one registered for just one
        // of them adds 0.
        int registered = 0;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            registered += w.broadcastReceiver instanceof PhonecallReceiver
                    && w.intentFilter.hasAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    && w.intentFilter.hasAction(Intent.ACTION_NEW_OUTGOING_CALL) ? 1 : 0;
        }
        return registered;
    }

    static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling runs the queued onReceive calls before the helper returns, so any service intents
        // are already queued when the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent phoneState(String state, String number) {
        // "incoming_number" is the same key that TelephonyManager.EXTRA_INCOMING_NUMBER names in
        // CallUtilsTest.
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra("incoming_number", number);
    }

    /** Rings (incoming) or dials (outgoing), answers, and returns the service started, if any. */
    static Intent startCall(boolean incoming, String number) {
        if (incoming) {
            send(phoneState(TelephonyManager.EXTRA_STATE_RINGING, number));
        } else {
            // An outgoing call carries its number only on the new-outgoing-call broadcast, so the
            // off-hook that follows sends null.
            send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        }
        send(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, incoming ? number : null));
        // Returns the first queued start only; null means no receiver started a service.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    static Intent call(boolean incoming, String number) {
        Intent started = startCall(incoming, number);
        // Hangs up straight away; any stop this queues stays in the stopped-service queue, and
        // only the start intent is returned.
        send(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        return started;
    }

    /** A whole call through RecordMp3WavService, until idle stops it; returns its DB entry. */
    private CallRecord record(boolean incoming, String number) throws Exception {
        Intent started = startCall(incoming, number);
        // The default file type must pick the MP3/WAV service; a RecordService intent fails here,
        // before any recording.
        assertEquals(RecordMp3WavService.class.getName(), started.getComponent().getClassName());
        // Restarts the tone before the service starts reading, so the recording gets all 22050
        // samples.
        fed.set(0);
        // Robolectric does not run a started service by itself, so the intent is replayed by hand
        // through create and startCommand.
        ServiceController<RecordMp3WavService> service =
                Robolectric.buildService(RecordMp3WavService.class, started).create().startCommand(0, 1);
        // Polls every 10 ms until all 22050 samples are read or 10 seconds pass; on timeout it
        // hangs up anyway.
        for (long end = System.currentTimeMillis() + 10000; fed.get() < tone.length && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // The receiver's stop shows only as a stopped-service intent; destroy then runs the
        // service's own onDestroy.
        send(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        assertEquals(RecordMp3WavService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // Waits for the background save before the database is read.
        awaitSaves();

        CallDatabaseHelper db = CallRecorderApplication.getInstance().getDatabase();
        // Groups are loaded for every distinct stored date before the incoming and outgoing lists
        // are read; the first record of the first group is taken, so each test records at most one
        // call per direction.
        db.loadGroups(db.getDistinctCreatedAt().toArray(new String[0]));
        CallRecord entry = (incoming ? db.getIncomingGroups() : db.getOutgoingGroups()).get(0).getRecords().get(0);
        assertEquals(number, entry.getPhone());
        assertEquals(incoming ? 0 : 1, entry.getCallType());
        assertTrue(entry.getLink().startsWith(CallRecorderPrefs.getSavePath(app)));
        return entry;
    }

    /** The save task's lookup runs in the background and closes the database when done. */
    private static void awaitSaves() throws InterruptedException {
        // Queues a countdown behind the work already on AsyncTask's serial executor, which runs
        // tasks one at a time in order, so the latch opens only after earlier tasks such as the
        // save have finished.
        CountDownLatch saved = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        assertTrue(saved.await(10, TimeUnit.SECONDS));
    }

    private static boolean isMp3(byte[] b) {
        // Accepts an ID3 tag at the start or an MPEG frame sync: 0xFF followed by a byte whose top
        // three bits are set, such as 0xFF 0xFB; fewer than four bytes never counts.
        return b.length > 3 && (new String(b, 0, 3).equals("ID3") || ((b[0] & 0xFF) == 0xFF && (b[1] & 0xE0) == 0xE0));
    }

    @Test
    public void callsAreRecordedAsMp3UnderInAndOut() throws Exception {
        // Each file read is the one its own database entry links to: first an incoming call, then
        // an outgoing one.
        byte[] in = Files.readAllBytes(new File(record(true, IN).getLink()).toPath());
        assertTrue(isMp3(in));
        byte[] out = Files.readAllBytes(new File(record(false, OUT).getLink()).toPath());
        assertTrue(isMp3(out));
    }

    @Test
    public void wavFileHeaderMatchesItsData() throws Exception {
        // Setting 6 selects WAV output, as the RIFF header checks below show.
        CallRecorderPrefs.setFileExtension(app, 6);
        byte[] wav = Files.readAllBytes(new File(record(true, IN).getLink()).toPath());
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals("WAVE", new String(wav, 8, 4));
        // The RIFF size field at offset 4 counts every byte after the first eight: a file of 44 +
        // 44100 bytes must store 44136.
        assertEquals(wav.length - 8, intLE(wav, 4));
        // The data size at offset 40 covers everything after the 44-byte header: 44100 bytes for
        // 22050 16-bit samples.
        assertEquals(wav.length - 44, intLE(wav, 40));
        // The empty reads after the tone add nothing, so the data is exactly two bytes per tone
        // sample.
        assertEquals(tone.length * 2, wav.length - 44);
        for (int i = 0; i < tone.length; i++) {
            // Rebuilds each little-endian sample. The low byte is masked to unsigned while the
            // high byte keeps its sign, so bytes 0x40 0x1F give 8000.
            assertEquals(tone[i], (short) ((wav[44 + 2 * i] & 0xFF) | (wav[45 + 2 * i] << 8)));
        }
    }

    private static int intLE(byte[] b, int at) {
        // Each byte is masked before shifting so sign extension cannot spill into the higher bits.
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    @Test
    public void excludedOrSwitchedOffCallsRecordNothing() {
        // An excluded incoming number must start nothing through the whole ring, answer and
        // hang-up cycle.
        CallRecorderApplication.getInstance().getDatabase().addExcludedNumber(IN);
        assertNull(call(true, IN));
        // an off-hook alone, its number given by no broadcast, is not the last caller's
        send(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
        // With no number from any broadcast, the receiver still starts a recorder, naming the
        // number with the "Unknow_Number_" prefix rather than reusing IN.
        assertTrue(shadowOf(app).getNextStartedService().getStringExtra("number_phone").startsWith("Unknow_Number_"));
        send(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));

        // With incoming recording off, outgoing calls are still recorded until that setting is
        // turned off too.
        CallRecorderPrefs.setRecordInCall(app, false);
        assertNull(call(true, "555"));
        assertNotNull(call(false, OUT));
        CallRecorderPrefs.setRecordOutCall(app, false);
        assertNull(call(false, OUT));

        CallRecorderPrefs.setRecordInCall(app, true);
        CallRecorderPrefs.setRecordOutCall(app, true);
        // With both directions allowed again, the overall switch alone blocks both.
        CallRecorderPrefs.setAllowRecord(app, false);
        assertNull(call(true, "555"));
        assertNull(call(false, OUT));
    }

    @Test
    public void otherFileTypesUseRecordServiceAfterAnMp3Call() {
        // The default type uses the MP3 service; after setting 3, the next call starts
        // RecordService instead.
        assertEquals(RecordMp3WavService.class.getName(), call(false, OUT).getComponent().getClassName());
        CallRecorderPrefs.setFileExtension(app, 3);
        Intent started = call(true, IN);
        assertEquals(RecordService.class.getName(), started.getComponent().getClassName());
        // The extras carry the direction, true for incoming, and the number, but no commandType.
        assertTrue(started.getBooleanExtra("call_type", false));
        assertEquals(IN, started.getStringExtra("number_phone"));
        assertFalse(started.hasExtra("commandType"));
    }

    @Test
    public void bothReceiversTogetherStartOneRecorderAndStopItOnce() {
        // the manifest's receiver and the one RegistReceiverService registers
        assertEquals(2, phoneReceivers());
        // Two receivers see every broadcast, yet the answer queues one start and the hang-up one
        // stop.
        assertEquals(IN, startCall(true, IN).getStringExtra("number_phone"));
        assertNull(shadowOf(app).getNextStartedService());
        send(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        assertEquals(RecordMp3WavService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void recordServiceReleasesAnOpenRecorderAndHandsAnErrorOnToMp3() throws Exception {
        CallRecorderPrefs.setFileExtension(app, 3);
        ServiceController<RecordService> service =
                Robolectric.buildService(RecordService.class, startCall(true, IN)).create().startCommand(0, 1);
        MediaRecorder first = ReflectionHelpers.getField(service.get(), "mediaRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(first).getState());
        // A second start command while recording must release the first MediaRecorder, checked on
        // the object kept from before.
        service.startCommand(0, 2);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());

        // An error reported for the current recorder starts RecordMp3WavService with the same
        // number and direction.
        service.get().onError(ReflectionHelpers.getField(service.get(), "mediaRecorder"), MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        Intent mp3 = shadowOf(app).getNextStartedService();
        assertEquals(RecordMp3WavService.class.getName(), mp3.getComponent().getClassName());
        assertEquals(IN, mp3.getStringExtra("number_phone"));
        assertTrue(mp3.getBooleanExtra("call_type", false));
        // Lets anything queued on the serial executor finish before the test ends.
        awaitSaves();
    }
}
