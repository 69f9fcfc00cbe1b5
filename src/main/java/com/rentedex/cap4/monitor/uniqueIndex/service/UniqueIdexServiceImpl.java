/*
 * Reports on the unique-field checks held in the shared runtime cache
 * `UniqueIndexUtil.uniqueRunInfo`, and can build a database index on one field of such a check.
 * `getIndexList` first prunes cache entries whose form no longer defines that unique field group,
 * then returns the ten entries with the largest run time. `getOptimization` takes one entry,
 * counts each of its fields and marks the field to suggest. `createIndexForField` builds the
 * index, records the chosen field on the entry and appends the choice to a local SQLite table.
 * Form metadata comes from whichever of the two injected form caches holds the form.
 */
package com.rentedex.cap4.monitor.uniqueIndex.service;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.PerfUtil;
import com.rentedex.cap4.form.util.sqlite.CAPSQLiteUtil;
import com.rentedex.ctp.common.cache.CacheMap;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.bean.FormTableIndexBean;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.form.util.CAP3PerfUtil;
import com.rentedex.ctp.monitor.po.FormUniqueIndexInfo;
import com.rentedex.ctp.monitor.unique.UniqueIndexService;
import com.rentedex.ctp.monitor.util.UniqueIndexUtil;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.JDBCAgent;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.annotation.AjaxAccess;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Both cache managers are injected through the setters at the end of the class and must be set
 * before any method here is called.
 */
public class UniqueIdexServiceImpl implements UniqueIndexService {
    
    private final static Log LOGGER = CtpLogFactory.getLog(UniqueIdexServiceImpl.class);
    
    private CAP4FormCacheManager cap4FormCacheManager;
    
    private FormCacheManager formCacheManager;

    @SuppressWarnings("unchecked")
    @AjaxAccess
    public FlipInfo getIndexList(FlipInfo info,Map<String, Object> params) throws BusinessException {
        
        // Entries are keyed as "{formId}|{field1_field2}", the same format that
        // mergeUniqueCacheForAll rebuilds when it decides which keys to keep.
        CacheMap<String, FormUniqueIndexInfo> indexInfos = UniqueIndexUtil.uniqueRunInfo;
        
        // The set makes the pruning below run once per form, even when a form has several unique
        // groups in the cache.
        Set<Long> formIds=new HashSet<Long>();
        for (FormUniqueIndexInfo f : indexInfos.values()) {
            if(!formIds.contains(f.getFormId())){
                mergeUniqueCacheForAll(f.getFormId()); 
                formIds.add(f.getFormId());
                
            }
        }
        List<FormUniqueIndexInfo> infos=null;
        if(null != indexInfos){
            
            List<FormUniqueIndexInfo> formUniqueIndexInfos = new ArrayList<FormUniqueIndexInfo>();
            
            for (FormUniqueIndexInfo f : indexInfos.values()) {
                formUniqueIndexInfos.add(f);
            }
            
            // Sorts in descending order of run time, so the entries whose checks took longest come
            // first; equal run times compare as 0 and keep no particular order.
            Collections.sort(formUniqueIndexInfos, new Comparator<FormUniqueIndexInfo>() {
                
                @Override
                public int compare(FormUniqueIndexInfo o1, FormUniqueIndexInfo o2) {
                    if(o1.getRunTime().get() < o2.getRunTime().get()) {
                        return 1;
                    }else if(o1.getRunTime().get() == o2.getRunTime().get()) {
                        return 0;
                    }else {
                        return -1;
                    }
                }
            });
            // Caps the page at ten rows; for example, 4 cached entries give showCount 4, while 25
            // entries give the first 10 after sorting.
            int showCount = 10;
            if(showCount > formUniqueIndexInfos.size()) {
                showCount = formUniqueIndexInfos.size();
            }
            infos = formUniqueIndexInfos.subList(0, showCount); 
        }
        
        info.setData(infos); 
        return info;
    }
    
    @SuppressWarnings("unchecked")
    @AjaxAccess
    public FlipInfo getOptimization(FlipInfo info,Map<String, Object> params)throws BusinessException{
        
        // The request's "id" is a cache key of the form "{formId}|{field1_field2}", normally taken
        // from a row returned by getIndexList.
        FormUniqueIndexInfo indexInfos=UniqueIndexUtil.uniqueRunInfo.get((String)params.get("id"));
        
        List<Map<String,Object>> results = new ArrayList<Map<String,Object>>();
        
        int maxCount=0;
        String maxkey=null;
        Set<String> fieldNameSet=indexInfos.getUniqueField().keySet();
        List<String> fields = new ArrayList<String>();
        fields.addAll(fieldNameSet);
        // Orders field names by the integer after their first five characters rather than as text;
        // for example, "abcde12" and "abcde3" compare as 12 against 3, so the second sorts first.
        // Every name must have at least five characters followed only by digits, or parseInt
        // throws.
        Collections.sort(fields, new Comparator<String>() {
            
            @Override
            public int compare(String o1, String o2) {
                if(Integer.parseInt(o1.substring(5, o1.length())) > Integer.parseInt(o2.substring(5, o2.length()))) {
                    return 1;
                }else if(Integer.parseInt(o1.substring(5, o1.length())) == Integer.parseInt(o2.substring(5, o2.length()))){
                    return 0;
                }else {
                    return -1;
                }
            }
        });
        for (String fieldName : fields) {
            Map<String, Object> showInfos = new HashMap<String, Object>(); 
            UniqueIndexUtil formUniqueIndex=new UniqueIndexUtil();
            long formId=indexInfos.getFormId();
            // The count comes from UniqueIndexUtil for this field's own table, so fields from
            // different tables are counted separately.
            int count=formUniqueIndex.getSqlCountForField(getTableNamebyFieldName(formId,fieldName), fieldName);
            //长度超过255的字段不作为优化建议
            int lenght=getFieldLength(fieldName,formId);
            // The strict comparison lets a later field win only with a higher count, so on a tie
            // the lower-numbered field stays. Because maxCount starts at 0, a field with a count
            // of 0 is never suggested. If no field qualifies, maxkey stays null and no row is
            // flagged.
            if(maxCount<count && lenght<=255){
                maxCount=count;
                maxkey=fieldName;
            }
            showInfos.put("fieldName", fieldName);
            showInfos.put("count",count);
            showInfos.put("isOptimization",false);
            showInfos.put("id", params.get("id"));
            showInfos.put("displayName", getFieldDisplay(indexInfos.getFormId(), fieldName));
            results.add(showInfos);
        }
        for(Map<String, Object> t:results){
            // Calling equals on the stored name means a null maxkey simply matches nothing.
            if(t.get("fieldName").equals(maxkey)){
                t.put("isOptimization",true);
                t.put("hasedIndexField", t.get("fieldName"));
                
            }
        }
        
        info.setData(results);
        return info;
    }
    
    /**
     * Reads the declared field length as text and parses it. The form is looked up in the CAP4
     * cache first, then in the other cache.
     */
    private int getFieldLength(String fieldName,long formId){
        
        FormBean formBean = cap4FormCacheManager.getForm(formId);
        int length = 0;
        if(formBean != null){
            FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName);
            length = Integer.parseInt(formFieldBean.getFieldLength());
        }
        else{
            com.rentedex.ctp.form.bean.FormBean fb = formCacheManager.getForm(formId);
            length = Integer.parseInt(fb.getFieldBeanByName(fieldName).getFieldLength());
        }
        return length;
    }

    /**
     * Returns the result of createIndex, 1 or -1. The entry's indexed-field map and the SQLite row
     * are updated whatever that result is. SQLite errors are only logged, so the return value
     * reflects only the database index.
     */
    @Override
    @AjaxAccess
    public int createIndexForField(String id,String fieldName)throws BusinessException{
        FormUniqueIndexInfo f = UniqueIndexUtil.uniqueRunInfo.get(id);
        int i=createIndex(f.getFormId(), fieldName);
        Map<String, String> index = new HashMap<String, String>();
        // The old map is emptied before it is replaced, so any other holder of that map sees it
        // cleared as well.
        if (null != f.getHasedIndexField()) {
            f.getHasedIndexField().clear();
        }
        index.put(fieldName, getFieldDisplay(f.getFormId(), fieldName));
        f.setHasedIndexField(index);
        List<String> field=new ArrayList<String>();
        field.add("key");
        field.add("uniqueIndex");
        Connection connection=null;
        try {
             connection = CAPSQLiteUtil.getConnection("uniqueIndex");
            // The table, with columns "key" and "uniqueIndex", is created the first time a row is
            // written.
            if (!CAPSQLiteUtil.isExistTable(connection, "uniqueIndex")) {
                CAPSQLiteUtil.createTable(connection, CAPSQLiteUtil.getCreateTableSql("uniqueIndex", field));
            } 
            
            List<Object> parm=new ArrayList<Object>();
            parm.add(id);
            parm.add(fieldName);
            String sql=CAPSQLiteUtil.getInsertDataSql("uniqueIndex", field);
            CAPSQLiteUtil.execute(connection, sql,parm);
        } catch (SQLException e) {
            LOGGER.error("唯一索引创建sqllite写入异常"+e.getMessage(), e);
        } finally{
            // Runs even when getConnection itself threw, in which case connection is still null.
            CAPSQLiteUtil.closeConnection(connection);
        }
        return i;
        
    }
    
    /**
     * Rebuilds the entry's two maps. Unique fields that appear in the form's indexed-column list
     * go into hasedIndexField and set the optimization flag; all others go into existsIndexField.
     * Existing maps are cleared and reused. New maps are attached only once a field is put into
     * them, and the flag is never set back to false here.
     */
    public void mergeUniqueCache(FormUniqueIndexInfo formUniqueIndexInfo) throws BusinessException {
        
        Map<String, String> indexFields = formUniqueIndexInfo.getHasedIndexField();
        Map<String, String> existsFields = formUniqueIndexInfo.getExistsIndexField();
        
        if (indexFields != null) {
            indexFields.clear();
        } else {
            indexFields = new HashMap<String, String>();
        }
        if (existsFields != null) {
            existsFields.clear();
        } else {
            existsFields = new HashMap<String, String>();
        }
        
        List<String> hasedIndexFields = getIndexColumInUniqueByFormId(formUniqueIndexInfo.getFormId());
        for (String unField : formUniqueIndexInfo.getUniqueField().keySet()) {
            String fieldName = unField;
            String display = formUniqueIndexInfo.getUniqueField().get(unField);
            if (hasedIndexFields.contains(unField)) {
                formUniqueIndexInfo.setOptimization(true);
                indexFields.put(unField, display);
                formUniqueIndexInfo.setHasedIndexField(indexFields);
            } else {
                existsFields.put(unField, display);
                formUniqueIndexInfo.setExistsIndexField(existsFields);
            }
        }
    }
    
    /**
     * Builds the current key of every unique group of the form, then removes from the shared cache
     * each key that mentions this form id but is no longer current.
     */
    private void mergeUniqueCacheForAll(long formId) {
        FormBean fb =cap4FormCacheManager.getForm(formId);
        List<List<String>> uniqueList = new ArrayList<List<String>>();
        if (fb != null) {
            uniqueList = fb.getUniqueFieldList();
        } else {
            com.rentedex.ctp.form.bean.FormBean formBean = formCacheManager.getForm(formId);
            uniqueList = formBean.getUniqueFieldList();
        }
        
        List<String> uniqueKeys = new ArrayList<String>();
        
        for (List<String> uniqueGroup : uniqueList) {
            
            // 缓存key为{formId}|{field1_field2}
            String key = String.valueOf(formId) + "|" + Strings.join(uniqueGroup, ",").replace(",", "_");
            uniqueKeys.add(key);
        }
        
        CacheMap<String, FormUniqueIndexInfo> uniqueRunInfo = UniqueIndexUtil.uniqueRunInfo;
        
        for (String key : uniqueRunInfo.keySet()) {
            if (key.contains(String.valueOf(formId)) && !uniqueKeys.contains(key)) {
                uniqueRunInfo.remove(key);
            }
        }
    }

    /**
     * Unlike the other lookups, this one checks formCacheManager first and falls back to PerfUtil,
     * which takes only the form id.
     */
    private List<String> getIndexColumInUniqueByFormId(long formId) {
        
        if (formCacheManager.getForm(formId) != null) {
            com.rentedex.ctp.form.bean.FormBean fb = formCacheManager.getForm(formId);
            return CAP3PerfUtil.getIndexColumInUniqueByFormId(fb);
        }
        return PerfUtil.getIndexColumInUniqueByFormId(formId);
    }
    
    /**
     * Finds the table that owns the field, checking the CAP4 cache first.
     */
    private String getTableNamebyFieldName(long formId, String fieldName) throws BusinessException {
        String tableName;
        if(cap4FormCacheManager.getForm(formId)==null){
            com.rentedex.ctp.form.bean.FormBean fb = formCacheManager.getForm(formId);
            com.rentedex.ctp.form.bean.FormFieldBean ffb = fb.getFieldBeanByName(fieldName);
            tableName = ffb.getOwnerTableName();
        } else {
            com.rentedex.cap4.form.bean.FormBean fb = cap4FormCacheManager.getForm(formId);
            com.rentedex.cap4.form.bean.FormFieldBean ffb = fb.getFieldBeanByName(fieldName);
            tableName = ffb.getOwnerTableName();
        }
        return tableName;
    }
    /**
     * Finds the field's display name, with the same lookup order as getTableNamebyFieldName.
     */
    private String getFieldDisplay(long formId,String fieldName) throws BusinessException{
        String displayName;
        if(cap4FormCacheManager.getForm(formId)==null){
            com.rentedex.ctp.form.bean.FormBean fb = formCacheManager.getForm(formId);
            com.rentedex.ctp.form.bean.FormFieldBean ffb = fb.getFieldBeanByName(fieldName);
            displayName=ffb.getDisplay();
        }else{
            com.rentedex.cap4.form.bean.FormBean fb = cap4FormCacheManager.getForm(formId);
            com.rentedex.cap4.form.bean.FormFieldBean ffb = fb.getFieldBeanByName(fieldName);
            displayName=ffb.getDisplay();
        }
        return displayName;
    }
    /**
     * Drops any existing index on the column and then creates it again, both in one batch. It
     * returns 1 on success and -1 after logging a failure, and the JDBC agent is closed in every
     * case.
     */
    private int createIndex(long formId,String field)throws BusinessException{
        String tableName=getTableNamebyFieldName(formId, field);
        FormTableIndexBean formTableIndexBean = new FormTableIndexBean();
        JDBCAgent jdbc = new JDBCAgent();
        List<String> sqls = new ArrayList<String>();
        // The drop statement is added only when an index is found, so the batch does not try to
        // drop an index that does not exist.
        if (formTableIndexBean.checkIndex(jdbc, tableName, field)) {           
            String dropIndexSql = formTableIndexBean.dropColumnIndexSql(tableName, field);
            sqls.add(dropIndexSql);
        }
        String indexSql = formTableIndexBean.createColumnIndexSql(tableName, field);
        sqls.add(indexSql);
        
        try {
            jdbc.executeBatch(sqls);
            return 1;
        } catch (BusinessException e) {
             LOGGER.error("创建唯一标识索引异常:"+e.getMessage(), e);
             return -1;
        } catch (SQLException e) {
            LOGGER.error("创建唯一标识索引异常:"+e.getMessage(), e);
            return -1;
        } finally {
            jdbc.close();
        }
    }

    public CAP4FormCacheManager getCap4FormCacheManager() {
        return cap4FormCacheManager;
    }

    /**
     * Injection point for the CAP4 form cache, which most lookups try first.
     */
    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    public FormCacheManager getFormCacheManager() {
        return formCacheManager;
    }

    /**
     * Injection point for the other form cache, which holds forms not found in the CAP4 cache.
     */
    public void setFormCacheManager(FormCacheManager formCacheManager) {
        this.formCacheManager = formCacheManager;
    }
    
}
