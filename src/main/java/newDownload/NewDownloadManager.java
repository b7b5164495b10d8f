/*
 * Sets DownloadManager up for resumable downloads keyed by id: no decryption, a file named id plus
 * .file, and resume on. transfer therefore asks for only what is missing from the file already on
 * disk.
 */
package newDownload;

import android.app.Activity;

import org.json.JSONArray;

import download.DownloadManager;

/**
 * NewUpdateModule's download: the file is <id>.file and a later download with the same id goes
 * on from that file's length. urls are plain addresses.
 */
public class NewDownloadManager extends DownloadManager {

    public NewDownloadManager(Activity activity, JSONArray urls, String id, NewDownloadListen listen) {
        super(activity, urls, id, listen, null);
        // Set after super because the parent constructor copies the name into fileName.
        // startDownload reads the field later.
        fileName = id + ".file";
        resume = true;
    }

    /**
     * The full size of download id's file, as the first answering address reports it.
     */
    public static long getTotalLenght(JSONArray urls, String id) throws Exception {
        return contentLength(urls);
    }
}
