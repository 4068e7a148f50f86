/*
 * Start screen that asks the system for any image through ACTION_GET_CONTENT. When a pick
 * succeeds, the result handler decodes the picture into the shared CW_Utils.bitmap, shows it, and
 * opens the theme grid. Later screens read the photo from that static field, not from an intent.
 */
package com.obtalor.babymagicalvideomakerwithmusic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * The start screen: picks a photo from the gallery, shows it, then opens the theme grid.
 */
public class CW_View_ImageActivity extends Activity {

    /**
     * This request code lets onActivityResult recognise answers to its own pick request.
     */
    static final int PICK_IMAGE = 1;
    ImageView img_photo;
    Button btn_select;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cw_view_image);
        img_photo = findViewById(R.id.img_photo);
        btn_select = findViewById(R.id.btn_select);
        btn_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the shown photo and CW_Utils.bitmap as they were.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try (InputStream is = getContentResolver().openInputStream(data.getData())) {
                // BitmapFactory returns null when the stream is not a decodable image, so
                // CW_Utils.bitmap can end up null here.
                CW_Utils.bitmap = BitmapFactory.decodeStream(is);
            } catch (IOException e) {
                e.printStackTrace();
                // If the picture cannot be read, nothing is shown and the theme grid is not
                // opened.
                return;
            }
            img_photo.setImageBitmap(CW_Utils.bitmap);
            startActivity(new Intent(CW_View_ImageActivity.this, CW_ThemeActivity.class));
        }
    }
}
