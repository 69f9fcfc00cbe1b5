/* Stand-in for the platform's older form engine business helper: only the members this module calls. */
package com.rentedex.ctp.form.util;

import java.util.Map;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.form.modules.business.BusinessSourceTypeManager;
import com.rentedex.ctp.form.modules.business.impl.BusinessSourceType4FlowTemplate;

public class BizUtil {

    /** The business source type with the id, among the source-type beans; the flow-form type ("formApp") is always there. */
    public static BusinessSourceTypeManager getSourceTypeById(String id) {
        Map<String, BusinessSourceTypeManager> types = AppContext.getBeansOfType(BusinessSourceTypeManager.class);
        if (types != null) {
            for (BusinessSourceTypeManager t : types.values()) {
                if (t.getId() != null && t.getId().equals(id)) {
                    return t;
                }
            }
        }
        return BusinessSourceType4FlowTemplate.ID.equals(id) ? new BusinessSourceType4FlowTemplate() : null;
    }
}
