/* Stand-in for the host container's admin server: serves each started service's admin servlet by embedded Jetty. */
package atg.nucleus;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/** Serves http://localhost:&lt;port&gt;/nucleus/&lt;component path&gt;; port 0 takes a free port. */
public class AdminServer extends GenericService {
  private int mPort = 8830;
  private Server mServer;
  private final Map<GenericService, Servlet> mServlets = new HashMap<>();

  public int getPort() { return mPort; }
  public void setPort(int pPort) { mPort = pPort; }

  /** The base URL of the admin pages, once started. */
  public String getUrl() { return "http://localhost:" + mPort + "/nucleus/"; }

  public void doStartService() throws ServiceException {
    Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort));
    ServletContextHandler context = new ServletContextHandler();
    context.setContextPath("/");
    context.addServlet(new ServletHolder(new Dispatcher()), "/nucleus/*");
    server.setHandler(context);
    try {
      server.start();
    } catch (Exception e) {
      try {
        server.stop();
      } catch (Exception e2) {
      }
      throw new ServiceException("Cannot start the admin server on port " + mPort + ": " + e.getMessage(), e);
    }
    mServer = server;
    mPort = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    logInfo("Admin server at " + getUrl());
  }

  public void doStopService() throws ServiceException {
    try {
      if (mServer != null)
        mServer.stop();
    } catch (Exception e) {
      throw new ServiceException(e);
    } finally {
      mServer = null;
      synchronized (mServlets) {
        mServlets.values().forEach(Servlet::destroy);
        mServlets.clear();
      }
    }
  }

  /** Hands /nucleus/&lt;path&gt; to the admin servlet of the started service at path; lists them at /nucleus/. */
  private class Dispatcher extends HttpServlet {
    protected void service(HttpServletRequest pRequest, HttpServletResponse pResponse)
      throws ServletException, IOException
    {
      String path = pRequest.getPathInfo();
      if (path == null || path.equals("/")) {
        pResponse.setContentType("text/html; charset=UTF-8");
        StringBuilder page = new StringBuilder("<html><head><title>Nucleus</title></head><body><h1>Services</h1><ul>\n");
        for (GenericService service : getNucleus().getStartedServices())
          page.append("<li><a href=\"").append(pRequest.getContextPath()).append(pRequest.getServletPath())
            .append(service.getAbsoluteName()).append("\">").append(service.getAbsoluteName()).append("</a></li>\n");
        pResponse.getWriter().println(page.append("</ul></body></html>"));
        return;
      }
      Object component = getNucleus().findComponent(path);
      if (!(component instanceof GenericService) || !((GenericService) component).isRunning()) {
        pResponse.sendError(HttpServletResponse.SC_NOT_FOUND, "No started service " + path);
        return;
      }
      Servlet servlet;
      synchronized (mServlets) {
        servlet = mServlets.get(component);
        if (servlet == null) {
          servlet = ((GenericService) component).getAdminServlet();
          servlet.init(getServletConfig());
          mServlets.put((GenericService) component, servlet);
        }
      }
      servlet.service(pRequest, pResponse);
    }
  }
}
