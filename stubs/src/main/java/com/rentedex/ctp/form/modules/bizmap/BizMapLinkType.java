/* Stand-in for the platform's business-map link type base (a kind of item a business map may link to): only the members this module calls. */
package com.rentedex.ctp.form.modules.bizmap;

import java.util.List;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.modules.business.FormAppBO;

public abstract class BizMapLinkType {

    public abstract String getId();

    public abstract String getName();

    public abstract FormAppBO getItem(int sourceType, Long sourceValue, Long formAppmainId) throws BusinessException;

    public abstract String[] getLinkOpenUrl(int linkShowType, int sourceType, Long sourceValue, Long formAppmainId) throws BusinessException;

    public abstract boolean hasRight(Long userId, int sourceType, Long sourceValue, Long formAppmainId) throws BusinessException;

    public abstract List<FormAppBO> getItems(Long userId, Long accountId, boolean isAll, String conditionType, String conditionValue,
            String layoutType) throws BusinessException;

    public abstract String getSupportedSearchType();

    public abstract String getSupportedShowType();

    public abstract Integer getSort();

    public abstract List<FormAppBO> getCategory() throws BusinessException;
}
