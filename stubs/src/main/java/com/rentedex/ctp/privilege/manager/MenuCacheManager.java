/* Stand-in for the platform's menu cache manager: only the members this module calls. */
package com.rentedex.ctp.privilege.manager;

public interface MenuCacheManager {

    /** Brings the business menus up to date with the stored ones. */
    void updateBiz();
}
