/*
 * Starts a game board: when started, the MIDlet shows a new CumuloGrid built with 3 and with
 * itself, which starts a 3x3 puzzle; pausing and destroying do nothing here.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Cumulo extends MIDlet{

	//------------------------------------------------------------------------------
	// protected void startApp()
	//------------------------------------------------------------------------------
	protected void startApp(){
		// MIDP calls startApp again when the MIDlet resumes after a pause, so each resume shows a
		// new grid instead of the one shown before.
		Display.getDisplay(this).setCurrent(new CumuloGrid(3, this));
	}

	//------------------------------------------------------------------------------
	// protected void pauseApp()
	//------------------------------------------------------------------------------
	protected void pauseApp(){
	}

	//------------------------------------------------------------------------------
	// protected void destroyApp(boolean unconditional)
	//------------------------------------------------------------------------------
	protected void destroyApp(boolean unconditional){
	}
}
