/*
 * Adapts the engine's logging interface to the platform log, using a logger that register can
 * switch to one named after the calling class.
 */
package com.rentedex.cap4.magic.manager.impl;

import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.datamagic.engine.log.LogRecordService;

import org.apache.commons.logging.Log;

public class LogRecordServiceImpl implements LogRecordService {
    private Log logger = CtpLogFactory.getLog(LogRecordServiceImpl.class);
    private Class<?> clazz = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void register(Class<?> aClass) {
        // A null class clears clazz but keeps the current logger.
        this.clazz = aClass;
        if (aClass != null) logger = CtpLogFactory.getLog(aClass);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void info(Object mes) {
        // Strings are logged as they are, other objects are turned into JSON first, and null
        // messages are dropped.
        if (mes != null && mes instanceof String) {
            logger.info(mes);
        } else if (mes != null) {
            logger.info(JSONUtil.toJSONString(mes));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void error(String mes) {
        logger.error(mes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void error(Exception mes) {
        // The exception itself is passed as the log message object.
        logger.error(mes);
    }


}
