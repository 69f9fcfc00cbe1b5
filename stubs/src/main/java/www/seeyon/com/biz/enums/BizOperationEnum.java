/* Stand-in for the licence and package library (www.* packages): form operations that
 * touch the licensed form count. Only the members this module calls. */
package www.seeyon.com.biz.enums;

public enum BizOperationEnum {
    enable_form_save("enable_form_save", true, false, false, "form.biz.validate.enable.error");

    private final String name;
    private final boolean addCount;
    private final boolean minusCount;
    private final boolean modifyUpgradeCount;
    private final String errorCode;

    BizOperationEnum(String name, boolean addCount, boolean minusCount, boolean modifyUpgradeCount, String errorCode) {
        this.name = name;
        this.addCount = addCount;
        this.minusCount = minusCount;
        this.modifyUpgradeCount = modifyUpgradeCount;
        this.errorCode = errorCode;
    }

    public String getName() {
        return name;
    }

    /** True when the operation takes one more unit of the licensed form count. */
    public boolean isAddCount() {
        return addCount;
    }

    /** True when the operation gives a unit of the licensed form count back. */
    public boolean isMinusCount() {
        return minusCount;
    }

    public boolean isModifyUpgradeCount() {
        return modifyUpgradeCount;
    }

    /** The message key reported when the licence refuses the operation. */
    public String getErrorCode() {
        return errorCode;
    }
}
