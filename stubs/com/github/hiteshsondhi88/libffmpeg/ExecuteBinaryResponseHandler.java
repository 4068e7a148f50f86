/*
 * Stand-in for the FFmpeg Android library's ExecuteBinaryResponseHandler: the callbacks that the
 * stand-in FFmpeg.execute reports a run with, on the main thread.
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
