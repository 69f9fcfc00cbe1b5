/*
 * Holds one app menu item's values and converts them both ways: with a platform menu object and
 * with an export map. setPrivMenuValue copies a menu into the fields and keeps the menu. toMenuBO,
 * reached through getPrivMenuBO, writes the fields back into that same object or a new one, so the
 * two agree only after one of those calls. toJsonMap4Export and the map constructor round-trip the
 * values, with ids written as strings and read back through lng and intg.
 */
package com.rentedex.cap4.form.modules.business;

import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.po.BasePO;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A menu item of an app: the menu (PrivMenuBO) seen as the app's item. The menu's ext fields map
 * as ext12 sourceType, ext13 sortId, ext14 flowMenuType, ext15 appType, ext17 sourceId and ext18
 * formAppmainId, both ways.
 */
@SuppressWarnings("serial")
public class CtpBizConfigItem extends BasePO {

    /**
     * The app id is not part of the menu mapping or the export map, so the map constructor leaves
     * it null.
     */
    private Long bizConfigId;
    private Integer sourceType;
    private Long sourceId;
    private String name;
    private Long menuId;
    private Integer sortId;
    private Long formAppmainId;
    private Integer flowMenuType;
    private PrivMenuBO privMenuBO;
    /**
     * Kept only in the export map; it is neither read from nor written to the menu.
     */
    private String title;
    private String menuIcon;
    private Integer appType;

    public CtpBizConfigItem() {
    }

    /** The item of the app for the menu; a null menu leaves the values empty. */
    public CtpBizConfigItem(PrivMenuBO menuBO, CapBizConfig bizConfig) {
        // With no app, bizConfigId stays null; the menu's values are copied either way.
        if (bizConfig != null) {
            setBizConfigId(bizConfig.getId());
        }
        setPrivMenuValue(menuBO);
    }

    /** An item from its export map (see toJsonMap4Export), before its ids are renewed. */
    public CtpBizConfigItem(BusinessDataBean businessDataBean, Map<String, Object> menuMap) {
        // menuMap must not be null; an absent key gives a null field.
        this.name = str(menuMap.get("name"));
        this.menuId = lng(menuMap.get("menuId"));
        this.sourceType = intg(menuMap.get("sourceType"));
        this.sourceId = lng(menuMap.get("sourceId"));
        this.sortId = intg(menuMap.get("sortId"));
        this.formAppmainId = lng(menuMap.get("formAppmainId"));
        this.flowMenuType = intg(menuMap.get("flowMenuType"));
        this.menuIcon = str(menuMap.get("menuIcon"));
        this.appType = intg(menuMap.get("appType"));
        this.title = str(menuMap.get("title"));
    }

    private static String str(Object o) {
        // Non-null values go through String.valueOf, e.g. 5 gives "5".
        return o == null ? null : String.valueOf(o);
    }

    private static Long lng(Object o) {
        // Null or blank text gives null.
        if (o == null || String.valueOf(o).trim().isEmpty()) {
            return null;
        }
        // Numbers are truncated by longValue (3.9 gives 3). Other values are trimmed and parsed,
        // so " 1001 " gives 1001 and non-numeric text throws NumberFormatException.
        return o instanceof Number ? ((Number) o).longValue() : Long.valueOf(String.valueOf(o).trim());
    }

    private static Integer intg(Object o) {
        Long l = lng(o);
        // Narrowing with intValue wraps values beyond int range, e.g. 4294967297 gives 1.
        return l == null ? null : Integer.valueOf(l.intValue());
    }

    /** The item's values for an app export (read back by the map constructor). */
    public Map<String, Object> toJsonMap4Export() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("name", name);
        // Ids are written as strings and small codes as Integer; lng accepts either form on the
        // way back.
        m.put("menuId", menuId == null ? null : String.valueOf(menuId));
        m.put("sourceType", sourceType);
        m.put("sourceId", sourceId == null ? null : String.valueOf(sourceId));
        m.put("sortId", sortId);
        m.put("formAppmainId", formAppmainId == null ? null : String.valueOf(formAppmainId));
        m.put("flowMenuType", flowMenuType);
        m.put("menuIcon", menuIcon);
        m.put("appType", appType);
        m.put("title", title);
        return m;
    }

    public Long getBizConfigId() {
        return bizConfigId;
    }

    public void setBizConfigId(Long bizConfigId) {
        this.bizConfigId = bizConfigId;
    }

    public Integer getSourceType() {
        return sourceType;
    }

    public void setSourceType(Integer sourceType) {
        this.sourceType = sourceType;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getMenuId() {
        return menuId;
    }

    public void setMenuId(Long menuId) {
        this.menuId = menuId;
    }

    public Integer getSortId() {
        return sortId;
    }

    public void setSortId(Integer sortId) {
        this.sortId = sortId;
    }

    public Long getFormAppmainId() {
        return formAppmainId;
    }

    public void setFormAppmainId(Long formAppmainId) {
        this.formAppmainId = formAppmainId;
    }

    public Integer getFlowMenuType() {
        return flowMenuType;
    }

    public void setFlowMenuType(Integer flowMenuType) {
        this.flowMenuType = flowMenuType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMenuIcon() {
        return menuIcon;
    }

    public void setMenuIcon(String menuIcon) {
        this.menuIcon = menuIcon;
    }

    public Integer getAppType() {
        return appType;
    }

    public void setAppType(Integer appType) {
        this.appType = appType;
    }

    /** The menu with the item's current values written into it. */
    public PrivMenuBO getPrivMenuBO() {
        // After the first call the same menu object is returned each time, so holders of it see
        // later updates.
        return toMenuBO();
    }

    /** Takes the menu's values; the menu is kept and updated by later getPrivMenuBO calls. */
    public void setPrivMenuBO(PrivMenuBO pri) {
        // With a null menu the fields keep their values but the held menu is dropped, so the next
        // getPrivMenuBO builds a new one from them.
        privMenuBO = pri;
        setPrivMenuValue(pri);
    }

    private void setPrivMenuValue(PrivMenuBO pri) {
        if (pri == null) {
            return;
        }
        flowMenuType = pri.getExt14();
        formAppmainId = pri.getExt18();
        menuId = pri.getId();
        name = pri.getName();
        sortId = pri.getExt13();
        sourceId = pri.getExt17();
        menuIcon = pri.getIcon();
        appType = pri.getExt15();
        sourceType = pri.getExt12();
        // Keeping the menu lets toMenuBO update it in place rather than create another.
        privMenuBO = pri;
    }

    private PrivMenuBO toMenuBO() {
        if (privMenuBO == null) {
            privMenuBO = new PrivMenuBO();
        }
        privMenuBO.setExt12(sourceType);
        // Only the info-management source type sets the target; for any other type the target the
        // menu already had is left unchanged.
        if (sourceType != null && Enums.SourceType.SOURCE_TYPE_INFOMANAGE.getKey() == sourceType.intValue()) {
            privMenuBO.setTarget("newWindow");
        }
        privMenuBO.setId(menuId);
        privMenuBO.setName(name);
        privMenuBO.setExt14(flowMenuType);
        privMenuBO.setExt17(sourceId);
        privMenuBO.setExt18(formAppmainId);
        privMenuBO.setExt13(sortId);
        privMenuBO.setIcon(menuIcon);
        privMenuBO.setExt15(appType);
        return privMenuBO;
    }

    /** The label of the item's source type ("" when unknown). */
    public String getSourceTypeName() {
        Enums.SourceType type = sourceType == null ? null : Enums.SourceType.getEnumByKey(sourceType.intValue());
        return type == null ? "" : type.getText();
    }
}
