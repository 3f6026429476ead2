package net.fennora.sytaren.common.httpapi.response;

import java.util.List;

/**
 * Goods on sale.
 */
public class WxGoodsResult {
    private List<ListBean> list;

    public List<ListBean> getList() {
        return list;
    }

    public static class ListBean {
        private String id;
        private String function_name;
        private String description;
        /**
         * validity_date and price are text; arithmetic needs a parse that can fail on non-numeric
         * text.
         */
        private String validity_date;
        private String price;

        public String getId() {
            return id;
        }

        public String getFunction_name() {
            return function_name;
        }

        public String getDescription() {
            return description;
        }

        public String getValidity_date() {
            return validity_date;
        }

        public String getPrice() {
            return price;
        }
    }
}
