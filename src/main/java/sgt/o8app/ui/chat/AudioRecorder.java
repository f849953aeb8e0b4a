/*
 * Records microphone audio to a file on a private handler thread, driven by callers in four steps:
 * prepare(file) queues creation of a MediaRecorder, start() queues its start, stopRecording() asks
 * for the end, and release() tears everything down. Setup, start, the final stop, countdown
 * polling and amplitude polling all run as tasks on that one looper, so they run in the order they
 * were posted. stopRecording runs on the caller's thread and meets those tasks on the instance
 * lock. The state field moves from 0 (idle) to 1 (prepared) to 2 (recording) and back to 0, and
 * startTime is nonzero only while recording.
 */
package sgt.o8app.ui.chat;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import app.util.Logger;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {
    private MediaRecorder recorder = null;
    private File targetFile = null;
    private File outputFile = null;
    private long startTime = 0;
    private long stopTime = 0;
    private Handler handler = null;
    private Looper looper = null;
    /**
     * Seconds left at which onCountdown starts to fire. Type 1 gives 10, types 2 and 3 give 30,
     * and any other type leaves 0, so no countdown is ever reported for it.
     */
    private int countdownSeconds;
    private AudioRecorderListener listener = null;
    private final Context context;

    /**
     * Recording limit in milliseconds. With the -1 default, or any value under 1000, startTask
     * never posts the countdown, so the recording never stops on its own.
     */
    private long maxDurationMs = -1;

    // 0: Idle 閒置, 1: Prepared 準備好錄音, 2: Recording 錄音中
    private volatile int state = 0;

    public interface AudioRecorderListener {
        /**
         * 錄音結束，回傳錄製長度
         *
         * @param duration 錄製長度
         */
        void onRecordFinished(long duration);

        // 取消錄音
        void onCancel();

        // 倒數
        void onCountdown(int countdown);

        // 音量
        void onAmplitude(int amplitude);
    }

    public AudioRecorder(Context context, int chatBoxType) {
        this.context = context;
        switch (chatBoxType) {
            default:
                break;
            case 1:
                countdownSeconds = 10;
                break;
            case 2:
                countdownSeconds = 30;
                break;
            case 3:
                countdownSeconds = 30;
                break;
        }
        // Every queued task runs on this daemon thread. release() quits its looper and drops the
        // handler.
        HandlerThread thread = new HandlerThread("audio_recorder");
        thread.setDaemon(true);
        thread.start();
        this.looper = thread.getLooper();
        this.handler = new Handler(this.looper);
    }

    public void setMaxDuration(long quota) {
        maxDurationMs = quota;
    }

    // 停止錄音機，釋放資源
    public void release() {
        synchronized (this) {
            state = 0;
            startTime = 0;
            stopTime = 0;
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            if (this.handler != null) {
                this.handler.removeCallbacksAndMessages(null);
                this.handler = null;
            }
            if (this.looper != null) {
                this.looper.quit();
                this.looper = null;
            }
        }
    }

    private Runnable prepareTask = new Runnable() {
        @Override
        public void run() {
            // This check runs before the lock is taken. A second prepare while prepared or
            // recording returns here and leaves the current recorder alone.
            if (state != 0) {
                return;
            }
            synchronized (AudioRecorder.this) {
                state = 1;
                // outputFile is copied from targetFile on the recorder thread, so the path in use
                // is fixed when this task runs, not when prepare(file) was called.
                outputFile = targetFile;
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setOutputFile(outputFile.getAbsolutePath());
                Logger.debug("AudioRecorder", "file path: " + outputFile.getAbsolutePath());
                try {
                    recorder.prepare();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    // On failure the recorder is released and state goes back to 0, so a queued
                    // startTask finds state != 1 and does nothing.
                    releaseRecorder();
                } catch (IOException e) {
                    e.printStackTrace();
                    releaseRecorder();
                }
            }
        }
    };

    /** Releases a recorder that will not record, and goes back to idle. Called under the lock. */
    private void releaseRecorder() {
        recorder.release();
        recorder = null;
        state = 0;
    }

    public void prepare(File file) {
        targetFile = file;
        this.handler.post(prepareTask);
    }

    private Runnable startTask = new Runnable() {
        @Override
        public void run() {
            synchronized (AudioRecorder.this) {
                // Only a prepared recorder is started. start() with no earlier prepare, or after a
                // failed one, does nothing.
                if (state == 1) {
                    try {
                        recorder.start();
                    } catch (RuntimeException e) {
                        // The microphone is busy: nothing is recording, and the finger's release
                        // reports a cancel.
                        e.printStackTrace();
                        releaseRecorder();
                        return;
                    }
                    startTime = System.currentTimeMillis();
                    state = 2;
                    // Countdown polling needs a limit of at least one second. Amplitude polling
                    // always runs while recording.
                    if (maxDurationMs >= 1000) {
                        handler.post(countdownTask);
                    }
                    handler.post(amplitudeTask);
                }
            }
        }
    };

    public void start() {
        this.handler.post(startTask);
    }

    private Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            synchronized (AudioRecorder.this) {
                if (state == 0 || startTime <= 0) {
                    return;
                }
                recorder.stop();
                recorder.release();
                // stopTime was taken in stopRecording, so the reported length leaves out the delay
                // before this task ran. For example, holding for 2500 ms reports 2500, while 400
                // ms (already sent as a cancel) or exactly 1000 ms reports nothing.
                if (stopTime - startTime > 1000) {
                    if (listener != null) {
                         listener.onRecordFinished(stopTime - startTime);
                    }
                }
                state = 0;
                startTime = 0;
                stopTime = 0;
            }
        }
    };

    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Removing pending copies first keeps a single countdown loop alive.
            handler.removeCallbacks(countdownTask);
            long duration = 0;
            if (startTime == 0) {
                return;
            }
            duration = System.currentTimeMillis() - startTime;
            if (listener != null) {
                // Rounds the remaining time up to whole seconds. With a 60000 ms limit and 51200
                // ms elapsed, (8800 / 1000) + 1 = 9, which is reported when countdownSeconds is
                // 10.
                int countdown = (int)((maxDurationMs - duration) / 1000) + 1;
                if (countdown < countdownSeconds && countdown > 0) {
                    listener.onCountdown(countdown);
                }
            }
            // Recording may run 300 ms past the limit before stopRecording is triggered. Until
            // then the check repeats every 500 ms.
            if (duration > maxDurationMs + 300) {
                stopRecording();
            } else {
                handler.postDelayed(countdownTask, 500);
            }
        }
    };

    private Runnable amplitudeTask = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(amplitudeTask);
            synchronized (AudioRecorder.this) {
                // 必須在錄音中才往下執行，否則會有 runtime error
                if (state != 0) {
                    if (listener != null) {
                        // Callbacks fired from these tasks run on the recorder thread, not the UI
                        // thread. getMaxAmplitude is sampled every 150 ms.
                        listener.onAmplitude(recorder.getMaxAmplitude());
                    }
                    handler.postDelayed(amplitudeTask, 150);
                }
            }
        }
    };

    // stopRecording 並不是真正停止 MediaRecorder，而是告訴它可以停止錄音了
    public void stopRecording() {
        handler.removeCallbacks(countdownTask);
        synchronized (this) {
            // Recording has not begun yet. Pending prepare and start tasks are dropped, a prepared
            // recorder is released, and the listener gets onCancel.
            if (state == 0 || startTime <= 0) {
                handler.removeCallbacks(prepareTask);
                handler.removeCallbacks(startTask);
                if (state == 1 && recorder != null) {
                    releaseRecorder();
                }
                if (listener != null) {
                    listener.onCancel();
                }
                return;
            }
            stopTime = System.currentTimeMillis();
            final long duration = stopTime - startTime;
            // A take under one second counts as a cancel: onCancel fires now, and stopTask waits
            // until the take reaches one second. For example, a 400 ms hold stops after 600 ms
            // more. Longer takes get a further 500 ms before stopping.
            if (duration < 1000) {
                handler.postDelayed(stopTask, 1000 - duration);
                if (listener != null) {
                    listener.onCancel();
                }
            } else {
                handler.postDelayed(stopTask, 500);
            }
        }
    }

    public int getCountdownSeconds() {
        return countdownSeconds;
    }

    public boolean isRecording() {
        // True while prepared as well as while recording.
        return state != 0;
    }

    public void setListener(AudioRecorderListener listener) {
        this.listener = listener;
    }
}
