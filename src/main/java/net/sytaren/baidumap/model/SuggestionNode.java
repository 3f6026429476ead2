/*
 * Holds one suggested place as an immutable value: callers fill a Builder with name, description
 * and coordinates, then build() copies them into the node's final fields.
 */
package net.sytaren.baidumap.model;

/**
 * One place offered by the Baidu suggestion search: name, address and point.
 */
public class SuggestionNode {
    public final String name;
    public final String description;
    public final double latitude;
    public final double longitude;

    /**
     * Reads the builder's fields at this moment, so later setter calls on the same Builder do not
     * change a node already built.
     */
    private SuggestionNode(Builder builder) {
        name = builder.name;
        description = builder.description;
        latitude = builder.latitude;
        longitude = builder.longitude;
    }

    @Override
    public String toString() {
        return "SuggestionNode{name=" + name + ", description=" + description + ", latitude=" + latitude
                + ", longitude=" + longitude + "}";
    }

    /**
     * Unset fields stay at their Java defaults, with name and description null and latitude and
     * longitude 0.0. Each setter returns the builder so the calls chain.
     */
    public static class Builder {
        private String name;
        private String description;
        private double latitude;
        private double longitude;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder latitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder longitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public SuggestionNode build() {
            return new SuggestionNode(this);
        }
    }
}
