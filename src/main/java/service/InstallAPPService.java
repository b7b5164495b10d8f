/*
 * Installs an APK in the background: reads the path from the "apkPath" extra, runs chmod 644 on
 * the file, and sends an ACTION_VIEW intent of the APK MIME type so the system package installer
 * opens it. The URI type depends on the API level. If building or starting the intent throws, the
 * APK file is deleted and the error is logged.
 */
package service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class InstallAPPService extends IntentService {
    private String TAG = "InstallAPPService";

    public InstallAPPService() {
        super("InstallAPPService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String apkPath = intent.getStringExtra("apkPath");
        File apkFile = new File(apkPath);

        try {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            try {
                String[] command = new String[]{"chmod", "644", apkPath};
                ProcessBuilder builder = new ProcessBuilder(command);
                // The chmod process is started but not waited for, and its exit status is not
                // read; an IOException from starting it is only logged.
                builder.start();
            } catch (IOException e) {
                Log.e(TAG, "error === " + e.toString());
            }
            // Android 7 and later refuse a file:// link to another app; the provider gives content://.
            Uri uri = Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(this, "com.caltelio.router.provider", apkFile) : Uri.fromFile(apkFile);
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK is needed because a Service has no task of its own to start an activity in,
            // and the read grant lets the installer open the content URI.
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(installIntent);
        } catch (Exception e) {
            if (apkFile.exists()) {
                apkFile.delete();
            }
            Log.e(TAG, "error === " + e.toString());
        }
    }
}
