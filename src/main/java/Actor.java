/**
 * All fields are public and mutable, and load resets only some of them. Fields such as visible,
 * pathNode, pathStep, pathSpeed, tag, sceneLock and model keep whatever they held before a
 * reload.
 */
public final class Actor
{

    /**
     * Read from an unsigned byte into a signed byte, so stored values 128 to 255 become negative;
     * applyDefaults does its per-kind setup only when this equals 2.
     */
    public byte category;

    /**
     * Only bit 0 is read, by buildModel, where it picks the sprite transform.
     */
    public byte flags;

    /**
     * Holds 0 to 255, because load fills it from an unsigned byte.
     */
    public short modelId;

    public byte initialSequence;

    public byte palette;

    public short offsetX;

    public boolean visible;

    public short pathNode = -1;

    public short pathStep;

    public short pathSpeed;

    public byte state;

    /**
     * Stored in 16.16 fixed point by load, so a read value of 3 becomes 196608 and a read value of
     * -1 becomes -65536.
     */
    public int x;

    public int y;

    /**
     * setVelocity caps this and velocityY at 1572864, which is 24.0 in 16.16, but only from above.
     */
    public int velocityX;

    public int velocityY;

    /**
     * Set only by applyDefaults, so an actor whose category is not 2 keeps whatever speed it had
     * before load.
     */
    public int speed = 0;

    public int moveX;

    public int moveY;

    public short tag;

    /**
     * A value of zero read by load is replaced with the per-kind default when category is 2; a
     * nonzero value is kept.
     */
    public short health;

    public short energy;

    public short damage;

    /**
     * Read as a signed byte, this selects the row in every per-kind switch below, and a value with
     * no case falls back to each switch's fallback return.
     */
    public short kind;

    public int timer;

    public Sprite model;

    public int frameIndex = -1;

    public byte overlayFrame = -1;

    public int[][] frameTable;

    public int sceneLock = 0;

    /**
     * Static, so one value is shared by every Actor.
     */
    public static int defaultStep = 5;

    /**
     * A null array means drawSpeechBubble draws nothing; load sets it back to null.
     */
    public String speechLines[];

    static final int LINE_SPACING = 5;

    public Actor()
    {
    }

    /**
     * Reads the record in a fixed order that must match the data, so inserting or reordering a
     * read shifts every later field; kind is read before applyDefaults runs, which needs it.
     */
    public void load(DataReader reader)
    {
        category = (byte)reader.readUnsignedByte();
        modelId = (short)reader.readUnsignedByte();
        // positions are kept as 16.16 fixed point
        x = reader.readShort() << 16;
        y = reader.readShort() << 16;
        flags = (byte)reader.readUnsignedByte();
        palette = (byte)reader.readUnsignedByte();
        initialSequence = (byte)reader.readUnsignedByte();
        offsetX = (short)reader.readByte();
        state = reader.readByte();
        health = reader.readShort();
        damage = reader.readShort();
        kind = (short)reader.readByte();
        // The runtime counters and frame indices are cleared here, while the health and damage
        // just read are handed to applyDefaults so that zeros in the data pick up per-kind
        // defaults.
        timer = 0;
        energy = 0;
        velocityX = 0;
        velocityY = 0;
        moveX = 0;
        moveY = 0;
        frameIndex = -1;
        speechLines = null;
        overlayFrame = -1;
        applyDefaults(health, damage);
    }

    /**
     * Creates a new Sprite on each call, with zero offsets and palette used as its frame index,
     * then starts initialSequence and calls update once before returning it.
     */
    public Sprite buildModel()
    {
        Sprite sprite = new Sprite(modelId);
        sprite.xOffset = 0;
        sprite.yOffset = 0;
        sprite.frameIndex = palette;
        // Only bit 0 of flags counts: flags 3 gives transform 1 and flags 2 gives 0.
        sprite.transform = (flags & 1) == 0 ? (byte)0 : (byte)1;
        sprite.startSequence(initialSequence);
        sprite.update();
        return sprite;
    }

    /**
     * Values above 1572864 (24.0) are cut down to it, but negative values of any size pass
     * unchanged, for example -2000000 stays -2000000.
     */
    public void setVelocity(int newVelocityX, int newVelocityY)
    {
        if(newVelocityX > 1572864)
            newVelocityX = 1572864;
        if(newVelocityY > 1572864)
            newVelocityY = 1572864;
        velocityX = newVelocityX;
        velocityY = newVelocityY;
    }

    public String getLabel()
    {
        return "";
    }

    /**
     * This has an effect only when category is 2. A kind with no case, including 12, falls to the
     * default branch. The default health values match getDefaultHealth for each kind, so the
     * two switches must be changed together.
     */
    public void applyDefaults(int healthArg, int damageArg)
    {
        if(category == 2)
            switch(kind)
            {
            case 1: // '\001'
                // The checks test the arguments rather than the fields, so with kind 4, health 0
                // and damage 30, health becomes 400, damage stays 30, and speed becomes 550502,
                // about 8.4.
                if(healthArg == 0)
                    health = 50;
                if(damageArg == 0)
                    damage = 7;
                // speed is 16.16 fixed point. For example, 262144 is 4.0, and 267386 is
                // about 4.08.
                speed = 267386;
                break;

            case 2: // '\002'
                if(healthArg == 0)
                    health = 40;
                if(damageArg == 0)
                    damage = 6;
                speed = 267386;
                break;

            case 3: // '\003'
                if(healthArg == 0)
                    health = 30;
                if(damageArg == 0)
                    damage = 8;
                // 314572 is about 4.8, a bit faster than kinds 1 and 2.
                speed = 314572;
                break;

            case 4: // '\004'
                if(healthArg == 0)
                    health = 400;
                if(damageArg == 0)
                    damage = 80;
                speed = 550502;
                break;

            case 5: // '\005'
                if(healthArg == 0)
                    health = 50;
                if(damageArg == 0)
                    damage = 20;
                speed = 235929;
                break;

            case 6: // '\006'
                if(healthArg == 0)
                    health = 75;
                if(damageArg == 0)
                    damage = 15;
                speed = 361758;
                break;

            case 7: // '\007'
                if(healthArg == 0)
                    health = 65;
                if(damageArg == 0)
                    damage = 13;
                speed = 361758;
                break;

            case 8: // '\b'
                if(healthArg == 0)
                    health = 50;
                if(damageArg == 0)
                    damage = 13;
                speed = 440401;
                break;

            case 9: // '\t'
                if(healthArg == 0)
                    health = 60;
                if(damageArg == 0)
                    damage = 12;
                speed = 267386;
                break;

            case 10: // '\n'
                if(healthArg == 0)
                    health = 50;
                if(damageArg == 0)
                    damage = 12;
                speed = 267386;
                break;

            case 11: // '\013'
                if(healthArg == 0)
                    health = 40;
                if(damageArg == 0)
                    damage = 11;
                // 393216 is exactly 6.0.
                speed = 393216;
                break;

            case 13: // '\r'
                if(healthArg == 0)
                    health = 3000;
                if(damageArg == 0)
                    damage = 40;
                speed = 314572;
                break;

            case 14: // '\016'
                if(healthArg == 0)
                    health = 2000;
                if(damageArg == 0)
                    damage = 40;
                speed = 314572;
                break;

            case 15: // '\017'
                if(healthArg == 0)
                    health = 1600;
                if(damageArg == 0)
                    damage = 40;
                speed = 550502;
                break;

            default:
                // Unlike the cases above, this branch tests the fields rather than the arguments;
                // with load they hold the same values.
                if(health == 0)
                    health = 1;
                if(damage == 0)
                    damage = 0;
                speed = 262144;
                break;
            }
    }

    /**
     * Returns the same health values that applyDefaults assigns for each kind, including kind 12
     * and out-of-range kinds returning 1, which is the value the default branch assigns to a zero
     * health.
     */
    public int getDefaultHealth()
    {
        switch(kind)
        {
        case 1: // '\001'
            return 50;

        case 2: // '\002'
            return 40;

        case 3: // '\003'
            return 30;

        case 4: // '\004'
            return 400;

        case 5: // '\005'
            return 50;

        case 6: // '\006'
            return 75;

        case 7: // '\007'
            return 65;

        case 8: // '\b'
            return 50;

        case 9: // '\t'
            return 60;

        case 10: // '\n'
            return 50;

        case 11: // '\013'
            return 40;

        case 13: // '\r'
            return 3000;

        case 14: // '\016'
            return 2000;

        case 15: // '\017'
            return 1600;
        }
        return 1;
    }

    /**
     * Kinds are grouped in threes (1, 6, 9), (2, 7, 10) and (3, 8, 11) that share a size;
     * getSpriteHeight uses the same groups, and most kinds are taller than wide at 2:3, for
     * example 48 by 72.
     */
    public int getSpriteWidth()
    {
        switch(kind)
        {
        case 1: // '\001'
        case 6: // '\006'
        case 9: // '\t'
            return 48;

        case 2: // '\002'
        case 7: // '\007'
        case 10: // '\n'
            return 108;

        case 3: // '\003'
        case 8: // '\b'
        case 11: // '\013'
            return 96;

        case 4: // '\004'
            return 72;

        case 5: // '\005'
            return 120;

        case 13: // '\r'
            return 72;

        case 14: // '\016'
            return 60;

        case 15: // '\017'
            return 120;
        }
        // The fallback of 24 pairs with the 36 from getSpriteHeight.
        return 24;
    }

    public int getSpriteHeight()
    {
        switch(kind)
        {
        case 1: // '\001'
        case 6: // '\006'
        case 9: // '\t'
            return 72;

        case 2: // '\002'
        case 7: // '\007'
        case 10: // '\n'
            return 162;

        case 3: // '\003'
        case 8: // '\b'
        case 11: // '\013'
            return 144;

        case 4: // '\004'
            return 120;

        // Kind 5 is the only kind wider than tall, 120 by 48.
        case 5: // '\005'
            return 48;

        case 13: // '\r'
            return 120;

        case 14: // '\016'
            return 60;

        case 15: // '\017'
            return 144;
        }
        return 36;
    }

    /**
     * Only kinds 1 to 11 have entries, so kinds 13 to 15 get the fallback 5 even though their
     * health defaults are the largest.
     */
    public short getAttackPower()
    {
        switch(kind)
        {
        case 1: // '\001'
            return 20;

        case 2: // '\002'
            return 40;

        case 3: // '\003'
            return 20;

        case 4: // '\004'
            return 50;

        case 5: // '\005'
            return 50;

        case 6: // '\006'
            return 20;

        case 7: // '\007'
            return 40;

        case 8: // '\b'
            return 20;

        case 9: // '\t'
            return 20;

        case 10: // '\n'
            return 40;

        case 11: // '\013'
            return 20;
        }
        return 5;
    }

    /**
     * Uses the same kind cases and fallback of 5 as getAttackPower.
     */
    public short getDefense()
    {
        switch(kind)
        {
        case 1: // '\001'
            return 25;

        case 2: // '\002'
            return 70;

        case 3: // '\003'
            return 25;

        case 4: // '\004'
            return 50;

        case 5: // '\005'
            return 50;

        case 6: // '\006'
            return 25;

        case 7: // '\007'
            return 70;

        case 8: // '\b'
            return 20;

        case 9: // '\t'
            return 25;

        case 10: // '\n'
            return 70;

        case 11: // '\013'
            return 20;
        }
        return 5;
    }

    /**
     * When GameScreen.infiniteEnergy is set, nothing changes. Otherwise energy and levelStats[5]
     * move by the same amount in opposite directions.
     */
    public void addEnergy(int amount)
    {
        if(GameScreen.infiniteEnergy)
            return;
        // For example, with energy 10 and amount 5, energy becomes 15 and levelStats[5] drops by
        // 5.
        energy += amount;
        GameScreen.levelStats[5] -= amount;
        // give back whatever was taken below zero
        if(energy < 0)
        {
            // For example, with energy 4 and amount -10, levelStats[5] first gains 10, then loses
            // 6, so its net gain is only the 4 that energy actually held.
            GameScreen.levelStats[5] += energy;
            energy = 0;
        }
    }

    /**
     * The y given is the tip of the bubble's tail, not its top; the text box is drawn upward from
     * there.
     */
    public void drawSpeechBubble(GraphicsWrapper graphics, int centerX, int y)
    {
        if(speechLines == null)
            return;
        // Font 5 is used both for the line height and for each drawString below, so the box height
        // matches the text.
        int lineHeight = BitmapFont.getLineHeight(5);
        int lineY = y - lineHeight / 2;
        // keep the bubble from leaving the top of the screen
        if(lineY - lineHeight * speechLines.length - 2 < 0)
            lineY -= lineY - lineHeight * speechLines.length - 2;
        // The black shape is one pixel larger on every side than the white one drawn over it, 98
        // against 96 wide, which leaves a one-pixel outline around the box and tail.
        graphics.setColor(0);
        graphics.fillRect(centerX - 47 - 2, lineY - lineHeight * speechLines.length - 2, 98, lineHeight * speechLines.length + 3);
        graphics.fillTriangle(centerX - 6 - 1, lineY, centerX + 6 + 1, lineY, centerX, lineY + 6 + 1);
        graphics.setColor(0xffffff);
        graphics.fillRect(centerX - 47 - 1, lineY - lineHeight * speechLines.length - 1, 96, lineHeight * speechLines.length + 1);
        graphics.fillTriangle(centerX - 6, lineY, centerX + 6, lineY, centerX, lineY + 6);
        graphics.setColor(0);
        // Lines are drawn from the last upward, moving lineY up by one line height before each
        // draw, so the first line ends up at the top of the box.
        for(int lineIndex = speechLines.length - 1; lineIndex >= 0; lineIndex--)
        {
            lineY -= lineHeight;
            BitmapFont.drawString(5, speechLines[lineIndex], centerX, lineY, 17);
        }

    }
}
