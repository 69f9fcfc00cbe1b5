/* Stand-in for the platform's node permission manager: the node permissions are the platform's fixed set, read from
 * com/rentedex/ctp/common/permission/node-permissions.json on the class path; every account shares them. */
package com.rentedex.ctp.common.permission.manager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.permission.vo.PermissionVO;

public class PermissionManagerImpl implements PermissionManager {

    static final String RESOURCE = "com/rentedex/ctp/common/permission/node-permissions.json";

    private List<PermissionVO> all;

    private synchronized List<PermissionVO> all() throws BusinessException {
        if (all == null) {
            InputStream in = PermissionManagerImpl.class.getClassLoader().getResourceAsStream(RESOURCE);
            if (in == null) {
                throw new BusinessException(RESOURCE + " is not on the class path");
            }
            try {
                all = JSON.parseArray(IOUtils.toString(in, StandardCharsets.UTF_8), PermissionVO.class);
            } catch (IOException e) {
                throw new BusinessException("Cannot read " + RESOURCE, e);
            } finally {
                IOUtils.closeQuietly(in);
            }
        }
        return all;
    }

    @Override
    public PermissionVO getDefaultPermissionByConfigCategory(String category, Long accountId) throws BusinessException {
        PermissionVO first = null;
        for (PermissionVO p : all()) {
            if (p.getCategory() != null && p.getCategory().equals(category)) {
                if (Boolean.TRUE.equals(p.getIsDefault())) {
                    return p;
                }
                if (first == null) {
                    first = p;
                }
            }
        }
        if (first == null) {
            throw new BusinessException("No node permission of category " + category);
        }
        return first;
    }

    @Override
    public List<PermissionVO> getPermission(String category, int enabled, Long accountId) throws BusinessException {
        List<PermissionVO> result = new ArrayList<PermissionVO>();
        for (PermissionVO p : all()) {
            if (p.getCategory() != null && p.getCategory().equals(category) && p.getEnabled() != null
                    && p.getEnabled() == enabled) {
                result.add(p);
            }
        }
        return result;
    }
}
