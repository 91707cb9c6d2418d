/*
 * Immutable value for one base_app row, as read by BaseAppApplicationService: app id, key, secret
 * and status, set once in the constructor and exposed only through getters.
 */
package cn.nortalin.secrity.baseapp.domain.entity;

/**
 * 接入应用
 */
public class BaseApp {

    private final String appId;
    /**
     * The key, not the app id, is what AuthorizationServerConfig matches as the OAuth2 client id.
     */
    private final String appKey;
    private final String appSecret;
    // 1 means disabled
    private final Integer status;

    public BaseApp(String appId, String appKey, String appSecret, Integer status) {
        this.appId = appId;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.status = status;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public Integer getStatus() {
        return status;
    }
}
