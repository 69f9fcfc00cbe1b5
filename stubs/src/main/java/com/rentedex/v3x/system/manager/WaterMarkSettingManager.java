/* Stand-in for the platform's watermark settings: only the members this module calls. The settings hold whether the
   watermark is switched on, for forms and printing on PC and mobile, and its text; drawn as a PNG image. */
package com.rentedex.v3x.system.manager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.rentedex.ctp.common.AppContext;

public class WaterMarkSettingManager {

    private volatile boolean enabled;
    private volatile String text;
    private final Map<String, String> switches = new HashMap<String, String>();

    /** Switches the watermark on or off, with its text ("" for the member's name). */
    public synchronized void setWaterMark(boolean enabled, String text) {
        this.enabled = enabled;
        this.text = text;
    }

    /** Switches one use of the watermark: formPc, formM, printPc, printM ("true"/"false"). */
    public synchronized void setSwitch(String name, boolean on) {
        switches.put(name, String.valueOf(on));
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized String getSwitch(String name) {
        String v = switches.get(name);
        return v == null ? "false" : v;
    }

    /**
     * The watermark of a module (such as "form") for PC or mobile: "enable", "print" (whether printing carries it too),
     * and "img" (a base64 PNG of the text) when it is on; "img" is empty when it is off.
     */
    public Map<String, Object> waterMarkInfo(String module, boolean mobile, boolean withImage, boolean forPrint) {
        Map<String, Object> result = new HashMap<String, Object>();
        boolean on = isEnabled() && "true".equals(getSwitch((forPrint ? "print" : module) + (mobile ? "M" : "Pc")));
        result.put("enable", on);
        result.put("print", isEnabled() && "true".equals(getSwitch("print" + (mobile ? "M" : "Pc"))));
        String img = "";
        if (on && withImage) {
            String t = text == null || text.isEmpty() ? AppContext.currentUserName() : text;
            img = draw(t == null ? "" : t);
        }
        result.put("img", img);
        return result;
    }

    private static String draw(String text) {
        BufferedImage image = new BufferedImage(240, 160, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(0, 0, 0, 40));
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
        g.rotate(Math.toRadians(-20), 120, 80);
        g.drawString(text, 40, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            return "";
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
