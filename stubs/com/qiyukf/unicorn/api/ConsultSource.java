// Stand-in for the Qiyu online-service SDK's com.qiyukf.unicorn.api.ConsultSource (not served by a
// registry): where a customer-service conversation was started from.
package com.qiyukf.unicorn.api;

public class ConsultSource {
    public final String sourceUrl;
    public final String sourceTitle;
    public final String custom;

    public ConsultSource(String sourceUrl, String sourceTitle, String custom) {
        this.sourceUrl = sourceUrl;
        this.sourceTitle = sourceTitle;
        this.custom = custom;
    }

    @Override
    public String toString() {
        return "ConsultSource{" + sourceUrl + ", " + sourceTitle + ", " + custom + "}";
    }
}
