package com.calritra.neroxis.generator.bar;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import javax.swing.JPanel;

public final class BarLauncher {

    static final Color CARD_BORDER = new Color(0x2D, 0x31, 0x3C);
    static final Color MUTED = new Color(0x8C, 0x94, 0xA3);
    static final Color[] TEAM_COLORS = {
            new Color(0x4A, 0x9E, 0xFF), new Color(0xFF, 0x54, 0x48), new Color(0x5C, 0xD6, 0x6E),
            new Color(0xFA, 0xD0, 0x46), new Color(0xBE, 0x78, 0xFF), new Color(0x46, 0xDC, 0xDC),
            new Color(0xFF, 0x96, 0xC8), new Color(0xC8, 0xC8, 0xC8)
    };

    static final class PreviewPanel extends JPanel {

        private BufferedImage image;
        private List<float[]> starts = List.of();
        private Map<Integer, float[]> boxes = Map.of();
        private BarInstall.Marks marks = BarInstall.Marks.NONE;
        private Consumer<float[]> boxDrawn; // drag in image-space fractions, null = not drawing
        private java.awt.Point dragStart;
        private java.awt.Point dragEnd;
        private static final int GRIP = 11; // resize-handle size in panel px
        private BiConsumer<Integer, float[]> boxEdited; // team, new edges (image space)
        private int editTeam;
        private boolean editResize; // grab the grip (true) or move the whole box
        private float[] editEdges; // live edges while dragging, null when idle
        private String placeholder;

        PreviewPanel(String placeholder) {
            this.placeholder = placeholder;
            setOpaque(false);
            setPreferredSize(new Dimension(560, 560));
        }

        void setBoxDrawing(Consumer<float[]> onBox) {
            boxDrawn = onBox;
            setCursor(java.awt.Cursor.getPredefinedCursor(
                    onBox != null ? java.awt.Cursor.CROSSHAIR_CURSOR : java.awt.Cursor.DEFAULT_CURSOR));
            installMouse();
        }

        void setBoxEditing(BiConsumer<Integer, float[]> onEdited) {
            boxEdited = onEdited;
            installMouse();
            repaint();
        }

        /**
         * Maps a panel point to image-space fractions of the centred square, where 0..1 spans the
         * image. Points outside the square give values below 0 or above 1, which callers clamp or
         * reject. Example: a 700x560 panel has a 560 square offset 70 px, so x=350 maps to
         * (350-70)/560 = 0.5.
         */
        private float[] mapPoint(java.awt.Point p) {
            int size = Math.min(getWidth(), getHeight());
            float ox = (getWidth() - size) / 2f;
            float oy = (getHeight() - size) / 2f;
            return new float[]{(p.x - ox) / size, (p.y - oy) / size};
        }

        /** {@code [team, gripHit]} for the box under a panel point, or null. */
        private int[] boxAt(java.awt.Point p) {
            // Clamped to 1 so the grip fraction below never divides by zero on a collapsed panel.
            int size = Math.max(1, Math.min(getWidth(), getHeight()));
            float[] m = mapPoint(p);
            // The grip hit zone is 3 px wider than the drawn grip, converted to a fraction.
            // Example: (11+3)/560 = 0.025 of the map.
            float grip = (GRIP + 3) / (float) size;
            int[] best = null;
            for (var e : boxes.entrySet()) {
                float[] r = e.getValue();
                if (m[0] < r[0] || m[0] > r[2] || m[1] < r[1] || m[1] > r[3]) {
                    continue;
                }
                // The grip is the lower-right corner of the box, matching where paintComponent
                // draws it.
                boolean onGrip = m[0] >= r[2] - grip && m[1] >= r[3] - grip;
                // Boxes are visited in map order. A later box replaces the earlier hit only when
                // its grip is under the point, so an overlapping grip stays reachable.
                if (best == null || onGrip) { // first box wins, grip beats body
                    best = new int[]{e.getKey(), onGrip ? 1 : 0};
                }
            }
            return best;
        }

        private void installMouse() {
            // Both modes share one listener pair, added on the first setter call. Each handler
            // reads boxDrawn and boxEdited at event time, so switching modes needs no re-install.
            if (getMouseListeners().length > 0) {
                return; // installed once, branches check the mode on use
            }
            var mouse = new java.awt.event.MouseAdapter() {
                private float[] grabbed;
                private float[] grabPoint;

                @Override
                public void mousePressed(java.awt.event.MouseEvent e) {
                    // Drawing mode takes priority. When a draw callback is set, the press never
                    // starts an edit even if it lands on a box.
                    dragStart = boxDrawn != null ? e.getPoint() : null;
                    dragEnd = dragStart;
                    int[] hit = boxDrawn == null && boxEdited != null ? boxAt(e.getPoint()) : null;
                    if (hit != null) {
                        editTeam = hit[0];
                        editResize = hit[1] == 1;
                        // The grabbed edges and grab point are snapshots from the press. Every
                        // drag step is computed from them rather than from the previous step, so
                        // rounding does not accumulate.
                        grabbed = boxes.get(editTeam).clone();
                        grabPoint = mapPoint(e.getPoint());
                        editEdges = grabbed.clone();
                    }
                }

                @Override
                public void mouseMoved(java.awt.event.MouseEvent e) {
                    if (boxDrawn != null || boxEdited == null) {
                        return;
                    }
                    int[] hit = boxAt(e.getPoint());
                    setCursor(java.awt.Cursor.getPredefinedCursor(hit == null ? java.awt.Cursor.DEFAULT_CURSOR
                            : hit[1] == 1 ? java.awt.Cursor.SE_RESIZE_CURSOR : java.awt.Cursor.MOVE_CURSOR));
                }

                @Override
                public void mouseDragged(java.awt.event.MouseEvent e) {
                    if (dragStart != null) {
                        dragEnd = e.getPoint();
                        repaint();
                    } else if (editEdges != null) {
                        float[] m = mapPoint(e.getPoint());
                        float dx = m[0] - grabPoint[0];
                        float dy = m[1] - grabPoint[1];
                        if (editResize) {
                            // Only the right and bottom edges move. The box stays at least 0.05 of
                            // the map wide and tall and never passes the image's right or bottom
                            // edge.
                            editEdges[2] = Math.max(grabbed[0] + 0.05f, Math.min(1f, grabbed[2] + dx));
                            editEdges[3] = Math.max(grabbed[1] + 0.05f, Math.min(1f, grabbed[3] + dy));
                        } else { // slide along map edges, box keeps its size
                            // The offset is clamped so that no edge leaves 0..1. Example: with a
                            // left edge at 0.1 and a right edge at 0.8, dx is kept within
                            // -0.1..0.2.
                            dx = Math.max(-grabbed[0], Math.min(1f - grabbed[2], dx));
                            dy = Math.max(-grabbed[1], Math.min(1f - grabbed[3], dy));
                            // A fresh array replaces editEdges here, while resize writes into the
                            // existing one. Both leave grabbed untouched for the comparison on
                            // release.
                            editEdges = new float[]{grabbed[0] + dx, grabbed[1] + dy,
                                    grabbed[2] + dx, grabbed[3] + dy};
                        }
                        repaint();
                    }
                }

                @Override
                public void mouseReleased(java.awt.event.MouseEvent e) {
                    if (dragStart != null && boxDrawn != null) {
                        float[] a = mapPoint(dragStart);
                        float[] b = mapPoint(e.getPoint());
                        // Corners are ordered and clamped to the image, so a drag in any
                        // direction, or one that ends outside the square, still yields x0<=x1 and
                        // y0<=y1 within 0..1.
                        float x0 = Math.max(0, Math.min(1, Math.min(a[0], b[0])));
                        float x1 = Math.max(0, Math.min(1, Math.max(a[0], b[0])));
                        float y0 = Math.max(0, Math.min(1, Math.min(a[1], b[1])));
                        float y1 = Math.max(0, Math.min(1, Math.max(a[1], b[1])));
                        // Drags of 0.04 of the map or less on either side are treated as clicks
                        // and produce no box.
                        if (x1 - x0 > 0.04f && y1 - y0 > 0.04f) {
                            boxDrawn.accept(new float[]{x0, y0, x1, y1});
                        }
                    }
                    // A press and release without movement leaves editEdges equal to grabbed and
                    // fires no callback.
                    if (editEdges != null && boxEdited != null && !Arrays.equals(editEdges, grabbed)) {
                        // A new map is built instead of mutating boxes, since setBoxes may have
                        // stored an unmodifiable map such as Map.of().
                        var next = new TreeMap<>(boxes);
                        next.put(editTeam, editEdges);
                        boxes = next; // show the edit right away
                        // The callback receives a copy, so the array it gets is separate from the
                        // one now held in boxes.
                        boxEdited.accept(editTeam, editEdges.clone());
                    }
                    editEdges = null;
                    dragStart = null;
                    repaint();
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
        }

        // Resource icons, tinted at set time (no per-frame pixel work).
        private static volatile BufferedImage metalIcon, geoIcon;

        static void setResourceIcons(BufferedImage metal, BufferedImage geo) {
            // A null image clears its icon, and the painter then falls back to drawn shapes.
            metalIcon = metal != null ? tint(metal, 205, 212, 222) : null; // blue-white
            geoIcon = geo != null ? tint(geo, 0xF0, 0xB0, 0x54) : null; // warm orange
        }

        /**
         * Multiplies each colour channel by r/255, g/255 and b/255 and keeps alpha. Example: a
         * white pixel with r=205 becomes red 205. The result is always ARGB, whatever the source
         * type.
         */
        private static BufferedImage tint(BufferedImage src, int r, int g, int b) {
            BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < src.getHeight(); y++) {
                for (int x = 0; x < src.getWidth(); x++) {
                    int px = src.getRGB(x, y);
                    int rr = (px >> 16 & 0xFF) * r / 255;
                    int gg = (px >> 8 & 0xFF) * g / 255;
                    int bb = (px & 0xFF) * b / 255;
                    out.setRGB(x, y, px & 0xFF000000 | rr << 16 | gg << 8 | bb);
                }
            }
            return out;
        }

        private static volatile BufferedImage commanderIcon;
        private static volatile BufferedImage commanderHalo; // brighter tint of the icon

        /** Darkened commander icon for start markers; null falls back to dots. */
        static void setCommanderIcon(BufferedImage icon) {
            // Only the icon is cleared here. Painting checks commanderIcon before it reads the
            // halo, so a null icon means no halo is drawn.
            if (icon == null) {
                commanderIcon = null;
                return;
            }
            BufferedImage grey = new BufferedImage(icon.getWidth(), icon.getHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < icon.getHeight(); y++) {
                for (int x = 0; x < icon.getWidth(); x++) {
                    int px = icon.getRGB(x, y);
                    // The same channel scaling as tint, applied with a dark bluish grey so markers
                    // read against the bright halo.
                    int rr = (px >> 16 & 0xFF) * 70 / 255;
                    int gg = (px >> 8 & 0xFF) * 74 / 255;
                    int bb = (px & 0xFF) * 82 / 255;
                    grey.setRGB(x, y, px & 0xFF000000 | rr << 16 | gg << 8 | bb);
                }
            }
            commanderIcon = grey;
            commanderHalo = tint(icon, 235, 238, 242);
        }

        void setPlaceholder(String text) {
            // Throws on null text. The repaint happens only when the text changes.
            if (!text.equals(placeholder)) {
                placeholder = text;
                repaint();
            }
        }

        void setBoxes(Map<Integer, float[]> boxes) {
            // The map is kept by reference, and a release edit swaps in a new copy rather than
            // writing into it.
            this.boxes = boxes;
            repaint();
        }

        void setMarks(BarInstall.Marks marks) {
            this.marks = marks != null ? marks : BarInstall.Marks.NONE;
            repaint();
        }

        void setMap(BufferedImage image, List<float[]> starts) {
            if (image == null) {
                // Clearing the image also drops resource marks, so they are not drawn over the
                // next map.
                marks = BarInstall.Marks.NONE;
            }
            this.image = image;
            this.starts = starts;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            var g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            // The image is always drawn as a square, centred in the panel. This uses the same
            // layout that mapPoint inverts.
            int size = Math.min(getWidth(), getHeight());
            int x = (getWidth() - size) / 2;
            int y = (getHeight() - size) / 2;
            var clip = new RoundRectangle2D.Float(x, y, size, size, 22, 22);
            g.setColor(new Color(0x0D, 0x0F, 0x13));
            g.fill(clip);
            if (image == null) {
                g.setColor(MUTED);
                g.setFont(g.getFont().deriveFont(15f));
                String text = placeholder;
                int tw = g.getFontMetrics().stringWidth(text);
                g.drawString(text, x + (size - tw) / 2, y + size / 2);
            } else {
                // Marks, boxes and the drag rectangle are clipped to the rounded card. Start
                // markers are drawn after the clip is cleared and may overhang the edge.
                g.setClip(clip);
                g.drawImage(image, x, y, size, size, null);
                float dot = Math.max(4f, size / 110f);
                var icon = metalIcon;
                var gicon = geoIcon;
                int msize = Math.max(11, Math.min(20, size / 30));
                int gsize = Math.max(13, Math.min(22, size / 30));
                for (float[] p : marks.metal()) { // ring of three arcs, dot only without an icon
                    float mx = x + p[0] * size;
                    float my = y + p[1] * size;
                    // The ring radius scales with panel size and is kept between 4.5 and 8 px.
                    float radius = Math.max(4.5f, Math.min(8f, size / 85f));
                    var arc = new java.awt.geom.Arc2D.Float();
                    // The first pass draws a wide dark stroke and the second a thin coloured one
                    // on top, giving an outline.
                    for (int pass = 0; pass < 2; pass++) {
                        g.setStroke(new java.awt.BasicStroke(pass == 0 ? 2.6f : 1.3f,
                                java.awt.BasicStroke.CAP_BUTT, java.awt.BasicStroke.JOIN_MITER));
                        g.setColor(pass == 0 ? new Color(0, 0, 0, 200) : new Color(0x78, 0xC8, 0xEB));
                        for (int k = 0; k < 3; k++) { // three arcs with gaps
                            // Each arc spans 80 degrees and the arcs start 120 degrees apart,
                            // leaving three 40-degree gaps.
                            arc.setArc(mx - radius / 2, my - radius / 2, radius, radius,
                                    100 + k * 120, 80, java.awt.geom.Arc2D.OPEN);
                            g.draw(arc);
                        }
                    }
                    if (icon == null) {
                        g.setColor(new Color(0, 0, 0, 170));
                        g.fill(new Ellipse2D.Float(mx - dot / 2 - 1, my - dot / 2 - 1,
                                dot + 2, dot + 2));
                        g.setColor(new Color(0xE1, 0xE8, 0xF0));
                        g.fill(new Ellipse2D.Float(mx - dot / 2, my - dot / 2, dot, dot));
                    }
                }
                for (float[] p : marks.geos()) { // icon, or an outlined diamond without one
                    float mx = x + p[0] * size;
                    float my = y + p[1] * size;
                    if (gicon != null) {
                        g.drawImage(gicon, Math.round(mx - gsize / 2f), Math.round(my - gsize / 2f),
                                gsize, gsize, null);
                    } else {
                        float rr = dot * 0.95f;
                        var diamond = new java.awt.geom.Path2D.Float();
                        diamond.moveTo(mx, my - rr - 1);
                        diamond.lineTo(mx + rr + 1, my);
                        diamond.lineTo(mx, my + rr + 1);
                        diamond.lineTo(mx - rr - 1, my);
                        diamond.closePath();
                        g.setColor(new Color(0, 0, 0, 190));
                        g.setStroke(new java.awt.BasicStroke(2.5f));
                        g.draw(diamond);
                        g.setColor(new Color(0xFF, 0xAA, 0x3C));
                        g.fill(diamond);
                    }
                }
                for (var entry : boxes.entrySet()) {
                    // The box being edited is drawn from the live drag edges, while the others use
                    // the stored ones.
                    float[] r = editEdges != null && entry.getKey() == editTeam
                            ? editEdges : entry.getValue();
                    int bx = x + Math.round(r[0] * size);
                    int by = y + Math.round(r[1] * size);
                    int bw = Math.round((r[2] - r[0]) * size);
                    int bh = Math.round((r[3] - r[1]) * size);
                    g.setColor(new Color(255, 255, 255, 34));
                    g.fillRect(bx, by, bw, bh);
                    g.setColor(new Color(255, 255, 255, 225));
                    g.setStroke(new BasicStroke(1.4f));
                    g.drawRect(bx, by, bw - 1, bh - 1);
                    String label = String.valueOf(entry.getKey() + 1);
                    g.setFont(getFont().deriveFont(java.awt.Font.BOLD, Math.max(12f, size / 26f)));
                    // The long "Team N" label is used only if it fits with 10 px to spare.
                    // Otherwise just the number is shown. Teams are stored zero-based and shown
                    // one-based.
                    if (g.getFontMetrics().stringWidth("Team " + label) + 10 <= bw) {
                        label = "Team " + label;
                    }
                    int lw = g.getFontMetrics().stringWidth(label);
                    int lx = bx + (bw - lw) / 2;
                    int ly = by + g.getFontMetrics().getAscent() + 3;
                    g.setColor(new Color(0, 0, 0, 170));
                    g.drawString(label, lx + 1, ly + 1);
                    g.setColor(Color.WHITE);
                    g.drawString(label, lx, ly);
                    // The grip is drawn only in edit mode and only on boxes larger than 22 px in
                    // both directions.
                    if (boxEdited != null && bw > 22 && bh > 22) { // resize grip
                        int gx = bx + bw - 3;
                        int gy = by + bh - 3;
                        g.setStroke(new BasicStroke(1.3f));
                        for (int k = 1; k <= 3; k++) {
                            // The three diagonal strokes are offset 3, 7 and 11 px, which matches
                            // GRIP.
                            int off = k * 11 / 3;
                            g.setColor(new Color(0, 0, 0, 150));
                            g.drawLine(gx - off + 1, gy + 1, gx + 1, gy - off + 1);
                            g.setColor(new Color(255, 255, 255, 235));
                            g.drawLine(gx - off, gy, gx, gy - off);
                        }
                    }
                }
                if (dragStart != null && dragEnd != null) {
                    g.setColor(new Color(255, 255, 255, 60));
                    int rx = Math.min(dragStart.x, dragEnd.x);
                    int ry = Math.min(dragStart.y, dragEnd.y);
                    g.fillRect(rx, ry, Math.abs(dragEnd.x - dragStart.x),
                            Math.abs(dragEnd.y - dragStart.y));
                    g.setColor(Color.WHITE);
                    g.setStroke(new java.awt.BasicStroke(1.5f));
                    g.drawRect(rx, ry, Math.abs(dragEnd.x - dragStart.x),
                            Math.abs(dragEnd.y - dragStart.y));
                }
                g.setClip(null);
                for (float[] start : starts) {
                    int px = x + Math.round(start[0] * size);
                    int py = y + Math.round(start[1] * size);
                    var icon2 = commanderIcon;
                    if (icon2 != null) {
                        int cs = Math.max(22, Math.min(40, size / 13));
                        var halo = commanderHalo;
                        if (halo != null) { // halo slightly larger than the icon
                            int hs = cs + 4;
                            g.drawImage(halo, px - hs / 2, py - hs / 2, hs, hs, null);
                        }
                        g.drawImage(icon2, px - cs / 2, py - cs / 2, cs, cs, null);
                    } else {
                        g.setColor(new Color(0, 0, 0, 120));
                        g.fillOval(px - 11, py - 11, 22, 22);
                        // The third value of a start entry selects the team colour, wrapping after
                        // 8 teams.
                        g.setColor(TEAM_COLORS[(int) start[2] % TEAM_COLORS.length]);
                        g.fillOval(px - 8, py - 8, 16, 16);
                        g.setColor(Color.WHITE);
                        g.setStroke(new BasicStroke(2f));
                        g.drawOval(px - 8, py - 8, 16, 16);
                    }
                }
            }
            // The border is drawn last, over the image and markers, and also around the
            // placeholder.
            g.setColor(CARD_BORDER);
            g.setStroke(new BasicStroke(1.5f));
            g.draw(clip);
            g.dispose();
        }
    }

}
