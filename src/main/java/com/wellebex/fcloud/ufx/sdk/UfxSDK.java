package com.wellebex.fcloud.ufx.sdk;

import java.util.List;
import java.util.Map;

/**
 * @description UFX接口
 */
public interface UfxSDK {
    /**
     * 执行一个交易类请求
     */
    public Map<String, Object> transact(String target, Map<String, Object> request);

    /**
     * 执行一个查询类请求
     */
    public List<Map<String, Object>> query(String target, Map<String, Object> request);
}
