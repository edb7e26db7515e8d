/*
 * Starts the Mpoint MIDlet once in a headless MicroEmulator with an in-memory record store, then
 * plays it through the phone's key and command hooks while checking the Loader and Ganvas fields
 * and painted pixels. flush posts a Runnable with callSerially and waits for it, so assertions run
 * only after the event thread has caught up. load stops the game's own thread, so each explicit
 * paint through step advances the game by one frame. standOn clears the drift and writes a tile
 * under the player, so the next step reacts to that tile. All tests share the static phone and
 * loader, and each game test loads its level afresh.
 */
import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs Mpoint in MicroEmulator's headless phone and plays it through the screens the MIDlet shows.
 */
public class MpointTest{
	static DisplayAccess phone;
	static Loader loader;

	@BeforeClass
	public static void startPhone() throws InterruptedException{
		Headless.main(new String[]{"--rms","memory","--appclassloader","system","Mpoint"});
		phone = MIDletBridge.getMIDletAccess().getDisplayAccess();
		flush();
		// The first screen after startup must be the Loader, or this cast fails and every test is
		// skipped.
		loader = (Loader)phone.getCurrent();
	}

	/** Waits until the phone has handled every event sent so far. */
	static void flush() throws InterruptedException{
		final CountDownLatch done = new CountDownLatch(1);
		// The runnable is queued on the event thread behind the events already sent, so counting
		// down proves they were handled.
		phone.getDisplay().callSerially(new Runnable(){public void run(){done.countDown();}});
		done.await();
	}

	static void press(int... keys) throws InterruptedException{
		for (int key : keys)phone.keyPressed(key);
		// a key that changes the screen queues that change behind itself
		flush();
		flush();
	}

	/** Loads a level as the phone's Load key does and stops its thread, so each paint is one step. */
	static Ganvas load(int index) throws InterruptedException{
		loader.levelList.setSelectedIndex(index,true);
		Displayable before = phone.getCurrent();
		phone.commandAction(loader.loadCommand,loader);
		flush();
		Ganvas game = (Ganvas)phone.getCurrent();
		assertNotSame(before,game);
		// Clearing running ends the game loop, and join waits for it. The extra flush drains any
		// repaint that loop queued. Setting running back to true lets paint keep treating the game
		// as live while no thread calls it.
		game.running=false;
		game.thread.join();
		flush();
		game.running=true;
		return game;
	}

	static Image step(Ganvas game){
		// Painting into an off-screen image of the canvas size lets the test read the frame back
		// pixel by pixel.
		Image screen = Image.createImage(game.width,game.height);
		game.paint(screen.getGraphics());
		return screen;
	}

	static int pixel(Image screen,int x,int y){
		int[] rgb = new int[1];
		screen.getRGB(rgb,0,1,x,y,1,1);
		// The mask drops the alpha byte, so only RGB values are compared.
		return rgb[0] & 0xffffff;
	}

	static void standOn(Ganvas game,int tile){
		game.xdrift=0;
		game.ydrift=0;
		// Tiles are 20 pixels square, so for example xpos 330 falls in column 16.
		game.levelboden[game.xpos/20][game.ypos/20]=tile;
	}

	@Test
	public void startListsEachLineOfLevsIni(){
		assertEquals("Load Mpoint Level",loader.getTitle());
		ChoiceGroup list = loader.levelList;
		assertEquals(2,list.size());
		assertEquals("level1.lev",list.getString(0));
		assertEquals("level2.lev",list.getString(1));
	}

	@Test
	public void loadShowsTheChosenLevelAroundThePlayer() throws Exception{
		Ganvas game = load(1);
		assertEquals("level2.lev",game.level);
		// column by column: column 16 holds flags at rows 1 and 21, points from row 3 to 14
		assertEquals(5,game.levelboden[16][1]);
		assertEquals(5,game.levelboden[16][21]);
		assertEquals(1,game.levelboden[16][14]);
		assertEquals(2,game.flags);
		int ypos = game.ypos;
		Image screen = step(game);
		assertEquals(ypos-5,game.ypos);
		// the player's sprite is centred on its position, and the world moves around it
		int x = game.width/2-10-game.xpos, y = game.height/2-10-game.ypos;
		assertEquals(pixel(loader.xpo,0,0),pixel(screen,x+game.xpos,y+game.ypos));
		assertEquals(pixel(loader.point,0,0),pixel(screen,x+16*20+10,y+14*20+10));
		assertEquals(pixel(loader.boden,0,0),pixel(screen,x+15*20+10,y+14*20+10));
	}

	@Test
	public void keysSteerAndDownGoesBackToTheList() throws Exception{
		Ganvas game = load(0);
		// Starting from zero drift, two presses of -3 and one of -4 leave -1, so each press shifts
		// the horizontal drift by one.
		press(-3,-3,-4);
		assertEquals(-1,game.xdrift);
		standOn(game,7);
		step(game);
		// With tile 7 underfoot, -2 keeps the game on screen. After standing on tile 0, it returns
		// to the loader and stops the loop.
		press(-4,-2);
		assertEquals(0,game.xdrift);
		assertSame(game,phone.getCurrent());
		standOn(game,0);
		step(game);
		press(-2);
		assertSame(loader,phone.getCurrent());
		assertFalse(game.running);
	}

	@Test
	public void worldEdgesClampAndReverseTheDrift() throws Exception{
		Ganvas game = load(0);
		// The clamps show the world runs from 0 to 599 across and 0 to 439 down. For example, xpos
		// 2 with drift -4 gives -2, which clamps to 0 and flips the drift to 4.
		game.xpos=2;
		game.ypos=437;
		game.xdrift=-4;
		game.ydrift=4;
		step(game);
		assertEquals(0,game.xpos);
		assertEquals(439,game.ypos);
		assertEquals(4,game.xdrift);
		assertEquals(-4,game.ydrift);
		game.xpos=597;
		game.ypos=2;
		step(game);
		assertEquals(599,game.xpos);
		assertEquals(0,game.ypos);
		assertEquals(-4,game.xdrift);
		assertEquals(4,game.ydrift);
	}

	@Test
	public void pointsScoreAndEveryTenthGivesAChance() throws Exception{
		Ganvas game = load(0);
		// With the counter at 8, the first point makes 9, with chances still 5. The second point
		// is the tenth, which adds a chance and resets the counter.
		game.pointsSinceChance=8;
		game.points=0;
		standOn(game,1);
		step(game);
		assertEquals(1,game.points);
		assertEquals(5,game.chances);
		assertEquals(0,game.levelboden[game.xpos/20][game.ypos/20]);
		standOn(game,1);
		step(game);
		assertEquals(6,game.chances);
		assertEquals(0,game.pointsSinceChance);
	}

	@Test
	public void spreaderDriftsAtRandomByAtMostFour() throws Exception{
		Ganvas game = load(0);
		java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
		for (int n=0;n<20;n++){
			standOn(game,2);
			Thread.sleep(2);
			step(game);
			assertTrue(Math.abs(game.xdrift)<=4 && Math.abs(game.ydrift)<=4);
			seen.add(game.xdrift);
		}
		// Over 20 steps, more than one distinct xdrift shows the spreader's drift is not fixed.
		assertTrue(seen.size()>1);
	}

	@Test
	public void stoneReversesTheVerticalDrift() throws Exception{
		Ganvas game = load(0);
		standOn(game,3);
		game.ydrift=1;
		step(game);
		assertEquals(-1,game.ydrift);
	}

	@Test
	public void pirateAndHoleCostAChanceAndTheLastStopsTheLoop() throws Exception{
		Ganvas game = load(0);
		game.xpos=100;
		game.ypos=100;
		standOn(game,4);
		step(game);
		assertEquals(4,game.chances);
		// Tile 4 costs a chance and moves the player to (320,340) with an upward drift of 5.
		assertEquals(320,game.xpos);
		assertEquals(340,game.ypos);
		assertEquals(-5,game.ydrift);
		game.chances=1;
		standOn(game,6);
		step(game);
		assertEquals(0,game.chances);
		assertFalse(game.running);
	}

	@Test
	public void theLastFlagWinsTheLevel() throws Exception{
		Ganvas game = load(1);
		standOn(game,5);
		step(game);
		assertEquals(1,game.flags);
		assertTrue(game.running);
		// Moving down 40 pixels puts the player two tiles lower, on the level's second flag.
		game.ypos+=40;
		standOn(game,5);
		Image screen = step(game);
		assertTrue(game.won);
		assertFalse(game.running);
		boolean blueText = false;
		// Any pure blue pixel in the frame is taken as the win text being drawn.
		for (int x=0;x<game.width;x++)
			for (int y=0;y<game.height;y++)
				if (pixel(screen,x,y)==0x0000ff)blueText = true;
		assertTrue(blueText);
	}
}
