/*
 * Robolectric tests that walk the app's flow end to end. They pick a photo, choose a theme, fit
 * the photo under the mask, drag and pinch it, save the composed frame, and run the real video
 * build and its progress parsing. Shared helpers build each stage from the one before it.
 * themeClicked feeds fitScreen, which feeds makeVideo. touch and pointerDown synthesise finger
 * events, and waitFor pumps the main looper while background work runs in real time. Because
 * CW_Utils and CW_Set_image keep state in static fields, each test seeds those fields itself and
 * setUp resets the photo.
 */
package com.obtalor.babymagicalvideomakerwithmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/** From the picked photo to the made mp4, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MakeVideoTest {

    @Before
    public void setUp() {
        // Registers Picasso's provider so that Picasso has an application context when the screens
        // load images through it.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The photo is a static field and would otherwise carry over from one test into the next.
        CW_Utils.bitmap = null;
    }

    /**
     * Writes the bitmap as a PNG temp file, so it can be handed to the screens as a file URI.
     */
    static File png(Bitmap bitmap) throws Exception {
        File file = File.createTempFile("photo", ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /**
     * A 200x300 solid red photo lets the tests check both the scaled size and the colour at any
     * point that the photo covers.
     */
    static Bitmap photo() {
        Bitmap photo = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        return photo;
    }

    /** Runs the main looper, with real time for the background threads, until done is true. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // The deadline is a minute of wall-clock time; once it passes, the assertion fails the
        // test instead of letting it spin forever.
        long end = System.currentTimeMillis() + 60000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The real sleep gives background threads time to run, and idleFor then advances the
            // main looper's clock by 100 ms so posted callbacks fire.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static Intent themeClicked(int position) {
        // A fresh theme grid is built on each call, which also rebuilds the static
        // selectedItemThumb list.
        CW_ThemeActivity themes = Robolectric.buildActivity(CW_ThemeActivity.class).setup().get();
        GridView grid = themes.findViewById(R.id.grid_theme);
        // The position doubles as the item id, and the intent that the click launched is returned
        // for the next screen.
        grid.performItemClick(null, position, position);
        return shadowOf(themes).getNextStartedActivity();
    }

    static CW_Set_image fitScreen(int position) {
        // The photo must be set before CW_Set_image is created, because that screen reads it from
        // the static field.
        CW_Utils.bitmap = photo();
        return Robolectric.buildActivity(CW_Set_image.class, themeClicked(position)).setup().get();
    }

    static void touch(View view, int action, float... xy) {
        // The coordinates come as x,y pairs, so pairs 0 and 1 become the pointers with ids 0 and
        // 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Going through dispatchTouchEvent delivers the event to whatever touch listener the view
        // has, as a real finger would.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static int pointerDown() {
        // Encodes pointer index 1 into the action, so the event reads as a second finger landing
        // while the first stays down.
        return MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    @Test
    public void pickedPhotoIsShownAndOpensThemes() throws Exception {
        CW_View_ImageActivity start = Robolectric.buildActivity(CW_View_ImageActivity.class).setup().get();
        start.findViewById(R.id.btn_select).performClick();
        Intent pick = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A cancelled result must leave the photo unset and open nothing.
        shadowOf(start).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(CW_Utils.bitmap);
        assertNull(shadowOf(start).getNextStartedActivity());

        // The OK result points at a real PNG file, so the screen's content-resolver read decodes
        // the 200x300 red photo.
        shadowOf(start).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(photo()))));
        assertEquals(200, CW_Utils.bitmap.getWidth());
        assertEquals(Color.RED, CW_Utils.bitmap.getPixel(100, 150));
        ImageView shown = start.findViewById(R.id.img_photo);
        // The ImageView must show the very bitmap stored in CW_Utils, not a copy.
        assertSame(CW_Utils.bitmap, ((BitmapDrawable) shown.getDrawable()).getBitmap());
        assertEquals(CW_ThemeActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void themeGridShowsEachFrame() throws Exception {
        CW_ThemeActivity themes = Robolectric.buildActivity(CW_ThemeActivity.class).setup().get();
        GridView grid = themes.findViewById(R.id.grid_theme);
        assertEquals(2, grid.getNumColumns());
        assertEquals(2, grid.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            String name = (String) grid.getAdapter().getItem(i);
            assertEquals("frame/" + name, CW_ThemeActivity.selectedItemThumb.get(i).getStrpath());
            assertFalse(CW_ThemeActivity.selectedItemThumb.get(i).getflag());
            final ImageView cell = (ImageView) grid.getAdapter().getView(i, null, grid);
            // Cells load their pictures asynchronously, so the test waits before checking the
            // 360-pixel intrinsic width.
            waitFor(() -> cell.getDrawable() != null);
            assertEquals(360, cell.getDrawable().getIntrinsicWidth());
        }
    }

    @Test
    public void choosingThemeCopiesItsVideoAndOpensFitScreen() throws Exception {
        // Position 1 is expected to pair with the asset video/2.mp4, whose bytes must match the
        // copied file exactly.
        Intent intent = themeClicked(1);
        assertEquals(CW_Set_image.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("position", -1));
        assertFalse(intent.getBooleanExtra("flagbool", true));
        String path = intent.getStringExtra("musicpath");
        assertEquals(CW_Utils.Video_path, path);
        byte[] asset = RuntimeEnvironment.getApplication().getAssets().open("video/2.mp4").readAllBytes();
        assertArrayEquals(asset, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void photoIsFittedUnderMaskThenDraggedAndZoomed() throws Exception {
        final CW_Set_image screen = fitScreen(1);
        // Robolectric's screen is 320x470: the 360x640 mask fits as 264x470, the photo as 313x470.
        assertEquals(313, CW_Utils.bitmap.getWidth());
        // img_edit is the masked result, so it takes the mask's fitted size, not the photo's.
        Bitmap masked = screen.img_edit.getBitmap();
        assertEquals(264, masked.getWidth());
        assertEquals(470, masked.getHeight());
        assertEquals(Color.RED, masked.getPixel(132, 235));
        // A corner pixel has zero alpha, showing that the mask cuts the photo away there.
        assertEquals(0, Color.alpha(masked.getPixel(5, 5)));
        assertEquals(320, screen.bg_img.getLayoutParams().width);
        waitFor(() -> screen.bg_img.getDrawable() != null);

        touch(screen.img_edit, MotionEvent.ACTION_DOWN, 100, 100);
        // A 150-pixel drag to the right is expected to move the photo's left corner from 0 to 150.
        touch(screen.img_edit, MotionEvent.ACTION_MOVE, 250, 100);
        touch(screen.img_edit, MotionEvent.ACTION_UP, 250, 100);
        // After the drag, the photo's left edge sits at x = 150, so the point at x = 100 lies
        // outside it and comes out transparent.
        assertEquals(0, Color.alpha(screen.img_edit.getBitmap().getPixel(100, 235)));
        assertEquals(150f, screen.img_edit.cornerPoints[0], 0.01f);

        touch(screen.img_edit, MotionEvent.ACTION_DOWN, 100, 200);
        touch(screen.img_edit, pointerDown(), 100, 200, 100, 300);
        // Moving the second finger from y = 300 to y = 350 widens the gap from 100 to 150, so the
        // expected scale is 150 / 100 = 1.5.
        touch(screen.img_edit, MotionEvent.ACTION_MOVE, 100, 200, 100, 350);
        assertEquals(1.5f, scale(screen.img_edit), 0.01f);
    }

    static float scale(CW_Mask_ImageView view) {
        // The scale is read back as the drawn width between the corner points over the photo's own
        // width.
        return (view.cornerPoints[2] - view.cornerPoints[0]) / view.sourceBitmap.getWidth();
    }

    @Test
    public void zoomIsClampedBetweenFifthAndTwoAndHalf() {
        CW_Set_image screen = fitScreen(0);
        touch(screen.img_edit, MotionEvent.ACTION_DOWN, 100, 200);
        touch(screen.img_edit, pointerDown(), 100, 200, 100, 300);
        // The expected values follow the gap between fingers over the gap at touch-down, which was
        // 100. A gap of 500 gives 5, held at 2.5.
        touch(screen.img_edit, MotionEvent.ACTION_MOVE, 100, 200, 100, 600);
        assertEquals(2.5f, scale(screen.img_edit), 0.01f);
        touch(screen.img_edit, MotionEvent.ACTION_MOVE, 100, 200, 100, 230);
        // A gap of 30 gives 0.3, which lies inside the range. That shows the scale is measured
        // from the touch-down gap and not chained from the clamped 2.5.
        assertEquals(0.3f, scale(screen.img_edit), 0.01f);
        touch(screen.img_edit, MotionEvent.ACTION_MOVE, 100, 200, 100, 210);
        // A gap of 10 gives 0.1, which is raised to the lower bound of 0.2.
        assertEquals(0.2f, scale(screen.img_edit), 0.01f);
    }

    @Test
    public void backgroundComesThroughPicassoWhenFlagged() throws Exception {
        File frame = png(photo());
        // The flag is forced on and entry 0 is swapped for a file URI before CW_Set_image reads
        // them in onCreate.
        Intent intent = themeClicked(0).putExtra("flagbool", true);
        CW_ThemeActivity.selectedItemThumb.set(0, new CW_Model_online(Uri.fromFile(frame).toString(), true));
        final CW_Set_image screen = Robolectric.buildActivity(CW_Set_image.class, intent).setup().get();
        waitFor(() -> screen.bg_img.getDrawable() != null);
        // A drawable 200 pixels wide shows that the background came from that 200x300 file, not
        // from the theme asset.
        assertEquals(200, screen.bg_img.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void withoutPhotoOneFingerMovesAndTwoScaleTheView() {
        Intent intent = themeClicked(0);
        // The photo is cleared after the click, so the screen opens without one.
        CW_Utils.bitmap = null;
        CW_Set_image screen = Robolectric.buildActivity(CW_Set_image.class, intent).setup().get();
        View view = screen.img_edit;
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 40, 30);
        // A move from (10,10) to (40,30) is expected to translate the view by (30,20).
        assertEquals(30f, view.getTranslationX(), 0.01f);
        assertEquals(20f, view.getTranslationY(), 0.01f);
        touch(view, pointerDown(), 40, 30, 40, 130);
        touch(view, MotionEvent.ACTION_MOVE, 40, 30, 40, 230);
        // A finger gap that grows from 100 to 200 is expected to double the view's scale on both
        // axes.
        assertEquals(2f, view.getScaleX(), 0.01f);
        assertEquals(2f, view.getScaleY(), 0.01f);
    }

    @Test
    public void makeVideoSavesComposedFrameAndOpensMaker() {
        CW_Set_image screen = fitScreen(0);
        screen.make_video.performClick();
        String root = android.os.Environment.getExternalStorageDirectory() + "/PhotoVideoMaker";
        assertEquals(root + "/temp", CW_Set_image.fileimg.getParent());
        assertTrue(CW_Set_image.fileimg.getName().matches("Image-\\d+\\.png"));
        Bitmap frame = BitmapFactory.decodeFile(CW_Set_image.fileimg.getPath());
        // The saved frame has the width of the ivrel layout, so it is a snapshot of that
        // container.
        assertEquals(screen.ivrel.getWidth(), frame.getWidth());
        // The frame's centre is red, so the fitted photo appears in the saved image.
        assertEquals(Color.RED, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
        assertTrue(CW_Set_image.outputPath.matches(root + "/Videos/Video_\\d+\\.mp4"));
        assertEquals(CW_Make_Video.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unsavedFrameKeepsTheFitScreenOpen() throws Exception {
        CW_Set_image screen = fitScreen(0);
        // A plain file is created where the temp folder should go, so the frame cannot be written.
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "PhotoVideoMaker/temp").createNewFile());
        screen.make_video.performClick();
        assertEquals("Image not saved", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    static CW_Make_Video makeVideo(int position) {
        CW_Set_image screen = fitScreen(position);
        screen.make_video.performClick();
        // The started intent is drained so the next test reads start with an empty queue; the
        // maker itself is built without that intent.
        shadowOf(screen).getNextStartedActivity();
        // Robolectric's player shadow knows no length for a source until one is registered, so the
        // theme video is given 2000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(CW_Set_image.videoPath)), new ShadowMediaPlayer.MediaInfo(2000, 0));
        return Robolectric.buildActivity(CW_Make_Video.class).setup().get();
    }

    @Test
    public void ffmpegLaysKeyedVideoOverFrameAndOpensShare() throws Exception {
        final CW_Make_Video maker = makeVideo(0);
        File frame = CW_Set_image.fileimg;
        // The build runs off the main thread, so the test waits until the share screen has been
        // started.
        waitFor(() -> shadowOf(maker).peekNextStartedActivity() != null);
        Intent share = shadowOf(maker).getNextStartedActivity();
        assertEquals(CW_ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(CW_Set_image.outputPath, share.getStringExtra("filepath"));
        // The temporary frame image is expected to be removed once the video is made.
        assertFalse(frame.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(CW_Set_image.outputPath));
        assertTrue(maker.txtPer.getText().toString().matches("([1-9]\\d?|100)%"));

        // This runs the host's ffprobe on the output, so the test needs that tool on the PATH.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,duration",
                "-of", "csv=p=0", CW_Set_image.outputPath).start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(probe.getInputStream()));
        // The first stream must be video lasting about 2 seconds, the length of the theme video,
        // and the second must be audio.
        assertTrue(lines.readLine().matches("video,(2\\.0|1\\.9)\\d*"));
        assertTrue(lines.readLine().startsWith("audio,"));
    }

    @Test
    public void failingCommandShowsFfmpegMessage() throws Exception {
        final CW_Make_Video maker = makeVideo(1);
        // Deleting the saved frame as the maker starts leaves the command without one of its
        // inputs.
        CW_Set_image.fileimg.delete();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("No such file or directory"));
        assertNull(shadowOf(maker).getNextStartedActivity());
    }

    @Test
    public void progressIsTheLastTimeAsPercentOfTheLength() throws Exception {
        CW_Make_Video maker = new CW_Make_Video();
        maker.videoLengthInSec = 181;
        Method progress = CW_Make_Video.class.getDeclaredMethod("durationToProgress", String.class);
        progress.setAccessible(true);
        // The last time in the line counts: 1 minute 30.5 s is 90.5 s, and 90.5 / 181 = 50%.
        assertEquals(50, progress.invoke(maker, "frame=1 time=00:00:10.00 bitrate=1 time=00:01:30.50 speed=1x"));
        // A line with no time is expected to keep the previous 50.
        assertEquals(50, progress.invoke(maker, "video:12kB audio:3kB"));
        // 0.9 s of 181 s is under 1%, which comes out as 0.
        assertEquals(0, progress.invoke(maker, "time=00:00:00.90"));
    }

    @Test
    public void removeFrameImageDeletesOnlyPngAndJpg() throws Exception {
        File dir = Files.createTempDirectory("temp").toFile();
        String[] names = {"a.png", "b.jpg", "c.mp4", "d.jpeg"};
        for (String name : names) {
            new File(dir, name).createNewFile();
        }
        new File(dir, "sub.png").mkdir();
        new File(dir, "sub.png/e.png").createNewFile();
        new CW_Make_Video().removeFrameImage(dir.getPath());
        assertFalse(new File(dir, "a.png").exists());
        assertFalse(new File(dir, "b.jpg").exists());
        assertTrue(new File(dir, "c.mp4").exists());
        assertTrue(new File(dir, "d.jpeg").exists());
        // The directory named sub.png and the file inside it survive, so only plain files directly
        // in the folder are removed.
        assertTrue(new File(dir, "sub.png/e.png").exists());
        // A folder that does not exist must be handled without throwing.
        new CW_Make_Video().removeFrameImage(dir.getPath() + "/missing");
    }

    static int[] size(Bitmap bitmap) {
        return new int[]{bitmap.getWidth(), bitmap.getHeight()};
    }

    @Test
    public void bitmapResizeFitsTheScreenKeepingAspect() {
        CW_Set_image screen = new CW_Set_image();
        screen.width = 1080;
        screen.height = 1920;
        // On a 1080x1920 screen, 2000x1000 scales by 1080/2000 to 1080x540. 1000x1200 is enlarged
        // by 1.08 to 1080x1296, which still fits the height.
        assertArrayEquals(new int[]{1080, 540}, size(screen.bitmapResize(Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888))));
        assertArrayEquals(new int[]{1080, 1296}, size(screen.bitmapResize(Bitmap.createBitmap(1000, 1200, Bitmap.Config.ARGB_8888))));
        // Fitting 500x2000 to the width would need 4320 pixels of height, so it is fitted to the
        // height instead: 1920/2000 gives 480x1920.
        assertArrayEquals(new int[]{480, 1920}, size(screen.bitmapResize(Bitmap.createBitmap(500, 2000, Bitmap.Config.ARGB_8888))));
        screen.width = 1920;
        screen.height = 1080;
        // On 1920x1080, 1000x900 fitted to the width would be 1728 high, so the height rules:
        // 1080/900 = 1.2 gives 1200x1080.
        assertArrayEquals(new int[]{1200, 1080}, size(screen.bitmapResize(Bitmap.createBitmap(1000, 900, Bitmap.Config.ARGB_8888))));
    }

    @Test
    public void scaleToFitCoversTheMaskWithTenSpare() {
        CW_Mask_ImageView view = new CW_Mask_ImageView(RuntimeEnvironment.getApplication(), null);
        Bitmap portrait = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888);
        Bitmap landscape = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        // The photo is scaled so the mask is covered with 10 pixels spare on the tighter side. A
        // 400x800 photo on a 300x300 mask becomes 310 wide and therefore 620 high.
        assertArrayEquals(new int[]{310, 620}, size(view.scaleToFit(portrait, Bitmap.createBitmap(300, 300, Bitmap.Config.ALPHA_8))));
        // For a 300x810 mask the height needs 820, giving 410x820, which also covers the width.
        assertArrayEquals(new int[]{410, 820}, size(view.scaleToFit(portrait, Bitmap.createBitmap(300, 810, Bitmap.Config.ALPHA_8))));
        assertArrayEquals(new int[]{620, 310}, size(view.scaleToFit(landscape, Bitmap.createBitmap(300, 300, Bitmap.Config.ALPHA_8))));
        // For a 700x300 mask the width needs 710, giving 710x355, which already exceeds 310 in
        // height.
        assertArrayEquals(new int[]{710, 355}, size(view.scaleToFit(landscape, Bitmap.createBitmap(700, 300, Bitmap.Config.ALPHA_8))));
        // With no mask, the photo comes back as the same object, unscaled.
        assertSame(portrait, view.scaleToFit(portrait, null));
    }

    @Test
    public void imageAndMaskAttributesGiveTheMaskedBitmap() {
        // The image and mask are given as XML attributes, which the view's two-argument
        // constructor reads.
        CW_Mask_ImageView view = new CW_Mask_ImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.image, "@drawable/pause_bet")
                .addAttribute(R.attr.mask, "@drawable/loading")
                .build());
        Bitmap masked = view.getBitmap();
        assertEquals(96, masked.getWidth());
        Bitmap image = BitmapFactory.decodeResource(view.getResources(), R.drawable.pause_bet);
        // A pixel that the mask lets through keeps the image's colour.
        assertEquals(image.getPixel(5, 5), masked.getPixel(5, 5));
        assertSame(masked, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }
}
