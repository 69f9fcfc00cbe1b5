/* Stand-in for the licence and package library (www.* packages): the licensed form count.
 * This stand-in holds no licence: the licensed total is 0, no add is allowed, no source string is
 * signed or accepted. Only the used count is kept, as the module reports it. */
package www.seeyon.com.biz;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import www.seeyon.com.biz.enums.BizOperationEnum;
import www.seeyon.com.biz.enums.FormSourceTypeEnum;

public final class BizChicken {

    private static int usedNum = 0;

    private BizChicken() {
    }

    /** No licence is held, so no form is licensed. */
    public static int getTotalNum() {
        return 0;
    }

    public static synchronized int getUsedNum() {
        return usedNum;
    }

    /** No licence is held, so no form may be added, whatever the number. */
    public static boolean isAllowAdd(int addNum) {
        return false;
    }

    /**
     * Counts the forms the module lists as counted. Returns the ids of the forms the licence does
     * not cover, which the module then switches off: with no licence held, that is every one.
     */
    public static synchronized List<Long> initUsedCount(List<Map<String, Object>> formDefinitionList) {
        usedNum = formDefinitionList == null ? 0 : formDefinitionList.size();
        List<Long> uncovered = new ArrayList<Long>();
        if (formDefinitionList != null) {
            for (Map<String, Object> form : formDefinitionList) {
                if (form.get("id") != null) {
                    uncovered.add(Long.valueOf(String.valueOf(form.get("id"))));
                }
            }
        }
        return uncovered;
    }

    /** Moves the used count by one unit in the operation's direction. */
    public static synchronized void modifyUsedCount(BizOperationEnum operation) {
        if (operation == null) {
            return;
        }
        if (operation.isAddCount()) {
            usedNum++;
        } else if (operation.isMinusCount() && usedNum > 0) {
            usedNum--;
        }
    }

    /** Signing a form's source needs the licence: always refused. */
    public static String getEncodeString(FormSourceTypeEnum type, Long formId) throws Exception {
        throw new Exception("No licence: the form source cannot be signed.");
    }

    /** Signing a form's source from a package needs the licence: always refused. */
    public static String getEncodeString(BizEgg egg, Long formId) throws Exception {
        throw new Exception("No licence: the form source cannot be signed.");
    }

    public static FormSourceTypeEnum getCreateSourceType(BizOperationEnum operation) {
        return FormSourceTypeEnum.create_form_self;
    }

    /** No signed source string is accepted. */
    public static boolean isEffectNum(String sourceStr, Long formId) throws Exception {
        return false;
    }

    /** No signed source string is accepted, so none can be read. */
    public static FormSourceTypeEnum getFormSourceType(String sourceStr, Long formId) throws Exception {
        throw new Exception("No licence: the form source is not accepted.");
    }

    /** No signed source string is accepted, so none names a customer. */
    public static boolean isSameCustomName(String sourceStr, Long formId, String customerName) {
        return false;
    }

    /** Re-signing a source string needs the licence: always refused. */
    public static String updateSourceInfo4CustomName(String sourceStr, String customerName) throws Exception {
        throw new Exception("No licence: the form source cannot be signed.");
    }
}
