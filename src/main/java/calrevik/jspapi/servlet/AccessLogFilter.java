/*
 * Servlet filter that, after the rest of the chain has run, writes one access log line for each
 * HTTP request whose action is not excluded, into a file named prefix + day + suffix. init reads
 * the init parameters, builds the time zone offset and date formats, and opens the first file;
 * doFilter builds the line; writeLine switches to a new file when the day changes and then writes.
 * The writer, the current day and the cached date are shared by all request threads, so file
 * switching and writing happen under the filter's own lock.
 */
package calrevik.jspapi.servlet;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.TimeZone;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public final class AccessLogFilter implements Filter {

    private FilterConfig filterConfig;

    /**
     * Log directory; a relative path is resolved under the catalina.base system property in
     * openLogFile.
     */
    private String directory;

    private String prefix;

    private String suffix;

    /**
     * Values of the action parameter whose requests are not logged at all.
     */
    private HashSet excludedActions;

    /**
     * Day, as yyyy-MM-dd, of the open log file; closeWriter empties it so the next day check in
     * writeLine sees a change and reopens.
     */
    private String currentDay = "";

    /**
     * Open log file, or null when opening failed or after destroy; while null, log lines are
     * silently dropped.
     */
    private PrintWriter writer = null;

    private SimpleDateFormat dayFormat = null;

    /**
     * SimpleDateFormat is not thread-safe, so concurrent requests format with it only while
     * holding its own monitor.
     */
    private SimpleDateFormat timeFormat = null;

    /**
     * Raw offset of the default time zone as +HHMM or -HHMM, written after each time stamp.
     */
    private String timezoneOffset = null;

    /**
     * Cached date, refreshed when more than a second old and used as the time of each request.
     */
    private Date lastRequestDate = null;

    private String separator = " ";

    /**
     * Time in ms of the last day check in writeLine; starting at 0 makes the first call check.
     */
    private long lastCheckTime = 0;

    /**
     * Initialize log rotation (openLogFile() will open a new File writer). If
     * we can't write into this File, write into console & application's log
     */
    public void init(FilterConfig filterConfig) throws ServletException {

        this.filterConfig = filterConfig;
        directory = filterConfig.getInitParameter("directory");
        prefix = filterConfig.getInitParameter("prefix");
        suffix = filterConfig.getInitParameter("suffix");

        if (directory == null)
            directory = "logs";

        if (prefix == null)
            prefix = "ao_access_log.";

        if (suffix == null)
            suffix = ".txt";

        TimeZone timezone = TimeZone.getDefault();
        // getRawOffset is in ms; 330 minutes is formatted as +0530, and -90 minutes as -0130,
        // since hours and minutes use the absolute value.
        int offsetMinutes = timezone.getRawOffset() / 60000;
        timezoneOffset = (offsetMinutes < 0 ? "-" : "+")
                + String.format("%02d%02d", Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60);

        dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        dayFormat.setTimeZone(timezone);
        timeFormat = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss");
        timeFormat.setTimeZone(timezone);
        lastRequestDate = new Date();
        // openLogFile, called last, names the file after currentDay, so the day must be set first.
        currentDay = dayFormat.format(lastRequestDate);

        initExcludedActions();

        openLogFile();
    }

    public void destroy() {
        closeWriter();
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The chain runs first, so the line is written once the response has been produced; an
        // exception from the chain skips logging.
        chain.doFilter(request, response);

        Date requestDate = getRequestDate();

        StringBuffer sb = new StringBuffer();

        String action = null;
        String sessionId = null;

        if (request instanceof HttpServletRequest) {
            HttpServletRequest httpReq = ((HttpServletRequest) request);
            action = httpReq.getParameter("action");
            // Excluded actions return before any part of the line is built.
            if (action != null && excludedActions.contains(action))
                return;

            if (httpReq != null) {
                sessionId = getSessionId(httpReq);
            }

            // Builds: address - sessionId [dd/MMM/yyyy:HH:mm:ss +HHMM] "METHOD uri?params
            // PROTOCOL" - -.
            sb
                    .append(request.getRemoteAddr())
                    .append(" - ").append(sessionId != null ? sessionId : "-")
                    .append(separator);
            String dateLog;
            synchronized (timeFormat) {
                dateLog = timeFormat.format(requestDate);
            }

            sb.append("[").append(dateLog).append(separator).append(timezoneOffset).append("] \"")
                    .append(httpReq.getMethod()).append(separator);
            appendRequestLine(sb, httpReq);

            sb.append(separator).append(httpReq.getProtocol()).append("\"").append(" - -");
            String logLine = sb.toString();
            writeLine(logLine, requestDate);
        }
    }

    /**
     * Initialize the list of excluded actions
     */
    private void initExcludedActions() {

        excludedActions = new HashSet();
        excludedActions.add("displayResultFrm");
        excludedActions.add("displayClusterFrm");
        excludedActions.add("displayResult");
    }

    private String getSessionId(HttpServletRequest httpReq) {
        // getSession(false): logging must not create a new session
        HttpSession session = httpReq.getSession(false);
        if (session != null) {
            return session.getId();
        } else {
            return "-";
        }
    }

    /**
     * Without an action parameter, only the cookieLogin flag can follow the URI, and other
     * parameters are not logged.
     */
    private void appendRequestLine(StringBuffer buff, HttpServletRequest httpReq) {
        buff.append(httpReq.getRequestURI());
        String action = httpReq.getParameter("action");
        boolean hasCookieLogin = hasCookieLogin(httpReq);
        if (action == null) {
            if (hasCookieLogin)
                buff.append("?cookieLogin=true");
            return;
        } else {
            buff.append("?action=").append(action);
            if (hasCookieLogin)
                buff.append("&cookieLogin=true");
        }

        /* we avoid logging the users/pwd! */
        if (action.equals("validateLogin") || action.equals("changePassword"))
            return;

        // Each other parameter is appended as &name=value, with only its first value; values of 30
        // characters or more become [...], so a 40-character value appears as &q=[...].
        Enumeration paramNames = httpReq.getParameterNames();
        while (paramNames.hasMoreElements()) {
            Object name = paramNames.nextElement();
            if ("action".equals(name)) {
                continue;
            }
            String value = httpReq.getParameter((String) name);
            // long values are not written in full
            if (value.length() < 30) {
                buff.append("&").append(name).append("=").append(value);
            } else {
                buff.append("&").append(name).append("=[...]");
            }
        }
    }

    private boolean hasCookieLogin(HttpServletRequest httpReq) {
        Cookie[] cookies = httpReq.getCookies();
        String systemId = null;
        if (cookies == null) {
            return false;
        }

        // The loop stops at the first cookie named aOId: true only if its value is non-empty,
        // false otherwise, even if a later cookie has the same name.
        for (int i = 0; i < cookies.length; i++) {
            if (cookies[i].getName().equals("aOId")) {
                systemId = cookies[i].getValue();
                if (systemId != null && systemId.length() > 0) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    public String getDirectory() {
        return directory;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * Close the writer for logs. REMARK: the writer will be re-open by
     * openLogFile() when the current day change.
     */
    private synchronized void closeWriter() {

        if (writer == null)
            return;

        writer.flush();
        writer.close();
        writer = null;
        // Clearing the day makes the next day check in writeLine treat it as changed and open a
        // file again.
        currentDay = "";
    }

    /**
     * Write a log line, if a log file is open. The log file is switched when
     * the current day changes.
     */
    public void writeLine(String logLine, Date dateRequest) {
        // the day is checked at most once per second
        long time = System.currentTimeMillis();
        // lastCheckTime is read outside the lock, so more than one thread may enter; the day
        // comparison inside the lock lets only the first one switch files.
        if (time - lastCheckTime > 1000) {
            synchronized (this) { // So a new writer isn't assigned because of
                                    // timing
                lastRequestDate = new Date(time);
                lastCheckTime = time;
                String newDay = dayFormat.format(lastRequestDate);
                // New day: write in a new File
                if (!currentDay.equals(newDay)) {

                    if (currentDay.equals(newDay)) {
                        // same day: nothing to do
                    } else { // New day
                        // closeWriter empties currentDay, so the new day is assigned after it and
                        // before openLogFile, which names the file after it.
                        closeWriter();
                        // Re-open the file
                        currentDay = newDay;
                        openLogFile();
                    }
                }
            }
        }

        // Writing takes the same lock as switching, so a line never goes to a writer that another
        // thread is closing or replacing.
        synchronized (this) { // the writer may be switched by another thread
            if (writer != null)
                writer.println(logLine);
        }
    }

    /**
     * Open the log file of the current day: at first start, or on a new day.
     * If the directory or the file can't be written, the problem is reported
     * to the console and to the application's log.
     */
    private synchronized void openLogFile() {

        File dir = new File(directory);

        try {
            if (!dir.isAbsolute()) {
                // A relative directory, such as the default "logs", is placed under the server's
                // catalina.base directory.
                dir = new File(System.getProperty("catalina.base"), directory);
            }

            if (!dir.exists()) {
                // If the directory cannot be created, opening the file below fails with an
                // IOException and is reported there.
                dir.mkdirs();
            } else // Dir exists: check we can write in it
            {
                if (!dir.canWrite())
                {
                    String message = "Can't write in directory " + dir
                            + ". Please specify a correct directory for accessLogFilter"
                            + " using init parameter \"dir\" in web.xml.";
                    System.out.println(message);
                    this.filterConfig.getServletContext().log(message);
                    // Returning leaves the writer null, so lines are dropped until a later day
                    // switch tries to open again.
                    return;
                }
            }

        } catch (SecurityException e) {
            {
                String message = "Can't create directory " + dir
                        + ". Please specify a correct directory for accessLogFilter"
                        + " using init parameter \"dir\" in web.xml.";
                System.out.println(message);
                this.filterConfig.getServletContext().log(message, e);
                return;
            }
        }

        // With the default prefix and suffix the name is ao_access_log.<yyyy-MM-dd>.txt.
        String filename = dir.getAbsolutePath()
                + File.separator + getPrefix() + currentDay + getSuffix();

        File file = new File(filename);
        // File exists: check we can write in it
        if (file.exists() && !file.canWrite()) {
            String message = "Can't write to file " + file
                    + ". Please specify a correct file name for accessLogFilter"
                    + " using init parameter \"suffix\" and \"prefix\" in web.xml.";
            System.out.println(message);
            this.filterConfig.getServletContext().log(message);
            return;
        }

        // No exceptions so far => allocate the writer.
        try {
            // Appends to an existing file of the same day, as after a restart; the auto-flush flag
            // makes each println reach the file at once.
            writer = new PrintWriter(new FileWriter(filename, true), true);
        } catch (IOException e) {
            writer = null;
            String message = "Can't open file " + file + " for accessLogFilter.";
            System.out.println(message);
            this.filterConfig.getServletContext().log(message, e);
        }
    }

    private Date getRequestDate() {
        long time = System.currentTimeMillis();
        // Requests within the same second share one Date object instead of allocating a new one
        // each time; writeLine also refreshes this cached date.
        if (time - lastRequestDate.getTime() > 1000) {
            // Update the current date with the new date from system
            lastRequestDate = new Date(time);
        }
        return lastRequestDate;
    }
}
