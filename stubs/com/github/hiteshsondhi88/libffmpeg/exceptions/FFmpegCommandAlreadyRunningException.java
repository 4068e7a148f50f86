/*
 * Stand-in for the FFmpeg Android library's exception: FFmpeg.execute throws it while a command
 * still runs.
 */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {

    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
