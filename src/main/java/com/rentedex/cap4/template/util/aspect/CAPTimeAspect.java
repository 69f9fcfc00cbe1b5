/*
 * Wraps every method of the template service classes whose names end in Service, and every method
 * of CAPRuntimeCalcManagerImpl, measuring wall-clock time around the call. It logs at info level
 * only when a call runs longer than one second. Results are returned unchanged. An exception from
 * the target propagates out of proceed before the timing is taken, so failed calls are not logged.
 */
package com.rentedex.cap4.template.util.aspect;

import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.log.CtpLogFactory;

import org.apache.commons.logging.Log;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;

@Aspect
public class CAPTimeAspect {

    private static final Log LOGGER = CtpLogFactory.getLog(CAPTimeAspect.class);

    private static final String SERVICE_AROUND_POINT = "execution (* com.rentedex.cap4.template.service.*Service.*(..))";
    private static final String CALC_MANAGER_AROUND_POINT = "execution (* com.rentedex.cap4.template.manager.impl.CAPRuntimeCalcManagerImpl.*(..))";

    /**
     * Threshold in milliseconds, compared with a strict greater-than, so a call taking exactly
     * 1000 ms is not logged.
     */
    private static final int EXEC_LOG_TIME = 1000;


    @Around(SERVICE_AROUND_POINT)
    public Object serviceTimeAround(ProceedingJoinPoint pjp) throws Throwable {
        long startTime = System.currentTimeMillis();
        // Passes the intercepted arguments through unchanged.
        Object obj = pjp.proceed(pjp.getArgs());
        long diffTime = System.currentTimeMillis() - startTime;
        if (diffTime > EXEC_LOG_TIME) {
            MethodSignature signature = (MethodSignature) pjp.getSignature();
            String methodName = signature.getDeclaringTypeName() + "." + signature.getName();
            LOGGER.info(methodName + " : " + diffTime + " MS");
        }
        return obj;
    }


    @Around(CALC_MANAGER_AROUND_POINT)
    public Object calcManagerTimeAround(ProceedingJoinPoint pjp) throws Throwable {
        long startTime = System.currentTimeMillis();
        Object[] args = pjp.getArgs();

        Object obj = pjp.proceed(args);

        long diffTime = System.currentTimeMillis() - startTime;
        if (diffTime > EXEC_LOG_TIME) {
            MethodSignature signature = (MethodSignature) pjp.getSignature();
            String methodName = signature.getDeclaringTypeName() + "." + signature.getName();
            String logStr = "";
            if (args != null) {
                // When the second argument is a form master bean, its id is added to the log line,
                // e.g. "formMasterId 42".
                if (args.length > 1 && args[1] instanceof FormDataMasterBean) {
                    logStr += "formMasterId " + ((FormDataMasterBean) args[1]).getId();
                }
            }
            // Prefixes the current user id; when no form bean is found, logStr stays empty and
            // leaves a double space in the message.
            LOGGER.info(AppContext.currentUserId() + " " + logStr + " " + methodName + " : " + diffTime + " MS");
        }
        return obj;
    }
}
