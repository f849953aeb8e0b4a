package sgt.o8app.ui.chat;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Hold-to-talk voice recording for the chat screens (type 1) and the game (types 2 and 3): an
 * AudioRecorder writing a 3GP file in the cache folder, shown by an AudioRecorderView over the
 * given layout (volume while recording, the cancel hint, "too short"). The listener hears on the
 * main thread.
 */
public class VoiceRecorder {
    public interface VoiceRecordListener {
        void onRecordStart();

        /** A recording is ready in getRecordedFile(); timeout when the length limit ended it. */
        void onRecordFinished(boolean timeout);

        /** Nothing to send: too short, cancelled, or the recorder could not start. */
        void onRecordCancelled();
    }

    private final Context context;
    private final AudioRecorder recorder;
    private final AudioRecorderView view;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Runnable resetView = new Runnable() {
        @Override
        public void run() {
            view.reset();
        }
    };
    private VoiceRecordListener listener = null;
    private File file = null;
    private boolean cancelPending = false;
    private boolean stoppedByUser = false;

    public VoiceRecorder(Context context, RelativeLayout layout, double scale, int type) {
        this.context = context;
        recorder = new AudioRecorder(context, type);
        view = new AudioRecorderView(context, layout, AudioRecorderView.Style.RECORDING, scale, type);
        recorder.setListener(new AudioRecorder.AudioRecorderListener() {
            @Override
            public void onRecordFinished(long duration) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.reset();
                        if (cancelPending) {
                            discard();
                        } else if (listener != null) {
                            listener.onRecordFinished(!stoppedByUser);
                        }
                    }
                });
            }

            @Override
            public void onCancel() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelPending) {
                            view.setStyle(AudioRecorderView.Style.ERR_TIMESHORT);
                        }
                        uiHandler.postDelayed(resetView, 1000);
                        discard();
                    }
                });
            }

            @Override
            public void onCountdown(final int countdown) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setCountdown(countdown);
                    }
                });
            }

            @Override
            public void onAmplitude(final int amplitude) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // MediaRecorder's amplitude runs to 32767: ten volume levels
                        view.setVolumeLevel(amplitude * 10 / 32768);
                    }
                });
            }
        });
    }

    public void setListener(VoiceRecordListener listener) {
        this.listener = listener;
    }

    public void startRecording() throws IOException {
        file = File.createTempFile("voice_", ".3gp", context.getCacheDir());
        cancelPending = false;
        stoppedByUser = false;
        uiHandler.removeCallbacks(resetView);
        view.reset();
        view.show();
        recorder.prepare(file);
        recorder.start();
        if (listener != null) {
            listener.onRecordStart();
        }
    }

    /** The finger is up: the recording ends (and is dropped when the cancel hint shows). */
    public void stopRecording() {
        stoppedByUser = true;
        recorder.stopRecording();
    }

    /** The recording (running or finished) is dropped. */
    public void cancelRecording() {
        cancelPending = true;
        stoppedByUser = true;
        if (recorder.isRecording()) {
            recorder.stopRecording();
        } else {
            view.reset();
            discard();
        }
    }

    /** The finger slid away: letting go now drops the recording. */
    public void markCancelPending() {
        cancelPending = true;
        view.setStyle(AudioRecorderView.Style.CANCEL);
    }

    public void clearCancelPending() {
        cancelPending = false;
        view.setStyle(AudioRecorderView.Style.RECORDING);
    }

    /** The finished recording, or null when there is none. */
    public File getRecordedFile() {
        return file;
    }

    /** A recording's length as its metadata gives it: milliseconds as text, or null when missing. */
    public static String readDuration(File recording) throws IOException {
        try (FileInputStream in = new FileInputStream(recording.getAbsolutePath())) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(in.getFD());
                return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } finally {
                retriever.release();
            }
        }
    }

    public void release() {
        recorder.release();
        view.reset();
    }

    private void discard() {
        if (file != null) {
            file.delete();
            file = null;
        }
        if (listener != null) {
            listener.onRecordCancelled();
        }
    }
}
