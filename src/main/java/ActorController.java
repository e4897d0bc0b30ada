/**
 * Runs one gameplay level over static state it shares with GameScreen: a stepwise loader, the
 * per-frame game update, and the drawing of the play field and HUD. runStateMachine is called once
 * per step while loadProgress climbs from 0 to 10. Those steps reset state, load the layers,
 * register the layer's actors into actors, activeActors (category 2) and minions (category 3), and
 * place the camera. Each frame onBeforeUpdate then runs the layer scripts through runScript, every
 * actor, the player, the camera, the effect mode, the current actionState and the projectile
 * table, in that order, and onUpdate and onRender paint the result. Enemy placement goes through
 * surroundSlots and the two flank fields, skills move through actionState values 4 to 8, and
 * values such as pathX, pathY, pathNodeReached and pathStepReached carry results from one method
 * to the next.
 */
public class ActorController extends GameScreen {

	/**
	 * Tag of the actor that camera mode 3 follows, set by script command 16. followX and followY
	 * hold the camera centre in pixels as it steps toward that actor.
	 */
	static int followTag;
	static int followX;
	static int followY;
	/**
	 * shakeOffset drives the screen shake: script command 9 sets it and shakeAmount to 40 and
	 * command 10 sets it to -40. States 1 and 3 move it back toward 0 by shakeAmount / 10 per
	 * frame, and onReset clears black bands whose size depends on both values.
	 */
	static int shakeOffset;
	static int shakeAmount;
	/**
	 * The last category 2 actor of kind 13, 14 or 15 that registerLayerActors met. Camera follow
	 * mode 4, the boss health bar and projectile types 3 and 4 read it, and loading step 3 sets it
	 * back to null.
	 */
	public static Actor boss;
	public static Actor secondaryTarget;
	/**
	 * mode selects which Effects routines updateEffectsFor and drawModeEffects run: 1 debris, 3
	 * the countdown overlay, 9 ships and 10 stars. defaultMode keeps the value to return to when a
	 * skill or the target selection takes mode over. loadLevel sets both to -1.
	 */
	public static int mode;
	public static int defaultMode;
	/**
	 * -1 when no skill effect runs. updatePlayer and updateActionState use 4 for the looping meter
	 * attack, 5 for the burst, 6 for the target selection particles, 7 for striking the picked
	 * targets and 8 for the sequence 14 chain attack, during which damagePlayer ignores hits.
	 */
	public static int actionState;
	/**
	 * The skill an up press uses during a combo swing, 0 to 3. Script command 41 sets it to -1
	 * when it finds every skill flagged, and resetLevelState turns -1 back into 0.
	 */
	public static int selectedSkill = 0;
	/**
	 * maxItems counts the actors that updateActionState placed into itemSlots when a burst ended.
	 * itemSlots holds them at random positions, and the digit keys 1 to 9 pick them by position.
	 */
	public static int maxItems = 0;
	public static Actor[] itemSlots = new Actor[9];
	/**
	 * Number of picks written into buttonPool while targets are chosen; during actionState 7 it
	 * becomes the index of the next target to strike.
	 */
	public static int collectedCount = 0;
	/**
	 * Targets in the order the player picked them. The strikes of actionState 7 visit them from
	 * index 0 until a null entry or the end of the array.
	 */
	public static Actor[] buttonPool = new Actor[9];
	/**
	 * Counts chain strikes made by finished type 2 projectiles; once it reaches 5 no further
	 * strikes are made.
	 */
	public static int buttonPoolCount = 0;
	/**
	 * Projectile table, allocated as 60 rows of 11 ints by the first addProjectile. Fields: [0]
	 * type with 0 meaning free, [1] and [2] position, [3] draw pass mask, [4] and [5] velocity,
	 * [6] and [7] target, [8] ticks left, [9] type-specific data, and [10] subtype or stage.
	 */
	static int[][] projectiles;
	/**
	 * Single shared sprites that registerLayerActors creates once: chainSprite for type 2
	 * projectiles, miniBossOverlay for hit icons on kind 4, and bombSprite for subtype 1 bombs.
	 * Because each exists only once, all projectiles of one kind move and sequence the same
	 * sprite.
	 */
	static Sprite chainSprite, miniBossOverlay, bombSprite;
	/**
	 * Shared sprite for the charge shots of projectile subtypes 3 and 4; a free (hidden)
	 * chargeAnim is the condition for kinds 5 and 15 to fire.
	 */
	static Sprite chargeAnim;
	static Sprite bossOverlay;
	/**
	 * Name of the loaded level, taken from the arena, tutorial or campaign name tables by
	 * loadLevel.
	 */
	static String levelName;
	/**
	 * Section, and index within that section, of the current campaign level; locateSection derives
	 * both from the flat level number.
	 */
	public static int currentSection, currentIndex;
	static final int STATE_IDLE = 0;
	static final int STATE_WALK = 1;
	static final int STATE_RUN = 2;
	static final int STATE_ATTACK = 3;
	static final int STATE_TALK = 4;
	static final int STATE_USE = 5;
	static final int STATE_DEAD = 6;
	/**
	 * Positions around the player for actors of kinds 1, 6 and 9. assignSlot and summonMinion fill
	 * them, and they are cleared on level load or when their actor finishes dying.
	 */
	public static Actor[] surroundSlots = new Actor[6];
	/**
	 * Single flank places for actors of kinds 2, 7 and 10, one sprite width right and left of the
	 * player.
	 */
	public static Actor rightFlank;
	public static Actor leftFlank;
	/**
	 * The screen object constructed last; runStateMachine passes it to setScreen and
	 * loadUsedSprites.
	 */
	public static ActorController instance = null;
	/**
	 * Capacity of actors. addActor appends without a bound check, so a layer may hold at most 64
	 * actors, and registerLayerActors needs at most 32 of category 2 and 32 of category 3 for
	 * activeActors and minions.
	 */
	static final int MAX_ENTITIES = 64;
	static Actor[] actors = new Actor[MAX_ENTITIES];
	static int actorCount;
	static Actor[] activeActors = new Actor[32];
	static int activeCount;
	static Actor[] minions = new Actor[32];
	static int minionCount;
	/**
	 * Indexes into surroundSlots; healSurrounding looks only at the first two.
	 */
	public static final int SLOT_RIGHT = 0;
	public static final int SLOT_LEFT = 1;
	public static final int SLOT_UPPER_RIGHT = 2;
	public static final int SLOT_LOWER_RIGHT = 3;
	public static final int SLOT_UPPER_LEFT = 4;
	/**
	 * Results of advanceAlongPath: the interpolated point in pixels, the node at the start of the
	 * segment reached, and the distance into that segment.
	 */
	static int pathX;
	static int pathY;
	static short pathNodeReached;
	static short pathStepReached;
	/**
	 * View centre in pixels while camera mode 5 returns to the player; script command 17 starts it
	 * at the current centre.
	 */
	static int returnX;
	static int returnY;

	public ActorController() {
		// instance is set first, so it already refers to this object while initViewport runs.
		instance = this;
		initViewport();
	}

	// Cheat commands
	public void runCode(int code) {
		// Each case applies one cheat code from GameMenuScreen, and unknown codes do nothing.
		// onBeforeUpdate calls this from gameState 9 once handleCheatKey reports a complete code.
		switch (code) {
			case GameMenuScreen.CODE_CLEAR_PROGRESS:
				// State 5 is the level-end screen handled by onBeforeUpdate, where a confirm key
				// moves on to the next level.
				GameMenuScreen.resetGameState();
				GameScreen.gameState = 5;
				break;
			case GameMenuScreen.CODE_SHOW_DEBUG:
				GameMenuScreen.showDebug = !GameMenuScreen.showDebug;
				break;
			case GameMenuScreen.CODE_MAX_ENERGY:
				if (GameScreen.player != null) {
					// Sets both the current value and the cap, so the HUD energy bar becomes (900
					// / 100 + 2) = 11 cells wide.
					GameScreen.player.energy = 900;
					GameScreen.maxEnergy = 900;
				}
				break;
			case GameMenuScreen.CODE_MAX_HEALTH:
				if (GameScreen.player != null) {
					// Health and its cap become 1000, which gives a 12-cell HUD bar.
					GameScreen.player.health = 1000;
					GameScreen.maxHealth = 1000;
				}
				break;
			case GameMenuScreen.CODE_UNLOCK_ATTACKS:
				// Clears every stateFlags bit: 0x1 hides the energy bar, 0x8 blocks the down
				// attack, 0x10 the dash and 0x20 to 0x100 skills 0 to 3, and the value -1 blocks
				// starting an attack at all.
				GameScreen.stateFlags = 0;
				break;
			case GameMenuScreen.CODE_SKIP_SCRIPT:
				if (GameScreen.levelMap == null)
					break;
				// Unlocks input in case script command 12 locked it.
				GameScreen.inputLocked = false;
				// The last script of mainLayer.scripts is rewritten below; an empty scripts array
				// leaves it untouched.
				int lastScript = GameScreen.mainLayer.scripts.length - 1;
				if (lastScript < 0)
					break;

				// Puts the last script's read position three short of its final index: a script of
				// length 10 gets 6.
				GameScreen.mainLayer.scripts[lastScript][0] = (short) (GameScreen.mainLayer.scripts[lastScript].length - 1 - 3);
				// Clearing the countdown in [1] makes the next runScript call fetch an instruction
				// at once, and clearing [2] restarts the repeat counter.
				GameScreen.mainLayer.scripts[lastScript][2] = 0;
				GameScreen.mainLayer.scripts[lastScript][1] = 0;
				// The per-frame loop offers scripts to runScript only while runningScripts is
				// positive, so the count is raised for the rewound script.
				GameScreen.runningScripts++;
				break;
			case GameMenuScreen.CODE_MUSIC:
				GameMenuScreen.musicOn = !GameMenuScreen.musicOn;
				break;
			case GameMenuScreen.CODE_REMOVE_ENEMIES:
				// Category 2 actors are the enemies. State -1 makes updateActor skip them and
				// drawEntities leave them out.
				for (int j = 0; j < GameScreen.mainLayer.mapActors.length; j++) {
					// Every slot of mainLayer.mapActors is dereferenced, so this case requires the
					// array to hold no null entries.
					if (GameScreen.mainLayer.mapActors[j].category == 2 && GameScreen.mainLayer.mapActors[j].state != -1 &&
							GameScreen.mainLayer.mapActors[j] != GameScreen.player) {
						GameScreen.mainLayer.mapActors[j].state = -1;
					}
				}
				// gameState 1 resumes normal play.
				GameScreen.gameState = 1;
				break;
			case GameMenuScreen.CODE_UNLOCK_ALL:
				// Sets columns 0 and 1 of every chapter row to 1.
				for (int j = 0; j < GameScreen.chapterStats.length; j++) {
					GameScreen.chapterStats[j][0] = 1;
					GameScreen.chapterStats[j][1] = 1;
				}
				break;
			case GameMenuScreen.CODE_CHEAT_MENU:
				GameScreen.enterCheatMenu();
				break;
			case GameMenuScreen.CODE_WEAKEN_ENEMIES:
				if (activeActors != null) {
					// Health 1 means the next hit with positive damage kills most kinds, since
					// hitActor kills at health 0 or below.
					for (int p = activeCount - 1; p >= 0; p--) {
						activeActors[p].health = 1;
					}
				}
				break;
			case GameMenuScreen.CODE_SWAP_PLAYER: // swap with an actor of the same sequence count
				if (actors != null && GameScreen.player != null) {
					// Only an actor whose model has as many sequences as the current playerModel can
					// take the player's place; the first such match from the end of the list is
					// swapped in.
					for (int p = actorCount - 1; p >= 0; p--) {
						if (actors[p] != GameScreen.player &&
								actors[p].model.getSequenceCount() == GameScreen.playerModel.getSequenceCount()) {
							Actor swap = actors[p];
							// Every slot that holds the player takes the swapped actor, and then
							// the swapped actor's old slot takes the player, so the two trade
							// places in actors.
							for (int q = 0; q < actorCount; q++) {
								if (actors[q] == GameScreen.player) {
									actors[q] = swap;
								}
							}
							actors[p] = GameScreen.player;
							GameScreen.player = swap;
							// playerModel must follow the new player, because updatePlayer, the
							// camera and the HUD read it directly.
							GameScreen.playerModel = swap.model;
							break;
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Delegates to the base class reset.
	 */
	public void reset() {
		super.resetGame();
	}

	// ════════════════════════════════════════════════════════════════
	// State machine
	// ════════════════════════════════════════════════════════════════
	static final void runStateMachine() {
		// busy stays true from the first step until step 10 clears it.
		GameCanvas.busy = true;

		// Each call runs one step and then advances loadProgress, so a level loads over eleven
		// calls in the numeric order of the cases, 0 to 10, whatever order they are written in.
		switch (GameCanvas.loadProgress) {
		case 0:
			SoundManager.stopAll();
			break;
		case 1:
			// The loading image in slot 10 is loaded once and kept for later levels.
			if (GameCanvas.images[10] == null) {
				GameMenuScreen.loadImage("/i0", 10);
			}
			GameMenuScreen.prepareLoadingText();
			break;
		case 2:
			// Projectiles, scripts and per-level flags are cleared before step 4 replaces the
			// layers.
			resetProjectiles();
			resetScripts();
			resetLevelState();
			break;
		case 3:
			GameMenuScreen.clearImage(1);
			GameMenuScreen.clearImage(2);
			// The player references and the boss are dropped here; step 7 sets them again from the
			// new layer's actors.
			GameScreen.playerModel = null;
			GameScreen.player = null;
			boss = null;
			MathUtil.fillArray(GameScreen.slotMessage, 0);
			break;
		case 4:
			// Level 99 is an alias for the last level (levelCounter counts the levels of every
			// section) and is resolved before loadLevel reads levelNumber.
			if (GameScreen.levelNumber == 99)
				GameScreen.levelNumber = GameScreen.levelCounter - 1;
			loadLevel();
			break;
		case 5:
			GameScreen.setScreen(null, instance);
			break;
		case 7:
			// keeps the sprites of the boot set and of this layer's actors
			GameScreen.loadUsedSprites(null, instance);
			// registerLayerActors fills actors, activeActors and minions and picks the player.
			// Step 8 reads GameScreen.player, so the layer must hold a category 1 actor.
			registerLayerActors();
			break;
		case 6:
			// Zeroes actorCount, activeCount and minionCount, so that step 7 registers the layer's
			// actors into empty lists.
			unloadActors();
			break;
		case 8:
			// The view starts centred on the player. Giving cameraTargetX the same origin leaves
			// follow mode 0 nothing to pan on the first frame.
			GameScreen.originX = (GameScreen.player.x >> 16) - GameScreen.viewHalfWidth;
			GameScreen.originY = (GameScreen.player.y >> 16) - GameScreen.viewHalfHeight;
			GameScreen.cameraTargetX = GameScreen.originX;
			updateCamera();
			break;
		case 9:
			if (GameScreen.mainLayer != null)
				sortByY(GameScreen.mainLayer.mapActors);
			GameCanvas.lastKey = 0;
			break;
		case 10:
			// Play begins in gameState 2, which waits in onBeforeUpdate for a start key before the
			// level runs.
			GameCanvas.phase = GameCanvas.modePlay;
			GameCanvas.screenState = 3;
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

		GameCanvas.loadProgress++;
	}

	// ════════════════════════════════════════════════════════════════
	// Level loading
	// ════════════════════════════════════════════════════════════════
	static final void locateSection(int index) {
		// Subtracts each section's level count until the index fits. With sections of 4 and 5
		// levels, index 6 skips section 0 (6 - 4 = 2) and lands on section 1, index 2. An index
		// past the last section leaves currentSection and currentIndex unchanged.
		for (int k = 0; k < GameScreen.levelExtraB.length; k++) {
			if (index < GameScreen.levelExtraB[k].length) {
				currentSection = k;
				currentIndex = index;
				break;
			}
			index -= GameScreen.levelExtraB[k].length;
		}
	}

	/**
	 * Level numbers from 200 up use the arena fields, 100 to 199 the tutorial tables at
	 * levelNumber % 100 (104 gives tutorial 4), and lower numbers the campaign tables through
	 * locateSection. The four map ids stay -1 when the tables hold no entry for the level.
	 */
	static final void loadLevel() {
		GameScreen.cameraMode = 0;
		GameScreen.followMode = 0;
		short extraB = -1, extraA = -1, mainMap = -1, smallMap = -1;
		int sub = GameScreen.levelNumber % 100;
		if (GameScreen.levelNumber >= 200) {
			extraB = GameScreen.arenaExtraB;
			mainMap = GameScreen.arenaMap;
			extraA = GameScreen.arenaExtraA;
			smallMap = GameScreen.arenaSmallMap;
			GameScreen.backgroundColor = GameScreen.arenaColor;
			GameScreen.playerVariant = GameScreen.arenaVariant;
			levelName = GameScreen.arenaName;
		} else if (GameScreen.levelNumber >= 100) {
			// The tile ids fall back to -1 for an out-of-range tutorial, but the colour, variant and
			// name arrays below are still indexed by sub and need an entry for it.
			if (sub < GameScreen.tutorialMap.length) {
				extraB = GameScreen.tutorialExtraB[sub];
				mainMap = GameScreen.tutorialMap[sub];
				extraA = GameScreen.tutorialExtraA[sub];
				smallMap = GameScreen.tutorialSmallMap[sub];
			}
			GameScreen.backgroundColor = GameScreen.tutorialColor[sub];
			GameScreen.playerVariant = GameScreen.tutorialVariant[sub];
			levelName = GameScreen.tutorialNames[sub];
		} else {
			// For campaign levels sub equals levelNumber, which counts levels across all sections.
			locateSection(sub);
			if (currentSection < GameScreen.levelMap.length &&
					currentIndex < GameScreen.levelMap[currentSection].length) {
				extraB = GameScreen.levelExtraB[currentSection][currentIndex];
				mainMap = GameScreen.levelMap[currentSection][currentIndex];
				extraA = GameScreen.levelExtraA[currentSection][currentIndex];
				smallMap = GameScreen.levelSmallMap[currentSection][currentIndex];
			}

			// These three lookups lie outside the bounds check above, so the colour, variant and
			// name tables need an entry at the located section and index.
			GameScreen.backgroundColor = GameScreen.levelColor[currentSection][currentIndex];
			GameScreen.playerVariant = GameScreen.levelVariant[currentSection][currentIndex];
			levelName = GameScreen.levelNames[currentSection][currentIndex];
		}
		// The layer ids are passed in the order main, extra A, extra B, small.
		GameScreen.loadLayers("/a", mainMap, extraA, extraB, smallMap);
		// -1 selects no effect mode in updateEffectsFor and drawModeEffects, and no mode for
		// skills to return to.
		mode = defaultMode = -1;
		Effects.displayedValue = Effects.targetValue = 0;
		actionState = -1;
		resetProjectiles();
		GameScreen.hintTicks = 0;
		for (int k = 0; k < surroundSlots.length; k++)
			surroundSlots[k] = null;
		// The flank places are also freed, so enemies of the previous level can't hold them.
		rightFlank = leftFlank = null;
		Effects.resetCountdown();
		// -1 means no slot message and no open message; with no open message, frameCount can run
		// in state 1.
		GameScreen.slotBase = GameScreen.activeMessage = -1;
		// infiniteEnergy is true only for tutorial levels.
		GameScreen.infiniteEnergy =
			GameScreen.levelNumber >= 100 && GameScreen.levelNumber < 200;
	}


	/**
	 * Any surrounding or flanking actor whose health is below its default health is reset to its
	 * defaults; returns true when at least one was reset.
	 */
	public static boolean healSurrounding() {
		// Of the surround slots only 0 and 1 are checked here; slots 2 to 5 are left as they are.
		// Kind 5 enemies call this as their second choice in state 3, after trying summonMinion.
		boolean healed = false;

		if (surroundSlots[SLOT_RIGHT] != null &&
			surroundSlots[SLOT_RIGHT].health < surroundSlots[SLOT_RIGHT].getDefaultHealth()) {
			surroundSlots[SLOT_RIGHT].applyDefaults(0, 0);
			healed = true;
		}
		if (surroundSlots[SLOT_LEFT] != null &&
			surroundSlots[SLOT_LEFT].health < surroundSlots[SLOT_LEFT].getDefaultHealth()) {
			surroundSlots[SLOT_LEFT].applyDefaults(0, 0);
			healed = true;
		}
		if (rightFlank != null && rightFlank.health < rightFlank.getDefaultHealth()) {
			rightFlank.applyDefaults(0, 0);
			healed = true;
		}
		if (leftFlank != null && leftFlank.health < leftFlank.getDefaultHealth()) {
			leftFlank.applyDefaults(0, 0);
			healed = true;
		}

		return healed;
	}

	// ════════════════════════════════════════════════════════════════
	// Main update
	// ════════════════════════════════════════════════════════════════
	protected void onBeforeUpdate() {
		// frameCount advances only while playing in state 1 with no message open and the game not
		// paused. Level times and the arena goals are derived from it.
		if (GameScreen.gameState == 1 &&
			GameScreen.activeMessage == -1 && !GameScreen.paused)
			++GameCanvas.frameCount;

		// gameState selects the frame's work. 1 and 3 play (3 while a shake from script command 9
		// runs), 2 waits for a start key, 4 and 6 run the snow screens, 5 moves to the next level,
		// 9 reads cheat input and 10 closes an arena run.
		switch (GameScreen.gameState) {
		case 1:
		case 3:
			// The shake decays toward 0 in steps of shakeAmount / 10 and stops exactly at 0: after
			// command 9 sets 40, ten steps of 4 end it. A negative offset from command 10 decays
			// by whatever shakeAmount was last set.
			if (shakeOffset != 0) {
				if (shakeOffset < 0) {
					shakeOffset += shakeAmount / 10;
					if (shakeOffset >= 0)
						shakeOffset = 0;
				} else {
					shakeOffset -= shakeAmount / 10;
					if (shakeOffset <= 0)
						shakeOffset = 0;
				}
			}
			// While a menu message is open, keys go only to the menu. The early return also skips
			// the keyCode reset at the end of the method.
			if (GameScreen.activeMessage != -1 && GameScreen.menuActive == 1) {
				GameScreen.handleMenuKey(GameScreen.lastKey);
				return;
			}

			// Every script slot is offered to runScript each frame; slots whose read position is 0
			// return at once.
			if (GameScreen.mainLayer != null && GameScreen.mainLayer.scripts != null && GameScreen.runningScripts > 0) {
				for (int idx = 0; idx < GameScreen.mainLayer.scripts.length; idx++) {
					runScript(idx);
				}
			}

			// A script may switch gameState to 11; the rest of the frame is then skipped.
			if (GameScreen.gameState == 11)
				break;

			// Switch to the next skill whose flag bit is clear
			if (GameScreen.lastKey == MidpUtil.KEY_ACTION_B && GameScreen.isAttackReady()) {
				// Skills cycle through 0 to 3; a skill is skipped while its flag bit, bit skill+5 of
				// stateFlags, is set. If all four bits are set this loop never ends.
				selectedSkill = ++selectedSkill % 4;
				while ((GameScreen.stateFlags & (1 << (selectedSkill + 5))) != 0) {
					selectedSkill = ++selectedSkill % 4;
				}
				GameScreen.lastKey = 0;
				GameScreen.keyMask = 0;
				GameScreen.keyCode = 0;
			}

			// The order matters: actors move first, then object triggers and the player react, the
			// camera follows the new positions, and effects, the action state and projectiles run
			// last, on the frame's final positions.
			updateAllActors();
			checkObjectTrigger(GameScreen.keyMask);
			updatePlayer(GameScreen.keyMask);
			updateCamera();
			updateEffectsFor(mode);
			if (actionState != -1) {
				updateActionState(actionState);
			}
			updateProjectiles();

			if (GameScreen.hintTicks > 0)
				GameScreen.hintTicks--;

			if (GameScreen.mainLayer != null) {
				// Sorting by y lets drawEntities paint actors lower on the screen over those above
				// them.
				sortByY(GameScreen.mainLayer.mapActors);
			}

			int type, time, val, currentTime, score;
			// Event goals, stored as triples of type, score and time
			if (GameMenuScreen.gameMode == GameMenuScreen.MODE_ARENA && GameScreen.bonusTasks != null) {
				// Goals already reached are skipped by their bit, and each remaining goal is
				// tested on every frame.
				for (int o = 0; o < GameScreen.bonusTasks.length / 3; o++) {
					val = o * 3;
					type = GameScreen.bonusTasks[val + 0];
					// Each goal type is a bit in bonusStats[1]; once set it is not checked again.
					if ((GameScreen.bonusStats[1] & (1 << type)) != 0)
						continue;

					score = GameScreen.bonusTasks[val + 1];
					time = GameScreen.bonusTasks[val + 2];
					// Minutes of play: the seconds value frameCount * 71 / 1000 divided by 60
					// again. For example, frameCount 1690 gives 119990 / 60000 = 1.
					currentTime = (GameCanvas.frameCount * 71) / 60000;

					// Type 0 needs the time limit reached, 1 the kill count levelStats[1] at
					// score, 2 that kill count before the time limit, 3 the time reached with no
					// damage taken (levelStats[2] is the damage total), and 4 the kill count with
					// no damage.
					switch (type) {
					case 0:
						if (currentTime >= time) {
							GameScreen.bonusStats[1] |= (1 << type);
						}
						break;
					case 1:
						if (GameScreen.levelStats[1] >= score) {
							GameScreen.bonusStats[1] |= (1 << type);
						}
						break;
					case 2:
						if (currentTime <= time && GameScreen.levelStats[1] >= score) {
							GameScreen.bonusStats[1] |= (1 << type);
						}
						break;
					case 3:
						if (currentTime >= time && GameScreen.levelStats[2] == 0) {
							GameScreen.bonusStats[1] |= (1 << type);
						}
						break;
					case 4:
						if (GameScreen.levelStats[1] >= score && GameScreen.levelStats[2] == 0) {
							GameScreen.bonusStats[1] |= (1 << type);
						}
						break;
					default:
						break;
					}
				}
			}
			break;

		case 2:
			// A start press is key 5, action key D, or bit 1 of keyMask, the same fire bit
			// updatePlayer reads.
			if (GameScreen.keyCode == MidpUtil.KEY_NUM5 || GameScreen.keyCode == MidpUtil.KEY_ACTION_D || (GameScreen.keyMask >> 1 & 1) != 0) {
				GameMenuScreen.loadingHint = null;

				GameScreen.lastKey = 0;
				GameScreen.keyMask = 0;
				GameScreen.keyCode = 0;
				// frameCount restarts, so level times count from the start press.
				GameCanvas.frameCount = 0;
				GameScreen.gameState = 1;

				// chapterStats[section][1] tracks a no-damage run through the section. Starting
				// the section's first level puts it back to 0 unless it already reached 2, and
				// script command 7 later raises it to 1 when damage was taken or to 2 at the
				// section's last level.
				if (GameScreen.levelNumber < 99 && currentIndex == 0 && GameScreen.chapterStats[currentSection][1] != 2) {
					GameScreen.chapterStats[currentSection][1] = 0;
				}

				if (GameScreen.mainLayer != null &&
					GameScreen.mainLayer.mapId >= 0) {
					// The map's own script is started and run at once, so its first instructions
					// act in the start frame.
					startScript(GameScreen.mainLayer.mapId);
					runScript(GameScreen.mainLayer.mapId);
				}
			}
			break;

		case 4:
			if (shakeOffset > 0) {
				// The snow meter slides 24 pixels per frame until the offset runs out, then the
				// player model starts sequence 16.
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
					GameScreen.playerModel.startSequence(16);
				}
				break;
			}

			GameScreen.playerModel.update();
			// When the player's sequence has ended, the level stats are cleared and
			// GameCanvas.instance.onReset is called.
			if (GameScreen.playerModel.getFrame() == -1) {
				MathUtil.fillArray(GameScreen.levelStats, 0);
				GameMenuScreen.loadingHint = null;

				GameCanvas.instance.onReset();
			}
			break;

		case 5:
			boolean isValidKey =
					GameScreen.isConfirmKey(GameScreen.keyCode);

			// Level 99 moves on without waiting for a key.
			if (isValidKey || GameScreen.levelNumber == 99) {
				GameScreen.keyCode = 0;
				GameScreen.keyMask = 0;
				GameCanvas.loadProgress = -1;
				GameMenuScreen.noticeType = 0;
				GameMenuScreen.updateAchievements();
				MathUtil.fillArray(GameScreen.levelStats, 0);

				// In demo mode play stops after level 2, except in game mode 2, and leaves with
				// exit reason 3.
				if (GameCanvas.demoMode && GameScreen.levelNumber >= 2 && GameMenuScreen.gameMode != 2) {
					GameScreen.gameState = 0;
					GameCanvas.phase = GameCanvas.modeMenu;
					GameScreen.exitReason = 3;
					return;
				}

				// In chapter mode the run ends after the section's last level, with exit reason 1
				// when updateAchievements raised a notice and 2 otherwise.
				if (GameMenuScreen.gameMode == GameMenuScreen.MODE_CHAPTER) {
					if (currentIndex == GameScreen.levelMap[currentSection].length - 1) {
						GameScreen.gameState = 0;
						GameCanvas.phase = GameCanvas.modeMenu;
						if (GameMenuScreen.noticeType != 0) {
							GameScreen.exitReason = 1;
						} else {
							GameScreen.exitReason = 2;
						}
						return;
					}

					// Otherwise the flat level number is rebuilt as the level count of all earlier
					// sections plus the new index. With sections of 4 and 5 levels, section 1 at
					// index 3 gives 4 + 3 = 7.
					currentIndex++;
					int start = 0;
					for (int k = 0; k < GameScreen.levelExtraB.length; k++) {
						if (currentSection == k) {
							GameScreen.levelNumber = start;
							break;
						}
						for (int m = 0; m < GameScreen.levelExtraB[k].length; m++) {
							start++;
						}
					}
					GameScreen.levelNumber += currentIndex;
				}

				GameMenuScreen.flushState();
				if (GameScreen.levelNumber == 99) {
					GameScreen.gameState = 0;
					GameCanvas.phase = GameCanvas.modeMenu;
					GameScreen.exitReason = 4;
					return;
				}
				// When requestScreen(0) accepts the request, the rest of the frame is skipped.
				if (GameCanvas.requestScreen(0)) {
					return;
				}
			}
			break;

		case 6:
			// The snow keeps moving on this screen, and keyMask is cleared so held keys do nothing
			// here.
			Effects.moveSnow(GameCanvas.screenWidth / 2 - GameCanvas.imageWidth(24) / 2, Math.min(GameCanvas.screenHeight - 30, GameCanvas.imageHeight(24) - 24));
			GameScreen.keyMask = 0;
			break;

		case 9: // cheat input
			int cheat =
			GameScreen.handleCheatKey(GameScreen.keyCode);
			// handleCheatKey returns a positive code once a cheat has been typed in full.
			if (cheat > 0)
				runCode(cheat);
			GameScreen.keyMask = 0;
			break;

		case 10:
			GameScreen.keyMask = 0;
			// bonusStats[0] keeps the larger of its stored value and this run's time in seconds,
			// frameCount * 71 / 1000.
			int score_val = GameScreen.bonusStats[0];
			int time_val = (GameCanvas.frameCount * 71) / 1000;

			GameScreen.bonusStats[0] = Math.max(time_val,
				score_val);
			GameMenuScreen.updateAchievements();
			// Saves record 5, then returns to the menu with exit reason 5.
			GameCanvas.instance.saveRecord(5);
			GameMenuScreen.flushState();

			GameCanvas.phase = GameCanvas.modeMenu;
			GameScreen.exitReason = 5;
			break;

		default:
			break;
		}

		// keyCode is consumed every frame, so one press acts only once.
		GameScreen.keyCode = 0;
	}

	// ════════════════════════════════════════════════════════════════
	// Camera
	// ════════════════════════════════════════════════════════════════
	static final void updateCamera() {
		// Computes the next view origin for the current cameraMode, then clamps it to the layer.
		// Mode 0 follows the player, 3 a tagged actor, 4 a map path and 5 returns to the player;
		// any other mode keeps the view where it is.
		if (GameScreen.mainLayer == null || GameScreen.player == null ||
			GameScreen.playerModel == null)
			return;

		int val, val2, viewX = GameScreen.originX, viewY = GameScreen.originY;

		switch (GameScreen.cameraMode) {
		case 0:
			// Horizontal player speed in whole pixels, used both as a trigger and as the camera
			// step.
			val2 = GameScreen.player.velocityX >> 16;

			// followMode 2 eases toward a new follow mode. During sequence 9 it frames the
			// player's leading edge; otherwise it uses the target that fits nextFollowMode and
			// switches to that mode once the view has reached it.
			if (GameScreen.followMode == 2) {
				if (GameScreen.playerModel.sequenceIndex == 9) {
					GameScreen.cameraTargetX = (GameScreen.player.x >> 16) + GameScreen.playerModel.getMinX();
					if (GameScreen.playerModel.transform == 1) {
						GameScreen.cameraTargetX = (GameScreen.player.x >> 16) + GameScreen.playerModel.getMaxX() - (GameScreen.viewLeft +
								GameScreen.viewWidth);
					}
				} else {
					if (GameScreen.nextFollowMode == 1 || GameScreen.nextFollowMode == 3) {
						GameScreen.cameraTargetX = (GameScreen.player.x >> 16) - GameCanvas.screenWidth / 2;
					} else {
						// Dead zone of the middle third: with viewWidth 240 the target moves only
						// when the player passes originX + 160 or falls below originX + 80.
						if ((GameScreen.player.x >> 16) > (GameScreen.originX + ((GameScreen.viewWidth * 2) / 3)))
							GameScreen.cameraTargetX = (GameScreen.player.x >> 16) - ((GameScreen.viewWidth * 2) / 3);
						else if ((GameScreen.player.x >> 16) < GameScreen.originX + (GameScreen.viewWidth / 3))
							GameScreen.cameraTargetX = (GameScreen.player.x >> 16) - (GameScreen.viewWidth / 3);
					}

					if (viewX == GameScreen.cameraTargetX) {
						GameScreen.followMode = GameScreen.nextFollowMode;
						GameScreen.nextFollowMode = -1;
					}
				}
			} else if (GameScreen.followMode == 1) {
				// followMode 1 centres the player while moving. The step is the player's own
				// speed, doubled while the player is ahead of centre in the facing direction so
				// the view catches up.
				GameScreen.cameraTargetX = viewX;

				if (val2 != 0) {
					GameScreen.cameraTargetX = (GameScreen.player.x >> 16) -
						(GameCanvas.screenWidth / 2);

					if (((GameScreen.player.x >> 16) > (GameScreen.originX + GameScreen.viewHalfWidth + val2)
								&& GameScreen.playerModel.transform == 0)
							|| ((GameScreen.player.x >> 16) < (GameScreen.originX + GameScreen.viewHalfWidth + val2)
								&& GameScreen.playerModel.transform == 1)) {
						val2 += val2;
					}
				}
			} else if (GameScreen.followMode == 3) { // always center
				GameScreen.cameraTargetX = (GameScreen.player.x >> 16) - (GameCanvas.screenWidth / 2);
			} else if (GameScreen.followMode == 4) {
				// followMode 4 frames the player together with the boss.
				GameScreen.cameraTargetX = viewX;

				if (boss != null) {
					if (boss.x > GameScreen.player.x) {
						// The view leads 48 pixels toward the side where the boss stands.
						GameScreen.cameraTargetX = ((GameScreen.player.x >> 16) - GameCanvas
							.screenWidth / 2) +
							48;

						// The view doesn't swing toward the boss while the player is moving away
						// from that side.
						if (((GameScreen.cameraTargetX - viewX) > 0)
								&& (val2 < 0)) {
							GameScreen.cameraTargetX = viewX;
						}
					} else {
						GameScreen.cameraTargetX = ((GameScreen.player.x >> 16) - GameCanvas
								.screenWidth / 2) -
								48;

						if (((GameScreen.cameraTargetX - viewX) < 0)
								&& (val2 > 0)) {
							GameScreen.cameraTargetX = viewX;
						}
					}
				}
			} else {
				// The remaining follow modes pan only in the facing direction, once the player
				// passes the left third line (facing right) or the right third line (facing left).
				// The step is the player's speed, or twice that when the player is a full step
				// beyond the line.
				GameScreen.cameraTargetX = viewX;

				if (val2 != 0) {
					if (GameScreen.playerModel.transform == 0) {
						if ((GameScreen.player.x >> 16) > (GameScreen.originX + (GameScreen.viewWidth / 3))) {
							if ((GameScreen.player.x >> 16) > ((GameScreen.originX + (GameScreen.viewWidth / 3)) + val2)) {
								val2 += val2;
							}
							GameScreen.cameraTargetX += val2;
						}
					} else {
						if ((GameScreen.player.x >> 16) < (GameScreen.originX + ((GameScreen.viewWidth * 2) / 3))) {
							if ((GameScreen.player.x >> 16) < (GameScreen.originX + val2 + ((GameScreen.viewWidth * 2) / 3))) {
								val2 += val2;
							}
							GameScreen.cameraTargetX += val2;
						} else if ((GameScreen.player.x >> 16) > ((GameScreen.originX + ((GameScreen.viewWidth * 2) / 3)))) {

						}
					}
				}
			}

			// The vertical target centres the player on the screen height.
			GameScreen.cameraTargetY = ((GameScreen.player.y >> 16) - (GameCanvas.screenHeight / 2));

			val = GameScreen.cameraTargetX - viewX;
			int stepY = GameScreen.cameraTargetY - viewY;

			// Horizontal step: a gap of a full view width or more jumps at once unless the player
			// is moving. Smaller gaps move at most 24 pixels a frame, or at the player's speed in
			// follow modes other than 3 and 4. A 100-pixel gap closes as 24 per frame.
			if (val != 0) {
				if ((Math.abs(val) < GameScreen.viewWidth) || val2 != 0) {
					if (val2 != 0 &&
							GameScreen.followMode != 3 && GameScreen.followMode != 4) {
						val = val2;
					} else {
						val = MathUtil.clamp(val, -24, 24);
					}
				}
			}

			// Vertical gaps under a view height close at most 24 pixels per frame; larger ones
			// snap at once.
			if (stepY != 0) {
				if (Math.abs(stepY) < GameScreen.viewHeight) {
					stepY = MathUtil.clamp(stepY, -24, 24);
				}
			}

			viewX += val;
			viewY += stepY;
			break;

		case 3: // follow the tagged actor
			// followX and followY hold the camera centre being moved, so the view is rebuilt from
			// them each frame. If the tag isn't found, the view stays at that point.
			viewX = followX - GameScreen.viewHalfWidth;
			viewY = followY - GameScreen.viewHalfHeight;

			// followTag holds the tag, targetIndex its slot in actors.
			int targetIndex = indexOfTag(ActorController.followTag);
			if (targetIndex == -1) {
				break;
			}

			int currentTargetX = (actors[targetIndex].x >> 16) - GameScreen.viewHalfWidth;
			int currentTargetY = (actors[targetIndex].y >> 16) - GameScreen.viewHalfHeight;

			int cx = currentTargetX - viewX;
			int cy = currentTargetY - viewY;

			// The step toward the target is limited to cameraSpeed pixels per frame on each axis;
			// the 100/100 factor leaves the value unchanged.
			cx = MathUtil.clamp(cx, -((100 * GameScreen.cameraSpeed) / 100), (100 * GameScreen.cameraSpeed) / 100);
			cy = MathUtil.clamp(cy, -((100 * GameScreen.cameraSpeed) / 100), (100 * GameScreen.cameraSpeed) / 100);

			// The same step moves the view and the follow point, keeping the two together.
			viewX += cx;
			viewY += cy;
			followX += cx;
			followY += cy;

			// When no step remains the view has arrived, and scripts waiting on it resume.
			if (cx == 0 && cy == 0) {
				GameScreen.scriptsWaiting = false;
			}
			break;

		case 4: // move along the path
			// cameraStep grows by cameraSpeed each frame and is measured from cameraNode along the
			// path.
			GameScreen.cameraStep += GameScreen.cameraSpeed;

			// When the path has no further point the camera stops at the last path point and leaves
			// path mode.
			if (advanceAlongPath(GameScreen.mainLayer, GameScreen.cameraNode, GameScreen.cameraStep)) {
				boolean indexChanged = (GameScreen.cameraNode != pathNodeReached);
				GameScreen.cameraNode = pathNodeReached;
				GameScreen.cameraStep = pathStepReached;

				viewX = pathX - GameScreen.viewHalfWidth;
				viewY = pathY - GameScreen.viewHalfHeight;

				if (indexChanged) {
					// The low six bits of the new node's flags adjust the speed. Code 3 slows it
					// by 30 percent and code 4 speeds it up by 50 percent, each by at least 1, so
					// speed 24 becomes 17 or 36.
					int nodeCode = GameScreen.mainLayer.nodeFlags[GameScreen.cameraNode] & 0x3F;
					int speed = Math.abs(GameScreen.cameraSpeed);
					if (nodeCode == 3) {
						GameScreen.cameraSpeed = speed - Math.max(1, (speed * 30) / 100);
					} else if (nodeCode == 4) {
						GameScreen.cameraSpeed = speed + Math.max(1, (speed * 50) / 100);
					}
				}
			} else {
				viewX = pathX - GameScreen.viewHalfWidth;
				viewY = pathY - GameScreen.viewHalfHeight;

				GameScreen.cameraMode = -1;
				GameScreen.scriptsWaiting = false;
			}
			break;

		case 5: // return to the player
			// toX and toY are the view built around the return point; atX and atY are the view
			// centred on the player.
			int toX = returnX - GameScreen.viewHalfWidth;
			int toY = returnY - GameScreen.viewHalfHeight;

			int atX = (GameScreen.player.x >> 16) - GameScreen.viewHalfWidth;
			int atY = (GameScreen.player.y >> 16) - GameScreen.viewHalfHeight;

			int dx = atX - toX;
			int dy = atY - toY;

			// The step toward the player is limited to cameraSpeed on each axis, as in mode 3.
			dx = MathUtil.clamp(dx, -((100 * GameScreen.cameraSpeed) / 100), (100 * GameScreen.cameraSpeed) / 100);
			dy = MathUtil.clamp(dy, -((100 * GameScreen.cameraSpeed) / 100), (100 * GameScreen.cameraSpeed) / 100);

			viewX = toX + dx;
			viewY = toY + dy;

			returnX += dx;
			returnY += dy;

			// On arrival, scripts resume and the camera goes back to plain player following.
			if (dx == 0 && dy == 0) {
				GameScreen.scriptsWaiting = false;

				GameScreen.cameraMode = 0;
				GameScreen.followMode = 0;
			}
			break;

		default:
			break;
		}

		// The origin is kept inside the layer; vertically it may reach 24 pixels above the layer's
		// top.
		GameScreen.originX = MathUtil.clamp(viewX, 0, GameScreen.mainLayer.width - GameScreen.viewWidth);
		GameScreen.originY = MathUtil.clamp(viewY, -24, GameScreen.mainLayer.height - GameScreen.viewHeight);

		// Parallax offsets of the layers
		GameScreen.offsetX = GameScreen.originX / 4;
		GameScreen.offsetY = GameScreen.originY;

		// layerC scrolls at half and layerD (through offsetX) at a quarter of the main layer's
		// horizontal speed; all of them share its vertical origin.
		GameScreen.anchorX = GameScreen.originX / 2;
		GameScreen.anchorY = GameScreen.originY;

		// smallLayer scrolls twice as fast; onUpdate draws it twice, the second copy one layer
		// width further left.
		GameScreen.scrollX = GameScreen.originX * 2;
		GameScreen.scrollY = GameScreen.originY;
	}


    /**
     * Reset to 0 when skill 3 starts sequence 14; sequence 14 ends once its animation has finished
     * with skillTicks at 5 or more.
     */
    public static int skillTicks = 0;

    // Positions and velocities are 16.16 fixed point; keys is a bit mask of pressed directions and buttons.
    static final void updatePlayer(int keys) {
        // Direction bits are 0x10 up, 0x20 down, 4 left and 8 right. The diagonals 0x40 up-left,
        // 0x80 up-right, 0x100 down-left and 0x200 down-right each count for both of their
        // directions.
        int up = (keys & 0x10) == 0 && (keys & 0x40) == 0 && (keys & 0x80) == 0 ? 0 : 1;
        int down = (keys & 0x20) == 0 && (keys & 0x100) == 0 && (keys & 0x200) == 0 ? 0 : 1;
        int left = (keys & 4) == 0 && (keys & 0x40) == 0 && (keys & 0x100) == 0 ? 0 : 1;
        int right = (keys & 8) == 0 && (keys & 0x80) == 0 && (keys & 0x200) == 0 ? 0 : 1;
        int fire = (keys & 2) != 0 ? 1 : 0;
        // upOnly, downOnly and horizontal read only the plain direction bits, so a diagonal press
        // never triggers a skill, a down attack or a dash.
        int upOnly = (keys & 0x10) != 0 ? 1 : 0;
        int downOnly = (keys & 0x20) != 0 ? 1 : 0;
        int horizontal = (keys & 4) == 0 && (keys & 8) == 0 ? 0 : 1;
        int dx = 0;
        int dy = 0;
        // The model update is skipped while actionState is 5.
        if (actionState != 5) {
            GameScreen.playerModel.update();
        }
        // player.state: 0 free movement, 1 attacking or using a skill, 2 walking a map path, 3
        // walking to moveX and moveY for a script, 4 dying.
        switch (GameScreen.player.state) {
            case 0:
                // Fire starts combo sequence 3 unless stateFlags is -1. levelStats[6] counts
                // started attacks; it is decremented again when the swing turns into a dash, a
                // down attack or a skill, whose own counters take the count.
                if (fire != 0 && GameScreen.stateFlags != -1) {
                    GameScreen.comboQueued = false;
                    GameScreen.player.state = 1;
                    GameScreen.playerModel.setSequence(3);
                    GameScreen.levelStats[6]++;
                    SoundManager.play(MathUtil.randomRange(0, 100) < 50 ? 2 : 3);
                    break;
                }
                // Sequence 2 is the hit reaction that damagePlayer starts; movement waits until it
                // ends.
                if (GameScreen.playerModel.sequenceIndex == 2) {
                    break;
                }
                // A press against the facing only turns the model in this frame, and motion starts
                // on the next. Speeds are 16.16 values: 12 pixels horizontally, or 8 when also
                // moving vertically.
                if (left != 0) {
                    if (GameScreen.playerModel.transform == 0) {
                        GameScreen.playerModel.transform = 1;
                    } else {
                        dx = -786432;
                        if (up != 0 || down != 0) {
                            dx = -524288;
                        }
                    }
                } else if (right != 0) {
                    if (GameScreen.playerModel.transform == 1) {
                        GameScreen.playerModel.transform = 0;
                    } else {
                        GameScreen.playerModel.transform = 0;
                        dx = 786432;
                        if (up != 0 || down != 0) {
                            dx = 524288;
                        }
                    }
                }
                // Vertical speed is 8 pixels, or 349525 (about 5.33 pixels) on a diagonal.
                if (up != 0) {
                    dy = -524288;
                    if (left == 0 && right == 0) {
                        break;
                    }
                    dy = -349525;
                    break;
                }
                if (down != 0) {
                    dy = 524288;
                    if (left == 0 && right == 0) {
                        break;
                    }
                    dy = 349525;
                }
                break;
            case 1:
                {
                    // In actionState 7 updateActionState drives the player model, so the attack
                    // logic is skipped.
                    if (actionState == 7) {
                        break;
                    }
                    int unusedIndex = -1;
                    // Sequence 6 is the down attack. On frame 3 it runs attackArea with action 1
                    // and 0 damage over 108 pixels, which knocks most enemies back 48 pixels
                    // without hurting them.
                    if (GameScreen.playerModel.sequenceIndex == 6) {
                        if (GameScreen.playerModel.getFrame() == 3) {
                            attackArea(GameScreen.player, 1, 0, 108);
                            SoundManager.play(5);
                        }
                    } else {
                        // Sequence 4 is the dash set up further below. The player runs toward
                        // moveX and moveY at 12 and 8 pixels per frame, turning first when facing
                        // away, and the target is cut short where the model reaches the view's
                        // edge.
                        if (GameScreen.playerModel.sequenceIndex == 4) {
                            if (GameScreen.player.x != GameScreen.player.moveX) {
                                if (GameScreen.player.x < GameScreen.player.moveX) {
                                    if (GameScreen.playerModel.transform == 1) {
                                        GameScreen.playerModel.transform = 0;
                                        break;
                                    }
                                    dx = 786432;
                                } else {
                                    if (GameScreen.playerModel.transform == 0) {
                                        GameScreen.playerModel.transform = 1;
                                        break;
                                    }
                                    dx = -786432;
                                }
                            }
                            if (GameScreen.player.y != GameScreen.player.moveY) {
                                dy = GameScreen.player.y < GameScreen.player.moveY ? 524288 : -524288;
                            }
                            movePlayer(dx, dy);
                            if ((GameScreen.player.x >> 16) + GameScreen.playerModel.getMinX() <= GameScreen.originX) {
                                GameScreen.player.moveX = GameScreen.player.x;
                            } else if ((GameScreen.player.x >> 16) + GameScreen.playerModel.getMaxX() >= GameScreen.originX
                                    + GameScreen.viewWidth + GameScreen.viewLeft) {
                                GameScreen.player.moveX = GameScreen.player.x;
                            }
                            // Each dash frame hits enemies within 24 pixels with action 2 for 35
                            // damage.
                            attackArea(GameScreen.player, 2, 35, 24);
                            // Within one step of the target the player snaps onto it and starts
                            // the stopping sequence 5.
                            if (Math.abs(GameScreen.player.moveX - GameScreen.player.x) <= 786432
                                    && Math.abs(GameScreen.player.moveY - GameScreen.player.y) <= 524288) {
                                GameScreen.player.x = GameScreen.player.moveX;
                                GameScreen.player.y = GameScreen.player.moveY;
                                GameScreen.playerModel.startSequence(5);
                            }
                            break;
                        }
                        // The end of sequence 5 returns control to free movement.
                        if (GameScreen.playerModel.sequenceIndex == 5 && GameScreen.playerModel.getFrame() == -1) {
                            GameScreen.player.state = 0;
                        }
                    }
                    // Sequence 9 is skill 0. At position 21 it launches playerShot from the front
                    // edge of the player's bounds at half height, moving 24 pixels a frame in the
                    // facing direction.
                    if (GameScreen.playerModel.sequenceIndex == 9) {
                        if (GameScreen.playerModel.sequencePos == 21 && playerShot != null) {
                            playerShot.state = 1;
                            playerShot.x = GameScreen.player.x;
                            playerShot.model.transform = GameScreen.playerModel.transform;
                            if (GameScreen.playerModel.transform == 0) {
                                playerShot.x += GameScreen.playerModel.getBoundsValue(2) << 16;
                            } else {
                                playerShot.x -= GameScreen.playerModel.getBoundsValue(2) << 16;
                            }
                            playerShot.y = GameScreen.player.y + (GameScreen.playerModel.getBoundsValue(1) / 2 << 16);
                            playerShot.velocityX = GameScreen.playerModel.transform == 0 ? 1572864 : -1572864;
                            playerShot.model.startSequence(0);
                        }
                    } else if (GameScreen.playerModel.sequenceIndex == 10) {
                        // Animation 10 is the wind-up. When it ends, the looping attack 11 starts,
                        // and actionState 4 marks it as running.
                        if (GameScreen.playerModel.getFrame() == -1) {
                            GameScreen.playerModel.startSequence(11);
                            actionState = 4;
                            Effects.initMeter((GameScreen.player.x >> 16) - 12, 0, 24, 0, 8, 1);
                            SoundManager.play(9);
                            break;
                        }
                    } else if (GameScreen.playerModel.sequenceIndex == 11) {
                        // Each pass of the looping sequence 11 costs 40 energy on frame 0 and hits
                        // enemies within 120 pixels with action 4 for 25 damage.
                        if (GameScreen.playerModel.getFrame() == 0) {
                            GameScreen.player.addEnergy(-40);
                            attackArea(GameScreen.player, 4, 25, 120);
                            SoundManager.play(8);
                            break;
                        }
                        // Any input, too little energy for another pass, or the sequence finishing
                        // stops the attack through resetAction(4).
                        if (fire != 0 || down != 0 || right != 0 || left != 0 || up != 0
                                || !GameScreen.infiniteEnergy && GameScreen.player.energy < 40
                                || GameScreen.playerModel.getFrame() == -1) {
                            resetAction(4);
                            break;
                        }
                    } else {
                        if (GameScreen.playerModel.sequenceIndex == 12) {
                            if (actionState == 7) {
                                break;
                            }
                            // The 150 energy cost is charged once. actionState 5 or 6 blocks a
                            // second charge while animation 12 is still on its last frame.
                            if (GameScreen.playerModel.getFrame() == -1 && actionState != 6 && actionState != 5) {
                                GameScreen.player.addEnergy(-150);
                                actionState = 5;
                                Effects.startBurst((GameScreen.player.x >> 16) - GameScreen.originX
                                        + (GameScreen.playerModel.transform == 0 ? 24 : -24),
                                        (GameScreen.player.y >> 16) - GameScreen.originY, 48, 24, 24);
                            }
                            // The item slot comes from the digit key pressed, 1 giving slot 0. The
                            // bounds check skips keys with no slot, and the scan over buttonPool
                            // stops the same item being added twice.
                            int slot = GameScreen.keyCode - MidpUtil.KEY_NUM1;
                            if (slot >= 0 && slot < itemSlots.length && itemSlots[slot] != null) {
                                int alreadyEquipped = 0;
                                for (int k = 0; k < buttonPool.length; k++) {
                                    if (itemSlots[slot] == buttonPool[k]) {
                                        alreadyEquipped = 1;
                                    }
                                }
                                if (alreadyEquipped == 0) {
                                    buttonPool[collectedCount++] = itemSlots[slot];
                                    // Reaching maxItems shows message -77. collectedCount must
                                    // stay below buttonPool.length (9) or the add overflows the
                                    // array.
                                    if (collectedCount == maxItems) {
                                        Effects.messageId = -77;
                                    }
                                }
                            }
                            if (GameScreen.playerModel.getFrame() == 9) {
                                SoundManager.play(6);
                            }
                            break;
                        }
                        if (GameScreen.playerModel.sequenceIndex == 13) {
                            if (GameScreen.playerModel.getFrame() == -1) {
                                // Skill 3's 300 energy is charged when sequence 13 ends.
                                // defaultMode keeps the current effect mode, unless that mode was
                                // already 3.
                                GameScreen.player.addEnergy(-300);
                                skillTicks = 0;
                                defaultMode = mode == 3 ? -1 : mode;
                                // For modes other than 0, 1, 9 and 10 the Effects level is reset;
                                // for those four, pulseFrame keeps the displayed value so it can
                                // be restored later.
                                if (mode != 0 && mode != 1 && mode != 9
                                        && mode != 10) {
                                    Effects.displayedValue = 0;
                                    Effects.pulseFrame = 0;
                                    Effects.setLevel(-2, 0);
                                } else {
                                    Effects.pulseFrame = Effects.displayedValue;
                                }
                                // This test holds for every mode value, so mode becomes 3 with the
                                // target value 200 above the displayed one.
                                if (mode != 1 && mode != 9 || mode != 10) {
                                    mode = 3;
                                    Effects.setTargetValue(Effects.displayedValue + 200);
                                }
                                Effects.resetCountdown();
                                GameScreen.playerModel.startSequence(14);
                                break;
                            }
                        } else if (GameScreen.playerModel.sequenceIndex == 14) {
                            // On frame 1 of sequence 14 actionState 8 starts, which makes
                            // damagePlayer ignore hits. A type 2 chain projectile is sent from the
                            // player's x, at y plus bounds value 1, toward y 0 over 4 ticks, in
                            // plain pixels.
                            if (GameScreen.playerModel.getFrame() == 1) {
                                actionState = 8;
                                addProjectile(2, GameScreen.player.x >> 16,
                                        (GameScreen.player.y >> 16) + GameScreen.playerModel.getBoundsValue(1),
                                        GameScreen.player.x >> 16, 0, 2, 0, 4, 0);
                                SoundManager.play(9);
                            }
                            // Input, or a finished pass once skillTicks reaches 5, ends the
                            // attack; otherwise the sequence loops.
                            if (fire != 0 || down != 0 || right != 0 || left != 0 || up != 0
                                    || GameScreen.playerModel.getFrame() == -1 && skillTicks >= 5) {
                                resetAction(8);
                                break;
                            }
                            if (GameScreen.playerModel.getFrame() == -1) {
                                GameScreen.playerModel.startSequence(14);
                                break;
                            }
                        } else {
                            // Combo swings 3, 17 and 18 hit the first on-screen enemy whose box 1
                            // meets the player's box 0, for 25, 35 or 40 damage with action 0.
                            // When no enemy is hit, a touched minion loses 1 health and starts its
                            // object script if offsetX names one. The check repeats on every frame
                            // of the swing.
                            int hitIndex = findBlockerIndexAt(GameScreen.player, activeActors, activeCount, 0, 1);
                            if (hitIndex != -1) {
                                int damage = 25;
                                if (GameScreen.playerModel.sequenceIndex == 17) {
                                    damage = 35;
                                } else if (GameScreen.playerModel.sequenceIndex == 18) {
                                    damage = 40;
                                }
                                hitActor(activeActors[hitIndex], 0, damage);
                            } else {
                                int minionIndex = findBlockerIndexAt(GameScreen.player, minions, minionCount, 0, 1);
                                if (minionIndex != -1) {
                                    minions[minionIndex].health--;
                                    if (minions[minionIndex].offsetX >= 0) {
                                        startScript(objectScript(minions[minionIndex].offsetX));
                                    }
                                }
                            }
                            // During the first half of a swing a held input can turn it into a
                            // dash, a down attack or a skill; with a frame count of 8 this is
                            // possible up to frame 4.
                            if ((GameScreen.playerModel.sequenceIndex == 3 || GameScreen.playerModel.sequenceIndex == 17
                                    || GameScreen.playerModel.sequenceIndex == 18)
                                    && GameScreen.playerModel.getFrame() <= GameScreen.playerModel.getCurrentFrameCount() / 2) {
                                // The dash needs a plain left or right press, stateFlags bit 0x10
                                // clear, and 80 energy unless energy is infinite.
                                if (horizontal != 0 && (GameScreen.stateFlags & 0x10) == 0
                                        && (GameScreen.player.energy >= 80 || GameScreen.infiniteEnergy)) {
                                    // Dash up to 120 px sideways, stopping in front of the first blocking actor.
                                    GameScreen.player.addEnergy(-80);
                                    GameScreen.levelStats[6]--;
                                    GameScreen.levelStats[8]++;
                                    GameScreen.playerModel.setSequence(4);
                                    // The target is 120 pixels to the side, in 16.16.
                                    GameScreen.player.moveX = GameScreen.player.x + ((right != 0 ? 120 : -120) << 16);
                                    GameScreen.player.moveY = GameScreen.player.y;
                                    int unusedBlocker = -1;
                                    int distance = 0;
                                    while (true) {
                                        if (distance >= 120) {
                                            break;
                                        }
                                        // The scan probes every 12 pixels from 0 to 108 for an
                                        // on-screen actor. With typeMask -9 only minions, category
                                        // 3, are found.
                                        int blocker = findEntityIndex(GameScreen.player,
                                                (GameScreen.player.x >> 16) + (left != 0 ? -1 : 1) * distance,
                                                GameScreen.player.moveY >> 16, -9, true);
                                        if (blocker != -1) {
                                            // Stop just short of the blocker. On its near side, x
                                            // is the blocker's x minus its left extent and the
                                            // player's right extent; on its far side, the
                                            // blocker's x plus its right extent, the player's left
                                            // extent and one pixel.
                                            if (GameScreen.player.x < actors[blocker].x) {
                                                GameScreen.player.moveX = actors[blocker].x
                                                        - (-actors[blocker].model.getMinX() + GameScreen.playerModel.getMaxX() << 16);
                                                break;
                                            }
                                            GameScreen.player.moveX = actors[blocker].x
                                                    + (-GameScreen.playerModel.getMinX() + actors[blocker].model.getMaxX() + 1 << 16);
                                            break;
                                        }
                                        distance += 12;
                                    }
                                    break;
                                }
                                // Down attack: a plain down press with stateFlags bit 8 clear.
                                if (downOnly != 0 && (GameScreen.stateFlags & 8) == 0) {
                                    GameScreen.levelStats[6]--;
                                    GameScreen.levelStats[7]++;
                                    GameScreen.playerModel.setSequence(6);
                                    break;
                                }
                                // A plain up press uses selectedSkill. Each skill needs its
                                // stateFlags bit (0x20 to 0x100) clear and its getSkillCost energy
                                // unless energy is infinite. Only skill 0 pays at once: skill 1
                                // pays per pass of sequence 11, and skills 2 and 3 when sequences
                                // 12 and 13 end.
                                if (upOnly != 0 && GameScreen.isAttackReady()) {
                                    switch (selectedSkill) {
                                        case 0:
                                            if ((GameScreen.stateFlags & 0x20) != 0
                                                    || GameScreen.player.energy < 40 && !GameScreen.infiniteEnergy) {
                                                break;
                                            }
                                            GameScreen.player.addEnergy(-40);
                                            GameScreen.levelStats[6]--;
                                            GameScreen.levelStats[9]++;
                                            GameScreen.playerModel.startSequence(9);
                                            // Skill 0 switches the effect mode to 2 and keeps the
                                            // previous one in defaultMode.
                                            defaultMode = mode;
                                            mode = 2;
                                            SoundManager.play(4);
                                            break;
                                        case 1:
                                            if ((GameScreen.stateFlags & 0x40) != 0
                                                    || GameScreen.player.energy < 40 && !GameScreen.infiniteEnergy) {
                                                break;
                                            }
                                            GameScreen.levelStats[6]--;
                                            GameScreen.levelStats[10]++;
                                            GameScreen.playerModel.startSequence(10);
                                            break;
                                        case 2:
                                            if ((GameScreen.stateFlags & 0x80) != 0
                                                    || GameScreen.player.energy < 150 && !GameScreen.infiniteEnergy) {
                                                break;
                                            }
                                            GameScreen.levelStats[6]--;
                                            GameScreen.levelStats[11]++;
                                            GameScreen.playerModel.startSequence(12);
                                            break;
                                        case 3:
                                            if ((GameScreen.stateFlags & 0x100) != 0
                                                    || GameScreen.player.energy < 300 && !GameScreen.infiniteEnergy) {
                                                break;
                                            }
                                            GameScreen.levelStats[6]--;
                                            GameScreen.levelStats[12]++;
                                            GameScreen.playerModel.startSequence(13);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                            }
                            // Pressing attack (keys 6 and 16) in the early part of swing 3 or 17
                            // queues the next combo step.
                            if ((GameScreen.keyCode == MidpUtil.KEY_NUM5 || GameScreen.keyCode == MidpUtil.KEY_ACTION_D)
                                    && (GameScreen.playerModel.sequenceIndex == 3 || GameScreen.playerModel.sequenceIndex == 17)
                                    && GameScreen.playerModel.getFrame() <= GameScreen.playerModel.getCurrentFrameCount() / 2) {
                                GameScreen.comboQueued = true;
                            }
                        }
                    }
                    // idleCounter is held at 0 while attacking.
                    GameScreen.idleCounter = 0;
                    if (GameScreen.playerModel.getFrame() == -1) {
                        // A queued press chains the finished swing into the next: 3 leads to 17,
                        // and 17 leads to 18.
                        if (GameScreen.comboQueued) {
                            GameScreen.comboQueued = false;
                            if (GameScreen.playerModel.sequenceIndex == 3) {
                                GameScreen.playerModel.startSequence(17);
                                break;
                            }
                            if (GameScreen.playerModel.sequenceIndex == 17) {
                                GameScreen.playerModel.startSequence(18);
                                break;
                            }
                        }
                        // With fire still held, the player stays in state 1.
                        if (fire == 0) {
                            GameScreen.player.state = 0;
                        }
                    }
                    break;
                }
            case 2:
                {
                    // Follows a path through the map's nodes.
                    short node = GameScreen.player.pathNode;
                    if (node == -1) {
                        GameScreen.player.state = 0;
                        GameScreen.playerModel.startSequence(0);
                        GameScreen.scriptsWaiting = false;
                        return;
                    }
                    // A node with no links is a path end: the player is placed on it and released.
                    if (GameScreen.mainLayer.linkCount[node] == 0) {
                        GameScreen.player.state = 0;
                        GameScreen.playerModel.startSequence(0);
                        GameScreen.scriptsWaiting = false;
                        GameScreen.player.x = GameScreen.mainLayer.nodeX[node] << 16;
                        GameScreen.player.y = GameScreen.mainLayer.nodeY[node] << 16;
                    } else if (advanceAlongPath(GameScreen.mainLayer, node, GameScreen.player.pathStep)) {
                        // The next step adds pathSpeed to the distance reached, so the player
                        // moves pathSpeed pixels along the path per frame.
                        short stepOffset = GameScreen.player.pathSpeed;
                        GameScreen.player.pathNode = pathNodeReached;
                        GameScreen.player.pathStep = (short) (pathStepReached + stepOffset);
                        GameScreen.player.x = pathX << 16;
                        GameScreen.player.y = pathY << 16;
                    } else {
                        // Past the last node the player stands on its point, and control and
                        // scripts resume.
                        GameScreen.player.x = pathX << 16;
                        GameScreen.player.y = pathY << 16;
                        GameScreen.player.state = 0;
                        GameScreen.playerModel.startSequence(0);
                        GameScreen.scriptsWaiting = false;
                    }
                    return;
                }
            case 3:
                {
                    // Scripted walk at 12 pixels horizontally and 8 vertically. Each axis snaps
                    // once it is within one step, and arrival clears scriptsWaiting.
                    if (GameScreen.player.x != GameScreen.player.moveX) {
                        dx = GameScreen.player.x < GameScreen.player.moveX ? 786432 : -786432;
                    }
                    if (GameScreen.player.y != GameScreen.player.moveY) {
                        dy = GameScreen.player.y < GameScreen.player.moveY ? 524288 : -524288;
                    }
                    movePlayer(dx, dy);
                    if (GameScreen.player.velocityX != 0) {
                        GameScreen.playerModel.transform = GameScreen.player.velocityX > 0 ? (byte) 0 : (byte) 1;
                    }
                    if (Math.abs(GameScreen.player.moveX - GameScreen.player.x) < 786432) {
                        GameScreen.player.x = GameScreen.player.moveX;
                    }
                    if (Math.abs(GameScreen.player.moveY - GameScreen.player.y) < 524288) {
                        GameScreen.player.y = GameScreen.player.moveY;
                    }
                    if (GameScreen.player.x == GameScreen.player.moveX && GameScreen.player.y == GameScreen.player.moveY) {
                        GameScreen.player.x = GameScreen.player.moveX;
                        GameScreen.player.y = GameScreen.player.moveY;
                        GameScreen.player.state = 0;
                        GameScreen.scriptsWaiting = false;
                    }
                    GameScreen.playerModel.setSequence(1);
                    return;
                }
            case 4:
                // When the death sequence ends, the level time in seconds goes to levelStats[0]
                // and into the totals. Arena runs go to state 10; other modes go to the snow
                // screen of state 6 with message 149.
                if (GameScreen.playerModel.getFrame() == -1) {
                    GameScreen.levelLoaded = false;
                    GameScreen.levelStats[0] = GameCanvas.frameCount * 71 / 1000;
                    accumulateCounters();
                    GameMenuScreen.updateAchievements();
                    if (GameMenuScreen.gameMode == GameMenuScreen.MODE_ARENA) {
                        GameScreen.gameState = 10;
                    } else {
                        GameScreen.gameState = 6;
                        GameMenuScreen.loadingHint = TextPanel.wrapText(GameCanvas.messages[149], GameCanvas.screenWidth - 4, 3);
                        if (GameCanvas.images[24] == null) {
                            GameMenuScreen.loadImage("/i2", 24);
                        }
                        GameScreen.playerModel.transform = 0;
                        Effects.initSnow(GameCanvas.screenWidth / 2 - GameCanvas.imageWidth(24) / 2 - 24, 0, 24,
                                Math.min(GameCanvas.screenHeight - 30, GameCanvas.imageHeight(24) - 24));
                    }
                }
                return;
            default:
                break;
        }
        // States 0 and 1 end here: the chosen delta is applied, the idle or walk sequence is
        // picked, and the hit cooldown counts down.
        movePlayer(dx, dy);
        updateIdleAnimation(GameScreen.player.velocityX, GameScreen.player.velocityY);
        if (GameScreen.hitCooldown > 0) {
            GameScreen.hitCooldown--;
        }
    }

    /**
     * Acts only in state 0. It lets a running hit reaction (sequence 2) finish, then shows
     * sequence 0 when still and sequence 1 when moving. It always returns 0.
     */
    static final int updateIdleAnimation(int velocityX, int velocityY) {
        switch (GameScreen.player.state) {
            case 0:
                if (GameScreen.playerModel.sequenceIndex == 2 && GameScreen.playerModel.getFrame() != -1) {
                    break;
                }
                if (velocityX == 0 && velocityY == 0) {
                    GameScreen.playerModel.setSequence(0);
                    break;
                }
                GameScreen.playerModel.setSequence(1);
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Tile flags at the actor's base point in pixels; callers test bit 0x100000 of the result.
     */
    static final int tileUnder(Actor actor) {
        return GameScreen.mainLayer.getFlagsAt(actor.x >> 16, actor.y >> 16);
    }

    /**
     * Counts actors of the given category within range pixels of the actor, leaving out states 6,
     * 8 and -1.
     */
    static final int countNear(Actor actor, int type, int range) {
        int count = 0;
        for (int k = actorCount - 1; k >= 0; k--) {
            Actor other = actors[k];
            if (other.state != 6 && other.state != 8 && other.state != -1 && other.category == type
                    && MathUtil.distance(actor.x >> 16, actor.y >> 16, other.x >> 16, other.y >> 16) <= range) {
                count++;
            }
        }
        return count;
    }

    /**
     * Picks the on-screen actor of the category that is farthest from the actor within range and
     * has health left. With >= on a downward scan, ties go to the lower index.
     */
    static final Actor findFarthestVisible(Actor actor, int type, int range) {
        int bestDistance = -1;
        int bestIndex = -1;
        for (int k = actorCount - 1; k >= 0; k--) {
            Actor other = actors[k];
            if (other.state != 6 && other.state != 8 && other.state != -1 && other.category == type && other.health > 0) {
                int otherX = other.x >> 16;
                int otherY = other.y >> 16;
                int distance = MathUtil.distance(actor.x >> 16, actor.y >> 16, otherX, otherY);
                int screenX = otherX - GameScreen.originX;
                int screenY = otherY - GameScreen.originY;
                if (distance <= range && distance >= bestDistance
                        && other.model.collidesWithRect(screenX, screenY, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight)) {
                    bestDistance = distance;
                    bestIndex = k;
                }
            }
        }
        return bestIndex == -1 ? null : actors[bestIndex];
    }

    /**
     * Nearest actor of the category within range on the side the actor faces, where the same x
     * also counts; ties go to the lower index.
     */
    static final Actor findNearestAhead(Actor actor, int type, int range) {
        int bestDistance = -1;
        int bestIndex = -1;
        for (int k = actorCount - 1; k >= 0; k--) {
            Actor other = actors[k];
            if (other.state != 6 && other.state != 8 && other.state != -1 && other.category == type && other.health > 0) {
                int distance = MathUtil.distance(actor.x >> 16, actor.y >> 16, other.x >> 16, other.y >> 16);
                if (distance <= range && (distance <= bestDistance || bestDistance == -1)) {
                    if (actor.model.transform == 0) {
                        if (other.x >= actor.x) {
                            bestDistance = distance;
                            bestIndex = k;
                        }
                    } else if (other.x <= actor.x) {
                        bestDistance = distance;
                        bestIndex = k;
                    }
                }
            }
        }
        return bestIndex == -1 ? null : actors[bestIndex];
    }

    /**
     * Scans activeActors for the nearest on-screen actor with health left within range pixels, and
     * returns null when none qualifies. Finished chain projectiles use it with a range of 120.
     */
    static final Actor findNearestVisibleTarget(Actor actor, int type, int range) {
        int bestDistance = -1;
        int bestIndex = -1;
        for (int k = activeCount - 1; k >= 0; k--) {
            Actor other = activeActors[k];
            if (other.state != 6 && other.state != 8 && other.state != -1 && other.health > 0
                    && other.model.collidesWithRect((other.x >> 16) - GameScreen.originX, (other.y >> 16) - GameScreen.originY, 0, 0,
                            GameCanvas.screenWidth, GameCanvas.screenHeight)) {
                int distance = MathUtil.distance(actor.x >> 16, actor.y >> 16, other.x >> 16, other.y >> 16);
                if (distance <= range && (distance <= bestDistance || bestDistance == -1)) {
                    bestDistance = distance;
                    bestIndex = k;
                }
            }
        }
        return bestIndex == -1 ? null : activeActors[bestIndex];
    }



    // Positions are 16.16 fixed point. A hit test result holds the tile index in its
    // low 14 bits and the collision flags in 0xf0000.
    static final int movePlayer(int dx, int dy) {
        // A zero delta clears the velocity and returns at once.
        if (dx == 0 && dy == 0) {
            player.setVelocity(0, 0);
            return -1;
        }

        if (mainLayer == null || player == null || playerModel == null) {
            return -1;
        }
        int cmx = dx;


        // Targets are clamped first, and horizontal collisions are resolved before vertical ones.
        int y = clampY(player.y + dy);
        int x = clampX(player.x + cmx);
        // dir matters only through its sign, which chooses the edge to test: above 0 the right
        // edge (3), otherwise the left edge (7).
        int dir = cmx != 0 ? cmx : (playerModel.transform == 0 ? 0 : 1);

        if (cmx != 0) {
            int hit2 = hitTestEdge(player, x >> 16, player.y >> 16, cmx, dir > 0 ? 3 : 7, 16711680);

            if ((hit2 & 0xf0000) != 0) {
                // The tile index is in the low 14 bits: index % mapCols is the column, and the
                // column times tileSize is its left edge. Moving right, the player's right extent
                // ends one pixel before it; moving left, the left extent starts at the tile's
                // right edge. With tileSize 24, mapCols 20 and index 53, column 13 gives x 312,
                // and a right extent of 10 gives 301.
                int tmp0 = (hit2 & 0x3fff) % mainLayer.mapCols * mainLayer.tileSize;

                if (cmx > 0) {
                    tmp0 -= playerModel.getMaxX() + 1;
                } else {
                    tmp0 += mainLayer.tileSize - playerModel.getMinX();
                }
                tmp0 = (tmp0 << 16) - player.x;
                // moveX follows the stopped position, so a dash aimed past the wall ends here.
                player.moveX = player.x;
                // The recursion retries with the shortened delta; it ends once the delta reaches 0
                // or no longer collides.
                movePlayer(tmp0, dy);
                return -1;
            }

            int obstacleIndex3 = findEntityIndex(player, x >> 16, player.y >> 16, -9, false);

            if (obstacleIndex3 != -1) {
                int tile0 = player.x;

                if (cmx > 0) {
                    // The player is placed flush against the blocker on the side it came from.
                    tile0 = actors[obstacleIndex3].x - (-actors[obstacleIndex3].model.getMinX() + playerModel.getMaxX() + 1 << 16);
                } else if (cmx < 0) {
                    tile0 = actors[obstacleIndex3].x + (actors[obstacleIndex3].model.getMaxX() - playerModel.getMinX() + 1 << 16);
                }
                int diff1 = tile0 - player.x;

                // Already touching: the player tries to slide 8 pixels toward the nearer of the
                // blocker's top and bottom.
                if (diff1 == 0) {
                    int tile1 = actors[obstacleIndex3].y - (-actors[obstacleIndex3].model.getMinY() << 16);
                    int tile2 = actors[obstacleIndex3].y + (actors[obstacleIndex3].model.getMaxY() << 16);

                    if (Math.abs(player.y - tile1) >> 16 < Math.abs(player.y - tile2) >> 16) {
                        dy = -524288;
                    } else {
                        dy = 524288;
                    }
                    int tile3 = findEntityIndex(player, player.x + diff1 >> 16, player.y + dy >> 16, -9, false);
                    int tile4 = hitTestEdge(player, player.x + diff1 >> 16, player.y + dy >> 16, diff1, dir > 0 ? 3 : 7, 16711680);

                    if (tile3 != -1 || (tile4 & 0xf0000) != 0) {
                        dy = 0;
                    }
                }
                player.moveX = player.x;
                movePlayer(diff1, dy);
                return -1;
            }
        }
        if (dy != 0) {
            int hit3 = hitTestEdge(player, x >> 16, y >> 16, dir, dy >= 0 ? 5 : 1, 16711680);

            if ((hit3 & 0xf0000) != 0) {
                MidpUtil.incrementCounter(GameCanvas.frameCount + "\t\t Y-collision detected hitTile=" + hit3 + " [" + (hit3 & 0x3fff) % mainLayer.mapCols + "][" + ((hit3 & 0x3fff) / mainLayer.mapCols) + "] leftToRight " + dir);

                // The row of the hit tile times tileSize gives its top edge; the player is placed
                // flush above or below it, as in the horizontal case.
                int tile5 = (hit3 & 0x3fff) / mainLayer.mapCols * mainLayer.tileSize;

                if (dy >= 0) {
                    tile5 -= playerModel.getMaxY() + 1;
                } else {
                    tile5 += mainLayer.tileSize - playerModel.getMinY();
                }
                tile5 = (tile5 << 16) - player.y;
                player.moveY = player.y;
                movePlayer(dx, tile5);
                return -1;
            }
            int obstacleIndex4 = findEntityIndex(player, x >> 16, y >> 16, -9, false);

            if (obstacleIndex4 != -1) {
                int tile6 = player.y;

                if (dy > 0) {
                    tile6 = actors[obstacleIndex4].y - (-actors[obstacleIndex4].model.getMinY() << 16);
                } else if (dy < 0) {
                    tile6 = actors[obstacleIndex4].y + (actors[obstacleIndex4].model.getMaxY() - playerModel.getMinY() + 1 << 16);
                }

                int diff2 = tile6 - player.y;

                // Blocked vertically while not moving sideways: a 12-pixel step in the facing
                // direction is tried, and dropped if a minion or a tile is there.
                if (dx == 0 && diff2 == 0) {
                    dx = 786432;

                    if (playerModel.transform == 1) {
                        dx = -dx;
                    }
                    int tile7 = findEntityIndex(player, player.x + dx >> 16, player.y + diff2 >> 16, -9, false);
                    int tile8 = hitTestEdge(player, player.x + dx >> 16, player.y + diff2 >> 16, dx, dir > 0 ? 3 : 7, 16711680);

                    if (tile7 != -1 || (tile8 & 0xf0000) != 0) {
                        dx = 0;
                    }
                }
                player.moveY = player.y;
                movePlayer(dx, diff2);
                return -1;
            }
        }
        player.setVelocity(dx, dy);

        // The inner check for playerVariant == 4 can never be true while the outer check requires
        // playerVariant == 1, so curFrame always keeps the value from getFrame.
        if (playerVariant == 1 && (player.x != x || player.y != y) && playerModel.sequenceIndex == 1) {
            int curFrame = playerModel.getFrame();

            if (playerVariant == 4 && (tileUnder(player) & 0x100000) == 0) {
                curFrame = 0;
            }

            if (curFrame == 1) {
                // Footprints in variant 1: walk frames 1 and 5 each leave a type 6 projectile in
                // draw pass 1 for 28 ticks. The first is 6 pixels higher and uses the other
                // subtype, so the two feet alternate.
                addProjectile(6, player.x, player.y - 393216, player.x, player.y, 1, 0, 28, playerModel.transform);
            } else if (curFrame == 5) {
                addProjectile(6, player.x, player.y, player.x, player.y, 1, 1, 28, playerModel.transform);
            }
        }
        // The position is written only after setVelocity has received the raw delta. All earlier
        // paths returned without changing x or y.
        player.x = x;
        player.y = y;
        return 0;
    }

    /**
     * Applies i damage to the player and returns false when the damage is ignored. It is ignored
     * in action state 8, while already dead (state 4), while the invulnerability counter
     * hitCooldown is running, or during sequence 6.
     */
    static final boolean damagePlayer(int i) {
        if (actionState == 8) {
            return false;
        }

        if (player.state == 4 || hitCooldown != 0) {
            return false;
        }

        if (playerModel.sequenceIndex == 6) {
            return false;
        }

        // While infiniteEnergy is set, health is not reduced, but the damage is still added to the
        // running total in levelStats[2].
        if (!GameScreen.infiniteEnergy) {
            player.health -= i;
        }
        GameScreen.levelStats[2] += i;

        // Health is clamped at 0, and the death sequence, the counter and the pause are triggered
        // once. Later calls return early because state is 4.
        if (player.health <= 0) {
            player.health = 0;
            GameScreen.levelStats[4] += 1;
            player.state = 4;
            playerModel.startSequence(7);
            GameScreen.cameraMode = 0;
            followMode = 1;
            // scriptsWaiting is set, so scripts pause while the death plays.
            GameScreen.scriptsWaiting = true;
            actionState = -1;
        } else {
            // Survived hits start a 7-tick invulnerability window, which the hitCooldown check
            // above respects.
            hitCooldown = 7;
            player.state = 0;
            playerModel.startSequence(2);
            actionState = -1;

            // A hit while skill 3's mode 3 runs ends that mode, restoring defaultMode and the
            // saved target value.
            if (mode == 3) {
                mode = defaultMode;
                Effects.setTargetValue(Effects.pulseFrame);
            }
        }
        return true;
    }

    /**
     * Damages an enemy and starts its reaction. action tells the source: 0 combo swings, 1 down
     * attack, 2 dash, 3 playerShot, 4 skill 1, 5 burst, 6 target strikes, 7 chain, 8 bomb or kind
     * 4 slam, 9 a deflected boss shot, 10 earthquake, 11 pillar. It returns true only for a kill
     * or a kind 13 hit during sequence 7 or 11; a survived hit leaves the actor in state 2 and
     * returns false.
     */
    static final boolean hitActor(Actor actor, int action, int damage) {

        if (actor.kind == 13) {

            // A kind-13 actor with health below 1000 cannot be hit at all. moveActor uses the
            // same threshold for its collision behaviour.
            if (actor.health < 1000) {
                return false;
            }

            if (action == 1) {
                return false;
            }

            // Kind 13 takes half damage from playerShot and double damage while standing on a tile
            // with bit 0x100000: 50 becomes 25, and 35 becomes 70.
            if (action == 3) {
                damage /= 2;
            } else if ((tileUnder(actor) & 0x100000) != 0) {
                damage *= 2;
            }

            // During sequences 7 and 11, hits other than actions 5 and 6 only subtract health and
            // restart the overlay, without a stun.
            if (actor.model.sequenceIndex == 7 || actor.model.sequenceIndex == 11) {

                if (action != 5 && action != 6) {
                    actor.overlayFrame = 0;
                    actor.health -= damage;
                    GameScreen.levelStats[3] += damage;
                    return true;
                }
            }
        } else if (actor.kind == 14) {

            // Kind 14 takes no damage from actions 0, 1 and 2, but is still stunned by them below.
            if (action < 3) {
                damage = 0;
            }
        } else if (actor.kind == 15) {

            // Outside sequence 17, kind 15 is hurt only by actions 9 and 11; action 7 stuns it
            // without damage, and all other actions are refused.
            if (actor.model.sequenceIndex != 17 && action != 9 && action != 11) {

                if (action != 7) {
                    return false;
                }
                damage = 0;
            }
        }
        actor.health -= damage;
        // levelStats[3] totals the damage dealt, and levelStats[1] below counts kills.
        GameScreen.levelStats[3] += damage;

        if (actor.health <= 0) {
            GameScreen.levelStats[1] += 1;

            switch (action) {
                case 2:
                    // Thrown 24 pixels vertically and 24 horizontally away from the player, facing
                    // the player.
                    actor.moveY = actor.y + (actor.y > player.y ? -1 : 1) * 1572864;
                    actor.model.transform = actor.x > player.x ? (byte) 1 : (byte) 0;
                    actor.moveX = actor.x + (actor.x > player.x ? 1 : -1) * 1572864;
                    actor.model.startSequence(3);
                    break;
                case 4:
                    actor.model.setSequence(7);
                    break;
                case 5:
                    actor.model.startSequence(9);
                    break;
                case 6:
                    actor.model.startSequence(10);
                    // Resume, update and pause show the first frame of sequence 10 and leave the
                    // model paused.
                    actor.model.resume();
                    actor.model.update();
                    actor.model.pause();
                    break;
                case 7:
                    if (actor.kind == 15) {

                        if (actor.model.sequenceIndex == 17) {
                            actor.model.startSequence(8);
                        } else {
                            actor.model.startSequence(15);
                        }
                    } else {
                        actor.model.startSequence(8);
                    }
                    Effects.initMeter((actor.x >> 16) - 12, 0, 24, 0, 8, 0);
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    actor.model.setSequence(3);
                    break;
                default:
                    actor.model.transform = actor.x > player.x ? (byte) 1 : (byte) 0;
                    actor.model.setSequence(3);
                    // Other kills face the player and slide 48 pixels away from it.
                    actor.moveX = actor.x + (actor.x > player.x ? 2 : -2) * 1572864;
                    break;
            }
            // state 6 marks the actor as dead. attackArea and moveActor skip or set this state.
            actor.frameIndex = -1;
            actor.state = 6;
            return true;
        }

        switch (action) {
            case 4:
                actor.model.startSequence(7);

                if (actor.kind == 13) {
                    int tile0 = tileUnder(actor);

                    if ((tile0 & 0x100000) == 0) {
                        actor.model.startSequence(5);
                    }
                }
                break;
            case 5:
                actor.model.startSequence(9);
                break;
            case 6:
                actor.moveY = actor.y;
                actor.moveX = actor.x;
                actor.model.startSequence(10);
                actor.model.resume();
                actor.model.update();
                actor.model.pause();
                break;
            case 1:
                // Action 1 pushes the actor 48 pixels away from the player horizontally only.
                actor.model.transform = actor.x > player.x ? (byte) 1 : (byte) 0;
                actor.moveY = actor.y;
                actor.moveX = actor.x + (actor.x > player.x ? 2 : -2) * 1572864;
                actor.model.startSequence(3);
                break;
            case 2:
                actor.moveY = actor.y + (actor.y > player.y ? -1 : 1) * 1572864;
                actor.model.transform = actor.x > player.x ? (byte) 1 : (byte) 0;
                actor.moveX = actor.x + (actor.x > player.x ? 1 : -1) * 1572864;
                actor.model.startSequence(3);
                break;
            case 7:
                if (actor.kind == 15) {

                    if (actor.model.sequenceIndex == 17) {
                        actor.model.startSequence(8);
                    } else {
                        actor.model.startSequence(15);
                    }
                } else {
                    actor.model.startSequence(8);
                }
                Effects.initMeter((actor.x >> 16) - 12, 0, 24, 0, 8, 0);
                break;
            case 0:
            case 3:
            case 8:
            case 9:
                // For kinds 4, 14 and 13 the hit is refused, returning without setting state 2,
                // when the model is already in sequence 2 or 14.
                if (actor.kind == 4 || actor.kind == 14 || actor.kind == 13) {
                    actor.overlayFrame = 0;
                    if (actor.model.sequenceIndex != 2 && actor.model.sequenceIndex != 14) {
                        actor.model.setSequence(5);
                    } else {
                        return false;
                    }
                } else if (actor.kind == 15) {

                    if (actor.model.sequenceIndex == 17) {
                        actor.model.startSequence(11);
                    } else {
                        actor.model.startSequence(5);
                    }
                } else {
                    actor.model.startSequence(5);
                }
                break;
            case 10:
            case 11:
                actor.model.startSequence(5);
                break;
        }
        // state 2 marks the actor as in hit-stun. attackArea spares stunned actors from further
        // non-zero hits unless they are in sequence 7.
        actor.state = 2;
        return false;
    }

    /**
     * Hits every category 2 actor other than sender within distance pixels of it, leaving out
     * states 6, 8 and -1. Stunned actors (state 2) are skipped unless they are in sequence 7 or
     * the damage is 0, so an area hit repeated every frame lands once per stun. Always returns
     * false.
     */
    static final boolean attackArea(Actor sender, int action, int damage, int distance) {
        int idx = activeCount - 1;
        Actor cur;

        while (idx >= 0) {
            cur = activeActors[idx];

            if ((cur.state != 6) && (cur.state != 8) && (cur.state != -1)) {
                if ((cur.state != 2) || (cur.model.sequenceIndex == 7) || (damage == 0)) {
                    if (sender != cur && MathUtil.distance(sender.x >> 16, sender.y >> 16, cur.x >> 16, cur.y >> 16) <= distance) {
                        hitActor(cur, action, damage);
                    }
                }
            }
            idx--;
        }
        return false;
    }

    /**
     * Moves an actor by dx and dy (16.16) against tiles and minions in a single pass, without the
     * retries of movePlayer. It never passes moveX or moveY, records the applied delta as
     * velocity, and returns 0, or -1 when there is nothing to do.
     */
    static final int moveActor(Actor actor, int dx, int dy) {
        int tile1;
        int x;
        int y;
        int x0 = 0;
        int y2 = 0;
        int xCollisionIdx = -1;
        int yCollisionIdx = -1;
        boolean bFixedPos = false;

        if (dx == 0 && dy == 0) {
            return -1;
        }

        if (mainLayer == null || actor == null) {
            return -1;
        }
        // The new position is limited by the layer size in 16.16.
        y = clampToRange(actor.y + dy, mainLayer.height << 16);
        x = clampToMax(actor.x + dx, mainLayer.width << 16);
        int leftToRight = dx != 0 ? dx : (actor.model.transform == 0 ? 0 : 1);

        if (dx != 0) {
            x0 = hitTestEdge(actor, x >> 16, actor.y >> 16, dx, leftToRight > 0 ? 3 : 7, 16711680);

            // A tile hit places x flush against the tile and recomputes dx, as in movePlayer.
            if ((x0 & 0xf0000) != 0) {
                tile1 = (x0 & 0x3fff) % mainLayer.mapCols * mainLayer.tileSize;

                if (dx > 0) {
                    tile1 -= actor.model.getMaxX() + 1;
                } else {
                    tile1 += mainLayer.tileSize - actor.model.getMinX();
                }
                x = tile1 << 16;
                dx = x - actor.x;
                leftToRight = dx != 0 ? dx : (actor.model.transform == 0 ? 0 : 1);
            }
            xCollisionIdx = findEntityIndex(actor, x >> 16, actor.y >> 16, -9, false);

            // Kind 4 passes through minions; other kinds stop flush against them.
            if ((xCollisionIdx != -1) && (actor.kind != 4)) {
                if (dx != 0) {
                    if (dx > 0) {
                        x = actors[xCollisionIdx].x - (-actors[xCollisionIdx].model.getMinX() + actor.model.getMaxX() + 1 << 16);
                    } else if (dx < 0) {
                        x = actors[xCollisionIdx].x + (actors[xCollisionIdx].model.getMaxX() - actor.model.getMinX() + 1 << 16);
                    }
                    dx = x - actor.x;
                }
            }
        }
        if (dy != 0) {
            y2 = hitTestEdge(actor, x >> 16, y >> 16, leftToRight, dy >= 0 ? 5 : 1, 16711680);

            // A vertical tile hit puts the actor flush on the tile and ends vertical motion.
            if ((y2 & 0xf0000) != 0) {
                tile1 = (y2 & 0x3fff) / mainLayer.mapCols * mainLayer.tileSize;

                if (dy >= 0) {
                    tile1 -= actor.model.getMaxY() + 1;
                } else {
                    tile1 += mainLayer.tileSize - actor.model.getMinY();
                }
                y = tile1 << 16;
                dy = 0;
            }
            yCollisionIdx = findEntityIndex(actor, x >> 16, y >> 16, -9, false);

            if (yCollisionIdx != -1 && actor.kind != 4) {
                if (dy != 0) {
                    if (dy > 0) {
                        y = actors[yCollisionIdx].y - (-actors[yCollisionIdx].model.getMinY() << 16);
                    } else if (dy < 0) {
                        y = actors[yCollisionIdx].y + (-actor.model.getMinY() + actors[yCollisionIdx].model.getMaxY() + 1 << 16);
                    }
                    dy = y - actor.y;
                }

                // When blocked vertically by an actor, the actor steps sideways by speed
                // toward moveX. bFixedPos then skips the target clamping so this detour is not
                // undone.
                if (dy == 0) {
                    int tmp2 = actors[yCollisionIdx].x + (actors[yCollisionIdx].model.getMaxX() << 16);

                    if (actor.moveX > tmp2) {
                        dx = actor.speed;
                        actor.model.transform = 0;
                    } else {

                        dx = -actor.speed;
                        actor.model.transform = 1;
                    }
                    x = actor.x + dx;
                    bFixedPos = true;
                }
            }
        }

        // Unless sidestepping, each axis stops exactly at moveX or moveY instead of passing it.
        if (!bFixedPos) {
            if (actor.y < actor.moveY) {
                if (y >= actor.moveY) {
                    y = actor.moveY;
                    dy = 0;
                }
            } else
                if (actor.y > actor.moveY && y <= actor.moveY) {
                y = actor.moveY;
                dy = 0;
            }

            if (actor.x < actor.moveX) {
                if (x >= actor.moveX) {
                    x = actor.moveX;
                    dx = 0;
                }
                // Moving right turns the model to face right.
                actor.model.transform = 0;
            } else
                if (actor.x > actor.moveX && x <= actor.moveX) {
                x = actor.moveX;
                dx = 0;
            }
        }
        actor.setVelocity(dx, dy);
        actor.x = x;
        actor.y = y;

        // Kind 13 below 1000 health is dashing. Any collision ends the dash with sequence 6, and a
        // minion it ran into is set to state 6 with sequence 1.
        if (actor.kind == 13) {

            if (actor.health < 1000) {

                if (xCollisionIdx != -1 || yCollisionIdx != -1) {
                    actor.model.startSequence(6);

                    if (xCollisionIdx != -1) {
                        actors[xCollisionIdx].state = 6;
                        actors[xCollisionIdx].model.startSequence(1);
                    } else {
                        actors[yCollisionIdx].state = 6;
                        actors[yCollisionIdx].model.startSequence(1);
                    }
                } else if ((y2 & 0xf0000) != 0 || (x0 & 0xf0000) != 0) {
                    actor.model.startSequence(6);
                }
            }
        }
        return 0;
    }

/**
 * Computer-controlled actor movement and animation.
 */

    static final boolean updateActor(Actor o) {
        // Chooses moveX and moveY for an enemy by kind; the chasing state 3 calls this before
        // every step. mindist is the sprite width in 16.16. The method returns false only for a
        // kind 1, 6 or 9 actor that was left without a surround slot.
        int mindist = o.getSpriteWidth() << 16;

        switch (o.kind) {
            case 1: // surround AI
            case 6:
            case 9: {
                // An empty right slot whose position passes isVisibleX is refilled from a diagonal
                // slot, or from the left slot when the left position lies before the layer's
                // start.
                if (surroundSlots[0] == null && isVisibleX(player.x + mindist)) {
                    if (surroundSlots[2] != null && isVisibleX(player.x + 2 * mindist / 3)) {
                        surroundSlots[0] = surroundSlots[2];
                        surroundSlots[2] = null;
                    }
                    else if (surroundSlots[3] != null && isVisibleX(player.x + 2 * mindist / 3)) {
                        surroundSlots[0] = surroundSlots[3];
                        surroundSlots[3] = null;
                    }
                    else if (surroundSlots[4] != null && isVisibleX(player.x - 2 * mindist / 3)) {
                        surroundSlots[0] = surroundSlots[4];
                        surroundSlots[4] = null;
                    }
                    else if (surroundSlots[5] != null && isVisibleX(player.x - 2 * mindist / 3)) {
                        surroundSlots[0] = surroundSlots[5];
                        surroundSlots[5] = null;
                    }
                    else if (surroundSlots[1] != null && player.x - mindist < 0) {
                        surroundSlots[0] = surroundSlots[1];
                        surroundSlots[1] = null;
                    }
                }

                // The same for the left slot, which takes the right slot's actor when the right
                // position lies past the layer's width.
                if (surroundSlots[1] == null && isVisibleX(player.x - mindist)) {
                    if (surroundSlots[4] != null && isVisibleX(player.x - 2 * mindist / 3)) {
                        surroundSlots[1] = surroundSlots[4];
                        surroundSlots[4] = null;
                    }
                    else if (surroundSlots[5] != null && isVisibleX(player.x - 2 * mindist / 3)) {
                        surroundSlots[1] = surroundSlots[5];
                        surroundSlots[5] = null;
                    }
                    else if (surroundSlots[2] != null && isVisibleX(player.x + 2 * mindist / 3)) {
                        surroundSlots[1] = surroundSlots[2];
                        surroundSlots[2] = null;
                    }
                    else if (surroundSlots[3] != null && isVisibleX(player.x + 2 * mindist / 3)) {
                        surroundSlots[1] = surroundSlots[3];
                        surroundSlots[3] = null;
                    }
                    else if (surroundSlots[0] != null && player.x + mindist > (mainLayer.width << 16)) {
                        surroundSlots[1] = surroundSlots[0];
                        surroundSlots[0] = null;
                    }
                }

                // is actor in any surround slot yet ?
                boolean assigned = false;
                for (int i = surroundSlots.length - 1; i >= 0; i--) {
                    if (surroundSlots[i] == o) {
                        assigned = true;
                    }
                }

                // draft if not
                if (!assigned) {
                    assignSlot(surroundSlots, o);
                }

                if (surroundSlots[0] == o) {
                    if (isVisibleX(player.x + mindist)) { // is the slot position visible?
                        // Right slot: one sprite width right of the player, at the same height.
                        o.moveX = player.x + mindist;
                        o.moveY = player.y;
                    }
                    else {
                        // try to find a free place. Layout:
                        // 0 --> right
                        // 1 --> left
                        // 2 --> upper right
                        // 3 --> lower right
                        // 4 --> upper left
                        // 5 --> lower left
                        if (assignSlot(surroundSlots, o)) {
                            surroundSlots[0] = null; // free this slot
                        }
                        else {
                            // retreat
                            o.moveX = player.x - mindist;
                            // The retreat point is 24 pixels below the player on the other side,
                            // kept inside the layer's height.
                            o.moveY = player.y + 1572864;
                            if (o.moveY > (mainLayer.height << 16)) {
                                o.moveY = (mainLayer.height << 16);
                            }
                        }
                    }
                }
                else if (surroundSlots[1] == o) {
                    // is the slot position visible?
                    if (isVisibleX(player.x - mindist)) {
                        if (o.x > player.x) { // actor right of player?
                            // An actor still right of the player heads for the player's x, 24
                            // pixels below or above depending on its side, to get round the
                            // player.
                            int dir = o.y >= player.y ? 1 : -1;
                            o.moveX = player.x;
                            o.moveY = player.y + dir * 1572864;
                            if (o.moveY > (mainLayer.height << 16)) {
                                o.moveY = (mainLayer.height << 16);
                            }
                        }
                        else if (o.x <= player.x) {
                            // try to stay on player
                            o.moveX = player.x - mindist;
                            o.moveY = player.y;
                        }
                    }
                    else {
                        // try to find a free place. Layout:
                        // 0 --> right
                        // 1 --> left
                        // 2 --> upper right
                        // 3 --> lower right
                        // 4 --> upper left
                        // 5 --> lower left
                        if (assignSlot(surroundSlots, o)) {
                            surroundSlots[1] = null; // free this slot
                        }
                        else {
                            // retreat
                            o.moveX = player.x + mindist;
                            o.moveY = player.y + 1572864;
                            if (o.moveY > (mainLayer.height << 16)) {
                                o.moveY = (mainLayer.height << 16);
                            }
                        }
                    }
                }
                else if (surroundSlots[2] == o) {
                    // is the slot position visible?
                    if (isVisibleX(player.x + 2 * mindist / 3)) {
                        o.moveX = player.x + 2 * mindist / 3;
                        // Upper slots stand 32 pixels above the player and lower slots 32 below,
                        // two thirds of a sprite width to the side.
                        o.moveY = player.y - 2097152;
                    }
                    else {
                        // try to find a free place. Layout:
                        // 0 --> right
                        // 1 --> left
                        // 2 --> upper right
                        // 3 --> lower right
                        // 4 --> upper left
                        // 5 --> lower left
                        if (assignSlot(surroundSlots, o)) {
                            surroundSlots[2] = null; // free this slot
                        }
                        else {
                            // retreat
                            o.moveX = player.x - 2 * mindist / 3;
                            o.moveY = player.y - 1572864;
                        }
                    }
                }
                else if (surroundSlots[3] == o) {
                    // is the slot position visible?
                    if (isVisibleX(player.x + 2 * mindist / 3)) {
                        o.moveX = player.x + 2 * mindist / 3;
                        o.moveY = player.y + 2097152;
                        if (o.moveY > (mainLayer.height << 16)) {
                            o.moveY = (mainLayer.height << 16);
                        }
                    }
                    else {
                        // try to find a free place. Layout:
                        // 0 --> right
                        // 1 --> left
                        // 2 --> upper right
                        // 3 --> lower right
                        // 4 --> upper left
                        // 5 --> lower left
                        if (assignSlot(surroundSlots, o)) {
                            surroundSlots[3] = null; // free this slot
                        }
                        else {
                            // retreat
                            o.moveX = player.x - 2 * mindist / 3;
                            o.moveY = player.y + 1572864;
                            if (o.moveY > (mainLayer.height << 16)) {
                                o.moveY = (mainLayer.height << 16);
                            }
                        }
                    }
                }
                else if (surroundSlots[4] == o) {
                    // is the slot position visible?
                    if (isVisibleX(player.x - 2 * mindist / 3)) {
                        if (o.x > player.x) { // actor right of player?
                            int dir = o.y >= player.y ? 1 : -1;
                            o.moveX = player.x;
                            o.moveY = player.y + dir * 1572864;
                            if (o.moveY > (mainLayer.height << 16)) {
                                o.moveY = (mainLayer.height << 16);
                            }
                        }
                        else if (o.x <= player.x) {
                            o.moveX = player.x - 2 * mindist / 3;
                            o.moveY = player.y - 2097152;
                        }
                    }
                    else {
                        // try to find a free place. Layout:
                        // 0 --> right
                        // 1 --> left
                        // 2 --> upper right
                        // 3 --> lower right
                        // 4 --> upper left
                        // 5 --> lower left
                        if (assignSlot(surroundSlots, o)) {
                            surroundSlots[4] = null; // free this slot
                        }
                        else {
                            // retreat
                            o.moveX = player.x + 2 * mindist / 3;
                            o.moveY = player.y - 1572864;
                        }
                    }
                }
                else if (surroundSlots[5] == o) {
                    // is the slot position visible?
                    if (isVisibleX(player.x - 2 * mindist / 3)) {
                        if (o.x > player.x) { // actor right of player?
                            int dir = o.y >= player.y ? 1 : -1;
                            o.moveX = player.x;
                            o.moveY = player.y + dir * 1572864;
                        }
                        else if (o.x <= player.x) {
                            o.moveX = player.x - 2 * mindist / 3;
                            o.moveY = player.y + 2097152;
                        }
                        if (o.moveY > (mainLayer.height << 16)) {
                            o.moveY = (mainLayer.height << 16);
                        }
                    }
                    else {
                        // try to find a free place. Layout:
                        // 0 --> right
                        // 1 --> left
                        // 2 --> upper right
                        // 3 --> lower right
                        // 4 --> upper left
                        // 5 --> lower left
                        if (assignSlot(surroundSlots, o)) {
                            surroundSlots[5] = null; // free this slot
                        }
                        else {
                            // retreat
                            o.moveX = player.x + 2 * mindist / 3;
                            o.moveY = player.y + 1572864;
                            if (o.moveY > (mainLayer.height << 16)) {
                                o.moveY = (mainLayer.height << 16);
                            }
                        }
                    }
                }
                else return false;
                break;
            }
            case 2: // minion AI
            case 7:
            case 10: {
                // is actor in any place yet ?
                if (rightFlank != o && leftFlank != o) {
                    // An unassigned actor takes the right flank first, then the left, when that
                    // position passes isVisibleX.
                    if (rightFlank == null && isVisibleX(player.x + mindist)) {
                        rightFlank = o;
                    }
                    else if (leftFlank == null && isVisibleX(player.x - mindist)) {
                        leftFlank = o;
                    }
                }

                if (rightFlank == o) {
                    o.moveX = player.x + mindist;
                    o.moveY = player.y;

                    // When the right position fails isVisibleX, the actor moves to a free left
                    // flank, or otherwise waits four fifths of a width to the left, 24 pixels
                    // lower.
                    if (!isVisibleX(player.x + mindist)) {
                        if (leftFlank == null) {
                            rightFlank = null;
                            leftFlank = o;
                        }
                        else {
                            o.moveX = player.x - 4 * mindist / 5;
                            o.moveY += 1572864;
                            if (o.moveY > (mainLayer.height << 16)) {
                                o.moveY = (mainLayer.height << 16);
                            }
                        }
                    }
                }
                else if (leftFlank == o) {
                    if (o.x > player.x) { // actor right of player?
                        // The detour is 2 * 24 = 48 pixels, twice as far as the surround slots use.
                        int dir = o.y >= player.y ? 2 : -2;
                        o.moveX = player.x;
                        o.moveY = player.y + dir * 1572864;
                        if (o.moveY > (mainLayer.height << 16)) {
                            o.moveY = (mainLayer.height << 16);
                        }
                    }
                    else if (o.x <= player.x) {
                        o.moveX = player.x - mindist;
                        o.moveY = player.y;
                    }
                    // This visibility check runs after the target is set. A swap to rightFlank
                    // therefore only takes effect on the next update.
                    if (!isVisibleX(player.x - mindist)) {
                        if (rightFlank == null) {
                            rightFlank = o;
                            leftFlank = null;
                        }
                        else {
                            o.moveX = player.x + 4 * mindist / 5;
                            o.moveY += 1572864;
                            if (o.moveY > (mainLayer.height << 16)) {
                                o.moveY = (mainLayer.height << 16);
                            }
                        }
                    }
                }

                break;

            }
            case 3:
            case 4:
            case 8:
            case 11:
            case 14: {
                // far from the player: use the sprite height as distance
                if (o.kind == 4 &&
                    MathUtil.distance(o.x >> 16, o.y >> 16, player.x >> 16, player.y >> 16) > o.getSpriteHeight()) {
                    mindist = o.getSpriteHeight() << 16;
                }

                // set correct target offet
                if (o.kind == 14) {
                    o.moveY = player.y;
                }
                else {
                    o.moveY = o.y;
                    // Other kinds close vertically until they are within mindist of the player's
                    // height.
                    if (o.y > player.y + mindist) {
                        o.moveY = player.y + mindist;
                        if (o.moveY > (mainLayer.height << 16)) {
                            o.moveY = (mainLayer.height << 16);
                        }
                    }
                    else if (o.y < player.y - mindist) {
                        o.moveY = player.y - mindist;
                    }
                }

                // right of player?
                if (o.x > player.x) {
                    if (isVisibleX(player.x + mindist) || o.kind == 4) {
                        // is actor already inside the region?
                        if (o.x >= player.x + mindist && o.x < player.x + (o.getSpriteHeight() << 16)) {
                            o.moveX = o.x;
                        }
                        else {
                            o.moveX = player.x + mindist;
                        }
                    }
                    else {
                        o.moveX = player.x - mindist;
                    }
                }
                else {
                    if (isVisibleX(player.x - mindist) || o.kind == 4) {
                        // is actor already inside the region?
                        if (o.x <= player.x - mindist && o.x > player.x - (o.getSpriteHeight() << 16)) {
                            o.moveX = o.x;
                        }
                        else {
                            o.moveX = player.x - mindist;
                            // Kind 14 doesn't take a left position in the first 120 pixels of the
                            // layer.
                            if (o.kind == 14 && o.moveX >> 16 <= 120) {
                                o.moveX = player.x + mindist;
                            }
                        }
                    }
                    else {
                        o.moveX = player.x + mindist;
                    }

                }

                break;
            }
            case 5: {
                o.moveY = o.y;
                // too close to the player?
                if (Math.abs(o.x - player.x) <= o.getSpriteHeight() << 16) {
                    // When the actor is within its sprite height of the player, it picks a random
                    // side. The side is forced back inside 0 to the layer width, then state is
                    // set to 12.
                    int dir = MathUtil.randomRange(0, 100) < 50 ? 1 : -1;
                    if (player.x + dir * mindist < 0) {
                        dir = 1;
                    }
                    else if (player.x + dir * mindist > mainLayer.width << 16) {
                        dir = -1;
                    }
                    o.moveX = player.x + dir * mindist;
                    o.state = 12;
                }
                else if (Math.abs(o.x - player.x) > mindist) {
                    int dir = o.x > player.x ? 1 : -1;
                    if (player.x + dir * mindist < 0) {
                        dir = 1;
                    }
                    else if (player.x + dir * mindist > mainLayer.width << 16) {
                        dir = -1;
                    }
                    o.moveX = player.x + dir * mindist;
                }
                break;
            }
            case 13: {
                // attack range below 1000: hold position
                if (o.health < 1000) {
                    o.moveX = o.x;
                    o.moveY = o.y;
                    return true;
                }

                // Kind 13 lines up with the player's height and stands one sprite width away on
                // its own side, switching sides when that position falls off the layer.
                o.moveY = player.y;

                if (o.x < player.x) {
                    if (player.x - mindist > 0) {
                        o.moveX = player.x - mindist;
                    }
                    else {
                        o.moveX = player.x + mindist;
                    }
                }
                else {
                    if (player.x + mindist < (mainLayer.width << 16)) {
                        o.moveX = player.x + mindist;
                    }
                    else {
                        o.moveX = player.x - mindist;
                    }
                }

                break;
            }
            case 15: {
                o.moveY = o.y;
                // Kind 15 wanders. Roughly half the time in sequence 5, and 40 percent of the time
                // when already close vertically, it picks a height up to 48 pixels (3145728) away;
                // otherwise it closes to within mindist vertically.
                if (o.model.sequenceIndex == 5 && MathUtil.randomRange(0, 100) < 50) {
                    o.moveY = o.y + MathUtil.randomRange(-3145728, 3145728);
                }
                else if (o.y > player.y + mindist) {
                    o.moveY = player.y + mindist;
                }
                else if (o.y < player.y - mindist) {
                    o.moveY = player.y - mindist;
                }
                else if (MathUtil.randomRange(0, 100) < 40) {
                    o.moveY = o.y + MathUtil.randomRange(-3145728, 3145728);
                }

                if (o.moveY > (mainLayer.height << 16)) {
                    o.moveY = (mainLayer.height << 16);
                }

                o.moveX = o.x;
                // It stands one width from the player on its own side, but on the other side when
                // that side is off the layer or randomRange(0, 100) falls below 10.
                if (o.x > player.x) {
                    if (player.x + mindist <= (mainLayer.width << 16) &&
                        MathUtil.randomRange(0, 100) >= 10) {
                        o.moveX = player.x + mindist;
                    }
                    else {
                        o.moveX = player.x - mindist;
                    }
                }
                else {
                    if (player.x - mindist >= 0 && MathUtil.randomRange(0, 100) >= 10) {
                        o.moveX = player.x - mindist;
                    }
                    else {
                        o.moveX = player.x + mindist;
                    }
                }

                break;
            }
        }

        // check for actor collisions
        int collexp = findEntityIndex(o, o.moveX >> 16, o.moveY >> 16, -9, false);
        // When a minion occupies the target, kinds 13 and 4 switch to the other side of the player
        // within the layer, and every kind moves its target height to just above or below that
        // minion. The test is repeated once for a second minion there.
        if (collexp != -1) {
            if (o.kind == 13 || o.kind == 4) {
                o.moveX = player.x + (o.x < player.x ? mindist : -mindist);

                if (o.moveX > (mainLayer.width << 16)) {
                    o.moveX = (mainLayer.width << 16);
                }

                if (o.moveX < 0) {
                    o.moveX = 0;
                }
            }

            if (o.y < actors[collexp].y) {
                o.moveY = actors[collexp].y - (-actors[collexp].model.getMinY() << 16);
            }
            else {
                o.moveY = actors[collexp].y +
                          (-o.model.getMinY() + actors[collexp].model.getMaxY() + 1 << 16);
            }

            // check again
            collexp = findEntityIndex(o, o.moveX >> 16, o.moveY >> 16, -9, false);
            if (collexp != -1) {
                if (o.y < actors[collexp].y) {
                    o.moveY = actors[collexp].y - (-actors[collexp].model.getMinY() << 16);
                }
                else {
                    o.moveY = actors[collexp].y +
                              (-o.model.getMinY() + actors[collexp].model.getMaxY() + 1 << 16);
                }
            }
        }

        return true;
    }

    /**
     * Puts the actor into the first free slot whose position passes isVisibleX, in the order
     * right, left, upper right, lower right, upper left, lower left, and returns false when none
     * fits. It doesn't check whether the actor already holds a slot.
     */
    public static boolean assignSlot(Actor[] slots, Actor actor) {
        int mindist = actor.getSpriteWidth() << 16;
        if (slots[0] == null && isVisibleX(player.x + mindist)) {
            // is slot 0 empty?
            slots[0] = actor;
        }
        else if (slots[1] == null && isVisibleX(player.x - mindist)) {
            // is slot 1 empty?
            slots[1] = actor;
        }

        else if (slots[2] == null && isVisibleX(player.x + 2 * mindist / 3)) {
            // is slot 2 empty?
            slots[2] = actor;
        }
        else if (slots[3] == null && isVisibleX(player.x + 2 * mindist / 3)) {
            // is slot 3 empty?
            slots[3] = actor;
        }
        else if (slots[4] == null && isVisibleX(player.x - 2 * mindist / 3)) {
            // is slot 4 empty?
            slots[4] = actor;
        }
        else if (slots[5] == null && isVisibleX(player.x - 2 * mindist / 3)) {
            // is slot 5 empty?
            slots[5] = actor;
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Energy costs as updatePlayer charges them: 40, 40, 150 and 300 for skills 0 to 3, and 80 for
     * the dash, listed as 5.
     */
    public static int getSkillCost(int skill) {
        switch (skill) {
            case 0:
                return 40;
            case 1:
                return 40;
            case 2:
                return 150;
            case 3:
                return 300;
            case 5:
                return 80;
        }

        // Skills with no listed cost, such as 4, return Integer.MIN_VALUE, so callers must treat
        // that as "none".
        return Integer.MIN_VALUE;
    }

    /**
     * Builds the actor's model and appends the actor at actorCount; a null actor is ignored.
     */
    static final void addActor(Actor a) {
        if (a == null) {
            return;
        }
        a.model = a.buildModel();
        actors[actorCount++] = a;
    }

    /**
     * Scans the whole array, nulls included. registerLayerActors sets each tag to the actor's
     * index in the layer, so a tag names one actor per level.
     */
    static final int indexOfTag(int tag) {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].tag == tag) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches offsetX, which for minions is also the object whose script their hits start.
     */
    static final int indexOfGroup(int group) {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].offsetX == group) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only category 2 actors can match.
     */
    static final int indexOfModel(Sprite model) {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].category == 2 &&
                actors[i].model == model) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Updates the slots in array order; updateActor(int) itself leaves out nulls, the player, and
     * removed or paused actors.
     */
    static final void updateAllActors() {
        for (int i = 0; i < actorCount; i++) {
            updateActor(i);
        }
    }

    /**
     * Frame update for category 0 actors, where mov is the actor's state: 1 drifts toward moveX
     * and moveY, -1 hides the model, and anything else only animates. spritemirror arrives holding
     * the model's current facing.
     */
    static final void stepActor(Actor e, Sprite model, int mov, byte spritemirror) {
        model.visible = true;

        // timer counts down once per update. When it reaches 0, frameIndex is set to -1.
        if (e.timer > 0) {
            e.timer--;
            if (e.timer == 0) {
                e.frameIndex = -1;
            }
        }

        switch (mov) {
            case 1:
                // continuous drifting
                boolean isdrifting = true;

                if (e.y < e.moveY) {
                    // The drift speed is 471859 in 16.16, about 7.2 pixels per frame on each axis,
                    // and it never overshoots the target.
                    e.y += 471859;
                    if (e.y > e.moveY) {
                        e.y = e.moveY;
                    }
                }
                else if (e.y > e.moveY) {
                    e.y -= 471859;
                    if (e.y < e.moveY) {
                        e.y = e.moveY;
                    }
                }

                if (e.x < e.moveX) {
                    e.x += 471859;
                    if (e.x > e.moveX) {
                        e.x = e.moveX;
                    }
                    spritemirror = 0;
                }
                else if (e.x > e.moveX) {
                    e.x -= 471859;
                    if (e.x < e.moveX) {
                        e.x = e.moveX;
                    }
                    spritemirror = 1;
                }

                // On arrival, state and scriptsWaiting are cleared, and the idle sequence 0 is
                // chosen.
                if (e.x == e.moveX && e.y == e.moveY) {
                    isdrifting = false;
                    e.state = 0;
                    scriptsWaiting = false;
                }
                model.transform = spritemirror;
                model.setSequence(isdrifting ? 1 : 0);
                break;
            case -1: // hidden
                model.visible = false;
                break;
        }

        model.update();
    }

    /**
     * Frame update for category 3 minions. State 2 plays to the end, then advances to the next
     * sequence (back to 0 after the last one) in state 0; state 6 removes the minion when its
     * sequence ends; state -1 hides it.
     */
    static final void animateActor(Actor e, Sprite model, int mov) {
        model.visible = true;

        if (e.timer > 0) {
            e.timer--;
            if (e.timer == 0) {
                e.frameIndex = -1;
            }
        }

        switch (mov) {
            case -1:
                model.visible = false;
                break;
            case 2:
                model.update();
                if (model.getFrame() == -1) {
                    e.state = 0;
                    if (model.getSequenceCount() > model.sequenceIndex + 1) {
                        model.setSequence(model.sequenceIndex + 1);
                    }
                    else {
                        model.setSequence(0);
                    }
                }
                break;
            case 6:
                model.update();
                if (model.getFrame() == -1) {
                    e.state = -1;
                }
                break;
            default:
                model.update();
                break;
        }

    }

    /**
     * Frame update for category 5 collectibles. In state 0 touching the player collects one, state
     * 1 flies it to the top of the view, and state 6 plays its final sequence and then removes it.
     */
    static final void runActorState(Actor e, Sprite model, int mov) {
        model.visible = false;
        switch (mov) {
            case 0: // stationary
                model.visible = true;
                model.update();

                if (Sprite.intersects(
                    e.model, e.x >> 16, e.y >> 16,
                    playerModel, player.x >> 16, player.y >> 16)) {
                    // Kinds 0 and 1 with more than one sequence fly to the top of the view, other
                    // kinds play sequence 1 in state 6, and models with a single sequence vanish
                    // at once.
                    if (model.getSequenceCount() > 1) {
                        if (e.kind == 1 ||
                            e.kind == 0) {
                            e.state = 1;
                            // Addition binds before the shift, so the target is (originX + half
                            // the screen width) << 16: the top centre of the view, lowered by the
                            // model height.
                            e.moveX = originX + (GameCanvas.screenWidth / 2) << 16;
                            e.moveY = originY + 2 + e.model.getHeight() << 16;
                            // Case 1 decrements timer before checking below 0. Starting from
                            // 13, the fly-in therefore lasts 14 updates, which is why each step is
                            // 1/14 of the distance.
                            e.timer = 13;
                            e.velocityX = ((e.moveX) - e.x) / 14;
                            e.velocityY = ((e.moveY) - e.y) / 14;
                        }
                        else {
                            model.startSequence(1);
                            e.state = 6;
                        }
                    }
                    else {
                        e.state = -1;
                    }

                    switch (e.kind) {
                        // Kind 0 raises maxEnergy by 100, refills energy, and records level number
                        // + 1 and the x position in the first free foundItems row;
                        // registerLayerActors checks that row to hide the item on later visits.
                        // With no free row only the sound plays.
                        case 0:
                            // add to hint list
                            for (int d = 0; d < GameMenuScreen.foundItems.length; d++) {
                                if (GameMenuScreen.foundItems[d][0] != 0) {
                                    continue;
                                }

                                maxEnergy += 100;
                                player.energy = maxEnergy;

                                GameMenuScreen.foundItems[d][0] = levelNumber + 1;
                                GameMenuScreen.foundItems[d][1] = e.x;
                                break;
                            }
                            SoundManager.play(11);
                            break;
                        case 1:
                            // add to hint list
                            for (int d = 0; d < GameMenuScreen.foundKeys.length; d++) {
                                if (GameMenuScreen.foundKeys[d][0] != 0) {
                                    continue;
                                }

                                // The same pattern sets the player's health from the column
                                // total.
                                maxHealth += 100;
                                player.health = maxHealth;

                                GameMenuScreen.foundKeys[d][0] = levelNumber + 1;
                                GameMenuScreen.foundKeys[d][1] = e.x;
                                break;
                            }
                            SoundManager.play(11);
                            break;
                        case 2:
                            // Kind 2 only records the find and plays sound 12.
                            for (int d = 0; d < GameMenuScreen.foundSecrets.length; d++) {
                                if (GameMenuScreen.foundSecrets[d][0] != 0) {
                                    continue;
                                }

                                GameMenuScreen.foundSecrets[d][0] = levelNumber + 1;
                                GameMenuScreen.foundSecrets[d][1] = e.x;
                                break;
                            }
                            SoundManager.play(12);

                    }
                }

                break;
            case 1:
                model.visible = true;
                model.update();
                e.timer--;
                e.y += e.velocityY;
                e.x += e.velocityX;
                // When the flight ends, the actor starts sequence 1 with state 6 if it has one.
                // Otherwise state becomes -1.
                if (e.timer < 0) {
                    if (model.getSequenceCount() > 1) {
                        e.state = 6;
                        model.startSequence(1);
                    }
                    else {
                        e.state = -1;
                    }
                }
                break;
            case 6: // dying
                model.visible = true;
                model.update();

                if (model.getFrame() == -1) {
                    e.state = -1;
                }
                break;
        }
    }


    /**
     * The player's shot actor, registered from category 4 and launched by skill 0.
     */
    public static Actor playerShot;

    // Runs one frame of behaviour and animation for the actor at the given slot.
    static final boolean updateActor(int index) {
        Actor actor = actors[index];
        if (actor == null) {
            return true;
        }
        // The player is driven by updatePlayer instead, and removed (-1) or paused actors are left
        // as they are.
        if (actor == GameScreen.player) {
            return true;
        }
        if (actor.state == -1) {
            return true;
        }
        Sprite sprite = actor.model;
        if (sprite.paused) {
            return true;
        }
        byte state = actor.state;
        actor.visible = false;
        sprite.getSequence();
        byte facing = sprite.transform;
        // category picks the routine: 0 stepActor, 2 the enemy states below, 3 animateActor, 4
        // playerShot, 5 runActorState.
        switch (actor.category) {
            case 0:
                stepActor(actor, sprite, state, facing);
                break;
            case 2: {
                int dx = actor.velocityX;
                int dy = actor.velocityY;
                // Counts down timer, except in state 8 where state 8 decrements it
                // itself. The frame is reset to -1 when the timer reaches zero.
                if (actor.timer > 0 && actor.state != 8) {
                    actor.timer--;
                    if (actor.timer == 0) {
                        actor.frameIndex = -1;
                    }
                }
                // Enemy states: 0 idle, 1 scripted walk, 2 stunned, 3 chasing, 4 keeping distance,
                // 5 attacking, 6 dying, 7 walking a path, 8 a dropped pickup, 11 attacking from a
                // path, 12 passing through sequences 16 and 15.
                switch (state) {
                    case 0:
                        sprite.visible = true;
                        sprite.update();
                        break;
                    case 1: {
                        int seq = 1;
                        if (actor.x != actor.moveX) {
                            dx = actor.x < actor.moveX ? actor.speed : -actor.speed;
                        }
                        if (actor.y != actor.moveY) {
                            dy = actor.y < actor.moveY ? actor.speed : -actor.speed;
                        }
                        moveActor(actor, dx, dy);
                        if (actor.velocityX != 0) {
                            sprite.transform = actor.velocityX > 0 ? (byte) 0 : (byte) 1;
                        }
                        // Arrival means both axes are within one step (speed). The position
                        // then snaps exactly to the target, so a speed that doesn't divide the
                        // distance can't make it overshoot and oscillate.
                        if (Math.abs(actor.moveX - actor.x) < actor.speed && Math.abs(actor.moveY - actor.y) < actor.speed) {
                            actor.x = actor.moveX;
                            actor.y = actor.moveY;
                            seq = 0;
                            actor.state = 0;
                            GameScreen.scriptsWaiting = false;
                        }
                        sprite.setSequence(seq);
                        sprite.update();
                    }
                    break;
                    case 2:
                        sprite.update();
                        // Sequence 3 is the knockback: from frame 2 the actor slides toward moveX
                        // and moveY at twice its speed, keeping its facing, and then plays
                        // sequence 6.
                        if (sprite.sequenceIndex == 3) {
                            if (sprite.getFrame() >= 2) {
                                byte savedFacing = sprite.transform;
                                if (actor.x != actor.moveX) {
                                    dx = 2 * (actor.x < actor.moveX ? actor.speed : -actor.speed);
                                }
                                if (actor.y != actor.moveY) {
                                    dy = 2 * (actor.y < actor.moveY ? actor.speed : -actor.speed);
                                }
                                moveActor(actor, dx, dy);
                                sprite.transform = savedFacing;
                            } else if (sprite.getFrame() == -1) {
                                sprite.startSequence(6);
                            }
                        } else if (sprite.sequenceIndex == 8) {
                            // Sequences 8 and 15 carry the meter effect at the actor's height;
                            // sequence 8 leads to 7, and kind 15's sequence 15 leads back to 5.
                            Effects.updateMeter((actor.y >> 16) - GameScreen.originY);
                            if (sprite.getFrame() == -1) {
                                sprite.startSequence(7);
                                sprite.update();
                            }
                        } else if (actor.kind == 15 && sprite.sequenceIndex == 15) {
                            Effects.updateMeter((actor.y >> 16) - GameScreen.originY);
                            if (sprite.getFrame() == -1) {
                                sprite.startSequence(5);
                                sprite.update();
                            }
                        } else if (sprite.sequenceIndex == 9) {
                            if (sprite.getFrame() == -1) {
                                sprite.startSequence(10);
                            }
                        } else if (sprite.sequenceIndex == 10) {
                            if (sprite.getFrame() == -1) {
                                sprite.startSequence(6);
                            }
                        } else if (actor.kind == 13 && sprite.sequenceIndex == 11) {
                            // Kind 13 recovering from sequence 11 counterattacks with sequence 2
                            // in state 5.
                            if (sprite.getFrame() == -1) {
                                sprite.startSequence(2);
                                actor.state = 5;
                            }
                        } else if (sprite.getFrame() == -1) {
                            // Any other finished stun returns to chasing.
                            actor.state = 3;
                        }
                        break;
                    case 3: {
                        // The AI picks fresh targets before each chase step.
                        updateActor(actor);
                        if (actor.x != actor.moveX) {
                            dx = actor.x < actor.moveX ? actor.speed : -actor.speed;
                        }
                        if (actor.y != actor.moveY) {
                            dy = actor.y < actor.moveY ? actor.speed : -actor.speed;
                        }
                        moveActor(actor, dx, dy);
                        if (actor.velocityX != 0) {
                            sprite.transform = actor.velocityX > 0 ? (byte) 0 : (byte) 1;
                        }
                        // Once at its target, and unless that target is the player's own x, the
                        // actor picks an attack by kind.
                        if (actor.moveX == actor.x && actor.moveX != GameScreen.player.x && actor.moveY == actor.y) {
                            if (actor.kind != 4) {
                                if (actor.kind == 13) {
                                    sprite.transform = actor.x > GameScreen.player.x ? (byte) 1 : (byte) 0;
                                    actor.state = 5;
                                    // In kind 13, health picks the attack. Below 1000 it is
                                    // the dash (sequence 8) toward or past the player, below 2000
                                    // sequence 14, and otherwise sequence 2.
                                    if (actor.health < 1000) {
                                        if (MathUtil.distance(actor.x >> 16, actor.y >> 16, GameScreen.player.x >> 16, GameScreen.player.y >> 16) > 120) {
                                            actor.moveX = GameScreen.player.x;
                                            actor.moveY = GameScreen.player.y;
                                        } else {
                                            // Within 120 pixels the dash aims past the player. The
                                            // multiplier is 5 minus the distance in 24-pixel
                                            // units, so a player 48 pixels ahead gives a target 3
                                            // × 48 = 144 pixels away.
                                            actor.moveX = actor.x + (5 - (Math.abs((GameScreen.player.x - actor.x) / 24) >> 16))
                                                    * (GameScreen.player.x - actor.x);
                                            actor.moveY = actor.y + (5 - (Math.abs((GameScreen.player.y - actor.y) / 24) >> 16))
                                                    * (GameScreen.player.y - actor.y);
                                        }
                                        sprite.startSequence(8);
                                    } else if (actor.health < 2000) {
                                        sprite.startSequence(14);
                                    } else {
                                        sprite.startSequence(2);
                                    }
                                } else if (actor.kind == 5) {
                                    sprite.transform = actor.x > GameScreen.player.x ? (byte) 1 : (byte) 0;
                                    actor.state = 5;
                                    // Kind 5 first summons a minion, then heals the surround and
                                    // flank actors, and only when neither applies shoots at the
                                    // player's middle.
                                    if (summonMinion(actor)) {
                                        sprite.startSequence(14);
                                    } else if (healSurrounding()) {
                                        sprite.startSequence(17);
                                    } else {
                                        actor.moveX = GameScreen.player.x;
                                        // The aim point is the player's position raised by half the
                                        // player model's bounds value 1, converted to 16.16 fixed
                                        // point.
                                        actor.moveY = GameScreen.player.y - (-GameScreen.playerModel.getBoundsValue(1) << 16) / 2;
                                        sprite.startSequence(2);
                                    }
                                } else if (actor.kind == 15) {
                                    sprite.transform = actor.x > GameScreen.player.x ? (byte) 1 : (byte) 0;
                                    actor.state = 5;
                                    // Kind 15 chooses by health: under 1200 it may summon about
                                    // half the time, under 400 it uses sequence 13 or 17 about
                                    // evenly, under 800 mostly sequence 17, and otherwise it
                                    // shoots.
                                    if (actor.health < 1200 && MathUtil.randomRange(0, 100) < 50 && summonMinion(actor)) {
                                        sprite.startSequence(14);
                                    } else if (actor.health < 400) {
                                        if (MathUtil.randomRange(0, 100) < 50) {
                                            sprite.startSequence(13);
                                        } else {
                                            sprite.startSequence(17);
                                        }
                                    } else if (actor.health < 800 && MathUtil.randomRange(0, 100) < 70) {
                                        sprite.startSequence(17);
                                    } else {
                                        actor.moveX = GameScreen.player.x;
                                        actor.moveY = GameScreen.player.y - (-GameScreen.playerModel.getBoundsValue(1) << 16) / 2;
                                        sprite.startSequence(2);
                                    }
                                } else {
                                    sprite.transform = actor.x > GameScreen.player.x ? (byte) 1 : (byte) 0;
                                    actor.state = 5;
                                    sprite.startSequence(2);
                                }
                                break;
                            } else {
                                int dist = MathUtil.distance(actor.x >> 16, actor.y >> 16, GameScreen.player.x >> 16, GameScreen.player.y >> 16);
                                // Kind 4 attacks with sequence 14 only inside a band from its
                                // sprite height to 48 pixels beyond it, and only while bombSprite
                                // exists and is hidden. Closer than the sprite height it uses
                                // sequence 2 instead.
                                if (bombSprite != null && !bombSprite.visible && dist >= actor.getSpriteHeight() && dist < actor.getSpriteHeight() + 48) {
                                    sprite.transform = actor.x > GameScreen.player.x ? (byte) 1 : (byte) 0;
                                    actor.state = 5;
                                    sprite.startSequence(14);
                                    break;
                                }
                                if (dist < actor.getSpriteHeight()) {
                                    sprite.transform = actor.x > GameScreen.player.x ? (byte) 1 : (byte) 0;
                                    actor.state = 5;
                                    sprite.startSequence(2);
                                    break;
                                }
                            }
                        }
                        else if (actor.state == 12) {
                            sprite.startSequence(16);
                            break;
                        }
                        // The walk sequence plays while moving and the idle sequence when still.
                        sprite.setSequence(actor.velocityX == 0 && actor.velocityY == 0 ? 0 : 1);
                        sprite.update();
                    }
                    break;
                    case 4: {
                        int seq = 1;
                        // Keeps a horizontal gap of one sprite height from the player on whichever
                        // side the actor is already on. Only x is driven, so dy stays at the
                        // actor's current velocityY.
                        actor.moveX = GameScreen.player.x + (actor.x > GameScreen.player.x ? 1 : -1) * (actor.getSpriteHeight() << 16);
                        actor.moveY = actor.y;
                        if (actor.x != actor.moveX) {
                            dx = actor.x < actor.moveX ? actor.speed : -actor.speed;
                        }
                        moveActor(actor, dx, dy);
                        if (actor.velocityX != 0) {
                            sprite.transform = actor.velocityX > 0 ? (byte) 0 : (byte) 1;
                        }
                        if (actor.x == actor.moveX) {
                            sprite.transform = actor.x > GameScreen.player.x ? (byte) 1 : (byte) 0;
                            seq = 0;
                        }
                        sprite.setSequence(seq);
                        sprite.update();
                    }
                    break;
                    case 5:
                    case 11:
                        // State 11 holds sequence 2 and replays it at the end, so a path attacker
                        // keeps firing.
                        if (state == 11) {
                            sprite.setSequence(2);
                        }
                        sprite.visible = true;
                        sprite.update();
                        // Kind 13 with health at 1000 or more keeps tracking the player during its
                        // attack.
                        if (actor.kind == 13) {
                            if (actor.health >= 1000) {
                                actor.moveX = GameScreen.player.x;
                                actor.moveY = GameScreen.player.y;
                            }
                        } else if ((actor.kind != 15 || (sprite.sequenceIndex != 17 && sprite.sequenceIndex != 13)) && sprite.getFrame() == -1) {
                            // A finished attack returns to chasing, except kind 15 in sequences 17
                            // and 13, which end below. While actionState is 5 the kind-specific
                            // attack that follows is skipped.
                            if (state == 11) {
                                sprite.startSequence(sprite.sequenceIndex);
                            } else {
                                actor.state = 3;
                            }
                            break;
                        } if (actionState == 5){
                        }
                        else switch (actor.kind) {
                            // Melee kinds hurt the player on every frame that their box 0 meets
                            // the player's box 1 while they are in view; damagePlayer's 7-tick
                            // cooldown spaces out the hits.
                            case 1:
                            case 2:
                            case 6:
                            case 7:
                            case 9:
                            case 10:
                            case 14:
                                if (sprite.collidesWithRect((actor.x >> 16) - GameScreen.originX, (actor.y >> 16) - GameScreen.originY, GameScreen.viewLeft, GameScreen.viewTop, GameScreen.viewWidth, GameScreen.viewHeight)
                                        && Sprite.collidesBoxes(sprite, actor.x >> 16, actor.y >> 16, 0, 1, GameScreen.playerModel, GameScreen.player.x >> 16, GameScreen.player.y >> 16)) {
                                    damagePlayer(actor.damage);
                                }
                                break;
                            case 3:
                            case 8:
                            case 11:
                                // Ranged kinds fire on frame 0: a subtype 0 bolt from the front of
                                // their bounds, at three fifths of their height, toward the
                                // player's middle at about 15 pixels per tick. In state 11 the
                                // bolt flies level to the view edge ahead instead.
                                if (sprite.getFrame() == 0) {
                                    int startX = actor.x;
                                    int px;
                                    if (sprite.transform == 0) {
                                        px = startX + (sprite.getBoundsValue(2) << 16);
                                    } else {
                                        px = startX - (-sprite.getBoundsValue(0) << 16);
                                    }
                                    int py = actor.y - (-3 * actor.model.getBoundsValue(1) / 5 << 16);
                                    int targetX = GameScreen.player.x;
                                    int targetY = GameScreen.player.y - (-GameScreen.playerModel.getBoundsValue(1) / 2 << 16);
                                    if (state == 11) {
                                        targetX = (sprite.transform == 0 ? GameScreen.originX + GameScreen.viewLeft + GameScreen.viewWidth : GameScreen.originX) << 16;
                                        targetY = py;
                                    }
                                    addProjectile(1, px, py, targetX, targetY, 2, 0, MathUtil.distance(px >> 16, py >> 16, targetX >> 16, targetY >> 16) / 15 + 1,
                                            0);
                                }
                                break;
                            case 4:
                                if (sprite.sequenceIndex == 2) {
                                    if (Sprite.collidesBoxes(sprite, actor.x >> 16, actor.y >> 16, 0, 1, GameScreen.playerModel, GameScreen.player.x >> 16, GameScreen.player.y >> 16)) {
                                        damagePlayer(actor.damage);
                                    }
                                    // Iterated downward over activeActors. Only the given states
                                    // are excluded, and targets take half of this actor's damage.
                                    for (int seq = activeCount - 1; seq >= 0; seq--) {
                                        Actor other = activeActors[seq];
                                        if (other.state != 6 && other.state != 8 && other.state != 2 && other.state != -1
                                                && other != actor && Sprite.collidesBoxes(sprite, actor.x >> 16, actor.y >> 16, 0, 1, other.model,
                                                other.x >> 16, other.y >> 16)) {
                                            hitActor(other, 8, actor.damage / 2);
                                        }
                                    }
                                } else if (sprite.getFrame() == 1) {
                                    // Frame 1 fixes the throw target at the player's position.
                                    actor.moveX = GameScreen.player.x;
                                    actor.moveY = GameScreen.player.y;
                                } else if (sprite.getFrame() == 7) {
                                    // Frame 7 throws a bomb: subtype 1 arcs to the target and
                                    // subtype 2 draws its shadow, both lasting distance / 7 + 1
                                    // ticks, for example 9 ticks for 60 pixels.
                                    int seq = MathUtil.distance(actor.x >> 16, actor.y >> 16, actor.moveX >> 16, actor.moveY >> 16) / 7 + 1;
                                    int startX = actor.x;
                                    int py;
                                    if (sprite.transform == 0) {
                                        py = startX + (sprite.getBoundsValue(2) << 16);
                                    } else {
                                        py = startX - (-sprite.getBoundsValue(0) << 16);
                                    }
                                    addProjectile(1, py, actor.y - (-actor.model.getBoundsValue(1) << 16), actor.moveX, actor.moveY, 2, 0, seq, 1);
                                    addProjectile(1, py, actor.y, actor.moveX, actor.moveY, 1, 0, seq, 2);
                                }
                                break;
                            case 5:
                                // Kind 5 fires a subtype 3 charge shot on frame 12 when chargeAnim
                                // is free, then holds its position.
                                if (sprite.sequenceIndex == 2 && sprite.getFrame() == 12 && chargeAnim != null && !chargeAnim.visible) {
                                    int seq = MathUtil.distance(actor.x >> 16, actor.y >> 16, actor.moveX >> 16, actor.moveY >> 16) / 15 + 1;
                                    int startX = actor.x;
                                    int py;
                                    if (sprite.transform == 0) {
                                        py = startX + (sprite.getBoundsValue(2) << 16);
                                    } else {
                                        py = startX - (-sprite.getBoundsValue(0) << 16);
                                    }
                                    chargeAnim.transform = sprite.transform;
                                    addProjectile(1, py, actor.y - (-actor.model.getBoundsValue(1) / 2 << 16), actor.moveX, actor.moveY, 2, seq, seq, 3);
                                    actor.moveX = actor.x;
                                    actor.moveY = actor.y;
                                }
                                if (sprite.getFrame() == -1) {
                                    actor.moveX = actor.x;
                                    actor.moveY = actor.y;
                                    actor.state = 3;
                                }
                                break;
                            case 13:
                                // Kind 13's sequence 2 hurts the player on contact and returns to
                                // chasing at its end.
                                if (sprite.sequenceIndex == 2) {
                                    if (Sprite.collidesBoxes(sprite, actor.x >> 16, actor.y >> 16, 0, 1, GameScreen.playerModel, GameScreen.player.x >> 16, GameScreen.player.y >> 16)) {
                                        damagePlayer(actor.damage);
                                    }
                                    if (sprite.getFrame() == -1) {
                                        actor.state = 3;
                                    }
                                } else if (sprite.sequenceIndex == 14) {
                                    // Sequence 14 checks minions (category 3) against the boss's
                                    // box 2; a hit stuns kind 13 into sequence 11.
                                    for (int seq = actorCount - 1; seq >= 0; seq--) {
                                        Actor other = actors[seq];
                                        if (other.category == 3 && other.state != 6 && other.state != 8 && other.state != 2
                                                && other.state != -1 && Sprite.collidesBoxes(sprite, actor.x >> 16, actor.y >> 16, 2, 1, other.model,
                                                other.x >> 16, other.y >> 16)) {
                                            sprite.startSequence(11);
                                            actor.state = 2;
                                            SoundManager.play(10);
                                            return true;
                                        }
                                    }
                                    if (Sprite.collidesBoxes(sprite, actor.x >> 16, actor.y >> 16, 0, 1, GameScreen.playerModel, GameScreen.player.x >> 16, GameScreen.player.y >> 16)) {
                                        damagePlayer(actor.damage);
                                    }
                                    if (sprite.getFrame() == -1) {
                                        actor.state = 3;
                                    }
                                } else if (sprite.sequenceIndex == 8) {
                                    if (sprite.getFrame() == -1) {
                                        sprite.startSequence(12);
                                    }
                                } else if (sprite.sequenceIndex == 12) {
                                    // Sequence 12 is the dash at twice the speed. Reaching a layer
                                    // edge stops that axis, and coming within two steps starts
                                    // sequence 13.
                                    byte savedFacing = sprite.transform;
                                    if (actor.x != actor.moveX) {
                                        dx = 2 * (actor.x < actor.moveX ? actor.speed : -actor.speed);
                                    }
                                    if (actor.y != actor.moveY) {
                                        dy = 2 * (actor.y < actor.moveY ? actor.speed : -actor.speed);
                                    }
                                    moveActor(actor, dx, dy);
                                    if (actor.x <= 0) {
                                        actor.moveX = actor.x;
                                    }
                                    if (actor.x >= GameScreen.mainLayer.width<<16) {
                                        actor.moveX = actor.x;
                                    }
                                    if (actor.y >= GameScreen.mainLayer.height<<16) {
                                        actor.moveY = actor.y;
                                    }
                                    if (Math.abs(actor.moveX - actor.x) < 2 * actor.speed && Math.abs(actor.moveY - actor.y) < 2 * actor.speed) {
                                        actor.model.startSequence(13);
                                    }
                                    sprite.transform = savedFacing;
                                    if (Sprite.collidesBoxes(sprite, actor.x >> 16, actor.y >> 16, 0, 1, GameScreen.playerModel, GameScreen.player.x >> 16, GameScreen.player.y >> 16)) {
                                        damagePlayer(actor.damage);
                                    }
                                } else if ((sprite.sequenceIndex == 13 || sprite.sequenceIndex == 6) && sprite.getFrame() == -1) {
                                    // After sequence 13 or 6 the boss aims again by the same rule
                                    // as in the state 3 choice and dashes with sequence 8.
                                    sprite.transform = actor.x > GameScreen.player.x ? (byte) 1 : (byte) 0;
                                    if (MathUtil.distance(actor.x >> 16, actor.y >> 16, GameScreen.player.x >> 16, GameScreen.player.y >> 16) > 120) {
                                        actor.moveX = GameScreen.player.x;
                                        actor.moveY = GameScreen.player.y;
                                    } else {
                                        actor.moveX = actor.x + (5 - (Math.abs((GameScreen.player.x - actor.x) / 24) >> 16)) * (GameScreen.player.x - actor.x);
                                        actor.moveY = actor.y + (5 - (Math.abs((GameScreen.player.y - actor.y) / 24) >> 16)) * (GameScreen.player.y - actor.y);
                                    }
                                    sprite.startSequence(8);
                                }
                                break;
                            case 15:
                                // Kind 15 fires its deflectable subtype 4 shot on frame 3 of
                                // sequence 2.
                                if (sprite.sequenceIndex == 2 && sprite.getFrame() == 3 && chargeAnim != null && !chargeAnim.visible) {
                                    int seq = MathUtil.distance(actor.x >> 16, actor.y >> 16, actor.moveX >> 16, actor.moveY >> 16) / 15 + 1;
                                    int startX = actor.x;
                                    int py;
                                    if (sprite.transform == 0) {
                                        py = startX + (sprite.getBoundsValue(2) << 16);
                                    } else {
                                        py = startX - (-sprite.getBoundsValue(0) << 16);
                                    }
                                    chargeAnim.transform = sprite.transform;
                                    addProjectile(1, py, actor.y + (sprite.getBoxValue((byte) 3, 1) << 16), actor.moveX, actor.moveY, 2, seq, seq,
                                            actor.kind == 15 ? 4 : 3);
                                    actor.moveX = actor.x;
                                    actor.moveY = actor.y;
                                } else {
                                    if (sprite.sequenceIndex == 17) {
                                        MidpUtil.incrementCounter(new StringBuffer().append("Boss 3 prepare frame ").append(sprite.getFrame())
                                                .toString());
                                        // The last frame of sequence 17 starts the type 4
                                        // earthquake, which runs 16 ticks outward and then back,
                                        // with [9] at -16.
                                        if (sprite.getFrame() == sprite.getCurrentFrameCount() - 1) {
                                            MidpUtil.incrementCounter("Boss 3 init earthquake particles ");
                                            addProjectile(4, actor.x, actor.y, actor.x, actor.y, 1, -16, 16, 0);
                                        }
                                        break;
                                    }
                                    if (sprite.sequenceIndex == 13) {
                                        if (sprite.getFrame() == -1) {
                                            // At the end of sequence 13, eight rocks fall within
                                            // 120 pixels sideways and 80 vertically of the player,
                                            // each over 60 ticks with [9] at -28. Sequence 12 then
                                            // holds until a rock's end sets the boss back to state
                                            // 3.
                                            sprite.startSequence(12);
                                            for (int seq = 0; seq < 8; seq++) {
                                                addProjectile(3, MathUtil.randomRange(GameScreen.player.x - 7864320, GameScreen.player.x + 7864320),
                                                        MathUtil.randomRange(GameScreen.player.y - 5242880, GameScreen.player.y + 5242880), GameScreen.player.x, GameScreen.player.y, 1,
                                                        -28, 60, 1);
                                            }
                                        }
                                        break;
                                    }
                                    if (sprite.sequenceIndex == 12) {
                                        break;
                                    }
                                }
                                if (sprite.getFrame() == -1) {
                                    actor.moveX = actor.x;
                                    actor.moveY = actor.y;
                                    actor.state = 3;
                                }
                            default:
                                break;
                        }
                        break;
                    case 6:
                    {
                        // Dying: the knockback slides as in state 2 and then plays sequence 4;
                        // sequences 7, 8, and kind 15's 15, lead into another knockback away from
                        // the player.
                        sprite.visible = true;
                        sprite.update();
                        if (sprite.sequenceIndex == 3) {
                            if (sprite.getFrame() >= 2) {
                                byte savedFacing = sprite.transform;
                                if (actor.x != actor.moveX) {
                                    dx = 2 * (actor.x < actor.moveX ? actor.speed : -actor.speed);
                                }
                                if (actor.y != actor.moveY) {
                                    dy = 2 * (actor.y < actor.moveY ? actor.speed : -actor.speed);
                                }
                                moveActor(actor, dx, dy);
                                sprite.transform = savedFacing;
                            } else if (sprite.getFrame() == -1) {
                                sprite.startSequence(4);
                            }
                        } else if (sprite.sequenceIndex == 7) {
                            if (sprite.getFrame() == -1) {
                                sprite.startSequence(3);
                                sprite.transform = actor.x > GameScreen.player.x ? (byte) 1 : (byte) 0;
                                actor.moveX = GameScreen.player.x + (actor.x > GameScreen.player.x ? 1 : -1) * (actor.getSpriteHeight() << 16);
                            }
                        } else if (sprite.sequenceIndex == 8 || (actor.kind == 15 && sprite.sequenceIndex == 15)) {
                            Effects.updateMeter((actor.y >> 16) - GameScreen.originY);
                            if (sprite.getFrame() == -1) {
                                sprite.startSequence(3);
                                sprite.update();
                                sprite.transform = actor.x > GameScreen.player.x ? (byte) 1 : (byte) 0;
                                actor.moveX = GameScreen.player.x + (actor.x > GameScreen.player.x ? 1 : -1) * (actor.getSpriteHeight() << 16);
                            }
                        } else if (sprite.sequenceIndex == 9) {
                            if (sprite.getFrame() == -1) {
                                sprite.startSequence(10);
                            }
                        } else if (sprite.sequenceIndex == 10) {
                            if (sprite.getFrame() == -1) {
                                sprite.startSequence(4);
                            }
                        } else if (sprite.getFrame() == -1) {
                            // Kind 15 is removed only in arena mode; elsewhere it stays in state
                            // 6.
                            if (actor.kind == 15) {
                                if (GameMenuScreen.gameMode == GameMenuScreen.MODE_ARENA) {
                                    actor.state = -1;
                                }
                            } else {
                                // Clears every surround slot holding this actor, including
                                // duplicates, so no slot keeps pointing at a dead actor.
                                for (int seq = surroundSlots.length - 1; seq >= 0; seq--) {
                                    if (surroundSlots[seq] == actor) {
                                        surroundSlots[seq] = null;
                                    }
                                }
                                if (rightFlank == actor) {
                                    rightFlank = null;
                                } else if (leftFlank == actor) {
                                    leftFlank = null;
                                }
                                // The dead enemy becomes a pickup in state 8 for 84 ticks.
                                actor.state = 8;
                                actor.health = 0;
                                actor.energy = 0;
                                actor.timer = 84;
                                actor.frameIndex = -1;
                                // A roll below 5 drops health (the pickup's health becomes
                                // getAttackPower(), sequence 11), 5 to 9 drops energy
                                // (getDefense(), sequence 12), and 10 or more drops both (sequence
                                // 13). Without isAttackReady the roll is 0, so health is dropped.
                                int seq = GameScreen.isAttackReady() ? MathUtil.randomRange(0, 10) : 0;
                                if (seq < 5) {
                                    actor.health = actor.getAttackPower();
                                    actor.model.startSequence(11);
                                } else if (seq < 10) {
                                    actor.energy = actor.getDefense();
                                    actor.model.startSequence(12);
                                } else {
                                    actor.health = actor.getAttackPower();
                                    actor.energy = actor.getDefense();
                                    actor.model.startSequence(13);
                                }
                            }
                        }
                    }
                    break;
                    case 7: {
                        sprite.visible = true;
                        // pathNode is the path node the actor is walking to. A value of -1 means
                        // there is no path, so the actor idles.
                        short spriteIndex = actor.pathNode;
                        if (spriteIndex == -1) {
                            sprite.startSequence(0);
                            actor.state = 0;
                            GameScreen.scriptsWaiting = false;
                            break;
                        } else if (GameScreen.mainLayer.linkCount[spriteIndex] == 0) {
                            actor.state = 0;
                            GameScreen.scriptsWaiting = false;
                            sprite.startSequence(0);
                            actor.x = GameScreen.mainLayer.nodeX[spriteIndex] << 16;
                            actor.y = GameScreen.mainLayer.nodeY[spriteIndex] << 16;
                        } else if (advanceAlongPath(GameScreen.mainLayer, spriteIndex, actor.pathStep)) {
                            // Compared before pathNode is overwritten. Only a change of node
                            // triggers the per-node behaviour below, so reaching the same node
                            // again leaves the state untouched.
                            int changed = spriteIndex != pathNodeReached ? 1 : 0;
                            short spawnDelay = actor.pathSpeed;
                            actor.pathNode = pathNodeReached;
                            // The next path step combines the step reported by advanceAlongPath with
                            // this actor's own pathSpeed offset. Actors sharing a path therefore
                            // stay spread out along it.
                            actor.pathStep = (short) (pathStepReached + spawnDelay);
                            int mx = actor.x >> 16;
                            if (mx != pathX) {
                                if (mx < pathX) {
                                    facing = 0;
                                } else {
                                    facing = 1;
                                }
                            }
                            actor.x = pathX << 16;
                            actor.y = pathY << 16;
                            if (changed != 0) {
                                int kind = GameScreen.mainLayer.nodeFlags[pathNodeReached] & 63;
                                if (kind == 0) {
                                    sprite.startSequence(0);
                                    actor.state = 0;
                                    GameScreen.scriptsWaiting = false;
                                } else if (kind == 2) {
                                    actor.state = 7;
                                } else if (kind == 1) {
                                    actor.flags = 1;
                                    actor.state = 11;
                                    GameScreen.scriptsWaiting = false;
                                    facing = actor.x > GameScreen.player.x ? (byte) 1 : (byte) 0;
                                    sprite.setSequence(2);
                                }
                            }
                        } else {
                            actor.x = GameScreen.mainLayer.nodeX[spriteIndex] << 16;
                            actor.y = GameScreen.mainLayer.nodeY[spriteIndex] << 16;
                            sprite.startSequence(0);
                            actor.state = 0;
                            GameScreen.scriptsWaiting = false;
                        }
                        sprite.transform = facing;
                        sprite.update();
                    }
                    break;
                    case 8:
                        // State 8 counts timer down each frame. When it goes below zero the
                        // actor is removed (-1).
                        actor.timer--;
                        if (actor.timer < 0) {
                            actor.state = -1;
                            break;
                        } else if (actor.timer < 28) {
                            sprite.visible = (actor.timer & 1) != 1;
                        }
                        sprite.update();
                        if (Sprite.intersects(actor.model, actor.x >> 16, actor.y >> 16, GameScreen.playerModel, GameScreen.player.x >> 16, GameScreen.player.y >> 16)) {
                            // Energy and health are added to the player and clamped to the
                            // maxEnergy and maxHealth limits. They are then zeroed before removal,
                            // so the same pickup can't be collected twice.
                            GameScreen.player.energy += actor.energy;
                            if (GameScreen.player.energy > GameScreen.maxEnergy) {
                                GameScreen.player.energy = GameScreen.maxEnergy;
                            }
                            GameScreen.player.health += actor.health;
                            if (GameScreen.player.health > GameScreen.maxHealth) {
                                GameScreen.player.health = GameScreen.maxHealth;
                            }
                            actor.health = 0;
                            actor.energy = 0;
                            actor.state = -1;
                        }
                        break;
                    case 12:
                        sprite.visible = true;
                        sprite.update();
                        if (sprite.sequenceIndex == 16) {
                            if (sprite.getFrame() == -1) {
                                // Sequence 16 ends with the actor placed at moveX, where sequence
                                // 15 plays before chasing resumes.
                                actor.x = actor.moveX;
                                sprite.startSequence(15);
                            }
                        } else if (sprite.sequenceIndex == 15 && sprite.getFrame() == -1) {
                            actor.state = 3;
                        }
                    default:
                        break;
                }
                // overlayFrame counts frames of an overlay effect. It is reset to -1 and the
                // overlay hidden after one full pass of sequence 0 of that sprite.
                if (actor.overlayFrame >= 0) {
                    actor.overlayFrame++;
                    if (actor.kind == 4 && miniBossOverlay != null) {
                        if (actor.overlayFrame >= miniBossOverlay.getFrameCount(0)) {
                            actor.overlayFrame = -1;
                            miniBossOverlay.visible = false;
                        }
                    } else if (actor.kind == 13 && bossOverlay != null && actor.overlayFrame >= bossOverlay.getFrameCount(0)) {
                        actor.overlayFrame = -1;
                        bossOverlay.visible = false;
                    }
                }
            }
            break;
            case 3:
                animateActor(actor, sprite, state);
                break;
            case 4:
                sprite.visible = false;
                switch (state) {
                    case 1:
                        // playerShot moves by its velocity and hits, with action 3 for 50 damage,
                        // every enemy in play within 48 pixels that lies left of the view's right
                        // edge and within 168 pixels (11010048) of the player horizontally;
                        // stunned enemies are skipped unless in sequence 7.
                        actor.x += actor.velocityX;
                        for (int dx = activeCount - 1; dx >= 0; dx--) {
                            Actor other = activeActors[dx];
                            if (other.state != 6 && other.state != 8 && other.state != -1 && (other.state != 2 || other.model.sequenceIndex == 7)
                                    && other != actor && other.x >> 16 <= GameScreen.originX + GameScreen.viewWidth && other.x >= 0
                                    && Math.abs(other.x - GameScreen.player.x) <= 11010048
                                    && MathUtil.distance(actor.x >> 16, actor.y >> 16, other.x >> 16, other.y >> 16) <= 48) {
                                hitActor(other, 3, 50);
                            }
                        }
                        // With infinite energy, the blocking minion at the follow target loses one
                        // health. Its script is started again if it has one.
                        if (GameScreen.infiniteEnergy) {
                            int blocker = findBlockerIndexAt(playerShot, minions, minionCount, 0, 1);
                            if (blocker != -1) {
                                minions[blocker].health--;
                                if (minions[blocker].offsetX >= 0) {
                                    startScript(objectScript(minions[blocker].offsetX));
                                }
                            }
                        }
                        // Beyond 168 pixels from the player the shot is removed.
                        if (Math.abs(actor.x - GameScreen.player.x) >> 16 > 168) {
                            actor.state = -1;
                            sprite.visible = false;
                        } else {
                            sprite.visible = true;
                            sprite.setSequence(0);
                            sprite.update();
                        }
                    default:
                        break;
                }
                break;
            case 5:
                runActorState(actor, sprite, state);
                break;
            default:
                break;
        }
        return true;
    }



	/** Sprite drawn over kind 4 actors that carry an icon frame. */

	/** Icon sprite drawn over kind 13 actors that carry an icon frame. */

	/** Actors of the current frame. */

	/** Count of entries in the actors array. */

	/**
	 * Test one edge of the actor's bounding box (or the whole box for other edge
	 * indices) against the main layer.
	 */
	static final int hitTestEdge(Actor actor, int worldX, int worldY, int lineX, int edgeIndex, int faceFlag) {
		// The model's bounds are relative to the actor's position, so these are the box edges in
		// pixels when placed at worldX and worldY.
		int left = worldX + actor.model.getMinX();
		int top = worldY + actor.model.getMinY();
		int right = worldX + actor.model.getMaxX();
		int bottom = worldY + actor.model.getMaxY();

		if (edgeIndex == 5) {
			// Index 5 is the bottom edge, 1 the top, 3 the right and 7 the left. Only the sign of
			// lineX matters to findTileInRect.
			return GameScreen.mainLayer.findTileInRect(left, bottom, right, bottom, lineX > 0, faceFlag);
		}

		if (edgeIndex == 1) {
			return GameScreen.mainLayer.findTileInRect(left, top, right, top, lineX > 0, faceFlag);
		}

		if (edgeIndex == 3) {
			return GameScreen.mainLayer.findTileInRect(right, top, right, bottom, lineX > 0, faceFlag);
		}

		if (edgeIndex == 7) {
			return GameScreen.mainLayer.findTileInRect(left, top, left, bottom, lineX > 0, faceFlag);
		}

		return GameScreen.mainLayer.findTileInRect(left, top, right, bottom, lineX > 0, faceFlag);
	}

	/**
	 * Find the last active actor whose collision box intersects the originator's box placed at the given point.
	 */
	static final int findEntityIndex(Actor originator, int baseX, int baseY, int typeMask, boolean activeOnly) {
		// An actor is tested only when its category bit is clear in typeMask. Every caller passes
		// -9, in which only bit 3 is clear, so only category 3 minions are ever found.
		int i = actorCount - 1;

		while (i >= 0) {
			if ((actors[i].state != 6)
					&& (actors[i].state != 8) && (actors[i].state != -1) && ((1 << actors[i].category & typeMask) == 0)
					&& (actors[i] != originator)) {
				int actorX1 = (actors[i].x >> 16) - GameScreen.originX;
				int actorY1 = (actors[i].y >> 16) - GameScreen.originY;

				// with activeOnly set, only actors on screen are tested
				if ((!activeOnly || (actors[i].model.collidesWithRect(actorX1, actorY1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight)))
						&& Sprite.intersects(originator.model, baseX, baseY, actors[i].model, actors[i].x >> 16,
								actors[i].y >> 16)) {
					return i;
				}
			}

			i--;
		}

		return -1;
	}

	/**
	 * Find the last on-screen actor in a list that collides with the given actor using a collision mask.
	 */
	static final int findBlockerIndex(Actor actor, Actor[] list, int count, int boxMask) {
		// Returns the highest index in list of an on-screen actor, other than actor, whose model
		// meets actor's box boxMask; states 6, 8 and -1 are left out.
		int baseX = (actor.x >> 16);
		int baseY = (actor.y >> 16);

		int viewX = 0;
		int viewY = 0;

		for (int i = count - 1; i >= 0; i--) {
			if ((list[i] != actor) && (list[i].state != 6) && (list[i].state != 8)
					&& (list[i].state != -1)) {
				viewX = (list[i].x >> 16) - GameScreen.originX;
				viewY = (list[i].y >> 16) - GameScreen.originY;

				if (list[i].model.collidesWithRect(viewX, viewY, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight)
						&& Sprite.collidesBoxWithSprite(actor.model, baseX, baseY, boxMask,
								list[i].model, list[i].x >> 16, list[i].y >> 16)) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Find the last on-screen actor in a list that collides with the given actor, using two extra collision parameters.
	 */
	static final int findBlockerIndexAt(Actor actor, Actor[] entities, int count, int cx, int cy) {
		// cx and cy are the box indexes given to collidesBoxes, actor's box cx against the other's
		// box cy. Callers pass 0 and 1, and states 6, 8 and -1 are left out.
		final int baseX = actor.x >> 16;
		final int baseY = actor.y >> 16;
		int viewX = 0;
		int viewY = 0;

		for (int i = count - 1; i >= 0; i--) {
			Actor other = entities[i];

			if (other.state != 6 && other.state != 8 && other.state != -1) {
				viewX = (other.x >> 16) - originX;
				viewY = (other.y >> 16) - originY;

				if (other.model.collidesWithRect(viewX, viewY, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight)
						&& Sprite.collidesBoxes(actor.model, baseX, baseY, cx, cy, other.model, other.x >> 16, other.y >> 16)) {
					return i;
				}
			}
		}

		return -1;
	}

	/** Convert fixed-point world coordinates to screen coordinates. */
	static final int toScreenY(int y) {
		return (y >> 16) - originY;
	}

	/**
	 * World x in 16.16 to screen pixels.
	 */
	static final int toScreenX(int x) {
		return (x >> 16) - originX;
	}

	/**
	 * Draw all the given entities.
	 * 
	 * @param list
	 *            the entities
	 * @param count
	 *            number to be drawn from the list
	 * @param type
	 *            state of entities to be skipped
	 * @param numFx
	 *            vertical offset subtracted from each screen y
	 */
	final static void drawEntities(Actor[] list, int count, int type, int numFx) {
		// Entities whose state equals type are skipped, so -1 leaves removed actors out. numFx is
		// subtracted from every screen y, and onUpdate passes its shake shift so actors move with
		// the layers.
		final int cb_x = 0, cb_y = 0;

		GraphicsWrapper graphics = MidpUtil.getGraphics();
		graphics.setClip(cb_x, cb_y, GameCanvas.screenWidth, GameCanvas.screenHeight);

		int targetRow, targetColumn;

		for (int i = 0; i < count; i++) {
			Actor entity = list[i];
			byte entityType = entity.state;

			if (entity.state != type) {
				Sprite model = entity.model;

				int viewX1 = (entity.x >> 16) - originX;
				int viewY1 = (entity.y >> 16) - originY - numFx;

				if ((model != null) && model.collidesWithRect(viewX1, viewY1, cb_x, cb_y, GameCanvas.screenWidth, GameCanvas.screenHeight)) {
					
					// Enemies other than kind 13 draw the meter effect under themselves in
					// sequence 8, and kind 15 also in sequence 15.
					if (entity.category == 2) {
						if (entity.kind != 13) {
							if ((model.sequenceIndex == 8)
									|| ((entity.kind == 15) && (model.sequenceIndex == 15))) {
								Effects.drawMeter(graphics, originX);
							}
						}
					}

					if (playerVariant == 4) {
						if ((entity == player || entity == ActorController.boss)
								&& (ActorController.tileUnder(entity) & 0x100000) != 0) {
							// cut off the sprite just above the actor's base
							graphics.setClip(cb_x, cb_y, GameCanvas.screenWidth, viewY1 - 6);
						}
					}
					model.paint(viewX1, viewY1);
					
					if (playerVariant == 4) {
						graphics.setClip(cb_x, cb_y, GameCanvas.screenWidth, GameCanvas.screenHeight);
					}

					// draw the actor's icon overlay
					if (entity.overlayFrame >= 0) {
						if ((entity.kind == 4) && (miniBossOverlay != null)) {
							miniBossOverlay.visible = true;
							miniBossOverlay
									.setFrame(0, entity.overlayFrame);
							miniBossOverlay.paint(viewX1, viewY1
									+ (model.getBoundsValue(1) / 2));
						} else if (entity.kind == 13 && bossOverlay != null) {
							// centre of the sprite's bounds
							targetRow = viewX1 + model.getOffset((byte) 0, 1) + ((model.getOffset((byte) 2, 1) - model.getOffset((byte) 0, 1)) / 2);
							targetColumn = viewY1 + model.getOffset((byte) 1, 1) + ((model.getOffset((byte) 3, 1) - model.getOffset((byte) 1, 1)) / 2);
							bossOverlay.visible = true;

							bossOverlay.setFrame(0, entity.overlayFrame);
							bossOverlay.paint(targetRow,
									targetColumn);
						}
					}

					graphics.setClip(cb_x, cb_y, GameCanvas.screenWidth, GameCanvas.screenHeight);
				}
			}
		}

		graphics.setClip(cb_x, cb_y, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}
	
	/**
	 * Insertion sort by 16.16 y, ascending and stable; it is cheap for the nearly sorted list it
	 * gets each frame. Every entry must be non-null.
	 */
	static final void sortByY(Actor[] list) {
		int length = list.length;
		int index, curY;
		Actor
				temp;
		for (int i = 1; i < length; i++) {
			index = i;
			temp = list[i];
			curY = temp.y;
			while ((index > 0) && (list[index - 1].y > curY)) {
				list[index] = list[index - 1];
				index--;
			}
			list[index] = temp;
		}
	}

	/** Mark an event slot as running if it is not yet, and count it as active. */
	static final void startScript(int scriptId) {
		// check if the layer and script ID are valid
		if ((scriptId < 0) || (GameScreen.mainLayer == null) || (GameScreen.mainLayer.scripts == null)) {
			// runningScripts below is raised on every call, including for a script that was
			// already running.
			return;
		}

		// check if this script is not running
		if (!isRunning(GameScreen.mainLayer.scripts[scriptId])) {
			// set the script as running
			GameScreen.mainLayer.scripts[scriptId][0] = 4;

			// A newly started script has fields 1 and 2 cleared; a script that is already running
			// keeps its values.
			GameScreen.mainLayer.scripts[scriptId][2] = 0;
			// Read position 4 is the first instruction after the header fields [0] to [3].
			GameScreen.mainLayer.scripts[scriptId][1] = 0;
		}

		// increase the number of running scripts
		GameScreen.runningScripts++;

		return;
	}

	/**
	 * Stops a running script and lowers runningScripts; an invalid id or a stopped script changes
	 * nothing.
	 */
	static final void stopScript(int scriptId) {

		// check if the layer and script ID are valid
		// check if the script is running
		if ((scriptId < 0) ||
				(GameScreen.mainLayer == null) ||
				(GameScreen.mainLayer.scripts == null) ||
				(!isRunning(GameScreen.mainLayer.scripts[scriptId]))) {
			return;
		}

		// reduce the number of running scripts
		GameScreen.runningScripts--;
		// stop the script
		GameScreen.mainLayer.scripts[scriptId][0] = 0;

		return;
	}

	static final boolean isRunning(short[] script) {
		if (script != null) {
			// A script counts as running only when field 0 is positive; a null script is not.
			return (script[0] > 0);
		} else {
			return false;
		}
	}



	// runs the script of the given layer until its timer is set
	static final void runScript(int layer) {
		// A script is a short array: [0] read position (0 when stopped), [1] frames left before
		// the next instruction, [2] passes completed, [3] pass limit, then instructions made of
		// opcode, delay and arguments. layer is the script's index in mainLayer.scripts.
		short[] commands = GameScreen.mainLayer.scripts[layer];
		if (commands == null || commands[0] <= 0) {
			return;
		}
		// While scriptsWaiting is set by a walk, a camera move or the player's death, no script
		// advances.
		if (GameScreen.scriptsWaiting)
			return;
		// Each frame decrements [1], and an instruction runs when [1] reaches -1; its own delay is
		// then stored back. A delay of 0 lets the next instruction run in the same call, and a
		// delay of 2 waits two more frames.
		while ((--commands[1]) == -1) {
			if (GameScreen.blockedInput) {
				GameScreen.activeMessage = -1;
				GameScreen.blockedInput = false;
			}
			// At the end the pass counter rises. With [3] at 0 or below the script loops forever;
			// otherwise it stops after [3] passes and leaves the running count.
			if (commands[0] == commands.length) {
				commands[2]++;
				if (commands[2] < commands[3] || commands[3] <= 0) {
					commands[0] = 4;
					commands[1] = 0;
				} else {
					GameScreen.runningScripts--;
					commands[0] = 0;
					return;
				}
			}
			// The read position moves past the opcode and delay; each case then reads its own
			// arguments.
			final int INST = commands[commands[0]++];
			commands[1] = commands[commands[0]++];

			switch (INST) {
			case 0: // CI
				// Condition: test CI on the actor tagged C1 against C2. On failure, C3 == 1
				// retries the instruction (7 shorts back, delay included); any other C3 ends this
				// script and starts script index.
				final int CI = commands[commands[0]++];
				final int C1 = commands[commands[0]++];
				final int C2 = commands[commands[0]++];
				final int C3 = commands[commands[0]++];
				final short index = commands[commands[0]++];
				boolean yes = false;
				int idx = indexOfTag(C1);
				switch (CI) {
				case 0:
					// is actor's state -1 or 8
					if (idx >= 0
							&& (actors[idx].state == -1 || actors[idx].state == 8)) {
						yes = true;
					}
					break;
				case 1:
					// is actor standing on the terrain type of this script's trigger
					if (idx >= 0) {
						// note: pixel to cell
						int playerCol = (actors[idx].x >> 16)
								/ GameScreen.mainLayer.tileSize;
						// Cell of the actor's centre: x over tileSize, and y raised by half the
						// model height.
						int playerRow = ((actors[idx].y >> 16) - actors[idx].model
								.getHeight() / 2)
								/ GameScreen.mainLayer.tileSize;
						// The test passes when the actor stands on the object that owns this
						// script.
						if (findObjectWithScript(layer) == GameScreen.mainLayer.findObjectAt(
								playerCol, playerRow)) {
							yes = true;
						}
					}
					break;
				case 2:
					// is actor within reach of the player
					if (idx >= 0) {
						// The actor must be within its model's radius plus 24 pixels of the
						// player.
						if (MathUtil.distance(
										actors[idx].x >> 16,
										actors[idx].y >> 16,
										GameScreen.player.x >> 16,
										GameScreen.player.y >> 16) <= actors[idx].model
										.getRadius()
										+ 24) {
							yes = true;
						}
					}
					break;
				case 3:
					// is actor's current sequence equal to C2
					if (idx >= 0) {
						if (actors[idx].model.sequenceIndex == C2) {
							yes = true;
						}
					}
					break;
				case 4:
					// are all active actors in state C2
					if (activeActors != null) {
						// Every active enemy must be in state C2, where C2 -1 also accepts dead
						// enemies left as pickups (state 8). With no active enemies the test
						// fails.
						for (int i = activeCount - 1; i >= 0; i--) {
							Actor a = activeActors[i];
							yes = false;
							if (C2 == -1 && a.category == 2
									&& a.state == 8)
								yes = true;
							if (a.state == C2) {
								yes = true;
							}
							if (!yes) {
								break;
							}
						}
					}
					break;
				case 5:
					// is actor in state C2
					if (idx >= 0) {
						if (C2 == -1 && actors[idx].category == 2
								&& actors[idx].state == 8)
							yes = true;
						if (actors[idx].state == C2) {
							yes = true;
						}
					}
					break;
				case 6:
					// is actor's transform equal to C2
					if (idx >= 0) {
						if (actors[idx].model.transform == C2) {
							yes = true;
						}
					}
					break;
				case 7:
					// are actor's flags equal to C2
					if (idx >= 0) {
						if (actors[idx].flags == C2) {
							yes = true;
						}
					}
					break;
				case 8:
					// actor's attack range == C2
					if (idx >= 0)
						if (actors[idx].health == C2) {
							yes = true;
						}
					break;
				case 9:
					// actor's attack range > C2
					if (idx >= 0) {
						if (actors[idx].health > C2) {
							yes = true;
						}
					}
					break;
				case 10:
					// actor's attack range < C2
					if (idx >= 0)
						if (actors[idx].health < C2) {
							yes = true;
						}
					break;
				case 11:
					// is actor on frame C2
					if (idx >= 0) {
						if (actors[idx].model.getFrame() == C2) {
							yes = true;
						}
					}
					break;
				case 12:
					// is actor's energy below C2
					if (idx >= 0) {
						if (actors[idx].energy < C2) {
							yes = true;
						}
					}
					break;
				}
				if (yes) {
					// A passing test also clears lastKey.
					GameScreen.lastKey = 0;
				} else {
					if (C3 == 1) {
						// repeat this instruction
						commands[0] -= 7;
					} else {
						// end this script and start the script at index
						commands[0] = (short) commands.length;
						if (GameScreen.mainLayer != null && GameScreen.mainLayer.scripts != null
		                                && index >= 0 && index < GameScreen.mainLayer.scripts.length) {
							startScript(index);
						}
					}
				}
				break;
			case 2:
				// AP
				GameScreen.inputLocked = false;
				break;
			case 3:
				// KD
				final int KD = commands[commands[0]++];
				final short C1_ = commands[commands[0]++];
				final short C2_ = commands[commands[0]++];
				boolean key = (GameScreen.keyCode == KD);

				// Key 6 also matches action key D or key 5.
				if (KD == 6
						&& (GameScreen.lastKey == MidpUtil.KEY_ACTION_D || GameScreen.lastKey == MidpUtil.KEY_NUM5))
					key = true;

				if (key) {
					GameScreen.activeMessage = -1;
					GameScreen.menuActive = 0;
				} else {
					// Until the key comes, message C1_ and C2_ is shown and the instruction
					// repeats, 5 shorts back.
					if (GameScreen.activeMessage == -1)
						GameScreen.openMessage(C1_, C2_, 1);
					commands[0] -= 5;
				}
				GameScreen.keyCode = 0;
				GameScreen.keyMask = 0;
				GameScreen.lastKey = 0;
				break;
			case 4:
				// KN
				final int KN = commands[commands[0]++];
				// KN waits for key KN and clears loadingHint when it comes; until then it repeats,
				// 3 shorts back.
				boolean cancel = (GameScreen.keyCode == KN);

				if (KN == 6
						&& (GameScreen.lastKey == MidpUtil.KEY_ACTION_D || GameScreen.lastKey == MidpUtil.KEY_NUM5))
					cancel = true;

				if (cancel) {
					GameMenuScreen.loadingHint = null;
				} else {
					commands[0] -= 3;
				}
				break;
			case 5:
				// SKE
				commands[1] = commands[commands[0]++];
				break;
			case 6:
				// SCR
				final int R = commands[commands[0]++];
				break;
			case 7:
				// TO
				int F = commands[commands[0]++];
				// TO leaves for level F. Demo mode stops at level 2, and outside tutorials the
				// time in seconds and the totals are recorded.
				final int LOCK = commands[commands[0]++];

				if (GameCanvas.demoMode && GameScreen.levelNumber == 2) {
					GameScreen.gameState = 0;
					GameCanvas.phase = GameCanvas.modeMenu;
					GameScreen.exitReason = 3;
					return;
				}

				if (!GameScreen.infiniteEnergy) {
					GameScreen.levelStats[0] = ((GameCanvas.frameCount * 71) / 1000);
					accumulateCounters();
				}

				// Arena runs end here with achievement 6 and state 10.
				if (GameMenuScreen.gameMode == GameMenuScreen.MODE_ARENA) {
					GameMenuScreen.achievements[6][0] = 1;
					GameScreen.gameState = 10;
					return;
				}

				if (GameScreen.levelNumber < 100) {
					if (GameScreen.chapterStats[currentSection][1] == 0) {
						if (GameScreen.levelStats[2] != 0)
							GameScreen.chapterStats[currentSection][1] = 1;
						else if (currentIndex == GameScreen.levelExtraB[currentSection].length - 1) {
							GameScreen.chapterStats[currentSection][1] = 2;
							GameMenuScreen.noticeType |= 0x4;
						}
					}
					GameCanvas.instance.saveRecord(6);
				}
				// When GameCanvas.volumes[4] is 0, a target level in 100..199 is replaced by the next
				// level number.
				if (GameCanvas.volumes[4] == 0 && F >= 100 && F < 200)
					F = GameScreen.levelNumber + 1;
				
				if (GameMenuScreen.gameMode == GameMenuScreen.MODE_CAMPAIGN) {
					// When a campaign level at or past bestLevel is cleared,
					// chapterStats[section][2] grows by the number of category 5 actors in the
					// layer.
					if (GameScreen.levelNumber < 100 && GameScreen.levelNumber >= GameMenuScreen.bestLevel) {
						for (int i = 0; i < GameScreen.mainLayer.mapActors.length; i++) {
							if (GameScreen.mainLayer.mapActors[i] != null
									&& GameScreen.mainLayer.mapActors[i].category == 5) {
								GameScreen.chapterStats[currentSection][2]++;
							}
						}
					}
					// savedLevel is the target, and bestLevel rises to it for campaign levels.
					GameMenuScreen.savedLevel = F;
					if (F < 100 && GameMenuScreen.savedLevel > GameMenuScreen.bestLevel)
						GameMenuScreen.bestLevel = GameMenuScreen.savedLevel;
				}
				GameScreen.levelNumber = F;

				GameMenuScreen.flushState();

				shakeOffset = 0;
				GameMenuScreen.loadingHint = null;

				// State 5 shows the level-end screen and loads level F once confirmed.
				GameScreen.gameState = 5;
				break;
			case 8:
				// JU
				final int MACRO = commands[commands[0]++];
				// JU starts another script; arena runs count these jumps in levelStats[13].
				if(GameMenuScreen.gameMode == GameMenuScreen.MODE_ARENA)
					GameScreen.levelStats[13]++;
				startScript(MACRO);
				break;
			case 9:
				// EF
				shakeOffset = 40;
				// EF starts a 40-pixel shake in state 3.
				shakeAmount = shakeOffset;
				GameScreen.gameState = 3;
				break;
			case 10:
				// FE
				shakeOffset = -40;
				// FE sets -40 and puts play back in state 1, where the offset decays toward 0
				// again.
				GameScreen.gameState = 1;
				break;
			case 11: // SM
				// SM opens the slot messages from slotBase with the first slot selected, clearing
				// pending keys.
				GameScreen.slotBase = commands[commands[0]++];
				GameScreen.keyCode = 0;
				GameScreen.keyMask = 0;
				GameScreen.lastKey = 0;
				GameScreen.selectedSlot = 0;
				GameScreen.openSlotMessage(GameScreen.selectedSlot);
				break;
			case 12: // SO
				GameScreen.keyCode = 0;
				GameScreen.keyMask = 0;
				GameScreen.lastKey = 0;
				// SO locks input until an AP instruction or the skip cheat clears inputLocked.
				GameScreen.inputLocked = true;
				break;
			case 13: // HA
			case 14: // SA
				final int SA_C1 = commands[commands[0]++];
				if (GameScreen.mainLayer != null) {
					idx = indexOfTag(SA_C1);
					if (idx >= 0) {
						// HA hides the tagged actor (-1), and SA shows it again (0).
						actors[idx].state = (byte) (INST == 13 ? -1 : 0);
					}
				}
				break;
			case 15: // S@
				final int SAT_C1 = commands[commands[0]++];
				if (GameScreen.mainLayer != null) {
					// S@ takes tile coordinates; multiplying by tileSize gives the pixel target.
					final int SAT_TX = (commands[commands[0]++])
							* GameScreen.mainLayer.tileSize;
					final int SAT_TY = (commands[commands[0]++])
							* GameScreen.mainLayer.tileSize;
					idx = findObjectWithScript(layer);
					// The object that owns this script is disabled, and the fourth argument says
					// whether scripts wait for the walk.
					GameScreen.mainLayer.setObjectEnabled(idx, false);
					GameScreen.scriptsWaiting = (commands[commands[0]++] == 1);
					idx = indexOfTag(SAT_C1);
					if (idx >= 0) {
						// A dying actor (state 6) is not moved.
						if (actors[idx].state == 6)
							break;
						// The player walks in state 3 of updatePlayer, other actors in state 1.
						if(actors[idx] == GameScreen.player) {
							actors[idx].state = 3;
						} else {
							actors[idx].state = 1;
							actors[idx].model.setSequence(1);
						}
						actors[idx].moveX = SAT_TX << 16;
						actors[idx].moveY = SAT_TY << 16;
					}
				}
				break;
			case 16: // SS
				followTag = commands[commands[0]++];
				GameScreen.cameraMode = 3;
				GameScreen.cameraSpeed = commands[commands[0]++];
				// Speed is a percentage of 24 pixels per frame: 50 gives 12, and 0 or less gives
				// the full 24.
				if (GameScreen.cameraSpeed <= 0)
					GameScreen.cameraSpeed = 24;
				else
					GameScreen.cameraSpeed = 24 * GameScreen.cameraSpeed
							/ 100;
				// The follow point starts at the current view centre.
				followX = GameScreen.originX + GameScreen.viewHalfWidth;
				followY = GameScreen.originY + GameScreen.viewHalfHeight;
				GameScreen.scriptsWaiting = true;
				break;
			case 17: // ES
				GameScreen.cameraSpeed = commands[commands[0]++];
				// ES with 0 or less snaps back to following the player; otherwise camera mode 5
				// returns at that percentage of 24 pixels per frame.
				if (GameScreen.cameraSpeed <= 0) {
					GameScreen.cameraMode = 0;
					GameScreen.followMode = 0;
				} else {
					GameScreen.cameraSpeed = 24 * GameScreen.cameraSpeed
							/ 100;
					returnX = GameScreen.originX + GameScreen.viewHalfWidth;
					returnY = GameScreen.originY + GameScreen.viewHalfHeight;
					GameScreen.cameraMode = 5;
					GameScreen.scriptsWaiting = true;
				}
				break;
			case 18: // PS
				// PS runs camera mode 4 along the path from the given node, at a speed percentage
				// of 24.
				GameScreen.cameraMode = 4;
				GameScreen.cameraStep = 0;
				GameScreen.cameraNode = commands[commands[0]++];
				GameScreen.cameraSpeed = commands[commands[0]++];
				if (GameScreen.cameraSpeed <= 0)
					GameScreen.cameraSpeed = 24;
				else
					GameScreen.cameraSpeed = 24 * GameScreen.cameraSpeed
							/ 100;
				GameScreen.scriptsWaiting = true;
				break;
			case 19: // SP
				final int SP_C1 = commands[commands[0]++];
				if (GameScreen.mainLayer != null)
					GameScreen.mainLayer.setObjectEnabled(SP_C1, true);
				break;
			case 20: // RP
				final int RP_C1 = commands[commands[0]++];
				if (GameScreen.mainLayer != null)
					GameScreen.mainLayer.setObjectEnabled(RP_C1, false);
				break;
			case 21: // TR
				final int TR_C1 = commands[commands[0]++];
				final byte TR_C2 = (byte) commands[commands[0]++];
				if (GameScreen.mainLayer != null) {
					idx = indexOfTag(TR_C1);
					if (idx >= 0) {
						actors[idx].model.transform = TR_C2;
					}
				}
				break;
			case 22: // DA
				final short DA_C1 = commands[commands[0]++];
				final short DA_C2 = commands[commands[0]++];
				final short DA_C3 = commands[commands[0]++];
				// DA with C3 equal to 1 disables the object that owns this script before the
				// message opens.
				if (DA_C3 == 1) {
					idx = findObjectWithScript(layer);
					if (GameScreen.mainLayer != null) {
						GameScreen.mainLayer.setObjectEnabled(idx, false);
					}
				}
				GameScreen.openMessage(DA_C1, DA_C2, DA_C3);
				break;
			case 23: // SSB
				GameScreen.cameraMode = commands[commands[0]++];
				GameScreen.followMode = commands[commands[0]++];
				break;
			case 24: // NP
				final int NP_C1 = commands[commands[0]++];
				final int NP_C2 = commands[commands[0]++];
				// NP walks the first actor to the second actor's position plus an offset in
				// 24-pixel units.
				final int NP_TX = 24 * (commands[commands[0]++]);
				final int NP_TY = 24 * (commands[commands[0]++]);
				GameScreen.scriptsWaiting = (commands[commands[0]++] == 1);
				idx = indexOfTag(NP_C1);
				int idx2 = indexOfTag(NP_C2);
				if (idx >= 0 && idx2 >= 0) {
					if (actors[idx].state == 6)
						break;

					if(actors[idx] == GameScreen.player) {
						actors[idx].state = 3;
					} else {
						actors[idx].state = 1;
						actors[idx].model.setSequence(1);
					}
					actors[idx].moveX = actors[idx2].x + (NP_TX << 16);
					actors[idx].moveY = actors[idx2].y + (NP_TY << 16);
				}
				break;
			case 25: // SEQ
				final int SEQ_C1 = commands[commands[0]++];
				final int SEQ_C2 = commands[commands[0]++];
				if (GameScreen.mainLayer != null) {
					idx = indexOfTag(SEQ_C1);
					if (idx >= 0) {
						actors[idx].model.setSequence(SEQ_C2);
						actors[idx].model.rewind();
					}
				}
				break;
			case 26: // MN
				// MN shows hint image C for C2 ticks, and onRender blinks it.
				GameScreen.hintImage = (commands[commands[0]++]);
				GameScreen.hintTicks = (commands[commands[0]++]);
				break;
			case 27: // EQU
				final int STS_C1 = commands[commands[0]++];
				final int EQU_INDEX = commands[commands[0]++];
				boolean equal = (GameScreen.cameraMode == STS_C1);
				if (!equal) {
					// If cameraMode does not match, this script ends and the EQU_INDEX script
					// starts when it is within range.
					commands[0] = (short) commands.length;
					if (GameScreen.mainLayer != null && GameScreen.mainLayer.scripts != null
		                && EQU_INDEX >= 0 && EQU_INDEX < GameScreen.mainLayer.scripts.length) {
						startScript(EQU_INDEX);
					}
				}
				break;
			case 28: // JSR
				// JSR sets the effect mode and starts that mode's effect with two arguments; modes
				// without a case only change mode.
				mode = commands[commands[0]++];
				final short JUMP_JSR = (commands[commands[0]++]);
				final short ARG = (commands[commands[0]++]);
				switch (mode) {
				case 0:
					Effects.setLevel(JUMP_JSR, ARG);
					break;
				case 1:
					Effects.initDebris(JUMP_JSR, ARG);
					break;
				case 2:
					Effects.setBurstFrames(JUMP_JSR, ARG);
					break;
				case 9:
					Effects.initShips(JUMP_JSR, ARG);
					break;
				case 10:
					Effects.initStars(JUMP_JSR, ARG);
					break;
				}
				break;
			case 29: // AT
				final int AT_ACT = commands[commands[0]++];
				final short AT_VAL = commands[commands[0]++];
				final int AT_LABEL = commands[commands[0]++];
				boolean near = false;

				// AT uses AT_ACT directly as an index into actors, not as a tag. Negative
				// arguments count as not near, which ends the script and starts AT_LABEL.
				if (AT_ACT >= 0 && AT_VAL >= 0) {
					near = !hitTestRect(AT_VAL, actors[AT_ACT].model,
							actors[AT_ACT].x >> 16, actors[AT_ACT].y >> 16);
				}

				if (!near) {
					commands[0] = (short) commands.length;
					if (GameScreen.mainLayer != null && GameScreen.mainLayer.scripts != null
		                && AT_LABEL >= 0 && AT_LABEL < GameScreen.mainLayer.scripts.length) {
						startScript(AT_LABEL);
					}
				}
				break;
			case 30: // CA
				// CA closes the open message and the menu.
				GameScreen.activeMessage = -1;
				GameScreen.menuActive = 0;
				break;
			case 33: // EOBJ
			case 36: // CTA
				final int EOBJ_C1 = commands[commands[0]++];
				final short EOBJ_CTEXT = commands[commands[0]++];
				GameScreen.scriptsWaiting = (commands[commands[0]++] == 1);
				// The delay is a percentage of 24: 50 gives 12. Zero or less gives the player 12
				// and other actors their own speed.
				final short delay = (short) (24 * commands[commands[0]++] / 100);

				if (GameScreen.mainLayer != null) {
					idx = indexOfTag(EOBJ_C1);
					if (idx >= 0) {
						// The player walks the path in state 2 of updatePlayer and other actors in
						// state 7; CTA first resets the actor to its defaults.
						if (actors[idx] == GameScreen.player) {
							if(delay > 0) {
								GameScreen.player.pathSpeed = delay;
							} else {
								GameScreen.player.pathSpeed = 12;
							}
							GameScreen.player.state = 2;
							GameScreen.playerModel.setSequence(1);
							GameScreen.player.pathNode = EOBJ_CTEXT;
							GameScreen.player.pathStep = 0;
						} else {
							if (INST == 36)
								actors[idx].applyDefaults(0, 0);
							actors[idx].state = 7;
							actors[idx].model.setSequence(1);
							actors[idx].model.rewind();
							if(delay > 0) {
								actors[idx].pathSpeed = delay;
							} else {
								// With no delay given, the timer comes from the integer part of
								// the actor's 16.16 speed.
								actors[idx].pathSpeed = (short) (actors[idx].speed >> 16);
							}
							actors[idx].pathNode = EOBJ_CTEXT;
							actors[idx].pathStep = 0;
						}
					}
				}
				break;
			case 35: // CF
				final int CF_VAL = commands[commands[0]++];
				// CF clears the given stateFlags bits, and SF below sets them.
				GameScreen.stateFlags &= ~CF_VAL;
				break;
			case 37: // CTO
				final int CTO_ACT = commands[commands[0]++];
				final int CTO_TYPE = commands[commands[0]++];
				final short CTO_NEW = commands[commands[0]++];
				if (GameScreen.mainLayer != null) {
					idx = indexOfTag(CTO_ACT);
					if (idx >= 0) {
						switch (CTO_TYPE) {
						case 0:
							// Type 0 sets the state, but won't turn a dead or removed enemy back
							// to chasing (3).
							if (actors[idx].category == 2
									&& CTO_NEW == 3
									&& (actors[idx].state == 6
											|| actors[idx].state == -1 || actors[idx].state == 8)) {
								break;
							}
							// Setting the player to 0 during an action first runs one more step of
							// that action state.
							if (actors[idx] == GameScreen.player && CTO_NEW == 0
									&& actionState != -1) {
								updateActionState(actionState);
							}
							actors[idx].state = (byte) CTO_NEW;
							break;
						case 1:
							actors[idx].health = CTO_NEW;
							break;
						case 2:
							actors[idx].x = CTO_NEW << 16;
							break;
						case 3:
							actors[idx].y = CTO_NEW << 16;
							break;
						case 4:
							actors[idx].flags = (byte) CTO_NEW;
							break;
						case 5:
							actors[idx].kind = CTO_NEW;
							break;
						case 6:
							actors[idx].offsetX = CTO_NEW;
							break;
						case 7:
							// Type 7 shows message CTO_NEW as speech wrapped to 92 pixels and 5
							// lines, for 42 ticks per line. When the timer runs out, the actor
							// update sets frameIndex back to -1, which hides the bubble in
							// finishFrame.
							actors[idx].frameIndex = CTO_NEW;
							if (CTO_NEW >= 0) {
								actors[idx].speechLines = TextPanel.wrapText(
										GameCanvas.messages[CTO_NEW], 92, 5);
								if (actors[idx].speechLines != null) {
									actors[idx].timer = actors[idx].speechLines.length * 42;
								}
							}
							break;
						case 9:
							// Types 9 and 10 add to health or energy, capped only for the player.
							actors[idx].health += CTO_NEW;
							if (actors[idx] == GameScreen.player)
								if (GameScreen.player.health > GameScreen.maxHealth)
									GameScreen.player.health = GameScreen.maxHealth;
							break;
						case 10: // increase/deplete actor energy
							actors[idx].energy += CTO_NEW;
							if (actors[idx] == GameScreen.player)
								if (GameScreen.player.energy > GameScreen.maxEnergy)
									GameScreen.player.energy = GameScreen.maxEnergy;
							break;
						}
					}
				}
				break;
			case 38: // LT
				final int LT_ACT = commands[commands[0]++];
				final int LT_TERRAIN = commands[commands[0]++];
				final int LT_TO = commands[commands[0]++];
				boolean onTerrain = false;

				// LT ends the script and starts LT_TO unless the tagged actor's centre cell holds
				// object LT_TERRAIN.
				idx = indexOfTag(LT_ACT);
				if (idx >= 0) {
					// note: pixel to cell
					final int playerCol = (actors[idx].x >> 16)
							/ GameScreen.mainLayer.tileSize;
					final int playerRow = ((actors[idx].y >> 16) - actors[idx].model
							.getHeight() / 2)
							/ GameScreen.mainLayer.tileSize;
					if (LT_TERRAIN == GameScreen.mainLayer
							.findObjectAt(playerCol, playerRow)) {
						onTerrain = true;
					}
				}

				if (!onTerrain) {
					commands[0] = (short) commands.length;
					if (GameScreen.mainLayer != null && GameScreen.mainLayer.scripts != null
		                && LT_TO >= 0 && LT_TO < GameScreen.mainLayer.scripts.length) {
						startScript(LT_TO);
					}
				}
				break;
			case 39: // RT
				final int RT_RATE = commands[commands[0]++];
				final int RT_LABEL = commands[commands[0]++];
				// RT passes when randomRange(0, 100) is at most RT_RATE; on failure the script
				// ends and RT_LABEL starts.
				boolean passed = (MathUtil.randomRange(0, 100) <= RT_RATE);

				if (!passed) {
					commands[0] = (short) commands.length;
					if (GameScreen.mainLayer != null && GameScreen.mainLayer.scripts != null
		                && RT_LABEL >= 0 && RT_LABEL < GameScreen.mainLayer.scripts.length) {
						startScript(RT_LABEL);
					}
				}
				break;
			case 40: // RET
				stopScript(commands[commands[0]++]);
				break;
			case 41: // SF
				final int SF_C1 = commands[commands[0]++];
				GameScreen.stateFlags |= SF_C1;
				int i;
				// selectedSkill moves through 0..3 past skills whose flag bit (5 + skill) is set. If
				// every checked skill is flagged, it becomes -1.
				for (i = 0; i < 5; i++) {
					if ((GameScreen.stateFlags & (1 << (5 + selectedSkill))) != 0) {
						selectedSkill = ++selectedSkill % 4;
					} else {
						break;
					}
				}
				if (i == 5)
					selectedSkill = -1;
				break;
			case 42: // CT
				final int CT_VAL = commands[commands[0]++];
				// CT compares the player's facing with the argument: a different facing gives
				// follow mode 1, an equal one camera mode 1, which holds the view.
				if (GameScreen.playerModel.transform != CT_VAL) {
					GameScreen.cameraMode = 0;
					GameScreen.followMode = 1;
				} else {
					GameScreen.cameraMode = 1;
					GameScreen.followMode = 0;
				}
				break;
			case 43: // IIS
				final int IIS_C1 = commands[commands[0]++];
				final int IIS_C2 = commands[commands[0]++];
				final int IIS_C3 = commands[commands[0]++];
				final int IIS_LABEL = commands[commands[0]++];
				boolean match = false;

				// IIS_C1 indexes levelStats directly, so it has to be a valid slot.
				idx = GameScreen.levelStats[IIS_C1];
				if (idx == IIS_C2)
					match = true;

				if (!match) {
					if (IIS_C3 == 1) {
						commands[0] -= 6; // return to previous IP minus
											// current instruction length
					} else {
						commands[0] = (short) commands.length;
						if (GameScreen.mainLayer != null
								&& GameScreen.mainLayer.scripts != null && IIS_LABEL >= 0
								&& IIS_LABEL < GameScreen.mainLayer.scripts.length) {
							startScript(IIS_LABEL);
						}
					}
				}
				break;
			}
		}
	}

	// rewinds every script of the current layer
	static final void resetScripts() {
		// Only the read positions are cleared; startScript sets the countdown and pass counter
		// again when a script restarts.
		GameScreen.runningScripts = 0;
		GameScreen.scriptsWaiting = false;
		if (GameScreen.mainLayer != null && GameScreen.mainLayer.scripts != null) {
			for (int i = 0; i < GameScreen.mainLayer.scripts.length; i++) {
				GameScreen.mainLayer.scripts[i][0] = 0;
			}
		}
	}

	// clears the actor counters and unloads the sprites the layer's actors use
	static final void unloadActors() {
		int i = 0;
		Actor a = null;
		actorCount = 0;
		activeCount = 0;
		minionCount = 0;
		if (GameScreen.mainLayer != null) {
			Actor[] layerActors = GameScreen.mainLayer.mapActors;
			for (i = 0; i < layerActors.length; i++) {
				a = layerActors[i];
				// Actors without a model hold no sprite reference.
				if (a.model == null)
					continue;
				if (Sprite.sprites[a.modelId] != null) {
					Sprite.release(a.modelId);
				}
			}
		}
		Sprite.unloadUnused();
	}

	// runs after every frame: draws the speech of actors that have a message set
	public static void finishFrame() {
		// Speech is drawn only while playing.
		if (GameScreen.gameState == 1 || GameScreen.gameState == 3) {
			int i = 0;
			GraphicsWrapper ld = MidpUtil.getGraphics();
			ld.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			int count = 0;
			if (GameScreen.mainLayer != null) {
				count = GameScreen.mainLayer.mapActors.length;
				for (i = 0; i < count; i++) {
					Actor a = GameScreen.mainLayer.mapActors[i];
					// frameIndex -1 means the actor has no speech.
					if (a.frameIndex == -1)
						continue;
					Sprite s = a.model;
					int x = (a.x >> 16) - GameScreen.originX;
					int y = (a.y >> 16) - GameScreen.originY;
					if (s != null
							&& s.collidesWithRect(x, y, 0, 0, GameCanvas.screenWidth,
									GameCanvas.screenHeight)) {
						a.drawSpeechBubble(ld, x, y + s.getBoundsValue(1));
					}
				}
			}
		}
	}

	// draws the black text screen, or the fade while one is running
	protected void onReset() {
		int SCREEN_W = 0, SCREEN_H = 0, TEXT_HEIGHT = 0;
		int y = 0;
		GraphicsWrapper ld = MidpUtil.getGraphics();

		SCREEN_W = GameCanvas.screenWidth;
		SCREEN_H = GameCanvas.screenHeight;
		ld.setClip(0, 0, SCREEN_W, SCREEN_H);
		// With no shake running, the screen is cleared to black and the loading hint is drawn,
		// starting half its height above the middle but no higher than one line from the top.
		if (shakeOffset == 0 && GameScreen.gameState != 3) {
			ld.setColor(0);
			ld.setClip(0, 0, SCREEN_W, SCREEN_H);
			ld.fillRect(0, 0, SCREEN_W, SCREEN_H);

			TEXT_HEIGHT = BitmapFont.getLineHeight(3);
			y = SCREEN_H / 2;
			if (GameMenuScreen.loadingHint != null) {
				y = Math.max(TEXT_HEIGHT, (SCREEN_H / 2) - GameMenuScreen.loadingHint.length
						* TEXT_HEIGHT);
				for (int i = 0; i < GameMenuScreen.loadingHint.length; i++) {
					BitmapFont.drawString(3, GameMenuScreen.loadingHint[i],
							GameCanvas.screenWidth / 2,
							y, 17);
					y += TEXT_HEIGHT;
				}
			}
			ld.setClip(0, 0, SCREEN_W, SCREEN_H);
			GameMenuScreen.drawPulse(SCREEN_W / 2, Math.min((GameScreen.viewTop + GameScreen.viewHeight), SCREEN_H), 33);
		} else if (GameScreen.activeMessage == -1 || GameScreen.gameState == 3) {
			// Otherwise black bands cover the screen in step with the shake offset.
			if (shakeOffset < 0) {
				clearRegion(0, GameCanvas.screenHeight - shakeAmount, SCREEN_W, shakeAmount, shakeAmount + shakeOffset);
			} else {
				clearRegion(0, GameCanvas.screenHeight - shakeAmount, SCREEN_W, shakeAmount,
						shakeOffset);
			}
		}
	}
	















	/**
	 * Blacks out from y + inset down to the region's bottom, and the top height - inset rows of
	 * the screen. With height 40 and inset 10, both bands are 30 rows.
	 */
	static final void clearRegion(int x, int y, int width, int height,
			int inset) {
		GraphicsWrapper gfx = MidpUtil.getGraphics();
		gfx.setColor(0);
		gfx.fillRect(x, y + inset, width, height - inset);
		gfx.fillRect(0, 0, width, height - inset);
	}

	/**
	 * Paints the play field for the current gameState; states 2, 5 and 9 get a plain background
	 * instead.
	 */
	protected void onUpdate() {
		GraphicsWrapper gfx = MidpUtil.getGraphics();
		int screenW = GameCanvas.screenWidth;
		int screenH = GameCanvas.screenHeight;
		switch (GameScreen.gameState) {
		case 2:
			gfx.setColor(1704449);
			gfx.setClip(0, 0, screenW, screenH);
			gfx.fillRect(0, 0, screenW, screenH);
			onReset();
			break;
		case 5:
			if (GameScreen.levelNumber == 99) {
				return;
			}
			gfx.setColor(1704449);
			gfx.setClip(0, 0, screenW, screenH);
			gfx.fillRect(0, 0, screenW, screenH);
			break;
		case 9:
			gfx.setColor(1704449);
			gfx.setClip(0, 0, screenW, screenH);
			gfx.fillRect(0, 0, screenW, screenH);
			GameScreen.drawCheatMenu();
			break;
		default:
			gfx.setColor(GameScreen.backgroundColor);
			gfx.setClip(0, 0, screenW, screenH);
			gfx.fillRect(0, 0, screenW, screenH);
			// shift jolts the layers: -burstFrames / 4 on even frames during the burst, -12 at
			// particleTimer 28 of the selection, and -24 percent of burstFrames on even frames in
			// mode 2.
			int shift = 0;
			if (actionState == 5) {
				shift = -Effects.burstFrames / 4;
				if ((GameCanvas.frameCount & 1) == 1) {
					shift = 0;
				}
			} else if (actionState == 6) {
				if (Effects.particleTimer == 28) {
					shift = -12;
				}
			} else if (mode == 2) {
				shift = -(Effects.burstFrames * 24) / 100;
				if ((GameCanvas.frameCount & 1) == 1) {
					shift = 0;
				}
			}
			// Back to front: layerD, layerC, main layer, projectile pass 1, the burst, actors,
			// mode effects, the action effect, pass 2, the small layer, pass 4 and the item
			// labels.
			if (GameScreen.layerD != null) {
				GameScreen.layerD.render(GameScreen.offsetX,
						GameScreen.offsetY + shift);
			}
			if (GameScreen.layerC != null) {
				GameScreen.layerC.render(GameScreen.anchorX,
						GameScreen.anchorY + shift);
			}
			if (GameScreen.mainLayer != null) {
				GameScreen.mainLayer.render(GameScreen.originX,
						GameScreen.originY + shift);
				drawProjectiles(1);
				if (actionState == 5) {
					drawEffectLayer(
							gfx,
							(GameScreen.player.x >> 16)
									- GameScreen.originX,
							(GameScreen.player.y >> 16)
									- GameScreen.originY + shift,
							GameScreen.viewWidth, GameScreen.viewHeight,
							actionState);
				}
				drawEntities(GameScreen.mainLayer.mapActors,
						GameScreen.mainLayer.mapActors.length, -1, shift);
			}
			drawModeEffects(gfx, 0, GameScreen.viewHalfWidth,
					GameScreen.viewWidth,
					(GameScreen.player.y >> 16) - GameScreen.originY, mode);
			if ((actionState != -1) && (actionState != 5)) {
				drawEffectLayer(gfx, 0, GameScreen.viewHalfWidth,
						GameScreen.viewWidth,
						(GameScreen.player.y >> 16) - GameScreen.originY
								+ shift, actionState);
			}
			drawProjectiles(2);
			if (GameScreen.smallLayer != null) {
				GameScreen.smallLayer.render(GameScreen.scrollX,
						GameScreen.scrollY);
				// The second copy, one layer width further left, fills the gap as the layer
				// scrolls.
				GameScreen.smallLayer.render(GameScreen.scrollX
						- GameScreen.smallLayer.width, GameScreen.scrollY);
			}
			drawProjectiles(4);
			// Labels appear once the selection particles' timer is below 0.
			if (actionState == 6) {
				if (Effects.particleTimer < 0) {
					drawItemLabels(gfx);
				}
			}
		}

	}

	/**
	 * Draws the HUD and the state screens over the play field, plus the debug overlay when
	 * enabled.
	 */
	protected void onRender() {
		GraphicsWrapper gfx = MidpUtil.getGraphics();
		int screenW = GameCanvas.screenWidth;
		int screenH = GameCanvas.screenHeight;
		gfx.setClip(0, 0, screenW, screenH);
		switch (GameScreen.gameState) {
		case 1:
			if (shakeOffset != 0) {
				onReset();
			}
			// images[8] holds three cells side by side: left cap, middle and right cap.
			int cellW = GameCanvas.images[8] == null ? 0 : GameCanvas.images[8].getWidth() / 3;
			int height = GameCanvas.images[8] == null ? 0 : GameCanvas.images[8].getHeight();
			int top = 0;
			int centerX = screenW / 2;
			int rowY = 2;
			if (!GameScreen.infiniteEnergy) {
				if (GameCanvas.images[8] != null) {
					// Bar width is one cell per 100 points of maximum plus two, e.g. maxHealth 300
					// with 8 px cells gives (3 + 2) * 8 = 40 px between the end caps.
					int barW = (GameScreen.maxHealth / 100 + 2) * cellW;
					MathUtil.drawImageCell(GameCanvas.images[8], centerX - barW
							/ 2 - cellW, rowY, 3, 1, 0, 0);

					for (int px = 0; px < barW; px += cellW) {
						MathUtil.drawImageCell(GameCanvas.images[8], centerX
								- barW / 2 + px, rowY, 3, 1, 1, 0);
					}

					MathUtil.drawImageCell(GameCanvas.images[8], centerX + barW
							/ 2, rowY, 3, 1, 2, 0);
					if (GameScreen.player.health < GameScreen.maxHealth) {
						// The missing part is blacked out from the right in proportion to the loss
						// over barW + 14 px. For example, health 150 of 300 on a 40 px bar
						// gives 150 * 54 / 300 = 27 px.
						int gap = (GameScreen.maxHealth
								- GameScreen.player.health)
								* (barW + 14) / GameScreen.maxHealth;
						gfx.setColor(0);
						gfx.fillRect(centerX + barW / 2 - gap + 7, rowY + 7,
								gap, 4);
					}

					rowY += height;
				}

				// The energy bar is hidden while stateFlags bit 0 is set.
				if (GameCanvas.images[7] != null
						&& (GameScreen.stateFlags & 1) != 1) {
					int barW = (GameScreen.maxEnergy / 100 + 2) * cellW;
					MathUtil.drawImageCell(GameCanvas.images[7], centerX - barW
							/ 2 - cellW, rowY, 3, 1, 0, 0);

					for (int px = 0; px < barW; px += cellW) {
						MathUtil.drawImageCell(GameCanvas.images[7], centerX
								- barW / 2 + px, rowY, 3, 1, 1, 0);
					}

					MathUtil.drawImageCell(GameCanvas.images[7], centerX + barW
							/ 2, rowY, 3, 1, 2, 0);
					if (GameScreen.player.energy < GameScreen.maxEnergy) {
						int gap = (GameScreen.maxEnergy
								- GameScreen.player.energy)
								* (barW + 14) / GameScreen.maxEnergy;
						gfx.setColor(0);
						gfx.fillRect(centerX + 7 + barW / 2 - gap, rowY + 7,
								gap, 4);
					}

					rowY += height;
				}

				if (boss != null && boss.state != -1) {
					int maxHealth = boss.getDefaultHealth();
					// The boss bar is always 8 cells wide, measured against the boss's default
					// health.
					int barW = 8 * cellW;
					if (GameCanvas.images[22] != null) {
						MathUtil.drawImageCell(GameCanvas.images[22], centerX
								- barW / 2 - cellW, rowY, 3, 1, 0, 0);

						for (int px = 0; px < barW; px += cellW) {
							MathUtil.drawImageCell(GameCanvas.images[22],
									centerX - barW / 2 + px, rowY, 3, 1, 1, 0);
						}

						MathUtil.drawImageCell(GameCanvas.images[22], centerX
								+ barW / 2, rowY, 3, 1, 2, 0);
						if (boss.health < maxHealth) {
							int gap = (maxHealth - boss.health)
									* (barW + 14) / maxHealth;
							gfx.setColor(0);
							gfx.fillRect(centerX + 7 + barW / 2 - gap, rowY
									+ 7, gap, 4);
						}

						rowY += height;
					}
				}

				if (GameMenuScreen.gameMode == GameMenuScreen.MODE_ARENA
						&& GameCanvas.images[8] != null) {
					// Arena clock as m:ss from frameCount * 71 / 1000 seconds, with minutes taken
					// modulo 60.
					int seconds = GameCanvas.frameCount * 71 / 1000;
					int minutes = seconds / 60 % 60;
					int secs = seconds % 60;
					GameCanvas.clearInputBuffer();
					GameCanvas.inputBuffer.append(minutes);
					GameCanvas.inputBuffer.append(":");
					GameCanvas.inputBuffer.append(secs < 10 ? "0" : "");
					GameCanvas.inputBuffer.append(secs);
					BitmapFont.drawString(0,
							GameCanvas.inputBuffer.toString(), centerX, rowY,
							17);
				}
			}

			// The hint image shows for 6 of every 12 counts of hintTicks, so it blinks.
			if (GameScreen.hintTicks > 0
					&& GameScreen.hintTicks % 12 >= 6) {
				int max = Math.max(rowY, GameScreen.viewHalfHeight);
				if (GameScreen.hintImage == 12) {
					gfx.drawImage(GameCanvas.images[12], GameScreen.viewLeft
							+ GameScreen.viewWidth - 0, max, 24);
				} else if (GameScreen.hintImage == 14) {
					gfx.drawImage(GameCanvas.images[14], GameScreen.viewLeft
							+ GameScreen.viewHalfWidth, GameScreen.viewTop
							+ GameScreen.viewHeight / 3, 17);
				} else {
					gfx.drawImage(GameCanvas.images[GameScreen.hintImage],
							0, max, 20);
				}
			}

			GameScreen.drawMessagePanel();
			drawHud();
			break;
		case 2:
			break;
		case 3:
			onReset();
			GameScreen.drawMessagePanel();
			drawHud();
			break;
		case 4:
			gfx.setColor(0);
			gfx.fillRect(0, 0, screenW, screenH);
			centerX = screenW / 2;
			top = 0;
			int logoBottom;
			if (GameCanvas.images[24] != null) {
				logoBottom = top + GameCanvas.imageHeight(24);
			} else {
				logoBottom = 2 * GameCanvas.screenHeight / 3;
			}

			int menuY = Math.min(logoBottom,
					GameCanvas.screenHeight - 30);
			if (shakeOffset > 0) {
				Effects.drawMeter(gfx, GameScreen.originX);
			}

			if (GameScreen.playerModel != null) {
				// centerX - -12 places the model 12 pixels right of centre.
				GameScreen.playerModel.paint(centerX - -12,
						menuY - 24);
			}
			break;
		case 5:
			if (GameScreen.levelNumber == 99) {
				return;
			}

			onReset();
			centerX = screenW / 2;
			int textY = screenH / 10;
			gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			// Tutorials show message 160 and other levels message 159.
			BitmapFont.drawString(3, GameScreen.infiniteEnergy ? GameCanvas.messages[160] : GameCanvas.messages[159],
					centerX, textY, 17);
			break;
		case 6:
			gfx.setColor(0);
			gfx.fillRect(0, 0, screenW, screenH);
			centerX = screenW / 2;
			top = 0;
			int lineY;
			if (GameCanvas.images[24] != null) {
				lineY = Math.min(top
						+ GameCanvas.imageHeight(24),
						GameCanvas.screenHeight - 30);
				gfx.drawImage(GameCanvas.images[24], centerX, lineY
						- GameCanvas.imageHeight(24), 17);
				Effects.drawSnow(gfx, 0);
				Effects.drawSnow(gfx,
						GameCanvas.imageWidth(24));
			} else {
				lineY = Math.min(2 * GameCanvas.screenHeight / 3,
						GameCanvas.screenHeight - 30);
			}

			if (GameScreen.playerModel != null) {
				GameScreen.playerModel.paint(centerX - -12,
						lineY - 24);
			}

			if (GameMenuScreen.loadingHint != null) {
				cellW = BitmapFont.getLineHeight(3);
				gfx.setClip(0, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight);

				for (int line = 0; line < GameMenuScreen.loadingHint.length; ++line) {
					BitmapFont.drawString(3,
							GameMenuScreen.loadingHint[line],
							GameCanvas.screenWidth / 2, lineY, 17);
					lineY += cellW;
				}
			}

			drawHud();
			break;
		default:
			GameScreen.drawMessagePanel();
			drawHud();
		}

		// Debug overlay with the frame count.
		if (GameMenuScreen.showDebug) {
			gfx.setClip(0, 0, screenW, screenH);
			gfx.setColor(16777215);
			gfx.fillRect(0, 0, screenW / 2 + 10, 55);
			gfx.setColor(65280);
			gfx.drawFontString(0,
					("Fr:" + GameCanvas.frameCount),
					0, 0, 0);
		}

	}

	/**
	 * Sparks are drawn in every mode; the mode then adds debris (1), the overlay (3), ships (9) or
	 * stars (10).
	 */
	static final void drawModeEffects(GraphicsWrapper gfx,
			int x, int y, int width, int height, int mode) {
		Effects.drawSparks(gfx, GameScreen.viewWidth, GameScreen.viewHeight);
		switch (mode) {
		case 0:
		case 2:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		default:
			break;
		case 1:
			Effects.drawDebris(gfx, GameScreen.viewWidth,
					GameScreen.viewHeight, 0);
			break;
		case 3:
			Effects.drawOverlay(gfx, x, y, width,
					height);
			break;
		case 9:
			Effects.drawShips(gfx, GameScreen.viewWidth,
					GameScreen.viewHeight, 0);
			break;
		case 10:
			Effects.drawStars(gfx);
		}

	}

	/**
	 * approachTarget runs every frame, and the mode adds its own update, matching drawModeEffects.
	 */
	static final void updateEffectsFor(int mode) {
		Effects.approachTarget();
		switch (mode) {
		case 0:
		case 2:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		default:
			break;
		case 1:
			Effects.updateDebris();
			break;
		case 3:
			Effects.tickCountdown();
			break;
		case 9:
			Effects.updateShips();
			break;
		case 10:
			Effects.moveStars();
		}

	}

	/**
	 * Draws the effect of actionState 4 (meter), 5 (burst) or 6 (particles).
	 */
	static final void drawEffectLayer(GraphicsWrapper gfx,
			int x, int y, int width, int height, int mode) {
		switch (mode) {
		case 4:
			Effects.drawMeter(gfx, GameScreen.originX);
			break;
		case 5:
			Effects.drawBurst(gfx);
			break;
		case 6:
			Effects.drawParticles(gfx, 0, 0, width, height);
		}

	}

	/**
	 * Runs one frame of the current actionState: 4 keeps the meter at the player's height, 5 ends
	 * the burst by picking targets, 6 runs the selection, and 7 strikes the picked targets.
	 */
	static final void updateActionState(int param) {
		int k;
		int prev;
		switch (param) {
		case 4:
			Effects.updateMeter((GameScreen.player.y >> 16)
					- GameScreen.originY
					+ GameScreen.playerModel.getBoundsValue(1));
			break;
		case 5:
			// When the burst finishes, earlier selections are cleared and enemies within 120
			// pixels take action 5 for 5 damage.
			if (Effects.stepBurst() != -1) {
				actionState = -1;
				k = 0;
				maxItems = 0;

				for (int j = 0; j < itemSlots.length; ++j) {
					itemSlots[j] = null;
				}

				collectedCount = 0;

				for (int j = 0; j < buttonPool.length; ++j) {
					buttonPool[j] = null;
				}

				attackArea(GameScreen.player, 5, 5, 120);

				for (int j = activeCount - 1; j >= 0; --j) {
					Actor actor = activeActors[j];
					// Only actors that are not in states 6, 8 or -1 are considered, and kind 15
					// only in sequence 9 and kind 13 only with health above 1000; actors that
					// fail the range or on-screen test below are paused.
					if (actor.state != 6 && actor.state != 8
							&& actor.state != -1
							&& (actor.kind != 15 || actor.model.sequenceIndex == 9)
							&& (actor.kind != 13
									|| actor.health > 1000)) {
						// Each eligible enemy that is within 120 pixels and on screen gets a
						// random free item slot. The draw repeats until it hits an empty slot,
						// which exists because maxItems is below itemSlots.length. Other enemies
						// are paused.
						if (MathUtil.distance(GameScreen.player.x >> 16,
								GameScreen.player.y >> 16,
								actor.x >> 16, actor.y >> 16) <= 120
								&& maxItems < itemSlots.length
								&& actor.model
								.collidesWithRect(
										(actor.x >> 16)
										- GameScreen.originX,
										(actor.y >> 16)
										- GameScreen.originY,
										0,
										0,
										GameCanvas.screenWidth,
										GameCanvas.screenHeight)) {
							// pick a random free slot
							for (prev = MathUtil.randomRange(0,
									itemSlots.length - 1); itemSlots[prev] != null; prev = MathUtil
									.randomRange(
											0,
											itemSlots.length - 1)) {
								;
							}

							itemSlots[prev] = actor;
							++maxItems;
						} else {
							actor.model.pause();
						}
					}
				}

				// With no targets, play resumes and kind 15 actors go back to chasing.
				if (maxItems == 0) {
					GameScreen.player.state = 0;

					for (k = actorCount - 1; k >= 0; --k) {
						if (actors[k].model != null) {
							actors[k].model.paused = false;
							if (actors[k].kind == 15) {
								actors[k].state = 3;
							}
						}
					}
					break;
				} else {
					// Effect mode 0 saves its displayed value and heads for 15. The mode is then
					// switched off until resetAction(5) restores it.
					if (mode == 0) {
						Effects.pulseFrame = Effects.displayedValue;
						Effects
						.setTargetValue(15);
					}

					defaultMode = mode;
					mode = -1;
					actionState = 6;
					Effects
					.initParticles(
							(GameScreen.player.x >> 16)
							- GameScreen.originX
							+ (GameScreen.playerModel.transform == 0 ? 24
									: -24),
									(GameScreen.player.y >> 16)
									- GameScreen.originY,
									GameScreen.viewWidth,
									GameScreen.viewHeight, 28, 24);

					for (k = 0; k < itemSlots.length; ++k) {
						if (itemSlots[k] != null
								&& itemSlots[k].model != null) {
							// Chosen targets are set idle while the player picks.
							itemSlots[k].state = 0;
						}
					}

					SoundManager
					.play(7);
				}
			}
			break;
		case 6:
			k = Effects.stepParticles();
			// stepParticles returns 0 when the selection is over and 1 when all actors should be
			// paused.
			if (k == 0) {
				actionState = 7;
				collectedCount = 0;
				if (buttonPool[0] != null) {
					GameScreen.playerModel.resume();
					// The player model is moved onto the first buttonPool actor, one pixel lower,
					// then pushed a full sprite width past it so it faces the target from the far
					// side.
					GameScreen.playerModel.xOffset = (buttonPool[0].x >> 16)
							- (GameScreen.player.x >> 16);
					GameScreen.playerModel.yOffset = (buttonPool[0].y >> 16)
							- (GameScreen.player.y >> 16) + 1;
					prev = GameScreen.playerModel.getWidth();
					if (buttonPool[0].model.transform == 0) {
						GameScreen.playerModel.transform = 1;
						GameScreen.playerModel.xOffset += prev;
					} else {
						GameScreen.playerModel.transform = 0;
						GameScreen.playerModel.xOffset -= prev;
					}

					GameScreen.playerModel
							.startSequence(3);
					++collectedCount;
					SoundManager
					.play(MathUtil.randomRange(0,
							100) < 50 ? 2 : 3);
				}
			} else if (k == 1) {
				for (k = actorCount - 1; k >= 0; --k) {
					if (actors[k].model != null) {
						actors[k].model.pause();
					}
				}
			}
			break;
		case 7:
			int j;
			// Each finished strike moves the player model beside the next picked target. After the
			// last one, the action ends, every actor resumes, and targets still in sequence 9 go
			// into the stun with sequence 10.
			if (GameScreen.playerModel.getFrame() == -1) {
				if (collectedCount < buttonPool.length
						&& buttonPool[collectedCount] != null) {
					GameScreen.playerModel.xOffset = (buttonPool[collectedCount].x >> 16)
							- (GameScreen.player.x >> 16);
					GameScreen.playerModel.yOffset = (buttonPool[collectedCount].y >> 16)
							- (GameScreen.player.y >> 16) + 1;
					prev = GameScreen.playerModel.getWidth();
					if (buttonPool[collectedCount].model.transform == 0) {
						GameScreen.playerModel.transform = 1;
						GameScreen.playerModel.xOffset += prev;
					} else {
						GameScreen.playerModel.transform = 0;
						GameScreen.playerModel.xOffset -= prev;
					}

					GameScreen.playerModel
							.startSequence(3);
					++collectedCount;
					SoundManager
					.play(MathUtil.randomRange(0,
							100) < 50 ? 2 : 3);
					break;
				} else {
					resetAction(5);

					for (j = actorCount - 1; j >= 0; --j) {
						if (actors[j].model != null) {
							actors[j].model.resume();
						}
					}

					for (int m = 0; m < itemSlots.length; ++m) {
						if (itemSlots[m] != null
								&& itemSlots[m].model != null
								&& itemSlots[m].model.sequenceIndex == 9) {
							itemSlots[m].state = 2;
							itemSlots[m]
									.model.startSequence(10);
						}
					}

					GameScreen.lastKey = 0;
					GameScreen.keyMask = 0;
					GameScreen.keyCode = 0;
				}
			}

			// The target of the current strike takes action 6 for 75 damage on every frame that
			// the player's box 0 meets its box 1.
			prev = collectedCount - 1;
			if ((prev) >= 0 && prev < buttonPool.length
					&& buttonPool[prev] != null) {
				if (!Sprite.collidesBoxes(GameScreen.playerModel,
						GameScreen.player.x >> 16, GameScreen.player.y >> 16, 0, 1,
						buttonPool[prev].model,
						(buttonPool[prev].x >> 16), buttonPool[prev].y >> 16))
					break;

				hitActor(buttonPool[prev], 6, 75);
			}
		}

	}

	/**
	 * Kinds 8 and 5 restore mode and the saved pulse value; kind 5 also clears the player model's
	 * offset. Every kind returns the player to state 0 and the model to sequence 0.
	 */
	public static void resetAction(int kind) {
		// The player model's offset is cleared only for kind 5, the strike sequence that moved it.
		if (kind == 8) {
			mode = defaultMode;
			Effects
					.setTargetValue(Effects.pulseFrame);
		} else if (kind == 5) {
			mode = defaultMode;
			Effects
					.setTargetValue(Effects.pulseFrame);
			GameScreen.playerModel.xOffset = 0;
			GameScreen.playerModel.yOffset = 0;
		}

		actionState = -1;
		GameScreen.playerModel.startSequence(0);
		GameScreen.playerModel.update();
		GameScreen.player.state = 0;
	}

	/**
	 * Draws the digit label over every item that hasn't been picked yet, clamped to the view
	 * width.
	 */
	static final void drawItemLabels(GraphicsWrapper gfx) {
		int labelH = GameCanvas.images[9].getHeight();

		for (int i = 0; i < itemSlots.length; ++i) {
			if (itemSlots[i] != null && itemSlots[i].model != null) {
				int k = 0;

				for (int slot = 0; slot < buttonPool.length; ++slot) {
					if (itemSlots[i] == buttonPool[slot]) {
						k = 1;
						break;
					}
				}

				if (k == 0) {
					String label = (new StringBuffer())
							.append("").append(i + 1).toString();
					BitmapFont.measureString(0,
							label);
					int xPos = (itemSlots[i].x >> 16)
							- GameScreen.originX;
					int yPos = (itemSlots[i].y >> 16)
							- GameScreen.originY
							+ (itemSlots[i].model.getBoundsValue(1)
									/ 2);
					int labelW = GameCanvas.imageWidth(9);
					if (xPos < labelW / 2) {
						xPos = labelW / 2;
					}

					if (xPos > GameScreen.viewWidth - labelW
							/ 2) {
						xPos = GameScreen.viewWidth - labelW
								/ 2;
					}

					// The blink mask comes from 70 / -particleTimer, and the label shows while the
					// timer's bits under the mask aren't all set.
					int blink = Effects.particleTimer == 0 ? 0
							: 70 / -Effects.particleTimer;
					if (((Effects.particleTimer & blink)
							^ blink) != 0) {
						gfx.drawImage(GameCanvas.images[9], xPos,
								yPos, 33);
						// keyLabels[i] is the key text for slot i.
						BitmapFont.drawString(0,
								GameMenuScreen.keyLabels[i], xPos, yPos
								+ 1
								- (labelH - BitmapFont
								.getLineHeight(0))
								/ 2, 33);
					}
				}
			}
		}

	}

	/**
	 * Clears per-level flags and projectiles; a selectedSkill of -1 goes back to 0.
	 */
	static final void resetLevelState() {
		// Resetting stateFlags unlocks every skill and attack again for the new level.
		GameScreen.stateFlags = 0;
		if (selectedSkill == -1) {
			selectedSkill = 0;
		}

		GameScreen.hitCooldown = 0;
		GameScreen.hintTicks = 0;
		GameScreen.levelLoaded = false;
		if (GameScreen.player != null) {
			GameScreen.player.timer = 0;
			GameScreen.playerModel.visible = true;
		}

		resetProjectiles();
	}

	static final void accumulateCounters() {
		// Adds levelStats 0..12 into totalStats; both arrays need at least 13 entries.
		for (int k = 0; k <= 12; ++k) {
			GameScreen.totalStats[k] += GameScreen.levelStats[k];
		}

	}

	/**
	 * Registers the layer's actors by category and acquires their sprites. Category 1 becomes the
	 * player, category 2 goes into activeActors, category 3 into minions, category 4 becomes
	 * playerShot, and category 5 collectibles already found are hidden.
	 */
	static final void registerLayerActors() {
		Actor[] entities = GameScreen.mainLayer.mapActors;

		// The loop runs from the last entity to the first; tag records each actor's index in the
		// layer's entity array.
		for (int idx = entities.length - 1; idx >= 0; --idx) {
			Actor actor = entities[idx];
			actor.tag = (short) idx;
			switch (actor.category) {
			case 0:
				addActor(actor);
				break;
			case 1:
				addActor(actor);
				// The category 1 actor becomes the player; its model becomes playerModel, and
				// cursor limits come from that model's bounds.
				GameScreen.player = actor;
				GameScreen.player.health = GameScreen.maxHealth;
				GameScreen.player.energy = GameScreen.maxEnergy;
				GameScreen.playerModel = GameScreen.player.model;
				GameScreen.cursorX = GameScreen.playerModel
						.getBoundsValue(2)
						- GameScreen.playerModel.getBoundsValue(0);
				GameScreen.cursorY = GameScreen.playerModel
						.getBoundsValue(3)
						- GameScreen.playerModel.getBoundsValue(1);
				GameScreen.cursorMinX = -GameScreen.playerModel
						.getMinX() + GameScreen.playerModel.getMaxX();
				GameScreen.cursorMinY = -GameScreen.playerModel
						.getMinY() + GameScreen.playerModel.getMaxY();
				break;
			case 2:
				addActor(actor);
				activeActors[activeCount++] = actor;
				// The last kind 13, 14 or 15 actor met becomes the boss; because the loop runs
				// backwards, that is the lowest index.
				if (actor.kind == 13 || actor.kind == 14
						|| actor.kind == 15) {
					boss = actor;
				}
				break;
			case 3:
				addActor(actor);
				minions[minionCount++] = actor;
				break;
			case 4:
				// The player's shot uses model 1 and starts removed until skill 0 launches it.
				actor.modelId = 1;
				addActor(actor);
				actor.state = -1;
				playerShot = actor;
				break;
			case 5:
				addActor(actor);
				actor.state = 0;
				int m;
				if (actor.kind == 0) {
					// Each levelFlags row is {level number + 1, x}; a match marks the collectible
					// with state -1, so it is skipped.
					for (m = 0; m < GameMenuScreen.foundItems.length; ++m) {
						if (GameMenuScreen.foundItems[m][0] == GameScreen.levelNumber + 1
								&& GameMenuScreen.foundItems[m][1] == actor.x) {
							actor.state = -1;
							break;
						}
					}
				} else if (actor.kind == 1) {
					for (m = 0; m < GameMenuScreen.foundKeys.length; ++m) {
						if (GameMenuScreen.foundKeys[m][0] == GameScreen.levelNumber + 1
								&& GameMenuScreen.foundKeys[m][1] == actor.x) {
							actor.state = -1;
							break;
						}
					}
				} else if (actor.kind == 2) {
					for (m = 0; m < GameMenuScreen.foundSecrets.length; ++m) {
						if (GameMenuScreen.foundSecrets[m][0] == GameScreen.levelNumber + 1
								&& GameMenuScreen.foundSecrets[m][1] == actor.x) {
							actor.state = -1;
							break;
						}
					}
				}
			}

			// Each actor's model is acquired here and the shared sprites below once; unloadUnused
			// then frees the sprites nobody acquired.
			Sprite.acquire(actor.modelId);
		}

		// The shared sprites are created on the first load only and are hidden again on every
		// load.
		if (chainSprite == null) {
			chainSprite = new Sprite(Sprite.sprites[2]);
			Sprite.acquire(2);
		}

		chainSprite.visible = false;
		if (miniBossOverlay == null) {
			miniBossOverlay = new Sprite(Sprite.sprites[3]);
			Sprite.acquire(3);
		}

		miniBossOverlay.visible = false;
		if (bossOverlay == null) {
			bossOverlay = new Sprite(Sprite.sprites[10]);
			Sprite.acquire(10);
		}

		bossOverlay.visible = false;
		if (bombSprite == null) {
			bombSprite = new Sprite(Sprite.sprites[3]);
		}

		bombSprite.visible = false;
		if (chargeAnim == null) {
			chargeAnim = new Sprite(Sprite.sprites[4]);
			Sprite.acquire(4);
		}

		chargeAnim.visible = false;
		Sprite.unloadUnused();
	}

	public static boolean summonMinion(Actor actor) {
		int offset = 0;
		int i;
		// Kind 1 or 6 actors with state -1 fill surroundSlots 0 and 1; kind 2 or 7 actors fill
		// rightFlank and leftFlank. One actor is placed per call, and false means no slot or no
		// candidate.
		if (surroundSlots[0] == null || surroundSlots[1] == null) {
			for (i = 0; i < activeCount; ++i) {
				if ((activeActors[i].kind == 1 || activeActors[i].kind == 6)
						&& activeActors[i].state == -1) {
					offset = activeActors[i].getSpriteWidth() << 16;
					if (surroundSlots[0] == null) {
						surroundSlots[0] = activeActors[i];
						activeActors[i].model.transform = 1;
					} else {
						surroundSlots[1] = activeActors[i];
						offset = -offset;
						activeActors[i].model.transform = 0;
					}

					activeActors[i].x = GameScreen.player.x + offset;
					activeActors[i].y = actor.y;
					activeActors[i].applyDefaults(0, 0);
					activeActors[i].state = 12;
					activeActors[i].model
							.startSequence(15);
					activeActors[i].model.update();
					return true;
				}
			}
		}

		if (leftFlank == null || rightFlank == null) {
			for (i = 0; i < activeCount; ++i) {
				if ((activeActors[i].kind == 2 || activeActors[i].kind == 7)
						&& activeActors[i].state == -1) {
					offset = activeActors[i].getSpriteWidth() << 16;
					if (rightFlank == null) {
						rightFlank = activeActors[i];
						activeActors[i].model.transform = 1;
					} else {
						leftFlank = activeActors[i];
						offset = -offset;
						activeActors[i].model.transform = 0;
					}

					activeActors[i].x = GameScreen.player.x + offset;
					activeActors[i].y = actor.y;
					activeActors[i].applyDefaults(0, 0);
					activeActors[i].state = 12;
					activeActors[i].model
							.startSequence(15);
					activeActors[i].model.update();
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Looks up the object under the player's feet, one pixel above the base point. Standing on one
	 * starts its script when no message is open, and standing on none closes any message and menu.
	 * Nothing happens while a menu message is open.
	 */
	static final void checkObjectTrigger(int tick) {
		if (GameScreen.activeMessage == -1
				|| GameScreen.menuActive != 1) {
			int object = GameScreen.mainLayer.findObjectAt(
					(GameScreen.player.x >> 16)
					/ GameScreen.mainLayer.tileSize,
					((GameScreen.player.y >> 16) - 1)
					/ GameScreen.mainLayer.tileSize);
			if (object >= 0) {
				int script;
				if (GameScreen.activeMessage == -1) {
					script = objectScript(object);
					startScript(script);
				}
			} else {
				GameScreen.activeMessage = -1;
				GameScreen.menuActive = 0;
			}

		}
	}

	static final int objectScript(int object) {
		// objects holds five ints per object; the script id sits in the upper bits of the fifth,
		// above the low 8.
		return GameScreen.mainLayer.objects[5 * object + 4] >>> 8;
	}

	/**
	 * Reverse of objectScript: the first object whose fifth int names the script, or -1 when none
	 * does.
	 */
	static final int findObjectWithScript(int script) {
		int count = GameScreen.mainLayer.objects.length / 5;

		for (int object = 0; object < count; ++object) {
			if (GameScreen.mainLayer.objects[5 * object + 4] >>> 8 == script) {
				return object;
			}
		}

		return -1;
	}

// Projectile and effect handling (adding, updating, resetting and drawing them) and a helper
// that advances a position along a path. Positions in projectiles are 16.16 fixed-point values.


    static {
        // Runs after the field initialisers above, so when the class loads buttonPoolCount is 0
        // and activeActors is a fresh 32-entry array.
        buttonPoolCount = 0;
        activeActors = new Actor[32];
    }

    /**
     * Walks from point pathIdx toward its successor links[linkStart[pathIdx]], using up
     * distRemaining one segment at a time. On success it leaves the interpolated point in
     * pathX/pathY, the segment start in pathNodeReached, and the distance into that segment in
     * pathStepReached. It returns false for a zero-length segment, leaving them untouched. It
     * also returns false when the distance runs past a point whose linkCount is 0, with
     * pathX/pathY set to that end point. Coordinates here are plain shorts, not 16.16.
     */
    static final boolean advanceAlongPath(TileMap mapLayer, int pathIdx,
                                           int distRemaining) {
        short sX, sY, eX, eY;
        int segLen, dx, dy;

        while (true) {
            // Only the first link of each node is followed. With a 30-pixel segment and 40 pixels
            // to go, the walk moves on to the next node with 10 left and interpolates there.
            short ea = mapLayer.links[mapLayer.linkStart[pathIdx]];
            sX = mapLayer.nodeX[pathIdx];
            sY = mapLayer.nodeY[pathIdx];
            eX = mapLayer.nodeX[ea];
            eY = mapLayer.nodeY[ea];
            dx = eX - sX;
            dy = eY - sY;
            segLen = MathUtil.sqrt(dx * dx + dy * dy);
            if (segLen == 0) {
                return false;
            }
            if (distRemaining <= segLen) {
                break;
            }
            if (mapLayer.linkCount[ea] == 0) {
                pathX = eX;
                pathY = eY;
                return false;
            }
            pathIdx = ea;
            distRemaining -= segLen;
        }

        int lx = MathUtil.lerp(sX, eX, distRemaining, segLen);
        int ly = MathUtil.lerp(sY, eY, distRemaining, segLen);
        pathX = lx;
        pathY = ly;
        pathNodeReached = (short) pathIdx;
        pathStepReached = (short) distRemaining;
        return true;
    }

    /**
     * Returns at once for a null sprite.
     */
    static final void touchSprite(Sprite lObj, int param) {
        if (lObj == null) {
            return;
        }
        if (lObj == GameScreen.playerModel) {
        }
    }

    public static final boolean addProjectile(int type, int sX, int sY,
                                               int eX, int eY, int mapLayer,
                                               int data, int duration,
                                               int subtype) {
        // Takes the first free row of the 60 and returns false when all of them are busy.
        if (projectiles == null) {
            projectiles = new int[60][11];
        }

        int freeSlot = -1;
        for (int i = 0; i < projectiles.length; i++) {
            if (projectiles[i][0] == 0) {
                freeSlot = i;
                break;
            }
        }

        if (freeSlot != -1) {
            projectiles[freeSlot][0] = type;
            projectiles[freeSlot][1] = sX;
            projectiles[freeSlot][2] = sY;
            projectiles[freeSlot][3] = mapLayer;
            projectiles[freeSlot][6] = eX;
            projectiles[freeSlot][7] = eY;
            projectiles[freeSlot][9] = data;
            projectiles[freeSlot][8] = duration;
            projectiles[freeSlot][10] = subtype;

            // Initialize velocities based on type
            switch (type) {
                case 1:
                    projectiles[freeSlot][4] = (eX - sX) / duration;
                    if (subtype == 1) {
                        // Ballistic arc under a gravity of 125829 per tick (about 1.92 pixels):
                        // the start speed is (dy - g t² / 2) / t. A 10-tick throw on level ground
                        // starts at -629145, about 9.6 pixels upward.
                        projectiles[freeSlot][5] = ((eY - sY) - (125829 * duration * duration / 2)) / duration;
                        if (bombSprite != null) {
                            bombSprite.visible = true;
                            bombSprite.startSequence(1);
                        }
                    } else if (subtype == 2) {
                        // The shadow moves in a straight line, while [9] repeats the arc's start
                        // speed.
                        projectiles[freeSlot][5] = (eY - sY) / duration;
                        projectiles[freeSlot][9] = ((eY - sY) - (125829 * duration * duration / 2)) / duration;
                    } else if (subtype == 3 || subtype == 4) {
                        projectiles[freeSlot][5] = (eY - sY) / duration;
                        if (chargeAnim != null) {
                            chargeAnim.visible = true;
                            chargeAnim.startSequence(1);
                        }
                    } else {
                        projectiles[freeSlot][5] = (eY - sY) / duration;
                    }
                    break;
                case 2:
                    projectiles[freeSlot][4] = 0;
                    // Chain projectiles fall straight over duration + 1 steps, in plain pixels.
                    projectiles[freeSlot][5] = (eY - sY) / (duration + 1);
                    if (chainSprite != null) {
                        chainSprite.visible = true;
                        chainSprite.xOffset = sX - GameScreen.originX;
                        chainSprite.yOffset = sY - GameScreen.originY;
                        chainSprite.startSequence(0);
                    }
                    break;
                case 3:
                    projectiles[freeSlot][4] = (eX - sX) / duration;
                    projectiles[freeSlot][5] = (eY - sY) / duration;
                    // stored relative to the player
                    projectiles[freeSlot][1] -= GameScreen.player.x;
                    projectiles[freeSlot][2] -= GameScreen.player.y;
                    break;
                case 4:
                    // 768 << 10 equals 12 pixels in 16.16, the earthquake's step.
                    projectiles[freeSlot][4] = 768 << 10;
                    break;
                case 7:
                case 8:
                case 9:
                    projectiles[freeSlot][4] = (eX - sX) / duration;
                    projectiles[freeSlot][5] = (eY - sY) / duration;
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Advances every row by its type; types 1, 3, 4 and 5 are frozen while actionState is 6 or 7.
     */
    public static final void updateProjectiles() {
        if (projectiles == null) {
            return;
        }

        for (int i = 0; i < projectiles.length; i++) {
            switch (projectiles[i][0]) {
                case 1:
                    if (actionState == 6 || actionState == 7) {
                        break;
                    }
                    projectiles[i][8]--;
                    switch (projectiles[i][10]) {
                        case 0:
                            // moves only while inside the visible area
                            if (projectiles[i][1] >> 16 >= GameScreen.originX
                                    && projectiles[i][1] >> 16 <= GameScreen.originX + GameScreen.viewWidth + GameScreen.viewLeft
                                    && projectiles[i][2] >> 16 <= GameScreen.originY + GameScreen.viewHeight + GameScreen.viewTop
                                    && projectiles[i][2] >> 16 >= GameScreen.originY) {
                                projectiles[i][1] += projectiles[i][4];
                                projectiles[i][2] += projectiles[i][5];
                                // A bolt deals 8 damage when it enters the player's box 1 and then
                                // frees its row; leaving the view frees it too.
                                if (Sprite.boxContainsPoint(GameScreen.playerModel, GameScreen.player.x >> 16,
                                        GameScreen.player.y >> 16, 1,
                                        projectiles[i][1] >> 16,
                                        projectiles[i][2] >> 16)) {
                                    if (projectiles[i][10] == 0) {
                                        damagePlayer(8);
                                    } else {
                                        damagePlayer(20);
                                    }
                                    MathUtil.fillArray(projectiles[i], 0);
                                }
                            } else {
                                MathUtil.fillArray(projectiles[i], 0);
                            }
                            break;
                        case 1:
                            if (bombSprite == null) {
                                break;
                            }
                            bombSprite.update();
                            // bombSprite and chargeAnim are single shared sprites. Two live
                            // projectiles of the same subtype would move and sequence the same
                            // sprite.
                            if (projectiles[i][8] < 0) {
                                // At the end of its flight the bomb explodes at the target. While
                                // the blast plays it hurts the player for 20 and enemies for 10
                                // with action 8, and the row is freed when the blast ends.
                                if (bombSprite.sequenceIndex == 1) {
                                    bombSprite.startSequence(2);
                                    bombSprite.xOffset = projectiles[i][6] >> 16;
                                    bombSprite.yOffset = projectiles[i][7] >> 16;
                                } else if (bombSprite.getFrame() != -1) {
                                    if (Sprite.collidesBoxes(bombSprite, 0, 0,
                                            0, 1, GameScreen.playerModel,
                                            GameScreen.player.x >> 16, GameScreen.player.y >> 16)) {
                                        damagePlayer(20);
                                    }
                                    for (int j = activeCount - 1; j >= 0; j--) {
                                        Actor spawn = activeActors[j];
                                        // Actors whose state is 6, 8, 2 or -1 are skipped by the
                                        // blast.
                                        if (spawn.state != 6
                                                && spawn.state != 8
                                                && spawn.state != 2
                                                && spawn.state != -1
                                                && Sprite.collidesBoxes(bombSprite,
                                                0, 0, 0, 1,
                                                spawn.model,
                                                spawn.x >> 16, spawn.y >> 16)) {
                                            hitActor(spawn, 8, 10);
                                        }
                                    }
                                } else {
                                    bombSprite.visible = false;
                                    MathUtil.fillArray(projectiles[i], 0);
                                }
                            } else {
                                projectiles[i][1] += projectiles[i][4];
                                projectiles[i][2] += projectiles[i][5];
                                // Gravity adds 125829 to the vertical speed each tick.
                                projectiles[i][5] += 125829;
                                bombSprite.xOffset = projectiles[i][1] >> 16;
                                bombSprite.yOffset = projectiles[i][2] >> 16;
                            }
                            break;
                        case 2:
                            if (projectiles[i][8] < 0) {
                                MathUtil.fillArray(projectiles[i], 0);
                            } else {
                                projectiles[i][2] += projectiles[i][5];
                                projectiles[i][9] += 125829;
                            }
                            break;
                        case 3:
                            if (chargeAnim == null) {
                                break;
                            }
                            chargeAnim.update();
                            // Subtype 3 explodes at the target like the bomb, but hurts only the
                            // player, for 20.
                            if (projectiles[i][8] < 0) {
                                if (chargeAnim.sequenceIndex == 1) {
                                    chargeAnim.startSequence(2);
                                    chargeAnim.xOffset = projectiles[i][6] >> 16;
                                    chargeAnim.yOffset = projectiles[i][7] >> 16;
                                } else if (chargeAnim.getFrame() != -1) {
                                    if (Sprite.collidesBoxes(chargeAnim, 0, 0,
                                            0, 1, GameScreen.playerModel,
                                            GameScreen.player.x >> 16, GameScreen.player.y >> 16)) {
                                        damagePlayer(20);
                                    }
                                } else {
                                    chargeAnim.visible = false;
                                    MathUtil.fillArray(projectiles[i], 0);
                                }
                            } else {
                                projectiles[i][1] += projectiles[i][4];
                                projectiles[i][2] += projectiles[i][5];
                                chargeAnim.xOffset = projectiles[i][1] >> 16;
                                chargeAnim.yOffset = projectiles[i][2] >> 16;
                            }
                            break;
                        case 4:
                            if (chargeAnim == null) {
                                break;
                            }
                            chargeAnim.update();
                            // [9] > 0 means this shot is still aimed at the player. Deflecting it
                            // sets [9] to 0, and from then on its impact hits the boss instead
                            // of the player.
                            if (projectiles[i][9] > 0) {
                                if (projectiles[i][8] < 0) {
                                    if (chargeAnim.sequenceIndex == 1) {
                                        chargeAnim.startSequence(2);
                                        chargeAnim.xOffset = projectiles[i][6] >> 16;
                                        chargeAnim.yOffset = projectiles[i][7] >> 16;
                                    } else if (chargeAnim.getFrame() != -1) {
                                        if (Sprite.collidesBoxes(chargeAnim, 0, 0,
                                                0, 1, GameScreen.playerModel,
                                                GameScreen.player.x >> 16, GameScreen.player.y >> 16)) {
                                            damagePlayer(40);
                                        }
                                    } else {
                                        chargeAnim.visible = false;
                                        MathUtil.fillArray(projectiles[i], 0);
                                    }
                                } else if (Sprite.collidesBoxes(GameScreen.playerModel, GameScreen.player.x >> 16,
                                        GameScreen.player.y >> 16, 0, 1, chargeAnim,
                                        0, 0)) {
                                    // deflected by the player: reverse direction
                                    projectiles[i][4] *= -1;
                                    projectiles[i][5] *= -1;
                                    // The flight back takes the ticks flown so far plus one: a
                                    // 10-tick shot deflected with 6 ticks left returns in 10 - 6 +
                                    // 1 = 5.
                                    projectiles[i][8] = projectiles[i][9]
                                            - projectiles[i][8] + 1;
                                    chargeAnim.transform = (byte) (chargeAnim.transform == 0 ? 1 : 0);
                                    projectiles[i][9] = 0;
                                } else {
                                    projectiles[i][1] += projectiles[i][4];
                                    projectiles[i][2] += projectiles[i][5];
                                    chargeAnim.xOffset = projectiles[i][1] >> 16;
                                    chargeAnim.yOffset = projectiles[i][2] >> 16;
                                }
                            } else if (projectiles[i][8] < 0) {
                                if (chargeAnim.sequenceIndex == 1) {
                                    chargeAnim.startSequence(2);
                                } else if (chargeAnim.getFrame() != -1) {
                                    // The returned shot's blast hurts the boss with action 9 for
                                    // 40.
                                    if (Sprite.collidesBoxes(chargeAnim, 0, 0,
                                            0, 1, boss.model,
                                            boss.x >> 16, boss.y >> 16)) {
                                        hitActor(boss, 9, 40);
                                    }
                                } else {
                                    chargeAnim.visible = false;
                                    MathUtil.fillArray(projectiles[i], 0);
                                }
                            } else {
                                projectiles[i][1] += projectiles[i][4];
                                projectiles[i][2] += projectiles[i][5];
                                chargeAnim.xOffset = projectiles[i][1] >> 16;
                                chargeAnim.yOffset = projectiles[i][2] >> 16;
                            }
                        default:
                            break;
                    }
                    break;

                case 2:
                    projectiles[i][8]--;
                    if (projectiles[i][8] >= 0) {
                        projectiles[i][1] += projectiles[i][4];
                        projectiles[i][2] += projectiles[i][5];
                        if (chainSprite != null) {
                            chainSprite.update();
                            chainSprite.xOffset = projectiles[i][1] - GameScreen.originX;
                            chainSprite.yOffset = projectiles[i][2] - GameScreen.originY;
                        }
                    } else {
                        // A finished chain strikes the nearest visible enemy within 120 pixels
                        // with action 7 for 75 damage, until 5 strikes have been made; finding no
                        // target sets the count to 5 at once.
                        if (buttonPoolCount < 5) {
                            Actor target = findNearestVisibleTarget(
                                    GameScreen.player, 2, 120);
                            if (target == null) {
                                buttonPoolCount = 5;
                            } else {
                                buttonPoolCount++;
                                hitActor(target, 7, 75);
                            }
                        }
                        if (chainSprite != null) {
                            chainSprite.visible = false;
                        }
                        MathUtil.fillArray(projectiles[i], 0);
                    }
                    break;

                case 3:
                    if (actionState == 6 || actionState == 7) {
                        break;
                    }
                    projectiles[i][8]--;
                    // Rocks fall relative to the player while [8] is positive and land in world
                    // coordinates at 0. The first rock whose count passes [9] (-28) raises a
                    // pillar 12 pixels left of it, clears every rock and sends the boss back to
                    // chasing.
                    if (projectiles[i][8] < projectiles[i][9]) {
                        projectiles[i][1] -= 786432;
                        addProjectile(5, projectiles[i][1], 0,
                                projectiles[i][1], projectiles[i][2],
                                2, 0, 28, 1);
                        for (int k = 0; k < projectiles.length; k++) {
                            if (projectiles[k][0] == 3) {
                                MathUtil.fillArray(projectiles[k], 0);
                            }
                        }
                        boss.state = 3;
                    } else if (projectiles[i][8] > 0) {
                        projectiles[i][1] += projectiles[i][4];
                        projectiles[i][2] += projectiles[i][5];
                    } else if (projectiles[i][8] == 0) {
                        projectiles[i][1] += GameScreen.player.x;
                        projectiles[i][2] += GameScreen.player.y;
                    }
                    // [10] ages the rock up to 24, which selects its drawing cell.
                    projectiles[i][10]++;
                    if (projectiles[i][10] > 24) {
                        projectiles[i][10] = 24;
                    }
                    break;

                case 4:
                    if (actionState == 6 || actionState == 7) {
                        break;
                    }
                    projectiles[i][8]--;
                    // Earthquake: while [8] is positive a ring is added every -[9] / 3 ticks (5
                    // for -16), giving three. On the way back rings are removed, and the player
                    // and enemies within (4 - rings) × 24 pixels are hurt, a radius that grows
                    // from 24 to 96. Past [9] the row is freed and the boss chases again.
                    if (projectiles[i][8] < projectiles[i][9]) {
                        MathUtil.fillArray(projectiles[i], 0);
                        boss.state = 3;
                    } else if (projectiles[i][8] > 0) {
                        projectiles[i][6] += projectiles[i][4];
                        if (projectiles[i][8]
                                % (-projectiles[i][9] / 3) == 0) {
                            projectiles[i][10]++;
                        }
                    } else if (projectiles[i][8] < 0) {
                        if (-projectiles[i][8]
                                % (-projectiles[i][9] / 3) == 0) {
                            projectiles[i][10]--;
                        }
                        projectiles[i][6] -= projectiles[i][4];
                        int dist = MathUtil.distance(GameScreen.player.x >> 16,
                                GameScreen.player.y >> 16,
                                boss.x >> 16,
                                boss.y >> 16);
                        int radius = (4 - projectiles[i][10]) * 24;
                        if (dist <= radius) {
                            damagePlayer(40);
                        }
                        attackArea(boss, 10, 40, radius);
                    }
                    break;

                case 5:
                    if (actionState == 6 || actionState == 7) {
                        break;
                    }
                    projectiles[i][8]--;
                    if (projectiles[i][8] > 0) {
                        // A pillar strikes once, on its first tick (27 of 28): the player for 40
                        // and enemies for 40 with action 11 when their box 1 overlaps its 24-pixel
                        // column.
                        if (projectiles[i][8] == 27) {
                            int pBoxMinX = (GameScreen.player.x >> 16)
                                    + GameScreen.playerModel.getBoxValue((byte) 0, 1);
                            int pBoxMinY = (GameScreen.player.y >> 16)
                                    + GameScreen.playerModel.getBoxValue((byte) 1, 1);
                            int pBoxMaxX = (GameScreen.player.x >> 16)
                                    + GameScreen.playerModel.getBoxValue((byte) 2, 1);
                            int pBoxMaxY = (GameScreen.player.y >> 16)
                                    + GameScreen.playerModel.getBoxValue((byte) 3, 1);
                            int pillarLeft = projectiles[i][1] >> 16;
                            int pillarTop = projectiles[i][2] >> 16;
                            int pillarRight = pillarLeft + 24;
                            int pillarBottom = projectiles[i][7] >> 16;
                            if (pBoxMaxX >= pillarLeft
                                    && pBoxMinX <= pillarRight
                                    && pBoxMaxY >= pillarTop
                                    && pBoxMinY <= pillarBottom) {
                                damagePlayer(40);
                            }
                            for (int m = activeCount - 1; m >= 0; m--) {
                                Actor spawn = activeActors[m];
                                // Actors with state 2 are hit only while their model plays
                                // sequence 7.
                                if (spawn.state != 6
                                        && spawn.state != 8
                                        && spawn.state != -1
                                        && (spawn.state != 2
                                        || spawn.model.sequenceIndex
                                        == 7)) {
                                    int sMinX = (spawn.x >> 16)
                                            + spawn.model.getBoxValue((byte) 0, 1);
                                    int sMinY = (spawn.y >> 16)
                                            + spawn.model.getBoxValue((byte) 1, 1);
                                    int sMaxX = (spawn.x >> 16)
                                            + spawn.model.getBoxValue((byte) 2, 1);
                                    int sMaxY = (spawn.y >> 16)
                                            + spawn.model.getBoxValue((byte) 3, 1);
                                    if (sMaxX >= pillarLeft
                                            && sMinX <= pillarRight
                                            && sMaxY >= pillarTop
                                            && sMinY <= pillarBottom) {
                                        hitActor(spawn, 11, 40);
                                    }
                                }
                            }
                        }
                    } else {
                        MathUtil.fillArray(projectiles[i], 0);
                    }
                    break;

                case 6:
                    // Footprints only count down to their removal.
                    projectiles[i][8]--;
                    if (projectiles[i][8] >= 0) {
                        break;
                    }
                    MathUtil.fillArray(projectiles[i], 0);
                    break;

                case 7:
                case 8:
                case 9:
                    projectiles[i][8]--;
                    if (projectiles[i][8] > 0) {
                        projectiles[i][1] += projectiles[i][4];
                        projectiles[i][2] += projectiles[i][5];
                    } else {
                        MathUtil.fillArray(projectiles[i], 0);
                    }
                    break;
            }
        }
    }

    public static final void resetProjectiles() {
        if (projectiles == null) {
            return;
        }
        for (int i = 0; i < projectiles.length; i++) {
            // Only the type and tick count are cleared. The other fields keep their old values
            // until addProjectile overwrites them or the slot is freed with fillArray. Only
            // chainSprite is hidden here; bombSprite and chargeAnim keep their state.
            projectiles[i][0] = 0;
            projectiles[i][8] = 0;
        }
        if (chainSprite != null) {
            chainSprite.visible = false;
        }
    }

    /**
     * Draws the rows whose [3] mask includes mapLayer; onUpdate draws passes 1, 2 and 4 at
     * different depths.
     */
    public static final void drawProjectiles(int mapLayer) {
        GraphicsWrapper g = MidpUtil.getGraphics();
        if (projectiles == null) {
            return;
        }

        for (int i = 0; i < projectiles.length; i++) {
            if ((projectiles[i][3] & mapLayer) == 0) {
                continue;
            }

            switch (projectiles[i][0]) {
                case 1: {
                    int drawX = (projectiles[i][1] >> 16) - GameScreen.originX;
                    int drawY = (projectiles[i][2] >> 16) - GameScreen.originY;
                    // The bolt's trail reaches back by one tick of velocity.
                    int prevX = drawX - (projectiles[i][4] >> 16);
                    int prevY = drawY - (projectiles[i][5] >> 16);

                    switch (projectiles[i][10]) {
                        case 0:
                            g.setColor(16700346);
                            g.drawLine(drawX, drawY, prevX, prevY);
                            g.setColor(7153921);
                            g.drawLine(drawX, drawY + 1, prevX, prevY + 1);
                            g.setColor(9937057);
                            if (projectiles[i][4] > 0) {
                                g.fillRect(drawX, drawY, 2, 2);
                            } else {
                                g.fillRect(drawX - 2, drawY, 2, 2);
                            }
                            break;
                        case 1:
                            if (bombSprite != null) {
                                bombSprite.paint(-GameScreen.originX, -GameScreen.originY);
                            }
                            break;
                        case 2:
                            if (bombSprite != null) {
                                // The shadow x follows bombSprite, while y stays on the slot
                                // position, which only moves vertically.
                                drawX = bombSprite.xOffset - GameScreen.originX;
                            }
                            g.setColor(0x404040);
                            g.fillArc(drawX - 12, drawY - 6, 24, 12, 0, 360);
                            break;
                        case 3:
                        case 4:
                            if (chargeAnim != null) {
                                chargeAnim.paint(-GameScreen.originX, -GameScreen.originY);
                            }
                            break;
                    }
                }
                break;

                case 2:
                    if (projectiles[i][8] >= 0 && chainSprite != null) {
                        chainSprite.paint(0, 0);
                    }
                    break;

                case 3: {
                    int frame = 0;
                    int drawX = 0;
                    int drawY = 0;
                    // images[23] holds four rock cells side by side. Falling rocks use cell 3
                    // while [10] is below 12, then cell 2 until 18, then cell 1.
                    int frameWidth = GameCanvas.imageWidth(23) / 4;
                    int frameHeight = GameCanvas.imageHeight(23);

                    if (projectiles[i][8] > 0) {
                        frame = 1;
                        if (projectiles[i][10] < 12) {
                            frame = 3;
                        } else if (projectiles[i][10] < 18) {
                            frame = 2;
                        }
                        // Falling rocks are stored relative to the player.
                        drawX = (GameScreen.player.x + projectiles[i][1]
                                >> 16) - GameScreen.originX;
                        drawY = (GameScreen.player.y + projectiles[i][2]
                                >> 16) - GameScreen.originY;
                    } else {
                        // After landing, the cell alternates between 0 and 1 with the low bit of
                        // GameCanvas.frameCount.
                        frame = GameCanvas.frameCount & 1;
                        drawX = (projectiles[i][1]
                                >> 16) - GameScreen.originX;
                        drawY = (projectiles[i][2]
                                >> 16) - GameScreen.originY;
                    }

                    if (GameCanvas.images[23] != null) {
                        MathUtil.drawImageCell(
                                GameCanvas.images[23],
                                drawX - frameWidth / 2,
                                drawY - frameHeight / 2,
                                4, 1, frame, 0);
                    }
                    break;
                }

                case 4: {
                    int drawX = (projectiles[i][1]
                            >> 16) - GameScreen.originX;
                    int drawY = (projectiles[i][2]
                            >> 16) - GameScreen.originY;
                    int startRadius = 0;
                    int endRadius = projectiles[i][10];

                    // While the quake returns, the rings run from 3 - [10] out to 3, and the
                    // innermost one is drawn red.
                    if (projectiles[i][8] < 0) {
                        startRadius = 3 - projectiles[i][10];
                        endRadius = 3;
                    }

                    int color = 0;
                    // Each ring places four cells on the diagonals, two thirds of the ring radius
                    // out on each axis, and four at the full radius along the axes. A cell is
                    // skipped when its tile flags are -1 or carry a 0xf0000 collision bit.
                    for (int r2 = startRadius; r2 <= endRadius; r2++) {
                        int frame;
                        if (projectiles[i][8] < 0
                                && r2 == startRadius) {
                            g.setColor(0xff0000);
                            frame = 1;
                        } else {
                            g.setColor(0xc0c0c0);
                            frame = 0;
                        }

                        // diagonal cells
                        int spacing = 2 * r2 * 24 / 3;
                        for (int lx = -1; lx <= 1; lx += 2) {
                            int cx = drawX + lx * spacing - 12;
                            for (int ly = -1; ly <= 1; ly += 2) {
                                int cy = drawY + ly * spacing - 12;
                                int physX = cx + GameScreen.originX;
                                int physY = cy + GameScreen.originY;
                                color = GameScreen.mainLayer.getFlagsAt(physX, physY);
                                if (color != -1 && (color & 0xf0000) == 0) {
                                    MathUtil.drawImageCell(
                                            GameCanvas.images[21], cx, cy,
                                            2, 1, frame, 0);
                                }
                            }
                        }

                        // horizontal cells
                        int radius = r2 * 24;
                        int lineY = drawY - 12;
                        for (int lx = -1; lx <= 1; lx += 2) {
                            int cx = drawX + lx * radius - 12;
                            color = GameScreen.mainLayer.getFlagsAt(
                                    cx + GameScreen.originX, lineY + GameScreen.originY);
                            if (color != -1 && (color & 0xf0000) == 0) {
                                MathUtil.drawImageCell(GameCanvas.images[21],
                                        cx, lineY, 2, 1, frame, 0);
                            }
                        }

                        // vertical cells
                        int lineX = drawX - 12;
                        for (int ly = -1; ly <= 1; ly += 2) {
                            int cy = drawY + ly * radius - 12;
                            color = GameScreen.mainLayer.getFlagsAt(
                                    lineX + GameScreen.originX, cy + GameScreen.originY);
                            if (color != -1 && (color & 0xf0000) == 0) {
                                MathUtil.drawImageCell(GameCanvas.images[21],
                                        lineX, cy, 2, 1, frame, 0);
                            }
                        }
                    }
                    break;
                }

                case 5:
                    if (projectiles[i][8] > 0) {
                        int drawX = (projectiles[i][1]
                                >> 16) - GameScreen.originX;
                        int drawY = (projectiles[i][2]
                                >> 16) - GameScreen.originY;
                        int bottomY = (projectiles[i][7]
                                >> 16) - GameScreen.originY;
                        int pillarW = 24;
                        // The pillar spans from its top to the target y in [7], drawn as three
                        // nested strips.
                        int pillarH = bottomY - drawY;
                        g.setColor(13672436);
                        g.fillRect(drawX, drawY, pillarW, pillarH);
                        g.setColor(14993657);
                        g.fillRect(
                                drawX + 3, drawY,
                                pillarW - 6, pillarH + 3);
                        g.setColor(16118264);
                        g.fillRect(drawX + 6, drawY,
                                pillarW - 12, pillarH + 2);
                    }
                    break;

                case 6:
                    if (projectiles[i][8] >= 0) {
                        int drawX = (projectiles[i][1]
                                >> 16) - GameScreen.originX;
                        int drawY = (projectiles[i][2]
                                >> 16) - GameScreen.originY;
                        if (GameScreen.playerVariant == 1) {
                            g.setColor(0xc0c0c0);
                        } else {
                            g.setColor(1156001);
                        }
                        g.fillArc(drawX, drawY, 12, 4, 0, 360);
                        if (projectiles[i][10] == 0) {
                            g.fillArc(drawX - 6, drawY,
                                    12, 4, 90, 180);
                        } else {
                            g.fillArc(drawX + 6, drawY,
                                    12, 4, 270, 180);
                        }
                    }
                    break;

                case 7:
                    // Type 7 appends its value to the shared inputBuffer, clearing the buffer
                    // first when the value is nonzero.
                    if (projectiles[i][9] != 0) {
                        GameCanvas.clearInputBuffer();
                    }
                    GameCanvas.inputBuffer.append(projectiles[i][9]);
                    break;

                case 8:
                    // Type 8 draws message [9] in font [10] at [1], [2] in screen pixels.
                    if (projectiles[i][9] != 0) {
                        BitmapFont.drawString(
                                projectiles[i][10],
                                GameCanvas.messages[projectiles[i][9]],
                                projectiles[i][1],
                                projectiles[i][2],
                                17);
                    }
                    break;

                case 9:
                    // Type 9 draws "+ " followed by its value when that value is positive.
                    if (projectiles[i][9] != 0
                            && projectiles[i][9] > 0) {
                        GameCanvas.clearInputBuffer();
                        GameCanvas.inputBuffer.append(
                                projectiles[i][0] == 9 ? "+" : "");
                        GameCanvas.inputBuffer.append(" ");
                        GameCanvas.inputBuffer.append(projectiles[i][9]);
                        BitmapFont.drawString(
                                projectiles[i][10],
                                GameCanvas.inputBuffer.toString(),
                                projectiles[i][1],
                                projectiles[i][2],
                                17);
                    }
                    break;
            }
        }
    }
}
