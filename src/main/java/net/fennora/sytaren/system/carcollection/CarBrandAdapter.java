/*
 * Shows car brands sorted by an initial letter, with a letter header on the first brand of each
 * letter. The constructor copies and sorts the list with letterOf. getView and
 * getPositionForSection use the same letterOf, so the headers and section jumps agree with the
 * sort order.
 */
package net.fennora.sytaren.system.carcollection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.fennora.sytaren.ChinesePinYinUtils.PinyinUtil;
import net.fennora.sytaren.common.entity.CarEntity;
import net.fennora.sytaren.system.R;

/**
 * The car brands in the order of their names' first pinyin letter, with that letter shown above
 * the first brand of each letter.
 */
public class CarBrandAdapter extends BaseAdapter {
    private final Context context;
    private final List<CarEntity> brands = new ArrayList<>();

    public CarBrandAdapter(Context context, List<CarEntity> brands) {
        this.context = context;
        if (brands != null) {
            this.brands.addAll(brands);
        }
        // Collections.sort is stable, so brands with the same letter keep their input order. '#'
        // (35) sorts before 'A' (65).
        Collections.sort(this.brands, (a, b) -> Character.compare(letterOf(a), letterOf(b)));
    }

    /**
     * The upper-case first letter of the brand's name (its pinyin for Chinese), '#' for others.
     */
    static char letterOf(CarEntity brand) {
        String name = brand == null ? null : brand.getCname();
        if (name == null || name.isEmpty()) return '#';
        char c = name.charAt(0);
        // Characters above 127 go to the pinyin lookup. If the lookup gives no result, the raw
        // character is kept, and since it is not A–Z after upper-casing it ends as '#'.
        if (c > 127) {
            String[] pinyin = PinyinUtil.toHanyuPinyinStringArrayFromCache(c);
            if (pinyin != null && pinyin.length > 0 && !pinyin[0].isEmpty()) {
                c = pinyin[0].charAt(0);
            }
        }
        c = Character.toUpperCase(c);
        // Digits, punctuation and anything else outside A–Z end as '#'. For example, "3series"
        // gives '#' and "audi" gives 'A'.
        return c >= 'A' && c <= 'Z' ? c : '#';
    }

    /**
     * The first brand of a letter, or -1.
     */
    public int getPositionForSection(char section) {
        for (int i = 0; i < brands.size(); i++) {
            // The section is upper-cased so that 'b' and 'B' find the same brand. The scan returns
            // the first match, which is the section's first brand because the list is sorted.
            if (letterOf(brands.get(i)) == Character.toUpperCase(section)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return brands.size();
    }

    @Override
    public Object getItem(int position) {
        return brands.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_car_brand, parent, false);
        }
        CarEntity brand = brands.get(position);
        char letter = letterOf(brand);
        TextView letterView = convertView.findViewById(R.id.tv_letter);
        TextView nameView = convertView.findViewById(R.id.tv_name);
        // A header shows when the previous row's letter differs. For example, the letters A, A, B
        // show headers on rows 0 and 2.
        boolean first = position == 0 || letterOf(brands.get(position - 1)) != letter;
        letterView.setVisibility(first ? View.VISIBLE : View.GONE);
        letterView.setText(String.valueOf(letter).toUpperCase(Locale.ROOT));
        nameView.setText(brand.getCname());
        return convertView;
    }
}
