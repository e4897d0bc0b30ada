public class ActorController extends GameScreen {
    static Actor actors[] = new Actor[64];
    static Actor[] activeActors = new Actor[32];
    static int activeCount = 0;

    public static int mode;
    public static int defaultMode;
    public static int actionState;

    // Positions are 16.16 fixed point. A hit test result holds the tile index in its
    // low 14 bits and the collision flags in 0xf0000.
    static final int movePlayer(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            playerState.setBounds(0, 0);
            return -1;
        }

        if (mainLayer == null || playerState == null || levelMap == null) {
            return -1;
        }
        int cmx = dx;


        int y = clampY(playerState.y + dy);
        int x = clampX(playerState.x + cmx);
        int dir = cmx != 0 ? cmx : (levelMap.transform == 0 ? 0 : 1);

        if (cmx != 0) {
            int hit2 = hitTestEdge(playerState, x >> 16, playerState.y >> 16, cmx, dir > 0 ? 3 : 7, 16711680);

            if ((hit2 & 0xf0000) != 0) {
                int tmp0 = (hit2 & 0x3fff) % mainLayer.columns * mainLayer.tileSize;

                if (cmx > 0) {
                    tmp0 -= levelMap.getMaxX() + 1;
                } else {
                    tmp0 += mainLayer.tileSize - levelMap.getMinX();
                }
                // The tile column times tileSize gives a pixel edge. Shifting it by the player's
                // max or min X puts the player flush against that edge, and subtracting the
                // current x turns it into a delta. For example, with column 3, tileSize 16 and
                // getMaxX 7, moving right gives 48 - 8 = 40 px, converted to fixed point.
                tmp0 = (tmp0 << 16) - playerState.x;
                // moveX records the x position before the corrected move is applied by the
                // recursive call.
                playerState.moveX = playerState.x;
                // This recursion ends when the snapped delta reaches the wall, because the next
                // hit test then finds no tile. dx == dy == 0 also ends it early.
                movePlayer(tmp0, dy);
                return -1;
            }

            int obstacleIndex3 = findEntityIndex(playerState, x >> 16, playerState.y >> 16, -9, false);

            if (obstacleIndex3 != -1) {
                int tile0 = playerState.x;

                if (cmx > 0) {
                    // This aligns the player's right edge one pixel left of the obstacle's left
                    // edge. The model bounds are pixel offsets, so they are shifted into 16.16
                    // before being subtracted from the fixed-point x.
                    tile0 = actors[obstacleIndex3].x - (-actors[obstacleIndex3].model.getMinX() + levelMap.getMaxX() + 1 << 16);
                } else if (cmx < 0) {
                    tile0 = actors[obstacleIndex3].x + (actors[obstacleIndex3].model.getMaxX() - levelMap.getMinX() + 1 << 16);
                }
                int diff1 = tile0 - playerState.x;

                // When the player is already flush against an actor sideways, this nudges them 8
                // px (524288 = 8 << 16) up or down, toward whichever of the actor's top or bottom
                // edge is closer. The nudge slides the player around the actor.
                if (diff1 == 0) {
                    int tile1 = actors[obstacleIndex3].y - (-actors[obstacleIndex3].model.getMinY() << 16);
                    int tile2 = actors[obstacleIndex3].y + (actors[obstacleIndex3].model.getMaxY() << 16);

                    if (Math.abs(playerState.y - tile1) >> 16 < Math.abs(playerState.y - tile2) >> 16) {
                        dy = -524288;
                    } else {
                        dy = 524288;
                    }
                    int tile3 = findEntityIndex(playerState, playerState.x + diff1 >> 16, playerState.y + dy >> 16, -9, false);
                    int tile4 = hitTestEdge(playerState, playerState.x + diff1 >> 16, playerState.y + dy >> 16, diff1, dir > 0 ? 3 : 7, 16711680);

                    // The nudge is dropped if the target spot is itself blocked by a tile or
                    // another actor.
                    if (tile3 != -1 || (tile4 & 0xf0000) != 0) {
                        dy = 0;
                    }
                }
                playerState.moveX = playerState.x;
                // Recursion ends here because diff1 is zero or lands flush on the next call. If dy
                // is also zero, the call returns immediately.
                movePlayer(diff1, dy);
                return -1;
            }
        }
        if (dy != 0) {
            // The vertical test uses the already clamped x and y, so it checks the spot the player
            // would end up on after both moves.
            int hit3 = hitTestEdge(playerState, x >> 16, y >> 16, dir, dy >= 0 ? 5 : 1, 16711680);

            if ((hit3 & 0xf0000) != 0) {
                MidpUtil.incrementCounter(GameScreen.id + "\t\t Y-collision detected hitTile=" + hit3 + " [" + (hit3 & 0x3fff) % mainLayer.columns + "][" + ((hit3 & 0x3fff) / mainLayer.columns) + "] leftToRight " + dir);

                // This is the tile row index times tileSize, i.e. the tile's top pixel. It is then
                // moved by the model's Y extent so the player stops just above or just below it.
                int tile5 = (hit3 & 0x3fff) / mainLayer.columns * mainLayer.tileSize;

                if (dy >= 0) {
                    tile5 -= levelMap.getMaxY() + 1;
                } else {
                    tile5 += mainLayer.tileSize - levelMap.getMinY();
                }
                tile5 = (tile5 << 16) - playerState.y;
                playerState.moveY = playerState.y;
                movePlayer(dx, tile5);
                return -1;
            }
            int obstacleIndex4 = findEntityIndex(playerState, x >> 16, y >> 16, -9, false);

            if (obstacleIndex4 != -1) {
                int tile6 = playerState.y;

                if (dy > 0) {
                    tile6 = actors[obstacleIndex4].y - (-actors[obstacleIndex4].model.getMinY() << 16);
                } else if (dy < 0) {
                    tile6 = actors[obstacleIndex4].y + (actors[obstacleIndex4].model.getMaxY() - levelMap.getMinY() + 1 << 16);
                }

                int diff2 = tile6 - playerState.y;

                // When the player is stuck purely vertically on an actor, a horizontal sidestep of
                // 12 px (786432 = 12 << 16) is tried. The sidestep points in the facing direction,
                // mirrored when transform is 1.
                if (dx == 0 && diff2 == 0) {
                    dx = 786432;

                    if (levelMap.transform == 1) {
                        dx = -dx;
                    }
                    int tile7 = findEntityIndex(playerState, playerState.x + dx >> 16, playerState.y + diff2 >> 16, -9, false);
                    int tile8 = hitTestEdge(playerState, playerState.x + dx >> 16, playerState.y + diff2 >> 16, dx, dir > 0 ? 3 : 7, 16711680);

                    if (tile7 != -1 || (tile8 & 0xf0000) != 0) {
                        diff2 = 0;
                    }
                }
                playerState.moveY = playerState.y;
                movePlayer(dx, diff2);
                return -1;
            }
        }
        playerState.setBounds(dx, dy);

        // The inner check for pointerId == 4 can never be true while the outer check requires
        // pointerId == 1, so curFrame always keeps the value from getFrame.
        if (pointerId == 1 && (playerState.x != x || playerState.y != y) && levelMap.sequenceIndex == 1) {
            int curFrame = levelMap.getFrame();

            if (pointerId == 4 && (getTileAt(playerState) & 0x100000) == 0) {
                curFrame = 0;
            }

            if (curFrame == 1) {
                // The y offset of 393216 is 6 px in 16.16.
                addProjectile(6, playerState.x, playerState.y - 393216, playerState.x, playerState.y, 1, 0, 28, levelMap.transform);
            } else if (curFrame == 5) {
                addProjectile(6, playerState.x, playerState.y, playerState.x, playerState.y, 1, 1, 28, levelMap.transform);
            }
        }
        // The position is written only after setBounds has received the raw delta. All earlier
        // paths returned without changing x or y.
        playerState.x = x;
        playerState.y = y;
        return 0;
    }

    /**
     * Applies i damage to the player and returns false when the damage is ignored. It is ignored
     * in action state 8, while already dead (offsetY 4), while the invulnerability counter
     * cursorMaxX is running, or during sequence 6.
     */
    static final boolean damagePlayer(int i) {
        if (actionState == 8) {
            return false;
        }

        if (playerState.offsetY == 4 || cursorMaxX != 0) {
            return false;
        }

        if (levelMap.sequenceIndex == 6) {
            return false;
        }

        // While barFull is set, health is not reduced, but the damage is still added to the
        // running total in menuItemIds[2].
        if (!GameScreen.barFull) {
            playerState.attackRange -= i;
        }
        GameScreen.menuItemIds[2] += i;

        // Health is clamped at 0, and the death sequence, the counter and the pause are triggered
        // once. Later calls return early because offsetY is 4.
        if (playerState.attackRange <= 0) {
            playerState.attackRange = 0;
            GameScreen.menuItemIds[4] += 1;
            playerState.offsetY = 4;
            levelMap.startSequence(7);
            GameScreen.sceneMode = 0;
            tileY = 1;
            GameScreen.pauseRequested = true;
            actionState = -1;
        } else {
            // Survived hits start a 7-tick invulnerability window, which the cursorMaxX check
            // above respects.
            cursorMaxX = 7;
            playerState.offsetY = 0;
            levelMap.startSequence(2);
            actionState = -1;

            if (mode == 3) {
                mode = defaultMode;
                Effects.setTargetValue(Effects.pulseFrame);
            }
        }
        return true;
    }

    /**
     * Applies damage from an attack of the given action type. Returns true only when the actor
     * dies, or in the kind-13 special case below. The actor kind changes how much damage applies:
     * kind 14 ignores actions under 3, and kind 15 only takes action 7, 9 or 11 unless it is in
     * sequence 17.
     */
    static final boolean hitActor(Actor actor, int action, int damage) {

        if (actor.kind == 13) {

            // A kind-13 actor with attackRange below 1000 cannot be hit at all. moveActor uses the
            // same threshold for its collision behaviour.
            if (actor.attackRange < 1000) {
                return false;
            }

            if (action == 1) {
                return false;
            }

            if (action == 3) {
                damage /= 2;
            } else if ((getTileAt(actor) & 0x100000) != 0) {
                damage *= 2;
            }

            // During sequences 7 and 11, a kind-13 actor takes damage without a reaction
            // animation. This path returns true even if its health drops to zero, so the death
            // handling below is skipped.
            if (actor.model.sequenceIndex == 7 || actor.model.sequenceIndex == 11) {

                if (action != 5 && action != 6) {
                    actor.animIndex = 0;
                    actor.attackRange -= damage;
                    GameScreen.menuItemIds[3] += damage;
                    return true;
                }
            }
        } else if (actor.kind == 14) {

            if (action < 3) {
                damage = 0;
            }
        } else if (actor.kind == 15) {

            if (actor.model.sequenceIndex != 17 && action != 9 && action != 11) {

                if (action != 7) {
                    return false;
                }
                damage = 0;
            }
        }
        actor.attackRange -= damage;
        GameScreen.menuItemIds[3] += damage;

        if (actor.attackRange <= 0) {
            GameScreen.menuItemIds[1] += 1;

            switch (action) {
                case 2:
                    // 1572864 is 24 px in 16.16. The actor is knocked 24 px away from the player
                    // on each axis, and the facing is flipped so it faces the player.
                    actor.moveY = actor.y + (actor.y > playerState.y ? -1 : 1) * 1572864;
                    actor.model.transform = actor.x > playerState.x ? (byte) 1 : (byte) 0;
                    actor.moveX = actor.x + (actor.x > playerState.x ? 1 : -1) * 1572864;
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
                    // resume, update and pause advance sequence 10 by one frame and then freeze it
                    // there.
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
                    actor.model.transform = actor.x > playerState.x ? (byte) 1 : (byte) 0;
                    actor.model.setSequence(3);
                    actor.moveX = actor.x + (actor.x > playerState.x ? 2 : -2) * 1572864;
                    break;
            }
            // offsetY 6 marks the actor as dead. alertNearby and moveActor skip or set this state.
            actor.frameIndex = -1;
            actor.offsetY = 6;
            return true;
        }

        switch (action) {
            case 4:
                actor.model.startSequence(7);

                if (actor.kind == 13) {
                    int tile0 = getTileAt(actor);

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
                actor.model.transform = actor.x > playerState.x ? (byte) 1 : (byte) 0;
                actor.moveY = actor.y;
                actor.moveX = actor.x + (actor.x > playerState.x ? 2 : -2) * 1572864;
                actor.model.startSequence(3);
                break;
            case 2:
                actor.moveY = actor.y + (actor.y > playerState.y ? -1 : 1) * 1572864;
                actor.model.transform = actor.x > playerState.x ? (byte) 1 : (byte) 0;
                actor.moveX = actor.x + (actor.x > playerState.x ? 1 : -1) * 1572864;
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
                // For kinds 4, 14 and 13 the hit is refused, returning without setting offsetY 2,
                // when the model is already in sequence 2 or 14.
                if (actor.kind == 4 || actor.kind == 14 || actor.kind == 13) {
                    actor.animIndex = 0;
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
        // offsetY 2 marks the actor as in hit-stun. alertNearby spares stunned actors from further
        // non-zero hits unless they are in sequence 7.
        actor.offsetY = 2;
        return false;
    }

    /**
     * Hits every active actor within distance pixels of sender, except sender itself and actors in
     * states 6, 8 or -1. It iterates backward over activeActors and always returns false.
     */
    static final boolean alertNearby(Actor sender, int hitParam, int hit, int distance) {
        int idx = activeCount - 1;
        Actor cur;

        while (idx >= 0) {
            cur = activeActors[idx];

            if ((cur.offsetY != 6) && (cur.offsetY != 8) && (cur.offsetY != -1)) {
                if ((cur.offsetY != 2) || (cur.model.sequenceIndex == 7) || (hit == 0)) {
                    if (sender != cur && DataReader.distance(sender.x >> 16, sender.y >> 16, cur.x >> 16, cur.y >> 16) <= distance) {
                        hitActor(cur, hitParam, hit);
                    }
                }
            }
            idx--;
        }
        return false;
    }

    /**
     * Moves an NPC like movePlayer but in a single pass, without recursion. The step is also
     * capped at the target moveX and moveY so the actor never overshoots.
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
        y = clampToRange(actor.y + dy, mainLayer.height << 16);
        x = clampToMax(actor.x + dx, mainLayer.width << 16);
        int leftToRight = dx != 0 ? dx : (actor.model.transform == 0 ? 0 : 1);

        if (dx != 0) {
            x0 = hitTestEdge(actor, x >> 16, actor.y >> 16, dx, leftToRight > 0 ? 3 : 7, 16711680);

            if ((x0 & 0xf0000) != 0) {
                tile1 = (x0 & 0x3fff) % mainLayer.columns * mainLayer.tileSize;

                if (dx > 0) {
                    tile1 -= actor.model.getMaxX() + 1;
                } else {
                    tile1 += mainLayer.tileSize - actor.model.getMinX();
                }
                x = tile1 << 16;
                dx = x - actor.x;
                // After snapping to a wall, the direction is recomputed from the new dx so the
                // vertical test probes the correct side.
                leftToRight = dx != 0 ? dx : (actor.model.transform == 0 ? 0 : 1);
            }
            xCollisionIdx = findEntityIndex(actor, x >> 16, actor.y >> 16, -9, false);

            // Kind 4 passes through other actors, although it still records the collision index.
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

            if ((y2 & 0xf0000) != 0) {
                tile1 = (y2 & 0x3fff) / mainLayer.columns * mainLayer.tileSize;

                if (dy >= 0) {
                    tile1 -= actor.model.getMaxY() + 1;
                } else {
                    tile1 += mainLayer.tileSize - actor.model.getMinY();
                }
                y = tile1 << 16;
                // Hitting a tile vertically zeroes dy, which also skips the actor-stacking
                // adjustment below.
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

                // When blocked vertically by an actor, the actor steps sideways by rangeFactor
                // toward moveX. bFixedPos then skips the target clamping so this detour is not
                // undone.
                if (dy == 0) {
                    int tmp2 = actors[yCollisionIdx].x + (actors[yCollisionIdx].model.getMaxX() << 16);

                    if (actor.moveX > tmp2) {
                        dx = actor.rangeFactor;
                        actor.model.transform = 0;
                    } else {

                        dx = -actor.rangeFactor;
                        actor.model.transform = 1;
                    }
                    x = actor.x + dx;
                    bFixedPos = true;
                }
            }
        }

        // The new position is clamped so it does not pass moveX or moveY. Arriving at the target
        // zeroes that axis's delta.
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
                actor.model.transform = 0;
            } else
                if (actor.x > actor.moveX && x <= actor.moveX) {
                x = actor.moveX;
                dx = 0;
            }
        }
        actor.setBounds(dx, dy);
        actor.x = x;
        actor.y = y;

        if (actor.kind == 13) {

            // A kind-13 actor below 1000 range that touches an actor kills it (state 6, sequence
            // 1). Touching a wall only plays sequence 6.
            if (actor.attackRange < 1000) {

                if (xCollisionIdx != -1 || yCollisionIdx != -1) {
                    actor.model.startSequence(6);

                    if (xCollisionIdx != -1) {
                        actors[xCollisionIdx].offsetY = 6;
                        actors[xCollisionIdx].model.startSequence(1);
                    } else {
                        actors[yCollisionIdx].offsetY = 6;
                        actors[yCollisionIdx].model.startSequence(1);
                    }
                } else if ((y2 & 0xf0000) != 0 || (x0 & 0xf0000) != 0) {
                    actor.model.startSequence(6);
                }
            }
        }
        return 0;
    }
}
