/* Stand-in for the platform's page functions: only the members this module calls. Organisation entities are written
 * "Type|id" (e.g. "Member|1001"), several joined by commas. */
package com.rentedex.ctp.common.taglibs.functions;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.PageContext;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.constants.ProductVersionEnum;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.organization.bo.V3xOrgEntity;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;

public final class Functions {

    private static final Log LOGGER = CtpLogFactory.getLog(Functions.class);

    /** Session key of the token that links carry against request forgery. */
    public static final String CSRF_TOKEN_KEY = "CSRFTOKEN";

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final String NAME_SEPARATOR = "、";

    private Functions() {
    }

    /** "&CSRFTOKEN=" and the session's token (made on first use), to append to a link. */
    public static String csrfSuffix() {
        Object token = AppContext.getSessionContext(CSRF_TOKEN_KEY);
        if (token == null) {
            byte[] b = new byte[16];
            RANDOM.nextBytes(b);
            token = Hex.encodeHexString(b);
            AppContext.putSessionContext(CSRF_TOKEN_KEY, token);
        }
        return "&" + CSRF_TOKEN_KEY + "=" + token;
    }

    /** The address of the member's avatar image (the default picture, tagged with the member). */
    public static String getAvatarImageUrl(Long memberId) {
        return SystemEnvironment.getContextPath() + "/apps_res/v3xmain/images/personal/pic.gif?memberId=" + memberId;
    }

    /** The product version. */
    public static String getVersion() {
        return ProductVersionEnum.getCurrentVersion().name();
    }

    private static OrgManager orgManager() {
        return (OrgManager) AppContext.getBean("orgManager");
    }

    /** Whether the user holds the role (by role name) in the account the user is signed in to. */
    public static boolean isRole(String roleName, User user) {
        if (roleName == null || user == null || user.getId() == null) {
            return false;
        }
        Long account = user.getLoginAccount() != null ? user.getLoginAccount() : user.getAccountId();
        try {
            List<V3xOrgMember> members = orgManager().getMembersByRole(account, roleName);
            if (members != null) {
                for (V3xOrgMember m : members) {
                    if (m != null && user.getId().equals(m.getId())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Cannot read the members of role " + roleName, e);
        }
        return false;
    }

    /** The value of the element's property: a map entry, or its getter. */
    private static Object property(Object element, String name) {
        if (element == null || name == null) {
            return null;
        }
        if (element instanceof Map) {
            return ((Map<?, ?>) element).get(name);
        }
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String prefix : new String[] { "get", "is" }) {
            try {
                Method m = element.getClass().getMethod(prefix + cap);
                return m.invoke(element);
            } catch (NoSuchMethodException e) {
                // try the next prefix
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot read " + name + " of " + element, e);
            }
        }
        throw new IllegalArgumentException(element.getClass().getName() + " has no property " + name);
    }

    /** "Type|id" of each element (its type and id properties), joined by commas. */
    public static String parseElements(List<?> elements, String idProperty, String typeProperty) {
        StringBuilder sb = new StringBuilder();
        if (elements != null) {
            for (Object e : elements) {
                Object id = property(e, idProperty);
                Object type = property(e, typeProperty);
                if (id == null || type == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(type).append('|').append(id);
            }
        }
        return sb.toString();
    }

    /** The names of the elements' organisation entities (by their id and type properties). */
    public static String showOrgEntities(List<?> elements, String idProperty, String typeProperty, PageContext pageContext) {
        return showOrgEntities(parseElements(elements, idProperty, typeProperty), pageContext);
    }

    /** The names of the entities of a "Type|id,Type|id" text, joined by "、"; unknown entities are left out. */
    public static String showOrgEntities(String typeAndIds, PageContext pageContext) {
        if (typeAndIds == null || typeAndIds.trim().isEmpty()) {
            return "";
        }
        List<String> names = new ArrayList<String>();
        for (String part : typeAndIds.split(",")) {
            String[] ti = part.trim().split("\\|");
            if (ti.length < 2) {
                continue;
            }
            try {
                V3xOrgEntity entity = orgManager().getEntity(ti[0].trim(), Long.valueOf(ti[1].trim()));
                if (entity != null && entity.getName() != null) {
                    names.add(entity.getName());
                }
            } catch (NumberFormatException e) {
                LOGGER.warn("Not an entity id: " + part);
            } catch (Exception e) {
                LOGGER.warn("Cannot read entity " + part, e);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            if (sb.length() > 0) {
                sb.append(NAME_SEPARATOR);
            }
            sb.append(n);
        }
        return sb.toString();
    }
}
