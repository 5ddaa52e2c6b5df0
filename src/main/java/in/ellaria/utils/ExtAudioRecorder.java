package in.ellaria.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into an uncompressed WAV file (PCM, 16 bit, mono, 44100 Hz, about
 * 86 kB a second), the format the veem upload sends with wav=1.
 * Use: getInstanse(true), reset(), setOutputFile(path), prepare(), start(), ... stop(), release().
 * prepare() writes the 44-byte RIFF header with empty sizes; start() records, appending each
 * buffer the AudioRecord reports; stop() fills in the RIFF and data sizes.
 */
public class ExtAudioRecorder {

    private static final String TAG = "ExtAudioRecorder";

    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final short CHANNELS = 1;
    private static final short BITS_PER_SAMPLE = 16;
    /** The AudioRecord reports a new buffer every this many milliseconds. */
    private static final int TIMER_INTERVAL = 120;

    /**
     * INITIALIZING: built or reset, no file yet. READY: header written, can start. RECORDING.
     * STOPPED: sizes written, file complete. ERROR: something failed, only reset/release help.
     */
    private enum State {INITIALIZING, READY, RECORDING, ERROR, STOPPED}

    private AudioRecord audioRecorder = null;
    private String filePath = null;
    private State state;
    private RandomAccessFile randomAccessWriter;
    private int bufferSize;
    private int framePeriod;
    private byte[] buffer;
    private int payloadSize;

    /**
     * Returns a new recorder. The argument asks for WAV output; every caller passes true, and WAV
     * is the only format this recorder writes.
     */
    public static ExtAudioRecorder getInstanse(Boolean wav) {
        return new ExtAudioRecorder();
    }

    private ExtAudioRecorder() {
        init();
    }

    private void init() {
        try {
            framePeriod = SAMPLE_RATE * TIMER_INTERVAL / 1000;
            bufferSize = framePeriod * 2 * BITS_PER_SAMPLE * CHANNELS / 8;
            int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
            if (bufferSize < minBufferSize) {
                bufferSize = minBufferSize;
                framePeriod = bufferSize / (2 * BITS_PER_SAMPLE * CHANNELS / 8);
            }
            audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);
            if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord initialization failed");
            }
            audioRecorder.setRecordPositionUpdateListener(updateListener);
            audioRecorder.setPositionNotificationPeriod(framePeriod);
            filePath = null;
            state = State.INITIALIZING;
        } catch (Exception e) {
            Utils.Log(TAG, "Unknown error occured while initializing recording: " + e.getMessage());
            state = State.ERROR;
        }
    }

    /**
     * Each period's samples are read from the AudioRecord and appended to the file.
     */
    private final AudioRecord.OnRecordPositionUpdateListener updateListener = new AudioRecord.OnRecordPositionUpdateListener() {
        @Override
        public void onPeriodicNotification(AudioRecord recorder) {
            if (state != State.RECORDING) {
                return;
            }
            int read = audioRecorder.read(buffer, 0, buffer.length);
            if (read > 0) {
                try {
                    randomAccessWriter.write(buffer, 0, read);
                    payloadSize += read;
                } catch (IOException e) {
                    Utils.Log(TAG, "Error occured in updateListener, recording is aborted");
                }
            }
        }

        @Override
        public void onMarkerReached(AudioRecord recorder) {
        }
    };

    public void setOutputFile(String argPath) {
        if (state == State.INITIALIZING) {
            filePath = argPath;
        }
    }

    /**
     * Opens the output file and writes the WAV header; the sizes in it are filled in by stop().
     */
    public void prepare() {
        try {
            if (state == State.INITIALIZING && filePath != null
                    && audioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                randomAccessWriter = new RandomAccessFile(filePath, "rw");
                randomAccessWriter.setLength(0);
                randomAccessWriter.writeBytes("RIFF");
                randomAccessWriter.writeInt(0); // RIFF chunk size, set in stop()
                randomAccessWriter.writeBytes("WAVE");
                randomAccessWriter.writeBytes("fmt ");
                randomAccessWriter.writeInt(Integer.reverseBytes(16)); // fmt chunk size
                randomAccessWriter.writeShort(Short.reverseBytes((short) 1)); // PCM
                randomAccessWriter.writeShort(Short.reverseBytes(CHANNELS));
                randomAccessWriter.writeInt(Integer.reverseBytes(SAMPLE_RATE));
                randomAccessWriter.writeInt(Integer.reverseBytes(SAMPLE_RATE * BITS_PER_SAMPLE * CHANNELS / 8)); // byte rate
                randomAccessWriter.writeShort(Short.reverseBytes((short) (CHANNELS * BITS_PER_SAMPLE / 8))); // block align
                randomAccessWriter.writeShort(Short.reverseBytes(BITS_PER_SAMPLE));
                randomAccessWriter.writeBytes("data");
                randomAccessWriter.writeInt(0); // data chunk size, set in stop()

                buffer = new byte[framePeriod * BITS_PER_SAMPLE / 8 * CHANNELS];
                payloadSize = 0;
                state = State.READY;
            } else {
                Utils.Log(TAG, "prepare() method called on illegal state");
                state = State.ERROR;
            }
        } catch (Exception e) {
            Utils.Log(TAG, "Unknown error occured in prepare(): " + e.getMessage());
            state = State.ERROR;
            closeWriter();
        }
    }

    /**
     * Closes the output file if it is open.
     */
    private void closeWriter() {
        if (randomAccessWriter != null) {
            try {
                randomAccessWriter.close();
            } catch (IOException e) {
                Utils.Log(TAG, "I/O exception occured while closing output file");
            }
            randomAccessWriter = null;
        }
    }

    public void start() {
        if (state == State.READY) {
            payloadSize = 0;
            state = State.RECORDING;
            audioRecorder.startRecording();
            // The first read starts the periodic notifications.
            int read = audioRecorder.read(buffer, 0, buffer.length);
            if (read > 0) {
                try {
                    randomAccessWriter.write(buffer, 0, read);
                    payloadSize += read;
                } catch (IOException e) {
                    Utils.Log(TAG, "Error occured while writing the first buffer");
                }
            }
        } else {
            Utils.Log(TAG, "start() called on illegal state");
            state = State.ERROR;
        }
    }

    /**
     * Stops recording and completes the WAV header with the sizes of what was recorded.
     */
    public void stop() {
        if (state == State.RECORDING) {
            audioRecorder.stop();
            try {
                randomAccessWriter.seek(4);
                randomAccessWriter.writeInt(Integer.reverseBytes(36 + payloadSize));
                randomAccessWriter.seek(40);
                randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));
                randomAccessWriter.close();
                randomAccessWriter = null;
            } catch (IOException e) {
                Utils.Log(TAG, "I/O exception occured while closing output file");
                state = State.ERROR;
                closeWriter();
                return;
            }
            state = State.STOPPED;
        } else {
            Utils.Log(TAG, "stop() called on illegal state");
            state = State.ERROR;
        }
    }

    /**
     * Frees the microphone. A recording still running is stopped first (its file completed); a
     * file that was prepared but never recorded into is deleted.
     */
    public void release() {
        if (state == State.RECORDING) {
            stop();
        } else if (state == State.READY) {
            closeWriter();
            new java.io.File(filePath).delete();
        }
        if (audioRecorder != null) {
            audioRecorder.release();
            audioRecorder = null;
        }
    }

    /**
     * Back to the state right after construction: whatever was open is closed and a fresh
     * AudioRecord is made.
     */
    public void reset() {
        if (state != State.ERROR) {
            release();
        } else if (audioRecorder != null) {
            audioRecorder.release();
            audioRecorder = null;
        }
        filePath = null;
        init();
    }
}
