/*
 * Holds one address-book entry together with its search state. PinyinUtil fills the live pinyin
 * list, and T9 matching writes the matched text into the live keyword buffer. The four static
 * comparators sort search results and lists by sort key, by letter-first names, and by match
 * position and length. Equality uses only name and number, so copies of one entry with different
 * kinds or sort keys count as the same.
 */
package net.fennora.sytaren.phone.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * A contact of the phone's address book (or of the app's favourites): name, number, its pinyin
 * pieces for T9 search, and where the last search matched it.
 */
public class CustomContact {
    public enum SearchByType {
        SearchByNull, SearchByName, SearchByPhoneNumber
    }

    /** By sort key (pinyin of the name). */
    public static final Comparator<CustomContact> mSortKeyComparator = (a, b) -> compare(a.sortkey, b.sortkey);
    /** Names starting with a letter first, then the others (digits, signs). */
    public static final Comparator<CustomContact> mDigitComparator = (a, b) -> Boolean.compare(!startsWithLetter(a), !startsWithLetter(b));
    /** Name matches: earlier and longer matches first. */
    public static final Comparator<CustomContact> mMacthNameComparator = (a, b) -> {
        // Ascending start index: a match at index 0 comes before one at index 2.
        if (a.mMatchStartIndex != b.mMatchStartIndex) {
            return Integer.compare(a.mMatchStartIndex, b.mMatchStartIndex);
        }
        // The arguments are swapped here, so longer matches come first. At the same start, length
        // 3 sorts before length 1.
        if (a.mMatchLength != b.mMatchLength) {
            return Integer.compare(b.mMatchLength, a.mMatchLength);
        }
        // Ties on position and length fall back to the sort key, nulls last.
        return compare(a.sortkey, b.sortkey);
    };
    /** Number matches: earlier in the number first. */
    public static final Comparator<CustomContact> mMacthNumberComparator = (a, b) -> {
        // Ascending start index, then the number itself, with null numbers last.
        if (a.mMatchStartIndex != b.mMatchStartIndex) {
            return Integer.compare(a.mMatchStartIndex, b.mMatchStartIndex);
        }
        return compare(a.number, b.number);
    };

    private String name;
    private String number;
    private int type;
    private String mStarred;
    private String bitmapUri;
    private String sortkey;
    private String checked;
    private int vip;
    private int postion;
    private final List<PinyinUnit> pinyinUnitList = new ArrayList<>();
    private SearchByType mSearchByType = SearchByType.SearchByNull;
    private StringBuffer mMatchKeywords = new StringBuffer();
    /**
     * Starts at -1, meaning no match yet. Integer.compare puts -1 before every real index, so
     * unmatched contacts sort first in both match comparators.
     */
    private int mMatchStartIndex = -1;
    private int mMatchLength;

    /**
     * Null-tolerant ordering: two nulls are equal, and a null is greater than any string. Example:
     * compare(null, "A") returns 1, compare("A", null) returns -1.
     */
    private static int compare(String a, String b) {
        if (a == null) {
            return b == null ? 0 : 1;
        }
        return b == null ? -1 : a.compareTo(b);
    }

    private static boolean startsWithLetter(CustomContact c) {
        return c.sortkey != null && !c.sortkey.isEmpty() && Character.isLetter(c.sortkey.charAt(0));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * The number's kind in the address book: 1 home, 2 mobile, 3 work.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getmStarred() {
        return mStarred;
    }

    public void setmStarred(String mStarred) {
        this.mStarred = mStarred;
    }

    public String getBitmapUri() {
        return bitmapUri;
    }

    public void setBitmapUri(String bitmapUri) {
        this.bitmapUri = bitmapUri;
    }

    public String getSortkey() {
        return sortkey;
    }

    public void setSortkey(String sortkey) {
        this.sortkey = sortkey;
    }

    public String getChecked() {
        return checked;
    }

    public void setChecked(String checked) {
        this.checked = checked;
    }

    public int getVip() {
        return vip;
    }

    public void setVip(int vip) {
        this.vip = vip;
    }

    public int getPostion() {
        return postion;
    }

    public void setPostion(int postion) {
        this.postion = postion;
    }

    /**
     * Returns the live final list rather than a copy, so callers fill or clear it in place and
     * cannot replace it.
     */
    public List<PinyinUnit> getPinyinUnitList() {
        return pinyinUnitList;
    }

    public SearchByType getmSearchByType() {
        return mSearchByType;
    }

    public void setmSearchByType(SearchByType mSearchByType) {
        this.mSearchByType = mSearchByType;
    }

    /**
     * Returns the buffer itself, so text written into it, for example by T9MatchPinyinUnits, shows
     * up here directly.
     */
    public StringBuffer getmMatchKeywords() {
        return mMatchKeywords;
    }

    /**
     * Shares the given buffer instead of copying it.
     */
    public void setmMatchKeywords(StringBuffer mMatchKeywords) {
        this.mMatchKeywords = mMatchKeywords;
    }

    /**
     * Builds a new buffer, so later edits to the old buffer no longer reach this contact. A null
     * string gives an empty buffer.
     */
    public void setmMatchKeywords(String keywords) {
        this.mMatchKeywords = new StringBuffer(keywords == null ? "" : keywords);
    }

    public void clearMatchKeywords() {
        // Empties the current buffer in place, so any holder of that same buffer also sees it
        // empty.
        mMatchKeywords.delete(0, mMatchKeywords.length());
    }

    public int getmMatchStartIndex() {
        return mMatchStartIndex;
    }

    public void setmMatchStartIndex(int mMatchStartIndex) {
        this.mMatchStartIndex = mMatchStartIndex;
    }

    public int getmMatchLength() {
        return mMatchLength;
    }

    public void setmMatchLength(int mMatchLength) {
        this.mMatchLength = mMatchLength;
    }

    /**
     * The same entry: same name and number.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CustomContact)) {
            return false;
        }
        CustomContact other = (CustomContact) o;
        // Only name and number count; type, star, sort key and match state are ignored, and
        // hashCode below uses the same two fields.
        return Objects.equals(name, other.name) && Objects.equals(number, other.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, number);
    }

    @Override
    public String toString() {
        return "CustomContact{" + name + ", " + number + "}";
    }
}
