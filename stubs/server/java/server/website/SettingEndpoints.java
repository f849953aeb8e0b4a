package server.website;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import server.website.WebsiteState.Member;

/**
 * Stand-in website: settings. The member's push setting, the site settings (WebsiteState.settings)
 * the app reads, activities, the operation pages (campaigns, the top-up offer) and page buttons made from them,
 * country codes and address zones, customer-service messages and device logs.
 */
final class SettingEndpoints {

    static final String[][] COUNTRIES = {{"Taiwan", "TW", "886"}, {"Hong Kong", "HK", "852"}, {"Malaysia", "MY", "60"}};
    /** Address zones: id, name, zone code, area code, and the group (city) they are in: id, name. */
    static final String[][] ZONES = {{"1", "Zhongzheng", "100", "02", "1", "Taipei"}, {"2", "Daan", "106", "02", "1", "Taipei"},
            {"3", "Xitun", "407", "04", "2", "Taichung"}, {"4", "Lingya", "802", "07", "3", "Kaohsiung"}};

    private SettingEndpoints() {
    }

    static byte[] operationPage(WebsiteState state, String more) {
        StringBuilder page = new StringBuilder("<html><body>");
        synchronized (state) {
            for (Map.Entry<String, String> setting : state.settings.entrySet()) {
                if (setting.getKey().startsWith("Activity.")) {
                    page.append("<a onclick=\"MobileApp.webToSys_OpenWebView('").append(setting.getKey().substring(9))
                            .append("', '").append(setting.getValue()).append("')\">").append(setting.getKey().substring(9)).append("</a>");
                }
            }
        }
        return page.append(more).append("</body></html>").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    static void register(WebsiteServer server) {
        server.handle("/MobileApp/SetAppPushSetting.ashx", call -> {
            Member member = call.member();
            member.pushEnabled = Boolean.parseBoolean(call.param("Enabled"));
            call.reply(WebCall.result(1, member.pushEnabled ? "Push on" : "Push off"));
        });
        server.handle("/WebAPI/GetSysConfigSetting.ashx", call -> call.reply(settings(call.state())));
        server.handle("/WebAPI/GetOperationMobileSetting.ashx", call -> call.reply(settings(call.state())));
        server.handle("/MainSetting.ashx", call -> {
            JSONArray activities = new JSONArray();
            synchronized (call.state()) {
                for (Map.Entry<String, String> setting : call.state().settings.entrySet()) {
                    if (setting.getKey().startsWith("Activity.")) {
                        activities.put(WebCall.obj("ID", activities.length() + 1, "Title", setting.getKey().substring(9),
                                "ImageUrl", "", "LinkUrl", setting.getValue()));
                    }
                }
            }
            String pages = call.baseUrl() + "/MainFrame";
            call.reply(WebCall.put(WebCall.result(1, ""), "Activities", activities, "MainUrl", pages,
                    "HotUrl", pages + "/Event/Hot.aspx?platform=android&productname=apk",
                    "BagUrl", pages + "/Bag/Bag.aspx?platform=android&productname=apk",
                    "ChargeUrl", pages + "/Bank/Charge.aspx?platform=android&productname=apk"));
        });
        // the operation pages MainSetting names: the site's activities, each opening its link in the app
        // (MobileApp.webToSys_OpenWebView); the bag's page also leads to the bag's tabs (webToSys_ChangePage)
        server.handle("/MainFrame/Event/Hot.aspx", call -> call.reply("text/html; charset=utf-8", operationPage(call.state(), "")));
        server.handle("/MainFrame/Bag/Bag.aspx", call -> call.reply("text/html; charset=utf-8", operationPage(call.state(),
                "<a onclick=\"MobileApp.webToSys_ChangePage('1')\">Treasure boxes</a>"
                + "<a onclick=\"MobileApp.webToSys_ChangePage('2')\">Virtual treasures</a>"
                + "<a onclick=\"MobileApp.webToSys_ChangePage('3')\">Gifts</a>")));
        // the top-up offer (the stored-offer popup, OpPageManager.buildChargeUrl): it leads to the bank's top-up tab
        server.handle("/MainFrame/Bank/Charge.aspx", call -> call.reply("text/html; charset=utf-8", operationPage(call.state(),
                "<a onclick=\"MobileApp.webToSys_ChangePage('6')\">Top up</a>")));
        server.handle("/FloatingButton.ashx", call -> {
            String link = call.state().settings.get("Button." + call.param("PageKey"));
            JSONArray buttons = new JSONArray();
            if (link != null) {
                buttons.put(WebCall.obj("ID", 1, "ImageUrl", "", "LinkUrl", link, "Type", 1));
            }
            call.reply(WebCall.put(WebCall.result(1, ""), "Status", link == null ? 0 : 1, "Buttons", buttons));
        });
        server.handle("/DataInfo/SetDeviceVersionLog.ashx", call -> {
            call.state().inbox.add(call.form());
            call.reply(WebCall.result(1, ""));
        });
        server.handle("/DataInfo/SetDeviceParams.ashx", call -> {
            call.state().inbox.add(call.form());
            call.reply(WebCall.result(call.param("Model").isEmpty() ? 0 : 1, ""));
        });
        server.handle("/MobileApp/SendCSContact.ashx", call -> {
            if (call.param("Content").trim().isEmpty()) {
                call.reply(WebCall.result(0, "Please write your message"));
                return;
            }
            call.state().inbox.add(call.form());
            call.reply(WebCall.result(1, "Message " + call.state().inbox.size() + " received"));
        });
        server.handle("/MobileApp/GetCountryCodeList.ashx", call -> {
            JSONArray list = new JSONArray();
            for (String[] country : COUNTRIES) {
                list.put(WebCall.obj("Name", country[0], "Code", country[1], "PhoneCode", country[2]));
            }
            call.reply(list);
        });
        // Marquee templates, keyed by type, game id (4 digits) and level (2 digits): a win (type 2) in each game.
        server.handle("/Html/UploadFiles/MiscData/MarqueeTemplate.json", call -> {
            JSONObject templates = new JSONObject();
            for (WebsiteState.Game game : call.state().games) {
                for (int level = 0; level <= 3; level++) {
                    WebCall.put(templates, String.format("2%04d%02d", game.id, level), "%s won %s in " + game.name);
                }
            }
            call.reply(templates);
        });
        server.handle("/MobileApp/GetZoneList.ashx", call -> {
            JSONArray list = new JSONArray();
            for (String[] zone : ZONES) {
                list.put(WebCall.obj("ZoneID", zone[0], "ZoneName", zone[1], "ZoneCode", zone[2], "AreaCode", zone[3],
                        "GroupID", Integer.parseInt(zone[4]), "GroupName", zone[5]));
            }
            call.reply(list);
        });
    }

    /** The site settings as one JSON text in "Settings". */
    static JSONObject settings(WebsiteState state) {
        JSONObject values = new JSONObject();
        synchronized (state) {
            for (Map.Entry<String, String> setting : state.settings.entrySet()) {
                WebCall.put(values, setting.getKey(), setting.getValue());
            }
        }
        return WebCall.put(WebCall.result(1, ""), "Settings", values.toString());
    }
}
