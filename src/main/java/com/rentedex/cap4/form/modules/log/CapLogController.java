/*
 * Serves the log-monitoring pages, and every handler returns a view name under cap4/monitor. The
 * two log-list handlers also fetch the log types of one owner type and leave out CUSTOMTRIGGER.
 * They give the page a JSON array of one-entry maps from type key to text. They also pass the
 * formId, bizId and dataId request parameters through unchanged. No handler reads state left by
 * another, so they can be called in any order.
 */
package com.rentedex.cap4.form.modules.log;

import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.controller.BaseController;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.springframework.web.servlet.ModelAndView;

public class CapLogController extends BaseController {

    private static final Log LOGGER = CtpLogFactory.getLog(CapLogController.class);

    public CapLogController() {
    }

    /**
     *  查看-业务跟踪
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ModelAndView capTrackBusiness(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Only resolves the view; no model data is added and neither argument is read.
        ModelAndView mav = new ModelAndView("cap4/monitor/capTrack/capTrackBusiness");
        return mav;
    }

    /**
     *  查看-表单跟踪
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ModelAndView capTrackForm(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView mav = new ModelAndView("cap4/monitor/capTrack/capTrackForm");
        return mav;
    }

    /**
     * 选择业务
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ModelAndView selectForms(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView mav = new ModelAndView("cap4/monitor/capTrack/selectFormDialog");
        return mav;
    }

    /**
     * 选择字段
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ModelAndView selectFields(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Resolves the same dialog view as selectForms, again without reading the request.
        ModelAndView mav = new ModelAndView("cap4/monitor/capTrack/selectFormDialog");
        return mav;
    }

    /**
     * 业务运行日志
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ModelAndView index(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView mav = new ModelAndView("cap4/monitor/capRunningLog");
        // Only types whose owner type is "logRunning" are offered as filters on this page.
        List<Enums.CapLogType> capLogTypeList = Enums.CapLogType.getLogTypeListByOwnerType("logRunning");
        // Each type gets its own single-key map, so the JSON becomes an array like
        // [{key:text},{key:text}] in the order getLogTypeListByOwnerType returned, not one merged
        // object.
        List<Map<Integer, String>> capLogTypeMapList = new ArrayList<>();
        for (Enums.CapLogType capLogType : capLogTypeList) {
            // CUSTOMTRIGGER is never offered as a filter, even when the owner type lists it.
            if(capLogType == Enums.CapLogType.CUSTOMTRIGGER){continue;}
            Map<Integer, String> map = new HashMap<>();
            // The text is resolved through ResourceUtil, so the page receives the localized label
            // rather than the resource key.
            map.put(capLogType.getKey(), ResourceUtil.getString(capLogType.getText()));
            capLogTypeMapList.add(map);
        }
        mav.addObject("capLogType", JSONUtil.toJSONString(capLogTypeMapList));
        // A parameter missing from the request is added with a null value.
        mav.addObject("formId", request.getParameter("formId"));
        mav.addObject("bizId", request.getParameter("bizId"));
        mav.addObject("dataId", request.getParameter("dataId"));
        return mav;
    }

    /**
     * 业务设置日志列表
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ModelAndView settingLogIndex(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView mav = new ModelAndView("cap4/monitor/capSettingLog");
        // Same steps as index, but for owner type "logConfig".
        List<Enums.CapLogType> capLogTypeList = Enums.CapLogType.getLogTypeListByOwnerType("logConfig");
        List<Map<Integer, String>> capLogTypeMapList = new ArrayList<>();
        for (Enums.CapLogType capLogType : capLogTypeList) {
            if(capLogType == Enums.CapLogType.CUSTOMTRIGGER){continue;}
            Map<Integer, String> map = new HashMap<>();
            // Unlike index, getText() is put as returned, without a ResourceUtil lookup.
            map.put(capLogType.getKey(), capLogType.getText());
            capLogTypeMapList.add(map);
        }
        mav.addObject("capLogType", JSONUtil.toJSONString(capLogTypeMapList));
        mav.addObject("formId", request.getParameter("formId"));
        mav.addObject("bizId", request.getParameter("bizId"));
        mav.addObject("dataId", request.getParameter("dataId"));
        return mav;
    }
}
