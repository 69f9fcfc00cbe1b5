/*
 * Records monitoring data for groups of form fields that together should be unique.
 * putUniqueRunInfo builds a cache key from the form id and the group's field names, looks up any
 * existing run record for that key in UniqueIndexUtil.uniqueRunInfo, and passes the key, the
 * fields' display names and the run time to UniqueIndexUtil.putCache. putIsHasIndex sorts a
 * group's fields into those present in a given index list and those absent, storing their display
 * names on a supplied info object.
 */
package com.rentedex.cap4.monitor.uniqueIndex.unit;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.monitor.po.FormUniqueIndexInfo;
import com.rentedex.ctp.monitor.util.UniqueIndexUtil;
import com.rentedex.ctp.util.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class FormUniqueIndexForCap4 {

	private static final Log LOGGER = CtpLogFactory.getLog(FormUniqueIndexForCap4.class);
	
	@SuppressWarnings("rawtypes")
	public static void putUniqueRunInfo(FormBean formBean,List<String> uniqueGroup,long runTime,Map map) {
		try {
			if(uniqueGroup == null){
				return ;
			}
			if(uniqueGroup.size()==0){
				return ;
			}
			//uniqueGroup 就是一组可以为唯一的 字段集合
			String key = formBean.getId().toString()+"|"+Strings.join(uniqueGroup,",").replace(",","_");
			// runInfo is null when this key has no entry yet, and it is passed to putCache as is.
			FormUniqueIndexInfo runInfo = UniqueIndexUtil.uniqueRunInfo.get(key);
			//遍历字段集合获取到字段名称
			Map<String,String> fields = new HashMap<String,String>();
			for (String field : uniqueGroup) {
				fields.put(field,formBean.getFieldBeanByName(field).getDisplay());
			}
			UniqueIndexUtil.putCache(formBean.getId(),formBean.getFormName(), runInfo, runTime, key, fields, map);
		} catch (Exception e) {
			LOGGER.error("cap4 监控 唯一标识时 发生错误");
			LOGGER.error(e.getMessage(),e);
		}
	}
	
	 /**
	  * Every group name must resolve to a field on the form, and indexField must be non-null. The
	  * same maps are set on newInfo again on each pass. After the loop, uniqueField holds every
	  * group field, hasedIndexField holds those listed in indexField, and existsIndexField holds
	  * the rest, each mapped to its display name. An empty group sets none of them.
	  */
	 public static void putIsHasIndex(FormBean formBean,List<String> uniqueGroup,List<String> indexField,FormUniqueIndexInfo newInfo) {
		 Map<String,String> uniqueFields = new HashMap<String,String>();
		 Map<String,String> indexFields = new HashMap<String,String>();
		 Map<String,String> existsFields = new HashMap<String,String>();
         for (String fieldName: uniqueGroup) {
             uniqueFields.put(fieldName,formBean.getFieldBeanByName(fieldName).getDisplay());
             newInfo.setUniqueField(uniqueFields);
             //筛查字段是否有索引
             if(indexField.contains(fieldName)){
            	 indexFields.put(fieldName,formBean.getFieldBeanByName(fieldName).getDisplay());
            	 newInfo.setHasedIndexField(indexFields);
             }else{
            	 existsFields.put(fieldName,formBean.getFieldBeanByName(fieldName).getDisplay());
            	 newInfo.setExistsIndexField(existsFields);
             }
         }
	 }
}
