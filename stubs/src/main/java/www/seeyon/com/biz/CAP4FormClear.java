/* Stand-in for the licence and package library (www.* packages): clearing form data, which
 * needs the dongle number and a valid mall subscription. This stand-in holds neither: every
 * clearing is refused and no mall days remain. */
package www.seeyon.com.biz;

import java.util.HashMap;
import java.util.Map;

public final class CAP4FormClear {

    private static final String REFUSED = "没有有效的加密狗或授权，不能清除表单数据！";

    private CAP4FormClear() {
    }

    /** Days left of the mall subscription: none. */
    public static int validateMallInfo() {
        return 0;
    }

    /** Clearing the forms' data: refused. */
    public static Map<String, Object> clearCAP4FormData(String formIds, String softDog) {
        return refused();
    }

    /** Clearing chosen records of a form: refused. */
    public static Map<String, Object> clearCAP4SpecifiedFormData(Map<String, Object> param) {
        return refused();
    }

    private static Map<String, Object> refused() {
        Map<String, Object> result = new HashMap<String, Object>(4);
        result.put("success", false);
        result.put("message", REFUSED);
        return result;
    }
}
