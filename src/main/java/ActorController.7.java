public class ActorController extends GameScreen {

	// runs the script of the given layer until its timer is set
	static final void runScript(int layer) {
		short[] commands = GameScreen.mainLayer.scripts[layer];
		if (commands == null || commands[0] <= 0) {
			return;
		}
		if (GameScreen.pauseRequested)
			return;
		// The header is slot 0 = read position (0 means stopped), slot 1 = wait ticks, slot 2 =
		// times run so far, slot 3 = run limit. Instructions start at slot 4. Each pass through
		// the loop runs one instruction whose wait has run out. A stored wait of 0 lets the next
		// instruction run in the same tick.
		while ((--commands[1]) == -1) {
			if (GameScreen.blockedInput) {
				GameScreen.activeLevel = -1;
				GameScreen.blockedInput = false;
			}
			// At the end of the array the script loops back to slot 4 until slot 2 reaches slot 3.
			// A limit of 0 or less repeats it forever. Otherwise the script stops by setting the
			// read position to 0.
			if (commands[0] == commands.length) {
				commands[2]++;
				if (commands[2] < commands[3] || commands[3] <= 0) {
					commands[0] = 4;
					commands[1] = 0;
				} else {
					GameScreen.tickCounter--;
					commands[0] = 0;
					return;
				}
			}
			// Every instruction begins with its opcode, then its wait count, then its operands. A
			// wait of 0 chains straight into the next instruction.
			final int INST = commands[commands[0]++];
			commands[1] = commands[commands[0]++];

			switch (INST) {
			case 0: // CI
				// The CI layout is opcode, wait, CI, C1, C2, C3, index. That makes 7 shorts, which
				// the repeat step below rewinds over.
				final int CI = commands[commands[0]++];
				final int C1 = commands[commands[0]++];
				final int C2 = commands[commands[0]++];
				final int C3 = commands[commands[0]++];
				final short index = commands[commands[0]++];
				boolean yes = false;
				// The result is -1 when no actor carries tag C1. Every per-actor test below then
				// leaves yes false.
				int idx = indexOfTag(C1);
				switch (CI) {
				case 0:
					// is actor's state -1 or 8
					if (idx >= 0
							&& (actors[idx].offsetY == -1 || actors[idx].offsetY == 8)) {
						yes = true;
					}
					break;
				case 1:
					// is actor standing on the terrain type of this script's trigger
					if (idx >= 0) {
						// note: pixel to cell
						int playerCol = (actors[idx].x >> 16)
								/ GameScreen.mainLayer.tileSize;
						// The row is taken from the sprite's vertical middle, not its y anchor.
						// For example, y=100 with height 40 and tile 24 gives (100-20)/24 = row 3.
						int playerRow = ((actors[idx].y >> 16) - actors[idx].sprite
								.getHeight() / 2)
								/ GameScreen.mainLayer.tileSize;
						if (scriptTrigger(layer) == GameScreen.mainLayer.terrainAt(
								playerCol, playerRow)) {
							yes = true;
						}
					}
					break;
				case 2:
					// is actor within reach of the player
					if (idx >= 0) {
						// Positions are 16.16 fixed point, so the shift by 16 gives whole pixels.
						// The reach is the sprite radius plus 24 pixels.
						if (MathUtil.distance(
										actors[idx].x >> 16,
										actors[idx].y >> 16,
										GameScreen.playerState.x >> 16,
										GameScreen.playerState.y >> 16) <= actors[idx].sprite
										.getRadius()
										+ 24) {
							yes = true;
						}
					}
					break;
				case 3:
					// is actor's current sequence equal to C2
					if (idx >= 0) {
						if (actors[idx].sprite.sequence == C2) {
							yes = true;
						}
					}
					break;
				case 4:
					// are all active actors in state C2
					if (activeActors != null) {
						// The result is true only when every active actor matches. It stops at the
						// first one that fails. With no active actors, yes stays false.
						for (int i = activeCount - 1; i >= 0; i--) {
							Actor a = activeActors[i];
							yes = false;
							// When C2 is -1, a category 2 actor in state 8 also counts as
							// matching.
							if (C2 == -1 && a.category == 2
									&& a.offsetY == 8)
								yes = true;
							if (a.offsetY == C2) {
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
								&& actors[idx].offsetY == 8)
							yes = true;
						if (actors[idx].offsetY == C2) {
							yes = true;
						}
					}
					break;
				case 6:
					// is actor's transform equal to C2
					if (idx >= 0) {
						if (actors[idx].sprite.transform == C2) {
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
						if (actors[idx].attackRange == C2) {
							yes = true;
						}
					break;
				case 9:
					// actor's attack range > C2
					if (idx >= 0) {
						if (actors[idx].attackRange > C2) {
							yes = true;
						}
					}
					break;
				case 10:
					// actor's attack range < C2
					if (idx >= 0)
						if (actors[idx].attackRange < C2) {
							yes = true;
						}
					break;
				case 11:
					// is actor on frame C2
					if (idx >= 0) {
						if (actors[idx].sprite.getFrame() == C2) {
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
					GameScreen.lastKey = 0;
				} else {
					// C3 == 1 keeps the read position on this CI, so the same test runs again
					// after the wait. Any other value ends this script and starts script "index"
					// if that index is within the layer.
					if (C3 == 1) {
						// repeat this instruction
						commands[0] -= 7;
					} else {
						// end this script and start the script at index
						commands[0] = (short) commands.length;
						short macro = index;
						if (GameScreen.mainLayer != null && GameScreen.mainLayer.scripts != null
		                                && macro >= 0 && macro < GameScreen.mainLayer.scripts.length) {
							startScript(macro);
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
				// KD operands are KD, C1_, C2_. With opcode and wait that makes 5 shorts, the
				// amount rewound while waiting for the key. Key code 6 is also accepted when
				// lastKey is 16 or 6.
				boolean key = (GameScreen.keyCode == KD);

				if (KD == 6
						&& (GameScreen.lastKey == 16 || GameScreen.lastKey == 6))
					key = true;

				if (key) {
					GameScreen.activeLevel = -1;
					GameScreen.menuActive = 0;
				} else {
					// The menu opens only when none is active, so waiting on the key does not
					// reopen it every tick.
					if (GameScreen.activeLevel == -1)
						GameScreen.openMenu(C1_, C2_, 1);
					commands[0] -= 5;
				}
				// The key state is cleared in both branches, so one press is used up by a single
				// KD.
				GameScreen.keyCode = 0;
				GameScreen.keyMask = 0;
				GameScreen.lastKey = 0;
				break;
			case 4:
				// KN
				final int KN = commands[commands[0]++];
				boolean cancel = (GameScreen.keyCode == KN);

				if (KN == 6
						&& (GameScreen.lastKey == 16 || GameScreen.lastKey == 6))
					cancel = true;

				if (cancel) {
					GameMenu.textLines = null;
				} else {
					// KN is 3 shorts long (opcode, wait, KN). Rewinding by 3 repeats it until the
					// key arrives.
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
				final int LOCK = commands[commands[0]++];

				// In demo mode, reaching level 2 ends the session at this point instead of
				// changing level.
				if (MainApp.demoMode && GameScreen.levelNumber == 2) {
					GameScreen.gameState = 0;
					MainApp.phase = 2;
					GameScreen.pendingAction = 3;
					return;
				}

				if (!GameScreen.barFull) {
					// For example, an id of 500 gives 500*71/1000 = 35 through integer division.
					GameScreen.menuItemIds[0] = ((GameScreen.id * 71) / 1000);
					updateStats();
				}

				if (GameMenu.menuMode == 2) {
					GameMenu.modeFlags[6][0] = 1;
					GameScreen.gameState = 10;
					return;
				}

				// Levels numbered 100 or more skip the progress table and the save.
				if (GameScreen.levelNumber < 100) {
					if (GameScreen.levelIdTable[currentSection][1] == 0) {
						if (GameScreen.menuItemIds[2] != 0)
							GameScreen.levelIdTable[currentSection][1] = 1;
						else if (currentIndex == GameScreen.levelSlotA[currentSection].length - 1) {
							GameScreen.levelIdTable[currentSection][1] = 2;
							GameMenu.hintLevel |= 0x4;
						}
					}
					MainApp.instance.saveRecord(6);
				}
				// When MainApp.volumes[4] is 0, a target level in 100..199 is replaced by the next
				// level number.
				if (MainApp.volumes[4] == 0 && F >= 100 && F < 200)
					F = GameScreen.levelNumber + 1;
				
				if (GameMenu.menuMode == 0) {
					// Category 5 actors are counted only the first time a level at or past the
					// unlocked one is finished.
					if (GameScreen.levelNumber < 100 && GameScreen.levelNumber >= GameMenu.unlockedLevel) {
						for (int i = 0; i < GameScreen.mainLayer.actorList.length; i++) {
							if (GameScreen.mainLayer.actorList[i] != null
									&& GameScreen.mainLayer.actorList[i].category == 5) {
								GameScreen.levelIdTable[currentSection][2]++;
							}
						}
					}
					GameMenu.currentLevel = F;
					// The unlocked level only moves forward, and only for targets below 100.
					if (F < 100 && GameMenu.currentLevel > GameMenu.unlockedLevel)
						GameMenu.unlockedLevel = GameMenu.currentLevel;
				}
				GameScreen.levelNumber = F;

				GameMenu.flushState();

				shakeOffset = 0;
				GameMenu.textLines = null;

				// The level number must be set before the state switches to 5.
				GameScreen.gameState = 5;
				break;
			case 8:
				// JU
				final int MACRO = commands[commands[0]++];
				if(GameMenu.menuMode == 2)
					GameScreen.menuItemIds[13]++;
				startScript(MACRO);
				break;
			case 9:
				// EF
				shakeOffset = 40;
				shakeAmount = shakeOffset;
				GameScreen.gameState = 3;
				break;
			case 10:
				// FE
				shakeOffset = -40;
				GameScreen.gameState = 1;
				break;
			case 11: // SM
				cursorY = commands[commands[0]++];
				GameScreen.keyCode = 0;
				GameScreen.keyMask = 0;
				GameScreen.lastKey = 0;
				cursorX = 0;
				GameScreen.openLevelInfo(cursorX);
				break;
			case 12: // SO
				GameScreen.keyCode = 0;
				GameScreen.keyMask = 0;
				GameScreen.lastKey = 0;
				GameScreen.inputLocked = true;
				break;
			case 13: // HA
			case 14: // SA
				final int SA_C1 = commands[commands[0]++];
				if (GameScreen.mainLayer != null) {
					idx = indexOfTag(SA_C1);
					if (idx >= 0) {
						// Opcode 13 sets state -1 and opcode 14 sets state 0.
						actors[idx].offsetY = (byte) (INST == 13 ? -1 : 0);
					}
				}
				break;
			case 15: // S@
				final int SAT_C1 = commands[commands[0]++];
				if (GameScreen.mainLayer != null) {
					// Targets are given in cells and converted to pixels here, then shifted to
					// 16.16 below.
					final int SAT_TX = (commands[commands[0]++])
							* GameScreen.mainLayer.tileSize;
					final int SAT_TY = (commands[commands[0]++])
							* GameScreen.mainLayer.tileSize;
					// This script's trigger is always disabled so the move is not started again.
					idx = scriptTrigger(layer);
					GameScreen.mainLayer.setTriggerEnabled(idx, false);
					// The pause flag is read even when the actor tag is not found, which keeps the
					// read position in step.
					GameScreen.pauseRequested = (commands[commands[0]++] == 1);
					idx = indexOfTag(SAT_C1);
					if (idx >= 0) {
						// An actor in state 6 ignores move orders.
						if (actors[idx].offsetY == 6)
							break;
						if(actors[idx] == GameScreen.playerState) {
							actors[idx].offsetY = 3;
						} else {
							actors[idx].offsetY = 1;
							actors[idx].sprite.setSequence(1);
						}
						actors[idx].moveX = SAT_TX << 16;
						actors[idx].moveY = SAT_TY << 16;
					}
				}
				break;
			case 16: // SS
				targetIndex = commands[commands[0]++];
				GameScreen.sceneMode = 3;
				GameScreen.cameraX = commands[commands[0]++];
				// A speed of 0 or less defaults to 24. Otherwise the value is a percentage of 24,
				// so 50 gives 12.
				if (GameScreen.cameraX <= 0)
					GameScreen.cameraX = 24;
				else
					GameScreen.cameraX = 24 * GameScreen.cameraX
							/ 100;
				targetX = GameScreen.originX + GameScreen.viewHalfWidth;
				targetY = GameScreen.originY + GameScreen.viewHalfHeight;
				GameScreen.pauseRequested = true;
				break;
			case 17: // ES
				GameScreen.cameraX = commands[commands[0]++];
				if (GameScreen.cameraX <= 0) {
					GameScreen.sceneMode = 0;
					GameScreen.tileY = 0;
				} else {
					GameScreen.cameraX = 24 * GameScreen.cameraX
							/ 100;
					cursorX2 = GameScreen.originX + GameScreen.viewHalfWidth;
					cursorY2 = GameScreen.originY + GameScreen.viewHalfHeight;
					GameScreen.sceneMode = 5;
					GameScreen.pauseRequested = true;
				}
				break;
			case 18: // PS
				GameScreen.sceneMode = 4;
				GameScreen.mapWidth = 0;
				GameScreen.cameraY = commands[commands[0]++];
				GameScreen.cameraX = commands[commands[0]++];
				if (GameScreen.cameraX <= 0)
					GameScreen.cameraX = 24;
				else
					GameScreen.cameraX = 24 * GameScreen.cameraX
							/ 100;
				GameScreen.pauseRequested = true;
				break;
			case 19: // SP
				final int SP_C1 = commands[commands[0]++];
				if (GameScreen.mainLayer != null)
					GameScreen.mainLayer.setTriggerEnabled(SP_C1, true);
				break;
			case 20: // RP
				final int RP_C1 = commands[commands[0]++];
				if (GameScreen.mainLayer != null)
					GameScreen.mainLayer.setTriggerEnabled(RP_C1, false);
				break;
			case 21: // TR
				final int TR_C1 = commands[commands[0]++];
				final byte TR_C2 = (byte) commands[commands[0]++];
				if (GameScreen.mainLayer != null) {
					idx = indexOfTag(TR_C1);
					if (idx >= 0) {
						actors[idx].sprite.transform = TR_C2;
					}
				}
				break;
			case 22: // DA
				final short DA_C1 = commands[commands[0]++];
				final short DA_C2 = commands[commands[0]++];
				final short DA_C3 = commands[commands[0]++];
				if (DA_C3 == 1) {
					idx = scriptTrigger(layer);
					if (GameScreen.mainLayer != null) {
						GameScreen.mainLayer.setTriggerEnabled(idx, false);
					}
				}
				GameScreen.openMenu(DA_C1, DA_C2, DA_C3);
				break;
			case 23: // SSB
				GameScreen.sceneMode = commands[commands[0]++];
				GameScreen.tileY = commands[commands[0]++];
				break;
			case 24: // NP
				final int NP_C1 = commands[commands[0]++];
				final int NP_C2 = commands[commands[0]++];
				// Offsets here are multiplied by 24 rather than by tileSize. The target is
				// relative to actor NP_C2's position.
				final int NP_TX = 24 * (commands[commands[0]++]);
				final int NP_TY = 24 * (commands[commands[0]++]);
				GameScreen.pauseRequested = (commands[commands[0]++] == 1);
				idx = indexOfTag(NP_C1);
				int idx2 = indexOfTag(NP_C2);
				if (idx >= 0 && idx2 >= 0) {
					// This leaves the switch without touching the mover, just as in opcode 15.
					if (actors[idx].offsetY == 6)
						break;

					if(actors[idx] == GameScreen.playerState) {
						actors[idx].offsetY = 3;
					} else {
						actors[idx].offsetY = 1;
						actors[idx].sprite.setSequence(1);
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
						actors[idx].sprite.setSequence(SEQ_C2);
						actors[idx].sprite.rewind();
					}
				}
				break;
			case 26: // MN
				GameScreen.tileX = (commands[commands[0]++]);
				GameScreen.mapHeight = (commands[commands[0]++]);
				break;
			case 27: // EQU
				final int STS_C1 = commands[commands[0]++];
				final int EQU_INDEX = commands[commands[0]++];
				boolean equal = (GameScreen.sceneMode == STS_C1);
				if (!equal) {
					// If sceneMode does not match, this script ends and the EQU_INDEX script
					// starts when it is within range.
					commands[0] = (short) commands.length;
					int arg1 = EQU_INDEX;
					if (GameScreen.mainLayer != null && GameScreen.mainLayer.scripts != null
		                && arg1 >= 0 && arg1 < GameScreen.mainLayer.scripts.length) {
						startScript(arg1);
					}
				}
				break;
			case 28: // JSR
				mode = commands[commands[0]++];
				final short JUMP_JSR = (commands[commands[0]++]);
				final short ARG = (commands[commands[0]++]);
				switch (mode) {
				case 0:
					Effects.movePlayer(JUMP_JSR, ARG);
					break;
				case 1:
					Effects.runTransition(JUMP_JSR, ARG);
					break;
				case 2:
					Effects.runSequence(JUMP_JSR, ARG);
					break;
				case 9:
					Effects.placeAtCellOffset(JUMP_JSR, ARG);
					break;
				case 10:
					Effects.placeAtCell(JUMP_JSR, ARG);
					break;
				}
				break;
			case 29: // AT
				final int AT_ACT = commands[commands[0]++];
				final short AT_VAL = commands[commands[0]++];
				final int AT_LABEL = commands[commands[0]++];
				boolean near = false;

				// AT_ACT is used as a direct slot in actors, not as a tag, so it must lie within
				// 0..63. A negative index counts as "not near" and jumps.
				if (AT_ACT >= 0 && AT_VAL >= 0) {
					near = !hitTestRect(AT_VAL, actors[AT_ACT].sprite,
							actors[AT_ACT].x >> 16, actors[AT_ACT].y >> 16);
				}

				if (!near) {
					commands[0] = (short) commands.length;
					int arg1 = AT_LABEL;
					if (GameScreen.mainLayer != null && GameScreen.mainLayer.scripts != null
		                && arg1 >= 0 && arg1 < GameScreen.mainLayer.scripts.length) {
						startScript(arg1);
					}
				}
				break;
			case 30: // CA
				GameScreen.activeLevel = -1;
				GameScreen.menuActive = 0;
				break;
			case 33: // EOBJ
			case 36: // CTA
				final int EOBJ_C1 = commands[commands[0]++];
				final short EOBJ_CTEXT = commands[commands[0]++];
				GameScreen.pauseRequested = (commands[commands[0]++] == 1);
				// The delay is a percentage of 24 ticks, so 50 gives 12. Zero or less uses a
				// default value.
				final short delay = (short) (24 * commands[commands[0]++] / 100);

				if (GameScreen.mainLayer != null) {
					idx = indexOfTag(EOBJ_C1);
					if (idx >= 0) {
						if (actors[idx] == GameScreen.playerState) {
							if(delay > 0) {
								GameScreen.playerState.spawnTimer = delay;
							} else {
								GameScreen.playerState.spawnTimer = 12;
							}
							GameScreen.playerState.offsetY = 2;
							GameScreen.levelMap.setAction(1);
							GameScreen.playerState.targetId = EOBJ_CTEXT;
							GameScreen.playerState.spawnFlag = 0;
						} else {
							if (INST == 36)
								actors[idx].applyDefaults(0, 0);
							actors[idx].offsetY = 7;
							actors[idx].sprite.setAction(1);
							actors[idx].sprite.rewind();
							if(delay > 0) {
								actors[idx].spawnTimer = delay;
							} else {
								// With no delay given, the timer comes from the integer part of
								// the actor's 16.16 rangeFactor.
								actors[idx].spawnTimer = (short) (actors[idx].rangeFactor >> 16);
							}
							actors[idx].targetId = EOBJ_CTEXT;
							actors[idx].spawnFlag = 0;
						}
					}
				}
				break;
			case 35: // CF
				final int CF_VAL = commands[commands[0]++];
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
							// An order to enter state 3 is ignored for a category 2 actor already
							// in state 6, -1 or 8.
							if (actors[idx].category == 2
									&& CTO_NEW == 3
									&& (actors[idx].offsetY == 6
											|| actors[idx].offsetY == -1 || actors[idx].offsetY == 8)) {
								break;
							}
							// Moving the player to state 0 first applies any pending action.
							if (actors[idx] == GameScreen.playerState && CTO_NEW == 0
									&& actionState != -1) {
								applyAction(actionState);
							}
							actors[idx].offsetY = (byte) CTO_NEW;
							break;
						case 1:
							actors[idx].attackRange = CTO_NEW;
							break;
						case 2:
							actors[idx].x = CTO_NEW << 16;
							break;
						case 3:
							actors[idx].y = CTO_NEW << 16;
							break;
						case 4:
							actors[idx].auxValue = CTO_NEW;
							break;
						case 5:
							actors[idx].kind = CTO_NEW;
							break;
						case 6:
							actors[idx].offsetX = CTO_NEW;
							break;
						case 7:
							actors[idx].frameIndex = CTO_NEW;
							if (CTO_NEW >= 0) {
								actors[idx].speechLines = TextUtil.wrapText(
										MainApp.messages[CTO_NEW], 92, 5);
								if (actors[idx].speechLines != null) {
									// The display time is 42 ticks per wrapped line, so 3 lines
									// give 126 ticks.
									actors[idx].pathIndex = actors[idx].speechLines.length * 42;
								}
							}
							break;
						case 9:
							actors[idx].attackRange += CTO_NEW;
							if (actors[idx] == GameScreen.playerState)
								if (GameScreen.playerState.attackRange > GameScreen.colHintB)
									GameScreen.playerState.attackRange = GameScreen.colHintB;
							break;
						case 10: // increase/deplete actor energy
							actors[idx].energy += CTO_NEW;
							if (actors[idx] == GameScreen.playerState)
								if (GameScreen.playerState.energy > GameScreen.rowHintA)
									GameScreen.playerState.energy = GameScreen.rowHintA;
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

				idx = indexOfTag(LT_ACT);
				if (idx >= 0) {
					// note: pixel to cell
					final int playerCol = (actors[idx].x >> 16)
							/ GameScreen.mainLayer.tileSize;
					final int playerRow = ((actors[idx].y >> 16) - actors[idx].sprite
							.getHeight() / 2)
							/ GameScreen.mainLayer.tileSize;
					if (LT_TERRAIN == GameScreen.mainLayer
							.terrainAt(playerCol, playerRow)) {
						onTerrain = true;
					}
				}

				if (!onTerrain) {
					commands[0] = (short) commands.length;
					int arg1 = LT_TO;
					if (GameScreen.mainLayer != null && GameScreen.mainLayer.scripts != null
		                && arg1 >= 0 && arg1 < GameScreen.mainLayer.scripts.length) {
						startScript(arg1);
					}
				}
				break;
			case 39: // RT
				final int RT_RATE = commands[commands[0]++];
				final int RT_LABEL = commands[commands[0]++];
				// randomInt(0,100) <= RATE is the pass test, so RATE is roughly a percentage. A
				// negative RATE can never pass.
				boolean passed = (MathUtil.randomInt(0, 100) <= RT_RATE);

				if (!passed) {
					commands[0] = (short) commands.length;
					int arg1 = RT_LABEL;
					if (GameScreen.mainLayer != null && GameScreen.mainLayer.scripts != null
		                && arg1 >= 0 && arg1 < GameScreen.mainLayer.scripts.length) {
						startScript(arg1);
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
				// activeTab moves through 0..3 past tabs whose flag bit (5 + tab) is set. If every
				// checked tab is flagged, it becomes -1.
				for (i = 0; i < 5; i++) {
					if ((GameScreen.stateFlags & (1 << (5 + activeTab))) != 0) {
						activeTab = ++activeTab % 4;
					} else {
						break;
					}
				}
				if (i == 5)
					activeTab = -1;
				break;
			case 42: // CT
				final int CT_VAL = commands[commands[0]++];
				if (GameScreen.levelMap.transform != CT_VAL) {
					GameScreen.sceneMode = 0;
					GameScreen.tileY = 1;
				} else {
					GameScreen.sceneMode = 1;
					GameScreen.tileY = 0;
				}
				break;
			case 43: // IIS
				final int IIS_C1 = commands[commands[0]++];
				final int IIS_C2 = commands[commands[0]++];
				final int IIS_C3 = commands[commands[0]++];
				final int IIS_LABEL = commands[commands[0]++];
				boolean match = false;

				// IIS_C1 indexes menuItemIds directly, so it has to be a valid slot.
				idx = GameScreen.menuItemIds[IIS_C1];
				if (idx == IIS_C2)
					match = true;

				if (!match) {
					if (IIS_C3 == 1) {
						// The rewind of 6 covers opcode, wait and four operands.
						commands[0] -= 6; // return to previous IP minus
											// current instruction length
					} else {
						commands[0] = (short) commands.length;
						int arg1 = IIS_LABEL;
						if (GameScreen.mainLayer != null
								&& GameScreen.mainLayer.scripts != null && arg1 >= 0
								&& arg1 < GameScreen.mainLayer.scripts.length) {
							startScript(arg1);
						}
					}
				}
				break;
			}
		}
	}

	// rewinds every script of the current layer
	static final void resetScripts() {
		GameScreen.tickCounter = 0;
		GameScreen.pauseRequested = false;
		if (GameScreen.mainLayer != null && GameScreen.mainLayer.scripts != null) {
			for (int i = 0; i < GameScreen.mainLayer.scripts.length; i++) {
				// Only the read position is cleared, so the wait, run count and limit stay as they
				// were.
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
			Actor[] layerActors = GameScreen.mainLayer.actorList;
			for (i = 0; i < layerActors.length; i++) {
				a = layerActors[i];
				// Actors without a sprite are skipped. Several actors may share one sprite slot,
				// so the null check keeps it from being unloaded twice.
				if (a.sprite == null)
					continue;
				if (Sprite.sprites[a.sprite.flags] != null) {
					Sprite.unload(a.sprite.flags);
				}
			}
		}
		Sprite.releaseUnused();
	}

	// draws the speech of actors that have a message set
	public static void drawSpeechBubbles() {
		if (GameScreen.gameState == 1 || GameScreen.gameState == 3) {
			int i = 0;
			GraphicsWrapper ld = MidpUtil.getSettings();
			ld.setClip(0, 0, MainApp.screenWidth, MainApp.screenHeight);
			int count = 0;
			if (GameScreen.mainLayer != null) {
				count = GameScreen.mainLayer.actorList.length;
				for (i = 0; i < count; i++) {
					Actor a = GameScreen.mainLayer.actorList[i];
					if (a.frameIndex == -1)
						continue;
					Sprite s = a.sprite;
					int x = (a.x >> 16) - GameScreen.originX;
					int y = (a.y >> 16) - GameScreen.originY;
					if (s != null
							&& s.isVisible(x, y, 0, 0, MainApp.screenWidth,
									MainApp.screenHeight)) {
						a.drawSpeech(ld, x, y + s.getAnchorY(1));
					}
				}
			}
		}
	}

	// draws the black text screen, or the fade while one is running
	protected void onReset() {
		int SCREEN_W = 0, SCREEN_H = 0, TEXT_HEIGHT = 0;
		int y = 0;
		GraphicsWrapper ld = MidpUtil.getSettings();

		SCREEN_W = MainApp.screenWidth;
		SCREEN_H = MainApp.screenHeight;
		ld.setClip(0, 0, SCREEN_W, SCREEN_H);
		// With no fade running, this draws the black text screen. The text block ends at
		// mid-screen but starts no higher than one line from the top.
		if (shakeOffset == 0 && GameScreen.gameState != 3) {
			ld.setColor(0);
			ld.setClip(0, 0, SCREEN_W, SCREEN_H);
			ld.fillRect(0, 0, SCREEN_W, SCREEN_H);

			TEXT_HEIGHT = BitmapFont.getLineHeight(3);
			y = SCREEN_H / 2;
			if (GameMenu.textLines != null) {
				y = Math.max(TEXT_HEIGHT, (SCREEN_H / 2) - GameMenu.textLines.length
						* TEXT_HEIGHT);
				for (int i = 0; i < GameMenu.textLines.length; i++) {
					BitmapFont.drawString(3, GameMenu.textLines[i],
							MainApp.screenWidth / 2,
							y, 17);
					y += TEXT_HEIGHT;
				}
			}
			ld.setClip(0, 0, SCREEN_W, SCREEN_H);
			GameMenu.drawFooter(SCREEN_W / 2, Math.min((GameScreen.viewTop + GameScreen.viewHeight), SCREEN_H), 33);
		} else if (GameScreen.activeLevel == -1 || GameScreen.gameState == 3) {
			if (shakeOffset < 0) {
				drawFade(0, MainApp.screenHeight - shakeAmount, SCREEN_W, shakeAmount, shakeAmount + shakeOffset);
			} else {
				drawFade(0, MainApp.screenHeight - shakeAmount, SCREEN_W, shakeAmount,
						shakeOffset);
			}
		}
	}
	
	static int targetIndex;
	static int targetX;
	static int targetY;

	static int shakeOffset;
	static int shakeAmount;

	public static int mode;
	public static int actionState;
	public static int activeTab = 0;
	public static int currentSection;
	public static int currentIndex;

	static Actor[] actors = new Actor[64];
	static int actorCount;
	static Actor[] activeActors = new Actor[32];
	static int activeCount;
	static int minionCount;

	static int cursorX2;
	static int cursorY2;
}
