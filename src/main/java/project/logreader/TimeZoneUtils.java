/*
 * Builds, while the class initializes, a lookup from Java time-zone IDs to Windows zone names by
 * SAX-parsing windowsZones.xml. The file is read from the working directory when it exists there,
 * and otherwise from the classpath beside this class. Each mapZone element maps every ID in its
 * space-separated type attribute to its other attribute. Lookups then go through the single
 * INSTANCE.
 */
package project.logreader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TimeZoneUtils extends DefaultHandler {

  private static final Map<String, String> timeZoneMap = new HashMap<String, String>();

  /**
   * Declared after timeZoneMap, so static initialization creates the map before this constructor
   * starts filling it.
   */
  public static final TimeZoneUtils INSTANCE = new TimeZoneUtils();

  private TimeZoneUtils() {
    File file = new File("windowsZones.xml");
    // A file on disk takes precedence over the bundled resource. Any parse or I/O failure is
    // rethrown as a RuntimeException, which surfaces as a failure to initialize the class.
    try (InputStream is = (file.exists() ? new BufferedInputStream(new FileInputStream(file)) : getClass().getResourceAsStream("windowsZones.xml"));) {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setValidating(false);
      SAXParser saxParser = factory.newSAXParser();
      saxParser.parse(is, this);        
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public String javaToWindowsID(String tzID) {
    // Returns null for any ID that no mapZone element listed.
    return timeZoneMap.get(tzID);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    if ("mapZone".equals(qName)) {
      String type = attributes.getValue("type");
      // For example, "America/New_York America/Detroit" yields two keys that share one Windows
      // name.
      String[] javaIDs = type.split(" ");
      String winID = attributes.getValue("other");
      for (String javaID : javaIDs) {
        String mappedWinID = winID;
        if (timeZoneMap.containsKey(javaID)) {
          String oldWinID = timeZoneMap.get(javaID);
          // When an ID appears under several mapZone elements, the longer Windows name wins. With
          // "A" then "ABC", "ABC" is kept. On equal lengths the later entry replaces the earlier
          // one.
          if (oldWinID.length() > mappedWinID.length()) {
            mappedWinID = oldWinID;
          }
        }

        timeZoneMap.put(javaID, mappedWinID);
      }
    }
  }

  @Override
  public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
    // Every external entity or DTD resolves to empty input, so the parser never fetches one.
    return new InputSource(new StringReader(""));
  }
}
