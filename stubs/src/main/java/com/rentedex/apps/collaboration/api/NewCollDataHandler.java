/* Stand-in for the collaboration application's new-collaboration data provider base type: only the members this module calls. */
package com.rentedex.apps.collaboration.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.filemanager.manager.AttachmentManager;
import com.rentedex.ctp.common.po.filemanager.Attachment;

public abstract class NewCollDataHandler {

    public abstract String getHandlerName();

    /** The parameters of a new collaboration made from the source (its id and extra information). */
    public abstract Map<String, Object> getParams(String sourceId, String extendInfo);

    public abstract String getSubject(Map<String, Object> params);

    public abstract int getBodyType(Map<String, Object> params);

    public abstract String getBodyContent(Map<String, Object> params);

    /** The attachments of the source ("sourceId" in the parameters). */
    public List<Attachment> getAttachments(Map<String, Object> params) {
        Object sourceId = params == null ? null : params.get("sourceId");
        if (sourceId == null || "".equals(String.valueOf(sourceId))) {
            return new ArrayList<Attachment>();
        }
        AttachmentManager attachmentManager = (AttachmentManager) AppContext.getBean("attachmentManager");
        return attachmentManager.getByReference(Long.valueOf(String.valueOf(sourceId)));
    }
}
