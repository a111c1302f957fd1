package calrevik.jspapi.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import calrevik.jspapi.bean.EmbeddedObjectAccessDirect;

/**
 * Sends the embedded object (document) referenced by the query string of
 * <code>get?...</code> links, as the server streams it.
 */
public class EmbeddedObjectServlet extends HttpServlet {

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        new EmbeddedObjectAccessDirect().getEmbededDoc(getServletContext(),
                request.getQueryString(), request, response);
    }
}
