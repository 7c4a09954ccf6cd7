package com.ralrano.model.media;

import java.io.Serializable;

/**
 * What MPSPDFPager needs to show a PDF chapter and report its progress.
 */
public class PDFParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String url;
    private final PDFManlist manlist;
    private final String waterMark;
    private final boolean local;
    private final String pdfId;
    private final boolean updateRatioAble;
    private final boolean shareAble;
    private int currentRatio;

    /**
     * @param url             the PDF (http(s) URL or local path)
     * @param manlist         its manifest, may be null
     * @param waterMark       text laid over the pages, may be null
     * @param local           url is a local file
     * @param pdfId           the user task the progress is reported for
     * @param updateRatioAble report progress
     * @param shareAble       the chapter may be shared
     */
    public PDFParams(String url, PDFManlist manlist, String waterMark, boolean local, String pdfId,
            boolean updateRatioAble, boolean shareAble) {
        this.url = url;
        this.manlist = manlist;
        this.waterMark = waterMark;
        this.local = local;
        this.pdfId = pdfId;
        this.updateRatioAble = updateRatioAble;
        this.shareAble = shareAble;
    }

    public String getUrl() {
        return url;
    }

    public PDFManlist getManlist() {
        return manlist;
    }

    public String getWaterMark() {
        return waterMark;
    }

    public boolean isLocal() {
        return local;
    }

    public String getPdfId() {
        return pdfId;
    }

    public boolean isUpdateRatioAble() {
        return updateRatioAble;
    }

    public boolean isShareAble() {
        return shareAble;
    }

    public int getCurrentRatio() {
        return currentRatio;
    }

    public void setCurrentRatio(int currentRatio) {
        this.currentRatio = currentRatio;
    }
}
