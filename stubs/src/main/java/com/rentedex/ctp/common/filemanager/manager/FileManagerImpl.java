/* Stand-in for the platform's file manager: a file of id N stored on day D is base folder/upload/yyyy/MM/dd/N; its
 * metadata is a row of ctp_file. */
package com.rentedex.ctp.common.filemanager.manager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.filemanager.V3XFile;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.UUIDLong;

public class FileManagerImpl implements FileManager {

    private static File uploadRoot() {
        return new File(SystemEnvironment.getBaseFolder(), "upload");
    }

    @Override
    public String getFolder(Date date, boolean create) throws BusinessException {
        String day = new SimpleDateFormat("yyyy" + File.separator + "MM" + File.separator + "dd").format(
                date == null ? new Date() : date);
        File folder = new File(uploadRoot(), day);
        if (create && !folder.isDirectory() && !folder.mkdirs()) {
            throw new BusinessException("Cannot make the folder " + folder.getAbsolutePath());
        }
        return folder.getAbsolutePath();
    }

    @Override
    public String getNowFolder(boolean create) throws BusinessException {
        return getFolder(new Date(), create);
    }

    @Override
    public File getFile(Long fileId) throws BusinessException {
        if (fileId == null) {
            return null;
        }
        V3XFile meta = getV3XFile(fileId);
        return getFile(fileId, meta == null ? new Date() : meta.getCreateDate());
    }

    @Override
    public File getFile(Long fileId, Date createDate) throws BusinessException {
        if (fileId == null) {
            return null;
        }
        File f = new File(getFolder(createDate, false), String.valueOf(fileId));
        if (f.isFile()) {
            return f;
        }
        V3XFile meta = getV3XFile(fileId);
        if (meta != null && meta.getCreateDate() != null) {
            f = new File(getFolder(meta.getCreateDate(), false), String.valueOf(fileId));
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }

    @Override
    public V3XFile getV3XFile(Long fileId) {
        return fileId == null ? null : (V3XFile) DBAgent.get(V3XFile.class, fileId);
    }

    private V3XFile store(File source, Integer category, String filename, String mimeType, Date createDate,
            boolean saveDb) throws BusinessException {
        Date date = createDate == null ? new Date() : createDate;
        V3XFile meta = new V3XFile();
        meta.setId(UUIDLong.longUUID());
        File target = new File(getFolder(date, true), String.valueOf(meta.getId()));
        try {
            FileUtils.copyFile(source, target);
        } catch (IOException e) {
            throw new BusinessException("Cannot store the file " + source.getName(), e);
        }
        meta.setFilename(filename == null ? source.getName() : filename);
        meta.setMimeType(mimeType);
        meta.setCategory(category);
        meta.setSize(target.length());
        meta.setCreateDate(date);
        meta.setUpdateDate(new Date());
        meta.setCreateMember(AppContext.currentUserId());
        meta.setAccountId(AppContext.currentAccountId());
        meta.setStoragePath(target.getAbsolutePath());
        if (saveDb) {
            DBAgent.save(meta);
        }
        return meta;
    }

    @Override
    public V3XFile save(File file, ApplicationCategoryEnum category, String filename, Date createDate, boolean saveDb)
            throws BusinessException {
        if (file == null || !file.isFile()) {
            throw new BusinessException("No file to store: " + file);
        }
        return store(file, category == null ? null : category.getKey(), filename, null, createDate, saveDb);
    }

    @Override
    public V3XFile clone(Long fileId, boolean onlyPhysical) throws BusinessException {
        File source = getFile(fileId);
        if (source == null) {
            throw new BusinessException("No stored file " + fileId);
        }
        V3XFile old = getV3XFile(fileId);
        return store(source, old == null ? null : old.getCategory(), old == null ? source.getName() : old.getFilename(),
                old == null ? null : old.getMimeType(), new Date(), !onlyPhysical);
    }

    @Override
    public void deletePhysicsFile(Long fileId) throws BusinessException {
        File f = getFile(fileId);
        if (f != null && !f.delete()) {
            throw new BusinessException("Cannot delete the file " + f.getAbsolutePath());
        }
    }

    @Override
    public void deleteFile(Long fileId, boolean deletePhysics) throws BusinessException {
        if (fileId == null) {
            return;
        }
        if (deletePhysics) {
            deletePhysicsFile(fileId);
        }
        V3XFile meta = getV3XFile(fileId);
        if (meta != null) {
            DBAgent.delete(meta);
        }
    }
}
