/*
 * Gathers template download parameters from a parameter map into typed fields. The map constructor
 * reads each key through CAPParamUtil, fills defaults for templateType, downloadType and fileId
 * when the lookup yields null, and keeps the whole map as extraMap for keys that have no field of
 * their own. The no-argument constructor leaves every field null, so callers using it set values
 * through the setters. newDataId is never read from the map and is set only through its setter.
 */
package com.rentedex.cap4.template.vo;

import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.util.CAPParamUtil;

import java.util.Map;

/**
 * <p>Title       :CAP下载模板参数VO</p>
 * <p>Description : </p>
 */

public class CAPDownloadParamsVO {
    /**
     * 模板导出需要的字段区
     */
    private Long goodId;
    private Long dataId;
    private Long eggId;
    private Integer templateType;
    private Integer clientType;
    private Long templateId;
    private Long newDataId;
    private Integer downloadType;
    private Long columnId;
    private Integer downloadZipType;
    private Long fileId;

    private Map<String, Object> extraMap;

    public CAPDownloadParamsVO() {

    }

    public CAPDownloadParamsVO(Map<String, Object> params) {
        this.templateType = CAPParamUtil.getInteger(params, "templateType");
        // A null templateType becomes the TP_BIZ_INDEX type, so code reading an object built here
        // always gets a template type.
        if (this.templateType == null) {
            this.templateType = CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType();
        }
        this.eggId = CAPParamUtil.getLong(params, "eggId");
        this.clientType = CAPParamUtil.getInteger(params, "clientType");
        this.downloadType = CAPParamUtil.getInteger(params, "downloadType");
        // downloadType defaults to 2 when the map gives none, so it is never null after this
        // constructor.
        if (this.downloadType == null) {
            this.downloadType = 2;
        }
        this.dataId = CAPParamUtil.getLong(params, "dataId");
        this.downloadZipType = CAPParamUtil.getInteger(params, "downloadZipType");
        this.templateId = CAPParamUtil.getLong(params, "templateId");
        this.goodId = CAPParamUtil.getLong(params, "goodId");
        this.columnId = CAPParamUtil.getLong(params, "columnId");
        this.fileId = CAPParamUtil.getLong(params, "fileId");
        // fileId defaults to 0 rather than null, so unboxing getFileId() on an object built here
        // cannot throw a NullPointerException.
        if (this.fileId == null) {
            this.fileId = 0L;
        }

        // The caller's map object itself is kept, so later changes made through the caller's
        // reference also show up in extraMap and in toString.
        this.extraMap = params;
    }

    public Long getGoodId() {
        return goodId;
    }

    public void setGoodId(Long goodId) {
        this.goodId = goodId;
    }

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public Long getEggId() {
        return eggId;
    }

    public void setEggId(Long eggId) {
        this.eggId = eggId;
    }

    public Integer getTemplateType() {
        return templateType;
    }

    public void setTemplateType(Integer templateType) {
        this.templateType = templateType;
    }

    public Integer getClientType() {
        return clientType;
    }

    public void setClientType(Integer clientType) {
        this.clientType = clientType;
    }

    public Long getNewDataId() {
        return newDataId;
    }

    public void setNewDataId(Long newDataId) {
        this.newDataId = newDataId;
    }

    public Integer getDownloadType() {
        return downloadType;
    }

    public void setDownloadType(Integer downloadType) {
        this.downloadType = downloadType;
    }

    public Long getColumnId() {
        return columnId;
    }

    public void setColumnId(Long columnId) {
        this.columnId = columnId;
    }

    public Integer getDownloadZipType() {
        return downloadZipType;
    }

    public void setDownloadZipType(Integer downloadZipType) {
        this.downloadZipType = downloadZipType;
    }

    public Map<String, Object> getExtraMap() {
        return extraMap;
    }

    public void setExtraMap(Map<String, Object> extraMap) {
        this.extraMap = extraMap;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    @Override
    public String toString() {
        // Only extraMap is printed, so values set through setters, such as newDataId, and the
        // defaults filled in by the constructor do not appear unless the map itself holds them.
        return "CAPDownloadParamsVO{" +
                extraMap +
                '}';
    }
}
