/*
 * Lists the member's linked accounts and decides whether the add-account button and a hint line
 * are shown. onCreateView builds the root view once and, unless the service is unavailable,
 * registers a fragment-result listener. The views are set up only when a result arrives under
 * "requestKey": the listener stores mergeLevel and calls initViews. initViews finds the views,
 * installs the adapter and calls loadAccounts. loadAccounts shows progress and sends a group-list
 * request; on success it fills the adapter and sets button and hint visibility from the account
 * count and mergeLevel. Tapping the add button opens a SubRegisterDialog, and a successful binding
 * there reloads the list.
 */
package app.gamerecord;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentResultListener;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ClickGuard;
import app.util.Logger;
import app.base.BaseFragment;
import app.dialog.SubRegisterDialog;

import com.sgt.apk.R;

import api.CorrelateAccountResponse;

import sgt.o8app.ui.member.MemberPortfolioActivity;
import sgt.utils.website.request.MemberMobileGroupListRequest;

public class CorrelateAccountFragment extends BaseFragment {

    /**
     * Kept across view recreation, so the layout is inflated only once and later onCreateView
     * calls reuse it.
     */
    private View rootView = null;
    private TextView titleText = null;
    private ImageView bindNewButton = null;
    private TextView bindErrorHint = null;
    private ImageView showMainButton = null;
    private RecyclerView accountList = null;
    private CorrelateAccountAdapter accountAdapter = null;
    private SubRegisterDialog subRegisterDialog = null;
    // The request holds its listener weakly: the listener in flight is held here.
    private MemberMobileGroupListRequest.MemberMobileGroupListListener accountListListener;
    /**
     * Set from the fragment result before initViews runs. The default of 0 falls into the final
     * branches of onSuccess, so both the button and the hint stay hidden.
     */
    private int mergeLevel = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.member_correlate_account;
    }


    /**
     * Runs from initViews and again after each successful binding; each call sends a fresh request
     * and replaces accountListListener with the new listener.
     */
    private void loadAccounts() {

        ((MemberPortfolioActivity)requireActivity()).showProgress(getString(R.string.progress_message_loading));

        MemberMobileGroupListRequest request;
        // The assignment inside the argument stores the listener in the field at the moment it is
        // handed to the request.
        request = new MemberMobileGroupListRequest(accountListListener = new MemberMobileGroupListRequest.MemberMobileGroupListListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onSuccess(CorrelateAccountResponse.Data data) {
                // The user left the screen before the answer came.
                if (getActivity() == null) return;

                // setCards does not notify by itself, hence the explicit full refresh on the next
                // line.
                accountAdapter.setCards(data.accountList);
                accountAdapter.notifyDataSetChanged();

                // The number of accounts reached 3
                // => Disable [+]

                if (data.accountList.size() >= 3)
                {
                    // With 3 or more accounts, both the button and the hint are hidden whatever
                    // mergeLevel is.
                    bindNewButton.setVisibility(View.INVISIBLE);
                    bindErrorHint.setVisibility(View.INVISIBLE);
                }
                else
                {
                    // For example, with 2 accounts and mergeLevel 1 the button shows and the hint
                    // stays hidden. With mergeLevel 2 the button is hidden and the hint shows the
                    // not-enough-level text.
                    int newStatus = (mergeLevel == 1)
                            ? View.VISIBLE
                            : View.INVISIBLE;

                    bindNewButton.setVisibility(newStatus);

                    if (mergeLevel == 2)
                    {
                        bindErrorHint.setText(R.string.correlate_account_not_enough_level);
                        bindErrorHint.setVisibility(View.VISIBLE);
                    } else if (mergeLevel == 3){
                        bindErrorHint.setText(R.string.correlate_account_only_for_prime_account);
                        bindErrorHint.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        bindErrorHint.setVisibility(View.INVISIBLE);
                    }
                }

              ((MemberPortfolioActivity)requireActivity()).dismissProgress();
            }

            @Override
            public void onError(String message) {
                // Progress is dismissed only while the fragment is still attached; nothing else is
                // shown on error.
                if (getActivity() == null) return;
                ((MemberPortfolioActivity)requireActivity()).dismissProgress();
            }
        });

        request.send();
    }

    private void initViews() {
        // Runs on every fragment result, so each result rebuilds the adapter, re-wires the button
        // and reloads the list.
        titleText = rootView.findViewById(R.id.tvTitle);
        bindNewButton = rootView.findViewById(R.id.ivBindNewAccount);
        bindErrorHint = rootView.findViewById(R.id.tvBindNewAccountErrorHint);
        showMainButton = rootView.findViewById(R.id.ivShowMainAccount);
        accountList = rootView.findViewById(R.id.rvAccount);

        // Fills the two format arguments of the title string resource with fixed values.
        titleText.setText(getString(R.string.portfolio_correlate_title,
                                    500,
                                    3));

        bindNewButton.setOnClickListener(view -> onBindNewAccountClick(view));

        // Default disable

        bindNewButton.setVisibility(View.INVISIBLE);
        // Both start hidden until onSuccess decides from the account count and mergeLevel.
        bindErrorHint.setVisibility(View.INVISIBLE);

        accountAdapter = new CorrelateAccountAdapter();
        accountList.setLayoutManager(new LinearLayoutManager(getContext()));
        accountList.setAdapter(accountAdapter);

        loadAccounts();
    }

    private void onBindNewAccountClick(View view) {
        // Rapid repeat taps are dropped, so a burst of taps opens one dialog.
        if (ClickGuard.isFastClick()) return;

        // Each accepted tap builds a new dialog and replaces the field, which the callbacks read
        // later.
        subRegisterDialog = new SubRegisterDialog(requireContext(), new SubRegisterDialog.RegisterCallback() {
            @Override
            public void onBindingSuccess() {
                // Refreshes the list after a binding, then calls show again on the same dialog
                // instance.
                loadAccounts();
                subRegisterDialog.show();
            }

            @Override
            public void showMessage(String message) {
                ((MemberPortfolioActivity)requireActivity()).showDialog(message, "");
            }

            @Override
            public void reportResult(String apiName, int errCode, String errMsg) {
                // Registration errors are only logged, with the API name, code and message joined
                // in one line.
                Logger.report("SubRegisterError", "apiName = " + apiName + " / errCode = "
                        + errCode + " / errMsg = " + errMsg);
            }
        });

        subRegisterDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates only on the first call; the result listener is also registered only at that
        // point.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            if (!isServiceUnavailable()) {
                registerResultListener();
            }
        }

        // A view that still has a parent cannot be added to another, so the reused root is
        // detached from its old container first.
        ViewGroup parent = (ViewGroup)rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    private void registerResultListener() {

        // Passing this as the lifecycle owner means results are delivered only while the fragment
        // is at least started, and the listener is removed when it is destroyed.
        getParentFragmentManager().setFragmentResultListener("requestKey",
                                                             this,
                                                             new FragmentResultListener() {
                                                                 @Override
                                                                 public void onFragmentResult(@NonNull String requestKey,
                                                                                              @NonNull Bundle result) {

                                                                     // mergeLevel = 1 # Enable the [+] button.
                                                                     // mergeLevel = 2 # Level too low to bind.
                                                                     // mergeLevel = 3 # Only allowed for a prime account.

                                                                     mergeLevel = result.getInt("ShowNewMergeAccount");
                                                                     // Views are initialised only here, so the list stays
                                                                     // unset until a result with the merge level arrives.
                                                                     initViews();
                                                                 }
                                                             });
    }
}
