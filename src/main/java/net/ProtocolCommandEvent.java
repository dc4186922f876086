package net;

/**
 * The event handed to a ProtocolCommandListener: the Commons Net event, one for a command sent
 * and one for a reply received.
 */
public class ProtocolCommandEvent extends org.apache.commons.net.ProtocolCommandEvent
{
    private static final long serialVersionUID = 403743538418947240L;

    public ProtocolCommandEvent( Object source, String command, String message )
    {
        super( source, command, message );
    }

    public ProtocolCommandEvent( Object source, int replyCode, String message )
    {
        super( source, replyCode, message );
    }
}
