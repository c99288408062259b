package velreNor.plotserver;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.server.router.MapleCall;
import com.tallezo.server.router.MapleSyntaxException;

import gateway.util.ResourceLocator;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The purpose of this class is to encapsulate the generation of
 * a Maple Plot. This will allow us to do the work in a generic way
 * that can be reused by various other applications running inside
 * the application server.
 */
public class PlotGenerator {
	
	private static final Log logger = LogFactory.getLog(PlotGenerator.class);

	private String plotStatement;
	
	/**
	 * plotoptions will be a string that has any plot specific options
	 * that are supplied by the caller.
	 */
	private String plotoptions;

	/**
	 * The 'driver' that the plot must use.
	 */
	private String driver;

	/**
	 * System constants
	 */
	public static final String BROKEN_IMAGE = SystemConf.HOME + File.separator + "html" + File.separator + "modules" +
					File.separator + "velreNor" + File.separator + "plotServer" + File.separator + "broken_plot.gif";


	/**
	 * Default constructor.
	 */
	public PlotGenerator () {

	}

	/**
	 * Sets the desired size for the plot.
	 *
	 * @param size - an array of integers where: 
	 * <ul><li>The first value is the plot width in pixels.</li>
	 * <li>The second value is the plot height in pixels.</li></ul>
	 * Setting the value of <code>size</code> to <code>null</code> will reset the plot size
	 * back to its default.
	 */
	public void setSize (int[] size) {

		int width;
		int height;

		if (size == null || size.length == 0) {
			width  = VelreNorSystemConfiguration.getMAPLE_PLOT_WIDTH ();
			height = VelreNorSystemConfiguration.getMAPLE_PLOT_HEIGHT();
		} else {
			if (size[0] > 0 && size[1] > 0) {
				width  = size[0];
				height = size[1];
			} else {
				this.setSize(null);
				return;
			}
		}

		this.plotoptions = new StringBuilder("width=").append(width).append(",height=").append(height).toString();

	}


	/**
	 * Allows you to set which 'driver' the plot should produce.
	 *
	 * @param drv A string that contains the name of the image driver.
	 * The current implementation currently only allows you to specify
	 * one of two values: <code>jpeg</code>, <code>gif</code>. Other 
	 * values are accepted but they are handled in the following way:
	 * a) Case is ignored (<code>GIF</code> is treated the same as <code>gif</code>)
	 * b) Any driver passed in that is not <code>gif</code> is changed to <code>jpeg</code>.
	 */
	public void setDriver (String drv) {
	
		/* There is a value set in the system settings that indicates which
		 * driver these images should be produced in. If the driver type is
		 * not one of jpeg or gif, then we default to jpeg
		 */
		Pattern p = Pattern.compile ("^(jpeg|gif)$");
		Matcher m = p.matcher (VelreNorSystemConfiguration.getMAPLE_PLOT_DRIVER());
		String defaultDriver = m.matches () ? VelreNorSystemConfiguration.getMAPLE_PLOT_DRIVER() : "jpeg";
		this.driver = (drv.toLowerCase ().equals ("gif")) ? "gif" : "jpeg";
	}
	
	/**
	 * This is a public method that is used to launch a maple plot request.
	 * This plot request will use the options and plot settings that have
	 * been specified up to this point.
	 *
	 * @param plotStatement The Maple-Like statement (including options)
	 * that is to be evaluated to produce the desired plot.
	 */
	public String generatePlot (String plotStatement) throws MapleSyntaxException, ResourceLocator.InvalidResource {
		return this.generatePlot (plotStatement, this.driver, this.plotoptions);
	}

	/**
	 * This is a public method that is used to launch a maple plot request.
	 * This plot request will override any pre-existing plot settings made
	 * prior to this call.
	 *
	 * @param plotStatement The Maple-Like statement (including options)
	 * that is to be evaluated to produce the desired plot.
	 * @param driver This is the name of the driver to use for the plot. See Maple
	 * for a list of supported drivers. Passing <code>null</code> uses the value
	 * from the system level settings (see VelreNorSystemConfiguration.class).
	 * @param options This is a collection of options that will affect the
	 * way Maple generates the plot. This can include: <code>view=</code>,
	 * <code>scaling=</code>, etc. 
	 */
	public String generatePlot (String plotStatement, String driver, String options) throws MapleSyntaxException, ResourceLocator.InvalidResource {
		String path;

		if (plotStatement == null) {
			return BROKEN_IMAGE;
		} else {
			if (logger.isDebugEnabled ()) {
				logger.debug (new StringBuilder ("Maple Call: ").append (plotStatement ).toString());
				logger.debug (new StringBuilder ("Maple Driver: ").append (driver).toString());
				logger.debug (new StringBuilder ("Plot Options: ").append (options).toString());
			}

			driver = (driver == null) ? VelreNorSystemConfiguration.getMAPLE_PLOT_DRIVER() : driver;

			try {
				path = new MapleCall ().plot(plotStatement, driver, options);
				if (path == null) {
					path = BROKEN_IMAGE;
				}
			} catch (IOException ioX) {
				path = BROKEN_IMAGE;
			}
			return path;
		}
	}

}
