/*
 * Click callbacks for the destination card's home, company, search and nearby entries.
 */
package net.sytaren.baidumap.inter;

public interface OnMapFloatVIewStatusListener {

    void onDestinationCardHomeClick();

    void onDestinationCardCompanyClick();

    void onDestinationCardSearchClick();

    void onDestinationCardNearbyClick();


}
