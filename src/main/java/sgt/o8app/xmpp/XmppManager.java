package sgt.o8app.xmpp;

import android.content.Context;
import android.content.Intent;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.Logger;
import history.ChatHistoryManager;
import sgt.o8app.main.AppConstants;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

/**
 * The one connection to the chat server. connect, reconnect and disconnect run in order on a
 * worker thread; each change of state is broadcast as xmppConnectionChangedAction with status 1
 * (logged in) or 0 (lost), and a failed login as xmppConnectionRetryFailAction. The member's IM
 * account, server and port come from the website (ProfileKeys.im*); its jid is ModelHelper.getSelfJid().
 */
public class XmppManager {
    private static XmppManager instance = null;
    private static Context appContext = null;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile XMPPConnection connection = null;

    /** Called by the Application at start. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized XmppManager getInstance() {
        if (instance == null) {
            instance = new XmppManager();
        }
        return instance;
    }

    public Context getContext() {
        return appContext;
    }

    public XMPPConnection getConnection() {
        return connection;
    }

    public boolean isConnected() {
        XMPPConnection c = connection;
        return c != null && c.isConnected() && c.isAuthenticated();
    }

    public void connect() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    login();
                }
            }
        });
    }

    public void reconnect() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                close();
                login();
            }
        });
    }

    public void disconnect() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (close()) {
                    broadcastStatus(0);
                }
            }
        });
    }

    /** Tells the screens the connection is gone, e.g. when a send finds it closed. */
    public void broadcastStatus(int status) {
        if (appContext != null) {
            Intent intent = new Intent(AppConstants.BroadcastActions.xmppConnectionChangedAction);
            intent.putExtra(AppConstants.BroadcastActions.xmppNewStatusAction, status);
            appContext.sendBroadcast(intent);
        }
    }

    private void login() {
        String server = ModelHelper.getString(GlobalModel.ProfileKeys.imServer);
        String account = ModelHelper.getString(GlobalModel.ProfileKeys.imUserId);
        String password = ModelHelper.getString(GlobalModel.ProfileKeys.imPassword);
        XMPPConnection c = null;
        try {
            int port = Integer.parseInt(ModelHelper.getString(GlobalModel.ProfileKeys.imPort));
            ConnectionConfiguration config = new ConnectionConfiguration(server, port,
                    StringUtils.parseServer(ModelHelper.getSelfJid()));
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
            config.setReconnectionAllowed(false);
            config.setRosterLoadedAtLogin(false);
            // presence goes out once the history listens, so no waiting message is missed
            config.setSendPresence(false);
            c = new XMPPConnection(config);
            c.connect();
            c.login(account, password);
        } catch (XMPPException | RuntimeException e) {
            Logger.warn("XmppManager", "login as " + account + " failed: " + e);
            if (c != null) {
                c.disconnect();
            }
            if (appContext != null) {
                appContext.sendBroadcast(new Intent(AppConstants.BroadcastActions.xmppConnectionRetryFailAction));
            }
            return;
        }
        c.addConnectionListener(new ConnectionListener() {
            @Override
            public void connectionClosed() {
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                Logger.warn("XmppManager", "connection lost: " + e);
                broadcastStatus(0);
            }

            @Override
            public void reconnectingIn(int seconds) {
            }

            @Override
            public void reconnectionSuccessful() {
            }

            @Override
            public void reconnectionFailed(Exception e) {
            }
        });
        ChatHistoryManager.getInstance().open(c);
        c.sendPacket(new Presence(Presence.Type.available));
        connection = c;
        broadcastStatus(1);
    }

    private boolean close() {
        XMPPConnection c = connection;
        connection = null;
        if (c == null) {
            return false;
        }
        ChatHistoryManager.getInstance().close();
        c.disconnect();
        return true;
    }
}
