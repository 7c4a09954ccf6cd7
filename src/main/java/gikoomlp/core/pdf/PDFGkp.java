package gikoomlp.core.pdf;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An image document (the ".gkp" beside a PDF chapter): the PDF's pages as pictures, in order.
 * Read with Gson from {"name": ..., "pages": ["<image url>", ...]}.
 */
public class PDFGkp implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private ArrayList<String> pages;

    public String getName() {
        return name;
    }

    public ArrayList<String> getPages() {
        return pages == null ? new ArrayList<String>() : pages;
    }
}
