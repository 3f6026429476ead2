/*
 * Shows a list of provinces for radio browsing and lets a voice command pick one. The layer
 * inflates a layout chosen by orientation and binds a ProvinceLayerAdapter, which reports taps
 * back through click. click then pushes a RadioLayer carrying the province code and display name.
 * Voice matching runs through the shared regTxzWordsArray: getMvwWords fills it with suffixed
 * names, and onResume under the TXZ engine replaces it with bare names that it registers with the
 * engine. mvwSuccess turns a recognised word into an index in that array, and openRadioLayer maps
 * the index back to the same embedded province table before calling click.
 */
package net.fennora.sytaren.music.ui.mirror.radio;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.trinea.android.common.util.StringUtils;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.ui.mirror.MusicChildLayer;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.speech.txz.TxzProcessInterceptor;
import net.fennora.sytaren.speech.txz.TxzShowingObject;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter calls back into click through the implemented listener, so taps and voice selection
 * end in the same navigation.
 */
public class ProvinceRadioLayer extends MusicChildLayer implements ProvinceLayerAdapter.OnItemClickListener {
    private ProvinceLayerAdapter provinceLayerAdapter;
    /**
     * Holds the words getIndex matches against. Each index equals the position in the embedded
     * province table, because both builders walk that table in order. It stays null until
     * getMvwWords or regDomianAndName runs, and until then every lookup returns -1.
     */
    private String[] regTxzWordsArray;
    /**
     * onCreate sets only one of these two managers, chosen by orientation. openRadioLayer checks
     * linearLayoutManager, so a voice selection opens a province only in landscape.
     */
    private GridLayoutManager gridLayoutManager;
    private LinearLayoutManager linearLayoutManager;
    @Override
    public int getLayoutId() {
        // This layout choice must agree with the manager that onCreate picks, since both are keyed
        // on isLand.
        if (OrientationManager.get().isLand(getContext())) {
            return R.layout.layer_radio_province_x;
        }
        return R.layout.layer_radio_province_y;
    }

    @Override
    public String[] getBizTypes() {
        // The same key is passed as the domain when regDomianAndName registers words with the
        // engine.
        return new String[]{"audio_channel"};
    }

    /**
     * 本地识别词
     * @return 识别词列表
     */
    @Override
    public List<String> getMvwWords() {
        // As a side effect, this call refreshes regTxzWordsArray with the suffixed words, so
        // afterwards getIndex expects each name followed by the suffix. It returns null if the
        // table fails to parse.
        return listToArrayProvince();
    }

    @Override
    public String TAG() {
        return "ProvinceRadioLayer";
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    /**
     * 根据词在本地查找
     * @param name name
     * @param iProcessInterceptor  iProcessInterceptor
     * @return 如果处理了就true 给全局没有处理的用
     */
    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor iProcessInterceptor) {
        L.e(TAG(), "text == "+text);
        // The back phrase is checked first, so it is never treated as a province name.
        if (IVoiceController.BACK.matcher(text).matches()){  //识别到返回的相关词语  就返回
            LayerManager.get().pressMirrorBack();
            return true;
        }
        if (iProcessInterceptor instanceof TxzProcessInterceptor) {
            TxzShowingObject msg = ((TxzProcessInterceptor) iProcessInterceptor).getObject();
            try {
                if (msg.getObject() != null) {
                    JsonObject jsonObject = msg.getObject();
                    // For TXZ, the matched entry arrives as an object with a name field. If that
                    // name is not in regTxzWordsArray, getIndex gives -1 and openRadioLayer
                    // ignores it, yet the method still returns true.
                    if (jsonObject.has("name")) { //展示结果是标准对象
                        openRadioLayer(getIndex(jsonObject.get("name").getAsString()));
                        return true;
                    }
                }
            } catch (Exception e) {
                // Any exception here, such as a non-string name, is only logged, and control falls
                // through to the parent handler.
                L.e(TAG(),"exception = " + e);
            }
            // TXZ results without a name field go to the parent handler instead of local matching.
            return super.mvwSuccess(text, iProcessInterceptor);
        }
        // For other engines, the raw recognised text is compared exactly against the current word
        // array.
        int index = getIndex(text);
        if (index != -1){
            openRadioLayer(index);
            return true;
        }
        // Returning false lets the global handler try the text.
        return false;
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.layer_xmly_main_recycle_view);
        if (OrientationManager.get().isLand(getContext())) { //横图
            linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
            recyclerView.setLayoutManager(linearLayoutManager);
        } else { //竖图
            // In portrait, provinces are laid out in a three-column vertical grid.
            gridLayoutManager = new GridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(gridLayoutManager);
        }
        provinceLayerAdapter = new ProvinceLayerAdapter();
        provinceLayerAdapter.setListener(this);
        recyclerView.setAdapter(provinceLayerAdapter);

    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Rebinds the rows so they pick up the new theme. The adapter is null before onCreate,
        // which the check covers.
        if (provinceLayerAdapter != null)
            provinceLayerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the TXZ engine gets words registered here. Other engines receive their words
        // through getMvwWords.
        if (EngineManager.isTxz()) {
            regDomianAndName();
        }
    }

    /**
     * 根据词查找地域的位置
     * @param text 词
     * @return 位置, 没有找到返回 -1
     */
    private int getIndex(String text){
        if (regTxzWordsArray == null){
            return -1;
        }
        // The search is linear and exact. TextUtils.equals also tolerates a null text, and the
        // first match wins.
        for (int i = 0; i < regTxzWordsArray.length; i++) {
            if (TextUtils.equals(text, regTxzWordsArray[i])) {
                return i;
            }
        }
        return -1 ;
    }

    /**
     * 完整词不带区域后缀台
     * @return String[]
     */
    private String[] listToArray() {
        try {
            String listData = "[{\"id\":1,\"code\":110000,\"name\":\"北京\"},{\"id\":2,\"code\":120000,\"name\":\"天津\"},{\"id\":5,\"code\":130000,\"name\":\"河北\"},{\"id\":6,\"code\":140000,\"name\":\"山西\"},{\"id\":32,\"code\":150000,\"name\":\"内蒙古\"},{\"id\":8,\"code\":210000,\"name\":\"辽宁\"},{\"id\":9,\"code\":220000,\"name\":\"吉林\"},{\"id\":10,\"code\":230000,\"name\":\"黑龙江\"},{\"id\":3,\"code\":310000,\"name\":\"上海\"},{\"id\":11,\"code\":320000,\"name\":\"江苏\"},{\"id\":12,\"code\":330000,\"name\":\"浙江\"},{\"id\":13,\"code\":340000,\"name\":\"安徽\"},{\"id\":14,\"code\":350000,\"name\":\"福建\"},{\"id\":15,\"code\":360000,\"name\":\"江西\"},{\"id\":16,\"code\":370000,\"name\":\"山东\"},{\"id\":17,\"code\":410000,\"name\":\"河南\"},{\"id\":18,\"code\":420000,\"name\":\"湖北\"},{\"id\":19,\"code\":430000,\"name\":\"湖南\"},{\"id\":20,\"code\":440000,\"name\":\"广东\"},{\"id\":28,\"code\":450000,\"name\":\"广西\"},{\"id\":24,\"code\":460000,\"name\":\"海南\"},{\"id\":4,\"code\":500000,\"name\":\"重庆\"},{\"id\":22,\"code\":510000,\"name\":\"四川\"},{\"id\":23,\"code\":520000,\"name\":\"贵州\"},{\"id\":25,\"code\":530000,\"name\":\"云南\"},{\"id\":29,\"code\":540000,\"name\":\"西藏\"},{\"id\":27,\"code\":610000,\"name\":\"陕西\"},{\"id\":21,\"code\":620000,\"name\":\"甘肃\"},{\"id\":26,\"code\":630000,\"name\":\"青海\"},{\"id\":30,\"code\":640000,\"name\":\"宁夏\"},{\"id\":31,\"code\":650000,\"name\":\"新疆\"}]";
            // The embedded table is parsed again on every call.
            JSONArray jsonArray = new JSONArray(listData);
            String[] array = new String[jsonArray.length()];
            String str;
            for (int i = 0; i < jsonArray.length(); i++) {
                str = StringUtils.screenSign(String.valueOf(jsonArray.getJSONObject(i).get("name")));
                // Entries longer than 8 characters are cut to their first 5, and shorter ones are
                // kept whole. This keeps the array the same length and order as the table.
                if (str.length() > 8) {
                    array[i] = str.substring(0, 5);
                } else {
                    array[i] = str;
                }
            }
            return array;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On a parse failure this returns null, so regDomianAndName stores null and getIndex then
        // returns -1.
        return null;
    }

    /**
     * 完整词带区域后缀台
     * @return List<String>
     */
    private List<String> listToArrayProvince() {
        try {
            String listData = "[{\"id\":1,\"code\":110000,\"name\":\"北京\"},{\"id\":2,\"code\":120000,\"name\":\"天津\"},{\"id\":5,\"code\":130000,\"name\":\"河北\"},{\"id\":6,\"code\":140000,\"name\":\"山西\"},{\"id\":32,\"code\":150000,\"name\":\"内蒙古\"},{\"id\":8,\"code\":210000,\"name\":\"辽宁\"},{\"id\":9,\"code\":220000,\"name\":\"吉林\"},{\"id\":10,\"code\":230000,\"name\":\"黑龙江\"},{\"id\":3,\"code\":310000,\"name\":\"上海\"},{\"id\":11,\"code\":320000,\"name\":\"江苏\"},{\"id\":12,\"code\":330000,\"name\":\"浙江\"},{\"id\":13,\"code\":340000,\"name\":\"安徽\"},{\"id\":14,\"code\":350000,\"name\":\"福建\"},{\"id\":15,\"code\":360000,\"name\":\"江西\"},{\"id\":16,\"code\":370000,\"name\":\"山东\"},{\"id\":17,\"code\":410000,\"name\":\"河南\"},{\"id\":18,\"code\":420000,\"name\":\"湖北\"},{\"id\":19,\"code\":430000,\"name\":\"湖南\"},{\"id\":20,\"code\":440000,\"name\":\"广东\"},{\"id\":28,\"code\":450000,\"name\":\"广西\"},{\"id\":24,\"code\":460000,\"name\":\"海南\"},{\"id\":4,\"code\":500000,\"name\":\"重庆\"},{\"id\":22,\"code\":510000,\"name\":\"四川\"},{\"id\":23,\"code\":520000,\"name\":\"贵州\"},{\"id\":25,\"code\":530000,\"name\":\"云南\"},{\"id\":29,\"code\":540000,\"name\":\"西藏\"},{\"id\":27,\"code\":610000,\"name\":\"陕西\"},{\"id\":21,\"code\":620000,\"name\":\"甘肃\"},{\"id\":26,\"code\":630000,\"name\":\"青海\"},{\"id\":30,\"code\":640000,\"name\":\"宁夏\"},{\"id\":31,\"code\":650000,\"name\":\"新疆\"}]";
            JSONArray jsonArray = new JSONArray(listData);
            List<String> list = new ArrayList<>();
            String str;
            for (int i = 0; i < jsonArray.length(); i++) {
                str = StringUtils.screenSign(String.valueOf(jsonArray.getJSONObject(i).get("name")));
                if (str.length() > 8) {
                    list.add(str.substring(0, 5));
                } else {
                    // The suffix is added only to short names. Long names are cut without it, the
                    // same way listToArray handles them.
                    list.add(str + "台");
                }
            }
            // The list is copied into the shared array, so getIndex uses the suffixed form until
            // regDomianAndName overwrites it.
            regTxzWordsArray = new String[list.size()];
            list.toArray(regTxzWordsArray);
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据位置打开对应省份的电台
     * @param position int
     */
    private void openRadioLayer(int position) {
        // Rejects the -1 that getIndex returns when nothing matched.
        if (position < 0) {
            return;
        }
        if (OrientationManager.get().isLand(getContext()) && linearLayoutManager != null) {
            try {
                String listData = "[{\"id\":1,\"code\":110000,\"name\":\"北京\"},{\"id\":2,\"code\":120000,\"name\":\"天津\"},{\"id\":5,\"code\":130000,\"name\":\"河北\"},{\"id\":6,\"code\":140000,\"name\":\"山西\"},{\"id\":32,\"code\":150000,\"name\":\"内蒙古\"},{\"id\":8,\"code\":210000,\"name\":\"辽宁\"},{\"id\":9,\"code\":220000,\"name\":\"吉林\"},{\"id\":10,\"code\":230000,\"name\":\"黑龙江\"},{\"id\":3,\"code\":310000,\"name\":\"上海\"},{\"id\":11,\"code\":320000,\"name\":\"江苏\"},{\"id\":12,\"code\":330000,\"name\":\"浙江\"},{\"id\":13,\"code\":340000,\"name\":\"安徽\"},{\"id\":14,\"code\":350000,\"name\":\"福建\"},{\"id\":15,\"code\":360000,\"name\":\"江西\"},{\"id\":16,\"code\":370000,\"name\":\"山东\"},{\"id\":17,\"code\":410000,\"name\":\"河南\"},{\"id\":18,\"code\":420000,\"name\":\"湖北\"},{\"id\":19,\"code\":430000,\"name\":\"湖南\"},{\"id\":20,\"code\":440000,\"name\":\"广东\"},{\"id\":28,\"code\":450000,\"name\":\"广西\"},{\"id\":24,\"code\":460000,\"name\":\"海南\"},{\"id\":4,\"code\":500000,\"name\":\"重庆\"},{\"id\":22,\"code\":510000,\"name\":\"四川\"},{\"id\":23,\"code\":520000,\"name\":\"贵州\"},{\"id\":25,\"code\":530000,\"name\":\"云南\"},{\"id\":29,\"code\":540000,\"name\":\"西藏\"},{\"id\":27,\"code\":610000,\"name\":\"陕西\"},{\"id\":21,\"code\":620000,\"name\":\"甘肃\"},{\"id\":26,\"code\":630000,\"name\":\"青海\"},{\"id\":30,\"code\":640000,\"name\":\"宁夏\"},{\"id\":31,\"code\":650000,\"name\":\"新疆\"}]";
                JSONArray jsonArray = new JSONArray(listData);
                // A position beyond the table's entries throws JSONException, which is caught and
                // printed.
                JSONObject jsonObject = jsonArray.getJSONObject(position);
                String name = String.valueOf(jsonObject.get("name"));
                // The numeric code becomes the string key. For example, position 0 gives key
                // "110000" along with that entry's name.
                click(String.valueOf(jsonObject.get("code")), name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void regDomianAndName() {
        L.d(TAG(), "regDomianAndName()");
        // The assignment inside the argument both stores and registers the same array. Later TXZ
        // results are therefore matched against the unsuffixed names.
        EngineManager.getSettings().regAudioChannel("audio_channel", regTxzWordsArray = listToArray());
    }

    @Override
    public void click(String key, String provinceName) {
        if (getFragmentLayerManager() != null) {
            Bundle bundle = new Bundle();
            // The list position passed to RadioLayer is always 1.
            bundle.putInt("LIST_POSITION", 1);
            bundle.putString("PROVINCE_CODE", key);
            // The display name is the province name followed by the unit_radio string resource.
            bundle.putString("PROVINCE_NAME", String.format("%s%s", provinceName,getContext().getString(R.string.unit_radio)));
            // When there is no fragment layer manager, the whole method does nothing.
            getFragmentLayerManager().add(new RadioLayer(), bundle);
        }
    }
}
