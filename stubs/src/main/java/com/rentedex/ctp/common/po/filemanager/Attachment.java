/* Stand-in for the platform's attachment (a file tied to a record, table ctp_attachment): only the members this module calls. */
package com.rentedex.ctp.common.po.filemanager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.rentedex.ctp.common.po.BasePO;

public class Attachment extends BasePO implements Cloneable {

    private static final long serialVersionUID = 1L;

    private Long reference;

    private Long subReference;

    private Integer category;

    private Integer type;

    private String filename;

    private Long fileUrl;

    private String mimeType;

    private Date createdate;

    private Long size;

    private String description;

    private Long genesisId;

    private Integer sort;

    private String officeTransformEnable;

    private String v;

    public Long getReference() {
        return reference;
    }

    public void setReference(Long reference) {
        this.reference = reference;
    }

    public Long getSubReference() {
        return subReference;
    }

    public void setSubReference(Long subReference) {
        this.subReference = subReference;
    }

    public Integer getCategory() {
        return category;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Long getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(Long fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Date getCreatedate() {
        return createdate;
    }

    public void setCreatedate(Date createdate) {
        this.createdate = createdate;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getGenesisId() {
        return genesisId;
    }

    public void setGenesisId(Long genesisId) {
        this.genesisId = genesisId;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public String getOfficeTransformEnable() {
        return officeTransformEnable;
    }

    public void setOfficeTransformEnable(String officeTransformEnable) {
        this.officeTransformEnable = officeTransformEnable;
    }

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }

    public Attachment() {
    }

    /** An attachment of the values of an attachment map (keys as the field names; dates "yyyy-MM-dd HH:mm:ss"). */
    public Attachment(Map<String, String> values) {
        if (values == null) {
            return;
        }
        id = toLong(values.get("id"));
        reference = toLong(values.get("reference"));
        subReference = toLong(values.get("subReference"));
        category = toInteger(values.get("category"));
        type = toInteger(values.get("type"));
        filename = blankToNull(values.get("filename"));
        fileUrl = toLong(values.get("fileUrl"));
        mimeType = blankToNull(values.get("mimeType"));
        size = toLong(values.get("size"));
        description = blankToNull(values.get("description"));
        genesisId = toLong(values.get("genesisId"));
        sort = toInteger(values.get("sort"));
        officeTransformEnable = blankToNull(values.get("officeTransformEnable"));
        v = blankToNull(values.get("v"));
        String date = blankToNull(values.get("createdate"));
        if (date != null) {
            try {
                createdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Not a date: " + date, e);
            }
        }
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() || "null".equals(s.trim()) ? null : s.trim();
    }

    private static Long toLong(String s) {
        String t = blankToNull(s);
        return t == null ? null : Long.valueOf(t);
    }

    private static Integer toInteger(String s) {
        String t = blankToNull(s);
        return t == null ? null : Integer.valueOf(t);
    }

    /** Attributes carried along with the object, not stored. */
    private transient Map<String, Object> extraAttrs = new HashMap<String, Object>();

    public Object getExtraAttr(String key) {
        return extraAttrs == null ? null : extraAttrs.get(key);
    }

    public void putExtraAttr(String key, Object value) {
        if (extraAttrs == null) {
            extraAttrs = new HashMap<String, Object>();
        }
        extraAttrs.put(key, value);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Attachment copy = (Attachment) super.clone();
        copy.extraAttrs = extraAttrs == null ? new HashMap<String, Object>() : new HashMap<String, Object>(extraAttrs);
        return copy;
    }
}
