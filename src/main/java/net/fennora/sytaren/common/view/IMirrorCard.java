package net.fennora.sytaren.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.lang.reflect.Constructor;

import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;

/**
 * A card of the car home screen. onCreate, where a card builds its views, runs from the
 * constructor, so the views exist as soon as the card does (before it is attached or themed).
 */
public abstract class IMirrorCard extends FrameLayout implements OnThemeChangedListener {
    public IMirrorCard(Context context) {
        this(context, null);
    }

    public IMirrorCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IMirrorCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // onCreate runs from the constructor, before subclass field initialisers. A field set in
        // onCreate that also has an initialiser is overwritten right after.
        onCreate();
    }

    /**
     * A card by class name (cards that only some builds have), null when it cannot be made.
     */
    public static IMirrorCard createCardByFullName(Context context, String className) {
        try {
            Class<?> clazz = Class.forName(className);
            // Only a public constructor taking just a Context is looked up.
            Constructor<?> constructor = clazz.getConstructor(Context.class);
            return (IMirrorCard) constructor.newInstance(context);
        } catch (Throwable e) {
            L.e("IMirrorCard", "createCardByFullName " + className + ": " + e);
            return null;
        }
    }

    public abstract IHomeType getCardType();

    public void onCreate() {
    }

    @Override
    public void onThemeChanged(Theme theme) {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    /**
     * The key the card order is saved under.
     */
    public String getRecordedString() {
        // getCardType() must not return null here.
        return getCardType().getValue();
    }

    /**
     * Package of the app a card opens, null for other cards.
     */
    public String getPackageName() {
        return null;
    }
}
