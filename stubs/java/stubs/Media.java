// Part of the stub middleware (a stand-in for the provider's server): the images and sound it computes.
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/** Placeholder PNGs (one solid shape each) and WAV streams (a quiet tone) of the stub middleware. */
final class Media {
    static final int RATE = 8000;

    /** A logo is a disc, a poster a tall rectangle, an icon a rounded square; the colour comes from the path. */
    static byte[] png(String path) throws IOException {
        System.setProperty("java.awt.headless", "true");
        boolean poster = path.startsWith("/posters/");
        BufferedImage image = new BufferedImage(64, poster ? 96 : 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
        if (poster) g.fillRect(0, 0, 64, 96);
        else if (path.startsWith("/logos/")) g.fillOval(0, 0, 64, 64);
        else g.fillRoundRect(0, 0, 64, 64, 16, 16);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A PCM WAV (mono, 16 bit, 8 kHz) of a quiet 440 Hz tone, seconds long. */
    static byte[] wav(int seconds) {
        int samples = RATE * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(2 * RATE).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * samples);
        for (int i = 0; i < samples; i++) b.putShort((short) (800 * Math.sin(2 * Math.PI * 440 * i / RATE)));
        return b.array();
    }
}
