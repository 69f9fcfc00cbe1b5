/*
 * Keeps a static registry of every MutiBusinessSourceTypeManager bean in the application context,
 * filled once when the class first loads. Lookups by id, by base type id and by the usable set all
 * read the maps that init fills, so those beans must already exist in AppContext when this class
 * is first used. getCategoryBO separately turns template categories into parent menu nodes,
 * pulling in missing ancestor categories one level per round.
 */
package com.rentedex.cap4.form.modules.mutibusinessmenu;

import com.rentedex.cap4.form.modules.component.FormCollectionAscSortComparator;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class MutiBusinessSourceTypeUtil {
	
	private static final Log LOGGER = CtpLogFactory.getLog(MutiBusinessSourceTypeManager.class);
	private static OrgManager orgManager =null;
	private static TemplateManager templateManager = null;
	
	/**
	 * map key:id（type）, value:MutiBusinessSourceTypeManager
	 */
	private static Map<String, MutiBusinessSourceTypeManager> sourceTypeMap = new LinkedHashMap<String, MutiBusinessSourceTypeManager>();
	
	/**
	 * key:元数据类型编号
	 */
	private static Map<String, MutiBusinessSourceTypeManager> sourceTypeMap4code = new LinkedHashMap<String, MutiBusinessSourceTypeManager>();
	/**
	 * 所有可用的.
	 */
	private static Map<String, MutiBusinessSourceTypeManager> sourceTypeMap4CanUse = new LinkedHashMap<String, MutiBusinessSourceTypeManager>();
	/**
	 * 子类型，key:基本类型ID
	 */
	private static Map<String, List<MutiBusinessSourceTypeManager>> subSourceTypeMap = new LinkedHashMap<String, List<MutiBusinessSourceTypeManager>>();
	
	static{
		// The beans are fetched before init runs; getCategoryBO needs templateManager later.
		orgManager = (OrgManager)AppContext.getBean("orgManager");
		templateManager=(TemplateManager)AppContext.getBean("templateManager");
		init();
	}
	
	private static void init(){
		
		// A non-empty registry means init has already run, so a repeat call does nothing.
		if(!sourceTypeMap.isEmpty()){
			return;
		}
		
		Map<String, MutiBusinessSourceTypeManager> sourceTypes =  AppContext.getBeansOfType(MutiBusinessSourceTypeManager.class);//配置好后由spring获取bean
		
		for(Map.Entry<String, MutiBusinessSourceTypeManager> et:sourceTypes.entrySet()){
			// Entries are keyed by each bean's getId, so when two beans report the same id, only
			// the one seen later stays in the map.
			sourceTypeMap.put(et.getValue().getId(), et.getValue());
			if(et.getValue().canUse()){
				sourceTypeMap4CanUse.put(et.getValue().getId(), et.getValue());
			}
			//装载子内容类型
			if(!et.getValue().isBaseSourceType()){
				// Sub types are grouped under the id that getBaseSourceTypeId returns; a blank
				// base id keeps the type out of every group.
				String baseId = et.getValue().getBaseSourceTypeId();
				if(Strings.isNotBlank(baseId)){
					List<MutiBusinessSourceTypeManager> tempList = subSourceTypeMap.get(baseId);
					if(tempList==null){
						tempList = new ArrayList<MutiBusinessSourceTypeManager>();
					}
					tempList.add(et.getValue());
					subSourceTypeMap.put(baseId, tempList);
				}
			}
			
			//基础OA内容类型装载
			if(Strings.isNotBlank(et.getValue().getSupportedTypeCode())){
				String[] codes = et.getValue().getSupportedTypeCode().split(",");
				for(String code:codes){
					// A bean listing several codes, such as "2,3", is stored under each code; when
					// two beans share a code, the one seen last wins.
					sourceTypeMap4code.put(code, et.getValue());
				}
			}
		}
	}
	
	/**
	 * Returns null, not an empty list, for a base id that has no sub types.
	 */
	public static List<MutiBusinessSourceTypeManager> getSubSourceTypeByBaseTypeId(String baseTypeId){
		return subSourceTypeMap.get(baseTypeId);
	}
	
	/**
	 * Adds one parent node per category at the head of list, so nodes from later rounds come
	 * before earlier ones. A category with no parent, or whose parent is the form or collaboration
	 * module, hangs under the form module key. Any other category hangs under its parent's name,
	 * and a parent not yet in catgMapAll is gathered for the next round.
	 */
	public static void getCategoryBO(Map<String, CtpTemplateCategory> catgMap,List<MutiFormAppBO> list, Map<String, CtpTemplateCategory> catgMapAll) throws BusinessException{
        Map<String, CtpTemplateCategory> tempMap = new HashMap();
        for (Map.Entry<String, CtpTemplateCategory> et : catgMap.entrySet()) {
            CtpTemplateCategory category = et.getValue();
            MutiFormAppBO bo = new MutiFormAppBO();
            if (category.getParentId() == null || ModuleType.form.getKey()==category.getParentId()
                    || ModuleType.collaboration.getKey()==category.getParentId()) {
                //不归属任何父分类
                bo.setCategoryId(ModuleType.form.getKey()+"");
            } 
            else {
                CtpTemplateCategory parentCategory = templateManager.getCtpTemplateCategory(category.getParentId());
                if(parentCategory!=null){
                	// A parent is queued only if it is absent from catgMapAll, and each round's
                	// parents are added to catgMapAll before recursing. This keeps any category
                	// from being expanded twice, and the recursion ends once a round finds no new
                	// parent.
                	if(!catgMapAll.containsKey(parentCategory.getName())){
                		tempMap.put(parentCategory.getName(), parentCategory);
                	}
                	bo.setCategoryId(parentCategory.getName());//归属父亲分类
                }else{
                	//模块分类下显示。
                	bo.setCategoryId(ModuleType.form.getKey()+"");
                }
            }
            bo.setId(category.getName());
            // The category name serves both as the node id and as the i18n key for its display
            // name.
            bo.setName(ResourceUtil.getString(category.getName()));
            bo.setSourceType(Enums.SourceType.SOURCE_TYPE_PARENT.getKey());
            bo.setSourceValue(category.getId());
            list.add(0, bo);
        }
        if(!tempMap.isEmpty()){
        	catgMapAll.putAll(tempMap);
        	getCategoryBO(tempMap, list, catgMapAll);
        }
	}
	
	
	/**
	 * 获取所有的可用的菜单来源分类
	 * @return
	 */
	public static List<MutiBusinessSourceTypeManager> getCanUseSourceTypeList(){
		return getCanUseSourceTypeList(true);
	}
	
	/**
	 * 获取所有的可用的菜单来源分类
	 * @return
	 */
	private static List<MutiBusinessSourceTypeManager> getCanUseSourceTypeList(boolean onlyBaseType){
		List<MutiBusinessSourceTypeManager> list = new ArrayList<MutiBusinessSourceTypeManager>();
		for(Map.Entry<String, MutiBusinessSourceTypeManager> et :sourceTypeMap4CanUse.entrySet()){
			//只提取基础分类
			if(onlyBaseType && !et.getValue().isBaseSourceType()){
				continue;
			}
			
			//去掉分类二级菜单 doc 公文类型 infomation 信息管理类型
			if("secondMenuCatg".equals(et.getKey()) || "doc".equals(et.getKey()) || "infomation".equals(et.getKey())){
				continue;
			}
			list.add(et.getValue());
		}
		// Order comes from the shared ascending comparator over the FormCollectionSortInterface
		// that each manager extends.
		Collections.sort(list, FormCollectionAscSortComparator.getInstance());
		return list;
	}
	
	/**
	 * 根据分类ID TYPE 获取分类管理对象
	 * @param id
	 * @return
	 */
	public static MutiBusinessSourceTypeManager getSourceTypeById(String id){
		return sourceTypeMap.get(id);
	}
}
