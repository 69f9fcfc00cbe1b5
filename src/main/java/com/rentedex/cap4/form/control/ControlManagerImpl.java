/*
 * Keeps custom control packages in the cluster's shared folder. It lists them, sets each
 * registered custom control's validity from a cloud licence check, redeploys packages on a reload,
 * and installs new ones. installPackage checks a temp copy of the upload, stores the upload under
 * a derived name, deploys it locally, and sends a CustomControl_Reload notification. That
 * notification is keyed the same way reloadControl matches file names. installPackage and
 * getCtrlFolder are static and package-visible, so they hold no instance state, and the managers
 * must be passed in. validateManager is set through its setter before use, while
 * cap4FormCacheManager may stay null.
 */
package com.rentedex.cap4.form.control;

import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldCtrl;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldCustomCtrl;
import com.rentedex.cap4.form.service.CAP4FormCache;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.validity.service.ValidateManager;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;

/**
 * Custom controls kept as packages (zip) in the cluster's shared folder "capCustomCtrls", named
 * "goodsId-goodsName.zip" when they come from the mall, and deployed into the application folder.
 * A package is installed only when the licence engine accepts it, and a registered control is
 * valid only while the cloud account holds its licence.
 */
public class ControlManagerImpl implements ControlManager {

    private static final Log LOGGER = CtpLogFactory.getLog(ControlManagerImpl.class);

    /**
     * The same folder name appears as a literal in ButtonManagerImpl, so both package kinds share
     * one folder.
     */
    static final String CUSTOM_CTRL_FOLDER = "capCustomCtrls";

    private ValidateManager validateManager;

    private CAP4FormCacheManager cap4FormCacheManager;

    @Override
    public List<Map<String, Object>> getAllControls() throws BusinessException {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // listFiles returns null when the path is not a readable directory, and that case yields
        // an empty list.
        File[] files = getCtrlFolder().listFiles();
        if (files == null) {
            return list;
        }
        for (File f : files) {
            // Subfolders are skipped; only regular files count as packages.
            if (!f.isFile()) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("name", f.getName());
            // Size is in bytes; lastModified is 0 when unknown, which becomes the epoch date.
            m.put("size", f.length());
            m.put("modifyDate", new Date(f.lastModified()));
            list.add(m);
        }
        LOGGER.info("已安装自定义控件/按钮包：" + list.size() + "个");
        return list;
    }

    @Override
    public void validateFormFieldCtrl(List<FormFieldCtrl> customCtrls) throws BusinessException {
        if (customCtrls == null) {
            return;
        }
        for (FormFieldCtrl ctrl : customCtrls) {
            // Built-in controls are skipped; only FormFieldCustomCtrl instances get a licence
            // check.
            if (!(ctrl instanceof FormFieldCustomCtrl)) {
                continue;
            }
            FormFieldCustomCtrl customCtrl = (FormFieldCustomCtrl) ctrl;
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("key", customCtrl.getKey());
            // There is one cloud check per custom control, with params carrying only its key.
            boolean valid = validateManager.validateCloud(params);
            // The flag is set on every run, in both directions, so a control whose licence lapses
            // turns invalid on a later call.
            customCtrl.setValid(valid);
            if (!valid) {
                LOGGER.info("自定义控件许可验证不通过：" + customCtrl.getKey());
            }
        }
    }

    @Override
    public void reloadControl(String key) {
        File folder;
        try {
            // The folder lookup can throw BusinessException, which this method does not declare,
            // so it is caught here.
            folder = getCtrlFolder();
        } catch (BusinessException e) {
            // a cluster notification has no caller to report to: the failure is logged
            LOGGER.error("自定义控件目录不可用，未能重新部署：" + key, e);
            return;
        }
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        File applicationFolder = new File(SystemEnvironment.getApplicationFolder());
        boolean matched = false;
        for (File f : files) {
            // Key "42" matches "42" and "42-Stamp.zip" but not "420-x.zip"; a null key matches
            // nothing.
            if (f.isFile() && key != null && (f.getName().equals(key) || f.getName().startsWith(key + "-"))) {
                FormUtil.deployCustomCtrl(f, applicationFolder, true);
                matched = true;
            }
        }
        // A null or unknown key, or a key with no file, redeploys every package in the folder.
        if (!matched) {
            // 未指定或找不到对应的包时，重新部署全部
            for (File f : files) {
                if (f.isFile()) {
                    FormUtil.deployCustomCtrl(f, applicationFolder, true);
                }
            }
        }
        LOGGER.info("自定义控件重新部署：" + key);
    }

    @Override
    public void setupContrl(Map<String, Object> params) throws BusinessException {
        // "contrlPackage" is the parameter key the interface documents for controls.
        installPackage(params, "contrlPackage", validateManager, cap4FormCacheManager);
        LOGGER.info("控件安装完成");
    }

    /**
     * Checks a package (on a copy, which the check removes), then keeps it in the shared folder,
     * deploys it and tells the other nodes to deploy it too.
     */
    static void installPackage(Map<String, Object> params, String fileKey, ValidateManager validateManager,
            CAP4FormCacheManager cap4FormCacheManager) throws BusinessException {
        Object fileObj = params == null ? null : params.get(fileKey);
        // This rejects null params, a missing or non-File value, and a path that is not an
        // existing regular file.
        if (!(fileObj instanceof File) || !((File) fileObj).isFile()) {
            throw new BusinessException("安装包不存在！");
        }
        File packageFile = (File) fileObj;
        // The nanoTime prefix keeps concurrent checks of same-named packages apart in the temp
        // folder.
        File checkCopy = new File(SystemEnvironment.getSystemTempFolder(), "check-" + System.nanoTime() + "-" + packageFile.getName());
        try {
            FileUtils.copyFile(packageFile, checkCopy);
        } catch (IOException e) {
            throw new BusinessException("安装包读取失败：" + packageFile.getName(), e);
        }
        // Controls use validateCtrl, where ButtonManagerImpl uses validatePackage with the
        // "button" type.
        Map<String, Object> result = validateManager.validateCtrl(checkCopy);
        // Only Boolean.TRUE under "success" passes; the check's own "msg", when present, becomes
        // the exception text.
        if (result == null || !Boolean.TRUE.equals(result.get("success"))) {
            String msg = result == null ? null : (String) result.get("msg");
            throw new BusinessException(msg == null ? "安装包校验不通过！" : msg);
        }
        String goodsId = params.get("goodsId") == null ? null : String.valueOf(params.get("goodsId"));
        String goodsName = params.get("goodsName") == null ? null : String.valueOf(params.get("goodsName"));
        // For example, goodsId "42" with no goodsName gives "42-.zip", and with goodsName "Map"
        // gives "42-Map.zip".
        String name = goodsId == null ? packageFile.getName() : goodsId + "-" + (goodsName == null ? "" : goodsName) + ".zip";
        File target = new File(getCtrlFolder(), name);
        try {
            // A name whose canonical path leaves the folder, such as one holding "../", is refused
            // before any copy.
            if (!target.getCanonicalPath().startsWith(getCtrlFolder().getCanonicalPath())) {
                throw new BusinessException("安装包名称不合法：" + name);
            }
            // The copy is skipped when the upload already is the stored file, since
            // FileUtils.copyFile refuses to copy a file onto itself.
            if (!target.getCanonicalFile().equals(packageFile.getCanonicalFile())) {
                FileUtils.copyFile(packageFile, target);
            }
        } catch (IOException e) {
            throw new BusinessException("安装包保存失败：" + name, e);
        }
        // The stored file is deployed, so this node and the notified nodes use the same package.
        FormUtil.deployCustomCtrl(target, new File(SystemEnvironment.getApplicationFolder()), true);
        if (cap4FormCacheManager != null) {
            // goodsId is sent when given, so reloadControl on other nodes matches "goodsId-…zip";
            // otherwise the exact file name is sent.
            cap4FormCacheManager.sendNotification(goodsId == null ? name : goodsId, CAP4FormCache.FormCacheType.CustomControl_Reload);
        }
    }

    /**
     * The folder comes from SystemEnvironment, whose failure surfaces as the declared
     * BusinessException.
     */
    static File getCtrlFolder() throws BusinessException {
        return SystemEnvironment.getClusterPublicFolder(CUSTOM_CTRL_FOLDER);
    }

    public void setValidateManager(ValidateManager validateManager) {
        this.validateManager = validateManager;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }
}
