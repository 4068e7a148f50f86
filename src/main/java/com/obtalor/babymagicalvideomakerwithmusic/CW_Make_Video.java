/*
 * Activity that composites a colour-keyed video over a chosen image with ffmpeg and then opens the
 * share screen. On creation it makes an app-named folder in external storage, loads the ffmpeg
 * binary, reads the source video length and shows a loading animation. One second later it runs
 * ProcessVideo, which builds the argument array and passes it to execFFmpegBinary. Inputs and the
 * output path come from static fields of CW_Set_image. Each ffmpeg progress line is turned into a
 * percentage of the video length for the label. On success, temp images are deleted, the output is
 * media-scanned, and the share screen opens with the output path.
 */
package com.obtalor.babymagicalvideomakerwithmusic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CW_Make_Video extends Activity {

    FFmpeg ffmpeg;
    File file, root_dir, v_dir, dir;
    String video_path, maskColor, file_path, cmd, applicationName, Output_video_path;
    File Video_Dir;
    ImageView iv;
    ProgressDialog pd;
    TextView txtPer;
    Button btn_make_video;
    Handler handler = new Handler();

    long videoLengthInSec;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cw_make_video);
        iv = findViewById(R.id.iv);
        txtPer = findViewById(R.id.tv1);

        applicationName = getResources().getString(R.string.app_name);

        // Makes only this one folder level, and only if it is absent.
        root_dir = new File(Environment.getExternalStorageDirectory(), applicationName);
        if (!root_dir.exists()) {
            root_dir.mkdir();
        }

        ffmpeg = FFmpeg.getInstance(getApplicationContext());

        loadFFMpegBinary();
        System.gc();

        video_path = CW_Utils.Video_path;

        maskColor = "00ff90";


        // Plays the loading drawable as an animation while ffmpeg runs.
        GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(iv);
        Glide.with(this).load(R.drawable.loading).into(imageViewTarget);

        getVideoLength();

        // The ffmpeg command starts one second after creation, on the thread pool executor.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new ProcessVideo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 1000);

    }

    /**
     * Reads the source video's duration in milliseconds and truncates it to whole seconds; for
     * example, 65,900 ms becomes 65. durationToProgress divides by this value.
     */
    private void getVideoLength() {
        MediaPlayer mp = MediaPlayer.create(this, Uri.parse(CW_Set_image.videoPath));
        videoLengthInSec = TimeUnit.MILLISECONDS.toSeconds(mp.getDuration());
        mp.release();
    }

    /**
     * Registers handlers that only log whether the ffmpeg binary loaded;
     * FFmpegNotSupportedException is caught and logged as well.
     */
    private void loadFFMpegBinary() {
        try {

            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onSuccess() {
                    super.onSuccess();
                    Log.e("Sucess to Load Libarary", "sdsf");
                }

                @Override
                public void onFailure() {
                    Log.e("Fail to Load Libarary", "sdsf");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            Log.e("Fail to Load Libarary", "" + e);
        }
    }

    /**
     * Runs one ffmpeg command with callbacks. Progress text drives the percentage label, success
     * cleans up and moves to the share screen, and failure shows ffmpeg's message in a toast.
     */
    void execFFmpegBinary(final String[] command) {
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
                    Log.e(" FFMPEG Failed :", s);

                }

                @Override
                public void onSuccess(String s) {
                    // Image files in <external storage>/<app name>/temp are deleted once the
                    // output exists.
                    String path = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name);
                    String temp = path + "/temp";
                    removeFrameImage(temp);
                    File f = new File(CW_Set_image.outputPath);
                    // Registers the output with the media scanner so gallery apps list it.
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{f.getAbsolutePath()}, new String[]{"mp4"}, null);
                    // Opens the share screen half a second later through the runnable below.
                    handler.postDelayed(runnable, 500);
                }

                @Override
                public void onProgress(String s) {
                    Log.e(" FFMPEG onProgress :", s);

                    // Values above 100 are not shown, so the label keeps its last value if
                    // ffmpeg's time runs past the rounded-down video length.
                    long progress = durationToProgress(s);
                    Log.e(" FFMPEG onProgress :", "" + progress);
                    if (progress <= 100) {
                        txtPer.setText(progress + "%");
                    }


                }

                @Override
                public void onStart() {
                    Log.e(" FFMPEG onStart :", "data");
                }

                @Override
                public void onFinish() {

                }
            });
        } catch (final FFmpegCommandAlreadyRunningException ex) {
            // Another command is already running: show its message and close this screen.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        }
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Clears any other pending copy before launching the share screen with the output path
            // as the filepath extra.
            handler.removeCallbacks(runnable);
            Intent it = new Intent(CW_Make_Video.this, CW_ShareActivity.class);
            it.putExtra("filepath", CW_Set_image.outputPath);
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        }
    };

    /**
     * Deletes only .jpg and .png files directly inside path; subfolders and other files stay, and
     * a missing folder or failed listing does nothing.
     */
    void removeFrameImage(String path) {
        File file = new File(path);

        if (file.exists()) {
            File temp[] = file.listFiles();
            if (temp != null) {
                for (File f : temp) {
                    if (f.getName().endsWith(".jpg") || f.getName().endsWith(".png")) {
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Builds the ffmpeg argument array off the main thread and hands it to execFFmpegBinary; it
     * returns no result.
     */
    public class ProcessVideo extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
        }

        @SuppressLint("SdCardPath")
        @Override
        protected Void doInBackground(Void... voids) {

            Calendar calendar = Calendar.getInstance();
            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
            String strDate = simpleDateFormat.format(calendar.getTime());
            // The filter scales both inputs to 720x1280. It keys maskColor out of the video with
            // similarity 0.3 and blend 0.2, and overlays the result on the image. Audio is taken
            // from the video.
            // Arguments are joined with '&' and split into the ffmpeg argument array below
            String cmd = "-i&" + CW_Set_image.fileimg.getAbsolutePath() + "&-i&" + CW_Set_image.videoPath + "&-filter_complex&[1:v]scale=720x1280,setdar=9:16,colorkey=0x" + maskColor + ":0.3:0.2[ckout];[0:v]scale=720x1280,setdar=9:16[bg];[bg][ckout]overlay[o]&-map&[o]&-map&1:a&-c:v&libx264&-preset&ultrafast&" + CW_Set_image.outputPath;

            // Each token becomes one argument, so no shell quoting is involved; the output path is
            // the last argument.
            String[] cmdStr = cmd.split("&");

            if (cmdStr.length != 0)
                execFFmpegBinary(cmdStr);
            else
                Toast.makeText(getApplicationContext(), "Command Empty", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Finds each time=HH:MM:SS.xx in an ffmpeg progress line, converts the last match to seconds
     * and returns it as a percentage of videoLengthInSec. Example: time=00:00:32.50 gives 32.5
     * seconds, and with a 65 second video 32.5 * 100 / 65 = 50. Lines without time= return the
     * previous percentage.
     */
    private int durationToProgress(String s) {
        String timeRe = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";

        Pattern timeRePattern = Pattern.compile(timeRe);
        Matcher matcher = timeRePattern.matcher(s);
        float duration = -1;
        if (!TextUtils.isEmpty(s) && s.contains("time=")) {
            String timeString;
            int progress = 0, totalSecond = (int) videoLengthInSec;
            while (matcher.find()) {
                timeString = matcher.group();
                // Keeps the text after '=' and then splits hours, minutes and seconds on ':'.
                timeString = timeString.substring(timeString.lastIndexOf('=') + 1);
                String[] split = timeString.split(":");
                duration = Float.valueOf(split[0]) * 3600 + Float.valueOf(split[1]) * 60 + Float.valueOf(split[2]);
                Log.e("time", "totalSecond:" + duration);

                progress = (int) (duration * 100 / totalSecond);

            }

            // Remembered so that later lines without a time value repeat this percentage.
            last = progress;
            return progress;
        } else {
            Log.e("time", "not contain time " + s);
            return last;
        }
    }

    /**
     * Percentage from the most recent line that contained time=; starts at 0.
     */
    int last = 0;

    /**
     * Empty override: the back button does nothing on this screen, so the user cannot leave it
     * that way while processing.
     */
    @Override
    public void onBackPressed() {
    }
}
