/*
 * Tests for the share screen, using a file under PhotoVideoMaker/Videos whose path is passed in
 * the "filepath" extra. Playback is driven by calling the VideoView listeners captured by
 * Robolectric, with the length taken from media info registered in player. Icons are compared by a
 * sampled pixel, and the two play buttons must always agree. Further tests cover sharing through
 * the file provider, the delete dialog, what the back button does on three screens, and the static
 * time and file-name helpers.
 */
package com.obtalor.babymagicalvideomakerwithmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/** The share screen plays, shares and deletes the made video. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    File video;
    CW_ShareActivity share;

    @Before
    public void setUp() throws Exception {
        File videos = new File(Environment.getExternalStorageDirectory(), "PhotoVideoMaker/Videos");
        // The folder may not exist yet in a fresh Robolectric storage directory.
        videos.mkdirs();
        video = new File(videos, "Video_1.mp4");
        FileOutputStream out = new FileOutputStream(video);
        // The file only has to exist at the expected path; playback length comes from the
        // registered media info, not from these bytes.
        out.write(new byte[]{0, 0, 0, 24});
        out.close();
        share = Robolectric.buildActivity(CW_ShareActivity.class,
                new Intent().putExtra("filepath", video.getPath())).setup().get();
    }

    MediaPlayer player(int ms) {
        // The media info is keyed to the same data source the activity uses, so the created player
        // reports ms as its duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(video.getPath())), new ShadowMediaPlayer.MediaInfo(ms, 0));
        return MediaPlayer.create(RuntimeEnvironment.getApplication(), Uri.parse(video.getPath()));
    }

    static int colour(ImageView view) {
        // Drawables cannot be compared by identity after decoding, so one pixel stands in for
        // which icon is showing.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1);
    }

    static int colour(int drawable) {
        return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable).getPixel(1, 1);
    }

    void assertIcons(boolean playing) {
        assertEquals(playing, share.videoView_share.isPlaying());
        assertEquals(colour(playing ? R.drawable.pause_share : R.drawable.paly_share), colour(share.ivBtnPreview_share));
        // Both the preview button and play_pause1 must switch together, between pause icons while
        // playing and play icons otherwise.
        assertEquals(colour(playing ? R.drawable.pause_bet : R.drawable.pay_bet), colour(share.play_pause1));
    }

    @Test
    public void videoPlaysPausesSeeksAndLoops() {
        ShadowVideoView view = shadowOf(share.videoView_share);
        assertEquals(video.getPath(), view.getVideoPath());
        MediaPlayer mp = player(125000);
        // Preparing is expected to start playback and set the seek bar's maximum to the duration;
        // 125000 ms reads as 02:05.
        view.getOnPreparedListener().onPrepared(mp);
        assertIcons(true);
        assertEquals(125000, share.seekVideo_share.getMax());
        assertEquals("02:05", share.tvSeekRight.getText().toString());

        // Each of the two buttons toggles playback from whichever state the other left.
        share.ivBtnPreview_share.performClick();
        assertIcons(false);
        share.play_pause1.performClick();
        assertIcons(true);
        share.play_pause1.performClick();
        assertIcons(false);
        share.ivBtnPreview_share.performClick();
        assertIcons(true);

        SeekBar.OnSeekBarChangeListener seek = shadowOf(share.seekVideo_share).getOnSeekBarChangeListener();
        // A change made by the user seeks the video to 30000 ms and shows 00:30.
        seek.onProgressChanged(share.seekVideo_share, 30000, true);
        assertEquals(30000, share.videoView_share.getCurrentPosition());
        assertEquals("00:30", share.tvSeekLeft.getText().toString());
        // A change not made by the user must neither seek nor update the label.
        seek.onProgressChanged(share.seekVideo_share, 60000, false);
        assertEquals(30000, share.videoView_share.getCurrentPosition());
        assertEquals("00:30", share.tvSeekLeft.getText().toString());

        share.ivBtnPreview_share.performClick();
        // On completion the video is expected to restart from 0 and play again, even though it was
        // paused first.
        view.getOnCompletionListener().onCompletion(mp);
        assertIcons(true);
        assertEquals(0, share.seekVideo_share.getProgress());
        assertEquals("00:00", share.tvSeekLeft.getText().toString());

        // Returning true from the error listener marks the error as handled.
        assertTrue(view.getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertEquals("Video Player Supporting issue.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsVideoThroughFileProvider() {
        share.share_ll_share.performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The URI must be a content URI from the app's own provider, not a raw file path.
        assertEquals("com.obtalor.babymagicalvideomakerwithmusic.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/PhotoVideoMaker/Videos/Video_1.mp4"));

        video.delete();
        share.share_ll_share.performClick();
        // Once the file is gone, sharing shows a toast and starts nothing.
        assertEquals("File Does Not Exist!!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(share).getNextStartedActivity());
    }

    @Test
    public void deleteAsksThenRemovesTheVideoAndGoesBackToStart() {
        share.delete_ll_share.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(share.getString(R.string.delete_msg), ((TextView) dialog.findViewById(R.id.maintext)).getText().toString());
        // Choosing No only closes the dialog; the video stays and the screen stays open.
        dialog.findViewById(R.id.img_btn_no).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(video.exists());
        assertFalse(share.isFinishing());

        share.delete_ll_share.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.img_btn_yes).performClick();
        assertFalse(video.exists());
        // The deletion is announced to the media scanner with the file's URI, so galleries drop
        // the entry.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(video), scan.getData());
        Intent start = shadowOf(share).getNextStartedActivity();
        assertEquals(CW_View_ImageActivity.class.getName(), start.getComponent().getClassName());
        // The start screen is reopened with NEW_TASK and CLEAR_TOP, so the screens above it are
        // removed.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, start.getFlags());
        assertTrue(share.isFinishing());
    }

    @Test
    public void backFinishesShareAndFitScreensButNotTheMaker() {
        share.back_ll_share.performClick();
        assertTrue(share.isFinishing());

        Robolectric.setupContentProvider(PicassoProvider.class);
        // The fit screen is built from a real theme click, so it gets the extras it expects.
        CW_Set_image screen = Robolectric.buildActivity(CW_Set_image.class, MakeVideoTest.themeClicked(0)).setup().get();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        // The maker reads the static videoPath and needs a registered length, so both are set
        // before it is built.
        CW_Set_image.videoPath = video.getPath();
        player(2000);
        CW_Make_Video maker = Robolectric.buildActivity(CW_Make_Video.class).setup().get();
        // Back is ignored while the maker runs.
        maker.onBackPressed();
        assertFalse(maker.isFinishing());
    }

    @Test
    public void helpersFormatTimeAndNameFiles() {
        assertEquals("02:05", CW_ShareActivity.formatTimeUnit(125000));
        // 3723000 ms is 62 minutes and 3 seconds, and the minutes are not wrapped into hours.
        assertEquals("62:03", CW_ShareActivity.formatTimeUnit(3723000));
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(root + "/Made", CW_ShareActivity.getFolderPath("Made"));
        // getFolderPath also creates the folder, not just the path string.
        assertTrue(new File(root, "Made").isDirectory());
        assertNull(CW_ShareActivity.getFolderPath(null));
        // File names are expected to be timestamps of six dash-separated numeric fields.
        String date = "\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d";
        assertTrue(CW_ShareActivity.getDateFileName().matches(date));
        assertTrue(CW_ShareActivity.getFullFileName("Made", "mp4").matches(root + "/Made/" + date + "\\.mp4"));
    }
}
