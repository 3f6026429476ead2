/*
 * Order list answer holding RecordOrderModel entries.
 */
package net.fennora.sytaren.common.httpapi.response;

import java.util.List;
import net.fennora.sytaren.common.httpapi.model.RecordOrderModel;

/**
 * Orders recorded for a device.
 */
public class OrderListResponse {
    private List<RecordOrderModel> order_list;

    public List<RecordOrderModel> getOrder_list() {
        return order_list;
    }

    @Override
    public String toString() {
        // Prints only the count, and 0 when the list is null; for example, three orders print
        // order_list=3.
        return "OrderListResponse{order_list=" + (order_list == null ? 0 : order_list.size()) + "}";
    }
}
