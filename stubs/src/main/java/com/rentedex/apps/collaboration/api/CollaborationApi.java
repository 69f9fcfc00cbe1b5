/* Stand-in for the collaboration application's API: only the members this module calls. The application records
   what the module hands it: a collaboration sent for a form record exists afterwards (with its process in the
   workflow engine and an affair for the sender), and the lists, counts and handling calls answer from those records. */
package com.rentedex.apps.collaboration.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.rentedex.apps.collaboration.constants.ColConstant;
import com.rentedex.apps.collaboration.po.ColSummary;
import com.rentedex.apps.collaboration.vo.ColListSimpleVO;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.content.affair.constants.StateEnum;
import com.rentedex.ctp.common.content.comment.Comment;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.affair.CtpAffair;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.workflow.wapi.WorkflowApiManager;

public class CollaborationApi {

    private final Map<Long, ColSummary> summaries = new ConcurrentHashMap<Long, ColSummary>();
    private final Map<Long, CtpAffair> affairs = new ConcurrentHashMap<Long, CtpAffair>();
    private final Map<Long, List<Comment>> comments = new ConcurrentHashMap<Long, List<Comment>>();

    private WorkflowApiManager wapi() {
        return (WorkflowApiManager) AppContext.getBean("wapi");
    }

    /**
     * Sends a collaboration of the template for the form record (id newSummaryId when given): it exists afterwards,
     * with a running process and an affair of the sender. Returns the collaboration.
     */
    public ColSummary transSendColl(ColConstant.SendType sendType, Long templateId, Long senderId, Long formRecordId,
            Long parentSummaryId, Long newSummaryId) throws BusinessException {
        ColSummary s = new ColSummary();
        s.setId(newSummaryId == null ? UUIDLong.longUUID() : newSummaryId);
        s.setTempleteId(templateId);
        s.setStartMemberId(senderId);
        s.setFormRecordid(formRecordId);
        s.setCreateDate(new Date());
        s.setState(0);
        ColSummary parent = parentSummaryId == null ? null : summaries.get(parentSummaryId);
        Long parentProcess = parent == null || parent.getProcessId() == null ? null : Long.valueOf(parent.getProcessId());
        s.setProcessId(wapi().startProcess(null, parentProcess));
        s.setNewflowType(parent == null ? ColConstant.NewflowType.main.ordinal() : ColConstant.NewflowType.child.ordinal());
        summaries.put(s.getId(), s);
        CtpAffair sent = newAffair(s, senderId, StateEnum.col_sent.getKey());
        sent.setSenderId(senderId);
        return s;
    }

    private CtpAffair newAffair(ColSummary s, Long memberId, int state) {
        CtpAffair a = new CtpAffair();
        a.setId(UUIDLong.longUUID());
        a.setObjectId(s.getId());
        a.setMemberId(memberId);
        a.setSenderId(s.getStartMemberId());
        a.setSubject(s.getSubject());
        a.setFormAppId(s.getFormAppid());
        a.setState(state);
        a.setCreateDate(new Date());
        affairs.put(a.getId(), a);
        return a;
    }

    public ColSummary getColSummary(Long summaryId) {
        return summaryId == null ? null : summaries.get(summaryId);
    }

    public ColSummary getColSummaryByFormRecordId(Long formRecordId) {
        for (ColSummary s : summaries.values()) {
            if (formRecordId != null && formRecordId.equals(s.getFormRecordid())) {
                return s;
            }
        }
        return null;
    }

    public ColSummary getColSummaryByProcessId(String processId) {
        for (ColSummary s : summaries.values()) {
            if (processId != null && processId.equals(s.getProcessId())) {
                return s;
            }
        }
        return null;
    }

    /** Form record id -> collaboration id, for the records that have one. */
    public Map<Long, Long> getColSummaryIdByFormRecordIds(List<Long> formRecordIds) {
        Map<Long, Long> map = new HashMap<Long, Long>();
        for (ColSummary s : summaries.values()) {
            if (formRecordIds != null && formRecordIds.contains(s.getFormRecordid())) {
                map.put(s.getFormRecordid(), s.getId());
            }
        }
        return map;
    }

    // ---- affairs and lists ----

    private List<CtpAffair> select(Map<String, String> conditions, int state) {
        String templates = conditions == null ? null : conditions.get("templeteIds");
        String user = conditions == null ? null : conditions.get("currentUser");
        Long member = user == null ? AppContext.currentUserId() : Long.valueOf(user);
        List<CtpAffair> list = new ArrayList<CtpAffair>();
        for (CtpAffair a : affairs.values()) {
            if (a.getState() == null || a.getState() != state || (member != null && !member.equals(a.getMemberId()))) {
                continue;
            }
            ColSummary s = summaries.get(a.getObjectId());
            if (templates != null && !templates.isEmpty() && (s == null || s.getTempleteId() == null
                    || !("," + templates + ",").contains("," + s.getTempleteId() + ","))) {
                continue;
            }
            list.add(a);
        }
        Collections.sort(list, new Comparator<CtpAffair>() {
            @Override
            public int compare(CtpAffair x, CtpAffair y) {
                return y.getCreateDate().compareTo(x.getCreateDate());
            }
        });
        return list;
    }

    /** The number of the member's affairs in the state ("state") of the templates ("templeteIds"). */
    public int getColAffairsCountByCondition(Map<String, String> conditions) {
        String state = conditions == null ? null : conditions.get("state");
        return state == null ? 0 : select(conditions, Integer.parseInt(state)).size();
    }

    private FlipInfo page(FlipInfo fi, Map<String, String> conditions, int state) {
        List<CtpAffair> list = select(conditions, state);
        List<ColListSimpleVO> rows = new ArrayList<ColListSimpleVO>();
        for (CtpAffair a : list) {
            ColSummary s = summaries.get(a.getObjectId());
            ColListSimpleVO vo = new ColListSimpleVO();
            vo.setAffairId(a.getId());
            vo.setSummaryId(a.getObjectId());
            vo.setSubject(s == null ? a.getSubject() : s.getSubject());
            vo.setStartMemberId(s == null ? a.getSenderId() : s.getStartMemberId());
            vo.setTempleteId(s == null ? null : s.getTempleteId());
            vo.setFormAppId(s == null ? null : s.getFormAppid());
            vo.setFormRecordid(s == null ? null : s.getFormRecordid());
            vo.setProcessId(s == null || s.getProcessId() == null ? null : Long.valueOf(s.getProcessId()));
            vo.setState(a.getState());
            vo.setCreateDate(a.getCreateDate());
            vo.setReceiveTime(a.getCreateDate());
            boolean finished = s != null && s.getState() != null && s.getState() == 1;
            vo.setFlowFinished(finished);
            vo.setCanForward(Boolean.TRUE);
            vo.setCanReMove(!finished && state == StateEnum.col_sent.getKey());
            vo.setIsTrack(Boolean.FALSE);
            vo.setHasAttsFlag(Boolean.FALSE);
            rows.add(vo);
        }
        fi.setTotal(rows.size());
        int size = fi.getSize() <= 0 ? rows.size() : fi.getSize();
        int from = Math.min(rows.size(), Math.max(0, (Math.max(1, fi.getPage()) - 1) * size));
        fi.setData(new ArrayList<ColListSimpleVO>(rows.subList(from, Math.min(rows.size(), from + size))));
        return fi;
    }

    public FlipInfo findPendingAffairs(FlipInfo fi, Map<String, String> conditions) {
        return page(fi, conditions, StateEnum.col_pending.getKey());
    }

    public FlipInfo findDoneAffairs(FlipInfo fi, Map<String, String> conditions) {
        return page(fi, conditions, StateEnum.col_done.getKey());
    }

    public FlipInfo findSentAffairs(FlipInfo fi, Map<String, String> conditions) {
        return page(fi, conditions, StateEnum.col_sent.getKey());
    }

    public FlipInfo findWaitSentAffairs(FlipInfo fi, Map<String, String> conditions) {
        return page(fi, conditions, StateEnum.col_waitSend.getKey());
    }

    /** The collaborations (with their templates) matching "templeteId" and "formAppId", one page. */
    public FlipInfo getSummarysAndTemplates(FlipInfo fi, Map<String, Object> conditions) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (ColSummary s : summaries.values()) {
            Object t = conditions == null ? null : conditions.get("templeteId");
            Object f = conditions == null ? null : conditions.get("formAppId");
            if ((t != null && !String.valueOf(t).equals(String.valueOf(s.getTempleteId())))
                    || (f != null && !String.valueOf(f).equals(String.valueOf(s.getFormAppid())))) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("summaryId", s.getId());
            m.put("subject", s.getSubject());
            m.put("templeteId", s.getTempleteId());
            m.put("formAppId", s.getFormAppid());
            m.put("formRecordid", s.getFormRecordid());
            m.put("startMemberId", s.getStartMemberId());
            m.put("createDate", s.getCreateDate());
            rows.add(m);
        }
        fi.setTotal(rows.size());
        int size = fi.getSize() <= 0 ? rows.size() : fi.getSize();
        int from = Math.min(rows.size(), Math.max(0, (Math.max(1, fi.getPage()) - 1) * size));
        fi.setData(new ArrayList<Map<String, Object>>(rows.subList(from, Math.min(rows.size(), from + size))));
        return fi;
    }

    // ---- handling ----

    private CtpAffair affair(Long affairId) throws BusinessException {
        CtpAffair a = affairId == null ? null : affairs.get(affairId);
        if (a == null) {
            throw new BusinessException("事项不存在：" + affairId);
        }
        return a;
    }

    /** Finishes the member's work item: the affair is done; with no pending affair left the collaboration ends. */
    public void finishWorkItem(CtpAffair affair, ColSummary summary, Comment comment, Map<String, Object> params) throws BusinessException {
        CtpAffair a = affairs.get(affair.getId());
        if (a == null) {
            a = affair;
            affairs.put(a.getId(), a);
        }
        a.setState(StateEnum.col_done.getKey());
        addComment(a.getObjectId(), comment);
        boolean pending = false;
        for (CtpAffair other : affairs.values()) {
            if (a.getObjectId().equals(other.getObjectId()) && other.getState() != null && other.getState() == StateEnum.col_pending.getKey()) {
                pending = true;
            }
        }
        if (!pending && summary != null) {
            summary.setState(1);
            wapi().finishProcess(summary.getProcessId());
        }
    }

    private void addComment(Long summaryId, Comment comment) {
        if (comment == null || summaryId == null) {
            return;
        }
        List<Comment> list = comments.get(summaryId);
        if (list == null) {
            list = Collections.synchronizedList(new ArrayList<Comment>());
            comments.put(summaryId, list);
        }
        list.add(comment);
    }

    /** Sends the collaboration back one step: the affair returns to pending. "" when done. */
    public String transStepBack(Long affairId, Comment comment, boolean isWFTrace) throws BusinessException {
        CtpAffair a = affair(affairId);
        a.setState(StateEnum.col_pending.getKey());
        addComment(a.getObjectId(), comment);
        return "";
    }

    /** Takes the handled work item back: the affair becomes pending again. "" when done, otherwise why not. */
    public String takeBack(Long affairId, boolean saveOpinion) throws BusinessException {
        CtpAffair a = affair(affairId);
        if (a.getState() == null || a.getState() != StateEnum.col_done.getKey()) {
            return "事项未处理，不能取回";
        }
        a.setState(StateEnum.col_pending.getKey());
        return "";
    }

    /** Repeals the collaboration of the affair: it goes back to the sender's waiting-to-send list. */
    public Map<String, Object> transRepeal(Long affairId, Map<String, String> params) throws BusinessException {
        CtpAffair a = affair(affairId);
        for (CtpAffair other : affairs.values()) {
            if (a.getObjectId().equals(other.getObjectId())) {
                other.setState(StateEnum.col_waitSend.getKey());
            }
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("isSucess", true);
        return result;
    }

    /** Forwards the collaboration ("summaryId") to the members ("memberIds", comma separated): each gets a pending affair. */
    public void transDoForward(User user, Map<String, String> params) throws BusinessException {
        Long summaryId = params.get("summaryId") == null ? null : Long.valueOf(params.get("summaryId"));
        ColSummary s = summaryId == null ? null : summaries.get(summaryId);
        if (s == null) {
            throw new BusinessException("协同不存在：" + summaryId);
        }
        String members = params.get("memberIds");
        if (members != null) {
            for (String m : members.split(",")) {
                if (!m.trim().isEmpty()) {
                    newAffair(s, Long.valueOf(m.trim()), StateEnum.col_pending.getKey());
                }
            }
        }
    }

    /** Deletes the affair from the member's list. */
    public void deleteAffair(String pageType, Long affairId) throws BusinessException {
        affair(affairId).setDelete(true);
        affairs.remove(affairId);
    }

    /** The affairs (of "id,id,...") that may not be forwarded: those that no longer exist. */
    public List<String> checkForwardPermission(String affairIds) throws BusinessException {
        List<String> refused = new ArrayList<String>();
        if (affairIds != null) {
            for (String id : affairIds.split(",")) {
                if (!id.trim().isEmpty() && !affairs.containsKey(Long.valueOf(id.trim()))) {
                    refused.add(id.trim());
                }
            }
        }
        return refused;
    }
}
