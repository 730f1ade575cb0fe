/*
 * Hosts the game as a MIDlet: the constructor builds the MainGame and its GameCanvas, then starts
 * a thread that runs the frame loop in run, while the platform calls startApp, pauseApp and
 * destroyApp. The static running and paused flags are the state both sides share: pauseGame and
 * resumeGame flip paused, the loop idles while it is set, and clearing running ends the loop,
 * which then calls destroyApp. Static helpers open resource streams, request URLs and vibrate
 * through the single instance.
 */
package phone;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.KeyState;
import unnamed.MainGame;
import unnamed.Resources;
import unnamed.Settings;
import unnamed.XorInputStream;

public class Midlet extends MIDlet implements Runnable {
	public static boolean running = true;
	/**
	 * Starts false, so the resumeGame call from the first startApp does nothing.
	 */
	public static boolean paused = false;
	private static MainGame game = null;
	private static Thread gameThread = null;
	public static GameCanvas canvas = null;
	public static Display display = null;
	public static Midlet instance = null;
	private static boolean destroyed = false;
	
	public Midlet() {
		instance = this;
		game = new MainGame( 0, 0, 0, 0 );		
		game.goToLogo();
		
		canvas = new GameCanvas( game );
		KeyState.setCanvas( canvas );

		gameThread = new Thread( this );
		gameThread.start();
	}
	
	protected void startApp() {
		display = Display.getDisplay( this );
		// A resume keeps the canvas current: setting it again would have the host hide it after showing it.
		if( display.getCurrent() != canvas )
			display.setCurrent( canvas );
		// More than two alpha levels means the display can blend partial transparency;
		// rgbSupported is only ever set to true here.
		if( display.numAlphaLevels() > 2 || Settings.forceAlpha )
			GameCanvas.rgbSupported = true;
		resumeGame();
	}

	protected void pauseApp() {
		pauseGame();
		notifyPaused();
	}
	
	public static void resumeGame() {
		// Resuming resets currentTime so the time spent paused is not counted as one long frame.
		if( running && paused ) {
			KeyState.clearAll();
			paused = false;
			Resources.currentTime = System.currentTimeMillis();
			game.refresh();
		}
	}

	public static void pauseGame() {
		if( running && !paused ) {
			KeyState.clearAll();
			paused = true;
			game.pauseAudio();
		}
	}
	
	protected void destroyApp( boolean unconditional ) {
		// The system's destroyApp ends the loop, whose own call below then finds the app destroyed.
		if( destroyed ) return;
		destroyed = true;
		running = false;
		MainGame.releaseResources();
		display.setCurrent( null );
		notifyDestroyed();
	}

	public void run() {
		try {
			// Settings are loaded on the loop thread, before the first state switch and tick.
			Settings.init();
			
			game.switchState();
			
			while( running ) {
				if( paused ) {
					try {
						Thread.sleep( 500 );
					}
					catch( Exception e ) {}
					continue;
				}
				
				// This frame's start stamp is shared through Resources: widgets compare it with
				// their lastChange, and timeCost below is measured from it.
				Resources.currentTime = System.currentTimeMillis();
				
				game.tick();
				
				if( game.isDirty() ) {			
					// painting is set before the repaint request; in manual mode the loop spins
					// until it turns false again, otherwise serviceRepaints blocks until the paint
					// is done.
					GameCanvas.painting = true;
					canvas.repaint();
					if( Settings.useManualRepaintWait ) {
						while( GameCanvas.painting )
							Thread.yield();
					} else canvas.serviceRepaints();
				}
				
				// The loop aims at 30 ms per frame: a frame that took 12 ms sleeps 18 more, while
				// one taking 30 ms or longer still sleeps 10 ms and yields so other threads can
				// run.
				long timeCost = System.currentTimeMillis() - Resources.currentTime;
				// With testJvmFreeze set, a frame longer than 3 s is run through a pause and
				// resume, which clears keys, resets currentTime and refreshes the game.
				if( Settings.testJvmFreeze && timeCost > 3000 ) {
					pauseGame();
					resumeGame();
				}
					
				if( timeCost < 30 )
					Thread.sleep( 30 - timeCost );
				else {
					try {
						Thread.sleep( 10 );
					}
					catch( Exception e ) {}
					Thread.yield();
				}
			}
		} catch( Exception e ) { game.handleError( e ); }
		// Reached both when running is cleared and after an exception has gone to handleError.
		destroyApp( false );
	}
	
	public static void updateGame() {
		if( game != null )
			game.saveGame();
	}
	
	public static void stop() {
		running = false;
	}

	public static final InputStream openResource( String path ) {
		// Every resource lives under /res/; this stream is wrapped in an XorInputStream with
		// Settings.resKey, while openRawResource returns it unwrapped.
		InputStream in = instance.getClass().getResourceAsStream( new StringBuffer().append( "/res/" ).append( path ).toString() );
		return new XorInputStream( in, Settings.resKey );
	}
	
	public static final InputStream openRawResource( String path ) {
		return instance.getClass().getResourceAsStream( new StringBuffer().append( "/res/" ).append( path ).toString() );
	}
	
	public static boolean requestUrl( String url ) {
		try {
			// platformRequest returns true when the MIDlet must exit before the request can be
			// served; an exception gives false.
			if( instance.platformRequest( url ) ) return true;
		} catch( Exception e ) {}
		return false;
	}
	
	public static boolean vibrate( int time ) {
		if( !Settings.vibrationOn )
			return false;
		try {
			return display.vibrate( 500 );
		} catch( Exception e ) {}
		return false;
	}
}
