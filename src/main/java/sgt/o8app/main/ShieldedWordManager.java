/*
 * Keeps a class-wide list of blocked words and rewrites chat messages that contain them. init or
 * setShieldedWords sets the list and getShieldedWords reads it, all under the class lock.
 * filterMessage replaces each blocked word, ignoring case, with a localized mask and turns a
 * message left with no text into a system warning.
 */
package sgt.o8app.main;

import com.more.laozi.MyApp;
import com.sgt.apk.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import app.util.ClickGuard;
import app.util.Logger;
import sgt.o8app.message.ChatMessage;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

/**
 * Manager for shielded word
 */
public class ShieldedWordManager {
    // ====== member ======
    static private ShieldedWordManager instance;
    /**
     * Static, so filterMessage works without an instance. init and setShieldedWords replace the
     * whole list rather than editing it.
     */
    static private ArrayList<String> shieldedWords = new ArrayList<>();

    // ====== constructor ======
    private ShieldedWordManager(ArrayList<String> lst) {
        synchronized (ShieldedWordManager.class) {
            shieldedWords = lst;
        }
    }

    // ====== filter ======
    public static ChatMessage filterMessage(ChatMessage msg) {
        // Returns the same message with its body rewritten, a new system message, or msg untouched
        // when nothing matched or any exception occurred.
        try {

            String strReturn;
            List<String> wordsList = getShieldedWords();
            // The body is normalized first, but the normalized text is kept only when some word
            // was replaced.
            strReturn = ClickGuard.normalize(msg.getBody());

            String strReplace = MyApp.getInstance().getString(R.string.chatRoom_shielded);
            boolean bUpdate = false;

            for (int j = 0; j < wordsList.size(); j++) {
                // The length test and the lowercase contains test skip the regex for words that
                // are absent.
                if (!strReplace.contains(wordsList.get(j)) && strReturn.length() >= wordsList.get(j).length()
                        && strReturn.toLowerCase().contains(wordsList.get(j).toLowerCase())) {
                    // Each word is matched as literal text, so any metacharacters in it are
                    // matched as ordinary characters. A word the replacement holds (an empty
                    // one, or "*") is left alone, as replacing it would never end.
                    strReturn = strReturn.replaceAll("(?iu)" + Pattern.quote(wordsList.get(j)), strReplace);
                    bUpdate = true;
                    j = 0;
                }
            }

            if (bUpdate) {
                // A body reduced to nothing, or to text isEmptyText rejects, is replaced by a
                // system warning carrying the member's nickname.
                if (strReturn.length() == 0 || ClickGuard.isEmptyText(strReturn)) {
                    msg = new ChatMessage("", ModelHelper.getString(GlobalModel.MemberFields.NICKNAME), MyApp.getInstance().getString(R.string.chatRoom_shielded_word_warn), ChatMessage.ChatType.SYSTEM, ChatMessage.ChatStyle.TEXT);
                } else {
                    msg.setBody(strReturn);
                }
            }

            return msg;
        } catch (Exception e) {
            e.printStackTrace();
            return msg;
        }
    }

    // ====== init ======
    static public void init(ArrayList<String> list) {
        if (instance == null)
            instance = new ShieldedWordManager(list);
        else
            Logger.warn("ShieldedWordManager has already been created.");
    }

    // ====== setter & getter ======
    static public void setShieldedWords(String words) {
        synchronized (ShieldedWordManager.class) {
            // Splits on commas without trimming, so "foo, bar" gives "foo" and " bar" with its
            // leading space.
            shieldedWords = new ArrayList<String>(Arrays.asList(words.split(",")));
        }
    }

    static public List<String> getShieldedWords() {
        synchronized (ShieldedWordManager.class) {
            // The view wraps the current list. A later setShieldedWords swaps in a new list that
            // the view doesn't see, while reset clears the list in place, which the view does see.
            return Collections.unmodifiableList(shieldedWords);
        }
    }

    // ====== reset ======
    static public void reset() {
        synchronized (ShieldedWordManager.class) {
            // Empties the list in place, so a list passed to init is cleared as well.
            shieldedWords.clear();
            instance = null;
        }
    }

}
