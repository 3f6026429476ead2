/*
 * Persists the login response as JSON in the "mideto_group" preferences and keeps a copy in
 * memory. setApplication must come first, because before it prefs() is null and setLoginResponse
 * only changes the copy in memory.
 */
package com.mideto.group.core

import android.app.Application
import android.content.Context

import com.google.gson.Gson

import com.mideto.group.bean.http.LoginResponse

/**
 * Keeps the login across app starts (in the library's SharedPreferences).
 */
class MemoryCache {
    private var application: Application? = null
    private var loginResponse: LoginResponse? = null

    /**
     * Loads the saved login when the application is set, and an absent or empty entry leaves it
     * null.
     */
    fun setApplication(application: Application) {
        this.application = application
        val text = prefs()?.getString(KEY_LOGIN, null)
        loginResponse = if (text.isNullOrEmpty()) null else Gson().fromJson(text, LoginResponse::class.java)
    }

    fun setLoginResponse(response: LoginResponse?) {
        loginResponse = response
        // Writing null to a SharedPreferences string removes the entry. GroupUser.location is
        // @Transient, so Gson leaves a member's position out of the saved login.
        prefs()?.edit()?.putString(KEY_LOGIN, if (response == null) null else Gson().toJson(response))?.apply()
    }

    fun getLoginResponse() = loginResponse

    private fun prefs() = application?.getSharedPreferences("mideto_group", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_LOGIN = "login"
    }
}
