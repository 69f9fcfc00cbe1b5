/*
 * Routes form relation lookups and trigger pre-writes to a version-specific magic executor. Each
 * public method builds a call-point key of the form "<id>_<suffix>" and asks the
 * reflection-relation DAO for the relations at that key. It takes the first relation and fetches
 * the MagicExecuteByVersionManager for that relation's version id from CAP4MagicCacheInitializer,
 * then delegates to it. The DAO is the only shared state, and the setter must inject it before any
 * call. When no relation matches, a method returns a zero-paging map or an empty map, or does
 * nothing, depending on the operation.
 */
package com.rentedex.cap4.magic.execute;

import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerActionContext;
import com.rentedex.cap4.magic.dao.IMagicReflectionRelationDao;
import com.rentedex.cap4.magic.initializer.CAP4MagicCacheInitializer;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.FlipInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

public class CAP4MagicExecuteManagerImpl implements ICAP4MagicExecuteManager {

    /**
     * Injected through setMagicReflectionRelationDao; every public method dereferences it, so it
     * must be set before first use.
     */
    private IMagicReflectionRelationDao magicReflectionRelationDao     = null;

    private static final Log            LOGGER                          = CtpLogFactory
                                                                                .getLog(CAP4MagicExecuteManagerImpl.class);

    /*
     * (non-Javadoc)
     * 
     * @see com.rentedex.cap4.magic.execute.ICAP4MagicExecuteManager#
     * getFormRelationDatasByMagic(java.util.Map,
     * com.rentedex.cap4.form.bean.FormRelationshipBean,
     * com.rentedex.cap4.form.bean.FormRelationshipMapBean)
     */
    @Override
    public Map<String, Object> getFormRelationDatasByMagic(Map<String, Object> params, FormRelationshipBean formRelationshipBean,
            FormRelationshipMapBean formRelationshipMapBean) throws BusinessException {
        String selectedField = formRelationshipMapBean.getSelectedField();
        // The call point joins the relationship id and the selected field, e.g. relationship 12
        // with field "field0003" gives "12_field0003".
        String point = formRelationshipMapBean.getRelationshipBean().getId() + "_" + selectedField;
        List<MagicReflectionRelationPO> reflectionRelation = magicReflectionRelationDao.getReflectionRelationByCallPoint(point);
        if (reflectionRelation != null && !reflectionRelation.isEmpty()) {
            // Only the first relation is used; any further relations for the same point are
            // ignored, so their order is whatever the DAO returns.
            MagicReflectionRelationPO relation = reflectionRelation.get(0);
            MagicExecuteByVersionManager execute = CAP4MagicCacheInitializer.getExecuteByVersionManager(relation.getVersionId());
            // No fill-back field set applies to this path, so null is passed for it.
            return execute.relation(params, formRelationshipBean, formRelationshipMapBean, null, relation);
        }
        // The fallback has zero-valued paging keys as strings and no "data" key, which differs
        // from the default map built inside MagicExecuteVersion1Manager.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("page", "0");
        result.put("pageSize", "0");
        result.put("dataCount", "0");
        result.put("total", "0");
        return result;
    }

    @Override
    public Map<String, Object> getRelationAutoIncreaseRow(FlipInfo flipInfo, Map<String, Object> params, FormRelationshipBean formRelationshipBean,
            FormRelationshipMapBean formRelationshipMapBean) throws BusinessException {
        formRelationshipMapBean.getSelectedField();
        // Auto-increase-row relations are keyed by the enum constant name instead of the selected
        // field, e.g. relationship 12 gives "12_auto_increase_row".
        String point = formRelationshipMapBean.getRelationshipBean().getId() + "_" + FormRelationEnums.ViewSelectType.auto_increase_row.name();
        List<MagicReflectionRelationPO> reflectionRelation = magicReflectionRelationDao.getReflectionRelationByCallPoint(point);
        if (reflectionRelation != null && !reflectionRelation.isEmpty()) {
            MagicReflectionRelationPO relation = reflectionRelation.get(0);
            MagicExecuteByVersionManager execute = CAP4MagicCacheInitializer.getExecuteByVersionManager(relation.getVersionId());
            // A null params map is replaced so the paging info can be added; a non-null caller map
            // is changed in place and gains the "flipInfo" key.
            if (params == null) {
                params = new HashMap<String, Object>();
            }
            params.put("flipInfo", flipInfo);
            return execute.relation(params, formRelationshipBean, formRelationshipMapBean, null, relation);
        }
        // Collections.emptyMap is immutable, so callers must not put values into this result.
        return Collections.emptyMap();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.rentedex.cap4.magic.execute.ICAP4MagicExecuteManager#
     * dealSysRelationDataByMagic(java.util.Map,
     * com.rentedex.cap4.form.bean.FormRelationshipMapBean, java.util.Set)
     */
    @Override
    public void dealSysRelationDataByMagic(Map<String, Object> params, FormRelationshipMapBean formRelationshipMapBean, Set<String> fillBackFields)
            throws BusinessException {
        // The condition formula id is a Long; string concatenation turns a null id into the text
        // "null", giving a key such as "12_null".
        Long selectedField = formRelationshipMapBean.getConditionFormulaId();
        String point = formRelationshipMapBean.getRelationshipBean().getId() + "_" + selectedField;
        List<MagicReflectionRelationPO> reflectionRelation = magicReflectionRelationDao.getReflectionRelationByCallPoint(point);
        if (reflectionRelation != null && !reflectionRelation.isEmpty()) {
            MagicReflectionRelationPO relation = reflectionRelation.get(0);
            MagicExecuteByVersionManager execute = CAP4MagicCacheInitializer.getExecuteByVersionManager(relation.getVersionId());
            // The relationship bean comes from the map bean, and the caller's fill-back set is
            // passed through; the map returned by the executor is not used.
            execute.relation(params, formRelationshipMapBean.getRelationshipBean(), formRelationshipMapBean, fillBackFields, relation);
        }
    }

    @Override
    public Map<String, Object> getRelationData(Map<String, Object> params, FormRelationshipMapBean formRelationshipMapBean) throws BusinessException {
        Long selectedField = formRelationshipMapBean.getConditionFormulaId();
        // Same key scheme as dealSysRelationDataByMagic, so both methods resolve to the same
        // relation for a given map bean.
        String point = formRelationshipMapBean.getRelationshipBean().getId() + "_" + selectedField;
        List<MagicReflectionRelationPO> reflectionRelation = magicReflectionRelationDao.getReflectionRelationByCallPoint(point);
        if (reflectionRelation != null && !reflectionRelation.isEmpty()) {
            MagicReflectionRelationPO relation = reflectionRelation.get(0);
            MagicExecuteByVersionManager execute = CAP4MagicCacheInitializer.getExecuteByVersionManager(relation.getVersionId());
            // Delegates to the executor's getRelationData rather than relation, so no fill-back
            // set is involved.
            return execute.getRelationData(params, formRelationshipMapBean.getRelationshipBean(), formRelationshipMapBean, relation);
        }
        return Collections.emptyMap();
    }

    @Override
    public Map<String, Object> triggerPreWrite(FormTriggerBean triggerBean, FormTriggerActionBean actionBean, Map<String, Object> param)
            throws BusinessException {
        // The action context wraps the caller's params together with the trigger and action beans;
        // the fourth constructor argument is null.
        FormTriggerActionContext context = new FormTriggerActionContext(param, triggerBean, actionBean, null);
        Map<String, Object> result = new HashMap<String, Object>();
        // Trigger call points join the trigger id and the action id, e.g. trigger 5 with action 9
        // gives "5_9".
        String point = triggerBean.getId() + "_" + actionBean.getId();
        List<MagicReflectionRelationPO> reflectionRelation = magicReflectionRelationDao.getReflectionRelationByCallPoint(point);
        if (reflectionRelation != null && !reflectionRelation.isEmpty()) {
            MagicExecuteByVersionManager execute = CAP4MagicCacheInitializer.getExecuteByVersionManager(reflectionRelation.get(0).getVersionId());
            // Unlike the relation methods, this one checks for a missing executor for the version
            // and then skips execution.
            if (execute != null) {
                // The trigger runs with type 1, and its boolean result is not inspected.
                execute.trigger(context, reflectionRelation.get(0), 1);
            }
        } else {
            // A missing mapping only logs a warning naming the point; no exception is raised.
            LOGGER.warn("无法找到触发点 = " + point + ",的映射配置，将不执行预写");
        }
        // The returned map is created empty above and never filled, so callers always receive an
        // empty mutable map.
        return result;
    }

    public IMagicReflectionRelationDao getMagicReflectionRelationDao() {
        return magicReflectionRelationDao;
    }

    /**
     * Dependency-injection setter for the DAO used by every lookup.
     */
    public void setMagicReflectionRelationDao(IMagicReflectionRelationDao magicReflectionRelationDao) {
        this.magicReflectionRelationDao = magicReflectionRelationDao;
    }

}
