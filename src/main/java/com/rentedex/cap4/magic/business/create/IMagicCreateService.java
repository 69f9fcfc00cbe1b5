package com.rentedex.cap4.magic.business.create;

import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.Map;

/**
 * 类似于抽象工厂模式
 */
public interface IMagicCreateService {

    /**
     * 返回的是type
     */
    public String getBusinessType();

    /**
     * 创建一个接口service ，相当于创建方法的父类
     * 与前台页面进来的数据构建关系
     * baseInfo 信息
     * methodInfo 信息集合
     */

    public Map<String, Object> createService(Map<String, Object> params) throws BusinessException;

    /**
     * 创建一个method的基本操作
     *
     * @param baseInfo   baseInfo的相关基本信息
     * @param methodInfo 该方法的相关信息
     */

    public Map<String, Object> createMethod(Map<String, Object> baseInfo, Map<String, Object> methodInfo) throws BusinessException;


    /**
     * 创建一个ServiceImpl
     */
    public Map<String, Object> createServiceImpl(Map<String, Object> serviceInfo, Map<String, Object> setInfo) throws BusinessException;

    /**
     * 某个创建详细内容
     */
    public Map<String, Object> showServiceInfo(MagicServiceSummary serviceSummary) throws BusinessException;

}
