/* Stand-in for the data-service engine's logging interface: only the members this module calls. */
package com.rentedex.datamagic.engine.log;

/** Where the engine writes its log. */
public interface LogRecordService {

    void register(Class<?> aClass);

    void info(Object message);

    void error(String message);

    void error(Exception exception);
}
