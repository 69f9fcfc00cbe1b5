/* Stand-in for the platform's portal MInfoCardStyleTemplete: only the members this module calls. */
package com.rentedex.ctp.portal.section.templete.mobile;

import java.util.ArrayList;
import java.util.List;

import com.rentedex.ctp.portal.section.templete.BaseSectionTemplete;

public class MInfoCardStyleTemplete extends BaseSectionTemplete {

    /** The name of the page script that draws the section. */
    private String resolveFunction = "mInfoCardStyleTemplete";
    private Integer dataNum;
    private List<List<String>> dataList;
    private String moreLink;
    private String moreLinkParam;
    private List<String> resultListParam;

    public String getResolveFunction() {
        return resolveFunction;
    }

    public void setResolveFunction(String resolveFunction) {
        this.resolveFunction = resolveFunction;
    }

    public Integer getDataNum() {
        return dataNum;
    }

    public void setDataNum(Integer dataNum) {
        this.dataNum = dataNum;
    }

    public List<List<String>> getDataList() {
        return dataList;
    }

    public void setDataList(List<List<String>> dataList) {
        this.dataList = dataList;
    }

    public String getMoreLink() {
        return moreLink;
    }

    public void setMoreLink(String moreLink) {
        this.moreLink = moreLink;
    }

    public String getMoreLinkParam() {
        return moreLinkParam;
    }

    public void setMoreLinkParam(String moreLinkParam) {
        this.moreLinkParam = moreLinkParam;
    }

    public List<String> getResultListParam() {
        return resultListParam;
    }

    public void setResultListParam(List<String> resultListParam) {
        this.resultListParam = resultListParam;
    }

    private final List<UnWorkflowList> unWorkflowLists = new ArrayList<UnWorkflowList>();

    /** Adds a row (one record) to the section. */
    public UnWorkflowList addUnWorkflowList(String id) {
        UnWorkflowList row = new UnWorkflowList();
        row.setId(id);
        unWorkflowLists.add(row);
        return row;
    }

    public List<UnWorkflowList> getUnWorkflowLists() {
        return unWorkflowLists;
    }

    public static class UnWorkflowList {
        private String id;
        private String imgUrl;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        private final List<FieldList> fieldLists = new ArrayList<FieldList>();

        public FieldList addFieldList() {
            FieldList f = new FieldList();
            fieldLists.add(f);
            return f;
        }

        public List<FieldList> getFieldLists() {
            return fieldLists;
        }

    }
    public static class FieldList {
        private String displayName;
        private String displayNameValue;
        private String displayNameValueUrlForImage;

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayNameValue() {
            return displayNameValue;
        }

        public void setDisplayNameValue(String displayNameValue) {
            this.displayNameValue = displayNameValue;
        }

        public String getDisplayNameValueUrlForImage() {
            return displayNameValueUrlForImage;
        }

        public void setDisplayNameValueUrlForImage(String displayNameValueUrlForImage) {
            this.displayNameValueUrlForImage = displayNameValueUrlForImage;
        }

    }
}
