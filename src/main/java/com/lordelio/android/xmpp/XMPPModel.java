/*
 * Wraps one Smack XMPP client connection for the app and reports every login, message, roster and
 * disconnect event to a single IXMPPListener. login stores the credentials and runs
 * ConnectionThread on a single-thread executor; that thread registers the packet providers and
 * login-phase listeners, then connects and logs in. BindPacketListener treats a bound JID with a
 * non-empty local part as a successful login, then adds the chat, error and connection listeners,
 * creates the roster, blocking and credits managers, and probes the server's features. Sent chat
 * messages wait in a packet-ID-keyed queue until a receipt, an error, the periodic expiry check or
 * cleanup reports their fate. destroy and cleanup take the object back to Disconnected so that
 * login can build a fresh connection.
 */
package com.lordelio.android.xmpp;

import android.content.Context;

import com.lordelio.android.util.PhoneUtils;
import com.lordelio.android.xmpp.IXMPPListener.ConnectionError;
import com.lordelio.android.xmpp.IXMPPListener.ConnectionState;
import com.lordelio.android.xmpp.IXMPPListener.LoginResult;
import com.lordelio.android.xmpp.IXMPPListener.MessageStatus;
import com.lordelio.android.xmpp.IXMPPListener.MessagingError;
import com.lordelio.android.xmpp.blocking.BlockingManager;
import com.lordelio.android.xmpp.blocking.BlockingProvider;
import com.lordelio.android.xmpp.blocking.packet.BlockedItems;
import com.lordelio.android.xmpp.blocking.packet.BlockingPacket;
import com.lordelio.android.xmpp.blocking.packet.UnblockedItems;
import com.lordelio.android.xmpp.carbons.EnableCarbonPacket;
import com.lordelio.android.xmpp.carbons.Received;
import com.lordelio.android.xmpp.carbons.ReceivedProvider;
import com.lordelio.android.xmpp.credits.CreditsManager;
import com.lordelio.android.xmpp.credits.CreditsPacket;
import com.lordelio.android.xmpp.credits.CreditsProvider;
import com.lordelio.android.xmpp.roster.OistRoster;
import com.lordelio.android.xmpp.roster.OistRosterList;
import com.lordelio.android.xmpp.roster.OistRosterListItem;
import com.lordelio.android.xmpp.roster.OistRosterManager;
import com.lordelio.android.xmpp.roster.OistRosterProvider;
import com.lordelio.android.xmpp.vm.VoiceMessage;
import com.lordelio.android.xmpp.vm.VoiceMessageNotification;
import com.lordelio.android.xmpp.vm.VoiceMessageNotificationProvider;
import com.lordelio.android.xmpp.vm.VoiceMessageProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Bind;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Session;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.DeliveryReceipt;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.provider.DelayInformationProvider;
import org.jivesoftware.smackx.provider.DeliveryReceiptProvider;
import org.jivesoftware.smackx.sm.StreamHandlingProvider;

public class XMPPModel {
    
    private static final String TAG = "XMPPModel";
    
    /**
     * Runs once per login call. If a live connection already exists it does nothing, so a repeated
     * submit cannot open a second socket.
     */
    private class ConnectionThread implements Runnable {
        @Override
        public void run() {
            if (mXMPPConnection == null || !mXMPPConnection.isConnected()) {
                if (mMessagingExecutor == null) {
                    // Created lazily and kept across logins, so repeated logins reuse the same
                    // 20-thread pool that sendMessage submits to.
                    mMessagingExecutor = Executors.newFixedThreadPool(20);
                }

                // The configuration is rebuilt on every run, so a host changed with setHost
                // applies to the next login. The port is fixed at 5222 and the service name is the
                // domain.
                mConfig = new ConnectionConfiguration(mHost, 5222, mDomain);
                // Automatic reconnection is off. After a drop, the app must call login again.
                mConfig.setReconnectionAllowed(false);
                mConfig.setRosterLoadedAtLogin(false);
                // mConfig.setStreamManagementEnabled(true); (Smack 3.2.1 has no stream management)
                mXMPPConnection = new XMPPConnection(mConfig);

                // Registers with the process-wide ProviderManager on every run. A later
                // registration for the same element and namespace replaces the earlier one, so
                // repeating these calls is harmless.
                ProviderManager pm = ProviderManager.getInstance();
                pm.addExtensionProvider("x", "jabber:x:delay", new DelayInformationProvider());
                pm.addExtensionProvider("voice", "oist:voice:1", new VoiceMessageNotificationProvider());
                pm.addIQProvider("query", OistRoster.XMLNS, new OistRosterProvider());
                pm.addIQProvider("query", CreditsPacket.XMLNS, new CreditsProvider());
                pm.addIQProvider("session", "urn:ietf:params:xml:ns:xmpp-session", Session.class);
                pm.addExtensionProvider("received", "urn:xmpp:receipts", new DeliveryReceiptProvider());
                // The same element name "received" is parsed by two providers, told apart by
                // namespace: delivery receipts versus message carbons.
                pm.addExtensionProvider("received", "urn:xmpp:carbons:2", new ReceivedProvider());
                pm.addIQProvider("query", "oist:iq:voice:1", new VoiceMessageProvider());
                pm.addIQProvider("block", BlockingPacket.XMLNS, new BlockingProvider());
                pm.addIQProvider("unblock", BlockingPacket.XMLNS, new BlockingProvider());
                pm.addIQProvider("blocklist", BlockingPacket.XMLNS, new BlockingProvider());

                addSimplePacketExtension("sm", "urn:xmpp:sm:3");
                addSimplePacketExtension("r", "urn:xmpp:sm:3");
                addSimplePacketExtension("a", "urn:xmpp:sm:3");
                addSimplePacketExtension("enabled", "urn:xmpp:sm:3");

                // These listeners go in before connect() because bind, SASL failure and session
                // packets arrive during login itself. The chat and error listeners are added only
                // after bind succeeds.
                mBindPacketListener = new BindPacketListener();
                mXMPPConnection.addPacketListener(mBindPacketListener, new PacketTypeFilter(Bind.class));
                
                mFailedAuthPacketListener = new FailedAuthPacketListener();
                mXMPPConnection.addPacketListener(mFailedAuthPacketListener, new PacketTypeFilter(SASLMechanism.Failure.class));
                
                mSessionEstablishmentListener = new SessionEstablishmentListener();
                mXMPPConnection.addPacketListener(mSessionEstablishmentListener, new PacketTypeFilter(Session.class));

                mDeliveryReceiptPacketListener = new DeliveryReceiptPacketListener();
                mXMPPConnection.addPacketListener(mDeliveryReceiptPacketListener, new PacketExtensionFilter("received","urn:xmpp:receipts"));

                mMessagePacketSendingListener = new MessagePacketSendingListener();
                mXMPPConnection.addPacketSendingListener(mMessagePacketSendingListener, new PacketTypeFilter(Message.class));
                
                mVoiceMessageReplyListener = new VoiceMessageReplyListener();
                mXMPPConnection.addPacketListener(mVoiceMessageReplyListener, new PacketTypeFilter(VoiceMessage.class));

                // onConnecting fires before the blocking connect and login. Login success is not
                // reported here but by BindPacketListener when the bind result arrives.
                try {
                    mListener.onConnecting();
                    mXMPPConnection.connect();
                    mXMPPConnection.login(mLoginUsername, mPassword, mResource);
                }
                catch (XMPPException e) {
                    XMPPError xmppError = e.getXMPPError();
                    StreamError streamError = e.getStreamError();
                    
                    if (xmppError != null) {
                        // Codes 500, 501, 502 and 504 are reported as NoInternet, and any other
                        // code as GenericError.
                        switch (xmppError.getCode()) {
                            case 500:
                            case 501:
                            case 502:
                            case 504:
                                mListener.onLoginFailed(LoginResult.NoInternet);
                                break;
                                
                            default:
                                mListener.onLoginFailed(LoginResult.GenericError);
                                break;
                        }
                    } else if (!String.valueOf(e.getMessage()).startsWith("SASL authentication")) {
                        // a SASL failure is reported by FailedAuthPacketListener
                        mListener.onLoginFailed(LoginResult.GenericError);
                    }
                    
                    // Every failure path ends in destroy, which tears down the half-built
                    // connection so the next login starts clean.
                    destroy();
                }
                catch (Exception e) {
                    mListener.onLoginFailed(LoginResult.GenericError);
                    destroy();
                }
            }
        }
    }
    
    private class BindPacketListener implements PacketListener {
        @Override
        public void processPacket(Packet packet) {
            Bind bindPacket = (Bind) packet;
            mUuid = StringUtils.parseName(bindPacket.getJid());
            boolean didLoginSucceed = mUuid != null && mUuid.length() > 0;
            
            if (didLoginSucceed) {              
                // Post-login listeners and managers are attached here rather than in
                // ConnectionThread because they need an authenticated session to be useful.
                mVokkaConnectionListener = new OistConnectionListener();
                mXMPPConnection.addConnectionListener(mVokkaConnectionListener);

                mChatPacketListener = new ChatPacketListener();
                mXMPPConnection.addPacketListener(mChatPacketListener, new MessageTypeFilter(Message.Type.chat));
                
                mMsgErrorPacketListener = new MsgErrorPacketListener();
                mXMPPConnection.addPacketListener(mMsgErrorPacketListener, new MessageTypeFilter(Message.Type.error));
                
                mRosterManager = new OistRosterManager(mListener, mXMPPConnection);
                mBlockingManager = new BlockingManager(true, mListener, mXMPPConnection);
                mCreditsManager = new CreditsManager(mXMPPConnection, mListener);
                // A new queue per login. Any messages left over from an earlier session were
                // already reported and cleared by cleanup.
                mUnacknowledgedMessages = new MessageQueue();
                
                ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(mXMPPConnection);
                DiscoverInfo di = null;
                
                try {
                    // A blocking request to the server domain. Its feature list sets the four
                    // support flags below, which later gate sendMessage receipts, block and credit
                    // requests and carbons.
                    di = sdm.discoverInfo(mDomain);
                }
                catch (XMPPException e) {
                    // No answer or an error: no feature is advertised.
                    di = new DiscoverInfo();
                }
                
                mIsMsgDeliveryReceiptsEnabled = di.containsFeature("urn:xmpp:receipts");
                mIsBlockingSupported = di.containsFeature(BlockingPacket.XMLNS);
                mIsCreditsSupported = di.containsFeature(CreditsPacket.XMLNS);
                mIsCarbonsSupported = di.containsFeature(EnableCarbonPacket.XMLNS);
                
                if (mIsMsgDeliveryReceiptsEnabled) {
                    // The expiry check runs only when receipts are enabled: first after 5 seconds,
                    // then every 10 seconds, on the single-thread scheduled executor created in
                    // login.
                    mCheckingFuture = mScheduledExecutor.scheduleAtFixedRate(new CheckingTask(), 5000L, 10000L, TimeUnit.MILLISECONDS);
                }
                
                if (mIsBlockingSupported) {
                    mBlockingManager.requestBlockList();
                }
                
                if (mIsCarbonsSupported) {
                    EnableCarbonPacket enableCarbonPacket = new EnableCarbonPacket();
                    enableCarbonPacket.setType(IQ.Type.SET);
                    mXMPPConnection.sendPacket(enableCarbonPacket);
                }
                
                // The state is set to Connected before onLoginSuccess, because sendMessage refuses
                // to send unless the state is Connected.
                mConnectionState = ConnectionState.Connected;
                mListener.onLoginSuccess(mUuid, mPassword);
            } else {
                // Failure is reported only after destroy, so the listener sees an already
                // torn-down model.
                mConnectionState = ConnectionState.Disconnected;
                destroy();
                mListener.onLoginFailed(LoginResult.InvalidPassword);
            }   
        }
    }

    /**
     * Handles the server's reply to sendVoiceMessage. The reply carries the same packet ID passed
     * there as refId, which lets the listener match it to the request, along with the URL and the
     * split of allowed and not-allowed recipients.
     */
    private class VoiceMessageReplyListener implements PacketListener {
        @Override
        public void processPacket(Packet packet) {
            if (packet instanceof VoiceMessage) {
                VoiceMessage voiceMessage = (VoiceMessage) packet;
                String refId = voiceMessage.getPacketID();
                String url = voiceMessage.getUrl() ;
                List<String> allowedItems = voiceMessage.getAllowedItems();
                List<String> notAllowedItems = voiceMessage.getNotAllowedItems();

                mListener.onVoiceMessageReplyReceived(refId, url, allowedItems, notAllowedItems);
            }
        }
    }
    
    /**
     * Maps the SASL failure condition to a login result: "unverified-email" becomes
     * UnverifiedEmail, "locked-account" becomes LockedAccount, and anything else becomes
     * InvalidPassword. ConnectionThread skips its own report for SASL errors, so each failure is
     * reported once.
     */
    private class FailedAuthPacketListener implements PacketListener {
        @Override
        public void processPacket(Packet packet) {
            mConnectionState = ConnectionState.Disconnected;
            
            if (((SASLMechanism.Failure) packet).getCondition().equals("unverified-email")) {
                mListener.onLoginFailed(LoginResult.UnverifiedEmail);
            } else if (((SASLMechanism.Failure) packet).getCondition().equals("locked-account")) {
                mListener.onLoginFailed(LoginResult.LockedAccount);
            } else {
                mListener.onLoginFailed(LoginResult.InvalidPassword);
            }
            
            destroy();
        }
    }
    
    /**
     * The session IQ arrives after bind, so mRosterManager, which is created in
     * BindPacketListener, is already set when requestRoster runs.
     */
    private class SessionEstablishmentListener implements PacketListener {
        @Override
        public void processPacket(Packet packet) {
            if (packet instanceof Session) {
                beginServiceDiscovery();
                mRosterManager.requestRoster();
            }
        }
        
        /**
         * Sends the disco#info query without waiting for the answer. The feature flags come from
         * the blocking discoverInfo call in BindPacketListener instead.
         */
        private void beginServiceDiscovery() {
            DiscoverInfo di = new DiscoverInfo();
            di.setType(IQ.Type.GET);
            di.setTo(mDomain);
            mXMPPConnection.sendPacket(di);
        }
    }
    
    /**
     * Turns each incoming chat message into a key/value map for the listener. Voice notifications
     * go to onVoiceMessageReceived, and everything else goes to onMessageReceived with its body.
     */
    private class ChatPacketListener implements PacketListener {
        @Override
        public void processPacket(Packet packet) {
            Message message = (Message) packet;
            String body = message.getBody();
            String msgId = message.getPacketID();
            String from = StringUtils.parseName(message.getFrom());
            Received received = null;
            
            // If the message is being forwarded by a connected resource then we treat that message as a normal
            // incoming message.
            try {
                // A carbon copy from another account is dropped. A carbon from the user's own
                // account is unwrapped so the forwarded message's body, ID and sender are used
                // instead. With no carbon extension, dereferencing the null received throws, and
                // the empty catch leaves the values read from the packet itself.
                received = (Received)packet.getExtension("urn:xmpp:carbons:2");
                
                if (received != null && !isFromOwnAccount(packet)) {
                    return;
                }
                
                message = received.getForwarded().getMessage();
                
                if (message == null) {
                    return;
                }
                
                body = message.getBody();
                msgId = message.getPacketID();
                from = StringUtils.parseName(message.getFrom());
            }
            catch (Exception e) {}
            
            DelayInformation inf = null;
            
            try {
                // The delay stamp is read from the outer packet. When none is present, the arrival
                // time is used, so key_timestamp is never null.
                inf = (DelayInformation) packet.getExtension("x", "jabber:x:delay");
            }
            catch (Exception e) {}
            
            Date date = null;
            if (inf != null) {
                date = inf.getStamp();
            }
            if (date == null) {
                date = new Date();
            }
            
            VoiceMessageNotification vmNotification = null;
            
            try {
                vmNotification = (VoiceMessageNotification) packet.getExtension("voice", "oist:voice:1");
            } catch (Exception e) {
                
            }
            
            if (vmNotification != null) {
                String url = vmNotification.getUrl();
                HashMap<String, Object> messageData = new HashMap<String, Object>();
                // Voice notifications carry no key_body entry; the URL is passed as a separate
                // argument.
                messageData.put("key_id", msgId);
                messageData.put("key_from", from);
                messageData.put("key_timestamp", date);
                mListener.onVoiceMessageReceived(messageData, url);
            } else {
                HashMap<String, Object> messageData = new HashMap<String, Object>();
                messageData.put("key_id", msgId);
                messageData.put("key_from", from);
                messageData.put("key_body", body);
                messageData.put("key_timestamp", date);
                
                mListener.onMessageReceived(messageData);
            }
        }
        
        private boolean isFromOwnAccount(Packet packet) {
            String from = packet.getFrom();
            if (from == null) {
                return true;
            }
            XMPPConnection connection = mXMPPConnection;
            String user = connection != null ? connection.getUser() : null;
            if (user == null) {
                return false;
            }
            return StringUtils.parseBareAddress(from).equalsIgnoreCase(StringUtils.parseBareAddress(user));
        }
    }
    
    /**
     * Maps a message error to a MessagingError, using the error's message text first and its XMPP
     * condition and custom extensions when there is no text. Any exception, for example from a
     * packet without an error, is swallowed by the outer catch.
     */
    private class MsgErrorPacketListener implements PacketListener {
        @Override
        public void processPacket(Packet packet) {
            String error = null;
            String errorCondition = null;
            
            try {
                error = packet.getError().getMessage();
                errorCondition = packet.getError().getCondition();
                
                if (error != null) {
                    if (error.equals("not-supported")) {
                        mListener.onMessageError(MessagingError.NotSupported, packet.getPacketID());
                    } else if (error.equals("blacklisted")) {
                        mListener.onMessageError(MessagingError.Blacklisted, packet.getPacketID());
                    } else if ("resource-constraint".equals(errorCondition)) {
                    } else if (error.equals("jid-malformed")) {
                        mListener.onMessageError(MessagingError.NotSupported, packet.getPacketID());
                    } else if (error.equals("item-not-found")) {
                        mListener.onMessageError(MessagingError.ItemNotFound, packet.getPacketID());
                    } else if (error.equals("service-unavailable")) {
                        mListener.onMessageError(MessagingError.GenericError, packet.getPacketID());
                    }
                } else {
                    // These extension lookups are reached only when the error has no message text.
                    // The checks below are tried in order, so "item-not-found" wins over a credit
                    // or trial extension.
                    DefaultPacketExtension insufficientCredits = (DefaultPacketExtension)packet.getError().getExtension("insufficient-credit","oist:stanza:errors");
                    DefaultPacketExtension trialConstraint = (DefaultPacketExtension)packet.getError().getExtension("trial-constraint","urn:vokka:errors");
                    DefaultPacketExtension jidMalformed = (DefaultPacketExtension)packet.getError().getExtension("jid-malformed", "urn:ietf:params:xml:ns:xmpp-stanzas");
                    
                    if ("item-not-found".equals(errorCondition)) {
                        mListener.onMessageError(MessagingError.ItemNotFound, packet.getPacketID());
                    } else if (insufficientCredits != null) {
                        mListener.onMessageError(MessagingError.InsufficientCredit, packet.getPacketID());
                    } else if (trialConstraint != null) {
                        mListener.onMessageError(MessagingError.TrialConstraint, packet.getPacketID());
                    } else if (jidMalformed != null) {
                        mListener.onMessageError(MessagingError.NotSupported, packet.getPacketID());
                    }
                }
                
                // A tracked message is removed so the expiry check and cleanup do not report it a
                // second time, and the full message is reported. Otherwise only the packet ID is
                // reported.
                TimedMessage tm = mUnacknowledgedMessages.get(packet.getPacketID());
                
                if (tm != null) {
                    mUnacknowledgedMessages.remove(packet.getPacketID());
                    notifyListenerOfMessageStatus(MessageStatus.Error, tm.getPacket());
                }
                else {
                    notifyListenerOfMessageStatus(MessageStatus.Error, packet.getPacketID());
                }
            }
            catch (Exception e) {
                packet.getError();
            }  
        }
    }
    
    /**
     * Registered for every outgoing Message, but processPacket performs no action.
     */
    private class MessagePacketSendingListener implements PacketListener {
        @Override
        public void processPacket(Packet packet) {
            try {
                // Failures are ignored so an ack request can never disturb the send that triggered
                // it.
                // mXMPPConnection.requestAcknowledgment(); (not in Smack 3.2.1)
            }
            catch (Exception e) {}
        }        
    }
    
    /**
     * Matches a receipt to a sent message through the receipt's id, which equals the sent packet
     * ID. A receipt for an unknown id, such as one already expired or errored, is ignored.
     */
    private class DeliveryReceiptPacketListener implements PacketListener {
        @Override
        public void processPacket(Packet packet) {
            if (packet instanceof Message) {
                DeliveryReceipt receipt = (DeliveryReceipt) packet.getExtension("received", "urn:xmpp:receipts");
                TimedMessage sentMsg = mUnacknowledgedMessages.get(receipt.getId());
                
                if (sentMsg != null) {
                    mUnacknowledgedMessages.remove(receipt.getId());
                    notifyListenerOfMessageStatus(MessageStatus.ReceivedByServer, sentMsg.getPacket());
                }
            }
        }
    }
    
    /**
     * Tracks the state after login. It is registered only in BindPacketListener, so closures
     * before bind succeeds do not reach it.
     */
    private class OistConnectionListener implements ConnectionListener {
        @Override
        public void connectionClosed() {
            // cleanup runs before the listener is told, so the model is already reset to
            // Disconnected when onDisconnected fires.
            cleanup();
            mConnectionState = IXMPPListener.ConnectionState.Disconnected;
            
            mListener.onDisconnected(ConnectionError.ConnectionClosed);
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            e.printStackTrace();
            
            mConnectionState = IXMPPListener.ConnectionState.Disconnected;
            // The connection is already closed on error, so destroy ends in cleanup.
            destroy();
            
            if (e instanceof XMPPException) {
                XMPPException xmppEx = (XMPPException) e;
                StreamError error = xmppEx.getStreamError();
                
                if (error != null) {
                    String reason = error.getCode();
                    
                    // Stream error codes "text" and "conflict" map to Kickout, "system-shutdown"
                    // maps to SystemShutdown, and every other code, or a missing stream error,
                    // maps to Other.
                    if ("text".equals(reason) || "conflict".equals(reason)) {
                        mListener.onDisconnected(ConnectionError.Kickout);
                    } else if ("system-shutdown".equals(reason)) {
                        mListener.onDisconnected(ConnectionError.SystemShutdown);
                    } else if ("connection-timeout".equals(reason)) {
                        mListener.onDisconnected(ConnectionError.Other);
                    } else {
                        mListener.onDisconnected(ConnectionError.Other);
                    }
                } else {
                    mListener.onDisconnected(ConnectionError.Other);
                }
            } else {
                mListener.onDisconnected(ConnectionError.Other);
            }
        }

        @Override
        public void reconnectingIn(int arg0) {}

        /**
         * Reconnection callbacks only update the state and do not notify the listener.
         */
        @Override
        public void reconnectionFailed(Exception e) {
            mConnectionState = IXMPPListener.ConnectionState.Disconnected;
            e.printStackTrace();
        }

        @Override
        public void reconnectionSuccessful() {
            mConnectionState = IXMPPListener.ConnectionState.Connected;
        }
        
    }
    
    /**
     * Expires messages that have waited at least 300000 ms (five minutes) for a receipt. With the
     * 10-second period, a message is reported as Error between 300 and 310 seconds after it was
     * queued.
     */
    private class CheckingTask implements Runnable {

        @Override
        public void run() {
            boolean expiredMessagesFound = mUnacknowledgedMessages.purgeExpiredPackets(300000);
            
            if (expiredMessagesFound) {
                // mXMPPConnection.requestAcknowledgment(); (not in Smack 3.2.1)
            }
        }

    }
    
    private boolean mIsCarbonsSupported;
    /**
     * Set from service discovery after bind and cleared in cleanup. It decides whether sendMessage
     * asks for receipts and whether CheckingTask is scheduled.
     */
    private boolean mIsMsgDeliveryReceiptsEnabled;
    private String mDomain;
    private String mHost;
    private ConnectionConfiguration mConfig = null;
    private XMPPConnection mXMPPConnection = null;
    private boolean mIsBlockingSupported;
    private boolean mIsCreditsSupported;
    private String mPassword;
    /**
     * Read without locking by the send methods to refuse sends unless Connected. It is written by
     * the connection thread, the packet listeners and cleanup.
     */
    private ConnectionState mConnectionState;
    private IXMPPListener mListener;
    private String mLoginUsername;
    private String mResource;
    private ChatPacketListener mChatPacketListener;
    private BindPacketListener mBindPacketListener;
    private ScheduledExecutorService mScheduledExecutor;
    private ConnectionThread mConnectionThread;
    private ExecutorService mMessagingExecutor;
    /**
     * A single-thread executor, so connection attempts from repeated login calls run one after
     * another.
     */
    private ExecutorService mConnectionExecutor;
    private MsgErrorPacketListener mMsgErrorPacketListener;
    private OistConnectionListener mVokkaConnectionListener;
    /**
     * Kept so that cleanup can cancel, with interruption, a connection attempt still in progress.
     */
    private Future<?> mConnectionFuture;
    private Future<?> mCheckingFuture;
    /**
     * Maps packet ID to a sent message awaiting a receipt. Entries are added in sendMessage and
     * removed by a receipt, a message error, expiry or cleanup.
     */
    private MessageQueue mUnacknowledgedMessages;
    private DeliveryReceiptPacketListener mDeliveryReceiptPacketListener;
    private String mUuid;
    private FailedAuthPacketListener mFailedAuthPacketListener;
    private SessionEstablishmentListener mSessionEstablishmentListener;
    private MessagePacketSendingListener mMessagePacketSendingListener;
    private OistRosterManager mRosterManager;
    private BlockingManager mBlockingManager;
    private CreditsManager mCreditsManager;
    private VoiceMessageReplyListener mVoiceMessageReplyListener;

    public XMPPModel(IXMPPListener listener, Context context, String domain, String host) {
        mDomain = domain;
        mHost = host;
        mListener = listener;
        mConnectionState = ConnectionState.Disconnected;
        // SmackAndroid.init runs once here, before any connection is created. The discovery
        // identity name is a static setting shared by every connection.
        SmackAndroid.init(context);
        ServiceDiscoveryManager.setIdentityName("android");
    }
    
    /**
     * Throws IllegalStateException if already connected; otherwise it returns at once and reports
     * the outcome through the listener. The state becomes Connecting before the thread starts, so
     * sends made meanwhile are refused with an Error status.
     */
    public void login(String username, String password, String resource) {
        if (mXMPPConnection != null && mXMPPConnection.isConnected()) { 
            throw new IllegalStateException("");
        }
        
        Connection.DEBUG_ENABLED = false;
        
        mLoginUsername = username;
        mPassword = password;
        mResource = resource;
        mConnectionState = ConnectionState.Connecting;
        mConnectionThread = new ConnectionThread();
        
        if (mConnectionExecutor == null) {
            mConnectionExecutor = Executors.newSingleThreadExecutor();
        }
        
        // cleanup shuts this executor down, so a new one is created on the next login. Otherwise
        // scheduling the expiry check would be rejected.
        if (mScheduledExecutor == null || mScheduledExecutor.isShutdown()) {
            mScheduledExecutor = Executors.newScheduledThreadPool(1);
        }
        
        mConnectionFuture = mConnectionExecutor.submit(mConnectionThread);
        // A global Smack setting of 30000 ms, applied to replies such as the blocking discoverInfo
        // call in BindPacketListener.
        SmackConfiguration.setPacketReplyTimeout(30000);
    }

    public void sendMessage(final String id, final String rawRecipient, final String messageBody) {
        if (mXMPPConnection == null || !mXMPPConnection.isConnected() || mConnectionState != ConnectionState.Connected) {
            notifyListenerOfMessageStatus(MessageStatus.Error, id, rawRecipient, messageBody);
        } else {
            Runnable sendMessageTask = new Runnable() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.setPacketID(id);
                    message.setType(Message.Type.chat);
                    message.setTo(rawRecipient + "@" + mDomain);
                    message.setBody(messageBody);
                    
                    // With receipts, Sent is reported now and ReceivedByServer later from
                    // DeliveryReceiptPacketListener. Without receipts, ReceivedByServer is
                    // reported right after sendPacket, with no server confirmation.
                    if (mIsMsgDeliveryReceiptsEnabled) {
                        message.addExtension(new PacketExtension() {
                            @Override
                            public String toXML() {
                                return "<request xmlns=\"urn:xmpp:receipts\" />";
                            }

                            @Override
                            public String getNamespace() {
                                return "urn:xmpp:receipts";
                            }

                            @Override
                            public String getElementName() {
                                return "request";
                            }
                        });
                        
                        notifyListenerOfMessageStatus(MessageStatus.Sent, message);
                    }

                    // The entry is added before sendPacket, so a receipt or error that comes back
                    // quickly already finds the message in the queue.
                    mUnacknowledgedMessages.put(message.getPacketID(), new TimedMessage(message));
                    mXMPPConnection.sendPacket(message);

                    if (!mIsMsgDeliveryReceiptsEnabled) {
                        notifyListenerOfMessageStatus(MessageStatus.ReceivedByServer, message);
                    }
                }
            };
            
            mMessagingExecutor.submit(sendMessageTask);
        }
    }
    
    /**
     * key_from is put twice; the second put replaces the packet's sender with mLoginUsername, so
     * the map always names the local user as sender. The timestamp is the time of notification,
     * not of sending.
     */
    private void notifyListenerOfMessageStatus(final MessageStatus status, Message message) {
        HashMap<String, Object> messageData = new HashMap<String, Object>();
        messageData.put("key_from", message.getFrom());
        messageData.put("key_to", message.getTo());
        messageData.put("key_body", message.getBody());
        messageData.put("key_id", message.getPacketID());
        messageData.put("key_from", mLoginUsername);
        messageData.put("key_timestamp", new Date(System.currentTimeMillis()));
        
        mListener.onMessageStatusChanged(status, messageData);
    }   
    
    private void notifyListenerOfMessageStatus(final MessageStatus status, final String id, final String recipient, final String messageBody) {
        HashMap<String, Object> messageData = new HashMap<String, Object>();
        messageData.put("key_from", mLoginUsername);
        messageData.put("key_to", recipient);
        messageData.put("key_id", id);
        messageData.put("key_body", messageBody);
        messageData.put("key_from", mLoginUsername);
        messageData.put("key_timestamp", new Date(System.currentTimeMillis()));
        
        mListener.onMessageStatusChanged(status, messageData);
    }
    
    /**
     * Used when only an ID is known, such as an error for a message no longer in the queue. It
     * calls the listener's ID-only overload.
     */
    private void notifyListenerOfMessageStatus(final MessageStatus status, String refId) {
        mListener.onMessageStatusChanged(status, refId);
    }
    
    public ConnectionState getConnectionState() {
        return mConnectionState;
    }
    
    /**
     * When still connected it only disconnects and leaves cleanup to connectionClosed in
     * OistConnectionListener. Otherwise, for example after a failed connect, it cleans up at once.
     */
    public void destroy() {
        if (mXMPPConnection != null && mXMPPConnection.isConnected()) {
            mXMPPConnection.disconnect();
        } else {
            cleanup();
        }
    }
    
    /**
     * Does nothing if there is no connection object, so repeated calls are harmless. Each message
     * still waiting in the queue is reported as Error before the queue is cleared.
     */
    private void cleanup() {
        if (mXMPPConnection != null) {
            mConnectionFuture.cancel(true);
            
            mIsMsgDeliveryReceiptsEnabled = false;
            mIsBlockingSupported = false;
            mIsCreditsSupported = false;
            
            if (mRosterManager != null) {
                mRosterManager.cleanup();
            }
            mRosterManager = null;
            
            if (mBlockingManager != null) {
                mBlockingManager.cleanup();
            }
            
            try {
                
                if (mUnacknowledgedMessages != null) {
                    Iterator<Map.Entry<String, TimedMessage>> it = mUnacknowledgedMessages.entrySet().iterator();
                    
                    while (it.hasNext()) {
                        Map.Entry<String, TimedMessage> pairs = it.next();
                        TimedMessage tm = pairs.getValue();                 
                        notifyListenerOfMessageStatus(MessageStatus.Error, tm.getPacket());
                    }
                    
                    mUnacknowledgedMessages.clear();
                }
                
                // Runs inside the same try, so a failure here cannot stop listener removal or the
                // final reset below.
                mCheckingFuture.cancel(true);
                mScheduledExecutor.shutdownNow();
            } catch (Exception e) {}
            
            try {
                mXMPPConnection.removePacketListener(mBindPacketListener);
                mXMPPConnection.removePacketListener(mFailedAuthPacketListener);
            } catch (Exception e) {}
            
            try {
                mXMPPConnection.removePacketListener(mChatPacketListener);
                mXMPPConnection.removePacketListener(mMsgErrorPacketListener);
                mXMPPConnection.removePacketListener(mSessionEstablishmentListener);
            } catch (Exception e) {}
            
            try {
                mXMPPConnection.removeConnectionListener(mVokkaConnectionListener);
            } catch (Exception e) {}
            finally {
                mXMPPConnection = null;
                mConnectionState = ConnectionState.Disconnected;
            }
        }
    }
    
    /**
     * Registers a StreamHandlingProvider for this element name and namespace in the global
     * ProviderManager. ConnectionThread calls it for four element names in the sm:3 namespace.
     */
    private void addSimplePacketExtension(String name, String namespace) {
        ProviderManager.getInstance().addExtensionProvider(name, namespace, new StreamHandlingProvider(name, namespace));
    }

    /**
     * Affects only the next connection, because the configuration is built inside
     * ConnectionThread.
     */
    public void setHost(String host) {
        mHost = host;        
    }
    
    /**
     * Sends an IQ GET listing the recipients, with refId as its packet ID. The reply is handled by
     * VoiceMessageReplyListener. If not connected, an Error status is reported with the recipients
     * joined into one string.
     */
    public void sendVoiceMessage(String refId, ArrayList<String> recipientList, String filePath) {
        if (mXMPPConnection == null || !mXMPPConnection.isConnected() || mConnectionState != ConnectionState.Connected) {
            notifyListenerOfMessageStatus(MessageStatus.Error, refId, recipientList, filePath);
        } else {
            VoiceMessage vmPacket = new VoiceMessage();
            vmPacket.setType(IQ.Type.GET);
            vmPacket.setItems(recipientList);
            vmPacket.setPacketID(refId);
            mXMPPConnection.sendPacket(vmPacket);
        }
    }
    
    /**
     * Joins the recipients with commas and drops the trailing comma before formatting. Example:
     * ["111","222"] becomes "111,222,", which is cut to "111,222". The list must be non-empty for
     * the cut to be valid.
     */
    private void notifyListenerOfMessageStatus(MessageStatus status, String refId, List<String> recipientList, String filePath) {
        String recipientCombined = "";
        
        for (String recipient : recipientList) {
            recipientCombined += recipient + ",";
        }
        
        notifyListenerOfMessageStatus(status, refId, PhoneUtils.formatNumber(recipientCombined.substring(0, recipientCombined.length() - 1)), filePath);
    }
    
    /**
     * This method and the four roster methods after it do nothing when there is no roster manager,
     * which is the case before bind succeeds and after cleanup.
     */
    public void deleteDeviceContact(OistRosterListItem forDeletion) {
        if (mRosterManager != null) {
            mRosterManager.deleteRosterItem(mListener.getDeviceHash(), forDeletion);
        }
    }

    public void updateDeviceContacts(OistRosterList forSyncing) {
        if (mRosterManager != null) {
            // A device roster version of 0 resets the list with reset(true) before it is synced
            // up.
            if (mListener.getDeviceRosterVersion() == 0) {
                forSyncing.reset(true);
            }
            
            mRosterManager.syncUp(forSyncing);
        }
    }

    public void addOistContacts(OistRosterList forAdding) {
        if (mRosterManager != null) {
            mRosterManager.addRosterItems(mListener.getRosterListName(), forAdding);
        }
    }
    
    public void deleteOistContacts(OistRosterList forDeletion) {
        if (mRosterManager != null) {
            mRosterManager.deleteRosterItems(mListener.getRosterListName(), forDeletion);
        }
    }

    public void editOistContact(OistRosterList forEdit) {
        if (mRosterManager != null) {
            mRosterManager.editRosterItems(mListener.getRosterListName(), forEdit);
        }
    }

    /**
     * Requires both server support, found during discovery, and a manager, created after bind.
     * cleanup clears the support flag, so this is false after disconnect.
     */
    private boolean isBlockingAvailable() {
        return mIsBlockingSupported && mBlockingManager != null;
    }
    
    private boolean areCreditsAvailable() {
        return mIsCreditsSupported && mCreditsManager != null;
    }
    
    public boolean block(List<String> numbers) {
        if (this.isBlockingAvailable() && mBlockingManager != null) {
            BlockedItems blockedItems = new BlockedItems();
            blockedItems.setType(IQ.Type.SET);
            
            for (String number : numbers) {
                blockedItems.addItem(number + "@" + mDomain);
            }
            
            mBlockingManager.block(blockedItems);
        }
        
        return this.isBlockingAvailable();
    }
    
    public boolean unblock(List<String> numbers) {
        if (this.isBlockingAvailable()) {
            UnblockedItems unblockedItems = new UnblockedItems();
            unblockedItems.setType(IQ.Type.SET);
            
            for (String number : numbers) {
                unblockedItems.addItem(number + "@" + mDomain);
            }
            
            mBlockingManager.unblock(unblockedItems);
        }
        
        return this.isBlockingAvailable();
    }
    
    public boolean requestBlockList() {
        if (this.isBlockingAvailable()) {
            mBlockingManager.requestBlockList();
        }
        
        return this.isBlockingAvailable();
    }

    /**
     * Returns whether credits were available, which is whether requestCredits was called. The
     * balance arrives through the listener.
     */
    public boolean getCredits() {
        if (this.areCreditsAvailable()) {
            mCreditsManager.requestCredits();
        }
        
        return this.areCreditsAvailable();
    }
    
    /**
     * A ConcurrentHashMap, so sender threads, packet listeners and the checking task can all use
     * it, and its iterator may remove entries while other threads modify the map.
     */
    private class MessageQueue extends ConcurrentHashMap<String, TimedMessage> {
        private static final long serialVersionUID = 1L;

        /**
         * Reports and removes each entry whose age in milliseconds is at least timeout. Example:
         * with timeout 300000, a message sent at 1000 ms expires at a check made at 301000 ms. It
         * returns false on every path.
         */
        public boolean purgeExpiredPackets(int timeout) {
            Iterator<Map.Entry<String, TimedMessage>> it = this.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String, TimedMessage> pairs = it.next();
                TimedMessage tm = pairs.getValue();
                
                if (System.currentTimeMillis() - tm.getTimeSent().getTime() >= timeout) {
                    notifyListenerOfMessageStatus(MessageStatus.Error, tm.getPacket());
                    it.remove();
                }
            }
           return false;
        }
    }
    
    /**
     * Pairs a sent message with the time it was queued. That time is set in the constructor, just
     * before sendPacket in sendMessage, and is the basis for expiry.
     */
    private class TimedMessage {
        private Message packet;
        private Date timeSent;
        
        public TimedMessage(Message packet) {
            this.packet = packet;
            this.timeSent = new Date();
        }
        
        public Message getPacket() {
            return packet;
        }
        
        public Date getTimeSent() {
            return timeSent;
        }
    }
}
