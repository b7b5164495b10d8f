/*
 * Bridge module, exposed to JS as "Update", that runs one APK download at a time, decrypts AES
 * text, manages cache files and launches the package installer directly. The single
 * mDownloadManager field holds the current download: starting a new download closes the previous
 * manager first, and cancel closes and clears it. Unlike NewUpdateModule, download passes an AES
 * key to DownloadManager, and installAPP builds and starts the install intent itself from the main
 * activity rather than through a service.
 */
package update;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.caltelio.router.MainActivity;

import download.DownloadListen;
import download.DownloadManager;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EncryptUtil;
import util.Util;

public class Update extends ReactContextBaseJavaModule {
    /**
     * Null until the first download and again after cancel, so at most one manager exists.
     */
    private DownloadManager mDownloadManager = null;
    private static String TAG = "UpdateApk";
    private ReactContext reactContext;

    public Update(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    // 返回在JS中调用的类名
    @Override
    public String getName() {
        return "Update";
    }

    /**
     * 获取原生版本信息
     *
     * @param p 回调函数
     */
    @ReactMethod
    public void getVersion(Promise p) {
        JSONObject o = new JSONObject();
        try {
            o.put("versionCode", Util.getVersionCode(MainActivity.getMainActivity()));
            o.put("versionName", Util.getVersionName(MainActivity.getMainActivity()));
            p.resolve(o.toString());
        } catch (Exception e) {
            p.reject("error", e.getMessage());
        }
    }

    /**
     * 下载
     */
    @ReactMethod
    public void download(String data, String apkName, String path, String AESKEY) {
        DownloadListen downloadListen = new DownloadListen(reactContext);
        try {
            JSONObject o = new JSONObject(data);
            if (o.has("urls")) {
                JSONArray urls = (JSONArray) o.get("urls");
                // The old manager is closed before it is replaced, so it is not left running
                // alongside the new one.
                if (mDownloadManager != null) {
                    mDownloadManager.close();
                }
                mDownloadManager = new DownloadManager(MainActivity.getMainActivity(), urls, apkName, downloadListen, AESKEY);
                mDownloadManager.startDownload(path);
            } else {
                Log.e(TAG, "this is no urls");
            }
        } catch (JSONException e) {
            // Parse errors reach JS through the listener with the fixed id "error", since this
            // method has no promise to reject.
            downloadListen.error(e, "error");
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * 寻找文件路径
     *
     * @param fileName 文件名
     */
    @ReactMethod
    public void findFilePath(String fileName, Promise promise) {
        try {
            File cacheDir = Util.getCacheDirectory(MainActivity.getMainActivity());
            File mFile = new File(cacheDir, fileName);
            // Resolves null for a missing file and the path string for an existing one.
            if (!mFile.exists()) {
                promise.resolve(null);
                mFile.delete();
            } else {
                promise.resolve(mFile.getPath());
            }

        } catch (IOException e) {
            e.printStackTrace();
            promise.reject("error", e.getMessage());
        }
    }

    /**
     * 取消下载
     */
    @ReactMethod
    public void cancel(Promise promise) {
        try {
            // Resolves null even when nothing was downloading.
            if (this.mDownloadManager != null) {
                this.mDownloadManager.close();
                this.mDownloadManager = null;
            }
            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error", e.getMessage());
        }
    }

    @ReactMethod
    public void installAPP(String apkPath, Promise p) {
        try {
            Log.e("install", "1");
            Log.e("install", apkPath);
            File apkFile = new File(apkPath);
            // Existence is only logged; a missing file still goes on to the installer, which then
            // reports the failure itself.
            if (apkFile.exists()) {
                Log.e("install", "文件存在");
            } else {
                Log.e("install", "文件不存在");
            }
            Log.e(TAG, "installAPP: " + apkFile.getAbsolutePath());
            Intent in = new Intent(Intent.ACTION_VIEW);
            // On API 24 and above, the APK is shared as a content URI from the FileProvider with a
            // read grant. Below that, a file URI is used and the file is made world-readable with
            // chmod 644 so the installer process can read it.
            if (Build.VERSION.SDK_INT >= 24) {
                // setFlags clears any earlier flags, so it must come before addFlags, or the read
                // grant would be lost.
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//加入标记
                Uri apkUri = FileProvider.getUriForFile(MainActivity.getMainActivity(), "com.caltelio.router.provider", apkFile);
                in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Log.d("======", "apkUri=" + apkUri);
                in.setDataAndType(apkUri, "application/vnd.android.package-archive");//必须
            } else {
                Uri uri = Uri.fromFile(apkFile);
                try {
                    Runtime.getRuntime().exec(new String[]{"chmod", "644", apkFile.getCanonicalPath()});
                } catch (IOException e) {
                    e.printStackTrace();
                }
                in.setDataAndType(uri, "application/vnd.android.package-archive");
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // The promise resolves once the installer activity is requested, not when installation
            // completes.
            MainActivity.getMainActivity().startActivity(in);
            p.resolve(null);
        } catch (Exception e) {
            Log.e("install", "Exception");
            e.printStackTrace();
            p.reject("error", e.getMessage());
        }
    }

    /**
     * AES解密
     *
     * @param content 密文
     * @param key     密钥
     */

    @ReactMethod
    public void AESDecrypt(String content, String key, Promise p) {
        try {
            p.resolve(EncryptUtil.AESDecrypt(content, key));
        } catch (Exception e) {
            p.reject("error", e.toString());
        }
    }

    /**
     * 删除文件
     */
    @ReactMethod
    public void removeFile(final String fileName, final Promise p) {
        File cacheDir = null;
        try {
            // Resolves null when a file was deleted and its path when none existed.
            cacheDir = Util.getCacheDirectory(MainActivity.getMainActivity());
            File mFile = new File(cacheDir, fileName);
            if (mFile.exists()) {
                mFile.delete();
                p.resolve(null);
            } else {
                p.resolve(mFile.getPath());
            }

        } catch (IOException e) {
            e.printStackTrace();
            p.reject("error", e.getMessage());
        }
    }

    @Override
    public boolean canOverrideExistingModule() {
        // Returning true allows replacing a module already registered under "Update".
        return true;
    }
}
