package com.calritra.neroxis.generator.bar;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A button look: a dark body tinted toward its role colour ({@link #ACTION}, {@link #POSITIVE},
 * {@link #NEGATIVE}, {@link #OPTION}, {@link #HIGHLIGHT}), an inner glow rolling off from its
 * rim, and a light edge. Hovering strengthens the body and the edge.
 */
final class BarButtonUi extends BasicButtonUI {

    /** Role colours for the buttons. */
    static final Color ACTION = new Color(250, 122, 66);
    static final Color POSITIVE = new Color(13, 217, 64);
    static final Color NEGATIVE = new Color(217, 13, 64);
    static final Color OPTION = new Color(54, 135, 153);
    static final Color HIGHLIGHT = new Color(112, 118, 130);
    /**
     * A sentinel for a neutral button: a near-black body, a faint cool glow, and a grey edge
     * that turns orange on hover.
     */
    static final Color PLAIN = new Color(0, 0, 0);

    private final Function<AbstractButton, Color> kind;

    private BarButtonUi(Function<AbstractButton, Color> kind) {
        this.kind = kind;
    }

    /**
     * Installs this style on {@code button}: the painted look, white foreground text, a hand
     * cursor, and no opaque fill.
     */
    static void install(AbstractButton button, Function<AbstractButton, Color> kind) {
        button.setUI(new BarButtonUi(kind));
        button.setOpaque(false);
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        button.setRolloverEnabled(true);
        button.setForeground(Color.WHITE);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    static void install(AbstractButton button, Color kind) {
        install(button, any -> kind);
    }

    @Override
    public void paint(Graphics graphics, JComponent component) {
        AbstractButton button = (AbstractButton)component;
        Color colour = kind.apply(button);
        // Any colour equal to opaque black, such as Color.BLACK, is treated as PLAIN.
        boolean plain = colour.equals(PLAIN);
        boolean hot = button.getModel().isRollover() || button.getModel().isPressed();
        int width = button.getWidth();
        int height = button.getHeight();
        // Painting works on a copy so the composite, clip and stroke set here never reach the
        // caller's graphics.
        Graphics2D g = (Graphics2D)graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        // Disabled buttons paint their body, glow and edge at reduced strength.
        float dim = button.isEnabled() ? 1f : 0.45f;

        // The half-pixel inset and one-pixel shrink keep strokes on pixel centres inside the
        // bounds.
        RoundRectangle2D.Float body = new RoundRectangle2D.Float(0.5f, 0.5f, width - 1, height - 1, 7, 7);

        // Dark tinted body: the role colour darkened, stronger on hover. PLAIN buttons get a
        // near-black fill that warms to a dark brown on hover.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                (plain ? 0.62f : hot ? 0.90f : 0.68f) * dim));
        g.setColor(plain && hot ? new Color(60, 38, 22)
                : colour.equals(PLAIN) ? new Color(8, 10, 14)
                : darker(colour));
        g.fill(body);

        // An inner glow rolling off from the rim: a stack of strokes insetting toward the
        // centre, each a little weaker.
        g.setClip(body);
        // At most nine rings, and no more than a third of the height: 24 px gives 8, and under 3
        // px gives none, so the division below never sees zero.
        int reach = Math.min(9, height / 3);
        for (int i = 0; i < reach; i++) {
            // Alpha falls with the square: with reach 8, ring 4 has strength 0.5 and alpha 0.16 *
            // 0.25 = 0.04.
            float strength = 1f - (float)i / reach;
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                    (plain ? 0.05f : 0.16f) * strength * strength * dim));
            g.setColor(plain ? new Color(150, 170, 200) : brighter(colour));
            g.setStroke(new BasicStroke(1.6f));
            g.draw(new RoundRectangle2D.Float(i + 0.5f, i + 0.5f,
                    width - 1 - 2 * i, height - 1 - 2 * i,
                    Math.max(2, 7 - i), Math.max(2, 7 - i)));
        }
        if (button.getModel().isPressed()) { // a press darkens the body
            // The press shade ignores dim.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
            g.setColor(Color.BLACK);
            g.fill(body);
        }
        // The clip is lifted so the rim stroke is drawn at full width, not only its inner half.
        g.setClip(null);

        // The edge: a light rim that strengthens on hover; PLAIN buttons use a grey rim that
        // turns orange on hover.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (hot ? 0.95f : 0.70f) * dim));
        g.setStroke(new BasicStroke(1.2f));
        g.setColor(plain
                ? hot ? new Color(240, 128, 59) : new Color(150, 156, 168)
                : brighter(colour));
        g.draw(body);

        // The copy is released before super.paint, which draws with the caller's unaltered
        // graphics.
        g.dispose();
        // The text and icon paint on top of the chrome, as in the default pipeline.
        super.paint(graphics, component);
    }

    private static Color darker(Color colour) {
        // ACTION (250, 122, 66) becomes (187, 91, 49), using integer division.
        return new Color(colour.getRed() * 3 / 4, colour.getGreen() * 3 / 4, colour.getBlue() * 3 / 4);
    }

    private static Color brighter(Color colour) {
        // Each channel gains 90, clamped at 255: ACTION becomes (255, 212, 156).
        return new Color(Math.min(255, colour.getRed() + 90), Math.min(255, colour.getGreen() + 90),
                Math.min(255, colour.getBlue() + 90));
    }
}
