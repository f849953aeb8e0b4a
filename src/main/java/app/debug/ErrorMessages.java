/*
 * Maps numeric result codes to Chinese user-facing messages through one lazily created shared
 * instance, and writes kick-out and clear-code reports that include the current member id.
 */
package app.debug;

import app.util.Logger;

import java.util.HashMap;

import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

public class ErrorMessages
{
    private static ErrorMessages instance;
    private HashMap<Integer, String> messages = null;

    public ErrorMessages()
    {
        initMessages();
    }

    private static  ErrorMessages getInstance()
    {
        if (instance == null)
        {
            instance = new ErrorMessages();
        }
        return instance;
    }

    /**
     * Codes are not contiguous; 4, 5 and 20, among others, have no entry. Insertion order does not
     * matter to the HashMap. Texts containing "n" are returned literally, since nothing
     * substitutes a count.
     */
    private void initMessages()
    {
        if (messages == null)
        {
            messages = new HashMap<>();
            messages.put(0  ,"失敗");
            messages.put(1  ,"成功");
            messages.put(2  ,"帳號不存在");
            messages.put(3  ,"密碼輸入錯誤已超過六次！若有任何疑問，請洽客服");
            messages.put(6  ,"暱稱格式錯誤");
            messages.put(7  ,"不在遊戲中的後踢前");
            messages.put(8  ,"帳號鎖定中");
            messages.put(9  ,"密碼錯誤 n 次!");
            messages.put(10 ,"手機驗證未通過");
            messages.put(11 ,"帳號停用中");
            messages.put(12 ,"伺服器維護中");
            messages.put(13 ,"帳號停用 n 天!");
            messages.put(14 ,"通訊鎖未解鎖");
            messages.put(15 ,"請重新認證! (贈點)");
            messages.put(16 ,"請重新認證! (不贈點)");
            messages.put(17 ,"伺服器滿載中，請稍後再登入或註冊。");
            messages.put(18 ,"特殊升級VIP流程中");
            messages.put(19 ,"遊戲中的後踢前");
            messages.put(25 ,"沒有填寫分享碼");
            messages.put(34 ,"分享碼不存在");
            messages.put(21 ,"請至 www.portal.example 的\"立即玩\" 開通您的帳號！");
            messages.put(22 ,"此會員卡已開通，請使用新帳號密碼登入。");
            messages.put(23 ,"因您太久未登入遊戲，帳號已暫時鎖定，欲開啟帳號請洽客服為您開通");
        }
    }

    /**
     * Unknown codes fall back to a generated text; for example, code 4 returns "未知錯誤代碼 : 4".
     */
    private String getMessage( int code )
    {
        return messages.get(code) != null ? messages.get(code) : "未知錯誤代碼 : " + code;
    }

    public static String getErrorMessage(int code)
    {
        return ErrorMessages.getInstance().getMessage( code );
    }

    /**
     * Logs a kick-out event with the current member id.
     */
    public static void logKickOut(String errorCode, String errorMsg)
    {
        // The member id is read from the global model at call time, so the report shows whoever is
        // logged in then.
        Logger.report("KickOut", "ErrorCode: " + errorCode + ", MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + ", Error: " + errorMsg);
    }

    public static void logClearCode(String className, String log)
    {
        // Uses the same layout as logKickOut, so className appears after the "ErrorCode:" label.
        Logger.report("ClearCode",  "ErrorCode: " + className + ", MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + ", Error: " + log);
    }
}
