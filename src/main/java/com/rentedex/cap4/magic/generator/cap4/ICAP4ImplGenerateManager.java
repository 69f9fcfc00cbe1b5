/*
 * Declares how code is generated for one interface definition: one method builds a method body as
 * a TemplateVo from the definition, its metadata and its service provider, and the other returns
 * the package dependencies that the generated code needs.
 */
package com.rentedex.cap4.magic.generator.cap4;

import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.datamagic.engine.domain.metadata.Metadata;
import com.rentedex.datamagic.engine.template.vo.TemplateVo;

import java.util.Set;

public interface ICAP4ImplGenerateManager {

	/**
	 * 生成方法的内容
	 * @param entity
	 * @param metadata
	 * @param provider
	 * @throws BusinessException 
	 */
	public TemplateVo generateMethodContent(
			MagicInterfaceDefineEntity entity,Metadata metadata,
			MagicServiceProviderPO provider) throws BusinessException;
	
	/**
	 * 生成的代码所依赖的包
	 * @param entity 
	 * @param provider
	 * @throws BusinessException 
	 */
	public Set<String> getDependences(MagicInterfaceDefineEntity entity,MagicServiceProviderPO provider) throws BusinessException;
}
