/*
 * Declares management operations on magic entries and providers: loading categories and paged
 * entries, deleting and updating entries by id, and listing or switching providers. Inputs are
 * mostly loosely typed parameter maps, and every method can throw BusinessException.
 */
package com.rentedex.cap4.magic.management.manager;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;

import java.util.List;
import java.util.Map;

public interface IMagicManagement {

	public List<Map<String, Object>> loadEntryCategory(Map<String,Object> param) throws BusinessException ;
	
	public Map<String, Object> deleteEntrys(List<String> ids) throws BusinessException;
	
	public FlipInfo loadEntrysByCondition(FlipInfo fi, Map<String,Object> param) throws BusinessException ;
	

	public FlipInfo showProvider(FlipInfo fi, Map<String,Object> param) throws BusinessException ;

	public Map<String,Object> getAllProvider(Map<String,Object> param) throws BusinessException ;
	

	public Map<String, Object> switchProvider(Map<String,Object> param) throws BusinessException ;
	

	public Map<String, Object> handleUpdateServices(List<String> idx) throws BusinessException ;
}
