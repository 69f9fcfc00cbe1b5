/* Stand-in for the platform's menu cache manager (bean "menuCacheManager"). */
package com.rentedex.ctp.privilege.manager;

import com.rentedex.ctp.privilege.dao.PrivilegeStore;

public class MenuCacheManagerImpl implements MenuCacheManager {

    /** Reads the stored menus again. */
    @Override
    public void updateBiz() {
        PrivilegeStore.getInstance().reload();
    }
}
