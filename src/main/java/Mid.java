/*
 * Serves as the MIDlet entry point: it shows a GameCanvas and routes the lifecycle callbacks into
 * two synchronized methods that share the static paused flag. Because of that flag, repeated
 * startApp/showNotify or pauseApp/hideNotify calls act only once per transition. Pausing closes an
 * active Session and stops sound, and in state 50 it switches to state 10 and sets the resume
 * fields.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mid extends MIDlet {
	/**
	 * paused starts true so the first startApp runs the resume logic.
	 */
	public static boolean paused = true, ready = false;

	public Mid() {
		Display.getDisplay(this).setCurrent(new GameCanvas(this));
	}

	public synchronized void prepareToResume() {
		if (paused) {
			paused = false;
			if (GameUi.state == 50)
				Session.resumeFlag = 0;
			// Looping track 4 restarts only when option 1 is on, the layout is not compact,
			// logoScreen is 0 and the state is neither 10 nor 12.
			if (GameUi.optionToggles[1] && !GameUi.compactLayout && GameUi.state != 12 && GameCanvas.logoScreen == 0
					&& GameUi.state != 10)
				SoundPlayer.play(4, true);
		}
	}

	public void startApp() {
		prepareToResume();
	}

	public void showNotify() {
		prepareToResume();
	}

	public boolean getPauseState() {
		return paused;
	}

	public synchronized void prepareToPause() {
		if (!paused) {
			paused = true;
			if (Session.active)
				Session.close();
			SoundPlayer.stop();
			if (GameUi.state == 50) {
				GameUi.setState(10);
				Session.bubbleShown = false;
				Session.resumeTalkStep = 1;
				// resumeFlag becomes 1 only if the intro was already shown; otherwise the intro is
				// marked shown and the flag stays 0.
				if (GameCanvas.introShown)
					Session.resumeFlag = 1;
				else {
					GameCanvas.introShown = true;
					Session.resumeFlag = 0;
				}
				GameUi.selectedIndex = 1;
			}
		}
	}

	public void pauseApp() {
		prepareToPause();
	}

	public void hideNotify() {
		prepareToPause();
	}

	public void destroyApp(boolean unconditional) {
	}
}
