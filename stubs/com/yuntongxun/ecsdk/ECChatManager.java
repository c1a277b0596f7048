// Stand-in for the Yuntongxun IM SDK's ECChatManager: sending messages through the stub cloud (files, images and voice
// are uploaded first), fetching a message's file, and voice recording. There is no microphone here: a recording is a
// silent AMR file as long as the time between start and stop (at most 60 s), with amplitude 0 reported meanwhile.
package com.yuntongxun.ecsdk;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ECChatManager {

    public interface OnSendMessageListener {
        void onSendMessageComplete(ECError error, ECMessage message);

        void onProgress(String fileName, int totalSize, int bytesWritten);
    }

    public interface OnDownloadMessageListener {
        void onDownloadMessageComplete(ECError error, ECMessage message);

        void onProgress(String fileName, int totalSize, int downloaded);
    }

    public interface OnRecordTimeoutListener {
        void onRecordingTimeOut(long duration);

        void onRecordingAmplitude(double amplitude);
    }

    public interface OnStopVoiceRecordingListener {
        void onRecordingComplete();
    }

    private interface Progress {
        void onProgress(String fileName, int total, int done);
    }

    private static final long MAX_RECORDING_MS = 60000;
    private static final int AMPLITUDE_INTERVAL_MS = 200;
    /** An AMR frame lasts 20 ms; the NO_DATA frame (type 15) is one header byte and decodes to silence. */
    private static final int AMR_FRAME_MS = 20;
    private static final byte AMR_NO_DATA_FRAME = 0x7C;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ECMessage recording;
    private long recordingStart;
    private OnRecordTimeoutListener recordingListener;

    private final Runnable amplitude = new Runnable() {
        @Override
        public void run() {
            recordingListener.onRecordingAmplitude(0);
            handler.postDelayed(this, AMPLITUDE_INTERVAL_MS);
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(amplitude);
            recordingListener.onRecordingTimeOut(MAX_RECORDING_MS);
        }
    };

    ECChatManager() {
    }

    /**
     * Sends the message as the logged-in account to its recipient (an account, or a group id starting with "g", whose
     * other members get it). On success the message takes the cloud's id and time, direction SEND and, for a file,
     * the file's URL in the cloud.
     */
    public void sendMessage(final ECMessage message, final OnSendMessageListener listener) {
        final JsonObject signed = ECDevice.signed();
        if (signed.get("session").isJsonNull()) {
            ECDevice.runOnMain(() -> listener.onSendMessageComplete(
                    new ECError(ECDevice.ERROR_NETWORK, "not logged in"), message));
            return;
        }
        message.setForm(ECDevice.account());
        final JsonObject request = message.toJson();
        for (String local : Arrays.asList("id", "msgId", "msgTime", "direction", "sessionId")) {
            request.remove(local);
        }
        request.add("session", signed.get("session"));
        ECDevice.WORKER.execute(() -> {
            ECError error;
            JsonObject response = null;
            String remoteUrl = null;
            try {
                if (message.getBody() instanceof ECFileMessageBody) {
                    remoteUrl = upload((ECFileMessageBody) message.getBody(), request.getAsJsonObject("body"), listener);
                }
                response = ECDevice.post("send", request);
                error = ECDevice.result(response);
            } catch (IOException e) {
                error = new ECError(ECDevice.ERROR_NETWORK, String.valueOf(e));
            }
            final ECError outcome = error;
            final JsonObject answer = response;
            final String url = remoteUrl;
            ECDevice.runOnMain(() -> {
                if (outcome.errorCode == 200) {
                    if (url != null) {
                        ((ECFileMessageBody) message.getBody()).setRemoteUrl(url);
                    }
                    message.msgId = answer.get("msgId").getAsString();
                    message.setMsgTime(answer.get("msgTime").getAsLong());
                    message.setDirection(ECMessage.Direction.SEND);
                }
                listener.onSendMessageComplete(outcome, message);
            });
        });
    }

    /** Uploads the body's local file (and an image's local thumbnail) and puts their URLs in the body sent. */
    private String upload(ECFileMessageBody body, JsonObject sent, OnSendMessageListener listener) throws IOException {
        String remoteUrl = body.getRemoteUrl();
        String localUrl = body.getLocalUrl();
        if (localUrl != null && new File(localUrl).isFile()) {
            File file = new File(localUrl);
            remoteUrl = upload(file, body.getFileName() == null ? file.getName() : body.getFileName(), listener::onProgress);
        } else if (remoteUrl == null) {
            throw new IOException("no file to send: " + localUrl);
        }
        sent.remove("localUrl");
        sent.addProperty("remoteUrl", remoteUrl);
        if (body instanceof ECImageMessageBody) {
            String thumbnail = ((ECImageMessageBody) body).getThumbnailFileUrl();
            if (thumbnail != null && new File(thumbnail).isFile()) {
                File file = new File(thumbnail);
                sent.addProperty("thumbnailFileUrl", upload(file, file.getName(), null));
            }
        }
        return remoteUrl;
    }

    private String upload(File file, String name, Progress progress) throws IOException {
        HttpURLConnection connection = ECDevice.open("upload?name=" + URLEncoder.encode(name, "UTF-8"));
        connection.setFixedLengthStreamingMode(file.length());
        copy(new FileInputStream(file), connection.getOutputStream(), file.length(), name, progress);
        JsonObject response = ECDevice.answer(connection);
        ECError error = ECDevice.result(response);
        if (error.errorCode != 200) {
            throw new IOException("upload of " + name + " refused: " + error.errorCode + " " + error.errorMsg);
        }
        return response.get("url").getAsString();
    }

    /** Fetches the body's remote URL into the local path the body names. */
    public void downloadMediaMessage(final ECMessage message, final OnDownloadMessageListener listener) {
        final ECFileMessageBody body = (ECFileMessageBody) message.getBody();
        ECDevice.WORKER.execute(() -> {
            ECError error = new ECError(200, "");
            try {
                if (body.getRemoteUrl() == null || body.getLocalUrl() == null) {
                    throw new IOException("the message names no remote or no local file");
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(body.getRemoteUrl()).openConnection();
                if (connection.getResponseCode() != 200) {
                    throw new IOException(body.getRemoteUrl() + " answered HTTP " + connection.getResponseCode());
                }
                File file = new File(body.getLocalUrl());
                file.getAbsoluteFile().getParentFile().mkdirs();
                copy(connection.getInputStream(), new FileOutputStream(file), connection.getContentLengthLong(),
                        file.getName(), listener::onProgress);
            } catch (IOException e) {
                error = new ECError(ECDevice.ERROR_NETWORK, String.valueOf(e));
            }
            final ECError outcome = error;
            ECDevice.runOnMain(() -> listener.onDownloadMessageComplete(outcome, message));
        });
    }

    /** Copies and closes both streams, reporting progress (if asked) on the main thread. */
    private static void copy(InputStream in, OutputStream out, long total, final String name, final Progress progress)
            throws IOException {
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                if (progress != null) {
                    final int all = (int) Math.max(total, done);
                    final int sofar = (int) done;
                    ECDevice.runOnMain(() -> progress.onProgress(name, all, sofar));
                }
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /** Starts recording into the file the message's voice body names; the listener hears the amplitude and a timeout. */
    public void startVoiceRecording(ECMessage message, OnRecordTimeoutListener listener) {
        handler.removeCallbacks(amplitude);
        handler.removeCallbacks(timeout);
        recording = message;
        recordingStart = System.currentTimeMillis();
        recordingListener = listener;
        if (listener != null) {
            handler.post(amplitude);
            handler.postDelayed(timeout, MAX_RECORDING_MS);
        }
    }

    /** Ends the recording and writes its file; the listener (if any) hears when the file is complete. */
    public void stopVoiceRecording(final OnStopVoiceRecordingListener listener) {
        if (recording == null) {
            return;
        }
        handler.removeCallbacks(amplitude);
        handler.removeCallbacks(timeout);
        ECVoiceMessageBody body = (ECVoiceMessageBody) recording.getBody();
        long duration = Math.min(System.currentTimeMillis() - recordingStart, MAX_RECORDING_MS);
        recording = null;
        recordingListener = null;
        try {
            File file = new File(body.getLocalUrl());
            writeSilentAmr(file, duration);
            body.setLength(file.length());
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (listener != null) {
            handler.post(listener::onRecordingComplete);
        }
    }

    private static void writeSilentAmr(File file, long durationMs) throws IOException {
        byte[] magic = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);
        // Unlike a real recording, the file's size follows only the elapsed time. A 3 s recording
        // gives 3000 / 20 = 150 silent frames after the 6-byte header, 156 bytes in all. A stop
        // under 20 ms still gives one frame.
        byte[] amr = new byte[magic.length + (int) Math.max(1, durationMs / AMR_FRAME_MS)];
        System.arraycopy(magic, 0, amr, 0, magic.length);
        Arrays.fill(amr, magic.length, amr.length, AMR_NO_DATA_FRAME);
        file.getAbsoluteFile().getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(amr);
        } finally {
            out.close();
        }
    }
}
