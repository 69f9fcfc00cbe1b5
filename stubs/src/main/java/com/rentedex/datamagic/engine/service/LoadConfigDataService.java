/* Stand-in for the data-service engine's configuration source interface: only the members this
 * module calls. */
package com.rentedex.datamagic.engine.service;

import java.util.List;

import com.rentedex.datamagic.engine.domain.DataMagicKeyPair;
import com.rentedex.datamagic.engine.domain.mapping.ServiceMapping;
import com.rentedex.datamagic.engine.domain.service.ServiceConfig;

/** Where the engine reads and stores service definitions, mappings, templates and keys. */
public interface LoadConfigDataService {

    DataMagicKeyPair loadKeyPairByBusiness(String businessId);

    ServiceMapping loadMapping(String mappingId);

    ServiceConfig loadServiceConfig(String businessId, String version);

    String loadTemplate(String businessId, String version);

    List<ServiceConfig> loadThirdServiceConfigs(String projectName);

    boolean saveServiceConfig(ServiceConfig config);

    boolean saveKeyPair(String businessId, DataMagicKeyPair keyPair);

    boolean saveServiceMapping(ServiceMapping mapping);
}
