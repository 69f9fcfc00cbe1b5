/* Stand-in for the platform's user-message content: only the members this module calls. A message is a text key (or a
 * plain text) with its parameters; its text is the key's message text with the parameters filled in. */
package com.rentedex.ctp.common.usermessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.rentedex.ctp.common.i18n.ResourceUtil;

public class MessageContent implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Each entry: the key first, then its parameters. */
    private final List<Object[]> keys = new ArrayList<Object[]>();

    /** A message of that key (or plain text) and parameters. */
    public static MessageContent get(String key, Object... params) {
        return new MessageContent().add(key, params);
    }

    /** Adds a further line of that key and parameters. */
    public MessageContent add(String key, Object... params) {
        int n = params == null ? 0 : params.length;
        Object[] entry = new Object[n + 1];
        entry[0] = key;
        if (n > 0) {
            System.arraycopy(params, 0, entry, 1, n);
        }
        keys.add(entry);
        return this;
    }

    /** The lines of the message: each the key followed by its parameters. */
    public List<Object[]> getKeys() {
        return keys;
    }

    /** The text of the message: its lines' texts, one a line. */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (Object[] entry : keys) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            Object[] params = new Object[entry.length - 1];
            System.arraycopy(entry, 1, params, 0, params.length);
            sb.append(ResourceUtil.getString(String.valueOf(entry[0]), params));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getText();
    }
}
