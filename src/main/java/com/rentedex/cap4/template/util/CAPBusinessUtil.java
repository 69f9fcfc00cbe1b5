/*
 * Moves custom template folders between the base and runtime areas, removes a frame folder when it
 * is the only thing left, builds the server URL prefix for a request, and reads or writes JSON
 * config files. Folder paths come from CAPBusinessTemplateUtil, and every copy runs from base to
 * runtime, so base is the source that runtime is rebuilt from. The methods share no state besides
 * the logger and need no call order.
 */
package com.rentedex.cap4.template.util;

import com.rentedex.cap4.template.bo.CAPBusinessTemplateBO;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.po.CAPBusinessTemplate;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.init.MclclzUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.TextEncoder;
import com.rentedex.ctp.util.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;

public class CAPBusinessUtil {
    private static final Log logger = CtpLogFactory.getLog(CAPBusinessUtil.class);


    /**
     * Loads the product info class by name, calls its getDogNo method reflectively, and hands the
     * String.valueOf of the result to TextEncoder.decode; a null result is passed on as null.
     */
    public static String getDogNo() {
        String dogNumber = null;
        Class<?> productInfoClass = MclclzUtil.ioiekc("com.rentedex.ctp.product.ProductInfo");
        Object invoke = MclclzUtil.invoke(productInfoClass, "getDogNo");
        if (invoke != null) {
            dogNumber = String.valueOf(invoke);
        }
        return TextEncoder.decode(dogNumber);
    }

    /**
     * A null list is logged and returns before any copy, so the frame folder is skipped too. Each
     * template is copied with isEdit false. The frame folder of the business index template type
     * is copied only when needCopyFrame is set, bizId is non-null and the base frame folder
     * exists.
     */
    public static void copyTemplatesFromBaseToRuntime(Long bizId, List<CAPBusinessTemplateBO> capBusinessTemplateBOS, boolean needCopyFrame) throws IOException {
        if (capBusinessTemplateBOS == null) {
            logger.info("copyTemplatesFromBaseToRuntime capBusinessTemplateBOS is null.");
            return;
        }
        for (CAPBusinessTemplateBO capBusinessTemplateBO : capBusinessTemplateBOS) {
            copyTemplateFromBaseToRuntime(capBusinessTemplateBO, false);
        }
        //复制框架文件
        if (needCopyFrame && bizId != null) {
            String src = CAPBusinessTemplateUtil.getBaseCustomTemplateBusinessFolder(String.valueOf(bizId),
                    CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType()) + "frame" + File.separator;
            String dest = CAPBusinessTemplateUtil.getRuntimeCustomTemplateBusinessFolder(String.valueOf(bizId),
                    CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType()) + "frame" + File.separator;
            File srcFile = new File(src);
            if (srcFile.exists()) {
                FileUtil.copyDirectory(srcFile, new File(dest));
            }
        }
    }

    /**
     * Resolves the same template under the base and runtime roots. A missing base folder is only
     * logged, so the caller gets no exception and the runtime copy stays as it was.
     */
    public static void copyTemplateFromBaseToRuntime(CAPBusinessTemplateBO bo, boolean isEdit) throws IOException {
        String copyFromPath = CAPBusinessTemplateUtil.getTemplatePath("base", bo, isEdit);
        File srcFile = new File(copyFromPath);
        if (srcFile.exists()) {
            String copyToPath = CAPBusinessTemplateUtil.getTemplatePath("runtime", bo, isEdit);
            FileUtil.copyDirectory(srcFile, new File(copyToPath));
        } else {
            logger.error("copy template to runtime , base is not exits " + copyFromPath);
        }
    }

    /**
     * Unlike the BO overload, this one does not check that the base path exists before passing
     * both paths to FileUtil.copyDirectory.
     */
    public static void copyTemplateFromBaseToRuntime(CAPBusinessTemplate template, boolean isEdit) throws IOException {
        //目标路径
        String copyToPath = CAPBusinessTemplateUtil.getTemplatePath("runtime", template, isEdit);
        //基准路径
        String copyFromPath = CAPBusinessTemplateUtil.getTemplatePath("base", template, isEdit);
        FileUtil.copyDirectory(copyFromPath, copyToPath);
    }

    /**
     * Returns false only when the path does not exist, and returns true otherwise, even when
     * nothing is deleted.
     */
    public static boolean deleteTemplateFrame(String businessPath) {
        File file = new File(businessPath);
        if (!file.exists()) {
            return false;
        }
        //先清除系统文件
        CAPBusinessTemplateUtil.clearMacOSFile(file);
        //当前目录下只有frame目录才删除
        String[] fileNames = file.list();
        if (fileNames.length > 0) {
            List<String> fileNameAfters =new ArrayList<>();
            for(int i=0;i<fileNames.length;i++){
                fileNameAfters.add(fileNames[i]);
            }
            // Deletes frame only when it is the sole entry; for example, entries [frame] are
            // deleted, while [frame, index.html] are kept.
            if (fileNameAfters.size() == 1 && "frame".equals(fileNameAfters.get(0))) {
                File frameFile = new File(file,"frame");
                FileUtil.deleteDirectory(frameFile);
                logger.info("delete frame execed " +  frameFile.getAbsolutePath());
            }
        }
        return true;
    }

    /**
     * Cleans base before runtime. Both results are ignored, so this returns true even when neither
     * folder exists.
     */
    public static boolean deleteTemplateFrame(Long bizId, int clientType) {
        String businessRuntimePath = CAPBusinessTemplateUtil.getRuntimeCustomTemplateBusinessFolder(String.valueOf(bizId),
                clientType);
        String businessBasePath = CAPBusinessTemplateUtil.getBaseCustomTemplateBusinessFolder(String.valueOf(bizId),
                clientType);

        deleteTemplateFrame(businessBasePath);
        deleteTemplateFrame(businessRuntimePath);
        return true;
    }

    /**
     * 获取系统服务的前缀
     */
    public static String getCtxServerHost(HttpServletRequest request,boolean ignore80443){
        // A null request falls back to the raw request of the current context.
        if(request == null){
            request = AppContext.getRawRequest();
        }

        String host = request.getScheme() +"://"+ request.getServerName();

        if(!ignore80443 || (request.getServerPort() != 80 && request.getServerPort()!= 443)){
            host += ":"+ request.getServerPort();
        }
        host += request.getContextPath();
        //保证结尾是/
        if(!host.endsWith("/")){
            host +="/";
        }

        return host;
    }

    /**
     * 读取门户配置文件内容
     */
    public static Map<String,Object> readConfigJSON(String configPath){
        // Returns null for a missing file, blank content, or text that fails to parse; each case
        // is logged rather than thrown, so callers must check for null.
        Map<String,Object> jsonObject = null;
        File fileConfigJSON = new File(configPath);
        if (fileConfigJSON.exists()) {
            String configStr = FileUtil.readFile(fileConfigJSON);
            if(Strings.isBlank(configStr)){
                logger.error("method readTemplateConfigJSON is error AND configStr is empty. "+ configPath);
                return null;
            }
            try {
                // If the parsed value is not a Map, this cast throws inside the try, so that case
                // is also logged and returns null.
                jsonObject = (Map<String,Object>)JSONUtil.parseJSONString(configStr);
            }catch (Exception e){
                logger.error("method readTemplateConfigJSON is error AND configStr is "+configStr,e);
            }
        } else {
            logger.error("method readTemplateConfigJSON is error AND configPath is not exits. "+ configPath);
        }
        return jsonObject;
    }

    public static void writeBaseTemplateConfigJSON(Integer clientType, Integer templateType, String dataId,
                                                   Map<String, Object> jsonObject,Long bizId){
        // Resolves the config file path under the base root from client type, template type, data
        // id and business id, then writes it through writeConfigJSON.
        String configJSONPath = CAPBusinessTemplateUtil.getTemplateConfigPath("base", clientType, templateType, dataId,bizId);
        writeConfigJSON(configJSONPath,jsonObject);
    }

    public static void writeConfigJSON(String configJSONPath,Map<String,Object> jsonObject){
        File fileConfigJSON = new File(configJSONPath);
        logger.info("写入自定义门户配置文件：" + configJSONPath + " !!! ");
        FileUtil.writeFile(fileConfigJSON, JSONUtil.toJSONString(jsonObject));
    }
}
