/*
 * Fetches an OAuth 2.0 access token and caches it, fetching again only when the cached token is
 * near the end of its lifetime. getAccessToken builds a form POST with createPostRequest and adds
 * an HTTP Basic client header. It sends the request through execute on the pooled client from
 * getHttpClient, then parses the JSON reply into an AccessToken. With grant type
 * authorization_code, each fetch first posts to the authorize URL and copies the returned code
 * into the token request. Call the setters before the first request: the HTTP client and its
 * timeouts are fixed once it has been built.
 */
package com.wellebex.fcloud.ufx.sdk.http.oauth;

import com.alibaba.fastjson.JSONObject;
import com.wellebex.fcloud.ufx.sdk.UfxSDKException;
import com.wellebex.fcloud.ufx.sdk.http.oauth.model.AccessToken;
import com.wellebex.fcloud.ufx.sdk.http.oauth.parser.AccessTokenParser;
import com.wellebex.fcloud.ufx.sdk.http.oauth.parser.JsonTokenParser;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * @description OAuth 2.0 客户端基类：持有 HTTP 连接池，获取并缓存访问令牌
 */
public abstract class OAuth20 {

    private static final Log log = LogFactory.getLog(OAuth20.class);

    private final AccessTokenParser accessTokenParser = new JsonTokenParser();

    private String grantType;

    private String clientType;

    private String apiKey;

    private String apiSecret;

    private String accessTokenUrl;

    private String authorizeUrl;

    /**
     * Timeouts in milliseconds, as RequestConfig reads them. A field left at 0 is passed on as 0,
     * which HttpClient treats as no timeout.
     */
    private int maxConnectTime;

    private int maxSocketTime;

    private int maxRequestConnectTime;

    private int maxConnTotal;

    private int maxConnPerRoute;

    /**
     * 令牌剩余有效期（秒）不超过此值时重新获取
     */
    private int reGainAccessTokenTime;

    /**
     * Built on first use and shared by every request of this object. Setter calls made afterwards
     * do not reach it.
     */
    private HttpClient httpClient;

    private AccessToken accessToken;

    /**
     * 请求当前令牌的时刻（毫秒）
     */
    private long accessTokenTime;

    /**
     * 获取访问令牌：缓存的令牌剩余有效期超过 reGainAccessTokenTime 秒时直接返回，否则重新获取
     */
    public synchronized AccessToken getAccessToken() {
        // The time is taken before the request is sent. The token's age is therefore counted from
        // a moment no later than its issue, so it is never judged younger than it is.
        long now = System.currentTimeMillis();
        // Example: with expires_in 7200 and reGainAccessTokenTime 7100, the check 7,200,000 −
        // elapsed > 7,100,000 holds only for the first 100 s, so the token is reused for 100 s.
        // With reGainAccessTokenTime 7200 or more, the check never holds and every call fetches
        // again. The 1000L factors do the products in long arithmetic.
        if (accessToken != null
                && accessToken.getExpireTime() * 1000L - (now - accessTokenTime) > reGainAccessTokenTime * 1000L) {
            return accessToken;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("grant_type", grantType);
        params.put("client_type", clientType);
        // The authorize request carries no Basic header. Its reply must be JSON with a "code"
        // field, which the token request then carries.
        if ("authorization_code".equals(grantType)) {
            Map<String, String> authorizeParams = new HashMap<String, String>();
            authorizeParams.put("response_type", "code");
            authorizeParams.put("client_id", apiKey);
            String authorizeContent = execute(createPostRequest(authorizeUrl, authorizeParams));
            params.put("code", JSONObject.parseObject(authorizeContent).getString("code"));
        }
        HttpPost post = createPostRequest(accessTokenUrl, params);
        // 采用 HTTP Basic 方式认证客户端
        String client = apiKey + ":" + apiSecret;
        // The credential becomes bytes through getCharset before Base64, so non-ASCII keys or
        // secrets are sent as UTF-8.
        post.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(client.getBytes(getCharset())));
        try {
            // If execute or the parser fails, the cached token and its time keep their old values.
            accessToken = accessTokenParser.parse(execute(post));
        } catch (IOException e) {
            throw new UfxSDKException("解析访问令牌发生异常" + e.getMessage(), e);
        }
        // The fetch time is stored only after a successful parse, so it always belongs to the
        // token now cached.
        accessTokenTime = now;
        log.info("获取访问令牌成功, expires_in: " + accessToken.getExpireTime());
        return accessToken;
    }

    /**
     * 发送 OAuth 请求，返回 200 应答的报文，其他状态抛出异常
     */
    private String execute(HttpPost post) {
        try {
            HttpResponse httpResponse = getHttpClient().execute(post);
            int status = httpResponse.getStatusLine().getStatusCode();
            String content = EntityUtils.toString(httpResponse.getEntity(), getCharset());
            if (status != HttpStatus.SC_OK) {
                String errorInfo = "OAuth 请求失败, status: " + status + ", [" + content + "]";
                log.error(errorInfo);
                throw new UfxSDKException(errorInfo);
            }
            return content;
        } catch (IOException e) {
            throw new UfxSDKException("OAuth 请求发生异常" + e.getMessage(), e);
        }
    }

    /**
     * 创建以表单提交参数的 POST 请求
     */
    protected HttpPost createPostRequest(String url, Map<String, String> params) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(pairs, getCharset()));
        return post;
    }

    /**
     * 连接池共享的 HttpClient，首次使用时创建
     */
    protected synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(maxConnectTime)
                    .setSocketTimeout(maxSocketTime)
                    .setConnectionRequestTimeout(maxRequestConnectTime)
                    .build();
            httpClient = HttpClients.custom()
                    .setMaxConnTotal(maxConnTotal)
                    .setMaxConnPerRoute(maxConnPerRoute)
                    .setDefaultRequestConfig(config)
                    .build();
        }
        return httpClient;
    }

    /**
     * 请求与应答报文的字符集
     */
    protected Charset getCharset() {
        return StandardCharsets.UTF_8;
    }

    public void setGrantType(String grantType) {
        this.grantType = grantType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setApiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
    }

    public void setAccessTokenUrl(String accessTokenUrl) {
        this.accessTokenUrl = accessTokenUrl;
    }

    public void setAuthorizeUrl(String authorizeUrl) {
        this.authorizeUrl = authorizeUrl;
    }

    public void setMaxConnectTime(int maxConnectTime) {
        this.maxConnectTime = maxConnectTime;
    }

    public void setMaxSocketTime(int maxSocketTime) {
        this.maxSocketTime = maxSocketTime;
    }

    public void setMaxRequestConnectTime(int maxRequestConnectTime) {
        this.maxRequestConnectTime = maxRequestConnectTime;
    }

    public void setMaxConnTotal(int maxConnTotal) {
        this.maxConnTotal = maxConnTotal;
    }

    public void setMaxConnPerRoute(int maxConnPerRoute) {
        this.maxConnPerRoute = maxConnPerRoute;
    }

    public void setReGainAccessTokenTime(int reGainAccessTokenTime) {
        this.reGainAccessTokenTime = reGainAccessTokenTime;
    }
}
