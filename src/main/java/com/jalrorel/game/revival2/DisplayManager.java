/*
 * Swaps the displayed view: it hides the current canvas, stores the new displayable in AppCtrl,
 * then shows whatever canvas is current. getInstance creates one shared instance on first use.
 */
package com.jalrorel.game.revival2;

public final class DisplayManager
{
	private static DisplayManager instance;

	public static DisplayManager getInstance()
	{
		if (null == instance)
		{
			instance = new DisplayManager();
		}
		return instance;
	}

	public static void setDisplayable( ViewBase displayable )
	{
		GameCanvas currentCanvas = AppCtrl.getCurrentCanvas();
		if (null != currentCanvas)
		{
			currentCanvas.hide();
		}
		AppCtrl.currentDisplayable = displayable;
		// Only GameCanvas views replace the current canvas; any other view leaves it as it was.
		if (null != displayable && displayable instanceof GameCanvas)
			AppCtrl.currentCanvas = (GameCanvas)displayable;
		currentCanvas = AppCtrl.getCurrentCanvas();
		if (null != currentCanvas)
		{
			currentCanvas.show();
		}
	}
}
