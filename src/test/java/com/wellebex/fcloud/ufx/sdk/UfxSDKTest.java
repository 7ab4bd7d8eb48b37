/*
 * Exercises the SDK built by PropertiesUfxSDKBuilder against a local HTTP gateway that is started
 * fresh for each test on a free port. Each test therefore begins with no tokens and entrust
 * numbering starting at 1. The sdk helper sets a working HTTP and client_credentials configuration
 * and applies name/value overrides; the request helper builds request maps the same way.
 */
package com.wellebex.fcloud.ufx.sdk;

import com.wellebex.fcloud.ufx.sdk.builder.PropertiesUfxSDKBuilder;
import com.wellebex.fcloud.ufx.sdk.http.HttpUfxSDK;
import com.wellebex.fcloud.ufx.sdk.http.oauth.model.AccessToken;
import com.sun.net.httpserver.HttpServer;
import gateway.UfxGatewayStub;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * 通过 PropertiesUfxSDKBuilder 构建 SDK，对 stubs/ 中的 UFX 网关替身进行调用
 */
public class UfxSDKTest {

    private UfxGatewayStub gateway;

    @Before
    public void startGateway() throws Exception {
        // Port 0 lets the system pick a free port. The key and secret match the sdk defaults, and
        // tokens live 7200 seconds.
        gateway = new UfxGatewayStub(0, "key", "secret", 7200);
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    private HttpUfxSDK sdk(String... overrides) {
        String url = "http://127.0.0.1:" + gateway.getPort();
        Properties props = new Properties();
        props.setProperty("ufx.protocol", "http");
        props.setProperty("ufx.baseUrl", url + "/api/");
        props.setProperty("ufx.oauth.grantType", "client_credentials");
        props.setProperty("ufx.oauth.apiKey", "key");
        props.setProperty("ufx.oauth.apiSecret", "secret");
        props.setProperty("ufx.oauth.accessTokenUrl", url + "/oauth2/token");
        props.setProperty("ufx.oauth.authorizeUrl", url + "/oauth2/authorize");
        // The tests expect this value in every request that does not set op_branch_no itself.
        props.setProperty("ufx.extra.param.op_branch_no", "8888");
        // Overrides come as name, value pairs and replace same-named defaults. An odd count fails
        // with ArrayIndexOutOfBoundsException.
        for (int i = 0; i < overrides.length; i += 2) {
            props.setProperty(overrides[i], overrides[i + 1]);
        }
        return (HttpUfxSDK) new PropertiesUfxSDKBuilder(props).build();
    }

    private static Map<String, Object> request(String... keyValues) {
        Map<String, Object> request = new HashMap<String, Object>();
        for (int i = 0; i < keyValues.length; i += 2) {
            request.put(keyValues[i], keyValues[i + 1]);
        }
        return request;
    }

    @Test
    public void builderAcceptsOnlyHttp() {
        assertEquals("http://127.0.0.1:" + gateway.getPort() + "/api/", sdk().getBaseUrl());
        try {
            sdk("ufx.protocol", "t2");
            fail();
        } catch (RuntimeException e) {
            assertEquals("暂不支持 T2", e.getMessage());
        }
        try {
            new PropertiesUfxSDKBuilder(new Properties()).build();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void transactReturnsTheEntrustRow() {
        Map<String, Object> row = sdk().transact("entrust", request("stock_code", "600570", "entrust_amount", "100"));
        // Expects the Integer 1 because this is the first entrust on a fresh gateway.
        assertEquals(1, row.get("entrust_no"));
        assertEquals("600570", row.get("stock_code"));
        assertEquals("100", row.get("entrust_amount"));
        assertEquals("8888", row.get("op_branch_no"));
        // A value given in the request is expected to win over the configured extra parameter.
        assertEquals("1", sdk().transact("entrust", request("op_branch_no", "1")).get("op_branch_no"));
    }

    @Test
    public void queryReturnsTheMatchingRows() {
        HttpUfxSDK ufxSDK = sdk();
        ufxSDK.transact("entrust", request("stock_code", "600570"));
        ufxSDK.transact("entrust", request("stock_code", "000001"));
        // An empty query matches both rows. Both rows were stored with op_branch_no 8888, so that
        // field in the query still matches both.
        assertEquals(2, ufxSDK.query("entrust_query", request()).size());
        List<Map<String, Object>> rows = ufxSDK.query("entrust_query", request("stock_code", "000001"));
        assertEquals(1, rows.size());
        assertEquals(2, rows.get(0).get("entrust_no"));
    }

    @Test
    public void accessTokenIsKeptUntilReGainAccessTokenTime() {
        // A 7200 s lifetime minus a 7100 s margin leaves 100 s of reuse, so the second call
        // returns the same object.
        HttpUfxSDK ufxSDK = sdk("ufx.oauth.reGainAccessTokenTime", "7100");
        AccessToken token = ufxSDK.getAccessToken();
        assertEquals("Bearer", token.getTokenType());
        assertSame(token, ufxSDK.getAccessToken());

        // A margin equal to the lifetime means no cached token is ever reused. Each call therefore
        // runs the authorize and token round trips again and gets a new token.
        HttpUfxSDK regaining = sdk("ufx.oauth.grantType", "authorization_code", "ufx.oauth.reGainAccessTokenTime", "7200");
        String first = regaining.getAccessToken().getAccessToken();
        assertNotEquals(first, regaining.getAccessToken().getAccessToken());
        assertEquals(1, regaining.transact("entrust", request()).get("entrust_no"));
    }

    @Test(expected = UfxSDKException.class)
    public void wrongApiSecretIsRefused() {
        // The wrong secret changes the Basic header, so the token endpoint answers 401 and the SDK
        // throws.
        sdk("ufx.oauth.apiSecret", "wrong").transact("entrust", request());
    }

    @Test
    public void gatewayErrorsBecomeExceptions() throws Exception {
        try {
            sdk().transact("unknown", request());
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("404"));
        }
        try {
            sdk().query("unknown", request());
            fail();
        } catch (UfxSDKException e) {
            assertTrue(e.getMessage().contains("404"));
        }
        // This server answers every request with 500 and no body. Only baseUrl points here; tokens
        // still come from the gateway, so the failure comes from the API call itself.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            sdk("ufx.baseUrl", "http://127.0.0.1:" + failing.getAddress().getPort() + "/").query("entrust_query", request());
            fail();
        } catch (UfxSDKException e) {
            assertTrue(e.getMessage().contains("500"));
        } finally {
            // Stopped in finally so that the port is released even when an assertion fails.
            failing.stop(0);
        }
        gateway.stop();
        // With expires_in 0, the gateway treats each token as expired the moment it is issued, so
        // API calls get 401. The field is reassigned so that @After stops this new gateway.
        gateway = new UfxGatewayStub(0, "key", "secret", 0);
        try {
            sdk("ufx.oauth.reGainAccessTokenTime", "-10").transact("entrust", request());
            fail();
        } catch (UfxSDKException e) {
            assertTrue(e.getMessage().startsWith("OAuth 认证失败"));
        }
    }
}
