/*
 * Pop-up menu for one chat message. The constructor sizes the window to 90% of the screen width,
 * shows the sender's nickname and fills a RecyclerView with a copy option. Messages not sent by
 * the current user also get a report option. The view holder handles row taps by position, so the
 * order of the list must match its switch. Copy puts the message body on the clipboard. Report
 * opens a NewCommonDialog whose agree button writes a debug log with both member ids and the body.
 * DialogFactory captures the arguments so the dialog can be built later from a Context.
 */
package sgt.o8app.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.Logger;

import com.sgt.apk.R;

import java.util.ArrayList;

import sgt.o8app.message.ChatMessage;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.model.UserInfo;

public class ChatMessageInfoDialog extends Dialog {

	/**
	 * Menu labels in display order. Index 0 is always copy; index 1 is report and exists only when
	 * isSelf is false.
	 */
	private ArrayList<String> items = new ArrayList<>();
	private RecyclerView recyclerView;
	private TextView nicknameView;

	private ChatMessage message;
	private UserInfo user;
	private boolean isSelf;

	public ChatMessageInfoDialog(Context context, ChatMessage message, UserInfo user, boolean self) {
		super(context, R.style.ActivityDialogStyle);

		this.message = message;
		this.user = user;
		isSelf = self;

		setContentView(R.layout.dialog_chat_messag_info);

		WindowManager m = getWindow().getWindowManager();
		WindowManager.LayoutParams p = getWindow().getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		m.getDefaultDisplay().getMetrics(dm);
		// Width is 90% of the display width in pixels, for example 1080 px becomes 972. Height
		// wraps the content.
		p.width = (int) (dm.widthPixels * 0.9);
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(p);

		recyclerView = findViewById(R.id.rv);
		nicknameView = findViewById(R.id.tv_nickname);
		recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

		nicknameView.setText(user.nickname);

		items.add(context.getString(R.string.chatRoom_message_copy));
		if (!isSelf)
			items.add(context.getString(R.string.chatRoom_message_report));

		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setAdapter(new ItemAdapter(items));

		setCanceledOnTouchOutside(true);
	}

	private void copyToClipboard(String copyValue) {
		ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = ClipData.newPlainText("message", copyValue);
		clipboardManager.setPrimaryClip(clipData);
	}

	/**
	 * A non-static inner class, so its holders can reach the dialog's message, user, clipboard
	 * helper and dismiss.
	 */
	private class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {

		private ArrayList<String> items;

		public ItemAdapter(ArrayList<String> items) {
			this.items = items;
		}

		@Override
		@NonNull
		public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

			View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_dialog_item, parent, false);
			ItemViewHolder viewHolder = new ItemViewHolder(layoutView);
			// The holder itself is the row's click listener, so each row tap goes to
			// ItemViewHolder.onClick.
			layoutView.setOnClickListener(viewHolder);
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(@NonNull ItemAdapter.ItemViewHolder holder, int position) {
			holder.textView.setText(items.get(position));
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

			TextView textView;

			public ItemViewHolder(@NonNull View itemView) {
				super(itemView);

				textView = itemView.findViewById(R.id.tv_item);
			}

			@Override
			public void onClick(View v) {

				// The layout position maps back to the items list: 0 is copy and 1 is report. Any
				// other position does nothing.
				int position = getLayoutPosition();

				switch (position) {
					case 0://copy
						copyToClipboard(message.getBody());
						Toast.makeText(getContext(), getContext().getString(R.string.chatRoom_message_copy_success), Toast.LENGTH_SHORT).show();
						dismiss();
						break;
					case 1://report
						// This dialog closes before the confirmation opens. Here getContext
						// resolves to the enclosing dialog's context.
						dismiss();
						new NewCommonDialog.Builder(getContext().getString(R.string.memberInfoDialog_report_msg), R.drawable.common_dialog_text_agree, R.drawable.common_dialog_text_cancel_2)
								.build(getContext(), (dialog, witchBtn) -> {
									switch (witchBtn) {
										// LEFT is the agree icon, given first to the two-button
										// Builder. Every other button just closes the dialog.
										case LEFT:
											Logger.debug("ChatMessageReport", "MemberID:" + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " otherID: " + user.memberId + " msg: " + message.getBody());
											break;
										default:
											break;
									}
								}).show();
						break;
				}
			}
		}
	}

	public static class DialogFactory {

		private ChatMessage message;
		private UserInfo user;
		private boolean self;

		public DialogFactory(ChatMessage message, UserInfo user, boolean self) {
			this.message = message;
			this.user = user;
			this.self = self;
		}

		/**
		 * Each call builds a new dialog from the same captured message, user and flag.
		 */
		public ChatMessageInfoDialog create(Context context) {
			return new ChatMessageInfoDialog(context, message, user, self);
		}
	}
}
