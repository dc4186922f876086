/*
 * Receives a ProtocolCommandEvent when a command is sent and when a reply is received.
 */
package net;

import java.util.EventListener;

import org.apache.commons.net.ProtocolCommandEvent;

public interface ProtocolCommandListener extends EventListener
{
    void protocolCommandSent(ProtocolCommandEvent event);

    void protocolReplyReceived(ProtocolCommandEvent event);
}
