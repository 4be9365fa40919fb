/*
 * Stand-in for the FFmpeg Android library, whose bundled binaries run only on phones: it hands
 * the work on to the ffmpeg command of the machine it runs on (Debian package ffmpeg).
 */
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
