/* Stand-in for the platform's paging holder: only the members this module calls. */
package com.rentedex.ctp.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One page of a query: the page asked for (from 1), the page size, the total row count and the rows of the page.
 * A size below 1 asks for every row without paging.
 */
public class FlipInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int DEFAULT_SIZE = 20;

    private int page = 1;
    private int size = DEFAULT_SIZE;
    private int total;
    private boolean needTotal = true;
    private String sortField;
    private String sortOrder;
    @SuppressWarnings("rawtypes")
    private List data = new ArrayList();

    public FlipInfo() {
    }

    /** A page number below 1 asks for every row (no paging). */
    public FlipInfo(int page) {
        if (page < 1) {
            this.page = 1;
            this.size = -1;
        } else {
            this.page = page;
        }
    }

    public FlipInfo(int page, int size) {
        this.page = page < 1 ? 1 : page;
        this.size = size;
    }

    /** From request-style parameters: page, size, sortField, sortOrder (values as text or numbers). */
    public FlipInfo(Map<String, ?> params) {
        if (params != null) {
            Object p = params.get("page");
            Object s = params.get("size");
            if (p != null && !String.valueOf(p).trim().isEmpty()) {
                this.page = Math.max(1, Integer.parseInt(String.valueOf(p).trim()));
            }
            if (s != null && !String.valueOf(s).trim().isEmpty()) {
                this.size = Integer.parseInt(String.valueOf(s).trim());
            }
            Object f = params.get("sortField");
            Object o = params.get("sortOrder");
            this.sortField = f == null ? null : String.valueOf(f);
            this.sortOrder = o == null ? null : String.valueOf(o);
        }
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page < 1 ? 1 : page;
    }

    public void setPage(Integer page) {
        setPage(page == null ? 1 : page.intValue());
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setSize(Integer size) {
        setSize(size == null ? DEFAULT_SIZE : size.intValue());
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public boolean isNeedTotal() {
        return needTotal;
    }

    public void setNeedTotal(boolean needTotal) {
        this.needTotal = needTotal;
    }

    public String getSortField() {
        return sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    /** Whether the rows are cut into pages (a size of at least 1). */
    public boolean isPaged() {
        return size > 0 && size < Integer.MAX_VALUE;
    }

    /** The index of the first row of the page (0 when not paged). */
    public int getStartAt() {
        return isPaged() ? (page - 1) * size : 0;
    }

    /** The number of pages the total makes (1 when not paged). */
    public int getPages() {
        if (!isPaged()) {
            return 1;
        }
        return total <= 0 ? 0 : (total + size - 1) / size;
    }

    @SuppressWarnings("rawtypes")
    public List getData() {
        return data;
    }

    @SuppressWarnings("rawtypes")
    public void setData(List data) {
        this.data = data == null ? new ArrayList() : data;
    }

    /** The number of rows on this page. */
    public int getDataCount() {
        return data == null ? 0 : data.size();
    }
}
