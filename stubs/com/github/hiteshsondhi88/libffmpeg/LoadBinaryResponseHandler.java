/*
 * Stand-in for the FFmpeg Android library's LoadBinaryResponseHandler: the callbacks that the
 * stand-in FFmpeg.loadBinary answers with.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {

    public void onSuccess() {
    }

    public void onFailure() {
    }
}
