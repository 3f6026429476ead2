// Stand-in for com.amap.api.navi.enums.AMapLicenseState of the vendor's AMap build (the served
// navi-3dmap jar lacks it): the outcomes of the motorcycle navigation licence binding.
package com.amap.api.navi.enums;

public enum AMapLicenseState {
    BIND_SUCCESS,
    BIND_FAIL,
    UNBIND_SUCCESS,
    UNBIND_FAIL
}
