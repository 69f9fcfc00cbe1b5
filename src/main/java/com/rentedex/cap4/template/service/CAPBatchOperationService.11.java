package com.rentedex.cap4.template.service;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.monitor.uniqueIndex.unit.FormUniqueIndexForCap4;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.ctp.monitor.util.UniqueIndexUtil;
import com.rentedex.ctp.util.Strings;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CAPBatchOperationService extends AbstractCAPFormDataService {
    
	/**
	 * Only text-input decimal fields get a format. The pattern is "0", plus a dot and digitNum
	 * zeros when digitNum is set and not "0". For example, "2" gives "0.00", so 3.456 formats as
	 * "3.46". A blank or "0" gives "0", which rounds to a whole number; DecimalFormat rounds
	 * half-even by default. digitNum must parse as an int.
	 */
	private Map<String, DecimalFormat> getFieldDecimalFormat(List<String> fieldInfos, FormBean formBean) {
		Map<String, DecimalFormat> fieldDecimalFormat = new HashMap<String, DecimalFormat>();
		int j = fieldInfos.size();
		for(int i = 0; i < j; i++) {
			String fieldName = fieldInfos.get(i);
			FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName);
			// 表单保留位数设置
			if(FormFieldComEnum.TEXT.getKey().equals(formFieldBean.getInputType()) 
					&& Enums.FieldType.DECIMAL.getKey().equals(formFieldBean.getFieldType())) {
				String digitNum = formFieldBean.getDigitNum();
				StringBuilder formatTypeSb = new StringBuilder("0");
				if(Strings.isNotBlank(digitNum) && !"0".equals(digitNum)) {
					formatTypeSb.append(".");
					int digitNumInt = Integer.parseInt(digitNum);
					for(int l=0; l < digitNumInt; l++) {
						formatTypeSb.append("0");
					}
				}
				DecimalFormat	decimalFormat=new DecimalFormat(formatTypeSb.toString());
				fieldDecimalFormat.put(fieldName, decimalFormat);
			}
			
		}
		return fieldDecimalFormat;
		
	}
	
	
	
	/**
	 * 校验excel文件数据是否有重复校验
	 */
	private Map<String, Object> checkOneselfUniqueMark(Map<String, Integer> excelDataUniqueMark, FormBean formBean, 
			List<Map<String, Object>> uniqueMarks, Map<Integer, FormDataMasterBean> formDataMasterBeansMap) {
		// Only "errorIds" is returned. excelDataUniqueMark is filled in place, mapping each key to
		// the id of the first row that held it.
		Map<String, Object> result = new HashMap<String, Object>();
		// 重复ID
		Set<Integer> errorIds = new HashSet<Integer>();
		// Which row counts as first follows the iteration order of formDataMasterBeansMap.
		for(Map.Entry<Integer, FormDataMasterBean> entry : formDataMasterBeansMap.entrySet()) {
			// sqlite中的统计ID
			Integer sqliteId = entry.getKey();
			// excel中当前的数据
			FormDataMasterBean formDataMasterBean = entry.getValue();
			for(Map<String, Object> uniqueMark : uniqueMarks) {
				String hasMasterField = String.valueOf(uniqueMark.get("hasMasterField"));
				String hasSubField = String.valueOf(uniqueMark.get("hasSubField"));
				List<String> fieldInfos = (List<String>) uniqueMark.get("fieldInfos");
				// 加载表单字段保留位数设定
				Map<String, DecimalFormat> fieldDecimalFormat = getFieldDecimalFormat(fieldInfos, formBean);
				// 校验主表是否重复
				if(CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasMasterField) && 
						CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey().equals(hasSubField)) {
					 String masterDataString = getOneselfTableFieldData(formDataMasterBean, formBean, fieldInfos, fieldDecimalFormat);
					 if(Strings.isNotBlank(masterDataString)) {
						 // The first row with a key keeps it, and every later row with the same
						 // key is flagged. The break leaves the mark loop, so this row's remaining
						 // marks are neither checked nor registered.
						 if(excelDataUniqueMark.get(masterDataString) != null) {
							 errorIds.add(sqliteId);
							 break;
						 } else {
							 excelDataUniqueMark.put(masterDataString, sqliteId);
						 }
					 }
				}
				// 校验主从表是否有重复
				if(CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasMasterField) && 
						CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasSubField)) {
					StringBuilder masterSb = new StringBuilder();
					for(String fieldName : fieldInfos) {
						FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName, true);
						if(!formFieldBean.isMasterField()) {
							continue;
						}
						Object value = formDataMasterBean.getFieldValue(fieldName);
						if(value == null) {
							// A null in any participating field clears the key, so the row takes
							// no part in this mark's check.
							masterSb.setLength(0);
							break;
						}
						masterSb.append(fieldName).append("_").append(getFormatData(formFieldBean, value, fieldDecimalFormat)).append("_");
					}
					if(masterSb.length() != 0) {
						// 从表名称
						String subTableName = String.valueOf(uniqueMark.get("subTableName"));
						// 循环从表迭带数据
						List<FormDataSubBean> subDatas = formDataMasterBean.getSubData(subTableName);
						if(subDatas != null) {
							for(FormDataSubBean formDataSubBean : subDatas) {
								StringBuilder subSb = new StringBuilder();
								for(String fieldName : fieldInfos) {
									FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName, true);
									if(!formFieldBean.isSubField()) {
										continue;
									}
				                    Object value = formDataSubBean.getFieldValue(fieldName);
				                    if(value == null) {
				                       subSb.setLength(0);
				                       break;
				                    }
				                    subSb.append(fieldName).append("_").append(getFormatData(formFieldBean, value, fieldDecimalFormat)).append("_");
								}
								if(Strings.isNotBlank(subSb.toString())) {
									// The key is the sub-field part followed by the master part.
									// For example, sub field f2="x" and master field f1=10.5 at
									// two digits give "f2_x_f1_10.50_". It is lowercased because
									// the keys built from stored records are lowercased too.
									subSb.append(masterSb.toString());
									if(excelDataUniqueMark.get(subSb.toString().toLowerCase()) == null) {
										excelDataUniqueMark.put(subSb.toString().toLowerCase(), sqliteId);
									} else {
										errorIds.add(sqliteId);
										// This break ends only this row's sub rows for the current
										// mark; the other marks still run.
										break;
									}
								}
							}
						}
					}
				}
				
				// 校验从表是否有重复
				if(CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey().equals(hasMasterField) && 
						CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasSubField)) {
					// 从表名称
					String subTableName = String.valueOf(uniqueMark.get("subTableName"));
					// 循环从表迭带数据
					List<FormDataSubBean> subDatas = formDataMasterBean.getSubData(subTableName);
					if(subDatas != null) {
						for(FormDataSubBean formDataSubBean : subDatas) {
							String subFieldData = getOneselfTableFieldData(formDataSubBean, formBean, fieldInfos, fieldDecimalFormat);
							if(Strings.isNotBlank(subFieldData)) {
								if(excelDataUniqueMark.get(subFieldData) == null) {
									excelDataUniqueMark.put(subFieldData, sqliteId);
								} else {
									errorIds.add(sqliteId);
									break;
								}
							}
						}
					}
				}
			}
		}
		result.put("errorIds", errorIds);
		
		return result;
	}
	
	
	/**
	 * 获取数据库中数据的唯一标识，用于校验数据是否重复
	 */
	private Map<String, String> getCheckDbUniqueMark(FormBean formBean, List<Map<String, Object>> uniqueMarks, 
			List<Map> masterDataMapList, Map<String, Map<String, List<Map<String, Object>>>> allSubDatas) {
		// Maps each key to stored ids: the master id for master-only marks, otherwise
		// "masterId,subId". When several stored records share a key, the last one read wins.
		Map<String, String> uniqueMarkMap = new HashMap<String, String>();
		for(Map<String, Object> uniqueMark : uniqueMarks) {
			String hasMasterField = String.valueOf(uniqueMark.get("hasMasterField"));
			String hasSubField = String.valueOf(uniqueMark.get("hasSubField"));
			List<String> fieldInfos = (List<String>) uniqueMark.get("fieldInfos");
			// 加载表单字段保留位数设定
			Map<String, DecimalFormat> fieldDecimalFormat = getFieldDecimalFormat(fieldInfos, formBean);
			// 校验主表是否重复
			if(CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasMasterField) && 
					CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey().equals(hasSubField)) {
				for(Map<String, Object> masterDataMap : masterDataMapList) {
					StringBuilder masterSb = new StringBuilder();
					getDbTableFieldData(masterSb, masterDataMap, formBean, fieldInfos, true, fieldDecimalFormat);
					if(Strings.isNotBlank(masterSb.toString())) {
						uniqueMarkMap.put(masterSb.toString().toLowerCase(), String.valueOf(masterDataMap.get(Enums.MasterTableField.id.getKey())));
					}
				}
	       }
		   // 校验主从表是否有重复
		   if(CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasMasterField) && 
				   CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasSubField)) {
			   // 获取主表重复判断的组合字段,字段名称和字段数据封装到一个StringBuilder中，主表的重复判断
			   String subTableName = String.valueOf(uniqueMark.get("subTableName"));
			   Map<String, List<Map<String, Object>>> subDataLists = allSubDatas.get(subTableName);
			   for(Map<String, Object> masterDataMap : masterDataMapList) {
				   String masterId = String.valueOf(masterDataMap.get(Enums.MasterTableField.id.getKey()));
				   StringBuilder masterSb = new StringBuilder();
				   getDbTableFieldData(masterSb, masterDataMap, formBean, fieldInfos, true, fieldDecimalFormat);
				   if(Strings.isNotBlank(masterSb.toString())) {
					   // Sub rows are grouped by the master id string.
					   List<Map<String, Object>> subDataList = subDataLists.get(masterId);
					   if(subDataList != null) {
						   for(Map<String, Object> subData : subDataList) {
							   StringBuilder subSb = new StringBuilder();
							   getDbTableFieldData(subSb, subData, formBean, fieldInfos, false, fieldDecimalFormat);
							   if(Strings.isNotBlank(subSb.toString())) {
								   subSb.append(masterSb);
								   uniqueMarkMap.put(subSb.toString().toLowerCase(), masterId+","+subData.get(Enums.SubTableField.id.getKey()));
							   }
							}
						}
				   }
				}
			}
			// 校验从表是否有重复
			if(CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey().equals(hasMasterField) && 
						CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasSubField)) {
				String subTableName = String.valueOf(uniqueMark.get("subTableName"));
				Map<String, List<Map<String, Object>>> subDatas = allSubDatas.get(subTableName);
				List<Map<String, Object>> currentSubDataMaps = new ArrayList<Map<String, Object>>();
				// Sub-only keys are gathered across every master's rows, so uniqueness holds
				// across the whole sub table, not within one record.
				for(Map.Entry<String, List<Map<String, Object>>> entry : subDatas.entrySet()) {
					currentSubDataMaps.addAll(entry.getValue());
				}
				for(Map<String, Object> subDataMap : currentSubDataMaps) {
					StringBuilder subSb = new StringBuilder();
					getDbTableFieldData(subSb, subDataMap, formBean, fieldInfos, false, fieldDecimalFormat);
					if(Strings.isNotBlank(subSb.toString()) ) {
						uniqueMarkMap.put(subSb.toString().toLowerCase(), subDataMap.get(Enums.SubTableField.formmain_id.getKey())+","+subDataMap.get(Enums.SubTableField.id.getKey()));
					}
				}
			}
		}
		
		return uniqueMarkMap;
	}
	
	/**
	 * Splits allUniqueMarkList by the updateMark of the entry with the same display in
	 * uniqueMarks. On TRUE the mark goes to updateUniqueMark, and its own updateMark is set.
	 * Everything else goes to deleteUniqueMark and, when it has sub fields, also to
	 * hasSubFiledUniqueMarks. This includes marks absent from uniqueMarks and every mark when
	 * uniqueMarks is null.
	 */
	private void getDeleteAndUpdateUniqueMark(List<Map<String, Object>> hasSubFiledUniqueMarks, List<Map<String, Object>> updateUniqueMark, 
			List<Map<String, Object>> deleteUniqueMark, List<Map<String, Object>> uniqueMarks, List<Map<String, Object>> allUniqueMarkList) {
		Map<String, String> uniqueMarksMap = new HashMap<String, String>();
		if(uniqueMarks != null) {
		 	for(Map<String, Object> uniqueMark : uniqueMarks) {
		 		uniqueMarksMap.put(String.valueOf(uniqueMark.get("display")), String.valueOf(uniqueMark.get("updateMark")));
		 	}
		}

		for(Map<String, Object> uniqueMark: allUniqueMarkList) {
			String display = String.valueOf(uniqueMark.get("display"));
			String isUpdateFlag = uniqueMarksMap.get(display);
			if(CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(isUpdateFlag)) {
				uniqueMark.put("updateMark",CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey());
				updateUniqueMark.add(uniqueMark);
			} else {
				if(CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(String.valueOf(uniqueMark.get("hasSubField")))) {
					hasSubFiledUniqueMarks.add(uniqueMark);
				}
				deleteUniqueMark.add(uniqueMark);
			}
		}
		
	}
	
	/**
	 * 过滤排除重复的重复项数据，保留之前的
	 */
	private Map<String, Object> getCheckDbUniqueData(Set<Integer> errorIds, Map<String, String> uniqueMarkMap, FormBean formBean, List<Map<String, Object>> uniqueMarks, 
			Map<Integer, FormDataMasterBean> formDataMasterBeansLeft, boolean isCaclCheckUniqueMark, boolean isCheckSubdata) {
		// 返回结果
		Map<String, Object> result = new HashMap<String, Object>();
		// 重复的从表数据id,key:sqlite中的统计id，value：从表名称->[从表id,从表id。。。。]
		Map<Integer, Map<String, Map<Long, Long>>> subDataBeanIdsMap = new HashMap<Integer, Map<String, Map<Long, Long>>>();
		// sqlite中的统计ID，value：List<string>数据库的标题单据ID
	    Map<Integer, List<String>> updataIds = new HashMap<Integer, List<String>>();
	    // key:数据库中主从表的主表ID和从表ID,value：当前从表数据ID
	    Map<String, String> subDataId = new HashMap<String, String>();
    	// 数据库中的重复的ID集合
    	List<String> errorDbIds = new ArrayList<String>();
    	// 当前的从表插入告警信息的重复ID集合
    	Set<Integer> currentErrorIds = new HashSet<Integer>();
    	// All five entries are put before the empty check, so callers always find them.
    	result.put("currentErrorIds", currentErrorIds);
    	result.put("updataIds", updataIds);
    	result.put("subDataId", subDataId);
    	result.put("errorDbIds", errorDbIds);
    	result.put("subDataBeanIdsMap", subDataBeanIdsMap);
		// 如果表单的唯一索引为空，则直接返回
    	if(uniqueMarks.size() == 0) {
    		// Returning here also skips the unique-index cache merge at the end.
    		return result;
    	}
		for(Map.Entry<Integer, FormDataMasterBean> entry : formDataMasterBeansLeft.entrySet()) {
			// excel中当前的数据
			FormDataMasterBean formDataMasterBean = entry.getValue();
			// sqlite中的统计ID
			Integer sqliteSort = entry.getKey();
			// 已经被置为重复，则直接跳过，不在处理
			if(errorIds.contains(sqliteSort)) {
				continue;
			}
			// 重复的从表数据id,value:从表名称->[从表id,从表id。。。。]
			Map<String, Map<Long, Long>> subDataIdsMap = new HashMap<String, Map<Long, Long>>();
			// 获取当前数据所有需要校验数据库的唯一索引，然后校验单据是否重复
			for(Map<String, Object> uniqueMark : uniqueMarks) {
				// Timed per unique mark for the monitor entry written after each mark.
				long beginTime = System.currentTimeMillis();
				String hasMasterField = String.valueOf(uniqueMark.get("hasMasterField"));
    			String hasSubField = String.valueOf(uniqueMark.get("hasSubField"));
    			List<String> fieldInfos = (List<String>) uniqueMark.get("fieldInfos");
    			// 从表名称
    			String subTableName = String.valueOf(uniqueMark.get("subTableName"));
    			// 唯一索引中是否要更新，true or false
    			Object updateMark= uniqueMark.get("updateMark");
    			// 加载表单字段保留位数设定
    			Map<String, DecimalFormat> fieldDecimalFormat = getFieldDecimalFormat(fieldInfos, formBean);
    			// 仅启用主表字段校验数据是否重复
    			if(CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasMasterField) && 
    						CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey().equals(hasSubField)) {
    					// 拼接组合唯一索引组合字段的值称为唯一的字符串
    					 String masterDataString = getOneselfTableFieldData(formDataMasterBean, formBean, fieldInfos, fieldDecimalFormat);
    					 if(Strings.isNotBlank(masterDataString)) {
    						// 获取数据库中符合条件的主表ID
    						 String masterId = uniqueMarkMap.get(masterDataString);
    					     if(masterId != null) {
    					    	// 如果该唯一索引要进行覆盖，则讲主表单据数据的id存起来
    					    	 if(updateMark != null && !CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey().equals(String.valueOf(updateMark))) {
    					    		 List<String> masterIds = new ArrayList<String>();
        							 masterIds.add(masterId);
        							 updataIds.put(sqliteSort, masterIds);
        							 // An overwrite on a master-only match ends checking for this
        							 // row. Later marks are skipped, and no monitor entry is
        							 // written for this mark. The rejecting branch below keeps
        							 // checking the remaining marks.
        							 break;
        						 }
        						 
							     // 不覆盖时不执行插入操作
							     errorIds.add(sqliteSort);
							     // currentErrorIds holds only rows flagged in this call, while
							     // errorIds also carries rows flagged earlier.
							     currentErrorIds.add(sqliteSort);
							     // The same stored id can be added more than once when several
							     // rows match it.
							     if(isCaclCheckUniqueMark) { // 是否计算数据库中的重复ID
							    	errorDbIds.add(masterId);
							     }
						 }
    					}
    			 }
    			 
    			 // 主从表同时启用数据是否重复的校验
    		     if(CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasMasterField) && 
    						CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasSubField)) {
    		    	 // 获取主表重复判断的组合字段,字段名称和字段数据封装到一个StringBuilder中
    		    	 StringBuilder masterSb = new StringBuilder();
    		    	 for(String fieldName : fieldInfos) {
    		    		 FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName, true);
    		    		 if(!formFieldBean.isMasterField()) {
    		    			continue;
    		    		 }
    		    		 Object value = formDataMasterBean.getFieldValue(fieldName);
    		    		 if(value == null) {
    		    			masterSb.setLength(0);
    		    			break;
    		    		 }
    		    		 // 此处需要根据保留位数格式化数据
    		    		 masterSb.append(fieldName).append("_").append(getFormatData(formFieldBean, value, fieldDecimalFormat)).append("_");
    		    	 }
    		    	 if(Strings.isNotBlank(masterSb.toString())) {
    		    		  // 循环从表迭带数据
    		    		  List<FormDataSubBean> subDatas = formDataMasterBean.getSubData(subTableName);
    		    		  if(subDatas != null) {
    		    			 // 如果为更新，则从表的多条数据都要更新
    						 List<String> masterSubIds = new ArrayList<String>();
    		    			 for(FormDataSubBean formDataSubBean : subDatas) {
    		    				 StringBuilder subSb = new StringBuilder();
    		    				 for(String fieldName : fieldInfos) {
    		    					 FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName, true);
    		    					 if(!formFieldBean.isSubField()) {
    		    						continue;
    		    					 }
    		    					 Object value = formDataSubBean.getFieldValue(fieldName);
    		    					 if(value == null) {
    		    						subSb.setLength(0);
    		    					    break;
    		    					 }
    		    					 subSb.append(fieldName).append("_").append(getFormatData(formFieldBean, value, fieldDecimalFormat)).append("_");
    		    				 }
    		    				 if(Strings.isNotBlank(subSb.toString())) {
    		    					subSb.append(masterSb.toString());
    			    				// 获取数据库中符合条件的主从表主表ID和从表ID
    			    				String masterAndSubId = uniqueMarkMap.get(subSb.toString().toLowerCase());
    			    				 if(masterAndSubId != null) {
    			    					// 如果该唯一索引要进行覆盖，则讲主表单据数据的id存起来
    			    					 if(updateMark != null && !CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey().equals(String.valueOf(updateMark))) { 
    			    						 // One list per row and mark collects every matched
    			    						 // "masterId,subId". The same list is re-put, so
    			    						 // updataIds ends up with all of this mark's matches.
    			    						 // A later overwriting mark replaces the row's entry.
    			    						 masterSubIds.add(masterAndSubId);
    			    						 // Links the stored pair to the Excel sub row id that
    			    						 // will overwrite it.
    			    						 subDataId.put(masterAndSubId, String.valueOf(formDataSubBean.getId()));
    			    						 updataIds.put(sqliteSort, masterSubIds);
    			    					 } else {
    			    						 // 不覆盖时不执行插入操作
        				    				 errorIds.add(sqliteSort);
        				    				 currentErrorIds.add(sqliteSort);
        				    				 if(isCheckSubdata) {
      	    		    	    			    // subDataIdsMap belongs to this row and is shared by
      	    		    	    			    // all its marks, so hits on the same sub table merge
      	    		    	    			    // into one set. Each id maps to itself.
      	    		    	    			    Map<Long, Long> subDataIdMap = subDataIdsMap.get(subTableName);
			    		    	    			if(subDataIdMap == null) {
			    		    	    			   subDataIdMap = new HashMap<Long, Long>();
			    		    	    			}
			    		    	    			subDataIdMap.put(formDataSubBean.getId(), formDataSubBean.getId());
			    		    	    			subDataIdsMap.put(subTableName, subDataIdMap);
			    		    	    			subDataBeanIdsMap.put(sqliteSort, subDataIdsMap);
        				    				 }
        				    				 if(isCaclCheckUniqueMark) { // 是否计算数据库中的重复ID
        				    				   errorDbIds.add(masterAndSubId);
        								    }
        			    				} 
    			    				 }
    			    			 }
    		    			  }
    		    			}
    		    	    }
    		         }
    		     
    		     // 单从表数据是否重复的校验
    		     if(CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey().equals(hasMasterField) && 
    		    		  CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasSubField)){
    		    	 List<FormDataSubBean> subDatas = formDataMasterBean.getSubData(subTableName);
    		    	 if(subDatas != null) {
    		    		 for(FormDataSubBean formDataSubBean : subDatas){
    		    			 String subDataString = getOneselfTableFieldData(formDataSubBean, formBean, fieldInfos, fieldDecimalFormat);
    		    			 if(Strings.isNotBlank(subDataString)) {
    		    				String masterAndSubId = uniqueMarkMap.get(subDataString);
    		    			    if(masterAndSubId != null) {
    		    			    	// With isCheckSubdata, a sub-only match records just the sub
    		    			    	// row id and moves on; the row itself is not flagged. Without
    		    			    	// it, the first match flags the whole row and stops its sub
    		    			    	// rows. updateMark is not consulted for sub-only marks.
    		    			    	if(isCheckSubdata) {
  		    		    	    	Map<Long, Long> subDataIdMap = subDataIdsMap.get(subTableName);
		    		    	    	if(subDataIdMap == null) {
		    		    	    	   subDataIdMap = new HashMap<Long, Long>();
		    		    	    	}
		    		    	    	subDataIdMap.put(formDataSubBean.getId(), formDataSubBean.getId());
		    		    	    	subDataIdsMap.put(subTableName, subDataIdMap);
		    		    	    	subDataBeanIdsMap.put(sqliteSort, subDataIdsMap);
		    		    			continue;
    		    			    	}
    		    			    errorIds.add(sqliteSort);
    		    			    currentErrorIds.add(sqliteSort);
    		    			    break;
    		    			}
    		    		   }
    		    		}
    		    	 }
    		     }
    		       // 用于监控
				 putMonitorParam(formBean, fieldInfos, "no DB query,just memory query ", 0, beginTime);
            }
			
		}
		
		// 数据已经全部处理完成，则更新唯一所引的缓存
		UniqueIndexUtil.mergeUniqueCache(formBean.getId(), formBean.getUniqueFieldList());
		
		return result;
	}
	
	/**
	 * Records the elapsed time, label and count for the form's unique index. It does nothing
	 * without a form or with no fields.
	 */
	private void putMonitorParam(FormBean fb, List<String> fieldList, String sql, int count, long beginTime) {
		if (fb == null || fieldList == null || fieldList.isEmpty()){
            return;
        }
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("MONITOR_INDEX_SQL", sql);
		map.put("MONITOR_INDEX_DATA_COUNT", count);
		FormUniqueIndexForCap4.putUniqueRunInfo(fb, fieldList, System.currentTimeMillis() - beginTime, map);
	}
	
}
