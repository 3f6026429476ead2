/*
 * Holds one app as a speech result entry, with a display name, a package name and a similarity
 * score. Only the name is exposed as the title. equals compares package names against either
 * another item of this type or an AppBaseEntity, so an item can be matched against entries of
 * either kind.
 */
package net.fennora.sytaren.thirdapp.speech;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import net.fennora.sytaren.common.inter.SpeechConstant;
import net.fennora.sytaren.thirdapp.entity.AppBaseEntity;

public class ThirdAppSpeechItem extends SpeechConstant.ItemEntry {

    private String packageName;
    private String name;

    /**
     * Similarity score kept for callers; nothing in this class reads it apart from the getter.
     */
    private double similar;

    /**
     * Only the title carries data; description, drawable and subtitle are all null for this entry.
     */
    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public Drawable getDrawable(ImageView iv) {
        return null;
    }

    @Override
    public String getSubTitle() {
        return null;
    }

    @Override
    public String getTitle() {
        return this.name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Null and every other type fail both instanceof checks and are unequal.
        if (!(obj instanceof AppBaseEntity) && !(obj instanceof ThirdAppSpeechItem)) {
            return false;
        }
        if (obj instanceof AppBaseEntity) {
            AppBaseEntity other = (AppBaseEntity) obj;
            // Two null package names count as equal, e.g. an item with no packageName equals an
            // AppBaseEntity whose getPackage_name() is null.
            return (packageName != null ? packageName.equals(other.getPackage_name()) : other.getPackage_name() == null);
        } else if (obj instanceof ThirdAppSpeechItem) {
            ThirdAppSpeechItem other = (ThirdAppSpeechItem) obj;
            return (packageName != null ? packageName.equals(other.getPackageName()) : other.getPackageName() == null);
        }
        return false;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }


    public double getSimilar() {
        return similar;
    }

    public void setSimilar(double similar) {
        this.similar = similar;
    }

    @Override
    public String toString() {
        return "ThirdAppSpeechItem{" +
                "name='" + name + '\'' +
                ", packageName='" + packageName + '\'' +
                '}';
    }
}
