/* Stand-in for the full-text index application's API: only the members this module calls. It records the documents
   it is asked to (re)index, so that an indexed document can be found afterwards. */
package com.rentedex.apps.index.api;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import com.rentedex.ctp.common.exceptions.BusinessException;

public class IndexApi {

    /** Indexed documents: application type, and when they were (re)indexed, by entity id. */
    private final Map<Long, Integer> appTypes = new ConcurrentHashMap<Long, Integer>();
    private final Map<Long, Date> indexed = new ConcurrentHashMap<Long, Date>();

    /** (Re)indexes the entity of the application type. */
    public void update(Long entityId, int appType) throws BusinessException {
        if (entityId == null) {
            return;
        }
        appTypes.put(entityId, appType);
        indexed.put(entityId, new Date());
    }

    public boolean isIndexed(Long entityId) {
        return entityId != null && indexed.containsKey(entityId);
    }

    /** When the entity was last indexed; null when never. */
    public Date getIndexTime(Long entityId) {
        return entityId == null ? null : indexed.get(entityId);
    }

    public Integer getAppType(Long entityId) {
        return entityId == null ? null : appTypes.get(entityId);
    }
}
