package host;

import static org.robolectric.Shadows.shadowOf;
import android.app.*;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.graphics.*;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;
import java.io.*;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import chatserver.ChatServer;
import com.sgt.apk.R;
import server.website.GameModuleEndpoints;
import server.website.WebsiteServer;
import server.website.WebsiteState;
import sgt.utils.website.model.GlobalModel;

/** Phone for the app: mvn -q test -Dtest=PhoneHost -DskipStartJobs -Dsteps="click:btnAccountLogin;type:newLogin_edit_account=demo01;..." [-Dqualifiers=..]
 * Steps: type:ID=TEXT, click:ID|ID#N|TEXT (ID#N: the N-th visible view with that id; TEXT: visible text; in a list row with no clickable view
 * under the finger: the row's item click), tap:.. / longclick:.. (a real touch at the view's centre, short or held), wait:MS, back,
 * drag:ID=DY|ID=DX,DY, sms:ID=PHONE (types the code the website last texted to PHONE), link:URI (a tapped link; the first step: the app starts from it). IDs: app package, then android (dialog button1/2/3);
 * a showing dialog is searched before the activity. Not named *Test, so a plain `mvn test` skips it.
 * Before the start it runs the stand-ins from stubs/ on 127.0.0.1 (the website with the game modules, the chat server),
 * registers a member there (-Dmember=account:password:nickname:points, default demo01:demo1234:Demo:1000; -Dphone= -Demail= -Dflags=
 * -DforceChange=true; -DnewVersion=CODE the newest version of the app the website offers; -Dothers=account:password:nickname:points[:phone],... further members, each online on a phone of their own (host.OtherPhone); -Dfriends=a+b,...; -Dcontacts=Name:number,...) and points
 * the app's chosen environment (GameFields.ENVIRONMENT) at the website. What the member brings from elsewhere: -Dserials=CODE:points,...
 * -Dsubscribed=yyyy-MM-dd -Dseats=game:room:seat:minutes,... -Drounds=game:bet:win,... -DnewModule=game,... -Djoined=Google:ID|Line:ID;
 * -Drooms=owner:room name:member+member,... group rooms one of -Dothers makes and invites members to (the N-th: roomN@conference.<chat domain>);
 * the device's -DgoogleUser=ID -DlineUser=ID. More steps: page:NAME.method=ARG / page:NAME.method (none), endprocess, launch, later:MIN, ... (README). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = PhoneHost.SCREEN, shadows = {PlayServices.class, Microphone.class, Downloads.class}, instrumentedPackages = "com.google.android.gms.common.GoogleApiAvailability")
public class PhoneHost {
  /** The phone's screen unless -Dqualifiers names another: a common phone's, 360 x 760 dp at xhdpi (720 x 1520 px). */
  static final String SCREEN = "w360dp-h760dp-xhdpi";
  /** Back-stack entry: the activity, the intent that started it, the caller's request code (-1: none). */
  record Entry(ActivityController<? extends Activity> ctl, Intent intent, int requestCode) { Activity a() { return ctl.get(); } }
  private final List<Entry> stack = new ArrayList<>(); // top = last
  private final Context app = RuntimeEnvironment.getApplication();
  private Toast lastToast;
  private boolean processUp;

  @Test
  public void run() throws Exception {
    long t0 = System.nanoTime();
    if (Boolean.getBoolean("log")) ShadowLog.stream = System.out; // -Dlog=true: the app's log lines too
    String[] m = System.getProperty("member", "demo01:demo1234:Demo:1000").split(":");
    WebsiteState.Member member = standIns(m[0], m[1], m[2], Double.parseDouble(m[3]));
    member.phone = System.getProperty("phone", member.phone); // the member's account as the website keeps it
    member.email = System.getProperty("email", member.email);
    member.startFlags = Long.getLong("flags", member.startFlags);
    member.eventFlags = Long.getLong("eventFlags", member.eventFlags); // award levels, VIP change, event bonuses due
    member.mustChangePassword = Boolean.getBoolean("forceChange");
    website.state().appVersionCode = Long.getLong("newVersion", 0L); // the app's newest version the website offers
    serials(System.getProperty("serials", "")); // serial cards the website knows: CODE:points,...
    subscribe(member, System.getProperty("subscribed", "")); // the day the member's reward subscription began
    keepSeats(member, System.getProperty("seats", "")); // seats the game servers keep for the member: game:room:seat:minutes,...
    addRounds(member, System.getProperty("rounds", "")); // rounds played elsewhere (web pages): game:bet:win,...
    newModules(System.getProperty("newModule", "")); // games whose newer module comes out once the phone has the current one
    member.externalId = System.getProperty("joined", member.externalId); // the sign-in joined to the account: Google:ID, Line:ID
    googleUser = System.getProperty("googleUser"); // the device's Google account
    line.LineLoginActivity.signIn(System.getProperty("lineUser")); // the device's LINE user
    Map<String, OtherPhone> phones = new HashMap<>();
    for (String o : System.getProperty("others", "").split(",")) if (!o.isBlank()) { // further members
      String[] f = o.split(":"); WebsiteState.Member other = other(f[0], f[1], f[2], Double.parseDouble(f[3])); other.phone = f.length > 4 ? f[4] : "";
      phones.put(f[0], OtherPhone.start(website, chat, other)); } // each on a phone of their own, online
    if (Boolean.getBoolean("service")) OtherPhone.customerService(website, chat); // -Dservice=true: customer service's staff online
    for (String pair : System.getProperty("friends", "").split(",")) if (!pair.isBlank()) {
      String[] f = pair.split("\\+"); website.state().befriend(website.state().find(f[0]), website.state().find(f[1])); }
    for (String c : System.getProperty("contacts", "").split(",")) if (!c.isBlank()) contacts.add(c.split(":", 2));
    String[] rooms = System.getProperty("rooms", "").split(","); // group rooms another member makes: owner:room name:member+member,...
    for (int i = 0; i < rooms.length; i++) if (!rooms[i].isBlank()) { String[] f = rooms[i].split(":"); // the i-th: room<i>@conference.<chat domain>
      phones.get(f[0].trim()).makeRoom("room" + (i + 1) + "@conference." + chat.getDomain(), f[1],
          Arrays.stream(f[2].split("\\+")).map(a -> website.state().find(a.trim()).imAccount + "@" + chat.getDomain()).toList()); }
    if (System.getProperty("qualifiers") != null) RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
    for (File f : Objects.requireNonNullElse(new File("target/screens").listFiles(), new File[0])) f.delete();
    new File("target/screens").mkdirs();
    boolean cold = System.getProperty("steps", "").startsWith("link:"); // the app starts from a tapped link
    if (!cold) { launch(); show(0, "launch " + app.getClass().getName(), t0); }
    int n = 0;
    for (String step : System.getProperty("steps", "").split(";")) {
      if (step.isBlank()) continue;
      if (stack.isEmpty() && !step.trim().matches("(launch|push|notification|link|wait|later|offline|online|endprocess)\\b.*")) { // no screen of the app to act on
        System.out.println("#### no screen of the app; ignoring: " + step); continue; }
      long t = System.nanoTime();
      try { perform(step.trim()); } catch (IllegalArgumentException e) { System.out.println("#### step failed: " + e.getMessage()); }
      settle();
      show(++n, step.trim(), t);
    }
  }
  WebsiteServer website;
  ChatServer chat;
  /** The stand-ins on 127.0.0.1, a member registered there, and the app's chosen environment pointed at the website. */
  WebsiteState.Member standIns(String account, String password, String nickname, double points) throws Exception {
    website = new WebsiteServer();
    modules = GameModuleEndpoints.register(website);
    chatserver.UploadEndpoint.register(website); // chat pictures and voices
    website.start();
    website.state().partnerKey = app.getString(R.string.Login_Key);
    chat = new ChatServer("127.0.0.1");
    website.state().closeChatRoom = chat::destroyRoom; // QuitRoom.ashx closes an owner's group room there
    website.state().leaveChatRoom = chat::leaveRoom; // and a member leaves one
    website.state().chatRoomInfo = chat::roomInfo; // GetRoomInfo.ashx tells of a group room there
    long booted = System.currentTimeMillis() - android.os.SystemClock.elapsedRealtime(); // the website keeps seats on the phone's clock, which later: moves
    website.state().phoneClock = () -> booted + android.os.SystemClock.elapsedRealtime();
    ShadowAlarmManager.setAutoSchedule(true); // the phone's alarms go off when its clock reaches them, whenever they were set
    website.state().settings.put("ImPort", String.valueOf(MobileNetwork.route(chat.getPort()))); // over the phone's network
    for (int i = 0; i < GlobalModel.ENVIRONMENTS.length; i++) // each one the user may pick: the first 127.0.0.1, the others localhost
      GlobalModel.ENVIRONMENTS[i][1] = i == 0 ? website.baseUrl() : website.baseUrl().replace("127.0.0.1", "localhost");
    Robolectric.buildContentProvider(AddressBook.class).create(android.provider.ContactsContract.AUTHORITY).get().book = contacts;
    remoteConfig();
    return other(account, password, nickname, points);
  }
  GameModuleEndpoints modules;
  /** Serial cards the website knows (CODE:points,...), as it holds them: settings "Serial.CODE" = points. */
  void serials(String list) {
    for (String s : list.split(",")) if (!s.isBlank()) website.state().settings.put("Serial." + s.split(":")[0].trim(), s.split(":")[1].trim());
  }
  /** The member subscribes to the rewards from a day (yyyy-MM-dd; empty: not subscribing). */
  void subscribe(WebsiteState.Member member, String day) {
    if (!day.isBlank()) member.subscribedFrom = java.time.LocalDate.parse(day.trim()).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
  }
  /** Seats kept for the member (game:room:seat:minutes left,...), as a game server keeps one for a player who left its table. */
  void keepSeats(WebsiteState.Member member, String list) {
    for (String s : list.split(",")) if (!s.isBlank()) { String[] f = s.trim().split(":");
      website.state().reserveSeat(member, Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]), Long.parseLong(f[3])); }
  }
  /** Rounds the member played elsewhere (game:bet:win,..., e.g. the table games' and scratch cards' web pages), a minute apart up to now, in the member's records. */
  void addRounds(WebsiteState.Member member, String list) {
    String[] rounds = Arrays.stream(list.split(",")).filter(s -> !s.isBlank()).toArray(String[]::new);
    for (int i = 0; i < rounds.length; i++) { String[] f = rounds[i].trim().split(":");
      member.records.add(new WebsiteState.Record(System.currentTimeMillis() - (rounds.length - i) * 60_000L, Integer.parseInt(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2]))); }
  }
  /** Games (id,...) whose module the website publishes anew, a newer version, once the phone has fetched the current one. */
  void newModules(String list) {
    for (String id : list.split(",")) if (!id.isBlank()) modules.updateAfterDownload(id.trim());
  }
  ftpserver.DumpFtpServer ftp = new ftpserver.DumpFtpServer();
  /** The app's remote config as its console publishes it: the crash dumps go to the stand-in FTP server, the report
   * lines (from INFO on) to the website's log, the app's newest version and the jackpot rules page are the website's. Without port 21 (not root) the dumps keep their placeholder hosts. */
  private void remoteConfig() {
    com.google.firebase.remoteconfig.FirebaseRemoteConfig.publish("log_domain", website.baseUrl() + "/AppLog.ashx");
    com.google.firebase.remoteconfig.FirebaseRemoteConfig.publish("log_level", String.valueOf(android.util.Log.INFO));
    com.google.firebase.remoteconfig.FirebaseRemoteConfig.publish("playstore_url", website.baseUrl() + "/MobileApp/App.apk");
    com.google.firebase.remoteconfig.FirebaseRemoteConfig.publish("static_url_jp", website.baseUrl() + "/MVC/DynamicPages/MobileApp/GameIntro/JPIntro");
    try { ftp.start(); } catch (IOException e) { System.out.println("#### no stand-in FTP server: " + e); return; }
    com.google.firebase.remoteconfig.FirebaseRemoteConfig.publish("game_crash_dump_domain", "[\"" + ftp.host() + "\"]");
    com.google.firebase.remoteconfig.FirebaseRemoteConfig.publish("game_crash_dump_account", "[\"" + ftp.account + "\"]");
    com.google.firebase.remoteconfig.FirebaseRemoteConfig.publish("game_crash_dump_password", "[\"" + ftp.password + "\"]");
  }
  /** A member registered on the website and the chat server. */
  WebsiteState.Member other(String account, String password, String nickname, double points) throws Exception {
    WebsiteState.Member member = website.state().register(account, password);
    member.nickname = nickname;
    member.points = points;
    chat.addAccount(member.imAccount, member.imPassword);
    return member;
  }
  /** The phone's address book: {name, number} rows (-Dcontacts=Name:number,...). */
  final List<String[]> contacts = new ArrayList<>();
  /** The phone's contacts provider, as far as the app reads it: the name and number of each contact's phone. */
  public static class AddressBook extends ContentProvider {
    List<String[]> book = List.of();
    @Override public boolean onCreate() { return true; }
    @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
      android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
      for (String[] c : book) cursor.addRow(Arrays.stream(projection).map(col -> switch (col) {
        case android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME -> c[0];
        case android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER -> c[1];
        default -> null; }).toArray());
      return cursor;
    }
    @Override public String getType(android.net.Uri uri) { return null; }
    @Override public android.net.Uri insert(android.net.Uri uri, ContentValues values) { return null; }
    @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(android.net.Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }
  /** Starts the manifest's launcher activity, as the phone's home screen does. */
  void launch() throws Exception {
    startProcess();
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    List<ResolveInfo> ri = app.getPackageManager().queryIntentActivities(main, 0);
    if (ri.isEmpty()) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
    start(main.setClassName(app.getPackageName(), ri.get(0).activityInfo.name), -1);
    settle();
  }
  private void startProcess() throws Exception {
    if (!processUp) { // a phone creates the manifest's content providers as the app's process starts
      processUp = true;
      for (android.content.pm.ProviderInfo p : Objects.requireNonNullElse(app.getPackageManager().getPackageInfo(app.getPackageName(),
          android.content.pm.PackageManager.GET_PROVIDERS).providers, new android.content.pm.ProviderInfo[0]))
        Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
    }
  }
  /** The system ends the app's process in the background: no lifecycle callbacks run; its screens and receivers are gone,
   * what it held in memory goes, what it stored stays. */
  void kill() throws Exception { stack.clear(); processUp = false;
    Set<String> declared = new HashSet<>(); // the receivers it registered go; the manifest's stay with the phone
    for (android.content.pm.ActivityInfo r : Objects.requireNonNullElse(app.getPackageManager().getPackageInfo(app.getPackageName(),
        android.content.pm.PackageManager.GET_RECEIVERS).receivers, new android.content.pm.ActivityInfo[0])) declared.add(r.name);
    for (var w : List.copyOf(shadowOf((Application) app).getRegisteredReceivers()))
      if (!declared.contains(w.getBroadcastReceiver().getClass().getName())) app.unregisterReceiver(w.getBroadcastReceiver());
    org.jivesoftware.smack.XMPPConnection chat = sgt.o8app.xmpp.XmppManager.getInstance().getConnection();
    if (chat != null) chat.disconnect(); // its chat connection closes with it
    try { for (Class<?> c : new Class<?>[] {sgt.o8app.xmpp.XmppManager.class, history.ChatHistoryManager.class}) { // and its chat managers go
      java.lang.reflect.Field f = c.getDeclaredField("instance"); f.setAccessible(true); f.set(null, null); }
      java.lang.reflect.Field lobby = sgt.o8app.ui.NewMainActivity.class.getDeclaredField("sInstance"); lobby.setAccessible(true); lobby.set(null, null);
    } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    com.more.laozi.MyApp.clearSession();
    com.more.laozi.MyApp.setCurrentPageTag("");
    com.more.laozi.MyApp.setCurrentActivityName("");
    sgt.o8app.ui.NewMainActivity.sInstanceAlive = false;
    sgt.o8app.main.ConnectivityManager2.release();
    List<android.os.Message> pending = new ArrayList<>(); // and its main thread's pending work: what the app's code posted (the phone's own stays)
    synchronized (Looper.getMainLooper().getQueue()) { for (Object m = field(android.os.MessageQueue.class, "mMessages", Looper.getMainLooper().getQueue()); m != null;
      m = field(android.os.Message.class, "next", m)) pending.add((android.os.Message) m); }
    for (android.os.Message m : pending) { Object by = m.getCallback() != null ? m.getCallback() : m.getTarget(); // a barrier has neither
      if (by != null && !by.getClass().getName().matches("(android|com\\.android|org\\.robolectric|host|java)\\..*"))
        if (m.getCallback() != null) m.getTarget().removeCallbacks(m.getCallback()); else m.getTarget().removeCallbacksAndMessages(null); }
  }
  /** One user step, then the activities it started or finished applied. */
  void step(String step) throws Exception {
    perform(step);
    settle();
  }
  private void perform(String step) throws Exception {
    String cmd = step.replaceFirst(":.*", ""), arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
    switch (cmd) {
      case "type" -> { String[] kv = arg.split("=", 2); View v = find(kv[0]); v.requestFocus(); ((TextView) v).setText(kv[kv.length - 1]); }
      case "click" -> { View named = find(arg), v = named; // as a finger: the first clickable view under it, else the list row's item click
        while (!v.isClickable() && v.getParent() instanceof View p && !(p instanceof AdapterView)) v = p;
        finger(arg, named);
        if (!v.isEnabled()) System.out.println("#### '" + arg + "' is disabled");
        else if (!v.isClickable() && v.getParent() instanceof AdapterView<?> list) list.performItemClick(v, list.getPositionForView(v), list.getItemIdAtPosition(list.getPositionForView(v)));
        else v.performClick(); }
      case "tap", "longclick" -> { String[] kv = arg.split("=", 2); View v = find(kv[0]); float[] at = reach(kv[0], v); // a real touch at the view's centre
        long t = android.os.SystemClock.uptimeMillis(); Window.Callback to = dialog() != null ? dialog() : top();
        touch(to, at, t, MotionEvent.ACTION_DOWN, v, kv[0]);
        if (kv.length > 1) perform("wait:" + kv[1]); // longclick:ID=MS: held MS (e.g. a voice recorded while the button is held)
        else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(cmd.equals("tap") ? 50 : ViewConfiguration.getLongPressTimeout() + 100));
        touch(to, at, t, MotionEvent.ACTION_UP, v, kv[0]); }
      case "wait" -> { for (long t = 0; t < Long.parseLong(arg); t += 10) { // looper clock (postDelayed) + real time (threads)
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10); } }
      case "back" -> { Window.Callback to = dialog() != null ? dialog() : top(); // the back key, as the phone sends it
        to.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); to.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); }
      case "child" -> { String[] p = arg.split("/"); View v = find(p[0]); // child:ID/N/..: the N-th child (from 1) of view ID, e.g. a tab the code adds
          for (int i = 1; i < p.length; i++) v = ((ViewGroup) v).getChildAt(Integer.parseInt(p[i]) - 1); finger(arg, v); v.performClick(); }
      case "clickid" -> { View v = top().getWindow().getDecorView().findViewById(Integer.parseInt(arg)); // a view the code numbers itself
          if (v == null || !v.isShown()) throw new IllegalArgumentException("no visible view numbered " + arg); finger(arg, v); v.performClick(); }
      case "scroll" -> { AbsListView list = (AbsListView) find(arg); list.setSelection(list.getCount() - 1); } // scroll:ID: a list swiped to its end
      case "picture" -> PhoneMedia.answer(app, external, arg); // the camera or photo picker answers the app's last request with a WxH picture
      case "cancel" -> shadowOf(external.from()).receiveResult(external.intent(), Activity.RESULT_CANCELED, null);
      case "transfer" -> { String[] kv = arg.split("=", 2); // transfer:ACCOUNT=POINTS: another member (-Dothers) sends this phone's member points from their phone
        website.state().sendPoints(website.state().find(kv[0]), website.state().loggedInMember(), Double.parseDouble(kv[1]), 0); }
      case "push" -> { Intent i = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()); // a push: its data as string extras
        startProcess(); // a push to a closed app starts its process for the messaging service
        for (String kv : arg.split("&")) i.putExtra(kv.replaceFirst("=.*", ""), kv.replaceFirst("^[^=]*=", ""));
        Robolectric.buildService(Class.forName(app.getPackageManager().resolveService(i, 0).serviceInfo.name).asSubclass(Service.class), i).create().startCommand(0, 1); }
      case "notification" -> { List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        startProcess(); start(shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent(), -1); } // a tap on the last notification posted
      case "offline" -> website.stop(); // the network drops: the website can't be reached
      case "online" -> website.start(); // and comes back, on the same port
      case "endprocess" -> kill(); // the app's process ends in the background: the app is closed until the icon or a push starts it
      case "launch" -> { if (stack.isEmpty()) launch(); } // the app's icon tapped: the launcher starts, or the running app comes to the front as it was
      case "drag" -> { String[] kv = arg.split("=", 2), d = kv[1].split(","); View v = find(kv[0]); float[] at = reach(kv[0], v);
        float dx = d.length > 1 ? Float.parseFloat(d[0]) : 0, dy = Float.parseFloat(d[d.length - 1]); // DY, or DX,DY: sideways too (a row's swipe)
        long t = android.os.SystemClock.uptimeMillis(); Window.Callback to = dialog() != null ? dialog() : top(); // a finger drawn DY pixels down (up: negative)
        touch(to, at, t, MotionEvent.ACTION_DOWN, v, kv[0]); // from the view's centre, which it must reach as a tap does
        for (int k = 1; k <= 10; k++) // its trace, a move each 10 ms, lifted at the end
          to.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * k, MotionEvent.ACTION_MOVE, at[0] + dx * k / 10, at[1] + dy * k / 10, 0));
        to.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, at[0] + dx, at[1] + dy, 0)); }
      case "sms" -> { String[] kv = arg.split("=", 2); // the code the website last texted to that phone
        perform("type:" + kv[0] + "=" + website.state().textedCodes.get(kv[1])); }
      case "link" -> { ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null); // a tapped link
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processUp ? List.of(p) : List.of()); // cold: no process
        startProcess(); start(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(arg)).addCategory(Intent.CATEGORY_BROWSABLE), -1); }
      case "page" -> { String[] kv = arg.split("=", 2), nm = kv[0].split("\\.", 2); // the shown page's script calls the app: page:NAME.method=ARG
        List<View> shown = visible(top().getWindow().getDecorView(), dialog() == null ? new ArrayList<>() : visible(dialog().getWindow().getDecorView(), new ArrayList<>())); // a dialog's page first
        WebView w = (WebView) shown.stream().filter(v -> v instanceof WebView).findFirst().orElseThrow();
        Object js = shadowOf(w).getJavascriptInterface(nm[0]); // page:NAME.method (no =): a method that takes no argument
        String[] args = kv.length > 1 ? kv[1].split("\\|", -1) : new String[0]; // page:NAME.method=A|B: a method of two
        Class<?>[] types = new Class<?>[args.length]; Arrays.fill(types, String.class);
        java.lang.reflect.Method m = js.getClass().getMethod(nm[1], types);
        m.setAccessible(true); m.invoke(js, (Object[]) args); }
      case "maintain" -> { String[] f = arg.split(":"); long at = website.state().phoneClock.getAsLong() + Long.parseLong(f[2]) * 60000; // maintain:GAME:GROUP:MIN:FOR
        website.state().maintenance.add(new long[] {Long.parseLong(f[0]), Long.parseLong(f[1]), at, at + Long.parseLong(f[3]) * 60000}); } // the game's group's (0:0 the whole site) MIN minutes ahead, FOR minutes long
      case "otherphone" -> website.state().logInElsewhere(website.state().find(arg)); // otherphone:ACCOUNT: the account logs in on another phone
      case "later" -> { // the phone lies idle MIN minutes: its clock moves on, its alarms go off
        for (int m = 0; m < Integer.parseInt(arg); m++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); Thread.sleep(50); } }
      default -> throw new IllegalArgumentException("unknown step '" + step + "' (type:ID=TEXT, click:ID|ID#N|TEXT, tap:.., longclick:.., wait:MS, back, child:ID/N, clickid:NUM, scroll:ID, picture:WxH, cancel, push:k=v&.., notification, offline, online, drag:ID=DY|ID=DX,DY, sms:ID=PHONE, link:URI, page:NAME.method=ARG|ARG, later:MIN, endprocess, launch, transfer:ACCOUNT=POINTS, maintain:GAME:GROUP:MIN:FOR, otherphone:ACCOUNT)");
    }
  }
  /** A click's finger: down on the view's centre and lifted off (the click itself follows), failing where a finger can't reach it. */
  private void finger(String name, View v) throws Exception {
    float[] at = reach(name, v); long t = android.os.SystemClock.uptimeMillis(); Window.Callback to = dialog() != null ? dialog() : top();
    touch(to, at, t, MotionEvent.ACTION_DOWN, v, name); touch(to, at, t, MotionEvent.ACTION_CANCEL, v, name);
  }
  /** Where a finger touches the view: its centre, which must lie on the window, in what its parents show of it. */
  private float[] reach(String name, View v) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the screen's next frame: a window just shown is laid out
    View root = v.getRootView(); // and drawn, as a phone draws each frame: what slides as it is drawn (a pager's page) has come to rest
    frameTime(root); root.draw(new android.graphics.Picture().beginRecording(Math.max(1, root.getWidth()), Math.max(1, root.getHeight())));
    int[] at = new int[2]; v.getLocationInWindow(at);
    float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
    Rect shown = new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight()); // window coordinates, cut to each parent's and the window's bounds
    boolean any = true;
    for (View p = v; any && p.getParent() instanceof View up; p = up) { int[] o = new int[2]; up.getLocationInWindow(o); any = shown.intersect(o[0], o[1], o[0] + up.getWidth(), o[1] + up.getHeight()); }
    if (!any || !shown.contains((int) x, (int) y))
      throw new IllegalArgumentException("'" + name + "' is out of a finger's reach: its centre (" + (int) x + "," + (int) y + ") lies outside the screen"
          + " or its parent's visible area (it shows " + (any ? shown.toShortString() : "nowhere") + ")");
    return new float[] {x, y};
  }
  /** The finger's event at the point, to the window in front (the gesture's); on the way down, the touch must go to the view, into it or to what holds
   * it (a list, a scroll view), not to another view over it. */
  private void touch(Window.Callback to, float[] at, long down, int action, View v, String name) throws Exception {
    boolean taken = to.dispatchTouchEvent(MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, at[0], at[1], 0));
    if (action != MotionEvent.ACTION_DOWN || !taken) return;
    View target = v.getRootView(); // down the views that took the touch
    for (Object first; target instanceof ViewGroup g && (first = field(ViewGroup.class, "mFirstTouchTarget", g)) != null; ) target = (View) field(first.getClass(), "child", first);
    for (View up = v; up != null; up = up.getParent() instanceof View p ? p : null) if (up == target) return;
    for (View in = target; in != null; in = in.getParent() instanceof View p ? p : null) if (in == v) return;
    to.dispatchTouchEvent(MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, at[0], at[1], 0));
    String id = target.getId() > 0 && (target.getId() >>> 24) != 0 ? "#" + target.getResources().getResourceEntryName(target.getId()) : "";
    throw new IllegalArgumentException("'" + name + "' is covered: a finger at (" + (int) at[0] + "," + (int) at[1] + ") touches "
        + target.getClass().getSimpleName() + id + (target instanceof TextView tv && tv.length() > 0 ? " \"" + tv.getText() + "\"" : ""));
  }
  private static Object field(Class<?> in, String name, Object of) throws ReflectiveOperationException {
    java.lang.reflect.Field f = in.getDeclaredField(name); f.setAccessible(true); return f.get(of);
  }
  /** The screens of other apps the app started (the package installer, the camera), in order. */
  final List<Intent> outside = new ArrayList<>();
  /** The app's last request for another app's screen (the camera, the photo picker). */
  record Request(Activity from, Intent intent, int code) {}
  Request external;
  /** Runs posted main-thread work, then applies started and finishing activities until nothing changes. */
  private void settle() throws Exception {
    for (boolean changed = true; changed && !stack.isEmpty(); ) {
      shadowOf(Looper.getMainLooper()).idle();
      changed = loadPages() | grantPermissions();
      ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
      if (next != null) { start(next.intent, next.requestCode); changed = true; }
      for (Entry e : new ArrayList<>(stack)) if (e.a().isFinishing()) { finish(e); changed = true; }
    }
  }
  private void start(Intent intent, int requestCode) throws Exception {
    ResolveInfo r = app.getPackageManager().resolveActivity(intent, 0);
    if ("com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(intent.getAction()) && r == null) { googleSignIn(intent); return; }
    if (android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) return; // the system dialog: grantPermissions
    if (r == null || !app.getPackageName().equals(r.activityInfo.packageName)) {
      System.out.println("#### ignored, not an activity of this app: " + intent);
      outside.add(intent); // e.g. the package installer
      if (requestCode >= 0) external = new Request(top(), intent, requestCode); // another app's screen, e.g. the camera: picture:/cancel answer it
      return; }
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) for (Entry e : stack) e.a().finish();
    Entry prev = stack.isEmpty() ? null : stack.get(stack.size() - 1);
    Class<? extends Activity> cls = Class.forName(r.activityInfo.name).asSubclass(Activity.class);
    int reuse = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
    Entry same = stack.stream().filter(e -> e.a().getClass() == cls && !e.a().isFinishing()).findFirst().orElse(null);
    if (same != null && (intent.getFlags() & reuse) != 0) { // brought to front: onNewIntent, no second instance
      if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) for (Entry e : stack.subList(stack.indexOf(same) + 1, stack.size())) e.a().finish();
      if (same != prev) { prev.ctl().pause(); stack.remove(same); stack.add(same); same.ctl().restart(); }
      else same.ctl().pause();
      same.ctl().newIntent(intent).resume();
      if (same != prev) prev.ctl().stop();
      return;
    }
    if (prev != null) prev.ctl().pause(); // phone order: A.onPause, B.onCreate/onStart/onResume, A.onStop
    stack.add(new Entry(Robolectric.buildActivity(cls, intent).setup(), intent, requestCode));
    if (prev != null) prev.ctl().stop();
  }
  /** The device's Google account (its id; null: none), which Play services' sign-in names to the app. */
  String googleUser;
  /** Play services' sign-in, as far as the app sees it: it answers with the device's account, or cancels without one. */
  private void googleSignIn(Intent intent) throws Exception {
    Intent data = null;
    if (googleUser != null) {
      com.google.android.gms.auth.api.signin.GoogleSignInAccount account = com.google.android.gms.auth.api.signin.GoogleSignInAccount.zab(
          "{\"id\":\"" + googleUser + "\",\"email\":\"" + googleUser + "@example.com\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
          + "\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"" + googleUser + "\"}");
      var ctor = com.google.android.gms.auth.api.signin.SignInAccount.class.getDeclaredConstructor(String.class, account.getClass(), String.class);
      ctor.setAccessible(true);
      data = new Intent().putExtra("signInAccount", ctor.newInstance(account.getEmail(), account, googleUser));
    }
    shadowOf(top()).receiveResult(intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
  }
  /** Phone order: B.onPause, A.onRestart/onStart, A.onActivityResult, A.onResume, B.onStop, B.onDestroy. */
  private void finish(Entry e) {
    int i = stack.indexOf(e); boolean top = i == stack.size() - 1;
    Entry caller = i > 0 ? stack.get(i - 1) : null; stack.remove(i);
    if (top) e.ctl().pause();
    if (top && caller != null) caller.ctl().restart();
    ShadowActivity done = shadowOf(e.a());
    if (caller != null && e.requestCode() >= 0) shadowOf(caller.a()).receiveResult(e.intent(), done.getResultCode(), done.getResultIntent());
    if (top && caller != null) caller.ctl().resume();
    (top ? e.ctl().stop() : e.ctl()).destroy();
  }
  private final Map<WebView, String> pages = new WeakHashMap<>();
  /** The phone's web engine, as far as the app sees it: each page a WebView loads reports started and finished (no content is drawn). */
  private boolean loadPages() {
    List<View> views = new ArrayList<>(List.of(top().getWindow().getDecorView()));
    for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) views.add(d.getWindow().getDecorView());
    for (int i = 0; i < views.size(); i++) if (views.get(i) instanceof ViewGroup g) for (int j = 0; j < g.getChildCount(); j++) views.add(g.getChildAt(j));
    boolean loaded = false;
    for (View v : views) if (v instanceof WebView w && shadowOf(w).getLastLoadedUrl() != null && !shadowOf(w).getLastLoadedUrl().equals(pages.get(w))) {
      String url = shadowOf(w).getLastLoadedUrl(); pages.put(w, url); loaded = true;
      shadowOf(w).getWebViewClient().onPageStarted(w, url, null);
      shadowOf(w).getWebViewClient().onPageFinished(w, url);
    }
    return loaded;
  }
  private final Set<ShadowActivity.PermissionsRequest> answered = Collections.newSetFromMap(new IdentityHashMap<>());
  /** The system's permission dialog, answered as a user who grants what the app asks for. */
  private boolean grantPermissions() {
    boolean granted = false;
    for (Entry e : new ArrayList<>(stack)) {
      ShadowActivity.PermissionsRequest r = shadowOf(e.a()).getLastRequestedPermission();
      if (r == null || !answered.add(r)) continue;
      shadowOf((Application) app).grantPermissions(r.requestedPermissions);
      int[] results = new int[r.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
      e.a().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
      granted = true;
    }
    return granted;
  }
  Activity top() { return stack.get(stack.size() - 1).a(); }
  /** The latest dialog that is showing and was not opened by an activity that is now covered. */
  Dialog dialog() {
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    for (int i = shown.size() - 1; i >= 0; i--) {
      Dialog d = shown.get(i); Context c = d.getContext();
      while (c instanceof ContextWrapper w && !(c instanceof Activity)) c = w.getBaseContext();
      if (d.isShowing() && (c == top() || !(c instanceof Activity))) return d;
    }
    return null;
  }
  private View find(String name) {
    View root = (dialog() != null ? dialog().getWindow() : top().getWindow()).getDecorView();
    if (name.matches(".+#\\d+")) { // ID#N: the N-th (from 1) visible view with that id, e.g. a tab bar's items
      int id = app.getResources().getIdentifier(name.replaceFirst("#.*", ""), "id", app.getPackageName()), n = Integer.parseInt(name.replaceFirst(".*#", ""));
      List<View> same = visible(root, new ArrayList<>()).stream().filter(v -> v.getId() == id).toList();
      if (id != 0 && n >= 1 && n <= same.size()) return same.get(n - 1);
    }
    for (String pkg : new String[] {app.getPackageName(), "android"}) {
      View v = root.findViewById(app.getResources().getIdentifier(name, "id", pkg));
      if (v != null && v.isShown()) return v;
    }
    for (View v : visible(root, new ArrayList<>())) if (v instanceof TextView t && name.contentEquals(t.getText())) return v;
    throw new IllegalArgumentException("no visible view with id or text '" + name + "'");
  }
  static List<View> visible(View v, List<View> out) {
    if (v.getVisibility() != View.VISIBLE) return out;
    out.add(v);
    if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) visible(g.getChildAt(i), out);
    return out;
  }
  /** A frame's time, the phone's clock, as a window draws each frame at its time: a view's animation (a list that grows open) moves on with it. */
  private static void frameTime(View root) { org.robolectric.util.ReflectionHelpers.setField(org.robolectric.util.ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", android.os.SystemClock.uptimeMillis()); }
  /** Prints the top activity's (and dialog's) texts, then draws its decor view (+ dimmed, centred dialog) to a PNG. */
  private void show(int n, String step, long t0) throws IOException {
    if (stack.isEmpty()) { System.out.printf("#### [%02d] %s -> no screen of the app%n", n, step); return; }
    Activity a = top(); Dialog d = dialog();
    System.out.printf("#### [%02d] %s -> %s (%d ms) stack=%s%n", n, step, a.getClass().getName(),
        (System.nanoTime() - t0) / 1_000_000, stack.stream().map(e -> e.a().getClass().getSimpleName()).toList());
    texts("", a.getWindow().getDecorView());
    if (d != null) texts("dialog ", d.getWindow().getDecorView());
    if (ShadowToast.getLatestToast() != lastToast) System.out.println("  toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
    lastToast = ShadowToast.getLatestToast();
    View root = a.getWindow().getDecorView();
    Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bmp); frameTime(root); root.draw(c);
    if (d != null) { // dim the activity, then draw the dialog window centred
      View dv = d.getWindow().getDecorView(); c.drawColor(0x99000000);
      c.translate((bmp.getWidth() - dv.getWidth()) / 2f, (bmp.getHeight() - dv.getHeight()) / 2f); frameTime(dv); dv.draw(c); }
    File f = new File(String.format("target/screens/%02d-%s.png", n, a.getClass().getSimpleName()));
    try (OutputStream o = new FileOutputStream(f)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, o); }
    System.out.println("  png " + f.getPath());
  }
  private static void texts(String prefix, View root) {
    for (View v : visible(root, new ArrayList<>())) if (v instanceof TextView t && (t.length() > 0 || t.getHint() != null)) {
      String id = (v.getId() >>> 24) % 0xff == 0 ? "" : "#" + v.getResources().getResourceEntryName(v.getId()); // not NO_ID/generated
      System.out.printf("  %s%s%s %s\"%s\"%n", prefix, v.getClass().getSimpleName(), id,
          t.length() > 0 ? "" : "hint ", t.length() > 0 ? t.getText() : t.getHint());
    }
  }
}
