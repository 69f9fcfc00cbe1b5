/* Stand-in for the licence and package library (www.* packages): app operations that
 * touch the licensed app count. Only the members this module calls. */
package www.seeyon.com.biz.enums;

public enum BizOperationEnum4 {
    create_app_save("create_app_save", true, false, "cap4.biz.validate.create.error"),
    import_app_save("import_app_save", true, false, "cap4.biz.validate.import.error"),
    delete_app_save("delete_app_save", false, true, "cap4.biz.validate.delete.error");

    private final String name;
    private final boolean addCount;
    private final boolean minusCount;
    private final String errorCode;

    BizOperationEnum4(String name, boolean addCount, boolean minusCount, String errorCode) {
        this.name = name;
        this.addCount = addCount;
        this.minusCount = minusCount;
        this.errorCode = errorCode;
    }

    public String getName() {
        return name;
    }

    /** True when the operation takes one more unit of the licensed app count. */
    public boolean isAddCount() {
        return addCount;
    }

    /** True when the operation gives a unit of the licensed app count back. */
    public boolean isMinusCount() {
        return minusCount;
    }

    /** The message key reported when the licence refuses the operation. */
    public String getErrorCode() {
        return errorCode;
    }
}
