/*
 * Every typed helper passes its type name to one private lookup, which resolves the name at run
 * time in the context's own package. The String-only forms use the Application stored by
 * MApplication, so they work only after its onCreate has run.
 */
package com.zalrevio.core.util;

import android.content.Context;

import com.zalrevio.core.MApplication;

/**
 * 资源工具: resource ids looked up by type and name in the context's package.
 * The one-argument forms use the running application.
 */
public class ResourceUtils {

    private static int getId(Context context, String name, String type) {
        // getIdentifier returns 0 when no resource of that type and name exists, so callers must
        // treat 0 as not found.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int layout(Context context, String name) {
        return getId(context, name, "layout");
    }

    public static int id(Context context, String name) {
        return getId(context, name, "id");
    }

    public static int string(Context context, String name) {
        return getId(context, name, "string");
    }

    public static int drawable(Context context, String name) {
        return getId(context, name, "drawable");
    }

    public static int array(Context context, String name) {
        return getId(context, name, "array");
    }

    public static int raw(Context context, String name) {
        return getId(context, name, "raw");
    }

    public static int style(Context context, String name) {
        return getId(context, name, "style");
    }

    public static int id(String name) {
        return id(MApplication.getApplication(), name);
    }

    public static int string(String name) {
        return string(MApplication.getApplication(), name);
    }
}
