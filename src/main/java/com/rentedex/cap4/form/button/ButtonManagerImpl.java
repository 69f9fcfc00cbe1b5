/*
 * Installs a custom button package in five steps. The uploaded file is copied to the system temp
 * folder and that copy is checked as a "button" package. The original is then stored under the
 * cluster's shared "capCustomCtrls" folder, deployed into the application folder, and announced to
 * the other nodes as a custom-control reload. Any failing step throws BusinessException, and none
 * of the later steps run. validateManager must be injected before setupButton is called.
 */
package com.rentedex.cap4.form.button;

import com.rentedex.cap4.form.service.CAP4FormCache;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.validity.service.ValidateManager;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;

/**
 * Custom button packages share the custom controls' folder ("capCustomCtrls", see
 * CAP4FormCacheManager.deployCustomCtrl). A package is installed only when the licence engine
 * accepts it.
 */
public class ButtonManagerImpl implements ButtonManager {

    private static final Log LOGGER = CtpLogFactory.getLog(ButtonManagerImpl.class);

    private ValidateManager validateManager;

    private CAP4FormCacheManager cap4FormCacheManager;

    @Override
    public void setupButton(Map<String, Object> params) throws BusinessException {
        Object fileObj = params == null ? null : params.get("buttonPackage");
        // This rejects null params, a missing or non-File value, and a path that is not an
        // existing regular file, such as a directory.
        if (!(fileObj instanceof File) || !((File) fileObj).isFile()) {
            throw new BusinessException("按钮安装包不存在！");
        }
        File packageFile = (File) fileObj;
        // 校验在副本上进行（校验后副本被删除）
        File checkCopy = new File(SystemEnvironment.getSystemTempFolder(), "check-" + System.nanoTime() + "-" + packageFile.getName());
        try {
            FileUtils.copyFile(packageFile, checkCopy);
        } catch (IOException e) {
            throw new BusinessException("按钮安装包读取失败：" + packageFile.getName(), e);
        }
        Map<String, Object> result = validateManager.validatePackage(checkCopy, true, "button");
        // Only Boolean.TRUE under "success" passes; a missing key, a null result or the string
        // "true" all fail.
        if (result == null || !Boolean.TRUE.equals(result.get("success"))) {
            String msg = result == null ? null : (String) result.get("msg");
            throw new BusinessException(msg == null ? "按钮安装包校验不通过！" : msg);
        }
        String goodsId = params.get("goodsId") == null ? null : String.valueOf(params.get("goodsId"));
        String goodsName = params.get("goodsName") == null ? "" : String.valueOf(params.get("goodsName"));
        // With goodsId "42" and goodsName "Stamp" the name is "42-Stamp.zip"; without a goodsName
        // it is "42-.zip"; without a goodsId it is the uploaded file's own name.
        String name = goodsId == null ? packageFile.getName() : goodsId + "-" + goodsName + ".zip";
        File folder = SystemEnvironment.getClusterPublicFolder("capCustomCtrls");
        File target = new File(folder, name);
        try {
            // This refuses a name whose canonical path does not begin with the folder's, for
            // example a goodsName containing "../".
            if (!target.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
                throw new BusinessException("按钮安装包名称不合法：" + name);
            }
            // FileUtils.copyFile refuses to copy a file onto itself, so the copy is skipped when
            // the upload already is the stored file.
            if (!target.getCanonicalFile().equals(packageFile.getCanonicalFile())) {
                FileUtils.copyFile(packageFile, target);
            }
        } catch (IOException e) {
            throw new BusinessException("按钮安装包保存失败：" + name, e);
        }
        // The stored file is deployed, not the upload, so local and remote nodes deploy the same
        // package.
        FormUtil.deployCustomCtrl(target, new File(SystemEnvironment.getApplicationFolder()), true);
        if (cap4FormCacheManager != null) {
            // The key is goodsId when given, else the stored name, which suits reloadControl's
            // rule of matching a file named the key or starting with key plus "-". Without a cache
            // manager only this node deploys.
            cap4FormCacheManager.sendNotification(goodsId == null ? name : goodsId, CAP4FormCache.FormCacheType.CustomControl_Reload);
        }
        LOGGER.info("按钮安装完成：" + name);
    }

    public void setValidateManager(ValidateManager validateManager) {
        this.validateManager = validateManager;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }
}
