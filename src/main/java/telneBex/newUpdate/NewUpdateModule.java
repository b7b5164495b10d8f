/*
 * Bridge module, exposed to JS as "NewUpdateModule", that runs several downloads keyed by an id,
 * inspects and removes cached files, decrypts AES text and starts APK installation. Each id maps
 * to one NewDownloadManager in mDownloadManager: download creates it on first use and reuses it
 * later, and cancel closes and drops it, so a later download with that id gets a fresh manager.
 * Cache methods resolve names against Util.getCacheDirectory of the main activity, and
 * alreadyDownload expects a download to be stored as id + ".file". Installation is handed to
 * InstallAPPService, which builds the install intent on its worker thread.
 */
package telneBex.newUpdate;

import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.caltelio.router.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import newDownload.NewDownloadListen;
import newDownload.NewDownloadManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import service.InstallAPPService;

import util.EncryptUtil;
import util.Util;

public class NewUpdateModule extends ReactContextBaseJavaModule {
    /**
     * One manager per download id. Entries are added only by download and removed only by cancel,
     * so a finished download keeps its manager until it is cancelled.
     */
    private Map<String, NewDownloadManager> mDownloadManager = new HashMap<>();
    private static String TAG = "NewUpdateApk";
    private ReactContext reactContext;

    public NewUpdateModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    // 返回在JS中调用的类名
    @Override
    public String getName() {
        return "NewUpdateModule";
    }

    /**
     * 获取原生版本信息
     *
     * @param promise 回调函数
     */
    @ReactMethod
    public void getVersion(Promise promise) {
        // Resolves a JSON string of the form {"versionCode":…,"versionName":…} rather than a map,
        // and any exception from Util rejects with code "error".
        JSONObject o = new JSONObject();
        try {
            o.put("versionCode", Util.getVersionCode(MainActivity.getMainActivity()));
            o.put("versionName", Util.getVersionName(MainActivity.getMainActivity()));
            promise.resolve(o.toString());
        } catch (Exception e) {
            promise.reject("error", e.getMessage());
        }
    }

    /**
     * 下载
     */
    @ReactMethod
    public void download(String data, String id, String path) {
        // A new listener is built on every call, but a manager that already exists for the id
        // keeps the listener it was created with.
        NewDownloadListen downloadListen = new NewDownloadListen(reactContext);
        try {
            JSONObject o = new JSONObject(data);
            // Only the "urls" array of the JSON is used; without it the call only logs, and JS
            // receives no event.
            if (o.has("urls")) {
                JSONArray urls = (JSONArray) o.get("urls");

                // Calling download twice with the same id calls startDownload again on the same
                // manager, using the newer path.
                if (mDownloadManager.get(id) == null) {
                    mDownloadManager.put(id, new NewDownloadManager(MainActivity.getMainActivity(), urls, id, downloadListen));
                }
                mDownloadManager.get(id).startDownload(path);
            } else {
                Log.e(TAG, "this is no urls");
            }
        } catch (JSONException e) {
            // JSON parse failures reach JS through the listener's error event tagged with the id,
            // since this method has no promise.
            downloadListen.error(e, id);
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * 已经下载文件
     *
     * @param id   文件名
     * @param urls 含 urls 的 JSON
     */
    @ReactMethod
    public void alreadyDownload(String id, String urls, Promise promise) {
        try {
            File cacheDir = Util.getCacheDirectory(MainActivity.getMainActivity());
            File mFile = new File(cacheDir, id + ".file");
            JSONObject jsonObject = new JSONObject(urls);

            if (mFile.exists() && mFile.renameTo(mFile)) {
                JSONArray u = (JSONArray) jsonObject.get("urls");

                JSONObject o = new JSONObject();
                // mCurr is the number of bytes already on disk and total comes from
                // NewDownloadManager.getTotalLenght over the same urls, so JS can compute
                // progress; for example, 3145728 of 10485760 gives 30%.
                long mCurr = mFile.length();
                long total = NewDownloadManager.getTotalLenght(u, id);
                o.put("mCurr", mCurr);
                o.put("total", total);

                promise.resolve(o.toString());
            } else {
                // A missing cached file resolves null instead of rejecting.
                promise.resolve(null);
            }

        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error", e.getMessage());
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
            // Resolves null when the file is missing and the path string when it exists.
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
    public void cancel(String id, Promise promise) {
        try {
            // An unknown id still resolves without error, so repeated cancels are harmless.
            if (mDownloadManager.get(id) != null) {
                mDownloadManager.get(id).close();
                mDownloadManager.remove(id);
            }
            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error", e.getMessage());
        }
    }

    @ReactMethod
    public void installAPP(String apkPath, Promise promise) {
        try {
            // The service receives only the path. The promise resolves as soon as the service is
            // started, before the installer appears or the install finishes.
            Intent intent = new Intent(MainActivity.getMainActivity().getApplicationContext(), InstallAPPService.class);
            intent.putExtra("apkPath", apkPath);
            MainActivity.getMainActivity().startService(intent);
            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error", e.getMessage());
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
            // The AESDecrypt result goes straight to JS. The reject message uses toString, so it
            // includes the exception class name.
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
            cacheDir = Util.getCacheDirectory(MainActivity.getMainActivity());
            File mFile = new File(cacheDir, fileName);
            // Resolves null after deleting an existing file, and the file's path when nothing was
            // there, so JS can tell the two cases apart.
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
        // Allows this module to replace an earlier registered module with the same name.
        return true;
    }
}
