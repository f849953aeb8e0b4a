/*
 * Builds a titleless dialog in code and sends what the user does in it to two optional listeners.
 * Send empties the field and passes the text to ChatListener, either as a command or as a message
 * marked with the check box's state. Close goes through dismiss, and the dismiss listener relays
 * that to MenuCloseListener. show and hide act only when the dialog is not already in that state,
 * so calling either twice does nothing extra.
 */
package sgt.o8app.ui.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The game's back menu, opened by the game's messages 1007 (chat) and 1013 (back key): a chat line
 * with a "to all" box and a send button, and a close button. Text starting with "/" is sent as a
 * command. Closing it by any way tells the menu close listener.
 */
public class BackController {

    public interface ChatListener {
        void onSend(String content, boolean sendAll);

        void onCommand(String tag);
    }

    public interface MenuCloseListener {
        void onClose();
    }

    private final Dialog dialog;
    private final EditText input;
    private final CheckBox sendAll;
    private ChatListener chatListener;
    private MenuCloseListener menuCloseListener;

    public BackController(Activity activity) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        input = new EditText(activity);
        sendAll = new CheckBox(activity);
        sendAll.setText("All");
        Button send = new Button(activity);
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        layout.addView(input);
        layout.addView(sendAll);
        layout.addView(send);
        layout.addView(close);
        dialog.setContentView(layout);
        // Dismissal is the single exit point: the Close button, hide(), and a cancel by back key
        // or outside touch all end in dismiss. So MenuCloseListener hears each close once.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (menuCloseListener != null) {
                    menuCloseListener.onClose();
                }
            }
        });
    }

    public void setChatListener(ChatListener listener) {
        chatListener = listener;
    }

    public void setMenuCloseListener(MenuCloseListener listener) {
        menuCloseListener = listener;
    }

    /** Opens the menu for the game message that asked for it. */
    public void show(int messageId) {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void hide() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    private void send() {
        String text = input.getText().toString();
        // The field is emptied before the listener check, so text sent while no ChatListener is
        // set is lost.
        input.setText("");
        if (chatListener == null) {
            return;
        }
        if (text.startsWith("/")) {
            // Only the leading slash is removed and the rest is trimmed. For example, "/ help "
            // becomes "help", and "/" alone gives an empty tag.
            chatListener.onCommand(text.substring(1).trim());
        } else {
            // Empty text is still passed on, with the current state of the "All" box.
            chatListener.onSend(text, sendAll.isChecked());
        }
    }
}
