/* Stand-in for ebookdroid's viewer config (ebookdroid is not served): only the page direction the app passes. */
package org.ebookdroid.ui.viewer;

public class PDFConfig {

    /** The direction the pages are turned in; None keeps the viewer's own. */
    public enum Direct {
        None
    }
}
