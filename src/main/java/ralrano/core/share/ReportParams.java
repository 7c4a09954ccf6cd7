package ralrano.core.share;

import java.io.Serializable;

/** Where a finished share is reported: the report url, the shared item's id and the user's token. */
public class ReportParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private String reportUrl;
    private String id;
    private String token;

    public String getReportUrl() {
        return reportUrl;
    }

    public void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
