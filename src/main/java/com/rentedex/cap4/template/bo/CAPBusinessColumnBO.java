/*
 * Holds one template column as strings for the designer and template packages. It converts to and
 * from the mall map (through the base class, adding columnType), a JSON-style map, and the
 * CAPBusinessColumn PO, and it can be copied with clone. Ids, numbers and dates stay as text here
 * and are parsed only when exportToPO runs, through CAPBusinessBOUtil. The element list travels
 * only through the JSON map and clone; the PO conversions neither read nor write it.
 */
package com.rentedex.cap4.template.bo;

import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.po.CAPBusinessColumn;
import com.rentedex.cap4.template.util.CAPParamUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.text.ParseException;

/**
 * 模板栏目BO
 */
public class CAPBusinessColumnBO extends AbstractMallBO implements Cloneable {

    /**
     * The id is kept as text. exportToPO parses it with Long.valueOf, so a non-numeric id fails
     * there rather than here.
     */
    private String id;

    // 所属模板
    private String templateId;

    private String name;

    // CAPBusinessEnum.ColumnType
    private String columnType;

    /**
     * A numeric state code kept as text, which exportToPO parses to an Integer.
     */
    private String state;

    /**
     * Backs the abstract mall id, so importFromMallMap and clear change it as well as
     * importFromJSon and importFromPO.
     */
    private String goodId;

    private String goodName;

    // 创建时间 yyyy-MM-dd HH:mm:ss
    private String createDate;

    // 创建人
    private String createMemberId;

    // 修改时间
    private String modifyDate;

    // 修改人
    private String modifyMemberId;

    // 元素
    private List<CAPBusinessElementBO> capBusinessElementBOs;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColumnType() {
        return columnType;
    }

    public void setColumnType(String columnType) {
        this.columnType = columnType;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getGoodId() {
        return goodId;
    }

    public void setGoodId(String goodId) {
        this.goodId = goodId;
    }

    public String getGoodName() {
        return goodName;
    }

    public void setGoodName(String goodName) {
        this.goodName = goodName;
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

    public List<CAPBusinessElementBO> getCapBusinessElementBOs() {
        return capBusinessElementBOs;
    }

    /**
     * Stores the caller's list itself, so later edits to that list show up here.
     */
    public void setCapBusinessElementBOs(List<CAPBusinessElementBO> capBusinessElementBOs) {
        this.capBusinessElementBOs = capBusinessElementBOs;
    }


    @Override
    protected String getMallType() {
        // Marks this BO as a column in exported mall maps.
        return CAPBusinessEnum.DownloadZipType.COLUMN.getAlias();
    }

    @Override
    public void clear() {
        // The base class resets mall info, id and name. columnType is also reset because it is the
        // one extra field a mall import sets.
        super.clear();
        this.columnType = null;
    }

    @Override
    public void importFromMallMap(Map<String, Object> map) {
        super.importFromMallMap(map);
        // columnType changes only when the map has a non-null value for it, so a map without it
        // keeps the old type.
        if (map != null && map.get("columnType") != null) {
            this.columnType = CAPParamUtil.getString(map, "columnType");
        }
    }

    @Override
    public Map<String, Object> exportToMallMap(int type) {
        Map<String, Object> map = super.exportToMallMap(type);
        // Added to both list and detail exports, overwriting any columnType copied from mallInfo
        // in detail mode.
        map.put("columnType", columnType);
        return map;
    }

    /**
     * 导出（模板包、编辑缓存）；元素只在已带上时导出（编辑缓存的栏目）
     */
    public Map<String, Object> exportToJSon() {
        // The keys are the field names, and importFromJSon reads the same keys, so the two
        // round-trip every field. The id key here is goodId, not the goodsId used in mall maps.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("templateId", templateId);
        map.put("name", name);
        map.put("columnType", columnType);
        map.put("state", state);
        map.put("goodId", goodId);
        map.put("goodName", goodName);
        map.put("createDate", createDate);
        map.put("createMemberId", createMemberId);
        map.put("modifyDate", modifyDate);
        map.put("modifyMemberId", modifyMemberId);
        // A null element list omits the elements key, so on the way back importFromJSon leaves the
        // receiving list as it was.
        if (capBusinessElementBOs != null) {
            List<Map<String, Object>> elements = new ArrayList<Map<String, Object>>(capBusinessElementBOs.size());
            for (CAPBusinessElementBO elementBO : capBusinessElementBOs) {
                elements.add(elementBO.exportToJSon());
            }
            map.put("elements", elements);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public void importFromJSon(Map<String, Object> map) {
        if (map == null) {
            return;
        }
        // Every scalar field is overwritten, and set to null when its key is missing. Only the
        // element list is left alone when elements is absent or not a list.
        this.id = CAPParamUtil.getString(map, "id");
        this.templateId = CAPParamUtil.getString(map, "templateId");
        this.name = CAPParamUtil.getString(map, "name");
        this.columnType = CAPParamUtil.getString(map, "columnType");
        this.state = CAPParamUtil.getString(map, "state");
        this.goodId = CAPParamUtil.getString(map, "goodId");
        this.goodName = CAPParamUtil.getString(map, "goodName");
        this.createDate = CAPParamUtil.getString(map, "createDate");
        this.createMemberId = CAPParamUtil.getString(map, "createMemberId");
        this.modifyDate = CAPParamUtil.getString(map, "modifyDate");
        this.modifyMemberId = CAPParamUtil.getString(map, "modifyMemberId");
        if (map.get("elements") instanceof List) {
            this.capBusinessElementBOs = new ArrayList<CAPBusinessElementBO>();
            // Each entry is cast to Map without a check, so an entry of another type throws
            // ClassCastException.
            for (Object element : (List<Object>) map.get("elements")) {
                CAPBusinessElementBO elementBO = new CAPBusinessElementBO();
                elementBO.importFromJSon((Map<String, Object>) element);
                this.capBusinessElementBOs.add(elementBO);
            }
        }
    }

    /**
     * 给设计器的栏目信息
     */
    public Map<String, Object> exportToMapForDesign() {
        // Returns the same map as exportToJSon, so elements are included whenever the list is set.
        return exportToJSon();
    }

    /**
     * Leaves the element list and mall info untouched. A null PO changes nothing.
     */
    public void importFromPO(CAPBusinessColumn po) {
        if (po == null) {
            return;
        }
        this.id = CAPBusinessBOUtil.toStr(po.getId());
        this.templateId = CAPBusinessBOUtil.toStr(po.getTemplateId());
        this.name = po.getName();
        this.columnType = CAPBusinessBOUtil.toStr(po.getColumnType());
        this.state = CAPBusinessBOUtil.toStr(po.getState());
        this.goodId = CAPBusinessBOUtil.toStr(po.getGoodId());
        this.goodName = po.getGoodName();
        // Dates become yyyy-MM-dd HH:mm:ss text, the pattern exportToPO tries first when parsing
        // them back.
        this.createDate = CAPBusinessBOUtil.formatDate(po.getCreateDate());
        this.createMemberId = CAPBusinessBOUtil.toStr(po.getCreateMember());
        this.modifyDate = CAPBusinessBOUtil.formatDate(po.getModifyDate());
        this.modifyMemberId = CAPBusinessBOUtil.toStr(po.getModifyMember());
    }

    /**
     * 转为PO，日期为空时取当前时间，Id为空时生成新Id
     */
    public CAPBusinessColumn exportToPO() throws ParseException {
        CAPBusinessColumn po = new CAPBusinessColumn();
        // The parsed id is set before setIdIfNew runs, because that call decides from this value
        // whether the id is new.
        po.setId(CAPBusinessBOUtil.toLong(id));
        po.setIdIfNew();
        po.setTemplateId(CAPBusinessBOUtil.toLong(templateId));
        po.setName(name);
        po.setColumnType(CAPBusinessBOUtil.toInteger(columnType));
        po.setState(CAPBusinessBOUtil.toInteger(state));
        po.setGoodId(CAPBusinessBOUtil.toLong(goodId));
        po.setGoodName(goodName);
        // A date that matches neither pattern throws ParseException out of this method. Blank
        // dates are filled with the time of each separate call, so createDate and modifyDate can
        // differ by a few milliseconds.
        po.setCreateDate(CAPBusinessBOUtil.toTimestampOrNow(createDate));
        po.setCreateMember(CAPBusinessBOUtil.toLong(createMemberId));
        po.setModifyDate(CAPBusinessBOUtil.toTimestampOrNow(modifyDate));
        po.setModifyMember(CAPBusinessBOUtil.toLong(modifyMemberId));
        return po;
    }

    /**
     * 复制栏目（商城信息、元素列表复制为新的集合，元素本身不复制）
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly. The Strings can be shared because they are
        // immutable, but the map and list are replaced below so that edits to the copy do not
        // reach the original.
        CAPBusinessColumnBO bo = (CAPBusinessColumnBO) super.clone();
        bo.mallInfo = new HashMap<String, Object>(mallInfo);
        if (capBusinessElementBOs != null) {
            bo.capBusinessElementBOs = new ArrayList<CAPBusinessElementBO>(capBusinessElementBOs);
        }
        return bo;
    }

    @Override
    public String toString() {
        // Prints the JSON-style map, including elements when the list is set.
        return "CAPBusinessColumnBO" + exportToJSon();
    }

    /**
     * 按创建时间升序（yyyy-MM-dd HH:mm:ss可直接按字符串比较），空的排在最后
     */
    public static class SortCreateDateComparator implements Comparator<CAPBusinessColumnBO>, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(CAPBusinessColumnBO o1, CAPBusinessColumnBO o2) {
            // String order matches time order only for the fixed-width pattern. A value in another
            // form, such as the epoch milliseconds that toTimestamp accepts, would be sorted by
            // its characters.
            String date1 = o1.getCreateDate();
            String date2 = o2.getCreateDate();
            if (date1 == null) {
                // Null dates sort last: with dates A, null and B, where A sorts before B, the
                // order becomes A, B, null.
                return date2 == null ? 0 : 1;
            }
            if (date2 == null) {
                return -1;
            }
            return date1.compareTo(date2);
        }
    }
}
