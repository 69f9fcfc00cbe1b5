package com.rentedex.cap4.magic.manager;

import java.util.List;

/**
 * 外部服务包的实现注册：生成的MagicProviderRegisterImpl实现此接口，返回包中提供的实现
 */
public interface MagicProviderRegisterServices {

    /**
     * @param oaVersion 系统版本
     * @param magicVersion 数据服务版本
     */
    List<MagicProviderInfo> registerProviders(String oaVersion, String magicVersion);
}
