package server.website;

import java.util.Map;

/**
 * Stand-in website: the SMS code check of a register or phone binding (AuthenticateCode.ashx): code 0
 * when the code is the one CheckPhone texted to the number this account (binding) or device (registering)
 * asked for; a binding account then holds the number, a registering device keeps it for its new account.
 */
final class RegisterEndpoints {

    private RegisterEndpoints() {
    }

    static void register(WebsiteServer server) {
        server.handle("/MobileApp/AuthenticateCode.ashx", call -> {
            WebsiteState state = call.state();
            String asker = call.param("DeviceId").isEmpty() ? call.param("Account") : call.param("DeviceId");
            String phone = null;
            synchronized (state) {
                for (Map.Entry<String, String> sent : state.phoneCodes.entrySet()) {
                    if (sent.getValue().equals(call.param("Code")) && asker.equals(state.phoneAskers.get(sent.getKey()))) {
                        phone = sent.getKey();
                    }
                }
                if (phone != null) {
                    state.phoneCodes.remove(phone);
                    WebsiteState.Member member = state.find(asker);
                    if (member != null) {
                        member.phone = phone;
                        state.phoneAskers.remove(phone);
                    }
                }
            }
            call.reply(phone != null ? WebCall.result(0, "") : WebCall.result(1, "The SMS code is wrong"));
        });
    }

    /** The number a device proved with its SMS code before registering ("" for none). */
    static synchronized String verifiedPhone(WebsiteState state, String device) {
        synchronized (state) {
            for (Map.Entry<String, String> asked : state.phoneAskers.entrySet()) {
                if (asked.getValue().equals(device) && !state.phoneCodes.containsKey(asked.getKey())) {
                    return asked.getKey();
                }
            }
        }
        return "";
    }
}
