/*
 * Turns stored logos into display rows for a caller. It fetches every logo through the DAO, orders
 * them by ascending sort value, and flattens each one into a map of strings and flags. For each
 * logo it asks the file manager whether its file can still be found. Lookups by file id pass
 * straight through to the DAO. Both collaborators are set only through the setters below and must
 * be set before any call.
 */
package com.rentedex.cap4.form.logo;

import com.rentedex.cap4.form.po.CAPLogo;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.util.DateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CAPLogoManagerImpl implements CAPLogoManager {
    private CAPLogoDao capLogoDAO;
    private FileManager fileManager;
    @Override
    public List<Map<String, Object>> getAllLogos() throws BusinessException {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        List<CAPLogo> allLogos = capLogoDAO.getAllLogos();
        //排序
        Collections.sort(allLogos, new Comparator<CAPLogo>() {
            public int compare(CAPLogo o1, CAPLogo o2) {
                // The list from the DAO is sorted in place in ascending sort order, so logos with
                // sort 3, 1, 2 come out as 1, 2, 3.
                int level1 = o1.getSort() ;
                int level2 = o2.getSort();
                return (level1 - level2);
            }
        });
        for(CAPLogo capLogo:allLogos){
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id",String.valueOf(capLogo.getId()));
            map.put("sort",capLogo.getSort());
            Long fileUrl = capLogo.getFileUrl();
            // id and fileUrl are sent as strings, so a null file id becomes the text "null" rather
            // than a missing value.
            map.put("fileUrl",String.valueOf(fileUrl));
            Date createDate = capLogo.getCreateDate();
            map.put("createDate", DateUtil.format(createDate, "yyyy-MM-dd"));
            // exist is true only when getFile returns a non-null File for this file id and
            // creation date.
            File file = fileManager.getFile(fileUrl,createDate);
            map.put("exist",null != file);
            result.add(map);
        }
        return result;
    }
    @Override
    public boolean updateLogo(CAPLogo CAPLogo) throws BusinessException {
        return false;
    }

    @Override
    public CAPLogo findByFileUrl(Long fileUrl) throws BusinessException {
        return capLogoDAO.findByFileUrl(fileUrl);
    }

    public void setFileManager(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    public void setCapLogoDAO(CAPLogoDao capLogoDAO) {
        this.capLogoDAO = capLogoDAO;
    }
}
