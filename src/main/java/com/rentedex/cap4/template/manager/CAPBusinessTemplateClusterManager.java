/*
 * Declares paired operations for template events: each send method takes typed arguments, while
 * each receive method takes one Object payload, so a sender and its receiver must agree on that
 * payload's shape.
 */
package com.rentedex.cap4.template.manager;

import com.rentedex.cap4.template.po.CAPBusinessTemplate;

import java.util.List;

public interface CAPBusinessTemplateClusterManager {

    void sendSaveEditableTemplate(Long templateId, boolean isEditable);

    void sendImportBusiness(Long bizId);

    void sendCopyTemplate(Object data);

    void sendDeleteTemplate(Long bizId, List<CAPBusinessTemplate> deleteTemplates);

    void sendDownloadTemplate(Long bizId, List<String> templateIds);

    void sendModifyConfig(List<Long> bizIds, boolean dataChanged, boolean elementChanged);

    /**
     * The only send method here with no matching receive method.
     */
    void sendRemoveCache(List<Long> templateIds, String userId);

    void receiveSaveEditableTemplate(Object data);

    void receiveImportBusiness(Object data);

    void receiveCopyTemplate(Object data);

    void receiveDeleteTemplate(Object data);

    void receiveDownloadTemplate(Object data);

    void receiveModifyConfig(Object data);
}
