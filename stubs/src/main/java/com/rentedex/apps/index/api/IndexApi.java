/* Stand-in for the full-text index application's API: only the members this module calls. It records the documents
   it is asked to (re)index, each with the index entry that the index provider of its application type (found by bean
   type) gives for it, so that an indexed document can be found afterwards. */
package com.rentedex.apps.index.api;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.rentedex.apps.index.bo.IndexInfo;
import com.rentedex.apps.index.manager.IndexEnable;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;

public class IndexApi {

    /** Indexed documents: application type, and when they were (re)indexed, by entity id. */
    private final Map<Long, Integer> appTypes = new ConcurrentHashMap<Long, Integer>();
    private final Map<Long, Date> indexed = new ConcurrentHashMap<Long, Date>();
    private final Map<Long, IndexInfo> entries = new ConcurrentHashMap<Long, IndexInfo>();

    /** (Re)indexes the entity of the application type. */
    public void update(Long entityId, int appType) throws BusinessException {
        if (entityId == null) {
            return;
        }
        for (IndexEnable provider : AppContext.getBeansOfType(IndexEnable.class).values()) {
            if (provider.getAppEnumKey() != null && provider.getAppEnumKey() == appType) {
                IndexInfo entry = provider.getIndexInfo(entityId);
                if (entry != null) {
                    entries.put(entityId, entry);
                }
            }
        }
        appTypes.put(entityId, appType);
        indexed.put(entityId, new Date());
    }

    public boolean isIndexed(Long entityId) {
        return entityId != null && indexed.containsKey(entityId);
    }

    public Integer getAppType(Long entityId) {
        return entityId == null ? null : appTypes.get(entityId);
    }

    /** The index entry of the entity (title, content, owners); null when no provider gave one. */
    public IndexInfo getIndexInfo(Long entityId) {
        return entityId == null ? null : entries.get(entityId);
    }
}
