/*
 * Answers licensing and feature questions from one SdkDispatcherResponse held for a user key.
 * Lists such as channels and flavors are read directly, and every other setting is read through a
 * named entry found by getParameterWithKey. A boolean switch falls back to a default set in its
 * method when the entry is missing, while list entries such as connectType and supportNaviMode are
 * folded into bit flags built from the companion constants. The response is fixed at construction,
 * and the only mutable state is the expiry flag.
 */
package net.fennora.sytaren.config.http

class SdkDispatcher(private val key: String, private val response: SdkDispatcherResponse) {
    companion object {
        /**
         * Navigation modes are distinct bits, so several can be combined with or in one Int, as
         * getNavMode and getBaiduNavMode do.
         */
        const val NAVI_MODE_TYPE_NONE = 0x0
        const val NAVI_MODE_TYPE_CAR = 0x1
        const val NAVI_MODE_TYPE_MOTO = 0x2
        const val NAVI_MODE_TYPE_BICYCLE = 0x4
        const val NAVI_MAP_TYPE_AMAP = 1
        const val NAVI_MAP_TYPE_BAIDU = 2
        /**
         * Connection flags are bits for the same reason; SUPPORT_CONNECT_NULL is set apart from
         * them, and supportConnect and supportFunction return it when a non-empty list held no
         * code they recognise.
         */
        const val SUPPORT_CONNECT_ADB = 0x1
        const val SUPPORT_CONNECT_AOA = 0x2
        const val SUPPORT_CONNECT_WIFI = 0x4
        const val SUPPORT_CONNECT_WIFIDIRECT = 0x8
        const val SUPPORT_CONNECT_NULL = 0x1000

        const val SUPPORT_FUNCTION_WIFI_QR_CONNECT = 0x80
        const val SUPPORT_FUNCTION_BLE_CONNECT = 0x2000

        const val ECP_SPEECH_ENGINE_IFY = 2
        const val ECP_SPEECH_ENGINE_IFY_ADVANCED = 2001
        const val ECP_SPEECH_ENGINE_IFY_PRO = 2002
    }

    val userKey: String
        get() = key

    /**
     * Holds the last expiry answer; isKeyExpired overwrites it from the response on every call, so
     * a value stored by setKeyExpired lasts only until the next isKeyExpired.
     */
    private var keyExpired = false

    fun setKeyExpired(isKeyExpired: Boolean) {
        this.keyExpired = isKeyExpired
    }

    fun isKeyExpired(): Boolean {
        // The response encodes expiry as an Int, where 0 means not expired and any other value
        // means expired.
        keyExpired = response.isExpired != 0
        return keyExpired
    }

    fun isChannelValid(channel: String): Boolean {
        return response.channels?.contains(channel) ?: false
    }

    /**
     * A "*" entry in amapChannels acts as a wildcard that admits every channel; a missing list
     * admits none.
     */
    fun isSupportAmapChannel(channel: String): Boolean {
        response.amapChannels?.let {
            val b1 = it.contains("*")
            val b2 = it.contains(channel)
            return b1 or b2
        }
        return false
    }

    /**
     * Same wildcard rule as the AMap check, applied to baiduMapChannels.
     */
    fun isSupportBaiduMapChannel(channel: String): Boolean {
        response.baiduMapChannels?.let {
            val b1 = it.contains("*")
            val b2 = it.contains(channel)
            return b1 or b2
        }
        return false
    }

    fun isFlavorValid(flavor: String): Boolean {
        return response.flavors?.contains(flavor) ?: false
    }

    fun isStandardFlavorsValid(flavor: String): Boolean {
        return response.standardFlavors?.contains(flavor) ?: false
    }

    /**
     * Reads supportVerifyFlavor, falls back to isSupportVerifyFlavor only when the first entry or
     * its value is absent, and turns verification on when neither is present.
     */
    fun supportVerifyFlavor(): Boolean {
        var param =  response.getParameterWithKey("supportVerifyFlavor")?.value
        if (param != null) {
            return param
        }

        param = response.getParameterWithKey("isSupportVerifyFlavor")?.value
        if (param != null) {
            return param
        }
        return true;
    }

    fun supportPhoneSpeech():Boolean{
        val isPhoneSpeechSupported = response.getParameterWithKey("supportPhoneSpeech")?.value
        if (isPhoneSpeechSupported != null) {
            return isPhoneSpeechSupported
        }
        return true
    }

    fun supportGroup(): Boolean {
        val isSupportGroup = response.getParameterWithKey("supportGroup")?.value
        if (isSupportGroup != null) {
            return isSupportGroup
        }
        return false
    }


    fun supportSpeechFunction(): Boolean {
        val spt5 = response.getParameterWithKey("supportSpeechFunction")?.value
        if (spt5 != null) {
            return spt5
        }
        return true
    }

    fun supportHUD(): Boolean {
        val spt = response.getParameterWithKey("supportHUD")?.value
        if (spt != null) {
            return spt
        }

        return false
    }

    fun getSupportFlavors(): List<String>? {
        return response.flavors
    }

    /**
     * Returns the code only when connectType lists exactly one entry, e.g. ["2"] gives 2, while
     * ["1","2"] or an empty or absent list gives -1; a non-numeric entry makes toInt throw
     * NumberFormatException.
     */
    fun getSingleConnectType(): Int {
        val list = response.getParameterWithKey("connectType")?.children
        list?.let {
            return if (it.isNotEmpty() && it.size == 1) {
                it[0].toInt()
            } else -1
        }
        return -1
    }
    /**
     * A missing connectType means not full, but a present entry with no children counts as full,
     * as does one listing exactly five codes.
     */
    fun isFullConnect():Boolean{
        val cn = response.getParameterWithKey("connectType")
        if(cn==null){
            return false
        }else{
            val eleNum = cn.children?.size?:0
            if(eleNum == 5 || eleNum == 0){
                return true
            }else{
                return false
            }
        }
    }

    /**
     * Maps connectType codes 1, 2 and 4 to the AOA, WIFI and WIFIDIRECT bits and ignores the rest,
     * so ["1","4"] gives 0x2 or 0x8 = 0xA, while ["3"] matches nothing and yields
     * SUPPORT_CONNECT_NULL; an absent or empty list yields null.
     */
    fun supportConnect(): Int? {
        val connParam = response.getParameterWithKey("connectType")?.children
        if (connParam != null) {
            if (connParam.isEmpty()) return null
            var supportFlag = 0x0
            for (s in connParam) {
                when (s.toInt()) {
                    1 -> supportFlag = supportFlag or SUPPORT_CONNECT_AOA
                    2 -> supportFlag = supportFlag or SUPPORT_CONNECT_WIFI
                    4 -> supportFlag = supportFlag or SUPPORT_CONNECT_WIFIDIRECT
                }

            }
            if (supportFlag == 0x0) return SUPPORT_CONNECT_NULL
            return supportFlag
        }
        return null
    }

    /**
     * Reads the same connectType list but picks out codes 3 and 5 as the BLE and Wi-Fi QR
     * functions, so ["3","5"] gives 0x2000 or 0x80 = 0x2080, and a list without those codes gives
     * SUPPORT_CONNECT_NULL.
     */
    fun supportFunction(): Int? {
        val fData = response.getParameterWithKey("connectType")?.children
        if (fData != null) {
            if (fData.isEmpty()) return null
            var fg = 0x0
            for (s in fData) {
                when (s.toInt()) {
                    3 -> fg = (fg or SUPPORT_FUNCTION_BLE_CONNECT)
                    5 -> fg = (fg or SUPPORT_FUNCTION_WIFI_QR_CONNECT)
                }
            }
            if(fg ==0) return SUPPORT_CONNECT_NULL
            return fg
        }
        return null
    }

    /**
     * An absent or empty supportNaviMode defaults to car; otherwise codes -1, 101 and 102 add the
     * car, moto and bicycle bits, so ["-1","102"] gives 0x5, and a list holding only unknown codes
     * gives NAVI_MODE_TYPE_NONE.
     */
    fun getNavMode(): Int {
        return run {
            val naviModeParams = response.getParameterWithKey("supportNaviMode")?.children
            naviModeParams?.let {
                if (it.isEmpty()) NAVI_MODE_TYPE_CAR else {
                    var type = NAVI_MODE_TYPE_NONE
                    for (data in it) {
                        when (data.toInt()) {
                            -1 -> type = type or NAVI_MODE_TYPE_CAR
                            101 -> type = type or NAVI_MODE_TYPE_MOTO
                            102 -> type = type or NAVI_MODE_TYPE_BICYCLE
                        }
                    }
                    type
                }
            } ?: NAVI_MODE_TYPE_CAR
        }
    }

    /**
     * Uses the same code-to-bit mapping as getNavMode, but an absent or empty supportBaiduNaviMode
     * yields NAVI_MODE_TYPE_NONE rather than car.
     */
    fun getBaiduNavMode():Int{
        val baiduModeParams = response.getParameterWithKey("supportBaiduNaviMode")?.children
        var type = NAVI_MODE_TYPE_NONE
        baiduModeParams?.let {
            if ( it.isNotEmpty()) {
                for (data in it) {
                    when (data.toInt()) {
                        -1 -> type = type or NAVI_MODE_TYPE_CAR
                        101 -> type = type or NAVI_MODE_TYPE_MOTO
                        102 -> type = type or NAVI_MODE_TYPE_BICYCLE
                    }
                }
            }
        }
        return type
    }

    /**
     * Each of these switches returns false when its parameter or its value is missing.
     */
    fun isSupportYoutube(): Boolean {
        return response.getParameterWithKey("isSupportYoutube")?.value ?: false
    }

    fun isSupportVoice(): Boolean {
        return response.getParameterWithKey("isSupportVoice")?.value ?: false
    }

    fun isSupportSpotify(): Boolean {
        return response.getParameterWithKey("isSupportSpotify")?.value ?: false
    }

    fun isSupportMapBox() = response.getParameterWithKey("isSupportMapbox")?.value ?: false

    fun isSupportTrackGroup(): Boolean {
        return response.getParameterWithKey("isSupportTrackGroup")?.value ?: false
    }

    /**
     * Checks supportAmapPSN before isCheckMapboxPSN; the first present value is returned, and the
     * default is false.
     */
    fun isSupportCheckMapPSN(): Boolean {
        var param = response.getParameterWithKey("supportAmapPSN")?.value
        if(param !=null){
            return param
        }

        param = response.getParameterWithKey("isCheckMapboxPSN")?.value
        if (param != null) {
            return param
        }
        return false
    }

    fun getTalkieProject() = response.talkieProject

    fun getAntiDisconnection() = response.antiDisconnection
}
