/*
 * Parses a property list and sorts each payload by its PayloadType into the SCEP, root or pkcs1
 * list, keeping the profile's order. Instances come only from the parse methods, since the
 * constructor is private.
 */
package hu.lanroro.mobileconfig;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** A mobileconfig profile: an XML property list whose PayloadContent holds the payloads. */
public class Configuration {

    private final List<SCEP> scepList = new ArrayList<SCEP>();
    private final List<Root> rootList = new ArrayList<Root>();
    private final List<PKCS1> pkcs1List = new ArrayList<PKCS1>();

    public static Configuration parse(byte[] data) throws Exception {
        // The top level must be a dictionary, or the cast throws.
        return new Configuration((NSDictionary) PropertyListParser.parse(data));
    }

    public static Configuration parse(InputStream in) throws Exception {
        return new Configuration((NSDictionary) PropertyListParser.parse(in));
    }

    private Configuration(NSDictionary profile) throws Exception {
        for (NSObject item : ((NSArray) profile.objectForKey("PayloadContent")).getArray()) {
            NSDictionary payload = (NSDictionary) item;
            // A payload without PayloadType throws; payloads of other types are skipped without
            // error.
            String type = payload.objectForKey("PayloadType").toString();
            if ("com.apple.security.scep".equals(type)) {
                // SCEP gets the nested PayloadContent dictionary, while Root and PKCS1 get the
                // whole payload and read PayloadContent themselves.
                scepList.add(new SCEP((NSDictionary) payload.objectForKey("PayloadContent")));
            } else if ("com.apple.security.root".equals(type)) {
                rootList.add(new Root(payload));
            } else if ("com.apple.security.pkcs1".equals(type)) {
                pkcs1List.add(new PKCS1(payload));
            }
        }
    }

    public List<SCEP> getSCEPList() {
        return scepList;
    }

    public List<Root> getRootList() {
        return rootList;
    }

    public List<PKCS1> getPKCS1List() {
        return pkcs1List;
    }
}
