/*
 * Writes image data to files: either raw bytes as they are, or an AWT image redrawn into an RGB
 * buffer and encoded by ImageIO.
 */
package com.tallezo.server.router;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/** Writes the images that the network engine returns into plot files. */
public class ImageProcessor {

    /**
     * The stream is closed even when the write fails.
     */
    public static void bytesToFile(byte[] bytes, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /** Writes image to file in the driver's format (gif, jpeg or png). */
    public void imageToFile(Image image, File file, String driver) throws IOException {
        // getWidth and getHeight return -1 while the size is unknown, so both are raised to 1 to
        // give a valid buffer.
        int w = Math.max(1, image.getWidth(null)), h = Math.max(1, image.getHeight(null));
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        // For example, null gives "gif", "JPG" gives "jpeg" and "PNG" gives "png".
        String format = driver == null ? "gif" : driver.toLowerCase().startsWith("jp") ? "jpeg" : driver.toLowerCase();
        if (!ImageIO.write(bi, format, file)) {
            throw new IOException("No image writer for " + driver);
        }
    }
}
