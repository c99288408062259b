/*
 * Fills a template found on the class path with the values put into its context. Each instance
 * keeps its own context and template name, while all instances share one engine, built on first
 * use to load from the class path and to drop its log. Set the name and add values in any order
 * before calling applyTemplate.
 */
package com.tallezo.velrenor.utilities.velocity;

import java.io.StringWriter;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Fills the templates found on the class path under com/tallezo/velrenor/utilities/velocity/resources.
 */
class VelocityServiceProvider implements IVelocityServiceProvider {

	private static final String TEMPLATE_FOLDER = "com/tallezo/velrenor/utilities/velocity/resources/";

	/**
	 * Shared by every instance and set only inside engine(), whose class lock keeps two first
	 * callers from each building one.
	 */
	private static VelocityEngine engine;

	private final VelocityContext context = new VelocityContext();
	private String templateName;

	private static synchronized VelocityEngine engine() throws Exception {
		if (engine == null) {
			VelocityEngine e = new VelocityEngine();
			e.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
			e.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
			e.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, "org.apache.velocity.runtime.log.NullLogChute");
			e.init();
			engine = e;
		}
		return engine;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public void addProperty(String name, Object value) {
		context.put(name, value);
	}

	public String applyTemplate() throws Exception {
		// The name is added to the folder, so "mail.vm" is read as the resources/mail.vm resource,
		// in UTF-8.
		Template template = engine().getTemplate(TEMPLATE_FOLDER + templateName, "UTF-8");
		StringWriter out = new StringWriter();
		template.merge(context, out);
		return out.toString();
	}
}
