package calrevik.jspapi.bean;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.jsp.PageContext;

import calrevik.client.BasicClient;
import calrevik.client.QuerySetManager;
import calrevik.data.ScheduledQueryPeriod;
import calrevik.data.ScheduledQueryProperty;
import calrevik.jspapi.JSPApiDataException;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.JSPApiSynchroException;
import calrevik.jspapi.util.HtmlUtil;

/**
 * Form bean for the scheduling properties of the current query. initialize copies them from the
 * manager, the setters ignore out-of-range values, and storeData writes them back.
 */
public class SchedulingBean implements BeanLifeCycle {

	/**
	 * Scheduling flag.
	 */
	private boolean scheduled;

	/**
	 * Period of time at which the scheduled query is repeated.
	 */
	private int period;

	/**
	 * days period
	 */
	private int dayCount = 1;

	private int weekDay = Calendar.SUNDAY;

	/**
	 * months period
	 */
	private int monthDay = 1;

	private int monthCount = 1;

	/**
	 * the emails to notify
	 */
	private Vector emails;

	/**
	 * Email to modify
	 */
	private String emailToModify;

	/**
	 * The from field of the mail
	 */
	private String from;

	/**
	 * The notification flag.
	 */
	private boolean notification;

	/**
	 * The delivery notification flag.
	 */
	private boolean deliveryNotification;

	/**
	 * The filter condition.
	 */
	private int filterCondition;
	
	/**
	 * The update date
	 */
	private Date updateDate;
	
	/**
	 * The mail report
	 */
	private String mailReport;

	/**
	 * Scheduling bean constructor
	 */
	public SchedulingBean() {

		// Same defaults as clean(): period code 2 and filter condition code 3.
		scheduled = false;
		period = 2;
		dayCount = 1;
		weekDay = Calendar.SUNDAY;
		monthCount = 1;
		monthDay = 1;

		notification = false;
		filterCondition = 3;
	}

	/**
	 * @see calrevik.jspapi.bean.BeanLifeCycle#initialize(PageContext)
	 */
	public void initialize(PageContext pageContext) throws JSPApiException {

		QuerySetManager manager = JSPUtil.getQuerySetManager(pageContext);
		ScheduledQueryProperty property = manager.getScheduledQueryProperty();

		// A new ScheduledQueryProperty supplies the defaults. Its getEmails and getPeriod results
		// are used without null checks.
		if (property == null) {

			property = new ScheduledQueryProperty();
		}

		String[] tmpEmails = property.getEmails();

		// Emails go into a new Vector, so edits stay in the bean until storeData.
		emails = new Vector(tmpEmails.length);
		for (int i = 0; i < tmpEmails.length; i++)
			emails.add(tmpEmails[i]);
		emailToModify = null;

		scheduled = property.isScheduled();
		dayCount = property.getPeriod().getDayCount();
		weekDay = property.getPeriod().getWeekDay();
		monthCount = property.getPeriod().getMonthCount();
		monthDay = property.getPeriod().getMonthDay();
		period = property.getPeriod().getPeriod();

		filterCondition = property.getFilterCondition();

		from = property.getFrom();

		notification = property.isNotification();
		deliveryNotification = property.isDeliveryNotification();
		updateDate = property.getUpdateDate();
		mailReport = property.getMailReport();

	}

	/**
	 * @see calrevik.jspapi.bean.BeanLifeCycle#clean()
	 */
	public void clean() {

		// Requires initialize to have run first; a null emails list would throw
		// NullPointerException here.
		emails.clear();
		emails = null;
		emailToModify = null;
		
		scheduled = false;
		dayCount = 1;
		weekDay = Calendar.SUNDAY;
		monthDay = 1;
		monthCount = 1;

		period = 2;
		
		filterCondition = 3;
		from = null;
		
		notification = false;
		deliveryNotification = false;
		
		updateDate = null;
		mailReport = null;
	}

	/**
	 * Is the query scheduled
	 * 
	 * @return true if the query is scheduled, otherwise false.
	 */
	public boolean isScheduled() {

		return scheduled;

	}

	/**
	 * Sets the scheduling flag
	 * 
	 * @param scheduled
	 *            the scheduling flag
	 */
	public void setScheduled(boolean scheduled) {

		this.scheduled = scheduled;

	}

	/**
	 * Retrieve the period of time at which the scheduled query is repeated.
	 * 
	 * @return the period code of the scheduled query (1, 2 or 3).
	 */
	public int getPeriod() {

		return period;

	}

	/**
	 * setPeriod
	 * 
	 * @param newPeriod
	 * @throws JSPApiException
	 */
	public void setPeriod(int newPeriod) throws JSPApiException {

		// Any value other than 1, 2 or 3 is ignored, and the previous code is kept.
		if ((newPeriod == 1) || (newPeriod == 2) || (newPeriod == 3))
			period = newPeriod;

	}

	/**
	 * getDayCount
	 * 
	 * @return
	 */
	public int getDayCount() {
		return dayCount;
	}

	/**
	 * setDayCount
	 * 
	 * @param i
	 */
	public void setDayCount(int i) {
		if (i > 0)
			dayCount = i;
	}

	/**
	 * getWeekDay
	 * 
	 * @return
	 */
	public int getWeekDay() {
		return weekDay;
	}

	/**
	 * setWeekDay
	 * 
	 * @param i
	 */
	public void setWeekDay(int i) {
		// Accepts 1 to 7, the range from Calendar.SUNDAY to Calendar.SATURDAY.
		if ((0 < i) && (i < 8))
			weekDay = i;
	}

	/**
	 * getMonthDay
	 * 
	 * @return
	 */
	public int getMonthDay() {
		return monthDay;
	}

	/**
	 * setMonthDay
	 * 
	 * @param i
	 */
	public void setMonthDay(int i) {
		// Accepts 1 to 31 whatever the month, so 31 is kept even for shorter months.
		if ((0 < i) && (i < 32))
			monthDay = i;
	}

	/**
	 * getMonthCount
	 * 
	 * @return
	 */
	public int getMonthCount() {
		return monthCount;
	}

	/**
	 * setMonthCount
	 * 
	 * @param i
	 */
	public void setMonthCount(int i) {
		if (i > 0)
			monthCount = i;
	}

	/**
	 * Is the notification enabled
	 * 
	 * @return true if the notification is enabled, otherwise false.
	 */
	public boolean isNotification() {

		return notification;

	}

	/**
	 * Set the notification. True if the notification has to be enabled
	 * otherwise false.
	 */
	public void setNotification(boolean notification) {

		this.notification = notification;

	}

	/**
	 * Is the delivery notification enabled
	 * 
	 * @return true if the delivery notification is enabled, otherwise false.
	 */
	public boolean isDeliveryNotification() {

		return deliveryNotification;

	}

	/**
	 * Set the delivery notification. True if the delivery notification has to
	 * be enabled otherwise false.
	 */
	public void setDeliveryNotification(boolean notification) {

		this.deliveryNotification = notification;

	}

	/**
	 * Retrieve the filter condition.
	 * 
	 * @return the filter condition code (1, 2 or 3).
	 */
	public int getFilterCondition() {

		return filterCondition;

	}

	/**
	 * setFilterCondition
	 * 
	 * @param condition
	 */
	public void setFilterCondition(int condition) {

		if (condition == 1 || condition == 2 || condition == 3)
			filterCondition = condition;

	}

	/**
	 * getFrom
	 * 
	 * @return String
	 */
	public String getFrom() {
		return from;
	}

	/**
	 * setFrom
	 * 
	 * @param from
	 */
	public void setFrom(String from) {

		// An address rejected by isValidEmailAddress leaves the previous sender unchanged, with no
		// error.
		if (HtmlUtil.isValidEmailAddress(from))
			this.from = from;
	}

	/**
	 * getEmails
	 * 
	 * @return
	 */
	public Enumeration getEmails() {

		if (emails == null)
			return null;
		else
			return emails.elements();
	}

	/**
	 * getEmailToModify
	 * 
	 * @return
	 */
	public String getEmailToModify() {
		return emailToModify;
	}
	
	/**
	 * getUpdateDate
	 * 
	 * @return Date
	 */
	public Date getUpdateDate(){
		return updateDate;
	}
	
	/**
	 * getMailReport
	 * 
	 * @return String
	 */
	public String getMailReport(){
		return mailReport;
	}
	
	/**
	 * setMailReport
	 * 
	 * @param mailReport
	 */
	public void setMailReport(String mailReport) {
		this.mailReport = mailReport;
	}
	
	/**
	 * getMailReports
	 * 
	 * @param context
	 * @return Iterator
	 * @throws JSPApiException
	 */
	public Iterator getMailReports(PageContext context) throws JSPApiException {
		
		// A null context returns null instead of throwing.
		if (context == null)
			return null;
		
		BasicClient client = JSPUtil.getBasicClient(context);
		
		Iterator mailReports = null;
		try {
			mailReports = client.getMailReports();	
		} catch (Exception e) {
			throw JSPUtil.analyzeException(e, "InternalError", "Unable to retrieve the list of mail reports.");
		}
		
		return mailReports;
		
	}

	/**
	 * modifyEmail
	 * 
	 * @param email
	 */
	public void modifyEmail(String email) {
		
		// The address leaves the list and is held in emailToModify. It rejoins the list only
		// through addEmail.
		if (emails != null){
			removeEmail(email);
			emailToModify = email;
		}
	}

	/**
	 * addEmail
	 * 
	 * @param email
	 * @throws JSPApiException
	 */
	public void addEmail(String email) throws JSPApiException {
		if ((email == null) || (email.length() == 0))
			throw new JSPApiDataException("NullEmailToNotify", "end-user enters an empty email to notify!");

		// Set before validation, so a rejected address stays in emailToModify. It is cleared only
		// after a successful add.
		emailToModify = email;
		if (!HtmlUtil.isValidEmailAddress(email))
			throw new JSPApiDataException("InvalidEmailToNotify", "End-user enters an invalid email to notify!");

		if (emails != null) {
			// The duplicate check uses exact, case-sensitive equals.
			for (int i = 0; i < emails.size(); i++) {
				String serverEmail = (String) (emails.elementAt(i));
				if (email.equals(serverEmail))
					throw new JSPApiDataException("DuplicateEmail", "End-user enters a duplicate email address");
			}
			emails.add(email);
			emailToModify = null;
		}
	}

	/**
	 * removeEmail
	 * 
	 * @param email
	 */
	public void removeEmail(String email) {
		
		if (emails != null)
			for (int i = 0; i < emails.size();) {

				String serverEmail = (String) (emails.elementAt(i));
				if (serverEmail.equals(email))
					emails.removeElementAt(i);
				else
					i++;
			}
	
		emailToModify = null;
	}

	/**
	 * Store data
	 * 
	 * @param pageContext
	 * @param currentId
	 * @throws JSPApiException
	 */
	public void storeData(PageContext pageContext, String currentId) throws JSPApiException {

		QuerySetManager manager = JSPUtil.getQuerySetManager(pageContext);

		// Refuses to store when the displayed query id differs from the manager's current query.
		if (!JSPUtil.isCurrentQueryId(pageContext, currentId))
			throw new JSPApiSynchroException("InternalErrorView",
					"Wrong query Id, impossible to store the scheduling properties."
							+ "It was expected to work on [" + manager.getCurrentQueryId() + "]"
							+ " also the displayed data are on [" + currentId + "]");

		ScheduledQueryProperty property = manager.getScheduledQueryProperty();

		if (property == null) {

			property = new ScheduledQueryProperty();
		}

		ScheduledQueryPeriod property_period = property.getPeriod();

		// A property without a period gets a new one, which is attached below.
		if (property_period == null) {
			property_period = new ScheduledQueryPeriod();

		}

		property_period.setPeriod(period);
		property_period.setDayCount(dayCount);
		property_period.setWeekDay(weekDay);
		property_period.setMonthDay(monthDay);
		property_period.setMonthCount(monthCount);
		property.setPeriod(property_period);

		property.setScheduled(scheduled);
		property.setNotification(notification);
		property.setFilterCondition(filterCondition);
		// If the bean was cleaned or never initialized, the property keeps its existing email
		// list.
		if (emails != null)
			property.setEmails((String[]) (emails.toArray(new String[emails.size()])));
		property.setDeliveryNotification(deliveryNotification);
		property.setFrom(from);
		property.setMailReport(mailReport);
		
		// The property is handed back even when it was created above. This happens before
		// updateScheduling and saveQuery run.
		manager.setScheduledQueryProperty(property);

		try {

			manager.updateScheduling();

			// The query is saved only if the manager reports it unsaved.
			if (!manager.isQuerySaved())
				manager.saveQuery();

		} catch (Exception e) {

			throw JSPUtil.analyzeException(e, "InternalError", "Impossible to store the scheduling in the query");

		}
		
		// Read back after the update, so the bean shows the date the property holds after storing.
		updateDate = property.getUpdateDate();
	}
}
