/*
 * Native module, named XxcTest in JavaScript, that groups several helpers. It measures and clears
 * the shared HTTP cache and the image pipeline's disk caches. It joins, muxes and crops MP4 files
 * through mp4parser. It also checks files, turns paths into URIs, saves video thumbnails and opens
 * a WebView2. Every result returns through a Promise. The media methods share writeMovie, and
 * cropMp4 relies on syncTimeBefore and sampleAt to turn seconds into sample indexes.
 */
package com.test;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.coremedia.iso.boxes.Container;
import com.facebook.cache.disk.DiskStorageCache;
import com.facebook.cache.disk.FileCache;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.caltelio.router.MainActivity;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Cache;

public class TestModule extends ReactContextBaseJavaModule {
    private Context mContext;
    private Camera camera;
    private Boolean isLightOn = false;

    public TestModule(ReactApplicationContext reactContext) {
        // Required to initialize the native module
        super(reactContext);
        mContext = reactContext;

    }

    @ReactMethod
    public void clearCache(final Promise promise) {
        try {
            Cache cache = OkHttpClientProvider.getOkHttpClient().cache();
            if (cache != null) {
                // evictAll empties the cache and keeps it open; delete() would close it and fail
                // every later request of the shared client.
                cache.evictAll();
            }
            promise.resolve(null);
        } catch (IOException e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getHttpCacheSize(final Promise promise) {
        try {
            Cache cache = OkHttpClientProvider.getOkHttpClient().cache();
            // Size in bytes as a double, since the bridge carries numbers as doubles; for a
            // missing cache the conditional widens 0 to 0.0.
            promise.resolve(cache != null ? (double)cache.size() : 0);
        } catch (IOException e) {
            promise.reject(e);
        }
    }

    /**
     * Reflective handle to DiskStorageCache's private maybeUpdateFileCacheSize, looked up on first
     * use and reused afterwards.
     */
    static Method update = null;
    private void updateCacheSize(DiskStorageCache _cache) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        if (update == null) {
            update = DiskStorageCache.class.getDeclaredMethod("maybeUpdateFileCacheSize");
            update.setAccessible(true);
        }
        update.invoke(_cache);
    }

    @ReactMethod
    public void getImageCacheSize(final Promise promise) {
        FileCache _cache = ImagePipelineFactory.getInstance().getMainFileCache();
        long mainSize = _cache.getSize();

        // A negative size means the cache has not measured itself yet; forcing the update and
        // reading again gives the real value.
        if (mainSize < 0) {
            try {
                updateCacheSize((DiskStorageCache) _cache);
            } catch (Exception e) {
                promise.reject(e);
                // Returning here keeps the promise from also being resolved at the end.
                return;
            }
            mainSize = _cache.getSize();
        }

        _cache = ImagePipelineFactory.getInstance().getSmallImageFileCache();
        long smallSize = _cache.getSize();
        if (smallSize < 0) {
            try {
                updateCacheSize((DiskStorageCache) _cache);
            } catch (Exception e) {
                promise.reject(e);
                return;
            }
            smallSize = _cache.getSize();
        }

        // Sum of both disk caches: 3,000,000 main bytes plus 500,000 small bytes resolves
        // 3500000.0.
        promise.resolve((double)(mainSize + smallSize));
    }

    @ReactMethod
    public void clearImageCache(final Promise promise) {
        ImagePipelineFactory.getInstance().getMainFileCache().clearAll();
        ImagePipelineFactory.getInstance().getSmallImageFileCache().clearAll();
        promise.resolve(null);
    }

    @ReactMethod
    public void xxcTest() {
    }

    @Override
    public String getName() {
        // Name under which JavaScript finds this module among the native modules.
        return "XxcTest";
    }

    @ReactMethod
    public void getAndroidInfo(Promise promise) {
        int sdkVersion = Build.VERSION.SDK_INT;
        // Resolves the platform API level as an integer, such as 23.
        promise.resolve(sdkVersion);
    }

    private boolean isM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Joins the files in list order into outPath. For paths [a, b], each with one video and one
     * sound track, the output has one video track playing a then b, and one sound track in the
     * same order. Tracks of other kinds are dropped, and a kind with no tracks is left out. Any
     * read or write failure rejects the promise.
     */
    @ReactMethod
    public void appendMp4List(ReadableArray list, String outPath, Promise promise) {
        try {
            List<String> parmList = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                String item = list.getString(i);
                parmList.add(item);
            }
            // Video after video and sound after sound, in the order of the list.
            List<Track> videoTracks = new ArrayList<>();
            List<Track> audioTracks = new ArrayList<>();
            for (String item : parmList) {
                for (Track track : MovieCreator.build(item).getTracks()) {
                    // "vide" and "soun" are the MP4 handler types of video and sound tracks.
                    if ("vide".equals(track.getHandler())) {
                        videoTracks.add(track);
                    } else if ("soun".equals(track.getHandler())) {
                        audioTracks.add(track);
                    }
                }
            }
            Movie movie = new Movie();
            if (!videoTracks.isEmpty()) {
                movie.addTrack(new AppendTrack(videoTracks.toArray(new Track[0])));
            }
            if (!audioTracks.isEmpty()) {
                movie.addTrack(new AppendTrack(audioTracks.toArray(new Track[0])));
            }
            writeMovie(movie, outPath);
            promise.resolve(outPath);
        } catch (Exception error) {
            promise.reject(error);
            error.printStackTrace();
        }
    }

    /**
     * Keeps only the video tracks of mp4 and only the sound tracks of m4a, so outFile has the
     * first file's picture with the second file's audio.
     */
    @ReactMethod
    public void muxM4AMp4(String mp4, String m4a, String outFile, Promise promise) {
        try {
            Movie movie = new Movie();
            addTracks(movie, MovieCreator.build(mp4), "vide");
            addTracks(movie, MovieCreator.build(m4a), "soun");
            writeMovie(movie, outFile);
            promise.resolve(outFile);
        } catch (Exception e) {
            promise.reject(e);
            e.printStackTrace();
        }
    }

    /**
     * Like muxM4AMp4, but the audio is a raw AAC stream, wrapped as a track directly rather than
     * parsed as an MP4 container.
     */
    @ReactMethod
    public void muxAacMp4(String mp4, String aac, String outFile, Promise promise) {
        try {
            Movie movie = new Movie();
            addTracks(movie, MovieCreator.build(mp4), "vide");
            movie.addTrack(new AACTrackImpl(new FileDataSourceImpl(aac)));
            writeMovie(movie, outFile);
            promise.resolve(outFile);
        } catch (Exception e) {
            promise.reject(e);
            e.printStackTrace();
        }
    }

    /**
     * Cuts every track of mp4 to the span from begin to end seconds and writes it to outFile. All
     * tracks then use one shared start time, so audio stays aligned with video.
     */
    @ReactMethod
    public void cropMp4(String mp4, int begin, int end, String outFile, Promise promise) {
        try {
            Movie source = MovieCreator.build(mp4);
            // Video can only start on a sync sample: begin moves back to the one before it.
            double start = begin;
            for (Track track : source.getTracks()) {
                if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                    // Each pass can only move start earlier, so with several tracks that have sync
                    // samples the result lies at or before begin.
                    start = syncTimeBefore(track, start);
                }
            }
            Movie movie = new Movie();
            for (Track track : source.getTracks()) {
                // CroppedTrack takes samples from the first index up to, but not including, the
                // second.
                movie.addTrack(new CroppedTrack(track, sampleAt(track, start), sampleAt(track, end)));
            }
            writeMovie(movie, outFile);
            promise.resolve(outFile);
        } catch (Exception e) {
            promise.reject(e);
            e.printStackTrace();
        }
    }

    private static void addTracks(Movie to, Movie from, String handler) {
        for (Track track : from.getTracks()) {
            if (handler.equals(track.getHandler())) {
                to.addTrack(track);
            }
        }
    }

    private static void writeMovie(Movie movie, String outPath) throws IOException {
        // FileOutputStream replaces any file already at outPath. Closing in finally frees it even
        // when writing fails, and the exception still reaches the caller's reject.
        Container container = new DefaultMp4Builder().build(movie);
        FileOutputStream out = new FileOutputStream(outPath);
        try {
            container.writeContainer(out.getChannel());
        } finally {
            out.close();
        }
    }

    /**
     * Index of the first sample of track that starts at or after seconds.
     */
    private static long sampleAt(Track track, double seconds) {
        long timescale = track.getTrackMetaData().getTimescale();
        long[] durations = track.getSampleDurations();
        double time = 0;
        int i = 0;
        // Adds sample durations until the running start time reaches seconds. With 1-second
        // samples and seconds = 2.5, starts 0, 1 and 2 are passed and index 3 is returned. A time
        // past the end gives the sample count.
        while (i < durations.length && time < seconds) {
            time += (double) durations[i] / timescale;
            i++;
        }
        return i;
    }

    /**
     * Start time of the last sync sample of track that starts at or before seconds.
     */
    private static double syncTimeBefore(Track track, double seconds) {
        long[] sync = track.getSyncSamples();
        long timescale = track.getTrackMetaData().getTimescale();
        long[] durations = track.getSampleDurations();
        double time = 0;
        double result = 0;
        int s = 0;
        // Walks the samples and the ascending sync list together, keeping the start time of the
        // last sync sample reached while time is at most seconds. With 1-second samples, sync
        // samples 1 and 4 and seconds = 4.5, the result is 3.0. If no sync sample is reached, it
        // stays 0.
        for (int i = 0; i < durations.length && time <= seconds; i++) {
            // sync sample numbers start at 1
            if (s < sync.length && sync[s] == i + 1) {
                result = time;
                s++;
            }
            time += (double) durations[i] / timescale;
        }
        return result;
    }

    @ReactMethod
    public void fileExists(String file, Promise promise) {
        try {
            File _file = new File(file);
            if (!_file.exists()) {
                promise.resolve(false);
            } else {
                promise.resolve(true);
            }
        } catch (Exception e) {
            // Any exception from the check, such as one from a null path, resolves false instead
            // of rejecting.
            promise.resolve(false);
        }
    }

    /**
     * Saves a representative frame of the video as bitmapPath.png in the shipingjietu directory of
     * external storage and resolves that file's path. It resolves null, never rejecting, when no
     * frame can be read, when the name lands outside that directory, or when saving fails.
     */
    @ReactMethod
    public void getImageByVideo(String videoPath, String bitmapPath, Promise promise) {
        Uri uri = Uri.parse(videoPath);
        Bitmap bitmap;
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try {
            media.setDataSource(mContext, uri);
            bitmap = media.getFrameAtTime();
        } catch (IllegalArgumentException ex) {
            bitmap = null;
        } catch (RuntimeException ex) {
            bitmap = null;
        } finally {
            try {
                media.release();
            } catch (RuntimeException | IOException ex) {
                // the promise is settled once, below, by whether a frame was read
            }
        }

        if (bitmap == null) {
            promise.resolve(null);
        } else {
            File appDir = new File(Environment.getExternalStorageDirectory(), "shipingjietu");
            if (!appDir.exists()) {
                appDir.mkdir();
            }
            String fileName = bitmapPath + ".png";
            File file = new File(appDir, fileName);
            try {
                // A name such as "../x" would place the file outside appDir, so such names resolve
                // null.
                if (!isInsideDir(appDir, file)) {
                    promise.resolve(null);
                    return;
                }
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                }
                promise.resolve(file.getPath());
            } catch (Exception e) {
                promise.resolve(null);
            }
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Canonical paths resolve ".." and links. Appending the separator keeps /data/dirx/f from
        // counting as inside /data/dir.
        return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    }

    @ReactMethod
    public void getUri(String path, Promise promise) {
        String uri = Uri.parse(path).getPath();
        promise.resolve(uri);
    }

    @ReactMethod
    public void getUriString(String uriText, Promise promise) {
        String uri = Uri.parse("file://" + uriText).toString();
        promise.resolve(uri);
    }

    @ReactMethod
    public void webView(final String url, final Promise promise) {
        final MainActivity mainActivity = MainActivity.getMainActivity();
        // The WebView is built on the UI thread. The promise resolves once loading has started,
        // not when the page finishes.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView2 webView = new WebView2(mainActivity);
                webView.loadUrl(url);
                promise.resolve(null);
            }
        });
    }

}
