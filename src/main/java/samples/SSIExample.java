/*
 * Serves ssiExample.html from the samples folder under SystemConf.MODULES through Gateway.manage.
 */
package samples;

import com.tallezo.velrenor.gateway.system.SystemConf;

import gateway.Gateway;

import java.io.File;

public class SSIExample extends Gateway {
    public void run() {
        manage(new File(SystemConf.MODULES,"samples" + File.separator + "ssiExample.html"));
    }
}
