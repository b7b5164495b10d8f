/*
 * Robolectric tests that call XxcTest's methods directly with Result-backed promises and check
 * their effects. The video methods are checked by reading the track durations of their output
 * files with mp4parser, and the image-cache calls against Fresco's real disk cache. The other
 * calls are checked by their resolved values and the files they write. The RecordingWebView shadow
 * lets the webView test see which view loaded what, and on which thread.
 */
package com.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.react.App;
import com.facebook.react.App.Result;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.modules.fresco.FrescoModule;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * XxcTest (TestModule): video calls read back with mp4parser, Fresco's disk caches, and the
 * small calls. Its HTTP cache calls are tested in DownloadTest, beside a server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = RecordingWebView.class)
public class TestModuleTest {

    /**
     * Turns a test resource under /media into a file path. The resource must be on the classpath,
     * or getResource returns null.
     */
    static String media(String name) {
        return new File(TestModuleTest.class.getResource("/media/" + name).getPath()).getPath();
    }

    /** Seconds of each track of the file at path, by handler ("vide", "soun"). */
    static Map<String, Double> tracks(String path) throws Exception {
        // Keyed by handler, so a file with two tracks of the same kind keeps only the last one.
        Map<String, Double> seconds = new HashMap<>();
        Movie movie = MovieCreator.build(path);
        for (Track track : movie.getTracks()) {
            long sum = 0;
            for (long d : track.getSampleDurations()) {
                sum += d;
            }
            // Sample durations are in timescale units. A track totalling 90000 units at a
            // timescale of 45000 lasts 2.0 seconds.
            seconds.put(track.getHandler(), (double) sum / track.getTrackMetaData().getTimescale());
        }
        return seconds;
    }

    static String out(String name) {
        // Outputs are written to the app's cache folder.
        return new File(App.app().getCacheDir(), name).getPath();
    }

    @Test
    public void videoCallsWriteTheirOutFiles() throws Exception {
        TestModule module = new App().module("XxcTest");
        Result appended = new Result();
        // The same clip twice, so each track of the result should last twice as long.
        module.appendMp4List(JavaOnlyArray.of(media("clip.mp4"), media("clip.mp4")), out("a.mp4"), App.promise(appended));
        Map<String, Double> clip = tracks(media("clip.mp4"));
        // resolved() also shows that the promise value is the output path.
        Map<String, Double> a = tracks((String) appended.resolved());
        assertEquals(2 * clip.get("vide"), a.get("vide"), 0.01);
        assertEquals(2 * clip.get("soun"), a.get("soun"), 0.01);

        // The promise is not awaited, so the file is read as soon as the call returns.
        module.muxM4AMp4(media("clip.mp4"), media("clip.m4a"), out("m.mp4"), App.promise(new Result()));
        Map<String, Double> m = tracks(out("m.mp4"));
        assertEquals(clip.get("vide"), m.get("vide"), 0.01);
        assertEquals(tracks(media("clip.m4a")).get("soun"), m.get("soun"), 0.01);

        module.muxAacMp4(media("clip.mp4"), media("clip.aac"), out("c.mp4"), App.promise(new Result()));
        Map<String, Double> c = tracks(out("c.mp4"));
        assertEquals(clip.get("vide"), c.get("vide"), 0.01);
        // 2 s of sound in whole AAC frames of 1024 samples, with the encoder's priming
        assertEquals(2.0, c.get("soun"), 0.15);

        // Cropping from 1 to 2 leaves about one second of each track.
        module.cropMp4(media("clip.mp4"), 1, 2, out("crop.mp4"), App.promise(new Result()));
        Map<String, Double> crop = tracks(out("crop.mp4"));
        assertEquals(1.0, crop.get("vide"), 0.1);
        assertEquals(1.0, crop.get("soun"), 0.1);
    }

    @Test
    public void videoCallsRejectAFileThatCantBeRead() throws Exception {
        TestModule module = new App().module("XxcTest");
        // One Result per call, so each failure is checked separately.
        Result[] results = {new Result(), new Result(), new Result(), new Result()};
        module.appendMp4List(JavaOnlyArray.of("/no/such.mp4"), out("x.mp4"), App.promise(results[0]));
        module.muxM4AMp4(media("clip.mp4"), "/no/such.m4a", out("x.mp4"), App.promise(results[1]));
        module.muxAacMp4("/no/such.mp4", media("clip.aac"), out("x.mp4"), App.promise(results[2]));
        module.cropMp4("/no/such.mp4", 0, 1, out("x.mp4"), App.promise(results[3]));
        for (Result r : results) {
            // await fails the test if a promise stays unsettled for about 10 s.
            r.await();
            assertTrue(r.rejected);
        }
    }

    @Test
    public void imageCacheSizeCountsFrescoDiskCachesAndClearEmptiesThem() throws Exception {
        App app = new App();
        // Initialising FrescoModule sets up the image pipeline that getInstance returns.
        new FrescoModule(app.context).initialize();
        // One 1000-byte entry gives the cache a known minimum size.
        BinaryResource entry = ImagePipelineFactory.getInstance().getMainFileCache()
                .insert(new SimpleCacheKey("a"), out -> out.write(new byte[1000]));
        TestModule module = app.module("XxcTest");
        Result size = new Result();
        module.getImageCacheSize(App.promise(size));
        // the small-image cache shares the main cache's folder here, so both count the entry
        assertTrue((Double) size.resolved() >= entry.size());
        module.clearImageCache(App.promise(new Result()));
        Result cleared = new Result();
        module.getImageCacheSize(App.promise(cleared));
        // The size comes back as a Double, so zero is compared as 0.0.
        assertEquals(0.0, cleared.resolved());
    }

    @Test
    public void smallCalls() throws Exception {
        TestModule module = new App().module("XxcTest");
        Result sdk = new Result();
        module.getAndroidInfo(App.promise(sdk));
        assertEquals(35, sdk.resolved());
        Result exists = new Result();
        module.fileExists(media("clip.mp4"), App.promise(exists));
        assertEquals(true, exists.resolved());
        Result missing = new Result();
        module.fileExists("/no/such", App.promise(missing));
        assertEquals(false, missing.resolved());
        Result uri = new Result();
        // getUri turns a file URI into its path, and getUriString goes the other way.
        module.getUri("file:///sdcard/v.mp4", App.promise(uri));
        assertEquals("/sdcard/v.mp4", uri.resolved());
        Result uriString = new Result();
        module.getUriString("/sdcard/v.mp4", App.promise(uriString));
        assertEquals("file:///sdcard/v.mp4", uriString.resolved());
    }

    @Test
    public void getImageByVideoSavesAFrameUnderShipingjietu() throws Exception {
        TestModule module = new App().module("XxcTest");
        Uri video = Uri.parse("file:///sdcard/v.mp4");
        // the shadow's getFrameAtTime() gives the frame at time 1
        ShadowMediaMetadataRetriever.addFrame(App.app(), video, 1, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        Result frame = new Result();
        module.getImageByVideo(video.toString(), "frame", App.promise(frame));
        // The frame is saved as the given name plus .png, under shipingjietu in external storage.
        File file = new File(Environment.getExternalStorageDirectory(), "shipingjietu/frame.png");
        assertEquals(file.getPath(), frame.resolved());
        assertTrue(file.length() > 0);
        Result outside = new Result();
        // A name that climbs out of that folder resolves null.
        module.getImageByVideo(video.toString(), "../frame", App.promise(outside));
        assertNull(outside.resolved());
    }

    @Test
    public void webViewLoadsTheUrlInAWebView2() throws Exception {
        final TestModule module = new App().module("XxcTest");
        final Result result = new Result();
        // the bridge calls from its own thread; the view is built and loaded on the main thread
        Thread bridge = new Thread(() -> module.webView("https://example.com/", App.promise(result)));
        bridge.start();
        // join makes sure the call has posted its work before the main looper is idled, which is
        // when the view is built and loaded.
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(result.resolved());
        // Loads are appended in order, so the last one is the module's.
        Object[] load = RecordingWebView.LOADS.get(RecordingWebView.LOADS.size() - 1);
        assertTrue(load[0] instanceof WebView2);
        assertEquals("https://example.com/", load[1]);
        // The load ran on the main looper's thread, not on the bridge thread.
        assertEquals(Looper.getMainLooper().getThread(), load[2]);
    }
}
