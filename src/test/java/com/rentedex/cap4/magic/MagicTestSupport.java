package com.rentedex.cap4.magic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.rentedex.ctp.boot.HostTestSupport;

/** Ajax calls on the data-service managers and an external service defined through them. */
final class MagicTestSupport {

    private MagicTestSupport() {
    }

    /** /ajax.do on a bean of the host with JSON arguments. */
    static HostTestSupport.Answer ajax(String bean, String method, Object... args) throws Exception {
        return HostTestSupport.get("/ajax.do?managerName=" + bean + "&managerMethod=" + method + "&arguments="
                + URLEncoder.encode(JSON.toJSONString(args), "UTF-8"));
    }

    /** The arguments of createService for an external service with one relation method "queryOrders". */
    static Map<String, Object> externalService(String name, String certificateType) {
        Map<String, Object> baseInfo = new HashMap<String, Object>();
        baseInfo.put("displayName", name);
        baseInfo.put("des", "orders of the shop");
        baseInfo.put("businessType", "external");
        baseInfo.put("certificateType", certificateType);
        Map<String, Object> code = new HashMap<String, Object>();
        code.put("name", "code");
        code.put("display", "Order code");
        code.put("type", "String");
        Map<String, Object> condition = new HashMap<String, Object>();
        condition.put("name", "condition");
        condition.put("setInfo", list(code));
        Map<String, Object> method = new HashMap<String, Object>();
        method.put("methodType", "relation");
        method.put("methodName", "queryOrders");
        method.put("displayName", "Query orders");
        method.put("argsConfig", list(condition));
        method.put("resultFields", list(code));
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("businessType", "external");
        params.put("saveToDB", "1");
        params.put("baseInfo", baseInfo);
        params.put("methodInfo", list(method));
        return params;
    }

    /** Defines a private external service through Ajax and gives its id. */
    static String createExternalService(String name) throws Exception {
        HostTestSupport.Answer a = ajax("magicAjaxHandleService", "createService", externalService(name, "private"));
        assertEquals(200, a.status, a.toString());
        return JSON.parseObject(a.body).getString("id");
    }

    @SafeVarargs
    static <T> List<T> list(T... items) {
        List<T> l = new ArrayList<T>();
        for (T t : items) {
            l.add(t);
        }
        return l;
    }
}
