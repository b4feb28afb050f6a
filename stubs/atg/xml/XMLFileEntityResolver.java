/* Stand-in for the host container's entity resolver: "dynamosystemresource:/a/b.dtd" is the classpath resource a/b.dtd. */
package atg.xml;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XMLFileEntityResolver implements EntityResolver {
  public static final String SYSTEM_RESOURCE = "dynamosystemresource:";

  /** Resolves dynamosystemresource: ids from the classpath; other ids are left to the parser. */
  public InputSource resolveEntity(String pPublicId, String pSystemId) throws IOException {
    if (pSystemId == null || !pSystemId.startsWith(SYSTEM_RESOURCE))
      return null;
    String resource = pSystemId.substring(SYSTEM_RESOURCE.length());
    while (resource.startsWith("/"))
      resource = resource.substring(1);
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    InputStream in = loader == null ? null : loader.getResourceAsStream(resource);
    if (in == null)
      in = XMLFileEntityResolver.class.getClassLoader().getResourceAsStream(resource);
    if (in == null)
      throw new IOException("resource " + resource + " of " + pSystemId + " not found on the classpath");
    InputSource source = new InputSource(in);
    source.setPublicId(pPublicId);
    source.setSystemId(pSystemId);
    return source;
  }
}
