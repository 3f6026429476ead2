package net.fennora.sytaren.permission;

import java.io.Serializable;

/**
 * One step of a permission guide: a picture and its text.
 */
public class ImageTextPair implements Serializable {
    /**
     * imageRes is a resource id. The text is passed in ready to show, not as a resource.
     */
    private final int imageRes;
    private final String text;

    public ImageTextPair(int imageRes, String text) {
        this.imageRes = imageRes;
        this.text = text;
    }

    public int getImageRes() {
        return imageRes;
    }

    public String getText() {
        return text;
    }
}
