/*
 * JavaBean that holds one parsed OAuth 2.0 token reply.
 */
package com.wellebex.fcloud.ufx.sdk.http.oauth.model;

/**
 * OAuth 2.0 访问令牌
 */
public class AccessToken {

    private String tokenType;

    private String accessToken;

    /**
     * 有效期（秒），即 expires_in
     */
    private int expireTime;

    private String refreshToken;

    private String[] accessScopes;

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public int getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(int expireTime) {
        this.expireTime = expireTime;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setAccessScopes(String[] accessScopes) {
        this.accessScopes = accessScopes;
    }
}
