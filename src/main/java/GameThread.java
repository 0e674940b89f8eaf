class GameThread extends Thread
{
	private final GameCanvas game;

	GameThread(final GameCanvas game)
	{
		this.game = game;
	}

	public void run()
	{
		while (game.running)
		{
			game.startTime = System.currentTimeMillis();
			try
			{
				// An exception in one frame is only printed, so the loop keeps running and still
				// repaints.
				game.updateLogic();
				game.handleTick();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			game.repaint();
			game.serviceRepaints();
			// Wraps the shared frame counter to 0 once it passes 10000, so it stays small and
			// never overflows.
			GameCanvas.frame = ++GameCanvas.frame > 10000 ? 0 : GameCanvas.frame;
			game.lastTime = System.currentTimeMillis() - game.startTime;
			// frameDelay is the target frame time in milliseconds: with 100 and a 30 ms
			// frame, the thread sleeps 70 ms. Frames that run longer get no sleep.
			if (game.lastTime < game.frameDelay)
			{
				try
				{
					Thread.sleep(game.frameDelay - game.lastTime);
				} catch (Exception exception)
				{
				}
			}
		}
	}
}
