/*
 * Gives each caller its own filler, so callers share no values or template name.
 */
package com.tallezo.velrenor.utilities.velocity;

/**
 * Gives a new template filler.
 */
public final class VelocityServiceProviderFactory {

	private VelocityServiceProviderFactory() {
	}

	public static IVelocityServiceProvider service() {
		return new VelocityServiceProvider();
	}
}
