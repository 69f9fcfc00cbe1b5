/* Stand-in for the data-service engine's source generator: only the members this module calls. */
package com.rentedex.datamagic.engine.service;

import java.util.List;
import java.util.Map;

import com.rentedex.datamagic.engine.domain.DataMagicSourceCode;
import com.rentedex.datamagic.engine.domain.base.GenerationException;
import com.rentedex.datamagic.engine.domain.mapping.ServiceMapping;
import com.rentedex.datamagic.engine.domain.metadata.Metadata;
import com.rentedex.datamagic.engine.domain.metadata.MetadataConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceConfig;

/** Generates Java sources from service definitions. */
public interface GenerateService {

    /** One entity class per metadata object, keyed by full class name. */
    Map<String, DataMagicSourceCode> generateMetadataCode(Metadata metadata) throws GenerationException;

    /** The interface of a standard (built-in) service. */
    DataMagicSourceCode generateStandardService(ServiceConfig config, List<MetadataConfig> metadatas) throws GenerationException;

    /** The interface of a service. */
    DataMagicSourceCode generateThirdService(ServiceConfig config, List<MetadataConfig> metadatas) throws GenerationException;

    /**
     * The implementation of the standard service that hands each standard method on to the service's
     * method as the mapping says.
     */
    List<DataMagicSourceCode> generateStandardServiceImpl(ServiceMapping mapping, ServiceConfig serviceConfig,
            Metadata standardMetadata, Metadata serviceMetadata, ServiceConfig standardConfig) throws GenerationException;
}
