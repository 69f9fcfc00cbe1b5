package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.Map;

/**
 * Description : 应用安装
 */
public interface CapAppSetupManager {

    /**
     * 校验应用是否可安装
     * @param params 入参信息
     * @return Map
     * @throws BusinessException e
     */
    Map<String, Object> verifyApp(Map<String, Object> params) throws BusinessException;


    /**
     * 网络安装应用
     * @param params 入参信息
     * @return Map
     * @throws BusinessException e
     */
    Map<String, Object> onlineInstall(Map<String, Object> params) throws BusinessException;

    /**
     * 系统检测
     * @param params 入参信息
     * @return Map
     * @throws BusinessException e
     */
    Map<String, Object> systemDetection(Map<String, Object> params) throws BusinessException;

    /**
     * 官方应用导入
     * @param params 入参信息
     * @return Map
     * @throws BusinessException e
     */
    Map<String, Object> officialImport(Map<String, Object> params) throws BusinessException;

    /**
     * 基于文件的智能匹配
     * @param params 入参信息
     * @return Map
     * @throws BusinessException e
     */
    Map<String, Object> intelligentMatch(Map<String, Object> params) throws BusinessException;

    /**
     * 重定向单一组织元素
     * @param params 入参信息
     * @return Map
     * @throws BusinessException e
     */
    Map<String, Object> redirectSingleOrg(Map<String, Object> params) throws BusinessException;

    /**
     * 完成安装
     * @param params 入参信息
     * @return Map
     * @throws BusinessException e
     */
    Map<String, Object> completeSetup(Map<String, Object> params) throws BusinessException;

    /**
     * 取消安装
     * @param params 入参信息
     * @return Map
     * @throws BusinessException e
     */
    Map<String, Object> cancelSetup(Map<String, Object> params) throws BusinessException;

    /**
     * 合并节点配置
     * @param params 入参信息
     * @return Map
     * @throws BusinessException e
     */
    Map<String, Object> mergeNodePolicy(Map<String, Object> params) throws BusinessException;

    /**
     * 插入app安装操作日志
     * @param appName 应用名称
     * @param appKeyId 应用id
     * @param op 操作
     */
    void insertSetupLog(String appName, String appKeyId, BusinessEnums.AppOperation op);

    /**
     * 导出应用校验
     * @param params 入参信息
     * @return Map
     * @throws BusinessException e
     */
    Map<String, Object> exportAppValidate(Map<String, Object> params) throws BusinessException;
}
