/*
 * Drives the category screen under Robolectric against a local HttpServer that the app reaches
 * through the JVM's HTTP proxy settings. Each test opens the screen with a category and item
 * count, then pumps the main looper until the app's background threads have posted their results.
 * It compares images by their top-left pixel against the files the server hands out. The server
 * and proxy settings are shared by all tests, so anything a test changes (the proxy port, the
 * image handler) is put back after it. The tests cover paging, load-more, the preview and its
 * hints and gestures, saving under storage permission, and setting the lock-screen wallpaper.
 */
package com.calsatix.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.calsatix.app.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

import server.WallpaperServer;

/** The category screen, as Robolectric starts it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class More2ActivityTest {

    /**
     * Started once for the class and shared by every test, so per-test changes to it must be
     * undone in serveAgain.
     */
    static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the OS pick a free port; the real port is read back from getAddress below.
        server = WallpaperServer.start(0);
        // With these properties the app's absolute URLs go to the local server as proxy requests,
        // so its path contexts still match them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @After
    public void serveAgain() {
        // One load-more test points the proxy at a closed port; this puts later tests back on the
        // live server.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // holdImages may have swapped the image handler; the old context is removed first because
        // HttpServer refuses a second context on the same path.
        server.removeContext("/img/");
        server.createContext("/img/", WallpaperServer::image);
    }

    /** Holds the stand-in's image replies whose path matches until the returned latch opens. */
    static CountDownLatch holdImages(String pathPattern) {
        // A count of one means a single countDown releases every request held so far.
        CountDownLatch release = new CountDownLatch(1);
        server.removeContext("/img/");
        server.createContext("/img/", exchange -> {
            try {
                // matches needs the whole path, so "/img/nature1.png" holds only that file and
                // ".*" holds all of them; the wait gives up after 10 s and serves the image
                // anyway, so a test that never releases cannot stall the handler threads for good.
                if (exchange.getRequestURI().getPath().matches(pathPattern))
                    release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and still serves the image below.
                Thread.currentThread().interrupt();
            }
            WallpaperServer.image(exchange);
        });
        return release;
    }

    static More2Activity open(String category, int count) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), More2Activity.class)
                .putExtra("category", category).putExtra("count", count);
        // setup() drives the activity through creation to a resumed, visible state, so its first
        // page request is already under way on return.
        return Robolectric.buildActivity(More2Activity.class, intent).setup().get();
    }

    /** Runs the main looper until the app's own threads have delivered what is awaited. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each wait fails after 10 s instead of looping forever.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs what the app's threads have posted to the main thread, so their results reach
            // the views before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives the background download threads time to progress between checks.
            Thread.sleep(20);
        }
    }

    /** Opens a category and waits until the thumbnail of its first cell is cached and shown. */
    static More2Activity openShown(String category) throws InterruptedException {
        More2Activity screen = open(category, 5);
        // Matching the thumbnail file's pixel proves the downloaded image is shown, not the
        // placeholder logo that a cell has before its thumbnail is cached.
        waitFor(() -> screen.gridlayout.getChildCount() > 0
                && colourOf(cell(screen, 0).getDrawable()) == colourOf(category + "1_thumb.png"));
        return screen;
    }

    /** Opens the preview of a category's first wallpaper, once its thumbnail is cached. */
    static More2Activity preview(String category) throws InterruptedException {
        More2Activity screen = openShown(category);
        // Clicking is done only after the thumbnail is shown, because a cell without a cached
        // thumbnail opens nothing.
        cell(screen, 0).performClick();
        return screen;
    }

    static BaseActivity.MyButton cell(More2Activity screen, int index) {
        return (BaseActivity.MyButton) screen.gridlayout.getChildAt(index);
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void touch(View view, int action, float y) {
        // Down time 0, x fixed at 100 and meta state 0; only the action and y vary between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100, y, 0));
    }

    /**
     * Advancing the looper clock between down and up gives a press of an exact length for the
     * long-press tests.
     */
    static void press(View view, long millis) {
        touch(view, MotionEvent.ACTION_DOWN, 300);
        idleFor(millis);
        touch(view, MotionEvent.ACTION_UP, 300);
    }

    static void pressBack(More2Activity screen) {
        // Both halves of the key press are sent, as a real back press would send them.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Opens the first nature wallpaper's preview and waits until its full image is cached. */
    static More2Activity previewDownloaded() throws InterruptedException {
        More2Activity screen = preview("nature");
        // The download button becomes visible only once the full image is cached, so saving can
        // start.
        waitFor(() -> screen.downloadButton.getVisibility() == View.VISIBLE);
        // Created here because the save tests list this folder and expect the copy in it.
        dcim().mkdirs();
        return screen;
    }

    /** The folder that a device has on its external storage, and Robolectric's lacks. */
    static File dcim() {
        return new File(Environment.getExternalStorageDirectory(), "DCIM");
    }

    /** Answers the permission request as the system would; SET_WALLPAPER is always granted. */
    static void answerStorage(More2Activity screen, int result) {
        // The permissions the screen itself asked for, in its own order.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        // Granting them in the shadow application makes later permission checks see them as
        // granted.
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(screen.getApplication()).grantPermissions(asked);
        // Request code 1 is the one the screen uses; the three results line up with the three
        // permissions it asks for, SET_WALLPAPER first.
        screen.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED, result, result});
    }

    static int colourOf(Object drawable) {
        // The top-left pixel serves as the image's fingerprint; a drawable that is not a
        // BitmapDrawable throws ClassCastException.
        return ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0);
    }

    static int colourOf(String stubImage) {
        // Relative path, so the tests must run from the project root, where the server's files are
        // read too.
        return BitmapFactory.decodeFile("stubs/server/images/" + stubImage).getPixel(0, 0);
    }

    @Test
    public void browseShowsFirstPageWithCachedThumbnails() throws Exception {
        More2Activity screen = open("nature", 5);
        assertEquals("NATURE", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        // Four cells is one full page of the five nature items.
        waitFor(() -> screen.gridlayout.getChildCount() == 4);
        assertEquals(View.GONE, screen.progressBar.getVisibility());
        assertEquals(3, screen.gridlayout.getColumnCount());
        for (int i = 0; i < 4; i++) {
            BaseActivity.MyButton cell = cell(screen, i);
            String thumbnail = "nature" + (i + 1) + "_thumb.png";
            waitFor(() -> colourOf(cell.getDrawable()) == colourOf(thumbnail));
            // Each thumbnail is cached in the app's files folder under its own file name.
            assertTrue(new File(screen.getFilesDir(), thumbnail).exists());
        }
    }

    @Test
    public void refusedCategoryLeavesGridEmptyAndHidesSpinner() throws Exception {
        // The server answers an unknown category with 400 and a non-zero status.
        More2Activity screen = open("no such category", 5);
        waitFor(() -> screen.progressBar.getVisibility() == View.GONE);
        assertEquals(0, screen.gridlayout.getChildCount());
    }

    @Test
    public void loadMoreAppendsNextPageUntilCountIsReached() throws Exception {
        More2Activity screen = open("nature", 5);
        waitFor(() -> screen.gridlayout.getChildCount() == 4);
        assertEquals(View.VISIBLE, screen.bottomLayout.getVisibility());
        screen.loadMoreButton.performClick();
        waitFor(() -> screen.gridlayout.getChildCount() == 5);
        // Each cell keeps its item's JSON; "img" holds the full image URL.
        assertEquals("http://images.example/img/nature5.png", ((BaseActivity.MyButton) screen.gridlayout.getChildAt(4)).image.getString("img"));
        // With all 5 items shown the load-more bar is hidden.
        assertEquals(View.GONE, screen.bottomLayout.getVisibility());
    }

    @Test
    public void loadMoreWorksAgainAfterARefusedOrFailedPage() throws Exception {
        // The count of 3 asks for more items than the two that city has.
        More2Activity screen = open("city", 3);
        waitFor(() -> screen.gridlayout.getChildCount() == 2);
        // City has one page, so page 2 is refused: 400 with a non-zero status.
        screen.loadMoreButton.performClick();
        // Waiting until isRefreshing is false too makes sure the next click is not taken as a
        // request still in progress.
        waitFor(() -> screen.progressBar.getVisibility() == View.GONE && !screen.isRefreshing);
        // Binding and then closing a socket leaves a port with nothing listening, so the next
        // request fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        screen.loadMoreButton.performClick();
        // The spinner shows at once, so the earlier refusal did not block a new attempt.
        assertEquals(View.VISIBLE, screen.progressBar.getVisibility());
        waitFor(() -> screen.progressBar.getVisibility() == View.GONE && !screen.isRefreshing);
        // Neither the refused page nor the failed one added a cell.
        assertEquals(2, screen.gridlayout.getChildCount());
    }

    @Test
    public void backClosesTheScreen() {
        More2Activity screen = open("city", 2);
        screen.findViewById(R.id.back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void previewShowsThumbnailThenFullImageWithOneDownload() throws Exception {
        // Only the full image is held, so the preview must show the thumbnail meanwhile.
        CountDownLatch release = holdImages("/img/nature1.png");
        More2Activity screen = preview("nature");
        // A second click on the cell while its full image is still downloading must not queue it
        // again: downloadingList keeps one name.
        cell(screen, 0).performClick();
        assertEquals(View.VISIBLE, screen.detail.getVisibility());
        assertEquals(colourOf("nature1_thumb.png"), colourOf(screen.detail.getBackground()));
        assertEquals(View.INVISIBLE, screen.downloadButton.getVisibility());
        assertEquals(Collections.singletonList("nature1.png"), screen.downloadingList);
        // Releasing lets the full image arrive, after which the download button shows and the
        // background switches to it.
        release.countDown();
        waitFor(() -> screen.downloadButton.getVisibility() == View.VISIBLE);
        assertEquals(colourOf("nature1.png"), colourOf(screen.detail.getBackground()));
    }

    @Test
    public void cellWithoutCachedThumbnailShowsTheLogoAndOpensNothing() throws Exception {
        // Every image is held, so no thumbnail can be cached while the test runs.
        CountDownLatch release = holdImages(".*");
        More2Activity screen = open("nature", 5);
        waitFor(() -> screen.gridlayout.getChildCount() == 4);
        assertEquals(BitmapFactory.decodeResource(screen.getResources(), R.mipmap.white_logo_big).getPixel(0, 0),
                colourOf(cell(screen, 0).getDrawable()));
        cell(screen, 0).performClick();
        // A second after the click the preview is still hidden.
        idleFor(1000);
        assertEquals(View.GONE, screen.detail.getVisibility());
        // Lets the held handler threads finish instead of waiting out their timeout.
        release.countDown();
    }

    @Test
    public void liveWallpaperWithoutVideoPreviewsItsThumbnail() throws Exception {
        // The first motion item is a live wallpaper with an empty video URL.
        More2Activity screen = preview("motion");
        assertEquals(View.VISIBLE, screen.detail.getVisibility());
        assertEquals(colourOf("motion1_thumb.png"), colourOf(screen.detail.getBackground()));
    }

    @Test
    public void hintsShowOnTheFirstThreeOpeningsWithTheClockTime() throws Exception {
        More2Activity screen = openShown("nature");
        for (int opening = 1; opening <= 3; opening++) {
            // Frames wait for the clock until the hint has changed, so the slide can be seen.
            ShadowChoreographer.setPaused(true);
            // The time is read before and after the click and either is accepted, in case the
            // minute turns over in between.
            String before = new SimpleDateFormat("HH:mm").format(new Date());
            cell(screen, 0).performClick();
            String time = screen.timeLabel.getText().toString();
            assertTrue(time.equals(before) || time.equals(new SimpleDateFormat("HH:mm").format(new Date())));
            assertEquals(new SimpleDateFormat("EEEE, dd MMM").format(new Date()), screen.dateLabel.getText().toString());
            assertEquals(View.VISIBLE, screen.hintpanel.getVisibility());
            assertEquals("Slide Up to Hide", screen.hintText.getText().toString());
            // One second in, the hand is sliding.
            idleFor(1000);
            assertTrue(screen.handView.getAnimation() instanceof TranslateAnimation);
            // Three seconds in, the hint has moved on to the long-press step.
            idleFor(2000);
            assertEquals("Long Press to Preview", screen.hintText.getText().toString());
            assertEquals(View.VISIBLE, screen.pointView.getVisibility());
            assertEquals(View.VISIBLE, screen.hintpanel.getVisibility());
            ShadowChoreographer.setPaused(false);
            // Once frames run again, the panel is hidden within four seconds.
            idleFor(4000);
            assertEquals(View.GONE, screen.hintpanel.getVisibility());
            // Back closes the preview so the next round opens it afresh.
            pressBack(screen);
            idleFor(1000);
        }
        // The fourth opening shows the preview with no hint panel.
        cell(screen, 0).performClick();
        assertEquals(View.VISIBLE, screen.detail.getVisibility());
        assertEquals(View.GONE, screen.hintpanel.getVisibility());
    }

    @Test
    public void onlyAnUpwardSwipeOfMoreThan25PxCloses() throws Exception {
        More2Activity screen = preview("nature");
        // Each pair is the down y and the up y: 100 px downward and exactly 25 px upward keep the
        // preview, 26 px upward closes it.
        for (float[] swipe : new float[][] {{300, 400}, {300, 275}, {300, 274}}) {
            touch(screen.detail, MotionEvent.ACTION_DOWN, swipe[0]);
            touch(screen.detail, MotionEvent.ACTION_UP, swipe[1]);
            idleFor(500);
            assertEquals(swipe[1] < 275 ? View.GONE : View.VISIBLE, screen.detail.getVisibility());
        }
    }

    @Test
    public void onlyAPressHeld800MsTogglesTheClock() throws Exception {
        More2Activity screen = preview("nature");
        // A 700 ms press does nothing, even a second later.
        press(screen.detail, 700);
        idleFor(1000);
        assertEquals(View.GONE, screen.timeView.getVisibility());
        // 800 ms shows the clock and a longer press hides it again; neither press closes the
        // preview.
        press(screen.detail, 800);
        assertEquals(View.VISIBLE, screen.timeView.getVisibility());
        press(screen.detail, 1200);
        assertEquals(View.GONE, screen.timeView.getVisibility());
        assertEquals(View.VISIBLE, screen.detail.getVisibility());
    }

    @Test
    public void backClosesThePreviewBeforeTheScreen() throws Exception {
        More2Activity screen = preview("nature");
        // The first back only closes the preview.
        pressBack(screen);
        idleFor(500);
        assertEquals(View.GONE, screen.detail.getVisibility());
        assertFalse(screen.isFinishing());
        pressBack(screen);
        assertTrue(screen.isFinishing());
    }

    /** The smallest screen that chooses the category layout. */
    public static class CategoryScreen extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate, since that is where BaseActivity uses type to choose the
            // layout.
            type = 1;
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void typeOneOpensTheCategoryLayoutWithTheDetailView() {
        CategoryScreen screen = Robolectric.buildActivity(CategoryScreen.class).setup().get();
        // The category layout has no container view but does have the title and the hidden detail
        // view.
        assertNull(screen.findViewById(R.id.container));
        assertEquals(View.GONE, screen.detail.getVisibility());
        assertTrue(screen.findViewById(R.id.title) instanceof TextView);
    }

    @Test
    public void saveAsksForStorageThenCopiesToDcimAndOffersTheWallpaper() throws Exception {
        More2Activity screen = previewDownloaded();
        screen.downloadButton.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.SET_WALLPAPER, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        answerStorage(screen, PackageManager.PERMISSION_GRANTED);
        File[] saved = dcim().listFiles();
        assertEquals(1, saved.length);
        // The copy is named with 14 digits and .jpg.
        assertTrue(saved[0].getName().matches("\\d{14}\\.jpg"));
        // The saved file is byte for byte the cached full image.
        assertArrayEquals(Files.readAllBytes(new File(screen.getFilesDir(), "nature1.png").toPath()), Files.readAllBytes(saved[0].toPath()));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(screen.getContentResolver()).getInsertStatements().get(0).getUri());
        assertEquals("Image saved in DCIM folder of external storage.", ShadowToast.getTextOfLatestToast());
        assertEquals("Set this image as Wallpaper now?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void yesSetsTheLockScreenWallpaperAndNoLeavesIt() throws Exception {
        // Granted before the screen opens, so saving goes straight to the dialog without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        More2Activity screen = previewDownloaded();
        ShadowWallpaperManager wallpapers = shadowOf(WallpaperManager.getInstance(screen));
        screen.downloadButton.performClick();
        assertNull(shadowOf(screen).getLastRequestedPermission());
        // Answering No must leave the lock-screen wallpaper unset.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(100);
        assertNull(wallpapers.getBitmap(WallpaperManager.FLAG_LOCK));
        screen.downloadButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);
        // Yes sets the downloaded image on the lock screen only; the home-screen wallpaper stays
        // unset.
        assertEquals(colourOf("nature1.png"), wallpapers.getBitmap(WallpaperManager.FLAG_LOCK).getPixel(0, 0));
        assertNull(wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void deniedStorageSavesNothing() throws Exception {
        More2Activity screen = previewDownloaded();
        screen.downloadButton.performClick();
        // Storage is refused while SET_WALLPAPER is granted.
        answerStorage(screen, PackageManager.PERMISSION_DENIED);
        assertEquals("Please grant the permission to save the wallpaper", ShadowToast.getTextOfLatestToast());
        // Nothing is copied to DCIM and no wallpaper dialog opens.
        assertEquals(0, dcim().listFiles().length);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
