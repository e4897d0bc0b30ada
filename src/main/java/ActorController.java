public class ActorController extends GameScreen {

	static int targetIndex;
	static int targetX;
	static int targetY;
	static int shakeOffset;
	static int shakeAmount;
	public static Actor followTarget;
	public static Actor secondaryTarget;
	public static int mode;
	public static int defaultMode;
	public static int actionState;
	public static int activeTab = 0;
	public static int maxItems = 0;
	public static Actor[] itemSlots = new Actor[9];
	public static int collectedCount = 0;
	public static Actor[] buttonPool = new Actor[9];
	public static int buttonPoolCount = 0;
	static int[][] levelCoords;
	static Sprite fontLarge, fontMedium, fontSmall;
	static Sprite chargeAnim;
	static Sprite altIconSprite;
	static String levelName;
	public static int currentSection, currentIndex;
	static final int STATE_IDLE = 0;
	static final int STATE_WALK = 1;
	static final int STATE_RUN = 2;
	static final int STATE_ATTACK = 3;
	static final int STATE_TALK = 4;
	static final int STATE_USE = 5;
	static final int STATE_DEAD = 6;
	public static Actor[] panelSlots = new Actor[6];
	public static Actor leadActor;
	public static Actor rightPanel;
	public static ActorController instance = null;
	static final int MAX_ENTITIES = 64;
	static Actor[] actors = new Actor[MAX_ENTITIES];
	static int actorCount;
	static Actor[] activeActors = new Actor[32];
	static int activeCount;
	static Actor[] minions = new Actor[32];
	static int minionCount;
	public static final int PANEL_MAIN = 0;
	public static final int PANEL_SIDE = 1;
	public static final int PANEL_CHAT = 2;
	public static final int PANEL_MAP = 3;
	public static final int PANEL_INV = 4;
	static int anchorX2;
	static int anchorY2;
	static short anchorIndex;
	static short anchorStep;
	static int cursorX2;
	static int cursorY2;

	public ActorController() {
		instance = this;
		initViewport();
	}

	// Cheat commands
	public void handleKey(int key) {
		switch (key) {
			case 17:
				GameMenuScreen.markComplete();
				GameScreen.gameState = 5;
				break;
			case 81:
				GameMenuScreen.showDebug = !GameMenuScreen.showDebug;
				break;
			case 82:
				if (GameScreen.playerState != null) {
					GameScreen.playerState.energy = 900;
					GameScreen.rowHintA = 900;
				}
				break;
			case 83:
				if (GameScreen.playerState != null) {
					GameScreen.playerState.attackRange = 1000;
					GameScreen.colHintB = 1000;
				}
				break;
			case 84:
				GameScreen.stateFlags = 0;
				break;
			case 86:
				if (GameScreen.levelKind == null)
					break;
				GameScreen.inputLocked = false;
				// The last row of mainLayer.cells is rewritten below; an empty cells array leaves
				// it untouched.
				int v_lastSubX = GameScreen.mainLayer.cells.length - 1;
				if (v_lastSubX < 0)
					break;

				// Puts the last row's column 0 three short of its final index: a row of length 10
				// gets 6.
				GameScreen.mainLayer.cells[v_lastSubX][0] = (short) (GameScreen.mainLayer.cells[v_lastSubX].length - 1 - 3);
				GameScreen.mainLayer.cells[v_lastSubX][2] = 0;
				GameScreen.mainLayer.cells[v_lastSubX][1] = 0;
				GameScreen.tickCounter++;
				break;
			case 97:
				GameMenuScreen.musicOn = !GameMenuScreen.musicOn;
				break;
			case 102:
				for (int j = 0; j < GameScreen.mainLayer.actors.length; j++) {
					// Every slot of mainLayer.actors is dereferenced, so this case requires the
					// array to hold no null entries.
					if (GameScreen.mainLayer.actors[j].category == 2 && GameScreen.mainLayer.actors[j].offsetY != -1 &&
							GameScreen.mainLayer.actors[j] != GameScreen.playerState) {
						GameScreen.mainLayer.actors[j].offsetY = -1;
					}
				}
				GameScreen.gameState = 1;
				break;
			case 103: // unlock all
				for (int j = 0; j < GameMenuScreen.levelProgress.length; j++) {
					GameMenuScreen.levelProgress[j][0] = 1;
					GameMenuScreen.levelProgress[j][1] = 1;
				}
				break;
			case 119:
				GameScreen.enterCheatMenu();
				break;
			case 136:
				if (activeActors != null) {
					// activeActors is allocated once and never reassigned here, so the null test
					// always passes; only the first activeCount slots are read.
					for (int p = activeCount - 1; p >= 0; p--) {
						activeActors[p].attackRange = 1;
					}
				}
				break;
			case 137: // swap player with an actor of the same sequence count
				if (actors != null && GameScreen.playerState != null) {
					// Only an actor whose model has as many sequences as the current levelMap can
					// take the player's place; the first such match from the end of the list is
					// swapped in.
					for (int p = actorCount - 1; p >= 0; p--) {
						if (actors[p] != GameScreen.playerState &&
								actors[p].model.getSequenceCount() == GameScreen.levelMap.getSequenceCount()) {
							// Swaps the two references so the former player stays in actors and no
							// actor is lost from the list.
							Actor swap = actors[p];
							actors[p] = GameScreen.playerState;
							GameScreen.playerState = swap;
							GameScreen.levelMap = swap.model;
							break;
						}
					}
				}
				break;
			default:
				break;
		}
	}

	public void reset() {
		super.reset();
	}

	// ════════════════════════════════════════════════════════════════
	// State machine
	// ════════════════════════════════════════════════════════════════
	static final void runStateMachine() {
		GameCanvas.busy = true;

		switch (GameCanvas.pendingAction) {
		case 0:
			SoundManager.stopAll();
			break;
		case 1:
			// Image slot 10 is loaded only when empty, so repeated passes through this step reuse
			// it.
			if (GameCanvas.images[10] == null) {
				GameMenuScreen.loadImage("/i0", 10);
			}
			GameMenuScreen.prepareTexts();
			break;
		case 2:
			resetProjectiles();
			resetPanels();
			resetLeaders();
			break;
		case 3:
			GameMenuScreen.clearImage(1);
			GameMenuScreen.clearImage(2);
			GameScreen.levelMap = null;
			GameScreen.playerState = null;
			followTarget = null;
			MathUtil.fillArray(GameScreen.slotLevel, 0);
			break;
		case 4:
			// Level 99 is an alias for the last entry of levelKind and is resolved before
			// loadLevel reads levelNumber.
			if (GameScreen.levelNumber == 99)
				GameScreen.levelNumber = GameScreen.levelKind.length - 1;
			loadLevel();
			break;
		case 5:
			GameScreen.setScreen(null, instance);
			break;
		case 7:
			enterLevel();
			break;
		case 6:
			exitLevel();
			break;
		case 8:
			// Positions are 16.16 fixed point; the shift takes the whole pixel before centring the
			// view on the player.
			GameScreen.originX = (GameScreen.playerState.x >> 16) - GameScreen.viewHalfWidth;
			GameScreen.originY = (GameScreen.playerState.y >> 16) - GameScreen.viewHalfHeight;
			GameScreen.scrollOffsetX = GameScreen.originX;
			updateCamera();
			break;
		case 9:
			if (GameScreen.mainLayer != null)
				sortByY(GameScreen.mainLayer.actors);
			GameCanvas.lastKey = 0;
			break;
		case 10:
			GameCanvas.phase = 1;
			GameCanvas.screenState = 3;
			// Step 10 clears busy and pending input, so a key held during loading does not act in
			// the first frame of play.
			GameCanvas.busy = false;
			GameScreen.lastKey = 0;
			GameScreen.keyMask = 0;
			GameScreen.keyCode = 0;
			GameScreen.gameState = 2;
			GameScreen.requestSound();
			break;
		default:
			break;
		}

		GameCanvas.pendingAction++;
	}

	// ════════════════════════════════════════════════════════════════
	// Level loading
	// ════════════════════════════════════════════════════════════════
	static final void locateSection(int index) {
		for (int k = 0; k < GameScreen.levelSlotA.length; k++) {
			if (index < GameScreen.levelSlotA[k].length) {
				currentSection = k;
				currentIndex = index;
				break;
			}
			index -= GameScreen.levelSlotA[k].length;
		}
	}

	/**
	 * levelNumber 200 and up loads the arena, 100 to 199 a tutorial picked by levelNumber % 100,
	 * and below 100 a campaign level found through locateSection.
	 */
	static final void loadLevel() {
		GameScreen.sceneMode = 0;
		GameScreen.tileY = 0;
		short tileGroup = -1, tileIndex = -1, tileGroup2 = -1, tileIndex2 = -1;
		int sub = GameScreen.levelNumber % 100;
		if (GameScreen.levelNumber >= 200) {
			tileGroup = GameScreen.arenaSlotA;
			tileGroup2 = GameScreen.arenaKind;
			tileIndex = GameScreen.arenaSlotB;
			tileIndex2 = GameScreen.arenaSlotC;
			GameScreen.pointerCount = GameScreen.arenaScore;
			GameScreen.pointerId = GameScreen.arenaStars;
			levelName = GameScreen.arenaName;
		} else if (GameScreen.levelNumber >= 100) {
			// The tile ids fall back to -1 for an out-of-range tutorial, but the score, stars and
			// name arrays below are still indexed by sub and need an entry for it.
			if (sub < GameScreen.tutorialGate.length) {
				tileGroup = GameScreen.tutorialKind[sub];
				tileGroup2 = GameScreen.tutorialGate[sub];
				tileIndex = GameScreen.tutorialSlotB[sub];
				tileIndex2 = GameScreen.tutorialSlotC[sub];
			}
			GameScreen.pointerCount = GameScreen.tutorialScore[sub];
			GameScreen.pointerId = GameScreen.tutorialStars[sub];
			levelName = GameScreen.tutorialNames[sub];
		} else {
			locateSection(sub);
			if (currentSection < GameScreen.levelKind.length &&
					currentIndex < GameScreen.levelKind[currentSection].length) {
				tileGroup = GameScreen.levelSlotA[currentSection][currentIndex];
				tileGroup2 = GameScreen.levelKind[currentSection][currentIndex];
				tileIndex = GameScreen.levelSlotB[currentSection][currentIndex];
				tileIndex2 = GameScreen.levelSlotC[currentSection][currentIndex];
			}

			// These reads are outside the bounds check above, so currentSection and currentIndex
			// must already point at a valid entry.
			GameScreen.pointerCount = GameScreen.levelScore[currentSection][currentIndex];
			GameScreen.pointerId = GameScreen.levelStars[currentSection][currentIndex];
			levelName = GameScreen.levelNames[currentSection][currentIndex];
		}
		// The slot values are passed in the order kind, slotB, slotA, slotC, which differs from
		// the order they are gathered in.
		GameScreen.loadLayers("/a", tileGroup2, tileIndex, tileGroup, tileIndex2);
		mode = defaultMode = -1;
		Effects.displayedValue = Effects.targetValue = 0;
		actionState = -1;
		resetProjectiles();
		GameScreen.mapHeight = 0;
		for (int k = 0; k < panelSlots.length; k++)
			panelSlots[k] = null;
		leadActor = rightPanel = null;
		Effects.resetCountdown();
		GameScreen.slotBase = GameScreen.activeLevel = -1;
		// barFull is true only for tutorial levels.
		GameScreen.barFull =
			GameScreen.levelNumber >= 100 && GameScreen.levelNumber < 200;
	}


	/**
	 * Any panel or leader whose attackRange is below its default health is reset to its defaults;
	 * returns true when at least one was reset.
	 */
	public static boolean updatePanels() {
		boolean infoWindowFinished = false;

		if (panelSlots[PANEL_MAIN] != null &&
			panelSlots[PANEL_MAIN].attackRange < panelSlots[PANEL_MAIN].getDefaultHealth()) {
			panelSlots[PANEL_MAIN].applyDefaults(0, 0);
			infoWindowFinished = true;
		}
		if (panelSlots[PANEL_SIDE] != null &&
			panelSlots[PANEL_SIDE].attackRange < panelSlots[PANEL_SIDE].getDefaultHealth()) {
			panelSlots[PANEL_SIDE].applyDefaults(0, 0);
			infoWindowFinished = true;
		}
		if (leadActor != null && leadActor.attackRange < leadActor.getDefaultHealth()) {
			leadActor.applyDefaults(0, 0);
			infoWindowFinished = true;
		}
		if (rightPanel != null && rightPanel.attackRange < rightPanel.getDefaultHealth()) {
			rightPanel.applyDefaults(0, 0);
			infoWindowFinished = true;
		}

		return infoWindowFinished;
	}

	// ════════════════════════════════════════════════════════════════
	// Main update
	// ════════════════════════════════════════════════════════════════
	protected void update() {
		// Play time counts only active, unpaused frames with no level menu open.
		if (GameScreen.gameState == 1 &&
			GameScreen.activeLevel == -1 && !GameScreen.paused)
			++GameScreen.playTime;

		switch (GameScreen.gameState) {
		case 1:
		case 3:
			if (shakeOffset != 0) {
				if (shakeOffset < 0) {
					// The shake decays toward zero by a tenth of shakeAmount per frame and clamps
					// so it cannot overshoot past zero.
					shakeOffset += shakeAmount / 10;
					if (shakeOffset >= 0)
						shakeOffset = 0;
				} else {
					shakeOffset -= shakeAmount / 10;
					if (shakeOffset <= 0)
						shakeOffset = 0;
				}
			}
			// While the level menu is open, only menu keys are handled and the world does not
			// update this frame.
			if (GameScreen.activeLevel != -1 && GameScreen.menuActive == 1) {
				GameScreen.handleMenuKey(GameScreen.lastKey);
				return;
			}

			if (GameScreen.mainLayer != null && GameScreen.mainLayer.cells != null && GameScreen.tickCounter > 0) {
				for (int idx = 0; idx < GameScreen.mainLayer.cells.length; idx++) {
					updatePanel(idx);
				}
			}

			// updatePanel may switch gameState to 11; the rest of the frame is then skipped.
			if (GameScreen.gameState == 11)
				break;

			// Switch to the next tab whose flag bit is clear
			if (GameScreen.lastKey == 14 && GameScreen.isAttackReady()) {
				// Tabs cycle through 0 to 3; a tab is skipped while its flag bit, bit tab+5 of
				// stateFlags, is set. If all four bits are set this loop never ends.
				activeTab = ++activeTab % 4;
				while ((GameScreen.stateFlags & (1 << (activeTab + 5))) != 0) {
					activeTab = ++activeTab % 4;
				}
				GameScreen.lastKey = 0;
				GameScreen.keyMask = 0;
				GameScreen.keyCode = 0;
			}

			// Order matters: actors move, then input and the player, then the camera follows the
			// new position before projectiles update and the draw order is sorted.
			updateAllActors();
			processInput(GameScreen.keyMask);
			updatePlayer(GameScreen.keyMask);
			updateCamera();
			applyMode(mode);
			if (actionState != -1) {
				applyAction(actionState);
			}
			updateProjectiles();

			if (GameScreen.mapHeight > 0)
				GameScreen.mapHeight--;

			if (GameScreen.mainLayer != null) {
				sortByY(GameScreen.mainLayer.actors);
			}

			int type, time, val, currentTime, score;
			// Event goals, stored as triples of type, score and time
			if (GameMenuScreen.menuMode == 2 && GameScreen.levelEvents != null) {
				for (int o = 0; o < GameScreen.levelEvents.length / 3; o++) {
					val = o * 3;
					type = GameScreen.levelEvents[val + 0];
					// Each goal type is a bit in pendingIds[1]; once set it is not checked again.
					if ((GameScreen.pendingIds[1] & (1 << type)) != 0)
						continue;

					score = GameScreen.levelEvents[val + 1];
					time = GameScreen.levelEvents[val + 2];
					// Converts frames to minutes at 71 ms per frame: 1000 frames give 71000 ms,
					// which is 1 minute.
					currentTime = (GameScreen.playTime * 71) / 60000;

					switch (type) {
					case 0:
						if (currentTime >= time) {
							GameScreen.pendingIds[1] |= (1 << type);
						}
						break;
					case 1:
						if (GameScreen.menuItemIds[1] >= score) {
							GameScreen.pendingIds[1] |= (1 << type);
						}
						break;
					case 2:
						if (currentTime <= time && GameScreen.menuItemIds[1] >= score) {
							GameScreen.pendingIds[1] |= (1 << type);
						}
						break;
					case 3:
						if (currentTime >= time && GameScreen.menuItemIds[2] == 0) {
							GameScreen.pendingIds[1] |= (1 << type);
						}
						break;
					case 4:
						if (GameScreen.menuItemIds[1] >= score && GameScreen.menuItemIds[2] == 0) {
							GameScreen.pendingIds[1] |= (1 << type);
						}
						break;
					default:
						break;
					}
				}
			}
			break;

		case 2:
			if (GameScreen.keyCode == 6 || GameScreen.keyCode == 16 || (GameScreen.keyMask >> 1 & 1) != 0) {
				GameMenuScreen.textLines = null;

				GameScreen.lastKey = 0;
				GameScreen.keyMask = 0;
				GameScreen.keyCode = 0;
				GameScreen.playTime = 0;
				GameScreen.gameState = 1;

				// Only campaign levels below 99 reach this, and the first level of a section
				// clears its entry unless that entry holds 2.
				if (GameScreen.levelNumber < 99 && currentIndex == 0 && GameScreen.levelIdTable[currentSection][1] != 2) {
					GameScreen.levelIdTable[currentSection][1] = 0;
				}

				if (GameScreen.mainLayer != null &&
					GameScreen.mainLayer.panelIndex >= 0) {
					reserveSlot(GameScreen.mainLayer.panelIndex);
					updatePanel(GameScreen.mainLayer.panelIndex);
				}
			}
			break;

		case 4:
			if (shakeOffset > 0) {
				// The snow meter slides 24 pixels per frame until the offset runs out, then the
				// level map starts sequence 16.
				shakeOffset -= 24;
				int snowTop = -24;
				if (GameCanvas.images[24] != null) {
					snowTop += GameCanvas.imageHeight(24);
				}
				Effects.updateMeter(Math.min(snowTop, GameCanvas.screenHeight - 30 - 24));
				if (Effects.meterBar != null && Effects.meterBar[0] == 0) {
					SoundManager.play(9);
				}

				if (shakeOffset <= 0) {
					shakeOffset = 0;
					GameScreen.levelMap.startSequence(16);
				}
				break;
			}

			GameScreen.levelMap.update();
			// A frame of -1 marks the end of the sequence; progress counters are then cleared and
			// the game resets.
			if (GameScreen.levelMap.getFrame() == -1) {
				MathUtil.fillArray(GameScreen.menuItemIds, 0);
				GameMenuScreen.textLines = null;

				GameCanvas.instance.onReset();
			}
			break;

		case 5:
			boolean isValidKey =
					GameScreen.isConfirmKey(GameScreen.keyCode);

			// Level 99 advances with no key press.
			if (isValidKey || GameScreen.levelNumber == 99) {
				GameScreen.keyCode = 0;
				GameScreen.keyMask = 0;
				GameCanvas.pendingAction = -1;
				GameMenuScreen.hintLevel = 0;
				GameMenuScreen.updateUnlocks();
				MathUtil.fillArray(GameScreen.menuItemIds, 0);

				if (GameCanvas.debugMode && GameScreen.levelNumber >= 2 && GameMenuScreen.menuMode != 2) {
					GameScreen.gameState = 0;
					GameCanvas.phase = 2;
					GameScreen.pendingAction = 3;
					return;
				}

				if (GameMenuScreen.menuMode == 1) {
					// At the last level of a section the game returns to the menu instead of
					// moving on.
					if (currentIndex == GameScreen.levelKind[currentSection].length - 1) {
						GameScreen.gameState = 0;
						GameCanvas.phase = 2;
						if (GameMenuScreen.hintLevel != 0) {
							GameScreen.pendingAction = 1;
						} else {
							GameScreen.pendingAction = 2;
						}
						return;
					}

					currentIndex++;
					int start = 0;
					// Counts the levels in all earlier sections to get the flat index of this
					// section's first level, then adds currentIndex.
					for (int k = 0; k < GameScreen.levelSlotA.length; k++) {
						if (currentSection == k) {
							GameScreen.levelNumber = start;
							break;
						}
						for (int m = 0; m < GameScreen.levelSlotA[k].length; m++) {
							start++;
						}
					}
					GameScreen.levelNumber += currentIndex;
				}

				GameMenuScreen.flushState();
				if (GameScreen.levelNumber == 99) {
					GameScreen.gameState = 0;
					GameCanvas.phase = 2;
					GameScreen.pendingAction = 4;
					return;
				}
				if (GameCanvas.requestScreen(0)) {
					return;
				}
			}
			break;

		case 6:
			Effects.moveSnow(GameCanvas.screenWidth / 2 - GameCanvas.imageWidth(24) / 2, Math.min(GameCanvas.screenHeight - 30, GameCanvas.imageHeight(24) - 24));
			GameScreen.keyMask = 0;
			break;

		case 9: // cheat input
			int cheat =
			GameScreen.handleCheatKey(GameScreen.keyCode);
			if (cheat > 0)
				handleKey(cheat);
			GameScreen.keyMask = 0;
			break;

		case 10:
			GameScreen.keyMask = 0;
			int score_val = GameScreen.pendingIds[0];
			// Play time in frames times 71 gives milliseconds; e.g. 1000 frames give 71 ms per
			// frame in total 71000 ms, and the record keeps the larger value.
			int time_val = (GameScreen.playTime * 71) / 1000;

			GameScreen.pendingIds[0] = Math.max(time_val,
				score_val);
			GameMenuScreen.updateUnlocks();
			GameCanvas.instance.saveRecord(5);
			GameMenuScreen.flushState();

			GameCanvas.phase = 2;
			GameScreen.pendingAction = 5;
			break;

		default:
			break;
		}

		// keyCode is cleared every frame, so a key is acted on for one frame only.
		GameScreen.keyCode = 0;
	}

	// ════════════════════════════════════════════════════════════════
	// Camera
	// ════════════════════════════════════════════════════════════════
	static final void updateCamera() {
		if (GameScreen.mainLayer == null || GameScreen.playerState == null ||
			GameScreen.levelMap == null)
			return;

		int val, val2, mapaX = GameScreen.originX, mapaY = GameScreen.originY;

		switch (GameScreen.sceneMode) {
		case 0:
			val2 = GameScreen.playerState.boundX >> 16;

			if (GameScreen.tileY == 2) {
				if (GameScreen.levelMap.sequenceIndex == 9) {
					GameScreen.scrollOffsetX = (GameScreen.playerState.x >> 16) + GameScreen.levelMap.getMinX();
					if (GameScreen.levelMap.transform == 1) {
						GameScreen.scrollOffsetX = (GameScreen.playerState.x >> 16) + GameScreen.levelMap.getMaxX() - (GameScreen.viewLeft +
								GameScreen.viewWidth);
					}
				} else {
					if (GameScreen.tileCount == 1 || GameScreen.tileCount == 3) {
						GameScreen.scrollOffsetX = (GameScreen.playerState.x >> 16) - GameCanvas.screenWidth / 2;
					} else {
						if ((GameScreen.playerState.x >> 16) > (GameScreen.originX + ((GameScreen.viewWidth * 2) / 3)))
							GameScreen.scrollOffsetX = (GameScreen.playerState.x >> 16) - ((GameScreen.viewWidth * 2) / 3);
						else if ((GameScreen.playerState.x >> 16) < GameScreen.originX + (GameScreen.viewWidth / 3))
							GameScreen.scrollOffsetX = (GameScreen.playerState.x >> 16) - (GameScreen.viewWidth / 3);
					}

					if (mapaX == GameScreen.scrollOffsetX) {
						GameScreen.tileY = GameScreen.tileCount;
						GameScreen.tileCount = -1;
					}
				}
			} else if (GameScreen.tileY == 1) {
				GameScreen.scrollOffsetX = mapaX;

				if (val2 != 0) {
					GameScreen.scrollOffsetX = (GameScreen.playerState.x >> 16) -
						(GameCanvas.screenWidth / 2);

					if (((GameScreen.playerState.x >> 16) > (GameScreen.originX + GameScreen.viewHalfWidth + val2)
								&& GameScreen.levelMap.transform == 0)
							|| ((GameScreen.playerState.x >> 16) < (GameScreen.originX + GameScreen.viewHalfWidth + val2)
								&& GameScreen.levelMap.transform == 1)) {
						// Doubles the scroll step while the player is past the look-ahead point in
						// the facing direction.
						val2 += val2;
					}
				}
			} else if (GameScreen.tileY == 3) { // always center
				GameScreen.scrollOffsetX = (GameScreen.playerState.x >> 16) - (GameCanvas.screenWidth / 2);
			} else if (GameScreen.tileY == 4) {
				GameScreen.scrollOffsetX = mapaX;

				if (followTarget != null) {
					if (followTarget.x > GameScreen.playerState.x) {
						// The view leads 48 pixels toward the side where followTarget stands.
						GameScreen.scrollOffsetX = ((GameScreen.playerState.x >> 16) - GameCanvas
							.screenWidth / 2) +
							48;

						if (((GameScreen.scrollOffsetX - mapaX) > 0)
								&& (val2 < 0)) {
							GameScreen.scrollOffsetX = mapaX;
						}
					} else {
						GameScreen.scrollOffsetX = ((GameScreen.playerState.x >> 16) - GameCanvas
								.screenWidth / 2) -
								48;

						if (((GameScreen.scrollOffsetX - mapaX) < 0)
								&& (val2 > 0)) {
							GameScreen.scrollOffsetX = mapaX;
						}
					}
				}
			} else {
				GameScreen.scrollOffsetX = mapaX;

				if (val2 != 0) {
					if (GameScreen.levelMap.transform == 0) {
						if ((GameScreen.playerState.x >> 16) > (GameScreen.originX + (GameScreen.viewWidth / 3))) {
							if ((GameScreen.playerState.x >> 16) > ((GameScreen.originX + (GameScreen.viewWidth / 3)) + val2)) {
								val2 += val2;
							}
							GameScreen.scrollOffsetX += val2;
						}
					} else {
						if ((GameScreen.playerState.x >> 16) < (GameScreen.originX + ((GameScreen.viewWidth * 2) / 3))) {
							if ((GameScreen.playerState.x >> 16) < (GameScreen.originX + val2 + ((GameScreen.viewWidth * 2) / 3))) {
								val2 += val2;
							}
							GameScreen.scrollOffsetX += val2;
						} else if ((GameScreen.playerState.x >> 16) > ((GameScreen.originX + ((GameScreen.viewWidth * 2) / 3)))) {

						}
					}
				}
			}

			GameScreen.scrollOffsetY = ((GameScreen.playerState.y >> 16) - (GameCanvas.screenHeight / 2));

			val = GameScreen.scrollOffsetX - mapaX;
			int stepY = GameScreen.scrollOffsetY - mapaY;

			if (val != 0) {
				// Jumps larger than the view width are applied at once, while smaller ones scroll
				// at most 24 pixels per frame.
				if ((Math.abs(val) < GameScreen.viewWidth) || val2 != 0) {
					if (val2 != 0 &&
							GameScreen.tileY != 3 && GameScreen.tileY != 4) {
						val = val2;
					} else {
						val = MathUtil.clamp(val, -24, 24);
					}
				}
			}

			if (stepY != 0) {
				if (Math.abs(stepY) < GameScreen.viewHeight) {
					stepY = MathUtil.clamp(stepY, -24, 24);
				}
			}

			mapaX += val;
			mapaY += stepY;
			break;

		case 3: // follow the tagged actor
			mapaX = targetX - GameScreen.viewHalfWidth;
			mapaY = targetY - GameScreen.viewHalfHeight;

			// The local targetIndex shadows the static field; the static holds the tag, the local
			// its slot in actors.
			int targetIndex = indexOfTag(ActorController.targetIndex);
			if (targetIndex == -1) {
				break;
			}

			int currentTargetX = (actors[targetIndex].x >> 16) - GameScreen.viewHalfWidth;
			int currentTargetY = (actors[targetIndex].y >> 16) - GameScreen.viewHalfHeight;

			int cx = currentTargetX - mapaX;
			int cy = currentTargetY - mapaY;

			// The step toward the target is limited to cameraX pixels per frame on each axis; the
			// 100/100 factor leaves the value unchanged.
			cx = MathUtil.clamp(cx, -((100 * GameScreen.cameraX) / 100), (100 * GameScreen.cameraX) / 100);
			cy = MathUtil.clamp(cy, -((100 * GameScreen.cameraX) / 100), (100 * GameScreen.cameraX) / 100);

			mapaX += cx;
			mapaY += cy;
			targetX += cx;
			targetY += cy;

			if (cx == 0 && cy == 0) {
				GameScreen.pauseRequested = false;
			}
			break;

		case 4: // move along the path
			GameScreen.mapWidth += GameScreen.cameraX;

			// When the path has no further point the camera stops at the last anchor and leaves
			// path mode.
			if (advanceAlongPath(GameScreen.mainLayer, GameScreen.cameraY, GameScreen.mapWidth)) {
				boolean indexChanged = (GameScreen.cameraY != anchorIndex);
				GameScreen.cameraY = anchorIndex;
				GameScreen.mapWidth = anchorStep;

				mapaX = anchorX2 - GameScreen.viewHalfWidth;
				mapaY = anchorY2 - GameScreen.viewHalfHeight;

				if (indexChanged) {
					int codigo = GameScreen.mainLayer.tileFlags[GameScreen.cameraY] & 0x3F;
					int speed = Math.abs(GameScreen.cameraX);
					if (codigo == 3) {
						// Tile code 3 slows the path speed by 30% and code 4 speeds it by 50%,
						// each by at least 1: speed 10 becomes 7 or 15.
						GameScreen.cameraX = speed - Math.max(1, (speed * 30) / 100);
					} else if (codigo == 4) {
						GameScreen.cameraX = speed + Math.max(1, (speed * 50) / 100);
					}
				}
			} else {
				mapaX = anchorX2 - GameScreen.viewHalfWidth;
				mapaY = anchorY2 - GameScreen.viewHalfHeight;

				GameScreen.sceneMode = -1;
				GameScreen.pauseRequested = false;
			}
			break;

		case 5: // return to the player
			int toX = cursorX2 - GameScreen.viewHalfWidth;
			int toY = cursorY2 - GameScreen.viewHalfHeight;

			int atX = (GameScreen.playerState.x >> 16) - GameScreen.viewHalfWidth;
			int atY = (GameScreen.playerState.y >> 16) - GameScreen.viewHalfHeight;

			int dx = atX - toX;
			int dy = atY - toY;

			dx = MathUtil.clamp(dx, -((100 * GameScreen.cameraX) / 100), (100 * GameScreen.cameraX) / 100);
			dy = MathUtil.clamp(dy, -((100 * GameScreen.cameraX) / 100), (100 * GameScreen.cameraX) / 100);

			mapaX = toX + dx;
			mapaY = toY + dy;

			cursorX2 += dx;
			cursorY2 += dy;

			// Control returns to the player only once the camera stops moving on both axes.
			if (dx == 0 && dy == 0) {
				GameScreen.pauseRequested = false;

				GameScreen.sceneMode = 0;
				GameScreen.tileY = 0;
			}
			break;

		default:
			break;
		}

		// The view stays inside the map, except that it may sit up to 24 pixels above its top.
		GameScreen.originX = MathUtil.clamp(mapaX, 0, GameScreen.mainLayer.width - GameScreen.viewWidth);
		GameScreen.originY = MathUtil.clamp(mapaY, -24, GameScreen.mainLayer.height - GameScreen.viewHeight);

		// Parallax offsets of the layers
		GameScreen.offsetX = GameScreen.originX / 4;
		GameScreen.offsetY = GameScreen.originY;

		GameScreen.anchorX = GameScreen.originX / 2;
		GameScreen.anchorY = GameScreen.originY;

		GameScreen.scrollX = GameScreen.originX * 2;
		GameScreen.scrollY = GameScreen.originY;
	}

}
