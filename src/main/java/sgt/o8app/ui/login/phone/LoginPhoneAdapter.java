/*
 * Shows a list of LoginListParcelable entries as rows with an account text, a second text and a
 * login button. Each button click goes to the one listener given through setListener. Rows are
 * inflated from a layout and scaled once, by the factor passed to the constructor.
 */
package sgt.o8app.ui.login.phone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sgt.apk.R;

import java.util.List;

import sgt.o8app.ui.common.ViewScaler;

public class LoginPhoneAdapter extends RecyclerView.Adapter<LoginPhoneAdapter.LoginItemViewHolder> {
    /**
     * Has no default value, so setListener must be called before any login button is tapped;
     * dispatchItemClick calls it without a check.
     */
    private LoginPhoneAdapter.OnLoginItemClickListener listener;
    private List<LoginListParcelable> items;
    private Context context;
    private double scale;

    public LoginPhoneAdapter(Context context, List<LoginListParcelable> items, double scale) {
        this.context = context;
        this.items = items;
        this.scale = scale;
    }


    class LoginItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * Field initializers run after super(itemView) returns, so itemView is already set when
         * these lookups run.
         */
        private TextView accountText = itemView.findViewById(R.id.account_text);
        private TextView levelText = itemView.findViewById(R.id.level_text);
        private Button loginButton = itemView.findViewById(R.id.login_btn);

        LoginItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }


    @Override
    public void onBindViewHolder(@NonNull LoginItemViewHolder holder, final int position) {
        LoginListParcelable item = items.get(position);

        // The lambda captures the position and item from this bind, so a click reports the row as
        // it was last bound.
        holder.loginButton.setOnClickListener(v -> dispatchItemClick(position, item, holder, v));
        holder.accountText.setText(item.userName);
        holder.levelText.setText(item.avatarUrl);
    }

    @NonNull
    @Override
    public LoginItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated without a parent; RecyclerView attaches it to the list itself.
        View holderView = LayoutInflater.from(context).inflate(R.layout.login_phone_lobby_item, null);
        LoginItemViewHolder holder = new LoginItemViewHolder(holderView);
        // Scaling runs only when a holder is created, not on each bind, so a recycled row is never
        // scaled twice.
        ViewScaler.scaleViewHierarchy(holderView, scale);
        return holder;
    }


    private void dispatchItemClick(int position, LoginListParcelable item, LoginItemViewHolder holder, View view) {
        listener.onItemClick(position, item, holder);
    }

    public void setListener(OnLoginItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnLoginItemClickListener {
        void onItemClick(int position, LoginListParcelable item, LoginPhoneAdapter.LoginItemViewHolder holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

}
