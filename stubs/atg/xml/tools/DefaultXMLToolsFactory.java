/* Stand-in for the host container's default XML tools factory: parsers over the JDK's DOM parser. */
package atg.xml.tools;

public class DefaultXMLToolsFactory implements XMLToolsFactory {
  private static final DefaultXMLToolsFactory sInstance = new DefaultXMLToolsFactory();

  public static DefaultXMLToolsFactory getInstance() { return sInstance; }

  public XMLToDOMParser createXMLToDOMParser() { return new XMLToDOMParser(); }
}
