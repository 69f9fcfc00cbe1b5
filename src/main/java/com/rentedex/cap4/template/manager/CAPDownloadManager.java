/*
 * Declares a download operation returning a string-keyed map, paired with an Integer type
 * accessor.
 */
package com.rentedex.cap4.template.manager;

import com.rentedex.cap4.template.vo.CAPDownloadParamsVO;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.Map;

public interface CAPDownloadManager {

    Map<String, Object> download(CAPDownloadParamsVO downloadParamsVO) throws BusinessException;

    Integer getType();

}
