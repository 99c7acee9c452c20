/*
 * Fetches cover images from the selected server over HTTP with basic auth, decodes them into a
 * downsampled Bitmap, optionally overlays a gloss image, and places the result in an ImageView
 * with an animation. download copies the raw bytes to a fixed file in app data and records the URL
 * in preferences. processAlbumArt instead downloads the image, writes a temporary file, decodes it
 * and deletes the file. A volatile cancelled flag is checked between stages, so a cancel from
 * another thread stops work and yields a null bitmap, while URLs ending in nocover.png use the
 * bundled drawable.
 */
package com.jalrerix.foobar2000controller.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.activity.Preferences;
import com.jalrerix.foobar2000controller.common.holder.Server;
import net.iharder.Base64;
import com.jalrerix.foobar2000controller.common.utils.PatchInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class AlbumArt {
    private Bitmap albumArtBitmap;
    private String                      url;
    private String oldURL = "";
    private int effect;
    private Context context;
    private ImageView view;
    /**
     * Volatile because cancel() can run on another thread while a download or decode loop polls
     * this flag.
     */
    private volatile boolean cancelled = false;
    private Animation animation;
    private int animationResource;
    private boolean setAnimation = true;
    private boolean outOfMemory = false;
    private String path = "";

    public final static String ALBUM_ART_PATH = "album_art_path";

    final static int NO_EFFECT  = 0;
    final static int GLOSSY_1   = 1;

    public AlbumArt() {

    }

    public AlbumArt(String url, int effect, ImageView view, Context context){
        this.url = url;
        this.effect = effect;
        this.view = view;
        this.context = context;
    }

    public AlbumArt(String url, Context context){
        this.url = url;
        this.context = context;
        // The saved file's extension follows the source: the bundled no-cover image is written as
        // PNG, and everything else goes to albumart.jpg.
        path = Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/albumart.jpg";
        if (url.endsWith("nocover.png")) {
            path = Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/albumart.png";
        }
    }


  /*
   * Downloads the albumArt from the server and writes it to a file.
   */
    public boolean download(){
        InputStream imageStream;
        OutputStream fileStream;

        // The no-cover case writes the bundled drawable as PNG and reports success even when that
        // write throws.
        if (url.endsWith("nocover.png")) {
            try {
                BitmapDrawable temp = (BitmapDrawable) context.getResources().getDrawable(R.drawable.nocover);
                Bitmap bmp = temp.getBitmap();
                FileOutputStream fos = new FileOutputStream(path);
                bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.close();
                Preferences.putStringPreference(ALBUM_ART_PATH, url, context);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }

        int numOfRetries = 0;
        try {
            byte[] byteArray = new byte[1500];

            imageStream = null;
            fileStream = null;

            // At most two attempts, with a one-second pause before the second; if both return
            // null, the read below throws and the outer catch makes the method return false.
            while (imageStream == null && numOfRetries < 2) {
                if (numOfRetries != 0) {
                    Thread.sleep(1000);
                }
                imageStream = downloadAlbumArt(url);
                numOfRetries++;
            }

            numOfRetries = 0;
            while (fileStream == null && numOfRetries < 2) {
                if (numOfRetries != 0) {
                    Thread.sleep(1000);
                }
                fileStream = new FileOutputStream(path);
                numOfRetries++;
            }

            try {
                int bytesRead = 0;

                // Copies in 1500-byte chunks until read returns -1 at end of stream or a cancel is
                // seen.
                while (!((bytesRead = imageStream.read(byteArray, 0, byteArray.length)) < 0) && !cancelled) {
                    fileStream.write(byteArray, 0, bytesRead);
                }

                // The URL is stored only after the copy loop, so the preference names the URL of
                // the file last written.
                Preferences.putStringPreference(ALBUM_ART_PATH, url, context);
                return true;
            } finally {
                fileStream.close();
                if (imageStream != null) imageStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Bitmap readBitmapImage(String imageInSD, int size) {
        return readBitmapImage(imageInSD, size, size);
    }

    /*
     * Read album art image from SD card. Pass image size width and height
     * as parameters
     */
    public static Bitmap readBitmapImage(String imageInSD, int width, int height){
        BitmapFactory.Options bOptions = new BitmapFactory.Options();
        bOptions.inTempStorage = new byte[16*1024];

        BitmapFactory.Options options_bitmap = new BitmapFactory.Options();
        // The first pass reads only the image dimensions, without allocating pixels.
        options_bitmap.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageInSD, options_bitmap);

        int width_from_file = options_bitmap.outWidth;
        int height_from_file = options_bitmap.outHeight;
        boolean fits_within_bounds = false;

        if (width_from_file <= width && height_from_file <= height) {
            fits_within_bounds = true;
        }

        BitmapFactory.Options resample = new BitmapFactory.Options();

        if (fits_within_bounds == false) {
            int width_tmp = options_bitmap.outWidth;
            int height_tmp = options_bitmap.outHeight;
            // Each halving that still leaves both sides at or above the target adds one to scale.
            // For example, 4000x4000 into 500 halves to 2000 (2), 1000 (3) and 500 (4), then 250
            // is too small, so inSampleSize is 4.
            int scale = 1;

            /* Determine approximate scale to reduce */
            while (true) {
                if (width_tmp / 2 < width || height_tmp / 2 < height) {
                    break;
                }

                width_tmp /= 2;
                height_tmp /= 2;
                scale++;
            }

            resample.inSampleSize = scale;
        }

        Bitmap bitmap = null;

        try {
            // An image already within bounds is decoded with default options; an OutOfMemoryError
            // is caught and null is returned.
            bitmap = BitmapFactory.decodeFile(imageInSD, resample);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    public String getPath() {
        return path;
    }

    /**
     * Returns true only when a cancel was observed, clearing the flag so the object can run again.
     * A normal run returns false, and the result is read through getAlbumArt.
     */
    public boolean processAlbumArt() {
        try {
            if (!cancelled) albumArtBitmap = createBitmap(url);
            if (cancelled) {
                cancelled = false;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public Bitmap getAlbumArt() {
        return albumArtBitmap;
    }

    public void setEffect(int effect) {
        this.effect = effect;
        applyEffect(effect);
    }

    public int getEffect() {
        return effect;
    }

    private void applyEffect(int effect) {
        switch (effect) {
            case NO_EFFECT:

                break;

            // Scales the cover to the gloss drawable's size, copies it into a mutable RGB_565
            // bitmap and draws the gloss on top at 0,0. It needs a non-null album art bitmap, and
            // on OutOfMemoryError the previous bitmap is kept.
            case GLOSSY_1:
                try {
                    System.gc();
                    Bitmap topImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.gloss);
                    int width = getWidth();
                    int height = getHeight();

                    int newWidth = topImage.getWidth();
                    int newHeight = topImage.getHeight();

                    // calculate the scale to the gloss image size
                    float scaleWidth = ((float) newWidth) / width;
                    // For example, a 500x500 cover under a 300x300 gloss gives 0.6 on both axes,
                    // so the scaled cover matches the gloss exactly.
                    float scaleHeight = ((float) newHeight) / height;

                    // Create a matrix for the manipulation
                    Matrix matrix = new Matrix();
                    // Resize the bit map

                    matrix.postScale(scaleWidth, scaleHeight);

                    Bitmap bottomImageScaled = Bitmap.createBitmap(getAlbumArt(), 0, 0, width, height, matrix, true);
                    // copy produces a mutable bitmap, which a Canvas needs to draw into.
                    Bitmap bottomImage = bottomImageScaled.copy(Bitmap.Config.RGB_565, true);

                    Canvas glossArt = new Canvas(bottomImage);
                    glossArt.drawBitmap(topImage, 0, 0, null);

                    albumArtBitmap = bottomImage;
                } catch (java.lang.OutOfMemoryError e) {

                }
                break;
        }
    }

    public Integer[] getDimensions() {
        return getDimensionsPrivate();
    }

    public Integer getWidth() {
        return getDimensionsPrivate()[0];
    }

    public Integer getHeight() {
        return getDimensionsPrivate()[1];
    }

    /**
     * Reads the current bitmap on each call, so it must be non-null, and the values change after
     * applyEffect resizes it.
     */
    private Integer[] getDimensionsPrivate() {
        Integer out[] = new Integer[2];
        out[0] = getAlbumArt().getWidth();
        out[1] = getAlbumArt().getHeight();
        return out;
    }

    public Integer getSize() {
        return null;
    }

    /**
     * Returns the URL as it was before renderBitmap rewrote the url field into a file name; it
     * stays empty until a render to file has started.
     */
    public String getURL() {
        return oldURL;
    }

    /**
     * Compares against the current url field, which renderBitmap rewrites and cancel() sets to an
     * empty string.
     */
    public boolean equals(String url) {
        return this.url.equals(url);
    }

    /********************* PRIVATE INTERFACE ******************************/

    private Bitmap createBitmap(String url) {
        Bitmap artBitmap = null;
        if (url.endsWith("nocover.png")) {
            try {
                BitmapDrawable temp = (BitmapDrawable) context.getResources().getDrawable(R.drawable.nocover);
                artBitmap = temp.getBitmap();
            } catch (java.lang.OutOfMemoryError e) {
                System.gc();
                e.printStackTrace();
            }
            return artBitmap;
        }

        PatchInputStream pis = downloadAlbumArt(url);
        // Cancellation is checked both before and after decoding, so a late cancel discards a
        // finished bitmap.
        if (!cancelled) {
            artBitmap = renderBitmap(pis);
            if (cancelled) {
                artBitmap = null;
            }
        }

        return artBitmap;
    }

    /*
    * Downloads album art with the URL specified. Returns PatchInputStream of the downloaded bitmap.
    * */
    private PatchInputStream downloadAlbumArt(String url) {
        // Connection settings come from the server whose id is stored under selectedServerId, and
        // the given url is a path appended after host and port.
        final Server server = new Server((int) Preferences.getLongPreference("selectedServerId", context), context);

        String ip = server.getIP(),
        port = server.getPort(),
        user = server.getUser(),
        pass = server.getPass();

        // A non-numeric timeout throws NumberFormatException to the caller; processAlbumArt
        // catches it and leaves albumArtBitmap as it was.
        int timeout = Integer.parseInt(server.getTimeout());
        String URL = "http://" + ip + ":" + port + url;
        InputStream is = OpenHttpConnection(URL, timeout, user, pass);

        // Null when cancelled or when the connection yielded no stream.
        if (!cancelled && is != null) return new PatchInputStream(is);
        else return null;
    }

    /*
    * Renders bitmap from PatchInputStream.
    * It tries to write bitmap to file and then retrieve it from there to
    * avoid out of memory error.
    * */
    private Bitmap renderBitmap(PatchInputStream pis) {
        Bitmap bm = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        boolean toFile = true;
        String state = Environment.getExternalStorageState();
        String fileURL = Environment.getExternalStorageDirectory().getPath();

        // Storage is chosen in this order: mounted external storage, then the app's cache
        // directory if it is writable, else decoding straight from the network stream.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            fileURL = Environment.getExternalStorageDirectory().getPath();
            toFile = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            toFile = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            toFile = false;
        }

        // if can't write to SD card, try writing to internal storage
        if (!toFile) {
            File mFile = new File(Environment.getDataDirectory() +"/data/" + context.getResources().getString(R.string.app_package) + "/cache/");

            if (mFile.canWrite()) {
                fileURL = Environment.getDataDirectory() +"/data/" + context.getResources().getString(R.string.app_package) + "/cache/";
                toFile = true;
            }
        }

        // if can't write at all, try to render using inputstream
        if (!toFile) {
            // In the direct-decode fallback, an OutOfMemoryError sets outOfMemory and substitutes
            // the bundled no-cover image.
            try {
                System.gc();
                bm = BitmapFactory.decodeStream(pis, null, opts);
            } catch (java.lang.OutOfMemoryError e) {
                outOfMemory = true;
                e.printStackTrace();
                System.gc();
                BitmapDrawable temp = (BitmapDrawable) context.getResources().getDrawable(R.drawable.nocover);
                bm = temp.getBitmap();
            }
        } else {
            try {
                System.gc();

                // The original URL is saved before the url field becomes a relative file name.
                // With folder music, /music/img/cover.jpg becomes /cover.jpg, because every
                // occurrence of /music and then of /img is removed.
                oldURL = url;
                Server server = new Server((int) Preferences.getLongPreference("selectedServerId", context), context);
                url = url.replace("/" + server.getFolder(), "");
                url = url.replace("/img", "");

                // write to file, create it if does not exist
                File file = new File(fileURL + url);
                // Rejects names whose canonical path leaves the storage folder, for example
                // through .. segments.
                if (!isInsideFolder(new File(fileURL), file)) {
                    throw new IOException("Album art path outside storage folder: " + url);
                }
                if (!file.exists()) file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                byte[] buf = new byte[2000];
                int len = 0;

                try {
                    // Stops when read returns -1 or a cancel is seen, and the finally closes both
                    // streams either way.
                    while ((len = pis.read(buf)) > 0 && !cancelled) {
                        fos.write(buf, 0, len);
                    }
                } finally {
                    fos.close();
                    if (pis != null) pis.close();
                }

                // if cancelled, delete file and return null
                if (cancelled) {
                    // A cancelled copy leaves a partial file behind, so that file is deleted and
                    // null is returned.
                    file.delete();
                    return null;
                }

                // if did not cancel, decode bitmap from file and return it
                bm = decodeBitmapFromFile(file);

                // if bitmap is still null, fall back to the no-cover image
                if (bm == null) {
                    BitmapDrawable temp = (BitmapDrawable) context.getResources().getDrawable(R.drawable.nocover);
                    bm = temp.getBitmap();
                }
            } catch (IOException e) {
                // On IOException, bm stays null and no decode is attempted.
                e.printStackTrace();
            }
        }
        return bm;
    }

    /**
     * Canonical paths resolve .. segments and symbolic links. The trailing separator stops a
     * sibling such as /cache2 from matching the folder /cache by prefix.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) folderPath += File.separator;
        return file.getCanonicalPath().startsWith(folderPath);
    }

    private Bitmap decodeBitmapFromFile(File f) {
        Bitmap bm = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);

            //Find the scale value.
            int width_tmp = o.outWidth;
            int height_tmp = o.outHeight;
            // Uses the same halving rule as readBitmapImage with a fixed 450 target. For example,
            // 1800x1800 halves to 900 (2) and 450 (3), then 225 is too small, so inSampleSize is
            // 3.
            int scale = 1;
            while (true) {
                if (width_tmp / 2 < 450 || height_tmp / 2 < 450) break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale++;
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            bm = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
            // The file serves only as a buffer and is deleted on every path, whether the decode
            // succeeds or fails.
            f.delete();
        } catch (Exception e) {
            System.gc();
            f.delete();
        } catch (java.lang.OutOfMemoryError e) {
            System.gc();
            f.delete();
            // Running out of memory also cancels, which clears url and makes createBitmap discard
            // the result.
            cancel();
        }
        return bm;
    }

    public void placeAlbumArt() {
        // Both overloads animate the view passed to the constructor, so that view must be non-null
        // even when another view receives the image.
        if (setAnimation) setAnimation(R.anim.scale_in);
        view.setImageBitmap(getAlbumArt());
    }

    public void placeAlbumArt(ImageView view) {
        if (setAnimation) setAnimation(R.anim.push_left_in);
        view.setImageBitmap(getAlbumArt());
    }

    public void setAnimation(int animation) {
        animationResource = animation;
        this.animation = AnimationUtils.loadAnimation(context, animationResource);
        this.animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // The view is made visible as the animation starts, so callers can keep it hidden
                // until then.
                view.setVisibility(View.VISIBLE);
            }

        });
        view.setAnimation(this.animation);
    }

    private InputStream OpenHttpConnection(String urlString, int timeout, String user, String pass) {
        InputStream in = null;

        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            return in;
        }

        URLConnection conn;
        try {
            conn = url.openConnection();
            conn.setConnectTimeout(timeout);
            try {
                if (!(conn instanceof HttpURLConnection))
                    throw new IOException("Not an HTTP connection");
            } catch (IOException e) {
                e.printStackTrace();
            }

            HttpURLConnection httpConn = (HttpURLConnection) conn;

            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.setConnectTimeout(timeout);
            String userpass = user + ":" + pass;
            // Credentials are sent as HTTP Basic auth: the word Basic followed by the Base64 of
            // user:pass.
            String basicAuth = "Basic " + new String(Base64.encodeBytes(userpass.getBytes()));
            conn.setRequestProperty ("Authorization", basicAuth);
            httpConn.connect();

            int responseCode = httpConn.getResponseCode();

            // Any status other than 200, a cancel, or an IOException leaves the returned stream
            // null.
            if (responseCode == HttpURLConnection.HTTP_OK && !cancelled) {
                in = httpConn.getInputStream();
            }

        } catch (IOException e){

        }
        return in;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        // Afterwards, equals() compares against an empty string.
        cancelled = true;
        url = "";
    }

    public boolean isOutOfMemory() {
        return outOfMemory;
    }

    public void setOutOfMemory(boolean b) {
        outOfMemory = b;
    }

    /**
     * Returns the shorter side of the default display in pixels, for example 720 for a 720x1280
     * screen.
     */
    public static int getMaxSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        return Math.min(width, height);
    }
}
