/*
 * Creates the GameCanvas when the MIDlet is constructed and shows it on start; exit clears the
 * display and tells the platform the MIDlet is destroyed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Start 
    extends MIDlet {
    
    public Display display;
    public Canvas gameCanvas;
    
	public Start() {
        display = Display.getDisplay(this);
        gameCanvas = new GameCanvas(this, display);
	}
    
    public void startApp() {
        display.setCurrent(gameCanvas);
    }
        
    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
    }

    public void exit() {
        destroyApp(false);
        notifyDestroyed();
    }

}
