/* Stand-in for the platform's portal MTableTemplete: only the members this module calls. */
package com.rentedex.ctp.portal.section.templete.mobile;

import java.util.ArrayList;
import java.util.List;

import com.rentedex.ctp.portal.section.templete.BaseSectionTemplete;

public class MTableTemplete extends BaseSectionTemplete {

    /** The name of the page script that draws the section. */
    private String resolveFunction = "mTableTemplete";
    private Integer resultSize;
    private Integer dataNum;
    private List<List<String>> result;
    private String moreLink;
    private String moreLinkParam;
    private List<String> resultListParam;

    public String getResolveFunction() {
        return resolveFunction;
    }

    public void setResolveFunction(String resolveFunction) {
        this.resolveFunction = resolveFunction;
    }

    public Integer getResultSize() {
        return resultSize;
    }

    public void setResultSize(Integer resultSize) {
        this.resultSize = resultSize;
    }

    public Integer getDataNum() {
        return dataNum;
    }

    public void setDataNum(Integer dataNum) {
        this.dataNum = dataNum;
    }

    public List<List<String>> getResult() {
        return result;
    }

    public void setResult(List<List<String>> result) {
        this.result = result;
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

    private final List<TableHead> tableHeads = new ArrayList<TableHead>();

    public TableHead addTableHead() {
        TableHead h = new TableHead();
        tableHeads.add(h);
        return h;
    }

    public List<TableHead> getTableHeads() {
        return tableHeads;
    }

    public static class TableHead {
        private String title;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

    }
}
