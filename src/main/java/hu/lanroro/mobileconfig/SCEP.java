/*
 * A read-only view of one SCEP payload's dictionary. Each getter reads its key when called, and
 * the optional keys fall back to defaults.
 */
package hu.lanroro.mobileconfig;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

/** The content of a com.apple.security.scep payload. */
public class SCEP {

    private final NSDictionary content;

    SCEP(NSDictionary content) {
        this.content = content;
    }

    public String getURL() {
        return content.objectForKey("URL").toString();
    }

    /**
     * The Subject array (relative names from the most general, each a list of [type, value]
     * pairs) as an X.500 name string with the most specific part first.
     */
    public String getSubject() {
        StringBuilder name = new StringBuilder();
        NSObject[] rdns = ((NSArray) content.objectForKey("Subject")).getArray();
        // Walks the relative names from last to first, so [[["O","Example"]],[["CN","Jo"]]] gives
        // "CN=Jo,O=Example"; pairs within one relative name are joined with +.
        for (int i = rdns.length - 1; i >= 0; i--) {
            NSObject[] pairs = ((NSArray) rdns[i]).getArray();
            for (int j = 0; j < pairs.length; j++) {
                NSObject[] pair = ((NSArray) pairs[j]).getArray();
                name.append(name.length() == 0 ? "" : j == 0 ? "," : "+").append(pair[0]).append('=')
                        .append(pair[1].toString().replaceAll("([,+\"\\\\<>;=])", "\\\\$1"));
            }
        }
        return name.toString();
    }

    public String getKeyType() {
        NSObject keyType = content.objectForKey("Key Type");
        // A missing Key Type means RSA.
        return keyType == null ? "RSA" : keyType.toString();
    }

    public int getKeySize() {
        return intValue("Keysize", 1024);
    }

    public int getRetries() {
        return intValue("Retries", 3);
    }

    /** Seconds between two polls. */
    public int getRetryDelay() {
        return intValue("RetryDelay", 10);
    }

    private int intValue(String key, int defaultValue) {
        NSObject value = content.objectForKey(key);
        // A value that is present but not a number throws.
        return value == null ? defaultValue : ((NSNumber) value).intValue();
    }
}
