/*
 * Carries the parts of a built SQL condition: positional parameter values, the where text, the
 * order-by text and a combined clause, plus the set of sub tables the condition reads.
 */
package com.rentedex.cap4.form.bean;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FormQueryWhereClause {

    /**
     * Starts empty, so a clause with no parameters gives an empty list rather than null.
     */
    private List<Object> queryParams = new ArrayList<Object>();
    private String allSqlClause;
    private String orderByClause;
    private String whereClause;

    public List<Object> getQueryParams() {
        return queryParams;
    }

    public void setQueryParams(List<Object> queryParams) {
        this.queryParams = queryParams;
    }

    public String getAllSqlClause() {
        return allSqlClause;
    }

    public void setAllSqlClause(String allSqlClause) {
        this.allSqlClause = allSqlClause;
    }

    public String getOrderByClause() {
        return orderByClause;
    }

    public void setOrderByClause(String orderByClause) {
        this.orderByClause = orderByClause;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    /**
     * Insertion-ordered and free of duplicates: adding a table twice keeps one entry at its first
     * position, so reading the set gives tables in first-seen order.
     */
    private final Set<String> formsons = new LinkedHashSet<String>();

    /** Records a sub table (formson_*) the clause reads, so the query joins it. */
    public void putFormson(String tableName) {
        // Null names are dropped without error.
        if (tableName != null) {
            formsons.add(tableName);
        }
    }

    /**
     * Returns the live set, so a caller that adds to it changes this clause.
     */
    public Set<String> getFormsons() {
        return formsons;
    }
}
