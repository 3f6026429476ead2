/*
 * Builds the dock bar from a layout that the subclass supplies, styles each icon the layout
 * contains, and sends every tap to one OnActionListener. The navi slot and the music slot each
 * keep an Item in their view tag. That Item decides the drawable and badge shown and which
 * listener callback a tap fires. When the host context is not an Activity, each slot's Item is
 * saved as JSON through SpUtil and restored during construction, with launch and uninstall
 * callbacks replacing it afterwards. The constructor must run inflate, then initView, then
 * initSettingPage, because the later steps only work on views found earlier. Theme changes, mirror
 * status and menu status are held in fields and redrawn through resumeType and refreshMirrorIcon.
 */
package net.fennora.sytaren.mirror

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.RelativeCornerSize
import com.google.android.material.shape.RoundedCornerTreatment
import com.google.android.material.shape.ShapeAppearanceModel
import net.fennora.sytaren.bridge.OpenMirrorAppBridgeInterface
import net.fennora.sytaren.bridge.VMBridge
import net.fennora.sytaren.common.CustomMadeManager
import net.fennora.sytaren.common.base.MainApplication
import net.fennora.sytaren.common.base.SplitMirrorManager
import net.fennora.sytaren.common.utils.CheckAppTypeUtil
import net.fennora.sytaren.common.view.OnSingleClickListener
import net.fennora.sytaren.config.EcSdkConfig
import net.fennora.sytaren.config.KeyConfig
import net.fennora.sytaren.ec.R
import net.fennora.sytaren.sdk_communication.PXCService
import net.fennora.sytaren.speech.engine.EngineManager
import net.fennora.sytaren.speech.presenter.VoicePresenter
import net.fennora.sytaren.speech.presenter.VoiceStateProxy
import net.fennora.sytaren.theme.OnThemeChangedListener
import net.fennora.sytaren.theme.Theme
import net.fennora.sytaren.theme.ThemeManager
import net.fennora.sytaren.utils.AppIconCacheContainer
import net.fennora.sytaren.utils.AppIconLoadListener
import net.fennora.sytaren.utils.Config
import net.fennora.sytaren.utils.DimenUtil
import net.fennora.sytaren.utils.L
import net.fennora.sytaren.utils.NetUtils
import net.fennora.sytaren.utils.NextDrawListener
import net.fennora.sytaren.utils.SpUtil
import net.fennora.custom.home.palace_grid.OnPalaceGridClickListener
import net.fennora.custom.home.palace_grid.PalaceGrid
import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses pick the layout through the constructor's layoutId; any icon id missing from that
 * layout leaves its field null, and every use of the field is guarded.
 */
abstract class SplitScreenNavigationBar : ConstraintLayout, OnThemeChangedListener, OnPalaceGridClickListener,
    OpenMirrorAppBridgeInterface.OnAppStatusCallback {
    private var speechIcon: ShapeableImageView? = null
    private var naviIcon: ShapeableImageView? = null
    private var musicIcon: ShapeableImageView? = null
    private var twinSpaceIcon: ShapeableImageView? = null
    private var mirrorIcon: ShapeableImageView? = null
    private var menuIcon: ShapeableImageView? = null
    /**
     * The two subscript views are badges over the navi and music icons: the mirror badge for type
     * 3, the twin space badge for type 4, and a transparent image otherwise.
     */
    private var naviSubscript: ShapeableImageView? = null
    private var musicSubscript: ShapeableImageView? = null
    /**
     * Only the menu icon changes here. If polymer is true with polymerType MENU_TYPE_MAIN_GATHER
     * (4), the hp drawable is shown. If polymer is false, or polymerType is MENU_TYPE_MAIN_CARD
     * (3), the palace drawable is shown. If polymer is true with any other type, the current
     * drawable is left as it is.
     */
    protected open fun resumeType(theme: Theme) {
        L.d(TAG, "resumeType mType->" + polymerType)
        if (menuIcon != null) {
            if (polymer && polymerType != MENU_TYPE_MAIN_CARD) {
                if (polymerType == MENU_TYPE_MAIN_GATHER) {
                    menuIcon!!.setImageDrawable(theme.drawable(context, R.drawable.theme_ivi_home_ic_hp))
                }
            } else {
                menuIcon!!.setImageDrawable(theme.drawable(context, R.drawable.theme_ivi_home_ic_palace))
            }
        }
    }

    /**
     * Stays null until setActionListener is called; until then every tap is ignored.
     */
    private var actionListener: OnActionListener? = null

    /**
     * JSONException can reach the caller from parseItem through initSettingPage when a stored
     * record is not valid JSON.
     */
    @Throws(JSONException::class)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, layoutId: Int) : super(
        context, attrs, defStyleAttr
    ) {
        // Passing this as the root attaches the inflated children directly, so the findViewById
        // calls in initView can find them.
        inflate(context, layoutId, this)
        initView()
        // Must come after initView, because it reads the icon fields and their visibility.
        initSettingPage()
    }

    private fun initView() {
        // The r_3 radius is shared by all six dock icons through twinSpaceAppearanceModel.
        val radius = DimenUtil.getDimension(context, R.dimen.r_3)
        //rounded corners for the dock icons
        val twinSpaceAppearanceModel = ShapeAppearanceModel.Builder()
            .setAllCorners(CornerFamily.ROUNDED, radius)
            .build()

        //fully rounded subscript badges
        val forwardModel = ShapeAppearanceModel.Builder()
            .setAllCorners(RoundedCornerTreatment())
            .setAllCornerSizes(RelativeCornerSize(0.5F))
            .build()

        //tint icons while pressed
        val states = arrayOf(
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf(-android.R.attr.state_pressed)
        )
        // Entries pair with states by index: pressed maps to ripple_pressed and not pressed maps
        // to transparent. With SRC_ATOP the tint covers only the icon's opaque pixels, so the
        // transparent entry leaves the icon unchanged.
        val colors = intArrayOf(
            resources.getColor(R.color.ripple_pressed),
            Color.TRANSPARENT
        )
        // One ColorStateList instance is set on every icon below.
        val ripple = ColorStateList(states, colors)

        speechIcon = findViewById(R.id.iv_speech)
        if (speechIcon != null) {
            speechIcon!!.shapeAppearanceModel = twinSpaceAppearanceModel
            speechIcon!!.imageTintList = ripple
            speechIcon!!.imageTintMode = PorterDuff.Mode.SRC_ATOP
        }
        naviIcon = findViewById(R.id.iv_navi)
        if (naviIcon != null) {
            naviIcon!!.shapeAppearanceModel = twinSpaceAppearanceModel
            naviIcon!!.imageTintList = ripple
            naviIcon!!.imageTintMode = PorterDuff.Mode.SRC_ATOP
        }
        musicIcon = findViewById(R.id.iv_music)
        if (musicIcon != null) {
            musicIcon!!.shapeAppearanceModel = twinSpaceAppearanceModel
            musicIcon!!.imageTintList = ripple
            musicIcon!!.imageTintMode = PorterDuff.Mode.SRC_ATOP
        }
        twinSpaceIcon = findViewById(R.id.iv_twin_space)
        if (twinSpaceIcon != null) {
            twinSpaceIcon!!.shapeAppearanceModel = twinSpaceAppearanceModel
            twinSpaceIcon!!.imageTintList = ripple
            twinSpaceIcon!!.imageTintMode = PorterDuff.Mode.SRC_ATOP
        }
        mirrorIcon = findViewById<ShapeableImageView?>(R.id.iv_mirror)
        if (mirrorIcon != null) {
            mirrorIcon!!.shapeAppearanceModel = twinSpaceAppearanceModel
            mirrorIcon!!.imageTintList = ripple
            mirrorIcon!!.imageTintMode = PorterDuff.Mode.SRC_ATOP
        }
        menuIcon = findViewById<ShapeableImageView?>(R.id.iv_menu)
        if (menuIcon != null) {
            menuIcon!!.shapeAppearanceModel = twinSpaceAppearanceModel
            menuIcon!!.imageTintList = ripple
            menuIcon!!.imageTintMode = PorterDuff.Mode.SRC_ATOP
        }
        // Badges get only the round shape, with no press tint.
        naviSubscript = findViewById(R.id.iv_navi_subscript)
        if (naviSubscript != null) {
            naviSubscript!!.shapeAppearanceModel = forwardModel
        }
        musicSubscript = findViewById(R.id.iv_music_subscript)
        if (musicSubscript != null) {
            musicSubscript!!.shapeAppearanceModel = forwardModel
        }


        // The context check sets the from value: -100 when the bar sits in an Activity, 2
        // otherwise.
        if (speechIcon != null) {
            speechIcon!!.setOnClickListener(object : OnSingleClickListener("speechAction", 600) {
                override fun onSingleClick(v: View?) {
                    if (actionListener != null) {
                        val from: Int
                        val ctx = getContext()
                        if (ctx is Activity) {
                            from = -100
                        } else {
                            from = 2
                        }
                        actionListener!!.onSpeechClick(from)
                    }
                }
            })
        }
        if (naviIcon != null) {
            naviIcon!!.setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    // refreshNaviItem sets the tag. Types 3 and 4 send the package on to the
                    // listener, every other type falls back to onNaviClick, and a missing tag does
                    // the same.
                    if (naviIcon!!.tag is Item) {
                        val item = naviIcon!!.tag as Item?
                        when (item!!.type) {
                            // mirrored phone app
                            3 -> {
                                actionListener?.onMirrorAppClick(item.packageName!!)
                                return
                            }

                            // twin space app
                            4 -> {
                                actionListener?.onTwinSpaceAppClick(item.packageName!!)
                                return
                            }

                            else -> {
                                actionListener?.onNaviClick()
                                return
                            }
                        }
                    } else {
                        actionListener?.onNaviClick()
                    }
                }
            })
        }
        if (musicIcon != null) {
            musicIcon!!.setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    // Unlike the navi slot, the fallback passes the Item's own type. For example,
                    // a tag of Item(11, null) calls onLocalTypeClick(11), and no tag at all calls
                    // onLocalTypeClick(10).
                    if (musicIcon!!.tag is Item) {
                        val item = musicIcon!!.tag as Item?
                        when (item!!.type) {
                            // mirrored phone app
                            3 -> {
                                actionListener?.onMirrorAppClick(item.packageName!!)
                                return
                            }

                            // twin space app
                            4 -> {
                                actionListener?.onTwinSpaceAppClick(item.packageName!!)
                                return
                            }

                            else -> {
                                actionListener?.onLocalTypeClick(item!!.type!!)
                                return
                            }
                        }
                    } else {
                        actionListener?.onLocalTypeClick(TYPE_OTHER_MUSIC_LOCAL)
                    }
                }
            })
        }
        if (twinSpaceIcon != null) {
            twinSpaceIcon!!.setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    if (actionListener != null) {
                        actionListener!!.onTwinSpaceClick()
                    }
                }
            })
        }

        // Hands the listener the mirrorStatus last set through setMirrorStatus, which is
        // MIRROR_STATUS_CLOSE until then.
        if (mirrorIcon != null) {
            mirrorIcon!!.setOnClickListener(object : OnSingleClickListener("splitMirror", 600) {
                override fun onSingleClick(v: View?) {
                    if (actionListener != null) {
                        actionListener!!.onMirrorClick(mirrorStatus)
                    }
                }
            })
        }

        if (menuIcon != null) {
            menuIcon!!.setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    if (actionListener != null) {
                        // Only STATUS_SWITCH leads to the page switch; STATUS_HOME and any other
                        // value call onHomeClick.
                        if (menuStatus == STATUS_SWITCH) {
                            actionListener!!.onSwitchPageClick()
                        } else {
                            actionListener!!.onHomeClick()
                        }
                    }
                }
            })
        }

    }

    /**
     * Sets the visibility of the music, twin space and mirror icons first, then restores both
     * slots. The restore checks the mirror icon's visibility, so it has to come after that icon's
     * visibility is set.
     */
    @Throws(JSONException::class)
    private fun initSettingPage() {
        // With supportMotoHome the music icon is hidden whatever the local music setting says.
        if (KeyConfig.sdkConfig().supportMotoHome()) {
            if (musicIcon != null) {
                musicIcon!!.visibility = GONE
            }
        } else {
            val localMusic = KeyConfig.sdkConfig().supportLocalMusic()
            if (musicIcon != null) {
                musicIcon!!.visibility = if (localMusic) VISIBLE else GONE
            }
        }
        refreshTwinSpaceVisible()
        // An Activity context is treated as the SDK case, and split mirroring is never offered
        // there.
        val isSdk = getContext() is Activity
        val supportMirror: Boolean =
            PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().supportScreenMirroring()
        // The mirror icon is visible only when the host is not an Activity and the car side
        // reports screen mirroring support.
        val supportSplitMirror = !isSdk && supportMirror

        if (supportSplitMirror) {
            if (mirrorIcon != null) {
                mirrorIcon!!.visibility = VISIBLE
            }
        } else {
            if (mirrorIcon != null) {
                mirrorIcon!!.visibility = GONE
            }
        }

        // a recorded item of type 3 is a mirrored app, 4 a twin space app
        val aItem = if (getContext() is Activity) {
            Item(TYPE_NAVI_LOCAL, null)
        } else {
            val naviItem: String? =
                SpUtil.getString(context, KEY_NAVI_RECORD, "")
            parseItem(naviItem)?.let {
                when (it.type) {
                    4 if !VMBridge.getImpl().supportVM() -> Item(TYPE_NAVI_LOCAL, null)
                    3 if mirrorIcon == null || mirrorIcon!!.visibility != VISIBLE -> Item(TYPE_NAVI_LOCAL, null)
                    else -> it
                }
            } ?: Item(TYPE_NAVI_LOCAL, null)
        }
        // refreshNaviItem saves the chosen Item again, so a rejected record is overwritten by the
        // default.
        refreshNaviItem(aItem)

        // Same rules as the navi slot, with Item(10, null) as the default.
        val bItem = if (getContext() is Activity) {
            Item(TYPE_OTHER_MUSIC_LOCAL, null)
        } else {
            val otherItem: String? =
                SpUtil.getString(context, KEY_OTHER_RECORD, "")
            parseItem(otherItem)?.let {
                when (it.type) {
                    4 if !VMBridge.getImpl().supportVM() -> Item(TYPE_OTHER_MUSIC_LOCAL, null)
                    3 if mirrorIcon == null || mirrorIcon!!.visibility != VISIBLE -> Item(TYPE_OTHER_MUSIC_LOCAL, null)
                    // A stored browser entry (17) is also dropped when the custom config does not
                    // support browsing.
                    TYPE_OTHER_BROWSER if !CustomMadeManager.config().supportBrowse() -> Item(TYPE_OTHER_MUSIC_LOCAL, null)
                    else -> it
                }
            } ?: Item(TYPE_OTHER_MUSIC_LOCAL, null)
        }
        refreshOtherItem(bItem)
    }

    /**
     * A package that CheckAppTypeUtil counts as a map goes to the navi slot; any other package
     * goes to the music slot, marked as type 3.
     */
    override fun onMirrorAppLaunch(packageName: String) {
        L.d(TAG, "onMirrorAppLaunch() packageName = " + packageName)
        if (CheckAppTypeUtil.isMapType(packageName)) {
            refreshNaviItem(Item(3, packageName))
        } else {
            refreshOtherItem(Item(3, packageName))
        }
    }

    /**
     * Packages in FILTER_TWIN_SPACE_APP are ignored, so neither slot changes for them.
     */
    open override fun onTwinSpaceAppLaunch(packageName: String) {
        L.d(TAG, "onTwinSpaceAppLaunch() packageName = " + packageName)
        if (!FILTER_TWIN_SPACE_APP.contains(packageName)) {
            if (CheckAppTypeUtil.isMapType(packageName)) {
                refreshNaviItem(Item(4, packageName))
            } else {
                refreshOtherItem(Item(4, packageName))
            }
        }
    }

    /**
     * Palace grid taps are not handled by this bar.
     */
    override fun onPalaceGridClick(palaceGrid: PalaceGrid) {}

    /**
     * In an Activity host the navi slot is reset to local and the music icon to the local music
     * drawable. In other hosts the slot icons are not redrawn here, so they keep whatever
     * refreshNaviItem or refreshOtherItem last set.
     */
    override fun onThemeChanged(theme: Theme) {
        setBackgroundColor(theme.color(R.color.c_dock))
        if (speechIcon != null) {
            speechIcon!!.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_home_ic_voice))
        }
        if (getContext() is Activity) {
            refreshNaviItem(Item(TYPE_NAVI_LOCAL, null))
            if (musicIcon != null) {
                musicIcon!!.setImageDrawable(theme.drawable(context, R.drawable.theme_ivi_home_ic_localmusic))
            }
        }
        if (twinSpaceIcon != null) {
            twinSpaceIcon!!.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_home_ic_virhome))
        }
        // Reads the theme again from ThemeManager rather than using the theme argument.
        refreshMirrorIcon()
        resumeType(theme)
    }

    /**
     * Visible only when the VM bridge supports VM, plus a second condition: isAllowUseVmPhoneOnly
     * for an Activity host, or Config.supportVirtualLauncher otherwise.
     */
    open fun refreshTwinSpaceVisible() {
        val visibility =
            if (VMBridge.getImpl().supportVM() && (if (getContext() is Activity) VMBridge.getImpl()
                    .isAllowUseVmPhoneOnly() else Config.supportVirtualLauncher())
            ) VISIBLE else GONE
        L.d(TAG, "refreshTwinSpaceVisible() visibility:" + visibility)
        if (twinSpaceIcon != null) {
            twinSpaceIcon!!.visibility = visibility
            twinSpaceIcon!!.postInvalidate()
        }
    }

    /**
     * Null or empty input returns null so callers can fall back to defaults. A missing "type"
     * reads as 0 and a missing "packageName" reads as an empty string, never null.
     */
    @Throws(JSONException::class)
    private fun parseItem(content: String?): Item? {
        if (content.isNullOrEmpty()) {
            return null
        }
        val jsonObject = JSONObject(content)
        val type = jsonObject.optInt("type")
        val packageName = jsonObject.optString("packageName")
        return Item(type, packageName)
    }

    /**
     * The tag is set before any drawing, so a tap sees the new Item even while an app icon is
     * still loading.
     */
    private fun refreshNaviItem(item: Item) {
        L.d(TAG, "refreshNaviItem() item = $item")
        if (naviIcon != null) {
            naviIcon!!.tag = item
            val theme = ThemeManager.get().theme
            when (item.type) {
                3 -> {
                    if (naviSubscript != null) {
                        naviSubscript!!.setImageResource(R.drawable.theme_ivi_home_ic_mirror_subscript)
                    }
                    // The icon arrives through AppIconLoadListener and is set on naviIcon whenever
                    // the cache delivers it. The type 4 branch makes the same call with true
                    // instead of false.
                    AppIconCacheContainer.getInstance().getLocalAppIconWithBitmap(
                        getContext(),
                        item.packageName,
                        AppIconLoadListener { bitmap: Bitmap ->
                            naviIcon!!.setImageBitmap(
                                bitmap
                            )
                        },
                        false,
                        null
                    )
                }

                4 -> {
                    if (naviSubscript != null) {
                        naviSubscript!!.setImageResource(R.drawable.theme_ivi_home_ic_virhome_subscript)
                    }
                    AppIconCacheContainer.getInstance().getLocalAppIconWithBitmap(
                        getContext(),
                        item.packageName,
                        AppIconLoadListener { bitmap: Bitmap ->
                            naviIcon!!.setImageBitmap(
                                bitmap
                            )
                        },
                        true,
                        null
                    )
                }

                TYPE_NAVI_LOCAL -> {
                    if (naviSubscript != null) {
                        naviSubscript!!.setImageResource(R.drawable.transparent)
                    }
                    // The local navi drawable is applied in the next-draw callback instead of
                    // right away.
                    NextDrawListener.onNextDraw(naviIcon!!) {
                        naviIcon!!.setImageDrawable(theme.drawable(context, R.drawable.theme_ivi_home_ic_navi))
                    }
                }
            }

            // Activity hosts never persist, which matches initSettingPage never reading storage
            // for them.
            if (getContext() is Activity) {
                return
            }
            // Types with no matching branch above, such as 0, still update the tag and storage but
            // keep the old drawable and badge.
            val content = item.item2Json().toString()
            SpUtil.put(context, KEY_NAVI_RECORD, content)
        }
    }

    /**
     * Mirrors refreshNaviItem for the music slot. It has one branch for each local TYPE_OTHER_*
     * value; each clears the badge and sets that type's themed drawable immediately.
     */
    private fun refreshOtherItem(item: Item) {
        L.d(TAG, "refreshOtherItem() item = $item")
        if (musicIcon != null) {
            musicIcon!!.tag = item
            val theme = ThemeManager.get().theme
            when (item.type) {
                3 -> {
                    if (musicSubscript != null) {
                        musicSubscript!!.setImageResource(R.drawable.theme_ivi_home_ic_mirror_subscript)
                    }
                    AppIconCacheContainer.getInstance().getLocalAppIconWithBitmap(
                        getContext(),
                        item.packageName,
                        AppIconLoadListener { bitmap: Bitmap ->
                            musicIcon!!.setImageBitmap(
                                bitmap
                            )
                        },
                        false,
                        null
                    )
                }

                4 -> {
                    if (musicSubscript != null) {
                        musicSubscript!!.setImageResource(R.drawable.theme_ivi_home_ic_virhome_subscript)
                    }
                    AppIconCacheContainer.getInstance().getLocalAppIconWithBitmap(
                        getContext(),
                        item.packageName,
                        AppIconLoadListener { bitmap: Bitmap ->
                            musicIcon!!.setImageBitmap(
                                bitmap
                            )
                        },
                        true,
                        null
                    )
                }

                TYPE_OTHER_MUSIC_LOCAL -> {
                    if (musicSubscript != null) {
                        musicSubscript!!.setImageResource(R.drawable.transparent)
                    }
                    musicIcon!!.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_home_ic_localmusic))
                }

                TYPE_OTHER_MUSIC_QQ -> {
                    if (musicSubscript != null) {
                        musicSubscript!!.setImageResource(R.drawable.transparent)
                    }
                    musicIcon!!.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_home_ic_qqmusic))
                }

                TYPE_OTHER_MUSIC_XMLY -> {
                    if (musicSubscript != null) {
                        musicSubscript!!.setImageResource(R.drawable.transparent)
                    }
                    musicIcon!!.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_home_ic_himalaya))
                }

                TYPE_OTHER_MUSIC_XMLY_RADIO -> {
                    if (musicSubscript != null) {
                        musicSubscript!!.setImageResource(R.drawable.transparent)
                    }
                    musicIcon!!.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_home_ic_radio))
                }

                TYPE_OTHER_WEATHER -> {
                    if (musicSubscript != null) {
                        musicSubscript!!.setImageResource(R.drawable.transparent)
                    }
                    musicIcon!!.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_home_ic_weather))
                }

                TYPE_OTHER_SETTINGS -> {
                    if (musicSubscript != null) {
                        musicSubscript!!.setImageResource(R.drawable.transparent)
                    }
                    musicIcon!!.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_home_ic_personal))
                }

                TYPE_OTHER_PHONE -> {
                    if (musicSubscript != null) {
                        musicSubscript!!.setImageResource(R.drawable.transparent)
                    }
                    musicIcon!!.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_home_ic_tel))
                }

                TYPE_OTHER_BROWSER -> {
                    if (musicSubscript != null) {
                        musicSubscript!!.setImageResource(R.drawable.transparent)
                    }
                    musicIcon!!.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_home_ic_web))
                }
            }
            if (getContext() is Activity) {
                return
            }
            val content = item.item2Json().toString()
            SpUtil.put(context, KEY_OTHER_RECORD, content)
        }
    }

    /**
     * VR being disabled hides the icon. In an Activity with Config.isSdk, supportMotoHome or
     * missing phone speech support also hides it. For example, VR enabled, Activity, SDK,
     * supportPhoneSpeech false gives GONE.
     */
    protected fun getSpeechVisibility(context: Context): Int {
        var visibility = View.VISIBLE
        val disabledVr = EngineManager.isDisableVR()
        if (disabledVr) {
            visibility = View.GONE
        }
        var goneSpeech = false
        if (context is Activity && Config.isSdk()) {
            val config: EcSdkConfig = KeyConfig.sdkConfig()
            goneSpeech = (config.supportMotoHome() || !config.supportPhoneSpeech())
            // The network state is only logged and does not affect the result.
            L.d(TAG, "goneSpeech = $goneSpeech ,net open = " + NetUtils.isOpenNetWork(context))
            if (goneSpeech) {
                visibility = View.GONE
            }
        }
        return visibility
    }

    /**
     * Not called by initView; callers must invoke it to apply the speech visibility.
     */
    open fun refreshSpeechVisible() {
        if (speechIcon != null) {
            speechIcon!!.visibility = getSpeechVisibility(context)
        }
    }

    fun setActionListener(actionListener: OnActionListener) {
        this.actionListener = actionListener
    }

    /**
     * Starts as STATUS_SWITCH, so the menu tap switches pages until setMenuStatus changes it.
     */
    private var menuStatus = STATUS_SWITCH

    fun setMenuStatus(menuStatus: Int) {
        this.menuStatus = menuStatus
    }

    fun setMotoMenuChecked(isChecked: Boolean) {
    }

    /**
     * Besides clearing the twin space selection, this also resets the navi slot to local, which
     * replaces any mirrored or twin space app shown there.
     */
    fun setNaviChecked() {
        refreshNaviItem(Item(TYPE_NAVI_LOCAL, null))
        if (twinSpaceIcon != null) {
            twinSpaceIcon!!.isSelected = false
            twinSpaceIcon!!.isEnabled = true
        }
    }

    /**
     * A disabled view does not dispatch clicks, so the twin space icon ignores taps while it is
     * the checked one.
     */
    fun setTwinSpaceChecked() {
        if (twinSpaceIcon != null) {
            twinSpaceIcon!!.isSelected = true
            twinSpaceIcon!!.isEnabled = false
        }
    }

    /**
     * Clears the selected and disabled state on the twin space, navi and music icons; the mirror,
     * speech and menu icons are left alone.
     */
    open fun resetChecked() {
        if (twinSpaceIcon != null) {
            twinSpaceIcon!!.isSelected = false
            twinSpaceIcon!!.isEnabled = true
        }
        if (naviIcon != null) {
            naviIcon!!.isSelected = false
            naviIcon!!.isEnabled = true
        }
        if (musicIcon != null) {
            musicIcon!!.isSelected = false
            musicIcon!!.isEnabled = true
        }
    }

    /**
     * Only releases the twin space icon; the music icon's own state is not changed.
     */
    fun setMusicChecked() {
        if (twinSpaceIcon != null) {
            twinSpaceIcon!!.isSelected = false
            twinSpaceIcon!!.isEnabled = true
        }
    }

    /**
     * Starts closed, and is updated only through setMirrorStatus, which also redraws the icon.
     */
    private var mirrorStatus = MIRROR_STATUS_CLOSE

    fun setMirrorStatus(status: Int) {
        this.mirrorStatus = status
        refreshMirrorIcon()
    }

    /**
     * With split mirror support, OPEN and CLOSE each have their own overlay drawable, and any
     * other status leaves the drawable unchanged. Without split mirror support the phone mirror
     * drawable is shown whatever the status.
     */
    private fun refreshMirrorIcon() {
        if (mirrorIcon != null) {
            val theme = ThemeManager.get().theme
            if (SplitMirrorManager.getInstance().supportSplitMirror()) {
                when (mirrorStatus) {
                    MIRROR_STATUS_OPEN -> mirrorIcon!!.setImageDrawable(
                        theme.drawable(
                            context,
                            R.drawable.theme_ivi_home_img_overlay_mirror2
                        )
                    )

                    MIRROR_STATUS_CLOSE -> mirrorIcon!!.setImageDrawable(
                        theme.drawable(
                            context,
                            R.drawable.theme_ivi_home_img_overlay_mirror
                        )
                    )
                }
            } else {
                mirrorIcon!!.setImageDrawable(theme.drawable(context, R.drawable.theme_ivi_home_ic_phone_mirror))
            }
        }
    }

    /**
     * Only an Activity host resets the navi slot to local here.
     */
    fun onReceiveClientInfo() {
        if (getContext() is Activity) {
            refreshNaviItem(Item(TYPE_NAVI_LOCAL, null))
        }
    }

    /**
     * These defaults (MENU_TYPE_MAIN_CARD, polymer true) make resumeType show the palace drawable.
     */
    private var polymerType = MENU_TYPE_MAIN_CARD
    private var polymer = true

    fun showPolymerize(polymer: Boolean) {
        this.polymer = polymer
        val theme = ThemeManager.get().theme
        resumeType(theme)
    }

    fun setNaviLocalType() {
        refreshNaviItem(Item(TYPE_NAVI_LOCAL, null))
    }

    /**
     * The visibility change is applied in the next-draw callback, not immediately.
     */
    fun showNavi(show: Boolean) {
        if (naviIcon == null) return
        NextDrawListener.onNextDraw(naviIcon!!) {
            naviIcon!!.visibility = if (show) VISIBLE else GONE
        }
    }

    /**
     * When the Config check on this line is true, the slot is always forced to local music and the
     * requested type is ignored.
     */
    fun setOtherLocalType(type: Int) {
        L.d(TAG, "setOtherLocalType() type = $type")
        if (Config.isFord()) {
            refreshOtherItem(Item(TYPE_OTHER_MUSIC_LOCAL, null))
        } else {
            refreshOtherItem(Item(type, null))
        }
    }

    /**
     * Only reverts a slot that currently shows this same package as a mirrored app (type 3). A
     * twin space entry with the same package is left for onTwinSpaceAppUninstall.
     */
    fun onMirrorAppUninstall(packageName: String) {
        if (CheckAppTypeUtil.isMapType(packageName)) {
            if (naviIcon != null) {
                val tag = naviIcon!!.tag
                if (tag is Item) {
                    if (tag.type == 3 && packageName == tag.packageName) {
                        refreshNaviItem(Item(TYPE_NAVI_LOCAL, null))
                    }
                }
            }
        } else {
            if (musicIcon != null) {
                val tag = musicIcon!!.tag
                if (tag is Item) {
                    if (tag.type == 3 && packageName == tag.packageName) {
                        refreshOtherItem(Item(TYPE_OTHER_MUSIC_LOCAL, null))
                    }
                }
            }
        }
    }

    /**
     * Same as onMirrorAppUninstall, but it matches only type 4 entries.
     */
    fun onTwinSpaceAppUninstall(packageName: String) {
        if (CheckAppTypeUtil.isMapType(packageName)) {
            if (naviIcon != null) {
                val tag = naviIcon!!.tag
                if (tag is Item) {
                    if (tag.type == 4 && packageName == tag.packageName) {
                        refreshNaviItem(Item(TYPE_NAVI_LOCAL, null))
                    }
                }
            }
        } else {
            if (musicIcon != null) {
                val tag = musicIcon!!.tag
                if (tag is Item) {
                    if (tag.type == 4 && packageName == tag.packageName) {
                        refreshOtherItem(Item(TYPE_OTHER_MUSIC_LOCAL, null))
                    }
                }
            }
        }
    }

    fun setMenuIconType(type: Int) {
        // Logs the previous polymerType, because the assignment comes after the log call.
        L.d(TAG, "setMenuIconType mType->" + polymerType)
        this.polymerType = type
        val theme = ThemeManager.get().theme
        resumeType(theme)
    }

    /**
     * Time of the last ACTION_DOWN, in wall-clock milliseconds; it is updated on every down,
     * whether intercepted or not.
     */
    private var lastInterceptTime: Long = 0

    /**
     * While the voice presenter is alive, a down more than 600 ms after the previous down closes
     * the voice UI. Returning true keeps that touch away from the icons, so it does not also
     * trigger a click. For example, with downs at 1000 and 1400 only the first is intercepted, and
     * the second reaches the icons.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val now = System.currentTimeMillis()
            if (VoicePresenter.getPresenter().isAlive() && now - lastInterceptTime > 600) {
                VoiceStateProxy.get().dismissMyDialog()
                VoiceStateProxy.get().destroyVoice()
                lastInterceptTime = now
                return true
            }
            lastInterceptTime = now
        }
        return super.onInterceptTouchEvent(ev)
    }


    /**
     * Each callback is reached from one icon's click listener, shown in initView.
     */
    interface OnActionListener {
        /**
         * On navi task click.
         */
        fun onNaviClick()

        /**
         * On twin space click.
         */
        fun onTwinSpaceClick()

        /**
         * On navi mirror click.
         *
         * @param packageName packageName.
         */
        fun onMirrorAppClick(packageName: String)

        /**
         * On navi twin space click.
         *
         * @param packageName packageName.
         */
        fun onTwinSpaceAppClick(packageName: String)

        /**
         * On speech click.
         *
         * @param from where the speech was started from.
         */
        fun onSpeechClick(from: Int)

        /**
         * On local type click.
         *
         * @param type local type.
         */
        fun onLocalTypeClick(type: Int)

        /**
         * On mirror click.
         *
         * @param status mirror status.
         */
        fun onMirrorClick(status: Int)


        /**
         * onSwitchPageClick and onHomeClick both come from the menu icon; menuStatus chooses which
         * one is called.
         */
        fun onSwitchPageClick()

        fun onHomeClick()


    }

    /**
     * An entry shown on the navi or music icon; [type] is a TYPE_* value,
     * 3 for a mirrored app or 4 for a twin space app.
     */
    inner class Item(val type: Int, val packageName: String?) {
        /**
         * Used by the log calls in the refresh methods.
         */
        override fun toString(): String {
            return "Item(type=" + type + ", packageName=" + packageName + ')'
        }


        /**
         * parseItem reads this format back, so the key names here and there must stay the same.
         */
        fun item2Json(): JSONObject {
            val jsonObject = JSONObject()
            jsonObject.put("type", type)
            // When packageName is null, org.json's put removes the key, so a local Item comes back
            // from parseItem with an empty package name.
            jsonObject.put("packageName", packageName)
            return jsonObject
        }
    }

    companion object {
        const val TAG = "SplitScreenNavigationBar"

        //others
        const val TYPE_OTHER_MUSIC_LOCAL: Int = 10
        /**
         * Values 10 to 17 are the music slot types that refreshOtherItem can draw; the stored type
         * field and onLocalTypeClick use these numbers.
         */
        const val TYPE_OTHER_MUSIC_QQ: Int = 11
        const val TYPE_OTHER_MUSIC_XMLY: Int = 12
        const val TYPE_OTHER_MUSIC_XMLY_RADIO: Int = 13
        const val TYPE_OTHER_WEATHER: Int = 14
        const val TYPE_OTHER_SETTINGS: Int = 15
        const val TYPE_OTHER_PHONE: Int = 16
        const val TYPE_OTHER_BROWSER: Int = 17

        //navi type
        const val TYPE_NAVI_LOCAL: Int = 9

        /**
         * These menu types share the numbers 3 and 4 with the mirrored and twin space Item types,
         * but they are only compared against polymerType.
         */
        const val MENU_TYPE_MAIN_CARD: Int = 3
        const val MENU_TYPE_MAIN_GATHER: Int = 4

        /**
         * Only STATUS_SWITCH is checked directly, in the menu click listener.
         */
        const val STATUS_SWITCH: Int = 0x01
        const val STATUS_HOME: Int = 0x02
        /**
         * Only these two values pick a mirror drawable in refreshMirrorIcon.
         */
        const val MIRROR_STATUS_OPEN: Int = 0x0A
        const val MIRROR_STATUS_CLOSE: Int = 0x0B

        // package names of navigation apps
        val NAVI_APP: List<String> = listOf(
            "com.autonavi.minimap",
            "com.autonavi.amapauto",
            "com.baidu.BaiduMap", "com.baidu.naviauto",
            "com.tencent.map",
            "com.google.android.apps.maps",
            "com.ovital.ovitalMap",
            "com.hema.wxdtdh",
            "com.momorufeng.jiejing",
            "com.aowei.maptools",
            "cld.navi.mainframe"
        )

        // twin space packages whose launch is not shown on the bar
        val FILTER_TWIN_SPACE_APP: List<String> = listOf(
            "com.android.launcher3",
            "com.iflytek.inputmethod",
            "com.iflytek.inputmethod.oem",
            "org.fcitx.fcitx5.android"
        )

        /**
         * SpUtil keys for each slot's JSON record; they are written and read only when the host is
         * not an Activity.
         */
        const val KEY_OTHER_RECORD: String = "KEY_OTHER_RECORD"
        const val KEY_NAVI_RECORD: String = "KEY_NAVI_RECORD"
    }
}
