/*
 * Builds captcha codes by drawing random characters from a caller-given alphabet, and renders a
 * code as a PNG returned as a Base64 string. The image is drawn in layers: a light background,
 * interference lines, the characters with random offsets, then random noise pixels. One shared
 * SecureRandom supplies every random choice.
 */
package com.rentedex.cap4.template.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Random;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title       : 图形验证码</p>
 * <p>Description : 生成随机验证码及其图片（PNG，Base64编码）</p>
 */
public class RandomVerifyImgCodeUtil {

    private static final Log LOGGER = LogFactory.getLog(RandomVerifyImgCodeUtil.class);

    private static final int DEFAULT_WIDTH = 100;
    private static final int DEFAULT_HEIGHT = 40;
    private static final int MIN_SIZE = 10;
    private static final int MAX_SIZE = 1000;

    private static final Random RANDOM = new SecureRandom();

    private RandomVerifyImgCodeUtil() {
    }

    /**
     * 从给定字符中随机取size个字符
     */
    public static String generateVerifyCode(int size, String sources) {
        // An empty alphabet or a size of zero or less gives "".
        if (sources == null || sources.isEmpty() || size <= 0) {
            return "";
        }
        StringBuilder code = new StringBuilder(size);
        for (int i = 0; i < size; i++) {
            // Characters are picked independently, so they can repeat.
            code.append(sources.charAt(RANDOM.nextInt(sources.length())));
        }
        return code.toString();
    }

    /**
     * 生成验证码图片，返回PNG图片的Base64编码；宽高为空或超出范围时取默认值，失败时返回null
     */
    public static String getRandomBase64Image(String code, Integer width, Integer height) {
        if (code == null) {
            return null;
        }
        // Sizes outside 10 to 1000 fall back to the default; for example, a width of 5 gives 100.
        int w = (width == null || width < MIN_SIZE || width > MAX_SIZE) ? DEFAULT_WIDTH : width.intValue();
        int h = (height == null || height < MIN_SIZE || height > MAX_SIZE) ? DEFAULT_HEIGHT : height.intValue();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(245, 245, 245));
            g.fillRect(0, 0, w, h);
            // 干扰线
            g.setStroke(new BasicStroke(1f));
            for (int i = 0; i < 8; i++) {
                g.setColor(randomColor(150, 220));
                g.drawLine(RANDOM.nextInt(w), RANDOM.nextInt(h), RANDOM.nextInt(w), RANDOM.nextInt(h));
            }
            // 字符
            int count = Math.max(code.length(), 1);
            // With w=100, h=40 and 4 characters: min(40-8, 90/4=22) = 22, so the font size is 22.
            int fontSize = Math.max(Math.min(h - 8, (w - 10) / count), 8);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, fontSize));
            int step = (w - 10) / count;
            for (int i = 0; i < code.length(); i++) {
                g.setColor(randomColor(20, 120));
                // With step 22 and font size 22, x = 5 + i*22 plus a jitter of 0 to 10. The
                // Math.max keeps the bound of nextInt positive.
                int x = 5 + i * step + RANDOM.nextInt(Math.max(step - fontSize / 2, 1));
                // With h=40 and font size 22, the baseline is 29, moved by -2 to +2.
                int y = (h + fontSize) / 2 - 2 + RANDOM.nextInt(5) - 2;
                g.drawString(String.valueOf(code.charAt(i)), x, y);
            }
            // 噪点
            for (int i = 0; i < w * h / 30; i++) {
                image.setRGB(RANDOM.nextInt(w), RANDOM.nextInt(h), randomColor(0, 255).getRGB());
            }
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException e) {
            LOGGER.error("generate verify image error", e);
            return null;
        }
    }

    private static Color randomColor(int from, int to) {
        // Range is at least 1, because nextInt needs a positive bound. randomColor(0, 255) gives
        // channels 0 to 254.
        int range = Math.max(to - from, 1);
        return new Color(from + RANDOM.nextInt(range), from + RANDOM.nextInt(range), from + RANDOM.nextInt(range));
    }
}
