package com.simple.apps.lockscreen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Media files that the tests make themselves: GIFs of solid frames with their own delays, and
 * PNG or JPEG images; and a surface holder that gives the views a canvas to play on.
 */
public class TestMedia {
    /**
     * A GIF of w x h with one solid frame per colour; delays in milliseconds (multiples of 10).
     */
    public static byte[] gif(int w, int h, int[] colors, int[] delays) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
        writer.setOutput(out);
        writer.prepareWriteSequence(null);
        for (int i = 0; i < colors.length; i++) {
            BufferedImage image = solid(w, h, colors[i], BufferedImage.TYPE_INT_RGB);
            IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
            String format = metadata.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
            IIOMetadataNode gce = new IIOMetadataNode("GraphicControlExtension");
            gce.setAttribute("disposalMethod", "none");
            gce.setAttribute("userInputFlag", "FALSE");
            gce.setAttribute("transparentColorFlag", "FALSE");
            gce.setAttribute("delayTime", String.valueOf(delays[i] / 10));
            gce.setAttribute("transparentColorIndex", "0");
            root.appendChild(gce);
            metadata.setFromTree(format, root);
            writer.writeToSequence(new IIOImage(image, null, metadata), null);
        }
        writer.endWriteSequence();
        out.close();
        return bytes.toByteArray();
    }

    /**
     * A solid image of w x h in the format ImageIO names ("png" or "jpg").
     */
    public static byte[] image(String format, int w, int h, int color) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(solid(w, h, color, BufferedImage.TYPE_INT_RGB), format, bytes);
        return bytes.toByteArray();
    }

    public static File write(File dir, String name, byte[] data) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** Robolectric's surfaces have no canvas: a holder whose lockCanvas gives one. */
    public static SurfaceHolder canvasHolder() {
        return (SurfaceHolder) Proxy.newProxyInstance(TestMedia.class.getClassLoader(), new Class[] {SurfaceHolder.class},
                (p, m, x) -> m.getName().equals("lockCanvas") ? new Canvas(Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888)) : null);
    }

    private static BufferedImage solid(int w, int h, int color, int type) {
        BufferedImage image = new BufferedImage(w, h, type);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(color, true));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return image;
    }
}
