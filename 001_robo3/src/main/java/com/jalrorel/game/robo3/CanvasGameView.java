package com.jalrorel.game.robo3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.view.SurfaceHolder;

/**
 * SurfaceView that renders a Screen on a Canvas: each drawGame call locks the surface, clips to
 * the view size, hands the canvas to a shared CanvasGraphics for the screen to paint into, and
 * then posts the frame.
 */
public final class CanvasGameView extends GameView
{

	public CanvasGameView(Context context)
	{
		super(context);
		holder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
		graphics = new CanvasGraphics();
	}

	public final void drawGame(Screen screen)
	{
		if(!running || screen == null)
			return;
		if(AppCtrl.paused)
			return;
		Canvas canvas = null;
		synchronized(holder) {	
				try {
					canvas = holder.lockCanvas();
					if (canvas != null) {
						canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
						canvas.clipRect(0, 0, viewWidth, viewHeight, Region.Op.REPLACE);
						graphics.canvas = canvas;
						screen.paint(graphics);
						canvas.restore();
					}
				}
				finally{
					// Posting in finally releases the locked canvas even if paint throws; a null
					// canvas was never locked, so there is nothing to post.
					if(canvas != null)
						holder.unlockCanvasAndPost(canvas);
				}
			}
		}

	private CanvasGraphics graphics;
}
