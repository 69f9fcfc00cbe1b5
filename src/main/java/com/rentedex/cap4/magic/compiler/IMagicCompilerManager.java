/*
 * Contract for generating code from reflection relations, one relation or a list at a time, and
 * for packing the code generated for a business service and its interface definitions into a zip
 * that is returned as a String. Generation fails with BusinessException, and zipping may also
 * throw IOException or ZipException.
 */
package com.rentedex.cap4.magic.compiler;

import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.exception.ZipException;

public interface IMagicCompilerManager {


	boolean generateByRelation(MagicReflectionRelationPO magicReflectionRelationPO) throws BusinessException;


	/**
	 * <p>方法说明: 将业务接口及其接口定义生成的代码打包成zip</p>
	 * @param service 业务接口
	 * @param target 接口定义列表
	 */
	String createCodeZip(MagicServiceSummary service,List<MagicInterfaceDefineEntity> target ) throws BusinessException, IOException, ZipException;

	boolean generateByRelations(List<MagicReflectionRelationPO> relations) throws BusinessException;

}
