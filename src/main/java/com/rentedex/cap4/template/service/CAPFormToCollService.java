/*
 * Exposes workflow actions on form-driven collaboration items as map-in, map-out service calls:
 * step back, finish, repeal, take back, delete, forward and send, plus checks for repeal,
 * take-back and forward permission. Each public method reads string parameters from the input map.
 * If a required one is missing, it answers with code "2004" and a message naming the keys.
 * Otherwise it converts ids with Long.valueOf and delegates to the injected FormFlowListManager,
 * or to WorkflowApiManager for the repeal and take-back checks. Results carry "code" ("2000"
 * success, "2001" failure), "message" and sometimes "data", and most boolean outcomes are shaped
 * by fastReturnQueryResult.
 */
package com.rentedex.cap4.template.service;

import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.manager.FormFlowListManager;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.ctp.workflow.exception.BPMException;
import com.rentedex.ctp.workflow.wapi.WorkflowApiManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class CAPFormToCollService extends AbstractCAPFormBaseService {
    /**
     * Used only by the repeal and take-back checks, to record a BPMException together with the
     * incoming params.
     */
    private static final Log LOGGER = CtpLogFactory.getLog(CAPFormToCollService.class);
    
    /**
     * Workflow engine facade, used only by checkTransRepeal and checkTakeBack; it stays null until
     * setWapi is called.
     */
    private WorkflowApiManager wapi;
    /**
     * Target of every other action; it stays null until setFormFlowListManager is called.
     */
    private FormFlowListManager formFlowListManager;
    
    /**
     * Steps an affair back. The manager returns a string that means success when blank and is
     * otherwise used as the failure message, so "" gives code 2000 and "abc" gives code 2001 with
     * message "abc".
     */
    public Map<String, Object> transStepBack(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        String affairId = (String)params.get("affairId");
        String isWFTrace = (String)params.get("isWFTrace");
        
        // Only null is rejected here, unlike the isBlank checks in later methods, so an empty
        // affairId passes and then fails inside Long.valueOf with NumberFormatException.
        if(null == affairId || null == isWFTrace) {
            result.put("code", "2004");
            result.put("message", String.format("this param %s is null!", "affairId or isWFTrace"));
            return result;
        }
        
        Map<String, Object> commentMap = null;
        // The comment is optional and null is passed when it is absent; a present value must be a
        // Map or the cast throws ClassCastException.
        if(null != params.get("comment")) {
            commentMap = (Map<String, Object>)params.get("comment");
        }
        
        // isWFTrace becomes true only for exactly "1"; any other non-null value means false.
        String doResult = this.formFlowListManager.transStepBack(Long.valueOf(affairId), commentMap, "1".equals(isWFTrace));
        
        return fastReturnQueryResult(Strings.isBlank(doResult), doResult, result);
    }
    
    /**
     * Finishes a work item; trackParam and comment are optional maps, passed as null when absent,
     * and a false result yields the generic failure message because no message is supplied.
     */
    public Map<String, Object> finishWorkItem(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        String affairId = (String)params.get("affairId");
        String summaryId = (String)params.get("summaryId");
        
        if(null == affairId || null == summaryId) {
            result.put("code", "2004");
            result.put("message", String.format("this param %s is null!", "affairId or summaryId"));
            return result;
        }
        
        Map<String, Object> trackParamMap = null;
        if(null != params.get("trackParam")) {
            trackParamMap = (Map<String, Object>)params.get("trackParam");
        }
        Map<String, Object> commentMap = null;
        if(null != params.get("comment")) {
            commentMap = (Map<String, Object>)params.get("comment");
        }
        
        boolean doResult = this.formFlowListManager.finishWorkItem(Long.valueOf(affairId), Long.valueOf(summaryId), trackParamMap, commentMap);
        
        return fastReturnQueryResult(doResult, null, result);
    }
    
    /**
     * Repeals an affair; all three parameters must be non-blank, and isWFTrace is turned into the
     * int flag 1 for "1" and 0 otherwise.
     */
    public Map<String, Object> transRepeal(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        String content = (String)params.get("content");
        String affairId = (String)params.get("affairId");
        String isWFTrace = (String)params.get("isWFTrace");
        
        if(Strings.isBlank(content) || Strings.isBlank(isWFTrace) || Strings.isBlank(affairId)) {
            result.put("code", "2004");
            result.put("message", String.format("this param %s is null!", "content or affairId or isWFTrace"));
            return result;
        }
        
        Map<String, Object> map = this.formFlowListManager.transRepeal(Long.valueOf(affairId), content, "1".equals(isWFTrace)?1:0);
        // The manager's map is read at key "isSucess"; a missing value makes the unboxing throw
        // NullPointerException.
        boolean isSuccess = (Boolean)map.get("isSucess");
        
        // String.valueOf turns a missing errorMsg into the text "null", which is not a null
        // reference, so on failure the message becomes "null" instead of the generic text.
        return fastReturnQueryResult(isSuccess, String.valueOf(map.get("errorMsg")), result);
    }
    
    /**
     * Asks the workflow engine whether a process can be repealed and reports the answer under
     * "data" without performing the repeal.
     */
    public Map<String, Object> checkTransRepeal(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        String appName = (String)params.get("appName");
        String processId = (String)params.get("processId");
        
        if(Strings.isBlank(appName) || Strings.isBlank(processId)) {
            result.put("code", "2004");
            result.put("message", String.format("this param %s is null!", "appName or processId"));
            return result;
        }
        
        try {
            // The first array element holds the verdict and the second a message; both are read by
            // index, so a shorter array would throw ArrayIndexOutOfBoundsException.
            String[] canTransRepeal = this.wapi.canRepeal(appName, processId, null);
            
            Map<String, String> data = new HashMap<String, String>();
            // A case-insensitive match of element 0 against TRUE's name yields TRUE's key; any
            // other value, including null, yields FALSE's key.
            data.put("canTransRepeal", 
              CAPBusinessEnum.TrueOrFalseEnum.TRUE.getName().equalsIgnoreCase(canTransRepeal[0])?
                CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey():
                CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
            data.put("message", canTransRepeal[1]);
            
            result.put("code", "2000");
            result.put("message", "this option is success!");
            result.put("data", data);
        } catch (BPMException e) {
            LOGGER.error("CAPFormToCollService.canTransRepeal BPMException, " + "params="+params.toString(), e);
            
            result.put("code", "2001");
            result.put("message", "this option exception!");
        }
        
        return result;
    }
    
    /**
     * Takes back an affair and returns the manager's own map, keeping all its keys, with only
     * "code" rewritten.
     */
    public Map<String, Object> takeBack(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        String isSaveOpinion = (String)params.get("isSaveOpinion");
        String affairId = (String)params.get("affairId");
        
        if(Strings.isBlank(isSaveOpinion) || Strings.isBlank(affairId)) {
            result.put("code", "2004");
            result.put("message", String.format("this param %s is null!", "isSaveOpinion or affairId"));
            return result;
        }
        
        // The flag is inverted, so isSaveOpinion "1" passes false and any other non-blank value
        // passes true.
        Map<String, Object> takeResult = this.formFlowListManager.takeBack(Long.valueOf(affairId), !"1".equals(isSaveOpinion));
        // Manager code "1000" maps to "2000"; any other value, including a missing code, maps to
        // "2001".
        if("1000".equals(takeResult.get("code")))
           takeResult.put("code", "2000");
        else
            takeResult.put("code", "2001");
        return takeResult;
    }
    
    /**
     * Asks the engine whether a work item can be taken back; all four identifiers must be
     * non-blank.
     */
    public Map<String, Object> checkTakeBack(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        String appName = (String)params.get("appName");
        String processId = (String)params.get("processId");
        String activityId = (String)params.get("activityId");
        String workitemId = (String)params.get("workitemId");
        
        if(Strings.isBlank(appName) || Strings.isBlank(processId) || Strings.isBlank(activityId) || Strings.isBlank(workitemId)) {
            result.put("code", "2004");
            result.put("message", String.format("this param %s is null!", "appName or processId or activityId or workitemId"));
            return result;
        }
        
        try {
            String canTakeBackResult = this.wapi.canTakeBack(appName, processId, activityId, workitemId);
            
            // The engine answers with a JSON string, parsed into a map whose "canTakeBack" must be
            // a Boolean or the cast and unboxing fail.
            Map<String, Object> canTakeBackMap = (Map<String, Object>) JSONUtil.parseJSONString(canTakeBackResult, Map.class);
            
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("canTakeBack",
              ((Boolean)canTakeBackMap.get("canTakeBack")).booleanValue()?
                CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey():
                CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
            // String.valueOf stores a missing state as the text "null".
            data.put("state", String.valueOf(canTakeBackMap.get("state")));
            
            result.put("code", "2000");
            result.put("message", "this option is success!");
            result.put("data", data);
        } catch (BPMException e) {
            LOGGER.error("CAPFormToCollService.canTakeBack BPMException, " + "params="+params.toString(), e);
            
            result.put("code", "2001");
            result.put("message", "this option exception!");
        }
        
        return result;
    }
    
    /**
     * Deletes affairs one by one and reports each id's outcome under "data", keyed by the id
     * string, while the overall code is 2000 even if some deletions fail.
     */
    public Map<String, Object> deleteAffair(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        String pageType = (String)params.get("pageType");
        List<String> affairIds = CAPParamUtil.getParamsListByKey(params, "affairIds");
        
        if(Strings.isBlank(pageType) || affairIds == null || affairIds.size() == 0) {
            result.put("code", "2004");
            result.put("message", String.format("this param %s is null!", "pageType or affairIds"));
            return result;
        }
        
        Map<String, Object> jsonObject = new HashMap<String, Object>();
        // A non-numeric id throws mid-loop after earlier ids are already deleted, and a duplicate
        // id is deleted twice with the later outcome overwriting the earlier one.
        for (String str : affairIds) {
            boolean deleteResult = this.formFlowListManager.deleteAffair(pageType, Long.valueOf(str));
            jsonObject.put(str, deleteResult?
                    CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey():
                    CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
        }
        
        result.put("code", "2000");
        result.put("message", "this option is success!");
        result.put("data", jsonObject);
        
        return result;
    }
    
    /**
     * Forwards an affair; all five parameters are required and copied under the same keys into a
     * string map for the manager.
     */
    public Map<String, Object> transDoForward(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        String summaryId = (String)params.get("summaryId");
        String affairId = (String)params.get("affairId");
        String forwardOriginalNote = (String)params.get("forwardOriginalNote");
        String forwardOriginalopinion = (String)params.get("forwardOriginalopinion");
        String track = (String)params.get("track");
        
        if(Strings.isBlank(summaryId) || Strings.isBlank(affairId) || Strings.isBlank(forwardOriginalNote)
                || Strings.isBlank(forwardOriginalopinion) || Strings.isBlank(track)) {
            result.put("code", "2004");
            result.put("message", String.format("this param %s is null!", "summaryId or affairId or forwardOriginalNote or forwardOriginalopinion or track"));
            return result;
        }
        
        Map<String, String> map = new HashMap<String, String>();
        map.put("summaryId", summaryId);
        map.put("affairId", affairId);
        map.put("forwardOriginalNote", forwardOriginalNote);
        map.put("forwardOriginalopinion", forwardOriginalopinion);
        map.put("track", track);
        
        boolean transResult = this.formFlowListManager.transDoForward(map);
        return fastReturnQueryResult(transResult, null, result);
    }
    
    /**
     * Returns the manager's list for the comma-free raw affairIds string as "data", always with
     * code 2000.
     */
    public Map<String, Object> checkForwardPermission(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        String affairIds = (String)params.get("affairIds");
        
        if(Strings.isBlank(affairIds)) {
            result.put("code", "2004");
            result.put("message", String.format("this param %s is null!", "affairIds"));
            return result;
        }
        
        List<String> checkResult = this.formFlowListManager.checkForwardPermission(affairIds);
        // An empty list is replaced by a fresh empty ArrayList, while a null result is stored as
        // null data.
        if(checkResult != null && checkResult.size() == 0) {
            result.put("data", new ArrayList<String>());
        } else {
            result.put("data", checkResult);
        }
        result.put("code", "2000");
        result.put("message", "the operation is success!!!");
        return result;
    }
    
    /**
     * Sends a collaboration from the waiting state for a template and data record; both ids are
     * required.
     */
    public Map<String, Object> sendFromWait(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        String templateId = (String)params.get("templateId");
        String dataId = (String)params.get("dataId");
        
        if(Strings.isBlank(templateId) || Strings.isBlank(dataId)) {
            result.put("code", "2004");
            result.put("message", String.format("this param %s is null!", "templateId or dataId"));
            return result;
        }
        
        boolean transResult = this.formFlowListManager.transSendCollFromWait(Long.valueOf(templateId), Long.valueOf(dataId));
        return fastReturnQueryResult(transResult, null, result);
    }
    
    /**
     * Sends a new collaboration; sendType, templateId and formMasterId are required, while
     * parentSummaryId is optional.
     */
    public Map<String, Object> transSendColl(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        String sendType = (String)params.get("sendType");
        String templateId = (String)params.get("templateId");
        String formMasterId = (String)params.get("formMasterId");
        String parentSummaryId = (String)params.get("parentSummaryId");
        
        if(Strings.isBlank(sendType) || Strings.isBlank(templateId) || Strings.isBlank(formMasterId)) {
            result.put("code", "2004");
            result.put("message", String.format("this param %s is null!", "sendType or templateId or formMasterId"));
            return result;
        }
        
        // A blank parentSummaryId becomes null instead of going through Long.valueOf, and the last
        // argument is always null.
        boolean transResult = this.formFlowListManager.transSendColl(sendType, Long.valueOf(templateId), Long.valueOf(formMasterId), Strings.isBlank(parentSummaryId)?null:Long.valueOf(parentSummaryId), null);
        return fastReturnQueryResult(transResult, null, result);
    }
    
    /**
     * Writes code and message into the given map, or into a new one when it is null, and returns
     * that same map so callers keep any earlier entries. On failure a null message falls back to
     * the generic text, while a non-null one, even an empty string, is used as is.
     */
    private Map<String, Object> fastReturnQueryResult(boolean isSuccess, String message, Map<String, Object> result) {
        if (result == null)
            result = new HashMap<String, Object>(); 
        if (isSuccess) {
            result.put("message", "this option is success!");
            result.put("code", "2000");
        } else {
            result.put("message", (message == null) ? "this option exception!" : message);
            result.put("code", "2001");
        } 
        return result;
    }
    
    /**
     * Injection point for the workflow engine facade; it must be called before checkTransRepeal or
     * checkTakeBack.
     */
    public void setWapi(WorkflowApiManager wapi) {
        this.wapi = wapi;
    }

    /**
     * Injection point for the form flow manager; it must be called before any other action method.
     */
    public void setFormFlowListManager(FormFlowListManager formFlowListManager) {
        this.formFlowListManager = formFlowListManager;
    }
}
