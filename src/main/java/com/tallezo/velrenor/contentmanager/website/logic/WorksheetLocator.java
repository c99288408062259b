package com.tallezo.velrenor.contentmanager.website.logic;

import gateway.ClassConf;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The class web site seen for choosing a worksheet: only Maple worksheet files (.mw) are listed.
 */
public class WorksheetLocator extends FileLocator {

	public WorksheetLocator(ClassConf classConf) {
		super(classConf);
	}

	@Override
	public FilenameFilter getFilenameFilter() {
		return new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".mw");
			}
		};
	}
}
