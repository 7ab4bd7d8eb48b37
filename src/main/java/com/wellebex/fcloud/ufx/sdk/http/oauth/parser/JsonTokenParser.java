/*
 * Turns a JSON token response into an AccessToken: parse reads token_type, access_token,
 * expires_in, refresh_token and scope, then splits the comma-separated scope into an array through
 * tokenizeScope.
 */
package com.wellebex.fcloud.ufx.sdk.http.oauth.parser;

import com.alibaba.fastjson.JSONObject;
import com.wellebex.fcloud.ufx.sdk.http.oauth.model.AccessToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class JsonTokenParser implements AccessTokenParser{

    @Override
    public AccessToken parse(String content) throws IOException {

        JSONObject jObject  =JSONObject.parseObject(content);

        String tokenType =jObject.getString("token_type");
        String accessToken =jObject.getString("access_token");
        // getInteger returns an Integer, so a missing or null expires_in fails on unboxing with a
        // NullPointerException rather than an IOException.
        int expireTime = jObject.getInteger("expires_in");
        String refreshToken = jObject.getString("refresh_token");
        String accessScope = jObject.getString("scope");

        AccessToken token =new AccessToken();
        token.setTokenType(tokenType);
        token.setAccessToken(accessToken);
        token.setExpireTime(expireTime);
        token.setRefreshToken(refreshToken);
        token.setAccessScopes(this.tokenizeScope(accessScope));

        return token;
    }

    private String[] tokenizeScope(String scope) {
        List<String> scopeList = new ArrayList<>();

        // A null scope yields an empty array; "read,write" yields ["read","write"], and "a,,b"
        // yields ["a","b"] because StringTokenizer skips empty tokens, though surrounding spaces
        // are kept.
        StringTokenizer st = new StringTokenizer(scope == null ? "" : scope, ",");
        while (st.hasMoreTokens()) {
            scopeList.add(st.nextToken());
        }

        return scopeList.toArray(new String[scopeList.size()]);
    }

}
