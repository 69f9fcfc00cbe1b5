/* Stand-in for the collaboration application's form-content index provider type: only the members this module calls. */
package com.rentedex.apps.collaboration.manager;

import com.rentedex.apps.collaboration.po.ColSummary;
import com.rentedex.ctp.common.exceptions.BusinessException;

public interface ColIndexFormContentManager {

    /** The text of the collaboration's form, for the full-text index. */
    String getFormContent(ColSummary colSummary) throws BusinessException;
}
