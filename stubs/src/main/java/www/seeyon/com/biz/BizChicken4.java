/* Stand-in for the licence and package library (www.* packages): the licensed app count.
 * This stand-in holds no licence: no app is licensed and none may be added. */
package www.seeyon.com.biz;

public final class BizChicken4 {

    private BizChicken4() {
    }

    /** No licence is held, so no app is licensed. */
    public static int getTotalNum() {
        return 0;
    }

    /** Units of the licence in use: none, as nothing is licensed. */
    public static int getUsedNum() {
        return 0;
    }

    /** Units still free under the licence: none. */
    public static int getAllowNum() {
        return 0;
    }
}
