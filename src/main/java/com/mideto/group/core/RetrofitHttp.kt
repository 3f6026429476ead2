package com.mideto.group.core

/**
 * The client GroupManagerImpl picks when Retrofit is on the class path. Retrofit is not part of
 * this build, so it is the URL-connection client under this name.
 */
internal class RetrofitHttp : UrlConnectHttp()
