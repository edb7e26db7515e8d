/*
 * MIDlet entry point: each startApp call builds a new Loader and shows it on the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mpoint extends MIDlet{
	Display display;

	public Mpoint(){}
	
	public void destroyApp(boolean unconditional){
	}
	public void pauseApp(){
	}
	public void startApp(){
		Loader loader = new Loader(this);
		display = Display.getDisplay(this);
		display.setCurrent(loader);
	}
}
