/*
 * Lists the backend endpoints with their HTTP methods; url() prepends SdkConfig's API prefix on
 * each call, and cacheKey() joins the method number and that full URL with a colon.
 */
package io.bugtags.platform.api;

import io.bugtags.khttp.Request;
import io.bugtags.platform.biz.SdkConfig;

public enum ApiDef {
    INIT("/stat/init", Request.Method.POST),
    MEMBERS("/members/", Request.Method.GET),
    PASSPORT("/passport/login", Request.Method.POST),
    ISSUES("/issues/", Request.Method.POST),
    FILE_UPLOAD("/files/upload", Request.Method.POST);

    private int method;
    private String url;

    ApiDef(String url, int method) {
        this.url = url;
        this.method = method;
    }

    public int method() {
        return method;
    }

    public String url() {
        return SdkConfig.getApiPrefix() + url;
    }

    public String cacheKey() {
        return method + ":" + url();
    }
}
