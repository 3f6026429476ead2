/*
 * A reusable card row holding an icon, title, description, and an action label paired with a more
 * arrow. It inflates its layout once and caches the five child views. Callers such as
 * PhoneContentView fill it through the setters, each of which overwrites the previous value.
 */
package net.fennora.sytaren.mirror

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import net.fennora.sytaren.ec.R

class PhoneStandardCard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val iconView: ImageView
    private val titleView: TextView
    private val descriptionView: TextView
    private val actionView: TextView
    private val moreView: ImageView

    companion object {
    }

    /**
     * All five ids must exist in phone_standard_card, since these non-null vals are assigned
     * straight from findViewById.
     */
    init {
        inflate(context, R.layout.phone_standard_card, this)
        iconView = findViewById(R.id.iv_icon)
        titleView = findViewById(R.id.tv_title)
        descriptionView = findViewById(R.id.tv_description)
        actionView = findViewById(R.id.tv_action)
        moreView = findViewById(R.id.iv_more)
    }

    fun setIcon(@DrawableRes icon: Int) {
        iconView.setImageResource(icon)
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setDescription(description: String) {
        descriptionView.text = description
    }

    /**
     * This takes a View visibility constant such as VISIBLE, INVISIBLE or GONE and affects only
     * the description.
     */
    fun setDescriptionVisibility(visibility: Int) {
        descriptionView.visibility = visibility
    }

    fun setActionText(actionText: String) {
        actionView.text = actionText
    }

    /**
     * The action label and the more arrow always share the same visibility, so one cannot be
     * hidden without the other.
     */
    fun setActionVisibility(visibility: Int) {
        actionView.visibility = visibility
        moreView.visibility = visibility
    }
}
