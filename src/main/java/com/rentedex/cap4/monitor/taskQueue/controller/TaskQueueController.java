/*
 * Serves two task-queue monitor pages by returning the view names cap4/monitor/taskQueue/index and
 * cap4/monitor/taskQueue/index1; neither handler reads the request or response or puts any data
 * into the model.
 */
package com.rentedex.cap4.monitor.taskQueue.controller;

import com.rentedex.ctp.common.controller.BaseController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class TaskQueueController extends BaseController {

    public ModelAndView index(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView mav = new ModelAndView("cap4/monitor/taskQueue/index");
        return mav;
    }

    /**
     * Differs from index only in the view name it returns.
     */
    public ModelAndView index1(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView mav = new ModelAndView("cap4/monitor/taskQueue/index1");
        return mav;
    }

}
