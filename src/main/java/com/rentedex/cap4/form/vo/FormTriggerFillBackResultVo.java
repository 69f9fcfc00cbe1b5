/*
 * Collects the results of filling trigger data back into target forms. It holds field-value maps
 * for each main/sub direction, attachment and image markers, one FormTriggerRecordVo for each
 * target master id, change tags for each data id, viewable trigger-source fields, and source
 * records for each target master. Every collection is created when the object is built, so the
 * plain getters never return null. The add*Record methods all go through getRecordVo, which
 * creates the record for a target master and caches it, so the first source bean seen for a target
 * becomes that record's source key.
 */
package com.rentedex.cap4.form.vo;

import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.po.CAPFormTriggerSourceRecord;
import com.rentedex.ctp.util.Strings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FormTriggerFillBackResultVo implements Serializable {
    private Map<String, Object> masterMap = new LinkedHashMap<String, Object>();//table :fieldSet

    //main to sub
    private Map<String, Map<String, Object>> main2Sub = new LinkedHashMap<String, Map<String, Object>>();//subBean,oper:fieldSet
    //sub to main
    private Map<String, Map<String, Object>> sub2Main = new LinkedHashMap<String, Map<String, Object>>();//main,subTable:fieldSet
    //sub to sub
    private Map<String, FormDataSubBean> sub2Sub = new LinkedHashMap<String, FormDataSubBean>();//sourceTable:return
    /**
     * Like the direction maps above it, subMap is a LinkedHashMap, so iterating it follows
     * insertion order; the maps declared below are HashMaps and have no order.
     */
    private Map<String, Map<String,Object>> subMap=new LinkedHashMap<String, Map<String, Object>>();
    //filled sub
    private List<String> targetSubFieldList = new ArrayList<String>();
    //add附件虚拟
    private Map<String,Map<Long,Set<Long>>> attachmentMap=new HashMap<String,Map<Long,Set<Long>>>();

    //add图片合并之虚拟   <sourceid:<targetid, Set<fieldName>
    private Map<String,Map<Long,Set<String>>> mapMarkedMap=new HashMap<String,Map<Long,Set<String>>>();

    //触发控件普通字段vo <targetdataid, recordVo>
    private Map<Long, FormTriggerRecordVo> recordVoMap = new HashMap<Long, FormTriggerRecordVo>();

     //<targetdataid,<sourceRecord -old  sourcerecord -new,changetag>>
    private Map<Long,Map<String, Map<String,Boolean>>> dataChangeTagMap=new HashMap<Long,Map<String, Map<String,Boolean>>>();

    //触发控件Map<type,Map<fieldName,viewAuth>>
    private Map<String, Map<String,String>> triggerSourceFieldMap = new HashMap<String, Map<String,String>>();
    //如果工作流相同触发对应的目标表单有多个数据
    private Map<Long,List<CAPFormTriggerSourceRecord>> triggerSourceRecordMap=new HashMap<Long,List<CAPFormTriggerSourceRecord>>();

    /**
     * Starts false and changes only through setFeedBack.
     */
    private boolean isFeedBack=false;

    /**
     * These getters return the live collections rather than copies, so callers fill them in place.
     * recordVoMap, dataChangeTagMap and triggerSourceRecordMap have no getters and are reached
     * only through the methods below.
     */
    public Map<String, Object> getMasterMap() {
    return masterMap;
}

    public Map<String, Map<String, Object>> getMain2Sub() {
        return main2Sub;
    }

    public Map<String, Map<String, Object>> getSub2Main() {
        return sub2Main;
    }

    public Map<String, FormDataSubBean> getSub2Sub() {
        return sub2Sub;
    }

    public Map<String, Map<String, Object>> getSubMap() {
        return subMap;
    }

    public List<String> getTargetSubFieldList() {
        return targetSubFieldList;
    }

    public Map<String, Map<Long, Set<Long>>> getAttachmentMap() {
        return attachmentMap;
    }

    public Map<String, Map<Long, Set<String>>> getMapMarkedMap() {
        return mapMarkedMap;
    }

    public Map<String, Map<String, String>> getTriggerSourceFieldMap() {
        return triggerSourceFieldMap;
    }
    /**
     * Looks up the record by the target master's id and creates one only when none is cached. A
     * new record gets the source master through setSourceKey and the target's start member as its
     * member id. If sources A and then B are passed for target 7, both calls return the record
     * built with A.
     */
    public FormTriggerRecordVo getRecordVo(FormDataMasterBean sourceMasterBean,FormDataMasterBean targetMasterBean){

        FormTriggerRecordVo recordVo = recordVoMap.get(targetMasterBean.getId());
        if (null == recordVo){
            recordVo = new FormTriggerRecordVo();
            recordVo.setSourceKey(sourceMasterBean);
            //设置发起人
            recordVo.setMemberId(targetMasterBean.getStartMemberId());
            recordVoMap.put(targetMasterBean.getId(), recordVo);
        }

        return recordVo;
    }
    /**
     * Replaces any record already cached under this master's id. getRecordVo, by contrast, keeps
     * the first record it made.
     */
    public void addRecordVo(FormDataMasterBean masterBean,FormTriggerRecordVo recordVo){
        recordVoMap.put(masterBean.getId(), recordVo);
    }

    /**
     * Each of the four add*Record methods gets or creates the target's record through getRecordVo
     * and then calls the matching FormTriggerRecordVo method, so records from every direction for
     * one target master land in the same object.
     */
    public void addMain2MainRecord(FormDataMasterBean sourceMasterBean,FormDataMasterBean targetMasterBean){
        FormTriggerRecordVo recordVo2 = getRecordVo(sourceMasterBean, targetMasterBean);
        recordVo2.addMain2MainRecord(targetMasterBean);
    }

    public void addMain2SubRecord(FormDataMasterBean sourceMasterBean,FormDataMasterBean targetMasterBean,String tableName,Long subDataId){
        FormTriggerRecordVo recordVo2 = getRecordVo(sourceMasterBean, targetMasterBean);
        recordVo2.addMain2SubRecord(tableName,subDataId);
    }

    public void addSub2MainRecord(FormDataMasterBean sourceMasterBean,FormDataMasterBean targetMasterBean,String nameAndId){
        FormTriggerRecordVo recordVo2 = getRecordVo(sourceMasterBean, targetMasterBean);
        recordVo2.addSub2MainRecord(nameAndId, targetMasterBean);
    }

    public void addSub2SubRecord(FormDataMasterBean sourceMasterBean,FormDataMasterBean targetMasterBean,String nameAndId,FormDataSubBean targetSubBean){
        FormTriggerRecordVo recordVo2 = getRecordVo(sourceMasterBean, targetMasterBean);
        recordVo2.addSub2SubRecord(nameAndId, targetSubBean);
    }
    /**
     * Overwrites any tag map already stored for dataId instead of merging with it.
     */
    public void addDataChangeTagMap(Long dataId,Map<String, Map<String,Boolean>> changeTagMap){
        dataChangeTagMap.put(dataId, changeTagMap);
    }
    /**
     * Never returns null. On a miss it stores an empty map first and returns it, so entries the
     * caller adds to it stay visible to later lookups.
     */
    public Map<String, Map<String,Boolean>> getDataChangeTagMap(Long dataId){
        Map<String, Map<String,Boolean>> changeTagMap = dataChangeTagMap.get(dataId);
        if (null == changeTagMap){
            changeTagMap = new HashMap<String, Map<String,Boolean>>();
            dataChangeTagMap.put(dataId, changeTagMap);
        }
        return changeTagMap;
    }

    public void addTriggerSourceField(String type,String fieldName,String viewAuth){
        // Stores nothing unless Strings.isNotBlank accepts viewAuth, so a rejected call does not
        // even create the type's inner map. A repeated fieldName under the same type overwrites
        // the earlier auth value.
        if (Strings.isNotBlank(viewAuth)){
            Map<String, String> fieldMap = triggerSourceFieldMap.get(type);
            if (null == fieldMap){
                fieldMap = new HashMap<String,String>();
                triggerSourceFieldMap.put(type, fieldMap);
            }
            fieldMap.put(fieldName, viewAuth);
        }
    }

    /**
     * 记录目标主表数据对应的触发源记录
     */
    public void addTriggerSourceRecord(Long tMasterId,CAPFormTriggerSourceRecord record){
        // Keeps every record added for a target master in the order it was added, duplicates
        // included. The list is created on the first add.
        List<CAPFormTriggerSourceRecord> recordList = triggerSourceRecordMap.get(tMasterId);
        if (null == recordList){
            recordList = new ArrayList<CAPFormTriggerSourceRecord>();
            triggerSourceRecordMap.put(tMasterId, recordList);
        }

        recordList.add(record);
    }
    /**
     * Returns null, not an empty list, for a master id that never had a record added.
     */
    public List<CAPFormTriggerSourceRecord> getTriggerSourceRecord(Long tMasterId){
        return triggerSourceRecordMap.get(tMasterId);
    }

    /**
     * 数据回填完成，移除该数据的变更标记
     * @param dataId
     */
    public void removeDataChangeTagMap(Long dataId){
        // After removal, getDataChangeTagMap for this id starts again from a new, empty map.
        dataChangeTagMap.remove(dataId);
    }

    public void setFeedBack(boolean feedBack) {
        isFeedBack = feedBack;
    }

    public boolean isFeedBack() {
        return isFeedBack;
    }
}
