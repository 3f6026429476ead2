/*
 * Picks a user-facing speech phrase at random from Android string resources. Each method reads
 * resources through the given Context, then draws a fresh Random index in [0, length) from a
 * string-array resource or from a fixed list of strings.
 */
package net.fennora.sytaren.speech.utils;

import android.content.Context;
import android.content.res.Resources;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.fennora.sytaren.speech.R;
import net.fennora.sytaren.utils.Config;

public class RandomStringUtils {

    private RandomStringUtils() {
    }

    /**
     * 获取随机的可执行的语气
     *
     * @param context 上下文
     * @return 随机语气
     */
    public static String getRandomExecutable(Context context) {
        Resources resources = context.getResources();
        String[] executable = resources.getStringArray(R.array.speech_executable);
        // nextInt(length) returns 0..length-1 and throws IllegalArgumentException when the array
        // resource is empty.
        int index = new Random().nextInt(executable.length);
        return executable[index];
    }

    /**
     * 随机生成
     *
     * @param context 上下文
     * @return idle命令
     */
    public static String getRandomIdle(Context context) {
        List<String> idleAction;
        // LHU builds offer four idle topics; other builds add a fifth, so with five entries an
        // index of 4 selects the extra one.
        if (Config.isLHU()){
            idleAction = Arrays.asList(new String[]{
                    context.getString(R.string.speech_idle_map_globe),
                    context.getString(R.string.speech_idle_call_globe),
                    context.getString(R.string.speech_idle_weather_globe),
                    context.getString(R.string.speech_idle_music_globe)
            });
        }else {
            idleAction = Arrays.asList(new String[]{
                    context.getString(R.string.speech_idle_map_globe),
                    context.getString(R.string.speech_idle_call_globe),
                    context.getString(R.string.speech_idle_weather_globe),
                    context.getString(R.string.speech_idle_music_globe),
                    context.getString(R.string.speech_idle_music_xmly_globe)
            });
        }
        int index = new Random().nextInt(idleAction.size());
        // The prefix and the chosen topic are joined directly, with no separator added here.
        return context.getString(R.string.speech_idle_speak) + idleAction.get(index);
    }

    /**
     * 网络不可用错误提示
     *
     * @param context 上下文
     * @return 错误提示
     */
    public static String getRandomNetUnavailableString(Context context) {
        Resources resources = context.getResources();
        String[] errorHintArray = resources.getStringArray(R.array.speech_net_unavailable);
        int index = new Random().nextInt(errorHintArray.length);
        return errorHintArray[index];
    }

    /**
     * 获取无响应的提示
     *
     * @param context 上下文
     * @return 随机
     */
    public static String getRandomNotResponseString(Context context) {
        Resources resources = context.getResources();
        String[] notResponseArray = resources.getStringArray(R.array.speech_net_not_response);
        int index = new Random().nextInt(notResponseArray.length);
        return notResponseArray[index];
    }

    /**
     * 随机获取一个
     *
     * @param context    上下文
     * @param arrayResId 资源数组
     * @param text       文本
     * @return 随机
     */
    public static String getRandomReplace(Context context, int arrayResId, String text) {
        Resources resources = context.getResources();
        String[] resultArray = resources.getStringArray(arrayResId);
        int index = new Random().nextInt(resultArray.length);
        // Only an entry containing "%s" is formatted with text, e.g. "Playing %s" with "jazz"
        // gives "Playing jazz"; any other entry is returned unchanged and text is ignored.
        return resultArray[index].contains("%s") ? String.format(resultArray[index], text) : resultArray[index];
    }

    /**
     * 随机获取一个
     *
     * @param context    上下文
     * @param arrayResId 资源数组ID
     * @return 随机
     */
    public static String getRandomString(Context context, int arrayResId) {
        Resources resources = context.getResources();
        String[] resultArray = resources.getStringArray(arrayResId);
        int index = new Random().nextInt(resultArray.length);
        return resultArray[index];
    }

    /**
     * 获取不可执行的语气
     *
     * @param context 上下文
     * @return 语气
     */
    public static String getRandomUnExecutable(Context context) {
        Resources resources = context.getResources();
        // No random choice is made; the same single string resource comes back every time.
        return resources.getString(R.string.speech_not_executables);
    }

    /**
     * 获取随机的欢迎语
     *
     * @param context 上下文
     * @return 随机欢迎语气
     */
    public static String getRandomWelcome(Context context) {
        Resources resources = context.getResources();
        String[] welcome = resources.getStringArray(R.array.speech_welcome);
        int index = new Random().nextInt(welcome.length);
        return welcome[index];
    }

    /**
     * 获取识别错误次数的提示语
     *
     * @param context 上下文
     * @param count   错误次数
     * @return 提示语
     */
    public static String getSpeechNotRecognized(Context context, int count) {
        // Stays empty when count is past the end of the array.
        String notRecognizeStr = "";
        Resources res = context.getResources();
        String[] notRecognizeArr = res.getStringArray(R.array.speech_not_recognized);
        // count indexes the array directly: 0 gives the first hint, while count equal to or above
        // the length gives "".
        if (count < notRecognizeArr.length) {
            notRecognizeStr = notRecognizeArr[count];
        }
        return notRecognizeStr;
    }

}
