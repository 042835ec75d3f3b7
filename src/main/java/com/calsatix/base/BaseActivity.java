/*
 * A base screen for browsing image records held as JSONObjects: thumbnail buttons open a
 * full-screen detail overlay that can save the image and offer to set it as wallpaper. Thumbnails
 * and full images are cached in the app's files directory under their URL's last path segment.
 * Missing files are fetched on worker threads, which post results to `handler` for the UI thread
 * to apply. While the detail is open, a press held 800 ms toggles a clock overlay and an upward
 * swipe closes the detail. A hint panel is animated on the first three openings, counted in
 * preferences. Saving copies the cached full image into DCIM after a storage permission check.
 */
package com.calsatix.base;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calsatix.app.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that image buttons can share the activity as their listener;
 * `onClick` acts only on `MyButton` views.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Read once in onCreate to pick the layout, so it must already hold its value when onCreate
     * runs; 0 and any value other than 1 select the "more" layout.
     */
    int type = 0; // 1 selects the category layout
    /**
     * Holds the file names of full images being downloaded, so one file is not fetched twice at
     * once. It is synchronized because worker threads remove entries while the UI thread checks
     * and adds them. It is null until onCreate.
     */
    protected volatile List<String> downloadingList;
    /**
     * Worker threads post to this: message 3 carries a `MyButton` and message 4 carries a file
     * name. It has to be assigned before `setImageFor` or `setDetailImage` starts a download.
     */
    protected Handler handler;
    RelativeLayout detail;
    ProgressBar progressBar;
    Button downloadButton;
    /**
     * The record last passed to setDetailImage. The download button and updateDetailImage both act
     * on it.
     */
    JSONObject currentImage;
    RelativeLayout timeView;
    TextView timeLabel;
    TextView dateLabel;
    ImageView handView;
    ImageView pointView;
    TextView hintText;
    RelativeLayout hintpanel;

    protected final String hq_url = "http://images.example";

    @Override
    public void onClick(View view) {
        // The detail opens only when setDetailImage finds a cached, decodable thumbnail or full
        // image for the record.
        if (view instanceof MyButton) {
            JSONObject image = ((MyButton) view).image;
            if (setDetailImage(image))
                showDetail();
        }
    }

    protected void setBottomTranslucent() {
        SystemBarCompat.setTranslucentStatusOnKitkat(this);
        SystemBarCompat.setTranslucentNavigationAfterKitkat(this);
        SystemBarCompat.setupStatusBarColorAfterLollipop(this, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the layout and gesture setup, since setDetailImage and its worker threads
        // use it.
        downloadingList = Collections.synchronizedList(new ArrayList<String>());
        setBottomTranslucent();

        setContentView(type == 1 ? R.layout.activity_category : R.layout.activity_more);
        final RelativeLayout relative = (RelativeLayout) findViewById(R.id.relative);
        detail = (RelativeLayout) findViewById(R.id.detail_view);
        detail.setVisibility(View.GONE);
        // `hintText` below looks up the same id, so both fields refer to one view, and this
        // typeface applies to it.
        TextView downloadHint = (TextView) detail.findViewById(R.id.hintText);
        downloadHint.setTypeface(FontsUtils.getHelveticaTypeface(this));
        timeView = (RelativeLayout) detail.findViewById(R.id.timeview);
        timeLabel = (TextView) detail.findViewById(R.id.timeLabel);
        dateLabel = (TextView) detail.findViewById(R.id.dateLabel);
        handView = (ImageView) detail.findViewById(R.id.hand);
        pointView = (ImageView) detail.findViewById(R.id.point);
        hintpanel = (RelativeLayout) detail.findViewById(R.id.hintpanel);
        hintText = (TextView) detail.findViewById(R.id.hintText);
        downloadButton = (Button) detail.findViewById(R.id.downloadBtn);
        // Does nothing until a record is selected. The full image URL goes through the same link
        // rewrite used for caching, so `saveAction` finds the same cached file name.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentImage != null) {
                    try {
                        String img = currentImage.getString("img");
                        img = getLinkUrl(img);
                        saveToPhotos(img);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The spinner is added centred over the root layout with a custom indeterminate drawable.
        // This class never hides it.
        progressBar = new ProgressBar(this);
        relative.addView(progressBar);
        setGestureListener();
        // Clears any pending hint callbacks and starts the hide animation, which sets the detail
        // to GONE when it ends.
        hideDetail();
        TextView title = (TextView) findViewById(R.id.title);
        title.setTypeface(FontsUtils.getHelveticaMediumTypeface(this));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(layoutParams);
        progressBar.setIndeterminate(true);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
    }

    /**
     * Created with the activity on the main thread, so its callbacks run on the UI thread.
     */
    Handler timerHandler = new Handler();
    /**
     * mPosX/mPosY record where a touch went down; mCurPosX/mCurPosY record where it came up.
     */
    float mCurPosX;
    float mCurPosY;
    float mPosX;
    float mPosY;

    /**
     * Toggles the clock overlay. It is posted on touch-down and removed on touch-up, so it fires
     * only for a press held at least 800 ms.
     */
    Runnable callback = new Runnable() {
        @Override
        public void run() {
            Log.d("xxoo", "SHOW TIME");
            if (timeView.getVisibility() == View.VISIBLE)
                hideTimeView();
            else
                showTimeView();

        }
    };
    private void setGestureListener() {
        detail.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mPosX = event.getX();
                        mPosY = event.getY();
                        timerHandler.postDelayed(callback, 800);
                        break;

                    case MotionEvent.ACTION_UP:
                        timerHandler.removeCallbacks(callback);
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();

                        // Only vertical travel counts. A touch from y=500 up to y=450 gives -50,
                        // more than 25 upward, so the detail closes. A touch ending at y=510 gives
                        // +10, too short, and nothing happens.
                        if (mCurPosY - mPosY > 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
                            // swipe down: nothing to do
                        } else if (mCurPosY - mPosY < 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
                            hideDetail();
                        }

                        break;
                }
                // Every event is consumed, so views under the detail overlay get no touches while
                // it is attached.
                return true;
            }
        });

    }

    /**
     * Fills the clock overlay with 24-hour time such as "09:05" and the full weekday, day and
     * short month name, in the default locale. It runs only when the detail is shown, so the
     * overlay does not advance while the detail stays open.
     */
    private void updateTime() {
        Date date = new Date();
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMM");
        timeLabel.setText(timeFormat.format(date));
        dateLabel.setText(dateFormat.format(date));
    }

    /**
     * Kept separate from timerHandler so hideDetail can cancel the two hint steps without touching
     * the long-press callback.
     */
    Handler timerHandler2 = new Handler();
    /**
     * Runs 2 s after the slide animation starts, and only while the hint panel is still up. The
     * point fades in three times (repeat count 2, 600 ms each, 1800 ms in total), and the hint
     * text switches to the long-press tip.
     */
    Runnable pointCallback = new Runnable() {
        @Override
        public void run() {
            if (hintpanel.getVisibility() == View.VISIBLE) {
                pointView.setVisibility(View.VISIBLE);
                hintText.setText("Long Press to Preview");
                AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
                animation1.setDuration(600);
                animation1.setRepeatCount(2);
                pointView.startAnimation(animation1);
            }
        }
    };
    /**
     * Runs 5 s after the slide starts and fades the hint panel out, if it is still visible.
     */
    Runnable hintCallback = new Runnable() {
        @Override
        public void run() {
            if (hintpanel.getVisibility() == View.VISIBLE)
                hideModalView(hintpanel, R.anim.fadeout);
        }
    };
    /**
     * Moves the hand image 40 px up three times, 600 ms each, then queues the point and fade-out
     * steps on timerHandler2.
     */
    private void startSlideAnim() {
        TranslateAnimation animation = new TranslateAnimation(0, 0,
                0, -40);
        animation.setDuration(600);
        animation.setRepeatCount(2);
        handView.startAnimation(animation);
        timerHandler2.postDelayed(pointCallback, 2000);
        timerHandler2.postDelayed(hintCallback, 5000);
    }

    private void showTimeView() {
        showModalView(timeView, R.anim.fadein);
    }

    private void hideTimeView() {
        hideModalView(timeView, R.anim.fadeout);
    }

    /**
     * The view is made visible before its animation starts, so the animation is drawn.
     */
    private void showModalView(RelativeLayout v, int resId) {
        v.setVisibility(View.VISIBLE);
        Animation showAlertAnim = AnimationUtils.loadAnimation(this, resId);
        v.startAnimation(showAlertAnim);
    }

    /**
     * The hint sequence plays only while the stored count is 0, 1 or 2, so on the first three
     * openings. getPreferences is per activity class, so each subclass keeps its own count.
     */
    protected void showDetail() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        int times = pref.getInt("show_times", 0);
        if (times < 3) {
            pointView.setVisibility(View.INVISIBLE);
            hintText.setText("Slide Up to Hide");
            hintpanel.setVisibility(View.VISIBLE);
            hintpanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
            // Posted on a local Handler, so hideDetail's removeCallbacks calls do not cancel it.
            // After one second it starts the slide only if the hint panel is still visible.
            final Handler timerHandler = new Handler();
            timerHandler.postDelayed(new Runnable() {
                public void run() {
                    if (hintpanel.getVisibility() == View.VISIBLE)
                        startSlideAnim();
                }
            }, 1000);
        } else {
            hintpanel.setVisibility(View.GONE);
        }
        // The counter is written on every opening, including those past the third.
        pref.edit().putInt("show_times", times + 1).apply();
        updateTime();
        showModalView(detail, R.anim.show_alert);
    }

    /**
     * The view is set to GONE only when the animation ends, so it stays visible and keeps
     * receiving touches during the fade.
     */
    private void hideModalView(final RelativeLayout v, int resId) {
        Animation hideAlertAnim = AnimationUtils.loadAnimation(this, resId);
        hideAlertAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        v.startAnimation(hideAlertAnim);
    }

    /**
     * Stops the hint animations and pending hint steps before hiding, so they do not fire on a
     * closed overlay.
     */
    protected void hideDetail() {
        hintpanel.clearAnimation();
        handView.clearAnimation();
        pointView.clearAnimation();
        timerHandler2.removeCallbacks(pointCallback);
        timerHandler2.removeCallbacks(hintCallback);
        hideModalView(detail, R.anim.hide_alert);
    }

    /**
     * Live wallpapers prefer their preview video link and fall back to the still preview when that
     * link is empty. getString throws JSONException when a key is absent.
     */
    String getThumbnail(JSONObject image) throws JSONException {
        String view_img;
        if (image.getString("wallpaper_type").equals("live_wallpaper")) {
            view_img = image.getString("view_video");
            if (view_img == null || view_img.equals(""))
                view_img = image.getString("view_img");
        } else
            view_img = image.getString("view_img");
        return view_img;
    }

    String getLinkUrl(String img) {
        if(img.startsWith("http://myspacedata")) {
            return "https://" + img.substring(7);
        }
        return img;
    }

    /**
     * Returns false, so the detail does not open, unless the thumbnail is already cached. With a
     * cached full image that decodes, that image becomes the background and the download button
     * appears. Otherwise a download starts, unless one is already running, and the thumbnail is
     * shown meanwhile.
     */
    boolean setDetailImage(JSONObject image) {
        try {
            currentImage = image;
            // The button stays invisible until the full image is applied, and the checks below and
            // in setDetailImageOf treat its visibility as that flag.
            downloadButton.setVisibility(View.INVISIBLE);
            String view_img = getThumbnail(image);
            // fix wrong link from server
            view_img = getLinkUrl(view_img);
            String target1 = Uri.parse(view_img).getLastPathSegment();
            String cacheName1 = getCacheName(target1);
            File f1 = new File(cacheName1);
            if (f1.exists()) {
                String img = image.getString("img");
                img = getLinkUrl(img);

                final Uri uri = Uri.parse(img);
                final String target = uri.getLastPathSegment();
                if (!downloadingList.contains(target)) {
                    String cacheName = getCacheName(target);
                    File f = new File(cacheName);
                    if (f.exists()) {
                        Log.d("xxoo", "exists " + target);
                        BitmapDrawable bd = new BitmapDrawable(getResources(), cacheName);
                        if (bd.getBitmap() != null) {
                            if (downloadButton.getVisibility() == View.INVISIBLE) {
                                detail.setBackground(bd);
                                downloadButton.setVisibility(View.VISIBLE);
                            }
                            return true;
                        }
                    }
                    // Added before the thread starts, so a second tap on the same record during
                    // the download does not start another.
                    downloadingList.add(target);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String tname = loadRemoteFile(uri);
                            // Removed whether or not the download succeeded, so a failed file is
                            // tried again on the next selection.
                            downloadingList.remove(target);
                            if (tname != null)
                                handler.obtainMessage(4, target).sendToTarget();
                        }
                    }).start();
                }
                // show the thumbnail until the full image is available
                Log.d("xxoo", "showing " + target1);
                BitmapDrawable bd1 = new BitmapDrawable(getResources(), cacheName1);
                if (bd1.getBitmap() != null) {
                    detail.setBackground(bd1);
                    return true;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Also reached on JSONException, or when neither cached file decodes.
        return false;
    }


    /**
     * Applies the cached full image of a record only while the download button is still invisible.
     * It returns true whenever a decodable file exists, even if nothing changed.
     */
    boolean setDetailImageOf(JSONObject image) {
        try {
            String img = image.getString("img");
            img = getLinkUrl(img);

            final Uri uri = Uri.parse(img);
            final String target = uri.getLastPathSegment();
            String cacheName = getCacheName(target);
            File f = new File(cacheName);
            if (f.exists()) {
                BitmapDrawable bd = new BitmapDrawable(getResources(), cacheName);
                if (bd.getBitmap() != null) {
                    if (downloadButton.getVisibility() == View.INVISIBLE) {
                        detail.setBackground(bd);
                        downloadButton.setVisibility(View.VISIBLE);
                    }
                    Log.d("xxoo", "updated after downloading " + target);
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The given file name is not used; the current record is reloaded from the cache.
     */
    protected void updateDetailImage(String target) {
        setDetailImageOf(currentImage);
    }

    /**
     * Stores the cache path on the button whatever the outcome, so updateImageButton can read it
     * after a download. The background is cleared because MyButton draws its rounded image only
     * when the background is null.
     */
    void setImageFor(final MyButton btn, String view_img) {
        final Uri uri = Uri.parse(getLinkUrl(view_img));
        final String target = uri.getLastPathSegment();
        final String cacheName = getCacheName(target);
        btn.thumbnail = cacheName;
        File f = new File(cacheName);
        if (f.exists()) {
            BitmapDrawable bd = new BitmapDrawable(getResources(), btn.thumbnail);
            if (bd.getBitmap() != null) {
                btn.setBackground(null);
                btn.setImageDrawable(bd);
                return;
            }
        }
        // Thumbnails have no in-progress list, so every call with an uncached thumbnail starts its
        // own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String tname = loadRemoteFile(uri);
                if (tname != null)
                    handler.obtainMessage(3, btn).sendToTarget();
            }
        }).start();
    }

    /**
     * Reapplies a button's cached thumbnail. It does nothing when the path is unset or the file is
     * missing or does not decode.
     */
    void updateImageButton(final MyButton btn) {
        if (btn != null && btn.thumbnail != null) {
            File f = new File(btn.thumbnail);
            if (f.exists()) {
                BitmapDrawable bd = new BitmapDrawable(getResources(), btn.thumbnail);
                if (bd.getBitmap() != null) {
                    btn.setBackground(null);
                    btn.setImageDrawable(bd);
                }
            }
        }
    }

    /**
     * Kept across the permission prompt so onRequestPermissionsResult can save the URL that
     * triggered it.
     */
    private String urlToSave;
    private void saveToPhotos(String url) {
        urlToSave = url;
        saveToExternal(urlToSave);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, //代表標示码
                                           String permissions[],
                                           int[] grantResults //用户对权限操作的结果
    ) {
        // Request code 1 matches the one sent in saveToExternal. The third result, for
        // WRITE_EXTERNAL_STORAGE in that array, is checked, since saving depends on it.
        if (requestCode == 1) {
            if ((grantResults.length > 2) && (grantResults[2] == PackageManager.PERMISSION_GRANTED)) {
                saveAction(urlToSave);
            } else { // fail!
                Toast.makeText(this, "Please grant the permission to save the wallpaper", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Copies the cached full image, found by the URL's last path segment, to DCIM under a 14-digit
     * timestamp name plus ".jpg". No download happens here. Two saves within one second share a
     * name, and the second overwrites the first.
     */
    private void saveAction(String url) {
        String fileName = Uri.parse(url).getLastPathSegment();
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String createTime = dateFormat.format(new Date()) + ".jpg";
        String newName = Environment.getExternalStorageDirectory().getPath() + "/DCIM/" + createTime;
        File file1 = new File(newName);
        try {
            FileOutputStream fos = new FileOutputStream(file1);
            InputStream fis = getDataFile(fileName);
            byte[] data = new byte[4096];
            int len;
            while ((len = fis.read(data)) > 0) {
                fos.write(data, 0, len);
            }
            fis.close();
            fos.flush();
            fos.close();

            // Adds the saved file to the media store under the timestamp title; a missing file
            // raises FileNotFoundException, which is caught below as an IOException.
            MediaStore.Images.Media.insertImage(getContentResolver(), file1.getAbsolutePath(), createTime, null);
            Toast.makeText(this, "Image saved in DCIM folder of external storage.", Toast.LENGTH_LONG).show();

        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The scan broadcast and the wallpaper prompt run only after the copy succeeded.
        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + newName)));
        setWallPaper(newName);
    }

    /**
     * Only write access is checked, but all three permissions are requested with code 1. When it
     * is missing, saving continues only from onRequestPermissionsResult.
     */
    private void saveToExternal(String url) {
        final String[] PERMISSIONS = { // 需要申请的权限
                Manifest.permission.SET_WALLPAPER,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // 1. 动态检查权限
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) { // 没有权限时主动申请权限
            // 2. 动态请求权限
            ActivityCompat.requestPermissions(this, PERMISSIONS,1);
        }
        else {
            saveAction(url);
        }
    }

    /**
     * "NO" just closes the dialog. On API 24 and later, "YES" sets only the lock-screen wallpaper;
     * on older versions the plain setStream call sets the system wallpaper.
     */
    private void setWallPaper(final String filePath) {
        new AlertDialog.Builder(this)
                .setMessage("Set this image as Wallpaper now?")
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(BaseActivity.this);
                            FileInputStream fis1 = new FileInputStream(filePath);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                wallpaperManager.setStream(fis1, null, true, WallpaperManager.FLAG_LOCK);
                            } else {
                                wallpaperManager.setStream(fis1);
                            }
                            fis1.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                })
                .create().show();
    }

    /**
     * Follows 302 and 301 responses by opening a fresh connection to the Location header, calling
     * itself until it reaches a connection whose code is neither of these.
     */
    private URLConnection reload(URLConnection con) throws IOException {
        HttpURLConnection basehttp = (HttpURLConnection) con;
        int responseCode = basehttp.getResponseCode();
        if(responseCode==HttpURLConnection.HTTP_MOVED_TEMP||responseCode==HttpURLConnection.HTTP_MOVED_PERM){
            URL url = new URL(basehttp.getHeaderField("location"));
            URLConnection uc = url.openConnection();
            return reload(uc);
        }
        return con;
    }
    /**
     * Returns the cache path on a 200 response, and null for other codes or any exception. Spaces
     * are encoded first, so "a b.jpg" becomes "a%20b.jpg". The file is named after the requested
     * URI's last segment, not the redirected one.
     */
    protected String loadRemoteFile(Uri uri) {
        try {
            String link = uri.toString();
            link = link.replace(" ", "%20");

            URL url = new URL(link);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            int respond_code = connection.getResponseCode();
            // kludge for doing a double hop on a redirection sequence.
            if ((respond_code == HttpURLConnection.HTTP_MOVED_TEMP) ||
                    (respond_code == HttpURLConnection.HTTP_MOVED_PERM)) {
                    connection = (HttpURLConnection) reload(connection);
                    respond_code = connection.getResponseCode();
            }

            if (respond_code == HttpURLConnection.HTTP_OK) {
                InputStream input = connection.getInputStream();
                String fname = uri.getLastPathSegment();
                String cacheName = getCacheName(fname);

                FileOutputStream fos = new FileOutputStream(cacheName);
                byte[] data = new byte[4096];
                int len;
                while ((len = input.read(data)) > 0) {
                    fos.write(data, 0, len);
                }
                fos.close();
                input.close();
                return cacheName;
            }
        } catch (Exception e) { // other exceptions ignore
            Log.d("xxoo", "fails to download:" + uri);
        }
        return null;
    }

    /**
     * Joins the app's private files directory and the name, adding a "/" between them if the path
     * lacks one. No subdirectory is created.
     */
    protected String getCacheName(String fname) {
        String dir = getFilesDir().getAbsolutePath();
        Log.d("xxoo", "cache path = " + dir);
        if (!dir.endsWith("/"))
            dir += "/";
        return dir + fname;
    }

    /**
     * Returns null when the file is not cached; nothing is fetched despite the log text.
     */
    protected InputStream getDataFile(String fname) {
        FileInputStream fis = null;
        try {
            String cacheName = getCacheName(fname);
            fis = new FileInputStream(cacheName);
        } catch (FileNotFoundException e) {
            Log.d("xxoo", "loading from remote:" + fname);
        }
        return fis;
    }

    /*
    * Method to load a file from assets folder
    * if the file exist, return stream object. Otherwise, return null
     */
    protected InputStream getAssetsFile(String fname) {
        AssetManager am = getAssets();
        InputStream fis = null;
        try
        {
            fis = am.open(fname);
        } catch (IOException e)
        {
            Log.d("xxoo", "not found in assets:" + fname);
        }
        return fis;
    }

    /**
     * Reads the first signing certificate of this app's own package.
     */
    private static byte[] getSign(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        Signature sign = packageInfo.signatures[0];
        return sign.toByteArray();
    }

    /**
     * Returns 0 when the certificate's serial number, in hex, matches the fixed value ignoring
     * case. It returns -1 otherwise or on a lookup or parse error.
     */
    private static int parseSignature(Context context) {
        int isValid =-1;
        try {
            byte[] sign = getSign(context);
            if (sign != null) {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(sign));
                if(cert.getSerialNumber().toString(16).equalsIgnoreCase("173d70fd"))
                    isValid = 0;
            }
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isValid;
    }

    /**
     * Sends a GET with a 5 s connect timeout and no read timeout. It returns null for any code
     * other than 200 or 400, such as 404. Connection failures propagate as IOException.
     */
    static String fetchData(String linkUrl) throws IOException {
        URL url = new URL(linkUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(5000);
        int respond = connection.getResponseCode();
        // A 400 response body is also returned, read from the error stream, since getInputStream
        // throws on a 400. The whole body is decoded as UTF-8 at once, so a multibyte character
        // split across reads stays whole.
        if (respond == HttpURLConnection.HTTP_OK || respond == HttpURLConnection.HTTP_BAD_REQUEST) {
            byte[] buff = new byte[1024];
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream is = respond == HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
            int len;
            while ((len = is.read(buff)) > 0) {
                body.write(buff, 0, len);
            }
            is.close();
            return body.toString("UTF-8");
        }
        return null;
    }

    /**
     * Returns the pixel gap between the full display height and the usable height.
     * The result is 0 when no bar takes vertical space.
     */
    public int getNavigationBarHeight(){
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        Point realSize = new Point();
        display.getSize(size);
        display.getRealSize(realSize);
        // For example, a real height of 2340 px and a usable height of 2214 px give 126.
        return realSize.y - size.y;
    }

    /**
     * Reads the platform's status bar dimension in pixels, and returns 0 if the resource id is not
     * found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * An image button that also carries its record and thumbnail path. It draws its bitmap scaled
     * to cover the view, with corners rounded at a 20 px radius.
     */
    class MyButton extends AppCompatImageButton {

        private BitmapShader mBitmapShader;
        private int mBorderRadius = 20;
        private Matrix mMatrix;
        private Paint mPaint;
        public MyButton(Context context) {
            super(context);
            mMatrix = new Matrix();
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
        }
        JSONObject image;
        String thumbnail;
        @Override
        protected void onDraw(Canvas canvas) {
            Drawable mDrawable = getDrawable();
            // A non-bitmap drawable, or any background, falls back to normal drawing; setImageFor
            // clears the background to enable the rounded path.
            if (mDrawable == null || !(mDrawable instanceof BitmapDrawable) || getBackground() != null) {
                super.onDraw(canvas);
                return;
            }
            Bitmap bmp = ((BitmapDrawable)mDrawable).getBitmap();
            if( bmp == null){
                super.onDraw(canvas);
                return;
            }

            mBitmapShader = new BitmapShader(bmp, Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP);

            float scale = 1.0f;
            // For example, a 200x100 bitmap on a 300x300 button gives max(1.5, 3) = 3, so the
            // bitmap scales to 600x300. It is drawn from the top-left corner, and the right part
            // is cut off.
            if (bmp.getWidth() != getWidth() || bmp.getHeight() != getHeight()){
                // scale the bitmap so it covers the whole button
                scale = Math.max(getWidth() * 1.0f / bmp.getWidth(), getHeight()
                        * 1.0f / bmp.getHeight());
            }
            mMatrix.setScale(scale, scale);
            mBitmapShader.setLocalMatrix(mMatrix);
            mPaint.setShader(mBitmapShader);

            // Fills the whole view with the shader; CLAMP repeats edge pixels if the scaled bitmap
            // falls short.
            canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()),
                    mBorderRadius, mBorderRadius, mPaint);
        }

    }

}
