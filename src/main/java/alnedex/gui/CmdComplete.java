/*
 * Enumerates five command kinds: login, join, text message, unsubscribe and subscribe.
 */
package alnedex.gui;

public enum CmdComplete {
    CMD_COMPLETE_LOGIN,  
    CMD_COMPLETE_JOIN,
    CMD_COMPLETE_TEXTMSG,
    CMD_COMPLETE_UNSUBSCRIBE,
    CMD_COMPLETE_SUBSCRIBE
}
