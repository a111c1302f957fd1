/*
 * Holds the schedule of a query as one of three kinds of period, in five int fields, and stores it
 * in a binary stream through a constructor and writeObject that read and write those fields in the
 * same order. All fields keep their values even when another period kind is selected, so switching
 * the kind back restores the earlier settings.
 */
package calrevik.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;

/**
 * When a scheduled query is run: every dayCount days (period 1), every week
 * on weekDay (period 2), or every monthCount months on monthDay (period 3).
 */
public class ScheduledQueryPeriod implements Serializable, Cloneable
{
    static final long serialVersionUID = 123L;

    /**
     * Defaults describe a weekly run on Sunday; dayCount, monthCount and monthDay start at 1.
     */
    private int period = 2;
    private int dayCount = 1;
    private int weekDay = Calendar.SUNDAY;
    private int monthCount = 1;
    private int monthDay = 1;

    public ScheduledQueryPeriod()
    {
    }

    /**
     * Must read in exactly the order writeObject writes: period, dayCount, weekDay, monthCount,
     * monthDay.
     */
    ScheduledQueryPeriod(DataInput input, int version)
            throws IOException
    {
        period = input.readInt();
        dayCount = input.readInt();
        weekDay = input.readInt();
        monthCount = input.readInt();
        monthDay = input.readInt();
    }

    /**
     * Writes five ints, 20 bytes in all, with no marker or version.
     */
    void writeObject(DataOutput output)
            throws IOException
    {
        output.writeInt(period);
        output.writeInt(dayCount);
        output.writeInt(weekDay);
        output.writeInt(monthCount);
        output.writeInt(monthDay);
    }

    public int getPeriod()
    {
        return period;
    }

    public void setPeriod(int period)
    {
        this.period = period;
    }

    public int getDayCount()
    {
        return dayCount;
    }

    public void setDayCount(int dayCount)
    {
        this.dayCount = dayCount;
    }

    public int getWeekDay()
    {
        return weekDay;
    }

    public void setWeekDay(int weekDay)
    {
        this.weekDay = weekDay;
    }

    public int getMonthCount()
    {
        return monthCount;
    }

    public void setMonthCount(int monthCount)
    {
        this.monthCount = monthCount;
    }

    public int getMonthDay()
    {
        return monthDay;
    }

    public void setMonthDay(int monthDay)
    {
        this.monthDay = monthDay;
    }

    public Object clone()
    {
        try
        {
            // All fields are ints, so the shallow copy is fully independent of the original.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot be reached, since the class implements Cloneable.
            throw new InternalError(e.toString());
        }
    }
}
