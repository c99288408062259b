/*
 * Only names the mastery test's template folder; the private constructor prevents instances.
 */
package elroRia;

import com.tallezo.velrenor.gateway.system.SystemConf;

import java.io.File;

/**
 * The mastery (sequential) test's templates.
 */
public class ElroRia {

    public static final File SEQUENTIAL_TEST = new File(SystemConf.MODULES, "elroRia");

    private ElroRia() {
    }
}
