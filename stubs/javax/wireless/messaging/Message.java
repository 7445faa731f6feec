/*
 * Stand-in for the phone's messaging API (javax.wireless.messaging), which no registry serves
 * here. Only the members the game calls are written. Sending goes to the billing stand-in
 * org.microemu.cldc.sms.Connection, which always refuses.
 */
package javax.wireless.messaging;

/**
 * A message made by a MessageConnection and handed back to its send.
 */
public interface Message
{
}
