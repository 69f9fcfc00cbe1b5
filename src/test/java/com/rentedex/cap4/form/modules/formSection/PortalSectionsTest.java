/*
 * An integration test of portal sections for an app's unflow query. It adds a query granted to
 * member 1001 to a published form, links that form to a stored app, signs in, and asks the section
 * tree and the query result section about it. The section is then checked for its name, its iframe
 * page and who may use it, once with the grant in place and once after the grant is moved to
 * another member.
 */
package com.rentedex.cap4.form.modules.formSection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.rentedex.cap4.form.FormTestSupport;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.po.CapBizConfigItem;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.form.po.FormModuleAuth;
import com.rentedex.ctp.portal.section.bo.SectionTreeNode;
import com.rentedex.ctp.portal.section.templete.IframeTemplete;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.UUIDLong;

/** Portal sections: an app's unflow queries offered in the section tree and shown by the query result section. */
class PortalSectionsTest {

    @Test
    void anAppsUnflowQueriesAreOfferedAndShownAsSections() throws Exception {
        CapBizConfig app = FormTestSupport.storedApp("门户应用");
        FormBean form = FormTestSupport.publishedForm("门户表单");
        FormBindAuthBean query = new FormBindAuthBean();
        query.setId(UUIDLong.longUUID());
        query.setName("门户查询");
        // The query is granted to member 1001 only.
        FormModuleAuth right = new FormModuleAuth();
        right.setOrgId(1001L);
        query.getModuleAuthList().add(right);
        form.getBind().addFormBindAuthBean(query);
        CapBizConfigItem item = new CapBizConfigItem();
        // The id is set here before the save.
        item.setIdIfNew();
        item.setBizId(app.getId());
        item.setFormId(form.getId());
        item.setName(form.getFormName());
        item.setCreateTime(new Date());
        DBAgent.save(item);

        // Signing in comes before the tree is asked, so the nodes are built for the signed-in
        // member.
        FormTestSupport.signIn();
        UnflowSectionManagerImpl tree = (UnflowSectionManagerImpl) HostTestSupport.context().getBean("unflowSectionManager");
        // Two nodes are expected, the second being the query; the first is not checked.
        List<SectionTreeNode> nodes = tree.getTreeNodeList(String.valueOf(app.getId()), null, 1L);
        assertEquals(2, nodes.size(), nodes.toString());
        // A board id joins the form id and the query id with "|".
        String board = form.getId() + "|" + query.getId();
        assertEquals("门户查询", nodes.get(1).getSectionName());
        assertEquals(board, nodes.get(1).getSingleBoardId());
        // A search text that matches no query gives an empty tree.
        assertTrue(tree.getTreeNodeList(String.valueOf(app.getId()), "没有", 1L).isEmpty(), "a search that matches nothing");

        CAP4UnflowQueryResultSection section = (CAP4UnflowQueryResultSection) HostTestSupport.context()
                .getBean("cap4UnflowQueryResultSection");
        Map<String, String> preference = new HashMap<String, String>();
        preference.put("singleBoardId", board);
        assertEquals("门户查询", section.getName(preference));
        assertTrue(section.isAllowUserUsed(board));
        // With the singleData style the section resolves to an iframe template whose URL names the
        // query and the form.
        preference.put("_style", "singleData");
        assertEquals("iframeTemplete", section.getResolveFunction(preference));
        String url = ((IframeTemplete) section.projection(preference)).getUrl();
        assertTrue(url.contains("method=unflowQuerySingleDataSection&queryId=" + query.getId() + "&formId=" + form.getId()), url);
        // The grant is changed on the object already added to the form, and the section then
        // refuses the board.
        right.setOrgId(1006L);
        assertTrue(!section.isAllowUserUsed(board), "only members the query is granted to");
    }
}
