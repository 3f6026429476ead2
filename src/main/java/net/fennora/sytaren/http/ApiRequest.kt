package net.fennora.sytaren.http

/**
 * Body of an ApiService call: the call's data, sent as {"data": ...}.
 */
class ApiRequest<T>(val data: T)
