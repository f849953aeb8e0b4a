/*
 * Listens for maintenance-list updates from the website layer and keeps the latest list in a
 * static store. It broadcasts whether maintenance is system-wide, limited to games, or over. init
 * creates the instance with its observer, and registerObserver and unregisterObserver attach or
 * detach it through WebsiteFacade. release detaches it and empties the stored list, and readers
 * get the list through getMaintainList.
 */
package sgt.o8app.main;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.MaintainGame;
import sgt.utils.website.observer.MaintainNotificationObserver;

public class MaintainNotificationManager
{
    private static MaintainNotificationManager instance = null;

    private MaintainNotificationObserver observer = null;

    /**
     * Static, so it outlives instances; release clears it, and an init after release starts from
     * an empty list.
     */
    private static List<MaintainGame> maintainList = new ArrayList<MaintainGame>();

    private final Context context;

    private MaintainNotificationObserver.Listener observerListener = new MaintainNotificationObserver.Listener()
    {
        @Override
        public void onMaintainListUpdated(List<MaintainGame> maintainGameList)
        {
            // A list at least as long as the stored one counts as new or ongoing maintenance, and
            // a shorter one counts as an end. Example: stored 3, incoming 1 sends only the end
            // broadcast. Stored 0, incoming 0 replaces the list and sends nothing, since the loop
            // never runs.
            if (maintainList.size() <= maintainGameList.size())
            {
                maintainList.clear();
                maintainList.addAll(maintainGameList);

                boolean gameHadMaintain = false;
                Iterator<MaintainGame> iterator = maintainGameList.iterator();
                while (iterator.hasNext())
                {
                    MaintainGame game = iterator.next();
                    // An entry with both ids 0 means system-wide maintenance.
                    if (game.gameId == 0 && game.groupId == 0)
                    {
                        context.sendBroadcast(new Intent(AppConstants.BroadcastActions.maintainNotificationSystemAction));
                        // A system-wide entry stops the scan and suppresses the game broadcast
                        // even if game entries came before it. [game 5, system] sends only the
                        // system broadcast, while [game 5, game 7] sends one game broadcast.
                        gameHadMaintain = false;
                        break;
                    }
                    else
                    {
                        gameHadMaintain = true;
                    }
                }

                if (gameHadMaintain)
                {
                    context.sendBroadcast(new Intent(AppConstants.BroadcastActions.maintainNotificationGameAction));
                }
            }
            else
            {
                maintainList.clear();
                maintainList.addAll(maintainGameList);

                Intent intent = new Intent(AppConstants.BroadcastActions.maintainNotificationEndAction);
                context.sendBroadcast(intent);
            }
        }
    };

    private MaintainNotificationManager(Context context)
    {
        this.context = context;
        observer = new MaintainNotificationObserver(observerListener);
    }

    public static void init(Context context)
    {
        release();
        instance = new MaintainNotificationManager(context);
    }

    public static void release()
    {
        if (instance != null)
        {
            instance.clear();
            instance = null;
        }
    }

    private void clear()
    {
        unregisterObserver();
        observer = null;
        maintainList.clear();
    }

    /**
     * Does nothing before init or when the facade is unavailable; a RemoteException is only
     * printed.
     */
    public static void registerObserver()
    {
        if (instance != null)
        {
            WebsiteFacade websiteFacade = WebsiteFacade.getInstance();
            if (websiteFacade != null)
            {
                try
                {
                    websiteFacade.addObserver(instance.observer);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void unregisterObserver()
    {
        if (instance != null)
        {
            WebsiteFacade websiteFacade = WebsiteFacade.getInstance();
            if (websiteFacade != null)
            {
                try
                {
                    websiteFacade.removeObserver(instance.observer);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns a read-only view rather than a copy, so callers see later replacements of the
     * contents but cannot modify them.
     */
    public static List<MaintainGame> getMaintainList()
    {
        return Collections.unmodifiableList(maintainList);
    }
}
