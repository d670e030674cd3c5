/*
 * Runs a tile puzzle applet in which the player turns the whole board by quarter turns, and
 * gravity then drops the player and the pushable blocks toward the new floor until every gold cell
 * is collected. start launches run on its own thread. run decodes levels from digit strings,
 * advances the game in fixed 10 ms ticks and draws each frame to an off-screen buffer.
 * processEvent, on the AWT event thread, only sets boolean key fields, which run polls and partly
 * clears.
 */
import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

public class S extends Applet implements Runnable {
	
	/**
	 * left, right, nextLevel, prevLevel and reset are true while their key is held. enter becomes
	 * true only on release and run clears it after each tick. Holding left or right therefore
	 * turns the board again as soon as the previous turn has settled.
	 */
	private boolean left, right, nextLevel, prevLevel, reset, enter;
	
	public void start() {
		// Without this, processEvent would receive no key events, since no listener is registered.
		enableEvents(AWTEvent.KEY_EVENT_MASK);
		new Thread(this).start();
	}
	
	public void run() {
	
	  			// Start up the engine parts
		String[] levels = {
		// Level format:
		// First two digits: Width
		// Next two digits: Height
		// Then one digit per cell
		// Last four digits: Gold Moves, "Parachute" Moves
		"06061000010111100121100141100131101000010508",
		"06061111011100101041101034401104201110010508",
		"06061100011031101104101014101100201111010710",
		"06061000010111200114010010300114101000010610",
		"06061000010414100302010414100410401001010812",
		"080811000011101111010111111001111110011111100211111010411301110000110711",
		"080810000001011111100111112004100101001101010341111001441110100000010509",
		"080811000001101111101011111001113010011101100111111004211110100000010711",
		"101010000001010111111010011111111001111121100111310110010141111001110111100111111010040111411010000000010711",
		"080810000101011130100414011010101210011010100110114010114101110000111520",
		"080811011001101001100110114001110130100114101011100101142401100000110812",
		"080810000101011110100141111001001110011011100111311001111420100000010610",
		"101010011000010110011110010110111004111111101011111110041000301010111214101101101010111001111011111000010610",
		"101010100000010101111410013111101001011111100111111110010111111001111110100111011110021111111010000000010913",
		"101010101010110101030101021111111010111111010114114110101000010101414414100100000010041411414010000000011824"
		};
	  			// solved is 1 while the level-complete screen shows. turn is the remaining
	  			// animation angle of a board turn in degrees. hit is the remaining time, in ms, of
	  			// the landing sprite.
	  			int solved = 0, turn = 0, hit = 0;
	  			// rotation (0 to 3) is the board orientation in quarter turns and selects the
	  			// gravity direction. moveCount counts the turns made in the current level.
	  			int currentLevel = 0, goldMoves = 0, parachuteMoves = 1, moveCount = 0, 
	  			rotation = 0;
	  			// Upper half: cell types, lower half: wall tile variants and horizontal draw offsets
	  			int[][] field, shift; field = new int[12][6]; shift = new int[12][6];
	  			int blinkTimer = 500;
	  			// -1 in the corner cell signals that currentLevel must be loaded at the next tick.
	  			// The initial 12 by 6 arrays exist only so this cell can be read.
	  			field[0][0] = -1;
	  			// settling stays true after a turn until a fall step moves nothing. change is true
	  			// while a piece has just moved or is still sliding.
	  			boolean change = false, settling = true, slideEnded = false;
	  			int dx = 0, playerFalling = 0;
	  			// Elapsed nanoseconds accumulate in lag, and each 10 ms of it runs one update
	  			// tick.
	  			long old = System.nanoTime(), lag = 0, now;
	  			Font fontS = new Font("Monospaced", Font.BOLD, 17), 
	  			fontB = new Font("Monospaced", Font.BOLD, 28);
	  			BufferedImage sheet = new BufferedImage(192, 160, BufferedImage.TYPE_INT_ARGB_PRE);
	  			Graphics2D sheetGraphics = sheet.createGraphics();
	  			try {
					// The 48x40 sprite sheet is scaled four times to 192x160, so every tile is
					// 32x32 on screen. If loading fails, sheet stays transparent.
					sheetGraphics.drawImage(ImageIO.read(S.class.getResource("d.gif")), 0, 0, 192, 160, 0, 0, 48, 40, null);
				} catch (Exception e1) {}
	  			// The background is built once: random wall tiles, with the top bar drawn over the
	  			// first row.
	  			BufferedImage background = new BufferedImage(320, 480, BufferedImage.TYPE_INT_RGB);
	  			Graphics2D backgroundGraphics = background.createGraphics();
	  			for(int i = 0; i < 16; i++) {
	  				for(int j = 0; j < 11; j++) {
	  					// 16 rows by 11 columns, starting at x = -32, cover the 320 by 480 image.
	  					// Each tile is one of the four 32-pixel variants on the sheet row at y 96,
	  					// picked at random.
	  					backgroundGraphics.drawImage(sheet.getSubimage((int)(Math.random()*4)*32, 96, 32, 32), (j-1)*32, i*32, null);
	  				}
	  			}
	  			backgroundGraphics.drawImage(sheet.getSubimage(0, 128, 192, 32), 0, 0, null);
	  			backgroundGraphics.drawImage(sheet.getSubimage(128, 64, 64, 32), 192, 0, null);
	  			backgroundGraphics.drawImage(sheet.getSubimage(128, 96, 64, 32), 256, 0, null);
	  			BufferedImage buffer = new BufferedImage(320, 480, BufferedImage.TYPE_INT_RGB);
	  			Graphics2D bufferGraphics = buffer.createGraphics();
	  			bufferGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	  			// The applet's Graphics is fetched once; each frame is composed in buffer and
	  			// copied in one drawImage.
	  			Graphics2D g = (Graphics2D) getGraphics();
	  			
	  			do {			
					now = System.nanoTime();
					lag += now - old;
					// Several ticks can run in one pass to catch up after a slow frame; a
					// remainder under 10 ms waits for the next pass.
					while(lag >= 1e7) {
						lag -= 1e7;
	  					blinkTimer -= 10;
	  					// blinkTimer cycles from 900 down to 10 and wraps, a 0.9 s period at 10 ms a tick.
	  					// The solved screen uses it to switch between two sprites at 450.
	  					if(blinkTimer <= 0) blinkTimer = 900;
	  					
	  					// The label lets the slide step end the tick early with break update. The
	  					// whole block is skipped while the solved screen shows.
	  					update: if(solved == 0) {
	  						// hit drops by 10 a tick, so hit = 100 shows the landing sprite for 10
	  						// ticks.
	  						if(hit > 0) hit -= 10;
	  					// Setup newly loaded level
	  					if(field[0][0] == -1) {
	  						// Clearing the key flags stops a key still held from the previous
	  						// level from acting at once on the new one.
	  						right = left = reset = prevLevel = nextLevel = change = settling = false;
	  						rotation = turn = moveCount = 0;
	  						// The last four characters are two two-digit numbers. For "...0508",
	  						// goldMoves is 5 and parachuteMoves is 8.
	  						goldMoves = Integer.valueOf(levels[currentLevel].substring(levels[currentLevel].length()-4, levels[currentLevel].length()-2));
	  						parachuteMoves = Integer.valueOf(levels[currentLevel].substring(levels[currentLevel].length()-2, levels[currentLevel].length()));
	  						// For "0606...", width and height are both 6.
	  						int width = Integer.valueOf(levels[currentLevel].substring(0, 2)), height = Integer.valueOf(levels[currentLevel].substring(2, 4));
	  						// Both arrays get twice the rows. The lower rows of field hold the
	  						// tile variant of each 0 cell. In shift, the upper rows hold vertical
	  						// offsets and the lower rows horizontal ones.
	  						field = new int[height*2][width]; shift = new int[height*2][width];
	  						for(int i = 0; i < field.length/2; i++) {
	  							for(int j = 0; j < field[0].length; j++) {
	  								shift[i][j] = 0;
	  								// Cell (i, j) is character i*width + j + 4, after the size
	  								// digits. On a 6-wide board, cell (1, 0) is character 10.
	  								field[i][j] = Integer.valueOf(levels[currentLevel].substring(i*field[0].length+j+4, i*field[0].length+j+5));
	  								// Each 0 cell gets a variant from 0 to 3, which picks its tile
	  								// on the sheet row at y 64.
	  								if(field[i][j] == 0) field[i+field.length/2][j] = (int) (Math.random()*4);
	  							}
	  						}
	  					}
	  					else if(turn == 0) {
	  					// Settling alternates a sliding animation (while change is true) with
	  					// one-cell fall steps.
	  					if(settling) {
	  						if(change) {
	  							// Slide moving pieces towards their cells
	  							for(int i = field.length/2-1; i >= 0; i--) {
	  								for(int j = 0; j < field[0].length; j++) {
	  									// k takes the values 0 and then half the rows, so it
	  									// visits the vertical and then the horizontal offset of
	  									// the same cell.
	  									for(int k = 0; k <= shift.length/2; k+= shift.length/2) {
	  										if(shift[i+k][j] < 0 ) {
	  											// Compound assignment narrows back to int and
	  											// truncates toward zero, so -32 becomes -29 and then
	  											// -26. Each tick slides 3 pixels, about 11 ticks per
	  											// cell.
	  											shift[i+k][j] += 2.5f;
	  											if(shift[i+k][j] >= 0) shift[i+k][j] = 0;
	  											if(field[i][j] == 2) {
	  												playerFalling = 1;
	  												if(shift[i+k][j] == 0) {
	  													// slideEnded marks that the player's slide just ended. If
	  													// the next fall step then finds the player blocked,
	  													// this triggers the landing reaction (hit).
	  													slideEnded = true;
	  													playerFalling = 0;
	  												}
	  											}
	  										}
	  										if(shift[i+k][j] > 0) {
	  											shift[i+k][j] -= 2.5f;
	  											if(shift[i+k][j] <= 0) shift[i+k][j] = 0;
	  											if(field[i][j] == 2) {
	  												playerFalling = 1;
	  												if(shift[i+k][j] == 0) {
	  													slideEnded = true;
	  													playerFalling = 0;
	  												}
	  											}
	  										}
	  									}
	  								}
	  							}
	  							// change is recomputed from scratch and stays true only while some
	  							// offset in either half is nonzero.
	  							change = false;
	  							for(int i = 0; i < field.length/2; i++) {
		  							for(int j = 0; j < field[0].length; j++) {
		  								if(shift[i][j] != 0 || shift[i+shift.length/2][j] != 0) change = true;
		  							}
		  						}
	  							// Once all slides end, one extra tick is credited, so the next
	  							// fall step runs without waiting another 10 ms.
	  							if(!change) lag += 1e7;
	  							break update;
	  						}
	  						// Let player and blocks fall one cell in the current down direction, unless something is in the way
	  						dx = 0;
	  						// The rotation picks the gravity direction: (dy, dx) is the row and
	  						// column step of a fall. The scan starts at the far side so a lower
	  						// piece moves before the one resting on it. Border rows and columns
	  						// are never scanned or entered.
	  						int dy = 1, step_x = 1, start_y = field.length/2-2, step_y = -1, start_x = 1, 
		  						shiftHalf = 0, shiftSign = -1;
	  						// With rotation 2, pieces fall upward (dy = -1). The scan starts at
	  						// row 1 and moves down, and positive offsets draw a moved piece below
	  						// its new cell so it slides up.
	  						if(rotation == 2) { dy = -1; start_y = 1; step_y = 1; shiftSign = 1; }
	  						// Horizontal gravity uses the lower shift half. Rotation 1 moves
	  						// pieces right, so the scan starts at the rightmost inner column.
	  						if(rotation == 1) { dx = 1; dy = 0; step_x = -1; start_x = field[0].length-2; shiftHalf = shift.length/2; }
	  						if(rotation == 3) { dx = -1; dy = 0; step_x = 1; start_x = 1; shiftHalf = shift.length/2; shiftSign = 1; }
	  						// Moved pieces land in cells the scan has already passed, so each
	  						// piece moves at most one cell per step.
	  						for(int i = start_y; i > 0 && i < field.length/2-1; i+=step_y) {
	  							for(int j = start_x; j > 0 && j < field[0].length-1; j+=step_x) {
	  								if(field[i][j] == 2) {
	  									// The player enters only empty (1) or gold (3) cells.
	  									// Writing 2 over a gold cell takes the gold.
	  									if(field[i+dy][j+dx] == 1 || field[i+dy][j+dx] == 3) {
	  										field[i][j] = 1;
	  										field[i+dy][j+dx] = 2; 
	  										if(field[i+dy][j+dx] == 3) field[i+dy][j+dx] = 0;
	  										change = true; playerFalling = 1;
	  										// The offset starts one full cell back toward where
	  										// the piece came from, -32 for a downward fall, and
	  										// the slide steps bring it to 0.
	  										shift[i+dy+shiftHalf][j+dx] = shiftSign*32;
	  									}
	  									else if(slideEnded) {
	  										slideEnded = false;
	  										hit = 100;
	  									}
	  								};
	  								// Blocks (4) move only into empty cells, so they never take
	  								// gold or displace the player.
	  								if(field[i][j] == 4 && field[i+dy][j+dx] == 1) {
	  									field[i][j] = 1;
	  									field[i+dy][j+dx] = 4; 
	  									change = true;
	  									shift[i+dy+shiftHalf][j+dx] = shiftSign*32;
	  								}
	  							}
	  						}
	  						// A step that moved nothing ends settling. If no gold cell remains,
	  						// the level counts as solved.
	  						if(!change) {
	  							settling = false;
	  							boolean goldTaken = true;
	  							for(int i = 1; i < field.length/2; i++) {
	  								for(int j = 1; j < field[0].length; j++) {
	  									if(field[i][j] == 3) {
	  										goldTaken = false;
	  										break;
	  									}
	  								}
	  							}
	  							if(goldTaken) solved = 1;
	  						}
	  					} else {
	  						// Handle rotation and level keys
		  					if(left) {
		  						// rotation wraps within 0 to 3, and turn starts a 90-degree
		  						// animation in the matching direction. settling makes gravity run
		  						// once the animation has finished.
		  						settling = true;
		  						rotation--;
		  						if(rotation < 0) rotation = 3;
		  						turn = -90;
		  						moveCount++;
		  					}
		  					if(right) {
		  						settling = true;
		  						rotation++;
		  						if(rotation > 3) rotation = 0;
		  						turn = 90;
		  						moveCount++;
		  					}
		  					// Level keys wrap at both ends of the list and reload through the -1
		  					// signal. reset reloads the same level.
		  					if(nextLevel) {
		  						currentLevel++;
		  						if(currentLevel >= levels.length) currentLevel = 0;
		  						field[0][0] = -1;
		  					}
		  					if(reset) field[0][0] = -1;
		  					if(prevLevel) {
		  						currentLevel--;
		  						if(currentLevel < 0) currentLevel = levels.length-1;
		  						field[0][0] = -1;
		  					}
	  					}} else {
	  							// While turn is nonzero, no game logic runs. turn moves 5 degrees
	  							// a tick toward 0, so a quarter turn takes 18 ticks.
	  							if(turn < 0) {
	  								turn += 5;
	  						  		if(turn >= 0) turn = 0;
	  							}
	  							if(turn > 0) {
	  								turn -= 5;
	  								if(turn <= 0) turn = 0;
	  							}
	  						}
	  					}
	  					// Wait for input to continue!
	  						if(solved == 1) {
	  							// On the solved screen, enter, left or right goes to the next
	  							// level, wrapping to the first after the last.
	  							if(enter || right || left) {
	  		  					currentLevel++;
	  		  					if(currentLevel >= levels.length) currentLevel = 0;
	  		  					field[0][0] = -1;
	  		  					solved = 0;
	  							}
	  							if(reset) {
	  								field[0][0] = -1;
	  								solved = 0;
	  							}
	  						}
	  						// Cleared each tick, so one release of Enter acts once.
	  						enter = false;
					}
					old = now;
		
					// Render
					AffineTransform aft = bufferGraphics.getTransform();
					bufferGraphics.drawImage(background, 0, 0, null);
					if(solved == 0) {
					// The board rotates about the screen centre (160, 240) by rotation*90 - turn
					// degrees. Turning right from 0 sets rotation 1 and turn 90, so the drawn
					// angle starts at 0 and reaches 90 as turn runs down.
					bufferGraphics.setTransform(AffineTransform.getRotateInstance(Math.toRadians(rotation*90-turn), 160, 240));
					// This corner centres the board; a 6 by 6 board starts at (64, 144).
					int x_pos = 160 - field[0].length*16, y_pos = 240 - (field.length/2)*16;
					for(int i = 0; i < field.length/2; i++) {
						for(int j = 0; j < field[0].length; j++) {
							// Gold is drawn without an offset. Empty cells (1) draw nothing, so
							// the background shows through.
							if(field[i][j] == 3) {
								bufferGraphics.drawImage(sheet.getSubimage(0, 32, 32, 32), x_pos+j*32, y_pos+i*32, null);
							}
							if(field[i][j] == 4) {
								bufferGraphics.drawImage(sheet.getSubimage(64, 0, 32, 32),
										x_pos+j*32+shift[i+shift.length/2][j], 
										y_pos+i*32+shift[i][j], 
										null);
							}
							if(field[i][j] == 0) {
								bufferGraphics.drawImage(sheet.getSubimage(field[i+field.length/2][j]*32, 64, 32, 32),
										x_pos+j*32+shift[i+shift.length/2][j], 
										y_pos+i*32+shift[i][j], 
										null);
							}
							if(field[i][j] == 2) {
								int x = 0;
								int y = 0;
								// The player sprite is chosen by state: falling (playerFalling) or hit use
								// other tiles, and odd rotations use a separate row of the sheet.
								if(playerFalling != 0) x = 3;
								// hit overrides the falling sprite. On odd rotations the choice is
								// made again, and hit again takes precedence.
								if(hit > 0) {
									x = 2;
									y = 1;
								}
								if(rotation % 2 != 0) {
									y = 0;
									x = 4;
									if(playerFalling != 0) {
										x = 1;
										y = 1;
									}
									if(hit > 0) x = 5;
								}
								// In the second call, the source corners are reversed (32, 32 to
								// 0, 0), which turns the sprite by 180 degrees.
								if(rotation == 0 || rotation == 3)
								bufferGraphics.drawImage(sheet.getSubimage(x*32, y*32, 32, 32),
										x_pos+j*32+shift[i+shift.length/2][j], 
										y_pos+i*32+shift[i][j], null);
								// Draw the player flipped so it stays upright
								if(rotation == 2 || rotation == 1)
								bufferGraphics.drawImage(sheet.getSubimage(x*32, y*32, 32, 32),
										x_pos+j*32+shift[i+shift.length/2][j], 
										y_pos+i*32+shift[i][j],
										x_pos+(j+1)*32+shift[i+shift.length/2][j], 
										y_pos+(i+1)*32+shift[i][j], 32, 32, 0, 0, null);
							}
						}
					}
					// Restoring the saved transform keeps the text and bar below in screen
					// coordinates.
					bufferGraphics.setTransform(aft);
					}
					bufferGraphics.setFont(fontS);
					bufferGraphics.setColor(new Color(50, 50, 50));
					String levelText = "Level " + String.valueOf(currentLevel+1)+"/"+levels.length;
					// Right-aligned at x 310 by subtracting the measured text width.
					bufferGraphics.drawString(levelText, 310 - bufferGraphics.getFontMetrics().stringWidth(levelText), 21);
					bufferGraphics.setColor(new Color(175, 175, 175));
					bufferGraphics.setFont(fontB);
					if(solved == 1) {
						String titleText = "Congratulations";
						bufferGraphics.drawString(titleText, 160-bufferGraphics.getFontMetrics().stringWidth(titleText)/2, 96);
						if(blinkTimer > 450) bufferGraphics.drawImage(sheet.getSubimage(128, 32, 32, 32), 144, 150, null);
						else bufferGraphics.drawImage(sheet.getSubimage(160, 32, 32, 32), 144, 150, null);
						bufferGraphics.drawImage(sheet.getSubimage(64, 0, 32, 32), 80, 150, null);
						bufferGraphics.drawImage(sheet.getSubimage(64, 0, 32, 32), 208, 150, null);
						String neededText = "You needed";
						bufferGraphics.drawString(neededText, 160-bufferGraphics.getFontMetrics().stringWidth(neededText)/2, 244);
						String movesText = "moves";
						bufferGraphics.drawString(movesText, 160-bufferGraphics.getFontMetrics().stringWidth(movesText)/2, 304);
						// 3 stars if moveCount is at most goldMoves, 1 if it exceeds
						// parachuteMoves, otherwise 2. The move count is drawn in the matching
						// colour.
						int stars = 2;
						if(moveCount <= goldMoves) {
							bufferGraphics.setColor(new Color(255, 235, 0));
							stars = 3;
						}
						if(moveCount > parachuteMoves) {
							bufferGraphics.setColor(new Color(215, 100, 50));
							stars = 1;
						}
						String countText = String.valueOf(moveCount);
						bufferGraphics.drawString(countText, 160-bufferGraphics.getFontMetrics().stringWidth(countText)/2, 274);
						// Stars are 40 pixels apart, and the row shifts 24 pixels left per extra
						// star; three stars start at x 96.
						for(int k = 0; k < stars; k++)
						bufferGraphics.drawImage(sheet.getSubimage(0, 32, 32, 32), 
								144+40*k-(stars-1)*24, 315, null);
					}
					if(parachuteMoves > 0) {
						// The bar shrinks as moves are used. With parachuteMoves 8 and 3 moves,
						// adv is 300/9 = 33, so the bar is 185 - 60.72, drawn 124 pixels wide. The
						// cap of 98 leaves a sliver 4 pixels wide.
						int adv = moveCount*100/(parachuteMoves+1);
						if(adv > 98) adv = 98;
						if(adv < 0) adv = 0;
						if(moveCount <= goldMoves) {
							bufferGraphics.setColor(new Color(255, 235, 50));
							// The bar is gold while within goldMoves, orange past parachuteMoves,
							// and grey in between.
							bufferGraphics.fillRect(4, 8, (int) (185-adv*1.84f), 20);
							bufferGraphics.setColor(new Color(255, 255, 200));
							bufferGraphics.fillRect(4, 12, (int) (185-adv*1.84f), 4);
							bufferGraphics.setColor(new Color(215, 150, 50));
							bufferGraphics.fillRect(4, 24, (int) (185-adv*1.84f), 4);
						}
						else if(moveCount > parachuteMoves) {
							bufferGraphics.setColor(new Color(215, 100, 50));
							bufferGraphics.fillRect(4, 8, (int) (185-adv*1.84f), 20);
						}
						else {
							bufferGraphics.fillRect(4, 8, (int) (185-adv*1.84f), 20);
							bufferGraphics.setColor(new Color(235, 235, 235));
							bufferGraphics.fillRect(4, 12, (int) (185-adv*1.84f), 4);
							bufferGraphics.setColor(new Color(135, 135, 135));
							bufferGraphics.fillRect(4, 24, (int) (185-adv*1.84f), 4);
						}
					}
					g.drawImage(buffer, 0, 0, null);
					// The sleep sets the frame pace, while the lag accumulator keeps updates at
					// one per 10 ms.
					try { Thread.sleep(10); } catch(Exception e) {};
			} while (isActive());
	}
	
	/**
	 * processEvent only writes key fields; the game thread polls them.
	 */
	public void processEvent(AWTEvent e) {
		if(e.getID() == KeyEvent.KEY_PRESSED || e.getID() == KeyEvent.KEY_RELEASED) {
			boolean pressed = false;
			if(e.getID() == KeyEvent.KEY_PRESSED) {
				pressed = true;
			}
			KeyEvent ke = (KeyEvent) e;
			if(ke.getKeyCode() == KeyEvent.VK_LEFT) left = pressed;
			if(ke.getKeyCode() == KeyEvent.VK_RIGHT) right = pressed;
			if(ke.getKeyCode() == KeyEvent.VK_N) nextLevel = pressed;
			if(ke.getKeyCode() == KeyEvent.VK_P) prevLevel = pressed;
			if(ke.getKeyCode() == KeyEvent.VK_R) reset = pressed;
			// Enter is latched on release rather than tracked while held, so holding Enter acts
			// only once.
			if(e.getID() == KeyEvent.KEY_RELEASED) {
				if(ke.getKeyCode() == KeyEvent.VK_ENTER) enter = true;
			}
		}
	}
}
