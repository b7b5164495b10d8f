/*
 * Checks the Update, NewUpdateModule and ShareImage calls other than downloads, each through a
 * fresh App, reading promise outcomes from Result objects and started intents from Robolectric
 * shadows. encrypt and KEY are public so that DownloadTest can build its encrypted URL lists the
 * same way. assertViewsApk holds the checks shared by both install paths: Update starts the
 * installer directly, while NewUpdateModule goes through InstallAPPService.
 */
package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.facebook.react.App;
import com.facebook.react.App.Result;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import service.InstallAPPService;
import shareImage.ShareImage;
import telneBex.newUpdate.NewUpdateModule;

/**
 * Update, NewUpdateModule and ShareImage, but for downloads.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class UpdateTest {
    /**
     * 16 ASCII characters give the 16-byte key of AES-128.
     */
    public static final String KEY = "0123456789abcdef";

    /**
     * AES in ECB mode with PKCS5 padding, then Base64 with NO_WRAP so the result has no line
     * breaks and fits inside a JSON string; Update.AESDecrypt must reverse exactly this.
     */
    public static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    @Test
    public void getVersionGivesTheManifestVersions() throws Exception {
        App app = new App();
        Result[] results = {new Result(), new Result()};
        // Both modules must report the test manifest's versionCode 1 and versionName "1.0".
        app.<Update>module("Update").getVersion(App.promise(results[0]));
        app.<NewUpdateModule>module("NewUpdateModule").getVersion(App.promise(results[1]));
        for (Result r : results) {
            JSONObject version = new JSONObject((String) r.resolved());
            assertEquals(1, version.getInt("versionCode"));
            assertEquals("1.0", version.getString("versionName"));
        }
    }

    @Test
    public void findFilePathAndRemoveFileLookInTheCacheDirectory() throws Exception {
        App app = new App();
        Update update = app.module("Update");
        File file = new File(App.app().getCacheDir(), "a.apk");
        assertTrue(file.createNewFile());
        Result found = new Result();
        // Resolves the full path while the file exists in the cache directory and null once it is
        // gone; removeFile from the other module deletes from that same directory.
        update.findFilePath("a.apk", App.promise(found));
        assertEquals(file.getPath(), found.resolved());
        Result removed = new Result();
        app.<NewUpdateModule>module("NewUpdateModule").removeFile("a.apk", App.promise(removed));
        assertNull(removed.resolved());
        assertFalse(file.exists());
        Result missing = new Result();
        update.findFilePath("a.apk", App.promise(missing));
        assertNull(missing.resolved());
    }

    @Test
    public void aesDecryptGivesThePlainTextAndRejectsAWrongKey() throws Exception {
        App app = new App();
        Update update = app.module("Update");
        Result plain = new Result();
        update.AESDecrypt(encrypt("http://x/app.apk"), KEY, App.promise(plain));
        assertEquals("http://x/app.apk", plain.resolved());
        Result wrong = new Result();
        // Decrypting with another 16-byte key must reject with the value "error"; await waits
        // until the promise is settled before the fields are read.
        update.AESDecrypt(encrypt("http://x/app.apk"), "fedcba9876543210", App.promise(wrong));
        wrong.await();
        assertTrue(wrong.rejected);
        assertEquals("error", wrong.value);
    }

    @Test
    public void installAppViewsTheApkThroughTheFileProvider() throws Exception {
        App app = new App();
        File apk = new File(App.app().getCacheDir(), "app.apk");
        apk.createNewFile();
        Result result = new Result();
        app.<Update>module("Update").installAPP(apk.getPath(), App.promise(result));
        assertNull(result.resolved());
        // Update starts the view intent from the activity itself, with no service in between.
        assertViewsApk(shadowOf(app.activity).getNextStartedActivity(), "app.apk");
    }

    /**
     * view asks the installer for the cache's apk through the FileProvider's content:// link, with
     * read permission: a file:// link throws on Android 7 and later.
     */
    static void assertViewsApk(Intent view, String apk) {
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.caltelio.router.provider/cache/" + apk, view.getData().toString());
        assertEquals("application/vnd.android.package-archive", view.getType());
        // Tests the read-grant bit within the intent's flags, since other flags may be set too.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void newInstallAppStartsTheServiceThatViewsTheApk() throws Exception {
        App app = new App();
        File apk = new File(App.app().getCacheDir(), "x.apk");
        apk.createNewFile();
        Result result = new Result();
        app.<NewUpdateModule>module("NewUpdateModule").installAPP(apk.getPath(), App.promise(result));
        assertNull(result.resolved());
        // NewUpdateModule only starts InstallAPPService with the apk path in the "apkPath" extra;
        // the view intent comes later, from the service.
        Intent start = shadowOf(app.activity).getNextStartedService();
        assertEquals(InstallAPPService.class.getName(), start.getComponent().getClassName());
        assertEquals(apk.getPath(), start.getStringExtra("apkPath"));
        // Runs the service's intent handling synchronously, so the activity it starts can be
        // checked next.
        InstallAPPService service = Robolectric.buildIntentService(InstallAPPService.class, start).handleIntent().get();
        assertViewsApk(shadowOf(service).getNextStartedActivity(), "x.apk");
        // Starting the install leaves the apk in place.
        assertTrue(apk.exists());
    }

    @Test
    public void shareStartsAChooserForTheImage() throws Exception {
        App app = new App();
        app.<ShareImage>module("ShareImage").share("file:///sdcard/a.png");
        // The chooser is started for a result and wraps the SEND intent, whose stream extra is the
        // given string parsed as a Uri.
        Intent chooser = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(Uri.parse("file:///sdcard/a.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
