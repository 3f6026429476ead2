/*
 * Immutable paging position in public final fields: the current page, the total pages, and the
 * start and count of items in the page.
 */
package net.fennora.sytaren.speech.txz.tmp;

public class ITmpDataPageInfo {
    public final int pageCur;
    public final int pageTotal;
    public final int startInPage;
    public final int countInPage;

    public ITmpDataPageInfo(int pageCur, int pageTotal, int startInPage, int countInPage) {
        this.pageCur = pageCur;
        this.pageTotal = pageTotal;
        this.startInPage = startInPage;
        this.countInPage = countInPage;
    }
}
