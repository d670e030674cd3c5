import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Plays the host's part for S and no more: a 320x480 window, a stub that is active while the
 * test runs, init() and start(), keys sent to the applet, and the result read off the screen.
 * Level 1 has gold count 5 and parachute count 8; a full bar is 185 px wide.
 */
public class STest {

	static final Color GOLD = new Color(255, 235, 50), SILVER = new Color(175, 175, 175),
	RED = new Color(215, 100, 50), TEXT = new Color(50, 50, 50), YELLOW = new Color(255, 235, 0);
	static final Font SMALL = new Font("Monospaced", Font.BOLD, 17), BIG = new Font("Monospaced", Font.BOLD, 28);

	/**
	 * Volatile so that the false written in stop() is seen by any thread calling isActive().
	 */
	volatile boolean active = true;
	Frame frame = new Frame();
	S s = new S();
	Robot robot;

	@Before
	public void start() throws Exception {
		robot = new Robot();
		s.setPreferredSize(new Dimension(320, 480));
		frame.add(s);
		frame.pack();
		frame.setVisible(true);
		s.setStub(new AppletStub() {
			public boolean isActive() { return active; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});
		s.init();
		s.start();
		// Each test starts only once the bar has been drawn.
		await("the game on screen", () -> bar(GOLD) > 0);
	}

	@After
	public void stop() {
		active = false;
		frame.dispose();
	}

	@Test
	public void startShowsLevelOneAndAFullGoldBar() {
		await("Level 1/15 and a full gold bar", () -> shows("Level 1/15", SMALL, TEXT) && bar(GOLD) == 185);
	}

	@Test
	public void eachTurnShortensTheBar() {
		turn(VK_RIGHT);
		turn(VK_LEFT);
	}

	@Test
	public void solvingLevelOneInFiveTurnsEarnsGoldAndEnterGoesOn() {
		solveLevelOne();
		key(VK_ENTER, KEY_PRESSED);
		key(VK_ENTER, KEY_RELEASED);
		await("level 2 with a full bar", () -> shows("Level 2/15", SMALL, TEXT) && bar(GOLD) == 185);
	}

	@Test
	public void rOnTheSolvedScreenPlaysTheLevelAgain() {
		solveLevelOne();
		hold(VK_R, () -> bar(GOLD) == 185 && !shows("5", BIG, YELLOW));
		assertTrue(shows("Level 1/15", SMALL, TEXT));
	}

	@Test
	public void levelKeysPickNextPreviousAndRestart() {
		hold(VK_N, () -> shows("Level 2/15", SMALL, TEXT));
		hold(VK_P, () -> shows("Level 1/15", SMALL, TEXT));
		turn(VK_RIGHT);
		hold(VK_R, () -> bar(GOLD) == 185);
	}

	@Test
	public void nAndPWrapBetweenTheFirstAndTheLastLevel() {
		hold(VK_P, () -> shows("Level 15/15", SMALL, TEXT));
		hold(VK_N, () -> shows("Level 1/15", SMALL, TEXT));
	}

	@Test
	public void barTurnsSilverPastTheGoldCountAndRedPastTheParachuteCount() {
		// After the first two turns the player and the block rest in a corner: no turn solves.
		for (int moves = 1; moves <= 9; moves++) {
			turn(moves % 2 == 1 ? VK_RIGHT : VK_LEFT);
			// Moves 1 to 5 stay gold, 6 to 8 silver and 9 red, matching gold count 5 and parachute
			// count 8.
			Color c = moves <= 5 ? GOLD : moves <= 8 ? SILVER : RED;
			assertTrue(moves + " moves: " + c, bar(c) > 0);
		}
	}

	void solveLevelOne() {
		for (int code : new int[] { VK_RIGHT, VK_LEFT, VK_LEFT, VK_RIGHT, VK_RIGHT }) turn(code);
		await("5 moves in yellow", () -> shows("5", BIG, YELLOW));
	}

	/** Turns the board, and fails unless the bar gets shorter. */
	void turn(int code) {
		int width = bar();
		// The width is taken before the key, and bar() re-reads the left-end colour each time, so
		// a bar turning from gold to silver still counts as shorter.
		hold(code, () -> bar() < width);
	}

	/** Presses the key, again and again as a held key repeats, until the game has taken it. */
	void hold(int code, BooleanSupplier taken) {
		await(getKeyText(code) + " taken", () -> {
			// Checked before pressing, so no extra press goes in once the game has taken the key,
			// as one more could make a second move.
			if(taken.getAsBoolean()) return true;
			key(code, KEY_PRESSED);
			return false;
		});
		key(code, KEY_RELEASED);
	}

	void key(int code, int id) {
		// Dispatched straight to the applet, so no keyboard focus is needed; modifiers are 0 and
		// there is no key char.
		s.dispatchEvent(new KeyEvent(s, id, System.currentTimeMillis(), 0, code, CHAR_UNDEFINED));
	}

	void await(String what, BooleanSupplier done) {
		// Every wait fails the test after 10 seconds, polling every 10 ms.
		long end = System.currentTimeMillis() + 10000;
		while(!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			robot.delay(10);
		}
	}

	BufferedImage screen() {
		return robot.createScreenCapture(new Rectangle(s.getLocationOnScreen(), s.getSize()));
	}

	/** Width of the move bar, along its row 18, in the colour it has at its left end. */
	int bar() {
		// (4, 18) is the bar's left end; if that pixel is off the bar, the result is 1.
		return bar(new Color(screen().getRGB(4, 18)));
	}

	/** Width of the move bar in colour c, 0 if it has another colour. */
	int bar(Color c) {
		BufferedImage screen = screen();
		int width = 0;
		while(4 + width < screen.getWidth() && screen.getRGB(4 + width, 18) == c.getRGB()) width++;
		return width;
	}

	/**
	 * Whether the pixels of colour c on screen are just those of the text drawn in c, wherever it
	 * stands. The text is drawn on the background's colour, taken from the top right corner, as
	 * its smoothed edges blend with it: the placeholder art is one plain colour.
	 */
	boolean shows(String text, Font font, Color c) {
		BufferedImage screen = screen(), drawn = new BufferedImage(320, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = drawn.createGraphics();
		// Pixel (319, 0) is taken as the background colour.
		g.setColor(new Color(screen.getRGB(319, 0)));
		g.fillRect(0, 0, 320, 480);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setFont(font);
		g.setColor(c);
		g.drawString(text, 10, 100);
		// Only relative offsets are compared, so the text may stand anywhere, but any other pixel
		// of colour c on screen makes this false.
		return ink(screen, c).equals(ink(drawn, c));
	}

	/** The pixels of colour c, relative to the first of them. */
	static Set<Point> ink(BufferedImage image, Color c) {
		Set<Point> ink = new HashSet<>();
		Point first = null;
		for(int y = 0; y < image.getHeight(); y++) {
			for(int x = 0; x < image.getWidth(); x++) {
				if(image.getRGB(x, y) != c.getRGB()) continue;
				if(first == null) first = new Point(x, y);
				ink.add(new Point(x - first.x, y - first.y));
			}
		}
		return ink;
	}
}
