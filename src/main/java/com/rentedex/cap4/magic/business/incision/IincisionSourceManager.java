/*
 * Contract for a service source: describe the source, and list its service summaries for a
 * provider type and query condition.
 */
package com.rentedex.cap4.magic.business.incision;

import com.rentedex.cap4.magic.vo.MagicIncisionSource;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.datamagic.engine.out.service.entry.ServiceQueryCondition;
import com.rentedex.datamagic.engine.out.service.entry.ServiceSummary;

import java.util.List;

public interface IincisionSourceManager {


    /**
     * Returns display metadata: name, source type, sort value and whether the source is enabled.
     */
    public MagicIncisionSource getSourceInfo();

    public List<ServiceSummary> loadSources(int providerType, ServiceQueryCondition condtion) throws BusinessException;
}
