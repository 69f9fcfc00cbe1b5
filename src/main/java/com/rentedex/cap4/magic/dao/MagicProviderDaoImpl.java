/*
 * Stores and looks up MagicServiceProviderPO rows through DBAgent, using HQL with named parameters
 * keyed mainly by business id and version id. Some lookups also filter on source, sourceType or
 * status. Enum arguments are bound as their getType() value, not as the enum itself. Writes go
 * straight to DBAgent save, merge and delete calls. switchProvider reads the providers of one
 * business/version with the two-argument loadProviders, then rewrites their statuses so that the
 * chosen id is ON and any other provider that was ON becomes OFF.
 */
package com.rentedex.cap4.magic.dao;

import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.ctp.util.DBAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MagicProviderDaoImpl implements IMagicProviderDao {

    /**
     * Matches on both business id and version id, and returns whatever list DBAgent.find yields,
     * with no ordering.
     */
    @Override
    public List<MagicServiceProviderPO> loadProviders(String businessId, String versionId) {
        String hql = "from MagicServiceProviderPO where businessId =:businessId and versionId =:versionId";
        Map<String, String> params = new HashMap<>();
        params.put("businessId", businessId);
        params.put("versionId", versionId);
        return DBAgent.find(hql, params);
    }

    @Override
    public List<MagicServiceProviderPO> loadProviders(String businessId, String versionId, String sourceId, String sourceType) {
        // The HQL property is source, but its value is bound under the parameter name sourceId, so
        // the map key must stay sourceId to match :sourceId.
        String hql = "from MagicServiceProviderPO where businessId =:businessId and versionId =:versionId and source=:sourceId and sourceType=:sourceType";
        Map<String, String> params = new HashMap<>();
        params.put("businessId", businessId);
        params.put("versionId", versionId);
        params.put("sourceId", sourceId);
        params.put("sourceType", sourceType);
        return DBAgent.find(hql, params);
    }

    /**
     * Returns only the first matching row, or null if none match; with no order by, which row
     * comes first when several share the status is up to the query.
     */
    @Override
    public MagicServiceProviderPO loadProviders(String businessId, String versionId, MagicEnums.ProviderStatus status) {
    	String hql = "from MagicServiceProviderPO where businessId =:businessId and versionId =:versionId "
    			+ "  and status=:status";
    	Map<String, Object> params = new HashMap<>();
    	params.put("businessId", businessId);
    	params.put("versionId", versionId);
    	params.put("status", status.getType());
    	List<MagicServiceProviderPO> result = DBAgent.find(hql, params);
    	if(!result.isEmpty()) {
    		return result.get(0);
    	}
    	return null;
    }
    
    @Override
    public List<MagicServiceProviderPO> loadAllProviders(MagicEnums.ProviderStatus status){
    	String hql = "from MagicServiceProviderPO where status=:status";
    	Map<String, Object> params = new HashMap<>();
    	params.put("status", status.getType());
    	return DBAgent.find(hql, params);
    }

    @Override
    public List<MagicServiceProviderPO> loadAllProviders() {
        // Loads every provider row, unfiltered.
        return DBAgent.loadAll(MagicServiceProviderPO.class);
    }

    @Override
    public void saveProvider(MagicServiceProviderPO provider) {
        DBAgent.save(provider);
    }

    @Override
    public void saveProviders(List<MagicServiceProviderPO> providersList) {
        DBAgent.saveAll(providersList);
    }

    @Override
    public void updateProviders(List<MagicServiceProviderPO> providersList) {
        // A null or empty list skips the mergeAll call entirely.
        if (providersList != null && !providersList.isEmpty()) {
            DBAgent.mergeAll(providersList);
        }
    }

    @Override
    public void deleteProvides(String businessId, String versionId) {
        // Reuses the two-argument query, so the rows deleted are exactly those
        // loadProviders(businessId, versionId) returns.
        List<MagicServiceProviderPO> providers = loadProviders(businessId, versionId);
        if (!providers.isEmpty()) {
            DBAgent.deleteAll(providers);
        }
    }

    @Override
    public void deleteProvides(List<MagicServiceProviderPO> providersList) {
        if (providersList != null && !providersList.isEmpty()) {
            DBAgent.deleteAll(providersList);
        }
    }

    @Override
    public void deleteProvidesBySource(String source, MagicEnums.ProviderType type) {
        // The source type is bound as ProviderType.getType(), the same stored form
        // getProvidersBySource filters on.
        String hql = "from MagicServiceProviderPO where  source = :source and sourceType=:sourceType";
        Map<String, Object> params = new HashMap<>();
        params.put("source", source);
        params.put("sourceType", type.getType());
        List<MagicServiceProviderPO> data = DBAgent.find(hql, params);
        if (!data.isEmpty()) {
            DBAgent.deleteAll(data);
        }
    }

    @Override
    public List<MagicServiceProviderPO> switchProvider(String businessId, String version, long id) {
        List<MagicServiceProviderPO> all = loadProviders(businessId, version);
        if (all != null && !all.isEmpty()) {
            for (MagicServiceProviderPO p : all) {
                if (p.getId().equals(id)) {
                    // The target row is merged even if it was already ON.
                    p.setStatus(MagicEnums.ProviderStatus.ON.getType());
                    DBAgent.merge(p);
                } else {
                    // Only rows currently ON are switched off and merged, so rows that are already
                    // OFF cause no write.
                    if (p.getStatus() == MagicEnums.ProviderStatus.ON.getType()) {
                        p.setStatus(MagicEnums.ProviderStatus.OFF.getType());
                        DBAgent.merge(p);
                    }
                }
            }
        }
        // Returns the same loaded list, with the status changes applied in memory.
        return all;
    }

	@Override
	public List<MagicServiceProviderPO> getProvidersBySource(String source, MagicEnums.ProviderStatus status,
			MagicEnums.ProviderType type) {
		String hql = "from MagicServiceProviderPO where status=:status and source = :source and sourceType=:sourceType";
        Map<String, Object> params = new HashMap<>();
        params.put("status",  status.getType());
        params.put("source", source);
        params.put("sourceType", type.getType());
        return DBAgent.find(hql, params);
	}

	@Override
	public MagicServiceProviderPO getById(Long id) {
		// Primary-key lookup; the result is cast to the provider entity type.
		return (MagicServiceProviderPO) DBAgent.get(MagicServiceProviderPO.class, id);
	}
}
