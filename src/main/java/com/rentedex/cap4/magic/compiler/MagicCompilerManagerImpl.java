/*
 * Generates and compiles Java code that links a standard service to a callee service through
 * mapping relations, and also exports an external service as a zipped Maven project.
 * generateByRelations handles each relation in turn. It loads the callee's summary and active
 * provider, builds a compiler service, collects source from getSourceCode and compiles it.
 * getSourceCode merges interface definitions into a third-party config, writes template, config
 * JSON and source files under the class cache folder, and collects metadata, interface and
 * standard service code. createCodeZip reuses generateImpl4Interface, writes the sources and
 * descriptor files into a temp folder and zips it. The DAOs, generate manager and export manager
 * are injected through setters and must be set before any generation call.
 */
package com.rentedex.cap4.magic.compiler;

import com.rentedex.cap4.magic.business.importandexport.IMagicExportManager;
import com.rentedex.cap4.magic.business.importandexport.vo.MagicExportProvider;
import com.rentedex.cap4.magic.business.importandexport.vo.MagicExternalProviderInfo;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicProviderDao;
import com.rentedex.cap4.magic.dao.IMagicServiceSummaryDao;
import com.rentedex.cap4.magic.generator.cap4.ICAP4ImplGenerateManager;
import com.rentedex.cap4.magic.manager.impl.LoadConfigDataService4CapImpl;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.utils.JSONUtils;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.vo.MagicEnums.ArticulatedType;
import com.rentedex.cap4.magic.vo.MagicEnums.BusinessType;
import com.rentedex.cap4.magic.vo.MagicEnums.ProviderStatus;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.IOUtility;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.ZipUtil;
import com.rentedex.datamagic.engine.domain.DataMagicSourceCode;
import com.rentedex.datamagic.engine.domain.base.CompilerException;
import com.rentedex.datamagic.engine.domain.base.GenerationException;
import com.rentedex.datamagic.engine.domain.mapping.MethodMappingConfig;
import com.rentedex.datamagic.engine.domain.mapping.ServiceMapping;
import com.rentedex.datamagic.engine.domain.metadata.Metadata;
import com.rentedex.datamagic.engine.domain.metadata.MetadataConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceMethodConfig;
import com.rentedex.datamagic.engine.enums.MetadaEnums.ObjectType;
import com.rentedex.datamagic.engine.loader.PrivateClassLoader;
import com.rentedex.datamagic.engine.service.CompilerService;
import com.rentedex.datamagic.engine.service.GenerateService;
import com.rentedex.datamagic.engine.service.LoadConfigDataService;
import com.rentedex.datamagic.engine.service.impl.CompilerServiceImpl;
import com.rentedex.datamagic.engine.service.impl.GenerateServiceImplByTemplate;
import com.rentedex.datamagic.engine.template.DataMagicMatchValue;
import com.rentedex.datamagic.engine.template.TemplateFormatUtls;
import com.rentedex.datamagic.engine.template.vo.TemplateVo;
import com.rentedex.datamagic.engine.utils.GenerateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.logging.Log;
import org.songjian.utils.StreamUtils;

public class MagicCompilerManagerImpl implements IMagicCompilerManager {
	// 源码生成服务
	private GenerateService gs = new GenerateServiceImplByTemplate();
	

	private IMagicInterfaceDefineDao magicInterfaceDefineDao;
	
	/**
	 * Builds the body of each interface method inside generateImpl4Interface, given the define
	 * entity, the metadata and the active provider.
	 */
	private ICAP4ImplGenerateManager cap4ImplGenerateManager;
	
	/**
	 * Looked up by business id, version and ProviderStatus.ON. The source type of the returned
	 * provider decides whether custom Java source or classes replace the generated implementation.
	 */
	private IMagicProviderDao magicProviderDao;
	
	/**
	 * Supplies the service summary; its id names the per-service subfolders under magic/compiler,
	 * magic/execute and magic/source.
	 */
	private IMagicServiceSummaryDao magicServiceSummaryDao;
	
	/**
	 * Called by checkAndCopyCode to install the external service when the provider's class files
	 * are missing from the cache folders.
	 */
	private IMagicExportManager magicExternalExportManager;
	
	private static final Log LOGGER = CtpLogFactory
			.getLog(MagicCompilerManagerImpl.class);

	/**
	 * Static, so every instance shares it; getSourceCode uses it to load the standard service
	 * config by business id and version.
	 */
	private static LoadConfigDataService loadConfigDataService = new LoadConfigDataService4CapImpl();

	/**
	 * Returns true for a null or empty list or on success, and false when a compile failure
	 * (logged) stops the loop. A BusinessException from loading or code generation stops the
	 * loop and reaches the caller.
	 */
	@Override
	public boolean generateByRelations(List<MagicReflectionRelationPO> relations) throws BusinessException {
		// Empty input counts as success without touching any DAO.
		if(relations==null || relations.isEmpty()){
			return true;
		}
		// One map is reused for every relation and cleared on each pass, so each compile call sees
		// only the current relation's code.
		Map<String,DataMagicSourceCode> code = new HashMap<String,DataMagicSourceCode>();
		try{
			for(MagicReflectionRelationPO relation : relations){
				
				//获取当前业务的summary对象。
				MagicServiceSummary serviceSummary = this.magicServiceSummaryDao.loadServiceInfo(relation.getCalleeBusinessId(), relation.getCalleeVersionId());
				
				// A provider whose source type is EXTEND_JAVA_SOURCE or EXTEND_CLASS takes the
				// custom-code branch; a null provider or any other type gets a plain loader.
				MagicServiceProviderPO currentProvider = magicProviderDao.loadProviders(relation.getCalleeBusinessId(), relation.getCalleeVersionId(), ProviderStatus.ON);
				CompilerService cs = null;
				if(currentProvider !=null && (ArticulatedType.EXTEND_JAVA_SOURCE.getType().equals(currentProvider.getSourceType()) || (ArticulatedType.EXTEND_CLASS.getType().equals(currentProvider.getSourceType())))){//使用用户自定义的代码
					PrivateClassLoader  classLoader = new PrivateClassLoader(this.getClass().getClassLoader());
					// With summary id 42, this resolves to <class cache>/magic/compiler/42, the
					// same folder getCompilerService later uses as the compile target.
					File compilerPath = new File(SystemEnvironment.getClassCacheFolder(), "magic/compiler" + File.separator + serviceSummary.getId());
					classLoader.addClassPath(compilerPath.getPath());
					// Classes already under the compile folder are loaded before checkAndCopyCode
					// runs, so the walk covers only files present at that moment.
					loadExternalClass(compilerPath.getPath(),compilerPath,classLoader);
					
					this.checkAndCopyCode(serviceSummary, currentProvider);
					// Reuses the preloaded loader, so the compiled code can resolve the custom
					// classes.
					cs = getCompilerService(classLoader, serviceSummary.getId());
				}else{
					cs = getCompilerService(serviceSummary.getId());
				}
				code.clear();
				// getSourceCode also writes the collected sources to magic/source/<summary id>
				// before they are compiled here.
				code.putAll(getSourceCode(serviceSummary,relation,currentProvider));
				cs.compiler(code.values());
			}
		}catch(CompilerException e){
			LOGGER.error(e.getMessage(),e);
			return false;
		}
		return true;
	}
	/**
	 * 验证代码，并且拷贝代码
	 * @param serviceSummary
	 * @param currentProvider
	 * @throws BusinessException 
	 */
	private void checkAndCopyCode( MagicServiceSummary serviceSummary, MagicServiceProviderPO currentProvider) throws BusinessException {
		//如果当前服务已经发布过外部资源，先验证当前文件是否存在。
		File compilerPath = new File(SystemEnvironment.getClassCacheFolder(), "magic/compiler" + File.separator + serviceSummary.getId());
		
		// Both the compile and execute folders are checked. A copy is skipped only when both
		// folders exist and both hold the provider's class file.
		File execute = new File(SystemEnvironment.getClassCacheFolder(), "magic/execute" + File.separator + serviceSummary.getId());
		boolean needCopy = false;
		if(compilerPath.exists() && execute.exists()){
			String className = currentProvider.getSource();
			
			// The provider source is a fully qualified class name; for example, "a.b.Impl" becomes
			// "a/b/Impl.class" on a system whose separator is "/".
			String calssPath = className.replace(".", File.separator) + ".class";
			
			File classFile = new File(compilerPath, calssPath);
			
			File classFile1 = new File(execute, calssPath);
			if(!classFile.exists() ||  !classFile1.exists()){
				needCopy = true;
			}
			
		}else{
			needCopy = true;
		}
		if(needCopy){
			// Installation is delegated to the export manager with the flag false; any
			// BusinessException it throws reaches generateByRelations.
			this.magicExternalExportManager.installExternalService(serviceSummary, false);
		}
	}
	
	/**
	 * 加载自定义代码
	 * @param rootPath
	 * @param source
	 * @param classLoader
	 */
	private void loadExternalClass(String rootPath,File source,PrivateClassLoader classLoader) throws BusinessException{
		try{
			// Walks the tree depth first, recursing into folders and loading each regular file as
			// a class.
			File[] listFiles = source.listFiles();
			if (listFiles != null && listFiles.length > 0) {
				for (File f : listFiles) {
					if(f.isFile()){
						// Example: with root /c/42 and file /c/42/a/b/Impl.class, the steps give
						// "/a/b/Impl.class", then ".a.b.Impl.class", then "a.b.Impl". Every
						// regular file is expected to end in .class; otherwise substring throws
						// and the error becomes the BusinessException below.
						String className = f.getPath().replace(rootPath, "");
						
						className = className.replace(File.separator, ".");
						
						className = className.substring(1, className.lastIndexOf(".class"));
						classLoader.loadClass(className);
					}else{
						loadExternalClass(rootPath, f, classLoader);
					}
				}
			}
		}catch(Exception e){
			// Any failure, including a class that cannot be loaded, is wrapped, so
			// generateByRelations stops and the caller receives it.
			throw new BusinessException(e);
		}
	}

	/**
	 * Used when there is no custom provider: a fresh loader with no extra class path, compiling
	 * into the same magic/compiler/<id> folder.
	 */
	private CompilerService getCompilerService(Long targetId) {
		LOGGER.info("加载器名称为" + this.getClass().getClassLoader().getClass().getName());
		PrivateClassLoader loader = new PrivateClassLoader(
				this.getClass().getClassLoader());
		File compilerPath = new File(SystemEnvironment.getClassCacheFolder(), "magic/compiler" + File.separator + targetId);

		return new CompilerServiceImpl(loader, compilerPath);
	}
	
	/**
	 * Custom-code variant that keeps the caller's loader, which already holds the classes loaded
	 * from the compile folder.
	 */
	private CompilerService getCompilerService(PrivateClassLoader classLoader,Long targetId) {
		LOGGER.info("加载器名称为" + this.getClass().getClassLoader().getClass().getName());
		
		File compilerPath = new File(SystemEnvironment.getClassCacheFolder(), "magic/compiler" + File.separator + targetId);

		return new CompilerServiceImpl(classLoader, compilerPath);
	}



	/**
	 * Wraps a single relation in a list; a null relation returns true, just as an empty list does.
	 */
	@Override
	public boolean generateByRelation(MagicReflectionRelationPO relation)throws BusinessException {
		if(relation!=null){
			List<MagicReflectionRelationPO>  r = new ArrayList<MagicReflectionRelationPO>();
			r.add(relation);
			return this.generateByRelations(r);
		}
		return true;
	}

	/**
	 * 获取源码
	 * 
	 * @return
	 * @throws BusinessException
	 */
	private Map<String, DataMagicSourceCode> getSourceCode(MagicServiceSummary serviceSummary,MagicReflectionRelationPO relation,MagicServiceProviderPO currentProvider) throws BusinessException {
		// The result map is returned, and saved in the finally block, even when generation stops
		// partway with a GenerationException.
		Map<String, DataMagicSourceCode> code = new HashMap<String, DataMagicSourceCode>();
		// The relation's own ids name the standard service and its callee ids name the third-party
		// service, matching the way convert2Mapping fills ServiceMapping.
		String bId = relation.getBusinessId();
		String vId = relation.getVersionId();
		String cbid = relation.getCalleeBusinessId();
		String cvid = relation.getCalleeVersionId();
		List<MagicInterfaceDefineEntity> eitityList = this.magicInterfaceDefineDao.loadAllEntitys(cbid, cvid);
		// Without interface definitions nothing is generated or saved, and the caller compiles an
		// empty collection.
		if(eitityList==null || eitityList.isEmpty()){
			return code;
		}
		try {
			ServiceConfig thirdConfig =  MagicPrivateUtils.mergeInterface2Configs(serviceSummary, eitityList, currentProvider);
				
			
			// 获取映射
			ServiceMapping sm = convert2Mapping(relation);

			// 获取原始配置
			ServiceConfig rentedexConfig = loadConfigDataService
					.loadServiceConfig(bId, vId);

			// 生成模板
			TemplateVo rentedexTemplate = TemplateFormatUtls
					.generateServiceTemplate(rentedexConfig,
							rentedexConfig.getMetadata().getMetadatas());
			// 保存模板 file
			saveTemplate(rentedexTemplate);

			// Standard metadata code is generated on every path, whatever the provider type.
			Map<String, DataMagicSourceCode> scode = gs.generateMetadataCode(rentedexConfig.getMetadata());
			Map<String, DataMagicSourceCode> tcode = null;
			Map<String, DataMagicSourceCode> code1 =null;
			
			// Same provider test as in generateByRelations: third-party metadata and the interface
			// implementation are generated only when no custom source or class provider is active.
			if(currentProvider==null || (!ArticulatedType.EXTEND_JAVA_SOURCE.getType().equals(currentProvider.getSourceType()) && !ArticulatedType.EXTEND_CLASS.getType().equals(currentProvider.getSourceType()) )){
				 tcode = gs.generateMetadataCode(thirdConfig.getMetadata());
				 code1 = generateImpl4Interface(thirdConfig,eitityList);
				
				code.putAll(tcode);
				code.putAll(code1);
			}
			
			// Later puts replace entries with the same name. Standard metadata code therefore
			// overrides same-named third-party code, and the standard service classes put below
			// override both.
			code.putAll(scode);
			//测试保存配置
			testSaveConfig(thirdConfig,rentedexConfig, sm);
			// 生成标准服务
			List<DataMagicSourceCode> mds = gs.generateStandardServiceImpl(sm, thirdConfig, rentedexConfig.getMetadata(), thirdConfig.getMetadata(),rentedexConfig) ;
			
			for(DataMagicSourceCode dsc : mds){
				code.put(dsc.getName(), dsc);
			}
		} catch (GenerationException e) {
			LOGGER.error(e.getMessage(), e);
		}finally{
			// Runs even if an exception leaves this method, so partial output still lands in
			// magic/source/<summary id>.
			this.saveCode(serviceSummary.getId(), code.values());
		}
		return code;
	}

	/**
	 * 接口到映射的转换
	 * 
	 * @param relation
	 * @return
	 */
	private ServiceMapping convert2Mapping(MagicReflectionRelationPO relation) {
		String mappingstr = relation.getMappingConfig();
		List<MethodMappingConfig> mmcList = new ArrayList<MethodMappingConfig>();
		// The relation's mapping config is a JSON array parsed into MethodMappingConfig items,
		// which become the hook list.
		JSONUtils.parseJSonListObj_Class(mappingstr, mmcList, MethodMappingConfig.class);
		ServiceMapping sm = new ServiceMapping();
		// The mapping id is the relation id as text; standard ids come from the relation and
		// service ids from the callee fields.
		sm.setMappingId(String.valueOf(relation.getId()));
		sm.setServicebusinessId(relation.getCalleeBusinessId());
		sm.setServiceVersion(relation.getCalleeVersionId());
		sm.setStandardVersion(relation.getVersionId());
		sm.setStantardBusinessId(relation.getBusinessId());
		sm.setHookList(mmcList);
		return sm;
	}

	
	/**
	 * 保存模板信息
	 * 
	 * @param vo
	 */
	private void saveTemplate(TemplateVo vo) {
		String bid = vo.getBusinessId();
		String version = vo.getVersion();
		// 文件格式，暂时先使用固定格式
		String path = SystemEnvironment.getClassCacheFolder();
		// Templates go to <class cache>/magic/template. For business id "order" and version "1.0",
		// the file is order_1.0.txt.
		File file = new File(path, "magic/template");
		if (!file.exists()) {
			file.mkdirs();

		}
		String ext = "txt";
		try {
			file = new File(file, new StringBuilder().append(bid).append("_")
					.append(version).append(".").append(ext).toString());
			StreamUtils.writeStringToFile(file.getPath(), vo.getContent(),"UTF-8");
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}
	
	
	
	/**
	 * Writes three JSON files under magic/config: the third-party config and the standard config,
	 * each named businessId_version.json, and the mapping, named
	 * standardBusinessId_calleeBusinessId.json. IO errors are logged, not thrown.
	 */
	private void testSaveConfig(ServiceConfig third,ServiceConfig rentedex,ServiceMapping sm){
		String path = SystemEnvironment.getClassCacheFolder();
		String thirdName = new StringBuilder().append(third.getBusinessId()).append("_").append(third.getVersion()).append(".").append("json").toString();
		String rentedexName = new StringBuilder().append(rentedex.getBusinessId()).append("_").append(rentedex.getVersion()).append(".").append("json").toString();
		String smName = new StringBuilder().append(sm.getStantardBusinessId()).append("_").append(sm.getServicebusinessId()).append(".").append("json").toString();
		File parent = new File(path,"magic/config");
		if(!parent.exists()){
			parent.mkdirs();
		}
		File thirdFile = new File(parent,thirdName);
		File rentedexFile = new File(parent,rentedexName);
		File smFile = new File(parent,smName);
		try {
			StreamUtils.writeStringToFile(thirdFile.getPath(), JSONUtils.getJSonString(third),"UTF-8");
			StreamUtils.writeStringToFile(rentedexFile.getPath(), JSONUtils.getJSonString(rentedex),"UTF-8");
			StreamUtils.writeStringToFile(smFile.getPath(), JSONUtils.getJSonString(sm),"UTF-8");
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}
	
	private void saveCode(Long serviceId, Collection<DataMagicSourceCode> dsss) {
		String path = SystemEnvironment.getClassCacheFolder();
		// Sources go to magic/source/<service id>; a name such as "a.b.C" maps to a/b/C.java below
		// that folder.
		File parentPath = new File(path, "magic/source" + File.separator + serviceId);
		if (!parentPath.exists()) {
			parentPath.mkdirs();
		}
		for (DataMagicSourceCode ss : dsss) {
			String pacakgeN = ss.getName();
			String souceCode = ss.getSource();
			File f = new File(parentPath, pacakgeN.replaceAll("[.]", "/") + ".java");

			// file 保存
			try {
				if(f.exists()){
					// Each file is deleted, its parent folders are created, and then it is
					// rewritten. An IOException on one file is logged and the loop moves on to the
					// next.
					f.delete(); 
				}
				
				f.getParentFile().mkdirs();
				StreamUtils.writeStringToFile(f.getPath(), souceCode,"UTF-8");
			} catch (IOException e1) {
				LOGGER.error(e1.getMessage(), e1);
			}
		}
	}
	

	/**
	 * Builds one implementation class by filling template values per interface method, adds a
	 * generated third-service class and any published custom Java source, and returns them keyed
	 * by fully qualified name.
	 */
	public Map<String, DataMagicSourceCode> generateImpl4Interface(
			ServiceConfig thirdConfig,List<MagicInterfaceDefineEntity> eitityList)
			throws BusinessException {
		Map<String, DataMagicSourceCode> result = new HashMap<String, DataMagicSourceCode>();
		String businessId = thirdConfig.getBusinessId();

		String version = thirdConfig.getVersion();
		Map<String,MagicInterfaceDefineEntity> defineEntityMapper = new HashMap<String,MagicInterfaceDefineEntity>();
		
		List<MagicServiceProviderPO> javaProviders = new ArrayList<MagicServiceProviderPO>();
		
		for(MagicInterfaceDefineEntity e : eitityList){
			// The lookup arguments do not depend on the entity, so a Java-source provider is added
			// once per entity. The duplicates collapse later because results are keyed by name.
			MagicServiceProviderPO currentProvider = magicProviderDao.loadProviders(businessId, version, ProviderStatus.ON);
			if(currentProvider!=null && ArticulatedType.EXTEND_JAVA_SOURCE.getType().equals(currentProvider.getSourceType())){//自定义代码类型
				javaProviders.add(currentProvider);
			}
			// Entities are indexed by method name; when two entities share a name, the later one
			// wins.
			defineEntityMapper.put(e.getMethodName(), e);
		}
		
		
		// 模板参数存储变量
		DataMagicMatchValue match = null;
		

		// 生成并保存服务模板

		try {

			Metadata metadata = thirdConfig.getMetadata();
			List<MetadataConfig> mcList = null;
			if (metadata != null) {
				mcList = metadata.getMetadatas();
			}
			if (mcList == null) {
				mcList = new ArrayList<MetadataConfig>();
			}
			TemplateVo vo = TemplateFormatUtls.generateServiceTemplate(thirdConfig,
					mcList);
			// Template generation failure is logged and does not stop the class generation below.
			if(vo!=null){
				saveTemplate(vo);
			}
		} catch (GenerationException e1) {
			LOGGER.error(e1.getMessage(), e1);
		}
		// Collects the template values: interfaceName, packageName and className, one entry per
		// method name holding its body, and the "imports" lines.
		match = new DataMagicMatchValue();

		String interfaceP = GenerateUtils.generateServicePackage(businessId,
				version);
		String interfaceN = GenerateUtils.generateServiceName(businessId);

		String className = GenerateUtils.generateServiceImplName(businessId,
				version, "0");

		String packages = GenerateUtils.generateServiceImplPath(businessId);
		String entityPath =  GenerateUtils.generateEntityPackage(businessId, version);
		
		match.put("interfaceName", new StringBuilder().append(interfaceP).append(".").append(interfaceN).toString());
		match.put("packageName", packages);
		match.put("className", className);
		// 遍历所有方法，针对每一个方法生成枝干代码
		Set<String> imports = new HashSet<String>();
		for (ServiceMethodConfig mc : thirdConfig.getMethodConfig()) {
			String methodName = mc.getMethodName();
			// The entity is null when no define entity has this method name; it is passed on as
			// is.
			MagicInterfaceDefineEntity entity = defineEntityMapper.get(methodName);
			TemplateVo contents = null;
			
			MagicServiceProviderPO currentProviders = magicProviderDao.loadProviders(businessId, version, ProviderStatus.ON);
			Set<String> dependences = null;
			
			contents = cap4ImplGenerateManager.generateMethodContent(entity,thirdConfig.getMetadata(),currentProviders);
			dependences = contents.getDependences();
			
			// Each method body is stored under its own method name as the template key.
			match.put(methodName, contents.getContent());
			
			if(dependences!=null && !dependences.isEmpty()){
				imports.addAll(dependences);
			}
		}
		
		// Default imports are put first, then the deduplicated collected imports; each is
		// formatted as "import x;" and blank entries are skipped.
		for(String defaultImport : GenerateUtils.getDefaultImportList()){
			if(Strings.isNotBlank(defaultImport)){
				match.put("imports",new StringBuilder().append("import ").append(defaultImport).append(";").toString());
			}
		}
		
		//添加业务模型实体包路径
		imports.add(new StringBuilder().append(entityPath).append(".").append("*").toString());
		
		for(String i : imports){
			if(Strings.isNotBlank(i)){
				match.put("imports",new StringBuilder().append("import ").append(i).append(";").toString());
			}
		}
		
		// 生成一个类的代码
		DataMagicSourceCode imple = new DataMagicSourceCode();
		String  sourceId = "";
		imple.setSourceId(sourceId);
		imple.setCodeType(ObjectType.IMPLEMENT);
		imple.setName(new StringBuilder().append(packages).append(".")
				.append(className).toString());
		// The source text comes from TemplateFormatUtls.convert, using the config's business id
		// and version together with the collected values.
		imple.setSource(TemplateFormatUtls.convert(thirdConfig.getBusinessId(),
				thirdConfig.getVersion(), match));
		result.put(imple.getName(), imple);
		//--------------------------------以下生成特殊处理类代码
		try {
			 
			 List<MetadataConfig> mcList = new ArrayList<MetadataConfig>();
			 // Uses an empty metadata list when the config has none; a GenerationException is
			 // logged and leaves the implementation class as the only generated entry.
			 if(thirdConfig.getMetadata()!=null && thirdConfig.getMetadata().getMetadatas()!=null){
				 mcList = thirdConfig.getMetadata().getMetadatas();
				
			 }
				 DataMagicSourceCode scode = gs
							.generateThirdService(thirdConfig, mcList);
				 result.put(scode.getName(), scode);
			 
			
		 } catch (GenerationException e1) {
			 LOGGER.error(e1.getMessage(),e1);
		 }
		
		// 把已发布的自定义java源码一起加入结果
		for(MagicServiceProviderPO p : javaProviders){
			// Custom source is read from magic/source/<provider business id>; blank or unreadable
			// content is skipped.
			String javaFullName = p.getSource();
			String javaContent = this.loadJavaSourceByFullName(p.getBusinessId(),javaFullName);
			if(Strings.isNotBlank(javaContent)){
				DataMagicSourceCode t = new DataMagicSourceCode();
				t.setName(javaFullName);
				t.setSource(javaContent);
				t.setCodeType(ObjectType.IMPLEMENT);
				result.put(javaFullName, t);
			}
		}
			
		
		 return result;
		}
		//代码原始存放地址
		private String loadJavaSourceByFullName(String bid,String name){
			try{
				// Returns null for a blank name; read errors are logged and also give null.
				if(!Strings.isNotBlank(name)){
					return null;
				}
				// The separator is escaped because replaceAll treats a backslash in the
				// replacement specially. For example, "a.b.C" becomes a/b/C.java, or a\b\C.java on
				// Windows.
				String fileName = name.replaceAll("[.]", "\\"+File.separator)+".java";
				File f = new File(SystemEnvironment.getClassCacheFolder()+File.separator+"magic/source"+File.separator+bid,fileName);
				InputStream input = new FileInputStream(f);
				return IOUtility.toString(input);
			}catch(Exception e){
				LOGGER.error("获取java 类" + name + ",的正文失败" +e.getLocalizedMessage());
			}
			
			return null;
		}
		
	public IMagicInterfaceDefineDao getMagicInterfaceDefineDao() {
		return magicInterfaceDefineDao;
	}

	public void setMagicInterfaceDefineDao(IMagicInterfaceDefineDao magicInterfaceDefineDao) {
		this.magicInterfaceDefineDao = magicInterfaceDefineDao;
	}

	public ICAP4ImplGenerateManager getCap4ImplGenerateManager() {
		return cap4ImplGenerateManager;
	}

	public void setCap4ImplGenerateManager(ICAP4ImplGenerateManager cap4ImplGenerateManager) {
		this.cap4ImplGenerateManager = cap4ImplGenerateManager;
	}

	public IMagicServiceSummaryDao getMagicServiceSummaryDao() {
		return magicServiceSummaryDao;
	}

	public void setMagicServiceSummaryDao(
			IMagicServiceSummaryDao magicServiceSummaryDao) {
		this.magicServiceSummaryDao = magicServiceSummaryDao;
	}



	public IMagicProviderDao getMagicProviderDao() {
		return magicProviderDao;
	}

	public void setMagicProviderDao(IMagicProviderDao magicProviderDao) {
		this.magicProviderDao = magicProviderDao;
	}

	
	
	
	/**
	 * Passes a null provider to the merge, so code is always generated through
	 * generateImpl4Interface, and returns the path of the finished zip.
	 */
	@Override
	public String createCodeZip(MagicServiceSummary summary,List<MagicInterfaceDefineEntity> eitityList) throws BusinessException, IOException, ZipException {
		//获取整体的服务配置文件
		ServiceConfig serviceConfig = MagicPrivateUtils.mergeInterface2Configs(summary, eitityList, null);
		//生成代码。
		Map<String, DataMagicSourceCode> serviceCodes = this.generateImpl4Interface(serviceConfig, eitityList);
		//生成元数据的代码。
		try{
			// Metadata code is added only when a metadata list exists; any failure is rethrown as
			// BusinessException.
			if(serviceConfig.getMetadata()!=null && serviceConfig.getMetadata().getMetadatas()!=null){
				Map<String, DataMagicSourceCode> allMetadataCode = gs.generateMetadataCode(serviceConfig.getMetadata());
				serviceCodes.putAll(allMetadataCode);
			}
		}catch(Exception e){
			throw new BusinessException(e);
		}
		//创建文件夹。
		ExportSourceFileVo vo = this.createMavenFolder(summary.getId());

		// Write order: sources, register class, serviceConfig.json, provider.json, pom.xml and the
		// two assembly descriptors, and only then the zip of the service root.
		this.saveExternalCode(serviceCodes.values(), serviceConfig, vo.getJavaSourceFolder());
		
	
		//生成注册实现类
		this.createRegisterImplText(serviceConfig, vo.getJavaSourceFolder());
		
		File serviceConfigFile = new File(vo.getServiceRootPath(),"serviceConfig.json");
		//生成配置文件
		StreamUtils.writeStringToFile(serviceConfigFile.getPath(), JSONUtils.getJSonString(serviceConfig), "UTF-8");
		
		//生成provider.json.
		this.setProviderJSON(serviceConfig, vo.getServiceRootPath());
		//生成pom.xml
		
		DataMagicMatchValue match = new DataMagicMatchValue() ;
		match.put("businessId", serviceConfig.getBusinessId());
		// These keys are mapped back to their own ${...} text, so the written pom.xml still holds
		// those placeholders.
		match.put("cap.version", "${cap.version}");
		match.put("name", "${name}");
		
		
		// A relative resource name, so pom.txt is looked up in this class's package on the
		// classpath.
		InputStream pomStream = this.getClass().getResourceAsStream("pom.txt");
		String template = IOUtility.toString(pomStream);
		
		String pomContent = TemplateFormatUtls.convert(template,match);
		File pomFile = new File(vo.getServiceRootPath(),"pom.xml");
		
		StreamUtils.writeStringToFile(pomFile.getPath(), pomContent, "UTF-8");
		pomStream.close();
		
		String interface_assembly = "interface-assembly.xml";
		pomStream = this.getClass().getResourceAsStream(interface_assembly);
		pomFile = new File(vo.getServiceRootPath(),interface_assembly);
		// Both assembly descriptors are copied byte for byte from classpath resources into the
		// service root, with no substitution.
		IOUtility.copy(IOUtility.toByteArray(pomStream), pomFile.getPath());
		
		pomStream.close();
		
		String rootZip_assembly = "rootZip-assembly.xml";
		pomStream = this.getClass().getResourceAsStream(rootZip_assembly);
		pomFile = new File(vo.getServiceRootPath(),rootZip_assembly);
		IOUtility.copy(IOUtility.toByteArray(pomStream), pomFile.getPath());
		
		pomStream.close();
		
		File zip = new File(vo.getRootPath(),"zip");
		if(!zip.exists()){
			zip.mkdirs();
		}
		// The zip goes to <temp>/magic/external/zip/<summary id>.zip, outside the service root
		// being zipped.
		File f = new File(zip.getPath()+"/"+summary.getId()+".zip");
		
		ZipUtil.zip(new File(vo.getServiceRootPath()), f, true);
		
		return f.getPath();
	}

	/**
	 * Lays out <temp>/magic/external/<id> as a Maven project root whose java sources sit under
	 * src/main/java.
	 */
	private ExportSourceFileVo createMavenFolder(Long summaryId) {
		String root = SystemEnvironment.getSystemTempFolder();
		File javaMain = new File(root,"magic"+File.separator+"external"+File.separator+summaryId+File.separator+"src"+File.separator+"main"+File.separator+"java");
		if(javaMain.exists()){
			javaMain.delete();
		}
		javaMain.mkdirs();
		ExportSourceFileVo result = new ExportSourceFileVo();
		result.setJavaSourceFolder(javaMain.getPath());
		
		File rootPath = new File(root,"magic"+File.separator+"external");
		File summaryRootFile = new File(rootPath,summaryId+"");
		result.setRootPath(rootPath.getPath());
		result.setServiceRootPath(summaryRootFile.getPath());
		return result;
	}
	
	/**
	 * Holds the export root (magic/external), the per-service root below it and that service's
	 * Java source folder.
	 */
	class ExportSourceFileVo{
		private String serviceRootPath;
		
		private String rootPath;
		private String javaSourceFolder;
		
		public String getRootPath() {
			return rootPath;
		}
		public void setRootPath(String rootPath) {
			this.rootPath = rootPath;
		}
		public String getJavaSourceFolder() {
			return javaSourceFolder;
		}
		public void setJavaSourceFolder(String javaSourceFolder) {
			this.javaSourceFolder = javaSourceFolder;
		}
		public String getServiceRootPath() {
			return serviceRootPath;
		}
		public void setServiceRootPath(String serviceRootPath) {
			this.serviceRootPath = serviceRootPath;
		}
		
		
	}

	/**
	 * Unlike saveCode, the try wraps the whole loop, so the first IOException is logged and stops
	 * the remaining files.
	 */
	private void saveExternalCode(Collection<DataMagicSourceCode> dsss,ServiceConfig serviceConfig,String path) {
		File parentPath = new File(path);
		if (!parentPath.exists()) {
			parentPath.mkdirs();
		}
		try {
			
		
		for (DataMagicSourceCode ss : dsss) {
			String pacakgeN = ss.getName();
			
			String souceCode = ss.getSource();
			File f = new File(parentPath, pacakgeN.replaceAll("[.]", "/") + ".java");

			// file 保存
			if(f.exists()){
				f.delete(); 
			}
			
			f.getParentFile().mkdirs();
			StreamUtils.writeStringToFile(f.getPath(), souceCode,"UTF-8");
			
		}
		} catch (IOException e1) {
			LOGGER.error(e1.getMessage(), e1);
		}
	}
	
	/**
	 * 生成provider.json
	 * @param serviceConfig
	 * @param savePath
	 * @return
	 */
	private String setProviderJSON(ServiceConfig serviceConfig,String savePath){
		try{
		
				MagicExportProvider p = new MagicExportProvider();
				p.setProviderType(BusinessType.EXTERNAL_BUSINESS.getKey());
				p.setVersion(serviceConfig.getVersion());
				p.setBusinessId(serviceConfig.getBusinessId());
				
				MagicExternalProviderInfo eInfo = new MagicExternalProviderInfo();
				eInfo.setInitClass("com.rentedex.magic.external.register.MagicProviderRegisterImpl");
				p.setExternalProviderInfo(eInfo);
				
				File f = new File(savePath,"provider.json");
				
				StreamUtils.writeStringToFile(f.getPath(), JSONUtils.getJSonString(p), "UTF-8");
		}catch(Exception e){
			LOGGER.error(e.getMessage(),e);
		}
		return null;
		
	}
	
	private void createRegisterImplText(ServiceConfig serviceConfig,String savePath) throws IOException{
		// Uses the same GenerateUtils naming calls as generateImpl4Interface, so the imported
		// class matches the generated implementation.
		String className = GenerateUtils.generateServiceImplName(serviceConfig.getBusinessId(), serviceConfig.getVersion(), "0");
		String packages = GenerateUtils.generateServiceImplPath(serviceConfig.getBusinessId());
		StringBuilder code = new StringBuilder();
		
		code.append("package com.rentedex.magic.external.register;\n")
			.append("import  com.rentedex.cap4.magic.manager.MagicProviderRegisterServices;\n")
			.append("import com.rentedex.cap4.magic.manager.MagicProviderInfo;\n")
			.append("import java.util.List;\n")
			.append("import java.util.ArrayList;\n")
			.append("import java.util.UUID;\n")
			.append("import ").append(packages).append(".").append(className).append(";\n");
		code.append("public class MagicProviderRegisterImpl implements MagicProviderRegisterServices {\n")
		.append("    @Override\n")
		.append("    public List<MagicProviderInfo> registerProviders( String oaVersion, String magicVersion ) {\n")
		.append("        List<MagicProviderInfo> result = new ArrayList<MagicProviderInfo>();\n")
		.append("        MagicProviderInfo info = new MagicProviderInfo();\n")
		.append("        info.setBusinessId(\"").append(serviceConfig.getBusinessId()).append("\");\n")
		.append("        info.setVersion(\"").append(serviceConfig.getVersion()).append("\");\n")
		.append("        info.setName(\"这是实现类名称\");\n")
		.append("        info.setSource(").append(className).append(".class.getName());\n")
		.append("        info.setProviderId(UUID.randomUUID().toString());\n")
		.append("        info.setDes(\"这是描述\");\n")
		.append("        info.setStatus(\"on\");\n")
		.append("        result.add(info);\n")
		.append("        return result;\n")
		.append("    }\n")
		.append("}\n");
		// The folder path mirrors the package declared in the generated code,
		// com/rentedex/magic/external/register.
		File registerFile = new File(savePath+File.separator + "com" + File.separator + "rentedex" + File.separator 
		+ "magic" + File.separator+ "external" + File.separator + "register","MagicProviderRegisterImpl.java");
		if(!registerFile.getParentFile().exists()){
			registerFile.getParentFile().mkdirs();
		}if(!registerFile.exists()){
			registerFile.createNewFile();
		}
		FileOutputStream out = null;
		try{
			// Write errors are logged; the stream is closed in finally, and an IOException from
			// close reaches the caller.
			out = new FileOutputStream(registerFile);
			out.write(code.toString().getBytes("UTF-8"));
		}catch(Exception e){
			LOGGER.error(e.getMessage(),e);
		}finally{
			if(null != out){
				out.close();
			}
		}
	}

	public IMagicExportManager getMagicExternalExportManager() {
		return magicExternalExportManager;
	}

	public void setMagicExternalExportManager(
			IMagicExportManager magicExternalExportManager) {
		this.magicExternalExportManager = magicExternalExportManager;
	}
}
