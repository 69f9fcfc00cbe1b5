/* Stand-in for the platform's XML bean coder: only the members this module calls. Hands on to java.beans. */
package com.rentedex.ctp.util;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Objects (JavaBeans, maps, lists) to and from XML text in the java.beans long-term persistence form. */
public final class XMLCoder {

    private XMLCoder() {
    }

    /** The object as XML text; null gives null. */
    public static String encoder(Object o) {
        if (o == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLEncoder e = new XMLEncoder(out, "UTF-8", true, 0);
        try {
            e.writeObject(o);
        } finally {
            e.close();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The map as XML text. */
    public static String encoderMap(Map<String, Object> map) {
        return encoder(map);
    }

    /** The object the XML text holds; null or blank text gives null. */
    public static Object decoder(String xml) {
        if (xml == null || xml.trim().isEmpty()) {
            return null;
        }
        XMLDecoder d = new XMLDecoder(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        try {
            return d.readObject();
        } finally {
            d.close();
        }
    }
}
