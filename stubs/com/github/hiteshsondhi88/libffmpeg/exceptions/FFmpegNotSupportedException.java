/*
 * Stand-in for the FFmpeg Android library's exception that FFmpeg.loadBinary declares.
 */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
}
