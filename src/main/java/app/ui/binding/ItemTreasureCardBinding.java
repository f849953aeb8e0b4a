package app.ui.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bumptech.glide.Glide;

import app.message.GiftHelper;
import protocol.MemberVTList2Data;

/**
 * Binding of item_treasure_card (a game card of the virtual treasure list): the card, its picture
 * (its item type's, as the fragment's expired cards have it) and the pie over it that shows its game's download.
 */
public class ItemTreasureCardBinding extends ViewDataBinding {
    @NonNull
    public final ConstraintLayout cardLayout;
    @NonNull
    public final ImageView cardImage;
    @NonNull
    public final ImageView progressImage;

    private MemberVTList2Data.TreasureItem mCard;

    public ItemTreasureCardBinding(DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        cardLayout = root.findViewById(com.sgt.apk.R.id.cardLayout);
        cardImage = root.findViewById(com.sgt.apk.R.id.cardImage);
        progressImage = root.findViewById(com.sgt.apk.R.id.progressImage);
        setRootTag(root);
    }

    public void setCard(MemberVTList2Data.TreasureItem card) {
        mCard = card;
        Glide.with(cardImage).load(GiftHelper.getImageUrl(card.itemType)).into(cardImage);
        requestRebind();
    }

    public MemberVTList2Data.TreasureItem getCard() {
        return mCard;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public void invalidateAll() {
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
