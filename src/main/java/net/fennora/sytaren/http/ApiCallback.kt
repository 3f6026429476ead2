package net.fennora.sytaren.http

/**
 * Result of an ApiCall: onSuccess with the answer's data when its code is 0, otherwise onFailure
 * with the answer's code and message (ApiCall.ERROR_NETWORK when no answer came).
 */
class ApiCallback<T>(
    private val onFailure: (Int, String) -> Unit,
    private val onSuccess: (T?) -> Unit
) {
    /**
     * Runs on the thread ApiCall reports from, OkHttp's worker thread.
     */
    fun success(data: T?) = onSuccess(data)

    fun failure(code: Int, msg: String) = onFailure(code, msg)
}
