package com.tallezo.velrenor.utilities.web.filter.bean;

import java.util.Locale;

/**
 * The locales chosen for a client: one for the application's messages, one for the crumb trail.
 * Both are United States English unless given.
 */
public class MTALocales {

	private final Locale appLocale;
	private final Locale crumbLocale;

	public MTALocales() {
		this(Locale.US, Locale.US);
	}

	public MTALocales(Locale appLocale, Locale crumbLocale) {
		this.appLocale = appLocale;
		this.crumbLocale = crumbLocale;
	}

	public Locale getAppLocale() {
		return appLocale;
	}

	public Locale getCrumbLocale() {
		return crumbLocale;
	}
}
