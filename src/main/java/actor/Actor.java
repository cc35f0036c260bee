/*
 * Runs a pooled game object whose behaviour is chosen by its integer type: the player and its six
 * body-part overlays, enemies, bosses, shots, doors, triggers, pickups and short-lived effects. An
 * actor is either filled from a map record by loadFromData or created at runtime through spawn,
 * which takes an instance from GameCanvas and runs initState to set type-specific starting values.
 * Each tick update dispatches on type to a behaviour routine, and render draws the actor and, on
 * certain screens, advances its animation. Most routines share the static player, the scratch
 * rectangles box and boxB, and GameCanvas state such as objectFlags, score and the camera.
 * Movement goes through applyPhysics, which walks the actor pixel by pixel against the tile grid
 * using tileCollides and tileSolidHeight. Hits are delivered by setting hitPending and damage on
 * the victim, which applies them during its own next update.
 */
package actor;

import media.Animation;
import game.Geometry;
import game.SmsSender;
import game.SoundManager;
import game2.ErrorLog;
import game2.GameCanvas;
import game2.ScorePopups;
import javax.microedition.lcdui.Graphics;

// Positions and speeds are fixed point values with 8 fractional bits.
public final class Actor {
    /**
     * Index of this actor in GameCanvas.actors, passed to releaseActor and stored by other actors
     * as a link; release sets it to -1, and loadFromData refuses to refill an actor whose index is
     * still zero or more.
     */
    public int poolIndex;
    /**
     * Map object id the actor was loaded from; it indexes GameCanvas.objectFlags and, for kind-2
     * boxes, mapObjectBounds, and several paths compare it with zero to tell map-placed actors
     * from ones created at runtime.
     */
    public int slot;
    /**
     * Animation set for this type; remove and release clear it, and spawn leaves it null for types
     * 700 and above, whose update and render paths never read it.
     */
    public Animation sprite;
    /**
     * Index of the current animation inside sprite, not of a single image; change it through
     * setAnimation, which also reloads motion, timers and the first image.
     */
    public int frame;
    /**
     * 0 or 1, passed to Animation.draw to pick the normal or the flash image; behaviour routines
     * toggle it each tick to make an actor blink.
     */
    private int flashFrame;
    /**
     * For doors (type 40) the side taken from the script row and used as an index into doorSlots;
     * remove sets it to -1.
     */
    public int doorSide;
    /**
     * Script table read by loadScriptEntry in rows of four ints: side, animation, next entry and
     * flags.
     */
    private int[] actions;
    /**
     * Per-object parameters read from the map record; their meaning depends on type, for example
     * hit points, distances, wait counts or text line numbers.
     */
    private short[] data;
    private boolean active;
    /**
     * When true the sprite is drawn mirrored and the horizontal motion loaded by setAnimation is
     * negated.
     */
    public boolean facingLeft;
    /**
     * Row that loadScriptEntry uses when it is asked for entry 98 or 99.
     */
    private int nextIdx;
    /**
     * Shared scratch rectangle {left, top, right, bottom} in pixels; every computeBox into it
     * overwrites it, so any call between filling and reading it changes what the reader sees.
     */
    public static short[] box = new short[4];
    /**
     * Second scratch rectangle, used when two rectangles must be held at once, typically this
     * actor's box against the player's.
     */
    private static short[] boxB = new short[4];
    /**
     * The current player actor; it is replaced when the player mounts or leaves a vehicle and is
     * read by many behaviours without a null check.
     */
    public static Actor player;
    /**
     * Door registered for each side 0–3; enterDoor places the player at it and remove hands a slot
     * to another door of the same side.
     */
    public static Actor[] doorSlots = new Actor[4];
    private static boolean pendingFlag = false;
    /**
     * Six overlay actors drawn at the player's position with the player's image index in place of
     * the player sprite; each is kept invisible so render does not draw it a second time on its
     * own.
     */
    public static Actor[] bodyParts;
    /**
     * Guards body-part creation, so reinitialising a type-0 player keeps the existing parts,
     * weapon and hit points.
     */
    public static boolean bodyPartsReady;
    /**
     * Horizontal position in fixed point; posX >> 8 gives the pixel, e.g. 10240 is pixel 40.
     */
    public int posX;
    public int posY;
    /**
     * Horizontal speed added per tick in fixed point; applyPhysics only moves by its whole-pixel
     * part.
     */
    public int velX;
    private int velY;
    private int accelX;
    private int accelY;
    /**
     * Value assigned per kind: 16 for sprite actors made by spawn, 25 for types 700 and above, 20
     * for shots, 40 for the bomb and -1 after remove.
     */
    public int depth;
    /**
     * Behaviour selector and index into GameCanvas.animations and images; -1 marks a removed
     * actor.
     */
    public int type;
    /**
     * Bits copied from a script row: 4 holds the last animation step instead of looping, 8 keeps
     * horizontal speed across setAnimation, 0x10 keeps vertical motion, and 0x80 makes
     * applyPhysics do nothing.
     */
    private int flags;
    /**
     * Image currently shown, 0–255, read from sprite.frameTable; it also selects the body and
     * attack rectangles in computeBox.
     */
    private int imageIndex;
    /**
     * Ticks since the last setAnimation; the player's attack code reads it to pick a different
     * shot early or late in a swing.
     */
    private int stateTimer;
    /**
     * Ticks spent on the current animation step; a negative value stops the count.
     */
    private int animTimer;
    /**
     * Duration in ticks of the current step, read from frameTable together with the image.
     */
    private int animLimit;
    private int animStep;
    /**
     * Set when the animation passes its last step and left true until the next setAnimation, so an
     * "if (frameEnded)" check keeps firing every tick after the first end.
     */
    private boolean frameEnded;
    private int actorFlags;
    /**
     * Hit points: for most types [0] is current and [1] maximum; vehicle player types take damage
     * on [2], which a pickup refills from [3].
     */
    public int[] hp = new int[10];
    /**
     * Nonzero makes the actor a target for findHitTarget; the player's frame-49 melee only accepts
     * targets whose value is 2, or for vehicle types also types 50–52.
     */
    private byte spawnState = 0;
    /**
     * Ticks since a trigger was first touched; phase-1 triggers compare it with their scheduled
     * ticks.
     */
    private int counter = 0;
    /**
     * Guard for one-time work done on the first tick a trigger fires.
     */
    private boolean firstTick = true;
    /**
     * Once set, a trigger keeps running every tick even after the player has left its area.
     */
    private boolean done = false;
    /**
     * Map slot whose destruction unlocks the camera; a phase-1 trigger sets it from its data.
     */
    private static int lastSlot;
    /**
     * Trigger kind copied from data[0] of a type 112 object.
     */
    private int phase = 0;
    /**
     * Text line range saved when a trigger or a boss death starts a cutscene script.
     */
    public static int pendingFirstLine;
    public static int pendingLastLine;
    /**
     * Three colours cycled by stateTimer % 3 for the spitter laser fan.
     */
    private static int[] colors;
    /**
     * Offset pairs (dx, dy); row 1 gives the 13 end-point offsets of the laser fan drawn in
     * render.
     */
    private static int[][] stepOffsets;
    /**
     * Render calls a damage number has had; it selects the font and ends the number after 11
     * calls.
     */
    private int animCounter = 0;
    /**
     * Contact bits written by applyPhysics: 1 and 0x10 on ground contact, 4 blocked while moving
     * right, 8 blocked while moving left, 0x20 a ceiling while walking.
     */
    private int collisionFlags;
    /**
     * Bit 2 makes platform tiles passable in every collision test of this actor; flying shots set
     * it.
     */
    private int terrainFlags;
    private static boolean introDone;
    /**
     * 1 while airborne and 2 while grounded; applyPhysics switches between them and treats 6 and 7
     * like 2.
     */
    private int moveMode = 2;
    /**
     * Centre line around which bob moves the actor.
     */
    private int baseY = 0;
    /**
     * Counts animation ticks of the player; setAnimation on the player resets it to zero.
     */
    private static int playerFrames;
    /**
     * Map object whose position the player takes in initState; a negative byte value is read as
     * 256 plus the value.
     */
    private static int entryObjectId;
    /**
     * Type ids of the six body parts; parts 0 and 3 follow the weapon as 24 + 2·weapon and 23 +
     * 2·weapon.
     */
    public static int[] partTypes;
    /**
     * When false, render returns at once.
     */
    public boolean visible = true;
    /**
     * Player action state handled in update, e.g. 0 idle, 1 moving with a direction key held, 2
     * airborne, 10 entered with key 2; triggers and vehicle code also set it.
     */
    public int subState = 0;
    /**
     * Hit inbox: an attacker sets it together with damage, and the victim's own update applies and
     * clears it.
     */
    private boolean hitPending = false;
    public int damage = 0;
    /**
     * Decremented every player tick and allowed to go negative; while positive checkHitPlayer
     * ignores the player, and render skips drawing on even values for non-vehicle types.
     */
    public int invulnTimer = 0;
    /**
     * Remaining lives; losing all hit points with chances still above zero revives the player.
     */
    public static int chances;
    /**
     * Rounds used by attack mode 7; pickups add 10 up to 99.
     */
    public static int ammo;
    /**
     * Spent to launch a bomb.
     */
    public static int coins;
    /**
     * Two values per weapon w: [2w] remaining uses and [2w+1] how many of its shots may count in
     * attacks at once; canAttack reads both.
     */
    public static int[] statValues;
    /**
     * Weapons the player may cycle to; only index 0 starts unlocked.
     */
    public static boolean[] unlocked;
    /**
     * Current weapon, 0–4; selects the stats pair, the attack modes and body parts 0 and 3.
     */
    public static byte weapon;
    public static Actor dummyActor;
    public static Actor spareActor;
    /**
     * When false the player's part of update is skipped.
     */
    public static boolean playing;
    /**
     * Counts calls of ejectShell; every seventh spawns an ejected piece.
     */
    private int fireTimer;
    /**
     * Set by enemies within 36 by 16 pixels that the player faces and cleared at the end of each
     * player update; it selects the close-range animation 49.
     */
    private boolean enemyClose = false;
    /**
     * Row of attackTable that performAttack fires; -1 fires nothing.
     */
    private int attackMode = 0;
    /**
     * Attack rows {shot type, shot animation, velX, velY, accelX, accelY, optional sound}; the
     * horizontal values are negated for a left-facing shooter.
     */
    private static int[][][] attackTable;
    private int dropOffset = 0;
    /**
     * Player shots counted against the weapon's limit; weapon shots raise it and several shot
     * endings in updateFlying lower it.
     */
    private static int attacks;
    /**
     * False while a bomb is in flight; during that time the player ignores input and discards
     * hits.
     */
    private static boolean bombReady;
    private byte jumpState = 0;
    private int jumpTicks = 0;
    /**
     * Door script of six rows {side, animation, next, flags}.
     */
    private static int[] doorScript;
    /**
     * Behaviour state of enemy types 41–46.
     */
    private byte enemyState;
    private int tickCount;
    /**
     * Patrol origin of an enemy; state 2 turns around once the enemy gets data[2] pixels away from
     * it.
     */
    private int startX;
    private int waitCount;
    /**
     * Counts ticks after the animation first ends in enemy state 0 and boss phase -1.
     */
    private byte idleTicks;
    private byte turretState;
    private int cooldown;
    private boolean toggled;
    private byte flyerState;
    private byte bossState;
    private byte arcState;
    /**
     * 1 makes a type 49 actor fire attack 18; any other value fires the offset series of attack 9.
     */
    private int arcMode;
    private int shotIndex;
    /**
     * Distance in fixed point that a type 53/54 boss keeps to the player (25600 is 100 pixels).
     */
    private int attackRange;
    /**
     * How far in fixed point a type 53/54 boss may move away from anchorX; 15360 is 60 pixels.
     */
    private int retreatLimit;
    private int anchorX;
    private byte bossPhase;
    /**
     * While positive, a type 53/54 boss only runs physics.
     */
    private int pauseTimer;
    /**
     * Ticks of blinking left after a hit; death sets longer values than ordinary hits.
     */
    public int flashTimer;
    private byte carrierState;
    private byte carrierKind;
    /**
     * Carrier state taken when the current idle animation ends.
     */
    private byte nextState;
    /**
     * Pool index of the part actor a carrier drags along.
     */
    private int childIndex;
    /**
     * Pool index of the carrier that a part forwards its hits to.
     */
    private int parentIndex;
    /**
     * Per-step direction components in thousandths, indexed by animStep / 2 in the carrier spray;
     * the code divides them by 1000.
     */
    private static int[] sprayY;
    private static int[] sprayX;
    private int shotTicks;
    /**
     * Angle step 0–255 for bob.
     */
    private int waveAngle;
    /**
     * Laser slope numerator, changed by 5·swingDir per tick and reset to 0 outside ±90.
     */
    private int swingAngle;
    private int swingDir;
    private int swingLength;
    /**
     * Laser start and end points {x1, y1, x2, y2} in pixels, written by updateSpitter and drawn by
     * render.
     */
    private int[] laserLine;
    private byte shooterState;
    private byte burstCount;
    private byte shooterTicks;
    private byte shooterKind;
    private byte dropCount;
    private byte stackState;
    /**
     * Ticks a launcher part waits before choosing its next attack.
     */
    private int waitFrames;
    /**
     * Which launcher part this is (0, 1 or 2), selecting its animations and attacks; -1 until set.
     */
    private byte stackPart;
    /**
     * Pool index of the launcher part below, -1 for the bottom part.
     */
    private int linkedPrev;
    /**
     * Pool index of the launcher part above, -1 for none.
     */
    private int linkedNext;
    private byte spitterState;
    private byte spitterKind;
    private int spitterDelay;
    private int spitterTicks;
    /**
     * Roll from 0–100 deciding which corner of the attack box the laser starts at.
     */
    private int laserRoll;
    private boolean exitTriggered;
    private static int[] emptyInts;
    private int flyTicks;
    /**
     * Fixed-point x where the type 31 beam stops, measured in updateFlying and drawn by render.
     */
    private int laserEndX;
    private short bombTicks;
    /**
     * Cutscene path index; negative disables updatePath.
     */
    public int animIndex;
    /**
     * Current keyframe in the cutscene path.
     */
    public int keyframe;
    public int frameFlags;
    /**
     * While true, render does not advance this particle's animation.
     */
    private boolean freeFlyer;
    /**
     * Ticks after which a swarm particle starts animating again.
     */
    private int lifespan;
    /**
     * Colours of the seven lines that draw the type 31 beam.
     */
    private static int[] palette;

    static {
        bodyParts = new Actor[6];
        bodyPartsReady = false;
        lastSlot = 0;
        pendingFirstLine = -1;
        pendingLastLine = -1;
        // Colours indexed by stateTimer % 3 for the laser fan.
        colors = new int[]{16777215, 16711680, 16744512};
        // Row 0 holds 8 offset pairs, row 1 holds 13; render uses row 1.
        stepOffsets = new int[][]{{-2, 0, -1, 0, -1, 1, 0, 1, 0, 2, 1, 1, 1, 0, 2, 0},
                {-3, 0, -3, 1, -2, 1, -2, 2, -1, 2, -1, 3, 0, 3, 1, 3, 1, 2, 2, 2, 2, 1, 3, 1, 3, 0}};
        introDone = false;
        partTypes = new int[]{0, 0, 0, 0, 0, 0};
        chances = 1;
        ammo = 10;
        coins = 0;
        // Weapon pairs {uses, limit}: weapon 0 starts with 9999 of both, weapons 1 and 2 with 0
        // uses and limit 1, weapon 3 with 0 and 2, weapon 4 with 0 and 9999.
        statValues = new int[]{9999, 9999, 0, 1, 0, 1, 0, 2, 0, 9999};
        unlocked = new boolean[]{true, false, false, false, false};
        weapon = 0;
        dummyActor = null;
        spareActor = null;
        playing = true;
        // Example: mode 0 is {31, 3, 5120, 0, 0, 0, 1}, a type 31 shot with animation 3 moving
        // 5120 (20 pixels) per tick horizontally and playing sound 1; rows without a seventh entry
        // play no sound.
        attackTable = new int[][][]{{{31, 3, 5120, 0, 0, 0, 1}}, {{31, 4, 3584, -3584, 0, 0, 1}},
                {{31, 5, 0, -3584, 0, 0, 1}},
                {{55, 6, 2048, 0, 0, 0, 3}}, {{55, 8, 1536, 1536, 0, 0, 3}}, {{55, 9, 0, 2048, 0, 0, 3}},
                {{55, 7, 1536, -1536, 0, 0, 3}}, {{31, 7, 2560, -4096, 0, 1024}}, {{55, 2, 0, -2304, 0, 256}},
                {{55, 1, 0, 16384, 0, 0}}, {{55, 12, 1280, -2048, 0, 256}}, {{55, 11, -1024, -1536, 0, 512}},
                {{115, 4, 0, 0, 0, 128}}, {{55, 13, 1536, 0, 0, 0}}, {{55, 14, 1024, 1024, 0, 0}},
                {{55, 15, 0, 1536, 0, 0}}, {{115, 3, 0, 0, 0, 0}}, {{115, 2, 0, -1536, 0, 256}},
                {{55, 18, 0, 768, 0, 256}}, {{55, 5, 1024, 0, 0, 0}}, {{55, 2, 0, -2304, 0, 256}},
                {{55, 23, 1024, 0, 0, 0}}, {{55, 5, 1024, 0, 0, 0}}, {{55, 19, 1024, -2560, 0, 512}},
                {{55, 20, 1024, -3072, 0, 256}}, {{31, 0, 0, 0, 0, 0, 4}}, {{31, 1, 1024, 0, 512, 0, 3}},
                {{31, 2, 1792, 0, 0, 0, 2}}, {{31, 6, 0, 0, 0, 0}}, {{31, 12, 2560, -4096, 0, 1024}},
                {{31, 8, 0, 0, 0, 0, 4}}, {{31, 9, 0, -1024, 0, -512, 3}}, {{31, 10, 0, -1792, 0, 0, 2}},
                {{31, 11, 0, 0, 0, 0}}, {{115, 4, -1536, -2304, 0, 256}}, {{115, 4, -1536, -2304, 0, 256}},
                {{55, 6, 2560, 0, 0, 0}}, {{115, 9, -2048, 2048, 0, 0}}, {{115, 7, -1280, 0, 0, 0, 3}},
                {{115, 4, 0, -2304, 0, 256}}, {{31, 16, 4352, -2048, 0, 0, 1}}, {{31, 17, 2048, -4352, 0, 0, 1}},
                {{31, 18, 4352, -2048, 0, 0, 1}}, {{31, 19, 2048, -4352, 0, 0, 1}}};
        attacks = 0;
        bombReady = true;
        // Row r starts at index 4r; row 0 is side 0 with animation 2, row 1 side 2 with animation
        // 3, row 2 side 1 with 4, row 3 side 3 with 5, rows 4 and 5 use sides 4 and 5, which the
        // door switch in update does not handle.
        doorScript = new int[]{0, 2, 0, 0, 2, 3, 0, 0, 1, 4, 0, 0, 3, 5, 0, 0, 4, 0, 0, 0, 5, 8, 0, 0};
        // Both tables share an index, e.g. index 3 gives x -1000 and y 0, index 7 gives x 0 and y
        // 1000.
        sprayY = new int[]{-923, -707, -382, 0, 382, 707, 923, 1000, 923};
        sprayX = new int[]{-382, -707, -923, -1000, -923, -707, -382, 0, 382};
        emptyInts = new int[0];
        palette = new int[]{1480091, 5366247, 16121598, 16121598, 16121598, 5366247, 1480091};
    }

    /**
     * Sets every behaviour field to its starting value; pooled actors are reused, so fields not
     * reset here or in remove keep values from the previous use.
     */
    public Actor() {
        enemyState = 0;
        tickCount = 0;
        startX = 0;
        waitCount = 0;
        idleTicks = 0;
        turretState = 0;
        cooldown = 0;
        toggled = false;
        flyerState = 0;
        bossState = 0;
        arcState = 0;
        arcMode = 0;
        shotIndex = 0;
        attackRange = 0;
        // 15360 in fixed point is 60 pixels.
        retreatLimit = 15360;
        anchorX = 0;
        bossPhase = 0;
        pauseTimer = 0;
        flashTimer = 0;
        carrierState = 0;
        carrierKind = 0;
        nextState = 0;
        childIndex = 0;
        parentIndex = 0;
        shotTicks = 0;
        waveAngle = 0;
        swingDir = -1;
        swingLength = 100;
        laserLine = new int[]{0, 0, 0, 0};
        shooterState = 0;
        burstCount = 0;
        shooterTicks = 0;
        shooterKind = 0;
        dropCount = 0;
        stackState = 0;
        waitFrames = 0;
        stackPart = -1;
        linkedPrev = -1;
        linkedNext = -1;
        spitterState = 0;
        spitterKind = 0;
        spitterDelay = 0;
        spitterTicks = 0;
        laserRoll = 0;
        exitTriggered = false;
        flyTicks = 0;
        laserEndX = 0;
        bombTicks = 0;
        animIndex = -1;
        keyframe = 0;
        freeFlyer = false;
        lifespan = 0;
    }

    /**
     * Spawns relative to this actor, mirroring dx when left is true; e.g. posX 10240 (pixel 40)
     * with dx 2560 gives 7680 for left and 12800 for right, while dy is never mirrored.
     */
    public final Actor spawnOffset(int newType, int animation, boolean left, int dx, int dy) {
        return spawn(newType, animation, posX + (left ? -dx : dx), posY + dy, left);
    }

    /**
     * Takes a pooled instance from GameCanvas, places it and sets its type; types 700 and above
     * are sprite-less (damage numbers) and skip initState, all others get their animation set
     * before initState so that initState sees a loaded image.
     */
    public static Actor spawn(int newType, int animation, int x, int y, boolean left) {
        Actor actor;
        (actor = GameCanvas.spawnActor(-1, true)).posX = x;
        actor.posY = y;
        actor.type = newType;
        if (newType >= 700) {
            actor.sprite = null;
            actor.facingLeft = left;
            actor.depth = 25;
        } else {
            actor.sprite = GameCanvas.animations[newType];
            actor.facingLeft = left;
            actor.depth = 16;
            // -1 keeps whatever animation the pooled instance had.
            if (animation != -1) {
                actor.setAnimation(animation);
            }
            actor.initState();
        }
        return actor;
    }

    /**
     * Advances animation timing by one tick and returns the image to draw; a step changes only
     * when animTimer reaches the step duration.
     */
    private int stepAnimation() {
        if (animTimer >= 0) {
            animTimer++;
        }
        // The player's tick count is kept separately for render's frame-rate check.
        if (this == player) {
            playerFrames++;
        }
        if (animTimer < animLimit) {
            return imageIndex;
        }
        animStep++;
        // At the end of the animation it wraps to step 0, or with flag 4 stays on the last step;
        // e.g. with 3 steps, step 2 advancing to 3 becomes 0 or stays 2, and frameEnded is set
        // either way.
        if (animStep >= sprite.frameCounts[frame]) {
            if ((flags & 4) == 0) {
                animStep = 0;
            } else {
                animStep--;
            }
            frameEnded = true;
        }
        animTimer = 0;
        loadFrame();
        return imageIndex;
    }

    /**
     * frameTable rows hold (image, duration) pairs per step, so step 3 reads entries 6 and 7;
     * images are stored as signed bytes, so a stored -3 becomes image 253.
     */
    private void loadFrame() {
        imageIndex = sprite.frameTable[frame][animStep << 1];
        if (imageIndex < 0) {
            imageIndex += 256;
        }
        animLimit = sprite.frameTable[frame][(animStep << 1) + 1];
    }

    /**
     * Returns the actor to a blank state and, when it is the registered door of its side on screen
     * 15, first hands that slot to another door of the same side from the active list; always
     * returns true.
     */
    public final boolean remove() {
        if (type == 40 && doorSide >= 0 && doorSide < 4 && GameCanvas.screenId == 15 && doorSlots[doorSide] == this) {
            doorSlots[doorSide] = null;
            short next;
            // Walks the active list through shellNext, reading the next index before inspecting
            // the current actor.
            for (int i = GameCanvas.activeHead; i >= 0; i = next) {
                next = GameCanvas.shellNext[i];
                Actor other;
                if ((other = GameCanvas.actors[i]) != this && other.type == 40 && other.doorSide == doorSide) {
                    doorSlots[doorSide] = other;
                    break;
                }
            }
        }
        // Clears motion, flags, script, data and type so a pooled instance carries no behaviour
        // into its next use; poolIndex is left untouched.
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
        depth = -1;
        flags = 0;
        actorFlags = 0;
        data = null;
        sprite = null;
        doorSide = -1;
        actions = null;
        nextIdx = 0;
        collisionFlags = 0;
        frameFlags = 0;
        stateTimer = 0;
        type = -1;
        flashFrame = 0;
        return true;
    }

    /**
     * Starts an animation from its first step and loads its starting motion from
     * sprite.motionTable, then resets stateTimer.
     */
    public final void setAnimation(int animation) {
        frameEnded = false;
        frame = animation;
        animStep = 0;
        animTimer = 0;
        if (this == player) {
            playerFrames = 0;
        }
        loadFrame();
        // motionTable holds four values per motion index (velX, velY, accelX, accelY), so index 5
        // reads entries 20–23.
        byte motionIndex = sprite.motionIndexes[frame];
        // Flag 0x10 keeps the current vertical motion, e.g. so a jump carries on through an attack
        // animation.
        if ((flags & 0x10) == 0) {
            accelY = 0;
            velY = 0;
            velY = sprite.motionTable[(motionIndex << 2) + 1];
            accelY = sprite.motionTable[(motionIndex << 2) + 3];
        }
        // Horizontal values are stored for a right-facing actor and negated here for left-facing
        // ones; flag 8 keeps the current speed but still clears the acceleration.
        if ((flags & 8) == 0) {
            velX = 0;
            accelX = 0;
            velX = sprite.motionTable[motionIndex << 2];
            if (facingLeft) {
                velX = -velX;
            }
            accelX = sprite.motionTable[(motionIndex << 2) + 2];
            if (facingLeft) {
                accelX = -accelX;
            }
        } else {
            accelX = 0;
        }
        stateTimer = 0;
    }

    /**
     * Applies type-specific starting values after an actor has been spawned or loaded; it also
     * attaches the type's image, flash image or effect image to the shared sprite.
     */
    public final void initState() {
        spawnState = 0;
        visible = true;
        if (GameCanvas.images[type] != null) {
            sprite.image = GameCanvas.images[type];
            // The flash image of type t sits resourceCount entries after its normal image.
            if (GameCanvas.images[type + GameCanvas.resourceCount] != null) {
                sprite.flashImage = GameCanvas.images[type + GameCanvas.resourceCount];
            }
        } else if (GameCanvas.effectImages[type] != null) {
            sprite.effectImage = GameCanvas.effectImages[type];
        }
        firstTick = true;
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                if (type == 0) {
                    // Registers this actor as the player and sets its starting hit points before
                    // the body parts are checked.
                    player = this;
                    hp[0] = player.hp[1] = 15;
                    player.hp[4] = 5;
                    sprite.posX = 256;
                    actorFlags |= 2;
                    collisionFlags |= 1;
                    // Places the player at a map object, spawning that object when it is not
                    // already active, then asks GameCanvas to clear the screen and move the
                    // camera.
                    if (entryObjectId < 0) {
                        entryObjectId = 256 + entryObjectId;
                    }
                    if (entryObjectId > 0) {
                        int target;
                        if ((target = entryObjectId) < 0) {
                            target += 256;
                        }
                        int found;
                        Actor entry;
                        if ((found = GameCanvas.findActorShell(target)) == -1) {
                            entry = GameCanvas.spawnActor(target, true);
                        } else {
                            entry = GameCanvas.actors[found];
                        }
                        player.posX = entry.posX;
                        player.posY = entry.posY;
                        GameCanvas.clearScreenPending = true;
                        GameCanvas.updateCamera(false);
                    }
                    attacks = 0;
                    // Only the first player initialisation builds body parts and resets weapon and
                    // hit points; later ones reuse them.
                    if (!bodyPartsReady) {
                        weapon = 0;
                        // Part ids depend on heroIndex; e.g. heroIndex 1 gives parts {24, 14, 4,
                        // 23, 3, 13}.
                        partTypes[0] = 24;
                        partTypes[1] = 12 + (GameCanvas.heroIndex << 1);
                        partTypes[2] = (GameCanvas.heroIndex << 1) + 2;
                        partTypes[3] = 23;
                        partTypes[4] = (GameCanvas.heroIndex << 1) + 1;
                        partTypes[5] = 11 + (GameCanvas.heroIndex << 1);
                        for (int i = 0; i < 6; i++) {
                            // Parts are created invisible so only the player's render draws them,
                            // at the player's position and image.
                            bodyParts[i] = spawn(partTypes[i], 0, player.posX, player.posY, player.facingLeft);
                            bodyParts[i].visible = false;
                        }
                        bodyPartsReady = true;
                        hp[0] = hp[1] = 10;
                        hp[2] = 10;
                        hp[3] = 10;
                        subState = 0;
                        setAnimation(0);
                    }
                }
                break;
            case 31: {
                // A shot runs one updateFlying pass with all motion zeroed, so it can hit at its
                // spawn point without moving; the loaded motion is restored afterwards.
                actions = emptyInts;
                int savedVelX = velX;
                int savedAccelX = accelX;
                int savedVelY = velY;
                int savedAccelY = accelY;
                accelY = 0;
                velY = 0;
                accelX = 0;
                velX = 0;
                updateFlying();
                velX = savedVelX;
                accelX = savedAccelX;
                velY = savedVelY;
                accelY = savedAccelY;
                break;
            }
            case 39:
                // The bomb heads for x = cameraX + 120 and y 30720 (pixel 120) with one fifteenth
                // of the offset per tick; e.g. a horizontal gap of 120 pixels gives velX 30720 /
                // 15 = 2048, 8 pixels per tick.
                velX = ((GameCanvas.cameraX + 120 << 8) - posX) / 15;
                velY = (30720 - posY) / 15;
                firstTick = false;
                bombTicks = 0;
                break;
            case 40:
                // Door animations 2–5 choose script rows 0–3, and each such door survives only on
                // one side of the player, otherwise it is released straight away.
                actions = doorScript;
                if (frame == 2) {
                    loadScriptEntry(0);
                    // An animation-2 door is kept only when it is at or left of the player,
                    // matching update, which enters it once the player is further left.
                    if (player != null && posX <= player.posX) {
                        doorSlots[doorSide] = this;
                        break;
                    }
                    GameCanvas.releaseActor(poolIndex);
                    remove();
                    break;
                }
                if (frame == 3) {
                    loadScriptEntry(1);
                    if (player != null && posX >= player.posX) {
                        doorSlots[doorSide] = this;
                        break;
                    }
                    GameCanvas.releaseActor(poolIndex);
                    remove();
                    break;
                }
                if (frame == 4) {
                    loadScriptEntry(2);
                    if (player != null && posY <= player.posY) {
                        doorSlots[doorSide] = this;
                        break;
                    }
                    GameCanvas.releaseActor(poolIndex);
                    remove();
                    break;
                }
                if (frame == 5) {
                    loadScriptEntry(3);
                    if (player != null && posY >= player.posY) {
                        doorSlots[doorSide] = this;
                        break;
                    }
                    GameCanvas.releaseActor(poolIndex);
                    remove();
                    break;
                }
                if (frame == 0) {
                    loadScriptEntry(4);
                    break;
                }
                if (frame == 8) {
                    loadScriptEntry(5);
                }
                break;
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
                // Only actors with a map slot get enemy setup; data[0] nonzero makes the enemy
                // enter from 10 pixels outside the view on the player's side, data[1] is set to
                // 80.
                if (slot >= 0) {
                    faceTarget(true);
                    if (data[0] != 0) {
                        if (posX <= player.posX) {
                            posX = GameCanvas.cameraX - 10 << 8;
                        } else {
                            posX = GameCanvas.cameraX + 240 + 10 << 8;
                        }
                        enemyState = 0;
                        setAnimation(2);
                    } else {
                        enemyState = 1;
                        setAnimation(1);
                    }
                    data[1] = 80;
                    spawnState = 2;
                    // Type 41 starts with 15 hit points, types 42–46 with 1.
                    if (type == 41) {
                        hp[1] = hp[0] = 15;
                    } else {
                        hp[1] = hp[0] = 1;
                    }
                    startX = posX;
                    data[1] = 80;
                }
                break;
            case 47:
                faceActor(player);
                hp[1] = hp[0] = 15;
                setAnimation(2);
                turretState = 1;
                spawnState = 2;
                break;
            case 48:
                faceActor(player);
                hp[1] = hp[0] = 5;
                setAnimation(3);
                flyerState = 0;
                spawnState = 2;
                break;
            case 49:
                // Marks the map object with bit 0x10, which enterDoor clears on all objects.
                if (slot > 0) {
                    GameCanvas.objectFlags[slot] |= 0x10;
                }
                // Enters from 10 pixels outside the view on the side the player is on, with hit
                // points and arc mode from its data.
                if (posX <= player.posX) {
                    posX = GameCanvas.cameraX - 10 << 8;
                } else {
                    posX = GameCanvas.cameraX + 240 + 10 << 8;
                }
                hp[1] = hp[0] = data[1];
                spawnState = 1;
                faceTarget(true);
                arcMode = data[0];
                arcState = -1;
                setAnimation(1);
                break;
            case 50:
            case 51:
            case 52:
                faceTarget(true);
                hp[0] = hp[1] = 20;
                spawnState = 1;
                bossState = -1;
                break;
            case 53:
            case 54:
                faceTarget(true);
                hp[0] = hp[1] = data[0];
                spawnState = 1;
                // data[1] == 1 makes the boss enter from 30 pixels outside the view and wait in
                // phase -1; data[0] is its hit points.
                if (data[1] == 1) {
                    if (posX <= player.posX) {
                        posX = GameCanvas.cameraX - 30 << 8;
                    } else {
                        posX = GameCanvas.cameraX + 240 + 30 << 8;
                    }
                    bossPhase = -1;
                    setAnimation(2);
                }
                // 25600 is 100 pixels; anchorX is the point its retreat limit is measured from.
                attackRange = 25600;
                anchorX = posX;
                break;
            case 89:
                baseY = posY;
                break;
            case 104:
                // Animation 3 blocks the two tiles above the actor's tile with tile 10, which
                // tileCollides treats as solid; e.g. pixel (160, 96) is tile (10, 6), so rows 5
                // and 4 of column 10 are written, and update clears them on destruction.
                if (frame == 3) {
                    spawnState = 1;
                    hp[0] = 7;
                    int tileX = (posX >> 8) / 16;
                    int tileY = (posY >> 8) / 16;
                    int width = GameCanvas.layerWidths[0];
                    tileY--;
                    GameCanvas.layerTiles[0][width * tileY + tileX] = 10;
                    tileY--;
                    GameCanvas.layerTiles[0][width * tileY + tileX] = 10;
                }
                break;
            case 108:
                anchorX = posX;
                hp[0] = hp[1] = data[1];
                spawnState = 1;
                carrierKind = (byte) data[0];
                carrierState = 0;
                setAnimation(0);
                // Kind 0 drags a type 106 part and kind 1 a type 107 part; both are linked both
                // ways by pool index and given 100 hit points so they stay targetable while
                // forwarding hits.
                if (carrierKind == 0) {
                    Actor child = spawnOffset(106, frame, facingLeft, 0, 0);
                    childIndex = child.poolIndex;
                    child.parentIndex = poolIndex;
                    child.hp[0] = 100;
                    child.spawnState = 1;
                } else if (carrierKind == 1) {
                    Actor child = spawnOffset(107, frame, facingLeft, 0, 0);
                    childIndex = child.poolIndex;
                    child.parentIndex = poolIndex;
                    child.spawnState = 1;
                    child.hp[0] = 100;
                }
                nextState = 1;
                break;
            case 109:
                hp[0] = hp[1] = data[1];
                spawnState = 1;
                spitterState = 0;
                spitterKind = (byte) data[0];
                exitTriggered = false;
                setAnimation(spitterKind == 0 ? 0 : 10);
                break;
            case 110:
                hp[0] = hp[1] = data[1];
                spawnState = 1;
                shooterKind = (byte) data[0];
                shooterState = 0;
                setAnimation(0);
                break;
            case 111:
                // A map-placed launcher builds a stack below itself: a lower part (animation 4),
                // an upper part (animation 8), on level 23 a second pair, and finally moves itself
                // on top; each part's top comes from a fresh computeBox, so the order of these
                // calls matters.
                if (slot > 0) {
                    int baseX = posX;
                    computeBox(0, box);
                    Actor lower;
                    (lower = spawn(111, 4, baseX, box[3] << 8, facingLeft)).hp[0] = data[1];
                    lower.spawnState = 1;
                    lower.stackPart = 0;
                    lower.stackState = 1;
                    lower.linkedPrev = -1;
                    lower.computeBox(0, box);
                    Actor upper;
                    (upper = spawn(111, 8, baseX, box[1] << 8, facingLeft)).hp[0] = data[1];
                    upper.spawnState = 1;
                    upper.stackPart = 1;
                    upper.stackState = 1;
                    lower.linkedNext = upper.poolIndex;
                    upper.linkedPrev = lower.poolIndex;
                    if (GameCanvas.levelIndex == 23) {
                        upper.computeBox(0, box);
                        Actor extra;
                        (extra = spawn(111, 4, baseX, box[1] << 8, facingLeft)).hp[0] = data[1];
                        extra.spawnState = 1;
                        extra.stackPart = 0;
                        extra.stackState = 1;
                        upper.linkedNext = extra.poolIndex;
                        extra.linkedPrev = upper.poolIndex;
                        extra.computeBox(0, box);
                        (upper = spawn(111, 8, baseX, box[1] << 8, facingLeft)).hp[0] = data[1];
                        upper.spawnState = 1;
                        upper.stackPart = 1;
                        upper.stackState = 1;
                        extra.linkedNext = upper.poolIndex;
                        upper.linkedPrev = extra.poolIndex;
                    }
                    upper.computeBox(0, box);
                    computeBox(0, boxB);
                    // Moves this actor so its bottom sits on the top of the last upper part: new
                    // posY = top − (bottom − posY); e.g. top 100, bottom 120 and posY pixel 110
                    // give pixel 90.
                    posY = (box[1] << 8) - ((boxB[3] << 8) - posY);
                    depth = upper.depth + 1;
                    hp[0] = data[1];
                    stackState = 1;
                    spawnState = 1;
                    stackPart = 2;
                    // Links the stack bottom to top through linkedPrev and linkedNext; the top
                    // part ends up as this map-placed actor.
                    upper.linkedNext = poolIndex;
                    linkedPrev = upper.poolIndex;
                }
                break;
            case 112:
                // Triggers are invisible; data[0] selects the trigger phase.
                visible = false;
                done = false;
                phase = data[0];
                counter = 0;
                break;
            default:
                break;
        }
        if (type != -1) {
            if (flashFrame == 0 && slot >= 0) {
                flashFrame = 0;
                return;
            }
            // Actors created at runtime start without the flash image.
            if (slot < 0) {
                flashFrame = 0;
            }
        }
    }

    /**
     * Fills an unattached actor from map object objectId, or just blanks it when objectId is
     * negative, then records its pool index; returns false when the actor is already attached.
     */
    public final boolean loadFromData(int index, int objectId) {
        if (poolIndex >= 0) {
            return false;
        }
        slot = objectId;
        remove();
        if (objectId >= 0) {
            byte[] bytes = GameCanvas.mapData;
            // The record starts after two skipped bytes: type, animation, 4 bytes of bits (bit 0
            // means facing left), depth, data byte count, x and y as big-endian shorts in pixels,
            // 8 skipped bytes, then the data shorts.
            int offset = GameCanvas.mapObjectOffsets[objectId];
            offset += 2;
            type = bytes[offset++];
            sprite = GameCanvas.animations[type];
            frame = bytes[offset++];
            int objectBits = GameCanvas.readBigEndian(bytes, offset, 4);
            offset += 4;
            facingLeft = (objectBits & 1) != 0;
            active = false;
            depth = bytes[offset++];
            // The stored count is in bytes, two per data short, e.g. 10 gives five shorts.
            int dataCount = bytes[offset++] >> 1;
            data = new short[dataCount];
            posX = GameCanvas.readBigEndian(bytes, offset, 2) << 8;
            offset += 2;
            posY = GameCanvas.readBigEndian(bytes, offset, 2) << 8;
            offset += 2;
            offset += 8;
            if (dataCount > 0) {
                for (int i = 0; i < dataCount; i++) {
                    data[i] = (short) GameCanvas.readBigEndian(bytes, offset, 2);
                    offset += 2;
                }
            }
            // Type 112 triggers have no animation to start.
            if (type != 112) {
                setAnimation(frame);
            }
        }
        poolIndex = index;
        return true;
    }

    /**
     * Fills out with a rectangle in pixels: kind 0 the body box of the current image, kind 1 its
     * attack box, kind 2 the map object's bounds; callers treat a rectangle with left equal to
     * right as empty.
     */
    private short[] computeBox(int kind, short[] out) {
        // boxData holds eight shorts per image, the body box followed by the attack box, both
        // relative to the actor's origin.
        int base = imageIndex << 3;
        try {
            if (kind != 2) {
                try {
                    if (sprite == null) {
                        return null;
                    }
                    System.arraycopy(sprite.boxData, base + (kind == 0 ? 0 : 4), out, 0, 4);
                } catch (Exception e) {
                    ErrorLog.log(e);
                }
                // Mirroring swaps and negates the x edges, e.g. -4..6 becomes -6..4.
                if (facingLeft) {
                    short left = out[0];
                    out[0] = (short) -out[2];
                    out[2] = (short) -left;
                }
                // Kind 0 and 1 rectangles are moved by the pixel position, while kind 2 bounds are
                // used as stored.
                GameCanvas.moveBox(out, posX >> 8, posY >> 8);
                return out;
            }
            System.arraycopy(GameCanvas.mapObjectBounds, slot << 2, out, 0, 4);
            return out;
        } catch (Exception e) {
            ErrorLog.log(e);
            return out;
        }
    }

    /**
     * Drops the sprite and detaches the actor from the pool; returns false when it was not
     * attached.
     */
    public final boolean release() {
        if (sprite != null) {
            sprite = null;
        }
        if (poolIndex < 0) {
            return false;
        }
        poolIndex = -1;
        return true;
    }

    public final void update() {
        // While GameCanvas is clearing the screen (set by enterDoor) no actor behaviour runs and
        // stateTimer does not advance.
        if (GameCanvas.clearScreenPending) {
            return;
        }
        dispatch:
        switch (type) {
            case 0:
            case 34:
            case 35:
            case 36:
            case 37:
                // Player types: 0 on foot and 34–37 in a vehicle share this state machine.
                if (playing) {
                    // Counts down every tick; the hit code sets it to 9, 20 or 30.
                    invulnTimer--;
                    // While a bomb is in flight pending hits are dropped and no player input is
                    // handled.
                    if (!bombReady) {
                        hitPending = false;
                    } else {
                        // Vehicle types blink while invulnerable through flashFrame; on-foot
                        // players blink through render skipping even ticks.
                        if (type >= 34 && type <= 37) {
                            if (invulnTimer > 0) {
                                flashFrame = flashFrame == 0 ? 1 : 0;
                            } else {
                                flashFrame = 0;
                            }
                        }
                        if (hitPending) {
                            // Hits during animations 24, 25 and 28 are ignored, so a running hit
                            // or death animation is not restarted.
                            if (frame != 24 && frame != 28 && frame != 25) {
                                if (type >= 34 && type <= 37) {
                                    // A vehicle loses hp[2] first; when it runs out the vehicle is
                                    // left as a type 33 wreck with animation 2 and a new on-foot
                                    // player is spawned airborne in its place.
                                    if (hp[2] > damage) {
                                        hp[2] -= damage;
                                        invulnTimer = 9;
                                    } else {
                                        hp[2] = 0;
                                        spawnOffset(33, 0, facingLeft, 0, 0).setAnimation(2);
                                        GameCanvas.releaseActor(player.poolIndex);
                                        GameCanvas.objectFlags[0] |= 0x400;
                                        player = null;
                                        (player = spawnOffset(0, 6, facingLeft, 0, 0)).subState = 2;
                                        player.setAnimation(23);
                                        player.jumpState = 0;
                                    }
                                } else {
                                    // On foot each hit gives 20 ticks of invulnerability; the last
                                    // hit costs a life and starts the death animation 25.
                                    invulnTimer = 20;
                                    if (hp[0] > damage) {
                                        hp[0] -= damage;
                                        subState = 30;
                                        setAnimation(24);
                                    } else {
                                        hp[0] = 0;
                                        subState = 31;
                                        chances--;
                                        setAnimation(25);
                                        SoundManager.playSound(8);
                                    }
                                }
                            }
                            hitPending = false;
                        }
                        // Player action states; each state handles its keys, may switch state and
                        // animation, and usually ends with a physics step.
                        switch (subState) {
                            case 0: {
                                // Returning to animation 0 once any one-shot animation has
                                // finished.
                                if (frameEnded) {
                                    setAnimation(0);
                                }
                                if (frame == 0) {
                                    // Weapon switching is only read while idle on animation 0.
                                    cycleWeapon();
                                    if (!tryJumpInput() && !tryCrouchInput()) {
                                        boolean handled;
                                        // Key 32 or 128 with an available shot starts a
                                        // directional attack facing left or right; otherwise key
                                        // 1048576 starts state 24, choosing the close-range
                                        // animation 49 when an enemy is close.
                                        if (!GameCanvas.isKeyPressed(32) && !GameCanvas.isKeyPressed(128) || !canAttack()) {
                                            if (!GameCanvas.isKeyPressed(1048576) && !GameCanvas.isKeyHeld(1048576)) {
                                                handled = false;
                                            } else {
                                                subState = 24;
                                                if (enemyClose) {
                                                    SoundManager.playSound(5);
                                                    setAnimation(49);
                                                } else if (canAttack()) {
                                                    setAnimation(29);
                                                }
                                                handled = true;
                                            }
                                        } else {
                                            if (GameCanvas.isKeyPressed(32)) {
                                                facingLeft = true;
                                            } else {
                                                facingLeft = false;
                                            }
                                            subState = 21;
                                            if (weapon == 0) {
                                                setAnimation(31);
                                            } else {
                                                setAnimation(30);
                                            }
                                            handled = true;
                                        }
                                        if (!handled) {
                                            boolean bombed;
                                            // A bomb needs key 2048, a coin and no bomb already in
                                            // flight; it is spawned at the camera's top-left
                                            // corner and flies to the view centre.
                                            if (bombReady && GameCanvas.isKeyPressed(2048) && coins > 0) {
                                                spawn(39, 0, GameCanvas.cameraX << 8, GameCanvas.cameraY << 8, false).depth = 40;
                                                // When completedCounts[5] is positive the coin count
                                                // is left as it is; otherwise one coin is spent.
                                                if (SmsSender.completedCounts[5] > 0) {
                                                    coins = coins;
                                                } else {
                                                    coins--;
                                                }
                                                bombReady = false;
                                                bombed = true;
                                            } else {
                                                bombed = false;
                                            }
                                            if (!bombed) {
                                                // Key 4 moves left and key 8 right; pressing against
                                                // the current facing first plays the turn animation
                                                // 36 and only a press in the facing direction enters
                                                // state 1.
                                                if (!GameCanvas.isKeyPressed(4) && !GameCanvas.isKeyHeld(4)) {
                                                    if (GameCanvas.isKeyPressed(8) || GameCanvas.isKeyHeld(8)) {
                                                        if (8 != directionCode()) {
                                                            setAnimation(36);
                                                            facingLeft = false;
                                                        } else {
                                                            subState = 1;
                                                            setAnimation(1);
                                                        }
                                                    }
                                                } else if (4 != directionCode()) {
                                                    setAnimation(36);
                                                    facingLeft = true;
                                                } else {
                                                    subState = 1;
                                                    setAnimation(1);
                                                }
                                                // Key 32768 fires animation 50, which state 24 turns
                                                // into attack mode 7 and which spends ammo.
                                                if (GameCanvas.isKeyPressed(32768) && ammo > 0) {
                                                    subState = 24;
                                                    setAnimation(50);
                                                }
                                            }
                                        }
                                    }
                                }
                                // Falls are detected from the moveMode left by the previous
                                // physics step, before this tick's step.
                                checkFalling();
                                applyPhysics();
                                break;
                            }
                            case 1: {
                                if (!tryJumpInput() && !tryCrouchInput()) {
                                    // The firing walk animation 33 falls back to the plain walk
                                    // once shots are no longer available.
                                    if (frame == 33 && frameEnded && !canAttack()) {
                                        setAnimation(1);
                                    }
                                    // Walking continues only while the key of the current facing
                                    // is held; releasing it returns to idle.
                                    if (GameCanvas.isKeyHeld(directionCode())) {
                                        if (GameCanvas.isKeyHeld(1048576)) {
                                            if (frame != 33 && canAttack()) {
                                                setAnimation(33);
                                            }
                                        } else if (frame != 1) {
                                            setAnimation(1);
                                        }
                                        // Without a directional attack key the walk fires the
                                        // weapon's walking attack mode each tick a shot is
                                        // available.
                                        if (!GameCanvas.isKeyPressed(32) && !GameCanvas.isKeyPressed(128)) {
                                            switch (weapon) {
                                                case 0:
                                                    attackMode = 0;
                                                    break;
                                                case 1:
                                                    attackMode = 25;
                                                    break;
                                                case 2:
                                                    attackMode = 27;
                                                    break;
                                                case 3:
                                                    attackMode = 26;
                                                    break;
                                                case 4:
                                                    attackMode = 28;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (canAttack()) {
                                                performAttack(0, 0);
                                            }
                                        } else {
                                            if (GameCanvas.isKeyPressed(32)) {
                                                facingLeft = true;
                                            } else {
                                                facingLeft = false;
                                            }
                                            subState = 22;
                                            if (weapon == 0) {
                                                setAnimation(35);
                                            } else {
                                                setAnimation(34);
                                            }
                                        }
                                    } else {
                                        subState = 0;
                                        setAnimation(0);
                                    }
                                }
                                checkFalling();
                                applyPhysics();
                                break;
                            }
                            case 2: {
                                // Holding key 1 on the first airborne tick raises the jump speed
                                // by half, e.g. velY -2048 becomes -3072.
                                if (GameCanvas.isKeyHeld(1) && jumpTicks < 1) {
                                    velY = velY * 3 / 2;
                                }
                                jumpTicks++;
                                applyPhysics();
                                int savedVelX = velX;
                                int savedVelY = velY;
                                int savedAccelY = accelY;
                                // Air steering sets velX to 1024 (4 pixels per tick) in the held
                                // direction after physics, so it takes effect next tick.
                                if (!GameCanvas.isKeyPressed(4) && !GameCanvas.isKeyHeld(4)) {
                                    if (GameCanvas.isKeyPressed(8) || GameCanvas.isKeyHeld(8)) {
                                        velX = 1024;
                                    }
                                } else {
                                    velX = -1024;
                                }
                                // Once the rise ends (velY ≥ 0) the falling animation 4 is started
                                // while keeping velX, and one extra move is applied by hand
                                // because setAnimation reloads motion.
                                if (velY >= 0 && jumpState == 0 || jumpState == 1 && frameEnded) {
                                    int keptVelX = velX;
                                    setAnimation(4);
                                    velX = keptVelX;
                                    jumpState = 10;
                                    posY += velY;
                                    velY += accelY;
                                }
                                // The attack key is the one matching the current facing: 32 when
                                // facing left, 128 when facing right.
                                int attackKey = facingLeft ? 32 : 128;
                                // An air melee or an air shot restores the motion saved before
                                // steering, because setAnimation would otherwise replace it.
                                if (GameCanvas.isKeyPressed(1048576) && canAttack()) {
                                    setAnimation(37);
                                    subState = 23;
                                    velY = savedVelY;
                                    accelY = savedAccelY;
                                    velX = savedVelX;
                                    jumpTicks = 0;
                                    break;
                                }
                                if (GameCanvas.isKeyPressed(attackKey)) {
                                    if (velX == 0) {
                                        if (weapon == 0) {
                                            setAnimation(41);
                                        } else {
                                            setAnimation(39);
                                        }
                                    } else if (weapon == 0) {
                                        setAnimation(47);
                                    } else {
                                        setAnimation(45);
                                    }
                                    subState = 23;
                                    velY = savedVelY;
                                    accelY = savedAccelY;
                                    jumpTicks = 0;
                                    break;
                                }
                                // Landing returns to idle; vehicle types land into animation 51.
                                if (moveMode == 2) {
                                    if (type >= 34 && type <= 37) {
                                        subState = 0;
                                        setAnimation(51);
                                    } else {
                                        subState = 0;
                                        setAnimation(0);
                                    }
                                    jumpTicks = 0;
                                }
                                break;
                            }
                            case 10: {
                                if (frameEnded) {
                                    setAnimation(22);
                                }
                                // While crouched on animation 22: key 1 stands up, direction keys
                                // turn and play animation 19, the attack key enters state 25, and
                                // key 2 tries to drop through a platform.
                                if (frame == 22) {
                                    cycleWeapon();
                                    if (GameCanvas.isKeyPressed(1)) {
                                        subState = 0;
                                        setAnimation(21);
                                    } else if (GameCanvas.isKeyHeld(4)) {
                                        if (4 != directionCode()) {
                                            facingLeft = true;
                                        }
                                        setAnimation(19);
                                    } else if (GameCanvas.isKeyHeld(8)) {
                                        if (8 != directionCode()) {
                                            facingLeft = false;
                                        }
                                        setAnimation(19);
                                    } else if (!GameCanvas.isKeyPressed(1048576) && !GameCanvas.isKeyHeld(1048576) || !canAttack()) {
                                        if (GameCanvas.isKeyPressed(2)) {
                                            // drop through a platform tile under the feet
                                            computeBox(0, box);
                                            // Scans the inner pixels of the bottom edge for a
                                            // platform surface (tileCollides returns 1); one in
                                            // the actor's own tile column moves it down 2 pixels
                                            // (512) so the next physics step falls through it.
                                            int left = box[0] + 1;
                                            int right = box[2] - 1;
                                            short bottom = box[3];
                                            for (int x = left; x <= right; x++) {
                                                if (tileCollides(GameCanvas.getTileAt(x / 16, bottom / 16), x % 16, bottom % 16,
                                                        (terrainFlags & 2) != 0) == 1) {
                                                    if (x / 16 == (posX >> 8) / 16) {
                                                        posY += 512;
                                                        break;
                                                    }
                                                    // A platform in a neighbouring column ends the scan
                                                    // unless tileBlockedAt reports its surface
                                                    // continuing smoothly towards the actor.
                                                    if (!tileBlockedAt(x / 16, bottom / 16, x > posX >> 8 ? -1 : 1)) {
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        subState = 25;
                                        setAnimation(32);
                                    }
                                }
                                checkFalling();
                                applyPhysics();
                                break;
                            }
                            case 21: {
                                int attackKey = facingLeft ? 32 : 128;
                                comboCheck: {
                                    // First swing (animation 31): attack 40 in its first 5 ticks,
                                    // 41 from tick 8 and 1 between, e.g. stateTimer 6 gives mode
                                    // 1; holding the attack key at its end chains into animation
                                    // 30.
                                    if (frame == 31) {
                                        attackMode = 1;
                                        if (stateTimer <= 4) {
                                            attackMode = 40;
                                        } else if (stateTimer >= 8) {
                                            attackMode = 41;
                                        }
                                        if (frameEnded && (GameCanvas.isKeyPressed(attackKey) || GameCanvas.isKeyHeld(attackKey))) {
                                            setAnimation(30);
                                            // The chaining tick skips performAttack, so the new
                                            // animation fires from the next tick.
                                            break comboCheck;
                                        }
                                        if (frameEnded) {
                                            setAnimation(0);
                                            subState = 0;
                                        }
                                    } else if (frame == 30) {
                                        attackMode = 2;
                                        // The follow-up swing ends at its last step unless the
                                        // attack key is held and a shot is available.
                                        if ((!frameEnded || !GameCanvas.isKeyHeld(attackKey) || !canAttack()) && frameEnded) {
                                            setAnimation(0);
                                            subState = 0;
                                        }
                                    }
                                    // On-foot players with weapons 1–3 replace the swing's mode
                                    // with that weapon's standing attack mode.
                                    if (type < 34 || type > 37) {
                                        switch (weapon) {
                                            case 1:
                                                attackMode = 30;
                                                break;
                                            case 2:
                                                attackMode = 32;
                                                break;
                                            case 3:
                                                attackMode = 31;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    performAttack(0, 0);
                                }
                                applyPhysics();
                                break;
                            }
                            case 22: {
                                int attackKey = facingLeft ? 32 : 128;
                                // Same two-swing chain while walking, with shorter windows: mode
                                // 40 up to tick 2 and 41 from tick 4.
                                if (frame == 35) {
                                    attackMode = 1;
                                    if (stateTimer <= 2) {
                                        attackMode = 40;
                                    } else if (stateTimer >= 4) {
                                        attackMode = 41;
                                    }
                                    if (frameEnded && (GameCanvas.isKeyPressed(attackKey) || GameCanvas.isKeyHeld(attackKey))) {
                                        setAnimation(34);
                                    } else if (frameEnded) {
                                        setAnimation(0);
                                        subState = 0;
                                    }
                                } else if (frame == 34) {
                                    attackMode = 2;
                                    if ((!frameEnded || !GameCanvas.isKeyHeld(attackKey) || !canAttack()) && frameEnded) {
                                        setAnimation(0);
                                        subState = 0;
                                    }
                                }
                                switch (weapon) {
                                    case 1:
                                        attackMode = 30;
                                        break;
                                    case 2:
                                        attackMode = 32;
                                        break;
                                    case 3:
                                        attackMode = 31;
                                        break;
                                    default:
                                        break;
                                }
                                performAttack(0, 0);
                                checkFalling();
                                applyPhysics();
                                break;
                            }
                            case 23: {
                                int savedVelX = velX;
                                int savedVelY = velY;
                                int savedAccelY = accelY;
                                // Air melee (animation 37) returns to the falling animation when
                                // released or out of shots, restoring the motion saved on entry.
                                if (frame == 37) {
                                    attackMode = 0;
                                    if ((!GameCanvas.isKeyHeld(1048576) && !GameCanvas.isKeyPressed(1048576) || !canAttack()) && frameEnded) {
                                        setAnimation(4);
                                        velX = savedVelX;
                                        velY = savedVelY;
                                        accelY = savedAccelY;
                                    }
                                }
                                int attackKey = facingLeft ? 32 : 128;
                                // The first air shot chains into the follow-up animation 45 or 39
                                // when the attack key is held at its end.
                                if (frame == 47 || frame == 41) {
                                    attackMode = 1;
                                    if (frameEnded && GameCanvas.isKeyHeld(attackKey)) {
                                        if (frame == 47) {
                                            setAnimation(45);
                                        } else {
                                            setAnimation(39);
                                        }
                                        velX = savedVelX;
                                        velY = savedVelY;
                                        accelY = savedAccelY;
                                    }
                                }
                                // Ground contact (bit 0x10 from the last physics step) ends any
                                // air attack.
                                if ((collisionFlags & 0x10) != 0) {
                                    subState = 0;
                                    setAnimation(0);
                                } else {
                                    switch (weapon) {
                                        case 0:
                                            attackMode = 0;
                                            break;
                                        case 1:
                                            attackMode = 25;
                                            break;
                                        case 2:
                                            attackMode = 27;
                                            break;
                                        case 3:
                                            attackMode = 26;
                                            break;
                                        case 4:
                                            attackMode = 28;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Follow-up air shots use each weapon's stronger mode, while
                                    // first air shots use the same tick windows as the standing
                                    // swing.
                                    if (frame != 41 && frame != 47) {
                                        if (frame == 39 || frame == 45) {
                                            switch (weapon) {
                                                case 0:
                                                    attackMode = 2;
                                                    break;
                                                case 1:
                                                    attackMode = 30;
                                                    break;
                                                case 2:
                                                    attackMode = 32;
                                                    break;
                                                case 3:
                                                    attackMode = 31;
                                                    break;
                                                case 4:
                                                    attackMode = 33;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    } else {
                                        attackMode = 1;
                                        if (stateTimer <= 4) {
                                            attackMode = 40;
                                        } else if (stateTimer >= 8) {
                                            attackMode = 41;
                                        }
                                    }
                                    if (canAttack()) {
                                        performAttack(0, 0);
                                    }
                                }
                                applyPhysics();
                                break;
                            }
                            case 24: {
                                // The state ends when its animation is over and either the attack
                                // key is released, it is the melee or ammo animation, or no shot
                                // is available.
                                if (frameEnded && (!GameCanvas.isKeyPressed(1048576) && !GameCanvas.isKeyHeld(1048576) || frame == 49
                                        || frame == 50 || !canAttack())) {
                                    setAnimation(0);
                                    subState = 0;
                                }
                                if (frame == 49) {
                                    // Melee animation 49 hits every target overlapping the attack
                                    // box for 10 damage.
                                    findHitTarget(10);
                                } else if (frame == 50) {
                                    // Animation 50 fires attack 7 on foot (spending ammo) or 29 in
                                    // a vehicle.
                                    if (type >= 34 && type <= 37) {
                                        attackMode = 29;
                                    } else {
                                        attackMode = 7;
                                    }
                                    performAttack(0, 0);
                                } else {
                                    switch (weapon) {
                                        case 0:
                                            attackMode = 0;
                                            break;
                                        case 1:
                                            attackMode = 25;
                                            break;
                                        case 2:
                                            attackMode = 27;
                                            break;
                                        case 3:
                                            attackMode = 26;
                                            break;
                                        case 4:
                                            attackMode = 28;
                                            break;
                                        default:
                                            break;
                                    }
                                    performAttack(0, 0);
                                    // Holding a direction turns the attack into the firing walk
                                    // (state 1, animation 33), and key 2 into the crouching
                                    // attack.
                                    if (!GameCanvas.isKeyPressed(directionCode()) && !GameCanvas.isKeyHeld(directionCode())) {
                                        if (GameCanvas.isKeyPressed(2)) {
                                            setAnimation(32);
                                            subState = 25;
                                        }
                                    } else {
                                        setAnimation(33);
                                        subState = 1;
                                    }
                                }
                                applyPhysics();
                                break;
                            }
                            case 25: {
                                // The crouching attack returns to the crouch once the key is
                                // released or shots run out.
                                if (frameEnded && (!GameCanvas.isKeyPressed(1048576) && !GameCanvas.isKeyHeld(1048576) || !canAttack())) {
                                    setAnimation(22);
                                    subState = 10;
                                }
                                switch (weapon) {
                                    case 0:
                                        attackMode = 0;
                                        break;
                                    case 1:
                                        attackMode = 25;
                                        break;
                                    case 2:
                                        attackMode = 27;
                                        break;
                                    case 3:
                                        attackMode = 26;
                                        break;
                                    case 4:
                                        attackMode = 28;
                                        break;
                                    default:
                                        break;
                                }
                                if (canAttack()) {
                                    performAttack(0, 0);
                                }
                                dropOffset += 3;
                                applyPhysics();
                                break;
                            }
                            case 30: {
                                // Waits for the hit animation to finish.
                                if (frameEnded) {
                                    subState = 0;
                                    setAnimation(0);
                                }
                                applyPhysics();
                                break;
                            }
                            case 31:
                                // When the death animation ends a remaining life restores full hit
                                // points with 30 ticks of invulnerability; otherwise animation 28
                                // plays.
                                if (frame == 25 && frameEnded) {
                                    if (chances > 0) {
                                        hp[0] = hp[1];
                                        setAnimation(26);
                                        invulnTimer = 30;
                                        subState = 0;
                                        break;
                                    }
                                    setAnimation(28);
                                    break;
                                }
                                // After the final animation, screen 32 is opened when
                                // SmsSender.startSend accepts request 1.
                                if (frame == 28 && frameEnded && SmsSender.startSend((byte) 1)) {
                                    GameCanvas.setScreen(32);
                                }
                                break;
                            case 32:
                                // Mounting a vehicle ends in the airborne state with animation 6.
                                if (frameEnded) {
                                    setAnimation(6);
                                    subState = 2;
                                }
                                break;
                            case 33:
                                if (frameEnded) {
                                    // Leaving a vehicle spawns the empty vehicle (type 33) and
                                    // replaces the player with an on-foot one 10 pixels to the
                                    // right and 15 up for either facing, since spawnOffset mirrors
                                    // the already mirrored dx.
                                    spawnOffset(33, 0, facingLeft, 0, 0);
                                    GameCanvas.releaseActor(player.poolIndex);
                                    GameCanvas.objectFlags[0] |= 0x400;
                                    player = null;
                                    (player = spawnOffset(0, 6, facingLeft, (facingLeft ? -1 : 1) * 2560, -3840)).subState = 2;
                                    player.setAnimation(23);
                                    player.jumpState = 0;
                                    // The new player is pushed away from its facing at 768 (3
                                    // pixels) per tick.
                                    player.velX = 768 * (facingLeft ? 1 : -1);
                                }
                                break;
                            default:
                                break;
                        }
                        // keep the player inside the visible area
                        if (posX <= GameCanvas.cameraX << 8) {
                            // Crossing the left view edge pushes the player back with a one-off
                            // physics step carrying the overshoot as velX, so walls still stop it;
                            // the saved motion is restored afterwards.
                            int push = (GameCanvas.cameraX << 8) - posX;
                            int savedVelX = velX;
                            int savedVelY = velY;
                            velX = push;
                            velY = 0;
                            applyPhysics();
                            velX = savedVelX;
                            velY = savedVelY;
                        }
                        // The right edge is a plain clamp to pixel cameraX + 239.
                        if (posX >= GameCanvas.cameraX + 240 << 8) {
                            posX = GameCanvas.cameraX + 240 - 1 << 8;
                        }
                    }
                }
                // Enemies set this during their own updates; clearing it here means it only holds
                // what was set since this player update.
                enemyClose = false;
                break;
            case 31:
            case 55:
            case 115:
                updateFlying();
                break;
            case 32:
            case 116:
                // Map-placed effects are marked with 0x400 and released on their first tick;
                // runtime ones are released when their animation ends.
                if (slot > 0) {
                    GameCanvas.objectFlags[slot] |= 0x400;
                    GameCanvas.releaseActor(poolIndex);
                    break;
                }
                if (frameEnded) {
                    GameCanvas.releaseActor(poolIndex);
                }
                break;
            case 33:
                updateVehicle();
                break;
            case 39:
                updateBomb();
                break;
            case 40:
                if (!GameCanvas.clearScreenPending) {
                    // A door is entered once the player has passed it on its side while within 128
                    // pixels (32768) on the other axis; otherwise it registers itself for its side
                    // if no door has.
                    switch (doorSide) {
                        case 0:
                            if (player.posX < posX && Math.abs(player.posY - posY) < 32768) {
                                enterDoor();
                                break;
                            }
                            if (doorSlots[0] == null) {
                                doorSlots[0] = this;
                            }
                            break;
                        case 1:
                            if (player.posY < posY && Math.abs(player.posX - posX) < 32768) {
                                enterDoor();
                                break;
                            }
                            if (doorSlots[1] == null) {
                                doorSlots[1] = this;
                            }
                            break;
                        case 2:
                            if (player.posX > posX && Math.abs(player.posY - posY) < 32768) {
                                enterDoor();
                                break;
                            }
                            if (doorSlots[2] == null) {
                                doorSlots[2] = this;
                            }
                            break;
                        case 3:
                            if (player.posY > posY && Math.abs(player.posX - posX) < 32768) {
                                enterDoor();
                                break;
                            }
                            if (doorSlots[3] == null) {
                                doorSlots[3] = this;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
                // Enemy types 41–46.
                tickCount++;
                // Falling (moveMode 1) forces state 4 with animation 4, except during death (20),
                // the run-off state 7 and the fall animations themselves.
                if (moveMode == 1 && enemyState != 4 && frame != 3 && frame != 4 && enemyState != 20) {
                    if (enemyState != 7) {
                        enemyState = 4;
                    }
                    if (frame != 4) {
                        setAnimation(4);
                    }
                }
                // Within 36 pixels across and 16 up or down of a player facing it, the enemy tells
                // the player to use its close-range attack.
                if (GameCanvas.abs(posX - player.posX >> 8) <= 36 && GameCanvas.abs(posY - player.posY >> 8) <= 16
                        && enemyState != 20 && player.isFacing(this)) {
                    player.enemyClose = true;
                }
                // A vehicle player touching the enemy while facing it deals 15 damage.
                if (player.type >= 34 && player.type <= 37) {
                    computeBox(0, box);
                    player.computeBox(0, boxB);
                    if (GameCanvas.geometryOverlap(box, boxB) && player.isFacing(this)) {
                        hitPending = true;
                        damage = 15;
                    }
                }
                // Hits are not applied in states 5 and 20 and stay pending until the state
                // changes.
                if (hitPending && enemyState != 20 && enemyState != 5) {
                    // A hit from behind (enemy not facing the player) deals 100 damage instead,
                    // and every hit scores 100, plus 400 more for 100-damage hits.
                    if (isFacing(player)) {
                        hp[0] -= damage;
                    } else {
                        hp[0] -= 100;
                    }
                    GameCanvas.score += 100;
                    if (damage == 100) {
                        GameCanvas.score += 400;
                    }
                    if (hp[0] <= 0) {
                        // The death animation depends on the damage: 1, 8, 50 and 100 play 8 or 10
                        // by facing, 5 plays 11, 10 and 15 spawn effect 12 and play 9, any other
                        // value plays 8.
                        if (damage != 1 && damage != 100 && damage != 8 && damage != 50) {
                            if (damage == 5) {
                                setAnimation(11);
                                SoundManager.playSound(10);
                            } else if (damage != 15 && damage != 10) {
                                setAnimation(8);
                            } else {
                                spawnOffset(32, 12, facingLeft, 0, 0);
                                setAnimation(9);
                                SoundManager.playSound(10);
                            }
                        } else {
                            if (isFacing(player)) {
                                setAnimation(8);
                                SoundManager.playSound(9);
                            } else {
                                setAnimation(10);
                                SoundManager.playSound(9);
                            }
                            spawnOffset(32, 10, facingLeft, 0, 0);
                        }
                        // Throws a type 122 actor 23–32 pixels forward in the enemy's facing, with
                        // a vertical offset from randomRange(25, 20) pixels upward.
                        spawnOffset(122, 1, false, !facingLeft ? GameCanvas.randomRange(23, 32) << 8 : -(GameCanvas.randomRange(23, 32) << 8),
                                -(GameCanvas.randomRange(25, 20) << 8));
                        enemyState = 20;
                    } else {
                        // A surviving enemy plays the hit animation 18 in state 19.
                        setAnimation(18);
                        enemyState = 19;
                    }
                    hitPending = false;
                    spawnDamageNumber(damage);
                }
                // More than 60 pixels outside the view horizontally or 20 vertically releases the
                // enemy for good and unlocks the camera when it was the locked slot.
                if (isOffScreen(60, 20)) {
                    GameCanvas.releaseActor(poolIndex);
                    GameCanvas.objectFlags[slot] |= 0x400;
                    if (slot == lastSlot) {
                        GameCanvas.cameraLocked = false;
                    }
                    break;
                }
                switch (enemyState) {
                    // Waits 8 ticks counted from the first end of the entry animation, then starts
                    // the approach.
                    case 0:
                        if (frameEnded) {
                            idleTicks++;
                            if (idleTicks >= 8) {
                                enemyState = 1;
                                setAnimation(1);
                            }
                        }
                        break;
                    case 1:
                        // Within 32 pixels (8192) across and 20 (5120) up or down while facing the
                        // player, the enemy switches to state 5 with 1 hit point.
                        if (GameCanvas.abs(posX - player.posX) <= 8192 && GameCanvas.abs(posY - player.posY) <= 5120 && isFacing(player)) {
                            setAnimation(5);
                            enemyState = 5;
                            hp[0] = 1;
                            break;
                        }
                        // data[2] == 0 makes it attack at once; otherwise a roll from
                        // randomRange(0, 200) below data[5] while facing the player within data[1]
                        // pixels attacks, and anything else patrols.
                        if (data[2] == 0) {
                            setAnimation(chooseAttackKind());
                            enemyState = 3;
                            break;
                        }
                        if (GameCanvas.randomRange(0, 200) < data[5] && isFacing(player)
                                && GameCanvas.abs(posX - player.posX) <= data[1] << 8) {
                            setAnimation(chooseAttackKind());
                            enemyState = 3;
                            break;
                        }
                        enemyState = 2;
                        setAnimation(2);
                        break;
                    case 2:
                        if (frameEnded) {
                            if (GameCanvas.abs(posX - player.posX) <= 8192 && GameCanvas.abs(posY - player.posY) <= 5120 && isFacing(player)) {
                                setAnimation(5);
                                enemyState = 5;
                                hp[0] = 1;
                                break;
                            }
                            // Patrolling enemies attack when within data[1] pixels while facing
                            // the player, turn after getting more than data[2] pixels from startX,
                            // and stop at walls.
                            if (GameCanvas.abs(posX - player.posX) <= data[1] << 8 && isFacing(player)) {
                                // The result of this roll is not used; chooseAttackKind picks the
                                // pose.
                                GameCanvas.randomRange(0, 3);
                                setAnimation(chooseAttackKind());
                                enemyState = 3;
                                break;
                            }
                            if (facingLeft && startX - posX >> 8 > data[2] || !facingLeft && posX - startX >> 8 > data[2]) {
                                enemyState = 8;
                                setAnimation(16);
                            }
                            if (hitsWall(facingLeft ? -1 : 1)) {
                                setAnimation(3);
                                enemyState = 4;
                            }
                        }
                        break;
                    case 3:
                        if (frameEnded) {
                            // After the attack pose the follow-through animation 17 plays; at its
                            // end the enemy attacks again if the player is between 32 and data[1]
                            // pixels away, else returns to state 1.
                            if (frame == 17) {
                                if (GameCanvas.abs(posX - player.posX) <= data[1] << 8 && GameCanvas.abs(posX - player.posX) >= 8192) {
                                    setAnimation(chooseAttackKind());
                                    break;
                                }
                                setAnimation(1);
                                enemyState = 1;
                                break;
                            }
                            setAnimation(17);
                        }
                        // Attack mode by type: 42 aims by animation (12→3, 13→6, 14→4, 15→5), 41,
                        // 43 and 44 use 22, 45 uses 23 and 46 uses 24.
                        attackMode = 3;
                        if (type == 42) {
                            switch (frame) {
                                case 12:
                                    attackMode = 3;
                                    break;
                                case 13:
                                    attackMode = 6;
                                    break;
                                case 14:
                                    attackMode = 4;
                                    break;
                                case 15:
                                    attackMode = 5;
                                    break;
                                default:
                                    break;
                            }
                        } else if (type != 44 && type != 41 && type != 43) {
                            if (type == 45) {
                                attackMode = 23;
                            } else if (type == 46) {
                                attackMode = 24;
                            }
                        } else {
                            attackMode = 22;
                        }
                        performAttack(0, 0);
                        break;
                    case 4:
                        if (frameEnded && frame == 3) {
                            setAnimation(4);
                        }
                        if (moveMode == 2) {
                            enemyState = 2;
                            setAnimation(2);
                        }
                        break;
                    case 5:
                        // data[6] == 0 leaves immediately; otherwise state 6 first waits data[6]
                        // ends of animation 12; the sign of data[7] gives the direction it leaves
                        // in.
                        if (frameEnded) {
                            if (data[6] == 0) {
                                facingLeft = data[7] < 0;
                                setAnimation(6);
                                enemyState = 7;
                                break;
                            }
                            setAnimation(12);
                            enemyState = 6;
                        }
                        break;
                    case 6:
                        if (frameEnded) {
                            waitCount++;
                            // With frameEnded staying true, waitCount grows every tick after the
                            // first end, so the wait lasts data[6] ticks from then.
                            if (waitCount == data[6]) {
                                facingLeft = data[7] < 0;
                                setAnimation(6);
                                enemyState = 7;
                            }
                        }
                        break;
                    case 7:
                        // Leaving enemies are released 50 pixels outside the view, and hop walls
                        // with animations 3 and 4.
                        if (isOffScreen(50, 20)) {
                            GameCanvas.releaseActor(poolIndex);
                            GameCanvas.objectFlags[slot] |= 0x400;
                            break dispatch;
                        }
                        if (hitsWall(facingLeft ? -1 : 1) && frame != 3 && frame != 4) {
                            setAnimation(3);
                            break;
                        }
                        if (frameEnded && frame == 3) {
                            setAnimation(4);
                            break;
                        }
                        if (frame != 3 && frame != 4 || moveMode != 2) {
                            break;
                        }
                        setAnimation(6);
                        break;
                    case 8:
                        // Turns around after the turn animation and resumes the patrol.
                        if (frameEnded) {
                            facingLeft = !facingLeft;
                            setAnimation(2);
                            enemyState = 2;
                        }
                        break;
                    case 19:
                        if (frameEnded) {
                            // A wounded enemy with 5 hit points or less switches to state 5 with 1
                            // hit point.
                            if (hp[0] <= 5) {
                                hp[0] = 1;
                                setAnimation(5);
                                spawnOffset(32, 11, facingLeft, 0, 0);
                                enemyState = 5;
                                break;
                            }
                            setAnimation(1);
                            enemyState = 1;
                        }
                        break;
                    case 20:
                        if (frameEnded) {
                            GameCanvas.releaseActor(poolIndex);
                            GameCanvas.objectFlags[slot] |= 0x400;
                            // Counts the kill in missionStats[0].
                            GameCanvas.missionStats[0]++;
                            if (slot == lastSlot) {
                                GameCanvas.cameraLocked = false;
                            }
                            // random item drop
                            if (GameCanvas.randomRange(0, 1000) <= 200) {
                                // After a roll of 200 or less out of 0–1000 an item is dropped: a
                                // second roll of 700 or less gives pickup animation 5–11, else a
                                // roll of 25 or more out of 0–100 gives animation 0–2, else
                                // animation 3.
                                if (GameCanvas.randomRange(0, 1000) <= 700) {
                                    spawnOffset(114, 5 + GameCanvas.randomRange(0, 6), false, 0, 0);
                                } else if (GameCanvas.randomRange(0, 100) >= 25) {
                                    spawnOffset(114, GameCanvas.randomRange(0, 2), false, 0, 0);
                                } else {
                                    spawnOffset(114, 3, false, 0, 0);
                                }
                            }
                            break dispatch;
                        }
                        break;
                    default:
                        break;
                }
                applyPhysics();
                break;
            case 47:
                // Turret (type 47): the same proximity and vehicle-contact checks as enemies
                // 41–46.
                if (GameCanvas.abs(posX - player.posX >> 8) <= 36 && GameCanvas.abs(posY - player.posY >> 8) <= 16
                        && turretState != 5 && player.isFacing(this)) {
                    player.enemyClose = true;
                }
                if (player.type >= 34 && player.type <= 37) {
                    computeBox(0, box);
                    player.computeBox(0, boxB);
                    if (GameCanvas.geometryOverlap(box, boxB) && player.isFacing(this)) {
                        hitPending = true;
                        damage = 15;
                    }
                }
                // Hits blink for 2 ticks; the killing hit starts animation 10 in state 5 with 8
                // ticks of blinking.
                if (hitPending) {
                    hp[0] -= damage;
                    hitPending = false;
                    if (hp[0] <= 0) {
                        flashTimer = 8;
                        setAnimation(10);
                        turretState = 5;
                    } else {
                        flashTimer = 2;
                    }
                    GameCanvas.score += 100;
                    spawnDamageNumber(damage);
                }
                switch (turretState) {
                    // State 0 waits on one side and state 2 on the other; when cooldown runs out,
                    // a turret that did not just change sides changes sides with a 50% roll,
                    // otherwise it fires from where it is.
                    case 0:
                        if (frame == 5) {
                            if (frameEnded) {
                                setAnimation(1);
                            }
                            break;
                        }
                        // cooldown is decremented after the test, so a value of 20 gives 21 ticks
                        // of waiting.
                        if (cooldown-- <= 0) {
                            if (GameCanvas.randomRange(0, 100) <= 50 && !toggled) {
                                setAnimation(3);
                                turretState = 2;
                                toggled = true;
                                break;
                            }
                            setAnimation(6);
                            turretState = 3;
                            toggled = false;
                        }
                        break;
                    case 1:
                        if (frameEnded) {
                            setAnimation(1);
                            turretState = 0;
                        }
                        break;
                    case 2:
                        if (frame == 3) {
                            if (frameEnded) {
                                setAnimation(4);
                            }
                            break;
                        }
                        if (cooldown-- <= 0) {
                            if (GameCanvas.randomRange(0, 100) <= 50 && !toggled) {
                                setAnimation(5);
                                turretState = 0;
                                toggled = true;
                                break;
                            }
                            setAnimation(7);
                            turretState = 4;
                            toggled = false;
                        }
                        break;
                    case 3:
                        // Firing animations fire attack 13 every tick and return to the waiting
                        // state with a 20-tick cooldown.
                        if (frameEnded) {
                            turretState = 0;
                            setAnimation(1);
                            cooldown = 20;
                        }
                        attackMode = 13;
                        performAttack(0, 0);
                        break;
                    case 4:
                        if (frameEnded) {
                            turretState = 2;
                            setAnimation(4);
                            cooldown = 20;
                        }
                        attackMode = 13;
                        performAttack(0, 0);
                        break;
                    // When the death animation ends an explosion effect is spawned and the object
                    // is marked destroyed.
                    case 5:
                        if (frameEnded) {
                            spawnOffset(32, 12, facingLeft, 0, 0);
                            GameCanvas.releaseActor(poolIndex);
                            GameCanvas.objectFlags[slot] |= 0x400;
                            GameCanvas.missionStats[0]++;
                        }
                        break;
                    default:
                        break;
                }
                applyPhysics();
                break;
            case 48:
                // Flyer (type 48): moves by raw velocity without tile collision.
                if (hitPending) {
                    hp[0] -= damage;
                    hitPending = false;
                    if (hp[0] <= 0) {
                        flashTimer = 8;
                        setAnimation(1);
                        flyerState = 2;
                    } else {
                        flashTimer = 2;
                    }
                    GameCanvas.score += 100;
                    spawnDamageNumber(damage);
                }
                switch (flyerState) {
                    case 0: {
                        // When facing the player and off cooldown, a mostly horizontal offset
                        // (distX more than half of distY) picks animation 5 with attack 14,
                        // otherwise animation 6 with attack 15.
                        int distX = GameCanvas.abs(posX - player.posX);
                        int distY = GameCanvas.abs(posY - player.posY);
                        if (isFacing(player) && cooldown-- <= 0) {
                            if (distX > distY / 2) {
                                flyerState = 1;
                                setAnimation(5);
                                break;
                            }
                            flyerState = 1;
                            setAnimation(6);
                        }
                        break;
                    }
                    case 1:
                        if (frameEnded) {
                            cooldown = 20;
                            flyerState = 0;
                            setAnimation(3);
                        }
                        if (frame == 5) {
                            attackMode = 14;
                        }
                        if (frame == 6) {
                            attackMode = 15;
                        }
                        performAttack(0, 0);
                        break;
                    case 2:
                        if (frameEnded) {
                            spawnOffset(32, 12, facingLeft, 0, 0);
                            GameCanvas.releaseActor(poolIndex);
                            GameCanvas.objectFlags[slot] |= 0x400;
                            // Flyer kills are counted in missionStats[1].
                            GameCanvas.missionStats[1]++;
                        }
                        break;
                    default:
                        break;
                }
                posX += velX;
                posY += velY;
                break;
            case 49:
                updateArc();
                break;
            case 50:
            case 51:
            case 52:
                updateBoss();
                break;
            case 53:
            case 54:
                updateBossPhase();
                break;
            case 56:
                updateSwarm();
                break;
            case 66:
            case 67:
                updateDrift();
                break;
            case 69:
                // Moves left 4 pixels (1024) per tick and is released 10 pixels outside the view.
                velX = 1024;
                posX -= velX;
                if (isOffScreen(10, 0)) {
                    GameCanvas.releaseActor(poolIndex);
                    GameCanvas.objectFlags[slot] |= 0x400;
                }
                break;
            case 74:
                updateSwitch();
                break;
            case 89:
                bob();
                break;
            case 104:
                // Type 104: animation 2 hurts the player on touch; animation 3 is breakable and on
                // death clears the two tiles that initState made solid; animation 6 plays a hit
                // reaction and returns to 3 when it ends.
                switch (frame) {
                    case 2:
                        checkHitPlayer();
                        break dispatch;
                    case 3:
                        if (hitPending) {
                            hp[0] -= damage;
                            if (hp[0] <= 0) {
                                int tileX = (posX >> 8) / 16;
                                int tileY = (posY >> 8) / 16;
                                int width = GameCanvas.layerWidths[0];
                                tileY--;
                                GameCanvas.layerTiles[0][width * tileY + tileX] = -1;
                                tileY--;
                                GameCanvas.layerTiles[0][width * tileY + tileX] = -1;
                                setAnimation(4);
                                spawnState = 0;
                            } else {
                                setAnimation(6);
                            }
                            hitPending = false;
                        }
                        break dispatch;
                    // After animation 4 ends it switches to 5; the check below then sees the
                    // cleared frameEnded and leaves it there.
                    case 4:
                        if (frameEnded) {
                            setAnimation(5);
                        }
                        break;
                    case 6:
                        break;
                    default:
                        break dispatch;
                }
                if (frameEnded) {
                    setAnimation(3);
                }
                break;
            case 106:
            case 107:
            case 108:
                updateCarrier();
                break;
            case 109:
                updateSpitter();
                break;
            case 110:
                updateShooter();
                break;
            case 111:
                updateLauncher();
                break;
            case 112:
                updateTrigger();
                break;
            case 113:
                // Animation 2 disappears once the player is in a vehicle; animations 4–15
                // disappear when GameCanvas is no longer waiting for a key.
                if (frame == 2) {
                    if (player.type >= 34 && player.type <= 37) {
                        GameCanvas.objectFlags[slot] |= 0x400;
                        GameCanvas.releaseActor(poolIndex);
                    }
                    break;
                }
                if (frame >= 4 && frame <= 15 && !GameCanvas.waitingKeyInput) {
                    GameCanvas.releaseActor(poolIndex);
                }
                break;
            case 114:
                updatePickup();
                break;
            case 117:
                switch (frame) {
                    // At the end of animation 1 GameCanvas is switched to screen 103.
                    case 1:
                        if (frameEnded) {
                            GameCanvas.setScreen(103);
                            playing = true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 122:
                // Thrown pieces and damage numbers are released and blanked when their animation
                // ends; the early return skips the stateTimer update.
                if (frameEnded) {
                    fireTimer = 0;
                    GameCanvas.releaseActor(poolIndex);
                    remove();
                    return;
                }
                break;
            case 700:
                if (frameEnded) {
                    GameCanvas.releaseActor(poolIndex);
                    remove();
                    animCounter = 0;
                    return;
                }
                break;
            default:
                break;
        }
        // stateTimer counts every tick, except that a type-0 player stops counting at the frame
        // count of its animation.
        if (type != 0 || stateTimer < sprite.frameCounts[frame]) {
            stateTimer++;
        }
    }

    /**
     * Applies a pickup on contact with the player: the pickup is released first, then its
     * animation index selects the effect.
     */
    private void updatePickup() {
        computeBox(0, box);
        player.computeBox(0, boxB);
        if (!GameCanvas.geometryOverlap(box, boxB)) {
            return;
        }
        // Only map-placed pickups are marked destroyed; dropped ones have no map slot.
        if (slot > 0) {
            GameCanvas.objectFlags[slot] |= 0x400;
        }
        GameCanvas.releaseActor(poolIndex);
        SoundManager.playSound(13);
        switch (frame) {
            case 0:
                // Animation 0 refills hit points and scores 500.
                GameCanvas.score += 500;
                player.hp[0] = player.hp[1];
                return;
            case 1:
                // Animation 1 adds 20 uses to each unlocked weapon 1–4, capped at 9999.
                for (int i = 1; i < 5; i++) {
                    if (unlocked[i]) {
                        statValues[i << 1] += 20;
                        if (statValues[i << 1] > 9999) {
                            statValues[i << 1] = 9999;
                        }
                    }
                }
                break;
            case 2:
                GameCanvas.score += 500;
                // Animation 2 adds 10 ammo, capped at 99.
                if ((ammo += 10) > 99) {
                    ammo = 99;
                    return;
                }
                break;
            case 3:
                GameCanvas.score += 500;
                player.hp[2] = player.hp[3];
                return;
            case 4:
            case 7:
                GameCanvas.score += 1000;
                // Score pickups show a popup 12/256 of a pixel to the right of the actor, at pixel
                // precision effectively its own position.
                ScorePopups.add(1000, posX + 12 >> 8, posY >> 8);
                return;
            case 5:
                GameCanvas.score += 500;
                ScorePopups.add(500, posX + 12 >> 8, posY >> 8);
                return;
            case 6:
                GameCanvas.score += 2000;
                ScorePopups.add(2000, posX + 12 >> 8, posY >> 8);
                return;
            case 8:
            case 9:
            case 10:
            case 11:
                GameCanvas.score += 1500;
                ScorePopups.add(1500, posX + 12 >> 8, posY >> 8);
                return;
            case 13:
                // Animation 13 unlocks weapon 4 and selects it without changing body parts.
                weapon = 4;
                unlocked[4] = true;
                return;
            case 14:
                // Adds 40 uses to weapon 3; once the total exceeds 99 it is set to 9999.
                unlocked[3] = true;
                statValues[6] += 40;
                if (statValues[6] > 99) {
                    statValues[6] = 9999;
                }
                // A vehicle player only gets the uses; an on-foot player also switches to the
                // weapon and gets matching body parts 0 and 3.
                if (player.type >= 34 && player.type <= 37) {
                    break;
                }
                weapon = 3;
                // Parts 0 and 3 are released and respawned as the weapon's types, kept invisible
                // like the others.
                GameCanvas.releaseActor(bodyParts[0].poolIndex);
                GameCanvas.releaseActor(bodyParts[3].poolIndex);
                partTypes[0] = 30;
                partTypes[3] = 29;
                bodyParts[0] = spawn(partTypes[0], 0, player.posX, player.posY, player.facingLeft);
                bodyParts[0].visible = false;
                bodyParts[3] = spawn(partTypes[3], 0, player.posX, player.posY, player.facingLeft);
                bodyParts[3].visible = false;
                return;
            case 15:
                // Animation 15 first offers SmsSender request 6; if that starts, screen 32 opens
                // and the weapon is not given.
                if (SmsSender.startSend((byte) 6)) {
                    GameCanvas.setScreen(32);
                    return;
                }
                unlocked[2] = true;
                statValues[4] += 20;
                if (statValues[4] > 99) {
                    statValues[4] = 9999;
                }
                if (player.type >= 34 && player.type <= 37) {
                    break;
                }
                weapon = 2;
                GameCanvas.releaseActor(bodyParts[0].poolIndex);
                GameCanvas.releaseActor(bodyParts[3].poolIndex);
                partTypes[0] = 28;
                partTypes[3] = 27;
                bodyParts[0] = spawn(partTypes[0], 0, player.posX, player.posY, player.facingLeft);
                bodyParts[0].visible = false;
                bodyParts[3] = spawn(partTypes[3], 0, player.posX, player.posY, player.facingLeft);
                bodyParts[3].visible = false;
                return;
            case 16:
                unlocked[1] = true;
                statValues[2] += 20;
                if (statValues[2] > 99) {
                    statValues[2] = 9999;
                }
                if (player.type >= 34 && player.type <= 37) {
                    break;
                }
                weapon = 1;
                GameCanvas.releaseActor(bodyParts[0].poolIndex);
                GameCanvas.releaseActor(bodyParts[3].poolIndex);
                partTypes[0] = 26;
                partTypes[3] = 25;
                bodyParts[0] = spawn(partTypes[0], 0, player.posX, player.posY, player.facingLeft);
                bodyParts[0].visible = false;
                bodyParts[3] = spawn(partTypes[3], 0, player.posX, player.posY, player.facingLeft);
                bodyParts[3].visible = false;
                return;
            default:
                break;
        }
    }

    /**
     * Runs a type 112 trigger: its map bounds are tested against the player's body box, and once
     * touched it keeps acting every tick with counter counting ticks.
     */
    private void updateTrigger() {
        computeBox(2, box);
        player.computeBox(0, boxB);
        if (!GameCanvas.geometryOverlap(box, boxB) && !done) {
            return;
        }
        done = true;
        counter++;
        switch (phase) {
            case 0:
                // On levels where levelIndex % 6 is 5 the level end spawns a type 117 actor at the
                // view centre x and pixel 106 (27136) instead of opening screen 103.
                if (GameCanvas.levelIndex % 6 == 5) {
                    spawn(117, 1, GameCanvas.cameraX + 120 << 8, 27136, false);
                    GameCanvas.releaseActor(poolIndex);
                    GameCanvas.objectFlags[slot] |= 0x400;
                    return;
                }
                GameCanvas.setScreen(103);
                // Records the mission time in whole seconds.
                GameCanvas.missionStats[3] = (int) (System.currentTimeMillis() - GameCanvas.missionStartTime) / 1000;
                return;
            case 1:
                if (firstTick) {
                    GameCanvas.cameraLocked = true;
                    firstTick = false;
                }
                // data after the phase holds (object id, tick) pairs; each object's bit 2 is
                // cleared on its tick, e.g. {1, 5, 10, 7, 30} releases object 5 at tick 10 and
                // object 7 at tick 30, and lastSlot becomes 7.
                for (int i = 1; i < data.length; i += 2) {
                    if (data[i] > -1 && counter == data[i + 1]) {
                        GameCanvas.objectFlags[data[i]] &= ~2;
                        System.out.println(new StringBuffer()
                                .append(">>>>>Activated from the lock screen area at an object, m_actorID :")
                                .append(data[i]).append("Current frame :").append(i).toString());
                    }
                }
                lastSlot = data[data.length - 2];
                return;
            case 2:
                if (firstTick) {
                    // Opens the text screen for lines data[1]..data[2], puts the player back to
                    // idle and releases the trigger.
                    GameCanvas.textFirstLine = data[1];
                    GameCanvas.textLastLine = data[2];
                    GameCanvas.setScreen(104);
                    player.subState = 0;
                    player.setAnimation(0);
                    GameCanvas.resetKeys();
                    firstTick = false;
                    GameCanvas.releaseActor(poolIndex);
                    GameCanvas.objectFlags[slot] |= 0x400;
                    return;
                }
                break;
            case 3:
                // Starts cutscene script data[10] following this trigger and stores the text range
                // for later.
                GameCanvas.scriptIndex = data[10];
                GameCanvas.scriptActorId = slot;
                GameCanvas.followedActor = this;
                GameCanvas.scriptStep = -1;
                GameCanvas.cutscene = true;
                GameCanvas.objectFlags[slot] |= 0x400;
                pendingFirstLine = data[1];
                pendingLastLine = data[2];
                break;
            default:
                break;
        }
    }

    /**
     * Draws the actor relative to the camera; the player is drawn as its six body parts, damage
     * numbers as digits, the type 31 beam as lines, and several boss types add extra graphics.
     */
    public final void render(Graphics graphics) {
        if (!visible) {
            return;
        }
        // Outside screen 15 a flash state left on these boss types is cleared before drawing.
        if (GameCanvas.screenId != 15 && (type == 106 || type == 109 || type == 110 || type == 111) && flashFrame == 1) {
            flashFrame = 0;
        }
        // Invulnerable non-vehicle actors are skipped on even ticks, which makes them blink.
        if (invulnTimer > 0 && invulnTimer % 2 == 0 && (type < 34 || type > 37)) {
            return;
        }
        // The on-foot player (not types 19–22 or 34–37) draws each body part with the player's
        // image, so all parts share one animation timeline; it is advanced only on screens 15 and
        // 30.
        if (this == player && (type < 34 || type > 37) && (type < 19 || type > 22)) {
            for (int i = 0; i < 6; i++) {
                bodyParts[i].imageIndex = imageIndex;
                bodyParts[i].sprite.draw(flashFrame, imageIndex, (posX >> 8) - GameCanvas.cameraX, (posY >> 8) - GameCanvas.cameraY,
                        facingLeft, false, graphics);
            }
            if (GameCanvas.screenId == 15 || GameCanvas.screenId == 30) {
                stepAnimation();
            }
            return;
        }
        // Damage numbers switch font every 4 render calls (calls 1–3, 4–7, 8–11) and report their
        // end on call 12, which update then uses to release them.
        if (type == 700) {
            frameEnded = false;
            GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
            animCounter++;
            if (animCounter / 4 == 0) {
                GameCanvas.drawNumber(damage, GameCanvas.screenGraphics, (posX >> 8) - GameCanvas.cameraX, posY >> 8, GameCanvas.numberFont1);
            } else if (animCounter / 4 == 1) {
                GameCanvas.drawNumber(damage, GameCanvas.screenGraphics, (posX >> 8) - GameCanvas.cameraX, posY >> 8, GameCanvas.numberFont2);
            } else if (animCounter / 4 == 2) {
                GameCanvas.drawNumber(damage, GameCanvas.screenGraphics, (posX >> 8) - GameCanvas.cameraX, posY >> 8, GameCanvas.numberFont3);
            } else {
                frameEnded = true;
            }
            // Each call lifts the number 8 pixels and jitters x by up to 2000 (about 8 pixels); x
            // is camera-relative, y is drawn as stored.
            posY -= 2048;
            posX = GameCanvas.randomRange(posX - 2000, posX + 2000);
            return;
        }
        if (this == player && flashFrame == 0 && playerFrames == 0) {
            GameCanvas.frameRate = 6;
        }
        // The beam is seven stacked one-pixel lines from the shot's x to laserEndX, coloured from
        // palette.
        if (type == 31 && frame == 6) {
            graphics.setClip(0, 0, 240, 320);
            int startScreenX = (posX >> 8) - GameCanvas.cameraX;
            int startScreenY = (posY >> 8) - GameCanvas.cameraY;
            int endScreenX = (laserEndX >> 8) - GameCanvas.cameraX;
            int endScreenY = (posY >> 8) - GameCanvas.cameraY;
            for (int i = 0; i < 7; i++) {
                graphics.setColor(palette[i]);
                graphics.drawLine(startScreenX, startScreenY + i, endScreenX, endScreenY + i);
            }
            return;
        }
        if (type != 40) {
            sprite.draw(flashFrame, imageIndex, (posX >> 8) - GameCanvas.cameraX, (posY >> 8) - GameCanvas.cameraY, facingLeft, false, graphics);
            // Animation 5 of type 56 draws five ghost images behind the actor along its velocity,
            // e.g. velX 1536 puts them 2, 4, 6, 8 and 10 pixels back.
            if (type == 56 && frame == 5) {
                int screenX = (posX >> 8) - GameCanvas.cameraX;
                int screenY = (posY >> 8) - GameCanvas.cameraY;
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(16776960);
                for (int i = 1; i <= 5; i++) {
                    sprite.draw(0, i > 3 ? 19 : 18, screenX - (velX >> 8) * i / 3, screenY - (velY >> 8) * i / 3, facingLeft, false,
                            graphics);
                }
            }
            if (type == 109 && frame == 17) {
                computeBox(1, box);
                // The laser is drawn only while the spitter's attack box is non-empty.
                if (box[0] - box[2] != 0) {
                    graphics.setColor(65280);
                    graphics.setClip(0, 0, 500, 500);
                    // laserLine is converted to screen coordinates in place before drawing.
                    laserLine[0] -= GameCanvas.cameraX;
                    laserLine[1] -= GameCanvas.cameraY;
                    laserLine[2] -= GameCanvas.cameraX;
                    laserLine[3] -= GameCanvas.cameraY;
                    graphics.setColor(colors[stateTimer % 3]);
                    // Draws 13 lines from the start to points around the end using stepOffsets row
                    // 1, then the centre line.
                    for (int i = 0; i < stepOffsets[1].length / 2; i++) {
                        graphics.drawLine(laserLine[0], laserLine[1], laserLine[2] + stepOffsets[1][i << 1],
                                laserLine[3] + stepOffsets[1][(i << 1) + 1]);
                    }
                    graphics.drawLine(laserLine[0], laserLine[1], laserLine[2], laserLine[3]);
                    player.computeBox(0, boxB);
                    int x1 = laserLine[0];
                    int y1 = laserLine[1];
                    int x2 = laserLine[2];
                    int y2 = laserLine[3];
                    // The player is hit when the laser crosses either diagonal of the player's
                    // body box, with damage 1.
                    boolean crossesA = Geometry.segmentsIntersect(x1, y1, x2, y2, boxB[0] - GameCanvas.cameraX, boxB[1] - GameCanvas.cameraY,
                            boxB[2] - GameCanvas.cameraX, boxB[3] - GameCanvas.cameraY);
                    boolean crossesB = Geometry.segmentsIntersect(x1, y1, x2, y2, boxB[2] - GameCanvas.cameraX, boxB[1] - GameCanvas.cameraY,
                            boxB[0] - GameCanvas.cameraX, boxB[3] - GameCanvas.cameraY);
                    if (crossesA || crossesB) {
                        player.hitPending = true;
                        player.damage = 1;
                    }
                }
            }
            if (type == 110) {
                graphics.setClip(0, 0, 240, 320);
                int levelRight = GameCanvas.layerWidths[2] << 4;
                int screenY = -GameCanvas.cameraY + 224;
                int screenX = levelRight - GameCanvas.cameraX;
                // Anchor 40 is Graphics.RIGHT | Graphics.BOTTOM, so the image's bottom-right
                // corner sits at the level's right edge and y 224 in level space.
                graphics.drawImage(GameCanvas.boss3BottomImage, screenX, screenY, 40);
            }
        }
        // Animations advance only on screens 15, 30 and 1 or while a level is pending, and never
        // for particles still marked freeFlyer.
        if ((GameCanvas.screenId == 15 || GameCanvas.screenId == 30 || GameCanvas.screenId == 1 || GameCanvas.levelPending) && !freeFlyer) {
            stepAnimation();
        }
    }

    /**
     * Moves the actor by one tick of velocity against the tile grid and writes contact bits to
     * collisionFlags; solid objects then push the player out, and some levels clamp the player's
     * x.
     */
    private void applyPhysics() {
        if ((flags & 0x80) != 0) {
            return;
        }
        computeBox(0, box);
        velX += accelX;
        velY += accelY;
        // Falling speed is capped at 20480, 80 pixels per tick.
        if (velY > 20480) {
            velY = 20480;
        }
        collisionFlags = 0;
        int visited = 0;
        // Each mode is evaluated at most once; a grounded actor becomes airborne when moving up or
        // when nothing is below it.
        while ((visited & 1 << moveMode) == 0) {
            visited |= 1 << moveMode;
            switch (moveMode) {
                case 2:
                    if (velY < 0) {
                        moveMode = 1;
                        break;
                    }
                    if (!isBlockedBelow()) {
                        moveMode = 1;
                    }
                    break;
                default:
                    break;
            }
        }
        motion:
        switch (moveMode) {
            case 1: {
                // airborne: step pixel by pixel along the velocity line
                int stepX = velX >> 8;
                int stepY = velY >> 8;
                int dirX = stepX < 0 ? -1 : 1;
                int dirY = stepY < 0 ? -1 : 1;
                int spanX = stepX * dirX;
                int spanY = stepY * dirY;
                if (spanX == 0) {
                    spanX = 1;
                    dirX = 0;
                }
                if (spanY == 0) {
                    spanY = 1;
                    dirY = 0;
                }
                int progressX = 0;
                int progressY = 0;
                boolean blocked = false;
                // Interleaves x and y pixel steps along the velocity line; e.g. 3 pixels across
                // and 2 down run as x, y, x, y, x.
                while (progressX < spanX * spanY) {
                    if (progressX + spanY < progressY + spanX) {
                        progressX += spanY;
                        // A blocked x step sets bit 4 or 8 and stops further x steps, but y steps
                        // continue, so the actor slides along walls.
                        if (blocked || hitsWall(dirX)) {
                            collisionFlags |= dirX > 0 ? 4 : 8;
                            blocked = true;
                            continue;
                        }
                        posX += dirX << 8;
                    } else {
                        progressY += spanX;
                        // Hitting a ceiling while rising stops vertical motion and the rest of the
                        // move.
                        if (dirY < 0 && hitsCeiling()) {
                            velY = 0;
                            break;
                        }
                        posY += dirY << 8;
                    }
                    // Any non-upward step that finds ground lands the actor and ends the move.
                    if (dirY >= 0 && isBlockedBelow()) {
                        moveMode = 2;
                        collisionFlags |= 0x11;
                        break;
                    }
                }
                break;
            }
            case 2:
            case 6:
            case 7: {
                // grounded: walk along the terrain surface
                if (velX == 0) {
                    if (isBlockedBelow()) {
                        collisionFlags |= 0x11;
                    }
                    break;
                }
                int startPixelX = posX >> 8;
                int startPixelY = posY >> 8;
                // Moves along the surface pixel by pixel toward the whole-pixel target; e.g. posX
                // pixel 50 with velX 768 walks to pixel 53.
                int targetX = startPixelX + (velX << 8 >> 16);
                int pixelX = startPixelX;
                int groundY = startPixelY;
                int dir;
                if (startPixelX < targetX) {
                    dir = 1;
                } else {
                    dir = -1;
                }
                collisionFlags |= 0x11;
                while (pixelX != targetX) {
                    if (hitsWall(dir)) {
                        collisionFlags |= dir > 0 ? 4 : 8;
                        break motion;
                    }
                    pixelX += dir;
                    // resolveStep follows slopes by at most one pixel per step, so steeper rises
                    // stop the walk at the wall check.
                    int newGroundY = resolveStep(pixelX - dir, groundY, pixelX, false, (terrainFlags & 2) != 0);
                    if (hitsCeiling()) {
                        collisionFlags |= 0x20;
                        break motion;
                    }
                    posX += dir << 8;
                    posY += newGroundY - groundY << 8;
                    groundY = newGroundY;
                }
                if (pixelX == targetX) {
                    collisionFlags |= 0x10;
                }
                do {
                    if (pixelX == targetX) {
                        break motion;
                    }
                    if (hitsWall(dir)) {
                        collisionFlags |= dir > 0 ? 4 : 8;
                    }
                    pixelX += dir;
                    posX += dir;
                } while (!hitsCeiling());
                collisionFlags |= 0x20;
                break;
            }
            default:
                break;
        }
        // solid objects push the player out sideways
        if (this != player && slot > 0 && (GameCanvas.objectFlags[slot] & 0x80) != 0 || type == 111) {
            computeBox(0, box);
            player.computeBox(0, boxB);
            if (boxB[2] > box[0] && boxB[0] < box[2]) {
                int playerX;
                if ((playerX = player.posX >> 8) < posX >> 8) {
                    int newX = playerX - (boxB[2] - box[0]);
                    player.posX = newX << 8;
                } else if (playerX > posX >> 8) {
                    int newX = playerX + (box[2] - boxB[0]);
                    player.posX = newX << 8;
                }
            }
        }
        // Keeps the player at or left of pixel 140 (35840) on levels 8, 11, 14 and 17, and of
        // pixel 175 (44800) on levels 1, 20 and 23.
        if (this == player && (GameCanvas.levelIndex == 8 || GameCanvas.levelIndex == 11 || GameCanvas.levelIndex == 14
                || GameCanvas.levelIndex == 17) && posX > 35840) {
            posX = 35840;
        }
        if (this == player && (GameCanvas.levelIndex == 1 || GameCanvas.levelIndex == 20 || GameCanvas.levelIndex == 23) && posX > 44800) {
            posX = 44800;
        }
    }

    /**
     * Returns the surface height in pixels at column 0–15 of a tile for slope shapes 7–9 (low 4
     * bits), mirrored by bit 0x80; empty tiles give 16 and other shapes 0.
     */
    private int tileSolidHeight(int tile, int column, int mode) {
        // Solid slopes with bit 0x40 and, outside mode 2, platform slopes with 0x40 return 0.
        if ((tile & 0x7f) != 7 && (tile & 0x7f) != 8 && (tile & 0x7f) != 9 || (tile & 0x40) == 0) {
            if (mode != 2 && ((tile & 0x7f) == 4 || (tile & 0x7f) == 5 || (tile & 0x7f) == 6) && (tile & 0x40) != 0) {
                return 0;
            }
            if (tile == -1) {
                return 16;
            }
            // Outside mode 2 platform slopes 4–6 are measured as solid slopes 7–9, or as empty
            // when the actor passes through platforms.
            if (mode != 2) {
                if ((terrainFlags & 2) != 0) {
                    tile = -1;
                } else {
                    switch (tile & 0xf) {
                        case 4:
                            tile = tile & 0xf0 | 7;
                            break;
                        case 5:
                            tile = tile & 0xf0 | 8;
                            break;
                        case 6:
                            tile = tile & 0xf0 | 9;
                            break;
                        default:
                            break;
                    }
                }
            }
            switch (tile & 0xf) {
                case 7:
                    if ((tile & 0x80) != 0) {
                        column = 15 - column;
                    }
                    // Shape 7 rises one pixel per column, shape 8 half a pixel from 0, shape 9
                    // half a pixel from 8; e.g. column 10 gives 10, 5 and 13, or 5, 2 and 10 when
                    // mirrored.
                    return (column << 4) / 16;
                case 8:
                    if ((tile & 0x80) != 0) {
                        column = 15 - column;
                    }
                    return (column << 4) / 16 / 2;
                case 9:
                    if ((tile & 0x80) != 0) {
                        column = 15 - column;
                    }
                    return ((column << 4) / 16 + 16) / 2;
                default:
                    return 0;
            }
        }
        return 0;
    }

    // 0 = free, 1 = platform surface, 2 = solid
    private static int tileCollides(int tile, int column, int row, boolean passThrough) {
        // Empty tiles (-1) never collide.
        if (tile == -1) {
            return 0;
        }
        // Pass-through actors ignore flat platforms (shape 0) and platform slopes 4–6.
        if (passThrough && ((tile & 0x7f) == 0 || (tile & 0x7f) == 4 || (tile & 0x7f) == 5 || (tile & 0x7f) == 6)) {
            tile = -1;
        }
        // Platform slopes with bit 0x40 fall through to the end, where they act like a flat
        // platform on row 0.
        if ((tile & 0x7f) != 4 && (tile & 0x7f) != 5 && (tile & 0x7f) != 6 || (tile & 0x40) == 0) {
            switch (tile & 0xf) {
                case 0:
                    if (row == 0) {
                        return 1;
                    }
                    return 0;
                case 4:
                    if ((tile & 0x80) != 0) {
                        column = 15 - column;
                    }
                    // Shape 4 is a one-pixel diagonal platform where row equals column; shapes 5
                    // and 6 are the two halves of a half-steep one, e.g. row 3 of shape 5 is a
                    // surface at columns 6 and 7.
                    if ((row << 4) / 16 == column) {
                        return 1;
                    }
                    return 0;
                case 5:
                    if ((tile & 0x80) != 0) {
                        column = 15 - column;
                    }
                    if (((row << 4) / 16 << 1) + 1 != column && (row << 4) / 16 << 1 != column) {
                        return 0;
                    }
                    return 1;
                case 6:
                    if ((tile & 0x80) != 0) {
                        column = 15 - column;
                    }
                    if ((row << 4 << 1) / 16 + 1 != column + 16 && (row << 4 << 1) / 16 != column + 16) {
                        return 0;
                    }
                    return 1;
                case 7:
                    if ((tile & 0x80) != 0) {
                        column = 15 - column;
                    }
                    if ((tile & 0x40) != 0) {
                        row = 15 - row;
                    }
                    // Solid slopes fill the area at or below their diagonal, with 0x40 flipping
                    // rows; e.g. shape 7 at column 5 is solid for rows 5–15.
                    if ((row << 4) / 16 >= column) {
                        return 2;
                    }
                    return 0;
                case 8:
                    if ((tile & 0x80) != 0) {
                        column = 15 - column;
                    }
                    if ((tile & 0x40) != 0) {
                        row = 15 - row;
                    }
                    if (((row << 4) / 16 << 1) + 1 >= column) {
                        return 2;
                    }
                    return 0;
                case 9:
                    if ((tile & 0x80) != 0) {
                        column = 15 - column;
                    }
                    if ((tile & 0x40) != 0) {
                        row = 15 - row;
                    }
                    if ((row << 4 << 1) / 16 + 1 >= column + 16) {
                        return 2;
                    }
                    return 0;
                // Shape 10 is a full solid block.
                case 10:
                    return 2;
                default:
                    return 0;
            }
        }
        if (row == 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns the foot y after moving one pixel from fromX to toX at foot y, following slope
     * heights; unless anyStep, changes of 2 or more pixels are refused and the old y is returned.
     */
    private int resolveStep(int fromX, int y, int toX, boolean anyStep, boolean passThrough) {
        if (fromX == toX) {
            return y;
        }
        // The collision at the old foot point decides whether tileSolidHeight may treat platform
        // slopes as solid.
        int floorMode = tileCollidesAt(fromX, y, passThrough);
        int above;
        int aboveHeight;
        // In the top two pixels of a tile, a slope in the tile above with height over 14 at toX
        // lifts the foot into that tile.
        if (y % 16 < 2 && (((above = GameCanvas.getTileAt(toX / 16, y / 16 - 1)) & 0x7f) == 7 || (above & 0x7f) == 9
                || !passThrough && ((above & 0x7f) == 4 || (above & 0x7f) == 6))
                && (aboveHeight = tileSolidHeight(above, toX % 16, floorMode)) > 14) {
            return y - 16 + aboveHeight;
        }
        // In the last pixel row with nothing below, the foot keeps its height.
        if (y % 16 > 14 && GameCanvas.getTileAt(toX / 16, y / 16 + 1) == -1) {
            return y;
        }
        int height = tileSolidHeight(GameCanvas.getTileAt(toX / 16, y / 16), toX % 16, floorMode);
        // E.g. y 37 is offset 5 in the tile starting at 32; height 6 gives 38 and is accepted,
        // height 9 gives 41 and is refused.
        int newY = y - y % 16 + height;
        if (!anyStep && (newY - y >= 2 || y - newY >= 2)) {
            return y;
        }
        return newY;
    }

    /**
     * Reports whether a tile's surface continues smoothly past its edge in direction dir, i.e. a
     * one-pixel step from the edge column changes the surface height by less than 2 pixels.
     */
    private boolean tileBlockedAt(int tileX, int tileY, int dir) {
        int tile = GameCanvas.getTileAt(tileX, tileY);
        // The edge column is 15 when stepping right and 0 when stepping left, e.g. tileX 2 gives x
        // 47 or 32.
        int edgeX = (tileX << 4) + (dir > 0 ? 15 : 0);
        int surfaceY = (tileY << 4) + tileSolidHeight(tile, edgeX % 16, 1);
        int steppedY;
        if ((steppedY = resolveStep(edgeX, surfaceY, edgeX + dir, true, (terrainFlags & 2) != 0)) - surfaceY < 2 && surfaceY - steppedY < 2) {
            return true;
        }
        return false;
    }

    /**
     * Tests the leading edge of the body box for a solid tile pixel; the first solid pixel found
     * decides, and it only counts as a wall outside the actor's own tile column where the surface
     * does not continue smoothly.
     */
    private boolean hitsWall(int dir) {
        if (dir == 0) {
            return false;
        }
        computeBox(0, box);
        short edgeX = dir < 0 ? box[0] : box[2];
        short top = box[1];
        short bottom = box[3];
        for (int y = top; y < bottom; y++) {
            if (tileCollides(GameCanvas.getTileAt(edgeX / 16, y / 16), edgeX % 16, y % 16, (terrainFlags & 2) != 0) == 2) {
                if (edgeX / 16 != (posX >> 8) / 16 && !tileBlockedAt(edgeX / 16, y / 16, -dir)) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * True when the foot point touches any surface or a bottom-edge pixel in another tile column
     * touches one whose surface does not continue smoothly toward the actor.
     */
    private boolean isBlockedBelow() {
        if (tileCollidesAt(posX >> 8, posY >> 8, (terrainFlags & 2) != 0) != 0) {
            return true;
        }
        computeBox(0, box);
        int left = box[0] + 1;
        int right = box[2] - 1;
        short bottom = box[3];
        for (int x = left; x <= right; x++) {
            if (tileCollides(GameCanvas.getTileAt(x / 16, bottom / 16), x % 16, bottom % 16, (terrainFlags & 2) != 0) != 0
                    && x / 16 != (posX >> 8) / 16 && !tileBlockedAt(x / 16, bottom / 16, x > posX >> 8 ? -1 : 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads box as last filled, so the caller must have just computed this actor's body box there.
     */
    private boolean hitsCeiling() {
        int left = box[0] + 1;
        int right = box[2] - 1;
        short top = box[1];
        for (int x = left; x <= right; x++) {
            if (tileCollides(GameCanvas.getTileAt(x / 16, top / 16), x % 16, top % 16, (terrainFlags & 2) != 0) == 2) {
                return true;
            }
        }
        return false;
    }

    private static int tileCollidesAt(int x, int y, boolean passThrough) {
        return tileCollides(GameCanvas.getTileAt(x / 16, y / 16), x % 16, y % 16, passThrough);
    }

    /**
     * Loads script row entry: side, flags, animation and next row; entries 98 and 99 mean "the
     * stored next row".
     */
    private void loadScriptEntry(int entry) {
        if (entry == 99 || entry == 98) {
            entry = nextIdx;
        }
        doorSide = actions[entry << 2];
        flags = actions[(entry << 2) + 3];
        // The flags must be loaded before setAnimation, which reads bits 8 and 0x10.
        setAnimation(actions[(entry << 2) + 1]);
        nextIdx = actions[(entry << 2) + 2];
        stateTimer = 0;
        pendingFlag = false;
    }

    /**
     * Drifts left 3 pixels per tick while moving vertically by Geometry.scaledSine(5120,
     * waveAngle) around baseY; the angle grows by 3 and wraps once it reaches 256, so a cycle
     * takes 86 ticks.
     */
    private void bob() {
        posY = baseY + Geometry.scaledSine(5120, waveAngle);
        posX -= 768;
        waveAngle += 3;
        if (waveAngle >= 256) {
            waveAngle = 0;
        }
    }

    /**
     * Switch plate: while the player overlaps it goes 0 → 1 → 2 and holds 2; when the player
     * leaves it goes through 3 back to 0.
     */
    private void updateSwitch() {
        computeBox(0, box);
        player.computeBox(0, boxB);
        if (GameCanvas.geometryOverlap(box, boxB)) {
            switch (frame) {
                case 0:
                    setAnimation(1);
                    return;
                case 1:
                    if (frameEnded) {
                        setAnimation(2);
                        return;
                    }
                    break;
                case 2:
                    return;
                case 3:
                    if (frameEnded) {
                        setAnimation(1);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        switch (frame) {
            case 0:
                return;
            case 1:
                if (frameEnded) {
                    setAnimation(3);
                    return;
                }
                break;
            case 2:
                setAnimation(3);
                return;
            case 3:
                if (frameEnded) {
                    setAnimation(0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Key bit for walking in the current facing: 4 left, 8 right.
     */
    private int directionCode() {
        if (facingLeft) {
            return 4;
        }
        return 8;
    }

    /**
     * Switches the player to the falling state when the last physics step left it airborne.
     */
    private boolean checkFalling() {
        if (moveMode == 1) {
            subState = 2;
            setAnimation(4);
            jumpState = 10;
            return true;
        }
        return false;
    }

    private void ejectShell() {
        // Spawns on calls 0, 7, 14 and so on while a shot is available, placing a type 122 actor
        // 23–32 pixels ahead in the facing direction.
        if (fireTimer++ % 7 == 0 && canAttack()) {
            spawnOffset(122, 0, false, !facingLeft ? GameCanvas.randomRange(23, 32) << 8 : -(GameCanvas.randomRange(23, 32) << 8),
                    -(GameCanvas.randomRange(25, 20) << 8));
        }
    }

    /**
     * Fires every row of attackTable[attackMode] from the top-left corner of the current attack
     * box plus the offsets, applying per-mode aiming, resource use and sounds.
     */
    private void performAttack(int offsetX, int offsetY) {
        if (this == player && frame == 49) {
            return;
        }
        computeBox(1, box);
        // An empty attack box means the current image has no firing point, so nothing is fired
        // this tick; this lets animations fire only on chosen images.
        if (box[0] == box[2]) {
            return;
        }
        if (this == player && !canAttack()) {
            return;
        }
        if (attackMode == -1) {
            return;
        }
        // The shared fireCycle counts player shots down and reloads at 9; mode 11 secondary shots
        // are not counted.
        if (this == player && attackMode != 11 && --GameCanvas.fireCycle == 0) {
            GameCanvas.fireCycle = 9;
        }
        for (int i = 0; i < attackTable[attackMode].length; i++) {
            int shotType = attackTable[attackMode][i][0];
            int shotAnimation = attackTable[attackMode][i][1];
            // Vehicle players swap in their own shot animations for modes 0, 1, 2, 40 and 41.
            if (this == player && type >= 34 && type <= 37) {
                if (attackMode == 0) {
                    shotAnimation = 13;
                }
                if (attackMode == 1) {
                    shotAnimation = 15;
                }
                if (attackMode == 2) {
                    shotAnimation = 14;
                }
                if (attackMode == 40) {
                    shotAnimation = 18;
                }
                if (attackMode == 41) {
                    shotAnimation = 19;
                }
            }
            Actor shot;
            (shot = spawn(shotType, shotAnimation, (box[0] << 8) + offsetX, (box[1] << 8) + offsetY, facingLeft)).velX =
                    attackTable[attackMode][i][2] * (facingLeft ? -1 : 1);
            shot.velY = attackTable[attackMode][i][3];
            shot.accelX = attackTable[attackMode][i][4] * (facingLeft ? -1 : 1);
            shot.accelY = attackTable[attackMode][i][5];
            shot.flyTicks = 0;
            shot.depth = 20;
            // Weapon modes 25–28 and 30–33 spend one use of weapon 1, 3, 2 or 4 and add to
            // attacks, unless the matching SmsSender condition leaves the count unchanged.
            if (attackMode >= 25 && attackMode <= 28 || attackMode >= 30 && attackMode <= 33) {
                if (attackMode == 25 || attackMode == 30) {
                    if (SmsSender.completedCounts[3] > 0) {
                        statValues[2] = statValues[2];
                    } else {
                        statValues[2]--;
                    }
                }
                if (attackMode == 26 || attackMode == 31) {
                    if (SmsSender.completedCounts[3] > 0) {
                        statValues[6] = statValues[6];
                    } else {
                        statValues[6]--;
                    }
                }
                if (attackMode == 27 || attackMode == 32) {
                    if (SmsSender.completedCounts[3] > 0) {
                        statValues[4] = statValues[4];
                    } else {
                        statValues[4]--;
                    }
                }
                if (attackMode == 28 || attackMode == 33) {
                    if (!SmsSender.unlocked) {
                        statValues[8]--;
                    } else {
                        statValues[8] = statValues[8];
                    }
                }
                attacks++;
            }
            if (attackMode == 12) {
                // Mode 12 aims straight at the player's x, arriving in 15 ticks: a gap of 150
                // pixels (38400) gives velX 2560.
                shot.velX = (player.posX - (box[0] << 8)) / 15;
            }
            if (attackMode == 7) {
                if (SmsSender.completedCounts[4] > 0) {
                    ammo = ammo;
                } else {
                    ammo--;
                }
            }
            // Modes 0–2 also fire a mode 11 shot, offset 20 pixels behind for mode 0 and 16 behind
            // and 16 down for mode 1; the mode is restored after the recursive call.
            if (attackMode <= 2) {
                switch (attackMode) {
                    case 0:
                        attackMode = 11;
                        performAttack(facingLeft ? 5120 : -5120, 0);
                        attackMode = 0;
                        break;
                    case 1:
                        attackMode = 11;
                        performAttack(facingLeft ? 4096 : -4096, 4096);
                        attackMode = 1;
                        break;
                    case 2:
                        attackMode = 11;
                        performAttack(0, 12288);
                        attackMode = 2;
                        break;
                    default:
                        break;
                }
            }
            // Modes 8, 20 and 39 aim at the player's horizontal distance over 18 ticks in the
            // facing direction, mode 10 over 23 ticks.
            if (attackMode != 8 && attackMode != 20 && attackMode != 39) {
                if (attackMode == 10) {
                    shot.velX = GameCanvas.abs(player.posX - (box[0] << 8)) / 23;
                    shot.velX *= facingLeft ? -1 : 1;
                } else if (attackMode == 9) {
                    // Mode 9 shots take one physics step at once so they start in contact with the
                    // terrain.
                    shot.applyPhysics();
                } else if (attackMode == 11) {
                    // Mode 11 throws the shot backward and up with random speed.
                    shot.velX = -GameCanvas.randomRange(512, 1024) * (facingLeft ? -1 : 1);
                    shot.velY = -GameCanvas.randomRange(1024, 1536);
                } else if (attackMode == 17) {
                    // Mode 17 spreads shots between -1536 and 1536 and brakes them over about 6
                    // ticks, e.g. velX 1200 gets accelX -200.
                    shot.velX = GameCanvas.randomRange(0, 3072);
                    shot.velX -= 1536;
                    shot.accelX = -shot.velX / 6;
                } else if (attackMode == 24) {
                    spawn(32, 16, box[0] << 8, box[1] << 8, facingLeft);
                } else if (attackMode != 34 && attackMode != 35) {
                    if (attackMode == 36) {
                        shot.facingLeft = true;
                        shot.velX = -shot.velX;
                    }
                } else {
                    // Modes 34 and 35 aim at the player over 21 ticks regardless of facing.
                    shot.velX = (player.posX - (box[0] << 8)) / 21;
                }
            } else {
                shot.velX = GameCanvas.abs(player.posX - (box[0] << 8)) / 18;
                shot.velX *= facingLeft ? -1 : 1;
            }
            if (attackMode != 25 && attackMode != 30) {
                if (attackMode != 26 && attackMode != 31) {
                    if (attackMode != 27 && attackMode != 32) {
                        if (attackMode == 0 || attackMode == 1 || attackMode == 2) {
                            ejectShell();
                        }
                    } else {
                        ejectShell();
                    }
                } else {
                    ejectShell();
                }
            } else {
                ejectShell();
            }
            // The optional seventh value is the sound to play.
            if (attackTable[attackMode][i].length > 6) {
                SoundManager.playSound(attackTable[attackMode][i][6]);
            }
        }
        // Types 41, 43 and 44 also show a muzzle effect (type 32, animation 9) at the firing
        // point.
        if (type == 44 || type == 41 || type == 43) {
            spawn(32, 9, box[0] << 8, box[1] << 8, facingLeft);
        }
    }

    /**
     * A shot is available when fewer than the weapon's limit are counted in attacks and it has
     * uses left; e.g. weapon 1 with limit 1 allows one shot at a time.
     */
    private static boolean canAttack() {
        if (attacks < statValues[(weapon << 1) + 1] && statValues[weapon << 1] > 0) {
            return true;
        }
        return false;
    }

    /**
     * Key 1 starts a jump: animation 3 from standing, 5 while moving.
     */
    private boolean tryJumpInput() {
        if (GameCanvas.isKeyPressed(1)) {
            subState = 2;
            if (velX == 0) {
                setAnimation(3);
            } else {
                setAnimation(5);
            }
            jumpState = 0;
            return true;
        }
        return false;
    }

    /**
     * Key 2 enters state 10 with animation 20.
     */
    private boolean tryCrouchInput() {
        if (GameCanvas.isKeyPressed(2)) {
            subState = 10;
            setAnimation(20);
            return true;
        }
        return false;
    }

    /**
     * On foot key 16384 moves to the next unlocked weapon with uses left and rebuilds body parts 0
     * and 3; in a vehicle the same key starts dismounting (animation 52, state 33).
     */
    private void cycleWeapon() {
        if (GameCanvas.isKeyPressed(16384) && (type < 34 || type > 37)) {
            if (++weapon >= 5) {
                weapon = 0;
            }
            // The search loops until it finds a usable weapon, so at least one weapon must be
            // unlocked with uses left; weapon 0 starts that way with 9999 uses.
            while (!unlocked[weapon] || statValues[weapon << 1] <= 0) {
                if (++weapon >= 5) {
                    weapon = 0;
                }
            }
            GameCanvas.releaseActor(bodyParts[0].poolIndex);
            GameCanvas.releaseActor(bodyParts[3].poolIndex);
            partTypes[0] = 24 + (weapon << 1);
            partTypes[3] = 23 + (weapon << 1);
            bodyParts[0] = spawn(partTypes[0], 0, player.posX, player.posY, player.facingLeft);
            bodyParts[0].visible = false;
            bodyParts[3] = spawn(partTypes[3], 0, player.posX, player.posY, player.facingLeft);
            bodyParts[3].visible = false;
            return;
        }
        if (GameCanvas.isKeyPressed(16384)) {
            player.setAnimation(52);
            subState = 33;
        }
    }

    /**
     * Moves the player to the door object data[0] names, clears runtime actors and other doors,
     * and asks GameCanvas to clear the screen and recentre the camera.
     */
    private void enterDoor() {
        int found;
        Actor target;
        // A target door not yet active is spawned; an active one becomes its side's registered
        // door.
        if ((found = GameCanvas.findActorShell(data[0])) == -1) {
            target = GameCanvas.spawnActor(data[0], true);
        } else {
            target = GameCanvas.actors[found];
            doorSlots[target.doorSide] = target;
        }
        // A target without a side places the player on it, shifted 8 pixels right for animation 2
        // and left for 3; otherwise the player goes to its side's registered door, shifted 8
        // pixels right for side 0 and left for side 2.
        if (target.doorSide == -1) {
            player.posX = target.posX;
            if (target.frame == 2) {
                player.posX += 2048;
            } else if (target.frame == 3) {
                player.posX -= 2048;
            }
            player.posY = target.posY;
        } else {
            player.posX = doorSlots[target.doorSide].posX;
            player.posY = doorSlots[target.doorSide].posY;
            if (target.doorSide == 0) {
                player.posX += 2048;
            } else if (target.doorSide == 2) {
                player.posX -= 2048;
            }
        }
        int i = GameCanvas.activeHead;
        while (i >= 0) {
            Actor other = GameCanvas.actors[i];
            // The next index is read before an actor may be released, so releasing does not break
            // the walk.
            i = GameCanvas.shellNext[i];
            // Every actor without a map slot is released and blanked.
            if (other.slot < 0) {
                GameCanvas.releaseActor(other.poolIndex);
                other.remove();
                continue;
            }
            // While this door's animation is 2–5, all other doors except the target are released
            // too.
            if (other.type == 40 && frame >= 2 && frame <= 5 && target != other) {
                GameCanvas.releaseActor(other.poolIndex);
                other.remove();
            }
        }
        // Bit 0x10 is cleared on every object from 1 on except id 38.
        for (int id = 1; id < GameCanvas.objectCount; id++) {
            if (id != 38) {
                GameCanvas.objectFlags[id] &= ~0x10;
            }
        }
        GameCanvas.clearScreenPending = true;
        player.stateTimer = 0;
        // Only the target's side keeps its registered door.
        for (int k = 0; k < doorSlots.length; k++) {
            if (k != target.doorSide) {
                doorSlots[k] = null;
            }
        }
        GameCanvas.updateCamera(false);
    }

    /**
     * Picks an attack pose from the player's position: at least 48 pixels (12288) above the enemy
     * and more vertical than horizontal gives 13, at least 48 below gives 15 or, when more
     * horizontal, 14, anything else 12.
     */
    private int chooseAttackKind() {
        if (posY - player.posY >= 12288 && posY - player.posY >= GameCanvas.abs(posX - player.posX)) {
            return 13;
        }
        if (player.posY - posY >= 12288) {
            if (player.posY - posY >= GameCanvas.abs(posX - player.posX)) {
                return 15;
            }
            return 14;
        }
        return 12;
    }

    /**
     * Turns toward the player, negating velX whenever the facing changes so motion follows the new
     * facing.
     */
    private void faceTarget(boolean unused) {
        if (player.posX > posX) {
            if (facingLeft) {
                velX = -velX;
            }
            facingLeft = false;
            return;
        }
        if (!facingLeft) {
            velX = -velX;
        }
        facingLeft = true;
    }

    /**
     * Empty vehicle: animation 2 blinks and ends in debris; otherwise a falling player whose
     * position lies inside its attack box climbs in.
     */
    private void updateVehicle() {
        if (frame == 2) {
            flashFrame = flashFrame == 0 ? 1 : 0;
            if (frameEnded) {
                spawnDebris(0, 0);
                spawnSparks(0, 0);
                GameCanvas.releaseActor(poolIndex);
            }
            return;
        }
        if (player.velY > 0 && player.frame != 23) {
            computeBox(1, box);
            int playerX = player.posX >> 8;
            int playerY = player.posY >> 8;
            // The player's position point must be inside the attack box and the player not in
            // animation 23.
            if (playerX >= box[0] && playerX <= box[2] && playerY >= box[1] && playerY <= box[3]) {
                GameCanvas.releaseActor(player.poolIndex);
                GameCanvas.objectFlags[0] |= 0x400;
                player = null;
                (player = spawnOffset(34 + GameCanvas.heroIndex, 26, facingLeft, 0, 0)).subState = 32;
                weapon = 0;
                GameCanvas.releaseActor(poolIndex);
                if (slot > 0) {
                    GameCanvas.objectFlags[slot] |= 0x400;
                }
                GameCanvas.releaseActor(bodyParts[0].poolIndex);
                GameCanvas.releaseActor(bodyParts[3].poolIndex);
                partTypes[0] = 24;
                partTypes[3] = 23;
                bodyParts[0] = spawn(partTypes[0], 0, player.posX, player.posY, player.facingLeft);
                bodyParts[0].visible = false;
                bodyParts[3] = spawn(partTypes[3], 0, player.posX, player.posY, player.facingLeft);
                bodyParts[3].visible = false;
            }
        }
    }

    /**
     * Boss types 50–52: picks a move by horizontal distance, fires attack 19, 20 or 21 by type,
     * and explodes when killed.
     */
    private void updateBoss() {
        if (player.type >= 34 && player.type <= 37 && GameCanvas.abs(posX - player.posX >> 8) <= 36
                && GameCanvas.abs(posY - player.posY >> 8) <= 16 && bossState != 4 && player.isFacing(this)) {
            player.enemyClose = true;
        }
        if (hitPending) {
            hp[0] -= damage;
            hitPending = false;
            if (hp[0] <= 0) {
                flashTimer = 8;
                setAnimation(3);
                bossState = 4;
            } else {
                flashTimer = 2;
            }
            GameCanvas.score += 100;
            spawnDamageNumber(damage);
        }
        // Blinks for flashTimer ticks after a hit, then shows the normal image.
        if (flashTimer-- > 0) {
            flashFrame = flashFrame == 1 ? 0 : 1;
        } else {
            flashFrame = 0;
        }
        switch (bossState) {
            case -1:
                if (frameEnded) {
                    // After the idle animation: more than 160 pixels (40960) right of the player
                    // plays animation 1, less than 48 pixels (12288) plays 2, anything else
                    // attacks at once; the offset is signed, so a boss left of the player counts
                    // as close.
                    if (posX - player.posX > 40960) {
                        setAnimation(1);
                        bossState = 1;
                        break;
                    }
                    if (posX - player.posX < 12288) {
                        setAnimation(2);
                        bossState = 2;
                        break;
                    }
                    setAnimation(4);
                    bossState = 3;
                }
                break;
            case 1:
                if (frameEnded && isFacing(player)) {
                    setAnimation(4);
                    bossState = 3;
                }
                break;
            case 2:
                if (frameEnded && isFacing(player)) {
                    setAnimation(4);
                    bossState = 3;
                }
                break;
            case 3:
                if (frameEnded) {
                    setAnimation(0);
                    bossState = -1;
                }
                // Type 50 uses mode 19, 51 mode 20 and 52 mode 21.
                attackMode = 19 + type - 50;
                performAttack(0, 0);
                break;
            case 4:
                if (frameEnded) {
                    GameCanvas.releaseActor(poolIndex);
                    GameCanvas.objectFlags[slot] |= 0x400;
                    // Boss kills are counted in missionStats[2].
                    GameCanvas.missionStats[2]++;
                    spawnDebris(0, 0);
                    spawnSparks(0, 0);
                    spawnBubbles(0, 0);
                }
                break;
            default:
                break;
        }
        applyPhysics();
    }

    /**
     * Type 49 leaps at the player, lands and fires, then leaps again; death drops it under physics
     * and it explodes on landing. It moves by its own integration rather than applyPhysics.
     */
    private void updateArc() {
        if (hitPending) {
            hp[0] -= damage;
            hitPending = false;
            if (hp[0] <= 0) {
                flashTimer = 8;
                setAnimation(5);
                arcState = 2;
            } else {
                flashTimer = 2;
            }
            GameCanvas.score += 100;
            spawnDamageNumber(damage);
        }
        if (flashTimer-- > 0) {
            flashFrame = flashFrame == 1 ? 0 : 1;
        } else {
            flashFrame = 0;
        }
        switch (arcState) {
            case -1:
                if (frameEnded) {
                    setAnimation(2);
                    arcState = 0;
                    int speed;
                    // The leap slows to a stop near the player: a 100-pixel gap gives speed 50,
                    // velX 1600 and accelX -50, and the steps 1600, 1550, … 50 sum to 26400, about
                    // 103 pixels.
                    int jumpSpeed = (speed = GameCanvas.abs(posX - player.posX) * 2 / 1024) << 5;
                    int dir = posX - player.posX > 0 ? -1 : 1;
                    velX = jumpSpeed * dir;
                    accelX = speed * -dir;
                }
                break;
            case 0:
                if (frameEnded) {
                    setAnimation(4);
                    arcState = 1;
                    shotIndex = 0;
                }
                break;
            case 1:
                if (frameEnded) {
                    arcState = -1;
                    setAnimation(1);
                    break;
                }
                // arcMode 1 fires mode 18 each tick; otherwise mode 9 shots go 80 pixels down and
                // 64, 48, 32, 16 pixels left for shots 0–3, the offset not mirrored by facing.
                if (arcMode == 1) {
                    attackMode = 18;
                    performAttack(0, 0);
                    break;
                }
                attackMode = 9;
                performAttack(-(16 * (4 - shotIndex) << 8), 20480);
                shotIndex++;
                break;
            case 2:
                applyPhysics();
                // The dying actor explodes when it lands, unlocking the camera if it was the
                // locked slot.
                if (moveMode == 2) {
                    if (slot == lastSlot) {
                        GameCanvas.cameraLocked = false;
                    }
                    GameCanvas.releaseActor(poolIndex);
                    GameCanvas.objectFlags[slot] |= 0x400;
                    spawnDebris(0, 0);
                    spawnSparks(0, 0);
                    spawnBubbles(0, 0);
                    GameCanvas.missionStats[1]++;
                }
                break;
            default:
                break;
        }
        if (arcState != 2) {
            posX += velX;
            posY += velY;
            velX += accelX;
            velY += accelY;
        }
    }

    /**
     * Types 66 and 67 play animation 1 while the moving player overlaps them and return to 0 when
     * it ends.
     */
    private void updateDrift() {
        if (frame == 0) {
            player.computeBox(0, box);
            computeBox(0, boxB);
            if (GameCanvas.geometryOverlap(box, boxB) && (player.velX != 0 || player.velY != 0)) {
                setAnimation(1);
                return;
            }
        } else if (frameEnded) {
            setAnimation(0);
        }
    }

    /**
     * Types 53 and 54: after a pause they approach or back off to keep attackRange from the player
     * within retreatLimit of anchorX, then attack.
     */
    private void updateBossPhase() {
        pauseTimer--;
        if (hitPending) {
            hp[0] -= damage;
            hitPending = false;
            if (hp[0] <= 0) {
                flashTimer = 8;
                setAnimation(5);
                bossPhase = 4;
            } else {
                flashTimer = 2;
            }
            GameCanvas.score += 100;
            spawnDamageNumber(damage);
        }
        if (flashTimer-- > 0) {
            flashFrame = flashFrame == 1 ? 0 : 1;
        } else {
            flashFrame = 0;
        }
        // While pausing only physics runs, so it keeps its current motion.
        if (pauseTimer > 0) {
            applyPhysics();
            return;
        }
        // Rightward motion stops once it is past the right view edge.
        if (posX > GameCanvas.cameraX + 240 << 8 && velX > 0) {
            velX = 0;
        }
        switch (bossPhase) {
            case -1:
                if (frameEnded) {
                    idleTicks++;
                    if (idleTicks >= 12) {
                        bossPhase = 0;
                        anchorX = posX;
                        setAnimation(1);
                    }
                }
                break;
            case 0:
                // Only acts while facing left: farther than attackRange and less than 60 pixels
                // left of its anchor plays animation 2, closer than two thirds of the range (about
                // 66 pixels) plays 3, anything else attacks.
                if (frameEnded) {
                    int distance = GameCanvas.abs(posX - player.posX);
                    int moved = posX - anchorX;
                    if (facingLeft) {
                        if (distance > attackRange && -moved < retreatLimit) {
                            setAnimation(2);
                            bossPhase = 1;
                            break;
                        }
                        if (distance < (attackRange << 1) / 3 && moved < retreatLimit) {
                            setAnimation(3);
                            bossPhase = 1;
                            break;
                        }
                        setAnimation(4);
                        bossPhase = 3;
                    }
                }
                break;
            case 1:
                if (frameEnded) {
                    int distance = GameCanvas.abs(posX - player.posX);
                    int moved = posX - anchorX;
                    // Keeps moving while still too far and within its limit, then attacks.
                    if (distance > attackRange && -moved < retreatLimit) {
                        break;
                    }
                    setAnimation(4);
                    bossPhase = 3;
                }
                break;
            case 2:
                if (frameEnded) {
                    int distance = GameCanvas.abs(posX - player.posX);
                    int moved = posX - anchorX;
                    if (distance < (attackRange << 1) / 3 && moved < retreatLimit) {
                        break;
                    }
                    setAnimation(4);
                    bossPhase = 3;
                }
                break;
            case 3:
                // After the attack animation, a 50% roll returns to phase 0 with a 20-tick pause;
                // otherwise the attack repeats.
                if (frameEnded && GameCanvas.randomRange(0, 100) < 50) {
                    bossPhase = 0;
                    pauseTimer = 20;
                    setAnimation(1);
                }
                // Type 53 fires mode 8, type 54 mode 10.
                attackMode = type == 53 ? 8 : 10;
                if (attackMode == 9) {
                    performAttack(((animStep - 5) / 2 << 4) * (facingLeft ? -1 : 1) << 8, 0);
                    attackMode = 11;
                    performAttack(20480, -17920);
                    break;
                }
                performAttack(0, 0);
                break;
            case 4:
                // Dies only after the 8 ticks of blinking.
                if (flashTimer <= 0) {
                    spawnDebris(0, 0);
                    spawnSparks(0, 0);
                    spawnBubbles(0, 0);
                    GameCanvas.releaseActor(poolIndex);
                    GameCanvas.objectFlags[slot] |= 0x400;
                    GameCanvas.missionStats[2]++;
                    if (slot == lastSlot) {
                        GameCanvas.cameraLocked = false;
                    }
                    return;
                }
                break;
            default:
                break;
        }
        applyPhysics();
    }

    /**
     * Types 106–108: the carrier body (108) drives a state machine and drags its part along; parts
     * only forward their hits to the body.
     */
    private void updateCarrier() {
        shotTicks++;
        if (hitPending) {
            if (type != 108) {
                // parts forward their hits to the carrier body
                GameCanvas.actors[parentIndex].damage = damage;
                GameCanvas.actors[parentIndex].hitPending = true;
                hitPending = false;
                return;
            }
            hp[0] -= damage;
            hitPending = false;
            if (hp[0] <= 0) {
                carrierState = 5;
                setAnimation(4);
                flashTimer = 8;
                shotTicks = 0;
            } else {
                flashTimer = 2;
            }
            GameCanvas.score += 100;
            spawnDamageNumber(damage);
        }
        // Parts stop here; their animation, flash and position are set by the body below.
        if (type != 108) {
            return;
        }
        if (flashTimer-- > 0) {
            flashFrame = flashFrame == 1 ? 0 : 1;
        } else {
            flashFrame = 0;
        }
        switch (carrierState) {
            case 0:
                if (frameEnded) {
                    // Each idle animation leads to the state chosen in nextState: 1 or 2 to move,
                    // 3 or 5 for attack animations 3 or 5.
                    if (nextState == 1) {
                        carrierState = 1;
                        setAnimation(1);
                        break;
                    }
                    if (nextState == 2) {
                        carrierState = 2;
                        setAnimation(2);
                        break;
                    }
                    if (nextState == 3) {
                        carrierState = 3;
                        setAnimation(3);
                    }
                    if (nextState == 5) {
                        carrierState = 3;
                        setAnimation(5);
                    }
                }
                break;
            case 1:
            case 2:
                if (frameEnded) {
                    carrierState = 0;
                    setAnimation(0);
                    nextState = 3;
                    // Kind 1 carriers pick attack 3 or 5 at random; kind 0 always uses 3.
                    if (carrierKind == 1) {
                        nextState = (byte) (GameCanvas.randomRange(0, 1) == 1 ? 3 : 5);
                    }
                }
                break;
            case 3:
            case 4: {
                if (frameEnded) {
                    carrierState = 0;
                    setAnimation(0);
                    // After an attack a 50% roll attacks again; otherwise it moves back toward
                    // anchorX.
                    if (GameCanvas.randomRange(0, 100) <= 50) {
                        if (carrierKind == 1) {
                            nextState = (byte) (GameCanvas.randomRange(0, 1) == 1 ? 3 : 5);
                        }
                        break;
                    }
                    if (posX < anchorX) {
                        nextState = 2;
                        break;
                    }
                    nextState = 1;
                    break;
                }
                if (frame == 3) {
                    // Attack 3 makes the part fire aimed mode 12.
                    GameCanvas.actors[childIndex].attackMode = 12;
                    GameCanvas.actors[childIndex].performAttack(0, 0);
                    break;
                }
                GameCanvas.actors[childIndex].computeBox(1, box);
                if (box[0] != box[2]) {
                    Actor spray;
                    (spray = spawn(115, 8, box[0] << 8, box[1] << 8, false)).velX = 3840 * sprayX[animStep / 2] / 1000;
                    spray.velY = -3840 * sprayY[animStep / 2] / 1000;
                    spray.applyPhysics();
                }
                break;
            }
            case 5:
                // While dying, a map-placed carrier throws sparks and bubbles every 10 ticks from
                // random points around its box.
                if (slot > 0) {
                    computeBox(0, box);
                    int width = box[2] - box[0];
                    int height = box[3] - box[1];
                    int offsetX = GameCanvas.randomRange(0, width) - width / 2;
                    int rise = GameCanvas.randomRange(height, height + height / 2);
                    if (shotTicks % 10 == 0) {
                        spawnSparks(offsetX << 8, -(rise << 8));
                        spawnBubbles(offsetX << 8, -(rise << 8));
                    }
                }
                if (frameEnded) {
                    // At the end of the death animation a map-placed carrier opens the text for
                    // lines data[2]..data[3] and marks the level pending; kind 0 scores 8000 and
                    // kind 1 15000.
                    if (slot > 0) {
                        GameCanvas.textFirstLine = data[2];
                        GameCanvas.textLastLine = data[3];
                        GameCanvas.setScreen(104);
                        GameCanvas.levelPending = true;
                    }
                    GameCanvas.releaseActor(childIndex);
                    GameCanvas.releaseActor(poolIndex);
                    GameCanvas.objectFlags[slot] |= 0x400;
                    if (carrierKind == 0) {
                        GameCanvas.score += 8000;
                    } else {
                        GameCanvas.score += 15000;
                    }
                    spawnDebris(0, 0);
                    spawnSparks(0, 0);
                    spawnBubbles(0, 0);
                    return;
                }
                break;
            default:
                break;
        }
        applyPhysics();
        // The part mirrors the body's animation, flash and position every tick.
        if (GameCanvas.actors[childIndex].frame != frame) {
            GameCanvas.actors[childIndex].setAnimation(frame);
        }
        GameCanvas.actors[childIndex].flashFrame = flashFrame;
        GameCanvas.actors[childIndex].posX = posX;
        GameCanvas.actors[childIndex].posY = posY;
    }

    /**
     * Type 110: alternates bursts of attacks with a sequence that drops type 116 actors along the
     * level's right edge, and ends the level on death.
     */
    private void updateShooter() {
        shooterTicks++;
        if (hitPending) {
            hp[0] -= damage;
            hitPending = false;
            if (hp[0] <= 0) {
                shooterState = 5;
                setAnimation(7);
                shooterTicks = 0;
                flashTimer = 50;
            } else {
                flashTimer = 2;
            }
            spawnDamageNumber(damage);
        }
        if (flashTimer > 0) {
            flashTimer--;
            flashFrame = flashFrame == 0 ? 1 : 0;
        } else {
            flashFrame = 0;
        }
        switch (shooterState) {
            case 0:
                if (frameEnded) {
                    // After the idle animation, a first burst picks animation 4–6 (4–5 for kind
                    // 0); later idle ends roll each tick, and a roll above 30 resets the burst and
                    // starts the drop sequence.
                    if (burstCount == 0) {
                        int pick = GameCanvas.randomRange(0, 2);
                        if (shooterKind == 0) {
                            pick = GameCanvas.randomRange(0, 1);
                        }
                        burstCount++;
                        shooterState = 4;
                        setAnimation(pick + 4);
                        return;
                    }
                    if (GameCanvas.randomRange(0, 100) > 30) {
                        burstCount = 0;
                        shooterState = 2;
                        setAnimation(1);
                        return;
                    }
                }
                break;
            case 1: {
                if (frameEnded) {
                    shooterState = 0;
                    setAnimation(0);
                    dropCount = 0;
                    return;
                }
                // Drops start 10 pixels inside the level's right edge and 10 above pixel 224,
                // moving 10 pixels left per tick and spawning on even counts.
                int dropX = (GameCanvas.layerWidths[2] << 4) - 10;
                int dropY = GameCanvas.cameraY + 224 - 10;
                if (dropCount % 2 == 0) {
                    spawn(116, 0, dropX - dropCount * 10 << 8, dropY << 8, false);
                }
                System.out.println(new StringBuffer().append(">>>>>>>>>>").append(dropCount++).toString());
                return;
            }
            case 2:
                if (frameEnded) {
                    shooterState = 3;
                    setAnimation(3);
                    shooterTicks = 0;
                    return;
                }
                break;
            case 3:
                // Waits 40 ticks before the drop animation.
                if (shooterTicks > 40) {
                    shooterTicks = 0;
                    shooterState = 1;
                    setAnimation(2);
                    return;
                }
                break;
            case 4:
                if (frame == 4) {
                    attackMode = 12;
                    performAttack(0, 0);
                } else if (frame == 5) {
                    // Animation 5 shows an effect at the firing point and, at its end, rains type
                    // 115 rocks: about ten spread across the level width, starting 40–80 pixels
                    // above the top and falling 6 pixels (1536) per tick.
                    computeBox(1, box);
                    if (box[0] != box[2]) {
                        spawn(32, 15, box[0] << 8, box[1] << 8, false);
                    }
                    if (frameEnded) {
                        waitFrames = 30;
                        int levelWidth = GameCanvas.layerWidths[2] << 4;
                        for (int x = 0; x < levelWidth; x += levelWidth / 10) {
                            Actor rock;
                            (rock = spawn(115, 6, (x << 8) + GameCanvas.randomRange(0, 4096) - 2048, -GameCanvas.randomRange(10240, 20480),
                                    false)).velY = 1536;
                            rock.accelY = 0;
                        }
                    }
                } else {
                    // Animation 6 fires mode 38.
                    attackMode = 38;
                    performAttack(0, 0);
                }
                if (frameEnded) {
                    shooterState = 0;
                    setAnimation(0);
                    return;
                }
                break;
            case 5: {
                computeBox(0, box);
                int width = box[2] - box[0];
                int height = box[3] - box[1];
                int offsetX = GameCanvas.randomRange(0, width) - width / 2;
                int rise = GameCanvas.randomRange(height, height + height / 2);
                if (shooterTicks % 10 == 0) {
                    spawnSparks(offsetX << 8, -(rise << 8));
                    spawnBubbles(offsetX << 8, -(rise << 8));
                }
                // At the end of the death animation the level's text is opened and the actor
                // explodes.
                if (frameEnded) {
                    GameCanvas.textFirstLine = data[2];
                    GameCanvas.textLastLine = data[3];
                    GameCanvas.setScreen(104);
                    GameCanvas.levelPending = true;
                    spawnDebris(0, 0);
                    spawnSparks(0, 0);
                    spawnBubbles(0, 0);
                    GameCanvas.releaseActor(poolIndex);
                    GameCanvas.objectFlags[slot] |= 0x400;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Type 111 launcher part: parts fall until stacked, then each takes turns attacking; a
     * destroyed part unlinks itself so the part above falls into its place.
     */
    private void updateLauncher() {
        computeBox(0, box);
        // A settled or attacking part whose bottom is above cameraY + 48 does nothing.
        if (box[3] < GameCanvas.cameraY + 48 && stackState != 0) {
            return;
        }
        if (hitPending) {
            hp[0] -= damage;
            // Death animation by part: 7 for part 0, 12 for part 1, 3 for part 2.
            if (hp[0] <= 0) {
                stackState = 3;
                switch (stackPart) {
                    case 0:
                        setAnimation(7);
                        break;
                    case 1:
                        setAnimation(12);
                        break;
                    case 2:
                        setAnimation(3);
                        break;
                    default:
                        break;
                }
            }
            flashTimer = 2;
            hitPending = false;
            spawnDamageNumber(damage);
        }
        if (flashTimer-- > 0) {
            flashFrame = flashFrame == 1 ? 0 : 1;
        } else {
            flashFrame = 0;
        }
        stack:
        switch (stackState) {
            case 0:
                // falling until resting on the ground or on the part below
                if (linkedPrev == -1 && posY > 0) {
                    posY += velY;
                    velY += accelY;
                    computeBox(0, box);
                    if (box[3] > 190) {
                        accelY = 0;
                        velY = 0;
                        posY = (190 << 8) - ((box[3] << 8) - posY);
                        stackState = 1;
                    }
                } else {
                    posY += velY;
                    velY += accelY;
                    // Other parts rest on the part below and count as settled only once that part
                    // is settled; otherwise they accelerate downward at 512 (2 pixels per tick²).
                    if (linkedPrev > 0) {
                        GameCanvas.actors[linkedPrev].computeBox(0, box);
                        computeBox(0, boxB);
                        if (boxB[3] >= box[1]) {
                            posY = (box[1] << 8) - ((boxB[3] << 8) - posY);
                            if (GameCanvas.actors[linkedPrev].stackState == 1) {
                                stackState = 1;
                            }
                            accelY = 0;
                            velY = 0;
                        } else {
                            accelY = 512;
                        }
                    }
                }
                // A falling part sets the part above falling too, so the whole stack drops
                // together.
                if (linkedNext > 0 && GameCanvas.actors[linkedNext].stackState != 0) {
                    GameCanvas.actors[linkedNext].stackState = 0;
                    GameCanvas.actors[linkedNext].accelY = 512;
                    return;
                }
                break;
            case 1:
                // After waitFrames ticks part 0 plays animation 5, part 1 alternates 10 and 11 via
                // 9, and part 2 picks animation 1 or 2 at random.
                waitFrames--;
                if (waitFrames < 0) {
                    if (stackPart == 0) {
                        setAnimation(5);
                        stackState = 2;
                        return;
                    }
                    if (stackPart == 1) {
                        if (frame != 9) {
                            setAnimation(10);
                        } else {
                            setAnimation(11);
                        }
                        stackState = 2;
                        return;
                    }
                    if (stackPart == 2) {
                        setAnimation(GameCanvas.randomRange(0, 100) > 50 ? 1 : 2);
                        stackState = 2;
                        return;
                    }
                }
                break;
            case 2:
                switch (frame) {
                    // Each attack animation fires its mode every tick (37, 34, 35 or 36) and
                    // restores a 30-tick wait when done.
                    case 1:
                        if (frameEnded) {
                            setAnimation(0);
                            stackState = 1;
                            waitFrames = 30;
                        }
                        attackMode = 37;
                        performAttack(0, 0);
                        break stack;
                    case 2: {
                        // Animation 2 shows an effect and at its end rains about ten rocks across
                        // the level, drawn at depth 301.
                        computeBox(1, box);
                        if (box[0] != box[2]) {
                            spawn(32, 15, box[0] << 8, box[1] << 8, false).depth = 300;
                        }
                        if (frameEnded) {
                            setAnimation(0);
                            stackState = 1;
                            waitFrames = 30;
                            int levelWidth = GameCanvas.layerWidths[2] << 4;
                            for (int x = 0; x < levelWidth; x += levelWidth / 10) {
                                Actor rock;
                                (rock = spawn(115, 6, (x << 8) + GameCanvas.randomRange(0, 4096) - 2048, -GameCanvas.randomRange(10240, 20480),
                                        false)).velY = 1536;
                                rock.accelY = 0;
                                rock.depth = 301;
                            }
                        }
                        break;
                    }
                    case 5:
                        if (frameEnded) {
                            setAnimation(6);
                        }
                        attackMode = 34;
                        performAttack(0, 0);
                        break stack;
                    case 6:
                        if (frameEnded) {
                            setAnimation(4);
                            stackState = 1;
                            waitFrames = 30;
                        }
                        attackMode = 35;
                        performAttack(0, 0);
                        break stack;
                    case 10:
                        if (frameEnded) {
                            setAnimation(11);
                            break stack;
                        }
                        break;
                    case 11:
                        if (frameEnded) {
                            setAnimation(9);
                            stackState = 1;
                            waitFrames = 30;
                        }
                        attackMode = 36;
                        performAttack(0, 0);
                        break stack;
                    default:
                        break;
                }
                return;
            case 3:
                if (frameEnded) {
                    spawnDebris(0, 0);
                    spawnSparks(0, 0);
                    spawnBubbles(0, 0);
                    // The part above takes over this part's lower link and starts falling; the
                    // part below is relinked to the part above.
                    if (linkedNext > 0) {
                        GameCanvas.actors[linkedNext].linkedPrev = linkedPrev;
                        GameCanvas.actors[linkedNext].stackState = 0;
                        GameCanvas.actors[linkedNext].accelY = 512;
                    }
                    if (linkedPrev > 0) {
                        GameCanvas.actors[linkedPrev].linkedNext = linkedNext;
                    }
                    GameCanvas.releaseActor(poolIndex);
                    // When the map-placed top part dies, data[4] == -1 opens the level text,
                    // otherwise cutscene data[4] starts following map object 21.
                    if (slot > 0) {
                        GameCanvas.objectFlags[slot] |= 0x400;
                        if (data[4] == -1) {
                            GameCanvas.textFirstLine = data[2];
                            GameCanvas.textLastLine = data[3];
                            GameCanvas.setScreen(104);
                            GameCanvas.levelPending = true;
                        } else {
                            GameCanvas.scriptIndex = data[4];
                            GameCanvas.scriptActorId = 21;
                            GameCanvas.followedActor = GameCanvas.actors[GameCanvas.findActorShell(21)];
                            GameCanvas.scriptStep = -1;
                            GameCanvas.cutscene = true;
                            GameCanvas.objectFlags[slot] |= 0x400;
                            pendingFirstLine = data[2];
                            pendingLastLine = data[3];
                            GameCanvas.levelPending = true;
                        }
                        int below;
                        // Then every part below is walked down through linkedPrev, flagged as hit
                        // and released.
                        for (int part = linkedPrev; part > 0; part = below) {
                            below = GameCanvas.actors[part].linkedPrev;
                            GameCanvas.actors[part].hitPending = true;
                            GameCanvas.releaseActor(part);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Type 109: kind 0 and kind 1 pick random attacks after a delay, and kind 1 can also sweep a
     * laser that traces the tile grid.
     */
    private void updateSpitter() {
        spitterTicks++;
        if (hitPending) {
            hp[0] -= damage;
            hitPending = false;
            if (hp[0] <= 0) {
                spitterState = 10;
                setAnimation(spitterKind == 0 ? 0 : 10);
                spitterTicks = 0;
            } else {
                flashTimer = 2;
            }
            spawnDamageNumber(damage);
        }
        if (flashTimer-- > 0) {
            flashFrame = flashFrame == 1 ? 0 : 1;
        } else if (spitterState != 10) {
            flashFrame = 0;
        }
        switch (spitterState) {
            case 0:
                if (spitterDelay-- <= 0) {
                    // Kind 1 starts the laser with a 1-in-3 roll, choosing its start corner from
                    // laserRoll.
                    if (spitterKind == 1 && GameCanvas.randomRange(0, 100) <= 33) {
                        setAnimation(17);
                        spitterState = 7;
                        laserRoll = GameCanvas.randomRange(0, 100);
                        return;
                    }
                    // Otherwise a 50% roll chooses between the short attack chain (states 2 or 5)
                    // and the long one (state 1 then 3).
                    if (GameCanvas.randomRange(0, 100) <= 50) {
                        if (spitterKind == 0) {
                            setAnimation(spitterKind == 0 ? 1 : 16);
                            spitterState = 2;
                            return;
                        }
                        setAnimation(GameCanvas.randomRange(0, 100) >= 50 ? 11 : 12);
                        spitterState = 5;
                        return;
                    }
                    setAnimation(spitterKind == 0 ? 2 : 15);
                    spitterState = 1;
                    return;
                }
                break;
            case 1:
                if (frameEnded) {
                    int roll = GameCanvas.randomRange(0, 100);
                    int next;
                    if (spitterKind == 0) {
                        next = roll >= 50 ? 6 : 8;
                    } else {
                        next = roll >= 50 ? 13 : 14;
                    }
                    setAnimation(next);
                    spitterState = 3;
                    return;
                }
                break;
            case 2:
                if (frameEnded) {
                    int roll = GameCanvas.randomRange(0, 100);
                    int next;
                    if (spitterKind == 0) {
                        next = roll >= 50 ? 5 : 7;
                    } else {
                        next = roll >= 50 ? 11 : 12;
                    }
                    setAnimation(next);
                    spitterState = 5;
                    return;
                }
                break;
            case 3:
                if (frameEnded) {
                    setAnimation(spitterKind == 0 ? 4 : 16);
                    spitterState = 8;
                }
                // Animations 6 and 13 (and 5 and 11 below) fire mode 16 from 112 pixels to the
                // left; the other attack animations fire spread mode 17.
                if (frame != 6 && frame != 13) {
                    attackMode = 17;
                    performAttack(0, 0);
                    return;
                }
                attackMode = 16;
                performAttack(-28672, 0);
                return;
            case 5:
                if (frameEnded) {
                    if (spitterKind == 0) {
                        setAnimation(3);
                        spitterState = 9;
                    } else {
                        setAnimation(10);
                        spitterState = 0;
                    }
                }
                if (frame != 5 && frame != 11) {
                    attackMode = 17;
                    performAttack(0, 0);
                    return;
                }
                attackMode = 16;
                performAttack(-28672, 0);
                return;
            case 7: {
                if (frameEnded) {
                    spitterState = 0;
                    setAnimation(10);
                    swingAngle = 0;
                }
                computeBox(1, box);
                if (box[0] - box[2] != 0) {
                    // The laser slope changes by 5 per tick, so it sweeps across the room over the
                    // animation.
                    swingAngle += 5 * swingDir;
                    short originX;
                    short originY;
                    // A positive laserRoll starts at the attack box's top-left corner, a roll of 0
                    // at its bottom-right.
                    if (laserRoll > 0) {
                        originX = box[0];
                        originY = box[1];
                    } else {
                        originX = box[2];
                        originY = box[3];
                    }
                    int slope = swingAngle;
                    int run = swingLength;
                    // trace the laser through the tile grid until it hits a sloped or solid tile
                    int[] hit = {0, 0};
                    // Ray march in 1/4096 pixel units: from tile to tile it moves either down a
                    // row or sideways a column, until it reaches a tile of shape 7–10.
                    int tileX = originX / 16;
                    int tileY = originY / 16;
                    int side = 0;
                    int rayX = originX << 12;
                    int rayY = originY << 12;
                    while (true) {
                        int cellX = rayX % ((16 << 12) + 1);
                        int cellY = rayY % ((16 << 12) + 1);
                        // side records which edge the ray entered the current tile through, so the
                        // in-tile coordinate on that edge is exact.
                        if (side == 1) {
                            cellY = 0;
                        }
                        if (side == 2) {
                            cellX = 16 << 12;
                        }
                        if (side == 3) {
                            cellX = 0;
                        }
                        slopeCheck: {
                            int shape;
                            if ((shape = GameCanvas.getTileAt(tileX, tileY) & 0xf) >= 7 && shape <= 10) {
                                hit[0] = rayX >> 12;
                                hit[1] = rayY >> 12;
                                // For slope shapes 7–9 the hit is moved from the tile entry point
                                // to where the ray crosses the slope line, skipped when that point
                                // lies outside the tile.
                                if (shape >= 7 && shape <= 9) {
                                    int flipped = (GameCanvas.layerTiles[2][tileY * GameCanvas.layerWidths[0] + tileX] & 0xff & 0x80) != 0 ? 1 : 0;
                                    int gradient = 0;
                                    if (shape == 7) {
                                        if (flipped != 0) {
                                            gradient = 2;
                                        } else {
                                            gradient = -2;
                                        }
                                    }
                                    if (shape == 8 || shape == 9) {
                                        if (flipped != 0) {
                                            gradient = 1;
                                        } else {
                                            gradient = -1;
                                        }
                                    }
                                    int halfGradient = (gradient << 8) / 2;
                                    int offset = 0;
                                    if (shape == 7) {
                                        if (flipped != 0) {
                                            offset = 0;
                                        } else {
                                            offset = 16;
                                        }
                                    }
                                    if (shape == 8) {
                                        if (flipped != 0) {
                                            offset = 8;
                                        } else {
                                            offset = 16;
                                        }
                                    }
                                    if (shape == 9) {
                                        if (flipped != 0) {
                                            offset = 0;
                                        } else {
                                            offset = 8;
                                        }
                                    }
                                    int scaledOffset = offset << 8;
                                    int lineY = 4096 - (cellY >> 4) - (-run * cellX / slope >> 4);
                                    int crossX = ((lineY - scaledOffset << 8) / (halfGradient + (run << 8) / slope)) >> 8;
                                    int crossY = (halfGradient * crossX + scaledOffset) >> 8;
                                    if (crossX < 0 || crossX > 16 || crossY < 0 || crossY > 16) {
                                        break slopeCheck;
                                    }
                                    int dx = crossX - (cellX >> 12);
                                    int dy = 16 - crossY - (cellY >> 12);
                                    hit[0] += dx;
                                    hit[1] += dy;
                                }
                                // The traced segment is stored for render, which draws it and
                                // tests it against the player.
                                laserLine[0] = originX;
                                laserLine[1] = originY;
                                laserLine[2] = hit[0];
                                laserLine[3] = hit[1];
                                if (swingAngle > 90) {
                                    swingAngle = 0;
                                }
                                if (swingAngle < -90) {
                                    swingAngle = 0;
                                    return;
                                }
                                break;
                            }
                        }
                        // Distances to the bottom edge and to the side edge decide whether the
                        // next tile is below or beside.
                        int stepY = ((16 << 12) - cellY) * slope / run;
                        int stepX = (slope < 0 ? cellX : (16 << 12) - cellX) * run / slope;
                        int absStepY = stepY < 0 ? -stepY : stepY;
                        int absStepX = stepX < 0 ? -stepX : stepX;
                        if (slope < 0 && absStepY <= cellX) {
                            rayX -= absStepY;
                            rayY += (16 << 12) - cellY;
                            tileY++;
                            side = 1;
                        } else if (slope > 0 && absStepY <= (16 << 12) - cellX) {
                            rayX += absStepY;
                            rayY += (16 << 12) - cellY;
                            tileY++;
                            side = 1;
                        }
                        if (slope < 0 && absStepY > cellX) {
                            rayX -= cellX;
                            rayY += absStepX;
                            tileX--;
                            side = 2;
                            continue;
                        }
                        if (slope > 0 && absStepY > (16 << 12) - cellX) {
                            rayX += (16 << 12) - cellX;
                            rayY += absStepX;
                            tileX++;
                            side = 3;
                        }
                    }
                }
                break;
            }
            case 8:
            case 9:
                if (frameEnded) {
                    // Attack animations return to the idle animation and state 0.
                    setAnimation(spitterKind == 0 ? 0 : 10);
                    spitterState = 0;
                    return;
                }
                break;
            case 10:
                // A dying map-placed spitter throws sparks and bubbles every 10 ticks while screen
                // 15 is shown.
                if (slot > 0) {
                    computeBox(0, box);
                    int width = box[2] - box[0];
                    int height = box[3] - box[1];
                    int offsetX = GameCanvas.randomRange(0, width) - width / 2;
                    int rise = GameCanvas.randomRange(height, height + height / 2);
                    if (spitterTicks % 10 == 0 && GameCanvas.screenId == 15) {
                        spawnSparks(offsetX << 8, -(rise << 8));
                        spawnBubbles(offsetX << 8, -(rise << 8));
                    }
                }
                // Kind 0 switches its death to animation 10 and opens the level text once, guarded
                // by exitTriggered.
                if (spitterKind == 0) {
                    if (frame == 0) {
                        setAnimation(10);
                        return;
                    }
                    if (frame == 10) {
                        flashFrame = 0;
                        if (!exitTriggered) {
                            GameCanvas.textFirstLine = data[2];
                            GameCanvas.textLastLine = data[3];
                            GameCanvas.setScreen(104);
                            GameCanvas.levelPending = true;
                            exitTriggered = true;
                            return;
                        }
                    }
                    break;
                }
                // Kind 1 opens the level text when data[4] is -1, otherwise starts cutscene
                // data[4] following map object 19.
                if (frameEnded) {
                    if (data[4] == -1) {
                        GameCanvas.textFirstLine = data[2];
                        GameCanvas.textLastLine = data[3];
                        GameCanvas.setScreen(104);
                        GameCanvas.levelPending = true;
                    } else {
                        GameCanvas.scriptIndex = data[4];
                        GameCanvas.scriptActorId = 19;
                        GameCanvas.followedActor = GameCanvas.actors[GameCanvas.findActorShell(19)];
                        GameCanvas.scriptStep = -1;
                        GameCanvas.cutscene = true;
                        GameCanvas.objectFlags[slot] |= 0x400;
                        pendingFirstLine = data[2];
                        pendingLastLine = data[3];
                        GameCanvas.levelPending = true;
                    }
                    GameCanvas.releaseActor(poolIndex);
                    GameCanvas.objectFlags[slot] |= 0x400;
                    spawnDebris(0, 0);
                    spawnSparks(0, 0);
                    spawnBubbles(0, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Facing test on x only: equal positions count as facing for a left-facing actor.
     */
    private boolean isFacing(Actor other) {
        if (posX >= other.posX && facingLeft) {
            return true;
        }
        if (posX < other.posX && !facingLeft) {
            return true;
        }
        return false;
    }

    private void faceActor(Actor other) {
        if (posX >= other.posX) {
            facingLeft = true;
            return;
        }
        facingLeft = false;
    }

    /**
     * True when the pixel position is outside the 240 by 320 view widened by the margins; the
     * limits are exclusive.
     */
    private boolean isOffScreen(int marginX, int marginY) {
        int x = posX >> 8;
        int y = posY >> 8;
        if (x > GameCanvas.cameraX - marginX && x < GameCanvas.cameraX + 240 + marginX) {
            if (y > GameCanvas.cameraY - marginY && y < GameCanvas.cameraY + 320 + marginY) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Flags every living target whose body box overlaps this actor's attack box with hitDamage,
     * and returns the pool index of the last one found or -1.
     */
    private int findHitTarget(int hitDamage) {
        int i = GameCanvas.activeHead;
        boolean found = false;
        int targetIndex = 0;
        while (i >= 0) {
            short next = GameCanvas.shellNext[i];
            Actor other;
            // The player, this actor and actors with spawnState 0 are never targets.
            if ((other = GameCanvas.actors[i]) != player && other != this && other.spawnState != 0) {
                if (this == player && frame == 49) {
                    if (type >= 34 && type <= 37) {
                        if ((other.type < 50 || other.type > 52) && other.spawnState != 2) {
                            i = next;
                            continue;
                        }
                    } else if (other.spawnState != 2) {
                        i = next;
                        continue;
                    }
                }
                if (other.hp[0] <= 0) {
                    i = next;
                    continue;
                }
                computeBox(1, box);
                other.computeBox(0, boxB);
                if (GameCanvas.geometryOverlap(box, boxB)) {
                    other.hitPending = true;
                    other.damage = hitDamage;
                    found = true;
                    targetIndex = other.poolIndex;
                }
                i = next;
                continue;
            }
            i = next;
        }
        if (found) {
            return targetIndex;
        }
        return -1;
    }

    /**
     * Spawns a floating number and shows hitDamage scaled by a random 50–80, e.g. 15 damage shows
     * 750–1200; type 49 numbers start 55 pixels lower and launcher parts on animation 3 or less 80
     * pixels lower.
     */
    private void spawnDamageNumber(int hitDamage) {
        Actor number;
        if (type == 49) {
            number = spawnOffset(700, -1, false, 0, 14080);
        } else if (type == 111 && frame <= 3) {
            number = spawnOffset(700, -1, false, 0, 20480);
        } else {
            number = spawnOffset(700, -1, false, 0, 0);
        }
        number.damage = GameCanvas.randomRange(hitDamage * 50, hitDamage * 80);
    }

    /**
     * Flags the player with 1 damage when this actor's attack box overlaps the player's body and
     * the player is not invulnerable.
     */
    private boolean checkHitPlayer() {
        computeBox(1, box);
        player.computeBox(0, boxB);
        if (GameCanvas.geometryOverlap(box, boxB) && player.invulnTimer <= 0) {
            player.hitPending = true;
            player.damage = 1;
            return true;
        }
        return false;
    }

    /**
     * Moves shots and handles their hits: type 31 are player shots damaging enemies, types 55 and
     * 115 are enemy shots damaging the player; each animation has its own motion rule.
     */
    private void updateFlying() {
        flyTicks++;
        if (type == 31) {
            int target = 0;
            // Damage by player-shot animation: 0 and 8 deal 15, 1 and 9 deal 8, 2 and 10 deal 5, 7
            // and 12 deal 10, and the rest listed deal 1.
            switch (frame) {
                case 0:
                case 8:
                    target = findHitTarget(15);
                    break;
                case 1:
                case 9:
                    target = findHitTarget(8);
                    break;
                case 2:
                case 10:
                    target = findHitTarget(5);
                    break;
                case 3:
                case 4:
                case 5:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    target = findHitTarget(1);
                    break;
                case 7:
                case 12:
                    target = findHitTarget(10);
                    break;
                default:
                    break;
            }
            // On a hit a shot spawns its impact effect; shots other than animations 0, 2, 8 and 10
            // are used up.
            if (target > 0) {
                if (type == 31 && (frame == 7 || frame == 12)) {
                    spawnOffset(32, 0, false, 0, 0);
                } else if (type == 31 && (frame == 1 || frame == 9)) {
                    attacks--;
                    spawnOffset(32, 5, false, 0, 0);
                } else if (type == 31 && (frame >= 3 && frame <= 5 || frame >= 13 && frame <= 15)) {
                    GameCanvas.actors[target].computeBox(0, box);
                    spawn(32, 8, posX > box[0] ? box[0] << 8 : box[2] << 8, posY, false);
                }
                if (frame != 2 && frame != 0 && frame != 10 && frame != 8) {
                    GameCanvas.releaseActor(poolIndex);
                    return;
                }
            }
        } else if ((type == 55 && frame != 27 || type == 115) && checkHitPlayer()) {
            player.hitPending = true;
            if (type != 115 || frame != 3) {
                GameCanvas.releaseActor(poolIndex);
                if (type == 55 && (frame == 19 || frame == 2 || frame == 20 || frame == 12 || frame == 18 || frame >= 6 && frame <= 9)
                        || type == 115 && (frame == 4 || frame == 9)) {
                    spawnOffset(32, 5, false, 0, 0);
                }
                player.damage = 1;
                return;
            }
        }
        // Bouncing shots: landing below 2560 (10 pixels per tick) explodes, faster landings bounce
        // up at 4096.
        if (type == 31 && frame == 7 || type == 115 && frame == 1) {
            applyPhysics();
            if (moveMode == 2) {
                if (velY < 2560) {
                    spawnOffset(32, 0, false, 0, 0);
                    GameCanvas.releaseActor(poolIndex);
                    return;
                }
                velY = -4096;
            }
        } else if (type == 55 && (frame == 20 || frame == 19 || frame == 2 || frame == 12 || frame == 18 || frame == 27)
                || type == 31 && frame == 12) {
            applyPhysics();
            if (moveMode == 2) {
                spawnOffset(32, 0, false, 0, 0);
                GameCanvas.releaseActor(poolIndex);
                return;
            }
        } else if (type == 55 && frame == 1) {
            applyPhysics();
            if (frameEnded) {
                GameCanvas.releaseActor(poolIndex);
                return;
            }
        } else {
            if (type == 55 && frame == 11) {
                applyPhysics();
                if (moveMode == 2) {
                    GameCanvas.releaseActor(poolIndex);
                }
                return;
            }
            if (type == 115 && frame == 3) {
                if (frameEnded) {
                    GameCanvas.releaseActor(poolIndex);
                    return;
                }
            } else if (type == 115 && frame == 2) {
                posX += velX;
                posY += velY;
                velX += accelX;
                velY += accelY;
                if (flyTicks == 8) {
                    // home in on the player
                    velX = (player.posX - posX) / 20;
                    velY = (player.posY - (posY + 4096)) / 20;
                    accelX = 0;
                    accelY = 0;
                }
            } else if (type == 31 && (frame == 2 || frame == 10)) {
                posX += velX;
                posY += velY;
                if (frameEnded) {
                    // Player shots that end on their own give back their count in attacks.
                    GameCanvas.releaseActor(poolIndex);
                    spawnOffset(32, frame == 2 ? 2 : 3, facingLeft, 0, 0);
                    attacks--;
                    return;
                }
            } else if (type == 31 && (frame == 0 || frame == 8)) {
                if (frameEnded) {
                    GameCanvas.releaseActor(poolIndex);
                    attacks--;
                    return;
                }
            } else if (type == 31 && frame == 1 || type == 55 && frame >= 6 && frame <= 9) {
                // These shots use terrain collision with platforms ignored and explode on hitting
                // a wall or the ground.
                moveMode = 1;
                terrainFlags |= 2;
                applyPhysics();
                if ((collisionFlags & 4) != 0 || (collisionFlags & 8) != 0 || (collisionFlags & 0x10) != 0) {
                    if (type == 31) {
                        attacks--;
                    }
                    GameCanvas.releaseActor(poolIndex);
                    spawnOffset(32, 5, facingLeft, 0, 0);
                    return;
                }
            } else if (type == 115 && (frame == 4 || frame == 9)) {
                moveMode = 1;
                terrainFlags |= 2;
                applyPhysics();
                if ((collisionFlags & 4) != 0 || (collisionFlags & 8) != 0 || (collisionFlags & 0x10) != 0) {
                    GameCanvas.releaseActor(poolIndex);
                    spawnOffset(32, 0, facingLeft, 0, 0);
                    return;
                }
                // Animation 4 leaves a trail actor just behind itself on each tick.
                if (frame == 4) {
                    Actor trail = spawnOffset(115, 5, facingLeft, 0, 0);
                    depth++;
                    trail.depth = depth - 1;
                }
            } else {
                if (type == 115 && frame == 5) {
                    if (frameEnded) {
                        GameCanvas.releaseActor(poolIndex);
                    }
                    return;
                }
                if (type == 31 && frame == 6) {
                    if (frameEnded) {
                        GameCanvas.releaseActor(poolIndex);
                        return;
                    }
                    // measure how far the beam reaches, then restore the position
                    moveMode = 1;
                    terrainFlags |= 2;
                    // The beam probes forward at 30 pixels (7680) per tick using applyPhysics
                    // until it stops moving or passes the right view edge.
                    velX = facingLeft ? -7680 : 7680;
                    int savedX = posX;
                    int previousX;
                    do {
                        previousX = posX;
                        applyPhysics();
                    } while (previousX != posX && posX <= GameCanvas.cameraX + 240 << 8);
                    laserEndX = posX;
                    posX = savedX;
                } else {
                    posX += velX;
                    posY += velY;
                    velX += accelX;
                    velY += accelY;
                }
            }
        }
        // Shots more than 120 pixels outside the view are released, returning the player's shot
        // count for animations 0–2 and 8–11.
        if (isOffScreen(120, 120)) {
            if (type == 31 && (frame <= 2 || frame >= 8 && frame <= 11)) {
                attacks--;
            }
            GameCanvas.releaseActor(poolIndex);
        }
    }

    /**
     * Runtime bomb only: flies to the view centre, shows a blast, hits every target in its attack
     * box for 50 damage, then flies back out past the camera corner and rearms bombing.
     */
    private void updateBomb() {
        if (slot > 0) {
            return;
        }
        if (frame == 0) {
            // After 16 ticks of flight it opens (animation 3), except while the player is type
            // 19–22.
            if (bombTicks == 16) {
                if (player.type >= 19 && player.type <= 22) {
                    return;
                }
                setAnimation(3);
                bombTicks = 0;
                return;
            }
            posX += velX;
            posY += velY;
            bombTicks++;
            return;
        }
        if (frame == 3) {
            if (bombTicks % 2 == 0) {
                // Every other tick spawns a type 55 blast across the view, 20 pixels up, from 100
                // pixels left: ticks 0, 2, 4, 6 place it at -100, -60, -20 and +20 pixels.
                spawnOffset(55, 27, false, -(100 - bombTicks * 20 << 8), -5120);
            }
            bombTicks++;
            if (frameEnded) {
                setAnimation(4);
                bombTicks = 0;
                ScorePopups.setFlash(16777215);
                return;
            }
        } else if (frame == 4) {
            bombTicks++;
            // After 38 ticks of animation 4 it deals the damage and starts returning at one
            // fifteenth of the offset to the camera corner per tick.
            if (bombTicks > 38) {
                findHitTarget(50);
                setAnimation(2);
                int cameraFixedX = GameCanvas.cameraX << 8;
                int cameraFixedY = GameCanvas.cameraY << 8;
                velX = (cameraFixedX - posX) / 15;
                velY = (cameraFixedY - posY) / 15;
                return;
            }
        } else if (frame == 2) {
            // Rearms once it is past the camera's top-left corner in both axes.
            if (posX < GameCanvas.cameraX << 8 && posY < GameCanvas.cameraY << 8) {
                bombReady = true;
                GameCanvas.releaseActor(poolIndex);
            }
            posX += velX;
            posY += velY;
        }
    }

    /**
     * Moves a cutscene actor along its path: 8-byte keyframes {step, animation, -, x high, x low,
     * y high, y low, flags}, with positions in pixels and flag bit 0 for facing left.
     */
    public final void updatePath() {
        if (animIndex < 0) {
            return;
        }
        byte[] path;
        int keyCount = (path = GameCanvas.scriptPaths[GameCanvas.scriptIndex][animIndex]).length / 8;
        int offset;
        // Steps keyframe forward or back until its step equals scriptStep or scriptStep lies
        // before the next keyframe's step.
        while (true) {
            offset = keyframe << 3;
            frameFlags = path[offset + 7];
            if (GameCanvas.scriptStep == (path[offset] & 0xff)) {
                // On a matching step every third scriptTimer tick snaps position, facing and
                // animation to the keyframe.
                if (GameCanvas.scriptTimer % 3 == 0) {
                    short x = GameCanvas.makeShort(path[offset + 3], path[offset + 3 + 1]);
                    short y = GameCanvas.makeShort(path[offset + 5], path[offset + 5 + 1]);
                    posX = x << 8;
                    posY = y << 8;
                    int animation = path[offset + 1] & 0xff;
                    facingLeft = (frameFlags & 1) != 0;
                    setAnimation(animation);
                }
                break;
            }
            if (GameCanvas.scriptStep > (path[path.length - 8] & 0xff)
                    || GameCanvas.scriptStep > (path[offset] & 0xff) && GameCanvas.scriptStep < (path[offset + 8] & 0xff)) {
                break;
            }
            if (GameCanvas.scriptStep < (path[offset] & 0xff)) {
                keyframe--;
                if (keyframe < 0) {
                    keyframe = 0;
                    return;
                }
                continue;
            }
            if (GameCanvas.scriptStep >= (path[offset + 8] & 0xff)) {
                keyframe++;
            }
        }
        // interpolate between the current and the next keyframe
        if ((GameCanvas.objectFlags[slot] & 0x40) != 0 && keyframe < keyCount - 1) {
            short x1 = GameCanvas.makeShort(path[offset + 3], path[offset + 3 + 1]);
            short y1 = GameCanvas.makeShort(path[offset + 5], path[offset + 5 + 1]);
            short x2 = GameCanvas.makeShort(path[offset + 3 + 8], path[offset + 3 + 8 + 1]);
            short y2 = GameCanvas.makeShort(path[offset + 5 + 8], path[offset + 5 + 8 + 1]);
            int span = ((path[offset + 8] & 0xff) - (path[offset] & 0xff)) * 3;
            int elapsed = GameCanvas.scriptTimer - (path[offset] & 0xff) * 3;
            posX = x1 + (x2 - x1) * elapsed / span << 8;
            posY = y1 + (y2 - y1) * elapsed / span << 8;
        }
        applyPhysics();
    }

    /**
     * Type 56 particles: animations 0–2 drift freely and end with their animation, 3–5 fall with
     * physics and end on landing or leaving the view.
     */
    private void updateSwarm() {
        tickCount++;
        if (frame <= 2) {
            // Drifting particles start animating only after lifespan ticks, since render skips
            // freeFlyer actors.
            if (tickCount >= lifespan) {
                freeFlyer = false;
            }
            posX += velX;
            posY += velY;
            if (frameEnded) {
                GameCanvas.releaseActor(poolIndex);
            }
            return;
        }
        if (frame <= 5) {
            applyPhysics();
            if (moveMode == 2) {
                GameCanvas.releaseActor(poolIndex);
                return;
            }
            if (isOffScreen(0, 0)) {
                GameCanvas.releaseActor(poolIndex);
            }
            return;
        }
    }

    /**
     * Throws one type 122 piece 55–80 pixels up and 10–15 type 56 particles from 32 pixels above
     * the actor.
     */
    private void spawnDebris(int unusedX, int unusedY) {
        int count = GameCanvas.randomRange(10, 15);
        spawnOffset(122, 2, false, 0, -(GameCanvas.randomRange(55, 80) << 8));
        for (int n = 0; n < count; n++) {
            int radius = GameCanvas.randomRange(8, 12);
            int dx;
            int dy;
            // Picks a speed inside a quarter disc by rejection, e.g. radius 10 rejects (8, 7)
            // since 113 ≥ 100 and accepts (6, 5); random signs then spread it in all directions.
            do {
                dx = GameCanvas.randomRange(0, radius);
                dy = GameCanvas.randomRange(0, radius);
            } while (dx * dx + dy * dy >= radius * radius);
            int speedX = dx << 8;
            int speedY = dy << 8;
            int signedX = speedX * (GameCanvas.randomRange(0, 1) == 0 ? 1 : -1);
            int signedY = speedY * (GameCanvas.randomRange(0, 1) == 0 ? 1 : -1);
            Actor piece;
            (piece = spawn(56, 0, posX, posY - 8192, false)).setAnimation(GameCanvas.randomRange(0, 2));
            piece.velX = signedX;
            piece.velY = signedY;
            piece.freeFlyer = true;
            piece.lifespan = GameCanvas.randomRange(0, 2);
        }
    }

    /**
     * Spawns 10–15 type 56 animation-5 sparks rising and falling under 256 (1 pixel per tick²);
     * e.g. size 6 gives 2–5 pixels sideways and 6–12 pixels up per tick.
     */
    private void spawnSparks(int offsetX, int offsetY) {
        int count = GameCanvas.randomRange(10, 15);
        for (int n = 0; n < count; n++) {
            int size = GameCanvas.randomRange(4, 8);
            int spread = GameCanvas.randomRange(0, size / 2);
            int rise = GameCanvas.randomRange(size / 2, size * 3 / 2);
            spread += 2;
            int speedX = spread << 8;
            rise += 3;
            int speedY = rise << 8;
            int signedX = speedX * (GameCanvas.randomRange(0, 1) == 0 ? 1 : -1);
            int upward = -speedY;
            Actor spark;
            (spark = spawn(56, 5, posX + offsetX, offsetY > 0 ? posY + offsetY : posY - 8192, false)).velX = signedX;
            spark.velY = upward;
            spark.accelY = 256;
        }
    }

    /**
     * Plays sound 6 and spawns 10–15 type 56 bubbles with animation 3 or 4, falling back under 640
     * per tick², each started 0–7 animation steps in so they do not animate in step.
     */
    private void spawnBubbles(int offsetX, int offsetY) {
        SoundManager.playSound(6);
        int count = GameCanvas.randomRange(10, 15);
        for (int n = 0; n < count; n++) {
            int size = GameCanvas.randomRange(8, 16);
            int spread = GameCanvas.randomRange(0, size / 2);
            int rise = GameCanvas.randomRange(size / 2, size * 3 / 2);
            int speedX = spread << 8;
            int speedY = rise << 8;
            int signedX = speedX * (GameCanvas.randomRange(0, 1) == 0 ? 1 : -1);
            int upward = -speedY;
            Actor bubble;
            (bubble = spawn(56, 0, posX + offsetX, offsetY > 0 ? posY + offsetY : posY - 8192, false)).setAnimation(GameCanvas.randomRange(3, 4));
            bubble.velX = signedX;
            bubble.velY = upward;
            bubble.accelY = 640;
            // The bound is rolled again on every loop test, so the number of advanced steps
            // varies.
            for (int k = 0; k < GameCanvas.randomRange(0, 7); k++) {
                bubble.stepAnimation();
            }
        }
    }
}
