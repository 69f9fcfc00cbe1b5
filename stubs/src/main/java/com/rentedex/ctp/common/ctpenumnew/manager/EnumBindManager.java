/* Stand-in for the platform's enum binding manager (which modules use an enum or enum item): only the members this
 * module calls. */
package com.rentedex.ctp.common.ctpenumnew.manager;

import java.util.List;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumBind;

public interface EnumBindManager {

    /** The bindings of the enum (or enum item) of that id. */
    List<CtpEnumBind> selectAllEnumBinds(Long enumId) throws BusinessException;

    void saveAllEnumBinds(List<CtpEnumBind> binds) throws BusinessException;

    void deleteEnumBinds(List<CtpEnumBind> binds) throws BusinessException;
}
