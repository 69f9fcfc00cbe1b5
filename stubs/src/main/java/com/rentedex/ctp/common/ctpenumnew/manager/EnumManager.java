/* Stand-in for the platform's enum manager (enums and their items kept in the database): only the members this module
 * calls. Items of an enum form a tree: first-level items have parent 0 and level 1. */
package com.rentedex.ctp.common.ctpenumnew.manager;

import java.util.List;
import java.util.Map;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnum;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumBean;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;

public interface EnumManager {

    /** The enum with its items, or null. */
    CtpEnumBean getEnum(Long enumId);

    CtpEnumItem getCtpEnumItem(Long itemId) throws BusinessException;

    CtpEnumItem getEnumItem(Long itemId) throws BusinessException;

    /** The item of the enum whose value is that, or null. */
    CtpEnumItem getEnumItem(Long enumId, String value) throws BusinessException;

    CtpEnumItem getCacheEnumItem(long itemId) throws BusinessException;

    /** The items of the enum at that level (1: first level). */
    List<CtpEnumItem> getCtpEnumItem(Long enumId, int level) throws BusinessException;

    /** The shown value of the item, or null. */
    String getEItemNameById(long itemId) throws BusinessException;

    /** Every item of the enum, in sort order. */
    List<CtpEnumItem> getEmumItemByEmumId(Long enumId) throws BusinessException;

    List<CtpEnumItem> getFirstLevelItemsByEmumId(Long enumId) throws BusinessException;

    /** The items of the enum that have no children. */
    List<CtpEnumItem> getLastCtpEnumItem(Long enumId) throws BusinessException;

    /** The items whose root item is one of those. */
    List<CtpEnumItem> getEnumItemByRootId(List<Long> rootIds) throws BusinessException;

    boolean hasEnumItemChildren(Long itemId) throws BusinessException;

    /** Whether the enum has items below the first level. */
    boolean hasMoreLevelEnumItem(long enumId) throws BusinessException;

    /** The plain enums (not classes, image or business enums) of the account (null: of no account). */
    List<CtpEnumBean> getAllOrgCtpEnum(Long accountId) throws BusinessException;

    List<CtpEnumBean> getUserImageEnums(Long accountId) throws BusinessException;

    List<CtpEnumBean> getUserBusinessEnums(Long accountId) throws BusinessException;

    List<CtpEnumBean> getUserBusinessImageEnums(Long accountId) throws BusinessException;

    /** The items a select field offers: the children of params "parentId" (0: first level) of params "enumId". */
    List<CtpEnumItem> getFormSelectEnumItemList(Map<String, Object> params) throws BusinessException;

    /** The items a radio field offers: leaves when finalChild, those of the level when level > 0, else the parent's children. */
    List<CtpEnumItem> getFormRadioEnumItemList(long enumId, int level, long rootEnumId, long parentId, boolean finalChild,
            boolean bizModel) throws BusinessException;

    /** Marks the item as referenced. */
    void updateEnumItemRef(Long itemId) throws BusinessException;

    /** Sets the item's referenced flag ("Y" or "N"). */
    void updateEnumItemRef(Long itemId, String ifuse) throws BusinessException;

    void updateEnumItemRef(List<Long> itemIds) throws BusinessException;

    void updateEnumRef(Long enumId) throws BusinessException;

    void updateEnumRef(Long enumId, String ifuse) throws BusinessException;

    /** Stores the enums (new or changed). */
    void updateEnumCache(List<CtpEnum> enums) throws BusinessException;

    /** Stores the items (new or changed). */
    void updateEnumItemCache(List<?> items) throws BusinessException;

    /** Removes the enum and its items. */
    void deleteEnum(Long enumId) throws BusinessException;
}
