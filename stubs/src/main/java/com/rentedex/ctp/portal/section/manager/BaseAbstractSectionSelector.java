/* Stand-in for the platform's section selector base type (the tree of sections a space may add): only the members this module calls. */
package com.rentedex.ctp.portal.section.manager;

import java.util.List;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.portal.section.bo.SectionTreeNode;

public abstract class BaseAbstractSectionSelector {

    public abstract List<SectionTreeNode> selectSectionTreeData(String spaceType, String spaceId) throws BusinessException;

    public abstract List<SectionTreeNode> selectSectionTreeDataSearch(String spaceType, String spaceId, String searchWord)
            throws BusinessException;
}
