/*
 * Shows a list of linked accounts as card rows followed by one footer row, and opens a web-page
 * dialog that describes an account's card type when its level text is tapped. The owner passes the
 * list in through setCards. getItemCount adds one row for the footer, and getItemViewType returns
 * typeCard for every position below the list size. onCreateViewHolder and onBindViewHolder both
 * branch on that type. At most one description dialog is held at a time; opening a new one
 * dismisses the old one, and dismissCardDesc is public so the owner can close it.
 */
package app.gamerecord;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sgt.apk.R;

import app.util.ScreenScale;

import api.CorrelateAccountResponse;

import java.util.ArrayList;
import java.util.List;

import sgt.o8app.ui.common.ActivityDialog;
import sgt.o8app.ui.common.ViewScaler;

public class CorrelateAccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType; onCreateViewHolder gives any type other than
     * typeCard the footer layout.
     */
    final private int typeCard = 1;
    final private int typeFooter = 2;
    final private int footerCount = 1;

    // Public Interface

    public CorrelateAccountAdapter() {
    }

    /**
     * Only swaps the list reference and does not notify, so the caller must call
     * notifyDataSetChanged afterwards, as the fragment does.
     */
    public void setCards(List<CorrelateAccountResponse.Account> cards) {
        this.cards = cards;
    }

    /**
     * The one description dialog currently open, or null when none is shown.
     */
    private ActivityDialog cardDescDialog = null;

    private void showCardDesc(Context context, String cardType) {
        // Closing any earlier dialog first means tapping a second level does not stack dialogs.
        dismissCardDesc();
        cardDescDialog = new ActivityDialog(context,
                ActivityDialog.Style.WEB_VIEW_WINDOWS,
                ScreenScale.getScale());
        // The close button keeps the default listener behaviour and also clears the field through
        // dismissCardDesc.
        cardDescDialog.setListener(new ActivityDialog.NoopActivityListener() {
            @Override
            public void onCloseClicked()

            {
                super.onCloseClicked();
                dismissCardDesc();
            }
        });
        // The account's cardType is appended as the value of the type query parameter.
        String url = "https://www.portal.example/MVC/NewWebsite/Member/MobileApp/CardDesc?type=" + cardType;
        cardDescDialog.showWebPage("我的卡別", url);
        cardDescDialog.show();
    }

    public void dismissCardDesc() {
        // Dismisses the dialog and clears the field; when no dialog is open it does nothing.
        Dialog dialog = cardDescDialog;
        if (dialog != null) {
            dialog.dismiss();
            cardDescDialog = null;
        }
    }
    /**
     * Starts empty, so only the footer row shows until setCards is called.
     */
    private List<CorrelateAccountResponse.Account> cards = new ArrayList<>();

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        if (type == typeCard) {
            // Get Layout
            View itemView = LayoutInflater.from(parent.getContext())
                                          .inflate(R.layout.member_correlate_account_item,
                                                   parent,
                                                   false);
            // Only card rows are scaled to the screen; the footer is inflated as it is.
            ViewScaler.scaleViewHierarchy(itemView,ScreenScale.getScale());
            // RecyclerView.ViewHolder is abstract, so card rows use an anonymous subclass whose
            // toString only calls the parent's.
            return new RecyclerView.ViewHolder(itemView) {
                @Override
                public String toString() {
                    return super.toString();
                }
            };
        } else {
            // Provide a layout footer view
            View itemView = LayoutInflater.from(parent.getContext())
                                          .inflate(R.layout.member_correlate_account_footer,
                                                   parent,
                                                   false);
            return new FooterHolder(itemView);
        }
    }

    static class FooterHolder extends RecyclerView.ViewHolder {
        public FooterHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        // Footer rows need no binding.
        if (holder.getItemViewType() == typeCard) {
            TextView id = holder.itemView.findViewById(R.id.tvAccount);

            TextView point = holder.itemView.findViewById(R.id.tvPoint);

            TextView name = holder.itemView.findViewById(R.id.tvUserName);

            TextView cardLevel = holder.itemView.findViewById(R.id.tvCardLevel);

            ImageView main = holder.itemView.findViewById(R.id.ivMainAccount);

            // The footer is last, so pos is also the list index. With 2 cards, positions 0 and 1
            // are cards and position 2 is the footer.
            id.setText("帳號: " + cards.get(pos).account);
            point.setText("老幣: " + cards.get(pos).point);
            name.setText("暱稱: " + cards.get(pos).nickname);

            main.setVisibility(cards.get(pos).isMain ? View.VISIBLE : View.GONE);

            cardLevel.setText(cards.get(pos).levelName);
            // setFlags replaces every paint flag with underline alone, which is why the next line
            // turns anti-aliasing back on.
            cardLevel.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 設定底線
            cardLevel.getPaint().setAntiAlias(true);                  // 使用抗鋸齒 讓線更平滑

            // OnClick

            cardLevel.setOnClickListener(view -> onCardLevelClick(cardLevel, pos, view));
        }
    }

    /**
     * Looks up the card by the position captured when the row was bound, then opens that card
     * type's description.
     */
    private void onCardLevelClick(TextView cardLevel, int pos, View view) {
        showCardDesc(cardLevel.getContext(), cards.get(pos).cardType);

    }

    @Override
    public int getItemCount() {
        // The extra row is the footer; an empty list gives a count of 1.
        return cards.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 cards, positions 0 to 2 are cards and position 3 is the footer.
        if (position < cards.size()) {
            return typeCard;
        } else {
            return typeFooter;
        }
    }
}
