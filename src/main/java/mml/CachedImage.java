package mml;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The cache file of an image made from a key (a plot statement with its options, or MathML) by
 * a driver (gif, jpeg, ...). The file exists once the image was made. The folder is the system
 * property mml.cache.dir, by default velrenor-images in the temporary folder.
 */
public class CachedImage {

    private final File file;

    public CachedImage(String key, String driver) {
        File dir = new File(System.getProperty("mml.cache.dir",
                new File(System.getProperty("java.io.tmpdir"), "velrenor-images").getPath()));
        dir.mkdirs();
        String ext = driver == null || driver.length() == 0 ? "gif" : driver.toLowerCase();
        file = new File(dir, digest(key + "\u0000" + ext) + "." + ext);
    }

    public File getFile() {
        return file;
    }

    private static String digest(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
