/*
 * Exports and imports service configurations whose providers come from an external code package,
 * and installs that package on a node. On export, each config is signed, the business's stored
 * package (if any) is unpacked into a per-business temp folder so its code files can be hashed,
 * the config is saved beside it and the folder is zipped into the export's "interface" folder. On
 * import, method definitions are cached and the uploaded zip is stored in the cluster public
 * "interface" folder as <businessId>.zip. The package code is then copied into per-service
 * compiler and execute folders under the class cache, and an init class is run to list providers.
 * installExternalService repeats the unpack, copy and init from that stored zip and replaces the
 * saved providers.
 */
package com.rentedex.cap4.magic.business.importandexport;

import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.cap4.magic.business.create.utils.MagicCreateServiceUtils;
import com.rentedex.cap4.magic.business.importandexport.vo.MagicExportFileVo;
import com.rentedex.cap4.magic.business.importandexport.vo.MagicExportProvider;
import com.rentedex.cap4.magic.business.importandexport.vo.MagicExternalProviderInfo;
import com.rentedex.cap4.magic.manager.MagicProviderInfo;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.utils.JSONUtils;
import com.rentedex.cap4.magic.utils.PrivateFileUtils;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MagicImportResult;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.FileUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.ZipUtil;
import com.rentedex.datamagic.engine.domain.service.ServiceConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceMethodConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

public class MagicExternalExportManagerImpl extends MagicExportBaseManager {

	@Override
	public void exortMagic(BusinessDataBean businessDataBean, List<ServiceConfig> serviceConfigs) throws BusinessException {

		// Every exported config lands under <zipFolder>/interface, and one temp folder is shared
		// by all configs in the loop.
		String zipFolder = businessDataBean.getZipFolder();
		File exportMagicFolder =new File(zipFolder,"interface");
		File tempMagicFolderItem = createExportFolder();
		for (ServiceConfig sc : serviceConfigs) {
			// Signing happens before the config is written by exportServiceConfig.
			super.signServiceConfig(sc);
			exportServiceConfig(exportMagicFolder,sc,tempMagicFolderItem);
		}
	}

	private void exportServiceConfig(File exportMagicFolder, ServiceConfig serviceConfig, File tempFolder)
			throws BusinessException {

		try {
			// Any failure in these steps, checked or not, reaches the caller as a
			// BusinessException.
			MagicExportFileVo thisServiceFolder = createBusinessExportFolder(tempFolder,serviceConfig.getBusinessId());
			saveExternalProvider(serviceConfig.getBusinessId(),thisServiceFolder.getRootFile());
			// The caller's config is changed in place, so the saved config carries an empty
			// implementation list.
			serviceConfig.setImplsConfigs(Collections.EMPTY_LIST);
			saveServiceConfig(serviceConfig, thisServiceFolder.getInterfaceFolder());
			zipAndCopyToExportRoot(exportMagicFolder,thisServiceFolder,true,serviceConfig.getBusinessId());
		}catch (Exception e) {
			throw new BusinessException(e);
		}
	}

	/**
	 * The result comes only from checkProvider on the provider.
	 */
	private boolean checkExternalFiles(MagicExportProvider provider, File unzipFolder) throws BusinessException {

		boolean check = checkProvider(provider);

		return check;
	}

	/**
	 * Unpacks <clusterPublic>/interface/<businessId>.zip into the export folder and hashes its
	 * code files.
	 */
	private void saveExternalProvider(String  businessId,File thisServiceFolder) throws BusinessException {

		try {
			File publicFolders = SystemEnvironment.getClusterPublicFolder("interface");
			File businessFolder = new File(publicFolders,businessId+".zip");
			// No stored package means the business has no external code, so nothing is unpacked or
			// hashed.
			if(!businessFolder.exists()){
				return ;
			}
			ZipUtil.unzip(businessFolder, thisServiceFolder);
			MagicExportProvider provider = readProviderByImportFile(thisServiceFolder);

			setProviderInfo(provider,thisServiceFolder);
		}catch (Exception e){
			throw new BusinessException(e);
		}
	}

	/**
	 * Hashes every file under <folder>/code with MD5 and sets the names and hashes on the
	 * provider's external info, or on a new info object when the provider has none. A null
	 * provider is replaced by a new one, which is returned.
	 */
	public MagicExportProvider setProviderInfo(MagicExportProvider provider,File thisServiceFolder) throws BusinessException{
		if(provider == null){
			provider = new MagicExportProvider();
		}
		MagicExternalProviderInfo providerInfo = provider.getExternalProviderInfo();

		if(providerInfo == null){
			providerInfo = new MagicExternalProviderInfo();
		}

		try {
			// Each file gets its own single-entry map in walk order, e.g. {"A.class": <md5 hex>}.
			// Two files with the same name in different subfolders give two separate entries.
			List<Map<String,String>> classHashCode = new LinkedList<>();
			File code = new File(thisServiceFolder, "code");
			List<File> allFiles = new LinkedList<>();
			listAllFile(code, allFiles);
			List<String> classList = new ArrayList<>(allFiles.size());
			for (File f : allFiles) {
				String fName = f.getName();
				// getName holds only the last path segment, so each list entry is a bare file
				// name.
				classList.add(fName.replace(code.getPath(),""));
				Map<String, String> hashCode = new HashMap<>();
				hashCode.put(fName, DigestUtils.md5Hex(new FileInputStream(f)));
				classHashCode.add(hashCode);
			}
			providerInfo.setClassHashCode(classHashCode);
			providerInfo.setClassList(classList);
		}catch (Exception e){
			throw new BusinessException(e);
		}
		return provider;
	}

	/**
	 * Walks depth-first, appending regular files and recursing into everything else. A missing
	 * folder, or one that cannot be listed, adds nothing, and the order follows listFiles.
	 */
	public void listAllFile(File parent,List<File> files){

		if(!parent.exists()){
			return;
		}
		File[] childFiles = parent.listFiles();
		if(childFiles == null){
			return;
		}
		for(File f : parent.listFiles()){
			if(f.isFile()){
				files.add(f);
			}else{
				listAllFile(f,files);
			}
		}
	}

	@Override
	public void importMagic(File zipFolder,File unzipFolder, ServiceConfig sc, BusinessDataBean businessDataBean, MagicImportResult importResult) throws BusinessException {
		// A null provider means the package carries no external code, and the code-copy step below
		// is skipped.
		MagicExportProvider provider = readProviderByImportFile(unzipFolder);
		String bid = sc.getBusinessId();
		String vId = sc.getVersion();

		// The summary is imported before the lookup further down that reads a summary back from
		// importResult by business id and version.
		getCap4MagicManager().importServiceSummary(bid,vId,sc, importResult, businessDataBean);

		for (ServiceMethodConfig mc : sc.getMethodConfig()) {
			// Definitions are looked up by business id, version and method name.
			MagicInterfaceDefineEntity checkExist = getMagicInterfaceDefineDao().loadDefineById(bid,vId,mc.getMethodName());
			// An existing definition is reported as both existing and new and is not saved again.
			if(checkExist != null){
				importResult.addProviderExists(checkExist);
				importResult.addProviderNew(checkExist);
				continue;
			}else{
				checkExist =     MagicCreateServiceUtils.convertMethodToPo(sc.getOwnerType(),sc.getOwner(),bid,vId,mc);
				// Category follows the certificate type name. Any other value keeps the category
				// set by convertMethodToPo.
				if (MagicEnums.CertificateType.Private_certificate.getName().equals(sc.getCertificateType())) {
					checkExist.setCategory(MagicEnums.CertificateType.Private_certificate.getKey());
				} else if (MagicEnums.CertificateType.Public_certificate.getName().equals(sc.getCertificateType())) {
					checkExist.setCategory(MagicEnums.CertificateType.Public_certificate.getKey());
				}

				importResult.addProviderNew(checkExist);

				getMagicInterfaceDefineDao().saveEntityInCache(checkExist);
			}
		}
		File publicFolders = SystemEnvironment.getClusterPublicFolder("interface");
		// The uploaded zip replaces any earlier stored package for this business id.
		// installExternalService reads that file later.
		File businessFolder = businessZipFile(publicFolders,sc.getBusinessId());
		FileUtil.copyFile(zipFolder,businessFolder);
		MagicServiceSummary serviceSummary = importResult.getServiceSummary(sc.getBusinessId(),sc.getVersion());
		if(provider != null && provider.getExternalProviderInfo() != null){
			File interfaceCode = new File(unzipFolder,"interface"+File.separator+"code");

			// Folders are keyed by summary id, e.g. <classCache>/magic/compiler/42 and
			// <classCache>/magic/execute/42.
			File compilerPath = new File(SystemEnvironment.getClassCacheFolder(),"magic/compiler"+File.separator+serviceSummary.getId());
			if(!compilerPath.exists()){
				compilerPath.mkdirs();
			}
			File executePath = new File(SystemEnvironment.getClassCacheFolder(),"magic/execute"+File.separator + serviceSummary.getId());

			if(!executePath.exists()){
				executePath.mkdirs();
			}
			PrivateFileUtils.copyCode(interfaceCode,compilerPath,executePath);
			initExternal(sc,executePath,provider.getExternalProviderInfo().getInitClass(),importResult);
		}
	}

	/**
	 * Builds <publicFolders>/<businessId>.zip and requires its canonical parent to be
	 * publicFolders itself. For example, "123" passes, but "../123" or "a/123" resolves elsewhere
	 * and is rejected.
	 */
	private File businessZipFile(File publicFolders, String businessId) throws BusinessException {
		File zipFile = new File(publicFolders, businessId + ".zip");
		try {
			File base = publicFolders.getCanonicalFile();
			if (!base.equals(zipFile.getCanonicalFile().getParentFile())) {
				throw new BusinessException(new IllegalArgumentException("Invalid business id: " + businessId));
			}
		} catch (IOException e) {
			throw new BusinessException(e);
		}
		return zipFile;
	}

	/**
	 * Records the stored providers for this business and version, then runs the init class from
	 * the execute folder and turns each returned provider info into a provider PO. These are only
	 * added to importResult, not saved.
	 */
	private void initExternal(ServiceConfig sc,File executePath,String initClassName,MagicImportResult importResult) throws BusinessException {
		try {

			List<MagicServiceProviderPO> exists = getMagicProviderDao().loadProviders(sc.getBusinessId(),sc.getVersion());
			if(exists != null){
				for(MagicServiceProviderPO p : exists){
					importResult.addExistsProvierCache(p);
				}
			}

			List<MagicProviderInfo> providerInfos = PrivateFileUtils.invokeInitForExternal(executePath,initClassName);
			if(providerInfos != null){
				for(MagicProviderInfo m : providerInfos){
					MagicServiceProviderPO p = new MagicServiceProviderPO();
					p.setSource(m.getSource());
					p.setSourceType(m.getSourceType());
					p.setDisplayName(m.getName());
					p.setCreateDate(DateUtil.currentDate());
					p.setVersionId(sc.getVersion());
					// This overrides the source type set a few lines above, so every provider is
					// stored as EXTEND_CLASS.
					p.setSourceType(MagicEnums.ArticulatedType.EXTEND_CLASS.getType());
					p.setBusinessId(sc.getBusinessId());
					p.setIdIfNew();
					p.setExt4(m.getProviderId());
					String status = m.getStatus();
					// Only a status equal to ON's name gives ON. Null or any other value gives
					// OFF.
					if(MagicEnums.ProviderStatus.ON.getName().equals(status)){
						p.setStatus(MagicEnums.ProviderStatus.ON.getType());
					}else{
						p.setStatus(MagicEnums.ProviderStatus.OFF.getType());
					}
					importResult.addNewProvierCache(p);
				}
			}

		}catch (Exception e){
			throw new BusinessException(e);
		}
	}

	/**
	 * Uses the same folder layout as importMagic: interface/code is copied into the compiler and
	 * execute folders for this service id.
	 */
	private void copyCode(File unzipFolder,Long serviceId){
		File interfaceCode = new File(unzipFolder,"interface"+File.separator+"code");
		File compilerPath = new File(SystemEnvironment.getClassCacheFolder(),"magic/compiler"+File.separator+serviceId);
		if(!compilerPath.exists()){
			compilerPath.mkdirs();
		}
		File executePath = new File(SystemEnvironment.getClassCacheFolder(),"magic/execute"+File.separator + serviceId);

		if(!executePath.exists()){
			executePath.mkdirs();
		}
		PrivateFileUtils.copyCode(interfaceCode,compilerPath,executePath);
	}

	/**
	 * Reinstalls a service from its stored package and returns true when no exception occurs. This
	 * includes the case where no package is stored and nothing is done.
	 */
	@Override
	public boolean installExternalService(MagicServiceSummary serviceSummary,boolean invokeInit ) throws BusinessException{
		try {
			File zipFile = new File(SystemEnvironment.getClusterPublicFolder("interface"),serviceSummary.getBusinessId()+".zip");
			if(zipFile.exists()){
				// The temp folder is named by service id, so concurrent installs of different
				// services don't share it.
				File tempFolder = new File(SystemEnvironment.getSystemTempFolder(),String.valueOf(serviceSummary.getId()));
				ZipUtil.unzip(zipFile,tempFolder);
				File unzipInterfaceFolder = new File(tempFolder,"interface");
				File zipInterfaceFile = new File (tempFolder,"interface.zip");
				// The stored package holds an inner interface.zip, which is unpacked into
				// temp/interface so that interface/code and interface/provider.json exist.
				ZipUtil.unzip(zipInterfaceFile,unzipInterfaceFolder);
				copyCode(tempFolder,serviceSummary.getId());
				if(invokeInit){
					File providerFile = new File(tempFolder,"interface"+File.separator+"provider.json");
					MagicExportProvider provider = null;
					if(providerFile.exists()){
						String setStr = FileUtils.readFileToString(providerFile,"UTF-8");
						if(Strings.isNotBlank(setStr)){
							provider = JSONUtils.parseJSonStr_Class(setStr,MagicExportProvider.class);
						}
					}
					// Without external info in provider.json, only the code copy above is done.
					if(provider != null  && provider.getExternalProviderInfo() != null){
						File interfaceCode = new File(tempFolder,"interface"+File.separator+"code");
						File compilerPath = new File(SystemEnvironment.getClassCacheFolder(),"magic/compiler"+File.separator+serviceSummary.getId());
						if(!compilerPath.exists()){
							compilerPath.mkdirs();
					}
					File executePath = new File(SystemEnvironment.getClassCacheFolder(),"magic/execute"+File.separator + serviceSummary.getId());
					if(!executePath.exists()){
							executePath.mkdirs();
					}
					// This copies into the same folders copyCode just filled.
					PrivateFileUtils.copyCode(interfaceCode,compilerPath,executePath);
					List<MagicProviderInfo> providerInfos =PrivateFileUtils.invokeInitForExternal(executePath,provider.getExternalProviderInfo().getInitClass());
					// Old providers are deleted only after the init call returns. If it returns
					// null, they are deleted and none are saved.
					getMagicProviderDao().deleteProvides(serviceSummary.getBusinessId(),serviceSummary.getBusinessVersion());
					if(providerInfos != null){

						List<MagicServiceProviderPO> pList = new ArrayList<>(providerInfos.size());
						for(MagicProviderInfo m : providerInfos){
							MagicServiceProviderPO p = new MagicServiceProviderPO();
							p.setSource(m.getSource());
							p.setSourceType(m.getSourceType());
							p.setDisplayName(m.getName());
							p.setCreateDate(DateUtil.currentDate());
							p.setVersionId(serviceSummary.getBusinessVersion());
							// As in initExternal, this overrides the earlier source type.
							p.setSourceType(MagicEnums.ArticulatedType.EXTEND_CLASS.getType());
							p.setBusinessId(serviceSummary.getBusinessId());
							p.setIdIfNew();
							p.setExt4(m.getProviderId());
							String status = m.getStatus();
							if(MagicEnums.ProviderStatus.ON.getName().equals(status)){
								p.setStatus(MagicEnums.ProviderStatus.ON.getType());
							}else{
								p.setStatus(MagicEnums.ProviderStatus.OFF.getType());
							}
							pList.add(p);
						}
						getMagicProviderDao().saveProviders(pList);
					}
				}
			}
			// Cleanup is reached only when the package existed and every step succeeded, since an
			// exception skips it.
			FileUtil.deleteFile(tempFolder);
		}
			return true;
		}catch (Exception e ){
			throw new BusinessException(e);
		}
	}
}
