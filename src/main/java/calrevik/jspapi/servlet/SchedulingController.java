package calrevik.jspapi.servlet;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import calrevik.jspapi.JSPApiDataException;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.bean.LocalizationBean;
import calrevik.jspapi.bean.QuerySetBean;
import calrevik.jspapi.bean.SchedulingBean;
import calrevik.jspapi.util.HtmlUtil;

/**
 * Controller in charge of the scheduling form and the scheduling result
 */
public class SchedulingController extends GenericController {
    /** Name of the parameter for parsing the scheduling frequency */
    public static final String FREQUENCY_PARAM="frequency";
    /** Name of the paramter for parsing the number of days between 2 schedulings */
    public static final String DAILY_GAP_PARAM="dailyGap";
    /** Name of the parameter for parsing the day in the week when the scheduling is triggered */
    public static final String DAY_OF_WEEK_PARAM="dayOfWeek";
    /** Name of the parameter for parsing the day in the month when the scheduling is triggered  */
    public static final String DAY_OF_MONTH_PARAM="dayOfMonth";
    /** Name of the parameter for parsing the number of months between 2 schedulings */
    public static final String MONTHLY_GAP_PARAM="monthlyGap";
    /** Name of the parameter for parsing the parameter telling the notification by email strategy */
    public static final String NOTIFICATION_PARAM="notification";
    /** Name of the parameter for parsing the event triggering the notification by email */
    public static final String NOTIFICATION_EVENT_PARAM="notificationEvent";
    /** Name of the parameter for parsing a new email address to send notifications to */
    public static final String NEW_RECIPIENT_EMAIL_PARAM="newRecipientEmail";
    /** Name of the parameter to identify the email address to update its configuration */
    public static final String TARGET_EMAIL_PARAM="targetAd";
    /** Name of the parameter telling the delivery acknowledgement strategy */
    public static final String DELIVERY_ACK_PARAM="deliveryAcknowledgment";
    /** Name of the parameter for parsing the email address used in case of a delivery acknowledgement */
    public static final String DELIVERY_EMAIL_PARAM="acknowledgmentEmail";
    /** Name of the parameter for parsing the email address used when e-mailing the report of periodic scheduling */
    public static final String EMAIL_REPORT_PARAM="emailReport";

    /**
     * Gets the forward page
     */
    @Override
    protected String getForwardPage(HttpServletRequest request, HttpServletResponse response, PageContext context)
            throws JSPApiException {
        try {
            String queryId = request.getParameter(QUERY_ID_PARAM);
            int action = getActionCode(request.getParameter(ACTION_PARAMETER));
            String frequency = request.getParameter(FREQUENCY_PARAM),
                    dailyGap = request.getParameter(DAILY_GAP_PARAM),
                    dayOfWeek = request.getParameter(DAY_OF_WEEK_PARAM),
                    dayOfMonth = request.getParameter(DAY_OF_MONTH_PARAM),
                    monthlyGap = request.getParameter(MONTHLY_GAP_PARAM),
                    notification = request.getParameter(NOTIFICATION_PARAM),
                    notificationEvent = request.getParameter(NOTIFICATION_EVENT_PARAM),
                    deliveryAcknowledgment = request.getParameter(DELIVERY_ACK_PARAM),
                    acknowledgmentEmail = request.getParameter(DELIVERY_EMAIL_PARAM),
                    emailReport = request.getParameter(EMAIL_REPORT_PARAM);
            String url = null;
            switch (action) {
                case SET_SCHEDULING:
                // UNKNOWN_ACTION is handled as a save, the same as SET_SCHEDULING.
                case UNKNOWN_ACTION:
                    // Save the new scheduling details in the session
                    url=saveNewScheduling(queryId, frequency,
                            dailyGap, dayOfWeek, dayOfMonth,
                            monthlyGap, notification, notificationEvent,
                            deliveryAcknowledgment, acknowledgmentEmail, emailReport,
                            context, request);
                    break;
                // Every email branch re-applies all form fields first, so edits made on the form
                // are kept in the bean across the round trip.
                case ADD_RECIPIENT_EMAIL:
                    // Append a new email address to the list of notification emails
                    url=addNotificationEmail(queryId, request.getParameter(NEW_RECIPIENT_EMAIL_PARAM),
                            frequency, dailyGap, dayOfWeek, dayOfMonth, monthlyGap, notification,
                            notificationEvent, deliveryAcknowledgment, acknowledgmentEmail, emailReport,
                            context, request);
                    break;
                case EDIT_EMAIL:
                    // Update parameters related to 1 email address
                    url=modifyNotificationEmail(request.getParameter(TARGET_EMAIL_PARAM),
                            frequency, dailyGap, dayOfWeek, dayOfMonth, monthlyGap, notification,
                            notificationEvent, deliveryAcknowledgment, acknowledgmentEmail, emailReport,
                            context);
                    break;
                case DELETE_EMAIL:
                    // Remove 1 email address from the list of notification emails
                    url=removeNotificationEmail(request.getParameter(TARGET_EMAIL_PARAM), frequency,
                            dailyGap, dayOfWeek, dayOfMonth, monthlyGap, notification,
                            notificationEvent, deliveryAcknowledgment, acknowledgmentEmail, emailReport,
                            context);
                    break;
                default:
                    // Any other action returns to the main frameset without applying the form.
                    url = MAIN_FRAMESET;
                    break;
            }
            return url;
        } catch (JSPApiDataException e) {
            request.setAttribute("errorMessageKey", e.getMessageKey());
            return "scheduling.jsp";
        }
    }

    @Override
    protected String getDisplayPage(PageContext pageContext) {
        return BLANK_HEADER_REFRESH;
    }

    // Saves the new configuration of the periodic scheduling of the query in the session.
    // Also creates a new empty query if we are presently working on a virgin query.
    private String saveNewScheduling(String queryId, String frequency, String dailyGap,
            String dayOfWeek, String dayOfMonth, String monthlyGap,
            String notification, String notificationEvent,
            String deliveryAcknowledgment, String acknowledgmentEmail, String emailReport,
            PageContext pageContext, HttpServletRequest request) throws JSPApiException {
        QuerySetBean querySetBean = getQuerySetBean(pageContext);
        // If the id is not a non-zero query id, a new query is created. It is named after the
        // locale's English display name, so French gives "French". Its domains, constraints and
        // properties beans are then reset, and the scheduling is stored under the new id.
        if (!isNonZeroQueryId(queryId)) {
            LocalizationBean localizationBean = getLocalizationBean(pageContext);
            long newQueryId = querySetBean.newQuery(pageContext,
                    localizationBean.getLocaleObject().getDisplayName(Locale.ENGLISH));
            getQueryDomainsBean(pageContext).initialize(pageContext);
            getQueryConstraintsBean(pageContext).initialize(pageContext);
            getQueryPropertiesBean(pageContext).initialize(pageContext);
            queryId = String.valueOf(newQueryId);
        }
        SchedulingBean bean = getSchedulingBean(pageContext);
        applySchedulingParams(frequency, dailyGap, dayOfWeek, dayOfMonth, monthlyGap,
                notification, notificationEvent, deliveryAcknowledgment,
                acknowledgmentEmail, emailReport, bean);

        String url = null;
        try {
            bean.storeData(pageContext, queryId);
            url = MAIN_FRAMESET;
        } catch (JSPApiDataException e) {
            request.setAttribute("errorMessageKey", e.getMessageKey());
            url = "scheduling.jsp";
        }
        return url;
    }

    // We've pressed the 'add email' button.
    // Adds the submitted email address to the notification emails.
    private String addNotificationEmail(String queryId, String email, String frequency, String dailyGap,
            String dayOfWeek, String dayOfMonth, String monthlyGap,
            String notification, String notificationEvent,
            String deliveryAcknowledgment, String acknowledgmentEmail, String emailReport,
            PageContext pageContext, HttpServletRequest request) throws JSPApiException {
        SchedulingBean bean = getSchedulingBean(pageContext);

        applySchedulingParams(frequency, dailyGap, dayOfWeek, dayOfMonth, monthlyGap,
                notification, notificationEvent, deliveryAcknowledgment,
                acknowledgmentEmail, emailReport, bean);
        // Add the submitted email address
        String url = null;
        // Success and failure both return to the form. Only a failure sets errorMessageKey.
        try {
            bean.addEmail(email);
            url = "scheduling.jsp";
        } catch (JSPApiDataException e) {
            request.setAttribute("errorMessageKey", e.getMessageKey());
            url = "scheduling.jsp";
        }
        return url;
    }

    // We've pressed the 'change' button next to an email address.
    // Marks the email address to modify.
    private String modifyNotificationEmail(String targetAd, String frequency, String dailyGap,
            String dayOfWeek, String dayOfMonth, String monthlyGap,
            String notification, String notificationEvent,
            String deliveryAcknowledgment, String acknowledgmentEmail, String emailReport,
            PageContext pageContext) throws JSPApiException {

        SchedulingBean bean = getSchedulingBean(pageContext);
        applySchedulingParams(frequency, dailyGap, dayOfWeek, dayOfMonth, monthlyGap,
                notification, notificationEvent, deliveryAcknowledgment,
                acknowledgmentEmail, emailReport, bean);
        bean.modifyEmail(targetAd);
        return "scheduling.jsp";
    }


    // We've clicked on the 'delete' button next to an email in the email edit frame.
    // remove this address from the list.
    private String removeNotificationEmail(String targetAd, String frequency, String dailyGap,
            String dayOfWeek, String dayOfMonth, String monthlyGap,
            String notification, String notificationEvent,
            String deliveryAcknowledgment, String acknowledgmentEmail, String emailReport,
            PageContext pageContext) throws JSPApiException {

        SchedulingBean schedulingBean = getSchedulingBean(pageContext);
        applySchedulingParams(frequency, dailyGap, dayOfWeek, dayOfMonth, monthlyGap,
                notification, notificationEvent, deliveryAcknowledgment,
                acknowledgmentEmail, emailReport, schedulingBean);
        schedulingBean.removeEmail(targetAd);
        return "scheduling.jsp";
    }

    // Parse an integer. If it fails, throw an exception
    private int parseIntParam(String value, String keyMsg) throws JSPApiException {
        try {
            // Parsing is strict. For example, "12a", " 3", an empty string and "99999999999" (out
            // of int range) all become a JSPApiDataException carrying the given key. "+3" parses
            // as 3.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new JSPApiDataException(keyMsg,
                    "The end-user sent invalid data [" + value + "] to the SchedulingController.");
        }
    }

    // Updates all the parameters of the bean according to the request.
    // If you just want to update some parameters, you need to
    // provide the whole list. Just put null in the remaining parameters
    private void applySchedulingParams(String frequency, String dailyGap,
            String dayOfWeek, String dayOfMonth, String monthlyGap,
            String notification, String notificationEvent,
            String deliveryAcknowledgment, String acknowledgmentEmail,
            String emailReport, SchedulingBean bean) throws JSPApiException {

        // A missing frequency counts as 0, which turns scheduling off.
        int freq = 0;
        if (frequency != null) {
            freq = parseIntParam(frequency, "InvalidSchedulingData.frequency");
        }
        // Only 1 to 3 count as scheduled. Values such as 0, 4 or -1 switch scheduling off and
        // leave the stored period unchanged.
        boolean scheduled = ((freq > 0) && (freq <= 3));
        bean.setScheduled(scheduled);
        if (scheduled) {
            // Set the frequency only if we are scheduling something
            bean.setPeriod(freq);
        }
        // A null field leaves the bean's value unchanged. Parsing stops at the first invalid
        // number, and fields set before it keep their new values.
        if (dailyGap != null) {
            bean.setDayCount(parseIntParam(dailyGap, "InvalidSchedulingData.dailyGap"));
        }
        if (dayOfWeek != null) {
            bean.setWeekDay(parseIntParam(dayOfWeek, "InvalidSchedulingData.dayOfWeek"));
        }
        if (dayOfMonth != null) {
            bean.setMonthDay(parseIntParam(dayOfMonth, "InvalidSchedulingData.dayOfMonth"));
        }
        if (monthlyGap != null) {
            bean.setMonthCount(parseIntParam(monthlyGap, "InvalidSchedulingData.monthlyGap"));
        }
        // Unlike the other fields, the two check-box flags become false when their parameter is
        // absent, because browsers do not submit unchecked boxes.
        bean.setNotification(notification != null && HtmlUtil.isTrue(notification));
        if (notificationEvent != null) {
            bean.setFilterCondition(parseIntParam(notificationEvent, "InvalidSchedulingData.notificationEvent"));
        }
        bean.setDeliveryNotification(deliveryAcknowledgment != null
                && HtmlUtil.isTrue(deliveryAcknowledgment));
        if (acknowledgmentEmail != null) {
            bean.setFrom(acknowledgmentEmail);
        }
        if (emailReport != null) {
            bean.setMailReport(emailReport);
        }
    }
}
