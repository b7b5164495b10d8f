/*
 * Static helpers on an Android Context. The version code and version name come from the
 * PackageManager entry for the app's own package. The cache directory is returned only after
 * checking that it exists or can be made.
 */
package util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;

public class Util {

    /**
     * Flags 0 asks for the basic PackageInfo only. Both version getters go through here, so each
     * call does a fresh lookup.
     */
    private static PackageInfo packageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /**
     * 版本号 (the manifest's versionCode)
     */
    public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        return packageInfo(context).versionCode;
    }

    /**
     * 版本名 (the manifest's versionName)
     */
    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        return packageInfo(context).versionName;
    }

    /**
     * 缓存目录: the app's cache directory, made if missing.
     */
    public static File getCacheDirectory(Context context) throws IOException {
        File dir = context.getCacheDir();
        // Throws when getCacheDir gives null, or when the path is not a directory and mkdirs
        // fails. mkdirs runs only when isDirectory is false.
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
            throw new IOException("no cache directory: " + dir);
        }
        return dir;
    }
}
