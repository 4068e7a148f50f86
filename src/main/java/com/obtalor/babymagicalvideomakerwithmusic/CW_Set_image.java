/*
 * Composes a masked photo over a theme background and hands the result on to the video step.
 * onCreate reads the music path, theme position and a loading flag from the intent, then loads the
 * mask asset and background at that position. It scales both the shared CW_Utils.bitmap and the
 * mask to the screen with bitmapResize and gives them to the touch-movable mask view. Tapping the
 * make-video button renders the container layout into a bitmap, writes it as a PNG, builds a
 * timestamped output path and starts CW_Make_Video. The paths are left in public static fields
 * (videoPath, outputPath, fileimg) instead of intent extras.
 */
package com.obtalor.babymagicalvideomakerwithmusic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.obtalor.babymagicalvideomakerwithmusic.multitouch.CW_MultiTouchListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CW_Set_image extends AppCompatActivity {


    String[] maskList = null;
    InputStream is = null;
    Bitmap mask = null, fittedMask = null;
    CW_Mask_ImageView img_edit;
    ImageView make_video, bg_img;
    RelativeLayout ivrel;
    /**
     * videoPath is filled from the "musicpath" extra; outputPath is set only when the make-video
     * button succeeds.
     */
    public static String videoPath, outputPath;
    DisplayMetrics metrics;
    Bitmap relbitmap = null;
    /**
     * Points at the PNG written by the latest saveImage call and is replaced on each save.
     */
    public static File fileimg;
    File appFolder, Videos;
    int position;
    int width, height, width1, height1;
    /**
     * True loads the theme thumb path with Picasso; false loads it from the app assets with Glide.
     */
    public static Boolean flagofline1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cw_set_image);
        img_edit = findViewById(R.id.img_edit);
        bg_img = findViewById(R.id.bg_img);
        make_video = findViewById(R.id.makevideo);
        ivrel = findViewById(R.id.ivrel);
        videoPath = null;
        metrics = getResources().getDisplayMetrics();
        height = metrics.heightPixels;
        width = metrics.widthPixels;
        // The starting intent must carry extras. A missing position falls back to 0 and a missing
        // flag to false.
        videoPath = getIntent().getExtras().getString("musicpath");
        position = getIntent().getExtras().getInt("position");
        flagofline1 = getIntent().getExtras().getBoolean("flagbool");
        // mkdir creates only the last level, which is enough because the external storage root
        // already exists.
        appFolder = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name));
        if (!appFolder.exists()) {
            appFolder.mkdir();
        }


        // The background is given the full screen size in pixels, the same box bitmapResize fits
        // images into.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                width, height);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bg_img.setLayoutParams(lp);


        img_edit.setOnTouchListener(new CW_MultiTouchListener());
        img_edit.setImageBitmap(CW_Utils.bitmap);

        try {
            // If listing fails, maskList stays null and the indexing below cannot succeed.
            maskList = getAssets().list("mask");
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // position indexes both the mask asset list and CW_ThemeActivity.selectedItemThumb, so
        // the two lists must line up entry for entry.
        try {
            is = getAssets().open("mask/" + maskList[position]);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        String s = CW_ThemeActivity.selectedItemThumb.get(position).getStrpath();

        if (flagofline1)
            Picasso.get().load(s).into(bg_img);

        else
            Glide.with(getApplicationContext())
                    .load(Uri.parse("file:///android_asset/" + s))
                    .into(bg_img);
        mask = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }


        // Mask and photo are fitted to the same screen box, so they end up the same size only when
        // their aspect ratios match.
        fittedMask = bitmapResize(mask);
        if (CW_Utils.bitmap != null) {
            // Replaces the shared bitmap with the scaled copy, so later readers of CW_Utils.bitmap
            // see the screen-fitted version.
            CW_Utils.bitmap = bitmapResize(CW_Utils.bitmap);

            img_edit.setImages(CW_Utils.bitmap, fittedMask);
            img_edit.setTransformation(true);
        }

        make_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Captures the background, photo and mask exactly as the user arranged them.
                relbitmap = getBitmapFromView(ivrel);

                // Stops before creating folders or leaving the screen if the PNG could not be
                // written.
                if (!saveImage(relbitmap)) {
                    Toast.makeText(getApplicationContext(), "Image not saved", Toast.LENGTH_LONG).show();
                    return;
                }
                Videos = new File(appFolder, getResources().getString(R.string.video));
                if (!Videos.exists()) {
                    Videos.mkdir();
                }
                // The millisecond timestamp gives each tap a distinct file name.
                outputPath = Videos.getAbsolutePath()
                        + "/Video_"
                        + System.currentTimeMillis() + ".mp4";

                Intent intent = new Intent(CW_Set_image.this, CW_Make_Video.class);
                startActivity(intent);
                finish();

            }
        });
        // Sizes are scaled from a 1080x1920 reference; on a 720x1280 screen the button becomes
        // 300x80.
        RelativeLayout.LayoutParams img_playlp = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 450 / 1080, getResources().getDisplayMetrics().heightPixels * 120 / 1920);
        img_playlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        make_video.setLayoutParams(img_playlp);
    }


    /**
     * Writes the bitmap as a PNG named by timestamp under <storage>/<app_name>/temp and records it
     * in fileimg. It returns compress's result, or false on any exception. The quality value has
     * no effect for PNG, which is lossless.
     */
    private boolean saveImage(Bitmap finalBitmap) {
        String root = Environment.getExternalStorageDirectory().getPath()
                + "/" + getResources().getString(R.string.app_name);
        File myDir = new File(root + "/temp");
        // Creates both folder levels if needed. The result is ignored, so a failure only shows up
        // when the stream is opened.
        myDir.mkdirs();

        String fname = "Image-" + System.currentTimeMillis() + ".png";
        fileimg = new File(myDir, fname);
        if (fileimg.exists())
            fileimg.delete();
        // try-with-resources closes the stream even when compress throws.
        try (FileOutputStream out = new FileOutputStream(fileimg)) {
            boolean saved = finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            return saved;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Scales the bitmap to fit the screen while keeping its aspect ratio
    public Bitmap bitmapResize(Bitmap b) {

        // These locals shadow the fields of the same names, so the fields are left untouched.
        int width = this.width;
        int height = this.height;
        int width1 = b.getWidth();
        int height1 = b.getHeight();
        // Landscape example: a 2000x1000 image on a 1080x1920 screen gives newHeight 540, so the
        // result is 1080x540. On a 1920x1080 screen, a 1000x800 image gives newHeight 1536 > 1080,
        // so the width becomes 1920*1080/1536 = 1350 and the result is 1350x1080.
        if (width1 >= height1) {
            int newHeight = height1 * width / width1;
            if (newHeight > height) {
                width = width * height / newHeight;
            } else {
                height = newHeight;
            }

        } else {
            // Portrait example: a 1000x2000 image on a 1080x1920 screen gives newWidth 960, which
            // fits, so the result is 960x1920.
            int newWidth = width1 * height / height1;
            if (newWidth > width) {
                height = height * width / newWidth;
            } else {
                width = newWidth;
            }
        }
        return Bitmap.createScaledBitmap(b, width, height, true);
    }


    /**
     * The bitmap takes the view's laid-out size, so this only works after layout; a zero width or
     * height makes createBitmap throw.
     */
    public Bitmap getBitmapFromView(View v) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The background, or white when there is none, is painted first so that transparent areas
        // of the view do not come out transparent in the saved PNG.
        Drawable bg = v.getBackground();
        if (bg != null) {
            bg.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        v.draw(canvas);
        return bitmap;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}
