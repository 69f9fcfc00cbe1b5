package com.rentedex.cap4.magic.p1000.v1;

/**
 * 外部服务（外部关联、外部触发）的调用类：为每个调用关系生成实现类
 */
public interface C0000100053d1b8a3ba72a1bd79caa868dd5ad677 extends MagicExternalService {
}
