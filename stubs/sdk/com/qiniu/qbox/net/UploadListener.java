/* Stand-in for the app's Qiniu upload listener (the Qiniu qbox classes are not served). Called on the main thread. */
package com.qiniu.qbox.net;

public interface UploadListener {
    void onStart();

    void onProgress(int percent);

    /** code: the HTTP status of the failed step, or -1 when the host could not be reached. */
    void onError(int code);

    /** result: the upload host's JSON answer; refUrl: where the file is served from now. */
    void onCompleted(String result, String refUrl);
}
