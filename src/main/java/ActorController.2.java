public class ActorController extends GameScreen {
    public static Actor projectile;
    public static int backgroundMode;
    public static int savedBackgroundMode;
    public static int skillState;
    public static int selectedSkill = 0;
    public static int maxEquipment = 0;
    public static Actor[] equippedSlots = new Actor[9];
    public static int equippedCount = 0;
    public static Actor[] equippedItems = new Actor[9];
    public static int skillTicks = 0;
    static Actor[] actors = new Actor[64];
    static int actorCount;
    static Actor[] activeActors = new Actor[32];
    static int activeCount;
    static Actor[] minions = new Actor[32];
    static int minionCount;
    static int anchorX2;
    static int anchorY2;
    static short anchorIndex;
    static short anchorStep;

    // Positions and velocities are 16.16 fixed point; keys is a bit mask of pressed directions and buttons.
    static final void updatePlayer(int keys) {
        // Each direction flag ORs a plain direction bit with two diagonal bits; 0x40 sets up and
        // left, 0x80 up and right, 0x100 down and left, 0x200 down and right.
        int up = (keys & 0x10) == 0 && (keys & 0x40) == 0 && (keys & 0x80) == 0 ? 0 : 1;
        int down = (keys & 0x20) == 0 && (keys & 0x100) == 0 && (keys & 0x200) == 0 ? 0 : 1;
        int left = (keys & 4) == 0 && (keys & 0x40) == 0 && (keys & 0x100) == 0 ? 0 : 1;
        int right = (keys & 8) == 0 && (keys & 0x80) == 0 && (keys & 0x200) == 0 ? 0 : 1;
        int fire = (keys & 2) != 0 ? 1 : 0;
        // upOnly and downOnly read only the plain up and down bits, so a diagonal press never
        // triggers the down attack or a skill.
        int upOnly = (keys & 0x10) != 0 ? 1 : 0;
        int downOnly = (keys & 0x20) != 0 ? 1 : 0;
        int horizontal = (keys & 4) == 0 && (keys & 8) == 0 ? 0 : 1;
        int dx = 0;
        int dy = 0;
        // The model update is skipped while skillState is 5.
        if (skillState != 5) {
            GameScreen.playerModel.r();
        }
        switch (GameScreen.player.state) {
            case 0:
                // A lockedActions value of -1 blocks attacking.
                if (fire != 0 && GameScreen.lockedActions != -1) {
                    GameScreen.comboQueued = false;
                    GameScreen.player.state = 1;
                    GameScreen.playerModel.setAnimation(3);
                    GameScreen.actionCounts[6]++;
                    SoundPlayer.play(MathUtil.randomRange(0, 100) < 50 ? 2 : 3);
                    break;
                }
                // While animation 2 is playing, the player ignores movement input.
                if (GameScreen.playerModel.animation == 2) {
                    break;
                }
                if (left != 0) {
                    // Pressing against the current facing only turns the player on this tick, and
                    // movement starts on the next tick.
                    if (GameScreen.playerModel.facing == 0) {
                        GameScreen.playerModel.facing = 1;
                    } else {
                        // 786432 is 12 << 16, so 12 px per tick; with a vertical key held, the
                        // speed drops to 524288 (8 px).
                        dx = -786432;
                        if (up != 0 || down != 0) {
                            dx = -524288;
                        }
                    }
                } else if (right != 0) {
                    if (GameScreen.playerModel.facing == 1) {
                        GameScreen.playerModel.facing = 0;
                    } else {
                        GameScreen.playerModel.facing = 0;
                        dx = 786432;
                        if (up != 0 || down != 0) {
                            dx = 524288;
                        }
                    }
                }
                if (up != 0) {
                    dy = -524288;
                    if (left == 0 && right == 0) {
                        break;
                    }
                    // 349525 is about 5.33 << 16, two thirds of the 8 px vertical speed, used when
                    // moving diagonally.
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
                    if (skillState == 7) {
                        break;
                    }
                    int unusedIndex = -1;
                    if (GameScreen.playerModel.animation == 6) {
                        if (GameScreen.playerModel.getFrame() == 3) {
                            attackArea(GameScreen.player, 1, 0, 108);
                            SoundPlayer.play(5);
                        }
                    } else {
                        if (GameScreen.playerModel.animation == 4) {
                            // During the dash, a tick spent turning around breaks out before
                            // movePlayer, so that tick moves nothing.
                            if (GameScreen.player.x != GameScreen.player.targetX) {
                                if (GameScreen.player.x < GameScreen.player.targetX) {
                                    if (GameScreen.playerModel.facing == 1) {
                                        GameScreen.playerModel.facing = 0;
                                        break;
                                    }
                                    dx = 786432;
                                } else {
                                    if (GameScreen.playerModel.facing == 0) {
                                        GameScreen.playerModel.facing = 1;
                                        break;
                                    }
                                    dx = -786432;
                                }
                            }
                            if (GameScreen.player.y != GameScreen.player.targetY) {
                                dy = GameScreen.player.y < GameScreen.player.targetY ? 524288 : -524288;
                            }
                            movePlayer(dx, dy);
                            // If the dash reaches either edge of the camera view, the target
                            // collapses to the current x, so the player cannot dash off screen.
                            if ((GameScreen.player.x >> 16) + GameScreen.playerModel.left() <= GameScreen.cameraX) {
                                GameScreen.player.targetX = GameScreen.player.x;
                            } else if ((GameScreen.player.x >> 16) + GameScreen.playerModel.right() >= GameScreen.cameraX
                                    + GameScreen.viewWidth + GameScreen.viewMargin) {
                                GameScreen.player.targetX = GameScreen.player.x;
                            }
                            // The dash deals area damage on every tick it moves.
                            attackArea(GameScreen.player, 2, 35, 24);
                            // Within one tick's step (12 px in x, 8 px in y), the player snaps to
                            // the target and plays the dash's recovery animation 5.
                            if (Math.abs(GameScreen.player.targetX - GameScreen.player.x) <= 786432
                                    && Math.abs(GameScreen.player.targetY - GameScreen.player.y) <= 524288) {
                                GameScreen.player.x = GameScreen.player.targetX;
                                GameScreen.player.y = GameScreen.player.targetY;
                                GameScreen.playerModel.restartAnimation(5);
                            }
                            break;
                        }
                        // A finished recovery animation (frame -1) returns the player to state 0,
                        // the state that accepts input.
                        if (GameScreen.playerModel.animation == 5 && GameScreen.playerModel.getFrame() == -1) {
                            GameScreen.player.state = 0;
                        }
                    }
                    if (GameScreen.playerModel.animation == 9) {
                        // The projectile launches only on animation tick 21. It starts half the
                        // model's height below the player and is offset one bound(2) in the facing
                        // direction, with velocity 1572864 (24 px per tick).
                        if (GameScreen.playerModel.tick == 21 && projectile != null) {
                            projectile.state = 1;
                            projectile.x = GameScreen.player.x;
                            projectile.model.facing = GameScreen.playerModel.facing;
                            if (GameScreen.playerModel.facing == 0) {
                                projectile.x += GameScreen.playerModel.bound(2) << 16;
                            } else {
                                projectile.x -= GameScreen.playerModel.bound(2) << 16;
                            }
                            projectile.y = GameScreen.player.y + (GameScreen.playerModel.bound(1) / 2 << 16);
                            projectile.velocityX = GameScreen.playerModel.facing == 0 ? 1572864 : -1572864;
                            projectile.model.restartAnimation(0);
                        }
                    } else if (GameScreen.playerModel.animation == 10) {
                        // Animation 10 is the wind-up. When it ends, the looping attack 11 starts,
                        // and skillState 4 marks it as running.
                        if (GameScreen.playerModel.getFrame() == -1) {
                            GameScreen.playerModel.restartAnimation(11);
                            skillState = 4;
                            Effects.addColumn((GameScreen.player.x >> 16) - 12, 0, 24, 0, 8, 1);
                            SoundPlayer.play(9);
                            break;
                        }
                    } else if (GameScreen.playerModel.animation == 11) {
                        // Frame 0 of animation 11 charges 40 energy and hits once per loop. Any
                        // key press, running low on energy, or the end of the animation cancels
                        // the skill through endSkill(4).
                        if (GameScreen.playerModel.getFrame() == 0) {
                            GameScreen.player.addEnergy(-40);
                            attackArea(GameScreen.player, 4, 25, 120);
                            SoundPlayer.play(8);
                            break;
                        }
                        if (fire != 0 || down != 0 || right != 0 || left != 0 || up != 0
                                || !GameScreen.infiniteEnergy && GameScreen.player.energy < 40
                                || GameScreen.playerModel.getFrame() == -1) {
                            endSkill(4);
                            break;
                        }
                    } else {
                        if (GameScreen.playerModel.animation == 12) {
                            if (skillState == 7) {
                                break;
                            }
                            // The 150 energy cost is charged once. skillState 5 or 6 blocks a
                            // second charge while animation 12 is still on its last frame.
                            if (GameScreen.playerModel.getFrame() == -1 && skillState != 6 && skillState != 5) {
                                GameScreen.player.addEnergy(-150);
                                skillState = 5;
                                Effects.addBurst((GameScreen.player.x >> 16) - GameScreen.cameraX
                                        + (GameScreen.playerModel.facing == 0 ? 24 : -24),
                                        (GameScreen.player.y >> 16) - GameScreen.cameraY, 48, 24, 24);
                            }
                            // The equipment slot comes from the stage number minus 2. The bounds
                            // check skips stages with no slot, and the scan over equippedItems
                            // stops the same item being added twice.
                            int slot = GameScreen.stage - 2;
                            if (slot >= 0 && slot < equippedSlots.length && equippedSlots[slot] != null) {
                                int alreadyEquipped = 0;
                                for (int k = 0; k < equippedItems.length; k++) {
                                    if (equippedSlots[slot] == equippedItems[k]) {
                                        alreadyEquipped = 1;
                                    }
                                }
                                if (alreadyEquipped == 0) {
                                    equippedItems[equippedCount++] = equippedSlots[slot];
                                    // Reaching maxEquipment shows message -77. equippedCount must
                                    // stay below equippedItems.length (9) or the add overflows the
                                    // array.
                                    if (equippedCount == maxEquipment) {
                                        Effects.messageId = -77;
                                    }
                                }
                            }
                            if (GameScreen.playerModel.getFrame() == 9) {
                                SoundPlayer.play(6);
                            }
                            break;
                        }
                        if (GameScreen.playerModel.animation == 13) {
                            if (GameScreen.playerModel.getFrame() == -1) {
                                GameScreen.player.addEnergy(-300);
                                skillTicks = 0;
                                // The current background mode is kept so that ending the skill can
                                // restore it. A value of -1 means mode 3 was already active.
                                savedBackgroundMode = backgroundMode == 3 ? -1 : backgroundMode;
                                // In modes other than 0, 1, 9 and 10, the effect timer restarts at
                                // 0 with a fade. In those four modes the running timer is kept in
                                // savedTimer.
                                if (backgroundMode != 0 && backgroundMode != 1 && backgroundMode != 9
                                        && backgroundMode != 10) {
                                    Effects.timer = 0;
                                    Effects.savedTimer = 0;
                                    Effects.setFade(-2, 0);
                                } else {
                                    Effects.savedTimer = Effects.timer;
                                }
                                if (backgroundMode != 1 && backgroundMode != 9 || backgroundMode != 10) {
                                    backgroundMode = 3;
                                    Effects.setDuration(Effects.timer + 200);
                                }
                                Effects.start();
                                GameScreen.playerModel.restartAnimation(14);
                                break;
                            }
                        } else if (GameScreen.playerModel.animation == 14) {
                            if (GameScreen.playerModel.getFrame() == 1) {
                                skillState = 8;
                                spawnParticles(2, GameScreen.player.x >> 16,
                                        (GameScreen.player.y >> 16) + GameScreen.playerModel.bound(1),
                                        GameScreen.player.x >> 16, 0, 2, 0, 4, 0);
                                SoundPlayer.play(9);
                            }
                            // The loop of animation 14 ends on any key press, or when a loop
                            // finishes once skillTicks has reached 5. Otherwise it restarts.
                            if (fire != 0 || down != 0 || right != 0 || left != 0 || up != 0
                                    || GameScreen.playerModel.getFrame() == -1 && skillTicks >= 5) {
                                endSkill(8);
                                break;
                            }
                            if (GameScreen.playerModel.getFrame() == -1) {
                                GameScreen.playerModel.restartAnimation(14);
                                break;
                            }
                        } else {
                            // A swing damages at most one target per tick. An active actor takes
                            // priority over a minion. Damage is 25 for the first hit, 35 for combo
                            // step 17 and 40 for step 18.
                            int hitIndex = findHit(GameScreen.player, activeActors, activeCount, 0, 1);
                            if (hitIndex != -1) {
                                int damage = 25;
                                if (GameScreen.playerModel.animation == 17) {
                                    damage = 35;
                                } else if (GameScreen.playerModel.animation == 18) {
                                    damage = 40;
                                }
                                damage(activeActors[hitIndex], 0, damage);
                            } else {
                                int minionIndex = findHit(GameScreen.player, minions, minionCount, 0, 1);
                                if (minionIndex != -1) {
                                    minions[minionIndex].health--;
                                    // A minion with rewardId of 0 or more gives its reward on
                                    // every hit, not only when it dies.
                                    if (minions[minionIndex].rewardId >= 0) {
                                        giveReward(rewardFor(minions[minionIndex].rewardId));
                                    }
                                }
                            }
                            // A swing can be cancelled into the dash, the down attack or a skill
                            // only during the first half of its frames.
                            if ((GameScreen.playerModel.animation == 3 || GameScreen.playerModel.animation == 17
                                    || GameScreen.playerModel.animation == 18)
                                    && GameScreen.playerModel.getFrame() <= GameScreen.playerModel.frameCount() / 2) {
                                if (horizontal != 0 && (GameScreen.lockedActions & 0x10) == 0
                                        && (GameScreen.player.energy >= 80 || GameScreen.infiniteEnergy)) {
                                    // Dash up to 120 px sideways, stopping in front of the first blocking actor.
                                    GameScreen.player.addEnergy(-80);
                                    // The attack counted for the fire press is moved to the action
                                    // that replaces it, so each press is counted once.
                                    GameScreen.actionCounts[6]--;
                                    GameScreen.actionCounts[8]++;
                                    GameScreen.playerModel.setAnimation(4);
                                    GameScreen.player.targetX = GameScreen.player.x + ((right != 0 ? 120 : -120) << 16);
                                    GameScreen.player.targetY = GameScreen.player.y;
                                    int unusedBlocker = -1;
                                    int distance = 0;
                                    // The path is probed in 12 px steps, up to 120 px. The first
                                    // blocker found moves the target so that the player's bounding
                                    // box stops flush against the blocker's near side.
                                    while (true) {
                                        if (distance >= 120) {
                                            break;
                                        }
                                        int blocker = findBlockingActor(GameScreen.player,
                                                (GameScreen.player.x >> 16) + (left != 0 ? -1 : 1) * distance,
                                                GameScreen.player.targetY >> 16, -9, true);
                                        if (blocker != -1) {
                                            // When the blocker is to the right, the target is its
                                            // x minus the gap between the two boxes. When it is to
                                            // the left, the target is past its right edge plus 1
                                            // px.
                                            if (GameScreen.player.x < actors[blocker].x) {
                                                GameScreen.player.targetX = actors[blocker].x
                                                        - (-actors[blocker].model.left() + GameScreen.playerModel.right() << 16);
                                                break;
                                            }
                                            GameScreen.player.targetX = actors[blocker].x
                                                    + (-GameScreen.playerModel.left() + actors[blocker].model.right() + 1 << 16);
                                            break;
                                        }
                                        distance += 12;
                                    }
                                    break;
                                }
                                if (downOnly != 0 && (GameScreen.lockedActions & 8) == 0) {
                                    GameScreen.actionCounts[6]--;
                                    GameScreen.actionCounts[7]++;
                                    GameScreen.playerModel.setAnimation(6);
                                    break;
                                }
                                if (upOnly != 0 && GameScreen.skillReady()) {
                                    // Each skill needs its lock bit in lockedActions to be clear,
                                    // plus enough energy (40, 40, 150 and 300) unless
                                    // infiniteEnergy is set. Only skill 0 charges its cost here;
                                    // the others charge when their animation plays.
                                    switch (selectedSkill) {
                                        case 0:
                                            if ((GameScreen.lockedActions & 0x20) != 0
                                                    || GameScreen.player.energy < 40 && !GameScreen.infiniteEnergy) {
                                                break;
                                            }
                                            GameScreen.player.addEnergy(-40);
                                            GameScreen.actionCounts[6]--;
                                            GameScreen.actionCounts[9]++;
                                            GameScreen.playerModel.restartAnimation(9);
                                            // Skill 0 saves the current weapon mode before
                                            // switching to mode 2, so that the mode can be
                                            // restored later.
                                            GameScreen.previousWeaponMode = GameScreen.weaponMode;
                                            GameScreen.weaponMode = 2;
                                            SoundPlayer.play(4);
                                            break;
                                        case 1:
                                            if ((GameScreen.lockedActions & 0x40) != 0
                                                    || GameScreen.player.energy < 40 && !GameScreen.infiniteEnergy) {
                                                break;
                                            }
                                            GameScreen.actionCounts[6]--;
                                            GameScreen.actionCounts[10]++;
                                            GameScreen.playerModel.restartAnimation(10);
                                            break;
                                        case 2:
                                            if ((GameScreen.lockedActions & 0x80) != 0
                                                    || GameScreen.player.energy < 150 && !GameScreen.infiniteEnergy) {
                                                break;
                                            }
                                            GameScreen.actionCounts[6]--;
                                            GameScreen.actionCounts[11]++;
                                            GameScreen.playerModel.restartAnimation(12);
                                            break;
                                        case 3:
                                            if ((GameScreen.lockedActions & 0x100) != 0
                                                    || GameScreen.player.energy < 300 && !GameScreen.infiniteEnergy) {
                                                break;
                                            }
                                            GameScreen.actionCounts[6]--;
                                            GameScreen.actionCounts[12]++;
                                            GameScreen.playerModel.restartAnimation(13);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                            }
                            // Only on stages 6 and 16 does an early part of swing 3 or 17 queue
                            // the next combo step automatically.
                            if ((GameScreen.stage == 6 || GameScreen.stage == 16)
                                    && (GameScreen.playerModel.animation == 3 || GameScreen.playerModel.animation == 17)
                                    && GameScreen.playerModel.getFrame() <= GameScreen.playerModel.frameCount() / 2) {
                                GameScreen.comboQueued = true;
                            }
                        }
                    }
                    GameScreen.idleTicks = 0;
                    // When a swing finishes, a queued combo chains 3 to 17 to 18. Otherwise,
                    // holding fire keeps state 1 so that the current animation logic runs again.
                    if (GameScreen.playerModel.getFrame() == -1) {
                        if (GameScreen.comboQueued) {
                            GameScreen.comboQueued = false;
                            if (GameScreen.playerModel.animation == 3) {
                                GameScreen.playerModel.restartAnimation(17);
                                break;
                            }
                            if (GameScreen.playerModel.animation == 17) {
                                GameScreen.playerModel.restartAnimation(18);
                                break;
                            }
                        }
                        if (fire == 0) {
                            GameScreen.player.state = 0;
                        }
                    }
                    break;
                }
            case 2:
                {
                    // Follows a path through the map's nodes.
                    short node = GameScreen.player.node;
                    // Node -1 means there is no path. The player stops in place.
                    if (node == -1) {
                        GameScreen.player.state = 0;
                        GameScreen.playerModel.restartAnimation(0);
                        GameScreen.autoMoving = false;
                        return;
                    }
                    // A node with no links is the end of the path, and the player snaps to its
                    // coordinates.
                    if (GameScreen.map.nodeLinks[node] == 0) {
                        GameScreen.player.state = 0;
                        GameScreen.playerModel.restartAnimation(0);
                        GameScreen.autoMoving = false;
                        GameScreen.player.x = GameScreen.map.nodeX[node] << 16;
                        GameScreen.player.y = GameScreen.map.nodeY[node] << 16;
                    } else if (nextPathNode(GameScreen.map, node, GameScreen.player.nodeStep)) {
                        short stepOffset = GameScreen.player.stepOffset;
                        // stepOffset is added to the returned step, so it sets how far along the
                        // path the player moves each tick.
                        GameScreen.player.node = anchorIndex;
                        GameScreen.player.nodeStep = (short) (anchorStep + stepOffset);
                        GameScreen.player.x = anchorX2 << 16;
                        GameScreen.player.y = anchorY2 << 16;
                    } else {
                        GameScreen.player.x = anchorX2 << 16;
                        GameScreen.player.y = anchorY2 << 16;
                        GameScreen.player.state = 0;
                        GameScreen.playerModel.restartAnimation(0);
                        GameScreen.autoMoving = false;
                    }
                    // Path following sets the position directly and returns early, skipping
                    // movePlayer and the hitCooldown countdown.
                    return;
                }
            case 3:
                {
                    if (GameScreen.player.x != GameScreen.player.targetX) {
                        dx = GameScreen.player.x < GameScreen.player.targetX ? 786432 : -786432;
                    }
                    if (GameScreen.player.y != GameScreen.player.targetY) {
                        dy = GameScreen.player.y < GameScreen.player.targetY ? 524288 : -524288;
                    }
                    movePlayer(dx, dy);
                    // While walking to a scripted target, facing follows the sign of the resulting
                    // velocity, and a zero velocity keeps the old facing.
                    if (GameScreen.player.velocityX != 0) {
                        GameScreen.playerModel.facing = GameScreen.player.velocityX > 0 ? (byte) 0 : (byte) 1;
                    }
                    // Snapping within one step's size (12 px in x, 8 px in y) keeps the player
                    // from overshooting the target and bouncing back and forth.
                    if (Math.abs(GameScreen.player.targetX - GameScreen.player.x) < 786432) {
                        GameScreen.player.x = GameScreen.player.targetX;
                    }
                    if (Math.abs(GameScreen.player.targetY - GameScreen.player.y) < 524288) {
                        GameScreen.player.y = GameScreen.player.targetY;
                    }
                    if (GameScreen.player.x == GameScreen.player.targetX && GameScreen.player.y == GameScreen.player.targetY) {
                        GameScreen.player.x = GameScreen.player.targetX;
                        GameScreen.player.y = GameScreen.player.targetY;
                        GameScreen.player.state = 0;
                        GameScreen.autoMoving = false;
                    }
                    GameScreen.playerModel.setAnimation(1);
                    return;
                }
            case 4:
                if (GameScreen.playerModel.getFrame() == -1) {
                    GameScreen.playing = false;
                    // actionCounts[0] is set to id scaled by 71/1000 with integer division before
                    // finishStage and the results screen read the counts.
                    GameScreen.actionCounts[0] = GameScreen.id * 71 / 1000;
                    finishStage();
                    Results.prepare();
                    if (Results.mode == 2) {
                        GameScreen.nextState = 10;
                    } else {
                        GameScreen.nextState = 6;
                        Results.lines = TextUtil.wrap(Screen.texts[149], Screen.width - 4, 3);
                        // The results image is loaded only if it is not already cached in slot 24.
                        if (Screen.images[24] == null) {
                            Results.loadImage("/i2", 24);
                        }
                        GameScreen.playerModel.facing = 0;
                        Effects.showPanel(Screen.width / 2 - Screen.imageWidth(24) / 2 - 24, 0, 24,
                                Math.min(Screen.height - 30, Screen.imageHeight(24) - 24));
                    }
                }
                return;
            default:
                break;
        }
        movePlayer(dx, dy);
        updateIdleAnimation(GameScreen.player.velocityX, GameScreen.player.velocityY);
        // hitCooldown counts down only on ticks that reach the shared movement path, so it pauses
        // in states 2, 3 and 4.
        if (GameScreen.hitCooldown > 0) {
            GameScreen.hitCooldown--;
        }
    }

    /**
     * In state 0, this picks the idle or walk animation from the velocity, and does not interrupt
     * animation 2 until it finishes. It always returns 0.
     */
    static final int updateIdleAnimation(int velocityX, int velocityY) {
        switch (GameScreen.player.state) {
            case 0:
                if (GameScreen.playerModel.animation == 2 && GameScreen.playerModel.getFrame() != -1) {
                    break;
                }
                if (velocityX == 0 && velocityY == 0) {
                    GameScreen.playerModel.setAnimation(0);
                    break;
                }
                GameScreen.playerModel.setAnimation(1);
                break;
            default:
                break;
        }
        return 0;
    }

    static final int tileUnder(Actor actor) {
        return GameScreen.map.tileAt(actor.x >> 16, actor.y >> 16);
    }

    /**
     * This counts live actors of the given type within range pixels of the actor. Actors in states
     * 6, 8 and -1 are skipped.
     */
    static final int countNear(Actor actor, int type, int range) {
        int count = 0;
        for (int k = actorCount - 1; k >= 0; k--) {
            Actor other = actors[k];
            if (other.state != 6 && other.state != 8 && other.state != -1 && other.type == type
                    && MathUtil.distance(actor.x >> 16, actor.y >> 16, other.x >> 16, other.y >> 16) <= range) {
                count++;
            }
        }
        return count;
    }

    /**
     * This returns the farthest actor of the given type with health that is on screen and within
     * range. Because it compares with >=, the lowest index wins a tie. It returns null if none is
     * found.
     */
    static final Actor findFarthestVisible(Actor actor, int type, int range) {
        int bestDistance = -1;
        int bestIndex = -1;
        for (int k = actorCount - 1; k >= 0; k--) {
            Actor other = actors[k];
            if (other.state != 6 && other.state != 8 && other.state != -1 && other.type == type && other.health > 0) {
                int otherX = other.x >> 16;
                int otherY = other.y >> 16;
                int distance = MathUtil.distance(actor.x >> 16, actor.y >> 16, otherX, otherY);
                int screenX = otherX - GameScreen.cameraX;
                int screenY = otherY - GameScreen.cameraY;
                if (distance <= range && distance >= bestDistance
                        && other.model.a(screenX, screenY, 0, 0, Screen.width, Screen.height)) {
                    bestDistance = distance;
                    bestIndex = k;
                }
            }
        }
        return bestIndex == -1 ? null : actors[bestIndex];
    }

    /**
     * This returns the nearest living actor of the given type within range, on the side the actor
     * faces. An actor at the same x counts as ahead. With <=, the lowest index wins a tie.
     */
    static final Actor findNearestAhead(Actor actor, int type, int range) {
        int bestDistance = -1;
        int bestIndex = -1;
        for (int k = actorCount - 1; k >= 0; k--) {
            Actor other = actors[k];
            if (other.state != 6 && other.state != 8 && other.state != -1 && other.type == type && other.health > 0) {
                int distance = MathUtil.distance(actor.x >> 16, actor.y >> 16, other.x >> 16, other.y >> 16);
                if (distance <= range && (distance <= bestDistance || bestDistance == -1)) {
                    if (actor.model.facing == 0) {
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
     * This searches only activeActors, ignores type, and returns the nearest live target on screen
     * within range, or null.
     */
    static final Actor findNearestVisibleTarget(Actor actor, int type, int range) {
        int bestDistance = -1;
        int bestIndex = -1;
        int unused = 0;
        for (int k = activeCount - 1; k >= 0; k--) {
            Actor other = activeActors[k];
            if (other.state != 6 && other.state != 8 && other.state != -1 && other.health > 0
                    && other.model.a((other.x >> 16) - GameScreen.cameraX, (other.y >> 16) - GameScreen.cameraY, 0, 0,
                            Screen.width, Screen.height)) {
                int distance = MathUtil.distance(actor.x >> 16, actor.y >> 16, other.x >> 16, other.y >> 16);
                if (distance <= range && (distance <= bestDistance || bestDistance == -1)) {
                    bestDistance = distance;
                    bestIndex = k;
                }
            }
        }
        return bestIndex == -1 ? null : activeActors[bestIndex];
    }
}
