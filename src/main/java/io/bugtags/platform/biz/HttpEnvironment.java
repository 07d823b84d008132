/*
 * Mutable host and name pair; SdkConfig.init builds the API prefix from the host once, so a later
 * reset does not change that prefix.
 */
package io.bugtags.platform.biz;

public class HttpEnvironment {

    private String mHost;
    private String mName;

    public HttpEnvironment(String aHost, String aName){
        mHost = aHost;
        mName = aName;
    }

    public String getHost() {
        return mHost;
    }

    public String getName() {
        return mName;
    }

    public void reset(String aHost, String aName) {
        this.mHost = aHost;
        this.mName = aName;
    }
}
