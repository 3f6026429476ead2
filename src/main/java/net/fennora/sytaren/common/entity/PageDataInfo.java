package net.fennora.sytaren.common.entity;

/**
 * Paging of a voice choice list: current page, page count, items per page and the index of the
 * first item of the current page.
 */
public class PageDataInfo {
    public int pageCur;
    public int pageTotal;
    public int countInPage;
    /**
     * Plain fields with no checks; callers keep them consistent with each other.
     */
    public int startInPage;

    @Override
    public String toString() {
        return "PageDataInfo{" + pageCur + "/" + pageTotal + ", count=" + countInPage + ", start=" + startInPage + "}";
    }
}
