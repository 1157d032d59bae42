/*
 * Draws a thumbnail of the reference trace and outlines the part of it that the main trace view
 * shows, and a left-button press or drag moves that outline and so scrolls the main view. Each
 * paint runs updateView, which sets xStep and yStep, then drawRfgPosition, which stores the
 * outline corners x1..y2. changeRfgPos turns a mouse point into indexOffset and yOffset using
 * those stored values, so it relies on an earlier paint. With a PageFormat and clip bounds, the
 * thumbnail goes into the top-right 3/10 of the printed area in black on white.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.print.PageFormat;

import javax.swing.JPanel;

public class RfgMap extends JPanel implements MouseListener, MouseMotionListener {

    static final long serialVersionUID = 0x000006L;

    private MainClass mainClass;

    /**
     * Outline corners in thumbnail pixels relative to its origin, set on each paint by
     * drawRfgPosition and read by changeRfgPos to centre the outline on the cursor.
     */
    private float x1;
    private float x2;
    private float y1;
    private float y2;


    /**
     * Thumbnail pixels per data point (xStep) and per data unit (yStep), set in updateView.
     */
    private float xStep;
    private float yStep;

    RfgMap (MainClass mClass) {

        mainClass = mClass;

        addMouseListener(this);
        addMouseMotionListener(this);

    }


    private void changeRfgPos(MouseEvent e) {

        SorFile sorFile = mainClass.getSorFile(mainClass.getReferenceSorFileIndex());
        if (sorFile == null) {
            return;
        }
        if (sorFile.dataPts == null) {
            return;
        }
        if (!sorFile.isDataPtsPresent) {
            return;
        }

        float rfgViewWidth = mainClass.otdrWindow.getRfgBackGroundPanel().getRfgView().getWidth();
        float rfgViewHeight = mainClass.otdrWindow.getRfgBackGroundPanel().getRfgView().getHeight();
        Rectangle rect = this.getVisibleRect();

        float mouseX = e.getX();
        float mouseY = e.getY();

        // Shifting by half the outline size makes the cursor the outline's centre rather than its
        // top-left corner.
        mouseX -= (x2 - x1) / 2;
        mouseY -= (y2 - y1) / 2;

        // Example: 1000 points in a 200-pixel thumbnail give xStep 0.2, and a click at x 100 with
        // an outline 40 wide gives mouseX 80 and indexOffset 400.
        sorFile.indexOffset = Math.round(mouseX / xStep);

        // Reverses the y mapping in drawRfgPosition by scaling thumbnail pixels to main-view
        // pixels and multiplying by yScale.
        sorFile.yOffset = Math.round(((mouseY*rfgViewHeight) / rect.height)*Float.valueOf(mainClass.yScale));

        // Last start index that still fills the main view: the point count minus the number of
        // points its width holds at the trace's own x step.
        int maxStartIndex = sorFile.dataPts.numberOfDataPoints - Math.round(rfgViewWidth / sorFile.getXStep());

        // The lower bound is applied first, so if maxStartIndex is below positiveDistanceIndex the
        // upper bound wins; yOffset is held in 0..maxYOffset the same way.
        if (sorFile.indexOffset < sorFile.positiveDistanceIndex) {
            sorFile.indexOffset = sorFile.positiveDistanceIndex;
        }
        if (sorFile.indexOffset > maxStartIndex) {
            sorFile.indexOffset = maxStartIndex;
        }

        if (sorFile.yOffset < 0) {
            sorFile.yOffset = 0;
        }
        if (sorFile.yOffset > sorFile.maxYOffset) {
            sorFile.yOffset = sorFile.maxYOffset;
        }

        mainClass.otdrWindow.getRfgBackGroundPanel().getRfgView().invalidateView();
        mainClass.otdrWindow.getRfgBackGroundPanel().updateUI();

        mainClass.updateScrolls();

    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }
    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {

        // Only the left button moves the outline; mouseDragged uses the same test.
        if ((e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != 0) {
            changeRfgPos(e);
        }

    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseDragged(MouseEvent e) {

        if ((e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != 0) {
            changeRfgPos(e);
        }

    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }


    /**
     * Draws the outline rectangle. On screen it uses the panel's visible area at origin 0,0; for
     * print it sits in the top-right 3/10 of the clip bounds, which also stand in for the main
     * view's size.
     */
    private void drawRfgPosition (Graphics g, SorFile sorFile, PageFormat pf) {

        float rfgViewWidth;
        float rfgViewHeight;
        int x0;
        int y0;

        if (sorFile == null) {
            return;
        }

        Rectangle rCb = g.getClipBounds();
        Rectangle r;

        if (pf == null || rCb == null) {
            x0 = 0;
            y0 = 0;
            rfgViewWidth = mainClass.otdrWindow.getRfgBackGroundPanel().getRfgView().getWidth();
            rfgViewHeight = mainClass.otdrWindow.getRfgBackGroundPanel().getRfgView().getHeight();
            r = this.getVisibleRect();
       } else {

            rfgViewWidth = rCb.width;
            rfgViewHeight = rCb.height;

            int xSize = 3*rCb.width/10;
            int ySize = 3*rCb.height/10;


            x0 = rCb.x + rCb.width - xSize;
            y0 = rCb.y + 1;

            r = new Rectangle(x0, y0, xSize, ySize);

        }

        // Rescales yOffset from main-view pixels to the target height; on screen the ratio is 1.
        float localYOffset = sorFile.yOffset*rfgViewHeight/mainClass.otdrWindow.getRfgBackGroundPanel().getRfgView().getHeight();

        x1 = sorFile.indexOffset * xStep;
        // The outline spans as many points as the view width holds at the trace's x step, each
        // drawn xStep wide.
        x2 = x1 + ((rfgViewWidth - 1.0f) / sorFile.getXStep()) * xStep;

        y1 = (localYOffset/Float.valueOf(mainClass.yScale))*(r.height/rfgViewHeight);
        // Example: with yScale 2 and a height of 101, the outline is 50 pixels tall.
        y2 = y1 + (r.height - 1) / Float.valueOf(mainClass.yScale);

        if (pf == null) {
            g.setColor(RfgView.COLOR_RFG_POSITION);
        } else {
            g.setColor(Color.BLACK);
        }

        g.drawRect(x0 + Math.round(x1), y0 + Math.round(y1), Math.round(x2 - x1), Math.round(y2 - y1));

    }

    public void updateView (Graphics graphics, PageFormat pf) {

        boolean isDataPresent = true;

        SorFile sorFile = mainClass.getSorFile(mainClass.getReferenceSorFileIndex());
        if (sorFile == null) {
            isDataPresent = false;
        } else if (sorFile.dataPts.scaledData == null) {
            isDataPresent = false;
        } else if (!sorFile.isDataPtsPresent) {
            isDataPresent = false;
        }

        Graphics g;
        if (graphics == null) {
            g = super.getGraphics();
        } else {
            g = graphics;
        }


        int hRfg;
        int wRfg;
        int x0;
        int y0;


        Rectangle rCb = g.getClipBounds();

        if (pf == null || rCb == null) {
                x0 = 0;
                y0 = 0;

                wRfg = getWidth();
                hRfg = getHeight();
            // Recalculates the trace's steps for the main view's size, so getXStep in
            // drawRfgPosition and changeRfgPos matches what the main view shows.
            if (isDataPresent) {
                sorFile.recalcXYSteps(mainClass, mainClass.otdrWindow.getRfgBackGroundPanel().getRfgView().getWidth(), mainClass.otdrWindow.getRfgBackGroundPanel().getRfgView().getHeight(), sorFile);
            }
        } else {
                wRfg = 3*rCb.width/10;
                hRfg = 3*rCb.height/10;

                x0 = rCb.x + rCb.width - wRfg;
                y0 = rCb.y + 1;
        }

        Image memImage = createImage(wRfg, hRfg);
        Graphics2D memGraphics = (Graphics2D) memImage.getGraphics();

        if (pf == null) {
            memGraphics.setColor(RfgView.COLOR_BACK);
        } else {
            memGraphics.setColor(Color.WHITE);
        }

        memGraphics.fillRect(0, 0, wRfg, hRfg);

        if (isDataPresent) {

            // Maps the data range onto the image height with minData on the top row; example:
            // height 101 and a range of 50 give yStep 2.
            yStep = (hRfg - 1) / (Math.abs((sorFile.dataPts.maxData - sorFile.dataPts.minData)));
            xStep = (float) wRfg / sorFile.dataPts.numberOfDataPoints;

            float old_x = 0.0f;
            float old_y = 0.0f;
            float x = xStep * 0.0f;
            float y = (sorFile.dataPts.scaledData[0] - sorFile.dataPts.minData) * yStep;

            memGraphics.setColor(RfgView.COLOR_RFG[mainClass.getReferenceSorFileIndex()]);

            for (int i = 1; i < sorFile.dataPts.numberOfDataPoints; i++) {

                old_x = x;
                old_y = y;
                x = xStep * i;
                y = (sorFile.dataPts.scaledData[i] - sorFile.dataPts.minData) * yStep;

                memGraphics.drawLine((int) old_x, (int) old_y, (int) x, (int) y);

            }

        }

        g.drawImage(memImage, x0 + 0, y0 + 0, RfgView.COLOR_BACK, null);
        memGraphics.dispose();

        drawRfgPosition(g, sorFile, pf);

        // Printed thumbnails get a grid-coloured border one pixel outside the image.
        if (pf != null) {
            g.setColor(RfgView.COLOR_GRID);
            g.drawRect(x0 - 1, y0 - 1, wRfg + 1, hRfg + 1);
        }

    }

    protected void paintComponent(Graphics g)  {

        super.paintComponent(g);
        updateView(g, null);

    }

}
