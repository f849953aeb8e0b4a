package server.website;

/**
 * Stand-in website: the SMS code check of a register or phone binding (AuthenticateCode.ashx): code 0
 * when the code is one CheckPhone sent (WebsiteState.phoneCodes).
 */
final class RegisterEndpoints {

    private RegisterEndpoints() {
    }

    static void register(WebsiteServer server) {
        server.handle("/MobileApp/AuthenticateCode.ashx", call -> {
            WebsiteState state = call.state();
            String code = call.param("Code");
            boolean valid;
            synchronized (state) {
                valid = !code.isEmpty() && state.phoneCodes.containsValue(code);
            }
            call.reply(valid ? WebCall.result(0, "") : WebCall.result(1, "The SMS code is wrong"));
        });
    }
}
