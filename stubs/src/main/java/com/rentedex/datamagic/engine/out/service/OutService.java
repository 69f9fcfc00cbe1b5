/* Stand-in for the data-service engine's outside-service provider interface: only the members this
 * module calls. */
package com.rentedex.datamagic.engine.out.service;

import java.util.List;

import com.rentedex.datamagic.engine.domain.base.DataMagicException;
import com.rentedex.datamagic.engine.domain.service.ServiceConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceMethodConfig;
import com.rentedex.datamagic.engine.out.service.entry.OutServiceInfo;
import com.rentedex.datamagic.engine.out.service.entry.ServiceProvider;
import com.rentedex.datamagic.engine.out.service.entry.ServiceQueryCondition;
import com.rentedex.datamagic.engine.out.service.entry.ServiceSummary;
import com.rentedex.datamagic.engine.out.service.entry.ServicesCategoryTree;
import com.rentedex.datamagic.engine.template.vo.TemplateVo;

/** A source of services (forms, applications ...) that can be turned into data services. */
public interface OutService {

    /** Turns a listed service into a service definition. */
    ServiceConfig convert(int type, ServiceSummary summary) throws DataMagicException;

    /** Generates the body of one method of a service implementation. */
    TemplateVo generateMethodContent(int type, String defBusinessId, String defVersionId, ServiceMethodConfig methodConfig)
            throws DataMagicException;

    /** Who this provider is. */
    OutServiceInfo getServiceInfo();

    /** Lists the services (and their categories) under a category. */
    List<ServiceSummary> loadAllServices(int type, ServicesCategoryTree categoryTree, ServiceQueryCondition queryCondition);

    /** The provider in effect for a service method. */
    ServiceProvider provider(String businessId, String versionId, String source);
}
