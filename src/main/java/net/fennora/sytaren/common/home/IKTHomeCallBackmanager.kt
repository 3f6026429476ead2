package net.fennora.sytaren.common.home

/**
 * Holds the phone home view (KTHomeMainView) so that other pages can ask it to refresh after a
 * login or an edit.
 */
class IKTHomeCallBackmanager private constructor() {

    interface IKTHOmeCallBack {
        fun refreshHomeUserIcon()

        fun refreshHomeCardEditStatus(isEdit: Boolean)
    }

    /**
     * Holds one callback at a time. A new assignment replaces the old one, and it stays null until
     * something sets it, so callers must check for null.
     */
    var ikthOmeCallBack: IKTHOmeCallBack? = null

    companion object {
        private val instance = IKTHomeCallBackmanager()

        @JvmStatic
        fun getInstance(): IKTHomeCallBackmanager = instance
    }
}
