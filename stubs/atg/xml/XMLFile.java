/* Stand-in for the host container's XML file property: a named XML file read as a stream. */
package atg.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class XMLFile {
  private final String mXMLFileName;
  private final File mFile;

  /** pName is the name given in config (for messages), pFile the file it resolved to. */
  public XMLFile(String pName, File pFile) {
    mXMLFileName = pName;
    mFile = pFile;
  }

  public String getXMLFileName() { return mXMLFileName; }

  /** A new stream over the file; the caller closes it. */
  public InputStream getAsStream() throws XMLFileException {
    try {
      return new FileInputStream(mFile);
    } catch (IOException e) {
      throw new XMLFileException("cannot read XML file " + mXMLFileName + " (" + mFile + ")", e);
    }
  }

  public String toString() { return mXMLFileName; }
}
