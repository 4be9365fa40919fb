/*
 * Stand-in for the FFmpeg Android library, whose bundled binaries run only on phones: it hands
 * the work on to the ffmpeg command of the machine it runs on (Debian package ffmpeg).
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs ffmpeg off the main thread and reports to the handlers on the main thread.
 */
public class FFmpeg {
    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean running;

    private FFmpeg() {
    }

    /**
     * The context is ignored, and one instance serves the whole JVM, so its running flag carries
     * over from one test to the next.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Reports onFailure when no ffmpeg can run here, else onSuccess.
     */
    public void loadBinary(final LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Never throws FFmpegNotSupportedException, unlike the library, which throws on an
                // unsupported CPU. It installs no binary either; it only checks that the host's
                // `ffmpeg -version` exits with 0.
                final boolean ok = runProcess(Arrays.asList("ffmpeg", "-version"), null) == 0;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            handler.onSuccess();
                        } else {
                            handler.onFailure();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs ffmpeg with exactly these arguments and no input: onStart, onProgress for each output
     * line, onSuccess or onFailure by the exit code with the whole output, then onFinish.
     */
    public synchronized void execute(String[] cmd, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        running = true;
        final List<String> command = new ArrayList<String>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(cmd));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder output = new StringBuilder();
                final int exitCode = runProcess(command, new LineListener() {
                    @Override
                    public void onLine(final String line) {
                        output.append(line).append('\n');
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(line);
                            }
                        });
                    }
                });
                running = false;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (exitCode == 0) {
                            handler.onSuccess(output.toString());
                        } else {
                            handler.onFailure(output.toString());
                        }
                        handler.onFinish();
                    }
                });
            }
        }).start();
    }

    private interface LineListener {
        void onLine(String line);
    }

    /**
     * Returns the exit code, or -1 when the process can't be started.
     */
    private int runProcess(List<String> command, LineListener listener) {
        try {
            Process process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectInput(new File("/dev/null"))
                    .start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (listener != null) {
                    listener.onLine(line);
                }
            }
            return process.waitFor();
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
