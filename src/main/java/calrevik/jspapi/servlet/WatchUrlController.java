/*
 * Handles the watch-URL list pages by looking up the list bean kept in the session, acting on it
 * according to the action code and returning the JSP to forward to. The edit and add actions put
 * an entry bean into request scope as "watchEntryBean" for the edit page. Save builds a fresh
 * entry from the request, adding it when the id is negative and otherwise replacing the entry with
 * that id. The display page is always BLANK_HEADER.
 */
package calrevik.jspapi.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import calrevik.jspapi.JSPApiDataException;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.JSPApiInternalException;
import calrevik.jspapi.bean.WatchUrlEntryBean;
import calrevik.jspapi.bean.WatchUrlListBean;

public class WatchUrlController extends GenericController
{
  public static final String ENTRY_ID_PARAM = "id";
  public static final String TITLE_PARAM = "title";
  public static final String URL_PARAM = "url";
  public static final String DOMAIN_PARAM = "domain";
  
  /**
   * When set, the action code of each dispatch is printed to standard output.
   */
  private static boolean debugEnabled = false;

  /**
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @param context PageContext
   * @throws JSPApiException
   * @return String the URL of the destination JSP page
   */
    @Override
    protected String getForwardPage(HttpServletRequest request,
        HttpServletResponse response,
        PageContext context) throws JSPApiException
    { WatchUrlListBean watchList = getWatchList(context);
      // The list is fetched before dispatch, so any action, even a plain display, creates the
      // session list on first use.
      int actionCode = getActionCode(request.getParameter(ACTION_PARAMETER));
      if(debugEnabled) System.out.println("WatchUrlController.dispatch(): action = "+actionCode);
      switch (actionCode)
      {
        case WATCH_DISPLAY_LIST: return "watchUrlList.jsp";
        case WATCH_DELETE_ENTRY:
           // A missing or non-numeric id stops the delete with an internal error from
           // parseEntryId.
           watchList.deleteEntry(context,parseEntryId(request));
           return "watchUrlList.jsp";
        case WATCH_EDIT_ENTRY:
        {
          WatchUrlEntryBean watchEntry = watchList.getEntry(context,parseEntryId(request));
          // An id with no entry leaves the list page showing "WatchUrlInvalidIdEdit".
          if( watchEntry == null ) {
            request.setAttribute("errorMessageKey","WatchUrlInvalidIdEdit");
            return "watchUrlList.jsp";
          }
          context.setAttribute("watchEntryBean",watchEntry,PageContext.REQUEST_SCOPE);
          return "watchUrlEdit.jsp";
        }
        case WATCH_ADD_ENTRY:
          context.setAttribute("watchEntryBean",new WatchUrlEntryBean(),PageContext.REQUEST_SCOPE);
          return "watchUrlEdit.jsp";
        case WATCH_SAVE_ENTRY:
        {
          String title   = request.getParameter(TITLE_PARAM);
          String urlTxt  = request.getParameter(URL_PARAM);
          String domain  = request.getParameter(DOMAIN_PARAM);
          // The save form must always send an id, with a negative value meaning a new entry,
          // because a missing id throws.
          long   entryId = parseEntryId(request);
 
          WatchUrlEntryBean editedEntry;
          if( entryId < 0 ) editedEntry = new WatchUrlEntryBean();
          else              editedEntry = new WatchUrlEntryBean(entryId);
          editedEntry.setTitle(title);
          editedEntry.setDomain(domain);
          // If the URL is rejected, the edit page is shown again with the typed title and domain
          // kept and the error key set.
          try { editedEntry.setUrl(urlTxt); }
          catch(JSPApiDataException e) {
            request.setAttribute("errorMessageKey",e.getMessageKey());
            context.setAttribute("watchEntryBean",editedEntry,PageContext.REQUEST_SCOPE);
            return "watchUrlEdit.jsp";
          }
          if( entryId < 0 ) watchList.addEntry(context,editedEntry);
          else              watchList.setEntry(context,editedEntry);
          return "watchUrlList.jsp";
        }
        case WATCH_CANCEL_EDIT:
          return "watchUrlList.jsp";
        case WATCH_LIST_BACK:
          return "queryManager.jsp";
      }
      // Action codes without a case here also return the list page.
      return "watchUrlList.jsp";
    }

  /**
   * Parses the "id" parameter with Long.parseLong, so "42" gives 42 and "-1" gives -1. A null,
   * empty or non-numeric value becomes the internal error "InvalidId".
   */
  private long parseEntryId(HttpServletRequest request)
      throws JSPApiException
  { long id = -1;
    String idStr = request.getParameter(ENTRY_ID_PARAM);
    try { id = Long.parseLong(idStr); }
    catch(NumberFormatException e) {
      throw new JSPApiInternalException("InvalidId","Parameter can't be parsed as a long.",e);
    }
    return id;
  }

    /**
     * Builds and initializes the list only the first time and stores it under "watchListBean" in
     * session scope. Later requests in the session reuse that instance.
     */
    private WatchUrlListBean getWatchList(PageContext context) throws JSPApiException
    { WatchUrlListBean watchList =
        (WatchUrlListBean)context.getAttribute("watchListBean",PageContext.SESSION_SCOPE);
      if( watchList == null ) {
        watchList = new WatchUrlListBean();
        watchList.initialize(context);
        context.setAttribute("watchListBean",watchList,PageContext.SESSION_SCOPE);
      }
      return watchList;
    }

  /**
   * @param context PageContext
   * @return String the URL of the page to display
   */
  @Override
  protected String getDisplayPage(PageContext context)
  {
      return BLANK_HEADER;
  }

}
