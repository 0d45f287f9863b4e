/*
 * Looks up translated strings in per-language JSON files bundled as raw resources, keyed by the
 * source text. The locale and its lowercased language code live in static fields that every
 * constructor call overwrites, so all instances share whatever locale the most recent construction
 * read. getTranslation picks one of six files from that code or locale, reads the whole file as
 * UTF-8, parses it and returns the mapped value. On any miss or error it returns the input
 * unchanged.
 */
package com.cydatix.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.cydatix.connect.R;

import org.apache.commons.lang3.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class Helper_Translation {

    private static Locale mLocale;
    private static String mLangCode;
    private final Context mContext;

    public Helper_Translation(Context context) {
        mContext = context;
        Configuration configuration = context.getResources().getConfiguration();
        // Android N and later expose a locale list, and its first entry is taken; older versions
        // use the single configuration locale.
        mLocale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? configuration.getLocales().get(0) : configuration.locale;
        mLangCode = mLocale.getLanguage().toLowerCase(mLocale);
    }

    public final String getLanguage(){
        return getLocale().getLanguage();
    }

    /**
     * Re-reads the configuration only while the shared locale is null, which the constructor
     * normally prevents.
     */
    public final Locale getLocale() {
        if (mLocale == null) {
            Configuration configuration = mContext.getResources().getConfiguration();
            mLocale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? configuration.getLocales().get(0) : configuration.locale;
        }
        return mLocale;
    }

    public final String getTranslation(int id) {
        return getTranslation(mContext.getResources().getString(id));
    }

    public final String getTranslation(String string) {
        InputStream inputStream = null;
        // The Locale comparisons use reference identity, so they match only the shared constant
        // instances. The language code check covers other regional variants, so an Austrian German
        // locale still matches through "de".
        if (mLangCode.equals("de") || (mLocale == Locale.GERMAN) || (mLocale == Locale.GERMANY)) {
            inputStream = mContext.getResources().openRawResource(R.raw.i18n_de);
        } else if (mLangCode.equals("fr") || (mLocale == Locale.FRANCE) || (mLocale == Locale.FRENCH) || (mLocale == Locale.CANADA_FRENCH)) {
            inputStream = mContext.getResources().openRawResource(R.raw.i18n_fr);
        } else if (mLangCode.equals("da")) {
            inputStream = mContext.getResources().openRawResource(R.raw.i18n_da);
        } else if (mLangCode.equals("es")) {
            inputStream = mContext.getResources().openRawResource(R.raw.i18n_es);
        } else if (mLangCode.equals("nl")) {
            inputStream = mContext.getResources().openRawResource(R.raw.i18n_nl);
        } else if (mLangCode.equals("sk")) {
            inputStream = mContext.getResources().openRawResource(R.raw.i18n_sk);
        }

        // Each call reopens and parses the whole file; no result is cached between calls.
        if (inputStream != null) {

            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8));

            try {
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } catch (IOException e) {
                Helper_Firebase.log_e(e);
                // A read failure is recorded in Crashlytics and the untranslated input is
                // returned.
                return string;
            }

            try {
                inputStream.close();
            } catch (IOException e) {
                Helper_Firebase.log_e(e);
                return string;
            }

            String jsonString = writer.toString();

            if (!StringUtils.isEmpty(jsonString)) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(jsonString);
                    // getString throws JSONException when the key is absent, and the empty catch
                    // turns that into returning the original string; an empty mapped value is also
                    // ignored.
                    String localisedString = jsonObject.getString(string);

                    if (!StringUtils.isEmpty(localisedString)) {
                        string = localisedString;
                    }

                } catch (JSONException ignored) {
                }
            }
        } else {
            if (!mLangCode.equals("en") || !mLangCode.startsWith("en")) {
                Helper_Util.log("Could not find json for language " + mLocale.getDisplayLanguage() + " (" + mLangCode + ")");
            }
        }
        return string;
    }

    /**
     * Returns false for German, French, Danish, Spanish, Dutch and Slovak, and true for every
     * other language, such as "it" or "en".
     */
    public final Boolean localeIsEnglish(){
        if (mLangCode.equals("de") || (mLocale == Locale.GERMAN) || (mLocale == Locale.GERMANY)) {
            return false;
        } else if (mLangCode.equals("fr") || (mLocale == Locale.FRANCE) || (mLocale == Locale.FRENCH) || (mLocale == Locale.CANADA_FRENCH)) {
            return false;
        } else if (mLangCode.equals("da")) {
            return false;
        } else if (mLangCode.equals("es")) {
            return false;
        } else if (mLangCode.equals("nl")) {
            return false;
        }
        return !mLangCode.equals("sk");
    }

    /**
     * Reads the locale straight from the given context and leaves the shared static fields
     * untouched.
     */
    public static Locale getLocale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? configuration.getLocales().get(0) : configuration.locale;
    }
}
