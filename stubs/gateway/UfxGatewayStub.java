/*
 * 替身（stand-in）：UFX HTTP 网关（OAuth 2.0 + /api/{功能号}）的简易替身，不是券商真实的交易服务器。
 * 仅监听 127.0.0.1，委托保存在内存中，供示例和测试使用。
 * 手动启动：java -cp "target/dependency/*" stubs/gateway/UfxGatewayStub.java PORT API_KEY API_SECRET [EXPIRES_IN]
 */
package gateway;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class UfxGatewayStub {

    private final String apiKey;

    private final String basicAuthorization;

    private final int expiresIn;

    private final Set<String> codes = new HashSet<String>();

    /**
     * 已签发的令牌 -> 失效时刻（毫秒）
     */
    private final Map<String, Long> tokens = new HashMap<String, Long>();

    private final List<Map<String, Object>> entrusts = new ArrayList<Map<String, Object>>();

    private final HttpServer server;

    public UfxGatewayStub(int port, String apiKey, String apiSecret, int expiresIn) throws IOException {
        this.apiKey = apiKey;
        this.basicAuthorization = "Basic " + Base64.getEncoder()
                .encodeToString((apiKey + ":" + apiSecret).getBytes(StandardCharsets.UTF_8));
        this.expiresIn = expiresIn;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int expiresIn = args.length > 3 ? Integer.parseInt(args[3]) : 7200;
        UfxGatewayStub stub = new UfxGatewayStub(Integer.parseInt(args[0]), args[1], args[2], expiresIn);
        System.out.println("UFX gateway stand-in listening on http://127.0.0.1:" + stub.getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        if (path.equals("/oauth2/authorize")) {
            if (apiKey.equals(form.get("client_id")) && "code".equals(form.get("response_type"))) {
                String code = UUID.randomUUID().toString();
                codes.add(code);
                answer.put("code", code);
            } else {
                status = 401;
                answer.put("error", "invalid_client");
            }
        } else if (path.equals("/oauth2/token")) {
            String grantType = form.get("grant_type");
            if (!basicAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                answer.put("error", "invalid_client");
            } else if ("client_credentials".equals(grantType)
                    || ("authorization_code".equals(grantType) && codes.remove(form.get("code")))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, System.currentTimeMillis() + expiresIn * 1000L);
                answer.put("token_type", "Bearer");
                answer.put("access_token", token);
                answer.put("expires_in", expiresIn);
                answer.put("refresh_token", UUID.randomUUID().toString());
                // 客户端未申请 scope，按 OAuth 2.0 可不返回 scope
            } else {
                status = 400;
                answer.put("error", "invalid_grant");
            }
        } else if (path.startsWith("/api/")) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Long expiry = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
            form.remove("token_type");
            String function = path.substring("/api/".length());
            if (expiry == null || System.currentTimeMillis() >= expiry) {
                status = 401;
                answer.put("error", "invalid_token");
            } else if (function.equals("entrust")) {
                Map<String, Object> row = new LinkedHashMap<String, Object>(form);
                row.put("entrust_no", entrusts.size() + 1);
                entrusts.add(row);
                answer.put("error_no", 0);
                answer.put("data", Collections.singletonList(row));
            } else if (function.equals("entrust_query")) {
                List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> row : entrusts) {
                    boolean matches = true;
                    for (Map.Entry<String, String> field : form.entrySet()) {
                        matches &= field.getValue().equals(String.valueOf(row.get(field.getKey())));
                    }
                    if (matches) {
                        data.add(row);
                    }
                }
                answer.put("error_no", 0);
                answer.put("data", data);
            } else {
                status = 404;
                answer.put("error", "unknown function " + function);
            }
        } else {
            status = 404;
            answer.put("error", "not found");
        }
        byte[] body = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (NameValuePair pair : URLEncodedUtils.parse(bytes.toString("UTF-8"), StandardCharsets.UTF_8)) {
            form.put(pair.getName(), pair.getValue() == null ? "" : pair.getValue());
        }
        return form;
    }
}
