/*
 * Shared palette and drawing helpers for the mod's dark dashboard screens. Callers size a panel
 * with panelWidth, center it with panelLeft, and call drawPanel once. They then layer sections,
 * cards, insets, slots and pills inside it. No helper keeps state: each one only issues fill,
 * outline and text calls on the GuiGraphicsExtractor it is given. Several helpers make translucent
 * tints by masking an accent's alpha byte, so accent & 0x66FFFFFF keeps the RGB and sets alpha to
 * 0x66.
 */
package com.jalsaza.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class NexusDashboardStyle {
    /**
     * Colors are packed 0xAARRGGBB; accents and text are opaque, while CARD, CARD_DARK and
     * BORDER_SOFT carry partial alpha so the backdrop shows through.
     */
    public static final int ACCENT = 0xFF63E6C5;
    public static final int PURPLE = 0xFF9B68D0;
    public static final int GOLD = 0xFFFFC857;
    public static final int DANGER = 0xFFE35D6A;
    public static final int SUCCESS = 0xFF6CE890;
    public static final int TEXT = 0xFFF2F6FA;
    public static final int TEXT_MUTED = 0xFFAAAFC0;
    public static final int CARD = 0xE3131924;
    public static final int CARD_DARK = 0xE90B1018;
    public static final int BORDER = 0xFF354052;
    public static final int BORDER_SOFT = 0x8A344052;

    /**
     * Holds only static members, so instances are never created.
     */
    private NexusDashboardStyle() {
    }

    /**
     * Clamps the preferred width to the screen minus a 10 px margin on each side, but never below
     * 280. Example: screen 400 and preferred 420 give min(420, 380) = 380. Screen 250 gives 230,
     * which the max raises to 280, so the panel is then wider than the screen.
     */
    public static int panelWidth(int screenWidth, int preferredWidth) {
        return Math.max(280, Math.min(preferredWidth, screenWidth - 20));
    }

    /**
     * Each half is rounded down on its own, e.g. screen 401 and panel 380 give 200 - 190 = 10.
     */
    public static int panelLeft(int screenWidth, int panelWidth) {
        return screenWidth / 2 - panelWidth / 2;
    }

    public static void drawPanel(
            GuiGraphicsExtractor graphics,
            Font font,
            Component title,
            Component subtitle,
            int screenWidth,
            int top,
            int panelWidth,
            int panelHeight,
            int accent
    ) {
        int left = panelLeft(screenWidth, panelWidth);
        // Rebuilds the screen height from the panel geometry, assuming equal margins above and
        // below. Example: top 50 with height 218 gives a 318 px backdrop.
        int screenHeight = top * 2 + panelHeight;
        drawBackdrop(graphics, screenWidth, screenHeight, accent);
        // The offset shadow is filled before the body so the body covers all but its lower-right
        // edge.
        graphics.fill(left + 5, top + 6, left + panelWidth + 5, top + panelHeight + 6, 0x72000000);
        graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xF2080C13);
        // Header band rows 2 to 42, an accent rule at rows 42 to 43, then a faint accent strip
        // down the left inner edge below the header.
        graphics.fill(left + 2, top + 2, left + panelWidth - 2, top + 43, 0xF0141B28);
        graphics.fill(left + 2, top + 42, left + panelWidth - 2, top + 44, accent);
        graphics.fill(left + 2, top + 44, left + 4, top + panelHeight - 2, accent & 0x66FFFFFF);
        graphics.outline(left, top, panelWidth, panelHeight, BORDER);
        graphics.outline(left + 3, top + 3, panelWidth - 6, panelHeight - 6, 0x70475368);

        // The accent tabs straddle the outer border. Two 4 px wide tabs sit on the side edges at
        // header height, and two 20 px wide tabs sit on the top edge.
        graphics.fill(left - 2, top + 9, left + 2, top + 25, accent);
        graphics.fill(left + panelWidth - 2, top + 9, left + panelWidth + 2, top + 25, accent);
        graphics.fill(left + 10, top - 2, left + 30, top + 2, accent);
        graphics.fill(left + panelWidth - 30, top - 2, left + panelWidth - 10, top + 2, accent);

        // Centering on screenWidth / 2 lines up with the panel only because panelLeft centers the
        // panel.
        graphics.centeredText(font, title, screenWidth / 2, top + 9, TEXT);
        graphics.centeredText(font, subtitle, screenWidth / 2, top + 25, TEXT_MUTED);
    }

    /**
     * Darkens the area, then draws 1 px grid lines every 32 px at alpha 0x12. Starting at width %
     * 32 leaves exactly 32 px after the last line, e.g. width 100 gives lines at 4, 36 and 68.
     */
    private static void drawBackdrop(GuiGraphicsExtractor graphics, int width, int height, int accent) {
        graphics.fill(0, 0, width, height, 0x7902050A);
        int grid = accent & 0x12FFFFFF;
        for (int x = width % 32; x < width; x += 32) {
            graphics.fill(x, 0, x + 1, height, grid);
        }
        for (int y = height % 32; y < height; y += 32) {
            graphics.fill(0, y, width, y + 1, grid);
        }
    }

    public static void drawSection(
            GuiGraphicsExtractor graphics,
            Font font,
            Component title,
            int x,
            int y,
            int width,
            int height,
            int accent
    ) {
        graphics.fill(x, y, x + width, y + height, CARD);
        // The header strip is 22 px tall. The accent divider at y + 22 is drawn from x + 3 so it
        // meets the 3 px left accent bar.
        graphics.fill(x + 1, y + 1, x + width - 1, y + 23, 0xE51D2634);
        graphics.outline(x, y, width, height, BORDER);
        graphics.fill(x, y, x + 3, y + height, accent);
        graphics.fill(x + 3, y + 22, x + width, y + 24, accent & 0x55FFFFFF);
        graphics.text(font, title, x + 10, y + 7, TEXT);
    }

    public static void drawCard(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            int accent
    ) {
        graphics.fill(x, y, x + width, y + height, CARD_DARK);
        graphics.outline(x, y, width, height, BORDER_SOFT);
        // The 2 px accent bar is filled after the outline so it covers the left border.
        graphics.fill(x, y, x + 2, y + height, accent);
    }

    public static void drawInset(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, 0xF0070B11);
        graphics.outline(x, y, width, height, 0xFF293243);
        // An inner outline inset by 2 px gives a recessed double edge; width and height should be
        // at least 4.
        graphics.outline(x + 2, y + 2, width - 4, height - 4, 0x443E4A60);
    }

    /**
     * Three nested fills: a light 1 px rim, a dark ring, and the inner face. An accent highlight
     * runs along the inner face's top row. For size 18 the inner face is 14 x 14.
     */
    public static void drawSlot(GuiGraphicsExtractor graphics, int x, int y, int size, int accent) {
        graphics.fill(x, y, x + size, y + size, 0xFF657083);
        graphics.fill(x + 1, y + 1, x + size - 1, y + size - 1, 0xFF121924);
        graphics.fill(x + 2, y + 2, x + size - 2, y + size - 2, 0xFF202A38);
        graphics.fill(x + 2, y + 2, x + size - 2, y + 3, accent & 0x88FFFFFF);
    }

    public static void drawPill(
            GuiGraphicsExtractor graphics,
            Font font,
            Component text,
            int x,
            int y,
            int color
    ) {
        // The width follows the text, with 7 px of left padding and 5 px of right padding; the
        // height is fixed at 15.
        int pillWidth = font.width(text) + 12;
        graphics.fill(x, y, x + pillWidth, y + 15, 0xE30A0E15);
        graphics.outline(x, y, pillWidth, 15, color & 0xAAFFFFFF);
        graphics.fill(x, y, x + 2, y + 15, color);
        graphics.text(font, text, x + 7, y + 3, color);
    }
}
