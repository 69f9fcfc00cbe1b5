/*
 * Converts enumerations between the platform's enum store and nested maps for business export and
 * import. Export walks the enum ids held by a BusinessDataBean and reads each enum, its item tree
 * and its parent class into maps, with children under "items" and the class under "parent". Import
 * reads the same map shape in one of two modes, chosen by the bean's reset-id flag. In reset mode
 * enums are matched by name and item content, then reused or renamed. Otherwise the imported ids
 * are kept, and new ids are made on conflicts. New enums, classes and items are queued on the bean
 * together with old-to-new id mappings, and a name set and class cache shared across one import
 * call keep the batch free of duplicate names.
 */
package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.cap4.form.po.CapConflictMapping;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.ctpenumnew.CtpEnumUtil;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnum;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumBean;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * 枚举
 *
 */
public class BusinessImportAndExport4Enum {

    private final static Log logger = CtpLogFactory.getLog(BusinessImportAndExport4Enum.class);

    /**
     * Resolved once when the class is loaded, so the application context must already hold a bean
     * named enumManagerNew by the time this class is first used.
     */
    private static EnumManager enumManagerNew = (EnumManager) AppContext.getBean("enumManagerNew");

    /**
     * 导出单据枚举信息
     * 
     * @param businessDataBean
     * @return
     * @throws BusinessException
     */
    public static List<Map<String, Object>> exportEnumInfo(BusinessDataBean businessDataBean) throws BusinessException {

        // One map per exported enum, in the iteration order of the bean's enum id set.
        List<Map<String, Object>> enumRootList = new ArrayList<Map<String, Object>>();
        Set<Long> enumsSet = businessDataBean.getEnumsId();
        Map<String, Object> enumMap = null;
        // Ids with no stored enum are skipped without error.
        for (Long enumId : enumsSet) {
            CtpEnumBean ctpEnumBean = enumManagerNew.getEnum(enumId);
            if (ctpEnumBean != null) {
                int enumTypeInt = ctpEnumBean.getEnumtype();
                // Enums of type 1 are left out of the export entirely, including their items and
                // class.
                if (enumTypeInt != 1) {
                    enumMap = new HashMap<String, Object>(16);
                    enumRootList.add(enumMap);
                    // Enum and item ids both go through getRealId4Export, so the ids in the
                    // exported tree use one consistent translation rather than raw stored ids.
                    enumMap.put("id", businessDataBean.getRealId4Export(ctpEnumBean.getId()).toString());// id
                    enumMap.put("enumname", ctpEnumBean.getEnumname());
                    enumMap.put("enumtype", ctpEnumBean.getEnumtype() + "");
                    enumMap.put("sortnumber", ctpEnumBean.getSortnumber() + "");
                    enumMap.put("description", ctpEnumBean.getDescription());
                    // Kept as the raw value rather than a string, so it may be null. The import
                    // side reads it with ParamUtil.getLong and treats a non-zero value as owned by
                    // the current account.
                    enumMap.put("orgaccountid", ctpEnumBean.getOrgAccountId());

                    // 枚举项
                    List<CtpEnumItem> enumItems = enumManagerNew.getFirstLevelItemsByEmumId(enumId);
                    // The "items" key is only written when first-level items exist. Import code
                    // treats an absent key the same as an empty list.
                    if (!Strings.isEmpty(enumItems)) {
                        List<Map<String, Object>> itemListMap = new ArrayList<Map<String, Object>>();
                        enumMap.put("items", itemListMap);
                        for (CtpEnumItem ctpEnumItem : enumItems) {
                            Map<String, Object> itemMap = new HashMap<String, Object>(8);
                            itemMap.put("id", String.valueOf(businessDataBean.getRealId4Export(ctpEnumItem.getId())));
                            itemMap.put("enumvalue", ctpEnumItem.getEnumvalue());
                            itemMap.put("showvalue", ctpEnumItem.getShowvalue());
                            itemMap.put("sort", String.valueOf(ctpEnumItem.getSortnumber()));
                            itemMap.put("level", String.valueOf(ctpEnumItem.getLevelNum()));

                            // Types 4 and 8 are treated as image enums here, and the same pair is
                            // checked again in createSingleEnumItem on import.
                            boolean imageEnum = false;
                            // 图片枚举
                            if (4 == ctpEnumBean.getEnumtype() || 8 == ctpEnumBean.getEnumtype()) {
                                imageEnum = true;
                            }
                            if (imageEnum) {
                                // A single image item without an image aborts the whole export
                                // with a BusinessException, so no enum list is returned.
                                if (ctpEnumItem.getImageId() == null) {
                                    throw new BusinessException("图片枚举[" + ctpEnumBean.getEnumname() + "]的枚举项存在图片为空的情况，请检查处理之后再导出！");
                                }
                                // Registers the image for export as an attachment, and stores its
                                // id on the item so the import can set it back through the
                                // "imageid" key.
                                businessDataBean.addUnifiedExportAttachment("enumimage", ctpEnumItem.getImageId());
                                itemMap.put("imageid", ctpEnumItem.getImageId() + "");
                            }

                            // 处理下层
                            dealMultipleEnumItem(businessDataBean, itemMap, ctpEnumItem);
                            itemListMap.add(itemMap);
                        }
                    }

                    // 枚举分类
                    if (ctpEnumBean.getParentId() != null && ctpEnumBean.getParentId() != -1L && ctpEnumBean.getParentId() != 0) {
                        CtpEnum enumClass = enumManagerNew.getEnum(ctpEnumBean.getParentId());
                        if (enumClass != null) {
                            Map<String, Object> classMap = new HashMap<String, Object>(16);
                            enumMap.put("parent", classMap);
                            // The class id is written as stored, without getRealId4Export, unlike
                            // enum and item ids. Import only uses the class name, category,
                            // account and descriptive fields.
                            classMap.put("id", enumClass.getId().toString());
                            classMap.put("enumname", enumClass.getEnumname());
                            classMap.put("enumtype", enumClass.getEnumtype() + "");
                            classMap.put("sortnumber", enumClass.getSortnumber() + "");
                            classMap.put("description", enumClass.getDescription());
                            classMap.put("orgaccountid", enumClass.getOrgAccountId());
                            // Category is exported only for the class. createEnumClass uses it on
                            // import and falls back to a type-based default when it is absent.
                            classMap.put("category", enumClass.getCategory());
                        }
                    }
                }
            }
        }
        return enumRootList;
    }

    /**
     * 处理枚举项下层
     * 
     * @param businessDataBean
     * @param parentMap
     * @param ctpEnumItem
     * @throws BusinessException
     */
    private static void dealMultipleEnumItem(BusinessDataBean businessDataBean, Map<String, Object> parentMap, CtpEnumItem ctpEnumItem)
            throws BusinessException {

        // Children are found by passing a one-element id list to getEnumItemByRootId. Each
        // returned child is recursed into, so the map nesting mirrors the stored tree depth.
        List<Long> ids = new ArrayList<Long>();
        ids.add(ctpEnumItem.getId());
        List<CtpEnumItem> items = enumManagerNew.getEnumItemByRootId(ids);
        if (!Strings.isEmpty(items)) {
            List<Map<String, Object>> itemListMap = new ArrayList<Map<String, Object>>();
            parentMap.put("items", itemListMap);
            for (CtpEnumItem item : items) {
                Map<String, Object> itemMap = new HashMap<String, Object>(8);
                itemMap.put("id", String.valueOf(businessDataBean.getRealId4Export(item.getId())));
                itemMap.put("enumvalue", item.getEnumvalue());
                itemMap.put("showvalue", item.getShowvalue());
                // The parent id is translated with getRealId4Export, while rootid on the next line
                // is written untranslated.
                itemMap.put("parentid", String.valueOf(businessDataBean.getRealId4Export(item.getParentId())));
                itemMap.put("rootid", String.valueOf(item.getRootId()));
                itemMap.put("sort", String.valueOf(item.getSortnumber()));
                itemMap.put("level", String.valueOf(item.getLevelNum()));

                dealMultipleEnumItem(businessDataBean, itemMap, item);
                itemListMap.add(itemMap);
            }
        }
    }

    /**
     * 导入单据枚举信息
     * 
     * @param enumList
     * @throws BusinessException
     */
    public static void importEnumInfo(BusinessDataBean businessDataBean, List<Map<String, Object>> enumList) throws BusinessException {

        // A null or empty import list does nothing, and no enums are loaded.
        if (!Strings.isEmpty(enumList)) {

            // The enums existing before the import are loaded once, from the root, the current
            // account and the current account's user enum sets. Enums created during this import
            // are not added to the list, so duplicates inside the batch are caught by nameSet and
            // enumClassSet instead.
            List<CtpEnumBean> allEnums = enumManagerNew.getAllOrgCtpEnum(null); // 获取单位根节点下的所有枚举
            allEnums.addAll(enumManagerNew.getAllOrgCtpEnum(AppContext.currentAccountId()));// 获取单位下的所有枚举

            // 获取用户图片
            allEnums.addAll(enumManagerNew.getUserImageEnums(AppContext.currentAccountId()));
            // 获取用户枚举的下拉类型（非图片）
            allEnums.addAll(enumManagerNew.getUserBusinessEnums(AppContext.currentAccountId()));
            // 获取用户枚举的图片类型
            allEnums.addAll(enumManagerNew.getUserBusinessImageEnums(AppContext.currentAccountId()));

            // 缓存枚举,防止枚举名伪重
            Set<String> nameSet = new HashSet<String>();
            //缓存枚举分类名字，防止名字重复
            Map<String,CtpEnum> enumClassSet=new HashMap<>();
            // Both caches are shared across the loop, so each entry sees the names and classes
            // reserved by the entries before it.
            for (Map<String, Object> map : enumList) {
                if (businessDataBean.isResetId()) {// 重置ID
                    checkExistCtpEnum(businessDataBean, allEnums, map, nameSet,enumClassSet);
                }
                else {// 不重置ID
                    checkEnum4UnchangedId(businessDataBean, allEnums, map, nameSet,enumClassSet);
                }
            }
        }
    }

    /**
     * 不改变ID
     * 
     * @param businessDataBean
     * @param allEnums
     * @param enumInfoMap
     * @param nameSet
     * @throws BusinessException
     */
    private static void checkEnum4UnchangedId(BusinessDataBean businessDataBean, List<CtpEnumBean> allEnums, Map<String, Object> enumInfoMap,
            Set<String> nameSet,Map<String, CtpEnum> enumClassNameMap) throws BusinessException {

        // String.valueOf turns a missing name into the text "null" rather than failing.
        String enumName = String.valueOf(enumInfoMap.get("enumname"));
        Long enumId = ParamUtil.getLong(enumInfoMap, "id");
        int enumType = ParamUtil.getInt(enumInfoMap, "enumtype");
        Long accountId = ParamUtil.getLong(enumInfoMap, "orgaccountid");

        // 获取原来的枚举
        CtpEnumBean oldEnum = enumManagerNew.getEnum(enumId);
        // The checks below run in order and stop at the first conflict: different enum type, owned
        // by another account, owned but imported as unowned, or unowned but imported as owned.
        // Example: a stored type 4 enum with the same id as an imported type 8 enum is a conflict.
        if (oldEnum != null) {

            boolean conflict = false;
            // 枚举类型不一致，需要创建新枚举
            if (!oldEnum.getEnumtype().equals(enumType)) {
                conflict = true;
            }
            // 原枚举属于其他单位，需要创建新枚举
            if (!conflict && oldEnum.getOrgAccountId() != null && !oldEnum.getOrgAccountId().equals(AppContext.currentAccountId())) {
                conflict = true;
            }
            // 原枚举属于单位，导入枚举为根节点，需要创建新枚举
            if (!conflict && oldEnum.getOrgAccountId() != null && accountId == null) {
                conflict = true;
            }
            // 原枚举为根节点，导入枚举属于单位，需要创建新枚举
            if (!conflict && oldEnum.getOrgAccountId() == null && accountId != null) {
                conflict = true;
            }

            // On conflict the map's id is replaced by a fresh random id, and the method runs
            // again. If no enum has that id, the else branch creates the enum and records newId to
            // newId. After the call returns, the original id is also mapped to newId, so
            // references to the exported id resolve to the new enum.
            if (conflict) {
                Long newId = UUIDLong.longUUID();
                CapConflictMapping capConflictMapping = new CapConflictMapping(String.valueOf(enumId), String.valueOf(newId));
                businessDataBean.addCapConflictMapping(capConflictMapping);
                enumInfoMap.put("id", newId);
                checkEnum4UnchangedId(businessDataBean, allEnums, enumInfoMap, nameSet,enumClassNameMap);
                businessDataBean.addEnumMapOld2New(enumId.toString(), newId.toString());
            }
            else {
                // With no conflict the enum keeps its id, and only its items are merged, starting
                // at the first level (parent 0).
                mergeEnumItemInfo(businessDataBean, enumInfoMap, oldEnum, 0L);
                businessDataBean.addEnumMapOld2New(enumId.toString(), enumId.toString());
                return;
            }
        }
        else {
            // No stored enum has this id, so the class is resolved or created first. That lets the
            // name check and the new enum use the class's id as the parent.
            Map<String, Object> classMap = (Map<String, Object>) enumInfoMap.get("parent");
            CtpEnum enumClass = null;
            if (classMap != null) {

                // 重定向枚举分类名称
                enumClass = createEnumClass(businessDataBean, allEnums, classMap, enumType,enumClassNameMap);
            }

            // 如果枚举名重复，则重命名
            enumName = redirectEnumName(enumName, enumType, allEnums, nameSet, enumClass);
            // The possibly renamed name is written back because createNewCtpEnum reads the name
            // from the map.
            enumInfoMap.put("enumname", enumName);

            createNewCtpEnum(businessDataBean, enumInfoMap, enumClass);

        }

    }

    /**
     * 不改变ID的情况下合并枚举项，方法是递归的
     * 
     * @param businessDataBean
     * @param enumInfoMap
     * @param ctpEnumBean
     * @param parentId
     * @throws BusinessException
     */
    private static void mergeEnumItemInfo(BusinessDataBean businessDataBean, Map<String, Object> enumInfoMap, CtpEnumBean ctpEnumBean,
            Long parentId) throws BusinessException {

        List<CtpEnumItem> enumList;
        // A parent id of 0 selects the enum's first-level items, and any other value selects the
        // children of that item.
        if (parentId.equals(0L)) {
            enumList = enumManagerNew.getFirstLevelItemsByEmumId(ctpEnumBean.getId());
        }
        else {
            List<Long> ids = new ArrayList<Long>();
            ids.add(parentId);
            enumList = enumManagerNew.getEnumItemByRootId(ids);
        }

        // Compared one level at a time. Each imported item is checked against the stored siblings
        // at the same level, not the whole enum.
        List<Map<String, Object>> items = (List<Map<String, Object>>) enumInfoMap.get("items");
        if (Strings.isNotEmpty(items)) {
            for (Map<String, Object> map : items) {
                Long enumItemId = ParamUtil.getLong(map, "id");
                String itemName = ParamUtil.getString(map, "showvalue");
                String itemValue = ParamUtil.getString(map, "enumvalue");
                boolean exist = false;
                boolean conflict = false;
                
                //现有枚举系统是否已经存在相同itemid的枚举
                CtpEnumItem oldItem = enumManagerNew.getCtpEnumItem(enumItemId);
                // An item id that already exists under a different enum is a conflict, and the
                // item then gets a new id below.
                if (oldItem != null && !oldItem.getRefEnumid().equals(ctpEnumBean.getId())) {
                    conflict = true;
                }
                if (!conflict) {
                    // Example with stored siblings {id 5, value "a"} and {id 6, value "b"}:
                    // importing id 5 value "a" sets exist, id 5 value "c" sets conflict, and id 7
                    // value "b" throws because another item already uses the value "b".
                    for (CtpEnumItem tempItem : enumList) {
                        // 当前枚举下已存在相同枚举项
                        if (tempItem.getId().equals(enumItemId) && tempItem.getEnumvalue().equals(itemValue)) {
                            exist = true;
                            break;
                        }
                        // ID相同但枚举值不同
                        else if (tempItem.getId().equals(enumItemId) && !tempItem.getEnumvalue().equals(itemValue)) {
                            conflict = true;
                            break;
                        }
                        // 其他枚举项已使用相同的枚举值
                        else if (tempItem.getEnumvalue().equals(itemValue)) {
                            throw new BusinessException("当前枚举【" + ctpEnumBean.getEnumname() + "】安装过程中，枚举项【" + itemName + "】与系统中枚举项【"
                                    + tempItem.getShowvalue() + "】存在相同的枚举值，请修改之后再执行此操作！");
                        }
                    }
                }

                // Covers items missing from this level and conflicting ones. Each is created under
                // parentId, and its whole subtree is created fresh under the new item's id instead
                // of being merged.
                if (conflict || !exist) {
                    if (conflict) {
                        // The map's id is replaced before createSingleEnumItem runs.
                        // createSingleEnumItem reads this replaced id and looks it up again when
                        // deciding the final item id.
                        Long newEnumItemId = businessDataBean.genNewIdByOldId(enumItemId, true, false);
                        map.put("id", newEnumItemId);
                    }
                    CtpEnumItem item = new CtpEnumItem();
                    createSingleEnumItem(businessDataBean, item, map, ctpEnumBean, parentId);
                    // enumItemId still holds the imported id read before the map was overwritten,
                    // so the mapping goes from the exported id to the final id.
                    businessDataBean.addEnumMapOld2New(enumItemId.toString(), item.getId().toString());
                    businessDataBean.getCtpEnumItemList().add(item);
                    createNewCtpEnumItem(businessDataBean, map, ctpEnumBean, item.getId());
                }
                
                // 当前枚举下已存在相同枚举项,递归
                if (exist) {
                    // A matching item keeps its stored id, and its children are merged next by
                    // recursing with that id as the parent.
                    businessDataBean.addEnumMapOld2New(enumItemId.toString(), oldItem.getId().toString());
                    mergeEnumItemInfo(businessDataBean, map, ctpEnumBean, oldItem.getId());
                }

            }
        }
    }

    /**
     * 重定向枚举名
     * 
     * @param enumName
     * @param enumType
     * @param allEnums
     * @param nameSet
     * @param parentEnum
     * @return
     */
    private static String redirectEnumName(String enumName, int enumType, List<CtpEnumBean> allEnums, Set<String> nameSet, CtpEnum parentEnum) {

        // Two enums clash only when their type and name match and they sit under the same parent:
        // the class's id, or root (parent 0) when there is no class.
        boolean hasSameName = false;
        // 先判断在枚举中是否已经存在
        for (CtpEnumBean temp : allEnums) {
            if (temp.getEnumtype().equals(enumType) && temp.getEnumname().equals(enumName)) {
                if (parentEnum != null && parentEnum.getId().equals(temp.getParentId())) {
                    hasSameName = true;
                    break;
                }
                else if (parentEnum == null && temp.getParentId().equals(0L)) {
                    hasSameName = true;
                    break;
                }
            }
        }
        // 在缓存中判断枚举名伪重
        if(!hasSameName) {
            // nameSet.add also reserves the key, so a name accepted here is taken for the rest of
            // this import call.
            String key = getEnumNameSetKey(parentEnum, enumName, enumType);
            if (!nameSet.add(key)) {
                hasSameName = true;
            }
        }
        
        if (hasSameName) {
            // Appends "1" and checks again from the top. Example: "Color" taken leads to "Color1",
            // and if that is also taken, to "Color11".
            return redirectEnumName(enumName + "1", enumType, allEnums, nameSet, parentEnum);
        }
        else {
            return enumName;
        }

    }

    /**
     * 创建枚举分类
     * 
     * @param businessDataBean
     * @param allEnums
     * @param classMap
     * @param enumType
     * @return
     */
    private static CtpEnum createEnumClass(BusinessDataBean businessDataBean, List<CtpEnumBean> allEnums, Map<String, Object> classMap,
            int enumType,Map<String, CtpEnum> enumClassNameMap) {
        CtpEnum enumClass = new CtpEnum();
        enumClass.setEnumname(ParamUtil.getString(classMap, "enumname"));
        // A missing or zero account means an unowned class. Any other value makes the class owned
        // by the current account, not by the account id found in the file.
        Long accountId = ParamUtil.getLong(classMap, "orgaccountid", 0L);
        if (accountId != 0L) {
            enumClass.setOrgAccountId(AppContext.currentAccountId());
        }
        // Without an exported category, the global module key is used, replaced by 1, -4 or -3
        // when the enum type is 4, 8 or 7.
        if (classMap.get("category") == null) {
            enumClass.setCategory(ModuleType.global.getKey());
            if (4 == enumType) {
                enumClass.setCategory(1);
            }
            else if (8 == enumType) {
                enumClass.setCategory(-4);
            }
            else if (7 == enumType) {
                enumClass.setCategory(-3);
            }
        }
        else {
            enumClass.setCategory(ParamUtil.getInt(classMap, "category"));
        }

        // An existing class, stored or created earlier in this batch, is reused as a bean. Only
        // when none matches is a new class built and queued.
        CtpEnum ctpEnum = checkEnumClassHasExist(enumClass, allEnums, enumClassNameMap);
        if (ctpEnum != null) {
            enumClass = CtpEnumUtil.transCtpEnumToBean(ctpEnum);
        }
        else {
            enumClass.setNewId();
            
            enumClass.setSortnumber(ParamUtil.getInt(classMap, "sortnumber"));
            enumClass.setDescription(ParamUtil.getString(classMap, "description"));
            enumClass.setIfuse("N");
            enumClass.setParentId(0L);
            enumClass.setEnumstate(1);
            // The program code mirrors the new id, so setNewId must run first.
            enumClass.setProgramCode(enumClass.getId().toString());
            // Classes are stored as type 3, which is the type checkEnumClassHasExist filters on.
            enumClass.setEnumtype(3);
            
            businessDataBean.addCtpEnumList(enumClass);
            
            // This name@category format must match the key built in checkEnumClassHasExist, or
            // classes created in this batch would be created again.
            String key = enumClass.getEnumname()+"@"+enumClass.getCategory();
            //缓存枚举分类
            enumClassNameMap.put(key, enumClass);
        }
        return enumClass;
    }

    /**
     * 处理已存在的枚举
     * 
     * @param businessDataBean
     * @param allEnums
     * @param enumInfoMap
     * @param nameSet
     * @throws BusinessException
     */
    private static void checkExistCtpEnum(BusinessDataBean businessDataBean, List<CtpEnumBean> allEnums, Map<String, Object> enumInfoMap,
            Set<String> nameSet,Map<String, CtpEnum> enumClassNameMap) throws BusinessException {
        Map<String, Object> classMap = (Map<String, Object>) enumInfoMap.get("parent");
        CtpEnum enumClass = null;
        int enumType = ParamUtil.getInt(enumInfoMap, "enumtype");
        // The class is resolved before matching so that its id can be compared with the parent ids
        // of stored enums.
        if (classMap != null) {
            
            enumClass = createEnumClass(businessDataBean, allEnums, classMap, enumType,enumClassNameMap);
            
        }

        CtpEnum ctpEnum = null;
        String enumname = String.valueOf(enumInfoMap.get("enumname"));
        // 先判断在枚举中是否已经存在，已存在设置映射关系，不存在创建
        for (CtpEnumBean temp : allEnums) {
            // Matching is by name. With a class, only the parent must match and the type is not
            // compared. Without a class, the enum must be at root (parent 0) and have the same
            // type.
            if (temp.getEnumname().equals(enumname)) {
                if (enumClass!=null && enumClass.getId().equals(temp.getParentId())) {
                    ctpEnum = temp;
                    break;
                }
                // 无枚举分类时，需为根节点且枚举类型相同
                if(enumClass==null && temp.getParentId().equals(0L) && temp.getEnumtype() == enumType) {
                    ctpEnum = temp;
                    break;
                }
            }
        }

        if (ctpEnum != null) {
            // 先判断枚举下枚举项内容及层级是否一致
            if (checkIsSameEnum(businessDataBean, enumInfoMap, ctpEnum.getId(), 0)) {
                businessDataBean.addEnumMapOld2New(String.valueOf(enumInfoMap.get("id")), ctpEnum.getId().toString());
            }
            else {
                // Adding the int 1 to a string appends the digit, so "Color" becomes "Color1", and
                // the whole lookup reruns with that name.
                enumInfoMap.put("enumname", enumname + 1);
                checkExistCtpEnum(businessDataBean, allEnums, enumInfoMap, nameSet,enumClassNameMap);
            }
        }
        else {
            
            // 在缓存中判断枚举名伪重
            String setName = getEnumNameSetKey(enumClass, enumname, enumType);
            // A name already used by an earlier entry of this batch is renamed the same way.
            // Otherwise the key is reserved and the enum is created.
            if (!nameSet.add(setName)) {
                enumInfoMap.put("enumname", enumname + 1);
                checkExistCtpEnum(businessDataBean, allEnums, enumInfoMap, nameSet,enumClassNameMap);
            }
            else {
                createNewCtpEnum(businessDataBean, enumInfoMap, enumClass);
                
            }
        }

    }

    private static String getEnumNameSetKey(CtpEnum parentEnum, String enumname, int enumType) {
        String key;
        if (parentEnum == null) {
            key = "root@@" + enumType + "@@" + enumname;
        }
        else {
            key = parentEnum.getEnumname() + "@@" + enumType + "@@" + enumname;
        }
        return key;
    }

    /**
     * 判断枚举是否一致，遍历各层次枚举项，对其名称、枚举值都要做判断
     * 
     * @param businessDataBean
     * @param enumInfoMap
     * @param enumId
     * @param level
     * @return
     * @throws BusinessException
     */
    private static boolean checkIsSameEnum(BusinessDataBean businessDataBean, Map<String, Object> enumInfoMap, Long enumId, int level) throws BusinessException {
        // Level 0 loads the enum's first-level items, and deeper levels load the children of the
        // item whose id is passed as enumId.
        List<Map<String, Object>> items =  (List<Map<String, Object>>) enumInfoMap.get("items");
        List<CtpEnumItem> enumList = null;
        if (level == 0) {
            enumList = enumManagerNew.getFirstLevelItemsByEmumId(enumId);
        }
        else {
            List<Long> ids = new ArrayList<Long>();
            ids.add(enumId);
            enumList = enumManagerNew.getEnumItemByRootId(ids);
        }

        // Differing counts fail at once, and two empty levels count as the same.
        int importCount = items == null ? 0 : items.size();
        int databaseCount = enumList == null ? 0 : enumList.size();
        if (importCount != databaseCount) {
            return false;
        }
        else if (Strings.isEmpty(items) || Strings.isEmpty(enumList)) {
            return true;
        }
        else {
            // Each imported item needs a stored item with the same value and display text, and a
            // matching subtree. Old-to-new mappings are recorded as matches are found, before the
            // whole tree is known to match.
            for (Map<String, Object> map : items) {
                // String.valueOf turns missing keys into the text "null", which then has to equal
                // the stored text for a match.
                String itemName = String.valueOf(map.get("showvalue"));
                String itemValue = String.valueOf(map.get("enumvalue"));
                boolean sameFlag = false;
                for (CtpEnumItem ctpEnumItem : enumList) {
                    if (ctpEnumItem.getEnumvalue().equals(itemValue) && ctpEnumItem.getShowvalue().equals(itemName)) {
                        sameFlag = true;
                        // 获取枚举项旧ID和新设置的ID之间的映射关系
                        businessDataBean.addEnumMapOld2New(String.valueOf(map.get("id")), ctpEnumItem.getId().toString());

                        if (!checkIsSameEnum(businessDataBean, map, ctpEnumItem.getId(), level + 1)) {
                            return false;
                        }
                        break;
                    }
                }
                if (!sameFlag) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 新建枚举
     * 
     * @param businessDataBean
     * @param enumInfoMap
     * @param parentEnum
     * @throws BusinessException
     */
    private static void createNewCtpEnum(BusinessDataBean businessDataBean, Map<String, Object> enumInfoMap, CtpEnum parentEnum)
            throws BusinessException {
        User user = AppContext.getCurrentUser();
        CtpEnum meta = new CtpEnum();

        // 重置ID时生成新ID，否则沿用导入的ID
        if (businessDataBean.isResetId()) {
            meta.setNewId();
        }
        else {
            meta.setId(ParamUtil.getLong(enumInfoMap, "id"));
        }

        meta.setProgramCode(meta.getId().toString());
        meta.setEnumname(ParamUtil.getString(enumInfoMap, "enumname"));
        // Enums always get the global category here. Only classes take a category from the file or
        // the enum type.
        meta.setCategory(ModuleType.global.getKey());
        meta.setSortnumber(ParamUtil.getInt(enumInfoMap, "sortnumber"));
        meta.setDescription(ParamUtil.getString(enumInfoMap, "description"));
        // Enums are created with ifuse "Y", while classes and items are created with "N".
        meta.setIfuse("Y");
        meta.setParentId(0L);
        if (parentEnum != null) {
            meta.setParentId(parentEnum.getId());
        }

        meta.setEnumstate(1);

        // A missing or zero account leaves the enum unowned. Any other value makes it owned by the
        // current user's login account.
        Long orgAccountId = ParamUtil.getLong(enumInfoMap, "orgaccountid", 0L);
        if (orgAccountId != 0L) {
            meta.setOrgAccountId(user.getLoginAccount());
        }
        meta.setBelongMemberId(AppContext.currentUserId());
        meta.setCreateMemberId(AppContext.currentUserId());

        meta.setEnumtype(ParamUtil.getInt(enumInfoMap, "enumtype"));
        
        // Maps the id found in the map to the enum's final id. In reset mode this links the
        // exported id to the freshly generated one.
        businessDataBean.addEnumMapOld2New(ParamUtil.getString(enumInfoMap, "id"), meta.getId().toString());
        businessDataBean.addCtpEnumList(meta);

        // 遍历枚举项
        createNewCtpEnumItem(businessDataBean, enumInfoMap, meta, 0L);

    }

    /**
     * 创建新的CtpEnumItem
     * 
     * @param businessDataBean
     * @param enumInfoMap
     * @param ctpEnum
     * @param parentId
     * @throws BusinessException
     */
    private static void createNewCtpEnumItem(BusinessDataBean businessDataBean, Map<String, Object> enumInfoMap, CtpEnum ctpEnum, Long parentId)
            throws BusinessException {

        // Depth first: each item is queued on the bean before its children, and the children use
        // the item's final id as their parent.
        List<Map<String, Object>> items = (List<Map<String, Object>>) enumInfoMap.get("items");
        if (!Strings.isEmpty(items)) {
            for (Map<String, Object> map : items) {

                CtpEnumItem item = new CtpEnumItem();

                // Read before createSingleEnumItem sets the item's id, so the mapping below goes
                // from the exported id to the final id.
                Long oldId = ParamUtil.getLong(map, "id");

                createSingleEnumItem(businessDataBean, item, map, ctpEnum, parentId);

                businessDataBean.addEnumMapOld2New(oldId.toString(), item.getId().toString());
                businessDataBean.getCtpEnumItemList().add(item);

                createNewCtpEnumItem(businessDataBean, map, ctpEnum, item.getId());
            }
        }
    }

    /**
     * 创建单个枚举项
     * 
     * @param businessDataBean
     * @param item
     * @param map
     * @param ctpEnum
     * @param parentId
     * @throws BusinessException
     */
    private static void createSingleEnumItem(BusinessDataBean businessDataBean, CtpEnumItem item, Map<String, Object> map, CtpEnum ctpEnum,
            Long parentId) throws BusinessException {
        Long oldId = ParamUtil.getLong(map, "id");
        // 重置ID
        if (businessDataBean.isResetId()) {
            item.setNewId();
        }
        else {
            CtpEnumItem oldEnumItem = enumManagerNew.getCtpEnumItem(oldId);
            boolean conflict = false;
            if (oldEnumItem != null) {
                conflict = true;
            }
            item.setId(businessDataBean.genNewIdByOldId(oldId, conflict, false));
        }

        item.setShowvalue(ParamUtil.getString(map, "showvalue"));
        item.setEnumvalue(ParamUtil.getString(map, "enumvalue"));
        item.setState(1);
        item.setOutputSwitch(1);

        // A blank sort becomes 1. Any other value goes through Long.valueOf, which throws
        // NumberFormatException for non-numeric text.
        String sortNumber = ParamUtil.getString(map, "sort");
        if (StringUtil.checkNull(sortNumber)) {
            item.setSortnumber(1L);
        }
        else {
            item.setSortnumber(Long.valueOf(sortNumber));
        }
        item.setIfuse("N");
        // Parent 0 marks a first-level item. Deeper items get the final id of their parent item.
        item.setParentId(parentId);
        item.setRefEnumid(ctpEnum.getId());
        // Items take their account from the owning enum, not from the import map.
        item.setOrgAccountId(ctpEnum.getOrgAccountId());
        item.setLevelNum(ParamUtil.getInt(map, "level"));

        // For image types 4 and 8, the image id from the map is set, and the item is also queued
        // on the bean's image item list.
        if (ctpEnum.getEnumtype() == 4 || ctpEnum.getEnumtype() == 8) {
            item.setImageId(ParamUtil.getLong(map, "imageid"));
            // 图片处理
            businessDataBean.getImageEnumItem().add(item);
        }
    }

    /**
     * 校验同名同类型的枚举分类是否已经存在
     * 
     * @param ctpEnum
     * @return
     */
    private static CtpEnum checkEnumClassHasExist(CtpEnum ctpEnum, List<CtpEnumBean> allEnums, Map<String, CtpEnum> enumClassNameMap) {
        
        
        // Looks first among stored type-3 classes with the same name and category. An unowned
        // class matches only unowned ones, and an owned class matches only those owned by the
        // current account.
        CtpEnum result = null;
        if (allEnums != null) {
            for (CtpEnumBean enumBean : allEnums) {

                if (enumBean.getEnumtype() == 3 && ctpEnum.getEnumname().equals(enumBean.getEnumname()) ) {

                    if(enumBean.getCategory().equals(ctpEnum.getCategory())) {
                        if (null == ctpEnum.getOrgAccountId()) {
                            if (null == enumBean.getOrgAccountId()) {
                                result = enumBean;
                            }
                        }
                        else {
                            if (enumBean.getOrgAccountId() != null && enumBean.getOrgAccountId().equals(AppContext.currentAccountId())) {
                                result = enumBean;
                            }
                        }
                    
                    }
                    
                    if(result!=null) {
                        break;
                    }
                }
            }
        }
        
        // Falls back to classes created earlier in this import. The batch cache is keyed only by
        // name@category, so ownership is not compared for those.
        if(result==null && !enumClassNameMap.isEmpty()) {
            String key = ctpEnum.getEnumname()+"@"+ctpEnum.getCategory();
            if(enumClassNameMap.get(key)!=null) {
                result = enumClassNameMap.get(key);
            }
        }
        
        return result;
    }
}
