/*
 * Reads logo records through DBAgent, either loading every stored CAPLogo or running an HQL query
 * on a single file id and keeping the first match. updateLogo writes nothing and always reports
 * false.
 */
package com.rentedex.cap4.form.logo;

import com.rentedex.cap4.form.po.CAPLogo;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DBAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Returns the first logo whose fileUrl matches; an empty result returns null.
 */
public class CAPLogoDaoImpl implements CAPLogoDao {

    @Override
    public List<CAPLogo> getAllLogos() throws BusinessException {
        List<CAPLogo> logos = DBAgent.loadAll(CAPLogo.class);
        return logos;
    }

    @Override
    public boolean updateLogo(CAPLogo CAPLogo) throws BusinessException {
        return false;
    }

    @Override
    public CAPLogo findByFileUrl(Long fileUrl) {
        // The named parameter :fileUrl must match the key put into the map below, or the query has
        // no value for it.
        String hql = "from CAPLogo as c where c.fileUrl=:fileUrl";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("fileUrl", fileUrl);
        List<CAPLogo> logos = DBAgent.find(hql, map);
        return logos.isEmpty() ? null : logos.get(0);
    }
}
