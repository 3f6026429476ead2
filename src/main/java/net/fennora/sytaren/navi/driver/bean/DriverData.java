package net.fennora.sytaren.navi.driver.bean;

import java.util.ArrayDeque;
import java.util.Deque;

import net.fennora.sytaren.amap3d.database.model.FootMarkModel;

/**
 * Data handed from one phone map driver to the next. The "from" stack records the driver types
 * passed on the way, so back returns to them in reverse order. orderId is the home/company slot
 * being set (-1 none).
 */
public class DriverData {
    /**
     * push, peek and poll all use the head, so the last type recorded is the first one returned.
     */
    private final Deque<Integer> fromStack = new ArrayDeque<>();
    /**
     * -1 means no slot; the set-address dialog uses 0 for home and 1 for work.
     */
    private int orderId = -1;
    private String classFrom;
    private ClickSelectDriverData clickSelectDriverData;
    private RouteSelectDriverData routeSelectDriverData;
    private SearchResultDriverData searchResultDriverData;
    private FootMarkModel footMarkModel;

    /**
     * Records the driver type to return to; the same type twice in a row is kept once.
     */
    public void setFrom(int from) {
        Integer top = fromStack.peek();
        // top is unboxed here, so values are compared, not boxes. Example: setFrom 3, 3, 4 leaves
        // 4 then 3, and popFrom gives 4, 3, then -1. Only repeats in a row collapse, so 3, 4, 3
        // keeps all three.
        if (top == null || top != from) {
            fromStack.push(from);
        }
    }

    /**
     * Takes the latest recorded driver type, -1 when none is left.
     */
    public int popFrom() {
        Integer top = fromStack.poll();
        return top == null ? -1 : top;
    }

    /**
     * The latest recorded driver type without taking it, -1 when none.
     */
    public int getFromNoPop() {
        Integer top = fromStack.peek();
        return top == null ? -1 : top;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public String getClassFrom() {
        return classFrom;
    }

    public void setClassFrom(String classFrom) {
        this.classFrom = classFrom;
    }

    public ClickSelectDriverData getClickSelectDriverData() {
        return clickSelectDriverData;
    }

    public void setClickSelectDriverData(ClickSelectDriverData clickSelectDriverData) {
        this.clickSelectDriverData = clickSelectDriverData;
    }

    public RouteSelectDriverData getRouteSelectDriverData() {
        return routeSelectDriverData;
    }

    public void setRouteSelectDriverData(RouteSelectDriverData routeSelectDriverData) {
        this.routeSelectDriverData = routeSelectDriverData;
    }

    public SearchResultDriverData getSearchResultDriverData() {
        return searchResultDriverData;
    }

    public void setSearchResultDriverData(SearchResultDriverData searchResultDriverData) {
        this.searchResultDriverData = searchResultDriverData;
    }

    public FootMarkModel getFootMarkModel() {
        return footMarkModel;
    }

    public void setFootMarkModel(FootMarkModel footMarkModel) {
        this.footMarkModel = footMarkModel;
    }
}
