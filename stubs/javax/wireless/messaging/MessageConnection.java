/*
 * Stand-in for the phone's messaging API (javax.wireless.messaging), which no registry serves
 * here. Only the members the game calls are written. Sending goes to the billing stand-in
 * org.microemu.cldc.sms.Connection, which always refuses.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * The connection Connector.open gives for an sms:// address.
 */
public interface MessageConnection
  extends Connection
{
  public static final String TEXT_MESSAGE = "text";
  
  public abstract Message newMessage(String type);
  
  public abstract void send(Message msg)
    throws IOException;
}
