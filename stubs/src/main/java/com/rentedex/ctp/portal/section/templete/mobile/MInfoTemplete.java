/* Stand-in for the platform's portal MInfoTemplete: only the members this module calls. */
package com.rentedex.ctp.portal.section.templete.mobile;

import java.util.ArrayList;
import java.util.List;

import com.rentedex.ctp.portal.section.templete.BaseSectionTemplete;

public class MInfoTemplete extends BaseSectionTemplete {

    /** The name of the page script that draws the section. */
    private String resolveFunction = "mInfoTemplete";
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

    private String subject;
    private final List<Field> fields = new ArrayList<Field>();
    private final List<Field> imgFields = new ArrayList<Field>();

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public Field addField() {
        Field f = new Field();
        fields.add(f);
        return f;
    }

    public Field addImgField() {
        Field f = new Field();
        imgFields.add(f);
        return f;
    }

    public List<Field> getFields() {
        return fields;
    }

    public List<Field> getImgFields() {
        return imgFields;
    }

    public static class Field {
        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

    }
}
