/* Stand-in for the host container's server name service: the name of this server (default: the host name). */
package atg.service;

import atg.nucleus.GenericService;

import java.net.InetAddress;

public class ServerName extends GenericService {
  private String mServerName;

  public void setServerName(String pServerName) { mServerName = pServerName; }

  public synchronized String getServerName() {
    if (mServerName == null) {
      try {
        mServerName = InetAddress.getLocalHost().getHostName();
      } catch (Exception e) {
        mServerName = "localhost";
      }
    }
    return mServerName;
  }
}
