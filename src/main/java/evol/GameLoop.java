/*
 * Runs a thread, started by its own constructor, that requests a canvas repaint about every
 * frameDelay milliseconds and keeps a minutes:seconds clock. Setting running false ends the loop;
 * paused spins on yield until cleared.
 */
package evol;

import javax.microedition.lcdui.Canvas;

public final class GameLoop extends Thread  {

	private Canvas canvas;
	public volatile boolean running, paused;
	public int frameDelay, sleepTime;
	public boolean timingEnabled;
	public int minutes = 0, seconds = 0, totalSeconds = 0;
	public long millisAccumulator = 0;
	public long startTime = 0, lastTick = 0;


	public GameLoop(Canvas canvas, int framerate) {
		this.canvas = canvas;
		frameDelay = framerate;
		sleepTime = 0;
		timingEnabled = true;
		running = true;
		paused = false;
		start();
	}

	public final void resetTimer(int newMinutes, int newSeconds) {
		millisAccumulator = 0;
		seconds = newSeconds;
		minutes = newMinutes;
		totalSeconds = 0;
		startTime = System.currentTimeMillis();
		lastTick = System.currentTimeMillis();
	}

	public final void run() {
		while (running) {
			while (paused) Thread.yield();
			canvas.repaint();
			// After these subtractions startTime holds minus the time since the last sleep began
			// and lastTick minus the time since waking; e.g. a 40 ms sleep plus 5 ms of work gives
			// -45 and -5.
			startTime -= System.currentTimeMillis();
			lastTick -= System.currentTimeMillis();
			if (timingEnabled) {
				millisAccumulator -= startTime;
				// At most one second is counted per pass; any excess stays in the accumulator for
				// later passes.
				if (millisAccumulator > 999) {
					millisAccumulator -= 1000;
					seconds++;
					totalSeconds++;
					if (seconds > 59) {
						seconds -= 60;
						minutes++;
					}
				}
			}
			// sleep the rest of the frame delay
			sleepTime = (int) (frameDelay + lastTick);
			// E.g. frameDelay 50 with 5 ms of work sleeps 45 ms; 60 ms of work sleeps 1 ms.
			if (sleepTime < 0) sleepTime = 1;
			else if (sleepTime > frameDelay) sleepTime = frameDelay;
			startTime = System.currentTimeMillis();
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException ige) {
			}
			lastTick = System.currentTimeMillis();
		}
	}

}
