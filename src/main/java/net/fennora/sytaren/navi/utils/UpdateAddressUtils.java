/*
 * Turns a recognised sentence into a home or company address request, and stores a chosen place as
 * that address with an EventBus event for it. getSettingValue only parses and updateAddress only
 * stores and posts; they share no state.
 */
package net.fennora.sytaren.navi.utils;

import android.content.Context;
import android.text.TextUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennora.sytaren.speech.DestinationUpdateEntity;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.navi.database.dao.UserDestinationsDao;
import net.fennora.sytaren.navi.speech.NaviSpeechItem;

/**
 * Setting the home (0) or company (1) address by voice.
 */
public class UpdateAddressUtils {

    /**
     * "设置家的地址为…", "把公司设为…", "修改家庭地址" and the like.
     */
    private static final Pattern SETTING_PATTERN = Pattern.compile(
            "^(?:帮我|请)?(?:把|将)?(?:设置|设定|修改|更改|更新|设为)?(家庭|家|公司|单位)(?:的)?(?:地址|位置)?(?:设置|设定|修改|更改|改|设)?(?:为|成|到|在)?(.*)$");

    private UpdateAddressUtils() {
    }

    /**
     * Key 0 for home or 1 for company when the text asks to set that address, mapped to the place
     * named after it ("" when none). Empty when the text is no such request.
     */
    public static Map<Integer, String> getSettingValue(String rawText) {
        Map<Integer, String> result = new HashMap<>();
        if (TextUtils.isEmpty(rawText)) {
            return result;
        }
        // Spaces and the listed Chinese and Latin punctuation are removed first, so "设置家的地址为，X"
        // parses the same as it would without the comma.
        String text = rawText.replaceAll("[\\s，。,.!！?？]", "");
        // SETTING_PATTERN alone matches any text that starts with 家 or 公司, since every other part
        // is optional. For example, "公司附近的餐厅" would give key 1 and "附近的餐厅", so a setting verb is
        // required as well.
        boolean asksToSet = text.matches(".*(设置|设定|修改|更改|更新|设为|改成|改为|设成).*");
        Matcher matcher = SETTING_PATTERN.matcher(text);
        if (asksToSet && matcher.matches()) {
            // Example: "把公司设为人民广场" matches 把, 公司, 设 and 为 and leaves "人民广场", giving {1=人民广场}.
            // "修改家庭地址" gives group 1 "家庭", which starts with 家, so the result is {0=""}.
            int key = matcher.group(1).startsWith("家") ? 0 : 1;
            result.put(key, matcher.group(2));
        }
        return result;
    }

    /**
     * Stores the place as home or company and tells the pages (event 1100 home, 1101 company).
     * Items without coordinates are ignored.
     */
    public static void updateAddress(Context context, int orderId, NaviSpeechItem item) {
        // Only a point with latitude and longitude both exactly 0 counts as missing. Any
        // non-negative orderId passes, and every value other than 0 posts 1101.
        if (item == null || orderId < 0 || (item.getLat() == 0 && item.getLng() == 0)) {
            return;
        }
        UserDestinationsDao.get().update(context, orderId, item.getLat(), item.getLng(), item.getTitle());
        DestinationUpdateEntity entity = new DestinationUpdateEntity(orderId, -1, item.getTitle());
        EventBus.getDefault().post(new EventCenter<>(orderId == 0 ? 1100 : 1101, entity));
    }
}
