/*
 * Rebuilds the server's recorded-order list as plain Order objects for the host app, one per
 * server record, copying each field unchanged, with time_unit kept as the server's text.
 */
package net.fennora.sytaren.view.response;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.httpapi.model.RecordOrderModel;

/**
 * Orders recorded for the device, as handed to the host app.
 */
public class OrderListResponse {

    public static class Order {
        public String function_code;
        public String platform;
        public String platform_order_no;
        public String product_id;
        public long renew_time;
        public String time_unit;
    }

    public final List<Order> order_list = new ArrayList<>();

    public OrderListResponse() {
    }

    /**
     * The name is fully qualified because the server's response type shares this class's simple
     * name. A null response or a null order list leaves order_list empty.
     */
    public OrderListResponse(net.fennora.sytaren.common.httpapi.response.OrderListResponse response) {
        if (response == null || response.getOrder_list() == null) {
            return;
        }
        for (RecordOrderModel model : response.getOrder_list()) {
            Order order = new Order();
            order.function_code = model.function_code;
            order.platform = model.platform;
            order.platform_order_no = model.platform_order_no;
            order.product_id = model.product_id;
            order.renew_time = model.renew_time;
            order.time_unit = model.time_unit;
            order_list.add(order);
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Gives only the number of orders, such as order_list=3, and none of their fields.
        return "OrderListResponse{order_list=" + order_list.size() + "}";
    }
}
