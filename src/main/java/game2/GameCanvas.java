/*
 * Runs a 240x320 side-scrolling shooter on a full-screen canvas. run() loops until quitRequested
 * is set, calling repaint and serviceRepaints about every 70 ms, and paint() both advances and
 * draws whichever screen screenId selects. keyPressed and keyReleased queue key bit masks; paint
 * takes one per frame and derives the newly pressed and double-press sets that every screen reads.
 * setScreen frees the images of the screen being left and loads those of the next, and the loading
 * screens do one slice of work per frame, keyed on loadProgress. During play, 200 actor shells sit
 * in free and active doubly linked lists, map objects are spawned and released as they enter or
 * leave the camera box, and drawLevel renders parallax layers, tiles, depth-sorted actors and the
 * HUD.
 */
package game2;

import MIDLET.Midlet;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import actor.Actor;
import media.Animation;
import media.SoundClip;
import game.Geometry;
import game.SmsSender;
import game.SoundManager;
import game.dialogue.DialogueScripts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends FullCanvas and implements Runnable, but almost all state is static. The instance methods
 * only forward the paint call, key events and visibility changes into the static code, so every
 * instance shares the same screens, actors and key state.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    // Midlet
    public static Midlet midlet;
    // Graphics for drawing
    public static Graphics         screenGraphics;
    /**
     * Refreshed from the Graphics passed to each paint call, so it is only valid during that call.
     */
    public static DirectGraphics   directGraphics;
    // Loading Screen
    private static int         loadProgress;
    // Screen controller
    public static int        screenId = 0;
    // Animations
    public static Animation[]  animations;
    // Map script data
    public static byte[]  mapData;
    /**
     * Byte offset into mapData of each map object's record, filled by loading step 30 of
     * loadLevelStep; prepareLevel reads a type byte at offset 2 and start coordinates at offsets
     * 10 and 12 from these positions.
     */
    public static int[]              mapObjectOffsets;
    /**
     * Four shorts per map object, read from record offsets 14, 16, 18 and 20 and used as left,
     * top, right and bottom; getActorBounds copies them into a box so updateActors can test them
     * against cameraBounds.
     */
    public static short[]   mapObjectBounds;
    /**
     * Offset table of the packed file openResource opened last: four big-endian bytes per entry,
     * each the end offset of that entry within the data after the table. resourceSize reads it
     * back, so it must be called before another file is opened.
     */
    private static byte[] resourceTable;
    /**
     * Counts paint calls. prepareLevel resets it, screen 2 compares it with 80, and the free
     * camera screen caps it at 36 and resets it when no direction is held, so there it measures
     * how long a key has been held.
     */
    private static int frameTimer;
    /**
     * Open only while step 40 of loading screen 5 reads the animation pack; it is closed and set
     * to null right after.
     */
    private static DataInputStream stream;
    /**
     * Number of entries in the animation pack. images has twice this many slots: index i and a
     * second bank at i + resourceCount, which several loading steps fill with the same image.
     */
    public static int resourceCount;
    /**
     * One flag byte per pack entry, read alongside the entry keys in step 40 of loading screen 5.
     */
    private static byte[] resourceFlags;
    /**
     * Indexed by animation entry, plus a second bank at entry + resourceCount; loadLevelStep fills
     * the slots a level needs and resetLevel clears both banks.
     */
    public static Image[] images;
    /**
     * Sized to resourceCount the first time the animation pack is read.
     */
    public static Image[] effectImages;
    /**
     * One clip slot per animation entry; resetLevel clears them and startLevelSounds stops those
     * that are set.
     */
    public static SoundClip[] soundEffects;
    /**
     * Set by prepareLevel so the first play frame paints black instead of the level. Screen 15
     * clears it and sets screenCleared, and updateActors snaps the camera instead of easing while
     * either flag is set.
     */
    public static boolean clearScreenPending;
    /**
     * Set on the black first frame of a level and cleared by the next updateActors, which then
     * also snaps the camera; so both the black frame and the one after it place the camera
     * directly.
     */
    private static boolean screenCleared;
    // Map
    public static int levelIndex = 0;
    /**
     * Entry count read from the head of the packed file last opened; the offset table holds four
     * bytes per entry.
     */
    private static int resourceEntryCount;
    /**
     * Face 0, style 0 and size 8 are the system, plain and small constants of Font. The ending
     * story measures its characters with this font directly, while other screens use font, which
     * starts out as this same font.
     */
    private static Font      smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    // Hero
    public static int        heroIndex;
    /**
     * Shared fade counter. Most menu screens start a fade, set this to 0, and switch screens only
     * when transitionTicks++ >= 20 holds, which is the 21st frame after the fade began.
     */
    private static int transitionTicks;
    /**
     * Loaded on the first frame of screen 1 and dropped as soon as sound is switched on or off.
     */
    private static Image     musicToggleImage;
    /**
     * Set by hideNotify when the canvas is hidden during play (15) or dialogue (104). While set,
     * paint only shows a pause notice and advances nothing until a key is newly pressed.
     */
    private static boolean   paused;
    private static Image     logoImage;
    /**
     * Frames the logo has been shown; screen 0 moves on at 50, about 3.5 seconds at 70 ms per
     * frame.
     */
    private static int       logoTimer;
    /**
     * Result of ScreenEffects.drawFade at the end of each paint. keyPressed ignores presses while
     * it is 0, and the pause notice forces it to 1 so the resuming key still gets through.
     */
    private static int       inputReady;
    public static int   frameRate;
    // Pause menu
    private static int pauseMenuIndex;
    /**
     * The selected index is the action screen 106 runs after its fade: 0 resumes play, 1 opens
     * help, 2 settings, 3 the back-to-menu prompt and 4 the exit prompt.
     */
    private static String[] pauseMenuItems;
    /**
     * Pause menu state: 0 takes input, 1 runs the selected item once the fade ends, 2 returns to
     * play once the fade ends.
     */
    private static int menuState;
    // Store Screen
    private static int storeState;
    private static int         storeFlag;
    /**
     * Highlighted store row, clamped to 0..3 without wrapping. A purchase passes 2 + this value to
     * SmsSender.startSend, the same index drawStore checks in completedCounts for the row's
     * status.
     */
    private static int         storeSelection;
    private static Image menuExtraImage;
    /**
     * State of the back-to-menu prompt: 0 while choosing, 1 to reset the level and open the main
     * menu, 2 to return to the pause menu.
     */
    private static int         returnChoice;
    /**
     * While not -1, updateActors clears all key state unless the select, soft or 0 key is newly
     * pressed, and map objects that leave the view are not released; resetLevel sets it back to
     * -1.
     */
    private static int         activeActionId;
    // Dialogue
    private static int         textTimer;
    /**
     * Index into the current line's text where the visible page starts; paging forward adds
     * charsRevealed to it.
     */
    private static int         textStart;
    /**
     * Characters shown on the current page. It grows by one per frame and stops one below the
     * per-page limit screen 104 computes, so a page fills in over a few dozen frames unless the
     * player completes it early.
     */
    private static int         charsRevealed;
    /**
     * Inclusive range of script lines shown by the dialogue screen; both are -1 when no dialogue
     * is loaded, and leaving screen 104 resets them.
     */
    public static int textFirstLine;
    public static int         textLastLine;
    /**
     * Index into textLines of the line on screen; when it passes the last line the dialogue ends.
     */
    private static int         textLineIndex;
    /**
     * Copies of the script lines for the current hero. The character at index 5 picks the speaker
     * portrait, the text starts at index 6, and a trailing digit, '#' or '*' is a key hint rather
     * than text.
     */
    private static String[] textLines;
    private static int         textMarginX;
    private static int dialogMarker;
    private static Image     boxTopEdgeImage;
    private static Image     boxLeftEdgeImage;
    private static Image     boxCornerImage;
    private static Image     boxInnerImage;
    private static Image     buttonsImage;
    /**
     * Frame counter for the prompt button: modulo 3 it picks one of three 14-pixel frames of
     * buttonsImage.
     */
    private static int         buttonFrame;
    /**
     * Seven speaker portraits. Slots 0..3 are hero portraits, of which loading step 45 loads only
     * the current hero's; slots 4..6 load for every hero and are drawn mirrored on the right.
     */
    private static Image[]    dialogHeads;
    /**
     * Set elsewhere when a dialogue closes the level. While set, screen 104 keeps updating actors
     * with Actor.playing cleared, and after the last line it picks the level's follow-up screen
     * and clears this flag.
     */
    public static boolean levelPending;
    // Ending story
    private static Image storyImage;
    /**
     * 0 while the chapter title fades in and out, 1 while the hero's image and radio messages are
     * shown.
     */
    private static byte storyMode;
    /**
     * Frames since the current story mode began; screen 75 chooses fade-in, hold, text and
     * fade-out phases from it.
     */
    private static int         storyTimer;
    /**
     * Colour passed to fillTranslucent over the ending screen. Its top byte changes by 0x0F per
     * frame: starting from 0xFF000000, sixteen steps bring it to 0x0F000000 and sixteen more bring
     * it back.
     */
    private static int         storyFade;
    private static int        storyCharsShown;
    // Soft keys
    private static Image     optionBlockImage;
    private static Image     okCharImage;
    private static Image     returnCharImage;
    // Main menu
    private static Image     mainMenuBackground;
    /**
     * Indices 0..5 are also the cases updateMainMenu runs. When SmsSender has a vendor link the
     * menu grows to seven entries: index 5 is drawn as the vendor title and opens the link, index
     * 6 is drawn as Exit.
     */
    private static String[]       mainMenuItems;
    /**
     * Main menu phase: 0 waits for any key, 1 takes input, 2 waits 20 frames of fade and then acts
     * on mainMenuIndex. Entering the menu always sets phase 1.
     */
    private static int         menuPhase;
    /**
     * Frame counter also used by the mission complete screen, whose prompt hides on every sixth
     * frame so it blinks.
     */
    private static int         menuAnimTick;
    private static int         mainMenuIndex;
    private static Image     arrowImage;
    // Credits
    public static String[] creditLines;
    /**
     * creditLines holds 30 entries, so the credits text can give at most 30 lines; this count is
     * set by splitCredits and bounds the draw loop.
     */
    public static int creditLineCount;
    // Help
    private static int helpState;
    /**
     * Help page 0..11. Pages 0 and 1 are still images only; from page 2 on an animation is played
     * beside the image and the page's text scrolls underneath.
     */
    private static int         helpIndex;
    private static Image[]    helpImages;
    /**
     * Animation entry 118, whose image loadHelp replaces with the sprite sheet loaded from
     * /bangzhu.
     */
    private static Animation helpAnimation;
    private static Image     scoreDigitsImage;
    private static Image     plusSignImage;
    private static int         helpAnimIndex;
    private static int         helpAnimFrame;
    /**
     * Action id read from the animation's frame table; the table stores it as a signed value, so
     * negative entries get 256 added to reach 128..255.
     */
    private static int         helpAnimActionId;
    /**
     * One text per help page; pages 0 and 1 show images only, so their texts are empty.
     */
    private static String[]       helpTexts;
    /**
     * Left edge of the scrolling help text. It moves 5 pixels left per frame and restarts at 200
     * once the text's estimated width has passed x 46; a page change also restarts it at 200.
     */
    private static int helpTextX;
    private static int aboutState;
    /**
     * Passed to splitCredits whenever the credits screen opens. Each '|' ends a line, so a line is
     * only kept if a '|' follows it; text after the last '|' is dropped.
     */
    private static String creditsText;
    /**
     * Top of the first credit line. It starts at 160, drops 2 pixels per frame and wraps to 320
     * after passing -240.
     */
    private static int creditsScrollY;
    // Shared menu images
    public static Image innerBoardImage;
    public static Image yesImage;
    public static Image noImage;
    private static Image titleCharImage;
    public static Image cursorImage;
    private static int audioMenuState;
    /**
     * 0 for Yes, 1 for No; shared by the settings, exit and back-to-menu prompts. Each step moves
     * both cursor arrows 20 pixels down.
     */
    private static int yesNoSelection;
    public static Image extraImage;
    private static Image exitGameImage;
    private static int exitMenuState;
    /**
     * Shared frame images of the menu screens. setScreen reloads each lazily when entering a
     * screen that draws it and sets it to null when leaving some screens, so every screen must
     * load what it draws on entry.
     */
    public static Image     menuTopImage;
    public static Image     menuBottomImage;
    // Character select items
    private static Image     scInterfaceImage;
    /**
     * Three portrait sheets: silhouettes, colour portraits and selected portraits. Each holds four
     * cells 56 pixels apart, drawn as 54x93 regions.
     */
    private static Image[]    headImages;
    private static Image     scanlineImage;
    private static Image     sc4CharsImage;
    /**
     * 0 while choosing, 1 while the confirm animation plays, 2 while fading out to stage select or
     * back to the main menu.
     */
    private static int         selectPhase;
    /**
     * Set to 255 on confirm and lowered by 15 per draw. The white overlay uses it as alpha clamped
     * at 0, and at -400 or below the pick is committed: 255 - 44 * 15 = -405, so after 44 draws.
     */
    private static int         headSlideAlpha;
    /**
     * While choosing, the scanline offset, 3 pixels per frame and wrapping at the portrait height
     * minus the scanline height; while confirming, the height of the revealed name strip.
     */
    private static int         headSlideTick;
    /**
     * Portrait position 0..3. Confirming maps it to heroIndex as 0 to 1, 1 to 0, 2 to 3 and 3 to
     * 2.
     */
    private static int         selectedHead;
    private static Image     lockImage;
    private static Image     lockLineImage;
    /**
     * Indexed by portrait position, not by heroIndex.
     */
    private static String[]  characterBios;
    /**
     * Subtracted from x 20 when drawing the bio. It rises 5 per frame and wraps from above 700 to
     * -200.
     */
    private static int         bioScrollX;
    /**
     * Two marker x positions per portrait, read at selectedHead * 2 and selectedHead * 2 + 1, with
     * -1 meaning no marker; the first portrait has only the second marker and the last portrait
     * only the first.
     */
    private static int[]        headBarPositions;
    /**
     * Indexed by portrait position. Only position 1 starts unlocked; the ending unlocks more
     * depending on which hero finished, and locked positions cannot be selected.
     */
    private static boolean[]   heroUnlocked;
    /**
     * 1 when phase 2 follows a confirmed pick and leads to stage select, 0 when it follows the
     * right soft key and leads back to the main menu.
     */
    private static int         selectConfirmed;
    // Stage select items
    private static Image     stageSelectImage;
    private static Image     stageNumImage;
    private static Image[]    stageMaps;
    private static Image[]    stageBlackNames;
    private static Image[]    stageColorNames;
    private static Image[]    stageHighlightNames;
    private static Image[]    aimFrames1;
    private static Image[]    aimFrames2;
    /**
     * Stage column 0..3, limited to unlockedLevels / 6 and wrapping at both ends.
     */
    private static int         stageIndex;
    /**
     * Row within the stage, clamped from 0 up to the rows reachable under unlockedLevels.
     */
    private static int         stageRow;
    /**
     * 0 while choosing, 1 while fading out to load the chosen level, 2 while fading back to
     * character select.
     */
    private static int         stageSelectPhase;
    /**
     * Shared by character select and stage select; modulo 4 it picks the aim frame, so the aim
     * animates at one frame per paint.
     */
    private static int         animCounter;
    // Mission Complete
    private static Image     gridImage;
    private static Image[]    enemyIcons;
    private static Image[]    charIcons;
    private static Image     scoreNumImage;
    private static Image     scoreBlockImage;
    private static Image     totalScoreImage;
    public static Image boardImage;
    private static Image     stopSignImage;
    public static Image boardUpImage;
    public static Image storeButtonImage;
    public static Image storeBannerImage;
    public static Image storeItemIcons;
    public static Image storeStatusImage;
    private static Image     missionCompleteImage;
    /**
     * Four counters for the results screen. loadMissionComplete fills index 3 with the elapsed
     * seconds; the others are filled during play and score 100, 500 and 300 points each.
     */
    public static int[] missionStats;
    /**
     * Values counted up toward missionStats on the results screen, two per frame; leaving that
     * screen zeroes them.
     */
    private static int[]        displayedStats;
    private static int         countedScore;
    private static int         totalScore;
    /**
     * Index of the last fully counted stat, -1 when none is done; grid cells up to it get the stop
     * sign.
     */
    private static int         countedStatIndex;
    /**
     * Cycled by the 0 key on screen 13 through -3..9, skipping 0.
     */
    private static int weaponIndex;
    // Save data
    private static RecordStore saveStore;
    /**
     * Replaced with the serialized save data on each write.
     */
    private static byte[]    saveBuffer;
    /**
     * Highest level index recorded as reached; stage select allows stages 0 through unlockedLevels
     * / 6 and the rows given by unlockedLevels % 6.
     */
    private static int       unlockedLevels;
    private static int savedLevel;
    /**
     * -1 until loadSave reads a record. With -1, Continue starts hero 0 at the current levelIndex
     * instead of restoring a save.
     */
    private static int           savedHeroIndex;
    private static int           savedChances;
    private static int           savedAmmo;
    private static int           savedCoins;
    /**
     * Ten values read in pairs beside each of the five savedActorFlags, matching the layout of
     * Actor.statValues, where pair i sits at 2i and 2i + 1.
     */
    private static int[]     savedActorValues;
    private static boolean[]     savedActorFlags;
    /**
     * Set by every setScreen call. Help, credits, settings and the exit prompt return to it, so
     * they go back to whichever screen opened them, the main menu or the pause menu.
     */
    private static int previousScreen;
    // Loading Screen Data
    private static int       loadingTextIndex;
    private static Image     loadingBoardImage;
    private static Image     loadingArrowImage;
    private static int       loadingTick;
    /**
     * Set when level loading finishes; loadMissionComplete turns the time since then into seconds
     * for missionStats[3].
     */
    public static long missionStartTime;
    public static Image boss3BottomImage;
    private static Image     backgroundImage;
    // Actors
    public static Actor[]    actors;
    /**
     * Next links of the two shell lists: active shells are linked from activeHead, free ones from
     * freeShell, and -1 ends a list.
     */
    public static short[]    shellNext;
    /**
     * Previous links matching shellNext; -1 marks the head of either list.
     */
    private static short[]   shellPrev;
    /**
     * First shell of the active list, -1 when no actor is active; new actors are pushed in front
     * of it.
     */
    public static int        activeHead;
    /**
     * Head of the free list, -1 when every shell is in use.
     */
    private static int freeShell;
    /**
     * Links of the depth-sorted draw list that drawLevel rebuilds each frame from the active list.
     */
    private static short[] drawNext;
    /**
     * Next shell to visit. updateActors reads it before each actor updates, so a release that
     * relinks that actor's shell during its update does not change where the walk goes next.
     */
    private static int drawCursor;
    /**
     * Id handed to the anonymous actor in each shell. resetLevel sets -i - 64 and each release
     * lowers it by 64; for shell 5 the ids go -69, -133, ..., and -id & 0x3F gives 5 each time,
     * while an old id no longer matches.
     */
    private static int[]        shellActorIds;
    /**
     * Active actors, kept in step with pushes and removals on the active list and only used in log
     * output.
     */
    private static int         activeActorCount;
    // Tile layers
    private static int layerCount;
    /**
     * Layer sizes in 16-pixel tiles. layerCount tiles layers come from the level file; layer 0
     * holds collision codes and is never drawn, and layerPixelWidths and layerPixelHeights hold
     * the same sizes shifted left by 4.
     */
    public static int[] layerWidths;
    private static int[] layerHeights;
    /**
     * Row-major tile bytes per layer. For drawn layers the low 7 bits pick a tile, 127 means
     * empty, and the top two bits choose a transform.
     */
    public static byte[][] layerTiles;
    private static int[] layerPixelWidths;
    private static int[] layerPixelHeights;
    /**
     * Three parallax image names per stage, indexed by levelIndex / 6; an empty name leaves that
     * layer out.
     */
    private static String[][] stageBackgroundNames;
    /**
     * Bottom y of each parallax layer, per stage.
     */
    private static int[][]     stageBackgroundY;
    /**
     * Layer 0 drifts on its own, layer 1 travels across the screen in proportion to the camera's
     * position in the map, and layer 2 repeats at half or full camera speed.
     */
    private static Image[] backgroundLayers;
    /**
     * Drift of parallax layer 0: one pixel left per drawn frame, reset once a full image width has
     * passed.
     */
    private static int backgroundScroll;
    /**
     * Tiles per row in each layer's sheet (sheet width / 16), set by prepareLevel for every layer
     * except 0.
     */
    private static int[] tilesPerRow;
    private static SoundClip[] soundTracks;
    /**
     * Slot j is the sheet for tile layer j. Slots 1 and 2 load per stage; slot 3, when set, is
     * drawn whole behind levels 0..3.
     */
    private static Image[] tileSheets;
    private static int       cullX;
    private static int       cullY;
    private static int       cullStartX;
    private static int       cullStartY;
    // Camera limits
    private static int       cameraTopClamp;
    /**
     * When the view centre passes this, the camera is held at it for that frame and the limit is
     * lifted to Integer.MAX_VALUE; prepareLevel also sets it to Integer.MAX_VALUE.
     */
    private static int       cameraBottomLimit;
    private static int       cameraLeftClamp;
    /**
     * Works like cameraBottomLimit on the horizontal centre: one hold, then the limit becomes
     * Integer.MAX_VALUE.
     */
    private static int       cameraRightLimit;
    // Camera
    public static int cameraX;
    /**
     * cameraX and cameraY are the top-left of the 240x224 view in world pixels; the view is drawn
     * from screen y 48, so drawLevel lowers cameraY by 48 while actors render.
     */
    public static int cameraY;
    /**
     * Eased camera step: each frame it becomes a quarter of the remaining distance plus the
     * previous step, so the camera speeds up and then settles.
     */
    private static int       cameraVelX;
    private static int       cameraVelY;
    /**
     * The view box as left, top, right and bottom, used to decide which map objects are spawned or
     * released.
     */
    private static short[]   cameraBounds;
    /**
     * View centre, recomputed by every updateCamera; the free camera screen also shifts it
     * directly.
     */
    private static int        cameraCenterX;
    private static int        cameraCenterY;
    /**
     * Horizontal band that the camera and the player are kept in while neither limit is -1;
     * prepareLevel sets both to -1.
     */
    private static int        cameraMinLimit;
    private static int        cameraMaxLimit;
    /**
     * Camera x after the previous update. When the view's right edge would reach cameraMaxLimit
     * the camera is put back here, which freezes it at that boundary.
     */
    private static int        cameraLastX;
    private static boolean spareFlag;
    private static boolean spareToggle;
    /**
     * When not 0, a last lower bound on cameraX, applied after the view box and centre are stored.
     */
    private static int cameraMinX;
    /**
     * Counted down while it is 0 or more, outside cutscenes.
     */
    private static int cameraLagFrames;
    /**
     * Offset added to the player's x when choosing the camera target outside cutscenes.
     */
    private static int cameraLagX;
    /**
     * True when the view is clamped at the map's right end or at the right door limit.
     */
    private static boolean atRightEdge;
    /**
     * While set on non-boss levels, the eased camera does not move horizontally outside cutscenes;
     * resetLevel clears it.
     */
    public static boolean cameraLocked;
    // Scripted movements
    private static int scriptCount;
    /**
     * Number of steps each scripted movement runs before it ends.
     */
    private static short[] scriptStepCounts;
    private static byte[] scriptActorCounts;
    /**
     * Map object ids of the actors each script moves; getOrSpawnActor activates any that are not
     * active yet.
     */
    private static short[][] scriptActorIds;
    /**
     * Keyframe bytes per script and actor, eight bytes per keyframe; the script end reads x from
     * bytes 3-4 and y from bytes 5-6 of the last keyframe.
     */
    public static byte[][][] scriptPaths;
    /**
     * Script to run, or -1 for none. updateActors starts it on the first frame it sees scriptStep
     * at -1.
     */
    public static int scriptIndex;
    public static int scriptStep;
    /**
     * Grows by 3 per frame while a script runs.
     */
    public static int scriptTimer;
    /**
     * Map object whose actor is released when the running script ends.
     */
    public static int scriptActorId;
    /**
     * Actor the camera centres on during a cutscene.
     */
    public static Actor followedActor;
    private static boolean scriptRunning;
    /**
     * While set, updateActors moves actors along their paths, map objects are neither spawned by
     * the view nor released, and the camera follows followedActor; the end of a script clears it.
     */
    public static boolean cutscene;
    private static boolean waitingScript;
    /**
     * Set when a tutorial line ends with a key hint. updateActors does nothing until a key in
     * waitKeyMask is newly pressed, so the game waits for that key.
     */
    public static boolean waitingKeyInput;
    private static int waitKeyMask;
    // Map objects
    public static int              objectCount;
    /**
     * Flags per map object, read as 4 bytes at record offset 4 and truncated to a short. 0x10
     * spawns the object without the view test and keeps it from release, 0x20 keeps it from
     * release, and 0x2, 0x4 and 0x400 keep it from spawning by view.
     */
    public static int[]              objectFlags;
    /**
     * Shell of each map object's active actor, -1 when it has none; prepareLevel rebuilds it with
     * one entry per object.
     */
    private static short[] actorShellByObject;
    /**
     * Map object that updateActors spawns even outside the view or during a cutscene, unless it
     * has flag 0x400; reset to -1 when a script ends.
     */
    private static int pendingObjectId;
    // Screen shake and flash
    private static boolean shaking;
    /**
     * While shaking is set, each updateCamera flips shakeAmplitude's sign and adds it to cameraY;
     * it stops after the frame where this count drops below 0, so a count of 3 shakes four frames.
     */
    private static int shakeTicks;
    private static int shakeAmplitude;
    /**
     * Set from elsewhere in the package; drawLevel fills the play area white each frame until
     * flashTicks counts down to 0.
     */
    static boolean flashing;
    static int flashTicks;
    public static int score;
    // HUD
    private static Image     topBoardImage;
    private static Image     bottomBoardImage;
    private static Image[]    headIcons;
    private static Image[]    gunIcons;
    private static Image     bulletIconImage;
    private static Image     digitalFont1;
    private static Image     digitalFont2;
    private static Image     digitalFont3;
    public static Image     numberFont1;
    public static Image     numberFont2;
    public static Image     numberFont3;
    /**
     * Three heartbeat strips by health level, indexed by hpLight like ekgBackgrounds.
     */
    private static Image[]    ekgImages;
    private static Image[]    ekgBackgrounds;
    /**
     * Bars for the three health levels, plus slot 3 used for the second hit point pair of actor
     * types 34..37.
     */
    private static Image[]    heroHpImages;
    /**
     * Drawn length of the heartbeat trace, growing 2 pixels per frame and restarting at 0 once
     * past heartbeatMaxWidth.
     */
    private static int         heartbeatWidth;
    private static int          heartbeatMaxWidth;
    private static Image     worldProgressImage;
    private static Image     worldProgressFill;
    private static Image     mapProcessImage;
    private static Image     bossSkullIcon;
    private static Image     processPointImage;
    /**
     * Frame 0..3 of the 5-pixel map position marker, advanced once per drawn frame.
     */
    private static int         processPointFrame;
    private static Image     hintBannerImage;
    private static Image     shopImage;
    /**
     * HUD coordinates used by drawLevel: 0-1 head icon, 2-3 gun icon, 4-5 progress bar, 6-7 ammo,
     * 8-9 HP bar, 10 HP bar width, 11-12 heartbeat, 13-14 score, 15-16 chances, 17-18 bullet
     * icons, 19-20 weapon count, 21-22 map marker, 23-24 boss skull, 25-26 coins.
     */
    private static int[]        hudLayout;
    /**
     * Number of bullet icons drawn in the HUD, each 4 pixels left of the one before.
     */
    public static int fireCycle;
    /**
     * Row offset of the animated hint banners; it steps by 3 modulo 9 each frame the grenade hint
     * is drawn.
     */
    private static int         hintFrame;
    private static int         shopFrame;
    /**
     * The three hint flags are set by tutorial lines ending in '#', '*' or '7' and are stored in
     * the save. Each switches its HUD banner from an idle row to an animated one.
     */
    private static boolean grenadeHintActive;
    private static boolean weaponHintActive;
    private static boolean fullAttackHintActive;
    private static int         grenadeHintTicks;
    private static int         weaponHintTicks;
    private static int         fullAttackHintTicks;
    // Main loop
    private static int totalPlayTime;
    /**
     * Start time of the current frame; run() adds the time between frame starts to totalPlayTime
     * only on screens 15..24.
     */
    private static long lastFrameTime;
    /**
     * Ends the run loop, after which the MIDlet is destroyed.
     */
    private static boolean quitRequested;
    /**
     * Minimum time between frame starts; 70 ms gives a little over 14 frames per second.
     */
    private static int frameDurationMs;
    private static Random random;
    // Key input
    private static int keysDownLast;
    /**
     * Bits set this frame that were clear in the previous frame; isKeyPressed and anyKeyPressed
     * test only this, so each press counts for one frame.
     */
    private static int keysNewlyPressed;
    /**
     * Set for one frame when the same keys are newly pressed twice within 4 frames.
     */
    private static int keysRepeat;
    private static int keysLastPressed;
    private static int keyPressFrames;
    /**
     * Live mask of keys down, updated at once by key events; paint uses it only when the event
     * queue is empty.
     */
    private static int keyMaskCurrent;
    /**
     * Ring of six snapshots of keyMaskCurrent, one per key event, so a press and release that both
     * happen inside one frame are still seen on separate frames. One slot always stays empty, so
     * at most five are pending.
     */
    private static int[]     keyEventQueue;
    private static int keyQueueTail;
    private static int keyQueueHead;

    static {
        // Load fonts
        font = smallFont;
        heroIndex = 0;
        transitionTicks = 0;
        musicToggleImage = null;
        paused = false;
        logoImage = null;
        logoTimer = 0;
        // Starting at 1 lets key presses through before the first fade has reported a value.
        inputReady = 1;
        frameRate = 30;
        pauseMenuIndex = 0;
        pauseMenuItems = new String[]{"Continue the game", "Tutorials", "Setting", "Back to main menu", "Exit"};
        menuState = 0;
        storeFlag = 0;
        storeSelection = 0;
        menuExtraImage = null;
        returnChoice = 0;
        activeActionId = -1;
        textTimer = 0;
        textStart = 0;
        charsRevealed = 0;
        textFirstLine = -1;
        textLastLine = -1;
        textLineIndex = 0;
        textLines = null;
        textMarginX = 10;
        dialogMarker = -1;
        boxTopEdgeImage = null;
        boxLeftEdgeImage = null;
        boxCornerImage = null;
        boxInnerImage = null;
        buttonsImage = null;
        buttonFrame = 0;
        // Filled by loading step 45; a portrait already loaded is kept across levels.
        dialogHeads = new Image[]{null, null, null, null, null, null, null};
        levelPending = false;
        storyImage = null;
        storyMode = 0;
        storyTimer = 0;
        storyFade = 0;
        storyCharsShown = 0;
        optionBlockImage = null;
        okCharImage = null;
        returnCharImage = null;
        mainMenuBackground = null;
        mainMenuItems = new String[]{"Start", "Continue", "Setting", "Tutorials", "About", "Exit"};
        // Phase 1 takes input at once; setScreen also sets phase 1 each time the menu opens.
        menuPhase = 1;
        menuAnimTick = 0;
        mainMenuIndex = 0;
        arrowImage = null;
        creditLines = new String[30];
        creditLineCount = 0;
        helpState = 0;
        helpIndex = 0;
        helpImages = null;
        helpAnimation = null;
        scoreDigitsImage = null;
        plusSignImage = null;
        helpAnimIndex = 0;
        helpAnimFrame = 0;
        helpAnimActionId = 0;
        // Index matches helpIndex; the first two pages are images only.
        helpTexts = new String[]{"", "", "Press 4 or 6 key to move", "Press 2 to jump, press 4 or 6 key to move in the air",
                "By the 8 key to lie down, for stand up press the 2 key",
                "The time to lie down on the platform, and then click 8 keys down from the platform",
                "Shooting attack by the 5 key",
                "Press 1 or 3 keys on the shooting ramp, press 1 or 3 button above the fire to",
                "Press the * key to switch other weapons", "Press the # key for grenade",
                "Press 7 key to launch a full attack", "Press 2 to enter the robot, press the * key to out"};
        helpTextX = 0;
        aboutState = 0;
        // Split into creditLines by splitCredits when the credits screen opens.
        creditsText = "English Translated By|pixelfox||Game Name:|terror Vanguard|New Armor v1.0|Developers:|Harbor Lantern Studio|Customer Service Tel:| 555-0100 | E-mail: | support@studio.example |Copyright information:|Harbor Lantern|Studio|Copyright(c) 2010|";
        creditsScrollY = 0;
        innerBoardImage = null;
        yesImage = null;
        noImage = null;
        titleCharImage = null;
        cursorImage = null;
        audioMenuState = 0;
        yesNoSelection = 0;
        extraImage = null;
        exitGameImage = null;
        exitMenuState = 0;
        menuTopImage = null;
        menuBottomImage = null;
        scInterfaceImage = null;
        headImages = new Image[]{null, null, null};
        scanlineImage = null;
        sc4CharsImage = null;
        selectPhase = 0;
        headSlideAlpha = 0;
        headSlideTick = 0;
        selectedHead = 0;
        lockImage = null;
        lockLineImage = null;
        // Indexed by portrait position, in the same order as the portrait cells.
        characterBios = new String[]{"Morgan. Dipu Man Nationality: U.S. Age: 29 Height: 182 cm Weight: 70 kg Code: \"Falcon\"",
                "Liang Jianguo Nationality: Chinese Age: 24 Height: 179 cm Weight: 60 kg Code: \"Lone Wolf\"",
                "Name: Unknown Nationality: Unknown Age: Unknown Height: 181 cm Weight: 65 kg Code: \"Scorpion\"",
                "Andrew. Brown Nationality: English Age: 35 Height: 180 cm Weight: 72 kg Code: \"lion\""};
        bioScrollX = 0;
        // Marker x positions in pairs per portrait; see the field comment for how -1 is treated.
        headBarPositions = new int[]{-1, 63, 63, 119, 119, 175, 175, -1};
        // Only portrait position 1 is open at first; the ending unlocks others.
        heroUnlocked = new boolean[]{false, true, false, false};
        selectConfirmed = 0;
        stageSelectImage = null;
        stageNumImage = null;
        stageMaps = new Image[]{null, null, null, null};
        stageBlackNames = new Image[]{null, null, null, null};
        stageColorNames = new Image[]{null, null, null, null};
        stageHighlightNames = new Image[]{null, null, null, null};
        aimFrames1 = new Image[]{null, null, null, null};
        aimFrames2 = new Image[]{null, null, null, null};
        stageIndex = 0;
        stageRow = 0;
        stageSelectPhase = 0;
        animCounter = 0;
        gridImage = null;
        enemyIcons = new Image[]{null, null, null, null};
        charIcons = new Image[]{null, null, null, null};
        scoreNumImage = null;
        scoreBlockImage = null;
        totalScoreImage = null;
        boardImage = null;
        stopSignImage = null;
        boardUpImage = null;
        storeButtonImage = null;
        storeBannerImage = null;
        storeItemIcons = null;
        storeStatusImage = null;
        missionCompleteImage = null;
        missionStats = new int[]{0, 0, 0, 0};
        displayedStats = new int[]{0, 0, 0, 0};
        countedScore = 0;
        totalScore = 0;
        countedStatIndex = 0;
        // Replaced by the array saveGame serializes, whatever its length.
        saveBuffer = new byte[1996];
        unlockedLevels = 0;
        savedLevel = 0;
        // -1 marks that no save has been read yet.
        savedHeroIndex = -1;
        savedChances = 0;
        savedAmmo = 0;
        savedCoins = 0;
        savedActorValues = new int[10];
        savedActorFlags = new boolean[5];
        loadingTextIndex = 0;
        loadingBoardImage = null;
        loadingArrowImage = null;
        loadingTick = 0;
        missionStartTime = 0L;
        boss3BottomImage = null;
        // Six rows for levelIndex / 6; rows 0..3 are used by the 24 levels.
        stageBackgroundNames = new String[][]{{"/S1BKI001", "/S1BKI002", "/S1BKI003"}, {"", "", "/S2BKI003"},
                {"/S3BKI001", "/S3BKI002", "/S3BKI003"}, {"", "", "/S4BKI003"}, new String[0], new String[0]};
        // Rows align with stageBackgroundNames; each holds the bottom y of layers 0, 1 and 2.
        stageBackgroundY = new int[][]{{200, 200, 214}, {200, 200, 235}, {180, 190, 280}, {200, 200, 225}};
        backgroundLayers = new Image[]{null, null, null};
        backgroundScroll = 0;
        tilesPerRow = new int[4];
        soundTracks = new SoundClip[4];
        tileSheets = new Image[4];
        cameraBounds = new short[4];
        spareFlag = false;
        spareToggle = false;
        cameraLocked = false;
        waitingKeyInput = false;
        waitKeyMask = 0;
        pendingObjectId = -1;
        shaking = false;
        shakeTicks = 0;
        // The shake alternates between -4 and +4 pixels on cameraY.
        shakeAmplitude = 4;
        flashing = false;
        flashTicks = 0;
        score = 0;
        topBoardImage = null;
        bottomBoardImage = null;
        headIcons = new Image[]{null, null};
        gunIcons = new Image[]{null, null, null, null, null};
        bulletIconImage = null;
        digitalFont1 = null;
        digitalFont2 = null;
        digitalFont3 = null;
        numberFont1 = null;
        numberFont2 = null;
        numberFont3 = null;
        ekgImages = new Image[]{null, null, null};
        ekgBackgrounds = new Image[]{null, null, null};
        heroHpImages = new Image[]{null, null, null, null};
        heartbeatWidth = 0;
        // The heartbeat trace grows to 20 pixels before restarting.
        heartbeatMaxWidth = 20;
        worldProgressImage = null;
        worldProgressFill = null;
        mapProcessImage = null;
        bossSkullIcon = null;
        processPointImage = null;
        processPointFrame = 0;
        hintBannerImage = null;
        shopImage = null;
        // 27 values; see the field comment for which pairs place which HUD element.
        hudLayout = new int[]{4, 5, 148, 9, 49, 17, 43, 23, 57, 34, 79, 66, 10, 137, 21, 80, 31, 217, 39, 173, 39, 50, 37, 183,
                24, 205, 22};
        fireCycle = 9;
        hintFrame = 0;
        shopFrame = 0;
        grenadeHintActive = false;
        weaponHintActive = false;
        fullAttackHintActive = false;
        grenadeHintTicks = 0;
        weaponHintTicks = 0;
        fullAttackHintTicks = 0;
        // 70 ms per frame.
        frameDurationMs = 70;
        random = new Random();
        // Six slots: head == tail means empty, so five events can wait at once.
        keyEventQueue = new int[6];
    }

    /**
     * Builds the 200-actor pool and the shell link arrays, then has SmsSender read its
     * configuration and counts, logging any failure. resetLevel and the spawn code index these
     * arrays, so this must run before any loading screen.
     */
    public static void init() {
        try {
            actors = new Actor[200];
            shellNext = new short[200];
            shellPrev = new short[200];
            drawNext = new short[200];
            shellActorIds = new int[200];
            for (int i = 0; i < 200; i++) {
                actors[i] = new Actor();
            }

            SmsSender.loadConfig("/XKAbout.txt"); // Load the ordering information
            SmsSender.loadCounts(); // Load the order counts
        } catch (Exception e) {
            ErrorLog.logException(e);
        }
    }

    // Paint
    protected final void paint(Graphics g) {
        // Save the Graphics object
        screenGraphics = g;
        // Get the Graphics for Direct Stuff
        directGraphics = DirectUtils.getDirectGraphics(g);
        // Every screen draws text with the shared font, and each paint may receive a new Graphics,
        // so the font is set again each frame.
        screenGraphics.setFont(font);
        // Take the next key state from the queue
        int key;
        // Take one queued key snapshot per frame so a press and its release are seen on separate
        // frames; with the queue empty the live mask is used instead.
        if (keyQueueTail == keyQueueHead) {
            key = keyMaskCurrent;
        } else {
            key = keyEventQueue[keyQueueHead];
            keyQueueHead = (keyQueueHead + 1) % 6;
        }
        // A bit is newly pressed when it is set now and was clear last frame; e.g. last 0b0100 and
        // now 0b0110 gives 0b0010.
        keysNewlyPressed = ~keysDownLast & key;
        keysDownLast = key;
        // Frames since the last single press, compared with 4 below to spot a quick double press.
        keyPressFrames++;
        // Detect a quick second press of the same keys
        if (keysNewlyPressed != 0) {
            // A second press of exactly the same keys within 4 frames sets keysRepeat for this
            // frame and clears keysLastPressed, so a third press starts a new count instead of
            // repeating again.
            if (keysLastPressed != 0 && keyPressFrames < 4
                    && keysLastPressed == keysNewlyPressed) {
                keysRepeat = keysNewlyPressed;
                keysLastPressed = 0;
            } else {
                keyPressFrames = 0;
                keysRepeat = 0;
                keysLastPressed = keysNewlyPressed;
            }
        } else {
            // keysRepeat lasts only for the frame of the second press.
            if (keysRepeat != 0) {
                keysRepeat = 0;
            }
        }
        // While paused nothing advances; inputReady is forced to 1 so keyPressed still queues the
        // key that resumes play.
        if (paused) {
            inputReady = 1;
            // Anchor 17 is HCENTER | TOP, centring the notice horizontally.
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            g.drawString("Game Pause", 120, 160, 17);
            // Clearing the keys stops the resuming press from also acting on the screen
            // underneath.
            if (anyKeyPressed()) {
                paused = false;
                resetKeys();
                SoundManager.resumeMusic();
            }
            return;
        } // end if

        // Display Screen
        try {
            // Each case advances its screen and then draws it. Cases that may call setScreen while
            // updating check screenId again before drawing, so a screen that has just left does
            // not draw with images the switch freed.
            switch (screenId) {
                case 0 -> {
                    // Shows the logo for 50 frames when loadLogo has loaded it; without a logo,
                    // the sound choice opens at once.
                    if (logoImage != null) {
                        // Fill the screen with white
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, 240, 320);

                        g.drawImage(logoImage, 120, 160,
                                Graphics.VCENTER | Graphics.HCENTER);

                        if (++logoTimer >= 50) {
                            GameCanvas.setScreen(1); // Sound Select Screen
                            logoImage = null;
                        }
                    } else {
                        GameCanvas.setScreen(1); // Sound Select Screen
                    }
                }

                // Sound choice: the decision is made by key and both choices lead to loading
                // screen 5.
                case 1 -> { // Sound Selection
                    // Load the image here
                    try {
                        // A failed load leaves the image null; the exception is swallowed here.
                        if (musicToggleImage == null) {
                            musicToggleImage = Image.createImage("/IfMusic.png");
                        }
                    } catch (Exception e) {
                    }
                    // Draw it
                    g.drawImage(musicToggleImage, 0, 0, 0);
                    screenGraphics.setColor(0xFFFFFF);
                    // 1130496 is the sum of the masks keyCodeToMask gives for select or '5'
                    // (1048576), the left soft key (65536) and '*' (16384), and turns sound on;
                    // 163840 is the right soft key (131072) plus '#' (32768), and turns it off.
                    if (isKeyPressed(1130496)) {
                        // Sound On
                        SoundManager.soundEnabled = true;
                        // Both choices go to screen 5, which reads the animation pack and then
                        // opens the main menu.
                        setScreen(5); // Loading Screen
                        musicToggleImage = null;
                    } else if (isKeyPressed(163840)) {
                        // Sound Off
                        SoundManager.soundEnabled = false;
                        setScreen(5); // Loading Screen
                        musicToggleImage = null;
                    }
                }
                // Title wait: a newly pressed key opens the main menu, otherwise the screen moves
                // to 7 once frameTimer passes 80.
                case 2 -> {
                    if (anyKeyPressed()) {
                        GameCanvas.setScreen(3); // Main Menu Screen
                    } else {
                        if (frameTimer > 80) {
                            GameCanvas.setScreen(7);
                        }
                    }
                }
                case 3 -> { // Main Menu Screen
                    // updateMainMenu may switch screens and free the menu images, so drawing only
                    // happens while screenId still reads 3.
                    updateMainMenu();
                    if (screenId == 3) {
                        // Phases 1 and 2 draw the menu; phase 0 draws nothing here.
                        if (menuPhase == 1 || menuPhase == 2) {
                            g.fillRect(0, 0, 240, 320);
                            g.drawImage(mainMenuBackground, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                            // Highlighted Item
                            g.setColor(21, 222, 238);
                            // If there is a vendor link, its title is shown as an extra item
                            if (SmsSender.vendorUrl != null
                                    && SmsSender.vendorUrl.length() > 0) {
                                // With a vendor link the menu has seven entries: index 5 shows the
                                // vendor title or a fallback label, index 6 shows Exit, and the
                                // rest come from mainMenuItems.
                                if (mainMenuIndex == 5) {
                                    if (SmsSender.vendorTitle != null
                                            && SmsSender.vendorTitle.length() > 0) {
                                        g.drawString(SmsSender.vendorTitle, 120, 304,
                                                Graphics.BOTTOM | Graphics.HCENTER);
                                    } else {
                                        g.drawString("Vendor area",
                                                120, 304,
                                                Graphics.BOTTOM | Graphics.HCENTER);
                                    }
                                } else if (mainMenuIndex == 6) {
                                    g.drawString("Exit", 120, 304,
                                            Graphics.BOTTOM | Graphics.HCENTER);
                                } else {
                                    g.drawString(mainMenuItems[mainMenuIndex],
                                            120, 304,
                                            Graphics.BOTTOM | Graphics.HCENTER);
                                }
                            } else {
                                g.drawString(mainMenuItems[mainMenuIndex], 120,
                                        304, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                            // Transform 2 mirrors the arrow, so the two arrows at x 77 and 155
                            // point opposite ways around the item name.
                            g.drawRegion(arrowImage, 0, 0,
                                    arrowImage.getWidth(), arrowImage.getHeight(),
                                    2, 77, 290, 0);
                            g.drawRegion(arrowImage, 0, 0,
                                    arrowImage.getWidth(), arrowImage.getHeight(),
                                    0, 155, 290, 0);
                        }
                    }
                }
                // Startup loading: loadProgress rises 10 per frame from 0, the level is reset at
                // 10 and the animation pack is read at 40, and once it passes 100 the main menu
                // opens while the bar shows 100%.
                case 5 -> {
                    // Loading Screen Resources
                    try {
                        switch (loadProgress) {
                            case 10 : {
                                resetLevel();
                                break;
                            }
                            case 40 : {
                                // The pack is read only once; coming back to this screen keeps the
                                // loaded animations and images.
                                if (animations == null) {
                                    stream = new DataInputStream(GameCanvas.class
                                            .getResourceAsStream("/aa"));
                                    // Total resource number
                                    resourceCount = stream.readUnsignedShort();
                                    if (images == null) {
                                        // Two image slots per entry: i and i + resourceCount.
                                        images = new Image[resourceCount << 1];
                                        effectImages = new Image[resourceCount];
                                        soundEffects = new SoundClip[resourceCount];
                                    }
                                    resourceFlags = new byte[resourceCount];
                                    Animation.resourceKeys = new long[resourceCount];
                                    for (int i = 0; i < resourceCount; i++) {
                                        resourceFlags[i] = stream.readByte();
                                        Animation.resourceKeys[i] = stream.readLong();
                                    }
                                    // Animation Initialization
                                    animations = new Animation[resourceCount];
                                    Animation.actionCounts = new int[resourceCount];
                                    for (int i = 0; i < resourceCount; i++) {
                                        // The two-byte value before each animation is read and
                                        // discarded to reach its data.
                                        stream.readUnsignedShort();
                                        Animation animation = new Animation();
                                        animations[i] = animation;
                                        animation.load(stream);
                                        Animation.actionCounts[i] = animation.actionCount;
                                    }
                                    // Clear up the stream
                                    stream.close();
                                    stream = null;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        ErrorLog.logException(e);
                    }
                    // Adds 10 per frame, so this screen lasts 11 frames; setScreen(3) keeps
                    // loadProgress, and drawLoading clamps the shown value to 100.
                    if ((loadProgress += 10) > 100) {
                        setScreen(3);
                    }
                    drawLoading();
                }
                // Loading screen 6 adds 20 per frame, acting when loadProgress is 0, 20 and 40,
                // and moves on to screen 16 once past 100.
                case 6 -> {
                    try {
                        switch (loadProgress) {
                            case 0 : {
                                resetLevel();
                                collectGarbage();
                                break;
                            }
                            case 20 : {
                                ((Animation) null).image = Image.createImage("/if");
                                if (backgroundImage == null) {
                                    backgroundImage = Image.createImage("/bj");
                                }
                                break;
                            }
                            case 40 : {
                                // Stops the sound effects of loaded animations and prepares clip
                                // 0.
                                startLevelSounds(100);
                                break;
                            }
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        ErrorLog.logException(e);
                    }
                    if ((loadProgress += 20) > 100) {
                        setScreen(16);
                    }
                    drawLoading();
                }
                // Level loading: loadLevelStep does one step per frame and switches to play when
                // it passes 100. Levels 0..5 call ScreenEffects.configure every frame while later
                // levels call ScreenEffects.update.
                case 12 -> {
                    loadLevelStep();
                    if (levelIndex <= 5) {
                        ScreenEffects.configure(true, 85, true, 50);
                    } else {
                        ScreenEffects.update();
                    }
                    drawLoading();
                }
                // Free camera screen: frameTimer counts frames a direction has been held, capped
                // at 36, and the speed is twice that, so holding a key moves 2, 4, ... up to 72
                // pixels per frame. The 9 key (8192) starts play.
                case 13 -> {
                    // Free camera movement
                    if (frameTimer > 36) {
                        frameTimer = 36;
                    }
                    // Only one direction acts per frame, in the order left, right, up, down.
                    int moveSpeed = frameTimer << 1;
                    if (isKeyPressed(8192)) {
                        GameCanvas.setScreen(15);
                    } else if (isKeyHeld(4)) {
                        // Move Left
                        Actor.player.posX -= moveSpeed << 8;
                        // Actor positions carry 8 fraction bits, hence moveSpeed << 8, while the
                        // camera centre is in whole pixels.
                        cameraCenterX -= moveSpeed;
                    } else if (isKeyHeld(8)) {
                        // Move Right
                        Actor.player.posX += moveSpeed << 8;
                        cameraCenterX += moveSpeed;
                    } else if (isKeyHeld(1)) {
                        // Move Up
                        Actor.player.posY -= moveSpeed << 8;
                        cameraCenterY -= moveSpeed;
                    } else if (isKeyHeld(2)) {
                        // Move Down
                        Actor.player.posY += moveSpeed << 8;
                        cameraCenterY += moveSpeed;
                    } else if (isKeyPressed(16)) {
                        // weaponIndex cycles -3..9 and skips 0: from 9 it wraps to -3, and from -1
                        // it steps to 0 and is then bumped to 1.
                        if (++weaponIndex > 9) {
                            weaponIndex = -3;
                        }
                        if (weaponIndex == 0) {
                            weaponIndex = 1;
                        }
                    } else {
                        frameTimer = 0;
                    }
                    // Snap the camera, no easing, so the view follows the moved player exactly.
                    updateCamera(false);
                    drawLevel(g);
                }
                case 15 -> {
                    // updateActors may open dialogue or another screen, so the draw below checks
                    // screenId again.
                    updateActors();
                    // During a cutscene the 0 key (mask 16) clears all key state.
                    if (cutscene && isKeyPressed(16)) {
                        resetKeys();
                    }
                    // The first frame after prepareLevel paints black instead of the level;
                    // screenCleared then makes the next updateActors place the camera directly
                    // instead of easing it in from the old position.
                    if (clearScreenPending) {
                        g.setClip(0, 0, 240, 320);
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        screenCleared = true;
                        clearScreenPending = false;
                    } else if (screenId == 15) {
                        drawLevel(g);
                        // The left soft key opens the pause menu and the right one the store,
                        // unless a cutscene runs or the player's doorSide is 42.
                        if (Actor.player.doorSide != 42 && !cutscene) {
                            if (isKeyPressed(65536)) {
                                GameCanvas.setScreen(106);
                            } else if (isKeyPressed(131072)) {
                                GameCanvas.setScreen(109);
                            }
                        }
                        if (isKeyPressed(16) && !cutscene) {
                        }
                    }
                }
                // Blank dark screen that counts loadProgress up by one per frame and opens loading
                // screen 5 after 101 frames.
                case 31 -> {
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.setColor(0x202020);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.setColor(0xFFFFFF);
                    if (++loadProgress > 100) {
                        GameCanvas.setScreen(5);
                    }
                }
                // SmsSender runs its own screen; its update may leave screen 32, so it draws only
                // while still there.
                case 32 -> {
                    SmsSender.update();
                    if (screenId == 32) {
                        SmsSender.drawScreen(g);
                    }
                }
                case 75 -> {
                    // Chapter title: frames 1..16 lower the overlay's top byte by 0x0F each,
                    // 41..56 raise it back, and at 57 the radio messages begin with the overlay
                    // opaque again.
                    storyTimer++;
                    if (storyMode == 0) { // Chapter Title
                        if (storyTimer < 17) { // Appear
                            storyFade -= 251658240;
                        } else if (storyTimer > 40) {
                            if (storyTimer > 40 && storyTimer < 57) { // Disappear
                                storyFade += 251658240;
                            } else {
                                storyMode = 1;
                                storyFade = -16777216;
                                storyTimer = 0;
                                storyCharsShown = 0;
                            }
                        }
                    } else if (storyTimer < 17) { // Appear
                        storyFade -= 251658240;
                    } else if (storyTimer <= 110) {
                        storyCharsShown++;
                    } else if (storyTimer > 110 && storyTimer < 127) { // Disappear
                        storyFade += 251658240;
                    } else {
                        // Finishing with hero 0, 1 or 3 unlocks portrait position 0, 2 or 3;
                        // finishing with hero 2 unlocks nothing.
                        GameCanvas.setScreen(3);
                        if (heroIndex == 0) {
                            heroUnlocked[0] = true;
                        }
                        if (heroIndex == 1) {
                            heroUnlocked[2] = true;
                        }
                        if (heroIndex == 3) {
                            heroUnlocked[3] = true;
                        }
                    }
                    if (screenId == 75) {
                        drawStory(g);
                    }
                }
                // Settings prompt: Yes turns sound on, No turns it off and stops the music, and
                // the right soft key leaves without a change; every path fades for 20 frames and
                // returns to previousScreen.
                case 90 -> {
                    // Options
                    if (audioMenuState == 0) {
                        // Up (mask 1) picks Yes and down (mask 2) picks No.
                        if (isKeyPressed(1)) {
                            yesNoSelection = 0;
                        }
                        if (isKeyPressed(2)) {
                            yesNoSelection = 1;
                        }
                        // Select or the left soft key applies the choice; otherwise the right soft
                        // key leaves.
                        if (!isKeyPressed(65536) && !isKeyPressed(1048576)) {
                            if (isKeyPressed(131072)) {
                                transitionTicks = 0;
                                ScreenEffects.startFade(1);
                                audioMenuState = 1;
                            }
                        } else {
                            if (yesNoSelection == 0) {
                                // Audio On
                                SoundManager.soundEnabled = true;
                            } else {
                                // Audio Off
                                SoundManager.soundEnabled = false;
                                SoundManager.stopMusic();
                            }
                            transitionTicks = 0;
                            ScreenEffects.startFade(1);
                            audioMenuState = 1;
                        }
                    } else if (transitionTicks++ >= 20) {
                        // Returns to whichever screen opened the prompt, the main menu or the
                        // pause menu.
                        GameCanvas.setScreen(previousScreen);
                    }
                    if (screenId == 90) {
                        // Draw the BG With Black
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.drawImage(menuTopImage, 0, 0, 0);
                        g.drawImage(menuBottomImage, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                        g.drawImage(boardImage, 0, 47, 0);
                        g.drawImage(innerBoardImage, 240 >> 1, 55, Graphics.TOP | Graphics.HCENTER);
                        g.drawImage(boardUpImage, 240 >> 1, 17, Graphics.TOP | Graphics.HCENTER);
                        // Draw the title
                        g.drawImage(titleCharImage, 240 >> 1, 24, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(21, 222, 238);
                        g.drawString("Turn audio ?", 240 >> 1, 128, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("Yes", 240 >> 1, 170, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("No", 240 >> 1, 190, Graphics.HCENTER | Graphics.TOP);
                        // Draw the arrow cursor
                        g.drawImage(cursorImage, 90, 172 + 20 * yesNoSelection + font.getHeight() / 2,
                                Graphics.VCENTER | Graphics.LEFT);
                        // The cursor pair brackets the chosen word: the left arrow anchored at x
                        // 90, the mirrored one right-anchored at x 150, both 20 pixels lower for
                        // No.
                        g.drawRegion(cursorImage, 0, 0,
                                cursorImage.getWidth(), cursorImage.getHeight(),
                                2, 150, 172 + 20 * yesNoSelection
                                + font.getHeight() / 2, Graphics.RIGHT
                                | Graphics.VCENTER);
                        // Both soft key labels show since both keys act here.
                        drawSoftKeys(g, true, true);
                    }
                }
                // Exit prompt: Yes sets quitRequested, which ends the run loop after this frame;
                // No or the right soft key fade back to previousScreen.
                case 91 -> {
                    // Quit the game
                    if (exitMenuState == 0) {
                        if (isKeyPressed(1)) {
                            yesNoSelection = 0;
                        }
                        if (isKeyPressed(2)) {
                            yesNoSelection = 1;
                        }
                        if (!isKeyPressed(65536) && !isKeyPressed(1048576)) {
                            if (isKeyPressed(131072)) {
                                transitionTicks = 0;
                                ScreenEffects.startFade(1);
                                exitMenuState = 1;
                            }
                        } else if (yesNoSelection == 0) {
                            // Exit The Game
                            quitRequested = true;
                        } else {
                            transitionTicks = 0;
                            ScreenEffects.startFade(1);
                            exitMenuState = 1;
                        }
                    } else if (transitionTicks++ >= 20) {
                        GameCanvas.setScreen(previousScreen);
                    }
                    if (screenId == 91) {
                        // Draw the BG With Black
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.drawImage(menuTopImage, 0, 0, 0);
                        g.drawImage(menuBottomImage, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                        g.drawImage(boardImage, 0, 47, 0);
                        g.drawImage(innerBoardImage, 240 >> 1, 55, Graphics.TOP | Graphics.HCENTER);
                        g.drawImage(boardUpImage, 240 >> 1, 17, Graphics.TOP | Graphics.HCENTER);
                        // Draw the title
                        g.drawImage(exitGameImage, 240 >> 1, 24, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(21, 222, 238);
                        g.drawString("Sure to end the game ?", 240 >> 1, 128, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("Yes", 240 >> 1, 170, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("No", 240 >> 1, 190, Graphics.HCENTER | Graphics.TOP);
                        // Draw the arrow cursor
                        g.drawImage(cursorImage, 90, 172 + 20 * yesNoSelection + font.getHeight() / 2,
                                Graphics.VCENTER | Graphics.LEFT);
                        g.drawRegion(cursorImage, 0, 0,
                                cursorImage.getWidth(), cursorImage.getHeight(),
                                2, 150, 172 + 20 * yesNoSelection
                                + font.getHeight() / 2, Graphics.RIGHT
                                | Graphics.VCENTER);
                        drawSoftKeys(g, true, true);
                    }
                }
                // Back-to-menu prompt: Yes resets the level and opens the main menu, No or the
                // right soft key return to the pause menu, each after the 20-frame fade.
                case 92 -> {
                    // Back To Menu Options
                    if (returnChoice == 0) {
                        if (isKeyPressed(1)) {
                            yesNoSelection = 0;
                        }
                        if (isKeyPressed(2)) {
                            yesNoSelection = 1;
                        }
                        if (!isKeyPressed(65536) && !isKeyPressed(1048576)) {
                            if (isKeyPressed(131072)) {
                                returnChoice = 2;
                                ScreenEffects.startFade(1);
                                transitionTicks = 0;
                            }
                        } else {
                            ScreenEffects.startFade(1);
                            // returnChoice 1 means leave to the main menu, 2 means return to the
                            // pause menu.
                            returnChoice = yesNoSelection == 0 ? 1 : 2;
                            transitionTicks = 0;
                        }
                    } else if (transitionTicks++ >= 20) {
                        if (returnChoice == 1) {
                            // Back to the menu
                            resetLevel();
                            GameCanvas.setScreen(3);
                        } else if (returnChoice == 2) {
                            // Return to the pause menu
                            GameCanvas.setScreen(106);
                        }
                    }
                    if (screenId == 92) {
                        // Draw the BG With Black
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.drawImage(menuTopImage, 0, 0, 0);
                        g.drawImage(menuBottomImage, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                        g.drawImage(boardImage, 0, 47, 0);
                        g.drawImage(innerBoardImage, 240 >> 1, 55, Graphics.TOP | Graphics.HCENTER);
                        g.drawImage(boardUpImage, 240 >> 1, 17, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(21, 222, 238);
                        g.drawString("Back to menu", 240 >> 1, 24, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("Sure to return the main menu ?", 240 >> 1, 128, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("Yes", 240 >> 1, 170, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("No", 240 >> 1, 190, Graphics.HCENTER | Graphics.TOP);
                        // Draw the arrow cursor
                        g.drawImage(cursorImage, 90, 172 + 20 * yesNoSelection + font.getHeight() / 2,
                                Graphics.VCENTER | Graphics.LEFT);
                        g.drawRegion(cursorImage, 0, 0,
                                cursorImage.getWidth(), cursorImage.getHeight(),
                                2, 150, 172 + 20 * yesNoSelection
                                + font.getHeight() / 2, Graphics.RIGHT
                                | Graphics.VCENTER);
                        drawSoftKeys(g, true, true);
                    }
                }
                // Character select: left and right move between portraits, select or the left soft
                // key starts the confirm animation, and the right soft key backs out to the main
                // menu.
                case 101 -> {
                    // Character Select
                    if (selectPhase == 0) {
                        // The old position is kept so a move onto a locked portrait can be undone.
                        int oldIndex = selectedHead;
                        // Move the cursor
                        if (isKeyPressed(8)) {
                            selectedHead++;
                            headSlideTick = 0;
                            // 700 is past the bio's wrap point, so after one off-screen frame the
                            // text restarts from -200, as it does at once after moving left.
                            bioScrollX = 700;
                        }
                        if (isKeyPressed(4)) {
                            selectedHead--;
                            headSlideTick = 0;
                            bioScrollX = -200;
                        }
                        // Clamped to 0..3, with no wrapping.
                        if (selectedHead < 0) {
                            selectedHead = 0;
                        }
                        if (selectedHead >= 3) {
                            selectedHead = 3;
                        }
                        // Locked characters cannot be selected
                        if (!heroUnlocked[selectedHead]) {
                            // A locked portrait leaves the cursor where it was.
                            selectedHead = oldIndex;
                        }
                        // Confirming sets headSlideAlpha to 255, which drawCharacterSelect lowers
                        // 15 per frame while the name is revealed.
                        if (isKeyPressed(1048576) || isKeyPressed(65536)) {
                            selectPhase = 1;
                            headSlideTick = 0;
                            headSlideAlpha = 255;
                        }
                        // selectConfirmed 0 sends phase 2 back to the main menu.
                        if (isKeyPressed(131072)) {
                            selectConfirmed = 0;
                            selectPhase = 2;
                            transitionTicks = 0;
                            ScreenEffects.startFade(1);
                        }
                    } else if (selectPhase == 1) {
                        // Map the portrait position to the hero
                        if (selectedHead == 0) {
                            // Portrait positions map to heroes 0 to 1, 1 to 0, 2 to 3 and 3 to 2.
                            heroIndex = 1;
                        } else if (selectedHead == 1) {
                            heroIndex = 0;
                        } else if (selectedHead == 2) {
                            heroIndex = 3;
                        } else if (selectedHead == 3) {
                            heroIndex = 2;
                        }
                        // headSlideAlpha goes 255, 240, ... and first reaches -400 or below after
                        // 44 draws (255 - 44 * 15 = -405), which ends the animation.
                        if (headSlideAlpha <= -400) {
                            selectConfirmed = 1;
                            selectPhase = 2;
                            transitionTicks = 0;
                            ScreenEffects.startFade(1);
                        }
                    } else if (selectPhase == 2 && transitionTicks++ >= 20) {
                        if (selectConfirmed == 1) {
                            GameCanvas.setScreen(102);
                        } else {
                            GameCanvas.setScreen(3);
                        }
                    }
                    if (screenId == 101) {
                        drawCharacterSelect(g);
                    }
                }
                // Stage select: left and right change the stage, up and down the row, select or
                // the left soft key loads the level and the right soft key returns to character
                // select.
                case 102 -> {
                    // Stage Select
                    if (stageSelectPhase == 0) {
                        int oldStageIndex = stageIndex;
                        // Switch the stage
                        if (isKeyPressed(4)) {
                            stageIndex--;
                        }
                        if (isKeyPressed(8)) {
                            stageIndex++;
                        }
                        if (stageIndex < 0) {
                            // Left from stage 0 wraps to the last unlocked stage and right past it
                            // wraps to 0; e.g. unlockedLevels 13 allows stages 0..2.
                            stageIndex = unlockedLevels / 6;
                        }
                        if (stageIndex > unlockedLevels / 6) {
                            stageIndex = 0;
                        }
                        // Changing stage puts the cursor back on the first row.
                        if (oldStageIndex != stageIndex) {
                            stageRow = 0;
                        }
                        if (isKeyPressed(1)) {
                            stageRow--;
                        }
                        if (isKeyPressed(2)) {
                            stageRow++;
                        }
                        if (stageRow < 0) {
                            stageRow = 0;
                        }
                        // Row limit on the last unlocked stage comes from unlockedLevels % 6:
                        // remainders 0 and 1 stay 0 and 1, 2 gives 1, 3 and 4 give 2 and 3, and 5
                        // gives 3. Earlier stages allow all four rows; e.g. unlockedLevels 10 on
                        // stage 1 allows rows 0..3.
                        int selectableLevel;
                        if (stageIndex < unlockedLevels / 6) {
                            selectableLevel = 3;
                        } else if ((selectableLevel = unlockedLevels % 6) == 2) {
                            selectableLevel = 1;
                        } else if (selectableLevel >= 3 && selectableLevel <= 4) {
                            selectableLevel--;
                        } else if (selectableLevel == 5) {
                            selectableLevel = 3;
                        }
                        if (stageRow > selectableLevel) {
                            stageRow = selectableLevel;
                        }
                        // Select or the left soft key starts loading; the right soft key goes
                        // back.
                        if (!isKeyPressed(1048576) && !isKeyPressed(65536)) {
                            if (isKeyPressed(131072)) {
                                ScreenEffects.startFade(1);
                                transitionTicks = 0;
                                stageSelectPhase = 2;
                            }
                        } else {
                            ScreenEffects.startFade(1);
                            transitionTicks = 0;
                            stageSelectPhase = 1;
                        }
                    } else if (stageSelectPhase == 1) {
                        if (transitionTicks++ >= 20) {
                            // Actually load the stage
                            levelIndex = stageIndex * 6 + stageRow;
                            // Rows skip one level index: stage 0 rows 0..3 give levels 0, 2, 3, 4,
                            // other stages give stage * 6 plus 0, 1, 3, 4. E.g. stage 2 row 2 is
                            // 12 + 2 + 1 = 15.
                            if (stageIndex == 0 && stageRow >= 1) {
                                levelIndex++;
                            } else if (stageRow >= 2) {
                                levelIndex++;
                            }
                            GameCanvas.setScreen(12);
                        }
                    } else if (stageSelectPhase == 2 && transitionTicks++ >= 20) {
                        GameCanvas.setScreen(101);
                    }
                    if (screenId == 102) {
                        g.setClip(0, 0, 240, 320);
                        g.drawImage(menuTopImage, 0, 0, 0);
                        g.drawImage(menuBottomImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawImage(stageSelectImage, 0, 17, 0);
                        // Stage number cells are 48 pixels apart and 46 wide; the current one is
                        // drawn at x 25 + 48 * stageIndex.
                        g.drawRegion(stageNumImage, 48 * stageIndex, 0, 46, stageNumImage.getHeight(), 0, 25 + 48 * stageIndex, 61, 0);
                        g.drawImage(stageMaps[stageIndex], 39, 166, 0);
                        // The aim frames move 30 pixels down per row and animate through four
                        // frames.
                        g.drawImage(aimFrames1[animCounter % 4], 153, 126 + 30
                                * stageRow, 0);
                        g.drawImage(aimFrames2[animCounter % 4], 149, 128 + 30
                                * stageRow, 0);
                        animCounter++;
                        // Same row limit as the input code above, worked out again for drawing.
                        int selectableLevel;
                        if (stageIndex < unlockedLevels / 6) {
                            selectableLevel = 3;
                        } else if ((selectableLevel = unlockedLevels % 6) == 2) {
                            selectableLevel = 1;
                        } else if (selectableLevel >= 3 && selectableLevel <= 4) {
                            selectableLevel--;
                        } else if (selectableLevel == 5) {
                            selectableLevel = 3;
                        }
                        // The black font
                        g.drawImage(stageBlackNames[stageIndex], 41, 92, 0);
                        // The colored font of the selectable levels
                        g.setClip(134, 135, 106, 29 * (selectableLevel + 1));
                        // The clip set just above covers selectableLevel + 1 rows of 29 pixels, so
                        // only the reachable rows show the coloured names while the rest stay
                        // black.
                        g.drawImage(stageColorNames[stageIndex], 134, 135, 0);
                        // The Selected Level
                        g.setClip(134, 135 + 29 * stageRow, 106, 29);
                        // Clip to the 29-pixel band of the chosen row so only that row of the
                        // highlight strip shows.
                        g.drawImage(stageHighlightNames[stageIndex], 134, 135, 0);
                        g.setClip(0, 0, 240, 320);
                        drawSoftKeys(g, true, true);
                    }
                }
                // Results screen: counting and key handling first, drawing only if no key moved on
                // to the next level.
                case 103 -> {
                    updateMissionComplete();
                    if (screenId == 103) {
                        drawMissionComplete(g);
                    }
                }
                // Dialogue screen: characters appear one per frame, select or the left soft key
                // completes or turns the page, and after the last line the trailing hint character
                // decides what happens next.
                case 104 -> {
                    // During a level-ending dialogue actors keep updating with Actor.playing
                    // cleared.
                    if (levelPending) {
                        Actor.playing = false;
                        updateActors();
                    }
                    // Text Render Stuff
                    textTimer++;
                    charsRevealed++;
                    // Characters per page. With a 12-pixel '我' the limit is 1 + 220 / 6 = 37, so
                    // at most 36 characters show, filling the two 18-character rows drawDialogText
                    // lays out.
                    int lineLimit = 1 + (240 - (textMarginX << 1))
                            / (font.charWidth('我') / 2);
                    // The count stops one below the limit, so a full page holds lineLimit - 1
                    // characters.
                    if (charsRevealed == lineLimit) {
                        charsRevealed--;
                    }
                    // The first press completes the current page; a press on a complete page turns
                    // it.
                    if (isKeyPressed(1048576) || isKeyPressed(65536)) {
                        if (charsRevealed < lineLimit - 1) {
                            charsRevealed = lineLimit - 1;
                        } else {
                            // Text starts after the six-character prefix, and a trailing digit,
                            // '#' or '*' is not counted as text.
                            char lastChar1 = textLines[textLineIndex]
                                    .charAt(textLines[textLineIndex].length() - 1);
                            int totalChars = textLines[textLineIndex].substring(6).length();
                            // A trailing digit, '#' or '*' is a key hint, not text
                            if (lastChar1 >= '0' && lastChar1 <= '9'
                                    || lastChar1 == '#' || lastChar1 == '*') {
                                totalChars--;
                            }
                            // With text left on this line, the next page starts where this one
                            // ended.
                            if (textStart + charsRevealed < totalChars) {
                                textStart += charsRevealed;
                                charsRevealed = 0;
                            } else {
                                textStart = 0;
                                charsRevealed = 0;
                                textLineIndex++;
                                // After the final line its trailing character decides the wait: a
                                // digit other than 7 waits for that key, '#' and '*' wait for the
                                // grenade and weapon keys and raise their HUD hints, '7' grants a
                                // coin without waiting.
                                if (textFirstLine + textLineIndex > textLastLine) {
                                    char lastChar2;
                                    if ((lastChar2 = textLines[textLineIndex - 1]
                                            .charAt(textLines[textLineIndex - 1]
                                            .length() - 1)) >= '0'
                                            && lastChar2 <= '9' && lastChar2 != '7') {
                                        waitingKeyInput = true;
                                        // Digit d gives 1 << (4 + d), so '3' gives 128 as
                                        // keyCodeToMask('3') does; 2, 4, 6, 8 and 5 are replaced
                                        // below by the direction and select masks those keys
                                        // produce.
                                        waitKeyMask = 1 << 4 + (lastChar2 - 48);
                                        if (lastChar2 == '2') {
                                            waitKeyMask = 1;
                                        }
                                        if (lastChar2 == '4') {
                                            waitKeyMask = 4;
                                        }
                                        if (lastChar2 == '6') {
                                            waitKeyMask = 8;
                                        }
                                        if (lastChar2 == '8') {
                                            waitKeyMask = 2;
                                        }
                                        if (lastChar2 == '5') {
                                            waitKeyMask = 1048576;
                                        }
                                        // Spawns an actor of type 113, the entry whose image step
                                        // 55 loads from /hint, with 4 + d as the second argument;
                                        // '#' and '*' pass 14 and 15 in the same slot.
                                        Actor.player.spawnOffset(113,
                                                4 + (lastChar2 - 48), false, 0,
                                                -12288);
                                    } else if (lastChar2 == '#') {
                                        waitingKeyInput = true;
                                        waitKeyMask = 32768;
                                        Actor.player.spawnOffset(113, 14, false,
                                                0, -12288);
                                        grenadeHintActive = true;
                                    } else if (lastChar2 == '*') {
                                        waitingKeyInput = true;
                                        waitKeyMask = 16384;
                                        Actor.player.spawnOffset(113, 15, false,
                                                0, -12288);
                                        weaponHintActive = true;
                                    } else if (lastChar2 == '7') {
                                        // '7' grants a coin, capped at 99, and turns on the full
                                        // attack hint instead of waiting for a key.
                                        if (++Actor.coins > 99) {
                                            Actor.coins = 99;
                                        }
                                        fullAttackHintActive = true;
                                    }
                                    // Dialogue returns to play first; a level-ending dialogue may
                                    // override that just below.
                                    GameCanvas.setScreen(15);
                                    if (levelPending) {
                                        // After a level-ending dialogue: level 1 opens the
                                        // SmsSender screen when startSend accepts, otherwise
                                        // results; levels with index % 6 == 5 stay in play with
                                        // new actors and a replaced hero; any other level goes to
                                        // results.
                                        if (levelIndex == 1) {
                                            if (SmsSender.startSend((byte) 0)) {
                                                GameCanvas.setScreen(32); // Ordering
                                            } else {
                                                GameCanvas.setScreen(103);
                                            }
                                        } else if (levelIndex % 6 == 5) {
                                            // Spawn the carrier
                                            Actor.spawn(39, 0, cameraX << 8, cameraY << 8, false);
                                            // Spawned 120 pixels right of the camera's left edge
                                            // at y 100, since 25600 >> 8 is 100.
                                            Actor.spawn(117, 1, cameraX + 120 << 8, 25600, false);
                                            // Replace the player, keeping the hit points
                                            int playerHP = Actor.player.hp[0];
                                            int playerMaxHp = Actor.player.hp[1];
                                            Actor oldPlayer = Actor.player;
                                            // The replacement player is type heroIndex + 19. The
                                            // old player's shell is released and its map object
                                            // gets flag 0x400 so updateActors never spawns it
                                            // again, and the hit points carry over.
                                            Actor.player = Actor.player.spawnOffset(heroIndex + 19,
                                                    0, Actor.player.facingLeft, 0, 0);
                                            releaseActor(oldPlayer.poolIndex);
                                            objectFlags[oldPlayer.slot] |= 0x400;
                                            Actor.player.hp[0] = playerHP;
                                            Actor.player.hp[1] = playerMaxHp;
                                        } else {
                                            GameCanvas.setScreen(103);
                                        }
                                        levelPending = false;
                                    }
                                }
                            }
                        }
                    }
                    if (screenId == 104) {
                        drawDialogText(g);
                    }
                }
                case 105 -> {
                    if (screenId == 105) {
                        cameraX = 0;
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.setClip(0, 0, 240, 320);
                        ((Actor) null).render(g);
                        ((Actor) null).render(g);
                        g.setClip(0, 0, 240, 320);
                        g.setColor(0xFFFFFF);
                        g.drawString("Back", 240, 320, 40);
                    }
                }
                // Pause menu: up and down move the selection, select or the left soft key runs the
                // item after the fade, and the right soft key returns to play.
                case 106 -> {
                    // Pause menu
                    if (menuState == 0) {
                        // Up and down stop at the ends without wrapping.
                        if (isKeyPressed(1)) {
                            // Move UP
                            if (--pauseMenuIndex < 0) {
                                pauseMenuIndex = 0;
                            }
                        } else if (isKeyPressed(2)) {
                            // Move DOWN
                            if (++pauseMenuIndex >= pauseMenuItems.length) {
                                pauseMenuIndex--;
                            }
                        } else if (!isKeyPressed(1048576) && !isKeyPressed(65536)) {
                            if (isKeyPressed(131072)) {
                                // Back to the game
                                ScreenEffects.startFade(1);
                                transitionTicks = 0;
                                menuState = 2;
                            }
                        } else {
                            // State 1 runs the selected item once the 20-frame fade ends.
                            menuState = 1;
                            ScreenEffects.startFade(1);
                            transitionTicks = 0;
                        }
                    } else if (transitionTicks++ >= 20) {
                        if (menuState == 1) {
                            // Settings, help and the exit prompt return here through
                            // previousScreen; the back-to-menu prompt returns here on No.
                            switch (pauseMenuIndex) {
                                case 0 -> // Continue the game
                                    GameCanvas.setScreen(15);
                                case 1 -> // Tutorials
                                    GameCanvas.setScreen(107);
                                case 2 -> // Setting
                                    GameCanvas.setScreen(90);
                                case 3 -> // Back to menu
                                    GameCanvas.setScreen(92);
                                case 4 -> // Exit
                                    GameCanvas.setScreen(91);
                                default -> {
                                }
                            }
                        } else if (menuState == 2) {
                            GameCanvas.setScreen(15);
                        }
                    }
                    if (screenId == 106) {
                        drawPauseMenu(g);
                    }
                }
                // Help: left and right change the page, either soft key fades back to
                // previousScreen.
                case 107 -> {
                    // Help screen
                    if (helpState == 0) {
                        // Both soft keys leave; help returns to previousScreen, so it serves both
                        // the main menu and the pause menu.
                        if (isKeyPressed(65536)) {
                            helpState = 1;
                            transitionTicks = 0;
                            ScreenEffects.startFade(1);
                        } else if (isKeyPressed(131072)) {
                            helpState = 1;
                            transitionTicks = 0;
                            ScreenEffects.startFade(1);
                        } else if (isKeyPressed(4)) {
                            // Paging stops at 0 and 11; only an actual page change restarts the
                            // demo animation and the scrolling text.
                            if (--helpIndex < 0) {
                                helpIndex = 0;
                            } else {
                                helpAnimIndex = helpIndex;
                                helpAnimFrame = 0;
                                helpTextX = 200;
                            }
                        } else if (isKeyPressed(8)) {
                            if (++helpIndex == 12) {
                                helpIndex--;
                            } else {
                                helpAnimIndex = helpIndex;
                                helpAnimFrame = 0;
                                helpTextX = 200;
                            }
                        }
                    } else if (transitionTicks++ >= 20) {
                        GameCanvas.setScreen(previousScreen);
                    }
                    if (screenId == 107) {
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.drawImage(menuTopImage, 0, 0, 0);
                        g.drawImage(menuBottomImage, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                        g.drawImage(boardImage, 0, 47, 0);
                        g.drawImage(innerBoardImage, 240 >> 1, 55,
                                Graphics.TOP | Graphics.HCENTER);
                        g.drawImage(boardUpImage, 240 >> 1, 17,
                                Graphics.TOP | Graphics.HCENTER);
                        g.drawImage(titleCharImage, 240 >> 1, 24,
                                Graphics.TOP | Graphics.HCENTER);
                        // Pages 0 and 1 show only a centred image; later pages add an animation at
                        // (66, 214), the image at x 155 and a scrolling text.
                        if (helpIndex <= 1) {
                            g.drawImage(helpImages[helpIndex], 240 >> 1, 166, Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            // Animated demonstration of the action
                            if ((helpAnimActionId = helpAnimation.frameTable[helpAnimIndex][helpAnimFrame << 1]) < 0) {
                                // Action ids are read at even positions of the frame table and
                                // lifted from signed to 0..255; e.g. -3 becomes 253.
                                helpAnimActionId += 256;
                            }
                            helpAnimation.draw(0, helpAnimActionId, 66,
                                    214, false, false, g);
                            // The animation loops through the frame count of the page's action.
                            if (++helpAnimFrame >= helpAnimation.frameCounts[helpAnimIndex]) {
                                helpAnimFrame = 0;
                            }
                            g.setClip(0, 0, 240, 320);
                            g.drawImage(helpImages[helpIndex], 155, 166,
                                    Graphics.VCENTER | Graphics.HCENTER);
                            // Scrolling description
                            g.setClip(46, 260, 147, 295);
                            g.setColor(21, 222, 238);
                            g.drawString(helpTexts[helpIndex], helpTextX,
                                    268, 0);
                            // Text scrolls 5 pixels per frame and restarts at x 200 once its
                            // estimated width, characters times the width of '我', has passed x 46.
                            helpTextX -= 5;
                            int textWidth = helpTexts[helpIndex].length()
                                    * font.charWidth('我');
                            if (helpTextX < 46 - textWidth) {
                                helpTextX = 200;
                            }
                            g.setClip(0, 0, 240, 320);
                        }
                        // Page number
                        drawNumber(helpIndex + 1, g, 110, 240, scoreDigitsImage);
                        // Page counter: the current page right-aligned at x 110, the total 12 at x
                        // 140, and a separator from the symbol strip between them.
                        drawNumber(12, g, 140, 240, scoreDigitsImage);
                        g.drawRegion(plusSignImage, 7, 0, 4, 6, 0, 120, 240, 33);
                        drawSoftKeys(g, false, true);
                    }
                }
                // Credits: either soft key fades back to previousScreen while the lines keep
                // scrolling.
                case 108 -> {
                    if (aboutState == 0) {
                        if (isKeyPressed(65536)) {
                            aboutState = 1;
                            transitionTicks = 0;
                            ScreenEffects.startFade(1);
                        } else if (isKeyPressed(131072)) {
                            aboutState = 1;
                            transitionTicks = 0;
                            ScreenEffects.startFade(1);
                        }
                    } else if (transitionTicks++ >= 20) {
                        GameCanvas.setScreen(previousScreen);
                    }
                    if (screenId == 108) {
                        drawCredits(g);
                    }
                }
                // Store: up and down pick one of four rows, select or the left soft key asks
                // SmsSender for that item, and the right soft key fades back to play.
                case 109 -> {
                    // Store
                    if (storeState == 0) {
                        if (isKeyPressed(1)) {
                            // Move UP
                            if (--storeSelection < 0) {
                                storeSelection = 0;
                            }
                        } else if (isKeyPressed(2)) {
                            // Move DOWN
                            if (++storeSelection >= 3) {
                                // Four rows, 0..3.
                                storeSelection = 3;
                            }
                        } else if (!isKeyPressed(1048576) && !isKeyPressed(65536)) {
                            if (isKeyPressed(131072)) {
                                // Back to the game
                                ScreenEffects.startFade(1);
                                transitionTicks = 0;
                                storeState = 2;
                            }
                        } else if (SmsSender.startSend((byte) (2 + storeSelection))) {
                            // Purchase the selected item
                            GameCanvas.setScreen(32);
                        }
                    } else if (transitionTicks++ >= 20 && storeState == 2) {
                        // Only the exit path, state 2, waits for the fade; a purchase request
                        // accepted by SmsSender switches to screen 32 at once.
                        GameCanvas.setScreen(15);
                    }
                    if (screenId == 109) {
                        drawStore(g);
                    }
                }
                default -> {
                }
            }

        } catch (Exception e) {
            // An exception from any screen is logged and the frame still completes, so the fade is
            // drawn and the loop goes on.
            ErrorLog.logException(e);
        }
        // Increase frame timer
        frameTimer++;
        // drawFade paints the fade overlay last and its result gates keyPressed until the next
        // frame.
        inputReady = ScreenEffects.drawFade(screenGraphics);
    }

    /**
     * Loads the logo for screen 0; a failure leaves it null, which makes screen 0 skip straight to
     * the sound choice.
     */
    public static void loadLogo() {
        try {
            // This is the logo image
            if (logoImage == null) {
                logoImage = Image.createImage("/logo.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the shared menu frame, every pause item in cyan 20 pixels apart, then the selected
     * item again in white over its cyan copy.
     */
    private static void drawPauseMenu(Graphics gra) {
        // Draw the BG With Black
        gra.setColor(0);
        gra.fillRect(0, 0, 240, 320);
        gra.drawImage(menuTopImage, 0, 0, 0);
        gra.drawImage(menuBottomImage, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        gra.drawImage(boardImage, 0, 47, 0);
        gra.drawImage(innerBoardImage, 240 >> 1, 55, Graphics.TOP | Graphics.HCENTER);
        gra.drawImage(boardUpImage, 240 >> 1, 17, Graphics.TOP | Graphics.HCENTER);
        gra.setColor(21, 222, 238);
        gra.drawString("Game Pause", 240 >> 1, 22, Graphics.TOP | Graphics.HCENTER);
        // Show the menu items
        for (int i = 0; i < pauseMenuItems.length; i++) {
            gra.drawString(pauseMenuItems[i], 240 >> 1, 120 + i * 20, Graphics.BOTTOM
                    | Graphics.HCENTER);
        }
        // Highlight the selected item
        gra.setColor(0xFFFFFF);
        gra.drawString(pauseMenuItems[pauseMenuIndex], 240 >> 1, 120 + pauseMenuIndex * 20,
                Graphics.BOTTOM | Graphics.HCENTER);
        drawSoftKeys(gra, true, true);
    }

    /**
     * Draws four store rows 33 pixels apart: the top half of storeButtonImage for the selected row
     * and the bottom half for others, a quarter of storeItemIcons per row, and the upper or lower
     * status half depending on whether SmsSender.completedCounts[row + 2] is above 0.
     */
    private static void drawStore(Graphics gra) {
        // Draw the BG With Black
        gra.setColor(0);
        gra.fillRect(0, 0, 240, 320);
        gra.drawImage(menuTopImage, 0, 0, 0);
        gra.drawImage(menuBottomImage, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        gra.drawImage(boardImage, 0, 47, 0);
        gra.drawImage(innerBoardImage, 240 >> 1, 55, Graphics.TOP | Graphics.HCENTER);
        gra.drawImage(boardUpImage, 240 >> 1, 17, Graphics.TOP | Graphics.HCENTER);
        gra.setColor(21, 222, 238);
        gra.drawString("Store", 102, 22, 0);
        // Draw the items and their purchase status
        for (int i = 0; i < 4; i++) {
            if (i == storeSelection) {
                // Each button is drawn twice, the second mirrored at x 150, so the two halves meet
                // as one wide button.
                gra.drawRegion(storeButtonImage, 0, 0,
                        storeButtonImage.getWidth(),
                        storeButtonImage.getHeight() / 2, 0,
                        90, 33 * storeSelection + 112,
                        Graphics.TOP | Graphics.HCENTER);
                gra.drawRegion(storeButtonImage, 0, 0,
                        storeButtonImage.getWidth(),
                        storeButtonImage.getHeight() / 2,
                        2, 150, 33 * storeSelection + 112,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                gra.drawRegion(storeButtonImage, 0,
                        storeButtonImage.getHeight() / 2,
                        storeButtonImage.getWidth(),
                        storeButtonImage.getHeight() / 2, 0,
                        90, i * 33 + 112,
                        Graphics.TOP | Graphics.HCENTER);
                gra.drawRegion(storeButtonImage, 0,
                        storeButtonImage.getHeight() / 2,
                        storeButtonImage.getWidth(),
                        storeButtonImage.getHeight() / 2,
                        2, 150, i * 33 + 112,
                        Graphics.TOP | Graphics.HCENTER);
            }
            gra.drawRegion(storeItemIcons, 0, i * (storeItemIcons.getHeight() / 4),
                    storeItemIcons.getWidth(), storeItemIcons.getHeight() / 4,
                    0, 114, i * 33 + 118,
                    Graphics.TOP | Graphics.HCENTER);
            // Row i's status reads completedCounts[i + 2], the same index a purchase of row i
            // passes to startSend.
            if (SmsSender.completedCounts[i + 2] > 0) {
                gra.drawRegion(storeStatusImage, 0, 0,
                        storeStatusImage.getWidth(),
                        storeStatusImage.getHeight() / 2, 0,
                        165, i * 33 + 118,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                gra.drawRegion(storeStatusImage, 0,
                        storeStatusImage.getHeight() / 2,
                        storeStatusImage.getWidth(),
                        storeStatusImage.getHeight() / 2, 0,
                        165, i * 33 + 118,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
        gra.setClip(0, 0, 240, 320);
        gra.drawImage(storeBannerImage, 60, 110, Graphics.TOP | Graphics.HCENTER);
        drawSoftKeys(gra, true, true);
    }

    // Copies the dialogue lines of the current hero
    private static void loadDialogueLines() {
        textLines = new String[textLastLine - textFirstLine + 1];
        for (int i = 0; i < textLines.length; i++) {
            // Each hero has its own script array; a heroIndex outside 0..3 leaves the entries
            // null.
            if (heroIndex == 0) {
                textLines[i] = new String(DialogueScripts.loneWolfScript[textFirstLine + i]);
            } else if (heroIndex == 1) {
                textLines[i] = new String(DialogueScripts.falconScript[textFirstLine + i]);
            } else if (heroIndex == 2) {
                textLines[i] = new String(DialogueScripts.lionScript[textFirstLine + i]);
            } else if (heroIndex == 3) {
                textLines[i] = new String(DialogueScripts.scorpionScript[textFirstLine + i]);
            }
        }
        // A new dialogue starts on its first line at character 0.
        textTimer = 0;
        textLineIndex = 0;
        textStart = 0;
    }

    /**
     * Draws the level, then a box along the bottom sized for two text rows, built from one corner
     * image turned into four corners and tiled edges, then the speaker portrait, a blinking button
     * and the page's revealed characters, each with a grey one-pixel outline.
     */
    private static void drawDialogText(Graphics graphics) {
        drawLevel(graphics);
        graphics.setColor(0xFFFFFF);
        graphics.setClip(0, 0, 240, 320);
        int height = font.getHeight();
        // The box fits two text rows plus 30 pixels; e.g. a 14-pixel font gives 58 pixels, with
        // the top at 262.
        int boxHeight = (height << 1) + 30;
        int boxTop = 320 - (height << 1) - 30;
        graphics.setClip(0, 0, 240, 320);
        // Corners
        graphics.drawImage(boxCornerImage, 0, boxTop, 0);
        // Transforms 2, 1 and 3 mirror, flip and rotate the one corner image into the other three
        // corners.
        graphics.drawRegion(boxCornerImage, 0, 0, boxCornerImage.getWidth(), boxCornerImage.getHeight(), 2, 240, boxTop, 24);
        graphics.drawRegion(boxCornerImage, 0, 0, boxCornerImage.getWidth(), boxCornerImage.getHeight(), 1, 0, boxTop + boxHeight, 36);
        graphics.drawRegion(boxCornerImage, 0, 0, boxCornerImage.getWidth(), boxCornerImage.getHeight(), 3, 240, boxTop + boxHeight, 40);
        // Top and bottom edges
        int edgeX = 0 + boxCornerImage.getWidth();
        // Edge tiles are anchored by their right edge; the last step is clamped so the final tile
        // ends exactly at the right corner, overlapping the one before if needed.
        while (edgeX < 240 - boxCornerImage.getWidth()) {
            if ((edgeX += boxTopEdgeImage.getWidth()) > 240 - boxCornerImage.getWidth()) {
                edgeX = 240 - boxCornerImage.getWidth();
            }
            graphics.drawImage(boxTopEdgeImage, edgeX, boxTop, 24);
            graphics.drawRegion(boxTopEdgeImage, 0, 0, boxTopEdgeImage.getWidth(), boxTopEdgeImage.getHeight(), 3, edgeX, boxTop + boxHeight, 40);
        }
        // Side edges and inner fill
        int edgeY = boxTop + boxCornerImage.getHeight();
        // Rows of side edges and inner fill step down the box the same way, clamped at the bottom
        // corner.
        while (edgeY < boxTop + boxHeight - boxCornerImage.getHeight()) {
            if ((edgeY += boxLeftEdgeImage.getHeight()) > boxTop + boxHeight - boxCornerImage.getHeight()) {
                edgeY = boxTop + boxHeight - boxCornerImage.getHeight();
            }
            graphics.drawImage(boxLeftEdgeImage, 0, edgeY, 36);
            graphics.drawRegion(boxLeftEdgeImage, 0, 0, boxLeftEdgeImage.getWidth(), boxLeftEdgeImage.getHeight(), 2, 240, edgeY, 40);
            int innerX = 0 + boxCornerImage.getWidth();
            while (innerX < 240 - boxCornerImage.getWidth()) {
                if ((innerX += boxInnerImage.getWidth()) > 240 - boxCornerImage.getWidth()) {
                    innerX = 240 - boxCornerImage.getWidth();
                }
                graphics.drawImage(boxInnerImage, innerX, edgeY, 40);
            }
        }
        // Blinking "5" button
        graphics.drawRegion(buttonsImage, 14 * (buttonFrame % 3), 0, 14, 17, 0, 230, 320 - (buttonFrame % 3 == 2 ? 5 : 4), 40);
        // The button cycles through three 14-pixel frames, the third drawn one pixel higher.
        buttonFrame++;
        // Speaker portrait, taken from the sixth character of the line
        int speaker;
        // Character 5 holds the speaker digit: '1'..'4' give portraits 0..3 on the left, '5'..'7'
        // give 4..6 mirrored on the right, and any other character draws none.
        if ((speaker = textLines[textLineIndex].charAt(5) - 48 - 1) >= 0 && speaker <= 3) {
            graphics.drawImage(dialogHeads[speaker], 0, 320 - (height << 1) - 28, 36);
        } else if (speaker >= 4 && speaker <= 6) {
            graphics.drawRegion(dialogHeads[speaker], 0, 0, dialogHeads[speaker].getWidth(), dialogHeads[speaker].getHeight(), 2, 240, 320 - (height << 1) - 28,
                    40);
        }
        String text;
        char lastChar;
        // A trailing digit, '*' or '#' is a key hint and is cut off the shown text.
        if ((lastChar = (text = textLines[textLineIndex].substring(6)).charAt(text.length() - 1)) >= '0' && lastChar <= '9' || lastChar == '*'
                || lastChar == '#') {
            text = text.substring(0, text.length() - 1);
        }
        int x = textMarginX;
        int y = 320 - (font.getHeight() << 1) - 20;
        int row = 1;
        // Draws from textStart for charsRevealed characters, wrapping when a row fills and
        // stopping after the second row or at the end of the text.
        for (int k = textStart; k < textStart + charsRevealed; k++) {
            // Outline
            graphics.setColor(0x666666);
            graphics.drawString(text.charAt(k) + "", x - 1, y, 0);
            graphics.drawString(text.charAt(k) + "", x + 1, y, 0);
            graphics.drawString(text.charAt(k) + "", x, y - 1, 0);
            graphics.drawString(text.charAt(k) + "", x, y + 1, 0);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(text.charAt(k) + "", x, y, 0);
            // A row wraps once the next character would pass the right margin.
            if ((x += font.charWidth('我')) > 240 - textMarginX - font.charWidth('我')) {
                if (++row > 2) {
                    return;
                }
                x = textMarginX;
                y += font.getHeight();
            }
            if (k >= text.length() - 1) {
                break;
            }
        }
    }

    /**
     * Draws the ending on black: in mode 0 the chapter title, wrapped at x 220; in mode 1 the
     * hero's image and up to storyCharsShown characters of the hero's radio messages; the fade
     * overlay goes over everything last.
     */
    private static void drawStory(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (storyMode == 0) {
            // Chapter title
            int x = 20;
            int y = 40;
            graphics.setColor(0xFFFFFF);
            for (int i = 0; i < DialogueScripts.endingText[0].length(); i++) {
                graphics.drawString(DialogueScripts.endingText[0].charAt(i) + "", x, y, 0);
                if ((x += smallFont.charWidth('我')) > 220) {
                    x = 20;
                    y += smallFont.getHeight() + 3;
                }
            }
            // The overlay colour's top byte sets how much of the text shows through during the
            // fade.
            Geometry.fillTranslucent(graphics, 0, 0, 240, 320, storyFade);
            return;
        }
        int x = 20;
        graphics.drawImage(storyImage, 0, 20, 0);
        int y = 20 + (storyImage.getHeight() + 2);
        graphics.setColor(0xFFFFFF);
        int shown = 0;
        // Each hero owns three messages starting at heroIndex * 3, each on a new row; the
        // character budget runs across all three.
        for (int line = heroIndex * 3; line < heroIndex * 3 + 3; line++) {
            for (int k = 0; k < DialogueScripts.radioMessages[line].length() && shown < storyCharsShown; k++) {
                shown++;
                graphics.drawString(DialogueScripts.radioMessages[line].charAt(k) + "", x, y, 0);
                if ((x += smallFont.charWidth('我')) > 220) {
                    x = 20;
                    y += smallFont.getHeight() + 3;
                }
            }
            x = 20;
            y += smallFont.getHeight() + 3;
        }
        Geometry.fillTranslucent(graphics, 0, 0, 240, 320, storyFade);
    }

    /**
     * Loads the soft key images on first use and draws the OK block at the bottom left and the
     * back block at the bottom right, each label centred in its block; a failed load is swallowed.
     */
    public static void drawSoftKeys(Graphics graphics, boolean showOk, boolean showBack) {
        try {
            if (optionBlockImage == null) {
                optionBlockImage = Image.createImage("/OptionBlock.png");
            }
            if (okCharImage == null) {
                okCharImage = Image.createImage("/OKChar.png");
            }
            if (returnCharImage == null) {
                returnCharImage = Image.createImage("/ReturnChar.png");
            }
        } catch (Exception e) {
        }
        // Screens pass false for a key that has no action on them.
        if (showOk) {
            graphics.drawImage(optionBlockImage, 0, 320, 36);
            graphics.drawImage(okCharImage, optionBlockImage.getWidth() / 2, 320 - optionBlockImage.getHeight() / 2, 3);
        }
        if (showBack) {
            graphics.drawImage(optionBlockImage, 240, 320, 40);
            graphics.drawImage(returnCharImage, 240 - optionBlockImage.getWidth() / 2, 320 - optionBlockImage.getHeight() / 2, 3);
        }
    }

    /**
     * Runs the main menu by phase: wait for a key, move the selection with wrap-around, then after
     * the 20-frame fade start the chosen action. With a vendor link, index 5 opens it at once
     * through platformRequest and the menu stays.
     */
    private static void updateMainMenu() {
        if (menuPhase == 0) {
            if (anyKeyPressed()) {
                menuPhase = 1;
                menuAnimTick = 0;
                headSlideTick = 0;
                return;
            }
        } else if (menuPhase == 1) {
            // Left from index 0 wraps to the last index: 6 with a vendor link, 5 without.
            if (isKeyPressed(4) && --mainMenuIndex < 0) {
                if (SmsSender.vendorUrl != null && SmsSender.vendorUrl.length() > 0) {
                    mainMenuIndex = 6;
                } else {
                    mainMenuIndex = 5;
                }
            }
            if (isKeyPressed(8) && ++mainMenuIndex > (SmsSender.vendorUrl != null && SmsSender.vendorUrl.length() > 0 ? 6 : 5)) {
                mainMenuIndex = 0;
            }
            if (isKeyPressed(1048576) || isKeyPressed(65536)) {
                // With a vendor link, item 5 opens it
                if (mainMenuIndex == 5 && SmsSender.vendorUrl != null && SmsSender.vendorUrl.length() > 0) {
                    // Opening the link leaves the menu in phase 1; a failure is printed and the
                    // menu stays.
                    try {
                        midlet.platformRequest(SmsSender.vendorUrl);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                menuPhase = 2;
                ScreenEffects.startFade(1);
                transitionTicks = 0;
                return;
            }
        } else if (menuPhase == 2) {
            if (transitionTicks++ < 20) {
                return;
            }
            switch (mainMenuIndex) {
                // New game: each store item whose completedCounts entry is above 0 raises chances
                // to 3, ammo to 99, coins to 99, or fills the even stat values, before character
                // select opens.
                case 0:
                    // New game, with purchased items applied
                    score = 0;
                    if (SmsSender.completedCounts[2] > 0) {
                        Actor.chances = 3;
                    } else {
                        Actor.chances = 1;
                    }
                    if (SmsSender.completedCounts[4] > 0) {
                        Actor.ammo = 99;
                    } else {
                        Actor.ammo = 10;
                    }
                    if (SmsSender.completedCounts[5] > 0) {
                        Actor.coins = 99;
                    } else {
                        Actor.coins = 0;
                    }
                    // Only the first flag starts set; the other four are cleared.
                    Actor.unlocked[0] = true;
                    for (int i = 1; i <= 4; i++) {
                        Actor.unlocked[i] = false;
                    }
                    // Stat values 0 and 1 always start at 9999.
                    Actor.statValues[0] = 9999;
                    Actor.statValues[1] = 9999;
                    if (SmsSender.completedCounts[3] > 0) {
                        Actor.statValues[2] = 9999;
                        Actor.statValues[4] = 9999;
                        Actor.statValues[6] = 9999;
                        Actor.statValues[8] = 9999;
                        SmsSender.unlocked = true;
                    } else {
                        Actor.statValues[2] = 0;
                        Actor.statValues[4] = 0;
                        Actor.statValues[6] = 0;
                        Actor.statValues[8] = 0;
                    }
                    Actor.statValues[3] = 1;
                    Actor.statValues[5] = 1;
                    Actor.statValues[7] = 2;
                    Actor.statValues[9] = 0;
                    setScreen(101);
                    return;
                // Continue restores the saved hero, level and inventory and loads that level;
                // without a save it loads the current levelIndex with hero 0.
                case 1:
                    // Continue from the save
                    if (savedHeroIndex != -1) {
                        heroIndex = savedHeroIndex;
                        levelIndex = savedLevel;
                        Actor.chances = savedChances;
                        Actor.ammo = savedAmmo;
                        Actor.coins = savedCoins;
                        for (int i = 0; i < 5; i++) {
                            Actor.unlocked[i] = savedActorFlags[i];
                            Actor.statValues[i << 1] = savedActorValues[i << 1];
                            Actor.statValues[(i << 1) + 1] = savedActorValues[(i << 1) + 1];
                        }
                        setScreen(12);
                        return;
                    }
                    heroIndex = 0;
                    setScreen(12);
                    return;
                case 2:
                    setScreen(90);
                    return;
                case 3:
                    setScreen(107);
                    return;
                case 4:
                    setScreen(108);
                    return;
                // Index 5 reaches here only without a vendor link, index 6 only with one; both
                // open the exit prompt.
                case 5:
                case 6:
                    setScreen(91);
                    break;
                default:
                    break;
            }
        }
    }

    // Splits the credits at each '|'
    public static void splitCredits(String input) {
        // Each '|' closes a line; e.g. "A|B|" gives two lines. Characters after the last '|' are
        // dropped, and a 31st line would run past the 30-slot array.
        int lineIdx = 0;
        String line = "";
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == '|') {
                creditLines[lineIdx++] = line;
                line = "";
                continue;
            }
            line += input.charAt(i);
        }
        creditLineCount = lineIdx;
    }

    /**
     * Resets to page 0, loads the menu frame and the twelve images /help1.png to /help12.png, then
     * gives animation entry 118 the help sprite sheet. It needs the images and animations arrays
     * from loading screen 5, and any exception stops the loading silently.
     */
    private static void loadHelp() {
        helpIndex = 0;
        try {
            if (menuTopImage == null) {
                menuTopImage = Image
                        .createImage("/MenuInterfaceTop.png");
            }
            if (menuBottomImage == null) {
                menuBottomImage = Image
                        .createImage("/MenuInterfaceBottom.png");
            }
            if (boardImage == null) {
                boardImage = Image.createImage("/CSBoard.png");
            }
            if (innerBoardImage == null) {
                innerBoardImage = Image.createImage("/InnerBoard.png");
            }
            if (boardUpImage == null) {
                boardUpImage = Image.createImage("/BoardUP.png");
            }
            if (titleCharImage == null) {
                titleCharImage = Image.createImage("/HelpChar.png");
            }
            if (helpImages == null) {
                helpImages = new Image[12];
                for (int i = 0; i < 12; i++) {
                    helpImages[i] = Image.createImage("/help"
                            + (i + 1) + ".png");
                }
            }
            if (scoreDigitsImage == null) {
                scoreDigitsImage = Image
                        .createImage("/ScoreNum.png");
            }
            if (plusSignImage == null) {
                plusSignImage = Image
                        .createImage("/PlusSignEtc.png");
            }
            // Slot 118 is reused for the help sheet; resetLevel clears it again.
            images[118] = Image.createImage("/bangzhu");
            helpAnimation = animations[118];
            helpAnimation.image = images[118];
            helpState = 0;
            helpAnimActionId = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Draws the credit lines inside a 160-pixel tall clip starting at y 90, each a font height
     * plus 5 below the last, scrolling up 2 pixels per frame.
     */
    private static void drawCredits(Graphics gra) {
        // Draw the BG With Black
        gra.setColor(0);
        gra.fillRect(0, 0, 240, 320);
        gra.drawImage(menuTopImage, 0, 0, 0);
        gra.drawImage(menuBottomImage, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        gra.drawImage(boardImage, 0, 47, 0);
        gra.drawImage(innerBoardImage, 240 >> 1, 55, Graphics.TOP | Graphics.HCENTER);
        gra.drawImage(boardUpImage, 240 >> 1, 17, Graphics.TOP | Graphics.HCENTER);
        gra.drawImage(titleCharImage, 240 >> 1, 24, Graphics.TOP | Graphics.HCENTER);
        // Scrolling lines
        gra.setColor(21, 222, 238);
        gra.setClip(0, 90, 240, 160);
        for (int i = 0; i < creditLineCount; i++) {
            gra.drawString(creditLines[i], 240 >> 1, creditsScrollY + i
                    * (font.getHeight() + 5), Graphics.TOP | Graphics.HCENTER);
        }
        // Wraps from below -240 back to 320, below the clip, so the text scrolls in again from the
        // bottom.
        if ((creditsScrollY -= 2) < -240) {
            creditsScrollY = 320;
        }
        gra.setClip(0, 0, 240, 320);
        drawSoftKeys(gra, false, true);
    }

    /**
     * Draws character select. While choosing: silhouettes, locks on locked positions, the selected
     * colour portrait with aim markers and a sweeping scanline. While confirming: the selected
     * portrait under a fading white overlay and its name revealed from below. The bio scrolls
     * underneath in both.
     */
    private static void drawCharacterSelect(Graphics graphics) {
        // Draw Menu Base
        graphics.drawImage(menuTopImage, 0, 0, 0);
        graphics.drawImage(scInterfaceImage, 0, 0, 0);
        graphics.drawImage(menuBottomImage, 0, 320, Graphics.LEFT | Graphics.BOTTOM);

        // A cancel fades out with the choosing view, a confirm with the confirming view.
        if (selectPhase == 0 || (selectPhase == 2 && selectConfirmed == 0)) {
            // Background shadow heads
            graphics.drawImage(headImages[0], 8, 67, 0);
            for (int i = 0; i < 4; i++) {
                // Lock icons and guide lines sit a quarter of the silhouette sheet's width apart.
                if (!heroUnlocked[i]) {
                    graphics.drawImage(lockImage, 15 + i
                            * headImages[0].getWidth() / 4, 110, 0);
                }
                graphics.drawImage(lockLineImage, 10 + i
                        * headImages[0].getWidth() / 4, 140, 0);
                graphics.drawImage(lockLineImage, 10 + i
                        * headImages[0].getWidth() / 4, 78, 0);
            }
            // Selected character
            graphics.drawRegion(headImages[1], 56 * selectedHead, 0, 54, 93, 0, 8 + 56
                    * selectedHead, 67, 0);
            // Side markers of the selected head
            if (headBarPositions[selectedHead << 1] != -1) {
                // Transform 3 rotates the aim frame 180 degrees; the first marker is
                // right-anchored at its x and the second left-anchored.
                graphics.drawRegion(aimFrames2[animCounter % 4], 0, 0, 12,
                        29, 3, headBarPositions[selectedHead
                        << 1], 100, Graphics.RIGHT | Graphics.TOP);
            }
            if (headBarPositions[(selectedHead << 1) + 1] != -1) {
                graphics.drawRegion(aimFrames2[animCounter % 4], 27, 0, 12,
                        29, 3, headBarPositions[(selectedHead
                        << 1) + 1], 100, 0);
            }
            animCounter++;
            // Scanline
            graphics.drawImage(scanlineImage, 8 + selectedHead * 56, 67 + headSlideTick,
                    0);
            // The scanline sweeps down the portrait 3 pixels per frame and restarts at the top.
            if ((headSlideTick += 3) >= headImages[1].getHeight() - scanlineImage.getHeight()) {
                headSlideTick = 0;
            }
        } else if (selectPhase == 1 || (selectPhase == 2 && selectConfirmed == 1)) {
            graphics.drawImage(headImages[0], 8, 67, 0);
            // The white overlay's alpha is headSlideAlpha clamped at 0, put in the top byte over
            // 0xFFFFFF: 255 is opaque, fading to none after 17 draws.
            graphics.drawRegion(headImages[2], 56 * selectedHead, 0, 54, 93, 0, 8 + 56
                    * selectedHead, 67, 0);
            // Fade out
            Geometry.fillTranslucent(graphics, 8 + 56 * selectedHead, 67, 54, 93,
                    ((headSlideAlpha < 0 ? 0 : headSlideAlpha) << 24)
                    + 0xFFFFFF);
            // Reveal the name
            graphics.setClip(11 + selectedHead * 55, 225 - headSlideTick, 52,
                    headSlideTick);
            // The name strip rises from y 225 as headSlideTick grows, shown through a clip 52
            // pixels wide.
            graphics.drawImage(sc4CharsImage, 0, 176, 0);
            graphics.setClip(0, 0, 240, 320);
            // Scanline
            if ((225 - headSlideTick) >= 170) {
                // The scanline rides the reveal edge until it rises above y 170.
                graphics.drawImage(scanlineImage, 10 + selectedHead * 55, 225
                        - headSlideTick, 36);
            }
            headSlideTick += 3;
            headSlideAlpha -= 15;
        }
        // Scrolling character description
        graphics.setClip(20, 241, 200, 100);
        graphics.setColor(14, 206, 222);
        graphics.drawString(characterBios[selectedHead], 20
                - bioScrollX, 241, 0);
        // Scrolls 5 pixels per frame and wraps from past 700 to -200.
        if ((bioScrollX += 5) > 700) {
            bioScrollX = -200;
        }
        graphics.setClip(0, 0, 240, 320);
        drawSoftKeys(graphics, true, true);
    }

    /**
     * Loads the stage select frame and, for stages A to D, the map, the three name strips and both
     * aim frames, then resets the cursor to stage 0 row 0. Any failed load stops the rest
     * silently.
     */
    private static void loadStageSelect() {
        try {
            if (menuTopImage == null) {
                menuTopImage = Image
                        .createImage("/MenuInterfaceTop.png");
            }
            if (menuBottomImage == null) {
                menuBottomImage = Image
                        .createImage("/MenuInterfaceBottom.png");
            }
            if (stageSelectImage == null) {
                stageSelectImage = Image
                        .createImage("/SelectStaget.png");
            }
            if (stageNumImage == null) {
                stageNumImage = Image.createImage("/StageNum.png");
            }
            if (stageMaps[0] == null) {
                for (int i = 0; i < 4; i++) {
                    // (char) (i + 65) gives 'A' to 'D' for stages 0 to 3.
                    stageMaps[i] = Image.createImage("/Stage"
                            + (char) (i + 65) + "Map.png");
                    stageBlackNames[i] = Image
                            .createImage("/BStageString" + (char) (i + 65)
                                    + ".png");
                    stageColorNames[i] = Image
                            .createImage("/SStageString" + (char) (i + 65)
                                    + ".png");
                    stageHighlightNames[i] = Image
                            .createImage("/SStageString" + (char) (i + 65)
                                    + "1.png");
                    aimFrames1[i] = Image.createImage("/Aim1Frame"
                            + (i + 1) + ".png");
                    aimFrames2[i] = Image.createImage("/Aim2Frame"
                            + (i + 1) + ".png");
                }
            }
            stageIndex = 0;
            stageRow = 0;
            stageSelectPhase = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Loads the results images and works out totalScore: 100 per count in stat 0, 500 in stat 1,
     * 300 in stat 2, then minus 10 per second over 300 or plus 5 per second under, never below 0.
     * E.g. 20, 2 and 3 in 250 seconds give 2000 + 1000 + 900 + 250 = 4150.
     */
    private static void loadMissionComplete() {
        try {
            if (menuBottomImage == null) {
                menuBottomImage = Image
                        .createImage("/MenuInterfaceBottom.png");
            }
            if (menuTopImage == null) {
                menuTopImage = Image
                        .createImage("/MenuInterfaceTop.png");
            }
            if (gridImage == null) {
                gridImage = Image.createImage("/CalScoreGrid.png");
            }
            if (enemyIcons[0] == null) {
                for (int i = 0; i < 4; i++) {
                    enemyIcons[i] = Image.createImage("/EnemyIcon"
                            + (i + 1) + ".png");
                    charIcons[i] = Image.createImage("/CSChar"
                            + (i + 1) + ".png");
                }
            }
            if (scoreNumImage == null) {
                scoreNumImage = Image.createImage("/CSNum.png");
            }
            if (scoreBlockImage == null) {
                scoreBlockImage = Image.createImage("/CSBlock.png");
            }
            if (totalScoreImage == null) {
                totalScoreImage = Image
                        .createImage("/TotalScoreChar.png");
            }
            if (boardImage == null) {
                boardImage = Image.createImage("/CSBoard.png");
            }
            if (stopSignImage == null) {
                stopSignImage = Image.createImage("/StopSign.png");
            }
            if (boardUpImage == null) {
                boardUpImage = Image.createImage("/BoardUP.png");
            }
            if (missionCompleteImage == null) {
                missionCompleteImage = Image
                        .createImage("/MCChar.png");
            }
            // Take the final score stats here
            missionStats[3] = (int) (System.currentTimeMillis() - missionStartTime) / 1000;
            totalScore = missionStats[0] * 100 + missionStats[1] * 500
                    + missionStats[2] * 300;
            // Exactly 300 seconds neither adds nor subtracts.
            if (missionStats[3] > 300) { // Slow
                totalScore -= (missionStats[3] - 300) * 10;
            } else if (missionStats[3] < 300) { // Fast
                totalScore += (300 - missionStats[3]) * 5;
            }
            if (totalScore < 0) {
                totalScore = 0;
            }
            countedScore = 0;
            countedStatIndex = 0;
        } catch (Exception e) {

        }
    }

    /**
     * Draws the results: four grid cells with icons and counted values, a stop sign on each
     * finished cell, the total below, and a blinking prompt that changes once counting is done.
     */
    private static void drawMissionComplete(Graphics graphics) {
        // Draw Menu Base
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(menuTopImage, 0, 0, 0);
        graphics.drawImage(menuBottomImage, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawImage(boardImage, 0, 47, 0);
        graphics.drawImage(boardUpImage, 240 >> 1, 17, Graphics.TOP | Graphics.HCENTER);
        // Title
        graphics.drawImage(missionCompleteImage, 240 >> 1, 24, Graphics.TOP
                | Graphics.HCENTER);
        // Draw the chart here
        for (int i = 0; i < 4; i++) {
            // Two columns and two rows of cells.
            int gridX = 4 + i % 2 * gridImage.getWidth();
            int gridY = 66 + i / 2 * gridImage.getHeight();
            graphics.drawImage(gridImage, gridX, gridY, 0);
            graphics.drawImage(enemyIcons[i], gridX + 60, gridY + 18, Graphics.TOP
                    | Graphics.HCENTER);
            graphics.drawImage(charIcons[i], gridX + 20, gridY + 56, 0);
            // countedStatIndex is -1 until the first stat is done, so no stop sign shows before
            // that.
            if (i <= countedStatIndex) {
                graphics.drawImage(stopSignImage, gridX + 60, gridY + 18,
                        Graphics.TOP | Graphics.HCENTER);
            }
            // Draw the stats here
            if (i == 3) {
                // Play time as minutes:seconds
                int min = displayedStats[3] / 60;
                int sec;
                // Time shows as minutes:seconds with a leading zero under 10 seconds; e.g. 125
                // seconds draws 2, then 05.
                drawNumber(sec = displayedStats[3] - min * 60, graphics, gridX + 91, gridY + 70, scoreNumImage);
                if (sec < 10) {
                    drawNumber(0, graphics, gridX + 85, gridY + 70, scoreNumImage);
                }
                drawNumber(min, graphics, gridX + 75, gridY + 70, scoreNumImage);
                graphics.drawRegion(totalScoreImage, 37, 0, 3, 13, 0, gridX + 79,
                        gridY + 71, Graphics.RIGHT | Graphics.BOTTOM);
            } else {
                drawNumber(displayedStats[i], graphics, gridX + 91, gridY + 67,
                        scoreNumImage);
            }
        }
        // Show the total count here
        graphics.drawImage(scoreBlockImage, 240 >> 1, 240, Graphics.TOP
                | Graphics.HCENTER);
        graphics.drawImage(totalScoreImage, 40, 249, 0);
        drawNumber(countedScore, graphics, 200, 261, scoreNumImage);
        // Blinking prompt
        if (countedScore == totalScore) {
            // The prompt hides on every sixth frame, which makes it blink.
            graphics.setColor(0xFFFFFF);
            if (menuAnimTick++ % 6 != 0) {
                graphics.drawString("- Press any key to continue -", 240 >> 1,
                        300, Graphics.BOTTOM | Graphics.HCENTER);
                return;
            }
        } else {
            graphics.setColor(0xFFFFFF);
            if (menuAnimTick++ % 6 != 0) {
                graphics.drawString("- Press any key to accelerate -", 240 >> 1,
                        300, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /**
     * Counts the stats up 2 per frame in order, then the total 5 per frame; the select key
     * finishes the current count at once. When counting is done, any newly pressed key adds the
     * total to score and loads the next level, or the ending after level 23.
     */
    private static void updateMissionComplete() {
        if (countedScore == totalScore && anyKeyPressed()) {
            score += totalScore;
            for (int i = 0; i < 4; i++) {
                missionStats[i] = 0;
            }
            // Index 24 follows the last level, 23.
            if (++levelIndex == 24) { // Final level cleared
                GameCanvas.setScreen(75);
                return;
            }
            GameCanvas.setScreen(12);
        }
        // Count up the stats one after another
        int i;
        // Finds the first stat not yet fully counted.
        for (i = 0; i < 4 && displayedStats[i] >= missionStats[i]; i++) {
        }
        // -1 when stat 0 is still counting.
        countedStatIndex = i - 1;
        // All four stats done: the total counts up next.
        if (i == 4) { // All stats counted
            if ((countedScore += 5) >= totalScore) {
                countedScore = totalScore;
            }
            // The select key skips to the final total.
            if (isKeyPressed(1048576) && countedScore < totalScore) {
                countedScore = totalScore;
            }
            return;
        }
        displayedStats[i] += 2;
        if (displayedStats[i] > missionStats[i]) {
            displayedStats[i] = missionStats[i];
        }
        if (isKeyPressed(1048576)) {
            displayedStats[i] = missionStats[i];
        }
    }

    /**
     * Reads record 1 in the order saveGame writes it and fills the saved fields and the three hint
     * flags. With no record the store is only opened and closed. Any exception is logged and false
     * returned.
     */
    private static boolean loadSave() {
        try {
            // Opening with true creates the store if it does not exist yet.
            if ((saveStore = RecordStore.openRecordStore("FLsav", true)).getNumRecords() > 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(
                        saveStore.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);
                unlockedLevels = dis.readInt();
                savedLevel = dis.readInt();
                savedHeroIndex = dis.readInt();
                savedChances = dis.readInt();
                savedAmmo = dis.readInt();
                savedCoins = dis.readInt();
                fullAttackHintActive = dis.readBoolean();
                grenadeHintActive = dis.readBoolean();
                weaponHintActive = dis.readBoolean();
                for (int i = 0; i < 5; i++) {
                    savedActorFlags[i] = dis.readBoolean();
                    savedActorValues[i << 1] = dis.readInt();
                    savedActorValues[(i << 1) + 1] = dis.readInt();
                }
                dis.close();
                bais.close();
            }
            saveStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            ErrorLog.logException(e);
            return false;
        }
    }

    /**
     * Serializes progress in the order loadSave reads it, then adds the first record or overwrites
     * record 1. On failure it logs, tries to close the store and returns false.
     */
    private static boolean saveGame() {
        try {
            saveStore = RecordStore.openRecordStore("FLsav", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(baos);
            dout.writeInt(unlockedLevels);
            dout.writeInt(levelIndex);
            dout.writeInt(heroIndex);
            dout.writeInt(Actor.chances);
            dout.writeInt(Actor.ammo);
            dout.writeInt(Actor.coins);
            dout.writeBoolean(fullAttackHintActive);
            dout.writeBoolean(grenadeHintActive);
            dout.writeBoolean(weaponHintActive);
            for (int i = 0; i < 5; i++) {
                dout.writeBoolean(Actor.unlocked[i]);
                dout.writeInt(Actor.statValues[i << 1]);
                dout.writeInt(Actor.statValues[(i << 1) + 1]);
            }
            dout.writeInt(unlockedLevels);
            // Write to record store
            saveBuffer = baos.toByteArray();
            // The first record added to a new store gets id 1, which later saves overwrite and
            // loadSave reads.
            if (saveStore.getNumRecords() == 0) {
                int addId = saveStore.addRecord(saveBuffer, 0, saveBuffer.length);
                System.out.println("Save to Record: " + addId);
            } else {
                saveStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
            }
            dout.close();
            baos.close();
            saveStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            ErrorLog.logException(e);
            try {
                saveStore.closeRecordStore();
            } catch (Exception ex) {
            }
            return false;
        }
    }

    /**
     * Records the current screen as previousScreen, frees images of the screen being left, then
     * loads images and resets state for the new one. Several images are shared, so a screen must
     * load everything it draws on entry; a failed load is mostly swallowed and leaves the image
     * null.
     */
    public static void setScreen(int screenId) {
        // Overwritten on every call, so a prompt returns to whatever screen opened it last.
        previousScreen = GameCanvas.screenId;
        GameCanvas.screenId = screenId;
        // Remove resources of the screen being left
        switch (previousScreen) {
            case 3 -> {
                mainMenuBackground = null;
                arrowImage = null;
            }

            case 12 -> {
                loadingBoardImage = null;
                loadingArrowImage = null;
            }

            // Leaving settings also frees both sets of aim frames.
            case 90 -> {
                menuTopImage = null;
                menuBottomImage = null;
                boardImage = null;
                innerBoardImage = null;
                boardUpImage = null;
                yesImage = null;
                noImage = null;
                titleCharImage = null;
                for (int i = 0; i < 4; i++) {
                    aimFrames1[i] = null;
                    aimFrames2[i] = null;
                }
            }

            case 92 -> {
                menuTopImage = null;
                menuBottomImage = null;
                boardImage = null;
                innerBoardImage = null;
                boardUpImage = null;
                yesImage = null;
                noImage = null;
            }

            case 101 -> {
                menuTopImage = null;
                menuBottomImage = null;
                scInterfaceImage = null;
                headImages[0] = null;
                headImages[1] = null;
                headImages[2] = null;
                scanlineImage = null;
                sc4CharsImage = null;
                for (int i = 0; i < 4; i++) {
                    aimFrames2[i] = null;
                }
            }

            case 102 -> {
                menuTopImage = null;
                menuBottomImage = null;
                stageSelectImage = null;
                stageNumImage = null;
                for (int i = 0; i < 4; i++) {
                    stageMaps[i] = null;
                    stageBlackNames[i] = null;
                    stageColorNames[i] = null;
                    stageHighlightNames[i] = null;
                    aimFrames1[i] = null;
                    aimFrames2[i] = null;
                }
            }

            // Leaving results also zeroes the counted stats and score for next time.
            case 103 -> {
                menuBottomImage = null;
                menuTopImage = null;
                gridImage = null;
                boardImage = null;
                for (int i = 0; i < 4; i++) {
                    enemyIcons[i] = null;
                    charIcons[i] = null;
                    displayedStats[i] = 0;
                }
                countedScore = 0;
                scoreNumImage = null;
                scoreBlockImage = null;
                totalScoreImage = null;
                boardImage = null;
                stopSignImage = null;
                boardUpImage = null;
                missionCompleteImage = null;
            }

            case 104 -> {
                textLines = null;
                textLastLine = -1;
                textFirstLine = -1;
            }

            case 105 -> {
                releaseActor(((Actor) null).slot);
                releaseActor(((Actor) null).slot);
            }

            case 107 -> {
                menuTopImage = null;
                menuBottomImage = null;
                boardImage = null;
                innerBoardImage = null;
                boardUpImage = null;
                titleCharImage = null;
            }

            case 108 -> {
                menuTopImage = null;
                menuBottomImage = null;
                boardImage = null;
                innerBoardImage = null;
                boardUpImage = null;
                titleCharImage = null;
            }

            default -> {
            }
        }
        // Load resources of the new screen
        switch (GameCanvas.screenId) {
            case 3 -> {
                try {
                    if (mainMenuBackground == null) {
                        mainMenuBackground = Image
                                .createImage("/MainmenuStaringImg.png");
                    }
                    if (arrowImage == null) {
                        arrowImage = Image
                                .createImage("/Arrow.png");
                    }
                    menuPhase = 1;
                    menuAnimTick = 0;
                    // Entering the main menu reads the save again, so Continue and the stage
                    // limits reflect the latest write.
                    loadSave();
                } catch (Exception e) {
                }
                try {
                    if (menuTopImage == null) {
                        menuTopImage = Image.createImage("/MenuInterfaceTop.png");
                    }
                    if (menuBottomImage == null) {
                        menuBottomImage = Image.createImage("/MenuInterfaceBottom.png");
                    }
                    if (boardImage == null) {
                        boardImage = Image.createImage("/CSBoard.png");
                    }
                    if (boardUpImage == null) {
                        boardUpImage = Image.createImage("/BoardUP.png");
                    }
                    if (menuExtraImage == null) {
                        menuExtraImage = Image.createImage("/hyq.png");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SmsSender.loadImages();
                SoundManager.playMusic(1);
            }

            case 5, 12 -> {
                // Each loading screen picks one of seven hint texts.
                loadingTextIndex = randomRange(0, 6);
                SoundManager.stopMusic();
                if (loadingBoardImage == null) {
                    try {
                        loadingBoardImage = Image.createImage("/LoadingBoard.png");
                    } catch (Exception e) {
                    }
                }
                if (loadingArrowImage == null) {
                    try {
                        loadingArrowImage = Image.createImage("/LoadingArrow.png");
                    } catch (Exception e) {
                    }
                }
            }

            case 7 -> {
                SoundManager.playMusic(0);
            }

            case 15 -> {
                // Level 1 and levels with index % 3 == 2 except 2 (5, 8, 11, ...) play track 7;
                // the rest play tracks 3 to 6 by stage, six levels per stage.
                if (levelIndex == 1 || (levelIndex % 3 == 2 && levelIndex != 2)) {
                    // Boss theme
                    SoundManager.playMusic(7);
                } else {
                    if (levelIndex <= 5) {
                        SoundManager.playMusic(3);
                    } else if (levelIndex <= 11) {
                        SoundManager.playMusic(4);
                    } else if (levelIndex <= 17) {
                        SoundManager.playMusic(5);
                    } else if (levelIndex <= 23) {
                        SoundManager.playMusic(6);
                    }
                }
            }

            case 75 -> {
                // Ending
                resetLevel();
                storyTimer = 0;
                storyFade = -16777216;
                storyMode = 0;
                try {
                    storyImage = Image.createImage("/GAOI" + (heroIndex + 1) + ".png");
                } catch (Exception e) {
                }
                SoundManager.playMusic(8);
            }

            case 90 -> {
                // Options
                try {
                    if (menuTopImage == null) {
                        menuTopImage = Image
                                .createImage("/MenuInterfaceTop.png");
                    }
                    if (menuBottomImage == null) {
                        menuBottomImage = Image
                                .createImage("/MenuInterfaceBottom.png");
                    }
                    if (boardImage == null) {
                        boardImage = Image.createImage("/CSBoard.png");
                    }
                    if (innerBoardImage == null) {
                        innerBoardImage = Image
                                .createImage("/InnerBoard.png");
                    }
                    if (boardUpImage == null) {
                        boardUpImage = Image.createImage("/BoardUP.png");
                    }
                    if (yesImage == null) {
                        yesImage = Image.createImage("/YesYesYes.png");
                    }
                    if (noImage == null) {
                        noImage = Image.createImage("/NoNoNo.png");
                    }
                    if (titleCharImage == null) {
                        titleCharImage = Image
                                .createImage("/OptionChar.png");
                    }
                    if (cursorImage == null) {
                        cursorImage = Image
                                .createImage("/Arrow.png");
                    }
                    audioMenuState = 0;
                    yesNoSelection = 0;
                } catch (Exception e) {
                }
                // Fade type 0 runs as the screen opens; the screens' own exits start type 1.
                ScreenEffects.startFade(0);
            }

            case 91 -> {
                // Quit Options
                try {
                    if (menuTopImage == null) {
                        menuTopImage = Image
                                .createImage("/MenuInterfaceTop.png");
                    }
                    if (menuBottomImage == null) {
                        menuBottomImage = Image
                                .createImage("/MenuInterfaceBottom.png");
                    }
                    if (boardImage == null) {
                        boardImage = Image.createImage("/CSBoard.png");
                    }
                    if (innerBoardImage == null) {
                        innerBoardImage = Image
                                .createImage("/InnerBoard.png");
                    }
                    if (boardUpImage == null) {
                        boardUpImage = Image.createImage("/BoardUP.png");
                    }
                    if (yesImage == null) {
                        yesImage = Image.createImage("/YesYesYes.png");
                    }
                    if (noImage == null) {
                        noImage = Image.createImage("/NoNoNo.png");
                    }
                    if (exitGameImage == null) {
                        exitGameImage = Image.createImage("/ExitGameImg.png");
                    }
                    if (cursorImage == null) {
                        cursorImage = Image
                                .createImage("/Arrow.png");
                    }
                    yesNoSelection = 0;
                    exitMenuState = 0;
                } catch (Exception e) {
                }
                ScreenEffects.startFade(0);
            }

            case 92 -> {
                // Back To menu Options
                try {
                    if (menuTopImage == null) {
                        menuTopImage = Image
                                .createImage("/MenuInterfaceTop.png");
                    }
                    if (menuBottomImage == null) {
                        menuBottomImage = Image
                                .createImage("/MenuInterfaceBottom.png");
                    }
                    if (boardImage == null) {
                        boardImage = Image.createImage("/CSBoard.png");
                    }
                    if (innerBoardImage == null) {
                        innerBoardImage = Image
                                .createImage("/InnerBoard.png");
                    }
                    if (boardUpImage == null) {
                        boardUpImage = Image.createImage("/BoardUP.png");
                    }
                    if (yesImage == null) {
                        yesImage = Image.createImage("/YesYesYes.png");
                    }
                    if (noImage == null) {
                        noImage = Image.createImage("/NoNoNo.png");
                    }
                    if (cursorImage == null) {
                        cursorImage = Image
                                .createImage("/Arrow.png");
                    }
                    returnChoice = 0;
                    yesNoSelection = 0;
                } catch (Exception e) {
                }
                ScreenEffects.startFade(0);
            }

            case 101 -> {
                // Character select screen
                try {
                    if (menuTopImage == null) {
                        menuTopImage = Image
                                .createImage("/MenuInterfaceTop.png");
                    }
                    if (menuBottomImage == null) {
                        menuBottomImage = Image
                                .createImage("/MenuInterfaceBottom.png");
                    }
                    if (scInterfaceImage == null) {
                        scInterfaceImage = Image
                                .createImage("/SCInterface.png");
                    }
                    if (sc4CharsImage == null) {
                        sc4CharsImage = Image
                                .createImage("/SC4Chars.png");
                    }
                    if (headImages[0] == null) {
                        headImages[0] = Image
                                .createImage("/HEAD_BLACK.png");
                        headImages[1] = Image
                                .createImage("/HEAD_COLOR.png");
                        headImages[2] = Image
                                .createImage("/HEAD_SELECTED.png");
                    }
                    if (scanlineImage == null) {
                        scanlineImage = Image
                                .createImage("/Scanline.png");
                    }
                    if (aimFrames2[0] == null) {
                        for (int i = 0; i < 4; i++) {
                            aimFrames2[i] = Image.createImage("/Aim2Frame"
                                    + (i + 1) + ".png");
                        }
                    }
                    if (lockImage == null) {
                        lockImage = Image
                                .createImage("/suoding.png");
                    }
                    if (lockLineImage == null) {
                        lockLineImage = Image.createImage("/suodingline.png");
                    }
                    // The bio starts at -200, entering from the right, and the cursor starts on
                    // position 1, the one unlocked at first.
                    headSlideAlpha = 0;
                    headSlideTick = 0;
                    bioScrollX = -200;
                    selectedHead = 1;
                    selectPhase = 0;
                } catch (Exception e) {
                }
                ScreenEffects.startFade(0);
            }

            case 102 -> {
                // Stage select screen
                SoundManager.playMusic(2);
                loadStageSelect();
                ScreenEffects.startFade(0);
            }

            case 103 -> {
                // Mission complete
                loadMissionComplete();
            }

            case 104 -> {
                // Dialog box
                loadDialogueLines();
            }

            case 105 -> {
                SoundManager.playMusic(9);
            }

            case 106 -> {
                // Pause game screen
                try {
                    if (menuTopImage == null) {
                        menuTopImage = Image
                                .createImage("/MenuInterfaceTop.png");
                    }
                    if (menuBottomImage == null) {
                        menuBottomImage = Image
                                .createImage("/MenuInterfaceBottom.png");
                    }
                    if (boardImage == null) {
                        boardImage = Image.createImage("/CSBoard.png");
                    }
                    if (innerBoardImage == null) {
                        innerBoardImage = Image
                                .createImage("/InnerBoard.png");
                    }
                    if (boardUpImage == null) {
                        boardUpImage = Image.createImage("/BoardUP.png");
                    }
                    menuState = 0;
                } catch (Exception e) {
                }
                ScreenEffects.startFade(0);
            }

            case 107 -> {
                // Help screen
                loadHelp();
                ScreenEffects.startFade(0);
            }

            case 108 -> {
                // Credits screen
                try {
                    if (menuTopImage == null) {
                        menuTopImage = Image
                                .createImage("/MenuInterfaceTop.png");
                    }
                    if (menuBottomImage == null) {
                        menuBottomImage = Image
                                .createImage("/MenuInterfaceBottom.png");
                    }
                    if (boardImage == null) {
                        boardImage = Image.createImage("/CSBoard.png");
                    }
                    if (innerBoardImage == null) {
                        innerBoardImage = Image
                                .createImage("/InnerBoard.png");
                    }
                    if (boardUpImage == null) {
                        boardUpImage = Image.createImage("/BoardUP.png");
                    }
                    if (titleCharImage == null) {
                        titleCharImage = Image.createImage("/AboutChar.png");
                    }
                    aboutState = 0;
                    // Credits start halfway down and scroll up from there.
                    creditsScrollY = 160;
                    splitCredits(creditsText);
                } catch (Exception e) {
                }
                ScreenEffects.startFade(0);
            }

            case 109 -> {
                // Store screen
                storeFlag = 0;
                try {
                    if (menuTopImage == null) {
                        menuTopImage = Image
                                .createImage("/MenuInterfaceTop.png");
                    }
                    if (menuBottomImage == null) {
                        menuBottomImage = Image
                                .createImage("/MenuInterfaceBottom.png");
                    }
                    if (boardImage == null) {
                        boardImage = Image.createImage("/CSBoard.png");
                    }
                    if (innerBoardImage == null) {
                        innerBoardImage = Image
                                .createImage("/InnerBoard.png");
                    }
                    if (boardUpImage == null) {
                        boardUpImage = Image.createImage("/BoardUP.png");
                    }
                    storeState = 0;
                } catch (Exception e) {
                }
                ScreenEffects.startFade(0);
            }

            default -> {
            }
        }
        // Screens 2, 3 and 15 keep loadProgress; every other screen restarts its loading or
        // counting from 0.
        if (screenId != 2 && screenId != 15 && screenId != 3) {
            loadProgress = 0;
        }

    }

    // =====================================================================================
    // Loading Objects
    // =====================================================================================
    // Display the loading board
    private static void drawLoading() {
        // Draws the loading board: a hint text wrapped at x 196, four arrows 80 pixels apart
        // sliding right, "Loading" with one to three dots, and the progress clamped to 100%.
        if (loadProgress == 0) {
            loadingTick = 0;
        }
        loadingTick++;
        // Fill it with black
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, 240, 320);
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(0x6DCFF6);
        if (loadingBoardImage != null) {
            screenGraphics.drawImage(loadingBoardImage, 240 >> 1, 52, Graphics.TOP
                    | Graphics.HCENTER);
        }
        // Render the hint text here
        final int defaultStartX = 42;
        final int defaultStartY = 97;
        screenGraphics.setColor(21, 222, 238);
        int charWidth = font.charWidth('我');
        int startX = defaultStartX;
        int startY = defaultStartY;
        for (int i = 0; i < DialogueScripts.hintTexts[loadingTextIndex].length(); i++) {
            screenGraphics.drawString(DialogueScripts.hintTexts[loadingTextIndex].charAt(i)
                    + "", startX, startY, 0);
            if ((startX += charWidth) > 196) {
                // New row
                startX = defaultStartX;
                startY += font.getHeight();
            }
        }
        // The loading arrows down here
        if (loadingArrowImage != null) {
            // (loadingTick % 5 - 4) << 4 gives -64, -48, ..., 0, so the arrows creep right 16
            // pixels per frame and jump back every fifth frame.
            int arrowX = loadingTick % 5 - 4 << 4;
            for (int i = 0; i < 4; i++) {
                screenGraphics.drawImage(loadingArrowImage, arrowX, 268, Graphics.TOP
                        | Graphics.LEFT);
                arrowX += 80;
            }
        }
        if (loadProgress > 100) {
            loadProgress = 100;
        }
        // Display the label
        String strLoadingFull = "Loading";
        // One to three dots, cycling each frame.
        for (int i = 0; i < loadingTick % 3 + 1; i++) {
            strLoadingFull += ".";
        }
        screenGraphics.drawString(strLoadingFull, 240 >> 1, 239, 0);
        screenGraphics
        .drawString(new StringBuffer().append(loadProgress).append("%")
        .toString(), 235, 239,
        Graphics.RIGHT | Graphics.TOP);
    }

    // Loads one part of the level for each loading step
    private static void loadLevelStep() {
        // loadProgress rises by 1 per frame from 0, so each case at a multiple of 5 runs once.
        // Most cases leave through break load and skip the boss image block after the switch; only
        // steps 55 and 60 fall out of the switch to reach it. Play starts once loadProgress passes
        // 100.
        load:
        {
            try {
                switch (loadProgress) {
                    case 10: { // Save progress
                        // Levels 0 and 1 never raise unlockedLevels.
                        if (levelIndex > unlockedLevels && levelIndex > 1) {
                            unlockedLevels = levelIndex;
                        }
                        saveGame();
                        break load;
                    }
                    case 15: // Music loading
                        SoundManager.loadSounds();
                        break load;
                    case 20: // Reset the object instances
                        resetLevel();
                        collectGarbage();
                        break load;
                    case 25: { // Map script
                        int mapId = levelIndex;
                        DataInputStream mapStream = openResource("/ca", mapId);
                        int size;
                        // mapData is entry levelIndex of /ca, sized from the offset table
                        // openResource just read.
                        mapData = new byte[size = resourceSize(mapId)];
                        mapStream.readFully(mapData, 0, size);
                        mapStream.close();
                        System.gc();
                        break load;
                    }
                    case 30: { // Map objects
                        // Map data starts with a two-byte object count. Each record begins with a
                        // two-byte length and the next starts length + 6 bytes later; flags are
                        // read at offset 4 and bounds at offsets 14 to 20.
                        mapObjectOffsets = new int[objectCount = readBigEndian(mapData, 0, 2)];
                        int pos = 2;
                        mapObjectBounds = new short[objectCount << 2];
                        objectFlags = new int[objectCount];
                        for (int i = 0; i < objectCount; i++) {
                            mapObjectOffsets[i] = pos;
                            objectFlags[i] = (short) readBigEndian(mapData, pos + 4, 4);
                            mapObjectBounds[i << 2] = (short) readBigEndian(mapData, pos + 10
                                    + 3 + 1, 2);
                            mapObjectBounds[(i << 2) + 1] = (short) readBigEndian(mapData, pos
                                    + 12 + 3 + 1, 2);
                            mapObjectBounds[(i << 2) + 2] = (short) readBigEndian(mapData, pos
                                    + 14 + 3 + 1, 2);
                            mapObjectBounds[(i << 2) + 3] = (short) readBigEndian(mapData, pos
                                    + 16 + 3 + 1, 2);
                            pos += 6 + readBigEndian(mapData, pos, 2);
                        }
                        // Scripted movements
                        if ((scriptCount = mapData[pos]) != 0) {
                            // After the records, a byte gives the script count; each script holds
                            // a step count, an actor count, and per actor an id, a keyframe count
                            // and 8 bytes per keyframe.
                            pos++;
                            scriptStepCounts = new short[scriptCount];
                            scriptActorCounts = new byte[scriptCount];
                            scriptActorIds = new short[scriptCount][];
                            scriptPaths = new byte[scriptCount][][];
                            for (int i = 0; i < scriptCount; i++) {
                                scriptStepCounts[i] = readShortAt(mapData, pos);
                                pos += 2;
                                byte actorCount = mapData[pos];
                                pos++;
                                scriptActorCounts[i] = actorCount;
                                scriptActorIds[i] = new short[actorCount];
                                scriptPaths[i] = new byte[actorCount][];
                                for (int j = 0; j < actorCount; j++) {
                                    scriptActorIds[i][j] = readShortAt(mapData, pos);
                                    pos += 2;
                                    byte keyframeCount = mapData[pos];
                                    pos++;
                                    // Eight bytes per keyframe.
                                    scriptPaths[i][j] = new byte[keyframeCount << 3];
                                    copyBytes(mapData, pos, scriptPaths[i][j]);
                                    pos += scriptPaths[i][j].length;
                                }
                            }
                        }
                        break load;
                    }
                    case 35: // HUD
                        try {
                            heartbeatWidth = 0;
                            if (topBoardImage == null) {
                                topBoardImage = Image.createImage("/TOPBOARD");
                            }
                            if (bottomBoardImage == null) {
                                bottomBoardImage = Image
                                        .createImage("/BOTTOMBOARD");
                            }
                            // Head icons are reloaded each level since they depend on the hero:
                            // hero h uses /Head(2h+1).png and /Head(2h+2).png.
                            headIcons[1] = null;
                            headIcons[0] = null;
                            if (headIcons[0] == null) {
                                headIcons[0] = Image.createImage("/Head"
                                        + ((heroIndex << 1) + 1) + ".png");
                                headIcons[1] = Image.createImage("/Head"
                                        + ((heroIndex << 1) + 2) + ".png");
                            }
                            if (gunIcons[0] == null) {
                                for (int i = 1; i <= 5; i++) {
                                    gunIcons[i - 1] = Image.createImage("/GUNICON"
                                            + i + ".png");
                                }
                            }
                            // The progress images are reloaded each level since they depend on the
                            // stage, levelIndex / 6 + 1.
                            worldProgressImage = null;
                            worldProgressFill = null;
                            if (worldProgressImage == null) {
                                worldProgressImage = Image.createImage("/WORLD"
                                        + (levelIndex / 6 + 1) + "PROBK");
                            }
                            if (worldProgressFill == null) {
                                worldProgressFill = Image.createImage("/WORLD"
                                        + (levelIndex / 6 + 1) + "PROING");
                            }
                            if (mapProcessImage == null) {
                                mapProcessImage = Image.createImage("/MAPPROCESS");
                            }
                            if (bossSkullIcon == null) {
                                bossSkullIcon = Image.createImage("/BOSSSKULLICON");
                            }
                            if (processPointImage == null) {
                                processPointImage = Image.createImage("/PROCESSPOINT");
                            }
                            if (digitalFont1 == null) {
                                digitalFont1 = Image.createImage("/DIGITAL1");
                            }
                            if (digitalFont2 == null) {
                                digitalFont2 = Image.createImage("/DIGITAL2");
                            }
                            if (digitalFont3 == null) {
                                digitalFont3 = Image.createImage("/DIGITAL3");
                            }
                            if (numberFont1 == null) {
                                numberFont1 = Image.createImage("/FONT_N1.png");
                                numberFont2 = Image.createImage("/FONT_N2.png");
                                numberFont3 = Image.createImage("/FONT_N3.png");
                            }
                            if (ekgImages[0] == null) {
                                for (int i = 1; i <= 3; i++) {
                                    ekgImages[i - 1] = Image.createImage("/EKGIMG"
                                            + i);
                                }
                            }
                            if (ekgBackgrounds[0] == null) {
                                for (int i = 1; i <= 3; i++) {
                                    ekgBackgrounds[i - 1] = Image
                                            .createImage("/EKGBKIMG" + i);
                                }
                            }
                            if (heroHpImages[0] == null) {
                                for (int i = 1; i <= 4; i++) {
                                    heroHpImages[i - 1] = Image
                                            .createImage("/HEROHP" + i);
                                }
                            }
                            if (bulletIconImage == null) {
                                bulletIconImage = Image.createImage("/BULLETINUI");
                            }
                            if (shopImage == null) {
                                shopImage = Image.createImage("/shop.png");
                            }
                            if (hintBannerImage == null) {
                                hintBannerImage = Image
                                        .createImage("/anjiantishi.png");
                            }
                            break load;
                        } catch (Exception e) {
                            break load;
                        }
                    case 40: { // Tiles and backgrounds
                        // Stages cover six level indices each: 0..5, 6..11, 12..17, 18..23.
                        if (levelIndex <= 5) {
                            tileSheets[2] = Image.createImage("/stage1_2");
                            tileSheets[1] = Image.createImage("/stage1_1");
                        } else if (levelIndex <= 11) {
                            tileSheets[2] = Image.createImage("/stage2_2");
                            tileSheets[1] = Image.createImage("/stage2_1");
                        } else if (levelIndex <= 17) {
                            tileSheets[2] = Image.createImage("/stage3_2");
                            tileSheets[1] = Image.createImage("/stage3_1");
                            if (boss3BottomImage == null) {
                                boss3BottomImage = Image
                                        .createImage("/Boss3Bottom.png");
                            }
                        } else { // Stage 4
                            tileSheets[2] = Image.createImage("/stage4_2");
                            tileSheets[1] = Image.createImage("/stage4_1");
                        }
                        // Environment objects share one image per stage
                        if (levelIndex <= 5) {
                            // Environment slots 57..68, 69..78, 79..92 and 93..103 each point at
                            // one shared image per stage.
                            images[57] = Image.createImage("/stage1_enviroment");
                            for (int i = 58; i <= 68; i++) {
                                images[i] = images[57];
                            }
                        } else if (levelIndex <= 11) {
                            images[69] = Image.createImage("/stage2_enviroment");
                            for (int i = 70; i <= 78; i++) {
                                images[i] = images[69];
                            }
                        } else if (levelIndex <= 17) {
                            images[79] = Image.createImage("/stage3_enviroment");
                            for (int i = 80; i <= 92; i++) {
                                images[i] = images[79];
                            }
                        } else if (levelIndex <= 23) {
                            images[93] = Image.createImage("/stage4_enviroment");
                            for (int i = 94; i <= 103; i++) {
                                images[i] = images[93];
                            }
                        }
                        backgroundLayers[2] = null;
                        backgroundLayers[1] = null;
                        backgroundLayers[0] = null;
                        // Levels 8 and 11 use only /S2BKI003 as layer 2; other levels load their
                        // stage's named layers.
                        if (levelIndex != 8 && levelIndex != 11) {
                            for (int i = 0; i < stageBackgroundNames[levelIndex / 6].length; i++) {
                                if (stageBackgroundNames[levelIndex / 6][i].length() != 0) {
                                    backgroundLayers[i] = Image
                                    .createImage(stageBackgroundNames[levelIndex / 6][i]);
                                }
                            }
                            break load;
                        }
                        backgroundLayers[2] = Image.createImage("/S2BKI003");
                        break load;
                    }
                    case 45: // Dialogue Elements
                        try {
                            // Hero portraits 0..3 load only for the current hero, portraits 4..6
                            // for everyone, and an already loaded portrait is kept.
                            for (int i = 0; i < 7; i++) {
                                if (dialogHeads[i] != null
                                        || (i < 4 && heroIndex != i)) {
                                    continue;
                                }
                                dialogHeads[i] = Image.createImage("/DialogHead"
                                        + (i + 1) + ".png");
                            }
                            if (boxTopEdgeImage == null) {
                                boxTopEdgeImage = Image
                                        .createImage("/BoxTopEdge.png");
                            }
                            if (boxLeftEdgeImage == null) {
                                boxLeftEdgeImage = Image
                                        .createImage("/BoxLeftEdge.png");
                            }
                            if (boxCornerImage == null) {
                                boxCornerImage = Image
                                        .createImage("/BoxCorner.png");
                            }
                            if (boxInnerImage == null) {
                                boxInnerImage = Image.createImage("/BoxInner.png");
                            }
                            if (buttonsImage == null) {
                                buttonsImage = Image.createImage("/5Button.png");
                            }
                        } catch (Exception e) {
                        }
                        // Loaded outside the try above, so a failure here goes to the outer
                        // handler.
                        images[117] = Image.createImage("/wancheng");
                        images[31] = Image.createImage("/bullet");
                        break load;
                    case 50: // Hero Loading
                        // Each hero has its own head, body and extra sheets in separate slots; the
                        // weapons below are shared.
                        if (heroIndex == 0) {
                            images[1] = Image.createImage("/hero_1_head_1");
                            images[2] = Image.createImage("/hero_1_head_2");
                            images[11] = Image.createImage("/hero1_body_1");
                            images[12] = Image.createImage("/hero1_body_2");
                            images[19] = Image.createImage("/hero1_vn");
                        } else if (heroIndex == 1) {
                            images[3] = Image.createImage("/hero_2_head_1");
                            images[4] = Image.createImage("/hero_2_head_2");
                            images[13] = Image.createImage("/hero2_body_1");
                            images[14] = Image.createImage("/hero2_body_2");
                            images[20] = Image.createImage("/hero2_vn");
                        } else if (heroIndex == 2) {
                            images[5] = Image.createImage("/hero_3_head_1");
                            images[6] = Image.createImage("/hero_3_head_2");
                            images[15] = Image.createImage("/hero3_body_1");
                            images[16] = Image.createImage("/hero3_body_2");
                            images[21] = Image.createImage("/hero3_vn");
                        } else {
                            images[7] = Image.createImage("/hero_4_head_1");
                            images[8] = Image.createImage("/hero_4_head_2");
                            images[17] = Image.createImage("/hero4_body_1");
                            images[18] = Image.createImage("/hero4_body_2");
                            images[22] = Image.createImage("/hero4_vn");
                        }
                        images[122] = Image.createImage("/niyin");
                        // The hero's weapons
                        images[23] = Image.createImage("/hero_weapon_1");
                        images[24] = Image.createImage("/hero_weapon_2");
                        images[25] = Image.createImage("/hero_weapon2_1");
                        images[26] = Image.createImage("/hero_weapon2_2");
                        images[27] = Image.createImage("/hero_weapon3_1");
                        images[28] = Image.createImage("/hero_weapon3_2");
                        images[29] = Image.createImage("/hero_weapon4_1");
                        images[30] = Image.createImage("/hero_weapon4_2");
                        break load;
                    case 55: // Enemies
                        images[41] = Image.createImage("/terrorist");
                        images[42] = images[41];
                        images[46] = images[41];
                        images[44] = images[41];
                        images[45] = images[41];
                        images[43] = images[41];
                        images[47] = Image.createImage("/tech_enemy");
                        images[48] = images[47];
                        images[55] = Image.createImage("/enemy_effect");
                        images[50] = Image.createImage("/enemy_robot");
                        images[51] = images[50];
                        images[52] = images[50];
                        // Some entries also fill the second bank at index + resourceCount with the
                        // same image.
                        images[50 + resourceCount] = images[50];
                        images[51 + resourceCount] = images[50];
                        images[52 + resourceCount] = images[50];
                        images[56] = Image.createImage("/baozha");
                        images[32] = Image.createImage("/effect");
                        if (levelIndex == 5) {
                            images[106] = Image.createImage("/boss1");
                            images[107] = images[106];
                            images[108] = images[106];
                            images[106 + resourceCount] = images[106];
                            images[107 + resourceCount] = images[106];
                            images[108 + resourceCount] = images[106];
                        }
                        if (levelIndex == 8 || levelIndex == 11) {
                            images[109] = Image.createImage("/boss2");
                            images[109 + resourceCount] = images[109];
                        }
                        images[39] = Image.createImage("/carrier");
                        images[113] = Image.createImage("/hint");
                        break;
                    case 60:
                        break;
                    case 65:
                        images[114] = Image.createImage("/tubiao");
                        images[104] = Image.createImage("/stage_new_actors");
                        // Boss levels, 1 and those with index % 3 == 2 above 2, add the boss
                        // images; other levels stop here.
                        if (levelIndex != 1 && (levelIndex <= 2 || levelIndex % 3 != 2)) {
                            break load;
                        }
                        images[105] = Image.createImage("/boss8");
                        images[119] = Image.createImage("/nv");
                        images[120] = Image.createImage("/jianying");
                        images[121] = Image.createImage("/men");
                        images[115] = Image.createImage("/boss_bullet");
                        break load;
                    case 70:
                        images[33] = Image.createImage("/robot_h");
                        images[34] = images[33];
                        images[35] = images[33];
                        images[36] = images[33];
                        images[37] = images[33];
                        images[33 + resourceCount] = images[33];
                        images[34 + resourceCount] = images[33];
                        images[35 + resourceCount] = images[33];
                        images[36 + resourceCount] = images[33];
                        images[37 + resourceCount] = images[33];
                        break load;
                    case 75:
                        // The gunship and tank load on levels 0 and 2 and on levels above 2 whose
                        // index % 3 is not 2.
                        if (levelIndex != 0 && levelIndex != 2 && (levelIndex <= 2 || levelIndex % 3 == 2)) {
                            break load;
                        }
                        images[49] = Image.createImage("/gunship");
                        images[49 + resourceCount] = images[49];
                        images[53] = Image.createImage("/enemy_tank");
                        images[54] = images[53];
                        images[53 + resourceCount] = images[53];
                        images[54 + resourceCount] = images[53 + resourceCount];
                        break load;
                    case 90: // Load terrain
                        // Collect first, since the whole tile file is read into memory before it
                        // is parsed.
                        collectGarbage();
                        loadLevelTiles(levelIndex);
                        break load;
                    case 95:
                        collectGarbage();
                        // prepareLevel needs the tile sheets and map objects read in earlier
                        // steps.
                        prepareLevel();
                        collectGarbage();
                        // Actors may act again once the level is set up.
                        Actor.playing = true;
                        break load;
                    default:
                        break load;
                }
                // Reached from the steps 55 and 60
                if (levelIndex == 14 || levelIndex == 17) {
                    images[110] = Image.createImage("/boss3");
                    images[110 + resourceCount] = images[110];
                    images[116] = Image.createImage("/boss3_shazi");
                }
                if (levelIndex == 1 || levelIndex == 20
                        || levelIndex == 23) {
                    images[111] = Image.createImage("/boss4");
                    images[111 + resourceCount] = images[111];
                }
            } catch (Exception e) {
                ErrorLog.logException(e);
            }
        }
        // Past step 100 play starts: the mission clock and stats restart and the screen fades in.
        if (++loadProgress > 100) {
            GameCanvas.setScreen(15);
            missionStartTime = System.currentTimeMillis();
            for (int i = 0; i < 4; i++) {
                missionStats[i] = 0;
            }
            ScreenEffects.startFade(0);
        }
    }

    /**
     * Stops the sound of every animation entry that has both an animation and a clip, then
     * prepares clip 0.
     */
    private static void startLevelSounds(int level) {
        for (int i = 0; i < resourceCount; i++) {
            if (animations[i] != null && soundEffects[i] != null) {
                soundEffects[i].stop(0);
            }
        }
        SoundClip.prepare(0, 100);
    }

    /**
     * Reads entry 0 of /l<level> whole, then parses a layer count and per layer a width and height
     * as shorts, two skipped bytes and width * height tile bytes.
     */
    private static void loadLevelTiles(int level) throws IOException {
        DataInputStream tileStream = openResource("/l" + level, 0);
        int size;
        byte[] tileData = new byte[size = resourceSize(0)];
        tileStream.readFully(tileData, 0, size);
        tileStream.close();
        System.gc();
        int pos = 0;
        // The first byte is the layer count.
        layerCount = tileData[0];
        pos++;
        layerTiles = new byte[layerCount][];
        layerWidths = new int[layerCount];
        layerHeights = new int[layerCount];
        layerPixelWidths = new int[layerCount];
        layerPixelHeights = new int[layerCount];
        for (int i = 0; i < layerCount; i++) {
            layerWidths[i] = readShortAt(tileData, pos);
            pos += 2;
            layerHeights[i] = readShortAt(tileData, pos);
            pos += 2;
            // Tiles are 16 pixels, hence the shift by 4; e.g. 300 tiles wide is 4800 pixels.
            layerPixelWidths[i] = layerWidths[i] << 4;
            layerPixelHeights[i] = layerHeights[i] << 4;
            pos++;
            pos++;
            layerTiles[i] = new byte[layerWidths[i] * layerHeights[i]];
            copyBytes(tileData, pos, layerTiles[i]);
            pos += layerTiles[i].length;
        }
        System.gc();
    }

    // Activates an actor in a free shell
    public static Actor spawnActor(int actorId, boolean force) {
        // Takes the shell at the head of the free list. Ids 0 and up are map objects, which may
        // have one active actor unless force is set; negative ids make an anonymous actor whose id
        // comes from shellActorIds. On success the shell moves to the front of the active list.
        ErrorLog.assertTrue(freeShell >= 0, "No available actor shells!");
        ErrorLog.assertTrue(actorId < 0
                || actorShellByObject[actorId] < 0, "actor #"
                + actorId + " has been already activated.");
        short s = (short) freeShell;
        // With no free shell, nothing is spawned.
        if (s < 0) {
            return null;
        }
        boolean isAnonymous = actorId < 0;
        boolean slotFree = !isAnonymous && actorShellByObject[actorId] < 0;
        // loadFromData must succeed before the lists change, so a failed load leaves the shell
        // free.
        if ((isAnonymous || force || slotFree) && actors[s].loadFromData(s, actorId)) {
            if (actorId >= 0) {
                actorShellByObject[actorId] = s;
            } else {
                // Anonymous actors take the shell's current id, which releaseActor later changes.
                actors[s].slot = actorId = shellActorIds[s];
            }
            // Move the shell from the free list to the active list
            if ((freeShell = shellNext[s]) >= 0) {
                // Unlink from the head of the free list, then push onto the head of the active
                // list.
                shellPrev[freeShell] = -1;
            }
            shellNext[s] = (short) activeHead;
            if (activeHead >= 0) {
                shellPrev[activeHead] = s;
            }
            activeHead = s;
            activeActorCount++;
            ErrorLog.log(" ++ _active_actors_count "
                    + activeActorCount + " : actorID = "
                    + actorId + " : shellID = " + s + ", pos = ("
                    + (actors[s].posX >> 8) + ", "
                    + (actors[s].posY >> 8) + ")"
                    + ", animationID(actionID) =  "
                    + (actorId < 0 ? "unknown now" : actors[s].type
                    + "(" + actors[s].frame + ")"));
            // Only map objects run initState here.
            if (actorId >= 0) {
                actors[s].initState();
            }
            return actors[s];
        } else {
            return null;
        }
    }

    /**
     * Returns the shell to the free list when the actor's release succeeds, clearing its map
     * object's link or, for an anonymous actor, changing the shell's id so old ids stop matching.
     * Returns null when the actor refuses release.
     */
    public static Actor releaseActor(int shell) {
        if (actors[shell].release()) {
            int actorId;
            if ((actorId = actors[shell].slot) >= 0) {
                actorShellByObject[actorId] = -1;
            } else {
                // Lowering by 64 keeps -id & 0x3F the same while making every earlier id mismatch.
                shellActorIds[shell] -= 64;
            }
            // Remove from the active list
            if (shellPrev[shell] >= 0) {
                // Unlink from the active list, moving the head if this shell was first.
                shellNext[shellPrev[shell]] = shellNext[shell];
            } else {
                activeHead = shellNext[shell];
            }
            if (shellNext[shell] >= 0) {
                shellPrev[shellNext[shell]] = shellPrev[shell];
            }
            // Put back into the free list
            shellPrev[shell] = -1;
            // Push onto the head of the free list, so this shell is the next one spawned.
            shellNext[shell] = (short) freeShell;
            if (freeShell >= 0) {
                shellPrev[freeShell] = (short) shell;
            }
            freeShell = shell;
            activeActorCount--;
            ErrorLog.log(" -- _active_actors_count "
                    + activeActorCount + " : actorID = "
                    + actorId
                    + " : shellID = "
                    + shell
                    + ", pos = ("
                    + (actors[shell].posX >> 8)
                    + ", "
                    + (actors[shell].posY >> 8)
                    + ")"
                    + ", animationID(actionID) = "
                    + actors[shell].type
                    + "("
                    + actors[shell].frame
                    + ")");
            return actors[shell];
        }
        return null;
    }

    // Return the shell for that actor
    public static int findActorShell(int actorId) {
        // Map objects look up their shell directly. An anonymous id holds the shell in the low six
        // bits of its negation and counts only while it still equals that shell's current id; e.g.
        // -69 gives shell 5 if shellActorIds[5] is -69.
        if (actorId >= 0) {
            return actorShellByObject[actorId];
        }
        int shell = -actorId & 0x3F;
        if (actorId == shellActorIds[shell]) {
            return shell;
        }
        return -1;
    }

    /**
     * Returns the active actor for an id, spawning a map object on demand with force; an anonymous
     * id that no longer matches gives null.
     */
    private static Actor getOrSpawnActor(int actorId) {
        int shell = findActorShell(actorId);
        return shell < 0 ? (actorId >= 0 ? spawnActor(actorId, true) : null)
                : actors[shell];
    }

    /**
     * Puts the target 48 pixels from the view's left and 192 from its top, clamps to the map and
     * to door actors, eases or snaps, applies the extra limits and the shake, then stores the view
     * box and centre for spawning and drawing.
     */
    public static void updateCamera(boolean lagEnabled) {
        int targetX;
        int targetY;
        if (cutscene) {
            // Follow the scripted actor
            targetX = followedActor.posX >> 8;
            targetY = followedActor.posY >> 8;
        } else {
            if (cameraLagFrames >= 0) {
                cameraLagFrames--;
            }
            targetX = (Actor.player.posX >> 8) + cameraLagX;
            targetY = Actor.player.posY >> 8;
        }
        // E.g. a player at x 500 gives a left edge of 452, and one at x 30 clamps to 0.
        targetX -= 48;
        if (targetX <= 0) {
            targetX = 0;
        }
        int clampedX = targetX;
        // 240 is the width
        if (targetX >= layerPixelWidths[0] - 240) {
            clampedX = (layerWidths[0] << 4) - 240;
            atRightEdge = true;
        } else {
            atRightEdge = false;
        }
        // E.g. a player at y 300 gives a top of 108.
        targetY -= 192;
        if (targetY <= 0) {
            targetY = 0;
        }
        int clampedY = targetY;
        // 224 is the height
        if (targetY >= layerPixelHeights[0] - 224) {
            clampedY = (layerHeights[0] << 4) - 224;
        }
        // Door actors limit the camera
        if (!cutscene || followedActor != null) {
            // Door slots 0 to 3 bound the view's left, top, right and bottom at those actors'
            // positions.
            if (Actor.doorSlots[2] != null && clampedX >= (Actor.doorSlots[2].posX >> 8) - 240) {
                clampedX = (Actor.doorSlots[2].posX >> 8) - 240;
                atRightEdge = true;
            }
            if (Actor.doorSlots[0] != null && clampedX <= Actor.doorSlots[0].posX >> 8) {
                clampedX = Actor.doorSlots[0].posX >> 8;
            }
            if (Actor.doorSlots[3] != null
                    && clampedY >= (Actor.doorSlots[3].posY >> 8) - 224) {
                clampedY = (Actor.doorSlots[3].posY >> 8) - 224;
            }
            if (Actor.doorSlots[1] != null
                    && clampedY <= Actor.doorSlots[1].posY >> 8) {
                clampedY = Actor.doorSlots[1].posY >> 8;
            }
        }
        if (lagEnabled) {
            // Ease towards the target
            cameraVelX = clampedX - cameraX + cameraVelX;
            cameraVelY = clampedY - cameraY + cameraVelY;
            cameraVelX /= 4;
            cameraVelY /= 4;
            if (!cutscene) {
                // Outside cutscenes the step is capped at 30 pixels per frame.
                if (cameraVelX < -30) {
                    cameraVelX = -30;
                }
                if (cameraVelX > 30) {
                    cameraVelX = 30;
                }
            } else {
                if (cameraVelX < -20000) {
                    cameraVelX = -20000;
                }
                if (cameraVelX > 20000) {
                    cameraVelX = 20000;
                }
            }
            // Outside boss levels the camera only scrolls forward while locked
            if (levelIndex != 1 && (levelIndex % 3 != 2 || levelIndex == 2)) {
                // Outside a cutscene a backward step, or any step while cameraLocked is set,
                // leaves x unchanged here; boss levels move both ways.
                if (cutscene || cameraVelX >= 0 && !cameraLocked) {
                    cameraX += cameraVelX;
                }
            } else {
                cameraX += cameraVelX;
            }
            cameraY += cameraVelY;
        } else {
            cameraX = clampedX;
            cameraY = clampedY;
            cameraVelX = 0;
            cameraVelY = 0;
        }
        // The limits work on the view centre, 112 pixels below the top and 120 right of the left.
        if (cameraY + 112 < 0) { // 112 = half height
            cameraY = -112;
            cameraTopClamp = 0;
        }
        if (cameraY + 112 > cameraBottomLimit) {
            cameraY = cameraBottomLimit - 112;
            cameraBottomLimit = Integer.MAX_VALUE;
        }
        if (cameraX + 120 < 0) { // 120 = half width
            cameraX = -120;
            cameraLeftClamp = 0;
        }
        if (cameraX + 120 > cameraRightLimit) {
            cameraX = cameraRightLimit - 120;
            cameraRightLimit = Integer.MAX_VALUE;
        }
        // Now add the camera shake result
        if (shaking) {
            // Shakes the view for shakeTicks + 1 frames, alternating -4 and +4 pixels.
            shaking = --shakeTicks >= 0;
            shakeAmplitude = -shakeAmplitude;
            cameraY += shakeAmplitude;
        }
        // With both limits set the view stays at or right of cameraMinLimit, freezes where its
        // right edge would reach cameraMaxLimit, the player is held inside the band, and the view
        // rises 10 pixels.
        if (cameraMinLimit != -1 && cameraMaxLimit != -1) {
            if (cameraX <= cameraMinLimit) {
                cameraX = cameraMinLimit;
            }
            if (cameraX + 240 >= cameraMaxLimit) {
                cameraX = cameraLastX;
            }
            if (Actor.player.posX >> 8 <= cameraMinLimit) {
                Actor.player.posX = cameraMinLimit << 8;
            }
            if (Actor.player.posX >> 8 >= cameraMaxLimit) {
                Actor.player.posX = cameraMaxLimit << 8;
            }
            cameraY -= 10;
        }
        // Kept so the next call can freeze at the right limit.
        cameraLastX = cameraX;
        cameraBounds[0] = (short) cameraX;
        cameraBounds[1] = (short) cameraY;
        cameraBounds[2] = (short) (cameraX + 240);
        cameraBounds[3] = (short) (cameraY + 224);
        cameraCenterX = cameraX + 120;
        cameraCenterY = cameraY + 112;
        cullStartX = 0;
        cullStartY = 0;
        cullX = -1;
        cullY = -1;
        // Applied after the view box is stored, so only cameraX is changed here.
        if (cameraMinX != 0 && cameraX <= cameraMinX) {
            cameraX = cameraMinX;
        }
    }

    // =============================================================================
    // Clearing and Reseting
    // =============================================================================

    // Remove all actors and level resources
    private static void resetLevel() {
        // Returns every shell to the free list in index order, removes all actors and gives each
        // shell its starting anonymous id, then drops the player, doors, level images, sound
        // effects, animation images, scripts and waits, clears the sound channels and collects
        // garbage.
        activeActorCount = 0;
        for (int i = 0; i < 200; i++) {
            // Links shells 0 to 199 in order; the two list ends are fixed just after the loop.
            shellNext[i] = (short) (i + 1);
            shellPrev[i] = (short) (i - 1);
            actors[i].poolIndex = -1;
            if (actors[i].sprite != null
                    && (actors[i].sprite.image != null || actors[i].sprite.effectImage != null)) {
                actors[i].sprite.image = null;
                actors[i].sprite.effectImage = null;
            }
            actors[i].remove();
            shellActorIds[i] = -i - 64;
        }
        shellPrev[0] = -1;
        shellNext[199] = -1;
        activeHead = -1;
        freeShell = 0;
        Actor.doorSlots[0] = null;
        Actor.doorSlots[1] = null;
        Actor.doorSlots[2] = null;
        Actor.doorSlots[3] = null;
        cameraLocked = false;
        Actor.player = null;
        backgroundImage = null;
        tileSheets[0] = null;
        tileSheets[1] = null;
        tileSheets[2] = null;
        tileSheets[3] = null;
        soundTracks[0] = null;
        soundTracks[1] = null;
        soundTracks[2] = null;
        // images is null until the animation pack has been read.
        if (images != null) {
            for (int i = 0; i < images.length / 2; i++) {
                images[i] = null;
                images[i + resourceCount] = null;
                soundEffects[i] = null;
                if (animations[i] != null) {
                    animations[i].image = null;
                    animations[i].flashImage = null;
                    animations[i].effectImage = null;
                }
            }
        }
        scriptStepCounts = null;
        scriptActorCounts = null;
        scriptActorIds = null;
        scriptPaths = null;
        scriptIndex = -1;
        scriptStep = -1;
        scriptActorId = -1;
        scriptRunning = false;
        activeActionId = -1;
        waitingScript = false;
        waitingKeyInput = false;
        SoundClip.clear(0, true);
        SoundClip.clear(1, true);
        SoundClip.clear(3, true);
        SoundClip.clear(2, true);
        Actor.bodyPartsReady = false;
        collectGarbage();
    }

    /**
     * Finishes level setup once the tiles and map are read: tile counts per sheet, an empty
     * object-to-shell table, the starting camera, reset camera limits, and a black first frame.
     */
    private static void prepareLevel() {
        for (int i = 0; i < layerCount; i++) {
            if (i != 0) {
                // Layer 0 is never drawn, so its sheet is not measured.
                tilesPerRow[i] = tileSheets[i].getWidth() / 16;
            }
        }
        // No map object is active yet
        actorShellByObject = null;
        // Every map object starts with no active actor.
        actorShellByObject = new short[objectCount];
        for (int i = 0; i < objectCount; i++) {
            actorShellByObject[i] = -1;
            // The camera starts where updateCamera puts it on the player's start
            if (mapData[mapObjectOffsets[i] + 2] == 0) {
                // Objects whose byte 2 is 0 set the start camera from their x at offset 10 and y
                // at offset 12, with the same 48 and 192 offsets updateCamera uses; a later such
                // object overrides an earlier one.
                cameraX = Math.max(0, readBigEndian(mapData, mapObjectOffsets[i] + 10, 2) - 48);
                cameraY = Math.max(0, readBigEndian(mapData, mapObjectOffsets[i] + 12, 2) - 192);
            }
        }
        cameraBounds[0] = (short) cameraX;
        cameraBounds[1] = (short) cameraY;
        cameraBounds[2] = (short) (cameraX + 240);
        cameraBounds[3] = (short) (cameraY + 224);
        // Camera limits
        cameraTopClamp = 0;
        cameraBottomLimit = Integer.MAX_VALUE;
        cameraLeftClamp = 0;
        cameraRightLimit = Integer.MAX_VALUE;
        cullStartX = 0;
        cullStartY = 0;
        cullX = -1;
        cullY = -1;
        cameraMinLimit = -1;
        cameraMaxLimit = -1;
        // The first play frame paints black and the camera snaps on the next updates.
        clearScreenPending = true;
        frameTimer = 0;
    }

    // =============================================================================
    // Gameplay and Rendering
    // =============================================================================

    private static void updateActors() {
        // During a running cutscene all key state is cleared each frame unless the 0 key is newly
        // pressed.
        if (cutscene && scriptRunning && !isKeyPressed(16)) {
            resetKeys();
        }
        // 1245200 combines the masks for select or '5', the right soft key, the left soft key and
        // '0'.
        if (!isKeyPressed(1245200) && activeActionId != -1) {
            resetKeys();
        }
        // Wait for the key the tutorial asks for
        if (waitingKeyInput) {
            // Nothing moves until the tutorial's key is newly pressed.
            if (!isKeyPressed(waitKeyMask)) {
                return;
            }
            waitingKeyInput = false;
        }
        // The next shell is saved in drawCursor before each update, so the walk survives an actor
        // releasing itself.
        for (int i = activeHead; i >= 0; i = drawCursor) {
            drawCursor = shellNext[i];
            Actor actor = actors[i];
            if (cutscene) {
                if (actors[i].slot < 0 && actors[i].type != 111) {
                    actor.update();
                } else if (actor.animIndex >= 0) {
                    actor.updatePath();
                }
            } else if (!cutscene && (actor.frameFlags & 2) == 0) {
                actor.update();
            }
        }
        // Spawn map objects entering the view, release those leaving it
        for (int i = 0; i < objectCount; i++) {
            int flags = objectFlags[i];
            short shell;
            if ((shell = actorShellByObject[i]) < 0) {
                // A free map object spawns when, outside cutscenes, it has flag 0x10 or overlaps
                // the view, and has none of 0x4, 0x400 or 0x2; the pending object spawns whenever
                // it lacks 0x400.
                if ((!cutscene && (flags & 0x10) != 0
                        || !cutscene && geometryOverlap(cameraBounds, getActorBounds(i, Actor.box)))
                        && (flags & 4) == 0 && (flags & 0x400) == 0 && (flags & 2) == 0
                        || pendingObjectId == i && (flags & 0x400) == 0) {
                    spawnActor(i, false);
                }
            } else {
                Actor released;
                // Outside cutscenes and actions, an active object without 0x10 or 0x20 is released
                // once it leaves the view.
                if (!cutscene && activeActionId == -1 && (flags & 0x10) == 0
                        && !geometryOverlap(cameraBounds, getActorBounds(i, Actor.box))
                        && (flags & 0x20) == 0 && (released = releaseActor(shell)) != null) {
                    released.remove();
                }
            }
        }
        // The camera eases normally but snaps on the black first frame and the frame after it.
        if (!screenCleared && !clearScreenPending) {
            updateCamera(true);
        } else {
            updateCamera(false);
            screenCleared = false;
        }
        // Run the scripted movement
        if (scriptIndex >= 0) {
            // A script starts on the first frame after scriptIndex is set with scriptStep -1:
            // every path index is cleared, the script's actors get their slot and first keyframe,
            // and the frame ends there.
            if (scriptStep < 0) {
                for (int i = activeHead; i >= 0; i = shellNext[i]) {
                    actors[i].animIndex = -1;
                }
                scriptStep = 0;
                scriptTimer = 0;
                for (int i = 0; i < scriptActorCounts[scriptIndex]; i++) {
                    Actor actor = getOrSpawnActor(scriptActorIds[scriptIndex][i]);
                    actor.animIndex = i;
                    actor.keyframe = 0;
                    actor.updatePath();
                }
                // Running scripts advance one step per frame until scriptStepCounts is reached.
                scriptStep = 1;
                scriptTimer = 3;
                scriptRunning = true;
                return;
            }
            scriptTimer += 3;
            if (++scriptStep >= scriptStepCounts[scriptIndex]) {
                for (int i = 0; i < scriptActorCounts[scriptIndex]; i++) {
                    Actor actor;
                    if ((actor = getOrSpawnActor(scriptActorIds[scriptIndex][i])) == Actor.player) {
                        // Put the player at the last keyframe
                        byte[] data = scriptPaths[scriptIndex][i];
                        // Keyframes are 8 bytes, so 4 keyframes put the last at byte 24; x comes
                        // from bytes 3-4 and y from 5-6 there.
                        int frames = data.length / 8;
                        int last = frames - 1 << 3;
                        Actor.player.posX = makeShort(data[last + 3], data[last + 3 + 1]) << 8;
                        Actor.player.posY = makeShort(data[last + 5], data[last + 5 + 1]) << 8;
                    }
                    actor.animIndex = -1;
                }
                // Read before the script state is cleared, so the script's own actor can be
                // released.
                short shell = actorShellByObject[scriptActorId];
                scriptIndex = -1;
                scriptStep = -1;
                if (shell >= 0) {
                    releaseActor(actors[shell].poolIndex);
                }
                scriptActorId = -1;
                scriptRunning = false;
                cutscene = false;
                pendingObjectId = -1;
                // Start the dialogue that follows the script
                if (Actor.pendingFirstLine != -1) {
                    textFirstLine = Actor.pendingFirstLine;
                    textLastLine = Actor.pendingLastLine;
                    // Play moves on to dialogue with the player reset to its first animation and
                    // keys cleared.
                    GameCanvas.setScreen(104);
                    Actor.player.subState = 0;
                    Actor.player.setAnimation(0);
                    resetKeys();
                }
            }
        }
    }

    /**
     * Draws the play area from y 48 for 224 pixels: an optional backdrop, up to three parallax
     * layers, the visible tiles of every layer but 0, the actors by depth, a white flash, screen
     * effects, then the HUD over the top and bottom boards.
     */
    private static void drawLevel(Graphics graphics) {
        screenGraphics.setClip(0, 48, 240, 224);
        // The backdrop slot is drawn whole, only on levels 0 to 3.
        if (tileSheets[3] != null && levelIndex <= 3) {
            screenGraphics.drawImage(tileSheets[3], 0, 48, Graphics.TOP | Graphics.LEFT);
        }
        // Parallax backgrounds
        screenGraphics.setClip(0, 48, 240, 224);
        if (backgroundLayers[0] != null) {
            // Drifts one pixel left per frame and wraps after a full image width.
            if (--backgroundScroll < -backgroundLayers[0].getWidth()) {
                backgroundScroll = 0;
            }
            int layerX;
            // Shifts the first copy right in whole widths until it begins at most one width left
            // of the screen.
            for (layerX = backgroundScroll - cameraX; layerX < -backgroundLayers[0].getWidth(); layerX += backgroundLayers[0].getWidth()) {
            }
            for (int i = 0; i < 3; i++) {
                screenGraphics.drawImage(backgroundLayers[0], layerX + i * backgroundLayers[0].getWidth(),
                        stageBackgroundY[levelIndex / 6][0], Graphics.LEFT | Graphics.BOTTOM);
            }
        }
        if (backgroundLayers[1] != null) {
            int mapWidth = layerWidths[0] << 4;
            // Below level 12 the layer slides from x 240 to -width as the camera crosses the map;
            // from level 12 on it goes from 0 to 240 - width, e.g. 0 to -240 for a 480-pixel
            // image.
            int layerX = -((backgroundLayers[1].getWidth() + 240) * cameraX / mapWidth) + 240;
            if (levelIndex >= 12) {
                layerX = (-backgroundLayers[1].getWidth() + 240) * cameraX / mapWidth;
            }
            screenGraphics.drawImage(backgroundLayers[1], layerX, stageBackgroundY[levelIndex / 6][1],
                    Graphics.LEFT | Graphics.BOTTOM);
        }
        if (backgroundLayers[2] != null) {
            int offset;
            // Levels 6 to 11 scroll this layer with the camera, other levels at half speed.
            if (levelIndex > 5 && levelIndex < 12) {
                offset = cameraX;
            } else {
                offset = cameraX / 2;
            }
            int layerX = offset % backgroundLayers[2].getWidth();
            int layerY = stageBackgroundY[levelIndex / 6][2];
            // Levels 8 and 11 fill the clip first, as layer 2 is their only background.
            if (levelIndex == 8 || levelIndex == 11) {
                screenGraphics.fillRect(0, 0, 240, 320);
            }
            for (int j = 0; j < 3; j++) {
                screenGraphics.drawImage(backgroundLayers[2], -layerX + j * backgroundLayers[2].getWidth(), layerY,
                        Graphics.LEFT | Graphics.BOTTOM);
            }
        }
        // Tiles of the visible area
        int x1;
        // Visible range: 16 columns and 15 rows from the camera's tile, clamped to the map; e.g.
        // cameraX 100 gives columns 6 to 21.
        int x2 = (x1 = cameraX / 16) + 15;
        int y1;
        int y2 = (y1 = cameraY / 16) + 14;
        if (x1 < 0) {
            x1 = 0;
        }
        if (y1 < 0) {
            y1 = 0;
        }
        if (x2 >= layerWidths[0]) {
            x2 = layerWidths[0] - 1;
        }
        if (y2 >= layerHeights[0]) {
            y2 = layerHeights[0] - 1;
        }
        // Start at the negative offset within a tile so the tiles line up with the camera.
        int drawY = -(cameraY % 16) + 48;
        for (int currentY = y1; currentY <= y2; currentY++) {
            int drawX = -(cameraX % 16);
            for (int currentX = x1; currentX <= x2; currentX++) {
                // Clip to one 16x16 cell; unflipped tiles draw the whole sheet shifted so only the
                // wanted tile shows in the clip.
                screenGraphics.setClip(drawX, drawY, 16, 16);
                // Layer 0 holds collision data and is not drawn
                for (int j = 0; j < layerCount; j++) {
                    if (j != 0) {
                        int tileIndex = layerWidths[j] * currentY + currentX;
                        int tileValue = layerTiles[j][tileIndex] & 0xFF;
                        int flipFlag = 0;
                        int tile;
                        // E.g. tile 37 with 8 tiles per row lies at row 4 and column 5, pixel
                        // offsets 64 and 80.
                        int tileRow = (tile = tileValue & 0x7F) / tilesPerRow[j] << 4;
                        int tileColumn = tile % tilesPerRow[j] << 4;
                        // High bits select the transform
                        if ((tileValue & 0x80) != 0 && (tileValue & 0x40) != 0) {
                            // Both top bits give transform 3, rotate 180; 0x80 alone gives 2,
                            // mirror; 0x40 alone draws the tile untransformed.
                            flipFlag = 3;
                        } else if ((tileValue & 0x80) != 0) {
                            flipFlag = 2;
                        }
                        // Tile 127 is empty and draws nothing.
                        if ((tileValue & 0x7F) != 127) {
                            try {
                                if (flipFlag == 0) {
                                    screenGraphics.drawImage(tileSheets[j],
                                            drawX - tileColumn, drawY - tileRow,
                                            Graphics.TOP | Graphics.LEFT);
                                } else {
                                    screenGraphics.drawRegion(tileSheets[j],
                                            tileColumn, tileRow, 16, 16,
                                            flipFlag, drawX, drawY, Graphics.TOP
                                            | Graphics.LEFT);
                                }
                            } catch (Exception e) {
                                ErrorLog.logException(e);
                            }
                        }
                    }
                }
                drawX += 16;
            }
            drawY += 16;
        }
        // Sort the actors by depth
        int sortedHead = -1;
        for (int shell = activeHead; shell >= 0; shell = shellNext[shell]) {
            int depth;
            if ((depth = actors[shell].depth) >= 0) {
                int next = sortedHead;
                int prev = -1;
                for (; next >= 0 && actors[next].depth < depth; next = drawNext[next]) {
                    prev = next;
                }
                if (prev < 0) {
                    sortedHead = shell;
                } else {
                    drawNext[prev] = (short) shell;
                }
                drawNext[shell] = (short) next;
            }
        }
        drawCursor = sortedHead;
        // The play area starts 48 pixels down
        cameraY -= 48;
        while (drawCursor >= 0) {
            if ((actors[drawCursor].frameFlags & 2) == 0) {
                actors[drawCursor].render(graphics);
            }
            drawCursor = drawNext[drawCursor];
        }
        // Restored right after the actors render, since cameraY is shared with the rest of the
        // game.
        cameraY += 48;
        if (flashing) {
            // The entire game screen blinks
            flashing = --flashTicks > 0;
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.fillRect(0, 48, 240, 224);
        }
        ScreenEffects.drawEffects(screenGraphics);
        ScreenEffects.drawOverlay(screenGraphics);
        // Draw the HUD
        Graphics g;
        (g = screenGraphics).setClip(0, 0, 240, 320);
        g.drawImage(topBoardImage, 0, 0, 0);
        g.drawImage(bottomBoardImage, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        // The other head icon shows on one frame in 16 of the player's flashTimer.
        g.drawImage(Actor.player.flashTimer % 16 == 15 ? headIcons[1]
                : headIcons[0], hudLayout[0], hudLayout[1], 0);
        // Normal levels show the progress bar filled by how far the camera is along its scroll
        // range, plus a moving map marker; boss levels show the full bar and the skull.
        if (levelIndex != 1 && (levelIndex % 3 != 2 || levelIndex == 2)) {
            // Level progress bar
            g.drawImage(worldProgressImage, hudLayout[4], 320
                    - bottomBoardImage.getHeight() + hudLayout[5], 0);
            // E.g. a 100-pixel fill on a 1600-pixel map at cameraX 680 shows 100 * 680 / 1360 = 50
            // pixels.
            int fillWidth = worldProgressFill.getWidth() * cameraX
                    / ((layerWidths[0] << 4) - 240);
            g.drawRegion(worldProgressFill, 0, 0, fillWidth, worldProgressFill
                    .getHeight(), 0, hudLayout[4], 320
                    - bottomBoardImage.getHeight() + hudLayout[5], 0);
            g.drawImage(mapProcessImage, hudLayout[21], 320
                    - bottomBoardImage.getHeight() + hudLayout[22], 0);
            if (levelIndex == 1 || levelIndex % 3 == 2 && levelIndex != 2) {
                g.drawImage(bossSkullIcon, hudLayout[23], 320
                        - bottomBoardImage.getHeight() + hudLayout[24], 0);
            }
            // Current position on the map
            int pointX = 138 * cameraX
                    / ((layerWidths[0] << 4) - 240) + 50;
            // The marker moves from x 50 to 188 as the camera crosses the map.
            g.drawRegion(processPointImage, processPointFrame * 5, 0, 5, 5, 0,
                    pointX, 320 - bottomBoardImage.getHeight()
                    + hudLayout[22], 0);
            // Four marker frames, one per drawn frame.
            processPointFrame = ++processPointFrame % 4;
        } else {
            g.drawImage(worldProgressFill, hudLayout[4], 320
                    - bottomBoardImage.getHeight() + hudLayout[5], 0);
            g.drawImage(bossSkullIcon, hudLayout[23], 320
                    - bottomBoardImage.getHeight() + hudLayout[24], 0);
        }
        // HP bar; its color depends on the remaining third
        int totalHP = hudLayout[10];
        int barHP;
        int hpLight;
        // hpLight is the health third: barHP * 3 / width, capped at 2; e.g. 50 of 100 HP on the
        // 66-pixel bar gives 33 pixels and light 1.
        if ((hpLight = (barHP = Actor.player.hp[0] * totalHP
                / Actor.player.hp[1]) * 3 / totalHP) > 2) {
            hpLight = 2;
        }
        // Types 34 to 37 show their second hit point pair, hp[2] of hp[3], in bar image 3.
        if (Actor.player.type >= 34 && Actor.player.type <= 37) {
            // Robot hit points
            int barHP2 = Actor.player.hp[2] * totalHP
                    / Actor.player.hp[3];
            g.drawRegion(heroHpImages[3], 0, 0, barHP2,
                    heroHpImages[hpLight].getHeight(), 0, hudLayout[8], hudLayout[9],
                    0);
        } else {
            g.drawRegion(heroHpImages[hpLight], 0, 0, barHP,
                    heroHpImages[hpLight].getHeight(), 0, hudLayout[8], hudLayout[9],
                    0);
        }
        // Heartbeat line
        g.drawImage(ekgBackgrounds[hpLight], hudLayout[11], hudLayout[12] - 2, 0);
        // The trace is drawn up to heartbeatWidth, with a flat segment after it to the full width.
        g.drawRegion(ekgImages[hpLight], 0, 0, heartbeatWidth, 9, 0, hudLayout[11],
                hudLayout[12], 0);
        if (heartbeatWidth + 3 <= heartbeatMaxWidth) {
            g.drawRegion(ekgImages[hpLight], 0, 10, heartbeatMaxWidth
                    - heartbeatWidth - 3, 3, 0, hudLayout[11] + heartbeatWidth + 3,
                    hudLayout[12] + 3, 0);
        }
        // The trace grows 2 pixels per frame and restarts once past its maximum width.
        if ((heartbeatWidth += 2) > heartbeatMaxWidth) {
            heartbeatWidth = 0;
        }
        drawNumber(Actor.ammo, g, hudLayout[6], 320
                - bottomBoardImage.getHeight() + hudLayout[7], digitalFont2);
        drawNumber(Actor.coins, g, hudLayout[25], 320
                - bottomBoardImage.getHeight() + hudLayout[26], digitalFont2);
        drawNumber(score, g, hudLayout[13], hudLayout[14], digitalFont1);
        drawNumber(Actor.chances, g, hudLayout[15], hudLayout[16],
                digitalFont3);
        g.drawImage(gunIcons[Actor.weapon], hudLayout[2], hudLayout[3], 0);
        // Bullet icons stack leftwards 4 pixels apart.
        for (int i = 0; i < fireCycle; i++) {
            g.drawImage(bulletIconImage, hudLayout[17] - (i << 2), hudLayout[18], Graphics.BOTTOM
                    | Graphics.RIGHT);
        }
        // Ammo of the current weapon
        drawNumber(Actor.statValues[Actor.weapon << 1],
                g, hudLayout[19], hudLayout[20], digitalFont2);
        // Key hints
        if (grenadeHintActive) {
            // Active hints animate through banner rows offset by hintFrame and, after 80 frames,
            // draw their still row over it; inactive hints show rows 8, 6 and 7.
            g.drawRegion(hintBannerImage, 0, (hintFrame + 2)
                    * (hintBannerImage.getHeight() / 9), hintBannerImage
                    .getWidth(), hintBannerImage.getHeight() / 9, 0, 10, 260,
                    Graphics.BOTTOM | Graphics.LEFT);
            // hintFrame steps 0, 3, 6 and back to 0, only while the grenade hint is active.
            hintFrame = (hintFrame += 3) % 9;
            if (++grenadeHintTicks >= 80) {
                g.drawRegion(hintBannerImage, 0, 2
                        * (hintBannerImage.getHeight() / 9), hintBannerImage
                        .getWidth(), hintBannerImage.getHeight() / 9, 0, 10, 260,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
        } else {
            g.drawRegion(hintBannerImage, 0, 8
                    * (hintBannerImage.getHeight() / 9), hintBannerImage
                    .getWidth(), hintBannerImage.getHeight() / 9, 0, 10, 260,
                    Graphics.BOTTOM | Graphics.LEFT);
        }
        if (weaponHintActive) {
            g.drawRegion(hintBannerImage, 0, hintFrame
                    * (hintBannerImage.getHeight() / 9), hintBannerImage
                    .getWidth(), hintBannerImage.getHeight() / 9, 0, 230, 52, Graphics.TOP
                    | Graphics.RIGHT);
            if (++weaponHintTicks >= 80) {
                g.drawRegion(hintBannerImage, 0, 0
                        * (hintBannerImage.getHeight() / 9), hintBannerImage
                        .getWidth(), hintBannerImage.getHeight() / 9, 0, 230, 52,
                        Graphics.TOP | Graphics.RIGHT);
            }
        } else {
            g.drawRegion(hintBannerImage, 0, 6
                    * (hintBannerImage.getHeight() / 9), hintBannerImage
                    .getWidth(), hintBannerImage.getHeight() / 9, 0, 230, 52, Graphics.TOP
                    | Graphics.RIGHT);
        }
        if (fullAttackHintActive) {
            g.drawRegion(hintBannerImage, 0, (hintFrame + 1)
                    * (hintBannerImage.getHeight() / 9), hintBannerImage
                    .getWidth(), hintBannerImage.getHeight() / 9, 0, 230, 260,
                    Graphics.BOTTOM | Graphics.RIGHT);
            if (++fullAttackHintTicks >= 80) {
                g.drawRegion(hintBannerImage, 0, 1
                        * (hintBannerImage.getHeight() / 9), hintBannerImage
                        .getWidth(), hintBannerImage.getHeight() / 9, 0, 230, 260,
                        Graphics.BOTTOM | Graphics.RIGHT);
            }
        } else {
            g.drawRegion(hintBannerImage, 0, 7
                    * (hintBannerImage.getHeight() / 9), hintBannerImage
                    .getWidth(), hintBannerImage.getHeight() / 9, 0, 230, 260,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
        g.drawRegion(shopImage, shopFrame * (shopImage.getWidth() / 2), 0,
                shopImage.getWidth() / 2, shopImage.getHeight(),
                0, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        // The store button alternates between its two frames each drawn frame.
        shopFrame = ++shopFrame % 2;
    }

    // Draws a number right-aligned at (startX, startY) with a digit strip image
    public static void drawNumber(int number, Graphics g, int startX, int startY,
                                  Image imgFont) {
        // Digits form a strip of ten equal cells; the number is drawn right to left from startX,
        // one pixel between digits. E.g. 305 draws 5 at startX, 0 one cell left and 3 one more
        // cell left. Negative numbers draw nothing.
        int digitWidth = imgFont.getWidth() / 10;
        int posXNow = startX;
        // Zero needs its own case since the loop below draws nothing for it.
        if (number == 0) {
            g.drawRegion(imgFont, number % 10 * digitWidth, 0, digitWidth,
                    imgFont.getHeight(), 0, posXNow, startY,
                    Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        while (number > 0) {
            int digit = number % 10;
            number /= 10;
            g.drawRegion(imgFont, digit * digitWidth, 0, digitWidth,
                    imgFont.getHeight(), 0, posXNow, startY, Graphics.BOTTOM
                    | Graphics.RIGHT);
            posXNow -= digitWidth + 1;
        }
    }

    // Returns the collision tile code at the given tile position
    public static int getTileAt(int tileX, int tileY) {
        // Positions above, below or left of the map give code 10, those past the right edge give
        // -1, and others give the signed collision byte; a position both below and past the right
        // edge counts as below.
        int tileIndex;
        byte tile;
        if (tileX < 0 || tileY < 0 || tileY >= layerHeights[0]) {
            tileIndex = -1;
        } else if (tileX >= layerWidths[0]) {
            tileIndex = -2;
        } else {
            tileIndex = tileY * layerWidths[0] + tileX;
        }
        if (tileIndex < 0) {
            if (tileIndex == -2) {
                tile = -1; // Beyond the right edge
            } else {
                tile = 10; // Outside the map otherwise
            }
        } else {
            tile = layerTiles[0][tileIndex];
        }
        return tile;
    }

    public static void moveBox(short[] boxPointer, int addX, int addY) {
        // Shifts a left, top, right, bottom box; results wrap as shorts.
        boxPointer[0] = (short) (boxPointer[0] + addX);
        boxPointer[2] = (short) (boxPointer[2] + addX);
        boxPointer[1] = (short) (boxPointer[1] + addY);
        boxPointer[3] = (short) (boxPointer[3] + addY);

    }

    public final void showNotify() {

    }

    /**
     * Leaving the foreground pauses play and dialogue screens; music stops on any screen, and the
     * pause notice resumes it when a key is pressed.
     */
    public final void hideNotify() {
        if (screenId == 15 || screenId == 104) {
            paused = true;
        }
        SoundManager.stopMusic();
    }

    /**
     * Frame loop: time play, paint and wait for the frame to finish, then pace to frameDurationMs.
     * On quit it destroys the MIDlet.
     */
    public final void run() {
        while (!quitRequested) {
            // Keep track of the time only during actual gameplay
            if (screenId >= 15 && screenId <= 24 && lastFrameTime != 0L) {
                // Time adds up only on screens 15 to 24 and only after a first frame time exists.
                totalPlayTime = (int) (totalPlayTime + (System.currentTimeMillis() - lastFrameTime));
            }
            lastFrameTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            // Frame rate control; stops waiting if the clock goes backwards
            do {
                // Yields until 70 ms have passed since the frame began; if the clock goes
                // backwards the wait ends at once.
                Thread.yield();
            } while (System.currentTimeMillis() < lastFrameTime + frameDurationMs
                    && System.currentTimeMillis() >= lastFrameTime);
        }
        // Exit
        midlet.destroyApp(false);
        // Reached only after quitRequested is set.
        midlet.notifyDestroyed();
    }

    // Random number between min and max, inclusive
    public static int randomRange(int min, int max) {
        // E.g. randomRange(0, 6) takes the absolute value of a random int modulo 7, giving 0 to 6.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Stream read errors are rethrown unchecked, so callers need no throws clause.
     */
    public static byte readByte(DataInputStream stream) {
        try {
            return stream.readByte();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Reads one byte as 0 to 255.
     */
    public static int readUnsignedByte(DataInputStream stream) {
        try {
            return stream.readByte() & 255;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Big-endian unsigned 16-bit value
    public static int readUnsignedShort(DataInputStream stream) {
        // E.g. bytes 0x01 and 0x2C give 300.
        try {
            int readHigh = (stream.readByte() & 255) << 8;
            return readHigh | stream.readByte() & 255;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Signed: the high byte keeps its sign, so 0xFF 0xFE gives -2.
     */
    public static short readShort(DataInputStream stream) {
        try {
            int readHigh = stream.readByte() << 8;
            return (short) (readHigh | stream.readByte() & 255);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Big-endian 32-bit value
    public static int readInt(DataInputStream stream) {
        // Assembles four bytes high first, so 0x00 0x00 0x01 0x00 gives 256.
        try {
            int readBit4 = (stream.readByte() & 255) << 24;
            int readBit3 = readBit4 | (stream.readByte() & 255) << 16;
            int readBit2 = readBit3 | (stream.readByte() & 255) << 8;
            return readBit2 | stream.readByte() & 255;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Reads length bytes into the start of buffer; the offset argument is not applied
    public static int readBytesInto(DataInputStream input, byte[] buffer, int srcOffset, int length) {
        // Returns -1 for a null buffer, a length longer than the buffer, or a read failure; bytes
        // read before a failure stay in the buffer.
        if (buffer == null) {
            return -1;
        }
        if (length + 0 > buffer.length) {
            return -1;
        }
        int bytesRead = 0;
        while (bytesRead < length) {
            try {
                buffer[bytesRead + 0] = input.readByte();
                bytesRead++;
            } catch (Exception e) {
                return -1;
            }
        }
        return bytesRead;
    }

    /**
     * Fills the whole destination from srcOffset, so the source must hold destination.length bytes
     * from there.
     */
    private static byte[] copyBytes(byte[] sourceBuffer, int srcOffset, byte[] destinationByteArray) {
        System.arraycopy(sourceBuffer, srcOffset, destinationByteArray, 0,
                destinationByteArray.length);
        return destinationByteArray;
    }

    /**
     * Signed big-endian short; e.g. 0x01 0x00 gives 256.
     */
    private static short readShortAt(byte[] byteBuffer, int srcOffset) {
        return (short) ((byteBuffer[srcOffset] << 8) + (byteBuffer[srcOffset + 1] & 0xFF));
    }

    /**
     * The low byte is masked so its sign does not spread into the high byte.
     */
    public static short makeShort(byte upperByte, byte lowerByte) {
        return (short) (upperByte << 8 | lowerByte & 0xFF);
    }

    /**
     * Unsigned for up to three bytes; with four, the top bit lands in the sign. E.g. 0x01 0x02
     * gives 258.
     */
    public static int readBigEndian(byte[] data, int startIdx, int numBytes) {
        int result = 0;
        for (int i = 0; i < numBytes; i++) {
            result = result << 8 | data[startIdx + i] & 0xFF;
        }
        return result;

    }

    // Opens a packed resource file positioned at the given entry
    private static DataInputStream openResource(String resourcePath, int entryIndex)
    throws IOException {
        // Packed file: an unsigned short count, count four-byte end offsets, then the data. The
        // stream skips to the entry's start, the previous entry's end offset or 0 for entry 0, and
        // leaves the table set for resourceSize.
        DataInputStream resourceStream;
        resourceTable = new byte[(resourceEntryCount = (resourceStream = new DataInputStream(GameCanvas.class
                .getResourceAsStream(resourcePath))).readUnsignedShort()) << 2];
        resourceStream.readFully(resourceTable, 0, resourceEntryCount << 2);
        int entryStart = 0;
        if (entryIndex > 0) {
            // Entry i starts where entry i - 1 ends.
            entryStart = readBigEndian(resourceTable, entryIndex - 1 << 2, 4);
        }
        resourceStream.skip(entryStart);
        return resourceStream;
    }

    /**
     * An entry's size is its end offset minus the previous one; e.g. ends 100 and 250 make entry 1
     * 150 bytes. Valid only for the file openResource opened last.
     */
    private static int resourceSize(int entryIndex) {
        int currentOffset = 0;
        if (entryIndex > 0) {
            currentOffset = readBigEndian(resourceTable, entryIndex - 1 << 2, 4);
        }
        return readBigEndian(resourceTable, entryIndex << 2, 4) - currentOffset;
    }

    /**
     * Copies map object objectIndex's stored bounds into targetBox and returns it, so callers can
     * reuse one shared box.
     */
    private static short[] getActorBounds(int objectIndex, short[] targetBox) {
        ErrorLog.assertTrue(objectIndex >= 0,
                "actorID must not be less than 0");
        targetBox[0] = mapObjectBounds[objectIndex << 2];
        targetBox[1] = mapObjectBounds[(objectIndex << 2) + 1];
        targetBox[2] = mapObjectBounds[(objectIndex << 2) + 2];
        targetBox[3] = mapObjectBounds[(objectIndex << 2) + 3];
        return targetBox;
    }

    /**
     * Strict overlap of two left, top, right, bottom boxes; a box with equal left and right never
     * overlaps, and boxes that only touch do not count.
     */
    public static boolean geometryOverlap(short[] boxA, short[] boxB) {
        return boxA[0] != boxA[2] && boxB[0] != boxB[2] && boxA[0] < boxB[2]
                && boxA[2] > boxB[0] && boxA[1] < boxB[3] && boxA[3] > boxB[1];
    }

    /**
     * Clears every derived key set, the live mask and the event ring, so no press carries over
     * into the next frame.
     */
    public static void resetKeys() {
        keysDownLast = 0;
        keysNewlyPressed = 0;
        keysRepeat = 0;
        keysLastPressed = 0;
        keyPressFrames = 0;
        keyMaskCurrent = 0;
        for (int i = 0; i < 6; i++) {
            keyEventQueue[i] = 0;
        }
        keyQueueHead = 0;
        keyQueueTail = 0;
    }

    /**
     * Drops the event when five are already waiting, keeping the older ones.
     */
    private static boolean queueKey(int key) {
        int i = (keyQueueTail + 1) % 6;
        if (i == keyQueueHead) {
            return false;
        }
        keyEventQueue[keyQueueTail] = key;
        keyQueueTail = i;
        return true;
    }

    /**
     * True while any key in the mask was down in the snapshot this frame used.
     */
    public static boolean isKeyHeld(int keyMask) {
        if ((keysDownLast & keyMask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True on the frame any key goes down.
     */
    public static boolean anyKeyPressed() {
        if (keysNewlyPressed != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only on the frame one of the mask's keys goes down.
     */
    public static boolean isKeyPressed(int keyMask) {
        if ((keysNewlyPressed & keyMask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Negative codes -1 to -7 are the up, down, left, right, select and two soft keys the canvas
     * reports; digits, '*' and '#' use their character codes, 57 being '9'. Unknown codes give 0
     * and change nothing.
     */
    private static int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            case -1:
            case '2':
                return 1;
            case 57:
                return 8192;
            case -2:
            case '8':
                return 2;
            case -3:
            case '4':
                return 4;
            case -4:
            case '6':
                return 8;
            case -5:
            case '5':
                return 1048576;
            case -6:
                return 65536;
            case -7:
                return 131072;
            case '0':
                return 16;
            case '1':
                return 32;
            case '3':
                return 128;
            case '7':
                return 2048;
            case '*':
                return 16384;
            case '#':
                return 32768;
            default:
                return 0;
        }
    }

    /**
     * Ignored while inputReady is 0; otherwise the live mask gains the key and a snapshot is
     * queued.
     */
    protected final void keyPressed(int keyCode) {
        if (inputReady == 0) {
            return;
        }
        int keyMask = keyCodeToMask(keyCode);
        keyMaskCurrent |= keyMask;
        queueKey(keyMaskCurrent);
    }

    /**
     * Releases are never gated, so a key released during a fade still leaves the live mask.
     */
    protected final void keyReleased(int keyCode) {
        int keyMask = keyCodeToMask(keyCode);
        // XOR with 0xFFFFFFFF inverts the mask, so only this key's bit is cleared.
        keyMaskCurrent &= keyMask ^ 0xFFFFFFFF;
        queueKey(keyMaskCurrent);
    }

    // Runs the garbage collector and waits briefly for memory to be freed
    private static void collectGarbage() {
        // Requests a collection, then yields up to ten times, stopping early if free memory reads
        // lower than before.
        long beforeFree = Runtime.getRuntime().freeMemory();
        System.gc();
        for (int i = 0, j = 10; i < j; i++) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < beforeFree) {
                break;
            }
        }
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart, so it comes back unchanged.
     */
    public static int abs(int a) {
        return a < 0 ? -a : a;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Throws the given throwable as it is; the RuntimeException return type lets callers write
        // throw rethrow(t), so no return is needed after it.
        throw (T) thrown;
    }

}
