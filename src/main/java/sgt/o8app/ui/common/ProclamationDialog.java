/*
 * Shows announcements in a full-screen dialog: a title, then a RecyclerView of entries, each with
 * a title, date, message and banner image. Tapping an entry whose link contains "http" opens
 * WebViewActivity with that link. The check row and the close button report to a
 * ProclamationListener, and close also dismisses the dialog. The back key is routed through the
 * close button, and the constructor's layout is inflated and scaled by the overridden
 * setContentView. Callers construct the dialog, call setListener, then call showContent.
 */
package sgt.o8app.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sgt.apk.R;

import app.util.ClickGuard;
import app.util.ScreenScale;

import sgt.o8app.main.ImageLoader;

import model.ProclamationData;

import java.util.List;

public class ProclamationDialog extends Dialog implements DialogInterface.OnCancelListener {
    private final Context context;
    private final View decorView;
    private LinearLayout checkLayout;
    private ImageView checkImage;
    private CustomButton closeButton;

    private TextView titleView = null;
    private RecyclerView listView = null;
    private ProclamationAdapter adapter = null;
    private ProclamationListener listener = null;

    /**
     * ClickGuard.isFastClick drops a tap that follows another too quickly, so one double tap
     * cannot fire the listener twice; the listener must be set before either view can be clicked.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (ClickGuard.isFastClick())
                return;

            int id = view.getId();

            // The check row only informs the listener; the tick image changes only when setChecked
            // is called.
            if (id == R.id.new_proclamation_ll_check) {
                listener.onCheckClicked();

            } else if (id == R.id.new_proclamation_btn_close) {
                listener.onCloseClicked();
                dismiss();
            }
        }
    };

    public ProclamationDialog(Context context) {
        super(context);
        this.context = context;

        // The title feature must be requested before content is set, so this call has to precede
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog_new_proclamation);
        // A transparent decor view lets the layout's own background show through instead of the
        // default dialog frame.
        decorView = getWindow().getDecorView();
        decorView.setBackgroundResource(android.R.color.transparent);
        // The window's attribute object is edited so that the dialog fills the screen in both
        // directions.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        initViews();
    }

    private void initViews() {
        checkLayout = findViewById(R.id.new_proclamation_ll_check);
        checkImage = findViewById(R.id.new_proclamation_iv_check);
        closeButton = findViewById(R.id.new_proclamation_btn_close);
        checkLayout.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);
        titleView = findViewById(R.id.new_proclamation_tv_title);
        listView = findViewById(R.id.new_proclamation_lv_list);
    }

    /**
     * Chooses between two drawables: one for checked and the other for unchecked.
     */
    public void setChecked(boolean isCheck) {
        if (isCheck)
            checkImage.setImageResource(R.drawable.system_btn_select_0004);
        else
            checkImage.setImageResource(R.drawable.system_btn_select_0003);
    }

    /**
     * Each call builds a fresh layout manager and adapter and adds another divider decoration to
     * the list.
     */
    public void showContent(String title, List<ProclamationData.Item> items) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        titleView.setText(title);
        adapter = new ProclamationAdapter(items);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(adapter);

        // The divider follows the layout manager's orientation, which is vertical by default, so
        // it is drawn between stacked entries.
        DividerItemDecoration decoration = new DividerItemDecoration(listView.getContext(), layoutManager.getOrientation());
        decoration.setDrawable(getContext().getResources().getDrawable(R.drawable.system_window_line));
        listView.addItemDecoration(decoration);
    }

    @Override
    public void onBackPressed() {
        // performClick sends the back key down the same path as a tap on close: ClickGuard, then
        // the listener, then dismiss. With no listener set, the back key does nothing.
        if (listener != null) {
            closeButton.performClick();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel notifies the same close callback as the button, but only when a listener is
        // set.
        if (listener != null) {
            listener.onCloseClicked();
        }
    }

    public class ProclamationAdapter extends RecyclerView.Adapter<ProclamationAdapter.ProclamationViewHolder> implements View.OnClickListener {
        private List<ProclamationData.Item> items;

        private ProclamationAdapter(List<ProclamationData.Item> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Left empty: the listener attached in onCreateViewHolder is replaced by the per-position
         * listener set in onBindViewHolder.
         */
        @Override
        public void onClick(View view) {

        }

        @Override
        public ProclamationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.newproclamation_dialog_list_item, parent,false);
            ProclamationViewHolder viewHolder = new ProclamationViewHolder(itemView);
            itemView.setOnClickListener(this);
            // The scale comes from ScreenScale and is applied once, when the row is created.
            ViewScaler.scaleViewHierarchy(itemView, ScreenScale.getScale());
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ProclamationViewHolder holder, int position) {

            holder.titleView.setText(items.get(position).title);
            holder.dateView.setText(items.get(position).date);
            holder.messageView.setText(items.get(position).message);

            // The banner image is loaded at the size given by two dimension resources, truncated
            // to whole pixels.
            int width = (int) context.getResources().getDimension(R.dimen.proclamation_image_width);
            int height = (int) context.getResources().getDimension(R.dimen.proclamation_image_height);
            ImageLoader.loadImage(items.get(position).imageUrl,holder.imageView,width,height,0,2,0,R.drawable.new_announcement_banner);

            holder.itemView.setTag(position);
            // The handler captures the position given at bind time. A link is opened only when it
            // is non-null, non-empty and contains "http" somewhere, so a link written without a
            // scheme is ignored.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(items.get(position).linkUrl != null
                            && items.get(position).linkUrl.length() > 0 && items.get(position).linkUrl.contains("http")){
                        // WebViewActivity receives a "title" extra taken from a string resource
                        // and a "url" extra holding the entry's link.
                        Intent webView = new Intent(context, WebViewActivity.class);
                        webView.putExtra("title",ProclamationDialog.this.context.getString(R.string.proclamation_title));
                        webView.putExtra("url",items.get(position).linkUrl);
                        ProclamationDialog.this.context.startActivity(webView);
                    }
                }
            });
        }

        public class ProclamationViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private TextView dateView;
            private TextView messageView;
            private ImageView imageView;

            private ProclamationViewHolder(View itemView) {
                super(itemView);

                titleView = itemView.findViewById(R.id.proclamation_list_tv_title);
                dateView = itemView.findViewById(R.id.proclamation_list_tv_date);
                messageView = itemView.findViewById(R.id.proclamation_list_tv_message);
                imageView = itemView.findViewById(R.id.proclamation_list_iv_image);
            }
        }
    }

    /**
     * The constructor's setContentView call lands here, so the context field has to be assigned
     * before it, as the constructor does. The whole inflated hierarchy is scaled before being
     * handed to setContentView(View).
     */
    @Override
    public void setContentView(int layoutResID) {

        View view = View.inflate(context, layoutResID, null);
        ViewScaler.scaleViewHierarchy(view, ScreenScale.getScale());
        setContentView(view);
    }

    public void setListener(ProclamationListener listener) {
        this.listener = listener;
    }

    public interface ProclamationListener {

        void onCloseClicked();

        void onCheckClicked();
    }
}
