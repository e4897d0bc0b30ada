// Projectile and effect handling (adding, updating, resetting and drawing them) and a helper
// that advances a position along a path. Positions in levelCoords are 16.16 fixed-point values.
public class ActorController extends GameScreen {

    public static Actor followTarget;
    public static int actionState;
    public static int buttonPoolCount;
    static int[][] levelCoords;
    static Sprite fontLarge;
    static Sprite fontSmall;
    static Sprite chargeAnim;
    static Actor[] activeActors;
    static int activeCount;
    static int anchorX2;
    static int anchorY2;
    static short anchorIndex;
    static short anchorStep;

    static {
        buttonPoolCount = 0;
        activeActors = new Actor[32];
    }

    /**
     * Walks from point pathIdx toward its successor animFrames[animStart[pathIdx]], using up
     * distRemaining one segment at a time. On success it leaves the interpolated point in
     * anchorX2/anchorY2, the segment start in anchorIndex, and the distance into that segment in
     * anchorStep. It returns false for a zero-length segment, leaving the anchors untouched. It
     * also returns false when the distance runs past a point whose animCount is 0, with the
     * anchors set to that end point. Coordinates here are plain shorts, not 16.16.
     */
    static final boolean advanceAlongPath(PathData mapLayer, int pathIdx,
                                           int distRemaining) {
        short sX, sY, eX, eY;
        int segLen, dx, dy;

        while (true) {
            short ea = mapLayer.animFrames[mapLayer.animStart[pathIdx]];
            sX = mapLayer.animX[pathIdx];
            sY = mapLayer.animY[pathIdx];
            eX = mapLayer.animX[ea];
            eY = mapLayer.animY[ea];
            dx = eX - sX;
            dy = eY - sY;
            segLen = Util.sqrt(dx * dx + dy * dy);
            if (segLen == 0) {
                return false;
            }
            // A distance exactly equal to the segment length stays on this segment and resolves to
            // its end point.
            if (distRemaining <= segLen) {
                break;
            }
            if (mapLayer.animCount[ea] == 0) {
                anchorX2 = eX;
                anchorY2 = eY;
                return false;
            }
            pathIdx = ea;
            distRemaining -= segLen;
        }

        int lx = Util.lerp(sX, eX, distRemaining, segLen);
        int ly = Util.lerp(sY, eY, distRemaining, segLen);
        anchorX2 = lx;
        anchorY2 = ly;
        anchorIndex = (short) pathIdx;
        anchorStep = (short) distRemaining;
        return true;
    }

    static final void touchSprite(Sprite lObj, int param) {
        if (lObj == null) {
            return;
        }
        if (lObj == GameScreen.playerSprite) {
        }
    }

    public static final boolean addProjectile(int type, int sX, int sY,
                                               int eX, int eY, int mapLayer,
                                               int data, int duration,
                                               int colorIdx) {
        if (levelCoords == null) {
            levelCoords = new int[60][11];
        }

        // A slot is free while its type field [0] is 0. Callers must pass a nonzero type, or the
        // slot stays free and is handed out again. When all 60 slots are in use the call does
        // nothing and returns false.
        int freeSlot = -1;
        for (int i = 0; i < levelCoords.length; i++) {
            if (levelCoords[i][0] == 0) {
                freeSlot = i;
                break;
            }
        }

        if (freeSlot != -1) {
            // Slot layout: [0] type, [1]/[2] position, [3] layer mask tested in drawProjectiles,
            // [4]/[5] per-tick velocity, [6]/[7] end point, [8] ticks left, [9] extra data, [10]
            // subtype or counter.
            levelCoords[freeSlot][0] = type;
            levelCoords[freeSlot][1] = sX;
            levelCoords[freeSlot][2] = sY;
            levelCoords[freeSlot][3] = mapLayer;
            levelCoords[freeSlot][6] = eX;
            levelCoords[freeSlot][7] = eY;
            levelCoords[freeSlot][9] = data;
            levelCoords[freeSlot][8] = duration;
            levelCoords[freeSlot][10] = colorIdx;

            // Initialize velocities based on type
            switch (type) {
                case 1:
                    // Per-tick velocity in 16.16 comes from integer division, so any remainder is
                    // dropped and the projectile can stop short of (eX, eY). A duration of 0
                    // throws ArithmeticException here and in cases 3 and 7 to 9.
                    levelCoords[freeSlot][4] = (eX - sX) / duration;
                    if (colorIdx == 1) {
                        // Launch speed for an arc: 125829 is added to the vertical speed each tick
                        // (about 1.92 px in 16.16), so starting at (dy - g*t*t/2)/t lands near the
                        // end point after t ticks. For example, dy = 0 and t = 10 give
                        // 125829*100/2 = 6291450, so the start speed is -629145 (about -9.6 px per
                        // tick, upward). The product fits in an int only while duration is at most
                        // 130.
                        levelCoords[freeSlot][5] = ((eY - sY) - (125829 * duration * duration / 2)) / duration;
                        if (fontSmall != null) {
                            fontSmall.visible = true;
                            fontSmall.startSequence(1);
                        }
                    } else if (colorIdx == 2) {
                        levelCoords[freeSlot][5] = (eY - sY) / duration;
                        // Subtype 2 keeps its arc speed in [9] and advances only the vertical
                        // position [2] by the linear rate [5]. [9] grows by the same 125829 each
                        // tick.
                        levelCoords[freeSlot][9] = ((eY - sY) - (125829 * duration * duration / 2)) / duration;
                    } else if (colorIdx == 3 || colorIdx == 4) {
                        levelCoords[freeSlot][5] = (eY - sY) / duration;
                        if (chargeAnim != null) {
                            chargeAnim.visible = true;
                            chargeAnim.startSequence(1);
                        }
                    } else {
                        levelCoords[freeSlot][5] = (eY - sY) / duration;
                    }
                    break;
                case 2:
                    levelCoords[freeSlot][4] = 0;
                    // Type 2 divides by duration+1, so a duration of 0 is allowed here. Its
                    // position is kept in whole pixels, not 16.16, and the camera offset is
                    // applied without a shift.
                    levelCoords[freeSlot][5] = (eY - sY) / (duration + 1);
                    if (fontLarge != null) {
                        fontLarge.visible = true;
                        fontLarge.xOffset = sX - GameScreen.cameraX;
                        fontLarge.yOffset = sY - GameScreen.cameraY;
                        fontLarge.startSequence(0);
                    }
                    break;
                case 3:
                    levelCoords[freeSlot][4] = (eX - sX) / duration;
                    levelCoords[freeSlot][5] = (eY - sY) / duration;
                    // stored relative to the player
                    levelCoords[freeSlot][1] -= GameScreen.player.x;
                    levelCoords[freeSlot][2] -= GameScreen.player.y;
                    break;
                case 4:
                    // 768 << 10 is 786432, which is 12 px in 16.16. For type 4 this is the
                    // per-tick step applied to [6]; [5] is not set.
                    levelCoords[freeSlot][4] = 768 << 10;
                    break;
                case 7:
                case 8:
                case 9:
                    levelCoords[freeSlot][4] = (eX - sX) / duration;
                    levelCoords[freeSlot][5] = (eY - sY) / duration;
                    break;
            }
            return true;
        }
        return false;
    }

    public static final void updateProjectiles() {
        if (levelCoords == null) {
            return;
        }

        for (int i = 0; i < levelCoords.length; i++) {
            switch (levelCoords[i][0]) {
                case 1:
                    // In action states 6 and 7, types 1, 3, 4 and 5 are frozen: they neither move
                    // nor count down. Types 2, 6 and 7 to 9 still run.
                    if (actionState == 6 || actionState == 7) {
                        break;
                    }
                    // [8] counts down every tick. A negative value means the flight part is over
                    // and the impact sequence takes over.
                    levelCoords[i][8]--;
                    switch (levelCoords[i][10]) {
                        case 0:
                            // moves only while inside the visible area
                            if (levelCoords[i][1] >> 16 >= GameScreen.cameraX
                                    && levelCoords[i][1] >> 16 <= GameScreen.cameraX + GameScreen.viewWidth + GameScreen.viewExtraX
                                    && levelCoords[i][2] >> 16 <= GameScreen.cameraY + GameScreen.viewHeight + GameScreen.viewExtraY
                                    && levelCoords[i][2] >> 16 >= GameScreen.cameraY) {
                                levelCoords[i][1] += levelCoords[i][4];
                                levelCoords[i][2] += levelCoords[i][5];
                                if (Sprite.traceTiles(GameScreen.playerSprite, GameScreen.player.x >> 16,
                                        GameScreen.player.y >> 16, 1,
                                        levelCoords[i][1] >> 16,
                                        levelCoords[i][2] >> 16)) {
                                    if (levelCoords[i][10] == 0) {
                                        damagePlayer(8);
                                    } else {
                                        damagePlayer(20);
                                    }
                                    Util.fillArray(levelCoords[i], 0);
                                }
                            } else {
                                Util.fillArray(levelCoords[i], 0);
                            }
                            break;
                        case 1:
                            if (fontSmall == null) {
                                break;
                            }
                            fontSmall.update();
                            // fontSmall and chargeAnim are single shared sprites. Two live
                            // projectiles of the same subtype would move and sequence the same
                            // sprite.
                            if (levelCoords[i][8] < 0) {
                                // Landing happens in stages. The first tick past zero switches the
                                // shared sprite to sequence 2 at the end point. While that
                                // sequence still has a frame it deals damage on every tick of
                                // overlap. Once getFrame returns -1 the sprite is hidden and the
                                // slot freed.
                                if (fontSmall.sequenceIndex == 1) {
                                    fontSmall.startSequence(2);
                                    fontSmall.xOffset = levelCoords[i][6] >> 16;
                                    fontSmall.yOffset = levelCoords[i][7] >> 16;
                                } else if (fontSmall.getFrame() != -1) {
                                    if (Sprite.collidesWithModel(fontSmall, 0, 0,
                                            0, 1, GameScreen.playerSprite,
                                            GameScreen.player.x >> 16, GameScreen.player.y >> 16)) {
                                        damagePlayer(20);
                                    }
                                    for (int j = activeCount - 1; j >= 0; j--) {
                                        Actor spawn = activeActors[j];
                                        // Actors whose offsetY is 6, 8, 2 or -1 are skipped by the
                                        // blast.
                                        if (spawn.offsetY != 6
                                                && spawn.offsetY != 8
                                                && spawn.offsetY != 2
                                                && spawn.offsetY != -1
                                                && Sprite.collidesWithModel(fontSmall,
                                                0, 0, 0, 1,
                                                spawn.model,
                                                spawn.x >> 16, spawn.y >> 16)) {
                                            hitActor(spawn, 8, 10);
                                        }
                                    }
                                } else {
                                    fontSmall.visible = false;
                                    Util.fillArray(levelCoords[i], 0);
                                }
                            } else {
                                levelCoords[i][1] += levelCoords[i][4];
                                levelCoords[i][2] += levelCoords[i][5];
                                levelCoords[i][5] += 125829;
                                fontSmall.xOffset = levelCoords[i][1] >> 16;
                                fontSmall.yOffset = levelCoords[i][2] >> 16;
                            }
                            break;
                        case 2:
                            if (levelCoords[i][8] < 0) {
                                Util.fillArray(levelCoords[i], 0);
                            } else {
                                levelCoords[i][2] += levelCoords[i][5];
                                levelCoords[i][9] += 125829;
                            }
                            break;
                        case 3:
                            if (chargeAnim == null) {
                                break;
                            }
                            chargeAnim.update();
                            if (levelCoords[i][8] < 0) {
                                if (chargeAnim.sequenceIndex == 1) {
                                    chargeAnim.startSequence(2);
                                    chargeAnim.xOffset = levelCoords[i][6] >> 16;
                                    chargeAnim.yOffset = levelCoords[i][7] >> 16;
                                } else if (chargeAnim.getFrame() != -1) {
                                    if (Sprite.collidesWithModel(chargeAnim, 0, 0,
                                            0, 1, GameScreen.playerSprite,
                                            GameScreen.player.x >> 16, GameScreen.player.y >> 16)) {
                                        damagePlayer(20);
                                    }
                                } else {
                                    chargeAnim.visible = false;
                                    Util.fillArray(levelCoords[i], 0);
                                }
                            } else {
                                levelCoords[i][1] += levelCoords[i][4];
                                levelCoords[i][2] += levelCoords[i][5];
                                chargeAnim.xOffset = levelCoords[i][1] >> 16;
                                chargeAnim.yOffset = levelCoords[i][2] >> 16;
                            }
                            break;
                        case 4:
                            if (chargeAnim == null) {
                                break;
                            }
                            chargeAnim.update();
                            // [9] > 0 means this shot is still aimed at the player. Deflecting it
                            // sets [9] to 0, and from then on its impact hits followTarget instead
                            // of the player.
                            if (levelCoords[i][9] > 0) {
                                if (levelCoords[i][8] < 0) {
                                    if (chargeAnim.sequenceIndex == 1) {
                                        chargeAnim.startSequence(2);
                                        chargeAnim.xOffset = levelCoords[i][6] >> 16;
                                        chargeAnim.yOffset = levelCoords[i][7] >> 16;
                                    } else if (chargeAnim.getFrame() != -1) {
                                        if (Sprite.collidesWithModel(chargeAnim, 0, 0,
                                                0, 1, GameScreen.playerSprite,
                                                GameScreen.player.x >> 16, GameScreen.player.y >> 16)) {
                                            damagePlayer(40);
                                        }
                                    } else {
                                        chargeAnim.visible = false;
                                        Util.fillArray(levelCoords[i], 0);
                                    }
                                } else if (Sprite.collidesWithModel(GameScreen.playerSprite, GameScreen.player.x >> 16,
                                        GameScreen.player.y >> 16, 0, 1, chargeAnim,
                                        0, 0)) {
                                    // deflected by the player: reverse direction
                                    levelCoords[i][4] *= -1;
                                    levelCoords[i][5] *= -1;
                                    // After the reversal it flies back for [9] - [8] + 1 more
                                    // ticks. [9] held the original duration, so the return takes
                                    // about as long as the ticks already flown.
                                    levelCoords[i][8] = levelCoords[i][9]
                                            - levelCoords[i][8] + 1;
                                    // Flips the sprite between transform 0 and 1 so it faces the
                                    // new direction.
                                    chargeAnim.transform = (byte) (chargeAnim.transform == 0 ? 1 : 0);
                                    levelCoords[i][9] = 0;
                                } else {
                                    levelCoords[i][1] += levelCoords[i][4];
                                    levelCoords[i][2] += levelCoords[i][5];
                                    chargeAnim.xOffset = levelCoords[i][1] >> 16;
                                    chargeAnim.yOffset = levelCoords[i][2] >> 16;
                                }
                            } else if (levelCoords[i][8] < 0) {
                                if (chargeAnim.sequenceIndex == 1) {
                                    chargeAnim.startSequence(2);
                                } else if (chargeAnim.getFrame() != -1) {
                                    if (Sprite.collidesWithModel(chargeAnim, 0, 0,
                                            0, 1, followTarget.model,
                                            followTarget.x >> 16, followTarget.y >> 16)) {
                                        hitActor(followTarget, 9, 40);
                                    }
                                } else {
                                    chargeAnim.visible = false;
                                    Util.fillArray(levelCoords[i], 0);
                                }
                            } else {
                                levelCoords[i][1] += levelCoords[i][4];
                                levelCoords[i][2] += levelCoords[i][5];
                                chargeAnim.xOffset = levelCoords[i][1] >> 16;
                                chargeAnim.yOffset = levelCoords[i][2] >> 16;
                            }
                        default:
                            break;
                    }
                    break;

                case 2:
                    levelCoords[i][8]--;
                    if (levelCoords[i][8] >= 0) {
                        levelCoords[i][1] += levelCoords[i][4];
                        levelCoords[i][2] += levelCoords[i][5];
                        if (fontLarge != null) {
                            fontLarge.update();
                            fontLarge.xOffset = levelCoords[i][1] - GameScreen.cameraX;
                            fontLarge.yOffset = levelCoords[i][2] - GameScreen.cameraY;
                        }
                    } else {
                        // A chain of at most 5 hits shared by all type-2 shots through
                        // buttonPoolCount. When no enemy is found within 120, the count jumps to 5
                        // so later expiries stop searching. It is not reset in this method.
                        if (buttonPoolCount < 5) {
                            Actor target = findNearestEnemy(
                                    GameScreen.player, 2, 120);
                            if (target == null) {
                                buttonPoolCount = 5;
                            } else {
                                buttonPoolCount++;
                                hitActor(target, 7, 75);
                            }
                        }
                        if (fontLarge != null) {
                            fontLarge.visible = false;
                        }
                        Util.fillArray(levelCoords[i], 0);
                    }
                    break;

                case 3:
                    if (actionState == 6 || actionState == 7) {
                        break;
                    }
                    levelCoords[i][8]--;
                    // [9] is the tick count at which type 3 resolves. Because [8] is compared with
                    // < [9], [9] must be at or below 0 for the flight and attach steps to run
                    // first.
                    if (levelCoords[i][8] < levelCoords[i][9]) {
                        // Moves 12 px (786432 in 16.16) left. A type-5 pillar is then spawned from
                        // y 0 down to this y, on layer 2, lasting 28 ticks.
                        levelCoords[i][1] -= 786432;
                        addProjectile(5, levelCoords[i][1], 0,
                                levelCoords[i][1], levelCoords[i][2],
                                2, 0, 28, 1);
                        // Every other type-3 slot is freed as well, so only one such strike
                        // resolves.
                        for (int k = 0; k < levelCoords.length; k++) {
                            if (levelCoords[k][0] == 3) {
                                Util.fillArray(levelCoords[k], 0);
                            }
                        }
                        followTarget.offsetY = 3;
                    } else if (levelCoords[i][8] > 0) {
                        levelCoords[i][1] += levelCoords[i][4];
                        levelCoords[i][2] += levelCoords[i][5];
                    } else if (levelCoords[i][8] == 0) {
                        levelCoords[i][1] += GameScreen.player.x;
                        levelCoords[i][2] += GameScreen.player.y;
                    }
                    // [10] counts ticks up to 24. Draw uses it to pick the cell: below 12 gives
                    // frame 3, below 18 gives frame 2, otherwise frame 1.
                    levelCoords[i][10]++;
                    if (levelCoords[i][10] > 24) {
                        levelCoords[i][10] = 24;
                    }
                    break;

                case 4:
                    if (actionState == 6 || actionState == 7) {
                        break;
                    }
                    levelCoords[i][8]--;
                    if (levelCoords[i][8] < levelCoords[i][9]) {
                        Util.fillArray(levelCoords[i], 0);
                        followTarget.offsetY = 3;
                    } else if (levelCoords[i][8] > 0) {
                        levelCoords[i][6] += levelCoords[i][4];
                        // [10] steps up once every -[9]/3 ticks while [6] grows, and steps down at
                        // the same rate once [8] is negative. This means [9] must be -3 or lower,
                        // or the modulo divides by zero.
                        if (levelCoords[i][8]
                                % (-levelCoords[i][9] / 3) == 0) {
                            levelCoords[i][10]++;
                        }
                    } else if (levelCoords[i][8] < 0) {
                        if (-levelCoords[i][8]
                                % (-levelCoords[i][9] / 3) == 0) {
                            levelCoords[i][10]--;
                        }
                        levelCoords[i][6] -= levelCoords[i][4];
                        int dist = Util.distance(GameScreen.player.x >> 16,
                                GameScreen.player.y >> 16,
                                followTarget.x >> 16,
                                followTarget.y >> 16);
                        // The damage radius shrinks as [10] rises: [10] = 1 gives 72 px and [10] =
                        // 3 gives 24 px.
                        int radius = (4 - levelCoords[i][10]) * 24;
                        if (dist <= radius) {
                            damagePlayer(40);
                        }
                        alertNearby(followTarget, 10, 40, radius);
                    }
                    break;

                case 5:
                    if (actionState == 6 || actionState == 7) {
                        break;
                    }
                    levelCoords[i][8]--;
                    if (levelCoords[i][8] > 0) {
                        // Damage is checked once, on the first update after a 28-tick pillar is
                        // added (28 minus 1). A pillar with a different duration never deals
                        // damage.
                        if (levelCoords[i][8] == 27) {
                            int pBoxMinX = (GameScreen.player.x >> 16)
                                    + GameScreen.playerSprite.getBoxValue((byte) 0, 1);
                            int pBoxMinY = (GameScreen.player.y >> 16)
                                    + GameScreen.playerSprite.getBoxValue((byte) 1, 1);
                            int pBoxMaxX = (GameScreen.player.x >> 16)
                                    + GameScreen.playerSprite.getBoxValue((byte) 2, 1);
                            int pBoxMaxY = (GameScreen.player.y >> 16)
                                    + GameScreen.playerSprite.getBoxValue((byte) 3, 1);
                            int pillarLeft = levelCoords[i][1] >> 16;
                            int pillarTop = levelCoords[i][2] >> 16;
                            // The pillar is 24 px wide and runs from its top at [2] down to the
                            // end y stored in [7].
                            int pillarRight = pillarLeft + 24;
                            int pillarBottom = levelCoords[i][7] >> 16;
                            if (pBoxMaxX >= pillarLeft
                                    && pBoxMinX <= pillarRight
                                    && pBoxMaxY >= pillarTop
                                    && pBoxMinY <= pillarBottom) {
                                damagePlayer(40);
                            }
                            for (int m = activeCount - 1; m >= 0; m--) {
                                Actor spawn = activeActors[m];
                                // Actors with offsetY 2 are hit only while their model plays
                                // sequence 7.
                                if (spawn.offsetY != 6
                                        && spawn.offsetY != 8
                                        && spawn.offsetY != -1
                                        && (spawn.offsetY != 2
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
                        Util.fillArray(levelCoords[i], 0);
                    }
                    break;

                case 6:
                    // Type 6 has no movement. It only waits out [8] ticks and is drawn until then.
                    levelCoords[i][8]--;
                    if (levelCoords[i][8] >= 0) {
                        break;
                    }
                    Util.fillArray(levelCoords[i], 0);
                    break;

                case 7:
                case 8:
                case 9:
                    levelCoords[i][8]--;
                    if (levelCoords[i][8] > 0) {
                        levelCoords[i][1] += levelCoords[i][4];
                        levelCoords[i][2] += levelCoords[i][5];
                    } else {
                        Util.fillArray(levelCoords[i], 0);
                    }
                    break;
            }
        }
    }

    public static final void resetProjectiles() {
        if (levelCoords == null) {
            return;
        }
        for (int i = 0; i < levelCoords.length; i++) {
            // Only the type and tick count are cleared. The other fields keep their old values
            // until addProjectile overwrites them or the slot is freed with fillArray. Only
            // fontLarge is hidden here; fontSmall and chargeAnim keep their state.
            levelCoords[i][0] = 0;
            levelCoords[i][8] = 0;
        }
        if (fontLarge != null) {
            fontLarge.visible = false;
        }
    }

    public static final void drawProjectiles(int mapLayer) {
        GraphicsContext g = Engine.getSettings();
        if (levelCoords == null) {
            return;
        }

        for (int i = 0; i < levelCoords.length; i++) {
            // [3] is a bit mask, so a projectile is drawn on every layer whose bit it shares with
            // mapLayer. Freed slots have type 0 and match no case below.
            if ((levelCoords[i][3] & mapLayer) == 0) {
                continue;
            }

            switch (levelCoords[i][0]) {
                case 1: {
                    int drawX = (levelCoords[i][1] >> 16) - GameScreen.cameraX;
                    int drawY = (levelCoords[i][2] >> 16) - GameScreen.cameraY;
                    // The trail runs back one tick of velocity, using whole-pixel parts only.
                    int prevX = drawX - (levelCoords[i][4] >> 16);
                    int prevY = drawY - (levelCoords[i][5] >> 16);

                    switch (levelCoords[i][10]) {
                        case 0:
                            g.setColor(16700346);
                            g.drawLine(drawX, drawY, prevX, prevY);
                            g.setColor(7153921);
                            g.drawLine(drawX, drawY + 1, prevX, prevY + 1);
                            g.setColor(9937057);
                            // The 2x2 head is drawn on the leading side, chosen by the sign of the
                            // horizontal speed.
                            if (levelCoords[i][4] > 0) {
                                g.fillRect(drawX, drawY, 2, 2);
                            } else {
                                g.fillRect(drawX - 2, drawY, 2, 2);
                            }
                            break;
                        case 1:
                            if (fontSmall != null) {
                                fontSmall.paint(-GameScreen.cameraX, -GameScreen.cameraY);
                            }
                            break;
                        case 2:
                            if (fontSmall != null) {
                                // The shadow x follows fontSmall, while y stays on the slot
                                // position, which only moves vertically.
                                drawX = fontSmall.xOffset - GameScreen.cameraX;
                            }
                            g.setColor(0x404040);
                            g.fillArc(drawX - 12, drawY - 6, 24, 12, 0, 360);
                            break;
                        case 3:
                        case 4:
                            if (chargeAnim != null) {
                                chargeAnim.paint(-GameScreen.cameraX, -GameScreen.cameraY);
                            }
                            break;
                    }
                }
                break;

                case 2:
                    if (levelCoords[i][8] >= 0 && fontLarge != null) {
                        fontLarge.paint(0, 0);
                    }
                    break;

                case 3: {
                    int frame = 0;
                    int drawX = 0;
                    int drawY = 0;
                    // Image 23 holds 4 cells side by side, and each one is centred on the
                    // position.
                    int frameWidth = Resources.imageWidth(23) / 4;
                    int frameHeight = Resources.imageHeight(23);

                    if (levelCoords[i][8] > 0) {
                        frame = 1;
                        if (levelCoords[i][10] < 12) {
                            frame = 3;
                        } else if (levelCoords[i][10] < 18) {
                            frame = 2;
                        }
                        // While [8] > 0, [1]/[2] are offsets from the player, so the player
                        // position is added back before shifting.
                        drawX = (GameScreen.player.x + levelCoords[i][1]
                                >> 16) - GameScreen.cameraX;
                        drawY = (GameScreen.player.y + levelCoords[i][2]
                                >> 16) - GameScreen.cameraY;
                    } else {
                        // After landing, the cell alternates between 0 and 1 with the low bit of
                        // GameScreen.id.
                        frame = GameScreen.id & 1;
                        drawX = (levelCoords[i][1]
                                >> 16) - GameScreen.cameraX;
                        drawY = (levelCoords[i][2]
                                >> 16) - GameScreen.cameraY;
                    }

                    if (Resources.images[23] != null) {
                        Util.drawImageCell(
                                Resources.images[23],
                                drawX - frameWidth / 2,
                                drawY - frameHeight / 2,
                                4, 1, frame, 0);
                    }
                    break;
                }

                case 4: {
                    int drawX = (levelCoords[i][1]
                            >> 16) - GameScreen.cameraX;
                    int drawY = (levelCoords[i][2]
                            >> 16) - GameScreen.cameraY;
                    int startRadius = 0;
                    int endRadius = levelCoords[i][10];

                    // Once [8] is negative, the rings from 3 - [10] out to 3 are drawn, and the
                    // innermost one is shown in red with frame 1.
                    if (levelCoords[i][8] < 0) {
                        startRadius = 3 - levelCoords[i][10];
                        endRadius = 3;
                    }

                    int color = 0;
                    for (int r2 = startRadius; r2 <= endRadius; r2++) {
                        int frame;
                        if (levelCoords[i][8] < 0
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
                                int physX = cx + GameScreen.cameraX;
                                int physY = cy + GameScreen.cameraY;
                                color = GameScreen.mainLayer.getFlagsAt(physX, physY);
                                // A cell is drawn only where getFlagsAt returns something other
                                // than -1 and none of the bits in 0xf0000 are set.
                                if (color != -1 && (color & 0xf0000) == 0) {
                                    Util.drawImageCell(
                                            Resources.images[21], cx, cy,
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
                                    cx + GameScreen.cameraX, lineY + GameScreen.cameraY);
                            if (color != -1 && (color & 0xf0000) == 0) {
                                Util.drawImageCell(Resources.images[21],
                                        cx, lineY, 2, 1, frame, 0);
                            }
                        }

                        // vertical cells
                        int lineX = drawX - 12;
                        for (int ly = -1; ly <= 1; ly += 2) {
                            int cy = drawY + ly * radius - 12;
                            color = GameScreen.mainLayer.getFlagsAt(
                                    lineX + GameScreen.cameraX, cy + GameScreen.cameraY);
                            if (color != -1 && (color & 0xf0000) == 0) {
                                Util.drawImageCell(Resources.images[21],
                                        lineX, cy, 2, 1, frame, 0);
                            }
                        }
                    }
                    break;
                }

                case 5:
                    if (levelCoords[i][8] > 0) {
                        int drawX = (levelCoords[i][1]
                                >> 16) - GameScreen.cameraX;
                        int drawY = (levelCoords[i][2]
                                >> 16) - GameScreen.cameraY;
                        int bottomY = (levelCoords[i][7]
                                >> 16) - GameScreen.cameraY;
                        int pillarW = 24;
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
                    if (levelCoords[i][8] >= 0) {
                        int drawX = (levelCoords[i][1]
                                >> 16) - GameScreen.cameraX;
                        int drawY = (levelCoords[i][2]
                                >> 16) - GameScreen.cameraY;
                        if (GameScreen.pointerId == 1) {
                            g.setColor(0xc0c0c0);
                        } else {
                            g.setColor(1156001);
                        }
                        // The arc goes on the left when [10] is 0 and on the right otherwise.
                        g.fillArc(drawX, drawY, 12, 4, 0, 360);
                        if (levelCoords[i][10] == 0) {
                            g.fillArc(drawX - 6, drawY,
                                    12, 4, 90, 180);
                        } else {
                            g.fillArc(drawX + 6, drawY,
                                    12, 4, 270, 180);
                        }
                    }
                    break;

                case 7:
                    if (levelCoords[i][9] != 0) {
                        Resources.clearInputBuffer();
                    }
                    // [9] is appended whether or not the buffer was cleared first, so a 0 adds to
                    // whatever the buffer already holds.
                    Resources.inputBuffer.append(levelCoords[i][9]);
                    break;

                case 8:
                    if (levelCoords[i][9] != 0) {
                        TextRenderer.drawString(
                                levelCoords[i][10],
                                Resources.messages[levelCoords[i][9]],
                                levelCoords[i][1],
                                levelCoords[i][2],
                                17);
                    }
                    break;

                case 9:
                    // Only positive amounts are shown, drawn as "+", a space and the number.
                    if (levelCoords[i][9] != 0
                            && levelCoords[i][9] > 0) {
                        Resources.clearInputBuffer();
                        Resources.inputBuffer.append(
                                levelCoords[i][0] == 9 ? "+" : "");
                        Resources.inputBuffer.append(" ");
                        Resources.inputBuffer.append(levelCoords[i][9]);
                        TextRenderer.drawString(
                                levelCoords[i][10],
                                Resources.inputBuffer.toString(),
                                levelCoords[i][1],
                                levelCoords[i][2],
                                17);
                    }
                    break;
            }
        }
    }
}
