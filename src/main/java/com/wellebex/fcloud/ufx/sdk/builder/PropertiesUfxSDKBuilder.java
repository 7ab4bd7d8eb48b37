/*
 * Turns a flat Properties configuration into a ready UfxSDK. build() reads ufx.protocol and, for
 * http, creates an HttpUfxSDK from ufx.baseUrl, copies the ufx.oauth settings onto it, parses the
 * HTTP client limits with numeric defaults, and attaches every ufx.extra.param.* entry with its
 * prefix removed. Both t2 and any other protocol value end in an exception, so http is the only
 * value for which build() returns an object. The Properties object is kept by reference, so edits
 * made to it before build() is called still take effect.
 */
package com.wellebex.fcloud.ufx.sdk.builder;

import com.wellebex.fcloud.ufx.sdk.UfxSDK;
import com.wellebex.fcloud.ufx.sdk.http.HttpUfxSDK;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesUfxSDKBuilder {
    private Properties props;

    public PropertiesUfxSDKBuilder(Properties props) {
        this.props = props;
    }

    public UfxSDK build() {
        String baseUrl;
        // A missing key gives null, which fails both comparisons and reaches the final else with
        // the message Unsupported protocol null.
        String protocol = props.getProperty("ufx.protocol");
        // The comparisons ignore case, so HTTP or Http are also accepted.
        if ("t2".equalsIgnoreCase(protocol) ) {
        	throw new RuntimeException("暂不支持 T2");
        } else if ("http".equalsIgnoreCase(protocol)) {
            baseUrl = props.getProperty("ufx.baseUrl");
            
            String grantType = props.getProperty("ufx.oauth.grantType");
            String clientType = props.getProperty("ufx.oauth.clientType");
            String apiKey = props.getProperty("ufx.oauth.apiKey");
            String apiSecret = props.getProperty("ufx.oauth.apiSecret");
            String accessTokenUrl = props.getProperty("ufx.oauth.accessTokenUrl");
            String authorizeUrl = props.getProperty("ufx.oauth.authorizeUrl");
            
            HttpUfxSDK ufxSDK = new HttpUfxSDK(baseUrl);
            ufxSDK.setGrantType(grantType);
            ufxSDK.setClientType(clientType);
            ufxSDK.setApiKey(apiKey);
            ufxSDK.setApiSecret(apiSecret);
            ufxSDK.setAccessTokenUrl(accessTokenUrl);
            ufxSDK.setAuthorizeUrl(authorizeUrl);
            
            // Absent limits fall back to these string defaults before parsing; a present but
            // non-numeric value makes Integer.parseInt throw NumberFormatException out of build().
            String maxConnectTime = props.getProperty("http.client.maxConnectTime", "2000");
            String maxSocketTime = props.getProperty("http.client.maxSocketTime", "5000");
            String maxRequestConnectTime = props.getProperty("http.client.maxRequestConnectTime", "-1");
            String maxConnTotal = props.getProperty("http.client.maxTotalConnect", "200");
            String maxConnPerRoute = props.getProperty("http.client.maxConnPerRoute", "100");
            String reGainAccessTokenTime = props.getProperty("ufx.oauth.reGainAccessTokenTime", "200");
            
            ufxSDK.setMaxConnectTime(Integer.parseInt(maxConnectTime));
            ufxSDK.setMaxSocketTime(Integer.parseInt(maxSocketTime));
            ufxSDK.setMaxRequestConnectTime(Integer.parseInt(maxRequestConnectTime));
            ufxSDK.setMaxConnTotal(Integer.parseInt(maxConnTotal));
            ufxSDK.setMaxConnPerRoute(Integer.parseInt(maxConnPerRoute));
            ufxSDK.setReGainAccessTokenTime(Integer.parseInt(reGainAccessTokenTime));
            
            //额外的参数
            Map<String, String> extraParams = getWithPropertyPrefix(props, "ufx.extra.param.");
            // HttpUfxSDK merges these into each request that does not already carry the same key.
            ufxSDK.setExtraParams(extraParams);
            
            return ufxSDK;
        } else {
            throw new IllegalArgumentException("Unsupported protocol " + protocol);
        }
    }

    /**
     * 获取<code>Properties</code>中符合指定前缀的属性，去掉前缀后组成一个<code>Map</code>
     * 
     * @param props
     *            准备提取属性的<code>Properties</code>
     * @param propertyPrefix
     *            属性名的前缀
     * @return 保存属性名/属性值的<code>Map</code>
     */
    private Map<String, String> getWithPropertyPrefix(Properties props, String propertyPrefix) {
        Map<String, String> propMap = new HashMap<String, String>();
        // stringPropertyNames also includes keys that come from the Properties defaults.
        for (String propertyName : props.stringPropertyNames()) {
            if (!propertyName.startsWith(propertyPrefix)) {
                continue;
            }
            // Matching is case-sensitive, and the prefix is cut off, so
            // ufx.extra.param.channel=web becomes channel -> web; a key equal to the bare prefix
            // yields an empty name.
            String paramName = propertyName.substring(propertyPrefix.length());
            String paramValue = props.getProperty(propertyName);
            propMap.put(paramName, paramValue);
        }
        return propMap;
    }
}
