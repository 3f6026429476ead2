/*
 * Provides a layer where the user enters a licence plate as a one-character region prefix plus a
 * number and, for the motorcycle car type, an engine displacement in CC, typing on a key grid
 * drawn inside the layer. onCreate pre-fills the fields from the arguments and bindListeners wires
 * the inputs. The shared inputMode field then decides which adapter the grid shows, which field is
 * highlighted and how refreshLayout sizes the cells. Cell sizes depend on the grid's own size,
 * which is captured once after the first layout pass, so no key view can be built before that.
 * Save checks the input, hands a result bundle to setResult and the EventBus, and leaves the
 * layer.
 */
package net.fennora.sytaren.navi.layer;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerStandardTitleView;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MapBaseLayer;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.common.utils.CarUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.state.CarType;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.BacKMirrorTools;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.KeyboardStatus;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.view.NumberKeyboardView;

import org.greenrobot.eventbus.EventBus;

public class NavigationLineSettingLayer extends MapBaseLayer {

    /**
     * Argument keys read in onCreate. KEY_CAR_NUMBER arrives with the region character first, but
     * getBundle writes the same key holding only the number part.
     */
    public static final String KEY_PROVICE = "KEY_PROVICE";
    public static final String KEY_CAR_NUMBER = "KEY_CAR_NUMBER";
    public static final String KEY_MOTORCYCLE_CC = "KEY_MOTORCYCLE_CC";
    public static final String KEY_CAR_TYPE = "KEY_CAR_TYPE";

    /**
     * Labels for the number keypad, in grid order. That is 24 letters, 10 digits and 3 more
     * characters, 37 keys in all; keyAdapter adds one delete key at position 37.
     */
    static final List<String> keyLabels = Arrays.asList(
            "A", "B", "C", "D", "E", "F", "G",
            "H", "J", "K", "L", "M", "N", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
            "1", "2", "3", "4", "5", "6", "7", "8", "9", "0",
            "港", "澳", "学");
    /**
     * Accepts 7 to 11 characters drawn from the CJK unified range, ASCII letters and digits. It is
     * applied to region plus number for every car type except motorcycles.
     */
    private static final Pattern plateRegex = Pattern.compile("^[\\u4e00-\\u9fa5a-zA-Z0-9]{7,11}$");
    @IntDef(value = {
            INPUT_TYPE_PROVINCE, INPUT_TYPE_KEYBOARD, INPUT_TYPE_DISPLACEMENT_KEYBOARD,
    })
    @Retention(RetentionPolicy.SOURCE)
    private @interface InputType {}
    private static final int INPUT_TYPE_PROVINCE = 0;
    private static final int INPUT_TYPE_KEYBOARD = 1;
    private static final int INPUT_TYPE_DISPLACEMENT_KEYBOARD = 2;

    private View rootView;
    private LayerStandardTitleView titleView;
    private TextView saveButton;
    private ImageView arrowDown;
    private ViewGroup provinceLayout;
    private TextView carNumberSimple;
    private EditText carNumberInput;
    private EditText displacementInput;
    private TextView displacementLabel;
    private TextView displacementUnit;
    private ViewGroup displacementLayout;
    private RecyclerView simpleGrid;
    private int gridWidth;
    private int gridHeight;
    /**
     * Mode the user is in, one of the InputType constants. The default 0 means region selection.
     * It picks the grid adapter, the span and row counts, and which field gets the highlighted
     * background.
     */
    @InputType int inputMode;
    /**
     * Read in onCreate and in every theme lookup, so it has to be set through the constructor or
     * setUseBaiduTheme before onCreate runs.
     */
    private boolean useBaiduTheme = false;
    /**
     * Key cell size in pixels. refreshLayout recomputes it from gridWidth/gridHeight, and the
     * adapters and the item decoration read it when they build and space the cells.
     */
    private int cellWidth;
    private int cellHeight;
    private int keyIconWidth;
    private GridLayoutManager gridLayoutManager;
    private RecyclerView.ItemDecoration itemDecoration;
    /**
     * Gap between cells in pixels, 6dp converted with the display density in onCreate.
     */
    float spacing;
    private Toast toast;
    private CarType carType = CarType.GASOLINE_CAR;

    @Override
    public String TAG() {
        return "NavigationLineSettingLayer";
    }

    /**
     * Picks the portrait layout first. In landscape, a mirror ratio above 2.2 selects the wide
     * layout and anything else the normal landscape layout.
     */
    @Override
    public int getLayoutId() {
        if (OrientationManager.get().isPort(getContext())) {
            // 竖屏
            return R.layout.layer_navigation_line_setting_port;
        }
        if (OrientationManager.get().getMirrorRatio() > 2.2f) {
            return R.layout.layer_navigation_line_setting_wide_land;
        }
        return R.layout.layer_navigation_line_setting_land;
    }

    @Override
    public boolean useThemeListenerBySelf() {
        return true;
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        rootView = view;
        titleView = view.findViewById(R.id.title_view);
        saveButton = view.findViewById(R.id.tv_save);
        arrowDown = view.findViewById(R.id.iv_down);
        provinceLayout = view.findViewById(R.id.csl_province);
        carNumberSimple = view.findViewById(R.id.tv_car_number_simple);
        displacementLabel = view.findViewById(R.id.tv_displacement);
        displacementUnit = view.findViewById(R.id.tv_displacement_cc);
        carNumberInput = view.findViewById(R.id.et_car_number);
        displacementLayout = view.findViewById(R.id.ll_displacement);
        displacementInput = view.findViewById(R.id.et_displacement);
        simpleGrid = view.findViewById(R.id.gv_simple);
        // With the forced light theme the colours are applied once here, falling back to the map
        // theme when no light theme is available. Otherwise the layer listens for map theme
        // changes, and onDestroy removes that listener.
        if (useBaiduTheme) {
            Theme theme = ThemeManager.get().forceGetLightTheme();
            onThemeChanged(theme == null? ThemeManager.get().getMapTheme() : theme);
        } else {
            ThemeManager.get().addMapThemeChangeListener(this);
        }
        spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, getResources().getDisplayMetrics());
        gridLayoutManager = new GridLayoutManager(getContext(), spanCount());
        // Key widths come from the current adapter's view types. The region adapter never
        // overrides getItemViewType, so each of its cells takes one span. In keyAdapter only the
        // delete key (type 1) takes two spans. With 10 spans in portrait, the 37 single keys and
        // the 2-span delete key fill rows of 10, 10, 10 and 9 spans, which matches the 4 rows
        // refreshLayout plans. With 13 spans in landscape they fill exactly 13, 13 and 13.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int itemViewType = Objects.requireNonNull(simpleGrid.getAdapter()).getItemViewType(position);
                if (itemViewType == 0) {
                    return 1;
                }
                // the delete key is two cells wide
                return 2;
            }
        });
        // Adds a spacing gap to the right of views whose layout width equals cellWidth and below
        // views whose layout height equals cellHeight. Views of any other size get no offset.
        itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                int w = lp.width;
                int h = lp.height;
                int rib = (int) spacing;
                int bottomRib = (int) spacing;
                if (w == cellWidth) {
                    outRect.right = rib;
                }
                if (h == cellHeight) {
                    outRect.bottom = bottomRib;
                }
            }
        };

        Bundle bundle = getArguments();
        if (bundle == null) {
            // Without arguments the fields keep their layout defaults and carType stays the
            // gasoline default.
            L.e(TAG(), "arguments not null");
        } else {
            String carType = bundle.getString(KEY_CAR_TYPE, CarType.GASOLINE_CAR.type());
            this.carType = CarType.convert(carType);
            String carNumber = bundle.getString(KEY_CAR_NUMBER);
            String province = "";
            String numberText = "";
            // The stored plate is split after its first character. For example, "ZAB123" gives the
            // region "Z" and the number "AB123".
            if (carNumber != null && carNumber.length() > 0) {
                province = carNumber.substring(0, 1);
                numberText = carNumber.substring(1);
            }
            // If no plate was passed, the region is derived from KEY_PROVICE through CarUtil.
            if (TextUtils.isEmpty(province)) {
                String proviceStr = bundle.getString(KEY_PROVICE);
                String proviceResult = CarUtil.getCityCarSimple(getContext(), proviceStr);
                province = proviceResult;
            }
            carNumberSimple.setText(province);
            carNumberInput.setText(numberText.toUpperCase());
            // Letters are spread by 0.5 em only while there is text, so the empty hint is not
            // stretched.
            carNumberInput.setLetterSpacing(numberText.length() > 0 ? 0.5f : 0);
            boolean confirmEnabled = false;
            if (carNumberSimple.getText().length() > 0 && carNumberInput.getText().length() > 0) {
                confirmEnabled = true;
            }
            if (isMoto()) {
                titleView.setTitle(getResources().getString(R.string.setting_navigation_car_number_add));
                // A missing or zero KEY_MOTORCYCLE_CC leaves the displacement field empty.
                int motorcycleCc = bundle.getInt(KEY_MOTORCYCLE_CC);
                if (motorcycleCc > 0) {
                    this.displacementInput.setText(String.valueOf(motorcycleCc));
                }
                displacementLayout.setVisibility(View.VISIBLE);
                confirmEnabled = confirmEnabled && displacementInput.getText().length() > 0;
            } else {
                displacementLayout.setVisibility(View.GONE);
            }
            saveButton.setEnabled(confirmEnabled);

            // Both fields go through hidePopSelect here, and again in refreshLayout each time a
            // field gains focus.
            BacKMirrorTools.Companion.hidePopSelect(displacementInput);
            BacKMirrorTools.Companion.hidePopSelect(carNumberInput);
        }
        bindListeners();
        // Runs after the listeners are bound and overrides the confirmEnabled value set above with
        // the stricter rule in updateConfirmState, which needs a number of at least 6 characters.
        updateConfirmState(carNumberInput.getText(), displacementInput.getText());
    }

    /**
     * Releases what the layer holds while open: the overlay, the keyboard, a pending system toast
     * and the theme listener.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        BacKMirrorTools.Companion.stopSafeDriveOverlay();
        if (KeyboardStatus.isKeyboardShow()) {
            KeyboardStatus.hideKeyboard(getContext());
        }
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        ThemeManager.get().removeMapThemeChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BacKMirrorTools.Companion.stopSafeDriveOverlay();
        // Unlike onDestroy, this hides the keyboard without first checking whether it is shown.
        KeyboardStatus.hideKeyboard(getContext());
    }

    /**
     * Restyles every view for the new theme. Each field's background follows inputMode, so the
     * active field stays highlighted.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        titleView.onThemeChanged(theme);
        rootView.setBackgroundColor(theme.color(R.color.c_bg));
        carNumberSimple.setTextColor(theme.color(R.color.c_t1));
        displacementLabel.setTextColor(theme.color(R.color.c_t1));
        displacementUnit.setTextColor(theme.color(R.color.c_t2));
        provinceLayout.setBackground(theme.drawable(getContext(), inputMode == INPUT_TYPE_PROVINCE? R.drawable.theme_car_number_click_bg : R.drawable.theme_car_number_bg));
        displacementLayout.setBackground(theme.drawable(getContext(), inputMode == INPUT_TYPE_DISPLACEMENT_KEYBOARD? R.drawable.theme_car_number_click_bg : R.drawable.theme_car_number_bg));
        carNumberInput.setBackground(theme.drawable(getContext(), inputMode == INPUT_TYPE_KEYBOARD? R.drawable.theme_car_number_click_bg : R.drawable.theme_car_number_bg));
        carNumberInput.setTextColor(theme.color(R.color.c_t1));
        carNumberInput.setHintTextColor(theme.color(R.color.c_t2));
        displacementInput.setTextColor(theme.color(R.color.c_t1));
        displacementInput.setHintTextColor(theme.color(R.color.c_t2));
        arrowDown.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_licenseplate_img_triangle));
        saveButton.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_car_number_save_bg));
        saveButton.setTextColor(theme.colorStateList(R.color.theme_title_input_search_color));
        GeneralUtil.setEditTextCursorDrawable(carNumberInput, theme.drawable(getContext(), R.drawable.theme_edittext_cursor));
        GeneralUtil.setEditTextCursorDrawable(displacementInput, theme.drawable(getContext(), R.drawable.theme_edittext_cursor));

        // View holders read the theme only in their constructors, so the current adapter is set
        // again to rebuild the key views with the new colours. In displacement mode the grid is
        // hidden and is left alone.
        if (inputMode == INPUT_TYPE_PROVINCE) {
            simpleGrid.setAdapter(provinceAdapter);
        } else if (inputMode == INPUT_TYPE_KEYBOARD) {
            simpleGrid.setAdapter(keyAdapter);
        }
    }

    public NavigationLineSettingLayer() {

    }

    public NavigationLineSettingLayer(boolean useBaiduTheme) {
        this.useBaiduTheme = useBaiduTheme;
    }

    /**
     * Has an effect only if called before onCreate, which is where the flag chooses between the
     * forced light theme and the theme listener.
     */
    public void setUseBaiduTheme() {
        this.useBaiduTheme = true;
    }

    private void bindListeners() {
        titleView.setOnTitleBackClickListener(()->{
            LayerManager.get().pressMirrorBack();
        });

        // Checks in order that the number is not empty and has more than one character, and that a
        // region is set. A motorcycle number must then be exactly 6 characters, while other types
        // must match plateRegex as region plus upper-cased number. The displacement is parsed only
        // for motorcycles, and an empty field yields 0. Any failed check shows a toast and stays
        // on the layer.
        saveButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                String num = carNumberInput.getText().toString();
                if (TextUtils.isEmpty(num)) {
                    showToast("请选择地区...");
                    return;
                }
                if (num.length() <= 1) {
                    showToast("请输入车牌号...");
                    return;
                }
                String province = carNumberSimple.getText().toString();
                if (TextUtils.isEmpty(province)) {
                    showToast("请选择地区...");
                    return;
                }
                String targetNum = carNumberSimple.getText() + num.toUpperCase();
                if (isMoto()){
                    if (num.length() != 6){
                        showToast("请输入有效的车牌...");
                        return;
                    }
                } else {
                    Matcher matcher = plateRegex.matcher(targetNum);
                    if (!matcher.matches()){
                        showToast("请输入有效的车牌...");
                        return;
                    }
                }
                int motorcycleCc = 0;
                if (isMoto()) {
                    Editable editable = displacementInput.getText();
                    String displacement = editable.toString();
                    if (displacement != null && displacement.length() > 0) {
                        try {
                            motorcycleCc = Integer.parseInt(displacement);
                        } catch (NumberFormatException e) {
                            L.e(TAG(), e);
                            showToast("请输入数字");
                            return;
                        }
                    }
                }
                // Delivers the result in two ways, as the layer result and as an event with code
                // 1605 on the default EventBus, and then goes back.
                Bundle bundle = getBundle(province, num, motorcycleCc);
                NavigationLineSettingLayer.this.setResult(Activity.RESULT_OK, bundle);
                EventBus.getDefault().post(new EventCenter<>(1605, bundle));
                LayerManager.get().pressMirrorBack();
            }
        });

        provinceLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                inputMode = INPUT_TYPE_PROVINCE;
                refreshLayout();
                simpleGrid.setAdapter(provinceAdapter);
            }
        });

        // Returns false so the EditText still handles the touch itself, for example to place the
        // cursor.
        carNumberInput.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                inputMode = INPUT_TYPE_KEYBOARD;
                refreshLayout();
                simpleGrid.setAdapter(keyAdapter);
            }
            return false;
        });
        carNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including keypad inserts and deletes, lands here, so the save button
                // always tracks the current text.
                carNumberInput.setLetterSpacing(s.length() > 0 ? 0.5f : 0);
                updateConfirmState(carNumberInput.getText(), isMoto()? displacementInput.getText() : null);
            }
        });
        displacementInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateConfirmState(carNumberInput.getText(), isMoto()? displacementInput.getText() : null);
            }
        });
        // The touch handler, the length filter and the keyboard suppression all depend on carType,
        // so this method must run after onCreate has read the arguments. Numbers are capped at 6
        // characters for motorcycles and 7 otherwise.
        displacementInput.setOnTouchListener(this::onDisplacementTouch);
        carNumberInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(isMoto() ? 6 : 7)});
        displacementInput.setFilters(displacementFilters);
        NumberKeyboardView.hideEditTextKeyboard(carNumberInput);
        // The plate field never uses the system keyboard. The displacement field keeps it only
        // when the context is an Activity; otherwise the soft input is set up in
        // onDisplacementTouch.
        if (!(getContext() instanceof Activity)) {
            NumberKeyboardView.hideEditTextKeyboard(displacementInput);
        }
        // Fires once, then unregisters itself. It records the grid's measured size, which the cell
        // sizes need, and opens in region mode. refreshLayout runs before setAdapter so cellWidth
        // and cellHeight are set before any cell view is created.
        simpleGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                simpleGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                gridWidth = simpleGrid.getWidth();
                gridHeight = simpleGrid.getHeight();
                inputMode = INPUT_TYPE_PROVINCE;
                refreshLayout();
                simpleGrid.setAdapter(provinceAdapter);
            }
        });
    }

    private boolean isMoto(){
        return carType == CarType.MOTO;
    }

    /**
     * Applies inputMode to the whole screen: cursor visibility, focus, grid visibility and cell
     * geometry, and the field backgrounds. Callers set inputMode first and install the matching
     * adapter afterwards.
     */
    private void refreshLayout() {
        int spanCount = spanCount();
        // Portrait always plans 4 rows. Landscape plans 2 rows for regions and 3 for the keypad.
        int rowCount = 4;
        if (OrientationManager.get().isLand(getContext())) {
            if (inputMode == INPUT_TYPE_PROVINCE) {
                rowCount = 2;
            } else {
                rowCount = 3;
            }
        }
        if (isMoto()) {
            displacementInput.setSelection(displacementInput.getText().length());
        }
        carNumberInput.setCursorVisible(inputMode == INPUT_TYPE_KEYBOARD);
        displacementInput.setCursorVisible(inputMode == INPUT_TYPE_DISPLACEMENT_KEYBOARD);
        if (inputMode == INPUT_TYPE_KEYBOARD) {
            carNumberInput.requestFocus();
            BacKMirrorTools.Companion.hidePopSelect(carNumberInput);
        } else if (inputMode == INPUT_TYPE_DISPLACEMENT_KEYBOARD) {
            displacementInput.requestFocus();
            BacKMirrorTools.Companion.hidePopSelect(displacementInput);
        }
        // Displacement is typed on the text keyboard, so the grid is only made INVISIBLE. It keeps
        // its space, and gridWidth/gridHeight remain valid for the next mode.
        if (inputMode == INPUT_TYPE_DISPLACEMENT_KEYBOARD) {
            simpleGrid.setVisibility(View.INVISIBLE);
        } else {
            simpleGrid.setVisibility(View.VISIBLE);
            BacKMirrorTools.Companion.stopSafeDriveOverlay();
            if (KeyboardStatus.isKeyboardShow()) {
                KeyboardStatus.hideKeyboard(getContext());
            }
            gridLayoutManager.setSpanCount(spanCount);
            simpleGrid.setLayoutManager(gridLayoutManager);
            // Clears the decorations present before the shared decoration is added back, so its
            // offsets are not applied twice.
            if (simpleGrid.getItemDecorationCount() > 0) {
                for (int i = 0, count = simpleGrid.getItemDecorationCount(); i < count; i++) {
                    simpleGrid.removeItemDecorationAt(i);
                }
            }
            // Cells share the width left after the gaps. For example, gridWidth 1000 with spacing
            // 12 and 10 spans gives (1000 - 108) / 10 = 89. keyIconWidth is then 89 * 2 + 12 =
            // 190, two cells plus the gap they span.
            cellWidth = (int) ((gridWidth - spacing * (spanCount - 1)) / spanCount);
            cellHeight = (int) ((gridHeight - spacing * (rowCount - 1)) / rowCount);
            keyIconWidth = (int) (cellWidth * 2 + spacing);
            simpleGrid.addItemDecoration(itemDecoration);
        }

        Theme theme;
        if (useBaiduTheme) {
            theme = ThemeManager.get().forceGetLightTheme();
        } else {
            theme = ThemeManager.get().getMapTheme();
        }
        if (theme == null) {
            theme = ThemeManager.get().getMapTheme();
        }
        // These index with the raw constants 0, 1 and 2, which are the same values as
        // INPUT_TYPE_PROVINCE, INPUT_TYPE_KEYBOARD and INPUT_TYPE_DISPLACEMENT_KEYBOARD.
        provinceLayout.setBackground(theme.drawable(getContext(), inputMode == 0? R.drawable.theme_car_number_click_bg : R.drawable.theme_car_number_bg));
        displacementLayout.setBackground(theme.drawable(getContext(), inputMode == 2? R.drawable.theme_car_number_click_bg : R.drawable.theme_car_number_bg));
        carNumberInput.setBackground(theme.drawable(getContext(), inputMode == 1? R.drawable.theme_car_number_click_bg : R.drawable.theme_car_number_bg));
    }

    /**
     * Regions use 16 spans in landscape and 8 in portrait. The keypad, including displacement
     * mode, uses 13 in landscape and 10 in portrait.
     */
    final int spanCount() {
        if (OrientationManager.get().isLand(getContext())) {
            return inputMode == INPUT_TYPE_PROVINCE ? 16 : 13;
        } else {
            return inputMode == INPUT_TYPE_PROVINCE ? 8 : 10;
        }
    }

    /**
     * Puts the cursor after the last character so that keypad input appends. An empty field is
     * left as it is.
     */
    static void moveCursorToEnd(NavigationLineSettingLayer target){
        if (target.carNumberInput.getText() == null) {
            return;
        }
        int len = target.carNumberInput.getText().toString().length();
        if (len > 0){
            target.carNumberInput.setSelection(len);
        }
    }

    /**
     * filter is overridden without calling super. The cap of 5 given to LengthFilter is read back
     * only through getMax() inside getFinalStr.
     */
    private final InputFilter[] displacementFilters = new InputFilter[]{new InputFilter.LengthFilter(5) {
        final StringBuilder buffer = new StringBuilder();

        @Nullable
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String result;
            try {
                buffer.delete(0, buffer.length());
                // Builds the text the edit would produce: dest with [dstart, dend) replaced by the
                // typed characters. An empty result skips the check, and returning null lets the
                // edit through unchanged.
                buffer.append(dest.toString()).replace(dstart, dend, source.subSequence(start, end).toString());
                L.d(TAG(), "str = " + buffer);

                if (!TextUtils.isEmpty(buffer.toString()) && Integer.parseInt(buffer.toString()) > 10000) {
                    result = "排量范围在0CC到10000CC之间";
                    showToast(result);
                    // For example, with dest "1000" and "5" typed at the end, the buffer is
                    // "10005". getFinalStr parses the first 5 characters, 10005, which is not
                    // 10000, and returns "1000". toReplacement then strips the prefix "1000" and
                    // returns "", so the keystroke is dropped.
                    return toReplacement(getFinalStr(buffer), dest, dstart, dend);
                }
            } catch (NumberFormatException e) {
                result = "请输入数字";
                showToast(result);
                return toReplacement(getFinalStr(buffer), dest, dstart, dend);
            } catch (Exception e) {
                L.e(TAG(), "e = " + e);
            }
            return null;
        }

        // Returns what the edited range should become, which is finalStr without dest's untouched
        // prefix and suffix. If finalStr no longer starts with that prefix and ends with that
        // suffix, it returns "" and the typed characters are discarded.
        private CharSequence toReplacement(String finalStr, Spanned dest, int dstart, int dend) {
            String prefix = dest.subSequence(0, dstart).toString();
            String suffix = dest.subSequence(dend, dest.length()).toString();
            if (finalStr.length() >= prefix.length() + suffix.length()
                    && finalStr.startsWith(prefix) && finalStr.endsWith(suffix)) {
                return finalStr.substring(prefix.length(), finalStr.length() - suffix.length());
            }
            return "";
        }

        private String getFinalStr(StringBuilder buffer) {
            // In an Activity context the replacement is always empty, so a rejected edit inserts
            // nothing.
            if (getContext() instanceof Activity) {
                return "";
            }
            try {
                int num = Integer.parseInt(buffer.toString());
                String copyBuffer;
                // An over-limit value is cut to getMax() characters if that gives exactly 10000,
                // and otherwise to one character fewer. Non-numeric text is only cut to getMax()
                // characters.
                if (num > 10000) {
                    copyBuffer = buffer.substring(0, getMax());
                    if (Integer.parseInt(copyBuffer) == 10000) {
                        return buffer.substring(0, getMax());
                    }
                    return buffer.substring(0, getMax() - 1);
                }
                return buffer.toString();
            } catch (NumberFormatException e) {
                L.e(TAG(), "getFinalStr e");
                if (buffer.length() <= getMax()) {
                    return buffer.toString();
                }
                return buffer.substring(0, getMax());
            }
        }
    }};

    /**
     * Region cell. A tap stores the region at the bound position, switches straight to the number
     * keypad and puts the cursor at the end of the number.
     */
    private class ProvinceViewHolder extends RecyclerView.ViewHolder {
        public ProvinceViewHolder(@NonNull View itemView) {
            super(itemView);
            Theme theme;
            if (useBaiduTheme) {
                theme = ThemeManager.get().forceGetLightTheme();
            } else {
                theme = ThemeManager.get().getMapTheme();
            }
            if (theme == null) {
                theme = ThemeManager.get().getMapTheme();
            }
            itemView.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_car_number_keyboard_bg));
            ((TextView)itemView).setTextColor(theme.color(R.color.c_t1));
            itemView.setOnClickListener(new OnSingleClickListener(0) {
                @Override
                public void onSingleClick(View view) {
                    // The mode is set before refreshLayout so that the keypad's span and row
                    // counts are used when the cells are resized.
                    inputMode = INPUT_TYPE_KEYBOARD;
                    int pos = getBindingAdapterPosition();
                    // Uses column 1 of the CarUtil.arrays row, the same column the adapter shows.
                    String province = CarUtil.arrays[pos][1];
                    carNumberSimple.setText(province);
                    refreshLayout();
                    simpleGrid.setAdapter(keyAdapter);
                    moveCursorToEnd(NavigationLineSettingLayer.this);
                }
            });
        }
    }

    /**
     * Keypad cell, either a letter key as a TextView or the delete key as a RelativeLayout holding
     * an icon. The delete key's icon is set in onBindViewHolder, not here.
     */
    private class NumViewHolder extends RecyclerView.ViewHolder {
        public NumViewHolder(@NonNull View itemView) {
            super(itemView);
            Theme theme;
            if (useBaiduTheme) {
                theme = ThemeManager.get().forceGetLightTheme();
            } else {
                theme = ThemeManager.get().getMapTheme();
            }
            if (theme == null) {
                theme = ThemeManager.get().getMapTheme();
            }
            if (itemView instanceof TextView) {
                ((TextView) itemView).setTextColor(theme.color(R.color.c_t1));
                itemView.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_car_number_keyboard_bg));
            } else if (itemView instanceof RelativeLayout) {
                itemView.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_car_number_keyboard_bg));
            }

            itemView.setOnClickListener(new OnSingleClickListener(0) {
                @Override
                public void onSingleClick(View view) {
                    int pos = getBindingAdapterPosition();
                    int type = getItemViewType();
                    // Edits go straight to the Editable, so the field's length filter still drops
                    // characters past the cap, and the text watcher updates the save button.
                    Editable car = carNumberInput.getText();
                    switch (type) {
                        case 0:
                            car.insert(carNumberInput.getSelectionStart(), keyLabels.get(pos));
                            break;
                        case 1: {
                            int changePosition = carNumberInput.getSelectionStart();
                            // A cursor at position 0 has nothing before it, so delete does nothing
                            // there.
                            if (changePosition > 0) {
                                car.delete(changePosition - 1, changePosition);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
        }
    }

    private final RecyclerView.Adapter<ProvinceViewHolder> provinceAdapter = new RecyclerView.Adapter<ProvinceViewHolder>() {
        @Override
        public long getItemId(int position) {
            return position;
        }

        @NonNull
        @Override
        public ProvinceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Sized from cellWidth and cellHeight at creation time, which is why refreshLayout
            // must run before this adapter is set.
            TextView tv = new TextView(getContext());
            tv.setWidth(cellWidth);
            tv.setHeight(cellHeight);
            tv.setGravity(Gravity.CENTER);
            return new ProvinceViewHolder(tv);
        }

        @Override
        public void onBindViewHolder(@NonNull ProvinceViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(CarUtil.arrays[position][1]);
        }

        @Override
        public int getItemCount() {
            // One cell per row of CarUtil.arrays.
            return CarUtil.arrays.length;
        }
    };

    private final RecyclerView.Adapter<NumViewHolder> keyAdapter = new RecyclerView.Adapter<NumViewHolder>() {
        @Override
        public long getItemId(int position) {
            return position;
        }

        @NonNull
        @Override
        public NumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 0) {
                TextView tv = new TextView(getContext());
                tv.setWidth(cellWidth);
                tv.setHeight(cellHeight);
                tv.setGravity(Gravity.CENTER);
                return new NumViewHolder(tv);
            } else {
                // The delete key is centred inside a RelativeLayout at keyIconWidth, two cells
                // plus one gap, matching its 2-span size.
                RelativeLayout rl = new RelativeLayout(getContext());
                ImageView iv = new ImageView(getContext());
                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(keyIconWidth, cellHeight);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                rl.addView(iv, lp);
                return new NumViewHolder(rl);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Positions 0 to 36 map to keyLabels, and only position 37, the last, is the delete
            // key.
            if (position < keyLabels.size()) {
                return 0;
            }
            return 1;
        }

        @Override
        public void onBindViewHolder(@NonNull NumViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                ((TextView) holder.itemView).setText(keyLabels.get(position));
            } else {
                Theme theme;
                if (useBaiduTheme) {
                    theme = ThemeManager.get().forceGetLightTheme();
                } else {
                    theme = ThemeManager.get().getMapTheme();
                }
                if (theme == null) {
                    theme = ThemeManager.get().getMapTheme();
                }
                RelativeLayout rl = (RelativeLayout) holder.itemView;
                if (rl.getChildCount() > 0) {
                    ImageView iv = (ImageView) rl.getChildAt(0);
                    iv.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_personal_kayboard_backpack));
                }
            }
        }

        @Override
        public int getItemCount() {
            return keyLabels.size() + 1;
        }
    };

    /**
     * Switches to displacement mode, hiding the grid. Outside an Activity it registers the layer's
     * own soft-input handling on the field, and the callback passes a delay of 700 to swipSoft.
     * Returns false so the EditText still takes the touch.
     */
    private boolean onDisplacementTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            inputMode = INPUT_TYPE_DISPLACEMENT_KEYBOARD;
            refreshLayout();
            if (!(getContext() instanceof Activity)) {
                BacKMirrorTools.Companion.registSoftInput(displacementInput, new BacKMirrorTools.OnSoftInputStateListener() {
                    @Override
                    public void onOne() {
                        super.onOne();
                        swipSoft(700L);
                    }

                    @Override
                    public void swipSoft(long delay) {
                        super.swipSoft(delay);
                    }
                });
            }
        }
        return false;
    }

    /**
     * The system Toast is used only in an Activity while the keyboard is showing. The previous
     * toast is cancelled first so messages replace each other instead of queueing. Every other
     * case uses MToast.
     */
    private void showToast(String result) {
        if ((getContext() instanceof Activity) && KeyboardStatus.isKeyboardShow()) {
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
            toast = Toast.makeText(getContext(), result, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            MToast.show(getContext(), result);
        }
    }

    /**
     * Enables save only when the number has at least 6 characters (or is null) and the
     * displacement, if its row is visible and text was given, is a whole number from 1 to 10000.
     * For example, "0" and "10001" both disable save. The second case also shows a toast, but only
     * while in displacement mode.
     */
    private void updateConfirmState(Editable carNumberText, Editable displacementText) {
        boolean carNumberLegal = carNumberText == null || carNumberText.length() >= 6;
        boolean displacementLegal = true;
        if (displacementLayout.getVisibility() == View.VISIBLE && displacementText != null) {
            String displacement = displacementText.toString();
            if (!TextUtils.isEmpty(displacement)) {
                try {
                    int v = Integer.parseInt(displacement);
                    if (v > 10000) {
                        displacementLegal = false;
                        if (inputMode == INPUT_TYPE_DISPLACEMENT_KEYBOARD) {
                            showToast("排量范围在0CC到10000CC之间");
                        }
                    }
                    if (v == 0) {
                        displacementLegal = false;
                    }
                } catch (NumberFormatException e) {
                    displacementLegal = false;
                    if (inputMode == INPUT_TYPE_DISPLACEMENT_KEYBOARD) {
                        showToast("请输入数字");
                        L.e(TAG(), "error input displacement content = " + displacement);
                    }
                }
            } else {
                displacementLegal = false;
            }
        }
        saveButton.setEnabled(displacementLegal && carNumberLegal);
    }

    /**
     * Output keys differ from the argument keys. The region and the number are stored separately,
     * and the number is stored as passed in.
     */
    private Bundle getBundle(String carNumberSimple, String carNumberInput, int displacementInput) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY_CAR_NUMBER_PROVINCE", carNumberSimple);
        bundle.putString("KEY_CAR_NUMBER", carNumberInput);
        bundle.putInt("KEY_MOTO_MOTORCYCLE_CC", displacementInput);
        return bundle;
    }
}
