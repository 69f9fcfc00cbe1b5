/* Stand-in for the data-service engine's compiler service: only the members this module calls. */
package com.rentedex.datamagic.engine.service;

import java.util.Collection;

import com.rentedex.datamagic.engine.domain.DataMagicSourceCode;
import com.rentedex.datamagic.engine.domain.base.CompilerException;

/** Compiles generated sources into class files. */
public interface CompilerService {

    /** Compiles the sources together; throws when any of them does not compile. */
    void compiler(Collection<DataMagicSourceCode> sources) throws CompilerException;
}
