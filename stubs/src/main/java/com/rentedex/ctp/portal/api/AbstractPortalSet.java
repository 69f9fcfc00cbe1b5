/* Stand-in for the platform's portal set plug-in base type (an application's own portal): only the members this module calls. */
package com.rentedex.ctp.portal.api;

import java.util.List;

import com.rentedex.ctp.portal.nav.bo.PortalNavBo;

public abstract class AbstractPortalSet {

    public abstract String getPortalType();

    public abstract String[] getUseAuthArr(String bizId);

    public abstract String[] getManageAuthArr(String bizId);

    public abstract String getUrl(String navId);

    public abstract List<PortalNavBo> getPortalNavOptional();

    public abstract List<PortalNavBo> getAllMobilePortalNav();

    public abstract String getNavSelectCategoryName();
}
