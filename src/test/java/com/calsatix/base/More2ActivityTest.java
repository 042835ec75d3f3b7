package com.calsatix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calsatix.app.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.WallpaperServer;

/** The category screen, as Robolectric starts it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class More2ActivityTest {

    static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = WallpaperServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    static <T extends More2Activity> T open(Class<T> screen, String category, int count) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("category", category).putExtra("count", count);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper until the app's own threads have delivered what is awaited. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static int colourOf(Object drawable) {
        return ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0);
    }

    static int colourOf(String stubImage) {
        return BitmapFactory.decodeFile("stubs/server/images/" + stubImage).getPixel(0, 0);
    }

    @Test
    public void browseShowsFirstPageWithCachedThumbnails() throws Exception {
        More2Activity screen = open(More2Activity.class, "nature", 5);
        assertEquals("NATURE", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        waitFor(() -> screen.gridlayout.getChildCount() == 4);
        assertEquals(View.GONE, screen.progressBar.getVisibility());
        assertEquals(3, screen.gridlayout.getColumnCount());
        for (int i = 0; i < 4; i++) {
            BaseActivity.MyButton cell = (BaseActivity.MyButton) screen.gridlayout.getChildAt(i);
            String thumbnail = "nature" + (i + 1) + "_thumb.png";
            waitFor(() -> colourOf(cell.getDrawable()) == colourOf(thumbnail));
            assertTrue(new File(screen.getFilesDir(), thumbnail).exists());
        }
    }

    @Test
    public void refusedCategoryLeavesGridEmptyAndHidesSpinner() throws Exception {
        More2Activity screen = open(More2Activity.class, "no such category", 5);
        waitFor(() -> screen.progressBar.getVisibility() == View.GONE);
        assertEquals(0, screen.gridlayout.getChildCount());
    }

    @Test
    public void loadMoreAppendsNextPageUntilCountIsReached() throws Exception {
        More2Activity screen = open(More2Activity.class, "nature", 5);
        waitFor(() -> screen.gridlayout.getChildCount() == 4);
        assertEquals(View.VISIBLE, screen.bottomLayout.getVisibility());
        screen.loadMoreButton.performClick();
        waitFor(() -> screen.gridlayout.getChildCount() == 5);
        assertEquals("http://images.example/img/nature5.png", ((BaseActivity.MyButton) screen.gridlayout.getChildAt(4)).image.getString("img"));
        assertEquals(View.GONE, screen.bottomLayout.getVisibility());
    }

    @Test
    public void backClosesTheScreen() {
        More2Activity screen = open(More2Activity.class, "city", 2);
        screen.findViewById(R.id.back).performClick();
        assertTrue(screen.isFinishing());
    }
}
