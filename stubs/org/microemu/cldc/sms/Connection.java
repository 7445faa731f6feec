/*
 * Stand-in for the billing service behind the phone's SMS: MicroEmulator opens every sms://
 * address through the class named for the protocol, this one. It ALWAYS REFUSES to send, so no
 * charge is ever paid and the game's purchase ends unpaid. Nothing here can make it accept.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection
  implements ConnectionImplementation, MessageConnection
{
  private String address;
  
  public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
    throws IOException
  {
    address = name;
    return this;
  }
  
  public Message newMessage(String type)
  {
    return new Text();
  }
  
  /**
   * The billing service refuses every message.
   */
  public void send(Message msg)
    throws IOException
  {
    throw new IOException("refused: " + address);
  }
  
  public void close()
  {
    address = null;
  }
  
  private static final class Text
    implements TextMessage
  {
    private String payload;
    
    public void setPayloadText(String text)
    {
      payload = text;
    }
  }
}
