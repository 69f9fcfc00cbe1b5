/*
 * Builds a static registry of every ExpressionFunctionElement bean in the application context,
 * keyed by getId, and answers lookups by id.
 */
package com.rentedex.cap4.form.modules.engin.formula.base.function;

import com.rentedex.ctp.common.AppContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FunctionUtil {
    
    static Map<String, ExpressionFunctionElement> functionMap = new HashMap<String, ExpressionFunctionElement>();
    static Map<String, ExpressionFunctionElement> functionMap4canUse = new HashMap<String, ExpressionFunctionElement>();
    static List<ExpressionFunctionElement> functionList = new ArrayList<ExpressionFunctionElement>();
    
    static {
        // Runs once, when the class is first used, so the context must already hold these beans; a
        // later bean with a duplicate id replaces the earlier one in the maps, but both stay in
        // the list.
        Map<String, ExpressionFunctionElement> map = AppContext.getBeansOfType(ExpressionFunctionElement.class);
        for (Map.Entry<String, ExpressionFunctionElement> et : map.entrySet()) {
            ExpressionFunctionElement value = et.getValue();
            functionList.add(value);
            functionMap.put(value.getId(), value);
            if (value.canUse()) {
                functionMap4canUse.put(value.getId(), value);
            }
        }
    }
    
    public static ExpressionFunctionElement getFunction(String id) {
        return functionMap.get(id);
    }
}
