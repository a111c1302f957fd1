/*
 * Holds whether and how a query is scheduled, how its results are filtered, and the mail settings
 * for reports. The property is written to and read from a binary stream with the nested
 * ScheduledQueryPeriod in the middle, so both classes must keep the same field order. updateDate
 * records the last change to activation or period: only setScheduled and setPeriod refresh it,
 * while the other setters leave it alone. clone copies the period and the email array so that the
 * copy can be edited on its own.
 */
package calrevik.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

/**
 * The scheduling of a query: whether and when it is run, which of its results
 * are new ones (filter condition 1 new and found again, 2 found again and
 * marked, 3 new only), and the mail sent with the results.
 */
public class ScheduledQueryProperty implements Serializable, Cloneable
{
    static final long serialVersionUID = 123L;

    private boolean scheduled = false;
    private ScheduledQueryPeriod period = new ScheduledQueryPeriod();
    private int filterCondition = 1;
    private String[] emails = new String[0];
    private String from = null;
    private String mailReport = null;
    private boolean notification = false;
    private boolean deliveryNotification = false;
    /**
     * Starts at construction time; the stream constructor replaces it with the stored value.
     */
    private Date updateDate = new Date();

    public ScheduledQueryProperty()
    {
    }

    /**
     * Reads the property written by writeObject(DataOutput).
     */
    public ScheduledQueryProperty(DataInput input, int version)
            throws IOException, DataException
    {
        scheduled = input.readBoolean();
        // The period's five ints sit between the scheduled flag and the filter condition, in the
        // same order that writeObject uses.
        period = new ScheduledQueryPeriod(input, version);
        filterCondition = input.readInt();
        // Reads an int count followed by that many UTF strings; a count of 0 gives an empty array.
        emails = new String[input.readInt()];
        for (int i = 0; i < emails.length; i++)
        {
            emails[i] = input.readUTF();
        }
        // Reads nullable strings as a boolean presence flag, with a UTF string only when the flag
        // is true.
        from = readString(input);
        mailReport = readString(input);
        notification = input.readBoolean();
        deliveryNotification = input.readBoolean();
        // The date is stored as milliseconds since the epoch.
        updateDate = new Date(input.readLong());
    }

    public void writeObject(DataOutput output)
            throws IOException
    {
        output.writeBoolean(scheduled);
        period.writeObject(output);
        output.writeInt(filterCondition);
        output.writeInt(emails.length);
        for (int i = 0; i < emails.length; i++)
        {
            output.writeUTF(emails[i]);
        }
        writeString(output, from);
        writeString(output, mailReport);
        output.writeBoolean(notification);
        output.writeBoolean(deliveryNotification);
        output.writeLong(updateDate.getTime());
    }

    public boolean isScheduled()
    {
        return scheduled;
    }

    public void setScheduled(boolean scheduled)
    {
        this.scheduled = scheduled;
        // Refreshes updateDate on every call, even when the value is unchanged.
        updateDate = new Date();
    }

    public ScheduledQueryPeriod getPeriod()
    {
        return period;
    }

    public void setPeriod(ScheduledQueryPeriod period)
    {
        // Keeps the given object itself, so later edits to it change this schedule without
        // refreshing updateDate.
        this.period = period;
        updateDate = new Date();
    }

    public int getFilterCondition()
    {
        return filterCondition;
    }

    public void setFilterCondition(int filterCondition)
    {
        this.filterCondition = filterCondition;
    }

    public String[] getEmails()
    {
        // Returns the internal array itself, so changes made by the caller affect this property.
        return emails;
    }

    public void setEmails(String[] emails)
    {
        // Null is turned into an empty array, so writeObject and clone can rely on emails.length.
        this.emails = (emails == null) ? new String[0] : emails;
    }

    public String getFrom()
    {
        return from;
    }

    public void setFrom(String from)
    {
        this.from = from;
    }

    public String getMailReport()
    {
        return mailReport;
    }

    public void setMailReport(String mailReport)
    {
        this.mailReport = mailReport;
    }

    public boolean isNotification()
    {
        return notification;
    }

    public void setNotification(boolean notification)
    {
        this.notification = notification;
    }

    public boolean isDeliveryNotification()
    {
        return deliveryNotification;
    }

    public void setDeliveryNotification(boolean deliveryNotification)
    {
        this.deliveryNotification = deliveryNotification;
    }

    /**
     * @return when the scheduling (activation or period) was last changed
     */
    public Date getUpdateDate()
    {
        return updateDate;
    }

    public Object clone()
    {
        try
        {
            ScheduledQueryProperty copy = (ScheduledQueryProperty) super.clone();
            // super.clone only copies references, so the period and the array are duplicated here.
            // The strings and updateDate stay shared, which is harmless because the setters
            // replace them and never modify them.
            copy.period = (ScheduledQueryPeriod) period.clone();
            copy.emails = (String[]) emails.clone();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e.toString());
        }
    }

    private static String readString(DataInput input)
            throws IOException
    {
        // For example, a false flag gives null and consumes 1 byte, while a true flag followed by
        // "a" consumes 1 + 2 + 1 bytes.
        return input.readBoolean() ? input.readUTF() : null;
    }

    private static void writeString(DataOutput output, String s)
            throws IOException
    {
        output.writeBoolean(s != null);
        if (s != null)
        {
            output.writeUTF(s);
        }
    }
}
