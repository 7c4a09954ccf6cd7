package com.ralrano.modules;

/**
 * An image put into a notice body: its local path, its address once uploaded, and whether the local
 * file is a thumbnail made for the upload (1) that is deleted afterwards.
 */
public class LocalImageSelectEntity {

    private String localImageUrl;
    private String remoteImageUrl;
    private int isThumbnail;

    public String getLocalImageUrl() {
        return localImageUrl;
    }

    public void setLocalImageUrl(String localImageUrl) {
        this.localImageUrl = localImageUrl;
    }

    public String getRemoteImageUrl() {
        return remoteImageUrl;
    }

    public void setRemoteImageUrl(String remoteImageUrl) {
        this.remoteImageUrl = remoteImageUrl;
    }

    public int getIsThumbnail() {
        return isThumbnail;
    }

    public void setIsThumbnail(int isThumbnail) {
        this.isThumbnail = isThumbnail;
    }
}
