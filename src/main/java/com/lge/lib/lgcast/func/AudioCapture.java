package com.lge.lib.lgcast.func;

import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Message;

import com.lge.lib.lgcast.common.CaptureLog;
import com.lge.lib.lgcast.common.ThreadRunner;
import com.lge.lib.lgcast.common.WorkerThread;
import com.lge.lib.lgcast.iface.CaptureErrorListener;
import com.lge.lib.lgcast.iface.MediaData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records playback audio from a MediaProjection, encodes it on a worker thread and delivers
 * MediaData frames to the caller's handler.
 */
public class AudioCapture{

    public final static int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    public final static int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_STEREO;
    public final static int READ_BUFFER_SIZE = 1024; // number of samples per read
    /**
     * 128 * 1024 = 131072 bits per second.
     */
    public final static int ENCODER_BITRATE = 128 * 1024;

    private AtomicBoolean capturing = new AtomicBoolean(false);
    private AudioRecord audioRecord;
    private AudioEncoder encoder;
    private Handler handler;
    private WorkerThread encodeThread;
    private CaptureErrorListener errorListener;

    /**
     * Runs on the thread started by startCapture until capturing is cleared. The priority call
     * affects that thread only. A negative read ends the loop and is reported once to the error
     * listener; a zero-length read just loops again.
     */
    private void captureLoop(){
        CaptureLog.debug("executeAudioCapture start");

        // Call before entering the read loop.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        // Create buffers to store sampled audio data.
        short[] audioSamples = new short[READ_BUFFER_SIZE];

        int sizeRead = 0;
        // Read from a local, since stopCapture may null the field while the loop runs; a released
        // recorder's read returns an error instead.
        AudioRecord record = this.audioRecord;
        // Loops, until the capture is stopped.
        while (capturing.get()) {
            // sizeRead counts shorts, not bytes. With stereo, 1024 shorts are 512 interleaved
            // left/right frames.
            sizeRead = record.read(audioSamples, 0, audioSamples.length);
            if(sizeRead <= -1) break;

            encodeSamples(audioSamples, sizeRead);
        }

        if(sizeRead <= -1){
            CaptureLog.error("AudioRecord read error");

            if(this.errorListener != null) {
                this.errorListener.onError();
            }
        }

        CaptureLog.debug("executeAudioCapture end");
    }

    private void encodeSamples(short[] audioSamples, int sizeRead) {
        // Two bytes per 16-bit sample, so 1024 samples give 2048 bytes. A fresh array is needed
        // for each read because the posted task uses it later, while audioSamples is overwritten.
        byte[] buff = new byte[sizeRead * 2];

        // Copy samples in native byte order
        ByteBuffer.wrap(buff).order(ByteOrder.nativeOrder()).asShortBuffer().put(audioSamples, 0, sizeRead);

        // Encode and send asynchronously on the encoding thread. Read into a local once, since
        // stopCapture may null the field meanwhile.
        WorkerThread thread = this.encodeThread;
        if(thread != null) {
            // encoder is checked inside the task because stopCapture may clear it before queued
            // tasks run; the lock keeps stopCapture from releasing it during an encode.
            thread.post(()->{
                AudioEncoder.EncodedFrame enc = null;
                synchronized (this) {
                    if(encoder != null) {
                        enc = encoder.encode(buff);
                    }
                }

                if(enc != null) sendMediaData(enc.timestamp, enc.data);
            });
        }
    }

    private void sendMediaData(long timestampUs, byte[] data) {
        // Wrap encoded data in MediaData and pass it to the callback handler.
        Message msg = Message.obtain();
        msg.obj = new MediaData(timestampUs, data);
        if(handler != null) handler.sendMessage(msg);
    }

    public void setErrorListener(CaptureErrorListener listener){
        this.errorListener = listener;
    }

    // Steps
    // 1. check params.
    // 2. Prepare audio encoder by calling AudioEncoder.create()
    // 3. Prepare audio recorder by creating AudioRecord instance of the android library
    // 4. Save the handler to call encoded audio data back to callback
    @SuppressLint({"NewApi", "MissingPermission"})
    public void startCapture(int samplingRate, int numChannels, MediaProjection mediaProjection, Handler handler){
        // Failures are not thrown to the caller; they are logged and reported through the error
        // listener.
        try{
            CaptureLog.debug("startCapture");

            // 1. check params.
            if(mediaProjection == null || handler == null) {
                throw new Exception("Invalid arguments");
            }

            if(capturing.get()) {
                // A running capture is torn down first, and this waits up to five seconds.
                stopCapture();
            }

            // 2. Prepare audio encoder by calling AudioEncoder.create()
            encoder = AudioEncoder.create(ENCODER_BITRATE, samplingRate, numChannels);
            if(encoder == null){
                throw new Exception("Invalid audio encoder");
            }

            // 3. Prepare audio recorder by creating AudioRecord instance of the android library
            AudioPlaybackCaptureConfiguration.Builder capConfigBuilder = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection).addMatchingUsage(AudioAttributes.USAGE_MEDIA);

            // 3-0. getting audio samples
            AudioFormat.Builder audioFormatBuilder = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(numChannels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO).setSampleRate(samplingRate);

            // 3-1. recorder instance
            audioRecord = new AudioRecord.Builder().setBufferSizeInBytes(READ_BUFFER_SIZE * 2).setAudioPlaybackCaptureConfig(capConfigBuilder.build()).setAudioFormat(audioFormatBuilder.build()).build();

            // The recorder buffer holds one read: 1024 samples × 2 bytes = 2048. capturing must be
            // true before the loop thread starts, or the loop would exit at once.
            audioRecord.startRecording();
            capturing.set(true);

            // 4. Save the handler to call encoded audio data back to callback
            this.handler = handler;

            // 3-2. Create the encoding thread and run the capture loop on a new thread.
            encodeThread = WorkerThread.create("Audio Encoding Handler");
            // Started last so the loop sees encodeThread and handler already set.
            ThreadRunner.start(()->{
                this.captureLoop();
            });

        }catch (Exception e){
            CaptureLog.logException(e);

            if(this.errorListener != null) {
                this.errorListener.onError();
            }
        }
    }

    public void stopCapture(){
        // Teardown runs on a separate thread and the caller waits at most 5000 ms. After a timeout
        // this returns while teardown continues.
        Thread th = ThreadRunner.start(()->{
            try{
                CaptureLog.debug("stopCapture");
                if(!capturing.get()) {
                    throw new Exception("not started");
                }
                // Cleared first so the capture loop stops reading before the recorder is released.
                capturing.set(false);

                if(audioRecord != null) audioRecord.stop();
                CaptureLog.debug("audio close 1 ok");

                if(audioRecord != null) audioRecord.release();
                audioRecord = null;
                CaptureLog.debug("audio close 2 ok");

                synchronized (this) {
                    if(encoder != null) encoder.release();
                    encoder = null;
                }
                CaptureLog.debug("audio close 3 ok");

                // stop() discards encode tasks still queued.
                if(encodeThread != null) encodeThread.stop();
                encodeThread = null;
                CaptureLog.debug("audio close 4 ok");

            }catch (Exception e){
                CaptureLog.logException(e);
            }
        });

        try{
            th.join(5000);
            CaptureLog.error("audio close completed");
        }catch(Exception ex){
            CaptureLog.logException(ex);
        }
    }
}
