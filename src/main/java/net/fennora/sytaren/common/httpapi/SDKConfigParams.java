package net.fennora.sytaren.common.httpapi;

import java.util.List;

/**
 * One entry of the SDK dispatch configuration: a plain value, or a list of children (channels,
 * connect types, ...), and for the flavor entry the flavor list.
 */
public class SDKConfigParams {
    private Object value;
    private List<Object> children;
    private List<String> flavors;

    /**
     * The lists are kept as passed, not copied, so later changes made by the caller show here. Any
     * argument may be null.
     */
    public SDKConfigParams(Object value, List<Object> children, List<String> flavors) {
        this.value = value;
        this.children = children;
        this.flavors = flavors;
    }

    public Object getValue() {
        return value;
    }

    public List<Object> getChildren() {
        return children;
    }

    public List<String> getFlavors() {
        return flavors;
    }
}
