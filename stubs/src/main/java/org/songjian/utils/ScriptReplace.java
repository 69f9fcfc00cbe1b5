/* Stand-in for the utility library's placeholder replacer: only the members this module calls. */
package org.songjian.utils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Copies text and replaces each ${name} placeholder by the value the matcher gives for name. A
 * placeholder whose value is null, or that is not closed, is copied unchanged.
 */
public class ScriptReplace {

    /** Gives the value of a placeholder name, or null to keep the placeholder. */
    public interface IMatchValue {
        String matchValue(String aName);
    }

    private final IMatchValue fMatchValue;

    public ScriptReplace(IMatchValue aMatchValue) {
        ExceptionUtils.checkNull(aMatchValue, "matchValue");
        fMatchValue = aMatchValue;
    }

    public void doConvert(Reader aReader, Writer aWriter) throws IOException {
        StringBuilder fText = new StringBuilder();
        char[] fBuffer = new char[4096];
        int fLen;
        while ((fLen = aReader.read(fBuffer)) != -1) {
            fText.append(fBuffer, 0, fLen);
        }
        int fPos = 0;
        while (fPos < fText.length()) {
            int fStart = fText.indexOf("${", fPos);
            int fEnd = fStart < 0 ? -1 : fText.indexOf("}", fStart + 2);
            if (fStart < 0 || fEnd < 0) {
                aWriter.write(fText.substring(fPos));
                break;
            }
            aWriter.write(fText.substring(fPos, fStart));
            String fValue = fMatchValue.matchValue(fText.substring(fStart + 2, fEnd).trim());
            aWriter.write(fValue != null ? fValue : fText.substring(fStart, fEnd + 1));
            fPos = fEnd + 1;
        }
        aWriter.flush();
    }
}
