package bonus;

import sgt.o8app.main.OpPageManager;
import sgt.o8app.ui.bag.OperationWebFragment;

/** The lobby's bonuses tab (operation activities): the operation web page of the bonuses. */
public class BonusesFragment extends OperationWebFragment {
    @Override
    protected String getPageUrl() {
        return OpPageManager.getInstance().getHotUrl();
    }
}
