package calrevik.jspapi.servlet;

import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.JSPApiInternalException;
import calrevik.jspapi.bean.ClusterBean;
import calrevik.jspapi.bean.LocalizationBean;
import calrevik.jspapi.bean.LoginBean;
import calrevik.jspapi.bean.QueryConstraintsBean;
import calrevik.jspapi.bean.QueryDomainsBean;
import calrevik.jspapi.bean.ResultsBean;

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
        // POST is served exactly like GET.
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

            // Error page errorController.jsp, session required, 8 KB (8192 byte) output buffer,
            // autoflush on.
            pageContext = jspFactory.getPageContext(this, req, res, "errorController.jsp", true, 8 * 1024, true);

            // Set before the report is built, so the attribute is already in request scope if an
            // exception is handled below.
            pageContext.setAttribute("displayPage", "blank.jsp?header=yes&option=closebtn", PageContext.REQUEST_SCOPE);

            // Only the exact value "true" restricts the report to marked results. An absent or any
            // other value reports all of them.
            boolean isAll = !"true".equals(req.getParameter("selected"));
            String sort = req.getParameter("sort");

            generateReport(res, pageContext, isAll, sort);

        } catch (Exception e) {

            // Without a page context there is no error page to forward to, so the exception is
            // dropped.
            if (null == pageContext) {
                return;
            }

            // Discard any buffered output before handling the exception
            JspWriter curOut = pageContext.getOut();

            // A buffer size of zero means the writer is unbuffered and there is nothing to clear.
            if (null != curOut && 0 != curOut.getBufferSize()) {
                curOut.clearBuffer();
            }

            pageContext.handlePageException(e);

        } finally {

            // Runs on both the success and the error path, so the page context is always handed
            // back to the factory.
            if (null != pageContext && null != jspFactory) {

                // release all resources allocated for the page context
                jspFactory.releasePageContext(pageContext);
            }
        }
    }

    /**
     * Writes the report of the current query as a PDF document: the header of the
     * XML report (user, query, domains, sort, selected cluster), then the attributes
     * of each reported result.
     * @param res The servlet response.
     * @param pageContext The page context to share data with JSP pages.
     * @param isAll true for all the results, false for the marked ones only.
     * @param sort The sort criterion shown in the header.
     * @throws JSPApiException Cannot build or write the report.
     */
    private void generateReport(HttpServletResponse res, PageContext pageContext, boolean isAll, String sort) throws JSPApiException {

        // Closed in the finally block below whether or not saving succeeds.
        PDDocument pdf = new PDDocument();

        try {
            ResultsBean resultsBean = new ResultsBean();
            resultsBean.initialize(pageContext);

            // The same content as the XML report
            StringBuffer xml = (StringBuffer)XmlReportController.buildReport(pageContext, res, isAll,
                getServletContext().getRealPath("/"), false, resultsBean, getLocalizationBean(pageContext),
                (QueryConstraintsBean)pageContext.getAttribute("queryConstraintsBean", PageContext.SESSION_SCOPE),
                (LoginBean)pageContext.getAttribute("loginBean", PageContext.SESSION_SCOPE),
                (QueryDomainsBean)pageContext.getAttribute("queryDomainsBean", PageContext.SESSION_SCOPE),
                getClusterBean(pageContext), sort);
            // The XML report text is parsed back into a DOM. The header and the results are both
            // read from this tree.
            Element report = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml.toString()))).getDocumentElement();

            // Header: the title, then each label with its value
            Hashtable header = new Hashtable();
            // Only the first header element is read. A report without one fails here and is
            // wrapped as InternalError.
            NodeList attrs = ((Element)report.getElementsByTagName("header").item(0)).getElementsByTagName("attr");

            for (int i = 0; i < attrs.getLength(); i++) {
                Element attr = (Element)attrs.item(i);
                // Keyed by the name attribute. A repeated name keeps the last value.
                header.put(attr.getAttribute("name"), attr.getTextContent().trim());
            }
            PdfWriter writer = new PdfWriter(pdf, (String)header.get("pageLabel"));
            writer.println(BOLD, 14, (String)header.get("title"));
            String[] headerNames = {"user", "query", "domain", "sort", "cluster"};

            for (int i = 0; i < headerNames.length; i++) {
                // A missing label or value prints as "null" through string concatenation.
                writer.println(FONT, 10, header.get(headerNames[i] + "Label") + ": " + header.get(headerNames[i] + "Value"));
            }

            // Results: the localized name and the value of each attribute
            NodeList results = report.getElementsByTagName("result");

            for (int i = 0; i < results.getLength(); i++) {
                // A blank line separates results, which are numbered from 1.
                writer.println(FONT, 10, "");
                writer.println(BOLD, 11, String.valueOf(i + 1));
                attrs = ((Element)results.item(i)).getElementsByTagName("attr");

                for (int j = 0; j < attrs.getLength(); j++) {
                    Element attr = (Element)attrs.item(j);
                    // The localized name is used when present, falling back to the raw attribute
                    // name.
                    String name = attr.hasAttribute("nameLoc") ? attr.getAttribute("nameLoc") : attr.getAttribute("name");
                    writer.println(FONT, 10, name + ": " + attr.getTextContent().trim());
                }
            }
            // Closes the content stream of the last page before the document is saved.
            writer.close();

            // The content type must be set before the output stream is written.
            res.setContentType("application/pdf");
            pdf.save(res.getOutputStream());
        } catch (JSPApiException e) {
            throw e;
        } catch (Exception e) {
            throw new JSPApiInternalException("InternalError", "Problem occurs while trying to write the PDF file", e);
        } finally {
            try {
                // A close failure is ignored so it cannot replace an exception already thrown from
                // the try block.
                pdf.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
    }

    /**
     * Regular font of the report.
     */
    private static final PDFont FONT = new PDType1Font(Standard14Fonts.FontName.HELVETICA);

    /**
     * Bold font of the report.
     */
    private static final PDFont BOLD = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);

    /**
     * Writes lines of text on A4 pages, wrapping them at the margins and numbering the pages.
     */
    private static class PdfWriter {

        /**
         * Margin in points on every side of the page. The page number is drawn at half of it, 25
         * points from the bottom.
         */
        private static final float MARGIN = 50;

        private PDDocument pdf;
        private String pageLabel;
        private PDPageContentStream stream;
        private float y;
        private int pageCount;

        PdfWriter(PDDocument pdf, String pageLabel) {
            this.pdf = pdf;
            this.pageLabel = pageLabel;
        }

        /**
         * Writes a text, on as many lines as it needs.
         */
        void println(PDFont font, float size, String text) throws IOException {
            // A4 is about 595 points wide, leaving about 495 points for text.
            float width = PDRectangle.A4.getWidth() - 2 * MARGIN;
            String line = "";
            // White space is written as single blanks, characters the font lacks as '?'
            String[] words = printable(font, text).split(" ");

            for (int i = 0; i < words.length; i++) {
                String next = (line.length() == 0) ? words[i] : line + " " + words[i];

                // Glyph widths are in thousandths of the font size. For example, a width of 5000
                // at size 10 is 50 points. A single word wider than the line is still written
                // unbroken, because a break only happens when the line already holds a word.
                if (line.length() > 0 && font.getStringWidth(next) / 1000 * size > width) {
                    showLine(font, size, line);
                    next = words[i];
                }
                line = next;
            }
            // Always writes the final line, so an empty text still produces a blank line.
            showLine(font, size, line);
        }

        private void showLine(PDFont font, float size, String line) throws IOException {
            // Starts a page for the first line, or when less than the margin plus one line height
            // remains.
            if (stream == null || y < MARGIN + size) {
                newPage();
            }
            // The leading is 1.4 times the font size: at size 10 each line moves 14 points down.
            y -= size * 1.4f;
            stream.beginText();
            stream.setFont(font, size);
            stream.newLineAtOffset(MARGIN, y);
            stream.showText(line);
            stream.endText();
        }

        private void newPage() throws IOException {
            // Closes the previous page's stream first; on the first page there is none.
            close();
            PDPage page = new PDPage(PDRectangle.A4);
            pdf.addPage(page);
            stream = new PDPageContentStream(pdf, page);
            pageCount++;
            stream.beginText();
            stream.setFont(FONT, 8);
            stream.newLineAtOffset(MARGIN, MARGIN / 2);
            // The footer label goes through the same character filtering as the body text.
            stream.showText(printable(FONT, pageLabel + " " + pageCount));
            stream.endText();
            // Text starts one margin below the top edge, at about 792 points on A4.
            y = PDRectangle.A4.getHeight() - MARGIN;
        }

        void close() throws IOException {
            if (stream != null) {
                stream.close();
            }
        }

        private static String printable(PDFont font, String text) throws IOException {
            StringBuffer buffer = new StringBuffer();
            // String.valueOf turns a null text into "null". Runs of any white space, including
            // tabs and newlines, become one blank, which println then splits on.
            String blank = String.valueOf(text).replaceAll("\\s+", " ");

            for (int i = 0; i < blank.length(); i++) {
                try {
                    // Each character is encoded alone. One the font cannot encode raises
                    // IllegalArgumentException and is written as '?'.
                    font.encode(blank.substring(i, i + 1));
                    buffer.append(blank.charAt(i));
                } catch (IllegalArgumentException e) {
                    buffer.append('?');
                }
            }
            return buffer.toString();
        }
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
        // The session is the lock, so concurrent requests of one session do not both create and
        // store a cluster bean.
        Object sessionLock = pageContext.getSession();

        synchronized (sessionLock) {
            clusterBean = (ClusterBean)pageContext.getAttribute("clusterBean", PageContext.SESSION_SCOPE);

            if (clusterBean == null) {
                clusterBean = new ClusterBean();
                pageContext.setAttribute("clusterBean", clusterBean, PageContext.SESSION_SCOPE);
            }

            // Refreshed on every call, so the bean follows the current localization even when it
            // already existed.
            clusterBean.setLocale(getLocalizationBean(pageContext).getLocale());
        }

        return clusterBean;
    }
}
