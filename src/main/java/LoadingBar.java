/*
 * Draws a loading screen: a centered logo image, optional text lines from numbered application
 * properties, and a thin progress bar. layout loads both and computes every coordinate once. paint
 * does nothing until that has succeeded, repaints the background only when asked, and fills the
 * bar by loaded over total.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class LoadingBar {

    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static final int lineHeight = font.getHeight() + 1;

    protected Image logo;
    protected int width = 0, height = 0;
    protected int logoX, logoY, barX, barY, barWidth, barHeight, textY;
    protected boolean ready = false;
    protected String[] loadingTexts;

    LoadingBar(int w, int h, MIDlet app) throws Exception {
        layout(w, h, app);
    }

    public void layout(int w, int h, MIDlet app) throws Exception {
        int offsetY = 0;

        logo = Image.createImage("/GmodeLogo.png");
        loadTexts(app);

        width = w;
        height = h;

        if (loadingTexts != null) {
            // Reserves one line per text plus one spare. With two texts and a 14-pixel font,
            // lineHeight is 15 and offsetY is 45.
            offsetY = lineHeight * (loadingTexts.length + 1);
        }

        // Example with w 240, h 320 and offsetY 45: h becomes 275, and the bar is 192 wide at x 24
        // and y = (110 - 2) / 2 + 165 + 45 = 264. The texts start at y 165, above the bar.
        h -= offsetY;
        logoX = (width - logo.getWidth()) / 2;
        logoY = h * 5 / 10 - logo.getHeight();
        barWidth = width * 8 / 10;
        barHeight = 2;
        barX = (width - barWidth) / 2;
        barY = (h * 4 / 10 - barHeight) / 2 + h * 6 / 10 + offsetY;
        textY = h * 6 / 10;

        ready = true;
    }

    private void loadTexts(MIDlet app) {
        loadingTexts = null;
        if (app == null) {
            return;
        }
        int i = 0;
        try {
            // Counts GmodeLoadingText-1, -2 and so on, stopping at the first missing property,
            // then reads them in a second pass.
            while (app.getAppProperty("GmodeLoadingText-" + (i + 1)) != null) {
                i++;
            }
            if (i == 0) {
                return;
            }
            loadingTexts = new String[i];
            for (int j = 0; j < i; j++) {
                loadingTexts[j] = app.getAppProperty("GmodeLoadingText-" + (j + 1));
            }
        } catch (Exception ex) {
            loadingTexts = null;
        }
    }

    public void paint(Graphics g, int loaded, int total, boolean bg) {
        if (!ready) {
            return;
        }

        if (loaded > total) {
            loaded = total;
        }

        if (bg) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.drawImage(logo, logoX, logoY, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x428cad);
            // drawRect covers width + 1 by height + 1 pixels, so this outline sits one pixel
            // outside the filled bar on every side.
            g.drawRect(barX - 1, barY - 1, barWidth + 1, barHeight + 1);
            g.setColor(0x634242);
            g.fillRect(barX, barY, barWidth, barHeight);
            if (loadingTexts != null) {
                g.setFont(font);
                g.setColor(0xffffff);
                for (int i = 0; i < loadingTexts.length; i++) {
                    g.drawString(loadingTexts[i], width / 2, textY + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }

        if (total != 0) {
            g.setColor(0x6363ff);
            // Multiplying before dividing keeps fractions: 3 of 4 gives 192 * 3 / 4 = 144 pixels,
            // where 3 / 4 alone would be 0.
            g.fillRect(barX, barY, barWidth * loaded / total, barHeight);
        }
    }
}
