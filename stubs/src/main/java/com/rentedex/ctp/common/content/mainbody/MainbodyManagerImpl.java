/* Stand-in for the platform's body manager: bodies are rows of ctp_content_all. */
package com.rentedex.ctp.common.content.mainbody;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.po.content.CtpContentAll;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.FlipInfo;

public class MainbodyManagerImpl implements MainbodyManager {

    private final MainbodyService service = MainbodyService.getInstance();

    @Override
    public List<CtpContentAll> getContentList(Map<String, ?> params) {
        return service.find(params, null);
    }

    @Override
    public List<CtpContentAll> getContentListByFlipInfo(FlipInfo fi, Map<String, ?> params) {
        return service.find(params, fi);
    }

    @Override
    public List<CtpContentAll> getContentListByCreateTime(ModuleType moduleType, Integer contentType, Date start, Date end) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("moduleType", moduleType);
        p.put("contentType", contentType);
        p.put("starDate", start);
        p.put("endDate", end);
        return service.find(p, null);
    }

    @Override
    public void transContentSaveOrUpdate(CtpContentAllBean bean) {
        CtpContentAll po = bean.toContentAll();
        Date now = new Date();
        po.setModifyDate(now);
        po.setModifyId(AppContext.currentUserId());
        if (po.getCreateDate() == null) {
            po.setCreateDate(now);
            po.setCreateId(AppContext.currentUserId());
        }
        service.saveOrUpdateContentAll(po);
        bean.setId(po.getId());
        bean.setCreateDate(po.getCreateDate());
        bean.setModifyDate(po.getModifyDate());
    }

    @Override
    public void deleteContentAllByModuleId(ModuleType moduleType, Long moduleId) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("moduleType", moduleType.getKey());
        p.put("moduleId", moduleId);
        DBAgent.bulkUpdate("delete from CtpContentAll where moduleType = :moduleType and moduleId = :moduleId", p);
    }

    @Override
    public void deleteContentAllByFormAppId(Long formAppId) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("formAppId", formAppId);
        DBAgent.bulkUpdate("delete from CtpContentAll where contentTemplateId = :formAppId", p);
    }
}
