package com.rentedex.cap4.form.modules.mutibusinessmenu;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.rentedex.cap4.form.po.CapMutiBusinessMenu;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.util.UUIDLong;

/** Multi-app menus: /cap4/mutiBusinessMenu.do and Ajax mutiBusinessMenuManager over table CapMutiBusinessMenu. */
class MutiBusinessMenuJobsTest {

    @Test
    void aMenuIsShownForEditingAndDeleted() throws Exception {
        MutiBusinessMenuDAO dao = (MutiBusinessMenuDAO) HostTestSupport.context().getBean("mutiBusinessMenuDAO");
        CapMutiBusinessMenu menu = new CapMutiBusinessMenu();
        menu.setIdIfNew();
        menu.setName("复合" + System.nanoTime());
        menu.setMenuId(UUIDLong.longUUID());
        menu.setOrgAccountId(1L);
        menu.setCreateUser(1001L);
        menu.setCreateDate(new Date());
        menu.setUpdateDate(new Date());
        menu.setSort(0);
        menu.setDelFlag(0);
        dao.saveOrUpdateMutiBusinessMenu(menu);

        HostTestSupport.Answer list = HostTestSupport.get("/ajax.do?managerName=mutiBusinessMenuManager"
                + "&managerMethod=listMutiBusinessMenus&arguments=" + URLEncoder.encode("[{\"page\":1,\"size\":100},{}]", "UTF-8"));
        assertTrue(list.status == 200 && list.body.contains("\"name\":\"" + menu.getName() + "\""), "listed with its creator: " + list);
        HostTestSupport.Answer edit = HostTestSupport.get("/cap4/mutiBusinessMenu.do?method=newMutiMenu&mutiBusinessMenuId=" + menu.getId());
        assertTrue(edit.body.contains(menu.getName()), edit.toString());
        HostTestSupport.Answer none = HostTestSupport.get("/cap4/mutiBusinessMenu.do?method=newMutiMenu");
        assertTrue(none.body.contains("id=\"noauth\""), "editing needs a menu id: " + none);
        HostTestSupport.Answer del = HostTestSupport.get("/ajax.do?managerName=mutiBusinessMenuManager"
                + "&managerMethod=deleteMutiBusinessMenuById&arguments=" + URLEncoder.encode("[\"" + menu.getId() + "\"]", "UTF-8"));
        assertTrue(del.body.contains("\"success\":true"), del.toString());
        assertNull(dao.findMutiBusinessMenuById(menu.getId()));
    }
}
