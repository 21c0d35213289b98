/*
 * Holds one animation as arrays of frame images, optionally with horizontally mirrored copies, and
 * draws a chosen frame at an aligned point. One constructor cuts frames row by row from a sprite
 * sheet; the other scales a single image into frames from largest (index 0) to smallest,
 * optionally tinting them toward a color. Callers either pass a frame index to drawAligned or a
 * 0-128 size to drawAnimated, which maps the size to a frame or, with realtimeScale set, rescales
 * pixel data at draw time. Drawing may overwrite frameWidth and frameHeight with the size of the
 * frame just drawn.
 */
package evol;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ClipAnimation {

	/**
	 * When true, drawAnimated scales frameData (or scaledData for mirrored draws) on every call
	 * instead of choosing a prebuilt frame.
	 */
	public boolean realtimeScale = false;
	/**
	 * Read by drawRescaled as frameXs[0] by frameYs[0] pixel arrays; neither constructor fills
	 * them, so they must be set before realtimeScale is turned on.
	 */
	public int[] frameData = null, scaledData = null; // ARGB pixel values

	public int frameCount;

	public int frameWidth, frameHeight;
	public int[] frameXs, frameYs; // ancho y alto de cada fotograma
	public Image[] frameImages;
	public Image[] mirroredImages;

	public boolean hasMirror;
	public boolean showBackdrop = false;
	private String imageName;
	/**
	 * Per-frame backdrop color, filled only by the second constructor from each frame's top-left
	 * pixel and used when showBackdrop is set.
	 */
	public int[] backColors;
	public int offsetX = 0, offsetY = 0;

	//primer constructor (variante 1), recorta los fotogramas de una imagen
	public ClipAnimation(String filename, int fcount,int cols,  int fw, int fh,int[] Xframes,int[] Yframes, boolean mirrors) {

		System.gc();
		Runtime.getRuntime().freeMemory();

		imageName = filename;
		hasMirror = mirrors;
		frameWidth = fw;
		frameHeight = fh;
		this.frameXs = Xframes;
		this.frameYs = Yframes;
		frameCount = fcount;


		// fx, fy is the top-left of the next cell, and rowHeight tracks the tallest frame in the
		// current row so the next row starts below it; with cols 3 and 16x16 frames, frame 3
		// starts at (0, 16).
		int contadorColumnas=0, fx = 0, fy = 0, rowHeight = 0;
		Image im=null;

		try {
			im = Image.createImage("/evol/png/" + filename + ".png");
		} catch (Exception ex) {
		}

		// A per-frame size array overrides fcount with its length.
		if (this.frameXs!=null){
			frameCount = frameXs.length;
		} else if (this.frameYs!=null){
			frameCount = frameYs.length;
		}
		frameImages = new Image[frameCount];
		mirroredImages = mirrors ? new Image[frameCount] : null;
		for (int i = 0; i < frameCount; i++) {
			if (this.frameXs!=null){
				this.frameWidth = frameXs[i];
			}
			if (this.frameYs!=null){
				this.frameHeight = frameYs[i];
			}

			try {
				frameImages[i] = Image.createImage(im, fx, fy, frameWidth, frameHeight, 0);
			} catch (RuntimeException ex) {
				System.out.println("error mclip " + imageName + " en frame " + i );
			}
			if (hasMirror) mirroredImages[i] = Image.createImage(im, fx, fy, frameWidth, frameHeight, Sprite.TRANS_MIRROR);
			fx += frameWidth;
			rowHeight = Math.max(rowHeight, frameHeight);
			if (contadorColumnas<cols-1){//si no acaba la fila 
				contadorColumnas++;
			} else {//si ha acabado la fila
				fx = 0;
				fy += rowHeight;
				contadorColumnas=0;
				rowHeight=0;
			}
		}

		System.gc();
		Runtime.getRuntime().freeMemory();
	}


	/**
	 * Blends each fully opaque pixel toward color by blend percent, where blend = opacity +
	 * morfing*morfcount, and makes every other pixel fully transparent; the array is changed in
	 * place and returned. E.g. opacity 20, morfing 10, morfcount 3 gives 50, so a red channel of
	 * 200 blended toward a red of 0 becomes 100.
	 */
	private static int[] tintPixels(int opacity,int morfing, int morfcount, int color, int[] pixels) {
		int cr = (color & 0xff0000) >> 16, cg = (color & 0xff00) >> 8, cb = (color & 0xff) >> 0;
		for (int i = 0; i < pixels.length; i++) {
			int pixel = pixels[i];
			int a = pixel & 0xff000000,
					r = (pixel & 0xff0000) >> 16, g = (pixel & 0xff00) >> 8, b = (pixel & 0xff) >> 0;
			int rgb = 0;
			if (a == (255 << 24)) {
				int blend = opacity + morfing * morfcount;
				int red = (cr * blend) / 100 + (r * (100 - blend)) / 100;
				int green = (cg * blend) / 100 + (g * (100 - blend)) / 100;
				int blue = (cb *blend) / 100 + (b * (100 - blend)) / 100;

				// A blend outside 0..100 yields out-of-range channels, hence the clamp.
				if (red < 0) red = 0;
				else if (red > 255) red = 255;
				if (green < 0) green = 0;
				else if (green > 255) green = 255;
				if (blue < 0) blue = 0;
				else if (blue > 255) blue = 255;

				rgb = a | (red << 16) | (green << 8) | (blue << 0);
			}
			pixels[i] = rgb;
		}
		return pixels;
	}

	public final void drawAligned(Graphics g, int frame, int x, int y,  int transform , byte alignment) {

		drawClipped(g, frame, x, y, transform , alignment);
	}

	/**
	 * pTimeOptionalFrame0_128 is a size from 0 to 128, mapped to a frame by frameIndexFor or used
	 * as the height scale in drawRescaled.
	 */
	public final void drawAnimated(Graphics g, int pTimeOptionalFrame0_128, int x, int y,  int transform , int alignment) {
		if (!realtimeScale) {
			int f = this.frameIndexFor(pTimeOptionalFrame0_128);
			this.drawClipped( g, f, x, y,transform , alignment);
		} else {
			this.drawRescaled(g, alignment,transform ,pTimeOptionalFrame0_128, x, y);
		}
	}

	private final void drawClipped(Graphics g, int frame, int x, int y, int transform,int alignment) {


		if (frame < 0) frame = 0;
		else if (frame > frameCount - 1) frame = frameCount - 1;

		// High nibble picks horizontal alignment, low nibble vertical: 0 left/top, 1 center, 2
		// right/bottom; e.g. 0x21 is right-aligned and vertically centered.
		byte hori = (byte) ((alignment >> 4) & 0xf);
		byte vert = (byte) (alignment & 0xf);

		int hAlign=Graphics.LEFT;
		int vAlign=Graphics.TOP;

		// Leaves this frame's size in the shared frameWidth and frameHeight fields.
		if (frameXs!=null) frameWidth=frameXs[frame];
		if (frameYs!=null) frameHeight=frameYs[frame];

		if (hori == 1) { //por el centro
			hAlign = Graphics.HCENTER;
		} else if (hori == 2) {
			hAlign = Graphics.RIGHT;
		}


		if (vert == 1) {
			vAlign = Graphics.VCENTER;
		} else if (vert == 2) {
			vAlign = Graphics.BOTTOM;
		}

		// rellena con el color de fondo el espacio junto al fotograma
		if (showBackdrop){
			// Fills the band beside the frame with backColors[frame]: right-aligned frames get the
			// strip from x 0 to their left edge, others a 128-wide strip from their right edge,
			// with offsetX widening the gap and offsetY the height. Needs frameXs, frameYs and
			// backColors.
			if (hori != 1 && vert != 1){ //no se usa con alineacion centrada
				int px=x;
				g.setColor(backColors[frame]);
				if (hori == 2){
					int posrecorte=px-(frameXs[frame]+offsetX);
					g.fillRect(0, y-frameYs[frame], posrecorte,frameYs[frame]+offsetY);//recorta izquierda
				} else{
					int posrecorte=px+(frameXs[frame]-offsetX);
					g.fillRect(posrecorte, y-frameYs[frame], 128,frameYs[frame]+offsetY);
				}
			}
		}


		try {
			// Any nonzero transform selects the mirrored image, but only when mirrors were built.
			if (transform != 0	 && hasMirror) {
				g.drawImage(mirroredImages[frame], x, y, vAlign | hAlign);
			} else {
				g.drawImage(frameImages[frame], x, y, vAlign | hAlign);
			}
		} catch (Exception ex) {
			System.out.println("error pintando frame "+frame+" de mClip"+imageName);
		}
	}

	private final void drawRescaled(Graphics g, int pAlign, int pTransform, int pTimeOptionalFrame0_128, int x, int y) {
		try {
			int w0 = frameXs[0], h0 = frameYs[0];
			// Height scales frame 0 by size/128 using a shift; e.g. size 64 with a 40x30 first
			// frame gives h 15 and w 20.
			int h = (pTimeOptionalFrame0_128 * h0) >> 7;
			if (h < 0) h = 5;
			int w = w0 * h / h0;
			frameWidth = w;
			frameHeight = h;

			byte hori = (byte) ((pAlign >> 4) & 0xf);
			byte vert = (byte) (pAlign & 0xf);

			// drawRGB always places the top-left corner, so alignment is applied by moving x and
			// y.
			if (hori == 1) {
				x -= (frameWidth >> 1);
			} else if (hori == 2) {
				x -= frameWidth;
			}
			if (vert == 1) {
				y -= (frameHeight >> 1);
			} else if (vert == 2) {
				y -= frameHeight;
			}
			int transform = pTransform;//0: no transform, 1:mirror
			if (hasMirror && transform != 0) {
				g.drawRGB(ClipAnimation.scalePixels(scaledData, w0, h0, w, h), 0, w, x, y, w, h, true);
			} 
			else g.drawRGB(ClipAnimation.scalePixels(frameData, w0, h0, w, h), 0, w, x, y, w, h, true);



		} catch (Exception ex) {
			System.out.println("error reescalando en tiempo real mClip "+imageName);
		}


	}



	/**
	 * Maps a clamped 0..128 size to a frame so that larger sizes pick lower indices; with 11
	 * frames, 128 gives 0, 64 gives 5 and 0 gives 10. This matches the second constructor, which
	 * stores the largest frame at index 0.
	 */
	public final int frameIndexFor(int pSize0_128) {
		if (pSize0_128 > 128) pSize0_128 = 128;
		else if (pSize0_128 < 0) pSize0_128 = 0;

		int frameDelta = (pSize0_128 * (frameCount-1)) >> 7;
		int f = frameCount - 1 - frameDelta;
		return f;
	}



	//segundo constructor (variante 2), recibe 1 frame y genera una animacion usando la paleta
	public ClipAnimation(String Name, int Alto, int Ancho, int numfotogramas, boolean mirror,int[] morfing, int factorEscalado) {

		System.gc();
		Runtime.getRuntime().freeMemory();
		//si morfing es diferente de vacio, habra morfing, sino no
		frameCount = numfotogramas;
		// morfing holds start and end positions as percents of the animation, start and end blend
		// percents, and the tint color; positions become frame indices, e.g. 50 of 11 frames is 5.
		int ziniciomorfing=0, maxframemorfing=0, morfing0=0, morfing1=0, morfcolor=0;
		if (morfing!=null){
		   ziniciomorfing=morfing[0]*(frameCount-1)/100; //esta en 0-100, se reescala por fotogramas
           maxframemorfing=morfing[1]*(frameCount-1)/100; //esta en 0-100, se reescala por fotogramas
           morfing0=morfing[2];
           morfing1=morfing[3];
           morfcolor=morfing[4];
		}

		imageName = Name;
		hasMirror = mirror;

		frameXs = new int[frameCount];
		frameYs = new int[frameCount];

		frameImages = new Image[frameCount];
		backColors = new int[frameCount];

		if (hasMirror) mirroredImages = new Image[frameCount];


		Image im=null;
		try {
			im = Image.createImage("/evol/png/" + Name + ".png");
		} catch (Exception ex) {
		}

		// The image must have loaded here.
		int alto=im.getHeight();
		int ancho =im.getWidth();

		// factorEscalado enlarges the source by a percent, so 20 turns 50x50 into 60x60 as the
		// upper size bound.
		int traspasarAlto=alto*(100+factorEscalado)/100;
		int traspasarAncho=ancho*(100+factorEscalado)/100;

		int[] auxFrameData = new int[ancho * alto]; //ARGB pixel values
		im.getRGB(auxFrameData, 0, ancho, 0, 0, ancho, alto);

		int aniWidth=Ancho;
		// Ancho 0 derives the width from the enlarged image's aspect ratio at height Alto, at
		// least 1.
		if (Ancho==0){
			aniWidth=(int) (traspasarAncho*Alto/traspasarAlto);
			if (aniWidth<1) aniWidth=1;
		}

		// Per-frame size steps in 10-bit fixed point; e.g. a 40x40 source, factor 0, Alto 8, Ancho
		// 0 and 4 frames give width steps of 8 and frame sizes 32, 24, 16, 8.
		int wadd = ((traspasarAncho-aniWidth)<<10) / frameCount;
		int hadd = ((traspasarAlto-Alto)<<10) / frameCount;

		// scale from largest to smallest
		int frame = 0, morfStep = 0, xs=0, ys=0;
		// i counts down while frame counts up, so frame 0 gets the largest size.
		for (int i = frameCount-1; i >= 0; i--) {

			xs = ((aniWidth<<10) +  wadd * i)>>10;
			ys = ((Alto<<10) + hadd *i)>>10;
			int[] scaleds = ClipAnimation.scalePixels(auxFrameData, ancho, alto, xs, ys);

			backColors[frame] = scaleds[0];

			if (morfing!=null){
				if (maxframemorfing>frameCount-1) maxframemorfing=frameCount-1;
				if (ziniciomorfing<0) ziniciomorfing=0;

				// When the morph start and end frames are the same, the whole step is taken at once.
				int mfhelp=(morfing1-morfing0)/Math.max(1, (maxframemorfing)-ziniciomorfing);
				// Frames from the start index on are tinted at morfing0 + mfhelp*morfStep percent;
				// morfStep stops growing after the end frame, so later frames keep the last blend.
				// E.g. 11 frames with morfing {0, 100, 0, 50, c} tint frame k at 5k percent.
				if (frame>ziniciomorfing-1 && frame<frameCount){
					scaleds = ClipAnimation.tintPixels(morfing0,mfhelp, morfStep,morfcolor,scaleds);
					if (frame<maxframemorfing+1) morfStep++;
					// Keeps the backdrop color matched to the tinted frame.
					backColors[frame] = scaleds[0];
				}
			}

			frameImages[frame] = Image.createRGBImage(scaleds, xs, ys, true);

			frameXs[frame] = xs;
			frameYs[frame] = ys;

			if (hasMirror) {
				// Mirror rows come from the tinted pixels, so both images share the same colors.
				int[] mirrorData = ClipAnimation.mirrorRows(scaleds, xs);
				mirroredImages[frame] = Image.createRGBImage(mirrorData, xs, ys, true);
			}
			frame++;
		}

		System.gc();
		Runtime.getRuntime().freeMemory();
	}



	/**
	 * Reverses each row of a width-wide ARGB array into a new array; the length must be a multiple
	 * of width.
	 */
	private static int[] mirrorRows(int[] pixelData, int width) {
		int rows = pixelData.length / width;
		int[] out = new int[pixelData.length];
		int a = 0;
		for (int i = 0; i < rows; i++) {
			a = 0;
			for (int j = width - 1; j > -1; j--, a++)			
				out[i * width + a] = pixelData[i * width + j];
		}
		return out;
	}




	/**
	 * Nearest-neighbour resize using 8-bit fixed-point step ratios: each output pixel copies the
	 * source pixel at (i*wr>>8, j*hr>>8). E.g. 40 to 8 wide gives wr 1280, so output column 1
	 * reads source column 5.
	 */
	private static int[] scalePixels(int[] pixelData, int widthin, int heightin, int widthout, int heightout) {
		int[] data = new int[widthout * heightout];
		int wr = (widthin << 8) / widthout;
		int hr = (heightin << 8) / heightout;
		int offset = 0, pos = 0;
		for (int j = 0; j < heightout; j++) {
			for (int i = 0; i < widthout; i++) {
				offset = (wr * i) >> 8;
				pos = (hr * j) >> 8;
				data[j * widthout + i] = pixelData[pos * widthin + offset];
			}
		}
		return data;
	}
}
