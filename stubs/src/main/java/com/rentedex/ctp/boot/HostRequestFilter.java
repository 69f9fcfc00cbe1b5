/* Stand-in for the platform's request handling around every dynamic request (*.do, /rest/*): the thread context
 * is fresh, the member the settings name is signed in, and the request runs in one Hibernate session and
 * transaction (committed at the end, rolled back when the request fails). */
package com.rentedex.ctp.boot;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import com.rentedex.ctp.common.AppContext;

final class HostRequestFilter implements Filter {

    private static final Log LOG = LogFactory.getLog(HostRequestFilter.class);

    private static final ThreadLocal<TransactionStatus> CURRENT = new ThreadLocal<TransactionStatus>();

    private final ApplicationContext spring;
    private final HostLogin login;

    HostRequestFilter(ApplicationContext spring, HostLogin login) {
        this.spring = spring;
        this.login = login;
    }

    /** Marks the current request's transaction for roll-back (a dispatcher that turned an error into a response). */
    static void markRollback() {
        TransactionStatus status = CURRENT.get();
        if (status != null) {
            status.setRollbackOnly();
        }
    }

    @Override
    public void init(FilterConfig filterConfig) {
        // nothing to configure: the filter is made by the host with what it needs
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        if (request.getCharacterEncoding() == null) {
            request.setCharacterEncoding("UTF-8");
        }
        PlatformTransactionManager tm = spring.getBean("transactionManager", PlatformTransactionManager.class);
        AppContext.clearThreadContext();
        TransactionStatus status = tm.getTransaction(new DefaultTransactionDefinition());
        CURRENT.set(status);
        try {
            AppContext.setRawRequest(request);
            AppContext.setCurrentUser(login.signIn(request));
            chain.doFilter(request, response);
        } catch (IOException | ServletException | RuntimeException | Error e) {
            status.setRollbackOnly();
            LOG.error("Request " + request.getRequestURI() + " failed", e);
            if (!response.isCommitted()) {
                response.reset();
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e));
            }
        } finally {
            CURRENT.remove();
            try {
                if (status.isRollbackOnly()) {
                    tm.rollback(status);
                } else {
                    tm.commit(status);
                }
            } finally {
                AppContext.clearThreadContext();
            }
        }
    }

    @Override
    public void destroy() {
        // nothing held
    }

    /** Jersey's error mapping: a failed resource method rolls the request back and answers 500 with the message. */
    @Provider
    public static final class RestErrors implements ExceptionMapper<Throwable> {
        @Override
        public Response toResponse(Throwable e) {
            if (e instanceof WebApplicationException) {
                return ((WebApplicationException) e).getResponse();
            }
            markRollback();
            LOG.error("REST request failed", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.TEXT_PLAIN_TYPE)
                    .entity(String.valueOf(e)).build();
        }
    }
}
