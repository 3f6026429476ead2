/*
 * Defines the binary and JSON messages of a remote-display protocol, and derives video encoder
 * sizes and instrument-cluster layout numbers from them. ReqBase wraps the 8-byte little-endian
 * command header. ReqConfigCapture parses a capture request, scales its size and rounds it to
 * 16-pixel steps, and keeps the chosen encoder size per displayId in a static map;
 * RlyConfigCapture builds the matching reply. ReqConfigCaptureExtend parses JSON view areas into
 * ViewArea objects and a ViewAreaConfig, whose initDisplayArea reads the current capture request
 * from MediaProjectService to clamp the display rectangle and pick normal or simple layout values.
 * ReqScreenEvent decodes and encodes touch and key events, and the trailing constants name ports,
 * commands, replies, errors and capture-mode bits.
 */
package net.fennora.sytaren.utils;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fennora.sytaren.HardCodec;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.SplitMirrorManager;
import net.fennora.sytaren.common.base.SplitMirrorManagerInterface;
import net.fennora.sytaren.common.debug.DebugManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Protocol {


    /**
     * 画面转向:1 横屏  2 竖屏  3 横屏圆形 4 竖屏圆形
     *touch Mode
     * 0 单点触摸
     * 1 多点触摸
     */
    public static class ReqConfigCapture {
        /** The encoder's maximum size; when the hardware limit is unknown, 1920x1080 is used. */
        private static Point hardCodecMaxSize() {
            Point size = HardCodec.getHardCodecSupportMaxSize("video/avc");
            return size != null ? size : new Point(1920, 1080);
        }

        /**
         * deviceWidth and deviceHeight hold the requested size after scaling by rvScaleRatio and
         * the 16-pixel rounding in byteArrayToFields; minQuality and maxQuality are stored as raw
         * shorts and only read by toString.
         */
        private short deviceWidth, deviceHeight, minQuality, maxQuality;
        /**
         * Takes the last two bytes of the optional 8-byte block, so the buffer position reaches
         * byte 32, where the HUID text starts; nothing else reads these bytes.
         */
        private final byte[] reserved = new byte[2];
        /**
         * Filled only when at least 8 bytes follow the 24-byte header; otherwise they keep 0,
         * which means no capture-mode flags, single-point touch and displayId 0.
         */
        private byte capScreenMode, touchMode, orientation, displayId, videoType;
        private int wantFps, wantEncoder, supportCodec, bitRate;
        /**
         * Holds the UTF-8 text after byte 32 of the request, or an empty string when the request
         * is 32 bytes or shorter, so it is never null after parsing.
         */
        private String encryptedHUID;
        private byte supportExtendProtocol;
        // 默认普通形状屏幕（1 普通屏幕，2 圆形屏幕）
        private int screenShape = 1;
        private final float rvScaleRatio;
        /**
         * Static and keyed by displayId, so every instance shares it; each constructor call
         * replaces it with an empty map, dropping sizes cached for earlier requests.
         */
        private static Map<Byte, Point> mCacheVideoSize = new HashMap<>();


        public ReqConfigCapture(byte[] data) {
            mCacheVideoSize = new HashMap<>();
            // Read before byteArrayToFields because parsing multiplies the received size by it; a
            // later change to the debug value does not rescale an already parsed request.
            rvScaleRatio = DebugManager.get().getRvScaleRatio();
            byteArrayToFields(data);
        }

        @Override
        public String toString() {
            return String.format(
                    Locale.ENGLISH, "rvScaleRatio:%s, deviceWidth:%d,deviceHeight:%d,wantFps:%d,wantEncoder:%d,supportCodec:%d,"
                            + "minQuality:%d,maxQuality:%d,bitRate:%d,capScreenMode:%d,getEncryptedHUID:%s,"
                            + "touchMode:%d,orientation:%d,displayId:%d,videoType:%d,supportExtendProtocol:%d",
                    rvScaleRatio,
                    deviceWidth, deviceHeight, wantFps, wantEncoder, supportCodec,
                    minQuality, maxQuality, bitRate, capScreenMode,
                    encryptedHUID,
                    touchMode, orientation, displayId,
                    videoType, supportExtendProtocol);
        }


        public void byteArrayToFields(byte[] data) {
            // Little-endian layout: width and height shorts at 0 and 2, wantFps int at 4,
            // wantEncoder int at 8, supportCodec int at 12, minQuality and maxQuality shorts at 16
            // and 18, bitRate int at 20, the optional block at 24 and HUID text from 32. Fewer
            // than 24 bytes makes a get call throw BufferUnderflowException.
            ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            short useWidth = byteBuffer.getShort();
            short useHeight = byteBuffer.getShort();

            // Example: a 1280x720 request with rvScaleRatio 1.5 gives 1920x1080; the float product
            // is truncated and then narrowed to short.
            deviceWidth = (short) (useWidth * rvScaleRatio);
            deviceHeight = (short) (useHeight * rvScaleRatio);

            // The split-mirror manager receives the scaled size before the 16-pixel rounding
            // below, and only when the singleton is the concrete SplitMirrorManager.
            SplitMirrorManagerInterface iSplitMirrorManager = SplitMirrorManager.getInstance();
            if (iSplitMirrorManager instanceof SplitMirrorManager){
                ((SplitMirrorManager)iSplitMirrorManager).setRVSize(deviceWidth, deviceHeight);
            }
            // Clearing the low four bits rounds down to a multiple of 16; the remainder decides
            // below whether to round up instead.
            int sixteenBitWidth = deviceWidth & 0xfffffff0;
            int sixteenBitHeight = deviceHeight & 0xfffffff0;
            L.d(TAG, String.format("deviceSize(%s,%s) sixteenBitSize(%s,%s)", deviceWidth, deviceHeight, sixteenBitWidth, sixteenBitHeight));

            // When rounding down would lose more than 8 pixels, 15 is added so the later &
            // 0xfffffff0 in the size calculations lands on the next multiple of 16. Example: 1917
            // (1904 + 13) becomes 1932 and aligns to 1920, while 1080 (1072 + 8) is kept and
            // aligns to 1072.
            if ((deviceWidth - sixteenBitWidth) > 8) {
                deviceWidth += 0x000f;
            }

            if ((deviceHeight - sixteenBitHeight) > 8) {
                deviceHeight += 0x000f;
            }

            wantFps = byteBuffer.getInt();
            wantEncoder = byteBuffer.getInt();
            // A wantEncoder of 0 is replaced by 1, so getWantEncoder never reports 0.
            if (wantEncoder == 0) {
                wantEncoder = 1;
            }
            supportCodec = byteBuffer.getInt();
            minQuality = byteBuffer.getShort();
            maxQuality = byteBuffer.getShort();
            bitRate = byteBuffer.getInt();
            // The optional block is 8 bytes: capScreenMode, touchMode, orientation, displayId,
            // videoType, supportExtendProtocol and 2 reserved bytes.
            if (byteBuffer.remaining() >= 8) {
                capScreenMode = byteBuffer.get();
                touchMode = byteBuffer.get();
                orientation = byteBuffer.get();
                // Round orientations 3 and 4 are folded into plain horizontal 1 and vertical 2,
                // with roundness moved to screenShape 2; any other value, including 0, keeps its
                // orientation and sets screenShape back to 1.
                if (orientation == SCREEN_ORIENTATION_HORIZONTAL_ROUND) {
                    orientation = SCREEN_ORIENTATION_HORIZONTAL;
                    screenShape = 2;// 圆形屏幕
                } else if (orientation == SCREEN_ORIENTATION_VERTICAL_ROUND){
                    orientation = SCREEN_ORIENTATION_VERTICAL;
                    screenShape = 2;// 圆形屏幕
                } else{
                    screenShape = 1;
                }
                displayId = byteBuffer.get();
                videoType = byteBuffer.get();
                supportExtendProtocol = byteBuffer.get();
                byteBuffer.get(reserved);
            }
            // The limit, not the position, decides: every byte past offset 32 becomes the HUID. A
            // limit above 32 means more than 8 bytes followed the header, so the optional block
            // was read and the position is already 32.
            if (byteBuffer.limit() > 32) {
                byte[] byteEncryptedHUID = new byte[byteBuffer.limit() - 32];
                byteBuffer.get(byteEncryptedHUID);
                encryptedHUID = new String(byteEncryptedHUID, StandardCharsets.UTF_8);
            } else {
                encryptedHUID = "";
            }
        }

        public short getDeviceWidth() {
            return deviceWidth;
        }

        public boolean isSupportMiltPoint() {
            // Only bit 0 of touchMode counts: 0x03 reports multi-point, 0x02 does not.
            return (touchMode & 0x01) == 0x01;
        }

        public boolean disableMultiThreadEncode() {
            // Each CSM_ flag is its own bit of capScreenMode; for example 0x0A sets this flag
            // (0x02) and the FIX_RATE flag (0x08) but not CPU coding (0x04).
            return (capScreenMode & Protocol.CSM_DISABLE_MULTI_THREAD_CODEC) == Protocol.CSM_DISABLE_MULTI_THREAD_CODEC;
        }

        public boolean forceSoftEncode() {
            return (capScreenMode & Protocol.CSM_CODEC_WITH_CPU) == Protocol.CSM_CODEC_WITH_CPU;
        }


        public int capScreenMode() {
            return capScreenMode;
        }

        public boolean useFixBitrate() {
            return (capScreenMode & CSM_CODEC_USE_FIX_RATE) == CSM_CODEC_USE_FIX_RATE;
        }

        public int getOrientation() {
            return orientation;
        }

        public int getScreenShape() {
            return screenShape;
        }

        public int getDisplayId() {
            return displayId;
        }

        @kotlin.Deprecated(message = "VIDEO_TYPE_")
        public int getVideoType() {
            return videoType;
        }

        public byte getSupportExtendProtocol() {
            return supportExtendProtocol;
        }

        public Point getDeviceVideoSize() {
            // One specific application package uses the longest-side limit of useMaxCalculate;
            // every other package uses the area limit of useAreaCalculate, which also caches its
            // result.
            if("com.oplus.ocar".equals(MainApplication.getInstance().getPackageName())){
                return useMaxCalculate();
            }else{
                return useAreaCalculate(displayId, deviceWidth, deviceHeight, true);
            }
        }

        /**
         * Aligns both sides down to 16 and, only if the longer side exceeds the longer side of the
         * hardware AVC limit, lowers it in steps of 16 until it fits and derives the other side
         * from the unaligned ratio. Example: 2560x1440 with a 1920x1080 limit gives bound 1920 and
         * other side 1920 / 1.777... = 1080, aligned to 1072, so 1920x1072.
         */
        private Point useMaxCalculate() {
            short videoWidth = deviceWidth;
            short videoHeight = deviceHeight;
            double videoRate = (double) videoWidth / videoHeight;

            final int phoneMinW = 1920;
            final int phoneMinH = 1080;
            Point phoneDisplaySize = DisplayMetricsUtil.getPhoneDisplaySize(MainApplication.getInstance());
            // These phone-based bounds only feed the log below; the result depends on the hardware
            // limit alone.
            int videoMaxW = Math.min(phoneMinW, phoneDisplaySize.x);
            int videoMaxH = Math.min(phoneMinH, phoneDisplaySize.y);
            Math.max(videoMaxW, videoMaxH);
            L.d(TAG, String.format(
                    "useMaxCalculate() videoSize:(%s, %s), videoMaxSize:(%s, %s), videoRate:%s, phoneSize:%s",
                    videoWidth, videoHeight,
                    videoMaxW, videoMaxH, videoRate,
                    phoneDisplaySize));

            Point supportMaxSize = hardCodecMaxSize();
            int maxW = supportMaxSize.x;
            int maxH = supportMaxSize.y;
            int supportMaxBound = Math.max(maxW, maxH);

            L.d(TAG, String.format("useMaxCalculate() supportMaxSize:%s videoMaxSize:(%s, %s)",
                    supportMaxSize, maxW, maxH));
            Point result = new Point(videoWidth & 0xfffffff0, videoHeight & 0xfffffff0);

            // Orientation is judged on the aligned size; a square result counts as portrait.
            boolean isHengping =  result.x > result.y;
            int videoBound = Math.max(result.x, result.y);
            int OutBound = Math.min(result.x, result.y);
            if (videoBound > supportMaxBound) {
                while (videoBound > supportMaxBound) {
                    videoBound -= 16;
                }
                if (isHengping) {
                    // Landscape derives the height as bound / ratio, portrait derives the width as
                    // bound * ratio, and both are aligned down to 16.
                    OutBound = (int) (videoBound / videoRate) & 0xfffffff0;
                } else {
                    OutBound = (int) (videoBound * videoRate) & 0xfffffff0;
                }
            }
            Point finalSize;
            if (isHengping) {
                finalSize = new Point(videoBound, OutBound);
            } else {
                finalSize = new Point(OutBound, videoBound);
            }
            // The very Point returned is stored under displayId for getCacheVideoSize.
            mCacheVideoSize.put(displayId, finalSize);
            L.d(TAG, String.format("useMaxCalculate() maxSize(%s, %s) finalSize:%s"
                    , maxW, maxH, finalSize));
            return finalSize;
        }
        /**
         * Caps the encoded area rather than either side. The first budget is the phone screen,
         * raised to at least 800x480, cut to the preset size of the current EncodeQuality. Being
         * static, it also sizes displays outside an instance; putCache false leaves the shared map
         * untouched.
         */
        public static Point useAreaCalculate(byte displayId, int deviceWidth, int deviceHeight, boolean putCache) {
            int videoWidth = deviceWidth;
            int videoHeight = deviceHeight;
            double videoRate = (double) videoWidth / videoHeight;

            // For HIGH the preset is the hardware AVC limit; other levels supply their own width()
            // and height().
            EncodeQuality encodeQuality = MediaProjectService.getInstance().getEncodeQuality();
            Point supportMaxSize;
            if (encodeQuality == EncodeQuality.HIGH){
                supportMaxSize = hardCodecMaxSize();
            }else {
                supportMaxSize = new Point(encodeQuality.width(), encodeQuality.height());
            }
            Point phoneDisplaySize = DisplayMetricsUtil.getPhoneDisplaySize(MainApplication.getInstance());
            // Example: a 2400x1080 phone at HIGH with a 1920x1080 hardware limit gives a budget of
            // 1920 x 1080 = 2073600, so a 1280x720 request fits and is returned unchanged.
            int videoMaxW = Math.max(phoneDisplaySize.x, 800);
            int videoMaxH = Math.max(phoneDisplaySize.y, 480);

            videoMaxW = Math.min(supportMaxSize.x, videoMaxW);
            videoMaxH = Math.min(supportMaxSize.y, videoMaxH);
            L.d(TAG, String.format(
                    "useAreaCalculate() videoSize(%s, %s), supportMaxSize:%s, videoMaxSize:(%s, %s), videoRate:%s, phoneSize:%s",
                    videoWidth, videoHeight,
                    supportMaxSize, videoMaxW, videoMaxH, videoRate,
                    phoneDisplaySize));

            // Both sides are aligned down to 16 first, so even a request within budget loses up to
            // 15 pixels per side.
            Point result = new Point(videoWidth & 0xfffffff0, videoHeight & 0xfffffff0);
            int videoArea = result.x * result.y;
            int supportMaxArea = videoMaxW * videoMaxH;
            // Only when the aligned area is over the budget is the budget widened to the full
            // preset size, at most the hardware AVC size (for HIGH the hardware size itself); the
            // loop then trims the longer side by 16 and derives the other side from the ratio
            // until the area fits. Example: a 1920x1080 request, aligned to 1920x1072, stays so
            // at HIGH with a 1920x1080 hardware limit and becomes 1280x720 at LOW.
            if (videoArea > supportMaxArea) {
                Point hardMaxSize = hardCodecMaxSize();
                videoMaxW = Math.min(supportMaxSize.x, hardMaxSize.x);
                videoMaxH = Math.min(supportMaxSize.y, hardMaxSize.y);
                supportMaxArea = videoMaxW * videoMaxH;
                L.d(TAG, String.format("useAreaCalculate() supportMaxSize:%s videoMaxSize:(%s, %s)"
                        , supportMaxSize, videoMaxW, videoMaxH));
                // Each pass rechecks which side is longer. Example: 2560x1440 against a 2073600
                // budget steps through 2544x1424, 2528x1408 and so on, and stops at 1920x1072
                // (area 2058240), since 1936x1088 would still be 2106368.
                while (result.x * result.y > supportMaxArea) {
                    if (result.x > result.y) {
                        videoWidth = result.x - 16;
                        videoHeight = (int) (videoWidth / videoRate);

                        result.x = videoWidth & 0xfffffff0;
                        result.y = videoHeight & 0xfffffff0;
                    } else {
                        videoHeight = result.y - 16;
                        videoWidth = (int) (videoHeight * videoRate);

                        result.x = videoWidth & 0xfffffff0;
                        result.y = videoHeight & 0xfffffff0;
                    }
                }
            }
            // The same Point object is stored and returned, so a caller changing it also changes
            // the cached value.
            if(putCache){
                mCacheVideoSize.put(displayId, result);
            }
            L.d(TAG, String.format("useAreaCalculate() maxSize(%s,%s) finalSize(%s,%s)"
                    , videoMaxW, videoMaxH
                    , result.x, result.y));
            return result;
        }

        public Point getCacheVideoSize(){
            // A size stays cached per displayId until a new ReqConfigCapture clears the map; a
            // missing or non-positive entry is recomputed through getDeviceVideoSize, which caches
            // it again.
            Point cache = mCacheVideoSize.get(displayId);
            if (cache == null || cache.x <= 0 || cache.y <= 0 ){
                cache = getDeviceVideoSize();
            }
            return cache;
        }

        public short getDeviceHeight() {
            return deviceHeight;
        }

        public int getWantFps() {
            return wantFps;
        }

        public int getWantEncoder() {
            return wantEncoder;
        }

        public int getSupportCodec() {
            return supportCodec;
        }

        public int getBitRate() {
            // A bitrate of 0 on the wire is reported as 3000000.
            return bitRate==0?3000000: bitRate;
        }

        public String getEncryptedHUID() {
            return encryptedHUID;
        }

        public static int size() {
            // 32 is the 24-byte header plus the optional block; the HUID text follows it.
            return 32;
        }


        public int getEncodeThreadCnt() {
            // Only the disable flag forces a count of 1; otherwise 0 is returned and no count is
            // set here.
            if (disableMultiThreadEncode()) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Plain holder for one received message: header token, length and command type plus the
     * payload; cmdType starts at -1 until assigned.
     */
    public static class RecvWrap {
        public int token;
        public short dataLength;
        public short cmdType = -1;
        public byte[] data = null;
    }


    public static class Version {
        private int version = 0;

        /**
         * Get version
         *
         * @param buffer data
         * @return int
         */
        public static int getVersion(byte[] buffer) {
            return ByteUtils.getInt(buffer);
        }

        public int getVersion() {
            return version;
        }
    }

    public static class ReqBase {
        /**
         * The 8-byte header: cmdType short at 0, length short at 2, token int at 4, little-endian.
         * Every accessor uses absolute indexes, so the buffer position never moves and the getters
         * and setters can be called in any order.
         */
        private final byte[] mRealByteBuffer = new byte[8];
        private final ByteBuffer mByteBuffer;
        private byte[] mExtData;

        public ReqBase() {
            mByteBuffer = ByteBuffer.wrap(mRealByteBuffer).order(ByteOrder.LITTLE_ENDIAN);
        }

        public ReqBase(byte[] data) {
            mByteBuffer = ByteBuffer.wrap(mRealByteBuffer).order(ByteOrder.LITTLE_ENDIAN);
            byteArrayToFields(data);
        }

        public short getCmdType() {
            return mByteBuffer.getShort(0);
        }

        public void setCmdType(short cmdType) {
            mByteBuffer.putShort(0, cmdType);
        }


        public short getCmdLength() {
            return mByteBuffer.getShort(2);
        }

        public void setCmdLength(short cmdLength) {
            mByteBuffer.putShort(2, cmdLength);
        }

        public void setCmdToken(int token) {
            mByteBuffer.putInt(4, token);
        }

        public int getCmdToken() {
            return mByteBuffer.getInt(4);
        }

        public byte[] toByteArray() {
            // Returns the backing array itself, so setters called afterwards change bytes the
            // caller already holds.
            return mRealByteBuffer;
        }


        public static int size() {
            return 8;
        }

        public void byteArrayToFields(byte[] data) {
            // Anything other than exactly 8 bytes is ignored and the header keeps its previous
            // contents, all zero for a new instance.
            if (data.length != 8) {
                return;
            }
            System.arraycopy(data, 0, mRealByteBuffer, 0, 8);
        }

        public void setExtData(byte[] extData) {
            this.mExtData = extData;
        }

        /**
         * 获取当前指令要控制的displayId
         */
        public int getDisplayId() {
            // Without extension data the command targets DEFAULT_DISPLAY_ID 0; otherwise the first
            // extension byte is used, sign-extended, so 0xFF gives -1.
            if (this.mExtData == null || this.mExtData.length == 0) {
                return Protocol.DEFAULT_DISPLAY_ID;
            } else {
                return this.mExtData[0];
            }
        }
    }

    /**
     * arm->rv给rv定义的单独类
     */
    public static class ReqConfigCaptureExtend {
        private ViewAreaConfig viewAreaConfig;

        public ReqConfigCaptureExtend(byte[] strData) {
            // Expects JSON such as
            // {"viewAreaConfig":{"initArea":..,"viewCount":..,"viewAreas":[{..}]},"screenPhysicsSize":{"physWidth":..,"physHeight":..}}.
            // Malformed text throws from the JSONObject constructor before viewAreaConfig is
            // assigned, so it stays null; a missing viewAreaConfig key also leaves it null.
            try {
                String viewAreaString = new String(strData, 0, strData.length, StandardCharsets.UTF_8);
                L.d(TAG, "ReqConfigCaptureExtend str:" + viewAreaString);
                JSONObject jsonObject = new JSONObject(viewAreaString);
                JSONObject viewAreaConfigObject = jsonObject.optJSONObject("viewAreaConfig");
                if (viewAreaConfigObject != null) {
                    viewAreaConfig = new ViewAreaConfig();
                    viewAreaConfig.initArea = viewAreaConfigObject.optInt("initArea");
                    viewAreaConfig.viewCount = viewAreaConfigObject.optInt("viewCount");
                    JSONArray viewAreasArray = viewAreaConfigObject.optJSONArray("viewAreas");
                    if (viewAreasArray != null) {
                        // Entries of viewAreas that are not objects are skipped, so the list can
                        // be shorter than the array and than viewCount.
                        viewAreaConfig.viewAreas = new ArrayList<>(viewAreasArray.length());
                        for (int i = 0; i < viewAreasArray.length(); i++) {
                            JSONObject viewAreaObject = viewAreasArray.optJSONObject(i);
                            if (viewAreaObject != null) {
                                ViewArea viewArea = ViewArea.convert(viewAreaObject);
                                viewAreaConfig.viewAreas.add(viewArea);
                            }
                        }
                    }
                    //添加仪表屏幕的尺寸参数
                    JSONObject screenObject = jsonObject.optJSONObject("screenPhysicsSize");
                    // The physical size has to be set before initDisplayArea, which reads it;
                    // mirrorFeature is still 0 at that point, so calShowNorMode decides from the
                    // physical size unless data is missing.
                    viewAreaConfig.setScreenPhysicsSize(ViewArea.convertPhysicSize(screenObject));

                    // 初始化仪表配置
                    viewAreaConfig.initDisplayArea();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        public ViewAreaConfig getViewAreaConfig() {
            return viewAreaConfig;
        }

        @Override
        public String toString() {
            return "ReqConfigCaptureExtend{" +
                    "viewAreaConfig=" + viewAreaConfig +
                    '}';
        }
    }

    /**
     * Holds the parsed view areas and the layout numbers initDisplayArea derives from the first
     * one. circleShowHudWidth and circleTopHudMargin are set only on the simple path, the HUD,
     * cross and service-area heights only on the normal path, and the four margins on either path
     * when a safe area exists.
     */
    public static class ViewAreaConfig {
        private int initArea;
        /**
         * 2 forces simple layout and 1 normal layout in calShowNorMode; any other value, including
         * the default 0, lets the physical diagonal decide. Calling the setter later does not
         * recompute the layout.
         */
        private int mirrorFeature = 0;
        private int viewCount;

        private Rect displayRect;// 镜像内容显示区域
        /**
         * 仪表屏幕分辨率
         */
        private List<ViewArea> viewAreas;
        /**
         * 仪表屏幕物理尺寸信息
         */
        private ScreenPhysicsSize screenPhysicsSize;

        public ScreenPhysicsSize getScreenPhysicsSize() {
            return screenPhysicsSize;
        }

        public void setScreenPhysicsSize(ScreenPhysicsSize screenPhysicsSize) {
            this.screenPhysicsSize = screenPhysicsSize;
        }

        public int getMirrorFeature() {
            return mirrorFeature;
        }

        public void setMirrorFeature(int mirrorFeature) {
            this.mirrorFeature = mirrorFeature;
        }

        /**
         * 初始化 边距 默认值，长宽，两边省略范围
         */
        private int circleTopHudMargin;// 开启了安全区，都基于安全区域来设置
        private int circleShowHudWidth;// 开启了安全区，都基于安全区域来设置
        /**
         * The full size of the first view area, assigned before calShowNorMode reads disPlayWidth.
         */
        private int disPlayWidth, disPlayHeight;


        /**
         * The first view area's safe area, or null when it has none; when present, layout sizes
         * and margins are measured from it.
         */
        private ViewArea safeArea;
        // 正常仪表逻辑所用字段
        private int commonHudWidth, commonHudHeight;
        /**
         * Distances from the safe area to each edge of the view area; they stay 0 without a safe
         * area.
         */
        private int commonMarginStart, commonMarginENd, commonMarginBottom, commonMarginTop;
        // 导航转向区的宽度
        private int commonRoadNameMaxWidth;
        // cross高度，及与服务区栏的高度
        private int commonCrossEnlargeHeight;
        private int commonServerAreaHeight;

        public int getInitArea() {
            return initArea;
        }

        public void setInitArea(int initArea) {
            this.initArea = initArea;
        }

        public int getViewCount() {
            return viewCount;
        }

        public void setViewCount(int viewCount) {
            this.viewCount = viewCount;
        }

        public List<ViewArea> getViewAreas() {
            return viewAreas;
        }

        public void setViewAreas(List<ViewArea> viewAreas) {
            this.viewAreas = viewAreas;
        }

        public int getTopHudMargin() {
            return circleTopHudMargin;
        }

        public int getShowHudWidth() {
            return circleShowHudWidth;
        }

        public int getDisPlayWidth() {
            return disPlayWidth;
        }

        public int getDisPlayHeight() {
            return disPlayHeight;
        }

        public ViewArea getSafeArea() {
            return safeArea;
        }

        public int getCommonHudWidth() {
            return commonHudWidth;
        }

        public int getCommonHudHeight() {
            return commonHudHeight;
        }

        public int getCommonMarginTop() {
            return commonMarginTop;
        }

        public int getCommonMarginStart() {
            return commonMarginStart;
        }

        public int getCommonMarginENd() {
            return commonMarginENd;
        }

        public int getCommonMarginBottom() {
            return commonMarginBottom;
        }

        public int getCommonRoadNameMaxWidth() {
            return commonRoadNameMaxWidth;
        }

        public int getCommonCrossEnlargeHeight() {
            return commonCrossEnlargeHeight;
        }

        public int getCommonServerAreaHeight() {
            return commonServerAreaHeight;
        }

        public Rect getDisplayRect() {
            return displayRect;
        }

        private void initDisplayArea() {
            // With no view areas nothing is computed and displayRect stays null; only the first
            // view area is ever used.
            if (viewAreas == null || viewAreas.size() <= 0) {
                return;
            }

            // The clamp below applies only when MediaProjectService already holds a capture
            // request; otherwise the view size is used as is.
            ReqConfigCapture reqConfigCapture = MediaProjectService.getInstance().getReqConfigCapture();

            ViewArea viewArea = viewAreas.get(0);
            if (viewArea != null) {
                displayRect = new Rect();
                displayRect.left = viewArea.getOriginX();
                displayRect.top = viewArea.getOriginY();
                int targetWidth = viewArea.getWidth();
                int targetHeight = viewArea.getHeight();
                if (reqConfigCapture != null) {
                    // Each side is clamped to the parsed capture size. Example: a 1920x720 view
                    // area at (0,0) with a 1280x720 capture request gives displayRect
                    // (0,0,1280,720).
                    targetWidth = viewArea.getWidth() > reqConfigCapture.deviceWidth ? (int) reqConfigCapture.deviceWidth : viewArea.getWidth();
                    targetHeight = viewArea.getHeight() > reqConfigCapture.deviceHeight ? (int) reqConfigCapture.deviceHeight : viewArea.getHeight();
                }
                displayRect.right = viewArea.getOriginX() + targetWidth;
                displayRect.bottom = viewArea.getOriginY() + targetHeight;
                L.d(TAG, "viewArea = " + GsonUtils.toJson(viewArea));
                float ratio = viewArea.getWidth() * 1.0F / viewArea.getHeight();
                this.disPlayWidth = viewArea.getWidth();
                this.disPlayHeight = viewArea.getHeight();
                this.safeArea = viewArea.getSafeArea();
                // 非圆形屏且使用普通布局
                if (!OrientationManager.isScreenCircle() && calShowNorMode(screenPhysicsSize, mirrorFeature, safeArea)) {
                    if (safeArea == null) {
                        L.d(TAG, "initDisplayArea: safeArea == null");
                        // 正常仪表使用，创作中心使用
                        commonHudHeight = (int) (viewArea.getHeight() * 0.4F);
                        // 双方各留出5dp的间隙
                        int gap2 = DimenUtil.dp2PixelSize(MainApplication.getInstance(), 5.0F);
                        // Cross-enlarge height starts equal to the HUD height, 40% of the view; if
                        // two of them plus two gaps overflow the height, it becomes what is left.
                        // Example: height 80 with a 10-pixel gap gives HUD 32, and 64 + 20 > 80,
                        // so cross = 80 - 32 - 20 = 28.
                        commonCrossEnlargeHeight = commonHudHeight;
                        if (commonCrossEnlargeHeight * 2 + gap2 * 2 > viewArea.getHeight()) {
                            commonCrossEnlargeHeight = viewArea.getHeight() - commonCrossEnlargeHeight - gap2 * 2;
                        }
                        // Same rule at 30% for the service-area height; on a 720-pixel view it
                        // stays 216, since 432 plus two small gaps fit.
                        commonServerAreaHeight = (int) (viewArea.getHeight() * 0.3F);
                        if (commonServerAreaHeight * 2 + gap2 * 2 > viewArea.getHeight()) {
                            commonServerAreaHeight = viewArea.getHeight() - commonServerAreaHeight - gap2 * 2;
                        }
                        // Returning here skips the final log, and the margins keep 0.
                        return;
                    } else {
                        // 正常仪表使用，创作中心使用
                        commonHudHeight = (int) (safeArea.getHeight() * 0.4F);
                        // Margins run from the safe area to the view edges. Example: a 1920x720
                        // view with a safe area at (100,50) sized 1720x620 gives start 100, end
                        // 100, top 50 and bottom 50.
                        commonMarginTop = safeArea.getOriginY();
                        commonMarginENd = viewArea.getWidth() - safeArea.getWidth() - safeArea.getOriginX();
                        commonMarginStart = safeArea.getOriginX();
                        commonMarginBottom = viewArea.getHeight() - safeArea.getHeight() - safeArea.getOriginY();
                        // 双方各留出5dp的间隙
                        int gap2 = DimenUtil.dp2PixelSize(MainApplication.getInstance(), 5.0F);
                        commonCrossEnlargeHeight = commonHudHeight;
                        // Same overflow rule as the branch above, measured against the safe-area
                        // height instead of the whole view.
                        if (commonCrossEnlargeHeight * 2 + gap2 * 2 > safeArea.getHeight()) {
                            commonCrossEnlargeHeight = safeArea.getHeight() - commonCrossEnlargeHeight - gap2 * 2;
                        }
                        commonServerAreaHeight = (int) (safeArea.getHeight() * 0.3F);
                        if (commonServerAreaHeight * 2 + gap2 * 2 > safeArea.getHeight()) {
                            commonServerAreaHeight = safeArea.getHeight() - commonServerAreaHeight - gap2 * 2;
                        }
                    }
                } else {
                    L.d(TAG, "initDisplayArea: isScreenCircle");
                    // Reached either for a round screen or when calShowNorMode chose simple
                    // layout; the log text covers both.
                    setSimpleParams(viewArea, ratio, screenPhysicsSize);
                }
                L.d(TAG, "initDisplayArea disPlayWidth = " + disPlayWidth + ", constraintLayoutWith = " + circleShowHudWidth + ", marginTop = " + circleTopHudMargin + ", ratio = " + ratio);
            }
        }

        /**
         * Returns true for normal layout. A missing physical size, a missing safe area or a zero
         * physical side default to normal; mirrorFeature 2 and 1 then force simple or normal
         * before any size is computed.
         */
        public boolean calShowNorMode(ScreenPhysicsSize screenPhysicsSize, int mirrorFeature, ViewArea safeArea) {
            L.d(TAG, "calShowNorMode: screenPhysicsSize = " + (screenPhysicsSize != null ? screenPhysicsSize.toString() : null) + " mirrorFeature = " + mirrorFeature + " safeArea = " + safeArea);
            if (screenPhysicsSize == null) {
                L.d(TAG, "calShowNorMode: 没有屏幕尺寸参数 默认普通布局  screenPhysicsSize == null");
                return true;
            }
            if (safeArea == null) {
                L.d(TAG, "calShowNorMode: 没有安全区域 默认普通布局 safeArea == null");
                return true;
            }
            // A NaN side, as produced for an empty string, passes this check; the ratio then
            // becomes NaN, the final comparison returns false and simple layout is chosen.
            if (screenPhysicsSize.physWidth == 0 || screenPhysicsSize.physHeight == 0) {
                L.d(TAG, "calShowNorMode:没有屏幕screenPhysicsSize 当作普通布局 screenPhysicsSize.physWidth == 0 || screenPhysicsSize.physHeight == 0");
                return true;
            }
            // 2: 简易模式
            if (mirrorFeature == 2) {
                L.d(TAG, "calShowNorMode: 仪表配置简易模式  mirrorFeature == MIRROR_FEATURE_HUD_ELEMENT_SIMPLE");
                return false;
            }
            // 1: 普通模式
            if (mirrorFeature == 1) {
                L.d(TAG, "calShowNorMode: 仪表配置普通模式  mirrorFeature == MIRROR_FEATURE_HUD_ELEMENT_NORMAL");
                return true;
            }
            // int over float is float division, giving pixels per physical unit, and the safe-area
            // diagonal in pixels is divided by it. Example: 1920 over 8 is 240; a 1200x900 safe
            // area has diagonal 1500, so 6.25 > 4.5 and normal layout is chosen.
            double ratio = disPlayWidth / screenPhysicsSize.physWidth;
            double viewAreaForWidth_length = Math.sqrt(Math.pow(safeArea.getWidth(), 2) + Math.pow(safeArea.getHeight(), 2));
            double physicsSizeMm = viewAreaForWidth_length / ratio;// 仪表尺寸是以英寸为单位
            L.d(TAG, "calShowNorMode: 计算仪表尺寸 safeAreaSize  = " + physicsSizeMm + "  大于4.5是普通模式");
            return physicsSizeMm > 4.5;
        }

        /**
         * 记录圆形屏适配参数
         *
         * @param screenPhysicsSize 屏幕物理尺寸，可能为空
         */
        private void setSimpleParams(ViewArea viewArea, float ratio, ScreenPhysicsSize screenPhysicsSize) {
            L.ps(TAG, "setSimpleParams: ");
            if (viewArea == null) {
                L.e(TAG, "setSimpleParams: viewArea = null");
                return;
            }
            // 先确定显示区
            int showAreaWidth;
            int showAreaHeight;
            // Reads the same safe area that initDisplayArea already stored.
            this.safeArea = viewArea.getSafeArea();
            // 安全区不存在
            if (this.safeArea == null) {
                // Without a safe area the show area is 80% of the view width at full height; with
                // one it is the safe area, and the four margins are recorded as on the normal
                // path.
                showAreaWidth = (int) (viewArea.getWidth() * 0.8F);
                showAreaHeight = viewArea.getHeight();
            } else {
                showAreaWidth = safeArea.getWidth();
                showAreaHeight = safeArea.getHeight();
                commonMarginTop = safeArea.getOriginY();
                commonMarginENd = viewArea.getWidth() - safeArea.getWidth() - safeArea.getOriginX();
                commonMarginStart = safeArea.getOriginX();
                commonMarginBottom = viewArea.getHeight() - safeArea.getHeight() - safeArea.getOriginY();
            }
            // By default 95% of the show width is kept. With a positive physical width, radioWm is
            // the pixel length of 8/160 of a physical unit; if 2.5% of the width is less than
            // that, twice radioWm is trimmed instead. Example: disPlayWidth 1920 over physWidth 2
            // gives 960 and radioWm 48, so a 1000-pixel width keeps 1 - 96/1000 = 0.904, or 904
            // pixels. A NaN width keeps 0.95.
            float radio_1 = 0.95F;
            if (screenPhysicsSize != null && screenPhysicsSize.physWidth > 0) {
                // 这里采用 px 为单位计算
                float ratioPx = disPlayWidth / screenPhysicsSize.physWidth;
                // 这里计算 8dp 在 view 上的实际宽度
                float radioWm = ratioPx * 8.0F / 160.0F;
                if (0.025F * showAreaWidth < radioWm) {// 计算比例，如果边距大于截取比例
                    radio_1 = 1.0f - radioWm * 2.0F / showAreaWidth;
                }
            }
            circleShowHudWidth = (int) (showAreaWidth * radio_1);
            // 距离展示区 3% 的上边距
            circleTopHudMargin = (int) (0.03f * showAreaHeight);
            if (safeArea != null) {
                circleTopHudMargin = circleTopHudMargin + safeArea.getOriginY();
            }
        }
    }

    /**
     * Position and size of one screen region in pixels; because convert recurses, a safe area is
     * itself a ViewArea and can nest another.
     */
    public static class ViewArea {
        /**
         * 屏幕id
         */
        private int index;

        /**
         * 屏幕原点横坐标
         */
        private int originX;

        /**
         * 屏幕原点纵坐标
         */
        private int originY;

        /**
         * 屏幕宽度
         */
        private int width;

        /**
         * 屏幕高度
         */
        private int height;

        /**
         * 安全显示区域, 未开启为null
         */
        private ViewArea safeArea;

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getOriginX() {
            return originX;
        }

        public void setOriginX(int originX) {
            this.originX = originX;
        }

        public int getOriginY() {
            return originY;
        }

        public void setOriginY(int originY) {
            this.originY = originY;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public ViewArea getSafeArea() {
            return safeArea;
        }

        public void setSafeArea(ViewArea safeArea) {
            this.safeArea = safeArea;
        }


        @Override
        public String toString() {
            return "ViewArea{" +
                    "index=" + index +
                    ", originX=" + originX +
                    ", originY=" + originY +
                    ", width=" + width +
                    ", height=" + height +
                    ", safeArea=" + (safeArea == null ? "null" : safeArea.toString()) +
                    '}';
        }

        static ViewArea convert(JSONObject jsonObject) {
            ViewArea viewArea = new ViewArea();
            // optInt gives 0 for a missing or non-numeric key, so an incomplete entry still yields
            // a ViewArea, 0x0 in size if width and height are absent.
            viewArea.index = jsonObject.optInt("index");
            viewArea.originX = jsonObject.optInt("originX");
            viewArea.originY = jsonObject.optInt("originY");
            viewArea.width = jsonObject.optInt("width");
            viewArea.height = jsonObject.optInt("height");
            JSONObject safeAreaObject = jsonObject.optJSONObject("safeArea");
            if (safeAreaObject != null) {
                viewArea.safeArea = ViewArea.convert(safeAreaObject);
            }
            return viewArea;
        }

        /**
         * 转换屏幕尺寸参数
         */
        static ScreenPhysicsSize convertPhysicSize(JSONObject jsonObject) {
            // A missing screenPhysicsSize object gives null, which calShowNorMode treats as normal
            // layout.
            if (jsonObject == null) {
                return null;
            }
            ScreenPhysicsSize screenPhysicsSize = new ScreenPhysicsSize();
            // optString returns an empty string for a missing key and the text form of a number,
            // so both 12.3 and "12.3" parse to 12.3, and an absent side becomes NaN.
            String phys_Width = jsonObject.optString("physWidth");
            String phys_height = jsonObject.optString("physHeight");
            screenPhysicsSize.physWidth = TextUtils.isEmpty(phys_Width) ? Float.NaN : Float.parseFloat(phys_Width);
            screenPhysicsSize.physHeight = TextUtils.isEmpty(phys_height) ? Float.NaN : Float.parseFloat(phys_height);
            return screenPhysicsSize;
        }
    }

    /**
     * 仪表屏幕的物理尺寸类
     */
    public static class ScreenPhysicsSize {
        /**
         * Either side may be NaN when the JSON omits it; calShowNorMode and setSimpleParams divide
         * by the width.
         */
        private float physWidth;
        private float physHeight;

        public float getPhysWidth() {
            return physWidth;
        }

        public void setPhysWidth(float physWidth) {
            this.physWidth = physWidth;
        }

        public float getPhysHeight() {
            return physHeight;
        }

        public void setPhysHeight(float physHeight) {
            this.physHeight = physHeight;
        }

        @Override
        public String toString() {
            return "ScreenPhysicsSize{" +
                    "physWidth=" + physWidth +
                    ", physHeight=" + physHeight +
                    '}';
        }
    }

    /**
     * 仪表映射服务:rv_service
     */
    public static String TAG = "Protocol";
    // 屏幕默认的方向，或者设备投屏版本不支持区分屏幕时使用
    public static final int SCREEN_ORIENTATION_DEFAULT = 0;
    // 横屏
    public static final int SCREEN_ORIENTATION_HORIZONTAL = 1;
    // 竖屏
    public static final int SCREEN_ORIENTATION_VERTICAL = 2;
    // 圆形横屏
    public static final int SCREEN_ORIENTATION_HORIZONTAL_ROUND = 3;
    // 圆形竖屏
    public static final int SCREEN_ORIENTATION_VERTICAL_ROUND = 4;
    /**
     * 默认运行服务ip
     */
    public static final String DEFAULT_HOST = "127.0.0.1";

    /**
     * 简单的服务:rv_data_service
     */
    public static final int RV_DATA_PORT = 10710;
    public static final int RV_CTRL_PORT = 10711;

    /**
     * 默认的displayId，主屏幕
     */
    public static final int DEFAULT_DISPLAY_ID = 0;
    /**
     * 空白屏幕类型
     */
    public static final int BLANK_SCREEN_CLIENT_TYPE = 1;

    // 默认不改变任何设置
    public static final byte CSM_DEFAULT = 0x00;
    // 水平方向线性拉伸
    public static final byte CSM_HORIZONTAL_STRETCH_TO_FULL_SCREEN = 0x01;
    // 是否禁用多线程编码
    public static final byte CSM_DISABLE_MULTI_THREAD_CODEC = 0x02;
    // 使用软编码，包括多线程软编码
    public static final byte CSM_CODEC_WITH_CPU = 0x04;
    // 码率使用固定值
    public static final byte CSM_CODEC_USE_FIX_RATE = 0x08;

    /**
     * data version
     */
    public static final int VERSION = 2017;
    public static final int TOKEN = 2015;
    // 用于标记空的桢数据
    public static final byte[] INT_ZERO = new byte[Integer.SIZE / 8];

    /**
     * 屏幕发送命令type:rv_service
     */
    public static final short REQ_GET_VERSION = 0x0030;
    /**
     * The data commands 0x0072, 0x0082 and 0x0092 sit two above their start commands 0x0070,
     * 0x0080 and 0x0090.
     */
    public static final short REQ_RV_CONFIG_CAPTURE = 0x0010;
    public static final short REQ_SCREEN_EVENT = 0x0020;
    public static final short REQ_CONFIGCAPTUREREXTEND = 0x00060;// 屏幕返回屏列表和屏位置信息
    public static final short REQ_EXECUTE_SHELL = 0x0110;
    public static final short REQ_HEARTBEAT = 0x0040;
    public static final short REQ_OPERATE_SCREEN = 0x0050;
    public static final short REQ_START_H264 = 0x0080;
    public static final short REQ_H264_DATA = 0x0082;
    public static final short REQ_START_MP4 = 0x0090;
    public static final short REQ_MP4_DATA = 0x0092;

    // arm查询远端显示信息（获取屏幕分辨率等）
    public static final short REQ_DISPLAY_SIZE = 0x0300;
    public static final int RLY_EXTEND_CONFIG_STATE_OK = 0;  //屏幕支持扩展屏，且允许arm配置扩展屏
    public static final int RLY_EXTEND_CONFIG_STATE_UNKNOW = -1;  //异常错误,能转两位以内错误码
    public static final int RLY_EXTEND_CONFIG_STATE_NO_SUPPORT = -2;  //屏幕正在投屏，屏上不支持扩展屏
    /**
     * 刷新屏幕画面类型
     */
    public static final short REQ_RV_DATA_START = 0x0070;
    public static final short REQ_RV_DATA_NEXT = 0x0072;

    /**
     * Each reply code is its request code plus one, written in decimal: 49 = 0x31, 65 = 0x41, 81 =
     * 0x51, 113 = 0x71, 129 = 0x81, 145 = 0x91, 97 = 0x61 and 17 = 0x11; RLY_DISPLAY_SIZE and
     * RLY_EXECUTE_SHELL follow the same rule.
     */
    public static final short RLY_GET_VERSION = 49;
    public static final short RLY_HEARTBEAT = 65;
    public static final short RLY_OPERATE_SCREEN = 81;
    public static final short RLY_RV_DATA_START = 113;
    public static final short RLY_START_H264 = 129;
    public static final short RLY_START_MP4 = 145;
    public static final short RLY_CONFIGCAPTUREREXTEND = 97;// 屏幕返回屏列表和屏位置信息
    public static final short RLY_RV_CONFIG_CAPTURE = 17;
    public static final int RLY_RV_ERROR = -1;


    // arm查询远端显示信息（获取屏幕分辨率等）
    public static final short RLY_DISPLAY_SIZE = 0x0301;

    /**
     * 错误返回types:rv_service
     */
    public static final short RLY_ERROR_CMD = (short) 0x7F01;// 该命令不支持
    /**
     * Error replies share the high byte 0x7F, apart from every command and reply code above.
     */
    public static final short RLY_UN_SUPPORT = (short) 0x7F02;// 该命令不支持
    public static final short RLY_UN_AUTH = (short) 0x7F03;// 禁止访问
    public static final short RLY_INVALID_CFG = (short) 0x7F04;// 无效配置
    public static final short RLY_INIT_FAILED = (short) 0x7F05;// 服务初始化失败
    public static final short RLY_CANCEL = (short) 0x7F06;// 任务被用户取消

    public static final short RLY_EXECUTE_SHELL = 0x0111;

    /**
     * The codec identifiers are the distinct bits 1, 2 and 4.
     */
    public static final short H264_CODEC = 2;
    public static final short JPEG_CODEC = 1;
    public static final short MP4_CODEC = 4;

    // 屏幕数据获取类型
    public static final int TYPE_JPEG = 0;// jpeg码流模式
    public static final int TYPE_STREAM = 1;// 流模式
    public static final int TYPE_STREAM_SOFT = 2;// 软编码码流模式

    public static final int INT_SIZE = 4;
    public static final int SHORT_SIZE = 2;
    public static final int BYTE_SIZE = 1;
    public static final int RET_ERROR = -1;

    /**
     * RV service
     */
    public static final int RV_STATUS_STOPPED = 0;
    public static final int RV_STATUS_RUNNING = 1;
    public static final int RV_STATUS_UPGRADE = 2;

    public static final short KEYCODE_HOME = 1042;
    public static final short KEYCODE_MENU = 1043;
    public static final short KEYCODE_BACK = 1044;

    public static class EIPT {
        public static final short IPT_UP = 1;
        public static final short IPT_DOWN = 2;
        public static final short IPT_MOVE = 3;
        public static final short IPT_KEY = 4;
    }

    public static class ReqScreenEvent {
        public short eventType;
        public short pointX;
        public short pointY;
        public short slot;
        public short keyValue;
        public long timeSpan;

        public ReqScreenEvent() {
        }

        public ReqScreenEvent(byte[] buffer, int offset) {
            // A null buffer or fewer than 10 bytes after offset leaves every field 0 and only logs
            // an error.
            if (buffer == null || buffer.length - offset < size()) {
                L.e(TAG, "error !! size not enough!");
                return;
            }
            ByteBuffer data = ByteBuffer.wrap(buffer, offset, buffer.length - offset);
            data.order(ByteOrder.LITTLE_ENDIAN);
            // The wrapped buffer starts at offset, and five little-endian shorts follow in this
            // order; timeSpan is read only when 8 more bytes remain, otherwise it stays 0.
            eventType = data.getShort();
            pointX = data.getShort();
            pointY = data.getShort();
            slot = data.getShort();
            keyValue = data.getShort();
            if (data.remaining() >= 8) {
                timeSpan = data.getLong();
            }
        }

        public byte[] toByteArray() {
            // Writes only the 10-byte form; timeSpan is not encoded, so a decoded event is sent
            // back without it.
            byte[] data = new byte[size()];
            ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putShort(eventType);
            byteBuffer.putShort(pointX);
            byteBuffer.putShort(pointY);
            byteBuffer.putShort(slot);
            byteBuffer.putShort(keyValue);
            return data;
        }


        @Override
        public String toString() {
            return String.format("{type:%s (x:%s,y:%s) slot:%s value:0x%04X,timespan:%s}",
                    eventType, pointX, pointY, slot, keyValue, timeSpan);
        }

        public static int size() {
            // 10 covers the five shorts; the optional 8-byte timeSpan is not counted.
            return 10;
        }
    }

    public static class RlyConfigCapture {
        private int mEncoder = 0;
        private short captureWidth = 0;
        private short captureHeight = 0;
        private byte supportExtendProtocol = 0;

        public RlyConfigCapture() {

        }

        public byte[] toByteArray() {
            // Little-endian layout: encoder int, width and height shorts, then one extension byte
            // only when it is non-zero. Example: encoder 1, 1920x1072, extension 1 gives the 9
            // bytes 01 00 00 00 80 07 30 04 01.
            byte[] arrayLength = new byte[size()];

            ByteBuffer bf = ByteBuffer.wrap(arrayLength);
            bf.order(ByteOrder.LITTLE_ENDIAN);
            bf.putInt(mEncoder);//4
            bf.putShort(captureWidth);//2
            bf.putShort(captureHeight);//2
            if (supportExtendProtocol != 0) {
                bf.put(supportExtendProtocol);//1
            }
            return arrayLength;
        }


        public void setEncoder(int encoder) {
            this.mEncoder = encoder;
        }

        public void setCaptureWidth(short width) {
            this.captureWidth = width;
        }

        public void setCaptureHeight(short height) {
            this.captureHeight = height;
        }

        public void setSupportExtendProtocol(byte supportExtendProtocol) {
            this.supportExtendProtocol = supportExtendProtocol;
        }

        private int size() {
            // size() and toByteArray test the same field, so the array length always matches what
            // is written.
            if (supportExtendProtocol != 0) {
                return 9;
            }
            return 8;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "width:%d,height,%d,encoder:%d,supportExtendProtocol:%d",
                    captureWidth, captureHeight, mEncoder, supportExtendProtocol);
        }
    }
}
