/* Stand-in for the host container's XML tools factory: makes XML parsers. */
package atg.xml.tools;

public interface XMLToolsFactory {
  XMLToDOMParser createXMLToDOMParser();
}
