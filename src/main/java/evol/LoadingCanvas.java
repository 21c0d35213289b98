/*
 * Paints a loading screen whose progress bar grows 12 pixels per value of midlet.state inside an
 * 88-pixel outline, and advances loading from each paint.
 */
package evol;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LoadingCanvas extends Canvas {

    private PMIDlet midlet;

    public LoadingCanvas(PMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 168, 168);
        g.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
        g.setColor(0xFFFFFF);
        g.drawString("D  S  C  E  N  T", 64, 32, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xAAAAAA);
        g.fillRect(20, 64, 12 * midlet.state, 7);
        g.setColor(0xFFFFFF);
        g.drawRect(20, 64, 88, 7);
        g.setColor(0xCCCCCC);
        g.drawString("LOADING... ", 64, 96, Graphics.HCENTER | Graphics.TOP);
        
        // One loading step runs per paint, so progress depends on repaints being requested; the
        // bar shows the state from before this step.
        midlet.step();
        System.out.println("precarga OK " + midlet.state);
        
    }

}
