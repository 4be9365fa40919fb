/*
 * Stand-in for the FFmpeg Android library, whose bundled binaries run only on phones: it hands
 * the work on to the ffmpeg command of the machine it runs on (Debian package ffmpeg).
 */
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {
    public void onSuccess() {
    }

    public void onFailure() {
    }
}
