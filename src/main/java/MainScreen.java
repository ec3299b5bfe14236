import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public class MainScreen extends ScreenBase implements ItemStateListener, CommandListener {
	/**
	 * Images used by the hiscore table.
	 */
	public Image barImage;
	public Image iconImage;
	/**
	 * Image sliding down over the level preview band.
	 */
	public Image curtainImage;
	/**
	 * Sprite drawn above the color bands.
	 */
	public Sprite topSprite;
	/**
	 * Sprite for the hiscore rows and the level preview character.
	 */
	public Sprite rowSprite;
	/**
	 * The loading text sprite of the intro.
	 */
	public Sprite loadingSprite;
	/**
	 * Height of a text line plus spacing.
	 */
	public int lineHeight;
	/**
	 * The current state of this LCDUI display.
	 */
	public int state = 0;
	/**
	 * Checked before a key may end the scrolling text.
	 */
	public int frameCounter = 0;
	/**
	 * Width of one unit of the hiscore bar.
	 */
	public int charWidth = 0;
	/**
	 * Indicates if any preferences changed.
	 */
	public boolean prefsChanged = false;
	/**
	 * Indicates a pending event action from a key event.
	 */
	public static int pendingAction = 0;
	/**
	 * Used for drawing multi-line textbox text which scrolls upwards.
	 */
	public int textX = 0;
	public int textY = 0;
	public int charIndex = 0;
	
	/**
	 * The labels used in the menu system.
	 */
	public static String[][] menuLabels;
	/**
	 * The actions used in the menu system. The high bits select the kind of
	 * action (0x200 sub menu, 0x2000 toggle, 0x4000 key binding, 0x8000 menu
	 * state, 0x10000 return code), the low bits its target.
	 */
	public static final int[][] menuActions = {
			// Main menu
			{ 65536, 514, 513, 65539, 32868, 65791 },
			// Controls menu
			{ 8200, 16384, 16385, 16386, 16387, 16388, 512 },
			// Preferences menu
			{ 8198, 8202, 8201, 512 },
			// Main menu once a level has been reached
			{ 65540, 65536, 514, 513, 65539, 32868, 65791 }
	};
	/**
	 * Used for drawing the color bands.
	 */
	public static int[] xSteps;
	public static int[] yOffsets;
	/**
	 * Color palettes used.
	 */
	public static int[] bgColors = { 0x527BFF, 0x527BFF, 0x000029, 0x80B5FB, 0x9CC9F2 };
	public static int[] bandColors = { 0x008C00, 0x008C00, 0x001810, 0xAC8F6A, 0x69711C };
	public static int[] stripeColors = { 0x009C00, 0x009C00, 0x002918, 0xC2A997, 0x8B8D35 };
	public static int[] shadeColors = {
			0x808080, 0x737373, 0x808080, 0x737373, 0x000000,
			0x121320, 0x808080, 0x737373, 0x606060, 0x535353,
	};
	public static int[] highlightColors = { 0xFFFFFF, 0xFFFFFF, 0x9B9A5B, 0xFFFFFF, 0xFFFF00 };
	
	public static final int[] levelImageIds = {
		157100156,
		176500011,
		211235438,
		179583162,
		167263764,
	};
	
	public static final int[] levelTextIds = {
		123357363,
		132598880,
		136204372,
		136729699,
		96884854,
	};
	
	/**
	 * The hiscore form for MIDP
	 */
	public int soundId;
	public String inputText;
	public Form hiscoreForm;
	public TextField nameField;
	public Command okCommand;
	
	/**
	 * Creates an instance of this LCDUI display.
	 * 
	 * @param state the initial state
	 */
	public MainScreen(int state){
		this.state = state;
	}
	
	/**
	* Starts the intro LCDUI display.
	*/
	public final int showIntro() {
		// Stop any LCDUI tasks that are running
		this.state = 0;
		// Preload the resources needed for the intro screen
		try {
			super.loadResourceChunk(1570240, 0);
			loadingSprite = new Sprite(1, 1, 689965701, this, 2);

			super.loadResourceChunk(1570240, 0);
			this.soundId = super.loadSound(59281196);
		} catch (IOException ioException) {
		}

		// Load the prefs
		Font textFont = super.selectFont(64, 0, 10);
		lineHeight = textFont.getHeight() + 4;
		// readIntArray creates the prefs array first, and the stored "Prefs" are then read
		// into that same array.
		ChaseMIDlet.prefs = super.readIntArray(3046594);
		super.readIntsFromStore("Prefs", ChaseMIDlet.prefs);
		super.readIntsFromStore("Hiscores", ChaseMIDlet.hiscores);

		graphics.setColor(0);
		graphics.fillRect(0, 0, renderer.screenWidth, renderer.screenHeight);

		while (state < 255) {
			switch (state) {
			case 0: {
				clearScreen();
				loadingSprite.drawClipped(
						(renderer.screenWidth - loadingSprite.frameWidth) >> 1,
						(renderer.screenHeight - loadingSprite.frameHeight) >> 1, 0);
				// The loading sprite stays on screen until consumeDirty reports true. State 1 then
				// ends the loop.
				if (super.consumeDirty()) {
					state++;
				}
				break;
			}
			case 1:
				state = 255;
				break;
			default:
				break;
			}
			super.sleepFrame(50);
		}

		// Clean up
		loadingSprite.release();
		loadingSprite = null;
	   	System.gc();
		
		// Start the main menu
		return runMenu();
	}
	
	/**
	* Shows the splash screen.
	*/
	public final void showSplash() {
		Sprite splashSprite = null;
		int splashCount = 0;
		int destX = 0;
		int destY = 0;
		int currentHeight = 0;
		
		// Load the prefs
		super.readIntsFromStore("Prefs", ChaseMIDlet.prefs);
		// Try and preload the splash screen if possible
		super.loadResourceChunk(1570240, 0);
		try {
			splashSprite = new Sprite(1, 1, 33425798, this, 4);
		} catch (Exception exception) {
		}
		super.loadResourceChunk(1570240, 0);
		
    	// Calculate the screen position
		destX = (renderer.backBufferWidth - splashSprite.frameWidth) / 2;
		destY = (renderer.backBufferHeight - splashSprite.frameHeight) / 2;
		
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, renderer.screenWidth, renderer.screenHeight);
	    renderer.setDelay(100);
		super.clearScreen();
		super.consumeDirty();
		while (state < 7) {
			// Reveal the splash from the top down
			currentHeight += 3;
			// The reveal grows 3 px per frame and is not allowed past the frame height.
			if (currentHeight > splashSprite.frameHeight) {
				currentHeight -= 3;
			}
			super.graphics.setClip(destX, destY, splashSprite.frameWidth, currentHeight);
			splashSprite.drawFrame(destX, destY, 0);
			super.sleepFrame(50);
			// A key first completes the reveal, then ends the splash
			if (super.consumeDirty()) {
				if (currentHeight < splashSprite.frameHeight) {
					currentHeight = splashSprite.frameHeight;
				}
				else {
					state = 7;
				}
			}
			if (++splashCount >= 150) {
				state = 7;
			}
		}
	   	splashSprite.release();
	}
	
	/**
	 * Runs the menu system and returns the chosen return code.
	 */
	public final int runMenu() {
		Image menuSprite = null;
		Image menuBarUpArrow = null;
		Image menuTabsImg = null;
		Sprite itemSprite = null;
		int menuId = -1;
		int maxVisible = 0;
		int menuNextId = -1;
		int returnCode = 0;
		int textFlash = 0;
		int currentSelection = 0;
		int lastSel = 0;
		int controlIndex = 0;
		int menuIndex = 0;
	   	
	   	// Load the menu images and labels
	   	try {
			super.loadResourceChunk(1570240, 0);
			this.soundId = super.loadSound(59281196);
			menuSprite = super.readImage(49902742);
			menuBarUpArrow = super.readImage(17790560);
			menuTabsImg = super.readImage(4159208);
			itemSprite = new Sprite(2, 1, 10057235, this, 2);
			String[] menuLabelsList = super.readStringArray(15824958);
			// Labels are read as one flat list and dealt out in the row order of menuActions. The
			// list therefore needs at least 6+7+4+7 = 24 entries, and reordering menuActions
			// reorders which label belongs to which action.
			menuLabels = new String[menuActions.length][];
			int index = 0;
			for (int i = 0; i < menuActions.length; i++) {
				menuLabels[i] = new String[menuActions[i].length];
				for (int j = 0; j < menuActions[i].length; ++j) {
					menuLabels[i][j] = menuLabelsList[index++];
				}
			}
	   	}
	   	catch (Exception exception) {
	   	}
	    
	    // Stop any LCDUI tasks that are running
	   	super.getPendingCode();
		// Clears a code and action left over from before the menu opened.
		pendingAction = 0;
		state = 0;
		
		int spacingCounter = 0;
		// A prefs[7] value of 2 or more selects menu 3, which adds return code 4 as its first
		// entry. playStory stores (stage << 2) + 2 there for any stage above 0, while the level
		// tour and the first story set it to 1, which keeps menu 0.
		if (ChaseMIDlet.prefs[7] >= 2) {
			menuIndex = 3;
		}
		Font itemFont = super.selectFont(64, 0, 10);
		// Spreads the item sprite height, less 10, over the main menu rows. A result below 1 is
		// clamped so rows never collapse to nothing.
		int menuItemHeight = (itemSprite.frameHeight - 10) / menuLabels[0].length - 1;
		if (menuItemHeight < 1) {
			menuItemHeight = 1;
		}
		do {
			// Draw the logo and surrounding box
			int logoWidth = menuSprite.getWidth();
			int logoX = (renderer.screenWidth - logoWidth) >> 1;
			int logoHeight = itemSprite.frameHeight / 7;
			int menuY = (renderer.screenHeight - ((menuSprite.getHeight() << 1) + itemSprite.frameHeight)) >> 1;
			// Keeps the box on screen when the logo and box are taller than the display.
			if (menuY < 0) {
				menuY = 0;
			}
			
			super.clearScreen();
			
			// Draw the title
			super.graphics.setFont(itemFont);
			super.graphics.drawImage(menuSprite, logoX, menuY, Graphics.TOP | Graphics.LEFT);
			menuY += menuSprite.getHeight();
			itemSprite.drawClipped(logoX, menuY, 0);
			itemSprite.drawClipped(logoX + logoWidth - itemSprite.frameWidth, menuY, 1);
			// Now draw the outer part of the box
			super.setClipToScreen();
			// - Line 1 - outer
			super.graphics.setColor(0x213142);
			super.graphics.fillRect(logoX, menuY, logoWidth, 2);
			int menuHeight = spacingCounter;
			int boxHeight = menuY + menuHeight;
			if (menuHeight > 0) {
				// Rows are laid out from the bottom of the opened box upward, leaving 10 px of
				// padding below and 4 above the rows.
				int row = boxHeight - (10 + (menuItemHeight * menuLabels[menuIndex].length) + 4);
				int boxWidth = logoWidth - (itemSprite.frameWidth << 1);
				int boxX = logoX + itemSprite.frameWidth;
				for (int i = 0; i < menuLabels[menuIndex].length; ++i) {
					int menuRowHeight;
					if (i == menuId) {
						lastSel = row;
						// The selected row grows upward by the extra height, so the rows below it
						// do not move. lastSel keeps its unexpanded top for placing the sub menu
						// text.
						row -= (maxVisible - menuItemHeight);
						menuRowHeight = maxVisible;
						super.setClipToScreen();
					}
					else {
						super.graphics.setClip(0, menuY, renderer.screenWidth, renderer.screenHeight - menuY);
						menuRowHeight = menuItemHeight;
					}
					// - Line 2 - outer
					super.graphics.setColor(0x9F9F9F);
					super.graphics.fillRect(boxX, row++, boxWidth, 1);
					// - Line 2 - inner
					super.graphics.setColor(0xE5E5E5);
					super.graphics.fillRect(boxX, row, boxWidth, menuRowHeight);
					// Check if this row is currently the one selected
					if (i == menuId) {
						// Draw the row's contents
						super.graphics.setColor(0x000000);
						super.graphics.drawString(menuLabels[menuIndex][menuId], boxX + 6, row + 4, Graphics.TOP | Graphics.LEFT);
						super.graphics.setColor(0xE0153A);
						super.graphics.fillRect(boxX, ((row + 6) + itemFont.getHeight()), boxWidth, 1);
						super.graphics.setColor(0xE27387);
						super.graphics.fillRect(boxX, ((row + 7) + itemFont.getHeight()), boxWidth, 1);
					}
					// - Line 3 - inner
					row += menuRowHeight;
					// Tabs are offset by half the tab image width per row.
					super.graphics.drawImage(menuTabsImg, boxX + 4 + (i * (menuTabsImg.getWidth() >> 1)), row - menuRowHeight + 1, Graphics.BOTTOM | Graphics.LEFT);
				}
				super.graphics.setColor(0xE5E5E5);
				super.graphics.fillRect(boxX, row, boxWidth, 10);
				boxHeight = menuY + menuHeight;
				logoWidth = boxWidth + (itemSprite.frameWidth << 1);
				logoX = boxX - itemSprite.frameWidth;
			}
			super.graphics.setClip(0, menuY, renderer.screenWidth, renderer.screenHeight - menuY);
			// - Line 3 - outer
			super.graphics.setColor(0x8C98A1);
			super.graphics.fillRect(logoX + 3, boxHeight - 3, logoWidth - 6, 1);
			super.graphics.fillRect(logoX + 1, boxHeight - 2, logoWidth - 2, 1);
			super.graphics.fillRect(logoX, boxHeight - 1, logoWidth, 1);
			// - Line 4
			super.graphics.setColor(0x626979);
			super.graphics.fillRect(logoX, boxHeight++, logoWidth, 1);
			super.graphics.fillRect((((logoWidth - 13) + 2) >> 1), boxHeight - 2, 13, 2);
			// - Line 5
			super.graphics.setColor(0x223244);
			super.graphics.fillRect(logoX, boxHeight, logoWidth, menuSprite.getHeight());
			super.graphics.drawImage(menuBarUpArrow, renderer.screenWidth >> 1, boxHeight + 2, Graphics.TOP | Graphics.HCENTER);
			// - Line 6
			boxHeight += menuSprite.getHeight();
			super.graphics.setColor(0x1F2833);
			super.graphics.fillRect(logoX, boxHeight - 2, logoWidth, 1);
			super.graphics.fillRect(logoX, boxHeight++, logoWidth, 2);
			
			// Draw the sub menu choice and its arrows when a sub menu is open
			if ((currentSelection != 0) && (state == 5)) {
				// Calculate the text/key startY
				int subMenuHeight = itemFont.getHeight() + 10;
				int rowBreak = lastSel - maxVisible;
				super.graphics.setClip(0, rowBreak, renderer.screenWidth, (maxVisible - 4));
				int drawY = (subMenuHeight + ((lastSel - subMenuHeight) >> 1)) + rowBreak;
				int drawX = (renderer.screenWidth >> 1);
				super.graphics.setColor(0x000000);

				int subMenuItem = menuActions[currentSelection][controlIndex];
				// Masking with ~0xf here, not ~0xff, keeps the toggle and key binding kinds apart
				// from their 0 to 15 slot in prefs. For example, 8200 & ~0xf is 8192, which
				// shows the toggle for prefs[8], and 16386 & ~0xf is 16384, which shows the
				// key bound in prefs[2].
				switch (subMenuItem & ~0xf) {
				// A toggle with its current value
				case 8192:
					super.graphics.drawString(menuLabels[currentSelection][controlIndex], drawX, (drawY - 1),
						Graphics.BOTTOM | Graphics.HCENTER);
					// The same 4 limit as the toggle action: 0 shows Off, 1 to 3 show On, and
					// anything higher shows n/a.
					if (ChaseMIDlet.prefs[subMenuItem & 0xf] < 4) {
						if (ChaseMIDlet.prefs[subMenuItem & 0xf] == 0) {
							super.graphics.drawString("Off", drawX, (drawY + 1),
									Graphics.TOP | Graphics.HCENTER);
						}
						else {
							super.graphics.drawString("On", drawX, (drawY + 1),
									Graphics.TOP | Graphics.HCENTER);
						}
					}
					else {
						super.graphics.drawString("n/a", drawX, (drawY + 1),
								Graphics.TOP | Graphics.HCENTER);
					}
					break;
				// A key binding with the name of its key
				case 16384:
					super.graphics.drawString(menuLabels[currentSelection][controlIndex], drawX, (drawY - 1),
							Graphics.BOTTOM | Graphics.HCENTER);
					super.graphics.drawString(renderer.getKeyName(ChaseMIDlet.prefs[subMenuItem & 0xf]), drawX, (drawY + 1),
							Graphics.TOP | Graphics.HCENTER);
					break;
				// Any other choice shows its label only
				default:
					super.graphics.drawString(menuLabels[currentSelection][controlIndex], drawX, (drawY - (itemFont.getHeight() >> 1)),
							Graphics.TOP | Graphics.HCENTER);
					break;
				}
				
				// Draw lhs and rhs arrows
				drawX = (((renderer.screenWidth - menuSprite.getWidth()) >> 1) + itemSprite.frameWidth) + 4;
				if (textFlash < 13) {
					super.graphics.drawString("<<", drawX, (drawY - (itemFont.getHeight() >> 1)),
							Graphics.TOP | Graphics.LEFT);
					super.graphics.drawString(">>", ((renderer.screenWidth) - drawX), (drawY - (itemFont.getHeight() >> 1)),
							Graphics.TOP | Graphics.RIGHT);
				}
			}

			// Switch between the various states
			switch (state) {
			// Open the menu box
			case 0: {
				spacingCounter += 4;
				if (spacingCounter >= itemSprite.frameHeight) {
					spacingCounter = itemSprite.frameHeight;
					state++;
					menuNextId = 0;
				}
				break;
			}
			// Open the selected row
			case 1: {
				menuId = menuNextId;
				// A row opens 6 px per frame, up to the text height plus 16. When a sub menu is
				// open, it opens to lastSel instead.
				int innerWidth = itemFont.getHeight() + 16;
				if (currentSelection != 0) {
					innerWidth = lastSel;
				}
				maxVisible += 6;
				if (maxVisible >= innerWidth) {
					maxVisible = innerWidth;
					state = 5;
				}
				break;
			}
			// Close the selected row
			case 2: {
				maxVisible -= 6;
				if (maxVisible <= menuItemHeight) {
					maxVisible = menuItemHeight;
					state = 1;
				}
				break;
			}

			// Wait for a key to bind to the selected control
			case 4: {
				int subMenuHeight = itemFont.getHeight() + 10;
				int rowBreak = lastSel - maxVisible;
				super.graphics.setClip(0, rowBreak, renderer.screenWidth, (maxVisible - 4));
				int drawY = (subMenuHeight + ((lastSel - subMenuHeight) >> 1)) + rowBreak;
				int drawX = (renderer.screenWidth >> 1);
				super.graphics.setColor(0x000000);
				int subMenuItem = menuActions[currentSelection][controlIndex];
				super.graphics.drawString("Press a key...", drawX, (drawY - (itemFont.getHeight() >> 1)),
						Graphics.TOP | Graphics.HCENTER);
				// Wait for the key to be pressed
				super.consumeDirty();
				super.sleepFrame(0);
				while (!super.consumeDirty()) {
					super.sleepFrame(50);
				}
				// Store the key in the preferences
				ChaseMIDlet.prefs[subMenuItem & 0xf] = super.getPendingCode();
				pendingAction = 0;
				state = 5;
				break;
			}

			// Hiscores
			case 100: {
				// Resetting these fields makes the box reopen from scratch after the full-screen
				// display returns.
				showHiscores();
				state = 0;	
				spacingCounter = 0;
				maxVisible = 0;
				menuId = -1;
				break;
			}
			
			// Scrolling text
			case 101: {
				showScrollingText();
				state = 0;
				spacingCounter = 0;
				maxVisible = 0;
				menuId = -1;
				break;
			}

			// States 253-254 close the selected row and then the box
			case 253:
				// The selected row closes first, then state 254 closes the box 4 px per frame. The
				// loop exits one frame after the box reaches 0.
				if (maxVisible > 0) {
					maxVisible -= 4;
					break;
				}
				menuId = -1;
				state++;
				break;
			case 254:
				if (spacingCounter == 0) {
					state++;
				}
				spacingCounter -= 4;
				if (spacingCounter <= 0) {
					spacingCounter = 0;
				}
				break;
			default:
				break;
			}
			
			// Handle any key presses
			switch (pendingAction) {
			case 1: {
				// Up and down are ignored while the box is opening (state 0) or closing (254). A
				// move first closes the current row (state 2), and then state 1 opens menuNextId.
				if ((state >= 1) && (state < 254)) {
					menuNextId = menuId - 1;
					if (menuNextId < 0) {
						menuNextId += menuLabels[menuIndex].length;
					}
					currentSelection = 0;
					state = 2;
				}
				break;
			}
			case 2: {
				if ((state >= 1) && (state < 254)) {
					menuNextId = menuId + 1;
					if (menuNextId >= menuLabels[menuIndex].length) {
						menuNextId -= menuLabels[menuIndex].length;
					}
					currentSelection = 0;
					state = 2;
				}
				break;
			}
			case 3: {
				// The short circuit means controlIndex is only decremented in states above 1. The
				// wrap then adds the length of the open sub menu.
				if ((state > 1) && (--controlIndex < 0)) {
					controlIndex += menuLabels[currentSelection].length;
				}
				break;
			}
			case 4: {
				if (state > 1) {
					controlIndex++;
					if (controlIndex >= menuLabels[currentSelection].length) {
						controlIndex -= menuLabels[currentSelection].length;
					}
				}
				break;
			}
			// Perform the selected action
			case 5: {
				// Select is ignored until the first row has finished opening.
				if (state > 1) {
					int subMenuItem;
					if (currentSelection != 0) {
						subMenuItem = menuActions[currentSelection][controlIndex];
					}
					else {
						subMenuItem = menuActions[menuIndex][menuId];
					}
					super.stopSound(this.soundId);
			    	playSound(this.soundId, 1, 1);

					// The action word splits into a kind in the bits above 0xff and a target in
					// the low byte. For example, 514 (0x202) opens sub menu 2, 32868 (0x8064)
					// switches to state 100 (the hiscores), and 65791 (0x100FF) closes the menu
					// with return code 255.
					switch (subMenuItem & ~0xff) {
					// Open a sub menu
					case 512: {
						state = 1;
						currentSelection = subMenuItem & 0xff;
						controlIndex = 0;
						break;
					}
					case 8192: {
						// Only values 0 and 1 toggle. A value of 4 or more is left as it is and
						// shown as "n/a".
						if (ChaseMIDlet.prefs[subMenuItem & 0xf] < 4) {
							if (ChaseMIDlet.prefs[subMenuItem & 0xf] == 0) {
								ChaseMIDlet.prefs[subMenuItem & 0xf] = 1;
							}
							else {
								ChaseMIDlet.prefs[subMenuItem & 0xf] = 0;
							}
						}
						prefsChanged = true;
						break;
					}
					case 16384: {
						state = 4;
						prefsChanged = true;
						break;
					}
					case 32768: {
						// The target state is taken from the low byte, for example 100 for the
						// hiscores.
						state = subMenuItem & 0xff;
						break;
					}
					// Close the menu with a return code
					case 65536: {
						returnCode = subMenuItem & 0xff;
						state = 253;
						break;
					}
					default:
						break;
					}
				}
				break;
			}
			default:
				break;
			}
			pendingAction = 0;
			
			// Perform the text flash effect
			if (textFlash++ >= 25) {
				textFlash = 0;
			}
	   		super.sleepFrame(50);
		} while (state < 255);
		// Save preferences if any changed
		if (prefsChanged) {
			// Preferences are written once on exit rather than on every change.
			super.writeIntsToStore("Prefs", ChaseMIDlet.prefs);
			prefsChanged = false;
		}
		// Show the loading screen
		if (returnCode != 255) {
			super.setClipToScreen();
			super.graphics.setColor(0xFFFFFF);
			super.graphics.drawString("Loading...", (renderer.screenWidth >> 1), itemFont.getHeight(),
					Graphics.HCENTER | Graphics.TOP);
			super.sleepFrame(0);
		}
		if (itemSprite != null) {
			itemSprite.release();
		}
		System.gc();
		return returnCode;
	}

	public final void itemStateChanged(Item item) {
		this.inputText=((TextField)item).getString();
	}

	public final void commandAction(Command command, Displayable displayable) {
		ChaseMIDlet.display.setCurrent((Displayable)null);
		inputText=nameField.getString();
		// Index 0 is the text field, the only item appended to the form.
		hiscoreForm.delete(0); //remove the text field from the form
		nameField=null;
		hiscoreForm.removeCommand(okCommand); //remove the command from the form
		okCommand=null;
		hiscoreForm=null;
		ChaseMIDlet.display.setCurrent(super.renderer);
	}
	
	/**
	* Asks for the initials of the hiscore slot ChaseMIDlet.pendingKey and shows the table.
	*/
	public final void handlePendingKey() {
		showHiscores();
	}

	/**
	* Shows the hiscores.
	*/
	public final void showHiscores() {
		Sprite letterSprite = null;
		int numDispRows = 0;
		int flashCounter = 0;
		Font hiscoreFont = null;		
	   	// Prompt the user for their name if they just got into the hiscores
		if (ChaseMIDlet.pendingKey >= 0) {
			this.hiscoreForm=new Form("Hiscore");
			// The text field accepts at most three characters, the size of the name slots.
			this.nameField=new TextField("Enter you initials:","",3,TextField.ANY);
			this.hiscoreForm.append(nameField);
			this.hiscoreForm.addCommand(okCommand=new Command("OK",Command.OK,1));
			this.hiscoreForm.setItemStateListener(this);
			this.hiscoreForm.setCommandListener(this);
			ChaseMIDlet.display.setCurrent((Displayable)hiscoreForm);
			// Polls every 500 ms until commandAction clears hiscoreForm on the UI thread.
			while (hiscoreForm!=null) {
				try{Thread.sleep(500);}catch(Exception e){}
			}
		   	System.gc();
			
			// Save their 3 letter name into the hiscore table at the correct position
			for (int di = 0; di < 3; ++di) {
				// Missing letters are padded with spaces (32), so the entry always holds three
				// characters.
				if ((inputText != null) && (di < inputText.length())) {
					ChaseMIDlet.hiscores[ChaseMIDlet.pendingKey + di + 1] = (int)inputText.charAt(di);
				}
				else {
					ChaseMIDlet.hiscores[ChaseMIDlet.pendingKey + di+1] = 32;
				}
			}
		}
		try {
			this.soundId = super.loadSound(59281196);
			super.loadResourceChunk(1570240, 0);
			topSprite = new Sprite(1, 1, 211235438, this, 2);
			barImage = super.readImage(5981085);
			iconImage = super.readImage(3687371);
			
			super.loadResourceChunk(1570240, 0);
			rowSprite = new Sprite(5, 1, 57370507, this, 2);
			letterSprite = new Sprite(1, 1, 15169288, this, 2);
			
			// Prepare the band segment information
			xSteps = new int[32];
			yOffsets = new int[32];
			// Row b uses mi = 256 - 8*b. For b = 0, mx = 1024 >> 7 = 8, which gives xSteps 4 and
			// yOffsets 15872. For b = 31, mi = 8 and mx = 0, which gives xSteps 0 and yOffsets
			// 496, so rows shrink toward the top of the band.
			int b = 0;
			int mi = 256;
			while (b < 32) {
				int mx = (mi * 4) >> 7;
				if ((mx & 1) != 0) {
					mx += 2;
				}
				xSteps[b] = mx >> 1;
				yOffsets[b] = 62 * mi;
				b++;
				mi -= 8;
			}
			super.selectFont(64, 3, 4);
			hiscoreFont = super.selectFont(64, 0, 16);
			lineHeight = hiscoreFont.getHeight() + 4;
		}
		catch (IOException ioException) {
		}
		
		// Spare height is split into five equal gaps around the four rows.
		int space = (renderer.screenHeight - rowSprite.frameHeight * 4) / 5;
		int yPos = space;
		int yPosStep = space;
		// Spare width across a row is split into four equal gaps.
		int xPos = (((renderer.screenWidth - rowSprite.frameWidth) - letterSprite.frameWidth) - barImage.getWidth()) >> 2;
		int letterYOff = (rowSprite.frameHeight - letterSprite.frameHeight) >> 1;
		int drawY = (rowSprite.frameHeight - barImage.getHeight()) >> 1;
		int boxYOff = letterYOff + 5 + ((letterSprite.frameHeight - 5 - hiscoreFont.getHeight()) >> 1);
		charWidth = barImage.getWidth() >> 3;
		state++;
		int hiscoreBarSegPos = 0;
		do {
			// Clear the back buffer
			super.graphics.setClip(0, 0, renderer.backBufferWidth, renderer.backBufferHeight);
			super.graphics.setColor(0x04082B);
			super.graphics.fillRect(0, 0, renderer.backBufferWidth, renderer.backBufferHeight);
			
			// Draw the color bands
			drawBands(renderer.screenHeight - 58, 58, hiscoreBarSegPos, 2);
			hiscoreBarSegPos = (hiscoreBarSegPos + 12) & 0x7f;
			int row = (renderer.backBufferWidth >> 1) - 8;
			int rowY = yPos;		
			super.graphics.setFont(hiscoreFont);		
			// If the timer expired, add another row if necessary
			if (flashCounter++ >= 20) {
				flashCounter = 0;
				if (numDispRows < 4) {
					super.consumeDirty();
					numDispRows++;
				}
			}
			super.graphics.setFont(hiscoreFont);
	
			// Draw the visible hiscore rows
			for (int i = 0; i < numDispRows; ++i) {
				// Each hiscore entry takes four ints: a mask followed by three character codes. A
				// mask of 0 or less ends the table.
				int mask = ChaseMIDlet.hiscores[i << 2];
				if (mask <= 0) {
					break;
				}
				super.setClipToScreen();
				super.graphics.setColor(0x2020FF);
				// The just-entered row flashes during frames 9 to 20 of each 21-frame cycle.
				if (((i << 2) == ChaseMIDlet.pendingKey) && (flashCounter >= 9)) {
					super.graphics.fillRect(0, rowY, renderer.screenWidth, rowSprite.frameHeight);
				}
				int xPos2 = xPos;
				letterSprite.drawClipped(xPos2, rowY + letterYOff, 0);
				
				// Draw the players name
				inputText = null;
				inputText = ((char)ChaseMIDlet.hiscores[(i << 2) + 1]) +
						String.valueOf((char)ChaseMIDlet.hiscores[(i << 2) + 2]) +
						String.valueOf((char)ChaseMIDlet.hiscores[(i << 2) + 3]);
				super.setClipToScreen();
				super.graphics.setColor(0x000000);
				super.graphics.drawString(inputText, xPos2 + (letterSprite.frameWidth >> 1), rowY + boxYOff, Graphics.HCENTER | Graphics.TOP);
				xPos2 += letterSprite.frameWidth + xPos;
	
				// The low three bits minus 1 select one of the five row frames, so they must be 1
				// to 5.
				rowSprite.drawClipped(xPos2, rowY, (mask & 7) - 1);
				xPos2 += rowSprite.frameWidth + xPos;
				
				// Draw the icon and the score bar
				super.setClipToScreen();
				super.graphics.drawImage(iconImage, xPos2, rowY + drawY, Graphics.TOP | Graphics.LEFT);
				// The bar is clipped to mask >> 8 units of one eighth of the bar width, so a value
				// of 8 shows the whole bar.
				super.graphics.setClip(xPos2, rowY + drawY, charWidth * (mask >> 8), 8);
				super.graphics.drawImage(barImage, xPos2, rowY + drawY, Graphics.TOP | Graphics.LEFT);
				
				rowY += (rowSprite.frameHeight + yPosStep);
			}
	
			// Exit once all rows are shown and a key has been pressed
			super.sleepFrame(50);
		} while ((numDispRows <= 3) || (!super.consumeDirty()));
		// Clears the pending entry so the next visit does not prompt for a name again.
		ChaseMIDlet.pendingKey = -1;
		super.writeIntsToStore("Hiscores", ChaseMIDlet.hiscores);
		// Clean up
		topSprite.release();
	   	topSprite = null;
	   	rowSprite.release();
		rowSprite = null;
		letterSprite.release();
		xSteps = null;
		yOffsets = null;
	}

	/**
	* Shows the five level scenes one after the other, then the scrolling text.
	*/
	public final void showLevelTour() {
		Sprite cornerSprite = null;
		Image scrollTopImage = null;
		Image scrollEndImage = null;
		int scrollY = 0;
		int scrollLimit = 0;
		int shake = 10;
		int level = 0;
		int bandPos = 0;
		String[] messagesList = null;
		// Written at once, so the menu state is stored even if the tour is left early.
		ChaseMIDlet.prefs[7] = 1;
		super.writeIntsToStore("Prefs", ChaseMIDlet.prefs);
		try {
			super.loadResourceChunk(1570240, 0);
			curtainImage = super.readImage(3372156);
			scrollTopImage = super.readImage(5271289);
			scrollEndImage = super.readImage(5336784);
			cornerSprite = new Sprite(2, 1, 20803361, this, 2);
			messagesList = super.readStringArray(37255676);
			
			// Prepare the band segment information
			xSteps = new int[32];
			yOffsets = new int[32];
			int b = 0;
			int mi = 256;
			while (b < 32) {
				int mx = (mi * 4) >> 7;
				if ((mx & 1) != 0) {
					mx += 2;
				}
				xSteps[b] = mx >> 1;
				yOffsets[b] = 62 * mi;
				b++;
				mi -= 8;
			}
		}
		catch (IOException ioException) {
		}
		Font textFont = super.selectFont(64, 0, 10);
		int bandTop = ((renderer.backBufferHeight >> 1) - 52) >> 1;
		int boxX = 12;
		int scrollTop = (renderer.backBufferHeight >> 1) + 8;
		int scrollStart = scrollTop;
		
		// The ruled text area that the message is typed into
		Image textImage = super.getOrCreateImage(268435455, renderer.backBufferWidth - 24, 10 * textFont.getHeight());
		Graphics textGraphics = textImage.getGraphics();
		textGraphics.setColor(0xFFFFFF);
		textGraphics.fillRect(0, 0, textImage.getWidth(), textImage.getHeight());
		// Rule lines start at the baseline and repeat every font height + 2, so each typed line
		// sits on one.
		for (int i = textFont.getBaselinePosition(); i < textImage.getHeight(); i += textFont.getHeight() + 2) {
			textGraphics.setColor(0xC0C0C0);
			textGraphics.fillRect(0, i, textImage.getWidth(), 1);
		}
		super.getPendingCode();
		do {
			try {
				super.loadResourceChunk(1570240, 0);
				topSprite = new Sprite(1, 1, levelImageIds[level], this, 2);
				if (level >= 4) {
					super.loadResourceChunk(1570240, 0);
				}
				rowSprite = new Sprite(levelTextIds[level], this, 2);
			}
			catch (IOException ioException) {
			}
			int spriteX = (renderer.screenWidth >> 1) - (rowSprite.frameWidth >> 1);
			rowSprite.setCurrentFrame(1);
			int curtainHeight = -100;
			int holdCount = 0;
			do {
				super.clearScreen();
				
				// Draw the band with the level character
				super.graphics.setClip(12, bandTop, renderer.screenWidth - 24, 52);
				super.graphics.setColor(bgColors[level]);
				super.graphics.fillRect(0, 0, renderer.backBufferWidth, renderer.backBufferHeight);
				drawBands(bandTop, 52, bandPos, level);
				rowSprite.drawClipped(spriteX, bandTop + 50 - rowSprite.frameHeight, 0);
				bandPos = (bandPos + 12) & 0x7f;
				
				// Slide the curtain down over the band
				if (curtainHeight >= 0) {
					super.graphics.setClip(12, bandTop, renderer.screenWidth - 24, curtainHeight);
					for (int x = 0; x < renderer.screenWidth; x += 24) {
						super.graphics.drawImage(curtainImage, 12 + x, bandTop, Graphics.TOP | Graphics.LEFT);
					}
				}
				// The curtain starts 100 px above, so it appears after 25 frames and covers the 52
				// px band after 38. holdCount then counts frames, and 50 are needed, together with
				// the full message, before the next scene.
				if (curtainHeight < 52) {
					curtainHeight += 4;
				}
				else {
					holdCount++;
				}
				
				// Draw the text box frame
				if (renderer.screenHeight >= 100) {
					super.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
					scrollTop -= 8;
					for (int x = 0; x < renderer.screenWidth; x += scrollTopImage.getWidth()) {
						super.graphics.drawImage(scrollTopImage, x, scrollTop, Graphics.TOP | Graphics.LEFT);
					}
					super.graphics.drawImage(scrollEndImage, 0, scrollTop, Graphics.TOP | Graphics.LEFT);
					super.graphics.drawImage(scrollEndImage, renderer.screenWidth - scrollEndImage.getWidth(), scrollTop, Graphics.TOP | Graphics.LEFT);
					scrollTop += 8;
					super.graphics.setColor(0xFFFFFF);
					super.graphics.fillRect(0, scrollTop, renderer.screenWidth, scrollTop);
					super.graphics.setColor(0xD5D5D5);
					super.graphics.fillRect(0, scrollTop, 8, scrollTop);
					super.graphics.fillRect(renderer.screenWidth - 8, scrollTop, 8, scrollTop);
					super.graphics.setColor(0xC0C0C0);
					super.graphics.fillRect(8, scrollTop, 1, scrollTop);
					super.graphics.fillRect(renderer.screenWidth - 9, scrollTop, 1, scrollTop);
				}
				
				// Type the message, a key shows it at once
				if (charIndex < messagesList[level].length() - 1) {
					drawText(textImage, textGraphics, messagesList[level], 1, textFont);
					// The corner sprites jiggle 0/5 px with each typed character and are pushed
					// out 10 px once the message is complete.
					if (shake == 0) {
						shake = 5;
					}
					else {
						shake = 0;
					}
					playSound(soundId, 1, 1);
					// A key only completes the message after more than two characters are shown. A
					// key pressed earlier is consumed and dropped.
					if (super.consumeDirty() && (charIndex > 2)) {
						drawText(textImage, textGraphics, messagesList[level], 9999, textFont);
						shake = 10;
					}
				}
				else if (holdCount >= 50) {
					// Move on to the next level scene
					level++;
					charIndex = 0;
					textX = 0;
					textY = 0;
					textGraphics.setColor(0xFFFFFF);
					textGraphics.fillRect(0, 0, textImage.getWidth(), textImage.getHeight());
					for (int i = textFont.getBaselinePosition(); i < textImage.getHeight(); i += textFont.getHeight() + 2) {
						textGraphics.setColor(0xC0C0C0);
						textGraphics.fillRect(0, i, textImage.getWidth(), 1);
					}
					break;
				}
				
				// Scroll the text area upwards as lines are added
				if (renderer.screenHeight >= 100) {
					super.graphics.setClip(0, scrollTop, renderer.screenWidth, renderer.screenHeight - super.graphics.getFont().getHeight());
					if (textY + textFont.getHeight() - scrollLimit >= scrollStart) {
						scrollLimit += textFont.getHeight() + 2;
					}
					scrollY += 4;
					if (scrollY > scrollLimit) {
						scrollY = scrollLimit;
					}
					super.graphics.drawImage(textImage, boxX, scrollTop - scrollY, Graphics.TOP | Graphics.LEFT);
					cornerSprite.drawClipped(0 - shake, renderer.screenHeight + shake - cornerSprite.frameHeight, 0);
					cornerSprite.drawClipped(renderer.screenWidth - cornerSprite.frameWidth + shake, renderer.screenHeight - cornerSprite.frameHeight + shake, 1);
				}
				super.sleepFrame(50);
			} while (level <= 4);
		} while (level <= 4);
		curtainImage = null;
		xSteps = null;
		yOffsets = null;
		topSprite.release();
		topSprite = null;
		rowSprite.release();
		rowSprite = null;
		showScrollingText();
	}
	
	/**
	* Shows the scrolling text.
	*/
	public final void showScrollingText() {
		// Create the rolling text messages
		int msgYDsp = 0;
		int lineCount = 0;
		int indexA = 0;
		int indexB = 0;
		boolean newLnLn = false;
		String[] creditersList = null;
		super.loadResourceChunk(1570240, 0);
		try {
			creditersList = super.readStringArray(37255676);
		}
		catch (Exception exception) {
		}
		// Entry 5 of the same string list that holds the five level tour messages (entries 0 to
		// 4).
		String scrollText = creditersList[5];
		int wordEndSpace = renderer.screenWidth - 10;
		Font scrollingTextFont = super.selectFont(64, 0, 10);
		super.graphics.setFont(scrollingTextFont);
		// At most 32 wrapped lines are kept, and the split loop stops when they are full.
		String[] creditsMessages = new String[32];
		do {
			// Find the end of the next word
			int indexC = scrollText.indexOf(' ', indexA);
			int indexD = scrollText.indexOf('\n', indexA);
			if (indexC < 0) {
				indexC = scrollText.length();
			}
			if (indexD < 0) {
				indexD = scrollText.length();
			}
			if (indexD < indexC) {
				indexC = indexD;
				newLnLn = true;
			}
			if (indexC >= (scrollText.length() - 1)) {
				newLnLn = true;
			}
			if (scrollingTextFont.substringWidth(scrollText, indexB, indexC - indexB) <= wordEndSpace) {
				indexA = indexC;
			}
			else {
				indexA--;
				newLnLn = true;
			}
			if (newLnLn == true) {
				creditsMessages[lineCount++] = scrollText.substring(indexB, indexA);
			}
			
			// Skip the spaces and line breaks up to the next word
			while ((++indexA < scrollText.length()) && ((scrollText.charAt(indexA) == ' ') || (scrollText.charAt(indexA) == '\n'))) {
			}
			if (newLnLn == true) {
				newLnLn = false;
				indexB = indexA;
			}
		} while ((indexA < scrollText.length()) && (lineCount < 32));
		
		msgYDsp = (renderer.screenHeight + 10);
		int yPos = 0;
		
		do {
			// Clear the back buffer
			super.setClipToScreen();
			super.graphics.setColor(0xFFFFFF);
			super.graphics.fillRect(0, 0, renderer.screenWidth, renderer.screenHeight);
			
			yPos = 0;
			for (int scanIndex = 0; scanIndex < creditsMessages.length; ++scanIndex) {
				if (creditsMessages[scanIndex] != null) {
					int countDown = msgYDsp + yPos;
					int yLightning = 0;
					// Fade the lines near the top and bottom edges
					if ((countDown < 16) && (countDown > -16)) {
						// Lines within 16 px of the top fade toward white, the background. At -16
						// the gray is 255 and at 15 it is 7. Near the bottom, a distance of 1
						// gives 239 and a distance of 15 gives 15.
						yLightning = 255 - ((countDown + 16) << 3);
					}
					else if (((renderer.backBufferHeight) - countDown > 0) && (((renderer.backBufferHeight) - countDown) < 16)) {
						yLightning = 255 - (((renderer.backBufferHeight) - countDown) << 4);
					}
					
					super.graphics.setColor(yLightning, yLightning, yLightning);
					int xLightning = (renderer.screenWidth >> 1);
					// The last two lines stop in the middle of the screen
					int lineMarker = scanIndex - (lineCount - 2);
					if ((lineMarker >= 0) && (countDown < ((renderer.screenHeight >> 1) + (lineMarker * scrollingTextFont.getHeight())))) {
						countDown = (renderer.screenHeight >> 1) + (lineMarker * scrollingTextFont.getHeight());
						super.graphics.setColor(0x000000);
					}
					super.graphics.drawString(creditsMessages[scanIndex], xLightning, countDown, (Graphics.TOP | Graphics.HCENTER));
				}
				yPos += graphics.getFont().getHeight();
			}
			// yPos counts all 32 slots, including empty ones, so the display ends only once that
			// whole height has scrolled above the top.
			if (((msgYDsp + yPos) <= 0)) {
				return;
			}
	
			msgYDsp -= 2;
			frameCounter++;
			super.sleepFrame(50);
		} while ((frameCounter <= 3) || (!super.consumeDirty()));
	}
	
	/**
	 * Plays the story sequence shown between levels.
	 *
	 * @param levelNum The kind of sequence to play.
	 * @param topScore The page of the sequence.
	 */
	public final int playStory(int levelNum, int topScore) {
		Sprite storySprite = null;
		Image ornateEndImage = null;
		Image ornateBgImage = null;
		int scrollCount = 0;
		int levelCounter = 0;
		int textScroll = 0;
		int textScrollLimit = 0;
		int animIndex = 0;
		int animDelay = 0;
		byte animFrame = 0;
		int stage = topScore;

		// Nothing is shown for this kind
		if (levelNum == 2) {
			return 0;
		}

		super.loadResourceChunk(1570240, 0);
		soundId = super.loadSound(59281196);
		Image ornateTopImage = null;
		Sprite bullSprite = null;
		Sprite splashSprite = null;
		String[] messagesList = null;
		byte[] animationSequence = null;
		int levelMsgPage = 0;
		int bullYOff = 0;
		int ornateTileHeight = 0;
		int stageTimer = 0;
		textX = 0;
		textY = 0;
		charIndex = 0;

		try {
			switch (levelNum) {
			case 0:
				ChaseMIDlet.prefs[7] = 1;
			    super.writeIntsToStore("Prefs", ChaseMIDlet.prefs);
				levelMsgPage = 5;
				ornateTopImage = super.readImage(101459318);
				messagesList = super.readStringArray(42563767);
				break;

			case 2:
				messagesList = super.readStringArray(42563767);
				levelMsgPage = 6;
				break;

			case 4:
				messagesList = super.readStringArray(26704664);
				super.loadResourceChunk(1570240, 0);
				ornateTopImage = super.readImage(211235438);
				super.loadResourceChunk(1570240, 0);
				levelMsgPage = stage;
				stageTimer = 20;
			    break;

			default: {
			   	// Store the progress
				if (stage > 0) {
				    // With stage 1 this stores 6. Any value from 2 up makes runMenu offer the
				    // extra first entry.
				    ChaseMIDlet.prefs[7] = (stage << 2) + 2;
				    super.writeIntsToStore("Prefs", ChaseMIDlet.prefs);
				}
				levelMsgPage = stage;
				ornateTopImage = super.readImage(119153129);
				splashSprite = new Sprite(4, 1, 18498320, this, 2);
				bullSprite = new Sprite(5, 1, 57370507, this, 2);
				messagesList = super.readStringArray(42563767);
				break;
			}
			}
			
			// Resources common to all sequences
			ornateBgImage = super.readImage(5271289);
			ornateEndImage = super.readImage(5336784);
			storySprite = new Sprite(2, 1, 20803361, this, 2);
			animationSequence = super.readSlice(7488487);
		}
		catch (IOException ioException) {
			ioException.printStackTrace();
		}
		if (bullSprite != null) {
			ornateTileHeight = bullSprite.frameHeight;
			bullYOff = 19 + ((32 - ornateTileHeight) >> 1);
		}

		Font largeFont = super.selectFont(64, 0, 10);
		int yPos = ((renderer.backBufferHeight >> 1) - ornateTopImage.getHeight()) >> 1;
		int xPos = (renderer.backBufferWidth - 90) >> 1;
		int xPos2 = 12;
		int yPos2 = (renderer.backBufferHeight >> 1);
		if (yPos2 < (yPos + ornateTopImage.getHeight())) {
			yPos2 = (yPos + ornateTopImage.getHeight()) + 2;
		}
		int yPos3 = (renderer.screenHeight - yPos2) - ornateBgImage.getHeight();
	   	// The ruled text area that the message is typed into
		Image savedGraphics = super.getOrCreateImage(0, renderer.backBufferWidth - 24, 13 * largeFont.getHeight());
		Graphics textGraphics = savedGraphics.getGraphics();
		textGraphics.setColor(0xFFFFFF);
		textGraphics.fillRect(0, 0, savedGraphics.getWidth(), savedGraphics.getHeight());
		for (int i = largeFont.getBaselinePosition(); i < savedGraphics.getHeight(); i += (2 + largeFont.getHeight())) {
			textGraphics.setColor(0xC0C0C0);
			textGraphics.fillRect(0, i, savedGraphics.getWidth(), 1);
		}
		super.clearScreen();
	    
		int scrollXPos = 0;
		int flashStep = 0;
		super.getPendingCode();
		while (flashStep < 254) {
			while (flashStep < 8) {
				switch (flashStep) {
				case 0: {
					// Draw the clipped scene picture, panning to the right
					super.clearScreen();
					if (ornateTopImage != null) {
						// The scene is shown through a 90x55 window. scrollXPos pans one pixel per
						// frame until the image's extra width is used up.
						super.graphics.setClip(xPos, yPos, 90, 55);
						if ((ornateTopImage.getWidth() - 90) > scrollXPos) {
							scrollXPos++;
						}
						super.graphics.drawImage(ornateTopImage, xPos - scrollXPos, yPos, Graphics.TOP | Graphics.LEFT);
					}
					if (levelNum == 4) {
						if (stage == 3) {
							super.graphics.setClip(xPos, yPos, 90, 55);
							// Draws (stageTimer - 16)/2 rows of the sprite while the timer is at
							// 16 or more. Starting from 32, that is 8 rows, dropping to none as
							// the timer runs down.
							for (int i = 0; (i < ((stageTimer - 16) >> 1)) && (stageTimer >= 16); ++i) {
								bullSprite.drawFrame(xPos, yPos + (i * bullSprite.frameHeight), 0);
							}
						}
					}
					else {
						// Draw the character entering from the right
						if (bullSprite != null) {
							int bullX = xPos + 100 - scrollXPos;
							int bullWidth = xPos + 90 - bullX;
							if (bullWidth > 32) {
								bullWidth = 32;
							}
							if (bullWidth > 0) {
								super.graphics.setClip(bullX, yPos + bullYOff, bullWidth, ornateTileHeight);
								if ((bullSprite.frameWidth - 90) > scrollXPos) {
									scrollXPos++;
								}
								bullSprite.drawFrame(bullX, yPos + bullYOff, topScore);
							}
						}
						// Animate the sprite from the frame/delay pairs of the sequence
						if ((splashSprite != null) && (animationSequence != null)) {
							if (animIndex < animationSequence.length) {
								// The sequence is read as frame/delay byte pairs, and each frame
								// is held for delay+1 frames. For example, a delay of 3 holds a
								// frame for 4 frames. After the last pair, the last frame stays on
								// screen.
								if (animDelay-- <= 0) {
									animFrame = animationSequence[animIndex++];
									animDelay = animationSequence[animIndex++];
								}
							}
							splashSprite.drawClipped(xPos + 59 - scrollXPos, yPos + 21, animFrame);
						}
					}
					
					// Draw the textbox top edge
					super.setClipToScreen();
					for (int loadCounts = 0; loadCounts < renderer.screenWidth; loadCounts += ornateBgImage.getWidth()) {
						super.graphics.drawImage(ornateBgImage, loadCounts, yPos2, Graphics.TOP | Graphics.LEFT);
					}
					super.graphics.drawImage(ornateEndImage, 0, yPos2, Graphics.TOP | Graphics.LEFT);
					super.graphics.drawImage(ornateEndImage, renderer.screenWidth - ornateEndImage.getWidth(), yPos2, Graphics.TOP | Graphics.LEFT);
					
					// Draw the textbox inner part
					int textBoxLine2Y = yPos2 + ornateBgImage.getHeight();
					int vertBoxOff = ornateEndImage.getWidth();
					super.graphics.setColor(0xFFFFFF);
					super.graphics.fillRect(0, textBoxLine2Y, renderer.screenWidth, textBoxLine2Y);
					super.graphics.setColor(0xD5D5D5);
					super.graphics.fillRect(0, textBoxLine2Y, vertBoxOff, textBoxLine2Y);
					super.graphics.fillRect((renderer.screenWidth - vertBoxOff), textBoxLine2Y, vertBoxOff, textBoxLine2Y);
					super.graphics.setColor(0xC0C0C0);
					super.graphics.fillRect(vertBoxOff, textBoxLine2Y, 1, textBoxLine2Y);
					super.graphics.fillRect((renderer.screenWidth - vertBoxOff - 1), textBoxLine2Y, 1, textBoxLine2Y);
					
					if (charIndex >= (messagesList[levelMsgPage].length() - 1)) {
						// The whole message is shown, scroll to its end and wait
						for (; textY + largeFont.getHeight() - textScroll > yPos3; textScroll += largeFont.getHeight() + 2) {
						}
						if (super.consumeDirty()) {
							flashStep = 255;
						}
						if (levelNum == 4) {
							// Sequence 4 advances on its own once the page is fully typed and
							// stageTimer runs out. The timer starts at 20 for the first page, 16
							// for the next pages and 32 for stage 3.
							if (stageTimer-- <= 0) {
								flashStep = 255;
							}
						}
					}
					else {
						// Type the next character
						if (levelCounter <= 0) {
							drawText(savedGraphics, textGraphics, messagesList[levelMsgPage], 1, largeFont);
							if (scrollCount == 0) {
								scrollCount = 5;
							}
							else {
								scrollCount = 0;
							}
							playSound(soundId, 1, 1);
						}
						else {
							levelCounter--;
						}
						
						// A key shows the whole message at once
						if (super.consumeDirty() && (charIndex > 2)) {
							drawText(savedGraphics, textGraphics, messagesList[levelMsgPage], 9999, largeFont);
							if (ornateTopImage != null) {
								scrollXPos = ornateTopImage.getWidth() - 90;
							}
							scrollCount = 10;
						}
					}
						
					// Scroll the text area upwards as lines are added
					super.graphics.setClip(0, textBoxLine2Y, renderer.screenWidth, renderer.screenHeight - super.graphics.getFont().getHeight());
					// The scroll limit grows one line (font height + 2) when the text passes the
					// visible height. textScroll then eases toward it at 4 px per frame.
					if (textY + largeFont.getHeight() - textScrollLimit >= yPos3) {
						textScrollLimit += largeFont.getHeight() + 2;
					}
					textScroll += 4;
					if (textScroll > textScrollLimit) {
						textScroll = textScrollLimit;
					}
					super.graphics.setClip(0, textBoxLine2Y, renderer.backBufferWidth, yPos3);
					super.graphics.drawImage(savedGraphics, xPos2, textBoxLine2Y - textScroll, Graphics.TOP | Graphics.LEFT);
					
					storySprite.drawClipped(0 - scrollCount, (renderer.screenHeight + scrollCount - storySprite.frameHeight), 0);
					storySprite.drawClipped((renderer.screenWidth - storySprite.frameWidth) + scrollCount, (renderer.screenHeight - storySprite.frameHeight) + scrollCount, 1);
					yPos2 = textBoxLine2Y - ornateBgImage.getHeight();
					break;
				}
				case 1:
					super.graphics.setClip(0, 0, renderer.backBufferWidth, renderer.backBufferHeight);
					super.graphics.setColor(0xFFFFFF);
					super.graphics.fillRect(0, 0, renderer.screenWidth, renderer.screenHeight);
					flashStep = 255;
					break;
				default:
					break;
				}
				super.sleepFrame(50);
			}
			 
			// Sequence 4 runs through four pages
			if ((levelNum == 4) && (++stage < 4)) {
				levelMsgPage = stage;
				stageTimer = 16;
				flashStep = 0;
				textScroll = 0;
				textScrollLimit = 0;
				animIndex = 0;
				animDelay = 0;
				animFrame = 0;
				textX = 0;
				textY = 0;
				charIndex = 0;
				
			   	// Clear the text area
				textGraphics.setColor(0xFFFFFF);
				textGraphics.fillRect(0, 0, savedGraphics.getWidth(), savedGraphics.getHeight());
				for (int i = largeFont.getBaselinePosition(); i < savedGraphics.getHeight(); i += (2 + largeFont.getHeight())) {
					textGraphics.setColor(0xC0C0C0);
					textGraphics.fillRect(0, i, savedGraphics.getWidth(), 1);
				}
				if (stage == 1) {
					scrollXPos = 0;
					ornateTopImage = null;
				   	System.gc();
					ornateTopImage = super.readImage(84869120);
				}
				if (stage == 2) {
					scrollXPos = 0;
					ornateTopImage = null;
				   	System.gc();
					ornateTopImage = super.readImage(125829768);
				}
				if (stage == 3) {
					scrollXPos = 0;
					ornateTopImage = null;
					stageTimer = 32;
					ornateTopImage = super.readImage(96798371);
					try {
						if (bullSprite != null) {
							bullSprite.release();
						}
						bullSprite = new Sprite(1, 1, 11929160, this, 2);
					}
					catch (Exception exception) {
					}
				}
				yPos = ((renderer.backBufferHeight >> 1) - ornateTopImage.getHeight()) >> 1;
			}
		}
		
		// Clean up
		super.clearScreen();
		if (bullSprite != null) {
			bullSprite.release();
		}
		if (splashSprite != null) {
			splashSprite.release();
		}
		if (storySprite != null) {
			storySprite.release();
		}
	   	System.gc();
		return 0;
	}

	/**
	 * Draws the color bands, a solid band with a sprite on top and below it
	 * rows that alternate between two patterns.
	 */
	public final void drawBands(int Y, int h, int syPos, int gType) {
		// Rows are drawn from the bottom edge (Y + h) upward, one pixel per row, for 32 rows.
		Y += h;
		int curOddEven = 0;
		int yMul = syPos;
		int modVal = 0;
		topSprite.drawFrame(0, Y - 32 - topSprite.frameHeight, 0);
		graphics.setColor(bandColors[gType]);
		graphics.fillRect(0, Y - 32, renderer.screenWidth, 32);
		for (int i = 0; i < 32; ++i) {
			// Half the row width comes from the precomputed offset. For the bottom row, 15872*3 >>
			// 9 = 93, so that row is 186 px wide. For the top row, 496*3 >> 9 = 2.
			int xScale = ((yOffsets[i] * 3) >> 9);
			int posX = ((renderer.backBufferWidth >> 1) - xScale);
	
			switch(curOddEven) {
			case 0: {
				int scaleX = xSteps[i];
				// shadeColors holds two entries per palette, chosen by gType*2 plus the odd/even
				// stripe. gType must be 0 to 4 to match the five-entry palettes.
				graphics.setColor(shadeColors[(gType << 1)+curOddEven]);
				graphics.fillRect(posX, Y, (xScale<<1), 1);
				graphics.setColor(highlightColors[gType]);
				// The top rows have an xSteps value of 0, so they get no highlight dashes.
				if (scaleX != 0) {
					// The dash position is kept in 8.8 fixed point and advanced by yOffsets[i]/256
					// px per dash. For example, 15872/256 = 62 px on the bottom row, and four
					// dashes are drawn per row.
					int x = posX << 8;
	       	  		for (int p = 0; p <= 3; ++p) {
	    				graphics.fillRect(x>>8, Y, scaleX, 1);
	    				x += yOffsets[i];
	       			}
				}
				break;
			}
			case 1:
				graphics.setColor(stripeColors[gType]);
				graphics.fillRect(0, Y, renderer.screenWidth, 1);

				graphics.setColor(shadeColors[(gType<<1)+curOddEven]);
				graphics.fillRect(posX, Y, (xScale<<1), 1);
				break;
			default:
				break;
			}
			// yMul grows by the row index (modVal >> 8 equals i), and the stripe flips every 64
			// units. Stripes therefore get thinner further up the band. syPos shifts the phase,
			// and callers animate it in steps of 12 modulo 128.
			yMul += modVal >> 8;
			if (yMul >= 64) {
				yMul -= 64;
				curOddEven ^= 1;
			}
			Y--;
			modVal += 256;
		}
	}
	
	/**
	 * Draws up to numChrs further characters of the text into the image,
	 * wrapping words at its width.
	 */
	public final void drawText(Image image, Graphics graphics, String text, int numChrs, Font font) {
		graphics.setFont(font);
		int baseY = font.getBaselinePosition();
		int startY = textY;
		// charIndex, textX and textY are the typing cursor kept between calls. The loop stops one
		// character short of the end, and callers test charIndex against length() - 1 to know the
		// text is done.
		while (charIndex < (text.length() - 1)) {
			if (numChrs-- > 0) {
				char scanChar = text.charAt(charIndex++);
				
				// Handle line breaks and word wrapping
				switch(scanChar) {
				case '\n':
					textX = 0;
					// Line advance is font height + 2, the same spacing as the rule lines drawn
					// into the text image.
					textY += (font.getHeight() + 2);
					continue;
				case ' ': {
					// Measure the next word
					int wordLen = 0;
					for (int chPos = charIndex; chPos < text.length(); ++chPos) {
						char scanChar1 = text.charAt(chPos);
						if ((scanChar1 == '\n' ) || (scanChar1 == ' ')) {
							break;
						}
						wordLen += font.charWidth(scanChar1);
					}
					// When the next word does not fit in the remaining width less 2 px, the line
					// breaks. The following non-space character is read here and drawn at the
					// start of the new line.
					if (wordLen >= ((image.getWidth() - textX) - 2)) {
						textX = 0;
						textY += (font.getHeight() + 2);
						do {
							scanChar = text.charAt(charIndex++);
						} while (scanChar == ' ');
					}
					break;
				}
				default:
					break;
				}
				// Characters below 0x20 advance nothing and are not drawn.
				if (scanChar >= (char)0x20) {
					graphics.setColor(0x000000);
					graphics.drawChar(scanChar, textX, textY,
							(Graphics.TOP | Graphics.LEFT));
					textX += font.charWidth(scanChar);
				}
			}
			else {
				break;
			}
		}
	}
	
	/**
	 * Handles canvas key releases.
	 * 
	 * @param key The key that was released.
	 */
	public final void onKeyReleased(int key) {
	}
	
	/**
	 * Handles canvas key presses.
	 * 
	 * @param key The key that was pressed.
	 */
	public final void onKeyPressed(int key) {
		// pendingAction codes are 1 for up, 2 for down, 3 for left, 4 for right and 5 for select.
		// runMenu reads them once per frame and then clears them.
		int gameAction = renderer.getGameAction(key);
		switch (gameAction) {
		case Canvas.UP:
			pendingAction = 1;
			return;
		case Canvas.LEFT:
			pendingAction = 3;
			return;
		case Canvas.RIGHT:
			pendingAction = 4;
			return;
		case Canvas.DOWN:
			pendingAction = 2;
			return;
		// Fire and the game keys select
		default:
			// In MIDP, FIRE through GAME_D are the consecutive game actions 8 to 12. This range
			// makes fire and the four game keys all select.
			if ((gameAction >= Canvas.FIRE) && (gameAction <= Canvas.GAME_D)) {
				pendingAction = 5;
			}

			// Handle keypad "fire" key
			if (key == Canvas.KEY_NUM5) {
				// Keypad 5 selects even when the device maps it to no game action.
				pendingAction = 5;
			}
			return;
		}
	}

	/**
	* Plays a sound effect if sound is enabled.
	*
	* @param soundId The ID of the sound to play.
	* @param loopCount The number of times to loop the sound.
	* @param priority The priority to play the sound at; a lower value wins.
	*/
	public final void playSound(int soundId, int loopCount, int priority) {
		System.out.print("playSound...");
		// Sound plays only while prefs[10] is exactly 1, which the 8202 preferences toggle
		// switches. The null check covers calls made before the prefs array exists.
		if ((ChaseMIDlet.prefs != null) && (ChaseMIDlet.prefs[10] == 1)) {
			super.startSound(soundId, loopCount, priority);
		}
		System.out.println("done");
	}

}
