/*
 * Plays server-pushed marquees and bulletins in a fixed priority cycle: system bulletins,
 * scratch-card marquees, JP marquees, then normal marquees mixed with normal bulletins. start
 * requests the template JSON once, and the observers hand each pushed list to a single worker
 * thread, which filters, formats and refills the five queues under the class lock.
 * getCurrentMarquee, also under the class lock, first returns a sustained system bulletin, then
 * any pending item from a queue ranked above the current stage, and otherwise advances the
 * loopState/playTurn state machine. stop unregisters everything, clears the template and queues
 * and resets both states, so a later start begins from scratch.
 */
package sgt.utils.website.model;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;

import app.util.Logger;
import protocol.BulletinData;
import protocol.MarqueeData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.observer.BulletinObserver;
import sgt.utils.website.observer.MarqueeListObserver;
import sgt.utils.website.request.MarqueeRequest;

/**
 * 负责将服务器下发的跑马灯、系统公告、普通公告按照特定优先级、顺序规则播放。
 *
 * 收到数据后的处理在worker线程进行，不会影响主线程
 */
public final class MarqueeManager {
    // Dependency
    private static JSONObject marqueeJson;
    /**
     * Non-null only while a template request is in flight; start checks it to avoid sending a
     * second request, and the response callback or stop resets it.
     */
    private static MarqueeRequest pendingRequest;

    // State
    private static boolean started;

    // Data
    private static SystemBulletinQueue<SystemBulletin> systemBulletinQueue = new SystemBulletinQueue<>();
    /**
     * Type 8 items; the JP and normal marquee queues below are the same appending kind, each with
     * its own time watermark used to skip items already seen.
     */
    private static TimedMarqueeQueue<NormalMarquee> scratchQueue = new TimedMarqueeQueue<>();
    private static TimedMarqueeQueue<NormalMarquee> jpQueue = new TimedMarqueeQueue<>();
    /**
     * Mirrors the latest normal bulletin list instead of appending to it, keeping the played state
     * of items that reappear.
     */
    private static SyncedMarqueeQueue<NormalBulletin> normalBulletinQueue = new SyncedMarqueeQueue<>();
    private static TimedMarqueeQueue<NormalMarquee> normalMarqueeQueue = new TimedMarqueeQueue<>();
    /**
     * Current stage of the play cycle; its ordinal also ranks priority, since getCurrentMarquee
     * first checks pending items of every earlier stage.
     */
    private static PlayLoopState loopState = PlayLoopState.Bulletin_System;
    /**
     * Position in the normal stage's six-turn round of four normal marquees, one normal bulletin
     * and an end check.
     */
    private static MarqueePlayTurns playTurn = MarqueePlayTurns.initialTurn;
    /**
     * Duration of the latest type-4 bulletin in milliseconds; takeSustainedBulletin uses it as the
     * pause before a shown system bulletin is sustained again.
     */
    private static int sustainMillis = 0;

    // worker线程机制
    private static Handler handler;
    /**
     * Marks the current system bulletin as sustained again once the pause posted by
     * takeSustainedBulletin elapses; stop removes it from the handler.
     */
    private static Runnable restoreSustainTask;

    static {
        // 此功能使用worker线程实现
        HandlerThread thread = new HandlerThread("MarqueeManager");
        // Daemon, so this looper thread does not keep the process alive on its own.
        thread.setDaemon(true);
        thread.start();
        handler = new Handler(thread.getLooper());

        restoreSustainTask = new Runnable() {
            @Override
            public void run() {
                // Takes the class lock because it runs on the worker thread while
                // getCurrentMarquee may be reading the same queue.
                synchronized (MarqueeManager.class) {
                    SystemBulletin s = systemBulletinQueue.peek();
                    if (s != null) {
                        s.mSustained = true;
                    }
                }
            }
        };

        requestCallback = new MarqueeRequest.Callback() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Logger.debug("Marquee", jsonObject.toString());
                synchronized (MarqueeManager.class) {
                    // The template is stored only while still started, so a response arriving
                    // after stop is dropped; pendingRequest is cleared either way so a later start
                    // can request again.
                    if (started) {
                        marqueeJson = jsonObject;
                        registerMarqueeObserver();
                    }
                    pendingRequest = null;
                }
            }

            @Override
            public void onFormatError(String responseBody) {
                // Only logs; the template stays null, so the marquee observer is never registered
                // from here.
                Logger.error("receive marquee format error:\n" + responseBody);
            }
        };

        // Each pushed list becomes a runnable on the worker thread, so parsing and formatting stay
        // off the calling thread.
        marqueeObserver = new MarqueeListObserver(new MarqueeListObserver.Listener() {
            @Override
            public void onResponse(final List<MarqueeData.Item> response) {
                Runnable logicRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Without templates nothing can be formatted; stop clears marqueeJson, so
                        // a run that starts after stop returns here.
                        if (marqueeJson == null) {
                            return;
                        }

                        synchronized (getClass()) {
                            // Drops any item whose time is at or before the last time already
                            // appended to its target queue, so a resend of the same list adds only
                            // newer items; the check takes the class lock because the queues are
                            // shared with getCurrentMarquee.
                            List<MarqueeData.Item> filtedResult = new ArrayList<>();
                            synchronized (MarqueeManager.class) {
                                for (MarqueeData.Item info : response) {
                                    // 类型8为刮刮乐，类型1为JP
                                    if (info.type == 8) {
                                        if (!MarqueeManager.scratchQueue.isAtOrBefore(info.time)) {
                                            filtedResult.add(info);
                                        }
                                    } else if (info.type == 1) {
                                        if (!MarqueeManager.jpQueue.isAtOrBefore(info.time)) {
                                            filtedResult.add(info);
                                        }
                                    } else {
                                        if (!MarqueeManager.normalMarqueeQueue.isAtOrBefore(info.time)) {
                                            filtedResult.add(info);
                                        }
                                    }
                                }
                            }

                            List<NormalMarquee> scratchList = new ArrayList<>();
                            List<NormalMarquee> jpList = new ArrayList<>();
                            List<NormalMarquee> normalList = new ArrayList<>();
                            // Formatting runs outside the class lock; only the filtering before it
                            // and the refill after it touch shared queues.
                            for (MarqueeData.Item info : filtedResult) {
                                MarqueeInfo marqueeInfo = new MarqueeInfo();
                                // 本地拼接模板的key
                                StringBuilder gameIdBuilder = new StringBuilder(8);
                                // Template key is type, gameId padded to four digits, then a
                                // two-digit suffix: type 2, gameId 35, level "3" gives "2003503".
                                gameIdBuilder.append(info.type).append(String.format("%04d", info.gameId));
                                // Game 1146 and type 8 get a fixed "00" suffix instead of the
                                // level, e.g. type 8 with gameId 12 gives "8001200".
                                if (info.type == 2 && info.gameId == 1146) {
                                    gameIdBuilder.append(String.format("%02d", 0));
                                } else if (info.type == 8) {
                                    // 刮刮乐 不对奖金进行拼接
                                    gameIdBuilder.append(String.format("%02d", 0));
                                } else {
                                    // level must parse as an integer here; otherwise parseInt
                                    // throws NumberFormatException on the worker thread.
                                    gameIdBuilder.append(String.format("%02d", Integer.parseInt(info.level)));
                                }


                                // 根据key获取模板内容
                                String marquee = marqueeJson.optString(gameIdBuilder.toString());

                                // 如果有模板，则使用info中的内容进行参数化
                                if (null != marquee && marquee.length() > 0) {
                                    // -----------------------------有模板，使用参数格式化内容-----------------------------------
                                    marqueeInfo.id = Integer.toString(info.id);
                                    // optString above yields an empty string for a missing key,
                                    // which sends the item to the passthrough branch instead.
                                    marqueeInfo.type = Integer.toString(info.type);
                                    marqueeInfo.gameId = Integer.toString(info.gameId);
                                    marqueeInfo.subId = Integer.toString(info.subId);
                                    marqueeInfo.amount = info.amount;
                                    marqueeInfo.time = info.time;
                                    marqueeInfo.color = info.color;

                                    // 游戏1146的第二个参数取自level
                                    if (info.type == 2 && info.gameId == 1146) {
                                        // For game 1146 the level is inserted as the second
                                        // argument: params "a,b,c" give [a, level, b, c].
                                        int count = info.params.split(",").length;
                                        Object[] params = new Object[count + 1];
                                        String[] data = info.params.split(",");
                                        params[0] = data[0];
                                        params[1] = info.level;
                                        for (int j = 2; j <= count; j++) {
                                            params[j] = data[j - 1];
                                        }
                                        marqueeInfo.content = String.format(marquee, params);
                                    } else {
                                        // Each comma-separated piece of params fills the next
                                        // format specifier, e.g. a template "%s won %s" with
                                        // params "A,500" gives "A won 500".
                                        marqueeInfo.content = String.format(marquee, (Object[]) info.params.split(","));
                                    }
                                    // ---------------------------------------------------------------------------------------
                                    NormalMarquee m = new NormalMarquee(marqueeInfo);
                                    // Templated items are sorted by type into the three timed
                                    // queues.
                                    if (info.type == 8) {
                                        scratchList.add(m);
                                    } else if (info.type == 1) {
                                        jpList.add(m);
                                    } else {
                                        Logger.debug("Marquee", String.format("MarqueeObserver.onResponse normalMarqueeList.add %s %s", m.mMarqueeInfo.id, m.mMarqueeInfo.content));
                                        normalList.add(m);
                                    }
                                } else {
                                    // -----------------------------没有模板，直接可以透传内容-----------------------------------
                                    int normalMarqueeIndex = normalList.size();
                                    // Adding an int to a String concatenates: with two items
                                    // already in normalList and info.id 10 the id becomes "2"
                                    // followed by "11", i.e. "211".
                                    marqueeInfo.id = normalMarqueeIndex + Integer.toString(normalMarqueeIndex - 1 + info.id);
                                    marqueeInfo.type = Integer.toString(info.type);
                                    marqueeInfo.gameId = Integer.toString(info.gameId);
                                    marqueeInfo.subId = Integer.toString(info.subId);
                                    marqueeInfo.amount = info.amount;
                                    marqueeInfo.time = info.time;
                                    marqueeInfo.color = info.color;


                                    // Without a template params is shown as is, and the item goes
                                    // to the normal list whatever its type, so type 8 and type 1
                                    // items without a template play as normal marquees.
                                    marqueeInfo.content = info.params;
                                    // ---------------------------------------------------------------------------------------

                                    NormalMarquee m = new NormalMarquee(marqueeInfo);
                                    normalList.add(m);
                                }
                            }

                            // All three refills happen in one locked block so getCurrentMarquee
                            // never sees a partial update; refill ignores empty lists, so a push
                            // with no new items of a type leaves that queue as it was.
                            synchronized (MarqueeManager.class) {
                                normalMarqueeQueue.refill(normalList);
                                // 只保留最近50条消息
                                normalMarqueeQueue.trimTo(50);

                                scratchQueue.refill(scratchList);
                                scratchQueue.trimTo(50);

                                jpQueue.refill(jpList);
                                jpQueue.trimTo(50);
                            }
                        }
                    }
                };
                // The runnable is posted only while started, and processing then happens in order
                // on the single worker thread.
                synchronized (MarqueeManager.class) {
                    if (started) {
                        handler.post(logicRunnable);
                    }
                }
            }
        });

        // System and normal bulletins arrive in one list; unlike marquees they need no template.
        bulletinObserver = new BulletinObserver(new BulletinObserver.Listener() {
            @Override
            public void onResponse(final List<BulletinData.Item> response) {
                Runnable logicRunnable = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (getClass()) {
                            List<SystemBulletin> systemBulletinList = new ArrayList<>();
                            List<NormalBulletin> normalBulletinList = new ArrayList<>();
                            for (BulletinData.Item info : response) {
                                // Items with a negative time are skipped before either list is
                                // built.
                                if (info.time < 0) {
                                    continue;
                                }
                                // 类型4为系统公告
                                if (info.type == 4) {
                                    SystemBulletin b = new SystemBulletin(info);
                                    // A duration of -1 leaves the bulletin unsustained, so the
                                    // Bulletin_System stage takes it without showing it; any other
                                    // value marks it sustained.
                                    b.mSustained = info.duration != -1;
                                    // Each type-4 item overwrites sustainMillis, so the last one
                                    // in the list wins, e.g. duration 5 gives 5000 ms;
                                    // SystemBulletinQueue also keeps only the last list entry, so
                                    // the value belongs to the bulletin that is kept.
                                    sustainMillis = info.duration * 1000;
                                    systemBulletinList.add(b);
                                } else {
                                    normalBulletinList.add(new NormalBulletin(info));
                                }
                            }

                            // Bulletin queues are replaced rather than appended to, keeping the
                            // played state of items that reappear with the same sort time.
                            synchronized (MarqueeManager.class) {
                                systemBulletinQueue.refill(systemBulletinList);
                                //系统公告只保留最近50条消息
                                systemBulletinQueue.trimTo(50);

                                normalBulletinQueue.refill(normalBulletinList);
                                //普通公告只保留最近50条消息
                                normalBulletinQueue.trimTo(50);
                            }
                        }
                    }
                };
                synchronized (MarqueeManager.class) {
                    if (started) {
                        handler.post(logicRunnable);
                    }
                }
            }
        });
    }

    // Public Interfaces

    public synchronized static MarqueePlayData getCurrentMarquee() {
        // Picks the next item in three steps and returns null only if all three find nothing: a
        // sustained system bulletin, then a pending item from a stage ranked above the current
        // one, then the state machine starting at loopState.
        PlayLoopState[] loopStates = PlayLoopState.values();
        MarqueePlayTurns[] marqueePlayTurns = MarqueePlayTurns.values();

        MarqueePlayData marqueePlayData = null;

        // 优先获取系统公告队列中的持久化系统公告
        marqueePlayData = takeSustainedBulletin();

        if (marqueePlayData == null) {
            // Only stages before the current one are checked: in Marquee_JP (ordinal 2) new system
            // bulletins and then new scratch items preempt, while in Bulletin_System nothing does.
            int stateCounts = loopState.ordinal();
            for (int i = 0; i < stateCounts && marqueePlayData == null; ++i) {
                PlayLoopState state = loopStates[i];
                switch (state) {
                    case Bulletin_System:
                        marqueePlayData = takeFromQueue(systemBulletinQueue);
                        break;
                    case Marquee_Scratch:
                        marqueePlayData = takeFromQueue(scratchQueue);
                        break;
                    case Marquee_JP:
                        marqueePlayData = takeFromQueue(jpQueue);
                        break;
                    default:
                        break;
                }
            }
        }

        if (marqueePlayData == null) {
            // 按当前状态依次查找可展示的数据，最多把所有状态轮一遍
            final int typeCount = loopStates.length;
            List<MarqueeQueue> needRecycleQueues = new ArrayList<>();
            // Five passes let the machine step through all four stages and come back to the first;
            // a pass that only advances the stage or discards an unsustained bulletin uses one up.
            for (int i = 0; i < typeCount + 1 && marqueePlayData == null; ++i) {
                needRecycleQueues.clear();

                boolean shouldAlterState = false;
                IMarquee availableInstance = null;

                switch (loopState) {
                    // Each stage lists the queue of the stage that follows it, so that queue's
                    // played items are recycled just as its stage begins.
                    case Bulletin_System:
                        // 只有持久化的系统公告才会被展示
                        needRecycleQueues.add(scratchQueue);
                        // Exhausted means no pending and no recycled items; played ones are not
                        // retried until recycled.
                        if (systemBulletinQueue.isExhausted()) {
                            shouldAlterState = true;
                        } else {
                            SystemBulletin systemBulletin = systemBulletinQueue.take();
                            // An unsustained bulletin is still taken from the queue, so it moves
                            // to played without being shown.
                            if (systemBulletin.mSustained) {
                                availableInstance = systemBulletin;
                            }
                        }
                        break;
                    case Marquee_Scratch:
                        needRecycleQueues.add(jpQueue);
                        if (scratchQueue.isExhausted()) {
                            shouldAlterState = true;
                        } else {
                            availableInstance = scratchQueue.take();
                        }
                        break;
                    case Marquee_JP:
                        needRecycleQueues.add(normalMarqueeQueue);
                        if (jpQueue.isExhausted()) {
                            shouldAlterState = true;
                        } else {
                            availableInstance = jpQueue.take();
                        }
                        break;
                    case Marquee_Normal_And_Bulletin_Normal:
                        // 切换到下一个状态时回收系统公告队列
                        needRecycleQueues.add(systemBulletinQueue);

                        // Steps through playTurn until an item is found or the end check fires,
                        // giving four normal marquees then one normal bulletin per round; while
                        // normal marquees remain, a marquee turn yields an item, so the loop ends.
                        do {
                            switch (playTurn) {
                                case Bulletin:
                                    if (normalBulletinQueue.isExhausted()) {
                                        // Normal bulletins are recycled as soon as they run out,
                                        // so they keep repeating within this stage instead of
                                        // waiting for a stage change.
                                        normalBulletinQueue.recyclePlayed();
                                    }
                                    if (!normalBulletinQueue.isExhausted()) {
                                        availableInstance = normalBulletinQueue.take();
                                    }
                                    break;
                                // Checked once per round after the bulletin turn; while normal
                                // marquees remain the round simply starts over.
                                case Bulletin_End:
                                    if (normalMarqueeQueue.isExhausted()) {
                                        shouldAlterState = true;
                                    }
                                    break;
                                case NormalMarquee_1:
                                case NormalMarquee_2:
                                case NormalMarquee_3:
                                case NormalMarquee_4:
                                default:
                                    if (!normalMarqueeQueue.isExhausted()) {
                                        availableInstance = normalMarqueeQueue.take();
                                    }
                                    break;
                            }

                            // The turn advances even when this turn yielded an item, so the next
                            // call resumes at the following turn.
                            playTurn = marqueePlayTurns[(playTurn.ordinal() + 1) % marqueePlayTurns.length];
                        } while (availableInstance == null && !shouldAlterState);
                        break;

                    default:
                        shouldAlterState = true;
                        break;
                }

                // Copies the item's fields into a fresh MarqueePlayData and keeps the instance so
                // the caller can pass it to markPlayedOver.
                if (availableInstance != null) {
                    marqueePlayData = new MarqueePlayData();
                    marqueePlayData.contentString = availableInstance.getContent();
                    marqueePlayData.color = availableInstance.getColor();
                    marqueePlayData.isTwinkling = availableInstance.isTwinkling();
                    marqueePlayData.type = availableInstance.getType();
                    marqueePlayData.isBattleGamePlayedOver = availableInstance.isBattleGamePlayedOver();
                    marqueePlayData.marqueeInstance = availableInstance;
                }

                if (shouldAlterState) {
                    // 将队列都回收掉
                    loopState = loopStates[(loopState.ordinal() + 1) % loopStates.length];
                    for (MarqueeQueue queue : needRecycleQueues) {
                        queue.recyclePlayed();
                    }
                }
            }
        }

        if (null != marqueePlayData) {
            Logger.debug("Marquee", String.format("getCurrMarquee [%b] [%s]", marqueePlayData.isTwinkling, marqueePlayData.contentString));
        }

        return marqueePlayData;
    }

    /**
     * Serves only pending items, never recycled ones, so only new arrivals preempt the current
     * stage; it does not look at mSustained, so an unsustained system bulletin can be shown here.
     */
    private static <T extends IMarquee> MarqueePlayData takeFromQueue(MarqueeQueue<T> queue) {
        if (queue.hasPending()) {
            T availableInstance = queue.take();

            MarqueePlayData marqueePlayData = new MarqueePlayData();
            marqueePlayData.contentString = availableInstance.getContent();
            marqueePlayData.isTwinkling = availableInstance.isTwinkling();
            marqueePlayData.marqueeInstance = availableInstance;
            marqueePlayData.isBattleGamePlayedOver = availableInstance.isBattleGamePlayedOver();
            marqueePlayData.type = availableInstance.getType();
            marqueePlayData.color = availableInstance.getColor();
            return marqueePlayData;
        }
        return null;
    }

    /**
     * Peeks the system queue without removing the bulletin; the returned data has no
     * marqueeInstance and keeps the default color.
     */
    private static MarqueePlayData takeSustainedBulletin() {
        SystemBulletin s = systemBulletinQueue.peek();
        // 优先取到要展示的系统公告，不管别的队列中是否存在新公告，有播放时间则就播放
        if (s != null && s.mSustained) {
            // A sustainMillis of 0 leaves the bulletin sustained, so it is returned on every call
            // and everything else waits. Otherwise it is shown once and restoreSustainTask sustains
            // it again after the delay; a duration of 30 gives 30000 ms.
            if (sustainMillis != 0) {
                s.mSustained = false;
                handler.postDelayed(restoreSustainTask, sustainMillis);
            }

            MarqueePlayData playData = new MarqueePlayData();
            playData.contentString = s.getContent();
            playData.isTwinkling = s.isTwinkling();
            playData.type = s.getType();
            return playData;
        }
        return null;
    }

    /**
     * Flags the instance under the class lock; for NormalMarquee this sets battleGamePlayedOver,
     * later reported as isBattleGamePlayedOver, while bulletins ignore it.
     */
    public static void markPlayedOver(IMarquee instance) {
        synchronized (MarqueeManager.class) {
            instance.onPlayedOver();
        }
    }

    /**
     * Returns at once if already started. Templates are requested only if absent, the marquee
     * observer is registered only once they exist, and the bulletin observer is registered right
     * away.
     */
    public synchronized static void start() {
        if (started) {
            return;
        }

        started = true;

        if (marqueeJson == null) {
            // 未初始化，请求模板，避免重复请求
            if (pendingRequest == null) {
                pendingRequest = new MarqueeRequest(requestCallback);
                pendingRequest.send();
            }
        } else {
            // 已经初始化过，直接注册observer
            registerMarqueeObserver();
        }
        // 系统公告和普通公告使用同一个observer
        registerBulletinObserver();
    }

    /**
     * Skips registration when WebsiteFacade.getInstance returns null and only prints a
     * RemoteException, so start completes in both cases.
     */
    private static void registerBulletinObserver() {
        try {
            WebsiteFacade websiteFacade = WebsiteFacade.getInstance();
            if (websiteFacade != null) {
                websiteFacade.addObserver(bulletinObserver);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from start when templates exist, or from the template response otherwise.
     */
    private static void registerMarqueeObserver() {
        try {
            WebsiteFacade websiteFacade = WebsiteFacade.getInstance();
            if (websiteFacade != null) {
                websiteFacade.addObserver(marqueeObserver);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Observers are removed first so no new lists get posted, then the restore task and any
     * pending request are cancelled; clearing marqueeJson makes the next start fetch templates
     * again.
     */
    public synchronized static void stop() {
        unregisterBulletinObserver();
        unregisterMarqueeObserver();

        // 取消恢复持久化系统公告的任务
        handler.removeCallbacks(restoreSustainTask);
        if (pendingRequest != null) {
            pendingRequest.terminate();
            pendingRequest = null;
        }
        marqueeJson = null;

        started = false;

        // Clearing the timed queues also resets their lastTime to -1, so after a restart every
        // pushed marquee passes the time filter again.
        systemBulletinQueue.clear();
        scratchQueue.clear();
        jpQueue.clear();
        normalBulletinQueue.clear();
        normalMarqueeQueue.clear();

        // Resets both state machines so the next start begins at Bulletin_System and the first
        // normal marquee turn.
        loopState = PlayLoopState.Bulletin_System;
        playTurn = MarqueePlayTurns.initialTurn;
    }

    private static void unregisterBulletinObserver() {
        try {
            WebsiteFacade websiteFacade = WebsiteFacade.getInstance();
            if (websiteFacade != null) {
                websiteFacade.removeObserver(bulletinObserver);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private static void unregisterMarqueeObserver() {
        try {
            WebsiteFacade websiteFacade = WebsiteFacade.getInstance();
            if (websiteFacade != null) {
                websiteFacade.removeObserver(marqueeObserver);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed 6000 ms; it does not depend on any queue or stage.
     */
    public static int getRefreshIntervalMillis() {
        return 6000;
    }

    /**
     * Snapshot of one item for display; unset fields stay white, type 0 and not twinkling.
     */
    public static class MarqueePlayData {
        public String contentString = "";
        public boolean isTwinkling = false;
        public int type = 0;
        public IMarquee marqueeInstance = null;
        public boolean isBattleGamePlayedOver = false;
        public String color = "#FFFFFF";

        /**
         * Serializes only content, twinkling flag, type and color, leaving out the instance and
         * the played-over flag; a JSONException is only printed and whatever was put before it is
         * returned.
         */
        public String toJSONString() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("contentString", contentString);
                jsonObject.put("isTwinkling", isTwinkling);
                jsonObject.put("type", type);
                jsonObject.put("color", color);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }
    }

    /**
     * Holds a JSON string as given; nothing in this class reads it.
     */
    public static class MarqueePlayJsonData {
        public String jsonString;

        public MarqueePlayJsonData(String jsonString) {
            this.jsonString = jsonString;
        }
    }

    /**
     * Tracks items in three lists: pending items not yet shown, played items shown that may still
     * play, and recycled items queued to be shown again; recycled holds references copied from
     * played, so an item can sit in both.
     */
    private static class MarqueeQueue<T extends IMarquee> {
        protected List<T> pending = new ArrayList<>();
        protected List<T> played = new ArrayList<>();
        protected List<T> recycled = new ArrayList<>();

        void clear() {
            pending.clear();
            played.clear();
            recycled.clear();
        }

        /**
         * Caps pending plus played at maxSize, dropping played items oldest first and then pending
         * ones: with max 50, 45 pending and 10 played lose the first 5 played; 60 pending clear
         * played and recycled, then lose the first 10 pending.
         */
        void trimTo(int maxSize) {
            if (pending.size() >= maxSize) {
                played.clear();
                recycled.clear();
            }

            int total = pending.size() + played.size();
            if (total > maxSize) {
                int removeCount = total - maxSize;
                while (removeCount-- > 0) {
                    if (!played.isEmpty()) {
                        IMarquee t = played.remove(0);
                        // Also removes its recycled copy so a trimmed item is not replayed.
                        recycled.remove(t);
                    } else {
                        pending.remove(0);
                    }
                }
            }
        }

        /**
         * Prefers pending over recycled and calls onPlayed on whichever it takes; a pending item
         * joins played only if it can still play, a recycled one leaves played once it cannot, and
         * with both lists empty it logs a warning and returns null, so callers here check
         * isExhausted or hasPending first.
         */
        T take() {
            T availableInstance = null;

            if (!pending.isEmpty()) {
                availableInstance = pending.remove(0);
                availableInstance.onPlayed();
                if (availableInstance.canPlay()) {
                    played.add(availableInstance);
                }
            } else if (!recycled.isEmpty()) {
                availableInstance = recycled.remove(0);
                availableInstance.onPlayed();
                if (!availableInstance.canPlay()) {
                    played.remove(availableInstance);
                }
            } else {
                Logger.warn("Marquee", "getAvailableMarquee...isEmpty...call when state error");
            }
            return availableInstance;
        }

        /**
         * Played items do not count, so a queue whose items have all been shown stays exhausted
         * until recyclePlayed runs.
         */
        boolean isExhausted() {
            return pending.isEmpty() && recycled.isEmpty();
        }

        boolean hasPending() {
            return !pending.isEmpty();
        }

        /**
         * Copies played into recycled without removing anything from played.
         */
        void recyclePlayed() {
            recycled.addAll(played);
        }
    }

    /**
     * Makes the queue mirror the latest full list: items matching a previously played one by sort
     * time keep the old played instance, all others become pending.
     */
    private static class SyncedMarqueeQueue<T extends IMarquee> extends MarqueeQueue<T> {
        void refill(List<T> refillList) {
            List<T> playedCache = new ArrayList<>(played);
            pending.clear();
            played.clear();

            // 新列表里要保持原来已经播过的状态
            for (T i : refillList) {
                boolean found = false;
                for (IMarquee t : playedCache) {
                    // Sort time is the identity used for matching; an old played item matches at
                    // most one new item because it leaves the cache once matched.
                    if (i.getSortTime() == t.getSortTime()) {
                        found = true;
                        played.add((T) t);
                        playedCache.remove(t);
                        break;
                    }
                }
                if (!found) {
                    pending.add(i);
                }
            }

            // Previously played items missing from the new list are also dropped from recycled.
            recycled.removeAll(playedCache);
        }
    }

    /**
     * Keeps at most one system bulletin, taken from the last entry of each refill list.
     */
    private static class SystemBulletinQueue<T extends IMarquee> extends SyncedMarqueeQueue<T> {
        @Override
        void refill(List<T> refillList) {
            // 刷新列表时只保留最后一条系统公告
            while (refillList.size() > 1) {
                // Removes from the caller's list in place, so after refill that list holds only
                // its last entry.
                refillList.remove(0);
            }
            super.refill(refillList);
        }

        /**
         * Returns without removing: the pending head if any, else the first played item, else
         * null; restoreSustainTask and takeSustainedBulletin both read it.
         */
        T peek() {
            if (!pending.isEmpty()) {
                return pending.get(0);
            }
            if (!played.isEmpty()) {
                return played.get(0);
            }
            return null;
        }
    }

    /**
     * Append-only queue that remembers the sort time of the last appended item so the marquee
     * observer can skip anything not newer.
     */
    private static class TimedMarqueeQueue<T extends IMarquee> extends MarqueeQueue<T> {
        /**
         * -1 lets any item with a time of 0 or more through the filter until the first refill.
         */
        private long lastTime = -1;

        @Override
        void clear() {
            super.clear();
            lastTime = -1;
        }

        void refill(List<T> refillList) {
            // 列表为空时忽略此次更新
            if (refillList.isEmpty()) {
                return;
            }

            pending.addAll(refillList);
            // Taken from the last appended element, not from the largest time in the list.
            lastTime = pending.get(pending.size() - 1).getSortTime();
        }

        /**
         * True means already covered: with lastTime 1000, times 1000 and 900 are dropped and 1001
         * is kept.
         */
        boolean isAtOrBefore(long time) {
            return time <= lastTime;
        }
    }

    /**
     * Contract the queues use: getSortTime matches items across refills and drives the time
     * filter, onPlayed runs on every take, and canPlay decides whether an item stays in played.
     */
    public interface IMarquee extends Serializable {
        long getSortTime();

        boolean isBattleGamePlayedOver();

        String getColor();

        String getContent();

        int getType();

        boolean canPlay();

        boolean isTwinkling();

        void onPlayedOver();

        void onPlayed();
    }

    /**
     * System bulletin carrying the sustain flag read by takeSustainedBulletin and the
     * Bulletin_System stage; restoreSustainTask sets it again after a pause.
     */
    private static class SystemBulletin extends NormalBulletin {
        SystemBulletin(BulletinData.Item data) {
            super(data);
        }

        boolean mSustained = false;
    }

    /**
     * Bulletin backed by server data; canPlay is always true and onPlayed does nothing, so a
     * bulletin stays in played and repeats until a refill or trim drops it.
     */
    private static class NormalBulletin implements IMarquee {
        NormalBulletin(BulletinData.Item data) {
            mData = data;
        }

        @Override
        public long getSortTime() {
            return mData.time;
        }

        @Override
        public boolean isBattleGamePlayedOver() {
            return true;
        }

        @Override
        public String getColor() {
            return "#FFFFFF";
        }

        @Override
        public String getContent() {
            return mData.content;
        }

        @Override
        public int getType() {
            return mData.type;
        }

        @Override
        public boolean canPlay() {
            return true;
        }

        @Override
        public boolean isTwinkling() {
            return false;
        }

        @Override
        public void onPlayedOver() {}

        @Override
        public void onPlayed() {}

        BulletinData.Item mData;
    }

    /**
     * Formatted marquee whose play budget drops by one on each take.
     */
    private static class NormalMarquee implements IMarquee {
        NormalMarquee(MarqueeInfo info) {
            mMarqueeInfo = info;
        }

        @Override
        public long getSortTime() {
            return mMarqueeInfo.time;
        }

        @Override
        public boolean isBattleGamePlayedOver() {
            return mMarqueeInfo.battleGamePlayedOver;
        }

        @Override
        public String getColor() {
            return mMarqueeInfo.color;
        }

        @Override
        public String getContent() {
            return mMarqueeInfo.content;
        }

        @Override
        public int getType() {
            // Both observer branches fill type with Integer.toString, so it parses back to the
            // original number.
            return Integer.parseInt(mMarqueeInfo.type);
        }

        @Override
        public boolean canPlay() {
            return mAllowPlayTimes > 0L;
        }

        @Override
        public boolean isTwinkling() {
            // Twinkles at an amount of 100000 or more: 100000 twinkles, 99999 does not.
            return (mMarqueeInfo.amount >= 100000L);
        }


        @Override
        public void onPlayedOver() {
            mMarqueeInfo.battleGamePlayedOver = true;
        }

        @Override
        public void onPlayed() {
            --mAllowPlayTimes;
        }

        MarqueeInfo mMarqueeInfo;
        /**
         * After 50 takes canPlay turns false and take drops the item from played, so it is not
         * recycled again.
         */
        long mAllowPlayTimes = 50L;
    }

    /**
     * Declaration order is the play order, cycled in getCurrentMarquee via ordinal plus one modulo
     * the number of turns.
     */
    private enum MarqueePlayTurns {
        NormalMarquee_1,
        NormalMarquee_2,
        NormalMarquee_3,
        NormalMarquee_4,
        Bulletin,
        // Bulletin_End不播放内容，只在普通跑马灯队列播完时切换到下一个状态
        Bulletin_End;

        /**
         * First turn after class setup and after each stop.
         */
        static MarqueePlayTurns initialTurn = MarqueePlayTurns.NormalMarquee_1;
    }

    /**
     * Declaration order sets both the cycle order and the preemption rank used by
     * getCurrentMarquee; reordering changes which queues preempt which.
     */
    private enum PlayLoopState {
        // 普通跑马灯与普通公告走同一个状态，这样两者交叉播放
        Bulletin_System,
        Marquee_Scratch,
        Marquee_JP,
        Marquee_Normal_And_Bulletin_Normal,
    }

    /**
     * Assigned in the static block above; since these declarations have no initializer, class
     * initialization does not overwrite that assignment when it reaches them.
     */
    private static MarqueeRequest.Callback requestCallback;
    private static MarqueeListObserver marqueeObserver;
    private static final BulletinObserver bulletinObserver;
}
