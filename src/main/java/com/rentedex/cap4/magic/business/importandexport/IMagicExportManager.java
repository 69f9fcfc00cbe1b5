/*
 * Declares how Magic service configs leave and enter the system: exporting a list of configs for a
 * business data bean, importing one config from an extracted folder and its zip into a result
 * object, and installing an external service from its summary.
 */
package com.rentedex.cap4.magic.business.importandexport;

import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.vo.MagicImportResult;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.datamagic.engine.domain.service.ServiceConfig;

import java.io.File;
import java.util.List;

public interface IMagicExportManager {

    public void exortMagic(BusinessDataBean bean, List<ServiceConfig> configs) throws BusinessException;

    public void importMagic(File src, File zipSrc, ServiceConfig cfg, BusinessDataBean bean, MagicImportResult result) throws BusinessException;

    public boolean installExternalService(MagicServiceSummary summary, boolean invokeInit) throws BusinessException;
}
