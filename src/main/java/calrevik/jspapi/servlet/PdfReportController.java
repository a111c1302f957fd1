package calrevik.jspapi.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.bean.ClusterBean;
import calrevik.jspapi.bean.LocalizationBean;

/**
 * Servlet handling pdf query report requests.
 */
public class PdfReportController extends HttpServlet {

    /**
     * Calls doGet method.
     * @param request The servlet request.
     * @param response The servlet response.
     * @throws ServletException Cannot process action.
     * @throws IOException Cannot write into response.
     */
    public void doPost(
        HttpServletRequest request,
        HttpServletResponse response)
        throws ServletException, IOException {
        doGet(request, response);
    }

    /**
     * Handles a pdf query report request. Displays errors page when necessary.
     * @param req The servlet request.
     * @param res The servlet response.
     * @throws ServletException Cannot process action.
     * @throws IOException Cannot write into response.
     */
    public void doGet(
        HttpServletRequest req,
        HttpServletResponse res)
        throws ServletException, IOException {

        PageContext pageContext = null;
        JspFactory jspFactory = null;

        try {

            jspFactory = JspFactory.getDefaultFactory();

            pageContext = jspFactory.getPageContext(this, req, res, "errorController.jsp", true, 8 * 1024, true);

            pageContext.setAttribute("displayPage", "blank.jsp?header=yes&option=closebtn", PageContext.REQUEST_SCOPE);

            boolean isAll = !"true".equals(req.getParameter("selected"));
            String sort = req.getParameter("sort");

            generateReport(res, pageContext, isAll, sort);

        } catch (Exception e) {

            if (null == pageContext) {
                return;
            }

            // Discard any buffered output before handling the exception
            JspWriter curOut = pageContext.getOut();

            if (null != curOut && 0 != curOut.getBufferSize()) {
                curOut.clearBuffer();
            }

            pageContext.handlePageException(e);

        } finally {

            if (null != pageContext && null != jspFactory) {

                // release all resources allocated for the page context
                jspFactory.releasePageContext(pageContext);
            }
        }
    }

    private void generateReport(HttpServletResponse res, PageContext pageContext, boolean isAll, String sort) throws JSPApiException {
        // Report generation is not implemented
    }

    private LocalizationBean getLocalizationBean(PageContext pageContext) {
        return (LocalizationBean)pageContext.getAttribute("localizationBean", PageContext.SESSION_SCOPE);
    }

    /**
     * Gets instance of the cluster bean, and if missing, creates it.
     * @param pageContext The page context to share data with JSP pages.
     * @return {@link ClusterBean} bean instance.
     */
    public ClusterBean getClusterBean(PageContext pageContext)
        throws JSPApiException {

        ClusterBean clusterBean = null;
        Object sessionLock = pageContext.getSession();

        synchronized (sessionLock) {
            clusterBean = (ClusterBean)pageContext.getAttribute("clusterBean", PageContext.SESSION_SCOPE);

            if (clusterBean == null) {
                clusterBean = new ClusterBean();
                pageContext.setAttribute("clusterBean", clusterBean, PageContext.SESSION_SCOPE);
            }

            clusterBean.setLocale(getLocalizationBean(pageContext).getLocale());
        }

        return clusterBean;
    }
}
