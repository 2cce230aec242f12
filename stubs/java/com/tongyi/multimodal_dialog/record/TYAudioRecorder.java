// Stand-in for the Tongyi multimodal dialog SDK's com.tongyi.multimodal_dialog.record.TYAudioRecorder:
// records 16 kHz mono 16-bit PCM from the microphone (the audio source the caller names) on a thread
// of its own from construction until release, and hands each 100 ms chunk to the callback while not
// paused. The reads keep the microphone's pace (a host whose microphone answers at once, as
// Robolectric's does with silence or with the audio a test hands it, is paced to real time).
package com.tongyi.multimodal_dialog.record;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;

public class TYAudioRecorder {
    public enum RecordState {
    }

    private static final int SAMPLE_RATE = 16000;
    private static final int CHUNK_BYTES = SAMPLE_RATE * 2 / 10;

    private final IRecorderCallback callback;
    private final AudioRecord audioRecord;
    private volatile boolean paused;
    private volatile boolean released;

    public TYAudioRecorder(String path, Context context, IRecorderCallback callback, int option) {
        this.callback = callback;
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(option, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, CHUNK_BYTES * 2));
        Thread thread = new Thread(this::record, "TYAudioRecorder");
        thread.setDaemon(true);
        thread.start();
    }

    private void record() {
        audioRecord.startRecording();
        callback.onRecorderStart();
        byte[] buffer = new byte[CHUNK_BYTES];
        boolean firstPack = true;
        while (!released) {
            long start = System.nanoTime();
            int read = audioRecord.read(buffer, 0, buffer.length);
            long readMillis = (System.nanoTime() - start) / 1_000_000L;
            if (readMillis < 100) sleep(100 - readMillis);
            if (read > 0 && !paused && !released) {
                callback.onRecorderData(buffer, read, firstPack);
                firstPack = false;
            }
        }
        audioRecord.stop();
        audioRecord.release();
        callback.onRecorderStop();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void release() {
        released = true;
    }
}
