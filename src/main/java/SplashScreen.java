/*
 * Loads the logo and splash images once, then lets the canvas step a fade. advanceFade counts
 * fadeStep up to fadeDuration - 1 and grows two bar sizes, while drawFade paints a red screen, a
 * logo-sized box whose color steps through fadeColors, and then the logo.
 */
import javax.microedition.lcdui.Image;

public class SplashScreen
{

	private GameCanvas game;

	private Image logoImage;

	private Image splashImage;

	private byte fadeDuration;

	private byte fadeStep;

	int barWidth = 161;

	int barHeight = 171;

	// fade color sequence
	int[] fadeColors = { 0x000000, 0x000000, 0x000000, 0x000000, 0x222222, 0x444444,
	0x666666, 0x888888, 0xAAAAAA, 0xCCCCCC, 0xFFFFFF };

	byte colorIndex;

	public SplashScreen(final GameCanvas game)
	{
		this.game = game;
		fadeDuration = 20;
		colorIndex = 0;
		loadImages();

	}

	private void loadImages()
	{
		try
		{
			logoImage = Image.createImage("/BRT/l0.png");
			splashImage = Image.createImage("/BRT/sl.png");
		} catch (Exception e)
		{
			// On failure the images stay null.
			e.printStackTrace();
		}
	}

	/**
	 * draw fade screen.
	 */
	void drawFade()
	{
		// Draws only for steps 1 to 19; colorIndex advances once per drawn frame and stops at the
		// last color.
		if (fadeStep > 0 && fadeStep < 20)
		{
			// draw overlay
			game.graphics.setColor(0x9F1010);
			game.graphics.fillRect(0, 0, 240, 320);
			game.graphics.setColor(fadeColors[colorIndex]);
			game.graphics.fillRect((240 - logoImage.getWidth()) / 2,
			        (320 - logoImage.getHeight()) / 2,	logoImage.getWidth(),
			        logoImage.getHeight());
			colorIndex = ++colorIndex > fadeColors.length - 1 ? (byte) (fadeColors.length - 1)
			        : colorIndex;
			// draw main
			game.drawImage(logoImage, (240 - logoImage.getWidth()) / 2,
			         (320 - logoImage.getHeight()) / 2, 20, 0);
		}
	}

	/**
	 * return true if fade anim ended.
	 */
	boolean advanceFade()
	{
		barWidth = ++barWidth > 320 ? 320 : barWidth;
		barHeight = ++barHeight > 320 ? 320 : barHeight;
		fadeStep++;
		// With a duration of 20, the twentieth call and every later call return true, with
		// fadeStep kept at 19.
		if (fadeStep > fadeDuration - 1)
		{
			fadeStep = (byte) (fadeDuration - 1);
			return true;
		}
		return false;
	}
}
