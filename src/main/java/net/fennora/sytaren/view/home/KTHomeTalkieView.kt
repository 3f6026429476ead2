/*
 * A home-screen card for talk-back: it inflates its layout, binds the top area and two bottom
 * areas to static HomeTalkBackPresenter actions, and swaps the talk icon for the current speaker's
 * avatar and name. Speaking updates come two ways, as presenter callbacks through
 * IHomeTalkBackView and as IM playback events through OnImPlayingListener, and both end in
 * onUpdateRoomMessage. Edit mode turns off clicks on all three areas and cancelling restores them.
 * Each constructor runs initViews before building the presenter, and onDestroy releases the
 * presenter.
 */
package net.fennora.sytaren.view.home

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import net.fennora.sytaren.common.base.ImDispatcher
import net.fennora.sytaren.common.base.inter.OnImPlayingListener
import net.fennora.sytaren.common.home.IHomeType
import net.fennora.sytaren.common.home.IKTHomeCallBackmanager
import net.fennora.sytaren.common.utils.KTUtils
import net.fennora.sytaren.ec.R
import net.fennora.sytaren.navi.driver.view.i.IHomeTalkBackView
import net.fennora.sytaren.navi.driver.view.p.HomeTalkBackPresenter
import net.fennora.sytaren.navi.helper.bean.ImMessage
import net.fennora.sytaren.utils.GlideClrcleTransform

class KTHomeTalkieView : AbstractKTHomeCardView, IHomeTalkBackView, OnImPlayingListener {
    private lateinit var rlTalkieTop: View
    private lateinit var rlTalkieBottomLeft: View
    private lateinit var rlTalkieBottomRight: View
    private lateinit var ivTalkie: ImageView //按住说话
    private lateinit var ivSpeaker: ImageView //讲话的时候显示头像
    private lateinit var tvUserName: TextView //讲话的时候名称
    private lateinit var tvRoomName: TextView
    /**
     * Assigned in every constructor only after initViews, so all lateinit views are bound before
     * the presenter is given this view.
     */
    private val presenter: HomeTalkBackPresenter

    constructor(context: Context): super(context){
        initViews()
        presenter = HomeTalkBackPresenter(this.context, this)
    }

    constructor(context: Context, attrs: AttributeSet):super(context, attrs){
        initViews()
        presenter = HomeTalkBackPresenter(this.context, this)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int):super(context, attrs, defStyle){
        initViews()
        presenter = HomeTalkBackPresenter(this.context, this)
    }

    private fun initViews(){
        // Clears any existing children first, so the inflated layout is the only content attached
        // to this card.
        removeAllViews()
        View.inflate(context, R.layout.view_home_talkie_kt_port, this)
        rlTalkieTop = findViewById(R.id.rl_top_talkie)
        rlTalkieBottomLeft = findViewById(R.id.rl_bottom_talkie_left)
        rlTalkieBottomRight = findViewById(R.id.rl_bottom_talkie_right)
        val ivTalkieBottomRight: ImageView = findViewById(R.id.iv_bottom_talkie_right)
        ivTalkie = findViewById(R.id.iv_talkie)
        ivSpeaker = findViewById(R.id.iv_speaker)
        tvUserName = findViewById(R.id.tv_name)
        tvRoomName = findViewById(R.id.tv_room_name)

        KTUtils.ktClick(rlTalkieTop) { speechTalkieTopClick() }

        //按下说话
        KTUtils.ktClick(rlTalkieBottomLeft) { speechTalkie(0) }
        // The left area sends type 0 on a click and 1 on a long click, and the right area sends 2;
        // speechTalkie passes these codes unchanged to HomeTalkBackPresenter.microphoneClick.
        KTUtils.ktLongClick(rlTalkieBottomLeft) { speechTalkie(1) }
        KTUtils.ktClick(rlTalkieBottomRight) { speechTalkie(2) }
    }

    fun onDestroy(){
        presenter.destroy()
    }

    fun speechTalkie(type: Int) {
        HomeTalkBackPresenter.microphoneClick(context, type)
    }

    fun speechTalkieTopClick() {
        // Leaves home edit status before opening the card; the safe call means nothing is
        // refreshed when no callback is registered.
        IKTHomeCallBackmanager.getInstance().ikthOmeCallBack?.refreshHomeCardEditStatus(false)
        HomeTalkBackPresenter.cardClick(context, true)
    }

    fun onLogin(){
        presenter.resetTalkie()
    }

    fun onLogout(){
        presenter.resetTalkie()
    }

    override fun enterEditStatus() {
        // Only the top area has its pressed state cleared, so a press in progress there does not
        // stay highlighted while editing.
        rlTalkieTop.isPressed = false
        rlTalkieTop.isClickable = false
        rlTalkieTop.isLongClickable = false
        rlTalkieBottomLeft.isClickable = false
        rlTalkieBottomLeft.isLongClickable = false
        rlTalkieBottomRight.isClickable = false
        rlTalkieBottomRight.isLongClickable = false
    }

    /**
     * Re-enables long click on every area, including the top and right areas, which register only
     * a click handler in initViews.
     */
    override fun cancelEditStatus() {
        rlTalkieTop.isClickable = true
        rlTalkieTop.isLongClickable = true
        rlTalkieBottomLeft.isClickable = true
        rlTalkieBottomLeft.isLongClickable = true
        rlTalkieBottomRight.isClickable = true
        rlTalkieBottomRight.isLongClickable = true
    }

    override fun getItemView(): View {
        return this
    }

    override fun getTopView(): View {
        return rlTalkieTop
    }

    /**
     * Simulates a tap on the top area, so it runs whatever click handler initViews attached there.
     */
    override fun topClick() {
        rlTalkieTop.performClick()
    }

    override fun onJoinRoom() {
    }

    /**
     * Shows the fixed default title and reports muted, though onUpdateGMute does nothing in this
     * class.
     */
    override fun onNoJoinRoom() {
        tvRoomName.text = "对讲"
        onUpdateGMute(true)
    }

    override fun onUpdateGMute(isGMute: Boolean) {
    }

    override fun onUpdateMicrophoneState(state: Int) {
    }

    override fun onUpdateRoomMember(memberSize: String?) {
    }

    override fun onUpdateRoomMessage(message: ImMessage?) {
        // A null message or any other type leaves the card unchanged.
        when (message?.type) {
            ImMessage.Type.MEMBER_SPEAKING -> {
                ivTalkie.visibility = View.GONE
                tvUserName.text = message.user.displayName
                tvUserName.visibility = View.VISIBLE
                ivSpeaker.visibility = View.VISIBLE
                // The avatar is cached on disk, cropped by the circle transform and shown without
                // a fade.
                val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transform(GlideClrcleTransform())
                        .dontAnimate()
                Glide.with(context).load(message.user.avatar).apply(options).into(ivSpeaker)
            }
            ImMessage.Type.MEMBER_SPEAK_FINISH -> {
                // Reverses the speaking state: name cleared and hidden, avatar hidden, talk icon
                // shown again.
                tvUserName.text = ""
                tvUserName.visibility = View.GONE
                ivSpeaker.visibility = View.GONE
                ivTalkie.visibility = View.VISIBLE
            }
            else -> {

            }
        }
    }

    override fun onUpdateRoomName(roomName: String?) {
        tvRoomName.text = roomName
    }

    /**
     * Identifies this card as the IM card among the home cards.
     */
    override fun getIHomeType(): IHomeType = IHomeType.IM

    override fun onPlayImStart(userId: String?) {
        // If no speaking user is found for the id, the card is not updated.
        val user = ImDispatcher.get().getSpeakingUser(userId)
        user?.let {
            onUpdateRoomMessage(ImMessage(ImMessage.Type.MEMBER_SPEAKING, user))
        }
    }

    override fun onPlayImPause() {

    }

    override fun onPlayImEnd() {
        // The finish message carries no user; that branch reads only the type.
        onUpdateRoomMessage(ImMessage(ImMessage.Type.MEMBER_SPEAK_FINISH))
    }
}
