/* Stand-in for the host container's XML to DOM parser: the JDK's parser, DTD-validating on request. */
package atg.xml.tools;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;

public class XMLToDOMParser {
  private EntityResolver mEntityResolver;

  public void setEntityResolver(EntityResolver pEntityResolver) { mEntityResolver = pEntityResolver; }

  /** Parses pIn, validating against its DTD if pValidate; problems go to pErrorHandler. */
  public Document parse(InputStream pIn, boolean pValidate, ErrorHandler pErrorHandler) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setValidating(pValidate);
    factory.setIgnoringComments(true);
    factory.setIgnoringElementContentWhitespace(pValidate);
    DocumentBuilder builder = factory.newDocumentBuilder();
    if (mEntityResolver != null)
      builder.setEntityResolver(mEntityResolver);
    if (pErrorHandler != null)
      builder.setErrorHandler(pErrorHandler);
    return builder.parse(pIn);
  }
}
