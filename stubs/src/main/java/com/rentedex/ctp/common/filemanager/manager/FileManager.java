/* Stand-in for the platform's file manager (files kept under the base folder, their metadata in ctp_file): only the
 * members this module calls. */
package com.rentedex.ctp.common.filemanager.manager;

import java.io.File;
import java.util.Date;

import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.filemanager.V3XFile;

public interface FileManager {

    /** The upload folder of that day (base folder/upload/yyyy/MM/dd), made when create. */
    String getFolder(Date date, boolean create) throws BusinessException;

    /** The upload folder of today. */
    String getNowFolder(boolean create) throws BusinessException;

    /** The stored file of that id, or null when there is none. */
    File getFile(Long fileId) throws BusinessException;

    /** The stored file of that id in the folder of that day (of its stored day when the file is not there), or null. */
    File getFile(Long fileId, Date createDate) throws BusinessException;

    /** The metadata of the stored file, or null. */
    V3XFile getV3XFile(Long fileId) throws BusinessException;

    /** Copies the file into the store under a new id, with its metadata (when saveDb). */
    V3XFile save(File file, ApplicationCategoryEnum category, String filename, Date createDate, boolean saveDb)
            throws BusinessException;

    /** Copies the stored file under a new id; without metadata row when onlyPhysical. */
    V3XFile clone(Long fileId, boolean onlyPhysical) throws BusinessException;

    /** Removes the stored file (its metadata stays). */
    void deletePhysicsFile(Long fileId) throws BusinessException;

    /** Removes the metadata of the file, and the file itself when deletePhysics. */
    void deleteFile(Long fileId, boolean deletePhysics) throws BusinessException;
}
