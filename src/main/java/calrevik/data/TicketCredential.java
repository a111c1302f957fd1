package calrevik.data;

/**
 * A credential given by a single sign-on service: the ticket it issued for a user.
 */
public class TicketCredential implements Credential
{
    static final long serialVersionUID = 123L;

    private String type;
    private String userName;
    private String ticket;

    TicketCredential(String type, String userName, String ticket)
    {
        this.type = type;
        this.userName = userName;
        this.ticket = ticket;
    }

    /** @return the kind of sign-on service that issued the ticket */
    public String getType()
    {
        return type;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getTicket()
    {
        return ticket;
    }
}
