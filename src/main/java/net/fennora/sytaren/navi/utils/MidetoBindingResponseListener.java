package net.fennora.sytaren.navi.utils;

import net.fennora.sytaren.common.httpapi.BaseJsonHttpResponseListener;
import net.fennora.sytaren.common.httpapi.response.GaoDeBindingInfoResponse;

/**
 * Response listener for binding uploads; it ignores the MidetoLicenseUtil argument and does
 * nothing on success.
 */
class MidetoBindingResponseListener extends BaseJsonHttpResponseListener<GaoDeBindingInfoResponse> {

    MidetoBindingResponseListener(MidetoLicenseUtil util) {
    }

    @Override
    public void onSuccess(GaoDeBindingInfoResponse response, String originResp) {
    }
}
