/*
 * MIDlet entry point that sets up the game canvas once at construction, then shows it and starts
 * its thread whenever the platform starts the app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MrSuDoku extends MIDlet {
	SudokuCanvas canvas = new SudokuCanvas(this);
    Display display = Display.getDisplay(this);

	public MrSuDoku(){
		canvas.initGame();
	}
	
    public void startApp() {
        display.setCurrent(canvas);
		canvas.startThread();
    }

    public void pauseApp() {
    }

    /**
     * Detaches the canvas from the display and lets it run its hide handling before telling the
     * platform it is destroyed.
     */
    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
		canvas.onHide();
        notifyDestroyed();
    }
}
