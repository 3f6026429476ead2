/*
 * Stand-in for me.weishu.reflection.ReflectionU of FreeReflection (not served by a registry); the
 * same unseal as Reflection.
 */
package me.weishu.reflection;

import android.content.Context;

public class ReflectionU {

    private ReflectionU() {
    }

    public static int unseal(Context context) {
        return Reflection.unseal(context);
    }
}
