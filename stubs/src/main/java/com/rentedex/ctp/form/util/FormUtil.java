/* Stand-in for the platform's older form engine helper: only the members this module calls. */
package com.rentedex.ctp.form.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.EvaluationException;
import org.springframework.expression.ParseException;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.bean.FormDataMasterBean;
import com.rentedex.ctp.form.bean.FormDataSubBean;
import com.rentedex.ctp.form.bean.FormFormulaBean;

public class FormUtil {

    private static final SpelExpressionParser PARSER = new SpelExpressionParser();

    /** Splits the items into groups of at most size items, in order. */
    public static <T> Collection<Collection<T>> splitCollection(Collection<T> items, int size) {
        List<Collection<T>> groups = new ArrayList<Collection<T>>();
        if (items == null || items.isEmpty()) {
            return groups;
        }
        int n = Math.max(1, size);
        List<T> current = new ArrayList<T>(n);
        for (T item : items) {
            current.add(item);
            if (current.size() == n) {
                groups.add(current);
                current = new ArrayList<T>(n);
            }
        }
        if (!current.isEmpty()) {
            groups.add(current);
        }
        return groups;
    }

    /**
     * Whether the master record meets the condition formula: the formula compares field names with values
     * ("field0001 = 'a' && field0002 > 10"; "=" compares, "&&", "||" and "!" join). An empty formula is always met.
     */
    public static boolean isMatchFormCondition(FormFormulaBean formula, FormDataMasterBean master) throws BusinessException {
        String text = formula == null ? null : formula.getFormulaText();
        if (text == null || text.trim().isEmpty()) {
            return true;
        }
        String expr = text.replaceAll("(?<![=!<>])=(?!=)", "==");
        StandardEvaluationContext ctx = new StandardEvaluationContext(master == null ? new java.util.HashMap<String, Object>() : master.getAllDataMap());
        ctx.addPropertyAccessor(new MapAccessor());
        try {
            Boolean result = PARSER.parseExpression(expr).getValue(ctx, Boolean.class);
            return Boolean.TRUE.equals(result);
        } catch (ParseException | EvaluationException e) {
            throw new BusinessException("条件公式无法计算：" + text, e);
        }
    }

    /** Drops the sub records of the table whose field values are all empty (keeping one record when asked). */
    public static void deleteNullDataOfSubdataBean(String tableName, FormDataMasterBean master, FormBean form, boolean keepOne) {
        List<FormDataSubBean> subs = master.getSubData(tableName);
        Iterator<FormDataSubBean> it = subs.iterator();
        while (it.hasNext()) {
            if (keepOne && subs.size() <= 1) {
                break;
            }
            if (isEmptyRow(it.next().getAllDataMap())) {
                it.remove();
            }
        }
    }

    private static boolean isEmptyRow(Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String k = e.getKey();
            if ("id".equalsIgnoreCase(k) || "formmain_id".equalsIgnoreCase(k) || "sort".equalsIgnoreCase(k)) {
                continue;
            }
            Object v = e.getValue();
            if (v != null && !"".equals(String.valueOf(v).trim())) {
                return false;
            }
        }
        return true;
    }
}
