/*
 * Holds a business template with every id, number and date as text, and links it to the
 * mall-download base class, its column BOs and its authorisation BOs. The mall overrides extend
 * the base clear, import and export with templateType and client. exportToJSon and importFromJSon
 * serialise the flat fields for template packages and edit caches, and exportToMapForDesign adds a
 * designer alias on top of that map. importFromPO and exportToPO convert to and from
 * CAPBusinessTemplate through CAPBusinessBOUtil. SortComparator orders templates by sort number,
 * then by creation time.
 */
package com.rentedex.cap4.template.bo;

import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.po.CAPBusinessTemplate;
import com.rentedex.cap4.template.util.CAPParamUtil;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.rentedex.ctp.common.exceptions.BusinessException;
import java.text.ParseException;

/**
 * 业务模板BO：Id、数字和日期都是字符串
 */
public class CAPBusinessTemplateBO extends AbstractMallBO {

    private String id;

    // 模板名称
    private String name;

    // CAPBusinessEnum.TemplateType
    private String templateType;

    // CAPBusinessEnum.Platform
    private String client;

    // 业务Id
    private String eggId;

    /**
     * Like the other id fields, it is stored as text and turned into a Long by toLong only in
     * exportToPO.
     */
    private String pathId;

    private String frameType;

    /**
     * This class keeps its own goodId and goodName. They are serialised by exportToJSon and the PO
     * methods, not by the mall-map overrides below.
     */
    private String goodId;

    private String goodName;

    private String state;

    /**
     * Text form of the sort number. SortComparator parses it, and exportToPO converts it with
     * toInteger.
     */
    private String sort;

    // 创建时间 yyyy-MM-dd HH:mm:ss
    private String createDate;

    // 创建人
    private String createMemberId;

    // 修改时间
    private String modifyDate;

    // 修改人
    private String modifyMemberId;

    // 栏目
    private List<CAPBusinessColumnBO> capBusinessColumnBOs;

    // 授权
    private List<CAPBusinessOrgBO> capBusinessOrgBOs;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getEggId() {
        return eggId;
    }

    public void setEggId(String eggId) {
        this.eggId = eggId;
    }

    public String getPathId() {
        return pathId;
    }

    public void setPathId(String pathId) {
        this.pathId = pathId;
    }

    public String getFrameType() {
        return frameType;
    }

    public void setFrameType(String frameType) {
        this.frameType = frameType;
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

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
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
     * The column and authorisation lists are never written by exportToJSon, importFromJSon or the
     * PO methods, so they have to be set and saved separately.
     */
    public List<CAPBusinessColumnBO> getCapBusinessColumnBOs() {
        return capBusinessColumnBOs;
    }

    public void setCapBusinessColumnBOs(List<CAPBusinessColumnBO> capBusinessColumnBOs) {
        this.capBusinessColumnBOs = capBusinessColumnBOs;
    }

    public List<CAPBusinessOrgBO> getCapBusinessOrgBOs() {
        return capBusinessOrgBOs;
    }

    public void setCapBusinessOrgBOs(List<CAPBusinessOrgBO> capBusinessOrgBOs) {
        this.capBusinessOrgBOs = capBusinessOrgBOs;
    }


    @Override
    protected String getMallType() {
        // Tells the mall base class that this object is exported as a template package type.
        return CAPBusinessEnum.DownloadZipType.TEMPLATE.getAlias();
    }

    @Override
    public void clear() {
        // The base reset runs first, and then the two fields this subclass contributes to mall
        // data are cleared.
        super.clear();
        this.templateType = null;
        this.client = null;
    }

    @Override
    public void importFromMallMap(Map<String, Object> map) {
        // The base import runs before the null check here, so it receives the map even when it is
        // null.
        super.importFromMallMap(map);
        if (map == null) {
            return;
        }
        // Unlike importFromJSon, each key is applied only when present, so a mall map without it
        // keeps the current value.
        if (map.get("templateType") != null) {
            this.templateType = CAPParamUtil.getString(map, "templateType");
        }
        // When both keys are present, client is read after platform and wins. For example,
        // platform "1" with client "2" leaves client as "2".
        if (map.get("platform") != null) {
            this.client = CAPParamUtil.getString(map, "platform");
        }
        if (map.get("client") != null) {
            this.client = CAPParamUtil.getString(map, "client");
        }
    }

    @Override
    public Map<String, Object> exportToMallMap(int type) {
        // Starts from the base export for the given type and adds the two template-specific keys,
        // which are written even when null.
        Map<String, Object> map = super.exportToMallMap(type);
        map.put("templateType", templateType);
        map.put("client", client);
        return map;
    }

    /**
     * 导出（模板包、编辑缓存），不含栏目和授权
     */
    public Map<String, Object> exportToJSon() {
        // Only the scalar fields are written. The column and authorisation lists are not part of
        // this map.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("name", name);
        map.put("templateType", templateType);
        map.put("client", client);
        map.put("eggId", eggId);
        map.put("pathId", pathId);
        map.put("frameType", frameType);
        map.put("goodId", goodId);
        map.put("goodName", goodName);
        map.put("state", state);
        map.put("sort", sort);
        map.put("createDate", createDate);
        map.put("createMemberId", createMemberId);
        map.put("modifyDate", modifyDate);
        map.put("modifyMemberId", modifyMemberId);
        return map;
    }

    public void importFromJSon(Map<String, Object> map) {
        if (map == null) {
            return;
        }
        this.id = CAPParamUtil.getString(map, "id");
        this.name = CAPParamUtil.getString(map, "name");
        this.templateType = CAPParamUtil.getString(map, "templateType");
        this.client = CAPParamUtil.getString(map, "client");
        this.eggId = CAPParamUtil.getString(map, "eggId");
        this.pathId = CAPParamUtil.getString(map, "pathId");
        this.frameType = CAPParamUtil.getString(map, "frameType");
        this.goodId = CAPParamUtil.getString(map, "goodId");
        this.goodName = CAPParamUtil.getString(map, "goodName");
        this.state = CAPParamUtil.getString(map, "state");
        this.sort = CAPParamUtil.getString(map, "sort");
        this.createDate = CAPParamUtil.getString(map, "createDate");
        this.createMemberId = CAPParamUtil.getString(map, "createMemberId");
        this.modifyDate = CAPParamUtil.getString(map, "modifyDate");
        this.modifyMemberId = CAPParamUtil.getString(map, "modifyMemberId");
    }

    /**
     * 给设计器的模板信息
     */
    public Map<String, Object> exportToMapForDesign() {
        Map<String, Object> map = exportToJSon();
        // bizId repeats eggId under a second key for the designer. Both keys stay in the map.
        map.put("bizId", eggId);
        return map;
    }

    /**
     * A null PO leaves the BO unchanged. name and goodName are copied directly, and every other
     * field goes through toStr or formatDate.
     */
    public void importFromPO(CAPBusinessTemplate po) throws BusinessException {
        if (po == null) {
            return;
        }
        this.id = CAPBusinessBOUtil.toStr(po.getId());
        this.name = po.getName();
        this.templateType = CAPBusinessBOUtil.toStr(po.getTemplateType());
        this.client = CAPBusinessBOUtil.toStr(po.getClient());
        this.eggId = CAPBusinessBOUtil.toStr(po.getEggId());
        this.pathId = CAPBusinessBOUtil.toStr(po.getPathId());
        this.frameType = CAPBusinessBOUtil.toStr(po.getFrameType());
        this.goodId = CAPBusinessBOUtil.toStr(po.getGoodId());
        this.goodName = po.getGoodName();
        this.state = CAPBusinessBOUtil.toStr(po.getState());
        this.sort = CAPBusinessBOUtil.toStr(po.getSort());
        this.createDate = CAPBusinessBOUtil.formatDate(po.getCreateDate());
        this.createMemberId = CAPBusinessBOUtil.toStr(po.getCreateMember());
        this.modifyDate = CAPBusinessBOUtil.formatDate(po.getModifyDate());
        this.modifyMemberId = CAPBusinessBOUtil.toStr(po.getModifyMember());
    }

    /**
     * 转为PO，日期为空时取当前时间，Id为空时生成新Id
     */
    public CAPBusinessTemplate exportToPO() throws ParseException {
        CAPBusinessTemplate po = new CAPBusinessTemplate();
        po.setId(CAPBusinessBOUtil.toLong(id));
        // Must follow setId: an id parsed from the text is kept, and only a missing one causes a
        // new id to be generated.
        po.setIdIfNew();
        po.setName(name);
        po.setTemplateType(CAPBusinessBOUtil.toInteger(templateType));
        // client is stored in the PO as an Integer, so a non-numeric platform value cannot be
        // carried over unchanged.
        po.setClient(CAPBusinessBOUtil.toInteger(client));
        po.setEggId(CAPBusinessBOUtil.toLong(eggId));
        po.setPathId(CAPBusinessBOUtil.toLong(pathId));
        po.setFrameType(CAPBusinessBOUtil.toInteger(frameType));
        po.setGoodId(CAPBusinessBOUtil.toLong(goodId));
        po.setGoodName(goodName);
        po.setState(CAPBusinessBOUtil.toInteger(state));
        po.setSort(CAPBusinessBOUtil.toInteger(sort));
        // Both timestamps fall back to the current time when empty. A malformed date string throws
        // ParseException out of this method.
        po.setCreateDate(CAPBusinessBOUtil.toTimestampOrNow(createDate));
        po.setCreateMember(CAPBusinessBOUtil.toLong(createMemberId));
        po.setModifyDate(CAPBusinessBOUtil.toTimestampOrNow(modifyDate));
        po.setModifyMember(CAPBusinessBOUtil.toLong(modifyMemberId));
        return po;
    }

    @Override
    public String toString() {
        // Prints the exportToJSon map, so the lists of columns and authorisations never appear.
        return "CAPBusinessTemplateBO" + exportToJSon();
    }

    /**
     * 按排序号升序，排序号相同（或为空）时按创建时间
     */
    public static class SortComparator implements Comparator<CAPBusinessTemplateBO>, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(CAPBusinessTemplateBO o1, CAPBusinessTemplateBO o2) {
            // A missing or blank sort becomes Integer.MAX_VALUE, so such templates sort after
            // every numbered one. Surrounding spaces are trimmed, but any other non-numeric text
            // makes Integer.parseInt throw NumberFormatException out of compare.
            int sort1 = o1.getSort() == null || o1.getSort().trim().isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(o1.getSort().trim());
            int sort2 = o2.getSort() == null || o2.getSort().trim().isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(o2.getSort().trim());
            if (sort1 != sort2) {
                // Compares instead of subtracting, because a difference such as MAX_VALUE minus -1
                // would overflow and flip the sign.
                return sort1 < sort2 ? -1 : 1;
            }
            // A null date becomes "", so it sorts before any dated template with the same sort.
            // The plain string comparison follows time order only for fixed-width text such as
            // "2020-01-02 08:00:00" against "2020-01-10 08:00:00".
            String date1 = o1.getCreateDate() == null ? "" : o1.getCreateDate();
            String date2 = o2.getCreateDate() == null ? "" : o2.getCreateDate();
            return date1.compareTo(date2);
        }
    }
}
