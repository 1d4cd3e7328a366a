/*
 * Runs a side-scrolling fighting game on a full-screen MIDP canvas, where paint() is both the
 * renderer and the game loop: each call advances the frame counters and then steps image loading,
 * a menu, or one frame of play drawn into an off-screen buffer. Fighters and scenery sit in fixed
 * arrays filled from per-level scripts in loadLevel. That script is replayed as the camera
 * scrolls, so entries spawn as they come into range. A grid of floor heights limits walking and
 * ends falls, and attacks are one-frame Hitbox records applied to the other team. Key handlers
 * only set static flags that the next paint() reads.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import stone.RollerMIDlet;

/**
 * Almost all state is public fields on this instance plus public static key and pause flags, so
 * other classes can read or change them between frames. Of the methods here, only loadImages is
 * synchronized.
 */
public class RollerCanvas extends Canvas {

    private final RollerMIDlet midlet;
    /**
     * The controller canvas owns the running flag, the mode field and the restart and exit
     * actions. paint asks it to repaint on a pause toggle, and the menu items call into it.
     */
    private final GameCanvas controller;

    /**
     * Flipped by the soft key with code -7 in keyPressed, or through pauseRequested at the top of
     * paint. Within paint it only adds the pause label to a game frame.
     */
    public static volatile boolean paused;
    /**
     * When true, paint draws the five-item in-game menu straight to the screen and skips the frame
     * counters and all game stepping, and keyPressed routes keys to that menu. Soft key -6 sets it
     * during play; menu item 0 or 1, or frame 60 of game over, clears it.
     */
    public static boolean inMenu;
    private SharedBuffer sharedBuffer;
    private boolean ready;
    private volatile Thread loaderThread;
    private boolean cancelled;

    private boolean suspended;
    /**
     * Consumed once by the next paint, which toggles paused and asks the controller to repaint.
     */
    public boolean pauseRequested;
    /**
     * Held-key flags are set by keyPressed, cleared by keyReleased or resetInputFlags, and read by
     * paint on the next game frame. Arrows or 2/4/6/8 walk, 0 starts the jump kick, and 1 and 3
     * jump left and right. 5 or fire attacks and opens or grabs crates, and 9 starts the special
     * move.
     */
    public static boolean keyLeft, keyRight, keyUp, keyDown, keyDigit1, keyDigit2, keyDigit3, keyDigit4, keyDigit5,
            keyDigit6, keyDigit7, keyDigit8, keyDigit9, keyDigit0, keyAux1, keyAux2, keyAux3, keyAux4, keyAux5,
            keyFire, anyKeyHeld;
    /**
     * paint resets these to 0 on any frame the direction is not held, so the key must be released
     * and pressed again to register a new tap.
     */
    public static int leftHoldTicks, rightHoldTicks;
    /**
     * slotCount is the capacity of sortedSlots (100) and caps sortedCount, the number of entries
     * buildDrawOrder filled on its last run.
     */
    public byte slotCount, sortedCount;
    /**
     * Holds actor slot numbers in back-to-front order, 1-based. Only entries 1..sortedCount are
     * meaningful, and paint rebuilds the list every fifth frame.
     */
    public byte[] sortedSlots;
    public int imageCount;

    /**
     * Holds every sprite at a fixed number that loadImages assigns: 0 blank, 1 title, 10 logo,
     * 21..33 backgrounds and scenery, 43..47 crate and HUD art, 101 onward character frames,
     * 181..189 items and effects, and 200 enemy portraits. Actor imageIndex and baseImage values
     * index this array, so the numbers passed to the spawn calls must match these slots.
     */
    public Image[] images;

    public Random random;

    /**
     * Fixed at 240 by 320 in the constructor rather than read from the canvas. The menu and HUD
     * coordinates elsewhere are literal numbers that assume this size.
     */
    public int screenWidth, screenHeight;
    /**
     * Each tickN counter advances once per game frame in paint and cycles 1..N; for example
     * tickFive runs 1,2,3,4,5,1. AI, animation and activation test particular values so their work
     * runs once every N frames. frameCount grows without wrapping and drives the start-up
     * sequence.
     */
    public int tickA, tickB, frameCount, tickTwoHundred, tickHundred, tickFifty, tickForty, tickThirty, tickTwenty, tickTen,
            tickEight, tickTwelve, tickFive, tickTwo;

    /**
     * Stays 0 while a level is in play. Once checkLevelComplete sets it to 1, paint counts it up
     * each frame: the level bonus comes on 1, a fade starts at 80 and the next level at 100. Each
     * game-over frame writes -100 into it.
     */
    public int levelDone;

    /**
     * Starts at 1 when a level starts, and paint counts it up to 35 and then back to 0. While it
     * is above 0 keyPressed ignores game keys, and until it reaches 30 it keeps inputLock topped
     * up at 20.
     */
    public int readyCountdown;

    /**
     * Set to 1 when the player's dying state or final fall reaches that point. paint spends a life
     * on frame 1 and restarts the level on frame 20 if any lives are left.
     */
    public int deathTimer;

    /**
     * Nonzero once a fade is requested. paint then fills the whole buffer dark blue every frame
     * and keeps counting until startLevel sets it back to 0.
     */
    public int fadeTimer;

    /**
     * Counts the frames during which paint covers the screen with dark blue and dormant actors may
     * not wake. startLevel, the title screen and the ready countdown set it to 20.
     */
    public int inputLock;

    /**
     * Frame counters for the game-over and final victory sequences. 0 means inactive, and once
     * started paint counts each up by one per frame.
     */
    public int gameOverTimer;
    public int victoryTimer;

    public int comboCount;

    /**
     * 0 during play, 1 to 100 shows the title menu, and values above 100 run the leave-title
     * sequence in paint. restartGame sets it to 1.
     */
    public int titleState;

    public int comboPending;

    /**
     * Holds the current level, 1..4. It is 0 only before the first startLevel, which uses that to
     * set livesLeft to 2.
     */
    public int levelNumber;
    public int livesLeft;

    /**
     * cameraX and cameraY are the world coordinates of the screen's top-left corner. bgOffsetA..C
     * are background tile phases, each kept within one tile width.
     */
    public int cameraX, bgOffsetA, bgOffsetB, bgOffsetC, cameraY;

    /**
     * Type codes and state codes share one number space, because an actor returns to its normal
     * behaviour through setActorState(actor, actor.type). States 1 to 5 and 301 to 306 mean acting
     * as that type, and 101 and 102 are waiting to activate. 201 to 222 are timed actions stepped
     * in paint, 500 is dying, and 0 (stateIdle) frees the record.
     */
    public int typeCrate, stateIdle, typePlayer, typeDog, typeCat, typeRat, stateHurt, stateAttack, statePickUp,
            stateSlam, stateKnock, stateDying, stateJumpKick, stateRollAttack, stateSwing, stateStagger, stateFall,
            stateCrateOpen, stateCrateSwap, stateSpin, stateRoll, stateWin, stateStun, typeBoss, typeSoldier, typeTank,
            typeGuard, typeArcher, typeGiant, stateExtraA, stateExtraB, stateExtraC, stateDormant, stateExtraD,
            stateJumpRight, stateJumpLeft, stateSpecialMove;

    /**
     * spawnSeq numbers the spawn calls of one script run from 1 and indexes slotUsed, so each
     * script entry keeps the same number every time loadLevel replays the script. levelIndex
     * counts those replays.
     */
    public int spawnSeq, levelIndex;

    /**
     * When cameraX passes cameraLockX, loadLevel reruns; cameraGoal is the furthest cameraX
     * allowed while enemies remain. cameraSpeed is added to cameraX each frame, and a nonzero
     * value stops the camera following the player. lastCameraX and cameraDelta give the per-frame
     * scroll used for parallax.
     */
    public int cameraLockX, cameraSpeed, lastCameraX, cameraDelta, score;

    /**
     * startLevel derives difficulty (1..3) from the level number. bossSpawned turns 1 once the
     * camera nears the right end, and the tap timers feed roll detection. cooldown only counts
     * down to 0 in paint.
     */
    public int difficulty, bossSpawned, cameraGoal, leftTapTimer, rightTapTimer, cooldown;

    /**
     * Each terrain cell is 10 world units on a side. A terrain value times cellHeight is a floor
     * height in the same units as altitude, where a smaller value means higher.
     */
    public int cellWidth, cellHeight;

    /**
     * The spawn methods add these to script coordinates while loadLevel runs, where they equal the
     * level origin (50, 50). They are zero at all other times.
     */
    public int spawnOffsetX, spawnOffsetY;

    /**
     * Slot of the player in actors. It is 0 until loadLevel spawns the player, and it keeps its
     * value if that spawn fails.
     */
    public int playerIndex;

    /**
     * animStep is the walk frame 0..2 derived from tickTwenty, and walkImageOffset is the sprite
     * offset for a walking player. paint clamps cameraX and cameraY to the camera bounds.
     */
    public int animStep, walkImageOffset, cameraMinX, cameraMinY, cameraMaxX, cameraMaxY;

    /**
     * The constructor sets the world rectangle of a level to 50..1050 by 50..310. startLevel and
     * loadLevel read levelLeft and levelTop as the camera minimum and the script origin.
     */
    public int levelLeft, levelTop, levelRight, levelBottom, levelWidth, levelHeight;

    /**
     * Each array is one larger than its capacity because slot 0 is never handed out and every loop
     * starts at 1. Failed spawns return 0, so callers that index with the result write into record
     * 0, which the game loops skip. actorCount and blockCount are the highest slot filled since
     * the last reset, not a live count.
     */
    public int maxActors, actorCount, maxSlots, maxHits, hitIndex;

    /**
     * A ring of maxHits (3) attack boxes that addHitbox reuses round-robin; a box is live while
     * its side is nonzero.
     */
    public Hitbox[] hits;

    /**
     * Indexed by spawnSeq, an entry is 1 while that script entry owns a record, so replaying the
     * script skips it.
     */
    public byte[] slotUsed;

    /**
     * Fighter records, crates included; a state above 0 means the record is in use.
     */
    public Actor[] actors;

    public int maxBlocks, blockCount;

    /**
     * Scenery records that reuse the Actor fields; imageIndex below 1 marks a free record. paint
     * draws blocks 1..blockCount in slot order before any fighter.
     */
    public Actor[] blocks;

    /**
     * Floor height per 10x10 cell, indexed [x/cellWidth][posY/cellHeight]. 151 by 51 cells cover
     * world x 0..1509 and y 0..509. startLevel fills the grid with -100, a floor height of -1000
     * far above any actor that acts as a wall, and ground blocks overwrite their area with 0.
     */
    public byte[][] terrain;

    public Image[] levelImages;

    /**
     * loadProgress is the filled width of the loading bar in pixels, and loadStep selects which
     * case of loadImages runs next.
     */
    public short loadProgress, loadStep;

    public boolean imagesLoaded;

    /**
     * Every game and title frame draws into this off-screen image before it is copied to the
     * screen. It is created on the first frame together with backGraphics.
     */
    public Image backBuffer;

    public Graphics backGraphics;

    // every method returns early unless its key matches the entry in SplashCanvas.keys
    public static int guardKey0 = 0xF29B;
    public static int guardKey1 = 0x0DC1;
    public static int guardKey2 = 0xE384;
    public static int guardKey3 = 0x6730;
    public static int guardKey4 = 0x2327;
    public static int guardKey5 = 0x4326;
    public static int guardKey6 = 0xE384;
    public static int guardKey7 = 0x1F84;

    /**
     * Holds the same controller that was passed to the constructor.
     */
    public GameCanvas controllerRef;

    /**
     * Title menu labels. activateMainMenuItem maps index 0..3 to starting a game, help, about and
     * exit.
     */
    private String[] mainMenuItems = {"新的游戏", "游戏帮助", "游戏关于", "游戏退出"};
    private int mainMenuSel = 0;

    /**
     * In-game menu labels. activateSubMenuItem maps index 0..4 to resume, new game, help, about
     * and exit.
     */
    private String[] subMenuItems = {"返回游戏", "新的游戏", "游戏帮助", "游戏关于", "游戏退出"};
    private int subMenuSel = 0;
    /**
     * Set when the title's start item is chosen. While it is true, restartGame keeps the current
     * level and the leave-title sequence does not call startLevel; game over clears it.
     */
    private boolean leavingGame = false;
    private Font font;

    /**
     * heldItem is the code of the item the player carries (0 for none, or 17, 90, 97), added to
     * baseImage for the standing sprite. previousItem is set to heldItem at each swap and selects
     * the attack branch. crateItem is the code chosen for the crate being opened.
     */
    private int heldItem = 0, previousItem = 0, crateItem;

    private int[] stepCounts = {1, 1};

    /**
     * Set while the player is in statePickUp.
     */
    private boolean attackActive = false;

    /**
     * False while the player is in statePickUp; resolveHitboxes only opens a crate while it is
     * true.
     */
    private boolean controlEnabled = true;

    /**
     * Image index and screen position of the item effect drawn over the finished frame; fxType 0
     * clears it.
     */
    public int fxType = 0, fxX, fxY;

    private boolean fxFlipped;

    /**
     * Grows by 10 (item 90) or 20 (item 97) per frame, so the effect slides away from the player.
     * It is reset to 0 when the attack ends.
     */
    public int fxOffset;

    /**
     * Set when an attack finishes. The item-97 effect is only drawn while it is false.
     */
    private boolean fxDone;

    /**
     * Counts 0..4 on each hit and wraps. The repeat-grab path in resolveHitboxes needs it above 1.
     */
    private int hitTick;

    private boolean swapDone;

    /**
     * True during stateKnock: every staggered actor falls at once, and crates can be neither
     * opened nor grabbed.
     */
    private boolean specialActive = false;

    /**
     * fxFrame is the knock overlay image (0 for none) and fxScreenX/Y its screen position.
     * storedSpecials counts knock attacks earned from empty crates.
     */
    private int fxFrame, fxScreenX, fxScreenY, storedSpecials = 0;

    /**
     * Type and hit points of the last actor any hitbox struck, taken before damage, plus the
     * full-bar value for the enemy health bar.
     */
    private int lastHitType, lastHitHp = -1, lastHitMax = -1;

    /**
     * facingLeft follows the last left or right key press, not an actor's facing field.
     * hitFromFront records whether the last hit lay on that side of the struck actor.
     * playerVisible is cleared while staggering, and attackHit is set during stateFall and cleared
     * when the fall ends.
     */
    private boolean playerVisible = true, facingLeft, hitFromFront, attackHit;

    /**
     * Counts hits landed while holding item 17 or 97, only on frames 6..10 of tickTen. The item is
     * dropped at 6 hits for 17 and 21 hits for 97.
     */
    private int itemHits;

    /**
     * True from a jump state's first frame until it lands.
     */
    private boolean airborne = false;

    public int spareTick;

    private Image menuImage;

    private int menuScrollA, menuScrollB, lastFxX;

    private boolean gameLost = false;

    /**
     * A strip of ten equal-width digit glyphs, 0 to 9 from left to right, which drawScoreDigits
     * cuts into cells.
     */
    private Image scoreDigits;
    /**
     * The menu arrows are the left and right 8x13 halves of this image.
     */
    private Image upArrow;
    private Image leftArrow;
    private Image rightArrow;

    /**
     * Flips on every menu frame, so the arrows show on every other frame and blink.
     */
    private boolean blinkToggle;

    /**
     * Vertical shift applied to the menu rows, their clip band and the arrows.
     */
    private int menuOffsetY = 30;

    /**
     * One attack volume for one frame: a box centred at x (world), y (depth row) and z (altitude)
     * with a half-size on each axis. hpDamage comes off the target's hitPoints and healthDamage
     * off its stagger meter, health. addHitbox fills in defaults, and callers widen or strengthen
     * the record it returns.
     */
    private class Hitbox {

        public int hpDamage;
        public int healthDamage;
        /**
         * Team of the attacker; 0 marks a spent box. resolveHitboxes strikes team 3 - side, so
         * side 1 hits team 2 and side 2 hits team 1.
         */
        public int side;
        /**
         * Centre of the box, then half-sizes: halfW across, halfH in depth rows and halfD in
         * height.
         */
        public int x, y, z, halfW, halfH, halfD;

        Hitbox() {
        }
    }

    /**
     * A record shared by fighters and scenery blocks. For fighters, posX is the world x, posY the
     * depth row on the ground, and altitude a vertical offset added to the screen y, negative in
     * the air. team is 0 for none, 1 for the player and 2 for enemies.
     */
    private class Actor {

        /**
         * stateTick counts frames in the current state and may be pushed negative to delay an
         * action, while stateTimer is a second counter for attack cycles and landings. health is a
         * stagger meter refilled to 100 when a fall starts, and invuln frames block hits. velX and
         * velY are applied at the start of the next frame, side and targetX/Y steer enemies, and
         * variant picks a crate's item.
         */
        public int slotIndex, hitPoints, maxHp, team, facing, side, posX, posY, altitude, targetX, targetY, lastX, lastY,
                velX, velY, vSpeed, imageIndex, baseImage, state, type, stateTimer, stateTick, health, drawOffsetX,
                drawOffsetY, invuln, holdFlag, variant;

        /**
         * Marks crates and crate-state spawns. countActiveEnemies discounts them, and only flagged
         * crates can be grabbed.
         */
        public boolean flagged = false;

        Actor() {
        }
    }

    /**
     * Sets the code numbers and sizes and allocates the arrays, but not the records inside them:
     * hits, actors and blocks stay null until paint's first frame, so no method that touches them
     * may run before then. A failed image load prints its trace and leaves that image and every
     * later one in the try block null.
     */
    public RollerCanvas(GameCanvas canvas) {
        // Full-screen mode gives the canvas the whole display for the fixed 240x320 layout.
        super.setFullScreenMode(true);
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        midlet = RollerMIDlet.instance;
        controller = canvas;
        ready = false;
        loaderThread = null;
        cancelled = false;
        suspended = false;
        // Arrays are sized one past their count so that 1-based loops can reach index slotCount,
        // imageCount and so on; images[200] holds the enemy portrait strip.
        slotCount = 100;
        sortedSlots = new byte[slotCount + 1];
        imageCount = 200;
        images = new Image[imageCount + 1];
        random = new Random();
        screenWidth = 240;
        screenHeight = 320;
        tickA = 0;
        tickB = 0;
        frameCount = 0;
        tickTwoHundred = 0;
        tickHundred = 0;
        tickFifty = 0;
        tickForty = 0;
        tickThirty = 0;
        tickTwenty = 0;
        tickTen = 0;
        tickEight = 0;
        tickTwelve = 0;
        tickFive = 0;
        tickTwo = 0;
        levelDone = 0;
        readyCountdown = 0;
        deathTimer = 0;
        fadeTimer = 0;
        inputLock = 0;
        gameOverTimer = 0;
        victoryTimer = 0;
        comboCount = 0;
        titleState = 0;
        comboPending = 0;
        levelNumber = 0;
        // The first startLevel lowers this to 2, because levelNumber is still 0 at that point.
        livesLeft = 3;
        stateIdle = 0;
        typePlayer = 1;
        typeDog = 2;
        typeCat = 3;
        typeRat = 4;
        typeCrate = 5;
        stateJumpRight = 214;
        stateJumpLeft = 213;
        stateSpecialMove = 212;
        stateHurt = 201;
        stateAttack = 202;
        stateDying = 500;
        stateJumpKick = 204;
        stateRollAttack = 205;
        stateSwing = 206;
        stateStagger = 207;
        stateFall = 208;
        stateSpin = 209;
        stateRoll = 210;
        stateWin = 221;
        stateStun = 222;
        stateCrateOpen = 211;
        stateCrateSwap = 220;
        statePickUp = 215;
        stateSlam = 216;
        stateKnock = 217;
        typeBoss = 301;
        typeSoldier = 302;
        typeTank = 303;

        typeGuard = 304;
        typeArcher = 305;
        typeGiant = 306;
        stateExtraA = 307;
        stateExtraB = 308;

        stateExtraC = 309;
        stateDormant = 101;
        stateExtraD = 102;
        // With 151 by 51 cells of 10 units, the grid spans 1510 by 510 world units.
        cellWidth = 10;
        cellHeight = 10;
        playerIndex = 0;
        // This gives levelRight 1050, levelBottom 310, levelWidth 1000 and levelHeight 260.
        levelLeft = 50;
        levelTop = 50;
        levelRight = levelLeft + 1000;
        levelBottom = levelTop + 260;
        levelWidth = levelRight - levelLeft;
        levelHeight = levelBottom - levelTop;
        maxActors = 30;
        actorCount = 0;
        maxSlots = 1000;
        maxHits = 3;
        hits = new Hitbox[maxHits + 1];
        slotUsed = new byte[maxSlots + 1];
        actors = new Actor[maxActors + 1];
        maxBlocks = 150;
        blockCount = 0;
        blocks = new Actor[maxBlocks + 1];
        // startLevel's fillTerrain(0, 0, 150, 50, -100) covers x 0..149 and y 0..49, leaving
        // column 150 and row 50 at 0.
        terrain = new byte[151][51];
        levelImages = new Image[12];
        loadProgress = 0;
        loadStep = 0;
        imagesLoaded = false;
        controllerRef = canvas;
        try {
            menuImage = Image.createImage("/menu.png");
            scoreDigits = Image.createImage("/imgScore.png");
            upArrow = Image.createImage("/up.png");
            // The two 8x13 arrow images are copied from the left and right halves of up.png.
            leftArrow = Image.createImage(upArrow, 0, 0, 8, 13, 0);
            rightArrow = Image.createImage(upArrow, 8, 0, 8, 13, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * AI for one walking enemy. It picks a side on the first tick, retargets a spot ahead of the
     * player on tick 1 of tickFive, and moves by stepX/stepY toward it. When the player is in reach
     * it may start an attack; on lower difficulties the attack's stateTick is pushed negative, which
     * delays it.
     */
    public void steerActor(Actor actor, int stepX, int stepY) {
        if (guardKey3 != SplashCanvas.keys[3]) {
            return;
        }

        // Becomes 1 on the frames when the current difficulty allows an attack check.
        int attacking = 0;

        // Depth tolerance: both attack ranges need the player's posY strictly within 5 of the
        // actor's, that is within 4.
        int halfHeight = 5;

        // Steps grow on harder levels; at difficulty 3 a steerActor(actor, 2, 2) call moves 3
        // across and 4 in depth per frame.
        if (difficulty > 1) {
            stepX++;
            stepY++;
        }
        if (difficulty > 2) {
            stepY++;
        }

        int playerIdx = this.playerIndex;

        // setActorState leaves stateTick at 0, so the flank choice below runs once each time the
        // actor enters its home state.
        actor.stateTick++;
        if (actor.stateTick == 1) {
            // Flank vote: each live actor with side -1 adds a left vote and each with side 1 a
            // right vote, after 0..3 is taken off the vote of the half this actor is in relative
            // to the player. The actor takes side 1 only when the left count is higher, and ties
            // give -1. Example: three others on the left and one on the right give 3 against 1, so
            // it takes side 1.
            int leftVotes = 0;
            int rightVotes = 0;

            if (actor.posX < actors[playerIdx].posX) {
                leftVotes -= randomInt(4);
            } else {
                rightVotes -= randomInt(4);
            }
            for (int slot = 1; slot <= actorCount; slot++) {
                if (actors[slot].state > 0) {

                    if (actors[slot].side < 0) {
                        leftVotes++;
                    }

                    if (actors[slot].side > 0) {
                        rightVotes++;
                    }
                }
            }
            actor.side = -1;

            if (leftVotes > rightVotes) {
                actor.side = 1;
            }
        }

        // On every fifth frame the target moves to facing*80 + 0..29 units from the player's x,
        // and to a row between 20 above and 19 below the player's. Example: player at 500 with
        // facing -1 gives targetX 420..449.
        if (tickFive == 1) {
            actor.targetX = actors[playerIdx].posX + (actor.facing * 80) + randomInt(30);
            actor.targetY = actors[playerIdx].posY - 20 + randomInt(40);
        }

        // When the floor under the actor is lower than its altitude (a larger value) and also
        // positive, the last x and y steps are undone to bring it back over higher ground.
        if (terrain[actor.posX / cellWidth][actor.posY / cellHeight] * cellHeight > actor.altitude) {

            if (terrain[actor.posX / cellWidth][actor.posY / cellHeight] * cellHeight > 0) {
                actor.posX -= actor.velX;
                actor.velX = 0;
            }

            if (terrain[actor.posX / cellWidth][actor.posY / cellHeight] * cellHeight > 0) {
                actor.posY -= actor.velY;
                actor.velY = 0;
            }
        }

        // If the actor is still over a lower floor after backing off, stateHurt drops it to that
        // floor, and steering stops for this frame.
        if (terrain[actor.posX / cellWidth][actor.posY / cellHeight] * cellHeight > actor.altitude) {
            setActorState(actor, stateHurt);
            return;
        }

        int cellAhead
                = terrain[(actor.posX + actor.velX) / cellWidth][(actor.posY + actor.velY) / cellHeight] * cellHeight;
        if (cellAhead < actor.altitude && cellAhead > actor.altitude - 50) {
        }

        // An enemy that did not move since the last frame nudges its target 20 down, or up in the
        // second half of tickTwenty's cycle, to work free of obstacles.
        if (actor.posX == actor.lastX && actor.posY == actor.lastY) {
            actor.targetY = (short) (actor.posY + 20);

            if (tickTwenty > 10) {
                actor.targetY = (short) (actor.posY - 20);
            }
        }

        // Stores this frame's position for the stuck test, stops the actor, and turns it to face
        // the player before choosing new steps.
        actor.lastX = actor.posX;
        actor.lastY = actor.posY;
        actor.velX = 0;
        actor.velY = 0;
        actor.facing = 1;

        if (actor.posX > actors[playerIdx].posX) {
            actor.facing = -1;
        }

        // Each axis moves by a whole step only while the target is more than a step away, so the
        // actor stops instead of jittering around it. Example: posX 100, target 101 and stepX 2
        // give 102 < 101 false and 98 > 101 false, so velX stays 0.
        if (actor.posX + stepX < actor.targetX) {
            actor.velX = stepX;
        }

        if (actor.posX - stepX > actor.targetX) {
            actor.velX = -stepX;
        }

        if (actor.posY + stepY < actor.targetY) {
            actor.velY = stepY;
        }

        if (actor.posY - stepY > actor.targetY) {
            actor.velY = -stepY;
        }

        // Walk frames cycle only while the actor moves; a standing actor keeps its last image.
        if (actor.velX != 0 || actor.velY != 0) {
            actor.imageIndex = actor.baseImage + animStep;
        }

        // && binds before ||, so tick 3 of tickFive allows an attack on every difficulty, not only
        // on 1.
        if (difficulty == 1 && tickFive == 1 || tickFive == 3) {
            attacking = 1;
        }

        // Difficulty 2 checks on frames 1, 3 and 5 of tickFive, and difficulty 3 on every frame.
        if (difficulty == 2 && (tickFive == 1 || tickFive == 3 || tickFive == 5)) {
            attacking = 1;
        }

        if (difficulty == 3) {
            attacking = 1;
        }

        // No attack starts while the player is in stateFall.
        if (attacking > 0 && actors[this.playerIndex].state != stateFall) {

            // 80% of checks consider the dash-and-leap stateSpin. Its reach is 150, 100 for type
            // codes typeTank and above, and 0 for typeArcher, for which the strict range test
            // below can never pass.
            if (randomInt(100) < 80) {
                int reach = 150;

                if (actor.type >= typeTank) {
                    reach = 100;
                }
                if (actor.type == typeArcher) {
                    reach = 0;
                }

                if (actor.posX + reach > actors[playerIdx].posX && actor.posX - reach < actors[playerIdx].posX
                        && actor.posY + halfHeight > actors[playerIdx].posY
                        && actor.posY - halfHeight < actors[playerIdx].posY) {
                    // paint counts stateTick up and the spin acts from tick 1, so lowering
                    // stateTick delays the move. Example: difficulty 1 takes off 6..8, and from -8
                    // the dash starts 9 frames later.
                    setActorState(actor, stateSpin);

                    if (difficulty == 1 && (actor.type < typeTank) && randomInt(10) < 7) {
                        actor.stateTick -= (6 + randomInt(3));
                    }

                    if (difficulty == 2 && (actor.type < typeTank) && randomInt(10) < 5) {
                        actor.stateTick -= (3 + randomInt(3));
                    }
                }
            }
            // The melee check runs after the spin check, so when both ranges hold, stateAttack
            // replaces the spin just set. Reach is 35, or 40 for typeTank and above, or 60 for
            // typeArcher.
            int reach = 35;
            if (actor.type >= typeTank) {
                reach = 40;
            }
            if (actor.type == typeArcher) {
                reach = 60;
            }

            if (actor.posX + reach > actors[playerIdx].posX && actor.posX - reach < actors[playerIdx].posX
                    && actor.posY + halfHeight > actors[playerIdx].posY
                    && actor.posY - halfHeight < actors[playerIdx].posY) {
                // Uses the same delay scheme as the spin. stateAttack's first strike comes at tick
                // 3, so at difficulty 1 an 80% chance pushes it 7..9 frames later. typeTank gets a
                // 2-frame delay on every difficulty.
                setActorState(actor, stateAttack);
                if (difficulty == 1 && (actor.type < typeTank) && randomInt(10) < 8) {
                    actor.stateTick -= (7 + randomInt(3));
                }

                if (difficulty == 2 && (actor.type < typeTank) && randomInt(10) < 7) {
                    actor.stateTick -= (4 + randomInt(3));
                }

                if (actor.type == typeTank) {
                    actor.stateTick -= 2;
                }
            }
        }
    }

    /**
     * Loads one batch of images per call and then advances loadStep. paint calls it once per frame
     * while imagesLoaded is false, so the bar moves between batches. Steps 2 and 7 have no case
     * and pass a frame loading nothing, and step 9 sets imagesLoaded, so loading takes ten calls.
     * An exception skips loadStep++, so the same step is retried on the next frame.
     */
    public synchronized void loadImages() {
        if (guardKey5 != SplashCanvas.keys[5]) {
            return;
        }

        try {
            switch (loadStep) {
                case 0:
                    images[0] = loadImage("/blank.png");
                    images[1] = loadImage("/title.png");
                    break;

                case 1:
                    images[12] = loadImage("/up.png");
                    images[13] = loadImage("/down.png");
                    break;

                // back1..back13 go to images 21..33. paint tiles 25..29 as level backgrounds, and
                // scenery blocks use 21..24, 31 and 32 as their art.
                case 3:
                    for (int index = 1; index <= 10; index++) {
                        images[20 + index]
                                = loadImage("/back" + index + ".png");
                    }

                    for (int index = 11; index <= 13; index++) {
                        images[20 + index]
                                = loadImage("/back" + index + ".png");
                    }
                    break;

                // Index 200 (44.png) is the enemy portrait strip, 47 the lives icon and 43..45 the
                // crate frames.
                case 4:
                    images[46] = loadImage("/second.png");
                    images[200] = loadImage("/44.png");
                    images[47] = loadImage("/manIcon.png");
                    images[41] = loadImage("/back21.png");
                    images[43] = loadImage("/front1.png");
                    images[44] = loadImage("/front2.png");
                    images[45] = loadImage("/front3.png");
                    break;

                // a1..a21 go to 101..121, the player's frames from baseImage 101. a91..a99 go to
                // 191..199, reached by the player's item attacks at baseImage + 92..98. c1..c9 go
                // to 121..129, the sprite set spawned with typeBoss.
                case 5:
                    for (int index = 1; index <= 21; index++) {
                        images[100 + index]
                                = loadImage("/a" + index + ".png");
                    }

                    for (int index = 1; index <= 9; index++) {
                        images[190 + index]
                                = loadImage("/a9" + index + ".png");
                    }

                    for (int index = 1; index <= 9; index++) {
                        images[120 + index]
                                = loadImage("/c" + index + ".png");
                    }
                    break;

                // d frames go to 131..139 for typeSoldier and e frames to 141..149 for typeTank.
                case 6:
                    for (int index = 1; index <= 9; index++) {
                        images[130 + index]
                                = loadImage("/d" + index + ".png");
                    }

                    for (int index = 1; index <= 9; index++) {
                        images[140 + index]
                                = loadImage("/e" + index + ".png");
                    }
                    break;

                // item1..item9 go to 181..189. 181..184 are crate contents, 182 and 185 the
                // item-90 and item-97 effects, and 186..189 the knock overlay frames.
                case 8:
                    for (int index = 1; index <= 9; index++) {
                        images[180 + index]
                                = loadImage("/item" + index + ".png");
                    }
                    break;

                case 9:
                    imagesLoaded = true;
                    break;
            }
            loadStep++;
        } catch (Exception e) {
            System.out.println("error in load images");
        }
    }

    /**
     * Returns 0..bound-1 by flipping the sign of a negative nextInt() % bound. A bound of 0 throws
     * ArithmeticException, and a guard mismatch returns 0.
     */
    public int randomInt(int bound) {
        if (guardKey6 != SplashCanvas.keys[6]) {
            return 0;
        }
        int value = random.nextInt() % bound;
        if (value < 0) {
            value *= -1;
        }
        return value;
    }

    /**
     * Sets a width-by-height block of cells starting at (startX, startY) to value, both ends
     * inclusive. startY below 0 is clamped but startX is not, and nothing is clamped on the high
     * side, so callers must keep the block within 0..150 by 0..50. Example: (3, 2, 2, 2, v) sets
     * cells x 3..4, y 2..3.
     */
    public void fillTerrain(int startX, int startY, int width, int height, int value) {
        if (guardKey2 != SplashCanvas.keys[2]) {
            return;
        }

        if (startY < 0) {
            startY = 0;
        }

        for (int x = startX; x <= startX - 1 + width; x++) {
            for (int y = startY; y <= startY - 1 + height; y++) {
                terrain[x][y] = (byte) value;
            }
        }
    }

    /**
     * Counts team-2 actors that are alive and already activated. Each such flagged actor (a
     * crate) subtracts the one it added, so crates do not hold the camera.
     */
    public int countActiveEnemies() {
        if (guardKey3 != SplashCanvas.keys[3]) {
            return 0;
        }
        // paint calls this every tenth frame to decide whether the camera goal may advance.
        // Dormant enemies do not count, so spawns the player has not yet reached never hold the
        // camera.
        int count = 0;
        for (int slot = 1; slot <= actorCount; slot++) {
            if (actors[slot].team == 2 && actors[slot].hitPoints > 0 && actors[slot].state != stateDormant) {
                count++;

                if (actors[slot].flagged) {
                    count--;
                }
            }
        }
        return count;
    }

    /**
     * Marks the level done once bossSpawned is set and no actor of type typeTank, typeGuard,
     * typeArcher or typeGiant has hit points left. It is called when the camera nears the end and
     * when an actor falls or finishes dying, and does nothing once levelDone is 1 or more.
     */
    public void checkLevelComplete() {
        if (guardKey0 != SplashCanvas.keys[0]) {
            return;
        }
        if (levelDone < 1) {
            int alive = 0;
            for (int slot = 1; slot <= actorCount; slot++) {
                if (actors[slot].type == typeTank && actors[slot].hitPoints > 0) {
                    alive++;
                }

                if (actors[slot].type == typeGuard && actors[slot].hitPoints > 0) {
                    alive++;
                }

                if (actors[slot].type == typeArcher && actors[slot].hitPoints > 0) {
                    alive++;
                }

                if (actors[slot].type == typeGiant && actors[slot].hitPoints > 0) {
                    alive++;
                }
            }

            if (alive < 1 && bossSpawned > 0) {
                levelDone = 1;
            }
        }
    }

    /**
     * Runs on each game-over frame. stateIdle also zeroes team and hit points, so those actors
     * stop steering and no hitbox matches them.
     */
    public void stopUnusedActors() {
        if (guardKey7 != SplashCanvas.keys[7]) {
            return;
        }
        for (int slot = 1; slot <= actorCount; slot++) {
            if (actors[slot].type == typeBoss || actors[slot].type == typeSoldier
                    || actors[slot].type == typeTank && slot != playerIndex) {
                setActorState(actors[slot], stateIdle);
            }
        }
    }

    /**
     * Standard strike: a box 50 across, 20 in depth and 20 in height with the addHitbox damage
     * defaults.
     */
    public int spawnHitbox(int x, int y, int z, int side) {
        if (guardKey3 != SplashCanvas.keys[3]) {
            return 0;
        }
        return addHitbox(x, y, z, 25, 10, 10, side);
    }

    /**
     * Writes into the next ring slot and returns its index so callers can adjust the box. With
     * three slots, a fourth box made before resolveHitboxes clears them overwrites the first:
     * hitIndex 3 becomes 4, which wraps to 1. Damage defaults are 10 hit points and 40 stagger, or
     * 41 stagger when side is 1.
     */
    public int addHitbox(int x, int y, int z, int halfW, int halfH, int halfD, int side) {
        if (guardKey3 != SplashCanvas.keys[3]) {
            return 0;
        }
        int index = ++hitIndex;

        if (hitIndex > maxHits) {
            hitIndex = 1;
            index = 1;
        }
        hits[index].side = side;
        hits[index].x = x;
        hits[index].y = y;
        hits[index].z = z;
        hits[index].halfW = halfW;
        hits[index].halfH = halfH;
        hits[index].halfD = halfD;
        hits[index].hpDamage = 10;
        hits[index].healthDamage = 40;

        if (side == 1) {
            hits[index].healthDamage = 41;
        }
        return index;
    }

    /**
     * A hitbox hits actors of the opposite team (3 - side) whose position falls inside its box,
     * widened by 15 in x and 50 in depth. Actors that are invulnerable or in the special move are
     * skipped.
     */
    public void resolveHitboxes() {
        if (guardKey3 != SplashCanvas.keys[3]) {
            return;
        }
        // Extra reach around each actor: 15 on either side in x, and the height test reaches 50
        // above the actor's altitude.
        int reachX = 15, reachZ = 50;

        for (int h = 1; h <= maxHits; h++) {
            for (int slot = 1; slot <= actorCount; slot++) {
                // Only the opposite team is struck, and side 0 hits nothing. Worked x test: a box
                // at x 200 with halfW 25 reaches actors with posX 161..239, since 225 > posX - 15
                // and 175 < posX + 15.
                if (hits[h].side == 3 - actors[slot].team
                        && hits[h].x + hits[h].halfW > actors[slot].posX - reachX
                        && hits[h].x - hits[h].halfW < actors[slot].posX + reachX
                        && hits[h].y + hits[h].halfH > actors[slot].posY
                        && hits[h].y - hits[h].halfH < actors[slot].posY
                        && hits[h].z + hits[h].halfD > actors[slot].altitude - reachZ
                        && hits[h].z - hits[h].halfD < actors[slot].altitude
                        && actors[slot].invuln < 1 && actors[slot].state != stateSpecialMove) {

                    // Item durability counts only hits landed on frames 6..10 of tickTen.
                    if (tickTen > 5 && heldItem == 17) {
                        itemHits++;

                        if (itemHits > 5) {
                            heldItem = 0;
                            previousItem = 0;
                            itemHits = 0;
                        }
                    }

                    if (tickTen > 5 && heldItem == 97) {
                        itemHits++;

                        if (itemHits > 20) {
                            heldItem = 0;
                            previousItem = 0;
                            itemHits = 0;
                        }
                    }
                    // Recorded before damage, for the enemy health bar drawn in paint.
                    lastHitType = actors[slot].type;
                    lastHitHp = actors[slot].hitPoints;

                    // health is the stagger meter checked in stateStagger, and hitPoints is life,
                    // floored at 0.
                    actors[slot].health -= hits[h].healthDamage;
                    actors[slot].hitPoints -= hits[h].hpDamage;

                    if (actors[slot].hitPoints < 0) {
                        actors[slot].hitPoints = 0;
                    }

                    // A crate in its home state (state equal to typeCrate), hit while 5 is held
                    // and controls are free, opens instead of staggering. continue skips the
                    // stagger and facing steps for it.
                    if (actors[slot].state == typeCrate && controlEnabled && keyDigit5 && !specialActive) {
                        setActorState(actors[slot], stateCrateOpen);
                        continue;
                    }

                    // hitTick counts 0..4 and wraps, so the repeat-grab test below (hitTick > 1)
                    // passes on three of every five hits.
                    if (hitTick > 3) {
                        hitTick = 0;
                    } else {
                        hitTick++;
                    }

                    // hitFromFront is true when the box lies, relative to the struck actor, on the
                    // side the player last pressed toward. Example: facingLeft with box x 180 and
                    // crate x 200 gives -20 < 0, so it is true.
                    if (facingLeft && hits[h].x - actors[slot].posX < 0) {
                        hitFromFront = true;
                    } else if (!facingLeft && hits[h].x - actors[slot].posX > 0) {
                        hitFromFront = true;
                    } else {
                        hitFromFront = false;
                    }

                    // A charging crate within 5 to 60 pixels in front of the player is grabbed:
                    // the crate enters stateCrateSwap and the player statePickUp.
                    if (actors[slot].state == stateCrateOpen && actors[slot].flagged && !specialActive
                            && Math.abs(hits[h].x - actors[slot].posX) <= 60
                            && Math.abs(hits[h].x - actors[slot].posX) >= 5 && hitFromFront) {
                        setActorState(actors[slot], stateCrateSwap);
                        setActorState(actors[playerIndex], statePickUp);

                        fxType = 0;
                        fxX = 0;
                        fxY = 0;
                    }

                    // Repeat grab for a crate already swapped. It must still show something:
                    // imageIndex 0 marks an emptied crate, which cannot be grabbed again. The
                    // player must also be on the ground and hitTick above 1.
                    if (!airborne && actors[slot].state == stateCrateSwap && (actors[slot].imageIndex != 0) && actors[slot].flagged
                            && hitTick > 1 && !specialActive && Math.abs(hits[h].x - actors[slot].posX) <= 60
                            && Math.abs(hits[h].x - actors[slot].posX) >= 5 && hitFromFront) {
                        setActorState(actors[slot], stateCrateSwap);
                        setActorState(actors[playerIndex], statePickUp);

                        fxType = 0;
                        fxX = 0;
                        fxY = 0;
                    }

                    // Every state other than the three crate states staggers and turns toward the
                    // source.
                    if (actors[slot].state != typeCrate && actors[slot].state != stateCrateOpen
                            && actors[slot].state != stateCrateSwap) {
                        setActorState(actors[slot], stateStagger);

                        if (actors[slot].posX < hits[h].x) {
                            actors[slot].facing = 1;
                        }

                        if (actors[slot].posX > hits[h].x) {
                            actors[slot].facing = -1;
                        }
                    }

                    // Every struck actor, crates included, ends up facing the box.
                    if (actors[slot].posX < hits[h].x) {
                        actors[slot].facing = 1;
                    }

                    if (actors[slot].posX > hits[h].x) {
                        actors[slot].facing = -1;
                    }
                }
            }
            // Clearing side makes each box act for a single pass. Boxes spawned by this frame's
            // state steps are resolved at the end of the same frame.
            hits[h].side = 0;
        }
    }

    /**
     * Resets per-level state, clears every actor and block record and the whole terrain, then
     * builds the level from its script with loadLevel(1). Difficulty is 1 for level 1, 2 for
     * levels 2 and 3, and 3 from level 4. The records must already exist, so it cannot run before
     * paint's first frame.
     */
    public void startLevel(int levelNumber) {
        if (guardKey4 != SplashCanvas.keys[4]) {
            return;
        }
        if (this.levelNumber == 0) {
            livesLeft = 2;
        }

        heldItem = 0;
        previousItem = 0;
        controlEnabled = true;
        specialActive = false;
        airborne = false;

        storedSpecials = 0;
        // The camera starts at the level's left edge (50) with wide maxima that loadLevel then
        // narrows.
        cameraMinX = levelLeft;
        cameraMinY = levelTop;
        cameraMaxX = 1000;
        cameraMaxY = 1000;
        cameraSpeed = 0;
        cameraX = cameraMinX;
        this.levelNumber = levelNumber;
        difficulty = 1;

        if (this.levelNumber > 1) {
            difficulty = 2;
        }

        if (this.levelNumber > 3) {
            difficulty = 3;
        }

        titleState = 0;
        victoryTimer = 0;
        gameOverTimer = 0;
        comboCount = 0;
        levelDone = 0;
        fadeTimer = 0;
        // The entrance gives 20 frames of dark overlay and starts the ready countdown at 1. No
        // dormant actor wakes while inputLock is above 0.
        inputLock = 20;

        readyCountdown = 1;
        actorCount = 0;
        blockCount = 0;

        // These loops run to the capacities, not the counts, so records left over from any earlier
        // level are released too.
        for (int slot = 1; slot <= maxActors; slot++) {
            releaseActor(actors[slot]);
        }

        for (int slot = 1; slot <= maxBlocks; slot++) {
            releaseActor(blocks[slot]);
        }

        // Clearing slotUsed lets every script entry spawn again.
        for (int slot = 1; slot <= maxSlots; slot++) {
            slotUsed[slot] = 0;
        }

        // The whole grid becomes wall (cells of -100, floor height -1000) until ground blocks lay
        // floor 0 over their area.
        fillTerrain(0, 0, 150, 50, -100);

        // playerIndex 0 means there is no player until the script spawns one.
        playerIndex = 0;
        bossSpawned = 0;
        loadLevel(1);
    }

    /**
     * Runs the current level's spawn script, with script coordinates offset by the level origin.
     * startLevel calls it first, and paint calls it again whenever cameraX passes cameraLockX, so
     * the same script replays as the camera advances. Entries that already hold a record are
     * skipped through slotUsed, and those outside the spawn windows wait for a later pass.
     */
    public void loadLevel(int levelIndex) {
        if (guardKey5 != SplashCanvas.keys[5]) {
            return;
        }

        spawnOffsetX = levelLeft;
        spawnOffsetY = levelTop;
        this.levelIndex = levelIndex;
        spawnSeq = 0;
        // Actors more than 200 behind the camera's left edge are released.
        for (int slot = 1; slot <= actorCount; slot++) {
            if (actors[slot].posX < cameraX - 200) {
                releaseActor(actors[slot]);
            }
        }

        // Every block is released and rebuilt, which also clears the blocks' slotUsed entries.
        for (int i = 1; i <= blockCount; i++) {
            releaseActor(blocks[i]);
        }

        blockCount = 0;
        // The camera can no longer scroll back past this point, and the next replay triggers 150
        // further on. Example: cameraX 50 gives cameraMinX 50 and cameraLockX 200.
        cameraMinX = cameraX;
        cameraGoal = cameraLockX = cameraX + 150;

        // Level 1: twelve ground tiles 80 apart cover script x 0..959 at y 140. Two wall pieces
        // (type 31), three crates whose items depend on variant, the player at script (50, 160)
        // and enemies follow, ending with a typeTank near the right edge.
        if (levelNumber == 1) {

            // A type-21 tile at script (480, 140) lands at world (530, 190) and sets floor 0 in
            // cells x 53..60, y 19..26.
            spawnBlockAt(480, 140, 21);

            spawnBlockAt(720, 140, 21);

            spawnBlockAt(800, 140, 21);

            spawnBlockAt(640, 140, 21);

            spawnBlockAt(560, 140, 21);

            spawnBlockAt(0, 140, 21);

            spawnBlockAt(80, 140, 21);

            spawnBlockAt(160, 140, 21);

            spawnBlockAt(240, 140, 21);

            spawnBlockAt(320, 140, 21);

            spawnBlockAt(400, 140, 21);

            // Wall piece at world x 180: worldY is 80 + 50 + 60 = 190, so cells x 17..22, y 19..20
            // become -100 across the walking strip, while the block is drawn at y 130.
            spawnBlock(130, 80, -60, 31);

            spawnBlock(550, 80, -60, 31);

            // This crate has variant 2, which opens to item 90; variant 1 gives 17, 3 gives 97 and
            // 4 gives nothing.
            spawnActorWithHp(100, 160, 0, typeCrate, 43, 2);

            spawnActorWithHp(240, 180, 0, typeCrate, 43, 2);

            spawnActorWithHp(600, 170, 0, typeCrate, 43, 1);

            spawnBlockAt(880, 140, 21);
            // Right camera limit of 1010; with the 240-wide screen the camera stops at cameraX
            // 770.
            cameraMaxX = spawnOffsetX + 960;

            // Player spawn. If it fails, 0 comes back and playerIndex keeps its value.
            int playerSpawn = spawnActorAt(50, 160, 0, typePlayer, 101);

            if (playerSpawn > 0) {
                playerIndex = playerSpawn;
            }
            // Enemies start dormant and wake as the player approaches. With cameraX 50, only
            // entries with script x up to 350 spawn on the first pass.
            spawnActorAt(170, 203, 0, typeSoldier, 131);

            spawnActorAt(200, 173, 0, typeSoldier, 131);

            spawnActorAt(495, 160, 0, typeSoldier, 131);

            spawnActorAt(640, 160, 0, typeBoss, 121);

            spawnActorAt(790, 173, 0, typeSoldier, 131);
            // Bottom camera limit, 50 + 220 = 270.
            cameraMaxY = spawnOffsetY + 220;

            spawnActorAt(951, 173, 0, typeTank, 141);
        }

        // Level 2 uses tile type 22, has no wall pieces and two crates, and places three typeBoss
        // actors, ending with a typeTank.
        if (levelNumber == 2) {
            spawnBlockAt(480, 140, 22);

            spawnBlockAt(720, 140, 22);

            spawnBlockAt(800, 140, 22);

            spawnBlockAt(640, 140, 22);

            spawnBlockAt(560, 140, 22);

            spawnBlockAt(0, 140, 22);

            spawnBlockAt(80, 140, 22);

            spawnBlockAt(160, 140, 22);

            spawnBlockAt(240, 140, 22);

            spawnBlockAt(320, 140, 22);

            spawnBlockAt(400, 140, 22);

            spawnActorWithHp(200, 160, 0, typeCrate, 43, 1);

            spawnActorWithHp(340, 160, 0, typeCrate, 43, 2);

            spawnBlockAt(880, 140, 22);
            cameraMaxX = spawnOffsetX + 960;

            int playerSpawn = spawnActorAt(50, 160, 0, typePlayer, 101);

            if (playerSpawn > 0) {
                playerIndex = playerSpawn;
            }
            spawnActorAt(200, 200, 0, typeBoss, 121);

            spawnActorAt(378, 208, 0, typeBoss, 121);

            spawnActorAt(640, 160, 0, typeSoldier, 131);

            spawnActorAt(480, 213, 0, typeBoss, 121);

            spawnActorAt(690, 173, 0, typeSoldier, 131);
            cameraMaxY = spawnOffsetY + 220;

            spawnActorAt(870, 153, 0, typeTank, 141);
        }

        // Level 3 repeats level 1's layout with tile type 23, adds two type-32 wall pieces, and
        // ends with a typeBoss next to a typeTank.
        if (levelNumber == 3) {

            spawnBlockAt(480, 140, 23);

            spawnBlockAt(720, 140, 23);

            spawnBlockAt(800, 140, 23);

            spawnBlockAt(640, 140, 23);

            spawnBlockAt(560, 140, 23);

            spawnBlockAt(0, 140, 23);

            spawnBlockAt(80, 140, 23);

            spawnBlockAt(160, 140, 23);

            spawnBlockAt(240, 140, 23);

            spawnBlockAt(320, 140, 23);

            spawnBlockAt(400, 140, 23);

            spawnBlock(130, 80, -60, 31);

            spawnBlock(550, 80, -60, 31);

            spawnBlock(200, 100, -60, 32);

            spawnBlock(700, 100, -60, 32);

            spawnActorWithHp(240, 180, 0, typeCrate, 43, 2);

            spawnActorWithHp(550, 200, 0, typeCrate, 43, 3);

            spawnBlockAt(880, 140, 23);
            cameraMaxX = spawnOffsetX + 960;

            int playerSpawn = spawnActorAt(50, 160, 0, typePlayer, 101);

            if (playerSpawn > 0) {
                playerIndex = playerSpawn;
            }
            spawnActorAt(170, 203, 0, typeSoldier, 131);

            spawnActorAt(200, 173, 0, typeSoldier, 131);

            spawnActorAt(495, 160, 0, typeSoldier, 131);

            spawnActorAt(640, 160, 0, typeBoss, 121);

            spawnActorAt(790, 173, 0, typeSoldier, 131);
            cameraMaxY = spawnOffsetY + 220;

            spawnActorAt(951, 173, 0, typeBoss, 121);
            spawnActorAt(931, 200, 0, typeTank, 141);
        }

        // Level 4, the only level at difficulty 3, adds two typeDog spawns (image 33). These get
        // no team, so no hitbox strikes them.
        if (levelNumber == 4) {
            spawnActorAt(150, 220, 0, typeDog, 33);

            spawnActorAt(500, 220, 0, typeDog, 33);

            spawnBlockAt(480, 140, 24);

            spawnBlockAt(720, 140, 24);

            spawnBlockAt(800, 140, 24);

            spawnBlockAt(640, 140, 24);

            spawnBlockAt(560, 140, 24);

            spawnBlockAt(0, 140, 24);

            spawnBlockAt(80, 140, 24);

            spawnBlockAt(160, 140, 24);

            spawnBlockAt(240, 140, 24);

            spawnBlockAt(320, 140, 24);

            spawnBlockAt(400, 140, 24);

            spawnActorWithHp(100, 160, 0, typeCrate, 43, 2);

            spawnActorWithHp(700, 180, 0, typeCrate, 43, 3);

            spawnActorWithHp(400, 170, 0, typeCrate, 43, 3);

            spawnBlockAt(880, 140, 24);
            cameraMaxX = spawnOffsetX + 960;

            int playerSpawn = spawnActorAt(50, 160, 0, typePlayer, 101);

            if (playerSpawn > 0) {
                playerIndex = playerSpawn;
            }
            spawnActorAt(170, 203, 0, typeSoldier, 131);

            spawnActorAt(300, 173, 0, typeSoldier, 131);

            spawnActorAt(560, 150, 0, typeSoldier, 131);

            spawnActorAt(495, 160, 0, typeSoldier, 131);

            spawnActorAt(740, 160, 0, typeBoss, 121);
            cameraMaxY = spawnOffsetY + 220;

            spawnActorAt(951, 173, 0, typeBoss, 121);
            spawnActorAt(921, 153, 0, typeTank, 141);
        }

        // Blocks outside the window are released again. Example: at cameraX 50 a tile at world x
        // 530 lies past 450 and is released, so it spawns on a later pass.
        for (int slot = 1; slot <= blockCount; slot++) {
            if (blocks[slot].posX < cameraMinX - 200 || blocks[slot].posX > cameraX + 400) {
                releaseActor(blocks[slot]);
            }
        }
        // The offsets only apply during script runs.
        spawnOffsetX = 0;
        spawnOffsetY = 0;
    }

    /**
     * Places one scenery block from a script entry and writes its floor shape into terrain,
     * returning the block slot or 0. spawnSeq advances even when the entry is skipped, which keeps
     * each entry's number fixed across replays.
     */
    public int spawnBlock(int x, int y, int z, int type) {
        if (guardKey7 != SplashCanvas.keys[7]) {
            return 0;
        }
        spawnSeq++;

        // Skipped when the entry already holds a record, or when it lies more than 200 left of
        // cameraMinX.
        if (slotUsed[spawnSeq] > 0 || x < cameraMinX - 200) {
            return 0;
        }

        // worldY subtracts z, so a negative z puts the terrain patch lower on screen than the
        // drawn image, and cellZ turns z into the floor value for the patch.
        int worldX = x + spawnOffsetX;
        int worldY = y + (spawnOffsetY - z);
        int cellX = worldX / cellWidth;
        int cellY = worldY / cellHeight;
        int cellZ = z / cellHeight;

        for (int slot = 1; slot <= slot; slot++) {
            if (blocks[slot].imageIndex < 1) {
                slotUsed[spawnSeq] = 1;
                blocks[slot].slotIndex = spawnSeq;
                blocks[slot].posX = worldX;
                // The block is drawn at y + spawnOffsetY, the script's y without the z shift.
                blocks[slot].posY = worldY + z;
                blocks[slot].imageIndex = type;
                blocks[slot].baseImage = type;

                // Footprint per type: 25 is 6x3 cells, 21..24 (ground) 8x8, 33 is 8x3, 34 is 8x5,
                // and 0 is 3x3 shifted up and left, all at floor cellZ. Types 31, 32 and 30 write
                // -100 walls instead.
                if (type == 25) {
                    fillTerrain(cellX, cellY, 6, 3, cellZ);
                }

                if (type == 21 || type == 22 || type == 23 || type == 24) {
                    fillTerrain(cellX, cellY, 8, 8, cellZ);
                }

                if (type == 31) {
                    fillTerrain(cellX - 1, cellY, 6, 2, -100);
                }

                if (type == 32) {
                    fillTerrain(cellX, cellY - 3, 10, 2, -100);
                }

                if (type == 33) {
                    fillTerrain(cellX, cellY, 8, 3, cellZ);
                }

                if (type == 0) {
                    fillTerrain(cellX - 5, cellY - 5, 3, 3, cellZ);
                }

                if (type == 34) {
                    fillTerrain(cellX, cellY, 8, 5, cellZ);
                }

                if (type == 30) {
                    fillTerrain(cellX, cellY, 8, 13, -100);
                }

                // blockCount follows the highest slot used.
                if (slot > blockCount) {
                    blockCount = slot;
                }
                return slot;
            }
        }
        return 0;
    }

    /**
     * Wrapper for blocks at ground level, with z 0.
     */
    public int spawnBlockAt(int x, int y, int type) {
        if (guardKey3 != SplashCanvas.keys[3]) {
            return 0;
        }

        return spawnBlock(x, y, 0, type);
    }

    /**
     * Stops all motion; setActorState calls it on every state change.
     */
    public void clearActor(Actor actor) {
        if (guardKey0 != SplashCanvas.keys[0]) {
            return;
        }

        actor.velX = 0;
        actor.velY = 0;
        actor.vSpeed = 0;
    }

    /**
     * Switches state and restarts both counters. Velocities are zeroed, so a moving state must set
     * velocity again on its own frames. Passing actor.type returns an actor to its normal
     * behaviour. stateIdle also zeroes team and hit points, which frees the record for
     * spawnActorSlot while its slotUsed entry stays set.
     */
    public void setActorState(Actor actor, int newState) {
        if (guardKey7 != SplashCanvas.keys[7]) {
            return;
        }
        clearActor(actor);
        actor.state = newState;
        actor.stateTick = 0;
        actor.stateTimer = 0;

        if (newState == stateIdle) {
            actor.team = 0;
            actor.hitPoints = 0;
        }
    }

    /**
     * Frees a fighter or block record and clears its slotUsed entry, so that script entry can
     * spawn again later.
     */
    public void releaseActor(Actor actor) {
        if (guardKey2 != SplashCanvas.keys[2]) {
            return;
        }

        actor.state = 0;
        actor.imageIndex = 0;
        slotUsed[actor.slotIndex] = 0;
        actor.slotIndex = 0;
        actor.team = 0;
    }

    /**
     * Spawns a fighter and returns its slot or 0; the team argument is passed on as the type, and
     * imageIndex becomes its sprite set. height moves from posY into altitude, so the drawn
     * position stays at the script y; every call here passes 0.
     */
    public int spawnActorAt(int x, int y, int height, int team, int imageIndex) {
        if (guardKey3 != SplashCanvas.keys[3]) {
            return 0;
        }

        int slot = spawnActorSlot(x, y, team);
        Actor actor = actors[slot];

        actors[slot].imageIndex = imageIndex;
        actor.baseImage = imageIndex;
        actors[slot].altitude = height;
        actors[slot].posY -= height;
        return slot;
    }

    /**
     * Same as spawnActorAt, plus variant, which picks the crate's item.
     */
    public int spawnActorWithHp(int x, int y, int height, int team, int imageIndex, int variant) {
        if (guardKey2 != SplashCanvas.keys[2]) {
            return 0;
        }

        int slot = spawnActorSlot(x, y, team);
        Actor actor = actors[slot];

        actors[slot].imageIndex = imageIndex;
        actor.baseImage = imageIndex;
        actors[slot].altitude = height;
        actors[slot].posY -= height;
        actors[slot].variant = variant;
        return slot;
    }

    /**
     * Claims the first record with state below 1, fills in defaults by type, and leaves it in
     * stateDormant. Returns 0 when the entry is already used, out of range, or no record is free.
     */
    public int spawnActorSlot(int x, int y, int type) {
        if (guardKey7 != SplashCanvas.keys[7]) {
            return 0;
        }

        spawnSeq++;
        // The range test uses the script x before spawnOffsetX is added, accepting entries within
        // 300 of cameraX on either side.
        if (slotUsed[spawnSeq] > 0 || x < cameraX - 300 || x > cameraX + 300) {
            return 0;
        }

        int worldX = x + spawnOffsetX;
        int worldY = y + spawnOffsetY;

        for (int slot = 1; slot <= maxActors; slot++) {
            if (actors[slot].state < 1) {
                actors[slot].slotIndex = spawnSeq;
                slotUsed[spawnSeq] = 1;
                // Defaults for spawns with no matching type below: 40 hit points, a full stagger
                // meter, no team, and facing 0, which draws unmirrored.
                actors[slot].hitPoints = 40;
                actors[slot].health = 100;
                actors[slot].posX = worldX;
                actors[slot].posY = worldY;
                actors[slot].facing = 0;
                actors[slot].team = 0;
                actors[slot].type = type;
                actors[slot].flagged = false;

                // Hit points by type: player 300, typeBoss 80, typeSoldier 90, typeTank 160,
                // typeGuard 70, typeArcher 150, typeGiant 200, crate 20.
                if (type == typePlayer) {
                    actors[slot].facing = 1;
                    actors[slot].team = 1;
                    actors[slot].hitPoints = 300;
                    actors[slot].drawOffsetX = 20;
                    actors[slot].maxHp = 300;
                }

                if (type == typeBoss) {
                    actors[slot].team = 2;
                    actors[slot].drawOffsetX = 20;
                    actors[slot].hitPoints = 80;
                    actors[slot].maxHp = 80;
                }

                if (type == typeSoldier) {
                    actors[slot].team = 2;
                    actors[slot].drawOffsetX = 20;
                    actors[slot].hitPoints = 90;
                    actors[slot].maxHp = 90;
                }

                if (type == typeTank) {
                    actors[slot].team = 2;
                    actors[slot].drawOffsetX = 20;
                    actors[slot].hitPoints = 160;
                    actors[slot].maxHp = 160;
                }

                if (type == typeGuard) {
                    actors[slot].team = 2;
                    actors[slot].drawOffsetX = 20;
                    actors[slot].hitPoints = 70;
                    actors[slot].maxHp = 70;
                }

                if (type == typeArcher) {
                    actors[slot].team = 2;
                    actors[slot].drawOffsetX = 20;
                    actors[slot].hitPoints = 150;
                    actors[slot].maxHp = 150;
                }

                if (type == typeGiant) {
                    actors[slot].team = 2;
                    actors[slot].drawOffsetX = 20;
                    actors[slot].hitPoints = 200;
                    actors[slot].maxHp = 200;
                }

                if (type == typeCrate) {
                    actors[slot].team = 2;
                    actors[slot].drawOffsetX = 20;
                    actors[slot].hitPoints = 20;
                    // A crate's slotIndex is its actor slot, not spawnSeq, so releasing it clears
                    // slotUsed at that slot number.
                    actors[slot].slotIndex = slot;
                    actors[slot].flagged = true;
                }

                // stateCrateOpen and stateCrateSwap are also accepted as spawn types.
                if (type == stateCrateOpen) {
                    actors[slot].team = 2;
                    actors[slot].drawOffsetX = 20;
                    actors[slot].holdFlag = 1;
                    actors[slot].flagged = true;
                }

                if (type == stateCrateSwap) {
                    actors[slot].team = 2;
                    actors[slot].drawOffsetX = 20;
                    actors[slot].holdFlag = 1;
                    actors[slot].flagged = true;
                }

                // Enemies start facing left, toward a player who enters from the left.
                if (actors[slot].team == 2) {
                    actors[slot].facing = -1;
                }
                // Every spawn starts in stateDormant, which keeps it inert until activated.
                setActorState(actors[slot], stateDormant);

                // actorCount grows to the highest slot used.
                if (slot >= actorCount) {
                    actorCount = slot;
                }
                return slot;
            }
        }
        return 0;
    }

    /**
     * Bucket-sorts actors by posY, so lower rows draw later and appear in front. Each actor goes
     * to bucket (posY - cameraY - 30) / 2, clamped to 0..90, or to the next free bucket if that
     * one is taken. The array has 30 spare entries past 90 for this probing.
     */
    public void buildDrawOrder() {
        if (guardKey2 != SplashCanvas.keys[2]) {
            return;
        }

        byte[] order = new byte[90 + maxActors + 1];
        int top = cameraY + 30;
        int bucketSize = 2;

        // Clears the previous order.
        for (int slot = 1; slot <= slotCount; slot++) {
            sortedSlots[slot] = 0;
        }

        for (int slot = 1; slot <= actorCount; slot++) {
            // Example: with cameraY 50, posY 210 gives bucket 65; a second actor at posY 211 also
            // gives 65 and moves on to 66.
            int bucket = (actors[slot].posY - top) / bucketSize;

            if (bucket < 0) {
                bucket = 0;
            }

            if (bucket > 90) {
                bucket = 90;
            }

            for (; order[bucket] > 0; bucket++) {
            }
            order[bucket] = (byte) slot;
        }
        sortedCount = 0;

        // Buckets are read in ascending order into sortedSlots, with the count capped at
        // slotCount.
        for (int slot = 1; slot < 90 + maxActors; slot++) {
            if (order[slot] > 0) {
                sortedCount++;

                if (sortedCount > slotCount) {
                    sortedCount = slotCount;
                }
                sortedSlots[sortedCount] = order[slot];
            }
        }
    }

    /**
     * score is shown by drawScoreDigits and is zeroed by restartGame and on every game-over frame.
     */
    public void addScore(int amount) {
        if (guardKey2 != SplashCanvas.keys[2]) {
            return;
        }

        score += amount;
    }

    /**
     * Draws a left-facing sprite. paint passes x = posX - cameraX + drawOffsetX, so the mirrored
     * image's right edge sits drawOffsetX right of posX, matching the left edge of the unmirrored
     * draw.
     */
    private void drawSprite(Graphics graphics, Image image, int x, int y) {
        if (guardKey3 != SplashCanvas.keys[3]) {
            return;
        }
        // The image is mirrored horizontally, and its bottom-right corner is pinned at (x, y).
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y,
                Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Returns to the title screen with titleState 1. Unless leavingGame is set, it first rebuilds
     * level 1 and resets lives to 2, along with the score, items and keys. It is called on the
     * first frame and 80 frames into the victory sequence.
     */
    public void restartGame() {
        if (guardKey5 != SplashCanvas.keys[5]) {
            return;
        }
        if (!leavingGame) {
            startLevel(1);
            livesLeft = 2;
            score = 0;
            heldItem = 0;
            previousItem = 0;
            specialActive = false;
            airborne = false;
            // Clearing the key flags stops a key held across the reset from acting in the new
            // game.
            resetInputFlags();
        }
        titleState = 1;
    }

    /**
     * Draws the text nine times to outline it: grey 2 pixels out in four directions, dark blue 1
     * pixel out, then light blue on top. It leaves light blue as the current colour, so a colour
     * set just before the call does not reach the text.
     */
    private void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor) {
        if (guardKey3 != SplashCanvas.keys[3]) {
            return;
        }
        graphics.setColor(100, 100, 100);
        graphics.drawString(text, x - 2, y, anchor);
        graphics.drawString(text, x + 2, y, anchor);
        graphics.drawString(text, x, y - 2, anchor);
        graphics.drawString(text, x, y + 2, anchor);
        graphics.setColor(0, 0, 129);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(199, 218, 243);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Each call is one frame. The in-game menu draws straight to the screen and advances nothing.
     * Otherwise the counters advance and one of four phases draws into backBuffer: image loading,
     * first-frame setup, the title, or a game step. Overlays for fades, banners, death and game
     * over follow, the buffer is copied to the screen, and item and special effects are drawn on
     * top.
     */
    public void paint(Graphics graphics) {

        if (guardKey1 != SplashCanvas.keys[1]) {
            return;
        }

        // A pending request flips paused once.
        if (pauseRequested) {
            pauseRequested = false;
            paused = !paused;
            controller.repaint();
        }

        if (inMenu) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // The title image is drawn centred 90 left and 100 up from the middle of the screen.
            graphics.drawImage(images[1], screenWidth / 2 - 90, screenHeight / 2 - 100, Graphics.TOP | Graphics.LEFT);

            // Draws the previous, selected and next labels, wrapping by modulo, so selection 0
            // gives items 4, 0 and 1. The clip band runs from y 244 to 259: it shows the middle
            // row, drawn at 243, while the rows at 227 and 259 fall almost entirely outside it.
            for (int idx = subMenuSel - 1; idx < subMenuSel + 2; idx++) {
                menuScrollA = subMenuSel * 13;
                graphics.setColor(255, 255, 255);
                graphics.setClip(0, screenHeight * 2 / 3 + 1 + menuOffsetY, screenWidth, 16);

                if ((subMenuSel - 1 + subMenuItems.length) % subMenuItems.length != 2) {
                    drawOutlinedText(graphics, subMenuItems[(subMenuSel - 1 + subMenuItems.length) % subMenuItems.length],
                            screenWidth / 2, screenHeight * 2 / 3 - 16 + menuOffsetY, Graphics.TOP | Graphics.HCENTER);
                } else if (controller.running) {
                    drawOutlinedText(graphics,
                            subMenuItems[(subMenuSel - 1 + subMenuItems.length)
                                    % subMenuItems.length] + " ",
                            screenWidth / 2, screenHeight * 2 / 3 - 16 + menuOffsetY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawOutlinedText(graphics,
                            subMenuItems[(subMenuSel - 1 + subMenuItems.length)
                                    % subMenuItems.length] + " ",
                            screenWidth / 2, screenHeight * 2 / 3 - 16 + menuOffsetY, Graphics.TOP | Graphics.HCENTER);
                }
                graphics.setColor(0, 0, 0);

                if ((subMenuSel + subMenuItems.length) % subMenuItems.length != 2) {
                    drawOutlinedText(graphics, subMenuItems[(subMenuSel + subMenuItems.length) % subMenuItems.length],
                            screenWidth / 2, screenHeight * 2 / 3 + menuOffsetY, Graphics.TOP | Graphics.HCENTER);
                } else if (controller.running) {
                    drawOutlinedText(graphics,
                            subMenuItems[(subMenuSel + subMenuItems.length)
                                    % subMenuItems.length] + " ",
                            screenWidth / 2, screenHeight * 2 / 3 + menuOffsetY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawOutlinedText(graphics,
                            subMenuItems[(subMenuSel + subMenuItems.length)
                                    % subMenuItems.length] + " ",
                            screenWidth / 2, screenHeight * 2 / 3 + menuOffsetY, Graphics.TOP | Graphics.HCENTER);
                }
                graphics.setColor(255, 255, 255);

                if ((subMenuSel + subMenuItems.length + 1) % subMenuItems.length != 2) {
                    drawOutlinedText(graphics,
                            subMenuItems[(subMenuSel + subMenuItems.length + 1)
                                    % subMenuItems.length],
                            screenWidth / 2, screenHeight * 2 / 3 + 16 + menuOffsetY, Graphics.TOP | Graphics.HCENTER);
                } else if (controller.running) {
                    drawOutlinedText(graphics,
                            subMenuItems[(subMenuSel + subMenuItems.length + 1)
                                    % subMenuItems.length] + " ",
                            screenWidth / 2, screenHeight * 2 / 3 + 16 + menuOffsetY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawOutlinedText(graphics,
                            subMenuItems[(subMenuSel + subMenuItems.length + 1)
                                    % subMenuItems.length] + " ",
                            screenWidth / 2, screenHeight * 2 / 3 + 16 + menuOffsetY, Graphics.TOP | Graphics.HCENTER);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            graphics.setColor(0, 0, 0);

            // Arrows are drawn on every other menu frame.
            if (!blinkToggle) {
                graphics.drawImage(leftArrow, 46, screenHeight * 2 / 3 + menuOffsetY, 0);
                graphics.drawImage(rightArrow, 125, screenHeight * 2 / 3 + menuOffsetY, 0);
                blinkToggle = true;
            } else {
                blinkToggle = false;
            }
            graphics.setColor(255, 255, 255);
        } else {

            // Counters tick only outside the menu, so opening it freezes every timer.
            frameCount++;
            tickTwo++;

            if (tickTwo > 2) {
                tickTwo = 1;
            }
            tickFive++;

            if (tickFive > 5) {
                tickFive = 1;
            }
            tickEight++;

            if (tickEight > 8) {
                tickEight = 1;
            }
            tickTen++;

            if (tickTen > 10) {
                tickTen = 1;
            }
            tickTwelve++;

            if (tickTwelve > 12) {
                tickTwelve = 1;
            }
            tickTwenty++;

            if (tickTwenty > 20) {
                tickTwenty = 1;
            }
            tickThirty++;

            if (tickThirty > 30) {
                tickThirty = 1;
            }
            tickForty++;

            if (tickForty > 40) {
                tickForty = 1;
            }
            tickFifty++;

            if (tickFifty > 50) {
                tickFifty = 1;
            }
            tickHundred++;

            if (tickHundred > 100) {
                tickHundred = 1;
            }
            tickTwoHundred++;

            if (tickTwoHundred > 200) {
                tickTwoHundred = 1;
            }
            // animStep is 0 on tickTwenty 1..7, 1 on 8..14 and 2 on 15..20.
            animStep = 0;

            if (tickTwenty > 7) {
                animStep = 1;
            }

            if (tickTwenty > 14) {
                animStep = 2;
            }
            // The walking player sprite alternates every 4 frames: offset heldItem on tickEight
            // 1..4, then offset 1 with no item or heldItem + 1 while holding 17, 90 or 97.
            walkImageOffset = heldItem;

            if (tickEight > 4) {
                if (heldItem != 17 && heldItem != 90 && heldItem != 97) {
                    walkImageOffset = 1;
                } else {
                    walkImageOffset = heldItem + 1;
                }
            }

            if (cooldown > 0) {
                cooldown--;
            }

            // Loading phase from frame 2: one loadImages batch per frame while the bar grows 15
            // pixels, capped at the screen width minus half the logo width. It then returns
            // without running game logic. It reads images[10], so the logo loaded on frame 1 must
            // be present.
            if (!imagesLoaded && frameCount > 1) {
                loadImages();
                backGraphics.setColor(0x626466);
                backGraphics.fillRect(25, (screenHeight / 2) + 40, screenWidth - images[10].getWidth() / 2, 10);
                backGraphics.setColor(0x00ab9d);
                backGraphics.fillRect(26, (screenHeight / 2) + 41, loadProgress, 8);
                loadProgress += 15;

                if (loadProgress > screenWidth - images[10].getWidth() / 2) {
                    loadProgress = (short) (screenWidth - images[10].getWidth() / 2);
                }
                backGraphics.setColor(0);
                graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            }

            // In practice this block draws only on frame 1, since from frame 2 the loading branch
            // above runs until every image is in. It allocates every record and the back buffer
            // before restartGame builds level 1, an order that matters because startLevel releases
            // every record.
            if (frameCount <= 2) {
                if (frameCount == 1) {
                    this.sharedBuffer = new SharedBuffer();

                    for (int idx = 0; idx <= maxHits; idx++) {
                        hits[idx] = new Hitbox();
                    }

                    for (int idx = 0; idx <= maxActors; idx++) {
                        actors[idx] = new Actor();
                    }

                    for (int idx = 0; idx <= maxBlocks; idx++) {
                        blocks[idx] = new Actor();
                    }
                    random = new Random();
                    backBuffer = Image.createImage(screenWidth, screenHeight);
                    backGraphics = backBuffer.getGraphics();
                    restartGame();
                    // The logo is loaded after restartGame and drawn below on this same frame.
                    images[10] = loadImage("/logo.png");
                }
                backGraphics.drawImage(images[10], screenWidth / 2, screenHeight / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
                backGraphics.setColor(0x626466);
                backGraphics.fillRect(33, (screenHeight / 2) + 40, screenWidth - 60, 10);
                backGraphics.setColor(0x00ab9d);
                backGraphics.fillRect(34, (screenHeight / 2) + 41, loadProgress, 8);
                // Starts the bar at 5 pixels; the loading phase continues it from there.
                loadProgress += 5;

                if (loadProgress > screenWidth - 60) {
                    loadProgress = (short) (screenWidth - 60);
                }
                backGraphics.setColor(0xffffff);

            } else if (titleState > 0) {
                // restartGame leaves titleState at 1, so the first title frame locks input for 20
                // frames and ends the ready countdown.
                if (titleState == 1) {
                    inputLock = 20;
                    readyCountdown = 0;
                }

                // Pinning the value at 99, plus the ++ at the end of the title block, keeps
                // titleState at 100 frame after frame. The title therefore holds until something
                // sets a value above 100.
                if (titleState > 0 && titleState <= 100) {
                    titleState = 99;
                    // Background phases keep scrolling while the title shows.
                    this.bgOffsetA--;

                    if (this.bgOffsetA < -90) {
                        this.bgOffsetA += 90;
                    }
                    this.bgOffsetB -= 2;

                    if (this.bgOffsetB < -300) {
                        this.bgOffsetB += 300;
                    }
                    bgOffsetC -= 3;

                    if (bgOffsetC < -200) {
                        bgOffsetC += 200;
                    }
                    backGraphics.setColor(0, 0, 0);
                    backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    backGraphics.drawImage(images[1], 0, 0, 0);
                    // The same three-row clipped menu as the in-game one, drawn into the back
                    // buffer.
                    for (int idx = mainMenuSel - 1; idx < mainMenuSel + 2; idx++) {

                        menuScrollB = mainMenuSel * 13;

                        backGraphics.setClip(0, screenHeight * 2 / 3 + 1 + menuOffsetY, screenWidth, 16);

                        if ((mainMenuSel - 1 + mainMenuItems.length) % mainMenuItems.length != 1) {
                            drawOutlinedText(backGraphics,
                                    mainMenuItems[(mainMenuSel - 1 + mainMenuItems.length)
                                            % mainMenuItems.length],
                                    screenWidth / 2, screenHeight * 2 / 3 - 16 + menuOffsetY,
                                    Graphics.TOP | Graphics.HCENTER);
                        } else if (controller.running) {
                            drawOutlinedText(backGraphics,
                                    mainMenuItems[(mainMenuSel - 1 + mainMenuItems.length)
                                            % mainMenuItems.length] + " ",
                                    screenWidth / 2, screenHeight * 2 / 3 - 16 + menuOffsetY,
                                    Graphics.TOP | Graphics.HCENTER);
                        } else {
                            drawOutlinedText(backGraphics,
                                    mainMenuItems[(mainMenuSel - 1 + mainMenuItems.length)
                                            % mainMenuItems.length] + " ",
                                    screenWidth / 2, screenHeight * 2 / 3 - 16 + menuOffsetY,
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                        backGraphics.setColor(0, 0, 0);

                        if ((mainMenuSel + mainMenuItems.length) % mainMenuItems.length != 1) {
                            drawOutlinedText(backGraphics,
                                    mainMenuItems[(mainMenuSel + mainMenuItems.length)
                                            % mainMenuItems.length],
                                    screenWidth / 2, screenHeight * 2 / 3 + menuOffsetY,
                                    Graphics.TOP | Graphics.HCENTER);
                        } else if (controller.running) {
                            drawOutlinedText(backGraphics,
                                    mainMenuItems[(mainMenuSel + mainMenuItems.length)
                                            % mainMenuItems.length] + " ",
                                    screenWidth / 2, screenHeight * 2 / 3 + menuOffsetY,
                                    Graphics.TOP | Graphics.HCENTER);
                        } else {
                            drawOutlinedText(backGraphics,
                                    mainMenuItems[(mainMenuSel + mainMenuItems.length)
                                            % mainMenuItems.length] + " ",
                                    screenWidth / 2, screenHeight * 2 / 3 + menuOffsetY,
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                        backGraphics.setColor(255, 255, 255);

                        if ((mainMenuSel + mainMenuItems.length + 1) % mainMenuItems.length != 1) {
                            drawOutlinedText(backGraphics,
                                    mainMenuItems[(mainMenuSel + mainMenuItems.length + 1)
                                            % mainMenuItems.length],
                                    screenWidth / 2, screenHeight * 2 / 3 + 16 + menuOffsetY,
                                    Graphics.TOP | Graphics.HCENTER);
                        } else if (controller.running) {
                            drawOutlinedText(backGraphics,
                                    mainMenuItems[(mainMenuSel + mainMenuItems.length + 1)
                                            % mainMenuItems.length] + " ",
                                    screenWidth / 2, screenHeight * 2 / 3 + 16 + menuOffsetY,
                                    Graphics.TOP | Graphics.HCENTER);
                        } else {
                            drawOutlinedText(backGraphics,
                                    mainMenuItems[(mainMenuSel + mainMenuItems.length + 1)
                                            % mainMenuItems.length] + " ",
                                    screenWidth / 2, screenHeight * 2 / 3 + 16 + menuOffsetY,
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                        backGraphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    backGraphics.setColor(0, 0, 0);

                    if (!blinkToggle) {
                        backGraphics.drawImage(leftArrow, 85, screenHeight * 2 / 3 + menuOffsetY, 0);
                        backGraphics.drawImage(rightArrow, 149, screenHeight * 2 / 3 + menuOffsetY, 0);
                        blinkToggle = true;
                    } else {
                        blinkToggle = false;
                    }
                    backGraphics.setColor(255, 255, 255);
                }

                // Leave-title sequence counting up from 101: a fade starts at 101, and at 120
                // level 1 is rebuilt unless leavingGame is set.
                if (titleState > 100) {
                    if (titleState == 101) {
                        fadeTimer = 1;
                    }

                    if (titleState == 120 && !leavingGame) {
                        startLevel(1);
                    }
                }

                if (titleState > 0) {
                    titleState++;
                }

            } else {
                // Game step. While the camera follows the player and the end has not been reached,
                // cameraX may not pass cameraGoal.
                if (cameraX > cameraGoal && cameraSpeed == 0 && bossSpawned < 1) {
                    cameraX = cameraGoal;
                }

                // Passing the lock point replays the script, spawning the entries now in range.
                if (cameraX > cameraLockX) {
                    loadLevel(levelIndex + 1);
                }

                // Every tenth frame, once no awake enemies remain and the camera is within 100 of
                // the goal, the goal moves 150 past the lock point, or to cameraMaxX near the end.
                // Example: a lock point of 200 moves the goal to 350.
                if (tickTen == 6 && countActiveEnemies() < 1 && cameraX + 100 > cameraGoal) {
                    cameraGoal = cameraLockX + 150;

                    if (cameraGoal + 100 >= cameraMaxX) {
                        cameraGoal = cameraMaxX;
                    }
                }

                // Scroll distance since the last frame, used for parallax.
                cameraDelta = cameraX - lastCameraX;
                lastCameraX = cameraX;

                if (levelNumber == 1) {
                    // Level 1 clears images 10 and 46 (logo.png and second.png) on every frame.
                    // Its 89-wide tiles scroll at half the camera speed, with the phase kept in
                    // -89..0; a 10-unit scroll moves them 5.
                    images[10] = null;
                    images[46] = null;
                    this.bgOffsetA -= cameraDelta / 2;

                    if (this.bgOffsetA < -89) {
                        this.bgOffsetA += 89;
                    }

                    if (this.bgOffsetA > 0) {
                        this.bgOffsetA -= 89;
                    }

                    for (int bgX = this.bgOffsetA; bgX <= screenWidth; bgX += 89) {
                        backGraphics.drawImage(images[28], bgX, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // Level 2 tiles images[25] 80 wide.
                if (levelNumber == 2) {
                    this.bgOffsetA -= cameraDelta / 2;

                    if (this.bgOffsetA < -80) {
                        this.bgOffsetA += 80;
                    }

                    if (this.bgOffsetA > 0) {
                        this.bgOffsetA -= 80;
                    }

                    for (int bgX = this.bgOffsetA; bgX <= screenWidth; bgX += 80) {
                        backGraphics.drawImage(images[25], bgX, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }

                if (levelNumber == 3) {
                    this.bgOffsetA -= cameraDelta / 2;

                    if (this.bgOffsetA < -89) {
                        this.bgOffsetA += 89;
                    }

                    if (this.bgOffsetA > 0) {
                        this.bgOffsetA -= 89;
                    }

                    for (int bgX = this.bgOffsetA; bgX <= screenWidth; bgX += 89) {
                        backGraphics.drawImage(images[26], bgX, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // Level 4 layers two tile rows, 72 and 176 wide, both at half the camera speed.
                if (levelNumber == 4) {
                    this.bgOffsetA -= cameraDelta / 2;

                    if (this.bgOffsetA < -72) {
                        this.bgOffsetA += 72;
                    }

                    if (this.bgOffsetA > 0) {
                        this.bgOffsetA -= 72;
                    }

                    for (int bgX = this.bgOffsetA; bgX <= screenWidth; bgX += 72) {
                        backGraphics.drawImage(images[29], bgX, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    this.bgOffsetB -= cameraDelta / 2;

                    if (this.bgOffsetB < -176) {
                        this.bgOffsetB += 176;
                    }

                    if (this.bgOffsetB > 0) {
                        this.bgOffsetB -= 176;
                    }

                    for (int bgX = this.bgOffsetB; bgX <= screenWidth; bgX += 176) {
                        backGraphics.drawImage(images[27], bgX, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // Blocks draw in slot order, behind every fighter. A released block has imageIndex
                // 0 and draws the blank image.
                for (int idx = 1; idx <= blockCount; idx++) {
                    backGraphics.drawImage(images[blocks[idx].imageIndex],
                            blocks[idx].posX - blocks[idx].drawOffsetX - cameraX,
                            blocks[idx].posY - blocks[idx].drawOffsetY - cameraY, Graphics.TOP | Graphics.LEFT);
                }

                // The depth order is rebuilt only on frame 1 of the 5-frame cycle (tickFive).
                // Actors spawned in between are not drawn until the next rebuild.
                if (tickFive == 1) {
                    buildDrawOrder();
                }
                int playerIdx = this.playerIndex;

                // One pass per actor in depth order: count down invulnerability, move, draw,
                // steer, then run the state step.
                for (int idx = 1; idx <= sortedCount; idx++) {
                    byte slot = sortedSlots[idx];

                    // Idle records (state 0) are skipped entirely.
                    if (actors[slot].state > 0) {
                        if (actors[slot].invuln > 0) {
                            actors[slot].invuln--;
                        }

                        // Velocities set on the previous frame move the actor now. x and y are
                        // tried separately, and each is undone if it lands on a floor higher than
                        // the actor (a smaller value), so the actor slides along walls. Example:
                        // moving diagonally into a wall on the right keeps the y part.
                        actors[slot].posX += actors[slot].velX;

                        if (terrain[actors[slot].posX / cellWidth][actors[slot].posY
                                / cellHeight] * cellHeight < actors[slot].altitude) {
                            actors[slot].posX -= actors[slot].velX;
                        }
                        actors[slot].posY += actors[slot].velY;

                        if (terrain[actors[slot].posX / cellWidth][actors[slot].posY
                                / cellHeight] * cellHeight < actors[slot].altitude) {
                            actors[slot].posY -= actors[slot].velY;
                        }

                        // Facing 0 or 1 draws unmirrored with the left edge at posX - drawOffsetX.
                        // altitude is added to the screen y, so a negative altitude lifts the
                        // sprite.
                        if (actors[slot].facing >= 0) {
                            backGraphics.drawImage(images[actors[slot].imageIndex],
                                    actors[slot].posX - actors[slot].drawOffsetX - cameraX,
                                    actors[slot].posY - actors[slot].drawOffsetY
                                    - images[actors[slot].imageIndex].getHeight() + actors[slot].altitude - cameraY,
                                    Graphics.TOP | Graphics.LEFT);
                        } else {
                            // Facing -1 draws mirrored, with the bottom edge at the same y as in
                            // the unmirrored case.
                            drawSprite(backGraphics, images[actors[slot].imageIndex],
                                    actors[slot].posX - cameraX + actors[slot].drawOffsetX,
                                    actors[slot].posY + actors[slot].altitude - cameraY - actors[slot].drawOffsetY);
                        }

                        // An enemy in its home state has a state equal to its type code, above
                        // 300, so these branches steer it. The arguments are its base step sizes.
                        if (actors[slot].state > 300) {

                            if (actors[slot].state == typeBoss) {
                                steerActor(actors[slot], 2, 2);
                            }

                            if (actors[slot].state == typeSoldier) {
                                steerActor(actors[slot], 2, 1);
                            }

                            if (actors[slot].state == typeTank) {
                                steerActor(actors[slot], 4, 4);
                            }

                            if (actors[slot].state == typeGuard) {
                                steerActor(actors[slot], 2, 2);
                            }

                            if (actors[slot].state == typeArcher) {
                                steerActor(actors[slot], 2, 2);
                            }

                            if (actors[slot].state == typeGiant) {
                                steerActor(actors[slot], 2, 2);
                            }
                        }

                        // Timed action states. Each one counts its frames in stateTick and returns
                        // to normal with setActorState(actor, actor.type) when done.
                        if (actors[slot].state >= 200) {
                            // Grabbing a crate locks controls for five frames. On tick 3 an
                            // opponent less than 80 across and 10 in depth away starts the strike
                            // cycle. Its timer reaches 2 that same frame and spawns the only box
                            // before the state ends on tick 5.
                            if (actors[slot].state == statePickUp) {
                                attackActive = true;
                                controlEnabled = false;
                                actors[slot].stateTick++;

                                if (actors[slot].stateTick > 2 && actors[slot].stateTimer < 1) {
                                    for (int other = 1; other <= actorCount; other++) {
                                        if (actors[other].posX + 80 > actors[slot].posX
                                                && actors[other].posX - 80 < actors[slot].posX
                                                && actors[other].posY + 10 > actors[slot].posY
                                                && actors[other].posY - 10 < actors[slot].posY
                                                && actors[slot].team == 3 - actors[other].team) {
                                            actors[slot].stateTimer = 1;
                                        }
                                    }
                                }

                                actors[slot].imageIndex = actors[slot].baseImage + 14;

                                if (actors[slot].stateTimer > 0) {

                                    actors[slot].stateTimer++;

                                    if (actors[slot].stateTimer > 9) {
                                        actors[slot].stateTimer = 0;
                                    }

                                    if (actors[slot].stateTimer == 2 || actors[slot].stateTimer == 5) {
                                        spawnHitbox(actors[slot].posX + actors[slot].facing * 25, actors[slot].posY,
                                                actors[slot].altitude - 20, actors[slot].team);
                                    }
                                }

                                if (actors[slot].stateTick == 5) {
                                    attackActive = false;
                                    controlEnabled = true;
                                    setActorState(actors[slot], actors[slot].type);
                                }
                            }

                            if (actors[this.playerIndex].state == stateWin) {
                                actors[this.playerIndex].stateTick++;
                                actors[this.playerIndex].imageIndex = actors[this.playerIndex].baseImage + 17;

                                if (actors[this.playerIndex].stateTick > 2) {
                                    actors[this.playerIndex].imageIndex = actors[this.playerIndex].baseImage + 18;
                                }

                                if (actors[this.playerIndex].stateTick > 5) {
                                    actors[this.playerIndex].imageIndex = actors[this.playerIndex].baseImage + 17;
                                }

                                if (actors[this.playerIndex].stateTick > 16) {
                                    actors[this.playerIndex].imageIndex = actors[this.playerIndex].baseImage + 17;
                                }
                            }

                            // Opening crate: tick 1 picks the item from variant and hops 20 up,
                            // tick 3 drops back, and tick 5 shows the item image 181..184. The
                            // crate then stays in this state until grabbed.
                            if (actors[slot].state == stateCrateOpen) {
                                actors[slot].stateTick++;

                                if (actors[slot].stateTick == 1) {

                                    if (actors[slot].variant == 1) {
                                        crateItem = 17;
                                    } else if (actors[slot].variant == 2) {
                                        crateItem = 90;
                                    } else if (actors[slot].variant == 3) {
                                        crateItem = 97;
                                    } else if (actors[slot].variant == 4) {
                                        crateItem = 0;
                                    }
                                }

                                if (actors[slot].stateTick == 1) {
                                    actors[slot].posY -= 20;
                                    actors[slot].imageIndex = 44;
                                }

                                if (actors[slot].stateTick == 3) {
                                    actors[slot].posY += 20;
                                    actors[slot].imageIndex = 45;
                                }

                                if (actors[slot].stateTick == 5) {
                                    if (crateItem == 17) {
                                        actors[slot].imageIndex = 181;
                                    } else if (crateItem == 90) {
                                        actors[slot].imageIndex = 182;
                                    } else if (crateItem == 97) {
                                        actors[slot].imageIndex = 183;
                                    } else if (crateItem == 0) {
                                        actors[slot].imageIndex = 184;
                                    }
                                }
                            }

                            if (actors[slot].state == stateCrateSwap) {
                                actors[slot].stateTick++;

                                // swapDone turns true after two frames; the swap itself runs only
                                // on the first frame.
                                if (actors[slot].stateTick > 2) {
                                    swapDone = true;
                                }

                                // On the first swap frame the picked-up item becomes heldItem.
                                // The crate then shows the item the player held before
                                // (previousItem), so items swap. Picking up 184 while holding nothing
                                // counts toward storedSpecials, which the stateKnock special
                                // spends.
                                if (actors[slot].stateTick < 2) {
                                    itemHits = 0;

                                    if (actors[slot].imageIndex == 181) {
                                        heldItem = 17;
                                    } else if (actors[slot].imageIndex == 182) {
                                        heldItem = 90;
                                    } else if (actors[slot].imageIndex == 183) {
                                        heldItem = 97;
                                    } else if (actors[slot].imageIndex == 184) {
                                        heldItem = 0;
                                    }
                                    int swapImage = -10;

                                    if (previousItem == 17) {
                                        swapImage = 181;
                                    } else if (previousItem == 90) {
                                        swapImage = 182;
                                    } else if (previousItem == 97) {
                                        swapImage = 183;
                                    } else if (previousItem == 0) {
                                        swapImage = 0;
                                    }

                                    if (heldItem == 0 && actors[slot].imageIndex == 184) {
                                        storedSpecials++;
                                    }
                                    // An empty previousItem gives image 0, so the crate shows
                                    // nothing and the repeat-grab test cannot pass on it.
                                    actors[slot].imageIndex = swapImage;
                                    previousItem = heldItem;
                                    swapDone = false;
                                }
                            }

                            // Spin: dash 8 per frame for ticks 1..4, then leap with vSpeed -10 at
                            // 6 across, with gravity adding 1 per frame (2 after tick 10) until
                            // the altitude passes the floor. From flat ground the leap peaks at
                            // -39 on tick 12 and lands on tick 19. While a delay holds stateTick
                            // negative, none of these steps fire.
                            if (actors[slot].state == stateSpin) {
                                actors[slot].stateTick++;
                                actors[slot].imageIndex = actors[slot].baseImage + 6;

                                if (actors[slot].stateTick > 0 && actors[slot].stateTick < 5) {
                                    actors[slot].velX = actors[slot].facing * 8;
                                    actors[slot].imageIndex = actors[slot].baseImage + animStep;
                                }

                                if (actors[slot].stateTick == 5) {
                                    actors[slot].vSpeed = -10;
                                    actors[slot].velX = actors[slot].facing * 6;
                                }

                                if (actors[slot].stateTick > 5) {
                                    actors[slot].vSpeed++;

                                    if (actors[slot].stateTick > 10) {
                                        actors[slot].vSpeed++;
                                    }
                                    actors[slot].altitude += actors[slot].vSpeed;
                                    actors[slot].imageIndex = actors[slot].baseImage + 6;

                                    if (actors[slot].stateTick > 8) {
                                        actors[slot].imageIndex = actors[slot].baseImage + 7;
                                    }

                                    if (actors[slot].stateTick > 11) {
                                        actors[slot].imageIndex = actors[slot].baseImage + 8;
                                    }
                                    int cellH = terrain[actors[slot].posX / cellWidth][actors[slot].posY / cellHeight]
                                            * cellHeight;

                                    if (actors[slot].altitude > cellH) {
                                        actors[slot].altitude = cellH;
                                        setActorState(actors[slot], actors[slot].type);
                                    }

                                    // One strike, at tick 9: 60 across and 50 in height, with 100
                                    // stagger and 20 damage.
                                    if (actors[slot].stateTick == 9) {

                                        int hitIdx = spawnHitbox(actors[slot].posX + actors[slot].facing * 25,
                                                actors[slot].posY, actors[slot].altitude - 20, actors[slot].team);
                                        hits[hitIdx].halfW = 30;
                                        hits[hitIdx].halfD = 25;
                                        hits[hitIdx].healthDamage = 100;
                                        hits[hitIdx].hpDamage = 20;
                                    }
                                }
                            }

                            // Roll: frame 11, then frames 12 and 13 alternating every two ticks
                            // (stateTick % 4 / 2 gives 0,0,1,1). 5 turns it into a roll attack,
                            // and the directional keys end it.
                            if (actors[slot].state == stateRoll) {
                                actors[slot].stateTick++;
                                actors[slot].imageIndex = actors[slot].baseImage + 11;

                                if (actors[slot].stateTick > 2) {
                                    actors[slot].imageIndex
                                            = actors[slot].baseImage + 12 + actors[slot].stateTick % 4 / 2;
                                }

                                if ((slot == this.playerIndex) && keyDigit5) {
                                    setActorState(actors[slot], stateRollAttack);
                                }

                                if (slot == this.playerIndex && keyDigit6 || keyDigit2 || keyDigit4 || keyDigit6
                                        || keyDigit8 || keyUp || keyDown || keyLeft || keyRight) {
                                    setActorState(actors[slot], actors[slot].type);
                                }

                                // Strikes 60 ahead on ticks 3 and 10. Type codes typeTank and
                                // above stagger harder (50), and typeArcher and above reach 80
                                // across.
                                if (actors[slot].stateTick == 3 || actors[slot].stateTick == 10) {
                                    int hitIdx = spawnHitbox(actors[slot].posX + actors[slot].facing * 60,
                                            actors[slot].posY, actors[slot].altitude - 20, actors[slot].team);
                                    if (actors[slot].type >= typeTank) {
                                        hits[hitIdx].healthDamage = 50;
                                    }

                                    if (actors[slot].type >= typeArcher) {
                                        hits[hitIdx].halfW = 40;
                                    }
                                }
                                // Snaps altitude to the floor when the floor is one of the heights
                                // 0, -20, -40 or -60.
                                int cellH = terrain[actors[slot].posX / cellWidth][actors[slot].posY / cellHeight]
                                        * cellHeight;

                                if (cellH == -40) {
                                    actors[slot].altitude = -40;
                                } else if (cellH == -20) {
                                    actors[slot].altitude = -20;
                                } else if (cellH == 0) {
                                    actors[slot].altitude = 0;
                                } else if (cellH == -60) {
                                    actors[slot].altitude = -60;
                                }
                            }

                            // Stagger: knocked back 3 per frame away from the hitter for ticks
                            // 1..3 while shaking 1 up and down, then back to normal after tick 7;
                            // a new hit restarts it. When the stagger meter is empty the actor
                            // falls. From 100, player boxes of 41 empty it on the third hit: 59,
                            // 18, -23.
                            if (actors[slot].state == stateStagger) {
                                if (slot == this.playerIndex) {
                                    playerVisible = false;
                                }

                                // During a knock special, every staggered actor falls at once.
                                if (specialActive) {
                                    setActorState(actors[slot], stateFall);
                                }
                                actors[slot].stateTick++;
                                actors[slot].velX = 0;

                                if (actors[slot].stateTick < 4) {
                                    actors[slot].velX = -actors[slot].facing * 3;
                                }

                                if (actors[slot].stateTick < 4) {
                                    if (tickTwo == 1) {
                                        actors[slot].altitude--;
                                    } else {
                                        actors[slot].altitude++;
                                    }
                                }

                                if (actors[slot].stateTick > 5 && actors[slot].stateTick > 7) {
                                    playerVisible = true;
                                    setActorState(actors[slot], actors[slot].type);
                                }

                                if (actors[slot].health <= 0) {
                                    playerVisible = true;
                                    setActorState(actors[slot], stateFall);
                                    checkLevelComplete();
                                }
                            }

                            if ((lastHitHp > 0 && attackHit && actors[slot].type == typeSoldier
                                    || actors[slot].type == typeTank) || actors[slot].type == typeGuard
                                    || actors[slot].type == typeArcher || actors[slot].type == typeGiant || actors[slot].type == typeBoss) {
                                // Enemy health bar: the portrait strip is shifted left 24 per type
                                // behind a 24x16 clip at (5, 45), and the bar fills lastHitHp * 40
                                // / lastHitMax pixels, clamped to 0..40. Example: a soldier hit at
                                // 20 shows 20 pixels, and a boss above 40 shows a full bar.
                                int iconOffset = -200;

                                if (lastHitType == typeBoss) {
                                    iconOffset = 0;
                                    lastHitMax = 40;
                                } else if (lastHitType == typeSoldier) {
                                    iconOffset = -24;
                                    lastHitMax = 40;
                                } else if (lastHitType == typeTank) {
                                    iconOffset = -48;
                                    lastHitMax = 100;
                                } else if (lastHitType == typeGuard) {
                                    iconOffset = -72;
                                    lastHitMax = 100;
                                } else if (lastHitType == typeArcher) {
                                    iconOffset = -96;
                                    lastHitMax = 100;
                                } else if (lastHitType == typeGiant) {
                                    iconOffset = -120;
                                    lastHitMax = 100;
                                }
                                backGraphics.setClip(5, 45, 24, 16);
                                backGraphics.drawImage(images[200], 5 + iconOffset, 45, 0);
                                backGraphics.setClip(0, 0, screenWidth, screenHeight);

                                int barX = 42, barY = 80;
                                int barW = 40, barFill = lastHitHp * barW / lastHitMax;

                                if (barFill < 0) {
                                    barFill = 0;
                                }

                                if (barFill > barW) {
                                    barFill = barW;
                                }

                                if (iconOffset != -200 && barFill != 0) {
                                    backGraphics.setColor(0xffffff);
                                    backGraphics.fillRect(barX - 1, barY - 1 - 30, barW + 2, 7);
                                    backGraphics.setColor(0xcc0000);
                                    backGraphics.fillRect(barX, barY - 30, barW, 5);
                                    backGraphics.setColor(0xf9f400);
                                    backGraphics.fillRect(barX, barY - 30, barFill, 5);
                                }
                            }

                            // Fall: the stagger meter refills, knockback is 3 and the hop starts
                            // at vSpeed -12 with gravity 2. invuln is refreshed every frame, so a
                            // falling actor cannot be hit. From flat ground the first landing
                            // comes on tick 14.
                            if (actors[slot].state == stateFall) {
                                attackHit = true;
                                actors[slot].invuln = 2;
                                actors[slot].stateTick++;

                                if (actors[slot].stateTick == 1) {
                                    actors[slot].health = 100;
                                    actors[slot].velX = -actors[slot].facing * 3;
                                    actors[slot].vSpeed = -12;
                                }
                                actors[slot].altitude += actors[slot].vSpeed;
                                actors[slot].vSpeed += 2;
                                int cellH = terrain[actors[slot].posX / cellWidth][actors[slot].posY / cellHeight]
                                        * cellHeight;
                                actors[slot].imageIndex = actors[slot].baseImage + 7;

                                if (actors[slot].stateTick > 2) {
                                    actors[slot].imageIndex = actors[slot].baseImage + 3;
                                }

                                // Every frame at or below the floor counts as a landing in
                                // stateTimer. The first two landings bounce at a third of the
                                // speed; 16 becomes -5.
                                if (actors[slot].altitude > cellH) {
                                    actors[slot].altitude = cellH;
                                    actors[slot].stateTimer++;

                                    if (actors[slot].stateTimer <= 2) {
                                        actors[slot].vSpeed = -actors[slot].vSpeed / 3;
                                    }

                                    // Sliding slows on landings 2, 8, and 13 onward.
                                    if (actors[slot].stateTimer == 2 || actors[slot].stateTimer == 8
                                            || actors[slot].stateTimer > 12) {
                                        actors[slot].velX /= 2;
                                    }

                                    // A player with no hit points sets deathTimer on the first
                                    // landing.
                                    if (actors[slot].hitPoints < 1 && actors[slot].stateTimer == 1 && slot == this.playerIndex) {
                                        deathTimer = 1;
                                    }

                                    // After 10 landing frames, survivors get up, and the defeated
                                    // blink. After 20 the defeated are scored (300 for type codes
                                    // typeTank and above, 50 otherwise) and freed with stateIdle.
                                    if (actors[slot].stateTimer > 10 && actors[slot].hitPoints > 0) {
                                        actors[slot].imageIndex = actors[slot].baseImage;
                                        attackHit = false;
                                        setActorState(actors[slot], actors[slot].type);
                                    }

                                    if (actors[slot].stateTimer > 10 && actors[slot].hitPoints < 1) {
                                        if (tickTwo == 1) {
                                            actors[slot].imageIndex = 0;
                                        }

                                        if (actors[slot].stateTimer > 20) {
                                            if (actors[slot].type >= typeTank) {
                                                addScore(300);
                                            } else {
                                                addScore(50);
                                            }
                                            attackHit = false;
                                            setActorState(actors[slot], stateIdle);
                                        }
                                    }

                                    if (actors[slot].altitude > 0) {
                                    }
                                }
                            }

                            // Dropping to a lower floor: gravity of 2 per frame until the altitude
                            // passes the floor, then back to normal.
                            if (actors[slot].state == stateHurt) {
                                actors[slot].stateTick++;
                                actors[slot].imageIndex = actors[slot].baseImage + 4;
                                actors[slot].vSpeed += 2;
                                actors[slot].altitude += actors[slot].vSpeed;
                                int cellH = terrain[actors[slot].posX / cellWidth][actors[slot].posY / cellHeight]
                                        * cellHeight;

                                if (actors[slot].altitude > cellH) {
                                    actors[slot].altitude = cellH;
                                    setActorState(actors[slot], actors[slot].type);

                                    if (actors[slot].altitude > 0) {
                                    }
                                }
                            }

                            // Dying: image 38, then 39 from tick 4, deathTimer for the player on
                            // tick 7, and the record is freed on tick 9.
                            if (actors[slot].state == stateDying) {

                                actors[slot].stateTick++;

                                if (actors[slot].stateTick == 1) {
                                    actors[slot].imageIndex = 38;
                                }

                                if (actors[slot].stateTick == 4) {
                                    actors[slot].imageIndex = 39;
                                }

                                if (actors[slot].stateTick == 7 && slot == this.playerIndex) {
                                    deathTimer = 1;
                                }

                                if (actors[slot].stateTick == 9) {
                                    setActorState(actors[slot], stateIdle);
                                    checkLevelComplete();
                                }
                            }

                            // Jump kick with air steering: vSpeed -18 and gravity 2 peak at -72 on
                            // ticks 8 and 9 and land on tick 18 from flat ground. Pressing 5 or a
                            // nearby opponent starts the strike timer, which cycles 1..9 with
                            // boxes on 2 and 8.
                            if (actors[slot].state == stateJumpKick) {

                                airborne = true;

                                // Pressing 5 during a jump spends a stored special (storedSpecials
                                // > 0) and switches to the screen-wide stateKnock attack.
                                if (keyDigit5 && storedSpecials > 0) {
                                    setActorState(actors[slot], stateKnock);
                                }
                                // When 5 has just switched the state to stateKnock above, the rest
                                // of this block still runs this frame on the fresh counters.
                                actors[slot].stateTick++;

                                if (actors[slot].stateTick == 1) {
                                    actors[slot].vSpeed = -18;
                                }

                                if (slot == this.playerIndex) {
                                    if (keyLeft || keyDigit4) {
                                        actors[slot].velX = -4;
                                        actors[slot].facing = -1;
                                    }

                                    if (keyRight || keyDigit6) {
                                        actors[slot].velX = 4;
                                        actors[slot].facing = 1;
                                    }

                                    if (keyDigit5 && actors[slot].stateTimer < 1) {
                                        actors[slot].stateTimer = 1;
                                    }
                                }

                                if (actors[slot].stateTick > 2 && actors[slot].stateTimer < 1) {
                                    for (int other = 1; other <= actorCount; other++) {
                                        if (actors[other].posX + 80 > actors[slot].posX
                                                && actors[other].posX - 80 < actors[slot].posX
                                                && actors[other].posY + 10 > actors[slot].posY
                                                && actors[other].posY - 10 < actors[slot].posY
                                                && actors[slot].team == 3 - actors[other].team) {
                                            actors[slot].stateTimer = 1;
                                        }
                                    }
                                }
                                actors[slot].imageIndex = actors[slot].baseImage + 4;

                                if (slot == this.playerIndex) {
                                    actors[slot].imageIndex = actors[slot].baseImage + 9;
                                }

                                if (actors[slot].stateTimer > 0) {
                                    actors[slot].stateTimer++;

                                    actors[slot].imageIndex = actors[slot].baseImage + 5;

                                    if (actors[slot].stateTimer > 3) {
                                        actors[slot].imageIndex = actors[slot].baseImage + 6;
                                    }

                                    if (actors[slot].stateTimer > 7) {
                                        actors[slot].imageIndex = actors[slot].baseImage + 5;
                                    }

                                    if (slot == this.playerIndex) {
                                        actors[slot].imageIndex = actors[slot].baseImage + 10;
                                    }

                                    // Wrapping to 0 lets a nearby opponent restart the cycle on
                                    // the next frame.
                                    if (actors[slot].stateTimer > 9) {
                                        actors[slot].stateTimer = 0;
                                    }

                                    if (actors[slot].stateTimer == 2 || actors[slot].stateTimer == 8) {
                                        int hitIdx = spawnHitbox(actors[slot].posX + actors[slot].facing * 25,
                                                actors[slot].posY, actors[slot].altitude - 20, actors[slot].team);

                                        // With a special stored, the jump-kick hitbox of an actor
                                        // whose baseImage is 13 grows to ±220, covering most of
                                        // the screen.
                                        if (storedSpecials > 0 && actors[slot].baseImage == 13) {
                                            hits[hitIdx].halfW = 220;
                                            hits[hitIdx].halfH = 220;
                                        } else {
                                            hits[hitIdx].halfW = 25;
                                            hits[hitIdx].halfH = 25;
                                        }
                                        hits[hitIdx].healthDamage = 100;
                                        hits[hitIdx].hpDamage = 20;
                                    }
                                }
                                actors[slot].vSpeed += 2;
                                actors[slot].altitude += actors[slot].vSpeed;
                                int cellH = terrain[actors[slot].posX / cellWidth][actors[slot].posY / cellHeight]
                                        * cellHeight;

                                if (actors[slot].altitude > cellH) {
                                    actors[slot].altitude = cellH;
                                    airborne = false;
                                    setActorState(actors[slot], actors[slot].type);

                                    if (actors[slot].altitude > 0) {
                                    }
                                }
                            }

                            // Special move: costs the player 1 hit point per frame, 18 in all
                            // before tick 18 ends it. Frames 15 and 16 alternate, and strikes
                            // follow the same 1..9 cycle with boxes on 2 and 8.
                            if (actors[slot].state == stateSpecialMove) {
                                actors[this.playerIndex].hitPoints--;
                                actors[slot].stateTick++;

                                if (actors[slot].stateTick > 2 && actors[slot].stateTimer < 1) {
                                    for (int other = 1; other <= actorCount; other++) {
                                        if (actors[other].posX + 80 > actors[slot].posX
                                                && actors[other].posX - 80 < actors[slot].posX
                                                && actors[other].posY + 10 > actors[slot].posY
                                                && actors[other].posY - 10 < actors[slot].posY
                                                && actors[slot].team == 3 - actors[other].team) {
                                            actors[slot].stateTimer = 1;
                                        }
                                    }
                                }

                                actors[slot].imageIndex
                                        = actors[slot].baseImage + 15 + actors[slot].stateTick % 4 / 2;

                                if (actors[slot].stateTimer > 0) {
                                    actors[slot].stateTimer++;

                                    if (actors[slot].stateTimer > 9) {
                                        actors[slot].stateTimer = 0;
                                    }

                                    if (actors[slot].stateTimer == 2 || actors[slot].stateTimer == 8) {
                                        int hitIdx = spawnHitbox(actors[slot].posX + actors[slot].facing * 25,
                                                actors[slot].posY, actors[slot].altitude - 20, actors[slot].team);

                                        hits[hitIdx].halfW = 25;
                                        hits[hitIdx].halfH = 25;
                                        hits[hitIdx].healthDamage = 100;
                                        hits[hitIdx].hpDamage = 20;
                                    }
                                }

                                if (actors[slot].stateTick == 18) {
                                    setActorState(actors[slot], actors[slot].type);

                                    if (actors[slot].altitude > 0) {
                                    }
                                }
                            }

                            // Jump left: the same arc as the jump kick with facing fixed left.
                            // velX is zeroed early in the block and set to -1 at the end, so the
                            // jump drifts 1 per frame.
                            if (actors[slot].state == stateJumpLeft) {

                                airborne = true;
                                actors[slot].stateTick++;

                                if (actors[slot].stateTick == 1) {
                                    actors[slot].vSpeed = -18;
                                }
                                actors[slot].velX = 0;
                                actors[slot].facing = -1;

                                if (slot == this.playerIndex && keyDigit5 && actors[slot].stateTimer < 1) {
                                    actors[slot].stateTimer = 1;
                                }

                                if (actors[slot].stateTick > 2 && actors[slot].stateTimer < 1) {
                                    for (int other = 1; other <= actorCount; other++) {
                                        if (actors[other].posX + 80 > actors[slot].posX
                                                && actors[other].posX - 80 < actors[slot].posX
                                                && actors[other].posY + 10 > actors[slot].posY
                                                && actors[other].posY - 10 < actors[slot].posY
                                                && actors[slot].team == 3 - actors[other].team) {
                                            actors[slot].stateTimer = 1;
                                        }
                                    }
                                }
                                actors[slot].imageIndex = actors[slot].baseImage + 4;

                                if (slot == this.playerIndex) {
                                    actors[slot].imageIndex = actors[slot].baseImage + 9;
                                }

                                if (actors[slot].stateTimer > 0) {
                                    actors[slot].stateTimer++;
                                    actors[slot].imageIndex = actors[slot].baseImage + 5;

                                    if (actors[slot].stateTimer > 3) {
                                        actors[slot].imageIndex = actors[slot].baseImage + 6;
                                    }

                                    if (actors[slot].stateTimer > 7) {
                                        actors[slot].imageIndex = actors[slot].baseImage + 5;
                                    }

                                    if (slot == this.playerIndex) {
                                        actors[slot].imageIndex = actors[slot].baseImage + 10;
                                    }

                                    if (actors[slot].stateTimer > 9) {
                                        actors[slot].stateTimer = 0;
                                    }

                                    if (actors[slot].stateTimer == 2 || actors[slot].stateTimer == 8) {
                                        int hitIdx = spawnHitbox(actors[slot].posX + actors[slot].facing * 25,
                                                actors[slot].posY, actors[slot].altitude - 20, actors[slot].team);

                                        hits[hitIdx].halfW = 25;
                                        hits[hitIdx].halfH = 25;
                                        hits[hitIdx].healthDamage = 100;
                                        hits[hitIdx].hpDamage = 20;
                                    }
                                }
                                actors[slot].vSpeed += 2;
                                actors[slot].altitude += actors[slot].vSpeed;
                                actors[slot].velX = -1;
                                int cellH = terrain[actors[slot].posX / cellWidth][actors[slot].posY / cellHeight]
                                        * cellHeight;

                                if (actors[slot].altitude > cellH) {
                                    actors[slot].altitude = cellH;
                                    airborne = false;
                                    setActorState(actors[slot], actors[slot].type);

                                    if (actors[slot].altitude > 0) {
                                    }
                                }
                            }

                            // Mirror of the left jump, drifting right 1 per frame.
                            if (actors[slot].state == stateJumpRight) {
                                airborne = true;
                                actors[slot].stateTick++;

                                if (actors[slot].stateTick == 1) {
                                    actors[slot].vSpeed = -18;
                                }
                                actors[slot].velX = 0;
                                actors[slot].facing = 1;

                                if (slot == this.playerIndex && keyDigit5 && actors[slot].stateTimer < 1) {
                                    actors[slot].stateTimer = 1;
                                }

                                if (actors[slot].stateTick > 2 && actors[slot].stateTimer < 1) {
                                    for (int other = 1; other <= actorCount; other++) {
                                        if (actors[other].posX + 80 > actors[slot].posX
                                                && actors[other].posX - 80 < actors[slot].posX
                                                && actors[other].posY + 10 > actors[slot].posY
                                                && actors[other].posY - 10 < actors[slot].posY
                                                && actors[slot].team == 3 - actors[other].team) {
                                            actors[slot].stateTimer = 1;
                                        }
                                    }
                                }
                                actors[slot].imageIndex = actors[slot].baseImage + 4;

                                if (slot == this.playerIndex) {
                                    actors[slot].imageIndex = actors[slot].baseImage + 9;
                                }

                                if (actors[slot].stateTimer > 0) {
                                    actors[slot].stateTimer++;
                                    actors[slot].imageIndex = actors[slot].baseImage + 5;

                                    if (actors[slot].stateTimer > 3) {
                                        actors[slot].imageIndex = actors[slot].baseImage + 6;
                                    }

                                    if (actors[slot].stateTimer > 7) {
                                        actors[slot].imageIndex = actors[slot].baseImage + 5;
                                    }

                                    if (slot == this.playerIndex) {
                                        actors[slot].imageIndex = actors[slot].baseImage + 10;
                                    }

                                    if (actors[slot].stateTimer > 9) {
                                        actors[slot].stateTimer = 0;
                                    }

                                    if (actors[slot].stateTimer == 2 || actors[slot].stateTimer == 8) {
                                        int hitIdx = spawnHitbox(actors[slot].posX + actors[slot].facing * 25,
                                                actors[slot].posY, actors[slot].altitude - 20, actors[slot].team);

                                        hits[hitIdx].halfW = 25;
                                        hits[hitIdx].halfH = 25;
                                        hits[hitIdx].healthDamage = 100;
                                        hits[hitIdx].hpDamage = 20;
                                    }
                                }
                                actors[slot].vSpeed += 2;
                                actors[slot].altitude += actors[slot].vSpeed;
                                actors[slot].velX = 1;
                                int cellH = terrain[actors[slot].posX / cellWidth][actors[slot].posY / cellHeight]
                                        * cellHeight;

                                if (actors[slot].altitude > cellH) {
                                    actors[slot].altitude = cellH;
                                    airborne = false;
                                    setActorState(actors[slot], actors[slot].type);

                                    if (actors[slot].altitude > 0) {
                                    }
                                }
                            }

                            // Ground attack. Enemies use the block just below, and the player uses
                            // the branch chosen by previousItem.
                            if (actors[slot].state == stateAttack) {

                                fxDone = false;
                                // Enemy swing: frames 6, 5, 4, 5, 6 over 16 ticks, with strikes on
                                // ticks 3 and 10, 30 ahead and worth 41 damage. A negative start
                                // from steerActor pushes the first strike later.
                                if (slot != this.playerIndex) {
                                    actors[slot].stateTick++;
                                    actors[slot].imageIndex = actors[slot].baseImage + 6;

                                    if (actors[slot].stateTick > 2) {
                                        actors[slot].imageIndex = actors[slot].baseImage + 5;
                                    }

                                    if (actors[slot].stateTick > 5) {
                                        actors[slot].imageIndex = actors[slot].baseImage + 4;
                                    }

                                    if (actors[slot].stateTick > 9) {
                                        actors[slot].imageIndex = actors[slot].baseImage + 5;
                                    }

                                    if (actors[slot].stateTick > 12) {
                                        actors[slot].imageIndex = actors[slot].baseImage + 6;
                                    }

                                    if (slot == this.playerIndex && actors[slot].stateTick > 13 && keyDigit5) {
                                        setActorState(actors[slot], stateSwing);
                                    }

                                    if (actors[slot].stateTick > 16) {
                                        fxDone = true;
                                        setActorState(actors[slot], actors[slot].type);
                                    }

                                    if (actors[slot].stateTick == 3 || actors[slot].stateTick == 10) {
                                        int hitIdx = spawnHitbox(actors[slot].posX + actors[slot].facing * 30,
                                                actors[slot].posY, actors[slot].altitude - 20, actors[slot].team);

                                        hits[hitIdx].hpDamage = 41;

                                        if (slot == this.playerIndex) {
                                            hits[hitIdx].halfH = 25;
                                        }

                                        if (actors[slot].type >= typeTank) {
                                            hits[hitIdx].healthDamage = 50;
                                        }

                                        if (actors[slot].type >= typeArcher) {
                                            hits[hitIdx].halfW = 5;
                                        }
                                    }
                                }

                                // The player's melee branch depends on the item kept at the last swap
                                // (previousItem). Other actors use the block above.
                                if (previousItem == 0 && slot == this.playerIndex) {
                                    actors[slot].stateTick++;
                                    actors[slot].imageIndex = actors[slot].baseImage + 6;

                                    if (actors[slot].stateTick > 2) {
                                        actors[slot].imageIndex = actors[slot].baseImage + 5;
                                    }

                                    if (actors[slot].stateTick > 5) {
                                        actors[slot].imageIndex = actors[slot].baseImage + 4;
                                    }

                                    if (actors[slot].stateTick > 9) {
                                        actors[slot].imageIndex = actors[slot].baseImage + 5;
                                    }

                                    if (actors[slot].stateTick > 12) {
                                        actors[slot].imageIndex = actors[slot].baseImage + 6;
                                    }

                                    if (slot == this.playerIndex && actors[slot].stateTick > 13 && keyDigit5) {
                                        setActorState(actors[slot], stateSwing);
                                    }

                                    if (actors[slot].stateTick > 16) {
                                        fxDone = true;
                                        setActorState(actors[slot], actors[slot].type);
                                    }

                                    if (actors[slot].stateTick == 3 || actors[slot].stateTick == 10) {
                                        int hitIdx = spawnHitbox(actors[slot].posX + actors[slot].facing * 30,
                                                actors[slot].posY, actors[slot].altitude - 20, actors[slot].team);

                                        hits[hitIdx].hpDamage = 41;

                                        if (slot == this.playerIndex) {
                                            hits[hitIdx].halfH = 25;
                                        }

                                        if (actors[slot].type >= typeTank) {
                                            hits[hitIdx].healthDamage = 50;
                                        }

                                        if (actors[slot].type >= typeArcher) {
                                            hits[hitIdx].halfW = 5;
                                        }
                                    }
                                } else if (previousItem == 17 && slot == this.playerIndex) {
                                    // Item 17: a 7-tick swing on frames baseImage + 92..94, images
                                    // 193..195 for the player. It ends before tick 10, so only the
                                    // tick-3 strike fires, 80 across with 20 damage.
                                    actors[slot].stateTick++;
                                    actors[slot].imageIndex = actors[slot].baseImage + 94;

                                    if (actors[slot].stateTick > 2) {
                                        actors[slot].imageIndex = actors[slot].baseImage + 93;
                                    }

                                    if (actors[slot].stateTick > 3) {
                                        actors[slot].imageIndex = actors[slot].baseImage + 92;
                                    }

                                    if (actors[slot].stateTick > 4) {
                                        actors[slot].imageIndex = actors[slot].baseImage + 93;
                                    }

                                    if (actors[slot].stateTick > 5) {
                                        actors[slot].imageIndex = actors[slot].baseImage + 94;
                                    }

                                    if (slot == this.playerIndex && actors[slot].stateTick > 6) {
                                        actors[slot].imageIndex = actors[slot].baseImage + 94;
                                    }

                                    if (actors[slot].stateTick > 7) {
                                        fxDone = true;
                                        setActorState(actors[slot], actors[slot].type);
                                    }

                                    if (actors[slot].stateTick == 3 || actors[slot].stateTick == 10) {
                                        int hitIdx = spawnHitbox(actors[slot].posX + actors[slot].facing * 30,
                                                actors[slot].posY, actors[slot].altitude - 20, actors[slot].team);

                                        hits[hitIdx].hpDamage = 20;
                                        hits[hitIdx].halfW = 40;
                                    }
                                } else if (previousItem == 90 && slot == this.playerIndex) {
                                    // Item 90: from tick 4, effect 182 slides 10 further each
                                    // frame while a 100-wide strike spawns every frame. After tick
                                    // 10 the effect and the item are both cleared.
                                    actors[slot].stateTick++;
                                    actors[slot].imageIndex = actors[slot].baseImage + 95;

                                    if (actors[slot].stateTick > 2) {
                                        actors[slot].imageIndex = actors[slot].baseImage + 96;
                                    }

                                    if (actors[slot].stateTick > 3 && previousItem == 90) {
                                        fxType = 182;

                                        fxOffset += 10;

                                        if (actors[this.playerIndex].facing == 1) {
                                            fxFlipped = false;
                                            fxX = actors[slot].posX - actors[slot].drawOffsetX - cameraX + fxOffset + 40;
                                            fxY = actors[slot].posY + actors[slot].altitude
                                                    - actors[slot].drawOffsetY
                                                    - images[actors[slot].imageIndex].getHeight() - 46;
                                        } else {
                                            fxFlipped = false;
                                            fxX = actors[slot].posX - actors[slot].drawOffsetX - cameraX - fxOffset - 30;
                                            fxY = actors[slot].posY + actors[slot].altitude
                                                    - actors[slot].drawOffsetY
                                                    - images[actors[slot].imageIndex].getHeight() - 46;
                                        }
                                        int hitIdx = spawnHitbox(actors[slot].posX + actors[slot].facing * 30,
                                                actors[slot].posY, actors[slot].altitude - 20, actors[slot].team);

                                        if (slot == this.playerIndex) {
                                            hits[hitIdx].hpDamage = 10;
                                        }
                                        hits[hitIdx].halfW = 50;

                                        if (actors[slot].stateTick > 10) {
                                            fxType = 0;
                                            fxX = 0;
                                            fxY = 0;
                                            fxOffset = 0;
                                            fxDone = true;
                                            previousItem = 0;
                                            heldItem = 0;
                                            setActorState(actors[slot], actors[slot].type);
                                        }
                                    }

                                    if (actors[slot].stateTick == 3 || actors[slot].stateTick == 10) {
                                        int hitIdx = spawnHitbox(actors[slot].posX + actors[slot].facing * 30,
                                                actors[slot].posY, actors[slot].altitude - 20, actors[slot].team);

                                        if (slot == this.playerIndex) {
                                            hits[hitIdx].hpDamage = 10;
                                        }
                                        hits[hitIdx].halfW = 50;
                                    }

                                } else if (previousItem == 97 && slot == this.playerIndex) {
                                    // Item 97: from tick 4, effect 185 slides 20 per frame with a
                                    // strike every frame. After tick 10 the effect ends, but the
                                    // item stays and wears out through itemHits.
                                    actors[slot].stateTick++;
                                    actors[slot].imageIndex = actors[slot].baseImage + 98;

                                    if (actors[slot].stateTick > 2) {
                                        actors[slot].imageIndex = actors[slot].baseImage + 98;
                                    }

                                    if (actors[slot].stateTick > 3 && previousItem == 97) {
                                        fxType = 185;

                                        fxOffset += 20;

                                        if (actors[slot].facing == 1) {
                                            fxFlipped = false;
                                            fxX = actors[slot].posX - actors[slot].drawOffsetX - cameraX + fxOffset + 40;
                                            fxY = actors[slot].posY + actors[slot].altitude
                                                    - actors[slot].drawOffsetY
                                                    - images[actors[slot].imageIndex].getHeight() - 35;
                                        } else {
                                            fxFlipped = false;
                                            fxX = actors[slot].posX - actors[slot].drawOffsetX - cameraX - fxOffset - 30;
                                            fxY = actors[slot].posY + actors[slot].altitude
                                                    - actors[slot].drawOffsetY
                                                    - images[actors[slot].imageIndex].getHeight() - 35;
                                        }
                                        int hitIdx = spawnHitbox(actors[slot].posX + actors[slot].facing * 30,
                                                actors[slot].posY, actors[slot].altitude - 20, actors[slot].team);

                                        if (slot == this.playerIndex) {
                                            hits[hitIdx].hpDamage = 10;
                                        }
                                        hits[hitIdx].halfW = 50;

                                        if (actors[slot].stateTick > 10) {
                                            fxType = 0;
                                            fxX = 0;
                                            fxY = 0;
                                            fxOffset = 0;
                                            fxDone = true;
                                            setActorState(actors[slot], actors[slot].type);
                                        }
                                    }
                                }
                            }

                            if (actors[slot].state == stateSlam) {
                            }

                            // Knock special: specialActive makes every staggered actor fall, and
                            // tick 2 fixes the overlay's screen position, kept 50 above the
                            // bottom. Overlay frames 186..189 run from tick 3, and strikes on
                            // ticks 3 and 5 fill a box of ±200 on every axis. After tick 12, one
                            // stored special is spent.
                            if (actors[slot].state == stateKnock && actors[slot].state != actors[slot].type) {
                                actors[slot].stateTick++;
                                specialActive = true;

                                if (actors[slot].stateTick == 2) {
                                    fxScreenX = actors[slot].posX - actors[slot].drawOffsetX - cameraX;
                                    fxScreenY = actors[slot].posY + actors[slot].altitude
                                            - actors[slot].drawOffsetY
                                            - images[actors[slot].imageIndex].getHeight() + 20;

                                    if (fxScreenY + 50 > screenHeight) {
                                        fxScreenY = screenHeight - 50;
                                    }
                                }

                                if (actors[slot].stateTick > 2) {
                                    fxFrame = 186;
                                    actors[slot].imageIndex = actors[slot].baseImage + 12;
                                }

                                if (actors[slot].stateTick > 5) {
                                    fxFrame = 187;
                                    actors[slot].imageIndex = actors[slot].baseImage + 12;
                                }

                                if (actors[slot].stateTick > 8) {
                                    fxFrame = 188;
                                    actors[slot].imageIndex = actors[slot].baseImage + 13;
                                }

                                if (actors[slot].stateTick > 10) {
                                    fxFrame = 189;
                                    actors[slot].imageIndex = actors[slot].baseImage + 13;
                                }

                                if (actors[slot].stateTick > 12) {
                                    fxFrame = 0;
                                    specialActive = false;
                                    storedSpecials--;

                                    if (storedSpecials < 0) {
                                        storedSpecials = 0;
                                    }
                                    setActorState(actors[slot], actors[slot].type);
                                }

                                if (actors[slot].stateTick == 3 || actors[slot].stateTick == 5) {
                                    int hitIdx = spawnHitbox(actors[slot].posX + actors[slot].facing * 27,
                                            actors[slot].posY, actors[slot].altitude - 20, actors[slot].team);

                                    hits[hitIdx].halfW = 200;
                                    hits[hitIdx].halfH = 200;
                                    hits[hitIdx].halfD = 200;
                                    hits[hitIdx].hpDamage = 40;
                                }
                                // Sinks with gravity plus 10 per frame and is clamped to the
                                // floor; the state ends by tick count, not by landing.
                                actors[slot].vSpeed += 2;
                                actors[slot].altitude += actors[slot].vSpeed + 10;
                                int cellH = terrain[actors[slot].posX / cellWidth][actors[slot].posY / cellHeight]
                                        * cellHeight;

                                if (actors[slot].altitude > cellH) {
                                    actors[slot].altitude = cellH;

                                    if (actors[slot].altitude > 0) {
                                    }
                                }
                            }

                            // Swing and roll attack: frame 2, then frame 8 from tick 6, with
                            // strikes 27 ahead on ticks 6 and 8 carrying 100 stagger; done after
                            // tick 11.
                            if (actors[slot].state == stateSwing || actors[slot].state == stateRollAttack) {
                                actors[slot].stateTick++;
                                actors[slot].imageIndex = actors[slot].baseImage + 2;

                                if (actors[slot].state == stateRollAttack) {
                                    if (actors[slot].stateTick <= 3) {
                                        actors[slot].velX = actors[slot].facing * 16;
                                    }
                                } else if (actors[slot].stateTick == 4) {
                                    actors[slot].velX = actors[slot].facing * 12;
                                }
                                // Halving velocity here also halves the lunge just set. For
                                // example, a roll attack at facing 1 moves 8 per frame during ticks 1
                                // to 3.
                                actors[slot].velX /= 2;

                                if (actors[slot].stateTick > 5) {
                                    actors[slot].imageIndex = actors[slot].baseImage + 8;
                                }

                                if (actors[slot].stateTick > 11) {
                                    actors[slot].imageIndex = actors[slot].baseImage + 2;
                                    setActorState(actors[slot], actors[slot].type);
                                }

                                if (actors[slot].stateTick == 6 || actors[slot].stateTick == 8) {
                                    int hitIdx = spawnHitbox(actors[slot].posX + actors[slot].facing * 27,
                                            actors[slot].posY, actors[slot].altitude - 20, actors[slot].team);

                                    hits[hitIdx].halfW = 25;
                                    hits[hitIdx].healthDamage = 100;
                                }
                            }
                        }
                    }
                }

                // States 101 to 199 are pre-activation. stateDormant keeps a fresh spawn invulnerable
                // until the entrance lock ends and the player comes within 120 pixels; stateExtraD
                // waits 10 ticks and until the actor is on screen.
                if (tickFive == 1) {

                    for (int idx = 1; idx <= actorCount; idx++) {
                        if (actors[idx].state > 100 && actors[idx].state < 200) {

                            if (actors[idx].state == stateExtraD) {
                                actors[idx].stateTick++;
                                actors[idx].invuln = 2;

                                if (actors[idx].stateTick > 10 && actors[idx].posX < cameraX + screenWidth) {
                                    setActorState(actors[idx], actors[idx].type);
                                }
                            }

                            if (actors[idx].state == stateDormant) {
                                actors[idx].invuln = 6;

                                // Wakes once the entrance lock is over and the actor is less than
                                // 120 to the right of the player, or anywhere to its left.
                                if (inputLock < 1 && actors[idx].posX < actors[playerIndex].posX + 120) {
                                    setActorState(actors[idx], actors[idx].type);

                                    if (actors[idx].type >= typeTank && cameraX > cameraMaxX - screenWidth - 200) {

                                    }
                                }

                            }
                        }
                    }
                }

                // Boxes spawned during this frame's state steps land now.
                resolveHitboxes();
                // HUD: lives icon and count, then the player bar with 40 pixels for 300 hit
                // points; 150 fills 20.
                backGraphics.drawImage(images[47], 5, 12, Graphics.TOP | Graphics.LEFT);
                backGraphics.setColor(255, 255, 255);
                backGraphics.drawString("X" + livesLeft, 36, 7, Graphics.TOP | Graphics.LEFT);
                int barX = 42, barY = 44, barW = 40, barFill = actors[this.playerIndex].hitPoints * barW / 300;

                if (barFill < 0) {
                    barFill = 0;
                }

                if (barFill > barW) {
                    barFill = barW;
                }
                backGraphics.setColor(0xffffff);
                backGraphics.fillRect(barX - 1, barY - 1 - 20, barW + 2, 7);
                backGraphics.setColor(0xcc0000);
                backGraphics.fillRect(barX, barY - 20, barW, 5);
                backGraphics.setColor(0xf9f400);
                backGraphics.fillRect(barX, barY - 20, barFill, 5);

                // leftHoldTicks and rightHoldTicks are 1 only on the frame a direction is first
                // held. Each press adds 10 to its tap timer, which fades by 1 per frame.
                if (!keyLeft && !keyDigit4) {
                    leftHoldTicks = 0;
                } else {
                    leftHoldTicks++;
                }

                if (!keyRight && !keyDigit6) {
                    rightHoldTicks = 0;
                } else {
                    rightHoldTicks++;
                }

                // Example: a fresh left press gives 10, and the decrement below leaves 9 on the
                // same frame. A right press clears the left timer.
                if (leftHoldTicks == 1) {
                    leftTapTimer += 10;
                    rightTapTimer = 0;
                }

                if (rightHoldTicks == 1) {
                    rightTapTimer += 10;
                    leftTapTimer = 0;
                }

                if (leftTapTimer > 0) {
                    leftTapTimer--;
                }

                if (rightTapTimer > 0) {
                    rightTapTimer--;
                }

                // Coming within 50 of the right limit (cameraX 720 when cameraMaxX is 1010) marks
                // the end as reached and checks for completion.
                if (cameraX + screenWidth + 50 >= cameraMaxX && bossSpawned < 1) {
                    bossSpawned = 1;
                    checkLevelComplete();
                }
                int playerSlot = this.playerIndex;

                // The camera moves 10 per frame toward centring the player and snaps when within
                // 10. Example: a player at 400 gives target 280.
                if (actors[playerSlot].state > 0 && cameraSpeed == 0) {
                    int targetCam = actors[playerSlot].posX - screenWidth / 2;

                    if (cameraX < targetCam) {
                        cameraX += 10;
                    }

                    if (cameraX > targetCam) {
                        cameraX -= 10;
                    }

                    if (cameraX + 10 > targetCam && cameraX - 10 < targetCam) {
                        cameraX = targetCam;
                    }
                }
                // cameraSpeed is added after following; then the bounds clamp, minimum first.
                cameraX += cameraSpeed;

                if (cameraX < cameraMinX) {
                    cameraX = cameraMinX;
                }

                if (cameraX + screenWidth > cameraMaxX) {
                    cameraX = cameraMaxX - screenWidth;
                }

                // The maximum clamp runs last, so it wins when the range is shorter than the
                // screen; with cameraMaxY 270, cameraY ends at -50.
                if (cameraY < cameraMinY) {
                    cameraY = cameraMinY;
                }

                if (cameraY + screenHeight > cameraMaxY) {
                    cameraY = cameraMaxY - screenHeight;
                }

                // Input acts only in the player's home state, where state equals typePlayer; other
                // states ignore it until they end. Velocities are zeroed first, so releasing a key
                // stops the walk.
                if (actors[playerSlot].state == typePlayer) {
                    actors[playerSlot].velX = 0;
                    actors[playerSlot].velY = 0;

                    // Two presses of the same direction within about 5 frames push the tap timer
                    // above 5 and trigger stateRoll (a double-tap).
                    if (rightTapTimer > 5 || leftTapTimer > 5) {
                        leftTapTimer = 0;
                        rightTapTimer = 0;
                        setActorState(actors[playerSlot], stateRoll);
                    }

                    // Right overrides left when both are held.
                    if (keyLeft || keyDigit4) {
                        actors[playerSlot].facing = -1;
                        actors[playerSlot].velX = -4;
                    }

                    if (keyRight || keyDigit6) {
                        actors[playerSlot].facing = 1;
                        actors[playerSlot].velX = 4;
                    }

                    if (keyUp || keyDigit2) {
                        actors[playerSlot].velY = -4;
                    }

                    if (keyDown || keyDigit8) {
                        actors[playerSlot].velY = 4;
                        actors[playerSlot].velY = 4;
                    }

                    // Later checks override earlier ones, so when several keys are held 5 (attack)
                    // wins over 9, 1, 3 and 0.
                    if (keyDigit0) {
                        setActorState(actors[playerSlot], stateJumpKick);
                    }

                    if (keyDigit3) {
                        setActorState(actors[playerSlot], stateJumpRight);
                    }

                    if (keyDigit1) {
                        setActorState(actors[playerSlot], stateJumpLeft);
                    }

                    if (keyDigit9 && actors[this.playerIndex].hitPoints >= 1) {
                        setActorState(actors[playerSlot], stateSpecialMove);
                    }

                    if (keyDigit5) {
                        setActorState(actors[playerSlot], stateAttack);
                    }
                    // Standing shows baseImage + heldItem, and walking uses walkImageOffset.
                    actors[playerSlot].imageIndex = actors[playerSlot].baseImage;

                    if (actors[playerSlot].velX == 0 && actors[playerSlot].velY == 0) {
                        actors[playerSlot].imageIndex = actors[playerSlot].baseImage + heldItem;
                    } else {
                        actors[playerSlot].imageIndex = actors[playerSlot].baseImage + walkImageOffset;
                    }
                    // Cells one to each side of the player, kept within the grid. If the floor on
                    // both sides is lower than the player, stateHurt drops it.
                    int rightCell = actors[playerSlot].posX / cellWidth;
                    int leftCell = actors[playerSlot].posX / cellWidth;

                    if (rightCell < 150) {
                        rightCell++;
                    }

                    if (leftCell > 0) {
                        leftCell--;
                    }

                    if (terrain[rightCell][actors[playerSlot].posY / cellHeight] * cellHeight > actors[playerSlot].altitude
                            && terrain[leftCell][actors[playerSlot].posY / cellHeight] * cellHeight > actors[playerSlot].altitude) {
                        setActorState(actors[playerSlot], stateHurt);
                    }
                }

                // The player is kept 20 inside each screen edge.
                if (actors[playerSlot].posX < cameraX + 20) {
                    actors[playerSlot].posX = cameraX + 20;
                }

                if (actors[playerSlot].posX > cameraX + screenWidth - 20) {
                    actors[playerSlot].posX = cameraX + screenWidth - 20;
                }

                drawScoreDigits(backGraphics);

                if (paused) {
                    drawOutlinedText(backGraphics, "游戏暂停", screenWidth / 2, screenHeight / 2 - 25,
                            Graphics.TOP | Graphics.HCENTER);
                }
            }

            // The fade overlay covers everything drawn so far.
            if (fadeTimer > 0) {
                fadeTimer++;
                backGraphics.setColor(0x004477);
                backGraphics.fillRect(0, 0, screenWidth, screenHeight);
            }

            if (frameCount > 2) {
                if (inputLock != 0) {
                }

                // Entrance overlay, counted down once per frame after the first two frames.
                if (inputLock > 0) {
                    inputLock--;
                    backGraphics.setColor(0x004477);
                    backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                }

                // Level complete: a bonus of 1000 times the level number on the first frame (level
                // 2 gives 2000), then the banner. A fade follows at 80 for levels 1..3, and at 100
                // comes the next level or, after level 4, the victory sequence.
                if (levelDone > 0) {

                    if (levelDone == 1) {
                        addScore(levelNumber * 1000);
                    }
                    backGraphics.setColor(255, 255, 255);
                    drawOutlinedText(backGraphics, "任务完成", screenWidth / 2, screenHeight / 2 - 5,
                            Graphics.TOP | Graphics.HCENTER);
                    levelDone++;

                    if (levelDone == 80 && levelNumber < 4) {
                        fadeTimer = 1;
                    }

                    if (levelDone == 100) {
                        levelNumber++;
                        if (levelNumber > 4) {
                            levelNumber = 4;
                            levelDone = 0;
                            victoryTimer = 1;
                        } else {

                            heldItem = 0;
                            previousItem = 0;
                            specialActive = false;
                            airborne = false;
                            startLevel(levelNumber);
                        }
                    }

                }
            }

            // Victory banner, with a fade at 60 and a return to the title at 80.
            if (victoryTimer > 0) {
                victoryTimer++;
                backGraphics.setColor(255, 255, 255);
                drawOutlinedText(backGraphics, "祝贺你完成游戏", 30, screenWidth / 2 - 5,
                        Graphics.TOP | Graphics.LEFT);

                if (victoryTimer == 60) {
                    fadeTimer = 1;
                }

                if (victoryTimer == 80) {
                    restartGame();
                }
            }

            // The ready banner with the level name shows from frame 6 to 35, drawn over the
            // entrance overlay. Input stays locked until frame 30, after which the overlay lasts
            // 20 more frames.
            if (readyCountdown > 0) {
                if (readyCountdown > 5) {
                    backGraphics.setColor(255, 255, 255);
                    drawOutlinedText(backGraphics, "准备！", screenWidth / 2, screenHeight / 2 - 25,
                            Graphics.TOP | Graphics.HCENTER);
                    switch (levelNumber) {
                        case 1:
                            drawOutlinedText(backGraphics, "第一关", screenWidth / 2, screenHeight / 2,
                                    Graphics.TOP | Graphics.HCENTER);
                            break;

                        case 2:
                            drawOutlinedText(backGraphics, "第二关", screenWidth / 2, screenHeight / 2,
                                    Graphics.TOP | Graphics.HCENTER);
                            break;

                        case 3:
                            drawOutlinedText(backGraphics, "第三关", screenWidth / 2, screenHeight / 2,
                                    Graphics.TOP | Graphics.HCENTER);
                            break;

                        case 4:
                            drawOutlinedText(backGraphics, "第四关", screenWidth / 2, screenHeight / 2,
                                    Graphics.TOP | Graphics.HCENTER);
                            break;

                        case 5:
                            drawOutlinedText(backGraphics, "第五关", screenWidth / 2, screenHeight / 2,
                                    Graphics.TOP | Graphics.HCENTER);
                            break;
                    }
                }

                if (readyCountdown < 30) {
                    inputLock = 20;
                }
                readyCountdown++;

                if (readyCountdown > 35) {
                    readyCountdown = 0;
                }
            }

            // Game over runs every frame until the next level start. It zeroes the score, sets the
            // controller's mode to 2 and idles enemies, then fades at 50 and at 60 leaves the menu
            // with item 1 selected.
            if (gameOverTimer > 0) {
                gameLost = true;
                levelDone = -100;
                score = 0;
                gameOverTimer++;

                if (gameOverTimer > 5) {
                    backGraphics.setColor(255, 255, 255);
                }
                drawOutlinedText(backGraphics, "游戏失败", screenWidth / 2, screenHeight / 2 - 5,
                        Graphics.TOP | Graphics.HCENTER);
                drawOutlinedText(backGraphics, "请按左软键继续", screenWidth / 2, 185,
                        Graphics.TOP | Graphics.HCENTER);
                controller.mode = 2;
                stopUnusedActors();

                if (gameOverTimer == 50) {
                    fadeTimer = 1;
                }

                if (gameOverTimer == 60) {

                    inMenu = false;
                    leavingGame = false;
                    subMenuSel = 1;
                }
            }

            // Death: on frame 1 a life is spent and the item and key state is cleared. With lives
            // left, a fade follows and the level restarts on frame 20; otherwise game over begins.
            // Example: 2 lives become 1 and the level restarts.
            if (deathTimer > 0) {
                if (deathTimer == 1) {
                    livesLeft--;

                    if (livesLeft < 0) {
                        livesLeft = 0;
                    }

                    heldItem = 0;
                    previousItem = 0;
                    specialActive = false;
                    airborne = false;
                    resetInputFlags();

                    if (livesLeft > 0) {
                        fadeTimer = 1;
                    } else {
                        gameOverTimer = 1;
                    }
                }
                deathTimer++;

                if (deathTimer == 20 && livesLeft > 0) {
                    startLevel(levelNumber);
                }
            }
            // Copies the finished frame to the screen.
            graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Because && binds before ||, the held-item effect always draws while previousItem is 90. For
        // 97 it needs !fxDone and playerVisible as well.
        if (previousItem == 90 || previousItem == 97 && !fxDone && playerVisible) {
            // Item effects are drawn straight to the screen after the copy, in screen coordinates;
            // facingLeft mirrors them.
            if (facingLeft) {
                graphics.drawRegion(images[fxType], 0, 0, images[fxType].getWidth(),
                        images[fxType].getHeight(), Sprite.TRANS_MIRROR, fxX, fxY, 0);
            } else {
                // If fxX equals its value at the last draw, the effect moves to x 200 and lastFxX
                // is reset.
                if (lastFxX == fxX) {
                    fxX = 200;
                    lastFxX = 0;
                }
                graphics.drawImage(images[fxType], fxX, fxY, 0);
                lastFxX = fxX;
            }
        }

        if (previousItem != 90 && previousItem == 97 && !fxDone) {
        }

        // The knock overlay goes on top, kept on screen.
        if (specialActive) {
            if (fxScreenY > screenHeight) {
                fxScreenY = screenHeight - 50;
            }

            graphics.drawImage(images[fxFrame], fxScreenX, fxScreenY, 0);
        }
    }

    /**
     * Shows score as five digits at the bottom left, in cells 3..7 of a row of glyph-width cells
     * starting at x 5; scores of 100000 or more show only their last five digits. Each digit is
     * drawn by offsetting the whole strip behind a one-glyph clip.
     */
    private void drawScoreDigits(Graphics graphics) {
        if (guardKey6 != SplashCanvas.keys[6]) {
            return;
        }
        int x = 5, y = this.getHeight() - 20;
        // Example with 10-pixel glyphs and digit 7 in cell 3: the clip covers x 35..44 and the
        // strip is drawn at 5 + 30 - 70 = -35, so glyph 7, at offset 70, lands inside the clip.
        int digit1 = score / 10000 % 10;

        // Set clipping region to show only the specified portion of scoreDigits
        graphics.setClip((scoreDigits.getWidth() / 10 * 3) + x, 1 + y, scoreDigits.getWidth() / 10, scoreDigits.getHeight());

        // Calculate the x position to start drawing the digit
        graphics.drawImage(scoreDigits,
                ((scoreDigits.getWidth() / 10 * 3) - (digit1 * scoreDigits.getWidth() / 10)) + x,
                1 + y, 0);

        // Reset clipping region to default
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());

        int digit2 = score / 1000 % 10;

        // Set clipping region to show only the specified portion of scoreDigits
        graphics.setClip((scoreDigits.getWidth() / 10 * 4) + x, 1 + y, scoreDigits.getWidth() / 10, scoreDigits.getHeight());

        // Calculate the x position to start drawing the digit
        graphics.drawImage(scoreDigits,
                ((scoreDigits.getWidth() / 10 * 4) - (digit2 * scoreDigits.getWidth() / 10)) + x,
                1 + y, 0);

        // Reset clipping region to default
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        int digit3 = score / 100 % 10;

        // Set clipping region to show only the specified portion of scoreDigits
        graphics.setClip((scoreDigits.getWidth() / 10 * 5) + x, 1 + y, scoreDigits.getWidth() / 10, scoreDigits.getHeight());

        // Calculate the x position to start drawing the digit
        graphics.drawImage(scoreDigits,
                ((scoreDigits.getWidth() / 10 * 5) - (digit3 * scoreDigits.getWidth() / 10)) + x,
                1 + y, 0);

        // Reset clipping region to default
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        int digit4 = score / 10 % 10;

        // Set clipping region to show only the specified portion of scoreDigits
        graphics.setClip((scoreDigits.getWidth() / 10 * 6) + x, 1 + y, scoreDigits.getWidth() / 10, scoreDigits.getHeight());

        // Calculate the x position to start drawing the digit
        graphics.drawImage(scoreDigits,
                ((scoreDigits.getWidth() / 10 * 6) - (digit4 * scoreDigits.getWidth() / 10)) + x,
                1 + y, 0);

        // Reset clipping region to default
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        int digit5 = score % 10;

        // Set clipping region to show only the specified portion of scoreDigits
        graphics.setClip((scoreDigits.getWidth() / 10 * 7) + x, 1 + y, scoreDigits.getWidth() / 10, scoreDigits.getHeight());

        // Calculate the x position to start drawing the digit
        graphics.drawImage(scoreDigits,
                ((scoreDigits.getWidth() / 10 * 7) - (digit5 * scoreDigits.getWidth() / 10)) + x,
                1 + y, 0);

        // Reset clipping region to default
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Only records input: menu keys change a selection or activate an item at once, and game keys
     * set flags for paint. Keys are ignored until the first frames and image loading are over.
     */
    public void keyPressed(int keyCode) {
        if (guardKey4 != SplashCanvas.keys[4]) {
            return;
        }
        if ((!imagesLoaded && frameCount > 1) || frameCount <= 2) {
            return;
        }

        anyKeyHeld = true;
        if (inMenu) {

            // Soft keys -6 and -5, or the 5 key, activate the selected item.
            if (keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5) {
                activateSubMenuItem();
                return;
            }

            switch (getGameAction(keyCode)) {
                case LEFT:
                    subMenuSel = (subMenuSel - 1 + subMenuItems.length) % subMenuItems.length;
                    break;

                case RIGHT:
                    subMenuSel = (subMenuSel + 1 + subMenuItems.length) % subMenuItems.length;
                    break;
            }
        } else if (titleState > 0 && titleState <= 100) {
            if (keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5) {
                activateMainMenuItem();
                return;
            }
            switch (getGameAction(keyCode)) {
                case LEFT:
                    mainMenuSel = (mainMenuSel - 1 + mainMenuItems.length) % mainMenuItems.length;
                    break;

                case RIGHT:
                    mainMenuSel = (mainMenuSel + 1 + mainMenuItems.length) % mainMenuItems.length;
                    break;
            }
        } else if (readyCountdown <= 0) {
            // Game keys count only after the ready countdown. Soft key -6 opens the menu and -7
            // toggles pause.
            if (keyCode == -6) {
                inMenu = true;
                return;
            }

            if (keyCode == -7) {
                paused = !paused;
                controller.repaint();
                return;
            }

            // Negative codes are mapped through getGameAction, and fire also sets keyDigit5 so
            // that it attacks like 5.
            if (keyCode < 0) {
                switch (getGameAction(keyCode)) {
                    case UP:
                        keyUp = true;
                        break;

                    case LEFT:
                        // facingLeft follows the last pressed direction, and keyReleased leaves it
                        // unchanged.
                        keyLeft = true;
                        facingLeft = true;
                        break;

                    case RIGHT:
                        keyRight = true;
                        facingLeft = false;
                        break;

                    case DOWN:
                        keyDown = true;
                        break;

                    case FIRE:
                        keyFire = true;
                        keyDigit5 = true;
                        break;
                }
            } else {
                // Number keys set their flags directly.
                switch (keyCode) {
                    case KEY_NUM0:
                        keyDigit0 = true;
                        break;

                    case KEY_NUM1:
                        keyDigit1 = true;
                        break;

                    case KEY_NUM2:
                        keyDigit2 = true;
                        break;

                    case KEY_NUM3:
                        keyDigit3 = true;
                        break;

                    case KEY_NUM4:
                        keyDigit4 = true;
                        break;

                    case KEY_NUM5:
                        keyDigit5 = true;
                        break;

                    case KEY_NUM6:
                        keyDigit6 = true;
                        break;

                    case KEY_NUM7:
                        keyDigit7 = true;
                        break;

                    case KEY_NUM8:
                        keyDigit8 = true;
                        break;

                    case KEY_NUM9:
                        keyDigit9 = true;
                        break;
                }
            }
        }
    }

    /**
     * Clears the flag for the released key. Negative codes go through getGameAction, and releasing
     * fire also clears keyDigit5.
     */
    public void keyReleased(int keyCode) {
        if (guardKey6 != SplashCanvas.keys[6]) {
            return;
        }
        // Any release clears anyKeyHeld, whether or not other keys are still down.
        anyKeyHeld = false;

        if (keyCode > 0) {
            switch (keyCode) {
                case KEY_NUM0:
                    keyDigit0 = false;
                    break;

                case KEY_NUM1:
                    keyDigit1 = false;
                    break;

                case KEY_NUM2:
                    keyDigit2 = false;
                    break;

                case KEY_NUM3:
                    keyDigit3 = false;
                    break;

                case KEY_NUM4:
                    keyDigit4 = false;
                    break;

                case KEY_NUM5:
                    keyDigit5 = false;
                    break;

                case KEY_NUM6:
                    keyDigit6 = false;
                    break;

                case KEY_NUM7:
                    keyDigit7 = false;
                    break;

                case KEY_NUM8:
                    keyDigit8 = false;
                    break;

                case KEY_NUM9:
                    keyDigit9 = false;
                    break;
            }
        } else {
            switch (getGameAction(keyCode)) {
                case UP:
                    keyUp = false;
                    break;

                case LEFT:
                    keyLeft = false;
                    break;

                case RIGHT:
                    keyRight = false;
                    break;

                case DOWN:
                    keyDown = false;
                    break;

                case FIRE:
                    keyFire = false;
                    keyDigit5 = false;
                    break;
            }
        }
    }

    /**
     * Returns null instead of throwing when the resource cannot be read. The System.gc call after
     * each load asks the VM to reclaim memory between images.
     */
    public Image loadImage(String path) {
        if (guardKey1 != SplashCanvas.keys[1]) {
            return null;
        }

        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            image = null;
        }
        System.gc();
        return image;
    }

    /**
     * Title menu action for mainMenuSel 0..3. Starting a game sets leavingGame before handing over
     * to the controller and midlet, so neither restartGame nor the leave-title sequence rebuilds
     * level 1 here.
     */
    private void activateMainMenuItem() {
        if (guardKey5 != SplashCanvas.keys[5]) {
            return;
        }
        switch (mainMenuSel) {
            case 0:
                leavingGame = true;
                controller.restartGame();
                midlet.startGame();
                livesLeft = 2;
                break;

            case 1:
                midlet.showHelp();
                break;

            case 2:
                midlet.showAbout();
                break;

            case 3:
                controller.exitGame();
                break;

            case 5:
                controller.running = !controller.running;
                break;
        }
    }

    /**
     * In-game menu action for subMenuSel: 0 resumes; 1 leaves the menu and restarts through the
     * controller and midlet with 2 lives; 2 and 3 show help and about; 4 exits.
     */
    private void activateSubMenuItem() {
        if (guardKey1 != SplashCanvas.keys[1]) {
            return;
        }
        switch (subMenuSel) {
            case 0:
                inMenu = false;
                break;

            case 1:
                inMenu = false;
                controller.restartGame();
                midlet.startGame();
                livesLeft = 2;
                break;

            case 2:
                midlet.showHelp();
                break;

            case 3:
                midlet.showAbout();
                break;

            case 4:
                controller.exitGame();
                break;

            case 5:
                controller.running = !controller.running;
                break;
        }
    }

    /**
     * Clears every key flag, so keys held through a death or a restart do not act afterwards.
     */
    public void resetInputFlags() {
        if (guardKey7 != SplashCanvas.keys[7]) {
            return;
        }
        keyLeft = false;
        keyRight = false;
        keyUp = false;
        keyDown = false;
        keyDigit1 = false;
        keyDigit2 = false;
        keyDigit3 = false;
        keyDigit4 = false;
        keyDigit5 = false;
        keyDigit6 = false;
        keyDigit7 = false;
        keyDigit8 = false;
        keyDigit9 = false;
        keyDigit0 = false;
        keyAux1 = false;
        keyAux2 = false;
        keyAux3 = false;
        keyAux4 = false;
        keyAux5 = false;
        keyFire = false;
        anyKeyHeld = false;
    }
}
