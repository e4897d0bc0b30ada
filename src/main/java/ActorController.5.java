public class ActorController extends GameScreen {

    public static Actor lastFollowTarget;
    public static int actionState;
    static Sprite fontMedium;
    static Sprite fontSmall;
    static Sprite chargeAnim;
    static Sprite altIconSprite;
    public static Actor[] panelSlots = new Actor[6];
    public static Actor leadActor;
    public static Actor rightPanel;
    static Actor[] actors = new Actor[64];
    static int actorCount = 0;
    static Actor[] activeActors = new Actor[32];
    static int activeCount = 0;
    static Actor[] minions = new Actor[32];
    static int minionCount = 0;
    static int anchorX2;
    static int anchorY2;
    static short anchorIndex;
    static short anchorStep;

    // Runs one frame of behaviour and animation for the actor at the given slot.
    static final boolean updateActor(int index) {
        Actor actor = actors[index];
        if (actor == null) {
            return true;
        }
        if (actor == GameScreen.playerState) {
            return true;
        }
        // State -1 marks a removed actor. The player, empty slots and paused sprites are also
        // skipped, and all of these count as handled.
        if (actor.offsetY == -1) {
            return true;
        }
        Sprite sprite = actor.model;
        if (sprite.paused) {
            return true;
        }
        byte state = actor.offsetY;
        // Hidden by default each frame. Each state turns the actor visible again when it should be
        // drawn.
        actor.visible = false;
        sprite.getSequence();
        byte facing = sprite.transform;
        switch (actor.category) {
            case 0:
                stepActor(actor, sprite, state, facing);
                break;
            case 2: {
                int dx = actor.boundX;
                int dy = actor.boundY;
                // Counts down pathIndex as a timer, except in state 8 where state 8 decrements it
                // itself. The frame is reset to -1 when the timer reaches zero.
                if (actor.pathIndex > 0 && actor.offsetY != 8) {
                    actor.pathIndex--;
                    if (actor.pathIndex == 0) {
                        actor.frameIndex = -1;
                    }
                }
                switch (state) {
                    case 0:
                        sprite.visible = true;
                        sprite.update();
                        break;
                    case 1: {
                        int seq = 1;
                        if (actor.x != actor.moveX) {
                            dx = actor.x < actor.moveX ? actor.rangeFactor : -actor.rangeFactor;
                        }
                        if (actor.y != actor.moveY) {
                            dy = actor.y < actor.moveY ? actor.rangeFactor : -actor.rangeFactor;
                        }
                        moveActor(actor, dx, dy);
                        if (actor.boundX != 0) {
                            sprite.transform = actor.boundX > 0 ? (byte) 0 : (byte) 1;
                        }
                        // Arrival means both axes are within one step (rangeFactor). The position
                        // then snaps exactly to the target, so a speed that doesn't divide the
                        // distance can't make it overshoot and oscillate.
                        if (Math.abs(actor.moveX - actor.x) < actor.rangeFactor && Math.abs(actor.moveY - actor.y) < actor.rangeFactor) {
                            actor.x = actor.moveX;
                            actor.y = actor.moveY;
                            seq = 0;
                            actor.offsetY = 0;
                            GameScreen.pauseRequested = false;
                        }
                        sprite.setSequence(seq);
                        sprite.update();
                    }
                    break;
                    case 2:
                        sprite.update();
                        // Sequence 3 is a dash. From frame 2 onward the actor moves at double
                        // speed, and the saved facing is put back so the dash doesn't turn the
                        // sprite around.
                        if (sprite.sequenceIndex == 3) {
                            if (sprite.getFrame() >= 2) {
                                byte savedFacing = sprite.transform;
                                if (actor.x != actor.moveX) {
                                    dx = 2 * (actor.x < actor.moveX ? actor.rangeFactor : -actor.rangeFactor);
                                }
                                if (actor.y != actor.moveY) {
                                    dy = 2 * (actor.y < actor.moveY ? actor.rangeFactor : -actor.rangeFactor);
                                }
                                moveActor(actor, dx, dy);
                                sprite.transform = savedFacing;
                            } else if (sprite.getFrame() == -1) {
                                sprite.startSequence(6);
                            }
                        } else if (sprite.sequenceIndex == 8) {
                            // While sequence 8 (or 15 for kind 15) plays, the meter follows the
                            // actor's screen y.
                            MeterHolder.updateMeter((actor.y >> 16) - GameScreen.originY);
                            if (sprite.getFrame() == -1) {
                                sprite.startSequence(7);
                                sprite.update();
                            }
                        } else if (actor.kind == 15 && sprite.sequenceIndex == 15) {
                            MeterHolder.updateMeter((actor.y >> 16) - GameScreen.originY);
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
                            if (sprite.getFrame() == -1) {
                                sprite.startSequence(2);
                                actor.offsetY = 5;
                            }
                        } else if (sprite.getFrame() == -1) {
                            // Any other finished sequence in state 2 returns the actor to state 3.
                            actor.offsetY = 3;
                        }
                        break;
                    case 3: {
                        steerActor(actor);
                        if (actor.x != actor.moveX) {
                            dx = actor.x < actor.moveX ? actor.rangeFactor : -actor.rangeFactor;
                        }
                        if (actor.y != actor.moveY) {
                            dy = actor.y < actor.moveY ? actor.rangeFactor : -actor.rangeFactor;
                        }
                        moveActor(actor, dx, dy);
                        if (actor.boundX != 0) {
                            sprite.transform = actor.boundX > 0 ? (byte) 0 : (byte) 1;
                        }
                        // Waits until the actor has reached its target and is not already level
                        // with the player horizontally. Each kind then picks its attack. Kind 4 is
                        // instead handled by distance further down.
                        if (actor.moveX == actor.x && actor.moveX != GameScreen.playerState.x && actor.moveY == actor.y) {
                            if (actor.kind != 4) {
                                if (actor.kind == 13) {
                                    sprite.transform = actor.x > GameScreen.playerState.x ? (byte) 1 : (byte) 0;
                                    actor.offsetY = 5;
                                    // In kind 13, attackRange picks the attack. Below 1000 it is
                                    // the dash (sequence 8) toward or past the player, below 2000
                                    // sequence 14, and otherwise sequence 2.
                                    if (actor.attackRange < 1000) {
                                        if (MathUtil.distance(actor.x >> 16, actor.y >> 16, GameScreen.playerState.x >> 16, GameScreen.playerState.y >> 16) > 120) {
                                            actor.moveX = GameScreen.playerState.x;
                                            actor.moveY = GameScreen.playerState.y;
                                        } else {
                                            // Sets a landing point a few steps past the player
                                            // along the line from the actor. The multiplier is 5
                                            // minus the distance divided by 24 in whole pixels.
                                            // For example, the player 48 pixels to the right gives
                                            // 5 - 2 = 3, so the target lies 144 pixels to the
                                            // right of the actor.
                                            actor.moveX = actor.x + (5 - (Math.abs((GameScreen.playerState.x - actor.x) / 24) >> 16))
                                                    * (GameScreen.playerState.x - actor.x);
                                            actor.moveY = actor.y + (5 - (Math.abs((GameScreen.playerState.y - actor.y) / 24) >> 16))
                                                    * (GameScreen.playerState.y - actor.y);
                                        }
                                        sprite.startSequence(8);
                                    } else if (actor.attackRange < 2000) {
                                        sprite.startSequence(14);
                                    } else {
                                        sprite.startSequence(2);
                                    }
                                } else if (actor.kind == 5) {
                                    sprite.transform = actor.x > GameScreen.playerState.x ? (byte) 1 : (byte) 0;
                                    actor.offsetY = 5;
                                    if (canUseSpecial(actor)) {
                                        sprite.startSequence(14);
                                    } else if (updatePanels()) {
                                        sprite.startSequence(17);
                                    } else {
                                        actor.moveX = GameScreen.playerState.x;
                                        // The aim point is the player's position raised by half
                                        // the level map's bounds value 1, converted to 16.16 fixed
                                        // point.
                                        actor.moveY = GameScreen.playerState.y - (-GameScreen.levelMap.getBoundsValue(1) << 16) / 2;
                                        sprite.startSequence(2);
                                    }
                                } else if (actor.kind == 15) {
                                    sprite.transform = actor.x > GameScreen.playerState.x ? (byte) 1 : (byte) 0;
                                    actor.offsetY = 5;
                                    // Kind 15 has a 50% chance to use the special below 1200, a
                                    // 50/50 pick between 13 and 17 below 400, and a 70% chance of
                                    // 17 below 800. Otherwise it re-aims at the player and plays
                                    // sequence 2.
                                    if (actor.attackRange < 1200 && MathUtil.randomRange(0, 100) < 50 && canUseSpecial(actor)) {
                                        sprite.startSequence(14);
                                    } else if (actor.attackRange < 400) {
                                        if (MathUtil.randomRange(0, 100) < 50) {
                                            sprite.startSequence(13);
                                        } else {
                                            sprite.startSequence(17);
                                        }
                                    } else if (actor.attackRange < 800 && MathUtil.randomRange(0, 100) < 70) {
                                        sprite.startSequence(17);
                                    } else {
                                        actor.moveX = GameScreen.playerState.x;
                                        actor.moveY = GameScreen.playerState.y - (-GameScreen.levelMap.getBoundsValue(1) << 16) / 2;
                                        sprite.startSequence(2);
                                    }
                                } else {
                                    sprite.transform = actor.x > GameScreen.playerState.x ? (byte) 1 : (byte) 0;
                                    actor.offsetY = 5;
                                    sprite.startSequence(2);
                                }
                                break;
                            } else {
                                int dist = MathUtil.distance(actor.x >> 16, actor.y >> 16, GameScreen.playerState.x >> 16, GameScreen.playerState.y >> 16);
                                // Kind 4 attacks with sequence 14 only inside a band from its
                                // sprite height to 48 pixels beyond it, and only while fontSmall
                                // exists and is hidden. Closer than the sprite height it uses
                                // sequence 2 instead.
                                if (fontSmall != null && !fontSmall.visible && dist >= actor.getSpriteHeight() && dist < actor.getSpriteHeight() + 48) {
                                    sprite.transform = actor.x > GameScreen.playerState.x ? (byte) 1 : (byte) 0;
                                    actor.offsetY = 5;
                                    sprite.startSequence(14);
                                    break;
                                }
                                if (dist < actor.getSpriteHeight()) {
                                    sprite.transform = actor.x > GameScreen.playerState.x ? (byte) 1 : (byte) 0;
                                    actor.offsetY = 5;
                                    sprite.startSequence(2);
                                    break;
                                }
                            }
                        }
                        else if (actor.offsetY == 12) {
                            sprite.startSequence(16);
                            break;
                        }
                        // Any branch above that breaks skips this. When it runs, the actor shows
                        // idle (0) when it didn't move this frame and walk (1) otherwise.
                        sprite.setSequence(actor.boundX == 0 && actor.boundY == 0 ? 0 : 1);
                        sprite.update();
                    }
                    break;
                    case 4: {
                        int seq = 1;
                        // Keeps a horizontal gap of one sprite height from the player on whichever
                        // side the actor is already on. Only x is driven, so dy stays at the
                        // actor's current boundY.
                        actor.moveX = GameScreen.playerState.x + (actor.x > GameScreen.playerState.x ? 1 : -1) * (actor.getSpriteHeight() << 16);
                        actor.moveY = actor.y;
                        if (actor.x != actor.moveX) {
                            dx = actor.x < actor.moveX ? actor.rangeFactor : -actor.rangeFactor;
                        }
                        moveActor(actor, dx, dy);
                        if (actor.boundX != 0) {
                            sprite.transform = actor.boundX > 0 ? (byte) 0 : (byte) 1;
                        }
                        if (actor.x == actor.moveX) {
                            sprite.transform = actor.x > GameScreen.playerState.x ? (byte) 1 : (byte) 0;
                            seq = 0;
                        }
                        sprite.setSequence(seq);
                        sprite.update();
                    }
                    break;
                    case 5:
                    case 11:
                        // State 11 is the looping variant of the attack state. Sequence 2 is
                        // forced every frame, and a finished sequence is restarted instead of
                        // returning to state 3.
                        if (state == 11) {
                            sprite.setSequence(2);
                        }
                        sprite.visible = true;
                        sprite.update();
                        if (actor.kind == 13) {
                            if (actor.attackRange >= 1000) {
                                actor.moveX = GameScreen.playerState.x;
                                actor.moveY = GameScreen.playerState.y;
                            }
                        } else if ((actor.kind != 15 || (sprite.sequenceIndex != 17 && sprite.sequenceIndex != 13)) && sprite.getFrame() == -1) {
                            if (state == 11) {
                                sprite.startSequence(sprite.sequenceIndex);
                            } else {
                                actor.offsetY = 3;
                            }
                            break;
                        } if (actionState == 5){
                        }
                        else switch (actor.kind) {
                            case 1:
                            case 2:
                            case 6:
                            case 7:
                            case 9:
                            case 10:
                            case 14:
                                if (sprite.collidesWithRect((actor.x >> 16) - GameScreen.originX, (actor.y >> 16) - GameScreen.originY, GameScreen.viewLeft, GameScreen.viewTop, GameScreen.viewWidth, GameScreen.viewHeight)
                                        && Sprite.collidesBoxes(sprite, actor.x >> 16, actor.y >> 16, 0, 1, GameScreen.levelMap, GameScreen.playerState.x >> 16, GameScreen.playerState.y >> 16)) {
                                    damagePlayer(actor.hitboxH);
                                }
                                break;
                            case 3:
                            case 8:
                            case 11:
                                // Fires only on frame 0 so one projectile is spawned per attack.
                                // It starts at the sprite's leading edge, on the right edge if
                                // facing 0 and the left edge otherwise, at 3/5 of the model's
                                // bounds value 1 above the feet. Flight frames are the pixel
                                // distance / 15 + 1, which is never 0.
                                if (sprite.getFrame() == 0) {
                                    int startX = actor.x;
                                    int px;
                                    if (sprite.transform == 0) {
                                        px = startX + (sprite.getBoundsValue(2) << 16);
                                    } else {
                                        // Bounds value 0 is negated, so this subtracts the
                                        // sprite's left extent from x in 16.16 fixed point.
                                        px = startX - (-sprite.getBoundsValue(0) << 16);
                                    }
                                    // Positions are 16.16 fixed point. The offset is 3/5 of the
                                    // model's bounds value 1, shifted into fixed point.
                                    int py = actor.y - (-3 * actor.model.getBoundsValue(1) / 5 << 16);
                                    int targetX = GameScreen.playerState.x;
                                    int targetY = GameScreen.playerState.y - (-GameScreen.levelMap.getBoundsValue(1) / 2 << 16);
                                    // In the looping state the shot flies straight to the edge of
                                    // the view the actor faces, instead of at the player.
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
                                    if (Sprite.collidesBoxes(sprite, actor.x >> 16, actor.y >> 16, 0, 1, GameScreen.levelMap, GameScreen.playerState.x >> 16, GameScreen.playerState.y >> 16)) {
                                        damagePlayer(actor.hitboxH);
                                    }
                                    // Iterated downward over activeActors. Only the given states
                                    // are excluded, and targets take half of this actor's hitboxH.
                                    for (int seq = activeCount - 1; seq >= 0; seq--) {
                                        Actor other = activeActors[seq];
                                        if (other.offsetY != 6 && other.offsetY != 8 && other.offsetY != 2 && other.offsetY != -1
                                                && other != actor && Sprite.collidesBoxes(sprite, actor.x >> 16, actor.y >> 16, 0, 1, other.model,
                                                other.x >> 16, other.y >> 16)) {
                                            hitActor(other, 8, actor.hitboxH / 2);
                                        }
                                    }
                                } else if (sprite.getFrame() == 1) {
                                    actor.moveX = GameScreen.playerState.x;
                                    actor.moveY = GameScreen.playerState.y;
                                } else if (sprite.getFrame() == 7) {
                                    // Flight time is the pixel distance / 7 + 1. The two
                                    // projectiles share it so they arrive together.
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
                                // The charged shot fires only at frame 12 of sequence 2 and only
                                // while chargeAnim is hidden, so at most one charge is active. The
                                // target is cleared afterwards so the actor holds still.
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
                                    actor.offsetY = 3;
                                }
                                break;
                            case 13:
                                if (sprite.sequenceIndex == 2) {
                                    if (Sprite.collidesBoxes(sprite, actor.x >> 16, actor.y >> 16, 0, 1, GameScreen.levelMap, GameScreen.playerState.x >> 16, GameScreen.playerState.y >> 16)) {
                                        damagePlayer(actor.hitboxH);
                                    }
                                    if (sprite.getFrame() == -1) {
                                        actor.offsetY = 3;
                                    }
                                } else if (sprite.sequenceIndex == 14) {
                                    // If the sequence-14 attack touches a category 3 actor in an
                                    // active state, the attack is interrupted. This actor switches
                                    // to sequence 11 in state 2 and the update ends at once.
                                    for (int seq = actorCount - 1; seq >= 0; seq--) {
                                        Actor other = actors[seq];
                                        if (other.category == 3 && other.offsetY != 6 && other.offsetY != 8 && other.offsetY != 2
                                                && other.offsetY != -1 && Sprite.collidesBoxes(sprite, actor.x >> 16, actor.y >> 16, 2, 1, other.model,
                                                other.x >> 16, other.y >> 16)) {
                                            sprite.startSequence(11);
                                            actor.offsetY = 2;
                                            SoundManager.play(10);
                                            return true;
                                        }
                                    }
                                    if (Sprite.collidesBoxes(sprite, actor.x >> 16, actor.y >> 16, 0, 1, GameScreen.levelMap, GameScreen.playerState.x >> 16, GameScreen.playerState.y >> 16)) {
                                        damagePlayer(actor.hitboxH);
                                    }
                                    if (sprite.getFrame() == -1) {
                                        actor.offsetY = 3;
                                    }
                                } else if (sprite.sequenceIndex == 8) {
                                    if (sprite.getFrame() == -1) {
                                        sprite.startSequence(12);
                                    }
                                } else if (sprite.sequenceIndex == 12) {
                                    byte savedFacing = sprite.transform;
                                    if (actor.x != actor.moveX) {
                                        dx = 2 * (actor.x < actor.moveX ? actor.rangeFactor : -actor.rangeFactor);
                                    }
                                    if (actor.y != actor.moveY) {
                                        dy = 2 * (actor.y < actor.moveY ? actor.rangeFactor : -actor.rangeFactor);
                                    }
                                    moveActor(actor, dx, dy);
                                    // The dash target is clamped at the map edges, the left edge
                                    // and the right and bottom sides of mainLayer, so the actor
                                    // stops instead of leaving the map.
                                    if (actor.x <= 0) {
                                        actor.moveX = actor.x;
                                    }
                                    if (actor.x >= GameScreen.mainLayer.width<<16) {
                                        actor.moveX = actor.x;
                                    }
                                    if (actor.y >= GameScreen.mainLayer.height<<16) {
                                        actor.moveY = actor.y;
                                    }
                                    // Within two steps of the target the dash ends with sequence
                                    // 13.
                                    if (Math.abs(actor.moveX - actor.x) < 2 * actor.rangeFactor && Math.abs(actor.moveY - actor.y) < 2 * actor.rangeFactor) {
                                        actor.model.startSequence(13);
                                    }
                                    sprite.transform = savedFacing;
                                    if (Sprite.collidesBoxes(sprite, actor.x >> 16, actor.y >> 16, 0, 1, GameScreen.levelMap, GameScreen.playerState.x >> 16, GameScreen.playerState.y >> 16)) {
                                        damagePlayer(actor.hitboxH);
                                    }
                                } else if ((sprite.sequenceIndex == 13 || sprite.sequenceIndex == 6) && sprite.getFrame() == -1) {
                                    sprite.transform = actor.x > GameScreen.playerState.x ? (byte) 1 : (byte) 0;
                                    if (MathUtil.distance(actor.x >> 16, actor.y >> 16, GameScreen.playerState.x >> 16, GameScreen.playerState.y >> 16) > 120) {
                                        actor.moveX = GameScreen.playerState.x;
                                        actor.moveY = GameScreen.playerState.y;
                                    } else {
                                        // Same overshoot formula as the kind-13 approach in state
                                        // 3. The multiplier shrinks as the player gets farther
                                        // away, and past 120 pixels the player's own position is
                                        // used instead.
                                        actor.moveX = actor.x + (5 - (Math.abs((GameScreen.playerState.x - actor.x) / 24) >> 16)) * (GameScreen.playerState.x - actor.x);
                                        actor.moveY = actor.y + (5 - (Math.abs((GameScreen.playerState.y - actor.y) / 24) >> 16)) * (GameScreen.playerState.y - actor.y);
                                    }
                                    sprite.startSequence(8);
                                }
                                break;
                            case 15:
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
                                        DebugLog.incrementCounter(new StringBuffer().append("Boss 3 prepare frame ").append(sprite.getFrame())
                                                .toString());
                                        // The earthquake projectile is spawned only on the last
                                        // frame of sequence 17.
                                        if (sprite.getFrame() == sprite.getCurrentFrameCount() - 1) {
                                            DebugLog.incrementCounter("Boss 3 init earthquake particles ");
                                            addProjectile(4, actor.x, actor.y, actor.x, actor.y, 1, -16, 16, 0);
                                        }
                                        break;
                                    }
                                    if (sprite.sequenceIndex == 13) {
                                        if (sprite.getFrame() == -1) {
                                            sprite.startSequence(12);
                                            for (int seq = 0; seq < 8; seq++) {
                                                // 7864320 is 120 << 16 and 5242880 is 80 << 16. The
                                                // eight projectiles therefore land at random points
                                                // within 120 pixels left or right of the player and
                                                // 80 pixels above or below.
                                                addProjectile(3, MathUtil.randomRange(GameScreen.playerState.x - 7864320, GameScreen.playerState.x + 7864320),
                                                        MathUtil.randomRange(GameScreen.playerState.y - 5242880, GameScreen.playerState.y + 5242880), GameScreen.playerState.x, GameScreen.playerState.y, 1,
                                                        -28, 60, 1);
                                            }
                                        }
                                        break;
                                    }
                                    if (sprite.sequenceIndex == 12) {
                                        break;
                                    }
                                }
                                // Reached only for kind 15 when the charged shot hasn't just fired
                                // and no special sequence broke out. Once the attack sequence
                                // ends, the actor stops and returns to state 3.
                                if (sprite.getFrame() == -1) {
                                    actor.moveX = actor.x;
                                    actor.moveY = actor.y;
                                    actor.offsetY = 3;
                                }
                            default:
                                break;
                        }
                        break;
                    case 6:
                    {
                        sprite.visible = true;
                        sprite.update();
                        if (sprite.sequenceIndex == 3) {
                            if (sprite.getFrame() >= 2) {
                                byte savedFacing = sprite.transform;
                                if (actor.x != actor.moveX) {
                                    dx = 2 * (actor.x < actor.moveX ? actor.rangeFactor : -actor.rangeFactor);
                                }
                                if (actor.y != actor.moveY) {
                                    dy = 2 * (actor.y < actor.moveY ? actor.rangeFactor : -actor.rangeFactor);
                                }
                                moveActor(actor, dx, dy);
                                sprite.transform = savedFacing;
                            } else if (sprite.getFrame() == -1) {
                                sprite.startSequence(4);
                            }
                        } else if (sprite.sequenceIndex == 7) {
                            if (sprite.getFrame() == -1) {
                                sprite.startSequence(3);
                                sprite.transform = actor.x > GameScreen.playerState.x ? (byte) 1 : (byte) 0;
                                actor.moveX = GameScreen.playerState.x + (actor.x > GameScreen.playerState.x ? 1 : -1) * (actor.getSpriteHeight() << 16);
                            }
                        } else if (sprite.sequenceIndex == 8 || (actor.kind == 15 && sprite.sequenceIndex == 15)) {
                            MeterHolder.updateMeter((actor.y >> 16) - GameScreen.originY);
                            if (sprite.getFrame() == -1) {
                                sprite.startSequence(3);
                                sprite.update();
                                sprite.transform = actor.x > GameScreen.playerState.x ? (byte) 1 : (byte) 0;
                                actor.moveX = GameScreen.playerState.x + (actor.x > GameScreen.playerState.x ? 1 : -1) * (actor.getSpriteHeight() << 16);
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
                            // Kind 15 is removed only when menuMode is 2. Otherwise it stays in
                            // this state with its last frame.
                            if (actor.kind == 15) {
                                if (GameMenuScreen.menuMode == 2) {
                                    actor.offsetY = -1;
                                }
                            } else {
                                // Clears every panel slot holding this actor, including
                                // duplicates, so no panel keeps pointing at a dead actor.
                                for (int seq = panelSlots.length - 1; seq >= 0; seq--) {
                                    if (panelSlots[seq] == actor) {
                                        panelSlots[seq] = null;
                                    }
                                }
                                if (leadActor == actor) {
                                    leadActor = null;
                                } else if (rightPanel == actor) {
                                    rightPanel = null;
                                }
                                // Turns the defeated actor into a pickup in state 8. It lasts 84
                                // frames, and the last 28 of them blink.
                                actor.offsetY = 8;
                                actor.attackRange = 0;
                                actor.energy = 0;
                                actor.pathIndex = 84;
                                actor.frameIndex = -1;
                                // When isAttackReady is false the roll is always 0, so only attack
                                // power is dropped. Otherwise 0–4 drops attack, 5–9 drops defense,
                                // and 10 drops both, assuming randomRange can return its upper
                                // bound.
                                int seq = GameScreen.isAttackReady() ? MathUtil.randomRange(0, 10) : 0;
                                if (seq < 5) {
                                    actor.attackRange = actor.getAttackPower();
                                    actor.model.startSequence(11);
                                } else if (seq < 10) {
                                    actor.energy = actor.getDefense();
                                    actor.model.startSequence(12);
                                } else {
                                    actor.attackRange = actor.getAttackPower();
                                    actor.energy = actor.getDefense();
                                    actor.model.startSequence(13);
                                }
                            }
                        }
                    }
                    break;
                    case 7: {
                        sprite.visible = true;
                        // targetId is the path node the actor is walking to. A value of -1 means
                        // there is no path, so the actor idles.
                        short spriteIndex = actor.targetId;
                        if (spriteIndex == -1) {
                            sprite.startSequence(0);
                            actor.offsetY = 0;
                            GameScreen.pauseRequested = false;
                            break;
                        } else if (GameScreen.mainLayer.nodeLinks[spriteIndex] == 0) {
                            actor.offsetY = 0;
                            GameScreen.pauseRequested = false;
                            sprite.startSequence(0);
                            actor.x = GameScreen.mainLayer.nodeX[spriteIndex] << 16;
                            actor.y = GameScreen.mainLayer.nodeY[spriteIndex] << 16;
                        } else if (advanceOnPath(GameScreen.mainLayer, spriteIndex, actor.spawnFlag)) {
                            // Compared before targetId is overwritten. Only a change of node
                            // triggers the per-node behaviour below, so reaching the same node
                            // again leaves the state untouched.
                            int changed = spriteIndex != anchorIndex ? 1 : 0;
                            short spawnDelay = actor.spawnTimer;
                            actor.targetId = anchorIndex;
                            // The next path step combines the step reported by advanceOnPath with
                            // this actor's own spawnTimer offset. Actors sharing a path therefore
                            // stay spread out along it.
                            actor.spawnFlag = (short) (anchorStep + spawnDelay);
                            int mx = actor.x >> 16;
                            if (mx != anchorX2) {
                                if (mx < anchorX2) {
                                    facing = 0;
                                } else {
                                    facing = 1;
                                }
                            }
                            actor.x = anchorX2 << 16;
                            actor.y = anchorY2 << 16;
                            if (changed != 0) {
                                // Only the low 6 bits of the node flags select the behaviour. Kind
                                // 0 stops and idles, kind 2 enters state 7 again, and kind 1 faces
                                // the player and switches to the looping state 11.
                                int kind = GameScreen.mainLayer.nodeFlags[anchorIndex] & 63;
                                if (kind == 0) {
                                    sprite.startSequence(0);
                                    actor.offsetY = 0;
                                    GameScreen.pauseRequested = false;
                                } else if (kind == 2) {
                                    actor.offsetY = 7;
                                } else if (kind == 1) {
                                    actor.flags = 1;
                                    actor.offsetY = 11;
                                    GameScreen.pauseRequested = false;
                                    facing = actor.x > GameScreen.playerState.x ? (byte) 1 : (byte) 0;
                                    sprite.setSequence(2);
                                }
                            }
                        } else {
                            actor.x = GameScreen.mainLayer.nodeX[spriteIndex] << 16;
                            actor.y = GameScreen.mainLayer.nodeY[spriteIndex] << 16;
                            sprite.startSequence(0);
                            actor.offsetY = 0;
                            GameScreen.pauseRequested = false;
                        }
                        // The facing is applied last because the path branch may have changed it
                        // from the movement direction or the player position. Branches that break
                        // out earlier skip both this and the sprite update.
                        sprite.transform = facing;
                        sprite.update();
                    }
                    break;
                    case 8:
                        // State 8 counts pathIndex down each frame. When it goes below zero the
                        // actor is removed (-1).
                        actor.pathIndex--;
                        if (actor.pathIndex < 0) {
                            actor.offsetY = -1;
                            break;
                        } else if (actor.pathIndex < 28) {
                            sprite.visible = (actor.pathIndex & 1) != 1;
                        }
                        sprite.update();
                        if (Sprite.intersects(actor.model, actor.x >> 16, actor.y >> 16, GameScreen.levelMap, GameScreen.playerState.x >> 16, GameScreen.playerState.y >> 16)) {
                            // Energy and attackRange are added to the player and clamped to the
                            // rowHintA and colHintB limits. They are then zeroed before removal,
                            // so the same pickup can't be collected twice.
                            GameScreen.playerState.energy += actor.energy;
                            if (GameScreen.playerState.energy > GameScreen.rowHintA) {
                                GameScreen.playerState.energy = GameScreen.rowHintA;
                            }
                            GameScreen.playerState.attackRange += actor.attackRange;
                            if (GameScreen.playerState.attackRange > GameScreen.colHintB) {
                                GameScreen.playerState.attackRange = GameScreen.colHintB;
                            }
                            actor.attackRange = 0;
                            actor.energy = 0;
                            actor.offsetY = -1;
                        }
                        break;
                    case 12:
                        sprite.visible = true;
                        sprite.update();
                        if (sprite.sequenceIndex == 16) {
                            if (sprite.getFrame() == -1) {
                                actor.x = actor.moveX;
                                sprite.startSequence(15);
                            }
                        } else if (sprite.sequenceIndex == 15 && sprite.getFrame() == -1) {
                            actor.offsetY = 3;
                        }
                    default:
                        break;
                }
                // animIndex counts frames of an overlay effect. It is reset to -1 and the overlay
                // hidden after one full pass of sequence 0 of that sprite.
                if (actor.animIndex >= 0) {
                    actor.animIndex++;
                    if (actor.kind == 4 && fontMedium != null) {
                        if (actor.animIndex >= fontMedium.getFrameCount(0)) {
                            actor.animIndex = -1;
                            fontMedium.visible = false;
                        }
                    } else if (actor.kind == 13 && altIconSprite != null && actor.animIndex >= altIconSprite.getFrameCount(0)) {
                        actor.animIndex = -1;
                        altIconSprite.visible = false;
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
                        actor.x += actor.boundX;
                        for (int dx = activeCount - 1; dx >= 0; dx--) {
                            Actor other = activeActors[dx];
                            // A target is skipped if its state is 6, 8 or -1, or if it is in state
                            // 2 and not playing sequence 7. The target must also be within the
                            // visible right edge and within 168 pixels (11010048 = 168 << 16) of
                            // the player horizontally. Each target within 48 pixels is hit once
                            // per frame this actor stays in state 1.
                            if (other.offsetY != 6 && other.offsetY != 8 && other.offsetY != -1 && (other.offsetY != 2 || other.model.sequenceIndex == 7)
                                    && other != actor && other.x >> 16 <= GameScreen.originX + GameScreen.viewWidth && other.x >= 0
                                    && Math.abs(other.x - GameScreen.playerState.x) <= 11010048
                                    && MathUtil.distance(actor.x >> 16, actor.y >> 16, other.x >> 16, other.y >> 16) <= 48) {
                                hitActor(other, 3, 50);
                            }
                        }
                        // With a full bar, the blocking minion at the follow target loses one
                        // attackRange. Its slot is reserved again if it has one.
                        if (GameScreen.barFull) {
                            int blocker = findBlockerIndexAt(lastFollowTarget, minions, minionCount, 0, 1);
                            if (blocker != -1) {
                                minions[blocker].attackRange--;
                                if (minions[blocker].offsetX >= 0) {
                                    reserveSlot(slotFor(minions[blocker].offsetX));
                                }
                            }
                        }
                        // 168 pixels from the player in either direction ends this actor. This is
                        // the same width as the 11010048 (168 << 16) limit used for hit targets
                        // above.
                        if (Math.abs(actor.x - GameScreen.playerState.x) >> 16 > 168) {
                            actor.offsetY = -1;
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
}
