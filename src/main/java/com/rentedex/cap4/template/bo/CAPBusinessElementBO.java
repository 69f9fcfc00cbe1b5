/*
 * Carries one column element with all ids, numbers and dates held as strings, and converts it to
 * and from a map, the persistent CAPBusinessElement and a copy of itself. exportToJSon builds the
 * map that exportToMapForDesign and toString reuse, and importFromJSon reads the same keys back.
 * importFromPO and exportToPO go through CAPBusinessBOUtil, which turns strings into Long, Integer
 * and timestamps and back. dataInfo and extendInfo stay maps inside the BO: they are parsed from
 * the PO by parseMap and written to it by toJSON.
 */
package com.rentedex.cap4.template.bo;

import com.rentedex.cap4.template.po.CAPBusinessElement;
import com.rentedex.cap4.template.util.CAPParamUtil;

import java.util.HashMap;
import java.util.Map;
import java.text.ParseException;

/**
 * 栏目元素BO
 */
public class CAPBusinessElementBO implements Cloneable {

    private String id;

    // 所属栏目
    private String columnId;

    private String name;

    private String elementType;

    /**
     * Kept as text here. exportToPO turns it into an Integer with CAPBusinessBOUtil.toInteger.
     */
    private String sort;

    // 数据源配置，未配置时为null
    private Map<String, Object> dataInfo;

    // 扩展信息
    private Map<String, Object> extendInfo;

    // 创建时间 yyyy-MM-dd HH:mm:ss
    private String createDate;

    // 创建人
    private String createMemberId;

    // 修改时间
    private String modifyDate;

    // 修改人
    private String modifyMemberId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getElementType() {
        return elementType;
    }

    public void setElementType(String elementType) {
        this.elementType = elementType;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public Map<String, Object> getDataInfo() {
        return dataInfo;
    }

    public void setDataInfo(Map<String, Object> dataInfo) {
        this.dataInfo = dataInfo;
    }

    public Map<String, Object> getExtendInfo() {
        return extendInfo;
    }

    public void setExtendInfo(Map<String, Object> extendInfo) {
        this.extendInfo = extendInfo;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getCreateMemberId() {
        return createMemberId;
    }

    public void setCreateMemberId(String createMemberId) {
        this.createMemberId = createMemberId;
    }

    public String getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

    public String getModifyMemberId() {
        return modifyMemberId;
    }

    public void setModifyMemberId(String modifyMemberId) {
        this.modifyMemberId = modifyMemberId;
    }


    /**
     * 导出（模板包、编辑缓存），dataInfo和extendInfo以对象导出
     */
    public Map<String, Object> exportToJSon() {
        // A new map is built on each call, but dataInfo and extendInfo go in as the same Map
        // objects the BO holds, so a caller that changes them also changes this element.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("columnId", columnId);
        map.put("name", name);
        map.put("elementType", elementType);
        map.put("sort", sort);
        map.put("createDate", createDate);
        map.put("createMemberId", createMemberId);
        map.put("modifyDate", modifyDate);
        map.put("modifyMemberId", modifyMemberId);
        map.put("dataInfo", dataInfo);
        map.put("extendInfo", extendInfo);
        return map;
    }

    /**
     * dataInfo和extendInfo可以是对象或JSON字符串
     */
    public void importFromJSon(Map<String, Object> map) {
        // A null map leaves every field as it was, so importing null does not clear the element.
        if (map == null) {
            return;
        }
        // Each field is assigned whether or not its key is in the map, so an import replaces all
        // current values instead of merging into them.
        this.id = CAPParamUtil.getString(map, "id");
        this.columnId = CAPParamUtil.getString(map, "columnId");
        this.name = CAPParamUtil.getString(map, "name");
        this.elementType = CAPParamUtil.getString(map, "elementType");
        this.sort = CAPParamUtil.getString(map, "sort");
        this.createDate = CAPParamUtil.getString(map, "createDate");
        this.createMemberId = CAPParamUtil.getString(map, "createMemberId");
        this.modifyDate = CAPParamUtil.getString(map, "modifyDate");
        this.modifyMemberId = CAPParamUtil.getString(map, "modifyMemberId");
        // These two use getParamsMapByKey instead of getString so that the field always receives a
        // map value, whether the source held an object or JSON text.
        this.dataInfo = CAPParamUtil.getParamsMapByKey(map, "dataInfo");
        this.extendInfo = CAPParamUtil.getParamsMapByKey(map, "extendInfo");
    }

    /**
     * 给设计器的元素信息
     */
    public Map<String, Object> exportToMapForDesign() {
        // Returns exactly the exportToJSon map, including the shared dataInfo and extendInfo
        // references. No designer-only keys are added, unlike the template BO, which adds bizId.
        return exportToJSon();
    }

    /**
     * A null PO is ignored. name is copied as is because the PO already holds it as a String, and
     * every other field is converted to text by toStr or formatDate.
     */
    public void importFromPO(CAPBusinessElement po) {
        if (po == null) {
            return;
        }
        this.id = CAPBusinessBOUtil.toStr(po.getId());
        this.columnId = CAPBusinessBOUtil.toStr(po.getColumnId());
        this.name = po.getName();
        this.elementType = CAPBusinessBOUtil.toStr(po.getElementType());
        this.sort = CAPBusinessBOUtil.toStr(po.getSort());
        this.dataInfo = CAPBusinessBOUtil.parseMap(po.getDataInfo());
        this.extendInfo = CAPBusinessBOUtil.parseMap(po.getExtendInfo());
        this.createDate = CAPBusinessBOUtil.formatDate(po.getCreateDate());
        this.createMemberId = CAPBusinessBOUtil.toStr(po.getCreateMember());
        this.modifyDate = CAPBusinessBOUtil.formatDate(po.getModifyDate());
        this.modifyMemberId = CAPBusinessBOUtil.toStr(po.getModifyMember());
    }

    /**
     * 转为PO，日期为空时取当前时间，Id为空时生成新Id
     */
    public CAPBusinessElement exportToPO() throws ParseException {
        CAPBusinessElement po = new CAPBusinessElement();
        po.setId(CAPBusinessBOUtil.toLong(id));
        // This runs after setId so that an id parsed from the string is kept and only a missing
        // one is replaced by a generated id.
        po.setIdIfNew();
        po.setColumnId(CAPBusinessBOUtil.toLong(columnId));
        po.setName(name);
        po.setElementType(CAPBusinessBOUtil.toInteger(elementType));
        po.setSort(CAPBusinessBOUtil.toInteger(sort));
        po.setDataInfo(CAPBusinessBOUtil.toJSON(dataInfo));
        po.setExtendInfo(CAPBusinessBOUtil.toJSON(extendInfo));
        // Both dates use toTimestampOrNow, so a BO with no dates gets the current time for
        // creation and modification alike. A date string that cannot be parsed makes the
        // ParseException leave exportToPO, and no PO is returned.
        po.setCreateDate(CAPBusinessBOUtil.toTimestampOrNow(createDate));
        po.setCreateMember(CAPBusinessBOUtil.toLong(createMemberId));
        po.setModifyDate(CAPBusinessBOUtil.toTimestampOrNow(modifyDate));
        po.setModifyMember(CAPBusinessBOUtil.toLong(modifyMemberId));
        return po;
    }

    /**
     * 复制元素，dataInfo和extendInfo复制为新的Map
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies the fields shallowly, and the String fields can be shared because
        // they are immutable. The two maps are then replaced by one-level copies, so adding keys
        // to the clone's maps does not touch the original, but nested values inside them are still
        // shared.
        CAPBusinessElementBO bo = (CAPBusinessElementBO) super.clone();
        if (dataInfo != null) {
            bo.dataInfo = new HashMap<String, Object>(dataInfo);
        }
        if (extendInfo != null) {
            bo.extendInfo = new HashMap<String, Object>(extendInfo);
        }
        return bo;
    }

    @Override
    public String toString() {
        // The text is the class name followed by the exportToJSon map, so it lists every field,
        // including the contents of dataInfo and extendInfo.
        return "CAPBusinessElementBO" + exportToJSon();
    }
}
