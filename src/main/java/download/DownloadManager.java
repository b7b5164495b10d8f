/*
 * Downloads one file on a thread of its own. startDownload fixes the target file and starts the
 * thread. download walks the urls array, decrypting each address when a key is set, and stops at
 * the first address whose transfer finishes. transfer streams the HTTP body to disk and can resume
 * with a Range header. close sets a volatile flag and cancels the current OkHttp call. Both loops
 * check that flag, and complete or error is sent only if the flag is still clear. contentLength is
 * a separate size probe for subclasses.
 */
package download;

import android.app.Activity;

import com.facebook.react.modules.network.OkHttpClientProvider;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import util.EncryptUtil;

/**
 * Downloads one file from urls, addresses of the same file tried in order until one answers,
 * on a thread of its own through React Native's OkHttp client. Each address is encrypted with
 * AESKEY (as EncryptUtil.AESDecrypt takes it) unless AESKEY is null.
 */
public class DownloadManager {
    private JSONArray urls;
    private DownloadListen listen;
    private String AESKEY;
    /** Name that the listener's events carry. */
    protected String name;
    /** Name of the file in the folder given to startDownload. */
    protected String fileName;
    /** Whether an existing file is continued with a Range request instead of written anew. */
    protected boolean resume = false;
    /**
     * Written by close on the caller's thread and read by the download thread, which is why it is
     * volatile.
     */
    private volatile boolean closed;
    /**
     * The request in flight. It is replaced for each address so that close can cancel whichever
     * one is running.
     */
    private volatile Call call;

    public DownloadManager(Activity activity, JSONArray urls, String apkName, DownloadListen listen, String AESKEY) {
        this.urls = urls;
        this.listen = listen;
        this.AESKEY = AESKEY;
        this.name = apkName;
        this.fileName = apkName;
    }

    public void startDownload(String path) {
        final File file = new File(path, fileName);
        // Cleared here so that a manager that was closed can be started again.
        closed = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(file);
            }
        }, "download-" + name).start();
    }

    /**
     * Stops the transfer; what was written stays.
     */
    public void close() {
        closed = true;
        Call c = call;
        if (c != null) {
            c.cancel();
        }
    }

    private void download(File file) {
        // This stays the reported error only when urls is empty.
        Exception last = new IOException("no urls");
        // The closed check lets close stop the walk between addresses.
        for (int i = 0; i < urls.length() && !closed; i++) {
            try {
                String url = urls.getString(i);
                // Any exception, whether an HTTP failure, an I/O error or a decryption failure,
                // moves the loop on to the next address.
                transfer(AESKEY == null ? url : EncryptUtil.AESDecrypt(url, AESKEY), file);
                if (!closed) {
                    listen.complete(name, file.getPath());
                }
                // A transfer ended by the closed flag returns normally, so the method returns here
                // too, and no event is sent.
                return;
            } catch (Exception e) {
                last = e;
            }
        }
        if (!closed) {
            listen.error(last, name);
        }
    }

    private void transfer(String url, File file) throws IOException {
        // Resumes only when resume is on and a file already exists. For example, a 4000-byte file
        // leads to the header Range: bytes=4000-.
        long from = resume && file.exists() ? file.length() : 0;
        Request.Builder request = new Request.Builder().url(url);
        if (from > 0) {
            request.header("Range", "bytes=" + from + "-");
        }
        call = OkHttpClientProvider.getOkHttpClient().newCall(request.build());
        Response response = call.execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " from " + url);
            }
            // A 200 answer to a Range request means the whole body is coming. from goes back to 0,
            // so the file is overwritten rather than appended to.
            if (response.code() != 206) {
                // the server sent the whole file
                from = 0;
            }
            // For a 206 the body length covers only the rest of the file, so adding from gives the
            // full size: 4000 + 6000 = 10000.
            long total = from + response.body().contentLength();
            InputStream in = response.body().byteStream();
            // Opens in append mode exactly when resuming. A full response truncates whatever was
            // there.
            OutputStream out = new FileOutputStream(file, from > 0);
            try {
                byte[] buffer = new byte[8192];
                long curr = from;
                long reported = -1;
                int n;
                // closed is checked before each read, so writing stops soon after close. The bytes
                // written so far stay for a later resume.
                while (!closed && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    curr += n;
                    // Reports each time at least one hundredth of total has arrived since the last
                    // report. With total 10000 the step is 100 bytes, so every 8192-byte read
                    // reports. With a total under 100 the step is 0, so every read reports.
                    if (curr - reported >= total / 100) {
                        listen.progress(name, curr, total);
                        reported = curr;
                    }
                }
            } finally {
                // Closed in finally so that a failed read or write still releases the file.
                out.close();
            }
        } finally {
            // Releases the connection whether the copy succeeded or threw.
            response.close();
        }
    }

    /**
     * The file's full size as the first answering address reports it.
     */
    protected static long contentLength(JSONArray urls) throws Exception {
        // Sends a plain GET to each address as given, without decryption, and returns the body
        // length of the first success. OkHttp gives -1 for that length when the server states
        // none.
        Exception last = new IOException("no urls");
        for (int i = 0; i < urls.length(); i++) {
            try {
                Response response = OkHttpClientProvider.getOkHttpClient()
                        .newCall(new Request.Builder().url(urls.getString(i)).build()).execute();
                try {
                    if (response.isSuccessful()) {
                        return response.body().contentLength();
                    }
                    last = new IOException("HTTP " + response.code() + " from " + urls.getString(i));
                } finally {
                    response.close();
                }
            } catch (IOException e) {
                last = e;
            }
        }
        // Reached only when every address failed. It throws the last failure, or "no urls" for an
        // empty array.
        throw last;
    }
}
