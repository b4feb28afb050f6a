/* Stand-in for the host container's admin page of a service: a plain HTML page, body written by printAdmin. */
package atg.nucleus;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServiceAdminServlet extends HttpServlet {
  protected Object mService;
  protected Nucleus mNucleus;

  public ServiceAdminServlet(Object pService, Nucleus pNucleus) {
    mService = pService;
    mNucleus = pNucleus;
  }

  private String serviceName() {
    return mService instanceof GenericService && ((GenericService) mService).getAbsoluteName() != null
      ? ((GenericService) mService).getAbsoluteName() : String.valueOf(mService);
  }

  protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse)
    throws ServletException, IOException
  {
    pResponse.setContentType("text/html; charset=ISO-8859-1");
    ServletOutputStream out = pResponse.getOutputStream();
    out.println("<html><head><title>" + serviceName() + "</title></head><body>");
    out.println("<h1>" + serviceName() + "</h1>");
    printAdmin(pRequest, pResponse, out);
    out.println("</body></html>");
  }

  protected void doPost(HttpServletRequest pRequest, HttpServletResponse pResponse)
    throws ServletException, IOException
  {
    doGet(pRequest, pResponse);
  }

  /** Writes the body of the page: by default the service's name and class. */
  protected void printAdmin(HttpServletRequest pRequest, HttpServletResponse pResponse, ServletOutputStream pOut)
    throws ServletException, IOException
  {
    pOut.println("<p>Service " + serviceName() + " of class " + mService.getClass().getName() + "</p>");
  }

  /** The URL of this page (without query), for links and forms: the admin path followed by pPathInfo. */
  protected String formatServiceName(String pPathInfo, HttpServletRequest pRequest) {
    return pRequest.getContextPath() + pRequest.getServletPath() + (pPathInfo != null ? pPathInfo : "");
  }
}
