package server.website;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import server.website.WebsiteState.Member;

/**
 * Stand-in website: settings. The member's push setting, the site settings (WebsiteState.settings)
 * the app reads, page buttons, the country codes, customer-service messages and device logs.
 */
final class SettingEndpoints {

    static final String[][] COUNTRIES = {{"886", "Taiwan"}, {"852", "Hong Kong"}, {"60", "Malaysia"}, {"1", "USA"}};

    private SettingEndpoints() {
    }

    static void register(WebsiteServer server) {
        server.handle("/MobileApp/SetAppPushSetting.ashx", call -> {
            Member member = call.member();
            member.pushEnabled = call.intParam("Enable", member.pushEnabled ? 1 : 0) == 1;
            call.reply(WebCall.obj("Result", 1, "Enable", member.pushEnabled ? 1 : 0));
        });
        server.handle("/WebAPI/GetSysConfigSetting.ashx", call -> call.reply(settings(call.state())));
        server.handle("/WebAPI/GetOperationMobileSetting.ashx", call -> call.reply(settings(call.state())));
        server.handle("/MainSetting.ashx", call -> call.reply(settings(call.state())));
        server.handle("/FloatingButton.ashx", call -> {
            String key = call.param("PageKey");
            String value = call.state().settings.get("Button." + key);
            call.reply(WebCall.obj("Result", 1, "PageKey", key, "PageValue", call.param("PageValue"),
                    "Show", value == null ? 0 : 1, "Url", value == null ? "" : value));
        });
        server.handle("/DataInfo/SetDeviceVersionLog.ashx", call -> {
            call.state().inbox.add(call.form());
            call.reply(WebCall.result(1, ""));
        });
        server.handle("/MobileApp/SendCSContact.ashx", call -> {
            if (call.param("Content").trim().isEmpty()) {
                call.reply(WebCall.result(0, "Please write your message"));
                return;
            }
            call.state().inbox.add(call.form());
            call.reply(WebCall.obj("Result", 1, "ResultMessage", "", "TicketID", call.state().inbox.size()));
        });
        server.handle("/MobileApp/GetCountryCodeList.ashx", call -> {
            JSONArray list = new JSONArray();
            for (String[] country : COUNTRIES) {
                list.put(WebCall.obj("Code", country[0], "Name", country[1]));
            }
            call.reply(list);
        });
    }

    static JSONObject settings(WebsiteState state) {
        JSONObject json = WebCall.obj("Result", 1);
        synchronized (state) {
            for (Map.Entry<String, String> setting : state.settings.entrySet()) {
                WebCall.put(json, setting.getKey(), setting.getValue());
            }
        }
        return json;
    }
}
