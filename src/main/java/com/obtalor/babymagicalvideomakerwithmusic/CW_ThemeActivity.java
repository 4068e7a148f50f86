/*
 * Lists the theme pictures and the theme videos from the app's assets and shows the pictures in a
 * grid. It also rebuilds the shared static selectedItemThumb list with one entry per picture.
 * Tapping a cell copies the video at the same position into the app's files folder and records
 * that file in CW_Utils.Video_path. It then starts CW_Set_image with the file path, the position
 * and the entry's flag. Picture N and video N are paired only by their index in the two listings,
 * so both folders must hold matching counts in matching order.
 */
package com.obtalor.babymagicalvideomakerwithmusic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Grid of the themes in the assets. Tapping one copies its video to a file and opens
 * CW_Set_image for it.
 */
public class CW_ThemeActivity extends Activity {

    // Entry N belongs to the Nth theme; the frame, mask and video asset lists line up with it.
    public static ArrayList<CW_Model_online> selectedItemThumb = new ArrayList<>();
    GridView grid_theme;
    /**
     * Starting both lists empty means that if listing the assets fails, the grid is simply empty
     * rather than hitting a null array.
     */
    String[] frameList = new String[0], videoList = new String[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cw_theme);
        grid_theme = findViewById(R.id.grid_theme);
        try {
            frameList = getAssets().list(CW_Utils.assets_frame);
            videoList = getAssets().list("video");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The list is static and outlives this screen, so without clearing it every visit would
        // append a second copy of the entries.
        selectedItemThumb.clear();
        for (String name : frameList) {
            selectedItemThumb.add(new CW_Model_online(CW_Utils.assets_frame + "/" + name, false));
        }
        // The adapter gets bare file names, while selectedItemThumb holds the "frame/"-prefixed
        // paths.
        grid_theme.setAdapter(new CW_ImageAdapter(this, Arrays.asList(frameList)));
        grid_theme.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The copy keeps the asset's name in getFilesDir(), so picking the same theme
                // again overwrites the earlier copy.
                File file = new File(getFilesDir(), videoList[position]);
                try (InputStream in = getAssets().open("video/" + videoList[position]);
                     FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    // The stream is copied in 8 KB chunks until read reports no more bytes.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed copy starts nothing and leaves Video_path unchanged.
                    return;
                }
                CW_Utils.Video_path = file.getAbsolutePath();
                Intent intent = new Intent(CW_ThemeActivity.this, CW_Set_image.class);
                // The extra is named "musicpath" but carries the copied video's path.
                intent.putExtra("musicpath", CW_Utils.Video_path);
                intent.putExtra("position", position);
                intent.putExtra("flagbool", selectedItemThumb.get(position).getflag());
                startActivity(intent);
            }
        });
    }
}
