package net.fennora.sytaren.speech.inter;

import java.util.regex.Pattern;

import net.fennora.sytaren.speech.mvw.MVWListener;

/**
 * A page whose commands belong to a set of recogniser domains (business types).
 */
public interface IBaseController extends MVWListener {
    /** "返回", "退出": leave the page. */
    Pattern BACK = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:返回|后退|回退|返回上一页|退出)(?:吧|了)?$");

    /**
     * May be null, and the IEngineMVW wrapper returns null for a plain listener.
     */
    String[] getBizTypes();
}
