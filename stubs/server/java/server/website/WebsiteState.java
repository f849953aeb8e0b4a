package server.website;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stand-in website's memory: key-exchange sessions, members (accounts and passwords, points,
 * friends, bag, records, settings), transfers and the game catalogue. Tests read and set it
 * through WebsiteServer.state(); every endpoint works on it under its lock.
 */
public final class WebsiteState {

    /** The partner key the app signs AppLogin with (its Login_Key string); the server checks the sign with it. */
    public volatile String partnerKey = "";

    public static final class Session {
        public final String key;
        public final String iv;
        public final String nonce;
        public final long timestamp;
        public volatile Member member;
        /** Its member's account logged in on another phone since (the site keeps one session a member): its heartbeat is told "Clear". */
        public volatile boolean cleared;

        Session(String key, String iv, String nonce, long timestamp) {
            this.key = key;
            this.iv = iv;
            this.nonce = nonce;
            this.timestamp = timestamp;
        }

        /** AES/CBC/PKCS5Padding under this session's key and IV; null when the data doesn't fit it. */
        public byte[] cipher(boolean encrypt, byte[] data) {
            try {
                Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                aes.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                        new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                        new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
                return aes.doFinal(data);
            } catch (Exception e) {
                return null;
            }
        }
    }

    public static final class Member {
        public final int id;
        public String account; // a guest account takes the name it is linked to
        public String password;
        public String nickname;
        public final String code;
        public final String imAccount;
        public final String imPassword;
        public String token;
        public String deviceId = "";
        public String phone = "";
        public String email = "";
        public String avatarUrl = "";
        public double points;
        /** The points the member bought (topUp: serial cards redeemed): the VIP card's stored-points track. */
        public double bought;
        public int vipLevel;
        /** The VIP level held in each month ("yyyy-MM"), as the card last saw it that month: the card's record. */
        public final Map<String, Integer> vipHistory = new LinkedHashMap<>();
        /** The member's level ("Lv."), apart from the VIP level: 1 for a new account. */
        public int level = 1;
        public boolean pushEnabled = true;
        /** The login's start flags: where the app goes after its start-up (1 the tutorial, 2/4 back into a game). */
        public long startFlags;
        /** The web-login event flags the lobby init sends: award levels (1, 2, 16, 32), VIP change (1 << 15), event bonuses due (1 << 16, 1 << 17). */
        public long eventFlags;
        public int talkCount;
        public int breakpointX;
        public int breakpointY;
        public boolean frozen;
        /** Set by ReSetPassword: the next login must change the password first. */
        public boolean mustChangePassword;
        public String smsCode = "";
        /** When SendSMSCode last texted the member a code. */
        public long smsSentAt;
        /** The highest VIP level whose upgrade card was shown; the day (epoch day) of the last VIP supply. */
        public int vipLevelShown;
        public long vipSupplyDay = -1;
        /** The reward subscription's start (epoch ms; 0: not subscribing): a reward a week of the site's gift catalogue. */
        public long subscribedFrom;
        /** When the member last opened the bag (SetBackPackTime). */
        public long bagSeen;
        /** A third-party sign-in id ("Google:..", "Line:..") joined to this account. */
        public String externalId = "";
        /** The ten fields EditMemberDetailData sends, in its order. */
        public final String[] details = new String[10];
        public final Map<Integer, Friend> friends = new LinkedHashMap<>();
        public final List<Item> bag = new ArrayList<>();
        /** The gifts that left the bag, kept as gift records (Item.done). */
        public final List<Item> giftRecords = new ArrayList<>();
        public final List<Entry> passbook = new ArrayList<>();
        public final List<Record> records = new ArrayList<>();
        /** Seats kept for the member; seatsPushed: the push channel told the phone of them as they are. */
        public final List<Seat> seats = new ArrayList<>();
        public boolean seatsPushed = true;
        /** Pushes waiting for the member's next heartbeat ({Cmd, Data}, in order): what happened to the member since. */
        public final List<org.json.JSONObject> pushes = new ArrayList<>();
        /** The room (game, group, seat) the member joined on a game server and has not left: a join that did not end (0: none), and its reconnect token. */
        public int roomGameId;
        public int roomGroupId;
        public int roomSeat;
        public String roomToken = "";
        /** Accounts joined to this one (MemberMobileGroupAdd / AppSubRegister). */
        public final List<Member> group = new ArrayList<>();
        /** When the account was made; its appraisal (reputation) score. */
        public final long created = System.currentTimeMillis();
        public int appraisal;

        Member(int id, String account, String password) {
            this.id = id;
            this.account = account;
            this.password = password;
            nickname = account;
            code = "P" + id;
            imAccount = "im" + id;
            imPassword = Integer.toHexString(account.hashCode() ^ id);
        }
    }

    /** A friend (category 1) or a blacklisted member (category 2). */
    public static final class Friend {
        public final int memberId;
        public int category;
        public int state;
        public String greeting;

        Friend(int memberId, int category, String greeting) {
            this.memberId = memberId;
            this.category = category;
            this.greeting = greeting;
        }
    }

    /**
     * An item in a member's bag, of an activity (actId), a code and a kind (sub type); gifts are
     * the items another member or the site sent (from).
     */
    public static final class Item {
        public final int id;
        public final int actId;
        public final String code;
        public final int kind;
        public final String name;
        public int count;
        public long expires;
        public String from = "";
        /** 2: a treasure box to open in the bag; 1: a gift; CARD_TYPE + game id: that game's virtual card. */
        public int type = 1;
        /** A virtual card's game and group, and its number (a card is a bag item of a game). */
        public int gameId;
        public int groupId;
        public String cardNo = "";
        /** What a treasure box gives when opened: points, and pieces of a gift market item (its id; 0: none). */
        public double rewardPoints;
        public int rewardItem;
        public int rewardCount;
        /** A gift that left the bag (exchanged for points, shipped): what was done, as its gift record shows it. */
        public String done = "";
        /** When it reached the bag (GetBackPack.ashx lists those after the bag's last look). */
        public final long received = System.currentTimeMillis();

        Item(int id, int actId, String code, int kind, String name, int count) {
            this.id = id;
            this.actId = actId;
            this.code = code;
            this.kind = kind;
            this.name = name;
            this.count = count;
        }
    }

    /** A passbook line: a change of points and what caused it. */
    public static final class Entry {
        public final long time;
        public final double change;
        public final double balance;
        public final String memo;

        Entry(long time, double change, double balance, String memo) {
            this.time = time;
            this.change = change;
            this.balance = balance;
            this.memo = memo;
        }
    }

    /** A finished game round. */
    public static final class Record {
        public final long time;
        public final int gameId;
        public final double bet;
        public final double win;

        public Record(long time, int gameId, double bet, double win) {
            this.time = time;
            this.gameId = gameId;
            this.bet = bet;
            this.win = win;
        }
    }

    /** A seat kept for a member in a game's room (group) until a time (epoch ms, on the phone's clock). */
    public static final class Seat {
        public final int gameId;
        public final int groupId;
        public final int number;
        public final long until;

        Seat(int gameId, int groupId, int number, long until) {
            this.gameId = gameId;
            this.groupId = groupId;
            this.number = number;
            this.until = until;
        }
    }

    /** A transfer of points: waiting (0) until the sender confirms it (1) or cancels it (2). */
    public static final class Transfer {
        public final int id;
        public final Member from;
        public final Member to;
        public final double amount;
        public final int type;
        public final long time;
        public int status;

        Transfer(int id, Member from, Member to, double amount, int type, long time) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.amount = amount;
            this.type = type;
            this.time = time;
        }
    }

    /**
     * A game of the catalogue: its menu room (kind: the lobby's game-type filter 1-5, 6 the fish king lobby's games,
     * what the icon details' Order carries and the app's GameIconMapping.getOrder reads), its type (how the app opens it: 1-3 a native
     * module, 4 scratch cards, 5 an H5 page, 8 a battle hall, 9-23 a web page, 15 an entrance lobby,
     * 18 a series hall) and the group (room) it runs in (22: the 1:100 rooms).
     */
    public static final class Game {
        public final int id;
        public final int kind;
        public final int type;
        public final int group;
        public final String name;
        public int online;

        public Game(int id, int kind, String name) {
            this(id, kind, kind, kind, name);
        }

        public Game(int id, int kind, int type, int group, String name) {
            this.id = id;
            this.kind = kind;
            this.type = type;
            this.group = group;
            this.name = name;
        }

        /** Played from a downloaded module (the app's normal types). */
        public boolean isNative() {
            return type <= 4 || type == 8;
        }
    }

    /** A game's virtual card is of the visual prize type CARD_TYPE + the game's id (VisualPrizeList.json). */
    public static final int CARD_TYPE = 10;

    private final SecureRandom random = new SecureRandom();
    private final List<Session> sessions = new ArrayList<>();
    private final Map<Integer, Member> members = new LinkedHashMap<>();
    private int nextId = 10001;
    private int nextItemId = 1;
    public final List<Transfer> transfers = new ArrayList<>();
    public final List<Game> games = new ArrayList<>();
    /** Chat rooms, id to name (GetRoomInfo); their members are the members logged in. */
    public final Map<String, String> rooms = new LinkedHashMap<>();
    /** Closes a group room on the chat server for its owner (room jid, the owner's IM account): true when it was the owner's
     * room. The chat server joined to this website sets it; none joined: no room closes. */
    public java.util.function.BiPredicate<String, String> closeChatRoom = (roomJid, imAccount) -> false;
    /** A member leaves a group room on the chat server (room jid, the member's IM account): true when they were its member.
     * The chat server joined to this website sets it; none joined: nobody leaves. */
    public java.util.function.BiPredicate<String, String> leaveChatRoom = (roomJid, imAccount) -> false;
    /** A group room on the chat server (its jid): its subject, then the IM accounts of the members in it; null when there is none.
     * The chat server joined to this website sets it; none joined: no such room. */
    public java.util.function.Function<String, List<String>> chatRoomInfo = roomJid -> null;
    /** The phone's clock (epoch ms), on which seats are kept: the phone joined to this website sets it, as its idle time moves it. */
    public java.util.function.LongSupplier phoneClock = System::currentTimeMillis;
    /** Site settings the app reads (GetSysConfigSetting, MainSetting, ...), name to value. */
    public final Map<String, String> settings = new LinkedHashMap<>();
    /** The jackpot pools (JackpotEndpoints), pool id to amount: each "Jackpot.<id>" setting's seed and the shares of the bets since. */
    public final Map<Integer, Double> jackpots = new LinkedHashMap<>();
    /** Messages sent to customer service, and device logs, as the app sent them. */
    public final List<Map<String, String>> inbox = new ArrayList<>();
    /** The app's remote log (the remote config's log_domain): the lines of each post, in order. */
    public final List<String> appLog = java.util.Collections.synchronizedList(new ArrayList<>());
    /** SMS codes sent to phone numbers not yet bound to a member (CheckPhone), number to code. */
    public final Map<String, String> phoneCodes = new LinkedHashMap<>();
    /** The last SMS code texted to each phone number (as the member's account or the app gave it): the one its owner reads. */
    public final Map<String, String> textedCodes = new java.util.concurrent.ConcurrentHashMap<>();
    /** Who asked CheckPhone for each number: the account binding it, or the device registering with it. */
    public final Map<String, String> phoneAskers = new LinkedHashMap<>();

    /** The app's newest version on the website (its version code; 0: none named): the environment lookup names it, /MobileApp/App.apk serves it. */
    public volatile long appVersionCode;

    /** The payment ways the bank lists (PaymentEnable.ashx): type, title, page (relative; none: the app's own screen), maintenance (2). */
    public final List<String[]> paymentWays = new ArrayList<>();

    public WebsiteState() {
        paymentWays.add(new String[] {"26", "Serial card", "", "0"});
        paymentWays.add(new String[] {"11", "MyCard", "/MVC/DynamicPages/MobileApp/Bank/MyCard", "0"});
        games.add(new Game(1, 1, "Slot"));
        games.add(new Game(2, 6, 1, 1, "Fishing")); // the fish king lobby's own room: its games are the fish games
        games.add(new Game(4, 3, 4, 3, "Scratch"));
        games.add(new Game(5, 1, 1, 22, "Slot Hall"));
        games.add(new Game(6, 4, 5, 1, "Poker"));
        games.add(new Game(7, 4, 9, 1, "Bingo"));
        games.add(new Game(1013, 5, 8, 4, "Mahjong Hall"));
        games.add(new Game(9, 4, 18, 1, "Series Hall"));
        games.add(new Game(1272, 6, 15, 1, "Fish King"));
        // last, below the rows the lobby grid shows at first: a link to it always scrolls the menu
        games.add(new Game(3, 2, "Mahjong"));
        rooms.put("lobby", "Lobby");
        settings.put("TransferMin", "1");
        settings.put("TransferFee", "0");
        settings.put("PaymentEnable", "0");
        settings.put("Maintain", "0");
        // the VIP card's explanation texts (GetCopyWriting), as the card's tracks count (MemberCardDataNew2)
        settings.put("CopyWriting.Level", "Each VIP level needs 1000 more points stored than the one before, up to level 6.");
        settings.put("CopyWriting.Bet", "The spin track counts the points you play: ten times the next level's stored points.");
        settings.put("CopyWriting.Fortune", "Fortune money: one point back for every 100 points you hold.");
        settings.put("CopyWriting.FirstVIPLevelLuckyBag", "Reaching VIP level 1 for the first time opens a lucky bag.");
        settings.put("CopyWriting.NoncyclicLoginGift", "Log in on the event days to collect each day's gift once.");
        settings.put("NewbiePointLimit", "1000");
        // the mahjong hall's room: blinds 10/20, entry 100 points, fee 1; think time 15 s; no sub-game (-1); points (currency 0)
        settings.put("HallRoom.1013.4", "10/20/100/1,0,15,0,-1,0");
        // the jackpot pools (JackpotEndpoints): the lobby's four, from every round, and Fish King's, from its lobby's games: seed,share of a bet
        settings.put("Jackpot.9201", "18250000,0.01");
        settings.put("Jackpot.9202", "1260000,0.005");
        settings.put("Jackpot.9203", "358000,0.003");
        settings.put("Jackpot.9204", "52600,0.002");
        settings.put("Jackpot.1272", "886000,0.01");
    }

    public synchronized Session newSession() {
        Session session = new Session(randomText(16), randomText(16), randomText(8),
                System.currentTimeMillis() / 1000);
        sessions.add(session);
        return session;
    }

    public synchronized List<Session> sessionsNewestFirst() {
        List<Session> list = new ArrayList<>(sessions);
        Collections.reverse(list);
        return list;
    }

    public synchronized Session newestSession() {
        return sessions.isEmpty() ? null : sessions.get(sessions.size() - 1);
    }

    /** The member of the newest session that logged in (the device's own login); none once another phone's login cleared it. */
    public synchronized Member loggedInMember() {
        Session session = loggedInSession();
        return session == null ? null : session.member;
    }

    /** The newest session that logged in (the device's own login: its heartbeat's), or that another phone's login cleared. */
    public synchronized Session loggedInSession() {
        for (Session session : sessionsNewestFirst()) {
            if (session.member != null || session.cleared) {
                return session;
            }
        }
        return null;
    }

    /** The member's account logs in on another phone (the host's step): its one session is that phone's, before this phone's
     *  own as other phones' are (host.OtherPhone); the sessions it had here are cleared. */
    public synchronized void logInElsewhere(Member member) {
        for (Session session : sessions) {
            if (session.member == member) {
                session.member = null;
                session.cleared = true;
            }
        }
        sessions.add(0, new Session(randomText(16), randomText(16), randomText(8), System.currentTimeMillis() / 1000));
        sessions.get(0).member = member;
        member.token = randomText(32); // that log-in's
    }

    /** Maintenance the host scheduled, on the phone's clock: {game, group (0, 0: the whole site), start, end}. */
    public final List<long[]> maintenance = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Whether the game's group (0, 0: the whole site) is under maintenance now. */
    public boolean inMaintenance(long gameId, long groupId) {
        long now = phoneClock.getAsLong();
        return maintenance.stream().anyMatch(m -> m[0] == gameId && m[1] == groupId && m[2] <= now && now < m[3]);
    }

    /** Push 1020's list until the last maintenance ends (null after): each one still to start, counting down GameCountDown
     *  seconds from GameStartTime, the site's time now (ms). */
    public org.json.JSONArray maintenanceList(long siteNow) {
        long now = phoneClock.getAsLong();
        org.json.JSONArray list = new org.json.JSONArray();
        for (long[] m : maintenance) {
            if (now < m[2]) {
                list.put(WebCall.obj("GameID", m[0], "GroupID", m[1], "GameCountDown", (m[2] - now) / 1000, "GameStartTime", siteNow));
            }
        }
        return maintenance.stream().anyMatch(m -> now < m[3]) ? list : null;
    }

    /** Null when the account is taken. */
    public synchronized Member register(String account, String password) {
        if (find(account) != null) {
            return null;
        }
        Member member = new Member(nextId++, account, password);
        // VIP level 0 is a guest's trial level (ChangeVL1 upgrades it); a registered account starts at 1.
        member.vipLevel = account.endsWith("@guest") ? 0 : 1;
        members.put(member.id, member);
        welcome(member);
        return member;
    }

    /**
     * What a new account holds: two treasure boxes (one holds 100 points, the other two cakes), a gift of roses,
     * two games' virtual cards, and the rounds it played on its first hour (a slot win, a fishing loss, a scratch card win).
     */
    private void welcome(Member member) {
        Item bronze = giveItem(member, 301, "box301", 1, "Bronze box", 1, "Welcome");
        bronze.type = 2;
        bronze.rewardPoints = 100;
        Item silver = giveItem(member, 302, "box302", 1, "Silver box", 1, "Welcome");
        silver.type = 2;
        silver.rewardItem = 102; // the gift market's Cake
        silver.rewardCount = 2;
        giveItem(member, 101, "rose", 1, "Rose", 3, "Welcome");
        for (Game game : games.subList(0, 2)) {
            Item card = giveItem(member, 400 + game.id, "card" + game.id, 1, game.name + " card", 2, "Welcome");
            card.type = CARD_TYPE + game.id;
            card.gameId = game.id;
            card.groupId = game.group; // the group the game runs in (the game list's)
            card.cardNo = "C" + member.id + game.id;
        }
        long now = System.currentTimeMillis();
        member.records.add(new Record(now - 3_000_000, 1, 100, 250));
        member.records.add(new Record(now - 2_000_000, 2, 50, 0));
        member.records.add(new Record(now - 1_000_000, 4, 20, 60));
    }

    public synchronized Member find(String account) {
        for (Member member : members.values()) {
            if (member.account.equalsIgnoreCase(account)) {
                return member;
            }
        }
        return null;
    }

    public synchronized Member member(int id) {
        return members.get(id);
    }

    public synchronized Member byToken(String token) {
        for (Member member : members.values()) {
            if (token != null && token.equals(member.token)) {
                return member;
            }
        }
        return null;
    }

    public synchronized List<Member> members() {
        return new ArrayList<>(members.values());
    }

    /** Changes a member's points and writes the passbook line. */
    public synchronized void addPoints(Member member, double change, String memo) {
        member.points += change;
        member.passbook.add(new Entry(System.currentTimeMillis(), change, member.points, memo));
    }

    /** Points the member bought (a top-up, a serial card): their points and what they bought (the VIP card's stored points). */
    public synchronized void topUp(Member member, double points, String memo) {
        addPoints(member, points, memo);
        member.bought += points;
        // the VIP card's next level needs (level + 1) x 1000 points bought, up to level 6: the new card (1012) and the chat limits that follow it (1023)
        int level = member.vipLevel;
        while (member.vipLevel < 6 && member.bought >= (member.vipLevel + 1) * 1000L) {
            member.vipLevel++;
        }
        if (member.vipLevel > level) {
            push(member, 1012, WebCall.obj("CardName", "VIP " + member.vipLevel));
            push(member, 1023, WebCall.obj("MemberID", member.id));
        }
    }

    /** Two members who are friends (category 1) of each other. */
    public synchronized void befriend(Member a, Member b) {
        a.friends.put(b.id, new Friend(b.id, 1, ""));
        b.friends.put(a.id, new Friend(a.id, 1, ""));
    }

    /** Puts items in the member's bag (added to the same kind from the same sender). */
    public synchronized Item giveItem(Member member, int actId, String code, int kind, String name, int count, String from) {
        if (!from.equals("Welcome")) { // an item after registration gives the bag tab its dot (1007, Type 2); the lobby's GetBackPack tells of the welcome items
            push(member, 1007, WebCall.obj("Type", 2));
        }
        for (Item item : member.bag) {
            if (item.actId == actId && item.code.equals(code) && item.kind == kind && item.from.equals(from)) {
                item.count += count;
                return item;
            }
        }
        Item item = new Item(nextItemId++, actId, code, kind, name, count);
        item.from = from;
        member.bag.add(item);
        return item;
    }

    /** Keeps count pieces of a bag's gift that left it as a gift record of what was done (the item itself once none is left). */
    public synchronized Item keepGiftRecord(Member member, Item item, int count, String done) {
        Item record = item.count == 0 ? item : new Item(nextItemId++, item.actId, item.code, item.kind, item.name, count);
        record.count = count;
        record.from = item.from;
        record.done = done;
        member.giftRecords.add(record);
        return record;
    }

    /** Queues a push (command, data) for the member: it rides on the member's next heartbeat. */
    public synchronized void push(Member member, int cmd, Object data) {
        member.pushes.add(WebCall.obj("Cmd", cmd, "Data", data));
    }

    /** Keeps a seat for the member for some minutes; the push channel tells the member's phone. */
    public synchronized Seat reserveSeat(Member member, int gameId, int groupId, int number, long minutes) {
        Seat seat = new Seat(gameId, groupId, number, phoneClock.getAsLong() + minutes * 60000);
        member.seats.add(seat);
        member.seatsPushed = false;
        return seat;
    }

    public synchronized Transfer newTransfer(Member from, Member to, double amount, int type) {
        Transfer transfer = new Transfer(transfers.size() + 1, from, to, amount, type,
                System.currentTimeMillis());
        transfers.add(transfer);
        return transfer;
    }

    /** A member sends another points (MemberTransfer.ashx, or another phone's member: the host's transfer step): they leave the
     *  sender now, the transfer waits for the receiver, whose lobby is told to fetch its transfer notes again (push 1028). */
    public synchronized Transfer sendPoints(Member from, Member to, double amount, int type) {
        Transfer transfer = newTransfer(from, to, amount, type);
        addPoints(from, -amount, "Transfer " + transfer.id + " to " + to.nickname);
        push(to, 1028, WebCall.obj("TransferNo", transfer.id));
        return transfer;
    }

    public synchronized Game game(int id) {
        for (Game game : games) {
            if (game.id == id) {
                return game;
            }
        }
        return null;
    }

    public String randomText(int length) {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(letters.charAt(random.nextInt(letters.length())));
        }
        return text.toString();
    }
}
