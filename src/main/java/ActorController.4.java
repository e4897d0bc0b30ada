/**
 * Computer-controlled actor movement and animation.
 */
public class ActorController extends GameScreen {
    public static Actor[] panelSlots = new Actor[6];
    public static Actor leadActor;
    public static Actor rightPanel;
    static Actor[] actors = new Actor[64];
    static int actorCount;

    static final boolean updateActor(Actor o) {
        // Distances here are 16.16 fixed point, so a sprite width of 40 gives a spacing of 40 <<
        // 16 = 2621440.
        int mindist = o.getSpriteWidth() << 16;

        switch (o.kind) {
            case 1: // panel AI
            case 6:
            case 9: {
                // Before any drafting, fill the right slot 0 from an outer slot. Slots 2 and 3 are
                // tried first, then 4 and 5, and slot 1 only when the left spot lies past the
                // layer's left edge.
                if (panelSlots[0] == null && isVisibleX(playerState.x + mindist)) {
                    if (panelSlots[2] != null && isVisibleX(playerState.x + 2 * mindist / 3)) {
                        panelSlots[0] = panelSlots[2];
                        panelSlots[2] = null;
                    }
                    else if (panelSlots[3] != null && isVisibleX(playerState.x + 2 * mindist / 3)) {
                        panelSlots[0] = panelSlots[3];
                        panelSlots[3] = null;
                    }
                    else if (panelSlots[4] != null && isVisibleX(playerState.x - 2 * mindist / 3)) {
                        panelSlots[0] = panelSlots[4];
                        panelSlots[4] = null;
                    }
                    else if (panelSlots[5] != null && isVisibleX(playerState.x - 2 * mindist / 3)) {
                        panelSlots[0] = panelSlots[5];
                        panelSlots[5] = null;
                    }
                    else if (panelSlots[1] != null && playerState.x - mindist < 0) {
                        panelSlots[0] = panelSlots[1];
                        panelSlots[1] = null;
                    }
                }

                // This mirrors the block above for the left slot 1. Slots 4 and 5 are tried first,
                // then 2 and 3, and slot 0 only when the right spot lies past the layer's right
                // edge.
                if (panelSlots[1] == null && isVisibleX(playerState.x - mindist)) {
                    if (panelSlots[4] != null && isVisibleX(playerState.x - 2 * mindist / 3)) {
                        panelSlots[1] = panelSlots[4];
                        panelSlots[4] = null;
                    }
                    else if (panelSlots[5] != null && isVisibleX(playerState.x - 2 * mindist / 3)) {
                        panelSlots[1] = panelSlots[5];
                        panelSlots[5] = null;
                    }
                    else if (panelSlots[2] != null && isVisibleX(playerState.x + 2 * mindist / 3)) {
                        panelSlots[1] = panelSlots[2];
                        panelSlots[2] = null;
                    }
                    else if (panelSlots[3] != null && isVisibleX(playerState.x + 2 * mindist / 3)) {
                        panelSlots[1] = panelSlots[3];
                        panelSlots[3] = null;
                    }
                    else if (panelSlots[0] != null && playerState.x + mindist > (mainLayer.width << 16)) {
                        panelSlots[1] = panelSlots[0];
                        panelSlots[0] = null;
                    }
                }

                // is actor in any panel place yet ?
                boolean arigged = false;
                // An actor should sit in at most one slot, so a single match marks it as placed.
                for (int i = panelSlots.length - 1; i >= 0; i--) {
                    if (panelSlots[i] == o) {
                        arigged = true;
                    }
                }

                // draft if not
                if (!arigged) {
                    // Drafting can fail when every free slot's position is off screen. The actor
                    // then matches no slot below, and the method returns false.
                    assignSlot(panelSlots, o);
                }

                if (panelSlots[0] == o) {
                    if (isVisibleX(playerState.x + mindist)) { // is the slot position visible?
                        o.moveX = playerState.x + mindist;
                        o.moveY = playerState.y;
                    }
                    else {
                        // try to find a free place. Layout:
                        // 0 --> right
                        // 1 --> left
                        // 2 --> upper right
                        // 3 --> lower right
                        // 4 --> upper left
                        // 5 --> lower left
                        if (assignSlot(panelSlots, o)) {
                            // assignSlot never hands back slot 0 here, because it only fills empty
                            // slots. The actor now holds its new slot, and the old one is cleared.
                            panelSlots[0] = null; // free this slot
                        }
                        else {
                            // retreat
                            o.moveX = playerState.x - mindist;
                            // 1572864 is 24 << 16, so the actor retreats 24 pixels below the
                            // player. Only the lower bound is clamped, to the layer height.
                            o.moveY = playerState.y + 1572864;
                            if (o.moveY > (mainLayer.height << 16)) {
                                o.moveY = (mainLayer.height << 16);
                            }
                        }
                    }
                }
                else if (panelSlots[1] == o) {
                    // is the slot position visible?
                    if (isVisibleX(playerState.x - mindist)) {
                        // Coming from the right, the actor first moves straight above or below the
                        // player. This keeps it from crossing the player on its way to the left
                        // spot. It goes down when at or below the player's y.
                        if (o.x > playerState.x) { // actor right of player?
                            int dir = o.y >= playerState.y ? 1 : -1;
                            o.moveX = playerState.x;
                            o.moveY = playerState.y + dir * 1572864;
                            if (o.moveY > (mainLayer.height << 16)) {
                                o.moveY = (mainLayer.height << 16);
                            }
                        }
                        else if (o.x <= playerState.x) {
                            // try to stay on player
                            o.moveX = playerState.x - mindist;
                            o.moveY = playerState.y;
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
                        if (assignSlot(panelSlots, o)) {
                            panelSlots[1] = null; // free this slot
                        }
                        else {
                            // retreat
                            o.moveX = playerState.x + mindist;
                            o.moveY = playerState.y + 1572864;
                            if (o.moveY > (mainLayer.height << 16)) {
                                o.moveY = (mainLayer.height << 16);
                            }
                        }
                    }
                }
                else if (panelSlots[2] == o) {
                    // is the slot position visible?
                    if (isVisibleX(playerState.x + 2 * mindist / 3)) {
                        o.moveX = playerState.x + 2 * mindist / 3;
                        // 2097152 is 32 << 16, which places the upper slots 32 pixels above the
                        // player. The lower slots sit 32 pixels below, clamped to the layer
                        // height.
                        o.moveY = playerState.y - 2097152;
                    }
                    else {
                        // try to find a free place. Layout:
                        // 0 --> right
                        // 1 --> left
                        // 2 --> upper right
                        // 3 --> lower right
                        // 4 --> upper left
                        // 5 --> lower left
                        if (assignSlot(panelSlots, o)) {
                            panelSlots[2] = null; // free this slot
                        }
                        else {
                            // retreat
                            o.moveX = playerState.x - 2 * mindist / 3;
                            o.moveY = playerState.y - 1572864;
                        }
                    }
                }
                else if (panelSlots[3] == o) {
                    // is the slot position visible?
                    if (isVisibleX(playerState.x + 2 * mindist / 3)) {
                        o.moveX = playerState.x + 2 * mindist / 3;
                        o.moveY = playerState.y + 2097152;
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
                        if (assignSlot(panelSlots, o)) {
                            panelSlots[3] = null; // free this slot
                        }
                        else {
                            // retreat
                            o.moveX = playerState.x - 2 * mindist / 3;
                            o.moveY = playerState.y + 1572864;
                            if (o.moveY > (mainLayer.height << 16)) {
                                o.moveY = (mainLayer.height << 16);
                            }
                        }
                    }
                }
                else if (panelSlots[4] == o) {
                    // is the slot position visible?
                    if (isVisibleX(playerState.x - 2 * mindist / 3)) {
                        // Slot 4 uses the same detour as slot 1, passing above or below the player
                        // before reaching the upper-left spot.
                        if (o.x > playerState.x) { // actor right of player?
                            int dir = o.y >= playerState.y ? 1 : -1;
                            o.moveX = playerState.x;
                            o.moveY = playerState.y + dir * 1572864;
                            if (o.moveY > (mainLayer.height << 16)) {
                                o.moveY = (mainLayer.height << 16);
                            }
                        }
                        else if (o.x <= playerState.x) {
                            o.moveX = playerState.x - 2 * mindist / 3;
                            o.moveY = playerState.y - 2097152;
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
                        if (assignSlot(panelSlots, o)) {
                            panelSlots[4] = null; // free this slot
                        }
                        else {
                            // retreat
                            o.moveX = playerState.x + 2 * mindist / 3;
                            o.moveY = playerState.y - 1572864;
                        }
                    }
                }
                else if (panelSlots[5] == o) {
                    // is the slot position visible?
                    if (isVisibleX(playerState.x - 2 * mindist / 3)) {
                        if (o.x > playerState.x) { // actor right of player?
                            int dir = o.y >= playerState.y ? 1 : -1;
                            o.moveX = playerState.x;
                            o.moveY = playerState.y + dir * 1572864;
                        }
                        else if (o.x <= playerState.x) {
                            o.moveX = playerState.x - 2 * mindist / 3;
                            o.moveY = playerState.y + 2097152;
                        }
                        // Here the clamp follows both branches, because either one can push moveY
                        // below the layer.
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
                        if (assignSlot(panelSlots, o)) {
                            panelSlots[5] = null; // free this slot
                        }
                        else {
                            // retreat
                            o.moveX = playerState.x + 2 * mindist / 3;
                            o.moveY = playerState.y + 1572864;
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
                if (leadActor != o && rightPanel != o) {
                    if (leadActor == null && isVisibleX(playerState.x + mindist)) {
                        leadActor = o;
                    }
                    else if (rightPanel == null && isVisibleX(playerState.x - mindist)) {
                        rightPanel = o;
                    }
                }

                if (leadActor == o) {
                    o.moveX = playerState.x + mindist;
                    o.moveY = playerState.y;

                    // When the right spot scrolls off screen, the minion swaps to the free left
                    // place. If that place is taken, it moves to 4/5 of the spacing on the left
                    // and 24 pixels lower.
                    if (!isVisibleX(playerState.x + mindist)) {
                        if (rightPanel == null) {
                            leadActor = null;
                            rightPanel = o;
                        }
                        else {
                            o.moveX = playerState.x - 4 * mindist / 5;
                            o.moveY += 1572864;
                            if (o.moveY > (mainLayer.height << 16)) {
                                o.moveY = (mainLayer.height << 16);
                            }
                        }
                    }
                }
                else if (rightPanel == o) {
                    if (o.x > playerState.x) { // actor right of player?
                        // The detour is 2 * 24 = 48 pixels, twice as far as the panel slots use.
                        int dir = o.y >= playerState.y ? 2 : -2;
                        o.moveX = playerState.x;
                        o.moveY = playerState.y + dir * 1572864;
                        if (o.moveY > (mainLayer.height << 16)) {
                            o.moveY = (mainLayer.height << 16);
                        }
                    }
                    else if (o.x <= playerState.x) {
                        o.moveX = playerState.x - mindist;
                        o.moveY = playerState.y;
                    }
                    // This visibility check runs after the target is set. A swap to leadActor
                    // therefore only takes effect on the next update.
                    if (!isVisibleX(playerState.x - mindist)) {
                        if (leadActor == null) {
                            leadActor = o;
                            rightPanel = null;
                        }
                        else {
                            o.moveX = playerState.x + 4 * mindist / 5;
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
                    MathUtils.distance(o.x >> 16, o.y >> 16, playerState.x >> 16, playerState.y >> 16) > o.getSpriteHeight()) {
                    mindist = o.getSpriteHeight() << 16;
                }

                // set correct target offet
                if (o.kind == 14) {
                    o.moveY = playerState.y;
                }
                else {
                    // The actor keeps its own row while it is within mindist vertically. Otherwise
                    // it is pulled to the band edge, and only the lower edge is clamped.
                    o.moveY = o.y;
                    if (o.y > playerState.y + mindist) {
                        o.moveY = playerState.y + mindist;
                        if (o.moveY > (mainLayer.height << 16)) {
                            o.moveY = (mainLayer.height << 16);
                        }
                    }
                    else if (o.y < playerState.y - mindist) {
                        o.moveY = playerState.y - mindist;
                    }
                }

                // right of player?
                if (o.x > playerState.x) {
                    // Kind 4 ignores visibility and always takes the side it is on.
                    if (isVisibleX(playerState.x + mindist) || o.kind == 4) {
                        // is actor already inside the region?
                        if (o.x >= playerState.x + mindist && o.x < playerState.x + (o.getSpriteHeight() << 16)) {
                            o.moveX = o.x;
                        }
                        else {
                            o.moveX = playerState.x + mindist;
                        }
                    }
                    else {
                        o.moveX = playerState.x - mindist;
                    }
                }
                else {
                    if (isVisibleX(playerState.x - mindist) || o.kind == 4) {
                        // is actor already inside the region?
                        if (o.x <= playerState.x - mindist && o.x > playerState.x - (o.getSpriteHeight() << 16)) {
                            o.moveX = o.x;
                        }
                        else {
                            o.moveX = playerState.x - mindist;
                            // For kind 14, a left target at or below x = 120 pixels flips to the
                            // right side of the player.
                            if (o.kind == 14 && o.moveX >> 16 <= 120) {
                                o.moveX = playerState.x + mindist;
                            }
                        }
                    }
                    else {
                        o.moveX = playerState.x + mindist;
                    }

                }

                break;
            }
            case 5: {
                o.moveY = o.y;
                // too close to the player?
                if (Math.abs(o.x - playerState.x) <= o.getSpriteHeight() << 16) {
                    // When the actor is within its sprite height of the player, it picks a random
                    // side. The side is forced back inside 0 to the layer width, then offsetY is
                    // set to 12.
                    int dir = MathUtils.randomRange(0, 100) < 50 ? 1 : -1;
                    if (playerState.x + dir * mindist < 0) {
                        dir = 1;
                    }
                    else if (playerState.x + dir * mindist > mainLayer.width << 16) {
                        dir = -1;
                    }
                    o.moveX = playerState.x + dir * mindist;
                    o.offsetY = 12;
                }
                else if (Math.abs(o.x - playerState.x) > mindist) {
                    int dir = o.x > playerState.x ? 1 : -1;
                    if (playerState.x + dir * mindist < 0) {
                        dir = 1;
                    }
                    else if (playerState.x + dir * mindist > mainLayer.width << 16) {
                        dir = -1;
                    }
                    o.moveX = playerState.x + dir * mindist;
                }
                break;
            }
            case 13: {
                // attack range below 1000: hold position
                if (o.attackRange < 1000) {
                    o.moveX = o.x;
                    o.moveY = o.y;
                    return true;
                }

                o.moveY = playerState.y;

                if (o.x < playerState.x) {
                    if (playerState.x - mindist > 0) {
                        o.moveX = playerState.x - mindist;
                    }
                    else {
                        o.moveX = playerState.x + mindist;
                    }
                }
                else {
                    if (playerState.x + mindist < (mainLayer.width << 16)) {
                        o.moveX = playerState.x + mindist;
                    }
                    else {
                        o.moveX = playerState.x - mindist;
                    }
                }

                break;
            }
            case 15: {
                o.moveY = o.y;
                // 3145728 is 48 << 16, so the random jitter spans ±48 pixels. Sequence 5 gets a
                // 50% chance of jitter, and otherwise there is a 40% chance when inside the band.
                if (o.model.sequenceIndex == 5 && MathUtils.randomRange(0, 100) < 50) {
                    o.moveY = o.y + MathUtils.randomRange(-3145728, 3145728);
                }
                else if (o.y > playerState.y + mindist) {
                    o.moveY = playerState.y + mindist;
                }
                else if (o.y < playerState.y - mindist) {
                    o.moveY = playerState.y - mindist;
                }
                else if (MathUtils.randomRange(0, 100) < 40) {
                    o.moveY = o.y + MathUtils.randomRange(-3145728, 3145728);
                }

                if (o.moveY > (mainLayer.height << 16)) {
                    o.moveY = (mainLayer.height << 16);
                }

                o.moveX = o.x;
                if (o.x > playerState.x) {
                    // With a 10% chance, or when the near side would leave the layer, the actor
                    // crosses to the other side of the player.
                    if (playerState.x + mindist <= (mainLayer.width << 16) &&
                        MathUtils.randomRange(0, 100) >= 10) {
                        o.moveX = playerState.x + mindist;
                    }
                    else {
                        o.moveX = playerState.x - mindist;
                    }
                }
                else {
                    if (playerState.x - mindist >= 0 && MathUtils.randomRange(0, 100) >= 10) {
                        o.moveX = playerState.x - mindist;
                    }
                    else {
                        o.moveX = playerState.x + mindist;
                    }
                }

                break;
            }
        }

        // check for actor collisions
        int collexp = findEntityIndex(o, o.moveX >> 16, o.moveY >> 16, -9, false);
        if (collexp != -1) {
            // Kinds 13 and 4 also flip to the opposite horizontal side, clamped to 0 through the
            // layer width.
            if (o.kind == 13 || o.kind == 4) {
                o.moveX = playerState.x + (o.x < playerState.x ? mindist : -mindist);

                if (o.moveX > (mainLayer.width << 16)) {
                    o.moveX = (mainLayer.width << 16);
                }

                if (o.moveX < 0) {
                    o.moveX = 0;
                }
            }

            if (o.y < actors[collexp].y) {
                // The actor is placed so it rests just on top of the other entity, using the other
                // model's minimum y.
                o.moveY = actors[collexp].y - (-actors[collexp].model.getMinY() << 16);
            }
            else {
                // Below the other entity, the gap is the other model's max y plus this model's
                // negative min y plus 1. The shift applies to the whole sum.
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
     * Free slots are tried in order 0 to 5, and each must have a visible position. Slots 2 and 3
     * share one x test, as do slots 4 and 5. Returns false when nothing was assigned, leaving the
     * array unchanged.
     */
    public static boolean assignSlot(Actor[] slots, Actor actor) {
        int mindist = actor.getSpriteWidth() << 16;
        if (slots[0] == null && isVisibleX(playerState.x + mindist)) {
            // is slot 0 empty?
            slots[0] = actor;
        }
        else if (slots[1] == null && isVisibleX(playerState.x - mindist)) {
            // is slot 1 empty?
            slots[1] = actor;
        }

        else if (slots[2] == null && isVisibleX(playerState.x + 2 * mindist / 3)) {
            // is slot 2 empty?
            slots[2] = actor;
        }
        else if (slots[3] == null && isVisibleX(playerState.x + 2 * mindist / 3)) {
            // is slot 3 empty?
            slots[3] = actor;
        }
        else if (slots[4] == null && isVisibleX(playerState.x - 2 * mindist / 3)) {
            // is slot 4 empty?
            slots[4] = actor;
        }
        else if (slots[5] == null && isVisibleX(playerState.x - 2 * mindist / 3)) {
            // is slot 5 empty?
            slots[5] = actor;
        }
        else {
            return false;
        }
        return true;
    }

    public static int getTypeDistance(int type) {
        switch (type) {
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

        // Types with no listed distance, such as 4, return Integer.MIN_VALUE, so callers must
        // treat that as "none".
        return Integer.MIN_VALUE;
    }

    static final void addActor(Actor a) {
        if (a == null) {
            return;
        }
        // The model is built before the actor is stored, so every stored actor has one. Storage
        // holds at most 64 actors.
        a.model = a.buildModel();
        actors[actorCount++] = a;
    }

    static final int indexOfTag(int tag) {
        // These lookups scan the whole array, not only up to actorCount, and return the first
        // match or -1.
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].tileW == tag) {
                return i;
            }
        }
        return -1;
    }

    static final int indexOfGroup(int group) {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].offsetX == group) {
                return i;
            }
        }
        return -1;
    }

    static final int indexOfModel(Sprite model) {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].category == 2 &&
                actors[i].model == model) {
                return i;
            }
        }
        return -1;
    }

    static final void updateAllActors() {
        for (int i = 0; i < actorCount; i++) {
            updateActorAt(i);
        }
    }

    static final void stepActor(Actor e, Sprite model, int mov, byte spritemirror) {
        model.visible = true;

        // pathIndex counts down once per update. When it reaches 0, frameIndex is set to -1.
        if (e.pathIndex > 0) {
            e.pathIndex--;
            if (e.pathIndex == 0) {
                e.frameIndex = -1;
            }
        }

        switch (mov) {
            case 1:
                // continuous drifting
                boolean isdrifting = true;

                if (e.y < e.moveY) {
                    // 471859 is about 7.2 << 16, so the actor drifts about 7.2 pixels per update
                    // on each axis. Each step is clamped so it never overshoots the target.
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
                    // The facing follows horizontal motion only. With no x movement, the passed-in
                    // mirror value is kept.
                    spritemirror = 0;
                }
                else if (e.x > e.moveX) {
                    e.x -= 471859;
                    if (e.x < e.moveX) {
                        e.x = e.moveX;
                    }
                    spritemirror = 1;
                }

                // On arrival, offsetY and pauseRequested are cleared, and the idle sequence 0 is
                // chosen.
                if (e.x == e.moveX && e.y == e.moveY) {
                    isdrifting = false;
                    e.offsetY = 0;
                    pauseRequested = false;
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

    static final void animateActor(Actor e, Sprite model, int mov) {
        model.visible = true;

        if (e.pathIndex > 0) {
            e.pathIndex--;
            if (e.pathIndex == 0) {
                e.frameIndex = -1;
            }
        }

        switch (mov) {
            case -1:
                model.visible = false;
                break;
            case 2:
                model.update();
                // A frame of -1 marks the end of a sequence. Sequences then advance one by one and
                // wrap back to 0 after the last.
                if (model.getFrame() == -1) {
                    e.offsetY = 0;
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
                    e.offsetY = -1;
                }
                break;
            default:
                model.update();
                break;
        }

    }

    static final void runActorState(Actor e, Sprite model, int mov) {
        model.visible = false;
        switch (mov) {
            case 0: // stationary
                model.visible = true;
                model.update();

                if (Sprite.boxContainsPoint(
                    e.model, e.x >> 16, e.y >> 16,
                    levelMap, playerState.x >> 16, playerState.y >> 16)) {
                    if (model.getSequenceCount() > 1) {
                        if (e.kind == 1 ||
                            e.kind == 0) {
                            e.offsetY = 1;
                            // Addition binds tighter than the shift, so the screen center (originX
                            // + half the width) is converted as a whole: a center of 120 gives 120
                            // << 16.
                            e.moveX = originX + (GameCanvas.screenWidth / 2) << 16;
                            // The same precedence applies here: originY + 2 + model height is
                            // shifted as one value.
                            e.moveY = originY + 2 + e.model.getHeight() << 16;
                            // Case 1 decrements pathIndex before checking below 0. Starting from
                            // 13, the fly-in therefore lasts 14 updates, which is why each step is
                            // 1/14 of the distance.
                            e.pathIndex = 13;
                            e.boundX = ((e.moveX) - e.x) / 14;
                            e.boundY = ((e.moveY) - e.y) / 14;
                        }
                        else {
                            model.startSequence(1);
                            e.offsetY = 6;
                        }
                    }
                    else {
                        e.offsetY = -1;
                    }

                    switch (e.kind) {
                        case 0:
                            // add to hint list
                            for (int d = 0; d < GameProgress.rowHintRecords.length; d++) {
                                if (GameProgress.rowHintRecords[d][0] != 0) {
                                    continue;
                                }

                                // The running total grows by 100 per pickup and is copied into the
                                // player's energy, not added to it.
                                rowHintA += 100;
                                playerState.energy = rowHintA;

                                GameProgress.rowHintRecords[d][0] = levelNumber + 1;
                                GameProgress.rowHintRecords[d][1] = e.x;
                                break;
                            }
                            SoundManager.play(11);
                            break;
                        case 1:
                            // add to hint list
                            for (int d = 0; d < GameProgress.colHintRecords.length; d++) {
                                if (GameProgress.colHintRecords[d][0] != 0) {
                                    continue;
                                }

                                // The same pattern sets the player's attackRange from the column
                                // total.
                                colHintB += 100;
                                playerState.attackRange = colHintB;

                                GameProgress.colHintRecords[d][0] = levelNumber + 1;
                                GameProgress.colHintRecords[d][1] = e.x;
                                break;
                            }
                            SoundManager.play(11);
                            break;
                        case 2:
                            for (int d = 0; d < GameProgress.itemRecords.length; d++) {
                                if (GameProgress.itemRecords[d][0] != 0) {
                                    continue;
                                }

                                GameProgress.itemRecords[d][0] = levelNumber + 1;
                                GameProgress.itemRecords[d][1] = e.x;
                                break;
                            }
                            SoundManager.play(12);

                    }
                }

                break;
            case 1:
                model.visible = true;
                model.update();
                e.pathIndex--;
                e.y += e.boundY;
                e.x += e.boundX;
                // When the flight ends, the actor starts sequence 1 with offsetY 6 if it has one.
                // Otherwise offsetY becomes -1.
                if (e.pathIndex < 0) {
                    if (model.getSequenceCount() > 1) {
                        e.offsetY = 6;
                        model.startSequence(1);
                    }
                    else {
                        e.offsetY = -1;
                    }
                }
                break;
            case 6: // dying
                model.visible = true;
                model.update();

                if (model.getFrame() == -1) {
                    e.offsetY = -1;
                }
                break;
        }
    }
}
