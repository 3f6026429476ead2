/*
 * Walks the user through a queue of runtime, settings-screen and screen-capture permissions held
 * by PermissionRequestManager, one at a time, and reports a single boolean when the activity is
 * destroyed. Work that needs a visible activity goes through runOnceOnResumeFinished, which runs
 * it at once while resumed or queues it until the next onResume. requestNextPermission picks a
 * route for the current permission: a system permission prompt, an intent launch, or a prompt that
 * sends the user to settings. The two result launchers, the settings-return check in onResume and
 * the noResponseRunnable watchdog all end in proceedToNextPermission or
 * finishWithPermissionResult. permissionResult is only read in onDestroy, which passes it to the
 * listener after a delay of 100.
 */
package net.fennora.sytaren

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import net.fennora.sytaren.bridge.DialogBridge
import net.fennora.sytaren.bridge.PermissionBridge
import net.fennora.sytaren.common.PermissionStandardDialog
import net.fennora.sytaren.common.R
import net.fennora.sytaren.common.base.MediaProjectService
import net.fennora.sytaren.common.base.mirror.Layer
import net.fennora.sytaren.common.base.mirror.LayerManager
import net.fennora.sytaren.common.database.dao.SettingsDao
import net.fennora.sytaren.common.inter.StandardOnActionListener
import net.fennora.sytaren.common.utils.CheckFrontAppUtils
import net.fennora.sytaren.permission.CheckingCastScreenPermission
import net.fennora.sytaren.permission.CheckingNotificationBarPermission
import net.fennora.sytaren.permission.CheckingPermission
import net.fennora.sytaren.permission.MirrorPermissionLayer
import net.fennora.sytaren.theme.OnThemeChangedListener
import net.fennora.sytaren.theme.Theme
import net.fennora.sytaren.theme.ThemeManager
import net.fennora.sytaren.utils.DeviceHelper
import net.fennora.sytaren.utils.L
import net.fennora.sytaren.utils.OutlineProvider
import net.fennora.sytaren.utils.PermissionCheck
import net.fennora.sytaren.utils.PermissionRequestManager
import net.fennora.sytaren.utils.PermissionUtils
import net.fennora.sytaren.utils.ScreenBrightnessUtils
import net.fennora.sytaren.utils.SpUtil

/**
 * Registers itself as a theme listener in onCreate and unregisters in onDestroy, so colors follow
 * theme changes while the activity exists.
 */
class PermissionRequestActivity : FragmentActivity(), OnThemeChangedListener {
    /**
     * Both launchers must be registered in onCreate before the activity starts, because
     * registerForActivityResult cannot be called later in the lifecycle.
     */
    private lateinit var permissionsLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var intentLauncher: ActivityResultLauncher<Intent>

    private var imageView: ImageView? = null
    private var titleView: TextView? = null
    private var descView: TextView? = null
    private var rootLayout: ConstraintLayout? = null

    private var dialog: PermissionStandardDialog? = null
    /**
     * The final outcome, false by default, so any finish() that does not set it reports a denial
     * from onDestroy.
     */
    private var permissionResult = false

    /**
     * Holds the "do not ask again" flag read from SpUtil for the permission being requested.
     */
    private var deniedForever = false
    /**
     * Set just before a request starts; used only to log how long the user took to answer.
     */
    private var permissionStartTime: Long = 0

    /**
     * True between onResume and onPause; decides whether runOnceOnResumeFinished runs work now or
     * queues it.
     */
    private var showing = AtomicBoolean(false)

    /**
     * Set when the user is sent to an external screen (settings or an intent) whose outcome is not
     * delivered to a launcher; the next onResume clears it and checks the grant state itself.
     */
    var settingResume: Boolean = false
    var resumeTimes: Int = 0

    /**
     * Synchronized because callers may add from another thread, while onResume drains it under the
     * same lock.
     */
    private val pendingRunnables = Collections.synchronizedCollection<Runnable?>(ArrayList()) // 等待Resume之后可执行的Runnable

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        L.d(TAG, "onCreate")

        val attrs = window.attributes
        // -1f is the window default that follows the system brightness, so any brightness override
        // on this window is cleared.
        if (attrs.screenBrightness != -1f) {
            attrs.screenBrightness = -1f
            window.attributes = attrs
        }
        actionBar?.hide()

        //设置全屏隐藏导航栏的方法
        val decor = window.decorView
        // The legacy flags hide the navigation bar on older releases; from API 30 the insets
        // controller does the same through the newer API.
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        if (SDK_INT >= 30) {
            val controller = window.decorView.windowInsetsController
            controller?.hide(WindowInsets.Type.navigationBars())
        }

        setContentView(R.layout.activity_request_permission)

        imageView = findViewById<ImageView?>(R.id.iv_map)
        titleView = findViewById<TextView?>(R.id.tv_tittle)
        descView = findViewById<TextView?>(R.id.tv_desc)
        rootLayout = findViewById<ConstraintLayout?>(R.id.permission_root)
        imageView?.setImageResource(R.drawable.purview_ic_position)
        rootLayout?.let { OutlineProvider.clipRoundRect(it, R.dimen.r_2) }

        registerPermissionLauncher()
        registerIntentLauncher()

        // The start decision waits until the activity is resumed, and firstLaunch keeps it from
        // also running when onNewIntent queues the same decision. The boolean extra keyed by TAG
        // defaults to true: true starts the request chain directly, false first shows a dialog the
        // user must confirm.
        runOnceOnResumeFinished {
            if (firstLaunch) {
                if (intent.getBooleanExtra(TAG, true)) {
                    PermissionRequestManager.getManager().preRequestPermission()
                    requestNextPermission()
                } else {
                    showBringToFrontDialog()
                }
                firstLaunch = false
            }
        }
        ThemeManager.get().addThemeChangeListener(this)
    }

    /**
     * Advances the queue after the current permission is granted. When the list holds one entry or
     * none (size - 1 <= 0), that entry was the last, so the activity finishes with true. With a
     * list of 3, the listener is told the current entry was granted, the manager moves to the next
     * entry, and requestNextPermission handles it in turn.
     */
    private fun proceedToNextPermission() {
        if (PermissionRequestManager.getManager().getCheckingPermissionList().size - 1 <= 0) {
            finishWithPermissionResult(true)
        } else {
            PermissionRequestManager.getManager().getListener()?.requestedPermissionResult(PermissionRequestManager.getManager().getCheckingPermission(), true)
            PermissionRequestManager.getManager().moveToNextPermission()
            PermissionRequestManager.getManager().preRequestPermission()
            requestNextPermission()
        }
        L.d(TAG, "checkPermissionLooperAfterSuccess checkingPermission = " + PermissionRequestManager.getManager().getCheckingPermission() + " ,checkingPermissions .size() = " + PermissionRequestManager.getManager().getCheckingPermissionList().size)
    }

    private var firstLaunch: Boolean = true

    /**
     * Watchdog posted with delay 2000 after a request that should show a system prompt. The prompt
     * pauses the activity and onPause removes this runnable, so it only fires when nothing
     * appeared; it then finishes with whatever the current permission reports.
     */
    private var noResponseRunnable: Runnable = Runnable {
        val checkingPermission = PermissionRequestManager.getManager().getCheckingPermission()
        if (checkingPermission != null) {
            L.e(TAG, "request permission no response")
            finishWithPermissionResult(CheckingPermission.PermissionState.STATE_GRANT == checkingPermission.checkPermission())
        }
    }

    /**
     * Runs the given work immediately when the activity is resumed, otherwise stores it for
     * onResume. Duplicate checks use the runnable instance, so two lambdas built by separate calls
     * are both kept. A null runnable does nothing.
     */
    private fun runOnceOnResumeFinished(runnable: Runnable?) {
        if (runnable != null) {
            if (isShowing()) {
                runnable.run()
            } else {
                try {
                    synchronized(pendingRunnables) {
                        if (!pendingRunnables.contains(runnable))
                            pendingRunnables.add(runnable)
                    }
                } catch (e: Exception) {
                    L.e(TAG, "runOnceOnResumeFinished e = $e")
                }
            }
        }
    }

    companion object {
        const val TAG: String = "PermissionRequestActivity"
    }

    /**
     * A denial ends the whole chain: later permissions in the list are not requested and the
     * listener later receives false.
     */
    private fun handlePermissionOutcome(granted: Boolean) {
        if (granted) {
            proceedToNextPermission()
        } else {
            permissionResult = false
            finish()
            overridePendingTransition(0, 0)
        }
    }

    /**
     * Posted to the UI thread because callers can come from launcher or executor callbacks; it
     * shows the icon, title and description of whichever permission is current when it runs.
     */
    private fun refreshPermissionViewOnUi() {
        runOnUiThread {
            val checkingPermission: CheckingPermission? = PermissionRequestManager.getManager().getCheckingPermission()
            if (checkingPermission != null) {
                imageView?.setImageResource(checkingPermission.getIconOnPhone())
                titleView?.setText(checkingPermission.getContentOnPhone())
                descView?.setText(checkingPermission.getDescOnPhone())
            }
        }
    }

    private fun finishWithPermissionResult(result: Boolean) {
        // Cancels the pending UI/overlay runnable so the car-side layer is not shown after the
        // activity has started finishing.
        CBThreadPoolExecutor.removeOnMainDelayRunnable(showPermissionUiRunnable)
        permissionResult = result
        L.d(TAG, "onPermissionResult = $result")
        finish()
        // Zero animations make the close instant instead of playing the default transition.
        overridePendingTransition(0, 0)
    }

    /**
     * Decides how to request the current permission. An empty list finishes at once with the
     * default false result. A permission that is missing or not yet granted is handled in queued
     * work; one already granted skips straight to proceedToNextPermission.
     */
    private fun requestNextPermission() {
        if (PermissionRequestManager.getManager().getCheckingPermissionList().size <= 0) {
            L.ps(TAG, "error when requestPermissionsForFennoRa  checkingPermission = " + PermissionRequestManager.getManager().getCheckingPermission() + " checkingPermissions = " + PermissionRequestManager.getManager().getCheckingPermissionList())
            finish()
            return
        }
        PermissionRequestManager.getManager().preRequestPermission()
        val currentPermission = PermissionRequestManager.getManager().getCheckingPermission()
        if (currentPermission == null || CheckingPermission.PermissionState.STATE_GRANT != currentPermission.checkPermission()) {
            L.e(TAG, "preRequestPermissions checkingPermission = " + PermissionRequestManager.getManager().getCheckingPermission())
            // Runs only while resumed, since the launchers and dialogs below need a foreground
            // activity.
            runOnceOnResumeFinished {
                CBThreadPoolExecutor.removeOnMainDelayRunnable(showPermissionUiRunnable)
                // The removal before posting keeps a single pending copy when this path runs again
                // for the next permission.
                CBThreadPoolExecutor.runOnMainThread(showPermissionUiRunnable, 300)
                refreshPermissionViewOnUi()

                val checkingPermission: CheckingPermission? = PermissionRequestManager.getManager().getCheckingPermission()
                if (checkingPermission != null) {
                    // A null permission array is reported to the listener as an empty array.
                    val permissions: Array<String> = checkingPermission.getPermissions() ?: arrayOf<String>()
                    PermissionRequestManager.getManager().getListener()?.onReadyRequest(permissions)
                }

                run {
                    val checkingPermission: CheckingPermission? = PermissionRequestManager.getManager().getCheckingPermission()
                    if (checkingPermission != null) {
                        // Permissions of this kind are requested directly without the rationale
                        // logic. Only the screen-capture kind reports through the intent launcher,
                        // so it gets the watchdog; the others rely on the settingResume check in
                        // onResume.
                        if (checkingPermission.isEasyConnectingPermission()) {
                            permissionStartTime = System.currentTimeMillis()
                            checkingPermission.requestPermission(this@PermissionRequestActivity, permissionsLauncher, intentLauncher)
                            if (checkingPermission is CheckingCastScreenPermission) {
                                CBThreadPoolExecutor.runOnMainThread(noResponseRunnable, 2000)
                            } else {
                                settingResume = true
                            }
                        } else {
                            // The flag is written by the multiple-permissions callback when no
                            // requested permission asks for a rationale after a result.
                            deniedForever = SpUtil.getBoolean(this@PermissionRequestActivity, checkingPermission.requestRationaleKey, false)
                            L.d(TAG, "deniedForever:$deniedForever ,permissionType = " + checkingPermission.permissionType() + " ,permissions = " + Arrays.toString(checkingPermission.getPermissions()))
                            // The group may already be granted outside this flow, so it is skipped
                            // without prompting.
                            if (PermissionCheck.checkPermissionGrant(checkingPermission.getPermissions()!!)) {
                                proceedToNextPermission()
                            } else {
                                if (deniedForever) {
                                    // For a group marked "do not ask again", below API 34 the user
                                    // is sent to a settings prompt. On API 34 and later the same
                                    // happens unless the first permission is READ_MEDIA_IMAGES, in
                                    // which case the code falls through and asks the system again,
                                    // without the watchdog. An empty permission array also goes to
                                    // the settings prompt.
                                    if (SDK_INT < 34) {
                                        permissionStartTime = System.currentTimeMillis()
                                        showSettingPromptOnUi()
                                        return@runOnceOnResumeFinished
                                    } else if (checkingPermission.getPermissions()!!.isNotEmpty()) {
                                        if ((checkingPermission.getPermissions()!!.get(0))!!.equals(Manifest.permission.READ_MEDIA_IMAGES)) {
                                            permissionStartTime = System.currentTimeMillis()
                                        } else {
                                            permissionStartTime = System.currentTimeMillis()
                                            showSettingPromptOnUi()
                                            return@runOnceOnResumeFinished
                                        }
                                    } else {
                                        permissionStartTime = System.currentTimeMillis()
                                        showSettingPromptOnUi()
                                        return@runOnceOnResumeFinished
                                    }
                                } else {
                                    // A normal first request: the watchdog covers the case where
                                    // the system shows no prompt.
                                    permissionStartTime = System.currentTimeMillis()
                                    CBThreadPoolExecutor.runOnMainThread(noResponseRunnable, 2000)
                                }
                                checkingPermission.requestPermission(this@PermissionRequestActivity, permissionsLauncher, intentLauncher)
                            }
                        }
                    }
                }
            }
        } else {
            L.e(TAG, "permissionGrant checkingPermission = " + PermissionRequestManager.getManager().getCheckingPermission())
            proceedToNextPermission()
        }
    }

    /**
     * Runs after a delay of 300 so a fast system prompt can cancel it first; the launchers and
     * finishWithPermissionResult remove it. It hides the local panel for settings-type permissions
     * or ones flagged "do not ask again", and keeps one MirrorPermissionLayer on top of
     * LayerManager when the manager says to show on the car.
     */
    private val showPermissionUiRunnable: Runnable = Runnable {
        val checkingPermission = PermissionRequestManager.getManager().getCheckingPermission()
        if (checkingPermission != null) {
            val requestRationaleKey = checkingPermission.requestRationaleKey
            val isRationale = SpUtil.getBoolean(this@PermissionRequestActivity, requestRationaleKey, false) //不再询问
            rootLayout?.visibility = if (checkingPermission.isEasyConnectingSettingPermission() || isRationale) View.GONE else View.VISIBLE
            if (PermissionRequestManager.getManager().showPermissionOnCar()) {
                val top: Layer? = LayerManager.get().getTop()
                // If a permission layer is already on top it is reset rather than stacked a second
                // time.
                if (top !is MirrorPermissionLayer) {
                    val permissionLayer: MirrorPermissionLayer = MirrorPermissionLayer()
                    permissionLayer.initData(PermissionRequestManager.getManager().getCheckingPermissionList())
                    LayerManager.get().add(permissionLayer)
                } else {
                    top.resetDisplay()
                }
            }
        }
    }

    /**
     * Handles results of intents started by permission objects. Screen-capture results are stored
     * on the permission, may start projection, and are reported both to the chain and to
     * PermissionBridge. Any other intent counts as granted only for RESULT_OK.
     */
    private fun registerIntentLauncher() {
        intentLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(),
            { result: ActivityResult ->
                val checkingPermission = PermissionRequestManager.getManager().getCheckingPermission()
                if (checkingPermission != null) {
                    CBThreadPoolExecutor.removeOnMainDelayRunnable(showPermissionUiRunnable)
                    if (checkingPermission is CheckingCastScreenPermission) {
                        val castScreenPermission = checkingPermission
                        castScreenPermission.setResult(result)
                        L.d(TAG, "registerIntentLauncher CheckingCastScreenPermission: resultCode=${result.resultCode}")
                        if (result.resultCode == Activity.RESULT_OK) {
                            // Projection is started here only when the permission asks for it and
                            // MediaProjectService reports that data is being received.
                            if (castScreenPermission.isNeedStartServiceAfterPermission() && MediaProjectService.isDataReceiving()) {
                                PermissionBridge.getImpl().startMirrorProjectionPermission(result)
                            }
                            // Success is handled after a delay of 500, while a refusal is handled
                            // at once.
                            CBThreadPoolExecutor.runOnMainThread({
                                handlePermissionOutcome(true)
                                PermissionBridge.getImpl().onHandleMediaProjectionPermission(true)
                            }, 500)
                        } else {
                            handlePermissionOutcome(false)
                            PermissionBridge.getImpl().onHandleMediaProjectionPermission(false)
                        }
                    } else {
                        val granted = result.resultCode == RESULT_OK
                        handlePermissionOutcome(granted)
                    }
                }
                L.d(TAG, "registerIntentLauncher result = $result")
            })
    }

    /**
     * Handles system permission prompts. A null result or an empty map counts as granted, since
     * all() is true for no entries; one false value denies the whole group.
     */
    private fun registerPermissionLauncher() {
        permissionsLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(), { result ->
            CBThreadPoolExecutor.removeOnMainDelayRunnable(showPermissionUiRunnable)
            val ret = result == null || result.values.all { it }

            val checkingPermission = PermissionRequestManager.getManager().getCheckingPermission()
            if (checkingPermission != null) {
                // shouldShowRequestPermissionRationale is false both after "do not ask again" and
                // after a grant, so the flag is written in both cases. The next
                // requestNextPermission then treats the group as denied forever if it is still not
                // granted.
                val hasRationale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkingPermission.getPermissions()
                    ?.any { shouldShowRequestPermissionRationale(it) }
                    ?: false

                if (!hasRationale) {
                    SpUtil.put(this@PermissionRequestActivity, checkingPermission.requestRationaleKey, true)
                }

                val permissionEndTime = System.currentTimeMillis() - permissionStartTime
                L.d(TAG, "registerForActivityResult ret = " + ret + " ,rationale = " + hasRationale + " ,permissionEndTime = " + permissionEndTime)
                handlePermissionOutcome(ret)
            }
        })
    }

    /**
     * Used when the launch extra is false. It shows a confirm dialog naming the current
     * permission; confirming starts the normal chain, while cancel, back or a cancel click ends it
     * with false.
     */
    private fun showBringToFrontDialog() {
        PermissionRequestManager.getManager().preRequestPermission()
        val checkingPermission: CheckingPermission? = PermissionRequestManager.getManager().getCheckingPermission()
        if (checkingPermission != null) {
            dialog = PermissionStandardDialog(this)

            refreshPermissionViewOnUi()

            dialog?.let {
                it.setTitle(null)
                it.setContent(String.format(Locale.getDefault(), "请开启%s", checkingPermission.getPermissionTittle()))
                it.setCanceledOnTouchOutside(false)
                it.setEnterText(getString(R.string.to_setting))
                // Dismissal clears the field so onDestroy does not dismiss a dialog that is
                // already gone.
                it.setOnDismissListener { dialog_: DialogInterface? -> dialog = null }
                it.setOnCancelListener { dialog1: DialogInterface? ->
                    L.d(TAG, "showBringToFont OnCancel")
                    finishWithPermissionResult(false)
                }
                it.setActionListener(object : StandardOnActionListener() {
                    override fun onCancelClick() {
                        L.d(TAG, "showBringToFont onCancelClick")
                        finishWithPermissionResult(false)
                    }

                    override fun onEnterClick() {
                        L.d(TAG, "showBringToFont onEnterClick")
                        PermissionRequestManager.getManager().preRequestPermission()
                        requestNextPermission()
                    }
                })
                it.show()
            }
        }
    }

    /**
     * Sends the user toward settings for a permission that can no longer be prompted. In
     * split-screen mode no dialog is shown: notification-bar permission makes its own request and
     * others open settings directly. Otherwise DialogBridge may show the dialog; when it returns
     * false a local PermissionStandardDialog is used instead. Each route that leaves for settings
     * sets settingResume so onResume checks the result.
     */
    private fun showSettingPromptOnUi() {
        runOnUiThread({
            if (MediaProjectService.getInstance().isSplitScreenMode()) {
                rootLayout?.setVisibility(View.GONE)
                val checkingPermission = PermissionRequestManager.getManager().getCheckingPermission()
                if (checkingPermission is CheckingNotificationBarPermission) {
                    checkingPermission.requestPermission(this@PermissionRequestActivity, permissionsLauncher, intentLauncher)
                } else PermissionUtils.skipSetting(this@PermissionRequestActivity)
                settingResume = true
            } else if (DialogBridge.getImpl().showPermissionDialog(getString(R.string.pemission_tips), PermissionRequestManager.getManager().getContent(), object : StandardOnActionListener() {
                    override fun onCancelClick() {
                        finishWithPermissionResult(false)
                    }

                    override fun onEnterClick() {
                        PermissionUtils.skipSetting(this@PermissionRequestActivity)
                        settingResume = true
                    }

                    override fun onCenterEnterClick() {
                        PermissionUtils.skipSetting(this@PermissionRequestActivity)
                        settingResume = true
                    }
                })) {
                L.ps(TAG, "showToSetting")
            } else {
                dialog = PermissionStandardDialog(this@PermissionRequestActivity)
                dialog!!.setTitle(null)
                dialog!!.setContent(String.format(Locale.getDefault(), "请开启%s", PermissionRequestManager.getManager().getCheckingPermission()?.getPermissionTittle()))
                dialog!!.setEnterText(getString(R.string.to_setting))
                dialog!!.setCanceledOnTouchOutside(false)
                dialog!!.setOnCancelListener {
                    L.d(TAG, "showToSetting OnCancel")
                    finishWithPermissionResult(false)
                }
                dialog!!.setOnDismissListener {
                    dialog = null
                }
                dialog!!.setActionListener(object : StandardOnActionListener() {
                    override fun onCancelClick() {
                        L.d(TAG, "showToSetting onCancelClick")
                        finishWithPermissionResult(false)
                    }

                    override fun onEnterClick() {
                        L.d(TAG, "showToSetting onEnterClick")
                        PermissionUtils.skipSetting(this@PermissionRequestActivity)
                        settingResume = true
                    }
                })
                dialog!!.show()
            }
        })
    }

    /**
     * Reports the resumed state tracked by showing.
     */
    fun isShowing(): Boolean {
        return showing.get()
    }

    /**
     * The listener is read before reset() is called, and it is notified after a delay of 100
     * together with endRequestPermission. Queued runnables are dropped, so work waiting for a
     * resume that never comes is not run.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
        }
        val listener: PermissionCheck.RequestResultListener? = PermissionRequestManager.getManager().getListener()
        PermissionRequestManager.getManager().reset()
        CBThreadPoolExecutor.runOnMainThread({
            listener?.onResult(permissionResult)
            PermissionRequestManager.getManager().endRequestPermission()
        }, 100)
        ThemeManager.get().removeThemeChangeListener(this)
        pendingRunnables.clear()
    }

    /**
     * A new intent only starts the chain if no launch has happened yet; an activity already
     * running its queue ignores the extra. resumeTimes restarts its count from zero.
     */
    protected override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        L.d(TAG, "onNewIntent")
        resumeTimes = 0
        runOnceOnResumeFinished {
            if (intent != null) {
                val showPermissionOnCar = intent.getBooleanExtra(TAG, true)
                if (firstLaunch) {
                    if (showPermissionOnCar) {
                        PermissionRequestManager.getManager().preRequestPermission()
                        requestNextPermission()
                    } else {
                        showBringToFrontDialog()
                    }
                    firstLaunch = false
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Cleared first so anything scheduled from now on is queued rather than run while not in
        // the foreground.
        showing.set(false)
        // Leaving the foreground usually means a system prompt appeared, so the no-response
        // watchdog is cancelled.
        CBThreadPoolExecutor.removeOnMainDelayRunnable(noResponseRunnable)
        L.d(TAG, "set isPaused = true")
    }

    override fun onResume() {
        super.onResume()

        // Set before the queue is drained so any runOnceOnResumeFinished call made by a drained
        // runnable runs at once instead of adding to the collection being iterated.
        showing.set(true)

        // Coming back from settings or an intent: after a delay of 500 the current permission is
        // checked first by its own state, then by its permission array. Either grant advances the
        // chain; anything else, including a missing listener or permission, finishes with false.
        if (settingResume) {
            settingResume = false
            CBThreadPoolExecutor.runOnMainThread({
                if (PermissionRequestManager.getManager().getListener() != null && PermissionRequestManager.getManager().getCheckingPermission() != null) {
                    val checkingPermission = PermissionRequestManager.getManager().getCheckingPermission() ?: return@runOnMainThread

                    if (CheckingPermission.PermissionState.STATE_GRANT == checkingPermission.checkPermission()) {
                        proceedToNextPermission()
                        return@runOnMainThread
                    }

                    val permissions = checkingPermission.getPermissions()
                    if (permissions != null && permissions.isNotEmpty()
                        && PermissionCheck.checkPermissionGrant(permissions)
                    ) {
                        proceedToNextPermission()
                        return@runOnMainThread
                    }
                }
                finishWithPermissionResult(false)
            }, 500)
        }
        // Re-applies the stored "keep screen on" setting each time the activity returns to the
        // foreground.
        ScreenBrightnessUtils.refreshScreenAlwaysLight(SettingsDao.getInstance(this.applicationContext).queryScreenAlwaysLight(this.applicationContext))

        resumeTimes++
        L.d(TAG, "resumeTimes = $resumeTimes")
        // Runs every queued runnable in insertion order, then empties the queue so each runs once.
        synchronized(pendingRunnables) {
            for (runnable in pendingRunnables) {
                L.d(TAG, "onResume() waitExecuteRunnable: " + runnable)
                runnable!!.run()
            }
            pendingRunnables.clear()
        }
    }

    override fun onThemeChanged(theme: Theme) {
        rootLayout?.setBackgroundColor(theme.color(R.color.c_popup_bg))
        titleView?.setTextColor(theme.color(R.color.c_t1))
        descView?.setTextColor(theme.color(R.color.c_t2))
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Full-screen adjustment is reapplied when focus returns, and only while
        // CheckFrontAppUtils reports a current activity.
        if (hasFocus && CheckFrontAppUtils.getCurrentActivity() != null) {
            DeviceHelper.adapterFullScreen(this)
        }
    }
}
