/*
 * Process-wide holder for the current user and member JsonData, filled by DataLoader from init,
 * passport and member responses.
 */
package io.bugtags.platform.biz;

import io.bugtags.boost.JsonData;

/**
 * 类描述： 用于保存需要的全局变量，包括用户相关配置以及项目成员
 */
public class GlobalVar {

    private static GlobalVar sInstance;

    private JsonData mUser;
    private JsonData mMember;

    /**
     * Creation is synchronized, so concurrent first calls share one instance; the setters and
     * getters are not synchronized.
     */
    public static synchronized GlobalVar getsInstance() {
        if (sInstance == null) {
            sInstance = new GlobalVar();
        }
        return sInstance;
    }

    public void setUser(JsonData mUser) {
        this.mUser = mUser;
    }

    public JsonData getUser() {
        return mUser;
    }

    public void setMembers(JsonData mMember) {
        this.mMember = mMember;
    }

    public JsonData getMember() {
        return mMember;
    }

}
