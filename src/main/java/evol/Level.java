/*
 * Prepares and paints a level's scenery in steps: loadStep runs one stage per call, turning
 * per-level tables into colours and parameters, loading background images, object sprites and road
 * sprites, and finally building the scaled track tables curves, potholes and objects. Every table
 * is indexed by levelIndex, which each stage re-reads from GameScene.level. Stages depend on
 * earlier ones (segments need the images, sprites need curveValues and curveType), so they must
 * run in order until loadStep returns 8. Each frame, paintBackground draws sky, wrapping
 * background strip, ground and sun and records where the sun is; paintFlare reads that, so it must
 * be called afterwards.
 */
package evol;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level {
	/**
	 * Copied from levelSpeeds on each stage; normalizeSegments scales the cumulative segment
	 * lengths of curves, potholes and objects so their last entry equals this value.
	 */
	public static int scrollSpeed = 0;
	public static int scrollPhase = 0;
	public static final byte [] tileOrder = {8,2,1,7,3,5,0,4,6};
	/**
	 * Per-level digit placed in image paths: level 0 gives "/evol/png/f8" plus the image index
	 * plus ".png", and "/evol/png/l8.png" for the sun image.
	 */
	private final byte [] pngVariants = {8,3,2,0,4,5,9,7,1};
	public static final int [] levelSpeeds = {246,220,175,235,190,175,200,177,170};
	public static final int [] layerSpeeds = {5,6,7,5,6,8,8,6,6};
	/**
	 * Each row is {sky, ground, fog} colour, assigned in that order by buildGradient.
	 */
	private final int [][] palettes = 
	{
		{0xd0eefa, 0x91a269, 0xffffff},
		{0x59d9ff, 0x9cba82, 0xf6ffee},
		{0xdde8eb, 0xffffff, 0xffffff},
		{0xa2e9ff, 0xffda80, 0xffda80},
		{0xf3faf9, 0xfea05c, 0xfea05c},
		{0xd7d9dc, 0xb6b9b0, 0xf2f2f2},
		{0x1071d4, 0xf4c285, 0xffffff},
		{0x001a4a, 0x000000, 0x000000},
		{0x95e5ff, 0xa70c00, 0x250300}
	};
	/**
	 * generatePotholes makes 20 + density entries, each flat with probability (80 - 2*density)
	 * percent; density 5 gives 25 entries, about 70% of them flat.
	 */
	private final int [] densities = {5,10,15,5,10,15,4,5,10};
	/**
	 * Columns 0 to 3 feed curveValues (in the order 2, 3, 0, 1), 4 and 5 are the sun offsets with
	 * -1 in column 4 meaning no sun, 6 is the road sprite type, 8 the starting posX and 9 the
	 * horizon offset.
	 */
	private final int [][] levelParams = 
	{
		{0,40,80,100, 109,33,2,0,0,0},
		{0,50,40,100, 90,16,0,0,0,0},
		{0,80,25,100, -1,-1,4,0,0,0},
		{0,95,70,100, 21,31,0,0,-20,0},
		{0,70,55,100, 1,-3,1,0,0,0},
		{0,70,35,100, -1,-1,6,0,0,0},
		{0,30,0,100, 22,20,3,0,40,50},
		{0,80,60,80, -1,-1,5,0,0,0},
		{0,90,70,100, 32,32,7,0,0,0},
	};
	/**
	 * Per level, the objectDefs rows whose sprites fill midlet.game.sprites in this order; the row
	 * length sets objectCount, and an id of -1 leaves that slot null.
	 */
	public static final byte [][] objectIds = {{3,22, 4},{5,6,12},{3,10,11},{3,0,9},{15,16,7},{19,17,8},{14,18,14},{3,21,20},{3,0,7}};
	/**
	 * Entry 0 is how many background images to load; the remaining entries list, left to right,
	 * which loaded image each layer shows. Level 1 loads 3 images and lays out 0,1,2,1,2,1.
	 */
	private final byte [][] layerLayout = 
	{
		{1,0,  0, 0,0,0,0,0,0},
		{3,0,  1,2,1,2,1},
		{1,0,  0,0,0,0,0},
		{2,1,0,  0, 0,1,1, 0,0},
		{1,0,  0,0,0,0,0,0},
		{2,0,  1,1,1,1,1, 1,1},
		{2,0,  1,1,1,1,1, 1,1},
		{2,0,  1,1,1,1,1, 1,1},
		{2,0,  1,1,1,1,1, 1,1}
	};
	private final String[] files = {"palmera", "luz1", "luz2", "cartel", "flores",
	                                "linterna", "almendro", "heno", "prado","ola",
	                                "abeto", "bloque", "valla", "vallab",
	                                "vallar", "cactus", "roca_salt", "roble", "roca_nz", "piedra",
	                                "obras", "farola", "farola2"
	};
	/**
	 * loadObject reads columns 0 (obstacle), 1 (backdrop flag), 2 (frame count), 3 (frame time), 4
	 * (side), 5 (distance) and 6 (nonzero means no curveValues); sprite resources are named "o"
	 * plus the row index.
	 */
	public static final int[][] objectDefs = 
	{
		{0,0,7,0,20,30,0,1,3,1,25,0},//palmera
		{1,0,6,0,10,10,0,-1,0,-1,0,0},//luz1
		{0,0,0,5,10, 20, 0,-1, 0,-1, 0, 0},//luz2
		{1,0,2,0,15,80,0,0,2,1,0,0},//cartel
		{0,0,2,180,14,0,0,2,0,0,0,1},//flores
		{0,0,4,1,16,20,0,1,2,1,0,0},//linterna
		{0,0,4,9,20,50,0,1,3,1,35,0},//almendro
		{0,0,2,180,14,0,0,2,0,0,0,1},//heno
		{0,0,2,180,8,0,0,2,0,0,0,1},//prado
		{0,0,1,180,12,0,0,2,0,0,0,1},//ola
		{0,0,5,3,20,50,0,1,2,1,5,0},//abeto
		{1,0,1,3,20,40,0,2,1,0,5,0},//bloque
		{1,0,2,0,20,20,0,0,1,1,0,0},//valla
		{1,0,2,0,20,80,0,0,2,1,0,0},//vallab
		{1,0,3,0,20,40,0,2,0,1,0,0},//vallar
		{0,0,3,0,20,20,0,0,2,1,4,0},//cactus
		{1,1,6,0,20,40,0,1,1,1,0,0},//roca_salt
		{0,0,6,10,18,90,0,1,3,1,38,0},//roble
		{0,1,6,0,20,40,0,1,0,1,0,0},//roca_nz
		{0,0,2,2,14,50,0,0,2,1,0,0},//piedra
		{0,0,2,2,15,40,0,0,3,1,0,0},//obras
		{1,0,13,4,20, 40, 1, 1, 3, 1, 30, 0},//farola
		{1,0,13,4,18, 40, 1, 1, 3, 1,30, 0},//farola2
	};
	/**
	 * Each row is {cumulative scaled position, turn value}; objects uses the same layout, and
	 * potholes holds {position, vertical offset of 0 or plus or minus 12}.
	 */
	public int[][] curves;
	public int [][] potholes;
	public int [][] objects;
	public int gradientSize = 20;
	public int[] gradientColors = new int[gradientSize];
	public static int stage = 0;
	public static boolean loaded = false;
	/**
	 * absX is supplied from outside; paintBackground moves posX by a third of its change since
	 * prevAbsX. posY shifts the horizon vertically.
	 */
	public int posX, posY, absX, prevAbsX;
	public int startX;
	public int horizonOffset;
	/**
	 * Width of one copy of the layer sequence; the strip holds two copies, so posX wraps by this
	 * amount.
	 */
	public int totalWidth;
	public static int skyColor 	= 0x9be6ff;
	public static int groundColor = 0x74000c;
	/**
	 * Starts as skyColor's initial value; buildGradient later sets it from the palette.
	 */
	public static int fogColor 	= skyColor;
	private int imageCount;
	private int segmentCount, layerCount;
	public boolean hasFlare, flareVisible;
	public int flareX, flareY, flareOffsetX, flareOffsetY;
	/**
	 * Twice layerCount long: the layer sequence followed by an identical copy, so drawing can
	 * cross the end of the first copy without a gap.
	 */
	private int [] segmentImages, segmentWidths;
	/**
	 * Five values handed to each ClipAnimation that receives them: levelParams columns 2, 3, 0, 1
	 * and then the fog colour.
	 */
	public int [] curveValues = new int[5];
	byte objectCount, curveType;
	public Image [] backgrounds = null;
	private ClipAnimation flareSprite = null;
	private Image flareImage = null;
	private PMIDlet midlet;
	public static int levelIndex = 0;
	
	/**
	 * Setting stage to 0 makes the next loadStep start the loading sequence from the first stage.
	 */
	public Level(PMIDlet mid){
		try{
			midlet = mid;
			stage = 0;
			loaded = true;
		} catch (RuntimeException e){
			System.out.println("error creando nivel");
		}
	}

	/**
	 * Each load has its own try, so a failure leaves only that field unassigned (null on a first
	 * load) while the other two still load.
	 */
	private final void loadLevelData(){
		try{
			curves = loadCurves(GameScene.chosenPostcard, 0);
		} catch (RuntimeException e){
			System.out.println("falla carga curvas");
			e.printStackTrace();
		}
		try{
			potholes = generatePotholes();
		} catch (RuntimeException e){
			System.out.println("falla carga baches");
			e.printStackTrace();
		}
		try{
			objects = loadCurves(GameScene.chosenPostcard, 2);
		} catch (RuntimeException e){
			System.out.println("falla carga objetos");
			e.printStackTrace();
		}
	}
	
	private final int [][] generatePotholes(){
		final int totalPotholes = 20 + densities[levelIndex];
		int mount = 1;
		int sign = 1;
		final int[][] pack = new int[2][totalPotholes];
		for (int i = 0; i < totalPotholes; i++){
			// The unsigned shift keeps the random value non-negative, giving 0..99 after the
			// modulus.
			if (((PMIDlet.random.nextInt() >>> 1) % 100) < (80 - (densities[levelIndex] << 1))) mount = 0;
			else mount = sign * 12; 
			// The sign flips only after a bump, so successive bumps alternate between +12 and -12
			// even with flat entries between them.
			if (mount != 0) sign = -sign;
			pack[0][i] = 5;
			pack[1][i] = mount;
		}
		// All lengths are 5, so the running totals are 5, 10, ... 125 for 25 entries; scaled to
		// 246 the first becomes 246*5/125 = 9 and the last 246.
		pack[0] = normalizeSegments(pack[0], scrollSpeed, 0);//normalización profundidad
		final int[][] result = new int[totalPotholes][2];
		for (int i = 0 ; i < totalPotholes ; i++){
			result[i][0] = pack[0][i];
			result[i][1] = pack[1][i];		}
		return result;
	}

	/**
	 * Reads resource "n" + chapter + part (chapter 3, part 0 gives "n30"); each entry packs a
	 * length in its high nibble and a turn code in its low nibble.
	 */
	private int[][] loadCurves(int chapter, int part){		
		PageLoader tb;
		tb = new PageLoader("n"+ chapter + part, true);
		final int segments = tb.pages[0].length;
		// Part 2 gets two fixed leading entries, whose lengths normalizeSegments replaces with 3
		// and 4.
		final int offset = (part == 2) ? 2 : 0;
		final int[][] curves = new int[2][segments + offset];
		if (part == 2){
			curves[0][0] = 6;
			curves[1][0] = 10;
			curves[0][1] = 7;
			curves[1][1] = 0;
		}
		for(int i = 0; i < segments; i++){
			int value;
			value = tb.pages[0][i];
			// Turns a negative signed byte into its 0..255 value.
			if (value < 0) value = value + 256;
			final int segLength;
			int turnAngle;
			segLength = (value & 0xF0) >> 4;
			turnAngle = (value & 0x0F);
			// For part 0 the code is centred on 8 and scaled by 2.5, then clamped to plus or minus
			// 8: 0x3C gives length 3 and (12-8)*50/20 = 10, clamped to 8. Part 1 maps code 10 to
			// -4; part 2 keeps the raw code.
			if (part == 0){
				turnAngle = turnAngle - 8;
				turnAngle = ((turnAngle * 50) / 20);
			} else if (part == 1){
				turnAngle = (turnAngle - 8) << 1;
				turnAngle = -turnAngle;
			}
			if (part == 0){
				if (turnAngle < -8)
					turnAngle = -8;
				if (turnAngle > 8)
					turnAngle = 8;
			}		
			curves[0][i + offset] = segLength;
			curves[1][i + offset] = turnAngle;
		}
		curves[0] = normalizeSegments(curves[0], scrollSpeed, part);//normalizamos el trazado
		final int[][] result = new int[segments + offset][2];
		for (int i = 0 ; i < (segments + offset) ; i++){
			result[i][0] = curves[0][i];
			result[i][1] = curves[1][i];
		}
		return result;
	}
	
	/**
	 * Works in place: values becomes running totals, then each is scaled to
	 * totalLength*total_i/total, at least 1 and at least one more than the previous entry. Lengths
	 * {2,3,5} with totalLength 246 give 49, 123, 246. If every length is zero, the division throws
	 * ArithmeticException, which loadLevelData catches.
	 */
	private static int[] normalizeSegments(int[] values, final int totalLength, int part){
		final int[] result = values;
		int total;
		total = 0;
		for (int i = 0; i < values.length; i++){
			// For part 2 the first two entries stay out of the total, so running totals start at
			// index 2.
			if ( (part == 2) && (i < 2) ){
				total = 0;
			} else {
				total = total + values[i];
			}
			result[i] = total;
		}
		int start = 0;
		if (part == 2){
			start = 2;
			values[0] = 3;
			values[1] = 4;
		}
		for (int i = start; i < result.length; i++){
			int distance;
			distance = totalLength * result[i] / total;
			if (distance == 0){
				distance = 1;
			}		
			values[i] = distance;// normalizar al total overwrited !!
			// Compares with the already scaled previous entry, keeping positions strictly
			// increasing even when rounding would make them equal.
			if (i > 0){
				if (values[i] < values[i - 1] + 1){
					values[i] = values[i - 1] + 1;
				}
			} else if (i > 1){
				if (values[i] == 3){ 
					values[i] = 4; 
				}
			}
		}
		return values;
	}
	
	/**
	 * If a stage throws, stage is not advanced, so the next call retries that stage; once stage
	 * reaches 8 it stays there and each call returns 8.
	 */
	public final  int loadStep(){
		try{
			stage = runStage();
		} catch (RuntimeException e) {
			System.out.println("falla carga escenario en " + stage);
			e.printStackTrace();
		}
		return stage;
	}

	private final int runStage(){
		boolean unfinished = false;
		// These values are reset before every stage, so a change to GameScene.level partway
		// through loading affects the remaining stages.
		levelIndex = GameScene.level;
		scrollPhase = 0;
		scrollSpeed = levelSpeeds[levelIndex];
		// Rival spawn delay bounds shrink as GameScene.chosenPostcard grows, by 2 and 8 frames per step.
		RoadScene.minSpawnDelay = 50 - (GameScene.chosenPostcard << 1);
		RoadScene.maxSpawnDelay = 150 - (GameScene.chosenPostcard << 3);
		objectCount = (byte) objectIds[levelIndex].length;
		switch(stage){
			case 0: 
				unfinished = true;
				loaded = unfinished;
				break;
			case 1: buildGradient(); break;
			case 2: initCurveValues(); break;
			case 3: setupFlare(); break;
			case 4: loadImages(); break;
			case 5: initSegments(); break;
			case 6:
				for (int o = 0; o < objectCount; o++){
					loadObject(o);
				}
				break;
			case 7: 
				loadCurveSprites();
				loadLevelData();
				unfinished = false;
				loaded = unfinished;
				break;
			default: break;
		}
		// Advances only after the stage completed; stages 1 to 7 each rely on the state set by
		// earlier ones.
		if (stage < 8) stage++;
		return stage;
	}
	
	/**
	 * curveType comes from stage 3, so type 2 loads "c2a" and "c2b".
	 */
	private final void loadCurveSprites(){
		midlet.game.roadSpriteA = new ClipAnimation("c" + curveType + "a", 2, 1, 48, false, curveValues, 0);
		midlet.game.roadSpriteB = new ClipAnimation("c" + curveType + "b", 2, 1, 48, false, curveValues, 0);
	}

	private final void loadObject(int objNumber){
		byte id;
		id = objectIds[levelIndex][objNumber];
		if (id != -1){
			final boolean obstacle 	= objectDefs[id][0] != 0;
			final boolean mirrored 	= objectDefs[id][1] != 0;
			final int ftime 		= objectDefs[id][3];
			final int frames 		= objectDefs[id][2];
			final int side 			= objectDefs[id][4];
			final int distance		= objectDefs[id][5];
			final int treeSide		= objectDefs[id][6];
			final String imageName 	= "o" + id;
			final int[] values;
			// Level 0, slot 1 is id 22: frames 13, frame time 4, side 20, distance 40; column 6 is
			// 1, so the sprite gets null instead of curveValues.
			if (treeSide != 0) values = null; else values = curveValues;
			midlet.game.sprites[objNumber] = new ClipAnimation(imageName, frames, ftime, side, obstacle, values, distance);
			midlet.game.sprites[objNumber].showBackdrop = mirrored;
		} else {
			midlet.game.sprites[objNumber] = null;
		}
	}
	
	private final void initSegments(){
		// layerCount comes from loadImages, which must run first; a null image there makes
		// getWidth throw here, and loadStep then retries this stage.
		segmentCount = layerCount << 1;
		segmentWidths = new int[segmentCount];
		segmentImages = new int[segmentCount];
		for (int i = 0; i < layerCount; i++){
			final int num;
			num = layerLayout[levelIndex][i + 1];
			segmentImages[i] = num;
			segmentImages[i + layerCount] = segmentImages[i];
		}
		totalWidth = 0;
		for (int i = 0; i < segmentCount; i++){
			final int width = backgrounds[segmentImages[i]].getWidth();
			totalWidth = totalWidth + width;
			segmentWidths[i] = width;
		}
		// Halved to one copy's width: for level 0, 8 layers of one image of width W give 16
		// segments and totalWidth 8W.
		totalWidth = totalWidth >> 1;
		startX = levelParams[levelIndex][8];
		posX = startX;
		posY = 0;
		horizonOffset = levelParams[levelIndex][9];
	}
	
	private final void loadImages(){
		imageCount = layerLayout[levelIndex][0];
		// Counts every entry after the first, so level 0 has 8 layers.
		layerCount = layerLayout[levelIndex].length - 1;
		backgrounds = new Image[imageCount];
		String path; int f = 0;
		byte myFile = 0;
		for (f = 0; f < imageCount; f++){
			try{
				myFile = pngVariants[levelIndex];
				path = "/evol/png/f" + myFile + f + ".png";
				backgrounds[f] = Image.createImage(path);
			} catch (IOException e){
				System.out.println("error cargando fondo " + myFile + f);
			}
		}
	}
	
	/**
	 * loadFlares sets imageCount to 1 when a sun exists, and loadImages, the next stage,
	 * overwrites it again.
	 */
	private final void setupFlare(){
		loadFlares();
		curveType = (byte) levelParams[levelIndex][6];
	}
	
	private final void initCurveValues(){
		curveValues[0] = levelParams[levelIndex][2];
		curveValues[1] = levelParams[levelIndex][3];
		curveValues[2] = levelParams[levelIndex][0];
		curveValues[3] = levelParams[levelIndex][1];
		curveValues[4] = Level.fogColor;
	}
	
	/**
	 * Blends the ground colour toward white in gradientSize steps; step is 7680/20 = 384, so
	 * c*384>>8 is a percentage rising from 0 to 28.
	 */
	private final void buildGradient(){
		skyColor = palettes[levelIndex][0];
		groundColor = palettes[levelIndex][1];
		fogColor = palettes[levelIndex][2];
		final int degrees = 30 * 256;
		final int step = degrees / gradientSize;
		int r = (groundColor & 0xff0000) >> 16;
		int g = (groundColor & 0xff00) >> 8;
		int b = (groundColor & 0xff) >> 0;
		if (r < 0) r = 256 + r;
		if (g < 0) g = 256 + g;
		if (b < 0) b = 256 + b;
		gradientColors = new int[gradientSize];
		for (int c = 0; c < gradientSize; c++){
			final int cos = (c * step) >> 8;
			// For ground red 145 at c = 19: 255*28/100 = 71 plus 145*72/100 = 104 gives 175.
			final int rr = ((255 * cos) / 100) + (r * (100 - cos)) / 100;
			final int gg = ((255 * cos) / 100) + (g * (100 - cos)) / 100;
			final int bb = ((255 * cos) / 100) + (b * (100 - cos)) / 100;
			gradientColors[c] = 0xff000000 | (rr << 16) | (gg << 8) | bb;
		}
	}

	/**
	 * Column 4 of -1 means no sun. The sprite and sun image load only while flareSprite is still
	 * null; any later call returns early and keeps what was loaded.
	 */
	private final void loadFlares(){
		if (levelParams[levelIndex][4] != -1){
			hasFlare = true;
			flareOffsetX = levelParams[levelIndex][4];
			flareOffsetY = levelParams[levelIndex][5];
		} else {
			hasFlare = false;
			return;
		}
		imageCount = 1;
		final int[] sizes = {24, 16, 12, 8, 4};
		try{
			if (flareSprite != null) return;
			flareSprite = new ClipAnimation("flares", 5, 5, 10, 10, sizes, sizes, false);
			String path;
			try{
				path = "/evol/png/l" + pngVariants[levelIndex] + ".png";
				flareImage = Image.createImage(path);
			} catch (IOException e){
				System.out.println("error cargando sobreFlare l" + pngVariants[levelIndex]);
				flareImage = null;
			}
		} catch (RuntimeException e){
			System.out.println("error cargando pngs flares");
			e.printStackTrace();
		}
	}

	/**
	 * Drawing is done in screen coordinates on a 128x128 area; the translation is removed here and
	 * restored at the end.
	 */
	public final void paintBackground(final Graphics g){
		try{
			final int baseY = 77 + horizonOffset;
			final int translateX = g.getTranslateX();
			final int translateY = g.getTranslateY();
			g.translate(-translateX, -translateY);
			final int speed = 3;
			// Integer division drops moves under 3: a change of 7 moves posX by 2, and a change of
			// 2 moves it by 0, and since prevAbsX is updated either way, those small moves never
			// add up.
			final int deltaX = (absX - prevAbsX) / speed;
			posX = posX + deltaX;
			prevAbsX = absX;
			// Keeps posX between 0 and 2*totalWidth - 128, so the visible window always falls
			// inside the two copies.
			if (posX < 0){
				posX = posX + totalWidth;
			}
			if (posX + 128 > (totalWidth << 1)){
				posX = posX - totalWidth;
			}
			// Segments are drawn only when they overlap the screen widened by 10 pixels on each
			// side.
			final int leftCut = posX - 10;
			final int rightCut = posX + 128 + 10;
			// Level 6 keeps its horizon at y 107 or lower and the top of image 0 at y 64 or
			// higher, and it gets no ground fill below.
			if (levelIndex == 6){
				if (posY + baseY < 107){
					posY = 107 - baseY;
				} else {
					if ((posY + baseY - backgrounds[0].getHeight()) > 64){
						posY = -baseY + backgrounds[0].getHeight() + 64;
					}
				}
			}
			int absLeft = 0;
			boolean drawFlare = false;
			flareVisible = false;
			g.setColor(skyColor);
			g.fillRect(0, 0, 128, 128);
			for (int s = 0; s < segmentCount; s++){
				final int actualWidth = segmentWidths[s];
				if ((absLeft < rightCut) && (absLeft + actualWidth > leftCut)){
					final int completeOffset = posX - absLeft;
					final int actualImage = segmentImages[s];
					// Segment 0 and the first segment of the second copy show the same image, so
					// the sun follows whichever of them is drawn; a later one overwrites the
					// earlier.
					if (hasFlare && ( (s == 0) || (s == segmentCount >> 1) )){
						drawFlare = true;
						flareX = -completeOffset;
						flareY = posY - backgrounds[actualImage].getHeight() + baseY;
					}
					// Images hang upward from the horizon line at posY + baseY.
					g.drawImage(backgrounds[actualImage], -completeOffset, posY + baseY, Graphics.BOTTOM | Graphics.LEFT);
				}
				absLeft = absLeft + actualWidth;
			}
			if (levelIndex != 6){
				// suelo
				g.setColor(groundColor);
				g.fillRect(0, posY + baseY, 128, 80);
			}
			if (drawFlare){
				final int posSol_X = flareX + flareOffsetX;
				final int posSol_Y = flareY + flareOffsetY;
				// The sun is drawn only when its centre falls on the 128x128 screen, and flareVisible
				// lets paintFlare skip when it does not.
				if ( (posSol_X > -1)&&(posSol_X < 128)&&(posSol_Y > -1)&&(posSol_Y < 128)){
					//sol
					flareVisible = true;
					g.drawImage(flareImage, posSol_X, posSol_Y, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			g.translate(translateX, translateY);
		} catch (Exception e) {
			System.out.println("error al pintar superfondo");
			e.printStackTrace();
			System.out.println("posX = " + posX);
			System.out.println("abspX = " + absX);
			System.out.println("puntoY = " + posY);
		}
	}
	
	/**
	 * Uses the sun position recorded by the last paintBackground. The glow step is about 0.31
	 * times the vector from sun to screen centre: a sun at (16,20) gives steps (15,13), frame 3 at
	 * (-14,-6), frame 4 at (106,98), and a trail of frames 3 to 0 at (31,33), (46,46), (61,59) and
	 * (76,72).
	 */
	public final void paintFlare(final Graphics g){
		if (flareVisible){
			int fX, fY, flareX_2, flareY_2, glowX, glowY, ax, ay;
			final int hWidth = 128>>1;
			final int hHeight = 128>>1;
			fX = flareX + flareOffsetX;
			fY = flareY + flareOffsetY;
			// trazado del reflejo
			glowX = (((hWidth-fX) + ((hWidth-fX)>>2))<<8)>>2;
			glowY = (((hHeight-fY) + ((hHeight-fY)>>2))<<8)>>2;
			ax = (fX - ((glowX>>8) << 1));
			ay = (fY - ((glowY>>8) << 1));
			flareSprite.drawAligned(g, 3, ax, ay, 0, (byte) 17);
			flareSprite.drawAligned(g, 4, ax + ((glowX>>8) << 3), ay + ((glowY>>8) << 3), 0, (byte) 17);
			flareX_2 = flareX + flareOffsetX;
			flareY_2 = flareY + flareOffsetY;
			// trazado de la estela
			for (byte reflejo = 0; reflejo < 4; reflejo++){
				flareX_2 = flareX_2 + (glowX>>8);
				flareY_2 = flareY_2 + (glowY>>8);
				flareSprite.drawAligned(g, 3 - reflejo, flareX_2, flareY_2, 0, (byte) 17);
			}
		}
	}
	
	
	
	
}
