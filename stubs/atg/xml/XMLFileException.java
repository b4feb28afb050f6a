/* Stand-in for the host container's XML file failure (the file cannot be read). */
package atg.xml;

public class XMLFileException extends Exception {
  public XMLFileException(String pMessage, Throwable pCause) { super(pMessage, pCause); }
}
