/* Stand-in for the platform's controller dispatch: <url>.do?method=<action> runs the action of the controller bean
 * whose name is that URL; a returned ModelAndView renders /WEB-INF/jsp/<view name>.jsp with the model as request
 * attributes, null means the action wrote the response. */
package com.rentedex.ctp.boot;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

import com.rentedex.ctp.common.controller.BaseController;

final class ControllerServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Log LOG = LogFactory.getLog(ControllerServlet.class);

    static final String VIEW_PREFIX = "/WEB-INF/jsp/";
    static final String VIEW_SUFFIX = ".jsp";
    private static final String REDIRECT = "redirect:";

    private final transient ApplicationContext spring;

    ControllerServlet(ApplicationContext spring) {
        this.spring = spring;
    }

    /** The controller bean for a servlet path: named by the path, with or without its leading "/". */
    private BaseController controller(String path) {
        String[] names = {path, path.startsWith("/") ? path.substring(1) : "/" + path};
        for (String name : names) {
            if (spring.containsBean(name)) {
                Object bean = spring.getBean(name);
                if (bean instanceof BaseController) {
                    return (BaseController) bean;
                }
            }
        }
        return null;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String path = request.getServletPath();
        BaseController controller = controller(path);
        if (controller == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No controller " + path);
            return;
        }
        ModelAndView mav;
        try {
            mav = controller.handleRequest(request, response);
        } catch (IOException | ServletException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(path + "?method=" + request.getParameter(BaseController.METHOD_PARAM)
                    + " failed", e);
        }
        if (mav != null) {
            render(mav, request, response);
        }
    }

    private void render(ModelAndView mav, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        Map<String, Object> model = mav.getModel();
        View view = mav.getView();
        if (view != null) {
            try {
                view.render(model, request, response);
            } catch (IOException | ServletException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new ServletException("Rendering " + view + " failed", e);
            }
            return;
        }
        String name = mav.getViewName();
        if (name == null) {
            LOG.warn(request.getServletPath() + " returned a ModelAndView without a view");
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No view");
            return;
        }
        if (name.startsWith(REDIRECT)) {
            String target = name.substring(REDIRECT.length());
            response.sendRedirect(target.startsWith("/") ? request.getContextPath() + target : target);
            return;
        }
        for (Map.Entry<String, Object> e : model.entrySet()) {
            request.setAttribute(e.getKey(), e.getValue());
        }
        request.getRequestDispatcher(VIEW_PREFIX + name + VIEW_SUFFIX).forward(request, response);
    }
}
