public class ActorController extends GameScreen {

	public static Actor followTarget;

	/** Sprite drawn over kind 4 actors that carry an icon frame. */
	static Sprite fontMedium;

	/** Icon sprite drawn over kind 13 actors that carry an icon frame. */
	static Sprite altIconSprite;

	/** Actors of the current frame. */
	static Actor[] actors = new Actor[64];

	/** Count of entries in the actors array. */
	static int actorCount;

	/**
	 * Test one edge of the actor's bounding box (or the whole box for other edge
	 * indices) against the main layer.
	 */
	static final int hitTestEdge(Actor actor, int worldX, int worldY, int lineX, int edgeIndex, int faceFlag) {
		// Box edges in world pixels: left and right come from worldX, top and bottom from worldY.
		// Any edgeIndex other than 1, 3, 5 or 7 tests the box's diagonal from top-left to
		// bottom-right.
		int curEdgeY1 = worldX + actor.sprite.getLeft();
		int curEdgeX2 = worldY + actor.sprite.getTop();
		int curEdgeY2 = worldX + actor.sprite.getRight();
		int curEdgeX3 = worldY + actor.sprite.getBottom();

		if (edgeIndex == 5) {
			// Index 5 is the bottom edge, 1 the top, 3 the right and 7 the left. Only the sign of
			// lineX matters to testLine.
			return GameScreen.mainLayer.testLine(curEdgeY1, curEdgeX3, curEdgeY2, curEdgeX3, lineX > 0, faceFlag);
		}

		if (edgeIndex == 1) {
			return GameScreen.mainLayer.testLine(curEdgeY1, curEdgeX2, curEdgeY2, curEdgeX2, lineX > 0, faceFlag);
		}

		if (edgeIndex == 3) {
			return GameScreen.mainLayer.testLine(curEdgeY2, curEdgeX2, curEdgeY2, curEdgeX3, lineX > 0, faceFlag);
		}

		if (edgeIndex == 7) {
			return GameScreen.mainLayer.testLine(curEdgeY1, curEdgeX2, curEdgeY1, curEdgeX3, lineX > 0, faceFlag);
		}

		return GameScreen.mainLayer.testLine(curEdgeY1, curEdgeX2, curEdgeY2, curEdgeX3, lineX > 0, faceFlag);
	}

	/**
	 * Find the last active actor whose collision box intersects the originator's box placed at the given point.
	 */
	static final int findEntityIndex(Actor originator, int baseX, int baseY, int typeMask, boolean activeOnly) {
		int curEntityX2 = 0;
		int curEntityY2 = 0;

		int cntr_ii = actorCount - 1;

		while (cntr_ii >= 0) {
			// Slots are scanned from the highest index down, so when several actors overlap the
			// highest-indexed one is returned. States 6, 8 and -1 are never hit, and a group whose
			// bit is set in typeMask is excluded, so a mask of 0 tests every group.
			if ((actors[cntr_ii].state != 6)
					&& (actors[cntr_ii].state != 8) && (actors[cntr_ii].state != -1) && ((1 << actors[cntr_ii].group & typeMask) == 0)
					&& (actors[cntr_ii] != originator)) {
				// Positions are 16.16 fixed point, so a shift by 16 gives whole pixels. The screen
				// test needs them made relative to the view origin, while the collision test takes
				// world pixels.
				int actorX1 = (actors[cntr_ii].x >> 16) - GameScreen.originX;
				int actorY1 = (actors[cntr_ii].y >> 16) - GameScreen.originY;

				// with activeOnly set, only actors on screen are tested
				if ((!activeOnly || (actors[cntr_ii].sprite.isVisible(actorX1, actorY1, 0, 0, Display.screenWidth, Display.screenHeight)))
						&& Sprite.collides(originator.sprite, baseX, baseY, actors[cntr_ii].sprite, actors[cntr_ii].x >> 16,
								actors[cntr_ii].y >> 16)) {
					return cntr_ii;
				}
			}

			cntr_ii--;
		}

		return -1;
	}

	/**
	 * Find the last on-screen actor in a list that collides with the given actor using a collision mask.
	 */
	static final int findBlockerIndex(Actor p_x, Actor[] _actorList, int _actorCount, int _collisionMask) {
		int p_cx = (p_x.x >> 16);
		int p_cy = (p_x.y >> 16);

		int curBossX1 = 0;
		int curBossY1 = 0;

		for (int cntr_do = _actorCount - 1; cntr_do >= 0; cntr_do--) {
			// Unlike findEntityIndex there is no group mask here, and the actor is only compared
			// against itself; an off-screen actor can never block.
			if ((_actorList[cntr_do] != p_x) && (_actorList[cntr_do].state != 6) && (_actorList[cntr_do].state != 8)
					&& (_actorList[cntr_do].state != -1)) {
				curBossX1 = (_actorList[cntr_do].x >> 16) - GameScreen.originX;
				curBossY1 = (_actorList[cntr_do].y >> 16) - GameScreen.originY;

				if (_actorList[cntr_do].sprite.isVisible(curBossX1, curBossY1, 0, 0, Display.screenWidth, Display.screenHeight)
						&& Sprite.collides(p_x.sprite, p_cx, p_cy, _collisionMask,
								_actorList[cntr_do].sprite, _actorList[cntr_do].x >> 16, _actorList[cntr_do].y >> 16)) {
					return cntr_do;
				}
			}
		}

		return -1;
	}

	/**
	 * Find the last on-screen actor in a list that collides with the given actor, using two extra collision parameters.
	 */
	static final int findBlockerIndexAt(Actor actor, Actor[] entities, int count, int cx, int cy) {
		final int baseX = actor.x >> 16;
		final int baseY = actor.y >> 16;
		int viewX1 = 0;
		int viewY1 = 0;

		for (int i = count - 1; i >= 0; i--) {
			Actor other = entities[i];

			// This variant does not skip the actor itself, so it can return its own index when it
			// is in the list and on screen.
			if (other.state != 6 && other.state != 8 && other.state != -1) {
				viewX1 = (other.x >> 16) - originX;
				viewY1 = (other.y >> 16) - originY;

				if (other.sprite.isVisible(viewX1, viewY1, 0, 0, Display.screenWidth, Display.screenHeight)
						&& Sprite.collides(actor.sprite, baseX, baseY, cx, cy, other.sprite, other.x >> 16, other.y >> 16)) {
					return i;
				}
			}
		}

		return -1;
	}

	/** Convert fixed-point world coordinates to screen coordinates. */
	static final int toScreenY(int y) {
		// For example y = 0x00050000 with originY 2 gives 5 - 2 = 3.
		return (y >> 16) - originY;
	}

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
		final int cb_x = 0, cb_y = 0;

		GraphicsContext graphics = Device.getSettings();
		graphics.setClip(cb_x, cb_y, Display.screenWidth, Display.screenHeight);

		int targetRow, targetColumn;

		for (int i = 0; i < count; i++) {
			Actor entity = list[i];
			byte entityType = entity.state;

			if (entity.state != type) {
				Sprite model = entity.sprite;

				int viewX1 = (entity.x >> 16) - originX;
				// numFx raises the whole drawn row; the visibility test uses the shifted y so that
				// it matches where the sprite is drawn.
				int viewY1 = (entity.y >> 16) - originY - numFx;

				if ((model != null) && model.isVisible(viewX1, viewY1, cb_x, cb_y, Display.screenWidth, Display.screenHeight)) {
					
					if (entity.group == 2) {
						if (entity.kind != 13) {
							if ((model.animation == 8)
									|| ((entity.kind == 15) && (model.animation == 15))) {
								Effects.drawMeter(graphics, originX);
							}
						}
					}

					// In this mode the player or followed actor standing on a tile with bit
					// 0x100000 is clipped 6 pixels above its base, so the lower part is hidden.
					// The full clip is put back right after drawing.
					if (pointerId == 4) {
						if ((entity == playerState || entity == ActorController.followTarget)
								&& (ActorController.getTileAt(entity) & 0x100000) != 0) {
							// cut off the sprite just above the actor's base
							graphics.setClip(cb_x, cb_y, Display.screenWidth, viewY1 - 6);
						}
					}
					model.draw(viewX1, viewY1);
					
					if (pointerId == 4) {
						graphics.setClip(cb_x, cb_y, Display.screenWidth, Display.screenHeight);
					}

					// draw the actor's icon overlay
					if (entity.iconFrame >= 0) {
						if ((entity.kind == 4) && (fontMedium != null)) {
							fontMedium.visible = true;
							fontMedium
									.setFrame(0, entity.iconFrame);
							fontMedium.draw(viewX1, viewY1
									+ (model.getHeight(1) / 2));
						} else if (entity.kind == 13 && altIconSprite != null) {
							// centre of the sprite's bounds
							targetRow = viewX1 + model.getBound((byte) 0, 1) + ((model.getBound((byte) 2, 1) - model.getBound((byte) 0, 1)) / 2);
							// Centre of bound set 1: with left 2 and right 10 the x offset is 2 +
							// (10 - 2) / 2 = 6. The value is named row but is used as the x
							// coordinate.
							targetColumn = viewY1 + model.getBound((byte) 1, 1) + ((model.getBound((byte) 3, 1) - model.getBound((byte) 1, 1)) / 2);
							altIconSprite.visible = true;

							altIconSprite.setFrame(0, entity.iconFrame);
							altIconSprite.draw(targetRow,
									targetColumn);
						}
					}

					// The clip is reset after every drawn actor so that no per-actor clip carries
					// over to the next one.
					graphics.setClip(cb_x, cb_y, Display.screenWidth, Display.screenHeight);
				}
			}
		}

		graphics.setClip(cb_x, cb_y, Display.screenWidth, Display.screenHeight);
	}
	
	/**
	 * Insertion sort on fixed-point y, so actors lower on screen are drawn later. It is stable for
	 * equal y and runs over the whole array length, so every slot must hold an actor, not just the
	 * first actorCount.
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
	static final void reserveSlot(int slotId) {
		// check if the layer and slot ID are valid
		if ((slotId < 0) || (GameScreen.mainLayer == null) || (GameScreen.mainLayer.eventSlots == null)) {
			return;
		}

		// check if there is no event in this slot
		if (!isActive(GameScreen.mainLayer.eventSlots[slotId])) {
			// set event as "ongoing"
			GameScreen.mainLayer.eventSlots[slotId][0] = 4;

			// A newly started slot has fields 1 and 2 cleared; a slot that is already running
			// keeps its values.
			GameScreen.mainLayer.eventSlots[slotId][2] = 0;
			GameScreen.mainLayer.eventSlots[slotId][1] = 0;
		}

		// increase number of current events
		GameScreen.activeEvents++;

		return;
	}

	static final void releaseSlot(int slotId) {

		// check if the layer and slot ID are valid
		// check if the event is in this slot
		if ((slotId < 0) ||
				(GameScreen.mainLayer == null) ||
				(GameScreen.mainLayer.eventSlots == null) ||
				(!isActive(GameScreen.mainLayer.eventSlots[slotId]))) {
			return;
		}

		// reduce the number of active events
		GameScreen.activeEvents--;
		// remove the event from this slot
		GameScreen.mainLayer.eventSlots[slotId][0] = 0;

		return;
	}

	static final boolean isActive(short[] actorId) {
		if (actorId != null) {
			// A slot counts as active only when field 0 is positive; a null slot is inactive.
			return (actorId[0] > 0);
		} else {
			return false;
		}
	}

}
