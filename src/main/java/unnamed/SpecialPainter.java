package unnamed;

/**
 * Draws what LayoutNode.paint leaves to others: kind 51 boxes and kind 25 inputs.
 */
public final class SpecialPainter {
    private SpecialPainter() {
    }

    /**
     * A kind 51 node: its box filled and framed, bounds {x, y, w, h}.
     */
    public static void paintBox(GraphicsWrapper g, int[] bounds) {
        g.save();
        g.setColor(Resources.colors[301]);
        g.fillRect(bounds[0], bounds[1], bounds[2], bounds[3]);
        g.setColor(Resources.colors[299]);
        g.drawFrame(bounds[0], bounds[1], bounds[2], bounds[3]);
        g.restore();
    }

    /**
     * A kind 25 input: a framed field with its value, left out in overview mode.
     */
    public static void paintElement(GraphicsWrapper g, byte[] tag, int[] bounds, LayoutContext ctx) {
        if (tag[0] != 25) {
            return;
        }
        g.save();
        int[] colors = Resources.colors;
        g.setColor(colors[147]);
        g.fillRect(bounds[0], bounds[1], bounds[2], bounds[3]);
        g.setColor(colors[148]);
        g.drawFrame(bounds[0], bounds[1], bounds[2], bounds[3]);
        String value = ElementText.getValue(ctx.formValues, tag);
        if (value != null && !ctx.isOverview()) {
            g.setColor(colors[146]);
            g.setFont(LayoutNode.fontSize(tag, ctx));
            g.drawString(value, bounds[0] + 2, bounds[1], bounds[2] - 4, bounds[3], 1, 2);
        }
        g.restore();
    }
}
