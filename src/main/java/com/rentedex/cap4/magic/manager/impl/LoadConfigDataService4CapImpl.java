/*
 * Supplies the data-magic engine with service mappings, service configurations and templates.
 * Mappings, and service configurations for ids not starting with 0000, are rebuilt from rows read
 * through two DAOs whose JSON columns are parsed with JSONUtils. Ids starting with 0000 are read
 * from a JSON resource beside this class, and templates come from text files under the class cache
 * folder. Both DAOs are fetched from AppContext on first use when unset. A BusinessException from
 * a DAO is logged, and a partly filled object is returned instead of the exception being thrown.
 */
package com.rentedex.cap4.magic.manager.impl;

import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicReflectionRelationDao;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.utils.JSONUtils;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.datamagic.engine.domain.DataMagicKeyPair;
import com.rentedex.datamagic.engine.domain.mapping.ImplEntityConfig;
import com.rentedex.datamagic.engine.domain.mapping.MethodMappingConfig;
import com.rentedex.datamagic.engine.domain.mapping.ServiceMapping;
import com.rentedex.datamagic.engine.domain.metadata.Metadata;
import com.rentedex.datamagic.engine.domain.metadata.MetadataConfig;
import com.rentedex.datamagic.engine.domain.service.ReturnConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceArgumentConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceMethodConfig;
import com.rentedex.datamagic.engine.service.LoadConfigDataService;
import com.rentedex.datamagic.engine.utils.GenerateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.songjian.utils.StreamUtils;

public class LoadConfigDataService4CapImpl implements LoadConfigDataService {
    /**
     * Set on the first loadServiceConfig call from the AppContext bean magicInterfaceDefineDao
     * when left unset.
     */
    private IMagicInterfaceDefineDao magicInterfaceDefineDao;
    private IMagicReflectionRelationDao magicReflectionRelationDao;
    private static final Log LOGGER = CtpLogFactory.getLog(LoadConfigDataService4CapImpl.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public DataMagicKeyPair loadKeyPairByBusiness(String businessId) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServiceMapping loadMapping(String mappingId) {
        // Resolved on first use so the service works without injection; later calls reuse the
        // cached bean.
        if (magicReflectionRelationDao == null) {
            magicReflectionRelationDao = (IMagicReflectionRelationDao) AppContext.getBean("magicReflectionRelationDao");
        }
        ServiceMapping sm = new ServiceMapping();
        try {
            // mappingId must be a decimal long string such as "42"; a non-numeric id throws
            // NumberFormatException, which escapes because only BusinessException is caught.
            MagicReflectionRelationPO articulate = magicReflectionRelationDao.getRecordById(Long.parseLong(mappingId));
            String mappingConfigs = articulate.getMappingConfig();
            List<MethodMappingConfig> mmcList = new ArrayList<MethodMappingConfig>();
            // The mapping config column holds a JSON array; each element is parsed into a
            // MethodMappingConfig, appended to mmcList, and the list becomes the hook list.
            JSONUtils.parseJSonListObj_Class(mappingConfigs, mmcList, MethodMappingConfig.class);
            sm.setMappingId(mappingId);
            // The record's callee ids fill the service side of the mapping, while its own business
            // and version ids fill the standard side.
            sm.setServicebusinessId(articulate.getCalleeBusinessId());
            sm.setServiceVersion(articulate.getCalleeVersionId());
            sm.setStandardVersion(articulate.getVersionId());
            sm.setStantardBusinessId(articulate.getBusinessId());
            sm.setHookList(mmcList);
        } catch (BusinessException e) {
            LOGGER.error(e.getMessage(), e);
        }
        // After a caught BusinessException, sm is still returned with only the fields set before
        // the failure.
        return sm;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServiceConfig loadServiceConfig(String businessId, String version) {
        if (magicInterfaceDefineDao == null) {
            magicInterfaceDefineDao = (IMagicInterfaceDefineDao) AppContext.getBean("magicInterfaceDefineDao");
        }
        // built-in services are read from bundled classpath resources
        if (businessId.startsWith("0000")) {
            // For example businessId "0000ab" with version "1" reads the resource 0000ab_1.json.
            return loadRentedexServiceConfig(businessId, version);
        }
        ServiceConfig sc = new ServiceConfig();
        try {
            // Keyed by method name, so a second entity with an already seen name is skipped in the
            // loop.
            Map<String, MagicInterfaceDefineEntity> entityMapping = new HashMap<String, MagicInterfaceDefineEntity>();
            sc.setBusinessId(businessId);
            sc.setVersion(version);
            List<MagicInterfaceDefineEntity> defineE = magicInterfaceDefineDao.loadAllEntitys(businessId, version);
            Map<String, MetadataConfig> metadataMapper = new HashMap<String, MetadataConfig>();
            for (MagicInterfaceDefineEntity e : defineE) {
                if (entityMapping.get(e.getMethodName()) != null) {
                    continue; // only the first entity per method name is used
                }
                String resultConfig = e.getResultConfig();
                entityMapping.put(e.getMethodName(), e);
                String argsConfigStr = e.getArgsConfig();
                ServiceMethodConfig mc = new ServiceMethodConfig();
                List<ServiceArgumentConfig> aList = new ArrayList<ServiceArgumentConfig>();
                // argsConfig is parsed as a JSON array of ServiceArgumentConfig, while
                // resultConfig below is a single JSON object parsed into ReturnConfig.
                JSONUtils.parseJSonListObj_Class(argsConfigStr, aList, ServiceArgumentConfig.class);
                mc.setArgsConfig(aList);
                mc.setMethodName(e.getMethodName());
                ReturnConfig aReturnConfig = JSONUtils.parseJSonStr_Class(resultConfig, ReturnConfig.class);
                mc.setReturnConfig(aReturnConfig);
                // Each kept method adds an implementation entry with id "0" whose path is the
                // generated package path, a dot and the generated class name, so every entry added
                // in this loop gets the same path.
                ImplEntityConfig i = new ImplEntityConfig();
                i.setImplId("0");
                String implName = GenerateUtils.generateServiceImplName(businessId, version, "0");
                String path = GenerateUtils.generateServiceImplPath(businessId);
                i.setPath(path + "." + implName);
                sc.addImpl(i);
                sc.addMethodConfig(mc);
                // Metadata is set only inside the loop, so sc carries metadata only when at least
                // one entity was loaded.
                Metadata aMetadata = new Metadata();
                aMetadata.setBusinessId(businessId);
                aMetadata.setVersion(version);
                List<MetadataConfig> aMetadatas = new ArrayList<MetadataConfig>(metadataMapper.values());
                aMetadata.setMetadatas(aMetadatas);
                sc.setMetadata(aMetadata);
            }
        } catch (BusinessException e) {
            LOGGER.error(e.getMessage(), e);
        }
        // With no entities loaded, sc carries only businessId and version.
        return sc;
    }

    private ServiceConfig loadRentedexServiceConfig(String businessId, String version) {
        // A name without a leading slash is resolved relative to this class's package by
        // getResourceAsStream.
        InputStream is = this.getClass().getResourceAsStream(businessId + "_" + version + ".json");
        String data = StreamUtils.readStreamText(is, "UTF-8", true);
        return JSONUtils.parseJSonStr_Class(data, ServiceConfig.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String loadTemplate(String bid, String vid) {
        // The template directory is created when absent, but a missing file still throws
        // FileNotFoundException, an IOException, which is logged before null is returned.
        String path = SystemEnvironment.getClassCacheFolder();
        File file = new File(path, "magic/template");
        if (!file.exists()) {
            file.mkdirs();
        }
        try {
            // For example bid "A" and vid "2" read the file A_2.txt.
            file = new File(file, bid + "_" + vid + ".txt");
            InputStream aStream = new FileInputStream(file);
            return StreamUtils.readStreamText(aStream, "UTF-8", true);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ServiceConfig> loadThirdServiceConfigs(String aProjectName) {
        // Collections.emptyList gives an immutable list, so callers cannot add to it.
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean saveServiceConfig(ServiceConfig aConfig) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean saveKeyPair(String businessId, DataMagicKeyPair keyPair) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean saveServiceMapping(ServiceMapping mapping) {
        return false;
    }
}
