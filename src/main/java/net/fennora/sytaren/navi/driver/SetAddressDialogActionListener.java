package net.fennora.sytaren.navi.driver;

import net.fennora.sytaren.common.inter.StandardOnActionListener;
import net.fennora.sytaren.navi.driver.bean.DriverData;

/**
 * "家 / 公司 not set — set it now?" on the search results: OK opens the destination search in
 * the mode that sets home (type 0) or work (type 1).
 */
class SetAddressDialogActionListener extends StandardOnActionListener {
    private final SearchResultDriver driver;
    private final int type;

    SetAddressDialogActionListener(SearchResultDriver driver, int type) {
        this.driver = driver;
        this.type = type;
    }

    @Override
    public void onEnterClick() {
        DriverData data = driver.getDriverData();
        // Only 0 (home) and 1 (work) are acted on; any other type, or missing driver data, makes
        // OK do nothing.
        if (data == null || (type != 0 && type != 1)) {
            return;
        }
        // orderId tells scene 3 which slot to set, and the results scene is recorded so back
        // returns there.
        data.setOrderId(type);
        data.setFrom(driver.type());
        driver.replaceDriver(3, data);
    }
}
