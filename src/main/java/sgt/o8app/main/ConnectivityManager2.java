/*
 * Keeps one process-wide connectivity watcher that turns keep-online results and FDS connection
 * events into app broadcasts. init builds the instance. It attaches an FDS listener when a
 * connection exists and creates the keep-online observer. registerObserver then hands that
 * observer to WebsiteFacade, and release undoes both before dropping the instance. Consecutive
 * keep-online errors are counted, and the offline flag set after too many of them is what lets a
 * normal-connection broadcast go out once responses succeed again.
 */
package sgt.o8app.main;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.command.InitWebsiteConnection;
import sgt.utils.website.internal.FdsConnectionListener;
import sgt.utils.website.internal.IFdsConnection;
import sgt.utils.website.internal.RequestQueueManager;
import sgt.utils.website.observer.KeepOnlineObserver;

public class ConnectivityManager2
{
    /**
     * Single live manager; the static methods do nothing while it is null.
     */
    private static ConnectivityManager2 instance = null;

    private final Context context;

    private KeepOnlineObserver connectivityObserver = null;

    /**
     * True only after addObserver succeeded, so registerObserver adds the observer at most once
     * and unregisterObserver removes only what was added.
     */
    private boolean observing = false;

    /**
     * Holds the reconnect command started when a successful keep-online response finds the request
     * queue uninitialised.
     */
    private InitWebsiteConnection initCommand = null;

    /**
     * Counts consecutive keep-online errors; any response, successful or not, resets it to zero.
     */
    private int errorCount = 0;

    /**
     * Set when the error threshold is crossed. Only a successful response with the queue already
     * initialised clears it, and that is when the normal-connection broadcast is sent.
     */
    private boolean offline = false;

    private KeepOnlineObserver.Listener keepOnlineListener = new KeepOnlineObserver.Listener()
    {
        @Override
        public void onError(String errorMessage)
        {
            Logger.warn("ConnectivityObserver", "KeepOnlineObserver::onError\n" + errorMessage);
            Logger.warn("ConnectivityObserver", "Error Count: " + (errorCount + 1));
            // Errors 1 to 3 only log. The fourth sets offline and broadcasts, and each further
            // consecutive error broadcasts again until a response resets the count.
            if (++errorCount > 3)
            {
                offline = true;
                context.sendBroadcast(new Intent(AppConstants.BroadcastActions.connectionErrorAction));
            }
        }

        @Override
        public void onResponse(boolean success, String errorMessage)
        {
            errorCount = 0;
            // On a failed response errorMessage is compared with equals, so it must be non-null
            // here. "Clear" and "IsMaintain" pick their own broadcasts, and any other text is
            // treated as logged out.
            if (!success)
            {
                Logger.warn("ConnectivityObserver", "KeepOnlineObserver::onResponse\n" + errorMessage);
                if (errorMessage.equals("Clear"))
                {
                    context.sendBroadcast(new Intent(AppConstants.BroadcastActions.otherDeviceLogInAction));
                }
                else if (errorMessage.equals("IsMaintain"))
                {
                    context.sendBroadcast(new Intent(AppConstants.BroadcastActions.serverMaintainAction));
                }
                else
                {
                    context.sendBroadcast(new Intent(AppConstants.BroadcastActions.loggedOutAction));
                }
            }
            else
            {
                WebsiteFacade websiteFacade = WebsiteFacade.getInstance();
                // If the queue has lost its initialisation, reconnect first. offline stays true in
                // this branch, so the normal-connection broadcast waits for a later success after
                // initialisation.
                if (!RequestQueueManager.getInstance().isInitialized())
                {
                    // Only the connect and error outcomes are logged; the other callbacks are
                    // ignored.
                    initCommand = new InitWebsiteConnection(new InitWebsiteConnection.Listener()
                    {
                        @Override
                        public void onConnected()
                        {
                            Logger.info("ConnectivityObserver", "InitWebsiteConnection ok.");
                        }

                        @Override
                        public void onError(String errorMessage)
                        {
                            Logger.warn("ConnectivityObserver", "InitWebsiteConnection error : " + errorMessage);
                        }

                        @Override
                        public void onWarning(String errorMessage)
                        {
                        }

                        @Override
                        public void onDisconnected()
                        {
                        }

                        @Override
                        public void onMessage(String errorMessage)
                        {
                        }

                        @Override
                        public void onClosed()
                        {
                        }

                        @Override
                        public void onProgress(String errorMessage)
                        {
                        }
                    }, null);

                    Logger.info("ConnectivityObserver", "InitWebsiteConnection start.");
                    initCommand.execute();
                }
                else if (offline)
                {
                    offline = false;
                    context.sendBroadcast(new Intent(AppConstants.BroadcastActions.normalConnectionAction));
                }
            }
        }

        @Override
        public void onLogout()
        {
            Logger.warn("ConnectivityObserver", "KeepOnlineObserver::onLogout");
            context.sendBroadcast(new Intent(AppConstants.BroadcastActions.otherDeviceLogInAction));
        }

        @Override
        public void onKickout()
        {
            Logger.warn("ConnectivityObserver", "KeepOnlineObserver::onKickout");
            context.sendBroadcast(new Intent(AppConstants.BroadcastActions.forceKickAction));
        }
    };

    private FdsConnectionListener fdsListener = new FdsConnectionListener()
    {
        @Override
        public void onDisconnected(String errorMessage)
        {
            Logger.warn("ConnectivityObserver", "FdsConnectionListener::onDisconnected\n" + errorMessage);
            context.sendBroadcast(new Intent(AppConstants.BroadcastActions.connectionClosedAction));
        }

        @Override
        public void onConnected()
        {
            context.sendBroadcast(new Intent(AppConstants.BroadcastActions.fdsConnectedAction));

            // Remote logging is set up again on every FDS connect. The level defaults to Log.ERROR
            // when no config value is present.
            String logDomain = ConfigSource.getString("log_domain", "https://logging.example");
            int logLevel = ConfigSource.getInt("log_level", Log.ERROR);
            Logger.configureRemote(logDomain, logLevel);
        }
    };

    /**
     * The FDS listener is attached only if a connection already exists at this point; a connection
     * created later does not get it from here.
     */
    private ConnectivityManager2(Context context)
    {
        this.context = context;

        IFdsConnection iFdsConnection = RequestQueueManager.getFdsConnection();
        if (iFdsConnection != null)
        {
            iFdsConnection.addListener(fdsListener);
        }

        connectivityObserver = new KeepOnlineObserver(keepOnlineListener);
    }

    /**
     * Releases any earlier instance's observer and listener first, so two managers never broadcast
     * for the same events.
     */
    public static void init(Context context)
    {
        release();
        instance = new ConnectivityManager2(context);
    }

    /**
     * Order matters: the observer is removed while instance is still set, because
     * unregisterObserver reads the static field.
     */
    public static void release()
    {
        if (instance != null)
        {
            unregisterObserver();
            instance.detach();
            instance = null;
        }
    }

    /**
     * Looks the FDS connection up again instead of keeping the one from construction, so removal
     * targets whatever connection is current.
     */
    private void detach()
    {
        IFdsConnection iFdsConnection = RequestQueueManager.getFdsConnection();
        if (iFdsConnection != null)
        {
            iFdsConnection.removeListener(fdsListener);
        }

        connectivityObserver = null;
    }

    /**
     * Call after init. On RemoteException the stack trace is printed and observing stays false, so
     * a later call can retry.
     */
    public static void registerObserver()
    {
        if (instance != null && !instance.observing)
        {
            WebsiteFacade websiteFacade = WebsiteFacade.getInstance();
            if (websiteFacade != null)
            {
                try
                {
                    websiteFacade.addObserver(instance.connectivityObserver);
                    instance.observing = true;
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * If the facade is missing or removal throws, observing stays true.
     */
    private static void unregisterObserver()
    {
        if (instance != null && instance.observing)
        {
            WebsiteFacade websiteFacade = WebsiteFacade.getInstance();
            if (websiteFacade != null)
            {
                try
                {
                    websiteFacade.removeObserver(instance.connectivityObserver);
                    instance.observing = false;
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
