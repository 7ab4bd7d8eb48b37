/*
 * Contract for turning token response text into an AccessToken, with failures reported as
 * IOException.
 */
package com.wellebex.fcloud.ufx.sdk.http.oauth.parser;

import com.wellebex.fcloud.ufx.sdk.http.oauth.model.AccessToken;

import java.io.IOException;

/**
 * 令牌Token解析接口
 */
public interface AccessTokenParser {

    AccessToken parse(String content) throws IOException;


}
