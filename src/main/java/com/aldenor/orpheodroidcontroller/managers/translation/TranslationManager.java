package com.aldenor.orpheodroidcontroller.managers.translation;

import android.content.Context;

/**
 * Gives the app's texts by key: the string resource of that name, in the device's locale.
 */
public class TranslationManager {

    private static TranslationManager instance;

    private Context context;

    private TranslationManager(Context context) {
        this.context = context;
    }

    public static synchronized TranslationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TranslationManager(context.getApplicationContext());
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * The string resource named key, or the key itself when there is none.
     */
    public String getTranslationForDefaultLocale(String key) {
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? key : context.getString(id);
    }
}
