package com.lordelio.android.xmpp;

import com.lordelio.android.xmpp.roster.OistRosterListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A listener for changes in the XMPP connection interface.
 */
public interface IXMPPListener {

    /**
     * String keys, one distinct value each, for the HashMap<String, Object> payloads that several
     * callbacks below receive.
     */
    public static final String MSG_ID = "key_id";
    public static final String BODY = "key_body";
    public static final String FROM = "key_from";
    public static final String TO = "key_to";
    public static final String TIMESTAMP = "key_timestamp";
    public static final String NUMBERS = "key_numbers";
    public static final String STATUS = "key_status";
    public static final String CREDITS_ID = "key_credits_id";
    public static final String CREDITS_NAME = "key_credits_name";
    public static final String CREDITS_VALUE = "key_credits_value";
    public static final String CREDITS_TELCO_LIST = "key_credits_telco_list";
    public static final String CONTACT_ID = "key_contact_id";
    public static final String LIST_NAME = "key_list_name";
    public static final String FIRST_NAME = "key_first_name";
    public static final String LAST_NAME = "key_last_name";
    public static final String CREDITS_LIST_TYPE = "key_credits_list_type";
    public static final String CREDITS_LIST_NAME = "key_credits_list_name";

    /**
     * Status of messages sent to backends.
     */
    public enum MessageStatus {
        /**
         * Used by both onMessageStatusChanged overloads. One names the message by its id and the
         * other passes the message map.
         */
        Sent,
        ReceivedByServer,
        Error
    }

    /**
     * Type of credit.
     */
    public enum CreditListType {
        SMS,
        Voice,
        Unknown
    }

    /**
     * State of XMPP connection.
     */
    public enum ConnectionState {
        /**
         * No callback here takes this type. onConnecting, onReconnecting and onDisconnected report
         * the transitions instead.
         */
        Disconnected,
        Connecting,
        Connected,
    }

    /**
     * A message was received.
     *
     * @param message
     */
    public void onMessageReceived(HashMap<String, Object> message);

    /**
     * Message with id messageID changed status to newStatus.
     *
     * @param newStatus
     * @param messageID
     */
    public void onMessageStatusChanged(MessageStatus newStatus, String messageID);

    /**
     * Message changed status to newStatus.
     */
    public void onMessageStatusChanged(MessageStatus newStatus, HashMap<String, Object> msg);

    /**
     * Credits received as sms and voice.
     */
    public void onCreditsReceived(List<HashMap<String, Object>> smsCreditsData, List<HashMap<String, Object>> voiceCreditsData);

    /**
     * Roster received.
     */
    public void onRosterReceived(List<HashMap<String, Object>> roster);

    /**
     * Device contact list updated.
     */
    public void onRosterUpdate(String rosterName, List<OistRosterListItem> deleted, List<OistRosterListItem> added);

    /**
     * List of numbers blocked.
     */
    public void onBlockListUpdated(ArrayList<String> blockedNumbers);

    /**
     * Called when login was successfull.
     *
     * @param jabberId
     * @param password
     */
    public void onLoginSuccess(String jabberId, String password);

    /**
     * Includes Success, although a successful login is reported through onLoginSuccess rather than
     * onLoginFailed.
     */
    public enum LoginResult {
        Success,
        NoInternet,
        GenericError,
        InvalidPassword,
        LockedAccount,
        UnverifiedEmail
    }

    /**
     * Called when login failed.
     *
     * @param result
     */
    public void onLoginFailed(LoginResult result);

    /* connection errors */
    public enum ConnectionError {
        /**
         * Passed to onDisconnected; NoInternet also appears in LoginResult and MessagingError as a
         * separate constant.
         */
        ConnectionClosed,
        SystemShutdown,
        Kickout,
        NoInternet,
        Other
    }

    /**
     * Called when disconnected.
     */
    public void onDisconnected(ConnectionError error);

    /**
     * Called when connecting.
     */
    public void onConnecting();

    /**
     * Connection is reconnecting aftr unintentional disconnection.
     * @param nextAttemptSeconds
     */
    public void onReconnecting(int nextAttemptSeconds);

    /**
     * Name of the roster list.
     */
    public String getRosterListName();

    /**
     * Passed to onRosterErrorReceived together with the list name and the ids and invalid numbers
     * lists.
     */
    public enum RosterError {
        NotAllowed,
        GenericError
    }

    public void onRosterErrorReceived(RosterError error, String listName, ArrayList<String> idsWithInvalidNumbers, ArrayList<String> invalidNumbers);

    public void onRosterSetPacketSent();

    /**
     * OIST's last roster request revision number
     */
    public int getOistRosterVersion();
    
    /**
     * Called when OIST roster received new version number.
     *
     * @param version number
     */
    public void onOistRosterVersionUpdated(int version);

    /**
     * Device's last roster request revision number
     */
    public int getDeviceRosterVersion();

    /**
     * Returns device hash.
     */
    public String getDeviceHash();

    /**
     * Called when device roster received new version number.
     * @param version
     */
    public void onDeviceRosterVersionUpdated(int version);

    /**
     * Reasons a message (sms or nonvoice) could not be sent due to server or connection error.
     */
    public enum MessagingError {
        /**
         * Reported with the message id through onMessageError, so the caller can match the failure
         * to a sent message.
         */
        NotSupported,
        Blacklisted,
        InsufficientCredit,
        TrialConstraint,
        ItemNotFound,
        NoInternet,
        GenericError,
        None //for dummy definition
    }
    /**
     * msgID identifies the message that failed, in the same way as onMessageStatusChanged
     * identifies messages by id.
     */
    public void onMessageError(MessagingError error, String msgID);

    /**
     * A voice message was received.
     */
    public void onVoiceMessageReceived(HashMap<String, Object> msg, String url);

    /**
     * A status reply of a voice message was received.
     * @param refId
     * @param url
     */
    public void onVoiceMessageReplyReceived(String refId, String url, List<String> allowedItems, List<String> notAllowedItems);
}
