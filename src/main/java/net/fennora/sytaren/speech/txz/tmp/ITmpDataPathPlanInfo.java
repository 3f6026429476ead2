/*
 * Mutable holder for the route being driven: the notice to speak, metres left and seconds left.
 * ITmpINav.queryPlan returns one, and the setters let a caller refresh the values in place.
 */
package net.fennora.sytaren.speech.txz.tmp;

/**
 * The route being driven: what to say, metres and seconds left.
 */
public class ITmpDataPathPlanInfo {
    private String notice;
    private int distance_m;
    private int time_sec;

    public ITmpDataPathPlanInfo(String notice, int distance_m, int time_sec) {
        this.notice = notice;
        this.distance_m = distance_m;
        this.time_sec = time_sec;
    }

    public String getNotice() { return notice; }
    public void setNotice(String notice) { this.notice = notice; }
    public int getDistance_m() { return distance_m; }
    public void setDistance_m(int distance_m) { this.distance_m = distance_m; }
    public int getTime_sec() { return time_sec; }
    public void setTime_sec(int time_sec) { this.time_sec = time_sec; }
}
