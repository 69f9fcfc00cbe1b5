/* Stand-in for the platform's database agent: only the members this module calls. Hands on to Hibernate 5.6 over the
 * host's session factory: inside a request (or any Spring transaction) the thread's session is used; elsewhere each
 * call runs in its own short transaction. */
package com.rentedex.ctp.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.NonUniqueObjectException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.rentedex.ctp.common.AppContext;

public final class DBAgent {

    private static final Pattern SELECT_FROM = Pattern.compile(
            "^\\s*select\\s+(distinct\\s+)?([\\w.]+)\\s+from\\s", Pattern.CASE_INSENSITIVE);

    private static final Pattern ORDER_BY = Pattern.compile("\\sorder\\s+by\\s", Pattern.CASE_INSENSITIVE);

    /** An HQL that already counts (one row: the count), e.g. "select count(id) from X where ...". */
    private static final Pattern COUNT_SELECT = Pattern.compile("^\\s*select\\s+count\\s*\\([^)]*\\)\\s+from\\s",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern GROUP_BY = Pattern.compile("\\sgroup\\s+by\\s", Pattern.CASE_INSENSITIVE);

    private DBAgent() {
    }

    /** Work on a Hibernate session. */
    private interface Work<T> {
        T run(Session session);
    }

    private static SessionFactory sessionFactory() {
        SessionFactory sf = (SessionFactory) AppContext.getBean("sessionFactory");
        if (sf == null) {
            throw new IllegalStateException("No sessionFactory bean: the host has not started");
        }
        return sf;
    }

    private static <T> T inSession(final Work<T> work) {
        final SessionFactory sf = sessionFactory();
        if (TransactionSynchronizationManager.hasResource(sf)) {
            return work.run(sf.getCurrentSession());
        }
        HibernateTransactionManager tm = (HibernateTransactionManager) AppContext.getBean("transactionManager");
        return new TransactionTemplate(tm).execute(status -> work.run(sf.getCurrentSession()));
    }

    // ---- queries ----

    private static void bind(Query<?> query, Object params) {
        if (params == null) {
            return;
        }
        if (params instanceof Map) {
            // as the platform's query layer: only the named parameters the query has are set, the others are left
            java.util.Set<String> named = query.getParameterMetadata().getNamedParameterNames();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) params).entrySet()) {
                String name = String.valueOf(e.getKey());
                if (!named.contains(name)) {
                    continue;
                }
                Object value = e.getValue();
                if (value instanceof Collection || value instanceof Object[]) {
                    List<Object> values = new ArrayList<Object>();
                    for (Object v : value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value)) {
                        values.add(asParameterType(query, name, v));
                    }
                    query.setParameterList(name, values);
                } else {
                    query.setParameter(name, asParameterType(query, name, value));
                }
            }
        } else if (params instanceof Object[]) {
            Object[] values = (Object[]) params;
            for (int i = 0; i < values.length; i++) {
                query.setParameter(i, values[i]);
            }
        } else if (params instanceof List) {
            List<?> values = (List<?>) params;
            for (int i = 0; i < values.size(); i++) {
                query.setParameter(i, values.get(i));
            }
        } else {
            query.setProperties(params);
        }
    }

    /**
     * A text or number given for a parameter of another basic type (a Long property compared with "123") is converted
     * to that type, as Hibernate converts such values; a value it cannot convert goes as given.
     */
    private static Object asParameterType(Query<?> query, String name, Object value) {
        if (!(value instanceof String) && !(value instanceof Number)) {
            return value;
        }
        org.hibernate.type.Type type = query.getParameterMetadata().getQueryParameter(name).getHibernateType();
        if (!(type instanceof org.hibernate.type.AbstractStandardBasicType) || type.getReturnedClass().isInstance(value)) {
            return value;
        }
        try {
            return ((org.hibernate.type.AbstractStandardBasicType<?>) type).getJavaTypeDescriptor().wrap(value, null);
        } catch (RuntimeException e) {
            return value;
        }
    }

    /** Positional "?" become JPA-style "?0", "?1" …, as Hibernate 5.6 wants them. */
    private static String positional(String hql, Object params) {
        if (!(params instanceof Object[]) && !(params instanceof List)) {
            return hql;
        }
        StringBuilder sb = new StringBuilder(hql.length() + 8);
        int n = 0;
        boolean quoted = false;
        for (int i = 0; i < hql.length(); i++) {
            char c = hql.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            }
            sb.append(c);
            if (c == '?' && !quoted && (i + 1 >= hql.length() || !Character.isDigit(hql.charAt(i + 1)))) {
                sb.append(n++);
            }
        }
        return sb.toString();
    }

    private static String countQuery(String hql) {
        String body = hql;
        Matcher order = ORDER_BY.matcher(body);
        int last = -1;
        while (order.find()) {
            last = order.start();
        }
        if (last >= 0 && body.indexOf(')', last) < 0) {
            body = body.substring(0, last);
        }
        String trimmed = body.trim();
        if (trimmed.regionMatches(true, 0, "from ", 0, 5)) {
            return "select count(*) " + trimmed;
        }
        Matcher m = SELECT_FROM.matcher(trimmed);
        if (m.find()) {
            return "select count(" + (m.group(1) == null ? "" : "distinct ") + m.group(2) + ") from "
                    + trimmed.substring(m.end());
        }
        return null;
    }

    // ---- a top-level "A UNION B" (HQL has none: each part runs alone and the rows are combined) ----

    /** The parts of a query split at its top-level UNION / UNION ALL (not inside brackets or quotes); one part if none. */
    private static List<String> unionParts(String hql, boolean[] distinct) {
        List<String> parts = new ArrayList<String>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < hql.length(); i++) {
            char c = hql.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && hql.regionMatches(true, i, "union", 0, 5)
                    && (i == 0 || !Character.isJavaIdentifierPart(hql.charAt(i - 1)))
                    && (i + 5 >= hql.length() || !Character.isJavaIdentifierPart(hql.charAt(i + 5)))) {
                parts.add(hql.substring(start, i));
                int next = i + 5;
                Matcher all = UNION_ALL.matcher(hql).region(next, hql.length());
                if (all.lookingAt()) {
                    next = all.end();
                } else {
                    distinct[0] = true;
                }
                start = next;
                i = next - 1;
            }
        }
        parts.add(hql.substring(start));
        return parts;
    }

    private static final Pattern UNION_ALL = Pattern.compile("\\s+all\\b", Pattern.CASE_INSENSITIVE);

    private static final Pattern NAMED_PARAM = Pattern.compile("(?<![:\\w]):(\\w+)");

    /** The named parameters of a Map that the part uses; other parameter kinds go as they are. */
    private static Object paramsOf(String part, Object params) {
        if (!(params instanceof Map)) {
            return params;
        }
        Map<Object, Object> own = new java.util.HashMap<Object, Object>();
        Matcher m = NAMED_PARAM.matcher(part.replaceAll("'[^']*'", "''"));
        while (m.find()) {
            if (((Map<?, ?>) params).containsKey(m.group(1))) {
                own.put(m.group(1), ((Map<?, ?>) params).get(m.group(1)));
            }
        }
        return own;
    }

    /** The comma-separated items of a text, split at top level only. */
    private static List<String> topLevelItems(String text) {
        List<String> items = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                items.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        items.add(text.substring(start).trim());
        return items;
    }

    private static final Pattern SELECT_LIST = Pattern.compile(
            "^\\s*select\\s+(distinct\\s+)?(new\\s+map\\s*\\()?(.*?)\\)?\\s+from\\s", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern AS_ALIAS = Pattern.compile("^(.*?)\\s+as\\s+(\\w+)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Orders the combined rows by the ORDER BY of the last part (which in SQL orders the whole union): each order
     * item is found in the last part's select list, by its expression or its alias, and read from the row (a map
     * by its alias, an Object[] by its position). Items not found leave the rows as they are.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void orderUnion(List rows, String lastPart) {
        Matcher order = ORDER_BY.matcher(lastPart);
        int at = -1;
        int end = -1;
        while (order.find()) {
            at = order.start();
            end = order.end();
        }
        Matcher select = SELECT_LIST.matcher(lastPart);
        if (at < 0 || lastPart.indexOf(')', at) >= 0 || !select.find()) {
            return;
        }
        List<String> columns = topLevelItems(select.group(3));
        final List<Object> keys = new ArrayList<Object>();
        final List<Boolean> descending = new ArrayList<Boolean>();
        for (String item : topLevelItems(lastPart.substring(end))) {
            String[] words = item.trim().split("\\s+");
            String last = words[words.length - 1];
            boolean desc = "desc".equalsIgnoreCase(last);
            String expr = (desc || "asc".equalsIgnoreCase(last)) ? item.trim().substring(0, item.trim().length() - last.length()).trim()
                    : item.trim();
            Object key = null;
            for (int i = 0; i < columns.size() && key == null; i++) {
                Matcher alias = AS_ALIAS.matcher(columns.get(i));
                String colExpr = alias.matches() ? alias.group(1).trim() : columns.get(i);
                String colAlias = alias.matches() ? alias.group(2) : null;
                if (colExpr.equalsIgnoreCase(expr) || expr.equalsIgnoreCase(colAlias)) {
                    key = select.group(2) != null ? (Object) (colAlias == null ? String.valueOf(i) : colAlias) : Integer.valueOf(i);
                }
            }
            if (key == null) {
                return;
            }
            keys.add(key);
            descending.add(Boolean.valueOf(desc));
        }
        java.util.Collections.sort(rows, new java.util.Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                for (int k = 0; k < keys.size(); k++) {
                    Comparable x = (Comparable) valueOf(a, keys.get(k));
                    Comparable y = (Comparable) valueOf(b, keys.get(k));
                    int c = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                    if (c != 0) {
                        return descending.get(k).booleanValue() ? -c : c;
                    }
                }
                return 0;
            }
        });
    }

    private static Object valueOf(Object row, Object key) {
        if (row instanceof Map) {
            return ((Map<?, ?>) row).get(key);
        }
        if (row instanceof Object[] && key instanceof Integer) {
            return ((Object[]) row)[((Integer) key).intValue()];
        }
        return key instanceof Integer && ((Integer) key).intValue() == 0 ? row : null;
    }

    /** Runs each part of a top-level UNION with its own named parameters and combines the rows (then one page of them). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static List unionQuery(Session session, List<String> parts, boolean distinct, Object params, FlipInfo fi) {
        java.util.Collection combined = distinct ? new java.util.LinkedHashSet() : new ArrayList();
        for (String part : parts) {
            Object own = paramsOf(part, params);
            Query<?> query = session.createQuery(positional(part, own));
            bind(query, own);
            combined.addAll(query.list());
        }
        List rows = new ArrayList(combined);
        orderUnion(rows, parts.get(parts.size() - 1));
        if (fi == null) {
            return rows;
        }
        int size = fi.getSize();
        int page = Math.max(1, fi.getPage());
        List data = rows;
        if (size > 0 && size < Integer.MAX_VALUE) {
            int from = Math.min(rows.size(), (page - 1) * size);
            data = new ArrayList(rows.subList(from, Math.min(rows.size(), from + size)));
        }
        fi.setTotal(rows.size());
        fi.setData(data);
        return data;
    }

    @SuppressWarnings("rawtypes")
    private static List query(final String hql, final Object params, final FlipInfo fi) {
        final boolean[] distinct = new boolean[1];
        final List<String> parts = unionParts(hql, distinct);
        if (parts.size() > 1) {
            return inSession(new Work<List>() {
                @Override
                public List run(Session session) {
                    return unionQuery(session, parts, distinct[0], params, fi);
                }
            });
        }
        return inSession(new Work<List>() {
            @Override
            public List run(Session session) {
                String q = positional(hql, params);
                if (fi == null) {
                    Query<?> query = session.createQuery(q);
                    bind(query, params);
                    return query.list();
                }
                String countHql = countQuery(q);
                int total;
                if (countHql != null) {
                    Query<?> count = session.createQuery(countHql);
                    bind(count, params);
                    Object n = count.uniqueResult();
                    total = n == null ? 0 : ((Number) n).intValue();
                } else {
                    Query<?> all = session.createQuery(q);
                    bind(all, params);
                    total = all.list().size();
                }
                Query<?> query = session.createQuery(q);
                bind(query, params);
                int size = fi.getSize();
                int page = Math.max(1, fi.getPage());
                if (size > 0 && size < Integer.MAX_VALUE) {
                    query.setFirstResult((page - 1) * size);
                    query.setMaxResults(size);
                }
                List data = query.list();
                fi.setTotal(total);
                fi.setData(data);
                return data;
            }
        });
    }

    @SuppressWarnings("rawtypes")
    public static List find(String hql) {
        return query(hql, null, null);
    }

    /** HQL with named parameters (a Map), or positional "?" parameters (an Object[] or List). */
    @SuppressWarnings("rawtypes")
    public static List find(String hql, Object params) {
        return query(hql, params, null);
    }

    /** As find(hql, params); with a FlipInfo, one page of the rows: the total and the page's rows go into it. */
    @SuppressWarnings("rawtypes")
    public static List find(String hql, Object params, FlipInfo fi) {
        return query(hql, params, fi);
    }

    /** HQL whose named parameters come from a Map or from a bean's properties. */
    @SuppressWarnings("rawtypes")
    public static List findByValueBean(String hql, Object valueBean) {
        return query(hql, valueBean, null);
    }

    @SuppressWarnings("rawtypes")
    public static List findByValueBean(String hql, Object valueBean, FlipInfo fi) {
        return query(hql, valueBean, fi);
    }

    /** The number of rows the HQL would return; for an HQL that already counts, the count it gives. */
    public static int count(final String hql, final Object params) {
        return inSession(new Work<Integer>() {
            @Override
            public Integer run(Session session) {
                String q = positional(hql, params);
                if (COUNT_SELECT.matcher(q).find() && !GROUP_BY.matcher(q).find()) {
                    Query<?> query = session.createQuery(q);
                    bind(query, params);
                    Object n = query.uniqueResult();
                    return n == null ? 0 : ((Number) n).intValue();
                }
                String countHql = countQuery(q);
                Query<?> query = session.createQuery(countHql != null ? countHql : q);
                bind(query, params);
                if (countHql == null) {
                    return query.list().size();
                }
                Object n = query.uniqueResult();
                return n == null ? 0 : ((Number) n).intValue();
            }
        });
    }

    public static Object get(final Class<?> clazz, final Serializable id) {
        return inSession(new Work<Object>() {
            @Override
            public Object run(Session session) {
                return session.get(clazz, id);
            }
        });
    }

    @SuppressWarnings("rawtypes")
    public static List loadAll(final Class<?> clazz) {
        return inSession(new Work<List>() {
            @Override
            public List run(Session session) {
                return session.createQuery("from " + clazz.getName()).list();
            }
        });
    }

    // ---- writes ----

    /** HQL update or delete; the number of rows touched. */
    public static int bulkUpdate(final String hql, final Object params) {
        return inSession(new Work<Integer>() {
            @Override
            public Integer run(Session session) {
                Query<?> query = session.createQuery(positional(hql, params));
                bind(query, params);
                return query.executeUpdate();
            }
        });
    }

    private static Long idOf(Serializable id) {
        return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : null;
    }

    /** Saves a new object (a BasePO without id gets one); returns its id. */
    public static Long save(final Object obj) {
        return inSession(new Work<Long>() {
            @Override
            public Long run(Session session) {
                if (obj instanceof com.rentedex.ctp.common.po.BasePO) {
                    ((com.rentedex.ctp.common.po.BasePO) obj).setIdIfNew();
                }
                return idOf(session.save(obj));
            }
        });
    }

    /** Saves every object; returns their ids in order. */
    public static List<Long> saveAll(final Collection<?> objs) {
        return inSession(new Work<List<Long>>() {
            @Override
            public List<Long> run(Session session) {
                List<Long> ids = new ArrayList<Long>();
                if (objs != null) {
                    for (Object obj : objs) {
                        ids.add(save(obj));
                    }
                }
                return ids;
            }
        });
    }

    public static void update(final Object obj) {
        inSession(new Work<Void>() {
            @Override
            public Void run(Session session) {
                try {
                    session.update(obj);
                } catch (NonUniqueObjectException e) {
                    // the session already holds another instance of that row: copy this one onto it
                    session.merge(obj);
                }
                return null;
            }
        });
    }

    public static void updateAll(Collection<?> objs) {
        if (objs != null) {
            for (Object obj : objs) {
                update(obj);
            }
        }
    }

    /** Copies the object's state onto the persistent one (saving it when new); returns the persistent one. */
    public static Object merge(final Object obj) {
        return inSession(new Work<Object>() {
            @Override
            public Object run(Session session) {
                return session.merge(obj);
            }
        });
    }

    public static void mergeAll(Collection<?> objs) {
        if (objs != null) {
            for (Object obj : objs) {
                merge(obj);
            }
        }
    }

    public static void delete(final Object obj) {
        inSession(new Work<Void>() {
            @Override
            public Void run(Session session) {
                session.delete(session.contains(obj) ? obj : session.merge(obj));
                return null;
            }
        });
    }

    public static void deleteAll(Collection<?> objs) {
        if (objs != null) {
            for (Object obj : objs) {
                delete(obj);
            }
        }
    }

    /** Detaches the object (or each object of a collection) from the session. */
    public static void evict(final Object obj) {
        inSession(new Work<Void>() {
            @Override
            public Void run(Session session) {
                if (obj instanceof Collection) {
                    for (Object o : (Collection<?>) obj) {
                        if (o != null && session.contains(o)) {
                            session.evict(o);
                        }
                    }
                } else if (obj != null && session.contains(obj)) {
                    session.evict(obj);
                }
                return null;
            }
        });
    }

    /** Commits the work done so far in this thread's transaction and goes on in a new one. */
    public static void commit() {
        SessionFactory sf = sessionFactory();
        if (!TransactionSynchronizationManager.hasResource(sf)) {
            return; // outside a transaction every call has committed already
        }
        Session session = sf.getCurrentSession();
        session.flush();
        session.getTransaction().commit();
        session.getTransaction().begin();
    }
}
