package configureTest;

import com.tallezo.velrenor.gateway.system.SystemConf;

import gateway.Gateway;

import java.io.File;

/**
 * Base of the instructor's assignment tools (printouts, course modules).
 */
public class ConfigureTest extends Gateway {

    public static final File CONFIGURE_TEST = new File(SystemConf.MODULES, "configureTest");
}
