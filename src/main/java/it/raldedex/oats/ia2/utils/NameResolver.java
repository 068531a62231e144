package it.raldedex.oats.ia2.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Given a string representing a celestial target, returns the corresponding
 * position, if found.
 *
 */
public class NameResolver {

    private final static String SESAME_BASE_URL = "http://cdsweb.u-strasbg.fr/cgi-bin/nph-sesame";

    private String target;
    private String options;
    private String catalogues;

    public String Resolver(String name) {
        try {
            //Generate the URL for SESAME Web Service Call

            String serviceCallString = SESAME_BASE_URL.concat("/-ox").concat("/~A?").concat(URLEncoder.encode(name, "UTF-8"));
            Logger.getLogger(NameResolver.class.getName()).info("CALL: " + serviceCallString);
            URL sesameURL = new URL(serviceCallString);
            //I check for proxy server configuration

            Proxy proxy;
            String ProxySettings = System.getenv("http_proxy");
            if (ProxySettings != null) {
                //Reading proxy parameter (Example of values: http://192.168.33.2:3128)
                int colonPOS = ProxySettings.lastIndexOf(":");
                int protocolPOS = ProxySettings.indexOf("http://");
                // The "http://" prefix is optional
                int hostStart = protocolPOS >= 0 ? protocolPOS + 7 : 0;
                // The port is required (without one the input name is returned); a trailing "/" is allowed
                if (colonPOS < hostStart) {
                    throw new MalformedURLException("No port in http_proxy: " + ProxySettings);
                }
                String ProxyHost = ProxySettings.substring(hostStart, colonPOS);
                int ProxyPort = Integer.parseInt(ProxySettings.substring(colonPOS + 1).replaceFirst("/$", ""));
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ProxyHost, ProxyPort));
            } else {
                // NO_PROXY forces a direct connection, so only http_proxy is honoured, not the JVM
                // proxy settings.
                proxy = Proxy.NO_PROXY;
            }

            URLConnection sesameConn = sesameURL.openConnection(proxy);
            DocumentBuilderFactory dbf
                    = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs from the remote document
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // This feature is parser-specific; if the factory rejects any feature, the
            // ParserConfigurationException makes the method return the input name.
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document sesameOut;
            try (InputStream sesameInputStream = sesameConn.getInputStream()) {
                sesameOut = db.parse(sesameInputStream);
            }
            NodeList catalogueOutputs = sesameOut.getElementsByTagName("Resolver");

            //In case no object is found
            if (catalogueOutputs.getLength() == 0) {
                return "Object Not Found";
            } else {
                //In case no position is available
                HashMap<String, String> cataloguePositions = getAllPositions(sesameOut);
                if (cataloguePositions.isEmpty()) {
                    return "Object Not Resolved";
                } else {
                    //Pick the position following the catalogue priority
                    return this.getPreferredPosition(cataloguePositions);
                }

            }

        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(NameResolver.class.getName()).log(Level.SEVERE, null, ex);
        } catch (MalformedURLException ex) {
            Logger.getLogger(NameResolver.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(NameResolver.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(NameResolver.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SAXException ex) {
            Logger.getLogger(NameResolver.class.getName()).log(Level.SEVERE, null, ex);
        }
        //If the Sesame webservice is down, or there is no Internet connection, I return the original object name

        return name;
    }

    /**
     * This function takes all the catalogue coordinates outputs from SESAME and
     * saves them in a HashMap object which will be used to assign the position
     * according to a fixed priority: S > N > V
     *
     * @param sesameOut The XML document retrieved with SESAME
     * @return A HashMap which contains the coordinates (values) keyed by the
     * first letter of the resolver name
     */
    private HashMap<String, String> getAllPositions(Document sesameOut) {
        HashMap<String, String> positions = new HashMap<String, String>();
        NodeList jposElements = sesameOut.getElementsByTagName("jpos");

        //In case no position is found, return an empty HashMap
        if (jposElements.getLength() == 0) {
            return positions;
        }

        for (int i = 0; i < jposElements.getLength(); i++) {
            // The key is only the first letter of the parent's "name" attribute, so a later jpos
            // with the same initial overwrites an earlier one; every jpos parent must carry a name
            // attribute.
            String catalogueLetterIdentifier = jposElements.item(i).getParentNode().getAttributes().getNamedItem("name").getNodeValue().substring(0, 1);
            positions.put(catalogueLetterIdentifier, jposElements.item(i).getTextContent());
        }
        return positions;
    }

    /**
     * Retrieves the most suitable values contained in a HashMap object, which
     * is a collection of catalogues for an object
     *
     * @param availablePos A HashMap which contains a set of catalogue coordinate
     * for an object
     * @return The coordinates associated to an object following this priority:
     * S > N > V
     */
    private String getPreferredPosition(HashMap<String, String> availablePos) {
        if (availablePos.containsKey("S")) {
            return availablePos.get("S");
        } else {
            if (availablePos.containsKey("N")) {
                return availablePos.get("N");
            } else {
                // Returns null when the map holds only letters other than S, N and V.
                return availablePos.get("V");
            }
        }
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public String getCatalogues() {
        return catalogues;
    }

    public void setCatalogues(String catalogues) {
        this.catalogues = catalogues;
    }

    
    

    
    public static void main(String[] args) {
        NameResolver nm = new NameResolver();

        String mergedInput = "";

        for (String arg : args) {
            // Arguments are joined with single spaces so multi-word targets work, e.g. "NGC" "224"
            // becomes "NGC 224".
            mergedInput = mergedInput + (mergedInput.isEmpty() ? arg : " " + arg);
        }

        mergedInput = mergedInput.trim();
        System.out.println(mergedInput);
        nm.setTarget(mergedInput);
        System.out.println(nm.Resolver(nm.getTarget()));
    }

}
