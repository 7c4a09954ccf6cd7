package com.ralrano.model.media;

import java.io.Serializable;

/**
 * The manifest beside a PDF chapter (its ".manlist"), read with Gson from
 * {"name": ..., "page_count": N}. Its presence means the PDF itself can be shown.
 */
public class PDFManlist implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int page_count;

    public String getName() {
        return name;
    }

    public int getPageCount() {
        return page_count;
    }
}
