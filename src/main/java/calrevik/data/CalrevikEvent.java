package calrevik.data;

import java.io.Serializable;
import java.util.Date;

/**
 * An event of a running search sent by the server: a source is called (2),
 * fetched (3), parsed (4), done (6) or failed (7, the sub-id telling why);
 * 1 is the query header, 5 a result found, 8 any other message.
 */
public class CalrevikEvent implements Serializable
{
    static final long serialVersionUID = 123L;

    private long uid;
    private int id;
    private int subid;
    private String source;
    private String msg;
    private Date time;

    /**
     * @param uid the id of the query
     * @param id the kind of event
     * @param subid the detail of the kind, 0 if none
     * @param source the internal name of the backend
     * @param msg a message, may be null
     */
    public CalrevikEvent(long uid, int id, int subid, String source, String msg)
    {
        this.uid = uid;
        this.id = id;
        this.subid = subid;
        this.source = source;
        this.msg = msg;
        this.time = new Date();
    }

    public long getUid()
    {
        return uid;
    }

    public int getId()
    {
        return id;
    }

    public int getSubid()
    {
        return subid;
    }

    public String getSource()
    {
        return source;
    }

    public String getMsg()
    {
        return msg;
    }

    public Date getTime()
    {
        return time;
    }
}
