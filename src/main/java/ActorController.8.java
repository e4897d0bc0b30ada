public class ActorController extends GameScreen {

	static int shakeOffset;
	public static Actor followTarget;
	public static Actor lastFollowTarget;

	public static int mode;
	public static int defaultMode;
	public static int actionState;

	public static int activeTab = 0;
	public static int maxItems = 0;

	public static Actor[] itemSlots = new Actor[9];
	public static int collectedCount = 0;

	public static Actor[] buttonPool = new Actor[9];

	static Sprite fontLarge;
	static Sprite fontMedium;
	static Sprite fontSmall;

	static Sprite chargeAnim;
	static Sprite altIconSprite;

	public static Actor[] panelSlots = new Actor[6];
	public static Actor leadActor;
	public static Actor rightPanel;

	static Actor[] actors = new Actor[64];
	static int actorCount;
	static Actor[] activeActors = new Actor[32];
	static int activeCount;
	static Actor[] minions = new Actor[32];
	static int minionCount;

	static final void clearRegion(int x, int y, int width, int height,
			int inset) {
		GraphicsWrapper gfx = MidpUtil.getSettings();
		gfx.setColor(0);
		gfx.fillRect(x, y + inset, width, height - inset);
		gfx.fillRect(0, 0, width, height - inset);
	}

	protected void onUpdate() {
		GraphicsWrapper gfx = MidpUtil.getSettings();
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
			gfx.setColor(GameScreen.pointerCount);
			gfx.setClip(0, 0, screenW, screenH);
			gfx.fillRect(0, 0, screenW, screenH);
			int shift = 0;
			// Vertical shake for all layers. During the burst it is burstFrames / 4 pixels upward
			// on even frames and 0 on odd frames, e.g. 20 burst frames gives -5, 0, -5 …
			if (actionState == 5) {
				shift = -Effects.burstFrames / 4;
				if ((GameScreen.id & 1) == 1) {
					shift = 0;
				}
			} else if (actionState == 6) {
				if (Effects.particleTimer == 28) {
					shift = -12;
				}
			} else if (mode == 2) {
				// In mode 2 the shake is 24% of burstFrames, e.g. 50 frames gives -12.
				shift = -(Effects.burstFrames * 24) / 100;
				if ((GameScreen.id & 1) == 1) {
					shift = 0;
				}
			}
			if (GameScreen.layerD != null) {
				GameScreen.layerD.paint(GameScreen.offsetX,
						GameScreen.offsetY + shift);
			}
			if (GameScreen.layerC != null) {
				GameScreen.layerC.paint(GameScreen.anchorX,
						GameScreen.anchorY + shift);
			}
			if (GameScreen.mainLayer != null) {
				GameScreen.mainLayer.paint(GameScreen.originX,
						GameScreen.originY + shift);
				drawProjectiles(1);
				if (actionState == 5) {
					drawEffectLayer(
							gfx,
							(GameScreen.playerState.x >> 16)
									- GameScreen.originX,
							(GameScreen.playerState.y >> 16)
									- GameScreen.originY + shift,
							GameScreen.viewWidth, GameScreen.viewHeight,
							actionState);
				}
				drawEntities(GameScreen.mainLayer.entities,
						GameScreen.mainLayer.entities.length, -1, shift);
			}
			drawModeEffects(gfx, 0, GameScreen.viewHalfWidth,
					GameScreen.viewWidth,
					(GameScreen.playerState.y >> 16) - GameScreen.originY, mode);
			if ((actionState != -1) && (actionState != 5)) {
				drawEffectLayer(gfx, 0, GameScreen.viewHalfWidth,
						GameScreen.viewWidth,
						(GameScreen.playerState.y >> 16) - GameScreen.originY
								+ shift, actionState);
			}
			drawProjectiles(2);
			if (GameScreen.smallLayer != null) {
				// The small layer is painted a second time, one layer width to the left, so a
				// horizontally scrolled strip leaves no gap.
				GameScreen.smallLayer.paint(GameScreen.scrollX,
						GameScreen.scrollY);
				GameScreen.smallLayer.paint(GameScreen.scrollX
						- GameScreen.smallLayer.width, GameScreen.scrollY);
			}
			drawProjectiles(4);
			if (actionState == 6) {
				if (Effects.particleTimer < 0) {
					drawItemLabels(gfx);
				}
			}
		}

	}

	protected void onRender() {
		GraphicsWrapper gfx = MidpUtil.getSettings();
		int screenW = GameCanvas.screenWidth;
		int screenH = GameCanvas.screenHeight;
		gfx.setClip(0, 0, screenW, screenH);
		switch (GameScreen.gameState) {
		case 1:
			// Any leftover shake offset from the previous screen forces a reset before the HUD is
			// drawn.
			if (shakeOffset != 0) {
				onReset();
			}
			int cellW = GameCanvas.images[8].getWidth() / 3;
			int height = GameCanvas.images[8].getHeight();
			int top = 0;
			int centerX = screenW / 2;
			int rowY = 2;
			if (!GameScreen.barFull) {
				if (GameCanvas.images[8] != null) {
					// Bar width is one cell per 100 points of maximum plus two, e.g. colHintB 300
					// with 8 px cells gives (3 + 2) * 8 = 40 px between the end caps.
					int barW = (GameScreen.colHintB / 100 + 2) * cellW;
					MathUtil.drawImageCell(GameCanvas.images[8], centerX - barW
							/ 2 - cellW, rowY, 3, 1, 0, 0);

					for (int px = 0; px < barW; px += cellW) {
						MathUtil.drawImageCell(GameCanvas.images[8], centerX
								- barW / 2 + px, rowY, 3, 1, 1, 0);
					}

					MathUtil.drawImageCell(GameCanvas.images[8], centerX + barW
							/ 2, rowY, 3, 1, 2, 0);
					if (GameScreen.playerState.attackRange < GameScreen.colHintB) {
						// The missing part is blacked out from the right in proportion to the loss
						// over barW + 14 px. For example, attackRange 150 of 300 on a 40 px bar
						// gives 150 * 54 / 300 = 27 px.
						int gap = (GameScreen.colHintB
								- GameScreen.playerState.attackRange)
								* (barW + 14) / GameScreen.colHintB;
						gfx.setColor(0);
						gfx.fillRect(centerX + barW / 2 - gap + 7, rowY + 7,
								gap, 4);
					}

					rowY += height;
				}

				if (GameCanvas.images[7] != null
						&& (GameScreen.stateFlags & 1) != 1) {
					int barW = (GameScreen.rowHintA / 100 + 2) * cellW;
					MathUtil.drawImageCell(GameCanvas.images[7], centerX - barW
							/ 2 - cellW, rowY, 3, 1, 0, 0);

					for (int px = 0; px < barW; px += cellW) {
						MathUtil.drawImageCell(GameCanvas.images[7], centerX
								- barW / 2 + px, rowY, 3, 1, 1, 0);
					}

					MathUtil.drawImageCell(GameCanvas.images[7], centerX + barW
							/ 2, rowY, 3, 1, 2, 0);
					if (GameScreen.playerState.energy < GameScreen.rowHintA) {
						int gap = (GameScreen.rowHintA
								- GameScreen.playerState.energy)
								* (barW + 14) / GameScreen.rowHintA;
						gfx.setColor(0);
						gfx.fillRect(centerX + 7 + barW / 2 - gap, rowY + 7,
								gap, 4);
					}

					rowY += height;
				}

				if (followTarget != null && followTarget.offsetY != -1) {
					int maxHealth = followTarget.getDefaultHealth();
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
						if (followTarget.attackRange < maxHealth) {
							int gap = (maxHealth - followTarget.attackRange)
									* (barW + 14) / maxHealth;
							gfx.setColor(0);
							gfx.fillRect(centerX + 7 + barW / 2 - gap, rowY
									+ 7, gap, 4);
						}

						rowY += height;
					}
				}

				if (GameMenuScreen.menuMode == 2
						&& GameCanvas.images[8] != null) {
					// Elapsed time is taken as 71 ms per frame, e.g. frame 1000 gives 71 s, shown
					// as "1:11"; minutes wrap at 60.
					int seconds = GameScreen.id * 71 / 1000;
					int minutes = seconds / 60 % 60;
					int secs = seconds % 60;
					GameCanvas.clearInputBuffer();
					GameCanvas.inputBuffer.append(minutes);
					GameCanvas.inputBuffer.append(":");
					// Seconds below 10 get a leading zero so the display stays m:ss.
					GameCanvas.inputBuffer.append(secs < 10 ? "0" : "");
					GameCanvas.inputBuffer.append(secs);
					BitmapFont.drawString(0,
							GameCanvas.inputBuffer.toString(), centerX, rowY,
							17);
				}
			}

			// The hint image shows for 6 of every 12 counts of mapHeight, so it blinks.
			if (GameScreen.mapHeight > 0
					&& GameScreen.mapHeight % 12 >= 6) {
				int max = Math.max(rowY, GameScreen.viewHalfHeight);
				if (GameScreen.tileX == 12) {
					gfx.drawImage(GameCanvas.images[12], GameScreen.viewLeft
							+ GameScreen.viewWidth - 0, max, 24);
				} else if (GameScreen.tileX == 14) {
					gfx.drawImage(GameCanvas.images[14], GameScreen.viewLeft
							+ GameScreen.viewHalfWidth, GameScreen.viewTop
							+ GameScreen.viewHeight / 3, 17);
				} else {
					gfx.drawImage(GameCanvas.images[GameScreen.tileX],
							0, max, 20);
				}
			}

			GameScreen.drawLevelMenu();
			drawHud();
			break;
		case 2:
			break;
		case 3:
			onReset();
			GameScreen.drawLevelMenu();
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

			if (GameScreen.levelMap != null) {
				GameScreen.levelMap.paint(centerX - -12,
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
			BitmapFont.drawString(3, GameScreen.barFull ? GameCanvas.messages[160] : GameCanvas.messages[159],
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

			if (GameScreen.levelMap != null) {
				GameScreen.levelMap.paint(centerX - -12,
						lineY - 24);
			}

			if (GameMenuScreen.textLines != null) {
				cellW = BitmapFont.getLineHeight(3);
				gfx.setClip(0, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight);

				for (int line = 0; line < GameMenuScreen.textLines.length; ++line) {
					BitmapFont.drawString(3,
							GameMenuScreen.textLines[line],
							GameCanvas.screenWidth / 2, lineY, 17);
					lineY += cellW;
				}
			}

			drawHud();
			break;
		default:
			GameScreen.drawLevelMenu();
			drawHud();
		}

		if (GameMenuScreen.showFrameCounter) {
			gfx.setClip(0, 0, screenW, screenH);
			gfx.setColor(16777215);
			gfx.fillRect(0, 0, screenW / 2 + 10, 55);
			gfx.setColor(65280);
			gfx.drawFontString(0,
					("Fr:" + GameScreen.id),
					0, 0, 0);
		}

	}

	/**
	 * Sparks are drawn in every mode; only modes 1, 3, 9 and 10 add their own layer.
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
			Effects.paintBackdrop(gfx, x, y, width,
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
	 * Mirrors drawModeEffects: approachTarget runs every tick, and the per-mode update matches the
	 * per-mode draw.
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
	 * Action states 4, 5 and 6 each have an overlay; any other state draws nothing.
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

	static final void updateActionState(int param) {
		int k;
		int prev;
		switch (param) {
		case 4:
			Effects.updateMeter((GameScreen.playerState.y >> 16)
					- GameScreen.originY
					+ GameScreen.levelMap.getBoundsValue(1));
			break;
		case 5:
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

				hitTestEdge(GameScreen.playerState, 5, 5, 120);

				// Iterates backwards so the slot search runs over activeActors from last
				// registered to first; with more than nine candidates, the later entries win
				// slots.
				for (int j = activeCount - 1; j >= 0; --j) {
					Actor actor = activeActors[j];
					// Only actors that are not in states 6, 8 or -1 are considered, and kind 15
					// only in sequence 9 and kind 13 only with attackRange above 1000; actors that
					// fail the range or on-screen test below are paused.
					if (actor.offsetY != 6 && actor.offsetY != 8
							&& actor.offsetY != -1
							&& (actor.kind != 15 || actor.model.sequenceIndex == 9)
							&& (actor.kind != 13
									|| actor.attackRange > 1000)) {
						if (MathUtil.distance(GameScreen.playerState.x >> 16,
								GameScreen.playerState.y >> 16,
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

				// If nothing qualified, the burst ends here: the player returns to state 0, every
				// model is unpaused and kind 15 actors move to state 3.
				if (maxItems == 0) {
					GameScreen.playerState.offsetY = 0;

					for (k = actorCount - 1; k >= 0; --k) {
						if (actors[k].model != null) {
							actors[k].model.paused = false;
							if (actors[k].kind == 15) {
								actors[k].offsetY = 3;
							}
						}
					}
					break;
				} else {
					// The current pulse value is saved in pulseFrame so resetAction can restore
					// it; it is saved only when mode is 0.
					if (mode == 0) {
						Effects.pulseFrame = Effects.displayedValue;
						Effects
						.setTargetValue(15);
					}

					// Mode is parked in defaultMode and set to -1 while the particle phase runs;
					// resetAction puts it back.
					defaultMode = mode;
					mode = -1;
					actionState = 6;
					Effects
					.initParticles(
							(GameScreen.playerState.x >> 16)
							- GameScreen.originX
							+ (GameScreen.levelMap.transform == 0 ? 24
									: -24),
									(GameScreen.playerState.y >> 16)
									- GameScreen.originY,
									GameScreen.viewWidth,
									GameScreen.viewHeight, 28, 24);

					for (k = 0; k < itemSlots.length; ++k) {
						if (itemSlots[k] != null
								&& itemSlots[k].model != null) {
							itemSlots[k].offsetY = 0;
						}
					}

					SoundManager
					.play(7);
				}
			}
			break;
		case 6:
			// stepParticles returning 0 ends the particle phase and starts the first hit;
			// returning 1 freezes every model while the particles play.
			k = Effects.stepParticles();
			if (k == 0) {
				actionState = 7;
				collectedCount = 0;
				if (buttonPool[0] != null) {
					GameScreen.levelMap.resume();
					// The level map is moved onto the first buttonPool actor, one pixel lower,
					// then pushed a full sprite width past it so it faces the target from the far
					// side.
					GameScreen.levelMap.xOffset = (buttonPool[0].x >> 16)
							- (GameScreen.playerState.x >> 16);
					GameScreen.levelMap.yOffset = (buttonPool[0].y >> 16)
							- (GameScreen.playerState.y >> 16) + 1;
					prev = GameScreen.levelMap.getWidth();
					if (buttonPool[0].model.transform == 0) {
						GameScreen.levelMap.transform = 1;
						GameScreen.levelMap.xOffset += prev;
					} else {
						GameScreen.levelMap.transform = 0;
						GameScreen.levelMap.xOffset -= prev;
					}

					GameScreen.levelMap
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
			// getFrame() == -1 means the previous sequence 3 has finished, so the next buttonPool
			// entry is started; a null entry or the end of the pool finishes the action.
			if (GameScreen.levelMap.getFrame() == -1) {
				if (collectedCount < buttonPool.length
						&& buttonPool[collectedCount] != null) {
					GameScreen.levelMap.xOffset = (buttonPool[collectedCount].x >> 16)
							- (GameScreen.playerState.x >> 16);
					GameScreen.levelMap.yOffset = (buttonPool[collectedCount].y >> 16)
							- (GameScreen.playerState.y >> 16) + 1;
					prev = GameScreen.levelMap.getWidth();
					if (buttonPool[collectedCount].model.transform == 0) {
						GameScreen.levelMap.transform = 1;
						GameScreen.levelMap.xOffset += prev;
					} else {
						GameScreen.levelMap.transform = 0;
						GameScreen.levelMap.xOffset -= prev;
					}

					GameScreen.levelMap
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

					// Chosen actors still in sequence 9 are moved to state 2 and sequence 10;
					// cleared key state stops input held during the action from carrying over.
					for (int m = 0; m < itemSlots.length; ++m) {
						if (itemSlots[m] != null
								&& itemSlots[m].model != null
								&& itemSlots[m].model.sequenceIndex == 9) {
							itemSlots[m].offsetY = 2;
							itemSlots[m]
									.model.startSequence(10);
						}
					}

					GameScreen.lastKey = 0;
					GameScreen.keyMask = 0;
					GameScreen.keyCode = 0;
				}
			}

			// collectedCount - 1 is the target of the sequence now playing; the hit lands only on
			// frames where the boxes overlap.
			prev = collectedCount - 1;
			if ((prev) >= 0 && prev < buttonPool.length
					&& buttonPool[prev] != null) {
				if (!Sprite.collidesBoxes(GameScreen.levelMap,
						GameScreen.playerState.x >> 16, GameScreen.playerState.y >> 16, 0, 1,
						buttonPool[prev].model,
						(buttonPool[prev].x >> 16), buttonPool[prev].y >> 16))
					break;

				hitActor(buttonPool[prev], 6, 75);
			}
		}

	}

	/**
	 * Kinds 8 and 5 restore mode and the saved pulse value; kind 5 also clears the level map's
	 * offset. Every kind returns the player to state 0 and the map to sequence 0.
	 */
	public static void resetAction(int kind) {
		if (kind == 8) {
			mode = defaultMode;
			Effects
					.setTargetValue(Effects.pulseFrame);
		} else if (kind == 5) {
			mode = defaultMode;
			Effects
					.setTargetValue(Effects.pulseFrame);
			GameScreen.levelMap.xOffset = 0;
			GameScreen.levelMap.yOffset = 0;
		}

		actionState = -1;
		GameScreen.levelMap.startSequence(0);
		GameScreen.levelMap.update();
		GameScreen.playerState.offsetY = 0;
	}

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

					int blink = Effects.particleTimer == 0 ? 0
							: 70 / -Effects.particleTimer;
					if (((Effects.particleTimer & blink)
							^ blink) != 0) {
						gfx.drawImage(GameCanvas.images[9], xPos,
								yPos, 33);
						BitmapFont.drawString(0,
								GameMenuScreen.digitLabels[i], xPos, yPos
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
	 * Clears per-level flags and projectiles; an activeTab of -1 goes back to 0.
	 */
	static final void resetLevelState() {
		GameScreen.stateFlags = 0;
		if (activeTab == -1) {
			activeTab = 0;
		}

		GameScreen.cursorMaxX = 0;
		GameScreen.mapHeight = 0;
		GameScreen.levelLoaded = false;
		if (GameScreen.playerState != null) {
			GameScreen.playerState.pathIndex = 0;
			GameScreen.levelMap.visible = true;
		}

		resetProjectiles();
	}

	static final void accumulateCounters() {
		// Adds menuItemIds 0..12 into soundCounters; both arrays need at least 13 entries.
		for (int k = 0; k <= 12; ++k) {
			GameScreen.soundCounters[k] += GameScreen.menuItemIds[k];
		}

	}

	static final void registerLayerActors() {
		Actor[] entities = GameScreen.mainLayer.entities;

		// The loop runs from the last entity to the first; tileW records each actor's index in the
		// layer's entity array.
		for (int idx = entities.length - 1; idx >= 0; --idx) {
			Actor actor = entities[idx];
			actor.tileW = (short) idx;
			switch (actor.category) {
			case 0:
				addActor(actor);
				break;
			case 1:
				addActor(actor);
				// The category 1 actor becomes the player; its model becomes the level map, and
				// cursor limits come from that model's bounds.
				GameScreen.playerState = actor;
				GameScreen.playerState.attackRange = GameScreen.colHintB;
				GameScreen.playerState.energy = GameScreen.rowHintA;
				GameScreen.levelMap = GameScreen.playerState.model;
				GameScreen.cursorX = GameScreen.levelMap
						.getBoundsValue(2)
						- GameScreen.levelMap.getBoundsValue(0);
				GameScreen.cursorY = GameScreen.levelMap
						.getBoundsValue(3)
						- GameScreen.levelMap.getBoundsValue(1);
				GameScreen.cursorMinX = -GameScreen.levelMap
						.getMinX() + GameScreen.levelMap.getMaxX();
				GameScreen.cursorMinY = -GameScreen.levelMap
						.getMinY() + GameScreen.levelMap.getMaxY();
				break;
			case 2:
				addActor(actor);
				activeActors[activeCount++] = actor;
				// The last kind 13, 14 or 15 actor met becomes followTarget; because the loop runs
				// backwards, that is the lowest index.
				if (actor.kind == 13 || actor.kind == 14
						|| actor.kind == 15) {
					followTarget = actor;
				}
				break;
			case 3:
				addActor(actor);
				minions[minionCount++] = actor;
				break;
			case 4:
				actor.modelId = 1;
				addActor(actor);
				actor.offsetY = -1;
				lastFollowTarget = actor;
				break;
			case 5:
				addActor(actor);
				actor.offsetY = 0;
				int m;
				if (actor.kind == 0) {
					// Each levelFlags row is {level number + 1, x}; a match marks the collectible
					// with offsetY -1, so it is skipped.
					for (m = 0; m < GameMenuScreen.levelFlagsA.length; ++m) {
						if (GameMenuScreen.levelFlagsA[m][0] == GameScreen.levelNumber + 1
								&& GameMenuScreen.levelFlagsA[m][1] == actor.x) {
							actor.offsetY = -1;
							break;
						}
					}
				} else if (actor.kind == 1) {
					for (m = 0; m < GameMenuScreen.levelFlagsB.length; ++m) {
						if (GameMenuScreen.levelFlagsB[m][0] == GameScreen.levelNumber + 1
								&& GameMenuScreen.levelFlagsB[m][1] == actor.x) {
							actor.offsetY = -1;
							break;
						}
					}
				} else if (actor.kind == 2) {
					for (m = 0; m < GameMenuScreen.levelFlagsC.length; ++m) {
						if (GameMenuScreen.levelFlagsC[m][0] == GameScreen.levelNumber + 1
								&& GameMenuScreen.levelFlagsC[m][1] == actor.x) {
							actor.offsetY = -1;
							break;
						}
					}
				}
			}

			// Each actor holds a reference on its sprite model; unloadUnused at the end drops
			// sprites that nothing acquired.
			Sprite.acquire(actor.modelId);
		}

		// The shared overlay sprites are built only once, then hidden on every level load.
		if (fontLarge == null) {
			fontLarge = new Sprite(Sprite.sprites[2]);
			Sprite.acquire(2);
		}

		fontLarge.visible = false;
		if (fontMedium == null) {
			fontMedium = new Sprite(Sprite.sprites[3]);
			Sprite.acquire(3);
		}

		fontMedium.visible = false;
		if (altIconSprite == null) {
			altIconSprite = new Sprite(Sprite.sprites[10]);
			Sprite.acquire(10);
		}

		altIconSprite.visible = false;
		if (fontSmall == null) {
			fontSmall = new Sprite(Sprite.sprites[3]);
		}

		fontSmall.visible = false;
		if (chargeAnim == null) {
			chargeAnim = new Sprite(Sprite.sprites[4]);
			Sprite.acquire(4);
		}

		chargeAnim.visible = false;
		Sprite.unloadUnused();
	}

	public static boolean assignPanelActor(Actor actor) {
		int offset = 0;
		int i;
		// Kind 1 or 6 actors with offsetY -1 fill panelSlots 0 and 1; kind 2 or 7 actors fill
		// leadActor and rightPanel. One actor is placed per call, and false means no slot or no
		// candidate.
		if (panelSlots[0] == null || panelSlots[1] == null) {
			for (i = 0; i < activeCount; ++i) {
				if ((activeActors[i].kind == 1 || activeActors[i].kind == 6)
						&& activeActors[i].offsetY == -1) {
					// The sprite width is shifted into 16.16 fixed point. The first slot sits one
					// width to the player's right with transform 1, the second one width to the
					// left with transform 0.
					offset = activeActors[i].getSpriteWidth() << 16;
					if (panelSlots[0] == null) {
						panelSlots[0] = activeActors[i];
						activeActors[i].model.transform = 1;
					} else {
						panelSlots[1] = activeActors[i];
						offset = -offset;
						activeActors[i].model.transform = 0;
					}

					activeActors[i].x = GameScreen.playerState.x + offset;
					activeActors[i].y = actor.y;
					activeActors[i].applyDefaults(0, 0);
					activeActors[i].offsetY = 12;
					activeActors[i].model
							.startSequence(15);
					activeActors[i].model.update();
					return true;
				}
			}
		}

		if (rightPanel == null || leadActor == null) {
			for (i = 0; i < activeCount; ++i) {
				if ((activeActors[i].kind == 2 || activeActors[i].kind == 7)
						&& activeActors[i].offsetY == -1) {
					offset = activeActors[i].getSpriteWidth() << 16;
					if (leadActor == null) {
						leadActor = activeActors[i];
						activeActors[i].model.transform = 1;
					} else {
						rightPanel = activeActors[i];
						offset = -offset;
						activeActors[i].model.transform = 0;
					}

					activeActors[i].x = GameScreen.playerState.x + offset;
					activeActors[i].y = actor.y;
					activeActors[i].applyDefaults(0, 0);
					activeActors[i].offsetY = 12;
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
	 * A level cell is looked up only when no level is active or the menu is not open. The player's
	 * foot pixel, one above y, picks the tile; leaving all cells clears both.
	 */
	static final void checkLevelTrigger(int tick) {
		if (GameScreen.activeLevel == -1
				|| GameScreen.menuActive != 1) {
			int cell = GameScreen.mainLayer.tileIndexAt(
					(GameScreen.playerState.x >> 16)
					/ GameScreen.mainLayer.tileSize,
					((GameScreen.playerState.y >> 16) - 1)
					/ GameScreen.mainLayer.tileSize);
			if (cell >= 0) {
				int level;
				if (GameScreen.activeLevel == -1) {
					level = cellLevelId(cell);
					reserveSlot(level);
				}
			} else {
				GameScreen.activeLevel = -1;
				GameScreen.menuActive = 0;
			}

		}
	}

	static final int cellLevelId(int cell) {
		// cellData holds five ints per cell; the level id sits in the upper bits of the fifth,
		// above the low 8.
		return GameScreen.mainLayer.cellData[5 * cell + 4] >>> 8;
	}

	/**
	 * Returns the first cell whose level id matches, or -1 when none does.
	 */
	static final int findCellForLevel(int levelId) {
		int count = GameScreen.mainLayer.cellData.length / 5;
		int unused = 0;

		for (int cellIndex = 0; cellIndex < count; ++cellIndex) {
			if (GameScreen.mainLayer.cellData[5 * cellIndex + 4] >>> 8 == levelId) {
				return cellIndex;
			}
		}

		return -1;
	}
}
