package calrevik.jspapi.bean;

import javax.servlet.jsp.PageContext;

import calrevik.jspapi.JSPApiException;

/**
 * This interface defines the methods specific to the life-cycle of beans.<br>
 * Beans use these methods to be initialized and reset.
 */
public interface BeanLifeCycle{
    // It initializes the bean with the actual user session context
    public void initialize(PageContext pageContext) throws JSPApiException;
    // It returns the bean state to its "initial-like" state
    public void clean();
}
