package net.fennora.sytaren.music.data.model;

/**
 * Paging state of a track list: the page last loaded, its size and the total count.
 */
public class Pagination {
    private int page;
    private int size;
    private int total;

    public Pagination(int page, int size, int total) {
        this.page = page;
        this.size = size;
        this.total = total;
    }

    public int getPage() {
        return page;
    }

    public int getSize() {
        return size;
    }

    public int getTotal() {
        return total;
    }

    public boolean hasMore() {
        // page is taken as the number of pages loaded. Example: page 2 of size 20 covers 40 items,
        // so with total 45 there is more and with total 40 there is not.
        return page * size < total;
    }
}
