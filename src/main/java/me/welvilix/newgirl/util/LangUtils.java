package me.welvilix.newgirl.util;

import java.util.Locale;

public class LangUtils {

	/* the system language code sent as "lang", e.g. "zh", "en" */
	public static String getSysLang() {
		return Locale.getDefault().getLanguage();
	}

	public static boolean isChinese(String lang) {
		return lang != null && lang.startsWith("zh");
	}

	public static boolean isChinese() {
		return isChinese(getSysLang());
	}
}
