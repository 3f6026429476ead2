/*
 * Plain mutable holder for one stored error record: its row id, name, detail text, time and level.
 * Callers fill and read it through the getters and setters, which do no checks.
 */
package net.fennora.sytaren.im.dao;

/** One row of the stored push-to-talk errors (table error_stats) waiting to be reported. */
public class ReqSpeakErrorBean {
    private long id;
    private String name;
    private String detail;
    private long time;
    private int level;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
