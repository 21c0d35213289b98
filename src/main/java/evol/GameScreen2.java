/*
 * Runs a full-screen 128x128 Canvas that sends painting and key events to the midlet's menu while
 * state is 0 and to its game screen while state is 1. Its static helpers draw text stored as byte
 * arrays of glyph indices, with byte 100 as a 4-pixel space. drawText measures a string, justifies
 * it by the high nibble of its layout byte and draws each glyph through a ClipAnimation font.
 * drawPage wraps text with splitLines and shows the slice chosen by pageIndex, while drawScroll
 * moves the loaded pages up the screen. Static counters shared by all calls drive the animations:
 * paint flips the toggles, and drawText's wobble advances only while toggleB is set.
 */
package evol;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


public final class GameScreen2 extends Canvas
      {
      /**
       * Gates the key-mark glyphs in drawOptions and the second help line in drawHelp; this class
       * never changes it from false.
       */
      private static boolean showKeyMarks=false;

      /**
       * Page drawn by drawPage: rows from pageIndex times rows-per-page onward are shown.
       */
      public static int pageIndex=0;
      public static boolean ready=false;
      /**
       * Horizontal shift for animated '*' and '+' glyphs, swinging between -2 and 2 as wobbleDir
       * reverses.
       */
      private static int wobble=0;
      private static int wobbleDir=1;
      /**
       * Y positions of the ten scan lines drawn by drawNoise, kept across calls.
       */
      private static int[] lineY=new int[10];
      private static int frame=0;

         public static boolean animating=false;
      public static boolean toggleA=true;
      public static boolean toggleB=true;
      public static boolean toggleC=true;
      public static boolean scrollEnabled=false;


      private static final int[] glyphWidths=new int[]{17, 10, 18, 16, 17, 16, 17, 17, 19, 15, 17, 19};
public static final ClipAnimation numFont=new ClipAnimation("num", 12, 5, 20, 20, glyphWidths, null, false);

      private static final int[] glyphWidths2=new int[]{11, 9, 10, 10, 10, 11, 11, 11, 11, 11};
public static final ClipAnimation num2Font=new ClipAnimation("num2", 45, 5, 11, 14, glyphWidths2, null, false);

      private static final int[] glyphWidths3=new int[]{6, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 4, 6, 6, 6, 8, 7, 6, 7, 7, 7, 7, 6, 6, 7, 9, 6, 7, 7, 7, 6, 4, 6, 6, 6, 7, 7, 6, 6, 6, 6, 8, 5, 6, 6, 7, 7, 5, 8, 8, 9, 7, 1, 7, 7};
/**
 * drawLines, drawOptions, drawHelp, drawScroll and drawMessage draw with mainFont, and splitLines
 * measures with it.
 */
public static final ClipAnimation mainFont=new ClipAnimation("a1", 45, 5, 7, 7, glyphWidths3, null, false);

public GameLoop clock;
/**
 * While nonzero, paint in state 1 forwards it through sendSelection; it is not cleared here, so it
 * is forwarded on every paint until changed elsewhere.
 */
public static int selected=0;

   /**
    * 0 routes paint and keys to midlet.menu and 1 to midlet.screen; any other value paints only
    * black and ignores keys.
    */
   public byte state;

   private PMIDlet midlet;
   public static Image background=null;

   public GameScreen2(PMIDlet midlet)
      {
      setFullScreenMode(true);

         this.midlet=midlet;
         this.state=0;
         clock=new GameLoop(this, 50);
       System.out.println("reloj instanciado");

         // nextInt()>>>1 clears the sign bit, so each start position is 0..127.
         for(int i=0; i<lineY.length; i++)
            lineY[i]=(PMIDlet.random.nextInt()>>>1)%128;
      }

   public static final void drawNoise(Graphics g)
      {
      g.setColor(0x000000);
      g.fillRect(0, 0, 128, 128);

      // The image is loaded on first use and kept; a failed load leaves it null, so loading is
      // tried again on the next call.
      if(background==null)
         {
         try
            {
            background=Image.createImage("/evol/png/ss2.png");
            }
         catch(IOException ioe)
            {
            background=null;
            }
         }
      g.drawImage(background, 64, 64, Graphics.HCENTER|Graphics.VCENTER);
       
      int noise=0;
      // Each line drifts by -1, 0 or +1 pixel per call; below 0 it wraps up by 128 and above 128
      // down by 128, so y stays within 0..128.
      for(int i=0; i<lineY.length; i++)
         {
         lineY[i]+=(PMIDlet.random.nextInt()>>>1)%3-1;
         if(lineY[i]<0)
            lineY[i]+=128;

         else if(lineY[i]>128)
            lineY[i]-=128;

         g.setColor(0x3246);
         g.setStrokeStyle((i%2!=0)?Graphics.DOTTED:Graphics.SOLID);
         g.drawLine(0, lineY[i], 128, lineY[i]);
         }
      }

   protected final void paint(Graphics g)
      {
      
      g.setColor(0x000000);
      g.setClip(0, 0, 128, 128);
      g.fillRect(0, 0, 128, 128);

      g.setClip(0, 0, 128, 128);

      // toggleA flips every paint, toggleB every second paint and toggleC on each paint where
      // toggleB is set, giving slower blink rates from one paint rate.
      toggleA=!toggleA;
      if(toggleA)
         {
         toggleB=!toggleB;
         }

      if(toggleB)
         {
         toggleC=!toggleC;
         }

      switch(state)
         {
         case 0:
            try{
            // Runtime exceptions from the menu's paint are swallowed so the frame still completes.
            midlet.menu.paint(g);
                } catch(RuntimeException e) {}
                break;
         case 1:
               clock.paused=false;
               if(selected!=0)
               	  {
            	  sendSelection(selected);
            	  }
               midlet.screen.paint(g);
               break;
         }
      }
   /**
    * Only the game screen's exceptions are swallowed; the menu's propagate.
    */
   protected final void keyPressed(int keyCode)
      {
      switch(state)
         {
         case 0:
           midlet.menu.keyPressed(keyCode);
           return;
         case 1: 
            try
            {
                midlet.screen.onKeyPressed(keyCode);
            }
            catch(RuntimeException e)
               {
               }
            return;
         }
      }

   /**
    * Maps soft key -7 to KEY_NUM6, -6 to KEY_NUM4 and key code 8 to KEY_NUM5; any other key yields
    * its MIDP game action.
    */
   public final int mapKeyCode(int keyCode)
      {
      switch(keyCode)
         {
         case -7: return 54;
         case -6: return 52;
         case 8: return 53;
         default: return getGameAction(keyCode);
         }
      }

   protected final void keyReleased(int keyCode)
      {
      if(state==1)
         {
         int mapped=keyCode;
         // Soft keys are passed through unchanged. Directional game actions are converted to
         // keypad digit codes so applyKeyEffect sees the same codes as digits.
         if(keyCode==-6||keyCode==-7)
            {
            mapped=keyCode;
            }

         else if(2==mapKeyCode(keyCode))
            {
            mapped=52;
            }

         else if(5==mapKeyCode(keyCode))
            mapped=54;

         else if(6==mapKeyCode(keyCode))
            mapped=56;
         else if(1==mapKeyCode(keyCode))
            mapped=50;
         else if(8==mapKeyCode(keyCode))
            mapped=53;

         // A key whose game action is not LEFT, RIGHT, DOWN, UP or FIRE keeps its raw code, as
         // does key code 8, since mapKeyCode returns 53 for it.
         midlet.screen.applyKeyEffect(mapped);
         }
      }
   /**
    * The selection reaches applyKeyPress only while the screen is in its state 6; otherwise it is
    * dropped.
    */
   private void sendSelection(int key)
   {
	   if(midlet.screen.state==6)
	   {
		   midlet.screen.applyKeyPress(key);
	   }
   
   }
   /**
    * Returns the decimal digits as glyph indices 0..9, left-padded with zeros to maxSize and
    * preceded by glyph 51 when negative. For example, formatNumber(-7, 3) takes "007" from the end
    * of "0000000007" and returns {51, 0, 0, 7}.
    */
   public static final byte[] formatNumber(int value, int maxSize)
      {
      int sign=0;
      int signCount=0;

      if(value<0)
         {
         value*=-1;
         sign=1;
         signCount=1;
         }

      String number=String.valueOf(value);
      // leadZeroes is zero when the number already has maxSize or more digits, so longer numbers
      // are not truncated.
      int leadZeroes=Math.max(number.length(), maxSize)-number.length();
      char[] string=new char[number.length()+leadZeroes];
      byte[] result=new byte[string.length+signCount];
      StringBuffer zeroes=new StringBuffer("000000000").append(number);
      zeroes.getChars(zeroes.length()-string.length, zeroes.length(), string, 0);

      if(sign!=0) result[0]=(byte)51;

      // For a negative value the digits are shifted one slot past the sign.
      for(int i=0; i<string.length; i++)
         {
         result[i+signCount]=(byte)Character.digit(string[i], 10);
         }

      return result;
      }

   // Pixel width of a glyph string; glyph 100 is a 4px space
   private static final int measureWidth(byte[] ascii, ClipAnimation font)
      {
      int glyph=0;
      int width=0;

      try
         {
         for(int i=0; i<ascii.length; i++)
            {
            glyph=ascii[i];
            if(glyph==100)
               {
               width+=4;
               }
            else
               {
               // Each glyph advances by its frame width minus one, the same rule drawText uses, so
               // the total matches the drawn width.
               width+=font.frameXs[glyph]-1;
               }
            }
         }
      catch(RuntimeException re)
         {
         // An out-of-range glyph stops the sum there and adds one space width instead of failing.
         width+=4;
         }

      return width;
      }

   public static final void drawText(Graphics g, final byte[] ascii, int dstX, int dstY, byte layout, ClipAnimation font)
      {

      if(animating&&toggleB)
         {
         // Starting from 0 with direction 1, the offset runs 1, 2, 1, 0, -1, -2, -1, 0 and so on;
         // it steps once per drawText call, so drawing several strings per frame speeds it up.
         if(Math.abs(wobble)>1)
            wobbleDir*=-1;

         wobble+=wobbleDir;
         }

      int i=0;
      int yOffset=0;
      int wobbleX=0;

      int glyphX=0;
      int count=0;
      int length=ascii.length;

      int total=measureWidth(ascii, font);
      // High nibble: justification (1 centered, 2 right); low nibble: anchor passed to the font
      byte justify=(byte)((layout>>4)&0xF);
      byte anchor=(byte)(layout&0xF);

      switch(justify)
         {
         case 1:
            // Centering starts half the measured width left of dstX, so a 30-pixel string at dstX
            // 64 starts at 49; right justification starts the full width left.
            i=-(total>>1);
            break;

         case 2:
            i=-total;
            break;
         }

      for(; count<length; count++)
         {
         byte raw=0;
         try
            {
            raw=ascii[count];
            }
         catch(RuntimeException re)
            {
            System.out.println("fallo pintando char "+count);
            }
         if(raw!=100)
            {
            //Perform vertical adjustment for '-'
            yOffset=0;
            if(raw==(byte)'-')
               {
               yOffset=3;
               }

            wobbleX=0;
            if(animating&&(raw==(byte)'*'||raw==(byte)'+'))
               {
               // Glyphs '*' and '+' are drawn with wobble
               wobbleX=(raw==(byte)'+')?-wobble:wobble;
               }

            // The wobble moves only where this glyph is drawn; the pen still advances by its
            // width, so later glyphs keep their places, and '+' shifts opposite to '*'.
            glyphX=dstX+i+wobbleX;
            font.drawAligned(g, raw, glyphX, dstY+yOffset, 0, anchor);
            i+=font.frameXs[raw]-1;
            }

         else
            {
            i+=4;
            }
         }
      }

   /**
    * Draws the rows of the page chosen by pageIndex, one pitch of leading plus frameHeight apart,
    * and returns true when that page holds the last line.
    */
   private static boolean drawPage(Graphics g, byte[] data, int lineX, int lineY, int lineWidth, int lineHeight, int leading, byte layout, ClipAnimation font, boolean showPageCount)
      {

      int len=leading+font.frameHeight;
      int totalRows=lineHeight/len;

      byte[][] lines=new byte[][]{{14, 27, 27, 24, 27}};
      try
         {
         // splitLines measures with mainFont whatever font is passed here; if it throws, the fixed
         // one-line fallback is drawn instead.
         lines=splitLines(data, lineWidth);
         }
      catch(RuntimeException re)
         {
         re.printStackTrace();
         }

      boolean complete=false;
      for(int row=0; row<totalRows; row++)
         {
         if(row+pageIndex*totalRows<lines.length)
            {
            try
               {
               drawText(g, lines[row+(pageIndex*totalRows)], lineX, lineY+(len*row), layout, font);
               }
            catch(RuntimeException re)
               {
               }
            }

         else
            {
            complete=true;
            }
         }

      if(showPageCount)
         {
         // The page count rounds up: 23 lines at 7 rows per page give 3 full pages plus 1, so 4.
         int pageCount=lines.length/totalRows;
         if(lines.length%totalRows!=0) pageCount++;

         byte[] pageText=formatNumber(pageIndex+1, 1);
         pageText=concat(pageText, new byte[]{(byte)':'}, false);
         pageText=concat(pageText, formatNumber(pageCount, 1), false);
         drawText(g, pageText, 64, 124, (byte)0x12, mainFont);
         }

      if((pageIndex+1)*totalRows>=lines.length)
         complete=true;

      return complete;
      }

   public static final boolean drawMessage(Graphics g, byte[] data)
      {
      boolean complete=false;
      // The message box is 118 wide and 86 tall, centered on x 64 from y 21, with 4 pixels of
      // leading and a page counter at the bottom.
      complete=drawPage(g, data, 64, 21, 118, 86, 4, (byte)0x11, mainFont, true);
      return complete;
      }

   public static final void drawColumns(Graphics g, byte[][] leftText, byte[][] rightText, int x, int y)
      {
      if(leftText!=null) drawLines(g, leftText, x, y, (byte)0);
      // Right text is right-justified at the mirrored position 128-x.
      if(rightText!=null) drawLines(g, rightText, 128-x, y, (byte)0x20);
      }

   public static final void drawLines(Graphics g, byte[][] text, int x, int top, byte layout)
      {
      ClipAnimation font=mainFont;
      
      int rows=text.length;
      // Rows split evenly the height between top and a bottom margin of one glyph height plus 8
      // pixels.
      int rowHeight=(128-(top+font.frameHeight+8))/rows;

      for(int i=0; i<rows; i++)
         {
         drawText(g, text[i], x, top+(rowHeight*i), layout, font);
         }
      }

   public static final void drawOptions(Graphics g, byte[] text, byte[] text2)
      {
      // When key marks are on, these pairs are added before the left option and after the right
      // one; 0x64 is the space glyph 100.
      byte[] formatA=new byte[]{(byte)'7', 0x64};
      byte[] formatB=new byte[]{0x64, (byte)'8'};
      ClipAnimation font=mainFont;

      if(text!=null)
         {
         if(showKeyMarks) text=concat(formatA, text, false);
         drawText(g, text, 4, 124, (byte)0x2, font);
         }
      if(text2!=null)
         {
         if(showKeyMarks) text2=concat(text2, formatB, false);
         drawText(g, text2, 124, 124, (byte)0x22, font);
         }
      }

   public static final void drawHelp(Graphics g)
      {
      // Help comes from page 43, with page 44 below it only when key marks are on.
      byte[] text=PMIDlet.texts.pages[56-13];
      ClipAnimation font=mainFont;

      drawText(g, text, 64, 85, (byte)0x12, font);
      if(showKeyMarks) drawText(g, PMIDlet.texts.pages[57-13], 64, 107, (byte)0x12, font);
      }

   /**
    * Each call advances frame and moves all 94 entries up 12 pixels; entry i shows page i with its
    * index one pitch below, two pitches after entry i-1, starting at y 128 minus 12 times frame.
    * On the first call entry 0 sits at 116 and is drawn. It returns true once no entry lies
    * strictly between y 0 and 128; frame is never reset here.
    */
   public static final boolean drawScroll(Graphics g)
      {
      int vertOffset=128;

      int steps=12;
      frame++;
      boolean finished=true;
      ClipAnimation font=mainFont;
      int leading=4;
      int gap=leading+font.frameHeight;
      int tgap=2*gap;

      for(int i=0; i<94; i++)
         {
         int yPos=(tgap*i)+vertOffset-(frame*steps);
         // Only the title line decides visibility, so its index line may fall past the bottom
         // edge.
         boolean draw=(yPos>0)&(yPos<128);

         if(draw)
            {
            drawText(g, PMIDlet.texts.pages[i], 64, yPos, (byte)0x11, mainFont);
            drawText(g, formatNumber(i, 1), 64, yPos+gap, (byte)0x11, mainFont);
            finished=false;
            }
         }

      return finished;
      }

   /**
    * Greedily wraps data to maxWidth using mainFont advances, breaking at the last space before
    * the overflow. For example, with A, B, space, C and D advancing 3, 3, 4, 3 and 3 and maxWidth
    * 12, C overflows at 13. Stepping back removes C and the space, so line one is A B and line two
    * starts with the space, at width 10.
    */
   private static final byte[][] splitLines(final byte[] data, int maxWidth)
      {
      ClipAnimation font=mainFont;
      int glyph=0;
      int line=0;
      int width=0;

      boolean spacePassed=false;
      // One entry past the last line holds data.length as that line's end.
      int[] lineStarts=new int[100];
      lineStarts[line]=0;

      int i;

      for(i=0; i<data.length; i++)
         {
         glyph=data[i];

         if(glyph!=100) //not space
            {
            width+=font.frameXs[glyph]-1;
            }

         else
            {
            width+=4;
            }

         if(width>maxWidth)
            {
            int end=i;
            // Step back until the line fits and a space has been passed, but not past the line's
            // first byte
            while((width>maxWidth||!spacePassed)&&i>lineStarts[line])
               {
               // The post-decrement leaves i one before the byte just removed.
               glyph=data[i--];
               // Resetting on each step makes the loop stop only right after removing a space once
               // the line fits.
               spacePassed=false;

               if(glyph!=100)
                  {
                  width-=font.frameXs[glyph]-1;
                  }

               else
                  {
                  spacePassed=true;
                  width-=4;
                  }
               }

            // A word wider than the line is broken where it overflows.
            if(!spacePassed) i=end-1;
            // The next line starts at the removed space. lineStarts holds line start offsets and
            // has room for 99 breaks.
            lineStarts[++line]=i+1;
            // The outer i++ then resumes at the new line's first byte, which is measured again
            // from width 0.
            width=0;
            }
         }

      lineStarts[line+1]=data.length;

      // Empty data yields a single empty line.
      byte[][] lines=new byte[line+1][];
      for(i=0; i<line; i++)
         {
         lines[i]=copyRange(data, lineStarts[i], lineStarts[i+1]);
         }

      lines[line]=copyRange(data, lineStarts[line], lineStarts[line+1]);

      return lines;
      }

   /**
    * Copies the half-open range from srcPos up to, not including, srcEnd into a new array.
    */
   private static final byte[] copyRange(final byte[] src, int srcPos, int srcEnd)
      {
      byte[] result=new byte[srcEnd-srcPos];
      System.arraycopy(src, srcPos, result, 0, result.length);
      return result;
      }

   public static final byte[] concat(byte[] text, byte[] text2, boolean wrap)
      {
      byte[] endMarkup=new byte[]{(byte)100, (byte)42};
      byte[] startMarkup=new byte[]{(byte)43, (byte)100};

      byte size1=(byte)text.length;
      byte size2=(byte)text2.length;
      byte[] result=new byte[size1+size2];

      System.arraycopy(text, 0, result, 0, size1);
      System.arraycopy(text2, 0, result, size1, size2);

      // When wrap is set, the result is wrapped as {43,100}+text+{100,42}, with byte 100 as a
      // space.
      if(wrap)
         {
         // These inner calls pass wrap false, so the markup is added only once.
         result=concat(startMarkup, result, false);
         result=concat(result, endMarkup, false);
         }

      return result;
      }
   }
