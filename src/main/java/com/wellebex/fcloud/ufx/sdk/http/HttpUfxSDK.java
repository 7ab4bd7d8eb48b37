/*
 * Sends UFX calls as HTTP POSTs with a bearer token, using the access token, HTTP client, POST
 * builder and charset provided by methods inherited from OAuth20. transact and query follow the
 * same path: they merge the configured extra parameters into the caller's map, append target to
 * baseUrl to form the URL, convert every value to a string next to token_type, post the request
 * with an Authorization header, then parse the JSON body and read its data array. The two methods
 * differ in what they return from that array: transact keeps the first row and query keeps every
 * row. Unexpected statuses and I/O errors are raised as exceptions, and the response body stream
 * is closed in finally.
 */
package com.wellebex.fcloud.ufx.sdk.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.wellebex.fcloud.ufx.sdk.UfxSDK;
import com.wellebex.fcloud.ufx.sdk.UfxSDKException;
import com.wellebex.fcloud.ufx.sdk.http.oauth.OAuth20;
import com.wellebex.fcloud.ufx.sdk.http.oauth.model.AccessToken;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

/**
 * @description 基于HTTP协议开户UFX接口
 */
public class HttpUfxSDK extends OAuth20 implements UfxSDK {

    private static final Log log = LogFactory.getLog(HttpUfxSDK.class);

    /**
     * Each target is joined to this by plain string concatenation, so the separator has to sit at
     * the end of the base or the start of the target; for example, a base ending in /api/ plus
     * query_fund gives .../api/query_fund.
     */
    private String baseUrl;

    /**
     * Defaults that filterRequest merges into each request; null means there are none. The setter
     * stores the caller's map by reference.
     */
    private Map<String, String> extraParams;

    public HttpUfxSDK(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setExtraParams(Map<String, String> extraParams) {
        this.extraParams = extraParams;
    }

    /**
     * 交易请求
     * 
     * @param target
     *            功能号
     * @param request
     *            请求参数Map
     */
    @Override
    public Map<String, Object> transact(String target, Map<String, Object> request) {
        // Declared outside the try so finally can close the body; it stays null if the failure
        // comes before execute, and then nothing is closed.
        HttpResponse httpResponse = null;
        // filterRequest changes the caller's map, so the merged extra parameters remain in it
        // after this call returns.
        try {
            // 参数过滤器
            filterRequest(request);
            // 接入point
            String targetUrl = this.baseUrl + target;

            // OAuth2 授权码
            AccessToken accessToken = this.getAccessToken();
            Map<String, String> params = new HashMap<String, String>();
            // token_type is put in before the request entries, so a request key named token_type
            // replaces it.
            params.put("token_type", accessToken.getTokenType());

            for (String key : request.keySet()) {
                // String.valueOf flattens each value, so the number 123 is sent as "123" and a
                // null value as the text null.
                String value = String.valueOf(request.get(key));
                params.put(key, value);
            }

            HttpPost post = createPostRequest(targetUrl, params);
            // 采用Bearer方式进行认证
            post.addHeader("Authorization", "Bearer " + accessToken.getAccessToken());

            log.info("transact params: " + JSON.toJSONString(params));
            httpResponse = getHttpClient().execute(post);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = httpResponse.getEntity();
                // A 200 response without an entity skips this block and falls through to the
                // generic error further down.
                if (entity != null) {
                    byte[] content = EntityUtils.toByteArray(entity);
                    // The body is decoded with the inherited charset before it is parsed as JSON.
                    JSONObject root = JSONObject.parseObject(new String(content, this.getCharset()));
                    log.info("root: " + root);
                    JSONArray data = root.getJSONArray("data");
                    // A missing or empty data array returns the whole root object; otherwise only
                    // the first row is returned, so for data [{a:1},{a:2}] the result is {a:1} and
                    // the later rows are dropped.
                    if ((data == null) || (data.size() == 0)) {
                        return new HashMap<String, Object>(root);
                    } else {
                        return new HashMap<String, Object>(data.getJSONObject(0));
                    }
                }

            } else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                throw new RuntimeException("功能号尚未开通，404");
            } else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                // The 401 body is read as text and placed in both the log and the exception
                // message.
                String errorInfo="OAuth 认证失败: ["+ new String(EntityUtils.toByteArray(httpResponse.getEntity()),this.getCharset())+"]";
                log.error(errorInfo);
                throw new UfxSDKException(errorInfo);
            }
            // Reached for any status other than 200, 404 and 401, and for a 200 that carried no
            // entity.
            log.info("无正确返回报文" + httpResponse.getStatusLine().getStatusCode());
            throw new UfxSDKException("无正确返回报文, sattus: " + httpResponse.getStatusLine().getStatusCode());
        } catch (SocketTimeoutException ste) {
            // SocketTimeoutException is a subclass of IOException, so it has to be caught before
            // IOException to get its own message; this wrapper does not attach the cause.
            log.error("HTTPUfxSDK socket传输时间超时", ste);
            throw new UfxSDKException("HTTPUfxSDK socket传输时间超时" + ste.getMessage());
        } catch (ClientProtocolException e) {
            throw new UfxSDKException("HttpUfxSDK 调用发生异常" + e.getMessage(), e);
        } catch (IOException e) {
            throw new UfxSDKException("HttpUfxSDK 调用发生异常" + e.getMessage(), e);
        } finally {
            if (httpResponse != null) {
                try {
                    // Any exception while closing, including one caused by a missing entity, is
                    // only logged, so it cannot replace the returned result or the exception
                    // already thrown.
                    httpResponse.getEntity().getContent().close();
                } catch (Exception e) {
                    log.error("关闭交易请求 response 流发生异常" + e.getMessage());
                }
            }
        }
    }

    /**
     * 查询类交易请求
     * 
     * @param target
     *            功能号
     * @param request
     *            查询参数
     */
    @Override
    public List<Map<String, Object>> query(String target, Map<String, Object> request) {
        HttpResponse httpResponse = null;
        try {

            // 参数过滤器
            filterRequest(request);
            // 接入point
            String targetUrl = this.baseUrl + target;

            // OAuth2 授权码
            AccessToken accessToken = this.getAccessToken();
            Map<String, String> params = new HashMap<String, String>();
            params.put("token_type", accessToken.getTokenType());
            // 组装参数
            for (String key : request.keySet()) {
                String value = String.valueOf(request.get(key));
                params.put(key, value);
            }

            // Rows are collected here; the list is returned only on a 200, and every other status
            // throws.
            List<Map<String, Object>> response = new ArrayList<Map<String, Object>>();
            HttpPost post = createPostRequest(targetUrl, params);
            // 采用Bearer 头进行认证
            post.addHeader("Authorization", "Bearer " + accessToken.getAccessToken());

            log.info("query params:" + JSON.toJSONString(params));
            httpResponse = getHttpClient().execute(post);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                byte[] content = EntityUtils.toByteArray(httpResponse.getEntity());
                JSONObject root = JSONObject.parseObject(new String(content, this.getCharset()));
                log.info("root query: " + root);
                JSONArray data = root.getJSONArray("data");
                // A missing or empty data array gives a one-element list that holds the root
                // object, so a successful call always returns at least one map; data with three
                // rows gives three maps in the same order.
                if ((data == null) || (data.size() == 0)) {
                    response.add(new HashMap<String, Object>(root));
                    return response;
                }
                for (int i = 0; i < data.size(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    response.add(new HashMap<String, Object>(item));
                }
            } else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                throw new UfxSDKException("功能号尚未开通，404");
            } else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                String errorInfo="OAuth 认证失败: "+ new String(EntityUtils.toByteArray(httpResponse.getEntity()),this.getCharset())+"]";
                log.error(errorInfo);
                throw new UfxSDKException(errorInfo);
            } else {
                log.info("无正确返回报文" + httpResponse.getStatusLine().getStatusCode());
                throw new UfxSDKException("无正确返回报文, status: " + httpResponse.getStatusLine().getStatusCode());
            }
            // Reached only after a 200 response whose data rows were all copied.
            return response;
        } catch (SocketTimeoutException ste) {
            log.error("HTTPUfxSDK socket 查询传输时间超时", ste);
            throw new UfxSDKException("HTTPUfxSDK socket查询传输时间超时" + ste.getMessage());
        } catch (ClientProtocolException e) {
            throw new UfxSDKException("HttpUfxSDK 查询调用发生异常" + e.getMessage(), e);
        } catch (IOException e) {
            throw new UfxSDKException("HttpUfxSDK 查询调用发生异常" + e.getMessage(), e);
        } finally {
            if (httpResponse != null) {
                try {
                    httpResponse.getEntity().getContent().close();
                } catch (Exception e) {
                    log.error("关闭查询类请求 response 流发生异常: " + e.getMessage());
                }
            }
        }
    }

    /**
     * 过滤请求参数：补充请求中未提供的额外参数
     */
    private void filterRequest(Map<String, Object> request) {
        // Keys the caller already set win, and only absent keys are filled in; for example,
        // extraParams {channel: web, op: x} with the request {op: y} leaves op as y and adds
        // channel = web. An unmodifiable request map makes put throw UnsupportedOperationException
        // when a key has to be added.
        if (extraParams != null) {
            for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                if (request.containsKey(entry.getKey())) {
                    continue;
                }
                request.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

}
