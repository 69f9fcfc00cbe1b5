/* Stand-in for the platform's constant-formula manager: only the members this module calls. */
package com.rentedex.ctp.common.formula.manager;

import java.util.Map;

import com.rentedex.ctp.common.exceptions.BusinessException;

public interface FormulaManager {

    /** For each id of the comma-separated list, whether that formula exists. */
    Map<Long, Boolean> hasFormulaByIds(String ids) throws BusinessException;

    /** Stores the formulas of the JSON array (each an object of a formula's fields, its id kept). */
    void saveConstantBatch(String json) throws BusinessException;
}
