/* Stand-in for the host container's service base: name, absolute name, nucleus, start/stop, logging, admin servlet. */
package atg.nucleus;

import atg.nucleus.logging.ApplicationLoggingImpl;

import javax.servlet.Servlet;

public class GenericService extends ApplicationLoggingImpl {
  private String mName;
  private String mAbsoluteName;
  private Nucleus mNucleus;
  private boolean mRunning;

  public String getName() { return mName; }
  public void setName(String pName) { mName = pName; }
  public String getAbsoluteName() { return mAbsoluteName; }
  public void setAbsoluteName(String pAbsoluteName) { mAbsoluteName = pAbsoluteName; }
  public Nucleus getNucleus() { return mNucleus; }
  public void setNucleus(Nucleus pNucleus) { mNucleus = pNucleus; }
  public boolean isRunning() { return mRunning; }

  /** The component at pName: an absolute path, or one relative to this service's folder. */
  public Object resolveName(String pName) {
    Nucleus nucleus = mNucleus != null ? mNucleus : Nucleus.getGlobalNucleus();
    if (nucleus == null || pName == null)
      return null;
    if (!pName.startsWith("/") && mAbsoluteName != null)
      pName = mAbsoluteName.substring(0, mAbsoluteName.lastIndexOf('/') + 1) + pName;
    return nucleus.resolveName(pName);
  }

  public String getLoggingIdentifier() { return mAbsoluteName != null ? mAbsoluteName : super.getLoggingIdentifier(); }

  /** Starts the service: runs doStartService and marks it running. */
  public void startService() throws ServiceException {
    doStartService();
    mRunning = true;
  }

  /** Stops the service: runs doStopService if it was running. */
  public void stopService() throws ServiceException {
    if (mRunning) {
      mRunning = false;
      doStopService();
    }
  }

  public void doStartService() throws ServiceException {}

  public void doStopService() throws ServiceException {}

  /** The servlet the admin server shows for this service. */
  protected Servlet createAdminServlet() { return new ServiceAdminServlet(this, mNucleus); }

  /** The admin servlet of this service, for the admin server. */
  public Servlet getAdminServlet() { return createAdminServlet(); }
}
