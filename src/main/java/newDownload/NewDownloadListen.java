/*
 * Keeps all of DownloadListen's payload format and emit path and changes only the event prefix.
 */
package newDownload;

import com.facebook.react.bridge.ReactContext;

import download.DownloadListen;

/**
 * NewUpdateModule's listener: the same events as DownloadListen, named newDownloadProgress,
 * newDownloadComplete and newDownloadError; name is the download's id.
 */
public class NewDownloadListen extends DownloadListen {

    public NewDownloadListen(ReactContext reactContext) {
        super(reactContext, "newDownload");
    }
}
