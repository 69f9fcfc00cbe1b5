/*
 * Provides the shared folder layout, signing and checking steps that concrete Magic export
 * managers build on. On export, a per-business folder gets interface and corpSign subfolders and a
 * serviceConfig.json file. The interface folder is then zipped into interface.zip, signed through
 * MplusExtApi when the Mplus account is valid, and the whole folder is zipped as <businessId>.zip
 * and copied to the export root. On import, verifyZip checks the extracted interface.zip against
 * the certificate and signature in corpSign, and readProviderByImportFile loads provider.json.
 * Service configs and providers also carry MD5-based identifiers: signServiceConfig stores one,
 * while checkServiceConfig and checkProvider recompute and compare.
 */
package com.rentedex.cap4.magic.business.importandexport;

import com.rentedex.apps.mplus.api.MplusExtApi;
import com.rentedex.cap4.magic.business.importandexport.vo.MagicExportFileVo;
import com.rentedex.cap4.magic.business.importandexport.vo.MagicExportProvider;
import com.rentedex.cap4.magic.business.importandexport.vo.MagicExternalProviderInfo;
import com.rentedex.cap4.magic.business.importandexport.vo.MagicInternalProviderInfo;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicProviderDao;
import com.rentedex.cap4.magic.manager.ICAP4MagicManager;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.utils.JSONUtils;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.validity.ValidityUtil;
import com.rentedex.cap4.validity.util.CertificateUtils;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.FileUtil;
import com.rentedex.ctp.util.IOUtility;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.ZipUtil;
import com.rentedex.datamagic.engine.domain.service.ReturnConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceArgumentConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceMethodConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.songjian.utils.StreamUtils;

public abstract class MagicExportBaseManager implements IMagicExportManager {

    /**
     * Entry names of the export layout: the business folder holds an interface folder, which is
     * later replaced by interface.zip, and a corpSign folder holding the certificate file cer and
     * the signature file sign.checksum.
     */
    public static final String magicRootFolderName          = "interface";
    public static final String magicExternalCodeFolderName  = "code";
    public static final String magicExternalLibFolderName   = "lib";

    public static final String magicExternalCorpSignFolderName = "corpSign";
    public static final String magicExternalCorpSignCerName = "cer";
    public static final String magicExternalCorpSignSignChechsumName = "sign.checksum";
    /**
     * Magic数据接口
     */
    public static final String magicInterfaceZipName        = "interface.zip";
    /**
     * Used both as the first character of a config identifier and as the joiner between its parts.
     */
    private static final String string_append_separator     = "_";

    /**
     * provider.json is looked up inside the interface folder of an extracted import;
     * serviceConfig.json is written by saveServiceConfig into whatever folder the caller passes.
     */
    public static final String magicExportProviderInfoName  = "provider.json";
    public static final String magicExportServiceConfigName = "serviceConfig.json";

    private ICAP4MagicManager cap4MagicManager;

    private IMagicProviderDao magicProviderDao;

    private IMagicInterfaceDefineDao magicInterfaceDefineDao;

    private static final Log LOGGER = CtpLogFactory.getLog(MagicExportBaseManager.class);

    private MplusExtApi mplusExtApi;

    @Override
    public boolean installExternalService(MagicServiceSummary summary,boolean invokeInit) throws BusinessException {
        return false;
    }

    /**
     * Returns <system temp>/interface, creating it if absent and reusing it as is if present;
     * deleteOnExit asks the JVM to remove it at shutdown.
     */
    public File createExportFolder() {
        String tempFolder = SystemEnvironment.getSystemTempFolder();
        File tempMagicFolderItem = new File(tempFolder, "interface");
        tempMagicFolderItem.deleteOnExit();
        tempMagicFolderItem.mkdirs();
        return tempMagicFolderItem;
    }
    /**
     * Checks that interface.zip was signed with the key of the certificate stored beside it. It
     * reads corpSign/cer as an X509 certificate, corpSign/sign.checksum as the raw signature and
     * the full bytes of interface.zip, then hands all three to CertificateUtils.verifySign. These
     * are the files zipAndCopyToExportRoot writes, so unzipFolder must be the extracted business
     * folder. Any failure, such as a missing file, surfaces as BusinessException rather than a
     * false result.
     */
    public boolean verifyZip(File unzipFolder) throws BusinessException{
        try{
        File corpPublicKeyPath = new File(unzipFolder, magicExternalCorpSignFolderName + File.separator + magicExternalCorpSignCerName);
        File signChecksum = new File(unzipFolder, magicExternalCorpSignFolderName + File.separator + magicExternalCorpSignSignChechsumName);
        X509Certificate readKey = CertificateUtils.readCertKeyFromFile(corpPublicKeyPath.getPath());
        byte[] decrptArray = StreamUtils.readBinaryData(signChecksum.getPath());
        File interfaceZip = new File(unzipFolder, magicInterfaceZipName);
        byte[] interfaceArray;
        // try-with-resources closes the stream even when reading fails.
        try (InputStream interfaceStream = new FileInputStream(interfaceZip)) {
            interfaceArray = IOUtility.toByteArray(interfaceStream);
        }
            return CertificateUtils.verifySign(interfaceArray, decrptArray, readKey);
        } catch (Exception e) {
            throw new BusinessException(e);
        }
    }
    /**
     * Stores the structural identifier in publicSign so checkServiceConfig can later recompute and
     * compare it.
     */
    public void signServiceConfig(ServiceConfig sc) {
        String identifier = generateConfigIdentifier(sc);
        sc.setPublicSign(identifier);
    }

    /**
     * Picks the provider info by provider type and hashes its JSON with MD5. It then signs the
     * UTF-8 bytes of that hex string through MplusExtApi and returns the MD5 hex of the signature,
     * a 32-character string. Any error, including an unset MplusExtApi, becomes BusinessException.
     */
    public String signProviderConfig(MagicExportProvider provider) throws BusinessException {
        try {
            String key ;
            if (MagicEnums.BusinessType.INTERNAL_BUSINESS.getKey().equals(provider.getProviderType())) {
                MagicExternalProviderInfo providerInfo = provider.getExternalProviderInfo();
                // Missing external info yields an empty key, which is still signed below rather
                // than rejected.
                if(providerInfo == null){
                    key = "";
                }else{
                    key = DigestUtils.md5Hex(JSONUtils.getJSonString(providerInfo));
                }
            } else {
                MagicInternalProviderInfo providerInfo = provider.getInternalProviderInfo();
                if(provider == null){
                    key = "";
                }else{
                    key = DigestUtils.md5Hex(JSONUtils.getJSonString(providerInfo));
                }
            }
            // Element 0 of the result holds the signature bytes; zipAndCopyToExportRoot reads
            // element 1 as the certificate.
            Object[] resultSign = getMplusExtApi().signMessage(key.getBytes("UTF-8"));
            return DigestUtils.md5Hex((byte[])resultSign[0]);
        } catch (Exception e) {
            throw new BusinessException(e);
        }
    }
    /**
     * A null provider counts as valid, which is what readProviderByImportFile returns when
     * provider.json is absent or blank. Otherwise the stored sign must equal a freshly computed
     * signProviderConfig value.
     */
    public boolean checkProvider(MagicExportProvider provider) throws BusinessException{
        if(provider != null){
            String identifier = signProviderConfig(provider);
            return identifier.equals(provider.getSign());
        }else{
            return true;
        }
    }
    // 读取企业证书
    X509Certificate corpPublicPath(File unzipFolder) throws BusinessException{
        // Reads only the certificate at corpSign/cer, the same file verifyZip uses, wrapping any
        // read error in BusinessException.
        try {
            File publicKey = new File(unzipFolder, magicExternalCorpSignFolderName + File.separator + magicExternalCorpSignCerName);
            return CertificateUtils.readCertKeyFromFile(publicKey.getPath());
        } catch (Exception e) {
            throw new BusinessException(e);
        }
    }
    /**
     * Recomputes the identifier from the current business id, version and method signatures and
     * compares it with the stored publicSign. Any change to those fields after signServiceConfig
     * makes this false; fields outside them are not covered.
     */
    public boolean checkServiceConfig(ServiceConfig sc) throws BusinessException {
        String identifier = generateConfigIdentifier(sc);
        return identifier.equals(sc.getPublicSign());
    }

    /**
     * Concatenates "_", the business id, the version and the method part, then returns the MD5 hex
     * of that text. Example: business id b1, version 2 and one method get with argument (id,
     * String) and return (Map, E) build "_b12get_id_String_Map_E" before hashing. StringBuilder
     * writes a null id or version as "null".
     */
    private String generateConfigIdentifier(ServiceConfig sc) {
        if (sc == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(string_append_separator);
        result.append(sc.getBusinessId());
        result.append(sc.getVersion());
        result.append(generateMethodConfigIdentifier(sc.getMethodConfig()));
        return DigestUtils.md5Hex(result.toString());
    }

    /**
     * 获取method config
     *
     * @param smcList
     * @return
     */
    private String generateMethodConfigIdentifier(List<ServiceMethodConfig> smcList) {
        // A null or empty list contributes nothing. Otherwise each method adds its name, argument
        // part and return part, all joined with "_". Methods go in list order, so reordering them
        // changes the identifier.
        if (smcList == null || smcList.isEmpty()) {
            return "";
        }
        List<String> result = new ArrayList<String>(smcList.size());
        for (ServiceMethodConfig smc : smcList) {
            result.add(smc.getMethodName());
            result.add(generateServiceArgsIdentifier(smc.getArgsConfig()));
            result.add(generateServiceReturnIdentifier(smc.getReturnConfig()));
        }
        return StringUtils.join(result, string_append_separator);
    }

    /**
     * The return part is type and entity type joined by "_"; StringUtils.join writes null elements
     * as empty text, so type Map with no entity type gives "Map_".
     */
    private String generateServiceReturnIdentifier(ReturnConfig rc) {
        if (rc == null) {
            return "";
        }
        List<String> result = new ArrayList<String>();
        result.add(rc.getType());
        result.add(rc.getEntityType());
        return StringUtils.join(result, string_append_separator);
    }

    /**
     * Lists each argument's name and type in order; for example (id, String) and (n, int) give
     * "id_String_n_int".
     */
    private String generateServiceArgsIdentifier(List<ServiceArgumentConfig> sacList) {
        if (sacList == null || sacList.isEmpty()) {
            return "";
        }
        List<String> result = new ArrayList<String>(sacList.size());
        for (ServiceArgumentConfig sac : sacList) {
            result.add(sac.getArgsName());
            result.add(sac.getType());
        }
        return StringUtils.join(result, string_append_separator);
    }

    /**
     * Unlike generateConfigIdentifier, this hashes the whole JSON form of the config, so every
     * serialized field affects the result.
     */
    protected String md5HexForServiceConfig(ServiceConfig sc) {
        return DigestUtils.md5Hex(JSONUtils.getJSonString(sc));
    }

    /**
     * Identity: returns the text unchanged.
     */
    protected String signature(String text) {
        return text;
    }

    /**
     * Creates <parent>/<businessId> with interface and corpSign subfolders and returns all three
     * in a MagicExportFileVo, the layout zipAndCopyToExportRoot expects. Only the business folder
     * itself gets deleteOnExit.
     */
    protected MagicExportFileVo createBusinessExportFolder(File parentFile, String businessId) {
        File tempMagicFolderItem = new File(parentFile, businessId);
        tempMagicFolderItem.deleteOnExit();
        tempMagicFolderItem.mkdirs();

        File interfaceFolder = new File(tempMagicFolderItem, magicRootFolderName);
        interfaceFolder.mkdirs();

        File corpSign = new File(tempMagicFolderItem, magicExternalCorpSignFolderName);
        corpSign.mkdirs();

        MagicExportFileVo result = new MagicExportFileVo();
        result.setRootFile(tempMagicFolderItem);
        result.setInterfaceFolder(interfaceFolder);
        result.setCorpSignFolder(corpSign);
        return result;
    }

    protected void saveServiceConfig(ServiceConfig sc, File parentFile) throws BusinessException {
        try {
            File serviceConfigFile = new File(parentFile, magicExportServiceConfigName);
            StreamUtils.writeStringToFile(serviceConfigFile.getPath(), JSONUtils.getJSonString(sc), "UTF-8");
        } catch (Exception e) {
            throw new BusinessException(e);
        }
    }

    /**
     * Packages a folder built by createBusinessExportFolder into <businessId>.zip and copies it
     * into exportRoot. With clear set, the business folder and the local zip are removed
     * afterwards; otherwise both stay on disk.
     */
    protected void zipAndCopyToExportRoot(File exportRoot, MagicExportFileVo serviceFile, boolean clear, String businessId) throws BusinessException {
        InputStream interfaceStream = null;
        try {
            File rootFile = serviceFile.getRootFile();
            File intefaceFolder = serviceFile.getInterfaceFolder();

            File interfaceZip = new File(rootFile, magicInterfaceZipName);
            // The interface folder must be complete by now: its contents are frozen into
            // interface.zip and the folder is then deleted, so the outer archive carries only the
            // zip.
            ZipUtil.zip(intefaceFolder, interfaceZip, false);
            // 删除Interface文件夹
            FileUtil.deleteFile(intefaceFolder);
            // Signing must come before the outer zip so that sign.checksum and cer end up inside
            // it; when the account check fails, nothing is written to corpSign.
            if(ValidityUtil.isValidMplusAccount()) {
                interfaceStream = new FileInputStream(interfaceZip);
                byte[] interfaceArray = IOUtility.toByteArray(interfaceStream);
                // The signature from element 0 becomes sign.checksum and the certificate from
                // element 1 becomes cer, the two files verifyZip reads back.
                Object[] signResult = getMplusExtApi().signMessage(interfaceArray);
                File corpSingFile = new File(serviceFile.getCorpSignFolder(), magicExternalCorpSignSignChechsumName);
                StreamUtils.writeByteArrayToFile((byte[]) signResult[0], corpSingFile.getPath());
                X509Certificate certificate = (X509Certificate) signResult[1];
                File corpPublicKeyPath = new File(serviceFile.getCorpSignFolder(), magicExternalCorpSignCerName);
                CertificateUtils.writeCertKeyToFile(certificate, corpPublicKeyPath.getPath());
            }
            // 将根目录压缩成zip
            File f = new File(rootFile.getParent(), businessId + ".zip");
            ZipUtil.zip(rootFile, f, false);
            // 将Zip拷贝到导出根目录
            File out = new File(exportRoot, File.separator + businessId + ".zip");
            IOUtility.copy(f, out);

            if (clear) {
                // 删除根目录
                FileUtil.deleteFile(rootFile);
                f.delete();
            }
        } catch (Exception e) {
            throw new BusinessException(e);
        } finally {
            // The stream is opened only on the signing branch, hence the null check.
            if (interfaceStream != null) {
                try {
                    interfaceStream.close();
                } catch (Exception e) {
                    throw new BusinessException(e);
                }
            }
        }
    }

    /**
     * Looks for interface/provider.json under unzipRoot and returns null when the file is missing
     * or its content is blank. Otherwise the JSON is parsed into MagicExportProvider, and read or
     * parse errors become BusinessException.
     */
    protected MagicExportProvider readProviderByImportFile(File unzipRoot) throws BusinessException {
        try {
            File providerFile = new File(unzipRoot, magicRootFolderName + File.separator + magicExportProviderInfoName);
            if (!providerFile.exists()) {
                return null;
            }
            String setStr = FileUtils.readFileToString(providerFile, "UTF-8");
            if (!Strings.isNotBlank(setStr)) {
                return null;
            }
            return JSONUtils.parseJSonStr_Class(setStr, MagicExportProvider.class);
        } catch (Exception e) {
            throw new BusinessException(e);
        }
    }
    public ICAP4MagicManager getCap4MagicManager() {
        return cap4MagicManager;
    }

    public void setCap4MagicManager(ICAP4MagicManager cap4MagicManager) {
        this.cap4MagicManager = cap4MagicManager;
    }

    public IMagicProviderDao getMagicProviderDao() {
        return magicProviderDao;
    }

    public void setMagicProviderDao(IMagicProviderDao magicProviderDao) {
        this.magicProviderDao = magicProviderDao;
    }

    public IMagicInterfaceDefineDao getMagicInterfaceDefineDao() {
        return magicInterfaceDefineDao;
    }

    public void setMagicInterfaceDefineDao(IMagicInterfaceDefineDao magicInterfaceDefineDao) {
        this.magicInterfaceDefineDao = magicInterfaceDefineDao;
    }
    /**
     * Needed by signProviderConfig and by signed exports, so it has to be injected before either
     * runs.
     */
    public MplusExtApi getMplusExtApi() {
        return mplusExtApi;
    }
    public void setMplusExtApi(MplusExtApi mplusExtApi) {
        this.mplusExtApi = mplusExtApi;
    }

}
