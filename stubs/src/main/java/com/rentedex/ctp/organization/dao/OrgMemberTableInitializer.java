/* Stand-in for the platform's organisation tables: at start-up the org_member table is made to hold exactly the
 * organisation data's members (id, name), so that the module's HQL joins on OrgMember find them, and the roles and
 * menus stored in table org_role are read back. */
package com.rentedex.ctp.organization.dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.rentedex.ctp.common.AbstractSystemInitializer;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.po.OrgMember;
import com.rentedex.ctp.privilege.dao.PrivilegeStore;

public class OrgMemberTableInitializer extends AbstractSystemInitializer {

    /** Before the module's initializers, which may query members. */
    @Override
    public int getSortOrder() {
        return -1000;
    }

    @Override
    public void initialize() {
        final SessionFactory sessionFactory = (SessionFactory) AppContext.getBean("sessionFactory");
        HibernateTransactionManager tm = (HibernateTransactionManager) AppContext.getBean("transactionManager");
        if (sessionFactory == null || tm == null) {
            throw new IllegalStateException("No sessionFactory/transactionManager bean: the host has not started");
        }
        final List<V3xOrgMember> members = OrgDataStore.getInstance().members();
        new TransactionTemplate(tm).execute(status -> {
            Session session = sessionFactory.getCurrentSession();
            Map<Long, String> wanted = new HashMap<Long, String>();
            for (V3xOrgMember m : members) {
                if (m.getId() != null) {
                    wanted.put(m.getId(), m.getName());
                }
            }
            List<OrgMember> rows = session.createQuery("from OrgMember", OrgMember.class).list();
            for (OrgMember row : rows) {
                if (!wanted.containsKey(row.getId())) {
                    session.delete(row);
                } else {
                    row.setName(wanted.remove(row.getId()));
                }
            }
            for (Map.Entry<Long, String> e : wanted.entrySet()) {
                session.save(new OrgMember(e.getKey(), e.getValue()));
            }
            OrgDataStore.getInstance().loadRoles();
            PrivilegeStore.getInstance().reload();
            return null;
        });
    }
}
