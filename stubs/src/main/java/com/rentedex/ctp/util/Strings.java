/* Stand-in for the platform's string and collection helpers: only the members this module calls. */
package com.rentedex.ctp.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class Strings {

    /** What getCollectionActionResult does with its two collections. */
    public enum CollectionActionType {
        /** The elements found in both. */
        intersection
    }

    private Strings() {
    }

    // ---- blank and empty ----

    public static boolean isBlank(CharSequence s) {
        return StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(CharSequence s) {
        return StringUtils.isNotBlank(s);
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> m) {
        return !isEmpty(m);
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    public static boolean isNotEmpty(Object[] a) {
        return !isEmpty(a);
    }

    /** True when the text is one or more digits only. */
    public static boolean isDigits(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static String lowerCase(String s) {
        return s == null ? null : s.toLowerCase();
    }

    // ---- joining ----

    /** The elements' text joined by the separator (null elements as "null"); null for a null collection. */
    public static String join(Iterable<?> items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        Iterator<?> it = items.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /** The elements' text joined by the separator; null for a null array. */
    public static String join(Object[] items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items[i]);
        }
        return sb.toString();
    }

    /** The strings joined by the separator (separator first). */
    public static String join(String separator, String... items) {
        return join((Object[]) items, separator);
    }

    /** The non-blank strings joined by the separator (separator first). */
    public static String joinDelNull(String separator, String... items) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            if (item == null || item.trim().isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    // ---- escaping ----

    /** Escapes text for a JavaScript string literal inside a page (quotes, backslashes, line ends, "</"). */
    public static String escapeJavascript(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '/':
                    sb.append(i > 0 && s.charAt(i - 1) == '<' ? "\\/" : "/");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Escapes text for HTML, line ends becoming &lt;br/&gt;. */
    public static String toHTML(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                case '\r':
                    break;
                case '\n':
                    sb.append("<br/>");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---- collections ----

    /** Adds the value to the list held under the key, making the list when there is none. */
    public static <K, V> void addToMap(Map<K, List<V>> map, K key, V value) {
        List<V> list = map.get(key);
        if (list == null) {
            list = new ArrayList<V>();
            map.put(key, list);
        }
        list.add(value);
    }

    /** Cuts the list into consecutive pieces of at most size elements. */
    @SuppressWarnings("unchecked")
    public static <T> List<T>[] splitList(List<T> list, int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("size must be positive: " + size);
        }
        int n = list == null ? 0 : (list.size() + size - 1) / size;
        List<T>[] parts = new List[n];
        for (int i = 0; i < n; i++) {
            parts[i] = new ArrayList<T>(list.subList(i * size, Math.min(list.size(), (i + 1) * size)));
        }
        return parts;
    }

    /** The elements of the new collection that the old one lacks. */
    public static <T> List<T> getAddedCollection(Collection<T> oldItems, Collection<T> newItems) {
        List<T> result = new ArrayList<T>();
        if (newItems != null) {
            for (T item : newItems) {
                if (oldItems == null || !oldItems.contains(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /** The elements of the old collection that the new one lacks. */
    public static <T> List<T> getReducedCollection(Collection<T> oldItems, Collection<T> newItems) {
        return getAddedCollection(newItems, oldItems);
    }

    /** The distinct elements found in both collections, in the first one's order. */
    public static <T> List<T> getIntersection(Collection<T> a, Collection<T> b) {
        Set<T> result = new LinkedHashSet<T>();
        if (a != null && b != null) {
            for (T item : a) {
                if (b.contains(item)) {
                    result.add(item);
                }
            }
        }
        return new ArrayList<T>(result);
    }

    public static <T> List<T> getCollectionActionResult(Collection<T> a, Collection<T> b, CollectionActionType type) {
        switch (type) {
            case intersection:
                return getIntersection(a, b);
            default:
                throw new IllegalArgumentException("Unknown action " + type);
        }
    }
}
