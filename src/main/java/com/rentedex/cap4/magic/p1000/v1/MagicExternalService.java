package com.rentedex.cap4.magic.p1000.v1;

/**
 * 外部服务的调用类：为每个调用关系生成实现类（外部关联、外部触发）
 */
public interface MagicExternalService extends OutServiceProvider {
}
