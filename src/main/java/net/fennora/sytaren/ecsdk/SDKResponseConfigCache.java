/*
 * Holds the parsed SDK configuration as a map from key names to SDKConfigParams and answers
 * feature and connection questions from it. setmCacheConfig replaces the map and updates the
 * validity and expiry flags. Each query then reads one entry and falls back to a fixed default
 * when the map, the entry or a value of the expected type is missing. List-valued entries such as
 * connectType and supportNaviMode are folded into bitmasks, with Integer.MIN_VALUE or 1 returned
 * when nothing matches.
 */
package net.fennora.sytaren.ecsdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennora.sytaren.common.httpapi.SDKConfigParams;

@Deprecated
public class SDKResponseConfigCache {

    /**
     * Translates supportNaviMode entries into single bits, and getNavMode ORs together the bits of
     * all recognised entries.
     */
    private final Map<Integer, Integer> naviModeMap = new HashMap<Integer, Integer>() {
        {
            put(-1, 0x01);
            put(101, 0x02);
            put(102, 0x04);
        }
    };

    /**
     * Null until a map is set; every query checks for null first.
     */
    private HashMap<String, SDKConfigParams> mCacheConfig;
    /**
     * Both flags start false and change only when setmCacheConfig finds a Boolean under isValid or
     * isExpired.
     */
    private boolean isKeyValid = false;

    private boolean isKeyExpired = false;

    public HashMap<String, SDKConfigParams> getmCacheConfig() {
        return mCacheConfig;
    }

    public void setmCacheConfig(HashMap<String, SDKConfigParams> cacheConfig) {
        this.mCacheConfig = cacheConfig;
        // A null map, or a map without these Boolean entries, leaves the previous flags in place
        // rather than resetting them to false.
        if (cacheConfig != null) {
            SDKConfigParams params = cacheConfig.get("isValid");
            if (params != null && params.getValue() instanceof Boolean) {
                isKeyValid = (Boolean) params.getValue();
            }
            SDKConfigParams paramsExpired = cacheConfig.get("isExpired");
            if (paramsExpired != null && paramsExpired.getValue() instanceof Boolean) {
                isKeyExpired = (Boolean) paramsExpired.getValue();
            }
        }
    }

    public boolean isKeyValid(){
        return isKeyValid;
    }

    public boolean isKeyExpired() {
        return isKeyExpired;
    }

    public boolean isChannelValid(String channel){
        if (mCacheConfig != null) {
            SDKConfigParams params = mCacheConfig.get("channels");
            if (params != null) {
                List<Object> objects = params.getChildren();
                // The children must be an ArrayList for the lookup. Any other list type, a missing
                // entry or no map answers false, and the channel is matched with equals.
                if (objects instanceof ArrayList) {
                    return ((ArrayList<?>) objects).contains(channel);
                }
            }
        }
        return false;
    }

    public boolean isFlavorValid(Integer flavor){
        if (mCacheConfig != null) {
            SDKConfigParams params = mCacheConfig.get("flavors");
            if (params != null) {
                List<Object> objects = params.getChildren();
                if (objects instanceof ArrayList) {
                    // Flavors are compared as strings, so flavor 3 matches a child "3" but not an
                    // Integer 3, and a null flavor becomes "null".
                    return ((ArrayList<?>) objects).contains(String.valueOf(flavor));
                }
            }
        }
        return false;
    }

    public boolean supportVerifyFlavor() {
        if (mCacheConfig != null) {
            // isSupportVerifyFlavor wins when present. The second key is read only when the first
            // is absent, not when the first holds a non-Boolean.
            SDKConfigParams params = mCacheConfig.get("isSupportVerifyFlavor");
            if (params == null) {
                params = mCacheConfig.get("supportVerifyFlavor");
            }
            if (params != null && params.getValue() instanceof Boolean) {
                return (boolean) params.getValue();
            }
        }
        // Defaults to true when nothing usable is configured, unlike supportBleHud, which defaults
        // to false.
        return true;
    }

    public boolean supportPhoneSpeech() {
        if (mCacheConfig != null) {
            SDKConfigParams params = mCacheConfig.get("supportPhoneSpeech");
            if (params != null && params.getValue() instanceof Boolean) {
                return (boolean) params.getValue();
            }
        }
        return true;
    }

    public boolean supportSpeechFunction() {
        if (mCacheConfig != null) {
            SDKConfigParams params = mCacheConfig.get("supportSpeechFunction");
            if (params != null && params.getValue() instanceof Boolean) {
                return (boolean) params.getValue();
            }
        }
        return true;
    }

    public boolean supportBleHud(){
        if (mCacheConfig != null) {
            SDKConfigParams params = mCacheConfig.get("supportHUD");
            if (params != null && params.getValue() instanceof Boolean) {
                return (boolean) params.getValue();
            }
        }
        return false;
    }

    public int getSingleConnectType() {
        if (mCacheConfig != null) {
            SDKConfigParams params = mCacheConfig.get("connectType");
            if (params != null) {
                List<Object> objects = params.getChildren();
                // A value is returned only when exactly one type is listed. [4] gives 4, while [1,
                // 2] or a single non-Integer child gives -1.
                if (objects != null && objects.size() == 1) {
                    Object o = objects.get(0);
                    return o instanceof Integer ? (int) o : -1;
                }
            }
        }
        return -1;
    }

    public List<String> getSupportFlavors() {
        if (mCacheConfig != null) {
            SDKConfigParams params = mCacheConfig.get("flavors");
            if (params != null) {
                // Returns null when there is no map or no flavors entry.
                return params.getFlavors();
            }
        }
        return null;
    }


    public boolean isFullConnect() {
        if (mCacheConfig != null) {
            SDKConfigParams params = mCacheConfig.get("connectType");
            if (params != null) {
                // A present entry with no children, an empty list or exactly five children counts
                // as full. [1, 2, 4] gives false, and a missing entry also gives false.
                if (params.getChildren() == null) {
                    return true;
                }
                return params.getChildren().size() == 5 || params.getChildren().size() == 0;
            }
        }
        return false;
    }

    public int getResponseConnectType(){
        int connectType = 0;
        if (mCacheConfig != null) {
            SDKConfigParams params = mCacheConfig.get("connectType");
            if (params != null) {
                List<Object> children = params.getChildren();
                if (children != null) {
                    // Each listed type sets one bit: 1 sets 2, 2 sets 4 and 4 sets 8. For [1, 4]
                    // the mask is 2 | 8 = 10, and any other value is skipped.
                    for (Object o : children) {
                        if (o instanceof Integer) {
                            switch ((Integer) o) {
                                case 1:
                                    connectType = connectType | 2;
                                    break;
                                case 2:
                                    connectType = connectType | 4;
                                    break;
                                case 4:
                                    connectType = connectType | 8;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        // Integer.MIN_VALUE signals that no recognised type was listed, for example [3, 5] or a
        // missing entry.
        if (connectType == 0) {
            return Integer.MIN_VALUE;
        }
        return connectType;
    }

    public int getResponseFunction() {
        int function = 0;
        if (mCacheConfig != null) {
            SDKConfigParams params = mCacheConfig.get("connectType");
            if (params != null) {
                List<Object> children = params.getChildren();
                if (children != null) {
                    // Reads the same connectType list but picks out 3 and 5. [3, 5] gives 0x2000 |
                    // 0x80 = 0x2080, and a list with neither gives Integer.MIN_VALUE.
                    for (Object o : children) {
                        if (o instanceof Integer) {
                            switch ((Integer) o) {
                                case 3:
                                    function = function | 0x2000;
                                    break;
                                case 5:
                                    function = function | 0x80;
                                    break;
                            }
                        }
                    }
                }
            }
        }
        if (function == 0) {
            return Integer.MIN_VALUE;
        }
        return function;
    }

    /**
     * 获取导航的模式
     *
     * @return 未设置导航模式时默认为 1
     */
    public int getNavMode(){
        if (mCacheConfig != null) {
            SDKConfigParams params = mCacheConfig.get("supportNaviMode");
            if (params != null) {
                List<Object> objects = params.getChildren();
                if (objects != null && objects.size() > 0) {
                    Integer result = null;
                    // The first child sets the starting value, and later ones OR in their bits, so
                    // [101, 102] gives 0x02 | 0x04 = 6. An unmapped first child leaves result
                    // null, so the next child starts over: [7, 101] gives 2. Each child is cast to
                    // Integer, so a child of any other type throws ClassCastException.
                    for (Object o : objects) {
                        if (result == null) {
                            result = naviModeMap.get((Integer) o);
                        } else {
                            Integer value = naviModeMap.get((Integer) o);
                            if (value != null) {
                                result |= value;
                            }
                        }
                    }
                    // When no child maps to a mode, result stays null and the default of 1
                    // applies.
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return 1;
    }

    /**
     * Tests presence only, so a key mapped to a null value still counts.
     */
    public boolean hasKey(String key) {
        if (mCacheConfig != null) {
            return mCacheConfig.containsKey(key);
        }
        return false;
    }

    public SDKConfigParams getValue(String key) {
        if (mCacheConfig != null) {
            return mCacheConfig.get(key);
        }
        return null;
    }

    public boolean getBooleanValue(String key, boolean defValue) {
        SDKConfigParams params = getValue(key);
        if (params != null) {
            Object value = params.getValue();
            if (value instanceof Boolean) {
                return (boolean) value;
            }
        }
        return defValue;
    }

    @Override
    public String toString() {
        return "SDKResponseConfigCache{" +
                "mCacheConfig=" + mCacheConfig +
                ", isKeyValid=" + isKeyValid +
                ", isKeyExpired=" + isKeyExpired +
                '}';
    }

    public boolean isSupportYoutube() {
        return getBooleanValue("isSupportYoutube", false);
    }

    public boolean isSupportVoice() {
        return getBooleanValue("isSupportVoice", false);
    }

    public boolean isSupportSpotify() {
        return getBooleanValue("isSupportSpotify", false);
    }

    public boolean isSupportMapBox() {
        return getBooleanValue("isSupportMapbox", false);
    }

    public boolean isSupportTrackGroup() {
        return getBooleanValue("isSupportTrackGroup", false);
    }

    public boolean isSupportCheckMapboxPSN() {
        // isCheckMapboxPSN takes precedence whenever the key exists, even if its value is not a
        // Boolean, in which case the answer is false. supportAmapPSN is consulted only when that
        // key is absent.
        if (hasKey("isCheckMapboxPSN")) {
            return getBooleanValue("isCheckMapboxPSN", false);
        }
        return getBooleanValue("supportAmapPSN", false);
    }

    public String getTalkieProject() {
        if (hasKey("talkieProject")) {
            SDKConfigParams params = getValue("talkieProject");
            if (params != null) {
                Object value = params.getValue();
                // Non-String values give null, the same as a missing key.
                if (value instanceof String) {
                    return (String) value;
                }
            }
        }
        return null;
    }

    public String getAntiDisconnection(){
        if(hasKey("antiDisconnection")) {
            SDKConfigParams params = getValue("antiDisconnection");
            if(params != null) {
                Object value = params.getValue();
                // Same rule as getTalkieProject: only a String value is returned, and anything
                // else gives null.
                if(value instanceof String) {
                    return (String) value;
                }
            }
        }
        return null;
    }

}
