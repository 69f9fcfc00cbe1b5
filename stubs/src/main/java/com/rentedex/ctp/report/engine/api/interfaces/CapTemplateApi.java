/* Stand-in for the report engine's custom page template plug-in type: only the members this module calls. */
package com.rentedex.ctp.report.engine.api.interfaces;

import java.util.Map;

import com.rentedex.ctp.common.exceptions.BusinessException;

public interface CapTemplateApi {

    /** Whether the report has a custom page template of the application. */
    boolean hasCustomTemplate(Long bizId, Long designId, String designType, String platform);

    /** Copies the report's custom page template when the report is saved as a new one. */
    void reportTemplateSaveAsNew(Long bizId, Long oldDataId, Long newDataId, String designType) throws BusinessException;

    /** The custom page template settings of a report. */
    Map<String, Object> getReportTemplateConfig(Long designId, String designType) throws BusinessException;
}
