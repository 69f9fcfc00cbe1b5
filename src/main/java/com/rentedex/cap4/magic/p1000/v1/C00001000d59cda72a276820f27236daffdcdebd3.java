package com.rentedex.cap4.magic.p1000.v1;

/**
 * 表单数据服务（CAP4/CAP3表单）的调用类：为每个调用关系生成实现类；CAP4 表单关联按 MagicRelationInvoker 调用
 */
public interface C00001000d59cda72a276820f27236daffdcdebd3 extends MagicDataProvider, MagicRelationInvoker {
}
