/*
 * Pairs a display name with a language code so a list of options can show names and be searched by
 * code. toString returns the name alone.
 */
package ai.ors.qcanter.lite.model;

import java.util.Iterator;
import java.util.List;

public class LanguageOption {
	private int id;
	private String language;
	private String languageCode;

	public LanguageOption(int id, String p_language, String p_languageCode) {
		this.id = id;
		this.language = p_language;
		this.languageCode = p_languageCode;
	}

	public String getLanguage() {
		return language;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	@Override
	public String toString() {
		return getLanguage();
	}

	/**
	 * Linear scan that returns the first option whose code equals langCode exactly
	 * (case-sensitive). Returns null when nothing matches or the list is empty.
	 */
	public static LanguageOption findByCode(String langCode, List<LanguageOption> languageOptions) {
		Iterator<LanguageOption> iterator = languageOptions.iterator();
		while (iterator.hasNext()) {
			LanguageOption languageOption = iterator.next();
			if (languageOption.getLanguageCode().equals(langCode)) {
				return languageOption;
			}
		}
		return null;
	}

}
