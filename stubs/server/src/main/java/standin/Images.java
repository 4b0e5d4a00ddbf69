/*
 * Stand-in for the app's server, written for tests on this machine (not the real server).
 * Images: plain generated pictures (headless java.awt + ImageIO) for PPT pages, avatars, backgrounds
 * and the share-the-app image, and the plain page count of an uploaded PPT. A real converter renders
 * the slides; this stand-in draws a placeholder per page instead.
 */
package standin;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class Images {
    private Images() {}

    /**
     * Pages of an uploaded file, decided plainly: a PDF's "/Type /Page" objects, a .pptx's
     * ppt/slides/slideN.xml entries; a binary .ppt (or anything unreadable) counts one page per
     * started 100 KB, from 1 to 20.
     */
    static int pageCount(String filename, byte[] data) {
        String name = filename.toLowerCase();
        int n = 0;
        if (name.endsWith(".pdf")) {
            Matcher m = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(new String(data, StandardCharsets.ISO_8859_1));
            while (m.find()) n++;
        } else if (name.endsWith(".pptx")) {
            try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(data))) {
                for (ZipEntry e; (e = z.getNextEntry()) != null; )
                    if (e.getName().matches("ppt/slides/slide\\d+\\.xml")) n++;
            } catch (IOException e) { n = 0; }
        }
        return n > 0 ? n : Math.max(1, Math.min(20, (data.length + 102_399) / 102_400));
    }

    /** Width and height of an image ImageIO can read, else null. */
    static int[] size(byte[] data) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            return img == null ? null : new int[]{img.getWidth(), img.getHeight()};
        } catch (IOException | RuntimeException e) { return null; }
    }

    static Color color(long seed) {
        return Color.getHSBColor((seed * 0.618034f) % 1f, 0.45f, 0.85f);
    }

    /** A picture of w x h in a colour from seed, with a big label and a small caption. */
    static byte[] draw(int w, int h, long seed, String big, String small, String format) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color(seed));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillRect(w / 12, h / 12, w - w / 6, h - h / 6);
        g.setColor(color(seed).darker().darker());
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, h / 4)));
            FontMetrics fm = g.getFontMetrics();
            g.drawString(big, (w - fm.stringWidth(big)) / 2, h / 2 + fm.getAscent() / 3);
            if (small != null && !small.isEmpty()) {
                g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(8, h / 16)));
                fm = g.getFontMetrics();
                String t = small.length() > 40 ? small.substring(0, 40) : small;
                g.drawString(t, (w - fm.stringWidth(t)) / 2, h - h / 12 - fm.getDescent() - 4);
            }
        } catch (RuntimeException | Error noFonts) {
            g.fillRect(w / 3, h / 3, w / 3, h / 3); // no fonts on this machine: a plain block instead
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, format, out); } catch (IOException e) { throw new IllegalStateException(e); }
        return out.toByteArray();
    }

    static byte[] page(int pptId, int index, int pages, String filename) {
        return draw(800, 600, pptId, (index + 1) + " / " + pages, filename, "jpg");
    }

    static byte[] avatar(long userId, String nickname) {
        String label = nickname == null || nickname.isEmpty() ? "?" : nickname.substring(0, 1).toUpperCase();
        return draw(200, 200, userId, label, "#" + userId, "png");
    }

    static String type(byte[] data) {
        if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P') return "image/png";
        if (data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) return "image/jpeg";
        if (data.length > 2 && data[0] == 'G' && data[1] == 'I') return "image/gif";
        return "application/octet-stream";
    }
}
