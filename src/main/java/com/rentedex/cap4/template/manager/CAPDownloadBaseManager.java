/*
 * Declares download operations around goods ids: building download URL data, fetching a remote
 * file, unzipping it, checking a folder, and free-download and member lookups.
 */
package com.rentedex.cap4.template.manager;

import com.rentedex.cap4.template.po.CTPCloudAppData;
import com.rentedex.cap4.template.vo.CAPDownloadParamsVO;
import com.rentedex.cap4.template.vo.CAPDownloadUrlVO;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.io.File;
import java.util.Map;

public interface CAPDownloadBaseManager {

    Map<String, Object> download(CAPDownloadParamsVO downloadParamsVO) throws BusinessException;

    CAPDownloadUrlVO getDownloadUrlVO(Long goodsId) throws BusinessException;

    boolean checkDownloadFolder(String folderPath, int level);

    File downloadMallFile(String downloadUrl) throws BusinessException;

    /**
     * Takes a File, the type downloadMallFile returns, and gives back a String.
     */
    String unzipDownloadFile(File zipFile) throws BusinessException;

    String getMallGoodUrl(Long goodsId, CTPCloudAppData appData);

    CAPDownloadUrlVO getFreeDownloadInfo(Long goodsId, Map<String, Object> params);

    /**
     * Unlike the overload above, which returns one result for one goods id, this returns results
     * keyed by string.
     */
    Map<String, CAPDownloadUrlVO> getFreeDownloadInfo(Map<String , Object> params);

    Map<String, Object> getMemberInfo(Long memberId);

    /**
     * Interface fields are implicitly public static final, so these constants are shared by every
     * implementer without qualification.
     */
    static final String PARAM_GOODS_KEYS = "goodsKeys";
    static final String PARAM_GOODS_KEY = "goodsKey";
    static final String PARAM_INFO_URL = "infoUrl";
    static final String PARAM_IS_FREE = "isFree";
    static final String PARAM_GOODS_ID = "goodsId";
    static final String PARAM_GOODS_NAME = "goodsName";
    static final String PARAM_DOG_NO = "dogNo";
    static final String PARAM_CORP_ID = "corpId";

    Map<String, Object> reportTemplateSaveAsNew(Long templateId, Long newTemplateId, Long bizId, int type);
}
