// Stand-in for the layout-to-binding table that the data-binding compiler generates from the app's
// layouts (not served by any registry). A layout inflated through DataBindingUtil must be listed here.
package androidx.databinding;

import android.view.View;

import app.ui.binding.ActivityTeachingBinding;
import app.ui.binding.ConfirmDialogBinding;
import app.ui.binding.DialogImageBinding;
import app.ui.binding.FishLobbyRankBinding;
import app.ui.binding.FortuneBinding;
import app.ui.binding.GameMenuDownloadBinding;
import app.ui.binding.ItemTreasureCardBinding;
import app.ui.binding.OpActivityBarBindingImpl;
import app.ui.binding.ProgressDialogBinding;
import app.ui.binding.ReelGameWebviewBindingImpl;
import app.ui.binding.SerialNumberAdBinding;
import app.ui.binding.SubRegisterBinding;

class DataBinderMapperImpl {
    private DataBinderMapperImpl() {
    }

    static ViewDataBinding getDataBinder(String layoutName, View root) {
        switch (layoutName) {
            case "dialog_app_sub_register":
                return new SubRegisterBinding(null, root);
            case "dialog_image":
                return new DialogImageBinding(null, root);
            case "dialog_loading_progress":
                return new ProgressDialogBinding(null, root);
            case "activity_reel_game_webview":
                return new ReelGameWebviewBindingImpl(null, root);
            case "dialog_new_common":
                return new ConfirmDialogBinding(null, root);
            case "op_activity_bar_layout":
                return new OpActivityBarBindingImpl(null, root);
            case "layout_game_menu_download":
                return new GameMenuDownloadBinding(null, root);
            case "item_treasure_card":
                return new ItemTreasureCardBinding(null, root);
            case "op_serial_number_ad_layout":
                return new SerialNumberAdBinding(null, root);
            case "purchase_item_fortune_money":
                return new FortuneBinding(null, root);
            case "item_fish_lobby_rank":
                return new FishLobbyRankBinding(null, root);
            case "activity_teaching":
                return new ActivityTeachingBinding(null, root);
            default:
                // A layout not listed here throws, whereas the mapper that data binding generates
                // returns null for a layout it does not know.
                throw new IllegalArgumentException("no binding for layout " + layoutName);
        }
    }
}
