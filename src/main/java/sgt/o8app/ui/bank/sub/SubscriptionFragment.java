/*
 * Shows a member's subscription rewards inside the bank screen. onResumed decides whether to
 * fetch, and loadSubscriptionInfo sends a SubscriptionListRequest behind a progress overlay. Its
 * success callback either fills the info section through showInfo or hides the subscription tab on
 * a parent NewBankFragment. The root view is kept across view creations and detached from any
 * earlier parent each time, while needReload, set on every onCreateView, makes the next resume
 * fetch again. Reward lists from the response are mapped to SubAward rows for the inline
 * RecyclerView or for the next-period dialog.
 */
package sgt.o8app.ui.bank.sub;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.Logger;

import com.bumptech.glide.Glide;
import com.sgt.apk.R;

import api.SubscriptionApi;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseFragment;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.bank.NewBankFragment;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.SubscriptionListRequest;

public class SubscriptionFragment extends BaseFragment {

    /**
     * Inflated once and reused by every later onCreateView, so the bound views and awardAdapter
     * outlive a single view creation.
     */
    private View rootView = null;

    private Group subGroup, infoGroup, unableGroup;
    private ImageView subIconView, subFunView, subBuyView, subDescriptionView,
            infoTopBgView, infoTopIconView, infoNextView, infoFunView, unableIcon;
    private TextView infoTopDescText, infoTopDateText, infoListTitleText, infoListContentText, infoPromptText;
    private RecyclerView awardRecycler;
    // The request holds its listener weakly: the listener in flight is held here.
    private SubscriptionListRequest.SubscriptionListListener subscriptionListListener;
    /**
     * Created on the first setAwardList call and reused afterwards; later lists go through
     * setItems.
     */
    private SubAwardAdapter awardAdapter;
    /** Set by each view creation: the next onResumed loads the subscription again. */
    private boolean needReload = true;

    /**
     * Switches to the info section, hiding the subscribe and unable groups, and fills it from
     * info. The click listeners capture this info object, so they keep showing it until the next
     * showInfo replaces them.
     */
    private void showInfo(SubscriptionApi.SubscriptionInfo info) {
        infoGroup.setVisibility(View.VISIBLE);
        subGroup.setVisibility(View.GONE);
        unableGroup.setVisibility(View.GONE);

        infoTopIconView.setScaleType(ImageView.ScaleType.CENTER);
        Glide.with(infoTopIconView)
                .load(info.keyVisual.iconUrl)
                .placeholder(R.drawable.sub_loading_box)
                .into(infoTopIconView);

        Glide.with(infoTopBgView).load(info.keyVisual.backgroundUrl).into(infoTopBgView);

        infoTopDescText.setText(info.topDescription);
        infoTopDateText.setText(info.topDate);

        infoPromptText.setText(info.prompt);

        // Inline rows keep each reward's distributed flag, which setAwardList uses to pick the
        // scroll position.
        setAwardList(toAwardItems(info.rewards));

        infoFunView.setOnClickListener(v -> showDescriptionDialog(info, v));

        infoNextView.setOnClickListener(v -> showAwardDialog(info, v));
    }

    private void showDescriptionDialog(SubscriptionApi.SubscriptionInfo info, View anchor) {
        new SubDescriptionDialog(requireContext(), info.keyVisual.description).show();
    }

    private void showAwardDialog(SubscriptionApi.SubscriptionInfo info, View anchor) {
        List<SubAward> entries = toEntryItems(info.nextRewards);
        new SubAwardDialog(requireContext(), entries, info.nextPeriod, SubAwardDialog.Period.NEXT).show();
    }

    private List<SubAward> toAwardItems(List<SubscriptionApi.RewardItem> list) {
        List<SubAward> result = new ArrayList<>();
        for (SubscriptionApi.RewardItem item : list) {
            result.add(new SubAward(item.id, item.name, item.imageUrl, item.distributed));
        }
        return result;
    }

    /**
     * Unlike toAwardItems, ids are converted with toString and every entry is marked not
     * distributed.
     */
    private List<SubAward> toEntryItems(List<SubscriptionApi.AwardEntry> list) {
        List<SubAward> result = new ArrayList<>();
        for (SubscriptionApi.AwardEntry entry : list) {
            result.add(new SubAward(entry.id.toString(), entry.name, entry.imageUrl, false));
        }
        return result;
    }

    /**
     * The adapter and a vertical LinearLayoutManager are created on the first call only; after
     * that the new list is swapped into the existing adapter.
     */
    private void setAwardList(List<SubAward> items) {
        if (awardAdapter == null) {
            awardAdapter = new SubAwardAdapter(items);
            awardRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
            awardRecycler.setAdapter(awardAdapter);
        } else {
            awardAdapter.setItems(items);
        }

        // 找到開頭連續已派發獎勵中的最後一個位置並捲動到該處
        int lastDistributedPosition = -1;
        // Stops at the first undistributed item, so only the leading run counts. Flags true, true,
        // false, true give position 1, while a first item that is false leaves -1 and no scroll
        // happens.
        for (int i = 0; i < items.size() && items.get(i).getDistribute(); i++) {
            lastDistributedPosition = i;
        }
        if (lastDistributedPosition == -1 || awardRecycler.getLayoutManager() == null) return;

        ((LinearLayoutManager) awardRecycler.getLayoutManager())
                .scrollToPositionWithOffset(lastDistributedPosition, 0);
    }

    /**
     * Needs the fragment attached to a NewMainActivity, since the progress overlay and the error
     * dialog both go through it and requireActivity throws when the fragment is detached.
     */
    private void loadSubscriptionInfo() {
        ((NewMainActivity) requireActivity()).showProgress(getString(R.string.progress_message_loading));

        // Assigning the listener to the field inside the constructor call keeps it referenced
        // until the next load replaces it.
        new SubscriptionListRequest(subscriptionListListener = new SubscriptionListRequest.SubscriptionListListener() {
            @Override
            public void onError(String message) {
                ((NewMainActivity) requireActivity()).dismissProgress();
                ((NewMainActivity) requireActivity()).showDialog(
                        getString(R.string.bank_top_up_get_data_fail),
                        null,
                        NewMainActivity.DialogType.MESSAGE
                );
            }

            @Override
            public void onSuccess(SubscriptionApi.InfoResponse response) {
                ((NewMainActivity) requireActivity()).dismissProgress();

                SubscriptionApi.SubscriptionInfo data = response.data;

                Logger.debug("SubscriptionInfo", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) +
                        " isMemberSubscribing:" + data.isMemberSubscribing +
                        " rewardSubscribeDisplay:" + data.rewardSubscribeDisplay +
                        " rewardSubscribeUnSubDisplay:" + data.rewardSubscribeUnSubDisplay +
                        " isShowNext:" + !data.nextRewards.isEmpty());

                // 判斷電子錢包 tab 是否顯示訂閱
                if (data.isMemberSubscribing) {
                    showInfo(data);
                } else {
                    // A member without a subscription gets no info section; instead the tab is
                    // hidden, and only when the parent is a NewBankFragment.
                    Fragment parent = getParentFragment();
                    if (parent instanceof NewBankFragment) {
                        ((NewBankFragment) parent).setSubscriptionTabVisible(false);
                    }
                }
            }
        }).send();
    }

    /**
     * 綁定畫面 view
     */
    private void bindViews() {
        // constraint sub
        subIconView = rootView.findViewById(R.id.iv_sub_icon);
        subFunView = rootView.findViewById(R.id.iv_sub_fun);
        subBuyView = rootView.findViewById(R.id.iv_sub_buy);
        subDescriptionView = rootView.findViewById(R.id.iv_sub_description);
        subGroup = rootView.findViewById(R.id.gp_sub);
        // constraint info
        infoTopBgView = rootView.findViewById(R.id.iv_info_top_bg);
        infoTopIconView = rootView.findViewById(R.id.iv_info_top_icon);
        infoTopDescText = rootView.findViewById(R.id.tv_info_top_desc);
        infoTopDateText = rootView.findViewById(R.id.tv_info_top_date);
        infoListTitleText = rootView.findViewById(R.id.tv_info_list_title);
        infoListContentText = rootView.findViewById(R.id.tv_info_list_content);
        infoNextView = rootView.findViewById(R.id.iv_info_next);
        infoFunView = rootView.findViewById(R.id.iv_info_fun);
        awardRecycler = rootView.findViewById(R.id.rv_info_award);
        infoPromptText = rootView.findViewById(R.id.tv_info_prompt);
        infoGroup = rootView.findViewById(R.id.gp_info);
        // constraint unable
        unableIcon = rootView.findViewById(R.id.iv_unable);
        unableGroup = rootView.findViewById(R.id.gp_unable);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_subscription;
    }

    /**
     * Fetches only when needReload is set or the global refreshSubscription flag is true. The flag
     * is read here but not cleared, so while it stays true every resume fetches again.
     */
    @Override
    protected void onResumed() {
        super.onResumed();

        //載入訂閱資訊
        if (needReload || ModelHelper.getBoolean(GlobalModel.BankFields.refreshSubscription)) {
            // Cleared before the request goes out, so a second resume in the same view lifetime
            // sends nothing unless the global flag asks for it.
            needReload = false;

            loadSubscriptionInfo();
        }
    }

    /**
     * Reuses the first inflated root instead of inflating again. Views are bound only when
     * isServiceUnavailable() returns false, and that check is made only on the first inflation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            if (!isServiceUnavailable()) {
                bindViews();
            }
        }
        // Every view creation marks the data stale, so the next onResumed fetches again.
        needReload = true;
        // A view can have only one parent, so the kept root is removed from the container it was
        // last in before it is returned; adding it while still attached would throw
        // IllegalStateException.
        ViewGroup viewGroup = (ViewGroup) rootView.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Unlike onResumed, this ignores needReload and always sends a request.
     */
    @Override
    public void onReload() {
        // 重試時重新載入資料
        loadSubscriptionInfo();
    }
}
