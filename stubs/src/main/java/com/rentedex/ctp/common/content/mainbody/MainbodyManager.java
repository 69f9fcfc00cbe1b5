/* Stand-in for the platform's body manager: only the members this module calls. */
package com.rentedex.ctp.common.content.mainbody;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.content.CtpContentAll;
import com.rentedex.ctp.util.FlipInfo;

public interface MainbodyManager {

    /** The bodies matching the parameters (see MainbodyService.find). */
    List<CtpContentAll> getContentList(Map<String, ?> params);

    /** One page of the bodies matching the parameters. */
    List<CtpContentAll> getContentListByFlipInfo(FlipInfo fi, Map<String, ?> params) throws BusinessException;

    /** The bodies of that module type and content type created within the dates. */
    List<CtpContentAll> getContentListByCreateTime(ModuleType moduleType, Integer contentType, Date start, Date end)
            throws BusinessException;

    /** Stores the body the bean holds. */
    void transContentSaveOrUpdate(CtpContentAllBean bean) throws BusinessException;

    /** Removes the bodies of the module record. */
    void deleteContentAllByModuleId(ModuleType moduleType, Long moduleId) throws BusinessException;

    /** Removes the bodies made from the form (their content template). */
    void deleteContentAllByFormAppId(Long formAppId) throws BusinessException;
}
