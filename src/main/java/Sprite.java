/*
 * Runs one game object: its position, animation cursor and per-type tuning fields, plus the
 * behaviour it performs each tick. bindSpriteData attaches the SaveManager tables that every
 * animation, frame and box lookup goes through, then runs reset, which places the sprite at its
 * spawn point with its start state and animation. Each update saves the old position, advances
 * tick and turns it into a frame through frameAt, and runs updateAttackEffects. It then applies
 * per-type movement and spawning, handles the end of the animation through a switch on state, and
 * finishes with 395 and 273 motion. draw renders the current frame relative to the camera, and
 * getBounds returns a hit box that is either fixed per type or read from the frame data. The
 * static fields carry attack timing shared by all sprites, and many branches read and write the
 * player sprite and BattleMenu counters.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One game object: position, animation and per-type behaviour, chosen by the numeric type and
 * kind. Many branches read and write shared state in GameCanvas.game.world, BattleMenu and
 * PlayerData. The static fields are shared by every sprite.
 */
public final class Sprite {

    /**
     * Pickup phase for types 400 to 416: 0 while falling to spawnY, 1 while waiting for the player
     * sprite to come within 100 px, and 2 while homing in on it.
     */
    byte aiState;
    /**
     * Per-type speed that update changes every tick. Falling pickups gain 3 a tick and homing
     * pickups gain 1. A 280 lunge loses 2 and a 280 drop gains 12. A 273 dash loses 100, and a 98
     * or 281 push loses 1.
     */
    int velocity;
    int critChance;
    /**
     * This sprite's own index, passed as the mover or owner to moveTowards, spawnBullet and
     * setUnitAction.
     */
    int slot;
    /**
     * A value of 2 draws the label under the sprite in draw. Any nonzero value lets the state 5
     * decision start a random attack.
     */
    byte bossTier;
    /**
     * For a 395, its distance from spawnX/spawnY along its ray. update shrinks it by walkSpeed
     * each tick and clamps it at 0.
     */
    int orbitRadius;
    /**
     * Read only while a pickup falls. Any value other than 0 drifts it right.
     */
    int driftSide; // 0=左, 1=右
    /**
     * For pickups, the index into Strings.itemNames, Strings.itemDescriptions and
     * GameTables.itemStats. For a 272 in state 23, the number of its 394 markers still waiting to
     * land.
     */
    int itemIndex;
    byte fallKillsOthers;
    // 1: the unit drops loot and scores when it falls.
    byte lootPending;
    int[] dropTable;
    /**
     * Scratch array of x, y, width and height. getBounds fills and returns this same array, so a
     * kept result changes on the next getBounds call. For kind 10 the width and height stored here
     * are the object's size.
     */
    public int[] boundsBox;
    public short itemId;
    /**
     * Category code. kind 10 is a box-only object: draw skips it, and update stops after its first
     * two checks. kind 3 loads its item on reset and restarts its animation at every end. kind 9
     * is drawn in state 0 when itemId is -1.
     */
    public byte kind;
    public byte layer;
    public byte hidden;
    /**
     * Behaviour state, where 0 means finished: draw skips the sprite, and linked 397 and 392
     * sprites follow it to 0. The end-of-animation switch in update gives states 1, 4 to 7, 10 and
     * 11 their own transitions.
     */
    public byte state;
    public byte buffType;
    /**
     * Anchor point for draw and getBounds. Most fixed boxes are centred on posX and rest on posY.
     */
    public int posX;
    public int posY;
    /**
     * Lifts only the drawn y. reset sets it to 0, and getBounds ignores it.
     */
    public int offsetY;
    /**
     * Position at the start of this tick's update, copied before any movement. reset sets it to
     * the spawn point.
     */
    public int prevX;
    public int prevY;
    public int pauseTimer;
    public byte alpha;
    /**
     * Values 0 to 3, which getFacing turns into a facing of 0 or 1. The 280 landing code sets 0 or
     * 3 to face the player sprite.
     */
    public byte direction;
    /**
     * The last direction 1 or 3 that getFacing saw. It gives the facing while direction is 0 or 2.
     */
    public byte prevDirection;
    /**
     * Ticks into the current animation, turned into frame by SaveManager.frameAt in each update.
     * setAnimation and the end-of-animation switch reset it to 0, and a 280 in drop phases 1 and 2
     * is held at 0.
     */
    public short tick;
    /**
     * Frame count of the current animation. Throughout update, the test frame >= frameCount - 1
     * means the animation has ended.
     */
    public int frameCount;
    public short frame;
    /**
     * Current animation id. It starts at -1 so that the first setAnimation call, even with 0,
     * loads the animation.
     */
    public int animId;
    public short type;
    /**
     * Set to 2, 5 or 30 when a unit returns to state 2 through states 5 and 10.
     */
    public byte guardTimer;
    public byte extra;
    public int cooldown;
    /**
     * For types 400 to 416, the lifetime and blink clock. For other types, a wait value set on
     * state changes, such as the random value from the state 5 decision.
     */
    public byte idleTimer;
    /**
     * reset sets it from baseIdle.
     */
    public byte attackWait;
    public byte baseIdle;
    /**
     * Bound passed to RandomUtil.randomInt for the idleTimer chosen in state 5. It is 70 by
     * default.
     */
    public byte moveChance;
    /**
     * Spawn point that reset moves the sprite to. It is also the ground line for falling pickups
     * and 392s, the landing target of a 280 and the ray origin of a 395.
     */
    public int spawnX;
    public int spawnY;
    public int originX;
    public int originY;
    /**
     * The animation that reset picks from defaultState and startDirection.
     */
    private int startAnimation;
    public byte startDirection;
    /**
     * reset copies it into waypointIndex; -1 means unset.
     */
    public short firstWaypoint;
    /**
     * The state that reset puts the sprite in; it also selects the start animation.
     */
    public byte defaultState;
    public boolean frozen;
    public boolean solid;
    public boolean hiddenFlag;
    public int attackReach;
    public byte linkId;
    public int chaseTarget;
    public int targetSprite;
    public byte walkSpeed;
    public EntityRef event;
    public short waypointIndex;
    public byte flagR;
    public byte speed;
    public short power;
    public short damage;
    public short score;
    public byte combo;
    public byte armor;
    public byte ammo;
    public byte firstFrameA;
    public byte lastFrameA;
    public short knockback;
    public short recoil;
    public byte mana;
    public byte energy;
    public byte canAttack;
    public byte firstFrameB;
    public byte lastFrameB;
    public short specialId;
    public short bonus;
    public byte carry;
    public byte shield;
    public byte rank;
    public byte firstFrameC;
    public byte lastFrameC;
    public int experience;
    /**
     * Countdown for states 6 and 10. It drops once per animation end rather than once per tick,
     * and only while not paused.
     */
    public byte waitTimer;
    public byte lives;
    public int targetX;
    public int targetY;
    public short spawnDelay;
    /**
     * When 0, update and draw do nothing. It starts at 1.
     */
    public byte active;
    /**
     * -1 until set. reset copies maxHp into it unless maxHp is -1 or type is 0. State 11 reads it
     * to choose between the hurt pause (state 10) and dying (state 6).
     */
    public int hp;
    public int maxHp;
    public int defense;
    public int faction;
    /** Attack phases A, B and C (states 7, 8 and 9): bullet sprite * 100 or lunge, step and period. */
    public int spriteA;
    public int spriteB;
    public int spriteC;
    public short stepA;
    public short stepB;
    public short stepC;
    public int periodA;
    public int periodB;
    public int periodC;
    public int cooldownTime;
    public int range;
    public int moveFlags;
    public int attackStage;
    public int busy;
    public int neededForClear;
    public int charge;
    public boolean hurt;
    public int recoverTime;
    public int recoverDuration;
    public int knockX;
    public int knockY;
    public int nameIndex;
    public int signIndex;
    public boolean visible;
    /**
     * Shared across sprites: the farthest x that the 91 hit sprites have reached in the player
     * sprite's facing. The second and third hits of animation 19/20 are placed from it.
     */
    static int lastHitX;
    /**
     * Shared flag for the player's attack. It is set when a state 8 cast reaches animation 25/26
     * and cleared by the second 19/20 hit or a slot id 9 weapon. The weapon checks and the 96
     * effect read it.
     */
    static boolean hitPending;
    /**
     * Shared flag that lets the third hit of animation 19/20 spawn on frame 5. It is cleared once
     * that hit spawns.
     */
    static boolean thirdHitPending;
    /**
     * Tables for every type, animation, frame and box lookup. bindSpriteData sets them, and
     * setAnimation and draw need them in place.
     */
    private SaveManager spriteData;
    /**
     * Index of type in spriteData, from indexOfType.
     */
    private int typeIndex;
    /**
     * Index of animId within the type, from indexOfAnimation.
     */
    private int animationIndex;
    /**
     * The last box index found by getWidth or getHeight.
     */
    private int boxIndex;
    /**
     * General per-type counter. It paces shots for 98 and 272, counts marker loops for 394 and
     * times the 280 drop. For a 95 it holds how many player replays remain; for the player sprite
     * it gates the end of a cast.
     */
    public byte frameTimer;
    /**
     * Animation base ids for states 23 to 26, indexed by state - 23.
     */
    int[][] animationSequences;
    /**
     * Position in the current row of animationSequences. It goes back to 0 when the row runs out.
     */
    int sequenceIndex;
    /**
     * Drop phase of a 280: 0 idle, 1 waiting above the screen, 2 falling, 3 landed.
     */
    byte phaseState;
    public byte phase;
    /**
     * Shared time in milliseconds when the last 92 spawned its 93. Both types measure their delay
     * from it.
     */
    static long lastTime;
    /**
     * Shared delay in seconds for 92 and 93; it is multiplied by 1000 and compared against the
     * time since lastTime.
     */
    static byte delaySeconds;


    /**
     * Fills defaults only. Ids, positions and targets mostly start at -1, meaning unset. The
     * sprite cannot animate until bindSpriteData attaches the tables.
     */
    public Sprite(short type) {
        aiState = 0;
        critChance = 0;

        itemId = -1;
        kind = -1;
        layer = 1;
        hidden = 0;
        state = 0;
        buffType = 0;
        posX = -1;
        posY = -1;
        offsetY = 0;
        prevX = -1;
        prevY = -1;
        pauseTimer = 0;
        alpha = 15;
        direction = 0;
        prevDirection = 0;
        tick = 0;
        frameCount = 0;
        frame = 0;
        animId = -1;
        guardTimer = 0;
        extra = 0;
        cooldown = 0;
        idleTimer = 0;
        attackWait = 0;
        baseIdle = 20;
        moveChance = 70;
        spawnX = -1;
        spawnY = -1;
        originX = -1;
        originY = -1;
        startAnimation = -1;
        startDirection = 2;
        firstWaypoint = -1;
        defaultState = 0;
        frozen = false;
        solid = false;
        hiddenFlag = false;
        attackReach = -1;
        linkId = -1;
        chaseTarget = -1;
        targetSprite = -1;
        walkSpeed = 0;
        flagR = 0;
        phase = -1;
        event = new EntityRef();
        waypointIndex = -1;
        hp = -1;
        maxHp = -1;
        speed = 1;
        power = 0;
        damage = 0;
        score = 0;
        combo = 0;
        armor = 0;
        ammo = 1;
        firstFrameA = 0;
        lastFrameA = 100;
        knockback = 0;
        recoil = 0;
        mana = 0;
        energy = 0;
        canAttack = 1;
        firstFrameB = 0;
        lastFrameB = 100;
        specialId = 0;
        bonus = 0;
        carry = 0;
        shield = 0;
        rank = 1;
        firstFrameC = 0;
        lastFrameC = 100;
        experience = 0;
        waitTimer = 0;
        lives = 0;
        targetX = -1;
        targetY = -1;
        spawnDelay = 0;
        active = 1;
        periodA = 1;
        periodB = 1;
        periodC = 1;
        nameIndex = -1;
        signIndex = -1;
        visible = true;
        itemIndex = 0;
        fallKillsOthers = 0;
        dropTable = new int[6];
        // Each sprite gets its own copy of the four sequences. Row 3 plays 23, then 25 five times,
        // then 27, each plus the facing.
        animationSequences = new int[][]{{5, 7}, {5, 9}, {5, 7, 9}, {23, 25, 25, 25, 25, 25, 27}};
        sequenceIndex = 0;
        phaseState = 0;
        this.type = type;
        // Allocated here because getBounds writes into it for every type.
        boundsBox = new int[4];
    }


    /**
     * Attaches the tables, resolves typeIndex and runs reset. With a type of -1 it keeps the
     * tables but skips both steps, so typeIndex stays 0.
     */
    public final void bindSpriteData(SaveManager spriteData) {
        this.spriteData = spriteData;
        if (this.type == -1) {
            return;
        } else {
            this.typeIndex = this.spriteData.indexOfType(this.type);
            this.reset();
        }
    }


    /**
     * Switches to a new animation, restarts it at tick 0 and frame 0, and looks up animationIndex
     * and frameCount. Asking for the current id does nothing, so a running animation is not
     * restarted. Callers that need a restart clear tick and frame themselves, as the state switch
     * in update does.
     */
    public final void setAnimation(int animation) {
        if (this.animId == animation) {
            return;
        } else {
            this.animId = animation;
            this.tick = 0;
            this.frame = 0;
            this.animationIndex = this.spriteData.indexOfAnimation(this.typeIndex, this.animId);
            this.frameCount = this.spriteData.countFrames(this.typeIndex, this.animationIndex);
        }
    }


    /**
     * Fills boundsBox with x, y, width and height and returns it, or returns null. boxType 50
     * picks a fixed box by type, and any other id is searched for among the current frame's boxes.
     * Types 397 and 215 get null for every boxType, and type 291 gets null for 50.
     */
    public final int[] getBounds(int boxType) {
        if (this.kind == 10) {
            // kind 10 keeps its own width and height and is anchored at its bottom centre. Width
            // 40 and height 20 at (100, 200) give x 80 and y 180.
            this.boundsBox[0] = this.posX - (this.boundsBox[2] >> 1);
            this.boundsBox[1] = this.posY - this.boundsBox[3];
            return this.boundsBox;
        } else if (this.type != 397 && this.type != 215) {
            if (boxType == 50) {
                if (this.type == 291) {
                    return null;
                }

                // Fixed boxes sit above posY. For type 8 at (100, 200) the box runs from x 80 to
                // 120 and from y 170 to 200.
                switch (this.type) {
                    case 8:
                        this.boundsBox[0] = this.posX - 20;
                        this.boundsBox[1] = this.posY - 30;
                        this.boundsBox[2] = 40;
                        this.boundsBox[3] = 30;
                        return this.boundsBox;

                    case 51:
                    case 52:
                        // Type 51 gets a box 32 wide and 12 high, and type 52 one 24 wide and 16
                        // high. The 52 box starts 6 above posY, so it reaches 10 below it.
                        this.boundsBox[0] = this.posX - (this.type == 51 ? 16 : 12);
                        this.boundsBox[1] = this.posY - (this.type == 51 ? 12 : 6);
                        this.boundsBox[2] = this.type == 51 ? 32 : 24;
                        this.boundsBox[3] = this.type == 51 ? 12 : 16;
                        return this.boundsBox;

                    case 61:
                    case 63:
                        // Types 61 and 63 get a tall band 30 by 400 centred on posY, reaching 200
                        // above and 200 below.
                        this.boundsBox[0] = this.posX - 15;
                        this.boundsBox[1] = this.posY - 200;
                        this.boundsBox[2] = 30;
                        this.boundsBox[3] = 400;
                        return this.boundsBox;

                    case 87:
                        this.boundsBox[0] = this.posX - 15;
                        this.boundsBox[1] = this.posY - 12;
                        this.boundsBox[2] = 30;
                        this.boundsBox[3] = 12;
                        return this.boundsBox;

                    case 88:
                    case 103:
                        this.boundsBox[0] = this.posX - 24;
                        this.boundsBox[1] = this.posY - 22;
                        this.boundsBox[2] = 48;
                        this.boundsBox[3] = 22;
                        return this.boundsBox;

                    case 102:
                    case 107:
                        this.boundsBox[0] = this.posX - 8;
                        this.boundsBox[1] = this.posY - 8;
                        this.boundsBox[2] = 16;
                        this.boundsBox[3] = 8;
                        return this.boundsBox;

                    case 116:
                        this.boundsBox[0] = this.posX - 20;
                        this.boundsBox[1] = this.posY - 6;
                        this.boundsBox[2] = 40;
                        this.boundsBox[3] = 6;
                        return this.boundsBox;

                    case 117:
                        this.boundsBox[0] = this.posX - 17;
                        this.boundsBox[1] = this.posY - 8;
                        this.boundsBox[2] = 34;
                        this.boundsBox[3] = 8;
                        return this.boundsBox;

                    case 118:
                        this.boundsBox[0] = this.posX - 15;
                        this.boundsBox[1] = this.posY - 11;
                        this.boundsBox[2] = 30;
                        this.boundsBox[3] = 11;
                        return this.boundsBox;

                    case 120:
                        this.boundsBox[0] = this.posX - 10;
                        this.boundsBox[1] = this.posY - 14;
                        this.boundsBox[2] = 20;
                        this.boundsBox[3] = 14;
                        return this.boundsBox;

                    case 256:
                        this.boundsBox[0] = this.posX - 40;
                        this.boundsBox[1] = this.posY - 10;
                        this.boundsBox[2] = 80;
                        this.boundsBox[3] = 10;
                        return this.boundsBox;

                    // The 293 box is off-centre: it runs from posX - 60 to posX + 30 and from posY
                    // - 50 to posY + 10.
                    case 293:
                        this.boundsBox[0] = this.posX - 60;
                        this.boundsBox[1] = this.posY - 50;
                        this.boundsBox[2] = 90;
                        this.boundsBox[3] = 60;
                        return this.boundsBox;

                    // The 294 box runs from posX - 45 to posX + 25 and spans the 60 px above posY.
                    case 294:
                        this.boundsBox[0] = this.posX - 45;
                        this.boundsBox[1] = this.posY - 60;
                        this.boundsBox[2] = 70;
                        this.boundsBox[3] = 60;
                        return this.boundsBox;

                    case 392:
                        this.boundsBox[0] = this.posX - 10;
                        this.boundsBox[1] = this.posY - 30;
                        this.boundsBox[2] = 20;
                        this.boundsBox[3] = 30;
                        return this.boundsBox;

                    default:
                        // Fallback sizes: types 250 to 255 get 60 by 30, pickups 400 to 416 get 40
                        // by 20, and all other types 24 by 12. Each is centred on posX and rests
                        // on posY.
                        if (this.type >= 250 && this.type < 256) {
                            this.boundsBox[0] = this.posX - 30;
                            this.boundsBox[1] = this.posY - 30;
                            this.boundsBox[2] = 60;
                            this.boundsBox[3] = 30;
                        } else if (this.type >= 400 && this.type <= 416) {
                            this.boundsBox[0] = this.posX - 20;
                            this.boundsBox[1] = this.posY - 20;
                            this.boundsBox[2] = 40;
                            this.boundsBox[3] = 20;
                        } else {
                            this.boundsBox[0] = this.posX - 12;
                            this.boundsBox[1] = this.posY - 12;
                            this.boundsBox[2] = 24;
                            this.boundsBox[3] = 12;
                        }

                        return this.boundsBox;
                }
            } else {
                // Any RuntimeException from findBox is treated the same as finding no box.
                try {
                    // boxType now holds the index of the matching box in the current frame
                    if ((boxType = this.spriteData.findBox(this.typeIndex, this.animationIndex, this.frame, boxType)) == -1) {
                        return null;
                    }
                } catch (RuntimeException e) {
                    return null;
                }

                // Frame boxes store offsets from the sprite position, so x is posX plus the box's
                // x.
                this.boundsBox[0] = this.posX + this.spriteData.boxX(this.typeIndex, this.animationIndex, this.frame, boxType);
                this.boundsBox[1] = this.posY + this.spriteData.boxY(this.typeIndex, this.animationIndex, this.frame, boxType);
                this.boundsBox[2] = this.spriteData.boxWidth(this.typeIndex, this.animationIndex, this.frame, boxType);
                this.boundsBox[3] = this.spriteData.boxHeight(this.typeIndex, this.animationIndex, this.frame, boxType);
                // When width or height is zero, the box is re-anchored at its bottom centre. Width
                // 0 and height 20 move y up by 20 and leave x as read.
                if (this.boundsBox[2] == 0 || this.boundsBox[3] == 0) {
                    this.boundsBox[0] -= this.boundsBox[2] >> 1;
                    this.boundsBox[1] -= this.boundsBox[3];
                }

                return this.boundsBox;
            }
        } else {
            return null;
        }
    }


    /**
     * Width used for attack offsets and for keeping sprites inside the level. kind 10 uses its
     * stored width, and type 0 and kind 2 use a fixed 16. Other sprites use the width of box id 50
     * in the current frame, or 0 when the frame has none. Unlike getBounds(50), which uses the
     * fixed table, this reads the frame data. It overwrites boxIndex.
     */
    private int getWidth() {
        if (this.kind == 10) {
            return this.boundsBox[2];
        } else if (this.type != 0 && this.kind != 2) {
            this.boxIndex = this.spriteData.findBox(this.typeIndex, this.animationIndex, this.frame, 50);
            return this.boxIndex != -1 ? this.spriteData.boxWidth(this.typeIndex, this.animationIndex, this.frame, this.boxIndex) : 0;
        } else {
            return 16;
        }
    }


    /**
     * Follows the same rules as getWidth, but for height, and kind 3 also gets 16.
     */
    public final int getHeight() {
        if (this.kind == 10) {
            return this.boundsBox[3];
        } else if (this.type != 0 && this.kind != 3 && this.kind != 2) {
            this.boxIndex = this.spriteData.findBox(this.typeIndex, this.animationIndex, this.frame, 50);
            return this.boxIndex != -1 ? this.spriteData.boxHeight(this.typeIndex, this.animationIndex, this.frame, this.boxIndex) : 0;
        } else {
            return 16;
        }
    }


    /**
     * Draws the current frame at posX/posY minus the camera, lifted by offsetY. Only active
     * sprites that are not kind 10 and are in a nonzero state are drawn, plus kind 9 with itemId
     * -1.
     */
    public final void draw(Graphics graphics, int cameraX, int cameraY) {
        if (this.kind != 10 && this.active != 0 && (this.state != 0 || this.kind == 9 && this.itemId == -1)) {
            // pickups blink while their timer runs out
            if (this.type >= 400 && this.type <= 416 && this.idleTimer <= 50 && this.idleTimer % (2 + this.idleTimer / 5) >= 1 + this.idleTimer / 5 * 60 / 100) {
                return;
            }

            int drawX = this.posX;
            int drawY = this.posY;
            // A 397 is drawn at its targetSprite's position, 13 px lower, instead of at its own.
            // targetSprite must be a valid index.
            if (this.type == 397) {
                drawX = GameCanvas.game.world.sprites[this.targetSprite].posX;
                drawY = GameCanvas.game.world.sprites[this.targetSprite].posY + 13;
            }

            this.spriteData.drawFrame(graphics, drawX - cameraX, drawY - cameraY - this.offsetY, this.typeIndex, this.animationIndex, this.frame);
            // bossTier 2 adds a label centred on posX with its top at the sprite's foot point.
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, and the clip is set to the 80 by 30
            // area under that point.
            if (this.bossTier == 2) {
                graphics.setClip(drawX - cameraX - 40, drawY - cameraY - this.offsetY, 80, 30);
                RandomUtil.drawOutlinedText(graphics, "头目", drawX - cameraX, drawY - cameraY - this.offsetY, 17, 15995399, 0);
            }
        }
    }


    /**
     * Changes the type and loads its animation 0, without resetting tick or frame and without
     * running reset. Before bindSpriteData, only type and animId change.
     */
    public final void setType(short newType) {
        this.type = newType;
        this.animId = 0;
        if (this.spriteData != null) {
            this.typeIndex = this.spriteData.indexOfType(this.type);
            this.animationIndex = this.spriteData.indexOfAnimation(this.typeIndex, this.animId);
            this.frameCount = this.spriteData.countFrames(this.typeIndex, this.animationIndex);
        }
    }

    /**
     * The spawn position is read after DataLookup.initSprite, and posX, posY and the previous
     * position all start there.
     */
    public final void reset() {
        DataLookup.initSprite(this);
        this.posX = this.spawnX;
        this.posY = this.spawnY;
        this.offsetY = 0;
        this.prevX = this.posX;
        this.prevY = this.posY;
        // hp refills from maxHp, unless the type is 0 or maxHp is -1 (unset).
        if (this.type != 0 && this.maxHp != -1) {
            this.hp = this.maxHp;
        }

        // Waypoint walking starts from firstWaypoint, which is -1 unless set.
        this.waypointIndex = this.firstWaypoint;
        // direction starts at startDirection. With the default startDirection 2, getFacing reads prevDirection 2 and
        // gives 1.
        this.direction = this.startDirection;
        this.prevDirection = this.direction;
        this.state = this.defaultState;
        // attackWait starts from baseIdle, which is 20 unless changed.
        this.attackWait = this.baseIdle;
        this.state = this.defaultState;
        // kind 10 has no animation; every other kind picks one from defaultState.
        if (this.kind != 10) {
            // The start animation comes from defaultState: 2, 3 and 4 give 1, 3 and 5, or 2, 4 and
            // 6 when startDirection is 3. Other states give 0.
            switch (this.defaultState) {
                case 0:
                case 1:
                default:
                    this.startAnimation = 0;
                    break;
                case 2:
                    this.startAnimation = this.startDirection == 3 ? 2 : 1;
                    break;
                case 3:
                    this.startAnimation = this.startDirection == 3 ? 4 : 3;
                    break;
                case 4:
                    this.startAnimation = this.startDirection == 3 ? 6 : 5;
            }

            // If animId already equals startAnimation, setAnimation returns at once, and tick and
            // frame keep their old values.
            this.setAnimation(this.startAnimation);
        }

        // On every reset, kind 3 loads and places its itemId for BattleMenu.currentLevel.
        if (this.kind == 3) {
            DataLookup.loadItem(BattleMenu.currentLevel, this.itemId);
            DataLookup.placeItem(BattleMenu.currentLevel, this.itemId);
        }

    }

    /**
     * Runs one game tick in a fixed order. Linked sprites first take on their targets' end, then
     * the position is saved and tick and frame advance. Next come updateAttackEffects, per-type
     * movement and spawning, the end-of-animation handling, and finally the 395 and 273 motion.
     * Movement and type-specific endings are skipped while BattleMenu.paused, but frame is still
     * looked up and the state switch still runs.
     */
    public final void update() {
        if (this.active == 0) return;

        // A 256 ends when its shop stock runs out. Its stock index is itemId - 31, so itemId 33
        // reads shopStock[2].
        if (this.type == 256 && this.state != 0 && PlayerData.shopStock[this.itemId - 31] == 0) {
            this.state = 0;
        }

        // A 397 ends as soon as its target sprite has state 0. targetSprite must be a valid index
        // here.
        if (this.type == 397 && GameCanvas.game.world.sprites[this.targetSprite].state == 0) {
            this.state = 0;
        }

        // kind 10 gets nothing past the two checks above.
        if (this.kind == 10) return;

        // Saved before any movement, so prevX/prevY hold where this tick began.
        this.prevX = this.posX;
        this.prevY = this.posY;
        // A 280 in drop phase 1 or 2 is held at tick 0, so it shows the frame for tick 0 until it
        // lands.
        if (this.type == 280 && this.phaseState <= 2 && this.phaseState >= 1) {
            this.tick = 0;
        } else if (BattleMenu.paused && this.type == 0 || !BattleMenu.paused) {
            this.tick++;
        }
        // If frameAt throws, the type is printed and frame keeps its previous value.
        try {
            this.frame = this.spriteData.frameAt(this.typeIndex, this.animationIndex, this.tick);
        } catch (RuntimeException e) {
            System.out.println(new StringBuffer("Sprite.Update()Exception:typeName=").append(this.type).toString());
        }

        // Runs every tick, paused or not, using the frame just computed.
        this.updateAttackEffects();
        if (!BattleMenu.paused) {
            // pickups: drop to the ground, wait for the player, then fly to the player
            if (this.type >= 400 && this.type <= 416) {
                if (this.aiState == 0) {
                    // While falling, posY grows by velocity and velocity by 3 each tick until
                    // spawnY, which acts as the ground. The ground check comes first, so waiting
                    // starts on the tick after landing. Adding 3 leaves velocity % 3 unchanged
                    // while velocity keeps its sign, so the sideways drift stays at a constant 0
                    // to 2 px per tick.
                    if (this.posY >= this.spawnY) {
                        this.posY = this.spawnY;
                        this.aiState = 1;
                    } else {
                        this.posY += this.velocity;
                        this.velocity += 3;
                        if (this.driftSide == 0) {
                            this.posX -= Math.abs(this.velocity % 3);
                        } else {
                            this.posX += Math.abs(this.velocity % 3);
                        }

                        if (this.posY >= this.spawnY) {
                            this.posY = this.spawnY;
                        }
                    }

                    GameCanvas.game.moveTowards(this.slot, this.posX, this.posY, 1, true);
                } else if (this.aiState == 1) {
                    // Homing starts at speed 10 once the player sprite is within 100 px on both
                    // axes and not in state 6.
                    if (Math.abs(GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX - this.posX) <= 100 &&
                            Math.abs(GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY - this.posY) <= 100 &&
                            GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].state != 6) {
                        this.aiState = 2;
                        this.velocity = 10;
                    }
                } else {
                    // Homing speeds up by 1 per tick, and y closes at half the x speed. Each axis
                    // is clamped so it never passes the player sprite. Holding idleTimer at 100
                    // keeps a homing pickup from expiring or blinking.
                    ++this.velocity;
                    this.idleTimer = 100;
                    if (GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX - this.posX > 0) {
                        this.posX += this.velocity;
                        if (this.posX > GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX) {
                            this.posX = GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX;
                        }
                    }

                    if (GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX - this.posX < 0) {
                        this.posX -= this.velocity;
                        if (this.posX < GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX) {
                            this.posX = GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX;
                        }
                    }

                    if (GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY - this.posY < 0) {
                        this.posY -= this.velocity / 2;
                        if (this.posY < GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY) {
                            this.posY = GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY;
                        }
                    }

                    if (GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY - this.posY > 0) {
                        this.posY += this.velocity / 2;
                        if (this.posY > GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY) {
                            this.posY = GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY;
                        }
                    }
                }
                // In any aiState, a pickup within 20 px of the player sprite on both axes is
                // collected: it ends and pays out by type.
                if (Math.abs(GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX - this.posX) <= 20 && Math.abs(GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY - this.posY) <= 20) {
                    this.state = 0;
                    switch (this.type) {
                        case 400:
                        case 401:
                        case 402:
                            int amount;
                            // Money pickups pay 5 plus RandomUtil.randomInt(16) for a 400, 21 plus
                            // randomInt(31) for a 401 and 51 plus randomInt(51) for a 402. The
                            // notice shows ten times the amount added, so 7 added to
                            // PlayerData.money is announced as 70.
                            if (this.type == 400) {
                                amount = 5 + RandomUtil.randomInt(16);
                            } else if (this.type == 401) {
                                amount = 21 + RandomUtil.randomInt(31);
                            } else {
                                amount = 51 + RandomUtil.randomInt(51);
                            }

                            PlayerData.money += amount;
                            GameCanvas.game.noticeQueue.addNotice(new StringBuffer("获得:").append(Strings.itemNames[40]).append(amount * 10).toString());
                            break;
                        case 403:
                        case 404:
                        case 405:
                        case 406:
                        case 407:
                        case 408:
                        case 409:
                        case 410:
                        case 411:
                            // Types 403 to 411 each add one of the item at itemIndex, cast to
                            // byte.
                            PlayerData.addItem(new Item((byte) this.itemIndex, 1));
                            GameCanvas.game.noticeQueue.addNotice(new StringBuffer("获得:").append(Strings.itemNames[this.itemIndex]).toString());
                            break;
                        case 412:
                            // A 412 applies the reward for itemIndex, passing the second column of
                            // its GameTables.itemStats row.
                            GameCanvas.applyReward((byte) this.itemIndex, (byte) GameTables.itemStats[this.itemIndex][1]);
                            GameCanvas.game.noticeQueue.addNotice(Strings.itemDescriptions[this.itemIndex]);
                            break;
                        case 413:
                            // Types 413 to 416 give the player sprite buffType 18 to 21.
                            GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].buffType = 18;
                            break;
                        case 414:
                            GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].buffType = 19;
                            break;
                        case 415:
                            GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].buffType = 20;
                            break;
                        case 416:
                            GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].buffType = 21;
                            break;
                        default:
                            break;
                    }

                    // Types 412 to 416 also post a name notice and floating text, so a 412 posts
                    // both its description and its name.
                    if (this.type >= 412 && this.type <= 416) {
                        GameCanvas.game.noticeQueue.addNotice(new StringBuffer("获得:").append(Strings.itemNames[this.itemIndex]).toString());
                        GameCanvas.game.addText(GameCanvas.game.world.playerIndex, Strings.itemDescriptions[this.itemIndex], Actor.textColor);
                    }

                    // This runs after every collection, so picking up anything while the player
                    // sprite has a buff restarts GameCanvas.buffStartTime.
                    if (GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].buffType != 0) {
                        GameCanvas.buffStartTime = System.currentTimeMillis();
                    }
                }

                // idleTimer is the pickup's lifetime, and it ends the pickup at 0 or below. It
                // drops by 2 only while waiting in aiState 1. From the 125 spawnBullet sets that
                // gives 63 waiting ticks, the last 25 of them blinking.
                if (this.idleTimer <= 0) {
                    this.state = 0;
                } else if (this.aiState >= 1 && this.aiState < 2) this.idleTimer = (byte) (this.idleTimer - 2);

            }


            // When a 98's state 4 animation ends, it returns to state 2 with animation 2 and an
            // idleTimer refilled from baseIdle.
            if (this.type == 98) {
                if (this.state == 4 && this.frame >= this.frameCount - 1) {
                    this.state = 2;
                    this.setAnimation(this.state);
                    this.frame = 0;
                    this.tick = 0;
                    this.idleTimer = this.baseIdle;
                }


                if (this.state >= 23 && this.state <= 26) {
                    if (this.animId == 9 || this.animId == 10) {
                        // pushSpeed is -velocity. While velocity is positive the speed is negative,
                        // so moveTowards takes the push as a relative step; it weakens by 1 each
                        // tick. From velocity 0 on, the speed is not negative and the push is read
                        // as a point near the level's top-left corner, which the 98 walks toward.
                        int pushSpeed = -this.velocity;
                        if (this.getFacing() == 0) {
                            GameCanvas.game.moveTowards(this.slot, this.velocity, 0, pushSpeed, false);
                        } else {
                            GameCanvas.game.moveTowards(this.slot, -this.velocity, 0, pushSpeed, false);
                        }

                        --this.velocity;
                    }
                    // In animation 25 or 26, a 98 fires a 393, owned by the player sprite, on
                    // every third frameTimer tick. The shot starts 30 px ahead by facing and half
                    // the 98's height up. frameTimer values 0, 3 and 6 add +10, -10 and +10, so
                    // shots alternate above and below, each with RandomUtil.randomRange(-5, 5)
                    // more.
                    if (this.animId == 25 || this.animId == 26) {
                        if (this.frameTimer % 3 == 0) {
                            GameCanvas.game.spawnBullet(GameCanvas.game.world.playerIndex, (short) 393, this.posX + (this.getFacing() == 0 ? 30 : -30), this.posY - (this.getHeight() >> 1) + (this.frameTimer % 2 == 0 ? 10 : -10) + RandomUtil.randomRange(-5, 5), this.power, this.getFacing());
                        }

                        ++this.frameTimer;
                    }
                }
            }

            // Types 277 and 272 take the else branch below; all other types check for 280, 293 and
            // 392 here.
            if (this.type != 277 && this.type != 272) {
                if (this.type == 280) {
                    // A 280 in state 4 lunges from tick 8 on, stepping by velocity and losing 2
                    // each tick. From velocity 10 the steps are 10, 8, 6, 4 and 2, a total of 30
                    // px.
                    if (this.state == 4 && this.tick >= 8) {
                        if (this.getFacing() == 0) {
                            this.posX += this.velocity;
                        } else {
                            this.posX -= this.velocity;
                        }

                        this.velocity -= 2;
                        if (this.velocity < 0) {
                            this.velocity = 0;
                        }
                    }

                    // Drop phase 1 is set when the state 23 sequence reaches animation 9 or 10.
                    // Phase 2 is set by the 394 marker once it has looped, and phase 3 on landing.
                    if (this.state == 23) {
                        if (this.phaseState == 1) {
                            // At frameTimer 10 the drop point is fixed at the player sprite. In
                            // GameTables.mode 1 the x offset is a fixed -10; otherwise it is
                            // random within 20. A 394 marks the point. The 280 moves to its x at y
                            // -40, and its spawn point becomes the landing target.
                            if (this.frameTimer == 10) {
                                int dropX = GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX + (GameTables.mode == 1 ? -10 : RandomUtil.randomRange(-20, 20));
                                int dropY = GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY;
                                GameCanvas.game.spawnBullet(this.slot, (short) 394, dropX, dropY, this.power, 1);
                                this.spawnX = dropX;
                                this.spawnY = dropY;
                                this.posX = dropX;
                                this.posY = -40;
                            }

                            ++this.frameTimer;
                        }

                        if (this.phaseState == 2) {
                            // The fall starts at -40 with velocity 50, and velocity grows by 12
                            // each tick. The y values go -40, 10, 72, 146 and onward until spawnY.
                            this.posY += this.velocity;
                            this.velocity += 12;
                            if (this.posY >= this.spawnY) {
                                // BattleMenu.shakeTicks is only set when it is not already running,
                                // so overlapping landings do not extend it.
                                if (BattleMenu.shakeTicks <= 0) {
                                    BattleMenu.shakeTicks = 8;
                                }

                                this.posY = this.spawnY;
                                this.phaseState = 3;
                                this.frameTimer = 0;
                                // On landing the 280 sends a 96 60 px out through MathUtil at
                                // angle 0, or 180 for facing 1. The angle uses the facing from
                                // before the turn toward the player sprite just below.
                                int angle = this.getFacing() == 0 ? 0 : 180;
                                int impactX = this.posX + MathUtil.cos(angle, 60);
                                int impactY = this.posY + MathUtil.sin(angle, 60);
                                if (this.posX <= GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX) {
                                    this.direction = 0;
                                } else {
                                    this.direction = 3;
                                }

                                GameCanvas.game.spawnBullet(this.slot, (short) 96, impactX, impactY, this.power, 1);
                            }
                        }
                    }
                } else {
                    if (this.type == 293) {
                        // A 293 throws at tick 3 of state 4.
                        if (this.tick == 3 && this.state == 4) {
                            // With the player sprite within 100 px on both axes, the 392 target is
                            // posX - 100 and posY - 100 plus RandomUtil.randomInt(50) each. Otherwise it
                            // lands within RandomUtil.randomInt(50) of the player sprite, on the 293's
                            // side.
                            if (Math.abs(GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX - this.posX) <= 100 && Math.abs(GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY - this.posY) <= 100) {
                                this.targetX = this.posX - 100 + RandomUtil.randomInt(50);
                                this.targetY = this.posY - 100 + RandomUtil.randomInt(50);
                            } else {
                                this.targetX = GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX - this.posX > 0 ? GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX - RandomUtil.randomInt(50) : GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX + RandomUtil.randomInt(50);
                                this.targetY = GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY - this.posY > 0 ? GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY - RandomUtil.randomInt(50) : GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY + RandomUtil.randomInt(50);
                            }

                            GameCanvas.game.spawnBullet(this.slot, (short) 392, this.targetX, this.targetY, this.power, 1);
                        }
                    } else if (this.type == 392) {
                        // A 392 in animation 1 spawns one more 392 at its own position at tick 8,
                        // passing 3 as the last argument.
                        if (this.animId == 1) {
                            if (this.tick == 8) {
                                GameCanvas.game.spawnBullet(this.slot, (short) 392, this.posX, this.posY, this.power, 3);
                            }
                        } else if (this.animId == 3) {
                            if (this.posY == this.spawnY) {
                                this.state = 4;
                                this.setAnimation(5);
                                if (BattleMenu.shakeTicks <= 0) {
                                    BattleMenu.shakeTicks = 8;
                                }
                            }

                            this.posY += this.velocity;
                            ++this.velocity;
                            if (this.posY > this.spawnY) {
                                this.posY = this.spawnY;
                            }
                        }
                    }
                }
            } else {
                if (this.state == 4) {
                    // A 277 in state 4 drops one 394 on the player sprite at tick 12.
                    if (this.type == 277 && this.tick == 12) {
                        GameCanvas.game.spawnBullet(this.slot, (short) 394, GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX, GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY, this.power, 1);
                    } else if (this.type == 272 && this.tick >= 18) {
                        // From tick 18, a 272 in state 4 lays a line of markers on even frameTimer
                        // values below 12. frameTimer 0 to 10 give 6 markers at 30, 60 and so on
                        // up to 180 px ahead.
                        if (this.frameTimer % 2 == 0 && this.frameTimer < 12) {
                            GameCanvas.game.spawnBullet(this.slot, (short) 394, this.posX + (this.getFacing() == 0 ? 30 + this.frameTimer * 15 : -30 - this.frameTimer * 15), this.posY, this.power, 1);
                        }

                        ++this.frameTimer;
                    }
                } else if (this.state == 23 && this.type == 272 && this.tick >= 20 && this.tick <= 35 && this.tick % 2 == 0 && this.frameTimer < 6) {
                    GameCanvas.game.spawnBullet(this.slot, (short) 394, GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX + RandomUtil.randomRange(-40, 40), GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY + RandomUtil.randomRange(-40, 40), this.power, 1);
                    ++this.itemIndex;
                    ++this.frameTimer;
                }
            }

            if (this.type == 281 && (this.animId == 5 || this.animId == 6)) {
                // A 281 in animation 5 or 6 is pushed by velocity toward its facing, and the push
                // loses 1 each tick.
                int push = this.getFacing() == 0 ? this.velocity : -this.velocity;
                GameCanvas.game.moveTowards(this.slot, push, 0, -1, false);
                --this.velocity;
            }

            if (this.type == 417) {
                // A 417 stays on the player sprite, 5 px lower, every tick.
                this.posX = GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX;
                this.posY = GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY + 5;
            }

            // While markers are pending, a 272 loops ticks 21 to 39 of its state 23 animation
            // instead of finishing it.
            if (this.type == 272 && this.state == 23 && this.tick >= 39 && this.itemIndex != 0) {
                this.tick = 21;
            }
        }


        // the current animation has reached its last frame
        if (this.frame >= this.frameCount - 1) {

            // Type-specific endings run only while not paused; the state switch below runs either
            // way.
            if (!BattleMenu.paused) {
                if (this.type == 162 && this.animId == 1) {
                    this.setAnimation(2);
                }
                // A 393 moves to animation 3 plus facing each time an animation ends.
                if (this.type == 393) {
                    this.setAnimation(3 + this.getFacing());
                } else if (this.type == 392 && (this.animId == 1 || this.animId == 5)) {
                    // Animation 5 ends the 392 and sets its targetSprite to state 0 as well.
                    // Animation 1 goes to state 2 and restarts, unless the 392 has already ended.
                    if (this.animId == 5) {
                        this.state = 0;
                        if (this.targetSprite != -1) {
                            GameCanvas.game.world.sprites[this.targetSprite].state = this.state;
                        }
                    } else if (this.state != 0) {
                        this.state = 2;
                        this.tick = 0;
                    }
                } else if (this.type == 394) {
                    // A 394 marker replays its animation until frameTimer passes 5, which is six
                    // endings counted from 0, then acts on its targetSprite.
                    ++this.frameTimer;
                    if (this.frameTimer > 5) {
                        this.frameTimer = 0;
                        // For a 280 target, this starts the fall (phaseState 2) facing the player
                        // sprite.
                        if (GameCanvas.game.world.sprites[this.targetSprite].type == 280) {
                            GameCanvas.game.world.sprites[this.targetSprite].phaseState = 2;
                            if (GameCanvas.game.world.sprites[this.targetSprite].posX > GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX) {
                                GameCanvas.game.world.sprites[this.targetSprite].direction = 3;
                            } else {
                                GameCanvas.game.world.sprites[this.targetSprite].direction = 0;
                            }

                            GameCanvas.game.world.sprites[this.targetSprite].setAnimation(9 + GameCanvas.game.world.sprites[this.targetSprite].getFacing());
                        } else if (GameCanvas.game.world.sprites[this.targetSprite].type == 272 && GameCanvas.game.world.sprites[this.targetSprite].state == 23) {
                            --GameCanvas.game.world.sprites[this.targetSprite].itemIndex;
                            if (GameCanvas.game.world.sprites[this.targetSprite].itemIndex < 0) {
                                GameCanvas.game.world.sprites[this.targetSprite].itemIndex = 0;
                            }

                            GameCanvas.game.spawnBullet(this.slot, (short) 395, this.posX, this.posY, this.power, GameCanvas.game.world.sprites[this.targetSprite].getFacing());
                        } else {
                            // Any other target gets a 96 at the marker's position.
                            GameCanvas.game.spawnBullet(this.slot, (short) 96, this.posX, this.posY, this.power, 1);
                        }

                        // The marker ends and drops its link.
                        this.state = 0;
                        this.targetSprite = -1;
                    } else {
                        this.frame = 0;
                    }
                } else if (this.type == 396) {
                    this.tick = 0;
                    this.frame = 0;
                    this.state = 0;
                }

                // Types 70, 73, 75, 79, 80, 99 and 100 end after one play.
                if (this.type <= 100 && this.type >= 99 || this.type == 70 || this.type == 73 || this.type == 75 || this.type == 79 || this.type == 80) {
                    this.state = 0;
                }

                // states 23..26 play a sequence of animations
                if (this.state >= 23 && this.state <= 26 && this.frame >= this.frameCount - 1) {
                    this.frame = 0;
                    ++this.sequenceIndex;
                    // Rows 0 to 3 of animationSequences belong to states 23 to 26. Each entry is a
                    // base animation id to which the facing is added. Running off the end of a row
                    // returns to state 2 with animation 2 plus facing. A repeated entry passes the
                    // current id to setAnimation, which does nothing. The state switch below still
                    // resets tick and frame for these states, so the animation replays.
                    if (this.sequenceIndex >= this.animationSequences[this.state - 23].length) {
                        this.state = 2;
                        this.setAnimation(this.state + this.getFacing());
                        this.sequenceIndex = 0;
                        this.idleTimer = 0;
                    } else if (this.animationSequences[this.state - 23][this.sequenceIndex] == -1) {
                        BattleMenu.attackStep = 0;
                        GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].frameTimer = 0;
                        BattleMenu.burstIndex = 0;
                        BattleMenu.castFacing = (byte) (GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getFacing());
                        GameCanvas.game.setUnitAction(GameCanvas.game.world.playerIndex, (byte) 8);
                        GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].tick = -1;
                    } else {
                        this.setAnimation(this.animationSequences[this.state - 23][this.sequenceIndex] + this.getFacing());
                        // A 273 entering animation 7 or 8 gets velocity 50. The dash at the end of
                        // update moves it 50 px once, since subtracting 100 then takes velocity
                        // below 0.
                        if (this.type == 273 && (this.animId == 7 || this.animId == 8)) {
                            this.velocity = 50;
                        }

                        // A 280 reaching animation 9 or 10 from phase 0 jumps above the screen to
                        // y -40 and starts phase 1 with velocity 50.
                        if (this.type == 280 && (this.animId == 9 || this.animId == 10) && this.phaseState == 0) {
                            this.phaseState = 1;
                            this.velocity = 50;
                            this.frameTimer = 0;
                            this.posY = -40;
                        }
                    }
                }
            }


            // A 417 ends when its animation does.
            if (this.type == 417) {
                this.state = 0;
            }

            // Restarts the animation or moves to a new state once it has ended. States 8, 9 and 27
            // leave tick and frame untouched.
            switch (this.state) {
                case 1:
                    this.tick = 0;
                    this.frame = 0;
                    break;
                default:
                    // A 392 in animation 1 is skipped here; the ending branch above resets its
                    // tick when it goes to state 2.
                    if (this.animId == 1 && this.type == 392) {
                        break;
                    }

                    this.tick = 0;
                    this.frame = 0;
                    break;
                case 4:
                    // For types 0 and below, animation ends are counted in the shared
                    // BattleMenu.loopCount. While the count is at most 4 (6 unless attackStep
                    // is 1), it is incremented. After that it is reset to 0 and the sprite returns
                    // to state 2.
                    if (this.type <= 0) {
                        if (BattleMenu.loopCount <= (BattleMenu.attackStep == 1 ? 4 : 6)) {
                            ++BattleMenu.loopCount;
                        } else {
                            BattleMenu.loopCount = 0;
                            this.state = 2;
                            this.setAnimation(1 + this.getFacing());
                        }
                    } else {
                        this.state = 2;
                        this.setAnimation(1 + this.getFacing());
                    }
                    break;
                case 5:
                    // This decision is skipped entirely in GameTables.mode 1. With bossTier set,
                    // RandomUtil.randomInt(100) < 15 starts an attack: state 23 for a 273, state 4 for
                    // other types.
                    if (GameTables.mode != 1) {
                        if (RandomUtil.randomInt(100) < 15 && this.bossTier != 0) {
                            this.frameTimer = 0;
                            if (this.type == 273) {
                                this.state = 23;
                            } else {
                                this.state = 4;
                            }
                        } else if (this.type != 0 && (this.type < 290 || this.type > 294)) {
                            // Types 272, 273, 277 and 280 get a guardTimer of 5, other types 2.
                            if (this.type != 272 && this.type != 277 && this.type != 273 && this.type != 280) {
                                this.guardTimer = 2;
                            } else {
                                this.guardTimer = 5;
                            }

                            // The random idleTimer is kept only in scene 46. Elsewhere it is
                            // overwritten with 5, and a 274 goes to state 3 instead of 2.
                            this.idleTimer = (byte) RandomUtil.randomInt(this.moveChance);
                            if (GameCanvas.game.lastLevel == 46) {
                                this.state = 2;
                            } else {
                                if (this.type == 274) {
                                    this.state = 3;
                                } else {
                                    this.state = 2;
                                }

                                this.idleTimer = 5;
                            }
                        } else {
                            this.state = 2;
                        }

                        // The chosen state is passed on to setUnitAction for this slot.
                        GameCanvas.game.setUnitAction(this.slot, this.state);
                    }
                    break;
                case 6:
                    // waitTimer counts down unless paused. A type 0 sprite also stops counting
                    // while BattleMenu.inputStage is 5.
                    if (this.waitTimer > 0) {
                        if (!BattleMenu.paused && (this.type != 0 || this.type == 0 && BattleMenu.inputStage != 5)) {
                            --this.waitTimer;
                        }
                    } else if (this.type >= 6 && this.type <= 25) {
                        // specialId 10001 switches the unit to animation 25 and state 9 instead of
                        // respawning it.
                        if (this.specialId == 10001) {
                            this.setAnimation(25);
                            this.state = 9;
                            break;
                        }

                        int stockIndex;
                        if (this.type >= 6 && this.type <= 10) {
                            stockIndex = this.type - 6;
                        } else if (this.type >= 11 && this.type <= 15) {
                            stockIndex = this.type - 11;
                        } else if (this.type >= 16 && this.type <= 20) {
                            stockIndex = this.type - 16 + 5;
                        } else {
                            stockIndex = this.type - 21 + 5;
                        }

                        if (BattleMenu.chargeActive) {
                            stockIndex /= 5;
                        }

                        // When its stock entry is above 0, the unit respawns in state 1 with
                        // animation 0, cooldown 20 and targetX cleared, and one unit of stock is
                        // used.
                        if (BattleMenu.spawnStock[stockIndex] > 0) {
                            this.targetX = -1;
                            this.setAnimation(0);
                            this.cooldown = 20;
                            BattleMenu.spawnStock[stockIndex]--;
                            this.state = 1;
                        } else if (GameCanvas.game.lastLevel != 46 || GameCanvas.game.lastLevel == 46 && this.type != 0) {
                            this.state = 0;
                        }
                    } else if (GameCanvas.game.lastLevel != 46 || GameCanvas.game.lastLevel == 46 && this.type != 0) {
                        this.state = 0;
                    }
                    break;
                case 7:
                    // State 7 continues from animation 19/20 into 21/22; any other animation
                    // returns to state 2 with animation 1 plus facing.
                    if (this.animId != 19 && this.animId != 20) {
                        this.state = 2;
                        this.setAnimation(1 + this.getFacing());
                    } else {
                        this.setAnimation(21 + this.getFacing());
                    }
                    break;
                case 10:
                    // Hurt pause: waitTimer counts down once per animation end unless paused, then
                    // the sprite returns to state 2.
                    if (this.waitTimer > 0) {
                        if (!BattleMenu.paused) {
                            --this.waitTimer;
                        }
                    } else {
                        // Types 0 and below get a guardTimer of 30, other types 5.
                        if (this.type <= 0) {
                            this.guardTimer = 30;
                        } else {
                            this.guardTimer = 5;
                        }

                        this.state = 2;
                        this.setAnimation(1 + this.getFacing());
                    }
                    break;
                case 11:
                    // With hp left, the sprite waits 5 ticks in
                    // state 10, with animation 13/14 for 280 and 273 and 15/16 otherwise.
                    // Otherwise it waits in state 6 for carry ticks (specialId 10001) or 12.
                    if (this.hp > 0) {
                        this.state = 10;
                        this.waitTimer = 5;
                        if (this.type != 280 && this.type != 273) {
                            this.setAnimation(15 + this.getFacing());
                        } else {
                            this.setAnimation(13 + this.getFacing());
                        }
                    } else {
                        if (this.specialId == 10001) {
                            this.waitTimer = this.carry;
                        } else {
                            this.waitTimer = 12;
                        }

                        this.state = 6;
                        // Types 293 and 294 keep their current animation while dying.
                        if (this.type != 293 && this.type != 294) {
                            this.setAnimation(17 + this.getFacing());
                        }
                    }
                    break;
                case 8:
                case 9:
                case 27:
                    break;
            }

            // kind 3 restarts its animation at every end, whatever its state.
            if (this.kind == 3) {
                this.tick = 0;
                this.frame = 0;
            }
        }

        if (!BattleMenu.paused) {
            if (this.type == 395) {
                if (this.orbitRadius == 0) {
                    ++this.frameTimer;
                    if (this.frameTimer > 5) {
                        this.state = 0;
                    }
                }

                // A 395 moves along a fixed ray from its spawn point, at angle 255, or 285 when
                // facing 1. It collapses toward the spawn point: the radius loses walkSpeed, which
                // grows by 5 each tick. From radius 100 and walkSpeed 0 the radius goes 100, 95,
                // 85, 70, 50, 25, 0. At radius 0 frameTimer ends it after six more ticks when
                // starting from 0.
                int angle = 255;
                if (this.getFacing() == 1) {
                    angle = 285;
                }

                this.orbitRadius -= this.walkSpeed;
                this.walkSpeed += 5;
                if (this.orbitRadius < 0) {
                    this.orbitRadius = 0;
                }

                this.posX = this.spawnX + MathUtil.cos(angle, this.orbitRadius);
                this.posY = this.spawnY + MathUtil.sin(angle, this.orbitRadius);
            }

            if (this.type == 273) {
                if (this.animId != 7 && this.animId != 8) {
                    // Tick 26 of animation 19 or 20 starts the screen shake if it is idle.
                    if ((this.animId == 19 || this.animId == 20) && this.tick == 26 && BattleMenu.shakeTicks <= 0) {
                        BattleMenu.shakeTicks = 8;
                    }
                } else {
                    // Dash: the 273 moves by velocity toward its facing. With velocity 50 that is
                    // a single 50 px step, after which velocity is 0 and update returns early.
                    if (this.getFacing() == 0) {
                        this.posX += this.velocity;
                    } else {
                        this.posX -= this.velocity;
                    }

                    this.velocity -= 100;
                    if (this.velocity < 0) {
                        this.velocity = 0;
                        return;
                    }
                }
            }
        }

    }


    /**
     * Runs the per-tick extras for the type 0 attack animations and for effect types 40 and 91 to
     * 97. These cover stepping, effect and bullet spawning, and hand-offs through BattleMenu and
     * the shared static flags. update calls it before movement, even while paused.
     */
    private void updateAttackEffects() {
        // Refreshed on every call; the state 8 handling below reads the weapon in this slot.
        BattleMenu.castItemSlot = PlayerData.selectedItem;

        boolean inBounds;
        // inBounds means posX lies strictly between the width and the level width (columns *
        // tileSize) minus the width. Steps and effects happen only then, but the clamp below runs
        // either way.
        if (this.type == 0 && (this.animId == 5 || this.animId == 6)) {
            inBounds = this.posX < GameCanvas.game.world.columns * GameCanvas.game.world.tileSize - this.getWidth() && this.posX > this.getWidth();
            if (inBounds) {

                // Facing 0 steps +5 on frame 1, +8 on frame 3 and -4 on frame 4, a net 9 px
                // forward.
                switch (this.frame) {
                    case 1:
                        if (BattleMenu.inputStage != 2) {
                            // -((facing << 1) - 1) is +1 for facing 0 and -1 for facing 1, so this
                            // steps 5 px by facing. There is no step while BattleMenu.inputStage
                            // is 2.
                            GameCanvas.game.moveTowards(GameCanvas.game.world.playerIndex, -((this.getFacing() << 1) - 1) * 5, 0, -1, false);
                        }
                        break;
                    case 2:
                    default:
                        break;
                    case 3:
                        if (BattleMenu.inputStage != 2) {
                            GameCanvas.game.moveTowards(GameCanvas.game.world.playerIndex, -((this.getFacing() << 1) - 1) << 3, 0, -1, false);
                        }

                        // Effect 160 goes four widths ahead of the player sprite and two heights
                        // up; with width 16 and facing 0 that is posX + 64.
                        GameCanvas.game.addSpriteEffect((short) 160, 1 + GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getFacing(), GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX - (((GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getFacing() << 1) - 1) * GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getWidth() << 2), GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY - (GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getHeight() << 1));
                        break;
                    case 4:
                        if (BattleMenu.inputStage != 2) {
                            GameCanvas.game.moveTowards(GameCanvas.game.world.playerIndex, -((this.getFacing() << 1) - 1) * -4, 0, -1, false);
                        }
                }
            }

            // keep inside the level
            if (this.posX <= this.getWidth()) {
                this.posX = this.getWidth();
            }

            // Right edge clamp: with 20 columns of 16 px and a width of 16, posX stops at 304.
            if (this.posX >= GameCanvas.game.world.columns * GameCanvas.game.world.tileSize - this.getWidth()) {
                this.posX = GameCanvas.game.world.columns * GameCanvas.game.world.tileSize - this.getWidth();
            }
        }

        if (this.type == 0 && (this.animId == 7 || this.animId == 8)) {
            inBounds = this.posX < GameCanvas.game.world.columns * GameCanvas.game.world.tileSize - this.getWidth() && this.posX > this.getWidth();
            if (inBounds) {

                switch (this.frame) {
                    case 5:
                        // Frame 5 of 7/8 places effect 160 with animation 3 plus facing, six
                        // widths ahead and two heights up.
                        GameCanvas.game.addSpriteEffect((short) 160, 3 + GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getFacing(), GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX - ((GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getFacing() << 1) - 1) * GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getWidth() * 6, GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY - (GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getHeight() << 1));
                }
            }

            if (this.posX <= this.getWidth()) {
                this.posX = this.getWidth();
            }

            if (this.posX >= GameCanvas.game.world.columns * GameCanvas.game.world.tileSize - this.getWidth()) {
                this.posX = GameCanvas.game.world.columns * GameCanvas.game.world.tileSize - this.getWidth();
            }
        }

        if (this.type == 0 && (this.animId == 9 || this.animId == 10)) {
            inBounds = this.posX < GameCanvas.game.world.columns * GameCanvas.game.world.tileSize - this.getWidth() && this.posX > this.getWidth();
            if (inBounds) {

                // Frame 3 places the effect five widths ahead and three heights up; frame 6 places
                // it five widths ahead and one height up.
                switch (this.frame) {
                    case 3:
                        GameCanvas.game.addSpriteEffect((short) 160, 1 + GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getFacing(), GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX - ((GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getFacing() << 1) - 1) * GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getWidth() * 5, GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY - GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getHeight() * 3);
                        break;
                    case 4:
                    case 5:
                    default:
                        break;
                    case 6:
                        GameCanvas.game.addSpriteEffect((short) 160, 1 + GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getFacing(), GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX - ((GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getFacing() << 1) - 1) * GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getWidth() * 5, GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY - GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getHeight());
                }
            }

            if (this.posX <= this.getWidth()) {
                this.posX = this.getWidth();
            }

            if (this.posX >= GameCanvas.game.world.columns * GameCanvas.game.world.tileSize - this.getWidth()) {
                this.posX = GameCanvas.game.world.columns * GameCanvas.game.world.tileSize - this.getWidth();
            }
        }

        if (this.type == 0 && (this.animId == 11 || this.animId == 12)) {
            // Frame 5 starts the screen shake if it is idle.
            if (this.frame == 5 && BattleMenu.shakeTicks <= 0) {
                BattleMenu.shakeTicks = 8;
            }

            inBounds = this.posX < GameCanvas.game.world.columns * GameCanvas.game.world.tileSize - this.getWidth() && this.posX > this.getWidth();
            if (inBounds) {
                // Frames 2 and 3 each step 10 px toward the facing unless inputStage is 2. While
                // bonusTriggered is set, frames 2 to 6 also spray effect 90: one each on frames 2
                // and 6, and three at random offsets on each of frames 3 to 5.
                switch (this.frame) {
                    case 2:
                        if (BattleMenu.inputStage != 2) {
                            GameCanvas.game.moveTowards(GameCanvas.game.world.playerIndex, -((this.getFacing() << 1) - 1) * 10, 0, -1, false);
                        }

                        if (BattleMenu.bonusTriggered) {
                            // Two widths ahead and six heights up; the shift applies after the
                            // multiplication.
                            GameCanvas.game.addSpriteEffect((short) 90, 1, GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX - (((this.getFacing() << 1) - 1) * GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getWidth() << 1), GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY - GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getHeight() * 6);
                        }
                        break;
                    case 3:
                        if (BattleMenu.inputStage != 2) {
                            GameCanvas.game.moveTowards(GameCanvas.game.world.playerIndex, -((this.getFacing() << 1) - 1) * 10, 0, -1, false);
                        }

                        if (BattleMenu.bonusTriggered) {
                            for (int i = 0; i < 3; i++) {
                                GameCanvas.game.addSpriteEffect((short) 90, 1, GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX - ((this.getFacing() << 1) - 1) * GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getWidth() * (RandomUtil.randomInt(4) + 3), GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY - GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getHeight() * (RandomUtil.randomInt(2) + 4));
                            }
                        }
                        break;
                    case 4:
                        if (BattleMenu.bonusTriggered) {
                            for (int i = 0; i < 3; i++) {
                                GameCanvas.game.addSpriteEffect((short) 90, 1, GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX - ((this.getFacing() << 1) - 1) * GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getWidth() * (RandomUtil.randomInt(4) + 5), GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY - GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getHeight() * (RandomUtil.randomInt(2) + 2));
                            }
                        }
                        break;
                    case 5:
                        if (BattleMenu.bonusTriggered) {
                            for (int i = 0; i < 3; i++) {
                                GameCanvas.game.addSpriteEffect((short) 90, 1, GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX - ((this.getFacing() << 1) - 1) * GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getWidth() * (RandomUtil.randomInt(4) + 3), GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY - GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getHeight() * RandomUtil.randomInt(2));
                            }
                        }
                        break;
                    case 6:
                        if (BattleMenu.bonusTriggered) {
                            // Frame 6 puts the effect two widths ahead and one height below posY.
                            GameCanvas.game.addSpriteEffect((short) 90, 1, GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX - (((this.getFacing() << 1) - 1) * GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getWidth() << 1), GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY + GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getHeight());
                        }
                        break;
                    case 7:
                        // Frame 7 clears bonusTriggered and, once BattleMenu.loopCount is at least
                        // 3, ends the combo into state 2.
                        BattleMenu.bonusTriggered = false;
                        if (BattleMenu.loopCount >= 3) {
                            this.state = 2;
                            this.setAnimation(1 + this.getFacing());
                        }
                        break;
                    default:
                        break;
                }
            }

            if (this.posX <= this.getWidth()) {
                this.posX = this.getWidth();
            }

            if (this.posX >= GameCanvas.game.world.columns * GameCanvas.game.world.tileSize - this.getWidth()) {
                this.posX = GameCanvas.game.world.columns * GameCanvas.game.world.tileSize - this.getWidth();
            }
        }

        // A type 40 only loops animation 1 and skips all the checks below.
        if (this.type == 40) {
            if (this.animId == 1 && this.frame >= this.frameCount - 1) {
                this.tick = 0;
                this.frame = 0;
            }
        } else {


            // In animation 19/20, frame 1 throws the first 91 three widths ahead. Frames 3 and 5
            // throw the second and third from lastHitX, 30 and 33 px further on, each once per set
            // flag.
            if (this.type == 0 && (this.animId == 19 || this.animId == 20)) {
                switch (this.frame) {
                    case 1:
                        // Damage is 80% of attack[0] plus 10% of it per level of
                        // talentLevels[5], in integer maths. A base of 50 at level 2 gives 40 + 10
                        // = 50.
                        GameCanvas.game.spawnBullet(GameCanvas.game.world.playerIndex, (short) 91, this.posX - ((this.getFacing() << 1) - 1) * this.getWidth() * 3, this.posY, (short) (PlayerData.attack[0] * 80 / 100 + PlayerData.attack[0] * PlayerData.talentLevels[5] * 10 / 100), this.getFacing());
                        break;
                    case 2:
                    case 4:
                    default:
                        break;
                    case 3:
                        if (hitPending) {
                            GameCanvas.game.spawnBullet(GameCanvas.game.world.playerIndex, (short) 91, lastHitX - ((this.getFacing() << 1) - 1) * 30, this.posY, (short) (PlayerData.attack[0] * 80 / 100 + PlayerData.attack[0] * PlayerData.talentLevels[5] * 10 / 100), this.getFacing());
                            hitPending = false;
                        }
                        break;
                    case 5:
                        if (thirdHitPending) {
                            GameCanvas.game.spawnBullet(GameCanvas.game.world.playerIndex, (short) 91, lastHitX - ((this.getFacing() << 1) - 1) * 33, this.posY, (short) (PlayerData.attack[0] * 80 / 100 + PlayerData.attack[0] * PlayerData.talentLevels[5] * 10 / 100), this.getFacing());
                            thirdHitPending = false;
                        }
                }
            }

            // A 91 creeps 1 px each tick in the player sprite's facing, rightward for facing 0. It
            // pushes lastHitX to its farthest point: the largest x for facing 0 and the smallest
            // for facing 1.
            if (this.type == 91) {
                this.posX -= (GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getFacing() << 1) - 1;
                if ((GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getFacing() << 1) - 1 == -1 && this.posX >= lastHitX) {
                    lastHitX = this.posX;
                } else if ((GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getFacing() << 1) - 1 == 1 && this.posX <= lastHitX) {
                    lastHitX = this.posX;
                }

                if (this.frame >= this.frameCount - 1) {
                    this.state = 0;
                }
            }

            // A type 0 sprite in state 8 plays 23/24, then 25/26, then 27/28, each plus castFacing.
            // GameTables.mode 1 forces castFacing to 1.
            if (this.type == 0 && this.state == 8) {
                if (GameTables.mode == 1) {
                    BattleMenu.castFacing = 1;
                }


                // The end of 23/24 moves on to 25/26, unpauses and arms hitPending for the weapon
                // checks.
                if (this.animId == 23 || this.animId == 24) {
                    if (this.frame >= this.frameCount - 1) {
                        // In GameTables.mode 1 the middle animation is always 25, even though
                        // castFacing is 1.
                        this.setAnimation(25 + (GameTables.mode == 1 ? 0 : BattleMenu.castFacing));

                        if (BattleMenu.paused) {
                            BattleMenu.paused = false;
                        }

                        hitPending = true;
                    }
                } else if (this.animId == 25 || this.animId == 26) {
                    // Frame 0 of 25/26 spawns a 94 10 px to the left.
                    if (this.frame == 0) {
                        GameCanvas.game.spawnBullet(GameCanvas.game.world.playerIndex, (short) 94, this.posX - 10, this.posY, (short) 0, 1);
                    }


                    // Outside mode 1, the weapon is the slotIds[0] of the selected item. Any id
                    // but 10 fires once on frame 0, 9 fires again on frame 1 and disarms, and 10
                    // fires a targeted volley every third frame. Id 12, or mode 1, fires a burst
                    // on every tick while armed.
                    if (this.frame == 0 && hitPending && GameTables.mode != 1 && PlayerData.items[BattleMenu.castItemSlot].slotIds[0] != 10) {
                        GameCanvas.game.fireWeapon(this.posX, this.posY + 1, 0);
                    }


                    if (this.frame == 1 && hitPending && GameTables.mode != 1 && PlayerData.items[BattleMenu.castItemSlot].slotIds[0] == 9) {
                        GameCanvas.game.fireWeapon(this.posX - this.getWidth(), this.posY + 1, 1);
                        hitPending = false;
                    }

                    if (hitPending && GameTables.mode != 1 && PlayerData.items[BattleMenu.castItemSlot].slotIds[0] == 10 && this.frame % 3 == 0) {
                        GameCanvas.game.fireTargetedVolley();
                    }

                    if (hitPending && (GameTables.mode == 1 || PlayerData.items[BattleMenu.castItemSlot].slotIds[0] == 12)) {
                        GameCanvas.game.fireBurst(this.posX, this.posY);
                    }

                    // With weapon 10, BattleMenu.frameCounter flips between 0 and 1 each tick;
                    // other values such as -1 stay unchanged.
                    if (GameTables.mode != 1 && PlayerData.items[BattleMenu.castItemSlot].slotIds[0] == 10) {
                        if (BattleMenu.frameCounter == 0) {
                            BattleMenu.frameCounter = 1;
                        } else if (BattleMenu.frameCounter == 1) {
                            BattleMenu.frameCounter = 0;
                        }
                    }

                    // The cast ends into 27/28 only when the player's frameTimer is below 1. 95
                    // and 96 sprites hold it back by restarting its tick.
                    if (this.frame >= this.frameCount - 1 && this.frameTimer < 1) {
                        this.setAnimation(27 + BattleMenu.castFacing);
                        BattleMenu.paused = false;
                        BattleMenu.frameCounter = -1;
                    }
                } else if (this.animId == 27 || this.animId == 28) {

                    // In mode 1, or with weapon 12, the sprite stays in state 8 here instead of
                    // returning to state 2.
                    if (GameTables.mode != 1 && PlayerData.items[BattleMenu.castItemSlot].slotIds[0] != 12) {
                        this.state = 2;
                        this.setAnimation(1 + BattleMenu.castFacing);
                    }


                    // Weapon 10 clears BattleMenu.affectedIds up to the first -1, so the next cast
                    // starts with an empty list.
                    if (GameTables.mode != 1 && PlayerData.items[BattleMenu.castItemSlot].slotIds[0] == 10) {
                        for (int i = 0; i < BattleMenu.affectedIds.length && BattleMenu.affectedIds[i] != -1; i++) {
                            BattleMenu.affectedIds[i] = -1;
                        }
                    }
                }
            }

            // A 94 ends at its last frame once the player sprite has left state 8 or animation
            // 25/26; until then it keeps looping.
            if (this.type == 94 && (GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].state != 8 || GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].animId != 25 && GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].animId != 26) && this.frame >= this.frameCount - 1) {
                this.state = 0;
            }

            if (this.type == 92 || this.type == 93) {
                if (this.type == 92) {

                    // A 92 stays on the player sprite, 6 px to the left on odd animation ids.
                    if (this.animId % 2 == 0) {
                        this.posX = GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX;
                    } else {
                        this.posX = GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX - 6;
                    }

                    this.posY = GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY + 1;
                    // Animations run from 1/2 to 3/4 to 5/6. The end of 1/2 stamps lastTime and
                    // spawns a 93 whose power is the selected item's ids entry at slotIds[0]. 3/4
                    // waits delaySeconds from lastTime, and 5/6 ends at its last frame.
                    if (this.animId != 1 && this.animId != 2) {
                        if (this.animId != 3 && this.animId != 4) {
                            if ((this.animId == 5 || this.animId == 6) && this.frame == this.frameCount - 1) {
                                this.state = 0;
                            }
                        } else if (System.currentTimeMillis() - lastTime >= delaySeconds * 1000) {
                            this.setAnimation(this.animId + 2);
                        }
                    } else if (this.frame == this.frameCount - 1) {
                        GameCanvas.game.spawnBullet(GameCanvas.game.world.playerIndex, (short) 93, this.posX, this.posY - 2, (short) PlayerData.items[BattleMenu.castItemSlot].ids[PlayerData.items[BattleMenu.castItemSlot].slotIds[0]], this.animId - 1);
                        this.setAnimation(this.animId + 2);
                        lastTime = System.currentTimeMillis();
                    }
                } else if (this.type == 93) {
                    // A 93 stays on the player sprite, 1 px higher.
                    this.posX = GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX;
                    this.posY = GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY - 1;
                    // A 93 ends, and clears spellInFlight, once the same delay from the shared
                    // lastTime has passed.
                    if (System.currentTimeMillis() - lastTime >= delaySeconds * 1000) {
                        BattleMenu.spellInFlight = false;
                        this.state = 0;
                    }
                }


            }

            if (this.type == 95) {
                // A 95 ends at its last frame once its own frameTimer is below 1, clearing the
                // player sprite's frameTimer. Until then, each time the player sprite reaches the
                // last frame of 25/26 it is restarted and frameTimer drops by 1, so frameTimer
                // counts the replays left.
                if (this.frameTimer < 1 && this.frame >= this.frameCount - 1) {
                    this.state = 0;
                    GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].frameTimer = 0;
                }

                if ((GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].animId == 25 || GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].animId == 26) && GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].frame == GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].frameCount - 1) {
                    GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].tick = 0;
                    this.frameTimer--;
                }
            }

            if (this.type == 96) {
                // A 96 ends at its last frame. Once ended with hitPending clear, it releases the
                // player sprite's frameTimer; with linkId 0, it restarts the player sprite at each
                // last frame.
                if (this.frame >= this.frameCount - 1) {
                    this.state = 0;
                }

                if (!hitPending && this.state == 0) {
                    GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].frameTimer = 0;
                } else if (this.linkId == 0 && GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].frame == GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].frameCount - 1) {
                    GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].tick = 0;
                }
            }

            if (this.type == 97) {
                // A 97 plays animations 1, 2 and 3, and animation 2 arms swarmArmed.
                if (this.animId == 1 && this.frame >= this.frameCount - 1) {
                    this.setAnimation(2);
                } else if (this.animId == 2 && this.frame >= this.frameCount - 1) {
                    this.setAnimation(3);
                    this.frameTimer = 0;
                    BattleMenu.swarmArmed = true;
                } else if (this.animId == 3 && this.frame >= this.frameCount - 1) {
                    this.state = 0;
                    if (BattleMenu.swarmArmed) {
                        GameCanvas.game.fireSwarm(GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX, GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY);
                        BattleMenu.spellInFlight = true;
                        BattleMenu.burstIndex = 0;
                    }

                    // burstIndex counts finished 97s. From 7 each adds a follow-up. At 26 the
                    // burst ends with 12 effects placed from GameTables.burstOffsets, which needs
                    // at least 12 rows, and the player sprite returns to state 2.
                    BattleMenu.burstIndex++;
                    if (BattleMenu.spellInFlight && BattleMenu.burstIndex >= 7) {
                        GameCanvas.game.fireStorm(GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX, GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY);
                    }

                    if (BattleMenu.burstIndex >= 26) {
                        for (int i = 0; i < 12; i++) {
                            GameCanvas.game.addSpriteEffect((short) 90, 1, GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posX + GameTables.burstOffsets[i][0] - 5, GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].posY + GameTables.burstOffsets[i][1] - 5);
                        }

                        GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].state = 2;
                        GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].setAnimation(1 + BattleMenu.castFacing);
                        return;
                    }
                }
            }


        }


    }


    /**
     * Maps direction to a facing of 0 or 1. Directions 1 and 3 give 0 and 1 and are remembered in
     * prevDirection, while 0 and 2 reuse the remembered one, so after direction 3, setting 0 still
     * gives 1. Types 293 and 294 always get 0, as does any other direction value. Calling it can
     * change prevDirection.
     */
    public final int getFacing() {
        switch (this.direction) {
            case 0:
            case 2:
                if (this.type >= 293 && this.type <= 294) {
                    return 0;
                }
                return this.prevDirection >> 1;
            case 1:
            case 3:
                this.prevDirection = this.direction;
                if (this.type >= 293 && this.type <= 294) {
                    return 0;
                }
                return this.direction >> 1;
            default:
                return 0;
        }
    }
}
