/*
 * Shows a trace view with a dB scale strip on the left and a km scale strip along the bottom, with
 * manual (null-layout) placement at both levels. OtdrWindow's resize listener places a toolbar on
 * top, a status bar at the bottom, a 150-pixel control panel on the left and RfgBackGroundPanel in
 * the rest. RfgBackGroundPanel holds a scroll panel containing the RfgView, two scroll bars and an
 * events panel. Scroll-bar moves write indexOffset or yOffset into the reference SorFile, then
 * invalidate and re-search the view. Painting draws both scale strips into an off-screen image and
 * copies only those strips, and drawScale also serves printing when given a PageFormat and a plot
 * rectangle.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.print.PageFormat;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JToolBar;

public class OtdrWindow extends JPanel{
    /**
     * Margin left free at the right of the scroll panel; with the 45-pixel scale width, the
     * panel's width shrinks by 50 pixels on resize.
     */
    public static final int RFG_BKGND_VIEW_OFFSET=5;
    /**
     * Width of the left strip that holds the dB labels; the scroll panel starts at this x.
     */
    public static final int RFG_BKGND_SCALE_WIDTH=45;
    /**
     * Height of the bottom strip that holds the km labels; the scroll panel's height is reduced by
     * this amount.
     */
    public static final int RFG_BKGND_SCALE_HEIGHT=20;
   
    static final long serialVersionUID = 1;
    private RfgBackGroundPanel rfgBackGroundPanel;
    private MainClass mainClass;
    
    class RfgBackGroundPanel extends JPanel{
        static final long serialVersionUID = 3;
        private RfgView rfgView;
        /**
         * Swaps in a fresh OtdrEventsPanel at the north of the scroll panel and keeps the old
         * one's visibility. The old panel is removed first so the scroll panel never holds two
         * event panels. It reads and replaces the outer class's otdrEventsPanel field.
         */
        public void reCreateOtdrEventsPanel(){
            this.scrollPanel.remove(otdrEventsPanel);
            boolean oldVisible=otdrEventsPanel.isVisible();
            otdrEventsPanel=new OtdrEventsPanel(mainClass);
            this.scrollPanel.add(otdrEventsPanel,BorderLayout.NORTH);
            otdrEventsPanel.setVisible(oldVisible);
        }
        public class MyAdjustmentListener implements AdjustmentListener{
            /*Listener for vertical and Horizontal scroll bars
             * 
             */
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                // Scrolling only acts on the reference file; with no such file or no data points
                // loaded, the event is ignored.
                SorFile sorFile;
                sorFile=rfgView.getSorFile(mainClass.getReferenceSorFileIndex());
                if(sorFile==null)
                    return;
                if(sorFile.dataPts==null)
                    return;
                if(!sorFile.isDataPtsPresent)
                    return;
                Object source=e.getSource();
                if(source instanceof JScrollBar){
                    JScrollBar bar=(JScrollBar)source;
                    if(bar.getOrientation()==JScrollBar.HORIZONTAL){
                        // The horizontal bar works in pixels, so dividing by xScale gives a sample
                        // index; e.g. bar value 300 with xScale 2.0 gives indexOffset 150.
                        sorFile.indexOffset=Math.round( bar.getValue()/Float.valueOf(mainClass.xScale).floatValue() ) ;
                        // Keeps the first visible sample no lower than positiveDistanceIndex,
                        // whatever the bar value.
                        if(sorFile.indexOffset<sorFile.positiveDistanceIndex){
                            sorFile.indexOffset=sorFile.positiveDistanceIndex;
                        }
                        // The view is invalidated and re-searched before updateUI, so the repaint
                        // sees the new offset and the scale strips are redrawn too.
                        rfgView.invalidateView();
                        rfgView.autoSearchRfg();
                        updateUI();
                    }
                    else if(bar.getOrientation()==JScrollBar.VERTICAL){
                        // The vertical bar value is stored as a raw pixel offset; the scale
                        // drawing divides it by the y step to get dB.
                        sorFile.yOffset=bar.getValue();
                        rfgView.invalidateView();
                        rfgView.autoSearchRfg();
                        updateUI();
                    }
                    else{
                        System.out.println("NO_ORIENTATION!!!");
                    }
                }/*of if(source instanceof JScrollBar)*/
            }   /*of adjustmentValueChanged(AdjustmentEvent e)*/
            
        }/*of inner class MyAdjustmentListener*/
        public MyAdjustmentListener adjustmentListener;
        private JPanel scrollPanel;
        private JScrollBar verticalBar,horizontalBar;
        
        /**
         * Runs inside an OtdrWindow, so the outer mainClass must already be set; RfgView and
         * OtdrEventsPanel are both given it here.
         */
        RfgBackGroundPanel(){
            super();
            this.setBackground(RfgView.COLOR_BACK);
            // No layout manager: the scroll panel is placed only by the resize listener below, so
            // it has no size until the first resize event.
            this.setLayout(null);
            scrollPanel=new JPanel();
            verticalBar=new JScrollBar(JScrollBar.VERTICAL);
            horizontalBar=new JScrollBar(JScrollBar.HORIZONTAL);
            verticalBar.setName("verticalBar");
            horizontalBar.setName("horizontalBar");
            adjustmentListener=new MyAdjustmentListener();
            verticalBar.addAdjustmentListener(adjustmentListener);
            horizontalBar.addAdjustmentListener(adjustmentListener);
            rfgView=new RfgView(mainClass,this);
            this.add(scrollPanel);
            scrollPanel.setLayout(new BorderLayout());
            scrollPanel.add(rfgView,BorderLayout.CENTER);
            scrollPanel.add(verticalBar,BorderLayout.EAST);
            scrollPanel.add(horizontalBar,BorderLayout.SOUTH);
            otdrEventsPanel=new OtdrEventsPanel(mainClass);
            this.scrollPanel.add(otdrEventsPanel,BorderLayout.NORTH);
            // The events panel starts hidden; reCreateOtdrEventsPanel carries over whatever
            // visibility it has later.
            otdrEventsPanel.setVisible(false);
            this.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    int x=RfgBackGroundPanel.this.getX();
                    int y=RfgBackGroundPanel.this.getY();
                    int w=RfgBackGroundPanel.this.getWidth();
                    int h=RfgBackGroundPanel.this.getHeight();
                    // E.g. an 800x600 panel gives the scroll panel bounds (45, 0, 750, 580),
                    // leaving the left and bottom strips free for drawScale.
                    w-=RFG_BKGND_VIEW_OFFSET+RFG_BKGND_SCALE_WIDTH;
                    h-=RFG_BKGND_SCALE_HEIGHT;
                    x=RFG_BKGND_SCALE_WIDTH;y=0;
                    scrollPanel.setBounds(x,y,w,h);
                    RfgBackGroundPanel.this.validate();
                }
            }
                    );
        }/*of RfgBackGroundPanel()*/
        
        /**
         * Screen-only variant of drawScale: it uses this panel's full size and the live view's
         * bounds, and its top dB value has no minData added. paintComponent calls drawScale
         * instead.
         */
        public void drawScale_good0(Graphics g){
            SorFile sorFile=null;
            sorFile=mainClass.getSorFile(mainClass.getReferenceSorFileIndex());
            if(sorFile==null)return;
            if(sorFile.dataPts==null)return;
            if(sorFile.dataPts.scaledData==null)return;
            float width,height;
            width=this.getWidth();height=this.getHeight();
            Image memImage = createImage((int)width,(int)height);
            Graphics2D memGraphics2 = (Graphics2D)memImage.getGraphics();
            memGraphics2.setColor(RfgView.COLOR_BACK);
            memGraphics2.fillRect(0,0,RFG_BKGND_SCALE_WIDTH,(int)height);
            memGraphics2.fillRect(0,(int)height-RFG_BKGND_SCALE_HEIGHT,(int)width,RFG_BKGND_SCALE_HEIGHT);	
            Font fnt=new Font(MainClass.FONT_NAME,Font.PLAIN,MainClass.FONT_SIZE);				
            memGraphics2.setFont(fnt);
            FontMetrics fm=memGraphics2.getFontMetrics();
            int rfgViewW,rfgViewH;
            rfgViewW=rfgView.getWidth();
            rfgViewH=rfgView.getHeight();
            
            // Steps are recomputed for the current view size before the top and bottom dB values
            // are derived from them.
            sorFile.recalcXYSteps(mainClass,rfgViewW,rfgViewH,sorFile);
            String tmpS="";
            
            float topDb=((float)(sorFile.yOffset)/(sorFile.getYStep()));
            float bottomDb=((float)(sorFile.yOffset+rfgViewH-1)/(sorFile.getYStep()));
            String format;
            // The visible dB range is split into ten steps; a step under 0.01 dB gets three
            // decimals, otherwise two, zero-padded to a fixed width.
            float dX=(bottomDb-topDb)/10;
            float dB;
            if(dX<0.01f){
                format="%06.3f";
            }
            else{
                format="%05.2f";
            }
            dB=topDb;
            int x=1,y;
            // Ten rows, i from 0 to 9; row 0 shows the "dB" title in yellow instead of a number,
            // so the first printed value belongs to row 1.
            for(int i=0;i<10.0f;i++){
                    if(i==0){
                            tmpS="dB";
                            memGraphics2.setColor(Color.yellow);
                    }
                    else{
                            tmpS=String.format(format,dB);						
                            memGraphics2.setColor(Color.lightGray);
                    }
                    // Row i sits at i tenths of the view height, offset by the view's position; it
                    // is then clamped below the font height and above the km strip.
                    y=(int)(scrollPanel.getY()+rfgView.getY()+ i*(rfgView.getHeight()/10.0f)+fm.getHeight()/2);
                    if(y<fm.getHeight())y = fm.getHeight();
                    if(y>=height-RFG_BKGND_SCALE_HEIGHT)y=(int)(height-RFG_BKGND_SCALE_HEIGHT-5);
                    memGraphics2.drawString(tmpS,x,y );

                    dB+=dX;
            }
            //for axis X:	
            float leftKm=(float)sorFile.recalcDistance(sorFile.indexOffset);
            // Right edge distance: the view width divided by xStep gives the number of samples
            // shown, added to the first visible index.
            float rightKm=(float)sorFile.recalcDistance(sorFile.indexOffset+(int)((rfgView.getWidth()-1)/sorFile.getXStep())) ;

            // Decimals follow the km step size: 3, 2, 1 or 0. Steps of 1 km or more get no
            // decimals under both of the last branches.
            dX=(rightKm-leftKm)/10;
            if(dX<0.01f){
                format="%.3f";
            }
            else if(dX<0.1f){
                format="%.2f";
            }
            else if(dX<1f){
                format="%.1f";
            }
            else if(dX<10f){
                format="%.0f";
            }
            else{
                format="%.0f";
            }
            y=getHeight()-2;
            float km=leftKm;
            memGraphics2.setColor(Color.lightGray);
            // Eleven labels, i from 0 to 10, one per tenth of the view width, including both
            // edges.
            for(int i=0;i<=10;i++){
                tmpS=String.format(format,km);
                if(i==0)tmpS+=" km";

                // The label is centred on its tick. Label 0 is measured with " km" appended, so
                // its number plus unit fit inside the clamps below.
                x=scrollPanel.getX()+rfgView.getX() + i* (rfgView.getWidth()/10)-(int)fm.getStringBounds(tmpS,memGraphics2).getWidth()/2 ;
                if(x<0)x=5;
                if((x+(int)fm.getStringBounds(tmpS, memGraphics2).getWidth())>=this.getWidth())x=this.getWidth()-(int)fm.getStringBounds(tmpS, memGraphics2).getWidth()-5;	
                // Label 0 is drawn as the bare number, and the unit is drawn after it in yellow.
                if(i==0) tmpS=String.format(format,km);
                memGraphics2.drawString(tmpS, x,y);
                if(i==0){
                    x=x+(int)fm.getStringBounds(tmpS, memGraphics2).getWidth();
                    tmpS=" km";
                    memGraphics2.setColor(Color.yellow);
                    memGraphics2.drawString(tmpS, x, y);
                    memGraphics2.setColor(Color.lightGray);
                }
                km+=dX;
            }
            //Now copy backgnd
            g.drawImage(memImage, 0, 0,RFG_BKGND_SCALE_WIDTH,(int) height,0,0,RFG_BKGND_SCALE_WIDTH,(int) height,RfgView.COLOR_BACK,null );
            g.drawImage(memImage,0,getHeight()-RFG_BKGND_SCALE_HEIGHT, (int)width,getHeight(),0, getHeight()-RFG_BKGND_SCALE_HEIGHT,(int)width,getHeight(), RfgView.COLOR_BACK,null);

        }
        
        /**
         * Draws the scales for the screen when pf is null, or for printing otherwise. When
         * printing, the clip bounds give the size and origin, the background is white, the print
         * font size is used and rfgViewRect defines the plot area. A null rfgViewRect takes the
         * plot area from the live view's bounds.
         */
        public void drawScale(Graphics g,PageFormat pf,Rectangle rfgViewRect){
            SorFile sorFile=null;
            sorFile=mainClass.getSorFile(mainClass.getReferenceSorFileIndex());
            if(sorFile==null)return;
            if(sorFile.dataPts==null)return;
            if(sorFile.dataPts.scaledData==null)return;
            float width,height;
            int x0,y0;
            if(pf!=null){
                // Printing draws into the clip rectangle of the page graphics; x0 and y0 shift the
                // final copy to its origin.
                Rectangle rect=g.getClipBounds();
                width=rect.width;height=rect.height;x0=rect.x;y0=rect.y;
            }
            else{
                width=this.getWidth();height=this.getHeight();x0=0;y0=0;
            }
            Image memImage = createImage((int)width,(int)height);
            Graphics2D memGraphics2 = (Graphics2D)memImage.getGraphics();
            if(pf==null)	memGraphics2.setColor(RfgView.COLOR_BACK); else memGraphics2.setColor(Color.WHITE); 
            memGraphics2.fillRect(0,0,RFG_BKGND_SCALE_WIDTH,(int)height);
            memGraphics2.fillRect(0,(int)height-RFG_BKGND_SCALE_HEIGHT,(int)width,RFG_BKGND_SCALE_HEIGHT);	
            int fontSize;
            if(pf==null)	fontSize=MainClass.FONT_SIZE; else fontSize=MainClass.PRINT_FONT_SIZE;
            Font fnt=new Font(MainClass.FONT_NAME,Font.PLAIN,fontSize);				
            memGraphics2.setFont(fnt);
            FontMetrics fm=memGraphics2.getFontMetrics();
            int rfgViewW,rfgViewH,rfgViewX,rfgViewY;
            if(rfgViewRect==null){
                    rfgViewW=rfgView.getWidth();
                    rfgViewH=rfgView.getHeight();
                    rfgViewX=scrollPanel.getX()+rfgView.getX();
                    rfgViewY=scrollPanel.getY()+rfgView.getY();
            }
            else{
                        rfgViewW=rfgViewRect.width;
                        rfgViewH=rfgViewRect.height;
                        // A supplied plot rectangle is assumed to start right after the dB strip
                        // at the top, matching the screen layout.
                        rfgViewX=RFG_BKGND_SCALE_WIDTH;
                        rfgViewY=0 ;
            }
            sorFile.recalcXYSteps(mainClass,rfgViewW,rfgViewH,sorFile);
            
            String tmpS;
            // yOffset is measured in screen-view pixels, so it is rescaled to the target height;
            // e.g. yOffset 100 with a 400-pixel view and an 800-pixel print rect gives 200.
            float localYOffset=(float)sorFile.yOffset*rfgViewH/rfgView.getHeight();
            // Adding minData turns the offset-based value into an absolute dB level for the label.
            float topDb=((localYOffset)/(sorFile.getYStep()))+sorFile.dataPts.minData;
            float bottomDb=((localYOffset+rfgViewH-1)/(sorFile.getYStep()))+sorFile.dataPts.minData;
                                   
            String format;
            // E.g. top 2.00 dB and bottom 2.05 dB give a step of 0.005, so "%06.3f" is used and a
            // value prints as "02.005"; a 1.25 dB step uses "%05.2f", giving labels such as
            // "12.50".
            float dX=(bottomDb-topDb)/10;
            float dB;
            if(dX<0.01f){
                format="%06.3f";
            }
            else{
                format="%05.2f";
            }
            dB=topDb;
            int x=1,y;
            for(int i=0;i<10.0f;i++){
                    if(i==0){
                            tmpS=mainClass.getResourceString("dB");
                            // Titles are yellow on the dark screen background and black on white
                            // paper; numbers stay light gray in both cases.
                            if(pf==null)	memGraphics2.setColor(Color.yellow); else memGraphics2.setColor(Color.BLACK);
                    }
                    else{
                            tmpS=String.format(format,dB);						
                            memGraphics2.setColor(Color.lightGray);
                    }
                    // Rows are spaced by a tenth of the plot height from its top y, so printed
                    // labels follow the supplied rectangle rather than the live view.
                    y=(int)(rfgViewY+ i*(rfgViewH/10.0f)+fm.getHeight()/2);
                    if(y<fm.getHeight())y = fm.getHeight();
                    if(y>=height-RFG_BKGND_SCALE_HEIGHT)y=(int)(height-RFG_BKGND_SCALE_HEIGHT-5);
                    memGraphics2.drawString(tmpS,x,y );

                    dB+=dX;
            }
            //for axis X:	
            float leftKm=(float)sorFile.recalcDistance(sorFile.indexOffset);
            // The span uses the target width rfgViewW, so a wider print rectangle shows more
            // samples at the same xStep after recalcXYSteps.
            float rightKm=(float)sorFile.recalcDistance(sorFile.indexOffset+(int)((rfgViewW-1)/sorFile.getXStep())) ;
            dX=(rightKm-leftKm)/10;
            if(dX<0.01f){
                format="%.3f";
            }
            else if(dX<0.1f){
                format="%.2f";
            }
            else if(dX<1f){
                format="%.1f";
            }
            else if(dX<10f){
                format="%.0f";
            }
            else{
                format="%.0f";
            }
            // The km labels sit on a baseline 2 pixels above the bottom of the drawing area.
            y=(int)height -2;
            float km=leftKm;
            memGraphics2.setColor(Color.lightGray);
            for(int i=0;i<=10;i++){
                tmpS=String.format(format,km);
                if(i==0)tmpS+=" "+mainClass.getResourceString("km");

                // Integer division of the width gives tick spacing; e.g. rfgViewX 45 and width 750
                // put tick 2 at 45+150=195, minus half the label width.
                x=rfgViewX + i* (rfgViewW/10)-(int)fm.getStringBounds(tmpS,memGraphics2).getWidth()/2 ;
                if(x<0)x=5;
                // A label that would run past the right edge is pulled back so it ends 5 pixels
                // inside it.
                if((x+(int)fm.getStringBounds(tmpS, memGraphics2).getWidth())>=(int)width)x=(int)width-(int)fm.getStringBounds(tmpS, memGraphics2).getWidth()-5;	
                if(i==0) tmpS=String.format(format,km);
                memGraphics2.drawString(tmpS, x,y);
                if(i==0){
                    x=x+(int)fm.getStringBounds(tmpS, memGraphics2).getWidth();
                    tmpS=" "+mainClass.getResourceString("km");
                    if(pf==null)	memGraphics2.setColor(Color.yellow); else memGraphics2.setColor(Color.BLACK);
                    memGraphics2.drawString(tmpS, x, y);
                    memGraphics2.setColor(Color.lightGray);
                }
                km+=dX;
            }
            //Now copy backgnd
            g.drawImage(memImage, x0+0,y0+ 0,x0+RFG_BKGND_SCALE_WIDTH,y0+(int) height,0,0,RFG_BKGND_SCALE_WIDTH,(int) height,RfgView.COLOR_BACK,null );
            g.drawImage(memImage,x0+0,y0+(int)height-RFG_BKGND_SCALE_HEIGHT,x0+(int)width,y0+(int)height,0,(int)height-RFG_BKGND_SCALE_HEIGHT,(int)width,(int)height, RfgView.COLOR_BACK,null);
            // The off-screen graphics is released after both strips have been copied.
            memGraphics2.dispose();

        }//of drawScale()
        
        /**
         * @return the rfgView
         */
        public RfgView getRfgView() {
            return rfgView;
        }
        @Override
        protected void paintComponent(Graphics g) {            
            super.paintComponent(g);            
            // Screen painting passes no page format and no rectangle, so the live view bounds and
            // the screen colours are used.
            drawScale(g,null,null);
        }
        /**
         * @return the horizontalBar
         */
        public JScrollBar getHorizontalBar() {
            return horizontalBar;
        }
        /**
         * @return the verticalBar
         */
        public JScrollBar getVerticalBar() {
            return verticalBar;
        }
    }//of internal class RfgBackGroundPanel
    /**
     * Outer-class field that RfgBackGroundPanel creates and replaces, and that other classes can
     * also reach directly.
     */
    public OtdrEventsPanel otdrEventsPanel;
    /*OtdrWindow constructor*/
    public OtdrWindow(MainClass mainClass){
        super();
        // Must be set before the inner panel is built, because its constructor passes mainClass to
        // RfgView and OtdrEventsPanel.
        this.mainClass=mainClass;
        rfgBackGroundPanel=new RfgBackGroundPanel();        
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Children are placed in the window's own coordinates, so its origin is 0,0
                // wherever the window itself sits in its parent.
                int x=0;
                int y=0;
                int w=OtdrWindow.this.getWidth();
                int h=OtdrWindow.this.getHeight();
                // Fixed sizes for the surrounding bars; the trace area gets whatever remains of
                // the window.
                int toolBarHeight=50;
                int statusBarHeight=25;
                int otdrControlPanelWidth=150;
                Component comp;
                // Each child is placed by its type; e.g. a 1000x700 window puts the background
                // panel at (150, 50) with size 850x625. Children of any other type keep their
                // bounds.
                for(int i=0;i<OtdrWindow.this.getComponentCount();i++){
                    comp=OtdrWindow.this.getComponent(i);
                    if(comp instanceof RfgBackGroundPanel){
                        comp.setBounds(x+otdrControlPanelWidth,y+toolBarHeight,w-otdrControlPanelWidth,h-(statusBarHeight+toolBarHeight));
                    }
                    else if(comp instanceof JToolBar){
                        comp.setBounds(x,y,w,toolBarHeight);
                    }
                    else if(comp instanceof MainClass.StatusBar){
                        comp.setBounds(x,y+h-statusBarHeight,w,statusBarHeight);
                    }
                    else if(comp instanceof OtdrControlPanel){
                        comp.setBounds(x,y+toolBarHeight,otdrControlPanelWidth,h-(statusBarHeight+toolBarHeight));
                    }
                }//of for(...)   
                
            }//of componentResized
        });
        // With no layout manager, the CENTER constraint below does not place the panel; only the
        // resize listener sets its bounds.
        this.setLayout(null);
        
        this.add(rfgBackGroundPanel,BorderLayout.CENTER);
    }
    /**
     * @return the mainClass
     */
    public MainClass getMainClass() {
        return mainClass;
    }
    /**
     * @return the rfgBackGroundPanel
     */
    public RfgBackGroundPanel getRfgBackGroundPanel() {
        return rfgBackGroundPanel;
    }
}
