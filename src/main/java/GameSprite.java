/*
 * Cuts a numbered PNG resource into equal frames of a MIDP Sprite. The reference pixel is the
 * frame centre, so callers place frames by their middle. load reads the frame width and height
 * from spriteData, and paintFrame sets the frame, the position and a transform chosen by index
 * before painting.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameSprite
{
	public static byte[][] spriteData;

	public Sprite sprite; 
	public int width; 
	public int height; 
	public static int[] transforms = {0, 6, 3, 5, 2};
	
	
	public GameSprite(int number, int width_, int height_)
	{
		width = width_;
		height = height_;
		
		Image imageResource = null;
		
		try
		{
			imageResource = Image.createImage("/s" + number + ".png");
		}
		catch (Exception error) 
		{
		}
		
		if (height == -1)
				height = imageResource.getHeight(); 
		sprite = new Sprite(imageResource, width, height); 
		sprite.defineReferencePixel(width >> 1, height >> 1); 
	}

		
	public final void paintFrame(Graphics arg, int frameNumber, int x, int y, int transformNo)
	{
		sprite.setFrame(frameNumber); 
		sprite.setRefPixelPosition(x, y);
		sprite.setTransform(transforms[transformNo]); 
		sprite.paint(arg); 
	}
   
	public final void draw(Graphics arg, int frameNumber, int x, int y)
	{
		paintFrame(arg, frameNumber, x, y, 0); 
	}
	

	public static final GameSprite load(int resourceNo)
	{
		// Masking with 255 reads each stored byte as 0 to 255, so a stored -128 means 128 pixels.
		return new GameSprite(resourceNo, spriteData[resourceNo][0] & 255, spriteData[resourceNo][1] & 255);
	}
}
