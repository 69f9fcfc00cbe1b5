/*
 * Holds the arguments of one update: main-table values by field name, sub-table rows grouped by
 * sub-table name, and the ids of the updating user, the source data and the trigger data. Setters
 * keep the map they are given, so later addMaster or addSub calls also change the caller's map.
 */
package com.rentedex.cap4.magic.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/************************************************
 *  注意：实体对象，属性名称与 set/get 方法需对应，不能随意更改
 ************************************************/
public class UpdateArgsEntity {
    public Map<String, Object> getMasterData() {
        return masterData;
    }

    private Map<String,Object> masterData =  new HashMap<>();
    private Map<String,List<Map<String,Object>>> subData =  new HashMap<>();
    private String  updateUserId;
    private Long    sourceDataId;
    private String triggerDataId;

    public void setMasterData(Map<String, Object> masterData) {
        this.masterData = masterData;
    }


    public Map<String, List<Map<String, Object>>> getSubData() {
        return subData;
    }

    public void setSubData(Map<String, List<Map<String, Object>>> subData) {
        this.subData = subData;
    }

    /**
     * Creates a new map if setMasterData stored null. A repeated key overwrites the earlier value.
     */
    public void addMaster(String key, Object value){
        if(masterData == null){
            masterData = new HashMap<>();
        }

        masterData.put(key, value);
    }


    /**
     * Rows build up per name. addSub("t1", a) followed by addSub("t1", b) leaves subData as {"t1":
     * [a, b]}. A null subData left by setSubData is replaced with a new map first.
     */
    public void addSub(String subName, Map<String, Object> value){
        if(subData == null){
            subData = new HashMap<>();
        }
        List<Map<String,Object>> subList = subData.get(subName);
        if(subList == null){
            subList = new ArrayList<>();
            subData.put(subName, subList);
        }

        subList.add(value);
    }


    public String getUpdateUserId() {
        return updateUserId;
    }

    public void setUpdateUserId(String updateUserId) {
        this.updateUserId = updateUserId;
    }

    public Long getSourceDataId() {
        return sourceDataId;
    }

    public void setSourceDataId(Long sourceDataId) {
        this.sourceDataId = sourceDataId;
    }

    public String getTriggerDataId() {
        return triggerDataId;
    }

    public void setTriggerDataId(String triggerDataId) {
        this.triggerDataId = triggerDataId;
    }
}
