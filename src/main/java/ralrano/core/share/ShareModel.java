/*
 * Serializable holder for what one share sends: callers fill it through the setters, and the
 * getters hand back title, description, picture and link exactly as they were set.
 */
package ralrano.core.share;

import java.io.Serializable;

/** What a share sends: title, description, page url/link, picture (url or drawable res) and the WeChat app id. */
public class ShareModel implements Serializable {

    /**
     * Fixed, so copies serialized under it can still be read back while the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String url;
    private String title;
    private String description;
    private String pic;
    private String appId;
    private String shareLink;
    /**
     * Drawable resource id for the picture; it holds the int default 0 until setResourceId is
     * called.
     */
    private int resourceId;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getShareLink() {
        return shareLink;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }
}
